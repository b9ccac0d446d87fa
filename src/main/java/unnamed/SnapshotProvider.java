package unnamed;

public interface SnapshotProvider
{
	boolean openViewfinder(ImageLoadListener listener);
	void chooseResolution();
	String getResolution();
}
