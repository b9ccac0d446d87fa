package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ItemListScreen extends Screen implements CommandListener, Scrollable, AttributeHandler {

	private static KineticScroller scroller = new KineticScroller();
	private static CommandDispatcher dispatcher = new CommandDispatcher();

	public static final Command cmdOk = new MenuCommand("OK", 4, 1);
	public static final Command cmdCancel = new MenuCommand("Cancel", 3,
			10);
	public static final Command cmdSave = new MenuCommand("Save", 4, 1);
	public static final Command cmdBack = new MenuCommand("Back", 2, 1001);
	private static final boolean forceShowFocusedItem = MORANGE.instance
			.getPropertyOrDefault("ForceShowFocusedItem", "0").equals("1");
	private static MenuCommand cmdOpenBrowser = new MenuCommand(
			0, "Open in Browser", 1, 0, null);

	private int lockCount = 0;

	public Vector items;

	public int bgColor = -1;

	public int secondaryBgColor = -1;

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

	public FormItem2 pendingFocus;

	private int savedContentHeight = 0;

	private volatile boolean layoutRunning = false;

	public volatile FormItem2 currentItem;

	private static int[] layoutResult = new int[3];

	private int suspendCount = 0;

	public boolean canLayout = true;

	private Object stateLock = new Object();

	private volatile boolean redrawRequested = false;

	private boolean pendingLayout = false;

	private FormItem2 hintItem = null;

	private int hintTime = -1;

	public static Object sharedLock;

	private Vector fixedItems = new Vector();

	public FormItem2 pinnedItem;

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

	public static MenuCommand findMenuItem(final Vector vector,
			final String s) {
		if (StringUtil.isEmpty(s)) {
			return null;
		}
		for (int i = 0; i < vector.size(); ++i) {
			final Object element;
			if ((element = vector.elementAt(i)) instanceof MenuCommand
					&& ((MenuCommand) element).payload instanceof CommandButton
					&& s.equals(((CommandButton) ((MenuCommand) element).payload).name)) {
				return (MenuCommand) element;
			}
		}
		return null;
	}

	public final void addMenuItem(final CommandButton item, final int n) {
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
					new MenuCommand(0, item.getText(), 1, n, item)
							.withCustomLabel(item.getText()));
		}
	}

	public final void removeMenuItem(final String s) {
		if (StringUtil.isEmpty(s)) {
			return;
		}
		Vector menuItems;
		if ((menuItems = this.menuItems) == null) {
			return;
		}
		menuItems.removeElement(findMenuItem(menuItems, s));
	}

	public int getBackgroundColor() {
		if (this.bgColor >= 0) {
			return this.bgColor;
		}
		return super.getBackgroundColor();
	}

	public static void updateAvailableHeight() {
		ItemListScreen.availableHeight = screenHeight
				- getBaseWidth()
				- manager.getHeaderHeight()
				- GameScreen.getBottomBarHeight() - SearchBox.getHeight();
	}

	public void setPushPort(final String pushPort) {
		this.pushPort = pushPort;
	}

	public final String getPageUrl() {
		return StringUtil.orEmpty(this.pageUrl);
	}

	public final ItemListScreen setPageUrl(final String s) {
		this.pageUrl = s;
		return this;
	}

	public static String getUrlRoot(final String s) {
		if (StringUtil.isEmpty(s)) {
			return s;
		}
		int index;
		if ((index = s.indexOf("://")) < 0) {
			return null;
		}
		int index2;
		if ((index2 = s.indexOf(47, index + "://".length())) < 0) {
			return new StringBuffer().append(s).append("/").toString();
		}
		return s.substring(0, index2 + 1);
	}

	public static String getUrlDirectory(final String s) {
		if (StringUtil.isEmpty(s)) {
			return s;
		}
		final int index = s.indexOf("://");
		final int lastIndex;
		if ((lastIndex = s.lastIndexOf(47)) >= index
				+ "://".length()) {
			return s.substring(0, lastIndex + 1);
		}
		return new StringBuffer().append(s).append("/").toString();
	}

	public static String getUrlFragment(final String s) {
		final int index;
		if ((index = s.indexOf("#")) >= 0 && s.length() > 1) {
			return s.substring(index + 1);
		}
		return null;
	}

	public final String resolveUrl(final String s) {
		return resolveUrl(this.getPageUrl(), s);
	}

	public static String resolveUrl(final String s, final String str) {
		if (StringUtil.startsWith(
				StringUtil.orEmpty(str), "mailto:")
				|| StringUtil.startsWith(
						StringUtil.orEmpty(str),
						"platformRequest://")
				|| StringUtil.startsWith(
						StringUtil.orEmpty(str),
						"momapped:")) {
			return str;
		}
		if (StringUtil.isEmpty(str)
				|| findFilter(str) != null
				|| StringUtil.startsWith(str, "http://")
				|| StringUtil.startsWith(str, "https://")) {
			return str;
		}
		final String urlRoot;
		if (!StringUtil
				.isEmpty(urlRoot = (str.startsWith("/") ? getUrlRoot(s)
						: getUrlDirectory(s)))
				&& !urlRoot.equals(str)) {
			if (urlRoot.endsWith("/") && str.startsWith("/")) {
				return new StringBuffer().append(urlRoot)
						.append(str.substring(1)).toString();
			}
			if (urlRoot.endsWith("/")) {
				return new StringBuffer().append(urlRoot).append(str)
						.toString();
			}
			if (!StringUtil.isEmpty(urlRoot)) {
				return new StringBuffer().append(urlRoot).append("/")
						.append(str).toString();
			}
			return str;
		} else {
			return str;
		}
	}

	public final void setScrollPos(final int scrollPos) {
		this.scrollPos = scrollPos;
		this.refresh();
	}

	private void unfocusItem(final FormItem2 item) {
		final ScriptRunner handler;
		if (item != null
				&& (handler = getHandler(this.unfocusHandlers,
						item.name)) != null) {
			handler.fireUnfocus(item);
		}
	}

	private void focusItem(final FormItem2 item) {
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
			this.adjustSuspend(false, false);
		}
		this.unfocusItem(this.getFocusedItem());
		synchronized (this.items) {
			if (selectedIndex < 0 || selectedIndex >= this.items.size()
					|| !this.getItemAt(selectedIndex).isFocusable()) {
				this.selectedIndex = -1;
				if (this.mainScript != null) {
					this.adjustSuspend(true, false);
				}
				return;
			}
		}
		this.selectedIndex = selectedIndex;
		this.focusItem(this.getFocusedItem());
		if (this.mainScript != null) {
			this.adjustSuspend(true, false);
		}
		this.onSelectionChanged();
	}

	public void onSelectionChanged() {
	}

	public final int getVisibleHeight() {
		int n = ItemListScreen.availableHeight - this.getExtraHeight();
		final int contentOffset;
		if ((contentOffset = this.getContentOffset()) <= 0) {
			n += getBaseWidth();
		}
		return n;
	}

	public final void scrollTo(final int n) {
		this.scrollToPos(n, false);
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

	public boolean removeItem(final FormItem2 item) {
		if (item == null) {
			return false;
		}
		boolean b = false;
		synchronized (this.items) {
			this.awaitLayout();
			item.unregisterFromScreen();
			while (this.items.removeElement(item)) {
				b = true;
			}
			if (this.selectedIndex >= this.items.size()) {
				this.setSelectedIndex(this.items.size() - 1);
			}
		}
		if (this.isCurrent()) {
			this.requestLayoutNow();
		}
		return b;
	}

	public FormItem2 addItem(final FormItem2 item) {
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

	public final FormItem2 insertItem(final FormItem2 item, final int index) {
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

	public final boolean addLayoutable(final Timestamped timestamped, final boolean b) {
		int index;
		if ((index = this.findInsertIndex(timestamped, b ? -1 : this.items
				.size())) < 0) {
			return false;
		}
		if (timestamped instanceof FormItem2) {
			this.insertItem((FormItem2) timestamped, index);
		}
		return true;
	}

	public final int findInsertIndex(final Timestamped timestamped, int n) {
		if (timestamped.getTime() == 0L) {
			return n;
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
			return n;
		}
	}

	public final TextBlock addLabel(final String s) {
		return this.addTextBlock(s, -1, -1);
	}

	public final TextBlock addTextBlock(final String s,
			final int n, final int n2) {
		return (TextBlock) this.addItem(new TextBlock(this, s, n,
				n2));
	}

	public final TextBlock addTextBlockWithMargin(final String s,
			final int n, final int n2, final int n3) {
		return (TextBlock) this.addItem(new TextBlock(this, s, n,
				n2, n3));
	}

	public static Vector splitTextWithLinks(final String str) {
		final Vector result = new Vector();
		int i = 0;
		int n;
		while ((n = StringUtil.indexOf(str, "http://", i)) >= 0) {
			if (n > i) {
				result.addElement(str.substring(i, n));
			}
			for (i = n; i < str.length()
					&& " \n\r>)}]".indexOf(str.charAt(i)) < 0; ++i) {
			}
			result.addElement(str.substring(n, i));
			char char1;
			while (i < str.length()
					&& ((char1 = str.charAt(i)) == '\n' || char1 == '\r')) {
				++i;
			}
		}
		final String s;
		if (i == 0) {
			s = str;
		} else {
			if (i >= str.length()) {
				return result;
			}
			s = str.substring(i);
		}
		result.addElement(s);
		return result;
	}

	public final boolean isAtEnd() {
		return this.scrollPos >= this.contentHeight
				- this.getVisibleHeight();
	}

	private void assignParentGroup(final InputField parent, final int n) {
		if (parent.type != 1) {
			return;
		}
		synchronized (this.items) {
			int i = n;
			while (i < this.items.size() - 1) {
				final FormItem2 item;
				if ((item = (FormItem2) this.items
						.elementAt(++i)) instanceof InputField
						&& ((InputField) item).type == 2) {
					return;
				}
				item.parent = parent;
			}
		}
	}

	public void assignParentRow(final ListRow parent, final int n) {
		if (!parent.isCollapsible()) {
			return;
		}
		synchronized (this.items) {
			int i = n;
			while (i < this.items.size() - 1) {
				final FormItem2 item;
				if (!((item = (FormItem2) this.items.elementAt(++i)) instanceof ListRow)) {
					return;
				}
				item.parent = parent;
			}
		}
	}

	// Sizes the images of an opened group as equal cells of a grid.
	private void layoutImageGrid(final InputField group,
			final int n) {
		if (group.type != 1 || !group.hasExpandFlag()) {
			return;
		}
		final Vector vector = new Vector();
		synchronized (this.items) {
			int i = n;
			while (i < this.items.size() - 1) {
				final FormItem2 item;
				if ((item = (FormItem2) this.items
						.elementAt(++i)) instanceof InputField
						&& ((InputField) item).type == 2) {
					break;
				}
				if (!item.isShown() || !(item instanceof ImageItem)) {
					continue;
				}
				vector.addElement(item);
			}
		}
		if (vector.isEmpty()) {
			return;
		}
		final ImageItem imageItem = (ImageItem) vector.elementAt(0);
		final int fixedHeight = imageItem.height;
		final int cellWidth = imageItem.getVisibleWidth();
		final Image image = imageItem.image;
		final int imageWidth = image == null ? 1 : image.getWidth();
		final int imageHeight = image == null ? 1 : image.getHeight();
		final int rowWidth = clientWidth() - group.getTypeResponse() * 2 + 3;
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
		if (group.hasFlag4()) {
			while ((width = rowWidth / columns - 6) < imageWidth) {
				--columns;
			}
		}
		final int height = fixedHeight <= 0 ? imageHeight * width / imageWidth
				: fixedHeight;
		for (int i = 0; i < vector.size(); ++i) {
			final ImageItem cell;
			(cell = (ImageItem) vector.elementAt(i)).setAutoBreak(false);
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
			FormItem2 focusedItem;
			if ((focusedItem = this.getFocusedItem()) != null
					&& !focusedItem.isShown()) {
				this.setSelectedIndex(-1);
				focusedItem = null;
			}
			// leading items flagged 0x400 stay fixed at the top
			this.fixedItems.removeAllElements();
			for (int i = 0; i < this.items.size(); ++i) {
				final FormItem2 item;
				if (((item = (FormItem2) this.items.elementAt(i)).style & 0x400) == 0) {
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
			ListRow collapsibleRow = null;
			InputField openGroup = null;
			ListRow lastRow = null;
			BoxElement box = null;
			while (this.layoutRunning && ++index < vector.size()) {
				this.currentItem = (FormItem2) vector.elementAt(index);
				if (openGroup == null && collapsibleRow == null) {
					this.currentItem.parent = null;
				}
				final int itemFlags = this.currentItem.style;
				if (this.currentItem instanceof Editable
						|| skipFixed && (itemFlags & 0x400) != 0) {
					continue;
				}
				if (this.currentItem instanceof ListRow) {
					if (lastRow == null) {
						((ListRow) this.currentItem).hideTopLine = true;
					} else {
						((ListRow) this.currentItem).hideTopLine = false;
						((ListRow) this.currentItem).lockedState = false;
					}
					lastRow = (ListRow) this.currentItem;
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
						((BoxElement) this.currentItem).setLineIndex(box.lineIndex);
					}
					if (((BoxElement) this.currentItem).isFlagSet()) {
						lineY = bottomY = box.lineIndex;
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
						box == null ? indent : (int) box.startX, bottomY,
						box == null ? width - indent * 2 : box.getVisibleWidth(),
						layoutResult);
				if (useAltX) {
					altX = layoutResult[0];
				} else {
					x = layoutResult[0];
				}
				lineY = layoutResult[1];
				bottomY = layoutResult[2];
				if (box != null && (bottomY > box.lineIndex || box.measured)) {
					box.setLineIndex(bottomY);
				}
				if (this.currentItem.isShown()) {
					this.contentHeight = Math.max(this.contentHeight,
							this.currentItem.startY
									+ this.currentItem.getVisibleHeight());
				}
				if (this.currentItem instanceof ListRow) {
					if (((ListRow) this.currentItem).isCollapsible()) {
						this.assignParentRow((ListRow) this.currentItem, index);
						collapsibleRow = (ListRow) this.currentItem;
					}
				} else {
					collapsibleRow = null;
				}
				if (this.currentItem instanceof InputField) {
					this.assignParentGroup((InputField) this.currentItem, index);
					if (((InputField) this.currentItem).type == 1) {
						openGroup = (InputField) this.currentItem;
					} else if (openGroup != null) {
						((InputField) this.currentItem).style = openGroup.style;
						openGroup.openHeight = this.currentItem.startY
								- openGroup.startY;
						openGroup = null;
					}
					this.layoutImageGrid((InputField) this.currentItem, index);
					if (((InputField) this.currentItem).type == 1) {
						indent += ((InputField) this.currentItem).getTypeResponse();
						if (x == 0) {
							x = indent;
						}
						if (altX == 0) {
							altX = indent;
						}
					} else if (((InputField) this.currentItem).type == 2) {
						indent -= ((InputField) this.currentItem).getTypeResponse();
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

	public final void setSuspended(final boolean b) {
		this.adjustSuspend(b, true);
	}

	public final void adjustSuspend(final boolean b, final boolean b2) {
		synchronized (this.stateLock) {
			final ItemListScreen itemListScreen = this;
			int suspendCount;
			if (b) {
				suspendCount = this.suspendCount + 1;
			} else {
				suspendCount = this.suspendCount - 1;
			}
			itemListScreen.suspendCount = suspendCount;
			this.canLayout = (this.suspendCount >= 0);
			if (this.canLayout && (b2 || this.pendingLayout)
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
			FormItem2.clearLayoutCache();
		}
	}

	public final void focusIndex(final int n) {
		synchronized (this.items) {
			if (n < 0 || n >= this.items.size()) {
				return;
			}
			this.setScrollPos(((FormItem2) this.items.elementAt(n)).startY);
			if (!this.isVisibleItem(this.getFocusedItem())) {
				this.setSelectedIndex(-1);
			}
		}
	}

	public final void scrollToFocused() {
		final FormItem2 focusedItem;
		if ((focusedItem = this.getFocusedItem()) == null) {
			return;
		}
		this.scrollTo(focusedItem.startY);
	}

	public final FormItem2 getFocusedItem() {
		FormItem2 item;
		synchronized (this.items) {
			item = this.selectedIndex >= 0 && this.selectedIndex < this.items.size()
					? (FormItem2) this.items.elementAt(this.selectedIndex) : null;
		}
		return item;
	}

	public final void setFocusedItem(final FormItem2 item) {
		synchronized (this.items) {
			this.setSelectedIndex(this.items.indexOf(item));
		}
		this.refresh();
	}

	public final int findFirstVisible(final boolean b) {
		synchronized (this.items) {
			for (int i = 0; i < this.items.size(); ++i) {
				final FormItem2 item;
				if (this.isVisibleItem(item = (FormItem2) this.items
						.elementAt(i)) && (!b || item.isFocusable())) {
					return i;
				}
			}
			return -1;
		}
	}

	public final int findLastVisible(final boolean b) {
		synchronized (this.items) {
			for (int i = this.items.size() - 1; i >= 0; --i) {
				final FormItem2 item;
				if (this.isVisibleItem(item = (FormItem2) this.items
						.elementAt(i)) && (!b || item.isFocusable())) {
					return i;
				}
			}
			return -1;
		}
	}

	public final FormItem2 getItemByName(final String s) {
		if (StringUtil.isEmpty(s)) {
			return null;
		}
		return (FormItem2) this.itemsByName.get(s);
	}

	public final FormItem2 getItemAt(final int index) {
		synchronized (this.items) {
			if (index >= 0 && index < this.items.size()) {
				return (FormItem2) this.items.elementAt(index);
			}
			return null;
		}
	}

	// Finds the index of the item to focus when moving in the given direction.
	private int findNavigationTarget(final int n) {
		final int selectedIndex;
		if ((selectedIndex = this.selectedIndex) < 0) {
			if (n != 6 && n != 5) {
				return this.findLastVisible(true);
			}
			return this.findFirstVisible(true);
		}
		if (this.isLinearNavigation() && (n == 6 || n == 1)) {
			final int n2 = (n == 6) ? 1 : -1;
			for (int i = selectedIndex; i + n2 >= 0
					&& i + n2 < this.items.size(); i += n2) {
				final FormItem2 item = (FormItem2) this.items.elementAt(i + n2);
				if (this.isVisibleItem(item) && item.isFocusable()) {
					return i + n2;
				}
			}
		}
		final FormItem2 itemAt;
		if ((itemAt = this.getItemAt(selectedIndex)) == null) {
			return -1;
		}
		int n3 = Integer.MAX_VALUE;
		int selectedIndex2 = -1;
		final int scrollPos = this.scrollPos;
		final int visibleHeight = this.getVisibleHeight();
		boolean inBox = false;
		final short startX = itemAt.startX;
		final int startY = itemAt.startY;
		if (n != 2 && n != 5) {
			int n4 = Integer.MAX_VALUE;
			synchronized (this.items) {
				for (int j = 0; j < this.items.size(); ++j) {
					final FormItem2 other;
					if ((other = (FormItem2) this.items.elementAt(j)).isShown()
							&& other.isFocusable()) {
						if (other instanceof BoxElement) {
							inBox = !((BoxElement) other).isFlagSet();
						}
						if ((inBox || other.startY <= scrollPos + visibleHeight)
								&& other.startY + ((other instanceof InputField) ? ((InputField) other).openHeight
										: other.getVisibleHeight()) >= scrollPos) {
							final int abs = Math.abs(startX - other.startX);
							final int n5;
							if ((n5 = ((n == 1) ? (startY - other.startY)
									: (other.startY - startY))) > 0
									&& (n5 < n3 || (n5 == n3 && abs < n4))) {
								n4 = abs;
								n3 = n5;
								selectedIndex2 = j;
							}
						}
					}
				}
			}
		} else {
			synchronized (this.items) {
				for (int k = 0; k < this.items.size(); ++k) {
					final FormItem2 other;
					if ((other = (FormItem2) this.items.elementAt(k)) != itemAt
							&& other.isShown()
							&& other.isFocusable()) {
						if (other instanceof BoxElement) {
							inBox = !((BoxElement) other).isFlagSet();
						}
						if (other.startY == startY
								&& (inBox || other.startY <= scrollPos + visibleHeight)
								&& other.startY + ((other instanceof InputField) ? ((InputField) other).openHeight
										: other.getVisibleHeight()) >= scrollPos) {
							final int n6;
							if ((n6 = ((n == 2) ? (startX - other.startX)
									: (other.startX - startX))) > 0
									&& n6 < n3) {
								n3 = n6;
								selectedIndex2 = k;
							}
						}
					}
				}
			}
		}
		if (selectedIndex2 >= 0) {
			return selectedIndex2;
		}
		return selectedIndex;
	}

	public final int getItemOffset(final FormItem2 item) {
		if (item == null) {
			return 0;
		}
		return item.startY - this.scrollPos;
	}

	private static boolean rangesOverlap(final int n, final int n2,
			final int n3, final int n4) {
		if (n + n2 <= n3 || n >= n3 + n4) {
			return false;
		}
		return true;
	}

	public final boolean isVisibleItem(final FormItem2 item) {
		return item != null
				&& item.isShown()
				&& rangesOverlap(item.startY - this.scrollPos,
						item.getVisibleHeight(), 0,
						this.getVisibleHeight());
	}

	private void navigate(final int n) {
		final FormItem2 focusedItem = this.getFocusedItem();
		final int selectedIndex = this.selectedIndex;
		int n2;
		if (this.cursorHidden) {
			n2 = step;
		} else if (focusedItem == null) {
			n2 = -1;
		} else {
			n2 = focusedItem.getNavigationTarget(n,
					this.getItemOffset(focusedItem),
					this.getVisibleHeight(), step);
		}
		FormItem2 itemAt = null;
		if (n2 < 0) {
			this.setSelectedIndex(this.findNavigationTarget(n));
			itemAt = this.getItemAt(this.selectedIndex);
			final int itemOffset = this.getItemOffset(itemAt);
			if (!this.isVisibleItem(focusedItem)
					|| (n == 1 && itemOffset < 0)
					|| (n == 6 && itemOffset + focusedItem.getVisibleHeight() >= this
							.getVisibleHeight())
					|| selectedIndex == this.selectedIndex) {
				n2 = step;
			}
		}
		if (n2 > 0) {
			this.scrollTo(this.scrollPos + ((n == 6) ? n2 : (-n2)));
		}
		if (selectedIndex != this.selectedIndex) {
			this.refresh();
		}
		if (ItemListScreen.forceShowFocusedItem && itemAt != null
				&& itemAt != focusedItem) {
			final int visibleHeight = itemAt.getVisibleHeight();
			final int limit = this.getVisibleHeight() - this.savedContentHeight;
			if (visibleHeight < limit) {
				final int itemOffset = this.getItemOffset(itemAt);
				final int n3;
				if ((n3 = itemOffset + visibleHeight) > limit) {
					this.scrollTo(this.scrollPos + n3 - limit);
				} else {
					if (itemOffset >= this.savedContentHeight) {
						return;
					}
					this.scrollTo(this.scrollPos + itemOffset - this.savedContentHeight);
				}
			}
		}
	}

	public final boolean handleKeyNavigation(final int n) {
		if (n == 6) {
			this.navigate(6);
		} else if (n == 1) {
			this.navigate(1);
		} else if (n == 5) {
			final FormItem2 itemAt;
			final FormItem2 itemAt2;
			if ((itemAt = this.getItemAt(this.selectedIndex)) != null
					&& (itemAt2 = this
							.getItemAt(this.findNavigationTarget(5))) != null
					&& itemAt != itemAt2
					&& itemAt.startY == itemAt2.startY) {
				this.navigate(5);
			}
		} else {
			if (n != 2) {
				return false;
			}
			final FormItem2 itemAt3;
			final FormItem2 itemAt4;
			if ((itemAt3 = this.getItemAt(this.selectedIndex)) != null
					&& (itemAt4 = this
							.getItemAt(this.findNavigationTarget(2))) != null
					&& itemAt3 != itemAt4
					&& itemAt3.startY == itemAt4.startY) {
				this.navigate(2);
			}
		}
		return true;
	}

	public static int clientHeight() {
		return screenHeight - getBaseWidth()
				- manager.getHeaderHeight();
	}

	public static int clientWidth() {
		return screenWidth - getExtraWidth();
	}

	private void paintItems(final Graphics graphics) {
		if (this.redrawRequested) {
			this.redrawRequested = false;
			this.pendingLayout = false;
			Throwable t;
			StringBuffer sb;
			String s;
			try {
				this.relayout();
			} catch (OutOfMemoryError outOfMemoryError) {
				t = outOfMemoryError;
				System.gc();
				sb = new StringBuffer();
				s = "TP1: ";
				MORANGE.log(sb.append(s).append(t).toString());
			} catch (Throwable t2) {
				t = t2;
				sb = new StringBuffer();
				s = "TP2: ";
				MORANGE.log(sb.append(s).append(t).toString());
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
			FormItem2 pinned = this.pinnedItem;
			this.pinnedItem = null;
			for (int i = 0; i < this.items.size(); ++i) {
				final Object element;
				if (!((element = this.items.elementAt(i)) instanceof FormItem2)) {
					continue;
				}
				final FormItem2 item = (FormItem2) element;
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
					inBox = !((BoxElement) item).isFlagSet();
				}
				if (!inBox && item.startY > scrollPos + visibleHeight
						|| item.startY + (item instanceof InputField ? ((InputField) item).openHeight
								: item.getVisibleHeight()) < scrollPos) {
					continue;
				}
				item.paint(graphics, 0, top, clipHeight, offset, false);
			}
			final FormItem2 focusedItem;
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
				final FormItem2 item;
				final int startY = (item = (FormItem2) this.fixedItems.elementAt(i)).startY;
				item.paint(graphics, 0, top, clipHeight, startY, item == focusedItem);
			}
			final FormItem2 pinnedItem;
			if ((pinnedItem = this.pinnedItem) != null) {
				pinnedItem.paint(graphics, 0, top + Math.max(0, pinnedItem.startY - this.scrollPos),
						clipHeight, 0, pinnedItem == focusedItem);
			}
			for (int j = 0; j < this.items.size(); ++j) {
				final FormItem2 item;
				if ((item = (FormItem2) this.items.elementAt(j)).absoluteXYMode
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

	private static boolean isShortcutMatch(final String s, final String str) {
		return !StringUtil.isEmpty(s) && s.length() + 1 == str.length()
				&& str.regionMatches(true, 1, s, 0, str.length() - 1);
	}

	private int indexOfName(final String s) {
		synchronized (this.items) {
			for (int i = 0; i < this.items.size(); ++i) {
				final FormItem2 item;
				if (isShortcutMatch((item = (FormItem2) this.items
						.elementAt(i)).getCaption(), s)
						|| isShortcutMatch(item.name, s)) {
					return i;
				}
			}
			return -1;
		}
	}

	public static void registerFilter(final String s, final UrlSchemeHandler handler) {
		if (StringUtil.isEmpty(s)) {
			return;
		}
		ItemListScreen.filters.put(s, handler);
	}

	public static UrlSchemeHandler findFilter(final String s) {
		if (s == null) {
			return null;
		}
		int index;
		if ((index = s.indexOf(":")) < 1) {
			return null;
		}
		final String substring = s.substring(0, index);
		return (UrlSchemeHandler) ItemListScreen.filters.get(substring);
	}

	public static void markFormDirty() {
		final Screen current;
		if ((current = manager.displayManager) instanceof FormPage) {
			((FormPage) current).controller.cancel();
			((FormPage) current).markDirty();
		}
	}

	public static boolean applyFilter(final String s) {
		final UrlSchemeHandler filter;
		if ((filter = findFilter(s)) == null) {
			return false;
		}
		markFormDirty();
		return filter.accept(s);
	}

	public final boolean jumpToAnchor(final String anotherString) {
		String s = null;
		int index;
		if ((index = anotherString.indexOf("#")) >= 0 && anotherString.length() > 1) {
			if (StringUtil.startsWith(this.getPageUrl(), anotherString
					.substring(0, index))) {
				s = anotherString.substring(index);
			} else {
				s = anotherString;
			}
		}
		int indexOfName;
		if (!StringUtil.isEmpty(s)
				&& (indexOfName = this.indexOfName(s)) >= 0) {
			this.focusIndex(indexOfName);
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
		this.addCommandWithListener(new StringBuffer().append(
				Localizer.translate("Select an action")).append("\n[")
				.append(title).append("]").toString(), null, vector, 0);
	}

	public final boolean handleButton(final CommandButton item) {
		if (item == null) {
			return false;
		}
		if (item.command != null) {
			this.getCommandListener().commandAction(item.command,
					(Displayable) manager.canvas);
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

	public final boolean fireItem(final FormItem2 item) {
		final ScriptRunner handler;
		if ((handler = getHandler(this.itemHandlers,
				item.name)) != null
				&& handler.fireItem(item)) {
			return true;
		}
		return false;
	}

	public final boolean handleItem(final FormItem2 item) {
		if (item instanceof CommandButton
				&& this.handleButton((CommandButton) item)) {
			return true;
		}
		return this.handleLink(item.attributes);
	}

	public boolean navigateTo(final FormItem2 item) {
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
		this.releaseMenu();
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
				this.resetMenu();
				started = true;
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

	private void addMenuCommands(final Vector vector,
			final Vector vector2) {
		if (vector2 == null || vector2.isEmpty()) {
			return;
		}
		vector2.removeElement(this.backCommand);
		synchronized (vector2) {
			for (int i = 0; i < vector2.size(); ++i) {
				insertCommandByPriority(vector,
						(Command) vector2.elementAt(i));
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

	public void onPointerPress(final int n, final int n2) {
		final ScriptRunner touchScript;
		if ((touchScript = this.touchScript) != null) {
			final int localY = n2 - this.getContentOffset();
			if (touchScript.dispatchTouch(1, n, localY, n, localY + this.scrollPos)) {
				return;
			}
		}
		this.refresh();
		ItemListScreen.scroller.setScrollTarget(this);
		ItemListScreen.scroller.onPointerPressed(n, n2);
	}

	public void onPointerDrag(final int n, final int n2) {
		final ScriptRunner touchScript;
		if ((touchScript = this.touchScript) != null) {
			final int localY = n2 - this.getContentOffset();
			if (touchScript.dispatchTouch(3, n, localY, n, localY + this.scrollPos)) {
				return;
			}
		}
		ItemListScreen.scroller.setScrollTarget(this);
		ItemListScreen.scroller.onPointerDragged(n, n2);
	}

	public void onPointerRelease(final int n, final int n2) {
		final ScriptRunner touchScript;
		if ((touchScript = this.touchScript) != null) {
			final int localY = n2 - this.getContentOffset();
			if (touchScript.dispatchTouch(2, n, localY, n, localY + this.scrollPos)) {
				return;
			}
		}
		this.refresh();
		ItemListScreen.scroller.setScrollTarget(this);
		ItemListScreen.scroller.onPointerReleased(n, n2);
	}

	public final void handleDrag(final int n, final int n2, final int n3) {
		if (this.cursorHidden) {
			return;
		}
		if (n2 > screenHeight - GameScreen.getBottomBarHeight()) {
			return;
		}
		final int contentY = n2 + this.scrollPos - this.getContentOffset();
		final FormItem2 pinnedItem;
		if ((pinnedItem = this.pinnedItem) != null
				&& this.tryHandleItem(pinnedItem, this.items
						.indexOf(pinnedItem), n, n2 - this.getContentOffset(),
						n2, n3)) {
			return;
		}
		final int contentOffset = this.getContentOffset();
		if (!this.hitItemsAt(n, n2 - contentOffset, n2, n3,
				true, false)
				&& !this.hitItemsAt(n, n2 - contentOffset, n2 - contentOffset, n3, false, true)) {
			this.hitItemsAt(n, contentY, n2, n3, false, false);
		}
	}

	private boolean tryHandleItem(final FormItem2 item, final int n,
			final int n2, final int n3, final int n4, final int n5) {
		if (!item.isActiveAt(n2, n3, n4)) {
			return false;
		}
		if ((n5 & 0x1) != 0 && item.isFocusable()) {
			this.setSelectedIndex(n);
			this.refresh();
		}
		if ((n5 & 0x2) != 0) {
			FormItem2 target = item;
			if (item instanceof ListRow) {
				final FormItem2 found;
				if ((found = ((ListRow) item)
						.createInstance(n2, n3, n4)) != null) {
					target = found;
				}
			}
			ItemListScreen.dispatcher.set(this, target);
			this.refresh();
			MORANGE.instance.display.callSerially(ItemListScreen.dispatcher);
		}
		return true;
	}

	private boolean hitItemsAt(final int n, final int n2,
			final int n3, final int n4, final boolean b,
			final boolean b2) {
		synchronized (this.items) {
			if (b) {
				for (int i = this.fixedItems.size() - 1; i >= 0; --i) {
					final FormItem2 item;
					if ((item = (FormItem2) this.fixedItems
							.elementAt(i)).isShown()
							&& this.tryHandleItem(item, i, n, n2, n3,
									n4)) {
						return true;
					}
				}
			} else {
				for (int j = this.items.size() - 1; j >= 0; --j) {
					final FormItem2 item;
					if ((item = (FormItem2) this.items.elementAt(j))
							.isShown()
							&& (!b2 || item.absoluteXYMode)
							&& (item.style & 0x400) == 0
							&& item.startY <= this.scrollPos
									+ this.getVisibleHeight()) {
						if (item.startY
								+ item.getVisibleHeight() < this.scrollPos
								&& !(item instanceof BoxElement)) {
							break;
						}
						if (this.tryHandleItem(item, j, n, n2, n3, n4)) {
							return true;
						}
					}
				}
			}
			return false;
		}
	}

	public void fireUrlItem(final FormItem2 item) {
		item.fireUrlAction();
	}

	public boolean handleKeyEvent(final int key) {
		final int mapKey = this.mapKey(key);
		final ScriptRunner keyScript;
		if ((keyScript = this.keyScript) != null
				&& keyScript.dispatchKey(key, mapKey,
						manager.canvas.getKeyName(key))) {
			return true;
		}
		boolean b = this.handleKeyNavigation(mapKey);
		if (!b && mapKey == 8) {
			if (this.cursorHidden) {
				this.cursorHidden = false;
				b = true;
				this.refresh();
			} else {
				final FormItem2 itemAt;
				if ((itemAt = this.getItemAt(this.selectedIndex)) != null
						&& this
								.isVisibleItem(this.getFocusedItem())) {
					this.fireUrlItem(itemAt);
					b = true;
				}
			}
		}
		return b;
	}

	public final void notifyLayoutChanged() {
		synchronized (this.items) {
			for (int i = 0; i < this.items.size(); ++i) {
				((FormItem2) this.items.elementAt(i)).onLayoutChanged();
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

	public void notifyStateChange(final FormItem2 item) {
		if (item == null) {
			return;
		}
		final ScriptRunner handler;
		if ((handler = getHandler(this.stateHandlers,
				item.name)) != null) {
			handler.fireStateChange(item);
		}
	}

	public void notifyInputFinished(final FormItem2 item) {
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
	public void onResult(final FormItem2 item) {
		this.setFocusedItem(item);
		this.notifyInputFinished(item);
	}

	// Whether a row marked removable (attribute 1) may be removed on click
	public boolean isRemovable(final FormItem2 item) {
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

	public final void removeRange(final int n, final int n2) {
		this.setSuspended(false);
		if (n2 > n && n >= 0) {
			synchronized (this.items) {
				this.awaitLayout();
				for (int i = n2 - n + 1; i > 0; --i) {
					final FormItem2 item;
					(item = (FormItem2) this.items.elementAt(n)).unregisterFromScreen();
					this.items.removeElementAt(n);
				}
			}
		}
		this.setSuspended(true);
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

	public final void scrollByFraction(final int n, final int n2) {
		this.scrollTo((n - this.getContentOffset() - n2)
				* this.contentHeight
				/ super.getScrollHeight());
	}

	public final void readProperty(final byte b, final byte[] array) {
		switch (b) {
		case 5: {
			this.flags = StreamUtil.readInt(array);
			break;
		}
		case 2: {
			this.setTitle(StringUtil.fromBytes(array));
			break;
		}
		case 12: {
			final Vector vector = new Vector();
			try {
				MenuCommand.readChildren(this,
						new ByteArrayInputStream(array), vector, -1000);
			} catch (Exception ex) {
				MORANGE.log(new StringBuffer().append(
						"SCPC: ").append(ex).toString());
			}
			if (!vector.isEmpty()) {
				vector.addElement(new MenuCommand(0, "-", 1,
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
			this.title2 = StringUtil.fromBytes(array);
			break;
		}
		case 13: {
			super.bgColor = StreamUtil.readInt(array);
			break;
		}
		case 14: {
			super.fgColor = StreamUtil.readInt(array);
			break;
		}
		case 15: {
			this.menuBarBgColor = StreamUtil.readInt(array);
			break;
		}
		case 16: {
			this.menuBarTextBgColor = StreamUtil.readInt(array);
			break;
		}
		case 17: {
			this.menuBgColor = StreamUtil.readInt(array);
			break;
		}
		case 18: {
			this.menuTextColor = StreamUtil.readInt(array);
			break;
		}
		case 6: {
			this.bgColor = StreamUtil.readInt(array);
			break;
		}
		case 3: {
			if (array != null) {
				this.setIcon(ImageLoader.createImage(array, 0,
						array.length));
				break;
			}
			break;
		}
		case 20: {
			this.payload = array;
			break;
		}
		case 7: {
			this.secondaryBgColor = StreamUtil.readInt(array);
			break;
		}
		case 8: {
			this.textColor = StreamUtil.readInt(array);
			break;
		}
		case 9: {
			this.label = StringUtil.fromBytes(array);
			break;
		}
		case 10: {
			this.hint = StringUtil.fromBytes(array);
			break;
		}
		case 11: {
			this.mode = StreamUtil.readInt(array);
			break;
		}
		case 21: {
			this.pushPort = StringUtil.fromBytes(array);
			break;
		}
		case 4: {
			this.setPageUrl(StringUtil.fromBytes(array));
			break;
		}
		case 22: {
			this.baseUrl = StringUtil.fromBytes(array);
			break;
		}
		case 23: {
			StringUtil.fromBytes(array);
			break;
		}
		case 19: {
			try {
				this.button = (CommandButton) FormItem2.readFrom(this,
						new ByteArrayInputStream(array));
				this.button.registerInScreen();
			} catch (Exception ex2) {
				MORANGE.log(new StringBuffer().append(
						"TRSK: ").append(ex2).toString());
			}
			break;
		}
		case 24: {
			StringUtil.fromBytes(array);
			break;
		}
		case 25: {
			StringUtil.fromBytes(array);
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

	public final void runInputScript(final String s) {
		final ScriptRunner inputScript;
		if ((inputScript = this.inputScript) != null) {
			inputScript.firePush(s);
		}
	}

	// Falls back to the handler registered under the empty name.
	public static ScriptRunner getHandler(final Hashtable hashtable,
			final String s) {
		if (hashtable == null) {
			return null;
		}
		ScriptRunner script;
		if ((script = (ScriptRunner) hashtable
				.get(StringUtil.orEmpty(s))) == null) {
			script = (ScriptRunner) hashtable.get("");
		}
		return script;
	}

	public final synchronized void registerItemHandler(final byte b,
			final ScriptRunner script, final String s) {
		Hashtable hashtable = null;
		switch (b) {
		case 10:
			if (this.inputHandlers == null
					&& script != null) {
				this.inputHandlers = new Hashtable();
			}
			hashtable = this.inputHandlers;
			break;
		case 5:
			if (this.stateHandlers == null
					&& script != null) {
				this.stateHandlers = new Hashtable();
			}
			hashtable = this.stateHandlers;
			break;
		case 2:
			if (this.itemHandlers == null
					&& script != null) {
				this.itemHandlers = new Hashtable();
			}
			hashtable = this.itemHandlers;
			break;
		case 4:
			if (this.unfocusHandlers == null
					&& script != null) {
				this.unfocusHandlers = new Hashtable();
			}
			hashtable = this.unfocusHandlers;
			break;
		case 3:
			if (this.focusHandlers == null
					&& script != null) {
				this.focusHandlers = new Hashtable();
			}
			hashtable = this.focusHandlers;
			break;
		}
		if (hashtable != null) {
			if (script == null) {
				hashtable.remove(s);
			} else {
				hashtable.put(s, script);
			}
		}
	}

	public final void registerHandler(final byte b, final ScriptRunner script) {
		switch (b) {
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

	public final void setStringProperty(final String s,
			final String s2) {
		if (StringUtil.equalsIgnoreCase("title", s,
				true)) {
			this.setTitle(s2);
			this.refresh();
		} else if (StringUtil.equalsIgnoreCase(
				"titleImage", s, true)) {
			final FormItem2 named;
			if ((named = this.getItemByName(s2)) instanceof ImageItem) {
				this.setIcon(((ImageItem) named).image);
				this.refresh();
			}
		} else if (StringUtil.equalsIgnoreCase(
				"titleBgColor", s, true)) {
			super.bgColor = StringUtil.parseInt(s2, 16, super.bgColor);
			this.refresh();
		} else if (StringUtil.equalsIgnoreCase(
				"titleTextColor", s, true)) {
			super.fgColor = StringUtil.parseInt(s2, 16, super.fgColor);
			this.refresh();
		} else if (StringUtil.equalsIgnoreCase(
				"menuBarBgColor", s, true)) {
			this.menuBarBgColor = StringUtil.parseInt(s2, 16, this.menuBarBgColor);
			this.refresh();
		} else if (StringUtil.equalsIgnoreCase(
				"menuBarTextBgColor", s, true)) {
			this.menuBarTextBgColor = StringUtil.parseInt(s2, 16, this.menuBarTextBgColor);
			this.refresh();
		} else if (StringUtil.equalsIgnoreCase(
				"menuBgColor", s, true)) {
			this.menuBgColor = StringUtil.parseInt(s2, 16, this.menuBgColor);
			this.refresh();
		} else if (StringUtil.equalsIgnoreCase(
				"menuTextColor", s, true)) {
			this.menuTextColor = StringUtil.parseInt(s2, 16, this.menuTextColor);
			this.refresh();
		} else if (StringUtil.equalsIgnoreCase(
				"bgColor", s, true)) {
			this.bgColor = StringUtil.parseInt(s2, 16, this.bgColor);
			this.refresh();
		} else if (StringUtil.equalsIgnoreCase(
				"pushPort", s, true)) {
			this.setPushPort(s2);
		}
	}

	public final String getStringProperty(final String s) {
		if (StringUtil.equalsIgnoreCase("title", s,
				true)) {
			return StringUtil.orEmpty(this.getTitle());
		}
		if (StringUtil.equalsIgnoreCase(
				"pushPort", s, true)) {
			return StringUtil.orEmpty(this.pushPort);
		}
		if (StringUtil.equalsIgnoreCase(
				"pageUrl", s, true)) {
			return StringUtil.orEmpty(this.getPageUrl());
		}
		return "";
	}

	public final void setIntProperty(final String s, final int flags) {
		if (StringUtil.equalsIgnoreCase("flags", s,
				true)) {
			this.flags = flags;
		} else if (StringUtil.equalsIgnoreCase(
				"runtimeFlags", s, true)) {
			this.runtimeFlags = flags;
		}
	}

	public final int getIntProperty(final String s) {
		if (StringUtil.equalsIgnoreCase("flags", s,
				true)) {
			return this.flags;
		}
		if (StringUtil.equalsIgnoreCase(
				"runtimeFlags", s, true)) {
			return this.runtimeFlags;
		}
		if (StringUtil.equalsIgnoreCase(
				"areAllImagesReady", s, true)) {
			int allImagesReady = 0;
			if (this.allImagesReady()) {
				allImagesReady = 1;
			} else {
				allImagesReady = 0;
			}
			return allImagesReady;
		}
		if (StringUtil.equalsIgnoreCase(
				"clientWidth", s, true)) {
			return clientWidth();
		}
		if (StringUtil.equalsIgnoreCase(
				"clientHeight", s, true)) {
			return clientHeight();
		}
		return 0;
	}

	public final boolean allImagesReady() {
		return allReady(this.items);
	}

	public static boolean allReady(final Vector vector) {
		synchronized (vector) {
			for (int i = 0; i < vector.size(); ++i) {
				if (!((FormItem2) vector.elementAt(i)).areAllImagesReady()) {
					return false;
				}
			}
			return true;
		}
	}
}
