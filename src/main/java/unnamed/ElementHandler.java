/*
 * Single-method callback that is handed a SystemCodec to process.
 */
package unnamed;

public interface ElementHandler {
    void handle(SystemCodec object);
}
