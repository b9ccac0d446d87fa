/*
 * Encodes and decodes group-chat messages. The command number comes from the "GCSI" property read
 * as hexadecimal; the default "7C" gives 7×16+12 = 124. readFrom reads a type byte and then a
 * framed block, and fills children in a layout that depends on the type. writeTo writes the type,
 * a zero byte and the fields from items for that type.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class GroupChatCodec extends ServiceMessage {
  public static int command = Integer.parseInt(MORANGE.instance.getPropertyOrDefault("GCSI", "7C"), 16);

  public final ServiceMessage readFrom(InputStream in) throws IOException {
    this.type = (byte) in.read();
    InputStream data;
    // Every field after the type byte is read from this block stream, not from in directly.
    data = StreamUtil.openBlock(in);
    this.children = new Vector();
    switch (this.type) {
    case 43:
    case 45:
    case 48:
      // Types 43, 45 and 48 give [int, long, then one Friend per counted record]. Each Friend has
      // boolean key 3 set to true in its data.
      children.addElement(new Integer(StreamUtil.readInt(data)));
      children.addElement(new Long(StreamUtil.readLong(data)));
      int n;
      n = StreamUtil.readCount(data);
      for (int i = 0; i < n; i++) {
        Friend fr;
        fr = new Friend(data);
        fr.data.setBool( (byte) 3, true);
        children.addElement(fr);
      }
      break;
    case 40:
      // Type 40 gives [byte, int, long, int]; the byte string after the first byte is read and
      // thrown away.
      children.addElement(new Byte( (byte) data.read()));
      StreamUtil.readBytes(data);
      children.addElement(new Integer(StreamUtil.readInt(data)));
      children.addElement(new Long(StreamUtil.readLong(data)));
      children.addElement(new Integer(StreamUtil.readInt(data)));
      break;
    case 41:
      // Type 41 gives two counts and then one Group per entry. Java evaluates arguments from left
      // to right, so each entry's long is read before its int.
      children.addElement(new Integer(StreamUtil.readCount(data)));
      children.addElement(new Integer(StreamUtil.readCount(data)));
      int cnt;
      cnt = StreamUtil.readCount(data);
      for (int i = 0; i < cnt; i++) {
        children.addElement(new Group(StreamUtil.readLong(data), StreamUtil.readInt(data)));
      }
      break;
    case 46:
      children.addElement(new Integer(StreamUtil.readInt(data)));
      children.addElement(new Long(StreamUtil.readLong(data)));
      // Text fields arrive as length-prefixed bytes turned into a String. Type 46 also adds a
      // ByteObjectMap read from the block, which type 47 does not.
      children.addElement(StringUtil.fromBytes(StreamUtil.readBytes(data)));
      children.addElement(new Byte( (byte) data.read()));
      children.addElement(new ByteObjectMap(data));
      break;
    case 47:
      children.addElement(new Integer(StreamUtil.readInt(data)));
      children.addElement(new Long(StreamUtil.readLong(data)));
      children.addElement(StringUtil.fromBytes(StreamUtil.readBytes(data)));
      children.addElement(new Byte( (byte) data.read()));
      break;
    }
    return this;
  }

  public final void writeTo(OutputStream out) throws IOException {
    out.write(this.type);
    // The single zero byte after the type is written for every type.
    out.write(0);
    switch (this.type) {
    case 43:
    case 44:
      StreamUtil.writeLong(out, ( (Long) items.elementAt(0)).longValue());
      break;
    case 42:
      StreamUtil.writeLong(out, ( (Long) items.elementAt(0)).longValue());
      // The count written is items.size() - 1, because item 0 is the long and every later item is
      // a Friend whose id follows.
      StreamUtil.writeCount(out, items.size() - 1);
      for (int i = 1; i < items.size(); i++) {
        StreamUtil.writeInt(out, ( (Friend) items.elementAt(i)).getId());
      }
      break;
    case 46:
      StreamUtil.writeInt(out, 0);
      StreamUtil.writeLong(out, ( (Long) items.elementAt(0)).longValue());
      // The string is not sent as text. What goes out is the int hash of its bytes.
      StreamUtil.writeInt(out, StringUtil.hashOf(StringUtil.toBytes( (String) items.elementAt(1))));
      out.write( ( (Byte) items.elementAt(2)).byteValue());
      ( (ByteObjectMap) items.elementAt(3)).writeTo(out);
      break;
    case 47:
      StreamUtil.writeInt(out, 0);
      StreamUtil.writeLong(out, ( (Long) items.elementAt(0)).longValue());
      StreamUtil.writeInt(out, StringUtil.hashOf(StringUtil.toBytes( (String) items.elementAt(1))));
      out.write( ( (Byte) items.elementAt(2)).byteValue());
      break;

    }

  }

}
