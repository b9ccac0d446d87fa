package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The display manager (Screen.manager): shows one Screen at a time on the
 * application canvas, paints its soft keys, options menu, modal box, search bar
 * and banner, and turns the canvas' key and pointer events into the Screen hooks.
 */
public final class GameScreen implements Runnable {
	public static final int SOFT_LEFT = -6;
	public static final int SOFT_RIGHT = -7;
	public static final int BACK = -11;

	/** The screen shown now. */
	public Screen currentScreen;
	/** The application canvas (set when the canvas is attached). */
	public Canvas canvas;
	/** The canvas as the Displayable to return to. */
	public Displayable defaultScreen;
	/** Time of the last key or pointer event. */
	public long lastInputTime = System.currentTimeMillis();
	/** x of the current screen during a slide transition. */
	public int xOffset;
	/** Shift of the text cursor in the search bar. */
	public int cursorOffset;

	// Device profile, set from the canvas size when it is attached or resized
	/** Touch device: rows are taller. */
	public boolean tallRows;
	/** Narrow screen: list rows take two lines. */
	public boolean compact;
	/** Landscape or wide screen. */
	public boolean wideScreen;
	/** Links in chat messages become items of their own (touch devices). */
	public boolean linkify;
	/** Pointer events are available (reported to the server as capability 128). */
	public boolean pointerEvents;

	private Screen top;
	private CommandListener listener;
	private Vector menuItems;
	private int menuIndex;
	private SearchBox search;
	private boolean pendingRepaint;
	private int slideFrom;

	/** Makes s the top (home) screen and shows it. */
	public static void showScreen(Screen s) {
		Screen.manager.top = s;
		Screen.manager.show(s, 0);
	}

	/** Height of the soft-key bar at the bottom of the screen. */
	public static int getBottomBarHeight() {
		return Icons.font.getHeight() + 4;
	}

	/** Called by the canvas when it is attached. */
	public void attach(Canvas c) {
		canvas = c;
		defaultScreen = c;
		c.setFullScreenMode(true);
		pointerEvents = c.hasPointerEvents();
		sizeChanged(c.getWidth(), c.getHeight());
	}

	/** Shows s; transition 0 none, 1/3 slide forward, 2/4 slide back. */
	public void show(Screen s, int transition) {
		Screen old = currentScreen;
		if (old instanceof ItemListScreen && old != s)
			((ItemListScreen) old).onPause();
		currentScreen = s;
		listener = s.getCommandListener();
		menuItems = null;
		search = s.isSelectable() ? new SearchBox(null, true) : null;
		ItemListScreen.updateAvailableHeight();
		s.onShow();
		if (transition != 0 && old != null && old != s && isShown()) {
			slideFrom = (transition == 2 || transition == 4) ? -Screen.screenWidth : Screen.screenWidth;
			new Thread(this).start();
		} else {
			refresh();
		}
	}

