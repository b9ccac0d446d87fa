package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs a MIDlet in MicroEmulator's headless mode inside the test JVM (one emulator a JVM:
 * surefire forks a JVM for each test class), with the properties of a JAD file, and lets a test
 * press keys and read what is shown.
 */
final class Phone {
    static final String JAD = "src/main/resources/morange.jad";

    private Phone() {
    }

    /** Starts the MIDlet class with the JAD's properties and an in-memory record store; returns the MIDlet. */
    static MIDlet start(String midletClass, String jad) throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", jad, midletClass});
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == null; ++i) {
            Thread.sleep(50);
        }
        return MIDletBridge.getCurrentMIDlet();
    }

    static Displayable current() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    static void press(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
    }
}
