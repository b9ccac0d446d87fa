package unnamed;

import java.util.Hashtable;

public final class ContextHolder {

    public Hashtable attributes;
    public ScriptRunner content;

    public ContextHolder() {
        this.attributes = new Hashtable();
    }
}
