/*
 * A stand-in for the MORANGE server, for local runs and tests: the file-transfer part (command 0x11, the client's
 * FileTransferService), everything kept in memory. It passes a file offer, the answer and the chunks between two users and
 * keeps the bytes on their way, so a transfer broken by a lost link goes on after the next login.
 *
 * Body: u8 type, u8 0, fields (Integer i32, String u16 + UTF-8, byte[] u32, Byte u8).
 *   1 offer {friend, key "url|size|mtime", name, size, thumbnail}   -> the friend: 1 {sender, id, name, size, thumbnail}
 *   2 answer {id, 1 accept / 2 reject}                               -> the sender: 2 {key, 1 / 2, "", id}
 *   3 chunk {friend, id, size, offset, data} (keyed)                 -> 3 {1 kept, 4 refused: the friend stopped}
 *   4 chunk request {friend, id, offset, length} (keyed)             -> 4 {1, data} as soon as the sender's bytes are
 *                                                                       here, {2} when the sender stopped
 *   5 cancel {id}: either side stops.
 * After a login: offers not answered yet come again (1); a transfer not finished is told to its receiver (7 {sender,
 * id, name, size}) and, when the sender's link broke before all bytes were here, to its sender (6 {friend, key, id,
 * offset kept}); a receiver asking for bytes such a sender has not sent tells it to go on (8 {key, id, offset kept}).
 * Command 18: S18.7 {b8 extension, blk bytes} (a picture or file for a contact who takes no transfer) is kept and
 * answered with S18.7 {b8 text}: the URL of the bytes, which the client sends on to the contact; other types go to
 * the core. Script uploads (the page service's W.12) are kept the same way: keep(name, bytes), fetch(url).
 * Pages (served through the page service, page(...)), each run by its script (page item 109):
 *   files:Shared              the kept files, each a link to files:Download?<url>; links to the two below
 *   files:Upload              file.selectOne, then file.uploadOne of the file picked
 *   files:UploadPicture       phone.uploadImage (camera or picture file), then view.showMsgBox "File uploaded." (or
 *                             "Uploading failed."), as the client says after file.uploadOne
 *   files:Download?<url>      file.downloadOne of a kept file
 * Script = cnt 1, cnt number slots, cnt string slots, cnt n + n b8 constants, i32 count, count x {u8 opcode, u8 n,
 * n operands (7-bit groups, high bit = more)}; opcodes used: 0 halt, 5 subtract, 15 load number, 16 load string,
 * 33 jump if equal (to, slot, slot), 43 call API (name slot, first number slot, first string slot), 48 substring,
 * 79 indexOf.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.PacketRecord;
import unnamed.StreamUtil;
import unnamed.StringUtil;

public class FileService implements StandInServer.Service, StandInServer.Listener {
    public static final int COMMAND = 0x11;

    /** One file on its way. */
    static final class Transfer {
        StandInServer.User sender, receiver;
        String key, id, name;
        int size;
        byte[] thumbnail;
        boolean accepted;
        /** The sender's link broke before all bytes were here. */
        boolean senderBroken;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        /** The receiver's chunk request waiting for bytes: session, key, offset, length. */
        StandInServer.Session waiting;
        String waitingKey;
        int waitingOffset, waitingLength;
    }

    private final StandInServer server;
    /** The core's command 18. */
    private final StandInServer.Service system;
    private final Hashtable transfers = new Hashtable();
    /** URL -> bytes of the uploads. */
    private final Hashtable uploads = new Hashtable();
    private int ids;

    public FileService(StandInServer server) {
        this.server = server;
        this.system = server.service(18);
        server.register(COMMAND, this);
        server.register(18, new StandInServer.Service() {
            public void handle(StandInServer.Session from, PacketRecord p) throws IOException {
                upload(from, p);
            }
        });
        server.addListener(this);
    }

    public synchronized void handle(StandInServer.Session from, PacketRecord p) throws IOException {
        InputStream in = p.stream;
        String key = p.getString((byte) 0);
        int type = in.read();
        in.read();
        if (type == 1) {
            Transfer t = new Transfer();
            t.sender = from.user;
            t.receiver = server.user(StreamUtil.readInt(in));
            t.key = string(in);
            t.name = string(in);
            t.size = StreamUtil.readInt(in);
            t.thumbnail = StreamUtil.readLongBytes(in);
            if (t.receiver != null) {
                t.id = "t" + (++ids);
                transfers.put(t.id, t);
                offer(server.session(t.receiver.name), t);
            }
            return;
        }
        if (type == 3 || type == 4) {
            StreamUtil.readInt(in); // the friend: the transfer knows both sides
        }
        Transfer t = (Transfer) transfers.get(string(in));
        if (type == 2 && t != null && t.receiver == from.user) {
            int answer = in.read();
            t.accepted = answer == 1;
            if (!t.accepted) {
                transfers.remove(t.id);
            }
            send(server.session(t.sender.name), null, 2, new Object[] {t.key, new Byte((byte) answer), "", t.id});
        } else if (type == 3) {
            StreamUtil.readInt(in); // size
            int offset = StreamUtil.readInt(in);
            byte[] data = StreamUtil.readLongBytes(in);
            if (t == null || t.sender != from.user || !t.accepted || offset > t.bytes.size()) {
                send(from, key, 3, new Object[] {new Byte((byte) 4)});
                return;
            }
            if (offset < t.bytes.size()) { // sent again after a break: keep the first offset bytes
                byte[] kept = t.bytes.toByteArray();
                t.bytes.reset();
                t.bytes.write(kept, 0, offset);
            }
            t.bytes.write(data);
            t.senderBroken = false;
            send(from, key, 3, new Object[] {new Byte((byte) 1)});
            answerWaiting(t, false);
        } else if (type == 4) {
            if (t == null || t.receiver != from.user) {
                send(from, key, 4, new Object[] {new Byte((byte) 2), new byte[0]});
                return;
            }
            t.waiting = from;
            t.waitingKey = key;
            t.waitingOffset = StreamUtil.readInt(in);
            t.waitingLength = StreamUtil.readInt(in);
            answerWaiting(t, false);
            StandInServer.Session sender = server.session(t.sender.name);
            if (t.waiting != null && t.senderBroken && sender != null) {
                t.senderBroken = false;
                send(sender, null, 8, new Object[] {t.key, t.id, new Integer(t.bytes.size())});
            }
        } else if (type == 5 && t != null && (t.sender == from.user || t.receiver == from.user)) {
            transfers.remove(t.id);
            answerWaiting(t, true);
        }
    }

    private static String string(InputStream in) throws IOException {
        return StringUtil.orEmpty(StringUtil.fromBytes(StreamUtil.readBlock(in)));
    }

    private void offer(StandInServer.Session to, Transfer t) throws IOException {
        send(to, null, 1, new Object[] {new Integer(t.sender.id), t.id, t.name, new Integer(t.size), t.thumbnail});
    }

    /** Answers the receiver's waiting chunk request: with bytes when they are here, or stopped (signal 2). */
    private void answerWaiting(Transfer t, boolean stopped) throws IOException {
        byte[] all = t.bytes.toByteArray();
        if (t.waiting == null || !stopped && t.waitingOffset >= all.length) {
            return;
        }
        if (stopped) {
            send(t.waiting, t.waitingKey, 4, new Object[] {new Byte((byte) 2), new byte[0]});
        } else {
            byte[] part = new byte[Math.min(t.waitingLength, all.length - t.waitingOffset)];
            System.arraycopy(all, t.waitingOffset, part, 0, part.length);
            send(t.waiting, t.waitingKey, 4, new Object[] {new Byte((byte) 1), part});
            if (t.waitingOffset + part.length >= t.size) {
                transfers.remove(t.id);
            }
        }
        t.waiting = null;
    }

    private static void send(StandInServer.Session to, String key, int type, Object[] fields) throws IOException {
        if (to == null) {
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(type);
        out.write(0);
        for (int i = 0; i < fields.length; i++) {
            Object v = fields[i];
            if (v instanceof Integer) {
                StreamUtil.writeInt(out, ((Integer) v).intValue());
            } else if (v instanceof String) {
                StreamUtil.writeBlock(out, StringUtil.toBytes((String) v));
            } else if (v instanceof byte[]) {
                StreamUtil.writeLongBlock(out, (byte[]) v);
            } else {
                out.write(((Byte) v).byteValue());
            }
        }
        to.send(COMMAND, key, out.toByteArray());
    }

    public synchronized void onLogin(StandInServer.Session s) {
        try {
            for (Enumeration e = transfers.elements(); e.hasMoreElements();) {
                Transfer t = (Transfer) e.nextElement();
                if (t.receiver == s.user && !t.accepted) {
                    offer(s, t);
                } else if (t.receiver == s.user) {
                    send(s, null, 7, new Object[] {new Integer(t.sender.id), t.id, t.name, new Integer(t.size)});
                } else if (t.sender == s.user && t.senderBroken) {
                    send(s, null, 6, new Object[] {new Integer(t.receiver.id), t.key, t.id, new Integer(t.bytes.size())});
                }
            }
        } catch (IOException e) {
            // gone again
        }
    }

    public synchronized void onLogout(StandInServer.Session s) {
        for (Enumeration e = transfers.elements(); e.hasMoreElements();) {
            Transfer t = (Transfer) e.nextElement();
            if (t.waiting == s) {
                t.waiting = null;
            }
            if (t.sender == s.user && t.accepted && t.bytes.size() < t.size) {
                t.senderBroken = true;
            }
        }
    }

    /** Command 18: S18.7 is kept and answered with the URL of its bytes; the other types go to the core. */
    private synchronized void upload(StandInServer.Session from, PacketRecord p) throws IOException {
        InputStream in = p.stream;
        in.mark(0);
        if (in.read() != 7) {
            in.reset();
            system.handle(from, p);
            return;
        }
        String extension = StringUtil.fromBytes(StreamUtil.readBytes(in));
        String url = keep("upload" + (++ids) + (StringUtil.isEmpty(extension) ? "" : "." + extension),
                StreamUtil.readBlock(in));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(7);
        StreamUtil.writeBytes(out, StringUtil.toBytes(url));
        from.send(18, p.getString((byte) 0), out.toByteArray());
    }

    /** Text style 81: the item on a line of its own. */
    private static final byte[] LINE = {3};

    /** The page of a files: URL, or null. */
    public synchronized byte[] page(StandInServer.User u, String url) throws IOException {
        ByteArrayOutputStream items = new ByteArrayOutputStream();
        String title;
        if (url.equals("files:Shared")) {
            title = "Shared files";
            item(items, 1, new Object[] {2, "Upload a file", 81, LINE, 86, "_:files:Upload"});
            item(items, 1, new Object[] {2, "Upload a picture", 81, LINE, 86, "_:files:UploadPicture"});
            for (Enumeration e = uploads.keys(); e.hasMoreElements();) {
                String kept = (String) e.nextElement();
                item(items, 1, new Object[] {2, StringUtil.getFileName(kept), 81, LINE, 86, "_:files:Download?" + kept});
            }
        } else if (url.equals("files:Upload")) {
            title = "Upload a file";
            item(items, 109, new Object[] {1, script(new String[] {"file.selectOne", "*", "file.uploadOne", url, "file:///", "\""},
                new int[][] {{16, 1, 1}, {15, 1, 6}, {15, 2, 0}, {16, 0, 0}, {43, 0, 1, 1}, {0}, // pick a file, then at 6:
                    {16, 3, 4}, {15, 3, 0}, {79, 4, 0, 3, 3, 5}, {16, 4, 5}, {79, 5, 0, 4, 4, 6}, {5, 6, 5, 4},
                    {48, 2, 0, 4, 6}, // its "path" out of the answer {"path":"file:///...", ...}
                    {16, 1, 3}, {15, 1, 17}, {16, 0, 2}, {43, 0, 1, 1}, {0}})});
        } else if (url.equals("files:UploadPicture")) {
            title = "Upload a picture";
            item(items, 109, new Object[] {1, script(new String[] {"phone.uploadImage", url, "view.showMsgBox",
                "File uploaded.", "Uploading failed.", "OK"},
                new int[][] {{16, 1, 1}, {15, 1, 5}, {16, 0, 0}, {43, 0, 1, 1}, {0}, // pick and upload, then at 5:
                    {16, 1, 3}, {15, 2, 0}, {33, 9, 0, 2}, {16, 1, 4}, // its answer 0 = uploaded, else failed
                    {16, 2, 5}, {15, 1, 14}, {15, 2, 1}, {16, 0, 2}, {43, 0, 1, 1}, {0}})}); // a box with OK
        } else if (url.startsWith("files:Download?")) {
            String kept = url.substring(url.indexOf('?') + 1);
            title = "Download " + StringUtil.getFileName(kept);
            item(items, 109, new Object[] {1, script(new String[] {"file.downloadOne", kept, StringUtil.getFileName(kept)},
                new int[][] {{16, 1, 1}, {16, 2, 2}, {15, 1, 5}, {16, 0, 0}, {43, 0, 1, 1}, {0}})});
        } else {
            return null;
        }
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        page.write(0);
        attributes(page, new Object[] {2, title});
        items.writeTo(page);
        return page.toByteArray();
    }

    private static void item(ByteArrayOutputStream out, int type, Object[] attributes) throws IOException {
        out.write(type);
        attributes(out, attributes);
    }

    /** Attribute record: u8 count, count x {u8 tag, b8 value (String UTF-8 or byte[])}. */
    private static void attributes(ByteArrayOutputStream out, Object[] attributes) throws IOException {
        out.write(attributes.length / 2);
        for (int i = 0; i < attributes.length; i += 2) {
            out.write(((Integer) attributes[i]).intValue());
            Object v = attributes[i + 1];
            StreamUtil.writeBytes(out, v instanceof String ? StringUtil.toBytes((String) v) : (byte[]) v);
        }
    }

    /** A page script: its string constants and instructions {opcode, operands...}; 8 slots of each kind. */
    private static byte[] script(String[] constants, int[][] code) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamUtil.writeCount(out, 1);
        StreamUtil.writeCount(out, 8);
        StreamUtil.writeCount(out, 8);
        StreamUtil.writeCount(out, constants.length);
        for (int i = 0; i < constants.length; i++) {
            StreamUtil.writeBytes(out, StringUtil.toBytes(constants[i]));
        }
        StreamUtil.writeInt(out, code.length);
        for (int i = 0; i < code.length; i++) {
            out.write(code[i][0]);
            out.write(code[i].length - 1);
            for (int j = 1; j < code[i].length; j++) {
                out.write(code[i][j]); // all operands here are under 128: one byte
            }
        }
        return out.toByteArray();
    }

    /** Keeps uploaded bytes; returns the URL they are fetched from. */
    public synchronized String keep(String name, byte[] data) {
        String url = PageService.SITE + "files/" + name;
        uploads.put(url, data);
        return url;
    }

    /** The bytes kept at url, or null. */
    public synchronized byte[] fetch(String url) {
        return (byte[]) uploads.get(url);
    }
}
