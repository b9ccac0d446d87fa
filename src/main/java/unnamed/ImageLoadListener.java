/*
 * Callback that receives a loaded image's bytes, decoded Image and file name.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public interface ImageLoadListener {
   boolean isDone();

   void onImageReady(byte[] data, Image image, String fileName);
}
