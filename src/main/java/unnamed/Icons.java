package unnamed;

import Main.MORANGE;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Fonts, metrics and images of the user interface. An icon id is the name of
 * a PNG resource under /i/ ("/i/<id>.png"); ids that name the same picture
 * share the same value.
 */
public final class Icons {
	// Ids of the icons
	public static final String ICON_CLOSED = "closed", CLOSED_ID = ICON_CLOSED;
	public static final String ICON_OPEN = "open", OPEN_ID = ICON_OPEN;
	public static final String ICON_CHECK = "check", CHECK = ICON_CHECK, CHECKED = ICON_CHECK;
	public static final String ICON_CHECKED = "checked", CHECKED_ICON = ICON_CHECKED;
	public static final String ICON_UNCHECKED = "unchecked", UNCHECKED_ICON = ICON_UNCHECKED;
	public static final String ICON_LINK = "link";
	public static final String FILE = "file", TRANSFER_ICON = FILE;
	public static final String LOADING = "sending", SENDING_ICON = LOADING, sendingIcon = LOADING;
	public static final String SUCCESS = "done", DONE_ICON = SUCCESS;
	public static final String ERROR = "failed", FAILED_ICON = ERROR, failedIcon = ERROR;
	public static final String UP_ICON = "up";
	public static final String FOLDER_ICON = "folder";
	public static final String CONTACTS = "contacts", CHATS = "chats", GROUPS = "groups";
	public static final String BLOCKED = "blocked", AWAY = "away", BUSY = "busy";
	public static final String MARKED = "marked", ACTIVE = "active";
	public static final String offlineIcon = "offline", onlineIcon = "online";
	public static final String awayIcon = AWAY, busyIcon = BUSY;
	public static final String markIcon = MARKED, requestIcon = "request";
	public static final String ADD_FRIEND = "addfriend", addFriendIcon = ADD_FRIEND;
	public static final String PHOTO = "photo", STATUS = "status";
	public static final String AVATAR = "avatar", avatarIcon = AVATAR, DEFAULT_ICON = AVATAR, DEFAULT = AVATAR;
	public static final String MALE = "male", FEMALE = "female";
	public static final String addIcon = "addaccount";
	public static final String aboutLogo = "logo";
	public static final String defaultKey = "chat", pictureKey = "picture";
	public static final String chatRoomIcon = "chatroom", groupIcon = "group";
	public static final String recommendIcon = "recommend", smsIcon = "sms", searchIcon = "search";
	public static final String deliveredIcon = "delivered", readOutgoingIcon = "read", sentIcon = "sent";
	public static final String pendingIcon = "pending", unreadIncomingIcon = "unread";

	/** Result of GradientCache.createGradient for an empty height. */
	public static final int[] EMPTY = new int[0];

	/** Index of the font size setting (0 small, 1 medium, 2 large). */
	public static int fontSizeIndex = 1;
	/** Icon scale in twelfths (JAD IconSizeFactor, 12 = unscaled). */
	public static int iconFactor = 12;

	public static Font font, defaultFont, plainFont, boldFont, smallFont, hintFont, loadingFont, labelFont, bodyFont;

	public static int lineHeightPx, lineHeight, baselinePx, baseline, textBaseline, baselineOffset, smallFontOffset;
	public static int textOffsetY, textOffset, labelHeight, rowHeight, unit, unitSize, padding, iconWidth;

	public static Image scrollbarImage, tile, arrowIcon, separatorImage, bgImage;
	public static Image blank, blankIcon, blankImage, spacerImage, emptyImage;
	/** Decode-failure and fallback image: ImageLoader returns it, callers compare with it. */
	public static Image defaultIcon, placeholder, missing;
	public static Image placeholderIcon, defaultImage, contactImage, addAccountIcon, errorIcon, loadingIcon;

	private static final Hashtable cache = new Hashtable();

	private Icons() {
	}

