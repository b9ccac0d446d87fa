package unnamed;

public final class Snapshot {
    public int count = 0;
    public int[] values;
    public String[] labels;
    public JsonObject[] slots;

    public Snapshot(Snapshot source) {
        this.values = new int[31];
        this.labels = new String[31];
        this.slots = new JsonObject[31];
        if (source == null) {
            StringUtil.clearArray(this.labels);
            return;
        }
        for (int i = 0; i < this.values.length; ++i) {
            this.values[i] = source.values[i];
        }
        for (int i = 0; i < this.labels.length; ++i) {
            this.labels[i] = source.labels[i];
        }
        for (int i = 0; i < this.slots.length; ++i) {
            this.slots[i] = source.slots[i];
        }
        this.count = source.count;
    }
}
