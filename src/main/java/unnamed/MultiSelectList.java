/*
 * A form page that keeps LabeledItems sorted by mode, sets their visibility from a ListState
 * filter and builds its menu from its current state. While currentTarget is set the page works as
 * a picker: items are marked selected and the menu offers Select All and Select None. Otherwise it
 * offers New, Search and Open. A filter change runs through onFilterChanged, refreshItems and
 * updateItem. Activating an item calls onItemSelected, which by default fires the item's URL
 * action. All instances share one static Controller and one set of command objects.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public class MultiSelectList extends FormPage {
    /**
     * Shared by every instance; SEARCH's priority is set 100 below the back command's.
     */
    private static final Command
            OPEN        = new MenuCommand("Open", Command.ITEM, 1),
            NEW         = new MenuCommand("New", Command.SCREEN, 100),
            SELECT_ALL  = new MenuCommand("Select All", Command.SCREEN, 400),
            SELECT_NONE = new MenuCommand("Select None", Command.SCREEN, 500),
            SEARCH      = new MenuCommand("Search", Command.SCREEN, MultiSelectList.cmdBack.getPriority()-100);

    /**
     * Filter state, created on first use by getSelectionState and read by updateItem to decide
     * visibility.
     */
    public ListState selection;

    /**
     * Sort mode handed to StreamUtil.insertSorted.
     */
    public int mode;

    public Command openCommand;
    public Command newCommand;
    public Command searchCommand;
    public Command selectAllCommand;
    public Command selectNoneCommand;
    public Command backCommand;

    /**
     * While non-null the page is in picking mode; see getItemsList.
     */
    public Object currentTarget;

    static {
        new Object();
    }

    private static final Controller sharedController = new Controller();

    public MultiSelectList(String title, int mode) {
        super(sharedController);
        setTitle(title);
        this.selection = null;
        this.mode = mode;
        openCommand = OPEN;
        newCommand = NEW;
        searchCommand = SEARCH;
        selectAllCommand = SELECT_ALL;
        selectNoneCommand = SELECT_NONE;
        backCommand = MultiSelectList.cmdBack;
    }

    /**
     * Sets checkEnabled on every selectable item, skipping null entries, then redraws.
     */
    private void applySelection(boolean selected) {
        synchronized (items) {
            for (int i = 0; i < items.size(); ++i) {
                LabeledItem item;
                if ((item = (LabeledItem)items.elementAt(i)) != null) {
                    if (item.isSelectable()) {
                        item.checkEnabled = selected;
                    }
                }
            }
        }

        refresh();
    }

    public final void setCurrentTarget(Object o) {
        currentTarget = o;
        applySelection(true);
        refresh();
    }

    public final void clearCurrentTarget() {
        currentTarget = null;
        applySelection(false);
        // Besides clearing checkEnabled, also unchecks every selectable item through selectNone.
        selectNone();
        refresh();
    }

    public void commandAction(Command command, Displayable d) {
        // Any open modal box is closed first, and the parent class then gets the first chance to
        // handle the command.
        closeModalBox();

        if (handleCommand(command, d)) return;

        if (command == openCommand) {
            LabeledItem item;
            if ((item = getSelectedItem()) != null) {
                openItem(item);
            }
        } else if (command == backCommand) {
            goBack();
        } else if (command == newCommand) {
            createNew();
        } else if (command == selectAllCommand) {
            this.selectAll();
        } else if (command == selectNoneCommand) {
            this.selectNone();
        } else if (command == searchCommand) {
            controller.openSearch();
            return;
        } else if (command instanceof MenuCommand) {
            MenuCommand menuCommand;
            switch ((menuCommand = (MenuCommand)command).kind) {
                // Kind 4 cancels a modal box: the page is marked cancelled and any thread waiting
                // on the command's payload object is woken.
                case 4: {
                    dismissModalBox();
                    cancelled = true;

                    Object o;
                    if ((o = menuCommand.payload) != null) {
                        synchronized (o) {
                            o.notifyAll();
                        }
                    }
                }
                return;
            }
        }
    }

    public final Vector getItemsList() {
        Vector vector = super.getItemsList();

        insertCommandByPriority(vector, backCommand);

        // Picking mode offers Back, Select All and Select None; normal mode offers New, Search and
        // Open instead.
        if (currentTarget != null) {
            insertCommandByPriority(vector, backCommand);
            insertCommandByPriority(vector, selectAllCommand);
            insertCommandByPriority(vector, selectNoneCommand);
        } else {
            insertCommandByPriority(vector, newCommand);

            if (!items.isEmpty()) {
                insertCommandByPriority(vector, searchCommand);
            }

            // Search is withdrawn again whenever the page shows a scrollbar.
            if (this.hasScrollbar()) {
                vector.removeElement(searchCommand);
            }

            if (getSelectedItem() != null) {
                insertCommandByPriority(vector, openCommand);
            }
        }

        addCommands(vector);
        vector.removeElement(refreshCommand);
        return vector;
    }

    public void goBack() {
        super.leaveScreen();
        // Leaving the page also ends picking mode and unchecks all items.
        clearCurrentTarget();
    }

    public final void updateItem(LabeledItem i) {
        if (i == null) return;
        // An item is visible only while it matches the current ListState.
        i.setVisible(i.matches(selection));
    }

    public void addItem(LabeledItem i) {
        // Searches the whole list for the sorted position, starting at index 0.
        insertItem(i, 0);
    }

    public final void insertItem(LabeledItem i, int offset) {
        // Places the item in sorted order between offset and the last index, then applies the
        // filter to it.
        StreamUtil.insertSorted(items, i, mode, offset, items.size() - 1);
        updateItem(i);
    }

    public void refreshItems() {
        enableLayout(false);
        synchronized (items) {
            for (int i = 0; i < items.size(); ++i) {
                updateItem(itemAt(items, i));
            }
        }
        enableLayout(true);
    }

    public final void updateCommands() {
        if (isCurrent()) {
            refresh();
        }
    }

    public void onFocus() {
        updateCommands();
    }

    public final void reset() {
        super.reset();
    }

    public boolean removeItem(PageItem c) {
        boolean good = super.removeItem(c);
        updateCommands();
        return good;
    }

    public final LabeledItem getSelectedItem() {
        return (LabeledItem)super.getFocusedItem();
    }

    private static LabeledItem itemAt(Vector vec, int index) {
        return (LabeledItem)vec.elementAt(index);
    }

    /**
     * Returns target itself when the vector already holds it by equals. Otherwise returns the
     * first LabeledItem whose equals2 accepts it. Returns null for null or empty input or when
     * nothing matches.
     */
    public static Object findIn(Vector vector, Object target) {
        if (target == null || vector == null) return null;
        if (vector.isEmpty()) return null;
        if (vector.contains(target)) return target;

        synchronized (vector) {
            for (int i = 0; i < vector.size(); ++i) {
                LabeledItem item;
                if ((item = (LabeledItem)vector.elementAt(i)) != null) {
                    if (item.equals2(target)) return item;
                }
            }

            return null;
        }
    }
    public final Object findItem(Object target) { return findIn(this.items, target); }

    private void setItemsChecked(boolean checked) {
        synchronized (items) {
            for (int i = 0; i < items.size(); ++i) {
                LabeledItem item;
                if ((item = itemAt(items, i)) != null) {
                    if (item.isSelectable()) {
                        item.setChecked(checked);
                    }
                }
            }
        }
        refresh();
    }

    public final void selectAll() { setItemsChecked(true); }
    public final void selectNone() { setItemsChecked(false); }

    public final ListState getSelectionState() {
        if (selection == null) selection = new ListState();
        return selection;
    }

    public boolean isSelectable() {
        return true;
    }

    public final void onFilterChanged(String mask) {
        // An unchanged mask does nothing; a new one moves focus and scroll back to the top before
        // refiltering.
        if (StringUtil.equal(mask, getSelectionState().filter)) {
            return;
        }

        getSelectionState().filter = mask;

        setSelectedIndex(0);
        scrollPos = 0;
        refreshItems();
        updateCommands();
    }

    public final boolean navigateTo(PageItem c) {
        if (c == null) return false;

        if (c instanceof LabeledItem) {
            // LabeledItems are handled here; any other item falls back to the parent.
            onItemSelected((LabeledItem)c);
            return true;
        }

        return super.navigateTo(c);
    }

    /**
     * By default both the Open command and onItemSelected end here and fire the item's URL action.
     */
    public void openItem(LabeledItem item) { item.fireUrlAction(); }

    // "New" command; subclasses put their add action here
    public void createNew() {
    }
    public void onItemSelected(LabeledItem item) { openItem(item); }
}
