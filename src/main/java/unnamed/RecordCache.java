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
	private String storeName;
	private RecordStore store;
	private Hashtable keys;
	private static final Vector openStores;
	private static Vector imageMappings;
	private static Hashtable instances;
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
		final Vector lines = StreamUtil.readLines("/p/l");
		for (int i = 0; i < lines.size(); ++i) {
			String[] split;
			final String s = (String) lines.elementAt(i);
			if (StringUtil.isEmpty(s) || s.startsWith(";") || (split = StringUtil.split(s, "\t")).length != 2) {
				continue;
			}
			split[1] = "/p/" + split[1];
			RecordCache.imageMappings.addElement(split);
		}
	}
	
	/**
	 * Collects stores in use.
	 */
	public static void collectStoreNames(final String[] array)
	{
		collectPrefixed(array, RecordCache.openStores, "I_");
	}
	
	/**
	 * Collects in use stores that start with the given prefix.
	 */
	public static void collectPrefixed(final String[] array, final Vector vector, final String s) 
	{
		if (array == null) {
			return;
		}
		synchronized (vector) {
			for (int i = 0; i < array.length; ++i) {
				if (array[i].startsWith(s)) {
					vector.addElement(array[i]);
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
	public static void deleteOldStores(final Vector vector, final int n)
	{
		synchronized (vector) {
			for (int i = vector.size(); i > n; --i) {
				try {
					RecordStore.deleteRecordStore((String) vector.firstElement());
					vector.removeElementAt(0);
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
		if (StringUtil.isEmpty(storeName)) {
			return null;
		}
		RecordCache instance;
		synchronized (RecordCache.instances) {
			if ((instance = (RecordCache) RecordCache.instances.get(storeName)) == null) {
				instance = new RecordCache();
				instance.storeName = storeName;
				RecordCache.instances.put(storeName, instance);
				lookupString(storeName, RecordCache.storeNames, "I_");
			}
		}
		return instance;
	}
	
	/**
	 * Loads images into the given collection.
	 */
	public static void loadImages(final String s, final Vector vector, final Hashtable hashtable, final Hashtable hashtable2)
 {
		if (!MORANGE.phoneMode) {
			RecordCache recordCache;
			if ((recordCache = getInstance(s)) != null) {
				recordCache.loadRecords(vector, hashtable);
			}
		}
		else {
			final TransferCallback value = FileSupport.get();
			for (int i = 0; i < vector.size(); ++i) {
				final String s2;
				if (!hashtable.contains(s2 = (String) vector.elementAt(i))) {
					final byte[] bytes;
					if ((bytes = value.toBytes()) == null) {
						continue;
					}
					hashtable.put(s2, FormPage.loadImage(s2, bytes, true));
				}
			}
		}
		
		for (int i = 0; i < vector.size(); ++i) {
			final String s3;
			if (!hashtable.contains(s3 = (String) vector.elementAt(i))) {
				for (int j = 0; j < RecordCache.imageMappings.size(); ++j) {
					final String[] array;
					final int index = s3.indexOf((array = (String[]) RecordCache.imageMappings.elementAt(j))[0]);
					if (index == 0) {
						Image image = null;
						if ((image = FormPage.loadImage(s3, array[1], MORANGE.phone != null)) != null) {
							hashtable2.put(s3, image);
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
	public static String lookupString(final String key, final Hashtable hashtable, final String s) 
	{
		synchronized (hashtable) {
			String s2;
			if (StringUtil.isEmpty(s2 = (String) hashtable.get(key))) {
				final byte[] encode = StringUtil.toBytes(new Encoder().encode(key));
				final StringBuffer sb = new StringBuffer();
				for (int i = 0; i < encode.length; ++i) {
					sb.append((char) encode[i]);
				}
				s2 = s + sb.toString();
				hashtable.put(key, s2);
			}
			return s2;
		}
	}
	
	/**
	 * Opens record store.
	 */
	public final synchronized void open(final int i)
	{
		if (this.store != null) {
			return;
		}
		if (RecordCache.openStores.size() > 100) {
			trimOpenStores();
		}
		try {
			final String string = (String) RecordCache.storeNames.get(this.storeName) + ((i == 0) ? "" : ("_" + i));
			this.store = RecordStore.openRecordStore(string, true);
			synchronized (RecordCache.openStores) {
				if (!RecordCache.openStores.contains(string)) {
					RecordCache.openStores.addElement(string);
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
			return this.store.getSizeAvailable() - 100;
		} catch (Exception ex) {
			MORANGE.log("IC.sa: " + ex);
			return 0;
		} 
	}
	
	/**
	 * Adds entry to record store.
	 */
	public final void writeEntry(final String s, final byte[] array) {
		if (this.store == null) {
			return;
		}
		try {
			final byte[] bytes = StringUtil.toBytes(s);
			if (bytes.length + array.length > this.availableSpace()) { // key and data pair up: both or neither
				throw new RecordStoreFullException();
			}
			this.store.addRecord(bytes, 0, bytes.length);
			this.store.addRecord(array, 0, array.length);
			synchronized (this.keys) {
				this.keys.put(s, s);
			}
		} catch (Exception ex) {
			String name = "";
			try {
				name = this.store.getName();
			}
			catch (Exception ex2) {
			}
			MORANGE.log("IC.ai: " + ex + " " + name);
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
		if (MORANGE.phone == null) {
			return 1;
		}
		return 40;
	}
	
	/**
	 * Reads records from the RecordStore.
	 */
	private void loadRecords(final Vector vector, final Hashtable hashtable) 
	{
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
					for (int j = 1; j <= numRecords - 1; j += 2) {
						final String key;
						this.keys.put(key = StringUtil.fromBytes(recordStore.getRecord(j)), key);
						if (!hashtable.contains(key)) {
							if (!vector.contains(key)) {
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
							hashtable.put(key, FormPage.loadImage(key, record, MORANGE.phone != null));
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
