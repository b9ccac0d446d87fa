package unnamed;

public interface ResultListener3
{
    void onEvent(final TaskQueueThread p0, final Object p1);
}
