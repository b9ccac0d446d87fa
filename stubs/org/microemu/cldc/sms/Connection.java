/*
 * Stand-in for the phone's SMS (JSR-120 Wireless Messaging), for local runs and tests; it sends nothing anywhere.
 * MicroEmulator opens "sms://..." with the class org.microemu.cldc.sms.Connection; the one in microemu-jsr-120 does
 * nothing (newMessage returns null), this one replaces it (it comes first on the class path).
 *
 * Sent: Connector.open("sms://<number>"), newMessage(TEXT_MESSAGE), send(): each message becomes the file
 *   sms-<n>.txt (n = 1, 2, ...) in the folder named by the system property morange.sms.dir: first line the number,
 *   then the text (UTF-8). Without that folder send() fails with an IOException.
 * Received: Connector.open("sms://:<port>") listens on the port (the app's SMS push port); receive() waits until
 *   deliver(port, from, text) hands it a text message, or a file turns up in the folder named by the system property
 *   morange.sms.in (looked at each second; first line the sender's number, then the text, UTF-8): the file is
 *   deleted and handed on as a message from that number.
 */
package org.microemu.cldc.sms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {
    public static final String FOLDER = "morange.sms.dir";
    public static final String INCOMING = "morange.sms.in";
    /** Listening connections by port. */
    private static final Hashtable LISTENERS = new Hashtable();

    private String number;
    private String port;
    private final Vector inbox = new Vector();
    private MessageListener listener;
    private boolean closed;

    /** Hands a text message from the number to whoever listens on the port; false if nobody listens there. */
    public static boolean deliver(String port, String from, String text) {
        Connection c = (Connection) LISTENERS.get(port);
        if (c == null) {
            return false;
        }
        Text message = new Text("sms://" + from);
        message.setPayloadText(text);
        MessageListener l;
        synchronized (c.inbox) {
            c.inbox.addElement(message);
            c.inbox.notifyAll();
            l = c.listener;
        }
        if (l != null) {
            l.notifyIncomingMessage(c);
        }
        return true;
    }

    /** Whether a connection listens on the port. */
    public static boolean isListening(String port) {
        return LISTENERS.containsKey(port);
    }

    public javax.microedition.io.Connection open(String name) throws IOException {
        String address = name.substring("sms://".length());
        Connection c = new Connection();
        if (address.startsWith(":")) {
            c.port = address.substring(1);
            LISTENERS.put(c.port, c);
        } else {
            c.number = address;
        }
        return c;
    }

    public Message newMessage(String type) {
        return newMessage(type, this.number == null ? null : "sms://" + this.number);
    }

    public Message newMessage(String type, String address) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("only text messages: " + type);
        }
        return new Text(address);
    }

    public int numberOfSegments(Message message) {
        return 1;
    }

    public Message receive() throws IOException {
        synchronized (this.inbox) {
            while (this.inbox.isEmpty()) {
                if (this.closed || this.port == null) {
                    throw new InterruptedIOException("not listening");
                }
                try {
                    this.inbox.wait(1000);
                } catch (InterruptedException e) {
                    throw new InterruptedIOException(e.toString());
                }
                File[] files = new File(System.getProperty(INCOMING, "")).listFiles();
                for (int i = 0; files != null && i < files.length; i++) {
                    String[] sms = new String(Files.readAllBytes(files[i].toPath()), "UTF-8").split("\n", 2);
                    files[i].delete();
                    Text message = new Text("sms://" + sms[0]);
                    message.setPayloadText(sms.length > 1 ? sms[1] : "");
                    this.inbox.addElement(message);
                }
            }
            Message m = (Message) this.inbox.elementAt(0);
            this.inbox.removeElementAt(0);
            return m;
        }
    }

    public void send(Message message) throws IOException {
        String dir = System.getProperty(FOLDER);
        if (dir == null || dir.length() == 0) {
            throw new IOException("SMS stand-in: no folder (system property " + FOLDER + ")");
        }
        String to = message.getAddress();
        if (to != null && to.startsWith("sms://")) {
            to = to.substring("sms://".length());
        }
        File folder = new File(dir);
        folder.mkdirs();
        synchronized (LISTENERS) {
            File file;
            for (int n = 1; (file = new File(folder, "sms-" + n + ".txt")).exists(); n++) {
            }
            Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            try {
                out.write(to + "\n" + ((TextMessage) message).getPayloadText());
            } finally {
                out.close();
            }
        }
    }

    public void setMessageListener(MessageListener l) {
        this.listener = l;
    }

    public void close() {
        synchronized (this.inbox) {
            this.closed = true;
            this.inbox.notifyAll();
        }
        if (this.port != null && LISTENERS.get(this.port) == this) {
            LISTENERS.remove(this.port);
        }
    }

    static final class Text implements TextMessage {
        private String address;
        private String text;
        private final Date time = new Date();

        Text(String address) {
            this.address = address;
        }

        public String getAddress() {
            return this.address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return this.time;
        }

        public String getPayloadText() {
            return this.text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
