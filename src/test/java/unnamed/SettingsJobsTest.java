package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import Main.MORANGE;
import server.PageService;
import server.StandInServer;

/**
 * Settings (jobs B1-B3 and the "$:" keys) from the program's real start against the stand-in server, on a phone
 * with three languages. The tests run in name order, each from the home screen; the restart runs in a second JVM on
 * a copy of this one's record store.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsJobsTest {
    private static StandInServer server;
    private static Path home;
    private static Properties jad = new Properties();

    @BeforeClass
    public static void startApp() throws Exception {
        home = Files.createTempDirectory("settings-jobs");
        System.setProperty("user.home", home.toString());
        server = new StandInServer(0, "stubs/server/users.txt").start();
        new PageService(server);
        jad.setProperty("SvrI", "socket://127.0.0.1:" + server.getPort());
        Phone.rms = "file";
        Phone.start(LanguagesMidlet.class.getName(), Phone.jad(jad));
        Phone.waitFor("English Xish Yish", 20000);
        Phone.press(Phone.FIRE);
        HomeJobsTest.logIn(true);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Opens a row of General Settings. */
    private static void general(String row) throws Exception {
        HomeJobsTest.home();
        HomeJobsTest.settings("General Settings");
        HomeJobsTest.select(row);
    }

    @Test
    public void b1_settingsScreenOpensEachOfItsPages() throws Exception {
        String[][] rows = {{"FAQ", "How do I add a friend?"}, {"Tell a Friend", "Recommend MORANGE to a friend"},
            {"Account Info", "Username: alice"}, {"Social Settings", "People on MORANGE: Bob Carol"},
            {"General Settings", "Sound volume"}, {"Privacy Settings", "Show when I am online: Yes"}};
        for (String[] row : rows) {
            HomeJobsTest.home();
            HomeJobsTest.settings(row[0]);
            Phone.waitFor(row[1], 10000);
        }
        HomeJobsTest.select("Change");
        Phone.waitFor("Show when I am online: No", 10000);

        HomeJobsTest.home();
        HomeJobsTest.settings("FAQ");
        Phone.waitFor(Localizer.fullVersion + " Version", 10000);
        Phone.waitFor(System.getProperty("microedition.platform") + " Phone", 10000);
    }

    @Test
    public void b2_aboutShowsTheVersion() throws Exception {
        HomeJobsTest.home();
        HomeJobsTest.settings("About");
        Phone.waitFor(Localizer.appName, 10000);
        Phone.waitFor("Version 6.4.0", 10000);
        Phone.waitFor("Build " + Localizer.subVersion, 10000);
    }

    @Test
    public void b3_generalSettingsMenusSetTheirValues() throws Exception {
        general("Sound volume");
        Phone.waitFor("Sound Volume", 5000);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitFor("++++- Sound volume", 5000);
        assertEquals("3", ConfigStore.get("VOLUME"));

        HomeJobsTest.select("Font size");
        Phone.waitFor("Font Size", 5000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("3 - O Font size", 5000);
        assertEquals("2", ConfigStore.get("FONT_SIZE_IDX"));

        HomeJobsTest.select("Image quality");
        Phone.waitFor("Image Quality", 5000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("+++++ Image quality", 5000);
        assertEquals("2", ConfigStore.get("WEB_IMAGE_QUALITY_IDX"));

        String clock = MORANGE.instance.getSettingValue("$:CLOCK");
        HomeJobsTest.select("Clock");
        Phone.waitFor("Set clock", 5000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the clock half an hour on", new Callable<Boolean>() {
            public Boolean call() {
                return !clock.equals(MORANGE.instance.getSettingValue("$:CLOCK"));
            }
        }, 5000);
        Phone.waitFor(MORANGE.instance.getSettingValue("$:CLOCK") + " Clock", 5000);

        HomeJobsTest.select("Language");
        Phone.waitFor("English Xish Yish", 5000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("Changes will take effect after restarting.", 5000);
        assertEquals("1", ConfigStore.get("LANG_IDX"));
        Phone.press(Phone.FIRE);

        HomeJobsTest.select("Camera");
        Phone.waitFor("Your device does not support this function.", 5000);
        Phone.press(Phone.FIRE);
    }

    @Test
    public void b4_generalSettingsSwitchesAreKeptAcrossARestart() throws Exception {
        String[] keys = {"$:AUDIO_ALERT", "$:VIBRATION", "$:FLASH_BACKLIGHT", "$:BRING_TO_FOREGROUND"};
        String[] rows = {"Alert - Audio", "Alert - Vibration", "Alert - Flash backlight", "Alert - Activate app."};
        StringBuffer expected = new StringBuffer();
        for (int i = 0; i < keys.length; ++i) {
            String after = MORANGE.instance.getSettingValue(keys[i]).isEmpty() ? "\u2713" : "";
            general(rows[i]);
            switched(keys[i], after);
            expected.append(keys[i]).append('=').append(after).append(' ');
        }
        assertEquals("\u2713", MORANGE.instance.getSettingValue("$:AUTO_LOGIN"));
        general("Auto login");
        switched("$:AUTO_LOGIN", "");

        String shown = nextStart();
        assertTrue(shown, shown.startsWith("LOGIN SCREEN"));
        assertTrue(shown, shown.endsWith(expected.toString().trim()));
    }

    /** General Settings > Camera: the row shows the resolution chosen in its menu at once. */
    @Test
    public void b5_cameraRowShowsTheChosenResolutionAtOnce() throws Exception {
        System.setProperty("supports.video.capture", "true"); // the phone reports a camera now (stubs' Manager)
        Field loaded = SnapshotSupport.class.getDeclaredField("loaded"); // b3 found none and it was kept
        loaded.setAccessible(true);
        loaded.setBoolean(null, false);
        general("Camera");
        Phone.waitFor("320x240 Camera", 5000);
        Phone.choose("640x480");
        Phone.waitFor("640x480 Camera", 3000);
    }

    /** A page script's answer to phone.getInfo "cell" keeps each code under its name and ends at its return. */
    @Test
    public void b6_pageScriptAnswerHasTheCellCodesAndEndsAtItsReturn() throws Exception {
        System.setProperty("com.sonyericsson.net.cmcc", "242");
        System.setProperty("com.sonyericsson.net.cmnc", "01");
        String[] constants = {"phone.getInfo", "cell", "db.memSave", "test:cell", "test:after"};
        int[][] code = {{16, 1, 0}, {16, 2, 1}, {15, 1, 5}, {43, 1, 1, 2}, {0}, // phone.getInfo("cell"), answer at 5
            {16, 1, 2}, {16, 3, 3}, {20, 4, 0}, {43, 1, 1, 3}, {42}, // answer: db.memSave("test:cell", it), return
            {16, 3, 4}, {43, 1, 1, 3}, {0}}; // past the return: db.memSave("test:after", it)
        ScriptRunner script = new ScriptRunner((ScriptRunner) null);
        script.load(new ByteArrayInputStream(script(constants, code)));
        script.run();
        JsonObject info = new JsonObject(PersistentCache.getText("test:cell"));
        assertEquals("242", JsonObject.stringValue(info.getEntry("cmcc")));
        assertEquals("01", JsonObject.stringValue(info.getEntry("cmnc")));
        assertEquals("", PersistentCache.getText("test:after"));
    }

    /** An image too big for the cache's record store leaves no key behind to pair with the next image's data. */
    @Test
    public void b7_imageCacheKeepsKeysAndImagesPaired() throws Exception {
        RecordCache cache = RecordCache.getInstance("test:cache");
        cache.open(0);
        cache.writeEntry("test:big", new byte[(1 << 20) + 1]); // more than the phone's store takes (1 MB)
        cache.open(0);
        byte[] png = Files.readAllBytes(Paths.get("src/main/resources/i/photo.png"));
        byte[] data = new byte[4 + png.length]; // a 4-byte header, then the image
        System.arraycopy(png, 0, data, 4, png.length);
        cache.writeEntry("test:photo", data);
        cache.close();
        Vector wanted = new Vector();
        wanted.addElement("test:photo");
        Hashtable loaded = new Hashtable();
        RecordCache.loadImages("test:cache", wanted, loaded, new Hashtable());
        assertNotNull(loaded.get("test:photo"));
    }

    /** A page script's bytes: version 1, 8 number and 8 string slots, the constants, the instructions. */
    private static byte[] script(String[] constants, int[][] code) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int count : new int[] {1, 8, 8, constants.length}) {
            StreamUtil.writeCount(out, count);
        }
        for (String constant : constants) {
            StreamUtil.writeBytes(out, StringUtil.toBytes(constant));
        }
        StreamUtil.writeInt(out, code.length);
        for (int[] op : code) {
            out.write(op[0]);
            out.write(op.length - 1);
            for (int i = 1; i < op.length; i++) {
                StreamUtil.writeCount(out, op[i]);
            }
        }
        return out.toByteArray();
    }

    /** Waits until the setting shows the value. */
    private static void switched(final String key, final String value) throws Exception {
        Phone.waitUntil(key + " = " + value, new Callable<Boolean>() {
            public Boolean call() {
                return value.equals(MORANGE.instance.getSettingValue(key));
            }
        }, 5000);
    }

    /** Starts the app in a second JVM on a copy of the record store; returns what it shows and its "$:" values. */
    private static String nextStart() throws Exception {
        return Phone.nextStart(NextStart.class, Phone.jad(jad));
    }

    /** The second JVM of nextStart: starts the app, reports the screen it reaches and the switches' values. */
    public static final class NextStart {
        public static void main(String[] args) throws Exception {
            Phone.rms = "file";
            Phone.start(LanguagesMidlet.class.getName(), args[0]);
            String shown = "TIMEOUT";
            for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
                if (Phone.screen() instanceof LoginScreen) {
                    shown = "LOGIN SCREEN";
                    break;
                }
            }
            for (String key : new String[] {"$:AUDIO_ALERT", "$:VIBRATION", "$:FLASH_BACKLIGHT", "$:BRING_TO_FOREGROUND"}) {
                shown += " " + key + "=" + MORANGE.instance.getSettingValue(key);
            }
            System.out.println("SHOWN: " + shown);
            System.exit(0);
        }
    }
}
