/*
 * Reads and writes feed service messages whose first byte selects the layout. readFrom fills
 * children from the stream, and writeTo serializes the items vector for the same type codes.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class FeedCodec extends ServiceMessage {
	
/**
 * Parsed as hexadecimal from the "ESI" property, so the default "2E" gives 0x2E.
 */
public static int command = Integer.parseInt(MORANGE.instance.getPropertyOrDefault("ESI", "2E"), 16);
	
public final ServiceMessage readFrom(InputStream in) throws IOException {
	type = (byte) in.read();
	MORANGE.log("EP.RFS: "+type);
	children = new Vector();
	switch (type) {
	case 0x03:
		MenuCommand.readChildItems(NewsFeedScreen.getInstance(), in, children, -1000);
		break;
	case 0x05:
		int i = StreamUtil.readInt(in);
		children.addElement(new Integer(i));
		for (; i > 0; i--) {
			byte[] id = StreamUtil.readBytes(in);
			children.addElement(id);
		}
		// From here on, in reads from the block opened on the original stream, and posts are
		// parsed only when that block's count is positive.
		if((i = StreamUtil.readCount((in = StreamUtil.openBlock(in)))) > 0)
		for (; i > 0; i--) {
			FeedPost post = new FeedPost(in);
			children.addElement(post);
		}
		break;
		case 0x0B:
		case 0x0C:
			children.addElement(new Byte((byte)in.read()));
			if(in.available() <= 0) break;
			if((i = StreamUtil.readCount((in = StreamUtil.openBlock(in)))) > 0)
			for (; i > 0; i--) {
				FeedPost post = new FeedPost(in);
				children.addElement(post);
			}
	}
	return this;
}
	
public final void writeTo(OutputStream out) throws IOException {
	out.write(type);
	switch (type) {
	case 0x03:
		StreamUtil.writeBytes(out, StringUtil.toBytes(StringUtil.DEFAULT_NAME));
		break;
		case 0x05:
		StreamUtil.writeInt(out, ((Integer)items.elementAt(0)).intValue());
		// Element 0 is written as is, followed by the number of ids after it; items of [7, idA,
		// idB] write 7, then 2, then the two ids.
		StreamUtil.writeInt(out, items.size()-1);
		for (int i = 1; i < items.size(); i++) {
			byte id[] = (byte[])items.elementAt(i);
			StreamUtil.writeBytes(out, id);
		}
		break;
		case 0x0B:
		StreamUtil.writeBlock(out, StringUtil.toBytes((String) items.elementAt(0)));
		break;
		case 0x0C:
		// Items are grouped in triples of two strings and a byte array, so six items write a count
		// of 2.
		StreamUtil.writeInt(out, items.size() / 3);
		for (int i = 0; i < items.size(); i+=3) {
			StreamUtil.writeBlock(out, StringUtil.toBytes((String) items.elementAt(i)));
			StreamUtil.writeBlock(out, StringUtil.toBytes((String) items.elementAt(i+1)));
			StreamUtil.writeBlock(out, (byte[]) items.elementAt(i+2));
		}
		break;
	}
}
}
