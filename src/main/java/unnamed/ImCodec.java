/*
 * Decodes and encodes typed service messages, where a leading type byte selects the layout of the
 * fields that follow. read fills the children vector from a stream, with each field becoming a
 * Byte, String, byte array, ChatListItem or decoded image. writeTo serializes from the items
 * vector instead, usually starting with an ImAccount's contact header. The two directions use
 * different vectors and different sets of type codes.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class ImCodec
extends ServiceMessage {
    /**
     * Parsed as hex from the IMSI property, falling back to "5"; a value of "1A" would yield 26,
     * and a non-hex value throws when the class is initialized.
     */
    public static final int COMMAND = Integer.parseInt(MORANGE.instance.getPropertyOrDefault("IMSI", "5"), 16);

    public ImCodec() {
    }

    public final ServiceMessage read(InputStream is) throws IOException {
        // At end of stream read returns -1, which the cast turns into type -1; that matches no
        // case, so the message comes back with no children.
        this.type = (byte)is.read();
        // A fresh vector on each call, so reading into the same object again discards its earlier
        // fields.
        this.children = new Vector();
        MORANGE.log(new StringBuffer().append("CP.RFS: ").append(this.type).toString());
        switch (this.type) {
            case 34: {
                // The count is a single unsigned byte, so at most 255 entries; at end of stream
                // read gives -1 and the loop is skipped.
                int count = is.read();
                for (int i = 0; i < count; ++i) {
                    byte b = (byte)is.read();
                    this.children.addElement(new Byte(b));
                }
                break;
            }
            case 1: {
                ChatListItem item = new ChatListItem(is);
                this.children.addElement(item);
                item = new ChatListItem(is);
                this.children.addElement(item);
                // The third field is length-prefixed text that follows the two items.
                byte[] bytes = StreamUtil.readBytes(is);
                String text = StringUtil.fromBytes(bytes);
                this.children.addElement(text);
                break;
            }
            case 2: 
            case 3: 
            case 6: 
            case 7: 
            case 26: 
                // These types carry no count, so items are read until available reports zero; this
                // depends on the stream holding exactly this packet's bytes.
                while (is.available() > 0) {
                    this.children.addElement(new ChatListItem(is));
                }
                break;
            case 19: 
            case 27: {
                ChatListItem item = new ChatListItem(is);
                this.children.addElement(item);
                // After the lead item come count pairs, each an item followed by its image bytes,
                // so children alternate item and image; with a count of 2 the vector holds five
                // elements.
                int count = StreamUtil.readCount(is);
                for (int i = 0; i < count; ++i) {
                    item = new ChatListItem(is);
                    this.children.addElement(item);
                    byte[] image = StreamUtil.readBytes(is);
                    this.children.addElement(ImageLoader.loadImage(image));
                }
                break;
            }
            case 18: {
                // Layout: one byte, then a length-prefixed label, then raw length-prefixed bytes
                // that are kept undecoded.
                this.children.addElement(new Byte((byte)is.read()));
                byte[] bytes = StreamUtil.readBytes(is);
                String label = StringUtil.fromBytes(bytes);
                this.children.addElement(label);
                bytes = StreamUtil.readBytes(is);
                this.children.addElement(bytes);
                break;
            }
            case 4: {
                ChatListItem item = new ChatListItem(is);
                this.children.addElement(item);
                // Types 4 and 10 share this layout of one item followed by a single trailing byte.
                this.children.addElement(new Byte((byte)is.read()));
                break;
            }
            case 10: {
                ChatListItem item = new ChatListItem(is);
                this.children.addElement(item);
                byte status = (byte)is.read();
                this.children.addElement(new Byte(status));
                break;
            }
            case 21: {
                ChatListItem item = new ChatListItem(is);
                this.children.addElement(item);
                this.children.addElement(new Byte((byte)is.read()));
                // A count-prefixed list of further items follows the lead item and its byte; with
                // a count of 3 the vector ends up with five elements.
                int len = StreamUtil.readCount(is);
                for (int i = 0; i < len; ++i) {
                    item = new ChatListItem(is);
                    this.children.addElement(item);
                }
                break;
            }
            case 35: {
                ChatListItem item = new ChatListItem(is);
                this.children.addElement(item);
                item = new ChatListItem(is);
                // Only the second item has flag 0 set to true before it is stored.
                item.setBool((byte)0, true);
                this.children.addElement(item);
                break;
            }
            case 28: {
                ChatListItem item = new ChatListItem(is);
                this.children.addElement(item);
                int len = StreamUtil.readCount(is);
                for (int i = 0; i < len; ++i) {
                    item = new ChatListItem(is);
                    this.children.addElement(item);
                }
                break;
            }
            case 13: 
                // Discards whatever bytes remain in the stream without storing anything.
                int skip = is.available();
                is.skip(skip);
        }
        return this;
    }

    public final void writeTo(OutputStream out) throws IOException {
        // The type byte always leads, even for types whose case writes nothing more.
        out.write(this.type);
        switch (this.type) {
            case 4: 
                // Here the whole contact is serialized rather than only its header.
                ImAccount connecting = (ImAccount)this.items.elementAt(0);
                connecting.contact.serialize(out);
                break;
            case 23: 
                ImAccount statusAccount = (ImAccount)this.items.elementAt(0);
                statusAccount.contact.writeHeader(out, 0);
                byte status = ((Byte)this.items.elementAt(1)).byteValue();
                out.write(status);
                break;
            case 1: {
                ChatListItem record = (ChatListItem)this.items.elementAt(0);
                record.writeHeader(out, 0);
                record = (ChatListItem)this.items.elementAt(1);
                record.writeHeader(out, 0);
                String text = (String)this.items.elementAt(2);
                byte[] textBytes = StringUtil.toBytes(text);
                StreamUtil.writeBytes(out, textBytes);
                break;
            }
            case 2: 
            case 5: 
            case 11: 
                ImAccount account = (ImAccount)this.items.elementAt(0);
                account.contact.writeHeader(out, 0);
                break;
            case 28: 
                ImAccount pingAccount = (ImAccount)this.items.elementAt(0);
                pingAccount.contact.writeHeader(out, 0);
                // The count excludes the leading account, so an items vector of size 4 writes 3
                // followed by those three headers.
                StreamUtil.writeCount(out, this.items.size() - 1);
                for (int i = 1; i < this.items.size(); ++i) {
                    ChatListItem item = (ChatListItem)this.items.elementAt(i);
                    item.writeHeader(out, 0);
                }
                break;
            case 21: 
                ImAccount typingAccount = (ImAccount)this.items.elementAt(0);
                typingAccount.contact.writeHeader(out, 0);
                byte typingState = ((Byte)this.items.elementAt(1)).byteValue();
                out.write(typingState);
                // The account and the typing byte are left out of the count, so an items vector of
                // size 5 writes 3.
                StreamUtil.writeCount(out, this.items.size() - 2);
                for (int i = 2; i < this.items.size(); ++i) {
                    ChatListItem item = (ChatListItem)this.items.elementAt(i);
                    item.writeHeader(out, 0);
                }
                break;
            case 18: 
                byte networkType = ((Byte)this.items.elementAt(0)).byteValue();
                out.write(networkType);
                // A fixed count of 24 is written rather than any list.
                StreamUtil.writeCount(out, 24);
                break;
            case 12: 
            case 13: 
            case 29: 
            case 30: 
                ImAccount requestAccount = (ImAccount)this.items.elementAt(0);
                requestAccount.contact.writeHeader(out, 0);
                // Element 1 must be a String; it is written as length-prefixed bytes after the
                // account header.
                byte[] id = StringUtil.toBytes((String)this.items.elementAt(1));
                StreamUtil.writeBytes(out, id);
                break;
            case 33: 
                ImAccount blockAccount = (ImAccount)this.items.elementAt(0);
                blockAccount.contact.writeHeader(out, 0);
                byte[] blockedId = StringUtil.toBytes((String)this.items.elementAt(1));
                StreamUtil.writeBytes(out, blockedId);
                // After the block byte, this case runs on into the empty cases below, so nothing
                // more is written.
                byte block = ((Byte)this.items.elementAt(2)).byteValue();
                out.write(block);
            // These types write nothing beyond the type byte.
            case 3: 
            case 6: 
            case 7: 
            case 10: 
            case 19: 
            case 20: 
            case 22: 
            case 24: 
            case 25: 
            case 26: 
            case 27: 
            case 34: 
            case 35: 
        }
    }
}
