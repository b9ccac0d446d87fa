package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A push button item. Pressed, it sends its command to the screen's command
 * listener, or goes back (action 1), or opens its target link (action 2)
 * (ItemListScreen.handleButton). Page stream (item tag 3): 1 label, 2 action.
 */
public class CommandButton extends PageItem implements AttributeHandler {
	private static final int PAD_X = 6;
	private static final int PAD_Y = 3;

	private String text;
	/** When set, pressing the button sends it to the screen's command listener. */
	public Command command;
	/** 1 = back, 2 = open getTarget(). */
	public int action;

	public CommandButton(ItemListScreen screen, InputStream in) throws IOException {
		super(screen, 0);
		removeStyle(PageItem.rtlStyleBit);
		StreamUtil.readInto(in, this);
	}

	public CommandButton(ItemListScreen screen, String label) {
		super(screen, 0);
		text = label;
	}

	public CommandButton(ItemListScreen screen, Command cmd, int style) {
		super(screen, style);
		command = cmd;
		text = cmd.getLabel();
	}

	public void readProperty(byte tag, byte[] data) throws IOException {
		switch (tag) {
		case 1:
			text = StringUtil.fromBytes(data);
			break;
		case 2:
			action = StreamUtil.readInt(data);
			break;
		default:
			super.readProperty(tag, data);
		}
	}

	public String getText() {
		return StringUtil.orEmpty(text);
	}

	/** The link opened by action 2. */
	public String getTarget() {
		return getUrl();
	}

	public int getWidth() {
		return getFont().stringWidth(getText()) + 2 * PAD_X;
	}

	public int getHeight() {
		return getFont().getHeight() + 2 * PAD_Y;
	}

	public boolean hasUrl() {
		return true;
	}

	public void fireUrlAction() {
		screen.navigateTo(this);
	}

	public void paintContent(Graphics g, int x, int y, int width, int rowTop, boolean selected) {
		int bx = x + startX;
		int by = y + rowTop;
		int w = getWidth();
		int h = getHeight();
		if (selected)
			StreamUtil.drawBox(g, bx, by, w, h, ColorTheme.inputBgFocused, ColorTheme.inputBorderFocused, ColorTheme.inputBorderInnerFocused, ColorTheme.inputBgFocused);
		else
			StreamUtil.drawBox(g, bx, by, w, h, ColorTheme.groupBackground, ColorTheme.greyPalette[0], 16777215, ColorTheme.greyPalette[1]);
		Font f = getFont();
		g.setFont(f);
		g.setColor(selected ? ColorTheme.inputFocusText : ColorTheme.text);
		g.drawString(getText(), bx + PAD_X, by + PAD_Y, Graphics.TOP | Graphics.LEFT);
	}
}
