package unnamed;

public final class PendingDataStore extends RecordStoreWrapper {

	public PendingDataStore(final String s) {
		super("PendingDataStore");
		this.appendName(s);
	}

	public final void destroyStore() {
		super.destroyStore();
	}
}
