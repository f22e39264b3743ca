/*
 * Drives a MIDP game canvas from one loop thread and holds the shared state that loop works on.
 * Key callbacks write into keyBuffer. Each frame then advances an interval timer, takes a capped
 * frame delta and calls updateFrame. After that it copies the key buffer into the keys snapshot,
 * ages it, calls handleInput, sleeps and flushes. State changes go through changeState, which
 * keeps the previous state and one saved return state. Helpers here also handle multi-tap and
 * touch text entry, part-stat tables read from a data stream, 12-bit fixed-point stat modifiers,
 * and a sprite cache decoded into ARGB and drawn scaled through one shared pixel buffer.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Keeps almost all state in static fields, so one instance runs at a time, and its run method is
 * the only game loop.
 */
public final class GameScreen
        extends GameCanvas
        implements Runnable {

    static final int[][] table;
    private static int carCount;
    /**
     * Set to the canvas Graphics at the start of every frame, before updateFrame, so drawing
     * helpers can use it without taking a parameter.
     */
    static Graphics gfx;
    /**
     * Holds the wall time of the previous loop iteration; the value -1 turns the stall check in
     * run off.
     */
    private static long lastLoopTime;
    // Key states seen by the current frame; negative means released this frame
    static byte[] keys;
    // Key states written by the key callbacks
    private static byte[] keyBuffer;
    /**
     * While true the loop only sleeps in 50 ms steps: no timer, input, update or flush happens.
     */
    static boolean paused;
    private static long currentTime;
    private static long flushTime;
    private static boolean running;
    private static int frameCount;
    /**
     * Milliseconds between the last two frames, capped at 819.
     */
    static int deltaTime;
    private static long lastFrameTime;
    private static long loopStartTime;
    /**
     * Sum of the capped frame deltas, so it can run slower than wall time after a stall.
     */
    static long gameTime;
    /**
     * The loop runs while this is zero or more; a negative state ends run and destroys the app.
     */
    private static int state;
    private static int previousState;
    /**
     * Return target written by pushState and used by restoreSavedState.
     */
    private static int savedState;
    private static byte stateStep;
    static boolean stateChanged;
    /**
     * Latched into frameEvent at the start of a frame and then cleared, so an event is seen for
     * exactly one frame.
     */
    private static boolean pendingEvent;
    private static boolean frameEvent;
    private static boolean stateChangedLastFrame;
    /**
     * Set by changeState during a frame and moved into stateChangedLastFrame once that frame ends.
     */
    private static boolean stateJustChanged;
    private static int selection;
    private static int[] slotValues;
    private static boolean slotsDirty;
    private static boolean optionsChanged;
    private static boolean[] slotFlags;
    private static int[] slotTimers;
    static byte[] progress;
    private static boolean levelActive;
    static boolean active;
    static int[] counters;
    private static int[] partIds;
    private static int[] partValues;
    private static byte[] partOptionCounts;
    private static int[][] partOptionIds;
    private static byte[][] partOptionPrices;
    private static byte[][][] partOptionStats;
    private static byte[] statWeights;
    private static int[] statBonuses;
    /**
     * One row per car, holding the chosen option index for each of the nine parts; reset zeroes
     * every entry.
     */
    private static byte[][] carParts;
    private static boolean firstReset;
    private static boolean menuOpen;
    private static int bonusCount;
    private static int[] statValues;
    private static byte[][] resultBytes;
    private static int[][] resultValues;
    private static int roundCount;
    private static int roundScore;
    static int cursor;
    static int offsetX;
    static int offsetY;
    static SpriteSheet[] sprites;
    /**
     * 20480-int scratch buffer, also published as SpriteSheet.sharedPixels; sprite decoding and
     * scaled drawing both write into it, so a scaled sprite must fit in 20480 pixels.
     */
    private static int[] pixelBuffer;
    /**
     * Per cached sprite: width, height, x offset and y offset, stored as signed bytes.
     */
    private static byte[][] spriteInfo;
    private static int[][] spritePixels;
    private static int fadeValue;
    private static int titleTextId;
    private static Graphics titleGraphics;
    /**
     * Counts down from 2 in stepFade; at a negative value stepFade does nothing.
     */
    private static int titleStep;
    private static SpriteSheet[] fonts;
    private static int eventCount;
    private static boolean eventPending;
    private static int comboCount;
    private static int comboTimer;
    static int activeIndex;
    static int[] values;
    static boolean enabled;
    static Racer playerRacer;
    static Racer rivalRacer;
    private static int entryCount;
    private static boolean entryDone;
    private static boolean restartSound;
    /**
     * Null whenever no text entry is active; releaseTextInput drops it along with textState.
     */
    private static StringBuffer textBuffer;
    // [0] max length, [1] mode, [2] pending char, [3] pending start time, [4] pending age,
    // [5] last key, [6] char index on key, [7]/[8] highlighted cell, [9] keyboard y
    private static int[] textState;
    /**
     * Characters cycled by multi-tap, indexed by digit key minus one.
     */
    private static char[][] keyChars;
    private static String[][] letterLayout;
    private static String[][] digitLayout;
    /**
     * Points at digitLayout in mode 1 and letterLayout otherwise; null cells are gaps that widen
     * the key to their left.
     */
    private static String[][] keyboardLayout;
    private static int[] maxStats;
    /**
     * Interval timer: [0] last loop time in ms, [1] accumulated ms, [2] tick count, [3] tick
     * limit; it only runs while [3] is positive.
     */
    private static int[] timer;
    private static String enteredName;
    private static byte[] rawData;
    private static int totalMoney;
    private static int totalPoints;
    private static int lastKeyCode;
    private static boolean pointerDown;
    private static boolean pointerDragging;
    /**
     * Dropped on every state change.
     */
    private static int[] stateCache;

    /**
     * Runs on the game thread until state turns negative, then destroys the MIDlet.
     */
    public final void run() {
        try {
            setCommandListener(null);
            running = true;
            // The loop is left only when state becomes negative or an exception escapes the outer
            // try.
            for (; state >= 0; ) {
                // Skip game loop logic when paused
                if (paused) {
                    try {
                        Thread.sleep(50L);
                    } catch (Exception localException) {
                    }
                } else {
                    // Deferred sound restart in states 15 to 17
                    if ((restartSound) && ((state == 15) || (state == 16) || (state == 17))) {
                        MathUtil.stopSound(0);
                        MathUtil.playSound(0, 0, 1);
                        restartSound = false;
                    }

                    // Long stall since the last loop: cycle the notify handlers
                    if ((System.currentTimeMillis() - lastLoopTime > 1500L) &&
                            (lastLoopTime != -1L) &&
                            (((state >= 15) && (state <= 39)) || ((state >= 42) && (state <= 51)))) {
                        hideNotify();
                        showNotify();
                    }
                    lastLoopTime = System.currentTimeMillis();

                    if (!paused) {
                        // Advance the interval timer
                        int now = (int) System.currentTimeMillis();
                        // The int cast can wrap, so a negative elapsed time, or one above a second
                        // after a stall, is dropped instead of being added.
                        int elapsed = now - timer[0];
                        timer[0] = now;
                        if ((elapsed >= 0) && (elapsed <= 1000)) {
                            int accumulated = timer[1];
                            // Once [1] reaches 1000 it is not reset until the count reaches the
                            // limit, so the ticks after the first come on consecutive frames.
                            // Example with limit 3: after about a second the count goes 1, 2, 3 on
                            // three frames, and at 3 the accumulator is cleared. The count only
                            // wraps to 0 when it goes past the limit.
                            if (timer[3] > 0) {
                                if (accumulated >= 1000) {
                                    timer[2] += 1;
                                    if (timer[2] >= timer[3]) {
                                        if (timer[2] > timer[3]) {
                                            timer[2] = 0;
                                        }
                                        timer[1] = 0;
                                    }
                                } else {
                                    timer[1] = accumulated + elapsed;
                                }
                            }
                        }

                        loopStartTime = System.currentTimeMillis();
                        Graphics localGraphics = getGraphics();
                        GameScreen localThis = this;
                        if (running) {
                            // Events raised during the previous frame become visible to this frame
                            // only.
                            frameEvent = pendingEvent;
                            pendingEvent = false;

                            deltaTime = (int) ((currentTime = System.currentTimeMillis()) - lastFrameTime);
                            lastFrameTime = currentTime;
                            // Cap the frame delta
                            if (deltaTime > 819) {
                                deltaTime = 819;
                            }
                            gameTime += deltaTime;
                            frameCount += 1;
                            // An exception from updateFrame is dropped, so key aging, input
                            // handling and the flush still happen for this frame.
                            try {
                                gfx = localGraphics;
                                updateFrame();
                            } catch (Exception localException1) {
                            }
                            System.currentTimeMillis();
                            // Resets the font after updateFrame so each frame starts from the same
                            // text state.
                            Font localFont = Font.getFont(0, 0, 8);
                            gfx.setFont(localFont);
                            // Trigger GC when low on memory
                            if (Runtime.getRuntime().freeMemory() < 50000L) {
                                System.gc();
                            }
                            // Snapshot first, then age. A positive value counts frames held and
                            // stops at 126; a negative value means released and is seen by one
                            // frame before it becomes 0. Example: a press writes 1, the next
                            // frames see 1, 2, 3 while the buffer runs ahead, and a release stores
                            // -n, which the next frame sees as a release. The soft keys 18 and 19
                            // are turned negative right after their first frame, so they always
                            // read as a single press-and-release.
                            for (int key = 0; key < 20; key++) {
                                keys[key] = keyBuffer[key];
                                if (keyBuffer[key] != 0) {
                                    if (keyBuffer[key] < 0) {
                                        keyBuffer[key] = 0;
                                    } else if (keyBuffer[key] < 126) {
                                        keyBuffer[key] = ((byte) (keyBuffer[key] + 1));
                                        // Soft keys count as released after one frame
                                        if (key >= 18) {
                                            keyBuffer[key] = ((byte) -keyBuffer[key]);
                                        }
                                    }
                                }
                            }
                            // Runs after the snapshot so handleInput sees the same key states that
                            // updateFrame will see next frame.
                            localThis.handleInput();
                            try {
                                // The fixed 30 ms sleep limits the frame rate and gives the key
                                // callbacks time to run.
                                Thread.sleep(30L);
                            } catch (Exception localException2) {
                            }
                            stateChangedLastFrame = stateJustChanged;
                            stateJustChanged = false;
                        }
                        flushTime = System.currentTimeMillis();

                        // Pushes the off-screen buffer drawn this iteration to the display.
                        flushGraphics();
                    }
                }
            }
        } catch (Exception localException3) {
            localException3.printStackTrace();
        }
        // Reached both after a normal exit and after an exception stopped the loop.
        GloftASP4.midlet.destroyApp(true);
    }

    /**
     * Only one key is treated as held at a time. A repeated press of an already-held action is
     * ignored, and every other held key is marked released. Unmapped codes land on action 0.
     */
    protected final void keyPressed(int keyCode) {
        lastKeyCode = keyCode;
        byte action = keyToAction(keyCode);
        if (keyBuffer[action] > 0) {
            return;
        }
        // Release any other key still held
        for (int i = 0; i < 20; i++) {
            if ((keyBuffer[i] > 0) && (action != i)) {
                keyBuffer[i] = ((byte) -keyBuffer[i]);
            }
        }
        keyBuffer[action] = 1;
    }

    protected final void keyRepeated(int keyCode) {
    }

    /**
     * Negating keeps the held-frame count as the magnitude; releasing a key that is not held
     * changes nothing.
     */
    protected final void keyReleased(int keyCode) {
        byte action = keyToAction(keyCode);
        if (keyBuffer[action] > 0) {
            keyBuffer[action] = ((byte) -keyBuffer[action]);
        }
    }

    /**
     * Digit codes '0' to '9' map to 1 to 10, '*' to 16 and '#' to 17. Negative codes -1 to -5 map
     * to 11 to 15, and -6 and -7 to 18 and 19, which the loop treats as soft keys. Any other code
     * gives 0.
     */
    private static byte keyToAction(int keyCode) {
        switch (keyCode) {
            case -1:
                return 11;
            case -2:
                return 12;
            case -3:
                return 13;
            case -4:
                return 14;
            case -5:
                return 15;
            case -6:
                return 18;
            case -7:
                return 19;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 3;
            case 51:
                return 4;
            case 52:
                return 5;
            case 53:
                return 6;
            case 54:
                return 7;
            case 55:
                return 8;
            case 56:
                return 9;
            case 57:
                return 10;
            case 42:
                return 16;
            case 35:
                return 17;
        }
        return 0;
    }

    private static void clearKeyStates() {
        for (int i = 0; i < 20; i++) {
            keys[i] = 0;
            keyBuffer[i] = 0;
        }
    }

    /**
     * Returns true only if some action from 1 to 19 was released during this frame (a negative
     * snapshot value); action 0 is not checked.
     */
    private static boolean isAnyKeyHeld() {
        for (int i = 1; i < 20; i++) {
            if (keys[i] < 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Entering state 12 or 40 clears the combo counters. Every change also resets stateStep to 0
     * and drops stateCache, so per-state work starts fresh.
     */
    private static void changeState(int newState) {
        previousState = state;
        state = newState;
        stateStep = 0;
        stateChanged = true;
        stateJustChanged = true;
        if ((state == 12) || (state == 40)) {
            comboTimer = 0;
            comboCount = 0;
        }
        stateCache = null;
    }

    /**
     * savedState is written after changeState, so the state being left is in previousState and the
     * given return state is in savedState.
     */
    static void pushState(int newState, int returnState) {
        changeState(newState);
        savedState = returnState;
    }

    private static void restoreSavedState() {
        changeState(savedState);
    }

    private static void restorePreviousState() {
        changeState(previousState);
    }

    /**
     * Allocates every table before reset, which writes into progress and carParts. carCount must
     * already be set, because it sizes carParts.
     */
    private static void initGame3() {
        Racer.fuelTable = null;
        eventCount = 0;
        eventPending = false;
        levelActive = false;
        active = true;
        sprites = new SpriteSheet[52];
        fonts = new SpriteSheet[4];
        SpriteSheet.sharedPixels = pixelBuffer = new int[20480];
        progress = new byte[6];
        carParts = new byte[carCount][9];
        counters = new int[22];
        slotValues = new int[10];
        slotFlags = new boolean[10];
        slotTimers = new int[10];
        slotsDirty = true;
        statValues = new int[5];
        statBonuses = new int[5];
        selection = -1;
        PicFont.setFlag(1, true);
        PicFont.instance.load("/pf24");
        MathUtil.initSound(9, 70);
        optionsChanged = false;
        menuOpen = false;
        resultBytes = new byte[6][5];
        resultValues = new int[6][5];
        reset();
    }

    /**
     * progress is written after updateLevelProgress, so these defaults take effect whatever that
     * call set: entry 0 starts at 1, entry 4 at -1 and the rest at 0.
     */
    private static void reset() {
        roundCount = 0;
        totalMoney = 0;
        totalPoints = 0;
        roundScore = 0;
        bonusCount = 0;
        updateLevelProgress();
        progress[4] = -1;
        progress[1] = 0;
        progress[2] = 0;
        progress[0] = 1;
        progress[3] = 0;
        progress[5] = 0;
        for (int car = 0; car < carCount; car++) {
            for (int part = 0; part < 9; part++) {
                carParts[car][part] = 0;
            }
        }
        firstReset = true;
        entryCount = 0;
        entryDone = false;
        enteredName = null;
    }

    /**
     * Mode 2 is single-character entry. The buffer starts with one char taken from the freshly
     * zeroed textState[2], so it is a 0 char, and the limit is -1 (unlimited) because commits
     * overwrite position 0. In other modes the given text is copied and maxLength is the limit.
     */
    private static void initTextInput(String text, int maxLength, int mode) {
        textBuffer = new StringBuffer();
        textState = new int[10];
        if (mode != 2) {
            if (maxLength > 0) {
                textBuffer.ensureCapacity(maxLength);
            }
            if (text != null) {
                textBuffer.append(text);
            }
            textState[0] = maxLength;
        } else {
            textBuffer.append((char) textState[2]);
            textState[0] = -1;
        }

        if ((mode < 1) && (mode >= 3)) {
            mode = 0;
        }
        textState[1] = mode;

        // -1 means no multi-tap key has been used yet and no keyboard cell is highlighted.
        textState[5] = -1;
        textState[7] = -1;
        textState[8] = -1;

        // Mode 1 uses the digit layout and every other mode the letter layout.
        keyboardLayout = (textState[1] == 1 ? digitLayout : letterLayout);
    }

    private static void releaseTextInput() {
        textBuffer = null;
        textState = null;
    }

    /**
     * A nonzero char is refused once the buffer holds maxLength chars. Zero always goes through,
     * which clears the pending char.
     */
    private static void setPendingChar(int pendingChar) {
        if (pendingChar != 0) {
            int length = textBuffer.length();
            int maxLength = textState[0];
            if ((maxLength >= 0) && (length >= maxLength)) {
                return;
            }
        }
        textState[2] = pendingChar;
    }

    /**
     * Moves the pending char into the buffer: it replaces the single char in mode 2 and is
     * appended otherwise.
     */
    private static void commitPendingChar() {
        char c = (char) textState[2];
        if (c == 0) {
            return;
        }
        if (textState[1] == 2) {
            textBuffer.setCharAt(0, c);
        } else {
            textBuffer.append(c);
        }
        textState[2] = 0;
    }

    private static void deleteLastChar() {
        int length = textBuffer.length();
        if (length > 0) {
            textBuffer.setLength(length - 1);
        }
    }

    // Multi-tap text entry from the number keys
    private static boolean updateTextInput() {
        boolean changed = false;

        int digit = -1;
        for (int i = 0; i < 10; i++) {
            if (keys[(i + 1)] < 0) {
                digit = i;
                break;
            }
        }
        int length = textBuffer.length();
        int mode = textState[1];
        // A pending char more than 1000 ms old is committed; otherwise its age is kept in
        // textState[4]. Either way it counts toward the length.
        if (textState[2] != 0) {
            int startTime = textState[3];
            int now = (int) System.currentTimeMillis();
            if (now - startTime > 1000) {
                commitPendingChar();
            } else {
                textState[4] = (now - startTime);
            }
            length++;
        }

        // Read after the timeout commit, so a char committed just now no longer counts as pending.
        boolean hasPending = textState[2] != 0;
        boolean hasRoom = (textState[0] < 0) || (length < textState[0]);

        if (digit != -1) {
            if (mode == 1) {
                // Mode 1 appends digits directly; example: the '7' key is action 8, so digit 7 and
                // char '7'.
                char c = (char) (48 + (char) digit);
                if (hasRoom) {
                    textBuffer.append(c);
                    changed = true;
                }
            } else {
                // Key 0 does nothing in multi-tap; keys 1 to 9 index keyChars 0 to 8.
                if (digit > 0) {
                    digit--;
                    // Pressing the same key again while its char is pending cycles it; example:
                    // with three chars the index goes 0, 1, 2, 0.
                    if ((digit == textState[5]) && hasPending) {
                        textState[6] += 1;
                        textState[6] %= keyChars[digit].length;
                        changed = true;
                    } else if (hasRoom) {
                        // Pressing a different key commits the old pending char first, then starts
                        // at that key's first char.
                        if (digit != textState[5]) {
                            commitPendingChar();
                        }
                        textState[5] = digit;
                        textState[6] = 0;
                        changed = true;
                    }
                    if (changed) {
                        if (!hasPending) {
                            textState[3] = ((int) System.currentTimeMillis());
                        } else {
                            // Adding the age moves the start time up to now, so each cycle
                            // restarts the 1000 ms window.
                            textState[3] += textState[4];
                        }
                        textState[2] =
                                keyChars[textState[5]][textState[6]];
                        textState[4] = 0;
                    }
                }
            }
        } else {
            // Action 13 deletes: it drops the pending char if one exists and otherwise removes the
            // last buffered char. Mode 2 ignores it.
            if (mode != 2) {
                if (keys[13] < 0) {
                    if (textState[2] == 0) {
                        deleteLastChar();
                    }
                    textState[2] = 0;
                    changed = true;
                }
            }
        }
        return changed;
    }

    // Draws the on-screen keyboard right to left; empty cells widen the next key
    private static void drawKeyboard(int y, int font) {
        int lines = keyboardLayout.length;
        int cols = keyboardLayout[0].length;
        int keyW = 20;
        int spacing = 2;
        int lineW = cols * (keyW + spacing) - spacing;
        int startX = (240 - lineW >> 1) + lineW - keyW;
        int x = startX;
        int curY = y;
        int usedW = keyW;
        int highlightH = 24;
        // Stores the keyboard top so handleMenuPointer can hit-test against the same place.
        textState[9] = y;
        for (int row = 0; row < lines; row++) {
            for (int col = cols - 1; col >= 0; col--) {
                if (keyboardLayout[row][col] != null) {
                    if ((textState[7] == row) && (textState[8] == col)) {
                        gfx.setColor(1585208);
                        gfx.fillRect(x, curY, usedW, highlightH);

                        fonts[font].setPalette(1);
                    } else {
                        fonts[font].setPalette(0);
                    }
                    gfx.setColor(0xffffff);
                    gfx.drawRect(x, curY, usedW - 1, highlightH - 1);
                    drawTextLine(keyboardLayout[row][col], font, x + (usedW >> 1), curY + (highlightH >> 1), 0x3);
                    usedW = 0;
                } else {
                    usedW += spacing;
                }
                x -= keyW + spacing;
                usedW += keyW;
            }

            x = startX;
            usedW = keyW;
            curY += highlightH + spacing;
        }
    }

    /**
     * Repeats drawKeyboard's layout walk exactly, so both must change together. The first cell
     * under the pointer is highlighted and its first char set pending, and the "<-" cell clears
     * the pending char instead. When the pointer is not dragging, a hit commits the char or
     * deletes, then drops the highlight. Returns true on a hit and clears the pointer.
     */
    private static boolean handleMenuPointer() {
        int y = textState[9];
        int rows = keyboardLayout.length;
        int cols = keyboardLayout[0].length;
        int keyW = 20;
        int spacing = 2;
        int lineW = cols * (keyW + spacing) - spacing;
        int startX = (240 - lineW >> 1) + lineW - keyW;
        int x = startX;
        int curY = y;
        int usedW = keyW;
        int highlightH = 24;
        for (int row = 0; row < rows; row++) {
            for (int col = cols - 1; col >= 0; col--) {
                String str;
                if ((str = keyboardLayout[row][col]) == null) {
                    usedW += spacing;
                } else {
                    if (isPointInRect(x, curY, usedW, highlightH)) {
                        textState[7] = row;
                        textState[8] = col;
                        if (str != "<-") {
                            char c = str.charAt(0x0);
                            setPendingChar(c);

                            textState[4] = 0;
                        } else {
                            setPendingChar(0);
                        }
                        if (!pointerDragging) {
                            textState[7] = -1;
                            textState[8] = -1;
                            if (str == "<-") {
                                deleteLastChar();
                            } else {
                                commitPendingChar();
                            }
                        }
                        clearPointer();
                        return true;
                    }
                    usedW = 0;
                }
                x -= keyW + spacing;
                usedW += keyW;
            }
            x = startX;
            usedW = keyW;
            curY += highlightH + spacing;
        }
        // A pointer that is up and over no key drops the highlight and the pending char.
        if (!pointerDown) {
            textState[7] = -1;
            textState[8] = -1;
            setPendingChar(0);
        }
        return false;
    }

    /**
     * Starts the three-step sequence in stepFade; titleGraphics must be set before stepFade runs.
     */
    static void beginFade(int target) {
        fadeValue = 0;
        titleStep = 2;
        titleTextId = target;
    }

    // One step per call: frame, then title text, then fade value
    private static void stepFade() {
        if (titleStep < 0) {
            return;
        }
        switch (titleStep) {
            case 0:
                fadeValue = 16384;
                break;
            case 1:
                fonts[3].setPalette(0);
                Graphics target = titleGraphics;
                String str = MathUtil.getText(titleTextId);
                if (isPicFontActive()) {
                    selectFont(3);
                    // The point 0x5f, 0xd is the middle of the 191 by 26 frame drawn in step 2.
                    PicFont.instance.glyphData.drawText(target, str, 0x5f, 0xd, 3, false);
                    break;
                }
                fonts[3].drawText(target, str, 0x5f, 0xd, 3, false);
                break;
            case 2:
                titleGraphics.setColor(2244064);
                titleGraphics.fillRect(0, 0, 191, 26);
                titleGraphics.setColor(0xffffff);
                titleGraphics.drawRect(0, 0, 190, 25);
                break;
        }
        titleStep -= 1;
    }

    /**
     * Reads data block 5: four stat weights for stats 1 to 4, then nine parts. Each part has an
     * id, a value, an option count and option 0's id. Options from 1 on carry a packed id and sign
     * mask, a price, stat 0 and a short of four 4-bit stats. Option 0 keeps price and stats at 0,
     * and the count must be at least 1.
     */
    private static void loadLevelData(int index) {
        MathUtil.seek(5);
        statWeights = new byte[5];
        for (int i = 1; i < 5; i++) {
            statWeights[i] = (byte) MathUtil.readByte();
        }
        partIds = new int[9];
        partValues = new int[9];
        partOptionCounts = new byte[9];
        partOptionIds = new int[9][];
        partOptionPrices = new byte[9][];
        partOptionStats = new byte[9][][];
        for (int part = 0; part < 9; part++) {
            partIds[part] = MathUtil.readShort();
            partValues[part] = MathUtil.readByte();
            partOptionCounts[part] = (byte) MathUtil.readByte();
            partOptionIds[part] = new int[partOptionCounts[part]];
            partOptionStats[part] = new byte[partOptionCounts[part]][5];
            partOptionPrices[part] = new byte[partOptionCounts[part]];

            partOptionIds[part][0] = MathUtil.readShort();
            for (int option = 1; option < partOptionCounts[part]; option++) {
                int packed = MathUtil.readShort();
                partOptionIds[part][option] = (packed & 0xFFF);
                partOptionPrices[part][option] = (byte) MathUtil.readByte();
                partOptionStats[part][option][0] = ((byte) MathUtil.readByte());

                // Top four bits mark which stats are negative
                int reverse = packed >> 12;
                int nibbles = MathUtil.readShort();
                for (int stat = 1; stat < 5; stat++) {
                    partOptionStats[part][option][stat] = ((byte) (nibbles >> (stat - 1 << 2) & 0xF));
                    if ((reverse >> stat - 1 & 1) != 0) {
                        partOptionStats[part][option][stat] = ((byte) -partOptionStats[part][option][stat]);
                    }
                }
            }
        }
        // For stats 1 to 4, sums the highest option value per part. Option 0 is all zero, so each
        // part adds at least 0.
        maxStats = new int[5];
        for (int stat = 1; stat < 5; stat++) {
            for (int part = 0; part < 9; part++) {
                byte best = partOptionStats[part][0][stat];
                for (int option = 1; option < partOptionCounts[part]; option++) {
                    if (best < partOptionStats[part][option][stat]) {
                        best = partOptionStats[part][option][stat];
                    }
                }
                maxStats[stat] += best;
            }
        }
    }

    /**
     * Sums each stat over the selected option of all nine parts, then scales it by its weight as a
     * percentage into 12-bit fixed point. Example: sum 5 and weight 20 give 5*20<<12/100 = 4096,
     * which is 1.0. Stat 0 has weight 0, so its total is always 0. selectedIndices must hold valid
     * option indices for nine parts.
     */
    private static void calcStatTotals(int[] useA, byte[] selectedIndices) {
        for (int i = 0; i < 5; i++) {
            useA[i] = 0;
        }

        for (int part = 0; part < 9; part++) {
            for (int stat = 0; stat < 5; stat++) {
                useA[stat] += partOptionStats[part][selectedIndices[part]][stat];
            }
        }
        for (int stat = 0; stat < 5; stat++) {
            useA[stat] = (useA[stat] * statWeights[stat] << 12) / 100;
        }
    }

    /**
     * Returns value*(1 + total/4096), with stat 3 counted inversely. Example: value 1000 and total
     * 2048 give 1500 for most stats but 500 for index 3.
     */
    private static int applyModifier(int value, int index, int[] useA) {
        int totalValue = useA[index];
        if (index == 3) {
            totalValue = -totalValue;
        }
        return value + (value * totalValue >> 12);
    }

    /**
     * Scales the first four speeds by stat 1 and gain by stat 3, so a higher stat 3 lowers gain.
     */
    private static void applyStatBonus(Racer racer, int[] totals) {
        for (int i = 0; i < 4; i++) {
            racer.speeds[i] = applyModifier(
                    racer.speeds[i], 1, totals);
        }
        racer.gain = applyModifier(racer.gain, 3, totals);
    }

    /**
     * Decodes a sprite frame into a cached ARGB image.
     */
    private static void decodeSprite(int slot, int spriteId, int frame) {
        SpriteSheet ss = sprites[spriteId];
        int[] bounds = new int[4];
        // Bounds come back as left, top, right and bottom relative to the frame origin; the
        // offsets are kept so drawing can restore the origin.
        ss.computeBounds(bounds, frame, 0, 0, 0);
        int x = bounds[0];
        int y = bounds[1];
        int w = bounds[2] - bounds[0];
        int h = bounds[3] - bounds[1];

        // Collects before allocating the full w by h image, which can be large.
        System.gc();
        int[] image = new int[w * h];
        byte count = ss.frameCount[frame];
        // Each module entry takes four bytes (index, x, y, flags), so the frame's start index is
        // multiplied by 4.
        int offset = ss.frameStart[frame] << 2;
        for (int module = 0; module < count; module++) {
            byte idx = ss.packed[(offset++)];
            int destX = ss.packed[(offset++)] - x;
            int destY = ss.packed[(offset++)] - y;
            byte flags = ss.packed[(offset++)];

            byte subFrameWidth = ss.widths[idx];
            byte subFrameHeight = ss.heights[idx];

            boolean flipH = (flags & 0x1) != 0;
            boolean flipV = (flags & 0x2) != 0;
            // Each module's pixels are first placed at the start of pixelBuffer, either by the
            // remap or by copying its palette-set image.
            if (ss.source != null) {
                ss.applyRemap(idx, 0);
            } else if ((ss.paletteSets != null) && (ss.paletteSets[ss.palette] != null) && (ss.paletteSets[ss.palette][idx] != null)) {
                blitRegion(ss.paletteSets[ss.palette][idx], pixelBuffer, 0, subFrameWidth, 0, 0, subFrameWidth, subFrameHeight);
            }
            int srcIdx = 0;
            int row;
            int lineEnd;
            int lineStep;
            // For a vertical flip the rows are written bottom-up while the source is still read
            // top-down.
            if (flipV) {
                row = subFrameHeight - 1;
                lineEnd = -1;
                lineStep = -1;
            } else {
                row = 0;
                lineEnd = subFrameHeight;
                lineStep = 1;
            }
            for (; row != lineEnd; row += lineStep) {
                int dest = (destY + row) * w + destX;
                if (!flipH) {
                    for (int col = 0; col < subFrameWidth; col++) {
                        // Copy only non-transparent pixels
                        if ((pixelBuffer[srcIdx] & 0xFF000000) != 0) {
                            image[dest] = pixelBuffer[srcIdx];
                        }
                        srcIdx++;
                        dest++;
                    }
                } else {
                    // Jumps to the row's last source pixel, reads it backwards, then the srcIdx++
                    // after the loop moves to the next row, for a net advance of one width.
                    srcIdx += subFrameWidth - 1;
                    for (int col = 0; col < subFrameWidth; col++) {
                        if ((pixelBuffer[srcIdx - col] & 0xFF000000) != 0) {
                            image[dest] = pixelBuffer[srcIdx - col];
                        }
                        dest++;
                    }
                    srcIdx++;
                }
            }
        }
        // The sizes and offsets are stored as signed bytes, so they must lie in -128 to 127 to
        // read back correctly in drawScaledSprite.
        spritePixels[slot] = image;
        spriteInfo[slot] = new byte[4];
        spriteInfo[slot][0] = ((byte) w);
        spriteInfo[slot][1] = ((byte) h);
        spriteInfo[slot][2] = ((byte) x);
        spriteInfo[slot][3] = ((byte) y);
    }

    /**
     * Draws a cached sprite scaled by a 12-bit fixed-point factor, optionally flipped.
     */
    static void drawScaledSprite(int spriteId, int scale, int destX, int destY, int flags) {
        int[] scaledPixels = spritePixels[spriteId];
        // Scale is capped at 8192 (2.0); example: a 40 px wide sprite at 6144 becomes 60 px. The
        // output w times h must fit in the 20480-int pixelBuffer.
        if (scale > 8192) {
            scale = 8192;
        }
        byte srcW = spriteInfo[spriteId][0];
        byte srcH = spriteInfo[spriteId][1];
        byte offX = spriteInfo[spriteId][2];
        byte offY = spriteInfo[spriteId][3];
        int dstW = srcW * scale >> 12;
        int dstH = srcH * scale >> 12;
        int dstOffX = offX * scale >> 12;
        int dstOffY = offY * scale >> 12;
        // A clear flag bit means normal direction; a set bit starts at the far end and steps
        // backwards to mirror that axis.
        boolean copyFlipH = (flags & 0x1) == 0;
        boolean copyFlipV = (flags & 0x2) == 0;
        int srcIdx = copyFlipH ? 0 : dstW - 1;
        int copyY = copyFlipV ? 0 : dstH - 1;
        int srcStepX = copyFlipH ? 1 : -1;
        int srcStepY = copyFlipV ? 1 : -1;
        int srcY = copyY;
        for (int destY2 = 0; destY2 < dstH; destY2++) {
            int destIdx = srcIdx;
            for (int destX2 = 0; destX2 < dstW; destX2++) {
                // Nearest-neighbour sampling from the centre outwards: the distance from the
                // output centre is divided by the scale and added to the source centre, then
                // clamped into the sprite.
                int calcX = (destX2 - (dstW >> 1) << 12) / scale + (srcW >> 1);
                int calcY = (destY2 - (dstH >> 1) << 12) / scale + (srcH >> 1);
                if (calcX < 0) {
                    calcX = 0;
                }
                if (calcX >= srcW) {
                    calcX = srcW - 1;
                }
                if (calcY < 0) {
                    calcY = 0;
                }
                if (calcY >= srcH) {
                    calcY = srcH - 1;
                }
                pixelBuffer[(destIdx + srcY * dstW)] = scaledPixels[(calcX + calcY * srcW)];
                destIdx += srcStepX;
            }
            srcY += srcStepY;
        }
        // The cached offsets are scaled too, so the sprite's anchor stays at the same relative
        // point at any size.
        destX += dstOffX;
        destY += dstOffY;
        try {
            // Draws with alpha processing on, so transparent pixels show what is below; any
            // exception from the draw is dropped.
            gfx.drawRGB(pixelBuffer, 0, dstW, destX, destY, dstW, dstH, true);
        } catch (Exception localException) {
        }
    }

    /**
     * Sets the alpha of every non-transparent pixel of a cached sprite.
     */
    private static void setSpriteAlpha(int spriteId, int alpha) {
        int[] pixels = spritePixels[spriteId];
        int length = pixels.length;
        // Only the low 8 bits are used. Fully transparent pixels are left alone to keep the shape,
        // so setting alpha 0 cannot be undone by a later call.
        alpha &= 255;
        for (int i = length - 1; i >= 0; i--) {
            if ((pixels[i] & 0xFF000000) != 0) {
                pixels[i] = (pixels[i] & 0xFFFFFF | alpha << 24);
            }
        }
    }

}
