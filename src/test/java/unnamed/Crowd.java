package unnamed;

import java.lang.reflect.Field;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;

import server.ChatService;
import server.FriendService;
import server.GroupService;
import server.PageService;
import server.RoomService;
import server.StandInServer;

/**
 * Test helper for the jobs of several users (group chat, chat rooms, broadcast): the stand-in server with its
 * friends, chat, page, group and room services; alice, bob and carol made friends of each other through the server
 * (each asked for the others' PINs); bob and carol stay online as raw wire clients; alice is the app, started and
 * logged in through its login screen.
 */
final class Crowd {
    static StandInServer server;
    static WireClient bob, carol;

    private Crowd() {
    }

    static void start() throws Exception {
        server = new StandInServer(0, "stubs/server/users.txt").start();
        FriendService friends = new FriendService(server);
        new ChatService(server, friends);
        new PageService(server);
        new GroupService(server, friends);
        new RoomService(server, "stubs/server/rooms.txt", friends);
        befriend("alice", "alice1", "11110002", "11110003").close();
        bob = befriend("bob", "bob1", "11110001", "11110003");
        carol = befriend("carol", "carol1", "11110001", "11110002");

        Properties jad = new Properties();
        // a ping every 2 s: a lost link is found out soon
        jad.setProperty("KeepAlive", "2000");
        Phone.logIn(server.getPort(), jad, "alice", "alice1");
        Phone.waitUntil("bob and carol among alice's friends, her groups listed", new Callable<Boolean>() {
            public Boolean call() {
                return FriendManager.getInstance().getContactById(2) != null
                        && FriendManager.getInstance().getContactById(3) != null && ChatSender.getInstance().hasPending();
            }
        }, 20000);
    }

    /** Logs the user in on a wire client that asks for the given PINs (F.105); returns it, online. */
    private static WireClient befriend(String user, String password, String... pins) throws Exception {
        WireClient c = new WireClient(server.getPort());
        c.login(user, password);
        for (String pin : pins) {
            c.askForPin(pin);
            expect(c, 0x0E, 105);
        }
        return c;
    }

    /** The next packet of the command whose type is the given one (others are dropped); its stream is at the body. */
    static PacketRecord expect(WireClient c, int command, int type) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        for (PacketRecord p; (p = c.read(command, end - System.currentTimeMillis())) != null;) {
            if (p.stream.read() == type) {
                p.stream.read();
                return p;
            }
        }
        throw new AssertionError("no packet " + type + " on command " + command);
    }

    /** Chooses the entry with this label in the choice box shown ("Select an action"). */
    static void choose(String label) throws Exception {
        Field field = ModalBox.class.getDeclaredField("commands");
        field.setAccessible(true);
        Vector items = (Vector) field.get(Phone.screen().modalBox);
        for (int i = 0; i < items.size(); ++i) {
            if (label.equals(((Command) items.elementAt(i)).getLabel())) {
                for (int k = 0; k < i; ++k) {
                    Phone.press(Phone.DOWN);
                }
                Phone.press(Phone.SOFT_LEFT);
                return;
            }
        }
        throw new AssertionError("no " + label + " to choose; shown: " + Phone.texts());
    }

    /** Moves the focus (up first, then down) to the row whose first line or title is text (null: a text field). */
    static void focus(String text) throws Exception {
        for (int i = 0; i < 60; ++i) {
            PageItem f = ((ItemListScreen) Phone.screen()).getFocusedItem();
            if (text == null ? f instanceof TextField : f instanceof RowItem
                    && (text.equals(((RowItem) f).getText(0)) || text.equals(((RowItem) f).getTitle()))) {
                return;
            }
            Phone.press(i < 20 ? Phone.UP : Phone.DOWN);
            Thread.sleep(20);
        }
        throw new AssertionError("no row " + text + "; shown: " + Phone.texts());
    }
}
