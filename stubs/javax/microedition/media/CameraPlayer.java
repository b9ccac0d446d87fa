/*
 * Stand-in for the phone's camera (see Manager): a capture player with a viewfinder control whose snapshot is the
 * next picture file of a folder, in name order (round), the bytes as they are in the file.
 */
package javax.microedition.media;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.media.control.VideoControl;

import org.microemu.midp.media.BasicPlayer;

final class CameraPlayer extends BasicPlayer implements VideoControl {
    private static int shots;
    private final File folder;

    CameraPlayer(File folder) {
        this.folder = folder;
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    public Control getControl(String type) {
        return "VideoControl".equals(type) || "javax.microedition.media.control.VideoControl".equals(type) ? this : null;
    }

    public String getContentType() {
        return "image/jpeg";
    }

    public void close() {
        setState(CLOSED);
    }

    public Object initDisplayMode(int mode, Object arg) {
        return null;
    }

    public void setDisplayFullScreen(boolean fullScreenMode) {
    }

    public void setVisible(boolean visible) {
    }

    public byte[] getSnapshot(String imageType) throws MediaException {
        File[] pictures = folder.listFiles();
        if (pictures == null || pictures.length == 0) {
            throw new MediaException("no picture in " + folder);
        }
        Arrays.sort(pictures);
        try {
            return Files.readAllBytes(pictures[shots++ % pictures.length].toPath());
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
    }
}
