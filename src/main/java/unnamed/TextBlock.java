/*
 * Text page item that breaks its text into TextLine entries for the space available, aligns each
 * line, and paints only the lines inside the clip. Layout caches the lines until the text, the
 * starting x or the left edge changes. It records the total height and writes into result where
 * the following item continues: result[0] is the x, result[1] the y of the last line, result[2]
 * the row bottom. Links get focus colours, an optional confirm dialog before their action, and
 * tagged stream properties set text, styles and colours.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextBlock extends PageItem implements AttributeHandler
{
    public String text;
    public int fontColor;
    public int selectedColor;
    public int backgroundColor;
    public Vector lines;
    public short textHeight;
    /**
     * Character range handed to the text wrapper; -1 for both when the whole text is used.
     */
    private short rangeStart;
    private short rangeEnd;
    private String confirmText;
    public boolean boxed;
    private boolean wordWrap;
    private short textWidth;
    /**
     * Extra pixels added to every line height, read once from the application property
     * "MoTextMarginY" and 0 when it is absent.
     */
    private static final int marginY;
    /**
     * True when the wrapper said the text cannot begin on the current row, so the block starts at
     * the left edge of the next row.
     */
    private boolean hasBreak;
    
    static {
        marginY = StringUtil.parseInt(MORANGE.instance.getPropertyOrDefault("MoTextMarginY", "0"), 10, 0);
        
    }
    
    /**
     * Defaults are assigned first, then the requested colours and URL. A colour of -1 means the
     * theme colour is used at paint time.
     */
    private TextBlock(final ItemListScreen itemListScreen, final String text, final int start, final int end, final int style, final int fontColor, final int selectedColor, final int backgroundColor, final String anchorUrl, final boolean applyRtl) {
        super(itemListScreen, style, applyRtl);
        this.fontColor = -1;
        this.selectedColor = -1;
        this.backgroundColor = -1;
        this.boxed = false;
        this.wordWrap = false;
        this.hasBreak = false;
        this.initText(text, (short)start, (short)end);
        this.fontColor = fontColor;
        this.selectedColor = selectedColor;
        this.backgroundColor = backgroundColor;
        this.setUrl(anchorUrl);
    }
    
    public TextBlock(final ItemListScreen itemListScreen, final String text, final int start, final int end, final int style, final int fontColor, final int backgroundColor, final String url, final boolean applyRtl) {
        this(itemListScreen, text, start, end, style, fontColor, -1, backgroundColor, url, applyRtl);
    }
    
    private TextBlock(final ItemListScreen itemListScreen, final String text, final int start, final int end, final int style, final int fontColor, final int backgroundColor, final String url) {
        this(itemListScreen, text, start, end, style, fontColor, backgroundColor, url, true);
    }
    
    public TextBlock(final ItemListScreen itemListScreen, final String text, final int style, final int fontColor, final int backgroundColor, final String url) {
        this(itemListScreen, text, -1, -1, style, fontColor, backgroundColor, url);
    }
    
    public TextBlock(final ItemListScreen itemListScreen, final String text, final int style, final int fontColor, final int backgroundColor) {
        this(itemListScreen, text, style, fontColor, backgroundColor, null);
    }
    
    public TextBlock(final ItemListScreen itemListScreen, final String text, final int style) {
        this(itemListScreen, text, style, -1, -1);
    }
    
    public TextBlock(final ItemListScreen itemListScreen, final String text) {
        this(itemListScreen, text, -1, -1);
    }
    
    public TextBlock(final ItemListScreen itemListScreen, final String text, final int start, final int end) {
        // Style 3 is used when only a range is given.
        this(itemListScreen, text, start, end, 3, -1, -1, null);
    }
    
    public final TextBlock setWordWrap(final boolean wordWrap) {
        this.wordWrap = wordWrap;
        return this;
    }
    
    public final int getLineCount() {
        if (this.lines == null) {
            return 0;
        }
        return this.lines.size();
    }
    
    private TextBlock setConfirmText(final String confirmText) {
        this.confirmText = confirmText;
        return this;
    }
    
    public final void setText(final String text) {
        this.initText(text, (short)(-1), (short)(-1));
    }
    
    /**
     * Dropping lines and height forces the next layout to wrap again; it is synchronized with
     * layout so a layout in progress never sees half-reset text.
     */
    private synchronized void initText(final String text, final short rangeStart, final short rangeEnd) {
        this.text = StringUtil.orEmpty(text);
        this.lines = null;
        this.textHeight = 0;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
    }
    
    @Override
    public final void onLayoutChanged() {
        this.lines = null;
    }
    
    @Override
    public final int getWidth() {
        final Vector lines;
        if ((lines = this.lines) != null && !lines.isEmpty()) {
            return ((TextLine)lines.firstElement()).width;
        }
        return 0;
    }
    
    @Override
    public final void layoutContent(final Font font, final short x, final int y, final short left, final int bottom, final short width, final int[] result) {
        this.layout(font, x, y, left, bottom, width, result, -1, -1);
    }
    
    public final synchronized void layout(final Font font, final short x, final int y, final short leftEdge, final int bottom, final short width, final int[] result, final int firstLineWidth, final int maxLines) {
        // Cached lines are thrown away when the starting x moves, or, for text that starts on a
        // new row, when the left edge moves.
        if (x != this.startX || (this.hasBreak && leftEdge != this.startX)) {
            this.onLayoutChanged();
        }
        this.layoutWidth = width;
        this.leftEdge = leftEdge;
        final int lineHeight = font.getHeight() + TextBlock.marginY;
        // Cleared while laying out and set again only at the end.
        this.laidOut = false;
        this.startX = x;
        result[0] = x;
        result[1] = (this.startY = y);
        result[2] = bottom;
        this.textWidth = (short)(StringUtil.isEmpty(this.text) ? 0 : font.stringWidth(this.text));
        // The block moves to the start of the next row when the current row is already more than
        // three lines tall, or when the starting x is at or past the width. With line height 12,
        // startY 100 and bottom 140, 140 is greater than 136, so the text starts at the left edge
        // at y 140.
        if (bottom > this.startY + lineHeight * 3 || this.startX >= width) {
            this.startX = leftEdge;
            this.startY = bottom;
        }
        // -32768 marks an unset absolute x; any other value is written as the x offset of every
        // line.
        final boolean absolute = this.absoluteX != -32768;
        if (this.lines == null) {
            this.textHeight = 0;
            this.lines = new Vector();
            // With wordWrap set, the text stays on one line whose width is capped by
            // firstLineWidth; painting clips text that is wider than that line.
            if (this.wordWrap) {
                this.lines.addElement(new TextLine(0, this.text.length(), 0, Math.min(this.textWidth, firstLineWidth)));
            }
            else {
                // The first line gets the given firstLineWidth, or the full width when starting at
                // the left edge, or otherwise the width left after startX. With width 240 and
                // startX 100, the first line gets 140 and later lines get 240.
                textWrapper.wrapText(this.text, this.lines, font, (firstLineWidth < 0) ? ((this.startX == this.leftEdge) ? width : (width - this.startX)) : firstLineWidth, width, this.wordWrap ? 1 : maxLines, this.rangeStart, this.rangeEnd);
            }
            // A leading empty marker from the wrapper means a forced break: it is removed, and the
            // block restarts at the left edge.
            if (!this.lines.isEmpty() && this.lines.firstElement() == TextLine.EMPTY) {
                this.hasBreak = true;
                this.lines.removeElementAt(0);
                this.startX = leftEdge;
            }
            else {
                this.hasBreak = false;
            }
            if (!absolute) {
                for (int i = 0; i < this.lines.size(); ++i) {
                    final TextLine line = (TextLine)this.lines.elementAt(i);
                    final int lineX = (i == 0) ? this.startX : this.leftEdge;
                    int xOffset;
                    if ((this.style & 0x8) != 0x0) {
                        xOffset = ((i == 0) ? leftEdge : 0) + this.leftEdge + this.layoutWidth - line.width - ((i == 0) ? this.startX : 0);
                    }
                    else if ((this.style & 0x4) != 0x0) {
                        xOffset = this.leftEdge + (this.layoutWidth - line.width) / 2;
                    }
                    else {
                        xOffset = lineX;
                    }
                    line.xOffset = (short)xOffset;
                }
            }
            // The first line sits at the top of the current row, and the remaining lines go below
            // the row's bottom. The extra gap is therefore bottom minus startY minus one line
            // height, when positive. With line height 12, startY 100, bottom 120 and two lines,
            // the height is 24 + 8 = 32.
            this.textHeight = (short)(lineHeight * this.lines.size() + Math.max(0, bottom - this.startY - lineHeight));
        }
        // Applied on every layout, even with cached lines, so an absolute x always overrides
        // alignment.
        if (this.lines != null && absolute) {
            for (int j = 0; j < this.lines.size(); ++j) {
                ((TextLine)this.lines.elementAt(j)).xOffset = this.absoluteX;
            }
        }
        if (this.hasBreak) {
            this.startX = leftEdge;
            this.startY = bottom;
        }
        final int lineCount = this.getLineCount();
        // The row bottom never shrinks below the bottom it came in with.
        result[2] = Math.max(bottom, this.startY + this.textHeight);
        final short lastLineWidth = (this.lines == null || this.lines.isEmpty()) ? 0 : ((TextLine)this.lines.lastElement()).width;
        // Style bit 0x2 ends the row after this block, so the next item starts at the left edge
        // below it.
        if ((this.style & 0x2) != 0x0) {
            result[1] = result[2];
            result[0] = leftEdge;
        }
        else if (lineCount > 0) {
            // With several lines, result[1] is the top of the last line including the gap added to
            // textHeight, and result[0] is the end of that last line. With one line, result[1] is
            // startY and result[0] is startX plus the line width.
            result[1] = this.startY + ((lineCount > 1) ? (this.textHeight - lineHeight * lineCount) : 0) + lineHeight * (lineCount - 1);
            result[0] = (short)(((lineCount == 1) ? this.startX : leftEdge) + lastLineWidth);
        }
        // startX afterwards holds the offset of the first line, which the next layout compares
        // with its x to decide whether to re-wrap.
        if (!this.lines.isEmpty()) {
            this.startX = ((TextLine)this.lines.elementAt(0)).xOffset;
        }
        this.laidOut = true;
    }
    
    @Override
    public final int getHeight() {
        return this.textHeight;
    }
    
    @Override
    public final void fireUrlAction() {
        // Without confirm text the link fires at once. Otherwise a Yes/No choice is shown, and the
        // Yes command carries this block as its payload.
        if (StringUtil.isEmpty(this.confirmText)) {
            super.fireUrlAction();
            return;
        }
        final Vector<MenuCommand> commands = new Vector<MenuCommand>();
        final MenuCommand yesCommand = new MenuCommand(2, "Yes", 1, 0, this);
        final MenuCommand noCommand = new MenuCommand(3, "No", 1, 1, null);
        commands.addElement(yesCommand);
        commands.addElement(noCommand);
        this.screen.showChoiceBox(this.confirmText, null, commands, 0);
    }
    
    @Override
    public final String getStringProperty(final String key) {
        if (StringUtil.equalsIgnoreCase("text", key, true)) {
            return this.text;
        }
        return super.getStringProperty(key);
    }
    
    @Override
    public final void setStringProperty(final String key, final String value) {
        // Changing the text invalidates the lines and asks for an immediate layout, because the
        // height may change.
        if (StringUtil.equalsIgnoreCase("text", key, true)) {
            this.setText(value);
            this.screen.requestLayoutNow();
            return;
        }
        if (StringUtil.equalsIgnoreCase("fontColor", key, true)) {
            // Parsed as hexadecimal with the current colour as the fallback; only a repaint is
            // needed.
            this.fontColor = StringUtil.parseInt(value, 16, this.fontColor);
            ItemListScreen.refresh();
            return;
        }
        super.setStringProperty(key, value);
    }
    
    @Override
    public final void setIntProperty(final String key, final int value) {
        if (StringUtil.equalsIgnoreCase("extraStyles", key, true)) {
            this.applyStyles(value);
            this.screen.requestLayoutNow();
            return;
        }
        super.setIntProperty(key, value);
    }
    
    @Override
    public final void paintContent(final Graphics graphics, final int x, final int y, final int clipBottom, final int rowTop, final boolean selected) {
        final int lineCount = this.getLineCount();
        final int top = y + rowTop;
        int color = (this.fontColor < 0) ? ColorTheme.text : this.fontColor;
        if (selected) {
            color = ((this.selectedColor < 0) ? ColorTheme.focusedText : this.selectedColor);
        }
        final int background = this.backgroundColor;
        int focusedStart = -1;
        int focusedEnd = -1;
        // For links: when selected, the theme's focus range colours are used. Otherwise style bit
        // 0x200 clears bit 0x40, and without it bit 0x40 is set and a text with no font colour of
        // its own is drawn in colour 255. These bits are changed on the item itself during paint.
        if (!StringUtil.isEmpty(this.getUrl())) {
            if (selected) {
                focusedStart = ColorTheme.focusedStart;
                focusedEnd = ColorTheme.focusedEnd;
            }
            else if ((this.style & 0x200) != 0x0) {
                this.style &= 0xFFFFFFBF;
            }
            else {
                this.style |= 0x40;
                if (this.fontColor < 0) {
                    color = 255;
                }
            }
        }
        final int lineHeight = graphics.getFont().getHeight() + TextBlock.marginY;
        // The same gap that layout added to textHeight, used to push every line after the first
        // below the previous row.
        final int extraHeight = this.textHeight - lineHeight * lineCount;
        final Vector lines;
        if ((lines = this.lines) == null) {
            return;
        }
        for (int i = 0; i < lineCount; ++i) {
            int lineY = top + lineHeight * i;
            if (i > 0) {
                lineY += extraHeight;
            }
            // Lines fully above the top are skipped, and drawing stops at the first line that
            // starts at or below clipBottom.
            if (lineY >= -lineHeight) {
                if (lineY >= clipBottom) {
                    break;
                }
                final TextLine line = (TextLine)lines.elementAt(i);
                int lineBackground = background;
                // With style bit 0x20 and a background colour, an unselected line gets its
                // background filled here. It then passes -1 to drawText so the background is not
                // painted twice.
                if (!selected && background >= 0 && (this.style & 0x20) != 0x0) {
                    graphics.setColor(background);
                    graphics.fillRect(x + line.xOffset, lineY, this.layoutWidth - x, lineHeight);
                    lineBackground = -1;
                }
                graphics.setColor(color);
                if (this.wordWrap && this.textWidth > line.width) {
                    StringUtil.drawString(this.text, 0, this.text.length(), line.width, graphics, x + line.xOffset, lineY, this.style);
                }
                else {
                    line.drawText(graphics, this.text, x, lineY, color, lineBackground, focusedStart, focusedEnd, this.style);
                }
            }
        }
    }
    
    @Override
    public final PageItem createInstance(final String name) {
        // The copy gets the text fields directly, without initText, and has no lines, so it wraps
        // its text on its first layout.
        final TextBlock textBlock = new TextBlock(this.screen, null, 0);
        textBlock.backgroundColor = this.backgroundColor;
        textBlock.confirmText = this.confirmText;
        textBlock.rangeEnd = this.rangeEnd;
        textBlock.wordWrap = this.wordWrap;
        textBlock.hasBreak = this.hasBreak;
        textBlock.textHeight = this.textHeight;
        textBlock.boxed = this.boxed;
        textBlock.rangeStart = this.rangeStart;
        textBlock.text = this.text;
        textBlock.fontColor = this.fontColor;
        textBlock.selectedColor = this.selectedColor;
        return textBlock;
    }
    
    /**
     * Each call sets all five options from the mask, so a bit left out clears that option. Bits
     * 0x1, 0x2 and 0x4 map to style bits 128, 256 and 512; 0x8 sets boxed and 0x10 sets wordWrap.
     */
    private void applyStyles(final int styles) {
        if ((styles & 0x1) != 0x0) {
            this.addStyle(128);
        }
        else {
            this.removeStyle(128);
        }
        if ((styles & 0x2) != 0x0) {
            this.addStyle(256);
        }
        else {
            this.removeStyle(256);
        }
        if ((styles & 0x4) != 0x0) {
            this.addStyle(512);
        }
        else {
            this.removeStyle(512);
        }
        this.boxed = ((styles & 0x8) != 0x0);
        this.wordWrap = ((styles & 0x10) != 0x0);
    }
    
    public TextBlock(final ItemListScreen itemListScreen, final InputStream in) throws IOException {
        // Starts with null text and style 0, clears the right-to-left bit, and then lets each
        // stream property set the real state.
        this(itemListScreen, null, 0);
        this.removeStyle(PageItem.rtlStyleBit);
        StreamUtil.readInto(in, this);
    }
    
    @Override
    public final void readProperty(final byte tag, final byte[] data) throws IOException {
        // Tag 1 is the caption, 2 the text, 3 the line background flag, 4 the option mask, 5 the
        // confirm text, 84 the background colour and 85 the font colour. Other tags go to
        // PageItem.
        switch (tag) {
            case 1: {
                this.setCaption(StringUtil.fromBytes(data));
                break;
            }
            case 2: {
                this.setText(StringUtil.fromBytes(data));
                break;
            }
            case 5: {
                // Empty confirm text from the stream falls back to the translated "Confirm?".
                this.setConfirmText(StringUtil.orDefault(StringUtil.fromBytes(data), Localizer.translate("Confirm?")));
                break;
            }
            case 4: {
                this.applyStyles(data[0]);
                break;
            }
            case 3: {
                // Only a first byte of 1 turns on the line background; any other value leaves the
                // style unchanged.
                if (data[0] == 1) {
                    this.style |= 0x20;
                    break;
                }
                break;
            }
            case 84: {
                this.backgroundColor = StreamUtil.readInt(data);
                break;
            }
            case 85: {
                this.fontColor = StreamUtil.readInt(data);
                break;
            }
            default: {
                super.readProperty(tag, data);
                break;
            }
        }
    }
}
