package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class LabeledItem extends ListRow2 implements ValueSlotCounts, Sortable
{
	public ValueStore attributes3 = new ValueStore(this);
	
	public boolean hasUrl() { return true; }
	
	public String getText(int line) { return ""; }
	
	public Image getImage() { return null; }
	public boolean isWrapped() { return false; }
	
	public final void updateText()
	{
		setFirstLineText(getText(0));
		
		setFullText((isWrapped() || getImage() != null) ? null : getText(1));
		
		super.setRightImage(getRightImage());
	}
	
	// builds the image and the second line as sub items
	public final void hasChildContent()
	{
		if (isWrapped() || getImage() != null)
		{
			Vector subItems = new Vector();
			
			Image image = getImage();
			if (image != null)
			{
				ImageItem imageItem = new ImageItem(screen, image, 1);
				((FormItem2) imageItem).style = 1 | FormItem2.rtlStyleBit;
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
					int fontStyle	= ((FormItem2) secondLineField).style & ~(Font.STYLE_BOLD | Font.STYLE_ITALIC);
					
					Smiley.splitIntoItems(screen, subItems, text, startIndex, endIndex, fontStyle,
						secondLineField.fontColor, secondLineField.backgroundColor,
						secondLineField.getUrl(), true, secondLineField);
				}
				else
				{
					TextBlock item = new TextBlock(screen, text);
					configureField(item, 0x808080, ColorTheme.blockSecondLineFocusText, ((FormItem2) secondLineField).style, true);
					
					subItems.addElement(item);
				}
			}
			
			super.setSubItems(subItems);
		}
		else
		{
			super.setSubItems((Vector) null);
		}
	}
	
	public int resolveRightImage() { return 0; }
	
	public int compareForSort(Sortable highlightable)
	{
		if (!(highlightable instanceof LabeledItem))
		{
			return 1;
		}
		
		LabeledItem another = (LabeledItem) highlightable;
		return resolveRightImage() - another.resolveRightImage();
	}
	
	public boolean equals2(Object object)
	{
		return this == object;
	}
	
	public final boolean matchesQuery(ListState query, boolean relative)
	{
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
	
	public byte stringSlotCount() { return 0; }
	public byte intSlotCount() { return 0; }
	public final byte longSlotCount() { return 0; }
	public byte byteSlotCount() { return 0; }
	public byte boolSlotCount() { return 0; }
	public byte objectSlotCount() { return 0; }
	public final void copyFrom(LabeledItem another) { attributes3.copyFrom(another.attributes3); }
	public final void mergeFrom(LabeledItem another) { attributes3.mergeFrom(another.attributes3); }
	
	public final String getString(byte name) { return attributes3.getString(name); }
	public final void setString(byte name, String value) { attributes3.setString(name, value); }
	
	public final int getInt(byte name) { return attributes3.getInt(name); }
	public final void setInt(byte name, int value) { attributes3.setInt(name, value); }
	
	public final byte getByte(byte name) { return attributes3.getByte(name); }
	public final void setByte(byte name, byte value) { attributes3.setByte(name, value); }
	
	public final boolean getBool(byte name) { return attributes3.getBool(name); }
	public final void setBool(byte name, boolean value) { attributes3.setBool(name, value); }
	
	public final Object getObject(byte name) { return attributes3.getObject(name); }
	public final void setObject(byte name, Object value) { attributes3.setObject(name, value); }
}
