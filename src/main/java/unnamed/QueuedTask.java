package unnamed;

public interface QueuedTask
{
    void runTask(final TaskQueueThread queue, final Object value);
}
