/*
 * Opens a URL in the controller once the screen manager is ready, polling every 50 ms, and moves
 * the controller's page forward first if it is not current.
 */
package unnamed;

public final class UrlOpener
  implements Runnable
{
  public Controller controller;
  public String url;
  public String label;

  public UrlOpener(Controller controller, String url, String label)
  {
    this.controller = controller;
    this.url = url;
    this.label = label;
  }

  public final void run() {
    while (!Screen.manager.isReady()) {
      try {
        Thread.sleep(50L);
      } catch (Exception localException) {
      }
    }if (!controller.currentPage.isCurrent()) {
      controller.currentPage.goForward();
    }
    if (!StringUtil.startsWith(url, "http"))
    {
      url = new StringBuffer().append("http://").append(url).toString();
    }
    controller.open(label, url, 1, null);
  }
}
