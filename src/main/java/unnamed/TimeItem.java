/*
 * A form item holding a date, time or date-time in milliseconds, with display text formatted
 * according to the DateField mode. The stream constructor fills it from tagged properties through
 * readProperty. Activating it opens a DatePickerForm, whose onTimeSet callback stores the new time
 * and notifies the screen. createInstance copies every field, including the formatted text.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Graphics;

public final class TimeItem extends PageItem implements TimeListener, AttributeHandler {
    private String label;
    private String title;
    private long value;
    /**
     * One of the DateField constants. It decides the format and the picker type.
     */
    private int mode;
    /**
     * Colours of -1 mean the theme colour is used instead.
     */
    private int color;
    private int selectedColor;
    private int borderColor;
    /**
     * Formatted from value by setDate; empty when value is 0.
     */
    private String dateText;

    private TimeItem(ItemListScreen screen, String label, String title, long date, int mode) {
        super(screen, 3);
        this.color = -1;
        this.selectedColor = -1;
        this.borderColor = -1;
        this.label = label;
        this.setTitle(title);
        this.mode = mode;
        this.setDate(date);
    }

    private void setTitle(String title) {
        // A null title falls back to the label at that moment. In the stream constructor the label
        // is still null, so only tag 3 sets a title there.
        this.title = title == null ? this.label : title;
    }

    private void setDate(long date) {
        this.value = date;
        // Zero means no date, and nothing is drawn in the box.
        if (date == 0L) {
            this.dateText = "";
            return;
        }

        // A mode other than the three leaves the previous text in place.
        if (this.mode == DateField.DATE) {
            this.dateText = TimeFormat.formatDate(date, true);
        } else if (this.mode == DateField.TIME) {
            this.dateText = TimeFormat.formatClock(date, true);
        } else if (this.mode == DateField.DATE_TIME) {
            this.dateText = TimeFormat.formatDateTime(date, true, true);
        }
    }

    public final String getValue() {
        return String.valueOf(this.value);
    }

    // Tag 1: the time as text, in the form getValue() gives (milliseconds); not a number = no date
    private void setValue(String text) {
        long date;
        try {
            date = Long.parseLong(text);
        } catch (NumberFormatException e) {
            date = 0L;
        }
        this.setDate(date);
    }

    public final int getHeight() {
        // One row for the box, one more if there is a label, plus 4 pixels: with a 16-pixel row
        // and a label the height is 36.
        return Icons.rowHeight + (StringUtil.isEmpty(this.label) ? 0 : Icons.rowHeight) + 4;
    }

    public final int getWidth() {
        return this.layoutWidth;
    }

    public final boolean hasUrl() {
        return true;
    }

    public final void paintContent(Graphics g, int offsetX, int offsetY, int clipBottom, int rowTop, boolean selected) {
        int dateTextColor;
        int height;
        int x;
        int y;
        int width;
        String dateText;
        x = offsetX + this.startX + 4;
        y = offsetY + rowTop;
        width = this.layoutWidth - 8;
        height = Icons.rowHeight;
        dateTextColor = ColorTheme.dateTimeText;
        if (!StringUtil.isEmpty(this.label)) {
            // The label uses selectedColor when it is set, otherwise the theme's date/time colour.
            TextLine.drawTextRun(g, this.label, 0, this.label.length(), g.getFont().stringWidth(this.label), x, y, this.selectedColor < 0 ? ColorTheme.dateTimeText : this.selectedColor, -1, -1, -1, this.style);
            y += g.getFont().getHeight();
        }

        // Selected items use the focused theme colours. Otherwise the color and borderColor
        // overrides apply, and a negative borderColor means white.
        if (selected) {
            dateTextColor = ColorTheme.focusedText;
            StreamUtil.drawBox(g, x, y, width, height, ColorTheme.inputBgFocused, ColorTheme.inputBorderFocused, ColorTheme.inputBorderInnerFocused, ColorTheme.inputBgFocused < 0 ? ColorTheme.inputBorderInnerFocused : ColorTheme.inputBgFocused);
        } else {
            if (this.color >= 0) {
                dateTextColor = this.color;
            }

            StreamUtil.drawBox(g, x, y, width, height, this.borderColor < 0 ? 0xFFFFFF : this.borderColor, 0xCCCCCC, ColorTheme.inputBorderInner, 0xFFFFFF);
        }

        x += 4;
        if (!StringUtil.isEmpty(dateText = this.dateText)) {
            g.setColor(dateTextColor);
            StringUtil.drawString(dateText, 0, dateText.length(), width - 8, g, x, y, this.style);
        }
    }

    public final void fireUrlAction() {
        new DatePickerForm(this.title, this.mode).showPicker(this.value, this);
    }

    public final void onTimeSet(long time) {
        this.setDate(time);
        this.screen.refresh();
        this.screen.notifyInputFinished(this);
    }

    public final PageItem createInstance(String name) {
        // Mode 1 is DateField.DATE. All the fields are then overwritten, so dateText is copied and
        // not reformatted.
        TimeItem timeItem = new TimeItem(this.screen, null, null, 0L, 1);
        timeItem.borderColor = this.borderColor;
        timeItem.title = this.title;
        timeItem.label = this.label;
        timeItem.selectedColor = this.selectedColor;
        timeItem.mode = this.mode;
        timeItem.color = this.color;
        timeItem.value = this.value;
        timeItem.dateText = this.dateText;
        return timeItem;
    }

    public TimeItem(ItemListScreen screen, InputStream stream) throws IOException {
        // Starts in DATE mode. Tags 1 and 5 format with the mode current when they are read, so a
        // tag 4 read later does not reformat the text.
        this(screen, null, null, 0L, 1);
        super.removeStyle(PageItem.rtlStyleBit);
        StreamUtil.readInto(stream, this);
    }

    public final void readProperty(byte type, byte[] data) throws IOException {
        switch (type) {
            case 1:
                // Text that is not a number gives 0, which means no date.
                this.setValue(StringUtil.fromBytes(data));
                break;
            case 2:
                this.label = StringUtil.fromBytes(data);
                break;
            case 3:
                this.setTitle(StringUtil.fromBytes(data));
                break;
            case 4:
                this.mode = StreamUtil.readInt(data);
                break;
            case 5:
                // Tag 5 gives the time as a binary long rather than as text.
                this.setDate(StreamUtil.readLong(data));
                break;
            case 6:
                this.selectedColor = StreamUtil.readInt(data);
                break;
            case 7:
                this.borderColor = StreamUtil.readInt(data);
                break;
            case 8:
                this.color = StreamUtil.readInt(data);
                break;
            default:
                super.readProperty(type, data);
        }
    }
}
