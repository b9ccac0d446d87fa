package unnamed;

import java.util.Vector;

public final class BroadcastScreen extends ItemListScreen {
	private static BroadcastScreen instance;

	private SelectionField allToggle;

	private TextField messageField;

	private RowItem sendCommand;

	private BroadcastScreen() {
		super(Localizer.translate("Broadcast"), null, false);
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
		synchronized (items = ((ItemListScreen) ChatListScreen.getInstance()).items) {
			for (int i = 0; i < items.size(); i++) {
				ChatListItem ci;
				Object item;
				if (((item = (ci = (ChatListItem) items.elementAt(i))
				        .getContent()) == null)
				        || ((item instanceof Friend)
				                && (((Friend) item).getId() > 0) && !(((Friend) item)
				                    .isTemporary()))) {
					if (!(ci.isRequesting())
					        && ci.computeRightImageWidth()) {
						addItem(new SelectionField(this, ci));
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
					PageItem item2;
					if ((item2 = (PageItem) items.elementAt(i)) instanceof SelectionField) {
						((SelectionField) item2).setChecked(value);
					}
				}
			}
		}
    }

	public final boolean navigateTo(PageItem item) {
		if (item == sendCommand) {
			String message;
			if (!StringUtil.isEmpty(message = messageField.getText())) {
				String text = new StringBuffer()
				        .append(message)
				        .append("\ufffd\ufffd")
				        .toString();
				boolean needRebuild = false;
				synchronized (items) {

					for (int i = 0; i < items.size(); ++i) {
						PageItem item2 = (PageItem) items
						        .elementAt(i);

						if ((item2 instanceof SelectionField)
						        && (item2 != allToggle)
						        && ((SelectionField) item2).isChecked()) {
							ChatListItem ci;
							Conversation group = (ci = ((SelectionField) item2).item)
							        .getConversation();
							Object content;
							Conversation contactGroup;

							if ((content = ci.getContent()) instanceof Friend) {
								if (group == null) {
									(FriendManager.getInstance())
									    .activateContact(
									        ((Friend) content).getId(),
									        false,
									        false);
									contactGroup = ci.getConversation();
								} else {
									contactGroup = group;
								}

								contactGroup.resendMessage(text);
							} else if (content == null) {
								if (group == null) {
									contactGroup = new Conversation(
									    ci);
									contactGroup
									    .setActive(ci
									        .computeRightImageWidth());
									ChatListScreen.getInstance()
									    .updateItem(ci);
								} else {
									contactGroup = group;
								}

								contactGroup.resendMessage(text);
							}
							needRebuild = true;
						}
					}
				}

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
