/*
 * A chat-list row that connects or disconnects its account. The caption and the tap action both
 * come from two account flags, held in the locals active and online. A tap asks AccountsScreen to
 * change the connection and then refreshes the chat list.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ConnectItem extends ChatListItem
{
	public ConnectItem(ImAccount account)
	{
		setAccount(account);
		
		// set properties
		super.setIntProperty("attributes", 2);
		
		String white = "FFFFFF";
		super.setStringProperty("bgGradientStart", white);
		super.setStringProperty("bgGradientEnd", white);
		super.setImageWidth((short) 0);
		
		rowHeight = 0;
		
		updateLabel();
		
		parent = account.header;
	}
	
	public final void updateLabel()
	{
		boolean active = getAccount().computeRightImageWidth();
		boolean online = getAccount().computeRightImageHeight();
		
		// There are three captions. Active and not online gives "Connecting...". Otherwise an
		// active account shows "Disconnect" and an inactive one shows "Connect".
		String caption = active && !online
			? Localizer.translate("Connecting") + "..."
			: Localizer.translate(active ? "Disconnect" : "Connect");
		
		super.setCaption(caption);
	}
	
	public final boolean isCompact()
	{
		return true;
	}
	
	public final Image getImageOrDefault()
	{
		return Icons.defaultImage;
	}
	
	public final Image getRightImage()
	{
		return null;
	}
	
	public final void fireUrlAction()
	{
		boolean active = getAccount().computeRightImageWidth();
		boolean online = getAccount().computeRightImageHeight();
		
		// While the row reads "Connecting...", a tap does nothing. Otherwise it disconnects an
		// active account or connects an inactive one.
		if (!active || online)
		{
			if (active)
				AccountsScreen.getInstance().disconnectAccount(getAccount());
			else
				AccountsScreen.getInstance().connectAccount(getAccount());
			
			ChatListScreen.getInstance().refreshItems();
		}
	}
	
	public final String getText(int line)
	{
		return "";
	}
}
