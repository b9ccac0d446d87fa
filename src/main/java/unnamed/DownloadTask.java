package unnamed;

import java.util.Vector;

public final class DownloadTask
  implements FileCallback
{
  private String url;
  private ScriptRunner handler;
  private int index;
  private Controller queue;
  private boolean asJson;

  public DownloadTask()
  {
    this.asJson = false;
  }

  public static void enqueueMulti(Controller paramController, ScriptRunner paramScriptRunner, int paramInt1, String[] paramArrayOfString, int paramInt2)
  {
    TransferCallback localTransferCallback;
    if ((localTransferCallback = FileSupport.getInstance(true)) != null)
    {
      DownloadTask localTask;
      (localTask = new DownloadTask()).queue = paramController;
      localTask.handler = paramScriptRunner;
      localTask.index = paramInt1;
      localTransferCallback.pickFile(localTask, paramArrayOfString, paramInt2);
    }
  }

  public static void enqueueDownload(Controller paramController, String paramString1, String paramString2, ScriptRunner paramScriptRunner, int paramInt)
  {
    TransferCallback localTransferCallback;
    if ((localTransferCallback = FileSupport.getInstance(true)) != null)
    {
      DownloadTask localTask;
      (localTask = new DownloadTask()).url = paramString2;
      localTask.queue = paramController;
      localTask.handler = paramScriptRunner;
      localTask.index = paramInt;
      localTransferCallback.uploadFile(localTask, paramString2, 0, paramString1);
    }
  }

  public static void enqueueRequest(Controller paramController, String paramString1, String paramString2, ScriptRunner paramScriptRunner, int paramInt, boolean paramBoolean)
  {
    TransferCallback localTransferCallback;
    if ((localTransferCallback = FileSupport.getInstance(true)) != null)
    {
      DownloadTask localTask;
      (localTask = new DownloadTask()).url = paramString1;
      localTask.queue = paramController;
      localTask.handler = paramScriptRunner;
      localTask.index = paramInt;
      localTask.asJson = paramBoolean;
      localTransferCallback.requestConnection((FileCallback)localTask, paramString2, -1, (Object[])null);
    }
  }

  public final byte[] readChunk(int paramInt1, int paramInt2, Object paramObject, int[] paramArrayOfInt)
  {
    Vector localVector;
    (localVector = new Vector()).addElement(this.url);
    localVector.addElement(new Integer(paramInt1));
    localVector.addElement(new Integer(paramInt2));
    TransferRequest localRequest = new TransferRequest(this.url, localVector, paramObject);
    synchronized (paramObject)
    {
      this.queue.enqueue(localRequest);
      try
      {
        paramObject.wait();
      }
      catch (Exception localException) {}
    }
    paramArrayOfInt[0] = localRequest.totalSize;
    if (localRequest.code == 0)
      return localRequest.data;
    return null;
  }

  public final byte writeChunk(String paramString1, String paramString2, String paramString3, int paramInt1, int paramInt2, byte[] paramArrayOfByte, Object paramObject)
  {
    Vector localVector;
    (localVector = new Vector()).addElement(paramString1);
    localVector.addElement(paramString2);
    localVector.addElement(paramString3);
    localVector.addElement(new Integer(paramInt1));
    localVector.addElement(new Integer(paramInt2));
    localVector.addElement(paramArrayOfByte);
    TransferRequest localRequest = new TransferRequest(paramString1, localVector, paramObject);
    synchronized (paramObject)
    {
      this.queue.enqueue(localRequest);
      try
      {
        paramObject.wait();
      }
      catch (Exception localException) {}
    }
    return localRequest.code;
  }

  public final boolean needsTitle()
  {
    return false;
  }

  public final void onPick(FileEntry paramFileEntry)
  {
    this.handler.jumpToEnd();
    this.handler.state.position = this.index;
    JsonObject localJsonObject;
    (localJsonObject = new JsonObject()).put("path", paramFileEntry.getFullPath());
    localJsonObject.put("name", paramFileEntry.name);
    localJsonObject.put("size", new Integer(paramFileEntry.size));
    localJsonObject.put("lastModified", Long.toString(paramFileEntry.modified));
    this.handler.state.strings[0] = localJsonObject.toString();
    this.handler.run();
  }

  public final void onResult(String paramString1, String paramString2, byte paramByte)
  {
    this.handler.jumpToEnd();
    this.handler.state.position = this.index;
    if (this.asJson)
    {
      JsonObject localJsonObject;
      (localJsonObject = new JsonObject()).put("url", this.url);
      localJsonObject.put("path", paramString1);
      localJsonObject.put("name", paramString2);
      localJsonObject.put("status", new Integer(paramByte));
      this.handler.state.strings[0] = localJsonObject.toString();
    }
    else
    {
      this.handler.state.strings[0] = this.url;
      this.handler.state.ints[0] = paramByte;
    }
    this.handler.run();
  }

  public final void onPickBytes(FileEntry paramFileEntry)
  {
  }
}
