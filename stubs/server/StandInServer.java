/*
 * A stand-in for the MORANGE server, for local runs and tests: everything is kept in memory.
 * This file is the session part: accounts (users file), login (C.3), ping (C.1), client info and
 * server list (C.29), the client's status reports (command 18), kick (C.5) of an older login of the
 * same user. Each other part of the server is a Service registered for its command (one file each).
 *
 * Run: java server.StandInServer [port [usersFile]]   (defaults 5222, stubs/server/users.txt)
 * Wire: frame = u32 length + PacketRecord bytes (unnamed.PacketRecord); the project's own classes
 * PacketRecord, StreamUtil, StringUtil and Encoder read and write it.
 */
package server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.ByteData;
import unnamed.Encoder;
import unnamed.PacketRecord;
import unnamed.StreamUtil;
import unnamed.StringUtil;

public class StandInServer {
    /** Handles the data packets of one command; p.stream is at the payload, p.getString((byte) 0) is the request key. */
    public interface Service {
        void handle(Session from, PacketRecord p) throws IOException;
    }

    /** Told when a user's session comes online (after the login reply) and when it ends (socket closed or kicked). */
    public interface Listener {
        void onLogin(Session s);

        void onLogout(Session s);
    }

    /** One account of the users file. */
    public static class User {
        /** 1-based position in the users file. */
        public final int id;
        /** Name without domain, lower case. */
        public final String name;
        /** Encoder hash of the password, as the client sends it. */
        public final String passwordHash;
        /** The line's columns: 0 name, 1 password, 2 PIN, 3 nick, more as services need. */
        public final String[] fields;
        /** Data other services keep for this user (friends, offline messages, ...); lives as long as the server. */
        public final Hashtable state = new Hashtable();

        User(int id, String[] fields) {
            this.id = id;
            this.fields = fields;
            this.name = fields[0].toLowerCase();
            this.passwordHash = new Encoder().encode(field(1));
        }

        /** Column i of the user's line, "" if absent. */
        public String field(int i) {
            return i < fields.length ? fields[i] : "";
        }

        public String pin() {
            return field(2);
        }

        public String nick() {
            return field(3).length() > 0 ? field(3) : name;
        }
    }

    /** One client connection; user is set once it has logged in. */
    public class Session {
        public final Socket socket;
        private final OutputStream out;
        public volatile User user;
        /** The client's C.29 client info. */
        public String clientInfo;
        /** Last S18.13 flag (1 = the app is in the foreground). */
        public int visible;
        /** C.1 pings received. */
        public volatile int pings;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new BufferedOutputStream(socket.getOutputStream());
        }

        public StandInServer server() {
            return StandInServer.this;
        }

        /** True while this is its user's online session. */
        public boolean isOnline() {
            return user != null && online.get(user.name) == this;
        }

        /** Sends a data packet (key null for a push); false (and the socket closed) if it could not be written. */
        public boolean send(int command, String key, byte[] payload) {
            PacketRecord p = new PacketRecord();
            p.setString((byte) 0, key);
            p.setInt((byte) 0, command);
            p.child = new ByteData(payload);
            return write(p);
        }

        /** Sends a control packet of the given kind (1 pong, 3 login reply, 5 kick, 29 server list). */
        public boolean sendControl(int kind, byte[] payload) {
            return write(new PacketRecord(kind, new ByteData(payload)));
        }

        private boolean write(PacketRecord p) {
            try {
                synchronized (out) {
                    StreamUtil.writeFrame(out, p.toBytes());
                }
                return true;
            } catch (IOException e) {
                close(false);
                return false;
            }
        }

        /** Closes the socket; hard = reset (the client sees a dead link, as when the server is killed). */
        public void close(boolean hard) {
            try {
                if (hard) {
                    socket.setSoLinger(true, 0);
                }
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }

        public String toString() {
            return user == null ? "session " + socket.getPort() : user.name;
        }
    }

    private final Vector users = new Vector();
    private final Hashtable byName = new Hashtable();
    private final Hashtable online = new Hashtable();
    private final Hashtable services = new Hashtable();
    private final Vector listeners = new Vector();
    private final Vector sessions = new Vector();
    private final int requestedPort;
    private ServerSocket serverSocket;
    private Thread acceptThread;
    /** Notice sent with every login reply (A11); null = none. */
    public volatile String notice;

