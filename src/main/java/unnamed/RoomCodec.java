/*
 * Decodes and encodes room messages as a ServiceMessage. read takes a type byte, opens a block for
 * the payload and fills children in a fixed order for each type, so consumers must index children
 * by that layout. Unknown types leave children empty. writeTo writes the type and a zero byte,
 * then fields taken from items for the types it knows.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class RoomCodec extends ServiceMessage
{
    /**
     * Parsed from the CRSI property as hex, with a default of 1F, which is 31.
     */
    public static int command;
    
    public final ServiceMessage read(final InputStream in) throws IOException {
        this.type = (byte)in.read();
        final InputStream payloadStream = StreamUtil.openBlock(in);
        this.children = new Vector();
        switch (this.type) {
            case 9: {
                // Children: a byte, then an int.
                this.children.addElement(new Byte((byte)payloadStream.read()));
                this.children.addElement(new Integer(StreamUtil.readInt(payloadStream)));
                break;
            }
            case 11: {
                // One payload byte is read and dropped before the participant count.
                payloadStream.read();
                final int count = StreamUtil.readCount(payloadStream);
                for (int i = 0; i < count; ++i) {
                    // Each RoomParticipant reads its own fields from the stream in turn.
                    this.children.addElement(new RoomParticipant(payloadStream));
                }
                // options are only read when the second count matches the contact count
                final int optionCount = StreamUtil.readCount(payloadStream);
                if (optionCount == count) {
                    for (int j = 0; j < count; ++j) {
                        ((RoomParticipant)this.children.elementAt(j)).loadOptions(payloadStream);
                    }
                    break;
                }
                break;
            }
            case 17: {
                // Children order: an int, two strings, two bytes, then a raw block.
                this.children.addElement(new Integer(StreamUtil.readInt(payloadStream)));
                this.children.addElement(StringUtil.fromBytes(StreamUtil.readBytes(payloadStream)));
                this.children.addElement(StringUtil.fromBytes(StreamUtil.readBytes(payloadStream)));
                this.children.addElement(new Byte((byte)payloadStream.read()));
                this.children.addElement(new Byte((byte)payloadStream.read()));
                this.children.addElement(StreamUtil.readBlock(payloadStream));
                break;
            }
            case 18: {
                this.children.addElement(new Integer(StreamUtil.readInt(payloadStream)));
                // Java evaluates arguments left to right, so the first string on the wire becomes
                // the first constructor argument.
                final RoomParticipant participant = new RoomParticipant(StringUtil.fromBytes(StreamUtil.readBytes(payloadStream)), StringUtil.fromBytes(StreamUtil.readBytes(payloadStream)));
                this.children.addElement(participant);
                // Options are loaded only if bytes remain in the payload.
                if (payloadStream.available() > 0) {
                    participant.loadOptions(payloadStream);
                    break;
                }
                break;
            }
            case 19: {
                this.children.addElement(new Integer(StreamUtil.readInt(payloadStream)));
                this.children.addElement(StringUtil.fromBytes(StreamUtil.readBytes(payloadStream)));
                break;
            }
            case 44: {
                // Children: two ints, a byte and a raw block.
                this.children.addElement(new Integer(StreamUtil.readInt(payloadStream)));
                this.children.addElement(new Integer(StreamUtil.readInt(payloadStream)));
                this.children.addElement(new Byte((byte)payloadStream.read()));
                this.children.addElement(StreamUtil.readBlock(payloadStream));
                break;
            }
            case 45: {
                this.children.addElement(StringUtil.fromBytes(StreamUtil.readBlock(payloadStream)));
                break;
            }
            case 47: {
                this.children.addElement(new Integer(StreamUtil.readInt(payloadStream)));
                // The command count is one byte read as 0 to 255; at end of stream read returns
                // -1, and the loop runs zero times.
                for (int commandCount = payloadStream.read(), k = 0; k < commandCount; ++k) {
                    final String label = StringUtil.fromBytes(StreamUtil.readBytes(payloadStream));
                    // Priorities rise by one per command. For example, with Back at priority 10
                    // and three commands they get 5, 6 and 7. The label is used both in the
                    // constructor and as the custom label, and the action string comes from the
                    // following block.
                    this.children.addElement(new MenuCommand(0, label, 1, ItemListScreen.cmdBack.getPriority() - 2 - commandCount + k, StringUtil.fromBytes(StreamUtil.readBlock(payloadStream))).withCustomLabel(label));
                }
                break;
            }
        }
        return this;
    }
    
    public final void writeTo(final OutputStream out) throws IOException {
        // The header is the type byte, then a zero byte; types without a case below write only
        // this header.
        out.write(this.type);
        out.write(0);
        switch (this.type) {
            case 9: {
                // Outgoing type 9 writes the int at items index 0, then the string at index 1 as a
                // block.
                StreamUtil.writeInt(out, ((Integer)this.items.elementAt(0)).intValue());
                StreamUtil.writeBlock(out, StringUtil.toBytes((String)this.items.elementAt(1)));
                break;
            }
            case 10:
            case 11:
            case 47: {
                // Types 10, 11 and 47 send only the int at items index 0.
                StreamUtil.writeInt(out, ((Integer)this.items.elementAt(0)).intValue());
                break;
            }
            case 12: {
                StreamUtil.writeInt(out, ((Integer)this.items.elementAt(0)).intValue());
                StreamUtil.writeBlock(out, StringUtil.toBytes((String)this.items.elementAt(1)));
                // Items 2 and 3 must be Byte objects and item 4 a byte array, or these casts throw
                // ClassCastException.
                out.write(((Byte)this.items.elementAt(2)).byteValue());
                out.write(((Byte)this.items.elementAt(3)).byteValue());
                StreamUtil.writeBlock(out, (byte[])this.items.elementAt(4));
                break;
            }
            case 1: {
                // Type 1 ignores items and sends the username and full username as blocks, a zero
                // byte, an empty string and two zero counts.
                StreamUtil.writeBlock(out, StringUtil.toBytes(MORANGE.instance.username));
                StreamUtil.writeBlock(out, StringUtil.toBytes(MORANGE.instance.getFullUsername()));
                out.write(0);
                StreamUtil.writeBytes(out, StringUtil.toBytes(""));
                StreamUtil.writeCount(out, 0);
                StreamUtil.writeCount(out, 0);
                break;
            }
        }
    }
    
    static {
        RoomCodec.command = Integer.parseInt(MORANGE.instance.getPropertyOrDefault("CRSI", "1F"), 16);
    }
}
