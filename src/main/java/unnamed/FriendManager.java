/*
 * Keeps the app-wide list of contacts as a lazily created singleton, mirrors each change into
 * ChatListScreen and saves the non-temporary contacts to a record named after the current user. It
 * also builds outgoing chat payloads. Friends go through FriendSession, groups through
 * GroupChatManager and chat rooms through ChatRoomManager, and some sends are registered with
 * AckWaiter. Three picker dialogs turn chat-list rows into RowItems and hand the chosen friends
 * back to a paused ScriptRunner. Friend lists and request counts are fetched with ScriptRequest
 * and answer callbacks, which reach the private hash, retry count and timer tasks through the
 * static accessors below. The constructor registers the manager for "mochat:" URLs, which accept()
 * handles.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.TimerTask;
import java.util.Vector;

public final class FriendManager implements UrlSchemeHandler {
   /**
    * Set by the constructor itself, so every new FriendManager replaces the current singleton, and
    * getInstance only creates one while this is null.
    */
   public static FriendManager instance;
   /**
    * Holds Friend objects. Every loop over it locks the vector, so a removal on another thread
    * cannot shift elements during iteration.
    */
   private Vector contacts = new Vector();
   public String domain;
   private int retryCount;
   /**
    * Filled from the friends header by applyFriendsHeader and sent as the hash parameter by
    * fetchRequests. When null or empty, that parameter is left off.
    */
   private String lastHash;
   public String template;
   public String noNameTemplate;
   /**
    * Only read here: fetchFriends takes its "hash" key, if present, to build the request.
    */
   public JsonObject lastResponse;
   public int requestCount;
   private TimerTask refreshTask;
   private TimerTask retryTask;
   /**
    * FLAG_ON and FLAG_SET hold the same byte but are separate arrays. All three are shared by
    * every send, so changing their contents would change later payloads.
    */
   private static final byte[] FLAG_ON = new byte[]{1};
   private static final byte[] FLAG_OFF = new byte[]{2};
   private static final byte[] FLAG_SET = new byte[]{1};
   /**
    * Number of non-temporary contacts shown in the contacts title. It is raised in addContact and
    * lowered in detachContact.
    */
   private int visibleCount = 0;

   public FriendManager() {
      this.domain = null;
      this.requestCount = 0;
      instance = this;
      // Registration is what routes "mochat:" URLs to accept() below.
      ItemListScreen.registerFilter("mochat", this);
   }

   /**
    * Synchronized so that two threads cannot both construct a manager. The object made by new is
    * not kept here because the constructor stores it in instance.
    */
   public static synchronized FriendManager getInstance() {
      if (instance == null) {
         new FriendManager();
      }

      return instance;
   }

   /**
    * Removes every non-temporary contact whose id is absent from known; temporary contacts always
    * stay. Example: contacts with ids 4, 7 and 9 and known ids 4 and 9 leave 4 and 9.
    */
   public final void pruneMissing(Vector known) {
      synchronized(this.contacts) {
         for(int i = 0; i < this.contacts.size(); ++i) {
            Friend friend = (Friend)this.contacts.elementAt(i);
            if (!friend.isTemporary() && findById(known, friend.getId()) == null) {
               this.removeContact(friend);
               // removeElement shifts later elements down one place, so the index is stepped back.
               // Without this, the element moved into slot i would be skipped.
               --i;
            }
         }

      }
   }

   /**
    * Linear scan under the vector's own lock. It returns the first friend with a matching id, or
    * null when none matches or the vector is empty.
    */
   public static Friend findById(Vector friends, int id) {
      synchronized(friends) {
         for(int i = 0; i < friends.size(); ++i) {
            Friend friend = (Friend)friends.elementAt(i);
            if (friend.getId() == id) {
               return friend;
            }
         }

         return null;
      }
   }

   public final boolean hasContacts() {
      return !this.contacts.isEmpty();
   }

   public final Friend getContactById(int id) {
      return findById(this.contacts, id);
   }

   public final Friend findByPin(String pin) {
      // An empty pin returns null at once, without taking the lock.
      if (StringUtil.isEmpty(pin)) {
         return null;
      } else {
         synchronized(this.contacts) {
            for(int i = 0; i < this.contacts.size(); ++i) {
               Friend friend = (Friend)this.contacts.elementAt(i);
               // Temporary contacts are never matched by pin. The comparison ignores case.
               if (!friend.isTemporary() && StringUtil.equalsIgnoreCase(friend.getPin(), pin, true)) {
                  return friend;
               }
            }

            return null;
         }
      }
   }

   /**
    * Groups are Friends, so a group first gets the friend clean-up of slots 1 and 2 and is then
    * also closed and left. Chat rooms are removed instead, and other objects are ignored.
    */
   public static void closeChat(Object target) {
      if (target instanceof Friend) {
         Friend friend;
         (friend = (Friend)target).data.setObject((byte)1, null);
         if (friend.data.getObject((byte)2) != null) {
            WebLinkHandler.getInstance();
            // Slot 2 holds the page handle opened by openProfile. It is closed and cleared so that
            // a later openProfile starts fresh.
            WebLinkHandler.closePage(friend.data.getObject((byte)2));
            friend.data.setObject((byte)2, null);
         }

         if (target instanceof Group) {
            Group group = (Group)target;
            GroupChatManager.getInstance().closeGroupChat(group);
            GroupChatManager.getInstance().leaveGroup(new Long(group.groupId), group.serviceId);
         }

      } else {
         if (target instanceof ChatRoom) {
            ChatRoomManager.getInstance().removeRoom((ChatRoom)target);
         }

      }
   }

   /**
    * The argument order (id, type, payload) and the text go to FriendSession with code 1. No ack
    * is registered.
    */
   public static void sendPayload(Friend friend, byte type, byte[] payload, String text) {
      Vector args;
      (args = new Vector()).addElement(new Integer(friend.getId()));
      args.addElement(new Byte(type));
      args.addElement(payload);
      FriendSession.getInstance();
      FriendSession.sendMessage((byte)1, args, text, 2, null);
   }

   /**
    * The Group test must come first because a Group is also a Friend. Groups send the long group
    * id and use code 46, while friends send the int id and use code 64. Both put the text before
    * the type byte.
    */
   private static void sendRequest(Friend friend, byte type, ByteObjectMap payload, String text, ChatMessage message) {
      Vector args = new Vector();
      if (friend instanceof Group) {
         Group group = (Group)friend;
         args.addElement(new Long(group.groupId));
         args.addElement(text);
         args.addElement(new Byte(type));
         args.addElement(payload);
         GroupChatManager.getInstance();
         GroupChatManager.send((byte)46, group.serviceId, args, null, 2, null);
      } else {
         args.addElement(new Integer(friend.getId()));
         args.addElement(text);
         args.addElement(new Byte(type));
         args.addElement(payload);
         FriendSession.getInstance();
         FriendSession.sendMessage((byte)64, args, null, 2, null);
      }

      // Only types 0, 2 and 5 (text, blob and status from the methods below) are tracked by
      // AckWaiter. Type 4 flags are sent without acknowledgement tracking.
      if (type == 0 || type == 5 || type == 2) {
         AckWaiter.add((byte)64, args, text, message);
      }

   }

   /**
    * Unlike sendAction, this sends with code 66 and registers nothing with AckWaiter.
    */
   public static void sendNotice(Integer id, String text, byte type) {
      Vector args;
      (args = new Vector()).addElement(id);
      args.addElement(text);
      args.addElement(new Byte(type));
      FriendSession.getInstance();
      FriendSession.sendMessage((byte)66, args, null, 2, null);
   }

   public static void sendAction(Friend friend, String text, byte type) {
      Vector args;
      (args = new Vector()).addElement(new Integer(friend.getId()));
      args.addElement(text);
      args.addElement(new Byte(type));
      FriendSession.getInstance();
      FriendSession.sendMessage((byte)65, args, null, 2, null);
      // The same args vector that was sent is handed to AckWaiter with code 65.
      AckWaiter.add((byte)65, args, text, null);
   }

   /**
    * Friends and groups get a map with key 0 for the body bytes, key 1 for the time and key 3 for
    * flag as one byte. Chat rooms get only the body as type 0, and text and message are not used
    * for them.
    */
   public final void sendText(Object target, String body, String text, ChatMessage message, boolean flag) {
      if (target instanceof Friend) {
         byte[] keys = new byte[]{(byte)0, (byte)1, (byte)3};
         // The time is seconds since the epoch, truncated to an int: 5,250 ms becomes 5.
         Object[] values = new Object[]{StringUtil.toBytes(body), StreamUtil.intToBytes((int)(System.currentTimeMillis() / 1000L)), new byte[]{(byte)(flag ? 1 : 0)}};
         sendRequest((Friend)target, (byte)0, new ByteObjectMap(keys, values), text, message);
      } else {
         if (target instanceof ChatRoom) {
            ChatRoomManager.getInstance().onRoomData(target, (byte)0, StringUtil.toBytes(body));
         }

      }
   }

   /**
    * Same layout as sendText without key 3, sent as type 2. Rooms receive the raw data as type 2.
    */
   public final void sendBlob(Object target, byte[] data, String text, ChatMessage message) {
      if (target instanceof Friend) {
         byte[] keys = new byte[]{(byte)0, (byte)1};
         Object[] values = new Object[]{data, StreamUtil.intToBytes((int)(System.currentTimeMillis() / 1000L))};
         sendRequest((Friend)target, (byte)2, new ByteObjectMap(keys, values), text, message);
      } else {
         if (target instanceof ChatRoom) {
            ChatRoomManager.getInstance().onRoomData(target, (byte)2, data);
         }

      }
   }

   public final void sendFlag(Object target, byte state) {
      // Groups are rejected before the Friend test, since a Group would otherwise pass it.
      if (target instanceof Group) {
         return;
      }

      if (target instanceof Friend) {
         byte[] keys = new byte[]{(byte)0, (byte)1};
         // State 1 sends FLAG_ON, and any other value sends FLAG_OFF.
         Object[] values = new Object[]{state == 1 ? FLAG_ON : FLAG_OFF, StreamUtil.intToBytes((int)(System.currentTimeMillis() / 1000L))};
         sendRequest((Friend)target, (byte)4, new ByteObjectMap(keys, values), null, null);
      }

   }

   /**
    * Always sends FLAG_SET as type 5. Chat rooms and other targets are ignored.
    */
   public final void sendStatus(Object target, String text, ChatMessage message) {
      if (target instanceof Friend) {
         byte[] keys = new byte[]{(byte)0, (byte)1};
         Object[] values = new Object[]{FLAG_SET, StreamUtil.intToBytes((int)(System.currentTimeMillis() / 1000L))};
         sendRequest((Friend)target, (byte)5, new ByteObjectMap(keys, values), text, message);
      }

   }

   /**
    * Only Friend targets, groups included, start a file offer.
    */
   public static void sendFile(Object target) {
      if (target instanceof Friend) {
         FileTransferService.getInstance();
         FileTransferService.pickAndOfferFile((Friend)target);
      }

   }

   public static void openProfile(Object target) {
      // Group must be tested before Friend: groups show their member list instead of a homepage.
      if (target instanceof Group) {
         ((Group)target).showMembers();
      } else if (target instanceof Friend) {
         Friend friend = (Friend)target;
         String url = "mochat:ViewFriendHomepage?userId=" + friend.getId();
         ValueStore data = friend.data;
         WebLinkHandler.getInstance();
         // The handle stored in slot 2 is passed back to openPage, and its result replaces it, so
         // repeated calls reuse the same page until closeChat clears it.
         data.setObject((byte)2, WebLinkHandler.openPage(friend.data.getObject((byte)2), url, true));
      } else {
         if (target instanceof ChatRoom) {
            ChatRoomManager.getInstance();
            ChatRoomManager.showParticipants((ChatRoom)target);
         }
      }
   }

   /**
    * Acts only for chat rooms. If the URL's scheme is handled by WebLinkHandler, it opens inside
    * the room's own page, and any other handler gets the URL through applyFilter.
    */
   public static void openLink(Object target, String url) {
      if (target instanceof ChatRoom) {
         UrlSchemeHandler handler;
         if ((handler = ItemListScreen.findFilter(url)) == WebLinkHandler.getInstance()) {
            ChatRoom room = (ChatRoom)target;
            WebLinkHandler.getInstance();
            room.page = WebLinkHandler.openPage(room.page, url, true);
         } else {
            ItemListScreen.applyFilter(url);
         }
      }
   }

   /**
    * A friend already in the list is not added twice. The title update happens under the lock, and
    * the chat-list entry is made after it is released.
    */
   public final void addContact(Friend friend) {
      synchronized(this.contacts) {
         if (!this.contacts.contains(friend)) {
            this.contacts.addElement(friend);
         }

         if (!friend.isTemporary()) {
            ++this.visibleCount;
         }

         ChatListScreen.getInstance().updateContactsTitle(this.visibleCount);
      }

      ChatListScreen.getInstance().getOrCreateContact(friend);
   }

   /**
    * Unlike detachContact, this also removes the friend's chat-list entry.
    */
   public final void removeContact(Friend friend) {
      synchronized(this.contacts) {
         this.contacts.removeElement(friend);
      }

      ChatListScreen.getInstance().removeFriend(friend);
   }

   /**
    * Null is ignored. Otherwise the friend leaves the list first and then its stored history is
    * deleted.
    */
   public final void disposeContact(Friend friend) {
      if (friend == null) {
         return;
      }

      this.detachContact(friend);
      friend.deleteHistory();
   }

   /**
    * Drops the friend from the list and refreshes the title count, but the chat-list entry is left
    * in place.
    */
   public final void detachContact(Friend friend) {
      synchronized(this.contacts) {
         this.contacts.removeElement(friend);
         if (!friend.isTemporary()) {
            --this.visibleCount;
         }

         ChatListScreen.getInstance().updateContactsTitle(this.visibleCount);
      }
   }

   public static void sendRemove(Friend friend) {
      Vector args;
      (args = new Vector()).addElement(new Integer(friend.getId()));
      FriendSession.getInstance();
      // Sent with code 117 and 0 as the fourth argument, where the other sends here pass 2.
      FriendSession.sendMessage((byte)117, args, null, 0, null);
   }

   /**
    * Unknown ids do nothing. A friend without a conversation gets one created and stored in slot
    * 1, and show decides whether it or the existing one is displayed.
    */
   public final void activateContact(int id, boolean show, boolean inScreen) {
      Friend friend;
      if ((friend = this.getContactById(id)) == null) {
         return;
      }

      Conversation conversation;
      if ((conversation = friend.getContainer()) == null) {
         MoimUrlHandler.getInstance();
         Object created = MoimUrlHandler.getOrCreateConversation(friend);
         friend.data.setObject((byte)1, created);
         if (show) {
            MoimUrlHandler.getInstance();
            MoimUrlHandler.showConversation(created);
         }

         MoimUrlHandler.getInstance();
      } else if (show) {
         MoimUrlHandler.getInstance();
         MoimUrlHandler.showConversation(conversation);
      }

   }

   // Bits 1-8 select by the friend's type, bits 16 and 32 by the flag at index 1.
   private static boolean matchesFilter(Friend friend, int filter) {
      if (filter == 0) {
         return true;
      } else {
         int typeBit = 0;
         // Type values map to bits: 0 to 2, 1 to 1, 2 to 4 and 3 to 8. Any other type keeps bit 0,
         // so only the 16 and 32 tests can match it. Example: filter 6 matches types 0 and 2.
         switch(friend.data.getInt((byte)1)) {
         case 0:
            typeBit = 2;
            break;
         case 1:
            typeBit = 1;
            break;
         case 2:
            typeBit = 4;
            break;
         case 3:
            typeBit = 8;
         }

         if ((typeBit & filter) != 0) {
            return true;
         } else if ((filter & 16) != 0 && friend.data.getBool((byte)1)) {
            return true;
         } else {
            return (filter & 32) != 0 && !friend.data.getBool((byte)1);
         }
      }
   }

   /**
    * Compares the friend's int at key 0 with the value half of each entry, which must be an
    * Integer. A null list matches nothing.
    */
   private static boolean isInList(Friend friend, JsonObject list) {
      if (list == null) {
         return false;
      } else {
         synchronized(list) {
            for(int i = 0; i < list.size(); ++i) {
               if (friend.data.getInt((byte)0) == ((Integer)list.getEntryAt(i)[1]).intValue()) {
                  return true;
               }
            }

            return false;
         }
      }
   }

   /**
    * Rows come from the chat list, not from the contacts vector, so they follow its order. Only
    * friends with a positive id that are not temporary are offered, minus any in excluded.
    * Capability 0 disables the capability test, and friends found in selected start out checked.
    */
   public final void showFriendPicker(SelectionListener listener, boolean multiple, int filter, JsonObject selected, int extra, Vector excluded, int capability) {
      Vector entries = new Vector();
      Vector items = ChatListScreen.getInstance().items;
      synchronized(items) {
         for(int i = 0; i < items.size(); ++i) {
            ChatListItem contactItem = (ChatListItem)items.elementAt(i);
            Object content;
            if ((content = contactItem.getContent()) != null && content instanceof Friend && ((Friend)content).getId() > 0 && !((Friend)content).isTemporary()) {
               Friend friend = (Friend)content;
               if (excluded == null || !excluded.contains(friend)) {
                  if (matchesFilter(friend, filter) && (capability == 0 || friend.hasCapability(capability))) {
                     // Row style 1 with empty second-line and right-side text, reusing the
                     // chat-list image and right image.
                     RowItem listItem = new RowItem((ItemListScreen)null, friend.getLabel(), "", "", 1, contactItem.getImageOrDefault(), null);
                     listItem.setRightImage(contactItem.getRightImage());
                     listItem.setData(friend);
                     if (isInList(friend, selected)) {
                        listItem.checked = true;
                     }

                     entries.addElement(listItem);
                  }
               }
            }
         }
      }

      // extra is passed through to SelectList, and goForward displays the list.
      SelectList selectList = new SelectList(listener, Localizer.translate(multiple ? "Select Friends" : "Select a Friend"), entries, false, multiple, -1, false, false, extra);
      selectList.goForward();
   }

   /**
    * The picked friends become a JsonObject of friend maps. The script resumes at targetIndex with
    * that list in objects[0], or with its text form in strings[0] when objectResult is false.
    */
   public final void pickFriends(boolean multiple, int filter, JsonObject selected, final ScriptRunner script, final int targetIndex, final boolean objectResult) {
      SelectionListener listener = new SelectionListener() {
         private final ScriptRunner runner;
         private final int target;
         private final boolean asObject;

         {
            this.runner = script;
            this.target = targetIndex;
            this.asObject = objectResult;
         }

         public final void onResults(Vector results) {
            JsonObject list = new JsonObject();

            for(int i = 0; i < results.size(); ++i) {
               Friend friend = (Friend)((RowItem)results.elementAt(i)).getData();
               list.add(friend.toMap());
            }

            // Position is set after jumpToEnd, so the given target is the one the script resumes
            // from.
            this.runner.jumpToEnd();
            this.runner.state.position = this.target;
            if (this.asObject) {
               this.runner.state.objects[0] = list;
            } else {
               this.runner.state.strings[0] = list.toString();
            }

            this.runner.run();
         }
      };
      this.showFriendPicker(listener, multiple, filter, selected, -1, null, 0);
   }

   /**
    * Each entry value must be a JsonObject with an "id" key. The first match is returned, or null
    * if none matches.
    */
   private static JsonObject findFriendJson(JsonObject list, int id) {
      synchronized(list) {
         for(int i = 0; i < list.size(); ++i) {
            JsonObject entry = (JsonObject)list.getEntryAt(i)[1];
            if (id == JsonObject.intValue(entry.getEntry("id"))) {
               return entry;
            }
         }

         return null;
      }
   }

   /**
    * Lists only friends that appear in infoList, each with its own second-line and right-side
    * text. A "flags" value with bit 1 set pre-checks the row, and a missing "flags" counts as 0.
    */
   public final void showFriendPickerWithInfo(ItemListScreen page, boolean multiple, JsonObject infoList, final ScriptRunner script, final int targetIndex) {
      Vector entries = new Vector();
      Vector items = ChatListScreen.getInstance().items;
      synchronized(items) {
         for(int i = 0; i < items.size(); ++i) {
            ChatListItem contactItem = (ChatListItem)items.elementAt(i);
            Object content;
            if ((content = contactItem.getContent()) != null && content instanceof Friend && ((Friend)content).getId() > 0 && !((Friend)content).isTemporary()) {
               Friend friend = (Friend)content;
               JsonObject info;
               if ((info = findFriendJson(infoList, friend.getId())) != null) {
                  int flags = 0;
                  if (info.hasKey("flags")) {
                     flags = JsonObject.intValue(info.getEntry("flags"));
                  }

                  RowItem listItem = new RowItem((ItemListScreen)null, friend.getLabel(), JsonObject.stringValue(info.getEntry("secondLineText")), JsonObject.stringValue(info.getEntry("rightSideText")), 2, contactItem.getImageOrDefault(), null);
                  PageItem formItem;
                  // rightSideImage names an item on page. Only an ImageItem supplies its image;
                  // any other item, or none, falls back to the chat-list right image.
                  if ((formItem = page.getItemByName(JsonObject.stringValue(info.getEntry("rightSideImage")))) instanceof ImageItem) {
                     listItem.setRightImage(((ImageItem)formItem).image);
                  } else {
                     listItem.setRightImage(contactItem.getRightImage());
                  }

                  listItem.setData(friend);
                  if ((flags & 1) != 0) {
                     listItem.checked = true;
                  }

                  entries.addElement(listItem);
               }
            }
         }
      }

      SelectionListener listener = new SelectionListener() {
         private final ScriptRunner runner;
         private final int target;

         {
            this.runner = script;
            this.target = targetIndex;
         }

         // Returns only the chosen friends' ids, always as an object in objects[0].
         public final void onResults(Vector results) {
            JsonObject ids = new JsonObject();

            for(int i = 0; i < results.size(); ++i) {
               RowItem item = (RowItem)results.elementAt(i);
               Friend friend = (Friend)item.getData();
               ids.add(new Integer(friend.getId()));
            }

            this.runner.jumpToEnd();
            this.runner.state.position = this.target;
            this.runner.state.objects[0] = ids;
            this.runner.run();
         }
      };
      new SelectList(listener, Localizer.translate(multiple ? "Select Friends" : "Select a Friend"), entries, false, multiple, -1, false, false).goForward();
   }

   /**
    * Linear scan under the list's lock. A null list would fail when locking.
    */
   private static boolean containsId(JsonObject list, int id) {
      synchronized(list) {
         for(int i = 0; i < list.size(); ++i) {
            if (JsonObject.intValue(list.getEntryAt(i)) == id) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Offers every eligible friend except those whose id is in excludedIds, and every row gets the
    * same texts from extras. No row starts out checked. Both excludedIds and extras must be
    * non-null.
    */
   public final void showFriendPickerWithExtras(ItemListScreen page, boolean multiple, JsonObject excludedIds, JsonObject extras, final ScriptRunner script, final int targetIndex) {
      Vector entries = new Vector();
      Vector items = ChatListScreen.getInstance().items;
      synchronized(items) {
         for(int i = 0; i < items.size(); ++i) {
            ChatListItem contactItem = (ChatListItem)items.elementAt(i);
            Object content;
            if ((content = contactItem.getContent()) != null && content instanceof Friend && ((Friend)content).getId() > 0 && !((Friend)content).isTemporary()) {
               Friend friend = (Friend)content;
               if (!containsId(excludedIds, friend.getId())) {
                  RowItem listItem = new RowItem((ItemListScreen)null, friend.getLabel(), JsonObject.stringValue(extras.getEntry("secondLineText")), JsonObject.stringValue(extras.getEntry("rightSideText")), 2, contactItem.getImageOrDefault(), null);
                  PageItem formItem;
                  if ((formItem = page.getItemByName(JsonObject.stringValue(extras.getEntry("rightSideImage")))) instanceof ImageItem) {
                     listItem.setRightImage(((ImageItem)formItem).image);
                  } else {
                     listItem.setRightImage(contactItem.getRightImage());
                  }

                  listItem.setData(friend);
                  entries.addElement(listItem);
               }
            }
         }
      }

      SelectionListener listener = new SelectionListener() {
         private final ScriptRunner runner;
         private final int target;

         {
            this.runner = script;
            this.target = targetIndex;
         }

         public final void onResults(Vector results) {
            JsonObject ids = new JsonObject();

            for(int i = 0; i < results.size(); ++i) {
               RowItem item = (RowItem)results.elementAt(i);
               Friend friend = (Friend)item.getData();
               ids.add(new Integer(friend.getId()));
            }

            this.runner.jumpToEnd();
            this.runner.state.position = this.target;
            this.runner.state.objects[0] = ids;
            this.runner.run();
         }
      };
      new SelectList(listener, Localizer.translate(multiple ? "Select Friends" : "Select a Friend"), entries, false, multiple, -1, false, false).goForward();
   }

   /**
    * Builds a new list of maps of the non-temporary contacts on each call.
    */
   public final JsonObject toJsonList() {
      JsonObject list = new JsonObject();
      synchronized(this.contacts) {
         for(int i = 0; i < this.contacts.size(); ++i) {
            Friend friend;
            if (!(friend = (Friend)this.contacts.elementAt(i)).isTemporary()) {
               list.add(friend.toMap());
            }
         }

         return list;
      }
   }

   /**
    * Same filter as toJsonList, but it collects only the int ids.
    */
   public final JsonObject getContactIds() {
      JsonObject ids = new JsonObject();
      synchronized(this.contacts) {
         for(int i = 0; i < this.contacts.size(); ++i) {
            Friend friend;
            if (!(friend = (Friend)this.contacts.elementAt(i)).isTemporary()) {
               ids.add(new Integer(friend.getId()));
            }
         }

         return ids;
      }
   }

   /**
    * Loading skips ids already in the list, so this merges the saved contacts in rather than
    * replacing the list.
    */
   public final void reloadContacts() {
      loadContacts();
   }

   /**
    * Sends both requests one after the other. fetchRequests uses whatever lastHash holds at that
    * moment.
    */
   public final void refresh() {
      this.fetchFriends();
      this.fetchRequests();
   }

   public final void fetchFriends() {
      Controller controller;
      (controller = new Controller()).attach(controller.currentPage);
      GetFriendsAnswer callback = new GetFriendsAnswer(this);
      String hash = "";
      JsonObject response;
      // The hash of the last friends response is sent back only when lastResponse exists and has
      // that key.
      if ((response = this.lastResponse) != null && response.hasKey("hash")) {
         hash = JsonObject.stringValue(response.getEntry("hash"));
      }

      // isretry is "1" whenever retryCount is above 0: with a count of 2 it is "1", and with 0 it
      // is "0".
      controller.execute(new ScriptRequest("", "momatrix:JASONAPI/GetFriends?lang=" + StringUtil.urlEncode(StringUtil.language) + "&caps=" + StringUtil.urlEncode(String.valueOf(MORANGE.capsFlags)) + "&domain=" + StringUtil.urlEncode(MORANGE.instance.domain) + "&isretry=" + (this.retryCount > 0 ? "1" : "0") + "&userAgent=" + StringUtil.urlEncode(MORANGE.instance.clientInfo) + (StringUtil.isEmpty(hash) ? "" : "&hash=" + StringUtil.urlEncode(hash)), null, callback));
   }

   /**
    * A null header is ignored. The hash becomes null when absent and the count defaults to 0. When
    * a "key" exists, the notify result is saved under key + "_alert" as "1" or "0".
    */
   private void applyFriendsHeader(JsonObject header) {
      if (header == null) {
         return;
      } else {
         try {
            String hash = null;
            if (header.hasKey("hash")) {
               hash = JsonObject.stringValue(header.getEntry("hash"));
            }

            this.lastHash = hash;
            int count = 0;
            if (header.hasKey("count")) {
               count = JsonObject.intValue(header.getEntry("count"));
            }

            boolean alert = this.setCountAndNotify(count);
            if (!header.hasKey("key")) {
               return;
            } else {
               try {
                  PersistentCache.putText(JsonObject.stringValue(header.getEntry("key")) + "_alert", alert ? "1" : "0");
               } catch (Exception e) {
                  // A failed cache write is only logged, and the hash and count just set are kept.
                  MORANGE.log("CI.URCAH: " + e);
               }

            }
         } catch (Exception e) {
            // Any other failure resets both the pending count and the hash, so the next request is
            // sent without a hash.
            this.setCountAndNotify(0);
            this.lastHash = null;
         }
      }
   }

   /**
    * Without "key", nothing is stored. Otherwise the whole object goes under key and the count
    * under key + "_count". Separate try blocks make sure a failed first write does not skip the
    * second.
    */
   private static void persistFriendPrefs(JsonObject prefs) {
      if (prefs.hasKey("key")) {
         try {
            PersistentCache.putText(JsonObject.stringValue(prefs.getEntry("key")), prefs.toString());
         } catch (Exception e) {
            MORANGE.log("CI.PMDFR1: " + e);
         }

         if (prefs.hasKey("count")) {
            try {
               PersistentCache.putText(JsonObject.stringValue(prefs.getEntry("key")) + "_count", String.valueOf(JsonObject.intValue(prefs.getEntry("count"))));
            } catch (Exception e) {
               MORANGE.log("CI.PMDFR2: " + e);
            }
         }
      }
   }

   /**
    * Returns what the system contact's notifyCount returns. applyFriendsHeader saves that value as
    * the alert flag.
    */
   public final boolean setCountAndNotify(int count) {
      this.requestCount = count;
      return ChatListScreen.getInstance().systemContact.notifyCount(this.requestCount);
   }

   public final void fetchRequests() {
      Controller controller;
      (controller = new Controller()).attach(controller.currentPage);
      FriendRequestsAnswer callback = new FriendRequestsAnswer(this);
      String hash = this.lastHash;
      // lastHash is added only when non-empty, as in fetchFriends.
      String url = "req:getReqs?domain=" + StringUtil.urlEncode(MORANGE.instance.domain) + "&lan=" + StringUtil.urlEncode(StringUtil.language) + "&userAgent=" + StringUtil.urlEncode(MORANGE.instance.clientInfo) + (StringUtil.isEmpty(hash) ? "" : "&hash=" + StringUtil.urlEncode(hash));
      ScriptRequest entry = new ScriptRequest("", url, null, callback);
      controller.execute(entry);
   }

   public final void addFriendBy(String username, String name) {
      Controller controller;
      (controller = new Controller()).attach(controller.currentPage);
      AddFriendByAnswer callback = new AddFriendByAnswer(this, username, name);
      // The progress box is shown before the request starts. name goes only to the callback, not
      // into the URL.
      Screen.manager.currentScreen.showProgressBox(Localizer.translate("Processing") + "...");
      controller.execute(new ScriptRequest("", "matrix:addfriendby?action=addfriendby&domain=" + StringUtil.urlEncode(MORANGE.instance.domain) + "&graphname=phone" + "&username=" + StringUtil.urlEncode(username) + "&userAgent=" + StringUtil.urlEncode(MORANGE.instance.clientInfo) + "&monetid=" + StringUtil.urlEncode(String.valueOf(FriendSession.getInstance().me.getId())), null, callback));
   }

   /**
    * The static methods from here on take the manager as an argument and expose its private fields
    * and methods to code outside the class.
    */
   public static void applyConfigTo(FriendManager manager, JsonObject config) {
      manager.applySettings(config);
   }

   /**
    * The manager argument is not used.
    */
   public static Vector parseFriendList(FriendManager manager, JsonObject response) {
      return parseFriends(response);
   }

   public static String getDomain(FriendManager manager) {
      return manager.domain;
   }

   public static TimerTask getRefreshTask(FriendManager manager) {
      return manager.refreshTask;
   }

   public static int setRetryCount(FriendManager manager, int count) {
      // Returns the value just assigned.
      return manager.retryCount = count;
   }

   public static TimerTask setRefreshTask(FriendManager manager, TimerTask task) {
      return manager.refreshTask = task;
   }

   public static int decrementRetryCount(FriendManager manager) {
      // Post-decrement: the value before the change is returned, so a count of 3 returns 3 and
      // leaves 2.
      return manager.retryCount--;
   }

   public static int getRetryCount(FriendManager manager) {
      return manager.retryCount;
   }

   public static void savePrefs(FriendManager manager, JsonObject prefs) {
      persistFriendPrefs(prefs);
   }

   public static void applyHeaderTo(FriendManager manager, JsonObject header) {
      manager.applyFriendsHeader(header);
   }

   public static TimerTask getRetryTask(FriendManager manager) {
      return manager.retryTask;
   }

   public static TimerTask setRetryTask(FriendManager manager, TimerTask task) {
      return manager.retryTask = task;
   }

   /**
    * A response without "friends" yields an empty vector. Each entry becomes an Invitee, in list
    * order.
    */
   private static Vector parseFriends(JsonObject response) {
      Vector result = new Vector();
      if (response.hasKey("friends")) {
         JsonObject friends = JsonObject.objectValue(response.getEntry("friends"));

         for(int i = 0; i < friends.size(); ++i) {
            JsonObject entry = JsonObject.objectValue(friends.getEntryAt(i));
            result.addElement(new Invitee(entry));
         }

         return result;
      } else {
         return result;
      }
   }

   /**
    * Null is ignored, and only keys that are present overwrite a template, so absent keys keep
    * earlier values.
    */
   private void applySettings(JsonObject settings) {
      if (settings == null) {
         return;
      }

      if (settings.hasKey("no_name_template")) {
         this.noNameTemplate = JsonObject.stringValue(settings.getEntry("no_name_template"));
      }

      if (settings.hasKey("template")) {
         this.template = JsonObject.stringValue(settings.getEntry("template"));
      }

   }

   private static void loadContacts() {
      try {
         ByteArrayInputStream stream;
         // The record starts with a friend count followed by that many friends, the same layout
         // saveContacts writes.
         int count = StreamUtil.readInt(stream = new ByteArrayInputStream(RecordStoreWrapper.loadRecord("FLS_" + MORANGE.instance.username)));
         // Layout is switched off while friends are added one by one and switched back on after
         // the loop.
         ChatListScreen.getInstance().enableLayout(false);

         for(int i = 0; i < count; ++i) {
            Friend friend = new Friend(stream);
            // Ids already in the list are skipped, and history is loaded only for friends that
            // were newly added.
            if (FriendManager.getInstance().getContactById(friend.getId()) == null) {
               FriendManager.getInstance().addContact(friend);
               friend.loadHistory();
            }
         }

         ChatListScreen.getInstance().enableLayout(true);
      } catch (Exception e) {
         // A missing or unreadable record is only logged, and friends read before the failure stay
         // in the list.
         MORANGE.log("CI.BFS: " + e);
      }
   }

   // Stores the contact list in the record of the current user.
   public final void saveContacts() {
      // The count and the friends are written under one lock, so the count cannot change between
      // the two passes. The record is saved after the lock is released.
      try {
         ByteArrayOutputStream stream = new ByteArrayOutputStream();
         synchronized(this.contacts) {
            // count only the friends written below
            int written = 0;
            for(int i = 0; i < this.contacts.size(); ++i) {
               if (!((Friend)this.contacts.elementAt(i)).isTemporary()) {
                  ++written;
               }
            }
            StreamUtil.writeInt(stream, written);

            for(int i = 0; i < this.contacts.size(); ++i) {
               Friend friend;
               if (!(friend = (Friend)this.contacts.elementAt(i)).isTemporary()) {
                  friend.writeTo(stream);
               }
            }
         }

         RecordStoreWrapper.saveRecord("FLS_" + MORANGE.instance.username, StreamUtil.toByteArray(stream));
      } catch (Exception e) {
         MORANGE.log("CI.OE: " + e);
      }
   }

   public final boolean accept(String url) {
      // Returns false only for non-"mochat:" URLs or an empty command. Any other command returns
      // true, even when it matches nothing below.
      if (!StringUtil.startsWith(url, "mochat:")) {
         return false;
      } else {
         String command;
         if (StringUtil.isEmpty(command = url.substring("mochat:".length()))) {
            return false;
         } else {
            // Needs text after "StartChat?". For "mochat:StartChat?…", the part after the question
            // mark is passed to the Friend constructor.
            if (StringUtil.startsWith(command, "StartChat") && command.length() > "StartChat?".length()) {
               Friend friend = new Friend(command.substring("StartChat?".length()));
               if (this.getContactById(friend.getId()) == null) {
                  // Friends not yet in the list get flag 3 set before being added, and the
                  // contacts page is refreshed.
                  friend.data.setBool((byte)3, true);
                  this.addContact(friend);
                  ChatListScreen.getInstance().updateContactsPage();
               }

               // Activation runs whether or not the friend was new, and it always shows the
               // conversation. The inScreen argument is true when the command contains
               // "inScreen=1".
               this.activateContact(friend.getId(), true, StringUtil.indexOf(command, "inScreen=1", 0) >= 0);
            }

            if (StringUtil.startsWith(command, "ShowAddFriend")) {
               AddFriendScreen.getInstance().goForward();
            }

            return true;
         }
      }
   }
}
