/*
 * Runs the MIDlet. The constructor reads JAD properties into flags, loads the language tables from
 * /langdef.txt and builds a splash screen. The first startApp then calls run(), which restores
 * stored settings, picks a language (possibly waiting on a menu) and continues in buildClientInfo.
 * That method assembles the client-info string, starts the timers, registers the session plugins
 * and logs in with stored credentials. Session plugins are kept in a vector and told about login,
 * connection and disconnection, while suspend listeners hear the idle/active changes found by a
 * one-second timer. The class also serves "$:" setting keys, reading them in getSettingValue and
 * acting on them in accept, and answers type 13 server messages in handle() by scheduling
 * visibility reports.
 */
package Main;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.Logger;
import unnamed.Bootstrap;
import unnamed.PollTask;
import unnamed.StateSaver;
import unnamed.Encoder;
import unnamed.ChoiceItem;
import unnamed.LoginScreen;
import unnamed.WebServiceClient;
import unnamed.HomePageHandler;
import unnamed.AccountsScreen;
import unnamed.SnapshotSupport;
import unnamed.TabBar;
import unnamed.ConnectionManager;
import unnamed.WebLinkHandler;
import unnamed.Localizer;
import unnamed.PersistentCache;
import unnamed.PageCacheIndex;
import unnamed.PageTab;
import unnamed.SystemCodec;
import unnamed.UrlSchemeHandler;
import unnamed.RecordCache;
import unnamed.MenuCommand;
import unnamed.PageItem;
import unnamed.ConfigStore;
import unnamed.SmsSupport;
import unnamed.Icons;
import unnamed.SettingsScreen;
import unnamed.ItemListScreen;
import unnamed.BbMgrFactory;
import unnamed.FriendSession;
import unnamed.FileSupport;
import unnamed.PhoneBookScreen;
import unnamed.Screen;
import unnamed.SnapshotProvider;
import unnamed.JsonObject;
import unnamed.SuspendListener;
import unnamed.PlatformManager;
import unnamed.ElementHandler;
import unnamed.CanvasHost;
import unnamed.HomeScreen;
import unnamed.StringUtil;
import unnamed.SessionPlugin;
import unnamed.TimeFormat;
import unnamed.ImageCache;
import unnamed.StreamUtil;
import unnamed.IncomingSmsListener;
import unnamed.NetworkErrorScreen;

/**
 * MIDlet entry point: reads the JAD settings, starts the plugins, answers the "$:" settings keys and runs the app lifecycle.
 */
public class MORANGE extends MIDlet implements Runnable, UrlSchemeHandler, ElementHandler, IncomingSmsListener {

    /**
     * Set in the constructor; the static helpers (log, isOnline, appendDomain and others) reach
     * all state through it, so they need construction to have finished.
     */
    public static MORANGE instance;

    /**
     * Null until run() creates it; log() and showAlert() drop messages while it is null.
     */
    public Logger logger;

    public ConnectionManager connection;

    /**
     * Credentials of the current session, filled by verifyAndLogin or from the stored default
     * user; logout() sets both to null, and loginStored then treats them as empty.
     */
    public String username;

    public String password;

    public int mode;

    public Display display;

    /**
     * Set by the first startApp; later startApp calls are treated as resumes after pauseApp.
     */
    private boolean initialized = false;

    /**
     * Becomes true once startPlugins runs; login() checks the stored password only while it is
     * false, and logout() does nothing when it is false.
     */
    public boolean loggedIn;

    /**
     * Shared timer running the poll task, the one-second suspend check and the server-requested
     * status task.
     */
    public Timer timer;

    /**
     * Session plugins in registration order; addPlugin keeps them unique, and startPlugins,
     * pausePlugins and resumePlugins walk them in that order.
     */
    private Vector plugins;

    /**
     * Loaded in run() from ConfigStore keys and flipped by accept, which writes each one back as
     * "1" or "0".
     */
    public static boolean vibrationOn;

    public static boolean audioAlertOn;

    public static boolean flashOn;

    public static boolean bringToForeground;

    /**
     * When false on a device whose platform manager reports an automatic start, run() exits the
     * app at once.
     */
    public static boolean autoRun;

    /**
     * -1 means no language has been chosen yet; getLanguageCode treats any out-of-range value as
     * index 0.
     */
    public static int langIndex = -1;

    /**
     * Only an explicit "0" in the HashedPassword property turns this off.
     */
    public boolean hashedPassword = true;

    public boolean showPtr = true;

    public String domain = null;

    public boolean supportCamera = true;

    public String subVersion = null;

    public boolean numericUser = false;

    /**
     * Read from the KeepAlive property in base 10, with 600000 as the fallback passed to
     * StringUtil.parseInt.
     */
    public long keepAliveMillis;

    public int imageMaxSize = 400;

    /**
     * Space-separated "Name/value" tokens built once by buildClientInfo; setLanguage rewrites its
     * "Lang/" token in place.
     */
    public String clientInfo = null;

    /**
     * Mirrors most clientInfo values keyed by name; setLanguage updates "Lang" only if that key is
     * already present.
     */
    public JsonObject infoMap = new JsonObject();

    /**
     * Filled by buildClientInfo from the first non-empty source; imsi, imei and extraId, in that
     * order, feed the PI token.
     */
    public static String imei = null;

    public static String imsi = null;

    public static String extraId = null;

    public boolean hideEnabled = false;

    /**
     * From the DefaultOffline JAD flag; when set, the startup login performs only the local
     * password check.
     */
    public boolean defaultOffline = false;

    public boolean noImageShadow = false;

    public boolean debug = false;

    public boolean saveImage = true;

    public String usernamePrefix = null;

    public boolean capBackNoRefresh = false;

    public boolean bbForceDefaultApn = false;

    public boolean chatTabs = false;

    public boolean noExit = false;

    public boolean noMenuBar = false;

    public boolean noLogout = false;

    public boolean loginError = true;

    public boolean noAutoLogin = false;

    /**
     * SMS push port; when empty, run() skips both push registration and SMS listening.
     */
    public String pushRegPort = null;

    public boolean displayLocalSettings = false;

    public boolean displayAutoLogin = false;

    public boolean ignoreSimChanged = false;

    public String source = null;

    /**
     * When true, openPlatformUrl asks for confirmation before leaving the app; otherwise it
     * proceeds as if OK had been chosen.
     */
    public boolean externalLinkPrompt = true;

    public boolean sendClientInfo = true;

    /**
     * Parallel to volumeLabels and indexed by volumeIndex, so valid indexes are 0 to 4; index 2
     * plays at level 60 and shows "+++--".
     */
    public static final int[] volumeLevels = new int[] { 20, 40, 60, 80, 100 };

    public static final String[] volumeLabels = new String[] { "+----", "++---", "+++--", "++++-", "+++++" };

    /**
     * Restored from the VOLUME key in buildClientInfo with 4 as the fallback; it must stay within
     * 0..4 because playSound and getSettingValue index the arrays with it directly.
     */
    public int volumeIndex = 4;

    /**
     * Formatted time written by updateClock and buildClientInfo and returned for "$:CLOCK";
     * volatile so a value written on one thread is seen by readers on another.
     */
    public volatile String clock;

    /**
     * Scheduled every 30 seconds from buildClientInfo.
     */
    private PollTask pollTask;

    /**
     * Cached reading that only updateFreeMemory refreshes; ensureFreeMemory compares against it.
     */
    public long freeMemory;

    public static String className;

    /**
     * Platform manager from BbMgrFactory, null on devices without one; sound, display refresh,
     * suspend checks and visibility all branch on that null.
     */
    public static PlatformManager phone;

    /**
     * Set together with phoneReady when a platform manager exists; phoneMode makes run() skip the
     * record-store scan and makes startPlugins obtain FileSupport.
     */
    public static volatile boolean phoneMode = false;

    public static volatile boolean phoneReady = false;

    /**
     * Changed only through setSuspended, which fires listeners on actual transitions.
     */
    public volatile boolean suspended = false;

    /**
     * Also serves as the lock that serialises setSuspended with addListener.
     */
    private Vector stateListeners = new Vector();

    /**
     * Last visibility flag sent by postStatus; -1 matches neither 0 nor 1, so the first type 2
     * report always goes out.
     */
    private byte lastVisible = -1;

    public Screen splashScreen;

    /**
     * Players cached by resource name, so each sound is created once and then reused.
     */
    private Hashtable players = new Hashtable();

    /**
     * Plugins already started for lastUsername; the list is cleared when a different user logs in
     * so that they start again.
     */
    private Vector activePlugins = new Vector();

    private String lastUsername = null;

    /**
     * Bit set built in buildClientInfo and sent as the Caps token.
     */
    public static int capsFlags = 0;

