package unnamed;

public interface ResultCallback {
    void onResult(final PageTab p0);
}
