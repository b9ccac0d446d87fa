package unnamed;

import java.util.Hashtable;

/**
 * One queued HTTP request of DownloadThread.
 */
public final class HttpRequestEntry
{
	/** Only secure entries are loaded. */
	public boolean secure;

	/** Request key; cancel and delivery match on it. */
	public String key;

	/** HTTP method. */
	public String method;

	public String url;

	public Hashtable headers;

	public ByteData payload;

	/** Passed on to RequestLoader.request. */
	public Object options;

	/** The 2nd and 4th values are not used. */
	public HttpRequestEntry(final boolean secure, final Object unused1, final String key, final Object unused2, final String url, final String method, final Hashtable headers, final ByteData payload, final Object options)
	{
		this.secure = secure;
		this.key = key;
		this.url = url;
		this.method = method;
		this.headers = headers;
		this.payload = payload;
		this.options = options;
	}
}
