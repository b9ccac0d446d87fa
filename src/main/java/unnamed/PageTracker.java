package unnamed;

/** Per-page state of pages run in JavaScript compatibility mode (page flag 8). */
public final class PageTracker {
	private PageTracker() {
	}

	/**
	 * A page was reset (reloaded): like a browser reload, forget the in-memory
	 * values its scripts kept under the page URL ("db.memSave" without a key).
	 */
	public static void notifyReset(String pageUrl) {
		PersistentCache.removeText(pageUrl);
	}
}
