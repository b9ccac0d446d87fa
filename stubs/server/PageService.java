/*
 * A stand-in for the MORANGE server, for local runs and tests: the web/app service (command 0x10, WebCodec),
 * everything kept in memory. It answers the client's page requests with pages in FormPage's byte format, made
 * from the server's own data: the users file and what the users have done here (kept in User.state).
 *
 * Requests (WebCodec, answered with the same type and the request key):
 *   1 page {url, baseUrl}      -> 1 {byte[] page}, or 10 {message} for a URL it does not serve
 *   2 submit {byte[] form}     -> 2 {byte[] page} (FormPage.writeSubmit: b8 action, b8 method, attribute record,
 *                                 then b8 name / b8 value pairs of the form's fields)
 *   5 data {pageUrl, url, i}   -> 5 {url, bytes or null}: feed pictures (FeedService.data), kept files (FileService)
 *   11 / 15 {name, url, body}  -> 11 {text} / 15 {name, text}: the friends' web API (FriendService.web), "" if none
 *   12 {url, args}             -> 12 {Byte 0, ...} / 14 {Byte 3}: script file transfers (see transfer)
 *   3 cancel, 50 push not handled: nothing
 * Push: 50 {PushRecord key, kind 1, title, URL, "", no script} when a user recommends MORANGE to an online user.
 * Page = flag byte 0, page attributes {2 title}, items: u8 item type + attribute record (PageItem.readFrom):
 * text 1 {2 text, 81 style 3 = own line, 86 link}, rule 2, button 5 {1 label, 5/6 size, 9 value, 10 method,
 * 86 action, 87 form}, text field 6 {1 name, 2 value, 3 label, 80 name, 87 form}, row 101 {21 title, 6 value},
 * tab bar 111 {1 selected, 2 tab {1 label, 2 URL}}. A form = the fields and the button with the same 87.
 *
 * Pages: mohomepage:ShowHomeTabs (tabs: chat list, news feed), setting:AccountInfo (nickname form; files link),
 * setting:PrivacySettings (switches), setting:SocialSetting (status form, people), setting:HelpPage (FAQ, links),
 * setting:TellAFriend (form; the friend gets a push), mochat:ViewFriendHomepage?userId=N (profile),
 * mochat:SearchForFriends (form), req:Recommendations (friends of friends), req:ShowRequests (friend requests to
 * the user, each with an Accept link: ?accept=userId), moemail:MailTo?address (form) and
 * moemail:Inbox (mail between users), http://local.test/faq[?q=N] (help site); moeventfeed: actions (FeedService).
 */
package server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.PacketRecord;
import unnamed.ServiceMessage;
import unnamed.WebCodec;
import unnamed.StreamUtil;
import unnamed.StringUtil;

public class PageService implements StandInServer.Service {
    public static final int W = 0x10;
    public static final String HOME = "mohomepage:ShowHomeTabs";
    public static final String SITE = "http://local.test/";
    /** Tabs of the home page: label, URL of the local screen that fills the tab. */
    static final String[][] TABS = {{"Chat", "moim:ShowAllContacts"}, {"News", "moeventfeed:ShowMain"}};
    /** The help site: question, answer. */
    static final String[][] FAQ = {
        {"How do I add a friend?", "Open the chat list, choose Add Friend and enter your friend's PIN."},
        {"Where is my PIN?", "Settings, Account Info shows your PIN."},
        {"How do I change the font size?", "Settings, General Settings, Font size."}};
    /** Privacy switches: state key, label. */
    static final String[][] PRIVACY = {{"online", "Show when I am online"}, {"pin", "Let people find me by PIN"}};

    private final StandInServer server;
    private int pushes;
    /** Services that answer some requests (set by them or by whoever starts the server); null = none. */
    public FeedService feed;
    public FriendService friends;
    public FileService files;
    /** The chat history page (mochat:ShowHistory?friendId=N); set by whoever makes the ChatService. */
    public ChatService chat;
    /** The IM account pages (moim:...); set by whoever makes the ImService. */
    public ImService im;

    public PageService(StandInServer server) {
        this.server = server;
        server.register(W, this);
    }

