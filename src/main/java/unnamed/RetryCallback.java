/*
 * Receives the result of the primary connection started by NetworkErrorScreen.run. A null form
 * page means failure. If both backup URLs are set, the attempt is repeated against them with the
 * same commands; otherwise the owner's navigate is called with 0. A failed backup attempt also
 * calls navigate with 0, and non-null pages and flush are ignored.
 */
package unnamed;

import java.util.Vector;

public final class RetryCallback implements DataSink
{
    private final Vector commands;
    private final NetworkErrorScreen owner;
    
    public RetryCallback(final NetworkErrorScreen owner, final Vector commands) {
        this.owner = owner;
        this.commands = commands;
    }
    
    public final void flush() {
    }
    
    public final void receive(final Object tag, final FormPage formPage, final byte[] data) {
        if (formPage == null) {
            if (StringUtil.isEmpty(NetworkErrorScreen.backupUrl) || StringUtil.isEmpty(NetworkErrorScreen.backupWapUrl)) {
                this.owner.navigate((byte)0);
                return;
            }
            // primary server failed, try the backup one
            final Controller controller = new Controller();
            final DataSink dataSink = new DataSink() {
                public final void flush() {
                }
                
                public final void receive(final Object tag, final FormPage formPage, final byte[] data) {
                    if (formPage == null) {
                        getOwner(RetryCallback.this).navigate((byte)0);
                    }
                }
            };
            controller.secureMode = false;
            controller.url = NetworkErrorScreen.backupUrl;
            controller.setSink(dataSink);
            controller.setup(this.commands, null, true);
            controller.navigate((byte)0, false);
            controller.open(null, NetworkErrorScreen.backupWapUrl, 0, null);
        }
    }

    /**
     * Lets the anonymous backup sink reach the owner of its enclosing RetryCallback.
     */
    public static NetworkErrorScreen getOwner(final RetryCallback retryCallback) {
        return retryCallback.owner;
    }
}
