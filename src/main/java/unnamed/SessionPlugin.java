package unnamed;

public interface SessionPlugin {
    public void onLogin(String username);
    public void onConnected();

	public void onStart();
	public void onDisconnected();
}
