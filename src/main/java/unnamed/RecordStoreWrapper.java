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

  public RecordStoreWrapper(String paramString)
  {
    this.storeName = StringUtil.truncate(paramString, 32);
    this.openCount = 0;
  }

  private static RecordStoreWrapper open(String paramString)
  {
    return new RecordStoreWrapper(paramString);
  }

  public static void deleteStore(String paramString)
  {
    removeStore(paramString, true);
  }

  public static void removeStore(String paramString, boolean paramBoolean)
  {
    if ((!paramBoolean) && (MORANGE.phoneMode))
    {
      FileSupport.get();
      return;
    }
    try
    {
      RecordStore.deleteRecordStore(paramString);
      return;
    }
    catch (Exception localException)
    {
    }
  }

  public static void saveRecord(String paramString, byte[] paramArrayOfByte)
  {
    saveRecord(paramString, paramArrayOfByte, true);
  }

  public static void saveRecord(String paramString, byte[] paramArrayOfByte, boolean paramBoolean)
  {
    if ((!paramBoolean) && (MORANGE.phoneMode))
    {
      FileSupport.get();
      return;
    }
    RecordStoreWrapper localWrapper;
    (localWrapper = open(paramString)).destroyStore();
    try
    {
      localWrapper.addRecord(paramArrayOfByte);
      return;
    }
    catch (Exception localException)
    {
    }
  }

  public static byte[] loadRecord(String paramString)
  {
    return loadFirstRecord(paramString, true);
  }

  public static byte[] loadFirstRecord(String paramString, boolean paramBoolean)
  {
    if ((!paramBoolean) && (MORANGE.phoneMode))
      return FileSupport.get().toBytes();
    RecordStore localRecordStore = null;
    try
    {
      localRecordStore = RecordStore.openRecordStore(StringUtil.truncate(paramString, 32), false);
    }
    catch (Exception localException)
    {
      localRecordStore = null;
    }
    if (localRecordStore == null)
      return null;
    byte[] arrayOfByte = null;
    RecordEnumeration localRecordEnumeration = null;
    try
    {
      localRecordEnumeration = localRecordStore.enumerateRecords(null, null, false);
    }
    catch (Exception localException1)
    {
      localRecordEnumeration = null;
    }
    if (localRecordEnumeration == null)
    {
      try
      {
        localRecordStore.closeRecordStore();
      }
      catch (Exception localException2)
      {
      }
      return null;
    }
    if (localRecordEnumeration.hasNextElement())
      try
      {
        arrayOfByte = localRecordEnumeration.nextRecord();
      }
      catch (Exception localException3)
      {
      }
    localRecordEnumeration.destroy();
    try
    {
      localRecordStore.closeRecordStore();
    }
    catch (Exception localException4)
    {
    }
    return arrayOfByte;
  }

  private boolean ensureOpen()
    throws Exception
  {
    this.openCount += 1;
    if (isOpen())
      return true;
    try
    {
      this.store = RecordStore.openRecordStore(this.storeName, true);
      return true;
    }
    catch (Exception localException)
    {
      this.openCount -= 1;
      logError(localException, "openStore", this.storeName);
      throw localException;
    }
  }

  public final synchronized boolean tryOpen()
  {
    try
    {
      return ensureOpen();
    }
    catch (Exception localException1)
    {
      destroyStore();
      try
      {
        return ensureOpen();
      }
      catch (Exception localException2)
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
      this.store = null;
    }
    catch (Exception localException)
    {
      logError(localException, "closeStore", this.storeName);
    }
  }

  private static void logError(Throwable paramThrowable, String paramString1, String paramString2)
  {
    MORANGE.log(paramString1 + ": " + paramThrowable + " " + paramString2);
  }

  public final RecordEnumeration enumerate()
  {
    if (!tryOpen())
      return null;
    Object localObject = null;
    int i = 0;
    while (i < 4)
    {
      try
      {
        localObject = this.store.enumerateRecords(null, null, false);
      }
      catch (Exception localException)
      {
        logError(localException, "enumerateRecords", this.storeName);
        destroyStore();
        tryOpen();
        i++;
        continue;
      }
      break;
    }
    close();
    return (RecordEnumeration)localObject;
  }

  public void destroyStore()
  {
    while (isOpen())
      close();
    try
    {
      RecordStore.deleteRecordStore(this.storeName);
    }
    catch (Exception localException)
    {
    }
  }

  public final void appendName(String paramString)
  {
    this.storeName = (this.storeName + "_" + paramString);
    if (this.storeName.length() > 32)
      this.storeName = this.storeName.substring(0, 31);
  }

  public final synchronized int[] getAllRecordIds()
  {
    if (!tryOpen())
      return null;
    RecordEnumeration localRecordEnumeration;
    if ((localRecordEnumeration = enumerate()) == null)
      return null;
    int[] arrayOfInt = new int[localRecordEnumeration.numRecords()];
    int i = 0;
    try
    {
      while (localRecordEnumeration.hasNextElement())
      {
        int j = localRecordEnumeration.nextRecordId();
        arrayOfInt[(i++)] = j;
      }
      localRecordEnumeration.destroy();
    }
    catch (Exception localException)
    {
      logError(localException, "getAllRecordIds", this.storeName);
    }
    close();
    return arrayOfInt;
  }

  public final synchronized byte[] getRecord(int paramInt)
  {
    if (!tryOpen())
      return null;
    byte[] arrayOfByte = null;
    try
    {
      int i;
      if ((i = this.store.getRecordSize(paramInt)) > 0)
        if ((arrayOfByte = StreamUtil.allocate(i)) != null)
          this.store.getRecord(paramInt, arrayOfByte, 0);
    }
    catch (Throwable localThrowable)
    {
      logError(localThrowable, "getRecord", "id=" + paramInt + ", " + this.storeName);
      close();
      tryOpen();
    }
    close();
    return arrayOfByte;
  }

  public final synchronized int addRecord(byte[] paramArrayOfByte)
    throws RecordStoreFullException
  {
    return addRecord(paramArrayOfByte, 0, paramArrayOfByte.length);
  }

  public final synchronized int addRecord(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
    throws RecordStoreFullException
  {
    if (!tryOpen())
      return -1;
    int i = -1;
    try
    {
      i = this.store.addRecord(paramArrayOfByte, paramInt1, paramInt2);
    }
    catch (RecordStoreFullException localRecordStoreFullException)
    {
      MORANGE.log("addRecord: " + localRecordStoreFullException + " " + this.storeName);
      throw localRecordStoreFullException;
    }
    catch (Exception localException)
    {
      logError(localException, "addRecord", this.storeName);
      close();
      tryOpen();
    }
    finally
    {
      close();
    }
    return i;
  }
}
