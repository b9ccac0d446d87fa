package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Stand-in for the phone's address book (JSR-75 PIM), not the real API: only the members the app calls
 * (ContactExporter, PhoneBookReader). Contacts live in memory. They are seeded once from the UTF-8 text file
 * named by the system property morange.pim.file, one contact per line:
 * Name TAB mobile [TAB email [TAB home [TAB office]]]. A test adds its own with createContact() and commit().
 */
public abstract class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;
    public static final int WRITE_ONLY = 2;
    public static final int READ_WRITE = 3;

    private static PIM instance;

    public static synchronized PIM getInstance() {
        if (instance == null) {
            instance = new MemoryPIM();
        }
        return instance;
    }

    public abstract PIMList openPIMList(int pimListType, int mode) throws PIMException;
}

final class MemoryPIM extends PIM {
    final Vector contacts = new Vector();

    MemoryPIM() {
        String file = System.getProperty("morange.pim.file");
        if (file == null || file.length() == 0) {
            return;
        }
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            try {
                for (String line; (line = in.readLine()) != null;) {
                    if (line.trim().length() > 0) {
                        this.contacts.addElement(MemoryContact.parse(this, line));
                    }
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            System.err.println("PIM stand-in: cannot read " + file + ": " + e);
        }
    }

    public PIMList openPIMList(int pimListType, int mode) throws PIMException {
        if (pimListType != CONTACT_LIST) {
            throw new PIMException("list type " + pimListType);
        }
        return new MemoryContactList(this);
    }
}

final class MemoryContactList implements ContactList {
    private final MemoryPIM pim;
    private boolean closed;

    MemoryContactList(MemoryPIM pim) {
        this.pim = pim;
    }

    public Contact createContact() {
        return new MemoryContact(this.pim);
    }

    public boolean isSupportedField(int field) {
        return field == Contact.FORMATTED_NAME || field == Contact.NAME || field == Contact.TEL
                || field == Contact.EMAIL;
    }

    public int stringArraySize(int field) {
        return field == Contact.NAME ? 2 : 0;
    }

    public boolean isSupportedArrayElement(int field, int element) {
        return field == Contact.NAME && element >= 0 && element < 2;
    }

    public Enumeration items() throws PIMException {
        if (this.closed) {
            throw new PIMException("closed");
        }
        synchronized (this.pim.contacts) {
            Vector copy = new Vector();
            for (int i = 0; i < this.pim.contacts.size(); i++) {
                copy.addElement(this.pim.contacts.elementAt(i));
            }
            return copy.elements();
        }
    }

    public void close() {
        this.closed = true;
    }
}

final class MemoryContact implements Contact {
    private final MemoryPIM pim;
    /** {Integer field, Integer attributes, String or String[] value} */
    private final Vector values = new Vector();

    MemoryContact(MemoryPIM pim) {
        this.pim = pim;
    }

    static MemoryContact parse(MemoryPIM pim, String line) {
        String[] parts = new String[5];
        int from = 0;
        for (int i = 0; i < parts.length && from <= line.length(); i++) {
            int tab = line.indexOf('\t', from);
            if (tab < 0) {
                tab = line.length();
            }
            parts[i] = line.substring(from, tab).trim();
            from = tab + 1;
        }
        MemoryContact contact = new MemoryContact(pim);
        String name = parts[0];
        contact.addString(FORMATTED_NAME, ATTR_NONE, name);
        int space = name.lastIndexOf(' ');
        contact.addStringArray(NAME, ATTR_NONE, new String[] {space < 0 ? name : name.substring(space + 1),
                space < 0 ? null : name.substring(0, space)});
        contact.addNonEmpty(TEL, ATTR_MOBILE, parts[1]);
        contact.addNonEmpty(EMAIL, ATTR_NONE, parts[2]);
        contact.addNonEmpty(TEL, ATTR_HOME, parts[3]);
        contact.addNonEmpty(TEL, ATTR_WORK, parts[4]);
        return contact;
    }

    private void addNonEmpty(int field, int attributes, String value) {
        if (value != null && value.length() > 0) {
            addString(field, attributes, value);
        }
    }

    private Object[] value(int field, int index) {
        for (int i = 0, n = 0; i < this.values.size(); i++) {
            Object[] v = (Object[]) this.values.elementAt(i);
            if (((Integer) v[0]).intValue() == field && n++ == index) {
                return v;
            }
        }
        throw new IndexOutOfBoundsException(field + "/" + index);
    }

    public int countValues(int field) {
        int n = 0;
        for (int i = 0; i < this.values.size(); i++) {
            if (((Integer) ((Object[]) this.values.elementAt(i))[0]).intValue() == field) {
                n++;
            }
        }
        return n;
    }

    public String getString(int field, int index) {
        return (String) value(field, index)[2];
    }

    public String[] getStringArray(int field, int index) {
        return (String[]) value(field, index)[2];
    }

    public int getAttributes(int field, int index) {
        return ((Integer) value(field, index)[1]).intValue();
    }

    public void addString(int field, int attributes, String value) {
        this.values.addElement(new Object[] {new Integer(field), new Integer(attributes), value});
    }

    public void addStringArray(int field, int attributes, String[] value) {
        this.values.addElement(new Object[] {new Integer(field), new Integer(attributes), value});
    }

    public void commit() {
        synchronized (this.pim.contacts) {
            if (!this.pim.contacts.contains(this)) {
                this.pim.contacts.addElement(this);
            }
        }
    }
}
