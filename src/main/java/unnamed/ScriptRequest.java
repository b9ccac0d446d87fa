package unnamed;

public final class ScriptRequest
{
    public ScriptRunner owner;
    public String url;
    public String value;
    public String name;
    public int responseIndex;
    public TextReceiver action;
    
    public ScriptRequest(final String name, final String url, final String value, final ScriptRunner owner, final int responseIndex) {
        this.name = name;
        this.url = url;
        this.value = value;
        this.url = url;
        this.responseIndex = responseIndex;
        this.owner = owner;
    }
    
    public ScriptRequest(final String name, final String url, final String value, final TextReceiver action) {
        this.name = name;
        this.url = url;
        this.value = value;
        this.url = url;
        this.action = action;
    }
}
