/*
 * Turns byte arrays into LCDUI images. PNG data goes straight to the platform decoder. Other data
 * is tried with the platform first and then, after logging the failure, with ImageDecoder. Every
 * failure path ends in Icons.defaultIcon instead of null or a thrown error, so callers always get
 * an image.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Image;

public final class ImageLoader {

	/**
	 * The standard eight-byte PNG file signature, compared at the caller's offset.
	 */
	private static final byte[] PNG_SIGNATURE = new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 };

	public static boolean isPng(byte[] data, int offset) {
		return StringUtil.matchesAt(data, PNG_SIGNATURE, offset);
	}

	private static Image decodeImage(byte[] data, int offset, int length, StreamProgressListener marker) {
		Image image = null;
		try {
			// Makes room for the needed memory before decoding. On OutOfMemoryError it collects
			// garbage, then logs the error, and the null image falls back to the default icon.
			MORANGE.instance.ensureFreeMemory(length);
			ImageDecoder decoder = new ImageDecoder();
			if (marker != null) {
				decoder.marker = marker;
			}
			image = decoder.decode(new ByteArrayInputStream(data, offset, length), -1);
		} catch (Throwable t) {
			if (t instanceof OutOfMemoryError) {
				System.gc();
			}
			MORANGE.log(new StringBuffer().append("ICCI: ").append(t).toString());
		}
		if (image == null) {
			image = Icons.defaultIcon;
		}
		return image;
	}

	public static Image loadImage(byte[] data) {
		// Null data yields the default icon rather than an error.
		if (data == null) {
			return Icons.defaultIcon;
		}
		return createImage(data, 0, data.length);
	}

	public static Image createImage(byte[] data, int offset, int length) {
		if (isPng(data, offset)) {
			try {
				return Image.createImage(data, offset, length);
			} catch (Throwable t) {
				return Icons.defaultIcon;
			}
		}
		return createImageSafe(data, offset, length);
	}

	public static Image createImageSafe(byte[] data, int offset, int length) {
		return createImageWithFallback(data, offset, length, null);
	}

	private static Image createImageWithFallback(byte[] data, int offset, int length, StreamProgressListener marker) {
		try {
			return Image.createImage(data, offset, length);
		} catch (Throwable t) {
			try {
				MORANGE.log(new StringBuffer().append("CIFJ1: ").append(t).toString());
				return decodeImage(data, offset, length, marker);
			} catch (Throwable t2) {
				MORANGE.log(new StringBuffer().append("CIFJ2: ").append(t2).toString());
				return Icons.defaultIcon;
			}
		}
	}
}
