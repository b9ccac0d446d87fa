/*
 * Page item that carries a named string value and takes no visual part in the page. It gets its
 * caption and value from tagged stream properties or from the "value" string property, and
 * getValue gives an empty string while no value is set.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class StringValueNode extends PageItem implements AttributeHandler, HiddenItem
{
    private String value;
    
    private StringValueNode(final ItemListScreen screen) {
        // Style 0; the stream constructor below is the only public way to build one.
        super(screen, 0);
    }
    
    public final String getValue() {
        return StringUtil.orEmpty(this.value);
    }
    
    @Override
    public final void setStringProperty(final String key, final String value) {
        if (StringUtil.equalsIgnoreCase("value", key, true)) {
            this.value = value;
            return;
        }
        super.setStringProperty(key, value);
    }
    
    @Override
    public final PageItem createInstance(final String name) {
        final StringValueNode copy = new StringValueNode(this.screen);
        copy.value = this.value;
        return copy;
    }
    
    public StringValueNode(final ItemListScreen screen, final InputStream in) throws IOException {
        this(screen);
        // Clears the right-to-left bit before reading, so only stream properties decide the rest
        // of the state.
        this.removeStyle(PageItem.rtlStyleBit);
        StreamUtil.readInto(in, this);
    }
    
    @Override
    public final void readProperty(final byte tag, final byte[] data) throws IOException {
        switch (tag) {
            // Tag 1 sets the caption and tag 2 sets the value, both decoded from bytes to a
            // string. Any other tag goes to PageItem.
            case 1: {
                this.setCaption(StringUtil.fromBytes(data));
                return;
            }
            case 2: {
                this.value = StringUtil.fromBytes(data);
                return;
            }
            default: {
                super.readProperty(tag, data);
                return;
            }
        }
    }
}
