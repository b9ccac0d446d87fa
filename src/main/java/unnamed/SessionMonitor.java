package unnamed;

/**
 * Friend session watcher: created with the FriendSession, reset when the link is lost.
 */
final class SessionMonitor
{
	private static SessionMonitor instance;

	private SessionMonitor()
	{
	}

	static synchronized SessionMonitor getInstance()
	{
		if (instance == null) {
			instance = new SessionMonitor();
		}
		return instance;
	}

	/**
	 * Called when the link is lost; nothing is watched yet.
	 */
	void reset()
	{
	}
}
