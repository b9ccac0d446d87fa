/*
 * A page item that shows an image. It can crop the image to a fixed region, draw an overlay image
 * below it, show a framed alt-text placeholder when there is no image, and act as a link or form
 * field. The item is built from a property stream through readProperty, which can also create
 * child image items tied to this one. Children are laid out at the parent's start plus posX/posY
 * and are clipped to the parent's visible area when painted. layoutContent places the item and
 * returns the next cursor. paintContent draws at that position. Links starting with "mosnapshot:"
 * open a viewfinder, and the captured bytes are written out on submit.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageItem extends PageItem implements AttributeHandler, ImageLoadListener, FormSubmitter, Timestamped {

    /**
     * When fixedSize is true, width and height replace the image's own size, and painting crops
     * from srcX/srcY.
     */
    public boolean fixedSize, imageLoaded = false;
    private int srcX, srcY;
    public int width, height;
    private String altText;
    private boolean centered = false, autoBreak = true;
    public boolean noBorder = false;
    private boolean focusable = true;
    public boolean hidden = false;
    private String src;
    private String value;
    private String submitMethod;
    private boolean png = false;
    /**
     * When positive, setImage scales down any image wider than this.
     */
    private int maxWidth;
    /**
     * Bytes delivered by onImageReady; writeTo sends them once and then clears them.
     */
    public byte[] snapshotData;
    /**
     * Used only when painting: a shorter item is drawn centred vertically within this height.
     */
    public byte minHeight;
    public Image image, overlayImage;
    public String overlayUrl;
    /**
     * When set, layout and painting are relative to this image and the item takes no space of its
     * own.
     */
    private ImageItem parentImage;
    /**
     * Children built from property 15; takeChildren hands them over once.
     */
    private Vector children;
    /**
     * Offset of a child from its parent's start position.
     */
    private short posX, posY;
    private long timeStamp;

    public ImageItem(ItemListScreen form, String alt, Image im, int style, String url, boolean fixedSize, int srcX, int srcY, int width, int height) {
        super(form, style);
        image = im;
        altText = alt;
        this.fixedSize = fixedSize;
        this.srcX = srcX;
        this.srcY = srcY;
        this.width = width;
        this.height = height;
        setUrl(url);
    }


    public ImageItem(ItemListScreen form, Image image) {
        // Style 3, no URL, natural image size.
        this(form, null, image, 3, null, false, 0, 0, 0, 0);
    }
    public ImageItem(ItemListScreen form, Image image, int style) {
        this(form, null, image, style, null, false, 0, 0, 0, 0);
    }

    /**
     * setBounds makes the size fixed, so an empty 40x20 item still reports an item width of 40.
     */
    public ImageItem(ItemListScreen form, int width, int height) {
        this(form, (Image) null);
        setBounds(0, 0, width, height);
    }

    /**
     * Scales the image to maxWidth once here and leaves fixedSize false.
     */
    public ImageItem(ItemListScreen form, Image image, int style, String url, int maxWidth) {
        super(form, style);
        this.maxWidth = maxWidth;
        this.image = StreamUtil.scaleImage(image, maxWidth);
        setUrl(url);
    }


    public final void setTime(long value) {
        timeStamp = value;
    }

    public final long getTime() {
        return timeStamp;
    }

    /**
     * Forces fixedSize; a later setImage with a non-null image clears it again.
     */
    public final ImageItem setBounds(int srcX, int srcY, int width, int height) {
        this.srcX = srcX;
        this.srcY = srcY;
        this.width = width;
        this.height = height;
        this.fixedSize = true;
        return this;
    }

    /**
     * A caption can make the item a snapshot link, so the snapshot defaults are applied after it
     * is set.
     */
    public final void setCaption(String label) {
        super.setCaption(label);
        initSnapshot();
    }

    public ImageItem setCentered(boolean centered) {
        this.centered = centered;
        return this;
    }

    // Inline smileys are not focusable: they then carry no link
    public final ImageItem setFocusable(boolean focusable) {
        this.focusable = focusable;
        return this;
    }

    /**
     * An unfocusable item reports no URL even if one is set.
     */
    public boolean hasUrl() {
        return focusable && super.hasUrl();
    }

    /** An image takes focus only as a link (not a chat portrait or status icon). */
    public boolean isFocusable() {
        return hasUrl();
    }

    public final ImageItem setAutoBreak(boolean autoBreak) {
        this.autoBreak = autoBreak;
        return this;
    }

    /**
     * A non-null image switches the item to its natural size, scaled down to maxWidth if needed.
     * Null keeps the current size mode. A parent row is told to lay out again.
     */
    public final void setImage(Image im) {
        this.image = im;
        if (im != null) {
            this.fixedSize = false;
            if (this.maxWidth > 0 && this.image.getWidth() > this.maxWidth) {
                this.image = StreamUtil.scaleImage(this.image, this.maxWidth);
            }
        }
        PageItem container;
        if ((container = this.parent) instanceof RowItem) {
            ((RowItem) container).onLayoutChanged();
        }
    }


    /**
     * The same src is ignored. A new src drops the image, so areAllImagesReady stays false until
     * an image is set again.
     */
    public final PageItem setSrc(String src) {
        if (StringUtil.equal(src, this.src)) {
            return this;
        }
        this.src = src;
        setImage(null);
        return this;
    }

    /**
     * Falls back to width and height, such as "40x20", when src is absent.
     */
    public final String getSrcKey() {
        return StringUtil.orDefault(src, new StringBuffer().append(width).append("x").append(height).toString());
    }

    private boolean isSnapshot() {
        return StringUtil.startsWith(getUrl(), "mosnapshot:");
    }

    /**
     * Fixed size gives the width field, otherwise the image's width; 0 when there is no image and
     * the size is not fixed.
     */
    private int getImageWidth() {
        Image image;
        if ((image = this.image) == null) {
            return (!this.fixedSize) ? 0 : this.width;
        }
        return (!this.fixedSize) ? image.getWidth() : this.width;
    }

    private int getImageHeight() {
        Image image;
        if ((image = this.image) == null) {
            return (!this.fixedSize) ? 0 : this.height;
        }
        return (!this.fixedSize) ? image.getHeight() : this.height;
    }

    public final int getItemWidth() {
        return getImageWidth();
    }

    /**
     * The overlay image sits below the main image and adds its height.
     */
    private int getItemHeight() {
        Image image;
        return getImageHeight() + ((image = this.overlayImage) == null ? 0 : image.getHeight());
    }

    public final String getValue() {
        return StringUtil.orEmpty(value);
    }

    public final String getSubmitMethod() {
        return submitMethod;
    }

    /**
     * Needs both a label and a submit method.
     */
    public final boolean submitsForm() {
        return !StringUtil.isEmpty(getLabel()) && !StringUtil.isEmpty(submitMethod);
    }

    public final void fireUrlAction() {
        if (isSnapshot()) {
            takeSnapshot();
        } else {
            screen.navigateTo(this);
        }
    }

    private void takeSnapshot() {
        if (SnapshotSupport.isSnapshotSupported()) {
            SnapshotSupport.getSnapshotProvider().openViewfinder(this);
        } else {
            Screen.manager.currentScreen.showMessageBox(Localizer.translate("Snapshot not permitted by phone"), 1);
        }
    }

    /**
     * Layout is paused so the image swap, the setImage relayout and onResult count as one change.
     */
    public final void onImageReady(byte[] key, Image image, String unused) {
        if (screen != null) {
            screen.enableLayout(false);
        }
        setImage(image);
        snapshotData = key;
        if (screen != null) {
            screen.onResult(this);
            screen.enableLayout(true);
        }
    }

    /**
     * Always false, so this item never reports itself done.
     */
    public final boolean isDone() {
        return false;
    }

    /**
     * Writes nothing without a URL. A snapshot link writes the URL and the captured bytes in a
     * long block, only once. Other links write the URL and the value, or an empty value.
     */
    public final void writeTo(OutputStream os) throws IOException {
        if (StringUtil.isEmpty(getUrl())) {
            return;
        }
        if (isSnapshot()) {
            if (snapshotData != null) {
                StreamUtil.writeBytes(os, StringUtil.toBytes(getUrl()));
                StreamUtil.writeLongBlock(os, snapshotData);
                snapshotData = null;
            }
        } else {
            StreamUtil.writeBytes(os, StringUtil.toBytes(getUrl()));
            StreamUtil.writeBytes(os, StringUtil.toBytes(getValue()));
        }
    }

    /**
     * 3 pixels on each side, except for full-screen-width, hidden, child or absolutely positioned
     * items; a 50-wide image then has getWidth 56.
     */
    private int getPadding() {
        if (getItemWidth() != Screen.screenWidth && !hidden && parentImage == null && !super.hasAbsolutePosition()) {
            return 3;
        }
        return 0;
    }

    /**
     * result receives the next x, the next y and the row bottom for the following item.
     */
    public final void layoutContent(Font font, short x, int y, short leftEdge, int bottom, short width, int[] result) {
        ImageItem container;
        if ((container = parentImage) != null) {
            // Child items are placed relative to their parent image
            this.startX = (short) (container.startX + posX);
            this.startY = (short) (container.startY + posY);
            // A child takes no space: the cursor comes back unchanged.
            result[0] = x;
            result[1] = y;
            result[2] = bottom;
            this.absoluteXYMode = container.absoluteXYMode;
            return;

        }
        this.startX = x;
        this.startY = y;
        int itemWidth = getItemWidth();
        // Wraps to a new line when the item would pass the right edge. With leftEdge 0 and width
        // 240, an item at x 200 needs 200+3+50=253, so it moves to leftEdge at bottom.
        if (this.startX + getPadding() + itemWidth > width + leftEdge) {
            this.startX = leftEdge;
            this.startY = bottom;
        }
        // Images taller than two text lines start a new line and gain style bits 7.
        if (!centered && autoBreak && getItemHeight() > (font.getHeight() << 1)) {
            this.startY = bottom;
            this.startX = leftEdge;
            addStyle(7);
        }
        // Style bit 4 centres the item: with width 240 and getWidth 56, startX = leftEdge + 92.
        if ((style & 4) != 0) {
            this.startX = (short) (leftEdge + (width - (getItemWidth() + (getPadding() << 1))) / 2);
        }
        // The cursor is computed before the mirroring below, so it advances from the unmirrored
        // position.
        result[0] = this.startX + itemWidth + (getPadding() << 1);
        result[1] = this.startY;
        // Centred images do not push the row bottom down.
        result[2] = Math.max(bottom, this.startY + (centered ? 0 : getHeight()));
        // Style bit 8 mirrors startX inside the area: with leftEdge 0, width 240, startX 10 and
        // getWidth 56, startX becomes 174.
        if ((style & 8) != 0) {
            this.startX = (short) (width - this.startX - itemWidth - (getPadding() << 1) + (leftEdge << 1));
        }
        // Style bit 2, or reaching the right edge, sends the next item to leftEdge below the row
        // bottom.
        if ((style & 2) != 0 || result[0] >= width + leftEdge) {
            result[0] = leftEdge;
            result[1] = result[2];
        }
    }

    public final boolean isShown() {
        boolean visible = super.isShown();
        ImageItem imageItem = this;
        ImageItem parentImage;
        // Walks up the parent chain and stops at the first hidden ancestor or when the chain loops
        // back to this item.
        while ((parentImage = imageItem.parentImage) != null && (parentImage != this) && visible) {
            visible = (visible && (parentImage.visible));
            imageItem = parentImage;
        }
        return visible;
    }

    public final Vector takeChildren() {
        Vector children = this.children;
        this.children = null;
        return children;
    }

    public final int getHeight() {
        return getItemHeight() + (getPadding() << 1);
    }

    public final int getWidth() {
        return getItemWidth() + (getPadding() << 1);
    }

    /**
     * "parent" gives the parent's name, or an empty string when there is none.
     */
    public final String getStringProperty(String attr) {
        if (StringUtil.equalsIgnoreCase("src", attr, true)) {
            return src;
        } else if (StringUtil.equalsIgnoreCase("parent", attr, true)) {
            PageItem container;
            if ((container = parentImage) != null) {
                return container.name;
            } else {
                return "";
            }
        }
        return super.getStringProperty(attr);
    }

    public final void setStringProperty(String attr, String value) {
        if (StringUtil.equalsIgnoreCase("src", attr, true)) {
            setSrc(value);
        } else if (StringUtil.equalsIgnoreCase("parent", attr, true)) {
            if (!StringUtil.isEmpty(value)) {
                PageItem item;
                // Only a name that resolves to an image item is accepted; any other name leaves
                // the parent unchanged without relayout.
                if ((item = screen.getItemByName(value)) instanceof ImageItem) {
                    this.parentImage = (ImageItem) item;
                    screen.relayout();
                }
            } else {
                this.parentImage = null;
                screen.relayout();
            }
        } else if (StringUtil.equalsIgnoreCase("alt", attr, true)) {
            altText = value;
            ItemListScreen.refresh();
        } else {
            super.setStringProperty(attr, value);
        }
    }

    /**
     * width and height report the effective size, which depends on fixedSize.
     */
    public final int getIntProperty(String attr) {
        if (StringUtil.equalsIgnoreCase("posX", attr, true)) {
            return posX;
        } else if (StringUtil.equalsIgnoreCase("posY", attr, true)) {
            return posY;
        } else if (StringUtil.equalsIgnoreCase("width", attr, true)) {
            return getImageWidth();
        } else if (StringUtil.equalsIgnoreCase("height", attr, true)) {
            return getImageHeight();
        }
        return super.getIntProperty(attr);
    }


    /**
     * Setting width or height changes the size only while fixedSize is true; otherwise the image's
     * own size still wins.
     */
    public final void setIntProperty(String attr, int value) {
        if (StringUtil.equalsIgnoreCase("posX", attr, true)) {
            posX = (short) value;
            screen.relayout();
        } else if (StringUtil.equalsIgnoreCase("posY", attr, true)) {
            posY = (short) value;
            screen.relayout();
        } else if (StringUtil.equalsIgnoreCase("width", attr, true)) {
            width = (value);
            screen.relayout();
        } else if (StringUtil.equalsIgnoreCase("height", attr, true)) {
            height = (value);
            screen.relayout();
        } else {
            super.setIntProperty(attr, value);
        }
    }

    /**
     * Children are drawn without padding, clipped to the parent. Other items are drawn with
     * padding, a placeholder or a crop, an overlay, and a focus frame.
     */
    public final void paintContent(Graphics g, int x, int y, int clipBottom, int rowTop, boolean selected) {
        ImageItem container;
        if ((container = parentImage) != null) {
            // Children are drawn at their own start with no padding.
            int x2 = x + this.startX;
            int y2 = y + rowTop;
            int width = getWidth();
            int height = getHeight();
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            // Child images are clipped to the visible area of their parent
            g.setClip(container.startX + x, container.startY + y - (this.startY - rowTop), container.getVisibleWidth(), container.getVisibleHeight());
            Image image;
            if ((image = this.image) != null) {
                g.drawImage(image, x2, y2, 0);
            }
            if (hasUrl() && !noBorder) {
                g.setColor((selected) ? ColorTheme.imageFocusFrame : ColorTheme.focusedTop);
                g.drawRect(x2, y2, width, height);
            }
            // Restores the saved clip so later items are not clipped to the parent.
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            return;
        }
        int width = getItemWidth();
        int height = getItemHeight();
        int yPos = y + rowTop;
        int xPos = x + this.startX;
        int drawX = getPadding() + xPos;
        int drawY = getPadding() + yPos;
        byte minHeight;
        // A 10-pixel item with minHeight 20 is moved down by 5.
        if ((minHeight = this.minHeight) > 0 && height < minHeight) {
            drawY += (minHeight - height) / 2;
        }
        Image image;
        // With no image, a frame 2 pixels smaller than the item is drawn, with grey alt text
        // centred inside it.
        if ((image = this.image) == null) {
            if (!noBorder) {
                g.setColor(ColorTheme.focusedTop);
                g.drawRect(drawX, drawY, width - 2, height - 2);
                if (!StringUtil.isEmpty(altText)) {
                    g.setColor(0xcccccc);
                    g.drawString(altText, drawX + (width - g.getFont().stringWidth(altText)) / 2, drawY + Icons.textOffsetY + (height - g.getFont().getHeight()) / 2, 0);
                }
            }
        } else {
            if (fixedSize) {
                try {
                    // Crops at most width x height from srcX/srcY. A box larger than the image
                    // centres it: a 60-wide box with a 40-wide image shifts it by 10.
                    g.drawRegion(image, srcX, srcY, Math.min(image.getWidth() - srcX, this.width),
                            Math.min(image.getHeight() - srcY, this.height), 0, drawX + (this.width > (image.getWidth()) ? (this.width - (image.getWidth())) / 2 : 0),
                            drawY + (this.height > (image.getHeight()) ? (this.height - (image.getHeight())) / 2 : 0), 0);
                } catch (Exception e) {
                    // If drawRegion rejects the region, the whole image is drawn at the same
                    // offsets.
                    g.drawImage(image, drawX + (this.width > (image.getWidth()) ? (this.width - (image.getWidth())) / 2 : 0), drawY + (this.height > (image.getHeight()) ? (this.height - (image.getHeight())) / 2 : 0), 0);
                }
            } else {
                g.drawImage(image, drawX, drawY, 0);
            }
            Image overlayImage;
            // The placeholder, error and loading icons are not drawn as overlays; a real overlay
            // is centred below the image.
            if ((overlayImage = this.overlayImage) != null && overlayImage != Icons.placeholderIcon
                    && overlayImage != Icons.errorIcon && overlayImage != Icons.loadingIcon) {
                int imageWidth = getImageWidth();
                int imageHeight = getImageHeight();
                g.drawImage(overlayImage, drawX + (imageWidth - overlayImage.getWidth()) / 2, drawY + imageHeight, 0);
            }
        }
        // The selected link gets an optional shadow, then two focus rectangles 2 and 3 pixels
        // outside the drawing area.
        if (!noBorder && selected && hasUrl()) {
            if (!MORANGE.instance.noImageShadow) {
                StreamUtil.drawFrame(g, drawX, drawY, width + 2 + 1, height + 2 + 1,
                        -1, -1, ColorTheme.bgPalette);
            }
            g.setColor(ColorTheme.imageFocusFrame);
            for (int i = 1; i <= 2; i++) {
                g.drawRect(drawX - i - 1, drawY - i - 1, width + (i << 1) + 1, height + (i << 1) + 1);
            }
        }
    }


    /**
     * Ready when each non-empty URL, src and overlayUrl, already has its image.
     */
    public final boolean areAllImagesReady() {
        if (((StringUtil.isEmpty(src)) || (image != null)) && ((StringUtil.isEmpty(overlayUrl)) || (overlayImage != null))) {
            return true;
        }
        return false;
    }

    /**
     * The copy shares the Image objects and the snapshot bytes by reference. It gets no children
     * and starts from base style 0.
     */
    public final PageItem createInstance(String url) {
        ImageItem imageItem;
        (imageItem = new ImageItem(screen, (Image) null, 0)).altText = altText;
        imageItem.autoBreak = autoBreak;
        imageItem.overlayImage = overlayImage;
        imageItem.overlayUrl = overlayUrl;
        imageItem.image = image;
        imageItem.snapshotData = snapshotData;
        imageItem.src = src;
        imageItem.centered = centered;
        imageItem.imageLoaded = imageLoaded;
        imageItem.png = png;
        imageItem.maxWidth = maxWidth;
        imageItem.submitMethod = submitMethod;
        imageItem.noBorder = noBorder;
        imageItem.parentImage = parentImage;
        imageItem.posX = posX;
        imageItem.posY = posY;
        imageItem.height = height;
        imageItem.width = width;
        imageItem.srcX = srcX;
        imageItem.srcY = srcY;
        imageItem.fixedSize = fixedSize;
        imageItem.value = value;
        return imageItem;
    }


    /**
     * A snapshot link with no alt text gets a translated prompt and a fixed size that fits that
     * text; maxWidth defaults to the client width.
     */
    private void initSnapshot() {
        if (isSnapshot()) {
            if ((StringUtil.isEmpty(altText))) {
                altText = Localizer.translate("Take a Snapshot");
                setBounds(0, 0, Icons.labelFont.stringWidth(altText), Icons.labelHeight);
            }
            if (maxWidth <= 0) {
                maxWidth = ItemListScreen.clientWidth();
            }
        }
    }

    public ImageItem(ItemListScreen form, InputStream is) throws IOException {
        this(form, null, 0);
        // The RTL style bit is removed before reading, so only the stream's own properties can set
        // it.
        super.removeStyle(PageItem.rtlStyleBit);
        StreamUtil.readInto(is, this);
        initSnapshot();
        // With no image, the item keeps the read width and height as its size.
        if (image == null) {
            fixedSize = true;
        }
    }

    /**
     * Applies one property from the stream by key; unknown keys go to the base item.
     */
    public final void readProperty(byte key, byte[] data) throws IOException {
        switch (key) {
            case 1:
                altText = StringUtil.fromBytes(data);
                break;
            case 5:
                width = StreamUtil.readInt(data);
                break;
            case 6:
                height = StreamUtil.readInt(data);
                break;
            case 7:
                // Null data leaves the current image; the image bytes are also checked for PNG.
                if (data != null) {
                    image = ImageLoader.createImage(data, 0, data.length);
                    imageLoaded = true;
                    if (data != null) {
                        png = ImageLoader.isPng(data, 0);
                    }
                }
                break;
            case 8:
                setCaption(StringUtil.fromBytes(data));
                break;
            case 9:
                value = StringUtil.fromBytes(data);
                break;
            case 10:
                submitMethod = StringUtil.fromBytes(data);
                break;
            case 11:
                src = StringUtil.fromBytes(data);
                break;
            case 12:
                // Flag bits: 1 centred, 2 auto-break, 8 no border, 0x10 hidden.
                int values = StreamUtil.readInt(data);
                setCentered((values & 1) != 0);
                setAutoBreak((values & 2) != 0);
                noBorder = (values & 8) != 0;
                hidden = (values & 0x10) != 0;
                break;
            case 13:
                if (data != null) {
                    overlayImage = ImageLoader.createImage(data, 0, data.length);
                    imageLoaded = true;
                }
                break;
            case 14:
                overlayUrl = StringUtil.fromBytes(data);
                break;
            case 15:
                // Property 15 holds a child count followed by that many typed entries; the list is
                // reused if one exists.
                Vector v;
                if ((v = this.children) == null) {
                    v = new Vector();
                }
                v.removeAllElements();
                ByteArrayInputStream childStream;
                int childCount = StreamUtil.readInt(childStream = new ByteArrayInputStream(data));
                for (int i = 0; i < childCount; i++) {
                    // Only image items (type 5) become children; others are skipped
                    if (childStream.read() != 5) {
                        // Entries that are not images are read into no handler, which keeps the
                        // stream aligned for the next entry.
                        StreamUtil.readInto(childStream, (AttributeHandler) null);
                    } else {
                        ImageItem imageItem;
                        (imageItem = new ImageItem(screen, childStream)).parentImage = this;
                        v.addElement(imageItem);
                    }
                }
                // An empty list is stored as null, so takeChildren returns null.
                this.children = v.isEmpty() ? null : v;
                break;
            case 16:
                // Two shorts at byte offsets 0 and 2.
                posX = (short) StreamUtil.readShort(data, 0);
                posY = (short) StreamUtil.readShort(data, 2);
                break;
            default:
                super.readProperty(key, data);
        }
    }
}
