/*
 * Singleton root screen that hosts the home page in its own Controller and routes menu commands.
 * The constructor builds Refresh, Settings, Logout and Exit commands, adds the last three
 * according to application flags, and registers the screen with the application for refresh
 * callbacks. As the controller's sink, receive shows each loaded page, caches the downloaded bytes
 * under the home URL, and applies the saved tab selection once. Connection events drive reload,
 * reset and the first open. onSave and restoreTabSelection store and restore the selected tab
 * index under the "HLFI" config key.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public final class HomeScreen extends ItemListScreen implements SessionPlugin, DataSink, StateSaver
{
    /**
     * Created lazily by getInstance, which is synchronized so that concurrent first calls build
     * only one screen.
     */
    private static HomeScreen instance;
    private Command refreshCommand;
    private Command settingsCommand;
    private Command logoutCommand;
    private Command exitCommand;
    private Vector commands;
    public Controller navigator;
    /**
     * Set after the first restore attempt, whether or not a tab bar existed, so a saved index is
     * applied at most once per instance.
     */
    private boolean tabSelectionRestored;
    
    private HomeScreen() {
        super(Localizer.appName, null, false);
        this.tabSelectionRestored = false;
        this.refreshCommand = new MenuCommand("Refresh", 1, 9996);
        this.settingsCommand = new MenuCommand("Settings", 1, 19997);
        this.logoutCommand = new MenuCommand("Logout", 1, 19999);
        this.exitCommand = new MenuCommand("Exit", 1, 20000);
        // Results are discarded; these calls only ensure the news feed screen and the home page
        // handler exist before the controller is built.
        NewsFeedScreen.getInstance();
        HomePageHandler.getInstance();
        (this.navigator = new Controller()).setSink(this);
        GameScreen.showScreen(this.navigator.currentPage);
        this.commands = new Vector();
        if (MORANGE.instance.displayLocalSettings) {
            insertCommandByPriority(this.commands, this.settingsCommand);
        }
        if (!MORANGE.instance.noLogout) {
            insertCommandByPriority(this.commands, this.logoutCommand);
        }
        if (!MORANGE.instance.noExit) {
            insertCommandByPriority(this.commands, this.exitCommand);
        }
        this.navigator.setup(this.commands, this, true);
        MORANGE.instance.addRefreshable(this);
    }
    
    public static synchronized HomeScreen getInstance() {
        if (HomeScreen.instance == null) {
            HomeScreen.instance = new HomeScreen();
        }
        return HomeScreen.instance;
    }
    
    @Override
    public final void commandAction(Command command, final Displayable displayable) {
        boolean handled = false;
        if (command == this.refreshCommand) {
            this.reload(true);
            handled = true;
        }
        if (command == this.settingsCommand) {
            ItemListScreen.applyFilter("mohomepage:ShowLocalSettings");
            handled = true;
        }
        // Logout and Exit do not act directly; they open a confirm box that carries the command as
        // its payload and this screen as listener. The answer then arrives as a MenuCommand
        // handled in the branch below.
        if (command == this.logoutCommand) {
            Screen.manager.currentScreen.showConfirmBox(Localizer.translate("Confirm to logout?"), 12, this.logoutCommand, this);
            handled = true;
        }
        else if (command == this.exitCommand) {
            Screen.manager.currentScreen.showConfirmBox(Localizer.translate("Confirm to exit?"), 12, this.exitCommand, this);
            handled = true;
        }
        else if (command instanceof MenuCommand) {
            final MenuCommand menuCommand = (MenuCommand)command;
            // A confirmation answer of kind 1 or 2 whose payload is the logout or exit command
            // performs that action.
            if (menuCommand.kind == 1 || menuCommand.kind == 2) {
                if (menuCommand.payload == this.logoutCommand) {
                    MORANGE.instance.logout();
                    MORANGE.showCurrentScreen();
                    handled = true;
                }
                else if (menuCommand.payload == this.exitCommand) {
                    MORANGE.instance.destroyApp(true);
                    handled = true;
                }
            }
        }
        if (!handled) {
            // Unhandled commands go to the page the user actually sees: the current page of the
            // tab owner's controller when the home page has a tab bar, otherwise this screen's own
            // current page.
            Controller navigator;
            final TabBar firstForm;
            if ((firstForm = this.navigator.currentPage.getTabBar()) != null) {
                navigator = firstForm.getOwner().controller;
            }
            else {
                navigator = this.navigator;
            }
            navigator.currentPage.commandAction(command, displayable);
        }
    }
    
    public final void refreshHome() {
        this.showHomeOrLogin();
    }
    
    public final void showHomePage() {
        this.navigator.navigate((byte)0, false);
    }
    
    public final void showHomeOrLogin() {
        // Login starts only when the user is not logged in and the connection state is 0; in every
        // other case the home page is shown.
        final boolean needLogin = !MORANGE.instance.loggedIn && MORANGE.instance.connection.state == 0;
        if (needLogin) {
            MORANGE.instance.startLogin();
            return;
        }
        this.showHomePage();
    }
    
    private void restoreTabSelection() {
        if (!this.tabSelectionRestored) {
            final TabBar firstForm;
            if ((firstForm = this.navigator.currentPage.getTabBar()) != null) {
                // Uses index 0 when nothing was saved; a stored value that is not an integer makes
                // parseInt throw.
                firstForm.setSelectedIndex(Integer.parseInt(ConfigStore.getOrDefault("HLFI", "0")));
                // Navigation to the restored tab happens only when the page is on screen and the
                // manager is active; otherwise only the index is set.
                if (this.navigator.currentPage.isCurrent() && Screen.manager.isActive()) {
                    firstForm.getOwner().navigate((byte)0);
                }
            }
            this.tabSelectionRestored = true;
        }
    }
    
    @Override
    public final void flush() {
    }
    
    @Override
    public final void receive(final Object item, final FormPage formPage, final byte[] data) {
        if (formPage != null) {
            GameScreen.showScreen(formPage);
        }
        if (data != null) {
            // The returned store name links the home URL to the written data in both the page
            // cache index and the saved page list.
            final String store = PageCacheIndex.writePage(HomePageHandler.homeUrl, data);
            PageCacheIndex.save(HomePageHandler.homeUrl, store);
            SavedPageIndex.getInstance().addEntry(new PageStoreEntry(HomePageHandler.homeUrl, store));
        }
        // A home page without tabs turns off the news feed and chat screens and gains the Refresh
        // command.
        if (formPage != null && formPage.getTabBar() == null) {
            NewsFeedScreen.getInstance().active = false;
            ChatListScreen.getInstance().active = false;
            insertCommandByPriority(this.commands, this.refreshCommand);
        }
        // A call with only data and no page stops after caching, so tab selection is restored only
        // when a page arrives.
        if (formPage == null) {
            return;
        }
        this.restoreTabSelection();
    }
    
    @Override
    public final void onLogin(final String filter) {
        NewsFeedScreen.getInstance().setFilter(filter);
    }
    
    public final void reload(final boolean force) {
        this.navigator.prepare();
        this.navigator.currentPage.setPageUrl(HomePageHandler.homeUrl);
        final FormPage currentForm = this.navigator.currentPage;
        // The cache is bypassed when the reload is forced or the page has no items yet, so an
        // empty page always fetches fresh data.
        final boolean bypassCache = force || this.navigator.currentPage.items.isEmpty();
        this.navigator.load(HomePageHandler.homeUrl, this.navigator.currentPage.baseUrl, currentForm, null, bypassCache, bypassCache);
    }
    
    @Override
    public final void onConnected() {
        // Not forced, so a page that already has items may be served from cache.
        this.reload(false);
        NewsFeedScreen.getInstance().ensureLoaded();
    }
    
    @Override
    public final void onStart() {
        NewsFeedScreen.getInstance();
        this.navigator.open(null, HomePageHandler.homeUrl, 0, null);
        this.navigator.display(this.navigator.currentPage);
    }
    
    public static void clearCache() {
        PageCacheIndex.clear(HomePageHandler.homeUrl);
    }
    
    public static void refreshData() {
        NewsFeedScreen.getInstance().refreshSaved();
    }
    
    public final void onDisconnected() {
        this.navigator.reset();
        NewsFeedScreen.getInstance().resetController();
    }
    
    public final FormPage getActivePage() {
        final TabBar firstForm;
        if ((firstForm = this.navigator.currentPage.getTabBar()) != null) {
            // Same lookup as the command routing in commandAction, which keeps menu actions and
            // this getter pointed at the same page.
            return firstForm.getOwner().controller.currentPage;
        }
        return this.navigator.currentPage;
    }
    
    public final TabBar getTabBar() {
        return this.navigator.currentPage.getTabBar();
    }
    
    public final void onSave() {
        final TabBar firstForm;
        if ((firstForm = this.navigator.currentPage.getTabBar()) != null) {
            ConfigStore.put("HLFI", String.valueOf(firstForm.selectedIndex));
        }
    }
}
