/*
 * Carries web-service requests and replies over the app connection, and is registered as the
 * packet processor for WebCodec.command. Requests are WebCodec messages sent through the
 * connection or, for uploads, posted over HTTP. Each request stores a context object as a
 * connection attribute under its key. Replies are parsed back into WebCodec records, matched by
 * key to a handler registered in pending, and routed by record type, each branch taking back the
 * stored context. When the connection allows, performance reports (command 42) are sent at request
 * time and at reply time. mailto: and moemail: URLs are redirected into the moapp:moemail handler.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class WebServiceClient
  implements SessionPlugin, PacketListener, UrlSchemeHandler
{
  public static boolean webNoPerfMon = false;
  /**
   * imageQuality indexes this table, so the default index 1 selects 85.
   */
  public static final byte JPEG_QUALITIES[] = { 50, 85, 95 };
  public static int imageQuality;
  public static WebServiceClient instance;
  private MORANGE app;
  private Hashtable pending;

  static
  {
    webNoPerfMon = MORANGE.instance.getPropertyOrDefault("WebNoPerfMon", "0").equals("1");
    // A non-numeric config value makes parseByte throw during class initialisation.
    imageQuality = Byte.parseByte(ConfigStore.getOrDefault("WEB_IMAGE_QUALITY_IDX", "1"));
  }

  public WebServiceClient()
  {
    this.pending = new Hashtable();
    this.app = MORANGE.instance;
    // Registration happens once for each instance, so getInstance keeps a single processor in
    // place; the two getInstance calls make sure those singletons exist.
    MORANGE.instance.connection.receiver.addPacketProcessor(WebCodec.command, this);
    WebLinkHandler.getInstance();
    MessageDispatcher.getInstance();
    ItemListScreen.registerFilter("moemail", this);
  }

  public static synchronized WebServiceClient getInstance()
  {
    if (instance == null)
      instance = new WebServiceClient();
    return instance;
  }

  public final void onConnected()
  {
  }

  public final void onDisconnected()
  {
  }

  public final void onLogin(String username)
  {
    SavedPageIndex.getInstance().setSession(username);
  }

  public final void onStart()
  {
    SavedPageIndex.getInstance().load();
    Vector entries;
    synchronized (entries = SavedPageIndex.getInstance().entries)
    {
      // Every saved page name gets the current time in seconds, under the vector's lock.
      for (int i = 0; i < entries.size(); i++)
        Controller.sessionTimes.put(((PageStoreEntry)entries.elementAt(i)).name, new Integer((int)(System.currentTimeMillis() / 1000L)));
    }
  }

  public static void postUpload(String url, String sessionKey, byte type, Vector args, String key, Object attribute)
  {
    if (StringUtil.isEmpty(url))
      return;
    ServiceMessage message = new WebCodec().set(type, args);
    // Type 3 cancels the download named by the first argument instead of posting anything.
    if (type == 3)
    {
      DownloadThread.cancel((String)args.firstElement());
      return;
    }
    // The context is stored under key before the request is queued, so the reply can take it back.
    MORANGE.instance.connection.putAttribute(key, attribute);
    try
    {
      Hashtable headers = new Hashtable();
      if (!StringUtil.isEmpty(sessionKey))
        headers.put("mrgkie", sessionKey);
      headers.put("Content-Type", "application/octet-stream");
      PacketRecord packet;
      (packet = new PacketRecord()).setString((byte)0, key);
      packet.setInt((byte)0, WebCodec.command);
      packet.child = message;
      DownloadThread.enqueue(new HttpRequestEntry(true, null, key, null, url, "POST", headers, new ByteData(packet.toBytes()), null));
      return;
    }
    catch (Exception e)
    {
      MORANGE.log("WC.SVH: " + e);
    }
  }

  public static void sendCommand(String pageUrl, byte type, Vector args, String key, int mode, Object attribute, boolean perfMon)
  {
    // The time is taken before sending, so the report gives the request's start time.
    long start = System.currentTimeMillis();
    ServiceMessage message = new WebCodec().set(type, args);
    MORANGE.instance.connection.sendCommand(key, WebCodec.command, mode, message, attribute);
    // performance monitoring: report the request start time
    if ((perfMon) && (!webNoPerfMon) && (type != 3) && (MORANGE.instance.connection.perfReports != 0))
    {
      Vector report;
      (report = new Vector()).addElement(key);
      report.addElement(new Byte(type));
      report.addElement(pageUrl);
      report.addElement(new Long(start));
      MORANGE.instance.connection.sendCommand(null, 42, mode, new PerfReport().set((byte)1, report), null);
    }
  }

  public final boolean accept(String url)
  {
    if (StringUtil.startsWith(url, "mailto:"))
    {
      String address;
      // mailto: followed by address A becomes moapp:moemail:MailTo?A; an empty address is
      // rejected.
      if (StringUtil.isEmpty(address = url.substring("mailto:".length())))
        return false;
      return WebLinkHandler.getInstance().accept("moapp:moemail:MailTo?" + address);
    }
    if (StringUtil.startsWith(url, "moemail:"))
      return WebLinkHandler.getInstance().accept("moapp:" + url);
    return false;
  }

  public final void registerPending(String key, Object pending)
  {
    synchronized (this.pending)
    {
      this.pending.put(key, pending);
    }
  }

  public final Object takePending(String key)
  {
    // An empty key finds nothing; a found handler is removed, so only the first reply under a key
    // reaches it.
    if (!StringUtil.isEmpty(key))
      return this.pending.remove(key);
    return null;
  }

  public final void dropPending(Controller controller)
  {
    // Removes every key whose handler is this controller.
    if (controller == null)
      return;
    synchronized (this.pending)
    {
      Enumeration keys = this.pending.keys();
      while (keys.hasMoreElements())
      {
        Object key = keys.nextElement();
        if (this.pending.get(key) == controller)
          this.pending.remove(key);
      }
    }
  }

  public final ServiceMessage parse(int command, InputStream in)
    throws IOException
  {
    // Only WebCodec commands are parsed; others yield null.
    if (command == WebCodec.command)
      return new WebCodec().readFrom(in);
    return null;
  }

  public final void process(String key, ServiceMessage message, int command)
  {
    // Replies that are not valid for the current screen are dropped before their handler is
    // removed.
    if (!StreamUtil.isValidResponse(message, Screen.manager.currentScreen))
      return;
    try
    {
      WebCodec record = (WebCodec)message;
      Object pending = takePending(key);
      Controller controller = null;
      if ((pending instanceof SelectionListener))
      {
        // A selection listener only receives type 9 results; other types are dropped.
        if (record.type == 9)
          ((SelectionListener)pending).onResults(record.children);
        return;
      }
      if ((pending instanceof Controller))
        controller = (Controller)pending;
      // performance monitoring: report the response arrival time
      if ((record.type != 50) && ((controller == null) || (controller.perfMonEnabled)) && (!webNoPerfMon) && (MORANGE.instance.connection.perfReports != 0))
      {
        Vector report;
        (report = new Vector()).addElement(key);
        report.addElement(new Long(System.currentTimeMillis()));
        MORANGE.instance.connection.sendCommand(null, 42, 1, new PerfReport().set((byte)2, report), null);
      }
      Vector values = record.children;
      switch (record.type)
      {
      case 10:
        if (controller != null)
          controller.handleScreen(values, (Screen)this.app.connection.takeAttribute(key));
        break;
      case 1:
      case 2:
        if (controller != null)
          controller.handleBytes(key, (byte[])values.firstElement(), (FormPage)this.app.connection.takeAttribute(key));
        break;
      case 11:
        if (controller != null)
          Controller.handleScriptAnswer(values, (ScriptRequest)this.app.connection.takeAttribute(key));
        break;
      case 12:
        if (controller != null)
          Controller.handleTransferChunk(values, (TransferRequest)this.app.connection.takeAttribute(key));
        break;
      case 14:
        if (controller != null)
          Controller.handleTransferRefused(values, (TransferRequest)this.app.connection.takeAttribute(key));
        break;
      case 9:
        if (controller != null)
          controller.handleForm(key, values, (FormPage)this.app.connection.takeAttribute(key));
        break;
      case 5:
        if (controller != null)
          controller.handleData(values, (DataListener)this.app.connection.takeAttribute(key));
        break;
      case 15:
        TextReceiver receiver;
        // Type 15 needs no controller; the text is the second value.
        if ((receiver = (TextReceiver)this.app.connection.takeAttribute(key)) != null)
        {
          values.elementAt(0);
          receiver.receiveText((String)values.elementAt(1));
        }
        break;
      case 52:
      case 50:
        // Types 50 and 52 always go to the dispatcher, whether or not a handler was found.
        MessageDispatcher.getInstance().dispatch(record);
      }
    }
    catch (Exception e)
    {
      // Exceptions, including failed casts of the stored context, are only logged.
      MORANGE.log("PW: " + e);
    }
  }
}
