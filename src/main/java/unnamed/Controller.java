package unnamed;

import Main.MORANGE;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

/**
 * Page controller: owns a FormPage, loads server pages into it through the web/app service (WebCodec),
 * keeps the back history and the busy state, and dispatches the server's answers (WebServiceClient).
 * Requests (WebCodec types; the server answers with the same type, or 10 with a message):
 * 1 page {String url, String baseUrl}, 2 form submit {byte[] FormPage.writeSubmit}, 3 cancel {String key},
 * 5 data {String pageUrl, String url, Integer respIndex} -> 5 {String url, byte[] data},
 * 11 script request {String name, String url, String body} -> 11 {String text},
 * 15 same request for a TextReceiver -> 15 {String name, String text},
 * 12 file-transfer chunk {String url, Vector args} -> 12 {Byte code, Integer size, byte[] data} or 14 {Byte code}.
 */
public final class Controller {
    /** service name -> Integer time (s) of its last session (WebServiceClient.onStart) */
    public static Hashtable sessionTimes = new Hashtable();
    /** page bytes by URL, kept while the controller has a session key */
    private static Hashtable pageCache = new Hashtable();
    /** controllers whose pages are stacked on top (create/destroy) */
    private static Vector stack = new Vector();

    public FormPage currentPage;
    /** modal overlay item; non-null while a popup is up */
    public TabBar overlay;
    public boolean showOverlay;
    /** load without showing the page or its loading bar */
    public boolean background;
    /** retry a failed HTTP request once */
    public boolean autoRetry;
    /** send the session key with HTTP requests */
    public boolean secureMode = true;
    /** HTTP endpoint; null = requests go over the socket */
    public String url;
    /** if null, page bytes are not kept */
    public String sessionKey;
    public boolean perfMonEnabled = true;
    /** record the back history */
    public boolean keepHistory = true;

    private DataSink sink;
    /** the page told about the tab (PageTab) this controller serves */
    public TabPage listener;
    private final Vector history = new Vector();
    private String pendingKey;
    private String pendingUrl;
    private byte lastType;
    private Vector lastArgs;
    private Object lastAttr;
    private boolean retried;
    private boolean busy;

    public Controller() {
        this.currentPage = new FormPage(this);
    }

    public final void attach(FormPage page) {
        this.currentPage = page;
        page.controller = this;
    }

    /** Makes the page this controller's visible page and repaints it. */
    public final void display(FormPage page) {
        FormPage old = this.currentPage;
        this.currentPage = page;
        if (old != page && old != null && old.isCurrent()) {
            page.navigate((byte) 0);
        }
        page.requestRedraw();
    }

    public final void setSink(DataSink sink) {
        this.sink = sink;
    }

    public final void setListener(TabPage listener) {
        this.listener = listener;
    }

    public final void setup(Vector commands, CommandListener listener, boolean isMain) {
        this.currentPage.setup(commands, listener, isMain);
    }

    private void send(byte type, Vector args, Object attr, String pageUrl) {
        String key = StreamUtil.newId();
        if (type <= 2) {
            this.pendingKey = key;
            this.lastType = type; // the page request, sent again by onResponse
            this.lastArgs = args;
            this.lastAttr = attr;
        }
        WebServiceClient.getInstance().registerPending(key, this);
        if (this.url != null) {
            WebServiceClient.postUpload(this.url, this.secureMode ? this.sessionKey : null, type, args, key, attr);
        } else {
            WebServiceClient.sendCommand(pageUrl, type, args, key, 0, attr, this.perfMonEnabled);
        }
    }

