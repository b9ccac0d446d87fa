/*
 * Callback that receives a time value once it has been set.
 */
package unnamed;

public interface TimeListener {
    public void onTimeSet(long time);
}
