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
        Serializer.readInto(is, this);
    }

    public final void readProperty(byte num, byte[] value) {
        switch (num) {
            case 1: {
                this.name = StringUtil.bytesToString(value);
                break;
            }
            case 2: {
                this.address = StringUtil.bytesToString(value);
                break;
            }
            case 3: {
                this.port = (short)Serializer.toInt(value);
                break;
            }
            case 4: {
                this.flags = (short)Serializer.toInt(value);
            }
        }
    }

    public final void write(OutputStream out) throws IOException {
        out.write(4);
        out.write(1);
        Serializer.writeBytes(out, StringUtil.stringToBytes(this.name));
        out.write(2);
        Serializer.writeBytes(out, StringUtil.stringToBytes(this.address));
        out.write(3);
        Serializer.writeBytes(out, Serializer.shortToBytes(this.port));
        out.write(4);
        Serializer.writeBytes(out, Serializer.shortToBytes(this.flags));
    }
}
