package unnamed;

public final class ScriptState {
    public int position = 0;
    public int[] ints;
    public String[] strings;
    public JsonObject[] objects;

    public ScriptState(ScriptState source) {
        this.ints = new int[31];
        this.strings = new String[31];
        this.objects = new JsonObject[31];
        if (source == null) {
            StringUtil.clearArray(this.strings);
            return;
        }
        for (int i = 0; i < this.ints.length; ++i) {
            this.ints[i] = source.ints[i];
        }
        for (int i = 0; i < this.strings.length; ++i) {
            this.strings[i] = source.strings[i];
        }
        for (int i = 0; i < this.objects.length; ++i) {
            this.objects[i] = source.objects[i];
        }
        this.position = source.position;
    }
}