    /**
     * Encoded device identifier added as the PI token; stays null when no identifier was found.
     */
    public static String piHash = null;

    /**
     * Held while the language menu shown at startup is open, and passed to its listener.
     */
    private Object langLock = new Object();

    /**
     * Set by bit 0 of a type 13 server message; enables the type 2 reports from startApp, pauseApp
     * and destroyApp.
     */
    private boolean reportVisibility = false;

    /**
     * Periodic type 3 reporter; handle() cancels the old task whenever a new interval arrives.
     */
    private TimerTask statusTask = null;

    /**
     * State savers whose onSave runs in saveState; the vector also serves as its own lock.
     */
    private Vector refreshables = new Vector();

    /**
     * Duplicates are ignored, so a listener hears each change once; adding waits while
     * setSuspended is notifying.
     */
    public final void addListener(SuspendListener listener) {
        synchronized (stateListeners) {
            if (!stateListeners.contains(listener)) {
                stateListeners.addElement(listener);
            }
        }
    }

    /**
     * Repeated values return early, so the one-second timer can call this every tick and listeners
     * fire only on transitions. Listeners run on the caller's thread while the list lock is held.
     */
    public final void setSuspended(boolean state) {
        synchronized (stateListeners) {
            if (state == this.suspended) {
                return;
            }
            log("M.SIDL: " + state);
            this.suspended = state;
            if (phone == null && state) {
                MORANGE.instance.display.flashBacklight(0);
            }
            for (int i = 0; i < stateListeners.size(); ++i) {
                SuspendListener cb = (SuspendListener) stateListeners.elementAt(i);
                cb.onSuspendChanged(state);
            }
        }
    }

    /**
     * Everything here runs before startApp: the JAD flags, the platform manager check and the
     * language tables must be in place because run() and buildClientInfo read them. The logger
     * does not exist yet, so log() calls made here are dropped.
     */
    public MORANGE() {
        if (this.initialized) {
            log("M.IS");
            return;
        }
        MORANGE.instance = this;
        this.loggedIn = false;
        this.username = "";
        this.password = "";
        this.initialized = false;
        ConfigStore.load();
        Icons.init();
        // Flags read with StringUtil.equal are off unless the property is exactly "1".
        // getPropertyOrDefault instead substitutes its default for a missing or empty property, so
        // a flag such as ShowPtr stays on unless it is set to something other than "1".
        this.source = MORANGE.instance.getAppProperty("Source");
        this.ignoreSimChanged = StringUtil.equal(this.getAppProperty("IgnoreSIMChanged"), "1");
        this.displayLocalSettings = StringUtil.equal(this.getAppProperty("DisplayLocalSettings"), "1");
        this.displayAutoLogin = StringUtil.equal(this.getAppProperty("DisplayAutoLogin"), "1");
        // Inverted test: the value stays true for a missing property or for any value other than
        // "0".
        this.hashedPassword = !StringUtil.equal(MORANGE.instance.getAppProperty("HashedPassword"), "0");
        this.domain = this.getAppProperty("Domain");
        // e.g. Domain "corp" is stored as "@corp", so appendDomain can concatenate it directly.
        if (!StringUtil.isEmpty(this.domain)) {
            this.domain = "@" + this.domain;
        }
        final boolean ptrKeepEmail = "1".equals(this.getAppProperty("PtrKeepEmail"));
        this.showPtr = this.getPropertyOrDefault("ShowPtr", "1").equals("1");
        this.keepAliveMillis = StringUtil.parseInt(super.getAppProperty("KeepAlive"), 10, 600000);
        final String wapPortalUrl = this.getAppProperty("WAPPortalUrl");
        final String wapPortalText = this.getAppProperty("WAPPortalText");
        final boolean addCredit = this.getPropertyOrDefault("AddCredit", "0").equals("1");
        final boolean showExp = this.getPropertyOrDefault("ShowExp", "0").equals("1");
        final boolean showStartHelp = this.getPropertyOrDefault("ShowStartHelp", "0").equals("1");
        final boolean showStartRegLater = this.getPropertyOrDefault("ShowStartRegLater", "1").equals("1");
        this.supportCamera = this.getPropertyOrDefault("SupportCamera", "1").equals("1");
        final String versionTag = this.getAppProperty("VerTag");
        this.subVersion = this.getPropertyOrDefault("SubV", "");
        final boolean upgradeAccount = this.getPropertyOrDefault("UpgradeAccount", "1").equals("1");
        this.numericUser = this.getPropertyOrDefault("NumericU", "0").equals("1");
        final boolean enableRecomm = this.getPropertyOrDefault("Recommend", "1").equals("1");
        final String bsu = this.getAppProperty("BSU");
        final boolean wapOnly = this.getPropertyOrDefault("WapOnly", "0").equals("1");
        final boolean internetOnly = this.getPropertyOrDefault("InternetOnly", "0").equals("1");
        final boolean noReg = StringUtil.equal(this.getAppProperty("NoReg"), "1");
        final boolean noAutoReg = StringUtil.equal(this.getAppProperty("NoAutoReg"), "1");
        final boolean fullScreenSplash = this.getPropertyOrDefault("FullScreenSplash", "0").equals("1");
        final boolean noApps = this.getPropertyOrDefault("NoApps", "0").equals("1");
        final boolean forceAlertBanner = this.getPropertyOrDefault("ForceAlertBanner", "0").equals("1");
        final boolean showGoOffline = this.getPropertyOrDefault("ShowGoOffline", "0").equals("1");
        final boolean hideDetailedSettings = this.getPropertyOrDefault("HideDetailedSettings", "0").equals("1");
        final boolean hideCameraSettings = this.getPropertyOrDefault("HideCameraSettings", "0").equals("1");
        final boolean hideAudioSettings = this.getPropertyOrDefault("HideAudioSettings", "0").equals("1");
        this.hideEnabled = this.getPropertyOrDefault("EnableHide", "0").equals("1");
        this.defaultOffline = this.getPropertyOrDefault("DefaultOffline", "0").equals("1");
        final boolean doNotShowOffline = this.getPropertyOrDefault("DoNotShowOffline", "0").equals("1");
        final boolean defaultUseProxy = this.getPropertyOrDefault("DefaultUseProxy", "1").equals("1");
        this.noImageShadow = this.getPropertyOrDefault("NoImageShadow", "0").equals("1");
        final boolean hideGoOnline = this.getPropertyOrDefault("HideGoOnline", "0").equals("1");
        final boolean noConnectionTypeBeforeLogin = this.getPropertyOrDefault("NoConnectionTypeBeforeLogin", "0").equals("1");
        final boolean needActivate = this.getPropertyOrDefault("NeedActivate", "0").equals("1");
        final boolean showOnlineSettings = this.getPropertyOrDefault("ShowOnlineSettings", "1").equals("1");
        final String vipUpgradeUrl = this.getAppProperty("VipUpgradeUrl");
        this.debug = this.getPropertyOrDefault("DEBUG", "0").equals("1");
        final boolean debugEx = this.getPropertyOrDefault("DEBUGEX", "0").equals("1");
        this.saveImage = this.getPropertyOrDefault("SaveImage", "1").equals("1");
        this.usernamePrefix = this.getAppProperty("UsernamePrefix");
        final boolean transientBannerOnly = this.getPropertyOrDefault("TransientBannerOnly", "0").equals("1");
        this.capBackNoRefresh = this.getPropertyOrDefault("CapBackNoRefresh", "0").equals("1");
        // IconSizeFactor must be a decimal integer; Integer.parseInt throws NumberFormatException
        // otherwise, and that exception leaves the constructor.
        final int iconSizeFactor = Integer.parseInt(this.getPropertyOrDefault("IconSizeFactor", "12"));
        this.bbForceDefaultApn = this.getPropertyOrDefault("BBForceDefaultApn", "0").equals("1");
        final String bbDefaultApn = MORANGE.instance.getAppProperty("BBDefaultApn");
        final String bbDefaultApnUserName = MORANGE.instance.getAppProperty("BBDefaultApnUserName");
        final String bbDefaultApnPassword = MORANGE.instance.getAppProperty("BBDefaultApnPassword");
        final String bbDefaultApnName = MORANGE.instance.getAppProperty("BBDefaultApnName");
        final String bbBrowserApn = MORANGE.instance.getAppProperty("BBBrowserApn");
        final String bbBrowserApnUserName = MORANGE.instance.getAppProperty("BBBrowserApnUserName");
        final String bbBrowserApnPassword = MORANGE.instance.getAppProperty("BBBrowserApnPassword");
        final String bbBrowserApnName = MORANGE.instance.getAppProperty("BBBrowserApnName");
        final boolean bbNoBis = MORANGE.instance.getPropertyOrDefault("BBNoBIS", "0").equals("1");
        this.chatTabs = this.getPropertyOrDefault("ChatTabs", "1").equals("1");
        this.noExit = this.getPropertyOrDefault("NoExit", "0").equals("1");
        this.noMenuBar = this.getPropertyOrDefault("NoMenuBar", "0").equals("1");
        this.noLogout = this.getPropertyOrDefault("NoLogout", "0").equals("1");
        this.loginError = this.getPropertyOrDefault("LoginError", "1").equals("1");
        this.pushRegPort = this.getPropertyOrDefault("PushRegPort", "");
        this.externalLinkPrompt = "1".equals(this.getPropertyOrDefault("ExternalLinkPrompt", "1"));
        MORANGE.className = this.getClass().getName();
        final PlatformManager displayCanvas = new PlatformManager();
        displayCanvas.initialize();
        // The connection is created next, and this object is registered as its receiver's handler
        // for type 13 messages, which handle() answers.
        this.display = Display.getDisplay(this);
        (this.connection = new ConnectionManager(this)).receiver.addHandler((byte)13, this);
        this.plugins = new Vector();
        this.pollTask = new PollTask();
        this.logger = null;
        this.timer = new Timer();
        // Registers this object for "$" and "native" targets in item lists; accept() recognises
        // the "$:" and "native:" prefixes.
        ItemListScreen.registerFilter("$", this);
        ItemListScreen.registerFilter("native", this);
        // With a platform manager present, icons are scaled up two steps, chat tabs are forced off
        // and both phone flags are set before anything reads them.
        MORANGE.phone = BbMgrFactory.getInstance();
        if (MORANGE.phone != null) {
            Icons.iconFactor += 2;
            MORANGE.phoneMode = true;
            MORANGE.phoneReady = true;
            this.chatTabs = false;
        }
        CanvasHost provider = null;
        try {
            provider = (CanvasHost)Class.forName("unnamed.GameCanvas").newInstance();
        }
        catch (Exception e) {}
        provider.setScreen(Screen.manager);
        // Each line of /langdef.txt that starts with LangKeys=, LangNames= or LangPrompts= becomes
        // a comma-split array, e.g. "LangKeys=en,fr" gives {"en","fr"}. A missing line leaves its
        // array null, which getLanguageCode, run() and getSettingValue each allow for.
        final Vector lines = StreamUtil.readLines("/langdef.txt");
        for (int i = 0; i < lines.size(); ++i) {
            final String line = (String)lines.elementAt(i);
            if (StringUtil.startsWith(line, "LangKeys=")) {
                MORANGE.langKeys = StringUtil.split(line.substring("LangKeys=".length()), ",");
            }
            else if (StringUtil.startsWith(line, "LangNames=")) {
                MORANGE.langNames = StringUtil.split(line.substring("LangNames=".length()), ",");
            }
            if (StringUtil.startsWith(line, "LangPrompts=")) {
                MORANGE.langPrompts = StringUtil.split(line.substring("LangPrompts=".length()), ",");
            }
        }
        // Splash screen showing a centered "Loading..." text with an Exit soft key
        this.splashScreen = new Screen() {
            // Captured at construction and rebuilt by updateTexts, so a later language change is
            // shown.
            public String text = Localizer.translate("Loading") + "...";

            public final void updateTexts() {
                text = Localizer.translate("Loading") + "...";
            }

            public final boolean handleKeyEvent(int key) {
                return false;
            }

            // Centres the text with x = (screenWidth - text width) / 2 and y = (screenHeight -
            // font height) / 2. On a 240x320 screen, an 80-pixel text in a 16-pixel font is drawn
            // at (80, 152); anchor 0 means top-left in MIDP.
            public final void paintContent(Graphics graphics) {
                String label = text;
                Font font = Icons.font;
                graphics.setColor(2236962);
                graphics.setFont(font);
                graphics.drawString(label, (screenWidth - font.stringWidth(label)) / 2, (screenHeight - font.getHeight()) / 2, 0);
            }

            // Clears previous after moving forward, so the splash screen keeps no link back to an
            // earlier screen; navigate does the same.
            public final void goForward() {
                super.goForward();
                previous = null;
            }

            public final void navigate(byte mode) {
                super.navigate(mode);
                previous = null;
            }

            public final String getRightSoftKeyLabel() {
                return Localizer.translate("Exit");
            }

            // Exit on the splash goes through destroyApp(true), which saves state and drops the
            // connection before notifyDestroyed.
            public final boolean onRightSoftKey() {
                MORANGE.instance.destroyApp(true);
                return true;
            }
        };
    }

