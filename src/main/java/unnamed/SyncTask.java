/*
 * Declares a syncing task that can be started and cancelled, reports a status byte and opens a
 * list into a FieldSink under a lock. It also holds localized status messages.
 */
package unnamed;

/**
 * The interface for a task providing syncing status data.
 */
public interface SyncTask {
    public static final String[] statusMessages = {
        Localizer.translate("Status OK"),
        Localizer.translate("In progress"),
        Localizer.translate("No permission to access local phone book."),
        Localizer.translate("Memory not enough."),
        Localizer.translate("Cancelled by user."),
    };

    public void openList(FieldSink target, Object lock);
    public boolean isListOpen();
    public void cancel();
    public byte getStatus();
    public void start();
}
