import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import javax.imageio.ImageIO;

/**
 * Writes the game's data files into src/main/resources, in the layouts their readers take:
 * the packs /1 to /7 in MathUtil's format (u16 entry count, count + 1 u32 offsets, the entries),
 * the text packs /3_XX, and PicFont's /pf24. Run from the project root:
 *
 *     java tools/MakeData.java
 *
 * The art is a blank placeholder: flat-coloured images, sprite modules and glyphs, silent sounds.
 * The texts are placeholders too: each is its pack's language, its block and its id. Numbers the
 * code does not give (car tuning, tracks, prices, medal thresholds) are the plainest values the
 * readers accept; the comments below say which.
 */
public class MakeData {

    static final File OUT = new File("src/main/resources");
    /** The colours of the eight placeholder palettes. */
    static final int[] COLOURS = {0xFFFFFF, 0xFFFF40, 0x40FFFF, 0x40FF40, 0xFF9020, 0xFF40FF, 0xFF4040, 0xA0A0A0};
    static final String[] LANGUAGES = {"_EN", "_FR", "_DE", "_IT", "_SP", "_RU", "_TR", "_AR", "_SC"};

    public static void main(String[] args) throws IOException {
        OUT.mkdirs();
        write("pf24", font());
        write("1", pack(new byte[0], metrics(), metrics(), metrics(), metrics(), parts()));
        byte[][] levels = new byte[6][];
        for (int e = 0; e < 6; e++) {
            levels[e] = level(e);
        }
        write("2", pack(levels));
        for (String language : LANGUAGES) {
            write("3" + language, pack(texts(language, 0), texts(language, 1), texts(language, 2)));
        }
        write("4", pack(images()));
        byte[][] sheets = new byte[52][];
        for (int i = 0; i < sheets.length; i++) {
            sheets[i] = sheet();
        }
        write("5", pack(sheets));
        byte[][] sounds = new byte[9][];
        for (int i = 0; i < sounds.length; i++) {
            sounds[i] = silence();
        }
        write("6", pack(sounds));
        byte[][] racers = new byte[12][];
        for (int i = 0; i < racers.length; i++) {
            racers[i] = racer(i);
        }
        write("7", pack(racers));
    }

    static void write(String name, byte[] bytes) throws IOException {
        Files.write(new File(OUT, name).toPath(), bytes);
    }

    /** Big-endian writer of the bytes of one entry. */
    static class Out extends DataOutputStream {
        Out() {
            super(new ByteArrayOutputStream());
        }

        byte[] bytes() {
            return ((ByteArrayOutputStream) out).toByteArray();
        }

        void bytes(int... values) throws IOException {
            for (int v : values) {
                writeByte(v);
            }
        }

        void shorts(int... values) throws IOException {
            for (int v : values) {
                writeShort(v);
            }
        }

        void rgb(int colour) throws IOException {
            bytes(colour >> 16, colour >> 8, colour);
        }
    }

    static byte[] pack(byte[]... entries) throws IOException {
        Out o = new Out();
        o.writeShort(entries.length);
        int offset = 0;
        o.writeInt(0);
        for (byte[] e : entries) {
            o.writeInt(offset += e.length);
        }
        for (byte[] e : entries) {
            o.write(e);
        }
        return o.bytes();
    }

    /**
     * /pf24, the font of the native text path (Arabic and Chinese, PicFont.load): u32 glyph height,
     * u32 glyph count, the characters, the glyph rows (u16 each, bit 0 leftmost), one width byte
     * per glyph. It holds the printable ASCII characters the placeholder texts use; each glyph is a
     * filled block, the space an empty one.
     */
    static byte[] font() throws IOException {
        int height = 12;
        Out o = new Out();
        o.writeInt(height);
        o.writeInt(95);
        for (char c = 32; c < 127; c++) {
            o.writeChar(c);
        }
        for (char c = 32; c < 127; c++) {
            for (int row = 0; row < height; row++) {
                o.writeShort(c == ' ' || row == 0 || row == height - 1 ? 0 : 0x3F);
            }
        }
        for (char c = 32; c < 127; c++) {
            o.writeByte(7);
        }
        return o.bytes();
    }

    /**
     * /1 entries 1 to 4, the metrics of fonts 0 to 3: line height, top offset, line gap, space
     * advance. They fit the 8x12 glyphs of sheet().
     */
    static byte[] metrics() throws IOException {
        Out o = new Out();
        o.shorts(12, 0, 2, 6);
        return o.bytes();
    }

