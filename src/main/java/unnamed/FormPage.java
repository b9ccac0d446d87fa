/*
 * Renders a page that arrives as a binary stream and handles its navigation, images and form
 * submits. load reads a header into the page, then parses items into the list; a hidden row
 * collects the items that follow as its sub-items, and a TabBar ends parsing. loadBytes wraps load
 * with memory checks, layout suspension, caching through the controller, and starting the page
 * script thread. Images are handled in passes: collectMissingUrls and prefetch gather URLs of
 * items lacking images, and setImages writes the found images back into rows, image items and tab
 * bars. navigateTo records submit state, which writeSubmit serializes and then clears.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FormPage extends ItemListScreen {
    /**
     * Lower numbers rank first in MIDP. Home and the separator are derived from cmdBack's priority
     * so that Home sorts just before the separator and both come before Back, whatever Back's
     * priority is.
     */
    public static final Command refreshCommand = new MenuCommand("Refresh", Command.SCREEN, 1);
    public static final Command exitCommand = new MenuCommand("Exit", Command.SCREEN, 10000);
    public static final Command homeCommand = new MenuCommand("Home Screen", Command.SCREEN, cmdBack.getPriority() - 101);
    public static final Command separatorCommand = new MenuCommand("-", Command.SCREEN, cmdBack.getPriority() - 100);

    public Controller controller;
    private Object lock = new Object();
    /**
     * Set by markDirty and cleared only after a loadBytes with deferMedia. onFocus reloads the
     * page when this is set and the item list is empty.
     */
    private boolean pageDirty = false;
    /**
     * Keys and values are the same resolved image URL. Entries are added by prefetch and used by
     * notCachedUrl to skip refetching. The table is cleared by reset and, for standalone pages, by
     * onPause.
     */
    public Hashtable loadedUrls = new Hashtable();

    /**
     * Submit state: navigateTo fills the URL, method, name, filter and pending item, and
     * writeSubmit consumes them. writeSubmit clears all of them except filterText.
     */
    public String pendingName;
    /**
     * When set, writeSubmit writes this item's data as the request body instead of the page items,
     * then clears it.
     */
    public ImageItem pendingFormData;
    /**
     * Used only when pendingFormData is null and the name is non-empty. The body is then
     * "mobinary:" plus the name, followed by the data as a long block, and both fields are
     * cleared.
     */
    public String binaryName;
    public byte[] binaryData;
    /**
     * Substring that an item's label must contain for matchesFilter to include the item in a
     * submit. An empty string matches every label.
     */
    public String filterText;
    public String submitUrl;
    public String submitMethod;
    public PageItem pendingItem;
    // Set by setup(): this page is the controller's main page
    public boolean standalone;
    public boolean active;
    /**
     * load sets this at the start of item parsing, and its loop continues only while it stays
     * true.
     */
    private boolean parsing;
    // Form data handed back to the controller on reload
    Object formData;
    // Replaces the right soft key when set
    public BackAction backAction;

    /**
     * Shown in the bottom strip of paintContent while the controller is busy or the connection
     * state is non-zero.
     */
    private final static String loadingText = Localizer.translate("Loading");

    public FormPage(Controller controller) {
        super("", null, false);
        this.controller = controller;
    }

    /**
     * Falls back to a single space through StringUtil.orDefault, so callers get a non-null title.
     */
    public final String getTitle() {
        return StringUtil.orDefault(super.getTitle(), " ");
    }

    /**
     * Standalone pages add no commands. Other pages get Refresh, the separator and Home, each
     * placed by priority.
     */
    public void addCommands(Vector commands) {
        if (standalone) return;

        insertCommandByPriority(commands, refreshCommand);
        insertCommandByPriority(commands, separatorCommand);
        insertCommandByPriority(commands, homeCommand);
    }

    /**
     * The left soft key has no label and onLeftSoftKey never consumes it.
     */
    public final String getLeftSoftKeyLabel() {
        return null;
    }

    public final boolean onLeftSoftKey() {
        return false;
    }

    /**
     * Only turns off the controller's loading state, under this page's private lock.
     */
    public void goBack() {
        synchronized (lock) {
            controller.setLoading(false);
        }
    }

    /**
     * The push port is preferred over the page URL. prefetch uses this key to look up stored
     * images in RecordCache.
     */
    public final String getCacheKey() {
        return StringUtil.orDefault(super.pushPort, getPageUrl());
    }

    /**
     * Drops the in-memory image of every ImageItem and RowItem and evicts its key from ImageCache.
     * The method recurses into row sub-items. Other item types and a null vector are ignored. It
     * locks each vector while walking it.
     */
    public static void releaseItems(Vector items) {
        if (items == null) return;
        synchronized (items) {
            for (int j = 0; j < items.size(); ++j) {
                PageItem item = (PageItem) items.elementAt(j);

                if (item instanceof ImageItem) {
                    ImageItem imageItem = (ImageItem) item;
                    imageItem.setImage(null);
                    ImageCache.removeImage(imageItem.getSrcKey());

                } else if (item instanceof RowItem) {
                    RowItem row = (RowItem) item;
                    row.setImage(null);
                    ImageCache.removeImage(row.getImageKey());

                    releaseItems(row.subItems);
                }
            }
        }
    }

    /**
     * A standalone page with no overlay frees its images on pause. It also forgets loadedUrls so
     * that the next prefetch looks them up again.
     */
    public void onPause() {
        super.onPause();

        if (standalone && controller.overlay == null) {
            releaseItems(items);
            loadedUrls.clear();
        }
    }

    public final void markDirty() {
        pageDirty = true;
    }

    /**
     * Reloads only when all three hold: the list is empty, the controller is idle and the page was
     * marked dirty. Any tab bar is reset to mode 0. A standalone page with no overlay asks the
     * controller to display it again.
     */
    public void onFocus() {
        super.onFocus();

        if (items.isEmpty() && !controller.isActive() && pageDirty) {
            controller.reloadCurrent();
        }

        TabBar tabBar = getTabBar();
        if (tabBar != null) {
            tabBar.resetMode((byte) 0);
        }

        if (standalone && controller.overlay == null) {
            controller.display(this);
        }
    }

    /**
     * Only the first item is checked, so a TabBar anywhere else is not returned. An empty list
     * gives null.
     */
    public final TabBar getTabBar() {
        synchronized (items) {
            if (items.isEmpty()) return null;
            PageItem item = (PageItem) items.firstElement();
            if (!(item instanceof TabBar)) return null;
            return (TabBar) item;
        }
    }

    /**
     * After the header is read into this page, the push port is passed through this class's
     * setPushPort so the message dispatcher registers the page's handler.
     */
    private void readContent(InputStream in) throws java.io.IOException {
        StreamUtil.readInto(in, this);
        setPushPort(super.pushPort);
    }

    /**
     * Without deferMedia, only the header is read and no items are parsed. With it, items are read
     * until the stream runs out, parsing is false or a TabBar arrives. The TabBar is added and
     * ends the loop, so later items are ignored. Between a hidden row and the next visible row,
     * items go into that hidden row's sub-items instead of the page. Null items are skipped. The
     * last ScriptItem seen becomes mainScript.
     */
    public final synchronized void load(InputStream in, boolean deferMedia) throws java.io.IOException {
        reset();
        readContent(in);
        if (!deferMedia) {
            return;
        }

        // Flag bit 16384 with no phone set clears images and reloads the home screen before
        // parsing.
        if (MORANGE.phone == null && (flags & 16384) != 0) {
            MORANGE.clearImagesAndReloadHome();
        }
        parsing = true;

        ScriptItem scriptItem = null;
        boolean usesPullMenus = usesPointerPullMenus();
        boolean indentSubsequent = false;
        Vector rowItems = null;

        while (in.available() > 0 && parsing) {
            PageItem item = PageItem.readFrom(this, in);
            if (item == null) {
                continue;
            }
            if (item instanceof TabBar) {
                addItem(item);
                break;

            } else if (item instanceof TextBlock) {
                TextBlock tb = (TextBlock) item;

                // A block with no colour of its own takes linkColor when it has a URL and
                // linkColor is set; otherwise it takes textColor if that is set. Example:
                // fontColor -1, linkColor 0x0000FF and URL "a" give 0x0000FF; with an empty URL,
                // textColor is used instead.
                if (tb.fontColor < 0) {
                    if (linkColor < 0 || StringUtil.isEmpty(item.getUrl())) {
                        if (textColor >= 0) {
                            tb.fontColor = textColor;
                        }
                    } else {
                        tb.fontColor = linkColor;
                    }
                }

                // Non-empty text is split into separate items by Smiley.splitIntoItems when
                // pointer pull menus are in use, the block is boxed, or it sits inside an indented
                // hidden row. The parts go into the open row group if there is one, else into the
                // page.
                if ((usesPullMenus || tb.boxed || (rowItems != null && indentSubsequent)) && !StringUtil.isEmpty(tb.text)) {
                    Vector target = rowItems == null ? items : rowItems;
                    Smiley.splitIntoItems(this, target, tb.text, -1, -1, tb.style, tb.fontColor, tb.backgroundColor, tb.getUrl(), false, tb);
                } else if (rowItems == null) {
                    addItem(item);
                } else {
                    // Items inside a row group are registered with the screen directly instead of
                    // going through addItem.
                    rowItems.addElement(tb);
                    tb.registerInScreen();
                }
            } else if (item instanceof RowItem) {
                RowItem row = (RowItem) item;

                // A hidden row opens a group and records whether later text in it is indented. A
                // visible row that arrives while a group is open closes the group and is not added
                // itself. A visible row with no open group is added normally.
                if (row.isHidden()) {
                    rowItems = new Vector();
                    indentSubsequent = row.isIndented();
                    row.setSubItems(rowItems);
                    addItem(row);
                } else if (rowItems != null) {
                    rowItems = null;
                    indentSubsequent = false;
                } else {
                    addItem(row);
                }
            } else if (rowItems != null) {
                rowItems.addElement(item);
                item.registerInScreen();
            } else if (item instanceof ImageItem) {
                addItem(item);
                ImageItem img = (ImageItem) item;
                // Child images are added right after their parent at the top level.
                Vector children = img.takeChildren();
                if (children != null) {
                    for (int j = 0; j < children.size(); ++j) {
                        ImageItem child = (ImageItem) children.elementAt(j);
                        addItem(child);
                    }
                }
            } else {
                addItem(item);
            }

            // This runs for frames inside a row group too: each frame is reloaded and also kept in
            // chatGroups.
            if (item instanceof FrameItem) {
                ((FrameItem) item).reload(false);
                chatGroups.addElement(item);

            } else if (item instanceof ScriptItem) {
                scriptItem = (ScriptItem) item;
            }
        }

        // The script is built from the stored bytes of the last ScriptItem. It is started later by
        // startImageLoader.
        if (scriptItem != null) {
            ByteArrayInputStream bais = new ByteArrayInputStream(scriptItem.data);
            mainScript = new ScriptRunner(this, bais);
            bais.close();
        }
    }

    public final synchronized void loadBytes(byte[] data, boolean deferMedia) throws java.io.IOException {
        // Null or empty data is ignored, and the page stays as it was.
        if (data == null || data.length == 0) {
            return;
        }

        long t0 = System.currentTimeMillis();

        // Free memory is ensured for data.length bytes twice: before the block stream is opened
        // and again before parsing.
        MORANGE.instance.ensureFreeMemory(data.length);
        InputStream in = StreamUtil.openBlock(new ByteArrayInputStream(data));

        // Layout stays off while items are added so it runs once afterwards, when
        // enableLayout(true, false) is called.
        enableLayout(false);
        MORANGE.instance.ensureFreeMemory(data.length);
        load(in, deferMedia);
        in.close();

        // Without a session key, the bytes are dropped, so saveBytes receives null.
        if (controller.sessionKey == null) {
            data = null;
        }

        // Every top-level TextBlock gets style bit 0x20 after loading, including blocks that were
        // split into parts.
        synchronized (items) {
            for (int i = 0; i < items.size(); ++i) {
                PageItem item = (PageItem) items.elementAt(i);
                if (item instanceof TextBlock) {
                    ((TextBlock) item).style |= 0x20;
                }
            }
        }

        // If the page URL contains '#', the view scrolls to that anchor.
        if (StringUtil.orEmpty(getPageUrl()).indexOf('#') >= 0) {
            jumpToAnchor(getPageUrl());
        }

        // Logs the load time in milliseconds, the number of top-level items and the page URL.
        MORANGE.log(new StringBuffer().append(System.currentTimeMillis() - t0).append("ms. ").append(items.size()).append(" : ").append(getPageUrl()).toString());

        controller.saveBytes(this, data);
        enableLayout(true, false);
        super.requestRedraw();
        if (deferMedia) {
            pageDirty = false;
        }
        startImageLoader();
    }

    /**
     * Runs mainScript on a new thread if one was built. Each call starts another thread.
     */
    private void startImageLoader() {
        ScriptRunner runner = mainScript;
        if (runner != null) {
            new Thread(runner).start();
        }
    }

    public final void reload(boolean once, boolean noHistory) {
        // Passes the page URL, base URL and stored formData back to the controller.
        controller.load(getPageUrl(), super.baseUrl, this, formData, once, noHistory);
    }

    /**
     * Returns true when the command was handled. Refresh drops the cached copy, then reloads once
     * without adding history. Kind-2 menu commands with a CommandButton, RowItem or TextBlock
     * payload navigate to it. Any other PageItem payload fires its URL action. Commands that are
     * not MenuCommands, and other payloads, return false.
     */
    public boolean handleCommand(Command cmd, Displayable d) {
        boolean consumed = false;

        if (cmd == refreshCommand) {
            controller.dropCachedPage();
            reload(true, true);

        } else if (cmd == exitCommand) {
            MORANGE.instance.destroyApp(true);

        } else if (cmd == homeCommand) {
            manager.showHome();

        } else {
            if (!(cmd instanceof MenuCommand)) {
                return consumed;
            }

            MenuCommand mc = (MenuCommand) cmd;

            if (mc.kind == 2 && mc.payload instanceof CommandButton) {
                navigateTo((CommandButton) mc.payload);

            } else if (mc.kind == 2 && mc.payload instanceof RowItem) {
                navigateTo((RowItem) mc.payload);

            } else if (mc.kind == 2 && mc.payload instanceof TextBlock) {
                navigateTo((TextBlock) mc.payload);

            } else if (mc.payload instanceof PageItem) {
                ((PageItem) mc.payload).fireUrlAction();

            } else {
                return consumed;
            }
        }

        consumed = true;
        return consumed;
    }

    /**
     * fireItem gets the first chance. A FormSubmitter that submits a form records its URL
     * (defaulting to the page URL), method (defaulting to "GET"), alt text, label as the filter,
     * and itself as the pending item. A submit is requested whenever a pending item exists and
     * both the URL and the method are non-empty; otherwise the base class handles the item.
     */
    public boolean navigateTo(PageItem item) {
        if (fireItem(item)) {
            return true;
        }

        if (item instanceof FormSubmitter && ((FormSubmitter) item).submitsForm()) {
            submitUrl = StringUtil.orDefault(item.getUrl(), getPageUrl());
            pendingName = item.getAltText();
            submitMethod = StringUtil.orDefault(((FormSubmitter) item).getSubmitMethod(), "GET");
            filterText = StringUtil.orEmpty(item.getLabel());
            pendingItem = item;
        }

        if (pendingItem != null && !StringUtil.isEmpty(submitUrl) && !StringUtil.isEmpty(submitMethod)) {
            MORANGE.log(submitUrl + " " + submitMethod);
            controller.requestSubmit(this);
            return true;
        }

        return super.navigateTo(item);
    }

    /**
     * Overlays are closed before the link is opened.
     */
    public final boolean handleLink(ItemInfo link) {
        controller.closeOverlays();
        return controller.openLink(this, link, true);
    }

    /**
     * Besides the base reset, forgets loaded image URLs. In JavaScript-compatibility mode, it
     * tells PageTracker about the page URL.
     */
    public void reset() {
        super.reset();
        loadedUrls.clear();
        if (super.usesJavascriptCompatibility()) {
            PageTracker.notifyReset(getPageUrl());
        }
    }

    public void onReset() {
        reset();
    }

    /**
     * An ImageCache hit is returned at once. A byte array is decoded from offset 4, skipping a
     * 4-byte prefix: 104 bytes decode as 100 bytes starting at index 4. A String handle is loaded
     * through Image.createImage. Placeholders, and images loaded with cache false, are not stored.
     * With a phone set, the decoded image is cached; otherwise only the raw bytes are stored. Any
     * other handle type, or any Throwable, gives null; the Throwable is logged.
     */
    public static Image loadImage(String url, Object handle, boolean cache) {
        try {
            Image image;

            image = ImageCache.getImage(url);
            if (image != null) return image;

            if (handle instanceof byte[]) {
                byte[] data = (byte[]) handle;
                if (data == null) return null;

                image = ImageLoader.createImage(data, 4, data.length - 4);

                if (image == Icons.placeholder || !cache) {

                } else if (MORANGE.phone != null) {
                    ImageCache.putImage(url, image);

                } else {
                    ImageCache.putData(url, data, 4, data.length - 4);
                }

            } else if (handle instanceof String) {
                image = Image.createImage((String) handle);

                if (image == Icons.placeholder || !cache) {

                } else {
                    ImageCache.putImage(url, image);
                }
            }

            return image;

        } catch (OutOfMemoryError e) {
            MORANGE.log("DI: " + e + " " + url + " " + handle);
            return null;

        } catch (Throwable e) {
            MORANGE.log("DI1: " + e + " " + url + " " + handle);
            return null;
        }
    }

    /**
     * The writable table wins over the readonly one. A null URL gives null without a lookup.
     */
    private static Object lookupImage(Hashtable writable, Hashtable readonly, String resolvedUrl) {
        if (resolvedUrl == null) {
            return null;
        }

        Object found = null;
        if (writable != null) {
            found = writable.get(resolvedUrl);
        }

        if (found == null && readonly != null) {
            found = readonly.get(resolvedUrl);
        }

        return found;
    }

    /**
     * Waits for layout before walking each level. Found values are cast to Image, so both tables
     * must hold Image values. A slot is replaced only when a lookup finds something, so existing
     * images survive misses. Rows signal a layout change before their sub-items are handled
     * recursively.
     */
    private static void resolveImages(FormPage page, Hashtable writable, Hashtable readonly, Vector items) {
        synchronized (items) {
            Object found = null;
            page.awaitLayout();

            for (int i = 0; i < items.size(); ++i) {
                Object obj = items.elementAt(i);

                if (obj instanceof RowItem) {
                    RowItem row = (RowItem) obj;

                    Image img = (Image) lookupImage(writable, readonly, page.resolveUrl(row.getImageKey()));
                    if (img != null) row.setImage(img);

                    img = (Image) lookupImage(writable, readonly, page.resolveUrl(row.secondaryImageUrl));
                    if (img != null) row.secondaryImage = img;

                    img = (Image) lookupImage(writable, readonly, page.resolveUrl(row.getRightImageKey()));
                    if (img != null) row.setRightImage(img);

                    Vector subItems = row.subItems;
                    if (subItems != null) {
                        row.onLayoutChanged();
                        resolveImages(page, writable, readonly, subItems);
                    }

                } else if (obj instanceof ImageItem) {
                    ImageItem item = (ImageItem) obj;

                    Image img = (Image) lookupImage(writable, readonly, page.resolveUrl(item.getSrcKey()));
                    if (img != null) item.setImage(img);

                    img = (Image) lookupImage(writable, readonly, page.resolveUrl(item.overlayUrl));
                    if (img != null) item.overlayImage = img;

                } else if (obj instanceof TabBar) {
                    TabBar tabBar = (TabBar) obj;

                    for (int j = 0; j < tabBar.slots.size(); ++j) {
                        PageTab slot = (PageTab) tabBar.slots.elementAt(j);

                        Image img = (Image) lookupImage(writable, readonly, page.resolveUrl(slot.leftUrl));
                        if (img != null) slot.images[0] = img;

                        img = (Image) lookupImage(writable, readonly, page.resolveUrl(slot.middleUrl));
                        if (img != null) slot.images[1] = img;

                        img = (Image) lookupImage(writable, readonly, page.resolveUrl(slot.rightUrl));
                        if (img != null) slot.images[2] = img;
                    }
                }
            }
        }
    }

    /**
     * Layout is suspended so that all image swaps are followed by a single relayout.
     */
    public final void setImages(Hashtable writable, Hashtable readonly) {
        enableLayout(false);
        resolveImages(this, writable, readonly, items);
        enableLayout(true);
    }

    /**
     * Returns null for a null URL or one that prefetch already loaded.
     */
    private String notCachedUrl(String url) {
        if (url != null && !loadedUrls.containsKey(url)) return url;
        return null;
    }

    /**
     * An image counts as missing when it is null, is the placeholder, or differs from a positive
     * requested width or height; a size of 0 accepts any size. Example: width 48 with a
     * 32-pixel-wide image queues a refetch at 48. The URL is resolved, and URLs already in
     * loadedUrls are skipped.
     */
    private static void collectMissingImage(String url, Image image, FormPage page, Vector out, int width, int height) {
        String key;

        if (image == null || image == Icons.placeholder || (width > 0 && image.getWidth() != width) || (height > 0 && image.getHeight() != height)) {

            if (!StringUtil.isEmpty(url)) {
                key = page.resolveUrl(url);

                if (!StringUtil.isEmpty(key = page.notCachedUrl(key)))
                    out.addElement(new NamedCode(key, width, height));
            }
        }
    }

    /**
     * Items flagged imageLoaded are skipped. Each item's candidates pass through a buffer and are
     * dropped when the name is empty or already present in out or pending. A row's sub-items are
     * scanned even when the row itself is loaded.
     */
    private static void collectMissing(FormPage page, Vector items, Vector out, Vector pending) {
        if (items == null) {
            return;
        }

        synchronized (items) {
            Vector buffer = new Vector();
            NamedCode entry;

            for (int i = 0; i < items.size(); ++i) {
                Object obj = items.elementAt(i);

                if (obj instanceof RowItem && !((RowItem) obj).imageLoaded) {
                    RowItem row = (RowItem) obj;
                    collectMissingImage(row.getImageKey(), row.getImageOrDefault(), page, buffer, row.imageWidth, row.imageHeight);
                    collectMissingImage(row.secondaryImageUrl, row.getSecondaryImageOrDefault(), page, buffer, 0, 0);
                    collectMissingImage(row.getRightImageKey(), row.getRightImage(), page, buffer, row.rightImageWidth, row.rightImageHeight);

                } else if (obj instanceof ImageItem && !((ImageItem) obj).imageLoaded) {
                    ImageItem item = (ImageItem) obj;
                    collectMissingImage(item.getSrcKey(), item.image, page, buffer, item.width, item.height);
                    collectMissingImage(item.overlayUrl, item.overlayImage, page, buffer, 0, 0);

                } else if (obj instanceof TabBar) {
                    TabBar tabBar = (TabBar) obj;

                    for (int j = 0; j < tabBar.slots.size(); ++j) {
                        PageTab slot = (PageTab) tabBar.slots.elementAt(j);
                        collectMissingImage(slot.leftUrl, slot.images[0], page, buffer, 0, 0);
                        collectMissingImage(slot.middleUrl, slot.images[1], page, buffer, 0, 0);
                        collectMissingImage(slot.rightUrl, slot.images[2], page, buffer, 0, 0);
                    }
                }

                for (int k = 0; k < buffer.size(); ++k) {
                    entry = (NamedCode) buffer.elementAt(k);

                    if (entry == null || StringUtil.isEmpty(entry.name)) {
                        continue;
                    } else if (NamedCode.containsName(out, entry.name) || pending.contains(entry.name)) {
                        continue;
                    }

                    out.addElement(entry);
                }

                buffer.removeAllElements();

                if (obj instanceof RowItem) {
                    collectMissing(page, ((RowItem) obj).subItems, out, pending);
                }
            }
        }
    }

    public final void collectMissingUrls(Vector out, Vector pending) {
        collectMissing(this, items, out, pending);
    }

    /**
     * Images already in ImageCache go straight into loadedData; the rest go to pending. Pending
     * URLs are then looked up in RecordCache under getCacheKey. Every returned key is marked
     * loaded and removed from pending, and the images are applied before a refresh. Returns true
     * only if nothing remains pending. Example: 3 URLs of which 2 are found returns false.
     */
    public final boolean prefetch() {
        Hashtable loadedCache = new Hashtable();
        Hashtable loadedData = new Hashtable();
        Vector pending = new Vector();
        Object fetched;

        collectImageUrls(items, loadedData, pending);

        if (!pending.isEmpty()) {
            RecordCache.loadImages(getCacheKey(), pending, loadedData, loadedCache);
        }

        Enumeration[] loadedSources = {loadedData.keys(), loadedCache.keys()};
        for (int i = 0; i < loadedSources.length; ++i) {
            for (Enumeration e = loadedSources[i]; e.hasMoreElements();) {
                fetched = e.nextElement();
                loadedUrls.put(fetched, fetched);
                pending.removeElement(fetched);
            }
        }

        setImages(loadedData, loadedCache);
        refresh();

        boolean missing = pending.isEmpty();
        loadedData.clear();
        pending.removeAllElements();
        return missing;
    }

    /**
     * URLs already in loaded are skipped. Cache hits go into loaded. Misses are added to pending
     * once each.
     */
    private static void fetchImages(Vector keys, Hashtable loaded, Vector pending) {
        for (int i = 0; i < keys.size(); ++i) {
            String url = (String) keys.elementAt(i);
            if (loaded.containsKey(url)) {
                continue;
            }

            Image cached = ImageCache.getImage(url);
            if (cached == null) {
                if (!pending.contains(url)) {
                    pending.addElement(url);
                }
            } else {
                loaded.put(url, cached);
            }
        }
    }

    /**
     * Unlike collectMissingImage, this ignores requested sizes and loadedUrls. Only a null or
     * placeholder image with a non-empty URL is queued, resolved against the page.
     */
    private void addIfMissing(Vector out, String url, Image image) {
        if (image == null || image == Icons.placeholder) {
            if (!StringUtil.isEmpty(url)) {
                out.addElement(resolveUrl(url));
            }
        }
    }

    /**
     * keys keeps growing across the items of one level and is emptied only after the loop.
     * fetchImages re-checks the earlier keys on each item, and the loaded and pending tables keep
     * the results free of duplicates. Sub-items of every row are scanned.
     */
    private void collectImageUrls(Vector items, Hashtable loaded, Vector pending) {
        if (items == null) {
            return;
        }

        synchronized (items) {
            Vector keys = new Vector();

            for (int i = 0; i < items.size(); ++i) {
                Object obj = items.elementAt(i);

                if (obj instanceof RowItem) {
                    RowItem row = (RowItem) obj;
                    addIfMissing(keys, row.getImageKey(), row.getImageOrDefault());
                    addIfMissing(keys, row.secondaryImageUrl, row.getSecondaryImageOrDefault());
                    addIfMissing(keys, row.getRightImageKey(), row.getRightImage());

                } else if (obj instanceof ImageItem) {
                    ImageItem item = (ImageItem) obj;
                    addIfMissing(keys, item.getSrcKey(), item.image);
                    addIfMissing(keys, item.overlayUrl, item.overlayImage);

                } else if (obj instanceof TabBar) {
                    TabBar tabBar = (TabBar) obj;

                    for (int j = 0; j < tabBar.slots.size(); ++j) {
                        PageTab slot = (PageTab) tabBar.slots.elementAt(j);
                        addIfMissing(keys, slot.leftUrl, slot.images[0]);
                        addIfMissing(keys, slot.middleUrl, slot.images[1]);
                        addIfMissing(keys, slot.rightUrl, slot.images[2]);
                    }
                }

                fetchImages(keys, loaded, pending);

                if (obj instanceof RowItem) {
                    collectImageUrls(((RowItem) obj).subItems, loaded, pending);
                }
            }
            keys.removeAllElements();
        }
    }

    /**
     * An item matches when its label contains filterText. Form submitters are excluded, except the
     * one that triggered this submit, so the request never carries other buttons.
     */
    private boolean matchesFilter(PageItem item) {
        String normalizedText = StringUtil.orEmpty(item.getLabel());

        return normalizedText.indexOf(filterText) >= 0 && (item == pendingItem || !(item instanceof FormSubmitter));
    }

    /**
     * Walks top-level items only; rows' sub-items are not written.
     */
    private void writeItems(Vector items, OutputStream out) throws IOException {
        synchronized (items) {
            for (int i = 0; i < items.size(); ++i) {
                if (matchesFilter((PageItem) items.elementAt(i))) {
                    ((PageItem) items.elementAt(i)).writeTo(out);
                }
            }
        }
    }

    /**
     * Writes the action and method first, then a count of the tagged fields that follow. Seven
     * fields are always written (tags 4, 80, 81, 85, 87, 88, 89); tag 9 is added for a label and
     * tag 86 for client info, so the count ranges from 7 to 9. The body is pendingFormData, else
     * the binary data, else the filtered items. Submit fields are cleared as they are used.
     */
    public final void writeSubmit(OutputStream out) throws IOException {
        String absoluteAction = resolveUrl(submitUrl);
        MORANGE.log("Submit: " + absoluteAction);

        StreamUtil.writeBytes(out, StringUtil.toBytes(absoluteAction));
        StreamUtil.writeBytes(out, StringUtil.toBytes(submitMethod));
        pendingName = null;
        submitMethod = null;
        submitUrl = null;

        int mask = (StringUtil.isEmpty(label) ? 0 : 1) + (MORANGE.instance.sendClientInfo ? 1 : 0) + 7;
        out.write(mask);

        if (!StringUtil.isEmpty(label)) {
            out.write(9);
            StreamUtil.writeBytes(out, StringUtil.toBytes(label));
        }

        out.write(4);
        StreamUtil.writeBytes(out, StringUtil.toBytes(getPageUrl()));

        out.write(80);
        // Tag 80 carries four fifths of the client width: 240 gives 192.
        StreamUtil.writeBytes(out, StreamUtil.shortToBytes((short) ((4 * ItemListScreen.clientWidth()) / 5)));

        out.write(81);
        // One byte: the JPEG quality from WebServiceClient's table, chosen by the current
        // imageQuality index.
        StreamUtil.writeBytes(out, new byte[]{WebServiceClient.JPEG_QUALITIES[WebServiceClient.imageQuality]});

        out.write(85);
        StreamUtil.writeBytes(out, StreamUtil.shortToBytes((short) ItemListScreen.clientWidth()));

        if (MORANGE.instance.sendClientInfo) {
            out.write(86);
            StreamUtil.writeBytes(out, StringUtil.toBytes(MORANGE.instance.clientInfo));
        }

        out.write(87);
        StreamUtil.writeBytes(out, StreamUtil.shortToBytes((short) ItemListScreen.clientHeight()));

        out.write(88);
        StreamUtil.writeBytes(out, StreamUtil.shortToBytes((short) Screen.screenWidth));

        out.write(89);
        StreamUtil.writeBytes(out, StreamUtil.shortToBytes((short) Screen.screenHeight));

        if (pendingFormData != null) {
            pendingFormData.writeTo(out);
            pendingFormData = null;

        } else if (binaryData != null && !StringUtil.isEmpty(binaryName)) {
            StreamUtil.writeBytes(out, StringUtil.toBytes("mobinary:" + binaryName));
            StreamUtil.writeLongBlock(out, binaryData);
            binaryData = null;
            binaryName = null;

        } else {
            writeItems(items, out);
        }

        pendingItem = null;
    }

    /**
     * The overlay sees the press first (flag true). Only if it declines does the list handle the
     * press.
     */
    public final void onPointerPress(int x, int y) {
        TabBar overlay = controller.overlay;

        if (overlay != null && overlay.handleClick(x, y, true)) {
            return;
        }

        super.onPointerPress(x, y);
    }

    public final void onPointerDrag(int x, int y) {
        super.onPointerDrag(x, y);
    }

    /**
     * The overlay sees the release first (flag false) before the list.
     */
    public final void onPointerRelease(int x, int y) {
        TabBar overlay = controller.overlay;

        if (overlay != null && overlay.handleClick(x, y, false)) {
            return;
        }

        super.onPointerRelease(x, y);
    }

    /**
     * With an overlay and no phone, actions 2 and 5 go to the list first. If the selection did not
     * move, they are passed to the overlay, and the key is consumed either way. Other actions are
     * offered to the overlay before the list.
     */
    public final boolean handleKeyEvent(int keyCode) {
        int action = mapKey(keyCode);

        if (controller.overlay != null) {

            if (MORANGE.phone == null && (action == 2 || action == 5)) {
                int before = super.selectedIndex;
                super.handleKeyEvent(keyCode);

                if (super.selectedIndex == before) {
                    controller.overlay.handleKey(action);
                }
                return true;
            }
            if (controller.overlay.handleKey(action)) {
                return true;
            }
        }

        return super.handleKeyEvent(keyCode);
    }

    /**
     * Draws only while the controller is active and showing. The strip is two rows of Icons.tile
     * drawn at each x column, stacked above the overlay height and the bottom bar. Example: screen
     * 320, overlay 40, tile 10, bar 20 gives y = 250, with the second row at 240. The message is
     * centred horizontally, half a tile height above y plus the baseline offset.
     */
    public void paintContent(Graphics g) {
        super.paintContent(g);
        if (controller.isActive() && controller.isShowing()) {
            if (controller.showOverlay) {
                paintOverlay(g);
            }

            int h = Icons.tile.getHeight();

            int y = screenHeight - getExtraHeight() - h - GameScreen.getBottomBarHeight();

            for (int i = 0; i < screenWidth; ++i) {
                g.drawImage(Icons.tile, i, y, 0);
                g.drawImage(Icons.tile, i, y - h, 0);
            }

            g.setFont(Icons.smallFont);
            g.setColor(0xffffff);

            String msg = controller.isBusy() || MORANGE.instance.connection.state != 0 ? loadingText : "";

            g.drawString(msg, (screenWidth - g.getFont().stringWidth(msg)) / 2, y + Icons.baselineOffset - (h / 2), 0);
        }
    }

    /**
     * True whenever the controller has an overlay.
     */
    public boolean isPagedMode() {
        return controller.overlay != null;
    }

    /**
     * Height reserved for the overlay; 0 when there is none.
     */
    public final int getExtraHeight() {
        TabBar overlay = controller.overlay;

        return overlay == null ? 0 : overlay.getHeight();
    }

    public final void paintOverlay(Graphics g) {
        TabBar overlay = controller.overlay;

        if (overlay != null) {
            overlay.paint(g);
        }
    }

    /**
     * A set backAction overrides everything. Standalone pages show "Back" while busy with history,
     * else "Hide" if hiding is enabled, else a blank space. Other pages return null.
     */
    public String getRightSoftKeyLabel() {
        if (backAction != null) {
            return backAction.getLabel();
        }

        if (standalone) {
            if (controller.isBusy() && controller.hasHistory()) {
                return "Back";
            } else if (MORANGE.instance.hideEnabled) {
                return "Hide";
            } else {
                return " ";
            }

        } else {
            return null;
        }
    }

    /**
     * Follows the same order as the label. A standalone page consumes the key even when neither
     * going back nor hiding applies.
     */
    public boolean onRightSoftKey() {
        if (backAction != null) {
            backAction.invoke();
            return true;

        } else if (!standalone) {
            return false;

        } else if (controller.isBusy() && controller.hasHistory()) {
            goBack();

        } else if (MORANGE.instance.hideEnabled) {
            MORANGE.instance.pauseApp();
        }

        return true;
    }

    /**
     * Null arguments keep the current menu items and listener.
     */
    public void setup(Vector commands, CommandListener listener, boolean isMainManager) {
        standalone = isMainManager;
        if (commands != null) this.extraMenuItems = commands;
        if (listener != null) setCommandListener(listener);
    }

    /**
     * The old port's dispatcher entry is removed before the new one is registered. Re-setting the
     * same port therefore replaces its handler. An empty port only unregisters.
     */
    public final void setPushPort(String port) {
        String previous = super.pushPort;
        super.setPushPort(port);

        if (!StringUtil.isEmpty(previous)) {
            MessageDispatcher.getInstance().handlers.remove(previous);
        }

        if (!StringUtil.isEmpty(port)) {
            MessageDispatcher.getInstance().handlers.put(port, new HandlerEntry(port, this, resolveUrl(getPageUrl())));
        }
    }

    /**
     * Always false for this class.
     */
    public boolean isRefreshable() {
        return false;
    }

    /**
     * confirm runs after the base class has handled the result.
     */
    public void onResult(PageItem item) {
        super.onResult(item);
        confirm();
    }

    // The edited item is done; subclasses persist their result here
    public void confirm() {
    }

    /**
     * Always true for this class.
     */
    public final boolean isFullscreen() {
        return true;
    }
}
