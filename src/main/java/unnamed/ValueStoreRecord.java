package unnamed;

public abstract class ValueStoreRecord implements TypeCodes {
    public ValueStore store = new ValueStore(this);

    public byte getTypeRequest() {
        return (byte)0;
    }

    public byte getTypeResponse() {
        return (byte)0;
    }

    public final byte getTypeError() {
        return (byte)0;
    }

    public final byte getTypeEvent() {
        return (byte)0;
    }

    public byte getTypeNotify() {
        return (byte)0;
    }

    public byte getTypeNone() {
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
