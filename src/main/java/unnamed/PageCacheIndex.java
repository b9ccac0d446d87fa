package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Page cache index: page url -> record store holding the page bytes.
 * SavedPageIndex keeps the same pairs in RMS across sessions.
 */
public final class PageCacheIndex
{
	/** Prefix of the page record stores. */
	private static final String PREFIX = "PG_";

	private static final Hashtable pages = new Hashtable();

	private PageCacheIndex()
	{
	}

	public static void register(final String url, final String store)
	{
		pages.put(url, store);
	}

	/**
	 * Drops the page stores that are no longer registered.
	 */
	public static void commit()
	{
		cleanup(RecordStore.listRecordStores());
	}

	public static boolean isCached(final String url)
	{
		return url != null && pages.containsKey(url);
	}

	/**
	 * Writes the page bytes to the record store of url and returns the store's name.
	 */
	public static String writePage(final String url, final byte[] page)
	{
		final String store = PREFIX + new Encoder().encode(url);
		RecordStoreWrapper.saveRecord(store, page);
		return store;
	}

	public static void save(final String url, final String store)
	{
		register(url, store);
	}

	public static void clear(final String url)
	{
		final String store = (String) pages.remove(url);
		if (store != null) {
			SavedPageIndex.getInstance().removeByStore(store);
			RecordStoreWrapper.deleteStore(store);
		}
	}

	/**
	 * Deletes the page stores among the given ones that no url refers to.
	 */
	public static void cleanup(final String[] stores)
	{
		if (stores == null) {
			return;
		}
		synchronized (pages) {
			for (int i = 0; i < stores.length; ++i) {
				if (stores[i].startsWith(PREFIX) && !pages.contains(stores[i])) {
					RecordStoreWrapper.deleteStore(stores[i]);
				}
			}
		}
	}

	/**
	 * Forgets every cached page, so that pages are fetched again (e.g. in a new language).
	 */
	public static void clearAll()
	{
		final Vector urls = new Vector();
		for (Enumeration e = pages.keys(); e.hasMoreElements();) {
			urls.addElement(e.nextElement());
		}
		for (int i = 0; i < urls.size(); ++i) {
			clear((String) urls.elementAt(i));
		}
	}
}
