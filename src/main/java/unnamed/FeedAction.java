/*
 * Holds one action of a feed post as tag-numbered fields, read from and written to a stream with
 * the same tag scheme. The constructor fills the fields through readProperty and only then sets
 * the display name, because the name depends on the flags and on the owning post's options.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An action of a news feed post (FeedPost): Like/Unlike (flag 8), Comment (flag 4: asks for a text), a link (flag 1).
 */
public final class FeedAction implements AttributeHandler {
    public String url;
    private int flags;
    public String name;
    public FeedPost owner;
    public String text;
    private int maxSize;
    public int inputFlags;
    public String title;

    public final boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    public final int getMaxSize() {
        // Zero or a negative value means unset and falls back to 4000; for example 0 gives 4000
        // and 250 gives 250.
        return maxSize <= 0 ? 4000 : maxSize;
    }

    public final boolean isCommentOrLike() {
        // 12 is the mask of flags 4 and 8, so either flag alone answers true.
        return (flags & 12) != 0;
    }

    public FeedAction(FeedPost owner, InputStream is) throws IOException {
        this.owner = owner;
        StreamUtil.readInto(is, this);
        applyDisplayName();
    }

    public final void writeTo(OutputStream os) throws IOException {
        // number of tagged fields that follow
        os.write(7);
        // Tags 1 to 7 match the cases in readProperty, so an object written here reads back into
        // the same fields.
        os.write(1);
        StreamUtil.writeBytes(os, StringUtil.toBytes(this.name));
        os.write(2);
        StreamUtil.writeBytes(os, StringUtil.toBytes(this.url));
        os.write(3);
        StreamUtil.writeBytes(os, StreamUtil.intToBytes(this.flags));
        os.write(4);
        StreamUtil.writeBytes(os, StringUtil.toBytes(this.text));
        os.write(5);
        StreamUtil.writeBytes(os, StringUtil.toBytes(this.title));
        os.write(6);
        StreamUtil.writeBytes(os, StreamUtil.shortToBytes((short)this.maxSize));
        os.write(7);
        StreamUtil.writeBytes(os, StreamUtil.intToBytes(this.inputFlags));
    }

    @Override
    public final void readProperty(byte tag, byte[] value) throws IOException {
        // Unknown tags fall through the switch and are ignored.
        switch (tag) {
            case 1: {
                this.name = StringUtil.fromBytes(value);
                break;
            }
            case 2: {
                this.url = StringUtil.fromBytes(value);
                break;
            }
            case 3: {
                this.flags = StreamUtil.readInt(value);
                break;
            }
            case 4: {
                this.text = StringUtil.fromBytes(value);
                break;
            }
            case 5: {
                this.title = StringUtil.fromBytes(value);
                break;
            }
            case 6: {
                this.maxSize = StreamUtil.readInt(value);
                break;
            }
            case 7: {
                this.inputFlags = StreamUtil.readInt(value);
                break;
            }
        }
    }

    public final void applyDisplayName() {
        // Only flag-8 actions on a post with option 1 are renamed, and the name read from the
        // stream is replaced. Option 2 on the post picks Unlike; otherwise the name is Like.
        if (this.hasFlag(8) && this.owner.hasOption((byte)1)) {
            this.name = Localizer.translate(this.owner.hasOption((byte)2) ? "Unlike" : "Like");
        }
    }
}
