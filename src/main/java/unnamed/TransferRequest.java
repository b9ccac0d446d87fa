package unnamed;

import java.util.Vector;

/**
 * One script file-transfer chunk request, sent through the page Controller and answered by W.12/W.14.
 * The caller waits on {@link #lock}; whoever fills the answer must notify it.
 */
public class TransferRequest {
    public String url;
    /** download {String url, Integer offset, Integer maxLength}; upload {String key, String id, String fileName, Integer totalSize, Integer offset, byte[] data} */
    public Vector args;
    public Object lock;
    /** Result, 0 = ok. */
    public byte code;
    /** Total size of the remote file (download). */
    public int totalSize;
    /** The chunk (download). */
    public byte[] data;

    public TransferRequest(String url, Vector args, Object lock) {
        this.url = url;
        this.args = args;
        this.lock = lock;
    }
}
