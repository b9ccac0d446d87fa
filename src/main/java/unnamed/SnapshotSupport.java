package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import Main.MORANGE;

/**
 * Camera snapshots and picture picking. The camera provider (CameraProvider, MMAPI video capture) is loaded
 * only where the platform reports video capture; pictures can always be picked from files (FileConnection).
 */
public final class SnapshotSupport {
    private static final String[] PICTURE_FILES = {"*.jpg", "*.jpeg", "*.png", "*.gif"};
    private static SnapshotProvider provider;
    private static boolean loaded;

    public static synchronized SnapshotProvider getSnapshotProvider() {
        if (!loaded) {
            loaded = true;
            try {
                if ("true".equals(MORANGE.getSystemProperty("supports.video.capture"))) {
                    Class.forName("javax.microedition.media.control.VideoControl");
                    provider = (SnapshotProvider) Class.forName("unnamed.CameraProvider").newInstance();
                }
            } catch (Throwable e) {
                MORANGE.log("SS: " + e);
                provider = null;
            }
        }
        return provider;
    }

    public static boolean isSnapshotSupported() {
        return getSnapshotProvider() != null;
    }

    /** A picture can be had for pick(): from the camera or from a picture file. */
    public static boolean isSupported() {
        return isSnapshotSupported() || FileSupport.isSupported();
    }

    /** Encoding of snapshots, also their file-name extension. */
    public static String getSnapshotFormat() {
        return "jpg";
    }

    /**
     * Gets a picture for the listener: from the camera (ImageLoadListener.onImageReady) or from a file
     * (FileCallback.onPick); asks which when both are possible.
     */
    public static void pick(final Object listener) {
        final SnapshotProvider camera = listener instanceof ImageLoadListener ? getSnapshotProvider() : null;
        final TransferCallback files = listener instanceof FileCallback && FileSupport.isSupported()
                ? FileSupport.get() : null;
        if (camera != null && files != null) {
            final Command cameraCommand = new MenuCommand("Camera", Command.SCREEN, 1);
            final Command fileCommand = new MenuCommand("Picture File", Command.SCREEN, 2);
            Vector commands = new Vector();
            commands.addElement(cameraCommand);
            commands.addElement(fileCommand);
            commands.addElement(new MenuCommand("Cancel", Command.BACK, 3));
            Screen.manager.currentScreen.showChoiceBox(Localizer.translate("Please select"),
                    new CommandListener() {
                        public final void commandAction(Command c, Displayable d) {
                            Screen.manager.currentScreen.dismissModalBox();
                            if (c == cameraCommand) {
                                camera.openViewfinder((ImageLoadListener) listener);
                            } else if (c == fileCommand) {
                                files.pickFile((FileCallback) listener, PICTURE_FILES, 1);
                            }
                        }
                    }, commands, 0);
        } else if (camera != null) {
            camera.openViewfinder((ImageLoadListener) listener);
        } else if (files != null) {
            files.pickFile((FileCallback) listener, PICTURE_FILES, 1);
        } else {
            Screen.manager.currentScreen.showMessageBox(
                    Localizer.translate("Your device does not support this function."), 1);
        }
    }
}