    /**
     * Online means connection state 1; every other state value counts as offline.
     */
    public static boolean isOnline() {
        if (MORANGE.instance.connection.state == 1) {
            return true;
        }
        return false;
    }

    /**
     * Uses the cached freeMemory, so the collector runs only when the last reading was below the
     * threshold; e.g. a cached 50000 with minMemory 100000 triggers System.gc() and a fresh
     * reading.
     */
    public final void ensureFreeMemory(final int minMemory) {
        if (freeMemory < minMemory) {
            System.gc();
            updateFreeMemory();
        }
    }

    public final void updateFreeMemory() {
        freeMemory = StreamUtil.runtime.freeMemory();
    }

    public static void log(final String msg) {
        if (MORANGE.instance != null && MORANGE.instance.logger != null) {
            MORANGE.instance.logger.log(msg);
        }
    }

    /**
     * Like log(), this stays silent until run() has created the logger.
     */
    public static void showAlert(final String msg, final boolean system) {
        if (MORANGE.instance != null && MORANGE.instance.logger != null) {
            MORANGE.instance.logger.alert(msg);
        }
    }

    /**
     * Missing and empty properties both yield the default, so a JAD entry left blank behaves as if
     * it were absent.
     */
    public final String getPropertyOrDefault(final String name, final String defaultValue) {
        final String value = this.getAppProperty(name);
        if (StringUtil.isEmpty(value)) {
            return defaultValue;
        }
        return value;
    }

