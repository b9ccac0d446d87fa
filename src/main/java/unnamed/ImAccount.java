/*
 * An IM account row in the accounts list, backed by a ChatListItem. Its byte at key 0 is used as
 * the service, its byte at key 1 as the presence, its string at key 0 as the identity and its int
 * at key 0 as flags. status (0 to 4) indexes statusLabels, and errorCode adds a detail from
 * errorLabels when status is 3. The row shows the display name and a status line, with the avatar
 * or a service icon. setPresence sends message 23 through AccountsScreen and saves the accounts.
 * An account can be built from a stream and written back with writeAccount.
 */
package unnamed;

import Main.MORANGE;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public class ImAccount extends LabeledItem implements CommandListener {
   /**
    * Indexed by status: 0 Offline, 1 Login in progress, 2 Online, 3 Login failed, 4 Disconnected
    * by server.
    */
   public static final String[] statusLabels;
   public ChatListItem contact;
   /**
    * Indexed by errorCode; entries 0, 3 and 4 are empty, so those codes add no suffix.
    */
   public static final String[] errorLabels;
   public int status;
   /**
    * Starts at 3, which maps to an empty error label.
    */
   public int errorCode;
   public AccountHeaderRow header;
   public ConnectItem connectItem;
   public static final Byte PRESENCE_INVISIBLE;
   public static final Byte PRESENCE_ONLINE;
   public static final Byte PRESENCE_AWAY;
   public static final Byte PRESENCE_BUSY;

   public static String getServiceName(byte service) {
      ImServiceType record = ImServiceType.find(service);
      return record == null?"":record.label;
   }

   public static Image getServiceIcon(byte service) {
      ImServiceType record = ImServiceType.find(service);
      return record == null?Icons.placeholderIcon:record.largeIcon;
   }

   /**
    * The header's init runs after the chained constructor, so it receives a fully built account;
    * the two-argument constructor leaves init to whoever supplies the header.
    */
   public ImAccount(ChatListItem contact) {
      this(contact, new AccountHeaderRow());
      this.header.init(this);
   }

   public ImAccount(ChatListItem contact, AccountHeaderRow header) {
      super(AccountsScreen.getInstance());
      this.status = 0;
      this.errorCode = 3;
      this.header = header;
      this.contact = contact;
      this.connectItem = new ConnectItem(this);
   }

   /**
    * The contact is read from the stream and the header is initialised before connectItem is
    * created.
    */
   public ImAccount(InputStream in) throws Exception {
      super(AccountsScreen.getInstance());
      this.status = 0;
      this.errorCode = 3;
      this.header = new AccountHeaderRow();
      this.contact = new ChatListItem(in);
      this.header.init(this);
      this.connectItem = new ConnectItem(this);
   }

   /**
    * Writes the contact header with argument 1, then the bytes 28 and 4, then the flags int at key
    * 0 through StreamUtil.writeInt.
    */
   public final void writeAccount(OutputStream out) throws Exception {
      this.contact.writeHeader(out, 1);
      out.write(28);
      out.write(4);
      StreamUtil.writeInt(out, this.contact.getInt((byte)0));
   }

   public static int getIconWidth() {
      return MORANGE.phone == null?Icons.get(Icons.avatarIcon).getWidth():Icons.iconWidth * 2;
   }

   /**
    * True while logging in (1) or online (2); callers pass its negation as the small flag, so
    * those states get the large service icon.
    */
   public final boolean computeRightImageWidth() {
      return this.status == 2 || this.status == 1;
   }

   /**
    * True only when online, which limits getSecondaryImageOrDefault to online accounts.
    */
   public final boolean computeRightImageHeight() {
      return this.status == 2;
   }

   /**
    * Online accounts show the presence text; other states show the status label. Example: status 3
    * with errorCode 2 gives "Login failed: wrong username or password".
    */
   public String getStatusDescription() {
      String text;
      if(this.status == 2) {
         text = ChatListItem.getPresenceText(this.contact.getByte((byte)1), true);
      } else {
         text = StreamUtil.elementAt(statusLabels, this.status);
         String error;
         if(this.status == 3 && !StringUtil.isEmpty(error = StreamUtil.elementAt(errorLabels, this.errorCode))) {
            return (new StringBuffer()).append(text).append(": ").append(error).toString();
         }
      }

      return text;
   }

   /**
    * True if any bit of mask is set in the contact's int at key 0.
    */
   public final boolean hasFlag(int mask) {
      return (this.contact.getInt((byte)0) & mask) != 0;
   }

   /**
    * Does nothing when the presence is unchanged. Otherwise it sends message 23 with [this,
    * presence] before storing the new byte, then relays out and saves all accounts.
    */
   public final void setPresence(Byte presence) {
      if(this.contact.getByte((byte)1) != presence.byteValue()) {
         Vector signal = new Vector();
         signal.addElement(this);
         signal.addElement(presence);
         AccountsScreen.getInstance().sendMessage((byte)23, signal, null, 2, null);
         this.contact.setByte((byte)1, presence.byteValue());
         this.onLayoutChanged();
         AccountsScreen.getInstance().saveAccounts();
      }

   }

   public int getSortOrder() {
      return 0;
   }

   /**
    * Falls back to defaultIcon, while getServiceIcon falls back to placeholderIcon.
    */
   public static Image getServiceImage(byte service, boolean small) {
      ImServiceType record = ImServiceType.find(service);
      return record == null?Icons.defaultIcon:(small?record.smallIcon:record.largeIcon);
   }

   public Image getImageOrDefault() {
      if(this.contact == null) {
         return null;
      } else {
         Image image = this.contact.getAvatar();
         return image != null?image:getServiceImage(this.contact.getByte((byte)0), !this.computeRightImageWidth());
      }
   }

   /**
    * The service image goes on the right only when an avatar exists, because without one
    * getImageOrDefault already uses the service image.
    */
   public Image getRightImage() {
      Image avatar = this.contact.getAvatar();
      return avatar == null?null:this.getServiceImageForState();
   }

   public Image getServiceImageForState() {
      return getServiceImage(this.contact.getByte((byte)0), !this.computeRightImageWidth());
   }

   public Image getSecondaryImageOrDefault() {
      return this.computeRightImageHeight()?this.contact.getSecondaryImageOrDefault():null;
   }

   /**
    * Index 0 is the name, 1 the status line, and any other index gives "".
    */
   public String getText(int index) {
      return index == 0?this.contact.getDisplayName():(index == 1?this.getStatusDescription():"");
   }

   public final byte getMaxLines() {
      return 2;
   }

   /**
    * Two accounts match on the same service byte and a case-insensitive match of the string at key
    * 0; a ChatListItem is compared the same way.
    */
   public final boolean equals2(Object obj) {
      if(obj instanceof ImAccount) {
         ImAccount account = (ImAccount)obj;
         return account.contact.getByte((byte)0) == this.contact.getByte((byte)0) && StringUtil.equalsIgnoreCase(account.contact.getString((byte)0), this.contact.getString((byte)0), true);
      } else if(obj instanceof ChatListItem) {
         ChatListItem contact = (ChatListItem)obj;
         return contact.getByte((byte)0) == this.contact.getByte((byte)0) && StringUtil.equalsIgnoreCase(contact.getString((byte)0), this.contact.getString((byte)0), true);
      } else {
         return false;
      }
   }

   /**
    * Sorts by display name, then by service byte; the cast fails for anything other than an
    * ImAccount.
    */
   public int compareForSort(Sortable c) {
      ImAccount other = (ImAccount)c;
      int result;
      return (result = this.contact.getDisplayName().compareTo(other.contact.getDisplayName())) != 0?result:this.contact.getByte((byte)0) - other.contact.getByte((byte)0);
   }

   /**
    * An empty state or an AccountItem always matches; a Byte state also requires the same service
    * byte on top of the inherited check.
    */
   public final boolean matches(ListState state) {
      return ListState.isEmptyState(state) || this instanceof AccountItem?true:(state.value instanceof Byte?this.contact.getByte((byte)0) == ((Byte)state.value).byteValue() && super.matches(state):super.matches(state));
   }

   /**
    * Maps the four presence commands of AccountDetailsScreen to setPresence; any other command is
    * ignored.
    */
   public void commandAction(Command c, Displayable d) {
      if(c == AccountDetailsScreen.invisibleItem) {
         this.setPresence(PRESENCE_INVISIBLE);
      } else if(c == AccountDetailsScreen.onlineItem) {
         this.setPresence(PRESENCE_ONLINE);
      } else if(c == AccountDetailsScreen.awayItem) {
         this.setPresence(PRESENCE_AWAY);
      } else if(c == AccountDetailsScreen.busyItem) {
         this.setPresence(PRESENCE_BUSY);
      }

   }

   static {
      statusLabels = new String[]{Localizer.translate("Offline"), Localizer.translate("Login in progress"), Localizer.translate("Online"), Localizer.translate("Login failed"), Localizer.translate("Disconnected by server.")};
      errorLabels = new String[]{"", Localizer.translate("no password"), Localizer.translate("wrong username or password"), "", "", Localizer.translate("server busy"), Localizer.translate("need verification code")};
      PRESENCE_INVISIBLE = new Byte((byte)0);
      PRESENCE_ONLINE = new Byte((byte)1);
      PRESENCE_AWAY = new Byte((byte)2);
      PRESENCE_BUSY = new Byte((byte)3);
   }
}
