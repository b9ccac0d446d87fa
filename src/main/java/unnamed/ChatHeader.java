package unnamed;

/**
 * Header row at the top of a chat screen: avatar, name and status of the contact.
 * Selecting it opens the contact details (ChatScreen.handleItem).
 */
final class ChatHeader extends RowItem {
    ChatHeader(ItemListScreen screen, ChatListItem contact) {
        super(screen, contact.getDisplayName(), contact.getStatusMessage(), null, 2, contact.getAvatar(), null);
    }

    public final boolean hasUrl() {
        return true;
    }
}
