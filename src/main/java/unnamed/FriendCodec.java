/*
 * Decodes and encodes type-tagged service messages. readFrom reads a type byte, opens a block for
 * the body and appends a type-specific sequence of objects to children. writeTo writes the type
 * byte and a zero byte, then type-specific fields taken from items. Element order in these Vectors
 * is the contract: writeTo casts each elementAt(n) to a fixed type, so a wrong order or type
 * throws ClassCastException. Types not listed in a switch decode to an empty children list or
 * encode as the two header bytes only.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Serializes ServiceMessage items to/from streams.
 */
public final class FriendCodec extends ServiceMessage {

	/**
	 * Parsed in base 16 from the "MCSI" property with "E" as default, giving 14; a non-hex value
	 * throws during class initialization.
	 */
	public static int command = Integer.parseInt(MORANGE.instance.getPropertyOrDefault("MCSI", "E"), 16);

	public static final byte[] ONE_BYTE = new byte[] { 1 };
	public static final byte[] TWO_BYTE = new byte[] { 2 };

	public final ServiceMessage readFrom(InputStream in) throws IOException {
		InputStream body;

		// At end of stream read() returns -1, which becomes type -1 and falls to the default case.
		this.type = (byte) in.read();
		MORANGE.log("FP.RFS: " + this.type);

		// Every case below reads its fields from this body block.
		body = StreamUtil.openBlock(in);
		this.children = new Vector();
		switch (this.type) {
			case 1: {
				// Layout: kept int, skipped int, one byte, then a length-prefixed block.
				this.children.addElement(new Integer(StreamUtil.readInt(body)));
				StreamUtil.readInt(body);
				this.children.addElement(new Byte((byte) body.read()));
				this.children.addElement(StreamUtil.readBlock(body));
				break;
			}
			case 7: {
				this.children.addElement(new Friend(body));
				break;
			}
			case 64: {
				this.children.addElement(new Integer(StreamUtil.readInt(body)));
				StreamUtil.readInt(body);
				this.children.addElement(StringUtil.fromBytes(StreamUtil.readBytes(body)));
				this.children.addElement(new Byte((byte) body.read()));
				this.children.addElement(new ByteObjectMap(body));
				break;
			}

			case 65:
			case 66: {
				this.children.addElement(new Integer(StreamUtil.readInt(body)));
				StreamUtil.readInt(body);
				this.children.addElement(StringUtil.fromBytes(StreamUtil.readBytes(body)));
				this.children.addElement(new Byte((byte) body.read()));
				break;
			}
			case 113: {
				this.children.addElement(new Integer(StreamUtil.readInt(body)));
				StreamUtil.readInt(body);
				// The long is scaled by 1000 before storing, e.g. 5 becomes 5000.
				this.children.addElement(new Long(1000L * StreamUtil.readLong(body)));
				this.children.addElement(new Byte((byte) body.read()));
				this.children.addElement(StreamUtil.readBlock(body));
				break;
			}
			case 102: {
				// This count is a full int, unlike types 103 and 114, which use a single byte.
				int count = StreamUtil.readInt(body);
				for (int i = 0; i < count; i++) {
					this.children.addElement(new Friend(body));
				}
				break;
			}
			case 105: {
				this.children.addElement(new Byte((byte) body.read()));
				this.children.addElement(new Friend(body));
				// The trailing string is optional and is read only when bytes remain in the body.
				if (body.available() > 0) {
					this.children.addElement(StringUtil.fromBytes(StreamUtil.readBytes(body)));
				}
				break;
			}
			case 106: {
				this.children.addElement(new Friend(body));
				break;
			}
			case 111: {
				ChatListScreen chatList = ChatListScreen.getInstance();
				// Child entries are parsed by MenuCommand.readChildItems against the chat list
				// screen, with -1000 as the last argument.
				MenuCommand.readChildItems(chatList, body, this.children, -1000);
				break;
			}
			case 103: {
				// One unsigned byte gives 0 to 255 ints; at end of stream it is -1 and the loop
				// does not run.
				int count = body.read();
				for (int i = 0; i < count; i++) {
					this.children.addElement(new Integer(StreamUtil.readInt(body)));
				}
				break;
			}
			case 114: {
				int count = body.read();
				for (int i = 0; i < count; i++) {
					// Each link gets its position in the list as a short.
					this.children.addElement(new LinkItem(body, ((short) i)));
				}
				break;
			}
			case 115: {
				// groups: an id followed by a counted list of entries
				int groupCount = StreamUtil.readCount(body);
				for (int i = 0; i < groupCount; i++) {
					// children alternates an Integer id with a Vector of ChannelEntry objects for
					// that id.
					this.children.addElement(new Integer(StreamUtil.readInt(body)));
					Vector files = new Vector();
					this.children.addElement(files);
					int n = StreamUtil.readCount(body);
					for (int j = 0; j < n; j++) {
						files.addElement(new ChannelEntry(body));
					}
				}
				break;
			}
			default: {
				break;
			}
		}

		return this;
	}

