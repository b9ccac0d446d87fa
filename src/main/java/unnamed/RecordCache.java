/*
 * Caches images and data in MIDP record stores, one RecordCache per logical name, and loads images
 * from those stores, files or bundled resources. getInstance must run first: it registers the
 * derived record-store name ("I_" plus the encoded key) in storeNames, which open and loadRecords
 * read. Each entry is written as two consecutive records, key then data. The names of stores that
 * are known to exist are kept, oldest first, in a static list. Once that list holds more than 100
 * names, the oldest stores are deleted before another is opened.
 */
package unnamed;

import Main.MORANGE;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/**
 * An image and data cache that uses RecordStore.
 */
public final class RecordCache 
{
	/**
	 * Logical key given to getInstance; the real record-store name comes from storeNames.
	 */
	private String storeName;
	/**
	 * Store opened by open; while it is null, writeEntry and deleteStore do nothing and
	 * availableSpace returns 0.
	 */
	private RecordStore store;
	/**
	 * Each key maps to itself. It holds keys written or seen while loading, and every access
	 * synchronizes on the table.
	 */
	private Hashtable keys;
	/**
	 * Known store names, oldest first; deleteOldStores removes from the front.
	 */
	private static final Vector openStores;
	/**
	 * Two-element arrays of URL prefix and resource path, filled by loadImageMap.
	 */
	private static Vector imageMappings;
	/**
	 * One cache per logical name, so repeated getInstance calls share a keys set.
	 */
	private static Hashtable instances;
	/**
	 * Logical name to derived record-store name, filled once per name by lookupString.
	 */
	private static final Hashtable storeNames;

	
	private RecordCache()
	{
		this.keys = new Hashtable();
	}
	
	/**
	 * Loads the image map from the /p/l resource.
	 */
	public static void loadImageMap() 
	{
		// Lines are expected as prefix, tab, path. Blank lines, lines starting with ";" and lines
		// without exactly two tab-separated fields are skipped.
		final Vector lines = StreamUtil.readLines("/p/l");
		for (int i = 0; i < lines.size(); ++i) {
			String[] split;
			final String s = (String) lines.elementAt(i);
			if (StringUtil.isEmpty(s) || s.startsWith(";") || (split = StringUtil.split(s, "\t")).length != 2) {
				continue;
			}
			// The path is made absolute under /p/, so "a.png" becomes "/p/a.png".
			split[1] = "/p/" + split[1];
			RecordCache.imageMappings.addElement(split);
		}
	}
	
	/**
	 * Collects stores in use.
	 */
	public static void collectStoreNames(final String[] stores)
	{
		// Only names with the "I_" prefix are kept, which is the prefix getInstance gives the
		// names it derives.
		collectPrefixed(stores, RecordCache.openStores, "I_");
	}
	
	/**
	 * Collects in use stores that start with the given prefix.
	 */
	public static void collectPrefixed(final String[] stores, final Vector names, final String prefix) 
	{
		if (stores == null) {
			return;
		}
		synchronized (names) {
			for (int i = 0; i < stores.length; ++i) {
				if (stores[i].startsWith(prefix)) {
					names.addElement(stores[i]);
				}
			}
		}
	}
	
	/**
	 * Trims open stores if their number is over 100.
	 */
	private static void trimOpenStores()
	{
		deleteOldStores(RecordCache.openStores, 100);
	}
	
	/**
	 * Deletes the old store if the size is over the given number.
	 */
	public static void deleteOldStores(final Vector stores, final int max)
	{
		synchronized (stores) {
			// Runs size minus max times: with 103 names and max 100, the first three are deleted.
			// When a delete throws, the name stays at the front and the next pass tries it again.
			for (int i = stores.size(); i > max; --i) {
				try {
					RecordStore.deleteRecordStore((String) stores.firstElement());
					stores.removeElementAt(0);
				} catch (Exception ex) {
					MORANGE.log("IC.CE: " + ex);
				}
			}
		}
	}
	
