package unnamed;

import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import server.FriendService;
import server.PageService;
import server.StandInServer;

/**
 * Logout from the tabbed home (the server's home page shows the Chat/News tabs, whose pages take the home's
 * Settings/Logout/Exit commands) from the program's real start against the stand-in server.
 */
public class HomeLogoutJobTest {
    private static StandInServer server;

    @BeforeClass
    public static void startApp() throws Exception {
        server = new StandInServer(0, "stubs/server/users.txt").start();
        new PageService(server);
        new FriendService(server);
        Properties jad = new Properties();
        jad.setProperty("SvrI", "socket://127.0.0.1:" + server.getPort());
        Phone.startApp(jad);
        Phone.waitFor("Auto login for me", 20000);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void logoutFromATabAsksAndReturnsToTheLoginScreen() throws Exception {
        Phone.logIn("alice", "alice1");
        HomeJobsTest.showing(FriendsScreen.class);
        HomeJobsTest.menu("Logout");
        Phone.waitFor("Confirm to logout?", 5000);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("Auto login for me", 10000);
    }
}
