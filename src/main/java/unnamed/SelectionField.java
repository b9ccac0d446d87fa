/*
 * A checkable row for a contact list. With a null contact item it is a one-line Select All row;
 * otherwise it shows the item's name and status message on two lines and uses the item's image.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class SelectionField extends RowItem {
    public ChatListItem item;

    public SelectionField(ItemListScreen list, ChatListItem contactItem) {
        super(list);
        item = contactItem;
        checkEnabled = true;
        if (contactItem == null) {
            super.setTitle(Localizer.translate("Select All"));
            super.setIntProperty("maxLines", 1);
            super.setIntProperty("minLines", 1);
        } else {
            super.setTitle(contactItem.getDisplayName());
            super.setSecondLineText(contactItem.getStatusMessage());
            super.setIntProperty("maxLines", 2);
            super.setIntProperty("minLines", 2);
        }
    }

    public final Image getImageOrDefault()
    {
        // The Select All row has no item, so it uses the blank icon.
        if (item == null) {
            return Icons.blankIcon;
        }
        return item.getImageOrDefault();
    }
}
