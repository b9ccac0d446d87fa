/*
 * Writes report messages: a type byte, then fields for that type. String items go out as hashes of
 * their bytes, written as an int or as a short.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class PerfReport extends ServiceMessage {

  public final void writeTo(OutputStream out) throws IOException {
    out.write(this.type);
    switch (this.type) {
    case 1:
      StreamUtil.writeInt(out, StringUtil.hashOf(StringUtil.toBytes( (String) items.elementAt(0))));
      out.write( ( (Byte) items.elementAt(1)).byteValue());
      // The same hash function is written with writeShort here, so only the lower 16 bits should
      // reach the stream.
      StreamUtil.writeShort(out, StringUtil.hashOf(StringUtil.toBytes( (String) items.elementAt(2))));
      StreamUtil.writeLong(out, ( (Long) items.elementAt(3)).longValue());
      break;
    case 2:
      StreamUtil.writeInt(out, StringUtil.hashOf(StringUtil.toBytes( (String) items.elementAt(0))));
      StreamUtil.writeLong(out, ( (Long) items.elementAt(1)).longValue());
      break;
    case 3:
      StreamUtil.writeInt(out, StringUtil.hashOf(StringUtil.toBytes( (String) items.elementAt(0))));
      StreamUtil.writeShort(out, StringUtil.hashOf(StringUtil.toBytes( (String) items.elementAt(1))));
      out.write( ( (Byte) items.elementAt(2)).byteValue());
      StreamUtil.writeLong(out, ( (Long) items.elementAt(3)).longValue());
      break;
    }
  }

}
