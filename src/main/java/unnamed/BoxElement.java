package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;

public final class BoxElement extends PageItem implements AttributeHandler
{
	private short width;
	private byte pWidth;
	private byte flags;
	
	public int lineIndex = 0;
	
	public boolean measured = false;
	
	/**
	 * Sets position of the item and resolves its width.
	 *
	 * @param	lineMetrics	receives the position of the item
	 */
	public final void layoutContent(Font font, short hPos, int vPos, short lineHeight, int baseline, short maxWidth, int[] lineMetrics)
	{
		this.startX = hPos;
		this.startY = vPos;
		
		lineMetrics[0] = hPos;
		lineMetrics[1] = vPos;
		lineMetrics[2] = vPos;
		
		// resolve the width
		if (pWidth > 0)
		{
			width = (short) ((maxWidth * pWidth) / 100);	// percents
		}
		else if (width == 0)
		{
			width = (short) (maxWidth - startX);	// to the right border
		}
	}
	
	public BoxElement(ItemListScreen screen) { super(screen, 0); }
	
	public final int getWidth() { return width; }
	
	/** A spacer takes focus only as a link (chat bubbles sit between spacers). */
	public boolean isFocusable() { return hasUrl(); }
	
	public final void setLineIndex(int lineIndex)
	{
		this.lineIndex = lineIndex;
		this.measured = false;
	}
	
	public final BoxElement setWidth(int width)
	{
		this.width = (short) width;
		return this;
	}
	
	public final BoxElement setPWidth(int pWidth)
	{
		this.pWidth = (byte) pWidth;
		return this;
	}
	
	public final boolean isFlagSet()
	{
		return ((flags & 1) != 0) ? true : false;
	}
	
	public final BoxElement setFlag(boolean isFlagSet)
	{
		this.flags = (byte) (isFlagSet ? (flags | 1) : (flags & ~1));
		return this;
	}
	
	public final int getIntProperty(String name)
	{
		if (StringUtil.equalsIgnoreCase("width", name, true))
		{
			return width;
		}
		else if (StringUtil.equalsIgnoreCase("pWidth", name, true))
		{
			return pWidth;
		}
		else
		{
			return super.getIntProperty(name);
		}
	}
	
	public final void setIntProperty(String name, int value)
	{
		if (StringUtil.equalsIgnoreCase("width", name, true))
		{
			setWidth(value);
			screen.refresh();
		}
		else if (StringUtil.equalsIgnoreCase("pWidth", name, true))
		{
			setPWidth(value);
			screen.refresh();
		}
		else
		{
			super.setIntProperty(name, value);
		}
	}
	
	/** Returns a copy of this element. */
	public final PageItem createInstance(String path)
	{
		BoxElement copy = new BoxElement(screen);
		
		// copy the properties of the element
		copy.flags = this.flags;
		copy.lineIndex = this.lineIndex;
		copy.pWidth = this.pWidth;
		copy.width = this.width;
		
		return copy;
	}
	
	/**
	 * Creates a box element from a serialized data stream.
	 * 
	 * @param form form the element belongs to
	 *
	 * @param source the data stream to read
	 */
	public BoxElement(ItemListScreen form, InputStream source) throws IOException
	{
		this(form);
		
		super.removeStyle(PageItem.rtlStyleBit);
		
		StreamUtil.readInto(source, this);
		
		if (isFlagSet())
		{
			super.addStyle(Font.STYLE_ITALIC);
		}
	}
	
	public final void readProperty(byte name, byte[] bytes) throws IOException
	{
		switch (name)
		{
			case 1:
			{
				setWidth(StreamUtil.readInt(bytes));
				break;
			}
			case 2:
			{
				setPWidth(bytes[0]);
				break;
			}
			case 3:
			{
				this.flags = bytes[0];
				break;
			}
			default:
			{
				super.readProperty(name, bytes);
				break;
			}
		}
	}
}
