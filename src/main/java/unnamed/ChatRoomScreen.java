package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class ChatRoomScreen extends MultiSelectList
{
  public static ChatRoomScreen instance;
  private Command refreshCommand3;
  public Conversation2 chatRoom;

  private ChatRoomScreen()
  {
    super("", -1);
    instance = this;
    this.newCommand = null;
    this.refreshCommand3 = new MenuCommand("Refresh List", 1, this.backCommand.getPriority() - 4);
  }

  public static synchronized ChatRoomScreen getInstance()
  {
    if (instance == null)
      new ChatRoomScreen();
    return instance;
  }

  public final void addCommands(Vector paramVector)
  {
    insertCommandByPriority(paramVector, this.refreshCommand3);
  }

  public final void setRoom(Conversation2 paramConversation2)
  {
    dismissModalBox();
    this.chatRoom = paramConversation2;
    if ((paramConversation2 == null) || (paramConversation2.participants == null))
    {
      setTitleAndIcon("", (Image)null);
      reset();
      return;
    }
    enableLayout(false);
    setTitleAndIcon(paramConversation2.title, (Image)null);
    reset();
    for (int i = 0; i < paramConversation2.participants.size(); i++)
      addItem(new JoinEvent((RoomParticipant)paramConversation2.participants.elementAt(i)));
    enableLayout(true);
  }

  public final void goForward()
  {
    super.goForward();
    if (this.items.isEmpty())
      startImageLoader();
  }

  public final void goBack()
  {
    super.goBack();
    this.chatRoom = null;
  }

  private void startImageLoader()
  {
    showCancellableProgressBox(Localizer.translate("Loading"), MORANGE.instance.connection);
    Vector localVector;
    (localVector = new Vector()).addElement(new Integer(this.chatRoom.roomId));
    ChatRoomManager.getInstance();
    ChatRoomManager.sendRoomRequest(this.chatRoom.packetTarget, (byte)11, localVector, StreamUtil.newId(), 2, this.chatRoom);
  }

  public final boolean handleCommand(Command paramCommand, Displayable paramDisplayable)
  {
    boolean bool = false;
    if (paramCommand == this.refreshCommand3)
    {
      if (isAvailable())
        startImageLoader();
      return true;
    }
    if (!(paramCommand instanceof MenuCommand))
      return false;
    MenuCommand localMenuCommand;
    String str;
    if (!StringUtil.isEmpty(str = (localMenuCommand = (MenuCommand)paramCommand).getLabel()))
      if (str.startsWith("@"))
      {
        Conversation2 localConversation2;
        if ((localConversation2 = this.chatRoom) != null)
        {
          goBack();
          localConversation2.conversation.history.sendMessage(str + " ");
        }
        bool = true;
      }
    if (!(localMenuCommand.payload instanceof String))
      return bool;
    FriendManager.getInstance();
    FriendManager.openLink(this.chatRoom, (String)localMenuCommand.payload);
    return true;
  }

  public final void openItem(LabeledItem paramLabeledItem)
  {
    if ((paramLabeledItem != null) && ((paramLabeledItem instanceof JoinEvent)))
      if (!((JoinEvent)paramLabeledItem).contact.options.isEmpty())
      {
        super.showChoiceBox(Localizer.translate("Select an action"), this, ((JoinEvent)paramLabeledItem).contact.options, 0);
      }
      else
      {
        Conversation2 localConversation2 = this.chatRoom;
        WebLinkHandler.getInstance();
        localConversation2.page = WebLinkHandler.openPage(localConversation2.page, new StringBuffer().append("mochatroom:ViewPeerDetails?username=").append(StringUtil.urlEncode(((JoinEvent)paramLabeledItem).contact.id)).toString(), true);
      }
  }

  public final void selectPeer(RoomParticipant participant)
  {
    JoinEvent localJoinEvent;
    removeItem(localJoinEvent = (JoinEvent)findItem(participant));
  }
}