    public void handle(StandInServer.Session from, PacketRecord p) throws IOException {
        String key = p.getString((byte) 0);
        ServiceMessage request = new WebCodec().readFrom(p.stream);
        Vector args = request.children;
        Vector answer = new Vector();
        int type = request.type;
        if (type == 1) {
            String url = (String) args.elementAt(0);
            byte[] page = feed == null ? null : feed.page(from.user, url);
            page = page != null ? page : page(from.user, url, null);
            page = page != null || files == null ? page : files.page(from.user, url);
            if (page == null) {
                type = 10;
                answer.addElement("Page not found: " + url);
            } else {
                answer.addElement(page);
            }
        } else if (type == 2) {
            answer.addElement(submit(from.user, (byte[]) args.elementAt(0)));
        } else if (type == 5) {
            String url = (String) args.elementAt(1);
            byte[] data = feed == null ? null : feed.data(from.user, url);
            answer.addElement(url);
            answer.addElement(data != null || files == null ? data : files.fetch(url));
        } else if (type == 11 || type == 15) {
            String text = friends == null ? null : friends.web(from.user, (String) args.elementAt(1));
            if (type == 15) {
                answer.addElement(args.elementAt(0));
            }
            answer.addElement(StringUtil.orEmpty(text));
        } else if (type == 12) {
            transfer((Vector) args.elementAt(1), answer);
            type = answer.size() == 1 && ((Byte) answer.elementAt(0)).byteValue() != 0 ? 14 : 12;
        } else {
            return;
        }
        from.send(W, key, bytes(new WebCodec().set((byte) type, answer)));
    }

    /**
     * W.12 file transfer of a page script: upload {key, id, name, Integer size, Integer offset, byte[] data} (the
     * whole file) kept by the file service; download {url, Integer offset, Integer length} of a kept file.
     * Answer {Byte 0 [, Integer size, byte[] chunk]}, or {Byte 3} (answered as 14) when there is nothing to do it with.
     */
    private void transfer(Vector a, Vector answer) {
        byte[] data = files == null || a.size() != 3 ? null : files.fetch((String) a.elementAt(0));
        if (files != null && a.size() == 6) {
            files.keep((String) a.elementAt(2), (byte[]) a.elementAt(5));
            answer.addElement(new Byte((byte) 0));
        } else if (data != null) {
            int from = Math.min(data.length, ((Integer) a.elementAt(1)).intValue());
            int n = Math.min(data.length - from, ((Integer) a.elementAt(2)).intValue());
            byte[] chunk = new byte[n];
            System.arraycopy(data, from, chunk, 0, n);
            answer.addElement(new Byte((byte) 0));
            answer.addElement(new Integer(data.length));
            answer.addElement(chunk);
        } else {
            answer.addElement(new Byte((byte) 3));
        }
    }

