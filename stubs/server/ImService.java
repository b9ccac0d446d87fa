/*
 * A stand-in for the MORANGE server, for local runs and tests: the IM-accounts part (command IMSI 0x05, ImCodec).
 * The MORANGE server connects its users to other IM networks, outside servers that cannot be had here; this service
 * stands in for them, in memory. The networks and their accounts come from stubs/server/im.txt. Each MORANGE user keeps
 * a list of IM accounts (type, id, password; added through the page moim:AddAccount<t>); an account connects when that
 * password matches the file's; its roster is the other accounts of the same type in the file, less the ones deleted,
 * plus the ones whose friend request was accepted. A message to an IM contact goes to the MORANGE user who holds that
 * account connected.
 *
 * Records (ChatListItem): u8 type, b8 id, u8 n, n x {u8 tag, b8 value}; tags 4 nick, 3 status (0 offline, 1 online,
 * 2 away, 3 busy), 28 i32 flags (accounts: what the client offers for them), 29 [1] blocked by the viewer (contacts).
 * A header is a record with n = 0. All pushes go without a key.
 * C->S                                                  S->C
 *  6 list                                                6 {account records}
 *  34 network types                                      34 {u8 n, n x u8 type}
 *  18 {u8 type, cnt icon size}                           18 {u8 type, b8 label, b8 PNG icon (blank)}
 *  4 {account record, tag 3 = status} connect            4 {account, u8 0 ok | 1 no password | 2 wrong password} with the
 *                                                         key; when ok 2 {account, roster contacts}, 35 per waiting request;
 *                                                         the holders of accounts having it in their roster get 3
 *                                                         {their account, the contact}
 *  5 {account} disconnect, 11 {account} delete, 23 {account, u8 status}: the roster's holders get 3 as above
 *  1 {account, contact, b8 text}                         to the contact's holder: 1 {sender contact, its account, b8 text}
 *  21 {account, u8 state, cnt n, contacts} typing         to each contact's holder: 21 {its account, u8 state, cnt 1, sender}
 *  28 {account, cnt n, contacts} ping                    to each contact's holder: 28 {its account, cnt 1, sender}
 *  12 {account, b8 id} friend request                    to the holder of id: 35 {its account, requester} (on its connect
 *                                                         if it is not connected now)
 *  29 / 30 {account, b8 id} accept (both rosters get the other) / reject (the asker's roster loses the account);
 *  13 {account, b8 id} delete a contact from this roster (and its block);
 *  33 {account, b8 id, u8 1 block / 2 unblock}: the user gets 3 {account, contact with tag 29}; a blocked contact sees the
 *     account offline (told with 3) and its messages, typing and pings are dropped
 *                                                        10 {account, u8 3} the account was connected by another user
 * Pages (PageService hands moim: URLs here): moim:AddAccount<t> (form id, password), moim:EditAccount?accountId=
 * &accountType= (password form; links moim:RefreshAccountList, moim:DelAccount), moim:ShowHistory?myAccountType=
 * &myAccountId=&friendAccountId= (the messages of the two accounts), moim:MyProfile?accountId=&accountType= (its id,
 * nick and status).
 */
package server;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.Vector;

import javax.imageio.ImageIO;

import unnamed.PacketRecord;
import unnamed.StreamUtil;
import unnamed.StringUtil;

public class ImService implements StandInServer.Service, StandInServer.Listener {
    public static final int IMSI = 0x05;
    /** Account flags (tag 28): 1 my profile, 2 change status, 4 pictures, 8 files, 32 edit, 256 ping, 512 block, 1024 delete, 2048 add friend, 4096 history. */
    public static final int FLAGS = 1 | 2 | 4 | 8 | 32 | 256 | 512 | 1024 | 2048 | 4096;
    private static final String MINE = "im.accounts";
    /** Names of the statuses (tag 3). */
    private static final String[] STATUS = {"Offline", "Online", "Away", "Busy"};

    /** An account on one of the networks (a line of the file), and its state on that network. */
    static final class Account {
        final int type;
        final String id, password, nick;
        /** The session of the MORANGE user who has it connected, or null. */
        StandInServer.Session holder;
        int status;
        /** Ids of its contacts (null until first asked: the other accounts of the type), ids it blocks, ids asking to be added. */
        Vector roster;
        final Vector blocked = new Vector(), asking = new Vector();

