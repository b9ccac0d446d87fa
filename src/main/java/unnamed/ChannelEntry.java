package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * An entry read from a stream: kind, label, level and a ByteObjectMap body.
 */
public final class ChannelEntry {
public byte kind;
public String label;
public byte level;
public ByteObjectMap body;

/**
 * Fields are read in stream order; at end of stream read() returns -1, which is stored as byte -1.
 */
public ChannelEntry(InputStream in) throws IOException {
	kind = (byte) in.read();
	label = StringUtil.fromBytes(StreamUtil.readBytes(in));
	level = (byte) in.read();
	body = new ByteObjectMap(in);
}
}