	/**
	 * Getter for record store instances.
	 */
	public static RecordCache getInstance(final String storeName) 
	{
		// Null or empty names get no instance, so callers must check for null.
		if (StringUtil.isEmpty(storeName)) {
			return null;
		}
		RecordCache instance;
		synchronized (RecordCache.instances) {
			if ((instance = (RecordCache) RecordCache.instances.get(storeName)) == null) {
				instance = new RecordCache();
				instance.storeName = storeName;
				RecordCache.instances.put(storeName, instance);
				// Derives and caches the store name now so open and loadRecords can find it; the
				// returned name is not needed here.
				lookupString(storeName, RecordCache.storeNames, "I_");
			}
		}
		return instance;
	}
	
	/**
	 * Loads images into the given collection.
	 */
	public static void loadImages(final String storeName, final Vector urls, final Hashtable images, final Hashtable resourceImages)
 {
		// Outside phoneMode images come from the record stores, in phoneMode from the file-support
		// callback.
		if (!MORANGE.phoneMode) {
			RecordCache recordCache;
			if ((recordCache = getInstance(storeName)) != null) {
				recordCache.loadRecords(urls, images);
			}
		}
		else {
			final TransferCallback files = FileSupport.get();
			for (int i = 0; i < urls.size(); ++i) {
				final String url;
				if (!images.contains(url = (String) urls.elementAt(i))) {
					final byte[] bytes;
					// A null byte array skips the URL here and leaves it for the resource-mapping
					// pass below.
					if ((bytes = files.toBytes()) == null) {
						continue;
					}
					images.put(url, FormPage.loadImage(url, bytes, true));
				}
			}
		}
		
		// Second pass: the first mapping whose prefix starts the URL decides. Later mappings are
		// not tried even if that image fails to load. Results go into resourceImages, not images.
		for (int i = 0; i < urls.size(); ++i) {
			final String url;
			if (!images.contains(url = (String) urls.elementAt(i))) {
				for (int j = 0; j < RecordCache.imageMappings.size(); ++j) {
					final String[] mapping;
					final int index = url.indexOf((mapping = (String[]) RecordCache.imageMappings.elementAt(j))[0]);
					if (index == 0) {
						Image image = null;
						if ((image = FormPage.loadImage(url, mapping[1], MORANGE.phone != null)) != null) {
							resourceImages.put(url, image);
							break;
						}
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Encodes and looks up string in a hashtable.
	 */
	public static String lookupString(final String key, final Hashtable names, final String prefix) 
	{
		synchronized (names) {
			String name;
			// A name is derived only once per key. Each encoded byte becomes one char, and the
			// prefix is put in front.
			if (StringUtil.isEmpty(name = (String) names.get(key))) {
				final byte[] encoded = StringUtil.toBytes(new Encoder().encode(key));
				final StringBuffer sb = new StringBuffer();
				for (int i = 0; i < encoded.length; ++i) {
					sb.append((char) encoded[i]);
				}
				name = prefix + sb.toString();
				names.put(key, name);
			}
			return name;
		}
	}
	
	/**
	 * Opens record store.
	 */
	public final synchronized void open(final int part)
	{
		// Does nothing while a store is open, so close must come before opening another part.
		if (this.store != null) {
			return;
		}
		// More than 100 known stores are first trimmed down to 100 by deleting the oldest.
		if (RecordCache.openStores.size() > 100) {
			trimOpenStores();
		}
		try {
			// Part 0 uses the base name and part n appends "_n", so part 2 of "I_x" is "I_x_2".
			final String name = (String) RecordCache.storeNames.get(this.storeName) + ((part == 0) ? "" : ("_" + part));
			// Creates the store if absent. On failure the error is logged and store stays null.
			this.store = RecordStore.openRecordStore(name, true);
			synchronized (RecordCache.openStores) {
				if (!RecordCache.openStores.contains(name)) {
					RecordCache.openStores.addElement(name);
				}
			}
		} catch (Exception ex) {
			MORANGE.log("IC.o: " + ex);
		} 
	}
	
	/**
	 * Closes record store.
	 */
	public final synchronized void close() 
	{
		if (this.store == null) {
			return;
		}
		try {
			this.store.closeRecordStore();
		} catch (Exception ex) {
			MORANGE.log("IC.c: " + ex);
		} finally {
			// Cleared even when closing fails, so a later open can try again.
			this.store = null;
		}
	}
	
	/**
	 * Deletes record store.
	 */
	public final synchronized void deleteStore()
	{
		if (this.store == null) {
			return;
		}
		try {
			MORANGE.log("IC.ds1: " + this.storeName);
			// Read before close, because close sets store to null.
			final String name = this.store.getName();
			this.close();
			RecordStore.deleteRecordStore(name); // deletes store
			synchronized (this.keys) { // clears keys
				this.keys.clear();
			}
		} catch (Exception ex) {
			MORANGE.log("IC.ds2: " + ex);
		} 
	}
	
	/**
	 * Returns if this set of keys contains the key.
	 */
	public final boolean hasKey(final String key) 
	{
		synchronized (this.keys) {
			return this.keys.containsKey(key);
		}
	}
	
	/**
	 * Returns available space on the current store.
	 */
	public final int availableSpace() 
	{
		if (this.store == null) {
			return 0;
		}
		try {
			// Keeps 100 bytes in reserve, so the result can be zero or negative on a nearly full
			// store.
			return this.store.getSizeAvailable() - 100;
		} catch (Exception ex) {
			MORANGE.log("IC.sa: " + ex);
			return 0;
		} 
	}
	
	/**
	 * Adds entry to record store.
	 */
	public final void writeEntry(final String key, final byte[] data) {
		if (this.store == null) {
			return;
		}
		try {
			final byte[] keyBytes = StringUtil.toBytes(key);
			// A key record without its data record would break the pairing, so space for both is
			// checked first: a 10-byte key with 500-byte data needs more than 510 free bytes
			// beyond the reserve.
			if (keyBytes.length + data.length > this.availableSpace()) { // key and data pair up: both or neither
				throw new RecordStoreFullException();
			}
			this.store.addRecord(keyBytes, 0, keyBytes.length);
			this.store.addRecord(data, 0, data.length);
			synchronized (this.keys) {
				this.keys.put(key, key);
			}
		} catch (Exception ex) {
			String name = "";
			try {
				name = this.store.getName();
			}
			catch (Exception ex2) {
			}
			MORANGE.log("IC.ai: " + ex + " " + name);
			// A full store is closed, so the next write must open a store again.
			if (ex instanceof RecordStoreFullException) {
				this.close();
			}
		}
	}
	
	/**
	 * Returns load limit.
	 */
	public static int getLoadLimit()
	{
		// Matches the loop in loadRecords: one part without a phone, up to 40 parts (base plus _1
		// to _39) with one.
		if (MORANGE.phone == null) {
			return 1;
		}
		return 40;
	}
	
	/**
	 * Reads records from the RecordStore.
	 */
	private void loadRecords(final Vector urls, final Hashtable images) 
	{
		// Parts are read in order (base, _1, _2 and so on), stopping at the first one that cannot
		// be opened, since false forbids creating it.
		for (int i = 0; (MORANGE.phone == null && i == 0) || (MORANGE.phone != null && i < getLoadLimit()); ++i) {
			try {
				RecordStore recordStore;
				try {
					recordStore = RecordStore.openRecordStore((String) RecordCache.storeNames.get(this.storeName) + ((i == 0) ? "" : ("_" + i)), false);
				} catch (Exception ex2) {
					break;
				}
				final int numRecords = recordStore.getNumRecords();
				synchronized (this.keys) {
					// Record ids start at 1, with keys at odd ids and data at the next id. With 5
					// records, j takes 1 and 3, and record 5 is left unread.
					for (int j = 1; j <= numRecords - 1; j += 2) {
						final String key;
						// Each key found is added to keys even when its data is not loaded, so
						// hasKey reports it.
						this.keys.put(key = StringUtil.fromBytes(recordStore.getRecord(j)), key);
						if (!images.contains(key)) {
							if (!urls.contains(key)) {
								continue;
							}
							byte[] record = null;
							try {
								record = recordStore.getRecord(j + 1);
							} catch (OutOfMemoryError outOfMemoryError) {
								System.gc();
								MORANGE.log("IC.GI: " + outOfMemoryError);
								continue;
							}
							images.put(key, FormPage.loadImage(key, record, MORANGE.phone != null));
						}
					}
				}
				recordStore.closeRecordStore();
			} catch (Exception ex) {
				MORANGE.log("IC.gi: " + ex);
			} 
		}
	}
	
	/**
	 * Initialise static fields.
	 */
	static {
		RecordCache.instances = new Hashtable();
		storeNames = new Hashtable();
		openStores = new Vector();
		RecordCache.imageMappings = new Vector();
	}
}
