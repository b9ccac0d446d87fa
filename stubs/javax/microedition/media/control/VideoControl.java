package javax.microedition.media.control;

import javax.microedition.media.MediaException;

/**
 * Compile-time stand-in for the camera viewfinder control of MMAPI (JSR-135), which the MicroEmulator jar lacks;
 * not the real API. Only the members CameraProvider calls. On a phone the platform's class is used.
 */
public interface VideoControl extends GUIControl {
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

    void setVisible(boolean visible);

    byte[] getSnapshot(String imageType) throws MediaException;
}
