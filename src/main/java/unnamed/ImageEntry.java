package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageEntry extends ImAccount
{
    private Image image2;
    
    public ImageEntry(final ChatListItem container, final String imageUri, final Image image2, final ListRow row) {
        super(container, row);
        super.contact.setString((byte)0, imageUri);
        this.image2 = image2;
        super.status = 2;
        this.connectItem = null;
    }
    
    public final Image getServiceImageForState() {
        return this.image2;
    }
    
    public final Image getSecondaryImageOrDefault() {
        return null;
    }
    
    public final Image getRightImage() {
        return Icons.defaultImage;
    }
    
    public final String getText(final int index) {
        return "";
    }
    
    public final int resolveRightImage() {
        return 0;
    }
}
