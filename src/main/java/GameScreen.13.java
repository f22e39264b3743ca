/*
 * A GameCanvas whose state is all static: it draws a seven-row options menu, turns touch input
 * into synthetic key presses for each scene, and folds round results into experience, level and
 * score progress. Pointer callbacks only record positions. handleInput reads those positions once
 * per frame, hit-tests them against the current scene's layout and clears them, so each tap acts
 * once. Rewards flow in order: updateExperience raises checksum, updateLevelProgress and
 * advanceLevelAnimation turn it into a level and a 0..240 bar, and newly met thresholds are pushed
 * into queueEvent's fixed slots for later display. The cursors and cursorChanged arrays are shared
 * by the menu, the touch handlers and the redraw code.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    /**
     * Only the length of this array is read here: it gives the four rows hit-tested in scene 18.
     */
    private static int[] menuItemCodes = {29, 37, 42, 43};
    /**
     * Text ids for the seven menu rows, indexed by row number; its length is also the row count
     * passed to handleMenuKeys.
     */
    private static int[] digitKeyCodes = {17, 21, 25, 20, 18, 22, 23};
    static final int[][] levelTable;
    /**
     * While true, scenes 27 and 30 ignore taps on their rows.
     */
    private static boolean detailOpen;

    static Graphics graphics;
    static byte[] keyStates;
    private static int currentScene;
    static boolean needsRedraw;
    private static boolean menuFlagA;
    private static boolean menuFlagB;
    private static boolean debugFlag;
    private static int langIndex;
    /**
     * Selection indices per list; updateMenu keeps the current row in slot 0 and the row drawn
     * last frame in slot 1, while other scenes write the slot picked by activeCursorIndex.
     */
    private static int[] cursors;
    private static int listScrollOffset;
    private static boolean selectionActive;
    /**
     * Dirty flags parallel to cursors: touch handlers set them when a selection moves, and redraw
     * code clears them after repainting.
     */
    private static boolean[] cursorChanged;
    private static int activeCursorIndex;
    static byte[] stateBytes;
    static int gameMode;
    static boolean running;

    private static boolean compactLayout;
    private static byte[][][] animData;
    private static int[][] cellFlags2;
    private static int[][][] frameRects;
    private static boolean useMetric;
    private static boolean menuDirty;
    private static int currentLevel;
    private static int animPhase;
    private static int bestScore2;
    private static int bonusTicks;
    private static int cursorDir;
    private static boolean cursorVisible;
    private static boolean cursorBlink;
    static int bonus2;
    static int renderFlags;
    static SpriteSheet[] sprites;
    private static SpriteSheet[] hudSprites;
    static int dirX;
    static int baseX;
    static int baseY;
    static int displayMode;
    static int cameraY;
    static int cameraZ;
    static int activeLayerCount;
    static int fieldJ;
    static int elapsed;
    static int[] rowOffsets;
    static int[] colOffsets;
    static int[] bossHp;
    static int[] distanceSteps;
    static Racer player;
    static Racer rival;
    static boolean busy;
    static int maxSpeed;
    static Racer bossEntity;
    static int bossPhase;
    static Racer audioPlayer;
    static Racer ally;
    static Racer boss;
    static Racer[] audioTracks;
    static int currentSlot2;
    static int bestScore;
    static long startTime;

    private static boolean bonusMode;
    private static String[][] gridLabels;
    private static int cursorRow;
    private static int cursorCol;

    /**
     * Cumulative experience bounds: level i covers thresholds[i-1] <= exp < thresholds[i], and
     * thresholds[29] is both the cap on checksum and the start of level 30.
     */
    private static int[] thresholds;
    private static int[] comboSteps;
    private static int[][] baseGainTable;
    private static int[][] baseBonusTable;
    private static int[][] altGainTable;
    private static int[][] altBonusTable;
    private static int[][] gainThresholds;
    /**
     * Unlock state per cell: 0 locked, 1 unlocked; a cell flips once checksum reaches
     * gainThresholds at the same position.
     */
    private static byte[][] grid;
    private static byte[] flags;
    private static byte[] gameFlags;
    private static byte[][] achievementFlags;
    /**
     * Event queue: one row per event type 0..4, each with ten slots, where -1 marks a free slot;
     * created lazily by queueEvent.
     */
    private static int[][] cache;
    /**
     * Accumulated experience, never raised above thresholds[29] by updateExperience.
     */
    private static int checksum;
    private static int bonusValue;
    /**
     * Experience inside the current level that matches the animated bar width, recomputed each
     * animation frame.
     */
    private static int achievementCount;
    /**
     * Bar width in pixels, 0..240, for progress through the current level.
     */
    private static int achievementDone;
    private static int[][] achievementRules;
    private static int fadeOffset;
    /**
     * Tap position consumed by handleInput; -1 means no pending tap.
     */
    private static int pointerX;
    private static int pointerY;
    /**
     * Last press or drag position; unlike pointerX/pointerY it is not cleared each frame.
     */
    private static int pressX;
    private static int pressY;
    /**
     * Diameter of the touch ripple drawn in scene 47: it grows by 5 per frame while held and
     * shrinks by 5 after release.
     */
    private static int frameDelay;
    private static int colorMask;
    private static int colorBase;
    private static boolean flashOn;
    /**
     * False from press until release, so it is true whenever no finger is down.
     */
    private static boolean canCancelKeyboard;
    /**
     * Set by any drag and cleared by the next press or release; while set, fireKey sends nothing,
     * so dragging moves selections without activating them.
     */
    private static boolean fastMode;
    private static int pulseA;
    private static int pulseB;
    private static int pulseC;
    /**
     * List hit region stored by setScrollRegion as {cursor slot, row count, x, top y, width, row
     * height}; when non-null, handleInput tests it every frame.
     */
    private static int[] cachedLines;
    private static int pulseIndex;
    static ServerSession configStore;
    private static int hudMode;
    private static String[] countryNames;

    /**
     * Runs one frame of the menu. It repaints everything when needsRedraw is set, otherwise only
     * the rows whose highlight moved. It then polls the toggles on rows 2 and 3 and maps a
     * confirmed row to a scene change.
     */
    private static void updateMenu() {
        if (needsRedraw) {
            // Any of these flags sends the selection back to row 0 on a full redraw, and clears
            // the previous row too so no stale highlight is repainted.
            if (menuFlagA || menuFlagB || debugFlag) {
                cursors[1] = 0;
                cursors[0] = 0;
            }
            cursorChanged[0] = true;
        }
        if (needsRedraw) {
            if (menuFlagA || menuFlagB) {
                resetView();
                prepareView();
            }
            // The full redraw works on the whole 240x400 area; the rows below start under the
            // height returned by drawDialog and are 26 px apart.
            setClipRect(0, 0, 240, 400);
            hudSprites[0].setPalette(1);
            int menuY = drawDialog(7, 0, 2, 1);
            menuY += 10 + 13;
            hudSprites[3].setPalette(0);
            drawTextPlain(16, 3, 240 - 2 * 60, menuY, 3);
            menuY += 13 + 13;
            for (int i = 0; i < 7; i++, menuY += 26) {
                drawMenuItem(menuY, i);
            }
            needsRedraw = false;
            cursorChanged[0] = false;
        } else if (cursorChanged[0]) {
            // Partial path: it wipes the highlight column (x 0..50, y 86..314), then redraws the
            // current row and, if different, the previous one. Row n sits at y = 135 + 26n, so row
            // 2 is drawn at 187.
            graphics.setColor(0);
            graphics.fillRect(0, 81 + 5, 104 - 54, 228);
            // A toggled row changes its label text, so its text area is cleared first, starting 13
            // px above the row's y; otherwise the old and new labels would overlap.
            if (cursorChanged[1]) {
                graphics.fillRect(70, 122 + cursors[0] * 26, 170, 26);
            }
            drawMenuItem(135 + cursors[0] * 26, cursors[0]);
            if (cursors[0] != cursors[1]) {
                drawMenuItem(135 + cursors[1] * 26, cursors[1]);
            }
            cursorChanged[0] = false;
        }
        // While row 2 or 3 is highlighted, handleSoftKey is polled every frame and its result
        // decides whether the row is repainted next frame.
        if (cursors[0] == 2) {
            cursorChanged[0] = handleSoftKey(0);
        } else if (cursors[0] == 3) {
            cursorChanged[0] = handleSoftKey(1);
        }
        selectionActive = (cursors[0] != 0);
        // The current row is saved as the previous one before handleMenuKeys can move it, which
        // lets next frame's partial redraw erase the old highlight.
        cursors[1] = cursors[0];
        // On a confirmed choice the row picks the next scene: row 0 goes to 42, rows 1, 5 and 6 to
        // 44, row 4 to 46. Rows 2 and 3 only flag their label for repainting.
        if (handleMenuKeys(0, digitKeyCodes.length, 11, 12, true)) {
            switch (cursors[0]) {
                default: {
                    break;
                }
                case 0: {
                    selectionActive = true;
                    changeState(42);
                    break;
                }
                case 6: {
                    changeState(44);
                    break;
                }
                case 5: {
                    changeState(44);
                    break;
                }
                case 4: {
                    changeState(46);
                    break;
                }
                case 1: {
                    changeState(44);
                    break;
                }
                case 2: {
                    cursorChanged[1] = true;
                    break;
                }
                case 3: {
                    cursorChanged[1] = true;
                    break;
                }
            }
        }
        // A negative keyStates[19] leaves for scene 42 whatever row is selected, after any change
        // made above.
        if (keyStates[19] < 0) {
            changeState(42);
        }
    }

    private static void drawMenuItem(int y, int n) {
        // The selected row gets sprite 48 at x 15, 3 px above its text, and hudSprites[0] in mode
        // 1; other rows use mode 0.
        if (cursors[0] == n) {
            sprites[48].drawFrame(graphics, 0, 15, y - 3, 0);
            hudSprites[0].setPalette(1);
        } else {
            hudSprites[0].setPalette(0);
        }
        int code = -1;
        // Rows 2 and 3 append a second text chosen by a flag: row 2 uses id 27 or 26 by menuDirty,
        // row 3 uses 39 or 40 by useMetric. Other rows keep code -1 and draw their label alone.
        switch (n) {
            case 2: {
                code = menuDirty ? 27 : 26;
                break;
            }
            case 3: {
                code = useMetric ? 39 : 40;
                break;
            }
        }
        if (code == -1) {
            drawTextPlain(digitKeyCodes[n], 0, 70, y, 6);
        } else {
            drawTextLine(new StringBuffer().append(MathUtil.getText(digitKeyCodes[n])).append(MathUtil.getText(code)).toString(), 0, 70, y, 6);
        }
    }

    private static void applySoundVolume() {
        // Channel 0 is set to full volume or silence from the same menuDirty flag that picks row
        // 2's label.
        MathUtil.setVolume(0, menuDirty ? 100 : 0);
    }

    // Reads a region into the buffer and spreads its rows out to the wider scan length destX.
    static void shiftImagePixels(Image image, int[] pixels, int offset, int destX, int srcX, int srcY, int width, int height) {
        // getRGB packs the rows tightly with scan length width, so each row must then be moved to
        // its wider position.
        image.getRGB(pixels, 0, width, srcX, srcY, width, height);
        int stride;
        int total;
        // stride is the padding added per row; when destX equals width the packed layout is
        // already final and nothing is moved.
        if ((total = (stride = destX - width) * height) == 0) {
            return;
        }
        // Rows are handled from the bottom up. Row r is written starting at r*width + r*(destX -
        // width) = r*destX, and each cell it reads from is set to 0 afterwards.
        for (int row = height - 1; row >= 0; --row) {
            total -= stride;
            int rowStart = row * width;
            for (int col = 0; col < width; ++col) {
                pixels[rowStart + total + col] = pixels[rowStart + col];
                pixels[rowStart + col] = 0;
            }
        }
    }

    private static void unlockAvailableStages() {
        for (int i = 0; i < gameFlags.length; ++i) {
            // A stage unlocks once currentLevel reaches its required level in stageInfo[i][3]. The
            // flag check means each stage is queued as a type-4 event only once, however often
            // this runs.
            if (gameFlags[i] == 0 && currentLevel >= GameData.stageInfo[i][3]) {
                gameFlags[i] = 1;
                queueEvent(4, i);
                animPhase += 2;
            }
        }
    }

    /**
     * Computes the experience gain for the round from the mode and slot tables, adds 20% when
     * stateBytes[4] is 2, adds the gain to checksum up to the cap, and then unlocks every grid
     * cell whose threshold has now been reached.
     */
    private static void updateExperience() {
        int checksum1 = checksum;
        bonusValue = 0;
        // Nothing is gained once checksum is at the cap; bonusValue stays 0 in that case and in
        // any mode/slot combination below that matches no table.
        if (checksum1 < thresholds[29]) {
            if (gameMode == 5) {
                if (currentSlot2 == 0) {
                    bonusValue = altGainTable[stateBytes[1]][0];
                }
            } else if (gameMode == 4) {
                if (bonusMode) {
                    bonusValue = altBonusTable[stateBytes[1]][0];
                }
            } else if (currentSlot2 < 3) {
                bonusValue = baseGainTable[gameMode][currentSlot2];
            }
            if (stateBytes[4] == 2) {
                // The bonus is an integer fifth: a gain of 37 becomes 37 + 7 = 44.
                bonusValue += bonusValue / 5;
            }
            // Crossing the cap adds one to animPhase and clamps checksum, so the cap is never
            // exceeded.
            if ((checksum += bonusValue) >= thresholds[29]) {
                ++animPhase;
                checksum = thresholds[29];
            }
            int row = 0;
            while (row < grid.length) {
                int col = 0;
                while (col < grid[row].length) {
                    if (checksum >= gainThresholds[row][col] && grid[row][col] == 0) {
                        grid[row][col] = 1;
                        // Type-1 events pack the row into the high 16 bits and
                        // frameRects[row][col][0] into the low bits, e.g. row 2 with value 5 gives
                        // 131077. Unlocking a row's first cell also queues a type-0 event carrying
                        // just the row.
                        queueEvent(1, (row << 16) + frameRects[row][col][0]);
                        if (col == 0) {
                            queueEvent(0, row);
                        }
                    }
                    ++col;
                }
                ++row;
            }
        }
    }

    private static void updateLevelProgress() {
        int previousLevel = currentLevel;
        // cursorBlink is true only when the recomputed level is higher than before.
        cursorBlink = ((currentLevel = findLevelForExp(checksum)) > previousLevel);
        // For the bar maths, level 30 is treated as 29 so that thresholds[level] stays in range.
        // findLevelForExp never returns 0, so level - 1 is at least 0.
        int level = (currentLevel < 30) ? currentLevel : 29;
        // Bar width is 240 * (exp - lower bound) / (level span). For example, bounds 300 and 500
        // with 400 experience give 240 * 100 / 200 = 120 px.
        int progress = achievementDone = 240 * (checksum - thresholds[level - 1]) / (thresholds[level] - thresholds[level - 1]);
        if (currentLevel != 30) {
            // cursorDir becomes the index of the first comboSteps entry above the level. With
            // steps {5,10,20} and level 12 that is 2; at level 30 it is one past the last index.
            for (int i = 0; i < comboSteps.length; ++i) {
                if (currentLevel < comboSteps[i]) {
                    cursorDir = i;
                    break;
                }
            }
        } else {
            cursorDir = comboSteps.length;
        }
        unlockAvailableStages();
    }

    private static int findLevelForExp(int exp) {
        // Returns the smallest i in 1..29 with exp < thresholds[i], or 30 when exp reaches
        // thresholds[29]. thresholds[0] is never compared, so any exp below thresholds[1] gives
        // level 1.
        int level = 30;
        for (int i = 1; i < 30; ++i) {
            if (exp < thresholds[i]) {
                level = i;
                break;
            }
        }
        return level;
    }

    /**
     * Advances the level bar by 4 px per frame and keeps achievementCount in step, scaled back to
     * experience. Returns true once the bar reaches the width that checksum implies, snapping to
     * it exactly.
     */
    private static boolean advanceLevelAnimation() {
        int level = currentLevel < 30 ? currentLevel : 29;
        // The target is computed with the level as it was on entry, before this frame can
        // increment currentLevel.
        int progressTarget = 240 * (checksum - thresholds[level - 1]) / (thresholds[level] - thresholds[level - 1]);
        achievementCount = (achievementDone += 4) * (thresholds[level] - thresholds[level - 1]) / 240;
        // A full bar below level 30 advances the level and raises both flags. The bar restarts at
        // 0 except on reaching 30, where it stays full.
        if (achievementDone >= 240 && currentLevel < 30) {
            ++currentLevel;
            cursorVisible = true;
            if (currentLevel < 30) {
                achievementDone = 0;
            }
            cursorBlink = true;
        }
        // Example: target 120 with the bar at 118 gives 122, which is clamped to 120 and ends the
        // animation.
        if (achievementDone >= progressTarget) {
            achievementDone = progressTarget;
            achievementCount = checksum - thresholds[level - 1];
            return true;
        }
        return false;
    }

    /**
     * Picks this round's score bonus into achievementRules[0][1] with the same mode/slot rules as
     * updateExperience, reading column 1 of the alternate tables. When no rule matches, the
     * previous value is kept and added again.
     */
    private static void updateScoreAchievements() {
        if (gameMode == 5) {
            if (currentSlot2 == 0) {
                achievementRules[0][1] = altGainTable[stateBytes[1]][1];
            }
        } else if (gameMode == 4) {
            if (bonusMode) {
                achievementRules[0][1] = altBonusTable[stateBytes[1]][1];
            }
        } else if (currentSlot2 < 3) {
            achievementRules[0][1] = baseBonusTable[gameMode][currentSlot2];
        }
        bonus2 += achievementRules[0][1];
        // bonus2 accumulates the bonuses, and bestScore2 accumulates bonus2 itself. The sum with
        // bonusTicks is widened to long before the comparisons.
        long basis = (bestScore2 += bonus2) + bonusTicks;
        // Achievement rows start at 2 and columns at 1. Each cell unlocks once when the basis
        // reaches animData[i][j][0] * 10000 (a stored 5 means 50000), and it is queued as a type-3
        // event packed as (i << 16) + j.
        for (int i = 2; i < achievementFlags.length; ++i) {
            for (int j = 1; j < achievementFlags[i].length; ++j) {
                if (basis >= animData[i][j][0] * 10000 && achievementFlags[i][j] == 0) {
                    achievementFlags[i][j] = 1;
                    queueEvent(3, (i << 16) + j);
                    ++animPhase;
                }
            }
        }
    }

    /**
     * counter holds {current, target}. A step of zero or less jumps straight to the target and
     * always returns true. A positive step adds and clamps: {90, 100} with step 15 becomes {100,
     * 100} and returns true.
     */
    private static boolean advanceCounter(int[] counter, int step) {
        if (step <= 0) {
            return (counter[0] = counter[1]) == counter[1];
        }
        if ((counter[0] += step) >= counter[1]) {
            counter[0] = counter[1];
            return true;
        }
        return false;
    }

    /**
     * Appends value to the first free slot of its type's ten slots. When all ten are used the
     * value is dropped without notice, and type must be 0..4.
     */
    private static void queueEvent(int type, int value) {
        if (cache == null) {
            cache = new int[5][];
        }
        if (cache[type] == null) {
            cache[type] = new int[10];
            for (int i = 0; i < cache[type].length; ++i) {
                cache[type][i] = -1;
            }
        }
        for (int i = 0; i < cache[type].length; ++i) {
            if (cache[type][i] == -1) {
                cache[type][i] = value;
                return;
            }
        }
    }

    private void fireKey(int keyCode) {
        if (fastMode) {
            return;
        }
        // A press is always followed by its release, so handlers see one complete key stroke.
        keyPressed(keyCode);
        keyReleased(keyCode);
    }

    protected final void pointerPressed(int x, int y) {
        // Scene 47 acts while the finger is down, so the press position becomes the tap; other
        // scenes act on release, so a press clears any pending tap.
        if (currentScene == 47) {
            pointerX = x;
            pointerY = y;
        } else {
            pointerY = (pointerX = -1);
        }
        // Each press restarts the hold-repeat timer and the ripple state used by scene 56 and
        // scene 47.
        resetTouchTimer();
        pressX = x;
        pressY = y;
        flashOn = true;
        canCancelKeyboard = false;
        fastMode = false;
    }

    protected final void pointerReleased(int x, int y) {
        // Mirrors pointerPressed: scene 47 drops the tap on release, and other scenes get their
        // tap at the release point.
        if (currentScene == 47) {
            pointerX = (pointerY = -1);
        } else {
            pointerX = x;
            pointerY = y;
        }
        // Releases the key code held in fadeOffset, then sets it to -256.
        keyReleased(fadeOffset);
        fadeOffset = -256;
        flashOn = false;
        canCancelKeyboard = true;
        fastMode = false;
    }

    private static void resetTouchTimer() {
        // The timestamp is truncated to int; the differences taken in scene 56 stay correct
        // through wraparound as long as they are below 2^31 ms.
        pulseA = (int) System.currentTimeMillis();
        pulseB = 0;
    }

    private static void restorePointerPosition() {
        // During a drag this restores the last finger position as the tap, because handleInput
        // clears the tap every frame and the list would otherwise lose track of the finger.
        if (fastMode) {
            pointerX = pressX;
            pointerY = pressY;
        }
    }

    protected final void pointerDragged(int x, int y) {
        // In these scenes a drag moves both the tap and the press point so the selection follows
        // the finger; in every scene it sets fastMode, which stops activation.
        if (currentScene == 47 || currentScene == 11 || currentScene == 54 || currentScene == 56 || currentScene == 14 || currentScene == 16 || currentScene == 17 || currentScene == 18 || currentScene == 43 || currentScene == 44 || currentScene == 22 || currentScene == 34 || currentScene == 21 || currentScene == 30 || currentScene == 26 || currentScene == 33 || currentScene == 27) {
            pointerX = x;
            pointerY = y;
            pressX = x;
            pressY = y;
        }
        fastMode = true;
    }

    private void checkSoftKeys(int leftX, int rightX, int y) {
        // Two 35x32 boxes, both with their top at y - 12: the left one ends at leftX and sends -3,
        // the right one starts at rightX and sends -4. With leftX 40 and y 200 the left box spans
        // x 5..40, y 188..220. The left box wins when both match.
        if (isPointInRect(leftX - 35, y - 12, 35, 32)) {
            keyPressed(-3);
            keyReleased(-3);
            return;
        }
        if (isPointInRect(rightX, y - 12, 35, 32)) {
            keyPressed(-4);
            keyReleased(-4);
        }
    }

    private static void clearPointer() {
        pointerY = (pointerX = -1);
    }

    private static boolean isPointInRect(int x, int y, int width, int height) {
        // All edges are inclusive, so a box covers width + 1 by height + 1 pixels. A cleared
        // pointer (-1, -1) is outside every box whose top y is 0 or more.
        return x <= pointerX && pointerX <= x + width && y <= pointerY && pointerY <= y + height;
    }

    private static void setScrollRegion(int start, int count, int pad, int top, int width, int height) {
        if (cachedLines == null) {
            cachedLines = new int[6];
        }
        // The row x is always stored as 0 and the width as 240, whatever pad and width are passed.
        cachedLines[0] = start;
        cachedLines[1] = count;
        cachedLines[2] = 0;
        cachedLines[3] = top;
        cachedLines[4] = 240;
        cachedLines[5] = height;
    }

    private static boolean handleListSelection(int index, int count, int x, int y, int width, int rowHeight) {
        // The whole block is tested first, then each row. On a shared edge the upper row wins:
        // with top 100 and row height 26, y 126 selects row 0. Returns true for any hit, even when
        // the cursor did not move.
        if (isPointInRect(x, y, width, count * rowHeight)) {
            for (int row = 0; row < count; ++row, y += rowHeight) {
                if (isPointInRect(x, y, width, rowHeight)) {
                    if (cursors[index] != row) {
                        cursors[index] = row;
                        cursorChanged[index] = true;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs once per frame: corner boxes send -6 and -7, a registered list region fires -5, then
     * the current scene's own boxes are tested. Finally the tap is cleared so it acts only once.
     */
    private void handleInput() {
        GameScreen self=this;
        if (!fastMode && currentScene != 47 && currentScene != 50) {
            // Both corner boxes are 60x20 at y 380; they are skipped during a drag and in scenes
            // 47 and 50.
            if (isPointInRect(0, 480 - 100, 60, 40 - 20)) {
                self.keyPressed(-6);
                self.keyReleased(-6);
            } else if (isPointInRect(240 - 60, 480 - 100, 60, 40 - 20)) {
                self.keyPressed(-7);
                self.keyReleased(-7);
            }
        }
        if (cachedLines != null && handleListSelection(cachedLines[0], cachedLines[1], cachedLines[2], cachedLines[3], cachedLines[4], cachedLines[5])) {
            fireKey(-5);
        }
        switch (currentScene) {
            default: {
                break;
            }
            case 15: {
                if (isPointInRect(0, 0, 240, 400)) {
                    keyPressed(-5);
                    keyReleased(-5);
                    break;
                }
                break;
            }
            case 37: {
                if (isPointInRect(60, 160 - 65, 4 * 30, 40)) {
                    fireKey(-1);
                    break;
                }
                if (isPointInRect(60, 240 + 90, 4 * 30, 40)) {
                    fireKey(-2);
                    break;
                }
                break;
            }
            case 11: {
                // Nine rows, 30 px tall, centred on y 65 + 30i. A tap opens the "/3" pack for
                // that language and loads its text table 2; any exception is swallowed, which
                // keeps the previous texts.
                for (int i = 0; i < 9; ++i) {
                    if (isPointInRect(0, 65 + i * 30 - 15, 240, 30)) {
                        fireKey(-5);
                        langIndex = i;
                        try {
                            MathUtil.openResource(new StringBuffer().append("/3").append(LocaleTable.localeSuffixes[(langIndex == -1) ? 0 : langIndex]).toString());
                            MathUtil.loadStrings(2);
                        } catch (Exception ex) {}
                    }
                }
                // In this scene a full redraw is requested every frame, even without a tap.
                needsRedraw = true;
                break;
            }
            case 17: {
                // Two 32-px rows at y 134 and 166 choose cursors[1]; its dirty flag is set even
                // when nothing was hit.
                if (isPointInRect(0, 134, 240, 32)) {
                    fireKey(-5);
                    cursors[1] = 0;
                } else if (isPointInRect(0, 166, 240, 32)) {
                    fireKey(-5);
                    cursors[1] = 1;
                }
                cursorChanged[1] = true;
                break;
            }
            case 18: {
                for (int i = 0; i < menuItemCodes.length; ++i) {
                    // One 30-px row per menuItemCodes entry, centred on y 129 + 30i.
                    if (isPointInRect(0, 129 + i * 30 - 15, 240, 30)) {
                        fireKey(-5);
                        cursors[1] = i;
                        cursorChanged[1] = true;
                        break;
                    }
                }
                break;
            }
            case 19: {
                checkSoftKeys(40, 200, 200);
                break;
            }
            case 22: {
                for (int i = 0; i < GameData.modeList.length; ++i) {
                    // One 38-px row per mode, every 40 px from y 148, written into the slot chosen
                    // by activeCursorIndex.
                    if (isPointInRect(0, 160 + i * 40 - 12, 240, 38)) {
                        fireKey(-5);
                        cursors[activeCursorIndex] = i;
                        cursorChanged[activeCursorIndex] = true;
                        break;
                    }
                }
                break;
            }
            case 21: {
                // Labels sit right-aligned in a grid cols * 22 - 2 px wide, centred in 240. Each
                // row is walked from right to left, and every empty cell widens the box of the
                // next label to its left by 22 px. Example: 5 columns give width 108 and a
                // rightmost cell at x 154, with rows 26 px apart from y 185.
                int rows = gridLabels.length;
                int cols = gridLabels[0].length;
                int width = cols * 22 - 2;
                int startX;
                int x = startX = (240 - width >> 1) + width - 20;
                int y = 185;
                int w = 20;
                for (int row = 0; row < rows; ++row) {
                    for (int col = cols - 1; col >= 0; --col) {
                        if (gridLabels[row][col] != null) {
                            if (isPointInRect(x, y, w, 24)) {
                                cursorRow = row;
                                cursorCol = col;
                                // A drag only moves the grid cursor; a plain tap also activates
                                // the cell and clears the tap.
                                if (fastMode) {
                                    return;
                                }
                                fireKey(-5);
                                clearPointer();
                                return;
                            }
                            w = 0;
                        } else {
                            w += 2;
                        }
                        x -= 22;
                        w += 20;
                    }
                    x = startX;
                    w = 20;
                    y += 26;
                }
                break;
            }
            case 34: {
                for (int i = 0; i < 2; ++i) {
                    // Two 32-px rows at y 142 and 174.
                    if (isPointInRect(0, 150 + (i << 5) - 8, 240, 32)) {
                        fireKey(-5);
                        cursors[2] = i;
                        cursorChanged[2] = true;
                        break;
                    }
                }
                break;
            }
            case 25: {
                checkSoftKeys(40 - 3, 200 + 3, 180 - 33);
                // The large area from y 180 calls keyPressed directly rather than fireKey, so it
                // fires even during a drag.
                if (isPointInRect(0, 160 + 20, 240, 135 + 15)) {
                    keyPressed(-5);
                    keyReleased(-5);
                    break;
                }
                break;
            }
            case 31: {
                checkSoftKeys(40 - 3, 200 + 3, 145 - 33);
                break;
            }
            case 29: {
                checkSoftKeys(40, 200, 175);
                if (isPointInRect(40, 167, 140, 40)) {
                    fireKey(-5);
                    break;
                }
                break;
            }
            case 27: {
                if (!detailOpen) {
                    checkSoftKeys(40 - 3, 200 + 3, 155 - 33);
                    // What the selected item offers depends on its flag. Flag 1 gives a 140x60
                    // button at (50, 246). Any other non-zero flag gives a column of 28x28 boxes
                    // at x 196, every 35 px from y 156, which send key 12 and write slot
                    // activeCursorIndex + 1. Flag 0 leaves only the soft keys.
                    if (flags[cursors[activeCursorIndex]] == 1) {
                        if (isPointInRect((240 - 140) / 2, 280 - 34, 140, 60)) {
                            fireKey(-5);
                            break;
                        }
                        break;
                    } else if (flags[cursors[activeCursorIndex]] != 0) {
                        int y = 160;
                        for (int i = 0; i < cellFlags2[cursors[activeCursorIndex]].length; ++i) {
                            if (isPointInRect(196, y - 4, 28, 28)) {
                                fireKey(12);
                                cursors[activeCursorIndex + 1] = i;
                                cursorChanged[activeCursorIndex] = true;
                                break;
                            }
                            y += 22 + 13;
                        }
                    }
                }
                break;
            }
            case 14: {
                // Two 20-px rows at y 255 and 275 set cursors[0]; its dirty flag is set even with
                // no hit.
                if (isPointInRect(0, 240 + 15, 240, 20)) {
                    fireKey(-5);
                    cursors[0] = 0;
                } else if (isPointInRect(0, 240 + 15 + 20, 240, 20)) {
                    fireKey(-5);
                    cursors[0] = 1;
                }
                cursorChanged[0] = true;
                break;
            }
            case 26: {
                for (int i = 0; i < frameRects[0].length; ++i) {
                    // One 46x48 cell per frameRects[0] entry, every 48 px from x 1 at y 45.
                    if (isPointInRect(0 + i * 48 + 1, 160 - 115, 46, 48)) {
                        fireKey(-5);
                        cursors[activeCursorIndex] = i;
                        cursorChanged[activeCursorIndex] = true;
                        break;
                    }
                }
                checkSoftKeys(40 - 3, 200 + 3, 177 - 65);
                break;
            }
            case 33: {
                for (int i = 0; i < GameData.iconList.length; ++i) {
                    // Cells 48x74, every 64 px from x 0, at y 119, one per icon.
                    if (isPointInRect(0 + 24 + i * 64 - 24, 119, 48, 74)) {
                        fireKey(-5);
                        cursors[activeCursorIndex] = i;
                        cursorChanged[activeCursorIndex] = true;
                        break;
                    }
                }
                checkSoftKeys(40 - 3, 200 + 3, 290 - 58);
                break;
            }
            case 30: {
                if (!detailOpen) {
                    for (int i = 0; i < 4; ++i) {
                        // Four 22-px rows, every 23 px from y 239, spanning x 8..192.
                        if (isPointInRect(8, 226 + i * (22 + 1) + 13, 184, 22)) {
                            fireKey(-5);
                            cursors[activeCursorIndex] = i;
                            cursorChanged[activeCursorIndex] = true;
                            break;
                        }
                    }
                }
                break;
            }
            case 35: {
                // Nearly the whole upper screen counts as a single press of -5.
                if (isPointInRect(5 - 3, 2, 236, 280 - 32 + 16)) {
                    fireKey(-5);
                    break;
                }
                break;
            }
            case 43: {
                for (int i = 0; i < 7; ++i) {
                    if (isPointInRect(0, 129 + i * 26 - 6, 240, 26)) {
                        cursors[0] = i;
                        fireKey(-5);
                        cursorChanged[0] = true;
                        break;
                    }
                }
                break;
            }
            case 50: {
                if (isPointInRect(5, 33, 22, 23)) {
                    fireKey(-6);
                    break;
                }
                break;
            }
            case 56: {
                // Only hudMode 3 reacts to touch. It shows up to six names plus an arrow row above
                // and below, centred in 400 px: six names give 8 rows and startY = (400 - 182) >>
                // 1 = 109, plus 13 when not compact.
                switch (hudMode) {
                    case 3: {
                        int count;
                        int itemCount = Math.min(count = countryNames.length, 6) + 2;
                        int prevSel = cursors[3];
                        int startY = 400 - (itemCount - 1) * 26 >> 1;
                        if (!compactLayout) {
                            startY += 26 >> 1;
                        }
                        restorePointerPosition();
                        if (handleListSelection(3, itemCount, 0, startY, 240, 26)) {
                            // Moving to another row restarts the hold timer so auto-repeat begins
                            // fresh.
                            if (prevSel != cursors[3]) {
                                resetTouchTimer();
                            }
                            // The top arrow sends -1 and the bottom arrow -2; a name row maps to
                            // list entry listScrollOffset + row - 1, wrapped into count, and is
                            // confirmed with -5.
                            if (cursors[3] == 0) {
                                fireKey(-1);
                            } else if (cursors[3] == itemCount - 1) {
                                fireKey(-2);
                            } else {
                                wrapIndex(2, listScrollOffset + cursors[3] - 1, count);
                                fireKey(-5);
                            }
                        } else {
                            resetTouchTimer();
                        }
                        // While the finger stays down, an arrow row steps cursors[2] by one in its
                        // direction per accumulated repeat pulse, at most one step per frame. On a
                        // name row the selection keeps following the finger.
                        if (!canCancelKeyboard) {
                            if (cursors[3] == 0 || cursors[3] == itemCount - 1) {
                                int dir = 1;
                                if (cursors[3] == 0) {
                                    dir = -1;
                                }
                                int triggers = 0;
                                if (canCancelKeyboard) {
                                    pulseB = 0;
                                } else {
                                    // Counts one repeat step for every 250 ms the arrow stays held.
                                    int now;
                                    int delta = (now = (int) System.currentTimeMillis()) - pulseA;
                                    pulseB += delta / 250;
                                    if (delta > 0) {
                                        // The remainder is kept by moving the base time back: a
                                        // delta of 600 ms gives 2 pulses and pulseA = now - 100.
                                        pulseA = now - delta % 250;
                                    }
                                }
                                if (!canCancelKeyboard && pulseB > 0) {
                                    triggers = 1;
                                    --pulseB;
                                }
                                if (triggers != 0) {
                                    wrapIndex(2, cursors[2] + dir, count);
                                }
                            } else {
                                wrapIndex(2, listScrollOffset + cursors[3] - 1, count);
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 47: {
                // While held, the side strips (x 0..90 and 150..240, y 181..369) press -3 and -4
                // without a release. The box around the player, from player.y - 125 to player.y -
                // 18, or the bar at (21, 385), presses -5. The area below the player down to y 369
                // presses -2.
                if (pointerX > 0 && pointerY > 181 && pointerX < 90 && pointerY < 369) {
                    keyPressed(-3);
                }
                if (pointerX > 150 && pointerY > 181 && pointerX < 240 && pointerY < 369) {
                    keyPressed(-4);
                }
                if (pointerX > player.x - 25 && pointerY > player.y - 125 && pointerX < player.x + 25 && pointerY < player.y + 107 - 125 || isPointInRect(21, 385, 99, 9)) {
                    keyPressed(-5);
                }
                if (pointerX > player.x - 25 && pointerY > player.y + 107 - 125 && pointerX < player.x + 25 && pointerY < 369) {
                    keyPressed(-2);
                }
                if (isPointInRect(2, 60, 30, 30)) {
                    fireKey(-6);
                }
                // A press in the play area draws a ring 4 px thick from four concentric arcs in
                // colorBase, growing by 5 while below 20. After release it is redrawn in colorMask
                // and shrunk by 5 until it drops below 0.
                if (pressX > 0 && pressY > 80 && pressX < 240 && pressY < 349) {
                    if (flashOn && !canCancelKeyboard) {
                        graphics.setColor(colorBase);
                        graphics.drawArc(pressX - frameDelay / 2, pressY - frameDelay / 2, frameDelay, frameDelay, 0, 360);
                        graphics.drawArc(pressX - (frameDelay - 1) / 2, pressY - (frameDelay - 1) / 2, frameDelay - 1, frameDelay - 1, 0, 360);
                        graphics.drawArc(pressX - (frameDelay - 2) / 2, pressY - (frameDelay - 2) / 2, frameDelay - 2, frameDelay - 2, 0, 360);
                        graphics.drawArc(pressX - (frameDelay - 3) / 2, pressY - (frameDelay - 3) / 2, frameDelay - 3, frameDelay - 3, 0, 360);
                        if (frameDelay < (400 - 360) / 2) {
                            frameDelay += 5;
                        }
                    } else if (frameDelay >= 0) {
                        graphics.setColor(colorMask);
                        graphics.drawArc(pressX - frameDelay / 2, pressY - frameDelay / 2, frameDelay, frameDelay, 0, 360);
                        graphics.drawArc(pressX - (frameDelay - 1) / 2, pressY - (frameDelay - 1) / 2, frameDelay - 1, frameDelay - 1, 0, 360);
                        graphics.drawArc(pressX - (frameDelay - 2) / 2, pressY - (frameDelay - 2) / 2, frameDelay - 2, frameDelay - 2, 0, 360);
                        graphics.drawArc(pressX - (frameDelay - 3) / 2, pressY - (frameDelay - 3) / 2, frameDelay - 3, frameDelay - 3, 0, 360);
                        frameDelay -= 5;
                    }
                }
                // A press inside the thin band y 221..229 requests a full redraw.
                if (pressX > 0 && pressY > 220 && pressX < 240 && pressY < 230) {
                    needsRedraw = true;
                }
                break;
            }
            case 44:
            case 45: {
                // Two 26-px rows starting 6 px above pulseC, kept in cursor slot 1.
                if (handleListSelection(1, 2, 0, pulseC - 6, 240, 26)) {
                    fireKey(-5);
                    break;
                }
                break;
            }
            case 46: {
                // Two 40x40 side boxes at y 180 call keyPressed -3 and -4 directly, so they fire
                // even during a drag.
                if (isPointInRect(-6, 160 + 20, 240 / 6, 160 / 4)) {
                    keyPressed(-3);
                    keyReleased(-3);
                }
                if (isPointInRect(206, 160 + 20, 240 / 6, 160 / 4)) {
                    keyPressed(-4);
                    keyReleased(-4);
                    break;
                }
                break;
            }
        }
        // The tap is consumed here whatever the scene did, so a tap never acts twice.
        clearPointer();
    }

    private static void resetRenderers() {
        pulseIndex = 0;
        // Both stop calls on configStore are made, cancelRequest first.
        configStore.cancelRequest();
        configStore.abortRequest();
    }

    private static void initLayout() {
        // Compact layout reuses the same view reset as a full menu redraw; otherwise the four
        // layout passes run in order: header, body, buttons, footer.
        if (compactLayout) {
            resetView();
            prepareView();
            return;
        }
        layoutHeader();
        layoutBody();
        layoutButtons();
        layoutFooter();
    }

    private static void enterNextScreen() {
        // Compact layout jumps straight to scene 41. Otherwise the menu state is reset, sound 0
        // is played once and the menu is popped.
        if (compactLayout) {
            changeState(41);
            return;
        }
        resetMenuState();
        try {
            MathUtil.playSound(0, 0, 1);
        } catch (Exception ex) {}
        popMenu();
    }
}
