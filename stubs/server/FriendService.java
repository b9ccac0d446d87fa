/*
 * A stand-in for the MORANGE server, for local runs and tests: the friends part (command MCSI 0x0E, FriendCodec),
 * everything kept in memory (on each User's state).
 *
 * A friend record is {u8 8, i32 id, b8 name, u8 n, n x {u8 tag, blk value}}: 3 presence as the viewer sees it ("0" off,
 * "1" online, "2" away, "3" busy), 4 nick, 26 i32 capabilities, 27 PIN, 28 [1] blocked by the viewer.
 * A friend is online while logged in, not invisible, and not blocking the viewer; every change is pushed (F.102, no
 * key) to the friends online.
 * F.104 -> F.106 own record.   F.101 -> F.102 {i32 n, records} with the request's key.
 * F.105 {b8 PIN} -> F.105 {u8 result, record of the PIN, [b8 text]}: 1 request sent, 2 not a valid PIN, 3 already in the
 *      list, 4 yourself. A request both ways makes the friendship (both users, pushed to both); a pending request is
 *      counted by req:getReqs and the asked user is told with S18.18 {1} (fetch the requests).
 * F.8 {i32 id} removes the friendship for both (the other is told with F.103 {u8 1, i32 id}).
 * F.107 / F.108 {i32 id} block / unblock: the user gets the friend's record again (tag 28), the friend sees the user off.
 * F.110 {record with tag 3 '1' online, '2' away, '3' busy, '4' invisible}: my status, pushed to the friends; F.106 again.
 * F.111 / F.114 {b8 name}: the chat-list menu entries and the public-group links of stubs/server/friends.txt
 *      (F.111 {u8 n, n x {b8 label, blk url, u8 0}}, F.114 {u8 n, n x attribute record: 1 title, 2 subtitle, 8 url}).
 * Web API (answered through the page service, see web()): GetFriends, getReqs, addfriendby, MarkInvited; a number
 * that is not a member is kept as an invitation (GetFriends "friends") and the user told with S18.18 {2}.
 * Users file column 4 = the user's mobile number (addfriendby).
 */
package server;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.PacketRecord;
import unnamed.StreamUtil;
import unnamed.StringUtil;

public class FriendService implements StandInServer.Service, StandInServer.Listener {
    public static final int MCSI = 0x0E;
    /** Capabilities of every friend (tag 26): 1 picture, 2 file, 4 ping, 8 receipts. */
    public static final int CAPS = 15;
    private static final String FRIENDS = "friends.list", ASKED = "friends.asked", BLOCKED = "friends.blocked",
            STATUS = "friends.status", INVITED = "friends.invited";

    private final StandInServer server;
    /** Chat-list menu entries, String[] {label, url}. */
    public final Vector menu = new Vector();
    /** Public-group links, String[] {title, subtitle, url}. */
    public final Vector links = new Vector();

    public FriendService(StandInServer server) throws IOException {
        this.server = server;
        server.register(MCSI, this);
        server.addListener(this);
        File file = new File("stubs/server/friends.txt");
        if (file.exists()) {
            BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            try {
                for (String line; (line = r.readLine()) != null;) {
                    String[] f = StringUtil.split(line, "\t");
                    if (f.length > 2 && f[0].equals("menu")) {
                        menu.addElement(new String[] {f[1], f[2]});
                    } else if (f.length > 3 && f[0].equals("link")) {
                        links.addElement(new String[] {f[1], f[2], f[3]});
                    }
                }
            } finally {
                r.close();
            }
        }
    }

    // ---- the state other services use ----

    public synchronized boolean areFriends(StandInServer.User a, StandInServer.User b) {
        return list(a, FRIENDS).contains(new Integer(b.id));
    }

    /** The friends of a user (Users, in the order they were made). */
    public synchronized Vector friendsOf(StandInServer.User a) {
        Vector ids = list(a, FRIENDS), v = new Vector();
        for (int i = 0; i < ids.size(); i++) {
            v.addElement(server.user(((Integer) ids.elementAt(i)).intValue()));
        }
        return v;
    }

