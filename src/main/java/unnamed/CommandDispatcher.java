package unnamed;

public final class CommandDispatcher implements Runnable
{
    private ItemListScreen target;
    private FormItem2 command;
    
    public final void set(final ItemListScreen target, final FormItem2 command) {
        this.target = target;
        this.command = command;
    }
    
    public final void run() {
        if (this.command != null) {
            this.target.fireUrlItem(this.command);
        }
    }
}
