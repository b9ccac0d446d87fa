/*
 * Holds one chat message (its text, ids, kind, delivery state and flag bits) and stores it as a
 * sequence of tagged fields. writeTo writes a leading 10, which equals the number of tagged fields
 * that follow. Each field is a tag byte followed by its value, with fixed-size values preceded by
 * an explicit byte count. The stream constructor passes the input to StreamUtil.readInto, which
 * hands each tag and its bytes back through readProperty. setState also asks the owning
 * conversation's history to redraw the message, and getIcon turns kind and state into a status
 * icon.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

public final class ChatMessage
  implements AttributeHandler
{
  public String recordKey;
  public ChatListItem contact;
  public String text;
  public String messageId;
  public byte kind;
  public long timestamp;
  public byte state;
  public byte flags;
  public Conversation owner;
  public int userId;
  public String senderName;
  public String extra;
  /**
   * Every constructor sets this to 1 and no shown code changes it, so isRead and markRead test and
   * set bit 0 of flags.
   */
  private byte readFlag;

  public ChatMessage(Conversation owner, ChatListItem contact, String text, String messageId, byte kind, long timestamp, int userId, String senderName, String extra)
  {
    // userId starts at -1, so a message read from a stream with no tag 8 keeps -1.
    this.userId = -1;
    this.readFlag = 1;
    this.owner = owner;
    this.contact = contact;
    this.text = text;
    this.messageId = messageId;
    this.kind = kind;
    this.timestamp = timestamp;
    this.userId = userId;
    this.senderName = senderName;
    this.extra = extra;
  }

  public ChatMessage(Conversation owner, ChatListItem contact, String text, String messageId, byte kind, long timestamp, int userId, String senderName)
  {
    this.userId = -1;
    this.readFlag = 1;
    this.owner = owner;
    this.contact = contact;
    this.text = text;
    this.messageId = messageId;
    this.kind = kind;
    this.timestamp = timestamp;
    this.userId = userId;
    this.senderName = senderName;
  }

  public ChatMessage(InputStream in)
    throws IOException
  {
    this.userId = -1;
    this.readFlag = 1;
    // Fields with no tag in the stream keep their defaults: null strings, zero numbers and a
    // userId of -1.
    StreamUtil.readInto(in, this);
  }

  public final boolean isRead()
  {
    // For example, flags 0x03 gives 0x03 & 1 = 1, so the message counts as read.
    return (this.flags & this.readFlag) != 0;
  }

  public final void markRead()
  {
    this.flags = ((byte)(this.flags | this.readFlag));
  }

  public final boolean isVisible()
  {
    // States 0 and 5 are the ones getIcon shows with the sending and pending icons.
    return (this.state == 0) || (this.state == 5);
  }

  public final Image getIcon()
  {
    // Kind 0 never gets an icon, whatever its state; state 101 is the only incoming-style state
    // with an icon.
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

  public final void setState(byte state)
  {
    this.state = state;
    // A message with no owner, such as one just read from a stream, only has its field updated.
    if (this.owner != null)
      this.owner.history.refreshMessage(this);
  }

  public final boolean hasRecordKey()
  {
    return !StringUtil.isEmpty(this.recordKey);
  }

  public final boolean hasExtra()
  {
    return !StringUtil.isEmpty(this.extra);
  }

  public final void deleteStore()
  {
    String key;
    // A null or empty recordKey means there is no backing store, so nothing is deleted.
    if (!StringUtil.isEmpty(key = this.recordKey))
      RecordStoreWrapper.deleteStore(key);
  }

  public final void readProperty(byte tag, byte[] data)
    throws IOException
  {
    // Single-byte fields take only data[0]; tags not listed here, including 10, are ignored.
    switch (tag)
    {
    case 2:
      this.messageId = StringUtil.fromBytes(data);
      return;
    case 3:
      this.text = StringUtil.fromBytes(data);
      return;
    case 9:
      this.senderName = StringUtil.fromBytes(data); return;
    case 7:
      this.flags = data[0]; return;
    case 1:
      this.kind = data[0]; return;
    case 4:
      // The timestamp arrives as 8 bytes and userId as 4 bytes, matching the counts that writeTo
      // writes before them.
      this.timestamp = StreamUtil.readLong(data); return;
    case 5:
      this.state = data[0]; return;
    case 6:
      this.recordKey = StringUtil.fromBytes(data); return;
    case 11:
      this.extra = StringUtil.fromBytes(data); return;
    case 8:
      this.userId = StreamUtil.readInt(data); return;
    }
  }

  public final void writeTo(OutputStream output)
    throws IOException
  {
    // The tags are written in ascending order, with 11 last; readProperty does not depend on this
    // order because it dispatches on the tag.
    output.write(10);
    output.write(1);
    StreamUtil.writeCount(output, 1);
    output.write(this.kind);
    output.write(2);
    // String fields go through writeBytes, so they carry no separate count like the fixed-size
    // fields.
    StreamUtil.writeBytes(output, StringUtil.toBytes(this.messageId));
    output.write(3);
    StreamUtil.writeBytes(output, StringUtil.toBytes(this.text));
    output.write(4);
    StreamUtil.writeCount(output, 8);
    StreamUtil.writeLong(output, this.timestamp);
    output.write(5);
    StreamUtil.writeCount(output, 1);
    output.write(this.state);
    output.write(6);
    StreamUtil.writeBytes(output, StringUtil.toBytes(this.recordKey));
    output.write(7);
    StreamUtil.writeCount(output, 1);
    output.write(this.flags);
    output.write(8);
    StreamUtil.writeCount(output, 4);
    StreamUtil.writeInt(output, this.userId);
    output.write(9);
    StreamUtil.writeBytes(output, StringUtil.toBytes(this.senderName));
    output.write(11);
    StreamUtil.writeBytes(output, StringUtil.toBytes(this.extra));
  }
}
