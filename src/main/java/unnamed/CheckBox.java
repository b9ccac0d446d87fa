/*
 * Form checkbox that draws a checked or unchecked icon in front of a TextBlock label. Layout
 * reserves room for the icon, hands the rest of the line to the label, and moves to the next line
 * when the icon would not fit. A URL action toggles the box and notifies the owning screen. Script
 * code reads and writes the text, colors, value and isChecked through the property accessors. A
 * stream constructor rebuilds the box field by field through readProperty, and writeTo emits it
 * only while it is checked.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CheckBox extends PageItem implements AttributeHandler {

    private static Image checkedIcon = Icons.get(Icons.CHECKED_ICON);
    private static Image uncheckedIcon = Icons.get(Icons.UNCHECKED_ICON);

    /**
     * Owns the label. Its text, colors and laid-out lines are read back for sizing and painting.
     */
    private TextBlock textItem;

    public boolean checked;

    /**
     * Submitted value. getValue falls back to "on" when this is unset.
     */
    private String value;

    private CheckBox(final ItemListScreen itemListScreen, final String text,
                     final int style, final boolean checked, final int bgColor, final int fontColor) {
        super(itemListScreen, style);
        this.textItem = new TextBlock(itemListScreen, text, style, bgColor, fontColor);
        this.checked = checked;
    }

    public CheckBox(final ItemListScreen itemListScreen, final String text, final boolean checked) {
        this(itemListScreen, text, 3, checked, -1, -1);
    }

    private void setTextColor(final int color) {
        this.textItem.fontColor = color;
    }

    private void setBgColor(final int color) {
        this.textItem.backgroundColor = color;
    }

    private void setText(final String text) {
        this.textItem.setText(text);
    }

    private String getText() {
        return this.textItem.text;
    }

    /**
     * The row is as tall as the taller of the icon and the label, so a single-line label still
     * fits the icon.
     */
    public final int getHeight() {
        return Math.max(checkedIcon.getHeight(), this.textItem.textHeight);
    }

    public final void layoutContent(final Font font, final short x, final int y,
                                    final short leftEdge, final int bottom, final short maxWidth, final int[] result) {
        this.startX = x;
        result[0] = x;
        this.startY = y;
        result[1] = y;
        result[2] = y;
        // Horizontal room the label gives up to the icon: 4 before it, the icon width, then 2 + 2
        // after it. A 16-pixel icon gives 24.
        final int iconSpace = 4 + checkedIcon.getWidth() + 2 + 2;
        // When the icon would run past maxWidth from the current x, the box starts at leftEdge on
        // the line at bottom.
        if (this.startX + 4 + checkedIcon.getWidth() > maxWidth) {
            this.startX = leftEdge;
            this.startY = bottom;
        }
        // The label lays out with this item's style plus bit 0x200.
        this.textItem.style = this.style | 0x200;
        // start after icon
        this.textItem.layoutContent(font, (short) (this.startX + iconSpace), this.startY,
                leftEdge, bottom, maxWidth, result);
        // The label may itself have wrapped, so the box takes its final start row from the label.
        this.startY = this.textItem.startY;
        final Vector lines;
        if ((lines = this.textItem.lines) != null && !lines.isEmpty()) {
            final TextLine first = (TextLine) lines.firstElement();
            // With style bit 8, startX moves to the end of the first label line. With bit 4,
            // startX moves back by iconSpace from that line's start.
            if ((this.style & 8) != 0) {
                this.startX = (short) (first.xOffset + first.width);
            } else if ((this.style & 4) != 0) {
                this.startX = (short) (first.xOffset - iconSpace);
            }
        }
        // Adds 2 plus however much the icon is taller than the font. An icon of 16 with a font of
        // 12 adds 6. A font of 16 or more adds only 2.
        result[2] += (2 + Math.max(checkedIcon.getHeight(), font.getHeight()) - font.getHeight());
    }

    public final boolean hasUrl() {
        return true;
    }

    public final void paintContent(final Graphics graphics, final int x, final int y,
                                   final int clipBottom, final int rowTop, final boolean focused) {
        // The icon sits 4 pixels in from x plus the laid-out startX, at the row's top.
        final int startIconX = x + 4;
        final int startIconY = y + rowTop;
        final Image iconToShow = this.checked ? checkedIcon : uncheckedIcon;
        final int imageStartX = startIconX + this.startX;
        graphics.drawImage(iconToShow, imageStartX, startIconY, 0);
        // Focus draws a one-pixel frame just outside the icon, not around the label.
        if (focused) {
            graphics.setColor(ColorTheme.inputBrand);
            graphics.drawRect(imageStartX - 1, startIconY - 1, iconToShow.getWidth() + 1, iconToShow.getHeight() + 1);
        }
        this.textItem.paint(graphics, x, y, clipBottom, rowTop, focused);
    }

    /**
     * Each action flips the state. notifyStateChange lets the screen react before the repaint.
     */
    public final void fireUrlAction() {
        this.checked = !this.checked;
        this.screen.notifyStateChange(this);
        ItemListScreen.refresh();
    }

    public final String getStringProperty(final String name) {
        if (StringUtil.equalsIgnoreCase("text", name, true)) {
            return getText();
        }
        return super.getStringProperty(name);
    }

    public final void setStringProperty(final String name, final String value) {
        if (StringUtil.equalsIgnoreCase("text", name, true)) {
            this.setText(value);
            // Changing the text can change the line count, so the whole screen is laid out again.
            // Color changes below only need a repaint.
            this.screen.relayout();
        } else if (StringUtil.equalsIgnoreCase("bgColor", name, true)) {
            // Parsed as hexadecimal. Input that does not parse keeps the current color.
            this.setBgColor(StringUtil.parseInt(value, 16, this.textItem.backgroundColor));
            ItemListScreen.refresh();
        } else if (StringUtil.equalsIgnoreCase("textColor", name, true)) {
            this.setTextColor(StringUtil.parseInt(value, 16, this.textItem.fontColor));
            ItemListScreen.refresh();
        } else if (StringUtil.equalsIgnoreCase("value", name, true)) {
            this.value = value;
        } else {
            super.setStringProperty(name, value);
        }
    }

    public final int getIntProperty(final String name) {
        if (StringUtil.equalsIgnoreCase("isChecked", name, true)) {
            return this.checked ? 1 : 0;
        }
        return super.getIntProperty(name);
    }

    public final void setIntProperty(final String name, final int value) {
        if (StringUtil.equalsIgnoreCase("isChecked", name, true)) {
            // Only exactly 1 checks the box. Any other number unchecks it.
            this.checked = value == 1;
            ItemListScreen.refresh();
        } else {
            super.setIntProperty(name, value);
        }
    }

    public final String getValue() {
        // An unchecked box yields an empty string. A checked one yields its value, or "on" when no
        // value was given.
        return this.checked ? StringUtil.orDefault(this.value, "on") : "";
    }

    /**
     * Together with getValue, this leaves an unchecked box out of the written form data.
     */
    public final void writeTo(final OutputStream outputStream) throws IOException {
        // Only checked boxes are written.
        if (this.checked) {
            super.writeTo(outputStream);
        }
    }

    /**
     * The name argument is not used. The copy keeps the checked state and value, but starts with
     * no text, style 0 and default colors.
     */
    public final PageItem createInstance(final String name) {
        final CheckBox result = new CheckBox(this.screen, null, 0, false, -1, -1);
        result.checked = this.checked;
        result.value = this.value;
        return result;
    }

    /**
     * The right-to-left style bit is cleared before reading, so only fields in the stream set the
     * item's state.
     */
    public CheckBox(final ItemListScreen screen, final InputStream input) throws IOException {
        this(screen, null, 0, false, -1, -1);
        super.removeStyle(rtlStyleBit);
        StreamUtil.readInto(input, this);
    }

    public final void readProperty(final byte fieldIndex, final byte[] fieldValue) throws IOException {
        switch (fieldIndex) {
            case 0x01:
                this.setCaption(StringUtil.fromBytes(fieldValue));
                break;
            case 0x02:
                this.setText(StringUtil.fromBytes(fieldValue));
                break;
            case 0x03:
                // Only the first byte matters: 0x01 checks the box and anything else unchecks it.
                // A null value also unchecks it.
                this.checked = fieldValue != null && fieldValue[0] == 0x01;
                break;
            case 0x04:
                this.value = StringUtil.fromBytes(fieldValue);
                break;
            case 0x54: // 'T'
                this.setBgColor(StreamUtil.readInt(fieldValue));
                break;
            case 0x55: // 'U'
                this.setTextColor(StreamUtil.readInt(fieldValue));
                break;
            default:
                // Unknown field indexes go to PageItem.
                super.readProperty(fieldIndex, fieldValue);
        }
    }
}
