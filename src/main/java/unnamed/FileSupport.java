/*
 * Decides whether the device offers file connections and lazily creates one shared
 * TransferCallback for them. isSupported only checks that the FileConnection version system
 * property is non-empty. getInstance probes for the FileConnection class and then loads an
 * implementation by name, choosing it by whether MORANGE.phone is set.
 */
package unnamed;

import Main.MORANGE;

public final class FileSupport {
    private static TransferCallback instance;

    public static boolean isSupported() {
        String version = MORANGE.getSystemProperty("microedition.io.file.FileConnection.version");
        if (!StringUtil.isEmpty(version)) {
            return true;
        }
        return false;
    }

    public static TransferCallback get() {
        return FileSupport.getInstance(false);
    }

    /**
     * Synchronized so at most one instance is created. If loading fails, instance stays null, so
     * each later call tries again, and the message box appears only when showErrors is true.
     */
    public synchronized static TransferCallback getInstance(boolean showErrors) {
        if (instance == null) {
            try {
                Class.forName("javax.microedition.io.file.FileConnection");
                if (MORANGE.phone != null) {
                    instance = (TransferCallback)Class.forName("j.FCMgrImplBB").newInstance();
                } else {
                    instance = (TransferCallback)Class.forName("unnamed.LocalFileBrowser").newInstance();
                }
            }
            catch (Throwable e) {
                instance = null;
                if (showErrors) {
                    Screen.manager.currentScreen.showMessageBox(Localizer.translate("Your device does not support this function."), 1);
                }
            }
        }
        return instance;
    }
}