	/** Slide transition: moves the new screen in from the side. */
	public void run() {
		for (int x = slideFrom; x != 0; x = x * 2 / 3) {
			xOffset = x;
			repaintNow();
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				break;
			}
		}
		xOffset = 0;
		refresh();
	}

	public Screen getCurrent() {
		return currentScreen;
	}

	public Screen getTopScreen() {
		return top;
	}

	public void showHome() {
		if (top != null)
			show(top, 2);
	}

	/** Closes every screen back to the top screen. */
	public void closeAll() {
		for (Object s = currentScreen; s instanceof Screen && s != top; s = ((Screen) s).previous)
			((Screen) s).closeModalBox();
		showHome();
	}

	/** Drops the box of the current screen. */
	public void clear() {
		if (currentScreen != null)
			currentScreen.closeModalBox();
	}

	public void setListener(CommandListener l) {
		listener = l;
	}

	/** Repaints the current screen. */
	public void refresh() {
		if (isShown())
			canvas.repaint();
		else
			pendingRepaint = true;
	}

	public void repaintNow() {
		refresh();
		if (canvas != null)
			canvas.serviceRepaints();
	}

	/** True when a repaint was asked for while the canvas was hidden. */
	public boolean needsRepaint() {
		return pendingRepaint;
	}

	public boolean isShown() {
		return canvas != null && canvas.isShown();
	}

	/** Shown, and the user did something in the last 10 minutes. */
	public boolean isActive() {
		return isShown() && System.currentTimeMillis() - lastInputTime < 600000L;
	}

	/** The canvas is attached and sized. */
	public boolean isReady() {
		return canvas != null && Screen.screenWidth > 1;
	}

	/** The search bar is open. */
	public boolean hasSearchBar() {
		return search != null;
	}

	/** Left and right keys are free (no box, menu or search text): chat tabs may use them. */
	public boolean isKeyNavigable() {
		return currentScreen != null && currentScreen.modalBox == null && menuItems == null
				&& (search == null || !SearchBox.hasInputFlag());
	}

	/** Game action of a key (1 up, 6 down, 2 left, 5 right, 8 fire), or SOFT_LEFT, SOFT_RIGHT, BACK. */
	public int translateKey(int keyCode) {
		switch (keyCode) {
		case -6: case -21: case 21:
			return SOFT_LEFT;
		case -7: case -22: case 22:
			return SOFT_RIGHT;
		case -11:
			return BACK;
		}
		try {
			return canvas.getGameAction(keyCode);
		} catch (Exception e) {
			return 0;
		}
	}

	/** No header is drawn above the screens (the canvas runs full screen). */
	public int getHeaderHeight() {
		return 0;
	}

	// ---- canvas events ----

	public void sizeChanged(int w, int h) {
		Screen.screenWidth = w;
		Screen.screenHeight = h;
		tallRows = linkify = pointerEvents;
		compact = w < 176;
		wideScreen = w > h || w >= 320;
		ItemListScreen.updateAvailableHeight();
		if (currentScreen instanceof ItemListScreen)
			((ItemListScreen) currentScreen).requestLayoutNow();
		refresh();
	}

	public void showNotify() {
		if (currentScreen != null)
			currentScreen.onResume();
	}

	public void keyPressed(int keyCode) {
		lastInputTime = System.currentTimeMillis();
		Screen s = currentScreen;
		if (s == null)
			return;
		int action = translateKey(keyCode);
		if (s.modalBox == null) {
			if (menuItems != null) {
				menuKey(s, action);
				refresh();
				return;
			}
			if (action == SOFT_LEFT) {
				if (s.getLeftSoftKeyLabel() == null)
					openMenu(s);
				else
					s.onLeftSoftKey();
				refresh();
				return;
			}
			if (action == SOFT_RIGHT) {
				if (s.getRightSoftKeyLabel() != null)
					s.onRightSoftKey();
				refresh();
				return;
			}
			if (search != null && search.onKeyPressed(keyCode, action))
				return;
		}
		s.handleKey(keyCode);
		refresh();
	}

	public void pointerPressed(int x, int y) {
		lastInputTime = System.currentTimeMillis();
		Screen s = currentScreen;
		if (s == null)
			return;
		if (s.modalBox == null) {
			if (menuItems != null) {
				int i = menuRowAt(x, y);
				if (i < 0)
					menuItems = null;
				else {
					menuIndex = i;
					menuKey(s, Canvas.FIRE);
				}
				refresh();
				return;
			}
			if (y >= Screen.screenHeight - getBottomBarHeight()) {
				if (x < Screen.screenWidth / 3)
					keyPressed(SOFT_LEFT);
				else if (x > Screen.screenWidth * 2 / 3)
					keyPressed(SOFT_RIGHT);
				return;
			}
			if (search != null && search.onPointerPressed(x, y))
				return;
		}
		s.handlePress(x, y);
		refresh();
	}

	public void pointerDragged(int x, int y) {
		lastInputTime = System.currentTimeMillis();
		if (currentScreen != null && menuItems == null && currentScreen.modalBox == null) {
			currentScreen.handleDrag(x, y);
			refresh();
		}
	}

	public void pointerReleased(int x, int y) {
		lastInputTime = System.currentTimeMillis();
		if (currentScreen != null && menuItems == null) {
			currentScreen.handleRelease(x, y);
			refresh();
		}
	}

	// ---- options menu ----

	private void openMenu(Screen s) {
		Vector items = s.getItems();
		if (items != null && !items.isEmpty()) {
			menuItems = items;
			menuIndex = 0;
		}
	}

	private void menuKey(Screen s, int action) {
		if (action == Canvas.UP) {
			menuIndex = (menuIndex + menuItems.size() - 1) % menuItems.size();
		} else if (action == Canvas.DOWN) {
			menuIndex = (menuIndex + 1) % menuItems.size();
		} else if (action == Canvas.FIRE || action == SOFT_LEFT) {
			Command c = (Command) menuItems.elementAt(menuIndex);
			Vector sub = (c instanceof MenuCommand) ? ((MenuCommand) c).subCommands : null;
			if (sub != null && !sub.isEmpty()) {
				menuItems = sub;
				menuIndex = 0;
				return;
			}
			menuItems = null;
			CommandListener l = (listener != null) ? listener : s.getCommandListener();
			if (l != null)
				l.commandAction(c, canvas);
		} else if (action == SOFT_RIGHT || action == BACK) {
			menuItems = null;
		}
	}

	private int menuRowHeight() {
		return Icons.font.getHeight() + 4;
	}

	private int menuTop() {
		return Math.max(Screen.screenHeight - getBottomBarHeight() - menuItems.size() * menuRowHeight(), -menuIndex * menuRowHeight());
	}

	private int menuRowAt(int x, int y) {
		int i = (y - menuTop()) / menuRowHeight();
		return (y >= menuTop() && y < Screen.screenHeight - getBottomBarHeight() && x < Screen.screenWidth * 3 / 4 && i < menuItems.size()) ? i : -1;
	}

	// ---- painting ----

	public void paint(Graphics g) {
		pendingRepaint = false;
		int w = Screen.screenWidth, h = Screen.screenHeight;
		Screen s = currentScreen;
		if (s == null) {
			g.setColor(ColorTheme.background);
			g.fillRect(0, 0, w, h);
			return;
		}
		int dx = xOffset;
		g.translate(dx, 0);
		s.paint(g);
		s.paintOverlay(g);
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(0, 0, w, h);
		if (search != null)
			search.paint(g);
		MessageBanner.paint(g);

		ModalBox box = s.modalBox;
		String left, right;
		if (box != null) {
			box.paint(g);
			left = box.getLeftLabel();
			right = box.getRightLabel();
		} else if (menuItems != null) {
			paintMenu(g);
			left = "Select";
			right = "Cancel";
		} else {
			left = (s.getLeftSoftKeyLabel() != null) ? s.getLeftSoftKeyLabel() : "Options";
			right = s.getRightSoftKeyLabel();
		}
		paintSoftkeys(g, left, right);
	}

	private void paintMenu(Graphics g) {
		Font f = Icons.font;
		int rh = menuRowHeight();
		int y = menuTop();
		int width = Screen.screenWidth * 3 / 4;
		g.setFont(f);
		g.setColor(ColorTheme.background);
		g.fillRect(0, y, width, rh * menuItems.size());
		for (int i = 0; i < menuItems.size(); i++, y += rh) {
			if (i == menuIndex) {
				g.setColor(ColorTheme.listItemBgFocused);
				g.fillRect(0, y, width, rh);
			}
			g.setColor(i == menuIndex ? ColorTheme.focusedText : ColorTheme.text);
			g.drawString(((Command) menuItems.elementAt(i)).getLabel(), 4, y + 2, Graphics.TOP | Graphics.LEFT);
		}
		g.setColor(ColorTheme.greyPalette[0]);
		g.drawRect(0, menuTop(), width - 1, rh * menuItems.size() - 1);
	}

	private void paintSoftkeys(Graphics g, String left, String right) {
		int h = getBottomBarHeight();
		int y = Screen.screenHeight - h;
		g.setColor(ColorTheme.titleBackground);
		g.fillRect(0, y, Screen.screenWidth, h);
		g.setFont(Icons.font);
		g.setColor(ColorTheme.menuBottomText);
		if (left != null)
			g.drawString(Localizer.translate(left), 2, y + 2, Graphics.TOP | Graphics.LEFT);
		if (right != null)
			g.drawString(Localizer.translate(right), Screen.screenWidth - 2, y + 2, Graphics.TOP | Graphics.RIGHT);
	}
}
