package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Decodes a picture from a stream and scales it down to a maximum width.
 */
public final class ImageDecoder
{
	/** Progress/cancel hook of the image loader. */
	public StreamProgressListener marker;

	/** Progress box of the screen that waits for the picture. */
	public Object menu;

	public ImageDecoder()
	{
	}

	/**
	 * Decodes the picture in `in`, scaled to maxWidth (-1 = no scaling); null on failure.
	 */
	public Image decode(final InputStream in, final int maxWidth)
	{
		return this.decode(in, maxWidth, false, null);
	}

	/**
	 * As decode(in, maxWidth); when out is not null, the picture's bytes are also written to out.
	 */
	public Image decode(final InputStream in, final int maxWidth, final boolean flag, final ByteArrayOutputStream out)
	{
		try {
			Image image;
			if (out == null) {
				image = Image.createImage(in);
			} else {
				final ByteArrayOutputStream data = new ByteArrayOutputStream();
				final byte[] chunk = new byte[4096];
				int n;
				while ((n = in.read(chunk, 0, chunk.length)) > 0) {
					data.write(chunk, 0, n);
				}
				final byte[] bytes = data.toByteArray();
				image = Image.createImage(bytes, 0, bytes.length);
				out.write(bytes, 0, bytes.length);
			}
			if (maxWidth > 0) {
				image = StreamUtil.scaleImage(image, maxWidth);
			}
			return image;
		} catch (IOException e) {
			return null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
