/*
 * Wraps a chat list entry (the target) as a conversation that owns a ChatScreen history, links
 * itself back into the target and, unless the target is a chat room, joins the chat list screen.
 * Incoming and outgoing text, pings, pictures and files pass through the add methods, which append
 * to the history and then, depending on a flags byte, highlight the entry and notify the user.
 * Outgoing traffic takes one of two routes: through FriendManager when the delegate has content,
 * or packed into a Vector and sent via AccountsScreen or the connection otherwise. Almost every
 * lookup goes through getDelegate, which substitutes a shared placeholder once dispose has cleared
 * the target.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Conversation extends ChatListItem implements ElementHandler, AlertAction, ImageSource {
    /**
     * Placeholder returned by getDelegate after dispose; the static initializer gives it an
     * account so account-based lookups on it get a non-null ImAccount.
     */
    private static final ChatListItem emptyTarget = new ChatListItem();
    public ChatScreen history;
    public boolean highlighted = false;
    /**
     * Set to null by dispose; read it through getDelegate so callers never receive null.
     */
    private ChatListItem target;
    public long lastTime; // time of the newest message shown

    /**
     * The parent is always the chats section header; chat room targets are linked but not added to
     * the chat list here.
     */
    public Conversation(ChatListItem target) {
        this.target = target;
        history = new ChatScreen(this);
        parent = AccountHeaderRow.chatsSection.header;
        target.setConversation(this);
        if (!target.isChatRoom()) {
            ChatListScreen.getInstance().addChat(this);
        }
    }

    /**
     * Chat rooms only record the flag. For other chats the contact is reinserted only when the
     * flag actually flips, but the list refresh and the activity or removal callback run on every
     * call, even with an unchanged value.
     */
    public final void setHighlighted(boolean highlighted) {
        if (getDelegate().isChatRoom()) {
            this.highlighted = highlighted;
        } else {
            if (this.highlighted != highlighted)
                ChatListScreen.getInstance().reinsertContact(getDelegate());
            this.highlighted = highlighted;
            ChatListScreen.getInstance().refreshItems();
            if (highlighted)
                ChatListScreen.getInstance().onChatActivity(this);
            else
                ChatListScreen.getInstance().onChatRemoved(this);
        }
    }

    /**
     * Only Friend content (Group included, as it extends Friend) is saved, under that friend's
     * storage key; other content is ignored.
     */
    public final void saveFriendHistory() {
        Object content;
        if ((content = getDelegate().getContent()) instanceof Friend)
            Friend.saveHistory(this, ((Friend) content).getStorageKey());
    }

    /**
     * Teardown order matters: every step before target is cleared calls getDelegate, which would
     * return the placeholder once target is null. The saved reference is handed back to the list
     * for reinsertion at the very end.
     */
    public final void dispose() {
        ChatListScreen.getInstance().removeChat(this);
        ChatListScreen.getInstance().onChatRemoved(this);
        ChatListScreen.getInstance().removeItem(this);
        history.reset();
        if (getDelegate().isChatRoom())
            MoimUrlHandler.getInstance().removeRoom(getDelegate().getContent());
        getDelegate().setConversation(null);
        if (getDelegate().getContent() != null) {
            FriendManager.getInstance();
            FriendManager.closeChat(getDelegate().getContent());
        }
        ChatListItem delegate = target;
        target = null;
        ChatListScreen.getInstance().reinsertContact(delegate);
    }

    /**
     * Chooses the chat room or default key, then prefers the highlighted variant, then the active
     * variant when computeRightImageWidth returns true, else the normal one.
     */
    private Image buildIcon() {
        Object key = getDelegate().isChatRoom() ? Icons.chatRoomIcon : Icons.defaultKey;
        if (highlighted)
            return Icons.highlighted(key);
        if (getDelegate().computeRightImageWidth())
            return Icons.active(key);
        else
            return Icons.normal(key);
    }

    /**
     * Friend content uses the session's own image; other content uses the avatar of the delegate
     * account's contact, or null when there is no account.
     */
    public final Image getMyIcon() {
        Object content;
        if ((content = getDelegate().getContent()) instanceof Friend) {
            return FriendSession.getInstance().me.getImage();
        } else {
            ImAccount item;
            return (item = getDelegate().getAccount()) != null ? item.contact.getAvatar() : null;
        }
    }

    /**
     * Mirrors getMyIcon: the contacts section's contact for Friend content, otherwise the delegate
     * account's contact or null.
     */
    public final ChatListItem getOwnContact() {
        Object content;
        if ((content = getDelegate().getContent()) instanceof Friend)
            return ((ImAccount) AccountHeaderRow.contactsSection).contact;
        else {
            ImAccount item;
            return (item = getDelegate().getAccount()) != null ? item.contact : null;
        }
    }

    public final void refreshPortraits() {
        history.refreshPortraits();
    }

    /**
     * Byte slot 1 stores the state only when content exists. The history callbacks fire only when
     * the state differs from writeBoxVisible, so repeated calls leave the screen alone.
     */
    public final void setActive(boolean active) {
        ChatListItem delegate;
        if ((delegate = getDelegate()) != null && delegate.getContent() != null)
            delegate.setByte((byte) 1, active ? (byte) 1 : (byte) 0);
        if (active && !history.writeBoxVisible)
            history.onContactActive();
        else if (!active && history.writeBoxVisible)
            history.onContactInactive();
    }

    /**
     * Never returns null; after dispose it yields emptyTarget.
     */
    public final ChatListItem getDelegate() {
        ChatListItem delegate = target;
        return delegate == null ? emptyTarget : delegate;
    }

    /**
     * Preview for the list's second text line: the last message's text, falling back through
     * orDefault to its sender name, trimmed; an empty string when there is no message.
     */
    public final String getLastText() {
        ChatMessage last;
        return (last = history.lastMessage) != null ? StringUtil.trim(StringUtil
                .orDefault(last.text, last.senderName)) : "";
    }

    /**
     * Layout is requested at once so the list preview follows the new message.
     */
    public final void setLastMessage(ChatMessage message) {
        history.lastMessage = message;
        ChatListScreen.getInstance().requestLayoutNow();
    }

    /**
     * Flags 0 let addIncomingMessage highlight, notify and show an alert; this method then also
     * calls notifyUser unconditionally and marks the ping read.
     */
    public final ChatMessage showPing(String messageId, String sender, ChatListItem contact, int status) {
        ChatMessage message;
        (message = addIncomingMessage(sender, Localizer.translate("PING!!!"), contact == null ? null : contact.getImageOrDefault(),
                contact, -1L, messageId, (byte) 0, ColorTheme.chatPing, status)).markRead();
        MORANGE.instance.notifyUser(AccountsScreen.iconWidth, MORANGE.bringToForeground, MORANGE.vibrationOn,
                MORANGE.flashOn, MORANGE.audioAlertOn ? AccountsScreen.alertSoundPath : null);
        return message;
    }

    public final ChatMessage addIncomingMessage(String sender, String text, Image image, ChatListItem contact, long time,
                                                  String messageId, byte flags, int color, int status) {
        ChatMessage message = history.addMessageFromSender(sender, text, image, contact, time, messageId, color, status);
        // Flag 0x10 keeps the entry unhighlighted, 0x4 skips notification, 0x8 skips the alert popup.
        if ((!history.isCurrent() || MORANGE.phone != null && !MORANGE.phone.isBusy()) && (flags & 16) == 0)
            setHighlighted(true);
        if ((flags & 4) == 0)
            notifyActivity(sender, text, false, (flags & 8) == 0);
        return message;
    }

    /**
     * Posted under the system marker with no avatar, contact or id and time 0.
     */
    public final void showStatus(String text, int status) {
        history.createMessageInternal(ChatScreen.SYSTEM_MARKER, text, status, null, null, null, 0L, (byte) -1, true, -1);
    }

    /**
     * Does nothing for chat rooms. The popup needs showAlert and none of this history, the chat
     * list or an overlaid form page being current; passing this as the alert action routes an
     * opened alert to onAlertOpened. The user notification runs when forced, when the phone is
     * free or inactive, or when this history is not shown; with no phone object both phone tests
     * are false.
     */
    public final void notifyActivity(String sender, String text, boolean force, boolean showAlert) {
        if (!getDelegate().isChatRoom()) {
            boolean phoneFree = MORANGE.phone != null && !MORANGE.phone.isBusy();
            boolean phoneInactive = MORANGE.phone != null && !MORANGE.phone.isActive();
            boolean shown = history.isCurrent();
            boolean listCurrent = ChatListScreen.getInstance().isCurrent();
            boolean formCurrent = false;
            Screen menu;
            // formCurrent stays false unless the home screen's active page is a FormPage whose
            // controller has an overlay.
            if ((menu = HomeScreen.getInstance().getActivePage()) instanceof FormPage
                    && ((FormPage) menu).controller.overlay != null)
                formCurrent = menu.isCurrent();
            if (!shown && !listCurrent && !formCurrent && showAlert) {
                Alerts.show((new StringBuffer()).append(sender).append(": ").append(text).toString(),
                        Icons.highlighted(Icons.defaultKey), this);
            }
            if (force || phoneFree || phoneInactive || !shown)
                MORANGE.instance.notifyUser(AccountsScreen.iconWidth, MORANGE.bringToForeground,
                        MORANGE.vibrationOn, MORANGE.flashOn,
                        MORANGE.audioAlertOn ? AccountsScreen.alertSoundPath : null);
        }
    }

    /**
     * Opens the chat the same way a list selection does, after dismissing the alert.
     */
    public final void onAlertOpened() {
        Alerts.dismiss(this);
        fireUrlAction();
    }

    public final boolean matchesMessage(String sender, String text) {
        return history.hasPendingFrom(sender, text);
    }

    /**
     * Negative colors clamp to 0. Name, avatar and contact come from the delegate, and
     * highlighting and notification follow the same flag rules as addIncomingMessage.
     */
    public final ChatMessage addContactMessage(String text, int color, long time, String messageId, byte flags) {
        if (color < 0)
            color = 0;
        ChatMessage message = history.createMessageInternal(getDelegate().getShortName(), text, color, getDelegate().getAvatar(),
                getDelegate(), messageId, time, (byte) -1, true, -1);
        if ((!history.isCurrent() || MORANGE.phone != null && !MORANGE.phone.isBusy()) && (flags & 16) == 0)
            setHighlighted(true);
        if ((flags & 4) == 0)
            notifyActivity(getDelegate().getShortName(), text, false, (flags & 8) == 0);
        return message;
    }

    /**
     * An empty sender string marks own messages, the same convention addMediaMessage tests with
     * isEmpty(sender); a negative color becomes 0.
     */
    public final ChatMessage addOwnMessage(String text, int color, String messageId, long time) {
        return history.createMessageInternal("", text, color < 0 ? 0 : color, getMyIcon(), getOwnContact(), messageId, time, (byte) -1,
                true, -1);
    }

    public final ChatMessage addOwnPing(long time) {
        ChatMessage message;
        (message = addOwnMessage(Localizer.translate("PING!!!"), ColorTheme.chatPing, null, time)).markRead();
        return message;
    }

    /**
     * The sender is the delegate's short name, so addMediaMessage takes its incoming branch; time
     * is 0.
     */
    public final ChatMessage addIncomingPicture(Image image, byte[] data, String messageId, Image avatar, int status, ChatListItem contact,
                                         byte flags) {
        if (contact == null)
            contact = getDelegate();
        return addMediaMessage(getDelegate().getShortName(), Localizer.translate("Picture"), "", image, null, messageId, status,
                contact, flags, 0L, data, avatar, false);
    }

    /**
     * A non-empty sender means incoming: the avatar defaults to the contact's and the flag rules
     * apply. An empty sender means own: the avatar defaults to getMyIcon, the contact is
     * getOwnContact, and nothing is highlighted or notified. useAltText changes the pair given to
     * addTextMessage from (sender, text) to (text, altText).
     */
    public final ChatMessage addMediaMessage(String sender, String text, String altText, Image image, String detail, String messageId,
                                      int status, ChatListItem contact, byte flags, long time, byte[] pictureData, Image avatar,
                                      boolean useAltText) {
        if (contact == null)
            contact = getDelegate();
        String recordKey = null;
        // Raw bytes are stored under "CI_" plus a fresh id; recordKey stays null when there is no
        // data.
        if (pictureData != null) {
            RecordStoreWrapper.saveRecord(recordKey = (new StringBuffer()).append("CI_").append(StreamUtil.newId()).toString(),
                    pictureData);
        }
        // Without a phone object a supplied image is swapped for the stock picture icon; a null
        // image stays null.
        if (MORANGE.phone == null && image != null)
            image = Icons.active(Icons.pictureKey);
        ChatMessage message;
        if (!StringUtil.isEmpty(sender)) {
            if (avatar == null) {
                avatar = contact.getAvatar();
            }
            ChatScreen screen;
            String first;
            String second;
            if (useAltText) {
                screen = this.history;
                first = text;
                second = altText;
            } else {
                screen = this.history;
                first = sender;
                second = text;
            }
            message = screen.addTextMessage(first, second, image, detail, avatar, messageId, status, contact, time,
                    (byte) -1, recordKey, useAltText);
            if ((!this.history.isCurrent() || MORANGE.phone != null && !MORANGE.phone.isBusy()) && (flags & 16) == 0)
                setHighlighted(true);
            // The notification names the contact's short name, not the sender argument.
            if ((flags & 4) == 0)
                notifyActivity(contact.getShortName(), text, false, (flags & 8) == 0);
        } else {
            if (avatar == null) {
                avatar = getMyIcon();
            }
            ChatScreen screen;
            String first;
            String second;
            if (useAltText) {
                screen = this.history;
                first = text;
                second = altText;
            } else {
                screen = this.history;
                first = sender;
                second = text;
            }
            message = screen.addTextMessage(first, second, image, detail, avatar, messageId, status, getOwnContact(),
                    time, (byte) -1, recordKey, useAltText);
        }
        message.recordKey = recordKey;
        return message;
    }

    /**
     * The id the history assigns to the new message becomes the outgoing message id.
     */
    public final void addAndSendText(String text) {
        ChatMessage message = addOwnMessage(text, -1, null, 0L);
        sendText(text, message.messageId, message);
    }

    /**
     * A group missing its groupId or serviceId shows its statusText (creating or failed, per
     * Group.refreshStatus) instead of opening; otherwise the highlight is cleared and the history
     * screen is pushed.
     */
    public final void fireUrlAction() {
        Group group;
        if (getDelegate().isGroup()
                && ((group = (Group) getDelegate().getContent()).groupId == 0L || group.serviceId == 0))
            Screen.manager.currentScreen.showMessageBox(group.statusText, 1);
        else {
            setHighlighted(false);
            history.goForward();
        }
    }

    /**
     * Without content the command goes out as message type 21 carrying account, command byte and
     * delegate, in that order.
     */
    public final void sendCommand(byte command) {
        if (getDelegate().getContent() != null)
            FriendManager.getInstance().sendFlag(getDelegate().getContent(), command);
        else {
            Vector values;
            (values = new Vector()).addElement(getDelegate().getAccount());
            values.addElement(new Byte(command));
            values.addElement(getDelegate());
            AccountsScreen.getInstance().sendMessage((byte) 21, values, null, 0, null);
        }
    }

    /**
     * Only state 1 shows the typing indicator; any other value hides it.
     */
    public final void setTyping(byte state) {
        history.setTypingVisible(state == 1);
    }

    /**
     * Same as addContactMessage, plus the ping is marked read and notifyUser runs unconditionally.
     */
    public final ChatMessage addContactPing(String messageId, byte flags, long time) {
        ChatMessage message;
        (message = addContactMessage(Localizer.translate("PING!!!"), ColorTheme.chatPing, time, messageId, flags)).markRead();
        MORANGE.instance.notifyUser(AccountsScreen.iconWidth, MORANGE.bringToForeground, MORANGE.vibrationOn,
                MORANGE.flashOn, MORANGE.audioAlertOn ? AccountsScreen.alertSoundPath : null);
        return message;
    }

    public final void applyFlag(String messageId, byte flag) {
        history.updateMessageStatus(messageId, flag);
    }

    /**
     * The non-content route needs a non-null delegate account; it sends type 1 with account
     * contact, delegate and text.
     */
    public final void sendText(String text, String messageId, ChatMessage message) {
        if (getDelegate().getContent() != null)
            FriendManager.getInstance().sendText(getDelegate().getContent(), text, messageId, message,
                    text.endsWith("\ufffd\ufffd"));
        else {
            Vector values;
            (values = new Vector()).addElement(getDelegate().getAccount().contact);
            values.addElement(getDelegate());
            values.addElement(text);
            AccountsScreen.getInstance().sendMessage((byte) 1, values, messageId, 2, null);
        }
    }

    /**
     * With content the ping is added first so its id goes out with the status; otherwise the type
     * 28 request is sent with no id and the ping is added locally afterwards.
     */
    public final void sendPing() {
        ChatMessage message;
        if (getDelegate().getContent() != null) {
            (message = addOwnMessage(Localizer.translate("PING!!!"), ColorTheme.chatPing, null, 0L)).markRead();
            FriendManager.getInstance().sendStatus(getDelegate().getContent(), message.messageId, message);
        } else {
            Vector values;
            (values = new Vector()).addElement(getDelegate().getAccount());
            values.addElement(getDelegate());
            AccountsScreen.getInstance().sendMessage((byte) 28, values, null, 2, null);
            (message = addOwnMessage(Localizer.translate("PING!!!"), ColorTheme.chatPing, null, 0L)).markRead();
        }
    }

    /**
     * With content the message is added first and its id is passed to sendBlob. Otherwise a fresh
     * request id doubles as the message id, and this is registered as the handler for it before
     * the command is sent, so the reply reaches handle.
     */
    public final void sendPictureBytes(byte[] data, Image image) {
        if (getDelegate().getContent() != null) {
            ChatMessage message = addMediaMessage("", Localizer.translate("Picture"), "", image, null, "", 0,
                    getOwnContact(), (byte) 0, 0L, data, null, false);
            FriendManager.getInstance().sendBlob(getDelegate().getContent(), data, message.messageId, message);
        } else {
            Vector values;
            (values = new Vector()).addElement(SnapshotSupport.getSnapshotFormat());
            values.addElement(data);
            String requestId = StreamUtil.newId();
            addMediaMessage("", (new StringBuffer()).append(Localizer.translate("Sending picture:")).append("...").toString(), "", image, null, requestId,
                    0, getOwnContact(), (byte) 0, 0L, data, null, false);
            MORANGE.instance.connection.receiver.addNamedHandler(requestId, this);
            MORANGE.instance.connection.sendCommand(requestId, 18, 2, new SystemCodec().set((byte) 7, values),
                    null);
        }
    }

    /**
     * The extension is the text after the last dot: "photo.jpg" gives "jpg", "README" gives "",
     * and "file." gives "".
     */
    public final void sendFile(byte[] data, String fileName) {
        showStatus((new StringBuffer()).append(Localizer.translate("Sending")).append(" ").append(fileName).append("...").toString(), -1);
        Vector values = new Vector();
        int dotIndex;
        String extension;
        if (StringUtil.isEmpty(fileName) || (dotIndex = fileName.lastIndexOf('.')) < 0 || dotIndex >= fileName.length())
            extension = "";
        else
            extension = fileName.substring(dotIndex + 1);
        values.addElement(extension);
        values.addElement(data);
        String requestId = StreamUtil.newId();
        // Registration precedes sending so a fast reply still finds this handler.
        MORANGE.instance.connection.receiver.addNamedHandler(requestId, this);
        MORANGE.instance.connection.sendCommand(requestId, 18, 2, new SystemCodec().set((byte) 7, values), null);
    }

    /**
     * Only type 7 replies are handled: their first child is a string that is posted as an own
     * message and sent to the contact; other types are ignored.
     */
    public final void handle(SystemCodec codec) {
        if (codec.type == 7) {
            String text = (String) codec.children.elementAt(0);
            ChatMessage message = addOwnMessage(text, -1, null, 0L);
            sendText(text, message.messageId, message);
        }
    }

    public final Image getImage(boolean selected) {
        return buildIcon();
    }

    /**
     * Equality and hashing follow the wrapped item, so two conversations over equal items are
     * equal; after dispose they compare through the placeholder.
     */
    public final boolean equals(Object other) {
        if (other == this)
            return true;
        else if (!(other instanceof Conversation))
            return false;
        else
            return getDelegate().equals(((Conversation) other).getDelegate());
    }

    public final int hashCode() {
        return getDelegate().hashCode();
    }

    public final String getDisplayName() {
        return getDelegate().getDisplayName();
    }

    public final boolean equals2(Object other) {
        return equals(other);
    }

    public final boolean hasUrl() {
        return true;
    }

    public final Image getImageOrDefault() {
        return getDelegate().getImageOrDefault();
    }

    public final Image getSecondaryImageOrDefault() {
        return getDelegate().getSecondaryImageOrDefault();
    }

    public final byte getMaxLines() {
        return 2;
    }

    public final String getText(int line) {
        return line == 1 ? getLastText() : getDelegate().getText(line);
    }

    /**
     * Always the chats section, whatever the delegate's account.
     */
    public final ImAccount getAccount() {
        return AccountHeaderRow.chatsSection;
    }

    /**
     * True while the delegate still links back to a conversation; dispose clears that link.
     */
    public final boolean isWrapped() {
        return getDelegate().getConversation() != null;
    }

    /**
     * The icon of the last message, or null when there is none.
     */
    public final Image getImage() {
        ChatMessage last;
        return (last = history.lastMessage) != null ? last
                .getIcon() : null;
    }

    public final Image getRightImage() {
        return getDelegate().getRightImage();
    }

    static {
        // Gives the placeholder an account so its account lookups are non-null.
        emptyTarget.setAccount(new ImAccount(new ChatListItem()));
    }
}
