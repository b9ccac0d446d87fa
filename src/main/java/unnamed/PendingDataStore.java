/*
 * Opens a record store named "PendingDataStore" with the given suffix appended.
 */
package unnamed;

public final class PendingDataStore extends RecordStoreWrapper {

	public PendingDataStore(final String suffix) {
		super("PendingDataStore");
		this.appendName(suffix);
	}

	public final void destroyStore() {
		super.destroyStore();
	}
}
