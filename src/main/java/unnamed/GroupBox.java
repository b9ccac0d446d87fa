/*
 * Lays out and paints a collapsible group frame with an optional title bar inside an
 * ItemListScreen page. The open state is held only in which shared static icon the item holds:
 * closedIcon, openIcon, or noIcon when the title has no toggle. Property reads and writes come in
 * by name through the get/set property methods, or by numeric id through readProperty while the
 * stream constructor loads the item. Most setters refresh the screen after changing a field. A
 * colour of -1 means the ColorTheme default is used at paint time.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GroupBox extends PageItem implements AttributeHandler {
	public String title;
	public byte type;
	public Image icon;
	public byte titleAlign;
	public int openHeight;
	public int groupAttributes;
	public byte xMargin = 5;
	public int gap = 4;
	private int endY = 0;
	public int bgImageX = -1;
	public int bgImageY = -1;
	private int bgColor;
	private int titleBgColor;
	private int titleColor;
	public int borderColor;
	private static final Image closedIcon;
	private static final Image openIcon;
	private static final Image noIcon;

	/**
	 * groupAttributes bit 2 marks an image grid, bit 4 fitting to image width, and bit 8 a hidden
	 * frame.
	 */
	public final boolean isImageGrid() {
		return (this.groupAttributes & 2) != 0;
	}

	public final boolean fitsImageWidth() {
		return (this.groupAttributes & 4) != 0;
	}

	private boolean hidesFrame() {
		return (this.groupAttributes & 8) != 0;
	}

	public final GroupBox setAttributes(int attributes) {
		this.groupAttributes = attributes;
		return this;
	}

	/**
	 * result receives the left edge, then two y values that the caller continues layout from.
	 */
	public final void layoutContent(Font font, short x, int y, short leftEdge, int bottom, short width, int[] result) {
		// Type 2 takes no width and spans from its start to the given bottom, so getHeight returns
		// bottom minus startY.
		if(this.type == 2) {
			this.startX = x;
			result[0] = leftEdge;
			this.startY = y + (this.hidesFrame()?0:2);
			result[1] = bottom;
			result[2] = bottom;
			this.endY = bottom;
			this.layoutWidth = 0;
		} else {
			// Example: width 100 with xMargin 5 gives layoutWidth 90 and startX of x plus 5.
			this.layoutWidth = (short)(width - 2 * this.xMargin);
			this.startX = (short)(x + this.xMargin);
			this.startY = y + this.gap;
			result[0] = leftEdge;
			// With the frame shown, the next row starts below the visible height plus a 2 pixel
			// border.
			result[1] = this.startY + (this.hidesFrame()?0:this.getVisibleHeight() + 2);
			result[2] = result[1];
		}
	}

	public final int getIndent() {
		return 4 + this.xMargin;
	}

	public final boolean isExpanded() {
		// noIcon counts as expanded, so a group without a toggle always shows its body.
		return this.icon == openIcon || this.icon == noIcon;
	}

	public final int getHeight() {
		// A non-type-2 group with an empty title has zero height; otherwise it is as tall as the
		// taller of the icon and the font.
		return this.type == 2?this.endY - this.startY:(StringUtil.isEmpty(this.title)?0:Math.max(this.icon.getHeight(), Icons.font.getHeight()));
	}

	public final int getWidth() {
		return this.type == 2?0:this.layoutWidth;
	}

	public final boolean hasUrl() {
		// Only type 1 groups with a toggle icon and a visible frame respond as links.
		return this.type == 1 && this.icon != noIcon && !this.hidesFrame();
	}

	public final void fireUrlAction() {
		if(this.icon != noIcon) {
			// Switches between the open and closed icons; a noIcon group is left unchanged.
			this.icon = this.icon == closedIcon?openIcon:closedIcon;
			this.screen.notifyStateChange(this);
			this.screen.refresh();
		}
	}

	/**
	 * true selects noIcon and false selects openIcon, so isExpanded returns true either way.
	 */
	public final GroupBox setClosedState(boolean closed) {
		this.icon = closed?noIcon:openIcon;
		this.screen.notifyStateChange(this);
		this.screen.refresh();
		return this;
	}

	public final String getStringProperty(String name) {
		return StringUtil.equalsIgnoreCase("title", name, true)?this.title:super.getStringProperty(name);
	}

	public final void setStringProperty(String name, String value) {
		if(StringUtil.equalsIgnoreCase("title", name, true)) {
			this.title = value;
			this.screen.refresh();
		} else if(StringUtil.equalsIgnoreCase("bgColor", name, true)) {
			// Colours are parsed as hex, and the current value is kept when parsing fails.
			this.bgColor = StringUtil.parseInt(value, 16, this.bgColor);
			this.screen.refresh();
		} else if(StringUtil.equalsIgnoreCase("titleBgColor", name, true)) {
			this.titleBgColor = StringUtil.parseInt(value, 16, this.titleBgColor);
			this.screen.refresh();
		} else if(StringUtil.equalsIgnoreCase("titleColor", name, true)) {
			this.titleColor = StringUtil.parseInt(value, 16, this.titleColor);
			this.screen.refresh();
		} else if(StringUtil.equalsIgnoreCase("borderColor", name, true)) {
			this.borderColor = StringUtil.parseInt(value, 16, this.borderColor);
			this.screen.refresh();
		} else {
			super.setStringProperty(name, value);
		}

	}

	public final int getIntProperty(String name) {
		if(StringUtil.equalsIgnoreCase("type", name, true)) {
			return this.type;
		} else if(StringUtil.equalsIgnoreCase("isOpen", name, true)) {
			// Maps the icon to 0 for closed, 1 for open and 2 for no toggle, the same coding that
			// setOpenState reads.
			return this.icon == closedIcon?0:(this.icon == openIcon?1:2);
		} else if(StringUtil.equalsIgnoreCase("attributes", name, true)) {
			return this.groupAttributes;
		} else if(StringUtil.equalsIgnoreCase("xMargin", name, true)) {
			return this.xMargin;
		} else {
			return super.getIntProperty(name);
		}
	}

	public final void setIntProperty(String name, int value) {
		if(StringUtil.equalsIgnoreCase("type", name, true)) {
			this.type = (byte)value;
		} else if(StringUtil.equalsIgnoreCase("isOpen", name, true)) {
			this.setOpenState((byte)value);
			this.screen.refresh();
		} else if(StringUtil.equalsIgnoreCase("attributes", name, true)) {
			this.groupAttributes = value;
			this.screen.refresh();
		} else if(StringUtil.equalsIgnoreCase("xMargin", name, true)) {
			this.xMargin = (byte)value;
			this.screen.refresh();
		} else {
			super.setIntProperty(name, value);
		}
	}
   
	public final void paintContent(Graphics g, int xo, int yo, int w, int rowTop, boolean focused) {
		if(this.type == 2) {
			return;
		}

		int y;
		int x;
		y = yo + rowTop;
		x = xo + this.startX;
		int width = this.layoutWidth;
		String s = this.title;
		int txtColor = focused ? ColorTheme.focusedText : this.titleColor < 0 ? ColorTheme.groupTitleText : this.titleColor;
		int titleHeight = StringUtil.isEmpty(s) ? 0 : 2 + Icons.font.getHeight();
		boolean hasTitle = !StringUtil.isEmpty(s);
		int borderColor = this.borderColor < 0 ? ColorTheme.groupBorder : this.borderColor;

		// With the frame hidden, neither the background nor the title is drawn.
		if(!this.hidesFrame()) {
			if(this.isExpanded()) {
				// The box spans openHeight, the full expanded height, rather than just the title
				// row.
				int height = (this.isExpanded() ? this.openHeight : this.getHeight()) - (hasTitle ? 0 : titleHeight);
				int y2 = y + (hasTitle ? 0 : titleHeight);

				// The background and border are skipped while focused; only the focus-coloured
				// title bar is drawn then.
				if(!focused) {
					if(this.bgImageX >= 0 && this.bgImageY >= 0) {
						GradientCache.drawGradient(g, x, y2, width, height, this.bgImageX, this.bgImageY, false);
					} else {
						g.setColor(this.bgColor < 0 ? ColorTheme.groupBackground : this.bgColor);
						g.fillRect(x, y2, width, height);
					}

					g.setColor(borderColor);
					g.drawRect(x, y2, width, height);
				}
			}

			if(hasTitle) {
				// The borderColor local is reused here to hold the title background colour.
				borderColor = this.titleBgColor < 0 ? ColorTheme.groupTitleBackground : this.titleBgColor;

				if(focused) {
					// 16777215 is 0xFFFFFF, white text on the focus gradient.
					txtColor = 16777215;
					GradientCache.drawGradient(g, x, y, width, titleHeight, ColorTheme.focusedStart, ColorTheme.focusedEnd, false);
					g.setColor(ColorTheme.focusedTop);
					g.drawLine(x, y, x + width - 1, y);
				} else {
					GradientCache.drawGradient(g, x, y, width, titleHeight, borderColor);
				}

				if(this.icon != noIcon) {
					// Right-aligns the toggle icon 4 pixels from the edge and centres it
					// vertically in the title bar.
					g.drawImage(this.icon,x + width - this.icon.getWidth() - 4,y + (titleHeight - this.icon.getHeight()) / 2,Graphics.TOP|Graphics.LEFT);
				}
			}

			y += (titleHeight - Icons.font.getHeight()) / 2;
			x += 4;
			// Narrows the text area so the title does not run under the icon.
			width = width - (this.icon == noIcon ? 0 : this.icon.getWidth()) - 4;
			g.setFont(Icons.font);
			int textAnchor = 0;
			int anchorValue;
			// 8 and 4 are the Graphics RIGHT and LEFT anchors; any other titleAlign passes anchor
			// 0.
			if(this.titleAlign == 2) {
				anchorValue = 8;
				textAnchor = anchorValue;
			} else if(this.titleAlign == 1) {
				anchorValue = 4;
				textAnchor = anchorValue;
			}  
			g.setColor(txtColor);
			StringUtil.drawString(s, 0, s.length(), width, g, x, y, textAnchor);
		}

	}

	/**
	 * Builds a fresh item on the same screen with this item's style, title, state and heights;
	 * bgImageX, bgImageY and gap keep their defaults.
	 */
	public final PageItem createInstance(String name) {
		GroupBox item = new GroupBox(this.screen, "", -1, true, (byte)1);
		item.groupAttributes = this.groupAttributes;
		item.bgColor = this.bgColor;
		item.borderColor = this.borderColor;
		item.endY = this.endY;
		item.openHeight = this.openHeight;
		item.icon = this.icon;
		item.title = this.title;
		item.titleAlign = this.titleAlign;
		item.titleBgColor = this.titleBgColor;
		item.titleColor = this.titleColor;
		item.type = this.type;
		item.xMargin = this.xMargin;
		return item;
	}

	private void setOpenState(byte state) {
		this.icon = state == 0?closedIcon:(state == 1?openIcon:noIcon);
	}

	public GroupBox(ItemListScreen screen, String title, int bgColor, boolean open, byte type) {
		super(screen, 3);
		// All four colours start at -1, and bgColor is then taken from the argument.
		this.bgColor = this.titleBgColor = this.titleColor = this.borderColor = -1;
		this.title = title;
		this.bgColor = bgColor;
		this.icon = open?openIcon:closedIcon;
		this.type = type;
		this.openHeight = 0;
	}

	/**
	 * Starts as an open type 1 group, clears the rtl style bit, then applies the properties read
	 * from the stream.
	 */
	public GroupBox(ItemListScreen screen, InputStream in) throws IOException {
		this(screen, "", -1, true, (byte)1);
		super.removeStyle(rtlStyleBit);
		StreamUtil.readInto(in, this);
		// An untitled group gets no toggle and so stays expanded.
		if(StringUtil.isEmpty(this.title)) {
			this.icon = noIcon;
		}

	}

	/**
	 * Ids 1, 5, 7, 8 and 9 are read as ints, 2, 3, 6 and 10 from the first byte, and 4 as a
	 * string; other ids go to the superclass.
	 */
	public final void readProperty(byte id, byte[] data) throws IOException {
		switch(id) {
		case 1:
			this.bgColor = StreamUtil.readInt(data);
			break;
		case 2:
			this.setOpenState(data[0]);
			break;
		case 3:
			this.type = data[0];
			break;
		case 4:
			this.title = StringUtil.fromBytes(data);
			break;
		case 5:
			this.groupAttributes = StreamUtil.readInt(data);
			break;
		case 6:
			this.titleAlign = data[0];
			break;
		case 7:
			this.titleBgColor = StreamUtil.readInt(data);
			break;
		case 8:
			this.titleColor = StreamUtil.readInt(data);
			break;
		case 9:
			this.borderColor = StreamUtil.readInt(data);
			break;
		case 10:
			this.xMargin = data[0];
			break;
		default:
			super.readProperty(id, data);
		}

	}

	static {
		// Loaded once so that every instance shares the same icon objects, which the identity
		// comparisons above rely on.
		closedIcon = Icons.get(Icons.CLOSED_ID);
		openIcon = Icons.get(Icons.OPEN_ID);
		noIcon = Icons.blank;
	}
}
