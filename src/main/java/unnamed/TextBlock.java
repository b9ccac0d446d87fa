package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextBlock extends FormItem2 implements AttributeHandler
{
    public String text;
    public int fontColor;
    public int selectedColor;
    public int backgroundColor;
    public Vector lines;
    public short textHeight;
    private short wrapWidth2;
    private short wrapHeight;
    private String confirmText;
    public boolean boxed;
    private boolean wordWrap;
    private short textWidth;
    private static final int marginY;
    private boolean hasBreak;
    
    static {
        marginY = StringUtil.parseInt(MORANGE.instance.getPropertyOrDefault("MoTextMarginY", "0"), 10, 0);
        
    }
    
    private TextBlock(final ItemListScreen itemListScreen, final String s, final int n, final int n2, final int n3, final int fontColor, final int selectedColor, final int backgroundColor, final String anchorUrl, final boolean b) {
        super(itemListScreen, n3, b);
        this.fontColor = -1;
        this.selectedColor = -1;
        this.backgroundColor = -1;
        this.boxed = false;
        this.wordWrap = false;
        this.hasBreak = false;
        this.initText(s, (short)n, (short)n2);
        this.fontColor = fontColor;
        this.selectedColor = selectedColor;
        this.backgroundColor = backgroundColor;
        this.setUrl(anchorUrl);
    }
    
    public TextBlock(final ItemListScreen itemListScreen, final String s, final int n, final int n2, final int n3, final int n4, final int n5, final String s2, final boolean b) {
        this(itemListScreen, s, n, n2, n3, n4, -1, n5, s2, b);
    }
    
    private TextBlock(final ItemListScreen itemListScreen, final String s, final int n, final int n2, final int n3, final int n4, final int n5, final String s2) {
        this(itemListScreen, s, n, n2, n3, n4, n5, s2, true);
    }
    
    public TextBlock(final ItemListScreen itemListScreen, final String s, final int n, final int n2, final int n3, final String s2) {
        this(itemListScreen, s, -1, -1, n, n2, n3, s2);
    }
    
    public TextBlock(final ItemListScreen itemListScreen, final String s, final int n, final int n2, final int n3) {
        this(itemListScreen, s, n, n2, n3, null);
    }
    
    public TextBlock(final ItemListScreen itemListScreen, final String s, final int n) {
        this(itemListScreen, s, n, -1, -1);
    }
    
    public TextBlock(final ItemListScreen itemListScreen, final String s) {
        this(itemListScreen, s, -1, -1);
    }
    
    public TextBlock(final ItemListScreen itemListScreen, final String s, final int n, final int n2) {
        this(itemListScreen, s, n, n2, 3, -1, -1, null);
    }
    
    public final TextBlock setWordWrap(final boolean wordWrap) {
        this.wordWrap = wordWrap;
        return this;
    }
    
    public final int getLineCount() {
        if (this.lines == null) {
            return 0;
        }
        return this.lines.size();
    }
    
    private TextBlock setConfirmText(final String confirmText) {
        this.confirmText = confirmText;
        return this;
    }
    
    public final void setText(final String s) {
        this.initText(s, (short)(-1), (short)(-1));
    }
    
    private synchronized void initText(final String text, final short wrapWidth2, final short wrapHeight) {
        this.text = StringUtil.orEmpty(text);
        this.lines = null;
        this.textHeight = 0;
        this.wrapWidth2 = wrapWidth2;
        this.wrapHeight = wrapHeight;
    }
    
    @Override
    public final void onLayoutChanged() {
        this.lines = null;
    }
    
    @Override
    public final int getWidth2() {
        final Vector lines;
        if ((lines = this.lines) != null && !lines.isEmpty()) {
            return ((TextRect)lines.firstElement()).top;
        }
        return 0;
    }
    
    @Override
    public final void layoutContent(final Font font, final short n, final int n2, final short n3, final int n4, final short n5, final int[] array) {
        this.layout(font, n, n2, n3, n4, n5, array, -1, -1);
    }
    
    public final synchronized void layout(final Font font, final short n, final int startY, final short layoutHeight, final int n2, final short layoutWidth, final int[] array, final int n3, final int n4) {
        if (n != this.startX || (this.hasBreak && layoutHeight != this.startX)) {
            this.onLayoutChanged();
        }
        this.layoutWidth = layoutWidth;
        this.layoutHeight = layoutHeight;
        final int n5 = font.getHeight() + TextBlock.marginY;
        this.laidOut = false;
        this.startX = n;
        array[0] = n;
        array[1] = (this.startY = startY);
        array[2] = n2;
        this.textWidth = (short)(StringUtil.isEmpty(this.text) ? 0 : font.stringWidth(this.text));
        if (n2 > this.startY + n5 * 3 || this.startX >= layoutWidth) {
            this.startX = layoutHeight;
            this.startY = n2;
        }
        final boolean b = this.absoluteX != -32768;
        final int n6 = layoutWidth - 0;
        if (this.lines == null) {
            this.textHeight = 0;
            this.lines = new Vector();
            if (this.wordWrap) {
                this.lines.addElement(new TextRect(0, this.text.length(), 0, Math.min(this.textWidth, n3)));
            }
            else {
                layoutCache.wrapText(this.text, this.lines, font, (n3 < 0) ? ((this.startX == this.layoutHeight) ? n6 : (n6 - this.startX)) : n3, n6, this.wordWrap ? 1 : n4, this.wrapWidth2, this.wrapHeight);
            }
            if (!this.lines.isEmpty() && this.lines.firstElement() == TextRect.EMPTY) {
                this.hasBreak = true;
                this.lines.removeElementAt(0);
                this.startX = layoutHeight;
            }
            else {
                this.hasBreak = false;
            }
            if (!b) {
                for (int i = 0; i < this.lines.size(); ++i) {
                    final TextRect textRect = (TextRect)this.lines.elementAt(i);
                    final int n7 = (i == 0) ? this.startX : this.layoutHeight;
                    int xOffset;
                    if ((this.style & 0x8) != 0x0) {
                        xOffset = ((i == 0) ? layoutHeight : 0) + this.layoutHeight + this.layoutWidth - textRect.top - ((i == 0) ? this.startX : 0);
                    }
                    else if ((this.style & 0x4) != 0x0) {
                        xOffset = this.layoutHeight + (this.layoutWidth - textRect.top) / 2;
                    }
                    else {
                        xOffset = n7;
                    }
                    textRect.xOffset = (short)xOffset;
                }
            }
            this.textHeight = (short)(n5 * this.lines.size() + Math.max(0, n2 - this.startY - n5));
        }
        if (this.lines != null && b) {
            for (int j = 0; j < this.lines.size(); ++j) {
                final TextRect textRect2;
                (textRect2 = (TextRect)this.lines.elementAt(j)).xOffset = this.absoluteX;
            }
        }
        if (this.hasBreak) {
            this.startX = layoutHeight;
            this.startY = n2;
        }
        final int lineCount = this.getLineCount();
        array[2] = Math.max(n2, this.startY + this.textHeight);
        final short n8 = (this.lines == null || this.lines.isEmpty()) ? 0 : ((TextRect)this.lines.lastElement()).top;
        if ((this.style & 0x2) != 0x0) {
            array[1] = array[2];
            array[0] = layoutHeight;
        }
        else if (lineCount > 0) {
            array[1] = this.startY + ((lineCount > 1) ? (this.textHeight - n5 * lineCount) : 0) + n5 * (lineCount - 1);
            array[0] = (short)(((lineCount == 1) ? this.startX : layoutHeight) + n8);
        }
        if (!this.lines.isEmpty()) {
            this.startX = ((TextRect)this.lines.elementAt(0)).xOffset;
        }
        this.laidOut = true;
    }
    
    @Override
    public final int getHeight2() {
        return this.textHeight;
    }
    
    @Override
    public final void fireUrlAction() {
        if (StringUtil.isEmpty(this.confirmText)) {
            super.fireUrlAction();
            return;
        }
        final Vector<MenuCommand> vector = new Vector<MenuCommand>();
        final MenuCommand menuCommand = new MenuCommand(2, "Yes", 1, 0, this);
        final MenuCommand menuCommand2 = new MenuCommand(3, "No", 1, 1, null);
        vector.addElement(menuCommand);
        vector.addElement(menuCommand2);
        this.screen.showChoiceBox(this.confirmText, null, (Vector)vector, 0);
    }
    
    @Override
    public final String getStringProperty(final String s) {
        if (StringUtil.equalsIgnoreCase("text", s, true)) {
            return this.text;
        }
        return super.getStringProperty(s);
    }
    
    @Override
    public final void setStringProperty(final String s, final String s2) {
        if (StringUtil.equalsIgnoreCase("text", s, true)) {
            this.setText(s2);
            this.screen.requestLayoutNow();
            return;
        }
        if (StringUtil.equalsIgnoreCase("fontColor", s, true)) {
            this.fontColor = StringUtil.parseInt(s2, 16, this.fontColor);
            ItemListScreen.refresh();
            return;
        }
        super.setStringProperty(s, s2);
    }
    
    @Override
    public final void setIntProperty(final String s, final int n) {
        if (StringUtil.equalsIgnoreCase("extraStyles", s, true)) {
            this.applyStyles(n);
            this.screen.requestLayoutNow();
            return;
        }
        super.setIntProperty(s, n);
    }
    
    @Override
    public final void paintContent(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final boolean b) {
        final int lineCount = this.getLineCount();
        final int n5 = n2 + n4;
        int n6 = (this.fontColor < 0) ? ColorTheme.text : this.fontColor;
        if (b) {
            n6 = ((this.selectedColor < 0) ? ColorTheme.focusedText : this.selectedColor);
        }
        final int n7 = this.backgroundColor;
        int focusedStart = -1;
        int focusedEnd = -1;
        if (!StringUtil.isEmpty(this.getUrl())) {
            if (b) {
                focusedStart = ColorTheme.focusedStart;
                focusedEnd = ColorTheme.focusedEnd;
            }
            else if ((this.style & 0x200) != 0x0) {
                this.style &= 0xFFFFFFBF;
            }
            else {
                this.style |= 0x40;
                if (this.fontColor < 0) {
                    n6 = 255;
                }
            }
        }
        final int n8 = graphics.getFont().getHeight() + TextBlock.marginY;
        final int n9 = this.textHeight - n8 * lineCount;
        final Vector lines;
        if ((lines = this.lines) == null) {
            return;
        }
        for (int i = 0; i < lineCount; ++i) {
            int n10 = n5 + n8 * i;
            if (i > 0) {
                n10 += n9;
            }
            if (n10 >= -n8) {
                if (n10 >= n3) {
                    break;
                }
                final TextRect textRect = (TextRect)lines.elementAt(i);
                int n11 = n7;
                final int n12 = n + 0;
                if (!b && n7 >= 0 && (this.style & 0x20) != 0x0) {
                    graphics.setColor(n7);
                    graphics.fillRect(n12 + textRect.xOffset, n10, this.layoutWidth - n12, n8);
                    n11 = -1;
                }
                graphics.setColor(n6);
                if (this.wordWrap && this.textWidth > textRect.top) {
                    StringUtil.drawString(this.text, 0, this.text.length(), textRect.top, graphics, n12 + textRect.xOffset, n10, this.style);
                }
                else {
                    textRect.drawText(graphics, this.text, n12, n10, n6, n11, focusedStart, focusedEnd, this.style);
                }
            }
        }
    }
    
    @Override
    public final FormItem2 createInstance(final String s) {
        final TextBlock textBlock = new TextBlock(this.screen, null, 0);
        textBlock.backgroundColor = this.backgroundColor;
        textBlock.confirmText = this.confirmText;
        textBlock.wrapHeight = this.wrapHeight;
        textBlock.wordWrap = this.wordWrap;
        textBlock.hasBreak = this.hasBreak;
        textBlock.textHeight = this.textHeight;
        textBlock.boxed = this.boxed;
        textBlock.wrapWidth2 = this.wrapWidth2;
        textBlock.text = this.text;
        textBlock.fontColor = this.fontColor;
        textBlock.selectedColor = this.selectedColor;
        return textBlock;
    }
    
    private void applyStyles(final int n) {
        if ((n & 0x1) != 0x0) {
            this.setLayout(128);
        }
        else {
            this.removeStyle(128);
        }
        if ((n & 0x2) != 0x0) {
            this.setLayout(256);
        }
        else {
            this.removeStyle(256);
        }
        if ((n & 0x4) != 0x0) {
            this.setLayout(512);
        }
        else {
            this.removeStyle(512);
        }
        this.boxed = ((n & 0x8) != 0x0);
        this.wordWrap = ((n & 0x10) != 0x0);
    }
    
    public TextBlock(final ItemListScreen itemListScreen, final InputStream inputStream) throws IOException {
        this(itemListScreen, null, 0);
        this.removeStyle(FormItem2.rtlStyleBit);
        StreamUtil.readInto(inputStream, this);
    }
    
    @Override
    public final void readProperty(final byte b, final byte[] array) throws IOException {
        switch (b) {
            case 1: {
                this.setCaption(StringUtil.fromBytes(array));
                break;
            }
            case 2: {
                this.setText(StringUtil.fromBytes(array));
                break;
            }
            case 5: {
                this.setConfirmText(StringUtil.orDefault(StringUtil.fromBytes(array), Localizer.translate("Confirm?")));
                break;
            }
            case 4: {
                this.applyStyles(array[0]);
                break;
            }
            case 3: {
                if (array[0] == 1) {
                    this.style |= 0x20;
                    break;
                }
                break;
            }
            case 84: {
                this.backgroundColor = StreamUtil.readInt(array);
                break;
            }
            case 85: {
                this.fontColor = StreamUtil.readInt(array);
                break;
            }
            default: {
                super.readProperty(b, array);
                break;
            }
        }
    }
}
