package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The modal box of a Screen: a message, a confirmation, a choice among
 * commands, or a progress note. It is up while its screen's modalBox field holds
 * it; GameScreen paints it and the screen feeds it keys and pointer events.
 */
public final class ModalBox implements StreamProgressListener {
	private final Screen owner;
	private String text;
	/** 0 message/choice, 1 progress. */
	private int type;
	/** Flag bits of the caller; 2 = the progress may be cancelled. */
	private int flags;
	/** Receives the chosen command (the owner's command listener when null). */
	public CommandListener listener;
	/** Choice buttons, or null for a plain message or progress. */
	private Vector commands;
	private int selected;
	private int pressedRow = -1;

	public ModalBox(Screen owner) {
		this.owner = owner;
	}

	/**
	 * (Re)configures the box. A message with data asks for confirmation: "Yes"
	 * sends a MenuCommand of kind 2 carrying data (callers compare its payload).
	 */
	public void configure(String text, int type, int flags, Object data, CommandListener listener, Vector commands) {
		this.text = StringUtil.orEmpty(text);
		this.type = type;
		this.flags = flags;
		this.listener = listener;
		this.commands = commands;
		if (type == 0 && data != null && (commands == null || commands.isEmpty())) {
			this.commands = new Vector();
			this.commands.addElement(new MenuCommand(2, "Yes", Command.OK, 0, data));
			this.commands.addElement(new MenuCommand(3, "No", Command.CANCEL, 1, null));
		}
		selected = 0;
		Screen.refresh();
	}

	/** Takes the box down. */
	public void clear() {
		if (owner.modalBox == this)
			owner.clearModalBox();
		Screen.refresh();
	}

	public void setText(String text) {
		this.text = StringUtil.orEmpty(text);
		Screen.refresh();
	}

	private boolean isList() {
		return commands != null && commands.size() > 2;
	}

	public String getLeftLabel() {
		if (commands != null && !commands.isEmpty())
			return isList() ? "Select" : ((Command) commands.elementAt(0)).getLabel();
		return type == 0 ? "OK" : null;
	}

	public String getRightLabel() {
		if (isList())
			return "Cancel";
		if (commands != null && commands.size() == 2)
			return ((Command) commands.elementAt(1)).getLabel();
		return (type == 1 && (flags & 2) != 0) ? "Cancel" : null;
	}

	private void choose(Command c) {
		clear();
		CommandListener l = (listener != null) ? listener : owner.getCommandListener();
		if (l != null && c != null)
			l.commandAction(c, Screen.manager.canvas);
	}

	private void leftAction() {
		if (commands != null && !commands.isEmpty())
			choose((Command) commands.elementAt(isList() ? selected : 0));
		else if (type == 0)
			clear();
	}

	private void rightAction() {
		if (isList())
			clear();
		else if (commands != null && commands.size() == 2)
			choose((Command) commands.elementAt(1));
		else if (type == 1 && (flags & 2) != 0)
			choose(MenuCommand.CANCEL);
		else if (type == 0)
			clear();
	}

	/** The box is modal: it takes every key. */
	public boolean handleKey(int keyCode) {
		int action = Screen.mapKey(keyCode);
		if (isList() && action == Canvas.UP)
			selected = (selected + commands.size() - 1) % commands.size();
		else if (isList() && action == Canvas.DOWN)
			selected = (selected + 1) % commands.size();
		else if (action == GameScreen.SOFT_LEFT || action == Canvas.FIRE)
			leftAction();
		else if (action == GameScreen.SOFT_RIGHT || action == GameScreen.BACK)
			rightAction();
		Screen.refresh();
		return true;
	}

	public boolean onPress(int x, int y) {
		pressedRow = rowAt(y);
		return true;
	}

	public boolean onRelease(int x, int y) {
		if (y >= Screen.screenHeight - GameScreen.getBottomBarHeight()) {
			if (x < Screen.screenWidth / 3)
				leftAction();
			else if (x > Screen.screenWidth * 2 / 3)
				rightAction();
		} else if (pressedRow >= 0 && pressedRow == rowAt(y)) {
			selected = pressedRow;
			leftAction();
		}
		pressedRow = -1;
		return true;
	}

	// ---- layout and painting ----

	private static final int MARGIN = 8;

	private Vector lines() {
		Vector v = new Vector();
		Font f = Icons.font;
		int width = Screen.screenWidth - 4 * MARGIN;
		int start = 0;
		String s = text;
		while (start < s.length()) {
			int end = start;
			int next = start;
			// take words while they fit; a single long word is cut
			while (next < s.length() && s.charAt(next) != '\n') {
				int sp = s.indexOf(' ', next + 1);
				int nl = s.indexOf('\n', next + 1);
				int stop = (sp < 0) ? s.length() : sp;
				if (nl >= 0 && nl < stop)
					stop = nl;
				if (f.substringWidth(s, start, stop - start) > width && end > start)
					break;
				end = next = stop;
			}
			while (end > start + 1 && f.substringWidth(s, start, end - start) > width)
				end--;
			v.addElement(s.substring(start, end).trim());
			start = (end < s.length() && (s.charAt(end) == ' ' || s.charAt(end) == '\n')) ? end + 1 : end;
		}
		return v;
	}

	private int rowHeight() {
		return Icons.font.getHeight() + 4;
	}

	private int listRows() {
		return isList() ? commands.size() : 0;
	}

	private int boxTop(int textLines) {
		int height = (textLines + listRows()) * rowHeight() + 2 * MARGIN;
		return Math.max(0, (Screen.screenHeight - GameScreen.getBottomBarHeight() - height) / 2);
	}

	private int rowAt(int y) {
		if (!isList())
			return -1;
		int textLines = lines().size();
		int first = boxTop(textLines) + MARGIN + textLines * rowHeight();
		int i = (y - first) / rowHeight();
		return (y >= first && i < commands.size()) ? i : -1;
	}

	public void paint(Graphics g) {
		Font f = Icons.font;
		Vector lines = lines();
		int rh = rowHeight();
		int x = MARGIN;
		int w = Screen.screenWidth - 2 * MARGIN;
		int y = boxTop(lines.size());
		int h = (lines.size() + listRows()) * rh + 2 * MARGIN;
		g.setColor(ColorTheme.msgBoxBackground);
		g.fillRect(x, y, w, h);
		g.setColor(ColorTheme.greyPalette[1]);
		g.drawRect(x, y, w - 1, h - 1);
		g.setFont(f);
		y += MARGIN;
		g.setColor(ColorTheme.msgBoxText);
		for (int i = 0; i < lines.size(); i++, y += rh)
			g.drawString((String) lines.elementAt(i), x + w / 2, y + 2, Graphics.TOP | Graphics.HCENTER);
		for (int i = 0; i < listRows(); i++, y += rh) {
			if (i == selected) {
				g.setColor(ColorTheme.listItemBgFocused);
				g.fillRect(x + MARGIN, y, w - 2 * MARGIN, rh);
			}
			g.setColor(i == selected ? ColorTheme.focusedText : ColorTheme.msgBoxText);
			g.drawString(((Command) commands.elementAt(i)).getLabel(), x + 2 * MARGIN, y + 2, Graphics.TOP | Graphics.LEFT);
		}
	}
}
