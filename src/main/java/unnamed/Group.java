package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Group extends Friend {

    private static final byte[] emptyBytes;
    static {
        emptyBytes = new byte[] {};
    }
    public long groupId;
    public int maxSize;
    public Vector members = new Vector();
    public Vector pendingMembers = null;
    public String statusText;
    public boolean creationFailed = false;

    public Group() {
        setupDefaults();
        refreshStatus();
    }

    public Group(long groupId, int maxSize) {
        setupDefaults();
        this.groupId = groupId;
        this.maxSize = maxSize;
        refreshStatus();
    }

    public Group(InputStream stream) throws IOException {
        setupDefaults();
        groupId = StreamUtil.readLong(stream);
        maxSize = StreamUtil.readInt(stream);
        StreamUtil.readBytes(stream);
        int count = StreamUtil.readCount(stream);
        synchronized(members) {
            for(int i = 0; i < count; ++i) {
                Friend member;
                (member = new Friend(stream)).data.setBool((byte)3, true);
                members.addElement(member);
            }
        }

        FriendSession.getInstance();
        FriendSession.mergeFriends(members, false);
        refreshStatus();
    }

    private void setupDefaults() {
        data.setInt((byte)1, 21);
    }

    public final void openGroupChat() {
        Conversation conversation;
        if ((conversation = getContainer()) != null) {
            // A conversation for this group already exists.
            return;
        }

        ChatListItem item;
        (item = new ChatListItem()).setString((byte)0, String.valueOf(groupId));
        item.setContent(this);
        item.setAccount(AccountHeaderRow.groupsSection);
        Conversation created = new Conversation(item);
        data.setObject((byte)1, created);
        MoimUrlHandler.getInstance();
        loadHistory();
    }

    public final void write(OutputStream stream) throws IOException {
        StreamUtil.writeLong(stream, groupId);
        StreamUtil.writeInt(stream, maxSize);
        StreamUtil.writeBytes(stream, emptyBytes);
        synchronized(members) {
            StreamUtil.writeCount(stream, members.size());
            for(int i = 0; i < members.size(); ++i) {
                ((Friend)members.elementAt(i)).writeTo(stream);
            }
        }
    }

    public final boolean equals(Object other) {
        if (other == this) {
            return true;
        } else if (!(other instanceof Group)) {
            return false;
        } else if (groupId == ((Group)other).groupId) {
            return true;
        } else {
            return false;
        }
    }

    public final int hashCode() {
        return (int)(groupId >> 32) ^ (int)groupId;
    }

    public final void updateMembers(Vector newMembers) {
        FriendSession.getInstance();
        FriendSession.mergeFriends(newMembers, false);
        StringBuffer entered = new StringBuffer();
        StringBuffer left = new StringBuffer();
        Friend me;
        me = FriendSession.getInstance().me;
        synchronized(members) {
            for(int i = 0; i < members.size(); ++i) {
                Friend member = (Friend)members.elementAt(i);
                if (!newMembers.contains(member)) {
                    members.removeElementAt(i);
                    --i;
                    if (!me.equals(member)) {
                        left.append(member.getLabel()).append(", ");
                    }
                }
            }

            for(int i = 0; i < newMembers.size(); ++i) {
                Friend member = (Friend)newMembers.elementAt(i);
                if (!members.contains(member)) {
                    members.addElement(member);
                    if (!me.equals(member)) {
                        entered.append(member.getLabel()).append(", ");
                    }
                }
            }

            if (left.length() > 0) {
                // Drop the trailing ", " separator.
                left.deleteCharAt(left.length() - 1);
                left.deleteCharAt(left.length() - 1);
                getContainer().showStatus(StringUtil.replace(Localizer.translate("%1 left."), "%1", left.toString()), -1);
            }

            if (entered.length() > 0) {
                entered.deleteCharAt(entered.length() - 1);
                entered.deleteCharAt(entered.length() - 1);
                getContainer().showStatus(StringUtil.replace(Localizer.translate("%1 entered."), "%1", entered.toString()), -1);
            }

            refreshStatus();
        }
    }

    public final void refreshStatus() {
        if ((groupId <= 0L || maxSize <= 0) && !creationFailed) {
            statusText = (new StringBuffer()).append(Localizer.translate("Creating group")).append("...").toString();
            ChatListScreen.getInstance().refreshItems();
        } else if (creationFailed) {
            statusText = Localizer.translate("Failed to create group");
            ChatListScreen.getInstance().refreshItems();
        } else {
            Friend me = FriendSession.getInstance().me;
            StringBuffer names = new StringBuffer();
            synchronized(members) {
                for(int i = 0; i < members.size(); ++i) {
                    Friend member;
                    if (!me.equals(member = (Friend)members.elementAt(i))) {
                        names.append(member.getSafeName()).append(",");
                    }
                }
            }

            if (names.length() > 0) {
                names.deleteCharAt(names.length() - 1);
            }

            statusText = StringUtil.orDefault(names.toString(), Localizer.translate("Empty Group"));
            ChatListScreen.getInstance().refreshItems();
        }
    }

    public final String getLabel() {
        return statusText;
    }

    public final String getStorageKey() {
        return (new StringBuffer()).append("GCH_").append(groupId).toString();
    }

    public final void loadHistory() {
        if (groupId <= 0L) {
            return;
        }
        try {
            byte[] record;
            if ((record = RecordStoreWrapper.loadRecord(getStorageKey())) == null) {
                return;
            }

            ByteArrayInputStream input;
            Conversation conversation = getContainer();
            input = new ByteArrayInputStream(record);

            ChatMessage message;
            while(input.available() > 0) {
                message = new ChatMessage(input);
                conversation.history.showMessage(message);
                dispatchMessage(this, message);
            }

            input.close();
            conversation.history.syncLastSeen();
        } catch (Throwable e) {
            System.gc();
            MORANGE.log((new StringBuffer()).append("GCS.RCIA: ").append(e).toString());
        }
    }

    public final boolean hasRoom() {
        return members.size() < ChatSender.getInstance().limit;
    }

    public final void broadcastToMembers() {
        Friend me;
        me = FriendSession.getInstance().me;
        if (!members.isEmpty() && (members.size() != 1 || !members.contains(me))) {
            ParticipantsGroup participants;
            participants = new ParticipantsGroup();
            synchronized(members) {
                for(int i = 0; i < members.size(); ++i) {
                    Friend member;
                    if (!me.equals(member = (Friend)members.elementAt(i))) {
                        RowItem item;
                        (item = new RowItem(participants, member.getLabel(), null, null, 1, member.getImage(), null)).secondaryImage = member.getOverlayImage();
                        item.setData(member);
                        participants.addItem(item);
                    }
                }
            }

            participants.goForward();
        } else {
            Screen.manager.currentScreen.showMessageBox(Localizer.translate("Empty Group"), 1);
        }
    }

    public final Image getImage() {
        return Icons.get(Icons.groupIcon);
    }

    public final Image getOverlayImage() {
        return null;
    }
}
