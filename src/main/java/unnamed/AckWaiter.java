/*
 * Keeps outgoing messages that wait for an acknowledgement, each as a TimerTask on the shared
 * application timer and held in the static waiters list. acknowledge(key) cancels the first waiter
 * with that key and sets its visible message to state 3. Otherwise run() fires on the timer,
 * re-sends while attempts remain and sets state 4 once they run out. saveAll writes the waiters of
 * type 65 to the "ACKWAITERS" record, and loadAll rebuilds them and schedules each one again.
 */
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
  /**
   * The timer thread and callers both use this list, so every access to it is synchronized on the
   * vector.
   */
  public static Vector waiters = new Vector();

  public byte type;

  public Vector addresses;

  public ChatMessage message;

  public String key;

  public int attempts;

  /**
   * A message with a record key gets a single run after 120 s with no attempts, so it goes
   * straight to state 4 unless acknowledged first. Others get one attempt on a 30 s period: for a
   * message in state 0, at 30 s it moves to 5 without sending, at 60 s it goes back to 0 and is
   * re-sent, and at 90 s the exhausted waiter cancels itself.
   */
  private AckWaiter(byte type, Vector addresses, String key, ChatMessage message)
  {
    this.type = type;
    this.addresses = addresses;
    this.key = key;
    this.message = message;
    if ((message != null) && (message.hasRecordKey())) {
      attempts = 0;
      Main.MORANGE.instance.timer.schedule(this, 120000L);
    } else {
      attempts = 1;
      Main.MORANGE.instance.timer.schedule(this, 30000L, 30000L);
    }
  }

  /**
   * Field order here must match the stream constructor: type byte, key block, then the address
   * vector.
   */
  private void writeTo(OutputStream out) throws IOException {
    out.write(type);
    StreamUtil.writeBlock(out, StringUtil.toBytes(key));
    StreamUtil.writeVector(out, addresses);
  }

  private AckWaiter(InputStream in) throws IOException {
    type = (byte)in.read();
    key = StringUtil.fromBytes(StreamUtil.readBlock(in));
    addresses = new Vector();
    StreamUtil.readVector(in, addresses);
    // restored waiters are re-sent like new text messages
    attempts = 1;
    Main.MORANGE.instance.timer.schedule(this, 30000L, 30000L);
  }

  public static void loadAll()
  {
    byte[] saved;
    // The record holds waiters one after another, read until the buffer is empty; a read error is
    // logged and keeps the waiters already restored.
    if ((saved = RecordStoreWrapper.loadRecord("ACKWAITERS")) != null)
      synchronized (waiters) {
        try {
          ByteArrayInputStream in = new ByteArrayInputStream(saved);
          while (in.available() > 0)
            waiters.addElement(new AckWaiter(in));
        }
        catch (Exception e) {
          MORANGE.log(new StringBuffer().append("AW.BFS: ").append(e).toString());
        }
      }
    // The store is deleted whether loading succeeded or not; saveAll writes it anew.
    RecordStoreWrapper.deleteStore("ACKWAITERS");
  }

  public static void saveAll()
  {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      synchronized (waiters) {
        for (int i = 0; i < waiters.size(); i++)
        {
          AckWaiter waiter;
          // Only type 65 waiters are written, so others do not survive a save and load.
          if ((waiter = (AckWaiter)waiters.elementAt(i)).type == 65)
            waiter.writeTo(out);
        }
      }
      RecordStoreWrapper.saveRecord("ACKWAITERS", StreamUtil.toByteArray(out));
    }
    catch (Exception e) {
      MORANGE.log(new StringBuffer().append("AW.OE: ").append(e).toString());
    }
  }

  public static void add(byte type, Vector addresses, String key, ChatMessage message) {
    synchronized (waiters) {
      waiters.addElement(new AckWaiter(type, addresses, key, message));
    }
  }

  public static void acknowledge(String key) {
    synchronized (waiters) {
      // Only the first matching waiter is handled, and the return right after cancel stops the
      // loop over a vector that cancel has just shrunk. Cancel's nested lock on the same vector is
      // allowed because Java monitors are reentrant.
      for (int i = 0; i < waiters.size(); i++) {
        AckWaiter waiter;
        if (StringUtil.equal(key, (waiter = (AckWaiter)waiters.elementAt(i)).key))
        {
          waiter.cancel();
          if ((waiter.message != null) && (waiter.message.isVisible()))
          {
            waiter.message.setState((byte)3);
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
      if ((message != null) && (message.isVisible()))
      {
        message.setState((byte)4);
      }
      return;
    }
    boolean resend = true;
    if (message != null) {
      if (message.state == 0) {
        message.setState((byte)5);
        resend = false;
      } else {
        message.setState((byte)0);
      }
    }
    // attempts only drops when a send is made, so while the connection state is not 1 the waiter
    // keeps firing every period without running out.
    if (resend && (MORANGE.instance.connection.state == 1))
    {
      if (addresses.elementAt(0) instanceof Long) // a group message {groupId, ...}: again through its group's service
        GroupChatManager.send((byte)46, ((Group)message.owner.getDelegate().getContent()).serviceId, addresses, null, 2, null);
      else
      FriendSession.getInstance().sendMessage(type, addresses, key, 0, null);
      attempts--;
    }
  }
}
