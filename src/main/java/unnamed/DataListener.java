/*
 * Contract for a consumer that takes raw bytes tagged with an id string and reports whether it is
 * ready.
 */
package unnamed;

public interface DataListener {
    public void onData(String id, byte[] data);

    public boolean isReady();
}
