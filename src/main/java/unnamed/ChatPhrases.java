/*
 * Loads common chat phrases once, when the class loads, from a bundled text resource with one
 * phrase per line. showPhraseMenu then shows them in a selection list, wrapping each phrase as a
 * Smiley entry with the default icon.
 */
package unnamed;

import java.util.Vector;

public final class ChatPhrases extends Smiley {
    private static Vector phrases;

    static {
        phrases = null;
        phrases = StreamUtil.readLines("/chatCommonPhrases.txt");
    }

    public static boolean hasPhrases() {
        // False both when the resource gave no list and when it had no lines.
        if (phrases == null || phrases.isEmpty()) return false;
        return true;
    }

    public static void showPhraseMenu(SelectionListener l) {
        Vector phraseObjs = new Vector();
        for (int i = 0; i < phrases.size(); ++i) {
            phraseObjs.addElement(new ChatPhrases((String)phrases.elementAt(i)));
        }

        SelectList sl = new SelectList(l, Localizer.translate("Select a Phrase"), phraseObjs, false, false, -1, false, false);
        sl.goForward();
    }

    private ChatPhrases(String phrase) {
        super(phrase, Icons.defaultIcon);
    }
}
