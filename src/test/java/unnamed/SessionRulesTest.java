package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import Main.MORANGE;

/**
 * The login-reply and kick branches the session jobs rest on, with a server played by this test: it answers each
 * login with the next status a test puts in the queue and kicks the connection with any result code.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionRulesTest {
    private static final String USER = "alice@local.test";
    private static final String HASH = new Encoder().encode("alice1");
    private static ServerSocket listener;
    private static final BlockingQueue<Integer> statuses = new LinkedBlockingQueue<Integer>();
    private static final BlockingQueue<String> logins = new LinkedBlockingQueue<String>();
    private static volatile OutputStream client;

    @BeforeClass
    public static void logIn() throws Exception {
        listener = new ServerSocket(0);
        Thread accept = new Thread() {
            public void run() {
                try {
                    while (true) {
                        serve(listener.accept());
                    }
                } catch (IOException e) {
                    // closed
                }
            }
        };
        accept.setDaemon(true);
        accept.start();
        Properties jad = new Properties();
        jad.setProperty("SvrI", "socket://127.0.0.1:" + listener.getLocalPort());
        Phone.startApp(jad);
        Phone.waitFor("Auto login for me", 20000);
        statuses.add(0);
        MORANGE.instance.login(USER, HASH, true);
        awaitLogin();
        awaitConnected();
    }

    @AfterClass
    public static void hangUp() throws IOException {
        listener.close();
    }

    /** Reads the client's frames on a thread of its own; answers a login (C.3) with the next queued status. */
    private static void serve(final Socket socket) throws IOException {
        final OutputStream out = socket.getOutputStream();
        final DataInputStream in = new DataInputStream(socket.getInputStream());
        Thread reader = new Thread() {
            public void run() {
                try {
                    while (true) {
                        byte[] frame = new byte[in.readInt()];
                        in.readFully(frame);
                        PacketRecord p = new PacketRecord(new ByteArrayInputStream(frame));
                        if (p.isControl() && p.getKind() == 3) {
                            byte[] block = new byte[128];
                            StreamUtil.readFully(p.stream, block);
                            logins.add(new String(block, 40, USER.length(), "UTF-8"));
                            Integer status = statuses.poll(5, TimeUnit.SECONDS);
                            send(out, 3, new int[] {status == null ? 1 : status.intValue(), 0, 0, 0, 0, 0});
                            client = out;
                        }
                    }
                } catch (Exception e) {
                    // closed
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
    }

    private static void send(OutputStream out, int kind, int[] values) throws IOException {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        for (int i = 0; i < values.length; ++i) {
            StreamUtil.writeInt(payload, values[i]);
        }
        synchronized (out) {
            StreamUtil.writeFrame(out, new PacketRecord(kind, new ByteData(payload.toByteArray())).toBytes());
        }
    }

    private static void kick(int code) throws IOException {
        send(client, 5, new int[] {code});
    }

    private static void awaitLogin() throws InterruptedException {
        assertEquals(USER, logins.poll(30, TimeUnit.SECONDS));
    }

    private static void awaitConnected() throws Exception {
        Phone.waitUntil("connected", new Callable<Boolean>() {
            public Boolean call() {
                return MORANGE.instance.connection.connected && MORANGE.instance.connection.state == 1;
            }
        }, 10000);
    }

    @Test
    public void r1_kickWithAnotherCodeReconnects() throws Exception {
        statuses.add(0);
        kick(3);

        awaitLogin();
        awaitConnected();
        assertTrue(MORANGE.instance.loggedIn);
    }

    @Test
    public void r2_refusedReconnectShowsDisconnectedByServerAndClearsStoredPassword() throws Exception {
        assertEquals(HASH, ConfigStore.get("PASSWORDMD5_" + USER));
        statuses.add(1);
        kick(3);

        awaitLogin();
        Phone.waitFor("Disconnected by server.", 10000);
        assertEquals("", ConfigStore.get("PASSWORDMD5_" + USER));
        assertFalse(MORANGE.instance.loggedIn);
    }

    @Test
    public void r3_blockedAccountIsRefusedButKeepsStoredPassword() throws Exception {
        statuses.add(0);
        MORANGE.instance.login(USER, HASH, true);
        awaitLogin();
        awaitConnected();
        MORANGE.instance.logout();
        Phone.waitUntil("disconnected", new Callable<Boolean>() {
            public Boolean call() {
                return MORANGE.instance.connection.isIdle();
            }
        }, 10000);

        statuses.add(4);
        MORANGE.instance.login(USER, HASH, true);
        awaitLogin();
        Phone.waitFor("Wrong username and/or password", 10000);
        assertEquals(HASH, ConfigStore.get("PASSWORDMD5_" + USER));
    }

    @Test
    public void r4_maintenanceKickStopsTheConnectionAndCountsDown() throws Exception {
        statuses.add(0);
        MORANGE.instance.login(USER, HASH, true);
        awaitLogin();
        awaitConnected();
        kick(2);

        Phone.waitFor("System is under maintenance. Will automatically login again soon. (29", 10000);
        assertFalse(MORANGE.instance.connection.running);
    }
}
