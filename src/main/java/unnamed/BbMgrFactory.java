/*
 * Lazily creates one platform manager by reflection, only when the net.rim UiApplication class
 * loads; any failure leaves null, so callers must check, and later calls try again.
 */
package unnamed;

public final class BbMgrFactory {

    private static PlatformManager impl;

    public static synchronized PlatformManager getInstance() {
        if (impl == null) {
            try {
                Class.forName("net.rim.device.api.ui.UiApplication");
                impl = (PlatformManager) Class.forName("morange.smartui.bb.BBMgrImpl").newInstance();
            } catch (Throwable t) {
                impl = null;
            }
        }
        return impl;
    }
}
