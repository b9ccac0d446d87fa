/*
 * Divider page item that occupies a full row and draws at most one horizontal line. Its bar style
 * decides the height: 1 pixel for styles 3 and 5, 5 pixels otherwise. The style also decides where
 * the line sits, and styles 4 and 5 draw nothing at all. Style, timestamp and colour come from
 * tagged stream properties or from the "barColor" string property, and it takes focus only when it
 * carries a URL.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class HorizontalRule extends PageItem implements AttributeHandler, Timestamped
{
    private int barStyle;
    private int barColor;
    public long time;
    
    public HorizontalRule(final ItemListScreen itemListScreen, final int barStyle) {
        super(itemListScreen, 3);
        // A negative colour means the fixed default colour is used at paint time.
        this.barColor = -1;
        this.barStyle = barStyle;
    }
    
    @Override
    public final void layoutContent(final Font font, final short x, final int y, final short leftEdge, final int bottom, final short width, final int[] result) {
        this.startX = x;
        this.startY = y;
        // The next item starts at the left edge below this rule, since both the row cursor and the
        // row bottom are set to its lower edge.
        result[0] = leftEdge;
        result[1] = (result[2] = this.startY + this.getHeight());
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
    public final void setTime(final long time) {
        this.time = time;
    }
    
    @Override
    public final long getTime() {
        return this.time;
    }
    
    @Override
    public final void paintContent(final Graphics g, final int x, final int y, final int clipBottom, final int rowTop, final boolean selected) {
        if (this.barStyle == 4 || this.barStyle == 5) {
            return;
        }
        g.setColor((this.barColor < 0) ? 13421772 : this.barColor);
        // Style 0 puts the line in the middle of the visible height, style 1 puts it at the top,
        // and any other drawn style puts it at the bottom.
        final int lineY = y + rowTop + ((this.barStyle == 0) ? (this.getVisibleHeight() / 2) : ((this.barStyle == 1) ? 0 : this.getVisibleHeight()));
        final int left = x + this.startX;
        g.drawLine(left, lineY, left + this.layoutWidth, lineY);
    }
    
    @Override
    public final PageItem createInstance(final String name) {
        final HorizontalRule copy = new HorizontalRule(this.screen, this.barStyle);
        copy.barColor = this.barColor;
        copy.time = this.time;
        return copy;
    }
    
    @Override
    public final void setStringProperty(final String key, final String value) {
        if (StringUtil.equalsIgnoreCase("barColor", key, true)) {
            // Parsed as hexadecimal, with the current colour passed as the fallback; the screen is
            // refreshed rather than re-laid out, because the size does not change.
            this.barColor = StringUtil.parseInt(value, 16, this.barColor);
            ItemListScreen.refresh();
            return;
        }
        super.setStringProperty(key, value);
    }
    
    public HorizontalRule(final ItemListScreen itemListScreen, final InputStream in) throws IOException {
        // Starts from style 0 and clears the right-to-left style bit. StreamUtil.readInto then
        // feeds each tagged property to readProperty, so a tag-1 entry overrides the style.
        this(itemListScreen, 0);
        this.removeStyle(PageItem.rtlStyleBit);
        StreamUtil.readInto(in, this);
    }
    
    @Override
    public final void readProperty(final byte tag, final byte[] data) throws IOException {
        // Tag 1 is the bar style, tag 2 the timestamp and tag 3 the colour, each decoded as an
        // int. Other tags go to PageItem.
        switch (tag) {
            case 1: {
                this.barStyle = StreamUtil.readInt(data);
                break;
            }
            case 2: {
                this.time = StreamUtil.readInt(data);
                break;
            }
            case 3: {
                this.barColor = StreamUtil.readInt(data);
                break;
            }
            default: {
                super.readProperty(tag, data);
                break;
            }
        }
    }
}
