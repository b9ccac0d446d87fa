package unnamed;

import javax.microedition.lcdui.Image;

public final class ConnectItem extends ContactItem2
{
	public ConnectItem(ContactItem account)
	{
		setAccount(account);
		
		// set properties
		super.setIntProperty("attributes", 2);
		
		String transparent = "FFFFFF";
		super.setStringProperty("bgGradientStart", transparent);
		super.setStringProperty("bgGradientEnd", transparent);
		super.setAlignment((short) 0);
		
		height = 0;
		
		updateLabel();
		
		parent = account.settings;
	}
	
	public final void updateLabel()
	{
		boolean connected = getAccount().isActive();
		boolean connecting = getAccount().isFinished();
		
		String caption = connected && !connecting
			? Localizer.translate("Connecting") + "..."
			: Localizer.translate(connected ? "Disconnect" : "Connect");
		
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
		boolean active = getAccount().isActive();
		boolean finished = getAccount().isFinished();
		
		if (!active || finished)
		{
			if (active)
				AccountsScreen.getInstance().restoreAccount(getAccount());
			else
				AccountsScreen.getInstance().removeAccount(getAccount());
			
			ChatListScreen.getInstance().refreshItems();
		}
	}
	
	public final String getText(int line)
	{
		return "";
	}
}
