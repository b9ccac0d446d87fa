/*
 * Shows the participants of one chat room as a single shared list screen. setRoom rebuilds the
 * rows from the room's participant vector, and goForward asks the server for the list when no rows
 * are shown. The Refresh List command repeats that request. A menu command labelled with a leading
 * "@" closes the screen and sends the label as a chat message. A command carrying a String payload
 * is opened as a link for the room.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public final class ChatRoomScreen extends MultiSelectList
{
  public static ChatRoomScreen instance;
  private Command refreshListCommand;
  public ChatRoom chatRoom;

  private ChatRoomScreen()
  {
    super("", -1);
    // The constructor stores itself in instance, which getInstance relies on instead of assigning
    // the result of new.
    instance = this;
    this.newCommand = null;
    // The refresh command is placed four priority steps below the back command.
    this.refreshListCommand = new MenuCommand("Refresh List", 1, this.backCommand.getPriority() - 4);
  }

  public static synchronized ChatRoomScreen getInstance()
  {
    if (instance == null)
      new ChatRoomScreen();
    return instance;
  }

  public final void addCommands(Vector commands)
  {
    insertCommandByPriority(commands, this.refreshListCommand);
  }

  public final void setRoom(ChatRoom room)
  {
    dismissModalBox();
    this.chatRoom = room;
    // With no room or no participant vector, the title and rows are cleared and no request is
    // made.
    if ((room == null) || (room.participants == null))
    {
      setTitleAndIcon("", null);
      reset();
      return;
    }
    // Layout is switched off while rows are added and switched back on once at the end.
    enableLayout(false);
    setTitleAndIcon(room.title, null);
    reset();
    for (int i = 0; i < room.participants.size(); i++)
      addItem(new ParticipantRow((RoomParticipant)room.participants.elementAt(i)));
    enableLayout(true);
  }

  public final void goForward()
  {
    super.goForward();
    // A fetch happens only when the screen opens with no rows, so a room filled by setRoom is not
    // requested again.
    if (this.items.isEmpty())
      requestParticipants();
  }

  public final void goBack()
  {
    super.goBack();
    // Leaving the screen drops the room, so any later request needs a fresh setRoom.
    this.chatRoom = null;
  }

  private void requestParticipants()
  {
    showCancellableProgressBox(Localizer.translate("Loading"), MORANGE.instance.connection);
    Vector args;
    (args = new Vector()).addElement(new Integer(this.chatRoom.roomId));
    ChatRoomManager.getInstance();
    // Sends request type 11 with the room id as its only argument, a new id, mode 2, and the room
    // as the context returned with the reply.
    ChatRoomManager.sendRoomRequest(this.chatRoom.serviceId, (byte)11, args, StreamUtil.newId(), 2, this.chatRoom);
  }

  public final boolean handleCommand(Command command, Displayable displayable)
  {
    boolean handled = false;
    if (command == this.refreshListCommand)
    {
      // The refresh command counts as handled even when the screen is not available and nothing is
      // sent.
      if (isAvailable())
        requestParticipants();
      return true;
    }
    if (!(command instanceof MenuCommand))
      return false;
    MenuCommand menuCommand;
    String label;
    if (!StringUtil.isEmpty(label = (menuCommand = (MenuCommand)command).getLabel()))
      if (label.startsWith("@"))
      {
        ChatRoom room;
        // The room is copied before goBack because goBack clears chatRoom.
        if ((room = this.chatRoom) != null)
        {
          goBack();
          room.conversation.history.sendMessage(label + " ");
        }
        handled = true;
      }
    // A "@" command without a String payload returns true through handled; one with a String
    // payload is also opened as a link.
    if (!(menuCommand.payload instanceof String))
      return handled;
    FriendManager.getInstance();
    FriendManager.openLink(this.chatRoom, (String)menuCommand.payload);
    return true;
  }

  public final void openItem(LabeledItem item)
  {
    if ((item != null) && ((item instanceof ParticipantRow)))
      if (!((ParticipantRow)item).contact.options.isEmpty())
      {
        super.showChoiceBox(Localizer.translate("Select an action"), this, ((ParticipantRow)item).contact.options, 0);
      }
      else
      {
        ChatRoom room = this.chatRoom;
        WebLinkHandler.getInstance();
        room.page = WebLinkHandler.openPage(room.page, new StringBuffer().append("mochatroom:ViewPeerDetails?username=").append(StringUtil.urlEncode(((ParticipantRow)item).contact.id)).toString(), true);
      }
  }

  public final void removeParticipant(RoomParticipant participant)
  {
    removeItem((ParticipantRow)findItem(participant));
  }
}
