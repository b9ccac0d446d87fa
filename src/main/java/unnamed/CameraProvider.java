package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import Main.MORANGE;

/**
 * Camera of the phone through MMAPI video capture (loaded by SnapshotSupport). Shows the viewfinder,
 * "Capture" takes a snapshot at the chosen resolution (ConfigStore CAMERA_RESOLUTION).
 */
public final class CameraProvider extends Canvas implements SnapshotProvider, CommandListener {
    private static final String[] RESOLUTIONS = {"160x120", "320x240", "640x480"};
    private final Command captureCommand = new Command(Localizer.translate("Capture"), Command.OK, 1);
    private final Command backCommand = new Command(Localizer.translate("Back"), Command.BACK, 2);
    private Player player;
    private VideoControl video;
    private ImageLoadListener listener;
    private Displayable previous;

    public CameraProvider() {
        addCommand(this.captureCommand);
        addCommand(this.backCommand);
        setCommandListener(this);
    }

    private static int resolution() {
        return StringUtil.parseInt(ConfigStore.getOrDefault("CAMERA_RESOLUTION", "1"), 10, 1);
    }

    public final String getResolution() {
        return RESOLUTIONS[resolution()];
    }

    /** Lets the user choose the snapshot resolution. */
    public final void chooseResolution() {
        final Vector commands = new Vector();
        for (int i = 0; i < RESOLUTIONS.length; i++) {
            commands.addElement(new MenuCommand(RESOLUTIONS[i], Command.SCREEN, i));
        }
        Screen.manager.currentScreen.showChoiceBox(Localizer.translate("Camera Resolution"),
                new CommandListener() {
                    public final void commandAction(Command c, Displayable d) {
                        Screen.manager.currentScreen.dismissModalBox();
                        int index = commands.indexOf(c);
                        if (index >= 0) {
                            ConfigStore.put("CAMERA_RESOLUTION", String.valueOf(index));
                            ((ItemListScreen) Screen.manager.currentScreen).relayout();
                        }
                    }
                }, commands, 0);
    }

    /** Opens the viewfinder; the snapshot goes to listener.onImageReady. */
    public final boolean openViewfinder(ImageLoadListener listener) {
        try {
            this.listener = listener;
            this.player = Manager.createPlayer("capture://video");
            this.player.realize();
            this.video = (VideoControl) this.player.getControl("VideoControl");
            this.video.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
            this.video.setDisplayFullScreen(true);
            this.video.setVisible(true);
            this.previous = MORANGE.instance.display.getCurrent();
            MORANGE.instance.display.setCurrent(this);
            this.player.start();
            return true;
        } catch (Throwable e) {
            MORANGE.log("CP: " + e);
            close();
            Screen.manager.currentScreen.showMessageBox(Localizer.translate("Snapshot not permitted by phone"), 1);
            return false;
        }
    }

    protected final void paint(Graphics g) {
    }

    public final void commandAction(Command c, Displayable d) {
        byte[] data = null;
        if (c == this.captureCommand) {
            String size = RESOLUTIONS[resolution()];
            try {
                data = this.video.getSnapshot("encoding=jpeg&width=" + size.substring(0, size.indexOf('x'))
                        + "&height=" + size.substring(size.indexOf('x') + 1));
            } catch (Throwable e) {
                MORANGE.log("CP.S: " + e);
            }
        }
        close();
        if (data != null && !this.listener.isDone()) {
            this.listener.onImageReady(data, Image.createImage(data, 0, data.length),
                    StreamUtil.newId() + "." + SnapshotSupport.getSnapshotFormat());
        }
    }

    private void close() {
        if (this.player != null) {
            this.player.close();
            this.player = null;
        }
        if (this.previous != null) {
            MORANGE.instance.display.setCurrent(this.previous);
            this.previous = null;
        }
    }
}
