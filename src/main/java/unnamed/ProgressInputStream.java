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

	/**
	 * Phone mode keeps the fixed 1400-byte chunk. Otherwise the socket receive buffer is used when
	 * it is positive, and 1400 is the fallback.
	 */
	public ProgressInputStream(final InputStream source, final Connection connection) throws IOException {
		this.source = source;
		this.bytesRead = 0;
		this.totalBytes = 0;
		if (connection instanceof SocketConnection) {
			final int receiveBuffer = ((SocketConnection)connection).getSocketOption(SocketConnection.RCVBUF);
			MORANGE.log("RCVBUF: " + receiveBuffer);
			this.bufferSize = ((MORANGE.phone != null) ? 1400 : (receiveBuffer > 0) ? receiveBuffer : 1400);
			MORANGE.log("TCPRcvBuf: " + this.bufferSize);
		}
	}
	
	/**
	 * Returns whether data is available; in phone mode one byte is read ahead.
	 */
	public final boolean isAvailable() throws IOException {
		if (MORANGE.phone != null && MORANGE.phone.isConnected()) {
			// The byte read here is consumed. readLength() takes it back as the high byte of the
			// next length, so the stream stays aligned.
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
		// A byte saved by isAvailable() is used only once. It is cleared first, so a second
		// readLength() reads fresh bytes.
		int n = this.peeked;
		this.peeked = -1;
		if (n < 0) {
			n = this.source.read();
		}
		// Bytes 00 00 01 00 give 256. This starts a new block: both the total and the remaining
		// count are set.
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
		// For example, a total of 2000 with 500 bytes read gives 25.
		return n * 100 / this.totalBytes;
	}
	
	private void updateProgress(final int n) {
		if (n > 0) {
			this.bytesRead += n;
			this.remainingBytes -= n;
		}
		// A finished block resets the total and drops the listener, so a listener lasts for one
		// block only.
		if (this.remainingBytes == 0) {
			this.totalBytes = 0;
			this.progressListener = null;
			return;
		}
		int percent;
		if (this.progressListener == null || (percent = this.percent(this.totalBytes - this.remainingBytes)) == this.progress) {
			return;
		}
		this.progress = percent;
	}
	
	/**
	 * read, saves progress of reading from stream
	 */
	public final int read(final byte[] array, final int offset, final int length) throws IOException {
		int total = 0;
		int wanted;
		int count;
		// Reads are clamped to the current block, so they never consume the next block's length
		// header.
		if ((wanted = length) > this.remainingBytes) {
			wanted = this.remainingBytes;
		}
		// A zero-length request returns 0 even at the end of a block. Only a non-empty request
		// signals -1.
		if (length > 0 && wanted <= 0) {
			return -1; // end of the frame
		}
		while (total < wanted) {
			// Chunks are capped at bufferSize. A negative count reaches updateProgress() first but
			// leaves the counters unchanged, and then fails as EOF.
			this.updateProgress(count = this.source.read(array, offset + total, Math.min(this.bufferSize, wanted - total)));
			if (count < 0) {
				throw new java.io.EOFException();
			}
			total += count;
		}
		return total;
	}
	
	private int skipBytes(int count) throws IOException {
		final byte[] array = new byte[1024 / 2];
		int read;
		// The loop ends early at the end of the block (-1). The remaining count is what could not
		// be skipped.
		while (count > 0 && (read = this.read(array, 0, Math.min(array.length, count))) >= 0) {
			count -= read;
		}
		return count;
	}
	
	/**
	 * Skips up to the remaining bytes of the block; returns the count that could not be skipped.
	 */
	public final long skip(long n) throws IOException {
		if (n <= 0L) {
			return 0L;
		}
		if (n > this.remainingBytes) {
			n = this.remainingBytes;
		}
		return this.skipBytes((int)n);
	}
}
