/*
 * Base for screens drawn on one shared GameScreen canvas. Each screen links back through previous
 * and routes keys and pointer events first to its optional modal box, then to the scrollbar, then
 * to subclass hooks. It paints the background, the content, the title and a scrollbar thumb.
 * Scrollbar geometry comes from Scrollable when a subclass implements it and reports a scrollbar;
 * otherwise those methods return -1.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Screen {

	/**
	 * One manager is shared by every screen; isCurrent and showModalBox compare against its
	 * currentScreen.
	 */
	public static final GameScreen manager = new GameScreen();

	/**
	 * Static, so all screens share one size; both start at 1 and feed the scrollbar, hit-test and
	 * percentOfScreen maths.
	 */
	public static int screenWidth = 1;
	public static int screenHeight = 1;
	public ModalBox modalBox;
	/**
	 * Either null, a Screen or an LCDUI Displayable; goBack picks its action by that type.
	 */
	public Object previous;
	public Object next;	// AccountsScreen clears it with previous

	public boolean cancelled;

	public static Font font;
	public static int lineHeight;
	public static int baseline;

	private String title;
	public Image icon;

	/**
	 * 0xffffffff is -1 as an int, so by default paintTitle uses the ColorTheme colours; any
	 * non-negative value overrides them.
	 */
	public int titleBgColor = 0xffffffff;
	public int titleTextColor = 0xffffffff;

	/**
	 * Holds a listener only while a progress box shown with one is open, so closeModalBox can
	 * detach the box as its input filter.
	 */
	private ConnectionListener callback;
	private CommandListener commandListener;

	/**
	 * Distance from the press point to the thumb top, or -1 outside a press; scrollByFraction
	 * receives it while dragging.
	 */
	private int dragOffset = -1;
	private boolean dragging = false;
	/**
	 * When set, forward transition 1 becomes 3 and back transition 2 becomes 4, also in goBack.
	 */
	public boolean reverseTransition = false;
	public boolean dirty = false;

	static {
		initFonts();
	}

	public static void initFonts() {
		font = Icons.defaultFont;
		lineHeight = Icons.lineHeightPx;
		baseline = Icons.baselinePx;
	}

	public Screen() {
		previous = null;
	}

	public static boolean isSupported() {
		return true;
	}

	/**
	 * Creates the box on first use; the method is synchronized so concurrent callers get the same
	 * instance.
	 */
	public final synchronized ModalBox getModalBox() {
		if (modalBox == null)
			modalBox = new ModalBox(this);
		return modalBox;
	}

	/**
	 * Returns null without touching the box unless this screen is current; the callback field is
	 * replaced on every call.
	 */
	private ModalBox showModalBox(String label, int type, int flags, Object data, CommandListener listener, Vector commands, ConnectionListener callback) {
		if (manager.currentScreen != this)
			return null;

		this.callback = callback;
		ModalBox m = getModalBox();
		m.configure(label, type, flags, data, listener, commands);

		if (callback != null)
			callback.setInputFilter(m);

		return m;
	}

	public final ModalBox showChoiceBox(String label, CommandListener listener, Vector commands, int type) {
		return showModalBox(label, type, 0, null, listener, commands, null);
	}

	public final ModalBox showMessageBox(String label, int flags) {
		return showModalBox(label, 0, flags, null, null, null, null);
	}

	public final ModalBox showConfirmBox(String label, int flags, Object data, CommandListener listener) {
		return showModalBox(label, 0, flags, data, listener, null, null);
	}

	public final ModalBox showConfirmBox(String label, int flags, Object data) {
		return showModalBox(label, 0, flags, data, null, null, null);
	}

	/**
	 * Always a type 1 box; flags is 0 for plain progress and 2 from showCancellableProgressBox.
	 */
	public final ModalBox showProgressBox(String label, int flags, ConnectionListener callback, Object data) {
		return showModalBox(label, 1, flags, data, null, null, callback);
	}

	public final boolean hasModalBox() {
		return (modalBox != null);
	}

	/**
	 * Drops the reference only; unlike closeModalBox it neither clears the box nor detaches the
	 * callback.
	 */
	public final void clearModalBox() {
		modalBox = null;
	}

	/**
	 * Keeps the box object, so hasModalBox stays true and getModalBox reuses it.
	 */
	public final void closeModalBox() {
		if (callback != null) {
			callback.setInputFilter(null);
			callback = null;
		}
		if (modalBox != null)
			modalBox.clear();
	}

	public final void setModalBox(ModalBox m) {
		modalBox = m;
		refresh();
	}

	public static int mapKey(int keyCode) {
		return manager.translateKey(keyCode);
	}

	public final Vector getItems() {
		return (hasModalBox() ? null : getItemsList());
	}

	/**
	 * Null and already present commands are skipped. Example: priorities [1, 3, 5] plus 4 gives
	 * [1, 3, 4, 5]; plus 6 appends; plus 3 lands after the existing 3.
	 */
	public static void insertCommandByPriority(Vector v, Command c) {
		if (c == null || v.contains(c))
			return;

		// Insert command items in ascending order of priority
		if (!v.isEmpty() && ((Command) v.elementAt(v.size() - 1)).getPriority() >= c.getPriority()) {
			for (int j = 0; j < v.size(); j++) {
				Command x = (Command) v.elementAt(j);
				if (x.getPriority() > c.getPriority()) {
					v.insertElementAt(c, j);
					return;
				}
			}
		}

		v.addElement(c);
	}

	/**
	 * An explicitly set listener wins; otherwise the screen itself if it implements
	 * CommandListener.
	 */
	public final CommandListener getCommandListener() {
		if (commandListener != null)
			return commandListener;
		else if (this instanceof CommandListener)
			return (CommandListener) this;
		else return null;
	}

	public final void setCommandListener(CommandListener l) {
		commandListener = l;
		if (isCurrent())
			manager.setListener(l);
	}

	public String getTitle() {
		return title;
	}

	public final void setTitle(String s) {
		setTitleAndIcon(s, icon);
	}

	public final void setTitleAndIcon(String s, Image i) {
		title = StringUtil.orEmpty(s);
		icon = i;
	}

	public final void setIcon(Image i) {
		setTitleAndIcon(title, i);
	}

	public final boolean isCurrent() {
		return (manager.currentScreen == this);
	}

	public static void refresh() {
		manager.refresh();
	}

	public final ModalBox showProgressBox(String s) {
		cancelled = false;
		return showProgressBox(s, 0, null, null);
	}

	public final ModalBox showCancellableProgressBox(String s) {
		return showCancellableProgressBox(s, null, null);
	}

	public final ModalBox showCancellableProgressBox(String label, ConnectionListener listener) {
		return showCancellableProgressBox(label, listener, null);
	}

	public final ModalBox showCancellableProgressBox(String label, ConnectionListener listener, Object data) {
		cancelled = false;
		return showProgressBox(label, 2, listener, data);
	}

	public final void dismissModalBox() {
		closeModalBox();
	}

	public final void setModalBoxText(String text) {
		if (modalBox != null) modalBox.setText(text);
	}

	public final void onShow() {
		onFocus();
	}

	public void handleCommandFocus() {
	}

	/**
	 * A hit needs a Scrollable with a scrollbar, x in a right-edge strip and y within the track.
	 * Example: width 240 gives a 240*6/180 = 8 px strip. With scroll set, a hit also pages toward
	 * y.
	 */
	public final boolean hitScrollbar(int x, int y, boolean scroll) {
		if ((this instanceof Scrollable) && ((Scrollable) this).hasScrollbar()) {
			int top = getScrollTop();
			// Touch area at the right edge of the screen
			int margin = screenWidth * 6 / 180;
			if (x >= screenWidth - margin && y >= top && y <= top + getScrollHeight()) {
				if (scroll)
					scrollToThumb(y);
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * The modal box sees the press first. A scrollbar hit pages at once, and drag mode starts only
	 * when y lies on the thumb itself; other presses reach onPointerPress.
	 */
	public void handlePress(int x, int y) {
		dragging = false;
		dragOffset = -1;
		ModalBox modalBox = this.modalBox;
		if (modalBox == null || !modalBox.onPress(x, y)) {
			boolean hit = hitScrollbar(x, y, true);
			int top = getThumbTop();
			int thumb = getThumbHeight();
			// Dragging starts when the thumb itself was pressed
			dragging = hit && y >= top && y <= top + thumb;
			dragOffset = y - top;
			if (!hit)
				onPointerPress(x, y);
		}
	}

	/**
	 * Drag state is cleared first so later drags are not taken as thumb drags; releases on the box
	 * or scrollbar never reach onPointerRelease.
	 */
	public void handleRelease(int x, int y) {
		dragging = false;
		dragOffset = -1;
		if ((modalBox != null && modalBox.onRelease(x, y)) ||
				(hitScrollbar(x, y, false)))
			return;
		onPointerRelease(x, y);
	}

	/**
	 * dragging is only set after a scrollbar hit, which requires Scrollable, so the cast holds.
	 */
	public void handleDrag(int x, int y) {
		if (dragging)
			((Scrollable) this).scrollByFraction(y, dragOffset);
		else
			onPointerDrag(x, y);
	}

	/**
	 * Order: modal box, then handleKeyEvent, then goBack for an unhandled BACK key.
	 */
	public final void handleKey(int keyCode) {
		// Key code -11 navigates back when nothing else handled it
		if (modalBox == null || !modalBox.handleKey(keyCode))
			if (!handleKeyEvent(keyCode) && keyCode == GameScreen.BACK)
				goBack();
	}

	public static int getExtraWidth() {
		return 0;
	}

	public static int getTitleHeight() {
		return Icons.lineHeightPx;
	}

	/**
	 * One line height when fullscreen with a title or icon, else 0; the scrollbar track starts
	 * here.
	 */
	public final int getContentOffset() {
		return (isFullscreen() && (!StringUtil.isEmpty(getTitle()) ||
				icon != null)) ? Icons.lineHeightPx : 0;
	}

	/**
	 * Icon plus title width is centred. Example: clip 240, icon 16, text 100 gives length 116 and
	 * x = 62; the icon goes at 62, the text at 78.
	 */
	public final void paintTitle(Graphics g) {
		Font font = Icons.defaultFont;
		int textColor = titleTextColor;
		int backColor = titleBgColor;
		int x = 0;

		int width = g.getClipWidth();

		// Paint Title bar and icons
		String title = getTitle();
		int length = 0;
		int iconWidth = 0;
		if (!StringUtil.isEmpty(title))
			length += font.stringWidth(title);
		if (icon != null)
			length += (iconWidth = icon.getWidth());
		x += Math.max(0, (width - length) / 2);

		// Paint background
		if (length > 0) {
			g.setColor((backColor >= 0) ? backColor
					: ColorTheme.titleBackground);
			g.fillRect(0, 0, width, font.getHeight());
		}

		// Paint icon
		if (icon != null) {
			g.drawImage(icon, x, 0, 0);
		}

		// Paint text
		if (!StringUtil.isEmpty(title)) {
			g.setFont(font);
			g.setColor(textColor >= 0 ? textColor : ColorTheme.titleText);
			g.drawString(title, x + iconWidth, 0 + baseline, 0);
		}
	}

	public final void paint(Graphics g) {
		g.setColor(getBackgroundColor());
		g.fillRect(0, 0, screenWidth, screenHeight);

		// Paint content generated by the implementation
		paintContent(g);

		if ((this instanceof Scrollable) && ((Scrollable) this)
				.hasScrollbar()) {
			int height = getScrollHeight();
			int thumb = getThumbHeight();
			int top = getThumbTop();
			// Skipped when the thumb is -1 or as tall as the track.
			if (thumb > 0 && thumb < height) {
				int bottom = top + thumb;
				int x = screenWidth - Icons.scrollbarImage.getWidth();
				// Tiles the scrollbar image once per pixel row of the thumb.
				for (int y = top; y < bottom; y++)
					g.drawImage(Icons.scrollbarImage, x, y, 0);
			}
		}
	}

	/**
	 * s takes this screen's previous rather than this screen; goForward keeps that link only if
	 * show already made s current on the canvas.
	 */
	public final void pushScreen(Screen s, int transition) {
		s.previous = previous;
		manager.show(s, transition);
		s.goForward();
	}

	public void navigate(byte direction) {
		navigateInternal(direction);
	}

	public void goForward() {
		navigateInternal((byte) 1);
	}

	/**
	 * flags 1 is forward, 2 back. On the canvas the current screen becomes previous; from another
	 * Displayable that object becomes previous, and the canvas is put on the display after showing
	 * with transition 0.
	 */
	private void navigateInternal(byte flags) {
		Displayable current = MORANGE.instance.display.getCurrent();
		if (current == manager.canvas) {
			if (isCurrent())
				return;		// We are already displayed
			previous = manager.currentScreen;

			if (flags == 1 && reverseTransition)
				flags = 3;
			else if (flags == 2 && reverseTransition)
				flags = 4;
			manager.show(this, flags);

		} else {
			// We are displaying some other Java Displayable object
			previous = current;
			manager.show(this, 0);
			MORANGE.instance.display.setCurrent(manager.canvas);
			refresh();
		}
	}

	/**
	 * goForward sets previous itself, so obj is assigned afterwards to become the goBack target.
	 */
	public final void showWith(Object obj) {
		goForward();
		previous = obj;
	}

	/**
	 * The top screen never navigates, and a null previous returns to the top screen. previous is
	 * cleared in every case.
	 */
	public void goBack() {
		if (this != manager.getTopScreen()) {
			closeModalBox();
			if (previous == null) {
				manager.getTopScreen().showWith(null);
			} else if (previous instanceof Displayable) {
				MORANGE.instance.display.setCurrent((Displayable) previous);
			} else if (previous instanceof Screen) {
				manager.show((Screen) previous,
						reverseTransition ? 4 : 2);
			}
		}
		previous = null;
	}

	public static boolean isAvailable() {
		if (!MORANGE.instance.isReady())
			return false;

		return true;
	}

	public void onResume() {
		refresh();
	}

	public final int getScrollTop() {
		return ((this instanceof Scrollable) && ((Scrollable) this)
				.hasScrollbar()) ? getContentOffset() : -1;
	}

	/**
	 * Screen height minus title offset and bottom bar. Example: 320 - 20 - 40 = 260.
	 */
	public final int getScrollHeight() {
		return ((this instanceof Scrollable) && ((Scrollable) this)
				.hasScrollbar()) ? screenHeight -
				getContentOffset() - manager.getBottomBarHeight() : -1;
	}

	/**
	 * A proportional thumb with a floor of screenHeight*20/208. Example: track 260, page 250 and
	 * content 1000 give 65; the floor for 320 is 30.
	 */
	public final int getThumbHeight() {
		if ((this instanceof Scrollable) && ((Scrollable) this)
				.hasScrollbar()) {
			int total = ((Scrollable) this).getContentHeight();
			if (total <= 0) return -1;
			int height = getScrollHeight();
			int items = ((Scrollable) this).getPageHeight();
			return Math.max(screenHeight * 20 / 208, height * items / total);
		} else {
			return -1;
		}
	}

	/**
	 * Example: track top 20, height 260, content 1000, pos 900, thumb 65 give 20 + 234 = 254; 254
	 * + 65 > 280, so it clamps to 215.
	 */
	public final int getThumbTop() {
		if ((this instanceof Scrollable) && ((Scrollable) this)
				.hasScrollbar()) {
			int total = ((Scrollable) this).getContentHeight();
			if (total <= 0) return -1;
			int i = ((Scrollable) this).getScrollPos();
			int thumb = getThumbHeight();
			int height = getScrollHeight();
			int scroll = getScrollTop();
			i = scroll + i * height / total;
			if (i + thumb > scroll + height)
				i = scroll + height - thumb;
			return i;
		} else {
			return -1;
		}
	}

	/**
	 * Taps above the thumb page up and taps below page down; a tap on the thumb does nothing.
	 */
	public final void scrollToThumb(int y) {
		if ((this instanceof Scrollable) && ((Scrollable) this)
				.hasScrollbar()) {
			int thumb = getThumbHeight();
			int top = getThumbTop();
			if (thumb < 0) return;
			if (y < top) {
				((Scrollable) this).pageUp();
			} else if (y > top + thumb)
				((Scrollable) this).pageDown();
		}
	}

	public void onFilterChanged(String filter) {
	}

	public boolean isSelectable() {
		return false;
	}

	public boolean hasScrollbar() {
		return false;
	}

	public String getRightSoftKeyLabel() {
		return null;
	}

	public boolean onLeftSoftKey() {
		return false;
	}

	public void onPointerPress(int x, int y) {
	}

	public void onPointerRelease(int x, int y) {
	}

	public void onPointerDrag(int x, int y) {
	}

	public void onFocus() {
	}

	public Vector getItemsList() {
		return null;
	}

	public abstract boolean handleKeyEvent(int keyCode);

	public abstract void paintContent(Graphics g);

	public int getBackgroundColor() {
		return ColorTheme.background;
	}

	public String getLeftSoftKeyLabel() {
		return null;
	}

	public boolean onRightSoftKey() {
		return false;
	}

	public String getHelpText() {
		return null;
	}

	public boolean isScrollable() {
		return false;
	}

	public void paintOverlay(Graphics g) {
	}

	public int getExtraHeight() {
		return 0;
	}

	/**
	 * Based on the smaller side. Example: 240x320 at 10 percent gives 24.
	 */
	public static short percentOfScreen(int percent) {
		return (short) (Math.min(screenWidth, screenHeight) * percent / 100);
	}

	public boolean isFullscreen() {
		return true;
	}
}
