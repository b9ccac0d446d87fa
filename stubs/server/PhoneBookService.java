/*
 * A stand-in for the MORANGE server, for local runs and tests: pages whose scripts use the phone's address book
 * (the client's script API contact.* and phone.sendSMS). It answers the web/app service (command 0x10) for URLs
 * "phonebook:..." and hands every other request to the page service it was given.
 *
 * Pages (each script runs when the page opens; a script's answer is shown in a message box):
 *   phonebook:Main             links to the pages below (Save: each other user)
 *   phonebook:Pick             contact.selectOne: the user picks one phone contact
 *   phonebook:All              contact.getAll: every phone contact
 *   phonebook:Invite           phone.sendSMS without recipients: the user picks contacts, each gets INVITE silently
 *   phonebook:Save?userId=N    contact.addOne: user N (nick, users file column 4 = mobile) into the phone book
 *   phonebook:Upload           contact.upload: the client submits its phone book to "Uploaded" (relative)
 * Submit phonebook:Upload/Uploaded: "mobinary:contacts" + u32 length + {u16 n, n x {blk id, u8 k, k x {u8 tag, b8 value}}}
 *   (tags 2 email, 3 name, 4 mobile, 5 home, 6 office); kept on the user (state "phonebook.uploaded"), answered
 *   with a page listing them.
 * Script bytes (ScriptRunner.load): cnt 1, cnt number slots, cnt string slots, cnt n + n x b8 constants,
 *   i32 instruction count, instructions {u8 opcode, u8 k, k x cnt operand}. Opcodes used: 0 halt, 15 number slot =
 *   value, 16 string slot = constant, 40 sleep, 43 call API named by a string slot (number operands from slot a,
 *   strings from b), 82 go on at an instruction in a new thread with a string slot as its slot 0.
 */
package server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import unnamed.PacketRecord;
import unnamed.ServiceMessage;
import unnamed.WebCodec;
import unnamed.StreamUtil;
import unnamed.StringUtil;

public class PhoneBookService implements StandInServer.Service {
    public static final int W = 0x10;
    public static final String INVITE = "Join me on MORANGE, the free messenger!";
    public static final String UPLOADED = "phonebook.uploaded";

    private final StandInServer server;
    private final StandInServer.Service pages;

    /** pages answers the requests that are not for phonebook: URLs (the page service). */
    public PhoneBookService(StandInServer server, StandInServer.Service pages) {
        this.server = server;
        this.pages = pages;
        server.register(W, this);
    }

    public void handle(StandInServer.Session from, PacketRecord p) throws IOException {
        p.stream.mark(0);
        String key = p.getString((byte) 0);
        ServiceMessage request = new WebCodec().readFrom(p.stream);
        Vector args = request.children;
        byte[] answer = null;
        if (request.type == 1) {
            answer = page(from.user, (String) args.elementAt(0));
        } else if (request.type == 2) {
            answer = submit(from.user, (byte[]) args.elementAt(0));
        }
        if (answer == null) {
            p.stream.reset();
            this.pages.handle(from, p);
            return;
        }
        Vector v = new Vector();
        v.addElement(answer);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new WebCodec().set(request.type, v).writeTo(out);
        from.send(W, key, out.toByteArray());
    }

    /** The phonebook: page at url, or null for other URLs. */
    byte[] page(StandInServer.User u, String url) throws IOException {
        if (url.equals("phonebook:Main")) {
            Vector links = new Vector();
            String[] fixed = {"Pick a contact", "_:phonebook:Pick", "All my contacts", "_:phonebook:All",
                "Invite friends by SMS", "_:phonebook:Invite", "Upload my contacts", "_:phonebook:Upload"};
            for (int i = 0; i < fixed.length; i++) {
                links.addElement(fixed[i]);
            }
            for (int i = 0; i < this.server.users().size(); i++) {
                StandInServer.User other = (StandInServer.User) this.server.users().elementAt(i);
                if (other != u) {
                    links.addElement("Save " + other.nick() + " to my phone book");
                    links.addElement("_:phonebook:Save?userId=" + other.id);
                }
            }
            String[] all = new String[links.size()];
            links.copyInto(all);
            return page("Phone Book", all, null);
        }
        Script s = new Script();
        if (url.equals("phonebook:Pick")) {
            s.text(1, "contact.selectOne").number(1, 0).number(2, 5).call(1, 1, 0).halt();
            s.later().showAnswer();
            return page("Pick a contact", new String[0], s);
        }
        if (url.equals("phonebook:All")) {
            s.text(1, "contact.getAll").call(1, 1, 0).showAnswer();
            return page("All my contacts", new String[0], s);
        }
        if (url.equals("phonebook:Invite")) {
            s.text(1, "phone.sendSMS").text(3, INVITE).number(1, 1).number(2, 7).number(3, 0).call(1, 1, 2).halt();
            s.showAnswer();
            return page("Invite friends by SMS", new String[0], s);
        }
        if (url.startsWith("phonebook:Save?userId=")) {
            StandInServer.User c = this.server.user(Integer.parseInt(url.substring(url.indexOf('=') + 1)));
            s.text(1, "contact.addOne").text(2, "{\"name\":\"" + c.nick() + "\",\"mobile\":\"" + c.field(4) + "\"}");
            s.call(1, 1, 2).halt();
            return page("Save " + c.nick(), new String[0], s);
        }
        if (url.equals("phonebook:Upload")) {
            s.text(1, "contact.upload").text(2, "Uploaded").number(1, 5).number(2, 0).call(1, 1, 2).halt();
            return page("Upload my contacts", new String[0], s);
        }
        return null;
    }

