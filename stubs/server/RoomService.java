/*
 * A stand-in for the MORANGE server, for local runs and tests: the chat-room service (command CRSI 0x1F,
 * RoomCodec: type u8, flag 0, body), everything kept in memory. The rooms it offers are named in
 * stubs/server/rooms.txt; each is also a public-group link in the chat list (FriendService F.114):
 * mochatroom:EnterRoom?roomId=N<TAB>roomName=NAME.
 *
 *   R.1 {blk user, blk full user, 00, b8 "", cnt 0, cnt 0}: the user's id in rooms is its user (as the phone names
 *       itself); the rooms the user is still in (entered, never left with R.10) come back as R.45 prompts.
 *   R.9 {i32 roomId, blk title}     -> R.9 {u8 status (0 in, 1 no such room), i32 roomId} with the key; the others
 *       in the room get R.18 {i32 roomId, b8 id, b8 name, options} (joined).
 *   R.10 {i32 roomId}               leaves; the others get R.19 {i32 roomId, b8 id} (left). A lost link leaves too.
 *   R.11 {i32 roomId}               -> R.11 {u8 0, cnt n, n x {b8 id, b8 name, u8 0}, cnt n, options x n} with the key.
 *   R.12 {i32 roomId, blk "", u8 0, u8 type, blk data} -> R.17 {i32 roomId, b8 id, b8 name, u8 0, u8 type, blk data}
 *       to every participant (the sender's phone skips its own).
 *   R.47 {i32 roomId}               -> R.47 {i32 roomId, u8 n, n x {b8 label, blk url}} the room menu, with the key.
 * Names carry the gender as a prefix ("\u2640 " female, "\u2642 " male; users file column 5: f / m).
 * Room menu: Participants (mochatroom:ShowPeerList?roomId=N), Go to <each other room> (its EnterRoom link).
 * Options of a participant: u8 n, n x {b8 label, u32 length + url}: Private Chat (mochat:StartChat with the user).
 * rooms.txt: id<TAB>name<TAB>subtitle, one room a line, # comments.
 */
package server;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import unnamed.PacketRecord;
import unnamed.StreamUtil;
import unnamed.StringUtil;

public class RoomService implements StandInServer.Service, StandInServer.Listener {
    public static final int CRSI = 0x1F;
    private static final String ID = "rooms.id", MINE = "rooms.mine";

    /** A room of rooms.txt and who is in it (Users). */
    static class Room {
        int id;
        String name;
        String subtitle;
        final Vector people = new Vector();
    }

    private final StandInServer server;
    private final Vector rooms = new Vector();

