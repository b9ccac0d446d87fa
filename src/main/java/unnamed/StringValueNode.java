package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class StringValueNode extends PageItem implements AttributeHandler, Editable
{
    private String value;
    
    private StringValueNode(final ItemListScreen screen) {
        super(screen, 0);
    }
    
    public final String getValue() {
        return StringUtil.orEmpty(this.value);
    }
    
    @Override
    public final void setStringProperty(final String s, final String s2) {
        if (StringUtil.equalsIgnoreCase("value", s, true)) {
            this.value = s2;
            return;
        }
        super.setStringProperty(s, s2);
    }
    
    @Override
    public final PageItem createInstance(final String s) {
        final StringValueNode stringValueNode = new StringValueNode(this.screen);
        stringValueNode.value = this.value;
        return stringValueNode;
    }
    
    public StringValueNode(final ItemListScreen itemListScreen, final InputStream inputStream) throws IOException {
        this(itemListScreen);
        this.removeStyle(PageItem.rtlStyleBit);
        StreamUtil.readInto(inputStream, this);
    }
    
    @Override
    public final void readProperty(final byte b, final byte[] array) throws IOException {
        switch (b) {
            case 1: {
                this.setCaption(StringUtil.fromBytes(array));
                return;
            }
            case 2: {
                this.value = StringUtil.fromBytes(array);
                return;
            }
            default: {
                super.readProperty(b, array);
                return;
            }
        }
    }
}
