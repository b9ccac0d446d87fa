package unnamed;

import Main.MORANGE;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stream and byte helpers shared by the codecs and record stores, plus small image, drawing and id helpers.
 * Wire primitives (big-endian):
 *   int / long            4 / 8 bytes
 *   writeBytes/readBytes  short length + bytes (length as a count, see writeCount)
 *   writeBlock/readBlock  u16 length + bytes
 *   writeLongBlock        u32 length + bytes
 *   writeCount/readCount  7 bits per byte, most significant group first, high bit = another byte follows
 *   attribute record      u8 count, count x {u8 tag, value as writeBytes}
 *   frame                 u32 length + packet
 */
public final class StreamUtil {

    public static Runtime runtime = Runtime.getRuntime();

    private static final Random random = new Random();

    private static long lastId;

    private StreamUtil() {
    }

    // ---- wire primitives ----

    private static int readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }

    public static void writeInt(OutputStream out, int value) throws IOException {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }

    public static int readInt(InputStream in) throws IOException {
        return (readByte(in) << 24) | (readByte(in) << 16) | (readByte(in) << 8) | readByte(in);
    }

    public static void writeLong(OutputStream out, long value) throws IOException {
        writeInt(out, (int) (value >>> 32));
        writeInt(out, (int) value);
    }

    public static long readLong(InputStream in) throws IOException {
        return ((long) readInt(in) << 32) | (readInt(in) & 0xFFFFFFFFL);
    }

    public static void writeShort(OutputStream out, int value) throws IOException {
        out.write(value >>> 8);
        out.write(value);
    }

    /** Count or length: 7 bits per byte, most significant group first; a set high bit means another byte follows. */
    public static void writeCount(OutputStream out, int value) throws IOException {
        int shift = 28;
        while (shift > 0 && (value >>> shift) == 0) {
            shift -= 7;
        }
        for (; shift > 0; shift -= 7) {
            out.write(((value >>> shift) & 0x7F) | 0x80);
        }
        out.write(value & 0x7F);
    }

    public static int readCount(InputStream in) throws IOException {
        int value = 0;
        int c;
        do {
            c = readByte(in);
            value = (value << 7) | (c & 0x7F);
        } while ((c & 0x80) != 0);
        return value;
    }

    /** Bytes with the short (count-coded) length; null is written as length 0. */
    public static void writeBytes(OutputStream out, byte[] data) throws IOException {
        if (data == null) {
            data = new byte[0];
        }
        writeCount(out, data.length);
        out.write(data);
    }

    public static byte[] readBytes(InputStream in) throws IOException {
        byte[] data = new byte[readCount(in)];
        readFully(in, data);
        return data;
    }

    /** Bytes with a u16 length; null is written as length 0. */
    public static void writeBlock(OutputStream out, byte[] data) throws IOException {
        if (data == null) {
            data = new byte[0];
        }
        writeShort(out, data.length);
        out.write(data);
    }

    public static byte[] readBlock(InputStream in) throws IOException {
        byte[] data = new byte[(readByte(in) << 8) | readByte(in)];
        readFully(in, data);
        return data;
    }

    /** Bytes with a u32 length; null is written as length 0. */
    public static void writeLongBlock(OutputStream out, byte[] data) throws IOException {
        if (data == null) {
            data = new byte[0];
        }
        writeInt(out, data.length);
        out.write(data);
    }

    public static byte[] readLongBytes(InputStream in) throws IOException {
        byte[] data = new byte[readInt(in)];
        readFully(in, data);
        return data;
    }

    /** Attribute record: u8 count, then per field u8 tag and the value as readBytes; a null handler skips it. */
    public static void readInto(InputStream in, AttributeHandler handler) throws IOException {
        int count = readByte(in);
        for (int i = 0; i < count; i++) {
            byte tag = (byte) readByte(in);
            byte[] value = readBytes(in);
            if (handler != null) {
                handler.readProperty(tag, value);
            }
        }
    }

    /** One packet on the socket: u32 length, the packet bytes. */
    public static void writeFrame(OutputStream out, byte[] packet) throws IOException {
        writeInt(out, packet.length);
        out.write(packet);
        out.flush();
    }

    /** Reads the flag byte that follows a codec's type byte (always 0 = plain); the payload follows in the same stream. */
    public static InputStream openBlock(InputStream in) throws IOException {
        in.read();
        return in;
    }

    // ---- streams and buffers ----

    public static void readFully(InputStream in, byte[] data) throws IOException {
        int off = 0;
        while (off < data.length) {
            int n = in.read(data, off, data.length - off);
            if (n < 0) {
                throw new EOFException();
            }
            off += n;
        }
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer, 0, buffer.length)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static void skip(InputStream in, int count) throws IOException {
        while (count > 0) {
            long n = in.skip(count);
            if (n <= 0) {
                readByte(in);
                n = 1;
            }
            count -= n;
        }
    }

    public static byte[] toByteArray(ByteArrayOutputStream out) {
        return out.toByteArray();
    }

    /** New buffer, or null when there is not enough memory. */
    public static byte[] allocate(int size) {
        try {
            return new byte[size];
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /** Lines of a UTF-8 resource ('\r' dropped); empty when the resource is missing. */
    public static Vector readLines(String resource) {
        Vector lines = new Vector();
        InputStream is = MORANGE.instance.getClass().getResourceAsStream(resource);
        if (is == null) {
            return lines;
        }
        try {
            InputStreamReader in = new InputStreamReader(is, "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            while ((c = in.read()) >= 0) {
                if (c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            if (line.length() > 0) {
                lines.addElement(line.toString());
            }
            in.close();
        } catch (IOException e) {
            MORANGE.log("SU.RL: " + e);
        }
        return lines;
    }

    /** Saved packet arguments: count, then per element a kind byte (1 Integer, 2 String, 3 Byte) and the value. */
    public static void writeVector(OutputStream out, Vector values) throws IOException {
        writeCount(out, values.size());
        for (int i = 0; i < values.size(); i++) {
            Object value = values.elementAt(i);
            if (value instanceof Integer) {
                out.write(1);
                writeInt(out, ((Integer) value).intValue());
            } else if (value instanceof String) {
                out.write(2);
                writeBytes(out, StringUtil.toBytes((String) value));
            } else if (value instanceof Byte) {
                out.write(3);
                out.write(((Byte) value).byteValue());
            } else {
                out.write(0);
            }
        }
    }

    public static void readVector(InputStream in, Vector values) throws IOException {
        int count = readCount(in);
        for (int i = 0; i < count; i++) {
            switch (readByte(in)) {
            case 1:
                values.addElement(new Integer(readInt(in)));
                break;
            case 2:
                values.addElement(StringUtil.fromBytes(readBytes(in)));
                break;
            case 3:
                values.addElement(new Byte((byte) readByte(in)));
                break;
            default:
                values.addElement(null);
            }
        }
    }

    // ---- numbers in byte arrays (big-endian, the value's own length) ----

    public static int readInt(byte[] data) {
        int value = 0;
        if (data != null) {
            for (int i = 0; i < data.length; i++) {
                value = (value << 8) | (data[i] & 0xFF);
            }
        }
        return value;
    }

    public static long readLong(byte[] data) {
        long value = 0;
        if (data != null) {
            for (int i = 0; i < data.length; i++) {
                value = (value << 8) | (data[i] & 0xFF);
            }
        }
        return value;
    }

    public static int readShort(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    /** Script operand: same coding as readCount, read from code at pos[0], which is advanced. */
    public static int readVarInt(byte[] code, int[] pos) {
        int value = 0;
        int c;
        do {
            c = code[pos[0]++];
            value = (value << 7) | (c & 0x7F);
        } while ((c & 0x80) != 0);
        return value;
    }

    public static byte[] intToBytes(int value) {
        return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
    }

    public static byte[] shortToBytes(int value) {
        return new byte[] { (byte) (value >>> 8), (byte) value };
    }

    /** A 4-byte value is an Integer (the only writer stores an int); anything else stays bytes. */
    public static Object decodeObject(byte[] data) {
        if (data != null && data.length == 4) {
            return new Integer(readInt(data));
        }
        return data;
    }

    // ---- ids and arithmetic ----

    /** New unique key (digits only): the time in ms, kept increasing. */
    public static synchronized String newId() {
        long id = System.currentTimeMillis();
        if (id <= lastId) {
            id = lastId + 1;
        }
        lastId = id;
        return String.valueOf(id);
    }

    public static int randomInt(int bound) {
        return bound > 0 ? random.nextInt(bound) : 0;
    }

    /** Number for "name(n).ext" when the plain name is taken. */
    public static int uniqueSuffix() {
        return (int) (System.currentTimeMillis() % 100000L);
    }

    public static int divide(int a, int b) {
        return b == 0 ? 0 : a / b;
    }

    public static int toKilobytes(int bytes) {
        return (bytes + 1023) / 1024;
    }

    // ---- arrays and vectors ----

    public static String elementAt(String[] array, int index) {
        if (array == null || index < 0 || index >= array.length) {
            return null;
        }
        return array[index];
    }

    public static int indexOf(String[] array, String value) {
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                if (StringUtil.equal(array[i], value)) {
                    return i;
                }
            }
        }
        return -1;
    }

    public static boolean equalBytes(byte[] a, byte[] b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Inserts item into v[low..high] (kept in compareForSort order) by binary search, after equal items.
     * mode is the list's sort mode; every caller passes -1 (plain order).
     */
    public static void insertSorted(Vector v, Sortable item, int mode, int low, int high) {
        while (low <= high) {
            int mid = (low + high) >>> 1;
            if (item.compareForSort((Sortable) v.elementAt(mid)) < 0) {
                high = mid - 1;
            } else {
                low = mid + 1;
            }
        }
        v.insertElementAt(item, low);
    }

    /** Replaces the contents of target (a list's items) with the items of source, in compareForSort order. */
    public static void sortInto(Vector source, Vector target) {
        target.removeAllElements();
        for (int i = 0; i < source.size(); i++) {
            insertSorted(target, (Sortable) source.elementAt(i), -1, 0, target.size() - 1);
        }
    }

    /** Target becomes source[from, to). */
    public static void copyRange(Vector source, int from, int to, Vector target) {
        target.removeAllElements();
        for (int i = from; i < to; i++) {
            target.addElement(source.elementAt(i));
        }
    }

    // ---- images ----

    /** Proportional down-scale to maxWidth; unchanged when already narrower or maxWidth <= 0. */
    public static Image scaleImage(Image image, int maxWidth) {
        if (image == null || maxWidth <= 0 || image.getWidth() <= maxWidth) {
            return image;
        }
        int height = Math.max(1, image.getHeight() * maxWidth / image.getWidth());
        return Image.createRGBImage(scalePixels(image, maxWidth, height), maxWidth, height, true);
    }

    private static int[] scalePixels(Image image, int width, int height) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] source = new int[w * h];
        image.getRGB(source, 0, w, 0, 0, w, h);
        if (w == width && h == height) {
            return source;
        }
        int[] target = new int[width * height];
        for (int y = 0; y < height; y++) {
            int row = (y * h / height) * w;
            for (int x = 0; x < width; x++) {
                target[y * width + x] = source[row + x * w / width];
            }
        }
        return target;
    }

    /**
     * Re-encodes the picture in entry.content as JPEG, no wider than maxWidth and, when maxBytes > 0,
     * no larger than maxBytes (lower quality first). Left unchanged when it already fits or is no picture.
     */
    public static void scaleImage(FileEntry entry, int maxBytes, int maxWidth) {
        if (entry == null || entry.content == null) {
            return;
        }
        try {
            Image image = Image.createImage(entry.content, 0, entry.content.length);
            int width = image.getWidth();
            int height = image.getHeight();
            if ((maxWidth <= 0 || width <= maxWidth) && (maxBytes <= 0 || entry.content.length <= maxBytes)) {
                return;
            }
            if (maxWidth > 0 && width > maxWidth) {
                height = Math.max(1, height * maxWidth / width);
                width = maxWidth;
            }
            int[] pixels = scalePixels(image, width, height);
            image = null;
            byte[] jpeg;
            int quality = 85;
            while ((jpeg = encodeJpeg(pixels, width, height, quality)).length > maxBytes && maxBytes > 0 && quality > 10) {
                quality -= 15;
            }
            entry.content = jpeg;
        } catch (Exception e) {
            MORANGE.log("SU.SI: " + e);
        } catch (OutOfMemoryError e) {
            MORANGE.log("SU.SI: " + e);
        }
    }

    /** Thumbnail (icon width) of a local picture file; null for other files or on error. */
    public static Image loadImage(String fileUrl) {
        int dot = fileUrl == null ? -1 : fileUrl.lastIndexOf('.');
        if (dot < 0 || ".jpg|.bmp|.png|.jpeg|.tif|.tiff|.gif|".indexOf(fileUrl.substring(dot).toLowerCase() + "|") < 0) {
            return null;
        }
        FileConnection fc = null;
        InputStream in = null;
        try {
            fc = (FileConnection) Connector.open(fileUrl, Connector.READ);
            in = fc.openInputStream();
            return scaleImage(Image.createImage(in), ImAccount.getIconWidth());
        } catch (Exception e) {
            return null;
        } catch (OutOfMemoryError e) {
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (fc != null) {
                    fc.close();
                }
            } catch (IOException e) {
            }
        }
    }

    // ---- drawing ----

    /** Top and left edge in topLeft, bottom and right edge in bottomRight (-1 = not drawn). */
    private static void drawEdges(Graphics g, int x, int y, int w, int h, int topLeft, int bottomRight) {
        if (topLeft >= 0) {
            g.setColor(topLeft);
            g.drawLine(x, y, x + w - 1, y);
            g.drawLine(x, y, x, y + h - 1);
        }
        if (bottomRight >= 0) {
            g.setColor(bottomRight);
            g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
            g.drawLine(x + w - 1, y, x + w - 1, y + h - 1);
        }
    }

    private static void drawPlain(Graphics g, int x, int y, int w, int h, int fill, int border) {
        if (fill >= 0) {
            g.setColor(fill);
            g.fillRect(x, y, w, h);
        }
        if (border >= 0) {
            g.setColor(border);
            g.drawRect(x, y, w - 1, h - 1);
        }
    }

    /** Input box: fill, border, and an inner edge (top/left, bottom/right colours); -1 = not drawn. */
    public static void drawBox(Graphics g, int x, int y, int w, int h, int fill, int border, int innerTopLeft, int innerBottomRight) {
        drawPlain(g, x, y, w, h, fill, border);
        drawEdges(g, x + 1, y + 1, w - 2, h - 2, innerTopLeft, innerBottomRight);
    }

    /** Box with a drop shadow to the right and below, shadow[0] nearest to the box. */
    public static void drawFrame(Graphics g, int x, int y, int w, int h, int fill, int border, int[] shadow) {
        drawPlain(g, x, y, w, h, fill, border);
        for (int i = 0; i < shadow.length; i++) {
            g.setColor(shadow[i]);
            g.drawLine(x + w + i, y + 1 + i, x + w + i, y + h + i);
            g.drawLine(x + 1 + i, y + h + i, x + w + i - 1, y + h + i);
        }
    }

    /** Raised box: light top/left and dark bottom/right edges, outer then inner ring. */
    public static void drawBevel(Graphics g, int x, int y, int w, int h, int fill, int border, int lightOuter, int lightInner, int darkOuter, int darkInner) {
        drawPlain(g, x, y, w, h, fill, border);
        drawEdges(g, x, y, w, h, lightOuter, darkOuter);
        drawEdges(g, x + 1, y + 1, w - 2, h - 2, lightInner, darkInner);
    }

    public static boolean isInside(int px, int py, int x, int y, int w, int h) {
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    // ---- UI glue ----

    /** First check of the packet handlers: a packet and a running UI. */
    public static boolean isValidResponse(ServiceMessage response, Screen current) {
        return response != null && current != null;
    }

    public static ItemListScreen asScreen(Object o) {
        return o instanceof ItemListScreen ? (ItemListScreen) o : null;
    }

    public static void showMessage(Screen screen, String text, boolean ok) {
        screen.showMessageBox(text, ok ? 1 : 0);
    }

    /** Saves picture bytes as a new "<id>.jpg" through the platform file helper. */
    public static void saveBytes(byte[] data, Screen back) {
        TransferCallback files = FileSupport.get();
        if (files != null && data != null) {
            files.saveBytes(data, newId() + ".jpg");
        }
    }

    // ---- baseline JPEG encoder (standard tables, 4:4:4) ----

    private static final int[] ZIGZAG = {
        0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25, 18, 11, 4, 5,
        12, 19, 26, 33, 40, 48, 41, 34, 27, 20, 13, 6, 7, 14, 21, 28,
        35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15, 23, 30, 37, 44, 51,
        58, 59, 52, 45, 38, 31, 39, 46, 53, 60, 61, 54, 47, 55, 62, 63
    };
    private static final int[] DC_LUM_BITS = {
        0, 1, 5, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0
    };
    private static final int[] DC_LUM_VALS = {
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11
    };
    private static final int[] DC_CHR_BITS = {
        0, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0
    };
    private static final int[] DC_CHR_VALS = {
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11
    };
    private static final int[] AC_LUM_BITS = {
        0, 2, 1, 3, 3, 2, 4, 3, 5, 5, 4, 4, 0, 0, 1, 125
    };
    private static final int[] AC_LUM_VALS = {
        1, 2, 3, 0, 4, 17, 5, 18, 33, 49, 65, 6, 19, 81, 97, 7,
        34, 113, 20, 50, 129, 145, 161, 8, 35, 66, 177, 193, 21, 82, 209, 240,
        36, 51, 98, 114, 130, 9, 10, 22, 23, 24, 25, 26, 37, 38, 39, 40,
        41, 42, 52, 53, 54, 55, 56, 57, 58, 67, 68, 69, 70, 71, 72, 73,
        74, 83, 84, 85, 86, 87, 88, 89, 90, 99, 100, 101, 102, 103, 104, 105,
        106, 115, 116, 117, 118, 119, 120, 121, 122, 131, 132, 133, 134, 135, 136, 137,
        138, 146, 147, 148, 149, 150, 151, 152, 153, 154, 162, 163, 164, 165, 166, 167,
        168, 169, 170, 178, 179, 180, 181, 182, 183, 184, 185, 186, 194, 195, 196, 197,
        198, 199, 200, 201, 202, 210, 211, 212, 213, 214, 215, 216, 217, 218, 225, 226,
        227, 228, 229, 230, 231, 232, 233, 234, 241, 242, 243, 244, 245, 246, 247, 248,
        249, 250
    };
    private static final int[] AC_CHR_BITS = {
        0, 2, 1, 2, 4, 4, 3, 4, 7, 5, 4, 4, 0, 1, 2, 119
    };
    private static final int[] AC_CHR_VALS = {
        0, 1, 2, 3, 17, 4, 5, 33, 49, 6, 18, 65, 81, 7, 97, 113,
        19, 34, 50, 129, 8, 20, 66, 145, 161, 177, 193, 9, 35, 51, 82, 240,
        21, 98, 114, 209, 10, 22, 36, 52, 225, 37, 241, 23, 24, 25, 26, 38,
        39, 40, 41, 42, 53, 54, 55, 56, 57, 58, 67, 68, 69, 70, 71, 72,
        73, 74, 83, 84, 85, 86, 87, 88, 89, 90, 99, 100, 101, 102, 103, 104,
        105, 106, 115, 116, 117, 118, 119, 120, 121, 122, 130, 131, 132, 133, 134, 135,
        136, 137, 138, 146, 147, 148, 149, 150, 151, 152, 153, 154, 162, 163, 164, 165,
        166, 167, 168, 169, 170, 178, 179, 180, 181, 182, 183, 184, 185, 186, 194, 195,
        196, 197, 198, 199, 200, 201, 202, 210, 211, 212, 213, 214, 215, 216, 217, 218,
        226, 227, 228, 229, 230, 231, 232, 233, 234, 242, 243, 244, 245, 246, 247, 248,
        249, 250
    };
    private static final int[] Q_LUM = {
        16, 11, 10, 16, 24, 40, 51, 61, 12, 12, 14, 19, 26, 58, 60, 55,
        14, 13, 16, 24, 40, 57, 69, 56, 14, 17, 22, 29, 51, 87, 80, 62,
        18, 22, 37, 56, 68, 109, 103, 77, 24, 35, 55, 64, 81, 104, 113, 92,
        49, 64, 78, 87, 103, 121, 120, 101, 72, 92, 95, 98, 112, 100, 103, 99
    };
    private static final int[] Q_CHR = {
        17, 18, 24, 47, 99, 99, 99, 99, 18, 21, 26, 66, 99, 99, 99, 99,
        24, 26, 56, 99, 99, 99, 99, 99, 47, 66, 99, 99, 99, 99, 99, 99,
        99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99,
        99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99
    };
    private static float[] dctTable;

    private static byte[] encodeJpeg(int[] rgb, int width, int height, int quality) throws IOException {
        if (dctTable == null) {
            float[] table = new float[64];
            for (int u = 0; u < 8; u++) {
                for (int x = 0; x < 8; x++) {
                    table[u * 8 + x] = (float) ((u == 0 ? Math.sqrt(0.5) : 1.0) * Math.cos((2 * x + 1) * u * Math.PI / 16) / 2);
                }
            }
            dctTable = table;
        }
        int scale = quality < 50 ? 5000 / quality : 200 - quality * 2;
        int[][] quant = { new int[64], new int[64] };
        int[][] base = { Q_LUM, Q_CHR };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 16, 'J', 'F', 'I', 'F', 0, 1, 1, 0, 0, 1, 0, 1, 0, 0 });
        out.write(new byte[] { (byte) 0xFF, (byte) 0xDB, 0, (byte) 132 });
        for (int t = 0; t < 2; t++) {
            out.write(t);
            for (int k = 0; k < 64; k++) {
                int q = (base[t][ZIGZAG[k]] * scale + 50) / 100;
                quant[t][ZIGZAG[k]] = q < 1 ? 1 : (q > 255 ? 255 : q);
                out.write(quant[t][ZIGZAG[k]]);
            }
        }
        out.write(new byte[] { (byte) 0xFF, (byte) 0xC0, 0, 17, 8 });
        writeShort(out, height);
        writeShort(out, width);
        out.write(new byte[] { 3, 1, 0x11, 0, 2, 0x11, 1, 3, 0x11, 1 });
        int[][] bits = { DC_LUM_BITS, AC_LUM_BITS, DC_CHR_BITS, AC_CHR_BITS };
        int[][] vals = { DC_LUM_VALS, AC_LUM_VALS, DC_CHR_VALS, AC_CHR_VALS };
        int[][] codes = new int[4][256];
        int[][] sizes = new int[4][256];
        out.write(0xFF);
        out.write(0xC4);
        writeShort(out, 2 + 4 * 17 + vals[0].length + vals[1].length + vals[2].length + vals[3].length);
        for (int t = 0; t < 4; t++) {
            out.write((t & 1) << 4 | t >> 1);
            int code = 0;
            int k = 0;
            for (int len = 1; len <= 16; len++) {
                out.write(bits[t][len - 1]);
                for (int i = 0; i < bits[t][len - 1]; i++, k++) {
                    codes[t][vals[t][k]] = code++;
                    sizes[t][vals[t][k]] = len;
                }
                code <<= 1;
            }
            for (int i = 0; i < vals[t].length; i++) {
                out.write(vals[t][i]);
            }
        }
        out.write(new byte[] { (byte) 0xFF, (byte) 0xDA, 0, 12, 3, 1, 0, 2, 0x11, 3, 0x11, 0, 63, 0 });
        int[] state = new int[2];
        int[] lastDc = new int[3];
        float[] block = new float[64];
        float[] temp = new float[64];
        for (int by = 0; by < height; by += 8) {
            for (int bx = 0; bx < width; bx += 8) {
                for (int c = 0; c < 3; c++) {
                    for (int y = 0; y < 8; y++) {
                        int row = Math.min(by + y, height - 1) * width;
                        for (int x = 0; x < 8; x++) {
                            int p = rgb[row + Math.min(bx + x, width - 1)];
                            int r = (p >> 16) & 0xFF;
                            int g = (p >> 8) & 0xFF;
                            int b = p & 0xFF;
                            block[y * 8 + x] = c == 0 ? 0.299f * r + 0.587f * g + 0.114f * b - 128
                                : c == 1 ? -0.16874f * r - 0.33126f * g + 0.5f * b
                                : 0.5f * r - 0.41869f * g - 0.08131f * b;
                        }
                    }
                    for (int y = 0; y < 8; y++) {
                        for (int u = 0; u < 8; u++) {
                            float s = 0;
                            for (int x = 0; x < 8; x++) {
                                s += dctTable[u * 8 + x] * block[y * 8 + x];
                            }
                            temp[y * 8 + u] = s;
                        }
                    }
                    int t = c == 0 ? 0 : 2;
                    int run = 0;
                    for (int k = 0; k < 64; k++) {
                        int u = ZIGZAG[k] & 7;
                        int v = ZIGZAG[k] >> 3;
                        float s = 0;
                        for (int y = 0; y < 8; y++) {
                            s += dctTable[v * 8 + y] * temp[y * 8 + u];
                        }
                        s /= quant[t >> 1][ZIGZAG[k]];
                        int value = (int) (s < 0 ? s - 0.5f : s + 0.5f);
                        if (k == 0) {
                            int diff = value - lastDc[c];
                            lastDc[c] = value;
                            putValue(out, state, codes[t], sizes[t], 0, diff);
                        } else if (value == 0) {
                            run++;
                        } else {
                            for (; run > 15; run -= 16) {
                                putBits(out, state, codes[t + 1][0xF0], sizes[t + 1][0xF0]);
                            }
                            putValue(out, state, codes[t + 1], sizes[t + 1], run, value);
                            run = 0;
                        }
                    }
                    if (run > 0) {
                        putBits(out, state, codes[t + 1][0], sizes[t + 1][0]);
                    }
                }
            }
        }
        putBits(out, state, 0x7F, 7);
        out.write(0xFF);
        out.write(0xD9);
        return out.toByteArray();
    }

    /** Huffman code of (run, size category of value), then the value's bits. */
    private static void putValue(OutputStream out, int[] state, int[] codes, int[] sizes, int run, int value) throws IOException {
        int magnitude = value < 0 ? -value : value;
        int size = 0;
        while (magnitude != 0) {
            size++;
            magnitude >>= 1;
        }
        int symbol = (run << 4) | size;
        putBits(out, state, codes[symbol], sizes[symbol]);
        if (size > 0) {
            putBits(out, state, value < 0 ? value - 1 : value, size);
        }
    }

    /** Appends count bits; state = {pending bits, pending count}; a written 0xFF is followed by 0. */
    private static void putBits(OutputStream out, int[] state, int bits, int count) throws IOException {
        state[0] = (state[0] << count) | (bits & ((1 << count) - 1));
        state[1] += count;
        while (state[1] >= 8) {
            int b = (state[0] >> (state[1] - 8)) & 0xFF;
            out.write(b);
            if (b == 0xFF) {
                out.write(0);
            }
            state[1] -= 8;
        }
        state[0] &= (1 << state[1]) - 1;
    }
}
