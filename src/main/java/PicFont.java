/*
 * Loads a font resource and maps characters to offsets in its glyph data. load reads, big-endian,
 * the glyph height, the glyph count, that many two-byte characters, then lineHeight values per
 * glyph (two bytes each when the height is at most 16, four otherwise), and last one width byte
 * per glyph, which goes to the shared TextRenderer. indexOfChar turns a character into the start
 * of its glyph's values in whichever pixel array was filled. A static bit mask, kept apart from
 * any font, is changed and read through setFlag and isFlag.
 */
import java.io.InputStream;

final class PicFont {

    /**
     * Characters in file order; a character's position here is its glyph number in the pixel and
     * width arrays.
     */
    char[] glyphChars;
    int lineHeight; // height of a glyph
    int pixelBits; // number of bits per pixel (16 or 32)
    short[] shortPixels; // pixel data array for 16-bit texture
    int[] intPixels; // pixel data array for 32-bit texture
    boolean is16Bit; // use 16-bit pixel data?
    boolean loadedOk;
    int[] glyphCache;
    boolean cacheEnabled = true; // use glyph caching?
    boolean fastMode = true;
    public static PicFont instance = new PicFont();
    public TextRenderer renderer = new TextRenderer(this);
    public static int[] lineBreaks;
    /**
     * One mask shared by every instance, changed only through setFlag and read through isFlag.
     */
    private static int flags;

    public PicFont() {
    }

    /**
     * Combines four reads, high byte first; a read at end of stream gives -1, and OR-ing it in
     * sets every bit, so the result is then -1.
     */
    private static int readInt(InputStream inputstream) {
        int i = 0;
        try {
            i = (inputstream.read() << 0x18) | (inputstream.read() << 0x10) | (inputstream.read() << 8)
                    | inputstream.read();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return i;
    }

    /**
     * Two reads, high byte first; e.g. bytes 0x00 and 0x41 give 'A'.
     */
    private static char readChar(InputStream inputstream) {
        char c = '\0';
        try {
            c = (char) ((inputstream.read() << 8) | inputstream.read());
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return c;
    }

    public final void load(String s) {
        InputStream inputstream = null;
        try {
            // Resolves the path through the String class, so a name without a leading '/' is taken
            // relative to that class's package.
            inputstream = (new String()).getClass().getResourceAsStream(s);
            try {
                lineHeight = readInt(inputstream);
                // The renderer gets one more than the glyph height, e.g. 13 for a height of 12.
                renderer.setLineHeight(lineHeight + 1);

                int i = readInt(inputstream);
                glyphChars = new char[i];

                for (int j = 0; j < i; j++) {
                    glyphChars[j] = readChar(inputstream);
                }

                is16Bit = lineHeight <= 16;
                pixelBits = is16Bit ? 16 : 32;

                // Byte count for all glyphs; e.g. 20 glyphs of height 12 need 20 * 12 * 2 = 480
                // bytes, while height 20 needs 20 * 20 * 4 = 1600.
                int k = i * lineHeight * (is16Bit ? 2 : 4);
                byte[] raw = new byte[k];
                // The pixels may come in several reads; a stream that ends before them leaves
                // loadedOk false, and then neither pixels, cache nor widths are set.
                int got = 0;
                int n;
                while (got < k && (n = inputstream.read(raw, got, k - got)) > 0) {
                    got += n;
                }
                loadedOk = got == k;

                if (loadedOk) {
                    if (is16Bit) {
                        byte[] src = raw;
                        short[] shorts = new short[raw.length >> 1];

                        // Pairs bytes high first; raw has an even length here, so every short is
                        // filled.
                        for (int l = 0; l < src.length - 1; l += 2) {
                            shorts[l >> 1] = (short) ((src[l] & 0xff) << 8 | (src[l + 1] & 0xff));
                        }

                        shortPixels = shorts;
                    } else {
                        byte[] src = raw;
                        int[] ints = new int[raw.length >> 2];

                        // Packs four bytes high first per int; raw's length is a multiple of four
                        // here.
                        for (int i1 = 0; i1 < src.length - 1; i1 += 4) {
                            ints[i1 >> 2] = (src[i1] & 0xff) << 0x18 | (src[i1 + 1] & 0xff) << 0x10
                                    | (src[i1 + 2] & 0xff) << 8 | (src[i1 + 3] & 0xff) << 0;
                        }

                        intPixels = ints;
                    }

                    if (cacheEnabled) {
                        // Sized lineHeight squared, e.g. 144 ints for a height of 12, and
                        // allocated only while caching is on.
                        glyphCache = new int[lineHeight * lineHeight];
                    }

                    // Widths follow the pixel data, one byte per glyph; the byte cast makes values
                    // above 127 read back negative.
                    renderer.charWidths = new byte[i];

                    for (int j1 = 0; j1 < i; j1++) {
                        renderer.charWidths[j1] = (byte) inputstream.read();
                    }
                }
            } catch (Exception loadError) {
                System.out.println("PicFont load failed.");
            } finally {
                inputstream.close();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            try {
                inputstream.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Sets or clears every bit of i; e.g. on a mask of 1, setFlag(4, true) gives 5 and then
     * setFlag(1, false) leaves 4.
     */
    public static void setFlag(int i, boolean flag) {
        if (flag) {
            flags |= i;
        } else {
            flags &= ~i;
        }
    }

    /**
     * True when any bit of i is set, not only when all are; e.g. with a mask of 5, isFlag(6) is
     * true.
     */
    public static boolean isFlag(int i) {
        if ((flags & i) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Scans for the first matching character; returns -1 when it is absent, otherwise the glyph
     * number times lineHeight.
     */
    static int indexOfChar(PicFont picfont, char c) {
        int i = -1;
        for (int j = 0; j < picfont.glyphChars.length; j++) {
            if (picfont.glyphChars[j] == c) {
                i = j;
                break;
            }
        }

        // Glyph 0 stays 0, which equals 0 times lineHeight; e.g. glyph 3 at height 12 gives 36.
        if (i > 0) {
            i *= picfont.lineHeight;
        }
        return i;
    }
}
