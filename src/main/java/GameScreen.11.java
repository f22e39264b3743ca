/*
 * Implements the game's result, unlock and name-entry screens on a MIDP GameCanvas, along with
 * particle and lane helpers, all working on shared static state. Each screen method is called once
 * per frame. When menuFlagB is set, it redraws its fixed parts between beginOffscreen and
 * endOffscreen and resets its own counters. It then calls drawBackground and draws whatever
 * changes that frame on graphics. Input comes from keyStates, where an entry below zero counts as
 * pressed, and a screen ends by calling changeState, navigateMenu or popMenu. The screens also
 * share achievementRules, cursorTimer and the page and scroll counters.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    private static int[][] itemData;
    private static int[][] itemLabels;
    static final int[][] levelTable;
    private static int[][] slotMap;
    static Graphics graphics;
    /**
     * An entry below zero counts as pressed. 15, 18 and 6 confirm, 19 goes back, 11/3 move up,
     * 12/9 move down, 13/5 move left and 14/7 move right.
     */
    static byte[] keyStates;
    private static int frameCounter;
    private static int mapId;
    /**
     * Each screen reads this flag to decide whether to rebuild its offscreen layer and reset its
     * state before the per-frame drawing.
     */
    private static boolean menuFlagB;
    private static int fadeStep;
    private static byte[][] imageBytes;
    static byte[] stateBytes;
    static int gameMode;
    private static boolean bonusFlag;
    static boolean running;
    static int[] scoreTable;
    private static boolean flagK;
    private static int[] enemyX;
    private static int[] enemyY;
    private static int[][] optionLabelKeys;
    private static int currentLevel;
    private static boolean cursorVisible;
    private static boolean cursorBlink;
    /**
     * In drawLevelEnd this counts down from 12288 by fadeStep each frame, and any negative value
     * makes that screen save and leave.
     */
    private static long cursorTimer;
    static int bonus2;
    static int counter;
    static SpriteSheet[] sprites;
    static int selectedIndex;
    private static SpriteSheet[] hudSprites;
    static int unitCount;
    static int viewX;
    static int viewY;
    static int originX;
    static int originY;
    static int cameraX;
    static int itemCount;
    static int keyCount;
    static int[] lineStarts;
    static int[] lineEnds;
    static int[] slotValues;
    static int[] slotLimits;
    static int[] slotFlags;
    static int[] slotTimers;
    static int[] slotOffsets;
    static Actor player;
    static boolean optionEnabled;
    static int menuIndex;
    static int currentSlot2;
    static int animTick;
    /**
     * Labels of the name-entry keyboard indexed by row then column; a null cell is merged into the
     * nearest non-null cell to its left when drawn.
     */
    private static String[][] gridLabels;
    private static int cursorRow;
    private static int cursorCol;
    private static String enteredName;
    private static int[] colorNormal;
    private static int[] colorHover;
    private static int[] particleX;
    private static int[] particleY;
    private static byte[] particleColorIndex;
    private static byte[] particleVX;
    private static byte[] particleSpeed;
    private static int offsetX;
    private static int effectMode;
    private static int effectCount;
    private static int[] laneOffset;
    private static int[] laneSpeed;
    private static short[] blockType;
    private static short[] blockFrame;
    private static int[] countTable;
    /**
     * One int list per info page, each entry packing a group in the high 16 bits and an index in
     * the low 16 bits, ended by -1 or the array end.
     */
    private static int[][] cache;
    private static int pageIndex;
    private static int scrollOffset;
    private static int checksum;
    private static int achievementCount;
    private static int achievementProgress;
    private static int achievementDone;
    private static boolean achievementShown;
    private static int achievementTimer;
    /**
     * Row i holds the value counted so far in [i][0] and its target in [i][1] for the ranking
     * screen.
     */
    private static int[][] achievementRules;
    private static boolean gameStarted;
    // Low bits: row labels still to draw; bits from 16 on: row values still counting
    private static int redrawMask;

    /**
     * Builds mm:ss.cc from milliseconds, e.g. 125678 gives m 2, s 5 (5678 / 1000) and c 67, so
     * "02:05.67"; minutes above 99 simply print more digits.
     */
    private static String formatTime(long ms, int precision) {
        int m, s, c;
        m = (int) (ms / 60000);
        s = (int) (ms % 60000 / 1000);
        c = (int) (ms % 1000 / 10);
        return new StringBuffer().append((m < 10 ? "0" : ""))
            .append(m).append(":").append((s < 10 ? "0" : ""))
            .append(s).append(".").append((c < 10 ? "0" : "")).append(c).toString();
    }

    /**
     * Groups digits in threes with spaces and appends " $", e.g. 1234567 becomes "1 234 567 $",
     * 1000 becomes "1 000 $", and 5 or 0 stay "5 $" and "0 $".
     */
    private static String formatNumber(int num) {
        String s = (num < 0) ? "-" : ("");
        if (num < 0) num = -num;
        int n = num;
        String t = "";
        int i = 0;
        // Peels digits from the right; a space goes before a digit whenever three digits already
        // sit to its right, and the n != num test keeps the last digit from getting one.
        while (n >= 10) {
            t = (n % 10) + ((i % 3 == 0 && n != num) ? (" ") : ("")) + t;
            n /= 10;
            i++;
        }
        // The leading digit left after the loop takes a space too when i is a multiple of three,
        // which splits "1" from "000" in 1000.
        s = s + n + ((i % 3 == 0 && n != num) ? (" ") : ("")) + t + " $";
        return s;
    }

    /**
     * Runs the ranking frame: rows of labels and values count up one after another, and a confirm
     * press either finishes the counting or, once done, saves and moves on.
     */
    private static void drawRanking() {
        // Setting every redrawMask bit makes each row label redraw once and each row value count
        // again from zero.
        if (menuFlagB) {
            redrawMask = -1;
            gameStarted = false;
            cursorTimer = 0;

            achievementRules[0][0] = 0;
            for (int i = 1; i <= 8; i++) achievementRules[i][0] = 0;
            // Rows 1 to 8 take their targets from scoreTable through the third column of slotMap.
            for (int i = 1; i <= 8; i++) achievementRules[i][1] = scoreTable[slotMap[i][2]];

            beginOffscreen();
            drawResultPanel(graphics, MathUtil.getText(184),
                15, 11, 107, null, MathUtil.getText(0), false, false);

            int mti = 275;
            int y = 45;
            // A bonus changes the title text id and, outside modes 1, 4 and 5, adds an icon picked
            // by currentSlot2, pushing the title down to y 50.
            if (bonusFlag) {
                mti = 274;
                if (gameMode != 4 && gameMode != 5 && gameMode != 1) {
                    int rifleNum;
                    rifleNum = currentSlot2;
                    hudSprites[3].getFrameWidth(rifleNum + 146);
                    int canvas = 1;
                    // Values 1 and 2 of currentSlot2 use palette 0 and all others palette 1.
                    if (rifleNum == 1 || rifleNum == 2) canvas = 0;
                    hudSprites[3].setPalette(canvas);
                    drawTextPlain(rifleNum + 316, 3, 120, 77, 17);
                    y = 50;
                }
            }
            hudSprites[2].setPalette(0);
            drawTextLine(MathUtil.getText(mti), 2, 120, y, 17);
            endOffscreen();
        }

        drawBackground();
        hudSprites[1].setPalette(0);
        hudSprites[2].setPalette(2);

        // Rows sit 18 px apart starting at y 130, so row 8 lands on y 274.
        for (int i = 0; i < 10; i++) {
            // Row 9 takes part only in mode 5 with bonusFlag set; otherwise the loop just runs
            // through i 9 to mark counting finished.
            if (i != 9 || gameMode == 5 && bonusFlag) {
                if ((redrawMask & (1 << i)) != 0) {
                    beginOffscreen();
                    // Each label is drawn into the offscreen layer once, and its low bit is then
                    // cleared so later frames skip it.
                    drawGlyphs(i + 320, 1, 20, 130 + i * 18, 20, false);
                    endOffscreen();
                    redrawMask &= ~(1 << i);
                }
                // While its high bit is set, the running value is redrawn on screen each frame
                // over the background.
                if ((redrawMask & (1 << i + 16)) != 0)
                    drawTextLine(formatNumber(achievementRules[i + 0][0]), 2, 220, 130 + i * 18, 24);
                // The step is a twentieth of the target (5000 gives 250). A false result stops the
                // loop here, so later rows wait until this row is done.
                if (!advanceCounter(achievementRules[i + 0], achievementRules[i + 0][1] / 20)) {
                    break;
                }
                beginOffscreen();
                drawTextLine(formatNumber(achievementRules[i + 0][0]), 2, 220, 130 + i * 18, 24);
                endOffscreen();
                redrawMask &= ~(1 << i + 16);
            }
            // Reaching i 9 means no row broke the loop, so every value has reached its final
            // state.
            if (i == 9) gameStarted = true;
        }
        if (gameStarted) {
            hudSprites[2].setPalette(0);
            drawTextLine(MathUtil.getText(240), 2, 20, 360, 20);
            drawTextLine(formatNumber(bonus2), 2, 220, 360, 24);
        }

        // A confirm press during counting completes it, and a confirm after counting saves and
        // goes to state 36 when achievements were earned, otherwise to state 37 with page and
        // scroll reset.
        if (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0) {
            if (gameStarted) {
                saveGame();
                if (achievementCount > 0) {
                    changeState(36);
                } else {
                    changeState(37);
                    pageIndex = 0;
                    scrollOffset = 0;
                }
            } else {
                // A zero step on every row settles the counters, and setting gameStarted lets the
                // next confirm press leave.
                for (int i = 0; i < 10; i++) advanceCounter(achievementRules[i + 0], 0);
                gameStarted = true;
            }
        }
    }

    /**
     * Runs the level-end frame: a bonus count, a progress bar toward the next level, an optional
     * level-number banner on a countdown, and then the switch to state 37.
     */
    private static void drawLevelEnd() {
        int tx = 0;
        // In variant 2 of stateBytes[4], the bonus label and digits shift 35 px right.
        if (stateBytes[4] == 2) tx = 35;

        // cursorVisible forces a rebuild of the offscreen layer just as menuFlagB does, and it is
        // cleared so the rebuild happens once.
        if (menuFlagB || cursorVisible) {
            cursorVisible = false;
            beginOffscreen();
            cursorTimer = 0;
            achievementTimer = 0;
            achievementShown = true;
            drawResultPanel(graphics, MathUtil.getText(184),
                15, 11, 107, null, MathUtil.getText(0), false, true);
            if (stateBytes[4] != 2) {
                int y = 45;
                if (gameMode != 4 && gameMode != 5 && gameMode != 5 && gameMode != 1) {
                    int i = currentSlot2;
                    hudSprites[3].getFrameWidth(i + 146);
                    int j = 1;
                    if (i == 1 || i == 2) j = 0;
                    hudSprites[3].setPalette(j);
                    drawTextPlain(i + 316, 3, 120, 77, 17);
                    y = 50;
                }
                hudSprites[1].setPalette(1);
                drawTextLine(MathUtil.getText(0x112), 1, 0x78, y, 17);
            } else {
                hudSprites[1].setPalette(1);
                drawTextBlock(wrapRawText(MathUtil.getText(0x131), 1, 240), 1, 0x78, 60, 17);
                setClipRect(0, 0, 240, 359);
                sprites[31].setPalette(0);
                sprites[31].drawFrame(graphics, 0, achievementTimer, 335, 0);
                setClipRect(0, 0, 240, 400);
            }
            hudSprites[1].setPalette(0);
            drawTextPlain(0x12f, 1, tx + 0x78, 130, 17);
            // Bonus count drawn digit by digit, centred
            int hundreds, tens, ones;
            // Digits use sprite frames 145 plus the digit, so each is measured and drawn
            // separately; a count over 999 leaves a hundreds value beyond one digit.
            hundreds = achievementCount / 100;
            tens = achievementCount % 100 / 10;
            ones = achievementCount % 10;
            int hundredsWidth = hudSprites[3].getFrameWidth(hundreds + 145);
            int tensWidth = hudSprites[3].getFrameWidth(tens + 145);
            int onesWidth = hudSprites[3].getFrameWidth(ones + 145);
            hudSprites[3].setPalette(1);
            int left, startX;
            if (hundreds > 0) {
                left = onesWidth + hundredsWidth + tensWidth + 12;
                // The shift binds looser than the minus, so this centres the digit group, e.g. a
                // 46 px group starts at (240 - 46) >> 1 = 97.
                left = 240 - left >> 1;
                startX = left + tx;
                hudSprites[3].drawFrame(graphics, hundreds + 145, startX, 145, 0);
            } else {
                left = tensWidth + onesWidth + 6;
                left = 240 - left >> 1;
                startX = left + tx;
                // With no hundreds digit, -6 cancels the 6 px gap below, so the tens digit starts
                // exactly at startX.
                hundredsWidth = -6;
            }
            int tensX = startX + hundredsWidth + 6;
            int onesX = tensX + tensWidth + 6;
            hudSprites[3].drawFrame(graphics, tens + 145, tensX, 145, 0);
            hudSprites[3].drawFrame(graphics, ones + 145, onesX, 145, 0);
            // The plus sign goes 6 px left of the first digit drawn.
            drawTextLine("+", 3, startX - 6, 150, 24);
            endOffscreen();
        }

        drawBackground();

        int currentLv = currentLevel;
        String text;
        // Levels from 30 on reuse the span of level 29 for both the bar and the text.
        if (currentLv >= 30) currentLv = 29;
        int endCount = (currentLv);
        // Maps checksum within the current level's span onto 240 px, e.g. countTable values 100
        // and 200 with checksum 150 give p 120.
        int p = 240 * (checksum - countTable[endCount - 1]) / (countTable[endCount] - countTable[endCount - 1]);
        graphics.setColor(0x74929A);
        graphics.fillRect(0, 361, 240, 5);
        graphics.setColor(0);
        graphics.fillRect(1, 362, 238, 3);
        graphics.setColor(0x64DEE8);
        // The fill grows with achievementDone and sits inside a 1 px frame, which is why its width
        // is reduced by 2.
        graphics.fillRect(1, 362, achievementDone - 2, 3);

        // While the fill is still short of p, an animated sprite marks its moving edge.
        if (achievementDone < p && achievementShown) {
            int no, wt;
            no = sprites[34].getFrameCount(0);
            wt = animTick % no;
            sprites[34].draw(graphics, 0, wt, achievementDone, 362, 0);
        }

        // Seven ticks every 30 px split the bar into eight parts.
        for (int i = 1; i < 8; i++) {
            graphics.setColor(0x74929A);
            graphics.fillRect(i * 30, 362, 1, 3);
        }

        hudSprites[0].setPalette(0);
        currentLv = currentLevel < 30 ? currentLevel : 29;
        // The label shows the previous threshold plus achievementProgress, over the current
        // threshold.
        text = new StringBuffer().append(MathUtil.getText(0x12f)).append(": ").append(countTable[currentLv - 1] + achievementProgress).append("/").append(countTable[currentLv]).toString();
        drawTextLine(text, 0, tx + 0x78, 340, 17);

        if (achievementShown) {
            // Once the animation reports finished and cursorBlink is set, the level banner
            // countdown starts from 12288.
            if (advanceLevelAnimation() && cursorBlink) {
                achievementShown = false;
                cursorTimer = 12288;
            }
        } else if (cursorTimer > 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 105, 240, 70);
            hudSprites[1].setPalette(1);
            drawTextPlain(0x130, 1, 0x78, 120, 17);

            if (currentLevel >= 10) {
                // Two-digit levels put the tens digit ending 2 px left of x 120 and the ones digit
                // starting 2 px right of it, e.g. level 12 draws frames 146 and 147.
                int nout = 145 + currentLevel / 10;
                int fir = 120 - hudSprites[3].getFrameWidth(nout) - 2;
                int second = 120 + 2;
                hudSprites[3].drawFrame(graphics, nout, fir, 135, 0);
                nout = 145 + currentLevel % 10;
                hudSprites[3].drawFrame(graphics, nout, second, 135, 0);
            } else {
                int nout = 145 + currentLevel;
                // A single digit is centred on the 240 px width using the same shift precedence as
                // the bonus digits.
                int fir = 240 - hudSprites[3].getFrameWidth(nout) >> 1;
                hudSprites[3].drawFrame(graphics, nout, fir, 135, 0);
            }
            // Hitting exactly zero is turned into -1, so the exit check below fires on the next
            // step.
            if ((cursorTimer -= fadeStep) == 0) {
                cursorTimer = -1L;
            }
        }

        // A confirm press advances progress and animation, then skips the bar animation or, when
        // the banner is already counting, cuts it short.
        if (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0) {
            updateLevelProgress();
            advanceLevelAnimation();

            // Skipping sets achievementTimer to -9 and starts the banner when cursorBlink is set,
            // or exits at once with -1 when it is not.
            if (achievementShown || (stateBytes[4] == 2 && achievementTimer < -9)) {
                achievementTimer = -9;
                achievementShown = false;
                if (cursorBlink) cursorTimer = 12288;
                else cursorTimer = -1L;
            } else if (cursorTimer > 0) {
                cursorTimer = -1L;
            }
        }

        // Any negative timer ends the screen: stages are unlocked and saved before state 37 starts
        // at page 0.
        if (cursorTimer < 0L) {
            unlockAvailableStages();
            saveGame();
            changeState(37);
            pageIndex = 0;
            scrollOffset = 0;
        }
    }

    /**
     * Stops the music when the sound last started on channel 0 is below 7, enters state 16, and
     * unless flagK is set also clears input and navigates the menu forward.
     */
    private static void initMenu() {
        if (MathUtil.channelStates[0] < 7)
            MathUtil.initSounds();
        changeState(16);
        if (!flagK) {
            resetInput(0);
            navigateMenu(1);
        }
    }

    /**
     * Shows the unlocked-item pages 0 to 4 from cache, three entries at a time with scroll arrows;
     * confirm moves to the next page, and the last page returns to the menu.
     */
    private static void drawStageInfo() {
        if (menuFlagB) {
            beginOffscreen();
            drawResultPanel(graphics, MathUtil.getText(257),
                15, 11, 107, null, MathUtil.getText(195), false, true);
            hudSprites[2].setPalette(1);
            drawTextLine(MathUtil.getText(268), 2, 120, 55, 17);
            drawTextBlock(wrapText(MathUtil.getText(269 + pageIndex), 2, 240), 2, 120, 70, 17);
            endOffscreen();
        }

        // With no cache there is nothing to show, so the menu opens at once.
        if (cache == null) {
            initMenu();
            return;
        }
        // An empty page is skipped on this frame, and an empty last page returns to the menu.
        if (cache[pageIndex] == null) {
            if (pageIndex == 4) {
                initMenu();
                return;
            }
            pageIndex++;
            scrollOffset = 0;
            return;
        }

        drawBackground();

        String s = null;
        int x, y, drawX, drawY, group, index, anchor, width, frame, spriteIndex;
        x = y = drawX = drawY = group = index = anchor = width = frame = spriteIndex = 0;
        int total = 0;
        Image image = null;
        // i runs over every entry to count total, while j counts only the three visible ones and
        // sets their row position 40 px apart.
        for (int i = 0, j = 0; i < cache[pageIndex].length && cache[pageIndex][i] != -1; i++) {
            if (i >= scrollOffset && i < scrollOffset + 3) {
                image = null;
                // The high half picks a group, such as a label row, and the low half an index
                // within it.
                group = cache[pageIndex][i] >> 16;
                index = cache[pageIndex][i] & 0xffff;

                // Page 0 decodes an image from imageBytes every frame and centres it; the other
                // pages draw a sprite frame taken from their own tables.
                if (pageIndex == 0) {
                    s = MathUtil.getText(itemLabels[index][1]);
                    image = Image.createImage(imageBytes[index], 0, imageBytes[index].length);
                    x = 120;
                    y = 145;
                    anchor = 17;
                    if (image != null) width = image.getWidth();
                    drawX = 240 - width >> 1;
                    drawY = 170;
                } else if (pageIndex == 1) {
                    s = MathUtil.getText(itemLabels[group][1]);
                    s = new StringBuffer().append(s).append("\n").append(MathUtil.getText(itemData[index][0])).toString();
                    x = 80;
                    y = 145 + j * 40;
                    anchor = 20;
                    spriteIndex = 50;
                    frame = itemData[index][1];
                    drawX = 50;
                    drawY = y - 6;
                } else if (pageIndex == 2) {
                    s = MathUtil.getText(levelTable[index][3]);
                    x = 120;
                    y = 145;
                    anchor = 17;
                    spriteIndex = levelTable[index][2];
                    frame = 0;
                    drawX = 120;
                    drawY = 240;
                } else if (pageIndex == 3) {
                    s = MathUtil.getText(enemyX[group]);
                    s = new StringBuffer().append(s).append("\n").append(MathUtil.getText(optionLabelKeys[group][index])).append(" ").append(index).toString();
                    x = 80;
                    y = 145 + j * 40;
                    anchor = 20;
                    spriteIndex = 50;
                    frame = enemyY[group];
                    drawX = 50;
                    drawY = y;
                } else if (pageIndex == 4) {
                    s = MathUtil.getText(LevelData.items[index][0]);
                    x = 120;
                    y = 122;
                    anchor = 17;
                    spriteIndex = LevelData.items[index][1];
                    frame = 0;
                    width = sprites[spriteIndex].getFrameWidth(frame);
                    drawX = 240 - width >> 1;
                    drawY = 260;
                }
                hudSprites[1].setPalette(1);
                hudSprites[1].setPalette(0);
                drawTextLine(s, 1, x, y, anchor);
                setClipRect(0, 0, 240, 400);
                if (image != null) {
                    graphics.drawImage(image, drawX, drawY, 0);
                } else {
                    // Sprites are clipped at y 361 so they never cover the bottom strip, while
                    // page 0 images use the full 400 px clip.
                    setClipRect(0, 0, 240, 361);
                    sprites[spriteIndex].drawFrame(graphics, frame, drawX, drawY, 0);
                }
                setClipRect(0, 0, 240, 400);
                j++;
            }
            total++;
        }

        // Frame 6 of sprites[48] marks more entries above or below; with 5 entries and
        // scrollOffset 2, entries 2 to 4 show and no down arrow appears because 2 + 3 is not below
        // 5.
        if (scrollOffset > 0) sprites[48].drawFrame(graphics, 6, 120, 115, 2);
        if (scrollOffset + 3 < total) sprites[48].drawFrame(graphics, 6, 120, 350, 0);

        // Confirm moves to the next page with scroll reset, or after page 4 opens the menu.
        if (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0) {
            if (pageIndex == 4) {
                initMenu();
            } else {
                pageIndex++;
                scrollOffset = 0;
            }
        }
        // Up takes priority over down, and scrolling stays between 0 and total minus 3.
        if (keyStates[11] >= 0 && keyStates[3] >= 0) {
            if ((keyStates[12] < 0 || keyStates[9] < 0) && scrollOffset + 3 < total)
                scrollOffset++;
        } else if (scrollOffset > 0) {
            scrollOffset--;
        }
    }

    /**
     * Runs the name-entry keyboard: a grid of labels, a text line of up to 8 characters with a
     * blinking underline, and enter, space and delete keys found by comparing cell text.
     */
    private static void updateNameEntry() {
        int row = gridLabels.length, col = gridLabels[0].length, i, j;

        if (menuFlagB) {
            // When a name already exists, the screen is left at once, to the menu when mapId is 16
            // and otherwise back one level.
            if (enteredName != null && enteredName.length() > 0) {
                if (mapId == 16) navigateMenu(0);
                else popMenu();
                return;
            } else {
                cursorRow = 0;
                cursorCol = 0;
                enteredName = new String();
                // The last row gets the space key, and the second-to-last row gets the delete and
                // enter labels, which confirm handling later compares against.
                gridLabels[row - 1][0] = " ";
                // 이름 기입 삭제 버튼
                gridLabels[row - 2][2] = MathUtil.getText(2); // 삭제
                gridLabels[row - 2][col - 3] = MathUtil.getText(0); // 입력
                beginOffscreen();
                sprites[34].drawFrame(graphics, 11, 120, 320, 2);
                sprites[34].drawFrame(graphics, 11, 120, 0, 0);
                hudSprites[1].setPalette(0);
                drawTextLine(MathUtil.getText(182), 1, 120, 90, 17);
                sprites[34].drawFrame(graphics, 32, 120, 140, 0);
                sprites[34].drawFrame(graphics, 25, 120, 140, 0);
                endOffscreen();
            }
        }
        drawBackground();

        // cm is the full grid width with 20 px cells and 2 px gaps, and xa starts at the rightmost
        // cell because columns are walked from right to left.
        int cm = col * 22 - 2;
        int xa = (240 - cm >> 1) + cm - 20, ya = 185;
        int ck = 20;
        // Rows start at y 185 and are 26 px apart with 24 px tall cells.
        for (i = 0; i < row; i++) {
            for (j = col-1; j >= 0; j--) {
                if (gridLabels[i][j] != null) {
                    if (cursorRow == i && cursorCol == j) {
                        graphics.setColor(0x183038);
                        graphics.fillRect(xa, ya, ck, 24);
                        hudSprites[1].setPalette(1);
                    } else {
                        hudSprites[1].setPalette(0);
                    }
                    graphics.setColor(0xffffff);
                    graphics.drawRect(xa, ya, ck - 1, 23);
                    drawTextLine(gridLabels[i][j], 1, xa + (ck >> 1), ya + 12, 3);
                    // After a cell is drawn the width restarts, and the +20 below makes it a
                    // single cell again.
                    ck = 0;
                } else {
                    // A null cell adds its 22 px to the next cell on its left, e.g. a row with a
                    // label followed by two null cells gives that label a box 64 px wide.
                    ck += 2;
                }
                xa -= 22;
                ck += 20;
            }
            xa = (240 - cm >> 1) + cm - 20;
            ck = 20;
            ya += 26;
        }

        // 입력 중인 이름
        hudSprites[2].setPalette(1);
        drawTextLine(enteredName, 2, 120, 146, 17);

        // Cursor
        if (enteredName.length() < 8 && frameCounter % 10 < 5) {
            // The name is measured through drawText so the underline can follow it.
            drawText(2, enteredName, 0, enteredName.length());
            int jj = getLastTextWidth();
            // The underline sits 2 px right of the end of the centred name, and an empty name gets
            // it centred on x 120.
            int nn = (240 - jj >> 1) + jj + 2;
            int oo = 20;
            if (jj <= 0) {
                nn = 120;
                oo = 17;
            }
            drawTextLine("_", 2, nn, 146, oo);
        }
        String leftKey, midKey, rightKey;
        leftKey = MathUtil.getText(2);
        rightKey = MathUtil.getText(1);
        midKey = leftKey;
        drawSoftKeys(leftKey, rightKey, 5);

        if (keyStates[18] < 0 || keyStates[15] < 0 || keyStates[6] < 0) {
            String cs = gridLabels[cursorRow][cursorCol];
            int jj = enteredName.length();
            if (cs.equals(MathUtil.getText(0))) {
                if (jj > 0) {
                    // The space key is refused on an empty name, so the first character is never a
                    // space and this trimming always leaves at least one character.
                    while (enteredName.substring(enteredName.length() - 1).equals(" "))
                        enteredName = enteredName.substring(0, enteredName.length() - 1);
                    try { saveGame(); } catch (Exception e) { e.printStackTrace(); }
                    navigateMenu(0);
                }
            }
            else if (cs.equals(" ")) {
                // A space is added only to a non-empty name shorter than 8 characters.
                if (jj > 0 && jj < 8) enteredName = new StringBuffer().append(enteredName).append(" ").toString();
            }
            else if (cs.equals(MathUtil.getText(2))) {
                if (jj > 0) enteredName = enteredName.substring(0, jj - 1);
            }
            else {
                if (jj < 8) enteredName = new StringBuffer().append(enteredName).append(cs).toString();
            }
        }
        // Only one move applies per frame, checked in the order up, down, left, right, and each
        // wraps around using modulo with the size added first to stay non-negative.
        if (keyStates[11] >= 0 && keyStates[3] >= 0) {
            if (keyStates[12] >= 0 && keyStates[9] >= 0) {
                if (keyStates[13] >= 0 && keyStates[5] >= 0) {
                    if (keyStates[14] < 0 || keyStates[7] < 0) {
                        cursorCol = (cursorCol + 1) % col;
                        skipEmptyCell(1);
                    }
                } else {
                    cursorCol = ((cursorCol - 1) + col) % col;
                    skipEmptyCell(-1);
                }
            } else {
                cursorRow = (cursorRow + 1) % row;
                skipEmptyCell(-1);
            }
        } else {
            cursorRow = ((cursorRow - 1) + row) % row;
            skipEmptyCell(-1);
        }
        // Back leaves the screen and clears the name, so the next rebuild starts the name over.
        if (keyStates[19] < 0) {
            popMenu();
            enteredName = null;
        }
    }

    /**
     * If the cursor lands on a null cell, this walks in dir with wrap-around to the next non-null
     * cell in the row, e.g. width 5, column 1 and dir -1 tries column 0 first; when the whole row
     * is null the cursor stays put.
     */
    private static void skipEmptyCell(int dir) {
        if (gridLabels[cursorRow][cursorCol] != null) return;
        int w = gridLabels[0].length;
        int i = cursorCol;
        while (true) {
            // Adding w before the step keeps the index non-negative when dir is -1.
            i = ((i + w) + dir) % w;
            if (i == cursorCol) return;
            if (gridLabels[cursorRow][i] != null) break;
        }
        cursorCol = i;
    }

    /**
     * Gives lane block i a new random type, a random offset within cameraX plus 300 either side, a
     * random speed and frame 0.
     */
    private static void resetBlock(int i) {
        blockType[i] = (short) MathUtil.random(0, 2);
        laneOffset[i] = MathUtil.random(-(cameraX + 300), cameraX + 300);
        laneSpeed[i] = MathUtil.random(0, 1024);
        blockFrame[i] = 0;
    }

    /**
     * Sets particle i for the current effectMode; other modes leave it untouched.
     */
    private static void spawnParticle(int i) {
        if (effectMode == 1) {
            particleX[i] = MathUtil.random(-800, 800);
            particleY[i] = MathUtil.random(120, 1400);
            particleVX[i] = 0;
            // Redrawing until the value is non-zero makes every mode 1 particle drift sideways.
            while (particleVX[i] == 0)
                particleVX[i] = (byte) MathUtil.random(-2, 2);
            particleSpeed[i] = (byte) MathUtil.random(1, 4);
            particleColorIndex[i] = (byte) MathUtil.random(0, colorNormal.length - 1);
        } else if (effectMode == 2) {
            int m = 1;
            // Faster player speeds choose a larger spread factor of 2 or 3.
            if (player.speed > 341333) m = 3;
            else if (player.speed > 227555) m = 2;
            particleX[i] = MathUtil.random(0, 240);
            particleY[i] = MathUtil.random(-100, 60);
            int dx = particleX[i] - (240 >> 1);
            // The sideways speed grows with distance from the centre x 120, e.g. x 200 with factor
            // 2 gives 2, and x 0 with factor 3 gives -360 / 80, which truncates to -4, so
            // particles fan outward.
            particleVX[i] = (byte) (dx * m / 80);
            particleSpeed[i] = 15;
            particleColorIndex[i] = (byte) MathUtil.random(0, colorHover.length - 1);
        }
    }

    /**
     * Refills one block of 15 particle slots, with the number refilled set by effectCount.
     */
    private static void spawnParticleBatch(int i) {
        // Picks one of nine 15-slot blocks, e.g. i 3 with offsetX 7 gives 150 % 135 = 15, so slots
        // 15 to 29.
        int base = (i + offsetX) * 15 % (15 * 9);
        for (int j = 0; j < 15; j++) {
            // effectCount 4 refills all 15 slots, and effectCount 2 refills the first 7 because 30
            // / 4 truncates.
            if (j < effectCount * 15 / 4) {
                spawnParticle(base + j);
            }
        }
    }

}
