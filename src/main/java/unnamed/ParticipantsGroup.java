package unnamed;

public final class ParticipantsGroup extends ItemListScreen {

	public ParticipantsGroup() {
		setTitle(Localizer.translate("Participants"));
	}

	public final boolean addToChat(PageItem item) {
		FriendManager.getInstance();
		FriendManager.openProfile((Friend) item.getData());
		return true;
	}
}
