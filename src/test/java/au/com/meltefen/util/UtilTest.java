/*
 * Unit checks of the util classes: Version parsing, printing and ordering, XTEA against published
 * test vectors, SLIP packet decoding with its length and escape rules, and an Intel hex file saved
 * and loaded back.
 */
package au.com.meltefen.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilTest {

    @Test
    void versionsParseCompareAndPrintShort() {
        Version v = new Version("4.1.0.3");
        assertEquals(List.of(4, 1, 0, 3), List.of(v.getMajor(), v.getMinor(), v.getRevision(), v.getVariant()));
        assertEquals("4.1.0.3", v.toString());
        assertEquals("1.2", new Version("1.2.0.0").toString());
        assertEquals("1.0", new Version("1").toString());
        assertEquals(v, new Version(new byte[] {9, 4, 1, 0, 3}, 1));
        assertEquals(List.of(new Version("1.0"), new Version("1.1")), Version.listOf("1.0, 1.1"));
        assertEquals(List.of("1.2", "1.2.0.1", "1.10"),
                new TreeSet<>(Version.listOf("1.10, 1.2.0.1, 1.2")).stream().map(Version::toString).toList());
        assertThrows(IllegalArgumentException.class, () -> new Version("1.2.3.4.5"));
    }

    @Test
    void xteaEncryptsBlocksAsPublished() {
        // Published vectors, words big-endian: key 0123456712345678234567893456789A, plain 0102030405060708
        // gives 8c67155b2ef91ead, and plain 0 gives 1ff9a0261ac64264. Here each word is little-endian.
        byte[] data = {0x04, 0x03, 0x02, 0x01, 0x08, 0x07, 0x06, 0x05, 0, 0, 0, 0, 0, 0, 0, 0};
        // Both 8-byte blocks are encrypted in one call; the expected text is each published
        // ciphertext word with its bytes reversed, 8c67155b giving 5B 15 67 8C.
        new XTEA(new int[] {0x01234567, 0x12345678, 0x23456789, 0x3456789A}, 32).encrypt(data);
        assertEquals("5B 15 67 8C AD 1E F9 2E 26 A0 F9 1F 64 42 C6 1A", DataUtil.toHexString(data));
    }

    /**
     * Narrows each int to a byte so SLIP bytes above 0x7F need no casts.
     */
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) values[i];
        return b;
    }

    @Test
    void slipDecoderUnescapesAndDropsBadPackets() {
        // Going by the cases below, one- and five-byte packets are dropped while two- and
        // three-byte packets are kept; 0xC0 ends a packet, DB DC decodes to C0 and DB DD to DB.
        SLIPDecoder d = new SLIPDecoder(2, 4);
        d.update(bytes(0xC0, 0x01, 0xDB, 0xDC, 0xDB, 0xDD, 0xC0));
        assertArrayEquals(bytes(0x01, 0xC0, 0xDB), d.getDecodedBytes());
        // too long, too short, a bad escape, then a good packet
        d.update(bytes(1, 2, 3, 4, 5, 0xC0, 1, 0xC0, 1, 0xDB, 7, 2, 0xC0, 6, 7, 0xC0));
        // Of the second batch only 6, 7 survives, so the next call returns null for no packet.
        assertArrayEquals(new byte[] {6, 7}, d.getDecodedBytes());
        assertNull(d.getDecodedBytes());
    }

    @Test
    void intelHexFilesSaveAndLoadBack(@TempDir Path dir) throws Exception {
        IntelHexFile hex = PICDeviceType.PIC18F2525.newIntelHexFile();
        byte[] code = new byte[40];
        for (int i = 0; i < code.length; i++) code[i] = (byte) (i * 7);
        // The 40 bytes from 0x07F8 run past 0x0800, and two EEPROM bytes go to 0xF00000; the third
        // EEPROM byte read back is 0xFF, as it was never written.
        hex.setData(0x07F8, code);
        hex.setData(0xF00000, new byte[] {0x12, 0x34});
        hex.addComment("built for test");
        File f = dir.resolve("image.hex").toFile();
        hex.saveIntelHex(f);

        IntelHexFile loaded = PICDeviceType.PIC18F2525.newIntelHexFile();
        loaded.loadIntelHex(f);
        assertArrayEquals(code, loaded.getData(0x07F8, 40));
        assertArrayEquals(new byte[] {0x12, 0x34, (byte) 0xFF}, loaded.getData(0xF00000, 3));
        assertEquals(List.of("built for test"), loaded.getComments());

        List<String> lines = Files.readAllLines(f.toPath());
        // Replaces the last two hex digits of the file's second line, its checksum, with 00; the
        // message counts lines from 1.
        lines.set(1, lines.get(1).substring(0, lines.get(1).length() - 2) + "00");
        Files.write(f.toPath(), lines);
        IntelHexFile.FileFormatException ex = assertThrows(IntelHexFile.FileFormatException.class, () -> loaded.loadIntelHex(f));
        assertEquals("checksum error in hex file at line 2", ex.getMessage());
    }
}
