/*
 * A participants list screen, titled through the localizer, whose item action opens the profile of
 * the Friend stored in the chosen item.
 */
package unnamed;

public final class GroupParticipantsScreen extends ItemListScreen {

	public GroupParticipantsScreen() {
		setTitle(Localizer.translate("Participants"));
	}

	public final boolean openMemberProfile(PageItem item) {
		FriendManager.getInstance();
		FriendManager.openProfile((Friend) item.getData());
		return true;
	}
}
