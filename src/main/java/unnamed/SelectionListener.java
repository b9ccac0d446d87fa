/*
 * A single-method callback that receives a Vector of results.
 */
package unnamed;

import java.util.Vector;

public interface SelectionListener {
    void onResults(Vector result);
}
