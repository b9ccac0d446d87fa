/*
 * Keeps the friend side of the session: it builds friend, presence and message requests through
 * sendMessage, and turns incoming FriendCodec records into changes to the contact list,
 * conversations, menu and profile. The constructor registers the object as the connection's packet
 * processor for FriendCodec.command, and the connection then hands decoded records to process,
 * which picks a private handler from the record type. connect stores a fresh sessionToken and
 * sends it with the sync request; process uses that token to tell the reply to that request from
 * other friend-list records. The connected, synced and sessionToken fields are shared by the
 * lifecycle callbacks and the dispatcher.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/// Friend session: sends friend and message requests to the server
/// and handles the incoming friend, message and status records.
public final class FriendSession implements SessionPlugin, PacketListener {

    /**
     * Singleton reference. The constructor assigns it, and getInstance creates the object when it
     * is still null.
     */
    public static FriendSession instance;

    /// Whether request 0x73 was already sent for this account (persisted per user name)
    private boolean firstLaunchDone = false;

    // Loader for remote images
    private Controller loader = new Controller();

    // --- State ---

    /// Set once connect() has run
    public boolean connected = false;

    /// Non-null while a friend list sync is in progress
    private String sessionToken = null;

    /// The current user's own profile
    public Friend me = new Friend(-1, Localizer.translate("Me"));

    /// Set when the friend list sync has completed
    public boolean synced = false;

    /// Singleton: initializes the managers and registers for incoming records.
    private FriendSession() {
        // The field is set before the managers are created and before registration, so any call to
        // getInstance made during the rest of construction gets this object instead of building a
        // second one.
        FriendSession.instance = this;
        FriendManager.getInstance();
        ChatRoomManager.getInstance();
        SessionMonitor.getInstance();

        // From here on, incoming records for FriendCodec.command reach process through this
        // object.
        MORANGE.instance.connection.receiver.addPacketProcessor(FriendCodec.command, this);
        FileTransferService.getInstance();

        // Check if request 0x73 has already been sent for this account
        firstLaunchDone = "1".equals(ConfigStore.getOrDefault("HFCS" + MORANGE.instance.username, "0"));
    }

    ///Lazy-creates and returns the singleton instance.
    public static synchronized FriendSession getInstance() {
        // getInstance is synchronized, so two threads cannot both see null and each construct a
        // session.
        if(instance == null) {
            new FriendSession();
        }
        return instance;
    }
    /**
     * Shows a one-item form page for choosing an avatar, called when the own profile has no image
     * yet. Nothing changes until the user confirms the page.
     */
    private void buildStartScreen() {
        // Avatar image
        ImageItem item = new ImageItem(null, (Image) null);
        // The item starts from the image source kept under tag 4 of the own profile data, and its
        // width is set to the account icon width.
        item.setSrc(me.data.getString((byte)4));
        item.setBounds(0, 0, ImAccount.getIconWidth(), 0);

        // Captured for the inner class
        final ImageItem finalItem = item;

        // The page and its controller form a pair: the controller is given to the page's
        // constructor, and later attaches and displays that same page.
        Controller pageLoader = new Controller();
        FormPage page = new FormPage(pageLoader) {
            public final void confirm() {
                // Persist the new avatar
                me.data.setObject((byte)0, finalItem.image);
                ChatListScreen.getInstance().refreshImages();
                super.confirm();
            }
        };
        // The item is linked back to its page before being added to it. The page is attached to
        // the controller before it is displayed.
        item.setScreen(page);

        page.addItem(item);
        pageLoader.attach(page);
        pageLoader.display(page);

    }
    /// Refreshes friends and sends 0x68, shows the avatar page if no image is set,
    /// then either connects or sends 0x76.
    public final void onConnected() {
        // Runs on every connection: contacts are refreshed and request 0x68 is sent before
        // deciding whether to do a full connect.
        FriendManager.getInstance().refresh();
        sendMessage((byte)0x68, null, null, 0, null);

        // No avatar yet — show start screen
        if(me.getImage() == null) {
            buildStartScreen();
        }

        // 0x76 is sent only when all three hold: not yet connected, chat list not dirty, and chat
        // list not on screen. If any one fails, connect() runs, even when the session was already
        // connected, and that repeats the sync request.
        if(!connected && !((ChatListScreen)ChatListScreen.getInstance()).dirty && !ChatListScreen.getInstance().isCurrent()) {
            sendMessage((byte)0x76, null, null, 0, null);
        } else {
            connect();
        }
    }

    /// Marks the session as connected.
    /// Sends the sync request (0x65) and requests 0x6F and 0x72.
    public final void connect() {
        // The flag is set before the contacts page is updated, so the page already sees the
        // connected state.
        connected = true;
        ChatListScreen.getInstance().updateContactsPage();

        // Re-enter all active group keys
        ChatRoomManager.getInstance().rejoinRooms();

        // Prepare outbox queue
        GroupChatManager.getInstance().requestGroupList();

        // A new id for each sync. It goes out as the command id of the 0x65 request, and case 102
        // of process compares it with the record key to recognise the reply to this sync.
        sessionToken = StreamUtil.newId();

        Vector vector = new Vector();
        vector.addElement(new Byte((byte)0x03));
        // The sync request carries a one-element vector holding the byte 3.
        sendMessage((byte)0x65, vector, sessionToken, 0, null);

        sendMessage((byte)0x6F, null, null, 0, null);
        sendMessage((byte)0x72, null, null, 0, null);
    }

    /// Sends a friend request.
    /// Shows "This friend is already in your list" if the contact exists locally.
    public final void addFriend(String pin) {
        // The PIN is looked up locally first, so an existing contact never produces a network
        // request.
        Friend friend = FriendManager.getInstance().findByPin(pin);

        if(friend != null) {
            Screen.manager.currentScreen.showMessageBox(Localizer.translate("This friend is already in your list."), 1);
        } else {
            Vector vector = new Vector();
            vector.addElement(pin);
            // Type 2 is used here, and the progress box shown next stays open until case 105 of
            // process closes it with the server's answer.
            sendMessage((byte)0x69, vector, null, 2, null);
            Screen.manager.currentScreen.showProgressBox(Localizer.translate("Processing") + "...", 32, null, null);
        }
    }

    /// Sends a state-change request (0x6B or 0x6C) to the server for a friend.
    public final void sendFriendState(Friend friend, byte state) {
        Vector vector = new Vector();
        vector.addElement(new Integer(friend.getId()));
        // State 1 maps to request 0x6B. Every other state value, including 0, maps to 0x6C.
        sendMessage(state == 1 ? (byte)0x6B : (byte)0x6C, vector, null, 2, null);
    }

    /// Sends request 0x08 for a friend to the server.
    public final void sendFriendRemoval(Friend friend) {
        Vector vector = new Vector();
        vector.addElement(new Integer(friend.getId()));
        // The friend is identified only by its integer id, boxed as the single vector element.
        sendMessage((byte)0x08, vector, null, 2, null);
    }

    /// Sends the own presence, encoded by buildPresenceBytes, as request 0x6E.
    public final void sendPresence(byte presence) {
        Vector vector = new Vector();
        // The vector holds the encoded byte array, or null if encoding failed.
        vector.addElement(buildPresenceBytes(presence));
        sendMessage((byte)0x6E, vector, null, 2, null);
    }

    /// Encodes a fixed header followed by the presence as the digit '4', '1', '2' or '3'.
    private static byte[] buildPresenceBytes(byte presence) {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The header is always the same: byte 0x08, a zero int, bytes 0x00 0x01 0x03, and then
            // the short 1, all written before the presence digit.
            stream.write(0x08);
            StreamUtil.writeInt(stream, 0);
            stream.write(0x00);
            stream.write(0x01);
            stream.write(0x03);
            StreamUtil.writeShort(stream, 1);


            // Presence 0 is written as '4', and 1 to 3 as their own digits. Any other value
            // appends no digit after the header.
            switch(presence) {
                case 0:
                    stream.write(0x34);    // '4'
                    break;
                case 1:
                    stream.write(0x31);    // '1'
                    break;
                case 2:
                    stream.write(0x32);    // '2'
                    break;
                case 3:
                    stream.write(0x33);    // '3'
                    break;
            }
            return StreamUtil.toByteArray(stream);
        } catch(Exception e) {
            MORANGE.log(new StringBuffer().append("F.GCSB: ").append(e).toString());
            return null;
        }
    }

    /// Loads pending acks, reloads the contacts, flushes the send queue
    /// and refreshes the chat list.
    public final void onStart() {
        // Pending acknowledgements and contacts are reloaded before the outbox is flushed. The
        // chat list is refreshed last so it shows the reloaded state.
        AckWaiter.loadAll();
        FriendManager.getInstance().reloadContacts();
        GroupChatManager.getInstance().flushOutbox();
        ChatListScreen.getInstance().refreshItems();
    }

    /// Resets the session monitor and clears the synced flag.
    public final void onDisconnected() {
        SessionMonitor.getInstance().reset();
        FileTransferService.getInstance().onDisconnect();
        // Clearing synced means the next sync reply has to set it again. FriendManager.getInstance
        // is called only so that the manager exists.
        synced = false;
        FriendManager.getInstance();
    }

    /// Sets the current domain on the friend manager.
    public final void onLogin(String domain) {
        FriendManager.getInstance().domain = domain;
    }

    /// Encodes the vector with FriendCodec and sends it over the connection.
    public static void sendMessage(byte kind, Vector data, String id, int type, Object variant) {
        // A new FriendCodec is built for each call, and set() fills it with the request kind and
        // data. The id, type and variant are passed to the connection unchanged, and connect
        // relies on the id to match the sync reply.
        MORANGE.instance.connection.sendCommand(id, FriendCodec.command, type, new FriendCodec().set(kind, data), variant);
    }

    /// Sends 0x70 and clears the profile data, pending acks, contacts and outbox.
    public final void logout() {
        // The logout request is sent first. After that the profile values are cleared,
        // acknowledgements and contacts are saved, and the outbox is emptied.
        sendMessage((byte)0x70, null, null, 0, null);
        me.data.clearValues();
        AckWaiter.saveAll();
        FriendManager.getInstance().saveContacts();
        GroupChatManager.getInstance().clearOutbox();
    }

    /// Reads a record from the stream using FriendCodec.
    public final ServiceMessage parse(int command, InputStream stream) throws IOException {
        // The command number is not used. Each record is read into a new FriendCodec, whose type
        // and children process reads later.
        return new FriendCodec().readFrom(stream);
    }

    /// Processes an incoming chat message body.
    /// Resolves the sender by ID, resolves/creates the contact, and forwards
    /// it by content type.
    private static void handleMessageBody(Vector vector, String senderName, long messageTime) {
        // Expected layout: element 0 is the contact id (Integer), element 1 the content type
        // (Byte), and element 2 the payload (byte[]). An empty vector is ignored.
        if(vector.isEmpty()) {
            return;
        }

        // The contact may be null when the id is unknown. Type 3 then creates it, and the other
        // types skip the conversation work.
        Friend contact = FriendManager.getInstance().getContactById(((Integer)vector.elementAt(0)).intValue());

        byte messageType = ((Byte)vector.elementAt(1)).byteValue();
        byte data[] = (byte[])vector.elementAt(2);

        // Types 0, 2, 3 and 5 are handled even without an open conversation
        if(messageType != 3 && messageType != 2 && messageType != 5 && messageType != 0 && (contact == null || contact.getContainer() == null)) {
            return;
        }
        // Type 3 carries contact data: the payload is decoded into a Friend, and tag 1 of its data
        // is set to 1 before it is merged or added.
        if(messageType == 3) {
            // Contact data
            Friend friend = new Friend(StringUtil.fromBytes(data));
            friend.data.setByte((byte)1, (byte)1);

            // A previously unknown contact is added with boolean tag 3 set to true, and the
            // contacts page is refreshed. A known contact is updated in place instead.
            if(contact == null) {
                friend.data.setBool((byte)3, true);
                FriendManager.getInstance().addContact(friend);
                ChatListScreen.getInstance().updateContactsPage();
            } else {
                contact.updateFrom(friend);
            }
            return;
        }

        if(contact != null) {
            // Ensure a conversation exists
            if(contact.getContainer() == null) {
                // The contact is activated without the two boolean options. The container is
                // checked again afterwards because activation may still leave it null.
                FriendManager.getInstance().activateContact(contact.getId(), false, false);
            }

            if(contact.getContainer() != null) {
                if(messageType == 0 || messageType == 2 || messageType == 5) {
                    // For text, picture and ping types, the contact's sendMessage is called with
                    // the sender name before the content is added.
                    contact.sendMessage(senderName);
                }

                if(messageType == 0) {
                    // Text message
                    String body = StringUtil.fromBytes(data);
                    contact.getContainer().addContactMessage(body, -1, messageTime, senderName, (byte)0);
                } else if(messageType == 2) {
                    // Image message
                    Image image = ImageLoader.createImageSafe(data, 0, data.length);
                    contact.getContainer().addIncomingPicture(image, data, senderName, null, -1, null, (byte)0);
                } else if(messageType == 4) {
                    if(data != null && data.length > 0) {
                        MoimUrlHandler.getInstance();
                        MoimUrlHandler.setTypingState(contact.getContainer(), data[0]);
                    }
                } else if(messageType == 5) {
                    // A ping is shown only when the first payload byte is 1. A null, empty or
                    // other-valued payload ends the method silently.
                    if(data == null || data.length <= 0 || data[0] != 1) {
                        return;
                    }
                    contact.getContainer().addContactPing(senderName, (byte)0, 0L);
                } else if(messageType == 6) {
                    if (data != null && data.length > 0) {
                        contact.getContainer().applyFlag(senderName, (byte) data[0]);
                    }
                }
            }
        }
    }

    /// Processes a state notification for a contact.
    /// Resolves the sender by ID, notifies the friend manager, and applies
    /// the state to the contact's conversation if one exists.
    private static void handleStateNotice(Vector vector) {
        if(vector.isEmpty()) {
            return;
        }

        // Layout: contact id (Integer), sender name (String) and state flag (Byte).
        Integer friendId = (Integer)vector.elementAt(0);
        Friend contact = FriendManager.getInstance().getContactById(friendId.intValue());
        String senderName = (String)vector.elementAt(1);
        byte stateFlag = ((Byte)vector.elementAt(2)).byteValue();

        // The notice goes to FriendManager even when the id is not a known contact. The flag is
        // applied to a conversation only if one is open.
        FriendManager.getInstance();
        FriendManager.sendNotice(friendId, senderName, stateFlag);

        if(contact != null && contact.getContainer() != null) {
            contact.getContainer().applyFlag(senderName, stateFlag);
        }
    }

    /// Passes the id in element 1 to the pending-ack list.
    private static void handleAck(Vector vector) {
        if(!vector.isEmpty()) {
            // The acknowledged id is read from element 1, not element 0, of a non-empty vector.
            AckWaiter.acknowledge((String)vector.elementAt(1));
        }
    }

    /// Stores an incoming media item in the recipient's conversation.
    private static void storeIncomingMedia(boolean isSelf, Conversation sender, Friend recipient, String messageBody, String messageId, String randomValue, String content, byte flags, long timeStamp, byte[] thumbBytes, javax.microedition.lcdui.Image thumbImage, boolean stateChange) {
        String originalBody = "";
        // isSelf is the flag taken from tag 6 of the media record. When it is false, the sender's
        // display name becomes the first argument to addMediaMessage; when it is true, an empty
        // string is passed.
        if(!isSelf) {
            originalBody = sender.getDisplayName();
        }
        ChatMessage message = recipient.getContainer().addMediaMessage(originalBody, messageBody, messageId, thumbImage, randomValue, content, -1, sender.getDelegate(), flags, timeStamp, thumbBytes, null, true);

        // stateChange is the retry flag from handleContentUpdate. Replayed messages are forced to
        // state 100, while new ones that come back with state 100 rename the recipient to the
        // content string.
        if(stateChange) {
            message.setState((byte)100);
        }
        if(!stateChange && message.state == 100) {
            recipient.rename(content);
        }
    }

    /// Processes a queued content update (who/type/flag TLV list).
    private void handleContentUpdate(Vector vector, boolean isRetry) {
        if(vector.isEmpty()) {
            return;
        }

        Integer friendId = (Integer)vector.elementAt(0);
        Friend friend = FriendManager.getInstance().getContactById(friendId.intValue());
        String content = (String)vector.elementAt(1);
        byte messageType = ((Byte)vector.elementAt(2)).byteValue();
        ByteObjectMap payload = ((ByteObjectMap)vector.elementAt(3));

        // Operator precedence makes this (not retry and type 0, 2 or 5) or type 7. So a replayed
        // text sends no notice, but a type 7 record sends one on both live and replayed paths.
        if(!isRetry && (messageType == 0 || messageType == 2 || messageType == 5) || messageType == 7) {
            FriendManager.getInstance();
            FriendManager.sendNotice(friendId, content, (byte)0);
        }
        // Types 0, 2, 5 and 7 go on even without an open conversation and may have one activated.
        // Type 4 and unknown types pass only when the friend already has a container.
        if(messageType == 2 || messageType == 7 || messageType == 5 || messageType == 0 || friend != null && friend.getContainer() != null) {
            if(friend == null) {
                return;
            }
            if(friend.getContainer() == null) {
                // If activation leaves the container null, the whole branch is skipped and the
                // record is dropped.
                FriendManager.getInstance().activateContact(friend.getId(), false, false);
            }
            if(friend.getContainer() != null) {
                byte payloadData[] = payload.findByTag(0);
                int extraFlags = 0;
                if(isRetry) {
                    // Replayed records carry extra flags of 28, which are ORed into the flags
                    // given to the conversation. Live records use 0.
                    extraFlags = 28;
                }
                if(messageType == 0) {
                    String messageBody = StringUtil.fromBytes(payloadData);
                    // Tag 1 holds an int time that is multiplied by 1000. For example, 60 becomes
                    // 60000.
                    long messageTime = 1000L * StreamUtil.readInt(payload.findByTag(1));
                    byte timeBuffer[] = payload.findByTag(2);
                    int contentId = -1;
                    if(timeBuffer != null) {
                        contentId = StreamUtil.readInt(timeBuffer);
                    }
                    byte content_id[] = payload.findByTag(3);
                    // The flag byte combines the retry flags with the first byte of tag 3, if
                    // present. For example, a replay whose tag 3 byte is 1 gives 28 | 1 = 29.
                    byte computedFlags = (byte)(extraFlags | (content_id != null ? (byte)content_id[0] : (byte)0));
                    // With no tag 2 value, contentId stays -1. Bit 0 of the flags then chooses
                    // ColorTheme.chatBroadcast: in the example above, 29 has bit 0 set.
                    if(contentId < 0 && (computedFlags & 1) != 0) {
                        contentId = ColorTheme.chatBroadcast;
                    }

                    Conversation conversation;

                    // The message is added only when matchesMessage returns false for this sender
                    // and body. In that case the typing state is set to 2 first.
                    if(!(conversation = friend.getContainer()).matchesMessage(content, messageBody)) {
                        conversation.setTyping((byte)2);
                        ChatMessage message = conversation.addContactMessage(messageBody, contentId, messageTime, content, computedFlags);
                        if(isRetry) {
                            message.setState((byte)100);
                        }
                        if(!isRetry && message.state == 100) {
                            friend.rename(content);
                        }
                    }
                    return;
                }

                if(messageType == 2) {
                    Conversation conversation;
                    // Pictures are checked with a null body. The image is decoded from the raw
                    // payload, and those same bytes are kept alongside it.
                    if(!(conversation = friend.getContainer()).matchesMessage(content, null)) {
                        Image image = ImageLoader.createImageSafe(payloadData, 0, payloadData.length);
                        ChatMessage message = friend.getContainer().addIncomingPicture(image, payloadData, content, null, -1, null, (byte)extraFlags);
                        if(isRetry) {
                            message.setState((byte)100);
                        }
                        if(!isRetry && message.state == 100) {
                            friend.rename(content);
                        }
                    }
                } else if(messageType == 4) {
                    // Typing updates need at least one payload byte, which becomes the new typing
                    // state directly.
                    if(payloadData != null && payloadData.length > 0) {
                        friend.getContainer().setTyping(payloadData[0]);
                    }
                } else if(messageType == 5) {

                    Conversation conversation;
                    if(!(conversation = friend.getContainer()).matchesMessage(content, null)) {
                        // As with live pings, only a first payload byte of 1 adds a ping. The ping
                        // time comes from tag 1, multiplied by 1000.
                        if(payloadData == null || payloadData.length <= 0 || payloadData[0] != 1) {
                            return;
                        }
                        ChatMessage message = conversation.addContactPing(content, (byte)extraFlags, 1000L * StreamUtil.readInt(payload.findByTag((byte) 1)));
                        if(isRetry) {
                            message.setState((byte)100);
                        }
                        if(!isRetry && message.state == 100) {
                            friend.rename(content);
                        }
                    }
                } else if(messageType == 7) {
                    // Media records take only the retry flags, because no tag 3 byte is read for
                    // them.
                    byte computedFlags = (byte) extraFlags;
                    long messageTime = 1000L * StreamUtil.readInt(payload.findByTag(1));

                    Conversation conversation;
                    if(!(conversation = friend.getContainer()).matchesMessage(content, null)) {
                        // The type 7 payload is itself a tagged map. Tags 1 to 4 hold the body,
                        // message id, random value and image URL, and tag 6 holds the self flag.
                        ByteArrayInputStream buffer = new ByteArrayInputStream(payloadData);
                        try {
                            ByteObjectMap second = new ByteObjectMap(buffer);

                            byte textBuffer[] = second.findByTag((byte)1);
                            String messageBody = StringUtil.fromBytes(textBuffer);


                            byte messageIdBuffer[] = second.findByTag((byte)2);
                            String messageId = StringUtil.fromBytes(messageIdBuffer);


                            byte randomValueBuffer[] = second.findByTag((byte)3);
                            String randomValue = StringUtil.fromBytes(randomValueBuffer);


                            byte imageUrlBuffer[] = second.findByTag((byte)4);
                            String imageUrl = StringUtil.fromBytes(imageUrlBuffer);


                            byte data6[] = second.findByTag((byte)6);
                            // Only a first byte equal to 1 counts as true. Any exception thrown
                            // while parsing the nested map or its tags ends in the catch below.
                            byte data7 = data6[0];
                            boolean flag = data7 == 1;
                            conversation.setTyping((byte)2);
                            if(!StringUtil.isEmpty(imageUrl)) {
                                // A remote thumbnail is fetched only when MORANGE.phone is set.
                                // Without it, the message is stored at once with Icons.placeholder
                                // as the thumbnail.
                                if(MORANGE.phone != null) {
                                    // The thumbnail width is 70 percent of the screen width, using
                                    // integer division. For example, 240 pixels gives 168.
                                    int imageWidth = Screen.screenWidth * 70 / 100;

                                    final boolean imageLoadflag = flag;
                                    final Conversation finalConversation = conversation;
                                    final Friend finalFriend = friend;
                                    final String finalMessageBody = messageBody;
                                    final String finalMessageId = messageId;
                                    final String finalRandomValue = randomValue;
                                    final String finalContent = content;
                                    final long finalMessageTime = messageTime;
                                    final byte finalFlags = computedFlags;
                                    final boolean finalIsRetry = isRetry;

                                    // The record's values are copied into final locals because the
                                    // anonymous listener can only use final variables. The message
                                    // is stored later, when onData delivers the downloaded bytes.
                                    DataListener listener = new DataListener() {
                                        public final void onData(String ignored, byte[] thumbBytes) {
                                            Image thumbImage = ImageLoader.createImageSafe(thumbBytes, 0, thumbBytes.length);
                                            storeIncomingMedia(imageLoadflag, finalConversation, finalFriend, finalMessageBody, finalMessageId, finalRandomValue, finalContent, finalFlags, finalMessageTime, thumbBytes,
                                                    thumbImage, finalIsRetry);
                                        }

                                        // The listener always reports that it is not ready.
                                        public final boolean isReady() {
                                            return false;
                                        }
                                    };

                                    // The method returns straight after starting the download, so
                                    // this record is stored only through the listener callback.
                                    loader.downloadImage("", imageUrl, imageWidth, listener);
                                    return;
                                }

                                // Here the URL is non-empty but there is no phone object, so the
                                // placeholder icon is stored as the thumbnail with no bytes.
                                storeIncomingMedia(flag, conversation, friend, messageBody, messageId, randomValue, content, computedFlags, messageTime, null, Icons.placeholder, isRetry);
                                return;
                            }

                            // An empty URL stores the media message with neither thumbnail bytes
                            // nor an image.
                            storeIncomingMedia(flag, conversation, friend, messageBody, messageId, randomValue, content, computedFlags, messageTime, null, null, isRetry);
                            return;
                        } catch(Exception exception) {
                            // Parse errors are logged with the CC.OME.PI prefix and the record is
                            // dropped. The exception does not reach process.
                            MORANGE.log((new StringBuffer()).append("CC.OME.PI: ").append(exception).toString());
                        }
                    }
                }
            }
        }
    }

    /// Merges a list of friend data (from server sync) into the local manager.
    /// Also loads history for newly added friends.
    public static void mergeFriends(Vector vector, boolean isRetry) {
        // Each element must be a Friend. Unknown ids are added and their history is loaded, while
        // known ids are merged into the existing object.
        for(int i = 0; i < vector.size(); i++) {
            Friend friend = (Friend)vector.elementAt(i);
            Friend existingFriend;
            if((existingFriend = FriendManager.getInstance().getContactById(friend.getId())) == null) {
                FriendManager.getInstance().addContact(friend);
                friend.loadHistory();
            } else {
                // The vector element is replaced by the existing instance, so after the merge the
                // caller's vector points at the objects held by the manager.
                vector.setElementAt(existingFriend, i);

                boolean wasTemporary = existingFriend.isTemporary();
                existingFriend.updateFrom(friend);
                // On a non-retry merge, boolean tag 3 is reset to what isTemporary returned before
                // updateFrom. On a retry merge, both call sites here pass true and the updated
                // value is kept.
                if(!isRetry) {
                    existingFriend.data.setBool((byte)3, wasTemporary);
                }

                Conversation conversation;
                if((conversation = existingFriend.getContainer()) != null) {
                    MoimUrlHandler.getInstance();
                    // The conversation's active state follows whether int tag 1 of the incoming
                    // data is non-zero.
                    MoimUrlHandler.setConversationActive(conversation, friend.data.getInt((byte)1) != 0);
                }
            }
        }
        ChatListScreen.getInstance().updateContactsPage();
    }


    // --- Incoming record dispatcher ---

    /// Routes an incoming data record to the appropriate handler based on type:
    /// - 1: Message body
    /// - 64: Content update (who/type/flag/[TLV])
    /// - 65: Contact state notification
    /// - 66: Pending-ack confirmation
    /// - 102: Friend list sync
    /// - 103: Remove friends
    /// - 105: Add-friend result
    /// - 106: Own profile
    /// - 111: Menu items
    /// - 113: Message body with time
    /// - 114: Chat list update
    /// - 115: Queued messages
    public final void process(String key, ServiceMessage record, int command) {
        // Records that fail isValidResponse for the current screen are dropped before anything
        // else is touched.
        if(!StreamUtil.isValidResponse(record, Screen.manager.currentScreen)) {
            return;
        }
        try {
            FriendCodec entry = (FriendCodec)record;
            // takeAttribute is called with the record key for every valid record, whatever its
            // type.
            MORANGE.instance.connection.takeAttribute(key);

            Vector vector = entry.children;

            // Each case below expects its own layout of children. A wrong element type throws, and
            // the catch at the end logs it.
            switch(entry.type) {
                case 1: {
                    handleMessageBody(vector, key, 0L);
                    break;
                }
                case 64: {
                    handleContentUpdate(vector, false);
                    break;
                }
                case 65: {
                    handleStateNotice(vector);
                    break;
                }
                case 66: {
                    handleAck(vector);
                    return;
                }
                case 102: {
                    // Only the reply whose key equals the stored sync token clears the token,
                    // prunes contacts missing from the list, and marks the session synced. Any
                    // other 102 record is only merged.
                    if(StringUtil.equal(sessionToken, key)) {
                        sessionToken = null;
                        FriendManager.getInstance().pruneMissing(vector);
                        mergeFriends(vector, true);
                        synced = true;
                        ChatListScreen.getInstance().updateContactsPage();
                        // The first completed sync on a ready phone sends request 115 once per
                        // account. It then stores "1" under HFCS plus the user name, which the
                        // constructor reads back as firstLaunchDone.
                        if(MORANGE.phoneReady && !firstLaunchDone) {
                            sendMessage((byte)115, null, null, 0, null);
                            firstLaunchDone = true;
                            ConfigStore.put("HFCS" + MORANGE.instance.username, "1");
                            break;
                        }
                        return;
                    }
                    // Non-sync friend lists are merged without pruning, so contacts missing from
                    // them stay.
                    mergeFriends(vector, true);
                    break;
                }
                case 103: {
                    FriendManager fmgr = FriendManager.getInstance();
                    // Each child is an Integer contact id. The contacts are removed in list order.
                    for(int i = 0; i < vector.size(); i++) {
                        int user = ((Integer)vector.elementAt(i)).intValue();
                        Friend entryFriend = fmgr.getContactById(user);
                        fmgr.removeContact(entryFriend);
                    }
                    break;
                }
                case 105: {
                    // This closes the progress box that addFriend opened. Element 0 is the result
                    // code and element 1 is the requested Friend.
                    Screen.manager.currentScreen.closeModalBox();
                    byte resultCode = ((Byte)vector.elementAt(0)).byteValue();
                    Friend requested = (Friend)vector.elementAt(1);
                    String reason = null;
                    if(resultCode == 1) {
                        reason = new StringBuffer().append(Localizer.translate("Request has been sent to")).append(" ").append(requested.getPin()).toString();
                    } else if(resultCode == 2) {
                        reason = StringUtil.replace(Localizer.translate("%1 is not a valid PIN"), "%1", requested.getPin());
                    } else if(resultCode == 3) {
                        reason = Localizer.translate("This friend is already in your list.");
                    } else if(resultCode == 4) {
                        reason = new StringBuffer().append(Localizer.translate("It's yourself")).append("!").toString();
                    } else if(vector.size() > 2) {
                        reason = (String)vector.elementAt(2);
                    }
                    // An empty or null reason shows no message box.
                    if(!StringUtil.isEmpty(reason)) {
                        Screen.manager.currentScreen.showMessageBox(reason, 1);
                        break;
                    }
                    return;
                }
                case 106: {
                    me.updateFrom((Friend)vector.elementAt(0));
                    AddFriendScreen.getInstance().refresh();
                    if(me.getImage() == null) {
                        buildStartScreen();
                    }
                    AccountsScreen.getInstance().refresh();
                    break;
                }
                case 111: {
                    if(!vector.isEmpty()) {
                        // A separator item "-" is added after the last item, with a priority one
                        // higher. For example, a last priority of 5 gives the separator 6. An
                        // empty list clears the menu instead.
                        vector.addElement(new MenuCommand(0, "-", 1, ((MenuCommand)vector.lastElement()).priority + 1, null));
                        ChatListScreen.getInstance().menuItems = vector;
                        break;
                    }
                    ChatListScreen.getInstance().menuItems = null;
                    break;
                }
                case 113: {
                    long msgTick = ((Long)vector.elementAt(1)).longValue();
                    // Element 1 holds the time as a Long. Removing it leaves the same id, type,
                    // payload layout as case 1, so the same handler works for both.
                    vector.removeElementAt(1);
                    handleMessageBody(vector, key, msgTick);
                    break;
                }
                case 114: {
                    ChatListScreen.getInstance().setLinks(vector);
                    break;
                }
                case 115: {
                    Vector update = new Vector();
                    // Children come in pairs of user id and message vector, read from the last
                    // pair back to the first. For example, size 4 reads index 2 and then index 0.
                    int from = vector.size() - 2;
                    while(from >= 0) {
                        int userId = ((Integer)vector.elementAt(from)).intValue();
                        Vector msg = (Vector)vector.elementAt(from + 1);
                        Friend friend = FriendManager.getInstance().getContactById(userId);
                        Conversation container;
                        // Queued messages are replayed only for known friends whose conversation
                        // is not open yet. That conversation is activated first.
                        if(friend != null && (container = friend.getContainer()) == null) {
                            FriendManager.getInstance().activateContact(userId, false, false);
                            container = friend.getContainer();
                            for(int j = 0; j < msg.size(); j++) {
                                ChannelEntry recvPacket = (ChannelEntry)msg.elementAt(j);
                                // Kind 1 entries are repacked into the four-element layout that
                                // handleContentUpdate expects and replayed with the retry flag.
                                // The same update vector is cleared and reused for each entry.
                                if(recvPacket.kind == 1) {
                                    update.removeAllElements();
                                    update.addElement(new Integer(userId));
                                    update.addElement(recvPacket.label);
                                    update.addElement(new Byte(recvPacket.level));
                                    update.addElement(recvPacket.body);
                                    handleContentUpdate(update, true);
                                } else if(recvPacket.kind == 0) {
                                    ChatMessage message;
                                    // Level 0 becomes an own text message, using the body from tag
                                    // 0 and the time from tag 1 multiplied by 1000. Level 5
                                    // becomes an own ping.
                                    if(recvPacket.level == 0) {
                                        String value = StringUtil.fromBytes(recvPacket.body.findByTag(0));
                                        long tmTime = StreamUtil.readInt(recvPacket.body.findByTag(1));
                                        message = container.addOwnMessage(value, -1, recvPacket.label, 1000L * tmTime);
                                    } else {
                                        // Own entries of any level other than 0 or 5 are skipped
                                        // before a message is made, so only those two get a state.
                                        if(recvPacket.level != 5) continue;
                                        long tmTime = StreamUtil.readInt(recvPacket.body.findByTag(1));
                                        message = container.addOwnPing(1000L * tmTime);
                                    }
                                    // Own messages rebuilt from the queue are set to state 1.
                                    message.setState((byte)1);
                                }
                            }
                        }
                        from -= 2;
                    }
                    break;
                }
            }
        } catch(Exception e) {
            // Any exception from a handler is logged with the PF prefix and swallowed, so a bad
            // record never reaches the connection's caller.
            MORANGE.log(new StringBuffer().append("PF: ").append(e).toString());
        }
    }
}