    private static byte[] bytes(ServiceMessage r) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        r.writeTo(out);
        return out.toByteArray();
    }

    /** The page at url for user u, with a note on top (the answer to a form); null if there is none. */
    byte[] page(StandInServer.User u, String url, String note) throws IOException {
        url = local(url);
        String path = url;
        Hashtable query = new Hashtable();
        int q = url.indexOf('?');
        if (q >= 0) {
            path = url.substring(0, q);
            StringUtil.parseParams(url.substring(q + 1), query, "\t");
        }
        Page page;
        if (path.equals(HOME)) {
            page = new Page(null).tabs(TABS);
        } else if (path.equals("setting:AccountInfo")) {
            page = new Page("Account Info").text("Username: " + u.name).text("PIN: " + u.pin()).rule()
                .field("acct", "nick", "Nickname", u.nick()).button("acct", "Save", "setting:AccountInfo").rule()
                .link("Privacy Settings", "_:setting:PrivacySettings").link("Shared files", "_:files:Shared");
        } else if (path.equals("setting:PrivacySettings")) {
            String flip = (String) query.get("toggle");
            if (flip != null) {
                privacy(u).put(flip, on(u, flip) ? "0" : "1");
            }
            page = new Page("Privacy Settings");
            for (int i = 0; i < PRIVACY.length; i++) {
                page.text(PRIVACY[i][1] + ": " + (on(u, PRIVACY[i][0]) ? "Yes" : "No"))
                    .link("Change", "?toggle=" + PRIVACY[i][0]);
            }
        } else if (path.equals("setting:SocialSetting")) {
            page = new Page("Social Settings").field("social", "status", "My status", status(u))
                .button("social", "Save", "setting:SocialSetting").rule().text("People on MORANGE:");
            for (int i = 0; i < server.users().size(); i++) {
                StandInServer.User other = (StandInServer.User) server.users().elementAt(i);
                if (other != u) {
                    page.link(other.nick(), "moapp:mochat:ViewFriendHomepage?userId=" + other.id);
                }
            }
        } else if (path.equals("setting:HelpPage")) {
            page = new Page("FAQ");
            for (int i = 0; i < FAQ.length; i++) {
                page.text(FAQ[i][0]);
            }
            page.rule().row("Version", "$:VER").row("Phone", "$:PHONE_MODEL").link("Answers on the help site", SITE + "faq").link("Home", "mohomepage:GoHome").link("Show the home tabs", HOME)
                .link("Reload the home page", "mohomepage:Refresh?force=1")
                .link("Call us: callto:" + server.user(1).name, "callto:" + server.user(1).name);
        } else if (path.equals("setting:TellAFriend")) {
            page = new Page("Tell a Friend").text("Recommend MORANGE to a friend who uses it: they get your invitation.")
                .field("tell", "to", "Username or PIN", "").button("tell", "Send", "setting:TellAFriend");
            page.link("Friends not on MORANGE: my phone book", "_:phonebook:Main"); // PhoneBookService
            Vector sent = list(u, "page.told");
            for (int i = 0; i < sent.size(); i++) {
                page.text("Told: " + sent.elementAt(i));
            }
        } else if (path.equals("mochat:ShowHistory") && chat != null) {
            Vector lines = chat.history(u, Integer.parseInt("0" + query.get("friendId")));
            page = new Page("History");
            for (int i = 0; i < lines.size(); i++) {
                page.text((String) lines.elementAt(i));
            }
        } else if (path.equals("mochat:ViewFriendHomepage")) {
            StandInServer.User f = server.user(Integer.parseInt("0" + query.get("userId")));
            if (f == null) {
                return null;
            }
            boolean online = server.session(f.name) != null && on(f, "online") && (friends == null || !friends.blocks(f, u));
            page = new Page(f.nick()).text("Username: " + f.name).text("PIN: " + (on(f, "pin") ? f.pin() : "hidden"))
                .text(online ? "Online" : "Offline").text("Status: " + status(f))
                .link("Send an e-mail", "moemail:MailTo?" + f.name + "@local.test");
        } else if (path.equals("mochat:SearchForFriends") || path.equals("req:Recommendations")) {
            String find = StringUtil.orEmpty((String) query.get("find")).toLowerCase();
            boolean search = path.equals("mochat:SearchForFriends");
            page = search ? new Page("Find People").field("find", "find", "Name or PIN", find)
                .button("find", "Search", "mochat:SearchForFriends") : new Page("Friends you may know");
            for (int i = 0; i < server.users().size(); i++) {
                StandInServer.User other = (StandInServer.User) server.users().elementAt(i);
                if (other != u && (search ? find.length() > 0 && (other.nick().toLowerCase().indexOf(find) >= 0
                        || other.name.indexOf(find) >= 0 || on(other, "pin") && other.pin().equals(find)) : known(u, other))) {
                    page.link(other.nick(), "moapp:mochat:ViewFriendHomepage?userId=" + other.id);
                }
            }
        } else if (path.equals("req:ShowRequests") && friends != null) {
            Vector asked = friends.requestsTo(u);
            StandInServer.User f = server.user(Integer.parseInt("0" + StringUtil.orEmpty((String) query.get("accept"))));
            if (f != null && asked.removeElement(f)) {
                friends.request(u, f);
                note = "You and " + f.nick() + " are friends now.";
            }
            page = new Page("Friend Requests");
            for (int i = 0; i < asked.size(); i++) {
                StandInServer.User other = (StandInServer.User) asked.elementAt(i);
                page.text(other.nick() + " (PIN " + other.pin() + ")").link("Accept " + other.nick(), "?accept=" + other.id);
            }
            if (asked.isEmpty()) {
                page.text("No friend requests.");
            }
        } else if (path.equals("moemail:MailTo")) {
            page = new Page("New e-mail").field("mail", "to", "To", q < 0 ? "" : url.substring(q + 1))
                .field("mail", "text", "Text", "").button("mail", "Send", "moemail:MailTo");
        } else if (path.equals("moemail:Inbox")) {
            page = new Page("Inbox");
            Vector mails = list(u, "page.mail");
            for (int i = 0; i < mails.size(); i++) {
                page.text((String) mails.elementAt(i));
            }
            if (mails.isEmpty()) {
                page.text("No e-mail.");
            }
        } else if (path.equals(SITE + "faq")) {
            String n = (String) query.get("q");
            page = new Page("Help");
            if (n != null) {
                page.text(FAQ[Integer.parseInt(n)][0]).text(FAQ[Integer.parseInt(n)][1]).link("All questions", "faq");
            } else {
                for (int i = 0; i < FAQ.length; i++) {
                    page.link(FAQ[i][0], "faq?q=" + i);
                }
            }
        } else if (im != null && path.startsWith("moim:")) {
            return im.page(u, url, note);
        } else {
            return null;
        }
        return page.note(note).bytes();
    }

    /** A form sent: does what it asks and answers with the page showing the result. */
    byte[] submit(StandInServer.User u, byte[] form) throws IOException {
        InputStream in = new ByteArrayInputStream(form);
        String action = local(StringUtil.fromBytes(StreamUtil.readBytes(in)));
        StreamUtil.readBytes(in); // method
        StreamUtil.readInto(in, null); // client attributes: page URL, sizes, client info
        Hashtable fields = new Hashtable();
        while (in.available() > 0) {
            String name = StringUtil.fromBytes(StreamUtil.readBytes(in));
            fields.put(name, StringUtil.fromBytes(StreamUtil.readBytes(in)));
        }
        String note;
        if (action.equals("setting:AccountInfo")) {
            String nick = ((String) fields.get("nick")).trim();
            if (nick.length() > 0) {
                u.fields[3] = nick;
            }
            note = "Nickname saved: " + u.nick();
        } else if (action.equals("setting:SocialSetting")) {
            u.state.put("page.status", fields.get("status"));
            note = "Status saved.";
        } else if (action.equals("setting:TellAFriend")) {
            note = tell(u, ((String) fields.get("to")).trim());
        } else if (action.equals("mochat:SearchForFriends")) {
            return page(u, action + "?find=" + StringUtil.orEmpty((String) fields.get("find")).trim(), null);
        } else if (action.equals("moemail:MailTo")) {
            String to = (String) fields.get("to");
            StandInServer.User r = server.user(to);
            if (r == null) {
                note = "No such address: " + to;
            } else {
                list(r, "page.mail").addElement("From " + u.name + "@local.test: " + fields.get("text"));
                note = "Sent to " + to;
            }
            return page(u, "moemail:Inbox", note);
        } else if (im != null && action.startsWith("moim:")) {
            return im.submit(u, action, fields);
        } else {
            return page(u, "unknown", null);
        }
        return page(u, action, note);
    }

    /**
     * The client resolves a link of a page that is not on the web against the page's URL as a directory
     * ("setting:AccountInfo" + "setting:TellAFriend" = "setting:AccountInfo/setting:TellAFriend"): the last part counts.
     */
    private static String local(String url) {
        int slash = url.lastIndexOf('/', url.indexOf('?') < 0 ? url.length() : url.indexOf('?'));
        if (url.startsWith("http") || slash < 0) {
            return url;
        }
        String last = url.substring(slash + 1);
        return last.startsWith("?") ? url.substring(0, slash) + last : last;
    }

    private String tell(StandInServer.User u, String to) throws IOException {
        StandInServer.User f = server.user(to);
        for (int i = 0; f == null && i < server.users().size(); i++) {
            StandInServer.User other = (StandInServer.User) server.users().elementAt(i);
            if (other.pin().equals(to) && on(other, "pin")) {
                f = other;
            }
        }
        if (f == null || f == u) {
            return "No MORANGE user " + to;
        }
        list(u, "page.told").addElement(f.nick());
        StandInServer.Session s = server.session(f.name);
        if (s != null) {
            push(s, u.nick() + " recommends MORANGE to you.", "moapp:mochat:ViewFriendHomepage?userId=" + u.id);
        }
        return "Invitation sent to " + f.nick();
    }

    /** W.50: a question with Show / Hide; Show opens url. */
    void push(StandInServer.Session s, String title, String url) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(50);
        out.write(0);
        StreamUtil.writeCount(out, 1);
        out.write(8);
        StreamUtil.writeBlock(out, StringUtil.toBytes("push" + (++pushes)));
        out.write(1);
        StreamUtil.writeBlock(out, StringUtil.toBytes(title));
        StreamUtil.writeBlock(out, StringUtil.toBytes(url));
        StreamUtil.writeBlock(out, StringUtil.toBytes(""));
        StreamUtil.writeLongBlock(out, new byte[0]);
        s.send(W, null, out.toByteArray());
    }

    /** Friends you may know: not a friend yet, a friend of a friend (everyone when there is no friends service). */
    private boolean known(StandInServer.User u, StandInServer.User other) {
        if (friends == null) {
            return true;
        }
        Vector mine = friends.friendsOf(u);
        for (int i = 0; !mine.contains(other) && i < mine.size(); i++) {
            if (friends.areFriends((StandInServer.User) mine.elementAt(i), other)) {
                return true;
            }
        }
        return false;
    }

    private static Hashtable privacy(StandInServer.User u) {
        Hashtable h = (Hashtable) u.state.get("page.privacy");
        if (h == null) {
            u.state.put("page.privacy", h = new Hashtable());
        }
        return h;
    }

    private static boolean on(StandInServer.User u, String key) {
        return !"0".equals(privacy(u).get(key));
    }

    private static String status(StandInServer.User u) {
        return StringUtil.orEmpty((String) u.state.get("page.status"));
    }

    private static Vector list(StandInServer.User u, String key) {
        Vector v = (Vector) u.state.get(key);
        if (v == null) {
            u.state.put(key, v = new Vector());
        }
        return v;
    }

    /** A page being written: its title and items. */
    static final class Page {
        private static final byte[] LINE = {3};
        private final String title;
        private final ByteArrayOutputStream items = new ByteArrayOutputStream();
        private final ByteArrayOutputStream top = new ByteArrayOutputStream();

        Page(String title) {
            this.title = title;
        }

        /** Item of type t with attributes given as tag, value (String, Integer or byte[]) pairs. */
        private Page item(ByteArrayOutputStream out, int t, Object[] attrs) {
            out.write(t);
            attributes(out, attrs);
            return this;
        }

        /** A text on its own line (style 3). */
        Page text(String text) {
            return item(items, 1, new Object[] {2, text, 81, LINE});
        }

        Page link(String text, String url) {
            return item(items, 1, new Object[] {2, text, 81, LINE, 86, url});
        }

        /** A row with a value on its right; "$:KEY" values are the client's own settings (MORANGE.getSettingValue). */
        Page row(String title, String value) {
            return item(items, 101, new Object[] {21, title, 6, value});
        }

        Page rule() {
            return item(items, 2, new Object[0]);
        }

        /** A text field of form `form`: sent as name = value. */
        Page field(String form, String name, String label, String value) {
            return item(items, 6, new Object[] {1, name, 2, value, 3, label, 80, name, 87, form});
        }

        /** The button that sends form `form` to action. */
        Page button(String form, String label, String action) {
            return item(items, 5, new Object[] {1, label, 5, 80, 6, 20, 9, label, 10, "POST", 86, action, 87, form});
        }

        Page tabs(String[][] tabs) {
            Object[] attrs = new Object[2 + 2 * tabs.length];
            attrs[0] = 1;
            attrs[1] = 0;
            for (int i = 0; i < tabs.length; i++) {
                ByteArrayOutputStream tab = new ByteArrayOutputStream();
                attributes(tab, new Object[] {1, tabs[i][0], 2, tabs[i][1]});
                attrs[2 + 2 * i] = 2;
                attrs[3 + 2 * i] = tab.toByteArray();
            }
            return item(items, 111, attrs);
        }

        Page note(String note) {
            if (note != null) {
                item(top, 1, new Object[] {2, note, 81, LINE});
            }
            return this;
        }

        byte[] bytes() throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(0);
            attributes(out, title == null ? new Object[0] : new Object[] {2, title});
            top.writeTo(out);
            items.writeTo(out);
            return out.toByteArray();
        }

        /** Attribute record: u8 count, count x {u8 tag, b8 value}. */
        private static void attributes(ByteArrayOutputStream out, Object[] attrs) {
            try {
                out.write(attrs.length / 2);
                for (int i = 0; i < attrs.length; i += 2) {
                    out.write(((Integer) attrs[i]).intValue());
                    Object v = attrs[i + 1];
                    StreamUtil.writeBytes(out, v instanceof Integer ? StreamUtil.intToBytes(((Integer) v).intValue())
                        : v instanceof String ? StringUtil.toBytes((String) v) : (byte[]) v);
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
