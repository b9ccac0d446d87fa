/*
 * Base for records whose values live in a ValueStore built with the record itself. Every slot
 * count returns 0 here; subclasses can override the string, int, bool and object counts, while the
 * long and byte counts are final and stay 0. The getters and setters pass their byte key straight
 * to the store.
 */
package unnamed;

public abstract class ValueStoreRecord implements ValueSlotCounts {
    public ValueStore store = new ValueStore(this);

    public byte stringSlotCount() {
        return (byte)0;
    }

    public byte intSlotCount() {
        return (byte)0;
    }

    public final byte longSlotCount() {
        return (byte)0;
    }

    public final byte byteSlotCount() {
        return (byte)0;
    }

    public byte boolSlotCount() {
        return (byte)0;
    }

    public byte objectSlotCount() {
        return (byte)0;
    }

    public final String getString(byte key) {
        return this.store.getString(key);
    }

    public final void setString(byte key, String value) {
        this.store.setString(key, value);
    }

    public final int getInt(byte key) {
        return this.store.getInt(key);
    }

    public final void setInt(byte key, int value) {
        this.store.setInt(key, value);
    }

    public final void setBoolean(byte key, boolean value) {
        this.store.setBool(key, value);
    }
}
