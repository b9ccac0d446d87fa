/*
 * Two bounded string caches: a persistent one written through RecordStoreWrapper under store names
 * that RecordCache derives with the "V_" prefix, and an in-memory textCache. Each keeps a vector
 * of keys in insertion order, which is used to cap its size at about 200. storeKeys seeds
 * cacheKeys from existing store names.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class PersistentCache {
    private static final Hashtable valueCache = new Hashtable();
    private static final Vector cacheKeys = new Vector();

    private static final Hashtable textCache = new Hashtable();
    private static final Vector textKeys = new Vector();

    private PersistentCache() {
    }

    public static void storeKeys(String[] keys) {
        RecordCache.collectPrefixed(keys, cacheKeys, "V_");
    }

    private static void trimKeys() {
        RecordCache.deleteOldStores(cacheKeys, 200);
    }

    private static String toKey(String key) {
        if (StringUtil.isEmpty(key)) {
            return null;
        }
        return RecordCache.lookupString(key, valueCache, "V_");
    }

    public static void put(String key, String value) {
        if (StringUtil.isEmpty(key)) {
            return;
        }

        // Older stores are trimmed only when more than 200 names are already tracked.
        if (cacheKeys.size() > 200) {
            trimKeys();
        }

        String storeKey = toKey(key);
        // The check and the add share one lock, so the same store name is not tracked twice.
        synchronized (cacheKeys) {
            if (!cacheKeys.contains(storeKey)) {
                cacheKeys.addElement(storeKey);
            }
        }

        RecordStoreWrapper.saveRecord(storeKey, StringUtil.toBytes(value));
    }

    public static String get(String key) {
        return StringUtil.fromBytes(RecordStoreWrapper.loadRecord(toKey(key)));
    }

    public static void remove(String key) {
        String storeKey = toKey(key);
        cacheKeys.removeElement(storeKey);
        RecordStoreWrapper.deleteStore(storeKey);
    }

    public static void putText(String key, String value) {
        if (StringUtil.isEmpty(key)) {
            return;
        }

        synchronized (textKeys) {
            // Oldest keys go first while there are more than 200, so after adding a new key up to
            // 201 can remain.
            while (textKeys.size() > 200) {
                textCache.remove((String) textKeys.firstElement());
                textKeys.removeElementAt(0);
            }

            if (!textKeys.contains(key)) {
                textKeys.addElement(key);
            }
        }

        // Putting an existing key overwrites its value without moving it in the eviction order.
        textCache.put(key, value);
    }

    public static String getText(String key) {
        // A null key is looked up as ""; a missing entry gives "".
        return StringUtil.orEmpty((String) textCache.get(StringUtil.orEmpty(key)));
    }

    public static void removeText(String key) {
        if (StringUtil.isEmpty(key)) {
            return;
        }

        textKeys.removeElement(key);
        textCache.remove(key);
    }
}
