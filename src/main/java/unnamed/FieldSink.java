package unnamed;

public interface FieldSink {
    void send(final String p0, final String p1, final String p2, final String p3, final String p4);
}