	public static void init() {
		fontSizeIndex = Math.max(0, Math.min(2, StringUtil.parseInt(ConfigStore.get("FONT_SIZE_IDX"), 10, 1)));
		iconFactor = StringUtil.parseInt(MORANGE.instance.getAppProperty("IconSizeFactor"), 10, 12);
		reloadFonts();

		scrollbarImage = get("scrollbar");
		tile = get("tile");
		arrowIcon = get("arrow");
		separatorImage = get("separator");
		bgImage = get("banner");
		blank = blankIcon = blankImage = spacerImage = emptyImage = get("blank");
		defaultIcon = placeholder = missing = get(DEFAULT_ICON);
		placeholderIcon = get("placeholder");
		defaultImage = get("image");
		contactImage = get("contact");
		addAccountIcon = get(addIcon);
		errorIcon = get("error");
		loadingIcon = get("loading");
	}

	/** Builds the fonts and the metrics from fontSizeIndex. */
	public static void reloadFonts() {
		int[] sizes = { Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE };
		int size = sizes[fontSizeIndex];
		int small = sizes[Math.max(0, fontSizeIndex - 1)];
		font = defaultFont = plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, size);
		boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, size);
		smallFont = labelFont = bodyFont = loadingFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, small);
		hintFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, size);
		StringUtil.ellipsisWidth = defaultFont.stringWidth("...");

		int h = font.getHeight();
		// text is drawn with top-left anchors: the "baselines" are offsets from the top of a row
		lineHeightPx = lineHeight = h;
		baselinePx = textBaseline = smallFontOffset = 0;
		rowHeight = h + 4;
		baseline = baselineOffset = textOffsetY = (rowHeight - h) / 2;
		unit = unitSize = h + 2;
		textOffset = (unit - h) / 2;
		labelHeight = labelFont.getHeight() + 4;
		padding = smallFont.getHeight();
		iconWidth = h * iconFactor / 12;
	}

	/** The image of an icon id, loaded once from /i/<id>.png (a blank 1x1 image if missing). */
	public static Image get(String id) {
		Image image = (Image) cache.get(id);
		if (image == null) {
			try {
				image = Image.createImage("/i/" + id + ".png");
				if (iconFactor != 12)
					image = scale(image, image.getWidth() * iconFactor / 12, image.getHeight() * iconFactor / 12);
			} catch (Exception e) {
				MORANGE.log("ICL: " + id + " " + e);
				image = Image.createImage(1, 1);
			}
			cache.put(id, image);
		}
		return image;
	}

	/** The small overlay variant of an icon (/i/<id>_o.png). */
	public static Image getOverlayIcon(String id) {
		return get(id + "_o");
	}

	/** The highlighted (focused) variant of an icon (/i/<id>_h.png). */
	public static Image highlighted(Object id) {
		return get(id + "_h");
	}

	/** The active variant of an icon (/i/<id>_a.png). */
	public static Image active(Object id) {
		return get(id + "_a");
	}

	/** The normal variant of an icon. */
	public static Image normal(Object id) {
		return get((String) id);
	}

	/** A copy of a large icon scaled down to the height of the small font. */
	public static Image shrink(Image image) {
		int h = smallFont.getHeight();
		if (image.getHeight() <= h)
			return image;
		return scale(image, Math.max(1, image.getWidth() * h / image.getHeight()), h);
	}

	// nearest-neighbour scaling that keeps transparency
	private static Image scale(Image image, int w, int h) {
		int sw = image.getWidth(), sh = image.getHeight();
		if (w <= 0 || h <= 0 || (w == sw && h == sh))
			return image;
		int[] src = new int[sw * sh];
		image.getRGB(src, 0, sw, 0, 0, sw, sh);
		int[] dst = new int[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				dst[y * w + x] = src[(y * sh / h) * sw + x * sw / w];
		return Image.createRGBImage(dst, w, h, true);
	}
}
