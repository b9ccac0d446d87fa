package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Pseudo-contact "Friend Requests (n)" at the top of the chat list; listed only while requests are pending.
 * Selecting it opens the friend-request page of the req: web service.
 */
public final class SystemContact extends ChatListItem {
    public int count;

    public SystemContact() {
    }

    /** Sets the pending request count (the chat list takes the tab while there are requests); true when it grew. */
    public final boolean notifyCount(int n) {
        boolean grew = n > this.count;
        this.count = n;
        updateText();
        ChatListScreen.getInstance().refreshItems();
        ChatListScreen.getInstance().startImageLoader();
        return grew;
    }

    public final String getText(int line) {
        return line == 0 ? Localizer.translate("Friend Requests") + " (" + this.count + ")" : "";
    }

    public final Image getImageOrDefault() {
        return Icons.get(Icons.addFriendIcon);
    }

    public final void fireUrlAction() {
        ItemListScreen.applyFilter("moapp:req:ShowRequests");
    }
}
