import javax.microedition.lcdui.Graphics;

public final class TextRenderer
{
	
    private final PicFont font;
	
    private int[][] colorTable;
	
    private int[][] outlineColorTable;
	
    byte[] charWidths;
	
    private int style;
	
    private int lineGap;
	
    private int lineHeight;
	
    public int textWidth;
	
    private int textHeight;
	
    public int rangeStart;
	
    public int rangeEnd;
	
    private int colorIndex;
	
    private boolean boldEnabled;
    
    public TextRenderer(final PicFont font) {
        this.font = font;
        this.colorTable = ColorPalettes.foregroundColors;
        this.outlineColorTable = ColorPalettes.backgroundColors;
        this.style = 0;
        this.lineGap = 1;
        this.lineHeight = 12;
        this.textWidth = 0;
        this.textHeight = 0;
        this.rangeStart = -1;
        this.rangeEnd = -1;
        this.colorIndex = 0;
        this.boldEnabled = false;
    }
    
    public final void setStyle(final int style) {
        this.style = style;
    }
    
    final int getLineHeight() {
        return this.lineHeight;
    }
    
    final void setLineHeight(final int h) {
        this.lineHeight = h;
    }
    
    public static int getCharSpacing() {
        return PicFont.isFlag(1) ? 0 : 1;
    }
    
    public final void setColorIndex(final int idx) {
        this.colorIndex = idx;
    }
    
