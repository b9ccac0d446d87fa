/*
 * Applies a language choice picked from a command menu on a background thread. A MenuCommand of
 * kind 4 is ignored. For any other command, a new thread holds the shared lock and passes the
 * command's position in the commands vector to MORANGE.setLanguageIndex. If a restart is flagged
 * and the change succeeded, it clears the page and home-screen caches and shows a restart notice.
 * It then wakes every thread waiting on the lock and runs the optional onDone callback.
 */
package Main;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import unnamed.Localizer;
import unnamed.PageCacheIndex;
import unnamed.MenuCommand;
import unnamed.HomeScreen;
import unnamed.Screen;
import unnamed.StreamUtil;

public final class OptionChangeListener implements CommandListener
{
	private final Object lock;
	private final Vector commands;
	private final boolean restartNeeded;
	private final Runnable onDone;
	
	public OptionChangeListener(final Object lock, final Vector commands, final boolean restartNeeded, final Runnable onDone)
	{
		this.lock = lock;
		this.commands = commands;
		this.restartNeeded = restartNeeded;
		this.onDone = onDone;
	}

	public final void commandAction(final Command command, final Displayable displayable)
	{
		if (command instanceof MenuCommand && ((MenuCommand) command).kind == 4)
			return;
		
		new Thread()
		{
			private final Command selected;
			
			{ selected = command; }
			
			public final void run()
			{
				synchronized (lock)
				{
					boolean ok = MORANGE.setLanguageIndex(commands.indexOf(selected));
					if (restartNeeded && ok)
					{
						PageCacheIndex.clearAll();
						
						HomeScreen.getInstance().clearCache();
						HomeScreen.getInstance().refreshData();
						StreamUtil.showMessage(Screen.manager.currentScreen, Localizer.translate("Changes will take effect after restarting."), true);
					}
					// Wakes threads blocked on the lock before onDone runs, while still holding
					// the lock.
					lock.notifyAll();
				
					if (onDone != null)
						onDone.run();
				}
			}
		}.start();
	}
}
