/*
 * Pairs a QueuedTask key with a value; matches returns true only when both fields equal the given
 * key and value under StreamUtil.equal.
 */
package unnamed;

public final class Binding {
    public QueuedTask key;
    public Object value;

    public Binding(QueuedTask key, Object value) {
        this.key = key;
        this.value = value;
    }

    public final boolean matches(QueuedTask key, Object value) {
        if (StreamUtil.equal(this.key, key) && StreamUtil.equal(this.value, value)) {
            return true;
        }
        return false;
    }
}
