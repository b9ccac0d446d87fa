package unnamed;

public abstract interface MessageSink
{
  public abstract void deliver(String paramString1, String paramString2, String paramString3, String paramString4, String paramString5);

  public abstract boolean tryDeliver(String paramString1, String paramString2, String paramString3, String paramString4, String paramString5);
}
