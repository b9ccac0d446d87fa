package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GradientCache
{
    private static Vector cache;
    private int height;
    private int startColor;
    private int endColor;
    private int[] colors;
    private boolean vertical;
    
    static {
        GradientCache.cache = new Vector();
    }
    
    private GradientCache(final int startColor, final int endColor, final int height, final boolean vertical, final int[] colors) {
        this.startColor = startColor;
        this.endColor = endColor;
        this.height = height;
        this.vertical = vertical;
        this.colors = colors;
    }
    
    private boolean matches(final int n, final int n2, final int n3, final boolean b) {
        return n == this.startColor && n2 == this.endColor && n3 == this.height && b == this.vertical;
    }
    
    public static void drawGradient(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5) {
        drawGradient(graphics, n, n2, n3, n4, n5, n5, true);
    }
    
    public static void drawGradient(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final boolean b) {
        GradientCache gradientCache = null;
        synchronized (GradientCache.cache) {
            for (int i = 0; i < GradientCache.cache.size(); ++i) {
                final GradientCache gradientCache2 = (GradientCache)GradientCache.cache.elementAt(i);
                if (gradientCache2.matches(n5, n6, n4, b)) {
                    gradientCache = gradientCache2;
                    break;
                }
            }
            if (gradientCache == null) {
                gradientCache = new GradientCache(n5, n6, n4, b, (int[])(int[])createGradient(n5, n6, n4, b, true, false));
                GradientCache.cache.addElement(gradientCache);
                while (GradientCache.cache.size() > 30) {
                    GradientCache.cache.removeElementAt(0);
                }
            }
        }
        for (int j = 0; j < gradientCache.colors.length; ++j) {
            graphics.setColor(gradientCache.colors[j]);
            graphics.drawLine(n, n2 + j, n + n3, n2 + j);
        }
    }
    
    public static Object createGradient(final int n, final int n2, final int n3, final boolean b, final boolean b2, final boolean b3) {
        if (n3 <= 0) {
            return Icons.EMPTY;
        }
        final int[] array = new int[n3];
        if (n == n2) {
            for (int i = 0; i < n3; ++i) {
                array[i] = n;
            }
        }
        else {
            final int n4 = (n & 0xFF0000) >> 16;
            final int n5 = (n & 0xFF00) >> 8;
            final int n6 = n & 0xFF;
            final int n7 = (n2 & 0xFF0000) >> 16;
            final int n8 = (n2 & 0xFF00) >> 8;
            final int n9 = n2 & 0xFF;
            final int n10 = n7 - n4;
            final int n11 = n8 - n5;
            final int n12 = n9 - n6;
            for (int j = 0; j < n3; ++j) {
                array[j] = ((n4 + n10 * j / n3 & 0xFF) << 16 | (n5 + n11 * j / n3 & 0xFF) << 8 | (n6 + n12 * j / n3 & 0xFF));
            }
        }
        if (b) {
            for (int n13 = n3 / 2, k = 0; k < n13; ++k) {
                array[k] = blend(45 + (n13 - k), (array[k] & 0xFF0000) >> 16, (array[k] & 0xFF00) >> 8, array[k] & 0xFF);
            }
        }
        if (b3) {
            return Image.createRGBImage(array, b2 ? 1 : n3, b2 ? n3 : 1, false);
        }
        return array;
    }
    
    private static int blend(final int n, final int n2, final int n3, final int n4) {
        final int n5 = (n2 * (255 - n) + 255 * n) / 255;
        final int n6 = (n3 * (255 - n) + 255 * n) / 255;
        return n5 << 16 | n6 << 8 | (n4 * (255 - n) + 255 * n) / 255;
    }
}
