package unnamed;

public interface Filter
{
	boolean accepts(ImageLoadListener loader);
	void refresh();
	String getKey();
}
