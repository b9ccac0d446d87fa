package unnamed;

/**
 * Told which progress box (or null) follows the incoming data.
 */
public interface ConnectionListener {
    public void setInputFilter(StreamProgressListener marker);
}
