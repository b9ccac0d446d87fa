/*
 * Roster row that heads one account's section. It cannot be selected, draws a single compact line,
 * and shows no subtitle or avatar. init binds the row to an ImAccount, links the account back to
 * it, and sets its gradient, title and image properties. Equality and hashing go through the
 * account. The Chats header's right icon becomes an unread marker while that section is collapsed
 * and chats are active.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class AccountHeaderRow extends ChatListItem {

    // The roster's own sections: Groups, Contacts and Chats (ChatListScreen)
    public static RosterSection groupsSection;
    public static RosterSection contactsSection;
    public static RosterSection chatsSection;
    // Accounts sorted first in the roster (ChatListItem.compareAccounts); never assigned
    public static ImAccount primaryAccount;
    public static ImAccount secondaryAccount;

    /**
     * Must run before the row is used. setAccount comes first because getDisplayName and
     * getRightImage both read the account. Returns this so calls can be chained.
     */
    public final AccountHeaderRow init(final ImAccount item) {
        super.setAccount(item);
        item.header = this;
        super.setStringProperty("bgGradientStart", "FFFFFF");
        super.setStringProperty("bgGradientEnd", "CCCCCC");
        super.setIntProperty("attributes", 4);
        super.setTitle(this.getDisplayName());
        super.setIntProperty("imageWidth", 0);
        final Image image;
        if ((image = this.getRightImage()) != null) {
            super.setIntProperty("rightImageHeight", image.getHeight());
        }
        super.setIntProperty("isOpen", 0);
        this.locked = true;
        if (Screen.manager.tallRows) {
            // Pad the row to 7/4 of the unit height.
            yMargin = (byte) ((Icons.unitSize * 7 / 4 - Icons.unitSize) / 2);
        }
        return this;
    }

    public final boolean isSelectable() {
        return false;
    }

    public final boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof AccountHeaderRow)) {
            return false;
        }
        // Two header rows count as equal when their accounts match by equals2.
        return this.getAccount().equals2(((AccountHeaderRow) obj).getAccount());
    }

    public final int hashCode() {
        return this.getAccount().hashCode();
    }

    public final byte getMaxLines() {
        return 1;
    }

    public final String getDisplayName() {
        // Prefers the account's own text at index 0 and falls back to the display name of its
        // contact.
        return StringUtil.orDefault(this.getAccount().getText(0), this.getAccount().contact.getDisplayName());
    }

    public final boolean equals2(final Object o) {
        return this.equals(o);
    }

    public final String getText(final int pos) {
        return "";
    }

    public final boolean hasUrl() {
        return true;
    }

    public final Image getImageOrDefault() {
        return Icons.defaultImage;
    }

    public final Image getRightImage() {
        if (chatsSection != null && this == chatsSection.header) {
            if (ChatListScreen.getInstance().hasActiveChats() && !this.isExpanded()) {
                return Icons.get(Icons.unreadIncomingIcon);
            }
            return this.getAccount().getRightImage();
        }
        return this.getAccount().getRightImage();
    }

    public final Image getAvatar() {
        return null;
    }

    public final void fireUrlAction() {
        super.fireUrlAction();
        ChatListScreen.getInstance().refreshItems();
    }

    public final boolean isCompact() {
        return true;
    }
}
