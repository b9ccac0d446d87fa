package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class AccountRecord implements AttributeHandler {

	public int number = -1;
	public String text;
	public byte kind;
	public byte flags;
	public String label;

	public AccountRecord(InputStream is) throws IOException {
		StreamUtil.readInto(is, this);
	}

	public void readProperty(byte code, byte[] bytes) {
		switch (code) {
		case 3:
			this.number = StreamUtil.readInt(bytes);
			break;
		case 1:
			this.kind = bytes[0];
			break;
		case 2:
			this.text = StringUtil.fromBytes(bytes);
			break;
		case 4:
			this.flags = bytes[0];
			break;
		case 5:
			this.label = StringUtil.fromBytes(bytes);
			break;
		}
	}

	public void writeRecord(OutputStream os) throws IOException {
		os.write(5);
		
		os.write(1);
		StreamUtil.writeBytes(os, new byte[] { kind });
		
		os.write(2);
		StreamUtil.writeBytes(os, StringUtil.toBytes(text));
		
		os.write(3);
		StreamUtil.writeBytes(os, StreamUtil.intToBytes(number));
		
		os.write(4);
		StreamUtil.writeBytes(os, new byte[] { flags });
		
		os.write(5);
		StreamUtil.writeBytes(os, StringUtil.toBytes(label));
	}
}
