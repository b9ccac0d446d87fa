package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;

public final class BoxElement extends PageItem implements AttributeHandler
{
	private short width;
	private byte percentWidth;
	private byte flags;
	
	public int columnsBottom = 0;
	
	public boolean measured = false;
	
	/**
	 * Sets position of the item and resolves its width.
	 *
	 * @param	result	receives the position of the item
	 */
	public final void layoutContent(Font font, short x, int y, short leftEdge, int bottom, short maxWidth, int[] result)
	{
		this.startX = x;
		this.startY = y;
		
		// result holds x, then y twice.
		result[0] = x;
		result[1] = y;
		result[2] = y;
		
		// resolve the width
		if (percentWidth > 0)
		{
			// Percent width takes precedence over a set width and is recomputed on every layout.
			// For example, maxWidth 240 at 50 percent gives 120.
			width = (short) ((maxWidth * percentWidth) / 100);	// percents
		}
		else if (width == 0)
		{
			// The computed width is stored, so after the first layout width is no longer 0. Later
			// layouts keep it even if x or maxWidth change. For example, maxWidth 240 at x 40
			// gives 200.
			width = (short) (maxWidth - startX);	// to the right border
		}
	}
	
	public BoxElement(ItemListScreen screen) { super(screen, 0); }
	
	public final int getWidth() { return width; }
	
	/** A spacer takes focus only as a link (chat bubbles sit between spacers). */
	public boolean isFocusable() { return hasUrl(); }
	
	public final void setColumnsBottom(int columnsBottom)
	{
		this.columnsBottom = columnsBottom;
		// A new bottom invalidates the earlier measurement.
		this.measured = false;
	}
	
	public final BoxElement setWidth(int width)
	{
		this.width = (short) width;
		return this;
	}
	
	public final BoxElement setPercentWidth(int percentWidth)
	{
		this.percentWidth = (byte) percentWidth;
		return this;
	}
	
	public final boolean endsColumns()
	{
		return (flags & 1) != 0;
	}
	
	public final BoxElement setEndsColumns(boolean endsColumns)
	{
		// Bit 1 of flags marks the end of columns; the other bits are kept.
		this.flags = (byte) (endsColumns ? (flags | 1) : (flags & ~1));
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
			return percentWidth;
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
			setPercentWidth(value);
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
		// Only the fields declared here are copied. Path is not used, and measured starts false on
		// the copy.
		BoxElement copy = new BoxElement(screen);
		
		// copy the properties of the element
		copy.flags = this.flags;
		copy.columnsBottom = this.columnsBottom;
		copy.percentWidth = this.percentWidth;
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
		
		// Checked only after the whole stream is read, because tag 3 replaces all flags at once.
		if (endsColumns())
		{
			super.addStyle(2);
		}
	}
	
	public final void readProperty(byte tag, byte[] data) throws IOException
	{
		switch (tag)
		{
			case 1:
			{
				setWidth(StreamUtil.readInt(data));
				break;
			}
			case 2:
			{
				setPercentWidth(data[0]);
				break;
			}
			case 3:
			{
				this.flags = data[0];
				break;
			}
			default:
			{
				super.readProperty(tag, data);
				break;
			}
		}
	}
}
