package unnamed;

import java.lang.reflect.Field;

import Main.MORANGE;

/**
 * Test helper: Main.MORANGE as if /langdef.txt named three languages. The shipped /langdef.txt names English
 * only (the code names no other language), and a second /langdef.txt on the test classpath would reach every
 * test class; so this sets what MORANGE's constructor read from it, and the start goes on as the program's own.
 */
public final class LanguagesMidlet extends MORANGE {
    public LanguagesMidlet() throws Exception {
        set("langKeys", "en", "xx", "yy");
        set("langNames", "English", "Xish", "Yish");
        set("langPrompts", "English", "Xish", "Yish");
    }

    private static void set(String field, String... values) throws Exception {
        Field f = MORANGE.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, values);
    }
}
