package unnamed;

import java.util.Vector;

/**
 * "End Chats": a multi-select list of the open chats; the chosen ones are ended.
 */
final class EndChatsDialog implements SelectionListener {
    private static EndChatsDialog instance;

    static synchronized EndChatsDialog getInstance() {
        if (instance == null) {
            instance = new EndChatsDialog();
        }
        return instance;
    }

    void rebuildItems() {
        Vector rows = new Vector();
        Vector chats = ChatListScreen.getInstance().chatList;
        synchronized (chats) {
            for (int i = 0; i < chats.size(); i++) {
                Conversation chat = (Conversation) chats.elementAt(i);
                RowItem row = new RowItem((ItemListScreen) null, chat.getDisplayName(), chat.getLastText(), null, 2,
                        chat.getImageOrDefault(), null);
                row.setData(chat);
                rows.addElement(row);
            }
        }
        new SelectList(this, Localizer.translate("End Chats"), rows, false, true, -1, false, true).goForward();
    }

    public final void onResults(Vector results) {
        for (int i = 0; i < results.size(); i++) {
            Conversation chat = (Conversation) ((RowItem) results.elementAt(i)).getData();
            if (chat.history != null) {
                chat.history.closeSession();
            }
        }
    }
}
