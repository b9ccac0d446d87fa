package unnamed;

import Main.MORANGE;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

public class ChatListItem
  extends LabeledItem
{
  public final byte stringSlotCount()
  {
    return 3;
  }
  
  public final byte byteSlotCount()
  {
    return 2;
  }
  
  public final byte objectSlotCount()
  {
    return 4;
  }
  
  public final byte intSlotCount()
  {
    return 1;
  }
  
  public final byte boolSlotCount()
  {
    return 3;
  }
  
  public ChatListItem() {
    super(ChatListScreen.getInstance());
    super.setIntProperty("imageWidth", ImAccount.getIconWidth());
  }
  
  public ChatListItem(InputStream in)
  {
    super(ChatListScreen.getInstance());
    deserialize(in);
  }
  
  public final boolean isShown()
  {
    return valueStore.getBool((byte)2);
  }
  
  public final void setVisibleAndRepaint(boolean visible, boolean repaint)
  {
    valueStore.setBool((byte)2, visible);
    super.setVisibleAndRepaint(visible, repaint);
  }
  
  public final String getStatusMessage() {
    Object content;
    if ((content = getContent()) instanceof Friend) {
      return ((Friend)content).data.getString((byte)3);
    }
    return getString((byte)2);
  }
  
  public final boolean computeRightImageWidth()
  {
    Object content;
    if ((content = getContent()) instanceof Friend) {
      return Friend.isValid();
    }
    if ((content instanceof Invitee)) {
      return true;
    }
    if (getByte((byte)1) != 0)
      return true;
    return false;
  }
  
  public final boolean computeRightImageHeight() {
    Object content;
    if ((content = getContent()) instanceof Friend) {
      return ((Friend)content).isActive();
    }
    if ((content instanceof Invitee)) {
      return true;
    }
    if (getByte((byte)1) != 0)
      return true;
    return false;
  }
  
  public static String truncateLabel(String label)
  {
    if ((!StringUtil.isEmpty(label)) && (label.length() > 20))
    {
      return new StringBuffer().append(label.substring(0, 20)).append("...").toString();
    }
    return label;
  }
  
  public final Conversation getConversation() {
    return (Conversation)getObject((byte)2);
  }
  
  public final void setConversation(Conversation conversation)
  {
    setObject((byte)2, conversation);
    Object content;
    if ((content = getContent()) instanceof Friend) {
      ((Friend)content).data.setObject((byte)1, conversation);
    }
    else if ((content instanceof Conversation2))
    {
      ((Conversation2)content).conversation = conversation;
    }
  }
  
  public final void setAccount(ImAccount account)
  {
    setObject((byte)1, account);
    if (account != null) {
      setByte((byte)0, account.contact.getByte((byte)0));
    }
  }
  
  public ImAccount getAccount()
  {
    return (ImAccount)getObject((byte)1);
  }
  
  public final Object getContent()
  {
    return getObject((byte)0);
  }
  
  public final ChatListItem setContent(Object content)
  {
    setObject((byte)0, content);
    return this;
  }
  
  public final boolean isChatRoom()
  {
    return getContent() instanceof Conversation2;
  }
  
  public final boolean isGroup() {
    return getContent() instanceof Group;
  }
  
  public final boolean isRequesting()
  {
    Object content;
    if ((content = getContent()) instanceof Friend) {
      return ((Friend)content).data.getBool((byte)0);
    }
    return getBool((byte)0);
  }
  
  public boolean supportsCapability(int capability)
  {
    Object content;
    if ((content = getContent()) instanceof Friend) {
      switch (capability) {
      case 4:
        return ((Friend)content).hasCapability(1);
      case 8:
        return ((Friend)content).hasCapability(2);
      case 256:
        return ((Friend)content).hasCapability(4);
      case 512:
      case 1024:
      case 4096:
        return true;
      default:
        return false;
      }
    }
    if ((content instanceof Invitee)) {
      return false;
    }
    if (content != null) {
      return true;
    }
    ImAccount account;
    if ((account = getAccount()) == null) {
      return true;
    }
    return account.hasFlag(capability);
  }
  
  public final String getShortName()
  {
    return truncateLabel(getDisplayName());
  }
  
  public String getDisplayName()
  {
    Object content;
    if ((content = getContent()) instanceof Friend) {
      return ((Friend)content).getLabel();
    }
    if (!StringUtil.isEmpty(getString((byte)1)))
      return getString((byte)1);
    return getString((byte)0);
  }
  
  private void readField(InputStream in)
    throws Exception {
    byte tag = (byte)in.read();
    byte[] value = StreamUtil.readBytes(in);
    switch (tag) {
    case 3:
      setByte((byte)1, value[0]);
      break;
    case 4:
      setString((byte)1, StringUtil.fromBytes(value));
      break;
    case 2:
      setString((byte)2, StringUtil.fromBytes(value));
      break;
    case 29:
      setBool((byte)1, value[0] != 0);
      break;
    case 28:
      setInt((byte)0, StreamUtil.readInt(value));
    }
  }

  public final void deserialize(InputStream in)
  {
    try
    {
      setByte((byte)0, (byte)in.read());
      setString((byte)0, StringUtil.fromBytes(StreamUtil.readBytes(in)));
      byte count = (byte)in.read();
      for (byte i = 0; i < count; i = (byte)(i + 1))
        readField(in);
    }
    catch (Exception e)
    {
      MORANGE.log(new StringBuffer().append("CCFB: ").append(e).toString());
    }
  }

  public final void serialize(OutputStream out)
  {
    writeHeader(out, 3);
    try {
      out.write(26);
      StreamUtil.writeBytes(out, StreamUtil.intToBytes(Main.MORANGE.phone == null ? -1 : ImAccount.getIconWidth()));
      out.write(27);
      StreamUtil.writeBytes(out, StreamUtil.intToBytes(Main.MORANGE.phone == null ? -1 : 0));

      out.write(3);
      StreamUtil.writeBytes(out, new byte[] { getByte((byte)1) });
    }
    catch (Exception e)
    {
      MORANGE.log(new StringBuffer().append("CTB2: ").append(e).toString());
    }
  }

  public final void writeHeader(OutputStream out, int fieldCount) {
    try {
      out.write(getByte((byte)0));
      StreamUtil.writeBytes(out, StringUtil.toBytes(getString((byte)0)));
      out.write(fieldCount);
    } catch (Exception e) {
      MORANGE.log(new StringBuffer().append("CTB1: ").append(e).toString());
    }
  }

    private static int compareAccounts(ImAccount first, ImAccount second)
  {
    if ((first == AccountHeaderRow.primaryAccount) && (second != AccountHeaderRow.primaryAccount))
      return -1;
    if ((first != AccountHeaderRow.primaryAccount) && (second == AccountHeaderRow.primaryAccount))
      return 1;
    if ((first == AccountHeaderRow.secondaryAccount) && (second != AccountHeaderRow.secondaryAccount))
      return -1;
    if ((first != AccountHeaderRow.secondaryAccount) && (second == AccountHeaderRow.secondaryAccount)) {
      return 1;
    }
    return first.compareForSort(second);
  }

  public final int compareForSort(Sortable c)
  {
    if (this == c) return 0;

    ChatListItem other = (ChatListItem)c;
    ImAccount account1 = getAccount();
    ImAccount account2 = other.getAccount();

    boolean mine = this instanceof LinkItem ? (((LinkItem)this).isVisible() != false) : false;
    boolean theirs = other instanceof LinkItem ? (((LinkItem)other).isVisible() != false) : false;
    if ((mine) && (!theirs)) return -1;
    if ((!mine) && (theirs)) { return 1;
    }
    if ((mine) && (theirs)) {
      return ((LinkItem)this).compareOrder((LinkItem)c);
    }
    mine = this instanceof LinkItem ? (((LinkItem)this).isVisible() == false) : false;
    theirs = other instanceof LinkItem ? (((LinkItem)other).isVisible() == false) : false;

    if ((mine) && (!theirs)) return 1;
    if ((!mine) && (theirs)) return -1;
    if ((mine) && (theirs)) {
      return ((LinkItem)this).compareOrder((LinkItem)c);
    }
    mine = this == ChatListScreen.getInstance().systemContact;
    theirs = other == ChatListScreen.getInstance().systemContact;
    if ((mine) && (!theirs)) return -1;
    if ((!mine) && (theirs)) return 1;
    if ((mine) && (theirs)) { return 0;
    }
    mine = this instanceof AccountHeaderRow;
    theirs = other instanceof AccountHeaderRow;

    if ((mine) && (theirs)) {
      return compareAccounts(account1, account2);
    }
    if ((mine) || (theirs)) {
      if (account1 != account2) { return compareAccounts(account1, account2);
      }
      if ((mine) && (!theirs))
        return -1;
      if ((!mine) && (theirs)) {
        return 1;
      }
    }

    if (account1 != account2) return compareAccounts(account1, account2);

    mine = account1 != null && this == account1.contact;
    theirs = account2 != null && other == account2.contact;
    if ((mine) && (!theirs))
      return 1;
    if ((!mine) && (theirs))
      return -1;
    if (((this instanceof Conversation)) && ((other instanceof Conversation))) {
      if (((Conversation)this).history.lastSentTime > ((Conversation)other).history.lastSentTime)
        return -1;
      if (((Conversation)this).history.lastSentTime < ((Conversation)other).history.lastSentTime) return 1;
    }
    mine = isRequesting();
    theirs = other.isRequesting();
    if ((mine) && (!theirs)) return -1;
    if ((!mine) && (theirs)) return 1;

    mine = computeRightImageHeight();
    theirs = other.computeRightImageHeight();
    if ((mine) && (!theirs)) return -1;
    if ((!mine) && (theirs)) return 1;

    return StringUtil.compare(getDisplayName(), other.getDisplayName());
  }

  public final void setAvatar(Image avatar)
  {
    setObject((byte)3, avatar);
    Conversation conversation;
    if ((conversation = getConversation()) != null)
      conversation.clearHistory();
  }

  public Image getAvatar()
  {
    Image image;
    if ((getContent() instanceof Friend)) {
      if ((image = ((Friend)getContent()).getImage()) == null)
        image = super.getImageOrDefault();
    }
    else {
      image = (Image)getObject((byte)3);
    }if (image == null) {
      return Icons.get(Icons.avatarIcon);
    }
    return image;
  }

  public Image getImageOrDefault()
  {
    if ((this instanceof LinkItem))
      return super.getImageOrDefault();
    Image image;
    if ((image = getAvatar()) != null)
      return image;
    if (getObject((byte)0) != null)
    {
      if (isChatRoom()) {
        return Icons.get(Icons.chatRoomIcon);
      }
      return Icons.contactImage; }
    return ImAccount.getServiceImage(getByte((byte)0), !computeRightImageWidth());
  }

  public Image getRightImage()
  {
    if ((this instanceof LinkItem))
      return super.getRightImage();
    Object content;
    if ((content = getContent()) instanceof Friend)
      return ((Friend)content).getOverlayImage();
    if ((content instanceof Conversation2))
      return Icons.get(Icons.chatRoomIcon);
    if ((content instanceof Invitee)) {
      return null;
    }
    return getPresenceIcon();
  }

  private Image getPresenceIcon()
  {
    switch (getByte((byte)1)) {
    case 0:
      return Icons.get(Icons.offlineIcon);
    case 1:
      return Icons.get(Icons.onlineIcon);
    case 2:
      return Icons.get(Icons.awayIcon);
    case 3:
      return Icons.get(Icons.busyIcon);
    }
    return null;
  }

  public Image getSecondaryImageOrDefault()
  {
    Object content;
    if ((content = getContent()) instanceof Friend)
      return ((Friend)content).getStatusIcon();
    if (getBool((byte)1))
      return Icons.get(Icons.markIcon);
    if (isRequesting()) {
      return Icons.get(Icons.requestIcon);
    }
    return null;
  }

  public static String getPresenceText(byte presence, boolean own)
  {
    switch (presence) {
    case 0:
      return Localizer.translate(own ? "Invisible" : "Offline");
    case 1:
      return Localizer.translate("Online");
    case 2:
      return Localizer.translate("Away");
    case 3:
      return Localizer.translate("Busy");
    }
    return null;
  }

  public String getText(int line)
  {
    if (line == 0)
      return getDisplayName();
    String message;
    if ((line == 1) && (!StringUtil.isEmpty(message = getStatusMessage()))) {
      return message;
    }
    return "";
  }

  public byte getMaxLines() {
    return 2;
  }

  public boolean equals2(Object obj)
  {
    if (this == obj)
      return true;
    if (!(obj instanceof ChatListItem))
      return false;
    ChatListItem other;
    if (((other = (ChatListItem)obj).getContent() == null) && (getContent() == null))
    {
      if (StringUtil.equalsIgnoreCase(other.getString((byte)0), getString((byte)0), true) && other.getByte((byte)0) == getByte((byte)0)
          && other.getAccount() == getAccount())
        return true;
      return false;
    }
    if (other.getContent() == getContent())
      return true;
    return false;
  }

  public final boolean matches(ListState state) {
    Object content;
    if ((content = getContent()) instanceof Conversation2) {
      return false;
    }
    if (((this instanceof Conversation)) && (((Conversation)this).getDelegate().isChatRoom()))
    {
      return false;
    }
    if (((this instanceof LinkItem)) || ((this instanceof AccountHeaderRow)))
    {
      return ListState.isEmptyState(state);
    }
    if ((this instanceof SystemContact))
    {
      if ((ListState.isEmptyState(state)) && (ChatListScreen.getInstance().systemContact.count > 0))
      {
        return true;
      }
      return false;
    }
    if ((this instanceof ConnectItem))
    {
      if ((ListState.isEmptyState(state)) && (allParentsVisible(true)))
        return true;
      return false;
    }if (((content instanceof Friend)) && (((Friend)content).isTemporary()))
    {
      return false;
    }
    if ((!(this instanceof Conversation)) && (!ListState.isEmptyState(state)) && (super.matches(state)))
    {
      return true;
    }if (!allParentsVisible(true))
    {
      return false;
    }if ((this instanceof Conversation))
    {
      return ListState.isEmptyState(state);
    }if ((content == null) && (!ChatListScreen.getInstance().autoRefresh))
    {
      Conversation conversation = getConversation();
      if ((!computeRightImageWidth()) && ((conversation == null) || (!conversation.highlighted)))
      {
        return false;
      }return true;
    }
    if (getConversation() != null)
      return true;
    return true;
  }

  public boolean equals(Object obj)
  {
    if (obj == this)
      return true;
    if (!(obj instanceof ChatListItem))
      return false;
    if (valueStore == ((ChatListItem)obj).valueStore) {
      return true;
    }
    return false;
  }

  public int hashCode() {
    return valueStore.hashCode();
  }

  public boolean isCompact()
  {
    return true;
  }

  public final boolean isFriend() {
    return getContent() instanceof Friend;
  }

  // a temporary (stranger) contact: Friend bool 3, set by mochat:StartChat and group members
  public final boolean isTemporary() {
    return getContent() instanceof Friend && ((Friend)getContent()).isTemporary();
  }
}
