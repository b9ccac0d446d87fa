package unnamed;

import javax.microedition.midlet.MIDlet;

/** Test helper: a MIDlet that does nothing, so that a test has the phone's runtime (record stores) without the app. */
public final class BlankMidlet extends MIDlet {
    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
