package unnamed;

import Main.MORANGE;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public class ContactItem extends LabeledItem implements CommandListener {
   public static final String[] statusLabels;
   public ContactItem2 contact;
   public static final String[] errorLabels;
   public int status;
   public int errorCode;
   public ListRow settings;
   public ConnectItem commandMapper;
   public static final Byte STATE_OFFLINE;
   public static final Byte STATE_LOGGING_IN;
   public static final Byte STATE_ONLINE;
   public static final Byte STATE_LOGIN_FAILED;

   public static String getStatusName(byte status) {
      ImServiceType p = ImServiceType.find(status);
      return p == null?"":p.label;
   }

   public static Image getStatusIcon(byte status) {
      ImServiceType p = ImServiceType.find(status);
      return p == null?Icons.placeholderIcon:p.largeIcon;
   }

   public ContactItem(ContactItem2 contact) {
      this(contact, new ListRow());
      this.settings.init(this);
   }

   public ContactItem(ContactItem2 contact, ListRow settings) {
      super(AccountsScreen.getInstance());
      this.status = 0;
      this.errorCode = 3;
      this.settings = settings;
      this.contact = contact;
      this.commandMapper = new ConnectItem(this);
   }

   public ContactItem(InputStream in) throws Exception {
      super(AccountsScreen.getInstance());
      this.status = 0;
      this.errorCode = 3;
      this.settings = new ListRow();
      this.contact = new ContactItem2(in);
      this.settings.init(this);
      this.commandMapper = new ConnectItem(this);
   }

   public final void writeTo2(OutputStream out) throws Exception {
      this.contact.writeHeader(out, 1);
      out.write(28);
      out.write(4);
      StreamUtil.writeInt(out, this.contact.getInt((byte)0));
   }

   public static int getIconWidth() {
      return MORANGE.phone == null?Icons.get(Icons.avatarIcon).getWidth():Icons.iconWidth * 2;
   }

   public final boolean computeRightImageWidth() {
      return this.status == 2 || this.status == 1;
   }

   public final boolean computeRightImageHeight() {
      return this.status == 2;
   }

   public String getStatusDescription() {
      String text;
      if(this.status == 2) {
         text = ContactItem2.getStatusText(this.contact.getByte((byte)1), true);
      } else {
         text = StreamUtil.elementAt(statusLabels, this.status);
         String error;
         if(this.status == 3 && !StringUtil.isEmpty(error = StreamUtil.elementAt(errorLabels, this.errorCode))) {
            return (new StringBuffer()).append(text).append(": ").append(error).toString();
         }
      }

      return text;
   }

   public final boolean hasFlag(int mask) {
      return (this.contact.getInt((byte)0) & mask) != 0;
   }

   public final void setStatus(Byte status) {
      if(this.contact.getByte((byte)1) != status.byteValue()) {
         Vector signal = new Vector();
         signal.addElement(this);
         signal.addElement(status);
         AccountsScreen.getInstance().sendMessage((byte)23, signal, null, 2, null);
         this.contact.setByte((byte)1, status.byteValue());
         this.onLayoutChanged();
         AccountsScreen.getInstance().saveAccounts();
      }

   }

   public int resolveRightImage() {
      return 0;
   }

   public static Image getStatusImage(byte status, boolean small) {
      ImServiceType p = ImServiceType.find(status);
      return p == null?Icons.defaultIcon:(small?p.smallIcon:p.largeIcon);
   }

   public Image getImageOrDefault() {
      if(this.contact == null) {
         return null;
      } else {
         Image image = this.contact.getAvatar();
         return image != null?image:getStatusImage(this.contact.getByte((byte)0), !this.computeRightImageWidth());
      }
   }

   public Image getRightImage() {
      Image avatar = this.contact.getAvatar();
      return avatar == null?null:this.getStatusImageForState();
   }

   public Image getStatusImageForState() {
      return getStatusImage(this.contact.getByte((byte)0), !this.computeRightImageWidth());
   }

   public Image getSecondaryImageOrDefault() {
      return this.computeRightImageHeight()?this.contact.getSecondaryImageOrDefault():null;
   }

   public String getText(int index) {
      return index == 0?this.contact.getDisplayName():(index == 1?this.getStatusDescription():"");
   }

   public final byte getMaxLines() {
      return 2;
   }

   public final boolean equals2(Object obj) {
      if(obj instanceof ContactItem) {
         ContactItem ci = (ContactItem)obj;
         return ci.contact.getByte((byte)0) == this.contact.getByte((byte)0) && StringUtil.equalsIgnoreCase(ci.contact.getString((byte)0), this.contact.getString((byte)0), true);
      } else if(obj instanceof ContactItem2) {
         ContactItem2 ci2 = (ContactItem2)obj;
         return ci2.getByte((byte)0) == this.contact.getByte((byte)0) && StringUtil.equalsIgnoreCase(ci2.getString((byte)0), this.contact.getString((byte)0), true);
      } else {
         return false;
      }
   }

   public int compareForSort(Sortable c) {
      ContactItem ci2 = (ContactItem)c;
      int result;
      return (result = this.contact.getDisplayName().compareTo(ci2.contact.getDisplayName())) != 0?result:this.contact.getByte((byte)0) - ci2.contact.getByte((byte)0);
   }

   public final boolean matches(ListState state) {
      return ListState.isEmptyState(state) || this instanceof AccountItem?true:(state.value instanceof Byte?this.contact.getByte((byte)0) == ((Byte)state.value).byteValue() && super.matches(state):super.matches(state));
   }

   public void commandAction(Command c, Displayable d) {
      if(c == AccountDetailsScreen.invisibleItem) {
         this.setStatus(STATE_OFFLINE);
      } else if(c == AccountDetailsScreen.onlineItem) {
         this.setStatus(STATE_LOGGING_IN);
      } else if(c == AccountDetailsScreen.awayItem) {
         this.setStatus(STATE_ONLINE);
      } else if(c == AccountDetailsScreen.busyItem) {
         this.setStatus(STATE_LOGIN_FAILED);
      }

   }

   static {
      statusLabels = new String[]{Localizer.translate("Offline"), Localizer.translate("Login in progress"), Localizer.translate("Online"), Localizer.translate("Login failed"), Localizer.translate("Disconnected by server.")};
      errorLabels = new String[]{"", Localizer.translate("no password"), Localizer.translate("wrong username or password"), "", "", Localizer.translate("server busy"), Localizer.translate("need verification code")};
      STATE_OFFLINE = new Byte((byte)0);
      STATE_LOGGING_IN = new Byte((byte)1);
      STATE_ONLINE = new Byte((byte)2);
      STATE_LOGIN_FAILED = new Byte((byte)3);
   }
}
