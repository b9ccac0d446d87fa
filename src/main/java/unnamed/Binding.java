package unnamed;

public final class Binding {
    public ResultListener3 key;
    public Object value;

    public Binding(ResultListener3 k, Object v) {
        this.key = k;
        this.value = v;
    }

    public final boolean matches(ResultListener3 k, Object v) {
        if (StreamUtil.equal(this.key, k) && StreamUtil.equal(this.value, v)) {
            return true;
        }
        return false;
    }
}
