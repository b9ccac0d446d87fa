package unnamed;

public interface StringCallback {
    public void onText(String text);
    public void onCancel();

	public void onFinish();
	public void onReset2();
}
