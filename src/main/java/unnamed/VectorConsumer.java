/*
 * Single-method callback that takes a whole Vector of values at once.
 */
package unnamed;

import java.util.Vector;

public interface VectorConsumer {
    void accept(Vector values);
}
