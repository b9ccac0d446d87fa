/*
 * Holds a search query of up to 100 characters and passes every change to the current screen as a
 * filter. Text is edited by key presses (multi-tap on the digit keys, direct characters, and
 * deletion) or replaced through a ChatTextBox that calls put back. Each edit refreshes the screen
 * manager, then calls onFilterChanged on a selectable current screen. paint draws the bar above
 * the bottom bar and shows the tail of the text when it is too wide. In phone mode both input
 * handlers return false.
 */
package unnamed;

import Main.MORANGE;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Renders a search bar and routes keyboard input to it.
 */
public final class SearchBox implements KeyValueSink {
    /**
     * Count of used characters; the text is chars[0, length).
     */
    private int length;
    /**
     * Fixed buffer whose length is also the maximum given to the text box opened by openSearch.
     */
    private char[] chars;
    /**
     * Set by getText whenever the text is non-empty, and cleared by clearInputFlag.
     */
    private static boolean hasInput;
    private static int barHeight;
    /**
     * Indexed by digit, from KEY_NUM0 to KEY_NUM9; the last character of each string is the digit
     * itself.
     */
    private static final String[] multiTapKeys;
    private long lastKeyTime;
    /**
     * Digit pressed last, or -1 after a deletion so the next digit starts a new character.
     */
    private int lastKey;
    private int tapIndex;
    private static final String searchLabel;
    /**
     * Cursor x, y, width and height, recomputed on every paint.
     */
    private int[] cursorBounds;

    /**
     * Creates a new search box with base text supplied from the caller.
     */
    public SearchBox(String text, boolean visible) {
        this.length = 0;
        this.chars = new char[100];
        this.lastKeyTime = -1L;
        this.lastKey = -1;
        this.tapIndex = 0;
        this.cursorBounds = new int[4];
        if (!StringUtil.isEmpty(text)) { // has existing text?
            for (int i = 0; i < text.length(); i++) {
                this.chars[this.length++] = text.charAt(i);
            }

            Screen.manager.refresh();
        }
    }

    /**
     * Returns the width used for the search box row.
     */
    private static int getBarWidth() {
        return Screen.screenWidth - 0;
    }

    /**
     * Returns the search-box height when visible.
     */
    public static int getHeight() {
        return Screen.manager.hasSearchBar() ? barHeight : 0;
    }

    /**
     * Handles pointer press input on the search box.
     */
    public final boolean onPointerPressed(int x, int y) {
        if (MORANGE.phone != null) { // in phone mode
            return false;
        } else if (StreamUtil.isInside(x, y, 0, Screen.screenHeight - GameScreen.getBottomBarHeight() - Screen.manager.currentScreen.getExtraHeight() - barHeight, getBarWidth(), barHeight)) {
            this.openSearch();
            return true;
        }

        return false;
    }

