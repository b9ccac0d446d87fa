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
        Vector lines;
        if ((lines = StreamUtil.readLines("/misc/smileys")).size() >= 3) {
            int size = 0;
            try {
                size = Integer.parseInt((String)lines.elementAt(0));
            }
            catch (Exception exception) {
                // keep the built-in table
            }
            if (size > 0) {
                smileySize = size;
                smileyStartChars = (String)lines.elementAt(1);
                smileyCodes = StringUtil.split((String)lines.elementAt(2), ",");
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

    public static int findSmileyAt(String text, int offset) {
        int index = 0;
        while (index < smileyCodes.length) {
            if (text.regionMatches(true, offset, smileyCodes[index], 0, smileyCodes[index].length())) {
                return index;
            }
            ++index;
        }
        return -1;
    }

    public static boolean containsSmiley(String text) {
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (smileyStartChars.indexOf(c) < 0 || Smiley.findSmileyAt(text, i) < 0) {
                ++i;
                continue;
            }
            return true;
        }
        return false;
    }

    public static int measureWidth(Font font, String text) {
        int width = font.stringWidth(text);
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            int index;
            if (smileyStartChars.indexOf(c) >= 0 && (index = Smiley.findSmileyAt(text, i)) >= 0) {
                width = width + smileySize + 6 - font.stringWidth(Smiley.smileyCodes[index]);
            }
        }
        return width;
    }

    public static void splitIntoItems(ItemListScreen screen, Vector items, String text, int start, int end, int flags, int color, int width, String tag, boolean wrap, Object data) {
        String normalized = StringUtil.orEmpty(text);
        int from = start < 0 ? 0 : start;
        int to = end < 0 ? normalized.length() : end;
        for (int i = from; i < to && i < normalized.length(); ++i) {
            char c = normalized.charAt(i);
            int index;
            if (smileyStartChars.indexOf(c) < 0 || (index = Smiley.findSmileyAt(normalized, i)) < 0) continue;
            if (i > from) {
                items.addElement(new TextBlock(screen, normalized, from, i, flags, color, width, tag, wrap).setData(data));
                flags &= ~1;
            }
            items.addElement(new ImageItem(screen, smileyCodes[index], Smiley.smileyImages[index], flags, null, false, 0, 0, 0, 0).setFocusable(false).setUrl(tag).setData(data));
            flags &= ~1;
            from = (i += smileyCodes[index].length() - 1) + 1;
        }
        if (from < to) {
            if (from == 0 && to == normalized.length()) {
                to = -1;
                from = -1;
            }
            items.addElement(new TextBlock(screen, normalized, from, to, flags, color, -1, tag, wrap).setData(data));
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

    public final String getText(int line) {
        return this.code;
    }

    public static void showSmileyPicker(SelectionListener listener) {
        Vector smileys = new Vector();
        for (int i = 0; i < smileyCodes.length; ++i) {
            smileys.addElement(new Smiley(smileyCodes[i], smileyImages[i]));
        }
        new SelectList(listener, Localizer.translate("Select a smiley"), smileys, false, false, -1, false, true).goForward();
    }
}
