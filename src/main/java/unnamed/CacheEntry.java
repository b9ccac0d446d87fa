package unnamed;

import java.util.Hashtable;

/**
 * One queued HTTP request of DownloadThread.
 */
public final class CacheEntry
{
	/** Only secure entries are loaded. */
	public boolean secure;

	/** Request key; cancel and delivery match on it. */
	public String name;

	/** HTTP method. */
	public String title;

	public String url;

	public Hashtable headers;

	public ByteData payload;

	/** Passed on to RequestLoader.request. */
	public Object options;

	/** The 2nd and 4th values are not used. */
	public CacheEntry(final boolean secure, final Object unused1, final String name, final Object unused2, final String url, final String title, final Hashtable headers, final ByteData payload, final Object options)
	{
		this.secure = secure;
		this.name = name;
		this.url = url;
		this.title = title;
		this.headers = headers;
		this.payload = payload;
		this.options = options;
	}
}
