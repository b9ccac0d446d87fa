/*
 * A settings screen that builds choice menus for font size, volume and clock. onResult applies the
 * chosen value, telling the menus apart by each item's data tag. Font size and volume are saved
 * through ConfigStore. Any applied change makes the current list screen lay itself out again.
 */
package unnamed;

import Main.MORANGE;

public final class SettingsScreen extends ItemListScreen {

    /**
     * One instance is created when the class loads.
     */
    public static SettingsScreen instance = new SettingsScreen();
    public static final String[] fontSizeNames = {"1 - .", "2 - o", "3 - O"};
    /**
     * Time taken when the clock menu was built; applyClock finds the old entry from it, so
     * buildClockMenu must run first.
     */
    private static long clockBase;

    public static ChoiceItem buildFontSizeMenu() {
        return new ChoiceItem(null,Localizer.translate("Font Size"), null, fontSizeNames,
                null, Icons.fontSizeIndex);
    }

    private static void applyFontSize(ChoiceItem ci) {
        Icons.fontSizeIndex = ci.selectedIndex;
        ConfigStore.put("FONT_SIZE_IDX", String.valueOf(Icons.fontSizeIndex));
        Icons.reloadFonts();
        Screen.initFonts();
    }

    public static ChoiceItem buildVolumeMenu() {
        String[] strings = new String[MORANGE.volumeLabels.length];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = (Localizer.translate(MORANGE.volumeLabels[i]));
        }
        return new ChoiceItem(null, Localizer.translate("Sound Volume"), null, strings, null, MORANGE.instance.volumeIndex);
    }

    private static void applyVolume(ChoiceItem ci) {
        MORANGE.instance.volumeIndex = ci.selectedIndex;
        ConfigStore.put("VOLUME", String.valueOf(MORANGE.instance.volumeIndex));
    }

    public static ChoiceItem buildClockMenu() {
        clockBase = System.currentTimeMillis();
        // 48 half-hour steps that keep the current minutes
        String[] hourChoiceItems = new String[48];
        String currentTime;
        // The characters from index 3 are read as minutes: "14:25" gives 25, which is 1,500,000
        // ms, and each entry then adds 30 minutes.
        int ms = Integer.parseInt((currentTime = TimeFormat.formatTime(clockBase)).substring(3))*60*1000;
        for (int i = 0; i < hourChoiceItems.length; i++) {
            hourChoiceItems[i] = TimeFormat.formatTime(ms - TimeFormat.getTimeZoneOffset());
            ms += 30*60*1000;
        }
        // Selects the entry that matches the current time text.
        int selected = StreamUtil.indexOf(hourChoiceItems, currentTime);
        return new ChoiceItem(null, Localizer.translate("Set clock"), null, hourChoiceItems, null, selected);
    }

    private static void applyClock(ChoiceItem ci) {
        // Sets the offset to the distance between the old and the chosen entry: index 28 to 30
        // gives 3,600,000 ms.
        int current = StreamUtil.indexOf(ci.items, TimeFormat.formatTime(clockBase - TimeFormat.getTimeZoneOffset()));
        TimeFormat.setTimeZoneOffset((ci.selectedIndex - current) * 30 * 60*1000);
        MORANGE.instance.updateClock();
    }

    public final void onResult(PageItem res) {
        if (res instanceof ChoiceItem) {
            // Tags are compared by reference, so getData must return these same literal strings.
            if (res.getData() ==  "$:CLOCK") {
                applyClock((ChoiceItem) res);
            } else if (res.getData()== "$:VOLUME") {
                applyVolume((ChoiceItem) res);
            } else if (res.getData() == "$:FONT_SIZE") {
                applyFontSize((ChoiceItem) res);
            } else if (res.getData() ==  "$:IMAGE_QUALITY") {
                WebLinkHandler.getInstance();
                WebLinkHandler.setImageQuality((ChoiceItem) res);
            } else {
                // Other choice items return without a relayout.
                return;
            }
            Screen current;
            // The current list screen lays out again, so new fonts and values show.
            if ((current = Screen.manager.currentScreen) instanceof ItemListScreen) {
                ((ItemListScreen)current).relayout();
            }
        }
    }
}
