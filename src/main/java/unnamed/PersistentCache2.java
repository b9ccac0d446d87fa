package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

public final class PersistentCache2 implements Refreshable {
    private static PersistentCache2 instance = null;
    private String cacheName = "";
    public Vector entries = new Vector();

    private PersistentCache2() {
        instance = this;
        MORANGE.instance.addRefreshable(this);
    }

    public static synchronized PersistentCache2 getInstance() {
        if(instance == null) {
            new PersistentCache2();
        }

        return instance;
    }

    public final void setSession(String session) {
        synchronized(this.entries) {
            this.entries.removeAllElements();
        }

        this.cacheName = new StringBuffer().append("PCacheEx").append(session).toString();
    }

    public final void removeByRecord(String record) {
        if(MORANGE.phoneMode) {
            return;
        }
        synchronized(this.entries) {
            for(int i = 0; i < this.entries.size(); ++i) {
                ServiceKey entry;
                if(StringUtil.equal((entry = (ServiceKey)this.entries.elementAt(i)).value, record)) {
                    this.entries.removeElementAt(i--);
                }
            }

        }
    }

    public final void addEntry(ServiceKey key) {
        if(MORANGE.phoneMode) {
            return;
        }

        if(!(StringUtil.isEmpty(key.name) || StringUtil.isEmpty(key.value))) {
            synchronized(this.entries) {
                ServiceKey existing = null;
                int index;
                if((index = this.entries.indexOf(key)) >= 0) {
                    existing = (ServiceKey)this.entries.elementAt(index);
                }

                if(existing == null) {
                    this.entries.addElement(key);
                } else {
                    // drop the store the old value pointed to before replacing it
                    if(!StringUtil.isEmpty(existing.value) && !existing.value.equals(key.value)) {
                        RecordStoreWrapper.removeStore(existing.value, true);
                    }

                    existing.value = key.value;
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

            for(int i = 0; i < this.entries.size(); ++i) {
                ServiceKey entry = (ServiceKey)this.entries.elementAt(i);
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
                    ServiceKey entry = new ServiceKey(in);
                    if(!(StringUtil.isEmpty(entry.name) || StringUtil.isEmpty(entry.value))) {
                        this.entries.addElement(entry);
                        PageCacheIndex.register(entry.name, entry.value);
                    }
                }

                PageCacheIndex.commit();
                long elapsed = System.currentTimeMillis() - startTime;
                MORANGE.log(new StringBuffer().append("PBFS: ").append(elapsed).toString());
            }
        }
    }
}