    /** Fetches url into target (once: bypass the page cache; noHistory: do not record the current page). */
    public final void load(String url, Object baseUrl, FormPage target, Object formData, boolean once, boolean noHistory) {
        if (StringUtil.isEmpty(url)) {
            return;
        }
        if (!noHistory && this.keepHistory && target == this.currentPage && !StringUtil.isEmpty(target.getPageUrl())
                && !url.equals(target.getPageUrl())) {
            this.history.addElement(target.getPageUrl());
        }
        this.retried = false;
        this.pendingUrl = url;
        target.setPageUrl(url);
        byte[] cached = once ? null : (byte[]) pageCache.get(url);
        if (cached != null) {
            this.handleBytesInternal(cached, target);
            return;
        }
        setLoading(true);
        Vector args = new Vector();
        if (formData instanceof byte[]) {
            args.addElement(formData);
            send((byte) 2, args, target, url);
        } else {
            args.addElement(url);
            args.addElement(baseUrl == null ? null : baseUrl.toString());
            send((byte) 1, args, target, url);
        }
    }

    /** Opens url as this controller's page. */
    public final void open(String label, String url, int mode, Object post) {
        if (label != null) {
            this.currentPage.setTitle(label);
        }
        load(url, null, this.currentPage, post, mode != 0, false);
    }

    /** Loads the URL the page was given (WebLinkHandler). */
    public final void start() {
        load(this.currentPage.getPageUrl(), null, this.currentPage, null, false, true);
    }

    /**
     * Follows a link of a page: a web link is loaded here (push: the current page goes to the history),
     * a registered scheme goes to its handler, any other scheme gets the "Select an action" menu.
     */
    public final boolean openLink(FormPage page, ItemInfo link, boolean push) {
        String target = link.url != null ? link.url : link.title;
        if (StringUtil.isEmpty(target)) {
            return false;
        }
        if (!StringUtil.startsWith(target, "http:") && !StringUtil.startsWith(target, "https:")) {
            if (ItemListScreen.applyFilter(target)) {
                return true;
            }
            if (target.indexOf(':') > 0) {
                page.showActionMenu(target);
                return true;
            }
        }
        load(page.resolveUrl(target), page.getPageUrl(), this.currentPage, null, true, !push);
        return true;
    }

