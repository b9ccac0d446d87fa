package unnamed;

/**
 * Start/stop hook of the receiver thread (keep-alive pings are sent by PollTask).
 */
public final class ReceiverLock {
    public ReceiverLock() {
    }

    /** The receiver thread started: the link is up. */
    public final void onStart() {
    }

    /** The receiver stopped: link down or logout. */
    public final void onStop() {
    }
}
