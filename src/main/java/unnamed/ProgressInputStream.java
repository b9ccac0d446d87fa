package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.SocketConnection;

/**
 * InputStream with support for download percentage
 */
public final class ProgressInputStream extends InputStream {
	public int totalBytes;
	public int remainingBytes;
	public int bytesRead;
	public InputStream source;
	public StreamProgressListener progressListener;
	public int progress;
	public int bufferSize = 1400;
	private int peeked = -1;

	public ProgressInputStream(final InputStream source, final Connection connection) throws IOException {
		this.source = source;
		this.bytesRead = 0;
		this.totalBytes = 0;
		if (connection instanceof SocketConnection) {
			final int n = ((SocketConnection)connection).getSocketOption((byte)3);
			MORANGE.log("RCVBUF: " + n);
			this.bufferSize = ((MORANGE.phone != null) ? 1400 : (n > 0) ? n : 1400);
			MORANGE.log("TCPRcvBuf: " + this.bufferSize);
		}
	}
	
	/**
	 * Returns whether data is available; in phone mode one byte is read ahead.
	 */
	public final boolean isAvailable() throws IOException {
		if (MORANGE.phone != null && MORANGE.phone.isConnected()) {
			this.peeked = this.source.read();
			if (this.peeked >= 0) {
				return true;
			}
			return false;
		} else {
			this.peeked = -1;
			if (this.source.available() > 0) {
				return true;
			}
			return false;
		}
	}
	
	/**
	 * Reads the 4-byte big-endian length of the next block.
	 */
	public final void readLength() throws IOException {
		int n = this.peeked;
		this.peeked = -1;
		if (n < 0) {
			n = this.source.read();
		}
		this.totalBytes = (this.remainingBytes = (((n & 0xFF) << 24) | ((this.source.read() & 0xFF) << 16) | ((this.source.read() & 0xFF) << 8) | (this.source.read() & 0xFF)));
	}
	
	/**
	 * markSupported, not supported
	 */
	public final boolean markSupported() {
		return false;
	}
	
	/**
	 * available, returns remaining bytes
	 */
	public final int available() {
		return this.remainingBytes;
	}
	
	/**
	 * close, closes stream
	 */
	public final void close() throws IOException {
		this.source.close();
	}
	
	/**
	 * read, reads from stream
	 */
	public final int read() throws IOException {
		if (this.remainingBytes <= 0) {
			return -1; // end of the frame
		}
		final int read;
		this.updateProgress(((read = this.source.read()) >= 0) ? 1 : 0);
		return read;
	}
	
	/**
	 * read, reads from stream
	 */
	public final int read(final byte[] array) throws IOException {
		return this.read(array, 0, array.length);
	}
	
	private int percent(final int n) { // returns percentage
		if (this.progressListener == null) {
			return 100; // 100 for full
		}
		if (this.totalBytes == 0) {
			return 0; // zero returned for unknown size
		}
		return n * 100 / this.totalBytes;
	}
	
	private void updateProgress(final int n) {
		if (n > 0) {
			this.bytesRead += n;
			this.remainingBytes -= n;
		}
		if (this.remainingBytes == 0) {
			this.totalBytes = 0;
			this.progressListener = null;
			return;
		}
		int percent2;
		if (this.progressListener == null || (percent2 = this.percent(this.totalBytes - this.remainingBytes)) == this.progress) {
			return;
		}
		this.progress = percent2;
	}
	
	/**
	 * read, saves progress of reading from stream
	 */
	public final int read(final byte[] array, final int offset, final int n) throws IOException {
		int n2 = 0;
		int min;
		int n3;
		if ((min = n) > this.remainingBytes) {
			min = this.remainingBytes;
		}
		if (n > 0 && min <= 0) {
			return -1; // end of the frame
		}
		while (n2 < min) {
			this.updateProgress(n3 = this.source.read(array, offset + n2, Math.min(this.bufferSize, min - n2)));
			if (n3 < 0) {
				throw new java.io.EOFException();
			}
			n2 += n3;
		}
		return n2;
	}
	
	private int skipBytes(int min) throws IOException {
		final byte[] array = new byte[1024 / 2];
		int read;
		while (min > 0 && (read = this.read(array, 0, Math.min(array.length, min))) >= 0) {
			min -= read;
		}
		return min;
	}
	
	/**
	 * Skips up to the remaining bytes of the block; returns the count that could not be skipped.
	 */
	public final long skip(long n) throws IOException {
		if (n <= 0L) {
			return 0L;
		}
		int i = 0;
		if (n > this.remainingBytes) {
			n = this.remainingBytes;
		}
		return this.skipBytes((int)n);
	}
}
