package unnamed;

/**
 * Client side of a local-file operation run by the TransferCallback (pick, save, upload).
 */
public interface FileCallback {
    /** Show a "Title" field in the preview (copied to FileEntry.displayName on pick). */
    public boolean needsTitle();

    /** File chosen with its content loaded (FileEntry.content). */
    public void onPick(FileEntry entry);

    /** File chosen by URL with size and thumbnail; the content is streamed later. */
    public void onPickBytes(FileEntry entry);

    /** Next chunk to save; null or empty = end; size[0] = total size. */
    public byte[] readChunk(int offset, int maxLength, Object lock, int[] size);

    /** Sends one chunk of a local file; 0 = ok, other = stop. */
    public byte writeChunk(String key, String id, String fileName, int totalSize, int offset, byte[] data, Object lock);

    /** End of a download/upload: 0 ok, 1 cancelled by user, 2 cannot open, 3 failed. */
    public void onResult(String url, String path, byte status);
}
