/*
 * Declares the file operations a transfer relies on: getting, restoring or opening a connection,
 * picking files, uploading and saving bytes. Methods that take an Object[] slot return their
 * results through it instead of a return value.
 */
package unnamed;

public interface TransferCallback
{
	public void requestConnection(final FileCallback callback, final String fileName, final int fileSize, final Object[] slot);
	
	public void pickFile(final FileCallback callback, final String[] patterns, final int fileType);
	
	public void pickFileToSend(final FileCallback callback, final String[] patterns, final int fileType);
	
	public void uploadFile(final FileCallback callback, final String fullPath, final int offset, final String key);
	
	public void restoreConnection(final String path, final Object[] slot);
	
	public void openConnection(final String fileName, final Object[] slot);
	
	public void saveBytes(final byte[] data, final String name);
	
	public byte[] toBytes();
	
	public boolean isImageCached();
}
