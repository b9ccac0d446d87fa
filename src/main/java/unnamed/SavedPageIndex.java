/*
 * Keeps a lazily created singleton list of page-store entries for the current session, each
 * pairing a name with a store name, persisted as one record named from the session. setSession
 * clears the list and picks the record name; load appends entries from that record and registers
 * each with PageCacheIndex; onSave writes every entry back. addEntry merges entries the list
 * considers equal, removing a store the new value replaces. In phone mode removeByStore, addEntry,
 * onSave and load return immediately.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

public final class SavedPageIndex implements StateSaver {
    /**
     * Set by the constructor, which also registers the index with the main instance's refreshable
     * list.
     */
    private static SavedPageIndex instance = null;
    private String cacheName = "";
    public Vector entries = new Vector();

    private SavedPageIndex() {
        instance = this;
        MORANGE.instance.addRefreshable(this);
    }

    /**
     * Synchronized so concurrent first calls create one index.
     */
    public static synchronized SavedPageIndex getInstance() {
        if(instance == null) {
            new SavedPageIndex();
        }

        return instance;
    }

    /**
     * Call before load: it empties the list and derives the record name, e.g. session "2" uses
     * "PCacheEx2".
     */
    public final void setSession(String session) {
        synchronized(this.entries) {
            this.entries.removeAllElements();
        }

        this.cacheName = new StringBuffer().append("PCacheEx").append(session).toString();
    }

    public final void removeByStore(String store) {
        if(MORANGE.phoneMode) {
            return;
        }
        synchronized(this.entries) {
            for(int i = 0; i < this.entries.size(); ++i) {
                PageStoreEntry entry;
                if(StringUtil.equal((entry = (PageStoreEntry)this.entries.elementAt(i)).value, store)) {
                    // Stepping i back re-checks the slot the next element shifted into.
                    this.entries.removeElementAt(i--);
                }
            }

        }
    }

    public final void addEntry(PageStoreEntry entry) {
        if(MORANGE.phoneMode) {
            return;
        }

        // Entries lacking a name or a value are ignored.
        if(!(StringUtil.isEmpty(entry.name) || StringUtil.isEmpty(entry.value))) {
            synchronized(this.entries) {
                PageStoreEntry existing = null;
                int index;
                // indexOf uses the entry's equals, so a match is updated in place rather than
                // added again.
                if((index = this.entries.indexOf(entry)) >= 0) {
                    existing = (PageStoreEntry)this.entries.elementAt(index);
                }

                if(existing == null) {
                    this.entries.addElement(entry);
                } else {
                    // drop the store the old value pointed to before replacing it
                    if(!StringUtil.isEmpty(existing.value) && !existing.value.equals(entry.value)) {
                        RecordStoreWrapper.removeStore(existing.value, true);
                    }

                    // The existing entry keeps its list position; only its value changes.
                    existing.value = entry.value;
                }

            }
        }
    }

    public final void onSave() {
        if(MORANGE.phoneMode) {
            return;
        }
        synchronized(this.entries) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            // Entries are written back to back with no count; load reads until the buffer is
            // exhausted.
            for(int i = 0; i < this.entries.size(); ++i) {
                PageStoreEntry entry = (PageStoreEntry)this.entries.elementAt(i);
                entry.writeTo(out);
            }

            RecordStoreWrapper.saveRecord(this.cacheName, out.toByteArray(), true);
        }
    }

    public final void load() {
        if(MORANGE.phoneMode) {
            return;
        }
        synchronized(this.entries) {
            long startTime = System.currentTimeMillis();
            byte[] data = null;
            if((data = RecordStoreWrapper.loadFirstRecord(this.cacheName, true)) != null && data.length > 0) {
                ByteArrayInputStream in = new ByteArrayInputStream(data);

                while(in.available() > 0) {
                    PageStoreEntry entry = new PageStoreEntry(in);
                    // Applies the same name and value filter as addEntry.
                    if(!(StringUtil.isEmpty(entry.name) || StringUtil.isEmpty(entry.value))) {
                        this.entries.addElement(entry);
                        PageCacheIndex.register(entry.name, entry.value);
                    }
                }

                // Commits once after all registrations rather than per entry.
                PageCacheIndex.commit();
                long elapsed = System.currentTimeMillis() - startTime;
                MORANGE.log(new StringBuffer().append("PBFS: ").append(elapsed).toString());
            }
        }
    }
}
