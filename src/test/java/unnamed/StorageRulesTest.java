package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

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
