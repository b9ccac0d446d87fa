package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChatScreen extends ItemListScreen implements TextInputListener, PhraseListener, ImagePickerListener,
        FileTransferListener {
    public static final Object SYSTEM_MARKER = new Object();
    public static final String separator = ListItem.rightToLeft ? " < " : " > ";
    private static Command writeCommand = new MenuCommand("Write", 1, 0);
    private static Command smileysCommand = new MenuCommand("Smileys", 1, 1);
    private static MenuCommand menuSeparatorCommand = new MenuCommand("-", 1, 10);
    private static Command sendPictureCommand = new MenuCommand("Send a Picture", 1, 12);
    private static Command sendFileCommand = new MenuCommand("Send a File", 1, 13);
    private static Command pingCommand = new MenuCommand("Ping", 1, 14);
    private static Command commonPhrasesCommand = new MenuCommand("Common Phrases", 1, 15);
    private Command participantsCommand;
    private static Command sendPinCommand = new MenuCommand("Send My PIN", 1, 16);
    private static MenuCommand menuSeparatorBottomCommand = new MenuCommand("-", 1, 20);
    private static Command historyCommand = new MenuCommand("History", 1, 21);
    private static MenuCommand deleteFriendCommand = new MenuCommand("Delete Friend", 1, 23);
    private static MenuCommand blockFriendCommand = new MenuCommand("Block Friend", 1, 24);
    private static MenuCommand unblockFriendCommand = new MenuCommand("Unblock Friend", 1, 24);
    private static MenuCommand inviteCommand = new MenuCommand(0, "Invite", 1, 30, null);
    private static Command bottomSeparatorCommand = new MenuCommand("-", 1, 500);
    private static Command topSeparatorCommand = new MenuCommand("-", 1, ChatScreen.cmdBack.getPriority() - 4);
    private static Command jumpToBottomCommand = new MenuCommand("Jump to Bottom", 1,
            ChatScreen.cmdBack.getPriority() - 3);
    private Command endChatCommand = new MenuCommand("End Chat", 1, ChatScreen.cmdBack.getPriority() - 1);
    private MenuCommand yesCommand = new MenuCommand(0, "Yes", 1, 1, null);
    private MenuCommand noCommand = new MenuCommand(0, "No", 1, 2, null);
    private static Command endChatDialogCommand = new MenuCommand("End Chat", 1, 1);
    private static Command goBackCommand = new MenuCommand("Go Back", 1, 2);
    private Vector extraCommands = new Vector();
    private static final int maxMessages = MORANGE.phone == null ? 300 : 500;
    private ChatSession chatSession;
    public boolean placeholderVisible = true;
    private boolean sessionStarted = false;
    private static Command cameraSettingsCommand = new MenuCommand(0, "Camera Settings", 1, 0, null);
    public boolean forceSave = false;
    public String typingText = null;
    private int typingWidth = 0;
    private int lastSeenValue = -1;
    private String lastSeenText = null;
    private int lastSeenWidth = 0;
    private ListItem topSpacer;
    private ListItem placeholderItem;
    private ListItem bottomSpacer;
    private static final int[] colorPalette = {16435914, 16561583, 16436652, 16377793, 16513470, 14875077,
            12778185, 13892090, 13424124, 14535166, 15586809, 16437753};
    private Vector senderNames = null;
    private long lastSyncTime = 0L;
    private long latestMessageTime = 0L;
    private static final Object clockMarker = new Object();
    private static final Object spacerMarker = new Object();
    public ChatMessage lastMessage;
    public long lastSentTime = -1L;
    private String lastSenderName;
    private String lastTimeText;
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
    private byte pickMode = 0;
    private WriteDialog writeDialog;
    private int dragStartX = -1;
    private static final int typingTimeoutMs = Integer
            .parseInt(MORANGE.midlet.getPropertyOrDefault("TypingTimeout", "8000"));
    private long typingStartedTime = 0L;
    private static final TypingTicker typingTicker = new TypingTicker();
    private static final Font textFont;

    static {
        typingTicker.start();
        textFont = Font.getFont(0, 2, 8);
    }

    private static boolean isPortraitItem(final ListItem item) {
        return item instanceof ImageItem && "portrait".equals(item.getCaption());
    }

    public ChatScreen(final ChatSession chatSession) {
        super.pagedMode = true;
        super.keepBottom = false;
        this.chatSession = chatSession;
        this.updateTypingText();
        super.addItem(new ChatHeader(this, chatSession.getContact())).setFlags(1024);
        this.topSpacer = super.addItem(new HorizontalRule(this, 5));
        if (MORANGE.phone == null) {
            this.placeholderItem = new InputBox(this, null, null, null, 30000, 0, true, -1);
            ((InputBox) this.placeholderItem).setProperty("bgGradientStart", "FFFFFF");
            ((InputBox) this.placeholderItem).setProperty("bgGradientEnd", "EEEEEE");
            ((InputBox) this.placeholderItem).setProperty("textOnEmpty", Localizer.translate("Write"));
        } else {
            this.placeholderItem = new ImageItem(this, (Image) null);
            ((ImageItem) this.placeholderItem).noBorder = true;
            this.placeholderItem.setAction("sleep(0)");
        }
        super.addItem(this.placeholderItem);
        this.bottomSpacer = super.addItem(new HorizontalRule(this, 5));
        if (chatSession.getContact().isChatRoom()) {
            this.participantsCommand = new MenuCommand("Participants", 1, 16);
        } else if (chatSession.getContact().isGroup()) {
            this.participantsCommand = new MenuCommand("Participants", 1, 16);
            ((MenuCommand) this.endChatCommand).label = "Exit Group";
        } else if (chatSession.getContact().getPeer() != null) {
            this.participantsCommand = new MenuCommand("Profile", 1, 16);
        } else {
            this.participantsCommand = new MenuCommand("Profile", 1, 16);
        }
        this.updatePlaceholder();
        if (chatSession.getContact().isChatRoom()) {
            this.senderNames = new Vector();
        }
    }

    public final void updateTypingText() {
        final String name = this.chatSession.getContact().getName();
        this.typingText = StringUtil.replace(Localizer.translate("%NAME% is typing..."), "%NAME%", name);
        this.typingWidth = textFont.stringWidth(this.typingText);
    }

    private boolean isEmptyHintHidden() {
        final ListItem focused;
        if ((focused = this.getFocusedItem()) != null && this.isItemVisible(focused)
                && (focused != this.placeholderItem || !this.isItemVisible(this.placeholderItem))) {
            return false;
        }
        return true;
    }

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

    private void updatePlaceholder() {
        if (ChatManager.getInstance().findChat(this.chatSession.getContact()) == null
                && !this.chatSession.getContact().isOnline()) {
            this.hidePlaceholder();
            return;
        }
        this.showPlaceholder();
    }

    private boolean hasPendingTransfer() {
        return this.sessionStarted || this.hasTypingItem(false);
    }

    private void saveSession() {
        ChatManager.getInstance().removeChat(this.chatSession);
        this.chatSession.dispose();
    }

    public final boolean hasPendingFrom(final String messageId, final String text) {
        if (StringUtil.isEmpty(messageId) && StringUtil.isEmpty(text)) {
            return false;
        }
        synchronized (super.items) {
            super.awaitLayout();
            for (int i = super.items.size() - 1; i >= 0; --i) {
                final ListItem item = (ListItem) super.items.elementAt(i);
                if (StringUtil.sameText(messageId, senderOf(item)) && item instanceof ListRow
                        && item.getData() instanceof ChatMessage) {
                    final ChatMessage message = (ChatMessage) item.getData();
                    if (StringUtil.isEmpty(text) || StringUtil.sameText(text, message.text)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    private static String senderOf(final ListItem item) {
        final Object data;
        if ((data = item.getData()) instanceof ChatMessage) {
            return ((ChatMessage) data).id;
        }
        return null;
    }

    public final void updateMessageStatus(final String messageId, final byte ack) {
        this.setRepaintEnabled(false);
        synchronized (super.items) {
            super.awaitLayout();
            int status = -1;
            if (ack == Protocol.ONE_BYTE[0]) {
                status = 1;
            } else if (ack == Protocol.TWO_BYTE[0]) {
                status = 2;
            }
            for (int i = super.items.size() - 1; i >= 0; --i) {
                final ListItem item;
                final ChatMessage message;
                if (StringUtil.sameText(messageId, senderOf(item = (ListItem) super.items.elementAt(i)))
                        && item instanceof ImageItem && item.getData() instanceof ChatMessage && !isPortraitItem(item)
                        && (message = (ChatMessage) item.getData()).isAwaitingAck()) {
                    if (message.status != 2) {
                        message.status = (byte) status;
                        ((ImageItem) item).setImage(message.getIcon());
                        this.latestMessageTime = System.currentTimeMillis();
                    }
                    break;
                }
            }
        }
        this.setRepaintEnabled(true);
        if (ChatManager.getInstance().isCurrent()) {
            ChatManager.getInstance().refreshLayout();
        }
    }

    public final void syncLastSeen() {
        this.lastSyncTime = this.latestMessageTime;
    }

    private void flushPending() {
        if (MORANGE.phone != null) {
            clearImages(super.items);
        }
        this.prepareToLeave();
        if (this.forceSave
                || (!this.hasPendingTransfer() && !this.chatSession.getContact().isTemporary()
                && !this.chatSession.getContact().isChatRoom() && !this.chatSession.getContact().isGroup())) {
            this.saveSession();
        }
        this.notifyIfChanged();
    }

    public final void notifyIfChanged() {
        if (this.lastSyncTime != this.latestMessageTime) {
            this.chatSession.markUpdated();
            this.lastSyncTime = this.latestMessageTime;
        }
    }

    @Override
    public final void goBack() {
        if (!this.isCurrent()) {
            return;
        }
        if (this.chatSession.getContact().isChatRoom()) {
            final Vector vector;
            (vector = new Vector()).addElement(ChatScreen.endChatDialogCommand);
            vector.addElement(ChatScreen.goBackCommand);
            vector.addElement(ChatScreen.cmdCancel);
            this.addCommandWithListener(Localizer.translate("Select an action"), null, vector, 0);
            return;
        }
        this.flushPending();
    }

    private void markDirty() {
        if (this.sessionStarted) {
            return;
        }
        this.sessionStarted = true;
    }

    private void markRead(final ImageItem statusIcon, final ChatMessage message) {
        if (message == null) {
            return;
        }
        if (message.direction == 1) {
            if (message.status == 100) {
                return;
            }
            final Contact contact;
            final Object peer;
            if ((contact = this.chatSession.getContact()) != null && (peer = contact.getPeer()) instanceof Friend) {
                ((Friend) peer).sendReadReceipt(message.id);
            }
            message.status = 100;
            this.latestMessageTime = System.currentTimeMillis();
            if (statusIcon != null) {
                statusIcon.setImage(message.getIcon());
            }
        }
    }

    public final void refreshMessage(final ChatMessage message) {
        this.setRepaintEnabled(false);
        synchronized (super.items) {
            for (int i = super.items.size() - 1; i >= 0; --i) {
                final ListItem item;
                if ((item = (ListItem) super.items.elementAt(i)) instanceof ImageItem && item.getData() == message
                        && !isPortraitItem(item)) {
                    ((ImageItem) item).setImage(message.getIcon());
                    break;
                }
            }
        }
        this.setRepaintEnabled(true);
    }

    @Override
    public final void onFocus() {
        if (!this.chatSession.getContact().isChatRoom() && !Connection.getInstance().connected) {
            Connection.getInstance().connect();
        }
        if (this.writeDialog != null) {
            this.chatSession.setWriteState((byte) 2);
            this.writeDialog = null;
        }
        this.chatSession.setUnread(false);
        synchronized (super.items) {
            for (int i = super.items.size() - 1; i >= 0; --i) {
                final ListItem item;
                if ((item = (ListItem) super.items.elementAt(i)) instanceof ImageItem
                        && item.getData() instanceof ChatMessage && !isPortraitItem(item)) {
                    this.markRead((ImageItem) item, (ChatMessage) item.getData());
                }
            }
        }
        super.focusItem(this.placeholderItem);
        super.onFocus();
    }

    @Override
    public final void onLeave() {
        this.hidePlaceholder();
    }

    @Override
    public final void onResumeMedia() {
        this.showPlaceholder();
        synchronized (super.items) {
            for (int i = 0; i < super.items.size(); ++i) {
                final Object data;
                if ((data = ((ListItem) super.items.elementAt(i)).getData()) instanceof PlayableItem) {
                    ((PlayableItem) data).resume();
                }
            }
        }
    }

    private void hidePlaceholder() {
        this.placeholderVisible = false;
        refreshPlaceholderState();
    }

    private void showPlaceholder() {
        this.placeholderVisible = true;
        refreshPlaceholderState();
    }

    public final ListItem addItem(final ListItem item) {
        if (this.topSpacer == null) {
            return super.addItem(item);
        }
        synchronized (super.items) {
            this.setRepaintEnabled(false);
            final ListItem focused = this.getFocusedItem();
            super.addMenuItem(item, super.items.indexOf(this.topSpacer));
            if (focused == this.placeholderItem) {
                this.focusItem(this.placeholderItem);
            }
            this.setRepaintEnabled(true);
        }
        return item;
    }

    private static ChatMessage createMessage(final ChatScreen screen, String senderName, final String text,
            int bgColor, final int textColor, final int unusedColor, final String extra, Image image,
            final Image portraitImage, final Contact contact, final boolean outgoing, String messageId, long time,
            final byte status, final boolean notify, final int userId, final String caption,
            final boolean isAppMessage) {
        final boolean isChatRoom = screen.chatSession.getContact().isChatRoom();
        if (time <= 0L) {
            time = System.currentTimeMillis();
        }
        String timeText = TimeFormat.formatTime(time);
        if (!TimeFormat.isSameDay(time, System.currentTimeMillis())) {
            timeText = TimeFormat.formatDate(time, false) + " " + timeText;
        }
        final TextBlock timeLabel = new TextBlock(screen, "");
        final int width = Screen.screenWidth;
        final HorizontalRule gap = new HorizontalRule(screen, 4);
        final boolean senderChanged = screen.lastSenderName == null
                || !StringUtil.sameText(senderName, screen.lastSenderName);
        if (senderChanged) {
            screen.lastSenderName = senderName;
        }
        final boolean timeChanged = screen.lastTimeText == null
                || !StringUtil.sameText(timeText, screen.lastTimeText);
        if (timeChanged) {
            screen.lastTimeText = timeText;
        }
        int widthPercent = 90;
        if (StringUtil.isEmpty(messageId) && outgoing && screen.chatSession.getContact().getPeer() instanceof Friend) {
            messageId = Serializer.generateId();
        }
        screen.setRepaintEnabled(false);
        final Vector items = ((ItemListScreen) screen).items;
        String body = text;
        if (text != null && body.length() > 1 && body.endsWith("\ufffd\ufffd")) {
            body = body.substring(0, text.length() - 1);
        }
        final ImageItem portrait;
        (portrait = new ImageItem(screen, portraitImage)).setCaption("portrait");
        final ListRow row;
        (row = new ListRow(screen)).setIntProperty("xMargin", 0);
        row.addAttributes(264);
        // 2 = own message, 0 = system line, 1 = incoming message
        final int kind = outgoing ? 2 : StringUtil.isEmpty(senderName) ? 0 : 1;
        final ChatMessage message = new ChatMessage(screen.chatSession, contact, text, messageId, (byte) kind, time,
                userId, senderName, extra);
        if (status >= 0) {
            message.status = status;
        } else if (message.direction == 1) {
            message.status = screen.isCurrent() && (MORANGE.phone == null || MORANGE.phone.isConnected())
                    ? (byte) 100
                    : (byte) 101;
        } else if (message.direction == 2) {
            message.status = screen.chatSession.getContact().getPeer() instanceof Friend ? (byte) 0 : (byte) 3;
        }
        final Vector content = new Vector();
        final ImageItem statusIcon;
        (statusIcon = new ImageItem(screen, isChatRoom ? Resources.blankIcon : message.getIcon(),
                0)).minHeight = (byte) Resources.padding;
        statusIcon.setAutoBreak(false);
        portrait.setData(message);
        statusIcon.setData(message);
        final int portraitWidth = isChatRoom ? (portraitImage == null ? 1 : portrait.getVisibleWidth())
                : (kind == 0 ? 1 : ContactItem.getIconWidth() + 6);
        final int statusWidth = statusIcon.getVisibleWidth();
        final int imageWidth = image == null ? 0 : image.getWidth();
        final int baseWidth = portraitWidth + statusWidth + 8;
        final int rowWidth;
        if (!isAppMessage) {
            if (!StringUtil.isEmpty(senderName)) {
                senderName = senderName + ": ";
            }
            rowWidth = baseWidth + Math.max(imageWidth,
                    Resources.bodyFont.stringWidth(senderName) + Smiley.measureWidth(Resources.smallFont, text));
            if ((isChatRoom || screen.chatSession.getContact().isGroup()) && !StringUtil.isEmpty(senderName)) {
                final TextBlock senderLabel;
                (senderLabel = new TextBlock(screen, senderName, 16)).fontColor = 10027008;
                content.addElement(senderLabel);
            }
            if (rowWidth < width * 90 / 100 && !isChatRoom) {
                row.yMargin = (byte) ((portraitWidth - Resources.padding) / 2);
            }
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
                        content.addElement(new TextBlock(screen, part, 0).setAction("native:" + part));
                    }
                }
            } else {
                Smiley.splitIntoItems(screen, content, body, 0, body.length(), 0, textColor, -1, null, true, null);
            }
        } else {
            rowWidth = baseWidth + Math.max(imageWidth,
                    Math.max(Resources.bodyFont.stringWidth(senderName), Smiley.measureWidth(Resources.smallFont, text)));
            int textWidth = 0;
            if (!StringUtil.isEmpty(text)) {
                textWidth = Resources.smallFont.stringWidth(text);
            }
            if (!StringUtil.isEmpty(senderName)) {
                Math.max(textWidth, Resources.bodyFont.stringWidth(senderName));
            }
            if (!StringUtil.isEmpty(senderName)) {
                final TextBlock senderLabel;
                (senderLabel = new TextBlock(screen, senderName, 16)).fontColor = Colors.text;
                content.addElement(senderLabel);
            }
            if (!StringUtil.isEmpty(text)) {
                final TextBlock textLabel;
                (textLabel = new TextBlock(screen, text)).fontColor = Colors.text;
                content.addElement(textLabel);
            }
        }
        final int maxImageWidth = width * 90 / 100 - ContactItem.getIconWidth() - 4 - 4 - 2
                - statusIcon.getItemWidth() - 12;
        if (image != null) {
            if (ContactItem.getIconWidth() + 4 + 4 + 2 + image.getWidth() + statusIcon.getItemWidth() > width * 90
                    / 100) {
                image = Serializer.scaleImage(image, maxImageWidth);
            }
            final ImageItem imageItem;
            (imageItem = new ImageItem(screen, image)).setData(caption);
            imageItem.setCaption(caption);
            content.addElement(imageItem);
        }
        row.setSubItems(content);
        row.hasBevel = true;
        if (isAppMessage) {
            row.setAction("urlPi");
        } else if (image != null) {
            row.setAction("urlImage");
        } else {
            row.setAction("urlText");
        }
        if (kind == 0) {
            row.hasBevel = false;
            row.setAction((String) null);
            bgColor = screen.getBackgroundColor();
            row.yMargin = 1;
            widthPercent = 98;
        }
        row.setData(message);
        screen.lastMessage = message;
        if (time > screen.latestMessageTime) {
            screen.latestMessageTime = time;
        }
        if (!isChatRoom && !screen.chatSession.getContact().isGroup()) {
            if (!timeChanged && !senderChanged || isChatRoom || screen.chatSession.getContact().isGroup()) {
                screen.addItem(gap);
            } else {
                timeLabel.setText(timeText);
                timeLabel.alignment = 7;
                timeLabel.fontColor = 2174461;
                screen.addItem(new HorizontalRule(screen, 4));
                screen.addItem(timeLabel);
                screen.addItem(new HorizontalRule(screen, 4));
            }
        }
        if (isChatRoom || screen.chatSession.getContact().isGroup()) {
            if (timeChanged) {
                timeLabel.setText(timeText);
                timeLabel.alignment = 7;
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
        if (notify) {
            screen.lastSentTime = System.currentTimeMillis();
            ChatManager.getInstance().addChat(screen.chatSession);
        }
        synchronized (items) {
            screen.awaitLayout();
            while (items.size() > maxMessages) {
                for (int i = 0; i < maxMessages; ++i) {
                    final ListItem item;
                    if ((item = (ListItem) items.elementAt(i)) instanceof ListRow
                            && ((ListRow) item).getData() instanceof ChatMessage) {
                        screen.removeRow((ListRow) item);
                        break;
                    }
                }
            }
        }
        screen.setRepaintEnabled(true);
        refreshPlaceholderState();
        return message;
    }

    private static void layoutRow(final int portraitWidth, final int rowWidth, final int statusWidth, final int width,
            final ImageItem portrait, final ImageItem statusIcon, final ListRow row, final boolean outgoing,
            final ChatScreen screen, final int bgColor, final int widthPercent) {
        if (outgoing) {
            row.bgColor = 13170517;
            if (rowWidth > width * widthPercent / 100) {
                screen.addItem(new Spacer(screen).setPercentWidth(100 - widthPercent).setData(spacerMarker));
                screen.addItem(new Spacer(screen).setWidth(statusWidth));
                screen.addItem(statusIcon);
                screen.addItem(new Spacer(screen).setWidth(width * widthPercent / 100 - portraitWidth - statusWidth));
                screen.addItem(row);
                screen.addItem(new Spacer(screen).setWidth(portraitWidth));
                screen.addItem(portrait);
            } else {
                screen.addItem(new Spacer(screen).setWidth(width - rowWidth).setData(spacerMarker));
                screen.addItem(new Spacer(screen).setWidth(statusWidth));
                screen.addItem(statusIcon);
                screen.addItem(new Spacer(screen).setWidth(rowWidth - portraitWidth - statusWidth));
                screen.addItem(row);
                screen.addItem(new Spacer(screen).setWidth(portraitWidth));
                screen.addItem(portrait);
            }
        } else {
            row.bgColor = bgColor < 0 ? 15331057 : bgColor;
            if (rowWidth > width * widthPercent / 100) {
                screen.addItem(new Spacer(screen).setWidth(portraitWidth).setData(spacerMarker));
                screen.addItem(portrait);
                screen.addItem(new Spacer(screen).setWidth(width * widthPercent / 100 - statusWidth - portraitWidth));
                screen.addItem(row);
                screen.addItem(new Spacer(screen).setWidth(statusWidth));
                screen.addItem(statusIcon);
                screen.addItem(new Spacer(screen).setWidth(width * (100 - widthPercent) / 100));
            } else {
                screen.addItem(new Spacer(screen).setWidth(portraitWidth).setData(spacerMarker));
                screen.addItem(portrait);
                screen.addItem(new Spacer(screen).setWidth(rowWidth - statusWidth - portraitWidth));
                screen.addItem(row);
                screen.addItem(new Spacer(screen).setWidth(statusWidth));
                screen.addItem(statusIcon);
                screen.addItem(new Spacer(screen).setWidth(width - rowWidth));
            }
        }
        screen.addItem(new Spacer(screen).setRowEnd(true));
    }

    private void removeRow(final ListRow row) {
        synchronized (super.items) {
            final int index = super.items.indexOf(row);
            int start = -1;
            int end = -1;
            for (int i = index - 1; i >= 0; --i) {
                final Object element;
                if ((element = super.items.elementAt(i)) instanceof Spacer
                        && ((Spacer) element).getData() == spacerMarker) {
                    start = i;
                    break;
                }
            }
            for (int i = index + 1; i < super.items.size(); ++i) {
                final Object element;
                if ((element = super.items.elementAt(i)) instanceof Spacer && ((Spacer) element).isRowEnd()) {
                    end = i;
                    break;
                }
            }
            final int rowStart = start;
            if (start >= 2 && super.items.elementAt(start - 2) instanceof TextBlock && end + 2 <= super.items.size()
                    && super.items.elementAt(end + 2) instanceof TextBlock || end + 4 == super.items.size()) {
                start -= 3;
            } else {
                start--;
            }
            final int headerSize;
            if (super.items.elementAt(rowStart - 1) instanceof TextBlock
                    && super.items.elementAt(rowStart - 3) instanceof TextBlock && end + 4 <= super.items.size()
                    && super.items.elementAt(end + 4) instanceof TextBlock) {
                headerSize = 4;
            } else {
                headerSize = 2;
            }
            final int headerStart = rowStart - headerSize;
            if (end - headerStart == 9 && super.items.elementAt(headerStart + 1) instanceof TextBlock
                    && !(super.items.elementAt(headerStart + 2) instanceof HorizontalRule)
                    || end - headerStart == 11 && super.items.elementAt(headerStart + 3) instanceof TextBlock) {
                start = headerStart;
            }
            this.setRepaintEnabled(false);
            super.removeRange(start, end);
            for (int i = start; i < super.items.size(); ++i) {
                final ListItem item;
                if ((item = (ListItem) super.items.elementAt(i)) instanceof Spacer) {
                    ((Spacer) item).measured = true;
                }
            }
            this.setRepaintEnabled(true);
            return;
        }
    }

    private void handleRowAction(final ListRow row) {
        String text = null;
        final Object data = row.getData();
        ChatMessage message = null;
        if (data instanceof ChatMessage) {
            text = (message = (ChatMessage) data).text;
        }
        if ("urlPi".equals(row.getAction())) {
            this.showPiMenu(row);
            return;
        }
        if ("urlImage".equals(row.getAction()) && row.subItems != null) {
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
        if (StringUtil.isEmpty(text)) {
            return;
        }
        final String messageText = text;
        final Vector vector = new Vector();
        if (this.chatSession.getContact().isChatRoom() || this.chatSession.getContact().isGroup()) {
            if (!StringUtil.isEmpty(message.senderName)) {
                ChatScreen.mentionCommand.setLabel("@" + message.senderName);
                vector.addElement(ChatScreen.mentionCommand);
            }
            if (message.userId > 0) {
                vector.addElement(ChatScreen.homepageCommand);
            }
        }
        if (message != null && message.status == 4 && !StringUtil.isEmpty(message.text)) {
            vector.addElement(ChatScreen.resendCommand);
        }
        if (ChatManager.getInstance().hasUnreadContacts()) {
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
                    if (clickedMessage == ChatScreen.this.lastMessage) {
                        ChatScreen.this.lastMessage = null;
                    }
                    ChatScreen.this.removeRow(row);
                    return;
                }
                if (command == ChatScreen.resendCommand) {
                    ChatScreen.this.put(clickedMessage.text, (Object) null);
                    return;
                }
                if (command == ChatScreen.replyCommand) {
                    ChatScreen.this.writeMessage();
                    return;
                }
                if (command == ChatScreen.copyCommand) {
                    WriteDialog.clipboard = messageText;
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
        this.addCommandWithListener(Localizer.translate("Select an action"), commandListener, vector, 0);
    }

    private void showDeleteMenu(final ListRow row) {
        final MenuCommand deleteOption;
        (deleteOption = new MenuCommand(0, "Delete", 1, 2, null))
                .setLabel(Localizer.translate("Delete") + " " + row.getTitle());
        final Vector vector;
        (vector = new Vector()).addElement(deleteOption);
        vector.addElement(ChatScreen.cancelCommand);
        final CommandListener commandListener = new CommandListener() {
            public final void commandAction(final Command command, final Displayable displayable) {
                ChatScreen.this.releaseMenu();
                if (command == deleteOption) {
                    if (deleteOption.state == 2) {
                        final Vector items = ChatScreen.this.items;
                        synchronized (items) {
                            final int index = items.indexOf(row);
                            ChatScreen.this.removeItem(row);
                            ListItem item;
                            // the removed item's successors shift into the same index
                            for (int i = index; i < items.size()
                                    && (item = (ListItem) items.elementAt(i)) != ChatScreen.this.topSpacer
                                    && item.getData() != clockMarker; ++i) {
                                if (item.getData() == ChatScreen.this.lastMessage) {
                                    ChatScreen.this.lastMessage = null;
                                }
                                ChatScreen.this.removeItem(item);
                                --i;
                            }
                        }
                    } else {
                        deleteOption.state = 2;
                        ChatScreen.this.addCommandWithListener(Localizer.translate("Confirm to delete?"), this, vector,
                                0);
                    }
                }
            }
        };
        this.addCommandWithListener(Localizer.translate("Select an action"), commandListener, vector, 0);
    }

    private void showImageMenu(final ImageItem imageItem, final ListRow row) {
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
                                imageViewer.imageName = Serializer.generateId() + ".jpg";
                                imageViewer.setImage(Localizer.translate("View Image"), image);
                            }
                            return;
                        }
                    } else {
                        if (command == ChatScreen.saveImageCommand) {
                            final byte[] record = RecordStoreWrapper.loadRecord(recordName);
                            Serializer.saveBytes(record, ChatScreen.this);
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
            this.addCommandWithListener(Localizer.translate("Select an action") + ":", commandListener, vector, 0);
            return;
        }
    }

    private void showPiMenu(final ListRow row) {
        final ChatMessage message;
        if ((message = (ChatMessage) row.getData()) != null && !StringUtil.isEmpty(message.appUrl)) {
            final CommandListener commandListener = new CommandListener() {
                public final void commandAction(final Command command, final Displayable displayable) {
                    if (command == ChatScreen.viewCommand) {
                        ItemListScreen.openUrl("moapp:" + message.appUrl);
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
            this.addCommandWithListener(Localizer.translate("Select an action") + ":", commandListener, vector, 0);
            return;
        }
    }

    public final void handleItem(final ListItem item) {
        if (item == this.placeholderItem) {
            if (MORANGE.phone == null) {
                this.writeMessage();
                return;
            }
        } else {
            if (item.getData() instanceof PlayableItem) {
                ((PlayableItem) item.getData()).play();
                return;
            }
            if (item.getData() instanceof ItemAction) {
                ((ItemAction) item.getData()).run();
                return;
            }
            if (item instanceof ChatHeader) {
                ChatManager.getInstance();
                ChatManager.openChatFor(this.chatSession.getContact());
                return;
            }
            if (item instanceof ListRow) {
                if (item.getData() == ChatScreen.clockMarker) {
                    this.showDeleteMenu((ListRow) item);
                    return;
                }
                this.handleRowAction((ListRow) item);
                return;
            }
            if (item instanceof ImageItem) {
                return;
            }
            item.fireUrlAction();
        }
    }

    public final void showMessage(final ChatMessage message) {
        int textColor = -1;
        if (message.isPing()) {
            textColor = Colors.chatPing;
        }
        final String imageKey = message.imageKey;
        Image image = null;
        if (!StringUtil.isEmpty(imageKey)) {
            if (MORANGE.phone == null) {
                image = Resources.getImage(Resources.DEFAULT_ICON);
            } else {
                final byte[] record;
                if ((record = RecordStoreWrapper.loadRecord(imageKey)) != null) {
                    image = ImageLoader.createImageSafe(record, 0, record.length);
                }
            }
        }
        ChatMessage shown = null;
        if (message.direction == 2) {
            if (message.isAppMessage() || image != null) {
                shown = this.addTextMessage(message.senderName, message.text, image, message.appUrl,
                        this.chatSession.getMyIcon(), message.id, message.userId, this.chatSession.getMyContact(),
                        message.time, message.status, message.imageKey, message.isAppMessage());
            } else {
                shown = this.createMessageInternal("", message.text, textColor, this.chatSession.getMyIcon(),
                        this.chatSession.getMyContact(), message.id, message.time, message.status, false,
                        message.userId);
            }
        } else if (message.direction == 1) {
            final Contact sender = message.userId <= 0 ? this.chatSession.getContact()
                    : ChatManager.getInstance().contactFor(FriendService.getInstance().findFriend(message.userId));
            shown = !message.isAppMessage() && image == null
                    ? this.createMessageInternal(
                            message.userId <= 0 ? this.chatSession.getContact().getName()
                                    : StringUtil.firstPart(message.senderName, " "),
                            message.text, textColor, (sender == null ? this.chatSession.getContact() : sender).getIcon(),
                            sender, message.id, message.time, message.status, false, message.userId)
                    : this.addTextMessage(message.senderName, message.text, image, message.appUrl,
                            this.chatSession.getContact().getIcon(), message.id, message.userId, sender, message.time,
                            message.status, message.imageKey, message.isAppMessage());
        } else if (message.direction == 0) {
            shown = this.createMessageInternal(SYSTEM_MARKER, message.text, -1, null, null, message.id, message.time,
                    message.status, false, message.userId);
        }
        shown.extra = message.extra;
        shown.imageKey = message.imageKey;
        if (message.time > this.chatSession.store.lastTime) {
            this.chatSession.store.lastTime = message.time;
        }
    }

    private static void clearImages(final Vector vector) {
        synchronized (vector) {
            for (int i = 0; i < vector.size(); ++i) {
                final Object element;
                if ((element = vector.elementAt(i)) instanceof ImageItem) {
                    final ImageItem imageItem;
                    if (!StringUtil.isEmpty((imageItem = (ImageItem) element).getCaption())
                            && !isPortraitItem(imageItem) || imageItem.getData() instanceof String) {
                        imageItem.setImage((Image) null);
                    }
                } else if (element instanceof ListRow) {
                    clearImages(((ListRow) element).subItems);
                }
            }
        }
    }

    private static void reloadImages(final Vector vector) {
        final int width = Screen.screenWidth;
        final int margin = ContactItem.getIconWidth() + 4 + 4 + 2 + 26 + 6;
        final int maxImageWidth = width * 90 / 100 - ContactItem.getIconWidth() - 4 - 4 - 2 - 26 - 6;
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
                            image = Serializer.scaleImage(image, maxImageWidth);
                        }
                        imageItem.setImage(image);
                    }
                } else if (element instanceof ListRow) {
                    reloadImages(((ListRow) element).subItems);
                }
            }
        }
    }

    public final ChatMessage addTextMessage(final String senderName, final String text, final Image image,
            final String extra, final Image portraitImage, final String messageId, final int userId,
            final Contact contact, final long time, final byte status, final String caption,
            final boolean isAppMessage) {
        boolean outgoing = false;
        if ("".equals(senderName)) {
            outgoing = true;
        }
        return createMessage(this, senderName, text, -1, -1, -1, extra, image, portraitImage, contact, outgoing,
                messageId, time, status, true, userId, caption, isAppMessage);
    }

    public final ChatMessage addMessageFromSender(final Object sender, final String text, final Image image,
            final Contact contact, final long time, final String messageId, final int textColor, final int userId) {
        return this.createMessageInternal(sender, text, textColor, image, contact, messageId, time, (byte) -1, true,
                userId);
    }

    public final ChatMessage createMessageInternal(final Object sender, final String text, int textColor,
            final Image image, final Contact contact, final String messageId, final long time, final byte status,
            final boolean notify, final int userId) {
        if (text != null && text.endsWith("\ufffd\ufffd")) {
            textColor = Colors.failedText;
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
                    color = Colors.text;
                }
                prefix = (String) sender;
                if (this.senderNames != null) {
                    synchronized (this.senderNames) {
                        if (this.chatSession.getContact().isChatRoom()) {
                            int index;
                            if ((index = this.senderNames.indexOf(sender)) < 0) {
                                this.senderNames.addElement(sender);
                                index = this.senderNames.size() - 1;
                            }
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
        final WriteDialog dialog;
        if ((dialog = this.writeDialog) != null) {
            dialog.addHistory(line);
        }
        if (sender != null && sender != SYSTEM_MARKER) {
            this.markDirty();
        }
        return message;
    }

    public final void refreshSenderLabels() {
        this.setRepaintEnabled(false);
        synchronized (super.items) {
            for (int i = 0; i < super.items.size(); ++i) {
                final ListItem item;
                final Object data = (item = (ListItem) super.items.elementAt(i)).getData();
                final Contact contact;
                if (item instanceof ImageItem && isPortraitItem(item)
                        && (contact = ((ChatMessage) data).contact) != null) {
                    ((ImageItem) item).setImage(contact.getIcon());
                }
            }
        }
        this.setRepaintEnabled(true);
    }

    private static boolean isTypingItem(final ListItem item) {
        return item instanceof ListRow && item.getData() instanceof FileTransfer;
    }

    private boolean hasTypingItem(final boolean onlyPending) {
        synchronized (super.items) {
            for (int i = super.items.size() - 1; i >= 0; --i) {
                final ListItem item;
                if (isTypingItem(item = (ListItem) super.items.elementAt(i))
                        && (!onlyPending || ((FileTransfer) item.getData()).isPending())) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public final void reset() {
        try {
            synchronized (super.items) {
                for (int i = 0; i < super.items.size(); ++i) {
                    final Object data;
                    if ((data = ((ListItem) super.items.elementAt(i)).getData()) instanceof ChatMessage) {
                        ((ChatMessage) data).release();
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
        if ((peer = this.chatSession.getContact().getPeer()) instanceof Friend) {
            ((Friend) peer).clearHistory();
        }
    }

    public final void closeSession() {
        if (this.chatSession != null && this.chatSession.getContact() != null) {
            if (this.chatSession.getContact().isTemporary()) {
                FriendService.getInstance();
                FriendService.endChat((Friend) this.chatSession.getContact().getPeer());
            }
            this.clearFriendHistory();
            synchronized (super.items) {
                for (int i = super.items.size() - 1; i >= 0; --i) {
                    final ListItem item;
                    if (isTypingItem(item = (ListItem) super.items.elementAt(i))) {
                        ((FileTransfer) item.getData()).cancel();
                    }
                }
            }
            this.saveSession();
            this.chatSession = null;
            return;
        }
    }

    private void endChatAndReturn() {
        final int index = ChatManager.chats.indexOf(this.chatSession);
        this.closeSession();
        if (MORANGE.midlet.chatTabs && ChatManager.chats.size() > 0) {
            ChatManager.getInstance();
            ChatManager.openChatAt(index, this, 1);
            return;
        }
        super.goBack();
    }

    @Override
    public final boolean onCommand(final Command command, final Displayable displayable) {
        this.releaseMenu();
        if (command == ChatScreen.writeCommand) {
            this.writeMessage();
            return true;
        }
        if (command == this.endChatCommand) {
            if (this.hasTypingItem(true)) {
                this.yesCommand.target = this.endChatCommand;
                final Vector vector;
                (vector = new Vector()).addElement(this.yesCommand);
                vector.addElement(this.noCommand);
                this.addCommandWithListener(Localizer.translate("You have unfinished file transfer.") + "\n"
                        + Localizer.translate("Confirm to exit?"), null, vector, 0);
            } else if (this.chatSession.getContact().getPeer() instanceof Friend) {
                this.yesCommand.target = this.endChatCommand;
                final Vector vector;
                (vector = new Vector()).addElement(this.yesCommand);
                vector.addElement(this.noCommand);
                this.addCommandWithListener(
                        Localizer.translate(this.chatSession.getContact().isGroup() ? "Exit Group" : "End Chat") + "?",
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
            ChatPhrases.showPhraseMenu((PhraseListener) this);
            return true;
        }
        if (command == ChatScreen.sendPictureCommand) {
            this.pickMode = 1;
            CameraSupport.capture(this);
            return true;
        }
        if (command == ChatScreen.sendFileCommand) {
            this.pickMode = 2;
            final Friend friend;
            if ((friend = this.currentFriend()) != null && friend.canSendFile()) {
                FriendService.getInstance();
                FriendService.sendFile((Object) friend);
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
            this.refreshDisplay();
            return true;
        }
        if (command == ChatScreen.inviteCommand) {
            final Object peer;
            if ((peer = this.chatSession.getContact().getPeer()) instanceof Group) {
                ChatSender.getInstance().invite((Group) peer);
            }
            return true;
        }
        if (command == ChatScreen.deleteFriendCommand) {
            this.showConfirm(Localizer.translate("Confirm to delete?"), 12, deleteFriendCommand);
            return true;
        }
        if (command == ChatScreen.blockFriendCommand) {
            this.showConfirm(Localizer.translate("Confirm to block?"), 12, blockFriendCommand);
            return true;
        }
        if (command == ChatScreen.unblockFriendCommand) {
            this.showConfirm(Localizer.translate("Confirm to unblock?"), 12, unblockFriendCommand);
            return true;
        }
        if (command == ChatScreen.historyCommand) {
            final ChatSession session;
            if ((session = this.chatSession) != null) {
                final Contact contact;
                if ((contact = session.getContact()) != null && contact.getPeer() instanceof Friend) {
                    ItemListScreen.openUrl("moapp:mochat:ShowHistory?friendId=" + ((Friend) contact.getPeer()).getId());
                } else if (contact != null && contact.getPeer() == null) {
                    ItemListScreen.openUrl("moapp:moim:ShowHistory?myAccountType="
                            + StringUtil.urlEncode(
                                    String.valueOf(session.getContact().getAccount().owner.getInt((byte) 0)))
                            + "&myAccountId="
                            + StringUtil.urlEncode(session.getContact().getAccount().owner.getString((byte) 0))
                            + "&friendAccountId=" + StringUtil.urlEncode(session.getContact().getString((byte) 0)));
                }
            }
            return true;
        }
        if (command == this.participantsCommand) {
            final ChatSession session;
            if ((session = this.chatSession) != null && session.getContact() != null) {
                ChatManager.getInstance();
                ChatManager.openChatFor(session.getContact());
            }
            return true;
        }
        if (command == ChatScreen.sendPinCommand) {
            final String pin;
            if (!StringUtil.isEmpty(pin = Connection.getInstance().me.getPin())) {
                this.sendMessage(
                        StringUtil.replace(Localizer.translate("My PIN is: %PIN%") + ". ", "%PIN%", pin));
            }
            return true;
        }
        if (command == this.yesCommand) {
            if (this.yesCommand.target == this.endChatCommand) {
                this.endChatAndReturn();
                return true;
            }
            return false;
        }
        if (command == ChatScreen.goBackCommand) {
            this.flushPending();
            return true;
        }
        if (command == ChatScreen.endChatDialogCommand) {
            this.endChatAndReturn();
            return true;
        }
        if (command == ChatScreen.cameraSettingsCommand) {
            MORANGE.midlet.accept("$:CAMERA_RESOLUTION");
            return true;
        }
        if (!(command instanceof MenuCommand)) {
            return false;
        }
        boolean handled = false;
        final MenuCommand menuCommand;
        if ((menuCommand = (MenuCommand) command).state == 2) {
            final Object target;
            if ((target = menuCommand.target) == ChatScreen.deleteFriendCommand) {
                this.releaseMenu();
                this.endChatAndReturn();
                handled = true;
            } else if (target == ChatScreen.blockFriendCommand) {
                ChatManager.getInstance();
                ChatManager.applyBlock(this.chatSession.getContact(), (byte) 1);
                handled = true;
            } else if (target == ChatScreen.unblockFriendCommand) {
                ChatManager.getInstance();
                ChatManager.applyBlock(this.chatSession.getContact(), (byte) 2);
                handled = true;
            }
        }
        if (this.chatSession == null || this.chatSession.getContact() == null
                || !this.chatSession.getContact().isChatRoom() || !(menuCommand.target instanceof String)) {
            return handled;
        }
        final String action;
        if (StringUtil.startsWith(action = (String) menuCommand.target, "mochatroom:SendPicture")) {
            this.pickMode = 1;
            CameraSupport.capture(this);
        }
        FriendService.getInstance();
        FriendService.runCommand(this.chatSession.getContact().getPeer(), action);
        return true;
    }

    public final void sendMessage(final String text) {
        if (MORANGE.phone == null) {
            this.openWriteDialog(text);
        }
    }

    public final void writeMessage() {
        this.openWriteDialog(null);
    }

    private void openWriteDialog(final String text) {
        if (this.chatSession != null && this.chatSession.getContact() != null
                && this.chatSession.getContact().getAccount() != null
                && !this.chatSession.getContact().getAccount().isConnected()) {
            this.showAlert(Localizer.translate("You are offline."), 1);
            return;
        }
        (this.writeDialog = new WriteDialog(
                Localizer.translate("Write to") + " " + this.chatSession.getContact().getDisplayName(), text, 500)
                .setExtras(true)).setCallback(this);
        this.chatSession.setWriteState((byte) 1);
    }

    public final void buildMenu(final Vector vector) {
        int hasInputCommands = 0;
        int hasContactCommands = 0;
        if (CameraSupport.isAvailable() && !this.chatSession.getContact().isChatRoom()
                && this.chatSession.getContact().hasCapability(4)) {
            insertCommandByPriority(vector, ChatScreen.sendPictureCommand);
            hasInputCommands = 1;
        }
        if (FileSupport.isAvailable() && !this.chatSession.getContact().isChatRoom()
                && !this.chatSession.getContact().isGroup() && this.chatSession.getContact().hasCapability(8)) {
            insertCommandByPriority(vector, ChatScreen.sendFileCommand);
            hasInputCommands = 1;
        }
        if (!this.chatSession.getContact().isChatRoom() && this.chatSession.getContact().hasCapability(256)) {
            insertCommandByPriority(vector, ChatScreen.pingCommand);
        }
        if (!this.chatSession.getContact().isChatRoom() && !this.chatSession.getContact().isGroup()
                && this.chatSession.getContact().hasCapability(4096)) {
            insertCommandByPriority(vector, ChatScreen.historyCommand);
            hasContactCommands = 1;
        }
        insertCommandByPriority(vector, this.menu);
        if (!this.isAtEnd()) {
            insertCommandByPriority(vector, ChatScreen.jumpToBottomCommand);
        }
        if (this.hasPendingTransfer() || this.chatSession.getContact().isTemporary()
                || this.chatSession.getContact().isChatRoom() || this.chatSession.getContact().isGroup()) {
            insertCommandByPriority(vector, this.endChatCommand);
        }
        if (this.chatSession.getContact().isGroup()) {
            if (((Group) this.chatSession.getContact().getPeer()).canInvite()) {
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
        if (this.chatSession.getContact().getPeer() == null || this.extraCommands.isEmpty()) {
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
        if (hasContactCommands != 0 && !this.chatSession.getContact().isGroup()) {
            insertCommandByPriority(vector, ChatScreen.menuSeparatorBottomCommand);
        }
        final Contact contact;
        final Object peer = (contact = this.chatSession.getContact()).getPeer();
        Friend friend = null;
        if (peer instanceof Friend && !(peer instanceof Group)) {
            friend = (Friend) peer;
        }
        if (contact.isChatRoom()) {
            final String pin;
            if (!StringUtil.isEmpty(pin = Connection.getInstance().me.getPin())) {
                insertCommandByPriority(vector, ChatScreen.sendPinCommand);
            }
            return;
        }
        if (contact.getPeer() == null) {
            if (contact.hasCapability(512)) {
                insertCommandByPriority(vector,
                        contact.getFlag((byte) 1) ? ChatScreen.unblockFriendCommand : ChatScreen.blockFriendCommand);
            }
            if (!contact.hasCapability(1024)) {
                return;
            }
        } else {
            if (friend == null) {
                return;
            }
            insertCommandByPriority(vector,
                    friend.properties.getBool((byte) 1) ? ChatScreen.unblockFriendCommand
                            : ChatScreen.blockFriendCommand);
        }
        insertCommandByPriority(vector, ChatScreen.deleteFriendCommand);
    }

    public final void sendImage(final byte[] data, final Image image, final String name) {
        if (data != null && image != null) {
            final MediaData media;
            Serializer.compressMedia(media = new MediaData(data),
                    this.chatSession.getContact().getPeer() == null ? -1 : 24576, 480);
            final byte[] compressed;
            if ((compressed = media.data).length > 65535) {
                final Vector vector;
                (vector = new Vector()).addElement(ChatScreen.cameraSettingsCommand);
                vector.addElement(MenuCommand.okCommand);
                this.addCommandWithListener(
                        Localizer.translate("Picture is too big. Please change camera setting."), null, vector, 0);
                return;
            }
            final ChatSession session = this.chatSession;
            new StringBuffer().append(Serializer.generateId()).append(".").append(MediaFormat.extension()).toString();
            session.sendPicture(compressed, image);
        }
    }

    @Override
    public final boolean isScrollable2() {
        return false;
    }

    @Override
    public final void onMediaReceived(final MediaData media) {
        final ChatSession session;
        if ((session = this.chatSession) == null) {
            return;
        }
        if (this.pickMode == 1) {
            Serializer.compressMedia(media, this.chatSession.getContact().getPeer() == null ? -1 : 24576, 480);
            final Image image = ImageLoader.loadImage(media.data);
            if (media.data != null && media.source != null) {
                if (media.data.length > 65535) {
                    this.showAlert(Localizer.translate("Picture is too big."), 1);
                    return;
                }
                session.sendPicture(media.data, image);
            }
            return;
        }
        if (this.pickMode == 2) {
            session.sendFile(media.data, media.fileName);
        }
    }

    public final byte[] buildPayload(final int x, final int y, final Object source, final int[] values) {
        return null;
    }

    private Friend currentFriend() {
        final ChatSession session;
        if ((session = this.chatSession) == null) {
            return null;
        }
        final Contact contact;
        if ((contact = session.getContact()) == null) {
            return null;
        }
        final Object peer;
        if (!((peer = contact.getPeer()) instanceof Friend)) {
            return null;
        }
        return (Friend) peer;
    }

    @Override
    public final void onThumbnail(final MediaData media) {
    }

    @Override
    public final void onNotice(final String title, final String text, final byte type) {
    }

    @Override
    public final byte onChunkAck(final String id, final String name, final String type, final int offset,
            final int length, final byte[] data, final Object source) {
        return 0;
    }

    private void handlePointer(final int x, final int y) {
        final int tabIndex;
        if ((tabIndex = this.findHighlightIndex((Graphics) null, x, y)) >= 0 && ChatManager.chats.size() > 1) {
            ChatManager.getInstance();
            ChatManager.openChatAt(tabIndex, this, ChatManager.chats.indexOf(this.chatSession) > tabIndex ? 2 : 1);
        }
    }

    @Override
    public final void onPointerPress(final int x, final int y) {
        this.handlePointer(x, y);
        super.onPointerPress(x, y);
    }

    @Override
    public final void onPointerDrag(final int x, final int y) {
        this.handlePointer(x, y);
        super.onPointerDrag(x, y);
    }

    @Override
    public final void onPointerRelease(final int x, final int y) {
        final int threshold = screenWidth / 2;
        if (this.dragStartX >= 0) {
            if (x - this.dragStartX < -threshold) {
                this.scrollToNeighbor(1);
            } else if (x - this.dragStartX > threshold) {
                this.scrollToNeighbor(-1);
            }
        }
        this.dragStartX = -1;
        super.onPointerRelease(x, y);
    }

    private boolean scrollToNeighbor(final int offset) {
        if (ChatManager.chats.size() > 1) {
            ChatManager.getInstance();
            ChatManager.openChatAt(ChatManager.chats.indexOf(this.chatSession) + offset, this, offset < 0 ? 2 : 1);
            return true;
        }
        return false;
    }

    @Override
    public final boolean handleKeyEvent(final int keyCode) {
        final int action;
        if ((action = this.mapKey(keyCode)) == 8 && this.isEmptyHintHidden() && MORANGE.phone == null) {
            this.writeMessage();
            return true;
        }
        if (action == 2) {
            if (ChatScreen.manager.isKeyNavigable()) {
                this.scrollToNeighbor(-1);
            }
            return true;
        }
        if (action == 5) {
            if (ChatScreen.manager.isKeyNavigable()) {
                this.scrollToNeighbor(1);
            }
            return true;
        }
        return super.handleKeyEvent(keyCode);
    }

    @Override
    public final void put(final String text, final Object source) {
        if (this.writeDialog != null) {
            this.writeDialog = null;
            this.chatSession.setWriteState((byte) 2);
        }
        if (StringUtil.isEmpty(text)) {
            return;
        }
        this.markDirty();
        final ChatMessage message = this.addMessageFromSender("", text, this.chatSession.getMyIcon(),
                this.chatSession.getMyContact(), -1L, null, -1, -1);
        this.chatSession.sendText(text, message.id, message);
        super.refreshDisplay();
    }

    public final void onResults(final Vector vector) {
        if (vector.isEmpty()) {
            return;
        }
        this.put(((Smiley) vector.elementAt(0)).text, (Object) null);
    }

    @Override
    public final boolean isPagedMode() {
        return true;
    }

    private void drawStatusLine(final Graphics graphics, final String text, final int width) {
        int x = 0;
        int y = ChatScreen.screenHeight - this.getExtraHeight() - Metrics.getStatusHeight() - textFont.getHeight()
                - this.placeholderItem.getVisibleHeight() - 1;
        if (!super.isAtEnd()) {
            y = ChatScreen.screenHeight - textFont.getHeight() - Metrics.getStatusHeight();
            graphics.setColor(this.getBackgroundColor());
            graphics.fillRect(0, y, screenWidth, textFont.getHeight());
        }
        graphics.setColor(7368816);
        graphics.setFont(textFont);
        if (ListItem.rightToLeft) {
            x = screenWidth - width;
        }
        graphics.drawString(text, x, y, 0);
    }

    @Override
    public final void paintContent(final Graphics graphics) {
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
            if ((peer = this.chatSession.getContact().getPeer()) instanceof Friend
                    && !(friend = (Friend) peer).isOnline()) {
                final int lastSeen;
                if ((lastSeen = friend.properties.getInt((byte) 2)) == 0) {
                    return;
                }
                if (this.lastSeenValue < 0 || this.lastSeenText == null || this.lastSeenValue != lastSeen) {
                    final long currentTimeMillis = System.currentTimeMillis();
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
        this.findHighlightIndex(graphics, -1, -1);
    }

    public final boolean isTyping() {
        return System.currentTimeMillis() - this.typingStartedTime < typingTimeoutMs;
    }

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

    @Override
    public final int getExtraHeight() {
        int height = 0;
        if (MORANGE.phone != null) {
            height = MORANGE.phone.getBarHeight();
        }
        if (!MORANGE.midlet.chatTabs) {
            return height;
        }
        final Vector chats = ChatManager.chats;
        synchronized (chats) {
            return height + (chats.size() <= 1 ? 0
                    : ((ChatSession) chats.firstElement()).getTabImage(false).getHeight() + 4);
        }
    }

    private int findHighlightIndex(final Graphics graphics, final int x, final int y) {
        if (this.chatSession == null) {
            return -1;
        }
        ChatManager.getInstance();
        if (ChatManager.chats.size() > 1 && MORANGE.midlet.chatTabs) {
            final int index = ChatManager.chats.indexOf(this.chatSession);
            return FormItem.findSlot(ChatManager.chats, index, index, graphics, x, y);
        }
        return -1;
    }

    @Override
    public final void relayout() {
        super.relayout();
        if (this.placeholderItem instanceof InputBox) {
            final boolean wasHidden = this.placeholderItem.absoluteY == -32768;
            short x;
            short y;
            if (this.bottomSpacer.startY + this.bottomSpacer.getVisibleHeight() < ItemListScreen.getMaxHeight()) {
                x = 0;
                y = (short) (ChatScreen.screenHeight - this.placeholderItem.getVisibleHeight() - this.getExtraHeight()
                        - Metrics.getStatusHeight() - 2);
            } else {
                x = -32768;
                y = -32768;
            }
            this.placeholderItem.setAbsolutePosition(x, y);
            if ((this.placeholderItem.absoluteY == -32768) != wasHidden) {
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
