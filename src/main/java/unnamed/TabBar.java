package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The tab bar of a server page (page item tag 111): a row of tabs (PageTab)
 * painted at the bottom of the pages shown in the tabs, as their overlay.
 * Choosing a tab shows its page: the local screen registered for the tab URL
 * (told about the tab through TabPage.attachTab) or the page the tab's
 * controller loads from the tab URL.
 * Stream tags: 1 selected tab (int), 2 a tab (attribute record, see PageTab).
 */
public class TabBar extends PageItem implements AttributeHandler {
	/** The tabs (PageTab). */
	public Vector slots = new Vector();
	/** The current tab. */
	public int selectedIndex;
	/** 1 while a tab is pressed with the pointer, 0 otherwise. */
	private byte mode;
	private int pressedIndex = -1;

	public TabBar(ItemListScreen screen, InputStream in) throws IOException {
		super(screen, 0);
		removeStyle(PageItem.rtlStyleBit);
		StreamUtil.readInto(in, this);
	}

	public void readProperty(byte tag, byte[] data) throws IOException {
		switch (tag) {
		case 1:
			selectedIndex = StreamUtil.readInt(data);
			break;
		case 2:
			PageTab slot = new PageTab();
			StreamUtil.readInto(new ByteArrayInputStream(data), slot);
			slots.addElement(slot);
			// the tab's marker, hidden; the tab's screen shows it when it has news for the user (found in the page
			// by the tab URL: NewsFeedScreen.setMenuState, ChatListScreen.updateChatsIndicator); paint() draws it
			TextBlock mark = new TextBlock(screen, "*");
			mark.name = slot.url;
			mark.setVisibleAndRepaint(false, false);
			mark.registerInScreen();
			break;
		default:
			super.readProperty(tag, data);
		}
	}

	/** Height of the bar: the tallest tab background, at least a text row. */
	public int getHeight() {
		int h = Icons.font.getHeight() + 4;
		for (int i = 0; i < slots.size(); i++) {
			Image middle = ((PageTab) slots.elementAt(i)).images[1];
			if (middle != null)
				h = Math.max(h, middle.getHeight());
		}
		return h;
	}

	public int getWidth() {
		return Screen.screenWidth;
	}

	/** Makes tab i current and shows its page. */
	public void setSelectedIndex(int i) {
		if (slots.isEmpty())
			return;
		selectedIndex = Math.max(0, Math.min(slots.size() - 1, i));
		bind((PageTab) slots.elementAt(selectedIndex));
	}

	// connects the tab's controller to its page: a registered local page or the loaded tab URL
	private void bind(PageTab slot) {
		Controller controller = slot.controller;
		FormPage page = PageTab.find(slot.url);
		if (page != null) {
			controller.attach(page);
			if (page instanceof TabPage)
				((TabPage) page).attachTab(slot);
		} else if (StringUtil.isEmpty(controller.currentPage.getPageUrl())) {
			controller.load(screen.resolveUrl(slot.url), null, controller.currentPage, null, false, true);
		}
		controller.currentPage.setup(screen.extraMenuItems, screen.getCommandListener(), true);
		controller.overlay = this;
		controller.showOverlay = true;
	}

	/** The page of the current tab. */
	public FormPage getOwner() {
		if (slots.isEmpty())
			return (FormPage) screen;
		PageTab slot = (PageTab) slots.elementAt(selectedIndex);
		if (slot.controller.overlay != this)
			bind(slot);
		return slot.controller.currentPage;
	}

	// switches to tab i; the new page slides in from the side of the tab
	private void switchTo(int i) {
		if (i == selectedIndex || i < 0 || i >= slots.size())
			return;
		int direction = (i < selectedIndex) ? 2 : 1;
		setSelectedIndex(i);
		getOwner().navigate((byte) direction);
	}

	/**
	 * The page holding the bar got the focus (FormPage.onFocus): shows the
	 * current tab's page in its place (mode as Screen.navigate).
	 */
	public void resetMode(byte mode) {
		releasePointer();
		FormPage owner = getOwner();
		if (owner != screen)
			owner.navigate(mode);
	}

	// leaves the pointer mode
	private void releasePointer() {
		this.mode = 0;
		pressedIndex = -1;
	}

