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
	public static ChatRoomManager instance;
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

	public final void rejoinRooms() {
		sendRoomRequest(RoomCodec.command, (byte) 1, null, null, 0, null);
		synchronized (this.rooms) {
			for (int i = 0; i < this.rooms.size(); ++i) {
				this.addRoom((Conversation2) this.rooms.elementAt(i), false,
						true);
			}
		}
	}

	public final boolean accept(final String s) {
		if (!StringUtil.startsWith(s, "mochatroom:")) {
			return false;
		}
		final String substring = s.substring("mochatroom:".length());
		if (StringUtil.isEmpty(substring)) {
			return false;
		}
		if (StringUtil.startsWith(substring, "EnterRoom")) {
			if (substring.length() > "EnterRoom?".length()) {
				this.addRoom(new Conversation2(substring.substring("EnterRoom?"
						.length())), true, false);
			}
		} else if (StringUtil.startsWith(substring, "ShowPeerList")
				&& substring.length() > "ShowPeerList?".length()) {
			final Hashtable table = new Hashtable();
			StringUtil.parseParams(substring.substring("ShowPeerList?".length()),
					table, "\t");
			final Conversation2 room;
			if ((room = this.findRoom(StringUtil.parseInt((String) table
					.get("roomId"), 10, -1))) != null) {
				leaveRoom(room);
			}
		}
		return true;
	}

	public static void sendRoomRequest(final int n, final byte b,
			final Vector vector, final String s, final int n2, final Object o) {
		MORANGE.instance.connection
				.sendCommand(s, n, n2, new RoomCodec().set(b, vector), o);
	}

	private Conversation2 findRoom(final int n) {
		synchronized (this.rooms) {
			for (int i = 0; i < this.rooms.size(); ++i) {
				final Conversation2 room;
				if ((room = (Conversation2) this.rooms.elementAt(i)).roomId == n) {
					return room;
				}
			}
			return null;
		}
	}

	public final void onRoomData(final Object o, final byte b, final byte[] array) {
		if (!(o instanceof Conversation2)) {
			return;
		}
		final Conversation2 conversation2 = (Conversation2) o;
		final Vector vector;
		(vector = new Vector()).addElement(new Integer(conversation2.roomId));
		vector.addElement("");
		vector.addElement(new Byte((byte) 0));
		vector.addElement(new Byte(b));
		vector.addElement(array);
		sendRoomRequest(conversation2.packetTarget, (byte) 12, vector, null, 0,
				null);
	}

	private void addRoom(Conversation2 conversation2, final boolean b,
			final boolean b2) {
		if (conversation2 == null) {
			return;
		}
		synchronized (this.rooms) {
			final int index;
			if ((index = this.rooms.indexOf(conversation2)) < 0) {
				this.rooms.addElement(conversation2);
			} else {
				conversation2 = (Conversation2) this.rooms.elementAt(index);
			}
		}
		Object conversation3;
		if ((conversation3 = conversation2.conversation) == null || b2) {
			final Vector vector;
			(vector = new Vector()).addElement(new Integer(conversation2.roomId));
			vector.addElement(conversation2.title);
			sendRoomRequest(conversation2.packetTarget, (byte) 9, vector,
					StreamUtil.newId(), 0, conversation2);
		}
		if (conversation3 == null) {
			conversation3 = MoimUrlHandler.getInstance().getOrCreateRoomConversation(
					conversation2.key, conversation2);
			conversation2.conversation = (Conversation) conversation3;
			conversation2.conversation.showStatus(Localizer
					.translate("Entered at")
					+ ": "
					+ TimeFormat.formatShortDate(System.currentTimeMillis()),
					7368816);
		}
		synchronized (ChatListScreen.openChats) {
			if (!ChatListScreen.openChats.contains(conversation2.conversation)) {
				ChatListScreen.openChats.addElement(conversation2.conversation);
			}
		}
		if (b) {
			MoimUrlHandler.getInstance().showConversation(conversation3);
		}
	}

	public final void removeRoom(final Conversation2 room) {
		final Vector vector;
		WebLinkHandler.getInstance().closePage(room.page);
		WebLinkHandler.getInstance().closePage(room.secondaryPageKey);
		synchronized (this.rooms) {
			this.rooms.removeElement(room);
		}
		synchronized (ChatListScreen.openChats) {
			ChatListScreen.openChats.removeElement(room.conversation);
		}
		(vector = new Vector()).addElement(new Integer(room.roomId));
		sendRoomRequest(room.packetTarget, (byte) 10, vector, null, 0, null);
		room.conversation = null;
		if (ChatRoomScreen.getInstance().chatRoom == room) {
			ChatRoomScreen.getInstance().setRoom((Conversation2) null);
		}
		room.participants.removeAllElements();
	}

	public static void leaveRoom(final Conversation2 chatRoom) {
		ChatRoomScreen.getInstance().setRoom(chatRoom);
		ChatRoomScreen.getInstance().goForward();
	}

	public final ServiceMessage parse(final int n,
			final InputStream inputStream) throws IOException {
		return new RoomCodec().read(inputStream);
	}

	private static RoomParticipant findParticipant(final Vector vector,
			final String s) {
		if (vector == null) {
			return null;
		}
		for (int i = 0; i < vector.size(); ++i) {
			if (StringUtil.equalsIgnoreCase(
					((RoomParticipant) vector.elementAt(i)).id, s, true)) {
				return (RoomParticipant) vector.elementAt(i);
			}
		}
		return null;
	}

	private void onMessageContent(final Vector vector) {
		if (vector.isEmpty()) {
			return;
		}
		final Conversation2 room;
		if ((room = this.findRoom((Integer) vector.elementAt(0))) != null
				&& room.conversation != null) {
			final RoomParticipant participant;
			if ((participant = findParticipant(room.participants,
					(String) vector.elementAt(1))) != null
					&& !StringUtil.equal(
							MORANGE.instance.username,
							participant.id)) {
				final byte byteValue = (Byte) vector.elementAt(4);
				final byte[] array = (byte[]) vector.elementAt(5);
				if (byteValue == 0) {
					final String fromBytes = StringUtil.fromBytes(array);
					room.conversation.sendMessageWithImage(participant
							.getDisplayName(), fromBytes, participant.getIcon(),
							null, -1L, null, (byte) 12, -1, participant.number);
					return;
				}
				if (byteValue == 2) {
					final Image safeImage = ImageLoader.createImageSafe(array,
							0, array.length);
					final Conversation conversation = room.conversation;
					participant.getDisplayName();
					conversation.sendPicture(safeImage, array, null,
							participant.getIcon(), participant.number, null,
							(byte) 12);
				}
			}
		}
	}

	private void onTextBubble(final Vector vector) {
		if (vector.isEmpty()) {
			return;
		}
		final Conversation2 room;
		if ((room = this.findRoom((Integer) vector.elementAt(0))) != null
				&& room.conversation != null) {
			final int intValue = (Integer) vector.elementAt(1);
			final byte byteValue = (Byte) vector.elementAt(2);
			final byte[] array = (byte[]) vector.elementAt(3);
			if (byteValue == 0) {
				final String fromBytes = StringUtil.fromBytes(array);
				room.conversation.showStatus(fromBytes, intValue);
				return;
			}
			if (byteValue == 2) {
				final Image safeImage = ImageLoader.createImageSafe(array, 0,
						array.length);
				room.conversation.sendPicture(safeImage, array, null, null, -1,
						null, (byte) 28);
			}
		}
	}

	private void onParticipantJoined(final Vector vector) {
		final Conversation2 room;
		if ((room = this.findRoom((Integer) vector.elementAt(0))) != null
				&& room.conversation != null) {
			final RoomParticipant participant = (RoomParticipant) vector.elementAt(1);
			if (findParticipant(room.participants, participant.id) == null) {
				room.participants.addElement(participant);
			}
			room.conversation.showStatus(StringUtil.replace(Localizer
					.translate("%NAME% has entered."), "%NAME%", participant
					.getDisplayName()), 7368816);
			if (ChatRoomScreen.getInstance().chatRoom == room) {
				ChatRoomScreen.getInstance().addItem(new JoinEvent(participant));
			}
		}
	}

	private void onParticipantLeft(final Vector vector) {
		final Conversation2 room;
		if ((room = this.findRoom((Integer) vector.elementAt(0))) != null
				&& room.conversation != null) {
			RoomParticipant participant;
			if ((participant = findParticipant(room.participants, (String) vector
					.elementAt(1))) != null) {
				room.participants.removeElement(participant);
				room.conversation.showStatus(
						StringUtil.replace(Localizer
								.translate("%NAME% has left."), "%NAME%", participant
								.getDisplayName()), 7368816);
				if (ChatRoomScreen.getInstance().chatRoom == room) {
					ChatRoomScreen.getInstance().selectPeer(participant);
				}
			}
		}
	}

	private static void updateRoomContent(final Conversation2 conversation2,
			final Vector vector) {
		if (conversation2 == null || conversation2.conversation == null) {
			return;
		}
		vector.removeElementAt(0);
		MoimUrlHandler.getInstance().setExtraCommands(conversation2.conversation,
				vector);
	}

	public final void process(final String s,
			final ServiceMessage request2, final int n) {
		if (!StreamUtil.isValidResponse(request2,
				Screen.manager.currentScreen)) {
			return;
		}
		try {
			final RoomCodec codec;
			final Vector children = (codec = (RoomCodec) request2).children;
			final Object find = MORANGE.instance.connection
					.takeAttribute(s);
			switch (codec.type) {
			case 9: {
				final byte byteValue;
				if ((byteValue = (Byte) children.elementAt(0)) == 0) {
					if (find == null) {
						return;
					}
					final Vector vector;
					(vector = new Vector()).addElement(children.elementAt(1));
					sendRoomRequest(((Conversation2) find).packetTarget,
							(byte) 11, vector, StreamUtil.newId(), 0, find);
					final byte b = 47;
					final Vector vector2;
					(vector2 = new Vector()).addElement(new Integer(
							((Conversation2) find).roomId));
					sendRoomRequest(((Conversation2) find).packetTarget, b,
							vector2, StreamUtil.newId(), 0, find);
					break;
				} else {
					if (byteValue == 3) {
						return;
					}
					MoimUrlHandler.getInstance().setForceSave(
							((Conversation2) find).conversation, true);
					break;
				}
			}
			case 11: {
				final Conversation2 conversation2;
				if ((conversation2 = (Conversation2) find) == null) {
					return;
				}
				StreamUtil.copyRange(children, 0, children.size(),
						conversation2.participants);
				if (!conversation2.participants.isEmpty()) {
					String selfName = null;
					for (int i = 0; i < conversation2.participants.size(); ++i) {
						final RoomParticipant participant;
						if (StringUtil.equalsIgnoreCase(
								MORANGE.instance.username,
								(participant = (RoomParticipant) conversation2.participants
										.elementAt(i)).id, true)) {
							selfName = participant.getDisplayName();
							break;
						}
					}
					StringUtil.isEmpty(selfName);
					int n2 = 0;
					int n3 = 0;
					for (int j = 0; j < conversation2.participants.size(); ++j) {
						final RoomParticipant participant;
						if ((participant = (RoomParticipant) conversation2.participants
								.elementAt(j)).gender == 2) {
							++n2;
						} else if (participant.gender == 1) {
							++n3;
						}
					}
					final StringBuffer sb;
					(sb = new StringBuffer()).append(
							Localizer.translate("Participants")).append(": ")
							.append(conversation2.participants.size());
					sb.append("(\u2640: ").append(n2).append(" / \u2642: ").append(n3)
							.append(")");
					conversation2.conversation.showStatus(sb.toString(),
							7368816);
				}
				if (ChatRoomScreen.getInstance().chatRoom == conversation2) {
					ChatRoomScreen.getInstance().setRoom(conversation2);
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
				updateRoomContent((Conversation2) find, children);
				break;
			}
			case 45: {
				this.addRoom(new Conversation2(((String) children
						.firstElement()).substring("EnterRoom?".length())),
						false, false);
				break;
			}
			}
		} catch (Exception ex) {
			MORANGE
					.log("PCR: "
							+ ex
							+ " "
							+ ((request2 instanceof RoomCodec) ? (int) ((RoomCodec) request2).type
									: -1));
		}
	}
}
