package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A news-feed post and its row. Record (in E.5/11/12 answers and the "ES_" store): attribute record
 * {1 i32 post id, 2 text, 3 post key bytes, 4 author, 5 picture URL, 6 u8 options (1 likeable, 2 liked),
 * 7 i32 comment count, 8 i32 time s, 9 i32 like count}, then cnt m and m FeedAction actions.
 * Local posts (posted from here) go out as E.11 {text} or E.12 {file name, media type, bytes}.
 */
public final class FeedPost implements AttributeHandler, ValueSlotCounts {
    /** byte 0 options, int 0 comment count (a flag-4 action adds one), object 2 Vector of FeedAction actions, object 3 byte[] post key */
    public final ValueStore props = new ValueStore(this);
    public RowItem view;
    public int id;
    public boolean local;
    public String text;
    public byte[] photoData;
    public Image thumbnail;
    public String mediaType;
    private String author;
    private String imageUrl;
    private long time;
    private int likes;
    /** liked (option 2) as read: a like or unlike since then moves the count shown by one */
    private boolean likedAsRead;
    private boolean failed;
    private boolean pending;

    private FeedPost() {
    }

    public FeedPost(InputStream in) throws IOException {
        StreamUtil.readInto(in, this);
        Vector actions = new Vector();
        for (int n = StreamUtil.readCount(in); n > 0; n--) {
            actions.addElement(new FeedAction(this, in));
        }
        this.props.setObject((byte) 2, actions);
        this.likedAsRead = hasOption((byte) 2);
        createView();
        loadImage();
    }

    public final void readProperty(byte tag, byte[] value) throws IOException {
        switch (tag) {
            case 1:
                this.id = StreamUtil.readInt(value);
                break;
            case 2:
                this.text = StringUtil.fromBytes(value);
                break;
            case 3:
                this.props.setObject((byte) 3, value);
                break;
            case 4:
                this.author = StringUtil.fromBytes(value);
                break;
            case 5:
                this.imageUrl = StringUtil.fromBytes(value);
                break;
            case 6:
                this.props.setByte((byte) 0, value[0]);
                break;
            case 7:
                this.props.setInt((byte) 0, StreamUtil.readInt(value));
                break;
            case 8:
                this.time = 1000L * StreamUtil.readInt(value);
                break;
            case 9:
                this.likes = StreamUtil.readInt(value);
                break;
        }
    }

    public final void writeTo(OutputStream out) throws IOException {
        byte[] key = (byte[]) this.props.getObject((byte) 3);
        out.write(9);
        out.write(1);
        StreamUtil.writeBytes(out, StreamUtil.intToBytes(this.id));
        out.write(2);
        StreamUtil.writeBytes(out, StringUtil.toBytes(this.text));
        out.write(3);
        StreamUtil.writeBytes(out, key == null ? new byte[0] : key);
        out.write(4);
        StreamUtil.writeBytes(out, StringUtil.toBytes(this.author));
        out.write(5);
        StreamUtil.writeBytes(out, StringUtil.toBytes(this.imageUrl));
        out.write(6);
        StreamUtil.writeBytes(out, new byte[] {this.props.getByte((byte) 0)});
        out.write(7);
        StreamUtil.writeBytes(out, StreamUtil.intToBytes(this.props.getInt((byte) 0)));
        out.write(8);
        StreamUtil.writeBytes(out, StreamUtil.intToBytes((int) (this.time / 1000L)));
        out.write(9);
        StreamUtil.writeBytes(out, StreamUtil.intToBytes(this.likes + (hasOption((byte) 2) ? 1 : 0)
                - (this.likedAsRead ? 1 : 0)));
        Vector actions = (Vector) this.props.getObject((byte) 2);
        int n = actions == null ? 0 : actions.size();
        StreamUtil.writeCount(out, n);
        for (int i = 0; i < n; i++) {
            ((FeedAction) actions.elementAt(i)).writeTo(out);
        }
    }

