package unnamed;

public interface EventHandler {
    public void handleEvent(int dataAddress, Object data);
}
