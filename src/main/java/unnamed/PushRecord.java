package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Server-push record, first element of a W.50 / W.52 answer:
 * String key, u8 kind, String title, String url, String data, byte[] payload
 * (strings u16 length + UTF-8, payload u32 length).
 */
public class PushRecord {
    /** Push port a FormPage registered. */
    public String key;
    /** 1 run in the page else ask, 3 run in the page and ask too, other: run in the page. */
    public int kind;
    /** Question text. */
    public String title;
    /** URL opened by "Show". */
    public String url;
    /** Text for DeferredAction (type 52). */
    public String data;
    /** Script run in the page (type 50). */
    public byte[] payload;

    public PushRecord(InputStream in) throws IOException {
        this.key = StringUtil.fromBytes(StreamUtil.readBlock(in));
        this.kind = in.read();
        this.title = StringUtil.fromBytes(StreamUtil.readBlock(in));
        this.url = StringUtil.fromBytes(StreamUtil.readBlock(in));
        this.data = StringUtil.fromBytes(StreamUtil.readBlock(in));
        this.payload = StreamUtil.readLongBytes(in);
    }
}
