package unnamed;

import Main.MORANGE;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

public class ContactItem2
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
  
  public ContactItem2() {
    super(ChatListScreen.getInstance());
    super.setIntProperty("imageWidth", ContactItem.getIconWidth());
  }
  
  public ContactItem2(InputStream paramDataInputStream)
  {
    super(ChatListScreen.getInstance());
    deserialize(paramDataInputStream);
  }
  
  public final boolean isShown()
  {
    return attributes3.getBool((byte)2);
  }
  
  public final void setVisibleAndRepaint(boolean paramBoolean1, boolean paramBoolean2)
  {
    attributes3.setBool((byte)2, paramBoolean1);
    super.setVisibleAndRepaint(paramBoolean1, paramBoolean2);
  }
  
  public final String getStatusMessage() {
    Object localObject;
    if ((localObject = getContent()) instanceof Friend) {
      return ((Friend)localObject).data.getString((byte)3);
    }
    return getString((byte)2);
  }
  
  public final boolean computeRightImageWidth()
  {
    Object localObject;
    if ((localObject = getContent()) instanceof Friend) {
      return Friend.isValid();
    }
    if ((localObject instanceof InviteMessage)) {
      return true;
    }
    if (getByte((byte)1) != 0)
      return true;
    return false;
  }
  
  public final boolean computeRightImageHeight() {
    Object localObject;
    if ((localObject = getContent()) instanceof Friend) {
      return ((Friend)localObject).isActive();
    }
    if ((localObject instanceof InviteMessage)) {
      return true;
    }
    if (getByte((byte)1) != 0)
      return true;
    return false;
  }
  
  public static String truncateLabel(String paramString)
  {
    if ((!StringUtil.isEmpty(paramString)) && (paramString.length() > 20))
    {
      return new StringBuffer().append(paramString.substring(0, 20)).append("...").toString();
    }
    return paramString;
  }
  
  public final Conversation getGroup() {
    return (Conversation)getObject((byte)2);
  }
  
  public final void setGroup(Conversation paramGroup)
  {
    setObject((byte)2, paramGroup);
    Object localObject;
    if ((localObject = getContent()) instanceof Friend) {
      ((Friend)localObject).data.setObject((byte)1, paramGroup);
    }
    else if ((localObject instanceof Conversation2))
    {
      ((Conversation2)localObject).conversation = paramGroup;
    }
  }
  
  public final void setAccount(ContactItem paramAccount)
  {
    setObject((byte)1, paramAccount);
    if (paramAccount != null) {
      setByte((byte)0, paramAccount.contact.getByte((byte)0));
    }
  }
  
  public ContactItem getAccount()
  {
    return (ContactItem)getObject((byte)1);
  }
  
  public final Object getContent()
  {
    return getObject((byte)0);
  }
  
  public final ContactItem2 setContent(Object paramObject)
  {
    setObject((byte)0, paramObject);
    return this;
  }
  
  public final boolean isDivider()
  {
    return getContent() instanceof Conversation2;
  }
  
  public final boolean isPlaceholder() {
    return getContent() instanceof Group;
  }
  
  public final boolean isRequesting()
  {
    Object localObject;
    if ((localObject = getContent()) instanceof Friend) {
      return ((Friend)localObject).data.getBool((byte)0);
    }
    return getBool((byte)0);
  }
  
  public boolean supportsCapability(int paramInt)
  {
    Object localObject;
    if ((localObject = getContent()) instanceof Friend) {
      switch (paramInt) {
      case 4:
        return ((Friend)localObject).hasCapability(1);
      case 8:
        return ((Friend)localObject).hasCapability(2);
      case 256:
        return ((Friend)localObject).hasCapability(4);
      case 512:
      case 1024:
      case 4096:
        return true;
      default:
        return false;
      }
    }
    if ((localObject instanceof InviteMessage)) {
      return false;
    }
    if (localObject != null) {
      return true;
    }
    ContactItem localAccount;
    if ((localAccount = getAccount()) == null) {
      return true;
    }
    return localAccount.hasFlag(paramInt);
  }
  
  public final String getShortName()
  {
    return truncateLabel(getDisplayName());
  }
  
  public String getDisplayName()
  {
    Object localObject;
    if ((localObject = getContent()) instanceof Friend) {
      return ((Friend)localObject).getLabel();
    }
    if (!StringUtil.isEmpty(getString((byte)1)))
      return getString((byte)1);
    return getString((byte)0);
  }
  
  private void readField(InputStream paramDataInputStream)
    throws Exception {
    byte b2 = (byte)paramDataInputStream.read();
    byte[] arrayOfByte = StreamUtil.readBytes(paramDataInputStream);
    switch (b2) {
    case 3:
      setByte((byte)1, arrayOfByte[0]);
      break;
    case 4:
      setString((byte)1, StringUtil.fromBytes(arrayOfByte));
      break;
    case 2:
      setString((byte)2, StringUtil.fromBytes(arrayOfByte));
      break;
    case 29:
      setBool((byte)1, arrayOfByte[0] != 0);
      break;
    case 28:
      setInt((byte)0, StreamUtil.readInt(arrayOfByte));
    }
  }

  public final void deserialize(InputStream paramDataInputStream)
  {
    try
    {
      setByte((byte)0, (byte)paramDataInputStream.read());
      setString((byte)0, StringUtil.fromBytes(StreamUtil.readBytes(paramDataInputStream)));
      byte b1 = (byte)paramDataInputStream.read();
      for (byte b2 = 0; b2 < b1; b2 = (byte)(b2 + 1))
        readField(paramDataInputStream);
    }
    catch (Exception localException)
    {
      MORANGE.log(new StringBuffer().append("CCFB: ").append(localException).toString());
    }
  }

  public final void serialize(OutputStream paramDataOutputStream)
  {
    writeHeader(paramDataOutputStream, 3);
    try {
      paramDataOutputStream.write(26);
      StreamUtil.writeBytes(paramDataOutputStream, StreamUtil.intToBytes(Main.MORANGE.phone == null ? -1 : ContactItem.getIconWidth()));
      paramDataOutputStream.write(27);
      StreamUtil.writeBytes(paramDataOutputStream, StreamUtil.intToBytes(Main.MORANGE.phone == null ? -1 : 0));

      paramDataOutputStream.write(3);
      StreamUtil.writeBytes(paramDataOutputStream, new byte[] { getByte((byte)1) });
    }
    catch (Exception localException)
    {
      MORANGE.log(new StringBuffer().append("CTB2: ").append(localException).toString());
    }
  }

  public final void writeHeader(OutputStream paramDataOutputStream, int paramInt) {
    try {
      paramDataOutputStream.write(getByte((byte)0));
      StreamUtil.writeBytes(paramDataOutputStream, StringUtil.toBytes(getString((byte)0)));
      paramDataOutputStream.write(paramInt);
    } catch (Exception localException) {
      MORANGE.log(new StringBuffer().append("CTB1: ").append(localException).toString());
    }
  }

    private static int compareAccounts(ContactItem first, ContactItem second)
  {
    if ((first == ListRow.primaryAccount) && (second != ListRow.primaryAccount))
      return -1;
    if ((first != ListRow.primaryAccount) && (second == ListRow.primaryAccount))
      return 1;
    if ((first == ListRow.secondaryAccount) && (second != ListRow.secondaryAccount))
      return -1;
    if ((first != ListRow.secondaryAccount) && (second == ListRow.secondaryAccount)) {
      return 1;
    }
    return first.compareForSort(second);
  }

  public final int compareForSort(Sortable c)
  {
    if (this == c) return 0;

    ContactItem2 other = (ContactItem2)c;
    ContactItem account1 = getAccount();
    ContactItem account2 = other.getAccount();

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
    mine = this instanceof ListRow;
    theirs = other instanceof ListRow;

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

  public final void setImage2(Image paramImage)
  {
    setObject((byte)3, paramImage);
    Conversation localGroup;
    if ((localGroup = getGroup()) != null)
      localGroup.clearHistory();
  }

  public Image getAvatar()
  {
    Image localImage;
    if ((getContent() instanceof Friend)) {
      if ((localImage = ((Friend)getContent()).getImage()) == null)
        localImage = super.getImageOrDefault();
    }
    else {
      localImage = (Image)getObject((byte)3);
    }if (localImage == null) {
      return Icons.get(Icons.avatarIcon);
    }
    return localImage;
  }

  public Image getImageOrDefault()
  {
    if ((this instanceof LinkItem))
      return super.getImageOrDefault();
    Image localImage;
    if ((localImage = getAvatar()) != null)
      return localImage;
    if (getObject((byte)0) != null)
    {
      if (isDivider()) {
        return Icons.get(Icons.chatRoomIcon);
      }
      return Icons.contactImage; }
    return ContactItem.getStatusImage(getByte((byte)0), !computeRightImageWidth());
  }

  public Image getRightImage()
  {
    if ((this instanceof LinkItem))
      return super.getRightImage();
    Object localObject;
    if ((localObject = getContent()) instanceof Friend)
      return ((Friend)localObject).getOverlayImage();
    if ((localObject instanceof Conversation2))
      return Icons.get(Icons.chatRoomIcon);
    if ((localObject instanceof InviteMessage)) {
      return null;
    }
    return getDefaultIcon();
  }

  private Image getDefaultIcon()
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
    Object localObject;
    if ((localObject = getContent()) instanceof Friend)
      return ((Friend)localObject).getStatusIcon();
    if (getBool((byte)1))
      return Icons.get(Icons.markIcon);
    if (isRequesting()) {
      return Icons.get(Icons.requestIcon);
    }
    return null;
  }

  public static String getStatusText(byte paramByte, boolean paramBoolean)
  {
    switch (paramByte) {
    case 0:
      return Localizer.translate(paramBoolean ? "Invisible" : "Offline");
    case 1:
      return Localizer.translate("Online");
    case 2:
      return Localizer.translate("Away");
    case 3:
      return Localizer.translate("Busy");
    }
    return null;
  }

  public String getText(int paramInt)
  {
    if (paramInt == 0)
      return getDisplayName();
    String str;
    if ((paramInt == 1) && (!StringUtil.isEmpty(str = getStatusMessage()))) {
      return str;
    }
    return "";
  }

  public byte getMaxLines() {
    return 2;
  }

  public boolean equals2(Object paramObject)
  {
    if (this == paramObject)
      return true;
    if (!(paramObject instanceof ContactItem2))
      return false;
    ContactItem2 other;
    if (((other = (ContactItem2)paramObject).getContent() == null) && (getContent() == null))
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

  public final boolean matches(ListState paramState) {
    Object localObject;
    if ((localObject = getContent()) instanceof Conversation2) {
      return false;
    }
    if (((this instanceof Conversation)) && (((Conversation)this).getDelegate().isDivider()))
    {
      return false;
    }
    if (((this instanceof LinkItem)) || ((this instanceof ListRow)))
    {
      return ListState.isEmptyState(paramState);
    }
    if ((this instanceof SystemContact))
    {
      if ((ListState.isEmptyState(paramState)) && (ChatListScreen.getInstance().systemContact.count > 0))
      {
        return true;
      }
      return false;
    }
    if ((this instanceof ConnectItem))
    {
      if ((ListState.isEmptyState(paramState)) && (allParentsVisible(true)))
        return true;
      return false;
    }if (((localObject instanceof Friend)) && (((Friend)localObject).hasTagline()))
    {
      return false;
    }
    if ((!(this instanceof Conversation)) && (!ListState.isEmptyState(paramState)) && (super.matches(paramState)))
    {
      return true;
    }if (!allParentsVisible(true))
    {
      return false;
    }if ((this instanceof Conversation))
    {
      return ListState.isEmptyState(paramState);
    }if ((localObject == null) && (!ChatListScreen.getInstance().autoRefresh))
    {
      Conversation localGroup = getGroup();
      if ((!computeRightImageWidth()) && ((localGroup == null) || (!localGroup.highlighted)))
      {
        return false;
      }return true;
    }
    if (getGroup() != null)
      return true;
    return true;
  }

  public boolean equals(Object paramObject)
  {
    if (paramObject == this)
      return true;
    if (!(paramObject instanceof ContactItem2))
      return false;
    if (attributes3 == ((ContactItem2)paramObject).attributes3) {
      return true;
    }
    return false;
  }

  public int hashCode() {
    return attributes3.hashCode();
  }

  public boolean isCompact()
  {
    return true;
  }

  public final boolean isExternal() {
    return getContent() instanceof Friend;
  }

  // a temporary (stranger) contact: Friend bool 3, set by mochat:StartChat and group members
  public final boolean isTemporary() {
    return getContent() instanceof Friend && ((Friend)getContent()).hasTagline();
  }
}
