/*
 * Holds parallel arrays of one-byte tags and values, and moves them through a stream as a one-byte
 * entry count followed, for each entry, by a tag byte and a byte array framed by StreamUtil. The
 * stream constructor reads exactly the layout writeTo writes, and findByTag returns the first
 * value whose tag matches.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ByteObjectMap
{
    private byte[] tags;
    private Object[] values;
    
    public ByteObjectMap(final InputStream inputStream) throws IOException {
        final int count = inputStream.read();
        this.tags = new byte[count];
        this.values = new Object[count];
        for (int i = 0; i < count; ++i) {
            this.tags[i] = (byte)inputStream.read();
            this.values[i] = StreamUtil.readBytes(inputStream);
        }
    }
    
    public ByteObjectMap(final byte[] tags, final Object[] values) {
        this.tags = tags;
        this.values = values;
    }
    
    public final void writeTo(final OutputStream outputStream) throws IOException {
        // Only the low eight bits of the length reach the stream, so the layout can describe at
        // most 255 entries.
        outputStream.write(this.tags.length);
        for (int i = 0; i < this.tags.length; ++i) {
            outputStream.write(this.tags[i]);
            // Every value must be a byte array here; the cast fails for any other element passed
            // through the array constructor.
            StreamUtil.writeBytes(outputStream, (byte[])this.values[i]);
        }
    }
    
    public final byte[] findByTag(final int tag) {
        for (int i = 0; i < this.values.length; ++i) {
            // The stored byte is sign-extended before the comparison, so a tag written as 200 is
            // held as -56 and findByTag(200) does not match it.
            if (this.tags[i] == tag) {
                return (byte[])this.values[i];
            }
        }
        return null;
    }
}
