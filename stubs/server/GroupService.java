/*
 * A stand-in for the MORANGE server, for local runs and tests: the group-chat service (command GCSI 0x7C and one
 * command per group, 256..512; GroupChatCodec: type u8, flag 0, body), everything kept in memory.
 *
 * On GCSI:
 *   41 {}                                   -> 41 {cnt member limit, cnt 0, cnt n, n x (i64 groupId, i32 command)}
 *                                              with the key, then 48 members of each group on its command
 *   42 {i64 groupId, cnt n, i32 friendId x n}: groupId 0 creates a group of the user and those of the ids who are
 *      the user's friends -> 40 {u8 status (0 ok, 1 failed), b8 "", i32 0, i64 groupId, i32 command} with the key;
 *      else invites them into the user's group. Every member then gets 45 (the new member list).
 * On the group's command:
 *   43 / 44 {i64 groupId}                   the user leaves; the others get 43 (the new member list)
 *   46 {i32 0, i64 groupId, i32 hash, u8 type, Map}: to every other member as 46 {i32 senderId, i64 groupId,
 *      b8 msgId, u8 type, Map}, msgId = the hash in decimal; the sender gets 47 {i32 0, i64 groupId, b8 msgId, 3}
 *   47 {i32 0, i64 groupId, i32 hash(msgId), u8 state} from a member who got it: the sender gets 47 with the state
 * Member lists 43/45/48: {i32 userId, i64 groupId, cnt n, Friend record x n} (u8 8, i32 id, b8 name, u8 2,
 * tag 4 nick, tag 27 PIN as blk). A message for a member who is offline waits for the next login.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.PacketRecord;
import unnamed.StreamUtil;
import unnamed.StringUtil;

public class GroupService implements StandInServer.Service, StandInServer.Listener {
    public static final int GCSI = 0x7C;
    /** Most members a group may have. */
    public static final int LIMIT = 10;
    private static final String KEPT = "groups.kept";

    /** A group: its id, its command, its members (Users), its messages (msgId -> sender), in memory. */
    static class Group {
        long id;
        int command;
        final Vector members = new Vector();
        final Hashtable senders = new Hashtable();
    }

    private final StandInServer server;
    private final FriendService friends;
    private final Vector groups = new Vector();
    private long nextId = 1000;
    private int nextCommand = 256;

    public GroupService(StandInServer server, FriendService friends) {
        this.server = server;
        this.friends = friends;
        server.register(GCSI, this);
        server.addListener(this);
    }

    public void handle(StandInServer.Session from, PacketRecord p) throws IOException {
        InputStream in = p.stream;
        String key = p.getString((byte) 0);
        int type = in.read();
        in.read(); // flag byte
        StandInServer.User me = from.user;
        if (type == 41) {
            list(from, key);
            return;
        }
        if (type == 42) {
            long id = StreamUtil.readLong(in);
            Vector invited = new Vector();
            for (int n = StreamUtil.readCount(in); n > 0; n--) {
                StandInServer.User u = server.user(StreamUtil.readInt(in));
                if (u != null && u != me && friends.areFriends(me, u)) {
                    invited.addElement(u);
                }
            }
            if (id == 0) {
                create(from, key, invited);
            } else {
                invite(me, find(id), invited);
            }
            return;
        }
        if (type < 43 || type > 47) {
            return;
        }
        if (type == 46 || type == 47) {
            StreamUtil.readInt(in);
        }
        Group g = find(StreamUtil.readLong(in));
        if (g == null || !g.members.contains(me)) {
            return;
        }
        if (type == 43 || type == 44) {
            leave(me, g);
        } else if (type == 46) {
            message(from, g, StreamUtil.readInt(in), StreamUtil.readAll(in));
        } else if (type == 47) {
            delivered(me, g, StreamUtil.readInt(in), in.read());
        }
    }

    private synchronized Group find(long id) {
        for (int i = 0; i < groups.size(); i++) {
            Group g = (Group) groups.elementAt(i);
            if (g.id == id) {
                return g;
            }
        }
        return null;
    }

    private synchronized void list(StandInServer.Session s, String key) throws IOException {
        Vector mine = new Vector();
        for (int i = 0; i < groups.size(); i++) {
            Group g = (Group) groups.elementAt(i);
            if (g.members.contains(s.user)) {
                mine.addElement(g);
            }
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        StreamUtil.writeCount(body, LIMIT);
        StreamUtil.writeCount(body, 0);
        StreamUtil.writeCount(body, mine.size());
        for (int i = 0; i < mine.size(); i++) {
            Group g = (Group) mine.elementAt(i);
            StreamUtil.writeLong(body, g.id);
            StreamUtil.writeInt(body, g.command);
        }
        s.send(GCSI, key, packet(41, body.toByteArray()));
        for (int i = 0; i < mine.size(); i++) {
            Group g = (Group) mine.elementAt(i);
            s.send(g.command, null, members(48, s.user, g));
        }
    }

    private synchronized void create(StandInServer.Session s, String key, Vector invited) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (invited.isEmpty() || nextCommand > 512) {
            body.write(1);
            StreamUtil.writeBytes(body, null);
            StreamUtil.writeInt(body, 0);
            StreamUtil.writeLong(body, 0);
            StreamUtil.writeInt(body, 0);
            s.send(GCSI, key, packet(40, body.toByteArray()));
            return;
        }
        Group g = new Group();
        g.id = nextId++;
        g.command = nextCommand++;
        g.members.addElement(s.user);
        for (int i = 0; i < invited.size() && g.members.size() < LIMIT; i++) {
            g.members.addElement(invited.elementAt(i));
        }
        groups.addElement(g);
        server.register(g.command, this);
        body.write(0);
        StreamUtil.writeBytes(body, null);
        StreamUtil.writeInt(body, 0);
        StreamUtil.writeLong(body, g.id);
        StreamUtil.writeInt(body, g.command);
        s.send(GCSI, key, packet(40, body.toByteArray()));
        tell(g, null, members(45, s.user, g));
    }

    private synchronized void invite(StandInServer.User me, Group g, Vector invited) throws IOException {
        if (g == null || !g.members.contains(me)) {
            return;
        }
        boolean added = false;
        for (int i = 0; i < invited.size() && g.members.size() < LIMIT; i++) {
            if (!g.members.contains(invited.elementAt(i))) {
                g.members.addElement(invited.elementAt(i));
                added = true;
            }
        }
        if (added) {
            tell(g, null, members(45, me, g));
        }
    }

    private synchronized void leave(StandInServer.User me, Group g) throws IOException {
        g.members.removeElement(me);
        if (g.members.isEmpty()) {
            groups.removeElement(g);
            return;
        }
        tell(g, null, members(43, me, g));
    }

    private synchronized void message(StandInServer.Session from, Group g, int hash, byte[] rest) throws IOException {
        String msgId = String.valueOf(hash);
        g.senders.put(String.valueOf(StringUtil.hashOf(StringUtil.toBytes(msgId))), new Object[] {from.user, msgId});
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        StreamUtil.writeInt(body, from.user.id);
        StreamUtil.writeLong(body, g.id);
        StreamUtil.writeBytes(body, StringUtil.toBytes(msgId));
        body.write(rest);
        tell(g, from.user, packet(46, body.toByteArray()));
        from.send(g.command, null, state(0, g, msgId, 3));
    }

    /** A member got a message (its ack carries the hash of the msgId it was given): its sender is told. */
    private synchronized void delivered(StandInServer.User me, Group g, int hash, int state) throws IOException {
        Object[] m = (Object[]) g.senders.remove(String.valueOf(hash));
        if (m != null) {
            pass((StandInServer.User) m[0], g.command, state(me.id, g, (String) m[1], state));
        }
    }

    private static byte[] state(int userId, Group g, String msgId, int state) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        StreamUtil.writeInt(body, userId);
        StreamUtil.writeLong(body, g.id);
        StreamUtil.writeBytes(body, StringUtil.toBytes(msgId));
        body.write(state);
        return packet(47, body.toByteArray());
    }

    /** Member list {i32 userId, i64 groupId, cnt n, Friend x n}. */
    private static byte[] members(int type, StandInServer.User by, Group g) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        StreamUtil.writeInt(body, by.id);
        StreamUtil.writeLong(body, g.id);
        StreamUtil.writeCount(body, g.members.size());
        for (int i = 0; i < g.members.size(); i++) {
            StandInServer.User u = (StandInServer.User) g.members.elementAt(i);
            body.write(8);
            StreamUtil.writeInt(body, u.id);
            StreamUtil.writeBytes(body, StringUtil.toBytes(u.name));
            body.write(2);
            body.write(4);
            StreamUtil.writeBlock(body, StringUtil.toBytes(u.nick()));
            body.write(27);
            StreamUtil.writeBlock(body, StringUtil.toBytes(u.pin()));
        }
        return packet(type, body.toByteArray());
    }

    /** Sends to every member but one (null = all) on the group's command. */
    private void tell(Group g, StandInServer.User but, byte[] payload) {
        for (int i = 0; i < g.members.size(); i++) {
            StandInServer.User u = (StandInServer.User) g.members.elementAt(i);
            if (u != but) {
                pass(u, g.command, payload);
            }
        }
    }

    /** Sends to the user if online, else keeps it for the next login. */
    private void pass(StandInServer.User u, int command, byte[] payload) {
        StandInServer.Session s = server.session(u.name);
        if (s != null && s.send(command, null, payload)) {
            return;
        }
        synchronized (u.state) {
            Vector kept = (Vector) u.state.get(KEPT);
            if (kept == null) {
                u.state.put(KEPT, kept = new Vector());
            }
            kept.addElement(new Object[] {new Integer(command), payload});
        }
    }

    public void onLogin(StandInServer.Session s) {
        Vector kept;
        synchronized (s.user.state) {
            kept = (Vector) s.user.state.remove(KEPT);
        }
        for (int i = 0; kept != null && i < kept.size(); i++) {
            Object[] k = (Object[]) kept.elementAt(i);
            s.send(((Integer) k[0]).intValue(), null, (byte[]) k[1]);
        }
    }

    public void onLogout(StandInServer.Session s) {
    }

    private static byte[] packet(int type, byte[] body) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(type);
        out.write(0);
        out.write(body);
        return out.toByteArray();
    }
}
