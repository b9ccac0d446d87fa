/*
 * Presents a fixed roster header as an ImAccount: it stores the title in contact field 0, fixes
 * status at 2, drops the connect item, returns the given icon, and reports empty text and sort
 * order 0.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class RosterSection extends ImAccount
{
    private Image icon;
    
    public RosterSection(final ChatListItem container, final String title, final Image icon, final AccountHeaderRow row) {
        super(container, row);
        super.contact.setString((byte)0, title);
        this.icon = icon;
        super.status = 2;
        this.connectItem = null;
    }
    
    public final Image getServiceImageForState() {
        return this.icon;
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
    
    public final int getSortOrder() {
        return 0;
    }
}
