package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class WebServiceClient
  implements StringCallback, PacketListener, StringFilter
{
  public static boolean webNoPerfMon = false;
  public static final byte JPEG_QUALITIES[] = { 50, 85, 95 };
  public static int imageQuality;
  public static WebServiceClient instance;
  private MORANGE app;
  private Hashtable pending;

  static
  {
    webNoPerfMon = MORANGE.instance.getPropertyOrDefault("WebNoPerfMon", "0").equals("1");
    imageQuality = Byte.parseByte(ConfigStore.getOrDefault("WEB_IMAGE_QUALITY_IDX", "1"));
  }

  public WebServiceClient()
  {
    this.pending = new Hashtable();
    this.app = MORANGE.instance;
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

  public final void onCancel()
  {
  }

  public final void onReset2()
  {
  }

  public final void onText(String paramString)
  {
    PersistentCache2.getInstance().setSession(paramString);
  }

  public final void onFinish()
  {
    PersistentCache2.getInstance().load();
    Vector localVector;
    synchronized (localVector = PersistentCache2.getInstance().entries)
    {
      for (int i = 0; i < localVector.size(); i++)
        Controller.sessionTimes.put(((ServiceKey)localVector.elementAt(i)).name, new Integer((int)(System.currentTimeMillis() / 1000L)));
    }
  }

  public static void postUpload(String paramString1, String paramString2, byte paramByte, Vector paramVector, String paramString3, Object paramObject)
  {
    if (StringUtil.isEmpty(paramString1))
      return;
    ServiceMessage localRequest2 = new WebCodec().set(paramByte, paramVector);
    if (paramByte == 3)
    {
      DownloadThread.cancel((String)paramVector.firstElement());
      return;
    }
    MORANGE.instance.connection.putAttribute(paramString3, paramObject);
    try
    {
      Hashtable localHashtable = new Hashtable();
      if (!StringUtil.isEmpty(paramString2))
        localHashtable.put("mrgkie", paramString2);
      localHashtable.put("Content-Type", "application/octet-stream");
      PacketRecord localPacketRecord;
      (localPacketRecord = new PacketRecord()).setString((byte)0, paramString3);
      localPacketRecord.setInt((byte)0, WebCodec.command);
      localPacketRecord.child = localRequest2;
      DownloadThread.enqueue(new HttpRequestEntry(true, null, paramString3, null, paramString1, "POST", localHashtable, new ByteData(localPacketRecord.toBytes()), null));
      return;
    }
    catch (Exception localException)
    {
      MORANGE.log("WC.SVH: " + localException);
    }
  }

  public static void sendCommand(String paramString1, byte paramByte, Vector paramVector, String paramString2, int paramInt, Object paramObject, boolean paramBoolean)
  {
    long l = System.currentTimeMillis();
    ServiceMessage localRequest2 = new WebCodec().set(paramByte, paramVector);
    MORANGE.instance.connection.sendCommand(paramString2, WebCodec.command, paramInt, localRequest2, paramObject);
    // performance monitoring: report the request start time
    if ((paramBoolean) && (!webNoPerfMon) && (paramByte != 3) && (MORANGE.instance.connection.perfReports != 0))
    {
      Vector localVector;
      (localVector = new Vector()).addElement(paramString2);
      localVector.addElement(new Byte(paramByte));
      localVector.addElement(paramString1);
      localVector.addElement(new Long(l));
      MORANGE.instance.connection.sendCommand(null, 42, paramInt, new PerfReport().set((byte)1, localVector), null);
    }
  }

  public final boolean accept(String paramString)
  {
    if (StringUtil.startsWith(paramString, "mailto:"))
    {
      String str;
      if (StringUtil.isEmpty(str = paramString.substring("mailto:".length())))
        return false;
      return WebLinkHandler.getInstance().accept("moapp:moemail:MailTo?" + str);
    }
    if (StringUtil.startsWith(paramString, "moemail:"))
      return WebLinkHandler.getInstance().accept("moapp:" + paramString);
    return false;
  }

  public final void registerPending(String paramString, Object paramObject)
  {
    synchronized (this.pending)
    {
      this.pending.put(paramString, paramObject);
    }
  }

  public final Object takePending(String paramString)
  {
    if (!StringUtil.isEmpty(paramString))
      return this.pending.remove(paramString);
    return null;
  }

  public final void unregisterListener(Controller paramController)
  {
    if (paramController == null)
      return;
    synchronized (this.pending)
    {
      Enumeration localEnumeration = this.pending.keys();
      while (localEnumeration.hasMoreElements())
      {
        Object localObject2 = localEnumeration.nextElement();
        Object localObject1;
        if ((localObject1 = this.pending.get(localObject2)) == paramController)
          this.pending.remove(localObject2);
      }
    }
  }

  public final ServiceMessage parse(int paramInt, InputStream paramInputStream)
    throws IOException
  {
    if (paramInt == WebCodec.command)
      return new WebCodec().readFrom(paramInputStream);
    return null;
  }

  public final void process(String paramString, ServiceMessage paramRequest2, int paramInt)
  {
    if (!StreamUtil.isValidResponse(paramRequest2, Screen.manager.displayManager))
      return;
    try
    {
      WebCodec localResponseRecord = (WebCodec)paramRequest2;
      Object localObject1 = takePending(paramString);
      Controller localController = null;
      if ((localObject1 instanceof ResultListener2))
      {
        if (localResponseRecord.type == 9)
          ((ResultListener2)localObject1).onResults(localResponseRecord.children);
        return;
      }
      if ((localObject1 instanceof Controller))
        localController = (Controller)localObject1;
      // performance monitoring: report the response arrival time
      if ((localResponseRecord.type != 50) && ((localController == null) || (localController.perfMonEnabled)) && (!webNoPerfMon) && (MORANGE.instance.connection.perfReports != 0))
      {
        Vector localVector;
        (localVector = new Vector()).addElement(paramString);
        localVector.addElement(new Long(System.currentTimeMillis()));
        MORANGE.instance.connection.sendCommand(null, 42, 1, new PerfReport().set((byte)2, localVector), null);
      }
      Vector localVector1 = localResponseRecord.children;
      switch (localResponseRecord.type)
      {
      case 10:
        if (localController != null)
          localController.handleScreen(localVector1, (Screen)this.app.connection.takeAttribute(paramString));
        break;
      case 1:
      case 2:
        if (localController != null)
          localController.handleBytes(paramString, (byte[])localVector1.firstElement(), (FormPage)this.app.connection.takeAttribute(paramString));
        break;
      case 11:
        if (localController != null)
          Controller.addMenuEntries(localVector1, (MenuEntry)this.app.connection.takeAttribute(paramString));
        break;
      case 12:
        if (localController != null)
          Controller.addEntries(localVector1, (TransferRequest)this.app.connection.takeAttribute(paramString));
        break;
      case 14:
        if (localController != null)
          Controller.removeEntries(localVector1, (TransferRequest)this.app.connection.takeAttribute(paramString));
        break;
      case 9:
        if (localController != null)
          localController.handleForm(paramString, localVector1, (FormPage)this.app.connection.takeAttribute(paramString));
        break;
      case 5:
        if (localController != null)
          localController.handleData(localVector1, (DataListener)this.app.connection.takeAttribute(paramString));
        break;
      case 15:
        TextReceiver localTextReceiver;
        if ((localTextReceiver = (TextReceiver)this.app.connection.takeAttribute(paramString)) != null)
        {
          localVector1.elementAt(0);
          localTextReceiver.receiveText((String)localVector1.elementAt(1));
        }
        break;
      case 52:
      case 50:
        MessageDispatcher.getInstance().dispatch(localResponseRecord);
      }
    }
    catch (Exception localException)
    {
      MORANGE.log("PW: " + localException);
    }
  }
}
