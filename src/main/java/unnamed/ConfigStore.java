/*
 * Keeps string settings in a static Hashtable mirrored to one stored record. load replaces the
 * table with the record's count-prefixed key/value pairs, and put writes the whole table back
 * after each change unless a batch is open. beginBatch defers saving until endBatch, which saves
 * once. Table access in load, save, put and getOrDefault synchronizes on the table itself.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public final class ConfigStore {
    /**
     * Doubles as the lock for the synchronized table accesses.
     */
    private static Hashtable cache = new Hashtable();
    /**
     * While true, put only updates the table and the record is rewritten at endBatch.
     */
    private static boolean deferSaves = false;

    private ConfigStore() {
    }

    public static void load() {
        synchronized(cache) {
            cache.clear();
            byte[] data = null;
            // A missing or zero-length record leaves the table empty; a read error partway keeps
            // the pairs read so far and is logged.
            if((data = RecordStoreWrapper.loadFirstRecord("MoConfig", true)) != null && data.length != 0) {
                ByteArrayInputStream in = new ByteArrayInputStream(data);

                try {
                    int count = StreamUtil.readCount(in);

                    for(int i = 0; i < count; ++i) {
                        String key = StringUtil.fromBytes(StreamUtil.readBytes(in));
                        String value = StringUtil.fromBytes(StreamUtil.readBlock(in));
                        cache.put(key, value);
                    }
                } catch (Exception e) {
                    MORANGE.log("CS.I: " + e);
                }

                try {
                    in.close();
                } catch (Exception e) {
                }

            }
        }
    }

    public static void beginBatch() {
        deferSaves = true;
    }

    public static void endBatch() {
        deferSaves = false;
        save();
    }

    private static void save() {
        synchronized(cache) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Enumeration keys = cache.keys();

            try {
                // The count goes first, as load expects; keys use writeBytes and values
                // writeBlock, the same pairing load reads back.
                StreamUtil.writeCount(out, cache.size());

                while(keys.hasMoreElements()) {
                    String key = (String)keys.nextElement();
                    String value = (String)cache.get(key);
                    StreamUtil.writeBytes(out, StringUtil.toBytes(key));
                    StreamUtil.writeBlock(out, StringUtil.toBytes(value));
                }
            } catch (Exception e) {
                MORANGE.log("CS.S: " + e);
            }

            try {
                // Runs after the encoding block whether or not it failed; storage errors are
                // logged, not thrown.
                RecordStoreWrapper.saveRecord("MoConfig", StreamUtil.toByteArray(out), true);
            } catch (Exception e) {
                MORANGE.log("CS.S2: " + e);
            }

        }
    }

    public static void put(String key, String value) {
        synchronized(cache) {
            cache.put(key, value);
            if(!deferSaves) {
                save();
            }

        }
    }

    public static String get(String key) {
        // Delegates with an empty-string default, so callers never need a null check for absent
        // keys.
        return getOrDefault(key, "");
    }

    public static String getOrDefault(String key, String defaultValue) {
        synchronized(cache) {
            return StringUtil.orDefault((String)cache.get(key), defaultValue);
        }
    }
}