    /**
     * /1 entry 5, the parts table: four stat weights, then nine parts, each an id, a value, an
     * option count and the options. Option 0 is the stock part; options 1 to 3 each cost 5 * o
     * (thousands), unlock at o (ten thousands of experience) and raise stats 1 to 4 by o.
     * Placeholder values, and the ids are text ids of the menu block.
     */
    static byte[] parts() throws IOException {
        Out o = new Out();
        o.bytes(25, 25, 25, 25);
        for (int part = 0; part < 9; part++) {
            o.writeShort(320 + part);
            o.writeByte(1);
            o.writeByte(4);
            o.writeShort(300 + part);
            for (int option = 1; option < 4; option++) {
                o.writeShort(300 + part);
                o.bytes(5 * option, option);
                o.writeShort(option * 0x1111);
            }
        }
        return o.bytes();
    }

    /**
     * One /2 entry, a course: its five stages, then the level they race on, a 60-segment loop.
     * Every stage races path block 0 for two laps; the stage's mode is the entry number, so each
     * of the six modes has a course. Medal thresholds: a score of 3, 2, 1 in mode 1, where more is
     * better; 40, 50, 60 seconds in the time modes 2 and 3; unused by the other modes, 0.
     * Placeholder values.
     */
    static byte[] level(int entry) throws IOException {
        int length = 60;
        Out o = new Out();
        o.writeByte(5);
        for (int stage = 0; stage < 5; stage++) {
            o.writeByte(entry);
            if (entry == 1) {
                o.shorts(3, 2, 1);
            } else if (entry == 2 || entry == 3) {
                o.shorts(40, 50, 60);
            } else {
                o.shorts(0, 0, 0);
            }
            o.bytes(0, 2, 0);
            o.writeShort(0);
            o.bytes(0, 0);
            for (int i = 0; i < 32; i++) {
                o.writeByte(0x2C);
            }
            // One weather key, level 0 (dry) from the start.
            o.writeByte(1);
            o.writeShort(0);
            o.writeByte(0);
            o.writeShort(0);
            // The stage's own object codes, all 0: the level's codes below are used.
            o.writeShort(length);
            for (int i = 0; i < length; i++) {
                o.writeShort(0);
            }
        }
        // Header: sky image 2 and hills image 3 of /4, their base rows and parallax divisors,
        // colours, fog, ground images 4 and 5, depth scale, fog rows, ground colours, road half
        // width, four lanes (two each way), tunnel sizes, no barriers.
        o.bytes(2, 3, 0, 20, 1, 1);
        o.rgb(0x6080C0);
        o.rgb(0x808080);
        o.rgb(0x606060);
        o.rgb(0xA0A0A0);
        o.rgb(0x404040);
        o.writeShort(5000);
        o.bytes(4, 5);
        o.shorts(30, 0, 600);
        o.rgb(0x408040);
        o.rgb(0x306030);
        o.bytes(0, 0, 0);
        o.shorts(1000, 0);
        o.rgb(0xFFFFFF);
        o.rgb(0xC0C0C0);
        o.writeByte(0x43);
        o.rgb(0xFFFFFF);
        o.rgb(0xFFFF00);
        o.writeByte(255);
        for (int i = 0; i < 5; i++) {
            o.rgb(0x505050);
        }
        o.shorts(1, 1, 1);
        o.rgb(0x806040);
        o.rgb(0x705030);
        o.writeShort(0);
        o.bytes(128, 64, 192, 0);
        // One scenery kind, with no sprite; no decorations, walls or placements.
        o.writeShort(1);
        o.bytes(255, 255, 255, 255);
        o.shorts(0, 0);
        o.shorts(0, 0, 0);
        o.writeByte(0);
        // Path block 0: a straight, flat road with walls on both sides and no objects.
        o.writeShort(length);
        for (int i = 0; i < length; i++) {
            o.writeShort(3);
        }
        for (int i = 0; i < length; i++) {
            o.writeShort(0);
        }
        for (int i = 0; i < length; i++) {
            o.writeByte(0);
        }
        return o.bytes();
    }

    /** A text block: u16 count, then each text as u16 length and UTF-8 bytes. */
    static byte[] texts(String language, int block) throws IOException {
        Out o = new Out();
        o.writeShort(340);
        for (int id = 0; id < 340; id++) {
            byte[] b = (language.substring(1) + " " + block + "-" + id).getBytes(StandardCharsets.UTF_8);
            o.writeShort(b.length);
            o.write(b);
        }
        return o.bytes();
    }

