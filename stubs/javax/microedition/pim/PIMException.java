package javax.microedition.pim;

/** Stand-in for the phone's address book (JSR-75 PIM), not the real API: see PIM. */
public class PIMException extends Exception {
    public PIMException() {
    }

    public PIMException(String message) {
        super(message);
    }
}
