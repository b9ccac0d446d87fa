package unnamed;

public interface Callback {
    public void onResult(boolean value);
}
