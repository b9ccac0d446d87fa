/*
 * Shows one image on a scrollable canvas and can offer to save its raw bytes through the file
 * support. Content arrives either through setImage, which also brings the screen forward, or
 * through onData, which decodes received bytes and keeps them, with their name, for saving. Key
 * presses and touch drags both go through scrollTo, which clamps the offsets to the image size.
 * paintContent draws the visible region, or a loading message until a real image is set.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A generic image viewer with scrolling and support for saving images to a file.
 */
public final class ImageViewer extends Screen implements CommandListener, FileCallback, DataListener {
    private Command saveCommand;
    private Command backCommand;
    private Image image;
    /**
     * Raw bytes of the image; Save is offered only while these are present.
     */
    public byte[] imageData;
    public String imageName;
    /**
     * offsetX and offsetY are the top-left corner of the visible region, in image pixels;
     * scrollStep is how far one key press scrolls.
     */
    public int offsetX, offsetY, imageWidth, imageHeight, scrollStep;
    /**
     * Flips on each readChunk call, so successive calls alternate between the data and null.
     */
    private boolean toggled = false;
    /**
     * Last touch point, or -1 while no finger is down.
     */
    private int touchX = -1;
    private int touchY = -1;
    private String loadingText = Localizer.translate("Loading")+"...";

    public ImageViewer() {
        scrollStep = 10;
        saveCommand = new MenuCommand("Save", Command.SCREEN, 2);
        backCommand = new MenuCommand("Back", Command.BACK, 3);
        setCommandListener(this);
    }

    private void resetOffset() {
        offsetX = 0;
        offsetY = 0;
        imageWidth = 0;
        imageHeight = 0;
    }

    public final void setImage(String title, Image i) {
        resetOffset();
        setTitle(title);
        // A null image leaves the viewer reset but does not bring it forward.
        if (i == null) return;
        applyImage(i);
        goForward();
    }

    private void applyImage(Image i) {
        image = i;
        imageWidth = image.getWidth();
        imageHeight = image.getHeight();
        refresh();
    }

    public final Vector getItemsList() {
        Vector c = new Vector();
        // Save needs the app-wide saveImage setting, retained bytes and file support on the
        // device.
        if (MORANGE.instance.saveImage && imageData != null) {
            if (FileSupport.isSupported()) {
                insertCommandByPriority(c, saveCommand);
            }
        }
        insertCommandByPriority(c, backCommand);
        return c;
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == backCommand) {
            goBack();
            return;
        } else if (c == saveCommand) {
            TransferCallback fs;
            if ((fs = FileSupport.get()) != null) {
                // Asks for a save target using the stored name and byte count; this viewer is the
                // callback that supplies the bytes through readChunk.
                fs.requestConnection(this, imageName, imageData.length, null);
            }
            return;
        }
    }

    /**
     * Alternately returns the image data and null on successive calls.
     */
    public final byte[] readChunk(int offset, int maxLength, Object lock, int[] size) {
        // offset and maxLength are ignored: the first call of each pair returns all the bytes and
        // the next returns null.
        toggled = !toggled;
        return (toggled ? imageData : null);
    }

    public final void onPick(FileEntry entry) {}
    public final void onResult(String url, String path, byte status) {}
    public final byte writeChunk(String key, String id, String fileName, int totalSize, int offset, byte[] data, Object lock) {
        return 0;
    }
    public final void onPickBytes(FileEntry entry) {}
    public final boolean needsTitle() {
        return false;
    }

    public final void goBack() {
        // Drops the image reference when leaving the screen.
        image = null;
        super.goBack();
    }

    public final void handlePress(int x, int y) {
        touchX = x;
        touchY = y;
    }

    public final void handleRelease(int x, int y) {
        touchX = -1;
        touchY = -1;
    }

    public final void handleDrag(int x, int y) {
        if (touchX != -1 && touchY != -1) {
            // The view moves opposite to the finger. Dragging from y 100 to y 80 adds 20 to
            // offsetY.
            scrollTo(offsetX+(touchX-(x)),offsetY+(touchY-(y)));
        }
        touchX = x;
        touchY = y;
    }

    private void scrollTo(int x, int y) {
        // Example: an image 500 pixels high in a 300-pixel area allows offsetY up to 200, so a
        // request of 250 becomes 200. When the image is smaller than the area the upper bound is
        // negative, and the offset ends at 0.
        int drawHeight = screenHeight-getContentOffset();
        if (y > imageHeight-drawHeight) y = imageHeight-drawHeight;
        if (x > imageWidth-screenWidth) x = imageWidth-screenWidth;
        if (y < 0) y = 0;
        if (x < 0) x = 0;

        this.offsetX = x;
        this.offsetY = y;
        refresh();
    }

    public final boolean handleKeyEvent(int keyCode) {
        int command = mapKey(keyCode);
        if (command == Canvas.DOWN) {
            scrollTo(offsetX, offsetY+scrollStep);
        } else if (command == Canvas.UP) {
            scrollTo(offsetX, offsetY-scrollStep);
        } else if (command == Canvas.RIGHT) {
            scrollTo(offsetX+scrollStep, offsetY);
        } else if (command == Canvas.LEFT) {
            scrollTo(offsetX-scrollStep, offsetY);
        } else {
            return false;
        }
        return true;
    }

    public final void paintContent(Graphics g) {
        int drawWidth = screenWidth;
        int drawHeight = screenHeight-getContentOffset();

        g.setFont(font);
        super.paintTitle(g);

        Image i = this.image;
        // The default icon counts as not loaded, so a placeholder image still shows the loading
        // text.
        boolean finished = (i != null && i != Icons.defaultIcon);
        if (!finished) {
            // write the loading title since the image has not been loaded yet
            String str = loadingText;
            Font f = Icons.loadingFont;
            g.setColor(0x222222);
            g.setFont(f);
            g.drawString(str, (screenWidth-f.stringWidth(str))/2, (screenHeight-f.getHeight())/2, 0);
            return;
        }

        int drawImageWidth = Math.min(imageWidth, drawWidth);
        int drawImageHeight = Math.min(imageHeight, drawHeight);
        // An image narrower than the area is centred: one 100 pixels wide on a 240-pixel screen
        // gives drawX 70. Wider images start at 0 and are cropped by the offsets.
        int drawX = (imageWidth >= drawWidth ? 0 : (drawWidth-imageWidth)/2);
        int contentOffset = getContentOffset();
        int drawY = (imageHeight >= drawHeight ? 0 : Math.abs(drawHeight-imageHeight)/2);

        g.drawRegion(i, offsetX, offsetY, drawImageWidth, drawImageHeight, 0, drawX, contentOffset+drawY, 0);
    }

    public final void onData(String name, byte data[]) {
        Image i = ImageLoader.createImageSafe(data, 0, data.length);
        imageName = name;
        imageData = data;
        applyImage(i);
    }

    public final boolean isReady() {
        // Reports ready only while the viewer is not the current screen.
        if (!isCurrent()) return true;
        return false;
    }
}
