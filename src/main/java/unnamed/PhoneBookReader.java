package unnamed;

import java.util.Enumeration;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

/**
 * Reads the phone book (JSR-75 PIM; loaded by PimSupport.getSyncTask): openList opens the contact list,
 * start reads it in a thread, handing each contact to the FieldSink (name, email, mobile, office, home),
 * then notifies the lock object. Status as SyncTask.statusMessages.
 */
public final class PhoneBookReader implements SyncTask {
    private FieldSink target;
    private Object lock;
    private ContactList list;
    private byte status = 1;
    private volatile boolean cancelled;
    private boolean reading;

    public final void openList(FieldSink target, Object lock) {
        this.target = target;
        this.lock = lock;
        try {
            this.list = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
            this.status = 0;
        } catch (OutOfMemoryError e) {
            this.status = 3;
        } catch (Throwable e) {
            Main.MORANGE.log("PBR: " + e);
            this.status = 2;
        }
    }

    public final boolean isListOpen() {
        return this.status == 0;
    }

    public final void cancel() {
        this.cancelled = true;
    }

    public final byte getStatus() {
        return this.status;
    }

    public final void start() {
        // PhoneBookScreen.run calls start again once the list is read: the reader reads once
        if (this.reading) {
            return;
        }
        this.reading = true;
        new Thread() {
            public final void run() {
                read();
                synchronized (PhoneBookReader.this.lock) {
                    PhoneBookReader.this.lock.notifyAll();
                }
            }
        }.start();
    }

    private void read() {
        try {
            for (Enumeration e = this.list.items(); e.hasMoreElements();) {
                if (this.cancelled) {
                    this.status = 4;
                    break;
                }
                Contact c = (Contact) e.nextElement();
                String mobile = null, home = null, office = null;
                for (int i = 0; i < c.countValues(Contact.TEL); i++) {
                    int attributes = c.getAttributes(Contact.TEL, i);
                    String number = c.getString(Contact.TEL, i);
                    if ((attributes & Contact.ATTR_MOBILE) != 0) {
                        mobile = number;
                    } else if ((attributes & Contact.ATTR_HOME) != 0) {
                        home = number;
                    } else if ((attributes & Contact.ATTR_WORK) != 0) {
                        office = number;
                    } else if (mobile == null) {
                        mobile = number;
                    }
                }
                String email = c.countValues(Contact.EMAIL) > 0 ? c.getString(Contact.EMAIL, 0) : null;
                this.target.send(name(c), email, mobile, office, home);
            }
        } catch (OutOfMemoryError e) {
            this.status = 3;
        } catch (Throwable e) {
            Main.MORANGE.log("PBR.R: " + e);
            this.status = 2;
        } finally {
            try {
                this.list.close();
            } catch (Throwable e) {
            }
        }
    }

    private static String name(Contact c) {
        if (c.countValues(Contact.FORMATTED_NAME) > 0) {
            return c.getString(Contact.FORMATTED_NAME, 0);
        }
        if (c.countValues(Contact.NAME) > 0) {
            String[] parts = c.getStringArray(Contact.NAME, 0);
            String given = parts.length > Contact.NAME_GIVEN ? parts[Contact.NAME_GIVEN] : null;
            String family = parts.length > Contact.NAME_FAMILY ? parts[Contact.NAME_FAMILY] : null;
            return StringUtil.isEmpty(given) ? StringUtil.orEmpty(family)
                    : StringUtil.isEmpty(family) ? given : given + " " + family;
        }
        return "";
    }
}
