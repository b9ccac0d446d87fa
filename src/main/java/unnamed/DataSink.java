/*
 * Callback taking an item, its FormPage and raw bytes, plus flush.
 */
package unnamed;

public interface DataSink {
    void receive(Object item, FormPage page, byte[] data);

    void flush();
}
