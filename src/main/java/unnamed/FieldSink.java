/*
 * Callback taking a name plus email, mobile, office and home values.
 */
package unnamed;

public interface FieldSink {
    void send(final String name, final String email, final String mobile, final String office, final String home);
}
