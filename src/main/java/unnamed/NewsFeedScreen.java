/*
 * Shows a news feed as a form page: a header with photo and status composers, the list of feed
 * posts, and a "View More" row at the bottom. Feed packets arrive in process, where a type 5 batch
 * removes the posts it lists for replacement and appends new ones whose body key isn't already
 * shown, then saves up to batchSize posts to a per-user record store that loadSavedPosts reads
 * back. Outgoing requests go through the static postRequest. Post actions go through sendAction,
 * which pairs a fresh Controller with the action in pendingRequests so that receive can update the
 * owning post. Work that arrives while the app is suspended is recorded in pendingSync and
 * pendingRefresh and replayed by onSuspendChanged.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class NewsFeedScreen
    extends FormPage
    implements 
    TabPage,
    PacketListener, KeyValueSink, DataSink, FileCallback, ImageLoadListener, StateSaver, SuspendListener, UrlSchemeHandler {

    /**
     * The single instance; the constructor assigns it, so getInstance can return it after calling
     * new.
     */
    private static NewsFeedScreen instance;
    /**
     * Post count for a default feed request and the cap on posts saved to the store. The
     * constructor sets it to 10 when MORANGE.phone is null and to 20 otherwise; being static, it
     * is shared.
     */
    private static int batchSize = 10;
    /**
     * Current filter; setFilter compares it case-insensitively and clears posts only when it
     * actually changes.
     */
    private String filter;
    /**
     * Maps each Controller made by sendAction to its FeedAction, so receive can tell which action
     * a finished load belongs to. setFilter clears it, after which results of older requests find
     * no entry and are ignored.
     */
    private Hashtable pendingRequests = new Hashtable();
    /**
     * Set by startLoad. Once it is true, onFocus and setup no longer start a load, while
     * ensureLoaded reloads.
     */
    private boolean feedLoaded = false;
    private PageTab feedContext;
    /**
     * True until the first onFocus reads the saved posts; onReset sets it again so the next focus
     * reloads from the store.
     */
    private boolean needsReload = true;
    /**
     * Set by process for packet types 21 and 22 when a sync can't run right away;
     * onSuspendChanged(false) clears it and requests a batch.
     */
    private boolean pendingSync = false;
    /**
     * Set by the timer task while the app is suspended; onSuspendChanged(false) clears it and
     * reloads post images once.
     */
    private boolean pendingRefresh = false;
    /**
     * Item that opens the photo picker in navigateTo; stays null when SnapshotSupport reports no
     * support.
     */
    private PageItem composeItem;
    /**
     * Status row, built only on wide screens; selecting it fires postInput's URL action.
     */
    private RowItem statusSection;
    /**
     * Inline status field, hidden on wide screens where statusSection takes its place.
     */
    private TextField statusInput;
    /**
     * Hidden status field, opened from the status row and from the Post Status command;
     * notifyInputFinished posts its text.
     */
    private TextField postInput;
    /**
     * Bottom row; selecting it requests the current post count plus 10.
     */
    private RowItem loadMoreItem;

    /**
     * Painted centred while the page has no items. It is built once when the class loads, so it
     * uses the language active at that time.
     */
    private static final String feedLoadingText = 
        new StringBuffer().append(Localizer.translate("Loading")).append("...").toString();
    
    /**
     * The four menu commands carry consecutive negative priorities; handleCommand matches them by
     * identity, not by label.
     */
    private static final Command feedRefreshCommand =
        new MenuCommand("Refresh", 1, -10003);
    
    private static final Command postStatusCommand =
        new MenuCommand("Post Status", 1, -10002);
    
    private static final Command postPhotoCommand =
        new MenuCommand("Post Photo", 1, -10001);
    
    private static final Command feedSeparatorCommand =
        new MenuCommand("-", 1, -10000);

    /**
     * Creates the singleton lazily; synchronized, so two threads can't both construct it.
     */
    public static synchronized NewsFeedScreen getInstance() {
        if (instance == null) {
            new NewsFeedScreen();
        }
        return instance;
    }

    /**
     * Assigns instance before registering with the connection, the app and the URL scheme
     * handlers, then builds the fixed header items and finally starts the refresh timer.
     */
    private NewsFeedScreen() {
        super(new Controller());
        setTitle(Localizer.translate("News"));
        instance = this;
        
        controller.attach(this);
        PageTab.register("moeventfeed:ShowMain", this);
        super.setPageUrl("moeventfeed:ShowMain");
        
        MORANGE.instance.connection.receiver.addPacketProcessor(
            FeedCodec.command, this);
        
        MORANGE.instance.addRefreshable(this);
        MORANGE.instance.addListener(this);
        ItemListScreen.registerFilter("moeventfeed", this);
        
        // Set here rather than in its initializer because the phone object is checked only when
        // the page is built.
        batchSize = (MORANGE.phone == null) ? 10 : 20;
        super.bgColor = 0xFFFFFF;
        
        boolean photoEnabled = SnapshotSupport.isSupported();
        boolean wideScreen = Screen.manager.wideScreen;
        
        // Closed group box at the top, with a white-to-grey background given through bgImageX and
        // bgImageY.
        GroupBox header = new GroupBox(this, "",
            -1, true, (byte) 1).setClosedState(true);
        header.addStyle(1024);
        header.xMargin = 0;
        header.gap = 0;
        header.bgImageX = 0xFFFFFF;
        header.bgImageY = 0xCCCCCC;
        addItem(header);
        
        if (wideScreen) {
            addItem(new HorizontalRule(this, 4).addStyle(1024));
        }
        
        // Two ways to build the photo composer: a gradient row with icon and label on wide
        // screens, or the user's photo as a button on narrow screens.
        if (photoEnabled) {
            if (wideScreen) {
                // Boxes of 47, 3 and 47 percent set up two columns with a gap; the photo row sits
                // in the first and the status row built below in the second.
                addItem(new BoxElement(this).setPercentWidth(47).addStyle(1024));
                
                RowItem profileRow = new RowItem(this);
                profileRow.addStyle(8);
                profileRow.yMargin = 1;
                profileRow.layoutFlags |= 2;
                
                Vector photoItems = new Vector();
                ImageItem photoIcon = new ImageItem(this,
                    Icons.get(Icons.PHOTO), 0);
                photoIcon.setAutoBreak(false);
                photoIcon.addStyle(8);
                photoIcon.minHeight = (byte) Icons.boldFont.getHeight();
                photoIcon.setCentered(true);
                
                String label = Localizer.translate("Photo");
                // Centres the label by padding with spaces. For example, a free width of 100, a
                // label 40 wide and a space 4 wide give (100-40)/4 = 15 spaces, and a third of
                // that, 5 spaces, goes into each pad block. Integer division rounds both steps
                // down.
                int spaceWidth = RowItem.computeTextWidth(
                    (Screen.screenWidth * 47 / 100) - profileRow.xMargin * 2,
                    photoIcon.getItemWidth(), null);
                int padding = (spaceWidth - Icons.boldFont.stringWidth(label))
                    / Icons.plainFont.charWidth(' ');
                String paddingStr = StringUtil.repeat(' ', padding / 3);
                
                // Order of sub-items: pad, icon, pad, label, pad.
                photoItems.addElement(
                    new TextBlock(this, paddingStr, 0).setWordWrap(true).addStyle(8));
                photoItems.addElement(photoIcon);
                photoItems.addElement(
                    new TextBlock(this, paddingStr, 0).setWordWrap(true).addStyle(8));
                
                TextBlock photoLabel = new TextBlock(this, label, 16)
                    .setWordWrap(true);
                photoLabel.addStyle(8);
                photoLabel.fontColor = 5729173;
                photoItems.addElement(photoLabel);
                
                photoItems.addElement(
                    new TextBlock(this, paddingStr, 0).setWordWrap(true).addStyle(8));
                
                profileRow.setSubItems(photoItems);
                profileRow.setUrl("sleep");
                profileRow.addStyle(1024);
                profileRow.addAttributes(274);
                profileRow.setIntProperty("xMargin", 0);
                profileRow.setStringProperty("bgGradientStart", "FFFFFF");
                profileRow.setStringProperty("bgGradientEnd", "BBBDBE");
                profileRow.setStringProperty("borderColor", "888888");
                profileRow.setStringProperty("titleColor", "576B95");
                // Kept in composeItem so that navigateTo and the Post Photo command open the
                // picker when this row is selected.
                composeItem = profileRow;
                addItem(composeItem);
                
                addItem(new BoxElement(this).setPercentWidth(3).addStyle(1024));
                
                addItem(new BoxElement(this).setPercentWidth(47).addStyle(1024));
            } else {
                Image photoImg = null;
                // Uses the phone's photo when there is one and falls back to the avatar icon; the
                // spacer is as wide as the image plus 5 pixels.
                if (MORANGE.phone != null) {
                    photoImg = MORANGE.phone.getPhoto();
                }
                if (photoImg == null) {
                    photoImg = Icons.get(Icons.AVATAR);
                }
                
                ImageItem photoBtn = new ImageItem(this, photoImg, 0);
                photoBtn.setAutoBreak(false);
                photoBtn.setUrl("sleep(0)");
                photoBtn.addStyle(1024);
                composeItem = photoBtn;
                
                addItem(new BoxElement(this).setWidth(photoImg.getWidth() + 5).addStyle(1024));
                
                addItem(composeItem);
                
                addItem(new BoxElement(this).addStyle(1024));
            }
        }
        
        // Status row built exactly like the wide photo row, with the same gradient, border and
        // padding arithmetic.
        if (wideScreen) {
            RowItem statusSectionItem = new RowItem(this);
            statusSectionItem.addStyle(8);
            statusSectionItem.yMargin = 1;
            statusSectionItem.layoutFlags |= 2;
            statusSectionItem.setUrl("sleep");
            statusSectionItem.addStyle(1024);
            statusSectionItem.addAttributes(274);
            statusSectionItem.setIntProperty("xMargin", 0);
            statusSectionItem.setStringProperty("bgGradientStart", "FFFFFF");
            statusSectionItem.setStringProperty("bgGradientEnd", "BBBDBE");
            statusSectionItem.setStringProperty("borderColor", "888888");
            statusSectionItem.setStringProperty("titleColor", "576B95");
            
            Vector statusElements = new Vector();
            ImageItem statusIcon = new ImageItem(this,
                Icons.get(Icons.STATUS), 0);
            statusIcon.setAutoBreak(false);
            statusIcon.addStyle(8);
            statusIcon.minHeight = (byte) Icons.boldFont.getHeight();
            statusIcon.setCentered(true);
            
            String statusLabel = Localizer.translate("Status");
            int statusSpaceWidth = RowItem.computeTextWidth(
                (Screen.screenWidth * 47 / 100) - statusSectionItem.xMargin * 2,
                statusIcon.getItemWidth(), null);
            int statusPadding = (statusSpaceWidth - Icons.boldFont.stringWidth(statusLabel))
                / Icons.plainFont.charWidth(' ');
            String statusPadStr = StringUtil.repeat(' ', statusPadding / 3);
            
            statusElements.addElement(
                new TextBlock(this, statusPadStr, 0).setWordWrap(true).addStyle(8));
            statusElements.addElement(statusIcon);
            statusElements.addElement(
                new TextBlock(this, statusPadStr, 0).setWordWrap(true).addStyle(8));
            
            TextBlock statusTitle = new TextBlock(this, statusLabel, 16);
            statusTitle.addStyle(8);
            statusTitle.setWordWrap(true);
            statusTitle.fontColor = 5729173;
            statusElements.addElement(statusTitle);
            
            statusElements.addElement(
                new TextBlock(this, statusPadStr, 0).setWordWrap(true).addStyle(8));
            
            statusSectionItem.setSubItems(statusElements);
            statusSection = statusSectionItem;
            addItem(statusSection);
        }
        
        // Both fields use the same prompt as their text and as textOnEmpty; on wide screens this
        // one is hidden because statusSection stands in for it.
        statusInput = new TextField(this,
            null,
            Localizer.translate("What's on your mind?"),
            null, 0x1000, 0, true, -1);
        statusInput.setStringProperty("textOnEmpty",
            Localizer.translate("What's on your mind?"));
        statusInput.addStyle(1024);
        if (wideScreen) {
            statusInput.setVisible(false);
        }
        addItem(statusInput);
        
        postInput = new TextField(this,
            null, 
            Localizer.translate("What's on your mind?"),
            null, 0x1000, 0, true, -1);
        postInput.setStringProperty("textOnEmpty",
            Localizer.translate("What's on your mind?"));
        postInput.addStyle(1024);
        postInput.addState(2);
        postInput.setVisible(false);
        addItem(postInput);
        
        // Closes the column layout opened by the percent-width boxes.
        if (photoEnabled) {
            addItem(new BoxElement(this).setEndsColumns(true).addStyle(1026));
        }
        
        if (wideScreen) {
            addItem(new HorizontalRule(this, 4).addStyle(1024));
        }
        
        GroupBox sectionHeader = new GroupBox(this,
            "", -1, true, (byte) 2);
        sectionHeader.setClosedState(true);
        addItem(sectionHeader).addStyle(1024);
        
        HorizontalRule spacingRule = new HorizontalRule(this, 4);
        spacingRule.addStyle(1024);
        spacingRule.time = Long.MIN_VALUE;
        spacingRule.setVisible(false);
        addItem(spacingRule);
        
        // Row added last so that it stays below the posts appended later by addLayoutable.
        loadMoreItem = new RowItem(this);
        loadMoreItem.setIntProperty("xMargin", 0);
        loadMoreItem.bgColor = 0xFFFFFF;
        loadMoreItem.addAttributes(2);
        loadMoreItem.itemId = Long.MAX_VALUE;
        // Gives the row its title and URL before it is added to the page.
        resetMoreButton();
        addItem(loadMoreItem);
        
        // Every two minutes: reload post images, or defer that while the app is suspended
        TimerTask refreshTask = new TimerTask() {
            // Reference to the enclosing page, captured in an instance initializer and passed to
            // the static helpers.
            private final NewsFeedScreen owner;

            {
                owner = NewsFeedScreen.this;
            }

            // While suspended it only raises pendingRefresh, so onSuspendChanged can reload the
            // images once the app resumes.
            public final void run() {
                if (MORANGE.instance.suspended) {
                    NewsFeedScreen.setRefreshFlag(owner, true);
                    return;
                }
                NewsFeedScreen.refreshFrom(owner);
            }
        };
        // First run at once (delay 0), then every 120000 ms, which is two minutes.
        MORANGE.instance.timer.schedule(refreshTask, 0L, 120000L);
    }

    /**
     * Accepts only "moeventfeed:" followed by a non-empty action that starts with "ShowMain", for
     * which it calls goForward. Because of the prefix test, "moeventfeed:ShowMainX" is accepted
     * too; any other action returns false.
     */
    public final boolean accept(String text) {
        String action;
        if (!StringUtil.startsWith(text, "moeventfeed:") ||
            StringUtil.isEmpty(action = text.substring("moeventfeed:".length()))) {
            return false;
        }
        if (StringUtil.startsWith(action, "ShowMain")) {
            goForward();
            return true;
        }
        return false;
    }

    /**
     * Layout is switched off around the loop so that images loading one after another don't
     * trigger a relayout each, and items is locked while it is walked.
     */
    private void reloadPostImages() {
        enableLayout(false);
        synchronized (items) {
            for (int idx = 0; idx < items.size(); idx++) {
                PageItem item = (PageItem) items.elementAt(idx);
                Object data = item.getData();
                if (data instanceof FeedPost) {
                    ((FeedPost) data).loadImage();
                }
            }
        }
        enableLayout(true);
    }

    /**
     * Changing the filter drops all shown posts and every pending action, so a late receive for an
     * old request finds no entry.
     */
    public final void setFilter(String filter) {
        if (StringUtil.equalsIgnoreCase(filter, this.filter, true)) {
            return;
        }
        this.filter = filter;
        clearPosts();
        pendingRequests.clear();
    }

    /**
     * Removes only FeedPost items and leaves the header, fields and the View More row in place.
     * The idx-- after a removal makes the element that shifts into that slot get checked next.
     */
    private void clearPosts() {
        loadedUrls.clear();
        synchronized (items) {
            for (int idx = 0; idx < items.size(); idx++) {
                PageItem item = (PageItem) items.elementAt(idx);
                Object data = item.getData();
                if (data instanceof FeedPost) {
                    items.removeElementAt(idx--);
                }
            }
        }
    }

    /**
     * Restores the row to its idle "View More" state once a batch has been handled.
     */
    private void resetMoreButton() {
        loadMoreItem.setUrl("sleep(0)");
        loadMoreItem.setTitle(Localizer.translate("View More"));
        relayout();
    }

    /**
     * Shows "Loading..." on the row; requestFeed calls this before sending a request.
     */
    private void showLoadingMore() {
        loadMoreItem.setTitle(new StringBuffer().append(Localizer.translate("Loading")).append("...").toString());
        relayout();
    }

    /**
     * Reacts only to the two status fields. The field is emptied before the post is sent, and
     * empty text posts nothing.
     */
    public final void notifyInputFinished(PageItem editor) {
        if (editor == statusInput || editor == postInput) {
            TextField field = (TextField) editor;
            String text = field.getText();
            if (!StringUtil.isEmpty(text)) {
                field.setValue(null);
                FeedPost.postStatus(text);
            }
        }
    }

    /**
     * Scales the captured photo with the same StreamUtil.scaleImage limits as onPick, then posts
     * it with its thumbnail.
     */
    public final void onImageReady(byte[] photoData, Image thumbnail, String mediaType) {
        FileEntry entry = new FileEntry(photoData);
        StreamUtil.scaleImage(entry, 65535, 640);
        FeedPost.postPhoto(entry.content, thumbnail, mediaType);
    }

    public final boolean needsTitle() {
        return true;
    }

    public final boolean isDone() {
        return false;
    }

    /**
     * Uses Icons.placeholder as the thumbnail when the picked file has no icon; the file's display
     * name goes where onImageReady passes the media type.
     */
    public final void onPick(FileEntry entry) {
        StreamUtil.scaleImage(entry, 65535, 640);
        Image icon = (entry.icon == null) ? Icons.placeholder : entry.icon;
        FeedPost.postPhoto(entry.content, icon, entry.displayName);
    }

    /**
     * The chunk and result callbacks have no work on this page: readChunk returns null, writeChunk
     * returns 0, and the rest do nothing.
     */
    public final byte[] readChunk(int contentType, int userId, Object obj, int[] options) {
        return null;
    }

    public final void onPickBytes(FileEntry entry) {
    }

    public final byte writeChunk(String name, String type, String target,
        int offset, int length, byte[] data, Object context) {
        return 0;
    }

    public final void onResult(String name, String message, byte status) {
    }

    /**
     * Counts only FeedPost items, under the items lock; navigateTo uses it to size the next
     * request.
     */
    private int countPosts() {
        int count = 0;
        synchronized (items) {
            for (int idx = 0; idx < items.size(); idx++) {
                PageItem item = (PageItem) items.elementAt(idx);
                Object data = item.getData();
                if (data instanceof FeedPost) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * A null action is ignored. Flag 6 opens a text box with this page as callback, and put then
     * sends the entered text. Flag 1 opens the URL: http and https go through ItemListScreen with
     * a "moapp:" prefix, anything else goes to handleLink as the link title. Otherwise the action
     * URL is sent at once.
     */
    private void handleAction(FeedAction entry) {
        if (entry == null) {
            return;
        }
        if (entry.hasFlag(6)) {
            ChatTextBox chatBox = new ChatTextBox(
                StringUtil.orDefault(entry.title,
                    Localizer.translate("Please enter text")),
                entry.text, entry.getMaxSize(), entry.inputFlags, entry);
            chatBox.setCallback(this);
        } else if (entry.hasFlag(1)) {
            if (StringUtil.startsWith(entry.url, "http://") ||
                StringUtil.startsWith(entry.url, "https://")) {
                ItemListScreen.applyFilter("moapp:" + entry.url);
            } else {
                ItemInfo info = new ItemInfo();
                info.title = entry.url;
                super.handleLink(info);
            }
        } else {
            sendAction(entry, entry.url);
        }
        
        // Runs after every branch, including the text box one, so a flag 16 action that is not a
        // comment or like removes its post straight away.
        if (!entry.isCommentOrLike() && entry.hasFlag(16)) {
            removeItem(entry.owner.view);
        }
    }

    /**
     * The View More row asks for the shown count plus 10; with 20 posts on screen the limit is 30.
     * For a post that was created here and then failed, it offers Post Again (priority 0) and
     * Remove (priority 1), which handleCommand tells apart by priority.
     */
    public final boolean navigateTo(PageItem item) {
        if (item == loadMoreItem) {
            requestFeed(countPosts() + 10);
            return true;
        }
        if (item == composeItem) {
            SnapshotSupport.pick(this);
            return true;
        }
        if (item == statusSection) {
            postInput.fireUrlAction();
            return true;
        }
        
        Object data = item.getData();
        if (data instanceof FeedPost) {
            FeedPost post = (FeedPost) data;
            if (post.local && (post.isFailedStatus() || post.isFailedPhoto())) {
                Vector menuItems = new Vector();
                menuItems.addElement(
                    new MenuCommand(0, 
                        Localizer.translate("Post Again"), 1, 0, post));
                menuItems.addElement(
                    new MenuCommand(0,
                        Localizer.translate("Remove"), 1, 1, post));
                menuItems.addElement(MenuCommand.CANCEL);
                showChoiceBox(Localizer.translate("Select an action"), this, menuItems, 0);
                return true;
            }
            
            // Actions are stored at property key 2. A single action runs directly; with more, each
            // becomes a menu entry whose priority is its index. Posts with no actions fall through
            // to super.
            Vector actions = (Vector) post.props.getObject((byte) 2);
            if (actions != null && !actions.isEmpty()) {
                if (actions.size() == 1) {
                    handleAction((FeedAction) actions.firstElement());
                    return true;
                }
                
                Vector menuItems = new Vector();
                for (int idx = 0; idx < actions.size(); idx++) {
                    FeedAction action = (FeedAction) actions.elementAt(idx);
                    menuItems.addElement(new MenuCommand(0, action.name,
                        1, idx, action));
                }
                menuItems.addElement(MenuCommand.CANCEL);
                showChoiceBox(Localizer.translate("Select an action"),
                    this, menuItems, 0);
                return true;
            }
        }
        return super.navigateTo(item);
    }

    public final void flush() {
    }

    /**
     * The result is the Controller made by sendAction. Its loading state is switched off first; if
     * no FeedAction is mapped to it, the method returns without touching any post.
     */
    public final void receive(Object result, FormPage owner, byte[] data) {
        Controller resultController = (Controller) result;
        resultController.setLoading(false);
        
        Object entry = pendingRequests.remove(resultController);
        if (!(entry instanceof FeedAction)) {
            return;
        }
        
        FeedAction action = (FeedAction) entry;
        // Flag 4 adds one to the int at key 0, for example 3 to 4. Flag 8 toggles the bit of value
        // 2 in the byte at key 0: 5 becomes 7 and 7 becomes 5, as 0xFFFFFFFD clears only that bit.
        // Any other action reloads a batch.
        if (action.hasFlag(4)) {
            int count = action.owner.props.getInt((byte) 0);
            action.owner.props.setInt((byte) 0, count + 1);
            action.owner.refresh();
        } else if (action.hasFlag(8)) {
            int flags = action.owner.props.getByte((byte) 0);
            if ((flags & 2) == 0) {
                action.owner.props.setByte((byte) 0, (byte) (flags | 2));
            } else {
                action.owner.props.setByte((byte) 0, (byte) (flags & 0xFFFFFFFD));
            }
            action.owner.refresh();
            action.applyDisplayName();
        } else {
            requestFeed(batchSize);
        }
        
        // Undoes the setPending(true) from sendAction once the result has been applied.
        action.owner.setPending(false);
    }

    /**
     * A new Controller is made for each request so that receive can look up this action by its
     * Controller. It loads into its own current page and reports back to this sink.
     */
    private void sendAction(FeedAction entry, String text) {
        entry.owner.setPending(true);
        
        Controller requestController = new Controller();
        pendingRequests.put(requestController, entry);
        requestController.attach(requestController.currentPage);
        requestController.setSink(this);
        requestController.load(text, null,
            requestController.currentPage, null, true, false);
    }

    /**
     * Post Photo is added only when SnapshotSupport is available; the other three commands are
     * always added.
     */
    public final void addCommands(Vector menu) {
        insertCommandByPriority(menu, feedRefreshCommand);
        if (SnapshotSupport.isSupported()) {
            insertCommandByPriority(menu, postPhotoCommand);
        }
        insertCommandByPriority(menu, postStatusCommand);
        insertCommandByPriority(menu, feedSeparatorCommand);
    }

    /**
     * Posts are dropped and a store reload is scheduled only when the page is no longer active
     * after leaving.
     */
    public final void goBack() {
        leaveScreen();
        if (!active) {
            onReset();
        }
    }

    public final boolean handleCommand(Command command, Displayable displayable) {
        boolean handled = false;
        
        // Refresh resets the controller, selects the status item for this screen width and scrolls
        // to the top before requesting a batch. Then &= -2 clears the lowest bit that markPending
        // set (3 becomes 2) and hides the menu item again.
        if (command == feedRefreshCommand) {
            controller.reset();
            controller.display(this);
            
            PageItem selected = 
                Screen.manager.wideScreen ? statusSection : statusInput;
            setSelectedIndex(items.indexOf(selected));
            scrollTo(0);
            requestFeedDefault();
            
            super.runtimeFlags &= -2;
            setMenuState(false);
            handled = true;
        } else if (command == postPhotoCommand) {
            navigateTo(composeItem);
            handled = true;
        } else if (command == postStatusCommand) {
            postInput.fireUrlAction();
            handled = true;
        } else if (command instanceof MenuCommand) {
            MenuCommand mc = (MenuCommand) command;
            Object payload = mc.payload;
            
            if (payload instanceof FeedAction) {
                handleAction((FeedAction) payload);
                handled = true;
            } else if (payload instanceof FeedPost) {
                // Priority 0 is Post Again: the failed view is removed before the same text or
                // photo is posted again. Priority 1 is Remove.
                if (command.getPriority() == 0) {
                    FeedPost post = (FeedPost) payload;
                    if (post.isFailedStatus()) {
                        removeItem(post.view);
                        FeedPost.postStatus(post.text);
                    } else if (post.isFailedPhoto()) {
                        removeItem(post.view);
                        FeedPost.postPhoto(post.photoData,
                            post.thumbnail, post.mediaType);
                    }
                } else if (command.getPriority() == 1) {
                    removeItem(((FeedPost) payload).view);
                }
            }
        }
        
        // Commands this page doesn't handle, including the separator, go to FormPage.
        if (!handled) {
            return super.handleCommand(command, displayable);
        }
        return handled;
    }

    /**
     * Empty keys and values other than FeedAction are ignored. The key is URL-encoded and appended
     * to the action URL; flag 1 actions open that URL through ItemListScreen, and others send it
     * with sendAction.
     */
    public final void put(String key, Object value) {
        if (StringUtil.isEmpty(key)) {
            return;
        }
        
        if (value instanceof FeedAction) {
            FeedAction entry = (FeedAction) value;
            String fullKey = entry.url + StringUtil.urlEncode(key);
            
            if (entry.hasFlag(1)) {
                ItemListScreen.applyFilter("moapp:" + fullKey);
                return;
            }
            
            sendAction(entry, fullKey);
        }
    }

    /**
     * Adds the body at property key 3 of each shown post, in page order, null bodies included.
     */
    private void collectPostBodies(Vector dst) {
        synchronized (items) {
            for (int idx = 0; idx < items.size(); idx++) {
                PageItem item = (PageItem) items.elementAt(idx);
                Object data = item.getData();
                if (data instanceof FeedPost) {
                    Object body = ((FeedPost) data).props.getObject((byte) 3);
                    dst.addElement(body);
                }
            }
        }
    }

    /**
     * Builds params as the limit followed by every shown post body; for a limit of 10 with three
     * posts shown that is [10, b1, b2, b3], sent as request type 5 without a callback.
     */
    private void requestFeed(int limit) {
        showLoadingMore();
        Vector params = new Vector();
        params.addElement(new Integer(limit));
        collectPostBodies(params);
        postRequest((byte) 5, params, null);
    }

    private void requestFeedDefault() {
        requestFeed(batchSize);
    }

    /**
     * The store is named "ES_" plus the user name. Posts are read one after another until the
     * stream is used up; any exception logs "EL.RFC" and discards the whole batch. Only posts
     * whose body isn't already shown are added, after waiting for layout under the items lock.
     */
    private void loadSavedPosts() {
        String storeName = "ES_" + MORANGE.instance.username;
        byte[] data = RecordStoreWrapper.loadFirstRecord(storeName, false);
        if (data == null) {
            return;
        }
        
        Vector posts = new Vector();
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            while (bais.available() > 0) {
                FeedPost post = new FeedPost(bais);
                posts.addElement(post);
            }
            bais.close();
        } catch (Exception e) {
            MORANGE.log(new StringBuffer().append("EL.RFC: ").append(e).toString());
            return;
        }
        
        enableLayout(false);
        synchronized (items) {
            awaitLayout();
            for (int idx = 0; idx < posts.size(); idx++) {
                FeedPost post = (FeedPost) posts.elementAt(idx);
                byte[] body = (byte[]) post.props.getObject((byte) 3);
                if (!hasPost(body)) {
                    super.addLayoutable(post.view, false);
                }
            }
        }
        enableLayout(true);
    }

    /**
     * Deletes the user's saved posts, then asks the server for a fresh batch.
     */
    public final void refreshSaved() {
        String storeName = "ES_" + MORANGE.instance.username;
        RecordStoreWrapper.removeStore(storeName, false);
        requestFeedDefault();
    }

    /**
     * Loads only if a load already happened or the page is active or current; otherwise the load
     * waits for onFocus or setup.
     */
    public final void ensureLoaded() {
        if (feedLoaded || active || isCurrent()) {
            startLoad();
        }
    }

    /**
     * Sets feedLoaded first so that re-entering callers don't start a second load, then requests a
     * type 5 post batch and a type 3 menu list.
     */
    private void startLoad() {
        feedLoaded = true;
        controller.reset();
        controller.display(this);
        requestFeedDefault();
        postRequest((byte) 3, null, null);
    }

    public final boolean isRefreshable() {
        return true;
    }

    /**
     * Takes on the tab's controller; onFocus syncs the controller again from this tab.
     */
    public final void attachTab(PageTab slot) {
        feedContext = slot;
        controller = slot.controller;
    }

    /**
     * The first focus after creation or onReset shows the saved posts before the network load
     * begins. The tab's controller and active state are copied after that.
     */
    public final void onFocus() {
        super.onFocus();
        if (needsReload) {
            needsReload = false;
            loadSavedPosts();
            controller.reset();
            controller.display(this);
        }
        
        if (!feedLoaded) {
            startLoad();
        }
        
        if (feedContext != null) {
            PageTab slot = feedContext;
            controller = slot.controller;
            active = slot.controller.currentPage.active;
        }
    }

    /**
     * Sets the lowest runtimeFlags bit and shows the menu item; the Refresh command clears both.
     */
    private void markPending() {
        super.runtimeFlags |= 1;
        setMenuState(true);
    }

    /**
     * A message id is made only when a callback is given; without one the command is sent with a
     * null id.
     */
    public static void postRequest(byte requestType, Vector params,
        Object callback) {
        MORANGE.instance.connection.sendCommand(
            callback == null ? null : StreamUtil.newId(),
            FeedCodec.command, 2,
            new FeedCodec().set(requestType, params), callback);
    }

    public final ServiceMessage parse(int responseType, InputStream in)
        throws IOException {
        if (responseType == FeedCodec.command) {
            return new FeedCodec().readFrom(in);
        }
        return null;
    }

    /**
     * Invalid responses are dropped. takeAttribute fetches the object stored for this sender id,
     * which types 11 and 12 use as the local post.
     */
    public final void process(String senderId, ServiceMessage response, int flags) {
        if (!StreamUtil.isValidResponse(response, this)) {
            return;
        }
        
        FeedCodec syncResponse = (FeedCodec) response;
        Vector data = syncResponse.children;
        Object relatedPost = MORANGE.instance.connection
            .takeAttribute(senderId);
        
        try {
            switch (syncResponse.type) {
            // Type 3 appends a separator with priority one above the last entry (4 gives 5) and
            // stores the list as the menu; this needs the last element to be a MenuCommand. An
            // empty list clears the menu.
            case 3:
                if (!data.isEmpty()) {
                    data.addElement(
                        new MenuCommand(0, "-", 1,
                            ((MenuCommand)
                                data.lastElement()).priority + 1,
                            null));
                    this.menuItems = data;
                    for (int idx = 0; idx < data.size(); idx++) {
                        data.elementAt(idx);
                    }
                } else {
                    this.menuItems = null;
                }
                break;
                
            // Type 5 data is [n, n bodies to remove, then FeedPosts]. [2, b1, b2, p1, p2] removes
            // the posts with bodies b1 and b2, then appends p1 and p2 unless an equal body is
            // already shown. The selection index is put back afterwards, and the result is saved.
            case 5:
                enableLayout(false);
                synchronized (items) {
                    super.awaitLayout();
                    firstPostId();
                    int prevSelected = this.selectedIndex;
                    int dataIdx = 0;
                    
                    int replaceCount = ((Integer) data.elementAt(dataIdx++))
                        .intValue();
                    for (int idx = 0; idx < replaceCount; idx++) {
                        byte[] body = (byte[]) data.elementAt(dataIdx++);
                        removePostsMatching(body);
                    }
                    
                    while (dataIdx < data.size()) {
                        FeedPost post = (FeedPost) data.elementAt(dataIdx++);
                        byte[] body = (byte[]) post.props.getObject((byte) 3);
                        if (!hasPost(body)) {
                            super.addLayoutable(post.view, false);
                        }
                    }
                    
                    super.setSelectedIndex(prevSelected);
                }
                enableLayout(true);
                resetMoreButton();
                if (!data.isEmpty()) {
                    controller.display(this);
                }
                saveToStore();
                break;
                
            // Both branches call markPending. pendingSync is set unless the app is running and the
            // page is neither active nor current.
            case 21:
                if (!MORANGE.instance.suspended && !active &&
                    !isCurrent()) {
                    markPending();
                    break;
                }
                pendingSync = true;
                markPending();
                break;
                
            // While suspended the request is deferred through pendingSync; otherwise a batch is
            // requested right away.
            case 22:
                if (MORANGE.instance.suspended) {
                    pendingSync = true;
                } else {
                    requestFeedDefault();
                }
                break;
                
            // The first element is a status byte. A non-zero status marks the local post failed,
            // which later makes navigateTo offer Post Again. Zero replaces the local view with the
            // server's post at index 1, but only if the local view is still on the page.
            case 11:
            case 12:
                byte status = ((Byte) data.elementAt(0)).byteValue();
                if (status != 0) {
                    FeedPost post = (FeedPost) relatedPost;
                    if (post != null) {
                        post.markFailed();
                    }
                    break;
                }
                
                FeedPost post = (FeedPost) relatedPost;
                if (post != null) {
                    enableLayout(false);
                    synchronized (items) {
                        if (items.contains(post.view)) {
                            super.awaitLayout();
                            super.removeItem(post.view);
                            if (data.size() > 1) {
                                FeedPost replacement = (FeedPost)
                                    data.elementAt(1);
                                super.addLayoutable(replacement.view,
                                    false);
                                controller.display(this);
                            }
                        }
                    }
                    enableLayout(true);
                }
                break;
            }
        } catch (Throwable t) {
            MORANGE.log(
                new StringBuffer().append("E.PMP: ").append(t)
                .append(" ").append(syncResponse.type)
                .append(" ").append(senderId).toString());
            return;
        }
    }

    /**
     * Null or empty bodies match nothing. Every post with an equal body is removed, and idx--
     * keeps the shifted element in the scan; the caller holds the items lock.
     */
    private void removePostsMatching(byte[] body) {
        if (body == null || body.length == 0) {
            return;
        }
        for (int idx = 0; idx < items.size(); idx++) {
            PageItem item = (PageItem) items.elementAt(idx);
            Object data = item.getData();
            if (data instanceof FeedPost) {
                byte[] postBody = (byte[]) ((FeedPost) data).props
                    .getObject((byte) 3);
                if (StreamUtil.equalBytes(body, postBody)) {
                    items.removeElementAt(idx--);
                }
            }
        }
    }

    /**
     * Post bodies are the duplicate key. A null or empty body never counts as shown, so posts
     * without a body are always added.
     */
    private boolean hasPost(byte[] body) {
        if (body == null || body.length == 0) {
            return false;
        }
        for (int idx = 0; idx < items.size(); idx++) {
            PageItem item = (PageItem) items.elementAt(idx);
            Object data = item.getData();
            if (data instanceof FeedPost) {
                byte[] postBody = (byte[]) ((FeedPost) data).props
                    .getObject((byte) 3);
                if (StreamUtil.equalBytes(body, postBody)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the id of the first post in page order, or 0 when no post is shown.
     */
    private int firstPostId() {
        for (int idx = 0; idx < items.size(); idx++) {
            PageItem item = (PageItem) items.elementAt(idx);
            Object data = item.getData();
            if (data instanceof FeedPost) {
                return ((FeedPost) data).id;
            }
        }
        return 0;
    }

    /**
     * Centres the text horizontally, e.g. (240-80)/2 = 80, and vertically in the height left after
     * the content offset.
     */
    public final void paintContent(Graphics g) {
        super.paintContent(g);
        if (items.isEmpty()) {
            g.setFont(Icons.hintFont);
            g.setColor(0xCCCCCC);
            String text = feedLoadingText;
            int textWidth = g.getFont().stringWidth(text);
            int x = (screenWidth - textWidth) / 2;
            int y = (screenHeight - getContentOffset()) / 2;
            g.drawString(text, x, y, 0);
        }
    }

    /**
     * Needs a user name. Writes the first batchSize posts in page order, so with a batchSize of 20
     * and 35 posts shown only 20 are saved. A write error logs "EL.STC" and saves nothing, and a
     * store error is dropped silently.
     */
    private void saveToStore() {
        if (StringUtil.isEmpty(MORANGE.instance.username)) {
            return;
        }
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            synchronized (items) {
                int count = batchSize;
                for (int idx = 0; idx < items.size() && count > 0; idx++) {
                    PageItem item = (PageItem) items.elementAt(idx);
                    Object data = item.getData();
                    if (data instanceof FeedPost) {
                        FeedPost post = (FeedPost) data;
                        post.writeTo(baos);
                        count--;
                    }
                }
            }
        } catch (Exception e) {
            MORANGE.log(new StringBuffer().append("EL.STC: ").append(e).toString());
            return;
        }
        
        try {
            byte[] dataBytes = StreamUtil.toByteArray(baos);
            String storeName = "ES_" + MORANGE.instance.username;
            RecordStoreWrapper.saveRecord(storeName, dataBytes, false);
        } catch (Exception e) {
            return;
        }
    }

    public final void onSave() {
    }

    public final void resetController() {
        controller.reset();
    }

    /**
     * A call with true does nothing. With false, the deferred sync and image reload each run once
     * and their flags are cleared.
     */
    public final void onSuspendChanged(boolean success) {
        if (success) {
            return;
        }
        
        if (pendingSync) {
            pendingSync = false;
            requestFeed(batchSize);
        }
        
        if (pendingRefresh) {
            pendingRefresh = false;
            reloadPostImages();
        }
    }

    /**
     * Saved posts are merged on every setup, since hasPost skips those already shown, while the
     * network load starts only once.
     */
    public final void setup(Vector items, CommandListener listener,
        boolean pageChange) {
        super.setup(items, listener, pageChange);
        loadSavedPosts();
        if (!feedLoaded) {
            startLoad();
        }
    }

    /**
     * Marks the store for a reload on the next focus and drops the shown posts.
     */
    public final void onReset() {
        needsReload = true;
        clearPosts();
    }

    public final boolean isPersistent() {
        return true;
    }

    /**
     * Shows or hides the item named "moeventfeed:ShowMain" on the home navigator's current page;
     * nothing happens when there is no page or an overlay is open.
     */
    private static void setMenuState(boolean enabled) {
        FormPage page = HomeScreen.getInstance().navigator.currentPage;
        if (page == null || page.controller.overlay != null) {
            return;
        }
        PageItem menuItem = page.getItemByName("moeventfeed:ShowMain");
        if (menuItem != null) {
            menuItem.setVisible(enabled);
        }
    }

    public final boolean hasOwnMenu() {
        return true;
    }

    /**
     * Static hooks the timer task uses to reach the page's private state; setRefreshFlag returns
     * the value it assigned.
     */
    public static boolean setRefreshFlag(NewsFeedScreen screen, boolean value) {
        return screen.pendingRefresh = value;
    }

    public static void refreshFrom(NewsFeedScreen screen) {
        screen.reloadPostImages();
    }
}