	public final void writeTo(OutputStream out) throws IOException {
		int i;

		out.write(this.type);
		// Every message starts with the type byte followed by a zero byte.
		out.write(0);
		switch (this.type) {
			case 1: {
				// A zero int precedes the id in types 1, 64, 65 and 66.
				StreamUtil.writeInt(out, 0);
				StreamUtil.writeInt(out, ((Integer) this.items.elementAt(0)).intValue());
				out.write(((Byte) this.items.elementAt(1)).byteValue());
				StreamUtil.writeBlock(out, (byte[]) this.items.elementAt(2));
				break;
			}

			case 5:
			case 8:
			case 107:
			case 108: {
				StreamUtil.writeInt(out, ((Integer) this.items.elementAt(0)).intValue());
				break;
			}

			case 64: {
				StreamUtil.writeInt(out, 0);
				StreamUtil.writeInt(out, ((Integer) this.items.elementAt(0)).intValue());
				// A null name is written as an empty string here.
				StreamUtil.writeBytes(out, StringUtil.toBytes(StringUtil.orEmpty((String) this.items.elementAt(1))));
				out.write(((Byte) this.items.elementAt(2)).byteValue());
				((ByteObjectMap) this.items.elementAt(3)).writeTo(out);
				break;
			}

			case 65: {
				StreamUtil.writeInt(out, 0);
				StreamUtil.writeInt(out, ((Integer) this.items.elementAt(0)).intValue());
				StreamUtil.writeBytes(out, StringUtil.toBytes((String) this.items.elementAt(1)));
				out.write(((Byte) this.items.elementAt(2)).byteValue());
				break;
			}
			case 66: {
				StreamUtil.writeInt(out, 0);
				StreamUtil.writeInt(out, ((Integer) this.items.elementAt(0)).intValue());
				StreamUtil.writeBytes(out, StringUtil.toBytes((String) this.items.elementAt(1)));
				out.write(((Byte) this.items.elementAt(2)).byteValue());
				break;
			}

			case 105: {
				StreamUtil.writeBytes(out, StringUtil.toBytes((String) this.items.elementAt(0)));
				break;
			}

			case 109: {
				StreamUtil.writeBlock(out, StringUtil.toBytes((String) this.items.elementAt(0)));
				// items holds a string, then ints; the count is the number of ints, e.g. ["x", 3,
				// 9] writes count 2.
				StreamUtil.writeCount(out, this.items.size() - 1);
				for (i = 1; i < this.items.size(); i++) {
					StreamUtil.writeInt(out, ((Integer) this.items.elementAt(i)).intValue());
				}
				break;
			}

			case 110: {
				// Raw bytes with no length prefix.
				out.write((byte[]) this.items.elementAt(0));
				break;
			}

			case 111: {
				StreamUtil.writeBytes(out, StringUtil.toBytes(StringUtil.DEFAULT_NAME));
				break;
			}

			case 114:  {
				StreamUtil.writeBytes(out, StringUtil.toBytes(StringUtil.DEFAULT_NAME));
				break;
			}

			case 101: {
				out.write(((Byte) this.items.elementAt(0)).byteValue());
				break;
			}

			case 104: {
				StreamUtil.writeInt(out, 63);
				break;
			}

			case 115: {
				StreamUtil.writeCount(out, 10000);
				// The second count is 10 when MORANGE.phone is set and 5 otherwise.
				StreamUtil.writeCount(out, (MORANGE.phone == null) ? 5 : 10);
				break;
			}

			case 117: {
				StreamUtil.writeInt(out, ((Integer) this.items.elementAt(0)).intValue());
				break;
			}
		}
	}
}
