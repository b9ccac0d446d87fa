/*
 * Caches images at two levels. Decoded Images live in a memory map whose size is capped, with the
 * least recently used entry dropped first. Raw bytes go into numbered record stores named DI_1,
 * DI_2 and so on. putImage and putData fill the two levels separately, and getImage checks memory
 * first, otherwise decoding the stored bytes on each call without putting the result back in
 * memory. The images map is the lock for the memory level and the records map is the lock for the
 * stored level; clearAll wipes both.
 */
package unnamed;

import Main.MORANGE;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Keeps decoded images in memory and their raw data in record stores.
 */
public final class ImageCache {
    /**
     * Keys of the images map, least recently used first; eviction takes from the front.
     */
    private static Vector keyOrder;
    private static Hashtable images;
    /**
     * Maps a URL to an int pair: the store's position in recordStores, then the record id within
     * that store.
     */
    private static Hashtable records;
    /**
     * The memory cap is 30 images when MORANGE.phone is null and 300 otherwise.
     */
    private static final int maxSize = MORANGE.phone == null ? 30 : 300;
    /**
     * Open stores in creation order; position i holds the store named DI_(i+1), and new records go
     * only to the last one.
     */
    private static Vector recordStores;

    static {
        ImageCache.keyOrder = new Vector();
        ImageCache.images = new Hashtable();
        ImageCache.records = new Hashtable();
        ImageCache.recordStores = new Vector();
    }

    private static int addRecord(RecordStore r, byte[] data, int offset, int length) {
        try {
            return r.addRecord(data, offset, length);
        } catch (Exception e) {
            MORANGE.log("DI._A: "+r+" "+data.length+" "+offset+" "+length+" "+e);
            return -1;
        }
    }

    private static RecordStore openNewStore() {
        try {
            // The name follows the current count, so the first store is DI_1; passing true creates
            // the store if it does not exist.
            RecordStore r = RecordStore.openRecordStore("DI_"+(ImageCache.recordStores.size()+1), true);
            ImageCache.recordStores.addElement(r);
            return r;
        } catch (Exception e) {
            MORANGE.log("DI._CNS: "+e);
            return null;
        }
    }

    private static void storeRecord(String key, byte data[], int offs, int len) {
        if (data == null || data.length == 0) return;
        RecordStore r = null;

        if (ImageCache.recordStores.isEmpty()) {
            r = openNewStore();
        } else {
            r = (RecordStore)ImageCache.recordStores.lastElement();
        }

        // if adding to the current store fails, try again in a new store
        int index;
        // A failed add returns -1, for example when the store is full. The data is then tried in a
        // freshly opened store, and if that also fails nothing is recorded for the key.
        if ((index = ImageCache.addRecord(r, data, offs, len)) < 0) {
            if ((r = openNewStore()) != null) {
                index = ImageCache.addRecord(r, data, offs, len);
            }
        }

        if (index >= 0) {
            // The record is always in the last store, because both the reused store and a newly
            // opened one sit at the end of recordStores.
            ImageCache.records.put(key, new int[] {ImageCache.recordStores.size()-1, index});
        }
    }

    public static void putImage(String url, Image i) {
        synchronized (ImageCache.images) {
            ImageCache.images.put(url, i);
            if (!ImageCache.keyOrder.contains(url)) ImageCache.keyOrder.addElement(url);
            // Example: with a cap of 30, adding a 31st distinct URL drops the one used least
            // recently.
            while (ImageCache.keyOrder.size() > ImageCache.maxSize) {
                ImageCache.evictOldest();
            }
        }
    }

    public static void putData(String url, byte[] data, int offs, int len) {
        if (data == null || data.length == 0) return;
        if (StringUtil.isEmpty(url)) return;

        synchronized (ImageCache.records) {
            ImageCache.storeRecord(url, data, offs, len);
        }
    }

    private static byte[] readRecord(int storeIndex, int r) {
        if (storeIndex < 0 || storeIndex > ImageCache.recordStores.size()) return null;
        RecordStore s = (RecordStore)ImageCache.recordStores.elementAt(storeIndex);

        try {
            return s.getRecord(r);
        } catch (Exception e) {
            MORANGE.log("DI.R: "+storeIndex+" "+r+" "+ImageCache.recordStores.size()+" "+e);
            return null;
        }
    }

    public static Image getImage(String url) {
        if (StringUtil.isEmpty(url)) return null;

        // An unsynchronized check first, so unknown URLs return null without taking either lock.
        if (ImageCache.records.containsKey(url) || ImageCache.images.containsKey(url)) {
            Image i;
            synchronized (ImageCache.images) {
                if ((i = (Image)ImageCache.images.get(url)) != null) {
                    // mark as most recently used
                    ImageCache.keyOrder.removeElement(url);
                    ImageCache.keyOrder.addElement(url);
                    return i;
                }
            }
            synchronized (ImageCache.records) {
                int[] where;
                // A URL whose image was evicted from memory and that has no stored bytes ends here
                // as null.
                if ((where = (int[])ImageCache.records.get(url)) == null) return null;
                byte[] data = ImageCache.readRecord(where[0], where[1]);
                return ImageLoader.loadImage(data);
            }
        }

        return null;
    }

    public static void removeImage(String url) {
        synchronized (ImageCache.images) {
            if (StringUtil.isEmpty(url)) return;
            ImageCache.images.remove(url);
            ImageCache.keyOrder.removeElement(url);
        }
    }

    private static void deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
            MORANGE.log("DI._DS: "+name+" "+e);
        }
    }

    public static void clearAll() {
        synchronized (ImageCache.images) {
            ImageCache.images.clear();
            ImageCache.keyOrder.removeAllElements();
        }

        synchronized (ImageCache.records) {
            ImageCache.records.clear();
            String name;

            // Each store is closed before it is deleted; a failure is logged and the loop goes on
            // with the next store.
            for (int i = 0; i < ImageCache.recordStores.size(); ++i) {
                try {
                    RecordStore s = (RecordStore)ImageCache.recordStores.elementAt(i);
                    name = s.getName();
                    s.closeRecordStore();
                    ImageCache.deleteStore(name);
                } catch (Exception e) {
                    MORANGE.log("DI.DA1: "+i+" "+e);
                }
            }

            ImageCache.recordStores.removeAllElements();

            String[] names;
            // Also deletes any DI_ store not in the list, such as stores left from an earlier run,
            // since the list starts empty on each launch.
            if ((names = RecordStore.listRecordStores()) != null) {
                for (int i = 0; i < names.length; ++i) {
                    if (names[i].startsWith("DI_")) {
                        ImageCache.deleteStore(names[i]);
                    }
                }
            }
        }
    }

    /**
     * Clears only the memory level; stored records can still be read back through getImage.
     */
    public static void clearImages() {
        synchronized (ImageCache.images) {
            ImageCache.images.clear();
            ImageCache.keyOrder.removeAllElements();
        }
    }

    /**
     * Removes the front key of keyOrder together with its image; returns false when there is
     * nothing to remove.
     */
    private static boolean evictOldest() {
        synchronized (ImageCache.images) {
            if (ImageCache.keyOrder.isEmpty() || ImageCache.images.isEmpty()) return false;
            ImageCache.images.remove(ImageCache.keyOrder.firstElement());
            ImageCache.keyOrder.removeElementAt(0);
            MORANGE.log("do: "+ImageCache.keyOrder.size());
            return true;
        }
    }

    public static int imageCount() { return ImageCache.images.size(); }
    public static int recordCount() { return ImageCache.records.size(); }
}