    private void createView() {
        this.view = new RowItem(NewsFeedScreen.getInstance(), StringUtil.orEmpty(this.author), "", null, 3,
                this.thumbnail, null);
        this.view.setData(this);
        this.view.setUrl("sleep(0)"); // selectable: FIRE opens the post's actions (NewsFeedScreen.navigateTo)
        this.view.setTime(-this.time); // ascending sort key: newest first
        refresh();
    }

    /** Rebuilds the row text (after a like, a count change, a failure). */
    public final void refresh() {
        StringBuffer line = new StringBuffer(StringUtil.orEmpty(this.text));
        int likes = this.likes + (hasOption((byte) 2) ? 1 : 0) - (this.likedAsRead ? 1 : 0);
        if (likes > 0) {
            line.append(" (").append(likes).append(' ').append(Localizer.translate("Likes")).append(')');
        }
        int comments = this.props.getInt((byte) 0);
        if (comments > 0) {
            line.append(" (").append(comments).append(' ').append(Localizer.translate("Comments")).append(')');
        }
        if (this.failed) {
            line.append(" (").append(Localizer.translate("Failed")).append(')');
        } else if (this.pending) {
            line.append(" ...");
        }
        this.view.setSecondLineText(line.toString());
        NewsFeedScreen.getInstance().requestRedraw();
    }

    public final void setPending(boolean pending) {
        this.pending = pending;
        refresh();
    }

    public final boolean hasOption(byte option) {
        return (this.props.getByte((byte) 0) & option) != 0;
    }

    public final boolean isFailedStatus() {
        return this.failed && this.photoData == null;
    }

    public final boolean isFailedPhoto() {
        return this.failed && this.photoData != null;
    }

    public final void markFailed() {
        this.failed = true;
        refresh();
    }

    /** (Re)loads the post picture from its URL. */
    public final void loadImage() {
        if (this.thumbnail != null || StringUtil.isEmpty(this.imageUrl)) {
            return;
        }
        new Controller().downloadImage("", this.imageUrl, 0, new DataListener() {
            public final void onData(String url, byte[] data) {
                Image image = ImageLoader.createImageSafe(data, 0, data.length);
                if (image != null) {
                    FeedPost.this.thumbnail = image;
                    FeedPost.this.view.setImage(image);
                }
            }

            public final boolean isReady() {
                return false;
            }
        });
    }

    private static FeedPost createLocal(String text, byte[] photoData, Image thumbnail, String mediaType) {
        FeedPost post = new FeedPost();
        post.local = true;
        post.text = text;
        post.photoData = photoData;
        post.thumbnail = thumbnail;
        post.mediaType = mediaType;
        post.author = FriendSession.getInstance().me.getLabel();
        post.time = System.currentTimeMillis();
        post.createView();
        post.setPending(true);
        NewsFeedScreen.getInstance().addLayoutable(post.view, false);
        return post;
    }

    /** Posts a status text: shown at once, sent as E.11 {text}. */
    public static void postStatus(String text) {
        Vector params = new Vector();
        params.addElement(text);
        NewsFeedScreen.postRequest((byte) 11, params, createLocal(text, null, null, null));
    }

    /** Posts a picture: shown at once, sent as E.12 {file name, media type, bytes}. */
    public static void postPhoto(byte[] data, Image thumbnail, String mediaType) {
        Vector params = new Vector();
        params.addElement(StreamUtil.newId() + "." + SnapshotSupport.getSnapshotFormat());
        params.addElement(StringUtil.orEmpty(mediaType));
        params.addElement(data);
        NewsFeedScreen.postRequest((byte) 12, params,
                createLocal(Localizer.translate("Picture"), data, thumbnail, mediaType));
    }

    public final byte stringSlotCount() {
        return 0;
    }

    public final byte intSlotCount() {
        return 1;
    }

    public final byte longSlotCount() {
        return 0;
    }

    public final byte byteSlotCount() {
        return 1;
    }

    public final byte boolSlotCount() {
        return 0;
    }

    public final byte objectSlotCount() {
        return 4;
    }
}
