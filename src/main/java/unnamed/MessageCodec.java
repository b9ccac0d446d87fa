package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class MessageCodec extends Request2
{
    public static int crsiBase;
    
    public final Request2 read(final InputStream st) throws IOException {
        this.type = (byte)st.read();
        final InputStream payloadStream = StreamUtil.openPayload(st);
        this.fields = new Vector();
        switch (this.type) {
            case 9: {
                this.fields.addElement(new Byte((byte)payloadStream.read()));
                this.fields.addElement(new Integer(StreamUtil.readInt(payloadStream)));
                break;
            }
            case 11: {
                payloadStream.read();
                final int readCount = StreamUtil.readCount(payloadStream);
                for (int i = 0; i < readCount; ++i) {
                    this.fields.addElement(new Contact3(payloadStream));
                }
                // options are only read when the second count matches the contact count
                final int readCount2 = StreamUtil.readCount(payloadStream);
                if (readCount2 == readCount) {
                    for (int j = 0; j < readCount; ++j) {
                        ((Contact3)this.fields.elementAt(j)).loadOptions(payloadStream);
                    }
                    break;
                }
                break;
            }
            case 17: {
                this.fields.addElement(new Integer(StreamUtil.readInt(payloadStream)));
                this.fields.addElement(StringUtil.decodeString(StreamUtil.readBytes(payloadStream)));
                this.fields.addElement(StringUtil.decodeString(StreamUtil.readBytes(payloadStream)));
                this.fields.addElement(new Byte((byte)payloadStream.read()));
                this.fields.addElement(new Byte((byte)payloadStream.read()));
                this.fields.addElement(StreamUtil.readBlock(payloadStream));
                break;
            }
            case 18: {
                this.fields.addElement(new Integer(StreamUtil.readInt(payloadStream)));
                final Contact3 contact3 = new Contact3(StringUtil.decodeString(StreamUtil.readBytes(payloadStream)), StringUtil.decodeString(StreamUtil.readBytes(payloadStream)));
                this.fields.addElement(contact3);
                if (payloadStream.available() > 0) {
                    contact3.loadOptions(payloadStream);
                    break;
                }
                break;
            }
            case 19: {
                this.fields.addElement(new Integer(StreamUtil.readInt(payloadStream)));
                this.fields.addElement(StringUtil.decodeString(StreamUtil.readBytes(payloadStream)));
                break;
            }
            case 44: {
                this.fields.addElement(new Integer(StreamUtil.readInt(payloadStream)));
                this.fields.addElement(new Integer(StreamUtil.readInt(payloadStream)));
                this.fields.addElement(new Byte((byte)payloadStream.read()));
                this.fields.addElement(StreamUtil.readBlock(payloadStream));
                break;
            }
            case 45: {
                this.fields.addElement(StringUtil.decodeString(StreamUtil.readBlock(payloadStream)));
                break;
            }
            case 47: {
                this.fields.addElement(new Integer(StreamUtil.readInt(payloadStream)));
                for (int commandCount = payloadStream.read(), k = 0; k < commandCount; ++k) {
                    final String label = StringUtil.decodeString(StreamUtil.readBytes(payloadStream));
                    this.fields.addElement(new MenuCommand(0, label, 1, ItemListScreen.cmdBack.getPriority() - 2 - commandCount + k, StringUtil.decodeString(StreamUtil.readBlock(payloadStream))).withCustomLabel(label));
                }
                break;
            }
        }
        return this;
    }
    
    public final void write(final OutputStream out) throws IOException {
        out.write(this.type);
        out.write(0);
        switch (this.type) {
            case 9: {
                StreamUtil.writeInt(out, ((Integer)this.items.elementAt(0)).intValue());
                StreamUtil.writeString(out, StringUtil.encodeString((String)this.items.elementAt(1)));
                break;
            }
            case 10:
            case 11:
            case 47: {
                StreamUtil.writeInt(out, ((Integer)this.items.elementAt(0)).intValue());
                break;
            }
            case 12: {
                StreamUtil.writeInt(out, ((Integer)this.items.elementAt(0)).intValue());
                StreamUtil.writeString(out, StringUtil.encodeString((String)this.items.elementAt(1)));
                out.write(((Byte)this.items.elementAt(2)).byteValue());
                out.write(((Byte)this.items.elementAt(3)).byteValue());
                StreamUtil.writeBlock(out, (byte[])this.items.elementAt(4));
                break;
            }
            case 1: {
                StreamUtil.writeString(out, StringUtil.encodeString(MORANGE.instance.username));
                StreamUtil.writeString(out, StringUtil.encodeString(MORANGE.instance.getFullUsername()));
                out.write(0);
                StreamUtil.writeBytes(out, StringUtil.encodeString(""));
                StreamUtil.writeCount(out, 0);
                StreamUtil.writeCount(out, 0);
                break;
            }
        }
    }
    
    static {
        MessageCodec.crsiBase = Integer.parseInt(MORANGE.instance.getPropertyOrDefault("CRSI", "1F"), 16);
    }
}
