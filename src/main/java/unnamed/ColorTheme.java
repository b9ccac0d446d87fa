/*
 * Resolves the app's color palette once, when the class is first initialized. Each themed value is
 * looked up as an app property through readColor and parsed as hexadecimal, with a built-in RGB
 * default passed along. Many fields are plain aliases of earlier ones, and several defaults are
 * themselves earlier resolved colors, so one property can restyle many elements. Because static
 * initializers run in textual order, a field may only build on colors declared above it.
 */
package unnamed;

import Main.MORANGE;

public final class ColorTheme {
public static final int focusedStart = readColor("CFocusedStart", 0x6c94b0);
public static final int focusedEnd = readColor("CFocusedEnd", 0x537399);
public static final int focusedTop = readColor("CFocusedTop", 0x9cb9cd);
public static final int focusedText = readColor("CFocusedTxt", 0xffffff);
/**
 * The default here is focusedStart's already resolved value, so setting only CFocusedStart also
 * shifts brand and the fields built on brand below, such as listItemBgFocused, inputBgFocused and
 * inputBorderFocused.
 */
public static final int brand = readColor("CBrand", focusedStart);
public static final int background = readColor("CBg", 0xe9e7e3);
public static final int text = readColor("CText", 0x000000);
public static final int titleBackground = readColor("CTitleBG", 0x000000);
public static final int titleText = readColor("CTitleText", 0xfefefe);
/**
 * Alias fields copy their source value once, at class initialization, and do not follow later
 * changes; no property is looked up for the alias name itself.
 */
public static final int listFocusText = focusedText;
public static final int inputFocusText = focusedText;
/**
 * The final modifier fixes only the array reference; callers can still overwrite its elements.
 */
public static final int[] greyPalette = {0x888888, 0xcccccc};
public static final int menuBottomTextShadow = readColor("CMenuBottomTextShadow", 0x444444);
/**
 * The default is the resolved titleText, so a custom CTitleText also carries over to bottom menu
 * text unless CMenuBottomText is set.
 */
public static final int menuBottomText = readColor("CMenuBottomText", titleText);
public static final int menuTitleBackground = titleBackground;
public static final int choiceArrowFocused = brand;
public static final int focusedTextAlt = focusedText;
public static final int textAlt = text;
public static final int msgBoxBackground = readColor("CMsgBoxBg", 0x000000);
public static final int msgBoxText = readColor("CMsgBoxText", 0xffffff);

public static final int listItemBgFocused = readColor("CLItemBgFocused", brand);
public static final int listItemText = text;
public static final int listItemFocusText = focusedText;
public static final int headerText = text;
public static final int secondaryText = text;
public static final int subText = text;
public static final int chatPing = readColor("CChatPing", 0xff0000);
// Text of chat messages that failed to send
public static final int failedText = readColor("CFailedText", 0x888888);
public static final int chatBroadcast = readColor("CChatBroadcast", 0x840084);
public static final int chatHeaderBgStart = readColor("CChatHeaderBgStart", 0x000000);
public static final int chatHeaderBgEnd = readColor("CChatHeaderBgEnd", 0x000000);
public static final int chatText = text;
public static final int inputBorderInner = readColor("CInputBorderInner", 0x444444);
public static final int inputBgFocused = readColor("CInputBgFocused", brand);
public static final int inputBgReadOnly = readColor("CInputBgReadOnly", 0xcecece);
public static final int inputBorderFocused = readColor("CInputBorderFocused", brand);
public static final int inputBorderInnerFocused = readColor("CInputBorderInnerFocused", 0x444444);
public static final int inputBrand = brand;
public static final int inputText = text;
public static final int inputBrandAlt = brand;
public static final int dateTimeText = text;
public static final int focusedStartAlt = focusedStart;
public static final int imageFocusFrame = focusedStartAlt;
public static final int focusedTextAlt2 = focusedText;

/**
 * Unlike greyPalette, this field is not final, so other code may assign a whole new array.
 */
public static int[] bgPalette = {0x888888, 0xbbbbbb};

static {
	int[] chargingColors = {
		0x1d00, 0x2700, 0x3100, 0x3b00, 0x4500, 0x4f00, 0x5900, 0x6300, 0x6d00,
		0x7700, 0x18102, 0xb8b0c, 0x159516, 0x159516, 0xb8b0c, 0x18102,
		0x7700, 0x6d00, 0x6300, 0x5900, 0x4f00, 0x4500, 0x3b00, 0x3100, 0x2700, 0x1d00
	};
}

/**
 * Color used for borders of blocks.
 */
public static final int blockBorder = readColor("CBlockBorder", 0xeeeeee);
/**
 * Block text colors reuse the general text and focused text colors instead of reading properties
 * of their own.
 */
public static final int blockText = text;
public static final int blockFocusText = focusedText;
public static final int blockSecondLineFocusText = focusedText;
public static final int blockRightFocusText = focusedText;
public static final int blockTitleText = text;

public static final int blockTitleFocusText = focusedText;
public static final int groupTitleBackground = readColor("CGroupTitleBG", 0xddddff);
public static final int groupBorder = readColor("CGroupBorder", 0xeeeeee);
public static final int groupBackground = readColor("CGroupBg", 0xffffff);
public static final int groupTitleText = readColor("CGroupTitleText", 0x000000);
public static final int progress = readColor("CProgress", 0x1859b5);
public static final int progressLabel = readColor("CProgressLabel", 0x888888);

static {
	readColor("CSplashBg", 0xffffff);
}

public static final int menuBackgroundAlt = menuTitleBackground;
public static final int focusedStartAlt3 = focusedStart;

static {
	int[] greyPalette2 = {
	        0x444444, 0x888888, 0xcccccc, 0xdddddd, 0xffffff // greyscale only
	};
	readColor("CBBChatInputBg", 0xffffff);
	readColor("CBBChatInputFg", 0x000000);
	readColor("CBBChatInputBorder", 0x44ffffff);
	readColor("CBBChatInputBarBg", 0x00000000);
	readColor("CBBChatInputBarBorder", 0x00000000);
}

/**
 * Reads the property text from the running MORANGE instance and parses it with radix 16, handing
 * defaultValue to StringUtil.parseInt as the fallback; for example, a "CBg" property of "ffffff"
 * gives background the value 0xffffff.
 */
private static int readColor(String key, int defaultValue) {
	return StringUtil.parseInt(MORANGE.instance.getAppProperty(key), 16, defaultValue);
}
}
