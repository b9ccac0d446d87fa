package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import server.FeedService;
import server.FriendService;
import server.PageService;
import server.StandInServer;

/**
 * The news-feed jobs (I1-I8), from the program's real start against the stand-in server: alice is the app, bob and
 * carol raw wire clients (WireClient). alice and bob are friends, carol is not. Before alice logs in, bob posts
 * "Week 1".."Week 9", then alice "Alice was here", bob "Hello from Bob", carol "Carol's secret".
 * One app runs for the class, so the tests run in name order, each from where the one before left the app.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FeedJobsTest {
    private static final int MCSI = 0x0E, ESI = 0x2E, W = 0x10;
    private static StandInServer server;
    private static FeedService feed;
    private static WireClient bob;

    @BeforeClass
    public static void startApp() throws Exception {
        Path home = Files.createTempDirectory("feed-jobs");
        System.setProperty("user.home", home.toString());
        Path card = Files.createDirectories(home.resolve(".microemulator/filesystem/e"));
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", card.resolve("beach.png").toFile());
        server = new StandInServer(0, "stubs/server/users.txt").start();
        FriendService friends = new FriendService(server);
        feed = new FeedService(server, friends);
        new PageService(server).feed = feed;
        WireClient alice = login("alice", "alice1");
        bob = login("bob", "bob1");
        WireClient carol = login("carol", "carol1");
        alice.askForPin("11110002");
        alice.read(MCSI, 5000);
        bob.askForPin("11110001");
        bob.read(MCSI, 5000);
        for (int i = 1; i <= 9; i++) {
            post(bob, "Week " + i);
        }
        post(alice, "Alice was here");
        post(bob, "Hello from Bob");
        post(carol, "Carol's secret");
        alice.close();
        carol.close();

        Phone.fileSystem = true;
        Phone.logIn(server.getPort(), "alice", "alice1");
        Phone.waitFor("News", 20000);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void i1_newsTabShowsOwnAndFriendsPostsNewestFirst() throws Exception {
        Phone.press(Phone.RIGHT);
        Phone.waitFor("Hello from Bob Alice Alice was here", 10000);
        assertTrue(Phone.screen() instanceof NewsFeedScreen);
        assertNull(focus("Carol's secret"));
    }

    @Test
    public void i2_viewMoreLoadsOlderPosts() throws Exception {
        assertNull(focus("Week 1"));
        assertNotNull(focus("View More"));
        Phone.press(Phone.FIRE);
        Phone.waitUntil("Week 1 in the feed", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return focus("Week 1") != null;
            }
        }, 10000);
        assertNotNull(focus("View More"));
    }

    @Test
    public void i3_statusIsPostedAndFriendSeesIt_emptyIsNot() throws Exception {
        while (bob.read(ESI, 0) != null) {
            // pushes of the posts made before
        }
        Phone.menu("Post Status");
        enter("What's on your mind?", "");
        Thread.sleep(1500);
        assertNull(bob.read(ESI, 0));
        Phone.menu("Post Status");
        enter("What's on your mind?", "Sunny day");
        waitPost("Alice", "Sunny day");
        assertEquals(21, push(bob));
        assertEquals(22, push(bob));
        assertTrue(texts(feedOf(bob)).contains("Sunny day"));
    }

    @Test
    public void i4_photoFromAFileIsPostedAndFriendGetsThePicture() throws Exception {
        Phone.menu("Post Photo");
        Phone.waitFor("e/", 10000);
        assertNotNull(focus("e/"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("beach.png", 10000);
        assertNotNull(focus("beach.png"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("Use File", 10000);
        assertNotNull(focus("Title"));
        Phone.type("At the beach");
        assertNotNull(focus("Use File"));
        Phone.press(Phone.FIRE);
        waitPost("Alice", "At the beach");
        Hashtable post = find(feedOf(bob), "At the beach");
        String url = StringUtil.fromBytes((byte[]) post.get(5));
        assertTrue(url, url.length() > 0);
        Vector args = new Vector();
        args.addElement("");
        args.addElement(url);
        args.addElement(new Integer(0));
        bob.send(W, "pic", bytes(new WebCodec().set((byte) 5, args)));
        Vector answer = new WebCodec().readFrom(bob.read(W, 5000).stream).children;
        BufferedImage picture = ImageIO.read(new java.io.ByteArrayInputStream((byte[]) answer.elementAt(1)));
        assertEquals(40, picture.getWidth());
    }

    @Test
    public void i5_likeUnlikeCommentOnAFriendsPost_andAFriendsLike() throws Exception {
        action("Hello from Bob", "Like");
        waitPost("Bob", "Hello from Bob (1 Likes)");
        assertEquals(1, StreamUtil.readInt((byte[]) find(feedOf(bob), "Hello from Bob").get(9)));

        action("Hello from Bob", "Unlike");
        Phone.waitUntil("the like taken back", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return focus("Hello from Bob (1 Likes)") == null;
            }
        }, 10000);
        assertEquals(0, StreamUtil.readInt((byte[]) find(feedOf(bob), "Hello from Bob").get(9)));

        action("Hello from Bob", "Comment");
        enter("Comment", "Nice one");
        waitPost("Bob", "(1 Comments)");
        Hashtable post = find(feedOf(bob), "Hello from Bob");
        assertTrue(StringUtil.fromBytes((byte[]) post.get(2)).endsWith("Alice: Nice one"));
        assertEquals(1, StreamUtil.readInt((byte[]) post.get(7)));

        // bob likes alice's post through the page service: her feed is told to reload and shows the like
        Vector args = new Vector();
        args.addElement("moeventfeed:Like?id=" + StreamUtil.readInt((byte[]) find(feedOf(bob), "Sunny day").get(1)));
        args.addElement(null);
        bob.send(W, "like", bytes(new WebCodec().set((byte) 1, args)));
        assertNotNull(bob.read(W, 5000));
        waitPost("Alice", "Sunny day (1 Likes)");
    }

    @Test
    public void i6_failedPostOffersPostAgainAndRemove() throws Exception {
        feed.refusePosts = true;
        try {
            Phone.menu("Post Status");
            enter("What's on your mind?", "First try");
            waitPost("Alice", "First try (Failed)");
            Phone.menu("Post Status");
            enter("What's on your mind?", "Never mind");
            waitPost("Alice", "Never mind (Failed)");
        } finally {
            feed.refusePosts = false;
        }
        action("First try", "Post Again");
        waitPost("Alice", "First try");
        assertNull(focus("First try (Failed)"));
        assertTrue(texts(feedOf(bob)).contains("First try"));

        action("Never mind", "Remove");
        assertNull(focus("Never mind"));
        assertFalse(texts(feedOf(bob)).contains("Never mind"));
    }

    @Test
    public void i7_friendsNewPostMarksTheNewsTab() throws Exception {
        Phone.press(Phone.LEFT);
        Phone.waitUntil("the chat list", new Callable<Boolean>() {
            public Boolean call() {
                return Phone.screen() instanceof ChatListScreen;
            }
        }, 5000);
        assertFalse(Phone.texts().contains("*"));
        post(bob, "Bob is back");
        Phone.waitUntil("the News tab marked", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Phone.texts().contains("*");
            }
        }, 10000);
        Phone.press(Phone.RIGHT);
        waitPost("Bob", "Bob is back");
    }

    @Test
    public void i8_feedMenuHasTheServersEntries() throws Exception {
        Phone.menu("Privacy Settings");
        Phone.waitFor("Show when I am online: Yes", 10000);
        Phone.press(Phone.BACK);
        Phone.waitFor("What's on your mind?", 10000);
    }

    @Test
    public void i9_refreshDropsAnExFriendsPostsAndClearsTheMark() throws Exception {
        ByteArrayOutputStream unfriend = new ByteArrayOutputStream();
        StreamUtil.writeInt(unfriend, 1);
        bob.send(MCSI, null, WireClient.packet(8, unfriend.toByteArray()));
        Thread.sleep(1000);
        assertNotNull(focus("Bob is back"));
        assertTrue(Phone.texts().contains("*"));
        Phone.menu("Refresh");
        Phone.waitUntil("bob's posts gone", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return focus("Bob is back") == null;
            }
        }, 10000);
        assertNotNull(focus("Sunny day"));
        assertFalse(Phone.texts().contains("*"));
    }

    // ---- the user's side ----

    /** Moves the focus (UP to the top, then DOWN) to the item showing text; returns it, or null if there is none. */
    private static PageItem focus(String text) throws Exception {
        PageItem item = focused();
        for (int same = 0; same < 6;) { // the focus stays while the screen scrolls through a tall item, and at the top
            PageItem before = item;
            item = focused(Phone.UP);
            same = item == before ? same + 1 : 0;
        }
        for (int same = 0; same < 6;) {
            if (item != null && label(item).contains(text)) {
                return item;
            }
            PageItem before = item;
            item = focused(Phone.DOWN);
            same = item == before ? same + 1 : 0;
        }
        return null;
    }

    /** The focused item, after the keys pressed before. */
    private static PageItem focused() throws Exception {
        Phone.texts();
        return ((ItemListScreen) Phone.screen()).getFocusedItem();
    }

    private static PageItem focused(int key) throws Exception {
        Phone.press(key);
        return focused();
    }

    /** Waits until a post of author shows text. */
    private static void waitPost(final String author, final String text) throws Exception {
        Phone.waitUntil(author + "'s post \"" + text + "\"", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                PageItem item = focus(text);
                return item instanceof RowItem && author.equals(((RowItem) item).getText(0));
            }
        }, 30000);
    }

    private static String label(PageItem item) {
        if (item instanceof RowItem) {
            RowItem row = (RowItem) item;
            return row.getTitle() + " " + row.getText(0) + " " + row.getText(1);
        }
        if (item instanceof CommandButton) {
            return ((CommandButton) item).command.getLabel();
        }
        if (item instanceof TextField) {
            return StringUtil.orEmpty(item.getStringProperty("textOnEmpty"));
        }
        return "";
    }

    /** Types text into the editor titled title, once it is open. */
    private static void enter(final String title, String text) throws Exception {
        Phone.waitUntil("the editor " + title, new Callable<Boolean>() {
            public Boolean call() {
                return Phone.current() instanceof TextBox && title.equals(Phone.current().getTitle());
            }
        }, 5000);
        Phone.type(text);
    }

    /** Chooses an action of the post showing text. */
    private static void action(String text, String label) throws Exception {
        assertNotNull(focus(text));
        Phone.press(Phone.FIRE);
        Phone.choose(label);
    }

    // ---- the wire side ----

    private static WireClient login(String user, String password) throws Exception {
        WireClient c = new WireClient(server.getPort());
        assertEquals(0, c.login(user, password));
        return c;
    }

    private static byte[] bytes(ServiceMessage r) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        r.writeTo(out);
        return out.toByteArray();
    }

    /** E.11 {text}; waits for the E.11 answer with status 0. */
    private static void post(WireClient c, String text) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(11);
        StreamUtil.writeBlock(out, StringUtil.toBytes(text));
        c.send(ESI, "post", out.toByteArray());
        InputStream in = answer(c, 11);
        assertEquals(0, in.read());
    }

    /** The type of the next feed push (E.21 / E.22) the client got. */
    private static int push(WireClient c) throws Exception {
        return c.read(ESI, 5000).stream.read();
    }

    /** The next feed answer of the type (pushes before it are skipped), at its body. */
    private static InputStream answer(WireClient c, int type) throws Exception {
        while (true) {
            InputStream in = c.read(ESI, 5000).stream;
            if (in.read() == type) {
                return in;
            }
        }
    }

    /** The client's feed (E.5, nothing held): each post's attributes by tag. */
    private static List<Hashtable> feedOf(WireClient c) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(5);
        StreamUtil.writeInt(out, 50);
        StreamUtil.writeInt(out, 0);
        c.send(ESI, "feed", out.toByteArray());
        InputStream in = answer(c, 5);
        assertEquals(0, StreamUtil.readInt(in));
        in.read();
        List<Hashtable> posts = new ArrayList<Hashtable>();
        for (int n = StreamUtil.readCount(in); n > 0; n--) {
            final Hashtable post = new Hashtable();
            StreamUtil.readInto(in, new AttributeHandler() {
                public void readProperty(byte tag, byte[] value) {
                    post.put((int) tag, value);
                }
            });
            for (int m = StreamUtil.readCount(in); m > 0; m--) {
                StreamUtil.readInto(in, null);
            }
            posts.add(post);
        }
        return posts;
    }

    private static List<String> texts(List<Hashtable> posts) {
        List<String> texts = new ArrayList<String>();
        for (Hashtable post : posts) {
            texts.add(StringUtil.fromBytes((byte[]) post.get(2)));
        }
        return texts;
    }

    private static Hashtable find(List<Hashtable> posts, String text) {
        for (Hashtable post : posts) {
            if (StringUtil.fromBytes((byte[]) post.get(2)).startsWith(text)) {
                return post;
            }
        }
        throw new AssertionError("no post " + text + " in " + texts(posts));
    }
}
