package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * String helpers (all static). Text is stored and sent as UTF-8.
 */
public final class StringUtil {

	/** Current language code; set by Localizer.setLanguage. */
	public static String language;

	/** Name sent in menu/link requests (F.111, F.114, E.3). */
	public static final String DEFAULT_NAME = "";

	/** Width of "..." in Icons.defaultFont; set by Icons when it builds the fonts. */
	public static int ellipsisWidth;

	/** Width of the password field of the login block. */
	private static final int PASSWORD_WIDTH = 32;

	private StringUtil() {
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/** Null-safe equals; two nulls are equal. */
	public static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean equalsIgnoreCase(String a, String b, boolean ignoreCase) {
		if (a == null || b == null) {
			return a == b;
		}
		return ignoreCase ? a.equalsIgnoreCase(b) : a.equals(b);
	}

	public static boolean startsWith(String s, String prefix) {
		return s != null && prefix != null && s.startsWith(prefix);
	}

	public static boolean startsWithIgnoreCase(String s, String prefix) {
		return s != null && prefix != null && s.regionMatches(true, 0, prefix, 0, prefix.length());
	}

	/** Null-safe compareTo; null sorts first. */
	public static int compare(String a, String b) {
		if (a == null || b == null) {
			return a == b ? 0 : (a == null ? -1 : 1);
		}
		return a.compareTo(b);
	}

	public static int compareIgnoreCase(String a, String b) {
		return compare(a == null ? null : a.toLowerCase(), b == null ? null : b.toLowerCase());
	}

	/** Numeric user names: digits only. */
	public static boolean isValidUsername(String s) {
		if (isEmpty(s)) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) < '0' || s.charAt(i) > '9') {
				return false;
			}
		}
		return true;
	}

	/** File-name filter: '*' matches any run of characters; case is ignored. */
	public static boolean matchesPattern(String name, String pattern) {
		if (name == null || pattern == null) {
			return false;
		}
		return matchFrom(name.toLowerCase(), 0, pattern.toLowerCase(), 0);
	}

	private static boolean matchFrom(String s, int si, String p, int pi) {
		while (pi < p.length()) {
			char c = p.charAt(pi);
			if (c == '*') {
				for (int k = si; k <= s.length(); k++) {
					if (matchFrom(s, k, p, pi + 1)) {
						return true;
					}
				}
				return false;
			}
			if (si >= s.length() || s.charAt(si) != c) {
				return false;
			}
			si++;
			pi++;
		}
		return si == s.length();
	}

	/** True if data holds pattern at offset. */
	public static boolean matchesAt(byte[] data, byte[] pattern, int offset) {
		if (data == null || offset < 0 || offset + pattern.length > data.length) {
			return false;
		}
		for (int i = 0; i < pattern.length; i++) {
			if (data[offset + i] != pattern[i]) {
				return false;
			}
		}
		return true;
	}

	public static String orEmpty(String s) {
		return s == null ? "" : s;
	}

	public static String orDefault(String s, String def) {
		return isEmpty(s) ? def : s;
	}

	/** First non-empty element, or null. */
	public static String firstNonEmpty(String[] values) {
		for (int i = 0; i < values.length; i++) {
			if (!isEmpty(values[i])) {
				return values[i];
			}
		}
		return null;
	}

	public static String trim(String s) {
		return s == null ? null : s.trim();
	}

	public static void clearArray(String[] a) {
		for (int i = 0; i < a.length; i++) {
			a[i] = "";
		}
	}

	/** UTF-8 bytes; null gives an empty array. */
	public static byte[] toBytes(String s) {
		if (s == null) {
			return new byte[0];
		}
		try {
			return s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s.getBytes();
		}
	}

	/** UTF-8 text; null gives null. */
	public static String fromBytes(byte[] b) {
		return b == null ? null : fromBytes(b, 0, b.length);
	}

	public static String fromBytes(byte[] b, int off, int len) {
		try {
			return new String(b, off, len, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return new String(b, off, len);
		}
	}

	/** Password field of the login block: UTF-8 of the hash, zero-padded or cut to 32 bytes. */
	public static byte[] passwordBytes(String hash) {
		byte[] field = new byte[PASSWORD_WIDTH];
		byte[] b = toBytes(hash);
		System.arraycopy(b, 0, field, 0, Math.min(b.length, PASSWORD_WIDTH));
		return field;
	}

	/** 32-bit hash of bytes: h = 31 * h + b. */
	public static int hashOf(byte[] b) {
		int h = 0;
		for (int i = 0; b != null && i < b.length; i++) {
			h = 31 * h + (b[i] & 0xFF);
		}
		return h;
	}

	/** Replaces every occurrence of from. */
	public static String replace(String s, String from, String to) {
		if (s == null || isEmpty(from)) {
			return s;
		}
		StringBuffer sb = new StringBuffer();
		int start = 0;
		int i;
		while ((i = s.indexOf(from, start)) >= 0) {
			sb.append(s.substring(start, i)).append(to);
			start = i + from.length();
		}
		return sb.append(s.substring(start)).toString();
	}

	/** Splits on a literal separator; empty fields are kept. */
	public static String[] split(String s, String sep) {
		if (s == null) {
			return new String[0];
		}
		if (isEmpty(sep)) {
			return new String[] { s };
		}
		Vector parts = new Vector();
		int start = 0;
		int i;
		while ((i = s.indexOf(sep, start)) >= 0) {
			parts.addElement(s.substring(start, i));
			start = i + sep.length();
		}
		parts.addElement(s.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	public static String join(Vector v, String sep) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < v.size(); i++) {
			if (i > 0) {
				sb.append(sep);
			}
			sb.append(v.elementAt(i));
		}
		return sb.toString();
	}

	public static int indexOf(String s, String sub, int from) {
		return s == null || sub == null ? -1 : s.indexOf(sub, from);
	}

	public static int indexOfIgnoreCase(String s, String sub, int from) {
		return s == null || sub == null ? -1 : s.toLowerCase().indexOf(sub.toLowerCase(), from);
	}

	/** Text before the first sep, or the whole of s. */
	public static String firstPart(String s, String sep) {
		int i = indexOf(s, sep, 0);
		return i < 0 ? s : s.substring(0, i);
	}

	public static String repeat(char c, int n) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < n; i++) {
			sb.append(c);
		}
		return sb.toString();
	}

	/** Cuts s to at most max characters. */
	public static String truncate(String s, int max) {
		return s != null && max >= 0 && s.length() > max ? s.substring(0, max) : s;
	}

	/** Keeps only the characters listed in allowed. */
	public static String keepChars(String s, String allowed) {
		if (s == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			if (allowed.indexOf(s.charAt(i)) >= 0) {
				sb.append(s.charAt(i));
			}
		}
		return sb.toString();
	}

	/** Clipboard text: never null, control characters other than line breaks dropped. */
	public static String sanitize(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; s != null && i < s.length(); i++) {
			char c = s.charAt(i);
			if (c >= ' ' || c == '\n') {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/** s + suffix, unless s is empty or already ends with suffix. */
	public static String appendSuffix(String s, String suffix) {
		return isEmpty(s) || isEmpty(suffix) || s.endsWith(suffix) ? s : s + suffix;
	}

	/** s without a trailing suffix. */
	public static String trimSuffix(String s, String suffix) {
		return s != null && !isEmpty(suffix) && s.endsWith(suffix) ? s.substring(0, s.length() - suffix.length()) : s;
	}

	/** s without a leading prefix. */
	public static String stripPrefix(String s, String prefix) {
		return s != null && !isEmpty(prefix) && s.startsWith(prefix) ? s.substring(prefix.length()) : s;
	}

	/** Text after the last '/'. */
	public static String getFileName(String url) {
		return url == null ? null : url.substring(url.lastIndexOf('/') + 1);
	}

	/** Integer.parseInt(s, radix), or def when s is null or not a number. */
	public static int parseInt(String s, int radix, int def) {
		try {
			return Integer.parseInt(s, radix);
		} catch (Exception e) {
			return def;
		}
	}

	/** Puts the key=value pairs of query, separated by sep, into out. */
	public static void parseParams(String query, Hashtable out, String sep) {
		parseParams(query, out, sep, false);
	}

	/** Same; upperCaseKeys stores the keys in upper case. */
	public static void parseParams(String query, Hashtable out, String sep, boolean upperCaseKeys) {
		String[] pairs = split(query, sep);
		for (int i = 0; i < pairs.length; i++) {
			int eq = pairs[i].indexOf('=');
			if (eq > 0) {
				String key = pairs[i].substring(0, eq);
				out.put(upperCaseKeys ? key.toUpperCase() : key, pairs[i].substring(eq + 1));
			}
		}
	}

	/** %XX-encodes the UTF-8 bytes of s, keeping the unreserved characters; null gives "". */
	public static String urlEncode(String s) {
		byte[] b = toBytes(s);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < b.length; i++) {
			int c = b[i] & 0xFF;
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_'
					|| c == '.' || c == '~') {
				sb.append((char) c);
			} else {
				sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
			}
		}
		return sb.toString();
	}

	/**
	 * Draws s[start, end) in the current font, cut with "..." to maxWidth; style is a PageItem style word
	 * (8 = right-aligned, 4 = centred within maxWidth).
	 */
	public static void drawString(String s, int start, int end, int maxWidth, Graphics g, int x, int y, int style) {
		Font font = g.getFont();
		String text = s.substring(start, end);
		int width = font.stringWidth(text);
		if (width > maxWidth) {
			text = s.substring(start, fitLength(s, start, end, font, maxWidth - font.stringWidth("..."), null)) + "...";
			width = font.stringWidth(text);
		}
		if ((style & 8) != 0) {
			x += maxWidth - width;
		} else if ((style & 4) != 0) {
			x += (maxWidth - width) / 2;
		}
		g.drawString(text, x, y + Icons.textBaseline, Graphics.TOP | Graphics.LEFT);
	}

	/** Index up to which s[start, end) fits in maxWidth; out[0] (if given) receives the width used. */
	public static int fitLength(String s, int start, int end, Font font, int maxWidth, int[] out) {
		int width = 0;
		int i = start;
		while (i < end) {
			int w = font.charWidth(s.charAt(i));
			if (width + w > maxWidth) {
				break;
			}
			width += w;
			i++;
		}
		if (out != null) {
			out[0] = width;
		}
		return i;
	}
}
