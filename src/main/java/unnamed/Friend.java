/*
 * Holds one contact's fields in a slot-indexed ValueStore and fills them from one of three
 * sources: an id and nickname, a tab-separated parameter string, or a tagged binary stream in the
 * layout that writeTo produces. The accessors read fixed slots, so each slot index must mean the
 * same field in every constructor, in writeTo, in toMap and in the icon and sort logic. Chat
 * history is kept per contact under a key built from the id. saveHistory serializes chosen
 * messages, loadHistory replays them into the contact's conversation and passes each to
 * dispatchMessage, and deleteHistory removes the store.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class Friend implements ValueSlotCounts, Sortable {
    public ValueStore data;

    /**
     * Slot counts per value type; every index this class uses stays inside them, for example
     * string slots 0 to 4 and object slots 0 and 1.
     */
    public final byte stringSlotCount() {
        return 5; } public final byte intSlotCount() { return 3; } public final byte longSlotCount() {
        return 0; } public final byte byteSlotCount() { return 2;
    }

    public final byte boolSlotCount() { return 4; } public final byte objectSlotCount() {
        return 3;
    }

    public final boolean acceptsFiles() {
        // Tests bit 0x2 of int slot 1 directly, without the hasInt check that hasCapability makes.
        return (data.getInt((byte) 1) & 0x2) != 0;
    }

    public final boolean isTemporary() {
        return data.getBool((byte) 3);
    }

    /**
     * When int slot 1 was never set, only flags 1 and 2 count as present; otherwise the flag is
     * tested as a bit mask, so with caps 0x0A flag 8 gives true and flag 4 gives false.
     */
    public final boolean hasCapability(int flag) {
        if (!data.hasInt((byte) 1)) {
            return flag == 1 || flag == 2;
        }
        return (data.getInt((byte) 1) & flag) != 0;
    }

    public Friend() {
        data = new ValueStore(this);
        // Bool slot 3 is what isTemporary reads, and every constructor clears it.
        data.setBool((byte) 3, false);
    }

    public Friend(int id, String nickname)
    {
        data = new ValueStore(this);
        data.setBool((byte) 2, false);
        data.setInt((byte) 0, id);
        data.setString((byte) 1, nickname);
        data.setBool((byte) 3, false);
    }

    /**
     * Id, gender and status are parsed only when their key exists, while the username and nickname
     * slots take whatever get returns, including null for a missing key. A non-numeric FRIENDID,
     * FRIENDGENDER or FRIENDSTATUS throws NumberFormatException out of the constructor.
     */
    public Friend(String query) {
        data = new ValueStore(this);
        data.setBool((byte) 3, false);
        data.setBool((byte) 2, false);
        Hashtable kv = new Hashtable();
        StringUtil.parseParams(query, kv, "\t", true);
        if (kv.containsKey("FRIENDID")) {
            data.setInt((byte) 0, Integer.parseInt((String) kv.get("FRIENDID")));
        }
        data.setString((byte) 0, (String) kv.get("FRIENDUSERNAME"));
        data.setString((byte) 1, (String) kv.get("FRIENDNICKNAME"));
        if (kv.containsKey("FRIENDGENDER")) {
            data.setByte((byte) 0, Byte.parseByte((String) kv.get("FRIENDGENDER")));
        }
        if (kv.containsKey("FRIENDSTATUS")) {
            data.setByte((byte) 1, Byte.parseByte((String) kv.get("FRIENDSTATUS")));
        }
    }

    public Friend(InputStream in) {
        this.data = new ValueStore(this);
        this.data.setBool((byte) 3, false);
        this.data.setBool((byte) 2, false);
        try {
            // Discards the leading byte that writeTo emits as 8 before the id.
            in.read();
            this.data.setInt((byte) 0, StreamUtil.readInt(in));
            this.data.setString((byte) 0, StringUtil.fromBytes(StreamUtil.readBytes(in)));
            // Number of tagged fields that follow; writeTo writes 8 here and then exactly eight
            // fields.
            int count = in.read();
            // optional fields, each a tag followed by its value
            for (int i = 0; i < count; i++) {
                byte id = (byte) in.read();
                byte[] value = StreamUtil.readBlock(in);
                // An unknown tag is skipped after its block has been read, so the stream stays
                // aligned on the next tag.
                switch (id) {
                case 3:
                    this.data.setByte((byte) 1, Byte.parseByte(StringUtil.fromBytes(value)));
                    break;
                case 4:
                    this.data.setString((byte) 1, StringUtil.fromBytes(value));
                    break;
                case 26:
                    this.data.setInt((byte) 1, StreamUtil.readInt(value));
                    break;
                case 27:
                    this.data.setString((byte) 2, StringUtil.fromBytes(value));
                    break;
                case 28:
                    this.data.setBool((byte) 1, value[0] == 1);
                    break;
                case 29:
                    this.data.setString((byte) 3, StringUtil.fromBytes(value));
                    break;
                case 30:
                    this.data.setString((byte) 4, StringUtil.fromBytes(value));
                    break;
                case 31:
                    int capFlags = (int) StreamUtil.readLong(value);
                    // A zero value leaves int slot 2 unset.
                    if (capFlags != 0) this.data.setInt((byte) 2, capFlags);
                    break;
                }
            }
        }
        catch (Exception e) {
            // Any read or parse failure is logged and ends parsing, but fields already read stay
            // set, so a truncated stream gives a partly filled contact.
            MORANGE.log(new StringBuffer().append("F.FB: ")
                .append(e).toString());
        }
    }

    /**
     * Writes the layout that the stream constructor reads: a marker byte 8, the id, the username
     * bytes, a field count of 8, then tags 3, 4, 26, 27, 28, 29, 30 and 31, each followed by its
     * value as a block. The tag order and the count must change together with the reader's switch.
     */
    public void writeTo(OutputStream out) throws IOException {
        out.write(8); StreamUtil.writeInt(out, getId()); StreamUtil.writeBytes(out, StringUtil.toBytes(data.getString((byte) 0))); out.write(8);

        out.write(3); StreamUtil.writeBlock(out, StringUtil.toBytes(String.valueOf(data.getByte((byte) 1)))); out.write(4);
        StreamUtil.writeBlock(out, StringUtil.toBytes(data.getString((byte) 1))); out.write(26);
        StreamUtil.writeBlock(out, StreamUtil.intToBytes(data.getInt((byte) 1))); out.write(27);
        StreamUtil.writeBlock(out, StringUtil.toBytes(data.getString((byte) 2))); out.write(28);
        StreamUtil.writeBlock(out, new byte[] { (byte) (data.getBool((byte) 1) ? 1 : 0) }); out.write(29);
        StreamUtil.writeBlock(out, StringUtil.toBytes(data.getString((byte) 3))); out.write(30);
        StreamUtil.writeBlock(out, StringUtil.toBytes(data.getString((byte) 4))); out.write(31);
        StreamUtil.writeBlock(out, StreamUtil.intToBytes(data.getInt((byte) 2)));
    }

    /**
     * The label is captured before merging so that a nickname or pin change can be detected, and
     * only such a change redraws the conversation history. The chat-list entry is refreshed on
     * every call.
     */
    public final void updateFrom(Friend other) {
        String oldName = getLabel();
        data.mergeFrom(other.data);
        if (!StringUtil.equal(oldName, getLabel())) {
            Conversation c = getContainer();
            if (c != null) {
                c.history.refresh();
            }
        }
        ChatListScreen.getInstance().refreshContact(this);
    }

    public static boolean isValid() { return true; }

    public final String getSafeName()
    {
        return ChatListItem.truncateLabel(getLabel());
    }

    public String getLabel() {
        // Hands the nickname in string slot 1 to StringUtil.orDefault, with the pin in slot 2 as
        // the alternative.
        return StringUtil.orDefault(data.getString((byte) 1), data.getString((byte) 2));
    }

    public final int getId() {
        return data.getInt((byte) 0);
    }

    public final String getPin()
    {
        return data.getString((byte) 2);
    }

    public final Conversation getContainer()
    {
        return (Conversation) data.getObject((byte) 1);
    }

    public Image getImage() {
        return (Image) data.getObject((byte) 0);
    }

    /**
     * Blocking in bool slot 1 overrides status. Status 2 and 3 pick their own icons; any other
     * status shows the marked icon when bool slot 0 is set, and the default icon otherwise.
     */
    public final Image getStatusIcon() {
        if (data.getBool((byte) 1)) {
            return Icons.get(Icons.BLOCKED);
        }
        switch (data.getByte((byte) 1)) {
        case 2: return Icons.get(Icons.AWAY);
        case 3: return Icons.get(Icons.BUSY);
        default:
            if (data.getBool((byte) 0)) {
                return Icons.get(Icons.MARKED);
            }
            return Icons.defaultIcon; }
    }

    /**
     * Uses the id, so friends that are equal under equals share a hash.
     */
    public int hashCode() {
        return data.getInt((byte) 0);
    }

    public boolean equals(Object o) {
        if ((o instanceof Friend)) {
            // Two friends are equal only when both have an id and the ids match, so a friend
            // without an id equals no Friend, including itself.
            if ((!data.hasInt((byte) 0)) || (!((Friend) o).data.hasInt((byte) 0)) || (((Friend) o).data.getInt((byte) 0) != data.getInt((byte) 0)))
            {
                return false;
            }
            return true;
        }
        // A non-Friend argument falls back to Object.equals identity.
        return super.equals(o);
    }

    public final boolean isActive()
    {
        // Any status other than 0 counts as active.
        return data.getByte((byte) 1) != 0;
    }

    public Image getOverlayImage() {
        if (isActive()) {
            return Icons.getOverlayIcon(Icons.ACTIVE);
        }
        return null;
    }

    public final void rename(String name) {
        if (StringUtil.isEmpty(name)) return;
        // An empty name is dropped before any action is sent.
        FriendManager.getInstance().sendAction(this, name, FriendCodec.TWO_BYTE[0]);
    }

    public final void sendMessage(String message) {
        // Messages go out only when capability flag 8 is present; hasCapability gives the result
        // used when no caps were received.
        if (!hasCapability(8)) return;
        FriendManager.getInstance().sendPayload(this, (byte) 6, FriendCodec.ONE_BYTE, message);
    }

    public String getStorageKey()
    {
        // The key has the form FCH_ plus the id, for example FCH_42. deleteHistory builds the same
        // key separately, so the two must change together.
        return new StringBuffer().append("FCH_")
            .append(getId()).toString();
    }

    /**
     * Writes, under the list lock and in list order, only PageItems that carry a ChatMessage with
     * a non-null url and a nonzero kind, back to back, then saves the bytes under the key. Any
     * Throwable, including an item that is not a PageItem, aborts the save, runs a garbage
     * collection and is logged.
     */
    public static void saveHistory(Conversation convo, String key)
    {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Vector items = ((ItemListScreen) convo.history).items;
            synchronized (items) {
                for (int i = 0; i < items.size(); i++) {
                    Object data = ((PageItem) items.elementAt(i)).getData();
                    String url = ((PageItem) items.elementAt(i)).getUrl();
                    if ((!(data instanceof ChatMessage)) || (url == null)) continue;
                    ChatMessage msg = (ChatMessage) data;
                    if (msg.kind == 0) continue;
                    msg.writeTo(out);
                }
            }

            RecordStoreWrapper.saveRecord(key, StreamUtil.toByteArray(out));
        }
        catch (Throwable e) {
            System.gc();
            MORANGE.log(new StringBuffer().append("F.SCH: ")
                .append(e).toString());
        }
    }

    /**
     * Invisible messages are ignored. A message with a record key only has its state set to 4; any
     * other message is sent again as text, with the last argument true when the text ends in two
     * U+FFFD characters.
     */
    public static void dispatchMessage(Friend contact, ChatMessage msg) {
        if (!msg.isVisible()) {
            return;
        }
        if (msg.hasRecordKey()) {
            msg.setState((byte) 4);
        } else {
            FriendManager.getInstance().sendText(
                contact, msg.text, msg.messageId, msg, msg.text.endsWith("\ufffd\ufffd")
            );
        }
    }

    public void loadHistory() {
        // Only positive ids have stored history.
        if (getId() <= 0) {
            return;
        }
        try {
            byte[] raw = RecordStoreWrapper.loadRecord(getStorageKey());
            // Null means no history was ever saved for this contact.
            if (raw == null) {
                return;
            }
            // The container is fetched only after this call.
            FriendManager.getInstance().activateContact(getId(), false, false);
            Conversation container = getContainer();
            ByteArrayInputStream in = new ByteArrayInputStream(raw);
            // Messages are read back to back until the buffer is empty. Each one is shown and then
            // passed to dispatchMessage, so any without a record key is sent again.
            while (in.available() > 0) {
                ChatMessage msg = new ChatMessage(in);
                container.history.showMessage(msg);
                dispatchMessage(this, msg);
            }

            in.close();

            // Runs once, after all messages are shown.
            container.history.syncLastSeen();
        }
        catch (Throwable e) {
            System.gc();
            MORANGE.log(new StringBuffer().append("F.RCIA: ")
                .append(e).toString());
        }
    }

    public final void deleteHistory() {
        int id = getId();
        if (id <= 0) {
            return;
        }
        RecordStoreWrapper.deleteStore(new StringBuffer().append("FCH_").append(id).toString());
    }

    /**
     * Maps slots to JSON keys: int 0 to id, string 2 to pin, byte 1 to status, bool 1 to blocking
     * as 0 or 1, int 1 to caps, string 3 to tagline, string 1 to nick and string 4 to picUrl.
     */
    public final JsonObject toMap() {
        JsonObject jo = new JsonObject();
        jo.put("id", new Integer(data.getInt((byte) 0)));
        jo.put("pin", data.getString((byte) 2));
        jo.put("status", new Integer(data.getByte((byte) 1)));
        jo.put("blocking", new Integer(data.getBool((byte) 1) ? 1 : 0));
        jo.put("caps", new Integer(data.getInt((byte) 1)));
        jo.put("tagline", data.getString((byte) 3));
        jo.put("nick", data.getString((byte) 1));
        jo.put("picUrl", data.getString((byte) 4));
        return jo;
    }

    /**
     * Active friends sort before inactive ones, then by label, so an active Zed comes before an
     * inactive Amy. A non-Friend argument compares as equal.
     */
    public final int compareForSort(Sortable compareTo)
    {
        if (!(compareTo instanceof Friend)) {
            return 0;
        }
        Friend b = (Friend) compareTo;
        boolean aOnline = isActive();
        boolean bOnline = b.isActive();
        if ((aOnline) && (!bOnline)) return -1;
        if ((!aOnline) && (bOnline)) return 1;
        return StringUtil.compare(getLabel(), ((Friend) compareTo).getLabel());
    }

    public final void requestRefresh() {
        // Groups and non-positive ids are skipped. Other contacts are activated with the second
        // argument true, whereas loadHistory passes false.
        if ((this instanceof Group)) {
            return;
        }
        if (getId() <= 0) return;
        FriendManager.getInstance().activateContact(getId(), true, false);
    }
}
