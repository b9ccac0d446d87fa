package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Buffered input stream (CLDC has no BufferedInputStream): reads the wrapped stream in 4 KB blocks.
 */
final class BufferedInput extends InputStream
{
	private final InputStream in;

	private final byte[] buffer = new byte[4096];

	private int pos;

	private int count;

	BufferedInput(final InputStream in)
	{
		this.in = in;
	}

	/**
	 * Refills the buffer; false at the end of the stream.
	 */
	private boolean fill() throws IOException
	{
		this.pos = 0;
		this.count = 0;
		final int n = this.in.read(this.buffer, 0, this.buffer.length);
		if (n <= 0) {
			return false;
		}
		this.count = n;
		return true;
	}

	public int read() throws IOException
	{
		if (this.pos >= this.count && !this.fill()) {
			return -1;
		}
		return this.buffer[this.pos++] & 0xFF;
	}

	public int read(final byte[] b, final int off, final int len) throws IOException
	{
		if (len == 0) {
			return 0;
		}
		int available = this.count - this.pos;
		if (available <= 0) {
			// large reads bypass the buffer
			if (len >= this.buffer.length) {
				return this.in.read(b, off, len);
			}
			if (!this.fill()) {
				return -1;
			}
			available = this.count;
		}
		final int n = Math.min(available, len);
		System.arraycopy(this.buffer, this.pos, b, off, n);
		this.pos += n;
		return n;
	}

	public int available() throws IOException
	{
		return (this.count - this.pos) + this.in.available();
	}

	public void close() throws IOException
	{
		this.in.close();
	}
}
