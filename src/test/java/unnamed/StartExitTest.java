package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.junit.Test;

/** A7: Exit from the menu, confirmed, ends the program and saves its state. */
public class StartExitTest {
    @Test
    public void exitFromTheMenuEndsTheProgramAndSavesItsState() throws Exception {
        Phone.startApp(new Properties());
        Phone.waitFor("Auto login for me", 5000);
        Phone.press(Phone.BACK);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("Exit Select Cancel", 5000);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitFor("Confirm to exit? Yes No", 5000);

        Phone.press(Phone.SOFT_LEFT);
        Phone.waitUntil("the program ended", Phone::ended, 5000);
        assertEquals("0", ConfigStore.get("IsRunning"));
    }
}
