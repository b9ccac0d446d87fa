package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class AccountsScreen extends MultiSelectList implements SessionPlugin, PacketListener, StateSaver {
	public static AccountsScreen instance;
	private boolean statusMode = false;
	
	private MORANGE client;
	public static final AccountItem addAccountItem = new AccountItem();
	public static final AccountItem ownAccountItem = new AccountItem(new ChatListItem().setContent(FriendSession.getInstance().me));
	public static String alertSoundPath = "/chat/alert.amr";	
	public static String autoLoginKey = "CHAT_AUTO_LOGIN";
	public static int iconWidth = 1500;

	static {
		ConfigStore.getOrDefault(autoLoginKey, "0").equals("1");
		ownAccountItem.status = 2;
	}

	private AccountsScreen() {
		super(Localizer.translate("IM Accounts"), -1);
		instance = this;

		client = MORANGE.instance;
		selection = new ListState();
		next = previous = null;
		
		disconnectedAccounts = new Vector();
		
        ChatListScreen.getInstance();
        MoimUrlHandler.getInstance();

		client.connection.receiver.addPacketProcessor(ImCodec.COMMAND, this);
		MORANGE.instance.addRefreshable(this);
	}

	public synchronized static AccountsScreen getInstance() {
		if (instance == null)
			new AccountsScreen();
		
		return instance;
	}

	public void addCommands(Vector commands) {
	}

	public static void openEditAccount(ImAccount account) {
		ItemListScreen.applyFilter("moapp:moim:EditAccount?accountId="
				+ StringUtil.urlEncode(account.contact.getString((byte) 0))
				+ "&accountType=" + StringUtil.urlEncode(String.valueOf(account.contact.getByte((byte) 0))));
	}

	public boolean handleCommand(Command command, Displayable displayable) {
		if (command == AccountDetailsScreen.invisibleItem || command == AccountDetailsScreen.onlineItem || command == AccountDetailsScreen.awayItem || command == AccountDetailsScreen.busyItem) {
			ChatListScreen.getInstance().onStatusCommand(command);
			closeScreen();
			return true;
		}
		
		return false;
	}

	public void showAccountsOf(Byte service) {
		getSelectionState().setValue(service);
		refreshItems();
		Image icon = service == null ? null : ImAccount.getServiceIcon(service.byteValue());
		if (icon == null)
			icon = Icons.defaultIcon;
		
		setTitleAndIcon(service == null ? Localizer.translate("Accounts") : StringUtil.orDefault(ImAccount.getServiceName(service.byteValue()), Localizer.translate("Chat")), icon);
	}

	private void applySelection(boolean filter) {
		synchronized (items) {
			for(int i = 0; i < items.size(); ++i) {
				ImAccount item = (ImAccount) items.elementAt(i);
				if (item instanceof AccountItem)
					continue;
				item.setVisible(!filter || item.computeRightImageHeight() && item.hasFlag(2));
			}
		}

		statusMode = filter;
		addAccountItem.setVisible(!filter);
		setTitle(Localizer.translate(filter ? "Change My Status" : "Accounts"));
	}

	public void onBackPressed() {
		applySelection(false);
		super.goForward();
	}

	public void goForward() {
		applySelection(false);
		super.goForward();
	}

	public void goBack() {
		closeScreen();
	}

	public void closeScreen() {
		applySelection(false);
		super.leaveScreen();
	}

	public void deleteAccount(LabeledItem item, boolean byUser) {
		if (item == null || !(item instanceof ImAccount))
			return;
		
		ImAccount account = (ImAccount) item;
		removeItem(account);
		if (byUser) {
			Vector contacts = new Vector();
			contacts.addElement(account);
			sendMessage((byte) 11, contacts, null, 2, null);
		}
		
		ChatListScreen.getInstance().updateContactsPage();
	}

	public void openItem(LabeledItem row) {
		if (!(row instanceof ImAccount))
			return;
		
		ImAccount item = (ImAccount) row;
		
		if (item == addAccountItem)
			openAddAccount();
		else if (item == ownAccountItem)
			AccountDetailsScreen.showStatusMenu(FriendSession.getInstance().me.data
					.getByte((byte) 1), AccountsScreen.this, false);
		else if (statusMode) 
			AccountDetailsScreen.showStatusMenu(item.contact.getByte((byte) 1),
					item, !item.contact.isFriend());
		else {
			AccountDetailsScreen accountDetailsScreen = new AccountDetailsScreen(item);
			accountDetailsScreen.goForward();
		}
	}

	public boolean hasOnlineAccount(boolean checkConnected) {
		synchronized (items) {
			for (int i = 0; i < items.size(); i++) {
				ImAccount item = (ImAccount) items.elementAt(i);
				if (item instanceof AccountItem)
					continue;
				if (!checkConnected || item.computeRightImageWidth())
					return true;
			}
		}
		
		return false;
	}

	public void openAddAccount() {
		Object parent = selection.value;
		if (parent == null) {
			ImServiceType.showPicker(new SelectionListener() {
				public void onResults(Vector items) {
					if (items.isEmpty())
						return;
					
					ImServiceType type = (ImServiceType) ((RowItem) items.elementAt(0)).getData();
					ItemListScreen.applyFilter("moapp:moim:AddAccount" 
							+ new Byte(type.id).toString()
							+ "?iconWidth=" + ImAccount.getIconWidth());
				} });
		}
		else {
			ItemListScreen.applyFilter("moapp:moim:AddAccount"
					+ (parent instanceof Byte ? ((Byte) parent).toString() : "")
					+ "?iconWidth=" + ImAccount.getIconWidth());
		}
	}

	public void sendMessage(byte type, Vector contacts, String requestId, int port, Object deliveryInfo) {
		ImCodec packet;
		packet = new ImCodec();
		packet.set(type, contacts);
		client.connection.sendCommand(requestId, ImCodec.COMMAND, port, packet, deliveryInfo);
	}

	public void disconnectAccount(ImAccount item) {
		if (item == null || item instanceof AccountItem)
			return;
		
		Vector contacts = new Vector();
		contacts.addElement(item);
		sendMessage((byte) 5, contacts, null, 0, null);
		item.status = 0;
		item.errorCode = 3;
		ChatListScreen.getInstance().removeAccountContacts(item);
		disconnectedAccounts.removeElement(item);
		item.connectItem.updateLabel();
	}

	public void connectAccount(ImAccount item) {
		if (item instanceof AccountItem)
			return;
		
		Vector contacts = new Vector();
		contacts.addElement(item);
		item.contact.setByte((byte) 1, (byte) (item.hasFlag(128) ? 0 : 1));
		sendMessage((byte) 4, contacts, StreamUtil.newId(), 2, item);
		item.status = 1;
		item.errorCode = 3;
		item.connectItem.updateLabel();
	}

	private String searchText;
	public void onLogin(String text) {
		if (StringUtil.equalsIgnoreCase(text, searchText, true))
			return;
		ChatListScreen.getInstance().clearActiveChats();
		
		reset();
		searchText = text;
	}
	
	private Vector disconnectedAccounts;

	private void loadAccounts() {
		byte[] bytes = RecordStoreWrapper.loadRecord("ChatAccounts");
		if (bytes == null)
			return;
		
		// the first byte holds the number of stored accounts
		ByteArrayInputStream is = new ByteArrayInputStream(bytes);
		byte size = (byte) is.read();
		
		int i = 0;
		try {
			synchronized (items) {
				for (; i < size; i++) {
					addItem(new ImAccount(is));
				}
			}
		}
		catch (Exception ex) {
			MORANGE.log("SLCA.L: " + ex + " " + size + " " + i);
		}
	}

	public void saveAccounts() {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] bytes;
		int size = 0, i;
		
		synchronized (items) {
			size = items.size() - 2;
			if (size < 0)
				return;
			
			os.write(size);
			
			i = 0;
			try {
				for (; i < items.size(); i++) {
					ImAccount item = (ImAccount) items.elementAt(i);
					if (!(item instanceof AccountItem))
						item.writeAccount(os);
				}
			}
			catch (Exception ex) {
				MORANGE.log("SLCA.S: " + ex + " " + size + " " + i);
			}
		}

		bytes = null;
		try {
			bytes = StreamUtil.toByteArray(os);
		}
		catch (Exception ex) {
		}
		
		if (bytes != null)
			RecordStoreWrapper.saveRecord("ChatAccounts", bytes);
	}

	public void onSave() {
		saveAccounts();
	}

	public void onStart() {
		loadAccounts();
		addItem(addAccountItem);
		addItem(ownAccountItem);
		ChatListScreen.getInstance().updateContactsPage();
	}

	public void addItem (LabeledItem item) {
		super.addItem(item);

		if (item != ownAccountItem && item != addAccountItem && (item instanceof ImAccount))
			ChatListScreen.getInstance().ensureAccount((ImAccount) item);
	}

	public boolean removeItem(PageItem item) {
		boolean removed = super.removeItem(item);
		if (item != ownAccountItem && item != addAccountItem && item instanceof ImAccount) 
			ChatListScreen.getInstance().removeAccount((ImAccount) item);
		return removed;
	}

	public ImAccount findAccount(byte service, String userId) {
		if (service == -1)
			return null;
		
		if (StringUtil.isEmpty(userId))
			return null;
		
		synchronized (items) {
			for (int i = 0; i < items.size(); i++) {
				ImAccount item = (ImAccount) items.elementAt(i);
				if (item.contact.getByte((byte) 0) == service
						&& StringUtil.equalsIgnoreCase(item.contact.getString((byte) 0), userId, true))
					return item;
			}
		}
		
		return null;
	}

	private void processAccountUpdate(ImCodec cpPacket) {
		if (cancelled)
			return;
		
		dismissModalBox();
		try {
			enableLayout(false);
			Vector contacts = cpPacket.children;

			ImAccount account; 
			synchronized (items) {
				awaitLayout();
				
				for (int i = 0; i < items.size(); i++) {
					account = (ImAccount) items.elementAt(i);
					if (account instanceof AccountItem)
						continue;
					if (findIn(contacts, account.contact) != null)
						continue;
					
					deleteAccount(account, false);
					i--;
				}
			}

			for (int i = 0; i < contacts.size(); i++) {
				ChatListItem contact = (ChatListItem) contacts.elementAt(i);
				account = new ImAccount(contact);
				ImAccount found = (ImAccount) findItem(account);
				if (found == null) {
					found = account;
					addItem(account);
				}
				else {
					found.contact.mergeFrom(account.contact);
				}
				
				if (MORANGE.phone != null && found.hasFlag(64) && !found.computeRightImageWidth()) 
					connectAccount(found);
			}
			
			enableLayout(true);
		}
		catch (Exception e) {
			client.logger.log("CA.PR: " + e);
		}
		
		ChatListScreen.getInstance().updateContactsPage();
	}

	public void requestAccountList() {
		sendMessage((byte) 6, null, null, 0, null);
	}

	private void connectAll(Vector accounts) {
		synchronized (accounts) {
			for (int i = 0; i < accounts.size(); i++)
				connectAccount((ImAccount) accounts.elementAt(i));
		}
	}

	public void onConnected() {
		requestAccountList();
		connectAll(disconnectedAccounts);
		sendMessage((byte) 34, null, null, 2, null);
	}

	public void onDisconnected() {
		synchronized (items) {
			for (int i = 0; i < items.size(); i++) {
				ImAccount item = (ImAccount) items.elementAt(i);
				if (item.computeRightImageWidth()) {
					disconnectAccount(item);
					disconnectedAccounts.addElement(item);
				}
			}
		}

		ChatListScreen.getInstance().updateCommands();
	}

	public void onFocus() {
		requestLayoutNow(); // the rows show the accounts' states of now
		super.onFocus();
	}

	public boolean hasScrollbar() {
		return false;
	}

	public boolean isSelectable() {
		return false;
	}

	public ServiceMessage parse(int command, InputStream is) throws IOException {
			ImCodec cpPacket = new ImCodec();
			return cpPacket.read(is);
	}

	@Override
	public void process(String key, ServiceMessage message, int command) {
		if (!StreamUtil.isValidResponse(message, this))
			return;
		
		try {
			ImCodec packet = (ImCodec) message;
			client.connection.takeAttribute(key);
			
			Vector contentParts = packet.children;
	
			switch (packet.type) {
				case 1:
					ChatListScreen.getInstance().onMessage(packet);
					break;
				
				case 2:
				case 3:
				case 7:
				case 26:
					ChatListScreen.getInstance().onContactsSync(packet);
					break;
				
				case 18:
					ImServiceType.store(contentParts);
					break;
				
				case 19:
				case 27:
					ChatListScreen.getInstance().onImageUpdate(packet);
					break;
					
				case 21:
					ChatListScreen.getInstance().onTyping(packet);
					break;
					
				case 28:
					ChatListScreen.getInstance().onPing(packet);
					break;
					
				case 35:
					ChatListScreen.getInstance().onContactAdded(packet);
					break;
					
				case 4:
					{
						ChatListItem contact = (ChatListItem) contentParts.elementAt(0);
						ImAccount account = (ImAccount) findItem(contact);
						Byte result = (Byte) contentParts.elementAt(1);
						if (account != null) {
							account.contact.mergeFrom(contact);
							account.errorCode = result.byteValue();
							switch (result.byteValue()) {
							case 0:
								account.status = 2;
								break;
								
							default:
								account.status = 3;
								break;
							}
							account.connectItem.updateLabel();
							ChatListScreen.getInstance().updateCommands();
							updateCommands();
						}
						
						break;
					}
				case 10:
					{
						ChatListItem contact = (ChatListItem) contentParts.elementAt(0);
						byte code = ((Byte) contentParts.elementAt(1)).byteValue();
						ImAccount account = (ImAccount) findItem(contact);
						if (account != null && (account.computeRightImageWidth())) {
							account.status = 4;
							account.errorCode = 3;
							ChatListScreen.getInstance().removeAccountContacts(account);
							account.connectItem.updateLabel();
							ChatListScreen.getInstance().updateCommands();
							updateCommands();
						}
						
						break;
					}
					
				case 34:
					{
						contentParts = packet.children;
						for (int i = 0; i < contentParts.size(); i++) {
							byte service = ((Byte) contentParts.elementAt(i)).byteValue();
							ImServiceType.getOrCreate(service);
						}
					}
					break;
					
				case 6:
					{
						processAccountUpdate(packet);
					}
					break;
					
				default:
					break;
			}
		}
		catch (Exception e) {
			MORANGE.log("PC: " + e);
		}
	}
}
