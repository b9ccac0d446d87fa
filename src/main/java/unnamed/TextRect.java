package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRect {
    public static final TextRect EMPTY;
    public short xOffset;
    public short left;
    public short top;
    public short right;

    public TextRect(int left, int right, int xOffset, int top)
    {
        this.left = (short) left;
        this.right = (short) right;
        this.xOffset = (short) xOffset;
        this.top = (short) top;
    }

    public final int getWidth()
    {
        return right - left;
    }

    public final void drawText(Graphics g, String text, int offset, int y, int palette, int color, int lines, int maxLines, int rot)
    {
        drawTextRun(g, text, left, getWidth(), top, offset + xOffset, y, palette, color, lines, maxLines, rot);
    }

    public static void drawTextRun(Graphics g, String text, int start, int limit, int maxWidth, int offset, int y, int palette, int color, int lines, int maxLines, int rot)
    {
        Font font = g.getFont();
        int ascent = font.getHeight();
        int baseline = Icons.textBaseline;
        if ((start >= 0) && (start < text.length()) && (limit >= 0) && (start + limit <= text.length())) {
            if (lines >= 0 && maxLines >= 0) {
                // highlighted range replaces the plain background and the shadow
                GradientCache.drawGradient(g, offset, y, maxWidth, ascent, lines, maxLines, lines == maxLines);
                StreamUtil.drawFrame(g, offset, y, maxWidth, ascent, -1, -1, ColorTheme.greyPalette);
                rot &= ~0x100;
            } else if (color >= 0) {
                g.setColor(color);
                g.fillRect(offset, y, maxWidth, ascent);
            }

            if ((start == 0) && (limit == text.length())) {
                if ((rot & 0x100) != 0) {
                    g.setColor(16777215);
                    g.drawString(text, offset + 1, y + baseline + 1, 0);
                }
                if (palette >= 0) g.setColor(palette);
                g.drawString(text, offset, y + baseline, 0);
            }
            else {
                if ((rot & 0x100) != 0) {
                    g.setColor(16777215);
                    g.drawSubstring(text, start, limit, offset + 1, y + baseline + 1, 0);
                }
                if (palette >= 0) g.setColor(palette);
                g.drawSubstring(text, start, limit, offset, y + baseline, 0);
            }
            if ((rot & 0x40) != 0) {
                g.setStrokeStyle(1);
                g.drawLine(offset, y + ascent - 1, offset + maxWidth, y + ascent - 1);
                g.setStrokeStyle(0);
            }
        }
    }

    static {
        EMPTY = new TextRect(0, 0, 0, 0);
    }
}
