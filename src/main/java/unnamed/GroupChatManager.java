package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Group chat over GroupChatCodec. Group management goes to service GCSI (GroupChatCodec.command); each group has
 * its own service id (Group.serviceId, 256..512) for its messages, which MessageReceiver hands to getDefault().
 * Client to server: 41 {} list my groups; 42 {i64 groupId (0 = new group), cnt n, i32 friendId x n} create / invite;
 * 43 {i64 groupId} close my chat of the group; 44 {i64 groupId} leave (43/44 on the group's service);
 * 46 message {i32 0, i64 groupId, i32 hash(msgId), u8 type, Map}; 47 ack {i32 0, i64 groupId, i32 hash(msgId), u8 state}.
 * Server to client: 40 create result {u8 status (0 ok), bytes, i32, i64 groupId, i32 serviceId};
 * 41 group list {cnt member limit, cnt, cnt n, n x (i64 groupId, i32 serviceId)};
 * 43/45/48 members {i32, i64 groupId, cnt n, Friend x n}; 46 message {i32 senderId, i64 groupId, b8 msgId, u8 type, Map}
 * (type 0 text, 2 jpeg, 5 ping; Map tag 0 payload, 1 i32 time s); 47 state of one of my messages {i32, i64 groupId,
 * b8 msgId (the hash of my id, in decimal), u8 state (3 the server has it, 1 delivered)}.
 * 43/45/48 of a group not known yet add it (an invitation); 48 lists the members of each group after 41.
 * Requests made while offline wait in the outbox.
 */
public final class GroupChatManager implements PacketListener, SelectionListener {
    private static GroupChatManager instance;

    /** maximum number of members of a group (Group.hasRoom) */
    public int memberLimit;
    private final Vector groups = new Vector();
    /** queued requests: Object[] {Byte type, Integer serviceId, Vector args} */
    private final Vector outbox = new Vector();
    private boolean available;
    private Group inviting;
    /** ids of the group messages sent, by the server's id for them */
    private static final Hashtable sent = new Hashtable();

    public static synchronized GroupChatManager getInstance() {
        if (instance == null) {
            instance = new GroupChatManager();
        }
        return instance;
    }

    public static PacketListener getDefault() {
        return getInstance();
    }

    public static void send(byte type, int serviceId, Vector args, String id, int mode, Object callback) {
        if (type == 46) {
            // the server knows a message by the hash of its id (GroupChatCodec) and answers with it in decimal
            sent.put(String.valueOf(StringUtil.hashOf(StringUtil.toBytes((String) args.elementAt(1)))), args.elementAt(1));
        }
        MORANGE.instance.connection.sendCommand(id, serviceId, mode, new GroupChatCodec().set(type, args), callback);
    }

    /** Known groups plus queued requests; non-zero keeps the chat list as the contacts page. */
    public final int getPendingCount() {
        return this.groups.size() + this.outbox.size();
    }

    /** Group chat is offered once the server has listed the groups. */
    public final boolean isAvailable() {
        return this.available;
    }

    public final void startGroupChat() {
        this.inviting = null;
        FriendManager.getInstance().showFriendPicker(this, true, 0, null, -1, null, 0);
    }

    public final void invite(Group group) {
        this.inviting = group;
        FriendManager.getInstance().showFriendPicker(this, true, 0, null, -1, group.members, 0);
    }

    /** Friends picked for a new group or an invitation. */
    public final void onResults(Vector results) {
        if (results.isEmpty()) {
            return;
        }
        Vector args = new Vector();
        args.addElement(new Long(this.inviting == null ? 0L : this.inviting.groupId));
        for (int i = 0; i < results.size(); i++) {
            args.addElement(((RowItem) results.elementAt(i)).getData());
        }
        if (this.inviting == null) {
            Screen.manager.currentScreen.showMessageBox(Localizer.translate("Creating group..."), 1);
        }
        send((byte) 42, GroupChatCodec.command, args, StreamUtil.newId(), 2, null);
    }

    /** The chat of the group was closed: forget it and tell its service. */
    public final void closeGroupChat(Group group) {
        this.groups.removeElement(group);
        queue((byte) 43, group.serviceId, new Long(group.groupId));
    }

    /** Leaves the group. */
    public final void leaveGroup(Long groupId, int serviceId) {
        queue((byte) 44, serviceId, groupId);
    }

    private void queue(byte type, int serviceId, Long groupId) {
        Vector args = new Vector();
        args.addElement(groupId);
        synchronized (this.outbox) {
            this.outbox.addElement(new Object[] {new Byte(type), new Integer(serviceId), args});
        }
        if (FriendSession.getInstance().connected) {
            flushOutbox();
        }
    }

    /** On connect: listen to the group service and ask for the group list. */
    public final void requestGroupList() {
        MORANGE.instance.connection.receiver.addPacketProcessor(GroupChatCodec.command, this);
        send((byte) 41, GroupChatCodec.command, new Vector(), StreamUtil.newId(), 0, null);
    }

    /** Sends the queued requests. */
    public final void flushOutbox() {
        synchronized (this.outbox) {
            while (!this.outbox.isEmpty()) {
                Object[] request = (Object[]) this.outbox.firstElement();
                this.outbox.removeElementAt(0);
                send(((Byte) request[0]).byteValue(), ((Integer) request[1]).intValue(), (Vector) request[2], null, 1,
                        null);
            }
        }
    }

    /** Logout: drop the queue and the groups. */
    public final void clearOutbox() {
        synchronized (this.outbox) {
            this.outbox.removeAllElements();
        }
        this.groups.removeAllElements();
        this.available = false;
    }

    public final ServiceMessage parse(int command, InputStream in) throws IOException {
        return new GroupChatCodec().readFrom(in);
    }

    public final void process(String key, ServiceMessage record, int command) {
        try {
            Vector values = record.children;
            switch (record.type) {
                case 40:
                    onCreated(values);
                    break;
                case 41:
                    onGroupList(values);
                    break;
                case 43:
                case 45:
                case 48: {
                    long groupId = ((Long) values.elementAt(1)).longValue();
                    Group group = find(groupId);
                    if (group == null) {
                        this.groups.addElement(group = new Group(groupId, command));
                    }
                    Vector members = new Vector();
                    for (int i = 2; i < values.size(); i++) {
                        members.addElement(values.elementAt(i));
                    }
                    boolean fresh = group.members.isEmpty();
                    if (group.getContainer() == null) {
                        group.openGroupChat();
                    }
                    if (fresh && record.type == 48) {
                        // the list of a group this phone did not know yet: no "entered" lines
                        FriendSession.mergeFriends(members, false);
                        group.members = members;
                        group.refreshStatus();
                    } else {
                        group.updateMembers(members);
                    }
                    // the chat's header row names the members
                    Vector rows = group.getContainer().history.items;
                    if (!rows.isEmpty() && rows.firstElement() instanceof ChatHeader) {
                        ((ChatHeader) rows.firstElement()).setFirstLineText(group.getLabel());
                        group.getContainer().history.requestLayoutNow(); // the row shows the line once laid out again
                    }
                    break;
                }
                case 46:
                    onMessage(values, command);
                    break;
                case 47: {
                    Group group = find(((Long) values.elementAt(1)).longValue());
                    String id = (String) sent.get(values.elementAt(2));
                    byte state = ((Byte) values.elementAt(3)).byteValue();
                    if (id != null && state == 3) {
                        AckWaiter.acknowledge(id);
                    } else if (id != null && group != null && group.getContainer() != null) {
                        group.getContainer().applyFlag(id, state);
                    }
                    break;
                }
            }
        } catch (Exception e) {
            MORANGE.log("CS.P: " + e);
        }
    }

    private Group find(long groupId) {
        synchronized (this.groups) {
            for (int i = 0; i < this.groups.size(); i++) {
                Group group = (Group) this.groups.elementAt(i);
                if (group.groupId == groupId) {
                    return group;
                }
            }
        }
        return null;
    }

    private void onCreated(Vector values) {
        Screen.manager.currentScreen.dismissModalBox();
        if (((Byte) values.elementAt(0)).byteValue() != 0) {
            Screen.manager.currentScreen.showMessageBox(Localizer.translate("Failed to create group"), 1);
            return;
        }
        long groupId = ((Long) values.elementAt(2)).longValue();
        Group group = find(groupId);
        if (group == null) {
            this.groups.addElement(group = new Group(groupId, ((Integer) values.elementAt(3)).intValue()));
        }
        group.openGroupChat();
        if (group.getContainer() != null) {
            group.getContainer().fireUrlAction();
        }
    }

    private void onGroupList(Vector values) {
        this.memberLimit = ((Integer) values.elementAt(0)).intValue();
        this.available = true;
        Vector listed = new Vector();
        for (int i = 2; i < values.size(); i++) {
            Group fresh = (Group) values.elementAt(i);
            Group known = find(fresh.groupId);
            if (known == null) {
                known = fresh;
            } else {
                known.serviceId = fresh.serviceId;
            }
            listed.addElement(known);
        }
        synchronized (this.groups) {
            this.groups.removeAllElements();
            for (int i = 0; i < listed.size(); i++) {
                this.groups.addElement(listed.elementAt(i));
            }
        }
        ChatListScreen.getInstance().updateContactsPage();
    }

    private void onMessage(Vector values, int command) {
        long groupId = ((Long) values.elementAt(1)).longValue();
        Group group = find(groupId);
        if (group == null) {
            this.groups.addElement(group = new Group(groupId, command));
        }
        if (group.getContainer() == null) {
            group.openGroupChat();
        }
        Conversation chat = group.getContainer();
        String messageId = (String) values.elementAt(2);
        byte type = ((Byte) values.elementAt(3)).byteValue();
        ByteObjectMap map = (ByteObjectMap) values.elementAt(4);
        Friend sender = FriendManager.getInstance().getContactById(((Integer) values.elementAt(0)).intValue());
        ChatListItem senderItem = sender == null ? null : ChatListScreen.getInstance().findByFriend(sender);
        String name = sender == null ? "" : sender.getLabel();
        if (chat == null || chat.matchesMessage(messageId, null)) {
            return;
        }
        byte[] payload = map.findByTag(0);
        if (type == 0) {
            byte[] time = map.findByTag(1);
            chat.addIncomingMessage(name, StringUtil.fromBytes(payload), senderItem == null ? null
                    : senderItem.getImageOrDefault(), senderItem, time == null ? -1L : 1000L * StreamUtil.readInt(time),
                    messageId, (byte) 0, -1, -1);
        } else if (type == 2 && payload != null) {
            Image image = ImageLoader.createImageSafe(payload, 0, payload.length);
            chat.addIncomingPicture(image, payload, messageId, null, -1, senderItem, (byte) 0);
        } else if (type == 5) {
            chat.showPing(messageId, name, senderItem, -1);
        } else {
            return;
        }
        Vector ack = new Vector();
        ack.addElement(new Long(groupId));
        ack.addElement(messageId);
        ack.addElement(new Byte((byte) 1));
        send((byte) 47, group.serviceId, ack, null, 0, null);
    }
}
