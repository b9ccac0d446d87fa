/*
 * Carries a label with a count, a key and a weight; equality, hash code and toString all use only
 * the label.
 */
package unnamed;

public final class LabeledCount {
	public String label;

	public int count;

	public String key;

	public int weight;

	public LabeledCount(String label, int count, String key, int weight) {
		this.label = label;
		this.count = count;
		this.key = key;
		this.weight = weight;
	}

	public final String toString() {
		return label;
	}

	public final boolean equals(Object obj) {
		if ((obj instanceof LabeledCount)) {
			return StringUtil.equal(label, ((LabeledCount) obj).label);
		}
		return super.equals(obj);
	}

	public final int hashCode() {
		// A null label hashes like an empty one.
		return StringUtil.orEmpty(label).hashCode();
	}
}
