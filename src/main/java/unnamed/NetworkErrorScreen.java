/*
 * Provides one error screen with Retry and Exit, created by tryCreate only when both primary URL
 * properties are present; all four URLs are read once when the class initialises. retry calls the
 * splash screen's navigate with 0 and starts a thread that runs this screen's run. run builds a
 * Controller for the primary URL with refresh and exit commands and opens the primary WAP URL.
 * Failures reach a RetryCallback, which may try the backup URLs.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

public final class NetworkErrorScreen extends ItemListScreen implements Runnable
{
    public static String primaryUrl;
    public static String backupUrl;
    public static String primaryWapUrl;
    public static String backupWapUrl;
    private static NetworkErrorScreen instance;
    private TextBlock messageItem;
    private RowItem retryItem;
    
    /**
     * Returns true if the screen already exists or has just been built, and false when either
     * primary property is empty. retry needs the instance, because it starts a thread on it.
     */
    public synchronized static boolean tryCreate() {
        if (NetworkErrorScreen.instance != null) {
            return true;
        }
        if (StringUtil.isEmpty(NetworkErrorScreen.primaryUrl) || StringUtil.isEmpty(NetworkErrorScreen.primaryWapUrl)) {
            return false;
        }
        NetworkErrorScreen.instance = new NetworkErrorScreen();
        return true;
    }
    
    private NetworkErrorScreen() {
        this.setTitle(Localizer.translate("Network Error"));
        this.addItem(new GroupBox(this, "", -1, true, (byte)1).setClosedState(true));
        this.addItem(this.messageItem = new TextBlock(this, Localizer.translate("NetworkErrorPrompt")));
        this.addItem(new GroupBox(this, "", -1, true, (byte)2).setClosedState(true));
        this.retryItem = new RowItem(this);
        this.retryItem.addAttributes(2);
        this.retryItem.setTitle(Localizer.translate("Retry"));
        this.retryItem.setUrl("-");
        this.addItem(this.retryItem);
    }
    
    public final String getRightSoftKeyLabel() {
        return Localizer.translate("Exit");
    }
    
    public final boolean onRightSoftKey() {
        MORANGE.instance.destroyApp(true);
        return true;
    }
    
    public final String getLeftSoftKeyLabel() {
        return Localizer.translate("Retry");
    }
    
    public final boolean onLeftSoftKey() {
        retry(true);
        return true;
    }
    
    public final boolean navigateTo(final PageItem item) {
        if (item == this.retryItem) {
            retry(true);
            return true;
        }
        return super.navigateTo(item);
    }
    
    // false while the current form's controller is still busy
    private static boolean pageIdle() {
        final Screen current;
        if ((current = Screen.manager.currentScreen) instanceof FormPage && ((FormPage)current).controller.isBusy()) {
            return false;
        }
        return true;
    }
    
    /**
     * Refreshes the prompt with layout paused each time the screen gains focus.
     */
    public final void onFocus() {
        super.enableLayout(false);
        this.messageItem.setText(Localizer.translate("NetworkErrorPrompt"));
        super.enableLayout(true);
    }
    
    /**
     * With force false, the retry is dropped while a FormPage on screen has a busy controller;
     * both callers in this class pass true.
     */
    public static void retry(final boolean force) {
        if (!force && !pageIdle()) {
            return;
        }
        MORANGE.instance.splashScreen.navigate((byte)0);
        // The connection work runs on a new thread, so retry returns at once.
        new Thread(NetworkErrorScreen.instance).start();
    }
    
    public final void run() {
        final Vector vector;
        (vector = new Vector()).addElement(FormPage.refreshCommand);
        vector.addElement(FormPage.exitCommand);
        final Controller controller = new Controller();
        final RetryCallback dataSink = new RetryCallback(this, vector);
        // Only this primary controller sets autoRetry; the backup controller in RetryCallback does
        // not set it.
        controller.autoRetry = true;
        controller.secureMode = false;
        controller.url = NetworkErrorScreen.primaryUrl;
        controller.setSink(dataSink);
        controller.setup(vector, null, true);
        controller.navigate((byte)0, false);
        controller.open(null, NetworkErrorScreen.primaryWapUrl, 0, null);
    }
    
    static {
        // tryCreate checks the primary pair and RetryCallback the backup pair.
        NetworkErrorScreen.primaryUrl = MORANGE.instance.getAppProperty("RMA1");
        NetworkErrorScreen.backupUrl = MORANGE.instance.getAppProperty("RMA2");
        NetworkErrorScreen.primaryWapUrl = MORANGE.instance.getAppProperty("RMW1");
        NetworkErrorScreen.backupWapUrl = MORANGE.instance.getAppProperty("RMW2");
    }
}
