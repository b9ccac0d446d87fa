/*
 * Supplies the icons, text and order for two special rows of the accounts list, told apart by
 * identity against AccountsScreen.addAccountItem and AccountsScreen.ownAccountItem. The
 * add-account row shows fixed icons and translated text. The own-account row takes its avatar,
 * status icon, overlay, label and presence text from FriendSession's current user. Any other
 * instance gets null images, empty text and sort key 1000.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class AccountItem extends ImAccount {

	public AccountItem() {
		super(new ChatListItem());
	}

	public AccountItem(ChatListItem contact) {
		super(contact);
	}

	public final Image getImageOrDefault() {
		Image image = null;
		if (this == AccountsScreen.addAccountItem) {
			image = Icons.addAccountIcon;
		} else if (this == AccountsScreen.ownAccountItem) {
			image = contact.getAvatar();
		}
		return image;
	}

	public final Image getSecondaryImageOrDefault() {
		Image image = null;
		if (this == AccountsScreen.addAccountItem) {
			image = Icons.get(Icons.addIcon);
		} else if (this == AccountsScreen.ownAccountItem) {
			image = FriendSession.getInstance().me.getStatusIcon();
		}
		return image;
	}

	public final Image getRightImage() {
		return this == AccountsScreen.ownAccountItem
				? FriendSession.getInstance().me.getOverlayImage() : null;
	}

	public final String getText(int column) {
		if (this == AccountsScreen.addAccountItem) {
			if (column == 0) {
				return Localizer.translate("Add Account");
			}
			if (column == 1) {
				return Localizer.translate("Add a new chat account");
			}
		} else if (this == AccountsScreen.ownAccountItem) {
			if (column == 0) {
				return FriendSession.getInstance().me.getLabel();
			}
			if (column == 1) {
				return this.getStatusDescription();
			}
		}
		return "";
	}

	/**
	 * Ranks add-account at 2, own-account at 3 and every other item at 1000. compareForSort
	 * subtracts these keys, so add-account comes first (2 - 3 = -1).
	 */
	public final int getSortOrder() {
		if (this == AccountsScreen.addAccountItem) {
			return 2;
		}
		return this == AccountsScreen.ownAccountItem ? 3 : 1000;
	}

	public final int compareForSort(Sortable other) {
		if (other instanceof AccountItem) {
			return this.getSortOrder() - ((AccountItem) other).getSortOrder();
		}
		// A non-AccountItem always compares as larger, so this item sorts ahead of it.
		return -1;
	}

	public final String getStatusDescription() {
		// The own row's presence comes from byte field 1 of the current user's data.
		return this == AccountsScreen.ownAccountItem
				? ChatListItem.getPresenceText(FriendSession.getInstance().me.data.getByte((byte) 1),
				true) : super.getStatusDescription();
	}
}
