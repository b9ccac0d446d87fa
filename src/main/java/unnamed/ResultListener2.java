package unnamed;

import java.util.Vector;

public interface ResultListener2 {
    void onResults(Vector result);
}
