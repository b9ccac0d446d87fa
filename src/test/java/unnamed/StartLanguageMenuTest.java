package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import Main.MORANGE;

/** A2: on the first start with more than one language the language menu appears and the choice is kept. */
public class StartLanguageMenuTest {
    @Test
    public void firstStartAsksForTheLanguageAndKeepsTheChoice() throws Exception {
        Phone.start(LanguagesMidlet.class.getName(), Phone.JAD);
        Phone.waitFor("English Xish Yish", 5000);

        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("Auto login for me", 5000);
        assertEquals("1", ConfigStore.get("LANG_IDX"));
        assertEquals("xx", MORANGE.getLanguageCode());
    }
}
