/*
 * A stand-in for the MORANGE server, for local runs and tests: the news feed (command ESI 0x2E, FeedCodec),
 * everything kept in memory. A user's feed is their own posts and their friends' posts (FriendService), newest first.
 *
 * Requests (u8 type first; answers carry the request's key):
 *   E.3  {b8 name}                         -> E.3 menu {u8 n, n x {b8 label, blk url, u8 0}}: the feed menu (MENU)
 *   E.5  {i32 limit, i32 n, n x b8 key}    -> E.5 {i32 d, d x b8 key to drop, u8 0, cnt m, m x post}: the keys the
 *        client holds that are no longer current (post changed or gone), then the posts among the newest `limit` it
 *        does not hold, and the new version of every changed post it held
 *   E.11 {blk text}                        -> E.11 {u8 status, u8 0, cnt 1, post}   (status 0 ok, 1 refused)
 *   E.12 {i32 n, n x {blk file name, blk title, blk bytes}} -> E.12 the same: a post of the first picture, its text the
 *        title (FeedPost.postPhoto's third argument: the Title typed when the file was picked), else "Picture"
 * Pushes (no key, no body): E.21 new posts (the client marks the feed tab), E.22 reload, to the online users who see
 * a post when it is made, liked, unliked or commented on.
 * Post record (FeedPost): attribute record {1 i32 id, 2 text, 3 key "id.revision", 4 author, 5 picture URL,
 * 6 u8 options (1 likeable, 2 liked by the viewer), 7 i32 comments, 8 i32 time s, 9 i32 likes}, then cnt 2 actions
 * (FeedAction {1 name, 2 URL, 3 i32 flags, 5 title}): Like/Unlike (flag 8), Comment (flag 4: the client asks for
 * a text and appends it, URL-encoded, to the URL).
 * Post actions and pictures go through the page service (whoever makes it sets PageService.feed): page(url) answers
 * moeventfeed:Like?id=N, moeventfeed:Comment?id=N<TAB>text=T; data(url) answers moeventfeed:Photo?id=N.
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

public class FeedService implements StandInServer.Service {
    public static final int ESI = 0x2E;
    /** The feed menu (E.3): label, URL. */
    static final String[][] MENU = {{"Privacy Settings", "_:setting:PrivacySettings"}};

    /** One post. */
    static final class Post {
        int id;
        int revision;
        StandInServer.User author;
        String text;
        byte[] photo;
        int time;
        /** ids (Integer) of the users who like it */
        final Vector likers = new Vector();
        /** "nick: text" */
        final Vector comments = new Vector();

        String key() {
            return id + "." + revision;
        }
    }

    private final StandInServer server;
    private final FriendService friends;
    /** All posts, oldest first. */
    private final Vector posts = new Vector();
    private int lastTime;
    /** Posts are refused (status 1) while set: the client offers "Post Again". */
    public volatile boolean refusePosts;

    public FeedService(StandInServer server, FriendService friends) {
        this.server = server;
        this.friends = friends;
        server.register(ESI, this);
    }

    public void handle(StandInServer.Session from, PacketRecord p) throws IOException {
        InputStream in = p.stream;
        String key = p.getString((byte) 0);
        int type = in.read();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(type);
        if (type == 3) {
            out.write(MENU.length);
            for (int i = 0; i < MENU.length; i++) {
                StreamUtil.writeBytes(out, StringUtil.toBytes(MENU[i][0]));
                StreamUtil.writeBlock(out, StringUtil.toBytes(MENU[i][1]));
                out.write(0);
            }
        } else if (type == 5) {
            int limit = StreamUtil.readInt(in);
            Vector held = new Vector();
            for (int n = StreamUtil.readInt(in); n > 0; n--) {
                held.addElement(StringUtil.fromBytes(StreamUtil.readBytes(in)));
            }
            feed(from.user, limit, held, out);
        } else if (type == 11 || type == 12) {
            Post post = new Post();
            if (type == 11) {
                post.text = StringUtil.fromBytes(StreamUtil.readBlock(in));
            } else {
                StreamUtil.readInt(in);
                StreamUtil.readBlock(in); // file name
                post.text = StringUtil.fromBytes(StreamUtil.readBlock(in)); // the picture's title
                post.photo = StreamUtil.readBlock(in);
                if (post.text.trim().length() == 0) {
                    post.text = "Picture";
                }
            }
            if (refusePosts || post.text.trim().length() == 0) {
                out.write(1);
            } else {
                add(from.user, post);
                out.write(0);
                out.write(0);
                StreamUtil.writeCount(out, 1);
                write(from.user, post, out);
            }
        } else {
            return;
        }
        from.send(ESI, key, out.toByteArray());
        if (type == 11 || type == 12) {
            tell(from.user, true);
        }
    }

    private synchronized void add(StandInServer.User author, Post post) {
        post.author = author;
        post.id = posts.size() + 1;
        post.time = lastTime = Math.max((int) (System.currentTimeMillis() / 1000), lastTime + 1);
        posts.addElement(post);
    }

    /** The E.5 answer body (after the type byte). */
    private synchronized void feed(StandInServer.User u, int limit, Vector held, ByteArrayOutputStream out)
            throws IOException {
        Vector seen = seenBy(u);
        Hashtable heldIds = new Hashtable();
        Vector drop = new Vector();
        for (int i = 0; i < held.size(); i++) {
            String k = (String) held.elementAt(i);
            Post post = k.indexOf('.') > 0 ? post(Integer.parseInt("0" + k.substring(0, k.indexOf('.')))) : null;
            if (post != null && seen.contains(post)) {
                heldIds.put(post, k);
            }
            if (k.length() > 0 && (post == null || !seen.contains(post) || !k.equals(post.key()))) {
                drop.addElement(k);
            }
        }
        Vector send = new Vector();
        for (int i = 0; i < seen.size(); i++) {
            Post post = (Post) seen.elementAt(i);
            String k = (String) heldIds.get(post);
            if (k == null ? i < limit : !k.equals(post.key())) {
                send.addElement(post);
            }
        }
        StreamUtil.writeInt(out, drop.size());
        for (int i = 0; i < drop.size(); i++) {
            StreamUtil.writeBytes(out, StringUtil.toBytes((String) drop.elementAt(i)));
        }
        out.write(0);
        StreamUtil.writeCount(out, send.size());
        for (int i = 0; i < send.size(); i++) {
            write(u, (Post) send.elementAt(i), out);
        }
    }

    /** The posts u sees: their own and their friends', newest first. */
    private Vector seenBy(StandInServer.User u) {
        Vector them = friends.friendsOf(u);
        Vector v = new Vector();
        for (int i = posts.size() - 1; i >= 0; i--) {
            Post post = (Post) posts.elementAt(i);
            if (post.author == u || them.contains(post.author)) {
                v.addElement(post);
            }
        }
        return v;
    }

    private Post post(int id) {
        return id >= 1 && id <= posts.size() ? (Post) posts.elementAt(id - 1) : null;
    }

    /** One post as u sees it. */
    private void write(StandInServer.User u, Post post, ByteArrayOutputStream out) throws IOException {
        boolean liked = post.likers.contains(new Integer(u.id));
        String text = post.text;
        for (int i = 0; i < post.comments.size(); i++) {
            text += "\n" + post.comments.elementAt(i);
        }
        attributes(out, new Object[] {1, new Integer(post.id), 2, text, 3, post.key(), 4, post.author.nick(),
            5, post.photo == null ? "" : "moeventfeed:Photo?id=" + post.id, 6, new byte[] {(byte) (liked ? 3 : 1)},
            7, new Integer(post.comments.size()), 8, new Integer(post.time), 9, new Integer(post.likers.size())});
        StreamUtil.writeCount(out, 2);
        attributes(out, new Object[] {1, "Like", 2, "moeventfeed:Like?id=" + post.id, 3, new Integer(8)});
        attributes(out, new Object[] {1, "Comment", 2, "moeventfeed:Comment?id=" + post.id + "\ttext=", 3,
            new Integer(4), 5, "Comment"});
    }

    /** Attribute record: u8 count, count x {u8 tag, b8 value (String UTF-8, Integer i32, byte[])}. */
    private static void attributes(ByteArrayOutputStream out, Object[] attrs) throws IOException {
        out.write(attrs.length / 2);
        for (int i = 0; i < attrs.length; i += 2) {
            out.write(((Integer) attrs[i]).intValue());
            Object v = attrs[i + 1];
            StreamUtil.writeBytes(out, v instanceof Integer ? StreamUtil.intToBytes(((Integer) v).intValue())
                : v instanceof String ? StringUtil.toBytes((String) v) : (byte[]) v);
        }
    }

    /** E.21 (new posts, if isNew) and E.22 (reload) to the online users who see author's posts, but the author. */
    private void tell(StandInServer.User author, boolean isNew) {
        Vector them = friends.friendsOf(author);
        them.addElement(author);
        for (int i = 0; i < them.size(); i++) {
            StandInServer.User f = (StandInServer.User) them.elementAt(i);
            StandInServer.Session s = server.session(f.name);
            if (s != null && (f != author || !isNew)) {
                if (isNew) {
                    s.send(ESI, null, new byte[] {21});
                }
                s.send(ESI, null, new byte[] {22});
            }
        }
    }

    // ---- through the page service ----

    /** The answer page of a post action (like/unlike, comment), or null if url is not one. */
    byte[] page(StandInServer.User u, String url) throws IOException {
        Hashtable q = new Hashtable();
        int at = url.indexOf('?');
        if (!url.startsWith("moeventfeed:") || at < 0) {
            return null;
        }
        StringUtil.parseParams(url.substring(at + 1), q, "\t");
        String note;
        Post post;
        synchronized (this) {
            post = post(Integer.parseInt("0" + q.get("id")));
            if (post == null || !seenBy(u).contains(post)) {
                return null;
            }
            if (url.startsWith("moeventfeed:Like?")) {
                Integer me = new Integer(u.id);
                boolean liked = post.likers.removeElement(me);
                if (!liked) {
                    post.likers.addElement(me);
                }
                note = liked ? "You no longer like this." : "You like this.";
            } else if (url.startsWith("moeventfeed:Comment?") && q.get("text") != null) {
                post.comments.addElement(u.nick() + ": " + java.net.URLDecoder.decode((String) q.get("text"), "UTF-8"));
                note = "Comment added.";
            } else {
                return null;
            }
            post.revision++;
        }
        tell(post.author, false);
        return new PageService.Page(null).text(note).bytes();
    }

    /** The picture of a photo post, or null if url is not one. */
    synchronized byte[] data(StandInServer.User u, String url) {
        if (!url.startsWith("moeventfeed:Photo?id=")) {
            return null;
        }
        Post post = post(Integer.parseInt("0" + url.substring("moeventfeed:Photo?id=".length())));
        return post == null || !seenBy(u).contains(post) ? null : post.photo;
    }
}
