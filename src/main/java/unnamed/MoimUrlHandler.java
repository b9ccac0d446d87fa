package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Handles moim: links and creates Conversation objects for contacts.
 */
public final class MoimUrlHandler implements UrlSchemeHandler {
	
public static MoimUrlHandler instance;
	
private Vector enteredRooms = new Vector();
	
private MoimUrlHandler() {
	instance = this;
	ItemListScreen.registerFilter("moim", this);
}
	
public static synchronized MoimUrlHandler getInstance() {
	if (instance == null) new MoimUrlHandler();
	return instance;
}
	
public static Object getOrCreateConversation(Friend f) {
	if (f instanceof Group) return null;
	ChatListItem ci;
	if ((ci = ChatListScreen.getInstance().findByFriend(f)) == null)
		ci = ChatListScreen.getInstance().getOrCreateContact(f);
	if (ci.getConversation() == null) {
		new Conversation(ci);
		ChatListScreen.getInstance().updateItem(ci);
	}
	return ci.getConversation();
}
	
public final void removeRoom(Object room) {
	synchronized (enteredRooms) {
		int idx = enteredRooms.indexOf(room);
		if (idx >= 0) enteredRooms.removeElementAt(idx);
	}
}
	
public final Object getOrCreateRoomConversation(String name, Object room) {
	synchronized (enteredRooms) {
		int idx = enteredRooms.indexOf(room);
		if (idx >= 0) {
			return ((Conversation2)enteredRooms.elementAt(idx)).conversation;
		}
		ChatListItem ci = new ChatListItem();
		ci.setString((byte) 0, "");
		ci.setString((byte) 1, name);
		ci.setContent((Conversation2)room);
		ci.setByte((byte) 1, (byte) 1);
		Conversation conv = new Conversation(ci);
		enteredRooms.addElement(room);
		return conv;
	}
}
	
public static void setForceSave(Object conv, boolean forceSave) {
	((Conversation)conv).history.forceSave = forceSave;
}
	
public static void setConversationActive(Object conv, boolean active) {
	((Conversation)conv).setActive(active);
	ChatListScreen.getInstance().updateItem(((Conversation)conv).getDelegate());
}
	
public static void setTypingState(Object conv, byte state) {
	((Conversation)conv).setMuted(state);
}
	
public static void showConversation(Object conv) {
	((Conversation)conv).fireUrlAction();
}
	
public static void setExtraCommands(Object conv, Vector items) {
	((Conversation)conv).history.setExtraCommands(items);
}
	
public final boolean accept(String link) {
	if (!StringUtil.startsWith(link, "moim:")) return false;
	link = link.substring("moim:".length());
	if (StringUtil.isEmpty(link)) return false;
	if (StringUtil.startsWith(link, "ShowMain")) {
		Byte type = null;
		if (link.length() > "ShowMain?".length()) {
			Hashtable params = new Hashtable();
			StringUtil.parseParams(link.substring("ShowMain?".length()), params, "\t");
			try {
				type = new Byte(Byte.parseByte((String)params.get("type")));
			} catch (Exception e) {}
		}
		AccountsScreen.getInstance().showAccountsOf(type);
		AccountsScreen.getInstance().goForward();
	} else if (StringUtil.startsWith(link, "ShowAccountList")) {
		Hashtable params = new Hashtable();
		if ("ShowAccountList".equals(link)) {
			AccountsScreen.getInstance().onBackPressed();
			return true; // no parameters, return
		}
		StringUtil.parseParams(link.substring("ShowAccountList?".length()), params, "\t");
		try {
			if (params.get("showTypes") == null || "0".equals(params.get("showTypes"))) {
				AccountsScreen.getInstance().onBackPressed();
			} else {
				AccountsScreen.getInstance().onBackPressed();
				AccountsScreen.getInstance().openAddAccount();
			}
		} catch (Exception e) {}
	} else if (StringUtil.startsWith(link, "RefreshAccountList")) {
		AccountsScreen.getInstance().requestAccountList();
	} else if (StringUtil.startsWith(link, "ShowAllContacts")) {
		ChatListScreen.getInstance().goForward();
	} else if (StringUtil.startsWith(link, "DelAccount")) {
		byte type = -1;
		String id = null;
		if (link.length() > "DelAccount?".length()) {
			Hashtable params = new Hashtable();
			StringUtil.parseParams(link.substring("DelAccount?".length()), params, "\t");
			try {
				type = Byte.parseByte((String)params.get("AccountType"));
				id = (String)params.get("AccountID");
			} catch (Exception e) {}
			if (!StringUtil.isEmpty(id) && type != -1) {
				ImAccount ci = AccountsScreen.getInstance().findAccount(type, id);
				if (ci != null) {
					AccountsScreen.getInstance().disconnectAccount(ci);
					AccountsScreen.getInstance().deleteAccount(ci, true);
				}
			}
		}
	}
	return true;
}
}
