/*
 * Keeps one chat list screen that merges friends, IM account contacts, invites, public group links
 * and open conversations into a single item vector, grouped under section header rows for Groups,
 * Contacts and Chats. Incoming packets (onMessage, onTyping, onPing, onContactsSync,
 * onContactAdded, onImageUpdate) first resolve their account through AccountsScreen, then match an
 * existing ChatListItem or add one, and pass events on to that item's Conversation. Three vectors
 * track conversations: chatList holds every conversation added via addChat and drives the Chats
 * title, the static openChats sets the cycling order for switchChat, and activeChats holds
 * conversations with fresh activity and drives the home indicator. Batch edits of items lock the
 * items vector and are wrapped in enableLayout(false)/enableLayout(true). The section headers are
 * static fields created by the constructor, so getInstance must run before code that reads them.
 */
package unnamed;

import Main.MORANGE;

import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class ChatListScreen
  extends MultiSelectList
  implements KeyValueSink, TabPage, StateSaver
{
  /**
   * Period in milliseconds (60000, one minute) between history flushes by the timer task; the
   * first run starts with no delay.
   */
  private static final int HISTORY_SAVE_PERIOD = 60000;
  /**
   * Set by the constructor before construction finishes, so getInstance calls made from inside the
   * constructor (addItem calls getInstance().updateContactsPage()) get this partly built object
   * instead of creating another.
   */
  public static ChatListScreen instance;
  private Command startGroupChatCommand;
  private Command broadcastCommand;
  private Command imAccountsCommand;
  private Command addFriendCommand;
  private Command endChatsCommand;
  private Command viewProfileCommand;
  private MenuCommand jumpToTopCommand;
  private MenuCommand topSeparator;
  private Command deleteFriendCommand;
  private Command blockFriendCommand;
  private Command unblockFriendCommand;
  private MenuCommand bottomSeparator;
  /**
   * Conversations with recent activity. onChatActivity removes a chat and then appends it, so each
   * chat appears at most once and the most recent is last.
   */
  private Vector activeChats = new Vector();
  /**
   * Every conversation added through addChat; addChat, removeChat, rebuildChats and the history
   * timer (through chatsOf) all lock this vector.
   */
  public Vector chatList = new Vector();
  /**
   * Shared static list of open conversations; addChat skips duplicates, and switchChat indexes
   * into it with wraparound.
   */
  public static Vector openChats = new Vector();
  /**
   * When set, addCommands removes the back command and onFocus adopts this tab's controller.
   */
  private PageTab pendingScreen;
  public boolean autoRefresh;
  public final SystemContact systemContact;
  /**
   * Counts onChatActivity calls on non-room chats, including calls that return before a chat
   * enters activeChats, so it can differ from activeChats.size(); onChatRemoved floors it at zero.
   */
  private int activeChatCount = 0;
  /**
   * onFocus prepares the controller and registers the listener only while this is true;
   * reloadImages sets it back to true.
   */
  private boolean firstVisit = true;
  /**
   * Number of public group links set by setLinks; any nonzero value keeps this screen registered
   * for the contacts tab in updateContactsPage.
   */
  private int publicGroupCount;
  
  /**
   * Private; obtain the screen through getInstance. updateContactsPage runs here before the
   * section headers exist, and it touches none of them.
   */
  private ChatListScreen()
  {
    super(Localizer.translate("Chat"), -1);
    this.autoRefresh = false;
    this.publicGroupCount = 0;
    instance = this;
    this.selection = new ListState();
    super.showProgressBox("moim:ShowAllContacts");
    this.newCommand = null;
    // The third argument falls into two ranges: -1000 to -496 for list-wide actions, and 10000 to
    // 10009 for per-friend actions, which sit between the two "-" separators.
    this.jumpToTopCommand = new MenuCommand("Jump to Top", 1, -1000);
    this.startGroupChatCommand = new MenuCommand("Start Group Chat", 1, -500);
    this.broadcastCommand = new MenuCommand("Broadcast", 1, -499);
    this.addFriendCommand = new MenuCommand("Add Friend", 1, -498);
    this.imAccountsCommand = new MenuCommand("IM Accounts", 1, -497);
    this.endChatsCommand = new MenuCommand("End Chats", 1, -496);
    
    this.topSeparator = new MenuCommand("-", 1, 10000);
    this.viewProfileCommand = new MenuCommand("View Friend Profile", 1, 10001);
    this.deleteFriendCommand = new MenuCommand("Delete Friend", 1, 10002);
    this.blockFriendCommand = new MenuCommand("Block Friend", 1, 10003);
    // Shares value 10003 with Block Friend; addCommands inserts only one of the two at a time.
    this.unblockFriendCommand = new MenuCommand("Unblock Friend", 1, 10003);
    this.bottomSeparator = new MenuCommand("-", 1, 10009);
    this.openCommand = null;
    
    updateContactsPage();
    MORANGE.instance.addRefreshable(this);
    
    // The sections live in static fields on AccountHeaderRow, and reorderChat, onChatActivity,
    // getOrCreateContact and addInvite read them, so they exist only after this constructor has
    // run.
    AccountHeaderRow.groupsSection = new RosterSection(new ChatListItem(), Localizer.translate("Groups"), Icons.get(Icons.GROUPS), new AccountHeaderRow());
    AccountHeaderRow.groupsSection.header.init(AccountHeaderRow.groupsSection);
    
    // The Contacts section's own contact row carries the session's own friend object.
    AccountHeaderRow.contactsSection = new RosterSection(new ChatListItem().setContent(FriendSession.getInstance().me), Localizer.translate("Contacts") + " (0)", Icons.get(Icons.CONTACTS), new AccountHeaderRow());
    AccountHeaderRow.contactsSection.header.init(AccountHeaderRow.contactsSection);
    // Contacts starts collapsed ("isOpen" 0) while Chats starts expanded ("isOpen" 1).
    AccountHeaderRow.contactsSection.header.setIntProperty("isOpen", 0);
    updateContactsTitle(0);
    
    AccountHeaderRow.chatsSection = new RosterSection(new ChatListItem(), Localizer.translate("Chats") + " (0)", Icons.get(Icons.CHATS), new AccountHeaderRow());
    AccountHeaderRow.chatsSection.header.init(AccountHeaderRow.chatsSection);
    AccountHeaderRow.chatsSection.header.setIntProperty("isOpen", 1);
    updateChatsTitle();
    
    // Adds each header row and connect row only if absent; no such call is made for the Groups
    // section here.
    ensureAccount(AccountHeaderRow.contactsSection);
    ensureAccount(AccountHeaderRow.chatsSection);
    
    // openItem fires this item's URL action rather than opening a chat, and addCommands offers it
    // no friend commands.
    this.systemContact = new SystemContact();
    addItem(this.systemContact);
    
    PageTab.register("moim:ShowAllContacts", this);
    this.controller.display(this);
    
    // Flushes every conversation's history. It holds the same chatList lock that addChat and
    // removeChat take, so the list cannot change while it iterates.
    TimerTask task = new TimerTask()
    {
      private final ChatListScreen screen=ChatListScreen.this;
      public final void run()
      {
        synchronized (ChatListScreen.chatsOf(screen)) {
            for (int index = 0; index < ChatListScreen.chatsOf(screen).size(); index++) {
               Conversation chat = (Conversation)ChatListScreen.chatsOf(screen).elementAt(index);
              chat.history.notifyIfChanged();
            }
	     }
      }
    };
    MORANGE.instance.timer.schedule(task, 0L, HISTORY_SAVE_PERIOD);
  }
  
  /**
   * A ChatListItem whose account has a header row is placed through insertItem at that header's
   * current index; for example, a header at index 4 gives insertItem(item, 4). Non-chat items,
   * items without an account or header, and headers not in the list are appended. Every branch
   * then re-runs updateContactsPage, because the new item may change which page owns the contacts
   * tab.
   */
  public final void addItem(LabeledItem item)
  {
    if (!(item instanceof ChatListItem))
    {
      super.addItem(item);
      getInstance().updateContactsPage();
      return;
    }
    
    ImAccount account = ((ChatListItem)item).getAccount();
    if ((account == null) || (account.header == null))
    {
      super.addItem(item);
      getInstance().updateContactsPage();
      return;
    }
    
    // The lookup and the insert share the items lock, so the header cannot move between them.
    synchronized (this.items)
    {
      int index = this.items.indexOf(account.header);
      if (index < 0) {
        super.addItem(item);
      } else {
        super.insertItem(item, index);
      }
    }
    getInstance().updateContactsPage();
  }
  
  /**
   * Registers this screen under the contacts tab key when any one of five conditions holds:
   * contacts exist, an account is online, public groups exist, friend requests are pending, or
   * group chats are pending. Otherwise FriendsScreen takes the key. The chosen page is displayed,
   * and updateChatsVisibility then reacts if the page currently showing no longer owns the key.
   */
  public final void updateContactsPage()
  {
    Controller controller;
    FormPage page;
    if ((FriendManager.getInstance().hasContacts()) || (AccountsScreen.getInstance().hasOnlineAccount(false)) || (this.publicGroupCount != 0) || (FriendManager.getInstance().requestCount != 0) || (GroupChatManager.getInstance().getPendingCount() != 0))
    {
     PageTab.register("moim:ShowAllContacts", this);
     controller = this.controller;
     page = this;
    }
    else
    {
     PageTab.register("moim:ShowAllContacts", FriendsScreen.getInstance());
     controller = this.controller;
     page = FriendsScreen.getInstance();
    }
    controller.display(page);
    updateChatsVisibility();
  }
  
  /**
   * Synchronized so that concurrent first calls build one screen; the constructor stores itself in
   * instance, so the object created by new is not assigned here.
   */
  public static synchronized ChatListScreen getInstance()
  {
    if (instance == null) {
      new ChatListScreen();
    }
    return instance;
  }
  
  /**
   * Returns true at the first item that is not requesting, has computeRightImageWidth() true, and
   * has either null content or a Friend with a positive id; Invitee content and other content
   * never match. addCommands uses it to decide whether to offer Broadcast.
   */
  public final boolean hasUnreadContacts()
  {
    synchronized (this.items)
    {
      for (int index = 0; index < this.items.size(); index++)
      {
        ChatListItem item = (ChatListItem)this.items.elementAt(index);
        Object friend = item.getContent();
        if (((friend == null) || (((friend instanceof Friend)) && (((Friend)friend).getId() > 0))) && (!item.isRequesting()) && (item.computeRightImageWidth())) {
          return true;
        }
      }
    }
    return false;
  }
  
  /**
   * List-wide commands come first. Per-friend commands apply only when the selection is neither a
   * header nor the system contact. A non-room item with null content gets View Profile, plus Block
   * or Unblock when it supports capability 512. A Friend gets View Profile and Block or Unblock
   * chosen by flag 1 of its data. Delete is added for a Friend or capability 1024. Separators
   * appear only if some friend command was added.
   */
  public final void addCommands(Vector commands)
  {
    insertCommandByPriority(commands, this.imAccountsCommand);
    insertCommandByPriority(commands, this.addFriendCommand);
    if (this.chatList.size() > 0) {
      insertCommandByPriority(commands, this.endChatsCommand);
    }
    if (hasUnreadContacts()) {
      insertCommandByPriority(commands, this.broadcastCommand);
    }
    if (GroupChatManager.getInstance().isAvailable() == true) {
      insertCommandByPriority(commands, this.startGroupChatCommand);
    }
    // While a pending tab is attached, back is not offered in the menu.
    if (this.pendingScreen != null) {
      commands.removeElement(this.backCommand);
    }
    boolean isContact = false;
    
    ChatListItem item = (ChatListItem)getSelectedItem();
    // Items whose parent is a section header get Jump to Top, which focuses that header.
    if ((item != null) && (item.parent instanceof AccountHeaderRow)) {
      insertCommandByPriority(commands, this.jumpToTopCommand);
    }
    if ((item != null) && (!(item instanceof AccountHeaderRow)) && (item != this.systemContact))
    {
      Friend friend = null;
      Object content = item.getContent();
      if ((content instanceof Friend)) {
        friend = (Friend)content;
      }
      if (!item.isChatRoom()) {
        if (item.getContent() == null)
        {
          insertCommandByPriority(commands, this.viewProfileCommand);
          isContact = true;
          if (item.supportsCapability(512)) {
            insertCommandByPriority(commands, item.getBool((byte) 1) ? this.unblockFriendCommand : this.blockFriendCommand);
          }
        }
        else if (friend != null)
        {
          insertCommandByPriority(commands, this.viewProfileCommand);
          isContact = true;
          insertCommandByPriority(commands, friend.data.getBool((byte) 1) ? this.unblockFriendCommand : this.blockFriendCommand);
        }
      }
      if ((friend != null) || (item.supportsCapability(1024)))
      {
        insertCommandByPriority(commands, this.deleteFriendCommand);
        isContact = true;
      }
      if (isContact)
      {
        insertCommandByPriority(commands, this.topSeparator);
        insertCommandByPriority(commands, this.bottomSeparator);
      }
    }
  }
  
  /**
   * Dispatches by identity. Broadcast, End Chats and Start Group Chat leave isHandled false, so
   * those commands are also passed on to super.handleCommand after their action.
   */
  public final boolean handleCommand(Command command, Displayable displayable)
  {
    boolean isHandled = false;
    if (command == this.imAccountsCommand)
    {
      AccountsScreen.getInstance().showAccountsOf((Byte)null);
      AccountsScreen.getInstance().goForward();
      isHandled = true;
    }
    else if (command == this.addFriendCommand)
    {
      AddFriendScreen.getInstance().goForward();
      isHandled = true;
    }
    else if (command == this.broadcastCommand)
    {
      BroadcastScreen.getInstance().build("");
    }
    else if (command == this.endChatsCommand)
    {
      EndChatsDialog.getInstance().show();
    }
    else if (command == this.startGroupChatCommand)
    {
      GroupChatManager.getInstance().startGroupChat();
    }
    else if (command == this.jumpToTopCommand)
    {
      ChatListItem item = (ChatListItem)getSelectedItem();
      // Moves focus to the item's section header and scrolls it into view; with no parent the
      // command does nothing but still counts as handled.
      PageItem upTo = item.parent;
      if (upTo != null)
      {
        super.setFocusedItem(upTo);
        super.scrollToFocused();
      }
      isHandled = true;
    }
    else if (command == this.viewProfileCommand)
    {
      ChatListItem item = (ChatListItem)getSelectedItem();
      showDetails(item);
      isHandled = true;
    }
    else if (command == this.blockFriendCommand)
    {
      ChatListItem item = (ChatListItem)getSelectedItem();
      sendFlag(item, (byte) 1);
      isHandled = true;
    }
    else if (command == this.unblockFriendCommand)
    {
      ChatListItem item = (ChatListItem)getSelectedItem();
      sendFlag(item, (byte) 2);
      isHandled = true;
    }
    else if (command == this.deleteFriendCommand)
    {
      // Asks first. The delete itself runs in the MenuCommand branch below, once a command
      // carrying deleteFriendCommand as payload arrives.
      showConfirmBox(Localizer.translate("Confirm to delete?"), 12, this.deleteFriendCommand);
      isHandled = true;
    }
    else if ((command instanceof MenuCommand))
    {
      MenuCommand menuCommand = (MenuCommand)command;
      // A MenuCommand of kind 2 whose payload is deleteFriendCommand deletes the selected item and
      // notifies the server; other payloads fall through to super.
      if (menuCommand.kind == 2) {
        if (menuCommand.payload == this.deleteFriendCommand)
        {
          deleteItem(getSelectedItem(), true);
          isHandled = true;
        }
      }
    }
    if (!isHandled) {
      return super.handleCommand(command, displayable);
    }
    return isHandled;
  }
  
  /**
   * Maps the four presence items from AccountDetailsScreen to presence bytes; any other command
   * leaves statusByte null and nothing is sent.
   */
  public final void onStatusCommand(Command command)
  {
    Byte statusByte = null;
    if (command == AccountDetailsScreen.onlineItem) {
      statusByte = ImAccount.PRESENCE_ONLINE;
    } else if (command == AccountDetailsScreen.awayItem) {
      statusByte = ImAccount.PRESENCE_AWAY;
    } else if (command == AccountDetailsScreen.busyItem) {
      statusByte = ImAccount.PRESENCE_BUSY;
    } else if (command == AccountDetailsScreen.invisibleItem) {
      statusByte = ImAccount.PRESENCE_INVISIBLE;
    }
    if (statusByte == null) {
      return;
    }
    FriendSession.getInstance().sendPresence(statusByte.byteValue());
  }
  
  /**
   * Layout is paused and the focused item is saved and put back around the base refresh, so focus
   * stays on the same item.
   */
  public final void refreshItems()
  {
    enableLayout(false);
    PageItem focusedItem = getFocusedItem();
    super.refreshItems();
    setFocusedItem(focusedItem);
    enableLayout(true);
  }
  
  /**
   * Friend content goes through sendFriendState. Non-null content that is not a Friend sends
   * nothing. Null content sends message type 33 with [account, id string, flag]. handleCommand
   * passes 1 for block and 2 for unblock.
   */
  public static void sendFlag(ChatListItem contact, byte flag)
  {
    if (contact.getContent() != null)
    {
      Object friend = contact.getContent();
      if ((friend instanceof Friend)) {
        FriendSession.getInstance().sendFriendState((Friend)friend, flag);
      }
      return;
    }
    Vector parts = new Vector();
    parts.addElement(contact.getAccount());
    parts.addElement(contact.getString((byte) 0));
    parts.addElement(new Byte(flag));
    AccountsScreen.getInstance().sendMessage( (byte) 33, parts, null, 2, null);
  }
  
  /**
   * A Conversation is replaced by its delegate contact. Content-bearing items open the profile.
   * Otherwise a message box lists name (string 1), ID (string 0), the tag line when non-empty, and
   * the id of the user's own account contact.
   */
  public static void showDetails(ChatListItem item)
  {
    if (item == null) {
      return;
    }
    if ((item instanceof Conversation)) {
      item = ((Conversation)item).getDelegate();
    }
    if (item.getContent() != null)
    {
      FriendManager.getInstance();
      FriendManager.openProfile(item.getContent());
      return;
    }
    StringBuffer result = new StringBuffer();
    result.append(Localizer.translate("Name")).append(": ").append(item.getString((byte) 1)).append("\n");
    result.append(Localizer.translate("ID")).append(": ").append(item.getString((byte) 0)).append("\n");
    
    String tagLine = item.getStatusMessage();
    if (!StringUtil.isEmpty(tagLine)) {
      result.append(Localizer.translate("Tag Line")).append(": ").append(tagLine).append("\n");
    }
    ImAccount account = item.getAccount();
    result.append(Localizer.translate("My Account")).append(": ").append(account.contact.getString((byte) 0)).append("\n");
    Screen.manager.currentScreen.showMessageBox(result.toString(), 1);
  }
  
  /**
   * Order matters: the row is removed first, then any chat session is closed and a Friend is
   * disposed in FriendManager. Only with notifyServer set is the server told, through
   * sendFriendRemoval for a Friend or message type 13 with [account, id] for an account contact
   * with a non-empty id. Ignore, Reject, removeFriend and removeAccountContacts pass false.
   */
  public final void deleteItem(LabeledItem item, boolean notifyServer)
  {
    removeItem(item);
    
    ChatListItem contact = (ChatListItem)item;
    Conversation chat = contact.getConversation();
    if (chat != null)
    {
      ChatScreen chatScreen = chat.history;
      chatScreen.closeSession();
    }
    Object content = contact.getContent();
    if ((content instanceof Friend))
    {
      Friend f = (Friend)content;
      FriendManager.getInstance().disposeContact(f);
    }
    if (notifyServer)
    {
      if ((content instanceof Friend))
      {
        FriendSession.getInstance().sendFriendRemoval((Friend)content);
      }
      else if ((contact.getAccount() != null) && (!StringUtil.isEmpty(contact.getString((byte) 0))))
      {
        Vector parts = new Vector();
        parts.addElement(contact.getAccount());
        parts.addElement(contact.getString((byte) 0));
        AccountsScreen.getInstance().sendMessage( (byte) 13, parts, null, 2, null);
      }
    }
    getInstance().updateContactsPage();
  }
  
  /**
   * Takes chatList and then items, waits for layout, removes every conversation row, and re-adds
   * each through addItem so it lands at its account header's position again.
   */
  public final void rebuildChats()
  {
    synchronized (this.chatList)
    {
      synchronized (this.items)
      {
        awaitLayout();
        for (int index = 0; index < this.chatList.size(); index++) {
          removeItem((PageItem)this.chatList.elementAt(index));
        }
        for (int index = 0; index < this.chatList.size(); index++) {
          addItem((LabeledItem)this.chatList.elementAt(index));
        }
      }
    }
  }
  
  /**
   * Moves chat to the slot just after the Chats header. Example: header at 3 and chat at 7 give
   * target 4; items 4 to 6 shift to 5 to 7 and chat goes to 4. If the chat already follows the
   * header, or is not in items, nothing changes. A missing header, or a header in last place,
   * gives target 0.
   */
  public final void reorderChat(Conversation chat)
  {
    synchronized (this.items)
    {
      super.awaitLayout();
      
      int warningIndex = this.items.indexOf(AccountHeaderRow.chatsSection.header);
      if (warningIndex < this.items.size() - 1) {
        if (this.items.elementAt(warningIndex + 1) == chat) {
          return;
        }
      }
      int chatIndex = this.items.indexOf(chat);
      if (chatIndex < 0) {
        return;
      }
      if ((warningIndex < 0) || (warningIndex == this.items.size() - 1)) {
        warningIndex = -1;
      }
      warningIndex++;
      for (int index = chatIndex; index > warningIndex; index--) {
        this.items.setElementAt(this.items.elementAt(index - 1), index);
      }
      this.items.setElementAt(chat, warningIndex);
    }
  }
  
  /**
   * Re-adds only when removal succeeded, so an item not in the list is not added. addItem places
   * it again after its fields change, with layout paused so no half-moved frame is drawn.
   */
  public final void reinsertContact(ChatListItem contact)
  {
    if (contact == null) {
      return;
    }
    enableLayout(false);
    if (removeItem(contact)) {
      addItem(contact);
    }
    enableLayout(true);
  }
  
  /**
   * Links, headers, connect rows and the system contact run their URL action, and Invitee content
   * sends its invite. Items with flag 0 set are handled as an incoming friend request through a
   * choice box. All other items open their conversation, creating one if needed.
   */
  public final void openItem(LabeledItem item)
  {
    if (!(item instanceof ChatListItem)) {
      return;
    }
    if (((item instanceof LinkItem)) || ((item instanceof AccountHeaderRow)) || ((item instanceof ConnectItem)) || (item == this.systemContact))
    {
     item.fireUrlAction();
     return;
    }
    final ChatListItem contact = (ChatListItem)item;
    Object content = contact.getContent();
    if ((content instanceof Invitee))
    {
      ((Invitee)content).send();
      return;
    }
    if (contact.getBool((byte) 0))
    {
      final MenuCommand accept = new MenuCommand(0, "Accept", 1, 0, null);
      final MenuCommand ignore = new MenuCommand(0, "Ignore", 1, 1, null);
      final MenuCommand reject = new MenuCommand(0, "Reject", 1, 2, null);
      final MenuCommand cancel = new MenuCommand(0, "Cancel", 1, 3, null);
      
      Vector commands = new Vector();
      commands.addElement(accept);
      commands.addElement(ignore);
      commands.addElement(reject);
      commands.addElement(cancel);
      
      // Accept clears the request flag and sends type 29. Ignore removes the row with no server
      // message. Reject removes it and sends type 30. Cancel does nothing. The fields copy the
      // enclosing final locals.
      CommandListener listener = new CommandListener()
      {
      	private final MenuCommand acceptCommand=accept;
      	private final ChatListItem requester=contact;
      	private final MenuCommand ignoreCommand=ignore;
      	private final MenuCommand rejectCommand=reject;
      	private final MenuCommand cancelCommand=cancel;
      	private final ChatListScreen screen=ChatListScreen.this;
      	
      	public final void commandAction(Command command, Displayable displayable)
        {
          if (command == this.acceptCommand)
          {
            this.requester.setBool((byte) 0, false);
            Vector parts = new Vector();
            parts.addElement(this.requester.getAccount());
            parts.addElement(this.requester.getString((byte) 0));
            AccountsScreen.getInstance().sendMessage( (byte) 29, parts, null, 2, null);
          }
          else if (command == this.ignoreCommand)
          {
            this.screen.deleteItem(this.requester, false);
          }
          else if (command == this.rejectCommand)
          {
            this.screen.deleteItem(this.requester, false);
            Vector parts = new Vector();
            parts.addElement(this.requester.getAccount());
            parts.addElement(this.requester.getString((byte) 0));
            AccountsScreen.getInstance().sendMessage( (byte) 30, parts, null, 2, null);
          }
        }
      };
      // %NAME% is replaced by the requester's id (string 0), not its display name.
      String message = StringUtil.replace(Localizer.translate("Friend request from %NAME%"), "%NAME%", contact.getString((byte) 0));
      
      showChoiceBox(message, listener, commands, 0);
      
      return;
    }
    // With no conversation yet, a Friend only gets requestRefresh and no chat opens; any other
    // contact gets a new Conversation that is opened and marked active by
    // computeRightImageWidth().
    Conversation linkedGroup = contact.getConversation();
    if (linkedGroup == null)
    {
      if ((contact.getContent() instanceof Friend))
      {
        ((Friend)contact.getContent()).requestRefresh();
        return;
      }
      linkedGroup = new Conversation(contact);
      linkedGroup.fireUrlAction();
      linkedGroup.setActive(contact.computeRightImageWidth());
      return;
    }
    linkedGroup.fireUrlAction();
  }
  
  /**
   * Acts only when the given ChatScreen is the current screen. The index wraps both ways: with 3
   * open chats, index 3 becomes 0 and -1 becomes 2. A push happens only when the target chat's
   * screen differs from the current one.
   */
  public static void switchChat(int index, ChatScreen screen, int direction)
  {
    if (!(Screen.manager.currentScreen instanceof ChatScreen))
    {
      return;
    }
    if (Screen.manager.currentScreen != screen) {
      return;
    }
    if (index < 0) {
      index = openChats.size() - 1;
    }
    if (index >= openChats.size()) {
      index = 0;
    }
    Conversation chat = (Conversation)openChats.elementAt(index);
    ChatScreen chatScreen = chat.history;
    if (chatScreen != screen) {
      screen.pushScreen(chatScreen, direction);
    }
  }
  
  /**
   * Rejects a null account or empty id, then uses a probe item (account, id, header parent) with
   * findItem to catch duplicates. A new row is added locally before the server answers. Type 12
   * with [account, id] is sent, and a confirmation is shown.
   */
  public final void requestFriend(ImAccount account, String id)
  {
    if (account == null) {
      return;
    }
    if (StringUtil.isEmpty(id)) {
      return;
    }
    ChatListItem contact = new ChatListItem();
    contact.setAccount(account);
    contact.setString((byte) 0, id);
    contact.parent = account.header;
    
    Object item = findItem(contact);
    if (item != null)
    {
      Screen.manager.currentScreen.showMessageBox(Localizer.translate("This friend is already in your list."), 1);
      return;
    }
    addItem(contact);
    
    updateCommands();
    
    Vector parts = new Vector();
    parts.addElement(account);
    parts.addElement(id);
    AccountsScreen.getInstance().sendMessage( (byte) 12, parts, null, 2, null);
    Screen.manager.currentScreen.showMessageBox(Localizer.translate("Request has been sent to") + " " + id, 1);
  }
  
  public final void put(String key, Object value)
  {
    if (StringUtil.isEmpty(key)) {
      return;
    }
  }
  
  /**
   * Images are reloaded after going back unless the page is dirty.
   */
  public final void goBack()
  {
    super.goBack();
    if (!this.dirty) {
      reloadImages();
    }
  }
  
  /**
   * Deletes every non-header, non-connect row of the account with no server message. index--
   * offsets the shift after each removal; deleting the row at 5 moves the next row into 5, which
   * is then checked again.
   */
  public final void removeAccountContacts(ImAccount account)
  {
    enableLayout(false);
    synchronized (this.items)
    {
      for (int index = 0; index < this.items.size(); index++)
      {
        ChatListItem element = (ChatListItem)this.items.elementAt(index);
        if ((!(element instanceof AccountHeaderRow)) && (!(element instanceof ConnectItem)))
        {
          ImAccount elementAccount = element.getAccount();
          if (elementAccount == account)
          {
            deleteItem(element, false);
            index--;
          }
        }
      }
    }
    enableLayout(true);
  }
  
  /**
   * Children are [friend contact, account contact, text]. Messages for an unknown account are
   * dropped. An unknown friend's packet item becomes the new row, and a conversation is created if
   * missing before the text is added.
   */
  public final void onMessage(ImCodec packet)
  {
    Vector parts = packet.children;
    ChatListItem friendContact = (ChatListItem)parts.elementAt(0);
    ChatListItem accountContact = (ChatListItem)parts.elementAt(1);
    String text = (String)parts.elementAt(2);
    
    ImAccount account = (ImAccount)AccountsScreen.getInstance().findItem(accountContact);
    if (account == null) {
      return;
    }
    friendContact.setAccount(account);
    ChatListItem item = (ChatListItem)findItem(friendContact);
    if (item == null)
    {
      item = friendContact;
      addItem(item);
    }
    Conversation chat = item.getConversation();
    if (chat == null) {
      chat = new Conversation(item);
    }
    chat.addContactMessage(text, -1, 0L, null, (byte) 0);
    
    updateCommands();
  }
  
  /**
   * Children are [account, status byte, contacts...]. Only contacts already listed that have a
   * conversation get the typing state; others are skipped.
   */
  public final void onTyping(ImCodec packet)
  {
    Vector parts = packet.children;
    ImAccount account = (ImAccount)AccountsScreen.getInstance().findItem((ChatListItem)parts.elementAt(0));
    if (account == null) {
      return;
    }
    Byte statusByte = (Byte)parts.elementAt(1);
    for (int index = 2; index < parts.size(); index++)
    {
      ChatListItem contact = (ChatListItem)parts.elementAt(index);
      contact.setAccount(account);
      
      ChatListItem item = (ChatListItem)findItem(contact);
      if (item != null)
      {
        Conversation chat = item.getConversation();
        if (chat != null) {
          chat.setTyping(statusByte.byteValue());
        }
      }
    }
  }
  
  /**
   * Children are [account, contacts...]. Each listed contact gets a conversation if needed, plus a
   * ping entry; unlisted contacts are ignored.
   */
  public final void onPing(ImCodec packet)
  {
    Vector parts = packet.children;
    ImAccount account = (ImAccount)AccountsScreen.getInstance().findItem((ChatListItem)parts.elementAt(0));
    if (account == null) {
      return;
    }
    for (int index = 1; index < parts.size(); index++)
    {
    
      ChatListItem contact = (ChatListItem)parts.elementAt(index);
      contact.setAccount(account);
      ChatListItem item = (ChatListItem)findItem(contact);
      if (item != null)
      {
        Conversation chat = item.getConversation();
        if (chat == null) {
          chat = new Conversation(item);
        }
        chat.addContactPing(null, (byte) 0, 0L);
      }
    }
  }
  
  /**
   * Children are [account, contacts...]. The user's own contact is merged into account.contact.
   * Unknown contacts are added under the account header only under the condition below. Known ones
   * are merged and reinserted, and their conversation's active state is updated when
   * computeRightImageWidth() differs. The focused item is recorded in pendingFocus before the
   * batch.
   */
  public final void onContactsSync(ImCodec packet)
  {
    Vector parts = packet.children;
    if (parts.size() <= 0) {
      return;
    }
    ImAccount account = (ImAccount)AccountsScreen.getInstance().findItem((ChatListItem)parts.elementAt(0));
    if (account == null) {
      return;
    }
    enableLayout(false);
    this.pendingFocus = super.getFocusedItem();
    for (int index = 1; index < parts.size(); index++)
    {
    
      ChatListItem contact = (ChatListItem)parts.elementAt(index);
      ChatListItem item;
      if (contact.equals2(account.contact))
      {
        account.contact.mergeFrom(contact);
      }
      else
      {
        contact.setAccount(account);
        
        item = (ChatListItem)findItem(contact);
        if (item == null)
        {
          // New contacts are added when the application's phone object exists, or when the
          // contact's computeRightImageWidth() is true.
          if ((MORANGE.phone != null) || (contact.computeRightImageWidth()))
          {
            contact.parent = account.header;
            addItem(contact);
          }
        }
        else
        {
          Conversation chat = item.getConversation();
          if ((chat != null) && (item.computeRightImageWidth() != contact.computeRightImageWidth())) {
            chat.setActive(contact.computeRightImageWidth());
          }
          item.mergeFrom(contact);
          reinsertContact(item);
        }
      }
    }
    enableLayout(true);
  }
  
  /**
   * Children are [account, contact]; the contact is added only when findItem finds no match.
   */
  public final void onContactAdded(ImCodec packet)
  {
    Vector parts = packet.children;
    if (parts.size() <= 0) {
      return;
    }
    ImAccount account = (ImAccount)AccountsScreen.getInstance().findItem((ChatListItem)parts.elementAt(0));
    if (account == null) {
      return;
    }
    enableLayout(false);
    

    ChatListItem contact = (ChatListItem)parts.elementAt(1);
    contact.setAccount(account);
    ChatListItem item = (ChatListItem)findItem(contact);
    if (item == null) {
      addItem(contact);
    }
    enableLayout(true);
  }
  
  /**
   * Does nothing while the application's phone object is null. Children are [account, contact,
   * image, contact, image, ...], read two at a time from index 1.
   */
  public final void onImageUpdate(ImCodec packet)
  {
    if (MORANGE.phone == null) {
      return;
    }
    Vector parts = packet.children;
    if (parts.isEmpty()) {
      return;
    }
    ImAccount account = (ImAccount)AccountsScreen.getInstance().findItem((ChatListItem)parts.elementAt(0));
    if (account == null) {
      return;
    }
    enableLayout(false);
    ChatListItem contact;
    Image img;
    for (int index = 1; index < parts.size(); index += 2)
    {
    
      contact = (ChatListItem)parts.elementAt(index);
      img = (Image)parts.elementAt(index + 1);
      // A new image for the user's own account contact refreshes portraits in every conversation
      // whose delegate belongs to that account.
      if (contact.equals2(account.contact))
      {
        account.contact.setImage(img);
        
        synchronized (this.chatList)
        {
          for (int j = 0; j < this.chatList.size(); j++)
          {
            Conversation chat = (Conversation)this.chatList.elementAt(j);
            ChatListItem delegate = chat.getDelegate();
            if (delegate.getAccount() == account) {
              chat.refreshPortraits();
            }
          }
        }
      }
      else
      {
        contact.setAccount(account);
        
        ChatListItem item = (ChatListItem)findItem(contact);
        if (item != null) {
          item.setImage(img);
        }
      }
    }
    enableLayout(true);
  }
  
  /**
   * Sets bit 0 of runtimeFlags, then stops for chat rooms. When another page is active, the Chats
   * section is expanded and the chat focused. The return below keeps the chat out of activeChats
   * when the phone object is null or busy and this list or a ChatScreen is showing. Otherwise the
   * chat moves to the end of activeChats, screens refresh, and the home indicator is shown.
   */
  public final void onChatActivity(Conversation chat)
  {
    this.runtimeFlags |= 0x1;
    if (chat.getDelegate().isChatRoom()) {
      return;
    }
    synchronized (this.activeChats)
    {
      this.activeChatCount += 1;
      if (HomeScreen.getInstance().getActivePage() != this)
      {
        if (!AccountHeaderRow.chatsSection.header.isExpanded()) {
          AccountHeaderRow.chatsSection.header.fireUrlAction();
        }
        scrollTo(0);
        super.setFocusedItem(chat);
      }
      if (((MORANGE.phone == null) || (MORANGE.phone.isBusy() == true)) && ((isCurrent()) || ((Screen.manager.currentScreen instanceof ChatScreen)))) {
        return;
      }
      this.activeChats.removeElement(chat);
      this.activeChats.addElement(chat);
      
      Screen.manager.refresh();
      refresh();
      if (!isCurrent())
      {
        this.runtimeFlags |= 0x1;
        refresh();
      }
      if ((MORANGE.phone != null) && (!this.activeChats.isEmpty()))
      {
        StringBuffer content = new StringBuffer();
        content.append(chat.getDelegate().getShortName());
        content.append(";");
        content.append(chat.getLastText());
        content.toString();
      }
      updateChatsIndicator(true);
    }
	return;
  }
  
  /**
   * Sets visibility of the item named by the contacts tab key on the home navigator's current
   * page; skipped when there is no page, an overlay is open, or no such item exists.
   */
  private static void updateChatsIndicator(boolean visible)
  {
    FormPage page = HomeScreen.getInstance().navigator.currentPage;
    if ((page == null) || (page.controller.overlay != null)) {
      return;
    }
    PageItem item = page.getItemByName("moim:ShowAllContacts");
    if (item == null) {
      return;
    }
    item.setVisible(visible);
  }
  
  /**
   * Chat rooms are ignored. The counter never goes below zero. Once activeChats is empty with a
   * pending tab attached, bit 0 of runtimeFlags is cleared (mask 0xFFFFFFFE) and the page
   * refreshed. The indicator stays visible only while activeChats is non-empty.
   */
  public final void onChatRemoved(Conversation chat)
  {
    if (chat.getDelegate().isChatRoom()) {
      return;
    }
    synchronized (this.activeChats)
    {
      this.activeChatCount -= 1;
      if (this.activeChatCount < 0) {
        this.activeChatCount = 0;
      }
      this.activeChats.removeElement(chat);
      if ((this.activeChats.isEmpty() == true) && (this.pendingScreen != null))
      {
        this.runtimeFlags &= 0xFFFFFFFE;
        refresh();
      }
      if ((MORANGE.phone != null) && (this.activeChats.isEmpty())) {}
      updateChatsIndicator(!this.activeChats.isEmpty());
    }
  }
  
  /**
   * Resets the list and counter without touching runtimeFlags or the indicator.
   */
  public final void clearActiveChats()
  {
    this.activeChats.removeAllElements();
    this.activeChatCount = 0;
    if ((MORANGE.phone != null) && (this.activeChats.isEmpty())) {}
  }
  
  /**
   * chatList does not skip duplicates, while openChats does. The title count is updated under the
   * chatList lock, and the row is placed last through addItem at its account header.
   */
  public final void addChat(Conversation conversation)
  {
    synchronized (this.chatList)
    {
      this.chatList.addElement(conversation);
      if ((Screen.manager.currentScreen instanceof ChatScreen)) {
        Screen.manager.refresh();
      }
      this.chatList.size();
      updateChatsTitle();
    }
    synchronized (openChats)
    {
      if (!openChats.contains(conversation)) {
        openChats.addElement(conversation);
      }
    }
    addItem(conversation);
  }
  
  /**
   * Reverses addChat: drops the conversation from chatList, openChats and items, and updates the
   * title count.
   */
  public final void removeChat(Conversation conversation)
  {
    synchronized (this.chatList)
    {
      this.chatList.removeElement(conversation);
      if ((Screen.manager.currentScreen instanceof ChatScreen)) {
        Screen.manager.refresh();
      }
      this.chatList.size();
      updateChatsTitle();
    }
    synchronized (openChats)
    {
      openChats.removeElement(conversation);
    }
    removeItem(conversation);
  }
  
  /**
   * Example: with 3 conversations the header reads the translated "Chats" followed by " (3)".
   */
  private void updateChatsTitle()
  {
    AccountHeaderRow.chatsSection.header.setTitle(Localizer.translate("Chats") + " (" + String.valueOf(new StringBuffer().append(this.chatList.size()).append(")").toString()));
  }
  
  /**
   * Based on the activity counter, not the size of activeChats.
   */
  public final boolean hasActiveChats()
  {
    if (this.activeChatCount > 0) {
      return true;
    }
    return false;
  }
  
  public final boolean hasScrollbar()
  {
    return true;
  }
  
  /**
   * The page's controller is adopted at once; onFocus adopts it again later.
   */
  public final void setPendingScreen(PageTab page)
  {
    this.pendingScreen = page;
    this.controller = page.controller;
  }
  
  /**
   * FriendsScreen gets the same tab as navigator, so either page can own the tab.
   */
  public final void attachTab(PageTab page)
  {
    setPendingScreen(page);
    FriendsScreen.getInstance().setNavigator(page);
  }
  
  /**
   * Calls the base setup directly, without forwarding to FriendsScreen or connecting the session.
   */
  public final void setupLocal(Vector items, CommandListener listener, boolean flag)
  {
    super.setup(items, listener, flag);
  }
  
  /**
   * Items are mirrored to FriendsScreen so both candidate tab pages show the same data, and the
   * friend session is connected if it is not.
   */
  public final void setup(Vector items, CommandListener listener, boolean flag)
  {
    setupLocal(items, listener, flag);
    FriendsScreen.getInstance().setItems(items, listener, flag);
    if (!FriendSession.getInstance().connected) {
      FriendSession.getInstance().connect();
    }
  }
  
  /**
   * Each focus reconnects if needed. The first visit prepares the controller and registers this as
   * listener. A pending tab's controller is adopted, ownership of the tab is rechecked, and the
   * chats indicator is hidden.
   */
  public final void onFocus()
  {
    super.onFocus();
    
    if (!FriendSession.getInstance().connected) {
      FriendSession.getInstance().connect();
    }
    if (this.firstVisit)
    {
      this.controller.prepare();
      this.controller.setListener(this);
      this.firstVisit = false;
    }
    if (this.pendingScreen != null) {
      this.controller = this.pendingScreen.controller;
    }
    updateChatsVisibility();
    updateChatsIndicator(false);
  }
  
  /**
   * When FriendsScreen or another page holds the tab key, forward navigation goes to that page
   * instead.
   */
  public final void goForward()
  {
    FormPage page = PageTab.find("moim:ShowAllContacts");
    if (page != this)
    {
      page.goForward();
      return;
    }
    super.goForward();
  }
  
  /**
   * When this screen or FriendsScreen is showing but no longer registered for the tab key, the
   * controller's navigate is called with byte 0.
   */
  private void updateChatsVisibility()
  {
    FormPage page = PageTab.find("moim:ShowAllContacts");
    if (((isCurrent()) && (page != this)) || ((FriendsScreen.getInstance().isCurrent()) && (page != FriendsScreen.getInstance()))) {
      this.controller.navigate( (byte) 0, false);
    }
  }
  
  public final boolean isRefreshable()
  {
    return true;
  }
  
  /**
   * Matches by reference (==) on content under the items lock; a null friend returns null without
   * scanning.
   */
  public final ChatListItem findByFriend(Friend friend)
  {
    if (friend == null) {
      return null;
    }
    synchronized (this.items)
    {
      for (int index = 0; index < this.items.size(); index++)
      {
        ChatListItem contact = (ChatListItem)this.items.elementAt(index);
        if (contact.getContent() == friend) {
          return contact;
        }
      }
      return null;
    }
  }
  
  /**
   * Local removal only; the server is not notified.
   */
  public final void removeFriend(Friend friend)
  {
    ChatListItem contact = findByFriend(friend);
    if (contact == null) {
      return;
    }
    deleteItem(contact, false);
  }
  
  /**
   * Groups get no row. An existing row is reused. Otherwise a row under the Contacts section takes
   * its id from friend data string 0 and its image URL from string 4, and the menu is updated.
   */
  public final ChatListItem getOrCreateContact(Friend friend)
  {
    if ((friend instanceof Group)) {
      return null;
    }
    ChatListItem contact = findByFriend(friend);
    if (contact != null) {
      return contact;
    }
    contact = new ChatListItem();
    contact.setString((byte) 0, friend.data.getString((byte) 0));
    contact.setContent(friend);
    contact.setAccount(AccountHeaderRow.contactsSection);
    contact.parent = AccountHeaderRow.contactsSection.header;
    contact.setImageUrl(friend.data.getString((byte) 4));
    addItem(contact);
    updateCommands();
    return contact;
  }
  
  /**
   * Example: newCount 5 gives the translated "Contacts" followed by " (5)".
   */
  public final void updateContactsTitle(int newCount)
  {
    AccountHeaderRow.contactsSection.header.setTitle(Localizer.translate("Contacts") + " (" + String.valueOf(newCount) + ")");
    updateCommands();
  }
  
  /**
   * Copies id, label and image URL from the friend, then reinserts the row so its position is
   * worked out again.
   */
  public final void refreshContact(Friend friend)
  {
    ChatListItem contact = findByFriend(friend);
    if (contact == null) {
      return;
    }
    contact.setString((byte) 0, friend.data.getString((byte) 0));
    contact.setString((byte) 1, friend.getLabel());
    contact.setImageUrl(friend.data.getString((byte) 4));
    reinsertContact(contact);
    updateCommands();
  }
  
  /**
   * Invite rows use the mobile number as id, set byte 1 to 1, sit under the Contacts header and
   * have no image URL.
   */
  private void addInvite(Invitee invite)
  {
    ChatListItem contact = new ChatListItem();
    contact.setString((byte) 0, invite.mobile);
    contact.setString((byte) 1, invite.getDisplayName());
    contact.setByte((byte) 1, (byte) 1);
    contact.setContent(invite);
    
    contact.setAccount(AccountHeaderRow.contactsSection);
    contact.parent = AccountHeaderRow.contactsSection.header;
    contact.setImageUrl(null);
    addItem(contact);
  }
  
  /**
   * Removes existing Invitee rows directly from items, skipping removeItem; index-- offsets each
   * removal. Each new invite is then added while the invites vector is locked.
   */
  public final void setInvites(Vector invites)
  {
    super.awaitLayout();
    enableLayout(false);
    synchronized (this.items)
    {
      for (int index = 0; index < this.items.size(); index++)
      {
        ChatListItem contact = (ChatListItem)this.items.elementAt(index);
        if ((contact.getContent() instanceof Invitee))
        {
          this.items.removeElementAt(index);
          index--;
        }
      }
    }
    synchronized (this.items)
    {
      synchronized (invites)
      {
        for (int index = 0; index < invites.size(); index++)
        {
          Invitee invite = (Invitee)invites.elementAt(index);
          addInvite(invite);
        }
      }
    }
    enableLayout(true);
  }
  
  /**
   * Adding only rows that are absent makes repeated calls harmless; a null connect row is skipped.
   */
  public final void ensureAccount(ImAccount account)
  {
    synchronized (this.items)
    {
      if (!this.items.contains(account.header)) {
        addItem(account.header);
      }
      if (account.connectItem != null) {
        if (!this.items.contains(account.connectItem)) {
          addItem(account.connectItem);
        }
      }
    }
  }
  
  public final void removeAccount(ImAccount account)
  {
    synchronized (this.items)
    {
      removeItem(account.header);
      if (account.connectItem != null) {
        removeItem(account.connectItem);
      }
    }
  }
  
  /**
   * Does nothing for a non-collapsible parent. Otherwise it sets parent on the RowItems that
   * follow index, stopping at the first non-RowItem or another header. Example: header at 2, rows
   * at 3 and 4, header at 5: rows 3 and 4 get the parent.
   */
  public final void propagateParent(RowItem parent, int index)
  {
    if (!parent.isCollapsible()) {
      return;
    }
    synchronized (this.items)
    {
      for (int i = index; i < this.items.size() - 1; i++)
      {
        PageItem item = (PageItem)this.items.elementAt(i + 1);
        if (!(item instanceof RowItem)) {
          break;
        }
        if ((item instanceof AccountHeaderRow)) {
          break;
        }
        item.parent = parent;
      }
    }
  }
  
  /**
   * While a target is pending, the right soft key reads "Cancel", and onRightSoftKey goes back
   * instead of its usual action.
   */
  public final String getRightSoftKeyLabel()
  {
    if (this.currentTarget != null) {
      return "Cancel";
    }
    return super.getRightSoftKeyLabel();
  }
  
  public final boolean onRightSoftKey()
  {
    if (this.currentTarget != null)
    {
      goBack();
      return true;
    }
    return super.onRightSoftKey();
  }
  
  /**
   * Replaces every LinkItem with the new list. publicGroupCount is stored before
   * updateContactsPage so the tab decision sees it, and the listener is registered again at the
   * end.
   */
  public final void setLinks(Vector publicGroups)
  {
    enableLayout(false);
    synchronized (this.items)
    {
      for (int i = 0; i < this.items.size(); i++)
      {
        PageItem item = (PageItem)this.items.elementAt(i);
        if ((item instanceof LinkItem))
        {
          removeItem(item);
          i--;
        }
      }
      for (int i = 0; i < publicGroups.size(); i++)
      {
        LinkItem group = (LinkItem)publicGroups.elementAt(i);
        addItem(group);
      }
      this.publicGroupCount = publicGroups.size();
      updateContactsPage();
    }
    enableLayout(true);
    this.controller.setListener(this);
  }
  
  public final void stopAnimation()
  {
    this.controller.prepare();
  }
  
  public final boolean isRefreshable2()
  {
    return true;
  }
  
  /**
   * Refreshes portraits for each Conversation row and for each Friend row that has a conversation;
   * other rows are skipped.
   */
  public final void refreshImages()
  {
    synchronized (this.items)
    {
      for (int itemIndex = 0; itemIndex < this.items.size(); itemIndex++)
      {
        ChatListItem item = (ChatListItem)this.items.elementAt(itemIndex);
        Conversation chat;
        if ((item instanceof Conversation)) {
          chat = (Conversation)item;
        } else {
          chat = item.getConversation();
          if ((!(item.getContent() instanceof Friend)) || (chat == null)) {
            continue;
          }
        }
        chat.refreshPortraits();
      }
    }
  }
  
  /**
   * Portraits are refreshed before the base pause runs.
   */
  public final void onPause()
  {
    refreshImages();
    super.onPause();
  }
  
  public final void onSave()
  {
  }
  
  /**
   * Forgets loaded URLs and clears images on Friend rows other than Groups; resetting firstVisit
   * makes the next onFocus prepare the controller again.
   */
  public final void reloadImages()
  {
    this.firstVisit = true;
    super.loadedUrls.clear();
    synchronized (this.items)
    {
      for (int itemIndex = 0; itemIndex < this.items.size(); itemIndex++)
      {
        ChatListItem item = (ChatListItem)this.items.elementAt(itemIndex);
        Object content = item.getContent();
        if (((content instanceof Friend)) && (!(content instanceof Group))) {
          item.setImage(null);
        }
      }
    }
  }
  
  /**
   * First flushes every open history. Record stores named with "FCH_" are collected, and those
   * matching an open chat friend's storage key are kept off the list. The rest are deleted only
   * once the session has synced, for example stores A and B with an open chat keyed A delete only
   * B. Errors are ignored, the session logs out, and all Friend rows (detached first) and
   * Conversation rows are removed from items directly.
   */
  public final void clearChatHistory()
  {
    synchronized (this.chatList)
    {
      for (int index = 0; index < this.chatList.size(); index++)
      {
        Conversation chat = (Conversation)this.chatList.elementAt(index);
        chat.history.notifyIfChanged();
      }
    }
    try
    {
      Vector historyStores = new Vector();
      String[] storeNames = RecordStore.listRecordStores();
      if (storeNames != null) {
        for (int i = 0; i < storeNames.length; i++) {
          if (!StringUtil.isEmpty(storeNames[i]))
          {
            if (storeNames[i].startsWith("FCH_")) {
              historyStores.addElement(storeNames[i]);
            }
          }
        }
      }
      synchronized (this.chatList)
      {
        for (int j = 0; j < this.chatList.size(); j++)
        {
          Conversation chat = (Conversation)this.chatList.elementAt(j);
          Object content = chat.getDelegate().getContent();
          if ((content instanceof Friend)) {
            historyStores.removeElement(((Friend)content).getStorageKey());
          }
        }
      }
      if (FriendSession.getInstance().synced) {
        for (int j = 0; j < historyStores.size(); j++)
        {
          String storageKey = (String)historyStores.elementAt(j);
          RecordStoreWrapper.deleteStore(storageKey);
        }
      }
    }
    catch (Exception ex) {}
    FriendSession.getInstance().logout();
    
    super.awaitLayout();
    synchronized (this.items)
    {
      for (int itemIndex = 0; itemIndex < this.items.size(); itemIndex++)
      {
        ChatListItem item = (ChatListItem)this.items.elementAt(itemIndex);
        Object content = item.getContent();
        if ((content instanceof Friend))
        {
          Friend friend = (Friend)content;
          FriendManager.getInstance().detachContact(friend);
        }
        if (((content instanceof Friend)) || ((item instanceof Conversation)))
        {
          this.items.removeElementAt(itemIndex);
          itemIndex--;
        }
      }
    }
  }
  
  public final boolean isPagedMode()
  {
    return true;
  }
  
  /**
   * Static accessor used by the history timer to reach chatList and lock it.
   */
  public static Vector chatsOf(ChatListScreen screen)
  {
  	return screen.chatList;
  }
}
