package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;

import org.junit.BeforeClass;
import org.junit.Test;

/** What one class writes, the class that reads it reads back; the hash and the JSON the jobs rely on. */
public class StorageRulesTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start(BlankMidlet.class.getName(), Phone.JAD);
    }

    @Test
    public void byteObjectMapReadsBackWhatItWrites() throws Exception {
        byte[] big = new byte[300];
        big[299] = 7;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new ByteObjectMap(new byte[] {1, 9}, new Object[] {StringUtil.toBytes("caf\u00e9"), big}).writeTo(out);

        ByteObjectMap read = new ByteObjectMap(new ByteArrayInputStream(out.toByteArray()));
        assertEquals("caf\u00e9", StringUtil.fromBytes(read.findByTag(1)));
        assertArrayEquals(big, read.findByTag(9));
        assertNull(read.findByTag(2));
    }

    @Test
    public void jsonObjectIsParsedFromText() {
        JsonObject json = new JsonObject("{ \"name\" : \"Bob \\\"B\\\"\", \"age\": 42, \"pets\": [\"cat\", \"dog\"], \"home\": {\"city\": \"Oslo\"} }");
        assertEquals("Bob \"B\"", JsonObject.stringValue(json.getEntry("name")));
        assertEquals(42, JsonObject.intValue(json.getEntry("age")));
        JsonObject pets = JsonObject.objectValue(json.getEntry("pets"));
        assertEquals(2, pets.size());
        assertEquals("dog", JsonObject.stringValue(pets.getEntryAt(1)));
        assertEquals("Oslo", JsonObject.stringValue(JsonObject.objectValue(json.getEntry("home")).getEntry("city")));
    }

    @Test(timeout = 10000)
    public void jsonObjectReadsBackWhatItWritesAndEndsAnArrayNeverClosed() {
        JsonObject json = new JsonObject();
        json.put("path", "C:\\dir\\");
        json.put("text", "two\nlines");
        assertEquals("{\"path\":\"C:\\\\dir\\\\\",\"text\":\"two\\nlines\"}", json.toString());
        JsonObject read = new JsonObject(json.toString());
        assertEquals("C:\\dir\\", JsonObject.stringValue(read.getEntry("path")));
        assertEquals("two\nlines", JsonObject.stringValue(read.getEntry("text")));

        assertEquals(2, new JsonObject("[1,[2,3").size());
    }

    @Test(timeout = 10000)
    public void scriptEndingInsideAnOperandIsRefused() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int count : new int[] {1, 1, 1, 0}) { // version, number and string slots, no constants
            StreamUtil.writeCount(out, count);
        }
        StreamUtil.writeInt(out, 1);
        out.write(new byte[] {15, 2, 0, (byte) 0x81}); // "load number" whose second operand goes on past the end
        try {
            new ScriptRunner((ScriptRunner) null).load(new ByteArrayInputStream(out.toByteArray()));
            fail("loaded");
        } catch (EOFException expected) {
        }
    }

    @Test
    public void encoderHashesPasswordsAsMd5Base64() {
        assertEquals("Xr4ilOzQ4PCOq3aQ0qbuaQ", new Encoder().encode("secret"));
        assertEquals("1B2M2Y8AsgTpgAmY7PhCfg", new Encoder().encode(""));
    }

    @Test
    public void configStoreKeepsValuesInItsRecordStore() {
        ConfigStore.put("LANG_IDX", "1");
        ConfigStore.put("DEFAULT_USER", "b\u00f6b@local.test");
        ConfigStore.load();
        assertEquals("1", ConfigStore.get("LANG_IDX"));
        assertEquals("b\u00f6b@local.test", ConfigStore.get("DEFAULT_USER"));
    }
}
