package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A1: the splash shows "Loading..." and its Exit soft key ends the program. */
public class StartSplashTest {
    @Test
    public void splashShowsLoadingAndItsExitEndsTheProgram() throws Exception {
        // the start waits on the splash while the first-run language menu is up (A2); leave the menu
        Phone.start(LanguagesMidlet.class.getName(), Phone.JAD);
        Phone.waitFor("Loading...", 5000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("Loading... Options Exit", 5000);

        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitUntil("the program ended", Phone::ended, 5000);
        assertEquals("0", ConfigStore.get("IsRunning"));
    }
}
