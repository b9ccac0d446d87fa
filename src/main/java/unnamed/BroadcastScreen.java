/*
 * Builds a screen that sends one text to several chat contacts at once. build fills it from
 * ChatListScreen and shows it, and notifyStateChange copies the "all" toggle onto every selection
 * field. navigateTo, also reached from the left soft key, sends to each checked contact and leaves
 * the screen once anything was sent. One instance is reused, along with its toggle and send item.
 */
package unnamed;

import java.util.Vector;

public final class BroadcastScreen extends ItemListScreen {
	private static BroadcastScreen instance;

	private SelectionField allToggle;

	private TextField messageField;

	private RowItem sendCommand;

	private BroadcastScreen() {
		super(Localizer.translate("Broadcast"), null, false);
		// Assigned here, before the rest of construction, because getInstance discards the
		// constructor's result and returns this field instead.
		instance = this;
		sendCommand = new RowItem(this);
		sendCommand.setTitle(Localizer.translate("Send"));
		sendCommand.addAttributes(2);
		sendCommand.setUrl("url");
		allToggle = new SelectionField(this, null);
	}

	public static synchronized BroadcastScreen getInstance() {
		if (instance == null) new BroadcastScreen();

		return BroadcastScreen.instance;
	}

	public final void build(String message) {
		enableLayout(false);
		// Drops the last build's items; the reused allToggle is unchecked on every build.
		reset();
		allToggle.setChecked(false);
		addItem(new GroupBox(
		    this,
		    "",
		    -1,
		    true,
		    (byte) 1).setClosedState(true));
		addItem(messageField = new TextField(
		    this,
		    Localizer.translate("Message"),
		    null,
		    message,
		    4,
		    20000,
		    0,
		    false,
		    -1));
		addItem(new GroupBox(
		    this,
		    "",
		    -1,
		    true,
		    (byte) 2).setClosedState(true));
		addItem(allToggle);
		Vector items;
		// Locks the chat list's own Vector while reading it, so other code that locks the same
		// Vector cannot change it mid-loop.
		synchronized (items = ChatListScreen.getInstance().items) {
			for (int i = 0; i < items.size(); i++) {
				ChatListItem contact;
				Object content;
				// An entry is eligible if it has no content, or if it is a Friend whose id is
				// positive and who is not temporary. Requesting entries and entries for which
				// computeRightImageWidth is false are then skipped.
				if (((content = (contact = (ChatListItem) items.elementAt(i))
				        .getContent()) == null)
				        || ((content instanceof Friend)
				                && (((Friend) content).getId() > 0) && !(((Friend) content)
				                    .isTemporary()))) {
					if (!(contact.isRequesting())
					        && contact.computeRightImageWidth()) {
						addItem(new SelectionField(this, contact));
					}
				}
			}
		}
		addItem(sendCommand);
		enableLayout(true);
		super.goForward();
	}

	public final void notifyStateChange(PageItem item) {
		if (item == allToggle) {
			synchronized (items) {
				boolean value = allToggle.isChecked();

				for (int i = 0; i < items.size(); i++) {
					PageItem field;
					if ((field = (PageItem) items.elementAt(i)) instanceof SelectionField) {
						((SelectionField) field).setChecked(value);
					}
				}
			}
		}
    }

	public final boolean navigateTo(PageItem item) {
		if (item == sendCommand) {
			String message;
			if (!StringUtil.isEmpty(message = messageField.getText())) {
				// Each sent text is the entered message followed by a fixed two-character suffix.
				String text = new StringBuffer()
				        .append(message)
				        .append("\ufffd\ufffd")
				        .toString();
				boolean needRebuild = false;
				synchronized (items) {

					for (int i = 0; i < items.size(); ++i) {
						PageItem field = (PageItem) items
						        .elementAt(i);

						if ((field instanceof SelectionField)
						        && (field != allToggle)
						        && ((SelectionField) field).isChecked()) {
							ChatListItem contact;
							Conversation existingChat = (contact = ((SelectionField) field).item)
							        .getConversation();
							Object content;
							Conversation chat;

							if ((content = contact.getContent()) instanceof Friend) {
								// A Friend without a conversation is activated first, and the
								// conversation is then read back from the contact, so activation
								// must attach one before addAndSendText runs.
								if (existingChat == null) {
									(FriendManager.getInstance())
									    .activateContact(
									        ((Friend) content).getId(),
									        false,
									        false);
									chat = contact.getConversation();
								} else {
									chat = existingChat;
								}

								chat.addAndSendText(text);
							} else if (content == null) {
								if (existingChat == null) {
									// A contact with no content gets a new Conversation, marked
									// active by computeRightImageWidth, and its chat list row is
									// refreshed.
									chat = new Conversation(
									    contact);
									chat
									    .setActive(contact
									        .computeRightImageWidth());
									ChatListScreen.getInstance()
									    .updateItem(contact);
								} else {
									chat = existingChat;
								}

								chat.addAndSendText(text);
							}
							needRebuild = true;
						}
					}
				}

				// The screen is left only when at least one contact was sent the text; an empty
				// message or no checked field keeps it open.
				if (needRebuild) leaveScreen();
			}

			return true;
		}

		return false;
	}

	public final String getLeftSoftKeyLabel() {
		return Localizer.translate("Send");
	}

	public final boolean onLeftSoftKey() {
		navigateTo(sendCommand);
		return true;
	}
}
