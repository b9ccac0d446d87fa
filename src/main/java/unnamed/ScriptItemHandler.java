package unnamed;

import java.util.Hashtable;

public final class ScriptItemHandler {

    public Hashtable entryPoints;
    public ScriptRunner runner;

    public ScriptItemHandler() {
        this.entryPoints = new Hashtable();
    }
}
