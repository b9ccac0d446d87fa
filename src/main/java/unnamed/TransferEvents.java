package unnamed;

/**
 * A file-transfer row of a chat (outgoing FileTransfer or incoming FileReceiver).
 */
public interface TransferEvents {
    /** Shows the row's commands. */
    public void showCommands();

    /** Called when the chat screen resumes. */
    public void resume();

    public void cancel();

    /** True while the transfer is running (its progress bar is shown). */
    public boolean isRunning();

    public void abort(String message);

    /** The link to the server was lost. */
    public void onDisconnect();
}
