package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One row of the chat-room participant list (ChatRoomScreen).
 */
final class JoinEvent extends LabeledItem {
    public RoomParticipant contact;

    JoinEvent(RoomParticipant contact) {
        super(ChatRoomScreen.getInstance());
        this.contact = contact;
        updateText();
    }

    public final String getText(int line) {
        return line == 0 ? this.contact.getDisplayName() : "";
    }

    public final Image getImageOrDefault() {
        return this.contact.getIcon();
    }

    public final boolean equals2(Object o) {
        return o == this || this.contact.equals(o);
    }
}