    /** The users who asked u to be their friend, not answered yet (a copy). */
    public synchronized Vector requestsTo(StandInServer.User u) {
        Vector ids = list(u, ASKED), v = new Vector();
        for (int i = 0; i < ids.size(); i++) {
            v.addElement(server.user(((Integer) ids.elementAt(i)).intValue()));
        }
        return v;
    }

    /** True if a blocks b. */
    public synchronized boolean blocks(StandInServer.User a, StandInServer.User b) {
        return list(a, BLOCKED).contains(new Integer(b.id));
    }

    // ---- packets ----

    public void handle(StandInServer.Session from, PacketRecord p) throws IOException {
        InputStream in = p.stream;
        String key = p.getString((byte) 0);
        int type = in.read();
        in.read(); // flag byte
        StandInServer.User me = from.user;
        switch (type) {
        case 104:
            from.send(MCSI, key, packet(106, record(me, me)));
            return;
        case 101:
            from.send(MCSI, key, friendList(me));
            return;
        case 105:
            from.send(MCSI, key, add(me, StringUtil.fromBytes(StreamUtil.readBytes(in))));
            return;
        case 8:
            remove(me, server.user(StreamUtil.readInt(in)));
            return;
        case 107:
        case 108:
            block(me, server.user(StreamUtil.readInt(in)), type == 107);
            return;
        case 110:
            status(me, in);
            from.send(MCSI, null, packet(106, record(me, me)));
            return;
        case 111:
            from.send(MCSI, key, menu());
            return;
        case 114:
            from.send(MCSI, key, links());
            return;
        default:
            // 112 logout, 118 (no list shown yet), 5, 109, 117: nothing to answer
        }
    }

    private synchronized byte[] friendList(StandInServer.User me) throws IOException {
        Vector friends = friendsOf(me);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        StreamUtil.writeInt(body, friends.size());
        for (int i = 0; i < friends.size(); i++) {
            body.write(record((StandInServer.User) friends.elementAt(i), me));
        }
        return packet(102, body.toByteArray());
    }

    /** F.105 and addfriendby: the result code (1 sent, 2 not a valid PIN, 3 already in the list, 4 yourself). */
    synchronized int request(StandInServer.User me, StandInServer.User other) throws IOException {
        if (other == null) {
            return 2;
        }
        if (other == me) {
            return 4;
        }
        if (areFriends(me, other)) {
            return 3;
        }
        Integer otherId = new Integer(other.id), myId = new Integer(me.id);
        if (list(me, ASKED).removeElement(otherId)) {
            list(me, FRIENDS).addElement(otherId);
            list(other, FRIENDS).addElement(myId);
            push(me, other);
            push(other, me);
            tell(me, 1);
        } else if (!list(other, ASKED).contains(myId)) {
            list(other, ASKED).addElement(myId);
            tell(other, 1);
        }
        return 1;
    }

    private byte[] add(StandInServer.User me, String pin) throws IOException {
        StandInServer.User other = null;
        for (int i = 0; i < server.users().size(); i++) {
            StandInServer.User u = (StandInServer.User) server.users().elementAt(i);
            if (u.pin().equals(pin)) {
                other = u;
            }
        }
        int result = request(me, other);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(result);
        if (other == null) {
            body.write(8);
            StreamUtil.writeInt(body, 0);
            StreamUtil.writeBytes(body, null);
            body.write(1);
            field(body, 27, StringUtil.toBytes(pin));
        } else {
            body.write(record(other, me));
        }
        return packet(105, body.toByteArray());
    }

