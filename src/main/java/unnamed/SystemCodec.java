/*
 * Serializes system messages whose first byte selects the type and its payload. readValue reads
 * the type byte and then fills children from the stream. writeTo writes the type byte and then a
 * payload built from items or from the client info. Types not listed in a switch carry only the
 * type byte.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class SystemCodec extends ServiceMessage {
    public final ServiceMessage readValue(InputStream stream) throws IOException {
        // The type byte comes first; a type not listed in the switch leaves children empty.
        this.type = (byte) stream.read();
        this.children = new Vector();
        switch (this.type) {
            case 7:
                this.children.addElement(StringUtil.fromBytes(StreamUtil.readBytes(stream)));
                break;
            case 11:
                // Types 11 and 14 carry a single byte, wrapped as a Byte.
                this.children.addElement(new Byte((byte) stream.read()));
                break;
            case 13:
                this.children.addElement(new Byte((byte) stream.read()));
                // Type 13 carries a byte followed by an int read by StreamUtil.
                this.children.addElement(new Integer(StreamUtil.readInt(stream)));
                break;
            case 14:
                this.children.addElement(new Byte((byte) stream.read()));
                break;
            case 18:
                this.children.addElement(new Integer(StreamUtil.readInt(stream)));
                break;
        }
        return this;
    }

    public final void writeTo(OutputStream stream) throws IOException {
        // The payload follows the type byte in the same stream.
        stream.write(this.type);
        switch (this.type) {
            case 7:
                // Type 7 needs items to hold a String and then a byte array.
                StreamUtil.writeBytes(stream, StringUtil.toBytes((String) this.items.elementAt(0)));
                StreamUtil.writeBlock(stream, (byte[]) this.items.elementAt(1));
                return;
            case 11:
                // Types 11 and 19 both send the client info from MORANGE.instance rather than from
                // items.
                StreamUtil.writeBlock(stream, StringUtil.toBytes(MORANGE.instance.clientInfo));
                return;
            case 12:
                StreamUtil.writeInt(stream, ((Integer) this.items.elementAt(0)).intValue());
                return;
            case 13:
                stream.write(((Byte) this.items.elementAt(0)).byteValue());
                stream.write(((Byte) this.items.elementAt(1)).byteValue());
                return;
            case 17:
                StreamUtil.writeBlock(stream, StringUtil.toBytes((String) this.items.elementAt(0)));
                return;
            case 19:
                StreamUtil.writeBlock(stream, StringUtil.toBytes(MORANGE.instance.clientInfo));
                // After the client info, type 19 writes fixed fields: "1", two zero bytes, a fixed
                // message and a final zero byte.
                StreamUtil.writeBytes(stream, StringUtil.toBytes("1"));
                stream.write(0);
                stream.write(0);
                StreamUtil.writeBytes(stream, StringUtil.toBytes("Didn't properly shutdown"));
                stream.write(0);
                return;
        }
    }
}
