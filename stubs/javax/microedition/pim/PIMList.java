package javax.microedition.pim;

import java.util.Enumeration;

/** Stand-in for the phone's address book (JSR-75 PIM), not the real API: see PIM. */
public interface PIMList {
    Enumeration items() throws PIMException;

    void close() throws PIMException;
}