	/** Left and right change the tab. */
	public boolean handleKey(int gameAction) {
		if (gameAction == 2 && selectedIndex > 0) {
			switchTo(selectedIndex - 1);
			return true;
		} else if (gameAction == 5 && selectedIndex < slots.size() - 1) {
			switchTo(selectedIndex + 1);
			return true;
		}
		return false;
	}

	private int top() {
		return Screen.screenHeight - GameScreen.getBottomBarHeight() - getHeight();
	}

	/** Pointer on the bar: a tab is chosen when pressed and released on it. */
	public boolean handleClick(int x, int y, boolean pressed) {
		int top = top();
		if (slots.isEmpty() || y < top || y >= top + getHeight()) {
			releasePointer();
			return false;
		}
		int i = x * slots.size() / Screen.screenWidth;
		if (pressed) {
			mode = 1;
			pressedIndex = i;
		} else {
			if (mode == 1 && i == pressedIndex)
				switchTo(i);
			releasePointer();
		}
		return true;
	}

	/** Paints the bar at the bottom of the screen. */
	public void paint(Graphics g) {
		int n = slots.size();
		if (n == 0)
			return;
		int h = getHeight();
		int y = top();
		Font f = Icons.smallFont;
		g.setFont(f);
		g.setColor(ColorTheme.background);
		g.fillRect(0, y, Screen.screenWidth, h);
		for (int i = 0; i < n; i++) {
			PageTab slot = (PageTab) slots.elementAt(i);
			int x = i * Screen.screenWidth / n;
			int w = (i + 1) * Screen.screenWidth / n - x;
			Image left = slot.images[0], middle = slot.images[1], right = slot.images[2];
			int lw = (left == null) ? 0 : left.getWidth();
			int rw = (right == null) ? 0 : right.getWidth();
			if (i == selectedIndex) {
				g.setColor(ColorTheme.listItemBgFocused);
				g.fillRect(x, y, w, h);
			}
			if (middle != null && middle.getWidth() > 0)
				for (int mx = x + lw; mx < x + w - rw; mx += middle.getWidth())
					g.drawImage(middle, mx, y, Graphics.TOP | Graphics.LEFT);
			if (left != null)
				g.drawImage(left, x, y, Graphics.TOP | Graphics.LEFT);
			if (right != null)
				g.drawImage(right, x + w - rw, y, Graphics.TOP | Graphics.LEFT);
			if (!StringUtil.isEmpty(slot.label)) {
				g.setColor(i == selectedIndex ? ColorTheme.focusedText : ColorTheme.text);
				g.drawString(slot.label, x + w / 2, y + (h - f.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
			}
			PageItem mark = screen.getItemByName(slot.url);
			if (mark instanceof TextBlock && mark.isShown()) {
				g.setColor(ColorTheme.text);
				g.drawString(((TextBlock) mark).text, x + w - 2, y + (h - f.getHeight()) / 2, Graphics.TOP | Graphics.RIGHT);
			}
		}
		g.setColor(ColorTheme.greyPalette[1]);
		g.drawLine(0, y, Screen.screenWidth, y);
	}

	/**
	 * Chat tabs (Conversation icons) in a row at the bottom of the screen above
	 * the chat screen's extra bar; tabs from..to are highlighted. Paints them when
	 * g is not null. Returns the index of the tab at (x, y), or -1.
	 */
	public static int findSlot(Vector tabs, int from, int to, Graphics g, int x, int y) {
		int n = tabs.size();
		if (n == 0)
			return -1;
		int h = ((Conversation) tabs.firstElement()).getImage(false).getHeight() + 4;
		int top = Screen.screenHeight - GameScreen.getBottomBarHeight() - h;
		int width = Screen.screenWidth / n;
		if (g != null) {
			g.setColor(ColorTheme.background);
			g.fillRect(0, top, Screen.screenWidth, h);
		}
		int found = -1;
		for (int i = 0; i < n; i++) {
			int tx = i * width;
			boolean selected = i >= from && i <= to;
			if (g != null) {
				Image icon = ((Conversation) tabs.elementAt(i)).getImage(selected);
				if (selected) {
					g.setColor(ColorTheme.listItemBgFocused);
					g.fillRect(tx, top, width, h);
				}
				if (icon != null)
					g.drawImage(icon, tx + width / 2, top + 2, Graphics.TOP | Graphics.HCENTER);
			}
			if (x >= tx && x < tx + width && y >= top && y < top + h)
				found = i;
		}
		return found;
	}
}
