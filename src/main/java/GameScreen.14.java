/*
 * Runs the online high-score screens of the game canvas as per-frame update methods that share
 * static state. Each one draws its fixed parts when stateEntered is set, repaints only while a
 * redraw flag is raised, and reads keyStates to move on. The online menu keeps the player's name,
 * number and country in userFields. Through onlineMode it switches into text entry, a scrolling
 * country list, or a request sequence on scoreClient that logs in, submits the score or asks for a
 * ranking, then fetches a table for the high-score list. Small helpers mask numbers, turn images
 * gray in bands and convert fixed-point speeds.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    static final int[][] dataTables;
    static Graphics graphics;
    /**
     * Per-key state read every frame; throughout this code a negative entry is treated as a press
     * of that key.
     */
    static byte[] keyStates;
    /**
     * Set when a state is entered so the update method runs its one-time setup on the next frame,
     * then cleared by that method; setting it again forces a full rebuild of the screen.
     */
    static boolean stateEntered;
    /**
     * Cursor row per menu level: index 1 serves the online menu, the confirm dialog and the rank
     * highlight in the high-score list, and index 2 serves the country list.
     */
    private static int[] menuCursor;
    /**
     * First country shown in the six-row country window, kept so the cursor row stays visible.
     */
    private static int listTop;
    /**
     * Item whose text is scrolling as a marquee, or -1; while it matches the cursor, the owning
     * layer is redrawn every frame so the scroll keeps moving.
     */
    private static int scrollingItem;
    private static boolean selectEnabled;
    /**
     * Dirty flags per screen layer: index 1 is the menu behind, index 2 is the dialog or list
     * drawn over it.
     */
    private static boolean[] redraw;
    static boolean paused;
    /**
     * Chooses between the framed keypad layout and the touch layout with soft keys drawn by
     * drawTouchFrame.
     */
    private static boolean keypadLayout;
    private static boolean metricUnits;
    static int score;
    static int level;
    static SpriteSheet[] sprites;
    private static int[] rgbBuffer;
    private static SpriteSheet[] fonts;
    static int frameCount;
    static int[] values;
    static short[][] shapes;
    static Entity player;
    static Entity[] entities;
    static int stateTime;
    static int stateStep;
    static long startTime;
    static boolean soundEnabled;
    static int difficulty;
    static int lives;
    static boolean demo;
    private static int[][] particles;
    static int particleMode;
    static boolean particlesOn;
    private static StringBuffer inputText;
    private static int[] inputState;
    private static String[][] charRows;
    static final int[] palette;
    private static int[] touchZones;
    /**
     * Position in the online request sequence: even steps issue a call on scoreClient, odd steps
     * poll it, 8 ends with the table loaded and -1 marks a failure.
     */
    private static int requestStep;
    /**
     * Last status read from scoreClient; -1 means still pending, 0 means success, and any other
     * value ends the sequence with a message.
     */
    private static int requestResult;
    static ScoreClient scoreClient;
    private static int[] onlineMenuTexts;
    /**
     * Name, number and country name shown on the online menu; null until the menu is first
     * entered.
     */
    private static String[] userFields;
    /**
     * Sub-screen of the online menu: 0 is the item list, 1 and 2 are name and number entry, 3 is
     * the country list, and 4 and 5 run the request sequence.
     */
    private static int onlineMode;
    private static String[] countryNames;
    private static String[] countryCodes;
    /**
     * Index into countryNames and countryCodes of the chosen country; the request steps send it
     * plus one to scoreClient.
     */
    private static int countryIndex;
    /**
     * Returned by countryText when the index falls outside the country arrays.
     */
    private static String fallbackCountryName;
    private static String fallbackCountryCode;

    /**
     * Clearing userFields makes updateOnlineMenu rebuild its default values the next time it is
     * entered.
     */
    private static void resetOnlineState() {
        onlineMode = 0;
        userFields = null;
    }

    /**
     * Shows a one-time message with a single soft key and moves to state 56 once key 15, 18 or 6
     * is pressed.
     */
    private static void updateOnlineNotice() {
        if (stateEntered) {
            resetKeys(0);
            prepareScreen();
            drawSoftKeys(null, MathUtil.getText(0), 5);
            fonts[1].setPalette(0);
            drawWrappedText(wrapText(MathUtil.getText(16), 1, 240), 1, 120, 200, 3);
            stateEntered = false;
        }
        if (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0) {
            changeState(56);
        }
    }

    /**
     * Two-item dialog whose cursor starts on the second row; choosing row 0 leaves the online menu
     * and choosing row 1 goes to state 56.
     */
    private static void updateOnlineConfirm() {
        if (stateEntered) {
            resetKeys(0);
            prepareScreen();
            menuCursor[1] = 1;
            redraw[1] = true;
            stateEntered = false;
        }
        if (redraw[1]) {
            clearArea(0, 0, 240, 400);
            // drawDialogFrame returns the top y of the frame it drew, and the title and the two
            // rows are laid out below it in 26-pixel steps.
            int y = drawDialogFrame(4, 0, -1, 1);
            y += 36;
            drawWrappedText(wrapText(MathUtil.getText(4), 3, 240), 3, 120, y, 3);
            y += 52;
            setupMenu(1, 2, 0, y - 13, 240, 26);
            for (int i = 0; i < 2; i++) {
                if (i == menuCursor[1]) {
                    // The cursor sprite sits left of the highlighted row, 26 pixels lower for each
                    // row.
                    sprites[48].drawFrame(graphics, 0, 50, y - 3 + i * 26, 0);
                    fonts[0].setPalette(1);
                } else {
                    fonts[0].setPalette(0);
                }
                drawTextId(i == 0 ? 32 : 33, 0, 120, y + 26 * i, 3);
            }
            redraw[1] = false;
        }
        // The select action is allowed only while row 0 is highlighted; it is turned back on after
        // any selection so the next screen starts with it enabled.
        selectEnabled = menuCursor[1] == 0;
        if (menuSelected(1, 2, 11, 12, true)) {
            selectEnabled = true;
            if (menuCursor[1] == 0) {
                leaveOnlineMenu();
                return;
            }
            changeState(56);
        }
    }

    /**
     * Main online menu, run every frame: it redraws the list of items when redraw[1] is set, then
     * hands input to whichever sub-screen onlineMode names.
     */
    private static void updateOnlineMenu() {
        if (stateEntered) {
            resetKeys(0);
            prepareScreen();
            menuCursor[1] = 0;
            redraw[1] = true;
            redraw[2] = true;
            stateEntered = false;
            if (userFields == null) {
                userFields = new String[3];
                for (int i = 0; i < userFields.length; i++) {
                    userFields[0] = "GUEST";
                    userFields[1] = "1234567890";
                    countryIndex = 0;
                    userFields[i] = countryNames[0];
                }
            }
        }
        // One text per item; the last two items have no value column, and every item before them
        // shows a value on the right.
        int length = onlineMenuTexts.length;
        if (redraw[1]) {
            clearArea(0, 0, 240, 400);
            int maxWidth = 0;
            int font = 0;
            int selectedPalette = 1;
            int valuePalette = 2;
            int y;
            if (keypadLayout) {
                y = drawDialogFrame(length + 2, 0, -1, 1);
                y += 36;
                drawWrappedText(wrapText(MathUtil.getText(5), 3, 240), 3, 120, y, 3);
                y += 52;
            } else {
                drawTouchFrame();
                fonts[2].palette = 1;
                drawWrappedText(wrapText(MathUtil.getText(166), 2, 240), 2, 120, 106, 3);
                String leftKey = MathUtil.getText(2);
                String rightKey = MathUtil.getText(1);
                drawSoftKeys(leftKey, rightKey, 5);
                font = 1;
                // The touch layout drops two rows (items 3 and 5, skipped in the loop below), so
                // rows and item indexes differ from here on.
                length -= 2;
                selectedPalette = 2;
                valuePalette = 0;
                // Centres the rows on y 200: with 4 rows, (400 - 78) >> 1 gives 161 for the first
                // row.
                y = 400 - 26 * (length - 1) >> 1;
            }
            setupMenu(1, length, 0, y - 13, 240, 26);
            int item = 0;
            for (int row = 0; row < length; row++) {
                // the touch layout has no rows for items 3 and 5
                if (!keypadLayout && (item == 3 || item == 5)) {
                    // Undoing the row step lets the skipped item leave no gap, while item still
                    // advances at the end of the loop.
                    row--;
                } else {
                    boolean hasValue = item < onlineMenuTexts.length - 2;
                    boolean selected = row == menuCursor[1];
                    int x;
                    if (hasValue) {
                        x = 80;
                    } else {
                        x = 120;
                    }
                    if (selected) {
                        fonts[font].setPalette(selectedPalette);
                    } else {
                        fonts[font].setPalette(0);
                    }
                    drawTextId(onlineMenuTexts[item], font, x, y, 3);
                    int width = lastTextWidth();
                    if (hasValue) {
                        fonts[font].setPalette(valuePalette);
                        int clipWidth = 118;
                        int overlap;
                        // The value column is centred at x 180 and 118 wide; if the label's right
                        // edge comes within 3 pixels of 118 the column shrinks. An 80-wide label
                        // at x 80 gives 80 + 40 - 118 = 2, so the width becomes 118 - (6 << 1) =
                        // 106.
                        if ((overlap = x + (width >> 1) - 118) > -3) {
                            clipWidth = 118 - (overlap + 4 << 1);
                        }
                        // Items 0 to 2 show the stored name, number and country; any later value
                        // row shows the current score.
                        String value = item < 3 ? userFields[item] : "" + score;
                        int offset;
                        if ((offset = marqueeOffset(value, font, clipWidth, 1, selected)) != 0 && selected) {
                            scrollingItem = item;
                        }
                        // The clip keeps a scrolling value inside its column; the previous clip is
                        // pushed and restored so later drawing is not cut off.
                        MathUtil.pushClip(graphics, null);
                        MathUtil.clipRect(graphics, 180 - (clipWidth >> 1), 0, clipWidth, 400);
                        drawText(value, font, offset + 180, y, 3);
                        MathUtil.popClip(graphics, null);
                        if (width > maxWidth) {
                            maxWidth = width;
                        }
                    }
                    y += 26;
                }
                item++;
            }
            // After the loop y has moved past every row, so subtracting length * 26 gets back to
            // the first row, and the cursor sprite is placed to the left of the widest label
            // drawn.
            sprites[48].drawFrame(graphics, 0, 80 - (maxWidth >> 1) - 35 - 2, y - length * 26 - 3 + 26 * menuCursor[1], 0);
            redraw[1] = false;
        }
        switch (onlineMode) {
            case 1:
            case 2:
                {
                    String text = null;
                    if (redraw[2]) {
                        touchZones = null;
                        boolean hasChar = inputState[2] != 0;
                        // Frame height counts the title, the typed text and the character rows:
                        // with 4 rows of characters, (104 - 2) / 26 = 3, which gives 6.
                        int rows = 3 + (charRows.length * 26 - 2) / 26;
                        int titleId = 6;
                        int font = 0;
                        int palette = 1;
                        if (onlineMode == 2) {
                            titleId = 7;
                        }
                        int y;
                        if (keypadLayout) {
                            y = drawDialogFrame(rows, 0, 2, 0);
                            // The frame is centred on y 200, so twice the distance from its top to
                            // 200 is its height, and white lines mark its top and bottom edges.
                            int height = 200 - y << 1;
                            graphics.setColor(16777215);
                            graphics.drawLine(0, y, 240, y);
                            graphics.drawLine(0, y + height, 240, y + height);
                            y += 23;
                            drawWrappedText(wrapText(MathUtil.getText(titleId), 3, 240), 3, 120, y, 3);
                            y += 39;
                        } else {
                            drawTouchFrame();
                            fonts[2].palette = 1;
                            drawTextId(titleId, 2, 120, 106, 3);
                            String leftKey = MathUtil.getText(2);
                            String rightKey = MathUtil.getText(1);
                            drawSoftKeys(leftKey, rightKey, 5);
                            y = 400 - (rows * 26 - 26) >> 1;
                            font = 1;
                            palette = 0;
                        }
                        text = inputText.toString();
                        fonts[font].setPalette(palette);
                        drawText(text, font, 120, y, 3);
                        // blinking character that is still being chosen
                        if (hasChar && inputState[4] % 500 < 250) {
                            // The pending character goes just past the right edge of the centred
                            // text, one glyph spacing further; an odd text width adds a pixel to
                            // make up for the halving.
                            int spacing = useNativeFont() ? NativeFont.charSpacing() : fonts[font].charSpacing();
                            if (lastTextWidth() % 2 != 0) {
                                spacing++;
                            }
                            fonts[font].setPalette(2);
                            drawText("" + (char) inputState[2], font, (240 + lastTextWidth() >> 1) + spacing,
                                    y, 6);
                        }
                        y += 26;
                        drawCharRows(y, font);
                        // While a character is pending the layer stays dirty so the blink keeps
                        // being redrawn.
                        if (!hasChar) {
                            redraw[2] = false;
                        }
                    }
                    boolean done = false;
                    updateTextInput();
                    if (handleTextKeys()) {
                        redraw[2] = true;
                    } else if (charKeyPressed()) {
                        redraw[2] = true;
                    } else if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0 || keyStates[6] < 0) {
                        if (keyStates[19] < 0) {
                            done = true;
                        }
                    } else {
                        done = true;
                        if (text == null) {
                            text = inputText.toString();
                        }
                        if (onlineMode == 1) {
                            userFields[0] = text;
                        } else {
                            userFields[1] = text;
                        }
                    }
                    if (done) {
                        endTextInput();
                        onlineMode = 0;
                        // Setting stateEntered rebuilds the whole online menu with the new value
                        // on the next frame.
                        stateEntered = true;
                    }
                    return;
                }
            case 3:
                updateCountrySelect();
                return;
            case 4:
            case 5:
                {
                    int step = requestStep;
                    if (redraw[2]) {
                        touchZones = null;
                        int leftText = 3;
                        int rightText = -1;
                        int rows = 1;
                        // The failure step shows a message with a single right soft key and a
                        // taller frame; every other step shows a wait text with a left soft key.
                        if (step == -1) {
                            leftText = -1;
                            rightText = 0;
                            rows = 4;
                        }
                        int font = 0;
                        int textFont = 3;
                        if (keypadLayout) {
                            int y = drawDialogFrame(rows, 0, leftText, rightText);
                            int height = 200 - y << 1;
                            graphics.setColor(16777215);
                            graphics.drawLine(0, y, 240, y);
                            graphics.drawLine(0, y + height, 240, y + height);
                        } else {
                            drawTouchFrame();
                            String leftKey = leftText != -1 ? MathUtil.getText(3) : null;
                            String rightKey = rightText != -1 ? MathUtil.getText(0) : null;
                            drawSoftKeys(leftKey, rightKey, 5);
                            font = 1;
                            textFont = 2;
                        }
                        if (step != -1) {
                            drawWrappedText(wrapText(MathUtil.getText(12), textFont, 240), textFont, 120, 200, 3);
                        } else {
                            int messageId = 13;
                            // Status -2 and status 5 have their own messages; status 5 also takes
                            // the player name the server returned and puts it into the message at
                            // the '%' mark. Any other failure adds the raw status in brackets.
                            if (requestResult == -2) {
                                messageId = 14;
                            } else if (requestResult == 5) {
                                messageId = 15;
                                userFields[0] = scoreClient.getPlayerName();
                            }
                            String message = MathUtil.getText(messageId);
                            if (messageId == 13) {
                                message = message + " (" + requestResult + ")";
                            } else if (messageId == 15) {
                                message = MathUtil.replace(message, "%", userFields[0], false);
                            }
                            fonts[font].setPalette(0);
                            drawWrappedText(wrapText(message, font, 240), font, 120, 200, 3);
                        }
                        redraw[2] = false;
                    }
                    if (step == 0) {
                        // The number and the country code are joined with '^'; maskNumber later
                        // stops reading at that mark.
                        String key = userFields[1] + "^" + countryText(countryIndex, true);
                        scoreClient.setUserKey(key);
                        scoreClient.setName(userFields[0]);
                        scoreClient.setPhone(key);
                        scoreClient.setExtra(null);
                        requestStep = 1;
                    } else if (step == 2) {
                        if (!keypadLayout) {
                            requestStep = 6;
                        }
                        // Mode 4 asks for a ranking and then stays at step 4 once it succeeds;
                        // mode 5 submits the score, and its success goes on to fetching the table.
                        if (onlineMode == 4) {
                            scoreClient.requestRanking();
                            requestStep = 3;
                        } else {
                            scoreClient.submitScore(score, countryIndex + 1, 1);
                            requestStep = 5;
                        }
                    } else if (step == 6) {
                        scoreClient.requestTable(countryIndex + 1, 10, 1, 0);
                        requestStep = 7;
                    } else if (step == 8) {
                        closeScoreClient();
                        // The player's rank is kept in the cursor slot so that the high-score list
                        // highlights the row with that rank.
                        menuCursor[1] = scoreClient.getPlayerRank();
                        changeState(57);
                        return;
                    }
                    // odd steps wait for the pending request to answer
                    poll: {
                        switch (requestStep) {
                            case 1:
                                scoreClient.pollLogin();
                                break;
                            case 3:
                                scoreClient.pollRanking();
                                break;
                            case 5:
                                scoreClient.pollSubmit();
                                break;
                            case 7:
                                scoreClient.pollTable();
                                break;
                            default:
                                break poll;
                        }
                        // A status of -1 keeps polling on later frames; success calls
                        // finishRequest and moves to the next even step, and any failure jumps to
                        // -1.
                        if ((requestResult = scoreClient.getStatus()) != -1) {
                            if (requestResult != 0) {
                                requestStep = -1;
                            } else {
                                scoreClient.finishRequest();
                                switch (requestStep) {
                                    case 1:
                                        requestStep = 2;
                                        break;
                                    case 3:
                                        requestStep = 4;
                                        break;
                                    case 5:
                                        requestStep = 6;
                                        break;
                                    case 7:
                                        requestStep = 8;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                    // A step change only asks for a repaint this frame; key handling waits until
                    // the step stays the same for a frame.
                    if (requestStep != step) {
                        redraw[2] = true;
                        return;
                    }
                    boolean done = false;
                    if (step == -1) {
                        if (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0) {
                            done = true;
                        }
                    } else if (keyStates[19] < 0) {
                        done = true;
                    }
                    if (done) {
                        closeScoreClient();
                        onlineMode = 0;
                        stateEntered = true;
                    }
                    return;
                }
            default:
                {
                    int selection;
                    if (!keypadLayout) {
                        // In the touch layout the selection comes from the touch zones rather than
                        // from the cursor row.
                        selection = touchMenuSelection(1, 3, 5);
                    } else {
                        selection = menuCursor[1];
                    }
                    // Item 3 cannot be chosen; every other item can.
                    selectEnabled = selection != 3;
                    if (menuSelected(1, length, 11, 12, true)) {
                        selectEnabled = true;
                        System.out.println("index " + selection + " selected");
                        if (selection == 5) {
                            leaveOnlineMenu();
                        } else if (selection == 4) {
                            onlineMode = 5;
                        } else if (selection == 0) {
                            String name;
                            // the default placeholder is not offered for editing
                            if ((name = userFields[0]) == "GUEST") {
                                name = null;
                            }
                            // The limits passed are 8 characters for the name and 16 for the
                            // number; the country list starts input with -1 so typed characters
                            // only move its cursor.
                            beginTextInput(name, 8, 0);
                            onlineMode = 1;
                        } else if (selection == 1) {
                            String phone;
                            if ((phone = userFields[1]) == "1234567890") {
                                phone = null;
                            }
                            beginTextInput(phone, 16, 1);
                            onlineMode = 2;
                        } else if (selection == 2) {
                            onlineMode = 3;
                            beginTextInput((String) null, -1, 2);
                        }
                    }
                    // A scrolling value keeps the menu redrawing; when the cursor moves off it the
                    // marquee item is cleared.
                    if (scrollingItem == menuCursor[1]) {
                        redraw[1] = true;
                    } else {
                        scrollingItem = -1;
                    }
                    if (!keypadLayout) {
                        if (keyStates[19] < 0) {
                            leaveOnlineMenu();
                            return;
                        }
                        // The touch layout repaints the menu every frame.
                        redraw[1] = true;
                    }
                    return;
                }
        }
    }

    /**
     * Returns a country code or name for the index, falling back to the stored defaults when the
     * index is out of range, so list rows past the end still have text to draw.
     */
    private static String countryText(int index, boolean code) {
        try {
            if (code) {
                return countryCodes[index];
            }
            return countryNames[index];
        } catch (Exception e) {
            if (code) {
                return fallbackCountryCode;
            }
            return fallbackCountryName;
        }
    }

    private static void updateCountrySelect() {
        int length = countryNames.length;
        if (scrollingItem == menuCursor[2]) {
            redraw[2] = true;
        } else {
            scrollingItem = -1;
        }
        if (redraw[2]) {
            // At most six countries are shown at once, and the frame holds one more row for the
            // title.
            int visible = Math.min(length, 6);
            int font = 0;
            int selectedPalette = 1;
            int currentPalette = 2;
            int y;
            if (keypadLayout) {
                y = drawDialogFrame(visible + 1, 0, 2, 1);
                int height = 200 - y << 1;
                graphics.setColor(16777215);
                graphics.drawLine(0, y, 240, y);
                graphics.drawLine(0, y + height, 240, y + height);
                y += 23;
                drawWrappedText(wrapText(MathUtil.getText(8), 3, 240), 3, 120, y, 3);
                y += 13;
            } else {
                drawTouchFrame();
                fonts[2].palette = 1;
                drawTextId(8, 2, 120, 106, 3);
                String leftKey = MathUtil.getText(2);
                String rightKey = MathUtil.getText(1);
                drawSoftKeys(leftKey, rightKey, 5);
                y = 400 - (visible * 26 - 26) >> 1;
                font = 1;
                selectedPalette = 2;
                currentPalette = 0;
            }
            touchZones = null;
            // Sprite frame 6 is drawn above and below the list, with different last arguments.
            sprites[48].drawFrame(graphics, 6, 114, y, 2);
            y += 26;
            // keep the cursor inside the visible window
            if (menuCursor[2] < listTop) {
                listTop = menuCursor[2];
            } else if (menuCursor[2] - listTop >= visible) {
                listTop = menuCursor[2] - visible + 1;
            }
            int row = 0;
            int index = listTop;
            while (row < visible) {
                String name = countryText(index, false);
                boolean selected = index == menuCursor[2];
                int offset = marqueeOffset(name, font, 236, 1, selected);
                if (selected) {
                    if (offset != 0) {
                        scrollingItem = index;
                    }
                    fonts[font].setPalette(selectedPalette);
                } else if (countryIndex == index) {
                    fonts[font].setPalette(currentPalette);
                } else {
                    fonts[font].setPalette(0);
                }
                MathUtil.pushClip(graphics, null);
                MathUtil.clipRect(graphics, 2, 0, 236, 400);
                drawText(name, font, offset + 120, y, 3);
                MathUtil.popClip(graphics, null);
                y += 26;
                row++;
                index++;
            }
            sprites[48].drawFrame(graphics, 6, 114, y, 0);
            redraw[2] = false;
        }
        boolean done = false;
        selectEnabled = true;
        if (charKeyPressed()) {
            // jump to the first country starting with the typed character
            char typed = (char) inputState[2];
            // Only the first character of each name is compared, and it must match exactly, case
            // included; with no match the cursor stays where it is.
            int i = 0;
            int found;
            while (true) {
                if (i >= countryNames.length) {
                    found = -1;
                    break;
                }
                if (countryNames[i].charAt(0) == typed) {
                    found = i;
                    break;
                }
                i++;
            }
            if (found >= 0) {
                menuCursor[2] = found;
                redraw[2] = true;
            }
        } else if (menuSelected(2, length, 11, 12, true)) {
            // Confirming copies both the index and the name, so the menu and the request steps
            // agree.
            countryIndex = menuCursor[2];
            userFields[2] = countryText(countryIndex, false);
            done = true;
        } else if (keyStates[19] < 0) {
            done = true;
        }
        if (done) {
            endTextInput();
            onlineMode = 0;
            stateEntered = true;
        }
    }

    /**
     * Shows the table scoreClient loaded, one row per entry, plus the player's own row when their
     * rank is beyond 10; key 15, 18 or 6 leaves the online menu.
     */
    private static void updateHighscoreList() {
        if (stateEntered) {
            resetKeys(0);
            prepareScreen();
            redraw[1] = true;
            stateEntered = false;
        }
        if (redraw[1]) {
            String title = MathUtil.getText(11);
            // The title's glyphs are cached in font 3 before the title is drawn.
            cacheGlyphs(3, title, 0, title.length());
            clearArea(0, 0, 240, 400);
            boolean playerBelowTop = scoreClient.getPlayerRank() > 10;
            int rows = scoreClient.getEntryCount() + (playerBelowTop ? 1 : 0);
            int rowHeight = fontHeight(0) + 1;
            // The frame is sized in 26-pixel units: 11 rows at 20 pixels each give 220 / 26 + 1 =
            // 9.
            int frameRows = rows * rowHeight / 26 + 1;
            int font = 0;
            int y;
            if (keypadLayout) {
                y = drawDialogFrame(frameRows + 3, 0, -1, 0);
                y += 49;
                drawWrappedText(wrapText(title, 3, 240), 3, 120, y, 3);
                y += 65;
            } else {
                drawTouchFrame();
                fonts[2].palette = 1;
                drawWrappedText(wrapText(title, 2, 240), 2, 120, 106, 3);
                drawSoftKeys(null, MathUtil.getText(0), 5);
                y = 400 - rowHeight * (rows - 1) >> 1;
                y += 25;
                font = 1;
            }
            // The count was raised by one for the player's row; taking it back off keeps the loop
            // inside the server's entries.
            if (playerBelowTop) {
                rows--;
            }
            for (int i = 0; i < rows; i++) {
                int rank;
                if ((rank = scoreClient.getRank(i)) == menuCursor[1]) {
                    fonts[font].setPalette(2);
                } else {
                    fonts[font].setPalette(0);
                }
                drawText("" + rank, font, 2, y, 6);
                drawText(MathUtil.truncate(scoreClient.getEntryName(i), 10), font, 20, y, 6);
                // Numbers are masked and scores capped at 999999 so the right-aligned columns at x
                // 188 and 238 do not run into each other.
                drawText(maskNumber(scoreClient.getEntryPhone(i)), font, 188, y, 10);
                drawText("" + Math.min(scoreClient.getEntryScore(i), 999999), font, 238, y, 10);
                y += rowHeight;
            }
            // the player's own row below the top ten
            if (playerBelowTop) {
                fonts[font].setPalette(2);
                drawText("" + scoreClient.getPlayerRank(), font, 2, y, 6);
                drawText(userFields[0], font, 20, y, 6);
                drawText(maskNumber(userFields[1]), font, 188, y, 10);
                drawText("" + Math.min(scoreClient.getPlayerScore(), 999999), font, 238, y, 10);
            }
            redraw[1] = false;
        }
        if (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0) {
            leaveOnlineMenu();
        }
    }

    // Replaces the second half of a number (up to '^', at most 16 characters) with dots.
    private static String maskNumber(String number) {
        // Traced on "0123456789^DE": end is 10 and half is 5, the loop puts dots at 9 down to 5,
        // and the result is "01234.....", with the part from '^' on dropped. A 20-character number
        // without '^' is cut to 16, with the last 8 turned into dots.
        if (number != null) {
            int end = number.indexOf('^');
            int length = number.length();
            if (end < 0) {
                end = length;
            }
            if (end > 16) {
                end = 16;
            }
            char[] chars = number.toCharArray();
            int half = end >> 1;
            for (int i = 0; i < half; i++) {
                end--;
                chars[end] = '.';
            }
            return new String(chars, 0, end + half);
        }
        // A null number gives three dots.
        char[] chars = new char[3];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = '.';
        }
        return new String(chars);
    }

    /**
     * Gives each of the first five particles a new first value between 0 and 2048 and a second
     * between 0 and 50.
     */
    private static void randomizeParticles() {
        for (int i = 0; i < 5; i++) {
            particles[i][0] = MathUtil.random(0, 2048);
            particles[i][1] = MathUtil.random(0, 50);
        }
    }

    // Converts the image to gray in place, a band of rows at a time.
    private static void toGrayscale(Image image, int mode) {
        Graphics imageGraphics = image.getGraphics();
        // rgbBuffer must hold at least one whole row: with zero rows per band, bandEnd would never
        // advance. A 4800-entry buffer and a width of 240 give bands of 20 rows, so a height of 50
        // is done as 0-20, 20-40 and 40-50.
        int bandRows = rgbBuffer.length / image.getWidth();
        int width = image.getWidth();
        int height = image.getHeight();
        int bandEnd = 0;
        for (int top = 0; top < height; top = bandEnd) {
            if ((bandEnd += bandRows) > height) {
                bandEnd = height;
            }
            readRgb(image, rgbBuffer, 0, width, 0, top, width, bandEnd - top);
            for (int i = 0; i < (bandEnd - top) * width; i++) {
                // The mean of the blue, green and red bytes is written back into all three
                // channels; alpha is dropped and drawRGB is told not to process it.
                int average = ((rgbBuffer[i] & 0xff) + (rgbBuffer[i] >> 8 & 0xff) + (rgbBuffer[i] >> 16 & 0xff)) / 3;
                int gray = average << 12 >> 12;
                rgbBuffer[i] = gray + (gray << 8) + (gray << 16);
            }
            imageGraphics.drawRGB(rgbBuffer, 0, width, 0, top, width, bandEnd - top, false);
        }
    }

    // Converts a fixed-point speed to km/h or mph.
    private static int convertSpeed(int speed) {
        // speed carries 12 fraction bits: 40960 gives 147456 >> 12 = 36 when metric, or 91627 >>
        // 12 = 22 otherwise. For the second product to fit in an int, speed must stay below about
        // 960000.
        if (speed == 0) {
            return 0;
        }
        int converted;
        if (metricUnits) {
            converted = speed * 36 / 10 >> 12;
        } else {
            converted = speed * 2237 / 1000 >> 12;
        }
        return converted;
    }
}
