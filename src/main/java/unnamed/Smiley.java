package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class Smiley
extends LabeledItem {
    public String code;
    public Image image;
    public static String smileyStartChars = ":;(+|\\\u2640\u2642";
    public static String[] smileyCodes = new String[]{":)", ":D", ":(", ":S", ":P", ";)", ":-O", "(H)", ":'(", ":@", ":|", "(L)", "(U)", "(K)", "(F)", "+o(", "|-)", "(?)", "\\please", "\\emm", "\\frozen", "\u2640", "\u2642"};
    public static final Image[] smileyImages;
    public static int smileySize = 20;

    static {
        Vector vector;
        if ((vector = StreamUtil.readLines("/misc/smileys")).size() >= 3) {
            int n = 0;
            try {
                n = Integer.parseInt((String)vector.elementAt(0));
            }
            catch (Exception exception) {
                // keep the built-in table
            }
            if (n > 0) {
                smileySize = n;
                smileyStartChars = (String)vector.elementAt(1);
                smileyCodes = StringUtil.split((String)vector.elementAt(2), ",");
            }
        }
        smileyImages = new Image[smileyCodes.length];
        try {
            Image sheet = Image.createImage("/misc/smileys.png");
            for (int i = 0; i < smileyCodes.length; ++i) {
                Smiley.smileyImages[i] = Image.createImage(sheet, i * smileySize, 0, smileySize, smileySize, 0);
            }
        }
        catch (Exception exception) {
            for (int i = 0; i < smileyCodes.length; ++i) {
                Smiley.smileyImages[i] = Icons.blank;
            }
        }
    }

    public static int findSmileyAt(String string, int n) {
        int n2 = 0;
        while (n2 < smileyCodes.length) {
            if (string.regionMatches(true, n, smileyCodes[n2], 0, smileyCodes[n2].length())) {
                return n2;
            }
            ++n2;
        }
        return -1;
    }

    public static boolean containsSmiley(String string) {
        int n = 0;
        while (n < string.length()) {
            char c = string.charAt(n);
            if (smileyStartChars.indexOf(c) < 0 || Smiley.findSmileyAt(string, n) < 0) {
                ++n;
                continue;
            }
            return true;
        }
        return false;
    }

    public static int measureWidth(Font font, String string) {
        int width = font.stringWidth(string);
        for (int n = 0; n < string.length(); ++n) {
            char c = string.charAt(n);
            int index;
            if (smileyStartChars.indexOf(c) >= 0 && (index = Smiley.findSmileyAt(string, n)) >= 0) {
                width = width + smileySize + 6 - font.stringWidth(Smiley.smileyCodes[index]);
            }
        }
        return width;
    }

    public static void splitIntoItems(ItemListScreen itemListScreen, Vector vector, String text, int start, int end, int flags, int color, int width, String tag, boolean wrap, Object object) {
        String normalized = StringUtil.orEmpty(text);
        int from = start < 0 ? 0 : start;
        int to = end < 0 ? normalized.length() : end;
        for (int i = from; i < to && i < normalized.length(); ++i) {
            char c = normalized.charAt(i);
            int index;
            if (smileyStartChars.indexOf(c) < 0 || (index = Smiley.findSmileyAt(normalized, i)) < 0) continue;
            if (i > from) {
                vector.addElement(new TextBlock(itemListScreen, normalized, from, i, flags, color, width, tag, wrap).setData(object));
                flags &= ~1;
            }
            vector.addElement(new ImageItem(itemListScreen, smileyCodes[index], Smiley.smileyImages[index], flags, null, false, 0, 0, 0, 0).setFocusable(false).setUrl(tag).setData(object));
            flags &= ~1;
            from = (i += smileyCodes[index].length() - 1) + 1;
        }
        if (from < to) {
            if (from == 0 && to == normalized.length()) {
                to = -1;
                from = -1;
            }
            vector.addElement(new TextBlock(itemListScreen, normalized, from, to, flags, color, -1, tag, wrap).setData(object));
        }
    }

    public Smiley(String code, Image image) {
        super(null);
        this.code = code;
        this.image = image;
    }

    public final Image getImage() {
        return this.image;
    }

    public final byte getItemType() {
        return 1;
    }

    public final String getText(int n) {
        return this.code;
    }

    public static void showSmileyPicker(SelectionListener listener) {
        Vector vector = new Vector();
        for (int i = 0; i < smileyCodes.length; ++i) {
            vector.addElement(new Smiley(smileyCodes[i], smileyImages[i]));
        }
        new SelectList(listener, Localizer.translate("Select a smiley"), vector, false, false, -1, false, true).goForward();
    }
}
