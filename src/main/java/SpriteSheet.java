import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite sheet: modules (small bitmaps whose pixels are colour indices), frames built from
 * module placements, and animations as lists of frames. A sheet has several palettes; the module
 * Images of a palette are built by prepareFrames and every drawing call uses the current
 * palette. commit drops the raw pixels once the Images are built. A sheet with a lookup table and
 * a metrics row also serves as a bitmap font whose frames are the glyphs.
 *
 * Layout read by init, big-endian like the packs it comes from:
 *   u16 module count; per module: u8 width, u8 height
 *   u16 frame count; per frame: u8 part count; then every part of every frame in frame order,
 *       4 bytes each: module, x (signed), y (signed), flags (bit 0 flip H, bit 1 flip V)
 *   u16 animation count; per animation: u8 frame count, then one u8 frame index per frame
 *   u8 palette count, u16 colour count; per palette: that many u32 ARGB colours
 *   per module: width * height u8 colour indices, row by row
 */
final class SpriteSheet {

    /** Shared ARGB scratch buffer that applyRemap writes a module's pixels into. */
    static int[] sharedPixels;
    /**
     * The first and the end index of the characters drawText draws; -1 means from the start and
     * to the end of the string.
     */
    static int rangeStart = -1;
    static int rangeEnd = -1;
    /** The width measured by the last measureSegment or drawText. */
    static int lastTextWidth;

    // Transform for part flags 0 (none), 1 (flip H), 2 (flip V) and 3 (both).
    private static final int[] TRANSFORMS = {Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180};

    int moduleCount;
    byte[] widths;
    byte[] heights;
    /** Parts in each frame. */
    byte[] partCounts;
    /** Index of the first part of each frame in packed. */
    short[] frameStart;
    /** Four bytes per part: module, x, y, flags. */
    byte[] packed;
    private byte[][] animations;
    int paletteCount;
    int[][] palettes;
    /**
     * The raw pixels, byte[module][] colour indices or an Image given to setImage; null after
     * commit.
     */
    Object source;
    /** ARGB pixels of each prepared module, per palette. */
    int[][][] moduleArgb;
    /** Images of each prepared module, per palette. */
    Image[][] moduleImages;
    /** The current palette. */
    int palette;
    /** Font glyphs: the frame index for each character code, stored as a byte (0 to 255). */
    short[] lookup;
    /** Font metrics: line height, top offset, line gap, space advance. */
    short[] metrics;
    int letterSpacing = 1;

    private static byte[] data;
    private static int at;

    /**
     * Reads the sheet at offset of bytes. Only modules first to last (last -1 for all) keep their
     * pixels.
     */
    void init(byte[] bytes, int offset, int first, int last) {
        data = bytes;
        at = offset;
        moduleCount = u16();
        widths = new byte[moduleCount];
        heights = new byte[moduleCount];
        for (int m = 0; m < moduleCount; m++) {
            widths[m] = (byte) u8();
            heights[m] = (byte) u8();
        }
        int count = u16();
        partCounts = new byte[count];
        frameStart = new short[count];
        int parts = 0;
        for (int f = 0; f < count; f++) {
            frameStart[f] = (short) parts;
            parts += (partCounts[f] = (byte) u8());
        }
        packed = new byte[parts << 2];
        System.arraycopy(data, at, packed, 0, packed.length);
        at += packed.length;
        animations = new byte[u16()][];
        for (int a = 0; a < animations.length; a++) {
            animations[a] = new byte[u8()];
            System.arraycopy(data, at, animations[a], 0, animations[a].length);
            at += animations[a].length;
        }
        paletteCount = u8();
        palettes = new int[paletteCount][u16()];
        for (int p = 0; p < paletteCount; p++) {
            for (int c = 0; c < palettes[p].length; c++) {
                palettes[p][c] = u16() << 16 | u16();
            }
        }
        byte[][] pixels = new byte[moduleCount][];
        for (int m = 0; m < moduleCount; m++) {
            int size = (widths[m] & 0xFF) * (heights[m] & 0xFF);
            if (m >= first && (last < 0 || m <= last)) {
                System.arraycopy(data, at, pixels[m] = new byte[size], 0, size);
            }
            at += size;
        }
        source = pixels;
        moduleImages = new Image[paletteCount][];
        moduleArgb = new int[paletteCount][][];
        data = null;
    }

