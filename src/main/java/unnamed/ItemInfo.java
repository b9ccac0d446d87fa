/*
 * Holds descriptive fields of one item. The copy constructor copies each field from a source; with
 * a null source, type stays 1 and the others stay null.
 */
package unnamed;

/**
 * A struct for info about an item.
 */
public final class ItemInfo
{
	public String title;
	public String url;
	public byte type = 1;
	public String author;
	public String date;
	public String summary;
	public Object payload;
	
	public ItemInfo(final ItemInfo other)
	{
		if (other != null)
		{
			this.title = other.title;
			this.url = other.url;
			this.type = other.type;
			this.author = other.author;
			this.date = other.date;
			this.summary = other.summary;
			this.payload = other.payload;
		}
	}
	
	public ItemInfo() { }
}
