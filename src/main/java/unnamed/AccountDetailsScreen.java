/*
 * Shows one IM account's service image, service name, ID and status, followed by action rows whose
 * visibility depends on the account's computeRightImageWidth and computeRightImageHeight results
 * and its flag bits. A TimerTask polls the account every 500 ms to keep that visibility and the
 * status text current, and goBack cancels it. navigateTo sends row activations to AccountsScreen
 * or ChatListScreen, opens a status menu, or asks for confirmation. commandAction receives the
 * status pick and the delete confirmation, and put receives the friend ID typed into a
 * ChatTextBox. The status menu items are static and shared, so showStatusMenu rewrites their
 * labels and check icons on every call.
 */
package unnamed;

import Main.MORANGE;

import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class AccountDetailsScreen extends ItemListScreen implements KeyValueSink {
    private ImAccount account;
    private RowItem myProfileButton;
    private RowItem changeStatusButton;
    private RowItem connectButton;
    private RowItem disconnectButton;
    private RowItem addFriendButton;
    private RowItem editButton;
    private RowItem deleteButton;
    private TextBlock statusLabel;
    private ImageItem serviceImage;
    /**
     * Created in the constructor and scheduled on the shared MORANGE timer. It must be cancelled
     * when the screen is left, or it keeps polling the account and updating these rows.
     */
    private TimerTask statusTimer;

    /**
     * Localized once in the static initializer and reapplied as labels by showStatusMenu on each
     * call.
     */
    private static String invisibleText;
    private static String onlineText;
    private static String awayText;
    private static String busyText;

    public AccountDetailsScreen(ImAccount account) {
        super(Localizer.translate("Account Details"), null, false);
        this.account = account;

        // Both values are read once here for the initial visibility, and the timer task recomputes
        // them on every tick.
        boolean accountEnabled = account.computeRightImageWidth();
        boolean accountConnected = account.computeRightImageHeight();

        addItem(new ImageItem(this, 0, 4));

        serviceImage = new ImageItem(this, account.getServiceImageForState(), 0)
                .setAutoBreak(false);
        addItem(serviceImage);

        addItem(new TextBlock(this, ImAccount.getServiceName(account.contact.getByte((byte) 0)), 130));
        addItem(new ImageItem(this, 0, 4));

        addHorizontalRule();
        addItem(new ImageItem(this, 0, 4));

        // Account ID label
        addItem(new BoxElement(this).setWidth(10));
        addItem(new BoxElement(this).setPercentWidth(30));
        addItem(new TextBlock(this, Localizer.translate("Account"), 16));
        addItem(new BoxElement(this));
        addItem(new TextBlock(this, account.contact.getString((byte) 0), 0));
        addItem(new BoxElement(this).setEndsColumns(true).addStyle(2));
        addItem(new ImageItem(this, 0, 4));

        // Account connection status label
        addItem(new BoxElement(this).setWidth(10));
        addItem(new BoxElement(this).setPercentWidth(30));
        addItem(new TextBlock(this, Localizer.translate("Status"), 16));
        addItem(new BoxElement(this));
        statusLabel = new TextBlock(this, account.getStatusDescription(), 0);
        addItem(statusLabel);
        addItem(new BoxElement(this).setEndsColumns(true).addStyle(2));
        addItem(new ImageItem(this, 0, 4));

        // Buttons
        connectButton = new RowItem(this);
        connectButton.setTitle(Localizer.translate("Connect"));
        connectButton.addAttributes(2);
        connectButton.setUrl("url");
        // Connect and Delete show only while computeRightImageWidth is false, and Disconnect only
        // while it is true, so exactly one of Connect or Disconnect is ever visible.
        connectButton.setVisible(!accountEnabled);
        addItem(connectButton);

        changeStatusButton = new RowItem(this);
        changeStatusButton.setTitle(Localizer.translate("Change My Status"));
        changeStatusButton.addAttributes(2);
        changeStatusButton.setUrl("url");
        // Change My Status, Add Friend and My Profile each need computeRightImageHeight to be true
        // plus their own flag bit (2, 2048 and 1 respectively), while Edit needs only flag 32.
        changeStatusButton.setVisible(accountConnected && account.hasFlag(2));
        addItem(changeStatusButton);

        addFriendButton = new RowItem(this);
        addFriendButton.setTitle(Localizer.translate("Add Friend"));
        addFriendButton.addAttributes(2);
        addFriendButton.setUrl("url");
        addFriendButton.setVisible(accountConnected && account.hasFlag(2048));
        addItem(addFriendButton);

        editButton = new RowItem(this);
        editButton.setTitle(Localizer.translate("Edit"));
        editButton.addAttributes(2);
        editButton.setUrl("url");
        editButton.setVisible(account.hasFlag(32));
        addItem(editButton);

        myProfileButton = new RowItem(this);
        myProfileButton.setTitle(Localizer.translate("My Profile"));
        myProfileButton.addAttributes(2);
        myProfileButton.setUrl("url");
        myProfileButton.setVisible(accountConnected && account.hasFlag(1));
        addItem(myProfileButton);

        addHorizontalRule();

        disconnectButton = new RowItem(this);
        disconnectButton.setTitle(Localizer.translate("Disconnect"));
        disconnectButton.addAttributes(2);
        disconnectButton.setUrl("url");
        disconnectButton.setVisible(accountEnabled);
        addItem(disconnectButton);

        deleteButton = new RowItem(this);
        deleteButton.setTitle(Localizer.translate("Delete"));
        deleteButton.addAttributes(2);
        deleteButton.setUrl("url");
        deleteButton.setVisible(!accountEnabled);
        addItem(deleteButton);

        addItem(new HorizontalRule(this, 4));

        // Repeats the constructor's visibility rules so the rows follow connection changes made
        // elsewhere while this screen is open.
        statusTimer = new TimerTask() {
            public final void run() {
                boolean accountEnabled = account.computeRightImageWidth();
                boolean accountConnected = account.computeRightImageHeight();
                connectButton.setVisible(!accountEnabled);
                disconnectButton.setVisible(accountEnabled);
                deleteButton.setVisible(!accountEnabled);
                addFriendButton.setVisible(accountConnected && account.hasFlag(2048));
                changeStatusButton.setVisible(accountConnected && account.hasFlag(2));
                myProfileButton.setVisible(accountConnected && account.hasFlag(1));

                String accountStatus = account.getStatusDescription();
                // Only a changed status text triggers the image update and relayout, which avoids
                // relaying the screen out twice a second.
                if (!StringUtil.equal(accountStatus, statusLabel.text)) {
                    statusLabel.setText(account.getStatusDescription());
                    serviceImage.setImage(account.getServiceImageForState());
                    relayout();
                }
            }
        };

        // Delay 0 and period 500 run the first check at once and then every half second.
        MORANGE.instance.timer.schedule(statusTimer, 0, 500);
        bgColor = 0xffffff;
    }

    public final void goBack() {
        // Cancelling first keeps the task from touching this screen's rows after it is left.
        statusTimer.cancel();
        super.goBack();
    }

    /**
     * Shared by every instance, and commandAction identifies the chosen status by reference
     * equality against these objects.
     */
    public static MenuCommand invisibleItem;
    public static MenuCommand onlineItem;
    public static MenuCommand awayItem;
    public static MenuCommand busyItem;
    public static MenuCommand cancelItem;

    static {
        invisibleText = Localizer.translate("Invisible");
        onlineText = Localizer.translate("Online");
        awayText = Localizer.translate("Away");
        busyText = Localizer.translate("Busy");

        new StringBuffer().append(invisibleText).append(" ").append("\u2713").toString();
        new StringBuffer().append(onlineText).append(" ").append("\u2713").toString();
        new StringBuffer().append(awayText).append(" ").append("\u2713").toString();
        new StringBuffer().append(busyText).append(" ").append("\u2713").toString();

        invisibleItem = new MenuCommand(0, "Invisible", 1, 1, null);
        onlineItem = new MenuCommand(0, "Online", 1, 2, null);
        awayItem = new MenuCommand(0, "Away", 1, 3, null);
        busyItem = new MenuCommand(0, "Busy", 1, 4, null);
        cancelItem = new MenuCommand(0, "Cancel", 1, 5, null);
    }

    /**
     * Builds the menu in the order Invisible (only when allowInvisibleMode is true), Online, Away,
     * Busy, Cancel, and shows it on whichever screen is current. A state of 0 to 3 checks the
     * matching item, and any other value leaves all of them unchecked; for example, state 2 checks
     * only Away.
     */
    public static void showStatusMenu(byte state, CommandListener listener, boolean allowInvisibleMode) {
        Vector menu = new Vector();
        if (allowInvisibleMode) {
            menu.addElement(invisibleItem);
        }
        menu.addElement(onlineItem);
        menu.addElement(awayItem);
        menu.addElement(busyItem);
        menu.addElement(cancelItem);

        // Labels and icons are reset on each call because the items are static and may still carry
        // the check mark from an earlier call.
        invisibleItem.withCustomLabel(invisibleText);
        onlineItem.withCustomLabel(onlineText);
        awayItem.withCustomLabel(awayText);
        busyItem.withCustomLabel(busyText);

        invisibleItem.icon = null;
        onlineItem.icon = null;
        awayItem.icon = null;
        busyItem.icon = null;
        // the current status gets the check mark
        switch (state) {
            case 0:
                invisibleItem.icon = Icons.get(Icons.CHECK);
                break;
            case 1:
                onlineItem.icon = Icons.get(Icons.CHECK);
                break;
            case 2:
                awayItem.icon = Icons.get(Icons.CHECK);
                break;
            case 3:
                busyItem.icon = Icons.get(Icons.CHECK);
                break;
        }

        // listener receives the pick, so navigateTo passes this screen to have its commandAction
        // apply the presence.
        Screen.manager.currentScreen.showChoiceBox(Localizer.translate("Change My Status"), listener, menu, 0);
    }

    /**
     * Returns true when the item is one of this screen's rows and has been handled, and false for
     * anything else.
     */
    public final boolean navigateTo(PageItem item) {
        if (item == connectButton) {
            AccountsScreen.getInstance().connectAccount(account);
            // The accounts list is refreshed at once, and this screen's rows catch up on the next
            // timer tick.
            AccountsScreen.getInstance().refreshItems();
            return true;
        } else if (item == disconnectButton) {
            AccountsScreen.getInstance().disconnectAccount(account);
            AccountsScreen.getInstance().refreshItems();
            return true;
        } else if (item == deleteButton) {
            // Deletion waits for confirmation, and deleteButton is passed as the payload that
            // commandAction later matches.
            showConfirmBox(Localizer.translate("Confirm to delete?"),
                    12, deleteButton);
            return true;
        }  else if (item == editButton) {
            AccountsScreen.getInstance();
            AccountsScreen.openEditAccount(account);
            return true;
        } else if (item == myProfileButton) {
            // Builds a moapp MyProfile URI from the account ID and its numeric type byte, both
            // URL-encoded; for example, a type byte of 3 gives accountType=3.
            ItemListScreen.applyFilter("moapp:moim:MyProfile?accountId=" + StringUtil.urlEncode(account.contact.getString((byte) 0)) +
                    "&accountType=" + StringUtil.urlEncode(String.valueOf(account.contact.getByte((byte) 0))));
            return true;
        } else if (item == addFriendButton) {
            // setCallback makes this screen's put receive the entered text, and put casts its item
            // argument to ImAccount.
            ChatTextBox tb = new ChatTextBox(Localizer.translate("Input friend's ID"), "", 200, 524288, account);
            tb.setCallback(this);
            return true;
        } else if (item == changeStatusButton) {
            // Byte 1 of the contact record supplies the current status for the check mark, and the
            // Invisible choice is offered only when isFriend is false.
            showStatusMenu(account.contact.getByte((byte) 1), this, !account.contact.isFriend());
            return true;
        }

        return false;
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Each of the four shared status items is matched by identity and sets the corresponding
        // presence constant.
        if (command == invisibleItem) {
            account.setPresence(ImAccount.PRESENCE_INVISIBLE);
        } else if (command == onlineItem) {
            account.setPresence(ImAccount.PRESENCE_ONLINE);
        } else if (command == awayItem) {
            account.setPresence(ImAccount.PRESENCE_AWAY);
        } else if (command == busyItem) {
            account.setPresence(ImAccount.PRESENCE_BUSY);
        } else if (command instanceof MenuCommand) {
            MenuCommand menuCmd = (MenuCommand) command;
            if (menuCmd.kind == 2 && menuCmd.payload == deleteButton) {
                // The account is disconnected before it is deleted, and then the screen is left,
                // which also cancels the status timer.
                AccountsScreen.getInstance().disconnectAccount(account);
                AccountsScreen.getInstance().deleteAccount(account, true);
                goBack();
            } else {
                super.commandAction(command, displayable);
            }
        }
    }

    public final void put(String text, Object item) {
        // An empty ID is ignored, so no friend request is sent for it.
        if (StringUtil.isEmpty(text)) return;
        ChatListScreen.getInstance().requestFriend((ImAccount) item, text);
    }
}
