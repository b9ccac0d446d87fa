/*
 * Non-interactive item drawing a bar filled by a percentage, with an optional label centred over
 * the whole bar. Layout gives it the full offered width and a height of one row plus 4 pixels;
 * changing progress or text refreshes the screen.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ProgressBar extends PageItem {
    private int barWidth;
    private int progress;
    private String text;

    public ProgressBar(ItemListScreen screen) {
        super(screen, 3);
    }

    public final void setProgress(int progress) {
        this.progress = progress;
        this.screen.refresh();
    }

    public final boolean isFull() {
        return progress >= 100;
    }

    public final void setText(String text) {
        this.text = text;
        this.screen.refresh();
    }

    /**
     * Keeps the full offered width, after any wrapWidth override, as the bar width.
     */
    public final void layoutContent(Font font, short x, int y, short height, int bottom, short width, int[] result) {
        super.layoutContent(font, x, y, height, bottom, width, result);
        this.barWidth = width;
    }

    public final int getHeight() {
        return Icons.rowHeight + 4;
    }

    public final int getWidth() {
        return this.barWidth;
    }

    public final boolean hasUrl() {
        return false;
    }

    public final void paintContent(Graphics g, int x, int y, int width, int rowTop, boolean selected) {
        int left = x;
        // The bar sits 2 pixels below the row top and is 4 pixels shorter than the item, an even
        // inset top and bottom.
        int top = y + rowTop + 2;
        int barHeight = this.getVisibleHeight() - 4;
        if(this.progress > 0) {
            // progress is a percentage of the full bar width
            int filled = this.barWidth * this.progress / 100;
            GradientCache.drawGradient(g, left, top, filled, barHeight, ColorTheme.progress, ColorTheme.progress, true);
        }

        String label;
        if(!StringUtil.isEmpty(label = this.text)) {
            g.setFont(Icons.defaultFont);
            g.setColor(ColorTheme.progressLabel);
            int labelWidth = Icons.defaultFont.stringWidth(label);
            // Centred over the full bar width, not over the filled part.
            g.drawString(label, left + (this.barWidth - labelWidth) / 2, top + Icons.baselineOffset, 0);
        }
    }
}