    public final void requestSubmit(FormPage page) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            page.writeSubmit(out);
            load(page.getPageUrl(), null, page, out.toByteArray(), true, true);
        } catch (Exception e) {
            MORANGE.log("CS: " + e);
        }
    }

    public final void saveBytes(FormPage page, byte[] data) {
        if (data != null) {
            pageCache.put(page.getPageUrl(), data);
        }
    }

    /** Drops the cached bytes of the current page (Refresh). */
    public final void dropCachedPage() {
        pageCache.remove(this.currentPage.getPageUrl());
    }

    /** Reloads a page that lost its items. */
    public final void reloadCurrent() {
        load(this.currentPage.getPageUrl(), this.currentPage.baseUrl, this.currentPage, null, false, true);
    }

    /** Loads the page's missing images: first from the local caches, then from the server. */
    public final void loadImages(final FormPage page) {
        new Thread() {
            public final void run() {
                page.prefetch();
                Vector missing = new Vector();
                page.collectMissingUrls(missing, new Vector());
                if (missing.isEmpty()) {
                    page.runLoadScript();
                    return;
                }
                final int[] left = {missing.size()};
                for (int i = 0; i < missing.size(); i++) {
                    downloadImage(page.getPageUrl(), ((NamedCode) missing.elementAt(i)).name, 0, new DataListener() {
                        public final void onData(String url, byte[] data) {
                            Hashtable loaded = new Hashtable();
                            page.loadedUrls.put(url, url);
                            if (data != null) {
                                loaded.put(url, Image.createImage(data, 0, data.length));
                                page.setImages(loaded, null);
                                page.requestRedraw();
                            }
                            synchronized (left) {
                                if (--left[0] == 0) {
                                    page.runLoadScript();
                                }
                            }
                        }

                        public final boolean isReady() {
                            return false;
                        }
                    });
                }
            }
        }.start();
    }

    public final void downloadImage(String pageUrl, String url, int respIndex, DataListener listener) {
        Vector args = new Vector();
        args.addElement(pageUrl);
        args.addElement(url);
        args.addElement(new Integer(respIndex));
        send((byte) 5, args, listener, pageUrl);
    }

    /** Sends a scripted request; the answer goes to entry.action or entry.owner. */
    public final void execute(ScriptRequest entry) {
        Vector args = new Vector();
        args.addElement(entry.name);
        args.addElement(entry.url);
        args.addElement(entry.value);
        if (entry.action != null) {
            send((byte) 15, args, entry.action, entry.url);
        } else {
            send((byte) 11, args, entry, entry.url);
        }
    }

    /** Sends a file-transfer chunk request; the answer fills it and notifies its lock. */
    public final void enqueue(TransferRequest request) {
        Vector args = new Vector();
        args.addElement(request.url);
        args.addElement(request.args);
        send((byte) 12, args, request, request.url);
    }

    public final boolean isActive() {
        return this.pendingKey != null;
    }

    public final boolean isShowing() {
        return !this.background && this.currentPage.isCurrent();
    }

    public final boolean isBusy() {
        return this.busy;
    }

    public final boolean hasHistory() {
        return !this.history.isEmpty();
    }

    /** true: a page is loading; false: stop loading (cancel the request) or, when idle, go back. */
    public final void setLoading(boolean loading) {
        if (loading) {
            this.busy = true;
        } else if (this.busy || this.pendingKey != null) {
            cancel();
        } else {
            back(false);
        }
        this.currentPage.requestRedraw();
    }

    /** Cancels the page request in flight. */
    public final void cancel() {
        if (this.pendingKey != null) {
            Vector args = new Vector();
            args.addElement(this.pendingKey);
            WebServiceClient.getInstance().takePending(this.pendingKey);
            WebServiceClient.sendCommand(null, (byte) 3, args, null, 0, null, false);
        }
        this.pendingKey = null;
        this.busy = false;
    }

    /** Readies the controller for a new page: no request, no tab bar painted over the loading bar. */
    public final void prepare() {
        cancel();
        closeOverlays();
    }

    public final void reset() {
        prepare();
        this.history.removeAllElements();
    }

    /** Stops painting the tab bar over the loading bar; the tab bar (overlay) itself stays with its pages. */
    public final void closeOverlays() {
        this.showOverlay = false;
    }

    /** Shows the current page (mode as Screen.navigate), reloading it when asked. */
    public final void navigate(byte mode, boolean reload) {
        this.currentPage.navigate(mode);
        if (reload) {
            this.currentPage.reload(false, true);
        }
    }

    /** Back: stop loading, else the previous page of the history, else close. */
    public final void back(boolean reload) {
        if (this.busy) {
            cancel();
        } else if (!this.history.isEmpty()) {
            String previous = (String) this.history.lastElement();
            this.history.removeElementAt(this.history.size() - 1);
            load(previous, null, this.currentPage, null, reload, true);
        } else {
            close(true);
        }
    }

    /** Closes this controller's page; when showPrevious and it is on screen, returns to the screen under it. */
    public final void close(boolean showPrevious) {
        destroy(this);
        FormPage page = this.currentPage;
        if (showPrevious && page.isCurrent()) {
            if (page.previous instanceof Screen) {
                Screen.manager.show((Screen) page.previous, 2);
            } else {
                Screen.manager.showHome();
            }
        }
    }

    /** Opens a search box whose text filters the current page. */
    public final void openSearch() {
        new ChatTextBox(Localizer.translate("Search"), "", 100).setCallback(new SearchBox("", true));
    }

    // ---- answers (WebServiceClient.process, DownloadThread) ----

    public final void handleBytes(String id, byte[] data, FormPage page) {
        if (id == null || !id.equals(this.pendingKey)) {
            return;
        }
        this.pendingKey = null;
        handleBytesInternal(data, page == null ? this.currentPage : page);
    }

    private void handleBytesInternal(byte[] data, FormPage page) {
        this.busy = false;
        try {
            page.loadBytes(data, true);
        } catch (Exception e) {
            MORANGE.log("CB: " + e);
        }
        if (this.sink != null) {
            this.sink.receive(this, page, data);
        } else if (!this.background) {
            display(page);
        }
    }

    /** Form answer: name/value pairs put back into the page's fields. */
    public final void handleForm(String id, Vector values, FormPage page) {
        this.pendingKey = null;
        this.busy = false;
        if (page == null) {
            return;
        }
        for (int i = 0; i + 1 < values.size(); i += 2) {
            PageItem item = page.getItemByName((String) values.elementAt(i));
            if (item != null) {
                item.setStringProperty("value", (String) values.elementAt(i + 1));
            }
        }
        page.requestRedraw();
    }

    /** Message answer instead of a page. */
    public final void handleScreen(Vector values, Screen screen) {
        this.pendingKey = null;
        this.busy = false;
        if (screen != null && !values.isEmpty()) {
            screen.showMessageBox((String) values.firstElement(), 1);
        }
    }

    /** Data answer: pairs of url and bytes. */
    public final void handleData(Vector values, DataListener listener) {
        for (int i = 0; listener != null && i + 1 < values.size(); i += 2) {
            if (!listener.isReady()) {
                listener.onData((String) values.elementAt(i), (byte[]) values.elementAt(i + 1));
            }
        }
    }

    /** HTTP request failed (null, null): retry once if asked, else tell the sink. */
    public final void onResponse(HttpRequestEntry entry, byte[] body) {
        if (this.autoRetry && !this.retried && this.lastArgs != null) {
            this.retried = true;
            send(this.lastType, this.lastArgs, this.lastAttr, this.pendingUrl);
            return;
        }
        this.pendingKey = null;
        this.busy = false;
        if (this.sink != null) {
            this.sink.receive(this, null, null);
        }
    }

    /** Script request answer: the text goes to the script (respIndex = entry.responseIndex; -1 = the caller waits). */
    public static void handleScriptAnswer(Vector values, ScriptRequest entry) {
        if (entry == null) {
            return;
        }
        String text = values.isEmpty() ? "" : (String) values.firstElement();
        ScriptRunner owner = entry.owner;
        if (owner != null && entry.responseIndex == -1) {
            owner.state.strings[0] = text;
        } else if (owner != null && entry.responseIndex >= 0) {
            owner.jumpToEnd();
            owner.state.position = entry.responseIndex;
            owner.state.strings[0] = text;
            owner.run();
        }
        synchronized (entry) {
            entry.notifyAll();
        }
    }

    /** Transfer answer: {Byte code, Integer size, byte[] data}. */
    public static void handleTransferChunk(Vector values, TransferRequest request) {
        if (request == null) {
            return;
        }
        request.code = ((Byte) values.elementAt(0)).byteValue();
        if (values.size() > 2) {
            request.totalSize = ((Integer) values.elementAt(1)).intValue();
            request.data = (byte[]) values.elementAt(2);
        }
        synchronized (request.lock) {
            request.lock.notifyAll();
        }
    }

    /** Transfer refused or cancelled: {Byte code}. */
    public static void handleTransferRefused(Vector values, TransferRequest request) {
        if (request == null) {
            return;
        }
        request.code = values.isEmpty() ? (byte) 3 : ((Byte) values.elementAt(0)).byteValue();
        request.data = null;
        synchronized (request.lock) {
            request.lock.notifyAll();
        }
    }

    /** A new controller whose page is stacked on top; shown at once when onTop. */
    public static Controller create(boolean onTop) {
        Controller controller = new Controller();
        stack.addElement(controller);
        if (onTop) {
            controller.currentPage.goForward();
        }
        return controller;
    }

    public static void destroy(Controller controller) {
        controller.cancel();
        stack.removeElement(controller);
        WebLinkHandler.getInstance().removePage(controller);
        WebServiceClient.getInstance().dropPending(controller);
    }

    public static void openUrl(String url, boolean onTop) {
        create(onTop).open(null, url, 0, null);
    }
}
