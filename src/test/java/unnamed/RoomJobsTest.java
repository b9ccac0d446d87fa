package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The chat-room jobs, from the program's real start against the stand-in server (rooms of stubs/server/rooms.txt:
 * 1 Lobby, 2 Music): alice is the app, bob and carol raw wire clients (Crowd). One app runs for the class, so the
 * tests run in name order, each from where the one before left the app.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoomJobsTest {
    private static final int CRSI = 0x1F;
    private static final int LOBBY = 1, MUSIC = 2;

    @BeforeClass
    public static void startApp() throws Exception {
        Crowd.start();
        enter(Crowd.bob, LOBBY);
    }

    @AfterClass
    public static void stopServer() {
        Crowd.server.stop();
    }

    /** R.9 {roomId, title}; the answer's status must be 0. */
    private static void enter(WireClient c, int room) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamUtil.writeInt(out, room);
        StreamUtil.writeBlock(out, StringUtil.toBytes("room"));
        c.send(CRSI, "enter" + room, WireClient.packet(9, out.toByteArray()));
        assertEquals(0, Crowd.expect(c, CRSI, 9).stream.read());
    }

    private static byte[] roomId(int room) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamUtil.writeInt(out, room);
        return out.toByteArray();
    }

    /** R.18 joined / R.19 left {i32 roomId, b8 id, ...}: "roomId id". */
    private static String notice(PacketRecord p) throws IOException {
        int room = StreamUtil.readInt(p.stream);
        return room + " " + StringUtil.fromBytes(StreamUtil.readBytes(p.stream));
    }

    @Test
    public void a1_enterAChatRoomFromALink() throws Exception {
        Phone.waitFor("Everyone is welcome", 10000);
        Crowd.focus("Lobby");
        Phone.press(Phone.FIRE);
        Phone.waitFor("Entered at", 10000);
        Phone.waitFor("Participants: 2", 10000);
        PacketRecord joined = Crowd.expect(Crowd.bob, CRSI, 18);
        assertEquals(LOBBY + " alice@local.test", notice(joined));
        assertEquals("\u2640 Alice", StringUtil.fromBytes(StreamUtil.readBytes(joined.stream)));
    }

    @Test
    public void a2_roomMessagesBothWays() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamUtil.writeInt(out, LOBBY);
        StreamUtil.writeBlock(out, StringUtil.toBytes(""));
        out.write(0);
        out.write(0);
        StreamUtil.writeBlock(out, StringUtil.toBytes("Hi room"));
        Crowd.bob.send(CRSI, null, WireClient.packet(12, out.toByteArray()));
        Phone.waitFor("Bob: Hi room", 10000);

        Phone.type("Hello room");
        PacketRecord p;
        InputStream in;
        do {
            in = (p = Crowd.expect(Crowd.bob, CRSI, 17)).stream;
        } while (!"alice@local.test".equals(notice(p).substring(2)));
        assertEquals("\u2640 Alice", StringUtil.fromBytes(StreamUtil.readBytes(in)));
        in.read();
        assertEquals(0, in.read());
        assertEquals("Hello room", StringUtil.fromBytes(StreamUtil.readBlock(in)));
    }

    @Test
    public void a2b_sendMyPinToTheRoom() throws Exception {
        Phone.menu("Send My PIN");
        Phone.waitUntil("the editor with alice's PIN", new Callable<Boolean>() {
            public Boolean call() {
                return Phone.current() instanceof TextBox && "My PIN is: 11110001. ".equals(((TextBox) Phone.current()).getString());
            }
        }, 5000);
        Phone.command("OK");
        PacketRecord p;
        InputStream in;
        do {
            in = (p = Crowd.expect(Crowd.bob, CRSI, 17)).stream;
        } while (!"alice@local.test".equals(notice(p).substring(2)));
        StreamUtil.readBytes(in);
        in.read();
        in.read();
        assertEquals("My PIN is: 11110001.", StringUtil.fromBytes(StreamUtil.readBlock(in)).trim());
    }

    @Test
    public void a3_joinAndLeaveNotices() throws Exception {
        enter(Crowd.carol, LOBBY);
        Phone.waitFor("Carol has entered.", 10000);
        Crowd.carol.send(CRSI, null, WireClient.packet(10, roomId(LOBBY)));
        Phone.waitFor("Carol has left.", 10000);
    }

    @Test
    public void a4_theRoomMenu() throws Exception {
        enter(Crowd.carol, MUSIC);
        Phone.menu("Go to Music");
        Phone.waitFor("Participants: 2", 10000);
        assertEquals(MUSIC + " alice@local.test", notice(Crowd.expect(Crowd.carol, CRSI, 18)));
    }

    @Test
    public void a5_leaveTheRoom() throws Exception {
        Phone.menu("End Chat");
        assertEquals(MUSIC + " alice@local.test", notice(Crowd.expect(Crowd.carol, CRSI, 19)));
        Phone.waitUntil("the Music chat closed", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !Phone.shows("Music") || Phone.shows("Songs, bands");
            }
        }, 5000);
    }

    /** Refresh List in the Lobby's participants: the count stays 2 and the list names alice and bob once each. */
    @Test
    public void a5b_refreshListKeepsTheCountAndEachParticipantOnce() throws Exception {
        participants();
        final ChatScreen lobby = ChatRoomScreen.getInstance().chatRoom.conversation.history;
        final ChatMessage before = lobby.lastMessage;
        Phone.menu("Refresh List");
        Phone.waitUntil("the count again", new Callable<Boolean>() {
            public Boolean call() {
                return lobby.lastMessage != before && lobby.lastMessage.text.startsWith("Participants: ");
            }
        }, 10000);
        String count = lobby.lastMessage.text;
        Phone.press(Phone.BACK);
        Phone.waitUntil("the Lobby chat", new Callable<Boolean>() {
            public Boolean call() {
                return Phone.screen() == lobby;
            }
        }, 5000);
        assertTrue(count, count.startsWith("Participants: 2("));
        participants();
        List<String> names = new ArrayList<String>();
        for (Object row : ChatRoomScreen.getInstance().items) {
            names.add(((ParticipantRow) row).getText(0));
        }
        Phone.press(Phone.BACK);
        Collections.sort(names);
        assertEquals("[Alice, Bob]", names.toString());
    }

    /** Carol enters the Lobby while alice's link is lost: the Lobby's participants, opened again, name her. */
    @Test
    public void a5c_participantsAfterAReconnectNameWhoEnteredMeanwhile() throws Exception {
        participants();
        Crowd.server.drop("alice");
        while (!notice(Crowd.expect(Crowd.bob, CRSI, 19)).equals(LOBBY + " alice@local.test")) {
            // carol left before
        }
        enter(Crowd.carol, LOBBY);
        Phone.waitUntil("alice back on the chat list", new Callable<Boolean>() {
            public Boolean call() {
                return Crowd.server.session("alice") != null && Phone.screen() instanceof ChatListScreen;
            }
        }, 60000);
        while (!notice(Crowd.expect(Crowd.bob, CRSI, 18)).equals(LOBBY + " alice@local.test")) {
            // carol entered before
        }
        Crowd.focus("Lobby");
        Phone.press(Phone.FIRE);
        Phone.waitFor("Participants: 3", 10000);
        Phone.menu("Participants");
        Phone.waitUntil("carol among the participants", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Phone.screen() instanceof ChatRoomScreen && Phone.shows("Carol");
            }
        }, 10000);
        Crowd.carol.send(CRSI, null, WireClient.packet(10, roomId(LOBBY)));
        Phone.press(Phone.BACK);
        Phone.waitUntil("the Lobby chat", new Callable<Boolean>() {
            public Boolean call() {
                return Phone.screen() instanceof ChatScreen;
            }
        }, 5000);
    }

    private static void participants() throws Exception {
        Phone.menu("Participants");
        Phone.waitUntil("the participants of the Lobby", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Phone.screen() instanceof ChatRoomScreen && Phone.shows("Alice") && Phone.shows("Bob");
            }
        }, 10000);
    }

    @Test
    public void a6_theParticipantsListWithItsCountsAndAParticipantsActions() throws Exception {
        participants();
        assertTrue(Phone.shows("Lobby"));
        Crowd.focus("Bob");
        Phone.press(Phone.FIRE);
        Phone.waitFor("Select an action", 5000);
        assertTrue(Phone.shows("@Bob"));
        Crowd.choose("Private Chat");
        Phone.waitUntil("the chat with Bob", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Phone.screen() instanceof ChatScreen && Phone.shows("Bob") && !Phone.shows("Lobby");
            }
        }, 10000);
    }

    @Test
    public void a7_rejoinAfterAReconnect() throws Exception {
        Crowd.server.drop("alice");
        while (!notice(Crowd.expect(Crowd.bob, CRSI, 19)).equals(LOBBY + " alice@local.test")) {
            // carol left before
        }
        // the app logs in again by itself (every 10 s once it finds the link lost) and enters its rooms again
        Phone.waitUntil("alice back", new Callable<Boolean>() {
            public Boolean call() {
                return Crowd.server.session("alice") != null;
            }
        }, 60000);
        assertEquals(LOBBY + " alice@local.test", notice(Crowd.expect(Crowd.bob, CRSI, 18)));
    }
}
