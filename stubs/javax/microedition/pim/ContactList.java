package javax.microedition.pim;

/** Stand-in for the phone's address book (JSR-75 PIM), not the real API: see PIM. */
public interface ContactList extends PIMList {
    Contact createContact();

    boolean isSupportedField(int field);

    int stringArraySize(int field);

    boolean isSupportedArrayElement(int field, int element);
}
