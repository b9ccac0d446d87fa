/*
 * Shows one conversation as a scrolling list of page items: a header, message lines, two spacer
 * rules and a write box that stays at the bottom. Incoming, stored and typed messages all pass
 * through createMessageInternal or addTextMessage into createMessage. createMessage builds a
 * RowItem, lays it out as one line of column boxes with layoutRow, inserts it before topSpacer
 * through the overridden addItem, and trims old rows with removeRow. Each change to a message
 * advances latestMessageTime, and notifyIfChanged compares it with lastSyncTime to decide whether
 * to save the friend history. addCommands builds the menu in priority order and handleCommand
 * dispatches it, while fireUrlItem opens per-message choice boxes. paintContent draws typing and
 * last-seen lines over the list, and taps, swipes or keys switch between open chats.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The callback methods further down (put, onResults, onImageReady, onPick and the empty chunk and
 * result handlers) receive results from the write dialog, smiley picker, camera and file picker
 * that this screen opens.
 */
public final class ChatScreen extends ItemListScreen implements KeyValueSink, SelectionListener, ImageLoadListener,
        FileCallback {
    /**
     * Compared by identity in createMessageInternal: a sender equal to this object makes a system
     * line with its own fixed colours, and it is the only non-null sender that does not call
     * markStarted.
     */
    public static final Object SYSTEM_MARKER = new Object();
    /**
     * Prefix shown for senders that are neither strings nor the system marker; the arrow is
     * reversed for right-to-left layouts.
     */
    public static final String separator = PageItem.isRtl ? " < " : " > ";
    /**
     * The numeric arguments of these commands act as priorities for insertCommandByPriority in
     * addCommands, so they set the menu order; the "-" entries are separators that addCommands
     * adds only when their group has entries.
     */
    private static Command writeCommand = new MenuCommand("Write", 1, 0);
    private static Command smileysCommand = new MenuCommand("Smileys", 1, 1);
    private static MenuCommand menuSeparatorCommand = new MenuCommand("-", 1, 10);
    private static Command sendPictureCommand = new MenuCommand("Send a Picture", 1, 12);
    private static Command sendFileCommand = new MenuCommand("Send a File", 1, 13);
    private static Command pingCommand = new MenuCommand("Ping", 1, 14);
    private static Command commonPhrasesCommand = new MenuCommand("Common Phrases", 1, 15);
    /**
     * Kept per instance because the constructor picks "Participants" or "Profile" depending on the
     * kind of conversation.
     */
    private Command participantsCommand;
    private static Command sendPinCommand = new MenuCommand("Send My PIN", 1, 16);
    private static MenuCommand menuSeparatorBottomCommand = new MenuCommand("-", 1, 20);
    private static Command historyCommand = new MenuCommand("History", 1, 21);
    private static MenuCommand deleteFriendCommand = new MenuCommand("Delete Friend", 1, 23);
    private static MenuCommand blockFriendCommand = new MenuCommand("Block Friend", 1, 24);
    /**
     * Shares priority 24 with blockFriendCommand; addCommands inserts only one of the two, chosen
     * from the blocked flag.
     */
    private static MenuCommand unblockFriendCommand = new MenuCommand("Unblock Friend", 1, 24);
    private static MenuCommand inviteCommand = new MenuCommand(0, "Invite", 1, 30, null);
    private static Command bottomSeparatorCommand = new MenuCommand("-", 1, 500);
    /**
     * This entry, Jump to Bottom and End Chat take priorities just below the Back command's, so
     * they sit next to it in the menu.
     */
    private static Command topSeparatorCommand = new MenuCommand("-", 1, ChatScreen.cmdBack.getPriority() - 4);
    private static Command jumpToBottomCommand = new MenuCommand("Jump to Bottom", 1,
            ChatScreen.cmdBack.getPriority() - 3);
    /**
     * Per instance because the constructor relabels it "Exit Group" for groups; a shared static
     * command would rename it on every screen.
     */
    private Command endChatCommand = new MenuCommand("End Chat", 1, ChatScreen.cmdBack.getPriority() - 1);
    /**
     * yesCommand.payload records which action the Yes/No box confirms; handleCommand only acts on
     * Yes when the payload is endChatCommand.
     */
    private MenuCommand yesCommand = new MenuCommand(0, "Yes", 1, 1, null);
    private MenuCommand noCommand = new MenuCommand(0, "No", 1, 2, null);
    private static Command endChatDialogCommand = new MenuCommand("End Chat", 1, 1);
    private static Command goBackCommand = new MenuCommand("Go Back", 1, 2);
    /**
     * Filled by setExtraCommands and merged into the menu by addCommands; both lock the vector
     * itself while using it.
     */
    private Vector extraCommands = new Vector();
    /**
     * Cap on the size of the whole items vector, not just the message count: createMessage removes
     * the oldest message rows while the vector is larger than this (300 without a phone object,
     * 500 with one).
     */
    private static final int maxMessages = MORANGE.phone == null ? 300 : 500;
    private Conversation chatSession;
    public boolean writeBoxVisible = true;
    /**
     * Set once by markStarted when a message with a non-null, non-system sender is added or the
     * user sends text; together with transfers it decides whether leaving removes the session and
     * whether End Chat appears.
     */
    private boolean sessionStarted = false;
    private static Command cameraSettingsCommand = new MenuCommand(0, "Camera Settings", 1, 0, null);
    /**
     * When true, leaveChat removes the session even if the chat had no activity.
     */
    public boolean forceSave = false;
    public String typingText = null;
    /**
     * Width of typingText in textFont, cached so drawStatusLine can right-align it in
     * right-to-left layouts without measuring on every paint.
     */
    private int typingWidth = 0;
    /**
     * Cache for the last-seen line: lastSeenValue is -1 until the first computation, and the text
     * is rebuilt only when the friend's stored value changes.
     */
    private int lastSeenValue = -1;
    private String lastSeenText = null;
    private int lastSeenWidth = 0;
    /**
     * The constructor orders these as header, topSpacer, writeBox, bottomSpacer; addItem inserts
     * every later item just before topSpacer, so messages collect between the header and the
     * spacer and the write box stays last.
     */
    private PageItem topSpacer;
    private PageItem writeBox;
    private PageItem bottomSpacer;
    /**
     * Background colours for chat-room senders, picked by each sender's first-seen index modulo
     * the table length.
     */
    private static final int[] colorPalette = {16435914, 16561583, 16436652, 16377793, 16513470, 14875077,
            12778185, 13892090, 13424124, 14535166, 15586809, 16437753};
    /**
     * Created only for chat rooms; the position of a name in this vector is its stable palette
     * index for the screen's lifetime.
     */
    private Vector senderNames = null;
    /**
     * notifyIfChanged saves history only when these two differ; createMessage, markRead and
     * updateMessageStatus move latestMessageTime, and syncLastSeen or a save copies it into
     * lastSyncTime.
     */
    private long lastSyncTime = 0L;
    private long latestMessageTime = 0L;
    /**
     * Rows whose data is this object open showDeleteMenu instead of the message actions, and the
     * deletion sweep in that menu stops at the next item carrying it.
     */
    private static final Object clockMarker = new Object();
    /**
     * layoutRow tags the first column box of every message line with this object; removeRow
     * searches backwards for it to find where a line starts.
     */
    private static final Object spacerMarker = new Object();
    /**
     * The most recently built message; the delete actions clear it when they remove that message's
     * row.
     */
    public ChatMessage lastMessage;
    public long lastSentTime = -1L;
    /**
     * Sender name and time text of the previous message; createMessage compares against them to
     * decide whether a new time header is needed.
     */
    private String lastSenderName;
    private String lastTimeText;
    /**
     * The action commands offered for a tapped message; the negative priorities put mention,
     * homepage and the image and URL actions ahead of Copy, Delete and Cancel.
     */
    private static final MenuCommand mentionCommand = new MenuCommand(0, "@", 1, -30, null);
    private static final MenuCommand homepageCommand = new MenuCommand(0, "Homepage", 1, -20, null);
    private static final MenuCommand viewImageCommand = new MenuCommand(0, "View Image", 1, -2, null);
    private static final MenuCommand resendCommand = new MenuCommand(0, "Resend", 1, -2, null);
    private static final MenuCommand openUrlCommand = new MenuCommand(0, "Open URL", 1, -1, null);
    private static final MenuCommand saveImageCommand = new MenuCommand(0, "Save Image", 1, 0, null);
    private static final MenuCommand broadcastCommand = new MenuCommand(0, "Broadcast", 1, 0, null);
    private static final MenuCommand copyCommand = new MenuCommand(0, "Copy", 1, 1, null);
    private static final MenuCommand deleteCommand = new MenuCommand(0, "Delete", 1, 2, null);
    private static final MenuCommand replyCommand = new MenuCommand("Write", 1, 2);
    private static final MenuCommand cancelCommand = new MenuCommand(0, "Cancel", 1, 3, null);
    private static final MenuCommand viewCommand = new MenuCommand(0, "View", 1, -1, null);
    /**
     * Set before a picker opens (1 for a picture, 2 for a file) so onPick knows how to send what
     * comes back.
     */
    private byte pickMode = 0;
    /**
     * Non-null while a write dialog opened by openWriteDialog is showing; clearing it always goes
     * with session command 2, matching the command 1 sent when it opened.
     */
    private ChatTextBox writeDialog;
    /**
     * X coordinate of the current pointer press, or -1 when no press is in progress;
     * onPointerRelease measures swipes from it.
     */
    private int dragStartX = -1;
    /**
     * Read once at class load from the "TypingTimeout" property with a default of 8000 ms; a
     * non-numeric value makes parseInt throw during class initialisation.
     */
    private static final int typingTimeoutMs = Integer
            .parseInt(MORANGE.instance.getPropertyOrDefault("TypingTimeout", "8000"));
    /**
     * Zero means no typing indicator; isTyping compares the elapsed time since this value with
     * typingTimeoutMs.
     */
    private long typingStartedTime = 0L;
    /**
     * One ticker is shared by every chat screen and started once in the static block;
     * setTypingVisible adds and removes screens from it.
     */
    private static final TypingTicker typingTicker = new TypingTicker();
    private static final Font textFont;

    static {
        typingTicker.start();
        // System face, italic style, small size in the MIDP Font constants; used for the typing
        // and last-seen lines.
        textFont = Font.getFont(0, 2, 8);
    }

    /**
     * Each message has a portrait item and a status icon that both carry the ChatMessage as data;
     * the "portrait" caption set in createMessage is the only thing that tells them apart, so
     * status-icon loops exclude portraits with this test.
     */
    private static boolean isPortraitItem(final PageItem item) {
        return item instanceof ImageItem && "portrait".equals(item.getCaption());
    }

    /**
     * Builds the fixed frame of the screen; the list is not scrolled automatically when items are
     * added.
     */
    public ChatScreen(final Conversation chatSession) {
        super.autoScroll = false;
        this.chatSession = chatSession;
        // Must follow the assignment of chatSession, because the typing text is built from the
        // delegate's short name.
        this.updateTypingText();
        super.addItem(new ChatHeader(this, chatSession.getDelegate())).addStyle(1024);
        this.topSpacer = super.addItem(new HorizontalRule(this, 5));
        if (MORANGE.phone == null) {
            // Without a phone object the write box is a real text field with a gradient and a
            // translated "Write" hint; with one it is an empty borderless image item carrying the
            // "sleep(0)" URL.
            this.writeBox = new TextField(this, null, null, null, 30000, 0, true, -1);
            ((TextField) this.writeBox).setStringProperty("bgGradientStart", "FFFFFF");
            ((TextField) this.writeBox).setStringProperty("bgGradientEnd", "EEEEEE");
            ((TextField) this.writeBox).setStringProperty("textOnEmpty", Localizer.translate("Write"));
        } else {
            this.writeBox = new ImageItem(this, (Image) null);
            ((ImageItem) this.writeBox).noBorder = true;
            this.writeBox.setUrl("sleep(0)");
        }
        super.addItem(this.writeBox);
        this.bottomSpacer = super.addItem(new HorizontalRule(this, 5));
        // Chat rooms and groups get a Participants entry and the other kinds get Profile; groups
        // also rename End Chat to Exit Group.
        if (chatSession.getDelegate().isChatRoom()) {
            this.participantsCommand = new MenuCommand("Participants", 1, 16);
        } else if (chatSession.getDelegate().isGroup()) {
            this.participantsCommand = new MenuCommand("Participants", 1, 16);
            ((MenuCommand) this.endChatCommand).label = "Exit Group";
        } else if (chatSession.getDelegate().getContent() != null) {
            this.participantsCommand = new MenuCommand("Profile", 1, 16);
        } else {
            this.participantsCommand = new MenuCommand("Profile", 1, 16);
        }
        // Runs after the write box exists, since updateWriteBox ends in refreshWriteBox, which
        // sets the write box's visibility and lays out again.
        this.updateWriteBox();
        // Only chat rooms get the sender list, so createMessageInternal colours senders only in
        // rooms.
        if (chatSession.getDelegate().isChatRoom()) {
            this.senderNames = new Vector();
        }
    }

    /**
     * Substitutes the delegate's short name into the translated template, e.g. "%NAME% is
     * typing..." becomes "Ann is typing...", and caches its width for drawStatusLine.
     */
    public final void updateTypingText() {
        final String name = this.chatSession.getDelegate().getShortName();
        this.typingText = StringUtil.replace(Localizer.translate("%NAME% is typing..."), "%NAME%", name);
        this.typingWidth = textFont.stringWidth(this.typingText);
    }

    /**
     * Returns false only when a focused item exists, is visible, and is not the visible write box;
     * so it is true with no focus, with focus scrolled off screen, or with focus on the visible
     * write box. handleKeyEvent opens the write dialog only in that case.
     */
    private boolean isEmptyHintHidden() {
        final PageItem focused;
        if ((focused = this.getFocusedItem()) != null && this.isVisibleItem(focused)
                && (focused != this.writeBox || !this.isVisibleItem(this.writeBox))) {
            return false;
        }
        return true;
    }

    /**
     * A null vector leaves the previous extras in place. Each command's priority is rewritten to
     * the bottom separator's priority plus its index, so three extras get 500, 501 and 502 and
     * appear after that separator in the given order.
     */
    public final synchronized void setExtraCommands(final Vector vector) {
        if (vector == null) {
            return;
        }
        synchronized (this.extraCommands) {
            this.extraCommands.removeAllElements();
            for (int i = 0; i < vector.size(); ++i) {
                final MenuCommand command;
                (command = (MenuCommand) vector.elementAt(i)).priority = ChatScreen.bottomSeparatorCommand
                        .getPriority() + i;
                this.extraCommands.addElement(command);
            }
        }
    }

    /**
     * Hides the write box unless the chat list has an item for this delegate or the delegate's
     * computeRightImageWidth returns true.
     */
    private void updateWriteBox() {
        if (ChatListScreen.getInstance().findItem(this.chatSession.getDelegate()) == null
                && !this.chatSession.getDelegate().computeRightImageWidth()) {
            this.hideWriteBox();
            return;
        }
        this.showWriteBox();
    }

    /**
     * A chat counts as active once a message started it or while any transfer row, running or not,
     * is in the list.
     */
    private boolean hasActivity() {
        return this.sessionStarted || this.hasTransferItem(false);
    }

    /**
     * Removes the conversation from the chat list before disposing it.
     */
    private void removeSession() {
        ChatListScreen.getInstance().removeChat(this.chatSession);
        this.chatSession.dispose();
    }

    /**
     * Returns false when both arguments are empty. Otherwise scans rows newest first for a
     * ChatMessage whose id equals messageId; an empty text accepts the first such row, a non-empty
     * text must also equal the message text.
     */
    public final boolean hasPendingFrom(final String messageId, final String text) {
        if (StringUtil.isEmpty(messageId) && StringUtil.isEmpty(text)) {
            return false;
        }
        synchronized (super.items) {
            // Waits for any running layout while holding the items lock, so the scan sees a stable
            // list.
            super.awaitLayout();
            for (int i = super.items.size() - 1; i >= 0; --i) {
                final PageItem item = (PageItem) super.items.elementAt(i);
                if (StringUtil.equal(messageId, messageIdOf(item)) && item instanceof RowItem
                        && item.getData() instanceof ChatMessage) {
                    final ChatMessage message = (ChatMessage) item.getData();
                    if (StringUtil.isEmpty(text) || StringUtil.equal(text, message.text)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    private static String messageIdOf(final PageItem item) {
        final Object data;
        if ((data = item.getData()) instanceof ChatMessage) {
            return ((ChatMessage) data).messageId;
        }
        return null;
    }

    /**
     * Maps the acknowledgement byte to status 1 or 2 (any other byte gives -1) and applies it to
     * the newest status icon whose message has this id and reports isSystem(). Layout is paused
     * during the change and the chat list is refreshed if it is showing.
     */
    public final void updateMessageStatus(final String messageId, final byte ack) {
        this.enableLayout(false);
        synchronized (super.items) {
            super.awaitLayout();
            int status = -1;
            if (ack == FriendCodec.ONE_BYTE[0]) {
                status = 1;
            } else if (ack == FriendCodec.TWO_BYTE[0]) {
                status = 2;
            }
            for (int i = super.items.size() - 1; i >= 0; --i) {
                final PageItem item;
                final ChatMessage message;
                if (StringUtil.equal(messageId, messageIdOf(item = (PageItem) super.items.elementAt(i)))
                        && item instanceof ImageItem && item.getData() instanceof ChatMessage && !isPortraitItem(item)
                        && (message = (ChatMessage) item.getData()).isSystem()) {
                    // State 2 is final here: a later acknowledgement never overwrites it, and the
                    // loop stops at the first matching icon whether or not it changed.
                    if (message.state != 2) {
                        message.state = (byte) status;
                        ((ImageItem) item).setImage(message.getIcon());
                        // Moving latestMessageTime makes the next notifyIfChanged save the history
                        // with the new status.
                        this.latestMessageTime = System.currentTimeMillis();
                    }
                    break;
                }
            }
        }
        this.enableLayout(true);
        if (ChatListScreen.getInstance().isCurrent()) {
            ChatListScreen.getInstance().refreshLayout();
        }
    }

    /**
     * Marks the current state as saved, so notifyIfChanged does nothing until a message changes
     * again.
     */
    public final void syncLastSeen() {
        this.lastSyncTime = this.latestMessageTime;
    }

    /**
     * With a phone object, message images are released first; goForward reloads them when the
     * screen is shown again.
     */
    private void leaveChat() {
        if (MORANGE.phone != null) {
            clearImages(super.items);
        }
        this.leaveScreen();
        // The session is dropped when forceSave is set, or when nothing happened in it and it is a
        // plain chat (not temporary, not a room, not a group); rooms, groups and temporary chats
        // stay open.
        if (this.forceSave
                || (!this.hasActivity() && !this.chatSession.getDelegate().isTemporary()
                && !this.chatSession.getDelegate().isChatRoom() && !this.chatSession.getDelegate().isGroup())) {
            this.removeSession();
        }
        // Runs after removeSession, which does not null chatSession, so the history can still be
        // saved.
        this.notifyIfChanged();
    }

    /**
     * Saves the friend history and records the save only when latestMessageTime moved since the
     * last sync.
     */
    public final void notifyIfChanged() {
        if (this.lastSyncTime != this.latestMessageTime) {
            this.chatSession.saveFriendHistory();
            this.lastSyncTime = this.latestMessageTime;
        }
    }

    /**
     * Ignored unless this screen is showing. Chat rooms ask first; handleCommand then maps End
     * Chat to endChatAndReturn and Go Back to leaveChat, while other chats leave at once.
     */
    @Override
    public final void goBack() {
        if (!this.isCurrent()) {
            return;
        }
        if (this.chatSession.getDelegate().isChatRoom()) {
            final Vector vector;
            (vector = new Vector()).addElement(ChatScreen.endChatDialogCommand);
            vector.addElement(ChatScreen.goBackCommand);
            vector.addElement(ChatScreen.cmdCancel);
            this.showChoiceBox(Localizer.translate("Select an action"), null, vector, 0);
            return;
        }
        this.leaveChat();
    }

    private void markStarted() {
        if (this.sessionStarted) {
            return;
        }
        this.sessionStarted = true;
    }

    /**
     * Only incoming messages (kind 1) that are not yet in state 100 change: the message id goes to
     * the peer Friend's rename, the state becomes 100, latestMessageTime moves so the change gets
     * saved, and the status icon is redrawn.
     */
    private void markRead(final ImageItem statusIcon, final ChatMessage message) {
        if (message == null) {
            return;
        }
        if (message.kind == 1) {
            if (message.state == 100) {
                return;
            }
            final ChatListItem contact;
            final Object peer;
            if ((contact = this.chatSession.getDelegate()) != null && (peer = contact.getContent()) instanceof Friend) {
                ((Friend) peer).rename(message.messageId);
            }
            message.state = 100;
            this.latestMessageTime = System.currentTimeMillis();
            if (statusIcon != null) {
                statusIcon.setImage(message.getIcon());
            }
        }
    }

    /**
     * Finds the status icon by object identity with the message rather than by id, newest first,
     * and updates only the first match.
     */
    public final void refreshMessage(final ChatMessage message) {
        this.enableLayout(false);
        synchronized (super.items) {
            for (int i = super.items.size() - 1; i >= 0; --i) {
                final PageItem item;
                if ((item = (PageItem) super.items.elementAt(i)) instanceof ImageItem && item.getData() == message
                        && !isPortraitItem(item)) {
                    ((ImageItem) item).setImage(message.getIcon());
                    break;
                }
            }
        }
        this.enableLayout(true);
    }

    /**
     * Non-room chats reconnect the friend session if it is down. A write dialog still open when
     * the screen regains focus was left without sending, so command 2 is sent and the dialog
     * forgotten.
     */
    @Override
    public final void onFocus() {
        if (!this.chatSession.getDelegate().isChatRoom() && !FriendSession.getInstance().connected) {
            FriendSession.getInstance().connect();
        }
        if (this.writeDialog != null) {
            this.chatSession.sendCommand((byte) 2);
            this.writeDialog = null;
        }
        this.chatSession.setHighlighted(false);
        // Every incoming message on screen is marked read when the chat gains focus; markRead
        // skips those already in state 100.
        synchronized (super.items) {
            for (int i = super.items.size() - 1; i >= 0; --i) {
                final PageItem item;
                if ((item = (PageItem) super.items.elementAt(i)) instanceof ImageItem
                        && item.getData() instanceof ChatMessage && !isPortraitItem(item)) {
                    this.markRead((ImageItem) item, (ChatMessage) item.getData());
                }
            }
        }
        // Focus goes back to the write box, so the key that opens the write dialog works right
        // away.
        super.setFocusedItem(this.writeBox);
        super.onFocus();
    }

    public final void onContactInactive() {
        this.hideWriteBox();
    }

    /**
     * Shows the write box again and resumes every transfer attached to an item, in list order.
     */
    public final void onContactActive() {
        this.showWriteBox();
        synchronized (super.items) {
            for (int i = 0; i < super.items.size(); ++i) {
                final Object data;
                if ((data = ((PageItem) super.items.elementAt(i)).getData()) instanceof TransferEvents) {
                    ((TransferEvents) data).resume();
                }
            }
        }
    }

    private void hideWriteBox() {
        this.writeBoxVisible = false;
        refreshWriteBox();
    }

    private void showWriteBox() {
        this.writeBoxVisible = true;
        refreshWriteBox();
    }

    // shows or hides the write box and lays the history out again
    private void refreshWriteBox() {
        this.writeBox.setVisible(this.writeBoxVisible);
        this.requestLayoutNow();
    }

    /**
     * Before the constructor sets topSpacer, items are appended normally. After that, each insert
     * goes just before topSpacer with layout paused, and focus is put back on the write box if it
     * had it, since the insert moves the items that follow.
     */
    public final PageItem addItem(final PageItem item) {
        if (this.topSpacer == null) {
            return super.addItem(item);
        }
        synchronized (super.items) {
            this.enableLayout(false);
            final PageItem focused = this.getFocusedItem();
            super.insertItem(item, super.items.indexOf(this.topSpacer));
            if (focused == this.writeBox) {
                this.setFocusedItem(this.writeBox);
            }
            this.enableLayout(true);
        }
        return item;
    }

    /**
     * Builds one message: a RowItem with text, link, smiley or image sub-items, its portrait and
     * status icon, an optional time header, and the column line from layoutRow. It then trims old
     * rows and lays out again. Every message-adding path in this class ends here.
     */
    private static ChatMessage createMessage(final ChatScreen screen, String senderName, final String text,
            int bgColor, final int textColor, final int unusedColor, final String extra, Image image,
            final Image portraitImage, final ChatListItem contact, final boolean outgoing, String messageId, long time,
            final byte status, final boolean notify, final int userId, final String caption,
            final boolean isAppMessage) {
        final boolean isChatRoom = screen.chatSession.getDelegate().isChatRoom();
        // Callers pass a time of zero or less for new messages (put passes -1), which means now.
        if (time <= 0L) {
            time = System.currentTimeMillis();
        }
        // A message from today shows only the time; one from another day gets the date before the
        // time, so it also differs from today's time text and gets its own header.
        String timeText = TimeFormat.formatTime(time);
        if (!TimeFormat.isSameDay(time, System.currentTimeMillis())) {
            timeText = TimeFormat.formatDate(time, false) + " " + timeText;
        }
        final TextBlock timeLabel = new TextBlock(screen, "");
        final int width = Screen.screenWidth;
        final HorizontalRule gap = new HorizontalRule(screen, 4);
        // The first message always counts as a change because both remembered values start null.
        final boolean senderChanged = screen.lastSenderName == null
                || !StringUtil.equal(senderName, screen.lastSenderName);
        if (senderChanged) {
            screen.lastSenderName = senderName;
        }
        final boolean timeChanged = screen.lastTimeText == null
                || !StringUtil.equal(timeText, screen.lastTimeText);
        if (timeChanged) {
            screen.lastTimeText = timeText;
        }
        int widthPercent = 90;
        // Outgoing messages to friends that arrive without an id get a fresh one, so later
        // acknowledgements in updateMessageStatus and checks in hasPendingFrom can find the row.
        if (StringUtil.isEmpty(messageId) && outgoing && screen.chatSession.getDelegate().getContent() instanceof Friend) {
            messageId = StreamUtil.newId();
        }
        // Layout stays off until the end of the method, so the many addItem calls below do not
        // each lay the screen out.
        screen.enableLayout(false);
        final Vector items = screen.items;
        String body = text;
        // Text ending in two U+FFFD characters (which createMessageInternal colours as failed) is
        // shown with only one; the message object keeps the full text.
        if (text != null && body.length() > 1 && body.endsWith("\ufffd\ufffd")) {
            body = body.substring(0, text.length() - 1);
        }
        final ImageItem portrait;
        (portrait = new ImageItem(screen, portraitImage)).setCaption("portrait");
        final RowItem row;
        (row = new RowItem(screen)).setIntProperty("xMargin", 0);
        row.addAttributes(264);
        // 2 = own message, 0 = system line, 1 = incoming message
        final int kind = outgoing ? 2 : StringUtil.isEmpty(senderName) ? 0 : 1;
        final ChatMessage message = new ChatMessage(screen.chatSession, contact, text, messageId, (byte) kind, time,
                userId, senderName, extra);
        // An explicit status of zero or more (from stored history) is kept. Otherwise incoming
        // messages start read (100) when this screen is showing and connected or there is no phone
        // object, else unread (101); outgoing ones start at 0 for friends and 3 for other
        // contacts.
        if (status >= 0) {
            message.state = status;
        } else if (message.kind == 1) {
            message.state = screen.isCurrent() && (MORANGE.phone == null || MORANGE.phone.isConnected())
                    ? (byte) 100
                    : (byte) 101;
        } else if (message.kind == 2) {
            message.state = screen.chatSession.getDelegate().getContent() instanceof Friend ? (byte) 0 : (byte) 3;
        }
        final Vector content = new Vector();
        final ImageItem statusIcon;
        (statusIcon = new ImageItem(screen, isChatRoom ? Icons.blankIcon : message.getIcon(),
                0)).minHeight = (byte) Icons.padding;
        statusIcon.setAutoBreak(false);
        portrait.setData(message);
        statusIcon.setData(message);
        // Portrait column width: in rooms, the avatar's width, or 1 with no avatar; elsewhere, 1
        // for system lines, else the account icon width plus 6.
        final int portraitWidth = isChatRoom ? (portraitImage == null ? 1 : portrait.getVisibleWidth())
                : (kind == 0 ? 1 : ImAccount.getIconWidth() + 6);
        final int statusWidth = statusIcon.getVisibleWidth();
        final int imageWidth = image == null ? 0 : image.getWidth();
        // Fixed part of the line width: portrait, status icon and 8 pixels of padding.
        final int baseWidth = portraitWidth + statusWidth + 8;
        final int rowWidth;
        if (!isAppMessage) {
            if (!StringUtil.isEmpty(senderName)) {
                // Appends ": " for display and measurement, e.g. "Ann" becomes "Ann: "; an empty
                // name stays empty.
                senderName = senderName + ": ";
            }
            // Worked example: portrait 30 and status 16 give base 54; a 40-pixel name and
            // 100-pixel text with no image give rowWidth 54 + 140 = 194.
            rowWidth = baseWidth + Math.max(imageWidth,
                    Icons.bodyFont.stringWidth(senderName) + Smiley.measureWidth(Icons.smallFont, text));
            // Only rooms and groups label each bubble with its sender; one-to-one chats rely on
            // the avatar.
            if ((isChatRoom || screen.chatSession.getDelegate().isGroup()) && !StringUtil.isEmpty(senderName)) {
                final TextBlock senderLabel;
                (senderLabel = new TextBlock(screen, senderName, 16)).fontColor = 10027008;
                content.addElement(senderLabel);
            }
            // Short one-to-one bubbles get a top and bottom margin of half the gap between
            // portrait and icon padding, e.g. (30 - 10) / 2 = 10.
            if (rowWidth < width * 90 / 100 && !isChatRoom) {
                row.yMargin = (byte) ((portraitWidth - Icons.padding) / 2);
            }
            // With link detection on and an http or https address in the body, the text is split
            // so each link becomes its own tappable block with a "native:" URL and the parts
            // between go through smiley splitting.
            if (Screen.manager.linkify && (StringUtil.indexOf(body, "http://", 0) >= 0
                    || StringUtil.indexOf(body, "https://", 0) >= 0)) {
                final Vector parts = ItemListScreen.splitTextWithLinks(body);
                for (int i = 0; i < parts.size(); ++i) {
                    final String part;
                    if (!StringUtil.startsWith(part = (String) parts.elementAt(i), "http://")
                            && !StringUtil.startsWith(part, "https://")) {
                        Smiley.splitIntoItems(screen, content, part, 0, part.length(), 0, textColor, -1, null, true,
                                null);
                    } else {
                        content.addElement(new TextBlock(screen, part, 0).setUrl("native:" + part));
                    }
                }
            } else {
                Smiley.splitIntoItems(screen, content, body, 0, body.length(), 0, textColor, -1, null, true, null);
            }
        } else {
            // App messages add the wider of the name and the text rather than their sum, and both
            // are added as plain blocks in the theme's text colour without smiley handling.
            rowWidth = baseWidth + Math.max(imageWidth,
                    Math.max(Icons.bodyFont.stringWidth(senderName), Smiley.measureWidth(Icons.smallFont, text)));
            int textWidth = 0;
            if (!StringUtil.isEmpty(text)) {
                textWidth = Icons.smallFont.stringWidth(text);
            }
            if (!StringUtil.isEmpty(senderName)) {
                Math.max(textWidth, Icons.bodyFont.stringWidth(senderName));
            }
            if (!StringUtil.isEmpty(senderName)) {
                final TextBlock senderLabel;
                (senderLabel = new TextBlock(screen, senderName, 16)).fontColor = ColorTheme.text;
                content.addElement(senderLabel);
            }
            if (!StringUtil.isEmpty(text)) {
                final TextBlock textLabel;
                (textLabel = new TextBlock(screen, text)).fontColor = ColorTheme.text;
                content.addElement(textLabel);
            }
        }
        // Widest allowed image: 90% of the screen less the icon, 10 pixels of margins, the status
        // icon and 12 more; e.g. a 240-pixel screen, 24-pixel icon and 16-pixel status give 216 -
        // 24 - 10 - 16 - 12 = 154.
        final int maxImageWidth = width * 90 / 100 - ImAccount.getIconWidth() - 4 - 4 - 2
                - statusIcon.getItemWidth() - 12;
        if (image != null) {
            // Images are scaled only when icon, margins, image and status together exceed 90% of
            // the screen width.
            if (ImAccount.getIconWidth() + 4 + 4 + 2 + image.getWidth() + statusIcon.getItemWidth() > width * 90
                    / 100) {
                image = StreamUtil.scaleImage(image, maxImageWidth);
            }
            final ImageItem imageItem;
            (imageItem = new ImageItem(screen, image)).setData(caption);
            imageItem.setCaption(caption);
            content.addElement(imageItem);
        }
        row.setSubItems(content);
        row.hasBevel = true;
        // The URL tag chooses the tap handler in handleRowAction: "urlPi" opens showPiMenu,
        // "urlImage" the image menu, and "urlText" the text actions.
        if (isAppMessage) {
            row.setUrl("urlPi");
        } else if (image != null) {
            row.setUrl("urlImage");
        } else {
            row.setUrl("urlText");
        }
        // System lines drop the bevel and tag, use the screen background, get a 1-pixel margin,
        // and may take 98% of the width instead of 90%.
        if (kind == 0) {
            row.hasBevel = false;
            row.setUrl(null);
            bgColor = screen.getBackgroundColor();
            row.yMargin = 1;
            widthPercent = 98;
        }
        row.setData(message);
        screen.lastMessage = message;
        // latestMessageTime only moves forward here, so inserting an old history message does not
        // pull it back.
        if (time > screen.latestMessageTime) {
            screen.latestMessageTime = time;
        }
        // In one-to-one chats a rule, time label and rule appear when the sender or the time text
        // changed, otherwise a single gap rule; in rooms and groups only a change of time text
        // adds the header.
        if (!isChatRoom && !screen.chatSession.getDelegate().isGroup()) {
            if (!timeChanged && !senderChanged || isChatRoom || screen.chatSession.getDelegate().isGroup()) {
                screen.addItem(gap);
            } else {
                timeLabel.setText(timeText);
                timeLabel.style = 7;
                timeLabel.fontColor = 2174461;
                screen.addItem(new HorizontalRule(screen, 4));
                screen.addItem(timeLabel);
                screen.addItem(new HorizontalRule(screen, 4));
            }
        }
        if (isChatRoom || screen.chatSession.getDelegate().isGroup()) {
            if (timeChanged) {
                timeLabel.setText(timeText);
                timeLabel.style = 7;
                timeLabel.fontColor = 2174461;
                screen.addItem(new HorizontalRule(screen, 4));
                screen.addItem(timeLabel);
                screen.addItem(new HorizontalRule(screen, 4));
            } else {
                screen.addItem(gap);
            }
        }
        layoutRow(portraitWidth, rowWidth, statusWidth, width, portrait, statusIcon, row, outgoing, screen, bgColor,
                widthPercent);
        // New messages (notify true) record when they were added and move this conversation within
        // the chat list; history replays pass false.
        if (notify) {
            screen.lastSentTime = System.currentTimeMillis();
            ChatListScreen.getInstance().reorderChat(screen.chatSession);
        }
        // While the vector is over the cap, the first message row among the first maxMessages
        // items is removed with its column line and header, oldest first.
        synchronized (items) {
            screen.awaitLayout();
            while (items.size() > maxMessages) {
                for (int i = 0; i < maxMessages; ++i) {
                    final PageItem item;
                    if ((item = (PageItem) items.elementAt(i)) instanceof RowItem
                            && ((RowItem) item).getData() instanceof ChatMessage) {
                        screen.removeRow((RowItem) item);
                        break;
                    }
                }
            }
        }
        screen.enableLayout(true);
        // Re-applies write box visibility and lays out at once, since layout was paused for the
        // whole build.
        screen.refreshWriteBox();
        return message;
    }

    /**
     * Adds one message as a line of columns ending in a closing box. Outgoing lines are
     * right-aligned (spacer, status, row, portrait) and incoming lines left-aligned (portrait,
     * row, status, spacer). Example on a 240-pixel screen at 90%: an outgoing rowWidth of 194 gets
     * a 46-pixel lead spacer and a 194 - 30 - 16 = 148 pixel row box; a rowWidth of 300 is clamped
     * to a 10% lead and a 216 - 46 = 170 pixel row box.
     */
    private static void layoutRow(final int portraitWidth, final int rowWidth, final int statusWidth, final int width,
            final ImageItem portrait, final ImageItem statusIcon, final RowItem row, final boolean outgoing,
            final ChatScreen screen, final int bgColor, final int widthPercent) {
        if (outgoing) {
            // Outgoing bubbles always use one fixed colour; incoming ones use the given colour, or
            // a default when it is negative.
            row.bgColor = 13170517;
            if (rowWidth > width * widthPercent / 100) {
                // The leading box carries spacerMarker so removeRow can find the start of this
                // line.
                screen.addItem(new BoxElement(screen).setPercentWidth(100 - widthPercent).setData(spacerMarker));
                screen.addItem(new BoxElement(screen).setWidth(statusWidth));
                screen.addItem(statusIcon);
                screen.addItem(new BoxElement(screen).setWidth(width * widthPercent / 100 - portraitWidth - statusWidth));
                screen.addItem(row);
                screen.addItem(new BoxElement(screen).setWidth(portraitWidth));
                screen.addItem(portrait);
            } else {
                screen.addItem(new BoxElement(screen).setWidth(width - rowWidth).setData(spacerMarker));
                screen.addItem(new BoxElement(screen).setWidth(statusWidth));
                screen.addItem(statusIcon);
                screen.addItem(new BoxElement(screen).setWidth(rowWidth - portraitWidth - statusWidth));
                screen.addItem(row);
                screen.addItem(new BoxElement(screen).setWidth(portraitWidth));
                screen.addItem(portrait);
            }
        } else {
            row.bgColor = bgColor < 0 ? 15331057 : bgColor;
            if (rowWidth > width * widthPercent / 100) {
                screen.addItem(new BoxElement(screen).setWidth(portraitWidth).setData(spacerMarker));
                screen.addItem(portrait);
                screen.addItem(new BoxElement(screen).setWidth(width * widthPercent / 100 - statusWidth - portraitWidth));
                screen.addItem(row);
                screen.addItem(new BoxElement(screen).setWidth(statusWidth));
                screen.addItem(statusIcon);
                screen.addItem(new BoxElement(screen).setWidth(width * (100 - widthPercent) / 100));
            } else {
                screen.addItem(new BoxElement(screen).setWidth(portraitWidth).setData(spacerMarker));
                screen.addItem(portrait);
                screen.addItem(new BoxElement(screen).setWidth(rowWidth - statusWidth - portraitWidth));
                screen.addItem(row);
                screen.addItem(new BoxElement(screen).setWidth(statusWidth));
                screen.addItem(statusIcon);
                screen.addItem(new BoxElement(screen).setWidth(width - rowWidth));
            }
        }
        // The closing box ends the column run; removeRow searches forward for it to find the end
        // of the line.
        screen.addItem(new BoxElement(screen).setEndsColumns(true));
    }

    /**
     * Removes a message line together with its header. It walks back to the spacerMarker box and
     * forward to the closing box. A full line spans eight items, so end - rowStart is 7; the 9 and
     * 11 tests below check for that plus a 2- or 4-item header.
     */
    private void removeRow(final RowItem row) {
        synchronized (super.items) {
            final int index = super.items.indexOf(row);
            int start = -1;
            int end = -1;
            for (int i = index - 1; i >= 0; --i) {
                final Object element;
                if ((element = super.items.elementAt(i)) instanceof BoxElement
                        && ((BoxElement) element).getData() == spacerMarker) {
                    start = i;
                    break;
                }
            }
            for (int i = index + 1; i < super.items.size(); ++i) {
                final Object element;
                if ((element = super.items.elementAt(i)) instanceof BoxElement && ((BoxElement) element).endsColumns()) {
                    end = i;
                    break;
                }
            }
            final int rowStart = start;
            // Java binds && before ||: either the item two before the span and the one two after
            // the closing box are both TextBlocks, or exactly three items (top spacer, write box,
            // bottom spacer) follow the closing box. Then three items before the line go too;
            // otherwise only the one gap before it.
            if (start >= 2 && super.items.elementAt(start - 2) instanceof TextBlock && end + 2 <= super.items.size()
                    && super.items.elementAt(end + 2) instanceof TextBlock || end + 4 == super.items.size()) {
                start -= 3;
            } else {
                start--;
            }
            final int headerSize;
            // A header of 4 is assumed when items one and three before the line, and the item four
            // after the closing box, are TextBlocks; otherwise 2.
            if (super.items.elementAt(rowStart - 1) instanceof TextBlock
                    && super.items.elementAt(rowStart - 3) instanceof TextBlock && end + 4 <= super.items.size()
                    && super.items.elementAt(end + 4) instanceof TextBlock) {
                headerSize = 4;
            } else {
                headerSize = 2;
            }
            final int headerStart = rowStart - headerSize;
            // The start moves back to headerStart when the span from there matches a 2-item header
            // plus one line with a label right after it, or a 4-item header plus one line with a
            // label third.
            if (end - headerStart == 9 && super.items.elementAt(headerStart + 1) instanceof TextBlock
                    && !(super.items.elementAt(headerStart + 2) instanceof HorizontalRule)
                    || end - headerStart == 11 && super.items.elementAt(headerStart + 3) instanceof TextBlock) {
                start = headerStart;
            }
            this.enableLayout(false);
            super.removeRange(start, end);
            // After the removal, every column box from the cut onward gets its measured flag set
            // before layout resumes.
            for (int i = start; i < super.items.size(); ++i) {
                final PageItem item;
                if ((item = (PageItem) super.items.elementAt(i)) instanceof BoxElement) {
                    ((BoxElement) item).measured = true;
                }
            }
            this.enableLayout(true);
            return;
        }
    }

    /**
     * Rows tagged "urlPi" or with an image whose data is a record key get their own menus; other
     * rows with text get a choice box whose entries depend on the chat kind, the message state and
     * whether the text holds a link.
     */
    private void handleRowAction(final RowItem row) {
        String text = null;
        final Object data = row.getData();
        ChatMessage message = null;
        if (data instanceof ChatMessage) {
            text = (message = (ChatMessage) data).text;
        }
        if ("urlPi".equals(row.getUrl())) {
            this.showPiMenu(row);
            return;
        }
        if ("urlImage".equals(row.getUrl()) && row.subItems != null) {
            final Vector subItems = row.subItems;
            for (int i = 0; i < subItems.size(); ++i) {
                final Object element;
                final ImageItem imageItem;
                if ((element = subItems.elementAt(i)) instanceof ImageItem
                        && (imageItem = (ImageItem) element).getData() instanceof String) {
                    this.showImageMenu(imageItem, row);
                    return;
                }
            }
        }
        final ChatMessage clickedMessage = message;
        // Rows without text get no menu; since text is only set from a ChatMessage, message is
        // non-null after this point.
        if (StringUtil.isEmpty(text)) {
            return;
        }
        final String messageText = text;
        final Vector vector = new Vector();
        if (this.chatSession.getDelegate().isChatRoom() || this.chatSession.getDelegate().isGroup()) {
            if (!StringUtil.isEmpty(message.senderName)) {
                // mentionCommand is shared, so its label is set to the sender's name on every tap;
                // the listener reads the label back to build the mention.
                ChatScreen.mentionCommand.withCustomLabel("@" + message.senderName);
                vector.addElement(ChatScreen.mentionCommand);
            }
            if (message.userId > 0) {
                vector.addElement(ChatScreen.homepageCommand);
            }
        }
        // State 4 with text offers Resend, which sends the same text again through put as a new
        // outgoing row.
        if (message != null && message.state == 4 && !StringUtil.isEmpty(message.text)) {
            vector.addElement(ChatScreen.resendCommand);
        }
        if (ChatListScreen.getInstance().hasUnreadContacts()) {
            vector.addElement(ChatScreen.broadcastCommand);
        }
        vector.addElement(ChatScreen.copyCommand);
        vector.addElement(ChatScreen.deleteCommand);
        if (StringUtil.indexOf(messageText, "http://", 0) >= 0
                || StringUtil.indexOf(messageText, "https://", 0) >= 0) {
            vector.addElement(ChatScreen.openUrlCommand);
        }
        if (MORANGE.phone == null) {
            vector.addElement(ChatScreen.replyCommand);
        }
        vector.addElement(ChatScreen.cancelCommand);
        final CommandListener commandListener = new CommandListener() {
            public final void commandAction(final Command command, final Displayable displayable) {
                if (command == ChatScreen.broadcastCommand) {
                    BroadcastScreen.getInstance().build(messageText);
                    return;
                }
                if (command == ChatScreen.mentionCommand) {
                    final String label;
                    if (!StringUtil.isEmpty(label = command.getLabel()) && label.startsWith("@")) {
                        // Sends "@Name " through sendMessage, which opens the write dialog with it
                        // prefilled (only without a phone object).
                        ChatScreen.this.sendMessage(label + " ");
                    }
                    return;
                }
                if (command == ChatScreen.homepageCommand) {
                    WebLinkHandler.getInstance();
                    WebLinkHandler.openPage(null, "mochat:ViewFriendHomepage?userId=" + clickedMessage.userId, true);
                    return;
                }
                if (command == ChatScreen.deleteCommand) {
                    // Clears lastMessage before removing the row, so it never points at a deleted
                    // message.
                    if (clickedMessage == ChatScreen.this.lastMessage) {
                        ChatScreen.this.lastMessage = null;
                    }
                    ChatScreen.this.removeRow(row);
                    return;
                }
                if (command == ChatScreen.resendCommand) {
                    ChatScreen.this.put(clickedMessage.text, null);
                    return;
                }
                if (command == ChatScreen.replyCommand) {
                    ChatScreen.this.writeMessage();
                    return;
                }
                if (command == ChatScreen.copyCommand) {
                    ChatTextBox.clipboard = messageText;
                    if (MORANGE.phone != null) {
                        return;
                    }
                } else if (command == ChatScreen.openUrlCommand) {
                    int start;
                    if ((start = StringUtil.indexOf(messageText, "http://", 0)) < 0) {
                        start = StringUtil.indexOf(messageText, "https://", 0);
                    }
                    if (start >= 0) {
                        MORANGE.openPlatformUrl(messageText.substring(start));
                    }
                }
            }
        };
        this.showChoiceBox(Localizer.translate("Select an action"), commandListener, vector, 0);
    }

    /**
     * A fresh Delete option is made on each call, so the two-step confirmation never carries over.
     * The first choice sets its kind to 2 and shows the same list again asking to confirm; the
     * second removes the row and the items after it.
     */
    private void showDeleteMenu(final RowItem row) {
        final MenuCommand deleteOption;
        (deleteOption = new MenuCommand(0, "Delete", 1, 2, null))
                .withCustomLabel(Localizer.translate("Delete") + " " + row.getTitle());
        final Vector vector;
        (vector = new Vector()).addElement(deleteOption);
        vector.addElement(ChatScreen.cancelCommand);
        final CommandListener commandListener = new CommandListener() {
            public final void commandAction(final Command command, final Displayable displayable) {
                ChatScreen.this.closeModalBox();
                if (command == deleteOption) {
                    if (deleteOption.kind == 2) {
                        final Vector items = ChatScreen.this.items;
                        // After the row is removed, items are removed from its old index until the
                        // top spacer or another clock-marked item is reached.
                        synchronized (items) {
                            final int index = items.indexOf(row);
                            ChatScreen.this.removeItem(row);
                            PageItem item;
                            // the removed item's successors shift into the same index
                            for (int i = index; i < items.size()
                                    && (item = (PageItem) items.elementAt(i)) != ChatScreen.this.topSpacer
                                    && item.getData() != clockMarker; ++i) {
                                if (item.getData() == ChatScreen.this.lastMessage) {
                                    ChatScreen.this.lastMessage = null;
                                }
                                ChatScreen.this.removeItem(item);
                                // Steps back one because the removal moved the next item into this
                                // index.
                                --i;
                            }
                        }
                    } else {
                        deleteOption.kind = 2;
                        ChatScreen.this.showChoiceBox(Localizer.translate("Confirm to delete?"), this, vector,
                                0);
                    }
                }
            }
        };
        this.showChoiceBox(Localizer.translate("Select an action"), commandListener, vector, 0);
    }

    /**
     * Only pictures whose caption starts with "CI_" get a menu. Without a phone object it offers
     * View, which loads the record into an image viewer under a generated ".jpg" name; with one it
     * offers Save, which passes the stored bytes to saveBytes with this screen as callback.
     */
    private void showImageMenu(final ImageItem imageItem, final RowItem row) {
        final String recordName;
        if (!StringUtil.isEmpty(recordName = imageItem.getCaption()) && recordName.startsWith("CI_")) {
            final CommandListener commandListener = new CommandListener() {
                public final void commandAction(final Command command, final Displayable displayable) {
                    if (command == ChatScreen.viewImageCommand) {
                        if (!StringUtil.isEmpty(imageItem.getCaption())) {
                            final byte[] record;
                            if ((record = RecordStoreWrapper.loadRecord(imageItem.getCaption())) != null) {
                                final Image image = ImageLoader.loadImage(record);
                                final ImageViewer imageViewer;
                                (imageViewer = new ImageViewer()).imageData = record;
                                imageViewer.imageName = StreamUtil.newId() + ".jpg";
                                imageViewer.setImage(Localizer.translate("View Image"), image);
                            }
                            return;
                        }
                    } else {
                        if (command == ChatScreen.saveImageCommand) {
                            final byte[] record = RecordStoreWrapper.loadRecord(recordName);
                            StreamUtil.saveBytes(record, ChatScreen.this);
                            return;
                        }
                        if (command == ChatScreen.deleteCommand) {
                            ChatScreen.this.removeRow(row);
                        }
                    }
                }
            };
            final Vector vector = new Vector();
            final MenuCommand viewOrSave;
            if (MORANGE.phone == null) {
                viewOrSave = ChatScreen.viewImageCommand;
            } else {
                viewOrSave = ChatScreen.saveImageCommand;
            }
            vector.addElement(viewOrSave);
            vector.addElement(ChatScreen.deleteCommand);
            vector.addElement(ChatScreen.cancelCommand);
            this.showChoiceBox(Localizer.translate("Select an action") + ":", commandListener, vector, 0);
            return;
        }
    }

    /**
     * Only app-message rows with an extra value get a menu; View passes "moapp:" plus that value
     * to applyFilter.
     */
    private void showPiMenu(final RowItem row) {
        final ChatMessage message;
        if ((message = (ChatMessage) row.getData()) != null && !StringUtil.isEmpty(message.extra)) {
            final CommandListener commandListener = new CommandListener() {
                public final void commandAction(final Command command, final Displayable displayable) {
                    if (command == ChatScreen.viewCommand) {
                        ItemListScreen.applyFilter("moapp:" + message.extra);
                        return;
                    }
                    if (command == ChatScreen.deleteCommand) {
                        ChatScreen.this.removeRow(row);
                    }
                }
            };
            final Vector vector;
            (vector = new Vector()).addElement(ChatScreen.viewCommand);
            vector.addElement(ChatScreen.deleteCommand);
            vector.addElement(ChatScreen.cancelCommand);
            this.showChoiceBox(Localizer.translate("Select an action") + ":", commandListener, vector, 0);
            return;
        }
    }

    /**
     * Tap dispatch in a fixed order: write box, items carrying transfer events, items carrying a
     * Runnable, the header, rows, then images (ignored); anything else fires its own URL action.
     * With a phone object a tap on the write box does nothing.
     */
    public final void fireUrlItem(final PageItem item) {
        if (item == this.writeBox) {
            if (MORANGE.phone == null) {
                this.writeMessage();
                return;
            }
        } else {
            if (item.getData() instanceof TransferEvents) {
                ((TransferEvents) item.getData()).showCommands();
                return;
            }
            if (item.getData() instanceof Runnable) {
                ((Runnable) item.getData()).run();
                return;
            }
            if (item instanceof ChatHeader) {
                ChatListScreen.getInstance();
                ChatListScreen.showDetails(this.chatSession.getDelegate());
                return;
            }
            if (item instanceof RowItem) {
                // Rows marked with clockMarker get the delete menu; all other rows get the
                // per-message actions.
                if (item.getData() == ChatScreen.clockMarker) {
                    this.showDeleteMenu((RowItem) item);
                    return;
                }
                this.handleRowAction((RowItem) item);
                return;
            }
            if (item instanceof ImageItem) {
                return;
            }
            item.fireUrlAction();
        }
    }

    /**
     * Replays a stored message through the same builders as live ones. Outgoing and incoming
     * messages with an extra or picture go to addTextMessage, plain ones to createMessageInternal,
     * and system lines use SYSTEM_MARKER. Flags and record key are then copied onto the new
     * message object.
     */
    public final void showMessage(final ChatMessage message) {
        int textColor = -1;
        if (message.isRead()) {
            textColor = ColorTheme.chatPing;
        }
        final String imageKey = message.recordKey;
        Image image = null;
        if (!StringUtil.isEmpty(imageKey)) {
            // Without a phone object a default icon stands in for the stored picture; with one the
            // picture is loaded from the record store and stays null if the record is missing.
            if (MORANGE.phone == null) {
                image = Icons.get(Icons.DEFAULT_ICON);
            } else {
                final byte[] record;
                if ((record = RecordStoreWrapper.loadRecord(imageKey)) != null) {
                    image = ImageLoader.createImageSafe(record, 0, record.length);
                }
            }
        }
        ChatMessage shown = null;
        if (message.kind == 2) {
            if (message.hasExtra() || image != null) {
                shown = this.addTextMessage(message.senderName, message.text, image, message.extra,
                        this.chatSession.getMyIcon(), message.messageId, message.userId, this.chatSession.getOwnContact(),
                        message.timestamp, message.state, message.recordKey, message.hasExtra());
            } else {
                // Passes the "" literal so the identity test against "" in createMessageInternal
                // marks the message as outgoing; Java string literals are interned, so the same
                // object arrives.
                shown = this.createMessageInternal("", message.text, textColor, this.chatSession.getMyIcon(),
                        this.chatSession.getOwnContact(), message.messageId, message.timestamp, message.state, false,
                        message.userId);
            }
        } else if (message.kind == 1) {
            // With a user id greater than zero the sender is looked up through the friend manager
            // (the name shown is the first word of senderName); otherwise the conversation's own
            // delegate is used.
            final ChatListItem sender = message.userId <= 0 ? this.chatSession.getDelegate()
                    : ChatListScreen.getInstance().findByFriend(FriendManager.getInstance().getContactById(message.userId));
            shown = !message.hasExtra() && image == null
                    ? this.createMessageInternal(
                            message.userId <= 0 ? this.chatSession.getDelegate().getShortName()
                                    : StringUtil.firstPart(message.senderName, " "),
                            message.text, textColor, (sender == null ? this.chatSession.getDelegate() : sender).getAvatar(),
                            sender, message.messageId, message.timestamp, message.state, false, message.userId)
                    : this.addTextMessage(message.senderName, message.text, image, message.extra,
                            this.chatSession.getDelegate().getAvatar(), message.messageId, message.userId, sender, message.timestamp,
                            message.state, message.recordKey, message.hasExtra());
        } else if (message.kind == 0) {
            shown = this.createMessageInternal(SYSTEM_MARKER, message.text, -1, null, null, message.messageId, message.timestamp,
                    message.state, false, message.userId);
        }
        shown.flags = message.flags;
        shown.recordKey = message.recordKey;
        // The session's last time only moves forward as messages are replayed.
        if (message.timestamp > this.chatSession.lastTime) {
            this.chatSession.lastTime = message.timestamp;
        }
    }

    /**
     * Releases picture bitmaps (captioned non-portrait images, or images whose data is a record
     * key) and recurses into row sub-items; avatars and status icons keep their images.
     */
    private static void clearImages(final Vector vector) {
        synchronized (vector) {
            for (int i = 0; i < vector.size(); ++i) {
                final Object element;
                if ((element = vector.elementAt(i)) instanceof ImageItem) {
                    final ImageItem imageItem;
                    if (!StringUtil.isEmpty((imageItem = (ImageItem) element).getCaption())
                            && !isPortraitItem(imageItem) || imageItem.getData() instanceof String) {
                        imageItem.setImage(null);
                    }
                } else if (element instanceof RowItem) {
                    clearImages(((RowItem) element).subItems);
                }
            }
        }
    }

    /**
     * Undoes clearImages by reloading each picture from its record key, taken from the caption or
     * the data. It assumes 26 + 6 pixels for the status column: on a 240-pixel screen with a
     * 24-pixel icon the margin is 66, so a 200-pixel picture (66 + 200 > 216) is scaled to 150.
     */
    private static void reloadImages(final Vector vector) {
        final int width = Screen.screenWidth;
        final int margin = ImAccount.getIconWidth() + 4 + 4 + 2 + 26 + 6;
        final int maxImageWidth = width * 90 / 100 - ImAccount.getIconWidth() - 4 - 4 - 2 - 26 - 6;
        synchronized (vector) {
            for (int i = 0; i < vector.size(); ++i) {
                final Object element;
                if ((element = vector.elementAt(i)) instanceof ImageItem) {
                    final ImageItem imageItem = (ImageItem) element;
                    String recordName = null;
                    if (!StringUtil.isEmpty(imageItem.getCaption())) {
                        recordName = imageItem.getCaption();
                    } else if (imageItem.getData() instanceof String) {
                        recordName = (String) imageItem.getData();
                    }
                    final byte[] record;
                    if (!StringUtil.isEmpty(recordName) && (record = RecordStoreWrapper.loadRecord(recordName)) != null) {
                        Image image = ImageLoader.loadImage(record);
                        if (margin + image.getWidth() > width * 90 / 100) {
                            image = StreamUtil.scaleImage(image, maxImageWidth);
                        }
                        imageItem.setImage(image);
                    }
                } else if (element instanceof RowItem) {
                    reloadImages(((RowItem) element).subItems);
                }
            }
        }
    }

    /**
     * An empty sender name, compared with equals, means the user's own message; the other colours
     * are left at -1 for createMessage's defaults, and notify is always true.
     */
    public final ChatMessage addTextMessage(final String senderName, final String text, final Image image,
            final String extra, final Image portraitImage, final String messageId, final int userId,
            final ChatListItem contact, final long time, final byte status, final String caption,
            final boolean isAppMessage) {
        boolean outgoing = false;
        if ("".equals(senderName)) {
            outgoing = true;
        }
        return createMessage(this, senderName, text, -1, -1, -1, extra, image, portraitImage, contact, outgoing,
                messageId, time, status, true, userId, caption, isAppMessage);
    }

    /**
     * Passes status -1 so createMessage picks the starting state, and notify true so the
     * conversation moves in the chat list.
     */
    public final ChatMessage addMessageFromSender(final Object sender, final String text, final Image image,
            final ChatListItem contact, final long time, final String messageId, final int textColor, final int userId) {
        return this.createMessageInternal(sender, text, textColor, image, contact, messageId, time, (byte) -1, true,
                userId);
    }

    /**
     * The sender chooses the style. SYSTEM_MARKER gives a system line; the interned "" gives an
     * outgoing message; any other String becomes the prefix, with a palette background in rooms;
     * other non-null objects use the separator prefix; null leaves no prefix and default colours.
     * A text colour of zero or below is replaced by the style's default.
     */
    public final ChatMessage createMessageInternal(final Object sender, final String text, int textColor,
            final Image image, final ChatListItem contact, final String messageId, final long time, final byte status,
            final boolean notify, final int userId) {
        // Text ending in two U+FFFD characters is drawn in the failed-text colour, and that colour
        // is kept instead of the style's default.
        if (text != null && text.endsWith("\ufffd\ufffd")) {
            textColor = ColorTheme.failedText;
        }
        boolean outgoing = false;
        int bgColor = -1;
        int color = textColor;
        String prefix = "";
        if (sender != null) {
            if (sender == SYSTEM_MARKER) {
                if (textColor < 0 || textColor == 0) {
                    color = 34816;
                }
                prefix = "";
                bgColor = 15658734;
            } else if (sender == "") {
                if (textColor < 0 || textColor == 0) {
                    color = 0;
                }
                outgoing = true;
            } else if (sender instanceof String) {
                if (textColor < 0 || textColor == 0) {
                    color = ColorTheme.text;
                }
                prefix = (String) sender;
                if (this.senderNames != null) {
                    synchronized (this.senderNames) {
                        if (this.chatSession.getDelegate().isChatRoom()) {
                            int index;
                            if ((index = this.senderNames.indexOf(sender)) < 0) {
                                this.senderNames.addElement(sender);
                                index = this.senderNames.size() - 1;
                            }
                            // Example: the third distinct sender gets index 2 and palette entry 2;
                            // the thirteenth gets index 12, and 12 % 12 reuses entry 0.
                            bgColor = colorPalette[index % colorPalette.length];
                        }
                    }
                }
            } else {
                if (textColor < 0 || textColor == 0) {
                    color = 3368703;
                }
                prefix = separator;
            }
        }
        final ChatMessage message = createMessage(this, prefix, text, bgColor, color, 0, "", null, image, contact,
                outgoing, messageId, time, status, notify, userId, null, false);
        final String line = prefix + text;
        final ChatTextBox dialog;
        // An open write dialog shows the newest line as ticker text, so incoming messages stay
        // visible while typing.
        if ((dialog = this.writeDialog) != null) {
            dialog.setTickerText(line);
        }
        if (sender != null && sender != SYSTEM_MARKER) {
            this.markStarted();
        }
        return message;
    }

    /**
     * Sets each portrait item's image again from its message's contact, so avatar changes show in
     * existing lines.
     */
    public final void refreshPortraits() {
        this.enableLayout(false);
        synchronized (super.items) {
            for (int i = 0; i < super.items.size(); ++i) {
                final PageItem item;
                final Object data = (item = (PageItem) super.items.elementAt(i)).getData();
                final ChatListItem contact;
                if (item instanceof ImageItem && isPortraitItem(item)
                        && (contact = ((ChatMessage) data).contact) != null) {
                    ((ImageItem) item).setImage(contact.getAvatar());
                }
            }
        }
        this.enableLayout(true);
    }

    private static boolean isTransferItem(final PageItem item) {
        return item instanceof RowItem && item.getData() instanceof TransferEvents;
    }

    /**
     * With onlyPending false, any transfer row counts; with true, only rows whose transfer reports
     * isRunning.
     */
    private boolean hasTransferItem(final boolean onlyPending) {
        synchronized (super.items) {
            for (int i = super.items.size() - 1; i >= 0; --i) {
                final PageItem item;
                if (isTransferItem(item = (PageItem) super.items.elementAt(i))
                        && (!onlyPending || ((TransferEvents) item.getData()).isRunning())) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Deletes each message's stored data before the base reset. An exception is logged with a
     * fixed tag and swallowed, so the base reset always runs.
     */
    @Override
    public final void reset() {
        try {
            synchronized (super.items) {
                for (int i = 0; i < super.items.size(); ++i) {
                    final Object data;
                    if ((data = ((PageItem) super.items.elementAt(i)).getData()) instanceof ChatMessage) {
                        ((ChatMessage) data).deleteStore();
                    }
                }
            }
        } catch (final Exception ex) {
            MORANGE.log("VC.RA: " + ex);
        }
        super.reset();
    }

    private void clearFriendHistory() {
        final Object peer;
        if ((peer = this.chatSession.getDelegate().getContent()) instanceof Friend) {
            ((Friend) peer).deleteHistory();
        }
    }

    /**
     * Temporary contacts are removed from the friend list, the friend history is deleted, and
     * transfers are cancelled newest first. The session is then removed and chatSession set to
     * null; endChatAndReturn leaves the screen right after.
     */
    public final void closeSession() {
        if (this.chatSession != null && this.chatSession.getDelegate() != null) {
            if (this.chatSession.getDelegate().isTemporary()) {
                FriendManager.getInstance();
                FriendManager.sendRemove((Friend) this.chatSession.getDelegate().getContent());
            }
            this.clearFriendHistory();
            synchronized (super.items) {
                for (int i = super.items.size() - 1; i >= 0; --i) {
                    final PageItem item;
                    if (isTransferItem(item = (PageItem) super.items.elementAt(i))) {
                        ((TransferEvents) item.getData()).cancel();
                    }
                }
            }
            this.removeSession();
            this.chatSession = null;
            return;
        }
    }

    private void endChatAndReturn() {
        // The index is read before closeSession, which removes this chat from openChats; with chat
        // tabs on and other chats open, switching to the same index lands on the chat that
        // followed this one.
        final int index = ChatListScreen.openChats.indexOf(this.chatSession);
        this.closeSession();
        if (MORANGE.instance.chatTabs && ChatListScreen.openChats.size() > 0) {
            ChatListScreen.getInstance();
            ChatListScreen.switchChat(index, this, 1);
            return;
        }
        super.goBack();
    }

    @Override
    public final boolean handleCommand(final Command command, final Displayable displayable) {
        // Any open choice or confirm box is closed first, so each branch starts with no modal box
        // showing.
        this.closeModalBox();
        if (command == ChatScreen.writeCommand) {
            this.writeMessage();
            return true;
        }
        if (command == this.endChatCommand) {
            // End Chat asks for confirmation when a transfer is still running, or for friend
            // conversations; other chats close at once.
            if (this.hasTransferItem(true)) {
                this.yesCommand.payload = this.endChatCommand;
                final Vector vector;
                (vector = new Vector()).addElement(this.yesCommand);
                vector.addElement(this.noCommand);
                this.showChoiceBox(Localizer.translate("You have unfinished file transfer.") + "\n"
                        + Localizer.translate("Confirm to exit?"), null, vector, 0);
            } else if (this.chatSession.getDelegate().getContent() instanceof Friend) {
                this.yesCommand.payload = this.endChatCommand;
                final Vector vector;
                (vector = new Vector()).addElement(this.yesCommand);
                vector.addElement(this.noCommand);
                this.showChoiceBox(
                        Localizer.translate(this.chatSession.getDelegate().isGroup() ? "Exit Group" : "End Chat") + "?",
                        null, vector, 0);
            } else {
                this.endChatAndReturn();
            }
            return true;
        }
        if (command == ChatScreen.smileysCommand) {
            Smiley.showSmileyPicker(this);
            return true;
        }
        if (command == ChatScreen.commonPhrasesCommand) {
            ChatPhrases.showPhraseMenu(this);
            return true;
        }
        if (command == ChatScreen.sendPictureCommand) {
            // The mode is set before the picker opens, since onPick or onImageReady may be called
            // back later.
            this.pickMode = 1;
            SnapshotSupport.pick(this);
            return true;
        }
        if (command == ChatScreen.sendFileCommand) {
            this.pickMode = 2;
            final Friend friend;
            // Friends that accept files get the friend manager's own send flow; otherwise the
            // platform file picker is used and onPick sends the chosen file.
            if ((friend = this.currentFriend()) != null && friend.acceptsFiles()) {
                FriendManager.getInstance();
                FriendManager.sendFile((Object) friend);
            } else {
                FileSupport.get().pickFile(this, null, 0);
            }
            return true;
        }
        if (command == ChatScreen.pingCommand) {
            this.chatSession.sendPing();
            return true;
        }
        if (command == ChatScreen.jumpToBottomCommand) {
            this.scrollToEnd();
            return true;
        }
        if (command == ChatScreen.inviteCommand) {
            final Object peer;
            if ((peer = this.chatSession.getDelegate().getContent()) instanceof Group) {
                GroupChatManager.getInstance().invite((Group) peer);
            }
            return true;
        }
        if (command == ChatScreen.deleteFriendCommand) {
            // Delete, block and unblock ask first; the confirm box sends back a MenuCommand of
            // kind 2 with the original command as payload, handled below.
            this.showConfirmBox(Localizer.translate("Confirm to delete?"), 12, deleteFriendCommand);
            return true;
        }
        if (command == ChatScreen.blockFriendCommand) {
            this.showConfirmBox(Localizer.translate("Confirm to block?"), 12, blockFriendCommand);
            return true;
        }
        if (command == ChatScreen.unblockFriendCommand) {
            this.showConfirmBox(Localizer.translate("Confirm to unblock?"), 12, unblockFriendCommand);
            return true;
        }
        if (command == ChatScreen.historyCommand) {
            final Conversation session;
            if ((session = this.chatSession) != null) {
                final ChatListItem contact;
                if ((contact = session.getDelegate()) != null && contact.getContent() instanceof Friend) {
                    // Friends open the history page by friend id; contacts without content open it
                    // with the account type, account id and friend account id, each URL-encoded.
                    ItemListScreen.applyFilter("moapp:mochat:ShowHistory?friendId=" + ((Friend) contact.getContent()).getId());
                } else if (contact != null && contact.getContent() == null) {
                    ItemListScreen.applyFilter("moapp:moim:ShowHistory?myAccountType="
                            + StringUtil.urlEncode(
                                    String.valueOf(session.getDelegate().getAccount().contact.getByte((byte) 0)))
                            + "&myAccountId="
                            + StringUtil.urlEncode(session.getDelegate().getAccount().contact.getString((byte) 0))
                            + "&friendAccountId=" + StringUtil.urlEncode(session.getDelegate().getString((byte) 0)));
                }
            }
            return true;
        }
        if (command == this.participantsCommand) {
            final Conversation session;
            if ((session = this.chatSession) != null && session.getDelegate() != null) {
                ChatListScreen.getInstance();
                ChatListScreen.showDetails(session.getDelegate());
            }
            return true;
        }
        if (command == ChatScreen.sendPinCommand) {
            final String pin;
            if (!StringUtil.isEmpty(pin = FriendSession.getInstance().me.getPin())) {
                this.sendMessage(
                        StringUtil.replace(Localizer.translate("My PIN is: %PIN%") + ". ", "%PIN%", pin));
            }
            return true;
        }
        if (command == this.yesCommand) {
            if (this.yesCommand.payload == this.endChatCommand) {
                this.endChatAndReturn();
                return true;
            }
            return false;
        }
        if (command == ChatScreen.goBackCommand) {
            this.leaveChat();
            return true;
        }
        if (command == ChatScreen.endChatDialogCommand) {
            this.endChatAndReturn();
            return true;
        }
        if (command == ChatScreen.cameraSettingsCommand) {
            MORANGE.instance.accept("$:CAMERA_RESOLUTION");
            return true;
        }
        if (!(command instanceof MenuCommand)) {
            return false;
        }
        boolean handled = false;
        final MenuCommand menuCommand;
        // Confirmations from showConfirmBox arrive here: delete ends the chat, block and unblock
        // send flag 1 or 2 for this contact.
        if ((menuCommand = (MenuCommand) command).kind == 2) {
            final Object target;
            if ((target = menuCommand.payload) == ChatScreen.deleteFriendCommand) {
                this.closeModalBox();
                this.endChatAndReturn();
                handled = true;
            } else if (target == ChatScreen.blockFriendCommand) {
                ChatListScreen.getInstance();
                ChatListScreen.sendFlag(this.chatSession.getDelegate(), (byte) 1);
                handled = true;
            } else if (target == ChatScreen.unblockFriendCommand) {
                ChatListScreen.getInstance();
                ChatListScreen.sendFlag(this.chatSession.getDelegate(), (byte) 2);
                handled = true;
            }
        }
        // Only chat rooms go on to treat a string payload as a room action link; other chats
        // return whether a confirmation was handled.
        if (this.chatSession == null || this.chatSession.getDelegate() == null
                || !this.chatSession.getDelegate().isChatRoom() || !(menuCommand.payload instanceof String)) {
            return handled;
        }
        final String action;
        // Room "SendPicture" actions also open the picture picker, and the link is still passed to
        // openLink afterwards.
        if (StringUtil.startsWith(action = (String) menuCommand.payload, "mochatroom:SendPicture")) {
            this.pickMode = 1;
            SnapshotSupport.pick(this);
        }
        FriendManager.getInstance();
        FriendManager.openLink(this.chatSession.getDelegate().getContent(), action);
        return true;
    }

    /**
     * Does not send directly: without a phone object it opens the write dialog prefilled with the
     * text, and with one it does nothing.
     */
    public final void sendMessage(final String text) {
        if (MORANGE.phone == null) {
            this.openWriteDialog(text);
        }
    }

    public final void writeMessage() {
        this.openWriteDialog(null);
    }

    /**
     * Refuses with an offline notice when the account's computeRightImageHeight returns false.
     * Otherwise it opens a dialog titled with the contact's display name and limited to 500
     * characters, whose result comes back to put, and sends session command 1.
     */
    private void openWriteDialog(final String text) {
        if (this.chatSession != null && this.chatSession.getDelegate() != null
                && this.chatSession.getDelegate().getAccount() != null
                && !this.chatSession.getDelegate().getAccount().computeRightImageHeight()) {
            this.showMessageBox(Localizer.translate("You are offline."), 1);
            return;
        }
        (this.writeDialog = new ChatTextBox(
                Localizer.translate("Write to") + " " + this.chatSession.getDelegate().getDisplayName(), text, 500)
                .setExtras(true)).setCallback(this);
        this.chatSession.sendCommand((byte) 1);
    }

    /**
     * Adds entries only when the delegate supports the matching capability bit and the chat kind
     * allows it; the two flags record whether the upper and lower groups got entries, so their
     * separators appear only then.
     */
    public final void addCommands(final Vector vector) {
        int hasInputCommands = 0;
        int hasContactCommands = 0;
        if (SnapshotSupport.isSnapshotSupported() && !this.chatSession.getDelegate().isChatRoom()
                && this.chatSession.getDelegate().supportsCapability(4)) {
            insertCommandByPriority(vector, ChatScreen.sendPictureCommand);
            hasInputCommands = 1;
        }
        if (FileSupport.isSupported() && !this.chatSession.getDelegate().isChatRoom()
                && !this.chatSession.getDelegate().isGroup() && this.chatSession.getDelegate().supportsCapability(8)) {
            insertCommandByPriority(vector, ChatScreen.sendFileCommand);
            hasInputCommands = 1;
        }
        if (!this.chatSession.getDelegate().isChatRoom() && this.chatSession.getDelegate().supportsCapability(256)) {
            insertCommandByPriority(vector, ChatScreen.pingCommand);
        }
        if (!this.chatSession.getDelegate().isChatRoom() && !this.chatSession.getDelegate().isGroup()
                && this.chatSession.getDelegate().supportsCapability(4096)) {
            insertCommandByPriority(vector, ChatScreen.historyCommand);
            hasContactCommands = 1;
        }
        insertCommandByPriority(vector, ChatScreen.bottomSeparatorCommand);
        // Jump to Bottom appears only when the list is scrolled away from the end.
        if (!this.isAtEnd()) {
            insertCommandByPriority(vector, ChatScreen.jumpToBottomCommand);
        }
        // End Chat appears once the chat has activity, and always for temporary contacts, rooms
        // and groups.
        if (this.hasActivity() || this.chatSession.getDelegate().isTemporary()
                || this.chatSession.getDelegate().isChatRoom() || this.chatSession.getDelegate().isGroup()) {
            insertCommandByPriority(vector, this.endChatCommand);
        }
        if (this.chatSession.getDelegate().isGroup()) {
            if (((Group) this.chatSession.getDelegate().getContent()).hasRoom()) {
                insertCommandByPriority(vector, ChatScreen.inviteCommand);
            }
            insertCommandByPriority(vector, this.participantsCommand);
        }
        if (MORANGE.phone == null) {
            insertCommandByPriority(vector, ChatScreen.writeCommand);
            insertCommandByPriority(vector, ChatScreen.smileysCommand);
            hasInputCommands = 1;
        }
        if (ChatPhrases.hasPhrases()) {
            insertCommandByPriority(vector, ChatScreen.commonPhrasesCommand);
            hasInputCommands = 1;
        }
        insertCommandByPriority(vector, ChatScreen.topSeparatorCommand);
        // The Participants or Profile entry is added here for contacts without content or when no
        // extra commands were supplied.
        if (this.chatSession.getDelegate().getContent() == null || this.extraCommands.isEmpty()) {
            insertCommandByPriority(vector, this.participantsCommand);
            hasContactCommands = 1;
        }
        synchronized (this.extraCommands) {
            for (int i = 0; i < this.extraCommands.size(); ++i) {
                insertCommandByPriority(vector, (Command) this.extraCommands.elementAt(i));
            }
        }
        if (hasInputCommands != 0) {
            insertCommandByPriority(vector, ChatScreen.menuSeparatorCommand);
        }
        if (hasContactCommands != 0 && !this.chatSession.getDelegate().isGroup()) {
            insertCommandByPriority(vector, ChatScreen.menuSeparatorBottomCommand);
        }
        final ChatListItem contact;
        final Object peer = (contact = this.chatSession.getDelegate()).getContent();
        Friend friend = null;
        if (peer instanceof Friend && !(peer instanceof Group)) {
            friend = (Friend) peer;
        }
        // Chat rooms get at most Send My PIN (when a PIN exists) and no block or delete entries.
        if (contact.isChatRoom()) {
            final String pin;
            if (!StringUtil.isEmpty(pin = FriendSession.getInstance().me.getPin())) {
                insertCommandByPriority(vector, ChatScreen.sendPinCommand);
            }
            return;
        }
        // Contacts without content get block or unblock (from their own flag) only with capability
        // 512, and Delete Friend only with capability 1024; Friend peers always get both, using
        // the friend's flag; other peers get neither.
        if (contact.getContent() == null) {
            if (contact.supportsCapability(512)) {
                insertCommandByPriority(vector,
                        contact.getBool((byte) 1) ? ChatScreen.unblockFriendCommand : ChatScreen.blockFriendCommand);
            }
            if (!contact.supportsCapability(1024)) {
                return;
            }
        } else {
            if (friend == null) {
                return;
            }
            insertCommandByPriority(vector,
                    friend.data.getBool((byte) 1) ? ChatScreen.unblockFriendCommand
                            : ChatScreen.blockFriendCommand);
        }
        insertCommandByPriority(vector, ChatScreen.deleteFriendCommand);
    }

    /**
     * Re-encodes the camera bytes through scaleImage, with 24576 for conversations with content
     * and -1 otherwise, and 480. Results over 65535 bytes are refused with a box that offers
     * camera settings.
     */
    public final void onImageReady(final byte[] data, final Image image, final String name) {
        if (data != null && image != null) {
            final FileEntry media;
            StreamUtil.scaleImage(media = new FileEntry(data),
                    this.chatSession.getDelegate().getContent() == null ? -1 : 24576, 480);
            final byte[] compressed;
            if ((compressed = media.content).length > 65535) {
                final Vector vector;
                (vector = new Vector()).addElement(ChatScreen.cameraSettingsCommand);
                vector.addElement(ItemListScreen.cmdOk);
                this.showChoiceBox(
                        Localizer.translate("Picture is too big. Please change camera setting."), null, vector, 0);
                return;
            }
            final Conversation session = this.chatSession;
            new StringBuffer().append(StreamUtil.newId()).append(".").append(SnapshotSupport.getSnapshotFormat()).toString();
            session.sendPictureBytes(compressed, image);
        }
    }

    @Override
    public final boolean isDone() {
        return false;
    }

    public final boolean needsTitle() {
        return false;
    }

    /**
     * Does nothing once the session is closed. Pictures are re-encoded like camera images and
     * refused above 65535 bytes, and files go out with their name; the mode comes from the last
     * menu choice.
     */
    @Override
    public final void onPick(final FileEntry media) {
        final Conversation session;
        if ((session = this.chatSession) == null) {
            return;
        }
        if (this.pickMode == 1) {
            StreamUtil.scaleImage(media, this.chatSession.getDelegate().getContent() == null ? -1 : 24576, 480);
            final Image image = ImageLoader.loadImage(media.content);
            // Sends only when the picked entry has both content and a URL; otherwise the pick is
            // dropped without a message.
            if (media.content != null && media.url != null) {
                if (media.content.length > 65535) {
                    this.showMessageBox(Localizer.translate("Picture is too big."), 1);
                    return;
                }
                session.sendPictureBytes(media.content, image);
            }
            return;
        }
        if (this.pickMode == 2) {
            session.sendFile(media.content, media.name);
        }
    }

    public final byte[] readChunk(final int x, final int y, final Object source, final int[] values) {
        return null;
    }

    /**
     * Returns the peer only when the session, its delegate and a Friend peer all exist, otherwise
     * null.
     */
    private Friend currentFriend() {
        final Conversation session;
        if ((session = this.chatSession) == null) {
            return null;
        }
        final ChatListItem contact;
        if ((contact = session.getDelegate()) == null) {
            return null;
        }
        final Object peer;
        if (!((peer = contact.getContent()) instanceof Friend)) {
            return null;
        }
        return (Friend) peer;
    }

    @Override
    public final void onPickBytes(final FileEntry media) {
    }

    @Override
    public final void onResult(final String title, final String text, final byte type) {
    }

    @Override
    public final byte writeChunk(final String id, final String name, final String type, final int offset,
            final int length, final byte[] data, final Object source) {
        return 0;
    }

    /**
     * A press or drag over a chat tab switches to that chat when more than one is open; direction
     * 2 is used when the tab is before the current chat, 1 otherwise.
     */
    private void handlePointer(final int x, final int y) {
        final int tabIndex;
        if ((tabIndex = this.findTabIndex(null, x, y)) >= 0 && ChatListScreen.openChats.size() > 1) {
            ChatListScreen.getInstance();
            ChatListScreen.switchChat(tabIndex, this, ChatListScreen.openChats.indexOf(this.chatSession) > tabIndex ? 2 : 1);
        }
    }

    @Override
    public final void onPointerPress(final int x, final int y) {
        this.dragStartX = x;
        this.handlePointer(x, y);
        super.onPointerPress(x, y);
    }

    @Override
    public final void onPointerDrag(final int x, final int y) {
        this.handlePointer(x, y);
        super.onPointerDrag(x, y);
    }

    /**
     * A horizontal swipe longer than half the screen switches chats: on a 240-pixel screen,
     * pressing at 200 and releasing at 60 (dx -140 < -120) moves to the next chat, and the reverse
     * moves to the previous one.
     */
    @Override
    public final void onPointerRelease(final int x, final int y) {
        final int threshold = screenWidth / 2;
        if (this.dragStartX >= 0) {
            if (x - this.dragStartX < -threshold) {
                this.switchToNeighbor(1);
            } else if (x - this.dragStartX > threshold) {
                this.switchToNeighbor(-1);
            }
        }
        this.dragStartX = -1;
        super.onPointerRelease(x, y);
    }

    /**
     * Passes the neighbouring index in openChats, with direction 2 for backwards and 1 for
     * forwards, and reports whether a switch was requested.
     */
    private boolean switchToNeighbor(final int offset) {
        if (ChatListScreen.openChats.size() > 1) {
            ChatListScreen.getInstance();
            ChatListScreen.switchChat(ChatListScreen.openChats.indexOf(this.chatSession) + offset, this, offset < 0 ? 2 : 1);
            return true;
        }
        return false;
    }

    /**
     * Key action 8 opens the write dialog when isEmptyHintHidden allows it and there is no phone
     * object. Actions 2 and 5 are always consumed, switching chats only when the manager allows
     * key navigation.
     */
    @Override
    public final boolean handleKeyEvent(final int keyCode) {
        final int action;
        if ((action = this.mapKey(keyCode)) == 8 && this.isEmptyHintHidden() && MORANGE.phone == null) {
            this.writeMessage();
            return true;
        }
        if (action == 2) {
            if (ChatScreen.manager.isKeyNavigable()) {
                this.switchToNeighbor(-1);
            }
            return true;
        }
        if (action == 5) {
            if (ChatScreen.manager.isKeyNavigable()) {
                this.switchToNeighbor(1);
            }
            return true;
        }
        return super.handleKeyEvent(keyCode);
    }

    /**
     * Called with the write dialog's result. The dialog is cleared and command 2 sent even when
     * the text is empty, so cancelling also ends the typing state. Non-empty text is added as an
     * outgoing row and sent under that row's id, and the list scrolls to the end.
     */
    @Override
    public final void put(final String text, final Object source) {
        if (this.writeDialog != null) {
            this.writeDialog = null;
            this.chatSession.sendCommand((byte) 2);
        }
        if (StringUtil.isEmpty(text)) {
            return;
        }
        this.markStarted();
        final ChatMessage message = this.addMessageFromSender("", text, this.chatSession.getMyIcon(),
                this.chatSession.getOwnContact(), -1L, null, -1, -1);
        this.chatSession.sendText(text, message.messageId, message);
        super.scrollToEnd();
    }

    /**
     * Sends the code of the first selected smiley as a message; an empty selection is ignored.
     */
    public final void onResults(final Vector vector) {
        if (vector.isEmpty()) {
            return;
        }
        this.put(((Smiley) vector.elementAt(0)).code, null);
    }

    @Override
    public final boolean isPagedMode() {
        return true;
    }

    /**
     * Normally drawn just above the write box. When the list is scrolled away from the end,
     * relayout moves the write box off screen, so the line goes at the bottom over a strip of
     * background colour. Right-to-left layouts align it to the right edge using the cached width.
     */
    private void drawStatusLine(final Graphics graphics, final String text, final int width) {
        int x = 0;
        int y = ChatScreen.screenHeight - this.getExtraHeight() - GameScreen.getBottomBarHeight() - textFont.getHeight()
                - this.writeBox.getVisibleHeight() - 1;
        if (!super.isAtEnd()) {
            y = ChatScreen.screenHeight - textFont.getHeight() - GameScreen.getBottomBarHeight();
            graphics.setColor(this.getBackgroundColor());
            graphics.fillRect(0, y, screenWidth, textFont.getHeight());
        }
        graphics.setColor(7368816);
        graphics.setFont(textFont);
        if (PageItem.isRtl) {
            x = screenWidth - width;
        }
        graphics.drawString(text, x, y, 0);
    }

    @Override
    public final void paintContent(final Graphics graphics) {
        // Overlays are drawn only while this screen is current; the typing line is checked before
        // the null test, since isTyping does not use the session.
        super.paintContent(graphics);
        if (this.isCurrent()) {
            if (this.isTyping()) {
                this.drawStatusLine(graphics, this.typingText, this.typingWidth);
            }
            if (this.chatSession == null) {
                return;
            }
            final Object peer;
            final Friend friend;
            if ((peer = this.chatSession.getDelegate().getContent()) instanceof Friend
                    && !(friend = (Friend) peer).isActive()) {
                final int lastSeen;
                // The friend's stored last-seen value is in seconds (multiplied by 1000 below);
                // zero means unknown and draws nothing.
                if ((lastSeen = friend.data.getInt((byte) 2)) == 0) {
                    return;
                }
                // The text is rebuilt only on first use or when the stored value changes, not on
                // every paint.
                if (this.lastSeenValue < 0 || this.lastSeenText == null || this.lastSeenValue != lastSeen) {
                    final long currentTimeMillis = System.currentTimeMillis();
                    // Picks "Today at", then "Yesterday at" (same day as now minus 86400000 ms),
                    // else a full date and time.
                    if (TimeFormat.isSameDay(currentTimeMillis, lastSeen * 1000L)) {
                        this.lastSeenText = Localizer.translate("Last Seen") + " " + Localizer.translate("Today at ")
                                + TimeFormat.formatTime(lastSeen * 1000L);
                    } else if (currentTimeMillis > 8640000L
                            && TimeFormat.isSameDay(currentTimeMillis - 86400000L, lastSeen * 1000L)) {
                        this.lastSeenText = Localizer.translate("Last Seen") + " "
                                + Localizer.translate("Yesterday at ") + TimeFormat.formatTime(lastSeen * 1000L);
                    } else {
                        this.lastSeenText = Localizer.translate("Last Seen") + " "
                                + TimeFormat.formatFullDateTime(lastSeen * 1000L, false, true, true);
                    }
                    this.lastSeenValue = lastSeen;
                    this.lastSeenWidth = textFont.stringWidth(this.lastSeenText);
                }
                this.drawStatusLine(graphics, this.lastSeenText, this.lastSeenWidth);
            }
        }
    }

    @Override
    public final void paintOverlay(final Graphics graphics) {
        this.findTabIndex(graphics, -1, -1);
    }

    /**
     * Stays true for typingTimeoutMs after setTypingVisible(true), so the indicator fades without
     * an explicit stop.
     */
    public final boolean isTyping() {
        return System.currentTimeMillis() - this.typingStartedTime < typingTimeoutMs;
    }

    /**
     * Starting records the time and registers with the shared ticker; stopping clears the time and
     * unregisters.
     */
    public final void setTypingVisible(final boolean visible) {
        this.typingStartedTime = visible ? System.currentTimeMillis() : 0L;
        if (visible) {
            typingTicker.add(this);
            return;
        }
        typingTicker.remove(this);
    }

    @Override
    public final void onPause() {
    }

    /**
     * Extra bottom space: the phone bar height if present, plus one tab strip (the first chat's
     * image height + 4) when tabs are on and more than one chat is open.
     */
    @Override
    public final int getExtraHeight() {
        int height = 0;
        if (MORANGE.phone != null) {
            height = MORANGE.phone.getBarHeight();
        }
        if (!MORANGE.instance.chatTabs) {
            return height;
        }
        final Vector chats = ChatListScreen.openChats;
        synchronized (chats) {
            return height + (chats.size() <= 1 ? 0
                    : ((Conversation) chats.firstElement()).getImage(false).getHeight() + 4);
        }
    }

    /**
     * paintOverlay calls this with a Graphics and -1 coordinates, and handlePointer with null
     * graphics and the touch point. It returns TabBar.findSlot's result, or -1 without a session,
     * with one chat or with tabs off.
     */
    private int findTabIndex(final Graphics graphics, final int x, final int y) {
        if (this.chatSession == null) {
            return -1;
        }
        ChatListScreen.getInstance();
        if (ChatListScreen.openChats.size() > 1 && MORANGE.instance.chatTabs) {
            final int index = ChatListScreen.openChats.indexOf(this.chatSession);
            return TabBar.findSlot(ChatListScreen.openChats, index, index, graphics, x, y);
        }
        return -1;
    }

    /**
     * After the base layout, a text-field write box is pinned just above the bottom bar while the
     * bottom spacer fits in the client area, and moved to -32768 (off screen) otherwise. If that
     * changes whether it is off screen, the layout is refreshed again.
     */
    @Override
    public final void relayout() {
        super.relayout();
        if (this.writeBox instanceof TextField) {
            final boolean wasHidden = this.writeBox.absoluteY == -32768;
            short x;
            short y;
            if (this.bottomSpacer.startY + this.bottomSpacer.getVisibleHeight() < ItemListScreen.clientHeight()) {
                x = 0;
                y = (short) (ChatScreen.screenHeight - this.writeBox.getVisibleHeight() - this.getExtraHeight()
                        - GameScreen.getBottomBarHeight() - 2);
            } else {
                x = -32768;
                y = -32768;
            }
            this.writeBox.setAbsolutePosition(x, y);
            if ((this.writeBox.absoluteY == -32768) != wasHidden) {
                this.refreshLayout();
            }
        }
    }

    @Override
    public final int getBackgroundColor() {
        return 13619151;
    }

    @Override
    public final boolean isFullscreen() {
        return false;
    }

    /**
     * The screen being left is read before the base call. When it is another chat screen, this one
     * takes over its previous screen, so Back skips past switched tabs. With a phone object, the
     * pictures released by leaveChat are reloaded.
     */
    @Override
    public final void goForward() {
        final Screen current = ChatScreen.manager.currentScreen;
        super.goForward();
        if (current instanceof ChatScreen) {
            super.previous = current.previous;
        }
        if (MORANGE.phone != null) {
            reloadImages(super.items);
        }
    }
}