    final void drawText(final Graphics g, final String s, int x, int y, final int anchor, final boolean bold) {
        final int saveColor = g.getColor();
        this.boldEnabled = bold;
        final int effectiveStyle = (this.style == 2) ? 1 : 0;
        this.measureText(s, this.rangeStart, this.rangeEnd);
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= this.textWidth;
        }
        else if ((anchor & Graphics.HCENTER) != 0) {
            x -= this.textWidth >> 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= this.textHeight;
        }
        else if ((anchor & Graphics.VCENTER) != 0) {
            y -= this.textHeight >> 1;
        }
        int cx = x;
        int cy = y;
        final int start = (this.rangeStart >= 0) ? this.rangeStart : 0;
        final int end = (this.rangeEnd >= 0) ? this.rangeEnd : s.length();
        for (int i = start; i < end; ++i) {
            char ch = s.charAt(i);
            if (ch <= ' ') {
                if (ch == ' ') {
                    cx += 6;
                    continue;
                }
                if (ch == '\n') {
                    cx = x;
                    cy += this.lineGap + this.lineHeight;
                    continue;
                }
                // the escapes measureText reads: 1 hides the char after it, 2 draws it
                if (ch == '\u0001') {
                    ++i;
                    continue;
                }
                if (ch != '\u0002') {
                    continue;
                }
                ch = s.charAt(++i);
            }
            if (effectiveStyle != 0) {
                // outlined style: draw the glyph shifted in four directions first
                final int[] outlinePal = this.outlineColorTable[this.style];
                g.setColor(outlinePal[this.colorIndex]);
                this.drawGlyph(g, ch, cx - 1, cy);
                this.drawGlyph(g, ch, cx, cy - 1);
                this.drawGlyph(g, ch, cx + 1, cy);
                this.drawGlyph(g, ch, cx, cy + 1);
            }
            else if (this.boldEnabled) {
                final int[] boldPal = this.colorTable[this.style];
                g.setColor(boldPal[this.colorIndex]);
                this.drawGlyph(g, ch, cx++, cy);
            }
            final int[] fgPal = this.colorTable[this.style];
            g.setColor(fgPal[this.colorIndex]);
            this.drawGlyph(g, ch, cx, cy);
            cx += this.charWidth(ch) + getCharSpacing();
            if (effectiveStyle != 0) {
                cx += 2;
            }
        }
        g.setColor(saveColor);
    }
    
    final int drawWrappedText(final Graphics g, final String s, final int x, int y, final int maxWidth, final int anchor, final boolean wrap) {
        int lineCount = 0;
        final int len = s.length();
        int lineX = 0;
        // collect the end index of every line; a line ends at a distinct index up to len
        PicFont.lineBreaks = new int[len + 1];
        for (int i = 0; i < len; ++i) {
            final char ch = s.charAt(i);
            if (ch == '\n') {
                PicFont.lineBreaks[lineCount++] = i;
                lineX = 0;
            }
            else {
                // each char advances as drawText advances it
                final int cw = (ch == ' ') ? 6 : this.charWidth(ch) + getCharSpacing() + ((this.style == 2) ? 2 : 0);
                lineX += cw;
                if (wrap && maxWidth > 0 && lineX > maxWidth) {
                    PicFont.lineBreaks[lineCount++] = i;
                    lineX = cw;
                }
            }
        }
        PicFont.lineBreaks[lineCount++] = len;
        final int totalHeight = lineCount * this.lineHeight + this.lineGap * (lineCount - 1);
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= totalHeight;
        }
        else if ((anchor & Graphics.VCENTER) != 0) {
            y -= totalHeight >> 1;
        }
        final int alignFlag = Graphics.TOP | (anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT));
        for (int row = 0; row < lineCount; ++row) {
            this.rangeStart = ((row > 0) ? (PicFont.lineBreaks[row - 1] + 1) : 0);
            if (PicFont.lineBreaks[row] != len && s.charAt(PicFont.lineBreaks[row]) != '\n') {
                this.rangeEnd = PicFont.lineBreaks[row] + 1;
            }
            else {
                this.rangeEnd = PicFont.lineBreaks[row];
            }
            this.drawText(g, s, x, y + row * (this.lineHeight + this.lineGap), alignFlag, false);
        }
        this.rangeEnd = -1;
        this.rangeStart = -1;
        return totalHeight;
    }
    
    private int charWidth(final char c) {
        for (int i = 0; i < this.font.glyphChars.length; ++i) {
            if (this.font.glyphChars[i] == c) {
                return this.charWidths[i];
            }
        }
        return 0;
    }
    
    public final void measureText(final String s, final int start, final int end) {
        this.textWidth = 0;
        this.textHeight = this.lineHeight;
        int curW = 0;
        final int i0 = (start >= 0) ? start : 0;
        final int i2 = (end >= 0) ? end : s.length();
        final boolean pad = this.boldEnabled;
        final int effective = (this.style == 2) ? 1 : 0;
        for (int i = i0; i < i2; ++i) {
            char ch = s.charAt(i);
            if (ch <= ' ') {
                if (ch == ' ') {
                    curW += 6;
                    continue;
                }
                if (ch == '\n') {
                    if (curW > this.textWidth) {
                        this.textWidth = curW;
                    }
                    curW = 0;
                    this.textHeight += this.lineGap + this.lineHeight;
                    continue;
                }
                if (ch == '\u0001') {
                    ++i;
                    continue;
                }
                if (ch != '\u0002') {
                    continue;
                }
                ++i;
                ch = s.charAt(i);
            }
            curW += this.charWidth(ch) + getCharSpacing();
            if (effective != 0) {
                curW += 2;
            }
            if (pad) {
                ++curW;
            }
        }
        if (curW > this.textWidth) {
            this.textWidth = curW;
        }
    }
    
    private void drawGlyph(final Graphics g, final char c, final int dx, final int dy) {
        if (!this.font.loadedOk) {
            return;
        }
        final int glyphIdx = PicFont.indexOfChar(this.font, c);
        if (glyphIdx < 0) {
            return;
        }
        if (this.font.cacheEnabled) {
            // render the glyph bitmap into an ARGB buffer and blit it
            final int drawColor = g.getColor() | 0xFF000000;
            int px = 0;
            for (int row = glyphIdx; row < glyphIdx + this.font.lineHeight; ++row) {
                final int rowBits = this.font.is16Bit ? this.font.shortPixels[row] : this.font.intPixels[row];
                for (int col = 0; col < this.font.lineHeight; ++col) {
                    this.font.glyphCache[px + col] = (((rowBits & 1 << col) != 0x0) ? drawColor : 0);
                }
                px += this.font.lineHeight;
            }
            if (this.font.fastMode) {
                ServerSession.tintPixels(this.font.glyphCache, this.font.lineHeight, this.font.lineHeight, drawColor);
            }
            g.drawRGB(this.font.glyphCache, 0, this.font.lineHeight, dx, dy, this.font.lineHeight, this.font.lineHeight, true);
        }
        else {
            // draw each row as horizontal runs of set bits
            int drawY = dy;
            for (int row = glyphIdx; row < glyphIdx + this.font.lineHeight; ++row, ++drawY) {
                final int rowBits = this.font.is16Bit ? this.font.shortPixels[row] : this.font.intPixels[row];
                int runStart = 0;
                int runLen = 0;
                for (int col = 0; col < this.font.pixelBits; ++col) {
                    if ((rowBits & 1 << col) != 0x0) {
                        if (runLen++ == 0) {
                            runStart = col;
                        }
                        if (col >= this.font.pixelBits - 1) {
                            g.fillRect(dx + runStart, drawY, runLen, 1);
                        }
                    }
                    else {
                        if (runLen <= 0) {
                            continue;
                        }
                        g.fillRect(dx + runStart, drawY, runLen, 1);
                        runLen = 0;
                    }
                }
            }
        }
    }
    
    public final int findBreakIndex(final String s, final int start, final int maxW) {
        int breakIdx = start;
        int curW = 0;
        int wordW = 0;
        int wordStart = start;
        int i = start;
        final int len = s.length();
        boolean inWord = true;
        final boolean fontSpacing = PicFont.isFlag(2);
        while (curW < maxW) {
            if (i == len || s.charAt(i) == '\n') {
                if (inWord) {
                    this.measureText(s, wordStart, i);
                    curW += this.textWidth;
                }
                if (curW < maxW || breakIdx == start) {
                    breakIdx = i;
                }
                return breakIdx;
            }
            if (inWord) {
                if (s.charAt(i) == ' ') {
                    this.measureText(s, wordStart, i);
                    curW += this.textWidth;
                    wordW = 0;
                    if (curW < maxW) {
                        breakIdx = i;
                        inWord = false;
                    }
                    else {
                        if (breakIdx == start) {
                            breakIdx = i;
                        }
                        break;
                    }
                }
                else if (fontSpacing) {
                    wordW += this.charWidth(s.charAt(i)) + getCharSpacing() + ((this.style == 2) ? 2 : 0);
                    if (curW + wordW >= maxW) {
                        breakIdx = i;
                        final int cap = s.length() - 3;
                        if (breakIdx >= cap && cap > start) {
                            breakIdx = cap;
                        }
                        return breakIdx;
                    }
                    ++i;
                }
                else {
                    ++i;
                }
            }
            else if (s.charAt(i) == ' ') {
                curW += 6;
                ++i;
            }
            else {
                wordStart = i;
                inWord = true;
            }
        }
        return breakIdx;
    }
}