    /** The answer to a submit to phonebook:Uploaded, or null for other actions. */
    byte[] submit(StandInServer.User u, byte[] form) throws IOException {
        InputStream in = new ByteArrayInputStream(form);
        if (!"phonebook:Upload/Uploaded".equals(StringUtil.fromBytes(StreamUtil.readBytes(in)))) {
            return null;
        }
        StreamUtil.readBytes(in); // method
        StreamUtil.readInto(in, null); // client attributes
        StreamUtil.readBytes(in); // "mobinary:contacts"
        InputStream data = new ByteArrayInputStream(StreamUtil.readLongBytes(in));
        int n = (data.read() << 8) | data.read();
        Vector names = new Vector();
        for (int i = 0; i < n; i++) {
            StreamUtil.readBlock(data);
            String name = "", mobile = "";
            for (int k = data.read(); k > 0; k--) {
                int tag = data.read();
                String value = StringUtil.orEmpty(StringUtil.fromBytes(StreamUtil.readBytes(data)));
                if (tag == 3) {
                    name = value;
                } else if (tag == 4) {
                    mobile = value;
                }
            }
            names.addElement(name + " " + mobile);
        }
        u.state.put(UPLOADED, names);
        String[] lines = new String[2 * names.size()];
        for (int i = 0; i < names.size(); i++) {
            lines[2 * i] = (String) names.elementAt(i);
        }
        return page("Contacts received: " + n, lines, null);
    }

    /** Page bytes: title, then per pair a text (with a link when the URL is not null) and a rule, then the script. */
    private static byte[] page(String title, String[] textsAndUrls, Script script) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        attributes(out, new Object[] {2, StringUtil.toBytes(title)});
        for (int i = 0; i < textsAndUrls.length; i += 2) {
            out.write(1);
            attributes(out, textsAndUrls[i + 1] == null ? new Object[] {2, StringUtil.toBytes(textsAndUrls[i])}
                : new Object[] {2, StringUtil.toBytes(textsAndUrls[i]), 86, StringUtil.toBytes(textsAndUrls[i + 1])});
            out.write(2); // a rule: texts flow side by side otherwise
            attributes(out, new Object[0]);
        }
        if (script != null) {
            out.write(109);
            attributes(out, new Object[] {1, script.bytes()});
        }
        return out.toByteArray();
    }

    /** Attribute record: u8 count, count x {u8 tag, b8 value}. */
    private static void attributes(ByteArrayOutputStream out, Object[] tagsAndValues) throws IOException {
        out.write(tagsAndValues.length / 2);
        for (int i = 0; i < tagsAndValues.length; i += 2) {
            out.write(((Integer) tagsAndValues[i]).intValue());
            StreamUtil.writeBytes(out, (byte[]) tagsAndValues[i + 1]);
        }
    }

    /** A page script, instruction by instruction. */
    static final class Script {
        private final Vector constants = new Vector();
        private final ByteArrayOutputStream code = new ByteArrayOutputStream();
        private int count;

        private Script op(int opcode, int[] operands) {
            this.code.write(opcode);
            this.code.write(operands.length);
            try {
                for (int i = 0; i < operands.length; i++) {
                    StreamUtil.writeCount(this.code, operands[i]);
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            this.count++;
            return this;
        }

        Script text(int slot, String constant) {
            this.constants.addElement(constant);
            return op(16, new int[] {slot, this.constants.size() - 1});
        }

        Script number(int slot, int value) {
            return op(15, new int[] {slot, value});
        }

        /** Calls the API named by string slot api with number operands from slot n on, strings from slot s on. */
        Script call(int api, int n, int s) {
            return op(43, new int[] {api, n, s});
        }

        Script halt() {
            return op(0, new int[0]);
        }

        /**
         * Goes on in a new thread, half a second later, with string slot 0 (the answer comes while the contacts list
         * is still shown: a message box shows on the page only).
         */
        Script later() {
            return op(82, new int[] {this.count + 2, 0}).halt().number(1, 500).op(40, new int[] {1});
        }

        /** Shows string slot 0 (an API's answer) in a message box with an OK button, then halts. */
        Script showAnswer() {
            int end = this.count + 5;
            return text(2, "view.showMsgBox").text(1, "OK").number(1, end).number(2, 1).call(2, 1, 0).halt();
        }

        byte[] bytes() throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            StreamUtil.writeCount(out, 1);
            StreamUtil.writeCount(out, 31);
            StreamUtil.writeCount(out, 31);
            StreamUtil.writeCount(out, this.constants.size());
            for (int i = 0; i < this.constants.size(); i++) {
                StreamUtil.writeBytes(out, StringUtil.toBytes((String) this.constants.elementAt(i)));
            }
            StreamUtil.writeInt(out, this.count);
            this.code.writeTo(out);
            return out.toByteArray();
        }
    }
}