    private static int u8() {
        return data[at++] & 0xFF;
    }

    private static int u16() {
        return u8() << 8 | u8();
    }

    /** Takes the module pixels from image instead, the modules lying side by side from x 0. */
    void setImage(Image image) {
        source = image;
    }

    // The ARGB pixels of module m in palette p, or null when its raw pixels are not held.
    private int[] modulePixels(int p, int m) {
        int w = widths[m] & 0xFF;
        int[] argb = new int[w * (heights[m] & 0xFF)];
        if (source instanceof Image) {
            int x = 0;
            for (int i = 0; i < m; i++) {
                x += widths[i] & 0xFF;
            }
            ((Image) source).getRGB(argb, 0, w, x, 0, w, heights[m] & 0xFF);
            return argb;
        }
        byte[] indices = source == null ? null : ((byte[][]) source)[m];
        if (indices == null) {
            return null;
        }
        for (int i = 0; i < argb.length; i++) {
            argb[i] = palettes[p][indices[i] & 0xFF];
        }
        return argb;
    }

    /** Writes module's pixels in the current palette into sharedPixels from destOffset. */
    void applyRemap(int module, int destOffset) {
        int[] argb = modulePixels(palette, module);
        System.arraycopy(argb, 0, sharedPixels, destOffset, argb.length);
    }

    /**
     * Builds the Images of modules first to last (last -1 for all) in palette p, from the raw
     * pixels, which must still be held. The last argument has no use here.
     */
    void prepareFrames(int p, int first, int last, int unused) {
        if (moduleImages[p] == null) {
            moduleImages[p] = new Image[moduleCount];
            moduleArgb[p] = new int[moduleCount][];
        }
        for (int m = first; m <= (last < 0 ? moduleCount - 1 : last); m++) {
            int[] argb = modulePixels(p, m);
            if (argb != null) {
                moduleArgb[p][m] = argb;
                moduleImages[p][m] = Image.createRGBImage(argb, widths[m] & 0xFF, heights[m] & 0xFF, true);
            }
        }
    }

    /** Drops the raw pixels; only the Images built so far remain. */
    void commit() {
        source = null;
    }

    void setPalette(int p) {
        palette = p;
    }

    int getFrameCount(int anim) {
        return animations[anim].length;
    }

    /** The frame index of the i-th frame of animation anim. */
    int animFrame(int anim, int i) {
        return animations[anim][i] & 0xFF;
    }

    int frameModuleCount(int frame) {
        return partCounts[frame];
    }

    int frameModule(int frame, int i) {
        return packed[frameStart[frame] + i << 2] & 0xFF;
    }

    int getOffsetX(int frame, int i) {
        return packed[(frameStart[frame] + i << 2) + 1];
    }

    int getOffsetY(int frame, int i) {
        return packed[(frameStart[frame] + i << 2) + 2];
    }

    /** The flip flags of part i of frame. */
    int getPartFlags(int frame, int i) {
        return packed[(frameStart[frame] + i << 2) + 3];
    }

    /** The width of the module of part i of frame. */
    int getPartWidth(int frame, int i) {
        return widths[frameModule(frame, i)] & 0xFF;
    }

    /** The height of the module of part i of frame. */
    int getPartHeight(int frame, int i) {
        return heights[frameModule(frame, i)] & 0xFF;
    }

    /**
     * Puts the left, top, right and bottom of frame drawn at x, y with flags into out; all four
     * are x and y for a frame without parts.
     */
    void computeBounds(int[] out, int frame, int x, int y, int flags) {
        out[0] = out[1] = Integer.MAX_VALUE;
        out[2] = out[3] = Integer.MIN_VALUE;
        for (int i = 0; i < partCounts[frame]; i++) {
            int w = getPartWidth(frame, i);
            int h = getPartHeight(frame, i);
            int left = (flags & 1) != 0 ? -getOffsetX(frame, i) - w : getOffsetX(frame, i);
            int top = (flags & 2) != 0 ? -getOffsetY(frame, i) - h : getOffsetY(frame, i);
            out[0] = Math.min(out[0], x + left);
            out[1] = Math.min(out[1], y + top);
            out[2] = Math.max(out[2], x + left + w);
            out[3] = Math.max(out[3], y + top + h);
        }
        if (partCounts[frame] == 0) {
            out[0] = out[2] = x;
            out[1] = out[3] = y;
        }
    }

