package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Vector;

/**
 * Test helper: a raw protocol client (the other side of two-user jobs). Speaks the frame and PacketRecord
 * header of the project's own classes; a reader thread queues every packet the server sends.
 */
final class WireClient {
    private final Socket socket;
    private final OutputStream out;
    private final Vector received = new Vector();

    WireClient(int port) throws IOException {
        socket = new Socket("127.0.0.1", port);
        out = socket.getOutputStream();
        final DataInputStream in = new DataInputStream(socket.getInputStream());
        Thread reader = new Thread("wire client") {
            public void run() {
                try {
                    while (true) {
                        byte[] frame = new byte[in.readInt()];
                        in.readFully(frame);
                        synchronized (received) {
                            received.addElement(new PacketRecord(new ByteArrayInputStream(frame)));
                            received.notifyAll();
                        }
                    }
                } catch (IOException e) {
                    // closed
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
    }

    /** Logs in as the client does (C.3 login block with the Encoder hash); returns the reply's status (0 = ok). */
    int login(String user, String password) throws IOException, InterruptedException {
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        block.write(StringUtil.passwordBytes(new Encoder().encode(password)));
        StreamUtil.writeInt(block, 1);
        StreamUtil.writeInt(block, 0);
        block.write(StringUtil.toBytes(user));
        byte[] padded = new byte[128];
        System.arraycopy(block.toByteArray(), 0, padded, 0, block.size());
        write(new PacketRecord(3, new ByteData(padded)));
        PacketRecord reply = readControl(3, 5000);
        return reply == null ? -1 : StreamUtil.readInt(reply.stream);
    }

    /** A service packet: type u8, flag 0, body. */
    static byte[] packet(int type, byte[] body) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(type);
        out.write(0);
        out.write(body);
        return out.toByteArray();
    }

    /** s as b8 (StreamUtil.writeBytes). */
    static byte[] b8(String s) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamUtil.writeBytes(out, StringUtil.toBytes(s));
        return out.toByteArray();
    }

    /** Asks for the user with the PIN as a friend (F.105 {b8 pin} on MCSI); the answer is left to the caller. */
    void askForPin(String pin) throws IOException {
        send(0x0E, null, packet(105, b8(pin)));
    }

    /** Sends a data packet; key null = no key. */
    void send(int command, String key, byte[] payload) throws IOException {
        PacketRecord p = new PacketRecord();
        p.setString((byte) 0, key);
        p.setInt((byte) 0, command);
        p.child = new ByteData(payload);
        write(p);
    }

    void sendControl(int kind, byte[] payload) throws IOException {
        write(new PacketRecord(kind, new ByteData(payload)));
    }

    private void write(PacketRecord p) throws IOException {
        synchronized (out) {
            StreamUtil.writeFrame(out, p.toBytes());
        }
    }

    /** Takes the first received data packet of the command (p.stream = payload); null after the timeout. */
    PacketRecord read(int command, long timeoutMs) throws InterruptedException {
        return take(false, command, timeoutMs);
    }

    /** Takes the first received control packet of the kind; null after the timeout. */
    PacketRecord readControl(int kind, long timeoutMs) throws InterruptedException {
        return take(true, kind, timeoutMs);
    }

    private PacketRecord take(boolean control, int code, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (received) {
            while (true) {
                for (int i = 0; i < received.size(); i++) {
                    PacketRecord p = (PacketRecord) received.elementAt(i);
                    if (p.isControl() == control && (control ? p.getKind() : p.getInt((byte) 0)) == code) {
                        received.removeElementAt(i);
                        return p;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                received.wait(left);
            }
        }
    }

    void close() throws IOException {
        socket.close();
    }
}
