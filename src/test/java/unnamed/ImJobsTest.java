package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Callable;


import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import server.FriendService;
import server.ImService;
import server.PageService;
import server.StandInServer;

/**
 * The jobs of the accounts of other IM networks (K1-K10), from the program's real start against the stand-in server,
 * whose ImService stands in for the networks (stubs/server/im.txt: Jabber accounts alice.im, bob.im, carol.im,
 * dave.im). Alice is on the phone; bob and carol are raw second clients (WireClient) holding bob.im and carol.im.
 * One app runs for the class, so the tests run in name order, each from where the one before left the app.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ImJobsTest {
    private static final int IMSI = 0x05, W = 0x10, JABBER = 34;
    private static StandInServer server;
    private static WireClient bob, carol;

    @BeforeClass
    public static void logInAlice() throws Exception {
        server = new StandInServer(0, "stubs/server/users.txt").start();
        new FriendService(server);
        new PageService(server).im = new ImService(server);
        System.setProperty("user.home", java.nio.file.Files.createTempDirectory("im-jobs").toString());
        System.setProperty("supports.video.capture", "true"); // a camera and files: pictures and files can be sent
        Phone.fileSystem = true;
        Properties jad = new Properties();
        jad.setProperty("SvrI", "socket://127.0.0.1:" + server.getPort());
        Phone.startApp(jad);
        Phone.waitFor("Auto login for me", 30000);
        Phone.type("alice");
        Phone.press(Phone.DOWN);
        Phone.type("alice1");
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        showing(FriendsScreen.class);
        bob = imUser("bob", "bob.im", "bobpw");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    // ---- the other side: a MORANGE user on a raw client holding an IM account ----

    /** Logs the user in, adds the Jabber account through the add-account form and connects it (IM.4 answered 0). */
    private static WireClient imUser(String user, String id, String password) throws Exception {
        WireClient c = new WireClient(server.getPort());
        assertEquals(0, c.login(user, user + "1"));
        addAccount(c, id, password);
        c.send(IMSI, "c", im(4, account(id, 1)));
        assertEquals(0, answerOf(c.read(IMSI, 20000), 4));
        return c;
    }

    private static void addAccount(WireClient c, String id, String password) throws Exception {
        ByteArrayOutputStream form = new ByteArrayOutputStream();
        String[] parts = {"moim:AddAccount" + JABBER, "POST", null, "id", id, "password", password};
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] == null) {
                form.write(0);
            } else {
                StreamUtil.writeBytes(form, StringUtil.toBytes(parts[i]));
            }
        }
        Vector args = new Vector();
        args.addElement(form.toByteArray());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new WebCodec().set((byte) 2, args).writeTo(out);
        c.send(W, "add", out.toByteArray());
        assertNotNull(c.read(W, 20000));
    }

    /** An IM packet: type, then the parts (byte[] as they are, String as b8, Integer as one byte). */
    private static byte[] im(int type, Object... parts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(type);
        for (Object p : parts) {
            if (p instanceof String) {
                StreamUtil.writeBytes(out, StringUtil.toBytes((String) p));
            } else if (p instanceof Integer) {
                out.write((Integer) p);
            } else {
                out.write((byte[]) p);
            }
        }
        return out.toByteArray();
    }

    /** A Jabber account record: header with the status field (3), as the client sends it to connect. */
    private static byte[] account(String id, int status) throws Exception {
        return im(JABBER, id, 1, 3, new byte[] {1, (byte) status});
    }

    private static byte[] header(String id) throws Exception {
        return im(JABBER, id, 0);
    }

    /** The u8 after the account record of an IM.type packet (IM.4 result); fails if p is not one. */
    private static int answerOf(PacketRecord p, int type) throws Exception {
        assertNotNull("no IM." + type, p);
        assertEquals(type, p.stream.read());
        record(p.stream);
        return p.stream.read();
    }

    /** Reads a record: {type, id, tag -> value}. */
    private static Hashtable record(InputStream in) throws Exception {
        Hashtable r = new Hashtable();
        r.put("type", in.read());
        r.put("id", StringUtil.fromBytes(StreamUtil.readBytes(in)));
        for (int n = in.read(); n > 0; n--) {
            r.put(in.read(), StreamUtil.readBytes(in));
        }
        return r;
    }

    /** Waits for the next IM packet of the type the client gets; returns its stream after the type byte. */
    private static InputStream gets(WireClient c, int type) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end;) {
            PacketRecord p = c.read(IMSI, 500);
            if (p != null && p.stream.read() == type) {
                return p.stream;
            }
        }
        throw new AssertionError("no IM." + type);
    }

    /** Waits until the client gets IM.3 telling the contact's status (tag 3) is the given one. */
    private static void seesStatus(WireClient c, String contact, int status) throws Exception {
        while (true) {
            InputStream in = gets(c, 3);
            record(in);
            Hashtable r = record(in);
            if (contact.equals(r.get("id")) && ((byte[]) r.get(3))[0] == status) {
                return;
            }
        }
    }

    // ---- alice's side ----

    static void showing(final Class<?> c) throws Exception {
        Phone.waitUntil(c.getSimpleName() + " shown", new Callable<Boolean>() {
            public Boolean call() {
                return c.isInstance(Phone.screen());
            }
        }, 30000);
    }

    private static String label(PageItem f) {
        String title = f instanceof RowItem ? ((RowItem) f).getTitle() : null;
        return title != null && title.length() > 0 ? title : f instanceof RowItem ? ((RowItem) f).getText(0) : f instanceof TextBlock ? ((TextBlock) f).text
                : f instanceof ImageItem ? ((ImageItem) f).getValue() : f.getCaption();
    }

    /** True if the current list shows an item whose text starts with text. */
    private static boolean listed(String text) {
        ItemListScreen list = (ItemListScreen) Phone.screen();
        synchronized (list.items) {
            for (int i = 0; i < list.items.size(); i++) {
                PageItem f = (PageItem) list.items.elementAt(i);
                if (String.valueOf(label(f)).startsWith(text) && f.isShown()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Waits for the item whose text starts with text and moves the focus to it. */
    private static void focus(final String text) throws Exception {
        Phone.waitUntil("\"" + text + "\" in the list", new Callable<Boolean>() {
            public Boolean call() {
                return listed(text);
            }
        }, 20000);
        for (int i = 0; i < 80; ++i) {
            PageItem f = ((ItemListScreen) Phone.screen()).getFocusedItem();
            if (f != null && String.valueOf(label(f)).startsWith(text)) {
                return;
            }
            Phone.press(i < 30 ? Phone.UP : Phone.DOWN);
            Thread.sleep(20);
        }
        throw new AssertionError("no item " + text + "; shown: " + Phone.texts());
    }

    /** Focuses the item whose text starts with text and selects it. */
    private static void select(String text) throws Exception {
        focus(text);
        Phone.press(Phone.FIRE);
    }

    private static void gone(final String text) throws Exception {
        Phone.waitUntil("\"" + text + "\" gone", new Callable<Boolean>() {
            public Boolean call() {
                return !listed(text);
            }
        }, 20000);
    }

    private static void waitFor(String text) throws Exception {
        Phone.waitFor(text, 20000);
    }

    // ---- jobs ----

    /** K1: Settings, IM Settings (moim:ShowAccountList) opens the account list: no account yet, the Add Account row. */
    @Test
    public void k01_imSettingsShowTheAccountList() throws Exception {
        Phone.menu("Settings");
        select("IM Settings");
        showing(AccountsScreen.class);
        waitFor("Add Account Add a new chat account");
        assertEquals("Accounts", Phone.screen().getTitle());
    }

    /** K2: Add Account picks the network among those the server offers (IM.34, IM.18), then fills that network's page. */
    @Test
    public void k02_addAccountPicksTheTypeThenFillsItsPage() throws Exception {
        select("Add Account");
        waitFor("Jabber ICQ");
        assertEquals("Please select", Phone.screen().getTitle());
        select("Jabber");
        waitFor("Add Jabber account");
        select("id");
        Phone.type("alice.im");
        select("password");
        Phone.type("wrong");
        select("Add");
        waitFor("Jabber account alice.im added.");
    }

    /** K4: the page's link moim:RefreshAccountList asks for the list again (IM.6): the new account is in it. */
    @Test
    public void k03_refreshLinkBringsTheAccountIntoTheList() throws Exception {
        select("Show my accounts");
        Phone.press(Phone.BACK);
        showing(AccountsScreen.class);
        waitFor("Alice J Offline");
    }

    /** K3: Connect with the password the network does not know fails (IM.4 answered 2). */
    @Test
    public void k04_connectWithAWrongPasswordFails() throws Exception {
        select("Alice J");
        waitFor("Account Details");
        select("Connect");
        waitFor("Login failed: wrong username or password");
    }

    /** K3: Edit's page sets the right password; Connect then goes online and the contacts see the account online. */
    @Test
    public void k05_connectWithTheRightPasswordGoesOnline() throws Exception {
        select("Edit");
        waitFor("Edit account");
        select("password");
        Phone.type("alicepw");
        select("Save");
        waitFor("Password saved.");
        Phone.press(Phone.BACK);
        showing(AccountDetailsScreen.class);
        select("Connect");
        waitFor("Status Online");
        seesStatus(bob, "alice.im", 1);
    }

    /** K3: Change My Status (IM.23): Away, on the phone and for the contacts. */
    @Test
    public void k06_changeMyStatusTellsTheContacts() throws Exception {
        select("Change My Status");
        Phone.choose("Away");
        waitFor("Status Away");
        seesStatus(bob, "alice.im", 2);
        Phone.press(Phone.BACK);
        showing(AccountsScreen.class);
        waitFor("Alice J Away");
    }

    /** K3: My Profile (moim:MyProfile) shows the account's id, nickname and status. */
    @Test
    public void k06b_myProfileShowsTheAccount() throws Exception {
        select("Alice J");
        select("My Profile");
        waitFor("Account ID: alice.im Nickname: Alice J Status: Away");
        Phone.press(Phone.BACK);
        showing(AccountDetailsScreen.class);
        Phone.press(Phone.BACK);
        showing(AccountsScreen.class);
    }

    /** K6: a chat with an IM contact of the roster (IM.2): text and typing go both ways (IM.1, IM.21). */
    @Test
    public void k07_chatWithAnImContactBothWaysWithTyping() throws Exception {
        Phone.press(Phone.BACK);
        Phone.press(Phone.BACK);
        showing(ChatListScreen.class);
        select("Alice J"); // the account's group opens
        select("Bob J");
        showing(ChatScreen.class);
        Phone.press(Phone.FIRE);
        waitFor("Write to Bob J");
        InputStream typing = gets(bob, 21);
        assertEquals("bob.im", record(typing).get("id"));
        assertEquals(1, typing.read());
        assertEquals(1, StreamUtil.readCount(typing));
        assertEquals("alice.im", record(typing).get("id"));
        Phone.type("Hi Bob");
        InputStream text = gets(bob, 1);
        assertEquals("alice.im", record(text).get("id"));
        assertEquals("bob.im", record(text).get("id"));
        assertEquals("Hi Bob", StringUtil.fromBytes(StreamUtil.readBytes(text)));
        waitFor("Hi Bob");

        bob.send(IMSI, null, im(21, header("bob.im"), 1, 1, header("alice.im")));
        waitFor("Bob J is typing...");
        bob.send(IMSI, null, im(1, header("bob.im"), header("alice.im"), "Hi Alice"));
        waitFor("Hi Alice");
        bob.send(IMSI, null, im(21, header("bob.im"), 2, 1, header("alice.im")));
        Phone.waitUntil("the typing line gone", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !Phone.shows("is typing");
            }
        }, 20000);
    }

    /** E2: the network reports the account down (IM.4, result 2): the contacts stay, and writing says "You are offline.". */
    @Test
    public void k07b_writingWhileTheAccountIsDownSaysOffline() throws Exception {
        server.session("alice").send(IMSI, null, im(4, account("alice.im", 0), 2));
        accountUp(false);
        Phone.press(Phone.FIRE);
        waitFor("You are offline.");
        Phone.press(Phone.SOFT_LEFT);
        server.session("alice").send(IMSI, null, im(4, account("alice.im", 1), 0)); // and up again
        accountUp(true);
        Phone.press(Phone.FIRE);
        waitFor("Write to Bob J");
        Phone.command("Back");
        showing(ChatScreen.class);
    }

    /** K6: the chat's options offer pictures and files for the IM contact (account flags 4, 8). */
    @Test
    public void k07c_imChatOffersPicturesAndFiles() throws Exception {
        Phone.press(Phone.SOFT_LEFT);
        waitFor("Send a Picture");
        waitFor("Send a File");
        Phone.press(Phone.SOFT_RIGHT); // the menu closed
    }

    /** Waits until the account of the open chat is (or is not) connected. */
    private static void accountUp(final boolean up) throws Exception {
        final Field chat = ChatScreen.class.getDeclaredField("chatSession");
        chat.setAccessible(true);
        Phone.waitUntil("the account " + (up ? "up" : "down"), new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return up == ((Conversation) chat.get(Phone.screen())).getDelegate().getAccount().computeRightImageHeight();
            }
        }, 10000);
    }

    /** K10: the chat's History opens the server's page of the messages of the two accounts. */
    @Test
    public void k08_historyPageShowsTheMessagesOfBoth() throws Exception {
        Phone.menu("History");
        waitFor("Alice J: Hi Bob Bob J: Hi Alice");
        Phone.press(Phone.BACK);
        showing(ChatScreen.class);
        Phone.press(Phone.BACK);
        showing(ChatListScreen.class);
    }

    /** K8: Block Friend (IM.33) hides alice from carol; Delete Friend (IM.13, confirmed) drops carol and the block. */
    @Test
    public void k09_blockThenDeleteAnImContact() throws Exception {
        carol = imUser("carol", "carol.im", "carolpw");
        focus("Carol J");
        Phone.menu("Block Friend");
        seesStatus(carol, "alice.im", 0);
        Phone.waitUntil("carol blocked", new Callable<Boolean>() {
            public Boolean call() {
                return ((ChatListItem) ((ItemListScreen) Phone.screen()).getFocusedItem()).getBool((byte) 1);
            }
        }, 20000);
        Phone.press(Phone.SOFT_LEFT);
        waitFor("Unblock Friend");
        Phone.choose("Delete Friend");
        waitFor("Confirm to delete?");
        Phone.press(Phone.SOFT_LEFT);
        gone("Carol J");
        seesStatus(carol, "alice.im", 2);
    }

    /** K7: friend requests of carol (IM.35): Ignore drops the row, Reject (IM.30) and Accept (IM.29) answer carol. */
    @Test
    public void k10_imFriendRequestIgnoredRejectedAccepted() throws Exception {
        carol.send(IMSI, null, im(12, header("carol.im"), "alice.im"));
        select("Carol J");
        waitFor("Friend request from carol.im");
        Phone.choose("Ignore");
        gone("Carol J");

        carol.send(IMSI, null, im(12, header("carol.im"), "alice.im"));
        select("Carol J");
        Phone.choose("Reject");
        gone("Carol J");
        boolean left = false; // rejected: alice leaves carol's roster once the server has alice's IM.30
        for (int i = 0; i < 10 && !left; i++) {
            Thread.sleep(300);
            carol.send(IMSI, null, im(5, header("carol.im")));
            carol.send(IMSI, "again", im(4, account("carol.im", 1)));
            InputStream roster = gets(carol, 2);
            assertEquals("carol.im", record(roster).get("id"));
            left = true;
            while (roster.available() > 0) {
                left &= !"alice.im".equals(record(roster).get("id"));
            }
        }
        assertTrue(left);

        carol.send(IMSI, null, im(12, header("carol.im"), "alice.im"));
        select("Carol J");
        Phone.choose("Accept");
        seesStatus(carol, "alice.im", 2);
        Phone.waitUntil("carol a contact", new Callable<Boolean>() {
            public Boolean call() {
                ChatListItem c = (ChatListItem) ((ItemListScreen) Phone.screen()).getFocusedItem();
                return c.getString((byte) 0).equals("carol.im") && !c.isRequesting() && c.computeRightImageHeight();
            }
        }, 20000);
    }

    /** K3: Add Friend asks for an ID (IM.12): the request waits for dave.im, whose holder gets it when it connects. */
    @Test
    public void k11_addFriendById() throws Exception {
        Phone.menu("IM Accounts");
        showing(AccountsScreen.class);
        select("Alice J");
        showing(AccountDetailsScreen.class);
        select("Add Friend");
        waitFor("Input friend's ID");
        Phone.type("dave.im");
        waitFor("Request has been sent to dave.im");
        Phone.press(Phone.SOFT_LEFT);

        addAccount(carol, "dave.im", "davepw");
        carol.send(IMSI, "dave", im(4, account("dave.im", 1)));
        InputStream request = gets(carol, 35);
        assertEquals("dave.im", record(request).get("id"));
        assertEquals("alice.im", record(request).get("id"));
    }

    /** K3: another user connecting the account takes it (IM.10: "Disconnected by server."); Connect takes it back. */
    @Test
    public void k12_anotherUserConnectingTheAccountDisconnectsIt() throws Exception {
        addAccount(carol, "alice.im", "alicepw");
        carol.send(IMSI, "take", im(4, account("alice.im", 1)));
        waitFor("Status Disconnected by server.");
        select("Connect");
        waitFor("Status Online");
        InputStream taken = gets(carol, 10);
        assertEquals("alice.im", record(taken).get("id"));
    }

    /** K3: Disconnect (IM.5): the account goes offline, for the contacts too. */
    @Test
    public void k13_disconnect() throws Exception {
        select("Disconnect");
        waitFor("Status Offline");
        seesStatus(bob, "alice.im", 0);
        Phone.press(Phone.BACK);
        showing(AccountsScreen.class);
        waitFor("Alice J Offline");
    }

    /** K5: the Edit page's link moim:DelAccount deletes that account (IM.5, IM.11). */
    @Test
    public void k14_accountDeletedByLink() throws Exception {
        select("Add Account");
        select("ICQ");
        select("id");
        Phone.type("100001");
        select("Add");
        select("Show my accounts");
        Phone.press(Phone.BACK);
        showing(AccountsScreen.class);
        select("Alice Q");
        select("Edit");
        select("Delete this account");
        Phone.press(Phone.BACK);
        Phone.press(Phone.BACK);
        showing(AccountsScreen.class);
        gone("Alice Q");
        waitFor("Alice J Offline");
    }

    /** K3: Delete, confirmed, removes the account from the list and from the server (IM.11). */
    @Test
    public void k15_deleteAfterConfirmation() throws Exception {
        select("Alice J");
        select("Delete");
        waitFor("Confirm to delete?");
        Phone.press(Phone.SOFT_LEFT);
        showing(AccountsScreen.class);
        gone("Alice J");
        // the server's list (IM.6) has no account of alice's left: a refresh keeps the list empty
        AccountsScreen.getInstance().requestAccountList();
        Thread.sleep(2000);
        assertTrue(!listed("Alice J") && !listed("Alice Q"));
    }
}
