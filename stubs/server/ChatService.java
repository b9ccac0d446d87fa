/*
 * A stand-in for the MORANGE server, for local runs and tests: the one-to-one chat part of the friends service
 * (command MCSI 0x0E, FriendCodec), everything kept in memory.
 *
 * F.64 message {i32 0, i32 to, b8 msgId, u8 type, Map}: acknowledged to the sender with F.66 (key and id = msgId),
 *      passed to the recipient as {i32 from, i32 0, b8 msgId, u8 type, Map}.
 * F.65 state, F.66 ack, F.1 legacy message: passed to the other party the same way (first int = the sender's id,
 *      the request key kept). An F.66 from the recipient of an F.64 (its receipt) also tells the sender
 *      F.65 {recipient, msgId, 1} = delivered.
 * A message sent again with the same msgId (the client's retry or Resend) is passed on again but kept in the
 *      history once.
 * A packet for a user who is offline is kept (typing excepted) and sent when that user logs in.
 * F.115 {cnt, cnt n} is answered from what is kept: per friend the last n messages between the two
 *      (entry kind 1 = from the friend, 0 = sent by the user).
 * It shares command 0x0E with FriendService: constructed after it, it takes the command over and hands every
 * other type to it.
 */
package server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.PacketRecord;
import unnamed.StreamUtil;
import unnamed.StringUtil;

public class ChatService implements StandInServer.Service, StandInServer.Listener {
    public static final int MCSI = 0x0E;
    private static final String KEPT = "chat.kept";
    private static final String LOG = "chat.log";

    private final StandInServer server;
    private final StandInServer.Service friends;
    /** "from/to/msgId" of F.64 messages passed on and not yet received: their receipt is told as delivered. */
    private final Hashtable undelivered = new Hashtable();
    /** "from/to/msgId" of the F.64 messages kept in the history: a message sent again (retry, Resend) is kept once. */
    private final Hashtable logged = new Hashtable();

    /** friends = the service that had command 0x0E (FriendService); it gets the types this one does not handle. */
    public ChatService(StandInServer server, StandInServer.Service friends) {
        this.server = server;
        this.friends = friends;
        server.register(MCSI, this);
        server.addListener(this);
    }

    public void handle(StandInServer.Session from, PacketRecord p) throws IOException {
        InputStream in = p.stream;
        in.mark(0);
        int type = in.read();
        if (type != 1 && type != 64 && type != 65 && type != 66 && type != 115) {
            in.reset();
            if (friends != null) {
                friends.handle(from, p);
            }
            return;
        }
        in.read(); // flag byte
        String key = p.getString((byte) 0);
        if (type == 115) {
            StreamUtil.readCount(in);
            from.send(MCSI, key, queued(from.user, StreamUtil.readCount(in)));
            return;
        }
        StreamUtil.readInt(in);
        int to = StreamUtil.readInt(in);
        byte[] rest = StreamUtil.readAll(in);
        StandInServer.User recipient = server.user(to);
        if (recipient == null) {
            return;
        }
        String msgId = type == 1 ? key : StringUtil.fromBytes(StreamUtil.readBytes(new ByteArrayInputStream(rest)));
        if (type == 64) {
            from.send(MCSI, msgId, record(66, to, id(msgId), new byte[] {0}));
            if (rest[id(msgId).length] == 4) {
                // typing: only to an online friend, never kept
                StandInServer.Session s = server.session(recipient.name);
                if (s != null) {
                    s.send(MCSI, null, record(64, from.user.id, rest, null));
                }
                return;
            }
            if (!(friends instanceof FriendService && ((FriendService) friends).areFriends(recipient, from.user))) {
                // not a friend: first the sender as a temporary contact, F.1 type 3 (as mochat:StartChat makes it)
                ByteArrayOutputStream contact = new ByteArrayOutputStream();
                StreamUtil.writeBlock(contact, StringUtil.toBytes("FRIENDID=" + from.user.id + "\tFRIENDUSERNAME="
                        + from.user.name + "\tFRIENDNICKNAME=" + from.user.nick()));
                pass(recipient, MCSI, null, record(1, from.user.id, new byte[] {3}, contact.toByteArray()));
            }
            undelivered.put(from.user.id + "/" + to + "/" + msgId, Boolean.TRUE);
            if (logged.put(from.user.id + "/" + to + "/" + msgId, Boolean.TRUE) == null) {
                log(from.user, to, 0, rest);
                log(recipient, from.user.id, 1, rest);
            }
        }
        if (type == 66 && undelivered.remove(to + "/" + from.user.id + "/" + msgId) != null) {
            pass(server.user(to), MCSI, null, record(65, from.user.id, id(msgId), new byte[] {1}));
        }
        pass(recipient, MCSI, type == 64 ? null : key, record(type, from.user.id, rest, null));
    }

