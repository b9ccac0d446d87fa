package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A chat room (the content of a chat-room ChatListItem). Built from the tab-separated query that follows
 * "mochatroom:EnterRoom?": roomId=<int> (required), roomName=<title sent on join>,
 * displayName=<name in the chat list, default roomName>, serviceId=<decimal service id, default CRSI>.
 */
public final class ChatRoom {
    public int roomId;
    public String title;
    public String displayName;
    /** service id the room requests go to */
    public int serviceId;
    /** the room's chat row, null until entered */
    public Conversation conversation;
    /** RoomParticipant participants */
    public Vector participants = new Vector();
    /** page opened from the room (Controller handle of WebLinkHandler.openPage) */
    public Object page;
    public Object secondaryPageKey;

    public ChatRoom(String params) {
        Hashtable table = new Hashtable();
        StringUtil.parseParams(params, table, "\t");
        this.roomId = StringUtil.parseInt((String) table.get("roomId"), 10, -1);
        this.title = StringUtil.orEmpty((String) table.get("roomName"));
        this.displayName = (String) table.get("displayName");
        if (StringUtil.isEmpty(this.displayName)) {
            this.displayName = this.title;
        }
        this.serviceId = StringUtil.parseInt((String) table.get("serviceId"), 10, RoomCodec.command);
    }

    public final boolean equals(Object o) {
        return o instanceof ChatRoom && ((ChatRoom) o).roomId == this.roomId;
    }

    public final int hashCode() {
        return this.roomId;
    }
}
