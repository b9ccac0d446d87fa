package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ProfileEntry implements AttributeHandler {
    public String alias;
    private int flags;
    public String name;
    public FeedPost owner;
    public String note;
    private int lifetime;
    public int version;
    public String tag;

    public final boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    public final int getLifetime() {
        return lifetime <= 0 ? 4000 : lifetime;
    }

    public final boolean hasExpiryFlags() {
        return (flags & 12) != 0;
    }

    public ProfileEntry(FeedPost owner, InputStream is) throws IOException {
        this.owner = owner;
        StreamUtil.readInto(is, this);
        applyDisplayName();
    }

    public final void writeTo(OutputStream os) throws IOException {
        // number of tagged fields that follow
        os.write(7);
        os.write(1);
        StreamUtil.writeBytes(os, StringUtil.toBytes(this.name));
        os.write(2);
        StreamUtil.writeBytes(os, StringUtil.toBytes(this.alias));
        os.write(3);
        StreamUtil.writeBytes(os, StreamUtil.intToBytes(this.flags));
        os.write(4);
        StreamUtil.writeBytes(os, StringUtil.toBytes(this.note));
        os.write(5);
        StreamUtil.writeBytes(os, StringUtil.toBytes(this.tag));
        os.write(6);
        StreamUtil.writeBytes(os, StreamUtil.shortToBytes((short)this.lifetime));
        os.write(7);
        StreamUtil.writeBytes(os, StreamUtil.intToBytes(this.version));
    }

    @Override
    public final void readProperty(byte tag, byte[] value) throws IOException {
        switch (tag) {
            case 1: {
                this.name = StringUtil.fromBytes(value);
                break;
            }
            case 2: {
                this.alias = StringUtil.fromBytes(value);
                break;
            }
            case 3: {
                this.flags = StreamUtil.readInt(value);
                break;
            }
            case 4: {
                this.note = StringUtil.fromBytes(value);
                break;
            }
            case 5: {
                this.tag = StringUtil.fromBytes(value);
                break;
            }
            case 6: {
                this.lifetime = StreamUtil.readInt(value);
                break;
            }
            case 7: {
                this.version = StreamUtil.readInt(value);
                break;
            }
        }
    }

    public final void applyDisplayName() {
        if (this.hasFlag(8) && this.owner.hasOption((byte)1)) {
            this.name = Localizer.translate(this.owner.hasOption((byte)2) ? "Unlike" : "Like");
        }
    }
}
