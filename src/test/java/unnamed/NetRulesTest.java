package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import Main.MORANGE;

/**
 * The wire rules of the connection: the real MIDlet logs in to a socket peer played by this test, which then reads
 * the frames the client writes and writes frames the client's MessageReceiver dispatches.
 */
public class NetRulesTest {
    private static ServerSocket listener;
    private static Socket peer;
    private static OutputStream toClient;
    /** Frame bodies (PacketRecord bytes) the client wrote, in order. */
    private static final BlockingQueue<byte[]> fromClient = new LinkedBlockingQueue<byte[]>();

    @BeforeClass
    public static void logIn() throws Exception {
        listener = new ServerSocket(0);
        Properties overrides = new Properties();
        overrides.setProperty("SvrI", "socket://localhost:" + listener.getLocalPort());
        Phone.startApp(overrides);

        MORANGE.instance.login("bob", new Encoder().encode("secret"), true);
        listener.setSoTimeout(30000);
        peer = listener.accept();
        toClient = peer.getOutputStream();
        final DataInputStream in = new DataInputStream(peer.getInputStream());
        PacketRecord login = new PacketRecord(new ByteArrayInputStream(readFrame(in)));
        assertTrue(login.isControl());
        assertEquals(3, login.getKind());
        // login reply: status 0 (ok), then five more integers
        send(control(3, new int[] {0, 0, 0, 0, 0, 0}));
        Thread reader = new Thread() {
            public void run() {
                try {
                    while (true) {
                        fromClient.add(readFrame(in));
                    }
                } catch (IOException e) {
                    // connection closed
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
        Phone.waitUntil("connected", new Callable<Boolean>() {
            public Boolean call() {
                return MORANGE.instance.connection.connected;
            }
        }, 10000);
    }

    @AfterClass
    public static void hangUp() throws IOException {
        if (peer != null) {
            peer.close();
        }
        listener.close();
    }

    private static byte[] readFrame(DataInputStream in) throws IOException {
        byte[] body = new byte[in.readInt()];
        in.readFully(body);
        return body;
    }

    private static byte[] control(int kind, int[] values) throws IOException {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        for (int i = 0; i < values.length; ++i) {
            StreamUtil.writeInt(payload, values[i]);
        }
        return new PacketRecord(kind, new ByteData(payload.toByteArray())).toBytes();
    }

    private static byte[] data(String key, int command, byte[] payload) {
        PacketRecord packet = new PacketRecord();
        packet.setString((byte) 0, key);
        packet.setInt((byte) 0, command);
        packet.child = new ByteData(payload);
        return packet.toBytes();
    }

    private static synchronized void send(byte[] packet) throws IOException {
        StreamUtil.writeFrame(toClient, packet);
    }

    /** The next frame the client writes with this command whose payload starts with these bytes. */
    private static PacketRecord awaitFrame(int command, byte[] start) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        byte[] body;
        while ((body = fromClient.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            PacketRecord packet = new PacketRecord(new ByteArrayInputStream(body));
            if (packet.isControl() || packet.getInt((byte) 0) != command) {
                continue;
            }
            byte[] payload = new byte[packet.stream.available()];
            StreamUtil.readFully(packet.stream, payload);
            if (payload.length >= start.length && Arrays.equals(start, Arrays.copyOf(payload, start.length))) {
                packet.stream = new ByteArrayInputStream(payload);
                return packet;
            }
        }
        fail("no frame with command " + command);
        return null;
    }

    /** FriendCodec 102 (friends pushed by the server): one friend. */
    private static byte[] friendPush(int id, String name) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(102);
        out.write(0);
        StreamUtil.writeInt(out, 1);
        out.write(0);
        StreamUtil.writeInt(out, id);
        StreamUtil.writeBytes(out, StringUtil.toBytes(name));
        out.write(0);
        return out.toByteArray();
    }

    private static Friend awaitContact(final int id) throws Exception {
        Phone.waitUntil("contact " + id + " known", new Callable<Boolean>() {
            public Boolean call() {
                return FriendManager.getInstance().getContactById(id) != null;
            }
        }, 5000);
        return FriendManager.getInstance().getContactById(id);
    }

    @Test
    public void queuedPacketLeavesAsOneFrameWithKeyCommandAndPayload() throws Exception {
        byte[] payload = new byte[3000];
        for (int i = 0; i < payload.length; ++i) {
            payload[i] = (byte) i;
        }
        MORANGE.instance.connection.sendCommand("k\u00e9y-1", 0x7A, 0, new ByteData(payload), null);

        PacketRecord packet = awaitFrame(0x7A, new byte[] {0, 1, 2});
        assertEquals("k\u00e9y-1", packet.getString((byte) 0));
        byte[] read = new byte[payload.length + 1];
        assertEquals(payload.length, packet.stream.read(read));
        assertTrue(Arrays.equals(payload, Arrays.copyOf(read, payload.length)));
    }

    @Test
    public void friendCodecPacketGoesToTheListenerOfItsCommand() throws Exception {
        send(data("", FriendCodec.command, friendPush(4242, "carol")));

        Friend carol = awaitContact(4242);
        assertEquals("carol", carol.data.getString((byte) 0));
    }

    @Test
    public void command18ElementGoesToTheHandlerOfItsKeyOnceThenOfItsType() throws Exception {
        final BlockingQueue<SystemCodec> keyed = new LinkedBlockingQueue<SystemCodec>();
        MORANGE.instance.connection.receiver.addNamedHandler("req-7", new ElementHandler() {
            public void handle(SystemCodec object) {
                keyed.add(object);
            }
        });
        // element 13 {flags, seconds}: the MIDlet's own type-13 handler answers with status 3 every second
        byte[] element = new byte[] {13, 2, 0, 0, 0, 1};
        send(data("req-7", 18, element));
        SystemCodec got = keyed.poll(10, TimeUnit.SECONDS);
        assertNotNull(got);
        assertEquals(13, got.type);
        assertEquals(new Integer(1), got.children.elementAt(1));

        send(data("req-7", 18, element));
        assertNotNull(awaitFrame(18, new byte[] {13, 3}));
        assertNull(keyed.poll(0, TimeUnit.SECONDS));
    }

    @Test
    public void shortFrameIsSkipped() throws Exception {
        ByteArrayOutputStream both = new ByteArrayOutputStream();
        StreamUtil.writeFrame(both, new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        StreamUtil.writeFrame(both, data("", FriendCodec.command, friendPush(4343, "dave")));
        synchronized (NetRulesTest.class) {
            toClient.write(both.toByteArray());
            toClient.flush();
        }

        awaitContact(4343);
    }
}
