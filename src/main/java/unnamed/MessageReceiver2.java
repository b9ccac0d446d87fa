package unnamed;

public interface MessageReceiver2 {
    public void receiveMessage(String msg);
}
