/*
 * Callback that receives an integer value together with the object that raised it.
 */
package unnamed;

public interface EventHandler {
    public void handleEvent(int value, Object source);
}
