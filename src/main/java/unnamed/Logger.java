package unnamed;

import java.util.Vector;

import Main.MORANGE;

/**
 * Debug log: keeps the last lines in memory and echoes them to System.out.
 */
public final class Logger
{
	private static final int MAX_LINES = 100;

	private final Vector lines = new Vector();

	public Logger()
	{
	}

	public void log(final String line)
	{
		synchronized (this.lines) {
			if (this.lines.size() >= MAX_LINES) {
				this.lines.removeElementAt(0);
			}
			this.lines.addElement(line);
		}
		System.out.println(line);
	}

	/**
	 * Logs msg and, when the DEBUG property is set, shows it on the current screen.
	 */
	public void alert(final String msg)
	{
		this.log(msg);
		if (MORANGE.instance.debug && Screen.manager.currentScreen != null) {
			Screen.manager.currentScreen.showMessageBox(msg, 1);
		}
	}
}
