package unnamed;

public final class MenuEntry
{
    public ScriptRunner owner;
    public String label;
    public String value;
    public String name;
    public int kind;
    public TextReceiver action;
    
    public MenuEntry(final String s, final String s2, final String s3, final ScriptRunner owner, final int kind) {
        this.name = s;
        this.label = s2;
        this.value = s3;
        this.label = s2;
        this.kind = kind;
        this.owner = owner;
    }
    
    public MenuEntry(final String s, final String s2, final String s3, final TextReceiver action) {
        this.name = s;
        this.label = s2;
        this.value = s3;
        this.label = s2;
        this.action = action;
    }
}
