package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextLine {
    public static final TextLine EMPTY;
    public short xOffset;
    public short start;
    public short width;
    public short end;

    public TextLine(int start, int end, int xOffset, int width)
    {
        this.start = (short) start;
        this.end = (short) end;
        this.xOffset = (short) xOffset;
        this.width = (short) width;
    }

    public final int getLength()
    {
        return end - start;
    }

    public final void drawText(Graphics g, String text, int x, int y, int color, int background, int gradientStart, int gradientEnd, int style)
    {
        drawTextRun(g, text, start, getLength(), width, x + xOffset, y, color, background, gradientStart, gradientEnd, style);
    }

    public static void drawTextRun(Graphics g, String text, int start, int length, int width, int x, int y, int color, int background, int gradientStart, int gradientEnd, int style)
    {
        Font font = g.getFont();
        int lineHeight = font.getHeight();
        int baseline = Icons.textBaseline;
        if ((start >= 0) && (start < text.length()) && (length >= 0) && (start + length <= text.length())) {
            if (gradientStart >= 0 && gradientEnd >= 0) {
                // highlighted range replaces the plain background and the shadow
                GradientCache.drawGradient(g, x, y, width, lineHeight, gradientStart, gradientEnd, gradientStart == gradientEnd);
                StreamUtil.drawFrame(g, x, y, width, lineHeight, -1, -1, ColorTheme.greyPalette);
                style &= ~0x100;
            } else if (background >= 0) {
                g.setColor(background);
                g.fillRect(x, y, width, lineHeight);
            }

            if ((start == 0) && (length == text.length())) {
                if ((style & 0x100) != 0) {
                    g.setColor(16777215);
                    g.drawString(text, x + 1, y + baseline + 1, 0);
                }
                if (color >= 0) g.setColor(color);
                g.drawString(text, x, y + baseline, 0);
            }
            else {
                if ((style & 0x100) != 0) {
                    g.setColor(16777215);
                    g.drawSubstring(text, start, length, x + 1, y + baseline + 1, 0);
                }
                if (color >= 0) g.setColor(color);
                g.drawSubstring(text, start, length, x, y + baseline, 0);
            }
            if ((style & 0x40) != 0) {
                g.setStrokeStyle(1);
                g.drawLine(x, y + lineHeight - 1, x + width, y + lineHeight - 1);
                g.setStrokeStyle(0);
            }
        }
    }

    static {
        EMPTY = new TextLine(0, 0, 0, 0);
    }
}