        Account(int type, String id, String password, String nick) {
            this.type = type;
            this.id = id;
            this.password = password;
            this.nick = nick;
        }
    }

    private final StandInServer server;
    /** Networks offered: Object[] {Integer type, String label}. */
    private final Vector networks = new Vector();
    private final Vector accounts = new Vector();
    /** "type id id" (ids sorted) -> Vector of "sender: text" lines. */
    private final Hashtable history = new Hashtable();
    private byte[] icon;

    public ImService(StandInServer server) throws IOException {
        this.server = server;
        server.register(IMSI, this);
        server.addListener(this);
        BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream("stubs/server/im.txt"), "UTF-8"));
        try {
            for (String line; (line = r.readLine()) != null;) {
                String[] f = StringUtil.split(line, "\t");
                if (f.length > 2 && f[0].equals("network")) {
                    networks.addElement(new Object[] {Integer.valueOf(f[1]), f[2]});
                } else if (f.length > 3 && f[0].equals("account")) {
                    accounts.addElement(new Account(Integer.parseInt(f[1]), f[2], f[3], f.length > 4 ? f[4] : f[2]));
                }
            }
        } finally {
            r.close();
        }
    }

    // ---- the wire ----

    public synchronized void handle(StandInServer.Session from, PacketRecord p) throws IOException {
        InputStream in = p.stream;
        String key = p.getString((byte) 0);
        int type = in.read();
        StandInServer.User u = from.user;
        if (type == 6) {
            ByteArrayOutputStream out = packet(6);
            Vector mine = mine(u);
            for (int i = 0; i < mine.size(); i++) {
                String[] m = (String[]) mine.elementAt(i);
                accountRecord(out, from, Integer.parseInt(m[0]), m[1]);
            }
            from.send(IMSI, key, out.toByteArray());
            return;
        }
        if (type == 34) {
            ByteArrayOutputStream out = packet(34);
            out.write(networks.size());
            for (int i = 0; i < networks.size(); i++) {
                out.write(((Integer) ((Object[]) networks.elementAt(i))[0]).intValue());
            }
            from.send(IMSI, key, out.toByteArray());
            return;
        }
        if (type == 18) {
            int t = in.read();
            ByteArrayOutputStream out = packet(18);
            out.write(t);
            StreamUtil.writeBytes(out, StringUtil.toBytes(label(t)));
            StreamUtil.writeBytes(out, icon());
            from.send(IMSI, key, out.toByteArray());
            return;
        }
        int t = in.read();
        String id = StringUtil.fromBytes(StreamUtil.readBytes(in));
        Hashtable fields = new Hashtable();
        for (int n = in.read(); n > 0; n--) {
            int tag = in.read();
            fields.put(new Integer(tag), StreamUtil.readBytes(in));
        }
        String[] mine = mine(u, t, id);
        Account a = account(t, id);
        if (type == 4) {
            byte[] status = (byte[]) fields.get(new Integer(3));
            connect(from, key, t, id, mine, a, status == null || status.length == 0 ? 1 : status[0]);
            return;
        }
        if (type == 11) {
            if (a != null && a.holder == from) {
                disconnect(a);
            }
            mine(u).removeElement(mine);
            return;
        }
        if (a == null || a.holder != from) {
            return; // the user does not have that account connected
        }
        if (type == 5) {
            disconnect(a);
        } else if (type == 23) {
            a.status = in.read();
            tellRoster(a);
        } else if (type == 1) {
            String to = StringUtil.fromBytes(readHeader(in));
            String text = StringUtil.fromBytes(StreamUtil.readBytes(in));
            Account b = account(t, to);
            if (b != null) {
                lines(a, b).addElement(a.nick + ": " + text);
                if (b.holder != null && !b.blocked.contains(a.id)) {
                    ByteArrayOutputStream out = packet(1);
                    contactRecord(out, a, b);
                    header(out, b);
                    StreamUtil.writeBytes(out, StringUtil.toBytes(text));
                    b.holder.send(IMSI, null, out.toByteArray());
                }
            }
        } else if (type == 21 || type == 28) {
            int state = type == 21 ? in.read() : 0;
            for (int n = StreamUtil.readCount(in); n > 0; n--) {
                Account b = account(t, StringUtil.fromBytes(readHeader(in)));
                if (b != null && b.holder != null && !b.blocked.contains(a.id)) {
                    ByteArrayOutputStream out = packet(type);
                    header(out, b);
                    if (type == 21) {
                        out.write(state);
                    }
                    StreamUtil.writeCount(out, 1);
                    header(out, a);
                    b.holder.send(IMSI, null, out.toByteArray());
                }
            }
        } else {
            String other = StringUtil.fromBytes(StreamUtil.readBytes(in));
            Account b = account(t, other);
            if (b == null || b == a) {
                return;
            }
            if (type == 12) {
                addTo(b.asking, a.id);
                if (b.holder != null) {
                    request(b, a);
                }
            } else if (type == 29 && a.asking.removeElement(b.id)) {
                addTo(roster(a), b.id);
                addTo(roster(b), a.id);
                tell(a, b);
                tell(b, a);
            } else if (type == 30) {
                a.asking.removeElement(b.id);
                roster(b).removeElement(a.id);
            } else if (type == 13) {
                roster(a).removeElement(b.id);
                if (a.blocked.removeElement(b.id)) {
                    tell(b, a);
                }
            } else if (type == 33) {
                int flag = in.read();
                if (flag == 1) {
                    addTo(a.blocked, b.id);
                } else {
                    a.blocked.removeElement(b.id);
                }
                tell(a, b);
                tell(b, a);
            }
        }
    }

    /** IM.4: connects the account when the user has it with the file's password; answers with the request's key. */
    private void connect(StandInServer.Session from, String key, int t, String id, String[] mine, Account a, int status)
            throws IOException {
        int result = mine == null || mine[2].length() == 0 ? 1 : a == null || !a.password.equals(mine[2]) ? 2 : 0;
        if (result == 0) {
            if (a.holder != null && a.holder != from) {
                ByteArrayOutputStream out = packet(10);
                header(out, a);
                out.write(3);
                a.holder.send(IMSI, null, out.toByteArray());
            }
            a.holder = from;
            a.status = status;
        }
        ByteArrayOutputStream out = packet(4);
        accountRecord(out, from, t, id);
        out.write(result);
        from.send(IMSI, key, out.toByteArray());
        if (result != 0) {
            return;
        }
        out = packet(2);
        header(out, a);
        Vector roster = roster(a);
        for (int i = 0; i < roster.size(); i++) {
            contactRecord(out, account(a.type, (String) roster.elementAt(i)), a);
        }
        from.send(IMSI, null, out.toByteArray());
        for (int i = 0; i < a.asking.size(); i++) {
            request(a, account(a.type, (String) a.asking.elementAt(i)));
        }
        tellRoster(a);
    }

    private void disconnect(Account a) throws IOException {
        a.holder = null;
        tellRoster(a);
    }

    /** IM.35 to the holder of a: from asks to be added. */
    private void request(Account a, Account from) {
        ByteArrayOutputStream out = packet(35);
        header(out, a);
        contactRecord(out, from, a);
        a.holder.send(IMSI, null, out.toByteArray());
    }

    /** IM.3 to the holder of each account that has a in its roster: a as it sees it now. */
    private void tellRoster(Account a) {
        for (int i = 0; i < accounts.size(); i++) {
            Account b = (Account) accounts.elementAt(i);
            if (b != a && b.type == a.type && roster(b).contains(a.id)) {
                tell(b, a);
            }
        }
    }

    /** IM.3 to the holder of viewer (if connected): contact as viewer sees it. */
    private void tell(Account viewer, Account contact) {
        if (viewer.holder != null) {
            ByteArrayOutputStream out = packet(3);
            header(out, viewer);
            contactRecord(out, contact, viewer);
            viewer.holder.send(IMSI, null, out.toByteArray());
        }
    }

    public void onLogin(StandInServer.Session s) {
    }

    /** The user went offline: so do the accounts that session held. */
    public synchronized void onLogout(StandInServer.Session s) {
        for (int i = 0; i < accounts.size(); i++) {
            Account a = (Account) accounts.elementAt(i);
            if (a.holder == s) {
                a.holder = null;
                tellRoster(a);
            }
        }
    }

    // ---- records ----

    private static ByteArrayOutputStream packet(int type) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(type);
        return out;
    }

    private static byte[] readHeader(InputStream in) throws IOException {
        in.read();
        byte[] id = StreamUtil.readBytes(in);
        for (int n = in.read(); n > 0; n--) {
            in.read();
            StreamUtil.readBytes(in);
        }
        return id;
    }

    private static void header(ByteArrayOutputStream out, Account a) {
        record(out, a.type, a.id, new Object[0]);
    }

    /** The user's account as the user sees it: nick, status, flags. */
    private void accountRecord(ByteArrayOutputStream out, StandInServer.Session s, int t, String id) {
        Account a = account(t, id);
        int status = a != null && a.holder == s ? a.status : 0;
        record(out, t, id, new Object[] {4, a == null ? id : a.nick, 3, new byte[] {(byte) status}, 28,
            StreamUtil.intToBytes(FLAGS)});
    }

    /** Contact c as viewer sees it: offline unless connected and not blocking viewer; tag 29 = viewer blocks it. */
    private static void contactRecord(ByteArrayOutputStream out, Account c, Account viewer) {
        int status = c.holder != null && !c.blocked.contains(viewer.id) ? c.status : 0;
        record(out, c.type, c.id, new Object[] {4, c.nick, 3, new byte[] {(byte) status}, 29,
            new byte[] {(byte) (viewer.blocked.contains(c.id) ? 1 : 0)}});
    }

    private static void record(ByteArrayOutputStream out, int type, String id, Object[] fields) {
        try {
            out.write(type);
            StreamUtil.writeBytes(out, StringUtil.toBytes(id));
            out.write(fields.length / 2);
            for (int i = 0; i < fields.length; i += 2) {
                out.write(((Integer) fields[i]).intValue());
                Object v = fields[i + 1];
                StreamUtil.writeBytes(out, v instanceof String ? StringUtil.toBytes((String) v) : (byte[]) v);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** A blank 24 x 24 PNG, the icon of every network. */
    private byte[] icon() throws IOException {
        if (icon == null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(24, 24, BufferedImage.TYPE_INT_ARGB), "png", out);
            icon = out.toByteArray();
        }
        return icon;
    }

    // ---- state ----

    private String label(int type) {
        for (int i = 0; i < networks.size(); i++) {
            Object[] n = (Object[]) networks.elementAt(i);
            if (((Integer) n[0]).intValue() == type) {
                return (String) n[1];
            }
        }
        return "";
    }

    private Account account(int type, String id) {
        for (int i = 0; i < accounts.size(); i++) {
            Account a = (Account) accounts.elementAt(i);
            if (a.type == type && a.id.equalsIgnoreCase(id)) {
                return a;
            }
        }
        return null;
    }

    private Vector roster(Account a) {
        if (a.roster == null) {
            a.roster = new Vector();
            for (int i = 0; i < accounts.size(); i++) {
                Account b = (Account) accounts.elementAt(i);
                if (b != a && b.type == a.type) {
                    a.roster.addElement(b.id);
                }
            }
        }
        return a.roster;
    }

    private static void addTo(Vector v, String id) {
        if (!v.contains(id)) {
            v.addElement(id);
        }
    }

    private Vector lines(Account a, Account b) {
        String k = a.type + " " + (a.id.compareTo(b.id) < 0 ? a.id + " " + b.id : b.id + " " + a.id);
        Vector v = (Vector) history.get(k);
        if (v == null) {
            history.put(k, v = new Vector());
        }
        return v;
    }

    /** The user's IM accounts: String[] {type, id, password}. */
    private static Vector mine(StandInServer.User u) {
        Vector v = (Vector) u.state.get(MINE);
        if (v == null) {
            u.state.put(MINE, v = new Vector());
        }
        return v;
    }

    private static String[] mine(StandInServer.User u, int type, String id) {
        Vector v = mine(u);
        for (int i = 0; i < v.size(); i++) {
            String[] m = (String[]) v.elementAt(i);
            if (m[0].equals(String.valueOf(type)) && m[1].equalsIgnoreCase(id)) {
                return m;
            }
        }
        return null;
    }

    // ---- pages (PageService passes the moim: ones here) ----

    /** The page at url ("moim:...") for u, with a note on top; null if there is none. */
    synchronized byte[] page(StandInServer.User u, String url, String note) throws IOException {
        int q = url.indexOf('?');
        String path = q < 0 ? url : url.substring(0, q);
        Hashtable query = query(q < 0 ? "" : url.substring(q + 1));
        PageService.Page page;
        if (path.startsWith("moim:AddAccount")) {
            String t = path.substring("moim:AddAccount".length());
            page = new PageService.Page("Add " + label(Integer.parseInt("0" + t)) + " account")
                .field("add", "id", "Account ID", "").field("add", "password", "Password", "")
                .button("add", "Add", "moim:AddAccount" + t);
        } else if (path.equals("moim:EditAccount")) {
            String t = (String) query.get("accountType"), id = (String) query.get("accountId");
            page = new PageService.Page("Edit account").text("Account ID: " + id)
                .field("edit", "password", "Password", "")
                .button("edit", "Save", "moim:EditAccount?accountType=" + t + "\taccountId=" + id).rule()
                .link("Refresh the account list", "moim:RefreshAccountList")
                .link("Delete this account", "moim:DelAccount?AccountType=" + t + "\tAccountID=" + id);
        } else if (path.equals("moim:ShowHistory")) {
            int t = Integer.parseInt("0" + query.get("myAccountType"));
            Account a = account(t, (String) query.get("myAccountId"));
            Account b = account(t, (String) query.get("friendAccountId"));
            page = new PageService.Page("History");
            Vector lines = a == null || b == null || mine(u, t, a.id) == null ? new Vector() : lines(a, b);
            for (int i = 0; i < lines.size(); i++) {
                page.text((String) lines.elementAt(i));
            }
            if (lines.isEmpty()) {
                page.text("No messages.");
            }
        } else if (path.equals("moim:MyProfile")) {
            String id = (String) query.get("accountId");
            Account a = account(Integer.parseInt("0" + query.get("accountType")), id);
            page = new PageService.Page("My Profile").text("Account ID: " + id)
                .text("Nickname: " + (a == null ? id : a.nick))
                .text("Status: " + STATUS[a != null && a.holder != null && a.holder.user == u ? a.status : 0]);
        } else {
            return null;
        }
        return page.note(note).bytes();
    }

    /** A form of a moim: page sent to action: adds the account or sets its password; answers with a page. */
    synchronized byte[] submit(StandInServer.User u, String action, Hashtable fields) throws IOException {
        String password = StringUtil.orEmpty((String) fields.get("password")).trim();
        if (action.startsWith("moim:AddAccount")) {
            int t = Integer.parseInt("0" + action.substring("moim:AddAccount".length()));
            String id = StringUtil.orEmpty((String) fields.get("id")).trim();
            if (id.length() == 0 || label(t).length() == 0) {
                return page(u, action, "Enter the account ID.");
            }
            String[] m = mine(u, t, id);
            if (m == null) {
                mine(u).addElement(new String[] {String.valueOf(t), id, password});
            } else {
                m[2] = password;
            }
            return new PageService.Page("Account added").text(label(t) + " account " + id + " added.")
                .link("Show my accounts", "moim:RefreshAccountList").bytes();
        }
        if (action.startsWith("moim:EditAccount")) {
            Hashtable query = query(action.substring(action.indexOf('?') + 1));
            String[] m = mine(u, Integer.parseInt("0" + query.get("accountType")), (String) query.get("accountId"));
            if (m != null) {
                m[2] = password;
            }
            return page(u, action, m == null ? "No such account." : "Password saved.");
        }
        return null;
    }

    /** Query parameters, separated by TAB or &amp;, URL-decoded. */
    private static Hashtable query(String q) throws IOException {
        Hashtable h = new Hashtable();
        String[] parts = StringUtil.split(StringUtil.replace(q, "&", "\t"), "\t");
        for (int i = 0; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            if (eq > 0) {
                h.put(parts[i].substring(0, eq), URLDecoder.decode(parts[i].substring(eq + 1), "UTF-8"));
            }
        }
        return h;
    }
}
