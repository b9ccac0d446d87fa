package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class SelectList extends ItemListScreen {

	private Command selectAllCommand, selectNoneCommand, doneCommand;
	private ResultListener2 owner;
	private Vector selected;

	private boolean multiSelect;
	private TextBlock inputField;
	private boolean noSearch;
	private int maxSelect, matchCount = 0;
	private String filter;

	public SelectList(ResultListener2 owner, String title, Vector<ListItem> items,
					  boolean hasMenu, boolean multiOp, int pageLimit,
					  boolean saveMode, boolean noSearch) {
		this(owner, title, items, hasMenu, multiOp, pageLimit, saveMode,
				noSearch, -1);
	}

	public SelectList(ResultListener2 owner, String title, Vector<ListItem> items,
					  boolean hasMenu, boolean multiOp, int pageLimit,
					  boolean saveMode, boolean noSearch, int maxSelection) {
		setTitle(title);
		this.noSearch = noSearch;
		this.owner = owner;
		this.maxSelect = maxSelection;

		// Place Select All and Select None just before the reference command
		selectAllCommand = new MenuCommand("Select All", 1, referenceCommand.getPriority() - 101);
		selectNoneCommand = new MenuCommand("Select None", 1, referenceCommand.getPriority() - 100);
		doneCommand = saveMode ? cmdSave : cmdOk;

		// If there is no back handler, block back action on this screen
		if (hasMenu)
			backCommand = null;

		setBatching(false);

		if (noSearch) {
			multiSelect = false;
			addItem(new InputField(this, "", -1, true, (byte) 1)
					.setClosedState(true).setAttributes(6));

			for (int i = 0; i < items.size(); i++) {
				ListItem item = (ListItem) items.elementAt(i);
				GlossyUseItem item2 = new GlossyUseItem(this, item.getLabel(), 0);
				item2.setAutoBreak(false);
				item2.setListItem(item);
				item2.setSeparatorText("-");
				item2.setValueText(item.getLineText(0));
				addItem(item2);
			}
			addItem(new InputField(this, "", -1, true, (byte) 2));
			addItem(new InputField(this, "", -1, true, (byte) 1)
					.setClosedState(true)
					.setAttributes(2));
			// Add a textbox for showing the currently selected item
			addItem(inputField = new TextBlock(this, "", 4));
			addItem(new InputField(this, "", -1, true, (byte) 2));
		} else {
			multiSelect = multiOp;
			for (int i = 0; i < items.size(); i++) {
				ListItem item = (ListItem) items.elementAt(i);
				item.setOwner(this);
				item.selectable = multiOp;
				addItem(item);
			}
		}
		setBatching(true);
		super.pageLimit = pageLimit;
	}

	private void commitSelection() {
		selected = new Vector();
		if (multiSelect) {
			for (int i = 0; i < items.size(); i++) {
				ListItem item = (ListItem) items.elementAt(i);
				if (item != null && item.isSelectable())
					selected.addElement(item);
			}
		} else {
			FormItem2 item = getFocusedItem();
			selected.addElement((item instanceof ListItem) ?
					item : item.getData());
		}

		// If the previous form supports batch mode turn it off first
		Object prev = super.previous;
		if (prev instanceof ItemListScreen)
			((ItemListScreen) prev).setBatching(false);

		super.goBack();
		owner.onResults(selected);

		// Release any references to allow GC
		owner = null;
		super.reset();

		// Re-enable batching if the previous form supports it
		if (prev instanceof ItemListScreen)
			((ItemListScreen) prev).setBatching(true);
	}

	private void cancelSelection() {
		// If the owner supports batch mode turn it off first
		Object prev = owner;
		if (prev instanceof ItemListScreen)
			((ItemListScreen) prev).setBatching(false);

		super.goBack();

		// Release any references to allow GC
		owner = null;
		super.reset();

		// Re-enable batching if the owner supports it
		if (prev instanceof ItemListScreen)
			((ItemListScreen) prev).setBatching(true);
	}

	public final void goBack() {
		// If there is no back command, prevent the user from quitting without
		// selecting anything
		if (backCommand != null)
			cancelSelection();
	}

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

	public final boolean handleCommand(Command c, Displayable d) {
		if (c == doneCommand) {
			commitSelection();
			return true;
		}
		boolean select, result = false;
		if ((c == selectAllCommand) || (c == selectNoneCommand)) {
			select = (c == selectAllCommand);
			setBatching(false);
			synchronized (items) {
				for (int i = 0; i < items.size(); i++) {
					FormItem2 item = (FormItem2) items.elementAt(i);
					if (item instanceof ListItem)
						((ListItem) item).setSelected(select);
				}
			}
			setBatching(true);
			result = true;
		}
		return result;
	}

	public final boolean onItemChanged(FormItem2 item) {
		// Choosing an item closes the list with that selection
		commitSelection();
		return true;
	}

	public final void enforceLimit(FormItem2 item) {
		if (maxSelect <= 0) return;    // No limit
		if (!(item instanceof ListItem)) return;

		ListItem li = ((ListItem) item);
		if ((!li.selectable || !li.isSelectable())) return;

		// Now count how many items are selected so far
		int count = 0;
		synchronized (items) {
			for (int i = 0; i < items.size(); i++) {
				Object obj = items.elementAt(i);
				if ((obj instanceof ListItem) &&
						((ListItem) obj).selectable &&
						((ListItem) obj).isSelectable())
					count++;
			}
		}

		if (count > maxSelect) {
			// We exceeded the selection limit
			li.setSelected(false);
			addCommandWithFlags(StringUtil.replace(Localizer.translate(
					"You can only select up to %1 items."), "%1",
					String.valueOf(maxSelect)), 1);
		}
	}

	public final boolean isSelectable() {
		return true;
	}

	private static boolean matches(ListItem li, String filter) {
		return ((li.getLineCount() >= 1 && StringUtil.indexOf(li.getLineText(
				0), filter, 0) >= 0) || (li.getLineCount() >= 2 &&
				StringUtil.indexOf(li.getLineText(1), filter, 0) >= 0) ||
						StringUtil.indexOf(li.getSearchText(), filter, 0) >= 0);
	}

	public final void onFilterChanged(String filter) {
		this.filter = filter;
		setBatching(false);
		super.scrollOffset = 0;
		synchronized (items) {
			matchCount = 0;
			for (int i = 0; i < items.size(); i++) {
				Object obj = items.elementAt(i);
				if (obj instanceof ListItem) {
					boolean matched;
					if (matches((ListItem) obj, filter)) {
						matchCount++;
						matched = true;
					} else {
						matched = false;
					}
					((ListItem) obj).setMatched(matched);
				}
			}
		}
		if (!isItemVisible(getFocusedItem())) {
			setSelectedIndex(-1);
			setScrollPosition(0);
		}
		setBatching(true);
	}

	public final void onSelectionChanged() {
		FormItem2 item = getFocusedItem();
		if (item != null && inputField != null && item.getData() instanceof
				ListItem) {
			inputField.setText(((ListItem) item.getData()).getLineText(0));
			relayout();
		}
	}

	public final boolean hasScrollbar() {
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
			g.drawString(text, (g.getClipWidth() - font.stringWidth(text) -
					getExtraWidth()) / 2, (g.getClipHeight() - lineHeight -
					getContentOffset()) / 2, 0);
		}
	}

}
