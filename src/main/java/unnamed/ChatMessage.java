package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

public final class ChatMessage
  implements AttributeHandler
{
  public String title;
  public ChatListItem room;
  public String username;
  public String message;
  public byte kind;
  public long timestamp;
  public byte state;
  public byte flags;
  public Conversation owner;
  public int sequence;
  public String text;
  public String extra;
  private byte readFlag;

  public ChatMessage(Conversation paramConversation, ChatListItem paramChatListItem, String paramString1, String paramString2, byte paramByte, long paramLong, int paramInt, String paramString3, String paramString4)
  {
    this.sequence = -1;
    this.readFlag = 1;
    this.owner = paramConversation;
    this.room = paramChatListItem;
    this.username = paramString1;
    this.message = paramString2;
    this.kind = paramByte;
    this.timestamp = paramLong;
    this.sequence = paramInt;
    this.text = paramString3;
    this.extra = paramString4;
  }

  public ChatMessage(Conversation paramConversation, ChatListItem paramChatListItem, String paramString1, String paramString2, byte paramByte, long paramLong, int paramInt, String paramString3)
  {
    this.sequence = -1;
    this.readFlag = 1;
    this.owner = paramConversation;
    this.room = paramChatListItem;
    this.username = paramString1;
    this.message = paramString2;
    this.kind = paramByte;
    this.timestamp = paramLong;
    this.sequence = paramInt;
    this.text = paramString3;
  }

  public ChatMessage(InputStream paramInputStream)
    throws IOException
  {
    this.sequence = -1;
    this.readFlag = 1;
    StreamUtil.readInto(paramInputStream, this);
  }

  public final boolean isRead()
  {
    return (this.flags & this.readFlag) != 0;
  }

  public final void markRead()
  {
    this.flags = ((byte)(this.flags | this.readFlag));
  }

  public final boolean isVisible()
  {
    return (this.state == 0) || (this.state == 5);
  }

  public final Image getIcon()
  {
    if (this.kind == 0)
      return null;
    switch (this.state)
    {
    case 0:
      return Icons.get(Icons.sendingIcon);
    case 1:
      return Icons.get(Icons.deliveredIcon);
    case 2:
      return Icons.get(Icons.readOutgoingIcon);
    case 3:
      return Icons.get(Icons.sentIcon);
    case 101:
      return Icons.get(Icons.unreadIncomingIcon);
    case 4:
      return Icons.get(Icons.failedIcon);
    case 5:
      return Icons.get(Icons.pendingIcon);
    }
    return null;
  }

  public final boolean isSystem()
  {
    return this.kind == 2;
  }

  public final void setState(byte paramByte)
  {
    this.state = paramByte;
    if (this.owner != null)
      this.owner.history.refreshMessage(this);
  }

  public final boolean hasTitle()
  {
    return !StringUtil.isEmpty(this.title);
  }

  public final boolean hasExtra()
  {
    return !StringUtil.isEmpty(this.extra);
  }

  public final void deleteStore()
  {
    String str;
    if (!StringUtil.isEmpty(str = this.title))
      RecordStoreWrapper.deleteStore(str);
  }

  public final void readProperty(byte paramByte, byte[] paramArrayOfByte)
    throws IOException
  {
    switch (paramByte)
    {
    case 2:
      this.message = StringUtil.fromBytes(paramArrayOfByte);
      return;
    case 3:
      this.username = StringUtil.fromBytes(paramArrayOfByte);
      return;
    case 9:
      this.text = StringUtil.fromBytes(paramArrayOfByte); return;
    case 7:
      this.flags = paramArrayOfByte[0]; return;
    case 1:
      this.kind = paramArrayOfByte[0]; return;
    case 4:
      this.timestamp = StreamUtil.readLong(paramArrayOfByte); return;
    case 5:
      this.state = paramArrayOfByte[0]; return;
    case 6:
      this.title = StringUtil.fromBytes(paramArrayOfByte); return;
    case 11:
      this.extra = StringUtil.fromBytes(paramArrayOfByte); return;
    case 8:
      this.sequence = StreamUtil.readInt(paramArrayOfByte); return;
    }
  }

  public final void writeTo(OutputStream output)
    throws IOException
  {
    output.write(10);
    output.write(1);
    StreamUtil.writeCount(output, 1);
    output.write(this.kind);
    output.write(2);
    StreamUtil.writeBytes(output, StringUtil.toBytes(this.message));
    output.write(3);
    StreamUtil.writeBytes(output, StringUtil.toBytes(this.username));
    output.write(4);
    StreamUtil.writeCount(output, 8);
    StreamUtil.writeLong(output, this.timestamp);
    output.write(5);
    StreamUtil.writeCount(output, 1);
    output.write(this.state);
    output.write(6);
    StreamUtil.writeBytes(output, StringUtil.toBytes(this.title));
    output.write(7);
    StreamUtil.writeCount(output, 1);
    output.write(this.flags);
    output.write(8);
    StreamUtil.writeCount(output, 4);
    StreamUtil.writeInt(output, this.sequence);
    output.write(9);
    StreamUtil.writeBytes(output, StringUtil.toBytes(this.text));
    output.write(11);
    StreamUtil.writeBytes(output, StringUtil.toBytes(this.extra));
  }
}
