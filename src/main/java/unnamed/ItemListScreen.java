package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ItemListScreen extends Screen implements CommandListener, Scrollable, AttributeHandler {

	private static KineticScroller scroller = new KineticScroller();
	private static CommandDispatcher dispatcher = new CommandDispatcher();

	public static final Command cmdOk = new MenuCommand("OK", Command.OK, 1);
	public static final Command cmdCancel = new MenuCommand("Cancel", Command.CANCEL,
			10);
	public static final Command cmdSave = new MenuCommand("Save", Command.OK, 1);
	public static final Command cmdBack = new MenuCommand("Back", Command.BACK, 1001);
	private static final boolean forceShowFocusedItem = MORANGE.instance
			.getPropertyOrDefault("ForceShowFocusedItem", "0").equals("1");
	private static MenuCommand cmdOpenBrowser = new MenuCommand(
			0, "Open in Browser", Command.SCREEN, 0, null);

	private int lockCount = 0;

	public Vector items;

	public int bgColor = -1;

	public int linkColor = -1;

	public int textColor = -1;

	public String label = null;

	public String hint = null;

	public int mode = 0;

	public int menuBarBgColor = -1;

	public int menuBarTextBgColor = -1;

	public int menuBgColor = -1;

	public int menuTextColor = -1;

	public static int availableHeight = 0;

	public int selectedIndex = -1;

	public int scrollPos = 0;

	private static final int step = ItemListScreen.lineHeight;

	public Command backCommand = cmdBack;

	public boolean autoScroll;

	private boolean cursorHidden = false;

	public boolean autoScrollToFocus = true;

	public byte[] payload;

	public String title2;

	private String pageUrl;

	public int flags;

	public int runtimeFlags;

	public String pushPort;

	public Vector menuItems;

	public Vector extraMenuItems;

	public Hashtable itemsByName = new Hashtable();

	public Vector chatGroups = new Vector();

	public int contentHeight = 0;

	public int pendingScrollIndex = -1;

	private int pendingSelect = -1;

	public int pendingSelection = -1;

	public PageItem pendingFocus;

	private int savedContentHeight = 0;

	private volatile boolean layoutRunning = false;

	public volatile PageItem currentItem;

	private static int[] layoutResult = new int[3];

	private int layoutEnableCount = 0;

	public boolean canLayout = true;

	private Object stateLock = new Object();

	private volatile boolean redrawRequested = false;

	private boolean pendingLayout = false;

	private PageItem hintItem = null;

	private int hintTime = -1;

	public static Object sharedLock;

	private Vector fixedItems = new Vector();

	public PageItem pinnedItem;

	private static Hashtable filters;

	public CommandButton button = null;

	public String baseUrl = null;

	public volatile boolean loaded = false;

	public ScriptRunner mainScript;

	public ScriptRunner keyScript;

	public ScriptRunner touchScript;

	public ScriptRunner paintScript;

	public ScriptRunner menuScript;

	public ScriptRunner leaveScript;

	public ScriptRunner loadScript;

	public ScriptRunner inputScript;

	public Hashtable itemHandlers;

	public Hashtable focusHandlers;

	public Hashtable unfocusHandlers;

	public Hashtable stateHandlers;

	public Hashtable inputHandlers;

	static {
		if (sharedLock == null) {
			sharedLock = new Object();
		}
		if (filters == null) {
			filters = new Hashtable();
		}
	}

	public ItemListScreen(String title, Image icon, boolean autoScroll) {
		super.setTitleAndIcon(title, icon);
		this.items = new Vector();
		this.autoScroll = autoScroll;
		setCommandListener(this);
		this.scrollPos = 0;
	}

	public ItemListScreen() {
		this(null, null, false);
	}

	public final void awaitLayout() {
		synchronized (this.items) {
			while (this.lockCount > 0) {
				try {
					this.items.wait();
				} catch (Exception e) {
				}
			}
		}
	}

	private void lockLayout() {
		synchronized (this.items) {
			this.lockCount++;
		}
	}

	private void unlockLayout() {
		synchronized (this.items) {
			--this.lockCount;
			if (this.lockCount < 0) {
				this.lockCount = 0;
			}
			if (this.lockCount == 0) {
				this.items.notifyAll();
			}
		}
	}

	public static MenuCommand findMenuItem(final Vector commands,
			final String name) {
		if (StringUtil.isEmpty(name)) {
			return null;
		}
		for (int i = 0; i < commands.size(); ++i) {
			final Object element;
			if ((element = commands.elementAt(i)) instanceof MenuCommand
					&& ((MenuCommand) element).payload instanceof CommandButton
					&& name.equals(((CommandButton) ((MenuCommand) element).payload).name)) {
				return (MenuCommand) element;
			}
		}
		return null;
	}

	public final void addMenuItem(final CommandButton item, final int priority) {
		if (StringUtil.isEmpty(item.name)) {
			return;
		}
		Vector menuItems;
		if ((menuItems = this.menuItems) == null) {
			menuItems = new Vector();
			this.menuItems = menuItems;
		}
		if (findMenuItem(menuItems, item.name) == null) {
			insertCommandByPriority(menuItems,
					new MenuCommand(0, item.getText(), Command.SCREEN, priority, item)
							.withCustomLabel(item.getText()));
		}
	}

	public final void removeMenuItem(final String name) {
		if (StringUtil.isEmpty(name)) {
			return;
		}
		Vector menuItems;
		if ((menuItems = this.menuItems) == null) {
			return;
		}
		menuItems.removeElement(findMenuItem(menuItems, name));
	}

	public int getBackgroundColor() {
		if (this.bgColor >= 0) {
			return this.bgColor;
		}
		return super.getBackgroundColor();
	}

	public static void updateAvailableHeight() {
		ItemListScreen.availableHeight = screenHeight
				- getTitleHeight()
				- manager.getHeaderHeight()
				- GameScreen.getBottomBarHeight() - SearchBox.getHeight();
	}

	public void setPushPort(final String pushPort) {
		this.pushPort = pushPort;
	}

	public final String getPageUrl() {
		return StringUtil.orEmpty(this.pageUrl);
	}

	public final ItemListScreen setPageUrl(final String url) {
		this.pageUrl = url;
		return this;
	}

	public static String getUrlRoot(final String url) {
		if (StringUtil.isEmpty(url)) {
			return url;
		}
		int schemeEnd;
		if ((schemeEnd = url.indexOf("://")) < 0) {
			return null;
		}
		int pathStart;
		if ((pathStart = url.indexOf(47, schemeEnd + "://".length())) < 0) {
			return new StringBuffer().append(url).append("/").toString();
		}
		return url.substring(0, pathStart + 1);
	}

	public static String getUrlDirectory(final String url) {
		if (StringUtil.isEmpty(url)) {
			return url;
		}
		final int schemeEnd = url.indexOf("://");
		final int lastSlash;
		if ((lastSlash = url.lastIndexOf(47)) >= schemeEnd
				+ "://".length()) {
			return url.substring(0, lastSlash + 1);
		}
		return new StringBuffer().append(url).append("/").toString();
	}

	public static String getUrlFragment(final String url) {
		final int index;
		if ((index = url.indexOf("#")) >= 0 && url.length() > 1) {
			return url.substring(index + 1);
		}
		return null;
	}

	public final String resolveUrl(final String url) {
		return resolveUrl(this.getPageUrl(), url);
	}

	public static String resolveUrl(final String baseUrl, final String url) {
		if (StringUtil.startsWith(
				StringUtil.orEmpty(url), "mailto:")
				|| StringUtil.startsWith(
						StringUtil.orEmpty(url),
						"platformRequest://")
				|| StringUtil.startsWith(
						StringUtil.orEmpty(url),
						"momapped:")) {
			return url;
		}
		if (StringUtil.isEmpty(url)
				|| findFilter(url) != null
				|| StringUtil.startsWith(url, "http://")
				|| StringUtil.startsWith(url, "https://")) {
			return url;
		}
		final String urlRoot;
		if (!StringUtil
				.isEmpty(urlRoot = (url.startsWith("/") ? getUrlRoot(baseUrl)
						: getUrlDirectory(baseUrl)))
				&& !urlRoot.equals(url)) {
			if (urlRoot.endsWith("/") && url.startsWith("/")) {
				return new StringBuffer().append(urlRoot)
						.append(url.substring(1)).toString();
			}
			if (urlRoot.endsWith("/")) {
				return new StringBuffer().append(urlRoot).append(url)
						.toString();
			}
			if (!StringUtil.isEmpty(urlRoot)) {
				return new StringBuffer().append(urlRoot).append("/")
						.append(url).toString();
			}
			return url;
		} else {
			return url;
		}
	}

	public final void setScrollPos(final int scrollPos) {
		this.scrollPos = scrollPos;
		this.refresh();
	}

	private void unfocusItem(final PageItem item) {
		final ScriptRunner handler;
		if (item != null
				&& (handler = getHandler(this.unfocusHandlers,
						item.name)) != null) {
			handler.fireUnfocus(item);
		}
	}

	private void focusItem(final PageItem item) {
		final ScriptRunner handler;
		if (item != null
				&& (handler = getHandler(this.focusHandlers,
						item.name)) != null) {
			handler.fireFocus(item);
		}
	}

	public final void setSelectedIndex(final int selectedIndex) {
		if (selectedIndex == this.selectedIndex) {
			return;
		}
		if (this.mainScript != null) {
			this.enableLayout(false, false);
		}
		this.unfocusItem(this.getFocusedItem());
		synchronized (this.items) {
			if (selectedIndex < 0 || selectedIndex >= this.items.size()
					|| !this.getItemAt(selectedIndex).isFocusable()) {
				this.selectedIndex = -1;
				if (this.mainScript != null) {
					this.enableLayout(true, false);
				}
				return;
			}
		}
		this.selectedIndex = selectedIndex;
		this.focusItem(this.getFocusedItem());
		if (this.mainScript != null) {
			this.enableLayout(true, false);
		}
		this.onSelectionChanged();
	}

	public void onSelectionChanged() {
	}

	public final int getVisibleHeight() {
		int height = ItemListScreen.availableHeight - this.getExtraHeight();
		if (this.getContentOffset() <= 0) {
			height += getTitleHeight();
		}
		return height;
	}

	public final void scrollTo(final int pos) {
		this.scrollToPos(pos, false);
	}

	private void scrollToPos(int scrollPos, final boolean force) {
		if (!force && scrollPos == this.scrollPos) {
			return;
		}
		final int contentHeight = this.contentHeight;
		if (scrollPos + this.getVisibleHeight() > contentHeight) {
			scrollPos = contentHeight - this.getVisibleHeight();
		}
		if (scrollPos < 0) {
			scrollPos = 0;
		}
		if (scrollPos != this.scrollPos) {
			this.scrollPos = scrollPos;
			this.refresh();
		}
	}

	public final void scrollToEnd() {
		this.scrollTo(this.contentHeight - this.getVisibleHeight());
	}

	private void clearScripts() {
		this.touchScript = null;
		this.inputScript = null;
		this.loadScript = null;
		this.menuScript = null;
		this.paintScript = null;
		this.keyScript = null;
		this.mainScript = null;
		this.inputHandlers = null;
		this.unfocusHandlers = null;
		this.stateHandlers = null;
		this.focusHandlers = null;
		this.itemHandlers = null;
	}

	public void reset() {
		final ScriptRunner mainScript;
		if ((mainScript = this.mainScript) != null) {
			mainScript.cancel();
		}
		final ScriptRunner leaveScript;
		if ((leaveScript = this.leaveScript) != null) {
			leaveScript.fireLeave();
		}
		this.setPushPort(null);
		this.clearScripts();
		this.payload = null;
		this.loaded = false;
		this.resetLayoutFlags();
		this.setSelectedIndex(-1);
		for (int i = 0; i < this.chatGroups.size(); ++i) {
			((ChatGroup) this.chatGroups.elementAt(i)).commitEdit();
		}
		synchronized (this.items) {
			this.awaitLayout();
			this.items.removeAllElements();
		}
		this.itemsByName.clear();
		this.title2 = null;
		this.refresh();
	}

	public final HorizontalRule addHorizontalRule() {
		final HorizontalRule horizontalRule = new HorizontalRule(this, 0);
		this.addItem(horizontalRule);
		return horizontalRule;
	}

	public boolean removeItem(final PageItem item) {
		if (item == null) {
			return false;
		}
		boolean removed = false;
		synchronized (this.items) {
			this.awaitLayout();
			item.unregisterFromScreen();
			while (this.items.removeElement(item)) {
				removed = true;
			}
			if (this.selectedIndex >= this.items.size()) {
				this.setSelectedIndex(this.items.size() - 1);
			}
		}
		if (this.isCurrent()) {
			this.requestLayoutNow();
		}
		return removed;
	}

	public PageItem addItem(final PageItem item) {
		synchronized (this.items) {
			this.awaitLayout();
			this.items.addElement(item);
			item.registerInScreen();
		}
		if (this.isCurrent()) {
			this.requestLayoutNow();
		}
		return item;
	}

	public final PageItem insertItem(final PageItem item, final int index) {
		synchronized (this.items) {
			this.awaitLayout();
			if (this.items.isEmpty()) {
				this.items.addElement(item);
			} else {
				this.items.insertElementAt(item, index);
			}
			item.registerInScreen();
		}
		if (this.isCurrent()) {
			this.requestLayoutNow();
		}
		return item;
	}

	public final boolean addLayoutable(final Timestamped timestamped, final boolean noAppend) {
		int index;
		if ((index = this.findInsertIndex(timestamped, noAppend ? -1 : this.items
				.size())) < 0) {
			return false;
		}
		if (timestamped instanceof PageItem) {
			this.insertItem((PageItem) timestamped, index);
		}
		return true;
	}

	public final int findInsertIndex(final Timestamped timestamped, int fallback) {
		if (timestamped.getTime() == 0L) {
			return fallback;
		}
		synchronized (this.items) {
			for (int i = 0; i < this.items.size(); ++i) {
				final Object element;
				if ((element = this.items.elementAt(i)) instanceof Timestamped) {
					final long timestamp;
					if ((timestamp = ((Timestamped) element).getTime()) != 0L
							&& timestamp >= timestamped.getTime()) {
						return i;
					}
				}
			}
			return fallback;
		}
	}

	public final TextBlock addLabel(final String text) {
		return this.addTextBlock(text, -1, -1);
	}

	public final TextBlock addTextBlock(final String text,
			final int wrapWidth, final int wrapHeight) {
		return (TextBlock) this.addItem(new TextBlock(this, text, wrapWidth,
				wrapHeight));
	}

	public final TextBlock addTextBlockWithMargin(final String text,
			final int style, final int fontColor, final int backgroundColor) {
		return (TextBlock) this.addItem(new TextBlock(this, text, style,
				fontColor, backgroundColor));
	}

	public static Vector splitTextWithLinks(final String text) {
		final Vector result = new Vector();
		int i = 0;
		int linkStart;
		while ((linkStart = StringUtil.indexOf(text, "http://", i)) >= 0) {
			if (linkStart > i) {
				result.addElement(text.substring(i, linkStart));
			}
			for (i = linkStart; i < text.length()
					&& " \n\r>)}]".indexOf(text.charAt(i)) < 0; ++i) {
			}
			result.addElement(text.substring(linkStart, i));
			char c;
			while (i < text.length()
					&& ((c = text.charAt(i)) == '\n' || c == '\r')) {
				++i;
			}
		}
		final String rest;
		if (i == 0) {
			rest = text;
		} else {
			if (i >= text.length()) {
				return result;
			}
			rest = text.substring(i);
		}
		result.addElement(rest);
		return result;
	}

	public final boolean isAtEnd() {
		return this.scrollPos >= this.contentHeight
				- this.getVisibleHeight();
	}

	private void assignParentGroup(final GroupBox parent, final int index) {
		if (parent.type != 1) {
			return;
		}
		synchronized (this.items) {
			int i = index;
			while (i < this.items.size() - 1) {
				final PageItem item;
				if ((item = (PageItem) this.items
						.elementAt(++i)) instanceof GroupBox
						&& ((GroupBox) item).type == 2) {
					return;
				}
				item.parent = parent;
			}
		}
	}

	public void assignParentRow(final AccountHeaderRow parent, final int index) {
		if (!parent.isCollapsible()) {
			return;
		}
		synchronized (this.items) {
			int i = index;
			while (i < this.items.size() - 1) {
				final PageItem item;
				if (!((item = (PageItem) this.items.elementAt(++i)) instanceof AccountHeaderRow)) {
					return;
				}
				item.parent = parent;
			}
		}
	}

	// Sizes the images of an opened group as equal cells of a grid.
	private void layoutImageGrid(final GroupBox group,
			final int index) {
		if (group.type != 1 || !group.isImageGrid()) {
			return;
		}
		final Vector images = new Vector();
		synchronized (this.items) {
			int i = index;
			while (i < this.items.size() - 1) {
				final PageItem item;
				if ((item = (PageItem) this.items
						.elementAt(++i)) instanceof GroupBox
						&& ((GroupBox) item).type == 2) {
					break;
				}
				if (!item.isShown() || !(item instanceof ImageItem)) {
					continue;
				}
				images.addElement(item);
			}
		}
		if (images.isEmpty()) {
			return;
		}
		final ImageItem imageItem = (ImageItem) images.elementAt(0);
		final int fixedHeight = imageItem.height;
		final int cellWidth = imageItem.getVisibleWidth();
		final Image image = imageItem.image;
		final int imageWidth = image == null ? 1 : image.getWidth();
		final int imageHeight = image == null ? 1 : image.getHeight();
		final int rowWidth = clientWidth() - group.getIndent() * 2 + 3;
		int columns;
		if ((columns = rowWidth / cellWidth) < 4) {
			columns = 4;
		}
		if (image != null) {
			while (rowWidth - columns * cellWidth >= imageWidth) {
				++columns;
			}
		}
		int width = rowWidth / columns - 6;
		if (group.fitsImageWidth()) {
			while ((width = rowWidth / columns - 6) < imageWidth) {
				--columns;
			}
		}
		final int height = fixedHeight <= 0 ? imageHeight * width / imageWidth
				: fixedHeight;
		for (int i = 0; i < images.size(); ++i) {
			final ImageItem cell;
			(cell = (ImageItem) images.elementAt(i)).setAutoBreak(false);
			final int cellImageWidth = cell.image == null ? 1 : cell.image.getWidth();
			final int cellImageHeight = cell.image == null ? 1 : cell.image.getHeight();
			cell.setBounds(cellImageWidth < width ? 0 : (cellImageWidth - width) / 2,
					cellImageHeight < height ? 0 : (cellImageHeight - height) / 2,
					width, height);
		}
	}

	public final void requestRedraw() {
		this.redrawRequested = true;
		this.refresh();
	}

	public void relayout() {
		this.lockLayout();
		try {
			final boolean atEnd = this.isAtEnd();
			PageItem focusedItem;
			if ((focusedItem = this.getFocusedItem()) != null
					&& !focusedItem.isShown()) {
				this.setSelectedIndex(-1);
				focusedItem = null;
			}
			// leading items flagged 0x400 stay fixed at the top
			this.fixedItems.removeAllElements();
			for (int i = 0; i < this.items.size(); ++i) {
				final PageItem item;
				if (((item = (PageItem) this.items.elementAt(i)).style & 0x400) == 0) {
					break;
				}
				this.fixedItems.addElement(item);
			}
			this.layoutItems(this.fixedItems, false, 0);
			this.savedContentHeight = this.contentHeight;
			this.layoutItems(this.items, true, this.savedContentHeight);
			if (this.pendingSelection >= 0) {
				this.setSelectedIndex(this.pendingSelection);
				this.pendingSelection = -1;
			} else if (this.pendingFocus != null) {
				this.setFocusedItem(this.pendingFocus);
				this.pendingFocus = null;
			} else if (focusedItem != null && focusedItem.isShown()) {
				this.setFocusedItem(focusedItem);
			} else if (!this.items.isEmpty()
					&& (this.selectedIndex < 0 || !this
							.isVisibleItem(this.getFocusedItem()))) {
				this.setSelectedIndex(this.findFirstVisible(true));
			}
			if ((this.flags & 0x200) != 0) {
				this.setSelectedIndex(-1);
			}
			this.pendingSelection = -1;
			this.pendingFocus = null;
			if (this.autoScrollToFocus
					&& !this.isVisibleItem(this.getFocusedItem())) {
				this.scrollToFocused();
			}
			if (this.autoScroll && atEnd) {
				this.scrollToEnd();
			}
			this.scrollToPos(this.scrollPos, true);
			this.refresh();
		} finally {
			this.unlockLayout();
		}
	}

	// Positions the items one after another, starting at the given line.
	private void layoutItems(final Vector vector, final boolean skipFixed, int lineY) {
		try {
			int bottomY = lineY;
			int x = 0;
			int altX = 0;
			final int width = screenWidth - getExtraWidth();
			int index = -1;
			int indent = 0;
			this.contentHeight = 0;
			AccountHeaderRow collapsibleRow = null;
			GroupBox openGroup = null;
			AccountHeaderRow lastRow = null;
			BoxElement box = null;
			while (this.layoutRunning && ++index < vector.size()) {
				this.currentItem = (PageItem) vector.elementAt(index);
				if (openGroup == null && collapsibleRow == null) {
					this.currentItem.parent = null;
				}
				final int itemFlags = this.currentItem.style;
				if (this.currentItem instanceof HiddenItem
						|| skipFixed && (itemFlags & 0x400) != 0) {
					continue;
				}
				if (this.currentItem instanceof AccountHeaderRow) {
					if (lastRow == null) {
						((AccountHeaderRow) this.currentItem).hideTopLine = true;
					} else {
						((AccountHeaderRow) this.currentItem).hideTopLine = false;
						((AccountHeaderRow) this.currentItem).lockedState = false;
					}
					lastRow = (AccountHeaderRow) this.currentItem;
				} else if (lastRow != null) {
					lastRow.lockedState = true;
					lastRow = null;
				}
				if ((itemFlags & 0x1) != 0) {
					x = altX = indent + (box == null ? 0 : box.startX);
					lineY = bottomY;
				}
				final boolean useAltX = (itemFlags & 0x8) != 0;
				layoutResult[0] = x;
				layoutResult[1] = lineY;
				layoutResult[2] = bottomY;
				if (this.currentItem instanceof BoxElement) {
					if (box != null) {
						x = box.startX + box.getVisibleWidth();
						bottomY = lineY = box.startY;
						((BoxElement) this.currentItem).setColumnsBottom(box.columnsBottom);
					}
					if (((BoxElement) this.currentItem).endsColumns()) {
						lineY = bottomY = box.columnsBottom;
						altX = indent;
						x = indent;
						box = null;
						continue;
					}
					this.currentItem.layout(x, lineY, indent, bottomY,
							width - indent * 2, layoutResult);
					box = (BoxElement) this.currentItem;
					x = altX = layoutResult[0];
					lineY = layoutResult[1];
					bottomY = layoutResult[2];
					continue;
				}
				this.currentItem.layout(useAltX ? altX : x, lineY,
						box == null ? indent : box.startX, bottomY,
						box == null ? width - indent * 2 : box.getVisibleWidth(),
						layoutResult);
				if (useAltX) {
					altX = layoutResult[0];
				} else {
					x = layoutResult[0];
				}
				lineY = layoutResult[1];
				bottomY = layoutResult[2];
				if (box != null && (bottomY > box.columnsBottom || box.measured)) {
					box.setColumnsBottom(bottomY);
				}
				if (this.currentItem.isShown()) {
					this.contentHeight = Math.max(this.contentHeight,
							this.currentItem.startY
									+ this.currentItem.getVisibleHeight());
				}
				if (this.currentItem instanceof AccountHeaderRow) {
					if (((AccountHeaderRow) this.currentItem).isCollapsible()) {
						this.assignParentRow((AccountHeaderRow) this.currentItem, index);
						collapsibleRow = (AccountHeaderRow) this.currentItem;
					}
				} else {
					collapsibleRow = null;
				}
				if (this.currentItem instanceof GroupBox) {
					this.assignParentGroup((GroupBox) this.currentItem, index);
					if (((GroupBox) this.currentItem).type == 1) {
						openGroup = (GroupBox) this.currentItem;
					} else if (openGroup != null) {
						((GroupBox) this.currentItem).style = openGroup.style;
						openGroup.openHeight = this.currentItem.startY
								- openGroup.startY;
						openGroup = null;
					}
					this.layoutImageGrid((GroupBox) this.currentItem, index);
					if (((GroupBox) this.currentItem).type == 1) {
						indent += ((GroupBox) this.currentItem).getIndent();
						if (x == 0) {
							x = indent;
						}
						if (altX == 0) {
							altX = indent;
						}
					} else if (((GroupBox) this.currentItem).type == 2) {
						indent -= ((GroupBox) this.currentItem).getIndent();
					}
				}
				if (this.scrollPos == 0) {
					if (this.pendingSelect >= 0
							&& index == this.pendingSelect) {
						this.focusIndex(this.pendingSelect);
						this.pendingSelect = -1;
						continue;
					}
					if (this.pendingScrollIndex >= 0
							&& bottomY >= this.pendingScrollIndex) {
						this.setScrollPos(this.pendingScrollIndex);
						this.pendingScrollIndex = -1;
					}
				}
			}
			if (lastRow != null) {
				lastRow.lockedState = true;
			}
			this.currentItem = null;
		} catch (Exception e) {
			MORANGE.log(new StringBuffer().append("SV_P: ")
					.append(e).toString());
		}
	}

	public final void enableLayout(final boolean enable) {
		this.enableLayout(enable, true);
	}

	public final void enableLayout(final boolean enable, final boolean relayout) {
		synchronized (this.stateLock) {
			int count;
			if (enable) {
				count = this.layoutEnableCount + 1;
			} else {
				count = this.layoutEnableCount - 1;
			}
			this.layoutEnableCount = count;
			this.canLayout = (this.layoutEnableCount >= 0);
			if (this.canLayout && (relayout || this.pendingLayout)
					&& this.isCurrent()) {
				this.requestLayoutNow();
			}
		}
	}

	public final void requestLayoutNow() {
		if (!this.canLayout) {
			this.pendingLayout = true;
			return;
		}
		this.layoutRunning = true;
		this.redrawRequested = true;
		this.refresh();
	}

	private void resetLayoutFlags() {
		this.layoutRunning = false;
		this.redrawRequested = false;
		if (this.currentItem != null) {
			PageItem.stopTextWrapping();
		}
	}

	public final void focusIndex(final int index) {
		synchronized (this.items) {
			if (index < 0 || index >= this.items.size()) {
				return;
			}
			this.setScrollPos(((PageItem) this.items.elementAt(index)).startY);
			if (!this.isVisibleItem(this.getFocusedItem())) {
				this.setSelectedIndex(-1);
			}
		}
	}

	public final void scrollToFocused() {
		final PageItem focusedItem;
		if ((focusedItem = this.getFocusedItem()) == null) {
			return;
		}
		this.scrollTo(focusedItem.startY);
	}

	public final PageItem getFocusedItem() {
		PageItem item;
		synchronized (this.items) {
			item = this.selectedIndex >= 0 && this.selectedIndex < this.items.size()
					? (PageItem) this.items.elementAt(this.selectedIndex) : null;
		}
		return item;
	}

	public final void setFocusedItem(final PageItem item) {
		synchronized (this.items) {
			this.setSelectedIndex(this.items.indexOf(item));
		}
		this.refresh();
	}

	public final int findFirstVisible(final boolean focusable) {
		synchronized (this.items) {
			for (int i = 0; i < this.items.size(); ++i) {
				final PageItem item;
				if (this.isVisibleItem(item = (PageItem) this.items
						.elementAt(i)) && (!focusable || item.isFocusable())) {
					return i;
				}
			}
			return -1;
		}
	}

	public final int findLastVisible(final boolean focusable) {
		synchronized (this.items) {
			for (int i = this.items.size() - 1; i >= 0; --i) {
				final PageItem item;
				if (this.isVisibleItem(item = (PageItem) this.items
						.elementAt(i)) && (!focusable || item.isFocusable())) {
					return i;
				}
			}
			return -1;
		}
	}

	public final PageItem getItemByName(final String name) {
		if (StringUtil.isEmpty(name)) {
			return null;
		}
		return (PageItem) this.itemsByName.get(name);
	}

	public final PageItem getItemAt(final int index) {
		synchronized (this.items) {
			if (index >= 0 && index < this.items.size()) {
				return (PageItem) this.items.elementAt(index);
			}
			return null;
		}
	}

	// Finds the index of the item to focus when moving in the given direction.
	private int findNavigationTarget(final int direction) {
		final int selectedIndex;
		if ((selectedIndex = this.selectedIndex) < 0) {
			if (direction != Canvas.DOWN && direction != Canvas.RIGHT) {
				return this.findLastVisible(true);
			}
			return this.findFirstVisible(true);
		}
		if (this.isLinearNavigation() && (direction == Canvas.DOWN || direction == Canvas.UP)) {
			final int delta = (direction == Canvas.DOWN) ? 1 : -1;
			for (int i = selectedIndex; i + delta >= 0
					&& i + delta < this.items.size(); i += delta) {
				final PageItem item = (PageItem) this.items.elementAt(i + delta);
				if (this.isVisibleItem(item) && item.isFocusable()) {
					return i + delta;
				}
			}
		}
		final PageItem current;
		if ((current = this.getItemAt(selectedIndex)) == null) {
			return -1;
		}
		int bestDistance = Integer.MAX_VALUE;
		int bestIndex = -1;
		final int scrollPos = this.scrollPos;
		final int visibleHeight = this.getVisibleHeight();
		boolean inBox = false;
		final short startX = current.startX;
		final int startY = current.startY;
		if (direction != Canvas.LEFT && direction != Canvas.RIGHT) {
			int bestDx = Integer.MAX_VALUE;
			synchronized (this.items) {
				for (int j = 0; j < this.items.size(); ++j) {
					final PageItem other;
					if ((other = (PageItem) this.items.elementAt(j)).isShown()
							&& other.isFocusable()) {
						if (other instanceof BoxElement) {
							inBox = !((BoxElement) other).endsColumns();
						}
						if ((inBox || other.startY <= scrollPos + visibleHeight)
								&& other.startY + ((other instanceof GroupBox) ? ((GroupBox) other).openHeight
										: other.getVisibleHeight()) >= scrollPos) {
							final int dx = Math.abs(startX - other.startX);
							final int distance;
							if ((distance = ((direction == Canvas.UP) ? (startY - other.startY)
									: (other.startY - startY))) > 0
									&& (distance < bestDistance || (distance == bestDistance && dx < bestDx))) {
								bestDx = dx;
								bestDistance = distance;
								bestIndex = j;
							}
						}
					}
				}
			}
		} else {
			synchronized (this.items) {
				for (int k = 0; k < this.items.size(); ++k) {
					final PageItem other;
					if ((other = (PageItem) this.items.elementAt(k)) != current
							&& other.isShown()
							&& other.isFocusable()) {
						if (other instanceof BoxElement) {
							inBox = !((BoxElement) other).endsColumns();
						}
						if (other.startY == startY
								&& (inBox || other.startY <= scrollPos + visibleHeight)
								&& other.startY + ((other instanceof GroupBox) ? ((GroupBox) other).openHeight
										: other.getVisibleHeight()) >= scrollPos) {
							final int distance;
							if ((distance = ((direction == Canvas.LEFT) ? (startX - other.startX)
									: (other.startX - startX))) > 0
									&& distance < bestDistance) {
								bestDistance = distance;
								bestIndex = k;
							}
						}
					}
				}
			}
		}
		if (bestIndex >= 0) {
			return bestIndex;
		}
		return selectedIndex;
	}

	public final int getItemOffset(final PageItem item) {
		if (item == null) {
			return 0;
		}
		return item.startY - this.scrollPos;
	}

	private static boolean rangesOverlap(final int start, final int length,
			final int rangeStart, final int rangeLength) {
		if (start + length <= rangeStart || start >= rangeStart + rangeLength) {
			return false;
		}
		return true;
	}

	public final boolean isVisibleItem(final PageItem item) {
		return item != null
				&& item.isShown()
				&& rangesOverlap(item.startY - this.scrollPos,
						item.getVisibleHeight(), 0,
						this.getVisibleHeight());
	}

	private void navigate(final int direction) {
		final PageItem focusedItem = this.getFocusedItem();
		final int selectedIndex = this.selectedIndex;
		int scrollStep;
		if (this.cursorHidden) {
			scrollStep = step;
		} else if (focusedItem == null) {
			scrollStep = -1;
		} else {
			scrollStep = focusedItem.getNavigationTarget(direction,
					this.getItemOffset(focusedItem),
					this.getVisibleHeight(), step);
		}
		PageItem target = null;
		if (scrollStep < 0) {
			this.setSelectedIndex(this.findNavigationTarget(direction));
			target = this.getItemAt(this.selectedIndex);
			final int itemOffset = this.getItemOffset(target);
			if (!this.isVisibleItem(focusedItem)
					|| (direction == Canvas.UP && itemOffset < 0)
					|| (direction == Canvas.DOWN && itemOffset + focusedItem.getVisibleHeight() >= this
							.getVisibleHeight())
					|| selectedIndex == this.selectedIndex) {
				scrollStep = step;
			}
		}
		if (scrollStep > 0) {
			this.scrollTo(this.scrollPos + ((direction == Canvas.DOWN) ? scrollStep : (-scrollStep)));
		}
		if (selectedIndex != this.selectedIndex) {
			this.refresh();
		}
		if (ItemListScreen.forceShowFocusedItem && target != null
				&& target != focusedItem) {
			final int visibleHeight = target.getVisibleHeight();
			final int limit = this.getVisibleHeight() - this.savedContentHeight;
			if (visibleHeight < limit) {
				final int itemOffset = this.getItemOffset(target);
				final int bottom;
				if ((bottom = itemOffset + visibleHeight) > limit) {
					this.scrollTo(this.scrollPos + bottom - limit);
				} else {
					if (itemOffset >= this.savedContentHeight) {
						return;
					}
					this.scrollTo(this.scrollPos + itemOffset - this.savedContentHeight);
				}
			}
		}
	}

	public final boolean handleKeyNavigation(final int action) {
		if (action == Canvas.DOWN) {
			this.navigate(Canvas.DOWN);
		} else if (action == Canvas.UP) {
			this.navigate(Canvas.UP);
		} else if (action == Canvas.RIGHT) {
			final PageItem current;
			final PageItem next;
			if ((current = this.getItemAt(this.selectedIndex)) != null
					&& (next = this
							.getItemAt(this.findNavigationTarget(Canvas.RIGHT))) != null
					&& current != next
					&& current.startY == next.startY) {
				this.navigate(Canvas.RIGHT);
			}
		} else {
			if (action != Canvas.LEFT) {
				return false;
			}
			final PageItem current;
			final PageItem next;
			if ((current = this.getItemAt(this.selectedIndex)) != null
					&& (next = this
							.getItemAt(this.findNavigationTarget(Canvas.LEFT))) != null
					&& current != next
					&& current.startY == next.startY) {
				this.navigate(Canvas.LEFT);
			}
		}
		return true;
	}

	public static int clientHeight() {
		return screenHeight - getTitleHeight()
				- manager.getHeaderHeight();
	}

	public static int clientWidth() {
		return screenWidth - getExtraWidth();
	}

	private void paintItems(final Graphics graphics) {
		if (this.redrawRequested) {
			this.redrawRequested = false;
			this.pendingLayout = false;
			try {
				this.relayout();
			} catch (OutOfMemoryError outOfMemoryError) {
				System.gc();
				MORANGE.log(new StringBuffer().append("TP1: ").append(outOfMemoryError).toString());
			} catch (Throwable t) {
				MORANGE.log(new StringBuffer().append("TP2: ").append(t).toString());
			}
		}
		this.lockLayout();
		try {
			final int scrollPos = this.scrollPos;
			final int visibleHeight = this.getVisibleHeight();
			graphics.setFont(font);
			graphics.getClipX();
			graphics.getClipY();
			graphics.getClipWidth();
			final int clipHeight = graphics.getClipHeight();
			final int top = this.getContentOffset();
			boolean inBox = false;
			PageItem pinned = this.pinnedItem;
			this.pinnedItem = null;
			for (int i = 0; i < this.items.size(); ++i) {
				final Object element;
				if (!((element = this.items.elementAt(i)) instanceof PageItem)) {
					continue;
				}
				final PageItem item = (PageItem) element;
				if (this.pendingSelect >= 0 && i < this.pendingSelect
						|| (item.style & 0x400) != 0
						|| !item.isShown()) {
					continue;
				}
				final int offset = item.startY - scrollPos;
				if (item.locked && offset < (pinned == null ? 0 : pinned.getVisibleHeight())) {
					this.pinnedItem = item;
					pinned = item;
				}
				if (item instanceof BoxElement) {
					inBox = !((BoxElement) item).endsColumns();
				}
				if (!inBox && item.startY > scrollPos + visibleHeight
						|| item.startY + (item instanceof GroupBox ? ((GroupBox) item).openHeight
								: item.getVisibleHeight()) < scrollPos) {
					continue;
				}
				item.paint(graphics, 0, top, clipHeight, offset, false);
			}
			final PageItem focusedItem;
			if ((focusedItem = this.getFocusedItem()) != this.hintItem) {
				this.hintItem = null;
				this.hintTime = -1;
			}
			if (focusedItem != null && focusedItem.isFocusable()) {
				final int offset = focusedItem.startY - scrollPos;
				if ((focusedItem.style & 0x400) == 0) {
					focusedItem.paint(graphics, 0, top, clipHeight, offset, !this.cursorHidden);
				}
				// the focused item's tooltip shows for a few seconds
				final String tooltip;
				if ((focusedItem != this.hintItem || (int) (System
						.currentTimeMillis() / 1000L)
						- this.hintTime <= 5)
						&& !StringUtil.isEmpty(tooltip = focusedItem.getTip())) {
					graphics.setFont(Icons.smallFont);
					final int boxWidth = graphics.getFont().stringWidth(tooltip) + 4;
					final int boxHeight = graphics.getFont().getHeight() + 4;
					int boxX = focusedItem.startX;
					int boxY = top + offset + focusedItem.getVisibleHeight();
					if (boxX + boxWidth + ColorTheme.greyPalette.length > clientWidth()) {
						boxX = clientWidth() - boxWidth - ColorTheme.greyPalette.length;
					}
					if (boxY + boxHeight - this.getContentOffset() > this.getVisibleHeight()) {
						boxY = top + offset - boxHeight - ColorTheme.greyPalette.length;
					}
					StreamUtil.drawFrame(graphics, boxX, boxY, boxWidth, boxHeight, 16777130, -1,
							ColorTheme.greyPalette);
					graphics.setColor(ColorTheme.text);
					graphics.drawString(tooltip, boxX + 2, boxY + Icons.smallFontOffset + 2, 0);
					if (this.hintItem == null) {
						this.hintItem = focusedItem;
						this.hintTime = (int) (System.currentTimeMillis() / 1000L);
						final TimerTask timerTask = new TimerTask() {
							public final void run() {
								Screen.manager.refresh();
							}
						};
						MORANGE.instance.timer.schedule(timerTask, 7000L);
					}
				}
			}
			for (int i = 0; i < this.fixedItems.size(); ++i) {
				final PageItem item;
				final int startY = (item = (PageItem) this.fixedItems.elementAt(i)).startY;
				item.paint(graphics, 0, top, clipHeight, startY, item == focusedItem);
			}
			final PageItem pinnedItem;
			if ((pinnedItem = this.pinnedItem) != null) {
				pinnedItem.paint(graphics, 0, top + Math.max(0, pinnedItem.startY - this.scrollPos),
						clipHeight, 0, pinnedItem == focusedItem);
			}
			for (int j = 0; j < this.items.size(); ++j) {
				final PageItem item;
				if ((item = (PageItem) this.items.elementAt(j)).absoluteXYMode
						&& item.isShown()) {
					item.paint(graphics, 0, top, clipHeight, item.startY, item == focusedItem);
				}
			}
		} finally {
			this.unlockLayout();
		}
	}

	public void paintContent(final Graphics graphics) {
		this.paintItems(graphics);
		final ScriptRunner paintScript;
		if ((paintScript = this.paintScript) != null) {
			paintScript.paint(graphics);
		}
		if (this.isFullscreen()) {
			this.paintTitle(graphics);
		}
	}

	private static boolean isShortcutMatch(final String name, final String anchor) {
		return !StringUtil.isEmpty(name) && name.length() + 1 == anchor.length()
				&& anchor.regionMatches(true, 1, name, 0, anchor.length() - 1);
	}

	private int indexOfName(final String anchor) {
		synchronized (this.items) {
			for (int i = 0; i < this.items.size(); ++i) {
				final PageItem item;
				if (isShortcutMatch((item = (PageItem) this.items
						.elementAt(i)).getCaption(), anchor)
						|| isShortcutMatch(item.name, anchor)) {
					return i;
				}
			}
			return -1;
		}
	}

	public static void registerFilter(final String scheme, final UrlSchemeHandler handler) {
		if (StringUtil.isEmpty(scheme)) {
			return;
		}
		ItemListScreen.filters.put(scheme, handler);
	}

	public static UrlSchemeHandler findFilter(final String url) {
		if (url == null) {
			return null;
		}
		int colon;
		if ((colon = url.indexOf(":")) < 1) {
			return null;
		}
		final String scheme = url.substring(0, colon);
		return (UrlSchemeHandler) ItemListScreen.filters.get(scheme);
	}

	public static void markFormDirty() {
		final Screen current;
		if ((current = manager.currentScreen) instanceof FormPage) {
			((FormPage) current).controller.cancel();
			((FormPage) current).markDirty();
		}
	}

	public static boolean applyFilter(final String url) {
		final UrlSchemeHandler filter;
		if ((filter = findFilter(url)) == null) {
			return false;
		}
		markFormDirty();
		return filter.accept(url);
	}

	public final boolean jumpToAnchor(final String url) {
		String anchor = null;
		int hash;
		if ((hash = url.indexOf("#")) >= 0 && url.length() > 1) {
			if (StringUtil.startsWith(this.getPageUrl(), url
					.substring(0, hash))) {
				anchor = url.substring(hash);
			} else {
				anchor = url;
			}
		}
		int found;
		if (!StringUtil.isEmpty(anchor)
				&& (found = this.indexOfName(anchor)) >= 0) {
			this.focusIndex(found);
			this.refresh();
			return true;
		}
		return false;
	}

	public final boolean openUrl(final String url) {
		final ItemInfo itemInfo;
		(itemInfo = new ItemInfo()).title = url;
		return this.handleLink(itemInfo);
	}

	public boolean handleLink(final ItemInfo itemInfo) {
		if (itemInfo == null) {
			return false;
		}
		if (StringUtil.isEmpty(itemInfo.title)) {
			return false;
		}
		if (this.jumpToAnchor(itemInfo.title)) {
			return true;
		}
		if (itemInfo.title.indexOf(":") > 0) {
			if (applyFilter(itemInfo.title)) {
				return true;
			}
			this.showActionMenu(itemInfo.title);
			return true;
		}
		return false;
	}

	public final void showActionMenu(final String title) {
		final Vector vector = new Vector();
		ItemListScreen.cmdOpenBrowser.payload = title;
		vector.addElement(ItemListScreen.cmdOpenBrowser);
		vector.addElement(MenuCommand.CANCEL);
		this.showChoiceBox(new StringBuffer().append(
				Localizer.translate("Select an action")).append("\n[")
				.append(title).append("]").toString(), null, vector, 0);
	}

	public final boolean handleButton(final CommandButton item) {
		if (item == null) {
			return false;
		}
		if (item.command != null) {
			this.getCommandListener().commandAction(item.command,
					manager.canvas);
			return true;
		}
		if (item.action == 1) {
			this.goBack();
			return true;
		}
		if (item.action == 2
				&& !StringUtil.isEmpty(item.getTarget())) {
			this.handleLink(item.attributes);
			return true;
		}
		return false;
	}

	public final boolean fireItem(final PageItem item) {
		final ScriptRunner handler;
		if ((handler = getHandler(this.itemHandlers,
				item.name)) != null
				&& handler.fireItem(item)) {
			return true;
		}
		return false;
	}

	public final boolean handleItem(final PageItem item) {
		if (item instanceof CommandButton
				&& this.handleButton((CommandButton) item)) {
			return true;
		}
		return this.handleLink(item.attributes);
	}

	public boolean navigateTo(final PageItem item) {
		if (item == null) {
			return false;
		}
		if (this.fireItem(item)) {
			return true;
		}
		return this.handleItem(item);
	}

	public void onPause() {
	}

	public void commandAction(final Command command,
			final Displayable displayable) {
		this.closeModalBox();
		if (command == ItemListScreen.cmdOpenBrowser) {
			MORANGE.openPlatformUrl((String) ItemListScreen.cmdOpenBrowser.payload);
		} else if (this.handleCommand(command, displayable)) {
			return;
		}
		if (command == this.backCommand) {
			this.goBack();
			return;
		}
		if (command instanceof MenuCommand) {
			final MenuCommand menuCommand;
			switch ((menuCommand = (MenuCommand) command).kind) {
			case 4:
				this.dismissModalBox();
				cancelled = true;
				final Object payload;
				if ((payload = menuCommand.payload) != null) {
					synchronized (payload) {
						payload.notifyAll();
					}
					return;
				}
				break;
			default:
				return;
			}
		}
	}

	private void addMenuCommands(final Vector target,
			final Vector commands) {
		if (commands == null || commands.isEmpty()) {
			return;
		}
		commands.removeElement(this.backCommand);
		synchronized (commands) {
			for (int i = 0; i < commands.size(); ++i) {
				insertCommandByPriority(target,
						(Command) commands.elementAt(i));
			}
		}
	}

	public Vector getItemsList() {
		final Vector vector = new Vector();
		if (!dirty) {
			insertCommandByPriority(vector, this.backCommand);
		}
		this.addCommands(vector);
		final ScriptRunner menuScript;
		if ((menuScript = this.menuScript) != null) {
			menuScript.fireShowMenu();
		}
		this.addMenuCommands(vector, this.menuItems);
		this.addMenuCommands(vector, this.extraMenuItems);
		return vector;
	}

	public void onFocus() {
		if (availableHeight <= 0) {
			updateAvailableHeight();
		}
		this.requestLayoutNow();
		this.focusItem(this.getFocusedItem());
	}

	public void goForward() {
		super.goForward();
		this.requestLayoutNow();
	}

	public final void resetState() {
		super.goBack();
		this.scrollPos = 0;
		if (this.layoutRunning) {
			this.resetLayoutFlags();
		}
		this.reset();
	}

	public void goBack() {
		this.resetState();
	}

	public void leaveScreen() {
		super.goBack();
	}

	public void onPointerPress(final int x, final int y) {
		final ScriptRunner touchScript;
		if ((touchScript = this.touchScript) != null) {
			final int localY = y - this.getContentOffset();
			if (touchScript.dispatchTouch(1, x, localY, x, localY + this.scrollPos)) {
				return;
			}
		}
		this.refresh();
		ItemListScreen.scroller.setScrollTarget(this);
		ItemListScreen.scroller.onPointerPressed(x, y);
	}

	public void onPointerDrag(final int x, final int y) {
		final ScriptRunner touchScript;
		if ((touchScript = this.touchScript) != null) {
			final int localY = y - this.getContentOffset();
			if (touchScript.dispatchTouch(3, x, localY, x, localY + this.scrollPos)) {
				return;
			}
		}
		ItemListScreen.scroller.setScrollTarget(this);
		ItemListScreen.scroller.onPointerDragged(x, y);
	}

	public void onPointerRelease(final int x, final int y) {
		final ScriptRunner touchScript;
		if ((touchScript = this.touchScript) != null) {
			final int localY = y - this.getContentOffset();
			if (touchScript.dispatchTouch(2, x, localY, x, localY + this.scrollPos)) {
				return;
			}
		}
		this.refresh();
		ItemListScreen.scroller.setScrollTarget(this);
		ItemListScreen.scroller.onPointerReleased(x, y);
	}

	public final void tapAt(final int x, final int y, final int actions) {
		if (this.cursorHidden) {
			return;
		}
		if (y > screenHeight - GameScreen.getBottomBarHeight()) {
			return;
		}
		final int contentY = y + this.scrollPos - this.getContentOffset();
		final PageItem pinnedItem;
		if ((pinnedItem = this.pinnedItem) != null
				&& this.tryHandleItem(pinnedItem, this.items
						.indexOf(pinnedItem), x, y - this.getContentOffset(),
						y, actions)) {
			return;
		}
		final int contentOffset = this.getContentOffset();
		if (!this.hitItemsAt(x, y - contentOffset, y, actions,
				true, false)
				&& !this.hitItemsAt(x, y - contentOffset, y - contentOffset, actions, false, true)) {
			this.hitItemsAt(x, contentY, y, actions, false, false);
		}
	}

	private boolean tryHandleItem(final PageItem item, final int index,
			final int x, final int y, final int screenY, final int actions) {
		if (!item.isActiveAt(x, y, screenY)) {
			return false;
		}
		if ((actions & 0x1) != 0 && item.isFocusable()) {
			this.setSelectedIndex(index);
			this.refresh();
		}
		if ((actions & 0x2) != 0) {
			PageItem target = item;
			if (item instanceof AccountHeaderRow) {
				final PageItem found;
				if ((found = ((AccountHeaderRow) item)
						.findItemAt(x, y, screenY)) != null) {
					target = found;
				}
			}
			ItemListScreen.dispatcher.set(this, target);
			this.refresh();
			MORANGE.instance.display.callSerially(ItemListScreen.dispatcher);
		}
		return true;
	}

	private boolean hitItemsAt(final int x, final int y,
			final int screenY, final int actions, final boolean fixed,
			final boolean absoluteOnly) {
		synchronized (this.items) {
			if (fixed) {
				for (int i = this.fixedItems.size() - 1; i >= 0; --i) {
					final PageItem item;
					if ((item = (PageItem) this.fixedItems
							.elementAt(i)).isShown()
							&& this.tryHandleItem(item, i, x, y, screenY,
									actions)) {
						return true;
					}
				}
			} else {
				for (int j = this.items.size() - 1; j >= 0; --j) {
					final PageItem item;
					if ((item = (PageItem) this.items.elementAt(j))
							.isShown()
							&& (!absoluteOnly || item.absoluteXYMode)
							&& (item.style & 0x400) == 0
							&& item.startY <= this.scrollPos
									+ this.getVisibleHeight()) {
						if (item.startY
								+ item.getVisibleHeight() < this.scrollPos
								&& !(item instanceof BoxElement)) {
							break;
						}
						if (this.tryHandleItem(item, j, x, y, screenY, actions)) {
							return true;
						}
					}
				}
			}
			return false;
		}
	}

	public void fireUrlItem(final PageItem item) {
		item.fireUrlAction();
	}

	public boolean handleKeyEvent(final int key) {
		final int action = this.mapKey(key);
		final ScriptRunner keyScript;
		if ((keyScript = this.keyScript) != null
				&& keyScript.dispatchKey(key, action,
						manager.canvas.getKeyName(key))) {
			return true;
		}
		boolean handled = this.handleKeyNavigation(action);
		if (!handled && action == Canvas.FIRE) {
			if (this.cursorHidden) {
				this.cursorHidden = false;
				handled = true;
				this.refresh();
			} else {
				final PageItem itemAt;
				if ((itemAt = this.getItemAt(this.selectedIndex)) != null
						&& this
								.isVisibleItem(this.getFocusedItem())) {
					this.fireUrlItem(itemAt);
					handled = true;
				}
			}
		}
		return handled;
	}

	public final void notifyLayoutChanged() {
		synchronized (this.items) {
			for (int i = 0; i < this.items.size(); ++i) {
				((PageItem) this.items.elementAt(i)).onLayoutChanged();
			}
		}
	}

	public final void refreshLayout() {
		if (this.isCurrent()) {
			updateAvailableHeight();
			this.notifyLayoutChanged();
			this.requestLayoutNow();
		}
	}

	public final boolean isCursorDisabled() {
		return (this.flags & 0x100) == 0;
	}

	public final boolean hasFixedTitlePane() {
		return (this.flags & 0x800) != 0x0;
	}

	public void notifyStateChange(final PageItem item) {
		if (item == null) {
			return;
		}
		final ScriptRunner handler;
		if ((handler = getHandler(this.stateHandlers,
				item.name)) != null) {
			handler.fireStateChange(item);
		}
	}

	public void notifyInputFinished(final PageItem item) {
		if (item == null) {
			return;
		}
		final ScriptRunner handler;
		if ((handler = getHandler(this.inputHandlers,
				item.name)) != null) {
			handler.fireInputFinished(item);
		}
	}

	// An item produced a value (snapshot taken, choice made)
	public void onResult(final PageItem item) {
		this.setFocusedItem(item);
		this.notifyInputFinished(item);
	}

	// Whether a row marked removable (attribute 1) may be removed on click
	public boolean isRemovable(final PageItem item) {
		return true;
	}

	public boolean isPagedMode() {
		return false;
	}

	public boolean handleCommand(final Command command, final Displayable displayable) {
		return false;
	}

	public void addCommands(final Vector vector) {
	}

	public void onRelayout() {
	}

	public boolean isLinearNavigation() {
		return false;
	}

	public final void removeRange(final int from, final int to) {
		this.enableLayout(false);
		if (to > from && from >= 0) {
			synchronized (this.items) {
				this.awaitLayout();
				for (int i = to - from + 1; i > 0; --i) {
					((PageItem) this.items.elementAt(from)).unregisterFromScreen();
					this.items.removeElementAt(from);
				}
			}
		}
		this.enableLayout(true);
	}

	public final boolean avoidsDeltas() {
		return (this.flags & 0x4) != 0x0;
	}

	public final boolean hidesBack() {
		return (this.flags & 0x2) != 0x0;
	}

	public final boolean usesJavascriptCompatibility() {
		return (this.flags & 0x8) != 0x0;
	}

	public final boolean usesPointerPullMenus() {
		return (this.flags & 0x40) != 0x0;
	}

	public boolean isBackSuppressed() {
		return this.hidesBack()
				|| (this.flags & 0x400) != 0x0;
	}

	public final int getContentHeight() {
		return this.contentHeight;
	}

	public final int getPageHeight() {
		return this.getVisibleHeight();
	}

	public final int getScrollPos() {
		return this.scrollPos;
	}

	public final void pageDown() {
		this.scrollTo(this.scrollPos + this.getPageHeight());
		if (!this.isVisibleItem(this.getFocusedItem())) {
			this.setSelectedIndex(-1);
		}
	}

	public final void pageUp() {
		this.scrollTo(this.scrollPos - this.getPageHeight());
		if (!this.isVisibleItem(this.getFocusedItem())) {
			this.setSelectedIndex(-1);
		}
	}

	public final void scrollByFraction(final int y, final int offset) {
		this.scrollTo((y - this.getContentOffset() - offset)
				* this.contentHeight
				/ super.getScrollHeight());
	}

	public final void readProperty(final byte key, final byte[] data) {
		switch (key) {
		case 5: {
			this.flags = StreamUtil.readInt(data);
			break;
		}
		case 2: {
			this.setTitle(StringUtil.fromBytes(data));
			break;
		}
		case 12: {
			final Vector vector = new Vector();
			try {
				MenuCommand.readChildren(this,
						new ByteArrayInputStream(data), vector, -1000);
			} catch (Exception ex) {
				MORANGE.log(new StringBuffer().append(
						"SCPC: ").append(ex).toString());
			}
			if (!vector.isEmpty()) {
				vector.addElement(new MenuCommand(0, "-", Command.SCREEN,
						((MenuCommand) vector.lastElement()).priority + 1,
						null));
				vector.addElement(this.backCommand);
				this.menuItems = vector;
				break;
			}
			this.menuItems = null;
			break;
		}
		case 1: {
			this.title2 = StringUtil.fromBytes(data);
			break;
		}
		case 13: {
			super.titleBgColor = StreamUtil.readInt(data);
			break;
		}
		case 14: {
			super.titleTextColor = StreamUtil.readInt(data);
			break;
		}
		case 15: {
			this.menuBarBgColor = StreamUtil.readInt(data);
			break;
		}
		case 16: {
			this.menuBarTextBgColor = StreamUtil.readInt(data);
			break;
		}
		case 17: {
			this.menuBgColor = StreamUtil.readInt(data);
			break;
		}
		case 18: {
			this.menuTextColor = StreamUtil.readInt(data);
			break;
		}
		case 6: {
			this.bgColor = StreamUtil.readInt(data);
			break;
		}
		case 3: {
			if (data != null) {
				this.setIcon(ImageLoader.createImage(data, 0,
						data.length));
				break;
			}
			break;
		}
		case 20: {
			this.payload = data;
			break;
		}
		case 7: {
			this.linkColor = StreamUtil.readInt(data);
			break;
		}
		case 8: {
			this.textColor = StreamUtil.readInt(data);
			break;
		}
		case 9: {
			this.label = StringUtil.fromBytes(data);
			break;
		}
		case 10: {
			this.hint = StringUtil.fromBytes(data);
			break;
		}
		case 11: {
			this.mode = StreamUtil.readInt(data);
			break;
		}
		case 21: {
			this.pushPort = StringUtil.fromBytes(data);
			break;
		}
		case 4: {
			this.setPageUrl(StringUtil.fromBytes(data));
			break;
		}
		case 22: {
			this.baseUrl = StringUtil.fromBytes(data);
			break;
		}
		case 23: {
			StringUtil.fromBytes(data);
			break;
		}
		case 19: {
			try {
				this.button = (CommandButton) PageItem.readFrom(this,
						new ByteArrayInputStream(data));
				this.button.registerInScreen();
			} catch (Exception ex2) {
				MORANGE.log(new StringBuffer().append(
						"TRSK: ").append(ex2).toString());
			}
			break;
		}
		case 24: {
			StringUtil.fromBytes(data);
			break;
		}
		case 25: {
			StringUtil.fromBytes(data);
			break;
		}
		}
	}

	public void runLoadScript() {
		final ScriptRunner loadScript;
		if ((loadScript = this.loadScript) != null) {
			loadScript.fireImagesLoaded();
		}
	}

	public final void runInputScript(final String message) {
		final ScriptRunner inputScript;
		if ((inputScript = this.inputScript) != null) {
			inputScript.firePush(message);
		}
	}

	// Falls back to the handler registered under the empty name.
	public static ScriptRunner getHandler(final Hashtable handlers,
			final String name) {
		if (handlers == null) {
			return null;
		}
		ScriptRunner script;
		if ((script = (ScriptRunner) handlers
				.get(StringUtil.orEmpty(name))) == null) {
			script = (ScriptRunner) handlers.get("");
		}
		return script;
	}

	public final synchronized void registerItemHandler(final byte event,
			final ScriptRunner script, final String name) {
		Hashtable handlers = null;
		switch (event) {
		case 10:
			if (this.inputHandlers == null
					&& script != null) {
				this.inputHandlers = new Hashtable();
			}
			handlers = this.inputHandlers;
			break;
		case 5:
			if (this.stateHandlers == null
					&& script != null) {
				this.stateHandlers = new Hashtable();
			}
			handlers = this.stateHandlers;
			break;
		case 2:
			if (this.itemHandlers == null
					&& script != null) {
				this.itemHandlers = new Hashtable();
			}
			handlers = this.itemHandlers;
			break;
		case 4:
			if (this.unfocusHandlers == null
					&& script != null) {
				this.unfocusHandlers = new Hashtable();
			}
			handlers = this.unfocusHandlers;
			break;
		case 3:
			if (this.focusHandlers == null
					&& script != null) {
				this.focusHandlers = new Hashtable();
			}
			handlers = this.focusHandlers;
			break;
		}
		if (handlers != null) {
			if (script == null) {
				handlers.remove(name);
			} else {
				handlers.put(name, script);
			}
		}
	}

	public final void registerHandler(final byte event, final ScriptRunner script) {
		switch (event) {
		case 9: {
			this.loadScript = script;
			break;
		}
		case 11: {
			this.inputScript = script;
			break;
		}
		case 8: {
			this.leaveScript = script;
			break;
		}
		case 1: {
			this.keyScript = script;
			break;
		}
		case 13: {
			this.touchScript = script;
			break;
		}
		case 6: {
			this.paintScript = script;
			break;
		}
		case 7: {
			this.menuScript = script;
			break;
		}
		}
	}

	public final void setStringProperty(final String name,
			final String value) {
		if (StringUtil.equalsIgnoreCase("title", name,
				true)) {
			this.setTitle(value);
			this.refresh();
		} else if (StringUtil.equalsIgnoreCase(
				"titleImage", name, true)) {
			final PageItem named;
			if ((named = this.getItemByName(value)) instanceof ImageItem) {
				this.setIcon(((ImageItem) named).image);
				this.refresh();
			}
		} else if (StringUtil.equalsIgnoreCase(
				"titleBgColor", name, true)) {
			super.titleBgColor = StringUtil.parseInt(value, 16, super.titleBgColor);
			this.refresh();
		} else if (StringUtil.equalsIgnoreCase(
				"titleTextColor", name, true)) {
			super.titleTextColor = StringUtil.parseInt(value, 16, super.titleTextColor);
			this.refresh();
		} else if (StringUtil.equalsIgnoreCase(
				"menuBarBgColor", name, true)) {
			this.menuBarBgColor = StringUtil.parseInt(value, 16, this.menuBarBgColor);
			this.refresh();
		} else if (StringUtil.equalsIgnoreCase(
				"menuBarTextBgColor", name, true)) {
			this.menuBarTextBgColor = StringUtil.parseInt(value, 16, this.menuBarTextBgColor);
			this.refresh();
		} else if (StringUtil.equalsIgnoreCase(
				"menuBgColor", name, true)) {
			this.menuBgColor = StringUtil.parseInt(value, 16, this.menuBgColor);
			this.refresh();
		} else if (StringUtil.equalsIgnoreCase(
				"menuTextColor", name, true)) {
			this.menuTextColor = StringUtil.parseInt(value, 16, this.menuTextColor);
			this.refresh();
		} else if (StringUtil.equalsIgnoreCase(
				"bgColor", name, true)) {
			this.bgColor = StringUtil.parseInt(value, 16, this.bgColor);
			this.refresh();
		} else if (StringUtil.equalsIgnoreCase(
				"pushPort", name, true)) {
			this.setPushPort(value);
		}
	}

	public final String getStringProperty(final String name) {
		if (StringUtil.equalsIgnoreCase("title", name,
				true)) {
			return StringUtil.orEmpty(this.getTitle());
		}
		if (StringUtil.equalsIgnoreCase(
				"pushPort", name, true)) {
			return StringUtil.orEmpty(this.pushPort);
		}
		if (StringUtil.equalsIgnoreCase(
				"pageUrl", name, true)) {
			return StringUtil.orEmpty(this.getPageUrl());
		}
		return "";
	}

	public final void setIntProperty(final String name, final int value) {
		if (StringUtil.equalsIgnoreCase("flags", name,
				true)) {
			this.flags = value;
		} else if (StringUtil.equalsIgnoreCase(
				"runtimeFlags", name, true)) {
			this.runtimeFlags = value;
		}
	}

	public final int getIntProperty(final String name) {
		if (StringUtil.equalsIgnoreCase("flags", name,
				true)) {
			return this.flags;
		}
		if (StringUtil.equalsIgnoreCase(
				"runtimeFlags", name, true)) {
			return this.runtimeFlags;
		}
		if (StringUtil.equalsIgnoreCase(
				"areAllImagesReady", name, true)) {
			int allImagesReady = 0;
			if (this.allImagesReady()) {
				allImagesReady = 1;
			} else {
				allImagesReady = 0;
			}
			return allImagesReady;
		}
		if (StringUtil.equalsIgnoreCase(
				"clientWidth", name, true)) {
			return clientWidth();
		}
		if (StringUtil.equalsIgnoreCase(
				"clientHeight", name, true)) {
			return clientHeight();
		}
		return 0;
	}

	public final boolean allImagesReady() {
		return allReady(this.items);
	}

	public static boolean allReady(final Vector items) {
		synchronized (items) {
			for (int i = 0; i < items.size(); ++i) {
				if (!((PageItem) items.elementAt(i)).areAllImagesReady()) {
					return false;
				}
			}
			return true;
		}
	}
}
