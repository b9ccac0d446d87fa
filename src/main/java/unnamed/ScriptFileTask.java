package unnamed;

import java.util.Vector;

/**
 * A page script's file.selectOne, file.uploadOne or file.downloadOne: the chunks go through the page's Controller,
 * the result is handed back to the script at respIndex.
 */
public final class ScriptFileTask
  implements FileCallback
{
  private String url;
  private ScriptRunner script;
  private int respIndex;
  private Controller controller;
  private boolean asJson;

  public ScriptFileTask()
  {
    this.asJson = false;
  }

  public static void selectOne(Controller controller, ScriptRunner script, int respIndex, String[] extensions, int selectMode)
  {
    TransferCallback files;
    if ((files = FileSupport.getInstance(true)) != null)
    {
      ScriptFileTask task;
      (task = new ScriptFileTask()).controller = controller;
      task.script = script;
      task.respIndex = respIndex;
      files.pickFile(task, extensions, selectMode);
    }
  }

  public static void uploadOne(Controller controller, String filePath, String url, ScriptRunner script, int respIndex)
  {
    TransferCallback files;
    if ((files = FileSupport.getInstance(true)) != null)
    {
      ScriptFileTask task;
      (task = new ScriptFileTask()).url = url;
      task.controller = controller;
      task.script = script;
      task.respIndex = respIndex;
      files.uploadFile(task, url, 0, filePath);
    }
  }

  public static void downloadOne(Controller controller, String url, String fileName, ScriptRunner script, int respIndex, boolean asJson)
  {
    TransferCallback files;
    if ((files = FileSupport.getInstance(true)) != null)
    {
      ScriptFileTask task;
      (task = new ScriptFileTask()).url = url;
      task.controller = controller;
      task.script = script;
      task.respIndex = respIndex;
      task.asJson = asJson;
      files.requestConnection(task, fileName, -1, null);
    }
  }

  public final byte[] readChunk(int offset, int maxLength, Object lock, int[] size)
  {
    Vector args;
    (args = new Vector()).addElement(this.url);
    args.addElement(new Integer(offset));
    args.addElement(new Integer(maxLength));
    TransferRequest request = new TransferRequest(this.url, args, lock);
    synchronized (lock)
    {
      this.controller.enqueue(request);
      try
      {
        lock.wait();
      }
      catch (Exception e) {}
    }
    size[0] = request.totalSize;
    if (request.code == 0)
      return request.data;
    return null;
  }

  public final byte writeChunk(String key, String id, String fileName, int totalSize, int offset, byte[] data, Object lock)
  {
    Vector args;
    (args = new Vector()).addElement(key);
    args.addElement(id);
    args.addElement(fileName);
    args.addElement(new Integer(totalSize));
    args.addElement(new Integer(offset));
    args.addElement(data);
    TransferRequest request = new TransferRequest(key, args, lock);
    synchronized (lock)
    {
      this.controller.enqueue(request);
      try
      {
        lock.wait();
      }
      catch (Exception e) {}
    }
    return request.code;
  }

  public final boolean needsTitle()
  {
    return false;
  }

  public final void onPick(FileEntry entry)
  {
    this.script.jumpToEnd();
    this.script.state.position = this.respIndex;
    JsonObject result;
    (result = new JsonObject()).put("path", entry.getFullPath());
    result.put("name", entry.name);
    result.put("size", new Integer(entry.size));
    result.put("lastModified", Long.toString(entry.modified));
    this.script.state.strings[0] = result.toString();
    this.script.run();
  }

  public final void onResult(String path, String name, byte status)
  {
    this.script.jumpToEnd();
    this.script.state.position = this.respIndex;
    if (this.asJson)
    {
      JsonObject result;
      (result = new JsonObject()).put("url", this.url);
      result.put("path", path);
      result.put("name", name);
      result.put("status", new Integer(status));
      this.script.state.strings[0] = result.toString();
    }
    else
    {
      this.script.state.strings[0] = this.url;
      this.script.state.ints[0] = status;
    }
    this.script.run();
  }

  public final void onPickBytes(FileEntry entry)
  {
  }
}
