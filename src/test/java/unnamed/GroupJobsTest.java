package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import server.StandInServer;

/**
 * The group-chat and broadcast jobs, from the program's real start against the stand-in server: alice is the app,
 * bob and carol raw wire clients (Crowd). One app runs for the class, so the tests run in name order, each from
 * where the one before left the app.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GroupJobsTest {
    private static final int GCSI = 0x7C, MCSI = 0x0E;
    /** The group alice starts: its id and its command. */
    private static long groupId;
    private static int command;

    @BeforeClass
    public static void startApp() throws Exception {
        Crowd.start();
    }

    @AfterClass
    public static void stopServer() {
        Crowd.server.stop();
    }

    /** Member list {i32, i64 groupId, cnt n, Friend x n}: the ids. */
    private static String memberIds(PacketRecord p) throws IOException {
        StreamUtil.readInt(p.stream);
        assertEquals(groupId, StreamUtil.readLong(p.stream));
        StringBuffer ids = new StringBuffer();
        for (int n = StreamUtil.readCount(p.stream); n > 0; n--) {
            ids.append(new Friend(p.stream).getId()).append(n > 1 ? "," : "");
        }
        return ids.toString();
    }

    /** Group message {i32 senderId, i64 groupId, b8 msgId, u8 type, Map}: "sender: text". */
    private static String message(PacketRecord p) throws IOException {
        InputStream in = p.stream;
        int sender = StreamUtil.readInt(in);
        assertEquals(groupId, StreamUtil.readLong(in));
        StreamUtil.readBytes(in);
        assertEquals(0, in.read());
        return sender + ": " + StringUtil.fromBytes(new ByteObjectMap(in).findByTag(0));
    }

    private static byte[] groupIdOnly() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamUtil.writeLong(out, groupId);
        return out.toByteArray();
    }

    /** No F.64 message reaches the client within a second (presence pushes may). */
    private static void assertNoMessage(WireClient c) throws Exception {
        for (PacketRecord p; (p = c.read(MCSI, 1000)) != null;) {
            assertTrue(p.stream.read() != 64);
        }
    }

    @Test
    public void a1_startAGroupChatWithTwoFriends() throws Exception {
        Phone.menu("Start Group Chat");
        Phone.waitFor("Select Friends", 5000);
        Crowd.focus("Bob");
        Phone.press(Phone.FIRE);
        Crowd.focus("Carol");
        Phone.press(Phone.FIRE);
        Phone.menu("OK");

        Phone.waitFor("Bob, Carol entered.", 10000);
        // the stand-in gives its first group command 256
        command = 256;
        PacketRecord p = Crowd.expect(Crowd.bob, command, 45);
        StreamUtil.readInt(p.stream);
        groupId = StreamUtil.readLong(p.stream);
        p = Crowd.expect(Crowd.carol, command, 45);
        assertEquals("1,2,3", memberIds(p));
        Phone.waitFor("Bob,Carol", 5000);
    }

    @Test
    public void a2_aGroupMessageReachesEveryMember() throws Exception {
        Phone.type("Hello group");
        assertEquals("1: Hello group", message(Crowd.expect(Crowd.bob, command, 46)));
        assertEquals("1: Hello group", message(Crowd.expect(Crowd.carol, command, 46)));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamUtil.writeInt(out, 0);
        StreamUtil.writeLong(out, groupId);
        StreamUtil.writeInt(out, 4711);
        out.write(0);
        new ByteObjectMap(new byte[] {0}, new Object[] {StringUtil.toBytes("Hi from Bob")}).writeTo(out);
        Crowd.bob.send(command, null, WireClient.packet(46, out.toByteArray()));
        Phone.waitFor("Hi from Bob", 10000);
        assertEquals("2: Hi from Bob", message(Crowd.expect(Crowd.carol, command, 46)));
        // the app told the server it got bob's message: bob hears it was delivered (state 1)
        PacketRecord ack;
        do {
            ack = Crowd.expect(Crowd.bob, command, 47);
            StreamUtil.readInt(ack.stream);
            assertEquals(groupId, StreamUtil.readLong(ack.stream));
            assertEquals("4711", StringUtil.fromBytes(StreamUtil.readBytes(ack.stream)));
        } while (ack.stream.read() != 1);
    }

    /** The retry of a group message the server never acknowledged goes again to the group's service (AckWaiter). */
    @Test
    public void a2b_anUnacknowledgedGroupMessageIsSentAgainToTheGroup() throws Exception {
        StandInServer.Service group = Crowd.server.service(command);
        Crowd.server.register(command, new StandInServer.Service() {
            public void handle(StandInServer.Session from, PacketRecord p) {
            }
        }); // the server loses what alice sends
        Phone.type("Lost in the group");
        Phone.waitFor("Lost in the group", 5000);
        final AckWaiter waiter = (AckWaiter) AckWaiter.waiters.lastElement();
        Crowd.server.register(command, group);
        waiter.run(); // 30 s: waiting
        waiter.run(); // 60 s: sent again
        assertEquals("1: Lost in the group", message(Crowd.expect(Crowd.bob, command, 46)));
        Phone.waitUntil("the server's 47 state 3 ends the waiting", new Callable<Boolean>() {
            public Boolean call() {
                return !AckWaiter.waiters.contains(waiter);
            }
        }, 5000);
    }

    @Test
    public void a3_theParticipantsList() throws Exception {
        Phone.menu("Participants");
        Phone.waitFor("Participants", 5000);
        assertTrue(Phone.shows("Bob"));
        assertTrue(Phone.shows("Carol"));
        assertFalse(Phone.shows("Alice"));
        Phone.menu("Back");
        Phone.waitFor("Hi from Bob", 5000);
    }

    @Test
    public void a4_aMemberLeaves() throws Exception {
        Crowd.carol.send(command, null, WireClient.packet(44, groupIdOnly()));
        Phone.waitFor("Carol left.", 10000);
        assertEquals("1,2", memberIds(Crowd.expect(Crowd.bob, command, 43)));
    }

    @Test
    public void a5_inviteAFriendToIt() throws Exception {
        Phone.menu("Invite");
        Phone.waitFor("Select Friends", 5000);
        assertFalse(Phone.shows("Bob"));
        Crowd.focus("Carol");
        Phone.press(Phone.FIRE);
        Phone.menu("OK");
        Phone.waitFor("Carol entered.", 10000);
        assertEquals("1,2,3", memberIds(Crowd.expect(Crowd.carol, command, 45)));
        assertEquals("1,2,3", memberIds(Crowd.expect(Crowd.bob, command, 45)));
    }

    @Test
    public void a6_exitTheGroup() throws Exception {
        Phone.menu("Exit Group");
        Phone.waitFor("Exit Group?", 5000);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals("2,3", memberIds(Crowd.expect(Crowd.bob, command, 43)));
        Phone.waitUntil("the group gone from the list", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !Phone.shows("Bob,Carol");
            }
        }, 5000);
    }

    @Test
    public void b1_broadcastToTheTickedOnlineFriends() throws Exception {
        Phone.menu("Broadcast");
        Phone.waitFor("Broadcast", 5000);
        Crowd.focus(null);
        Phone.type("Party at eight");
        Crowd.focus("Carol");
        Phone.press(Phone.FIRE);
        Phone.waitFor("Send", 1000);
        Phone.press(Phone.SOFT_LEFT);

        PacketRecord p = Crowd.expect(Crowd.carol, MCSI, 64);
        assertEquals(1, StreamUtil.readInt(p.stream));
        StreamUtil.readInt(p.stream);
        StreamUtil.readBytes(p.stream);
        assertEquals(0, p.stream.read());
        ByteObjectMap map = new ByteObjectMap(p.stream);
        assertEquals("Party at eight\ufffd\ufffd", StringUtil.fromBytes(map.findByTag(0)));
        assertEquals(1, map.findByTag(3)[0]);
        assertNoMessage(Crowd.bob);
    }

    @Test
    public void b2_broadcastWithNobodyTickedSendsNothing() throws Exception {
        Phone.menu("Broadcast");
        Phone.waitFor("Broadcast", 5000);
        Crowd.focus(null);
        Phone.type("Nobody hears this");
        Crowd.focus("Send");
        Phone.press(Phone.FIRE);
        Thread.sleep(1000);
        assertTrue(Phone.shows("Broadcast"));
        assertNoMessage(Crowd.bob);
        assertNoMessage(Crowd.carol);
    }
}
