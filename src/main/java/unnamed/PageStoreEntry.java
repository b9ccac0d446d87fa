/*
 * Holds a name/value string pair that serializes as two blocks in that order. Equality and
 * hashCode depend on the name alone, so entries with equal names collide in hashtables whatever
 * their values.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

public final class PageStoreEntry {
public String name;
public String value;

public PageStoreEntry(InputStream in) {
	readFrom(in);
}

public PageStoreEntry(String key, String value) {
	this.name = key;
	this.value = value;
}

public int hashCode() {
	return StringUtil.orEmpty(name).hashCode();
}

public boolean equals(Object o) {
	if (o instanceof PageStoreEntry)
		return StringUtil.equal(name, ((PageStoreEntry)o).name);
	return super.equals(o);
}

public void writeTo(OutputStream out) {
	try {
		StreamUtil.writeBlock(out, StringUtil.toBytes(this.name));
		StreamUtil.writeBlock(out, StringUtil.toBytes(this.value));
	} catch (Exception e) {}
}

private void readFrom(InputStream in) {
	// Any read failure is swallowed, which leaves name, or both fields, null.
	try {
		name = StringUtil.fromBytes(StreamUtil.readBlock(in));
		value = StringUtil.fromBytes(StreamUtil.readBlock(in));
	} catch (Exception e) {}
}
}
