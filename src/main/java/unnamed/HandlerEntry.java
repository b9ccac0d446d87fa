package unnamed;

/**
 * A page registered for server pushes on a port (MessageDispatcher.handlers).
 */
public class HandlerEntry {
    public String port;
    public FormPage form;
    public String url;

    public HandlerEntry(String port, FormPage form, String url) {
        this.port = port;
        this.form = form;
        this.url = url;
    }
}
