/*
 * Holds app-wide text: brand, version and website settings read from application properties, and a
 * table of translated strings for the current language. setLanguage clears the table, reads a base
 * and an extension resource into it, then rebuilds the day and month names and the network error
 * prompt. translate looks up an identifier, falls back to the identifier itself, and, when the
 * brand or website was configured differently from the default, rewrites the default word in the
 * text and stores the result back in the table.
 */
package unnamed;

import Main.MORANGE;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

public final class Localizer {

    /** Default email address domain. */
    public static final String emailDomain = StringUtil.orDefault(MORANGE.instance.getAppProperty("DefaultDomain"), "@examplesoft.example");

    /** Brand name of the app. */
    public static String appName = MORANGE.instance.getAppProperty("MIDlet-Name");

    /** Version of the app. */
    public static String version = String.valueOf(6) + "." + String.valueOf(4) + "." + String.valueOf(0);

    public static String fullVersion;

    public static String subVersion;

    /** Address of the website. */
    public static String website = MORANGE.instance.getPropertyOrDefault("Website", "www.examplesoft.example");

    private static boolean brandRenamed;

    private static boolean websiteRenamed;

    private static Hashtable strings;

    public static String[] dayNames;

    public static String[] monthNames;

    static {
        subVersion = MORANGE.instance.getPropertyOrDefault("SubV", "");
        fullVersion = version + (subVersion.equals("") ? "" : "." + subVersion);
        // These two flags gate the rewriting done in localize.
        brandRenamed = !"Examplesoft".equals(appName);
        websiteRenamed = !"www.examplesoft.example".equals(website);
        strings = new Hashtable();
    }

    public static void setLanguage(String language) {
        StringUtil.language = language;
        strings.clear();
        // The extension file is loaded second, so its entries replace base entries with the same
        // identifier; a missing resource is skipped.
        loadStrings("/lang_" + language + ".txt", strings, null);
        loadStrings("/langext_" + language + ".txt", strings, null);
        // Rebuilt after both loads, so the names come from the new language.
        initNames();
    }

    /**
     * Loads the string pairs of the the given resource, namespace and
     * identifiers to the given map and identifier dictionary.
     * @param resource The name of resource to load. Format should be namespace_language.txt
     * @param table Dictionary to load resource strings into. Must not be null.
     * @param identifierDict Dictionary to load resource identifiers into. Can be null.
     */
    private static void loadStrings(String resource, Hashtable table, Vector identifierDict) {
        InputStream stringResourceStream;
        InputStreamReader in;

        if ((stringResourceStream = MORANGE.instance.getClass().getResourceAsStream(resource)) == null) return;
        // Falls back to the platform default encoding if a UTF-8 reader cannot be created.
        try { in = new InputStreamReader(stringResourceStream, "UTF-8"); }
        catch (Exception e) { in = new InputStreamReader(stringResourceStream); }

        char c;
        try {
            StringBuffer textBuf = new StringBuffer();
            String identifier = null;
            // read returns -1 at the end; cast to char this is 0xffff, which ends the loop.
            while ((c = (char) in.read()) != 0xffff) {
                // A comment starts only when nothing has been collected yet; the rest of the line,
                // including its newline, is skipped.
                if (c == '#' && textBuf.length() == 0) {
                    /* # sign means comment. Ignore comments.
                     * All legal resource entries cannot start with comments,
                     * because they must have a "identifier=text" format.
                     */
                    while (true) {
                        c = (char) in.read();
                        if (c == '\n' || c == 0xffff) break;
                    }
                } else if (c == '=' && identifier == null) {
                    identifier = textBuf.toString();
                    textBuf.delete(0, textBuf.length());
                } else if (c == '\\') {
                    c = (char) in.read();
                    if (c == 'n') textBuf.append('\n');
                    else if (c == '\\') textBuf.append('\\');
                    else if (c == '=') textBuf.append('=');
                } else if (c == '\n') {
                    // Entries are stored only at a newline, so a last line without one is not
                    // stored, and lines without '=' are discarded.
                    if (!StringUtil.isEmpty(identifier)) {
                        table.put(identifier, textBuf.toString());
                        if (identifierDict != null) {
                            identifierDict.addElement(identifier);
                        }
                    }
                    textBuf.delete(0, textBuf.length());
                    identifier = null;
                } else if (c == '\r') {
                    continue;
                } else {
                    textBuf.append(c);
                }
            }
        } catch (Exception ex) {
        } finally {
            try { in.close(); } catch (Exception ex) { }
        }
    }

    public static String translate(String identifier) {
        return localize(strings, identifier);
    }

    /** Looks up the text and puts the configured brand and website in place of the default ones. */
    private static String localize(Hashtable table, String identifier) {
        String result;

        // An unknown identifier is returned as its own text.
        result = StringUtil.orDefault((String) table.get(identifier), identifier);

        // Rewriting happens only when the identifier contains the default brand word and the text
        // does not already contain appName; either the brand word or a fixed second word is
        // replaced, and the result is cached so later lookups skip this.
        if (brandRenamed && identifier.indexOf("Examplesoft") >= 0 && result.indexOf(appName) < 0) {
            String word = null;
            if (result.indexOf("Examplesoft") >= 0) {
                word = "Examplesoft";

            } else if (result.indexOf("\u793a\u4f8b") >= 0) {
                word = "\u793a\u4f8b";
            }
            if (!StringUtil.isEmpty(word)) {
                result = StringUtil.replace(result, word, appName);
                table.put(identifier, result);
            }
        }

        if (websiteRenamed && identifier.indexOf("www.examplesoft.example") >= 0 && result.indexOf(website) < 0) {
            String defaultWebsite = null;
            if (result.indexOf("cn.www.examplesoft.example") >= 0) {
                defaultWebsite = "cn.www.examplesoft.example";
            } else if (result.indexOf("www.examplesoft.example") >= 0) {
                defaultWebsite = "www.examplesoft.example";

            }
            result = StringUtil.replace(result, defaultWebsite, website);
            table.put(identifier, result);
        }

        return result;
    }

    /** Fills the day and month names and the network error prompt. */
    private static void initNames() {
        dayNames = new String[]{
            translate("Sun"), translate("Mon"), translate("Tue"), translate("Wed"),
            translate("Thu"), translate("Fri"), translate("Sat")
        };
        monthNames = new String[]{
            translate("Jan"), translate("Feb"), translate("Mar"), translate("Apr"),
            translate("May"), translate("Jun"), translate("Jul"), translate("Aug"),
            translate("Sep"), translate("Oct"), translate("Nov"), translate("Dec")
        };



        // The placeholders {OP} and {APN} are filled from the Operator and APNName properties,
        // empty when absent, and the filled text is stored back so translate returns it.
        String errorPromptKey = "NetworkErrorPrompt";

        String operator = MORANGE.instance.getPropertyOrDefault("Operator", "");
        String apnName = MORANGE.instance.getPropertyOrDefault("APNName", "");

        String modifiedErrorPromptContent =
                StringUtil.replace(
                StringUtil.replace(translate(errorPromptKey), "{OP}", operator),
                "{APN}", apnName);
        strings.put(errorPromptKey, modifiedErrorPromptContent);
    }
}
