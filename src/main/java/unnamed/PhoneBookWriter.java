/*
 * Contract for writing a vector of contacts to the phone book with a byte status. MESSAGES holds
 * four translated result texts.
 */
package unnamed;

import java.util.Vector;

public interface PhoneBookWriter {
    final static String[] MESSAGES = new String[]{Localizer.translate("Writing finished."),
            Localizer.translate("No permission to access local phone book."),
            Localizer.translate("Memory not enough."),
            Localizer.translate("Cancelled by user.")};

    byte writeContacts(final Vector items);
}
