package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TimerTask;
import java.util.Vector;

public final class AckWaiter extends TimerTask
{
  public static Vector waiters = new Vector();

  public byte type;

  public Vector addresses;

  public ChatMessage listener;

  public String key;

  public int attempts;

  private AckWaiter(byte paramByte, Vector paramVector, String paramString, ChatMessage paramMessage)
  {
    type = paramByte;
    addresses = paramVector;
    key = paramString;
    listener = paramMessage;
    if ((paramMessage != null) && (paramMessage.hasRecordKey())) {
      attempts = 0;
      Main.MORANGE.instance.timer.schedule(this, 120000L);
    } else {
      attempts = 1;
      Main.MORANGE.instance.timer.schedule(this, 30000L, 30000L);
    }
  }

  private void writeTo(OutputStream paramDataOutputStream) throws IOException {
    paramDataOutputStream.write(type);
    StreamUtil.writeBlock(paramDataOutputStream, StringUtil.toBytes(key));
    StreamUtil.writeVector(paramDataOutputStream, addresses);
  }

  private AckWaiter(InputStream paramDataInputStream) throws IOException {
    type = (byte)paramDataInputStream.read();
    key = StringUtil.fromBytes(StreamUtil.readBlock(paramDataInputStream));
    addresses = new Vector();
    StreamUtil.readVector(paramDataInputStream, addresses);
    // restored waiters are re-sent like new text messages
    attempts = 1;
    Main.MORANGE.instance.timer.schedule(this, 30000L, 30000L);
  }

  public static void loadAll()
  {
    byte[] arrayOfByte;
    if ((arrayOfByte = RecordStoreWrapper.loadRecord("ACKWAITERS")) != null)
      synchronized (waiters) {
        try {
          ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(arrayOfByte);
          while (localByteArrayInputStream.available() > 0)
            waiters.addElement(new AckWaiter(localByteArrayInputStream));
        }
        catch (Exception localException) {
          MORANGE.log(new StringBuffer().append("AW.BFS: ").append(localException).toString());
        }
      }
    RecordStoreWrapper.deleteStore("ACKWAITERS");
  }

  public static void saveAll()
  {
    try {
      ByteArrayOutputStream localDataOutputStream = new ByteArrayOutputStream();
      synchronized (waiters) {
        for (int i = 0; i < waiters.size(); i++)
        {
          AckWaiter waiter;
          if ((waiter = (AckWaiter)waiters.elementAt(i)).type == 65)
            waiter.writeTo(localDataOutputStream);
        }
      }
      RecordStoreWrapper.saveRecord("ACKWAITERS", StreamUtil.toByteArray(localDataOutputStream));
    }
    catch (Exception localException) {
      MORANGE.log(new StringBuffer().append("AW.OE: ").append(localException).toString());
    }
  }

  public static void add(byte paramByte, Vector paramVector, String paramString, ChatMessage paramMessage) {
    synchronized (waiters) {
      waiters.addElement(new AckWaiter(paramByte, paramVector, paramString, paramMessage));
    }
  }

  public static void acknowledge(String paramString) {
    synchronized (waiters) {
      for (int i = 0; i < waiters.size(); i++) {
        AckWaiter waiter;
        if (StringUtil.equal(paramString, (waiter = (AckWaiter)waiters.elementAt(i)).key))
        {
          waiter.cancel();
          if ((waiter.listener != null) && (waiter.listener.isVisible()))
          {
            waiter.listener.setState((byte)3);
          }
          return;
        }
      }
    }
  }

  public final boolean cancel() {
    synchronized (waiters) {
      waiters.removeElement(this);
    }
    return super.cancel();
  }

  public final void run() {
    if (attempts <= 0) {
      cancel();
      if ((listener != null) && (listener.isVisible()))
      {
        listener.setState((byte)4);
      }
      return;
    }
    int i = 1;
    if (listener != null) {
      if (listener.state == 0) {
        listener.setState((byte)5);
        i = 0;
      } else {
        listener.setState((byte)0);
      }
    }
    if ((i != 0) && (MORANGE.instance.connection.state == 1))
    {
      if (addresses.elementAt(0) instanceof Long) // a group message {groupId, ...}: again through its group's service
        GroupChatManager.send((byte)46, ((Group)listener.owner.getDelegate().getContent()).serviceId, addresses, null, 2, null);
      else
      FriendSession.getInstance().sendMessage(type, addresses, key, 0, null);
      attempts--;
    }
  }
}
