/*
 * Runnable that asks the stored screen to fire the stored item; set must come first, and a null
 * item makes run do nothing.
 */
package unnamed;

public final class CommandDispatcher implements Runnable
{
    private ItemListScreen target;
    private PageItem command;
    
    public final void set(final ItemListScreen target, final PageItem command) {
        this.target = target;
        this.command = command;
    }
    
    public final void run() {
        if (this.command != null) {
            this.target.fireUrlItem(this.command);
        }
    }
}
