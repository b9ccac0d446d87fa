/*
 * An editable text input item for an ItemListScreen, with an optional label drawn either inline to
 * the left of the box or on its own row above it. Its value and hint are each kept in a TextBlock,
 * which layoutContent wraps at the box's inner width. paintContent then draws the background, the
 * label, the box and either the value or the hint. Editing opens a ChatTextBox whose result comes
 * back through put, which updates the value, relayouts the screen and notifies it.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextField extends PageItem implements KeyValueSink, AttributeHandler {
	private int foreground;
	private int background;
	/**
	 * Bit 1 marks the field read-only and bit 2 marks it selected; addState only ever sets bits.
	 */
	private int state;
	private String hint;
	private String labelText;

	private String editTitle;
	private String value;

	private TextBlock valueField;
	private TextBlock hintField;

	/**
	 * Bit 0x10000 masks the displayed value with asterisks, and bit 0x20000 is the bit tested by
	 * isPassword.
	 */
	private int flags;
	private int maxLength;

	private boolean inline;
	private int labelWidth;
	private int lineCount;

	private int width;
	private int height;

	private int gradientStart;
	private int gradientEnd;

	/**
	 * Allocated only when MORANGE.phone is set, in which case paintContent records the box's x, y,
	 * width and height here.
	 */
	private int[] bounds;

	public TextField(ItemListScreen form, String label, String hint, String value, int lines, int max, int flags, boolean leftOfTitle, int labelWidth) {
		super(form, 3);
		this.foreground = -1;
		this.background = -1;
		this.state = 0;
		this.gradientStart = -1;
		this.gradientEnd = -1;
		this.hint = null;
		this.bounds = MORANGE.phone == null ? null : new int[4];
		this.valueField = new TextBlock(form, value, style);
		this.hintField = new TextBlock(form, "", style);
		setLabelText(label);
		setEditTitle(hint);
		setMaxLength(max);
		this.flags = flags;
		this.labelWidth = labelWidth;
		// setInline runs after labelWidth is stored because it compares that width against a third
		// of the screen width.
		setInline(leftOfTitle);
		setValue(value);
		this.lineCount = lines;
	}

	public TextField(ItemListScreen form, String label, String hint, String value, int max, int flags, boolean inline, int labelWidth) {
		this(form, label, hint, value, 1, max, flags, inline, labelWidth);
	}

	public final void setHint(String str) {
		hint = str;
		hintField.setText(str);
	}

	public final void setMaxLength(int value) {
		// Non-positive limits mean 4096; for example, setMaxLength(0) gives 4096.
		maxLength = value <= 0 ? 4096 : value;
	}

	private void setLabelText(String str) {
		labelText = StringUtil.orEmpty(str);
	}

	private void setEditTitle(String str) {
		editTitle = str == null ? labelText : str;
	}

	private void setInline(boolean leftOfTitle) {
		// Inline layout needs the request, a left-to-right layout and a label width below a third
		// of the screen; on a screen 240 pixels wide, labelWidth must be under 80.
		this.inline = leftOfTitle && !isRtl && this.labelWidth < Screen.screenWidth / 3;
	}

	private boolean isReadOnly() {
		return (state & 1) != 0;
	}

	public final void addState(int bit) {
		state |= bit;
	}

	private boolean canSubmit() {
		if (isReadOnly() ||
				(screen != null && screen.usesPointerPullMenus())
				) {
			return true;
		}
		return false;
	}

	public final void setValue(String text) {
		int limit = this.maxLength;
		String sanitized = StringUtil.orEmpty(text);
		String truncated = sanitized;
		// The value is cut to maxLength before it is stored; for example, a limit of 5 turns
		// abcdefg into abcde, displayed as five asterisks when flag 0x10000 is set.
		if (sanitized.length() > limit) {
			truncated = sanitized.substring(0, limit);
		}
		this.valueField.setText((this.flags & 0x10000) != 0 ? StringUtil.repeat('*', truncated.length()) : truncated);
		this.value = truncated;
		// Width and height stay 0 until the next layoutContent call measures them again.
		this.height = 0;
		this.width = 0;
	}

	public final String getText() {
		return StringUtil.orEmpty(this.value);
	}

	public final String getValue() {
		return getText();
	}

	public final void layoutContent(Font font, short x, int y, short leftEdge, int bottom, short width, int[] result) {
		this.startX = x;
		result[0] = x;
		this.startY = y;
		result[1] = y;
		result[2] = y;
		// The incoming cursor is saved so the value block is laid out from the same start as the
		// hint block, not from where the hint ended.
		int savedX = result[0];
		int savedY = result[1];
		int savedBottom = result[2];
		int labelWidth = this.inline ? computeLabelWidth(font) : 0;
		// Ten pixels separate the label from the box, and a further 8 are subtracted for inner
		// padding, matching the 4-pixel shift in paintContent.
		int labelSpace = labelWidth + 10;
		this.hintField.style = this.style;
		this.hintField.layoutContent(font, (short) (x + labelSpace), 0, (short) (leftEdge + labelSpace), bottom, (short) ((width - labelSpace) - 8), result);
		result[0] = savedX;
		result[1] = savedY;
		result[2] = savedBottom;
		this.valueField.style = this.style;
		this.valueField.layoutContent(font, (short) (x + labelSpace), 0, (short) (leftEdge + labelSpace), bottom, (short) ((width - labelSpace) - 8), result);
		// Height is 6 pixels of padding plus the text lines, plus one font line when the label
		// sits above; for example, font height 12, one line and a label above give 30.
		this.height = 6 + computeHeight() + ((this.inline || StringUtil.isEmpty(this.labelText)) ? 0 : font.getHeight());
		this.width = width;
		int bottomY = this.startY + this.height;
		result[1] = bottomY;
		result[2] = bottomY;
		result[0] = leftEdge;
	}

	private int computeHeight() {
		Vector lines = this.valueField.lines;
		// Before the value block has been laid out its lines are null and one line is used;
		// afterwards at least lineCount lines are reserved, and when both counts are 0 the result
		// is still one line height.
		int lineCount = lines == null ? 0 : Math.max(this.lineCount, lines.size());
		int height = getFont().getHeight();
		return lineCount == 0 ? height : height * lineCount;
	}

	public final int getHeight() {
		return this.height;
	}

	public final int getWidth() {
		return this.width;
	}

	private boolean isPassword() {
		return (this.flags & 0x20000) != 0;
	}

	public final boolean hasUrl() {
		return !isPassword();
	}

	private int computeLabelWidth(Font font) {
		return Math.max(this.labelWidth, font.stringWidth(StringUtil.orEmpty(this.labelText)));
	}

	public final void paintContent(Graphics graphics, int offsetX, int offsetY, int clipBottom, int rowTop, boolean focused) {
        short width = this.layoutWidth;
        int x = offsetX + this.startX;
        int y = offsetY + rowTop;

        // A gradient is drawn only when both ends are set, since a negative value means unset, and
        // equal ends use the single-colour overload.
        if (this.gradientStart >= 0 && this.gradientEnd >= 0) {
            if (this.gradientStart == this.gradientEnd) {
                GradientCache.drawGradient(graphics, x, y, this.layoutWidth - 1, this.height, this.gradientStart);
            } else {
                GradientCache.drawGradient(graphics, x, y, this.layoutWidth - 1, this.height, this.gradientStart, this.gradientEnd, false);
            }

        }

        x += 4;
        y += 3;
        int fieldWidth = width - 8;
        int fieldHeight = computeHeight();
        int textHeight = graphics.getFont().getHeight();

        if (!StringUtil.isEmpty(this.labelText)) {
            int labelColor = this.foreground >= 0 ? this.foreground : ColorTheme.inputText;
            int labelWidth = computeLabelWidth(graphics.getFont());
			int labelX = x;
            // An inline label is drawn left of the box and shrinks the box by the label width plus
            // 2. Otherwise the label takes its own row, right-aligned when style bit 8 is set.
            if (this.inline) {
                graphics.setColor(labelColor);
                graphics.drawString(this.labelText, x, y + Icons.textOffsetY, 0);
                x += labelWidth + 2;
                fieldWidth -= labelWidth + 2;
            } else {
                if ((this.style & 8) != 0) {
                    labelX += fieldWidth - labelWidth;
                }

                TextLine.drawTextRun(graphics,
						this.labelText,
						0,
						this.labelText.length(),
						labelWidth,
						labelX,
						y,
						labelColor,
						-1,
						-1,
						-1,
						this.style);
                y += textHeight;
            }
        }

        // A focused field uses the theme's focus colours, falling back to the inner border colour
        // when the focused background is negative.
        if (focused) {
            StreamUtil.drawBox(graphics, x, y, fieldWidth, fieldHeight, ColorTheme.inputBgFocused, ColorTheme.inputBorderFocused, ColorTheme.inputBorderInnerFocused,
				(ColorTheme.inputBgFocused >= 0) ? ColorTheme.inputBgFocused : ColorTheme.inputBorderInnerFocused);
        } else {
            int fillColor;
            if (this.background >= 0) {
                fillColor = this.background;
            } else {
                fillColor = this.isPassword() ? ColorTheme.inputBgReadOnly : 16777215;
            }

            StreamUtil.drawBox(graphics, x, y, fieldWidth, fieldHeight, fillColor, 13421772, ColorTheme.inputBorderInner, 16777215);
        }

        // Bounds are recorded only while the field is not selected, shifted by the screen
        // manager's x offset when this screen is current.
        if (MORANGE.phone != null && !this.isSelected()) {
            int offset = (this.screen != null && this.screen.isCurrent()) ? Screen.manager.xOffset : 0;
            this.bounds[0] = x + offset;
            this.bounds[1] = y;
            this.bounds[2] = fieldWidth;
            this.bounds[3] = fieldHeight;
        }

        // An empty value shows the hint instead, drawn in the hint font at the x position where
        // the hint block was laid out.
        if (!StringUtil.isEmpty(this.value)) {
            this.valueField.paint(graphics, offsetX, y, clipBottom, 0, focused);
        } else {
            String hint = this.hint;

            if (!StringUtil.isEmpty(hint)) {
                graphics.setFont(Icons.hintFont);
                graphics.setColor(13421772);
                graphics.drawString(hint, offsetX + this.hintField.startX, y + Icons.textOffsetY, 0);
            }
        }
    }

	private boolean isSelected() {
		return (this.state & 2) != 0;
	}

	public final void fireUrlAction() {
		// Without a phone the editor opens on every activation, and with one it opens only once
		// the field is selected. The title falls back to the hint through orDefault.
		if ((MORANGE.phone == null) || this.isSelected()) {
			new ChatTextBox(StringUtil.orDefault(this.editTitle, this.hint), this.value, this.maxLength, this.flags).setExtras(this.canSubmit()).setCallback(this);
		}
	}


	public final void put(String val, Object label) {
		// An unchanged value skips the update and relayout, and only a selected field still
		// notifies the screen. A changed value is stored, truncated and masked by setValue, then
		// the screen is relaid out and notified.
		if (StringUtil.isEmpty(val) == StringUtil.isEmpty(this.value) && StringUtil.equal(val, this.value)) {
			if (this.isSelected()) {
				this.screen.notifyInputFinished(this);
			}
			return;
		}
		this.setValue(val);
		this.screen.relayout();
		this.screen.notifyInputFinished(this);
	}

	public final void takeFocus() {
		this.screen.setFocusedItem(this);
	}

	public final PageItem createInstance(String key) {
		// Copies state, flags, label, limits, value and colours onto a fresh field, and the key
		// argument is not used. maxLength is copied after the constructor has applied its default
		// of 4096, so the source's limit wins.
		TextField copy = new TextField(this.screen, null, null, null, 0, 0, false, 0);
		copy.state = this.state;
		copy.background = this.background;
		copy.flags = this.flags;
		copy.editTitle = this.editTitle;
		copy.height = this.height;
		copy.labelText = this.labelText;
		copy.foreground = this.foreground;
		copy.inline = this.inline;
		copy.maxLength = this.maxLength;
		copy.labelWidth = this.labelWidth;
		copy.lineCount = this.lineCount;
		copy.value = this.value;
		copy.valueField.setText(this.valueField.text);
		copy.width = this.width;
		copy.hint = this.hint;
		copy.gradientStart = this.gradientStart;
		copy.gradientEnd = this.gradientEnd;
		return copy;
	}

	public final String getStringProperty(String key) {
		return StringUtil.equalsIgnoreCase("textOnEmpty", key, true) ? this.hint : super.getStringProperty(key);
	}

	public final void setStringProperty(String key, String value) {
		if (StringUtil.equalsIgnoreCase("value", key, true)) {
			this.setValue(value);
		} else if (StringUtil.equalsIgnoreCase("textOnEmpty", key, true)) {
			this.setHint(value);
			ItemListScreen.refresh();
		} else if (StringUtil.equalsIgnoreCase("bgGradientStart", key, true)) {
			// Gradient colours are parsed as hex, with the current value passed as the fallback
			// argument; for example, ff8000 gives 0xff8000.
			this.gradientStart = StringUtil.parseInt(value, 16, this.gradientStart);
			ItemListScreen.refresh();
		} else if (StringUtil.equalsIgnoreCase("bgGradientEnd", key, true)) {
			this.gradientEnd = StringUtil.parseInt(value, 16, this.gradientEnd);
			ItemListScreen.refresh();
		} else {
			super.setStringProperty(key, value);
		}
	}

	public final void setIntProperty(String key, int value) {
		if (StringUtil.equalsIgnoreCase("maxLength", key, true)) {
			this.setMaxLength(value);
			// Lowering the limit also cuts an existing longer value, for example from 10
			// characters down to 4, before the relayout.
			String current = this.getText();
			if (current.length() > this.maxLength) {
				this.setValue(current.substring(0, this.maxLength));
			}

			this.screen.relayout();
		} else {
			super.setIntProperty(key, value);
		}

	}

	public final int getIntProperty(String key) {
		return StringUtil.equalsIgnoreCase("maxLength", key, true) ? this.maxLength : super.getIntProperty(key);
	}

	public TextField(ItemListScreen form, InputStream stream) throws IOException {
		this(form, null, null, null, 0, 0, false, 0);
		super.removeStyle(PageItem.rtlStyleBit);
		StreamUtil.readInto(stream, this);
		// Re-applying the value after every property has been read enforces the final maxLength
		// and mask flag, even when the value arrived before them.
		this.setValue(this.getText());
	}

	public final void readProperty(byte key, byte[] data) throws IOException {
		switch (key) {
			case 1:
				setCaption(StringUtil.fromBytes(data));
				break;
			case 2:
				setValue(StringUtil.fromBytes(data));
				break;
			case 3:
				setLabelText(StringUtil.fromBytes(data));
				break;
			case 4:
				setEditTitle(StringUtil.fromBytes(data));
				break;
			case 5:
				setMaxLength(StreamUtil.readInt(data));
				break;
			case 6:
				this.flags = StreamUtil.readInt(data);
				break;
			case 7:
				labelWidth = StreamUtil.readInt(data);
				break;
			case 8:
				// Inline layout depends on labelWidth, so key 7 must come before key 8 for the
				// stream's width to count; null data, or a first byte other than 1, means not
				// inline.
				setInline(data != null && data[0] == 1);
				break;
			case 9:
				if (data != null && data.length > 0) {
					// The line count is the first byte, read as signed, and missing data resets it
					// to 0.
					lineCount = data[0];
				} else {
					lineCount = 0;
				}
				break;
			case 10:
				foreground = StreamUtil.readInt(data);
				break;
			case 11:
				background = StreamUtil.readInt(data);
				break;
			case 12:
				valueField.fontColor = StreamUtil.readInt(data);
				break;
			case 13:
				state = StreamUtil.readInt(data);
				break;
			case 14:
				this.hint = StringUtil.fromBytes(data);
				break;
			case 15:
				this.gradientStart = StreamUtil.readInt(data);
				break;
			case 16:
				this.gradientEnd = StreamUtil.readInt(data);
				break;
			default:
				super.readProperty(key, data);
		}

	}
}
