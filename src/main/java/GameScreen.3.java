/*
 * Holds the race screen's shared static state and the helpers that draw, format, wrap and measure
 * text, save and load progress, and turn gameplay events into score, energy and HUD flags. Every
 * text helper checks isNativeTextMode on each call and routes to either Host.instance.glyphData or
 * the bitmap fonts in hudSprites, so a change to langIndex or dirty switches measuring and drawing
 * together. Numbers are built right-aligned in numberBuf, and the used slice is passed to the
 * renderer as origin bounds. saveGame and loadGame read and write one fixed-size record with the
 * same byte layout. handleEvent maps an event id to arguments for applyScoreEvent, then clamps the
 * totals and refreshes the cooldown.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * All fields are static, so every instance and every static helper below share the same game
 * state.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    static final int[][] levelData;
    private static int entityDefCount;
    static Graphics graphics;
    private static int frameDelta;
    /**
     * Language or mode slot, always set through setMode. A value of 1 selects a comma as the
     * decimal separator, and 7 or 8 selects the native text renderer.
     */
    private static int langIndex;
    /**
     * Six bytes copied to and from a fixed offset in the save record.
     */
    static byte[] stateBytes;
    static int gameMode;
    static boolean statusFlag;
    /**
     * Per-category score totals; applyScoreEvent adds prices to a slot and counts hits in a
     * companion slot.
     */
    static int[] scoreTable;
    private static byte[][] layoutIndices;
    private static boolean useMetric;
    private static boolean menuDirty;
    private static int hoverIndex;
    private static int animPhase;
    private static byte[][] zipFrameIndices;
    private static int[][] levelTrackTimes;
    private static int bestScore2;
    private static int bonusTicks;
    static int cameraX2;
    static int bonus2;
    /**
     * Capped at 4096 both in applyScoreEvent and in handleEvent.
     */
    static int energy;
    /**
     * Multiplier scaled by 4096 on energy gains: a rate of 4096 adds energyDelta unchanged, and
     * 2048 adds half.
     */
    static int energyRate;
    private static int cooldown;
    /**
     * Holds the last qualifying event id plus 87, so handleEvent can compare later event ids
     * against it.
     */
    private static int cooldownEnd;
    private static int bonusPoints;
    static int renderFlags;
    private static int hudFrame;
    static boolean fatalHit;
    private static int bossHp2;
    static SpriteSheet[] sprites;
    private static int effectIndex;
    /**
     * The effect id shown by drawEffects, used as an index into priceTable.
     */
    private static int[] counterA;
    /**
     * Countdown from 4096 for each effect; drawEffects draws the effect only while this is
     * positive.
     */
    private static int[] counterB;
    private static boolean[] effectFlags;
    private static int comboTotal;
    private static int comboTimer;
    private static int comboCount;
    static int counter;
    private static SpriteSheet[] hudSprites;
    static SpriteSheet playerSprite;
    private static int hintCount;
    private static boolean dataReady;
    static int counter2;
    private static int cameraHeightOffset;
    static int dirX;
    static int elapsed;
    static Racer player;
    static Racer audioPlayer;
    static boolean ended;
    private static int introTimer;
    private static int introTimer2;
    private static boolean bonusMode;
    /**
     * Scratch buffer that formatNumber fills from its end toward index 0.
     */
    private static byte[] numberBuf;
    private static int textLength;
    private static int textLimit;
    /**
     * When set, forces native text mode whatever langIndex is.
     */
    private static boolean dirty;
    /**
     * Index 3 keeps the last scroll overflow seen by getScrollOffset, index 2 is subtracted as
     * scroll progress, and indices 1 and 2 are zeroed when the overflow changes.
     */
    private static int[] fpsCounters;
    static final int[] priceTable;
    private static String enteredName;
    private static byte[][] mapUnlocks;
    private static byte[] itemLevels;
    private static byte[] adjacencyFlags;
    private static byte[][] achievementProgress;
    private static int checksum;

    /**
     * Clips the rectangle to the current Graphics clip before filling it. It returns without
     * drawing when the two don't overlap. Example: with a clip of x 0 to 176, a call with x -10
     * and width 30 becomes x 0 and width 20.
     */
    private static void fillClipRect(int x, int y, int width, int height) {
        int clipX;
        int clipRight = (clipX = graphics.getClipX()) + graphics.getClipWidth();
        int clipY;
        int clipBottom = (clipY = graphics.getClipY()) + graphics.getClipHeight();
        if((x >= clipRight || x + width < clipX || y >= clipBottom || y + height < clipY)) return;
        if(x < clipX) {
            int shift = clipX - x;
            x += shift;
            width -= shift;
        }

        // Trims the width so the right edge lands exactly on clipRight.
        if(x + width >= clipRight) width -= (x + width) - clipRight;
        if(y < clipY) {
            int shift = clipY - y;
            y += shift;
            height -= shift;
        }

        if(y + height >= clipBottom) height -= (y + height) - clipBottom;
        graphics.fillRect(x, y, width, height);
    }

    static void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    private static void setMode(int mode) {
        // Values of 9 or more wrap into 0 to 8; negative values pass through unchanged.
        if(mode >= 9) mode %= 9;
        langIndex = mode;
        // Host flag 2 is true only while mode 8 is selected.
        Host.setFlag(2, mode == 8);
    }

    /**
     * Writes value right-aligned into numberBuf. An optional unit text from
     * MathUtil.getTextBytes(kind) comes last, after a space. The result is the slice from
     * textLength to textLimit.
     */
    private static void formatNumber(int value, int kind, int decimalPos) {
        // kind < 0: no unit text
        int digitCount = 0;
        int negative = 0;
        if(value < 0) {
            value = -value;
            negative = 1;
        }

        int pos = numberBuf.length - 1; // printing position
        if(kind >= 0) {
            byte[] text;
            int length = (text = MathUtil.getTextBytes(kind)).length;
            int start = pos - length;
            // The unit text fills the end of the buffer, and the space is placed just before it.
            // Digits start one byte further left.
            System.arraycopy(text, 0, numberBuf, start+1, length);
            numberBuf[start] = (byte)' ';
            pos = start-1;
        }

        // Digits are written from right to left
        do {
            digitCount++;
            numberBuf[pos--] = (byte)(value % 10 + '0');
            value /= 10;
            // A separator is inserted after decimalPos digits, counted from the right. Example:
            // 1234 with decimalPos 2 gives "12.34", or "12,34" when langIndex is 1. A decimalPos
            // of 0 never matches, because digitCount starts at 1.
            if(decimalPos == digitCount) { // decimal point/comma
                int separator = langIndex == 1 ?  ',' : '.';
                numberBuf[pos--] = (byte)separator;
            }
            // Grouping spaces are added only for kinds 330 and 123, and only while more digits
            // remain, so none appears in front. Example: 12345 becomes "12 345".
            if(value > 0 && (kind == 330 || kind == 123) && digitCount % 3 == 0)
                numberBuf[pos--] = (byte)' ';
        } while(pos >= 0 && value > 0);
        
        // minus
        if(negative != 0 && pos >= 0)
            numberBuf[pos--] = (byte)'-';

        textLength = pos+1;
        textLimit = numberBuf.length;
    }
    
    /**
     * Formats into numberBuf and passes the used slice to the renderer through setTextOrigin. It
     * then draws the buffer, resets the bounds to -1, -1 so later text draws whole, and returns
     * the width the renderer recorded.
     */
    private static int drawNumber(int value, int kind, int decimalPos, int font, int x, int y, int width) {
        formatNumber(value, kind, 0);
        setTextOrigin(textLength, textLimit);
        drawUtf8Text(numberBuf, font, x, y, width);
        setTextOrigin(-1, -1);
        return getLastTextWidth();
    }
    
    /**
     * True when dirty is set or langIndex is 7 or 8. Every text helper uses this to choose between
     * Host.instance.glyphData and the hudSprites bitmap fonts.
     */
    private static boolean isNativeTextMode() {
        if(dirty || langIndex == 8 || langIndex == 7) return true;
        return false;
    }
    
    /**
     * Copies the colour index of hudSprites[font] into the native renderer, so both paths draw
     * slot font in the same colour. hudSprites[font] must therefore exist even in native mode.
     */
    private static void selectFont(int font) {
        Host.instance.glyphData.setStyle(font);
        Host.instance.glyphData.setColorIndex(hudSprites[font].palette);
    }
    
    private static void setTextAlign(int align) {
        if(isNativeTextMode()) Host.instance.glyphData.selStart = align;
        else SpriteSheet.textAlign = align;
    }

    /**
     * In native mode the pair goes to selStart and selEnd. Otherwise it goes to
     * SpriteSheet.textAlign and textY, the same statics that setTextAlign and getTextAlign use.
     */
    private static void setTextOrigin(int x, int y) {
        if(isNativeTextMode()) {
            Host.instance.glyphData.selStart = x;
            Host.instance.glyphData.selEnd = y; 
        } else {
            SpriteSheet.textAlign = x;
            SpriteSheet.textY = y;
        }
    }
    
    private static int getTextAlign() {
        return isNativeTextMode() ? Host.instance.glyphData.selStart : SpriteSheet.textAlign;
    }
    
    /**
     * The bitmap path always reports the height of hudSprites[0], whatever font is passed.
     */
    private static int getFontHeight(int font) {
        if(isNativeTextMode()) return Host.instance.glyphData.getLineHeight();
        return hudSprites[0].getLineHeight();
    }
    
    private static int getLastTextWidth() {
        if(isNativeTextMode()) return Host.instance.glyphData.textWidth;
        return SpriteSheet.lastTextWidth;
    }

    /**
     * Measures rather than draws; the resulting width is read back through getLastTextWidth. The
     * bitmap path measures the whole string.
     */
    private static void drawText(int font, String text, int x, int y) {
        if(isNativeTextMode()) {
            selectFont(font);
            Host.instance.glyphData.measureText(text, x, y);
        } else hudSprites[font].measureSegment(text, 0, text.length());
    }

	/**
	 * Returns the index where the line starting at start should break to fit maxWidth. Words are
	 * measured whole when a space or the end is reached, and each space adds metrics[3].
	 * Example with 5-pixel glyphs, a 4-pixel space and maxWidth 18 on "ab cd": "ab" adds 10 and
	 * breakIndex becomes 2. The space brings the width to 14, then "cd" brings it to 24, so the
	 * method returns 2.
	 */
	private static int measureWrapIndex(String text, int font, int start, int maxWidth) {
        if (isNativeTextMode()) {
            selectFont(font);
            return Host.instance.glyphData.findBreakIndex(text, start, maxWidth);
        }
        
        int pos = start; // glyph position
        int length = text.length();
        int scanningWord = 1; // nonzero while inside a word
        int width = 0;
        int breakIndex = start; // last accepted break position
        int wordStart = start;
        
        while (width < maxWidth) {
            // end of string or line
            if(pos == length || text.charAt(pos) == '\n') {
                if(scanningWord != 0) {
                    hudSprites[font].measureSegment(text, wordStart, pos);
                    width += SpriteSheet.lastTextWidth;
                }
                if(width >= maxWidth && breakIndex != start) return breakIndex;
                return pos;
            }
            
            if(scanningWord != 0) {
                if(text.charAt(pos) == ' ') {
                    hudSprites[font].measureSegment(text, wordStart, pos);
                    width += SpriteSheet.lastTextWidth;
                    if(width >= maxWidth) {
                        // When the first word already overflows, the break goes at the space after
                        // it, so the word still gets a line of its own.
                        if(breakIndex == start) breakIndex = pos;
                        return breakIndex;
                    }
                    // Added word to current line
                    breakIndex = pos; 
                    scanningWord = 0;
                } else {
                    // Processing current word
                    pos++;
                }
            } else {
                if(text.charAt(pos) == ' ') {
                    // Increasing width from spaces
                    width += hudSprites[font].metrics[3]; // space advance
                    pos++;
                } else {
                    // Continuing new word
                    wordStart = pos;
                    scanningWord = 1;
                }
            }
        }
        // Reached only when space advances alone push the width past maxWidth.
        return breakIndex; 
    }
	
    /**
     * Decodes from UTF-8, wraps, and re-encodes. It returns null on any exception.
     */
    private static byte[] wrapBytes(byte[] bytes, int font, int width) {
        try {
            String wrapped;
            return (wrapped = wrapText(new String(bytes, "UTF-8"), font, width)).getBytes("UTF-8");
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * Inserts a newline at each break the active renderer finds, so that every line fits width.
     */
    private static String wrapText(String text, int font, int width) {
        if(isNativeTextMode()) {
            selectFont(font);
            HoughTransform renderer = Host.instance.glyphData;
            int length = text.length();
            String result = new String(text);
            int breakIndex;
            for(int start = 0; start < length; start = breakIndex + 1) {
                // A break equal to start that isn't a newline means no progress. The rest is then
                // taken as one line so the loop can't stall.
                if((breakIndex = renderer.findBreakIndex(text, start, width)) == start && text.charAt(breakIndex) != '\n') {
                    breakIndex = length;
                }
                int resumeAt = breakIndex;
                if(breakIndex < length) {
                    // a space or newline at the break is replaced, any other char is kept
                    char breakChar;
                    // A space or newline at the break is consumed by the inserted newline. Any
                    // other character is kept after it.
                    if((breakChar = result.charAt(breakIndex)) == ' ' || breakChar == '\n') resumeAt++;
                    result = result.substring(0, breakIndex) + '\n' + result.substring(resumeAt);
                }
            }
            return result;
        }
        int max = text.length();
        String result = new String(text);
        int start = 0;
        while(start < max) {
            int lineStart = start;
            // measureWrapIndex breaks at a space or newline. The character at lineStart is
            // therefore replaced by the newline (see the next check), and scanning resumes after
            // it.
            if((lineStart = measureWrapIndex(text, font, start, width)) == start) {
                if(text.charAt(lineStart) != '\n') lineStart = max;
            }
            if(lineStart < max) result = result.substring(0, lineStart) + '\n' + result.substring(lineStart + 1);
            start = lineStart + 1;
        }
        return result;
    }
	
    private static void drawTextPlain(int key, int font, int x, int y, int width) {
        drawLocalizedLine(key, font, x, y, width, false);
    }

    /**
     * Looks up the locale string for key and draws it as a single line through drawTextLineAt,
     * with fullText false.
     */
    private static void drawLocalizedLine(int key, int font, int x, int y, int width, boolean wrap) {
        drawTextLineAt(MathUtil.getText(key), font, x, y, width, false);
    }
    
	private static void drawTextLine(String text, int font, int x, int y, int width) {
        drawTextLineAt(text, font, x, y, width, false);
    }
    
	private static void drawTextLineAt(String text, int font, int x, int y, int width, boolean fullText) {
        if (isNativeTextMode()) {
            selectFont(font);
            Host.instance.glyphData.drawText(graphics, text, x, y, width, fullText);
		}
		else hudSprites[font].drawText(graphics, text, x, y, width, fullText);
    }
	
	/**
	 * A decoding failure is swallowed, so nothing is drawn.
	 */
	private static void drawUtf8Text(byte[] bytes, int font, int x, int y, int width) {
        try {
            drawTextLine(new String(bytes, "UTF-8"), font, x, y, width);
        } catch(Exception e) { }
    }
	
	private static int measureUtf8Text(byte[] bytes, int font, int x, int y, int width) {
        try {
            return measureText(new String(bytes, "UTF-8"), font, x, y, width);
        } catch(Exception e) {
            return 0;
        }
    }
    
	/**
	 * Draws the text through the active renderer and returns the value that renderer reports. The
	 * native path passes a fixed 176 and sets its last flag only when langIndex is 8.
	 */
	private static int measureText(String text, int font, int x, int y, int width) {
        if (isNativeTextMode()) {
            selectFont(font);
            if(langIndex == 8) return Host.instance.glyphData.drawWrappedText(graphics, text, x, y, 176, width, true);
            return Host.instance.glyphData.drawWrappedText(graphics, text, x, y, 176, width, false);
		}
		else return hudSprites[font].drawTextWidth(graphics, text, x, y, width);
	}
	
    /**
     * Returns the horizontal offset for text wider than viewWidth. Flag bit 1 centres it by half
     * the overflow, and bit 8 shifts it by the full overflow. Example: text 200 wide in a 150 view
     * gives an overflow of 50, so bit 1 gives 25.
     */
    private static int getScrollOffset(String text, int font, int viewWidth, int flags, boolean reset) {
        drawText(font, text, 0, text.length());
        int overflow = getLastTextWidth() - viewWidth;
        int offset = 0;
        if(overflow > 0) {
            if((flags & 1) != 0) offset += overflow >> 1;
            else if((flags & 8) != 0) offset += overflow;
            // With reset, a changed overflow restarts the scroll counters. An unchanged overflow
            // subtracts the progress kept in fpsCounters[2].
            if(reset) {
                if(fpsCounters[3] != overflow) {
                    fpsCounters[3] = overflow;
                    fpsCounters[2] = 0;
                    fpsCounters[1] = 0;
                } else offset-=fpsCounters[2];
            }
        } else if(reset) fpsCounters[3] = 0;
        return offset;
    }
	
    /**
     * Serialises settings and progress into one record of RecordLayout.recordSize bytes. Byte 0 is
     * version 1, bytes 1 to 4 hold settings, zipFrameIndices start at 6 (5 bytes per row), track
     * times start at 36 and layoutIndices at 156. The rest sits at RecordLayout offsets. loadGame
     * reads the same layout, so both must change together.
     */
    private static boolean saveGame() throws RecordStoreException {
        byte[] record = new byte[RecordLayout.recordSize];

        RecordStore store = RecordStore.openRecordStore("a4", true);
        record[0] = 1;
        record[1] = (byte)langIndex;
        record[2] = (byte)(useMetric ? 1 : 0);
        record[4] = (byte)hoverIndex;
        record[3] = (byte)(menuDirty ? 1 : 0);

        for(int i = 0; i < zipFrameIndices.length; i++)
            System.arraycopy(zipFrameIndices[i], 0, record, 6 + i * 5, 5);

        for(int row = 0; row < levelTrackTimes.length; row++) {
            for(int col = 0; col < levelTrackTimes[row].length; col++) {
                // Shift binds looser than addition, so the slot is (row * columns + col) * 4.
                // Example: row 1, col 2 with 5 columns gives 36 + 28 = 64. Each int is stored
                // big-endian over four bytes.
                record[36 + (row * levelTrackTimes[row].length + col << 2)] = (byte)(levelTrackTimes[row][col] >> 24);
                record[36 + (row * levelTrackTimes[row].length + col << 2) + 1] = (byte)(levelTrackTimes[row][col] >>> 16);
                record[36 + (row * levelTrackTimes[row].length + col << 2) + 2] = (byte)(levelTrackTimes[row][col] >>> 8);
                record[36 + (row * levelTrackTimes[row].length + col << 2) + 3] = (byte)levelTrackTimes[row][col];
            }
        }

        for(int i = 0; i < entityDefCount; i++)
            System.arraycopy(layoutIndices[i], 0, record, 156 + i * 9, 9);

        System.arraycopy(adjacencyFlags, 0, record, RecordLayout.adjacencyOffset, RecordLayout.adjacencyLength);

        for(int i = 0; i < 9; i++)
            System.arraycopy(achievementProgress[i], 0, record, RecordLayout.achievementOffset + (i << 2), 4);

        for(int i = 0; i < mapUnlocks.length; i++)
            System.arraycopy(mapUnlocks[i], 0, record, RecordLayout.mapUnlocksOffset + i * mapUnlocks[i].length, mapUnlocks[i].length);

        System.arraycopy(itemLevels, 0, record, RecordLayout.dirXOffset, RecordLayout.dirXLength);

        record[RecordLayout.checksumOffset] = (byte)(checksum >> 24);
        record[RecordLayout.checksumOffset + 1] = (byte)(checksum >>> 16);
        record[RecordLayout.checksumOffset + 2] = (byte)(checksum >>> 8);
        record[RecordLayout.checksumOffset + 3] = (byte)checksum;

        record[RecordLayout.bestScoreOffset] = (byte)(bestScore2 >> 24);
        record[RecordLayout.bestScoreOffset + 1] = (byte)(bestScore2 >>> 16);
        record[RecordLayout.bestScoreOffset + 2] = (byte)(bestScore2 >>> 8);
        record[RecordLayout.bestScoreOffset + 3] = (byte)bestScore2;

        record[RecordLayout.bonusTicksOffset] = (byte)(bonusTicks >> 24);
        record[RecordLayout.bonusTicksOffset + 1] = (byte)(bonusTicks >>> 16);
        record[RecordLayout.bonusTicksOffset + 2] = (byte)(bonusTicks >>> 8);
        record[RecordLayout.bonusTicksOffset + 3] = (byte)bonusTicks;

        record[RecordLayout.animPhaseOffset] = (byte)(animPhase >> 24);
        record[RecordLayout.animPhaseOffset + 1] = (byte)(animPhase >>> 16);
        record[RecordLayout.animPhaseOffset + 2] = (byte)(animPhase >>> 8);
        record[RecordLayout.animPhaseOffset + 3] = (byte)animPhase;

        if(enteredName != null && enteredName.length() > 0) {
            // The name is stored as a length byte followed by the bytes of getBytes(). An empty or
            // null name leaves that area zero.
            record[RecordLayout.nameOffset] = (byte)enteredName.length();
            System.arraycopy(enteredName.getBytes(), 0, record, RecordLayout.nameOffset + 1, enteredName.length());
        }

        System.arraycopy(stateBytes, 0, record, RecordLayout.stateOffset, 6);
        
        // An existing store has its record 1 overwritten, and the method returns true. On first
        // use the defaults are reset, the record is added as record 1, and the method returns
        // false.
        if(store.getNumRecords() > 0)
        {
            store.setRecord(1, record, 0, record.length);
            store.closeRecordStore();
            return true;
        }
        else
        {
            resetSave();
            store.addRecord(record, 0, record.length);
            store.closeRecordStore();
        }

        return false;
    }
	
    /**
     * Reads record 1 and accepts it only if its size equals RecordLayout.recordSize. Version 1
     * restores every field that saveGame writes. Any other version leaves memory unchanged but
     * still returns true. A missing or wrongly sized record is replaced with defaults through
     * resetSave and saveGame, and the method returns false.
     */
    private static boolean loadGame() throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore("a4", true);
        byte[] record = null;
        if(store.getNumRecords() > 0)
            record = store.getRecord(1);

        if(record != null && record.length == RecordLayout.recordSize) {
            byte version;
            if((version = record[0]) == 1) {
                // Goes through setMode, so out-of-range stored values are wrapped and Host flag 2
                // is refreshed.
                setMode(record[1]);
                useMetric = record[2] != 0;
                menuDirty = record[3] != 0;
                hoverIndex = record[4];

                for(int i = 0; i < zipFrameIndices.length; i++)
                    System.arraycopy(record, 6 + i * 5, zipFrameIndices[i], 0, 5);

                for(int row = 0; row < levelTrackTimes.length; row++) {
                    for(int col = 0; col < levelTrackTimes[row].length; col++) {
                        // Masking each byte with 0xFF prevents sign extension before the four
                        // big-endian bytes are ORed back into an int.
                        levelTrackTimes[row][col] = (record[36 + (row * levelTrackTimes[row].length + col << 2)] & 0xFF) << 24 |
                                                            (record[36 + (row * levelTrackTimes[row].length + col << 2) + 1] & 0xFF) << 16 |
                                                            (record[36 + (row * levelTrackTimes[row].length + col << 2) + 2] & 0xFF) << 8 |
                                                            (record[36 + (row * levelTrackTimes[row].length + col << 2) + 3] & 0xFF);
                    }
                }

                for(int i = 0; i < entityDefCount; i++)
                    System.arraycopy(record, 156 + i * 9, layoutIndices[i], 0, 9);

                System.arraycopy(record, RecordLayout.adjacencyOffset, adjacencyFlags, 0, RecordLayout.adjacencyLength);

                for(int i = 0; i < 9; i++)
                    System.arraycopy(record, RecordLayout.achievementOffset + (i << 2), achievementProgress[i], 0, 4);

                for(int i = 0; i < mapUnlocks.length; i++)
                    System.arraycopy(record, RecordLayout.mapUnlocksOffset + i * mapUnlocks[i].length, mapUnlocks[i], 0, mapUnlocks[i].length);

                System.arraycopy(record, RecordLayout.dirXOffset, itemLevels, 0, RecordLayout.dirXLength);

                checksum = (record[RecordLayout.checksumOffset] & 0xFF) << 24 |
                                    (record[RecordLayout.checksumOffset + 1] & 0xFF) << 16 |
                                    (record[RecordLayout.checksumOffset + 2] & 0xFF) << 8 |
                                    (record[RecordLayout.checksumOffset + 3] & 0xFF);

                bestScore2 = (record[RecordLayout.bestScoreOffset] & 0xFF) << 24 |
                                    (record[RecordLayout.bestScoreOffset + 1] & 0xFF) << 16 |
                                    (record[RecordLayout.bestScoreOffset + 2] & 0xFF) << 8 |
                                    (record[RecordLayout.bestScoreOffset + 3] & 0xFF);

                bonusTicks = (record[RecordLayout.bonusTicksOffset] & 0xFF) << 24 |
                                   (record[RecordLayout.bonusTicksOffset + 1] & 0xFF) << 16 |
                                   (record[RecordLayout.bonusTicksOffset + 2] & 0xFF) << 8 |
                                   (record[RecordLayout.bonusTicksOffset + 3] & 0xFF);

                animPhase = (record[RecordLayout.animPhaseOffset] & 0xFF) << 24 |
                                   (record[RecordLayout.animPhaseOffset + 1] & 0xFF) << 16 |
                                   (record[RecordLayout.animPhaseOffset + 2] & 0xFF) << 8 |
                                   (record[RecordLayout.animPhaseOffset + 3] & 0xFF);

                // player name, length-prefixed
                byte nameLength;
                // The length byte written by saveGame sizes the buffer; a length of 0 gives an
                // empty name.
                byte[] nameBytes = new byte[nameLength = record[RecordLayout.nameOffset]];
                System.arraycopy(record, RecordLayout.nameOffset + 1, nameBytes, 0, nameLength);
                enteredName = new String(nameBytes);
                System.arraycopy(record, RecordLayout.stateOffset, stateBytes, 0, 6);
            }

            store.closeRecordStore();
            return true;
        }
        else
        {
            resetSave();
            saveGame();
            store.closeRecordStore();
        }

        return false;
    }
	
    /**
     * Restores first-run defaults in memory only. Frame indices and track times become -1, item
     * levels come from column 6 of levelData, and adjacency flags and map unlocks are cleared.
     * achievementProgress rows 0 and 1 are set entirely to 2, other rows get 2 only in column 0,
     * and the first map is left unlocked.
     */
    private static void resetSave() {
        for(int i = 0; i < zipFrameIndices.length; i++) {
            // levelTrackTimes is indexed with the dimensions of zipFrameIndices, so it needs at
            // least as many rows and columns.
            for(int j = 0; j < zipFrameIndices[i].length; j++) {
                zipFrameIndices[i][j] = -1;
                levelTrackTimes[i][j] = -1;
            }
        }

        for(int i = 0; i < itemLevels.length; i++)
            itemLevels[i] = (byte)levelData[i][6];

        for(int i = 0; i < adjacencyFlags.length; i++)
            adjacencyFlags[i] = 0;

        for(int row = 0; row < mapUnlocks.length; row++)
        {
            for(int col = 0; col < mapUnlocks[row].length; col++)
                mapUnlocks[row][col] = 0;
        }

        for(int i = 0; i < achievementProgress.length; i++)
        {
            for(int j = 0; j < achievementProgress[i].length; j++)
            {
                if(i != 0 && i != 1 && j != 0) achievementProgress[i][j] = 0;
                else achievementProgress[i][j] = 2;
            }
        }

        mapUnlocks[0][0] = 1; // first map unlocked
    }
	
    /**
     * Runs only while ended is false and then sets it, so repeated calls have no effect until
     * ended is cleared. Before switching to state 48 it saves player.posX, zeroes energy, resets
     * the intro timer and the racer path, and sets player.mode to 1.
     */
    static void initGame2() {
        if(ended == false)
        {
            cameraHeightOffset = player.posX;
            ended = true;
            energy = 0;
            introTimer = 14336;
            Racer.resetPath();
            player.mode = 1;
            changeState(48);
        }
    }
	
    /**
     * Applies one event: priceTable[index] is the point value, amount goes to cameraX2, and
     * energyDelta goes to energy after scaling by energyRate. Example: energyDelta 512 with
     * energyRate 2048 adds 256, and the total is capped at 4096.
     */
    private static void applyScoreEvent(boolean spend, int index, int amount, int energyDelta, int slot, int extraSlot, boolean combo) {
        int price = priceTable[index];
        cameraX2 = cameraX2 + amount;

        if((energy += energyDelta * energyRate >> 12) > 4096) energy = 4096;

        renderFlags |= 1 << 19;
        // Bit 2 is set only outside game modes 2 to 5; bit 19 is set for every event.
        if(gameMode != 4 && gameMode != 5 && gameMode != 3 && gameMode != 2) renderFlags |= 1 << 2;

        // In mode 4 a spending event deducts the price from bonus2 and from the slot. The
        // deduction is clamped to bonus2, so a non-negative bonus2 never goes below zero.
        if(gameMode == 4 && spend) {
            if(price > bonus2) price = bonus2;
            bonus2 -= price;
            renderFlags |= 1 << 6;
            scoreTable[slot] -= price;
            if(extraSlot >= 0) scoreTable[extraSlot] = scoreTable[extraSlot] + 1;
        } else {
            boolean active = audioPlayer.active;
            // Combo events add to the running combo total and count and restart comboTimer at
            // 8192. A non-combo event sets render bit 6, and while audioPlayer is active it also
            // credits the price to bonus2 and scoreTable[13].
            if(combo) {
                comboTotal += price;
                comboCount++;
                comboTimer = 1 << 13;
            } else {
                if(active) {
                    bonus2 += price;
                    scoreTable[13] = scoreTable[13] + price;
                }
                renderFlags |= 1 << 6;
            }

            // Runs for every non-spending path, so a non-combo event with audioPlayer active
            // credits the price to bonus2 twice.
            bonus2 += price;
            scoreTable[slot] += price;
            if(extraSlot >= 0) scoreTable[extraSlot] = scoreTable[extraSlot] + 1;
        }
    }

    /**
     * The index wraps back to 0 after one entry, so only slot 0 is ever used. A new effect
     * replaces any effect still showing.
     */
    static void pushEffect(int effect, boolean highlight) {
        counterA[effectIndex] = effect;
        counterB[effectIndex] = 4096;
        effectFlags[effectIndex] = highlight;
        effectIndex++;
        if(effectIndex == 1) effectIndex = 0;
    }

    /**
     * The text rises as the countdown falls: offset = (4096 - counterB) * 30 / 4096. Example: a
     * counter of 2048 lifts it 15 pixels, and the full countdown lifts it 30. Each call also
     * subtracts frameDelta, so the effect lasts 4096 units of frame time.
     */
    static void drawEffects(int x, int y) {
        for(int i = 0; i < 1; i++) {
            if(counterB[0] > 0) {
                // floats upwards as the counter runs down
                int offset = (4096 - counterB[0]) * 30 / 4096;
                hudSprites[3].palette = 0;
                drawTextLine("+" + priceTable[counterA[0]], 3, x, y - offset, 17);
                counterB[0] -= frameDelta;
            }
        }
    }

    /**
     * Maps an event id to fixed applyScoreEvent arguments. After any id that doesn't return early,
     * it clamps cameraX2 to 250 and energy to 4096 and may restart the cooldown. Ids without a
     * case, such as 9, change no score but still reach the cooldown check.
     */
    static void handleEvent(int eventId) {
        switch(eventId) {
            case 0:
                applyScoreEvent(false, 2, 2, 10, 5, 6, false);
                break;

            case 1:
                applyScoreEvent(false, 3, 3, 20, 7, 8, false);
                break;

            case 2:
                applyScoreEvent(true, 1, 2, 25, 13, -1, false);
                break;

            case 3:
                if(player.speed > 227555) applyScoreEvent(false, 3, 3, 512, 11, 12, false);
                break;

            case 4:
                applyScoreEvent(false, 3, 1, 16, 9, 10, false);
                break;

            case 5:
                // Scales the reward by speed between 170666 and 341333, mapped to a gel value from
                // 0 to 4096. Example: a speed of 256000 gives gel 2048, so bossHp2 is 4 + 3 = 7.
                // That event adds an amount of 6 and an energyDelta of 768, then marks a fatal hit
                // and switches to state 49.
                if(gameMode != 4 && player.speed > 170666) {
                    int gel;
                    if(player.speed >= 341333) gel = 4096;
                    else gel = (player.speed - 170666 << 12) / 170667;
                    bossHp2 = 4 + ((Math.min(Math.max(gel, 0), 4096) * 6) >> 12);
                    applyScoreEvent(true, bossHp2, 2 + ((Math.min(Math.max(gel, 0), 4096) << 3) >> 12), 512 + ((Math.min(Math.max(gel, 0), 4096) << 9) >> 12), 13, -1, false);
                    fatalHit = true;
                    dirX = 0;
                    hudFrame = 16384;
                    changeState(49);
                }
                break;

            case 6:
                applyScoreEvent(true, 4, 2, 85, 3, 4, false);
                break;

            case 7:
            case 12:
                applyScoreEvent(true, 3, 5, 51, 3, 4, false);
                break;

            case 8:
            case 10:
            case 14:
                applyScoreEvent(eventId != 14, 5, 5, 256, 3, 4, true);
                break;

            case 11:
                applyScoreEvent(true, 5, 5, 256, 3, 4, true);
                break;

            case 13:
                applyScoreEvent(true, 5, 5, 256, 3, 4, true);
                break;

            case 15:
                // From lap 2 on, this return also skips the caps and the cooldown below.
                if(player.lap >= 2) return;
                // The time difference is scaled by 1024/100. Example: a difference of 300 gives
                // 3072.
                bonusPoints = elapsed - player.trackPos + introTimer2;
                bonusPoints = bonusPoints << 10;
                bonusPoints = bonusPoints / 100;
                break;

            case 20:
                // Falls through to case 16, so event 20 scores like event 16 and also enables
                // bonusMode.
                bonusMode = true;
            case 16:
                applyScoreEvent(false, 8, 15, 1536, 1, 2, true);
                break;

            case 17:
                applyScoreEvent(true, 9, 20, 2048, 1, 2, true);
                break;

            case 18:
                applyScoreEvent(false, 9, 20, 1536, 1, 2, true);
                break;

            case 19:
                applyScoreEvent(true, 8, 15, 768, 1, 2, true);
                break;

            default:
                break;
        }

        if(cameraX2 > 250) cameraX2 = 250;
        if(energy > 4096) energy = 4096;
        // Refreshes the cooldown when none is running or when the new event id is at least the
        // stored one. This never happens in modes 2 and 3. Bit 7 marks that a running cooldown was
        // interrupted.
        if((cooldown <= 0 || eventId + 87 >= cooldownEnd) && gameMode != 3 && gameMode != 2) {
            if(cooldown > 0) renderFlags |= 1 << 7;
            renderFlags |= 1 << 0;
            cooldownEnd = eventId + 87;
            cooldown = 16384;
        }
    }

    /**
     * Sets hintCount to 12288 and dataReady to true.
     */
    static void resetMotion() {
        hintCount = 12288;
        dataReady = true;
    }
    
}
