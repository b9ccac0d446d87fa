/*
 * A StreamWritable that writes its bytes unchanged with no length prefix, and writes nothing when
 * the array is null.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class ByteData implements StreamWritable
{
	public byte[] data;

	public ByteData(final byte[] data)
	{
		this.data = data;
	}

	/** Writes the raw bytes, no length. */
	public void writeTo(final OutputStream out) throws IOException
	{
		if (data != null)
			out.write(data);
	}
}
