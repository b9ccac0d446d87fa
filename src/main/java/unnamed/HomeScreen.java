package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public final class HomeScreen extends ItemListScreen implements StringCallback, DataSink, Refreshable
{
    private static HomeScreen instance;
    private Command refreshCommand;
    private Command settingsCommand;
    private Command logoutCommand;
    private Command exitCommand;
    private Vector commands;
    public Controller navigator;
    private boolean initialized;
    
    private HomeScreen() {
        super(Localizer.appName, null, false);
        this.initialized = false;
        this.refreshCommand = new MenuCommand("Refresh", 1, 9996);
        this.settingsCommand = new MenuCommand("Settings", 1, 19997);
        this.logoutCommand = new MenuCommand("Logout", 1, 19999);
        this.exitCommand = new MenuCommand("Exit", 1, 20000);
        NewsFeedScreen.getInstance();
        HomePageHandler.getInstance();
        (this.navigator = new Controller()).setSink(this);
        GameScreen.showScreen((Screen)this.navigator.currentPage);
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
        MORANGE.instance.addRefreshable((Refreshable)this);
    }
    
    public static synchronized HomeScreen getInstance() {
        if (HomeScreen.instance == null) {
            HomeScreen.instance = new HomeScreen();
        }
        return HomeScreen.instance;
    }
    
    @Override
    public final void commandAction(Command command, final Displayable displayable) {
        boolean b = false;
        if (command == this.refreshCommand) {
            this.reload(true);
            b = true;
        }
        if (command == this.settingsCommand) {
            ItemListScreen.applyFilter("mohomepage:ShowLocalSettings");
            b = true;
        }
        if (command == this.logoutCommand) {
            Screen.manager.displayManager.addCommandWithData(Localizer.translate("Confirm to logout?"), 12, this.logoutCommand, this);
            b = true;
        }
        else if (command == this.exitCommand) {
            Screen.manager.displayManager.addCommandWithData(Localizer.translate("Confirm to exit?"), 12, this.exitCommand, this);
            b = true;
        }
        else if (command instanceof MenuCommand) {
            final MenuCommand menuCommand = (MenuCommand)command;
            if (menuCommand.kind == 1 || menuCommand.kind == 2) {
                if (menuCommand.payload == this.logoutCommand) {
                    MORANGE.instance.logout();
                    MORANGE.showCurrentScreen();
                    b = true;
                }
                else if (menuCommand.payload == this.exitCommand) {
                    MORANGE.instance.destroyApp(true);
                    b = true;
                }
            }
        }
        if (!b) {
            Controller navigator;
            final FormItem firstForm;
            if ((firstForm = this.navigator.currentPage.getFirstForm()) != null) {
                navigator = firstForm.getOwner().controller;
            }
            else {
                navigator = this.navigator;
            }
            navigator.currentPage.commandAction(command, displayable);
        }
    }
    
    public final void refreshHome() {
        this.handleBack();
    }
    
    public final void unlockLayout() {
        this.navigator.navigate((byte)0, false);
    }
    
    public final void handleBack() {
        final boolean b = !MORANGE.instance.loggedIn && MORANGE.instance.connection.state == 0;
        if (b) {
            MORANGE.instance.startLogin();
            return;
        }
        this.unlockLayout();
    }
    
    private void ensureLoaded() {
        if (!this.initialized) {
            final FormItem firstForm;
            if ((firstForm = this.navigator.currentPage.getFirstForm()) != null) {
                firstForm.setSelectedIndex(Integer.parseInt(ConfigStore.getOrDefault("HLFI", "0")));
                if (this.navigator.currentPage.isCurrent() && Screen.manager.isActive()) {
                    firstForm.getOwner().navigate((byte)0);
                }
            }
            this.initialized = true;
        }
    }
    
    @Override
    public final void flush() {
    }
    
    @Override
    public final void receive(final Object o, final FormPage formPage, final byte[] array) {
        if (formPage != null) {
            GameScreen.showScreen((Screen)formPage);
        }
        if (array != null) {
            final String s = PageCacheIndex.writePage(HomePageHandler.homeUrl, array);
            PageCacheIndex.save(HomePageHandler.homeUrl, s);
            PersistentCache2.getInstance().addEntry(new ServiceKey(HomePageHandler.homeUrl, s));
        }
        if (formPage != null && formPage.getFirstForm() == null) {
            ((NewsFeedScreen)NewsFeedScreen.getInstance()).active = false;
            ((ChatListScreen)ChatListScreen.getInstance()).active = false;
            insertCommandByPriority(this.commands, this.refreshCommand);
        }
        if (formPage == null) {
            return;
        }
        this.ensureLoaded();
    }
    
    @Override
    public final void onText(final String filter) {
        NewsFeedScreen.getInstance().setFilter(filter);
    }
    
    public final void reload(final boolean b) {
        this.navigator.prepare();
        this.navigator.currentPage.setPageUrl(HomePageHandler.homeUrl);
        final FormPage currentForm = this.navigator.currentPage;
        final boolean b2 = b || ((ItemListScreen)this.navigator.currentPage).items.isEmpty();
        this.navigator.load(HomePageHandler.homeUrl, ((ItemListScreen)this.navigator.currentPage).baseUrl, currentForm, null, b2, b2);
    }
    
    @Override
    public final void onCancel() {
        this.reload(false);
        NewsFeedScreen.getInstance().ensureLoaded();
    }
    
    @Override
    public final void onFinish() {
        NewsFeedScreen.getInstance();
        this.navigator.open((String)null, HomePageHandler.homeUrl, 0, (String)null);
        this.navigator.display(this.navigator.currentPage);
    }
    
    public static void clearCache() {
        PageCacheIndex.clear(HomePageHandler.homeUrl);
    }
    
    public static void refreshData() {
        NewsFeedScreen.getInstance().refreshSaved();
    }
    
    public final void onReset2() {
        this.navigator.reset();
        NewsFeedScreen.getInstance().onPause2();
    }
    
    public final FormPage getActivePage() {
        final FormItem firstForm;
        if ((firstForm = this.navigator.currentPage.getFirstForm()) != null) {
            return firstForm.getOwner().controller.currentPage;
        }
        return this.navigator.currentPage;
    }
    
    public final FormItem getCurrentPage() {
        return this.navigator.currentPage.getFirstForm();
    }
    
    public final void onSave() {
        final FormItem firstForm;
        if ((firstForm = this.navigator.currentPage.getFirstForm()) != null) {
            ConfigStore.put("HLFI", String.valueOf(firstForm.selectedIndex));
        }
    }
}
