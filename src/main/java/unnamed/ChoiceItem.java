/*
 * A drop-down choice field: a label, a box showing the selected option's text and optional icon,
 * and an arrow button beside it. Activating it (fireUrlAction) builds one RowItem per option and
 * opens a SelectList. The picked row comes back through onResults, which finds its text in items,
 * updates selectedIndex and notifies the owning screen. Options and colors come either from the
 * first constructor or from a property stream decoded by readProperty. The property accessors
 * expose the colors, the selected text and the selected index. items holds display texts and
 * itemValues the values that getValue returns.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChoiceItem extends PageItem implements SelectionListener, AttributeHandler {
    /**
     * Shared empty array, so items is non-null after every constructor and items.length can be
     * read without a null check.
     */
    private static final String[] NO_ITEMS = new String[0];

    private String label;
    private String listTitle;
    public String[] items;
    /**
     * Parallel to items, index for index. The constructor aliases it to items; a stream's option
     * list (property 5) fills it with separate values.
     */
    private String[] itemValues;
    private Image[] images;
    /**
     * May be out of range, e.g. -1 for no selection; getValue and getSelectedItem return "" in
     * that case rather than throwing.
     */
    public int selectedIndex;

    /**
     * -1 means "use the theme or default color"; any non-negative value overrides it when
     * painting.
     */
    private int textColor = -1, labelColor = -1, boxBgColor = -1;

    public ChoiceItem(ItemListScreen parent, String text, String hint, String[] options, Image[] optionIcons, int index) {
        super(parent, 3);
        this.label = text;
        // Runs after label is assigned, so a null hint falls back to the label text.
        this.setListTitle(hint);
        this.items = options;
        if (this.items == null) {
            this.items = NO_ITEMS;
        }
        this.itemValues = this.items;
        this.images = optionIcons;
        this.selectedIndex = index;
    }

    private void setListTitle(String name) {
        this.listTitle = (name == null) ? this.label : name;
    }

    /**
     * Only the upper end is clamped: index 7 with 3 items becomes 2, a negative index is kept as
     * is, and with no items any non-negative index ends as -1.
     */
    private void setSelectedIndex(int index) {
        this.selectedIndex = index;
        if (this.selectedIndex >= this.items.length) {
            this.selectedIndex = (this.items.length - 1);
        }
        ItemListScreen.refresh();
    }

    public final String getValue() {
        return ((this.selectedIndex < 0) || (this.selectedIndex >= this.items.length)) ? "" : this.itemValues[this.selectedIndex];
    }

    public final int getHeight() {
        // One row without a label, two with one, plus 4 px of padding; with rowHeight 20 that is
        // 44 px with a label and 24 px without.
        return Icons.rowHeight * (StringUtil.isEmpty(this.label) ? 1 : 2) + 4;
    }

    public final int getWidth() {
        return this.layoutWidth;
    }

    public final boolean hasUrl() {
        return true;
    }

    private String getSelectedItem() {
        return ((this.selectedIndex < 0) || (this.selectedIndex >= this.items.length)) ? "" : this.items[this.selectedIndex];
    }

    public final void paintContent(Graphics g, int x, int y, int clipBottom, int rowTop, boolean focused) {
        int width = this.layoutWidth;
        Font font = g.getFont();
        int arrowSize = Icons.rowHeight;
        int boxX = x + this.startX + 4;
        int boxY = y + rowTop;
        // The box leaves a 4 px margin on each side, a square arrow of rowHeight and a 2 px gap;
        // with width 200 and rowHeight 20, boxWidth is 192 - 20 - 2 = 170.
        int boxWidth = (width - 8) - arrowSize - 2;
        int boxHeight = Icons.rowHeight;

        if (!StringUtil.isEmpty(this.label)) {
            int labelW = font.stringWidth(this.label);
            int lx = boxX;
            // Style bit 8 right-aligns the label so it ends at the box's right edge.
            if ((this.style & 8) != 0) {
                lx = (boxX + boxWidth) - labelW;
            }
            TextLine.drawTextRun(g, this.label, 0, this.label.length(), labelW, lx, boxY, this.labelColor < 0 ? ColorTheme.inputText : this.labelColor, -1, -1, -1, this.style);
            // The box moves down by one font height so it sits below the label.
            boxY += font.getHeight();
        }

        int txtColor = ColorTheme.inputText;
        if (focused) {
            txtColor = ColorTheme.text;
            // When the focused background is negative, the inner border color is passed as the
            // last argument in its place.
            StreamUtil.drawBox(g, boxX, boxY, boxWidth, boxHeight, ColorTheme.inputBgFocused,
                ColorTheme.inputBorderFocused, ColorTheme.inputBorderInnerFocused,
                (ColorTheme.inputBgFocused < 0) ? ColorTheme.inputBorderInnerFocused : ColorTheme.inputBgFocused);
        } else {
            if (this.textColor >= 0) txtColor = this.textColor;
            // Unfocused: a custom textColor or boxBgColor wins over the defaults when set to a
            // non-negative value.
            StreamUtil.drawBox(g, boxX, boxY, boxWidth, boxHeight,
                this.boxBgColor < 0 ? 16777215 : this.boxBgColor,
                13421772, ColorTheme.inputBorderInner, 16777215);
        }

        boxX += 2;
        String selText = StringUtil.orEmpty(this.getSelectedItem());
        // textX keeps the x before any icon shift, so the arrow position below does not depend on
        // whether an icon is drawn.
        int textX = boxX;

        Image selIcon = null;
        // An icon is drawn only when an images array exists and the index is non-negative.
        if (this.images != null && this.selectedIndex >= 0) {
            selIcon = this.images[this.selectedIndex];
        }
        if (selIcon != null) {
            int iconY = boxY + ((boxHeight - selIcon.getHeight()) / 2);
            g.drawImage(selIcon, boxX, iconY, 0);
            // The text moves right past the icon only when neither style bit 8 nor bit 4 is set;
            // otherwise it starts at the icon's x.
            if ((this.style & 8) == 0 && (this.style & 4) == 0) {
                boxX += selIcon.getWidth() + 2;
            }
        }

        if (!StringUtil.isEmpty(selText)) {
            g.setColor(txtColor);
            StringUtil.drawString(selText, 0, selText.length(), boxWidth - 4, g, boxX, boxY, this.style);
        }

        // With the 170 px box, textX is boxX + 2, so the arrow starts at boxX + 174, 4 px past the
        // box's right edge.
        int arrowX = textX + (boxWidth + 2);
        GradientCache.drawGradient(g, arrowX, boxY, arrowSize, arrowSize, focused ? ColorTheme.choiceArrowFocused : 15658734);
        g.drawImage(Icons.arrowIcon, arrowX + 1 + ((arrowSize - Icons.arrowIcon.getWidth()) / 2),
            boxY + ((arrowSize - Icons.arrowIcon.getHeight()) / 2), 0);
        // The border is drawn after the gradient and icon so it frames them.
        StreamUtil.drawBox(g, arrowX, boxY, arrowSize, arrowSize, -1, -1, 13553358, 4473924);
    }

    public final void fireUrlAction() {
        Vector content = new Vector();
        for (int i = 0; i < this.items.length; i++) {
            // Without an images array every row gets the placeholder icon; with one, each row
            // takes its own entry, which may be null.
            content.addElement(new RowItem(this.screen, this.items[i], "", "", 1, this.images == null ? Icons.placeholderIcon : this.images[i], null));
        }
        // The list title falls back to the translated "Select", and the list opens with the
        // current selection.
        new SelectList(this, StringUtil.orDefault(this.listTitle, Localizer.translate("Select")), content, false, false, this.selectedIndex, false, false).goForward();
    }

    public final void onResults(Vector results) {
        // An empty result leaves the selection and the screen untouched.
        if (results.isEmpty()) {
            return;
        }
        // The chosen row is mapped back by its display text, not by its position in the list.
        setSelectedIndex(StreamUtil.indexOf(this.items, ((RowItem) results.elementAt(0)).getText(0)));
        this.screen.onResult(this);
    }

    public final PageItem createInstance(String customLabel) {
        // Builds an empty item and copies fields across; the arrays are assigned by reference, so
        // the copy shares items, itemValues and images with this item.
        ChoiceItem copy = new ChoiceItem(this.screen, null, null, null, null, -1);
        copy.boxBgColor = this.boxBgColor;
        copy.listTitle = this.listTitle;
        copy.selectedIndex = this.selectedIndex;
        copy.images = this.images;
        copy.label = this.label;
        copy.labelColor = this.labelColor;
        copy.itemValues = this.itemValues;
        copy.items = this.items;
        copy.textColor = this.textColor;
        return copy;
    }

    public final void setStringProperty(String key, String value) {
        if (StringUtil.equalsIgnoreCase("labelColor", key, true)) {
            // Color values are parsed in base 16; any other key is passed on to PageItem.
            this.labelColor = StringUtil.parseInt(value, 16, this.labelColor);
            ItemListScreen.refresh();
        } else if (StringUtil.equalsIgnoreCase("boxBgColor", key, true)) {
            this.boxBgColor = StringUtil.parseInt(value, 16, this.boxBgColor);
            ItemListScreen.refresh();
        } else if (StringUtil.equalsIgnoreCase("textColor", key, true)) {
            this.textColor = StringUtil.parseInt(value, 16, this.textColor);
            ItemListScreen.refresh();
        } else {
            super.setStringProperty(key, value);
        }
    }

    public final String getStringProperty(String key) {
        if (StringUtil.equalsIgnoreCase("selectedText", key, true)) {
            // Returns the display text, not the entry from itemValues that getValue returns.
            return this.getSelectedItem();
        }
        return super.getStringProperty(key);
    }

    public final int getIntProperty(String key) {
        if (StringUtil.equalsIgnoreCase("selectedIndex", key, true)) {
            return this.selectedIndex;
        }
        return super.getIntProperty(key);
    }

    public final void setIntProperty(String key, int value) {
        if (StringUtil.equalsIgnoreCase("selectedIndex", key, true)) {
            // Goes through setSelectedIndex, so the value is clamped and a refresh follows.
            setSelectedIndex(value);
        } else {
            super.setIntProperty(key, value);
        }
    }

    public ChoiceItem(ItemListScreen parent, InputStream input) throws IOException {
        this(parent, null, null, null, null, -1);
        // Starts from empty defaults, clears the rtl style bit, then passes itself to
        // StreamUtil.readInto as the receiver of the stream's properties.
        super.removeStyle(PageItem.rtlStyleBit);
        StreamUtil.readInto(input, this);
    }

    public final void readProperty(byte key, byte[] data) throws IOException {
        int count;
        ByteArrayInputStream stream;
        switch (key) {
            case 1:
                this.setCaption(StringUtil.fromBytes(data));
                return;
            case 2:
                this.label = StringUtil.fromBytes(data);
                return;
            case 3:
                this.setListTitle(StringUtil.fromBytes(data));
                return;
            case 4:
                // Assigned without clamping; the range checks in getValue and getSelectedItem
                // cover bad values.
                this.selectedIndex = StreamUtil.readInt(data);
                return;
            case 5:
                count = StreamUtil.readCount(stream = new ByteArrayInputStream(data));
                // A negative count, or one larger than the remaining bytes, throws before any
                // array is allocated.
                if (count < 0 || count > stream.available()) {
                    throw new IOException();
                }
                this.itemValues = new String[count];
                this.items = new String[count];
                this.images = new Image[count];
                for (int i = 0; i < count; i++) {
                    // Each option is a value block, a display-text block, then an image length and
                    // that many image bytes.
                    this.itemValues[i] = StringUtil.fromBytes(StreamUtil.readBlock(stream));
                    this.items[i] = StringUtil.fromBytes(StreamUtil.readBlock(stream));
                    int blobLen = StreamUtil.readCount(stream);
                    // A length of zero or less leaves that option's image null, so no icon is
                    // drawn for it.
                    if (blobLen > 0) {
                        byte[] blob = new byte[blobLen];
                        StreamUtil.readFully(stream, blob);
                        this.images[i] = Image.createImage(blob, 0, blobLen);
                    }
                }
                return;
            case 6:
                this.labelColor = StreamUtil.readInt(data);
                return;
            case 7:
                this.boxBgColor = StreamUtil.readInt(data);
                return;
            case 8:
                this.textColor = StreamUtil.readInt(data);
                return;
            default:
                super.readProperty(key, data);
        }
    }
}
