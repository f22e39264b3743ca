/*
 * Writes small resource packs into the test class path and reads them back through MathUtil's
 * static pack reader, text table, random numbers and sound. writePack builds the pack layout, and
 * table builds the layout of a text table that sits inside one pack entry. Each test then opens a
 * pack, reads from it and closes it. The open pack, the entry cache and the loaded texts are all
 * static state in MathUtil, so the tests close what they open and check which of that state
 * outlives closing.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** MathUtil's pack reader, text table, random numbers and sound, on packs the tests write. */
class MathUtilTest {

    @BeforeEach
    void setUp() throws Exception {
        // Runs the emulator support's setup before each test, ahead of any MathUtil call.
        MicroEmuTestSupport.init();
    }

    /** Writes a pack to the test class path: u16 count, count + 1 u32 offsets, the entries. */
    private static void writePack(String name, byte[]... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(entries.length);
        int offset = 0;
        // The first offset is 0 and each later one is the running end of an entry, so entry i
        // spans offsets i to i + 1 of the data after the table; for entries of 1, 7 and n bytes
        // the offsets are 0, 1, 8 and 8 + n.
        out.writeInt(0);
        for (byte[] e : entries) {
            out.writeInt(offset += e.length);
        }
        for (byte[] e : entries) {
            out.write(e);
        }
        File dir = new File(MathUtilTest.class.getResource("/").toURI());
        // Dropping the leading slash writes "/t1" as the file t1 at the class path root, which is
        // where the same name given to openResource points.
        Files.write(new File(dir, name.substring(1)).toPath(), bytes.toByteArray());
    }

    private static byte[] table(int count, String... texts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The count is written as given and not taken from texts.length, so a table can claim more
        // texts than it holds.
        out.writeShort(count);
        for (String s : texts) {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            out.writeShort(b.length);
            out.write(b);
        }
        return bytes.toByteArray();
    }

    @Test
    void packEntriesReadBackAndTheCacheOutlivesThePack() throws Exception {
        byte[] record = {1, (byte) 0xFF, (byte) 0xAB, (byte) 0xCD, 9, 6, 7};
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        writePack("/t1", new byte[] {42}, record, png.toByteArray());
        writePack("/t2", new byte[] {5, 5});

        MathUtil.openResource("/t1");
        // Entry 1 starts 1, 0xFF, 0xAB, 0xCD, which shows that readByte returns 0xFF unsigned as
        // 255 and that readShort reads the high byte first.
        MathUtil.seek(1);
        assertEquals(1, MathUtil.readByte());
        assertEquals(255, MathUtil.readByte());
        assertEquals(0xABCD, MathUtil.readShort());
        MathUtil.skip(1);
        byte[] tail = new byte[2];
        MathUtil.readBytes(tail, 0, 2);
        assertArrayEquals(new byte[] {6, 7}, tail);
        // load returns the whole entry whatever the read position, and readImage decodes the PNG
        // entry to its 3 by 2 size.
        assertArrayEquals(record, MathUtil.load(1));
        Image image = MathUtil.readImage(2);
        assertEquals(3, image.getWidth());
        assertEquals(2, image.getHeight());

        // After this call entry 0 stays readable with the pack closed, so the call kept it in
        // MathUtil's cache.
        MathUtil.loadRange(0, -1, -1);
        MathUtil.closeResource();
        assertArrayEquals(new byte[] {42}, MathUtil.load(0));
        MathUtil.openResource("/t1");
        // Opening another pack closes this one; the cache belongs to "/t1" and is not used.
        MathUtil.openResource("/t2");
        assertArrayEquals(new byte[] {5, 5}, MathUtil.load(0));
        MathUtil.releaseCache();
        MathUtil.closeResource();
    }

    @Test
    void textsAreLookedUpByIdInTheLastTableLoaded() throws Exception {
        // The first table holds both of its texts, while the second claims three but carries one,
        // and the test expects loading it to throw.
        writePack("/t3", table(2, "OK", "자동차 %"), table(3, "cut"));
        MathUtil.openResource("/t3");
        MathUtil.loadStrings(0);
        assertThrows(RuntimeException.class, () -> MathUtil.loadStrings(1));
        MathUtil.closeResource();

        // The texts stay after the pack is closed, and an id at or past the count of 2, or below
        // 0, gives null.
        assertEquals("자동차 %", MathUtil.getText(1));
        assertArrayEquals("자동차 %".getBytes(StandardCharsets.UTF_8), MathUtil.getTextBytes(1));
        assertNull(MathUtil.getText(2));
        assertNull(MathUtil.getTextBytes(-1));
    }

    @Test
    void randomStaysWithinMinInclusiveMaxExclusive() {
        boolean low = false, high = false;
        for (int i = 0; i < 1000; i++) {
            // Over 1000 draws both ends of the range, -2 and 2, must come up.
            int r = MathUtil.random(-2, 3);
            assertTrue(r >= -2 && r < 3, "r = " + r);
            low |= r == -2;
            high |= r == 2;
        }
        assertTrue(low && high);
        // When max is not above min, as in (5, 5) and (5, 1), min is returned.
        assertEquals(5, MathUtil.random(5, 5));
        assertEquals(5, MathUtil.random(5, 1));
    }

    @Test
    void soundThatCannotPlayIsNotPlayingAndThrowsNothing() throws Exception {
        // Eight bytes in no audio format: loading and playing them must throw nothing and leave
        // slot 0 not playing.
        writePack("/t4", new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
        MathUtil.initSound(1, 70);
        MathUtil.openResource("/t4");
        MathUtil.loadSound(0);
        MathUtil.closeResource();
        MathUtil.playSound(0, 0, 1);
        assertFalse(MathUtil.isPlaying(0));
    }
}
