package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Codec of the web/app service ("W"): u8 type, u8 0, count n, n tagged values.
 * Value = u8 tag + 0 null | 1 String (u16 length, UTF-8) | 2 byte[] (u32 length) | 3 Integer i32 | 4 Long i64
 * | 5 Byte u8 | 6 Boolean u8 | 7 Vector (count, values) | 8 PushRecord record (incoming only).
 */
public class WebCodec extends ServiceMessage {
    /** Command number of the service. */
    public static int command = 0x10;

    public ServiceMessage readFrom(InputStream in) throws IOException {
        this.type = (byte) in.read();
        in = StreamUtil.openBlock(in);
        this.children = readValues(in);
        return this;
    }

    private static Vector readValues(InputStream in) throws IOException {
        int n = StreamUtil.readCount(in);
        Vector values = new Vector();
        for (int i = 0; i < n; i++) {
            values.addElement(readValue(in));
        }
        return values;
    }

    private static Object readValue(InputStream in) throws IOException {
        switch (in.read()) {
            case 1:
                return StringUtil.fromBytes(StreamUtil.readBlock(in));
            case 2:
                return StreamUtil.readLongBytes(in);
            case 3:
                return new Integer(StreamUtil.readInt(in));
            case 4:
                return new Long(StreamUtil.readLong(in));
            case 5:
                return new Byte((byte) in.read());
            case 6:
                return in.read() != 0 ? Boolean.TRUE : Boolean.FALSE;
            case 7:
                return readValues(in);
            case 8:
                return new PushRecord(in);
            case 0:
                return null;
            default:
                throw new IOException("W.value");
        }
    }

    public void writeTo(OutputStream out) throws IOException {
        out.write(this.type);
        out.write(0);
        writeValues(out, this.items);
    }

    private static void writeValues(OutputStream out, Vector values) throws IOException {
        int n = values == null ? 0 : values.size();
        StreamUtil.writeCount(out, n);
        for (int i = 0; i < n; i++) {
            writeValue(out, values.elementAt(i));
        }
    }

    private static void writeValue(OutputStream out, Object value) throws IOException {
        if (value instanceof String) {
            out.write(1);
            StreamUtil.writeBlock(out, StringUtil.toBytes((String) value));
        } else if (value instanceof byte[]) {
            out.write(2);
            StreamUtil.writeLongBlock(out, (byte[]) value);
        } else if (value instanceof Integer) {
            out.write(3);
            StreamUtil.writeInt(out, ((Integer) value).intValue());
        } else if (value instanceof Long) {
            out.write(4);
            StreamUtil.writeLong(out, ((Long) value).longValue());
        } else if (value instanceof Byte) {
            out.write(5);
            out.write(((Byte) value).byteValue());
        } else if (value instanceof Boolean) {
            out.write(6);
            out.write(((Boolean) value).booleanValue() ? 1 : 0);
        } else if (value instanceof Vector) {
            out.write(7);
            writeValues(out, (Vector) value);
        } else {
            out.write(0);
        }
    }
}
