package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import Main.MORANGE;
import server.StandInServer;

/**
 * The session jobs, from the program's real start against the stand-in server: log in (right and wrong password),
 * auto login at the next start, login notice, keep-alive, reconnect, logout, kick. One app runs for the whole class
 * (one emulator a JVM), so the tests run in name order, each from where the one before left the app; the next start
 * runs in a second JVM on a copy of this one's record store.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionJobsTest {
    private static final String USERS = "stubs/server/users.txt";
    private static StandInServer server;
    private static int port;
    private static Path home;

    @BeforeClass
    public static void startApp() throws Exception {
        home = Files.createTempDirectory("session-jobs");
        System.setProperty("user.home", home.toString());
        server = new StandInServer(0, USERS).start();
        port = server.getPort();
        Properties jad = new Properties();
        jad.setProperty("SvrI", "socket://127.0.0.1:" + port);
        jad.setProperty("KeepAlive", "1000");
        Phone.rms = "file";
        Phone.startApp(jad);
        Phone.waitFor("Auto login for me", 20000);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static boolean atHome() {
        return MORANGE.instance != null && MORANGE.instance.connection != null && MORANGE.instance.connection.state == 1 && Phone.screen() == HomeScreen.getInstance().navigator.currentPage;
    }

    private static void waitUntil(String what, Callable<Boolean> condition, long ms) throws Exception {
        Phone.waitUntil(what, condition, ms);
    }

    private static Callable<Boolean> online(final StandInServer s, final String user) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return s.session(user) != null;
            }
        };
    }

    @Test
    public void t1_rightPasswordLogsInToHome() throws Exception {
        Phone.logIn("alice", "alice1");

        waitUntil("home shown", new Callable<Boolean>() {
            public Boolean call() {
                return atHome();
            }
        }, 20000);
        assertNotNull(server.session("alice"));
        assertEquals(new Encoder().encode("alice1"), ConfigStore.get("PASSWORDMD5_alice@local.test"));
    }

    @Test
    public void t2_autoLoginKeepsUserAndNextStartLogsInWithoutLoginScreen() throws Exception {
        assertEquals("alice@local.test", ConfigStore.get("DEFAULT_USER"));
        StandInServer other = new StandInServer(0, USERS).start();
        final StringBuffer logins = new StringBuffer();
        other.addListener(new StandInServer.Listener() {
            public void onLogin(StandInServer.Session s) {
                logins.append(s.user.name);
            }

            public void onLogout(StandInServer.Session s) {
            }
        });
        try {
            String shown = nextStart(other);
            assertTrue(shown, shown.startsWith("HOME"));
            assertEquals("alice", logins.toString());
        } finally {
            other.stop();
        }
    }

    @Test
    public void t3_loginNoticeIsShown() throws Exception {
        StandInServer other = new StandInServer(0, USERS).start();
        other.notice = "Maintenance on Sunday";
        try {
            String shown = nextStart(other);
            assertTrue(shown, shown.startsWith("HOME") && shown.contains("Maintenance on Sunday"));
        } finally {
            other.stop();
        }
    }

    /** The first address of the list answers as a web server does: the login goes on to the next one. */
    @Test
    public void t3b_loginMovesOnToTheNextServerWhenTheFirstIsNoMorangeServer() throws Exception {
        final ServerSocket web = new ServerSocket(0);
        Thread answer = new Thread() {
            public void run() {
                try (Socket s = web.accept()) {
                    s.getOutputStream().write("HTTP/1.1 400 Bad Request\r\n\r\n".getBytes("US-ASCII"));
                    Thread.sleep(30000);
                } catch (Exception e) {
                    // closed by the test
                }
            }
        };
        answer.setDaemon(true);
        answer.start();
        StandInServer other = new StandInServer(0, USERS).start();
        try {
            Properties jad = new Properties();
            jad.setProperty("SvrI", "socket://127.0.0.1:" + web.getLocalPort() + ",socket://127.0.0.1:" + other.getPort());
            String shown = Phone.nextStart(NextStart.class, Phone.jad(jad));
            assertTrue(shown, shown.startsWith("HOME"));
        } finally {
            web.close();
            other.stop();
        }
    }

    @Test
    public void t4_keepAlivePingGoesOutWhileLoggedIn() throws Exception {
        waitUntil("a ping at the server", new Callable<Boolean>() {
            public Boolean call() {
                return server.session("alice").pings > 0;
            }
        }, 40000);
    }

    @Test
    public void t5_deadServerShowsNetworkErrorAndClientLogsInAgainWhenItIsBack() throws Exception {
        server.stop();
        Phone.waitFor("Network error.", 60000);

        server = new StandInServer(port, USERS).start();
        waitUntil("alice online again", online(server, "alice"), 30000);
        waitUntil("home without the error", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return atHome() && !Phone.shows("Network error.");
            }
        }, 10000);
    }

    @Test
    public void t6_logoutAfterConfirmReturnsToLoginScreen() throws Exception {
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("Logout", 5000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("Confirm to logout?", 5000);
        Phone.press(Phone.SOFT_LEFT);

        Phone.waitFor("Auto login for me", 10000);
        waitUntil("alice offline", new Callable<Boolean>() {
            public Boolean call() {
                return server.session("alice") == null;
            }
        }, 10000);
        // logout disconnects before it stops: the link's thread may sleep out a reconnect round before it ends
        waitUntil("the connection's thread ended", new Callable<Boolean>() {
            public Boolean call() {
                return MORANGE.instance.connection.isIdle();
            }
        }, 15000);
    }

    @Test
    public void t7_wrongPasswordShowsMessageAndClearsStoredPassword() throws Exception {
        Phone.logIn("alice", "wrong");

        Phone.waitFor("Wrong username and/or password", 10000);
        assertEquals("", ConfigStore.get("PASSWORDMD5_alice@local.test"));
        assertEquals("", ConfigStore.get("DEFAULT_USER"));
        assertNull(server.session("alice"));
    }

    @Test
    public void t8_secondLoginOfSameUserKicksTheFirst() throws Exception {
        Phone.logIn("alice", "alice1");
        waitUntil("alice online", online(server, "alice"), 20000);
        WireClient other = new WireClient(port);
        try {
            assertEquals(0, other.login("alice", "alice1"));
            Phone.waitFor("Your account is logged in from another place.", 10000);
            assertTrue(!MORANGE.instance.connection.running);
        } finally {
            other.close();
        }
    }

    /**
     * Starts the app again in a second JVM on a copy of the record store, against the given server; returns what
     * it shows once logged in ("HOME" and the texts), or "LOGIN SCREEN" if it asked for a login.
     */
    private static String nextStart(StandInServer s) throws Exception {
        Properties jad = new Properties();
        jad.setProperty("SvrI", "socket://127.0.0.1:" + s.getPort());
        return Phone.nextStart(NextStart.class, Phone.jad(jad));
    }

    /** The second JVM of nextStart: starts the app on the record store under user.home and reports what it shows. */
    public static final class NextStart {
        public static void main(String[] args) throws Exception {
            Phone.rms = "file";
            Phone.start(MORANGE.class.getName(), args[0]);
            String shown = "TIMEOUT";
            for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
                if (Phone.screen() instanceof LoginScreen) {
                    shown = "LOGIN SCREEN";
                    break;
                }
                if (atHome()) {
                    Thread.sleep(1000);
                    shown = "HOME " + Phone.texts();
                    break;
                }
            }
            System.out.println("SHOWN: " + shown);
            System.exit(0);
        }
    }
}
