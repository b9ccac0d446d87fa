/*
 * Receives one keyed property as raw bytes at a time while an object is decoded.
 */
package unnamed;

import java.io.IOException;

public interface AttributeHandler {
	void readProperty(byte key, byte[] data) throws IOException;
}
