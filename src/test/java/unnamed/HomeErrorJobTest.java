package unnamed;

import static org.junit.Assert.assertSame;

import java.util.Properties;

import org.junit.AfterClass;
import org.junit.Test;

import server.PageService;
import server.StandInServer;

/** A page the server does not have: with a HOME_URL the stand-in does not serve, the home shows the server's message. */
public class HomeErrorJobTest {
    private static StandInServer server;

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void unknownHomePageShowsTheServersMessage() throws Exception {
        server = new StandInServer(0, "stubs/server/users.txt").start();
        new PageService(server);
        Properties jad = new Properties();
        jad.setProperty("SvrI", "socket://127.0.0.1:" + server.getPort());
        jad.setProperty("HOME_URL", "http://local.test/portal");
        Phone.startApp(jad);
        HomeJobsTest.logIn(false);

        Phone.waitFor("Page not found: http://local.test/portal OK", 20000);
        assertSame(HomeScreen.getInstance().navigator.currentPage, Phone.screen());
    }
}
