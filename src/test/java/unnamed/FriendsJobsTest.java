package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import server.ChatService;
import server.FriendService;
import server.PageService;
import server.StandInServer;

/**
 * The friends jobs (D1-D13), from the program's real start against the stand-in server: alice on the phone, bob and
 * carol as raw second clients (WireClient). One app runs for the whole class, so the tests run in name order, each
 * from where the one before left the app (the chat-list tab of home).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FriendsJobsTest {
    private static final int MCSI = 0x0E;
    private static final String ALICE_PIN = "11110001", BOB_PIN = "11110002", CAROL_PIN = "11110003";
    private static StandInServer server;
    private static FriendService friends;
    private static WireClient bob, carol;

    @BeforeClass
    public static void logInAlice() throws Exception {
        server = new StandInServer(0, "stubs/server/users.txt").start();
        friends = new FriendService(server);
        new ChatService(server, friends);
        new PageService(server).friends = friends;
        Properties jad = new Properties();
        jad.setProperty("KeepAlive", "1000");
        Phone.logIn(server.getPort(), jad, "alice", "alice1");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    // ---- helpers ----

    private static String label(PageItem item) {
        if (item instanceof RowItem) {
            String title = ((RowItem) item).getTitle();
            return title != null && title.length() > 0 ? title : ((RowItem) item).getText(0);
        }
        return item == null ? null : item.getValue();
    }

    /** Moves the focus (down, then up) to an item whose text starts with text. */
    private static void focus(final String text) throws Exception {
        Phone.waitUntil("\"" + text + "\" in the list", new Callable<Boolean>() {
            public Boolean call() {
                ItemListScreen list = (ItemListScreen) Phone.screen();
                synchronized (list.items) {
                    for (int i = 0; i < list.items.size(); i++) {
                        PageItem item = (PageItem) list.items.elementAt(i);
                        String l = label(item);
                        if (l != null && l.startsWith(text) && item.isShown()) {
                            return true;
                        }
                    }
                }
                return false;
            }
        }, 10000);
        for (int i = 0; i < 40; i++) {
            String l = label(((ItemListScreen) Phone.screen()).getFocusedItem());
            if (l != null && l.startsWith(text)) {
                return;
            }
            Phone.press(i < 15 ? Phone.DOWN : Phone.UP);
            Thread.sleep(100);
        }
        throw new AssertionError("cannot focus " + text + "; shown: " + Phone.texts());
    }

    /** Opens the options menu (left soft key) and chooses the entry with the label. */
    private static void menu(String label) throws Exception {
        Phone.press(Phone.SOFT_LEFT);
        final Field f = GameScreen.class.getDeclaredField("menuItems");
        f.setAccessible(true);
        Phone.waitUntil("the options menu", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return f.get(Screen.manager) != null;
            }
        }, 5000);
        Vector items = (Vector) f.get(Screen.manager);
        for (int i = 0; i < items.size(); i++) {
            if (label.equals(((Command) items.elementAt(i)).getLabel())) {
                for (int j = 0; j < i; j++) {
                    Phone.press(Phone.DOWN);
                    Thread.sleep(50);
                }
                Phone.press(Phone.FIRE);
                return;
            }
        }
        throw new AssertionError("no menu entry " + label + "; shown: " + Phone.texts());
    }

    private static boolean hasMenuEntry(String label) throws Exception {
        Vector items = Phone.screen().getItems();
        for (int i = 0; items != null && i < items.size(); i++) {
            if (label.equals(((Command) items.elementAt(i)).getLabel())) {
                return true;
            }
        }
        return false;
    }

    /** Labels of the shown friend rows, in list order. */
    private static String friendRows() {
        StringBuffer s = new StringBuffer();
        ChatListScreen list = ChatListScreen.getInstance();
        synchronized (list.items) {
            for (int i = 0; i < list.items.size(); i++) {
                ChatListItem item = (ChatListItem) list.items.elementAt(i);
                if (item.getContent() instanceof Friend && item.isShown()) {
                    s.append(s.length() > 0 ? " " : "").append(item.getText(0));
                }
            }
        }
        return s.toString();
    }

    private static void waitForRows(final String rows) throws Exception {
        Phone.waitUntil("friend rows " + rows, new Callable<Boolean>() {
            public Boolean call() {
                return friendRows().equals(rows);
            }
        }, 10000);
    }

    /** A second client of the user, logged in; it asks to add the PIN when one is given. */
    private static WireClient client(String user, String pin) throws Exception {
        WireClient c = new WireClient(server.getPort());
        assertEquals(0, c.login(user, user + "1"));
        if (pin != null) {
            c.send(MCSI, "add", WireClient.packet(105, WireClient.b8(pin)));
        }
        return c;
    }

    /** Reads pushed friend records (F.102) until one of the friend; returns its presence digit (tag 3). */
    private static String presenceSeenBy(WireClient c, int friendId) throws Exception {
        for (PacketRecord p; (p = c.read(MCSI, 10000)) != null;) {
            if (p.stream.read() != 102) {
                continue;
            }
            p.stream.read();
            for (int n = StreamUtil.readInt(p.stream); n > 0; n--) {
                p.stream.read();
                int id = StreamUtil.readInt(p.stream);
                StreamUtil.readBytes(p.stream);
                String status = null;
                for (int k = p.stream.read(); k > 0; k--) {
                    int tag = p.stream.read();
                    byte[] value = StreamUtil.readBlock(p.stream);
                    if (tag == 3) {
                        status = StringUtil.fromBytes(value);
                    }
                }
                if (id == friendId) {
                    return status;
                }
            }
        }
        return null;
    }

    private static void addByPin(String pin) throws Exception {
        focus("Add by PIN");
        Phone.press(Phone.FIRE);
        Phone.type(pin);
    }

    private static void closeMessage() throws Exception {
        Phone.press(Phone.SOFT_LEFT);
    }

    // ---- jobs ----

    /** D2: a user with no friends finds the Friends screen in the chat tab: Add Friend, Find People, IM Accounts. */
    @Test
    public void t01_noFriendsShowsTheFriendsScreen() throws Exception {
        Phone.waitFor("Friends Add Friend Find People IM Accounts", 20000);
        assertSame(FriendsScreen.getInstance(), Phone.screen());
    }

    /** D3: Add Friend opens the Add Friend screen with my own PIN (from F.106) and the ways to add. */
    @Test
    public void t02_addFriendScreenShowsMyPin() throws Exception {
        focus("Add Friend");
        Phone.press(Phone.FIRE);
        Phone.waitFor("Add by PIN Your PIN: " + ALICE_PIN + " Add by Mobile Number Search for Friends Friends You May Know"
                + " Tell a Friend", 5000);
    }

    /** D3a: a right PIN sends a request; when bob adds alice back they are friends on both phones. */
    @Test
    public void t03_addByPinMakesFriendsWhenBothAdd() throws Exception {
        addByPin(BOB_PIN);
        Phone.waitFor("Request has been sent to " + BOB_PIN, 10000);
        closeMessage();
        assertEquals(0, friends.friendsOf(server.user("alice")).size());

        bob = client("bob", ALICE_PIN);
        assertEquals("1", presenceSeenBy(bob, 1));
        assertTrue(friends.areFriends(server.user("bob"), server.user("alice")));
        Phone.waitUntil("bob in alice's list", new Callable<Boolean>() {
            public Boolean call() {
                return FriendManager.getInstance().findByPin(BOB_PIN) != null;
            }
        }, 10000);
    }

    /** D3a rules: a wrong PIN, my own PIN, and a PIN already in the list each get their message. */
    @Test
    public void t04_addByPinRefusesWrongOwnAndKnownPins() throws Exception {
        addByPin("99999999");
        Phone.waitFor("99999999 is not a valid PIN", 10000);
        closeMessage();
        addByPin(ALICE_PIN);
        Phone.waitFor("It's yourself!", 10000);
        closeMessage();
        addByPin(BOB_PIN);
        Phone.waitFor("This friend is already in your list.", 10000);
        closeMessage();
        Phone.press(Phone.BACK);
    }

    /** D1: the chat list has the Contacts and Chats sections; online friends come first. */
    @Test
    public void t05_chatListShowsSectionsAndOnlineFriendsFirst() throws Exception {
        carol = client("carol", ALICE_PIN);
        Phone.waitFor("Contacts (1)", 10000);
        // alice adds carol from the chat list's menu
        Phone.waitUntil("the chat list", new Callable<Boolean>() {
            public Boolean call() {
                return Phone.screen() == ChatListScreen.getInstance();
            }
        }, 10000);
        menu("Add Friend");
        addByPin(CAROL_PIN);
        Phone.waitFor("Request has been sent to " + CAROL_PIN, 10000);
        closeMessage();
        Phone.press(Phone.BACK);
        Phone.waitFor("Contacts (2)", 10000);
        Phone.waitFor("Chats (0)", 10000);
        focus("Contacts");
        Phone.press(Phone.FIRE);
        waitForRows("Bob Carol");
        bob.close();
        waitForRows("Carol Bob");
    }

    /** A friend going off and on line changes their row: off, carol sorts after bob; on again, before him. */
    @Test
    public void t06_friendGoingOffAndOnLineMovesTheirRow() throws Exception {
        final Friend c = FriendManager.getInstance().findByPin(CAROL_PIN);
        carol.close();
        waitForRows("Bob Carol");
        assertNull(ChatListScreen.getInstance().findByFriend(c).getRightImage());
        carol = client("carol", null);
        waitForRows("Carol Bob");
        assertSame(Icons.getOverlayIcon(Icons.ACTIVE), ChatListScreen.getInstance().findByFriend(c).getRightImage());
    }

    /** D11: the entries the server sends with F.111 are in the chat-list menu, above the phone's own. */
    @Test
    public void t07_serverMenuEntriesAreInTheChatListMenu() throws Exception {
        assertTrue(hasMenuEntry("Find People"));
        assertTrue(hasMenuEntry("Add Friend"));
    }

    /** D12: IM Accounts, my own row, Away: my friends see me away (F.110 pushed as F.102), my row says Away (F.106). */
    @Test
    public void t08_changeMyStatusIsSeenByFriends() throws Exception {
        menu("IM Accounts");
        focus("Alice");
        Phone.press(Phone.FIRE);
        Phone.waitFor("Change My Status", 5000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("2", presenceSeenBy(carol, 1));
        Phone.waitUntil("my row saying Away", new Callable<Boolean>() {
            public Boolean call() {
                return "Away".equals(AccountsScreen.ownAccountItem.getText(1));
            }
        }, 5000);
    }

    /** D6: View Friend Profile on a friend opens the friend's page from the server. */
    @Test
    public void t09_viewFriendProfileOpensTheirPage() throws Exception {
        Phone.waitUntil("the chat list", new Callable<Boolean>() {
            public Boolean call() {
                return Phone.screen() == ChatListScreen.getInstance();
            }
        }, 10000);
        focus("Bob");
        menu("View Friend Profile");
        Phone.waitFor("PIN: " + BOB_PIN, 10000);
        Phone.press(Phone.BACK);
    }

    /** D8: Block Friend: the row gets the blocked icon and the friend sees me off line; Unblock undoes both. */
    @Test
    public void t10_blockAndUnblockAFriend() throws Exception {
        Phone.waitUntil("the chat list", new Callable<Boolean>() {
            public Boolean call() {
                return Phone.screen() == ChatListScreen.getInstance();
            }
        }, 10000);
        final ChatListItem row = ChatListScreen.getInstance().findByFriend(FriendManager.getInstance().findByPin(CAROL_PIN));
        focus("Carol");
        menu("Block Friend");
        assertEquals("0", presenceSeenBy(carol, 1));
        Phone.waitUntil("the blocked icon", new Callable<Boolean>() {
            public Boolean call() {
                return row.getSecondaryImageOrDefault() == Icons.get(Icons.BLOCKED);
            }
        }, 5000);
        assertTrue(hasMenuEntry("Unblock Friend"));
        menu("Unblock Friend");
        assertEquals("2", presenceSeenBy(carol, 1));
        Phone.waitUntil("no blocked icon", new Callable<Boolean>() {
            public Boolean call() {
                return row.getSecondaryImageOrDefault() != Icons.get(Icons.BLOCKED);
            }
        }, 5000);
    }

    /** D7: Delete Friend, after the confirmation, removes the row here and the friendship for both. */
    @Test
    public void t11_deleteFriendAfterConfirmation() throws Exception {
        focus("Bob");
        menu("Delete Friend");
        Phone.waitFor("Confirm to delete?", 5000);
        Phone.press(Phone.SOFT_LEFT);
        waitForRows("Carol");
        Phone.waitFor("Contacts (1)", 5000);
        Phone.waitUntil("the friendship gone on the server", new Callable<Boolean>() {
            public Boolean call() {
                return !friends.areFriends(server.user("bob"), server.user("alice"));
            }
        }, 5000);
    }

    /** D5: at the next connection the list is synced with the server's: a friendship ended meanwhile is gone. */
    @Test
    public void t12_listIsSyncedAtReconnect() throws Exception {
        server.drop("alice");
        Phone.waitUntil("alice off line", new Callable<Boolean>() {
            public Boolean call() {
                return server.session("alice") == null;
            }
        }, 10000);
        ByteArrayOutputStream id = new ByteArrayOutputStream();
        StreamUtil.writeInt(id, 1);
        carol.send(MCSI, null, WireClient.packet(8, id.toByteArray()));
        Phone.waitUntil("alice back", new Callable<Boolean>() {
            public Boolean call() {
                return server.session("alice") != null;
            }
        }, 60000);
        Phone.waitFor("Friends Add Friend Find People", 10000);
        assertNull(FriendManager.getInstance().findByPin(CAROL_PIN));
    }

    /**
     * D4: a friend request to me is counted by the server (req:getReqs) and shown at the top of the chat list; the
     * row opens the requests page, whose Accept makes us friends.
     */
    @Test
    public void t13_friendRequestRowShowsTheCountAndOpensTheRequests() throws Exception {
        carol.send(MCSI, "add", WireClient.packet(105, WireClient.b8(ALICE_PIN)));
        Phone.waitFor("Friend Requests (1)", 10000);
        assertSame(ChatListScreen.getInstance(), Phone.screen());
        focus("Friend Requests (1)");
        Phone.press(Phone.FIRE);
        Phone.waitFor("Carol (PIN " + CAROL_PIN + ") Accept Carol", 10000);
        HomeJobsTest.select("Accept Carol");
        Phone.waitFor("No friend requests.", 10000);
        assertTrue(friends.areFriends(server.user("alice"), server.user("carol")));
        Phone.press(Phone.BACK);
        Phone.waitUntil("the chat list", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                if (Phone.screen() != ChatListScreen.getInstance()) {
                    Phone.press(Phone.BACK);
                    Thread.sleep(300);
                }
                return Phone.screen() == ChatListScreen.getInstance();
            }
        }, 10000);
    }

    /** D3b: add by mobile number: a member's number sends a request (matrix:addfriendby). */
    @Test
    public void t14_addByMobileNumberOfAMember() throws Exception {
        menu("Add Friend");
        focus("Add by Mobile Number");
        Phone.press(Phone.FIRE);
        Phone.type("5550002");
        Phone.waitFor("Request has been sent to 5550002", 10000);
        closeMessage();
    }

    /** D3c: Search for Friends opens the server's search page (Find People). */
    @Test
    public void t15_searchForFriends() throws Exception {
        focus("Search for Friends");
        Phone.press(Phone.FIRE);
        Phone.waitFor("Find People", 10000);
        Phone.press(Phone.BACK);
    }

    /** D3d: Friends You May Know opens the server's page of friends of friends. */
    @Test
    public void t16_friendsYouMayKnow() throws Exception {
        Phone.waitUntil("the Add Friend screen", new Callable<Boolean>() {
            public Boolean call() {
                return Phone.screen() == AddFriendScreen.getInstance();
            }
        }, 10000);
        focus("Friends You May Know");
        Phone.press(Phone.FIRE);
        Phone.waitFor("Friends you may know", 10000);
        Phone.press(Phone.BACK);
    }

    /** D9: a page's mochat:StartChat link opens a chat with that user, who need not be a friend. */
    @Test
    public void t17_startChatFromALink() throws Exception {
        ItemListScreen.applyFilter("mochat:StartChat?FRIENDID=3\tFRIENDUSERNAME=carol\tFRIENDNICKNAME=Carol");
        Phone.waitUntil("a chat screen", new Callable<Boolean>() {
            public Boolean call() {
                return Phone.screen() instanceof ChatScreen;
            }
        }, 10000);
        Phone.waitFor("Carol", 5000);
    }

    /** Someone not a friend (bob, deleted in t11) writes, as from a room's Private Chat: alice reads it in a chat with him. */
    @Test
    public void t18_messageFromANonFriendIsShownInAChatWithThem() throws Exception {
        bob = client("bob", null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamUtil.writeInt(out, 0);
        StreamUtil.writeInt(out, 1);
        StreamUtil.writeBytes(out, StringUtil.toBytes("p1"));
        out.write(0);
        out.write(2); // Map {0 text, 1 time}
        out.write(0);
        StreamUtil.writeBytes(out, StringUtil.toBytes("private hello"));
        out.write(1);
        StreamUtil.writeBytes(out, StreamUtil.intToBytes((int) (System.currentTimeMillis() / 1000)));
        bob.send(MCSI, null, WireClient.packet(64, out.toByteArray()));
        Phone.choose("View");
        Phone.waitUntil("bob's chat with the message", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Phone.screen() instanceof ChatScreen && Phone.shows("Bob") && Phone.shows("private hello");
            }
        }, 10000);
    }

    /** The chat list's comparator: two plain rows with no account (none in the list today) sort by their names. */
    @Test
    public void t19_rowsWithNoAccountSortByName() {
        ChatListItem ann = new ChatListItem(), ben = new ChatListItem();
        ann.setString((byte) 0, "Ann");
        ben.setString((byte) 0, "Ben");
        assertTrue(ann.compareForSort(ben) < 0 && ben.compareForSort(ann) > 0);
    }
}
