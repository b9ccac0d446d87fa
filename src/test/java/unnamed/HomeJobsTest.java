package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import server.PageService;
import server.StandInServer;

/**
 * Home and server pages (jobs C1-C5, C8, C9, C11, M1) and the server's system instructions (N) from the program's
 * real start against the stand-in server: alice logs in through the login screen; the tests run in name order, each
 * from the home screen; the last one ends the program.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HomeJobsTest {
    static StandInServer server;
    static PageService pages;

    @BeforeClass
    public static void startApp() throws Exception {
        server = new StandInServer(0, "stubs/server/users.txt").start();
        pages = new PageService(server);
        Properties jad = new Properties();
        jad.setProperty("SvrI", "socket://127.0.0.1:" + server.getPort());
        Phone.startApp(jad);
        logIn(true);
    }

    /** From the login screen: alice, her password, Login; waits for the home's chat tab when tabs. */
    static void logIn(boolean tabs) throws Exception {
        Phone.waitFor("Auto login for me", 20000);
        Phone.logIn("alice", "alice1");
        if (tabs) {
            showing(FriendsScreen.class);
        }
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Waits until a screen of the class is shown. */
    static void showing(final Class<?> c) throws Exception {
        Phone.waitUntil(c.getSimpleName() + " shown", new Callable<Boolean>() {
            public Boolean call() {
                return c.isInstance(Phone.screen());
            }
        }, 15000);
    }

    /** Opens the options menu and chooses the entry with this label. */
    static void menu(String label) throws Exception {
        final Field field = GameScreen.class.getDeclaredField("menuItems");
        field.setAccessible(true);
        settle();
        Phone.press(Phone.SOFT_LEFT);
        settle();
        if (field.get(Screen.manager) == null) {
            throw new AssertionError("the options menu does not open; shown: " + Phone.texts() + " " + Phone.screen() + " " + Phone.screen().modalBox + " " + Phone.screen().getItems());
        }
        Vector items = (Vector) field.get(Screen.manager);
        for (int i = 0; i < items.size(); ++i) {
            if (label.equals(((Command) items.elementAt(i)).getLabel())) {
                for (int k = 0; k < i; ++k) {
                    Phone.press(Phone.DOWN);
                }
                Phone.press(Phone.FIRE);
                return;
            }
        }
        throw new AssertionError("no " + label + " in the menu; shown: " + Phone.texts());
    }

    /** Waits until the phone's event thread has handled every key pressed so far. */
    static void settle() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        assertTrue("the event thread answers", done.await(10, TimeUnit.SECONDS));
    }

    /** What an item shows as its name: a row's title, a text, a button's or a field's label. */
    private static String label(PageItem f) {
        return f instanceof RowItem ? ((RowItem) f).getTitle() : f instanceof TextBlock ? ((TextBlock) f).text
                : f instanceof ImageItem ? ((ImageItem) f).getValue() : f.getCaption();
    }

    /** Waits for an item whose name starts with text, moves the focus (up first, then down) to it and selects it. */
    static void select(final String text) throws Exception {
        Phone.waitUntil("an item " + text, new Callable<Boolean>() {
            public Boolean call() {
                Vector items = Phone.screen() instanceof ItemListScreen ? ((ItemListScreen) Phone.screen()).items : new Vector();
                for (int i = 0; i < items.size(); ++i) {
                    if (String.valueOf(label((PageItem) items.elementAt(i))).startsWith(text)) {
                        return true;
                    }
                }
                return false;
            }
        }, 10000);
        Phone.waitUntil("an item focused", new Callable<Boolean>() {
            public Boolean call() {
                return ((ItemListScreen) Phone.screen()).getFocusedItem() != null;
            }
        }, 5000);
        for (int i = 0; i < 60; ++i) {
            PageItem f = ((ItemListScreen) Phone.screen()).getFocusedItem();
            if (f != null && String.valueOf(label(f)).startsWith(text)) {
                Phone.press(Phone.FIRE);
                return;
            }
            Phone.press(i < 20 ? Phone.UP : Phone.DOWN);
            settle();
        }
        throw new AssertionError("no item " + text + "; shown: " + Phone.texts());
    }

    /** Waits until the page at url is shown and loaded. */
    static void atPage(final String url) throws Exception {
        Phone.waitUntil("page " + url, new Callable<Boolean>() {
            public Boolean call() {
                return Phone.screen() instanceof FormPage && url.equals(((FormPage) Phone.screen()).getPageUrl())
                        && !((FormPage) Phone.screen()).controller.isBusy();
            }
        }, 10000);
    }

    /** Opens a row of the Settings screen (Options, Settings). */
    static void settings(String row) throws Exception {
        menu("Settings");
        select(row);
    }

    /** Each job starts at home. */
    @Before
    public void startAtHome() throws Exception {
        home();
    }

    /** Back key until the home's chat tab is shown. */
    static void home() throws Exception {
        for (int i = 0; i < 8 && !(Phone.screen() instanceof FriendsScreen); ++i) {
            Phone.press(Phone.BACK);
            Thread.sleep(500);
        }
        showing(FriendsScreen.class);
    }

    @Test
    public void c1_homeShowsTheTabsAndLeftRightSwitchThem() throws Exception {
        Phone.waitFor("Chat News", 5000);
        Phone.press(Phone.RIGHT);
        showing(NewsFeedScreen.class);
        Phone.waitFor("What's on your mind?", 5000);
        Phone.waitFor("Chat News", 5000);
        Phone.press(Phone.LEFT);
        showing(FriendsScreen.class);
        assertEquals("mohomepage:ShowHomeTabs", HomeScreen.getInstance().navigator.currentPage.getPageUrl());
    }

    @Test
    public void c2_underscoreLinkOpensAServerPageWhoseFormIsSubmitted() throws Exception {
        settings("Account Info");
        Phone.waitFor("Username: alice PIN: 11110001 Nickname Alice Save", 10000);
        select("nick");
        Phone.type("Ally");
        select("Save");
        Phone.waitFor("Nickname saved: Ally", 10000);
        assertEquals("Ally", server.user("alice").nick());
    }

    @Test
    public void c3_webLinksLoadInThePageAndBackWalksTheHistory() throws Exception {
        settings("FAQ");
        select("Answers on the help site");
        atPage("http://local.test/faq");
        select("Where is my PIN?");
        Phone.waitFor("Settings, Account Info shows your PIN. All questions", 10000);
        Phone.press(Phone.BACK);
        atPage("http://local.test/faq");
        Phone.waitFor("How do I change the font size?", 10000);
        Phone.press(Phone.BACK);
        atPage("setting:HelpPage");
        Phone.waitFor("Answers on the help site", 10000);
    }

    @Test
    public void c4_unknownSchemeAsksForAnAction() throws Exception {
        settings("FAQ");
        select("Call us");
        Phone.waitFor("Select an action [callto:alice] Open in Browser Cancel", 5000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("Call us: callto:alice", 5000);
        assertTrue(!Phone.shows("Select an action"));
    }

    @Test
    public void c5_reloadAndHomeLinksBringBackTheHome() throws Exception {
        TabBar tabs = HomeScreen.getInstance().getTabBar();
        settings("FAQ");
        select("Reload the home page");
        showing(FriendsScreen.class);
        Phone.waitUntil("the home page loaded again", new Callable<Boolean>() {
            public Boolean call() {
                return HomeScreen.getInstance().getTabBar() != null;
            }
        }, 10000);
        assertNotSame(tabs, HomeScreen.getInstance().getTabBar());
        Phone.press(Phone.RIGHT);
        showing(NewsFeedScreen.class);
        Phone.press(Phone.LEFT);

        settings("FAQ");
        select("Home");
        showing(FriendsScreen.class);

        settings("FAQ");
        select("Show the home tabs");
        showing(FriendsScreen.class);
    }

    @Test
    public void c6_moappLinkOpensAProfileAndItsMoemailLinkSendsMail() throws Exception {
        settings("Social Settings");
        select("Bob");
        Phone.waitFor("Username: bob PIN: 11110002 Offline", 10000);
        select("Send an e-mail");
        atPage("moemail:MailTo?bob@local.test");
        Phone.waitFor("To bob@local.test Text Send", 10000);
        select("text");
        Phone.type("See you at noon");
        select("Send");
        Phone.waitFor("Sent to bob@local.test", 10000);

        WireClient bob = new WireClient(server.getPort());
        bob.login("bob", "bob1");
        Vector args = new Vector();
        args.addElement("moemail:Inbox");
        args.addElement(null);
        String inbox = StringUtil.fromBytes((byte[]) ask(bob, 1, args).elementAt(0));
        bob.close();
        assertTrue(inbox, inbox.contains("From alice@local.test: See you at noon"));
    }

    @Test
    public void c7_serverPushIsShownAndShowOpensItsPage() throws Exception {
        WireClient bob = new WireClient(server.getPort());
        bob.login("bob", "bob1");
        ByteArrayOutputStream form = new ByteArrayOutputStream();
        StreamUtil.writeBytes(form, StringUtil.toBytes("setting:TellAFriend"));
        StreamUtil.writeBytes(form, StringUtil.toBytes("POST"));
        form.write(0);
        StreamUtil.writeBytes(form, StringUtil.toBytes("to"));
        StreamUtil.writeBytes(form, StringUtil.toBytes("alice"));
        Vector args = new Vector();
        args.addElement(form.toByteArray());
        String answer = StringUtil.fromBytes((byte[]) ask(bob, 2, args).elementAt(0));
        assertTrue(answer, answer.contains("Invitation sent to Ally"));

        Phone.waitFor("Bob recommends MORANGE to you. Show Hide", 10000);
        Phone.press(Phone.FIRE);
        Phone.waitFor("Username: bob PIN: 11110002 Online", 10000);
        bob.close();
    }

    @Test
    public void c8_searchInAChoiceListThenOkWithNoRowShown() throws Exception {
        settings("General Settings");
        select("Font size");
        showing(SelectList.class);
        final Screen list = Phone.screen();
        // 2 types a, the delete key takes it away, 2 at once types a again (not the next letter of 2)
        Phone.press('2');
        Phone.press(-8);
        Phone.press('2');
        settle();
        assertEquals("a", Phone.field(list, "filter"));
        // no font size shows an a: nothing is focused, and OK closes the list
        menu("OK");
        Phone.waitUntil("the list closed", new Callable<Boolean>() {
            public Boolean call() {
                return Phone.screen() != list;
            }
        }, 5000);
    }

    @Test
    public void n1_clientInfoLeavesFormsWhenTheServerSaysSo() throws Exception {
        final Vector attributes = new Vector();
        server.register(WebCodec.command, new StandInServer.Service() {
            public void handle(StandInServer.Session from, PacketRecord p) throws IOException {
                p.stream.mark(0);
                ServiceMessage r = new WebCodec().readFrom(p.stream);
                if (r.type == 2) {
                    InputStream in = new ByteArrayInputStream((byte[]) r.children.elementAt(0));
                    StreamUtil.readBytes(in);
                    StreamUtil.readBytes(in);
                    Vector tags = new Vector();
                    for (int n = in.read(); n > 0; --n) {
                        tags.addElement(new Integer(in.read()));
                        StreamUtil.readBytes(in);
                    }
                    attributes.addElement(tags);
                }
                p.stream.reset();
                pages.handle(from, p);
            }
        });
        saveNickname("Alice");
        assertTrue(attributes.toString(), ((Vector) attributes.elementAt(0)).contains(new Integer(86)));

        instruct(11, new byte[] {1});
        Phone.waitUntil("client info off", new Callable<Boolean>() {
            public Boolean call() {
                return !Main.MORANGE.instance.sendClientInfo;
            }
        }, 10000);
        home();
        saveNickname("Ally");
        assertTrue(attributes.toString(), !((Vector) attributes.elementAt(1)).contains(new Integer(86)));
        server.register(WebCodec.command, pages);
    }

    /** Account Info: the nickname form sent with the name. */
    private static void saveNickname(String nick) throws Exception {
        settings("Account Info");
        select("nick");
        Phone.type(nick);
        select("Save");
        Phone.waitFor("Nickname saved: " + nick, 10000);
    }

    @Test
    public void n2_periodicForegroundReportsWhenTheServerAsks() throws Exception {
        final Vector reports = new Vector();
        server.register(18, new StandInServer.Service() {
            public void handle(StandInServer.Session from, PacketRecord p) throws IOException {
                if (p.stream.read() == 13) {
                    reports.addElement(new Integer(p.stream.read()));
                }
            }
        });
        instruct(13, new byte[] {2, 0, 0, 0, 1});
        Phone.waitUntil("two reports of type 3", new Callable<Boolean>() {
            public Boolean call() {
                return reports.indexOf(new Integer(3)) >= 0 && reports.lastIndexOf(new Integer(3)) > reports.indexOf(new Integer(3));
            }
        }, 10000);
    }

    @Test
    public void n3_captchaResetLogsInAgain() throws Exception {
        final StandInServer.Session before = server.session("alice");
        instruct(14, new byte[] {1});
        Phone.waitUntil("a new login of alice", new Callable<Boolean>() {
            public Boolean call() {
                return server.session("alice") != null && server.session("alice") != before;
            }
        }, 20000);
        showing(FriendsScreen.class);
    }

    @Test
    public void n4_serverEndsTheApp() throws Exception {
        instruct(18, new byte[] {0, 0, 0, 0x10});
        Phone.waitUntil("the program ended", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Phone.ended();
            }
        }, 10000);
    }

    /** S18: a system instruction from the server (type, body). */
    private static void instruct(int type, byte[] body) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(type);
        out.write(body);
        assertTrue(server.session("alice").send(18, null, out.toByteArray()));
    }

    /** A web/app request of a raw client; returns the answer's values. */
    private static Vector ask(WireClient c, int type, Vector args) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new WebCodec().set((byte) type, args).writeTo(out);
        c.send(WebCodec.command, "k" + type, out.toByteArray());
        PacketRecord p = c.read(WebCodec.command, 10000);
        return ((WebCodec) new WebCodec().readFrom(p.stream)).children;
    }
}
