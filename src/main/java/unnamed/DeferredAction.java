/*
 * A queued task that, when run, executes its script if it has one. Otherwise, if it was built with
 * an owner, it shows the stored message key in a message box.
 */
package unnamed;

public final class DeferredAction implements QueuedTask {

	private ScriptRunner action;

	private ItemListScreen owner;

	private String messageKey;

	public DeferredAction(ItemListScreen owner, String messageKey) {
		this.owner = owner;
		this.messageKey = messageKey;
	}

	public DeferredAction(ScriptRunner action) {
		this.action = action;
	}

	public final void runTask(TaskQueueThread task, Object payload) {
		if (this.action != null) {
			this.action.run();
		} else if (this.owner != null) {
			this.owner.showMessageBox(StringUtil.orEmpty(this.messageKey), 1);
		}
	}
}