    static byte[] png(int width, int height, int colour) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, colour);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * /4: 1 the splash; 2 and 3 the sky and hills layers, 4 and 5 the ground textures the levels
     * name; 26 a sprite sheet; 27 to 32 the course previews; 33 the image sheet 10 takes its
     * modules from. The other entries are empty.
     */
    static byte[][] images() throws IOException {
        byte[][] entries = new byte[34][];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = new byte[0];
        }
        entries[1] = png(240, 400, 0x202040);
        entries[2] = png(240, 100, 0x80A0E0);
        entries[3] = png(240, 40, 0x608060);
        entries[4] = png(64, 16, 0x50A050);
        entries[5] = png(64, 16, 0x409040);
        entries[26] = sheet();
        for (int i = 27; i <= 32; i++) {
            entries[i] = png(80, 60, 0x406080);
        }
        entries[33] = png(240, 16, 0xC0C0C0);
        return entries;
    }

    /**
     * A sprite sheet in SpriteSheet's layout, the same placeholder for every id: 24 modules of 8x12
     * in colour 0; 160 frames, frame f one part showing module f % 24 (the 143 font glyphs are
     * frames 0 to 142); 24 animations of 4 frames, animation a showing frames 4a to 4a + 3; 8
     * palettes of one opaque colour each.
     */
    static byte[] sheet() throws IOException {
        Out o = new Out();
        o.writeShort(24);
        for (int m = 0; m < 24; m++) {
            o.bytes(8, 12);
        }
        o.writeShort(160);
        for (int f = 0; f < 160; f++) {
            o.writeByte(1);
        }
        for (int f = 0; f < 160; f++) {
            o.bytes(f % 24, 0, 0, 0);
        }
        o.writeShort(24);
        for (int a = 0; a < 24; a++) {
            o.bytes(4, 4 * a, 4 * a + 1, 4 * a + 2, 4 * a + 3);
        }
        o.writeByte(8);
        o.writeShort(1);
        for (int colour : COLOURS) {
            o.writeInt(0xFF000000 | colour);
        }
        o.write(new byte[24 * 8 * 12]);
        return o.bytes();
    }

    /** A silent WAV of 0.1 s, 8 kHz, 8-bit mono. */
    static byte[] silence() throws IOException {
        int samples = 800;
        Out o = new Out();
        o.writeBytes("RIFF");
        o.writeInt(Integer.reverseBytes(36 + samples));
        o.writeBytes("WAVEfmt ");
        o.writeInt(Integer.reverseBytes(16));
        o.writeShort(Short.reverseBytes((short) 1));
        o.writeShort(Short.reverseBytes((short) 1));
        o.writeInt(Integer.reverseBytes(8000));
        o.writeInt(Integer.reverseBytes(8000));
        o.writeShort(Short.reverseBytes((short) 1));
        o.writeShort(Short.reverseBytes((short) 8));
        o.writeBytes("data");
        o.writeInt(Integer.reverseBytes(samples));
        for (int i = 0; i < samples; i++) {
            o.writeByte(128);
        }
        return o.bytes();
    }

    /**
     * One /7 record: cars 0 to 9, the opponent 10 and the special racer 11. The racer's sheet is
     * the car's own sheet 36 + i (36 for 10 and 11). Every racer has the same tuning: friction 1,
     * gain 1.0, speeds 60, 120, 180 and 240 km/h, gears up to 40, 80, 120, 180 and 250 km/h, shape values of 1 to 10 with
     * the wheel animations 0 and 1 of sheet 9, no cues, four colours, no menu sheet, the four
     * base stats the shop shows and the parts scale (top speed 180, then 100, 100, 100; none may be
     * 0), and every option of parts 1 to 8 allowed. Placeholder values.
     */
    static byte[] racer(int i) throws IOException {
        Out o = new Out();
        o.bytes(i < 10 ? 36 + i : 36, 0);
        o.shorts(1, 256, 60, 120, 180, 240);
        o.writeByte(5);
        o.shorts(40, 80, 120, 180, 250);
        o.bytes(10, 10, 10, 1, 1, 1, 1, 1, 10, 0, 1);
        o.bytes(0, 0, 0, 0, 0, 0);
        o.writeByte(4);
        o.rgb(0xC02020);
        o.rgb(0x2020C0);
        o.rgb(0x20C020);
        o.rgb(0xC0C020);
        o.writeByte(255);
        o.shorts(180, 100);
        o.bytes(100, 100);
        o.writeByte(8);
        for (int slot = 1; slot < 9; slot++) {
            o.writeByte(slot);
            o.writeShort(0xF);
        }
        return o.bytes();
    }
}
