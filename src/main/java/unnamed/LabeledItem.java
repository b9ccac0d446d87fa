/*
 * A list row built from overridable getText, getImage and isWrapped. For a plain row, updateText
 * puts the second line straight into the full text. For a wrapped row or one with an image,
 * buildSubItems turns the image and the second line into sub items. Rows sort by getSortOrder and
 * match searches against their lines. Typed values are delegated to a ValueStore whose slot counts
 * subclasses can override.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class LabeledItem extends RowItem implements ValueSlotCounts, Sortable
{
	public ValueStore valueStore = new ValueStore(this);
	
	public boolean hasUrl() { return true; }
	
	public String getText(int line) { return ""; }
	
	public Image getImage() { return null; }
	public boolean isWrapped() { return false; }
	
	public final void updateText()
	{
		setFirstLineText(getText(0));
		
		// The second line goes into the full text only when buildSubItems will not place it in sub
		// items. The two methods test the same condition.
		setFullText((isWrapped() || getImage() != null) ? null : getText(1));
		
		super.setRightImage(getRightImage());
	}
	
	// builds the image and the second line as sub items
	public final void buildSubItems()
	{
		// This must stay the same test as in updateText, or the second line can end up in both
		// places or in neither.
		if (isWrapped() || getImage() != null)
		{
			Vector subItems = new Vector();
			
			Image image = getImage();
			if (image != null)
			{
				ImageItem imageItem = new ImageItem(screen, image, 1);
				imageItem.style = 1 | PageItem.rtlStyleBit;
				imageItem.setAutoBreak(false);
				imageItem.noBorder = true;
				subItems.addElement(imageItem);
			}
			
			String text = getText(1);
			if (!StringUtil.isEmpty(text))
			{
				if (isWrapped())
				{
					int endIndex	= text.length();
					int startIndex	= 0;
					// Bold and italic are cleared, so wrapped second-line text keeps only the
					// other style bits.
					int fontStyle	= secondLineField.style & ~(Font.STYLE_BOLD | Font.STYLE_ITALIC);
					
					Smiley.splitIntoItems(screen, subItems, text, startIndex, endIndex, fontStyle,
						secondLineField.fontColor, secondLineField.backgroundColor,
						secondLineField.getUrl(), true, secondLineField);
				}
				else
				{
					TextBlock item = new TextBlock(screen, text);
					// Unwrapped second-line text becomes a single gray (0x808080) TextBlock next
					// to the image.
					configureField(item, 0x808080, ColorTheme.blockSecondLineFocusText, secondLineField.style, true);
					
					subItems.addElement(item);
				}
			}
			
			super.setSubItems(subItems);
		}
		else
		{
			// Rows with no wrapping and no image drop any earlier sub items.
			super.setSubItems((Vector) null);
		}
	}
	
	public int getSortOrder() { return 0; }
	
	public int compareForSort(Sortable other)
	{
		// Any Sortable that is not a LabeledItem gives a positive result.
		if (!(other instanceof LabeledItem))
		{
			return 1;
		}
		
		LabeledItem another = (LabeledItem) other;
		// The difference of sort orders works as the result, e.g. order 2 against 5 gives -3, so
		// this row comes first.
		return getSortOrder() - another.getSortOrder();
	}
	
	public boolean equals2(Object object)
	{
		return this == object;
	}
	
	public final boolean matchesQuery(ListState query, boolean relative)
	{
		// The first line counts only when maxLines is at least 1, and the second only when it is
		// at least 2. The full text is always checked.
		return	(getMaxLines() >= 1 && ListState.matchesQuery(query, getText(0), relative)) ||
			(getMaxLines() >= 2 && ListState.matchesQuery(query, getText(1), relative)) ||
			ListState.matchesQuery(query, getFullText(), relative);
	}
	
	public boolean matches(ListState searchQuery)
	{
		return matchesQuery(searchQuery, false);
	}
	
	public LabeledItem(final ItemListScreen screen)
	{
		super(screen);
		
		super.setIntProperty("xMargin", 0);
		super.setIntProperty("maxLines", getMaxLines());
	}
	
	/**
	 * These counts are zero here. Subclasses may override all but longSlotCount, which is final.
	 */
	public byte stringSlotCount() { return 0; }
	public byte intSlotCount() { return 0; }
	public final byte longSlotCount() { return 0; }
	public byte byteSlotCount() { return 0; }
	public byte boolSlotCount() { return 0; }
	public byte objectSlotCount() { return 0; }
	public final void copyFrom(LabeledItem another) { valueStore.copyFrom(another.valueStore); }
	public final void mergeFrom(LabeledItem another) { valueStore.mergeFrom(another.valueStore); }
	
	public final String getString(byte name) { return valueStore.getString(name); }
	public final void setString(byte name, String value) { valueStore.setString(name, value); }
	
	public final int getInt(byte name) { return valueStore.getInt(name); }
	public final void setInt(byte name, int value) { valueStore.setInt(name, value); }
	
	public final byte getByte(byte name) { return valueStore.getByte(name); }
	public final void setByte(byte name, byte value) { valueStore.setByte(name, value); }
	
	public final boolean getBool(byte name) { return valueStore.getBool(name); }
	public final void setBool(byte name, boolean value) { valueStore.setBool(name, value); }
	
	public final Object getObject(byte name) { return valueStore.getObject(name); }
	public final void setObject(byte name, Object value) { valueStore.setObject(name, value); }
}
