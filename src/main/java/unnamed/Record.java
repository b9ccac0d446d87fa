/*
 * Holds one endpoint entry (name, address, port and flags) that is decoded from and encoded to a
 * tagged format. The constructor passes the stream, with this object as the AttributeHandler, to
 * StreamUtil.readInto. readProperty stores each value by its tag, 1 to 4, and write emits the same
 * tags in the same order.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Record
implements AttributeHandler {
    public String name;
    public String address;
    public short port;
    public short flags;

    public Record(InputStream is) throws IOException {
        StreamUtil.readInto(is, this);
    }

    public final void readProperty(byte num, byte[] value) {
        switch (num) {
            case 1: {
                this.name = StringUtil.fromBytes(value);
                break;
            }
            case 2: {
                this.address = StringUtil.fromBytes(value);
                break;
            }
            case 3: {
                // Port and flags are read as ints and cast to short, so only the low 16 bits are
                // kept; 70000 becomes 4464.
                this.port = (short)StreamUtil.readInt(value);
                break;
            }
            case 4: {
                this.flags = (short)StreamUtil.readInt(value);
            }
        }
    }

    public final void write(OutputStream out) throws IOException {
        // The leading 4 matches the number of tag/value pairs that follow.
        out.write(4);
        out.write(1);
        StreamUtil.writeBytes(out, StringUtil.toBytes(this.name));
        out.write(2);
        StreamUtil.writeBytes(out, StringUtil.toBytes(this.address));
        out.write(3);
        StreamUtil.writeBytes(out, StreamUtil.shortToBytes(this.port));
        out.write(4);
        StreamUtil.writeBytes(out, StreamUtil.shortToBytes(this.flags));
    }
}
