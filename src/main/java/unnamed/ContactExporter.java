/*
 * Copies a vector of PhoneContact entries into the device's PIM contact list through the JSR 75
 * API. writeContacts opens the list write-only, hands each non-null entry to addContact, which
 * builds and commits one Contact, and then closes the list. The returned byte is 0 on success, 2
 * or 3 when opening fails with an Exception or an Error, and 4 when the current screen's cancelled
 * flag stops the loop.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;

public final class ContactExporter implements PhoneBookWriter {

    /**
     * Reads entry fields by numeric key: 2 is the full name, 3, 4 and 5 are the mobile, home and
     * work numbers, and 1 is the email. Commit failures are swallowed, so a contact that cannot be
     * saved is dropped silently.
     */
    private static void addContact(PhoneContact entry, ContactList contactList) {
        Contact contact = contactList.createContact();

        if (contactList.isSupportedField(Contact.FORMATTED_NAME)) {
            contact.addString(Contact.FORMATTED_NAME, Contact.ATTR_NONE, entry.getString((byte) 2));
        }

        // NAME element 0 is the family name and 1 the given name in JSR 75, so "Ann Lee" splits
        // into ["Ann","Lee"] and gives family "Lee", given "Ann".
        String[] split = StringUtil.split(entry.getString((byte) 2), " ");
        // The array is sized by what the list reports, and elements the list does not support are
        // left null.
        String[] array = new String[contactList.stringArraySize(Contact.NAME)];
        if (contactList.isSupportedArrayElement(Contact.NAME, 0)) {
            array[0] = StreamUtil.elementAt(split, 1);
        }
        if (contactList.isSupportedArrayElement(Contact.NAME, 1)) {
            array[1] = StreamUtil.elementAt(split, 0);
        }
        contact.addStringArray(Contact.NAME, 0, array);
        if (contactList.isSupportedField(Contact.TEL)) {
            contact.addString(Contact.TEL, Contact.ATTR_HOME, entry.getString((byte) 4));
            contact.addString(Contact.TEL, Contact.ATTR_WORK, entry.getString((byte) 5));
            contact.addString(Contact.TEL, Contact.ATTR_MOBILE, entry.getString((byte) 3));
        }

        if (contactList.isSupportedField(Contact.EMAIL)) {
            contact.addString(Contact.EMAIL, Contact.ATTR_NONE, entry.getString((byte) 1));
        }

        try {
            contact.commit();
        } catch (PIMException ex) {
        }
    }

    public final byte writeContacts(Vector contacts) {
        int status = 0;

        // Captured once before the loop, so cancellation is read from the screen that was current
        // when the export started.
        Screen displayManager = Screen.manager.currentScreen;
        PIM pim = PIM.getInstance();
        ContactList list;
        try {
            list = (ContactList) pim.openPIMList(PIM.CONTACT_LIST, PIM.WRITE_ONLY);
        } catch (Exception ex) {
            return 2;
        } catch (Error e) {
            return 3;
        }

        for (int i = 0; i < contacts.size(); ++i) {
            PhoneContact contact = (PhoneContact) contacts.elementAt(i);
            if (contact != null) {
                addContact(contact, list);
                // Checked only after the contact has been added, so the entry in progress is kept;
                // null entries skip the check.
                if (displayManager.cancelled) {
                    status = 4;
                    break;
                }
            }
        }

        // The list is closed on both the normal and the cancelled path; close errors are ignored
        // and do not change the status.
        try {
            list.close();
        } catch (PIMException ex) {
        }
        return (byte) status;
    }
}
