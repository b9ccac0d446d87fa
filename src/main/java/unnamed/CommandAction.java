/*
 * Routes an event into a script: the target runner is moved to its end, repositioned at the fixed
 * command id with the event value in ints[0], then run.
 */
package unnamed;

public final class CommandAction implements EventHandler {
    private ScriptRunner target;
    private int commandId;

    public CommandAction(ScriptRunner target, int commandId) {
        this.target = target;
        this.commandId = commandId;
    }

    public final void handleEvent(int value, Object source) {
        this.target.jumpToEnd();
        this.target.state.position = this.commandId;
        this.target.state.ints[0] = value;
        this.target.run();
    }
}
