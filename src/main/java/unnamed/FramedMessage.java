package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class FramedMessage extends Request2 {
  public static int headerTag = Integer.parseInt(MORANGE.instance.getPropertyOrDefault("GCSI", "7C"), 16);

  public final Request2 readFrom(InputStream in) throws IOException {
    this.type = (byte) in.read();
    InputStream data;
    data = Serializer.openReader(in);
    this.children = new Vector();
    switch (this.type) {
    case 43:
    case 45:
    case 48:
      children.addElement(new Integer(Serializer.readInt(data)));
      children.addElement(new Long(Serializer.readLong(data)));
      int n;
      n = Serializer.readCount(data);
      for (int i = 0; i < n; i++) {
        Friend fr;
        fr = new Friend(data);
        fr.data.setBool( (byte) 3, true);
        children.addElement(fr);
      }
      break;
    case 40:
      children.addElement(new Byte( (byte) data.read()));
      Serializer.readBytes(data);
      children.addElement(new Integer(Serializer.readInt(data)));
      children.addElement(new Long(Serializer.readLong(data)));
      children.addElement(new Integer(Serializer.readInt(data)));
      break;
    case 41:
      children.addElement(new Integer(Serializer.readCount(data)));
      children.addElement(new Integer(Serializer.readCount(data)));
      int cnt;
      cnt = Serializer.readCount(data);
      for (int i = 0; i < cnt; i++) {
        children.addElement(new Group(Serializer.readLong(data), Serializer.readInt(data)));
      }
      break;
    case 46:
      children.addElement(new Integer(Serializer.readInt(data)));
      children.addElement(new Long(Serializer.readLong(data)));
      children.addElement(StringUtil.fromBytes(Serializer.readBytes(data)));
      children.addElement(new Byte( (byte) data.read()));
      children.addElement(new ByteObjectMap(data));
      break;
    case 47:
      children.addElement(new Integer(Serializer.readInt(data)));
      children.addElement(new Long(Serializer.readLong(data)));
      children.addElement(StringUtil.fromBytes(Serializer.readBytes(data)));
      children.addElement(new Byte( (byte) data.read()));
      break;
    }
    return this;
  }

  public final void writeTo(OutputStream out) throws IOException {
    out.write(this.type);
    out.write(0);
    switch (this.type) {
    case 43:
    case 44:
      Serializer.writeLong(out, ( (Long) items.elementAt(0)).longValue());
      break;
    case 42:
      Serializer.writeLong(out, ( (Long) items.elementAt(0)).longValue());
      Serializer.writeCount(out, items.size() - 1);
      for (int i = 1; i < items.size(); i++) {
        Serializer.writeInt(out, ( (Friend) items.elementAt(i)).getId());
      }
      break;
    case 46:
      Serializer.writeInt(out, 0);
      Serializer.writeLong(out, ( (Long) items.elementAt(0)).longValue());
      Serializer.writeInt(out, StringUtil.hashOf(StringUtil.toBytes( (String) items.elementAt(1))));
      out.write( ( (Byte) items.elementAt(2)).byteValue());
      ( (ByteObjectMap) items.elementAt(3)).writeTo(out);
      break;
    case 47:
      Serializer.writeInt(out, 0);
      Serializer.writeLong(out, ( (Long) items.elementAt(0)).longValue());
      Serializer.writeInt(out, StringUtil.hashOf(StringUtil.toBytes( (String) items.elementAt(1))));
      out.write( ( (Byte) items.elementAt(2)).byteValue());
      break;

    }

  }

}
