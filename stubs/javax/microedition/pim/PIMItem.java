package javax.microedition.pim;

/** Stand-in for the phone's address book (JSR-75 PIM), not the real API: see PIM. */
public interface PIMItem {
    int ATTR_NONE = 0;

    int countValues(int field);

    String getString(int field, int index);

    String[] getStringArray(int field, int index);

    int getAttributes(int field, int index);

    void addString(int field, int attributes, String value);

    void addStringArray(int field, int attributes, String[] value);

    void commit() throws PIMException;
}
