/*
 * Shows a list of choices and hands the picked items to a SelectionListener. In search mode the
 * given RowItems are added directly, and onFilterChanged hides rows that do not match; in noSearch
 * mode each item is wrapped in a focusable TextBlock, and a text field shows the focused row. Done
 * or choosing an item commits and calls onResults; back cancels without calling it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class SelectList extends ItemListScreen {

	private Command selectAllCommand, selectNoneCommand, doneCommand;
	private SelectionListener owner;
	private Vector selected;

	private boolean multiSelect;
	/**
	 * Created only in noSearch mode; onSelectionChanged checks it for null.
	 */
	private TextBlock inputField;
	private boolean noSearch;
	/**
	 * maxSelect at or below 0 means no limit; matchCount is the number of rows matched by the last
	 * filter.
	 */
	private int maxSelect, matchCount = 0;
	private String filter;

	public SelectList(SelectionListener owner, String title, Vector items,
					  boolean noBack, boolean multiple, int initialIndex,
					  boolean saveMode, boolean noSearch) {
		this(owner, title, items, noBack, multiple, initialIndex, saveMode,
				noSearch, -1);
	}

	/**
	 * Example: cmdBack priority 200 gives Select All 99 and Select None 100, so Select All sorts
	 * first.
	 */
	public SelectList(SelectionListener owner, String title, Vector items,
					  boolean noBack, boolean multiple, int initialIndex,
					  boolean saveMode, boolean noSearch, int maxSelection) {
		setTitle(title);
		this.noSearch = noSearch;
		this.owner = owner;
		this.maxSelect = maxSelection;

		// Place Select All and Select None just before the reference command
		selectAllCommand = new MenuCommand("Select All", Command.SCREEN, cmdBack.getPriority() - 101);
		selectNoneCommand = new MenuCommand("Select None", Command.SCREEN, cmdBack.getPriority() - 100);
		doneCommand = saveMode ? cmdSave : cmdOk;

		// If there is no back handler, block back action on this screen
		if (noBack)
			backCommand = null;

		enableLayout(false);

		// multiSelect is forced off here; each TextBlock keeps its RowItem as data for
		// commitSelection and onSelectionChanged.
		if (noSearch) {
			multiSelect = false;
			addItem(new GroupBox(this, "", -1, true, (byte) 1)
					.setClosedState(true).setAttributes(6));

			for (int i = 0; i < items.size(); i++) {
				RowItem item = (RowItem) items.elementAt(i);
				TextBlock block = new TextBlock(this, item.getLabel(), 0);
				block.removeStyle(2);
				block.setData(item);
				block.setText(StringUtil.orEmpty(item.getLabel()) + "-" + item.getText(0));
				block.setUrl("select"); // focusable; choosing it commits (navigateTo)
				addItem(block);
			}
			addItem(new GroupBox(this, "", -1, true, (byte) 2));
			addItem(new GroupBox(this, "", -1, true, (byte) 1)
					.setClosedState(true)
					.setAttributes(2));
			// Add a textbox for showing the currently selected item
			addItem(inputField = new TextBlock(this, "", 4));
			addItem(new GroupBox(this, "", -1, true, (byte) 2));
		} else {
			multiSelect = multiple;
			for (int i = 0; i < items.size(); i++) {
				RowItem item = (RowItem) items.elementAt(i);
				item.setScreen(this);
				item.checkEnabled = multiple;
				addItem(item);
			}
		}
		enableLayout(true);
		super.pendingSelection = initialIndex;
	}

	/**
	 * Multi mode collects checked RowItems in list order; single mode takes the focused item, or
	 * its data for a wrapper TextBlock, and yields an empty vector when nothing is focused. The
	 * previous list's layout stays off through goBack, onResults and reset.
	 */
	private void commitSelection() {
		selected = new Vector();
		if (multiSelect) {
			for (int i = 0; i < items.size(); i++) {
				RowItem item = (RowItem) items.elementAt(i);
				if (item != null && item.isChecked())
					selected.addElement(item);
			}
		} else {
			PageItem item = getFocusedItem();
			if (item != null)
				selected.addElement((item instanceof RowItem) ?
						item : item.getData());
		}

		// If the previous form supports batch mode turn it off first
		Object prev = super.previous;
		if (prev instanceof ItemListScreen)
			((ItemListScreen) prev).enableLayout(false);

		// super.goBack bypasses this class's backCommand guard, so commits still work with noBack.
		super.goBack();
		owner.onResults(selected);

		// Release any references to allow GC
		owner = null;
		super.reset();

		// Re-enable batching if the previous form supports it
		if (prev instanceof ItemListScreen)
			((ItemListScreen) prev).enableLayout(true);
	}

	/**
	 * Unlike commitSelection, this checks the owner, not previous, and never calls onResults.
	 */
	private void cancelSelection() {
		// If the owner supports batch mode turn it off first
		Object prev = owner;
		if (prev instanceof ItemListScreen)
			((ItemListScreen) prev).enableLayout(false);

		super.goBack();

		// Release any references to allow GC
		owner = null;
		super.reset();

		// Re-enable batching if the owner supports it
		if (prev instanceof ItemListScreen)
			((ItemListScreen) prev).enableLayout(true);
	}

	public final void goBack() {
		// If there is no back command, prevent the user from quitting without
		// selecting anything
		if (backCommand != null)
			cancelSelection();
	}

	/**
	 * Done and the select commands appear only when the list has items.
	 */
	public final void addCommands(Vector v) {
		insertCommandByPriority(v, backCommand);
		if (!items.isEmpty()) {
			insertCommandByPriority(v, doneCommand);
			if (multiSelect) {
				insertCommandByPriority(v, selectAllCommand);
				insertCommandByPriority(v, selectNoneCommand);
			}
		}
	}

	/**
	 * Select All and Select None set every RowItem's check, hidden rows included, with layout off;
	 * other commands return false.
	 */
	public final boolean handleCommand(Command c, Displayable d) {
		if (c == doneCommand) {
			commitSelection();
			return true;
		}
		boolean select, result = false;
		if ((c == selectAllCommand) || (c == selectNoneCommand)) {
			select = (c == selectAllCommand);
			enableLayout(false);
			synchronized (items) {
				for (int i = 0; i < items.size(); i++) {
					PageItem item = (PageItem) items.elementAt(i);
					if (item instanceof RowItem)
						((RowItem) item).setChecked(select);
				}
			}
			enableLayout(true);
			result = true;
		}
		return result;
	}

	public final boolean navigateTo(PageItem item) {
		// Choosing an item closes the list with that selection
		commitSelection();
		return true;
	}

	/**
	 * Only a newly checked row is tested. Example: with maxSelect 3, a fourth check counts 4, so
	 * that row is unchecked and a message shows.
	 */
	public final void notifyStateChange(PageItem item) {
		if (maxSelect <= 0) return;    // No limit
		if (!(item instanceof RowItem)) return;

		RowItem li = ((RowItem) item);
		if ((!li.checkEnabled || !li.isChecked())) return;

		// Now count how many items are selected so far
		int count = 0;
		synchronized (items) {
			for (int i = 0; i < items.size(); i++) {
				Object obj = items.elementAt(i);
				if ((obj instanceof RowItem) &&
						((RowItem) obj).checkEnabled &&
						((RowItem) obj).isChecked())
					count++;
			}
		}

		if (count > maxSelect) {
			// We exceeded the selection limit
			li.setChecked(false);
			showMessageBox(StringUtil.replace(Localizer.translate(
					"You can only select up to %1 items."), "%1",
					String.valueOf(maxSelect)), 1);
		}
	}

	public final boolean isSelectable() {
		return true;
	}

	private static boolean matches(RowItem li, String filter) {
		return ((li.getMaxLines() >= 1 && StringUtil.indexOf(li.getText(
				0), filter, 0) >= 0) || (li.getMaxLines() >= 2 &&
				StringUtil.indexOf(li.getText(1), filter, 0) >= 0) ||
						StringUtil.indexOf(li.getFullText(), filter, 0) >= 0);
	}

	/**
	 * Stores the filter for the no-results hint, resets scroll and shows only matching RowItems,
	 * counting them; if the focused row is now hidden, selection and scroll reset.
	 */
	public final void onFilterChanged(String filter) {
		this.filter = filter;
		enableLayout(false);
		super.scrollPos = 0;
		synchronized (items) {
			matchCount = 0;
			for (int i = 0; i < items.size(); i++) {
				Object obj = items.elementAt(i);
				if (obj instanceof RowItem) {
					boolean matched;
					if (matches((RowItem) obj, filter)) {
						matchCount++;
						matched = true;
					} else {
						matched = false;
					}
					((RowItem) obj).setVisible(matched);
				}
			}
		}
		if (!isVisibleItem(getFocusedItem())) {
			setSelectedIndex(-1);
			setScrollPos(0);
		}
		enableLayout(true);
	}

	/**
	 * Acts only in noSearch mode, where inputField exists and the focused TextBlock carries a
	 * RowItem.
	 */
	public final void onSelectionChanged() {
		PageItem item = getFocusedItem();
		if (item != null && inputField != null && item.getData() instanceof
				RowItem) {
			inputField.setText(((RowItem) item.getData()).getText(0));
			relayout();
		}
	}

	public final boolean hasScrollbar() {
		// Example: 9 rows give no scrollbar; search mode with 10 or more does.
		return (!noSearch && items.size() >= 10);
	}

	public final void paintContent(Graphics g) {
		super.paintContent(g);

		// Show a hint when the filter matches nothing
		if (hasScrollbar() && !StringUtil.isEmpty(filter) &&
				!items.isEmpty() && matchCount == 0) {
			g.setColor(0xcccccc);
			g.setFont(font);
			String text = Localizer.translate("No results found");
			// Tied to hasScrollbar, so lists under 10 rows never show this hint; it is centred in
			// the clip after extra width, a line and the title offset.
			g.drawString(text, (g.getClipWidth() - font.stringWidth(text) -
					getExtraWidth()) / 2, (g.getClipHeight() - lineHeight -
					getContentOffset()) / 2, 0);
		}
	}

}
