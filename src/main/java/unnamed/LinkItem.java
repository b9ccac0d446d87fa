/*
 * List row built from a stream of tagged properties; it shows a title and a subtitle and opens its
 * URL when fired. The constructor has StreamUtil.readInto pass each property to readProperty and
 * then sets the image width property. sortIndex orders the rows, and bit 0 of flags hides a row.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class LinkItem extends ChatListItem implements AttributeHandler {

    private short sortIndex = 0;

    private String title;
    private String subtitle;
    private byte flags;

    public LinkItem(InputStream in, short sortIndex) throws IOException {
        this.sortIndex = sortIndex;

        StreamUtil.readInto(in, this);

        super.setIntProperty("imageWidth", ImAccount.getIconWidth());
    }

    /**
     * Never returns 0: equal indexes give 1, so 3 against 3 ranks this item after the other.
     */
    public final int compareOrder(LinkItem item) {
        if (this.sortIndex < item.sortIndex) {
            return -1;
        }
        return 1;
    }

    /**
     * Row 0 is the title and row 1 the subtitle, both passed through StringUtil.orEmpty; any other
     * row gives "".
     */
    public final String getText(int row) {
        switch (row) {
            case 0:
                return StringUtil.orEmpty(title);
            case 1:
                return StringUtil.orEmpty(subtitle);
            default:
                return "";
        }
    }

    public final Image getImage() {
        return null;
    }

    public final boolean isWrapped() {
        return false;
    }

    /**
     * Bit 0 set hides the row: flags 0x03 hides it, 0x02 shows it.
     */
    public final boolean isVisible() {
        if ((flags & 0x01) == 0) {
            return true;
        }
        return false;
    }

    /**
     * The URL is tried as it stands; if applyFilter returns false it is tried again with the
     * "moapp:" prefix.
     */
    public final void fireUrlAction() {
        String url;
        if (!ItemListScreen.applyFilter(url = getUrl())) {
            ItemListScreen.applyFilter("moapp:" + url);
        }
    }

    public final String getDisplayName() {
        return StringUtil.orEmpty(title);
    }

    public final boolean supportsCapability(int capability) {
        return false;
    }

    /**
     * Tags: 1 title, 2 subtitle, 3 image bytes, 4 label, 5 right image URL, 8 URL, 9 flags taken
     * from the first byte. Other tags are ignored.
     */
    public final void readProperty(byte property, byte[] value) throws IOException {
        switch (property) {
            case 1:
                title = StringUtil.fromBytes(value);
                return;
            case 2:
                subtitle = StringUtil.fromBytes(value);
                return;
            case 3:
                setImage(ImageLoader.loadImage(value));
                return;
            case 4:
                super.setLabel(StringUtil.fromBytes(value));
                return;
            case 5:
                super.setStringProperty("rightImageUrl", StringUtil.fromBytes(value));
                return;
            case 8:
                super.setUrl(StringUtil.fromBytes(value));
                return;
            case 9:
                flags = value[0];
                return;
        }
    }
}
