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
	
	public ItemInfo(final ItemInfo ii)
	{
		if (ii != null)
		{
			this.title = ii.title;
			this.url = ii.url;
			this.type = ii.type;
			this.author = ii.author;
			this.date = ii.date;
			this.summary = ii.summary;
			this.payload = ii.payload;
		}
	}
	
	public ItemInfo() { }
}