    /**
     * Returns null when System.getProperty throws, e.g. a SecurityException for a restricted key;
     * callers wrap the result with orDefault or orEmpty.
     */
    public static String getSystemProperty(final String name) {
        try {
            return StringUtil.orEmpty(System.getProperty(name));
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Sends a type 13 SystemCodec holding [type, flag] through sendCommand with command 18. Type 2
     * reports are skipped when the flag matches lastVisible, so two pauseApp calls in a row send
     * only one "0". lastVisible is updated for every type, so a type 3 report also counts toward
     * that check.
     */
    public final void postStatus(byte type, final boolean state) {
        byte flag = state ? ((byte)1) : 0;
        if (type == 2 && flag == lastVisible) {
            return;
        }
        lastVisible = flag;
        final Vector values = new Vector();
        values.addElement(new Byte(type));
        values.addElement(new Byte(flag));
        instance.connection.sendCommand(null, 18, 0, new SystemCodec().set((byte)13, values), null);
    }

    /**
     * The first call marks the app initialised, shows the splash screen and runs the whole startup
     * sequence on the calling thread. Later calls, after pauseApp, clear the suspended state,
     * bring the display back and report visibility if the server asked for it.
     */
    @Override
    public void startApp() {
        if (this.initialized) {
            this.setSuspended(false);
            this.refreshDisplay();
            if (this.reportVisibility) {
                this.postStatus((byte)2, true);
            }
        }
        else {
            this.initialized = true;
            this.splashScreen.goForward();
            this.run();
        }
    }

    /**
     * Empty names are ignored. A player is created once per name from the JAR resource and cached,
     * typed "audio/mpeg" for names ending in ".mp3" and "audio/amr" otherwise. Creation failures
     * are logged but not cached, so the next call tries again. Each play realizes the player,
     * applies volumeLevels[volumeIndex] when a VolumeControl exists, and starts it.
     */
    public final void playSound(final String fileName) {
        if (StringUtil.isEmpty(fileName)) {
            return;
        }
        Player player = (Player)this.players.get(fileName);
        if (player == null) {
            try {
                player = Manager.createPlayer(this.getClass().getResourceAsStream(fileName), fileName.endsWith(".mp3") ? "audio/mpeg" : "audio/amr");
                this.players.put(fileName, player);
            }
            catch (Exception ex) {
                log("M.PA1: " + ex + " " + fileName);
            }
        }
        if (player != null) {
            try {
                player.realize();
                final VolumeControl vc = (VolumeControl)player.getControl("VolumeControl");
                if (vc != null) {
                    vc.setLevel(MORANGE.volumeLevels[this.volumeIndex]);
                }
                player.start();
            }
            catch (Exception ex2) {
                log("M.PA2: " + ex2 + " " + fileName);
            }
        }
    }

    /**
     * Does nothing unless vibration, a backlight flash or an alert sound is requested. For a new
     * message on a device without a platform manager, a current screen that is not shown is re-set
     * first. delay is the vibration and flash duration in milliseconds; the sound plays only when
     * a name is given and no platform manager is present.
     */
    public final void notifyUser(final int delay, final boolean newMessage, final boolean vibe, final boolean light, final String alert) {
        if (vibe || !StringUtil.isEmpty(alert) || light) {
            final Displayable d;
            if (newMessage && MORANGE.phone == null && (d = this.display.getCurrent()) != null && !d.isShown()) {
                this.refreshDisplay();
            }
            if (vibe) {
                this.display.vibrate(delay);
            }
            if (light) {
                this.display.flashBacklight(delay);
            }
            if (StringUtil.isEmpty(alert)) {
                return;
            }
            if (MORANGE.phone != null) {
                return;
            }
            this.playSound(alert);
        }
    }

    /**
     * Marks the session logged in and starts each registered plugin not yet active for this user,
     * calling onLogin with the user name and then onStart. When the user name differs from the
     * previous call, the active list is cleared first, so after switching from user A to user B
     * every plugin gets onLogin and onStart again. Repeated calls for the same user start only
     * plugins added since.
     */
    public final synchronized void startPlugins() {
        if (MORANGE.phoneMode) {
            FileSupport.get();
        }
        this.loggedIn = true;
        final Vector snapshot = this.plugins;
        if (!StringUtil.equal(this.lastUsername, this.username)) {
            this.activePlugins.removeAllElements();
            this.lastUsername = this.username;
        }
        for (int i = 0; i < snapshot.size(); ++i) {
            final SessionPlugin plugin = (SessionPlugin)snapshot.elementAt(i);
            if (!this.activePlugins.contains(plugin)) {
                this.activePlugins.addElement(plugin);
                plugin.onLogin(this.username);
                // The timestamp is taken after onLogin, so the logged M.BOC time covers onStart
                // only.
                final long now = System.currentTimeMillis();
                plugin.onStart();
                log("M.BOC: " + i + " " + plugin + " " + (System.currentTimeMillis() - now));
            }
        }
    }

    /**
     * Calls onConnected on every registered plugin; loadStartupData calls this when the connection
     * is already online at startup.
     */
    public final synchronized void pausePlugins() {
        final long now = System.currentTimeMillis();
        final Vector snapshot = this.plugins;
        for (int i = 0; i < snapshot.size(); ++i) {
            final SessionPlugin plugin = (SessionPlugin)snapshot.elementAt(i);
            plugin.onConnected();
        }
    }

    /**
     * Calls onDisconnected on every registered plugin; dropConnection uses this when the
     * connection is idle and needs no disconnect or stop.
     */
    public final void resumePlugins() {
        final Vector snapshot = this.plugins;
        for (int i = 0; i < snapshot.size(); ++i) {
            final SessionPlugin plugin = (SessionPlugin)snapshot.elementAt(i);
            plugin.onDisconnected();
        }
    }

    /**
     * A configured Domain, already "@"-prefixed, is always appended, so "bob" becomes "bob@corp".
     * Without one, Localizer.emailDomain is added only to names that lack '@'.
     */
    public static String appendDomain(String username) {
        if (!StringUtil.isEmpty(MORANGE.instance.domain)) {
            username = username + MORANGE.instance.domain;
        }
        else if (username.indexOf('@') < 0) {
            username = username + Localizer.emailDomain;
        }
        return username;
    }

    /**
     * Starts from the user name with Localizer.emailDomain; the configured domain replaces it only
     * when a domain is set and ShowPtr is off.
     */
    public final String getFullUsername() {
        String value = StringUtil.appendSuffix(this.username, Localizer.emailDomain);
        if (!StringUtil.isEmpty(this.domain) && !MORANGE.instance.showPtr) {
            value = StringUtil.appendSuffix(this.username, this.domain);
        }
        return value;
    }

    /**
     * A pending network error page takes precedence over the login screen.
     */
    public final void startLogin() {
        if (showNetworkErrorPage()) {
            return;
        }
        new LoginScreen("", "").goForward();
    }

    /**
     * When NetworkErrorScreen.tryCreate() reports true, retry(false) is started and the true
     * result tells callers not to show their own screen.
     */
    public static boolean showNetworkErrorPage() {
        if (NetworkErrorScreen.tryCreate()) {
            NetworkErrorScreen.retry(false);
            return true;
        }
        return false;
    }

    /**
     * An idle connection only notifies the plugins. Otherwise a live session is disconnected
     * first, and the connection is stopped whether it was online or not.
     */
    public final void dropConnection() {
        if (this.connection.isIdle()) {
            this.resumePlugins();
            return;
        }
        if (isOnline()) {
            this.connection.disconnect();
        }
        this.connection.stop();
    }

    /**
     * Ignored when not logged in. Clears the in-memory credentials and the stored DEFAULT_USER so
     * the next start does not log in automatically. It then drops the connection and saves state
     * without terminating, which dismisses the progress box that saveState opens.
     */
    public final void logout() {
        if (!this.loggedIn) {
            return;
        }
        this.loggedIn = false;
        this.username = null;
        this.password = null;
        ConfigStore.put("DEFAULT_USER", "");
        this.dropConnection();
        this.saveState(false);
    }

    /**
     * In-memory credentials win. Otherwise the stored DEFAULT_USER and its "PASSWORDMD5_" entry
     * are used, and defaultUser is refreshed as a side effect. If either piece is missing, the
     * home or login screen is shown instead.
     */
    public final void loginStored(final boolean requestNetwork) {
        if (!StringUtil.isEmpty(this.username) && !StringUtil.isEmpty(this.password)) {
            this.login(this.username, this.password, requestNetwork);
            return;
        }
        this.defaultUser = ConfigStore.get("DEFAULT_USER");
        final String password = ConfigStore.get("PASSWORDMD5_" + this.defaultUser);
        if (!StringUtil.isEmpty(this.defaultUser) && !StringUtil.isEmpty(password)) {
            this.login(this.defaultUser, password, requestNetwork);
            return;
        }
        HomePageHandler.getInstance().showHomeOrLogin();
    }

    /**
     * Checks the password locally against the value stored under "PASSWORDMD5_" plus the user
     * name. On a mismatch, or when nothing is stored, it returns silently and no plugin starts. On
     * a match the credentials become current, the plugins start and the home or login screen is
     * shown.
     */
    private void verifyAndLogin(final String username, final String password) {
        final String storedPass = ConfigStore.get("PASSWORDMD5_" + username);
        if (!StringUtil.equal(storedPass, password)) {
            return;
        }
        MORANGE.instance.username = username;
        MORANGE.instance.password = password;
        this.startPlugins();
        HomePageHandler.getInstance().showHomeOrLogin();
    }

    /**
     * The stored-password check runs only while no login has succeeded yet. A network attempt is
     * made whenever requestNetwork is true, even when the local check failed.
     */
    public final void login(final String username, final String password, final boolean requestNetwork) {
        if (!this.loggedIn) {
            this.verifyAndLogin(username, password);
        }
        if (requestNetwork) {
            this.connection.setCredentials(username, password);
            this.connection.start();
        }
    }

    /**
     * Null and already-registered plugins are ignored; registration order is the order
     * startPlugins uses.
     */
    public final void addPlugin(final SessionPlugin plugin) {
        if (plugin == null) {
            return;
        }
        if (!this.plugins.contains(plugin)) {
            this.plugins.addElement(plugin);
        }
    }

    /**
     * Registers the five session plugins in a fixed order, logging each getInstance time as "1:"
     * to "5:". A stored BDFA of "1" overrides the BBForceDefaultApn JAD flag. If the connection is
     * already online, the plugins get onConnected at once.
     */
    private void loadStartupData() {
        long stamp = System.currentTimeMillis();
        this.addPlugin(WebServiceClient.getInstance());
        log("1: " + (System.currentTimeMillis() - stamp));
        if (this.bbForceDefaultApn && "1".equals(ConfigStore.get("BDFA"))) {
            this.bbForceDefaultApn = false;
        }
        stamp = System.currentTimeMillis();
        this.addPlugin((SessionPlugin) AccountsScreen.getInstance());
        log("2: " + (System.currentTimeMillis() - stamp));
        stamp = System.currentTimeMillis();
        this.addPlugin(FriendSession.getInstance());
        log("3: " + (System.currentTimeMillis() - stamp));
        stamp = System.currentTimeMillis();
        this.addPlugin(PhoneBookScreen.getInstance());
        log("4: " + (System.currentTimeMillis() - stamp));
        stamp = System.currentTimeMillis();
        this.addPlugin((SessionPlugin) HomeScreen.getInstance());
        log("5: " + (System.currentTimeMillis() - stamp));
        stamp = System.currentTimeMillis();
        if (isOnline()) {
            this.pausePlugins();
        }
    }

    /**
     * True only once the connection exists and reports state 1.
     */
    public final boolean isReady() {
        return this.connection != null && isOnline();
    }

    public final void updateClock() {
        this.clock = TimeFormat.formatTime(System.currentTimeMillis());
    }

    public static void showCurrentScreen() {
        HomePageHandler.showCurrentScreen();
    }

    /**
     * Falls back to "en" when there are no keys, and to the first key when langIndex is out of
     * range. With keys {"en","fr"}, langIndex -1 gives "en" and langIndex 1 gives "fr".
     */
    public static String getLanguageCode() {
        if (MORANGE.langKeys == null || MORANGE.langKeys.length == 0) {
            return "en";
        }
        int index = 0;
        if (MORANGE.langIndex >= 0 && MORANGE.langIndex < MORANGE.langKeys.length) {
            index = MORANGE.langIndex;
        }
        return MORANGE.langKeys[index];
    }

    /**
     * Returns false for the current index. Otherwise it stores the index and switches Localizer.
     * When the code changed, it rewrites the "Lang/" token of clientInfo and the "Lang" entry of
     * infoMap. It then persists LANG_IDX, reinitialises right-to-left layout and re-shows the
     * current screen. Moving from "en" to "fr" turns "Lang/en" into "Lang/fr" in clientInfo.
     */
    private static boolean setLanguage(final int index) {
        if (index == MORANGE.langIndex) {
            return false;
        }
        final String oldLang = getLanguageCode();
        MORANGE.langIndex = index;
        final String newLang = getLanguageCode();
        Localizer.setLanguage(newLang);
        if (!StringUtil.equal(oldLang, newLang) && !StringUtil.isEmpty(MORANGE.instance.clientInfo)) {
            MORANGE.instance.clientInfo = StringUtil.replace(MORANGE.instance.clientInfo, "Lang/" + oldLang, "Lang/" + newLang);
            if (MORANGE.instance.infoMap.hasKey("Lang")) {
                MORANGE.instance.infoMap.put("Lang", newLang);
            }
        }
        ConfigStore.put("LANG_IDX", String.valueOf(MORANGE.langIndex));
        PageItem.initRtl();
        Screen.manager.currentScreen.onShow();
        Screen.refresh();
        return true;
    }

    /**
     * Builds one command per entry in langPrompts, with the entry index as its value, plus a
     * Cancel command with 1000 when cancelling is allowed, and opens a choice box on the current
     * screen. The listener receives the lock, the commands, the restart flag and the callback;
     * run() passes a callback that continues startup.
     */
    private static void showLanguageMenu(final boolean allowCancel, final Object lock, final boolean restartNeeded, final Runnable callback) {
        final Vector commands = new Vector();
        for (int i = 0; i < MORANGE.langPrompts.length; ++i) {
            final String name = MORANGE.langPrompts[i];
            commands.addElement(new MenuCommand(0, name, 1, i, null).withCustomLabel(name));
        }
        if (allowCancel) {
            commands.addElement(new MenuCommand(4, "Cancel", 1, 1000, null));
        }
        final OptionChangeListener listener = new OptionChangeListener(lock, commands, restartNeeded, callback);
        Screen.manager.currentScreen.showChoiceBox("", listener, commands, 0);
    }

    /**
     * Keeps values from breaking the client-info format, whose tokens are space-separated and use
     * '/' between name and value; "My Phone/1.0" becomes "My_Phone-1.0".
     */
    public static String toSafeName(final String name) {
        return StringUtil.replace(StringUtil.replace(name, "/", "-"), " ", "_");
    }

    private static void registerSmsPush(final String port) {
        final String url = "sms://:" + port;
        final String owner = PushRegistry.getMIDlet(url);
        log("M.PRI1: " + owner + " " + url);
        if (!StringUtil.isEmpty(owner)) {
            try {
                final String[] urls = PushRegistry.listConnections(true);
                for (int i = 0; i < urls.length; ++i) {
                    log("M.PRI3: " + urls[i]);
                }
            }
            catch (Exception ex2) {
                log("M.PRI4: " + ex2);
            }
            return;
        }
        try {
            PushRegistry.registerConnection(url, MORANGE.className, "*");
        }
        catch (Exception ex) {
            log("M.PRI2: " + ex);
        }
    }

    /**
     * Incoming SMS text is only logged.
     */
    public final void onTextMessage(final String text, final String number) {
        log("M.OTSR: " + text + " " + number);
    }

    /**
     * Creates the logger, loads caches and the server list, registers SMS push and restores the
     * notification toggles, collecting stage timings to log later; devices with a platform manager
     * skip the record-store listing. A stored LANG_IDX, or missing prompts, picks the language by
     * index. Two or more prompts without a stored index show a menu and return, and startup
     * continues in buildClientInfo once its callback runs. A single prompt is selected directly.
     */
    public void run() {
        long stamp = System.currentTimeMillis();
        final Vector timings = new Vector();
        if (this.logger == null) {
            this.logger = new Logger();
        }
        timings.addElement("S-1: " + (System.currentTimeMillis() - stamp));
        stamp = System.currentTimeMillis();
        RecordCache.loadImageMap();
        timings.addElement("S-1.1: " + (System.currentTimeMillis() - stamp));
        if (!MORANGE.phoneMode) {
            final String[] stores = RecordStore.listRecordStores();
            timings.addElement("S-2: " + (System.currentTimeMillis() - stamp));
            stamp = System.currentTimeMillis();
            RecordCache.collectStoreNames(stores);
            timings.addElement("S-3: " + (System.currentTimeMillis() - stamp));
            stamp = System.currentTimeMillis();
            PersistentCache.storeKeys(stores);
            timings.addElement("S-4: " + (System.currentTimeMillis() - stamp));
            stamp = System.currentTimeMillis();
        }
        timings.addElement("S-5: " + (System.currentTimeMillis() - stamp));
        stamp = System.currentTimeMillis();
        ConnectionManager.loadServerList();
        timings.addElement("S-6: " + (System.currentTimeMillis() - stamp));
        stamp = System.currentTimeMillis();
        if (!StringUtil.isEmpty(this.pushRegPort)) {
            registerSmsPush(this.pushRegPort);
            if (SmsSupport.isSupported()) {
                SmsSupport.getProvider().listen(this.pushRegPort, this);
            }
        }
        timings.addElement("S1: " + (System.currentTimeMillis() - stamp));
        stamp = System.currentTimeMillis();
        MORANGE.vibrationOn = ConfigStore.getOrDefault("ENABLE_VIBRATION", "1").equals("1");
        MORANGE.audioAlertOn = ConfigStore.getOrDefault("ENABLE_AUDIO_ALERT", "1").equals("1");
        MORANGE.flashOn = ConfigStore.getOrDefault("FLASH_BACKLIGHT", "0").equals("1");
        MORANGE.bringToForeground = ConfigStore.getOrDefault("BRING_TO_FOREGROUND", "0").equals("1");
        MORANGE.autoRun = ConfigStore.getOrDefault("AUTO_RUN", "1").equals("1");
        // Exits at once when auto-run is off but the platform manager reports that the app was
        // started automatically.
        if (!MORANGE.autoRun && MORANGE.phone != null && MORANGE.phone.wasAutoStarted()) {
            this.destroyApp(true);
            return;
        }
        final String idx = ConfigStore.get("LANG_IDX");
        if (!StringUtil.isEmpty(idx) || MORANGE.langPrompts == null) {
            // The fallback of 0 means a missing or malformed stored index selects the first
            // language.
            MORANGE.langIndex = StringUtil.parseInt(idx, 10, 0);
            Localizer.setLanguage(getLanguageCode());
        }
        else if (MORANGE.langPrompts.length > 1) {
            // Startup continues once a language has been picked
            synchronized (this.langLock) {
                showLanguageMenu(false, this.langLock, false, new Runnable() {
                    public final void run() {
                        collectInfo(MORANGE.this, timings);
                    }
                });
            }
            return;
        }
        else if (MORANGE.langPrompts.length == 1) {
            setLanguage(0);
        }
        this.buildClientInfo(timings);
    }

    /**
     * Second half of startup. Builds clientInfo as the platform string followed by " Name/value"
     * tokens (JConf, JProf, Encoding, Locale, Lang, Caps, Morange, Domain, CBB or CJME, then
     * optional Source and PI), mirroring most values into infoMap. It then checks for a SIM
     * change, starts the timers, restores the volume and the default user, registers the plugins
     * and logs in.
     */
    private void buildClientInfo(final Vector timings) {
        long stamp = System.currentTimeMillis();
        new Bootstrap();
        PageItem.initRtl();
        NetworkErrorScreen.tryCreate();
        ImageCache.clearAll();
        timings.addElement("S2.0: " + (System.currentTimeMillis() - stamp));
        stamp = System.currentTimeMillis();
        timings.addElement("S2: " + (System.currentTimeMillis() - stamp));
        stamp = System.currentTimeMillis();
        // The platform name comes from the manager or from microedition.platform. If that is
        // empty, the model, name and software version are combined as "modelname/version".
        String platformInfo = toSafeName((MORANGE.phone == null) ? getSystemProperty("microedition.platform") : MORANGE.phone.getPlatformName());
        if (StringUtil.isEmpty(platformInfo)) {
            platformInfo = toSafeName(StringUtil.orEmpty(getSystemProperty("device.model"))) + toSafeName(StringUtil.orEmpty(getSystemProperty("device.name"))) + "/" + toSafeName(StringUtil.orEmpty(getSystemProperty("software.version")));
        }
        platformInfo = StringUtil.orDefault(platformInfo, "UnknownPlatform");
        String platformVersion = "";
        String platform;
        // Splits at the first '/': "Foo/2.1" gives platform "Foo" and version "2.1". A string
        // without '/', or one starting with it, is kept whole as the platform with an empty
        // version.
        final int index = platformInfo.indexOf("/");
        if (index <= 0) {
            platform = platformInfo;
        }
        else {
            platform = platformInfo.substring(0, index);
            platformVersion = platformInfo.substring(index + 1, platformInfo.length());
        }
        final StringBuffer sb = new StringBuffer();
        // Caps is rebuilt from zero. With back-refresh off, no pointer events and no local
        // settings it comes to 4+8+16+64+256+2048+4096 = 6492.
        MORANGE.capsFlags = 0;
        MORANGE.capsFlags |= (this.capBackNoRefresh ? 1 : 0);
        MORANGE.capsFlags |= 4;
        MORANGE.capsFlags |= 8;
        MORANGE.capsFlags |= 16;
        MORANGE.capsFlags |= 64;
        if (Screen.manager.pointerEvents) {
            MORANGE.capsFlags |= 128;
        }
        MORANGE.capsFlags |= 256;
        MORANGE.capsFlags |= 4096;
        MORANGE.capsFlags |= 2048;
        if (MORANGE.instance.displayLocalSettings) {
            MORANGE.capsFlags |= 1024;
        }
        sb.append(platformInfo);
        this.infoMap.put("PlatformName", platform);
        this.infoMap.put("PlatformVersion", platformVersion);
        final String jConf = toSafeName(StringUtil.orDefault(getSystemProperty("microedition.configuration"), "Unknown"));
        sb.append(' ').append("JConf").append('/').append(jConf);
        this.infoMap.put("JConf", jConf);
        final String jProf = toSafeName(StringUtil.orDefault(getSystemProperty("microedition.profiles"), "Unknown"));
        sb.append(' ').append("JProf").append('/').append(jProf);
        this.infoMap.put("JProf", jProf);
        final String encoding = toSafeName(StringUtil.orDefault(getSystemProperty("microedition.encoding"), "Unknown"));
        sb.append(' ').append("Encoding").append('/').append(encoding);
        this.infoMap.put("Encoding", encoding);
        final String locale = toSafeName(StringUtil.orDefault(getSystemProperty("microedition.locale"), "Unknown"));
        sb.append(' ').append("Locale").append('/').append(locale);
        this.infoMap.put("Locale", locale);
        final String lang = toSafeName(StringUtil.language);
        sb.append(' ').append("Lang").append('/').append(lang);
        this.infoMap.put("Lang", lang);
        sb.append(' ').append("Caps").append('/').append(MORANGE.capsFlags);
        this.infoMap.put("Caps", String.valueOf(MORANGE.capsFlags));
        final String version = toSafeName(Localizer.fullVersion);
        sb.append(' ').append("Morange").append('/').append(version);
        this.infoMap.put("ClientVersion", version);
        final String domain = toSafeName(MORANGE.instance.domain);
        sb.append(' ').append("Domain").append('/').append(domain);
        this.infoMap.put("Domain", domain);
        if (MORANGE.phone != null) {
            final String build = toSafeName(this.subVersion);
            sb.append(' ').append("CBB").append('/').append(build);
            this.infoMap.put("ClientBuild", build);
            this.infoMap.put("ClientType", "CBB");
            final String cbbp = Integer.toHexString(MORANGE.phone.getPlatformId());
            sb.append(' ').append("CBBP").append('/').append(cbbp);
            this.infoMap.put("CBBP", cbbp);
        }
        else {
            final String build = toSafeName(this.subVersion);
            sb.append(' ').append("CJME").append('/').append(build);
            this.infoMap.put("ClientBuild", build);
            this.infoMap.put("ClientType", "CJME");
        }
        // Source is appended as given, without toSafeName.
        if (!StringUtil.isEmpty(this.source)) {
            sb.append(' ').append("Source").append('/').append(this.source);
            this.infoMap.put("Source", this.source);
        }
        try {
            // The first non-empty value wins: the platform manager is tried first, then the system
            // properties in the listed order.
            MORANGE.imei = StringUtil.firstNonEmpty(new String[] { (MORANGE.phone == null) ? null : MORANGE.phone.getImei(), getSystemProperty("IMEI"), getSystemProperty("imei"), getSystemProperty("phone.imei"), getSystemProperty("com.nokia.IMEI"), getSystemProperty("com.nokia.imei"), getSystemProperty("com.nokia.mid.imei"), getSystemProperty("com.sonyericsson.imei"), getSystemProperty("com.samsung.imei"), getSystemProperty("com.siemens.imei"), getSystemProperty("com.motorola.IMEI") });
            MORANGE.imsi = StringUtil.firstNonEmpty(new String[] { (MORANGE.phone == null) ? null : MORANGE.phone.getImsi(), getSystemProperty("IMSI"), getSystemProperty("imsi"), getSystemProperty("phone.imsi"), getSystemProperty("com.nokia.IMSI"), getSystemProperty("com.nokia.imsi"), getSystemProperty("com.nokia.mid.imsi"), getSystemProperty("com.sonyericsson.imsi"), getSystemProperty("com.samsung.imsi"), getSystemProperty("com.siemens.imsi"), getSystemProperty("com.motorola.IMSI") });
            // IMSI is preferred over IMEI, then extraId.
            final String ident = StringUtil.firstNonEmpty(new String[] { MORANGE.imsi, MORANGE.imei, MORANGE.extraId });
            log("M.R.I: " + ident);
            if (!StringUtil.isEmpty(ident)) {
                String normalized = ident;
                int length = normalized.length();
                // Odd-length identifiers get "a" appended so the length is even; a 15-digit value
                // becomes 16 characters before encoding.
                if (length % 2 != 0) {
                    normalized += "a";
                    length = normalized.length();
                }
                int mid = length / 2;
                final String newIdent = normalized.substring(0, mid) + normalized.substring(mid, normalized.length());
                final Encoder encoder = new Encoder();
                final String hash = encoder.encode(newIdent);
                sb.append(' ').append("PI").append('/').append(hash);
                MORANGE.piHash = hash;
            }
            // LIMSI remembers the last IMSI seen, and the first run stores it. A different value,
            // including a missing IMSI after one was stored, clears DEFAULT_USER unless
            // IgnoreSIMChanged is set, and then the new value is stored.
            final String sim = ConfigStore.get("LIMSI");
            if (StringUtil.isEmpty(sim)) {
                if (!StringUtil.isEmpty(MORANGE.imsi)) {
                    ConfigStore.put("LIMSI", MORANGE.imsi);
                }
            }
            else if (!sim.equals(MORANGE.imsi)) {
                if (!MORANGE.instance.ignoreSimChanged) {
                    ConfigStore.put("DEFAULT_USER", "");
                }
                ConfigStore.put("LIMSI", MORANGE.imsi);
            }
        }
        catch (Exception ex) {
            // Any failure in identifier handling is logged, and clientInfo is still built from the
            // tokens gathered so far.
            log("M.PI: " + ex);
        }
        this.clientInfo = sb.toString();
        log("MUA: " + this.clientInfo);
        timings.addElement("S2: " + (System.currentTimeMillis() - stamp));
        stamp = System.currentTimeMillis();
        this.clock = TimeFormat.formatTime(System.currentTimeMillis());
        // Polling starts immediately and repeats every 30000 ms.
        this.timer.schedule(this.pollTask, 0L, 30000L);
        // Each second the app counts as suspended after 600000 ms (ten minutes) without input, or
        // while the platform manager says it is inactive; setSuspended ignores unchanged values.
        final TimerTask task = new TimerTask() {
            public final void run() {
                MORANGE.instance.setSuspended(System.currentTimeMillis() - Screen.manager.lastInputTime >= 600000L || (MORANGE.phone != null && !MORANGE.phone.isActive()));
            }
        };
        this.timer.schedule(task, 0L, 1000L);
        timings.addElement("S3: " + (System.currentTimeMillis() - stamp));
        stamp = System.currentTimeMillis();
        timings.addElement("S4: " + (System.currentTimeMillis() - stamp));
        stamp = System.currentTimeMillis();
        // Stage timings collected since run() began are logged here in order.
        for (int i = 0; i < timings.size(); ++i) {
            log((String) timings.elementAt(i));
        }
        log("S5: " + (System.currentTimeMillis() - stamp));
        stamp = System.currentTimeMillis();
        // Stored volume index, with 4 (the loudest) when absent.
        final String volume = ConfigStore.getOrDefault("VOLUME", "4");
        this.volumeIndex = StringUtil.parseInt(volume, 10, 4);
        this.logger.log("SA: " + TimeFormat.formatDate(System.currentTimeMillis(), true));
        this.logger.log("V: " + Localizer.version);
        log("S6: " + (System.currentTimeMillis() - stamp));
        stamp = System.currentTimeMillis();
        log("S7: " + (System.currentTimeMillis() - stamp));
        stamp = System.currentTimeMillis();
        // The stored default credentials become current before the plugins register, so
        // loginStored below logs in with them.
        this.defaultUser = ConfigStore.get("DEFAULT_USER");
        final String password = ConfigStore.get("PASSWORDMD5_" + this.defaultUser);
        log("S8: " + (System.currentTimeMillis() - stamp));
        stamp = System.currentTimeMillis();
        if (!StringUtil.isEmpty(this.defaultUser) && !StringUtil.isEmpty(password)) {
            MORANGE.instance.username = this.defaultUser;
            MORANGE.instance.password = password;
        }
        log("S9: " + (System.currentTimeMillis() - stamp));
        stamp = System.currentTimeMillis();
        this.loadStartupData();
        log("S11: " + (System.currentTimeMillis() - stamp));
        stamp = System.currentTimeMillis();
        log("S12: " + (System.currentTimeMillis() - stamp));
        stamp = System.currentTimeMillis();
        // With DefaultOffline set, only the local password check runs; otherwise a network login
        // starts too.
        this.loginStored(!this.defaultOffline);
        log("S13: " + (System.currentTimeMillis() - stamp));
        stamp = System.currentTimeMillis();
        log("S14: " + (System.currentTimeMillis() - stamp));
        stamp = System.currentTimeMillis();
        log("S15: " + (System.currentTimeMillis() - stamp));
        stamp = System.currentTimeMillis();
        log("S16: " + (System.currentTimeMillis() - stamp));
        stamp = System.currentTimeMillis();
    }

    /**
     * Marks the app suspended, reports invisibility if requested, releases the screen with
     * setCurrent(null) and tells the platform the MIDlet is paused.
     */
    @Override
    public void pauseApp() {
        this.setSuspended(true);
        if (this.reportVisibility) {
            this.postStatus((byte)2, false);
        }
        this.display.setCurrent((Displayable)null);
        this.notifyPaused();
    }

    /**
     * Handles type 13 messages, where values[0] is a flag byte and values[1] an interval in
     * seconds. Bit 0 turns the type 2 visibility reports on or off. Bit 1 with a positive interval
     * replaces any periodic task with one that sends type 3 reports. Flag 3 with interval 30
     * enables both and reports every 30000 ms; when bit 1 is clear, a task already scheduled keeps
     * running.
     */
    public final void handle(final SystemCodec data) {
        final int type = data.type;
        final Vector values = data.children;
        if (type == 13) {
            final byte flag = ((Byte)values.elementAt(0)).byteValue();
            final int interval = 1000 * ((Integer)values.elementAt(1)).intValue();
            this.reportVisibility = ((flag & 0x1) != 0x0);
            if ((flag & 0x2) != 0x0 && interval > 0) {
                if (this.statusTask != null) {
                    this.statusTask.cancel();
                }
                final TimerTask task = new TimerTask() {
                    public final void run() {
                        MORANGE.instance.postStatus((byte)3, isVisible());
                    }
                };
                // The first report comes one interval after scheduling, then one follows every
                // interval.
                MORANGE.instance.timer.schedule(this.statusTask = task, interval, interval);
            }
        }
    }

    /**
     * Without a platform manager, visible means the screen manager is shown; with one, it means
     * the manager reports the app in the foreground.
     */
    public static boolean isVisible() {
        if (MORANGE.phone == null) {
            return Screen.manager.isShown();
        }
        return MORANGE.phone.isForeground();
    }

    /**
     * Re-setting the current displayable asks the platform to bring it forward; a repaint follows
     * only when the manager needs one.
     */
    public final void refreshDisplay() {
        this.display.setCurrent(this.display.getCurrent());
        if (Screen.manager.needsRepaint()) {
            Screen.manager.refresh();
        }
    }

    /**
     * Duplicates are ignored, so each saver's onSave runs once per saveState.
     */
    public final void addRefreshable(final StateSaver refreshable) {
        synchronized (this.refreshables) {
            if (!this.refreshables.contains(refreshable)) {
                this.refreshables.addElement(refreshable);
            }
        }
    }

    /**
     * Batches every ConfigStore write between beginBatch and endBatch while a progress box is
     * shown; savers run in registration order under the list lock. On termination it also writes
     * IsRunning "0" and clears the image cache; otherwise it dismisses the progress box.
     */
    public final void saveState(final boolean terminating) {
        ConfigStore.beginBatch();
        Screen.manager.currentScreen.showProgressBox(Localizer.translate("Please wait") + "...");
        synchronized (this.refreshables) {
            for (int i = 0; i < this.refreshables.size(); ++i) {
                final StateSaver refreshable = (StateSaver)this.refreshables.elementAt(i);
                refreshable.onSave();
            }
        }
        if (terminating) {
            ConfigStore.put("IsRunning", "0");
            ImageCache.clearAll();
        }
        else {
            Screen.manager.currentScreen.dismissModalBox();
        }
        ConfigStore.endBatch();
    }

    /**
     * The order matters. The invisibility report goes through the connection and the state save
     * uses the screens, so both run before the connection is dropped. Page-cache records are then
     * cleaned against the current record-store list before notifyDestroyed.
     */
    public void destroyApp(final boolean unconditional) {
        if (this.reportVisibility) {
            this.postStatus((byte)2, false);
        }
        this.saveState(true);
        this.dropConnection();
        PageCacheIndex.cleanup(RecordStore.listRecordStores());
        this.notifyDestroyed();
    }

    public final String getSettingValue(final String path) {
        if (!StringUtil.startsWith(path, "$:")) {
            return path;
        }
        if ("$:VER".equals(path)) {
            return Localizer.fullVersion;
        }
        if ("$:AUTO_LOGIN".equals(path)) {
            // Auto-login counts as on when the stored default user matches the current user.
            if (StringUtil.equalsIgnoreCase(this.defaultUser, this.username, true)) {
                return "\u2713";
            }
            return "";
        }
        else {
            if ("$:PHONE_MODEL".equals(path)) {
                return StringUtil.orEmpty(getSystemProperty("microedition.platform"));
            }
            if ("$:CLOCK".equals(path)) {
                return this.clock;
            }
            if ("$:VOLUME".equals(path)) {
                // Label for the current volume index, e.g. index 4 gives "+++++".
                return MORANGE.volumeLabels[this.volumeIndex];
            }
            if ("$:VIBRATION".equals(path)) {
                if (MORANGE.vibrationOn) {
                    return "\u2713";
                }
                return "";
            }
            else if ("$:AUDIO_ALERT".equals(path)) {
                if (MORANGE.audioAlertOn) {
                    return "\u2713";
                }
                return "";
            }
            else if ("$:FLASH_BACKLIGHT".equals(path)) {
                if (MORANGE.flashOn) {
                    return "\u2713";
                }
                return "";
            }
            else if ("$:BRING_TO_FOREGROUND".equals(path)) {
                if (MORANGE.bringToForeground) {
                    return "\u2713";
                }
                return "";
            }
            else if ("$:CAMERA_RESOLUTION".equals(path)) {
                final SnapshotProvider provider = SnapshotSupport.getSnapshotProvider();
                if (provider == null) {
                    return "";
                }
                return provider.getResolution();
            }
            else if ("$:FONT_SIZE".equals(path)) {
                return SettingsScreen.fontSizeNames[Icons.fontSizeIndex];
            }
            else if ("$:IMAGE_QUALITY".equals(path)) {
                WebLinkHandler.getInstance();
                return WebLinkHandler.getQualityLabel();
            }
            else if ("$:AUTO_RUN".equals(path)) {
                if (MORANGE.phone != null) {
                    if (MORANGE.autoRun) {
                        return "\u2713";
                    }
                    return "";
                }
                else {
                    return path;
                }
            }
            else if ("$:LANG".equals(path)) {
                if ((MORANGE.langNames == null) || (MORANGE.langNames.length <= 1)) {
                    return path;
                }
                // An out-of-range language index falls back to the fixed "English" label.
                if (MORANGE.langIndex >= 0 && MORANGE.langIndex < MORANGE.langNames.length) {
                    return MORANGE.langNames[MORANGE.langIndex];
                }
                return "English";
            }
            else {
                return path;
            }
        }
    }

    /**
     * "native:" targets open the rest as a platform URL and always count as handled, even when
     * opening fails; other targets that do not start with "$:" are declined. "$:" keys toggle a
     * stored flag, open a choice menu or open the language menu, while "$:VER" and "$:PHONE_MODEL"
     * change nothing. Every "$:" target returns true and refreshes the current list screen.
     */
    public final boolean accept(final String target) {
        if (StringUtil.startsWith(target, "native:")) {
            try {
                openPlatformUrl(target.substring("native:".length()));
            }
            catch (Exception ex) {
                log("CM.OU: " + target + " " + ex);
            }
            return true;
        }
        if (!StringUtil.startsWith(target, "$:")) {
            return false;
        }
        final Screen current = Screen.manager.currentScreen;
        final ItemListScreen listScreen = (current instanceof ItemListScreen) ? ((ItemListScreen)current) : null;
        if (!"$:VER".equals(target)) {
            if ("$:AUTO_LOGIN".equals(target)) {
                // If the default user is already the current user it is cleared; otherwise the
                // current user becomes the default in lower case, so current "Alice" with default
                // "bob" stores "alice". DEFAULT_USER is what buildClientInfo and loginStored read
                // back.
                this.defaultUser = (StringUtil.equalsIgnoreCase(this.defaultUser, this.username, true) ? "" : this.username);
                if (!StringUtil.isEmpty(this.defaultUser)) {
                    this.defaultUser = this.defaultUser.toLowerCase();
                }
                ConfigStore.put("DEFAULT_USER", this.defaultUser);
            }
            else if (!"$:PHONE_MODEL".equals(target)) {
                if ("$:CLOCK".equals(target)) {
                    // Picker menus are tagged with their key and bound to SettingsScreen.instance
                    // before firing; clock, volume, font size and image quality all follow this
                    // pattern.
                    final ChoiceItem menu = SettingsScreen.buildClockMenu();
                    menu.setData("$:CLOCK");
                    menu.setScreen(SettingsScreen.instance);
                    menu.fireUrlAction();
                }
                else if ("$:VOLUME".equals(target)) {
                    final ChoiceItem menu = SettingsScreen.buildVolumeMenu();
                    menu.setData("$:VOLUME");
                    menu.setScreen(SettingsScreen.instance);
                    menu.fireUrlAction();
                }
                else if ("$:VIBRATION".equals(target)) {
                    // Each toggle writes "1" or "0" under the same key run() reads at startup, so
                    // the choice survives a restart.
                    MORANGE.vibrationOn = !MORANGE.vibrationOn;
                    ConfigStore.put("ENABLE_VIBRATION", MORANGE.vibrationOn ? "1" : "0");
                }
                else if ("$:AUDIO_ALERT".equals(target)) {
                    MORANGE.audioAlertOn = !MORANGE.audioAlertOn;
                    ConfigStore.put("ENABLE_AUDIO_ALERT", MORANGE.audioAlertOn ? "1" : "0");
                }
                else if ("$:FLASH_BACKLIGHT".equals(target)) {
                    MORANGE.flashOn = !MORANGE.flashOn;
                    ConfigStore.put("FLASH_BACKLIGHT", MORANGE.flashOn ? "1" : "0");
                }
                else if ("$:BRING_TO_FOREGROUND".equals(target)) {
                    MORANGE.bringToForeground = !MORANGE.bringToForeground;
                    ConfigStore.put("BRING_TO_FOREGROUND", MORANGE.bringToForeground ? "1" : "0");
                }
                else if ("$:CAMERA_RESOLUTION".equals(target)) {
                    final SnapshotProvider provider = SnapshotSupport.getSnapshotProvider();
                    if (provider == null) {
                        Screen.manager.currentScreen.showMessageBox(Localizer.translate("Your device does not support this function."), 0);
                    }
                    else if (provider != null) {
                        provider.chooseResolution();
                    }
                }
                else if ("$:FONT_SIZE".equals(target)) {
                    final ChoiceItem menu = SettingsScreen.buildFontSizeMenu();
                    menu.setData("$:FONT_SIZE");
                    menu.setScreen(SettingsScreen.instance);
                    menu.fireUrlAction();
                }
                else if ("$:IMAGE_QUALITY".equals(target)) {
                    WebLinkHandler.getInstance();
                    final ChoiceItem menu = WebLinkHandler.createQualityItem();
                    menu.setData("$:IMAGE_QUALITY");
                    menu.setScreen(SettingsScreen.instance);
                    menu.fireUrlAction();
                }
                else if ("$:AUTO_RUN".equals(target)) {
                    MORANGE.autoRun = !MORANGE.autoRun;
                    ConfigStore.put("AUTO_RUN", MORANGE.autoRun ? "1" : "0");
                }
                else if ("$:LANG".equals(target)) {
                    // From settings the language menu can be cancelled and uses a fresh lock,
                    // unlike the menu shown at startup.
                    showLanguageMenu(true, new Object(), true, null);
                }
            }
        }
        if (listScreen != null) {
            listScreen.refreshLayout();
        }
        return true;
    }

    /**
     * Clears cached images and reloads the current page of every home tab with both flags false;
     * without a tab bar only the images are cleared.
     */
    public static void clearImagesAndReloadHome() {
        ImageCache.clearImages();
        final TabBar currentPage = HomeScreen.getInstance().getTabBar();
        if (currentPage == null) {
            return;
        }
        for (int i = 0; i < currentPage.slots.size(); ++i) {
            final PageTab slot = (PageTab)currentPage.slots.elementAt(i);
            slot.controller.currentPage.reload(false, false);
        }
    }

    /**
     * Closes any modal box, then either asks for confirmation or, with ExternalLinkPrompt off,
     * runs the OK branch directly against the canvas. On OK, a true result from platformRequest
     * means under MIDP that the MIDlet must exit before the request is served, so the app is
     * destroyed. A false result pauses it on devices without a platform manager, and a failed
     * request shows an unsupported-function message.
     */
    public static void openPlatformUrl(final String url) {
        final Vector commands = new Vector();
        commands.addElement(ItemListScreen.cmdOk);
        commands.addElement(ItemListScreen.cmdCancel);
        final CommandListener callback = new CommandListener() {
            public final void commandAction(final Command cmd, final Displayable screen) {
                Screen.manager.currentScreen.closeModalBox();
                if (cmd == ItemListScreen.cmdOk) {
                    try {
                        final boolean result = MORANGE.instance.platformRequest(url);
                        MORANGE.log("M.PR: " + url + " " + result);
                        if (result) {
                            MORANGE.instance.destroyApp(true);
                        }
                        else if (MORANGE.phone == null) {
                            MORANGE.instance.pauseApp();
                        }
                        MORANGE.log("M.PR1: " + MORANGE.isVisible());
                    }
                    catch (Exception ex) {
                        MORANGE.log("M._PR: " + ex + " " + url);
                        Screen.manager.currentScreen.showMessageBox(Localizer.translate("Your device does not support this function."), 1);
                    }
                }
            }
        };
        Screen.manager.currentScreen.closeModalBox();
        if (MORANGE.instance.externalLinkPrompt) {
            Screen.manager.currentScreen.showChoiceBox(Localizer.translate("You are now leaving this application and Mobile Internet charges will be applied."), callback, commands, 0);
        }
        else {
            callback.commandAction(ItemListScreen.cmdOk, (Displayable)Screen.manager.canvas);
        }
    }

    /**
     * Public entry point for setLanguage; false means the index was already current.
     */
    public static boolean setLanguageIndex(final int idx) {
        return setLanguage(idx);
    }

    /**
     * Static bridge that lets the callback of the startup language menu resume startup in
     * buildClientInfo.
     */
    public static void collectInfo(final MORANGE owner, final Vector timings) {
        owner.buildClientInfo(timings);
    }

    /**
     * Parallel arrays from /langdef.txt indexed by langIndex, holding codes, display names and
     * menu prompts; each stays null when its line is missing.
     */
    private static String[] langKeys;

    private static String[] langNames;

    private static String[] langPrompts;

    /**
     * Stored auto-login user, refreshed from DEFAULT_USER by loginStored and buildClientInfo and
     * changed by the "$:AUTO_LOGIN" toggle.
     */
    public String defaultUser;

}
