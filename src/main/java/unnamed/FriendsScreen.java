/*
 * Singleton page offering rows to add a friend, find people and add an IM account for each
 * registered service type. The content is rebuilt by buildPage on every goForward and navigate, so
 * the account rows follow the registry as it is at that moment. Selecting a row reaches
 * navigateTo: the add-friend row opens AddFriendScreen, and any other row passes its URL to
 * ItemListScreen.applyFilter. When the page is hosted in a PageTab, the tab's controller replaces
 * the page's own, and onFocus takes it again and starts the friend session connection if it is not
 * connected.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.CommandListener;

public final class FriendsScreen extends FormPage implements TabPage {
    private static FriendsScreen instance;
    private RowItem addFriendItem;
    private RowItem findPeopleItem;
    private PageTab navigator;

    /**
     * The constructor stores itself in instance; getInstance relies on that rather than on the
     * result of new.
     */
    private FriendsScreen() {
        super(new Controller());
        controller.attach(this);
        instance = this;
    }

    /**
     * Synchronized so that concurrent first calls create only one page.
     */
    public static synchronized FriendsScreen getInstance() {
        if (instance == null) {
            new FriendsScreen();
        }
        return instance;
    }

    public final void goForward() {
        buildPage();
        super.goForward();
    }

    public final void navigate(byte b) {
        buildPage();
        super.navigate(b);
    }

    private void buildPage() {
        RowItem item;
        byte minLines;

        // Compact screens give each row at least two text lines, other screens one.
        minLines = (byte) (Screen.manager.compact ? 2 : 1);

        // Layout is off for the whole rebuild and is switched back on only after the last row has
        // been added.
        enableLayout(false);

        reset();

        setTitle(ChatListScreen.getInstance().getTitle());

        addTextBlockWithMargin(Localizer.translate("Friends"), 0x187, ColorTheme.groupTitleText, 0xffffffff);

        addFriendItem = new RowItem(this);
        addFriendItem.setTitle(Localizer.translate("Add Friend"));
        addFriendItem.setImage(Icons.get(Icons.ADD_FRIEND));
        addFriendItem.minLines = minLines;
        addFriendItem.addAttributes(16);
        addFriendItem.setUrl("u");
        addItem(addFriendItem);

        findPeopleItem = new RowItem(this);
        findPeopleItem.setTitle(Localizer.translate("Find People"));
        findPeopleItem.setImage(Icons.get(Icons.searchIcon));
        findPeopleItem.minLines = minLines;
        findPeopleItem.addAttributes(16);
        findPeopleItem.setUrl("moapp:mochat:SearchForFriends");
        addItem(findPeopleItem);

        addTextBlockWithMargin(Localizer.translate("IM Accounts"), 0x187, ColorTheme.groupTitleText, 0xffffffff);

        Vector registry;
        // The registry vector is locked while iterating, so size and elementAt agree with each
        // other against changes made under the same lock.
        synchronized (registry = ImServiceType.getRegistry()) {
            for (int i = 0; i < registry.size(); ++i) {
                ImServiceType action = (ImServiceType) registry.elementAt(i);

                item = new RowItem(this);
                item.setTitle(action.label);
                item.setImage(action.largeIcon);
                item.minLines = minLines;
                item.addAttributes(16);
                // For example, service id 3 and icon width 16 give
                // "moapp:moim:AddAccount3?iconWidth=16".
                item.setUrl("moapp:moim:AddAccount" + new Byte(action.id).toString() + "?iconWidth=" + ImAccount.getIconWidth());
                addItem(item);
            }
        }

        enableLayout(true);
    }

    public final void goBack() {
        resetState();
    }

    /**
     * Always reports the selection as handled.
     */
    public final boolean navigateTo(PageItem item) {
        if (item == addFriendItem) {
            AddFriendScreen.getInstance().goForward();
        } else {
            ItemListScreen.applyFilter(item.getUrl());
        }

        return true;
    }

    /**
     * Besides taking the tab's controller, the tab is registered as ChatListScreen's pending
     * screen.
     */
    public final void attachTab(PageTab navigator) {
        setNavigator(navigator);
        ChatListScreen.getInstance().setPendingScreen(navigator);
    }

    public final void setNavigator(PageTab navigator) {
        this.navigator = navigator;
        this.controller = this.navigator.controller;
    }

    public final void setItems(Vector items, CommandListener listener, boolean b) {
        super.setup(items, listener, b);
    }

    /**
     * The items go both to this page and to ChatListScreen's local setup, keeping the two in step.
     */
    public final void setup(Vector items, CommandListener listener, boolean b) {
        setItems(items, listener, b);
        ChatListScreen.getInstance().setupLocal(items, listener, b);
    }

    public final void onFocus() {
        super.onFocus();

        if (!FriendSession.getInstance().connected) {
            FriendSession.getInstance().connect();
        }

        if (navigator != null) {
            controller = navigator.controller;
        }

        // The controller is navigated only when the page registered for ShowAllContacts is not
        // this one.
        FormPage slot = PageTab.find("moim:ShowAllContacts");
        if (slot != this) {
            controller.navigate((byte) 0, false);
        }
    }

    public final boolean isRefreshable() {
        return true;
    }

    /**
     * The refresh command is removed from the list even though isRefreshable returns true.
     */
    public final void addCommands(Vector out) {
        super.addCommands(out);
        out.removeElement(refreshCommand);
    }
}
