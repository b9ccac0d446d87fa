/*
 * Wraps an LCDUI text box that edits a value for a KeyValueSink. setCallback stores the sink and,
 * unless MORANGE.phone is set, shows the box and remembers the displayable to return to. On OK the
 * box restores that screen, then passes the typed string and callbackArg to the sink and clears
 * it; Back only restores. A static clipboard is shared by every instance through Copy and Paste.
 * Smileys and Common Phrases save the caret before opening a picker, so onResults can insert the
 * chosen smiley there.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.Ticker;

public final class ChatTextBox extends TextBox implements CommandListener, SelectionListener
{
    /**
     * Shared by all instances; Paste is offered at construction only when this holds text, and a
     * successful Copy adds Paste.
     */
    public static String clipboard;
    public Command okCommand;
    public Command backCommand;
    public Command copyCommand;
    public Command pasteCommand;
    public Command clearCommand;
    public Command smileysCommand;
    public Command phrasesCommand;
    public Object returnTo;
    public KeyValueSink callback;
    public Object callbackArg;
    public boolean showExtras;
    private String label;
    private String text;
    private int constraints;
    private int flags;
    /**
     * -1 means no saved position; insertAt treats any out-of-range position as the end of the
     * text.
     */
    private int caretPos;
    private Ticker ticker;

    public ChatTextBox(final String label, final String text, final int constraints) {
        this(label, text, constraints, 0);
    }
    
    public ChatTextBox(final String label, final String text, final int constraints, final int flags) {
        this(label, text, constraints, flags, null);
    }
    
    public ChatTextBox(final String label, final String text, final int constraints, final int flags, final Object callbackArg) {
        // In the TextBox constructor the third argument is the maximum size and the fourth the
        // input constraints. So the field named constraints serves as the size limit given to
        // StringUtil.truncate, and flags carries the constraint bits.
        super(label, StringUtil.truncate(text, constraints), constraints, flags);
        this.caretPos = -1;
        this.label = label;
        this.text = text;
        this.constraints = constraints;
        this.flags = flags;
        this.callbackArg = callbackArg;
        this.okCommand = new MenuCommand("OK", 4, 0);
        
        this.smileysCommand = new MenuCommand("Smileys", 1, 1);
        this.phrasesCommand = new MenuCommand("Common Phrases", 1, 2);
        
        this.copyCommand = new MenuCommand("Copy", 1, 3);
        this.pasteCommand = new MenuCommand("Paste", 1, 4);
        this.clearCommand = new MenuCommand("Clear", 1, 5);
        this.backCommand = new MenuCommand("Back", 2, 6);
        
        this.addCommand(this.okCommand);
        this.addCommand(this.backCommand);
        // 65536 is TextField.PASSWORD, so Copy is not offered for password entry.
        if ((flags & 65536) == 0x0) {
            this.addCommand(this.copyCommand);
        }
        // Paste appears only if an earlier copy left text in the clipboard.
        if (!StringUtil.isEmpty(ChatTextBox.clipboard)) {
            this.addCommand(this.pasteCommand);
        }
        this.addCommand(this.clearCommand);

        this.setCommandListener(this);
    }

    public final ChatTextBox setExtras(final boolean showExtras) {
        this.showExtras = showExtras;
        if (showExtras) {
            this.addCommand(this.smileysCommand);
            if (ChatPhrases.hasPhrases()) {
                this.addCommand(this.phrasesCommand);
            }
        }
        else {
            this.removeCommand(this.smileysCommand);
            this.removeCommand(this.phrasesCommand);
        }
        return this;
    }
    
    public final void commandAction(final Command command, final Displayable displayable) {
        if (command == this.okCommand) {
            ItemListScreen itemListScreen;
            if ((itemListScreen = StreamUtil.asScreen(this.returnTo)) != null) {
                // Layout on the screen being returned to is paused while the sink takes the new
                // value, and resumed afterwards.
                itemListScreen.enableLayout(false);
            }
            // The previous screen is restored before the sink is called, and callback is cleared
            // afterwards, so each setCallback serves one OK.
            this.restore();
            this.callback.put(this.getString(), this.callbackArg);
            if (this.callback instanceof TextField) {
                ((TextField)this.callback).takeFocus();
            }
            this.callback = null;
            if (itemListScreen != null) {
                itemListScreen.enableLayout(true);
            }
        }
        else if (command == this.backCommand) {
            this.restore();
        }
        else if (command == this.copyCommand) {
            if (!StringUtil.isEmpty(this.getString())) {
                // The copied text is sanitized, and Paste is added only if something remains after
                // sanitizing.
                ChatTextBox.clipboard = StringUtil.sanitize(this.getString());
                if (!StringUtil.isEmpty(ChatTextBox.clipboard)) {
                    this.addCommand(this.pasteCommand);
                }
            }
        }
        else if (command == this.pasteCommand) {
            // Pastes at the current caret; insertAt appends when the caret is out of range.
            this.insertAt(StringUtil.sanitize(ChatTextBox.clipboard), this.getCaretPosition());
        }
        else if (command == this.clearCommand) {
            this.setString(null);
        }
        else if (command == this.smileysCommand) {
            // Saved so onResults can insert at the caret position from before the picker opened.
            this.caretPos = this.getCaretPosition();
            Smiley.showSmileyPicker(this);
        }
        else if (command == this.phrasesCommand) {
            this.caretPos = this.getCaretPosition();
            ChatPhrases.showPhraseMenu(this);
        }
    }
    
    /**
     * For example, text abcd with position 2 and insert X gives abXcd; position -1, or 4 and
     * above, gives abcdX.
     */
    private void insertAt(final String insertText, final int position) {
        final String current = StringUtil.sanitize(this.getString());
        final int index = (position >= 0 && position < current.length()) ? position : current.length();
        String result;
        if (index == current.length()) {
            result = current + insertText;
        }
        else {
            result = current.substring(0, index) + insertText + current.substring(index);
        }
        this.setString(result);
    }
    
    public final void onResults(final Vector vector) {
        // An empty result leaves the text unchanged; only the first element, cast to Smiley, is
        // used.
        if (vector.isEmpty()) {
            return;
        }
        final Smiley smiley = (Smiley)vector.elementAt(0);
        try {
            this.insertAt(smiley.code, this.caretPos);
            this.caretPos = -1;
        }
        catch (Exception ex) {
            MORANGE.log("TTB1: " + ex);
            try {
                this.insert(smiley.code, this.size());
            }
            catch (Exception ex2) {
                MORANGE.log("TTB2: " + ex2);
            }
        }
    }
    
    /**
     * One Ticker is reused and only its text updated; a null or empty string removes it.
     */
    public final synchronized void setTickerText(final String tickerText) {
        if (StringUtil.isEmpty(tickerText)) {
            super.setTicker(this.ticker = null);
            return;
        }
        if (this.ticker == null) {
            super.setTicker(this.ticker = new Ticker(tickerText));
        }
        else {
            this.ticker.setString(tickerText);
        }
    }
    
    public final void setCallback(final KeyValueSink callback) {
        this.callback = callback;
        // When MORANGE.phone is set, the box is not shown from here.
        if (MORANGE.phone != null) {
            return;
        }
        this.show();
    }
    
    private void show() {
        final Displayable current;
        // Skipped when this box is already current, so returnTo is never set to the box itself.
        if ((current = MORANGE.instance.display.getCurrent()) == this) {
            return;
        }
        this.returnTo = current;
        // When the current displayable is the manager's default screen, the manager's current
        // screen is remembered instead, so restore can reopen that specific screen.
        if (this.returnTo == Screen.manager.defaultScreen) {
            this.returnTo = Screen.manager.currentScreen;
        }
        MORANGE.instance.display.setCurrent(this);
    }
    
    private void restore() {
        super.setTicker(this.ticker = null);
        // A remembered Screen is shown through the manager, and then the default screen is made
        // current. Any other displayable is made current directly, or the default screen when none
        // was remembered.
        if (this.returnTo instanceof Screen) {
            Screen.manager.show((Screen)this.returnTo, 0);
            MORANGE.instance.display.setCurrent(Screen.manager.defaultScreen);
            if (MORANGE.phone != null) {}
        }
        else {
            MORANGE.instance.display.setCurrent(((this.returnTo instanceof Displayable) ? ((Displayable)this.returnTo) : ItemListScreen.manager.defaultScreen));
        }
        this.returnTo = null;
    }
    
    static {
        ChatTextBox.clipboard = null;
    }
}
