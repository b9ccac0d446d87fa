package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.device.DeviceFactory;

import Main.MORANGE;
import server.ChatService;
import server.FriendService;
import server.PageService;
import server.StandInServer;

/**
 * The one-to-one chat jobs, from the program's real start against the stand-in server: alice is the app, bob a raw
 * wire client (WireClient); they were made friends through the server (each asked for the other's PIN). One app
 * runs for the class, so the tests run in name order, each from where the one before left the app.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatJobsTest {
    private static final int MCSI = 0x0E;
    private static StandInServer server;
    private static ChatService chat;
    private static WireClient bob, carol;
    /** Records bob got that a test has not looked at yet. */
    private static final Vector toBob = new Vector();

    @BeforeClass
    public static void startApp() throws Exception {
        server = new StandInServer(0, "stubs/server/users.txt").start();
        chat = new ChatService(server, new FriendService(server));
        new PageService(server).chat = chat;
        WireClient alice = new WireClient(server.getPort());
        alice.login("alice", "alice1");
        alice.askForPin("11110002");
        alice.read(MCSI, 5000);
        alice.askForPin("11110003");
        Crowd.expect(alice, MCSI, 105);
        alice.close();
        bob = new WireClient(server.getPort());
        bob.login("bob", "bob1");
        bob.askForPin("11110001");
        bob.read(MCSI, 5000);
        carol = new WireClient(server.getPort());
        carol.login("carol", "carol1");
        carol.askForPin("11110001");
        Crowd.expect(carol, MCSI, 105);

        Phone.logIn(server.getPort(), "alice", "alice1");
        Phone.waitUntil("bob and carol in alice's friends", new Callable<Boolean>() {
            public Boolean call() {
                return FriendManager.getInstance().getContactById(2) != null && FriendManager.getInstance().getContactById(3) != null;
            }
        }, 20000);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    // ---- bob's side ----

    /** Bob sends a record {i32 0, i32 alice, b8 msgId, u8 b, then more} (F.64 with more = Map, F.65/66 state). */
    private static void bobSends(int type, String msgId, int b, byte[] more) throws IOException {
        sends(bob, type, msgId, b, more);
    }

    private static void sends(WireClient from, int type, String msgId, int b, byte[] more) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamUtil.writeInt(out, 0);
        StreamUtil.writeInt(out, 1);
        StreamUtil.writeBytes(out, StringUtil.toBytes(msgId));
        out.write(b);
        if (more != null) {
            out.write(more);
        }
        from.send(MCSI, null, WireClient.packet(type, out.toByteArray()));
    }

    /** F.64 Map {0 payload, 1 time}. */
    private static byte[] map(byte[] payload) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0);
        StreamUtil.writeBytes(out, payload);
        out.write(1);
        StreamUtil.writeBytes(out, StreamUtil.intToBytes((int) (System.currentTimeMillis() / 1000)));
        return out.toByteArray();
    }

    /** A record bob got: {type, from, msgId, u8 msgType or state, Map (64 only)}. */
    private static final class Got {
        int type, from, b;
        String msgId;
        ByteObjectMap map;
    }

    /** Waits for the next record of the type bob gets that matches msgType/state b (-1 any). */
    private static Got bobGets(int type, int b) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            for (int i = 0; i < toBob.size(); ++i) {
                Got g = (Got) toBob.elementAt(i);
                if (g.type == type && (b < 0 || g.b == b)) {
                    toBob.removeElementAt(i);
                    return g;
                }
            }
            PacketRecord p = bob.read(MCSI, 200);
            if (p != null) {
                Got g = new Got();
                g.type = p.stream.read();
                p.stream.read();
                if (g.type == 64 || g.type == 65 || g.type == 66) {
                    g.from = StreamUtil.readInt(p.stream);
                    StreamUtil.readInt(p.stream);
                    g.msgId = StringUtil.fromBytes(StreamUtil.readBytes(p.stream));
                    g.b = p.stream.read();
                    if (g.type == 64) {
                        g.map = new ByteObjectMap(p.stream);
                    }
                    if (g.msgId.length() > 0) { // not the server's ack of a typing record
                        toBob.addElement(g);
                    }
                }
            }
        }
        throw new AssertionError("bob got no F." + type + " " + b);
    }

    private static String text(Got g) {
        return StringUtil.fromBytes(g.map.findByTag(0));
    }

    // ---- alice's side ----

    private static ChatScreen chatScreen() {
        return FriendManager.getInstance().getContactById(2).getContainer().history;
    }

    private static void waitForState(final ChatMessage m, final int state) throws Exception {
        Phone.waitUntil("message state " + state, new Callable<Boolean>() {
            public Boolean call() {
                return m.state == state;
            }
        }, 10000);
    }

    private static void writes(String text) throws Exception {
        Phone.menu("Write");
        Phone.waitFor("Write to Bob", 5000);
        Phone.type(text);
    }

    // ---- jobs ----

    @Test
    public void e01_chatIsOpenedFromTheChatList() throws Exception {
        Phone.waitFor("Contacts (2)", 10000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("Bob", 5000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);

        Phone.waitUntil("bob's chat shown", new Callable<Boolean>() {
            public Boolean call() {
                return Phone.screen() instanceof ChatScreen;
            }
        }, 5000);
        Phone.waitFor("Write", 5000);
        assertTrue(Phone.shows("Bob"));
    }

    /** A chat screen is not "full screen", yet the canvas stays so: the chat is laid out on the whole display. */
    @Test
    public void e01b_chatIsLaidOutOnTheWholeDisplay() throws Exception {
        int full = DeviceFactory.getDevice().getDeviceDisplay().getFullHeight();
        assertEquals(full, Screen.manager.canvas.getHeight());
        assertEquals(full, Screen.screenHeight);
    }

    @Test
    public void e02_textIsSentThenShownSentAndDelivered() throws Exception {
        writes("Hello Bob");

        Got got = bobGets(64, 0);
        assertEquals(1, got.from);
        assertEquals("Hello Bob", text(got));
        Phone.waitFor("Hello Bob", 5000);
        ChatMessage sent = chatScreen().lastMessage;
        assertEquals(got.msgId, sent.message);
        waitForState(sent, 3); // the server's F.66
        bobSends(66, got.msgId, 0, null); // bob's receipt: the server tells alice F.65 delivered
        waitForState(sent, 1);
    }

    @Test
    public void e03_typingIsShownWhileBobWrites() throws Exception {
        bobSends(64, "", 4, map(new byte[] {1}));
        Phone.waitFor("Bob is typing...", 5000);
        bobSends(64, "", 4, map(new byte[] {2}));
        Phone.waitUntil("the typing line gone", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !Phone.shows("is typing");
            }
        }, 5000);
    }

    @Test
    public void e04_readReceiptsGoBothWays() throws Exception {
        ChatMessage sent = chatScreen().lastMessage;
        bobSends(65, sent.message, 2, null);
        waitForState(sent, 2);
        assertEquals(sent.message, bobGets(66, -1).msgId); // alice acknowledges bob's F.65

        bobSends(64, "b1", 0, map(StringUtil.toBytes("Hi Alice")));
        Phone.waitFor("Hi Alice", 5000);
        assertEquals("b1", bobGets(66, 0).msgId); // the server's ack of bob's message
        assertEquals("b1", bobGets(65, 1).msgId); // delivered to alice
        assertEquals("b1", bobGets(65, 2).msgId); // read: alice's chat is open
    }

    /** A text that wraps to two lines gets a bubble at least as tall as both lines. */
    @Test
    public void e04b_wrappedBubbleIsAsTallAsItsText() throws Exception {
        writes("Hello Bob, this is Alice 1");
        assertEquals("Hello Bob, this is Alice 1", text(bobGets(64, 0)));
        Phone.waitFor("Hello Bob, this is Alice 1", 5000);
        final ChatScreen screen = chatScreen();
        RowItem bubble = null;
        for (int i = 0; i < screen.items.size(); ++i) {
            PageItem item = (PageItem) screen.items.elementAt(i);
            if (item instanceof RowItem && item.getData() == screen.lastMessage) {
                bubble = (RowItem) item;
            }
        }
        int textHeight = (Integer) Phone.field(bubble, "childrenHeight");
        assertTrue(textHeight > Icons.smallFont.getHeight()); // two lines
        assertTrue(bubble.getHeight() + " < " + textHeight, bubble.getHeight() >= textHeight);
    }

    @Test
    public void e05_pingGoesOutAndComesIn() throws Exception {
        Phone.menu("Ping");
        Got got = bobGets(64, 5);
        assertEquals(1, got.map.findByTag(0)[0]);
        Phone.waitFor("PING!!", 5000);

        bobSends(64, "b2", 5, map(new byte[] {1}));
        Phone.waitUntil("bob's ping shown", new Callable<Boolean>() {
            public Boolean call() {
                return "b2".equals(chatScreen().lastMessage.message) && "PING!!!".equals(chatScreen().lastMessage.username);
            }
        }, 5000);
    }

    /** The chat's options menu has more rows than the screen holds: the chosen row (first, then last) is on screen. */
    @Test
    public void e06_optionsMenuKeepsTheChosenRowOnScreen() throws Exception {
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("Select", 5000);
        try {
            assertChosenMenuRowOnScreen();
            Phone.press(Phone.UP); // the last row
            assertChosenMenuRowOnScreen();
        } finally {
            Phone.press(Phone.SOFT_RIGHT);
        }
    }

    /** The menu paints row i at menuTop() + i * menuRowHeight(). */
    private static void assertChosenMenuRowOnScreen() throws Exception {
        Method top = GameScreen.class.getDeclaredMethod("menuTop"), height = GameScreen.class.getDeclaredMethod("menuRowHeight");
        top.setAccessible(true);
        height.setAccessible(true);
        int rh = (Integer) height.invoke(Screen.manager);
        int y = (Integer) top.invoke(Screen.manager) + (Integer) Phone.field(Screen.manager, "menuIndex") * rh;
        assertTrue(((Vector) Phone.field(Screen.manager, "menuItems")).size() * rh > Screen.screenHeight);
        assertTrue("row at " + y, y >= 0 && y + rh <= Screen.screenHeight - GameScreen.getBottomBarHeight());
    }

    @Test
    public void e08_smileyIsSent() throws Exception {
        Phone.menu("Smileys");
        Phone.waitFor("Select a smiley", 5000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(":)", text(bobGets(64, 0)));
    }

    @Test
    public void e07_commonPhraseIsSent() throws Exception {
        Phone.waitUntil("back in the chat", new Callable<Boolean>() {
            public Boolean call() {
                return Phone.screen() instanceof ChatScreen;
            }
        }, 5000);
        Phone.menu("Common Phrases");
        Phone.waitFor("Select a Phrase", 5000);
        Phone.press(Phone.FIRE);
        assertEquals("Hello!", text(bobGets(64, 0)));
        Phone.waitFor("Hello!", 5000);
    }

    /** The smiley picker's rows read "-:)" and so on, without "null". */
    @Test
    public void e08b_smileyRowsHaveNoNull() throws Exception {
        inChat();
        Phone.menu("Smileys");
        Phone.waitFor("Select a smiley", 5000);
        Phone.waitFor(":)", 5000);
        String rows = Phone.texts().toString();
        Phone.press(Phone.BACK);
        assertFalse(rows, rows.contains("null"));
    }

    private static void inChat() throws Exception {
        Phone.waitUntil("bob's chat shown", new Callable<Boolean>() {
            public Boolean call() {
                return Phone.screen() == chatScreen() && Phone.screen().modalBox == null;
            }
        }, 5000);
    }

    @Test
    public void e09_historyPageListsTheConversation() throws Exception {
        inChat();
        bobSends(64, "b1", 0, map(StringUtil.toBytes("Hi Alice"))); // sent again (a retry): listed once
        assertEquals("b1", bobGets(66, 0).msgId);
        Phone.menu("History");
        Phone.waitFor("Alice: Hello Bob", 10000);
        assertEquals(1, Phone.texts().toString().split("Bob: Hi Alice", -1).length - 1);
        Phone.menu("Back");
        inChat();
    }

    @Test
    public void e10_profileShowsBobsPage() throws Exception {
        Phone.menu("Profile");
        Phone.waitFor("Username: bob", 10000);
        System.out.println("PROFILE " + Phone.texts());
        Phone.menu("Back");
        inChat();
    }

    /** Focuses the newest bubble and opens its "Select an action" menu. */
    private static void selectNewestBubble() throws Exception {
        final ChatScreen screen = chatScreen();
        int newest = screen.items.size() - 1;
        while (!(screen.items.elementAt(newest) instanceof RowItem
                && ((PageItem) screen.items.elementAt(newest)).getData() instanceof ChatMessage)) {
            --newest;
        }
        for (int i = 0; i < 10 && screen.getFocusedItem() != screen.items.elementAt(newest); ++i) {
            PageItem focused = screen.getFocusedItem();
            Phone.press(focused == null || screen.items.indexOf(focused) > newest ? Phone.UP : Phone.DOWN);
            Thread.sleep(300); // the key is handled on the phone's event thread
        }
        assertTrue(screen.getFocusedItem() == screen.items.elementAt(newest));
        Phone.press(Phone.FIRE);
        Phone.waitFor("Select an action", 5000);
    }

    @Test
    public void e11_messageActionsCopyOpenUrlBroadcastWriteDelete() throws Exception {
        bobSends(64, "b3", 0, map(StringUtil.toBytes("see http://local.test/faq")));
        Phone.waitFor("http://local.test/faq", 5000);
        selectNewestBubble();
        Phone.choose("Copy");
        Phone.waitUntil("the text copied", new Callable<Boolean>() {
            public Boolean call() {
                return "see http://local.test/faq".equals(ChatTextBox.clipboard);
            }
        }, 5000);

        selectNewestBubble();
        Phone.choose("Open URL");
        Phone.waitFor("OK", 5000);
        assertTrue(Phone.shows("You are now leaving this application"));
        Phone.press(Phone.SOFT_RIGHT);

        selectNewestBubble();
        Phone.choose("Broadcast");
        Phone.waitFor("see http://local.test/faq", 5000);
        assertTrue(Phone.screen() instanceof BroadcastScreen);
        Phone.press(Phone.BACK);
        inChat();

        selectNewestBubble();
        Phone.choose("Write");
        Phone.waitFor("Write to Bob", 5000);
        Phone.command("Back");
        inChat();

        selectNewestBubble();
        Phone.choose("Delete");
        Phone.waitUntil("the bubble gone", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !Phone.shows("local.test/faq");
            }
        }, 5000);
    }

    @Test
    public void e12_textReceivedElsewhereHighlightsTheChatAndAlerts() throws Exception {
        inChat();
        Phone.menu("Profile");
        Phone.waitFor("Username: bob", 10000);
        bobSends(64, "b4", 0, map(StringUtil.toBytes("Are you there?")));
        Phone.waitFor("Bob: Are you there?", 5000);
        assertTrue(chatScreen().lastMessage != null && FriendManager.getInstance().getContactById(2).getContainer().highlighted);
        Phone.choose("View");
        inChat();
        Phone.waitFor("Are you there?", 5000);
    }

    @Test
    public void e13_unacknowledgedTextEndsFailedAndResendSendsIt() throws Exception {
        StandInServer.Service lost = new StandInServer.Service() {
            public void handle(StandInServer.Session from, PacketRecord p) {
            }
        };
        server.register(MCSI, lost); // the server loses what alice sends
        writes("Lost message");
        Phone.waitFor("Lost message", 5000);
        final ChatMessage m = chatScreen().lastMessage;
        AckWaiter waiter = null;
        for (int i = 0; i < AckWaiter.waiters.size(); ++i) {
            if (m.message.equals(((AckWaiter) AckWaiter.waiters.elementAt(i)).key)) {
                waiter = (AckWaiter) AckWaiter.waiters.elementAt(i);
            }
        }
        assertNotNull(waiter);
        waiter.run(); // 30 s: waiting
        assertEquals(5, m.state);
        waiter.run(); // 60 s: sent again
        waiter.run(); // 90 s: failed
        assertEquals(4, m.state);
        server.register(MCSI, chat);

        selectNewestBubble();
        Phone.choose("Resend");
        Phone.waitUntil("a new bubble", new Callable<Boolean>() {
            public Boolean call() {
                return chatScreen().lastMessage != m;
            }
        }, 5000);
        final ChatMessage resent = chatScreen().lastMessage;
        Got got = bobGets(64, 0);
        assertEquals("Lost message", text(got));
        waitForState(resent, 3);
    }

    @Test
    public void e14_textWrittenOfflineIsSentAfterTheNextLogin() throws Exception {
        inChat();
        server.drop("alice");
        Phone.waitUntil("alice's link lost", new Callable<Boolean>() {
            public Boolean call() {
                return MORANGE.instance.connection.state != 1;
            }
        }, 30000);
        writes("Written offline");
        Got got = bobGets(64, 0);
        while (!"Written offline".equals(text(got))) {
            got = bobGets(64, 0); // the resent copies of e13 came first
        }
        Phone.waitUntil("friends synced again", new Callable<Boolean>() {
            public Boolean call() {
                return FriendSession.getInstance().synced;
            }
        }, 20000);
        waitForState(chatScreen().lastMessage, 3);
    }

    @Test
    public void e15_blockAndUnblockFromTheChat() throws Exception {
        Thread.sleep(2000);
        if (Phone.screen() == ChatListScreen.getInstance()) {
            // the login after the lost link showed the home page (the chat list): the open chat is in "Chats", above
            for (int i = 0; i < 8 && ChatListScreen.getInstance().getFocusedItem() != FriendManager.getInstance().getContactById(2).getContainer(); ++i) {
                Phone.press(Phone.UP);
                Thread.sleep(300);
            }
            Phone.press(Phone.FIRE);
        }
        inChat();
        Phone.menu("Block Friend");
        Phone.waitFor("Confirm to block?", 5000);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitUntil("bob blocked", new Callable<Boolean>() {
            public Boolean call() {
                return FriendManager.getInstance().getContactById(2).data.getBool((byte) 1);
            }
        }, 10000);
        Phone.menu("Unblock Friend");
        Phone.waitFor("Confirm to unblock?", 5000);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitUntil("bob unblocked", new Callable<Boolean>() {
            public Boolean call() {
                return !FriendManager.getInstance().getContactById(2).data.getBool((byte) 1);
            }
        }, 10000);
    }

    @Test
    public void e16_endChatReturnsToTheList() throws Exception {
        inChat();
        Phone.menu("End Chat");
        Phone.waitFor("End Chat?", 5000);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitUntil("the chat list", new Callable<Boolean>() {
            public Boolean call() {
                return Phone.screen() == ChatListScreen.getInstance();
            }
        }, 5000);
        assertEquals(null, FriendManager.getInstance().getContactById(2).getContainer());
    }

    @Test
    public void e17_leftAndRightSwitchTheOpenChatsAndEndChatShowsTheOther() throws Exception {
        bobSends(64, "b5", 0, map(StringUtil.toBytes("Back again")));
        sends(carol, 64, "c1", 0, map(StringUtil.toBytes("Hi from Carol")));
        Phone.waitUntil("two open chats", new Callable<Boolean>() {
            public Boolean call() {
                return ChatListScreen.openChats.size() == 2;
            }
        }, 10000);
        for (int i = 0; i < 8 && !ChatListScreen.openChats.contains(ChatListScreen.getInstance().getFocusedItem()); ++i) {
            Phone.press(Phone.UP); // "Chats" is above "Contacts"
            Thread.sleep(300);
        }
        Phone.press(Phone.FIRE);
        Phone.waitUntil("a chat shown", new Callable<Boolean>() {
            public Boolean call() {
                return Phone.screen() instanceof ChatScreen;
            }
        }, 5000);
        // a message still being handled when FIRE opened the chat puts its popup over it, and the popup would take
        // the keys below: close it
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            if (Phone.screen().modalBox != null) {
                Phone.press(Phone.SOFT_RIGHT);
            }
        }
        final Screen first = Phone.screen();
        final Screen other = ((Conversation) ChatListScreen.openChats.elementAt(0)).history == first
                ? ((Conversation) ChatListScreen.openChats.elementAt(1)).history
                : ((Conversation) ChatListScreen.openChats.elementAt(0)).history;

        Phone.press(Phone.RIGHT);
        Phone.waitUntil("the other chat", new Callable<Boolean>() {
            public Boolean call() {
                return Phone.screen() == other;
            }
        }, 5000);
        Phone.press(Phone.LEFT);
        Phone.waitUntil("the first chat again", new Callable<Boolean>() {
            public Boolean call() {
                return Phone.screen() == first;
            }
        }, 5000);

        Phone.menu("End Chat");
        Phone.waitFor("End Chat?", 5000);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitUntil("the other chat shown", new Callable<Boolean>() {
            public Boolean call() {
                return Phone.screen() == other;
            }
        }, 5000);
        assertEquals(1, ChatListScreen.openChats.size());
    }

    /** Two open chats and two contacts fill the list: Down to the last contact scrolls it above the search bar. */
    @Test
    public void e18_lastContactIsFocusedAboveTheSearchBar() throws Exception {
        final ChatListScreen list = ChatListScreen.getInstance();
        Phone.press(Phone.BACK);
        Phone.waitUntil("the chat list", new Callable<Boolean>() {
            public Boolean call() {
                return Phone.screen() == list;
            }
        }, 5000);
        sends(FriendManager.getInstance().getContactById(2).getContainer() == null ? bob : carol, 64, "x1", 0, map(StringUtil.toBytes("Hi")));
        Phone.waitUntil("two open chats", new Callable<Boolean>() {
            public Boolean call() {
                return ChatListScreen.openChats.size() == 2;
            }
        }, 10000);
        for (int i = 0; i < 10; ++i) {
            Phone.press(Phone.DOWN);
            Thread.sleep(200);
        }
        PageItem row = list.getFocusedItem();
        assertEquals(list.items.lastElement(), row);
        int bottom = list.getContentOffset() + row.startY - list.scrollPos + row.getHeight();
        int search = Screen.screenHeight - GameScreen.getBottomBarHeight() - list.getExtraHeight() - SearchBox.getHeight();
        assertTrue(bottom + " > " + search, bottom <= search);
    }
}
