/*
 * Wraps a MIDP RecordStore with a use count, so that nested users can share one open store. Each
 * tryOpen raises openCount and opens the store when it is not yet open; each close lowers the
 * count and closes the store when the count reaches zero. Instance methods place each record
 * operation between tryOpen and close, and some error paths delete the store and open it again
 * empty. Static helpers save and load single-record stores by name. Unless told otherwise, they
 * hand over to FileSupport while phone mode is set.
 */
package unnamed;

import Main.MORANGE;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public class RecordStoreWrapper
{
  private RecordStore store;
  private String storeName;
  private int openCount;

  public RecordStoreWrapper(String name)
  {
    // MIDP limits record store names to 32 characters, so longer names are cut here.
    this.storeName = StringUtil.truncate(name, 32);
    this.openCount = 0;
  }

  private static RecordStoreWrapper open(String name)
  {
    return new RecordStoreWrapper(name);
  }

  public static void deleteStore(String name)
  {
    removeStore(name, true);
  }

  public static void removeStore(String name, boolean evenInPhoneMode)
  {
    // In phone mode without the override, only FileSupport.get() is called and no record store is
    // deleted.
    if ((!evenInPhoneMode) && (MORANGE.phoneMode))
    {
      FileSupport.get();
      return;
    }
    try
    {
      // Errors such as a missing store are ignored.
      RecordStore.deleteRecordStore(name);
      return;
    }
    catch (Exception e)
    {
    }
  }

  public static void saveRecord(String name, byte[] data)
  {
    saveRecord(name, data, true);
  }

  public static void saveRecord(String name, byte[] data, boolean evenInPhoneMode)
  {
    if ((!evenInPhoneMode) && (MORANGE.phoneMode))
    {
      FileSupport.get();
      return;
    }
    RecordStoreWrapper wrapper;
    (wrapper = open(name)).destroyStore();
    try
    {
      wrapper.addRecord(data);
      return;
    }
    catch (Exception e)
    {
    }
  }

  public static byte[] loadRecord(String name)
  {
    return loadFirstRecord(name, true);
  }

  public static byte[] loadFirstRecord(String name, boolean evenInPhoneMode)
  {
    if ((!evenInPhoneMode) && (MORANGE.phoneMode))
      return FileSupport.get().toBytes();
    RecordStore recordStore = null;
    try
    {
      // The store is opened without creating it, so a missing store gives null.
      recordStore = RecordStore.openRecordStore(StringUtil.truncate(name, 32), false);
    }
    catch (Exception e)
    {
      recordStore = null;
    }
    if (recordStore == null)
      return null;
    byte[] data = null;
    RecordEnumeration records = null;
    try
    {
      records = recordStore.enumerateRecords(null, null, false);
    }
    catch (Exception e)
    {
      records = null;
    }
    if (records == null)
    {
      try
      {
        recordStore.closeRecordStore();
      }
      catch (Exception e)
      {
      }
      return null;
    }
    // Only the first enumerated record is returned; an empty store or a read error gives null.
    if (records.hasNextElement())
      try
      {
        data = records.nextRecord();
      }
      catch (Exception e)
      {
      }
    records.destroy();
    try
    {
      recordStore.closeRecordStore();
    }
    catch (Exception e)
    {
    }
    return data;
  }

  private boolean ensureOpen()
    throws Exception
  {
    // The count goes up before the open check, so every successful call must be matched by one
    // close; a failed open takes the increment back below.
    this.openCount += 1;
    if (isOpen())
      return true;
    try
    {
      this.store = RecordStore.openRecordStore(this.storeName, true);
      return true;
    }
    catch (Exception e)
    {
      this.openCount -= 1;
      logError(e, "openStore", this.storeName);
      throw e;
    }
  }

  public final synchronized boolean tryOpen()
  {
    try
    {
      return ensureOpen();
    }
    catch (Exception e)
    {
      // If opening fails, the store is deleted and opening is tried once more, which loses any
      // stored records.
      destroyStore();
      try
      {
        return ensureOpen();
      }
      catch (Exception e2)
      {
      }
    }
    return false;
  }

  public final synchronized boolean isOpen()
  {
    return this.store != null;
  }

  public final synchronized void close()
  {
    // Closing when nothing is open and the count is zero does nothing; a count that would drop
    // below zero is held at zero.
    if ((this.openCount == 0) && (!isOpen()))
      return;
    this.openCount -= 1;
    if (this.openCount > 0)
      return;
    if (this.openCount < 0)
      this.openCount = 0;
    if (!isOpen())
      return;
    try
    {
      this.store.closeRecordStore();
      // store is set to null only after a successful close, so a failed close leaves the wrapper
      // counted as open.
      this.store = null;
    }
    catch (Exception e)
    {
      logError(e, "closeStore", this.storeName);
    }
  }

  private static void logError(Throwable error, String operation, String detail)
  {
    MORANGE.log(operation + ": " + error + " " + detail);
  }

  public final RecordEnumeration enumerate()
  {
    if (!tryOpen())
      return null;
    RecordEnumeration records = null;
    int i = 0;
    // Up to four attempts are made; each failure deletes and reopens the store before trying
    // again.
    while (i < 4)
    {
      try
      {
        records = this.store.enumerateRecords(null, null, false);
      }
      catch (Exception e)
      {
        logError(e, "enumerateRecords", this.storeName);
        destroyStore();
        tryOpen();
        i++;
        continue;
      }
      break;
    }
    close();
    return records;
  }

  public void destroyStore()
  {
    // Closes repeatedly until the store is actually shut, whatever the count, before it is
    // deleted.
    while (isOpen())
      close();
    try
    {
      RecordStore.deleteRecordStore(this.storeName);
    }
    catch (Exception e)
    {
    }
  }

  public final void appendName(String suffix)
  {
    this.storeName = (this.storeName + "_" + suffix);
    if (this.storeName.length() > 32)
      this.storeName = this.storeName.substring(0, 31);
  }

  public final synchronized int[] getAllRecordIds()
  {
    // This outer open keeps the count above zero, so the close inside enumerate does not shut the
    // store before its records are read.
    if (!tryOpen())
      return null;
    RecordEnumeration records;
    if ((records = enumerate()) == null)
      return null;
    // The array is sized from numRecords; if reading stops early, the remaining slots stay 0.
    int[] ids = new int[records.numRecords()];
    int i = 0;
    try
    {
      while (records.hasNextElement())
      {
        ids[(i++)] = records.nextRecordId();
      }
      records.destroy();
    }
    catch (Exception e)
    {
      logError(e, "getAllRecordIds", this.storeName);
    }
    close();
    return ids;
  }

  public final synchronized byte[] getRecord(int id)
  {
    if (!tryOpen())
      return null;
    byte[] data = null;
    try
    {
      int size;
      // A record of size zero, or a failed allocation, leaves data null.
      if ((size = this.store.getRecordSize(id)) > 0)
        if ((data = StreamUtil.allocate(size)) != null)
          this.store.getRecord(id, data, 0);
    }
    catch (Throwable t)
    {
      logError(t, "getRecord", "id=" + id + ", " + this.storeName);
      close();
      tryOpen();
    }
    close();
    return data;
  }

  public final synchronized int addRecord(byte[] data)
    throws RecordStoreFullException
  {
    // Stores the whole array, starting at offset 0.
    return addRecord(data, 0, data.length);
  }

  public final synchronized int addRecord(byte[] data, int offset, int length)
    throws RecordStoreFullException
  {
    if (!tryOpen())
      return -1;
    int id = -1;
    try
    {
      id = this.store.addRecord(data, offset, length);
    }
    catch (RecordStoreFullException e)
    {
      MORANGE.log("addRecord: " + e + " " + this.storeName);
      // A full store is passed on to the caller; any other error is logged and -1 is returned.
      throw e;
    }
    catch (Exception e)
    {
      logError(e, "addRecord", this.storeName);
      close();
      tryOpen();
    }
    finally
    {
      // The finally block matches the tryOpen above on every path, including the rethrow.
      close();
    }
    return id;
  }
}
