package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class ImCodec
extends ServiceMessage {
    public static final int COMMAND = Integer.parseInt(MORANGE.instance.getPropertyOrDefault("IMSI", "5"), 16);

    public ImCodec() {
    }

    public final ServiceMessage read(InputStream is) throws IOException {
        this.type = (byte)is.read();
        this.children = new Vector();
        MORANGE.log(new StringBuffer().append("CP.RFS: ").append(this.type).toString());
        switch (this.type) {
            case 34: {
                int count = is.read();
                for (int i = 0; i < count; ++i) {
                    byte b = (byte)is.read();
                    this.children.addElement(new Byte(b));
                }
                break;
            }
            case 1: {
                ContactItem2 item = new ContactItem2(is);
                this.children.addElement(item);
                item = new ContactItem2(is);
                this.children.addElement(item);
                byte[] bkt = StreamUtil.readBytes(is);
                String s = StringUtil.fromBytes(bkt);
                this.children.addElement(s);
                break;
            }
            case 2: 
            case 3: 
            case 6: 
            case 7: 
            case 26: 
                while (is.available() > 0) {
                    this.children.addElement(new ContactItem2(is));
                }
                break;
            case 19: 
            case 27: {
                ContactItem2 item = new ContactItem2(is);
                this.children.addElement(item);
                int l = StreamUtil.readCount(is);
                for (int i = 0; i < l; ++i) {
                    item = new ContactItem2(is);
                    this.children.addElement(item);
                    byte[] bkt = StreamUtil.readBytes(is);
                    this.children.addElement(ImageLoader.loadImage(bkt));
                }
                break;
            }
            case 18: {
                this.children.addElement(new Byte((byte)is.read()));
                byte[] hkt = StreamUtil.readBytes(is);
                String hash = StringUtil.fromBytes(hkt);
                this.children.addElement(hash);
                hkt = StreamUtil.readBytes(is);
                this.children.addElement(hkt);
                break;
            }
            case 4: {
                ContactItem2 item = new ContactItem2(is);
                this.children.addElement(item);
                this.children.addElement(new Byte((byte)is.read()));
                break;
            }
            case 10: {
                ContactItem2 item = new ContactItem2(is);
                this.children.addElement(item);
                byte status = (byte)is.read();
                this.children.addElement(new Byte(status));
                break;
            }
            case 21: {
                ContactItem2 item = new ContactItem2(is);
                this.children.addElement(item);
                this.children.addElement(new Byte((byte)is.read()));
                int len = StreamUtil.readCount(is);
                for (int i = 0; i < len; ++i) {
                    item = new ContactItem2(is);
                    this.children.addElement(item);
                }
                break;
            }
            case 35: {
                ContactItem2 item = new ContactItem2(is);
                this.children.addElement(item);
                item = new ContactItem2(is);
                item.setBool((byte)0, true);
                this.children.addElement(item);
                break;
            }
            case 28: {
                ContactItem2 item = new ContactItem2(is);
                this.children.addElement(item);
                int len = StreamUtil.readCount(is);
                for (int i = 0; i < len; ++i) {
                    item = new ContactItem2(is);
                    this.children.addElement(item);
                }
                break;
            }
            case 13: 
                int skip = is.available();
                is.skip(skip);
        }
        return this;
    }

    public final void writeTo(OutputStream out) throws IOException {
        out.write(this.type);
        switch (this.type) {
            case 4: 
                ContactItem ci1 = (ContactItem)this.items.elementAt(0);
                ci1.contact.serialize(out);
                break;
            case 23: 
                ContactItem ci2 = (ContactItem)this.items.elementAt(0);
                ci2.contact.writeHeader(out, 0);
                byte b = ((Byte)this.items.elementAt(1)).byteValue();
                out.write(b);
                break;
            case 1: {
                ContactItem2 ci3 = (ContactItem2)this.items.elementAt(0);
                ci3.writeHeader(out, 0);
                ci3 = (ContactItem2)this.items.elementAt(1);
                ci3.writeHeader(out, 0);
                String subject = (String)this.items.elementAt(2);
                byte[] bkt = StringUtil.toBytes(subject);
                StreamUtil.writeBytes(out, bkt);
                break;
            }
            case 2: 
            case 5: 
            case 11: 
                ContactItem ci4 = (ContactItem)this.items.elementAt(0);
                ci4.contact.writeHeader(out, 0);
                break;
            case 28: 
                ContactItem ci5 = (ContactItem)this.items.elementAt(0);
                ci5.contact.writeHeader(out, 0);
                StreamUtil.writeCount(out, this.items.size() - 1);
                for (int i = 1; i < this.items.size(); ++i) {
                    ContactItem2 item = (ContactItem2)this.items.elementAt(i);
                    item.writeHeader(out, 0);
                }
                break;
            case 21: 
                ContactItem ci6 = (ContactItem)this.items.elementAt(0);
                ci6.contact.writeHeader(out, 0);
                byte si = ((Byte)this.items.elementAt(1)).byteValue();
                out.write(si);
                StreamUtil.writeCount(out, this.items.size() - 2);
                for (int i = 2; i < this.items.size(); ++i) {
                    ContactItem2 item = (ContactItem2)this.items.elementAt(i);
                    item.writeHeader(out, 0);
                }
                break;
            case 18: 
                byte s = ((Byte)this.items.elementAt(0)).byteValue();
                out.write(s);
                StreamUtil.writeCount(out, 24);
                break;
            case 12: 
            case 13: 
            case 29: 
            case 30: 
                ContactItem ci7 = (ContactItem)this.items.elementAt(0);
                ci7.contact.writeHeader(out, 0);
                byte[] bkt = StringUtil.toBytes((String)this.items.elementAt(1));
                StreamUtil.writeBytes(out, bkt);
                break;
            case 33: 
                ContactItem ci8 = (ContactItem)this.items.elementAt(0);
                ci8.contact.writeHeader(out, 0);
                byte[] bkt2 = StringUtil.toBytes((String)this.items.elementAt(1));
                StreamUtil.writeBytes(out, bkt2);
                byte m = ((Byte)this.items.elementAt(2)).byteValue();
                out.write(m);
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