    /** friends (may be null): the rooms are added to its public-group links. */
    public RoomService(StandInServer server, String roomsFile, FriendService friends) throws IOException {
        this.server = server;
        BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(roomsFile), "UTF-8"));
        try {
            for (String line; (line = r.readLine()) != null;) {
                String[] f = StringUtil.split(line, "\t");
                if (line.startsWith("#") || f.length < 3) {
                    continue;
                }
                Room room = new Room();
                room.id = Integer.parseInt(f[0].trim());
                room.name = f[1];
                room.subtitle = f[2];
                rooms.addElement(room);
                if (friends != null) {
                    friends.links.addElement(new String[] {room.name, room.subtitle, link(room)});
                }
            }
        } finally {
            r.close();
        }
        server.register(CRSI, this);
        server.addListener(this);
    }

    /** The link that enters the room. */
    static String link(Room room) {
        return "mochatroom:EnterRoom?roomId=" + room.id + "\troomName=" + room.name;
    }

    public void handle(StandInServer.Session from, PacketRecord p) throws IOException {
        InputStream in = p.stream;
        String key = p.getString((byte) 0);
        int type = in.read();
        in.read(); // flag byte
        StandInServer.User me = from.user;
        if (type == 1) {
            me.state.put(ID, StringUtil.fromBytes(StreamUtil.readBlock(in)));
            Vector mine = mine(me);
            for (int i = 0; i < mine.size(); i++) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                String query = link((Room) mine.elementAt(i));
                StreamUtil.writeBlock(body, StringUtil.toBytes(query.substring(query.indexOf(':') + 1)));
                from.send(CRSI, null, packet(45, body.toByteArray()));
            }
            return;
        }
        Room room = find(StreamUtil.readInt(in));
        if (type == 9) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write(room == null ? 1 : 0);
            StreamUtil.writeInt(body, room == null ? 0 : room.id);
            from.send(CRSI, key, packet(9, body.toByteArray()));
            if (room != null) {
                enter(me, room);
            }
            return;
        }
        if (room == null) {
            return;
        }
        if (type == 10) {
            mine(me).removeElement(room);
            leave(me, room);
        } else if (type == 11) {
            from.send(CRSI, key, participants(room));
        } else if (type == 12 && room.people.contains(me)) {
            StreamUtil.readBlock(in);
            in.read();
            int kind = in.read();
            byte[] data = StreamUtil.readBlock(in);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            StreamUtil.writeInt(body, room.id);
            StreamUtil.writeBytes(body, StringUtil.toBytes(id(me)));
            StreamUtil.writeBytes(body, StringUtil.toBytes(name(me)));
            body.write(0);
            body.write(kind);
            StreamUtil.writeBlock(body, data);
            tell(room, null, packet(17, body.toByteArray()));
        } else if (type == 47) {
            from.send(CRSI, key, menu(room));
        }
    }

    private synchronized Room find(int id) {
        for (int i = 0; i < rooms.size(); i++) {
            Room room = (Room) rooms.elementAt(i);
            if (room.id == id) {
                return room;
            }
        }
        return null;
    }

    private synchronized void enter(StandInServer.User u, Room room) throws IOException {
        if (!mine(u).contains(room)) {
            mine(u).addElement(room);
        }
        if (room.people.contains(u)) {
            return;
        }
        room.people.addElement(u);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        StreamUtil.writeInt(body, room.id);
        StreamUtil.writeBytes(body, StringUtil.toBytes(id(u)));
        StreamUtil.writeBytes(body, StringUtil.toBytes(name(u)));
        options(body, u);
        tell(room, u, packet(18, body.toByteArray()));
    }

    private synchronized void leave(StandInServer.User u, Room room) throws IOException {
        if (!room.people.removeElement(u)) {
            return;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        StreamUtil.writeInt(body, room.id);
        StreamUtil.writeBytes(body, StringUtil.toBytes(id(u)));
        tell(room, null, packet(19, body.toByteArray()));
    }

    private synchronized byte[] participants(Room room) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(0);
        StreamUtil.writeCount(body, room.people.size());
        for (int i = 0; i < room.people.size(); i++) {
            StandInServer.User u = (StandInServer.User) room.people.elementAt(i);
            StreamUtil.writeBytes(body, StringUtil.toBytes(id(u)));
            StreamUtil.writeBytes(body, StringUtil.toBytes(name(u)));
            body.write(0);
        }
        StreamUtil.writeCount(body, room.people.size());
        for (int i = 0; i < room.people.size(); i++) {
            options(body, (StandInServer.User) room.people.elementAt(i));
        }
        return packet(11, body.toByteArray());
    }

    /** The room menu: the participants and the other rooms. */
    private synchronized byte[] menu(Room room) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        StreamUtil.writeInt(body, room.id);
        body.write(rooms.size());
        StreamUtil.writeBytes(body, StringUtil.toBytes("Participants"));
        StreamUtil.writeBlock(body, StringUtil.toBytes("mochatroom:ShowPeerList?roomId=" + room.id));
        for (int i = 0; i < rooms.size(); i++) {
            Room other = (Room) rooms.elementAt(i);
            if (other != room) {
                StreamUtil.writeBytes(body, StringUtil.toBytes("Go to " + other.name));
                StreamUtil.writeBlock(body, StringUtil.toBytes(link(other)));
            }
        }
        return packet(47, body.toByteArray());
    }

    private static void options(ByteArrayOutputStream body, StandInServer.User u) throws IOException {
        body.write(1);
        StreamUtil.writeBytes(body, StringUtil.toBytes("Private Chat"));
        StreamUtil.writeLongBlock(body, StringUtil.toBytes("mochat:StartChat?FRIENDID=" + u.id + "\tFRIENDUSERNAME=" + u.name
                + "\tFRIENDNICKNAME=" + u.nick() + "\tinScreen=1"));
    }

    /** The user's id in rooms: its user as its phone sent it with R.1, else its name. */
    private static String id(StandInServer.User u) {
        String id = (String) u.state.get(ID);
        return id == null ? u.name : id;
    }

    private static String name(StandInServer.User u) {
        String gender = u.field(5);
        return (gender.equals("f") ? "\u2640 " : gender.equals("m") ? "\u2642 " : "") + u.nick();
    }

    /** The rooms the user entered and did not leave with R.10. */
    private static Vector mine(StandInServer.User u) {
        synchronized (u.state) {
            Vector v = (Vector) u.state.get(MINE);
            if (v == null) {
                u.state.put(MINE, v = new Vector());
            }
            return v;
        }
    }

    private synchronized void tell(Room room, StandInServer.User but, byte[] payload) {
        for (int i = 0; i < room.people.size(); i++) {
            StandInServer.User u = (StandInServer.User) room.people.elementAt(i);
            StandInServer.Session s = server.session(u.name);
            if (u != but && s != null) {
                s.send(CRSI, null, payload);
            }
        }
    }

    public void onLogin(StandInServer.Session s) {
    }

    /** A lost link leaves the rooms (the phone enters them again when it is back). */
    public void onLogout(StandInServer.Session s) {
        Vector mine = mine(s.user);
        for (int i = 0; i < mine.size(); i++) {
            try {
                leave(s.user, (Room) mine.elementAt(i));
            } catch (IOException e) {
                // not written
            }
        }
    }

    private static byte[] packet(int type, byte[] body) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(type);
        out.write(0);
        out.write(body);
        return out.toByteArray();
    }
}
