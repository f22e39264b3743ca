import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** SpriteSheet read from its byte layout, drawn as the screens draw frames and bitmap text. */
class SpriteSheetTest {

    private static final int RED = 0xFFFF0000;
    private static final int GREEN = 0xFF00FF00;
    private static final int BLUE = 0xFF0000FF;

    @BeforeEach
    void setUp() throws Exception {
        MicroEmuTestSupport.init();
    }

    /**
     * Two modules: 0 is 2x1 with colours {1, 2}, 1 is 1x1 with colour 1. Frame 0 places module 0
     * at (1, 0); frame 1 places it flipped horizontally at (0, 0) and module 1 at (0, 2).
     * Animation 0 is frames {1, 0}. Palette 0 is red/green, palette 1 is blue/green.
     */
    private static byte[] sheet() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bytes(out, 0, 2, 2, 1, 1, 1);
        bytes(out, 0, 2, 1, 2, 0, 1, 0, 0, 0, 0, 0, 1, 1, 0, 2, 0);
        bytes(out, 0, 1, 2, 1, 0);
        bytes(out, 2, 0, 3);
        for (int colour : new int[] {0, RED, GREEN, 0, BLUE, GREEN}) {
            bytes(out, colour >>> 24, colour >> 16, colour >> 8, colour);
        }
        bytes(out, 1, 2, 1);
        return out.toByteArray();
    }

    private static void bytes(ByteArrayOutputStream out, int... values) {
        for (int v : values) {
            out.write(v);
        }
    }

    private static Image canvas() {
        Image image = Image.createImage(8, 8);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 8, 8);
        return image;
    }

    private static int pixel(Image image, int x, int y) {
        int[] argb = new int[1];
        image.getRGB(argb, 0, 1, x, y, 1, 1);
        return argb[0] | 0xFF000000;
    }

    @Test
    void framesDrawInTheCurrentPaletteWithPartAndFrameFlips() {
        SpriteSheet sheet = new SpriteSheet();
        sheet.init(sheet(), 0, 0, -1);
        sheet.prepareFrames(1, 0, -1, -1);
        sheet.commit();
        sheet.setPalette(1);
        Image image = canvas();
        Graphics g = image.getGraphics();
        sheet.drawFrame(g, 0, 2, 2, 0);
        assertEquals(BLUE, pixel(image, 3, 2));
        assertEquals(GREEN, pixel(image, 4, 2));
        // Frame 1's own flip, undone by a horizontal flip of the whole frame about its origin.
        sheet.draw(g, 0, 0, 4, 4, 1);
        assertEquals(BLUE, pixel(image, 2, 4));
        assertEquals(GREEN, pixel(image, 3, 4));
        assertEquals(BLUE, pixel(image, 3, 6));
        // Without the frame flip, frame 1's part is drawn mirrored.
        sheet.drawFrame(g, 1, 4, 0, 0);
        assertEquals(GREEN, pixel(image, 4, 0));
        assertEquals(BLUE, pixel(image, 5, 0));
        int[] bounds = new int[4];
        sheet.computeBounds(bounds, 1, 0, 0, 0);
        assertEquals("0 0 2 3", bounds[0] + " " + bounds[1] + " " + bounds[2] + " " + bounds[3]);
        // Palette 0 was never prepared, so nothing is drawn in it.
        sheet.setPalette(0);
        Image blank = canvas();
        sheet.drawFrame(blank.getGraphics(), 0, 2, 2, 0);
        assertEquals(0xFF000000, pixel(blank, 3, 2));
    }

    @Test
    void remapWritesModulePixelsOfTheCurrentPaletteOnlyForTheLoadedRange() {
        SpriteSheet sheet = new SpriteSheet();
        sheet.init(sheet(), 0, 0, 0);
        SpriteSheet.sharedPixels = new int[4];
        sheet.setPalette(1);
        sheet.applyRemap(0, 1);
        assertEquals(BLUE, SpriteSheet.sharedPixels[1]);
        assertEquals(GREEN, SpriteSheet.sharedPixels[2]);
        sheet.prepareFrames(0, 0, -1, -1);
        assertEquals(null, sheet.moduleImages[0][1]);
    }

    @Test
    void bitmapTextMeasuresDrawsAndWrapsWithItsMetrics() {
        SpriteSheet font = new SpriteSheet();
        // Not prepared, as the game leaves fonts 0 and 1: glyphs are built when first drawn.
        font.init(sheet(), 0, 0, -1);
        font.lookup = new short[128];
        font.lookup['A'] = 0;
        font.metrics = new short[] {1, 0, 2, 4};
        // Glyph A is frame 0, two pixels wide, plus one of letter spacing; the widest line counts.
        font.measureSegment("AA A\nA", 0, 6);
        assertEquals(13, SpriteSheet.lastTextWidth);
        Image image = canvas();
        assertEquals(4, font.drawWrappedText(image.getGraphics(), "A\nA", 8, 0, Graphics.RIGHT | Graphics.TOP));
        assertEquals(RED, pixel(image, 6, 3));
        assertEquals(GREEN, pixel(image, 7, 3));
        SpriteSheet.rangeStart = 1;
        font.drawText(image.getGraphics(), "AA", 0, 0, Graphics.LEFT | Graphics.TOP, false);
        assertEquals(3, SpriteSheet.lastTextWidth);
        SpriteSheet.rangeStart = -1;
    }
}
