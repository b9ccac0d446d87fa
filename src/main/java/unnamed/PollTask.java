package unnamed;

import java.util.TimerTask;

import Main.MORANGE;

/**
 * Runs every 30 s: refreshes the clock and, while logged in, sends a keep-alive ping
 * once KeepAlive milliseconds have passed since the last one.
 */
public final class PollTask extends TimerTask
{
	private long lastPing;

	public PollTask()
	{
		this.lastPing = System.currentTimeMillis();
	}

	public final void run()
	{
		final MORANGE app = MORANGE.instance;
		if (app == null) {
			return;
		}
		app.updateClock();
		final long now = System.currentTimeMillis();
		if (app.loggedIn && app.connection != null && now - this.lastPing >= app.keepAliveMillis) {
			app.connection.sendPing();
			this.lastPing = now;
		}
	}
}
