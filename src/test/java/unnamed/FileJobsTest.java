package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import server.ChatService;
import server.FileService;
import server.FriendService;
import server.PageService;
import server.StandInServer;

/**
 * The file and photo jobs, from the program's real start against the stand-in server, with a temporary folder as
 * the phone's file system: alice is the app, bob a raw wire client (WireClient), friends through the server.
 * One app runs for the class, so the tests run in name order, each from where the one before left the app.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FileJobsTest {
    private static final int MCSI = 0x0E, FT = 0x11;
    private static StandInServer server;
    private static WireClient bob;
    private static FileService files;
    private static Path card;

    @BeforeClass
    public static void startApp() throws Exception {
        Path home = Files.createTempDirectory("file-jobs");
        System.setProperty("user.home", home.toString());
        card = Files.createDirectories(home.resolve(".microemulator/filesystem/e"));
        Files.write(card.resolve("notes.txt"), "Meet at noon.".getBytes("UTF-8"));
        Path photos = Files.createDirectories(card.resolve("photos"));
        Files.write(photos.resolve("sunset.jpg"), picture(Color.ORANGE));
        Files.write(photos.resolve("readme.txt"), "Holiday pictures".getBytes("UTF-8"));
        server = new StandInServer(0, "stubs/server/users.txt").start();
        new ChatService(server, new FriendService(server));
        new PageService(server).files = files = new FileService(server);
        WireClient alice = new WireClient(server.getPort());
        alice.login("alice", "alice1");
        alice.askForPin("11110002");
        alice.read(MCSI, 5000);
        alice.close();
        bob = new WireClient(server.getPort());
        bob.login("bob", "bob1");
        bob.askForPin("11110001");
        bob.read(MCSI, 5000);

        Path camera = Files.createDirectories(home.resolve("camera"));
        Files.write(camera.resolve("shot1.jpg"), picture(Color.BLUE));
        System.setProperty("supports.video.capture", "true"); // the phone reports a camera: stubs' Manager
        System.setProperty("camera.dir", camera.toString());

        Properties jad = new Properties();
        jad.setProperty("SvrI", "socket://127.0.0.1:" + server.getPort());
        jad.setProperty("KeepAlive", "1000"); // a lost link is found by the next ping
        Phone.fileSystem = true;
        Phone.startApp(jad);
        Phone.waitFor("Auto login for me", 20000);
        for (int i = 0; i < 4; ++i) {
            Phone.press(Phone.UP);
            Thread.sleep(300);
        }
        Phone.type("alice");
        Phone.press(Phone.DOWN);
        Phone.type("alice1");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitUntil("bob in alice's friends", new Callable<Boolean>() {
            public Boolean call() {
                return FriendManager.getInstance().getContactById(2) != null;
            }
        }, 20000);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void j1_fileIsSentToAFriendWhoAcceptsIt() throws Exception {
        Phone.waitFor("Contacts (1)", 10000);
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
        InputStream offer = sendFile("1KB", "e/", "notes.txt");
        assertEquals(1, StreamUtil.readInt(offer));
        String id = string(offer);
        assertEquals("notes.txt", string(offer));
        assertEquals(13, StreamUtil.readInt(offer));
        Phone.waitFor("Outgoing file: notes.txt", 5000);
        bob.send(FT, null, ft(2, new Object[] {id, ACCEPT}));
        bob.send(FT, "k1", ft(4, new Object[] {1, id, 0, 1000}));
        InputStream chunk = bobGets(4, "k1");
        assertEquals(1, chunk.read());
        assertEquals("Meet at noon.", StringUtil.fromBytes(StreamUtil.readLongBytes(chunk)));
        Phone.waitFor("Sending completed.", 5000);
    }

    @Test
    public void j2_fileFromAFriendIsAcceptedAndSavedInAChosenFolder() throws Exception {
        String id = bobOffers("report.txt", 11);
        select(FileReceiver.class);
        Phone.choose("Accept");
        Phone.waitFor("Save to here", 5000);
        select(saveHere());
        assertEquals(1, aliceAnswers(id));

        bobSendsChunk(id, 11, 0, "Q3 figures.");
        Phone.waitFor("Receiving completed", 5000);
        assertEquals("Q3 figures.", new String(Files.readAllBytes(card.resolve("report.txt")), "UTF-8"));
    }

    @Test
    public void j3_offersAreRejectedAndTransfersStopped() throws Exception {
        InputStream offer = sendFile("1KB", "notes.txt");
        StreamUtil.readInt(offer);
        bob.send(FT, null, ft(2, new Object[] {string(offer), REJECT}));
        Phone.waitFor("Rejected by friend", 5000);

        String id = bobOffers("minutes.txt", 20);
        select(FileReceiver.class);
        Phone.choose("Reject");
        assertEquals(2, aliceAnswers(id));

        id = bobOffers("plan.txt", 20);
        select(FileReceiver.class);
        Phone.choose("Accept");
        Phone.waitFor("Save to here", 5000);
        select(saveHere());
        assertEquals(1, aliceAnswers(id));
        select(FileReceiver.class);
        Phone.choose("Stop");
        Phone.waitFor("Cancelled", 5000);
        final String stopped = id;
        Phone.waitUntil("bob's chunks refused", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return bobSendsChunk(stopped, 20, 0, "half") == 4;
            }
        }, 5000);
    }

    @Test
    public void j4_pictureFromAChatIsViewedAndSaved() throws Exception {
        byte[] picture = picture(Color.RED);
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        StreamUtil.writeInt(message, 0);
        StreamUtil.writeInt(message, 1);
        StreamUtil.writeBytes(message, StringUtil.toBytes("p1"));
        message.write(2);
        message.write(2);
        message.write(0);
        StreamUtil.writeBytes(message, picture);
        message.write(1);
        StreamUtil.writeBytes(message, StreamUtil.intToBytes((int) (System.currentTimeMillis() / 1000)));
        bob.send(MCSI, null, WireClient.packet(64, message.toByteArray()));
        Phone.waitUntil("the picture in the chat", new Callable<Boolean>() {
            public Boolean call() {
                for (Object o : ((ItemListScreen) Phone.screen()).items) {
                    if (PICTURE.test((PageItem) o)) {
                        return true;
                    }
                }
                return false;
            }
        }, 5000);
        tap(PICTURE); // the bubble's row: keys do not reach it (its items share one line; LEFT/RIGHT switch chats)
        Phone.choose("View Image");
        Phone.waitFor("View Image", 5000);
        Phone.menu("Save");
        Phone.waitFor("Save to here", 5000);
        select(saveHere());
        Phone.waitFor("File saved at:", 5000);
        assertTrue(Phone.shows("View Image")); // on the viewer, where the user is back
        Phone.press(Phone.SOFT_LEFT); // OK
        File[] saved = card.toFile().listFiles((dir, name) -> name.endsWith(".jpg"));
        assertEquals(1, saved.length);
        Color middle = new Color(ImageIO.read(saved[0]).getRGB(20, 15));
        assertTrue(middle.toString(), middle.getRed() > 200 && middle.getGreen() < 60 && middle.getBlue() < 60);
        Phone.menu("Back");
        Phone.waitUntil("back in the chat", new Callable<Boolean>() {
            public Boolean call() {
                return Phone.screen() instanceof ChatScreen;
            }
        }, 5000);
    }

    @Test
    public void j5_localFilesAreBrowsedFilteredAndPreviewed() throws Exception {
        Phone.menu("Send a File"); // opens in the folder used last
        Phone.waitFor("notes.txt", 5000);
        focus(file("photos/"));
        Phone.menu("Open");
        Phone.waitFor("readme.txt", 5000);
        Phone.waitFor("sunset.jpg", 5000);
        for (char c : "sun".toCharArray()) {
            Phone.press(c);
        }
        Phone.waitUntil("only sunset.jpg listed", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !Phone.shows("readme.txt") && Phone.shows("sunset.jpg");
            }
        }, 5000);
        select(file("sunset.jpg"));
        Phone.waitFor("Preview sunset.jpg", 5000);
        Phone.waitUntil("the picture shown", new Callable<Boolean>() {
            public Boolean call() {
                for (Object o : ((ItemListScreen) Phone.screen()).items) {
                    if (o instanceof ImageItem && ((ImageItem) o).image != null && ((ImageItem) o).isShown()) {
                        return true;
                    }
                }
                return false;
            }
        }, 5000);
        select(button("Back")); // the preview's own Back (Options, Back leaves the browser)
        Phone.waitFor("file:///e/photos/", 5000);
        assertTrue(!Phone.shows("readme.txt")); // still filtered
        final ItemListScreen browser = (ItemListScreen) Phone.screen();
        select(new Predicate<PageItem>() {
            public boolean test(PageItem item) {
                return item == ((LocalFileBrowser) browser).upItem;
            }
        });
        Phone.waitFor("notes.txt", 5000);
        Phone.menu("Back");
        Phone.waitUntil("back in the chat", new Callable<Boolean>() {
            public Boolean call() {
                return Phone.screen() instanceof ChatScreen;
            }
        }, 5000);
    }

    @Test
    public void j6_pictureIsTakenOrPickedAndSent() throws Exception {
        Phone.menu("Send a Picture");
        Phone.choose("Camera");
        Phone.waitUntil("the viewfinder", new Callable<Boolean>() {
            public Boolean call() {
                return Phone.current() instanceof CameraProvider;
            }
        }, 5000);
        Phone.command("Capture");
        Color shot = new Color(ImageIO.read(new ByteArrayInputStream(bobGetsPicture())).getRGB(20, 15));
        assertTrue(shot.toString(), shot.getBlue() > 200 && shot.getRed() < 60);

        Phone.menu("Send a Picture");
        Phone.choose("Picture File");
        select(file("photos/"));
        Phone.waitFor("sunset.jpg", 5000);
        assertTrue(!Phone.shows("readme.txt")); // pictures only
        select(file("sunset.jpg"));
        Phone.waitFor("Preview sunset.jpg", 5000);
        select(button("Use File"));
        Color picked = new Color(ImageIO.read(new ByteArrayInputStream(bobGetsPicture())).getRGB(20, 15));
        assertTrue(picked.toString(), picked.getRed() > 200 && picked.getBlue() < 60);
    }

    /** E: a picture file still over 64 KB when scaled for a friend (24 KB aimed at) is not sent: "Picture is too big.". */
    @Test
    public void j6b_tooBigPictureFileIsRefused() throws Exception {
        BufferedImage noise = new BufferedImage(480, 2000, BufferedImage.TYPE_INT_RGB);
        java.util.Random random = new java.util.Random(1);
        for (int y = 0; y < 2000; y++) {
            for (int x = 0; x < 480; x++) {
                noise.setRGB(x, y, random.nextBoolean() ? 0xFFFFFF : 0);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(noise, "jpg", out);
        Path big = Files.write(card.resolve("photos/noise.jpg"), out.toByteArray());
        Phone.menu("Send a Picture");
        Phone.choose("Picture File"); // the browser opens in photos/, where the last picture was picked
        Phone.waitFor("noise.jpg", 5000);
        select(file("noise.jpg"));
        Phone.waitFor("Use File", 30000); // shown once the big picture is decoded
        select(button("Use File"));
        Phone.waitFor("Picture is too big.", 30000);
        Phone.press(Phone.SOFT_LEFT); // OK
        Phone.waitUntil("the message closed", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !Phone.shows("Picture is too big.");
            }
        }, 5000);
        Files.delete(big);
    }

    @Test
    public void j7_pageScriptsUploadAndDownloadFiles() throws Exception {
        ItemListScreen.applyFilter("_:files:Shared"); // a page link
        Phone.waitFor("Upload a file", 10000);
        select(link("Upload a file"));
        Phone.waitFor("readme.txt", 10000);
        select(file("readme.txt"));
        Phone.waitFor("Preview readme.txt", 5000);
        select(button("Use File"));
        Phone.waitFor("File uploaded.", 10000);
        assertEquals("Holiday pictures", new String(files.fetch(PageService.SITE + "files/readme.txt"), "UTF-8"));
        Phone.press(Phone.SOFT_LEFT); // OK
        Phone.waitUntil("the message closed", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !Phone.shows("File uploaded.");
            }
        }, 5000);

        for (int i = 0; i < 8 && !(Phone.screen() instanceof FriendsScreen); i++) {
            Phone.press(Phone.BACK);
            Thread.sleep(300);
        }
        Phone.menu("Settings"); // the shared files are linked from Account Info
        select(item -> "_:setting:AccountInfo".equals(item.getUrl()));
        Phone.waitFor("Shared files", 10000);
        select(link("Shared files"));
        Phone.waitFor("Upload a picture", 10000);
        select(link("Upload a picture"));
        Phone.choose("Camera");
        Phone.waitUntil("the viewfinder", new Callable<Boolean>() {
            public Boolean call() {
                return Phone.current() instanceof CameraProvider;
            }
        }, 5000);
        Phone.command("Capture");
        Phone.waitFor("File uploaded.", 10000);
        Phone.press(Phone.SOFT_LEFT); // OK
        Phone.waitUntil("the message closed", () -> !Phone.shows("File uploaded."), 5000);

        final Predicate<PageItem> picture = new Predicate<PageItem>() {
            public boolean test(PageItem item) {
                return item instanceof TextBlock && ((TextBlock) item).text.endsWith(".jpg") && item.getUrl() != null;
            }
        };
        Phone.waitUntil("the picture on the shared files", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                ItemListScreen.applyFilter("_:files:Shared");
                Thread.sleep(1000);
                for (Object o : ((ItemListScreen) Phone.screen()).items) {
                    if (picture.test((PageItem) o)) {
                        return true;
                    }
                }
                return false;
            }
        }, 10000);
        String name = null;
        for (Object o : ((ItemListScreen) Phone.screen()).items) {
            if (picture.test((PageItem) o)) {
                name = ((TextBlock) o).text;
            }
        }
        select(picture); // download it
        Phone.waitFor("Save to here", 10000);
        select(saveHere());
        Phone.waitFor("File saved at:", 10000);
        assertArrayEquals(files.fetch(PageService.SITE + "files/" + name), Files.readAllBytes(saved(name)));
        Phone.press(Phone.SOFT_LEFT); // OK
    }

    @Test
    public void j8_brokenTransferIsResumedAfterTheNextLogin() throws Exception {
        byte[] content = new byte[30000];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) (i * 7);
        }
        String id = bobOffers("big.bin", content.length);
        Phone.choose("View"); // the alert of the offer opens the chat
        Phone.waitUntil("bob's chat shown", new Callable<Boolean>() {
            public Boolean call() {
                return Phone.screen() instanceof ChatScreen;
            }
        }, 5000);
        select(FileReceiver.class);
        Phone.choose("Accept");
        Phone.waitFor("Save to here", 5000);
        select(saveHere());
        assertEquals(1, aliceAnswers(id));
        bob.send(FT, "k3", ft(3, new Object[] {1, id, content.length, 0, Arrays.copyOfRange(content, 0, 20000)}));
        bobGets(3, "k3");
        Phone.waitUntil("20000 bytes saved", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Files.size(saved("big.bin")) == 20000;
            }
        }, 5000);

        server.drop("alice");
        Phone.waitFor("Receiving failed", 20000); // (Connection dropped)
        Phone.waitFor("Unfinished receiving: big.bin", 30000);
        select(FileReceiver.class);
        final StandInServer.Service kept = server.service(FT);
        final StringBuffer past = new StringBuffer(); // offsets alice asks for at or past the end of the file
        server.register(FT, (from, p) -> {
            p.stream.mark(0);
            if (p.stream.read() == 4 && p.stream.read() == 0 && StreamUtil.readInt(p.stream) == 2) {
                string(p.stream);
                int offset = StreamUtil.readInt(p.stream);
                past.append(offset >= content.length ? offset + " " : "");
            }
            p.stream.reset();
            kept.handle(from, p);
        });
        Phone.choose("Resume");
        bob.send(FT, "k4", ft(3, new Object[] {1, id, content.length, 20000, Arrays.copyOfRange(content, 20000, 30000)}));
        assertEquals(1, bobGets(3, "k4").read());
        Phone.waitUntil("30000 bytes saved", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Files.size(saved("big.bin")) == 30000;
            }
        }, 5000);
        assertArrayEquals(content, Files.readAllBytes(saved("big.bin")));
        Phone.waitUntil("big.bin completed", () -> "Receiving completed".equals(status("big.bin")), 5000);
        server.register(FT, kept);
        assertEquals("", past.toString());
    }

    /** A sending broken after its first chunk (50000 bytes) goes on from there once resumed. */
    @Test
    public void j8b_brokenSendingIsResumedAfterTheNextLogin() throws Exception {
        byte[] content = new byte[60000];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) (i * 3);
        }
        Path file = Files.write(card.resolve("photos/long.bin"), content);
        final StandInServer.Service kept = server.service(FT);
        server.register(FT, new StandInServer.Service() {
            int chunks;

            public void handle(StandInServer.Session from, PacketRecord p) throws IOException {
                p.stream.mark(0);
                boolean chunk = p.stream.read() == 3;
                p.stream.reset();
                if (chunk && ++chunks == 2) {
                    server.drop("alice"); // the link breaks before the second chunk is here
                } else {
                    kept.handle(from, p);
                }
            }
        });
        try {
            openChat();
            InputStream offer = sendFile("59KB", "long.bin");
            StreamUtil.readInt(offer);
            String id = string(offer);
            bob.send(FT, null, ft(2, new Object[] {id, ACCEPT}));
            Phone.waitFor("Unfinished sending: long.bin", 30000);
            if (!(Phone.screen() instanceof ChatScreen)) {
                openChat();
            }
            select(FileTransfer.class);
            Phone.choose("Resume");
            Phone.waitUntil("long.bin sent", () -> "Sending completed.".equals(status("long.bin")), 10000);
            bob.send(FT, "k5", ft(4, new Object[] {1, id, 50000, 10000}));
            InputStream rest = bobGets(4, "k5");
            assertEquals(1, rest.read());
            assertArrayEquals(Arrays.copyOfRange(content, 50000, 60000), StreamUtil.readLongBytes(rest));
            Phone.press(Phone.BACK); // home, where j9 starts
        } finally {
            server.register(FT, kept);
            Files.delete(file);
        }
    }

    /** A file offered by a friend whose chat is not open (ended) shows in a chat opened for it, and is accepted. */
    @Test
    public void j9_offerFromAFriendWithoutAnOpenChatIsShownThere() throws Exception {
        openChat();
        Phone.menu("End Chat");
        Phone.waitFor("End Chat?", 5000); // no transfer running: j8's finished
        Phone.press(Phone.SOFT_LEFT); // Yes
        String id = bobOffers("agenda.txt", 9);
        openChat();
        Phone.waitFor("Incoming file: agenda.txt", 5000);
        select(FileReceiver.class);
        Phone.choose("Accept");
        Phone.waitFor("Save to here", 5000);
        select(saveHere());
        assertEquals(1, aliceAnswers(id));
    }

    /** The save dialog lists ".." and the folders: a file accepted in e/photos/ (used last) is saved in e/. */
    @Test
    public void j9b_acceptedFileIsSavedInAnotherFolder() throws Exception {
        String id = bobOffers("slides.txt", 6);
        select(FileReceiver.class);
        Phone.choose("Accept");
        select(item -> item == ((LocalFileBrowser) FileSupport.get()).upItem);
        focus(file("photos/")); // e/ listed
        select(saveHere());
        assertEquals(1, aliceAnswers(id));
        bobSendsChunk(id, 6, 0, "Slides");
        final Path saved = card.resolve("slides.txt");
        Phone.waitUntil("slides.txt saved in e/", () -> Files.exists(saved)
                && "Slides".equals(new String(Files.readAllBytes(saved), "UTF-8")), 5000);
    }

    // ---- helpers ----

    /** The status line of the newest transfer row of that file in bob's chat. */
    private static String status(String name) {
        String status = null;
        for (Object o : FriendManager.getInstance().getContactById(2).getContainer().history.items) {
            Object data = ((PageItem) o).getData();
            if (data instanceof FileReceiver && name.equals(((FileReceiver) data).fileName)
                    || data instanceof FileTransfer && name.equals(((FileTransfer) data).fileName)) {
                status = ((RowItem) o).getFullText();
            }
        }
        return status;
    }

    /** In the open chat, Send a File: opens the path's entries, uses the file of that size; returns bob's offer. */
    private static InputStream sendFile(String size, String... path) throws Exception {
        Phone.menu("Send a File");
        for (String name : path) {
            select(file(name));
        }
        Phone.waitFor("Size: " + size, 5000);
        select(button("Use File"));
        return bobGets(1, null);
    }

    /** Opens bob's chat from the chats open at home. */
    private static void openChat() throws Exception {
        select(item -> item instanceof Conversation);
        Phone.waitUntil("bob's chat shown", () -> Phone.screen() instanceof ChatScreen, 5000);
    }

    /** The local file or folder of that name. */
    private static Predicate<PageItem> file(final String name) {
        return new Predicate<PageItem>() {
            public boolean test(PageItem item) {
                return item.getData() instanceof FileEntry && name.equals(((FileEntry) item.getData()).name);
            }
        };
    }

    /** "Save to here" of the local files. */
    private static Predicate<PageItem> saveHere() {
        return new Predicate<PageItem>() {
            public boolean test(PageItem item) {
                return item == ((LocalFileBrowser) FileSupport.get()).saveHereItem;
            }
        };
    }

    /** The page link of that text. */
    private static Predicate<PageItem> link(final String text) {
        return new Predicate<PageItem>() {
            public boolean test(PageItem item) {
                return item instanceof TextBlock && text.equals(((TextBlock) item).text) && item.getUrl() != null;
            }
        };
    }

    /** The button of that label. */
    private static Predicate<PageItem> button(final String label) {
        return new Predicate<PageItem>() {
            public boolean test(PageItem item) {
                return item instanceof CommandButton && label.equals(((CommandButton) item).getText());
            }
        };
    }

    /** A picture message in the chat. */
    private static final Predicate<PageItem> PICTURE = new Predicate<PageItem>() {
        public boolean test(PageItem row) {
            return "urlImage".equals(row.getUrl());
        }
    };

    /** A small JPEG picture of one colour. */
    private static byte[] picture(Color colour) throws IOException {
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, 40, 30);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private static final Byte ACCEPT = new Byte((byte) 1), REJECT = new Byte((byte) 2);

    /** Where the phone saved the file of that name (in the folder chosen last). */
    private static Path saved(String name) throws IOException {
        try (java.util.stream.Stream<Path> all = Files.walk(card)) {
            return all.filter(p -> p.getFileName().toString().equals(name)).findFirst().orElse(card.resolve(name));
        }
    }

    /** The picture of the next F.64 picture message bob gets. */
    private static byte[] bobGetsPicture() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            PacketRecord p = bob.read(MCSI, 500);
            if (p != null && p.stream.read() == 64) {
                p.stream.read();
                StreamUtil.readInt(p.stream);
                StreamUtil.readInt(p.stream);
                StreamUtil.readBytes(p.stream);
                if (p.stream.read() == 2) {
                    return new ByteObjectMap(p.stream).findByTag(0);
                }
            }
        }
        throw new AssertionError("bob got no picture");
    }

    /** Bob offers alice a file; returns the transfer id of the row alice's chat got. */
    private static String bobOffers(final String name, int size) throws Exception {
        bob.send(FT, null, ft(1, new Object[] {1, "e/" + name + "|" + size + "|0", name, size, new byte[0]}));
        final String[] id = new String[1];
        Phone.waitUntil("a row for " + name, new Callable<Boolean>() {
            public Boolean call() {
                Conversation chat = FriendManager.getInstance().getContactById(2).getContainer();
                if (chat == null) { // no chat made for the offer
                    return false;
                }
                for (Object o : chat.history.items) {
                    Object data = ((PageItem) o).getData();
                    if (data instanceof FileReceiver && name.equals(((FileReceiver) data).fileName)) {
                        id[0] = ((FileReceiver) data).transferId;
                    }
                }
                return id[0] != null;
            }
        }, 5000);
        return id[0];
    }

    /** The answer to bob's offer id that alice gave (1 accept, 2 reject). */
    private static int aliceAnswers(String id) throws Exception {
        InputStream in = bobGets(2, null);
        string(in); // bob's key
        int answer = in.read();
        string(in);
        assertEquals(id, string(in));
        return answer;
    }

    /** Bob sends a chunk of transfer id; returns the server's result (1 kept, 4 refused). */
    private static int bobSendsChunk(String id, int size, int offset, String text) throws Exception {
        bob.send(FT, "c" + offset, ft(3, new Object[] {1, id, size, offset, text.getBytes("UTF-8")}));
        return bobGets(3, "c" + offset).read();
    }

    /** The next file-transfer packet bob gets: its type (and key) checked, the stream after the flag byte. */
    private static InputStream bobGets(int type, String key) throws Exception {
        PacketRecord p = bob.read(FT, 5000);
        assertNotNull("bob got no file-transfer packet " + type, p);
        if (key != null) {
            assertEquals(key, p.getString((byte) 0));
        }
        assertEquals(type, p.stream.read());
        p.stream.read();
        return p.stream;
    }

    private static String string(InputStream in) throws IOException {
        return StringUtil.fromBytes(StreamUtil.readBlock(in));
    }

    /** A file-transfer body: type, 0, fields (Integer i32, String u16 + UTF-8, byte[] u32, Byte u8). */
    private static byte[] ft(int type, Object[] fields) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(type);
        out.write(0);
        for (Object v : fields) {
            if (v instanceof Integer) {
                StreamUtil.writeInt(out, (Integer) v);
            } else if (v instanceof String) {
                StreamUtil.writeBlock(out, StringUtil.toBytes((String) v));
            } else if (v instanceof byte[]) {
                StreamUtil.writeLongBlock(out, (byte[]) v);
            } else {
                out.write((Byte) v);
            }
        }
        return out.toByteArray();
    }

    /** Moves the focus to the newest chat row whose data is of the class, and fires it. */
    private static void select(final Class<?> type) throws Exception {
        select(new Predicate<PageItem>() {
            public boolean test(PageItem row) {
                return type.isInstance(row.getData());
            }
        });
    }

    /** Moves the focus to the last item of the list that matches, and fires it. */
    private static void select(Predicate<PageItem> item) throws Exception {
        focus(item);
        Phone.press(Phone.FIRE);
    }

    /** Moves the focus (UP / DOWN) to the last item of the list that matches. */
    private static void focus(Predicate<PageItem> item) throws Exception {
        for (int i = 0; i < 20; i++) {
            ItemListScreen sc = (ItemListScreen) Phone.screen();
            int target = -1;
            for (int j = 0; j < sc.items.size(); j++) {
                if (item.test((PageItem) sc.items.elementAt(j))) {
                    target = j;
                }
            }
            int selected = (Integer) Phone.field(sc, "selectedIndex");
            if (target >= 0 && selected == target) {
                return;
            }
            Phone.press(selected < 0 || selected > target ? Phone.UP : Phone.DOWN);
            Thread.sleep(200);
        }
        throw new AssertionError("cannot reach the item in " + Phone.texts());
    }

    /** Fires the newest chat row that matches, as a tap on it does. */
    private static void tap(Predicate<PageItem> row) throws Exception {
        ItemListScreen sc = (ItemListScreen) Phone.screen();
        PageItem target = null;
        for (Object o : sc.items) {
            if (row.test((PageItem) o)) {
                target = (PageItem) o;
            }
        }
        sc.fireUrlItem(target);
    }

}
