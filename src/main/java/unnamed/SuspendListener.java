package unnamed;

public interface SuspendListener {
    public void onSuspendChanged(boolean suspended);
}