    public StandInServer(int port, String usersFile) throws IOException {
        this.requestedPort = port;
        BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(usersFile), "UTF-8"));
        try {
            for (String line; (line = r.readLine()) != null;) {
                if (line.trim().length() > 0 && !line.startsWith("#")) {
                    User u = new User(users.size() + 1, StringUtil.split(line, "\t"));
                    users.addElement(u);
                    byName.put(u.name, u);
                }
            }
        } finally {
            r.close();
        }
        register(18, new Service() {
            public void handle(Session from, PacketRecord p) throws IOException {
                system(from, p);
            }
        });
    }

    public static void main(String[] args) throws Exception {
        StandInServer s = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 5222,
                args.length > 1 ? args[1] : "stubs/server/users.txt");
        // the services of the other commands, each registers itself (tests build the ones they need)
        FriendService friends = new FriendService(s);
        FeedService feed = new FeedService(s, friends);
        PageService pages = new PageService(s);
        pages.feed = feed;
        pages.friends = friends;
        pages.chat = new ChatService(s, friends);
        pages.im = new ImService(s);
        new GroupService(s, friends);
        new RoomService(s, "stubs/server/rooms.txt", friends);
        pages.files = new FileService(s);
        new PhoneBookService(s, pages);
        s.start();
        System.out.println("MORANGE stand-in server on port " + s.getPort() + ", " + s.users.size() + " users");
        s.acceptThread.join();
    }

    /** Opens the port on the loopback address (0 = a free port) and accepts clients on a daemon thread. */
    public StandInServer start() throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort));
        acceptThread = new Thread("stand-in accept") {
            public void run() {
                accept();
            }
        };
        acceptThread.setDaemon(true);
        acceptThread.start();
        return this;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Closes the port and resets every connection, as if the server died. */
    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            // closed
        }
        Vector all = (Vector) sessions.clone();
        for (int i = 0; i < all.size(); i++) {
            ((Session) all.elementAt(i)).close(true);
        }
    }

    /** Resets the socket of the user's online session (the client finds out when it next writes). */
    public void drop(String name) {
        Session s = session(name);
        if (s != null) {
            s.close(true);
        }
    }

    public void register(int command, Service s) {
        services.put(new Integer(command), s);
    }

    /** The Service registered for the command (to call through when registering another), or null. */
    public Service service(int command) {
        return (Service) services.get(new Integer(command));
    }

    public void addListener(Listener l) {
        listeners.addElement(l);
    }

    /** The user of a login name ("alice" or "alice@some.domain", any case); null if unknown. */
    public User user(String name) {
        int at = name.indexOf('@');
        return (User) byName.get((at < 0 ? name : name.substring(0, at)).toLowerCase());
    }

    public User user(int id) {
        return id >= 1 && id <= users.size() ? (User) users.elementAt(id - 1) : null;
    }

    /** All users, in file order. */
    public Vector users() {
        return users;
    }

    /** The user's online session, or null. */
    public Session session(String name) {
        User u = user(name);
        return u == null ? null : (Session) online.get(u.name);
    }

    /** Online sessions (a copy). */
    public Vector sessions() {
        Vector v = new Vector();
        for (java.util.Enumeration e = online.elements(); e.hasMoreElements();) {
            v.addElement(e.nextElement());
        }
        return v;
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                final Session s = new Session(serverSocket.accept());
                sessions.addElement(s);
                Thread t = new Thread("stand-in " + s.socket.getPort()) {
                    public void run() {
                        serve(s);
                    }
                };
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // port closed
            }
        }
    }

    private void serve(Session s) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.socket.getInputStream()));
            while (true) {
                byte[] frame = new byte[in.readInt()];
                in.readFully(frame);
                if (frame.length >= 15) {
                    dispatch(s, new PacketRecord(new ByteArrayInputStream(frame)));
                }
            }
        } catch (IOException e) {
            // client gone
        } finally {
            s.close(false);
            sessions.removeElement(s);
            end(s);
        }
    }

    private void dispatch(Session s, PacketRecord p) throws IOException {
        if (p.isControl()) {
            switch (p.getKind()) {
            case 1:
                s.pings++;
                s.sendControl(1, null);
                return;
            case 3:
                login(s, p.stream);
                return;
            case 5:
                s.close(false);
                return;
            case 29:
                s.clientInfo = StringUtil.fromBytes(StreamUtil.readBytes(p.stream));
                ByteArrayOutputStream list = new ByteArrayOutputStream();
                String self = "socket://" + s.socket.getLocalAddress().getHostAddress() + ":" + s.socket.getLocalPort();
                // internet;wap;apicenter, none may be empty: this server is all three
                StreamUtil.writeBytes(list, StringUtil.toBytes(self + ";" + self + ";" + self));
                s.sendControl(29, list.toByteArray());
                return;
            }
            return;
        }
        Service service = (Service) services.get(new Integer(p.getInt((byte) 0)));
        if (s.user == null) {
            return; // not logged in
        }
        if (service == null) {
            System.out.println("stand-in: no service for command " + p.getInt((byte) 0) + " from " + s);
            return;
        }
        try {
            service.handle(s, p);
        } catch (RuntimeException e) {
            System.out.println("stand-in: command " + p.getInt((byte) 0) + " from " + s + ": " + e);
        }
    }

    /** Login block: password hash (32 bytes, zero padded), i32 1, 4 zero bytes, user name; 128 bytes in all. */
    private void login(Session s, InputStream in) throws IOException {
        byte[] block = new byte[128];
        StreamUtil.readFully(in, block);
        String hash = zeroTerminated(block, 0, 32);
        String name = zeroTerminated(block, 40, 128);
        User u = user(name);
        boolean ok = u != null && u.passwordHash.equals(hash);
        System.out.println("stand-in: login " + name + (ok ? " ok" : " refused"));
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        StreamUtil.writeInt(reply, ok ? 0 : 1);
        for (int i = 0; i < 5; i++) {
            StreamUtil.writeInt(reply, 0);
        }
        String text = notice;
        if (ok && text != null) {
            byte[] info = new byte[32];
            byte[] id = StringUtil.toBytes("MORANGE stand-in");
            System.arraycopy(id, 0, info, 0, id.length);
            reply.write(info);
            StreamUtil.writeBytes(reply, StringUtil.toBytes(text));
        }
        s.sendControl(3, reply.toByteArray());
        if (!ok) {
            return;
        }
        Session old;
        synchronized (online) {
            s.user = u;
            old = (Session) online.put(u.name, s);
        }
        if (old != null && old != s) {
            ByteArrayOutputStream kick = new ByteArrayOutputStream();
            StreamUtil.writeInt(kick, 1);
            old.sendControl(5, kick.toByteArray());
            fire(old, false);
        }
        fire(s, true);
    }

    /** A session ended: if it was its user's online session, the user goes offline. */
    private void end(Session s) {
        boolean was;
        synchronized (online) {
            was = s.user != null && online.get(s.user.name) == s;
            if (was) {
                online.remove(s.user.name);
            }
        }
        if (was) {
            fire(s, false);
        }
    }

    private void fire(Session s, boolean login) {
        for (int i = 0; i < listeners.size(); i++) {
            Listener l = (Listener) listeners.elementAt(i);
            if (login) {
                l.onLogin(s);
            } else {
                l.onLogout(s);
            }
        }
    }

    private static String zeroTerminated(byte[] b, int from, int to) {
        int end = from;
        while (end < to && b[end] != 0) {
            end++;
        }
        byte[] s = new byte[end - from];
        System.arraycopy(b, from, s, 0, s.length);
        return StringUtil.fromBytes(s);
    }

    /** Command 18 (SystemCodec): the client's reports 11 client info, 12 BB state, 13 foreground, 17, 19 crash. */
    private void system(Session s, PacketRecord p) throws IOException {
        int type = p.stream.read();
        if (type == 13) {
            p.stream.read();
            s.visible = p.stream.read();
        }
        // 11, 12, 17, 19: accepted, nothing to answer
    }
}
