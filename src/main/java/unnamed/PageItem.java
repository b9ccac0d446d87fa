package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class PageItem {
    public ItemListScreen screen;
    public String name;
    public short layoutWidth;
    public short leftEdge;
    public short startX;
    public int startY;
    public int style;
    public boolean visible;
    public boolean locked;
    public boolean absoluteXYMode;
    // -32768 marks an unset absolute position or offset
    public short absoluteX = -32768;
    public short absoluteY = -32768;
    private short wrapWidth;
    private short clipWidth;
    private short clipHeight;
    private short xOffset = -32768;
    private short yOffset = -32768;
    public ItemInfo attributes;
    public PageItem parent;
    public boolean laidOut;
    public static boolean isRtl = false;
    public static int rtlStyleBit = 0;
    public static final TextWrapper textWrapper = new TextWrapper();

    public static void initRtl() {
        isRtl = "ar".equals(StringUtil.language) || "he".equals(StringUtil.language);
        rtlStyleBit = isRtl ? 8 : 0;
    }

    public PageItem(ItemListScreen screen, int style, boolean applyRtl) {
        this.screen = null;
        this.locked = false;
        this.absoluteXYMode = false;
        this.attributes = null;
        this.laidOut = false;
        this.visible = true;
        this.screen = screen;
        this.style = style | (applyRtl ? rtlStyleBit : 0);
    }

    public PageItem(ItemListScreen screen, int style) {
        this(screen, style, true);
    }

    public final void setScreen(ItemListScreen newScreen) {
        String itemName;
        if(!StringUtil.isEmpty(itemName = this.name)) {
            if(this.screen != null) {
                this.screen.itemsByName.remove(itemName);
            }

            if(newScreen != null) {
                newScreen.itemsByName.put(itemName, this);
            }
        }

        this.screen = newScreen;
    }

    public final void setVisible(boolean visible) {
        setVisibleAndRepaint(visible, true);
    }

    public void setVisibleAndRepaint(boolean visible, boolean repaint) {
        this.visible = visible;
        if(repaint && this.screen != null) {
            this.screen.refresh();
        }

    }

    public boolean isShown() {
        return !(this instanceof HiddenItem) && this.allParentsVisible(this.visible);
    }

    public final boolean allParentsVisible(boolean visible) {
        PageItem current = this;
        boolean result = visible;

        do {
            if((current = current.parent) == null || current == this) {
                break;
            }

            result = result && current.visible && current.isExpanded();
        } while(result);

        return result;
    }

    public boolean isFocusable() {
        return true;
    }

    /** Whether the items under this one are shown (an open group); see allParentsVisible. */
    public boolean isExpanded() {
        return true;
    }

    public final PageItem addStyle(int flags) {
        this.style |= flags;
        return this;
    }

    public final PageItem removeStyle(int flags) {
        this.style &= ~flags;
        return this;
    }

    private synchronized void ensureAttributes() {
        if(this.attributes == null) {
            this.attributes = new ItemInfo();
        }

    }

    public final void setAnchorMode(byte mode) {
        if(!(this.attributes == null && mode == 1)) {
            this.ensureAttributes();
            this.attributes.type = mode;
        }
    }

    public final String getUrl() {
        return this.attributes == null?null:this.attributes.title;
    }

    public final PageItem setUrl(String url) {
        if(!(this.attributes == null && StringUtil.isEmpty(url))) {
            this.ensureAttributes();
            this.attributes.title = url;
        }

        return this;
    }

    public final void unregisterFromScreen() {
        ItemListScreen owner = this.screen;
        String itemName = this.name;
        if(owner != null && !StringUtil.isEmpty(itemName)) {
            owner.itemsByName.remove(itemName);
        }

    }

    public final void registerInScreen() {
        ItemListScreen owner = this.screen;
        String itemName = this.name;
        if(owner != null && !StringUtil.isEmpty(itemName)) {
            owner.itemsByName.put(itemName, this);
        }

    }

    public String getValue() {
        return "";
    }

    public final String getCaption() {
        return StringUtil.orEmpty(this.attributes == null?null:this.attributes.author);
    }

    public void setCaption(String caption) {
        if(!(this.attributes == null && StringUtil.isEmpty(caption))) {
            this.ensureAttributes();
            this.attributes.author = caption;
        }

    }

    public final String getLabel() {
        return this.attributes == null?null:this.attributes.date;
    }

    public final void setLabel(String label) {
        if(!(this.attributes == null && StringUtil.isEmpty(label))) {
            this.ensureAttributes();
            this.attributes.date = label;
        }

    }

    public final void setTip(String tip) {
        if(!(this.attributes == null && StringUtil.isEmpty(tip))) {
            this.ensureAttributes();
            this.attributes.summary = tip;
            int fitted;
            // shorten the tip with an ellipsis when it does not fit the content width
            if(!StringUtil.isEmpty(tip) && (fitted = StringUtil.fitLength(tip, 0, tip.length(), Icons.defaultFont, ItemListScreen.clientWidth() - ColorTheme.bgPalette.length - 4 - StringUtil.ellipsisWidth, (int[])null)) < tip.length()) {
                this.attributes.summary = new StringBuffer().append(tip.substring(0, fitted)).append("...").toString();
            }

        }
    }

    public final String getTip() {
        return this.attributes == null?null:this.attributes.summary;
    }

    public final String getAltText() {
        return this.attributes == null?null:this.attributes.url;
    }

    public final void setAltText(String altText) {
        if(!(this.attributes == null && StringUtil.isEmpty(altText))) {
            this.ensureAttributes();
            this.attributes.url = altText;
        }

    }

    public final Object getData() {
        return this.attributes == null?null:this.attributes.payload;
    }

    public final PageItem setData(Object data) {
        if(!(this.attributes == null && data == null)) {
            this.ensureAttributes();
            this.attributes.payload = data;
        }

        return this;
    }

    public static Font fontForStyle(int style) {
        return (style & 0x80) != 0?Icons.boldFont:((style & 0x10) != 0?Icons.smallFont:Icons.defaultFont);
    }

    public final Font getFont() {
        return fontForStyle(this.style);
    }

    public void layoutContent(Font font, short x, int y, short left, int bottom, short width, int[] result) {
        this.startX = x;
        this.startY = y;
        result[0] = x;
        result[1] = result[2] = this.startY + this.getHeight();
    }

    public final void layout(int x, int y, int left, int bottom, int width, int[] result) {
        if(!this.isShown()) {
            result[0] = x;
            result[1] = y;
            result[2] = bottom;
        } else {
            this.laidOut = false;
            if(this.wrapWidth > 0) {
                width = this.wrapWidth;
            }

            this.layoutWidth = (short)width;
            this.leftEdge = (short)left;
            this.layoutContent(this.getFont(), (short)x, y, (short)left, bottom, (short)width, result);
            if(this.clipHeight > 0) {
                result[2] = result[1] = y + this.clipHeight;
            }

            this.laidOut = true;
            if(this.hasAbsolutePosition()) {
                this.startX = this.absoluteX;
                this.startY = this.absoluteY;
                result[0] = x;
                result[1] = y;
                result[2] = y;
            }

        }
    }

    public void onLayoutChanged() {
    }

    public boolean areAllImagesReady() {
        return true;
    }

    public final boolean isPointInside(int x, int y, int screenY) {
        return StreamUtil.isInside(x, this.absoluteXYMode?screenY:y, this.startX, this == this.screen.currentItem?Math.max(0, this.startY - this.screen.scrollPos):this.startY, this.getWidth(), this.getHeight());
    }

    public static void stopTextWrapping() {
        textWrapper.stop();
    }

    public final int getNavigationTarget(int direction, int position, int limit, int target) {
        return direction == 6 && position + this.getVisibleHeight() > limit || direction == 1 && position < 0?target:-1;
    }

    public final boolean isInteractive() {
        return this.isShown() && this.hasUrl();
    }

    public final int getVisibleHeight() {
        return this.isShown()?this.getHeight():0;
    }

    public final int getVisibleWidth() {
        return this.isShown()?this.getWidth():0;
    }

    public void fireUrlAction() {
        String url = this.getUrl();
        if(!StringUtil.isEmpty(url)) {
            this.screen.navigateTo(this);
        }

    }

    public final boolean isActiveAt(int x, int y, int screenY) {
        return this.isInteractive() && this.isPointInside(x, y, screenY);
    }

    public boolean hasUrl() {
        return !StringUtil.isEmpty(this.getUrl());
    }

    public final boolean hasAbsolutePosition() {
        return this.absoluteX != -32768 && this.absoluteY != -32768;
    }

    public final void setAbsolutePosition(short x, short y) {
        this.absoluteX = x;
        this.absoluteY = y;
    }

    public final void paint(Graphics g, int x, int y, int clipBottom, int rowTop, boolean selected) {
        if(this.laidOut) {
            g.setFont(this.getFont());
            short offsetX = this.xOffset == -32768?0:this.xOffset;
            short offsetY = this.yOffset == -32768?0:this.yOffset;
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int oldClipWidth = g.getClipWidth();
            int oldClipHeight = g.getClipHeight();
            if(this.clipWidth > 0 && this.clipHeight > 0) {
                g.setClip(x + this.startX, y + this.startY, this.clipWidth - g.getTranslateX(), this.clipHeight - g.getTranslateY());
            } else if(this.clipWidth > 0) {
                g.setClip(x + this.startX, y + this.startY, this.clipWidth - g.getTranslateX(), oldClipHeight);
            } else if(this.clipHeight > 0) {
                g.setClip(x + this.startX, y + this.startY, oldClipWidth, this.clipHeight - g.getTranslateY());
            }

            try {
                this.paintContent(g, x + offsetX, y + offsetY, clipBottom, this.absoluteXYMode?this.startY:rowTop, selected);
            } catch (Throwable e) {
                MORANGE.log("SIDP: " + e);
            }

            g.setClip(clipX, clipY, oldClipWidth, oldClipHeight);
        }
    }

    public void paintContent(Graphics g, int x, int y, int clipBottom, int rowTop, boolean selected) {
    }

    public int getWidth() {
        return 0;
    }

    public int getHeight() {
        return 0;
    }

    public PageItem createInstance(String name) {
        return null;
    }

    public final PageItem duplicate(String name) {
        PageItem copy;
        (copy = this.createInstance(name)).absoluteX = this.absoluteX;
        copy.absoluteY = this.absoluteY;
        copy.layoutWidth = this.layoutWidth;
        copy.leftEdge = this.leftEdge;
        copy.name = name;
        copy.visible = this.visible;
        copy.attributes = new ItemInfo(this.attributes);
        copy.screen = this.screen;
        copy.startX = this.startX;
        copy.startY = this.startY;
        copy.style = this.style;
        copy.xOffset = this.xOffset;
        copy.yOffset = this.yOffset;
        copy.wrapWidth = this.wrapWidth;
        copy.clipWidth = this.clipWidth;
        copy.clipHeight = this.clipHeight;
        return copy;
    }

    public String getStringProperty(String key) {
        return StringUtil.equalsIgnoreCase("motip", key, true)?this.getTip():(StringUtil.equalsIgnoreCase("value", key, true)?this.getValue():(StringUtil.equalsIgnoreCase("url", key, true)?this.getUrl():""));
    }

    public void setStringProperty(String key, String value) {
        if(StringUtil.equalsIgnoreCase("url", key, true)) {
            this.setUrl(value);
        } else if(StringUtil.equalsIgnoreCase("motip", key, true)) {
            this.setTip(value);
        }

    }

    public int getIntProperty(String key) {
        return StringUtil.equalsIgnoreCase("absoluteX", key, true)?this.absoluteX:(StringUtil.equalsIgnoreCase("absoluteY", key, true)?this.absoluteY:(StringUtil.equalsIgnoreCase("absoluteXYMode", key, true)?(this.absoluteXYMode?1:0):(StringUtil.equalsIgnoreCase("startX", key, true)?this.startX:(StringUtil.equalsIgnoreCase("startY", key, true)?this.startY:(StringUtil.equalsIgnoreCase("isVisible", key, true)?(this.isShown()?1:0):(StringUtil.equalsIgnoreCase("style", key, true)?this.style:(StringUtil.equalsIgnoreCase("wrapWidth", key, true)?this.wrapWidth:(StringUtil.equalsIgnoreCase("clipWidth", key, true)?this.clipWidth:(StringUtil.equalsIgnoreCase("clipHeight", key, true)?this.clipHeight:(StringUtil.equalsIgnoreCase("xOffset", key, true)?this.xOffset:(StringUtil.equalsIgnoreCase("yOffset", key, true)?this.yOffset:(StringUtil.equalsIgnoreCase("height", key, true)?this.getHeight():(StringUtil.equalsIgnoreCase("areAllImagesReady", key, true)?(this.areAllImagesReady()?1:0):0)))))))))))));
    }

    public void setIntProperty(String key, int value) {
        if(StringUtil.equalsIgnoreCase("absoluteX", key, true)) {
            this.absoluteX = (short)value;
        } else if(StringUtil.equalsIgnoreCase("absoluteY", key, true)) {
            this.absoluteY = (short)value;
        } else if(StringUtil.equalsIgnoreCase("absoluteXYMode", key, true)) {
            this.absoluteXYMode = value == 1;
            ItemListScreen.refresh();
            return;
        } else if(StringUtil.equalsIgnoreCase("startX", key, true)) {
            this.startX = (short)value;
        } else if(StringUtil.equalsIgnoreCase("startY", key, true)) {
            this.startY = (short)value;
        } else {
            if(StringUtil.equalsIgnoreCase("isVisible", key, true)) {
                this.setVisible(value == 1);
                return;
            }

            if(StringUtil.equalsIgnoreCase("style", key, true)) {
                this.style = value;
            } else if(StringUtil.equalsIgnoreCase("wrapWidth", key, true)) {
                this.wrapWidth = (short)value;
                this.onLayoutChanged();
            } else if(StringUtil.equalsIgnoreCase("clipWidth", key, true)) {
                this.clipWidth = (short)value;
            } else if(StringUtil.equalsIgnoreCase("clipHeight", key, true)) {
                this.clipHeight = (short)value;
            } else if(StringUtil.equalsIgnoreCase("xOffset", key, true)) {
                this.xOffset = (short)value;
                ItemListScreen.refresh();
                return;
            } else if(StringUtil.equalsIgnoreCase("yOffset", key, true)) {
                this.yOffset = (short)value;
                ItemListScreen.refresh();
                return;
            } else if(StringUtil.equalsIgnoreCase("align", key, true)) {
                this.style |= value << 2;
            } else {
                return;
            }
        }

        this.screen.refresh();
    }

    public static PageItem readFrom(ItemListScreen screen, InputStream in) {
        PageItem item = null;

        try {
            // the leading type tag selects the item class
            switch(in.read()) {
                case 1:
                    item = new TextBlock(screen, in);
                    break;
                case 2:
                    item = new HorizontalRule(screen, in);
                    break;
                case 3:
                    item = new CommandButton(screen, in);
                    break;
                case 4:
                    item = new CheckBox(screen, in);
                    break;
                case 5:
                    item = new ImageItem(screen, in);
                    break;
                case 6:
                    item = new TextField(screen, in);
                    break;
                case 7:
                    item = new ChoiceItem(screen, in);
                    break;
                case 8:
                    item = new StringValueNode(screen, in);
                    break;
                case 101:
                    item = new RowItem(screen, in);
                    break;
                case 102:
                    item = new TimeItem(screen, in);
                    break;
                case 103:
                    item = new RowItem(screen, in);
                    break;
                case 104:
                    item = new GroupBox(screen, in);
                    break;
                case 107:
                    item = new ChatGroup(screen, in);
                    break;
                case 109:
                    item = new ScriptItem(screen, in);
                    break;
                case 110:
                    item = new BoxElement(screen, in);
                    break;
                case 111:
                    item = new TabBar(screen, in);
                    break;
                default:
                    StreamUtil.readInto(in, (AttributeHandler)null);
            }
        } catch (Exception e) {
            MORANGE.log("SIFB: " + e);
        }

        return item;
    }

    public void writeTo(OutputStream out) throws IOException {
        if(!StringUtil.isEmpty(this.getCaption())) {
            StreamUtil.writeBytes(out, StringUtil.toBytes(this.getCaption()));
            StreamUtil.writeBytes(out, StringUtil.toBytes(this.getValue()));
        }

    }

    public void readProperty(byte tag, byte[] data) throws IOException {
        switch(tag) {
            case 80:
                this.name = StringUtil.fromBytes(data);
                break;
            case 81:
                this.style |= data[0];
                break;
            case 82:
                this.style |= data[0] << 2;
                break;
            case 83:
                this.style |= data[0] << 4;
                break;
            case 86:
                this.setUrl(StringUtil.fromBytes(data));
                break;
            case 87:
                this.setLabel(StringUtil.fromBytes(data));
                break;
            case 88:
                this.wrapWidth = (short)StreamUtil.readInt(data);
                break;
            case 89:
                this.clipWidth = (short)StreamUtil.readInt(data);
                break;
            case 90:
                this.clipHeight = (short)StreamUtil.readInt(data);
                break;
            case 91:
                this.xOffset = (short)StreamUtil.readInt(data);
                break;
            case 92:
                this.yOffset = (short)StreamUtil.readInt(data);
                break;
            case 101:
                this.setAltText(StringUtil.fromBytes(data));
                break;
            case 103:
                this.setTip(StringUtil.fromBytes(data));
                break;
            case 104:
                this.absoluteX = (short)StreamUtil.readShort(data, 0);
                this.absoluteY = (short)StreamUtil.readShort(data, 2);
                break;
            case 105:
                this.setVisibleAndRepaint(data[0] == 1, false);
                break;
            case 106:
                this.setAnchorMode(data[0]);
                break;
            case 107:
                this.absoluteXYMode = data[0] == 1;
        }

    }
}
