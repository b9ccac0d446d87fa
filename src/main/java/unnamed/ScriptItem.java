package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * The hidden item carrying a page's script (page item tag 109): FormPage
 * builds the page's ScriptRunner from its data. Stream: 1 script bytes.
 */
public class ScriptItem extends PageItem implements AttributeHandler, HiddenItem {
	/** The script payload. */
	public byte[] data;

	public ScriptItem(ItemListScreen screen, InputStream in) throws IOException {
		super(screen, 0);
		removeStyle(PageItem.rtlStyleBit);
		StreamUtil.readInto(in, this);
	}

	public void readProperty(byte tag, byte[] value) throws IOException {
		if (tag == 1)
			data = value;
		else
			super.readProperty(tag, value);
	}
}