    private synchronized void remove(StandInServer.User me, StandInServer.User other) throws IOException {
        if (other == null) {
            return;
        }
        Integer otherId = new Integer(other.id), myId = new Integer(me.id);
        list(me, FRIENDS).removeElement(otherId);
        list(me, BLOCKED).removeElement(otherId);
        if (list(other, FRIENDS).removeElement(myId)) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write(1);
            StreamUtil.writeInt(body, me.id);
            send(other, packet(103, body.toByteArray()));
        }
    }

    private synchronized void block(StandInServer.User me, StandInServer.User other, boolean on) throws IOException {
        if (other == null || !areFriends(me, other)) {
            return;
        }
        list(me, BLOCKED).removeElement(new Integer(other.id));
        if (on) {
            list(me, BLOCKED).addElement(new Integer(other.id));
        }
        push(other, me);
        push(me, other);
    }

    /** F.110: a record whose tag 3 is the status digit. */
    private synchronized void status(StandInServer.User me, InputStream in) throws IOException {
        in.read();
        StreamUtil.readInt(in);
        StreamUtil.readBytes(in);
        for (int n = in.read(); n > 0; n--) {
            int tag = in.read();
            byte[] value = StreamUtil.readBlock(in);
            if (tag == 3 && value.length == 1 && value[0] >= '1' && value[0] <= '4') {
                me.state.put(STATUS, new Integer(value[0] - '0'));
            }
        }
        Vector friends = friendsOf(me);
        for (int i = 0; i < friends.size(); i++) {
            push(me, (StandInServer.User) friends.elementAt(i));
        }
    }

    public void onLogin(StandInServer.Session s) {
        presence(s.user);
    }

    public void onLogout(StandInServer.Session s) {
        presence(s.user);
    }

    private synchronized void presence(StandInServer.User u) {
        Vector friends = friendsOf(u);
        for (int i = 0; i < friends.size(); i++) {
            try {
                push(u, (StandInServer.User) friends.elementAt(i));
            } catch (IOException e) {
                // not written: the friend is gone
            }
        }
    }

    /** Sends the friend's record, as the viewer sees it, to the viewer if online. */
    private void push(StandInServer.User friend, StandInServer.User viewer) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        StreamUtil.writeInt(body, 1);
        body.write(record(friend, viewer));
        send(viewer, packet(102, body.toByteArray()));
    }

    /** S18.18 {i32 bits}: the client fetches again 1 its friend requests (req:getReqs), 2 its invitations (GetFriends). */
    private void tell(StandInServer.User u, int bits) throws IOException {
        StandInServer.Session s = server.session(u.name);
        if (s != null) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write(18);
            StreamUtil.writeInt(body, bits);
            s.send(18, null, body.toByteArray());
        }
    }

    private void send(StandInServer.User u, byte[] payload) {
        StandInServer.Session s = server.session(u.name);
        if (s != null) {
            s.send(MCSI, null, payload);
        }
    }

    /** The presence digit of u as the viewer sees it (the user's own status for himself, invisible = "0"). */
    private int presence(StandInServer.User u, StandInServer.User viewer) {
        Integer status = (Integer) u.state.get(STATUS);
        int digit = status == null ? 1 : status.intValue();
        if (digit == 4 || u != viewer && (server.session(u.name) == null || blocks(u, viewer))) {
            return 0;
        }
        return digit;
    }

    private byte[] record(StandInServer.User u, StandInServer.User viewer) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(8);
        StreamUtil.writeInt(out, u.id);
        StreamUtil.writeBytes(out, StringUtil.toBytes(u.name));
        out.write(5);
        field(out, 3, StringUtil.toBytes(String.valueOf(presence(u, viewer))));
        field(out, 4, StringUtil.toBytes(u.nick()));
        field(out, 26, StreamUtil.intToBytes(CAPS));
        field(out, 27, StringUtil.toBytes(u.pin()));
        field(out, 28, new byte[] {(byte) (blocks(viewer, u) ? 1 : 0)});
        return out.toByteArray();
    }

    private static void field(ByteArrayOutputStream out, int tag, byte[] value) throws IOException {
        out.write(tag);
        StreamUtil.writeBlock(out, value);
    }

    private static byte[] packet(int type, byte[] body) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(type);
        out.write(0);
        out.write(body);
        return out.toByteArray();
    }

    private byte[] menu() throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(menu.size());
        for (int i = 0; i < menu.size(); i++) {
            String[] m = (String[]) menu.elementAt(i);
            StreamUtil.writeBytes(body, StringUtil.toBytes(m[0]));
            StreamUtil.writeBlock(body, StringUtil.toBytes(m[1]));
            body.write(0);
        }
        return packet(111, body.toByteArray());
    }

    private byte[] links() throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(links.size());
        for (int i = 0; i < links.size(); i++) {
            String[] l = (String[]) links.elementAt(i);
            body.write(3);
            body.write(1);
            StreamUtil.writeBytes(body, StringUtil.toBytes(l[0]));
            body.write(2);
            StreamUtil.writeBytes(body, StringUtil.toBytes(l[1]));
            body.write(8);
            StreamUtil.writeBytes(body, StringUtil.toBytes(l[2]));
        }
        return packet(114, body.toByteArray());
    }

    private static Vector list(StandInServer.User u, String name) {
        synchronized (u.state) {
            Vector v = (Vector) u.state.get(name);
            if (v == null) {
                u.state.put(name, v = new Vector());
            }
            return v;
        }
    }

    // ---- web API ----

    /**
     * The text answer (JSON) of a web request of the friend jobs, or null if the URL is not one of them:
     * momatrix:JASONAPI/GetFriends (SMS templates; "friends" = the numbers the user invited, to invite again),
     * req:getReqs (the count of friend requests to the user), matrix:addfriendby (username = a mobile number:
     * result 0 request sent, 1 not a member (the client invites by SMS), 2 with a message otherwise),
     * momatrix:JASONAPI/MarkInvited (invitee = a number invited by SMS).
     */
    public String web(StandInServer.User u, String url) throws IOException {
        Hashtable q = query(url);
        if (url.startsWith("momatrix:JASONAPI/GetFriends")) {
            StringBuffer s = new StringBuffer("{\"key\":\"GetFriends\",\"hash\":\"\",\"friends\":[");
            Vector invited = list(u, INVITED);
            synchronized (invited) {
                for (int i = 0; i < invited.size(); i++) {
                    s.append(i > 0 ? "," : "").append("{\"mobile\":").append(quote((String) invited.elementAt(i)))
                            .append(",\"flags\":0}");
                }
            }
            return s.append("],\"template\":").append(quote("Hi %INVITEE%, %ME% invites you to %PROD%."))
                    .append(",\"no_name_template\":").append(quote("%ME% invites you to %PROD%.")).append("}").toString();
        }
        if (url.startsWith("req:getReqs")) {
            int n = list(u, ASKED).size();
            return "{\"key\":\"getReqs\",\"hash\":\"" + n + "\",\"count\":" + n + "}";
        }
        if (url.startsWith("matrix:addfriendby")) {
            String mobile = (String) q.get("username");
            StandInServer.User other = null;
            for (int i = 0; i < server.users().size(); i++) {
                StandInServer.User c = (StandInServer.User) server.users().elementAt(i);
                if (c.field(4).length() > 0 && c.field(4).equals(mobile)) {
                    other = c;
                }
            }
            if (other == null) {
                Vector invited = list(u, INVITED);
                if (!invited.contains(mobile)) {
                    invited.addElement(mobile);
                }
                tell(u, 2);
                return "{\"result\":1}";
            }
            int result = request(u, other);
            return result == 1 ? "{\"result\":0}" : "{\"result\":2,\"message\":"
                    + quote(result == 3 ? "This friend is already in your list." : "It's yourself!") + "}";
        }
        if (url.startsWith("momatrix:JASONAPI/MarkInvited")) {
            return "{\"result\":0}";
        }
        return null;
    }

    private static Hashtable query(String url) {
        Hashtable q = new Hashtable();
        int at = url.indexOf('?');
        String[] pairs = StringUtil.split(at < 0 ? "" : url.substring(at + 1), "&");
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            if (eq > 0) {
                q.put(pairs[i].substring(0, eq), decode(pairs[i].substring(eq + 1)));
            }
        }
        return q;
    }

    private static String decode(String s) {
        try {
            return java.net.URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String quote(String s) {
        StringBuffer b = new StringBuffer("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                b.append('\\');
            }
            b.append(c);
        }
        return b.append('"').toString();
    }
}
