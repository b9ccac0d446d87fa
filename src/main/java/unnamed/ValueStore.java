/*
 * Holds values in fixed slots of six types, sized from a ValueSlotCounts, and uses one int mask
 * per type to record which slots were set since the last clear. Setters store the value and set
 * bit 1 << index. mergeFrom uses those bits to copy only the other store's set slots, while
 * copyFrom overwrites every slot. Mask bits are distinct only for indexes 0 to 31, since Java uses
 * the low five bits of an int shift count.
 */
package unnamed;

public final class ValueStore {
	public long[] longValues;

	public byte[] byteValues;

	public boolean[] boolValues;

	public String[] stringValues;

	public int[] intValues;

	public Object[] objectValues;

	/**
	 * Bit i is set once long slot i has been written through setLong, a merge or a copy.
	 */
	public int longSetMask;

	public int byteSetMask;

	public int boolSetMask;

	public int stringSetMask;

	public int intSetMask;

	public int objectSetMask;

	public ValueStore(ValueSlotCounts counts) {
		stringValues = new String[counts.stringSlotCount()];
		intValues = new int[counts.intSlotCount()];
		longValues = new long[counts.longSlotCount()];
		byteValues = new byte[counts.byteSlotCount()];
		boolValues = new boolean[counts.boolSlotCount()];
		objectValues = new Object[counts.objectSlotCount()];
		// Also zeroes the masks, so a fresh store reports no slot as set.
		clearValues();
	}

	public final void clearValues() {
		for (byte index = 0; index < stringValues.length; ++index) {
			stringValues[index] = null;
		}
		for (byte index = 0; index < intValues.length; ++index) {
			intValues[index] = 0;
		}
		for (byte index = 0; index < longValues.length; ++index) {
			longValues[index] = 0L;
		}
		for (byte index = 0; index < byteValues.length; ++index) {
			byteValues[index] = 0;
		}
		for (byte index = 0; index < boolValues.length; ++index) {
			boolValues[index] = false;
		}
		for (byte index = 0; index < objectValues.length; ++index) {
			objectValues[index] = null;
		}
		boolSetMask = byteSetMask = longSetMask = intSetMask =
		    stringSetMask = 0;
		objectSetMask = 0;
	}

	/**
	 * Overwrites all slots, set or not, with the other store's values and replaces the masks. The
	 * other store's arrays must be at least as long as these.
	 */
	public final void copyFrom(ValueStore other) {
		for (byte i = 0; i < stringValues.length; ++i) {
			stringValues[i] = other.stringValues[i];
		}
		for (byte i = 0; i < intValues.length; ++i) {
			intValues[i] = other.intValues[i];
		}
		for (byte i = 0; i < longValues.length; ++i) {
			longValues[i] = other.longValues[i];
		}
		for (byte i = 0; i < byteValues.length; ++i) {
			byteValues[i] = other.byteValues[i];
		}
		for (byte i = 0; i < boolValues.length; ++i) {
			boolValues[i] = other.boolValues[i];
		}
		stringSetMask = other.stringSetMask;
		intSetMask = other.intSetMask;
		longSetMask = other.longSetMask;
		byteSetMask = other.byteSetMask;
		boolSetMask = other.boolSetMask;
	}

	public final void mergeFrom(ValueStore other) {
		byte index = 0;
		while (index < stringValues.length) {
			if ((other.stringSetMask & 1 << index) != 0) {
				stringValues[index] = other.stringValues[index];
			}
			++index;
		}
		// Example: an other.intSetMask of 0b101 copies int slots 0 and 2, keeps slot 1, and adds
		// bits 0 and 2 to this mask.
		for (index = 0; index < intValues.length; ++index) {
			if ((other.intSetMask & 1 << index) != 0) {
				intValues[index] = other.intValues[index];
			}
		}
		for (index = 0; index < longValues.length; ++index) {
			if ((other.longSetMask & 1 << index) != 0) {
				longValues[index] = other.longValues[index];
			}
		}
		for (index = 0; index < byteValues.length; ++index) {
			if ((other.byteSetMask & 1 << index) != 0) {
				byteValues[index] = other.byteValues[index];
			}
		}
		for (index = 0; index < boolValues.length; ++index) {
			if ((other.boolSetMask & 1 << index) != 0) {
				boolValues[index] = other.boolValues[index];
			}
		}
		stringSetMask |= other.stringSetMask;
		intSetMask |= other.intSetMask;
		longSetMask |= other.longSetMask;
		byteSetMask |= other.byteSetMask;
		boolSetMask |= other.boolSetMask;
	}

	public final String getString(byte index) {
		// An unset or cleared slot reads as an empty string rather than null.
		return StringUtil.orEmpty(stringValues[index]);
	}

	public final void setString(byte index, String value) {
		// A null value is stored as empty, and the slot still counts as set.
		stringValues[index] = StringUtil.orEmpty(value);
		stringSetMask |= 1 << index;
	}

	public final int getInt(byte index) {
		return intValues[index];
	}

	public final void setInt(byte index, int value) {
		intValues[index] = value;
		intSetMask |= 1 << index;
	}

	public final boolean hasInt(byte index) {
		// Tells an int set to 0 apart from one never set, which getInt cannot do.
		return (intSetMask & 1 << index) != 0;
	}

	public final long getLong(byte index) {
		return longValues[index];
	}

	public final void setLong(byte index, long value) {
		longValues[index] = value;
		longSetMask |= 1 << index;
	}

	public final byte getByte(byte index) {
		return byteValues[index];
	}

	public final void setByte(byte index, byte value) {
		byteValues[index] = value;
		byteSetMask |= 1 << index;
	}

	public final boolean getBool(byte index) {
		return boolValues[index];
	}

	public final void setBool(byte index, boolean value) {
		boolValues[index] = value;
		boolSetMask |= 1 << index;
	}

	public final Object getObject(byte index) {
		return objectValues[index];
	}

	public final void setObject(byte index, Object value) {
		objectValues[index] = value;
		objectSetMask |= 1 << index;
	}
}
