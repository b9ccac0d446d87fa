package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Handler of one data-packet command, registered with MessageReceiver.addPacketProcessor.
 */
public interface PacketListener {
    /** Decodes the payload of a packet with the given command; null = ignore the packet. */
    public ServiceMessage parse(int command, InputStream in) throws IOException;

    /** Handles a decoded packet; key = request key echoed by the server ("" for pushes). */
    public void process(String key, ServiceMessage record, int command);
}
