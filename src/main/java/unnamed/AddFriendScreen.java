/*
 * Builds a single list screen offering ways to add a friend: by PIN, by mobile number, search,
 * recommendations and an SMS invite. Selecting a row in navigateTo either clears one of two hidden
 * text fields and fires its URL action, or applies a filter string. When a field reports finished
 * input, notifyInputFinished passes any non-empty text to FriendSession or FriendManager. showPin
 * rewrites the PIN row with the user's own PIN when one is known. Layout is switched off around
 * each batch of changes and switched back on afterwards.
 */
package unnamed;

public final class AddFriendScreen extends ItemListScreen {
    private RowItem addByMobileItem;
    private RowItem addByPinItem;
    private RowItem searchItem;
    private RowItem recommendItem;
    private RowItem tellFriendItem;
    private TextField pinField;
    private TextField mobileField;
    private TextBlock titleItem;
    /**
     * Set inside the constructor; getInstance ignores the result of new and returns this field
     * instead.
     */
    private static AddFriendScreen instance;

    /**
     * Private, so the screen is obtained only through getInstance.
     */
    private AddFriendScreen() {
        super(Localizer.translate("Add Friend"), null, false);

        AddFriendScreen.instance = this;
        super.setTitle("");
        // Layout stays off while all items are added and is switched back on at the end of the
        // constructor.
        super.enableLayout(false);

        this.titleItem = new TextBlock(this, Localizer.translate("Add Friend"), 135);
        this.addItem(this.titleItem);
        this.addItem(new HorizontalRule(this, 4));

        this.addByMobileItem = new RowItem(this, Localizer.translate("Add by Mobile Number"), null, null, null, 2, Icons.get(Icons.addFriendIcon), null);
        this.addByMobileItem.minLines = 2;
        this.addByPinItem = new RowItem(this, Localizer.translate("Add by PIN"), null, null, null, 2, Icons.get(Icons.addFriendIcon), null);
        this.searchItem = new RowItem(this, Localizer.translate("Search for Friends"), null, null, null, 2, Icons.get(Icons.addFriendIcon), null);
        this.searchItem.minLines = 2;
        this.recommendItem = new RowItem(this, Localizer.translate("Friends You May Know"), null, null, null, 2, Icons.get(Icons.recommendIcon), null);
        this.recommendItem.minLines = 2;
        this.tellFriendItem = new RowItem(this, Localizer.translate("Tell a Friend"), null, null, null, 2, Icons.get(Icons.smsIcon), null);
        this.tellFriendItem.minLines = 2;

        // Rows appear in the order added here, so the PIN row comes before the mobile row even
        // though the mobile row was created first.
        this.addItem(this.addByPinItem).setUrl("U");
        this.addItem(this.addByMobileItem).setUrl("U");
        this.addItem(this.searchItem).setUrl("U");
        this.addItem(this.recommendItem).setUrl("U");
        this.addItem(new HorizontalRule(this, 4));
        this.addItem(this.tellFriendItem).setUrl("U");

        // Both input fields are added hidden; navigateTo clears one and fires its URL action, and
        // notifyInputFinished identifies each field by reference.
        this.pinField = new TextField(this, null, null, null, -1, 200, 0, false, -1);
        this.pinField.setHint(Localizer.translate("Friend's PIN"));
        this.pinField.addState(2);
        this.pinField.setVisible(false);
        this.addItem(this.pinField);

        this.mobileField = new TextField(this, null, null, null, -1, 200, 3, false, -1);
        this.mobileField.setHint(Localizer.translate("Friend's Mobile Number"));
        this.mobileField.addState(2);
        this.mobileField.setVisible(false);
        this.addItem(this.mobileField);

        this.showPin();
        super.enableLayout(true);
    }

    /**
     * Synchronized so concurrent first calls cannot build two screens.
     */
    public synchronized static AddFriendScreen getInstance() {
        if (AddFriendScreen.instance == null) {
            new AddFriendScreen();
        }
        return AddFriendScreen.instance;
    }

    public final void showPin() {
        super.enableLayout(false);
        Friend me = FriendSession.getInstance().me;
        // If there is no signed-in friend record, or its field 2 is empty, the row keeps its Add
        // by PIN label.
        String pin = (me == null) ? null : me.data.getString((byte)2);
        if (!StringUtil.isEmpty(pin)) {
            // For example, PIN 12AB turns the translated template Your PIN: %1 into Your PIN:
            // 12AB.
            this.addByPinItem.setFullText(StringUtil.replace(Localizer.translate("Your PIN: %1"), "%1", pin));
        }
        super.enableLayout(true);
    }

    public final void goBack() {
        super.leaveScreen();
    }

    /**
     * Empty text from either field is ignored, and any other item does nothing.
     */
    public final void notifyInputFinished(PageItem item) {
        if (item == this.pinField) {
            String pin = this.pinField.getText();
            if (!StringUtil.isEmpty(pin)) {
                FriendSession.getInstance().addFriend(pin);
            }
        }
        else if (item == this.mobileField) {
            String mobile = this.mobileField.getText();
            if (!StringUtil.isEmpty(mobile)) {
                FriendManager.getInstance().addFriendBy(mobile, null);
            }
        }
    }

    /**
     * With no name, the no-name template has %ME% replaced by the user's label and %PROD% replaced
     * by the app name. The text is then wrapped as a SendSMS command with tab-separated fields.
     * With a name, Invitee builds the text instead.
     */
    public static void sendSms(final String phone, final String name) {
        String sms;
        if (StringUtil.isEmpty(name)) {
            final String template = FriendManager.getInstance().noNameTemplate;
            sms = StringUtil.replace(template, "%ME%", FriendSession.getInstance().me.getLabel());
            sms = StringUtil.replace(sms, "%PROD%", Localizer.appName);
            // For example, template text T and phone 555 give SendSMS?sms=T, then tab to=555, tab
            // noEdit=1, tab silent=0; the to= part is left out when no phone is given.
            sms = "SendSMS?sms=" + sms + (StringUtil.isEmpty(phone) ? "" : ("\tto=" + phone)) + "\tnoEdit=1" + "\tsilent=0";
        }
        else {
            sms = Invitee.buildSmsUrl(phone, name);
        }

        new SmsSender().send(sms);
    }

    /**
     * Returns true for the five rows handled here; any other item goes to the superclass, and its
     * answer is returned.
     */
    public final boolean navigateTo(final PageItem item) {
        if (item == this.addByPinItem) {
            // Cleared first so an earlier entry does not reappear.
            this.pinField.setValue("");
            this.pinField.fireUrlAction();
        }
        else if (item == this.addByMobileItem) {
            this.mobileField.setValue("");
            this.mobileField.fireUrlAction();
        }
        else if (item == this.searchItem) {
            ItemListScreen.applyFilter("moapp:mochat:SearchForFriends");
        }
        else if (item == this.recommendItem) {
            ItemListScreen.applyFilter("moapp:req:Recommendations");
        }
        else if (item == this.tellFriendItem) {
            // Null phone and name take the no-name template path with no to= field.
            sendSms(null, null);
        }
        else {
            return super.navigateTo(item);
        }
        return true;
    }
}
