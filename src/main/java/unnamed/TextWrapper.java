package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextWrapper {
	private static final TextWrapper instance = new TextWrapper();
	private volatile boolean running = true;

	public final synchronized void wrapText(String text, Vector segments,
			Font font, int preferredWidth, int borderWidth, int maxSegments,
			int start, int end) {
		running = true;
		// Fails early on a null text
		if (end <= start || start < 0) {
			text.length();
		}

		// Width of the following lines; the first line may use preferredWidth
		final int width = borderWidth + ItemListScreen.getExtraWidth();
		final int firstWidth = (preferredWidth > 0) ? preferredWidth : width;

		int lineLength = 0;
		int lastBreak = -1;
		int lastBreakLength = 0;

		// Clamp the range to the text
		if (start < 0) start = 0;
		if (end < 0) end = text.length();
		int curLineStart = start;
		int line = 0;

		int i;
		for (i = start; i < end; i++) {
			if (!running)
				return;
			if (maxSegments >= 0 && segments.size() >= maxSegments)
				break;

			// The first line uses the preferred width, the others the full width
			final int lineWidth = (segments.isEmpty()) ? firstWidth : width;

			char c = text.charAt(i);
			// End of a paragraph?
			if (c == '\r' || c == '\n') {
				segments.addElement(
						new TextLine(curLineStart, i, 0, lineLength));
				lineLength = 0;
				lastBreak = -1;
				lastBreakLength = 0;
				curLineStart = i + 1;
				if ((c == '\r') && (curLineStart < end) &&
						(text.charAt(curLineStart) == '\n')) {
					++curLineStart;
					++i;
				}
				continue;
			}

			int prevLineLength = lineLength;
			final int charWidth;
			if (isRtlChar(c)) {
				// Measure the whole run of RTL characters at once
				int first = i;
				for (; i < end; i++) {
					char next = text.charAt(i);
					if (!isRtlChar(next)) {
						i--;
						break;
					}
					c = next;
				}
				if (i >= end)
					i = end - 1;
				charWidth = font.substringWidth(text, first, i - first + 1);
			} else {
				// Remember the last position where the line may be broken
				if (isBreakChar(c)) {
					lastBreak = i;
					lastBreakLength = prevLineLength;
				}
				charWidth = font.charWidth(c);
			}
			lineLength += charWidth;

			// Is this word outside the margin?
			if (lineLength > lineWidth) {
				if (i - curLineStart == 0) {
					if (!segments.isEmpty())
						i++;
					else {
						segments.addElement(TextLine.EMPTY);
						continue;
					}
				}
				// Cut off the line at the last break position, if any
				if (!isBreakChar(c)) {
					if (lastBreak >= 0) {
						i = lastBreak + 1;
						prevLineLength = lastBreakLength;
					} else if (segments.isEmpty()) {
						segments.addElement(TextLine.EMPTY);
						continue;
					}
				}
				segments.addElement(new TextLine(curLineStart, i,
						0, prevLineLength));

				curLineStart = i;
				lineLength = 0;
				lastBreak = -1;
				lastBreakLength = 0;
				// Prepare for the next line
				i--;
			}
		}

		// Append the remaining text if it is not empty
		if (i - curLineStart > 0)
			segments.addElement(new TextLine(curLineStart, i,
					0, lineLength));
	}

	public static synchronized TextWrapper getInstance() {
		return instance;
	}

	public final void stop() {
		running = false;
	}

	private static boolean isBreakChar(char c) {
		return (" -".indexOf(c) >= 0 ||
				(c >= 0x2E80 && c <= 0x9FFF) ||  // CJK
				(c >= 0xF900 && c <= 0xFAFF));   // CJK
	}

	private static boolean isRtlChar(char c) {
		return (c >= 0x0590 && c <= 0x06FF);  // RTL Hebrew, Arabic
	}

}