    int getFrameWidth(int frame) {
        int[] bounds = new int[4];
        computeBounds(bounds, frame, 0, 0, 0);
        return bounds[2] - bounds[0];
    }

    int getFrameHeight(int frame) {
        int[] bounds = new int[4];
        computeBounds(bounds, frame, 0, 0, 0);
        return bounds[3] - bounds[1];
    }

    /**
     * Draws frame in the current palette with its origin at x, y; flags bit 0 mirrors it
     * horizontally and bit 1 vertically about the origin. A module not prepared is built here
     * while the raw pixels are held, and left out after commit.
     */
    void drawFrame(Graphics g, int frame, int x, int y, int flags) {
        for (int i = 0; i < partCounts[frame]; i++) {
            int m = frameModule(frame, i);
            Image[] images = moduleImages[palette];
            if ((images == null || images[m] == null) && source != null) {
                prepareFrames(palette, m, m, -1);
                images = moduleImages[palette];
            }
            if (images == null || images[m] == null) {
                continue;
            }
            int w = widths[m] & 0xFF;
            int h = heights[m] & 0xFF;
            int left = (flags & 1) != 0 ? -getOffsetX(frame, i) - w : getOffsetX(frame, i);
            int top = (flags & 2) != 0 ? -getOffsetY(frame, i) - h : getOffsetY(frame, i);
            g.drawRegion(images[m], 0, 0, w, h, TRANSFORMS[(getPartFlags(frame, i) ^ flags) & 3], x + left, y + top, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Draws the i-th frame of animation anim. */
    void draw(Graphics g, int anim, int i, int x, int y, int flags) {
        drawFrame(g, animFrame(anim, i), x, y, flags);
    }

    int getLineHeight() {
        return metrics[0];
    }

    int charSpacing() {
        return letterSpacing;
    }

    private int glyph(char c) {
        return c < lookup.length ? lookup[c] & 0xFF : 0;
    }

    /** Puts the width of the widest line of s from start to end into lastTextWidth. */
    void measureSegment(String s, int start, int end) {
        int width = 0;
        lastTextWidth = 0;
        for (int i = start; i < end; i++) {
            char c = s.charAt(i);
            if (c == '\n') {
                width = 0;
            } else {
                width += c == ' ' ? metrics[3] : getFrameWidth(glyph(c)) + letterSpacing;
            }
            lastTextWidth = Math.max(lastTextWidth, width);
        }
    }

    /**
     * Draws the characters rangeStart to rangeEnd of s at x, y with a Graphics anchor, each line
     * below the last. The last argument has no use in a bitmap font.
     */
    void drawText(Graphics g, String s, int x, int y, int anchor, boolean unused) {
        int start = rangeStart >= 0 ? rangeStart : 0;
        int end = rangeEnd >= 0 ? rangeEnd : s.length();
        measureSegment(s, start, end);
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= lastTextWidth;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= lastTextWidth >> 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= metrics[0];
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= metrics[0] >> 1;
        }
        int penX = x;
        for (int i = start; i < end; i++) {
            char c = s.charAt(i);
            if (c == '\n') {
                penX = x;
                y += metrics[0] + metrics[2];
            } else if (c == ' ') {
                penX += metrics[3];
            } else {
                drawFrame(g, glyph(c), penX, y, 0);
                penX += getFrameWidth(glyph(c)) + letterSpacing;
            }
        }
    }

    /**
     * Draws s line by line, each line placed by anchor on its own, and returns the height of the
     * block; the vertical part of anchor places the block.
     */
    int drawWrappedText(Graphics g, String s, int x, int y, int anchor) {
        int lines = 1;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\n') {
                lines++;
            }
        }
        int height = lines * metrics[0] + (lines - 1) * metrics[2];
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= height >> 1;
        }
        for (int start = 0; start <= s.length(); y += metrics[0] + metrics[2]) {
            int end = s.indexOf('\n', start);
            rangeStart = start;
            rangeEnd = end < 0 ? s.length() : end;
            drawText(g, s, x, y, anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT) | Graphics.TOP, false);
            start = rangeEnd + 1;
        }
        rangeStart = rangeEnd = -1;
        return height;
    }
}
