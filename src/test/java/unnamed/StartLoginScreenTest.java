package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.Test;

/** A3: with no stored user the login screen shows its fields; an empty password is refused. */
public class StartLoginScreenTest {
    @Test
    public void loginScreenShowsItsFieldsAndAsksForBothUsernameAndPassword() throws Exception {
        Phone.startApp(new Properties());
        Phone.waitFor("Username Password Auto login for me Login", 5000);
        assertTrue(Phone.screen() instanceof LoginScreen);

        Phone.type("bob");
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("Login Back Select Cancel", 5000);
        Phone.press(Phone.FIRE);
        Phone.waitFor("Please enter username and password.", 5000);
    }
}
