package unnamed;

public interface TimeListener {
    public void onTick(long time);
}
