package unnamed;

public final class UrlOpener
  implements Runnable
{
  public Controller session;
  public String url;
  public String label;

  public UrlOpener(Controller paramController, String paramString1, String paramString2)
  {
    session = paramController;
    url = paramString1;
    label = paramString2;
  }

  public final void run() {
    while (!Screen.manager.isReady()) {
      try {
        Thread.sleep(50L);
      } catch (Exception localException) {
      }
    }if (!session.currentPage.isCurrent()) {
      session.currentPage.goForward();
    }
    if (!StringUtil.startsWith(url, "http"))
    {
      url = new StringBuffer().append("http://").append(url).toString();
    }
    session.open(label, url, 1, null);
  }
}
