package unnamed;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper: runs a MIDlet in MicroEmulator's headless mode inside the test JVM (one emulator a JVM:
 * surefire forks a JVM for each test class), with the properties of a JAD file, and lets a test press keys,
 * type, and read what is shown.
 * <pre>
 * startApp(overrides)     starts the real MIDlet Main.MORANGE with morange.jad, where the given properties
 *                         replace or add JAD properties (e.g. SvrI = socket://127.0.0.1:&lt;test's port&gt;)
 * start(class, jad)       starts any MIDlet class with a JAD file; jad(overrides) writes such a JAD copy
 * rms                     set before the start: "memory" (default) or "file" (kept for a next start)
 * screen()                the Screen shown now (Screen.manager.currentScreen)
 * current()               the Displayable shown now (the app's canvas, or a native TextBox/Form)
 * texts()                 every text the current screen paints now, in paint order: title, items, message or
 *                         progress box, open menu, soft-key labels (for a native TextBox: title and text)
 * shows(text)             texts(), joined by spaces, contain text (wrapped lines join again)
 * waitFor(text, ms)       waits until shows(text), else fails listing what is shown
 * waitUntil(what, c, ms)  waits until c.call() is true, else fails
 * press(key)              presses and releases a key: SOFT_LEFT, SOFT_RIGHT, FIRE, UP, DOWN, LEFT, RIGHT,
 *                         BACK, or a digit '0'..'9'
 * type(text)              opens the focused field's editor (FIRE) unless open, enters text and chooses OK
 * command(label)          chooses a command of a native Displayable (TextBox, Form) by its label
 * ended()                 the MIDlet has been destroyed (the program ended)
 * </pre>
 */
final class Phone {
    static final String JAD = "src/main/resources/morange.jad";

    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static final int BACK = -11;

    private static MIDlet midlet;
    /** The emulator's record store: "memory", or "file" (kept under user.home/.microemulator for a next start). */
    static String rms = "memory";
    /**
     * Set before the start: the phone gets a file system, MicroEmulator's JSR-75 FileConnection (microemu-jsr-75) over
     * the folder user.home/.microemulator/filesystem (its sub-folders are the roots, c/ and e/ made at the start).
     */
    static boolean fileSystem;

    private Phone() {
    }

    /** Starts Main.MORANGE with morange.jad's properties, overridden by the given ones; returns the MIDlet. */
    static MIDlet startApp(Properties overrides) throws Exception {
        return start(Main.MORANGE.class.getName(), jad(overrides));
    }

    /** Starts the MIDlet class with the JAD's properties and the record store rms names; returns the MIDlet. */
    static MIDlet start(String midletClass, String jad) throws Exception {
        Headless.main(fileSystem
                ? new String[] {"--usesystemclassloader", "--rms", rms, "--impl", "org.microemu.cldc.file.FileSystem", "--propertiesjad", jad, midletClass}
                : new String[] {"--usesystemclassloader", "--rms", rms, "--propertiesjad", jad, midletClass});
        for (int i = 0; i < 400 && (MIDletBridge.getCurrentMIDlet() == null
                || !MIDletBridge.getCurrentMIDlet().getClass().getName().equals(midletClass)); ++i) {
            Thread.sleep(50);
        }
        return midlet = MIDletBridge.getCurrentMIDlet();
    }

    /** Starts Main.MORANGE against the server at the port and logs the user in through the login screen. */
    static void logIn(int serverPort, String user, String password) throws Exception {
        logIn(serverPort, new Properties(), user, password);
    }

    /**
     * As logIn(serverPort, user, password), with the given JAD properties besides SvrI; waits up to 20 s for the
     * login screen.
     */
    static void logIn(int serverPort, Properties jad, String user, String password) throws Exception {
        jad.setProperty("SvrI", "socket://127.0.0.1:" + serverPort);
        startApp(jad);
        waitFor("Auto login for me", 20000);
        logIn(user, password);
    }

    /** From the login screen: types user and password, leaves "Auto login for me" as it is, chooses Login. */
    static void logIn(String user, String password) throws Exception {
        for (int i = 0; i < 4; ++i) {
            press(UP);
        }
        type(user);
        press(DOWN);
        type(password);
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(FIRE);
    }

    /**
     * Starts the app again in a second JVM, on a copy of the record stores under user.home: runs main (which prints
     * "SHOWN: " and what it saw) with the JAD at jad; returns what follows the last "SHOWN: " (all output if none).
     */
    static String nextStart(Class<?> main, String jad) throws Exception {
        Path home = Paths.get(System.getProperty("user.home"));
        Path copy = Files.createTempDirectory("next-start");
        try (Stream<Path> files = Files.walk(home)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Path to = copy.resolve(home.relativize(f).toString());
                if (Files.isDirectory(f)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(f, to);
                }
            }
        }
        Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Duser.home=" + copy, "-cp", System.getProperty("java.class.path"), main.getName(), jad)
                .redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
        }
        p.waitFor();
        String shown = new String(out.toByteArray(), StandardCharsets.UTF_8);
        int mark = shown.lastIndexOf("SHOWN: ");
        return mark < 0 ? shown : shown.substring(mark + "SHOWN: ".length()).trim();
    }

    /** Opens the options menu (left soft key) and chooses the entry with this label. */
    static void menu(String label) throws Exception {
        press(SOFT_LEFT);
        choose(label);
    }

    /** Chooses the labelled entry of the open choice box or options menu (DOWN to it, FIRE); waits up to 10 s for it. */
    static void choose(final String label) throws Exception {
        final Vector<?>[] items = new Vector<?>[1];
        waitUntil("\"" + label + "\" in an open menu", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Screen shown = screen();
                items[0] = (Vector<?>) (shown.modalBox != null ? field(shown.modalBox, "commands") : field(Screen.manager, "menuItems"));
                return items[0] != null && indexOf(items[0], label) >= 0;
            }
        }, 10000);
        for (int i = indexOf(items[0], label); i > 0; --i) {
            press(DOWN);
        }
        press(FIRE);
    }

    private static int indexOf(Vector<?> commands, String label) {
        for (int i = 0; i < commands.size(); ++i) {
            if (label.equals(((Command) commands.elementAt(i)).getLabel())) {
                return i;
            }
        }
        return -1;
    }

    /** The value of the object's field of that name, declared in its class or a superclass. */
    static Object field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Writes a copy of morange.jad in which the given properties replace or add lines; returns its path. */
    static String jad(Properties overrides) throws Exception {
        List<String> lines = new ArrayList<String>();
        for (String line : Files.readAllLines(Paths.get(JAD), StandardCharsets.UTF_8)) {
            int colon = line.indexOf(':');
            if (colon < 0 || !overrides.containsKey(line.substring(0, colon).trim())) {
                lines.add(line);
            }
        }
        for (String key : overrides.stringPropertyNames()) {
            lines.add(key + ": " + overrides.getProperty(key));
        }
        File file = File.createTempFile("morange", ".jad");
        file.deleteOnExit();
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            for (String line : lines) {
                out.write(line + "\n");
            }
        }
        return file.getPath();
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    static Screen screen() {
        return Screen.manager.currentScreen;
    }

    static void press(int keyCode) {
        DisplayAccess display = display(); // the key may end the program: release it where it was pressed
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
    }

    /** Runs r on the phone's event thread (serially with key events and painting) and waits for it. */
    private static void onEventThread(final Runnable r) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        final Throwable[] failure = new Throwable[1];
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    r.run();
                } catch (Throwable t) {
                    failure[0] = t;
                } finally {
                    done.countDown();
                }
            }
        });
        if (!done.await(5, TimeUnit.SECONDS)) {
            throw new AssertionError("the phone's event thread does not answer");
        }
        if (failure[0] != null) {
            throw new AssertionError("painting failed", failure[0]);
        }
    }

    static List<String> texts() throws Exception {
        final List<String> out = new ArrayList<String>();
        Displayable shown = current();
        if (shown != Screen.manager.canvas) {
            out.add(shown == null ? null : shown.getTitle());
            if (shown instanceof TextBox) {
                out.add(((TextBox) shown).getString());
            }
            return out;
        }
        int w = Math.max(1, Screen.screenWidth), h = Math.max(1, Screen.screenHeight);
        J2SEMutableImage image = new J2SEMutableImage(w, h);
        Graphics2D awt = ((BufferedImage) image.getImage()).createGraphics();
        awt.setClip(0, 0, w, h);
        final Graphics g = new J2SEDisplayGraphics(awt, image) {
            public void drawString(String s, int x, int y, int anchor) {
                out.add(s);
            }
        };
        onEventThread(new Runnable() {
            public void run() {
                Screen.manager.paint(g);
            }
        });
        return out;
    }

    static boolean shows(String text) throws Exception {
        return normal(String.join(" ", texts())).contains(normal(text));
    }

    private static String normal(String s) {
        return s.replaceAll("\\s+", " ").trim();
    }

    static void waitFor(final String text, long ms) throws Exception {
        waitUntil("\"" + text + "\" shown", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return shows(text);
            }
        }, ms);
    }

    static void waitUntil(String what, Callable<Boolean> condition, long ms) throws Exception {
        for (long end = System.currentTimeMillis() + ms; !condition.call(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not " + what + " within " + ms + " ms; shown: " + texts());
            }
        }
    }

    static void type(String text) throws Exception {
        if (!(current() instanceof TextBox)) {
            press(FIRE);
            waitUntil("an editor open", new Callable<Boolean>() {
                public Boolean call() {
                    return current() instanceof TextBox;
                }
            }, 5000);
        }
        final TextBox box = (TextBox) current();
        box.setString(text);
        command("OK");
        waitUntil("the editor closed", new Callable<Boolean>() {
            public Boolean call() {
                return current() != box;
            }
        }, 5000);
    }

    static void command(String label) throws Exception {
        Displayable shown = current();
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(shown)) {
            if (label.equals(((Command) c).getLabel())) {
                display().commandAction((Command) c, shown);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + shown);
    }

    static boolean ended() throws Exception {
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        return destroyed.getBoolean(midlet);
    }
}
