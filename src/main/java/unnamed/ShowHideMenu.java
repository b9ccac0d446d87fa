/*
 * Asks a question with Show and Hide, and applies a URL filter to the item list on Show. When the
 * app is not visible, it clears the screen stack and raises an alert; opening the alert dismisses
 * it and applies the filter. Otherwise a choice box with the two shared commands appears on the
 * current screen.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Question: Show, Hide.
 */
public final class ShowHideMenu
{
	private static final Command showCommand;
	private static final Command hideCommand;
	private static final Vector menuCommands;
	
	static
	{
		menuCommands = new Vector();
		showCommand = new MenuCommand(0, "Show", Command.SCREEN, 1, null);	
		hideCommand = new MenuCommand(0, "Hide", Command.SCREEN, 2, null);
		
		menuCommands.addElement(showCommand);
		menuCommands.addElement(hideCommand);
	}

	public static void show(final String question, final String url)
	{
		if (!MORANGE.isVisible())
		{
			Screen.manager.clear();
			Alerts.show(question, null, new AlertAction()
			{
				private final String link;
				
				{ link = url; }
				
				public final void onAlertOpened()
				{
					Alerts.dismiss(this);
					ItemListScreen.applyFilter(link);
				}
			});
		}
		else
		{
			CommandListener showCommandListener = new CommandListener()
			{
				private final String link;
				
				{ link = url; }
				
				public final void commandAction(final Command command, final Displayable displayable)
				{
					// Compared by identity with the shared instance; Hide and any other command do
					// nothing.
					if (command == ShowHideMenu.getShowCommand())
						ItemListScreen.applyFilter(link);
				}
			};
			
			Screen.manager.currentScreen.showChoiceBox(question,
					showCommandListener, menuCommands, 0);
		}
	}

	public static Command getShowCommand() { return showCommand; }
}
