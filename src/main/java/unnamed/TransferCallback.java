package unnamed;

public interface TransferCallback
{
	public void requestConnection(final FileCallback callback, final String fileName, final int fileSize, final Object[] slot);
	
	public void offerItems(final FileCallback callback, final String[] names, final int id);
	
	public void acceptItems(final FileCallback callback, final String[] names, final int id);
	
	public void sendText(final FileCallback callback, final String text, final int id, final String extra);
	
	public void restoreConnection(final String path, final Object[] slot);
	
	public void openConnection(final String fileName, final Object[] slot);
	
	public void saveBytes(final byte[] data, final String name);
	
	public byte[] toBytes();
	
	public boolean isReady3();
}
