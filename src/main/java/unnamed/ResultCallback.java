package unnamed;

public interface ResultCallback {
    void onResult(final ImageSlot p0);
}
