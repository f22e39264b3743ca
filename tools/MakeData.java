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
     * (thousands), unlock at o (ten thousands of experience) and raise stats 1, 2 and 4 (top
     * speed, power, tank) by o, each point worth 2 percent. Stat 3, the 0-100 time, stays 0: for
     * the time the garage shows as quicker, the race lowers the car's pull
     * (GameScreen.applyStatBonus). With every best option the speeds rise by 54 percent, which
     * the race's fixed point still holds. Placeholder values, and the ids are text ids of the
     * menu block.
     */
    static byte[] parts() throws IOException {
        Out o = new Out();
        o.bytes(2, 2, 2, 2);
        for (int part = 0; part < 9; part++) {
            o.writeShort(320 + part);
            o.writeByte(1);
            o.writeByte(4);
            o.writeShort(300 + part);
            for (int option = 1; option < 4; option++) {
                o.writeShort(300 + part);
                o.bytes(5 * option, option);
                o.writeShort(option * 0x1011);
            }
        }
        return o.bytes();
    }

    /** Cells in a lap of every course. */
    static final int LENGTH = 100;

    /**
     * One /2 entry, a course: its five stages, then the level they race on, a 100-cell loop (see
     * course()). Every stage races path block 0 for two laps (three in mode 4, where the leader
     * is to be reached and taken down), with the rivals' fuel at half its nominal level 128
     * (GameScreen.initRace, Racer.spawnPacer); the stage's mode is the entry number, so each of
     * the six modes has a course. Medal thresholds, in the order each mode compares them:
     * takedowns 3, 2, 1 in mode 1; seconds of drift 10, 14, 18 in mode 2; a time of 38, 44, 50
     * seconds in mode 3; unused by the other modes, 0. Placeholder values.
     */
    static byte[] level(int entry) throws IOException {
        Out o = new Out();
        o.writeByte(5);
        for (int stage = 0; stage < 5; stage++) {
            o.writeByte(entry);
            if (entry == 1) {
                o.shorts(3, 2, 1);
            } else if (entry == 2) {
                o.shorts(10, 14, 18);
            } else if (entry == 3) {
                o.shorts(38, 44, 50);
            } else {
                o.shorts(0, 0, 0);
            }
            o.bytes(0, entry == 4 ? 3 : 2, 0);
            o.writeShort(0);
            o.bytes(0, 64);
            for (int i = 0; i < 32; i++) {
                o.writeByte(0x2C);
            }
            weather(o, entry, stage);
            // The stage's own object codes, all 0: the level's codes below are used.
            o.writeShort(LENGTH);
            for (int i = 0; i < LENGTH; i++) {
                o.writeShort(0);
            }
        }
        // Header: sky image 2 and hills image 3 of /4, their base rows and parallax divisors,
        // colours, fog, ground images 4 and 5, depth scale, fog rows, ground colours, road half
        // width 1000 and 400 of verge beyond it, four lanes (the two on the left oncoming), the
        // tunnel's colours, height 1200 and portal sizes, and one barrier: 100 beyond the road
        // edge, 100 wide and 300 high.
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
        o.shorts(1000, 400);
        o.rgb(0xFFFFFF);
        o.rgb(0xC0C0C0);
        o.writeByte(0x43);
        o.rgb(0xFFFFFF);
        o.rgb(0xFFFF00);
        o.writeByte(255);
        for (int i = 0; i < 5; i++) {
            o.rgb(0x505050);
        }
        o.shorts(1200, 400, 128);
        o.rgb(0x806040);
        o.rgb(0x705030);
        o.writeShort(100);
        o.bytes(128, 64, 192, 1);
        o.rgb(0xC04040);
        o.shorts(100, 300);
        // Scenery kinds {sprite, frame, splash sheet, splash animation, height, width}: 0 a solid
        // post 200 wide, 1 the nitro pickup (frame 1) and 2 the money pickup (frame 3) of sheet
        // 13, 3 a puddle of sheet 14 that splashes with sheet 15 and stops no car.
        o.writeShort(4);
        o.bytes(12, 0, 255, 255);
        o.shorts(0, 200);
        o.bytes(13, 1, 255, 255);
        o.shorts(0, 0);
        o.bytes(13, 3, 255, 255);
        o.shorts(0, 0);
        o.bytes(14, 0, 15, 0);
        o.shorts(0, 300);
        // One decoration, a hut beyond the right verge: its solid span, then a colour, a
        // rectangle, a triangle roof and a line.
        o.writeShort(1);
        o.writeByte(1);
        o.shorts(1200, 1500);
        o.writeByte(4);
        o.writeByte(0);
        o.rgb(0x806050);
        o.writeByte(1);
        o.shorts(1200, 0, 300, 300);
        o.writeByte(2);
        o.shorts(1200, 300, 1500, 300, 1350, 450);
        o.writeByte(3);
        o.shorts(1200, 0, 1200, 300);
        // One wall kind: 200 wide on both sides, in two greys.
        o.writeShort(1);
        o.writeShort(200);
        o.writeByte(3);
        o.rgb(0xA0A0A0);
        o.rgb(0x808080);
        // Placements {kind, offset}: posts beyond both verges, the nitro in the player's lane, the
        // money in the outer lane, the puddle in an oncoming lane.
        o.writeShort(5);
        o.writeByte(0);
        o.writeShort(1300);
        o.writeByte(0);
        o.writeShort(-1300);
        o.writeByte(1);
        o.writeShort(250);
        o.writeByte(2);
        o.writeShort(750);
        o.writeByte(3);
        o.writeShort(-250);
        o.writeByte(0);
        int[][] course = course();
        o.writeShort(LENGTH);
        for (int i = 0; i < LENGTH; i++) {
            o.writeShort(course[0][i] << 11 & 0xF800 | course[1][i] << 6 & 0x7C0 | course[2][i]);
        }
        for (int i = 0; i < LENGTH; i++) {
            o.writeShort(course[3][i]);
        }
        for (int i = 0; i < LENGTH; i++) {
            o.writeByte(course[4][i]);
        }
        return o.bytes();
    }

    /**
     * The lap every course races, cell by cell: curve and pitch in degrees a cell, the lane flags,
     * the object code and the roadside flags (GameScreen.loadLevelData). Three long bends, right,
     * left and right, where a drift holds (GameScreen.updateGame drifts only while the bend goes
     * on for eight cells more); a hill; a jump; a tunnel. What the race reads, and where:
     * <ul>
     * <li>lane flags: walls on both sides but over the hill, which has open verges where a car
     * slows (Racer.checkTrackEvents, Racer.updateMotion); the left lane closed at 36 to 39 and
     * through the tunnel (Racer.leftBound);</li>
     * <li>0x1000 a scenery placement: posts beyond the verges at 8 and 31, the puddle at 50
     * (Racer.checkTrackEvents, GameScreen.renderWorld);</li>
     * <li>0x2000 a barrier, drawn beyond the left edge from 36 to 39 (GameScreen.renderWorld);</li>
     * <li>0x3000 the decoration, the hut at 33 (Racer.checkTrackEvents, GameScreen.renderWorld);</li>
     * <li>0x4000 a pickup spawned 20 cells on: the nitro from 5, and the money from 40, which
     * modes 4 and 5 drop (Racer.checkTrackEvents, GameScreen.loadLevelData);</li>
     * <li>0x5000 the speed trap at 97, which snaps a car over 150 km/h on lap 2 outside modes 4
     * and 5 (Racer.checkTrackEvents, GameScreen.handleEvent);</li>
     * <li>0x6000 a banner, text 100 of the race block, at 2 (GameScreen.beginFade);</li>
     * <li>0x7000 the jump ramp at 70, height 1000, over 0x8000 the gap at 71 that stops a car on
     * the ground, where a respawn skips past it (Racer.checkTrackEvents, Racer.updateTraffic);</li>
     * <li>0x9000 traffic every 5 seconds from 1, none from 60 (Racer.checkTrackEvents,
     * Racer.updateTraffic);</li>
     * <li>roadside flags: 0x40 walls of kind 0, 0x80 a cliff on the right, each run ended by 0x20
     * (GameScreen.renderWorld); 0xC0 the tunnel from 62 to 67, its entrance 0xD0 crashing a car
     * over the road's edge there, as one in the lane it closes (Racer.checkTrackEvents).</li>
     * </ul>
     */
    static int[][] course() {
        int[] curve = new int[LENGTH];
        int[] pitch = new int[LENGTH];
        int[] lanes = new int[LENGTH];
        int[] code = new int[LENGTH];
        int[] flags = new int[LENGTH];
        int[] hill = {2, 4, 5, 5, 4, 2, 0, -2, -4, -5, -5, -4, -2, 0};
        for (int i = 0; i < LENGTH; i++) {
            curve[i] = i >= 10 && i < 30 ? 4 : i >= 42 && i < 62 ? -4 : i >= 76 && i < 94 ? 4 : 0;
            pitch[i] = i >= 30 && i < 44 ? hill[i - 30] : 0;
            lanes[i] = i >= 30 && i < 44 ? 0 : 3;
            flags[i] = i >= 10 && i < 30 ? 0x82 : i >= 42 && i < 62 || i >= 76 && i < 94 ? 0x40 : 0;
        }
        for (int i = 36; i < 40; i++) {
            lanes[i] |= 1 << 2;
            code[i] = 0x2800;
        }
        flags[29] |= 0x20;
        flags[61] |= 0x20;
        flags[93] |= 0x20;
        for (int i = 62; i < 68; i++) {
            lanes[i] |= 1 << 2;
            flags[i] = 0xC0;
        }
        flags[62] = 0xD0;
        code[1] = 0x9000 | 20;
        code[2] = 0x6000 | 100;
        code[5] = 0x4002;
        code[8] = 0x1000;
        code[33] = 0x3000;
        code[40] = 0x4003;
        code[50] = 0x1004;
        code[60] = 0x9FFF;
        code[70] = 0x7000 | 1000;
        code[71] = 0x8000;
        code[31] = 0x1001;
        code[97] = 0x5000;
        return new int[][] {curve, pitch, lanes, code, flags};
    }

    /**
     * A stage's weather keys {level, lap, cell}, the level taken between two keys in turn
     * (GameScreen.renderWorld): under 155 dry, from 155 rain, from 200 heavy rain. Stage 1 rains,
     * stage 2 rains hard and stage 3 has a shower that comes and goes; the others are dry, and so
     * is every stage of the courses of modes 2 and 3, whose race loads no raindrop sheet. The
     * course of mode 3 snows, as the code draws it there.
     */
    static void weather(Out o, int entry, int stage) throws IOException {
        if (entry == 2 || entry == 3 || stage == 0 || stage == 4) {
            o.writeByte(1);
            o.writeShort(0);
            o.writeByte(0);
            o.writeShort(0);
        } else if (stage == 3) {
            o.writeByte(3);
            o.writeShort(0);
            o.writeByte(1);
            o.writeShort(0);
            o.writeShort(230);
            o.writeByte(1);
            o.writeShort(60);
            o.writeShort(0);
            o.writeByte(2);
            o.writeShort(60);
        } else {
            o.writeByte(2);
            o.writeShort(stage == 1 ? 180 : 230);
            o.writeByte(1);
            o.writeShort(0);
            o.writeShort(stage == 1 ? 180 : 230);
            o.writeByte(2);
            o.writeShort(LENGTH - 1);
        }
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

    /** Cars 0 to 9 in the order of their prices (GameScreen's car table), weakest first. */
    static final int[] BY_PRICE = {0, 1, 4, 9, 2, 3, 6, 7, 5, 8};

    /**
     * One /7 record: cars 0 to 9, the chase car 10 and the car of the quick online race 11. The
     * racer's sheet is the car's own sheet 36 + i (36 for 10 and 11). A car's rank r in the order
     * of the prices (0 to 9; 10 and 11 take the first career's car 1, rank 1) sets its tuning:
     * friction 1; pull 160 + 16r (256 is 1.0); a normal speed n = 115 + 5r km/h, with brake 60,
     * boosts 3n/2 and 2n; gears up to n/3, 2n/3, n, 3n/2 and 2n + 10; steering ease and decay
     * 0.1 s, side speed 1000, 100 more every second rank; half widths of 120 and a length of 200;
     * the wheel animations 0 and 1 of sheet 9; no cues; four colours; no menu sheet; and the four
     * numbers the shop shows, which the parts scale: top speed 2n km/h, power 100 + 25r hp, 0-100
     * in 9 - r/2 s and a tank of 40 + 5r litres. Every option of parts 1 to 8 is allowed.
     * Placeholder values.
     */
    static byte[] racer(int i) throws IOException {
        int r = 1;
        for (int k = 0; k < BY_PRICE.length; k++) {
            if (BY_PRICE[k] == i) {
                r = k;
            }
        }
        int n = 115 + 5 * r;
        Out o = new Out();
        o.bytes(i < 10 ? 36 + i : 36, 0);
        o.shorts(1, 160 + 16 * r, 60, n, 3 * n / 2, 2 * n);
        o.writeByte(5);
        o.shorts(n / 3, 2 * n / 3, n, 3 * n / 2, 2 * n + 10);
        o.bytes(10, 10, 10 + r / 2, 120, 120, 120, 120, 120, 20, 0, 1);
        o.bytes(0, 0, 0, 0, 0, 0);
        o.writeByte(4);
        o.rgb(0xC02020);
        o.rgb(0x2020C0);
        o.rgb(0x20C020);
        o.rgb(0xC0C020);
        o.writeByte(255);
        o.shorts(2 * n, 100 + 25 * r);
        o.bytes(90 - 5 * r, 40 + 5 * r);
        o.writeByte(8);
        for (int slot = 1; slot < 9; slot++) {
            o.writeByte(slot);
            o.writeShort(0xF);
        }
        return o.bytes();
    }
}
