package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * One frame body: fixed 15-byte header, request key, payload.
 * flags u8 (bit0 = control packet) | kind i32 | command i32 | payload length u32 | key length u16 | key UTF-8 | payload
 */
public class PacketRecord {
    private int flags;
    private int kind;
    private int command;
    private String key;
    /** Payload writer used by toBytes(). */
    public StreamWritable child;
    /** Payload reader, set by the stream constructor. */
    public InputStream stream;

    /** Data packet; key and command are set afterwards. */
    public PacketRecord() {
    }

    /** Control packet of the given kind (1 ping, 3 login, 5 logout, 29 client info). */
    public PacketRecord(int kind, StreamWritable child) {
        this.flags = 1;
        this.kind = kind;
        this.child = child;
    }

    /** Reads header and key; the payload is left in {@link #stream}. */
    public PacketRecord(InputStream in) throws IOException {
        byte[] header = new byte[15];
        StreamUtil.readFully(in, header);
        this.flags = header[0] & 0xFF;
        this.kind = readInt32(header, 1);
        this.command = readInt32(header, 5);
        byte[] keyBytes = new byte[((header[13] & 0xFF) << 8) | (header[14] & 0xFF)];
        StreamUtil.readFully(in, keyBytes);
        this.key = keyBytes.length == 0 ? "" : StringUtil.fromBytes(keyBytes);
        this.stream = in;
    }

    private static int readInt32(byte[] b, int off) {
        return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
    }

    private static void writeInt32(byte[] b, int off, int v) {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }

    /** Sets the request key (index 0 only). */
    public final void setString(byte index, String value) {
        if (index == 0) {
            this.key = value;
        }
    }

    /** Sets the command (index 0 only). */
    public final void setInt(byte index, int value) {
        if (index == 0) {
            this.command = value;
        }
    }

    public final int getInt(byte index) {
        return index == 0 ? this.command : 0;
    }

    public final String getString(byte index) {
        return index == 0 ? this.key : null;
    }

    /** Control kind (0 in data packets). */
    public final int getKind() {
        return this.kind;
    }

    /** True for control packets. */
    public final boolean isControl() {
        return (this.flags & 1) != 0;
    }

    public final byte[] toBytes() {
        try {
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            if (this.child != null) {
                this.child.writeTo(payload);
            }
            byte[] keyBytes = this.key == null ? new byte[0] : StringUtil.toBytes(this.key);
            byte[] body = payload.toByteArray();
            byte[] packet = new byte[15 + keyBytes.length + body.length];
            packet[0] = (byte) this.flags;
            writeInt32(packet, 1, this.kind);
            writeInt32(packet, 5, this.command);
            writeInt32(packet, 9, body.length);
            packet[13] = (byte) (keyBytes.length >> 8);
            packet[14] = (byte) keyBytes.length;
            System.arraycopy(keyBytes, 0, packet, 15, keyBytes.length);
            System.arraycopy(body, 0, packet, 15 + keyBytes.length, body.length);
            return packet;
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }
}
