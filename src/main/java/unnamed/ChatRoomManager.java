/*
 * Runs the client side of chat rooms: it keeps the list of joined rooms, turns "mochatroom:" links
 * into join or participant-list actions, and sends and receives room packets through the shared
 * connection. Joining sends a type 9 request that carries the room as its callback. When process
 * sees a successful type 9 reply, it asks for the participant list (type 11) and the room content
 * (type 47). Pushed types 17, 18, 19 and 44 bring messages, joins, leaves and text bubbles, and
 * type 45 enters a room. Each read and write of the room list happens inside a lock on that list.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Coordinates chat room lifecycle, participant management, and message routing.
 */
public final class ChatRoomManager extends ItemListScreen implements UrlSchemeHandler,
		PacketListener {
	/**
	 * Set by the constructor, so getInstance creates a manager only on first use; building another
	 * one replaces this reference and registers again for packets and links.
	 */
	public static ChatRoomManager instance;
	/**
	 * Joined rooms. Each is unique under ChatRoom.equals, because addRoom checks indexOf before
	 * adding.
	 */
	private Vector rooms;

	public ChatRoomManager() {
		this.rooms = new Vector();
		ChatRoomManager.instance = this;
		MORANGE.instance.connection.receiver.addPacketProcessor(
				RoomCodec.command, this);
		ItemListScreen.registerFilter("mochatroom", this);
	}

	public static synchronized ChatRoomManager getInstance() {
		if (ChatRoomManager.instance == null) {
			new ChatRoomManager();
		}
		return ChatRoomManager.instance;
	}

	/**
	 * Sends a type 1 request with no arguments, then sends a fresh join for every known room. The
	 * rejoin flag forces the join even when the room already has a conversation, and open is
	 * false, so no screen changes.
	 */
	public final void rejoinRooms() {
		sendRoomRequest(RoomCodec.command, (byte) 1, null, null, 0, null);
		synchronized (this.rooms) {
			for (int i = 0; i < this.rooms.size(); ++i) {
				this.addRoom((ChatRoom) this.rooms.elementAt(i), false,
						true);
			}
		}
	}

	public final boolean accept(final String url) {
		if (!StringUtil.startsWith(url, "mochatroom:")) {
			return false;
		}
		// Example: "mochatroom:EnterRoom?abc" gives the action "EnterRoom?abc", which is 13
		// characters. That is longer than the 10-character prefix, so "abc" goes to the ChatRoom
		// constructor.
		final String action = url.substring("mochatroom:".length());
		if (StringUtil.isEmpty(action)) {
			return false;
		}
		if (StringUtil.startsWith(action, "EnterRoom")) {
			if (action.length() > "EnterRoom?".length()) {
				this.addRoom(new ChatRoom(action.substring("EnterRoom?"
						.length())), true, false);
			}
		} else if (StringUtil.startsWith(action, "ShowPeerList")
				&& action.length() > "ShowPeerList?".length()) {
			final Hashtable table = new Hashtable();
			// Parameters are tab-separated. A missing or non-numeric roomId parses to -1, which
			// only matches a room that really has that id.
			StringUtil.parseParams(action.substring("ShowPeerList?".length()),
					table, "\t");
			final ChatRoom room;
			if ((room = this.findRoom(StringUtil.parseInt((String) table
					.get("roomId"), 10, -1))) != null) {
				showParticipants(room);
			}
		}
		// Any non-empty "mochatroom:" link counts as handled, even an unknown action or one with
		// nothing after its prefix.
		return true;
	}

	/**
	 * Wraps the request type and arguments in a new RoomCodec and passes them on with the request
	 * id, mode and callback object. Callers that need the reply pass a new id and the ChatRoom as
	 * callback.
	 */
	public static void sendRoomRequest(final int serviceId, final byte type,
			final Vector args, final String requestId, final int mode, final Object callback) {
		MORANGE.instance.connection
				.sendCommand(requestId, serviceId, mode, new RoomCodec().set(type, args), callback);
	}

	/**
	 * Linear search by numeric id; returns null when no joined room matches.
	 */
	private ChatRoom findRoom(final int roomId) {
		synchronized (this.rooms) {
			for (int i = 0; i < this.rooms.size(); ++i) {
				final ChatRoom room;
				if ((room = (ChatRoom) this.rooms.elementAt(i)).roomId == roomId) {
					return room;
				}
			}
			return null;
		}
	}

	/**
	 * Sends a type 12 request on the room's service with the arguments [roomId, "", 0, type,
	 * data]. Targets that are not a ChatRoom are ignored.
	 */
	public final void onRoomData(final Object target, final byte type, final byte[] data) {
		if (!(target instanceof ChatRoom)) {
			return;
		}
		final ChatRoom room = (ChatRoom) target;
		final Vector args;
		(args = new Vector()).addElement(new Integer(room.roomId));
		args.addElement("");
		args.addElement(new Byte((byte) 0));
		args.addElement(new Byte(type));
		args.addElement(data);
		sendRoomRequest(room.serviceId, (byte) 12, args, null, 0,
				null);
	}

	private void addRoom(ChatRoom room, final boolean open,
			final boolean rejoin) {
		if (room == null) {
			return;
		}
		// If an equal room is already listed, the stored instance replaces the argument, so its
		// conversation and participants are reused.
		synchronized (this.rooms) {
			final int index;
			if ((index = this.rooms.indexOf(room)) < 0) {
				this.rooms.addElement(room);
			} else {
				room = (ChatRoom) this.rooms.elementAt(index);
			}
		}
		Object chat;
		// The join request goes out only for a room that has no conversation yet, or when
		// rejoining.
		if ((chat = room.conversation) == null || rejoin) {
			final Vector args;
			(args = new Vector()).addElement(new Integer(room.roomId));
			args.addElement(room.title);
			sendRoomRequest(room.serviceId, (byte) 9, args,
					StreamUtil.newId(), 0, room);
		}
		// The conversation is created once per room and starts with a status line giving the time
		// of entry.
		if (chat == null) {
			chat = MoimUrlHandler.getInstance().getOrCreateRoomConversation(
					room.displayName, room);
			room.conversation = (Conversation) chat;
			room.conversation.showStatus(Localizer
					.translate("Entered at")
					+ ": "
					+ TimeFormat.formatShortDate(System.currentTimeMillis()),
					7368816);
		}
		// Keeps the conversation in the open-chat list at most once.
		synchronized (ChatListScreen.openChats) {
			if (!ChatListScreen.openChats.contains(room.conversation)) {
				ChatListScreen.openChats.addElement(room.conversation);
			}
		}
		if (open) {
			MoimUrlHandler.getInstance().showConversation(chat);
		}
	}

	public final void removeRoom(final ChatRoom room) {
		final Vector vector;
		// Closes both web pages tied to the room before the room is dropped from the lists.
		WebLinkHandler.getInstance().closePage(room.page);
		WebLinkHandler.getInstance().closePage(room.secondaryPageKey);
		synchronized (this.rooms) {
			this.rooms.removeElement(room);
		}
		synchronized (ChatListScreen.openChats) {
			// This must come before conversation is cleared below, because removeElement looks the
			// conversation up by that reference.
			ChatListScreen.openChats.removeElement(room.conversation);
		}
		(vector = new Vector()).addElement(new Integer(room.roomId));
		// Sends a type 10 request, with the room id as its only argument, on the room's service.
		sendRoomRequest(room.serviceId, (byte) 10, vector, null, 0, null);
		room.conversation = null;
		if (ChatRoomScreen.getInstance().chatRoom == room) {
			ChatRoomScreen.getInstance().setRoom(null);
		}
		room.participants.removeAllElements();
	}

	public static void showParticipants(final ChatRoom room) {
		ChatRoomScreen.getInstance().setRoom(room);
		ChatRoomScreen.getInstance().goForward();
	}

	/**
	 * Every packet for the room command is decoded as a RoomCodec, whatever the command number.
	 */
	public final ServiceMessage parse(final int command,
			final InputStream in) throws IOException {
		return new RoomCodec().read(in);
	}

	/**
	 * Compares ids with StringUtil.equalsIgnoreCase and returns the first match. A null list gives
	 * null.
	 */
	private static RoomParticipant findParticipant(final Vector participants,
			final String id) {
		if (participants == null) {
			return null;
		}
		for (int i = 0; i < participants.size(); ++i) {
			if (StringUtil.equalsIgnoreCase(
					((RoomParticipant) participants.elementAt(i)).id, id, true)) {
				return (RoomParticipant) participants.elementAt(i);
			}
		}
		return null;
	}

	/**
	 * Expected layout: [0] room id, [1] sender id, [4] content type, [5] payload bytes. Messages
	 * from unknown senders or from the local user are dropped.
	 */
	private void onMessageContent(final Vector values) {
		if (values.isEmpty()) {
			return;
		}
		final ChatRoom room;
		if ((room = this.findRoom((Integer) values.elementAt(0))) != null
				&& room.conversation != null) {
			final RoomParticipant participant;
			if ((participant = findParticipant(room.participants,
					(String) values.elementAt(1))) != null
					&& !StringUtil.equal(
							MORANGE.instance.username,
							participant.id)) {
				final byte type = (Byte) values.elementAt(4);
				final byte[] payload = (byte[]) values.elementAt(5);
				// Type 0 is text decoded from the payload and type 2 is an image built from it;
				// any other type is ignored.
				if (type == 0) {
					final String text = StringUtil.fromBytes(payload);
					room.conversation.addIncomingMessage(participant
							.getDisplayName(), text, participant.getIcon(),
							null, -1L, null, (byte) 12, -1, participant.number);
					return;
				}
				if (type == 2) {
					final Image image = ImageLoader.createImageSafe(payload,
							0, payload.length);
					participant.getDisplayName();
					room.conversation.addIncomingPicture(image, payload, null,
							participant.getIcon(), participant.number, null,
							(byte) 12);
				}
			}
		}
	}

	/**
	 * Expected layout: [0] room id, [1] int passed to showStatus, [2] content type, [3] payload.
	 * Type 0 shows a status line and type 2 adds a picture with no sender.
	 */
	private void onTextBubble(final Vector values) {
		if (values.isEmpty()) {
			return;
		}
		final ChatRoom room;
		if ((room = this.findRoom((Integer) values.elementAt(0))) != null
				&& room.conversation != null) {
			final int color = (Integer) values.elementAt(1);
			final byte type = (Byte) values.elementAt(2);
			final byte[] payload = (byte[]) values.elementAt(3);
			if (type == 0) {
				final String text = StringUtil.fromBytes(payload);
				room.conversation.showStatus(text, color);
				return;
			}
			if (type == 2) {
				final Image image = ImageLoader.createImageSafe(payload, 0,
						payload.length);
				room.conversation.addIncomingPicture(image, payload, null, null, -1,
						null, (byte) 28);
			}
		}
	}

	private void onParticipantJoined(final Vector values) {
		final ChatRoom room;
		if ((room = this.findRoom((Integer) values.elementAt(0))) != null
				&& room.conversation != null) {
			final RoomParticipant participant = (RoomParticipant) values.elementAt(1);
			// Participants are kept unique by id, but the entry status line is shown even for a
			// participant already listed.
			if (findParticipant(room.participants, participant.id) == null) {
				room.participants.addElement(participant);
			}
			room.conversation.showStatus(StringUtil.replace(Localizer
					.translate("%NAME% has entered."), "%NAME%", participant
					.getDisplayName()), 7368816);
			if (ChatRoomScreen.getInstance().chatRoom == room) {
				ChatRoomScreen.getInstance().addItem(new ParticipantRow(participant));
			}
		}
	}

	private void onParticipantLeft(final Vector values) {
		final ChatRoom room;
		if ((room = this.findRoom((Integer) values.elementAt(0))) != null
				&& room.conversation != null) {
			RoomParticipant participant;
			// A leave from an id not in the list is ignored, with no status line.
			if ((participant = findParticipant(room.participants, (String) values
					.elementAt(1))) != null) {
				room.participants.removeElement(participant);
				room.conversation.showStatus(
						StringUtil.replace(Localizer
								.translate("%NAME% has left."), "%NAME%", participant
								.getDisplayName()), 7368816);
				if (ChatRoomScreen.getInstance().chatRoom == room) {
					ChatRoomScreen.getInstance().removeParticipant(participant);
				}
			}
		}
	}

	private static void updateRoomContent(final ChatRoom room,
			final Vector values) {
		if (room == null || room.conversation == null) {
			return;
		}
		// Removes the first element from the caller's own vector and hands the rest to the
		// conversation as extra commands.
		values.removeElementAt(0);
		MoimUrlHandler.getInstance().setExtraCommands(room.conversation,
				values);
	}

	public final void process(final String key,
			final ServiceMessage record, final int command) {
		// Replies that StreamUtil.isValidResponse rejects for the current screen are dropped
		// before anything is decoded.
		if (!StreamUtil.isValidResponse(record,
				Screen.manager.currentScreen)) {
			return;
		}
		try {
			final RoomCodec codec;
			final Vector children = (codec = (RoomCodec) record).children;
			// Expected to yield the callback object sent with the request under this key, which
			// for join, list and content requests is the ChatRoom.
			final Object target = MORANGE.instance.connection
					.takeAttribute(key);
			switch (codec.type) {
			case 9: {
				final byte status;
				// Status 0 means the join succeeded. The second child is passed on as the argument
				// of the type 11 participant-list request.
				if ((status = (Byte) children.elementAt(0)) == 0) {
					if (target == null) {
						return;
					}
					final Vector args;
					(args = new Vector()).addElement(children.elementAt(1));
					sendRoomRequest(((ChatRoom) target).serviceId,
							(byte) 11, args, StreamUtil.newId(), 0, target);
					final Vector contentArgs;
					(contentArgs = new Vector()).addElement(new Integer(
							((ChatRoom) target).roomId));
					sendRoomRequest(((ChatRoom) target).serviceId, (byte) 47,
							contentArgs, StreamUtil.newId(), 0, target);
					break;
				} else {
					// Status 3 is dropped silently. Any other failure status marks the room's
					// conversation for force-save.
					if (status == 3) {
						return;
					}
					MoimUrlHandler.getInstance().setForceSave(
							((ChatRoom) target).conversation, true);
					break;
				}
			}
			case 11: {
				final ChatRoom room;
				if ((room = (ChatRoom) target) == null) {
					return;
				}
				// Copies every decoded child into the room's participant list.
				StreamUtil.copyRange(children, 0, children.size(),
						room.participants);
				if (!room.participants.isEmpty()) {
					String selfName = null;
					for (int i = 0; i < room.participants.size(); ++i) {
						final RoomParticipant participant;
						if (StringUtil.equalsIgnoreCase(
								MORANGE.instance.username,
								(participant = (RoomParticipant) room.participants
										.elementAt(i)).id, true)) {
							selfName = participant.getDisplayName();
							break;
						}
					}
					StringUtil.isEmpty(selfName);
					int femaleCount = 0;
					int maleCount = 0;
					// Only gender values 2 and 1 are counted, so the total can be larger than
					// their sum. Example: five participants, two with gender 2 and one with gender
					// 1, give "Participants: 5(♀: 2 / ♂: 1)".
					for (int j = 0; j < room.participants.size(); ++j) {
						final RoomParticipant participant;
						if ((participant = (RoomParticipant) room.participants
								.elementAt(j)).gender == 2) {
							++femaleCount;
						} else if (participant.gender == 1) {
							++maleCount;
						}
					}
					final StringBuffer sb;
					(sb = new StringBuffer()).append(
							Localizer.translate("Participants")).append(": ")
							.append(room.participants.size());
					sb.append("(\u2640: ").append(femaleCount).append(" / \u2642: ").append(maleCount)
							.append(")");
					room.conversation.showStatus(sb.toString(),
							7368816);
				}
				// Refreshes the participant screen only when it is already showing this room.
				if (ChatRoomScreen.getInstance().chatRoom == room) {
					ChatRoomScreen.getInstance().setRoom(room);
					break;
				}
				break;
			}
			case 17: {
				this.onMessageContent(children);
				break;
			}
			case 18: {
				this.onParticipantJoined(children);
				break;
			}
			case 19: {
				this.onParticipantLeft(children);
				break;
			}
			case 44: {
				this.onTextBubble(children);
				break;
			}
			case 47: {
				updateRoomContent((ChatRoom) target, children);
				break;
			}
			case 45: {
				// The first child is a link text. Its first 10 characters, the length of
				// "EnterRoom?", are cut off to get the room data, and the room is joined without
				// being opened.
				this.addRoom(new ChatRoom(((String) children
						.firstElement()).substring("EnterRoom?".length())),
						false, false);
				break;
			}
			}
		} catch (Exception ex) {
			// Any failure while handling a reply is logged with the message type, or -1 when the
			// record is not a RoomCodec, and is not rethrown.
			MORANGE
					.log("PCR: "
							+ ex
							+ " "
							+ ((record instanceof RoomCodec) ? (int) ((RoomCodec) record).type
									: -1));
		}
	}
}
