/*
 * Draws vertical colour gradients as one horizontal line per pixel row, and builds the colour
 * ramps they use. drawGradient looks up a ramp by start colour, end colour, height and gloss in a
 * static list shared by all callers, builds and appends one through createGradient on a miss, and
 * drops the oldest entries beyond 30. createGradient interpolates each RGB channel linearly and
 * can lighten the top half. It returns either the raw int array or a one-pixel-wide or
 * one-pixel-high image.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GradientCache
{
    /**
     * Shared by every thread that draws; all reads and writes of the list happen while
     * synchronized on the list itself.
     */
    private static Vector cache;
    private int height;
    private int startColor;
    private int endColor;
    private int[] colors;
    private boolean glossy;
    
    static {
        GradientCache.cache = new Vector();
    }
    
    private GradientCache(final int startColor, final int endColor, final int height, final boolean glossy, final int[] colors) {
        this.startColor = startColor;
        this.endColor = endColor;
        this.height = height;
        this.glossy = glossy;
        this.colors = colors;
    }
    
    private boolean matches(final int startColor, final int endColor, final int height, final boolean glossy) {
        return startColor == this.startColor && endColor == this.endColor && height == this.height && glossy == this.glossy;
    }
    
    public static void drawGradient(final Graphics g, final int x, final int y, final int width, final int height, final int color) {
        // A single colour gives a flat band, but it is still drawn glossy, so its top half comes
        // out lighter.
        drawGradient(g, x, y, width, height, color, color, true);
    }
    
    public static void drawGradient(final Graphics g, final int x, final int y, final int width, final int height, final int startColor, final int endColor, final boolean glossy) {
        GradientCache gradient = null;
        synchronized (GradientCache.cache) {
            // Width is not part of the key, so one cached ramp serves every width at the same
            // height and colours.
            for (int i = 0; i < GradientCache.cache.size(); ++i) {
                final GradientCache cached = (GradientCache)GradientCache.cache.elementAt(i);
                if (cached.matches(startColor, endColor, height, glossy)) {
                    gradient = cached;
                    break;
                }
            }
            if (gradient == null) {
                gradient = new GradientCache(startColor, endColor, height, glossy, (int[])createGradient(startColor, endColor, height, glossy, true, false));
                GradientCache.cache.addElement(gradient);
                // Entries are evicted in insertion order, and a cache hit does not move an entry,
                // so a frequently used ramp can still be dropped once 30 newer ones have been
                // added.
                while (GradientCache.cache.size() > 30) {
                    GradientCache.cache.removeElementAt(0);
                }
            }
        }
        // Drawing runs outside the lock; the colour array of an entry is never modified after
        // creation, so an eviction in another thread does not disturb it.
        for (int j = 0; j < gradient.colors.length; ++j) {
            g.setColor(gradient.colors[j]);
            g.drawLine(x, y + j, x + width, y + j);
        }
    }
    
    public static Object createGradient(final int startColor, final int endColor, final int length, final boolean glossy, final boolean vertical, final boolean asImage) {
        if (length <= 0) {
            return Icons.EMPTY;
        }
        final int[] colors = new int[length];
        if (startColor == endColor) {
            for (int i = 0; i < length; ++i) {
                colors[i] = startColor;
            }
        }
        else {
            final int startRed = (startColor & 0xFF0000) >> 16;
            final int startGreen = (startColor & 0xFF00) >> 8;
            final int startBlue = startColor & 0xFF;
            final int endRed = (endColor & 0xFF0000) >> 16;
            final int endGreen = (endColor & 0xFF00) >> 8;
            final int endBlue = endColor & 0xFF;
            final int deltaRed = endRed - startRed;
            final int deltaGreen = endGreen - startGreen;
            final int deltaBlue = endBlue - startBlue;
            // Each channel is start plus delta times j divided by length, with integer truncation,
            // so the last row stops one step short of the end colour. For red going from 0 to 255
            // over 4 rows, the rows get 0, 63, 127 and 191.
            for (int j = 0; j < length; ++j) {
                colors[j] = ((startRed + deltaRed * j / length & 0xFF) << 16 | (startGreen + deltaGreen * j / length & 0xFF) << 8 | (startBlue + deltaBlue * j / length & 0xFF));
            }
        }
        if (glossy) {
            // Rows in the top half are mixed toward white by an amount that shrinks toward the
            // middle. With length 10, half is 5, so row 0 gets amount 50 and row 4 gets amount 46.
            for (int half = length / 2, k = 0; k < half; ++k) {
                colors[k] = blend(45 + (half - k), (colors[k] & 0xFF0000) >> 16, (colors[k] & 0xFF00) >> 8, colors[k] & 0xFF);
            }
        }
        if (asImage) {
            // A vertical strip is 1 pixel wide and length pixels high, while a horizontal one is
            // the reverse. Alpha is not processed, so the zero alpha bits in the array have no
            // effect.
            return Image.createRGBImage(colors, vertical ? 1 : length, vertical ? length : 1, false);
        }
        return colors;
    }
    
    /**
     * Moves each channel toward 255 in proportion to amount out of 255. For example, channel 0
     * with amount 50 gives (0 + 12750) / 255 = 50, and channel 255 stays 255.
     */
    private static int blend(final int amount, final int red, final int green, final int blue) {
        final int r = (red * (255 - amount) + 255 * amount) / 255;
        final int g = (green * (255 - amount) + 255 * amount) / 255;
        return r << 16 | g << 8 | (blue * (255 - amount) + 255 * amount) / 255;
    }
}
