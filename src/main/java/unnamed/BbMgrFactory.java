package unnamed;

public final class BbMgrFactory {

    private static DisplayCanvas impl;

    public static synchronized DisplayCanvas getInstance() {
        if (impl == null) {
            try {
                Class.forName("net.rim.device.api.ui.UiApplication");
                impl = (DisplayCanvas) Class.forName("morange.smartui.bb.BBMgrImpl").newInstance();
            } catch (Throwable t) {
                impl = null;
            }
        }
        return impl;
    }
}
