package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class HorizontalRule extends PageItem implements AttributeHandler, Timestamped
{
    private int barStyle;
    private int barColor;
    public long lineValue;
    
    public HorizontalRule(final ItemListScreen itemListScreen, final int barStyle) {
        super(itemListScreen, 3);
        this.barColor = -1;
        this.barStyle = barStyle;
    }
    
    @Override
    public final void layoutContent(final Font font, final short startX, final int startY, final short n, final int n2, final short n3, final int[] array) {
        this.startX = startX;
        this.startY = startY;
        final int[] array2 = array;
        final int n4 = 1;
        final int n5 = 0;
        array2[n5] = n;
        array[n4] = (array[2] = this.startY + this.getHeight());
    }
    
    @Override
    public final int getHeight() {
        if (this.barStyle == 3 || this.barStyle == 5) {
            return 1;
        }
        return 5;
    }
    
    @Override
    public final int getWidth() {
        return this.layoutWidth;
    }
    
    /** A divider takes focus only as a link. */
    @Override
    public final boolean isFocusable() {
        return this.hasUrl();
    }
    
    @Override
    public final void setTime(final long lineValue) {
        this.lineValue = lineValue;
    }
    
    @Override
    public final long getTime() {
        return this.lineValue;
    }
    
    @Override
    public final void paintContent(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final boolean b) {
        if (this.barStyle == 4 || this.barStyle == 5) {
            return;
        }
        graphics.setColor((this.barColor < 0) ? 13421772 : this.barColor);
        final int n5 = n2 + n4 + ((this.barStyle == 0) ? (this.getVisibleHeight() / 2) : ((this.barStyle == 1) ? 0 : this.getVisibleHeight()));
        final int n6 = n + this.startX;
        graphics.drawLine(n6, n5, n6 + this.layoutWidth, n5);
    }
    
    @Override
    public final PageItem createInstance(final String s) {
        final HorizontalRule horizontalRule = new HorizontalRule(this.screen, this.barStyle);
        horizontalRule.barColor = this.barColor;
        horizontalRule.lineValue = this.lineValue;
        return horizontalRule;
    }
    
    @Override
    public final void setStringProperty(final String s, final String s2) {
        if (StringUtil.equalsIgnoreCase("barColor", s, true)) {
            this.barColor = StringUtil.parseInt(s2, 16, this.barColor);
            ItemListScreen.refresh();
            return;
        }
        super.setStringProperty(s, s2);
    }
    
    public HorizontalRule(final ItemListScreen itemListScreen, final InputStream inputStream) throws IOException {
        this(itemListScreen, 0);
        this.removeStyle(PageItem.rtlStyleBit);
        StreamUtil.readInto(inputStream, this);
    }
    
    @Override
    public final void readProperty(final byte b, final byte[] array) throws IOException {
        switch (b) {
            case 1: {
                this.barStyle = StreamUtil.readInt(array);
                break;
            }
            case 2: {
                this.lineValue = StreamUtil.readInt(array);
                break;
            }
            case 3: {
                this.barColor = StreamUtil.readInt(array);
                break;
            }
            default: {
                super.readProperty(b, array);
                break;
            }
        }
    }
}