    /**
     * Handles key input while search mode is active.
     */
    public final boolean onKeyPressed(int keyCode, int action) {
        if (MORANGE.phone != null) { // in phone mode
            return false;
        }

        long currentTime = System.currentTimeMillis();
        // The same digit within 800 ms cycles the last character. Pressing 2 quickly gives 'a',
        // then 'b', then 'c', then '2', then wraps back to 'a'.
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            // A full buffer consumes digit keys without any change.
            if (this.length >= this.chars.length) {
                return true;
            }

            int digit;
            if ((digit = keyCode - Canvas.KEY_NUM0) == this.lastKey && currentTime - this.lastKeyTime <= 800L) {
                this.tapIndex = (this.tapIndex + 1) % multiTapKeys[digit].length();
                this.replaceChar(multiTapKeys[digit].charAt(this.tapIndex));
            } else {
                this.tapIndex = 0;
                this.appendChar(multiTapKeys[digit].charAt(this.tapIndex));
            }

            this.lastKeyTime = System.currentTimeMillis();
            this.lastKey = digit;
            return true;
        } else if (keyCode > 32 && keyCode != Canvas.KEY_STAR) {
            if (this.length < this.chars.length) {
                this.appendChar((char) keyCode);
            }
            return true;
        } else if (keyCode == Canvas.KEY_STAR) {
            return true;
        } else if (action != Canvas.LEFT && keyCode != -8 && keyCode != 8) {
            return false;
        } else {
            // On empty text the delete key is not consumed, so it can be handled elsewhere.
            if (this.length <= 0) { // empty?
                return false;
            } else {
                this.deleteChar();
                return true;
            }
        }
    }

    /**
     * Opens a text box for entering the search query.
     */
    private void openSearch() {
        // The text box receives the current text and buffer size. Its result comes back through
        // put.
        new ChatTextBox(Localizer.translate("Search"), this.getText(), this.chars.length, 0).setCallback(this);
    }

    /**
     * Removes one character and redraws controls.
     */
    private void deleteChar() {
        if (this.length < 0) {
            return;
        }

        --this.length;
        this.lastKey = -1;
        Screen.manager.refresh();
        this.notifyChanged();
    }

    /**
     * Appends a character and redraws controls.
     */
    private void appendChar(char c) {
        this.chars[this.length++] = c;
        Screen.manager.refresh();
        this.notifyChanged();
    }

    /**
     * Replaces the last character from a multi-tap key press.
     */
    private void replaceChar(char c) {
        this.chars[this.length - 1] = c;
        Screen.manager.refresh();
        this.notifyChanged();
    }

    /**
     * Sets text from external input flow.
     */
    public final void put(String text, Object value) {
        // Text is clipped to the buffer: 150 characters keep the first 100. The value argument is
        // ignored.
        this.length = Math.min(text.length(), this.chars.length);
        text.getChars(0, this.length, this.chars, 0);
        Screen.manager.refresh();
        this.notifyChanged();
    }

    /**
     * Getter for text.
     */
    private String getText() {
        String text = String.valueOf(this.chars, 0, this.length);
        // Every call refreshes the static flag, including the calls made by notifyChanged.
        hasInput = !"".equals(text);
        return text;
    }

    /**
     * Propagates the current query to the screen shown.
     */
    private void notifyChanged() {
        Screen screen;
        if ((screen = Screen.manager.currentScreen) != null && screen.isSelectable()) {
            screen.onFilterChanged(this.getText());
        }

    }

    /**
     * Draws the search box row and current query.
     */
    public final void paint(Graphics g) {
        Screen screen = Screen.manager.currentScreen;
        // Same row as the hit area in onPointerPressed.
        int y = Screen.screenHeight - GameScreen.getBottomBarHeight() - screen.getExtraHeight() - barHeight;
        int boxRight = getBarWidth();
        GradientCache.drawGradient(g, 0, y, boxRight, barHeight, 0xF5F5F5, 0xCECECE, true);
        int pad = 2;
        int leftX = 2;
        int ty = y + 2;
        int labelX = 2;
        int labelW = Icons.font.stringWidth(searchLabel);
        // Right-to-left layout puts the label at the right and narrows the box; left-to-right
        // shifts the box start past the label.
        if (PageItem.isRtl) { // rtl
            boxRight -= labelW + 2;
            labelX = boxRight;
        } else {
            leftX = 2 + (labelW + 2);
        }

        g.setColor(ColorTheme.headerText);
        g.setFont(Icons.font);
        g.drawString(searchLabel, labelX, ty + Icons.baseline, 0);
        int boxX = leftX - 1;
        int boxW = boxRight - boxX - 2;
        int boxH = barHeight - 2 * pad - 1;
        g.setColor(0xFFFFFF);
        g.fillRect(boxX, ty, boxW, boxH);
        g.setColor(13421772);
        g.drawRect(boxX, ty, boxW, boxH);
        this.cursorBounds[0] = leftX + Screen.manager.cursorOffset;
        this.cursorBounds[1] = ty;
        this.cursorBounds[2] = boxRight - 2 - (leftX - 0);
        this.cursorBounds[3] = barHeight - 2 * pad;
        if (this.length >= 0) {
            g.setColor(ColorTheme.secondaryText);
            int textStartX = leftX;
            int visibleW = boxRight - 4 - (leftX - 0) - (2 * pad - pad) - 1;
            int totalW;
            int startIdx;
            // When the text is too wide, the loop adds character widths from the end until the sum
            // exceeds visibleW, and drawing starts just after that character. With 5-pixel
            // characters, visibleW 12 and length 4, index 1 brings the sum to 15, so drawing
            // starts at index 2 (two characters).
            if ((totalW = Icons.font.charsWidth(this.chars, 0, this.length)) > visibleW) { // over available width?

                startIdx = this.length - 1;
                for (int width = 0; startIdx >= 0; --startIdx) {
                    if ((width += Icons.font.charWidth(this.chars[startIdx])) > visibleW) {
                        ++startIdx;
                        break;
                    }
                }
            } else {
                startIdx = 0;
            }

            g.drawChars(this.chars, startIdx, this.length - startIdx, textStartX, ty + Icons.baseline, 0);
            totalW = Math.min(visibleW, totalW);
            // The caret goes after the drawn text, capped at the visible width.
            leftX = textStartX + totalW;
        }

        g.setColor(ColorTheme.subText);
        g.fillRect(leftX, ty + 2, 2, Icons.rowHeight - (2 * pad - pad) - (2 * pad - pad));
    }

    /**
     * Clears the input marker; always returns true.
     */
    public static boolean clearInputFlag() {
        hasInput = false;
        return true;
    }

    /**
     * Returns whether the user has entered text.
     */
    public static boolean hasInputFlag() {
        return hasInput;
    }

    static {
        hasInput = false;
        // Row height plus 4 pixels of padding.
        barHeight = Icons.rowHeight + 2 * (2 * 2 - 2);
        multiTapKeys = new String[]{" 0", ".@1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};
        searchLabel = Localizer.translate("Search") + ": ";
    }
}