    /** Sends to the user if online, else keeps it for the next login. */
    private void pass(StandInServer.User u, int command, String key, byte[] payload) {
        StandInServer.Session s = server.session(u.name);
        if (s != null && s.send(command, key, payload)) {
            return;
        }
        synchronized (u.state) {
            Vector kept = (Vector) u.state.get(KEPT);
            if (kept == null) {
                u.state.put(KEPT, kept = new Vector());
            }
            kept.addElement(new Object[] {new Integer(command), key, payload});
        }
    }

    public void onLogin(StandInServer.Session s) {
        Vector kept;
        synchronized (s.user.state) {
            kept = (Vector) s.user.state.remove(KEPT);
        }
        for (int i = 0; kept != null && i < kept.size(); i++) {
            Object[] k = (Object[]) kept.elementAt(i);
            s.send(((Integer) k[0]).intValue(), (String) k[1], (byte[]) k[2]);
        }
    }

    public void onLogout(StandInServer.Session s) {
    }

    /** type u8, flag 0, i32 id, i32 0, then the body bytes as they came (b8 msgId, ...), then more. */
    private static byte[] record(int type, int id, byte[] body, byte[] more) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(type);
        out.write(0);
        StreamUtil.writeInt(out, id);
        StreamUtil.writeInt(out, 0);
        out.write(body);
        if (more != null) {
            out.write(more);
        }
        return out.toByteArray();
    }

    private static byte[] id(String msgId) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamUtil.writeBytes(out, StringUtil.toBytes(msgId));
        return out.toByteArray();
    }

    /** Keeps a message (b8 msgId, u8 type, Map) in the user's history with a friend; kind 1 = from the friend. */
    private static void log(StandInServer.User u, int friend, int kind, byte[] message) {
        synchronized (u.state) {
            Hashtable log = (Hashtable) u.state.get(LOG);
            if (log == null) {
                u.state.put(LOG, log = new Hashtable());
            }
            Vector v = (Vector) log.get(new Integer(friend));
            if (v == null) {
                log.put(new Integer(friend), v = new Vector());
            }
            v.addElement(new Object[] {new Integer(kind), message});
        }
    }

    /** The history page's lines (mochat:ShowHistory?friendId=): "name: text" of the kept messages, oldest first. */
    public Vector history(StandInServer.User u, int friendId) throws IOException {
        Vector lines = new Vector();
        StandInServer.User friend = server.user(friendId);
        synchronized (u.state) {
            Hashtable log = (Hashtable) u.state.get(LOG);
            Vector v = log == null || friend == null ? null : (Vector) log.get(new Integer(friendId));
            for (int i = 0; v != null && i < v.size(); i++) {
                Object[] m = (Object[]) v.elementAt(i);
                ByteArrayInputStream in = new ByteArrayInputStream((byte[]) m[1]);
                StreamUtil.readBytes(in);
                int type = in.read();
                byte[] text = new unnamed.ByteObjectMap(in).findByTag(0);
                String said = type == 0 ? StringUtil.fromBytes(text) : type == 2 ? "Picture" : "PING!!!";
                lines.addElement((((Integer) m[0]).intValue() == 1 ? friend : u).nick() + ": " + said);
            }
        }
        return lines;
    }

    /** F.115: cnt g, g x {i32 friendId, cnt n, n x {u8 kind, b8 msgId, u8 type, Map}}, the last n of each friend. */
    private static byte[] queued(StandInServer.User u, int last) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(115);
        out.write(0);
        synchronized (u.state) {
            Hashtable log = (Hashtable) u.state.get(LOG);
            StreamUtil.writeCount(out, log == null ? 0 : log.size());
            for (java.util.Enumeration e = log == null ? null : log.keys(); e != null && e.hasMoreElements();) {
                Integer friend = (Integer) e.nextElement();
                Vector v = (Vector) log.get(friend);
                int from = Math.max(0, v.size() - last);
                StreamUtil.writeInt(out, friend.intValue());
                StreamUtil.writeCount(out, v.size() - from);
                for (int i = from; i < v.size(); i++) {
                    Object[] m = (Object[]) v.elementAt(i);
                    out.write(((Integer) m[0]).intValue());
                    out.write((byte[]) m[1]);
                }
            }
        }
        return out.toByteArray();
    }
}
