/*
 * Runs a racing game's screens as one state machine that updateScene advances by one frame per
 * call. It switches on currentScene, does a small piece of work for that scene (a loading step, a
 * menu redraw, a slice of the race) and moves on through changeScene or pushState. All state lives
 * in static fields shared across scenes. modeByte, explosionTimer, modeY and modeX count steps
 * within a scene, while needsRedraw, menuFlagA and menuFlagB mark first frames and re-entry.
 * fadeStep is the frame's time step in 12-bit fixed point (4096 = 1.0), and every timer below is
 * reduced by it. Each keyStates entry is checked per frame, and a negative value is what the code
 * treats as a press.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * Every member is static, so all scene code works on one shared set of values instead of passing
 * data between methods.
 */
final public class GameScreen extends GameCanvas implements Runnable {

    /**
     * String ids copied into activeMenuIds before setupMenu runs, during loading step 1 of scene
     * 2.
     */
    private static int[] menuIds = { 163, 164, 165, 166, 167, 185,
            168, 169, 170 };

    /**
     * Labels of the options screen (scene 18). Their count sets optionCount, and confirming row 3
     * opens scene 34.
     */
    private static int[] optionLabelIds = { 29, 37, 42, 43 };
    /**
     * Titles indexed by cursors[0], the pause-menu choice, and drawn in the dialogs of scenes 44
     * and 46.
     */
    private static int[] dialogTitleIds = { 17, 21, 25, 20, 18, 22, 23 };
    /**
     * One text resource per help page in scene 19. The array length is both the page count printed
     * as "n/14" and the bound on cursors[0].
     */
    private static int[] helpPageIds = { 280, 285, 287, 288, 289, 290, 291,
            292, 294, 295, 298, 299, 297, 296 };

    /**
     * Indexed by gameMode. Column 2 is the text resource that scene 39 loads into
     * eventDescription.
     */
    private static int[][] modeInfo;

    static final int[][] constantTable;

    /**
     * Every draw goes through this reference. Scene 49 points it at bgImage's Graphics for one
     * render and then restores it.
     */
    static Graphics graphics;

    /**
     * Per-key values. Negative triggers an action, a value of 1 in scene 50 counts as a new
     * throttle press, and values <= 0 on all four start keys count as released.
     */
    static byte[] keyStates;
    /**
     * Drives blinking (frameCounter % 16 < 8) and the arrow swing in scene 46 (frameCounter % 6).
     */
    private static int frameCounter;
    /**
     * Frame duration in thousandths, turned into fadeStep. In modes 3, 4 and 5 it is also summed
     * into bestScore while the race runs.
     */
    static int counterB2;
    /**
     * In scene 15, the prompt is drawn only when the low 9 bits are at most 255, so it shows for
     * half of every 512-unit period.
     */
    static long animTime;
    private static int currentScene;
    private static int mapId;
    private static int mapId2;
    /**
     * The race scene (47-51) that was active when pause was requested. Scene 42 returns to it.
     */
    private static int pendingIndex;
    /**
     * Step counter inside multi-frame scenes such as 0, 10, 12, 13, 40 and 41. Scenes 10, 12 and
     * 40 reset it to 0 when menuFlagA is set.
     */
    private static byte modeByte;
    /**
     * First-frame or dirty marker. Each scene rebuilds its static picture when this is true and
     * clears it afterwards.
     */
    static boolean needsRedraw;
    /**
     * When set, fadeStep is fixed at 409, race scenes divert to the pause menu, and loading scenes
     * restart from step 0.
     */
    private static boolean menuFlagA;
    /**
     * When set on a redraw frame, screens reset their cursor to a default; scene 20 also restarts
     * the credits.
     */
    private static boolean menuFlagB;
    /**
     * Frame step in 4096-per-unit fixed point, derived from counterB2 each frame. Scene 47 may cut
     * it to a third during slow motion.
     */
    private static int fadeStep;

    /**
     * bufferGfx draws into backgroundImage, a 240x400 offscreen image. Loading scenes null both
     * and call System.gc() to free memory before heavy loads.
     */
    private static Graphics bufferGfx;
    private static Image backgroundImage;

    /**
     * Chosen language, 0-8, or -1 before one is chosen. Every pack lookup maps -1 to suffix 0.
     */
    private static int langIndex;
    /**
     * Sums fadeStep in the splash scene. Once loading is done, the scene waits for it to pass
     * 16384, which is 4 x 4096, or 4000 counterB2 units in total.
     */
    private static int scrollY;
    private static Image backgroundImage2;
    private static SpriteSheet currentSprite;

    private static byte[] mapData;
    /**
     * Selection index per cursor slot. Several screens share slots 0, 1 and 2, so each screen
     * resets its slot when it is entered.
     */
    private static int[] cursors;
    /**
     * In scene 11 it marks a confirmed language. Scene 19 sets it when the page is closed.
     */
    private static boolean inputEnabled;
    private static boolean selectionActive;
    /**
     * Per-slot flag to redraw the dialog or page for the cursor stored in the same slot of
     * cursors.
     */
    private static boolean[] cursorChanged;
    private static int[] keyTimers;
    private static int activeCursorIndex;
    /**
     * Language active when scene 11 was entered with menuFlagB, restored if the player backs out.
     */
    private static int menuNode;

    /**
     * Race context: [1] event, [2] stage, [3] prize index, [4] selects the respawn penalty and the
     * start-energy rule, [5] cycles 0-2 to choose music 2-4.
     */
    static byte[] stateBytes;

    /**
     * 0-5, read from column 0 of eventTable. It selects the finish rule, the record ordering and
     * the medal test in scene 47.
     */
    static int gameMode;
    /**
     * Thresholds from eventTable columns 6-8. Mode 1 tests [0], then [1], then [2], giving medals
     * 0, 1 or 2.
     */
    private static int[] medalThresholds;
    /**
     * Whether the finished race succeeded. It selects sound 5 over 6 and whether a medal is drawn.
     */
    private static boolean bonusFlag;
    /**
     * Set every race frame from the finish test. While true, scene 47 shows the result banner
     * instead of racing.
     */
    static boolean running;
    /**
     * Running totals. Index 13 receives combo payouts, 14 and 15 track wreck penalties and counts,
     * and 16 takes counter when a result is recorded.
     */
    static int[] scoreTable;
    /**
     * In scene 20, the credits line currently being printed.
     */
    private static String playerName;
    private static String bundleName;
    /**
     * In scene 20, the character offset where the next printed row of playerName starts.
     */
    private static int messageTimer;
    /**
     * String id of the current credits line. Ids 45-161 are printed, and the sequence restarts
     * after 181.
     */
    private static int creditsLine;
    /**
     * Last scroll offset in the 400-row credits ring. It is -1 at start, so the first frame draws
     * row 0.
     */
    private static int creditsScroll;
    /**
     * In scene 20, the frames left in a 79-pixel image block. During those frames no text rows are
     * drawn.
     */
    private static int coins;
    /**
     * Set by scene 38 for a randomly chosen event. Such a race skips record keeping and goes to
     * the menu afterwards.
     */
    private static boolean bonusMode;
    /**
     * Event index picked by scene 38 and used by scene 39 instead of stateBytes[1].
     */
    private static int bonus;
    /**
     * When true, a finished race goes to scene 54 instead of 41. Scene 41 clears it.
     */
    private static boolean compactLayout;

    private static int[] optionWidths;
    private static byte optionCount;
    private static int cursorX;
    /**
     * Indexed [event][stage][column]. Column 0 is gameMode, 5 is levelParam, 6-8 are medal
     * thresholds and 9 is lapLimit.
     */
    private static int[][][] eventTable;

    private static boolean useMetric;
    private static boolean soundEnabled;
    /**
     * Increased by 2 on the first completion of a stage and on each mode-5 unlock.
     */
    private static int progressPoints;
    /**
     * Best medal slot per event and stage, lower being better. -1 means the stage was never
     * completed.
     */
    private static byte[][] frameIndices;
    /**
     * Best result per event and stage, -1 when empty. Modes 1 and 2 keep the highest value, the
     * other modes keep the lowest.
     */
    private static int[][] bestResults;
    /**
     * Clamped to 99999999 when a result is recorded.
     */
    private static int bestScore2;
    static int cameraX2;
    /**
     * Money-like total. Combos add to it, wrecks take half of it (or 1), and mode-5 prizes add
     * doubled amounts.
     */
    static int counter;
    /**
     * Gauge value where 4096 is full. A well-timed launch or the start sequence sets it to 4096.
     */
    static int energy;
    static int fieldO;
    private static int cooldown;
    /**
     * Time since the player stopped after the finish, summed from fadeStep. 20480 is 5 x 4096 and
     * 40960 is 10 x 4096.
     */
    private static long elapsedTime;
    /**
     * Bit flags set here (0x40 combo paid, 0x80 cooldown expired, 0x40000 race started, 0x80000
     * good launch).
     */
    static int renderFlags;
    /**
     * colCount, cellSize and cellPad trail energy in different ways. cellSize eases up during slow
     * motion and cellPad eases down during a fall.
     */
    private static int colCount;
    private static int cellSize;
    private static int cellPad;

    /**
     * Eases toward 1024 when no start key is held and toward 1792 while one is held during the
     * start sequence.
     */
    private static int angle;
    /**
     * Scene 50 converts it into a launch score. Values 1280-1536 give a perfect start.
     */
    private static int launchThrottle;

    /**
     * Countdown for the snapshot panel. Above 12288 the panel slides down into place, below 4096
     * it slides right out of view.
     */
    private static int bossTimer;
    static boolean fieldQ;
    /**
     * Index into priceTable for the number drawn under the snapshot panel.
     */
    private static int bossHp2;
    /**
     * Image that scene 49 renders the world into. Scene 47 shows it in the sliding panel.
     */
    private static Image bgImage;
    /**
     * Set by scene 49 so that scene 47 passes bgImage to showSnapshot exactly once.
     */
    private static boolean bossActive;
    static SpriteSheet[] sprites;

    /**
     * comboTotal and comboCount build up a combo. When comboTimer runs out, scene 47 pays it and
     * clears both.
     */
    private static int comboTotal;
    private static int comboTimer;
    private static int comboCount;
    /**
     * Black-screen time before a respawn. 819 is about 0.2 x 4096.
     */
    static int respawnTimer;
    private static SpriteSheet[] hudSprites;
    static SpriteSheet playerSprite;
    /**
     * In mode 1, the score compared against medalThresholds.
     */
    private static int cursorIndex;
    /**
     * Slow-motion countdown. While it is positive and the race is not finished, the rest of the
     * frame runs at a third of fadeStep.
     */
    private static int hintCount;
    /**
     * True while slow motion is in effect. It drives the cellSize easing and blocks the cooldown
     * timer.
     */
    private static boolean dataReady;
    /**
     * Text for the current mode, shown as the second page of scene 46 and cleared when the race
     * unloads.
     */
    private static byte[] eventDescription;
    private static byte[] textCache;
    /**
     * Scene 12 checks it for null to decide whether to load the progress sprite before unloading,
     * and nulls it before drawing the bar.
     */
    private static SpriteSheet explosionSprite;
    /**
     * Step counter for incremental loading in scenes 2, 12 and 40, also passed to drawProgressBar
     * as the progress value.
     */
    private static int explosionTimer;
    private static int comboCount2;

    static int cameraHeightOffset;
    private static int cameraOffsetY;
    static int cameraX3;
    private static int respawnLane;

    static int baseX;
    static int baseY;
    static int displayMode;
    static int ammoCount;
    static int brightness;
    private static int cameraDepthOffset;
    static int bulletCount;
    static int elapsed;
    static int trackIndex;
    static int trackCount;
    static int segmentCount;
    static int fieldJ;
    static int segmentIndex;
    static int[] objectYOffsets;
    static int[] overlayY;
    static byte[] frameCodes;
    static int objectCount;
    static boolean exitOpen;
    static int pendingSkip;
    static int levelParam;
    static short[][] trackCurves;
    static short[][] trackHeights;
    static short[][] trackWidths;
    static int[] segmentX;
    static int[] segmentY;
    static byte[] segmentTypes;
    static short[] segmentLengths;
    static short[] segmentFlags;
    static byte[] objectTypes;
    static int[] objectX;
    static int[] objectY;
    static int[] objectZ;
    static int[] objectFrames;
    static int[] objectStates;
    static int[] objectTimers;
    static int[] objectValues;
    /**
     * Per player.mode targets that the three camera offsets ease toward while ammoCount counts
     * down.
     */
    private static int[] levelSpeeds;
    private static int[] levelScales;
    private static int[] levelOffsets;

    static Racer player;
    static Racer ally;
    static int startDelay;
    static Racer bossEntity;
    static Racer partner;
    static Racer rival;
    static Racer boss;
    static int currentSlot2;
    static int bestScore;

    /**
     * In mode 3, startTime x 1000 is added to bestScore once at the finish, guarded by
     * timerRunning.
     */
    static long startTime;
    /**
     * Start-sequence state: modeX is the time spent in the current step, modeY is the step, and
     * modeZ is the charge time in step 4.
     */
    private static int modeX;
    private static int modeY;
    private static int modeZ;
    private static int boostTimer;
    static boolean ended;

    /**
     * Wreck duration. Scene 48 counts it down before sending the player to respawn.
     */
    private static int introTimer;

    private static int introTimer2;
    /**
     * The race ends when player.lap exceeds this value.
     */
    static int lapLimit;
    private static boolean targetHit;
    /**
     * When set, keys 10 and 8 end the race at once with a chosen placing per mode.
     */
    private static boolean cheatActive;

    static int animTick;

    /**
     * Display names, reached through LocaleTable.nameIndices so the list order can differ from the
     * pack order.
     */
    private static String[] languageNames;
    private static boolean historyDirty;
    /**
     * Combo payout tiers. The combo is paid from the first tier whose value is at least
     * comboTotal, or from the last tier.
     */
    static final int[] priceTable;

    private static int[] activeMenuIds;
    private static byte[] settingsData;

    private static boolean timerRunning;
    private static int[] slotKinds;
    /**
     * grid[slot][0] != 0 marks an event as available for the random pick in scene 38.
     */
    private static byte[][] grid;
    private static byte[] flags;
    private static int[][] rewardTable;

    /**
     * Y position of the highlighted choice in the scene 44 and 45 dialogs.
     */
    private static int pulseC;
    static ServerSession configStore;

    /**
     * Advances the active scene by one frame. It computes fadeStep, diverts race scenes to pause,
     * runs the scene's case and increments animTick.
     */
    private static void updateScene() {
        int index = 0;
        // Frame step in 12-bit fixed point
        if (menuFlagA) {
            // 409 is what counterB2 = 100 would give: 100 x 4096 / 1000 = 409.6, truncated.
            fadeStep = 409;
        } else {
            // Example: counterB2 = 40 gives 163840 / 1000 = 163, about 4% of one unit.
            fadeStep = (counterB2 << 12) / 1000;
        }

        // Scenes 47-51 make up the race. Key 18 or menuFlagA saves the scene in pendingIndex and
        // opens the pause menu, which scene 42 later returns from.
        if (currentScene >= 47 && currentScene < 52 && (menuFlagA || keyStates[18] < 0)) {
            MathUtil.stopSound(0);
            pendingIndex = currentScene;
            changeScene(43);
            resetInput();
        }

        switch (currentScene) {
            case 0:
                // Boot in steps: clear and start sounds, apply settings, wait for channel 0 to go
                // quiet, then hand off.
                if (modeByte == 0) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 400);
                    if (MathUtil.channelStates[0] < 7) {
                        MathUtil.initSounds();
                    }
                    ++modeByte;
                } else if (modeByte == 1) {
                    applySettings();
                    ++modeByte;
                } else if (modeByte == 2) {
                    if (!MathUtil.isPlaying(0)) {
                        ++modeByte;
                    }
                } else {
                    changeScene(-1);
                }
                break;
            case 1:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 400);
                // The screen is cleared on every frame, but the pack is loaded only when modeByte
                // reaches 1, so one black frame is presented first.
                if (modeByte == 1) {
                    initGraphics();
                    MathUtil.openResource("/4");
                    backgroundImage2 = MathUtil.readImage(1);
                    MathUtil.closeResource();
                    scrollY = 0;
                    changeScene(2);
                }

                ++modeByte;
                break;
            case 2:
                setClipRect(0, 0, 240, 400);
                graphics.setColor(16777215);
                fillArea(0, 0, 240, 400);
                // Centres the image: 240 - w >> 1 parses as (240 - w) >> 1, so a 200-wide image
                // lands at x = 20. Anchor 20 is Graphics.TOP | LEFT.
                graphics.drawImage(backgroundImage2, 240 - backgroundImage2.getWidth() >> 1, 400 - backgroundImage2.getHeight() >> 1, 20);
                // One loading step runs per frame so the splash keeps drawing between them. Steps
                // 1-11 do work, 12 and 13 are idle, and steps 2/4, 5/6 and 8-11 open and use a
                // pack across frames.
                switch (explosionTimer) {
                    case 1:
                        activeMenuIds = menuIds;
                        setupMenu();
                        break;
                    case 2:
                        MathUtil.openResource("/1");
                        break;
                    case 3:
                        MathUtil.loadRange(0, -1, -1);
                        break;
                    case 4:
                        loadCommonData();
                        MathUtil.closeResource();
                        break;
                    case 5:
                        MathUtil.openResource(new StringBuffer().append("/3").append(LocaleTable.localeSuffixes[langIndex == -1 ? 0 : langIndex]).toString());
                        break;
                    case 6:
                        MathUtil.loadStrings(2);
                        MathUtil.closeResource();
                        break;
                    case 7:
                        bufferGfx = (backgroundImage = Image.createImage(240, 400)).getGraphics();
                        break;
                    case 8:
                        MathUtil.openResource("/5");
                        break;
                    case 9:
                        loadFont(0, 0);
                        hudSprites[0].prepareFrames(0, 0, -1, -1);
                        hudSprites[0].commit();
                        break;
                    case 10:
                        loadFont(2, 2);
                        hudSprites[2].prepareFrames(0, 0, -1, -1);
                        hudSprites[2].prepareFrames(1, 0, -1, -1);
                        hudSprites[2].commit();
                        break;
                    case 11:
                        loadProgressSprite();
                        break;
                    default:
                        break;
                }

                scrollY += fadeStep;
                // explosionTimer stops at 14. After that only scrollY decides when the splash
                // ends.
                if (explosionTimer <= 13) {
                    ++explosionTimer;
                } else if (scrollY > 16384) {
                    // With no language chosen yet, the game goes to the language screen (11).
                    // Otherwise it loads map data and enters loading scene 12 with 14 as the
                    // follow-up.
                    if (langIndex == -1) {
                        langIndex = 0;
                        historyDirty = true;
                        loadSpriteInto(47, false);
                        loadSpriteInto(48, true);
                        pushState(11, 14);
                    } else {
                        if (langIndex == -1) {
                            langIndex = 0;
                        }

                        mapData = MathUtil.getTextBytes(2);
                        pushState(12, 14);
                        backgroundImage2 = null;
                    }
                }
                break;
            case 10:
                if (menuFlagA) {
                    MathUtil.releaseCache();
                    backgroundImage = null;
                    bufferGfx = null;
                    System.gc();
                    modeByte = 0;
                }

                // Scene 10 reloads the language pack over four frames (unload, recreate the
                // buffer, read the entry, apply) and then opens options.
                if (modeByte == 0) {
                    unloadResources();
                    ++modeByte;
                } else if (modeByte == 1) {
                    currentSprite = null;
                    System.gc();
                    bufferGfx = (backgroundImage = Image.createImage(240, 400)).getGraphics();
                    ++modeByte;
                } else if (modeByte == 2) {
                    MathUtil.openResource(new StringBuffer().append("/3").append(LocaleTable.localeSuffixes[langIndex]).toString());
                    MathUtil.loadStrings(0);
                    MathUtil.closeResource();
                    ++modeByte;
                } else if (modeByte == 3) {
                    changeScene(18);
                    applySettings();
                }

                // The bar shows modeByte out of 4 steps.
                drawProgressBar(120, 50, modeByte, 4);
                break;
            case 11:
                // The language list is drawn into the buffer only when dirty. Each frame
                // afterwards adds just the cursor, prompt, softkeys and arrow.
                if (needsRedraw) {
                    beginBufferDraw();
                    setClipRect(0, 0, 240, 400);
                    graphics.setColor(14607345);
                    fillArea(0, 0, 240, 400);
                    hudSprites[2].setPalette(1);
                    for (int language = 0; language < 9; language++) {
                        // Nine rows, 30 pixels apart, starting at y = 65, which matches the cursor
                        // position computed below.
                        drawText(languageNames[LocaleTable.nameIndices[language]], 2, 92, 65 + language * 30, 6);
                    }
                    endBufferDraw();
                    needsRedraw = false;
                    inputEnabled = false;
                    if (menuFlagB) {
                        menuNode = langIndex;
                    }
                }

                setCursorPos(52, 65 + 30 * langIndex);
                drawBuffer();
                measureUtf8Text(wrapBytesOf(MathUtil.getTextBytes(5), 2, 240), 2, 120, 20, 17);
                drawStringId(0, 2, 3, 397, 36);
                // When mapId is 2, the back softkey is hidden and key 19 is ignored below, so a
                // language must be confirmed.
                if (mapId != 2) {
                    drawStringId(1, 2, 237, 397, 40);
                }

                drawArrow(true, cursorX, 65 + langIndex * 30, false);
                // Moving up wraps: 0 goes to -1 and +9 gives 8. The pack is reloaded at once so
                // the screen text changes to the highlighted language.
                if (keyStates[11] < 0 || keyStates[3] < 0) {
                    if (--langIndex < 0) {
                        langIndex += 9;
                    }

                    MathUtil.openResource(new StringBuffer().append("/3").append(LocaleTable.localeSuffixes[langIndex == -1 ? 0 : langIndex]).toString());
                    MathUtil.loadStrings(2);
                    needsRedraw = true;
                }

                if (keyStates[12] < 0 || keyStates[9] < 0) {
                    if (++langIndex >= 9) {
                        langIndex -= 9;
                    }

                    MathUtil.openResource(new StringBuffer().append("/3").append(LocaleTable.localeSuffixes[langIndex == -1 ? 0 : langIndex]).toString());
                    MathUtil.loadStrings(2);
                    needsRedraw = true;
                }

                // Backing out restores the language saved on entry and confirms it through the
                // same path as a selection.
                if (mapId != 2 && keyStates[19] < 0) {
                    langIndex = menuNode;
                    inputEnabled = true;
                }

                if (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0) {
                    inputEnabled = true;
                }

                // On confirmation, caches and the buffer are released before scene 12 loads menus
                // and continues to mapId2.
                if (inputEnabled) {
                    textCache = null;
                    MathUtil.openResource(new StringBuffer().append("/3").append(LocaleTable.localeSuffixes[langIndex == -1 ? 0 : langIndex]).toString());
                    MathUtil.loadStrings(2);
                    mapData = MathUtil.getTextBytes(2);
                    MathUtil.releaseCache();
                    backgroundImage = null;
                    bufferGfx = null;
                    System.gc();
                    historyDirty = false;
                    pushState(12, mapId2);
                }
                break;
            case 12:
                if (menuFlagA) {
                    comboCount2 = 0;
                    MathUtil.closeResource();
                    unloadMenu();
                    currentSprite = null;
                    System.gc();
                    modeByte = 0;
                }

                // If explosionSprite is null, step 1 first loads the progress sprite so the bar
                // can be drawn. Otherwise unloading happens now and step 1 is skipped.
                if (modeByte == 0) {
                    if (explosionSprite == null) {
                        modeByte = 1;
                    } else {
                        unloadResources();
                        modeByte = 2;
                    }
                } else if (modeByte == 1) {
                    if (explosionSprite == null) {
                        MathUtil.openResource("/5");
                        loadProgressSprite();
                        MathUtil.closeResource();
                    }

                    unloadResources();
                    comboCount2 = 0;
                    ++modeByte;
                } else if (modeByte == 2) {
                    // The first frame of step 2 restarts explosionTimer, which loadMenuStep
                    // advances and drawProgressBar shows out of 39.
                    if (needsRedraw) {
                        explosionSprite = null;
                        System.gc();
                        explosionTimer = 0;
                        comboCount2 = 0;
                        needsRedraw = false;
                    }

                    drawProgressBar(120, 50, explosionTimer, 39);
                    if (loadMenuStep()) {
                        // Once loading ends, target 35 re-initialises the profile and plays sound
                        // 1. Targets other than 14 and 18 play sound 0.
                        if (mapId2 == 35) {
                            initAfterLoad();
                            updateProfile();
                            applySettings();
                            MathUtil.playSound(1, 0, 1);
                        } else if (mapId2 != 14 && mapId2 != 18) {
                            MathUtil.playSound(0, 0, 1);
                        }

                        if (mapId2 != 14) {
                            selectionActive = true;
                        }

                        resetInput();
                        resetTimers();
                    }
                }
                break;
            case 13:
                currentSprite = null;
                unloadResources();
                // Scene 13 unloads resources every frame, waits for channel 0 to finish, then
                // unloads menus at step 1.
                if (modeByte == 1) {
                    unloadMenu();
                    resetTimers();
                } else if (!MathUtil.isPlaying(0)) {
                    ++modeByte;
                }
                break;
            case 14:
                // Sound prompt. Choice 0 disables sound and choice 1 enables it (see the
                // assignment on confirm).
                if (menuFlagB || menuFlagA) {
                    cursors[0] = 0;
                }

                graphics.setColor(14607345);
                fillArea(0, 0, 240, 400);
                hudSprites[2].palette = 1;
                measureUtf8Text(wrapBytesOf(MathUtil.getTextBytes(26), 2, 240), 2, 120, 230, 3);

                for (int item = 0; item < 2; ++item) {
                    // Rows sit at y 265 and 285. The highlight sprite is drawn 8 pixels above the
                    // row's y.
                    int itemY = 265 + item * 20;
                    if (item == cursors[0]) {
                        sprites[34].drawFrame(graphics, 0, 25, itemY - 8, 0);
                        hudSprites[1].setPalette(1);
                    } else {
                        hudSprites[1].setPalette(0);
                    }

                    drawMenuItem(item + 27, 1, 110, itemY, 6, false);
                }

                drawSoftkeys(-1, 1, 0);
                drawArrow(true, 10, 265 + cursors[0] * 20 - 3, false);
                // A true result is acted on as a confirmed choice, which saves the setting and
                // moves to the title (15).
                if (handleMenuInput(0, 2, 11, 12, true)) {
                    soundEnabled = cursors[0] == 1;
                    saveSettings();
                    MathUtil.playSound(0, 0, 1);
                    selectionActive = true;
                    changeScene(15);
                }
                break;
            case 15:
                if (needsRedraw) {
                    needsRedraw = false;
                }

                setClipRect(0, 0, 240, 400);
                drawBuffer();
                // animTime & 511 <= 255 shows the prompt during the first 256 of every 512 units.
                if ((animTime & 511L) <= 255L) {
                    hudSprites[0].palette = 1;
                    drawStringId(333, 0, 120, 350, 33);
                }

                drawSplash(true);
                // Any key leaves the title for the main menu (16).
                if (anyKeyPressed()) {
                    resetInput();
                    changeScene(16);
                }
                break;
            case 16:
                updateMainMenu();
                break;
            case 17:
                if (handleCursor(1)) {
                    openMenuItem(cursors[1]);
                }
                break;
            case 18:
                if (menuFlagB || needsRedraw) {
                    if (menuFlagB) {
                        // When mapId is 34, the reset-confirm scene reached from row 3, the cursor
                        // lands back on row 3.
                        if (mapId == 34) {
                            cursors[1] = 3;
                        } else {
                            cursors[1] = 0;
                        }

                        if (MathUtil.channelStates[0] == 0) {
                            MathUtil.stopSound(0);
                        }

                        optionCount = (byte) optionLabelIds.length;
                    }

                    beginBufferDraw();
                    setClipRect(0, 0, 240, 400);
                    drawMenuBackground();
                    graphics.setColor(0);
                    hudSprites[2].palette = 1;
                    drawStringId(167, 2, 120, 106, 3);
                    setSoftkeyLabels(MathUtil.getText(2), MathUtil.getText(1));
                    endBufferDraw();
                    needsRedraw = false;
                    cursorChanged[1] = true;
                }

                drawBuffer();

                // Labels are drawn every frame with the selected row in highlighted palettes.
                // Values are drawn by the second loop.
                for (int option = 0; option < optionCount; ++option) {
                    if (cursors[1] == option) {
                        hudSprites[0].setPalette(1);
                        hudSprites[1].setPalette(2);
                    } else {
                        hudSprites[0].setPalette(0);
                        hudSprites[1].setPalette(0);
                    }

                    drawMenuItem(optionLabelIds[option], 1, 55, 129 + option * 30, 6, false);
                    optionWidths[option] = getLastTextWidth() + hudSprites[0].metrics[3];
                    optionWidths[option] = getLastTextWidth();
                }

                for (int option = 0; option < optionCount; ++option) {
                    if (cursors[1] == option) {
                        hudSprites[0].setPalette(1);
                        hudSprites[1].setPalette(2);
                    } else {
                        hudSprites[0].setPalette(0);
                        hudSprites[1].setPalette(0);
                    }

                    // Row 0 shows sound on/off, row 1 the units choice, row 2 the language name,
                    // and row 3 has no value.
                    int valueId = -1;
                    if (option == 0) {
                        valueId = soundEnabled ? 30 : 31;
                    } else if (option == 1) {
                        valueId = useMetric ? 32 : 33;
                    } else if (option == 2) {
                        valueId = langIndex;
                    }

                    if (valueId != -1) {
                        String valueText;
                        if (option == 2) {
                            valueText = languageNames[LocaleTable.nameIndices[valueId]];
                        } else {
                            valueText = MathUtil.getText(valueId);
                        }

                        drawTextClipped(valueText, 1, 180, 129 + option * 30, 3, false);
                    }
                }

                drawArrow(true, 5, 129 + cursors[1] * 30 - 3, true);
                // handleOptionInput changes the setting on the current row. Its result marks the
                // row for redraw.
                cursorChanged[1] = handleOptionInput(cursors[1]);
                // Confirming row 3 opens scene 34. Other rows are changed only through
                // handleOptionInput.
                if (handleMenuInput(1, optionCount, 11, 12, true) && cursors[1] == 3) {
                    changeScene(34);
                }

                if (keyStates[19] < 0) {
                    MathUtil.playSound(0, 0, 1);
                    returnToMenu();
                }
                break;
            case 19:
                if (needsRedraw) {
                    if (menuFlagB) {
                        cursors[0] = 0;
                        if (MathUtil.channelStates[0] == 0) {
                            MathUtil.stopSound(0);
                        }
                    }

                    cursorChanged[0] = true;
                    needsRedraw = false;
                    setClipRect(0, 0, 240, 400);
                    inputEnabled = false;
                }

                // The page is rebuilt into the buffer only when cursorChanged[0] is set, so
                // turning a page costs one rebuild.
                if (cursorChanged[0]) {
                    beginBufferDraw();
                    setClipRect(0, 0, 240, 400);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 400);
                    drawFrame(graphics, MathUtil.getText(168), 29, -1, 0, MathUtil.getText(2), null, false, false);
                    hudSprites[1].palette = 1;
                    measureUtf8Text(wrapBytesOf(MathUtil.getTextBytes(helpPageIds[cursors[0]]), 1, 120), 1, 120, 200, 3);
                    String pageLabel;
                    // Example: page index 2 prints "3/14".
                    drawText(pageLabel = new StringBuffer().append("").append(cursors[0] + 1).append("/").append(helpPageIds.length).toString(),
                            0, 120, 360, 17);
                    endBufferDraw();
                    cursorChanged[0] = false;
                }

                drawBuffer();
                // The left arrow is hidden on the first page and the right arrow on the last one.
                if (cursors[0] != 0) {
                    drawArrow(false, 40, 200, true);
                }

                if (cursors[0] != helpPageIds.length - 1) {
                    drawArrow(true, 200, 200, true);
                }

                // Keys 13 and 14 flip pages, and the false argument keeps the index from wrapping
                // past either end.
                handleMenuInput(0, helpPageIds.length, 13, 14, false);
                if (keyStates[19] < 0) {
                    inputEnabled = true;
                    returnToMenu();
                    MathUtil.playSound(0, 0, 1);
                }
                break;
            case 20: {
                if (needsRedraw) {
                    setClipRect(0, 0, 240, 400);
                    graphics.setColor(0);
                    fillArea(0, 0, 240, 400);
                    drawFrame(graphics, MathUtil.getText(169), 30, -1, 0, MathUtil.getText(2), null, false, false);
                    needsRedraw = false;
                    if (menuFlagB) {
                        beginBufferDraw();
                        setClipRect(0, 0, 240, 400);
                        graphics.setColor(0);
                        fillArea(0, 0, 240, 400);
                        endBufferDraw();
                        creditsScroll = -1;
                        creditsLine = 45;
                        messageTimer = 0;
                        playerName = MathUtil.getText(creditsLine);
                        coins = 0;
                        if (MathUtil.channelStates[0] == 0) {
                            MathUtil.stopSound(0);
                        }

                        // Reads MIDlet-Version from the MIDlet's descriptor. A null or empty value
                        // falls back to "0.0.0".
                        if ((bundleName = ((MIDlet) GloftASP4.app).getAppProperty("MIDlet-Version")) == null
                                || bundleName.length() == 0) {
                            bundleName = "0.0.0";
                        }
                    }
                }

                // Credits scroll through a 400-pixel ring buffer, one 20-pixel row at a time
                int scroll = (creditsScroll + 1) % 400;
                // The scroll advances one pixel per frame and wraps at 400. Example: creditsScroll
                // 59 gives scroll 60 and row 3, while 399 gives scroll 0 and row 0.
                int row = scroll / 20;
                // On the first of 79 frames, the image block is painted at scroll. If it would run
                // past row 400, the overflow is painted again at the top of the ring.
                if (coins > 0) {
                    beginBufferDraw();
                    if (coins == 79) {
                        fillArea(0, scroll, 240, 79);
                        messageTimer = playerName.length() + 1;
                        graphics.setColor(16777215);
                        graphics.fillRect(60, scroll, 120, 40);
                        sprites[49].drawFrame(graphics, 9, 120, scroll + hudSprites[0].metrics[1], 0);
                        if (scroll + coins > 400) {
                            int overflow = 400 - scroll - hudSprites[0].metrics[1];
                            graphics.setColor(0);
                            fillArea(0, 0, 240, 79 - overflow);
                            graphics.setColor(16777215);
                            fillArea(60, 0, 120, 40 - overflow);
                            sprites[49].drawFrame(graphics, 9, 120, -overflow, 0);
                        }

                        graphics.setColor(0);
                    }

                    endBufferDraw();
                    --coins;
                } else if (creditsScroll / 20 != row) {
                    if (messageTimer >= playerName.length()) {
                        if (++creditsLine <= 161) {
                            playerName = null;
                            String line = MathUtil.getText(creditsLine);
                            if (creditsLine == 46) {
                                int starIndex;
                                if ((starIndex = line.indexOf(42)) < 0) {
                                    line = new StringBuffer().append(line).append(bundleName).toString();
                                } else {
                                    line = MathUtil.replace(line, "*", bundleName, false);
                                }
                            } else if (creditsLine == 149) {
                                coins = 79;
                            }

                            playerName = line;
                            messageTimer = 0;
                        } else if (creditsLine > 181) {
                            creditsScroll = -1;
                            creditsLine = 45;
                            messageTimer = 0;
                            playerName = MathUtil.getText(creditsLine);
                        }
                    }

                    beginBufferDraw();
                    int rowY = row * 20;
                    fillArea(0, rowY, 240, 20);
                    if (playerName.length() != 0 && creditsLine <= 161 && coins == 0) {
                        // Skips leading spaces so a wrapped row does not begin with blanks.
                        int lineStart;
                        for (lineStart = messageTimer; lineStart < playerName.length() && playerName.charAt(lineStart) == ' '; ++lineStart) {
                        }

                        // nextLineEnd returns the end of the span that fits in 230 pixels.
                        // setTextOrigin limits drawing to that span and is reset to -1, -1
                        // afterwards.
                        messageTimer = nextLineEnd(playerName, 1, lineStart, 230);
                        setTextOrigin(lineStart, messageTimer);
                        hudSprites[1].setPalette(1);
                        hudSprites[0].setPalette(1);
                        if (playerName.charAt(0) == '\u00a5') {
                            hudSprites[0].setPalette(4);
                            hudSprites[1].setPalette(3);
                            if (getTextStyle() == 0) {
                                setTextStyle(getTextStyle() + 1);
                            }
                        }

                        drawTextClipped(playerName, 1, 120, rowY + hudSprites[0].metrics[1], 17, false);
                        setTextOrigin(-1, -1);

                        // At the end of the string, charAt throws and the exception is swallowed.
                        // messageTimer then stays at the length, so the next row fetches a new
                        // line.
                        try {
                            char next;
                            if ((next = playerName.charAt(messageTimer)) == ' ' || next == '\n') {
                                ++messageTimer;
                            }
                        } catch (Exception ignored) {
                        }
                    }

                    endBufferDraw();
                }

                creditsScroll = scroll;
                // The ring is shown in a 341-pixel window (y 30-370) in two blits. Example, scroll
                // 100: buffer rows 159-399 fill y 30-270 and rows 0-99 fill y 271-370, so the row
                // being written at 100 sits just below view.
                if (scroll < 341) {
                    setClipRect(0, 30, 240, 341 - scroll);
                    graphics.drawImage(backgroundImage, 0, 30 - scroll - 59, 0);
                }

                // The lower part grows with scroll until it fills the window at 341.
                int visible = Math.min(scroll, 341);
                setClipRect(0, 371 - visible, 240, visible);
                graphics.drawImage(backgroundImage, 0, 371 - scroll, 0);
                if (keyStates[19] < 0) {
                    bundleName = null;
                    returnToMenu();
                    MathUtil.playSound(0, 0, 1);
                }
                break;
            }
            case 21:
                updateScene21();
                break;
            case 22:
                updateScene22();
                break;
            case 23:
                updateScene23();
                break;
            case 25:
                updateScene25();
                break;
            case 26:
                updateScene26();
                break;
            case 27:
                updateScene27();
                break;
            case 29:
                updateScene29();
                break;
            case 30:
                updateScene30();
                break;
            case 31:
                updateScene31();
                break;
            case 33:
                updateScene33();
                break;
            case 34:
                if (handleCursor(2)) {
                    if (cursors[2] == 1) {
                        // Choice 1 wipes progress, records and unlocks, then reapplies and saves
                        // settings. Either choice returns to options.
                        resetProgress();
                        resetRecords();
                        resetUnlocks();
                        applySettings();
                        saveSettings();
                    }

                    changeScene(18);
                }
                break;
            case 35:
                updateScene35();
                break;
            case 36:
                updateScene36();
                break;
            case 37:
                updateScene37();
                break;
            case 38: {
                bonusMode = true;
                optionCount = 0;

                // Counts the unlocked slots to give the range for the random pick.
                for (int slot = 0; slot < grid.length; slot++) {
                    if (grid[slot][0] != 0) {
                        ++optionCount;
                    }
                }

                // Pick a random event among the unlocked ones
                int remaining = MathUtil.random(0, optionCount) + 1;
                // remaining counts down over unlocked slots only. Example: with slots 0, 2 and 5
                // unlocked and remaining = 2, the loop stops with slot = 3.
                int slot = 0;
                while (remaining > 0) {
                    if (grid[slot][0] != 0) {
                        --remaining;
                    }
                    ++slot;
                }

                // slot ends one past the match, so the 3 in the example above gives bonus = 2.
                bonus = (byte) (slot - 1);
                changeScene(39);
                break;
            }
            case 39: {
                // A random event always uses stage 0. A normal event takes the event and stage
                // from stateBytes.
                int eventIndex = bonusMode ? bonus : (int) stateBytes[1];
                byte stage = bonusMode ? (byte) 0 : stateBytes[2];
                if (MathUtil.channelStates[0] == 0 || !MathUtil.isPlaying(0)) {
                    MathUtil.stopSound(0);
                    MathUtil.playSound(7, 0, 1);
                }

                // Rotates 0, 1, 2, which selects race music 2, 3 or 4 in scenes 42 and 50.
                stateBytes[5] = (byte) ((stateBytes[5] + 1) % 3);
                // Copies the stage's parameters into the race globals before prepareEvent runs,
                // then queues the loading scene 40.
                gameMode = eventTable[eventIndex][stage][0];
                medalThresholds[0] = eventTable[eventIndex][stage][6];
                medalThresholds[1] = eventTable[eventIndex][stage][7];
                medalThresholds[2] = eventTable[eventIndex][stage][8];
                lapLimit = eventTable[eventIndex][stage][9];
                eventDescription = MathUtil.getTextBytes(modeInfo[gameMode][2]);
                levelParam = eventTable[eventIndex][stage][5];
                prepareEvent();
                unloadResources();
                comboCount2 = 0;
                pushState(13, 40);
                break;
            }
            case 40:
                if (menuFlagA) {
                    modeByte = 0;
                    comboCount2 = 0;
                    MathUtil.closeResource();
                    unloadRace();
                    System.gc();
                }

                // Step 0 unloads resources once. After that, each frame runs one loadRaceStep (bar
                // out of 28) until it reports completion and the start sequence (50) begins.
                if (modeByte == 0) {
                    if (comboCount2 == 0) {
                        unloadResources();
                        ++modeByte;
                        comboCount2 = 0;
                    }
                } else {
                    if (needsRedraw) {
                        System.gc();
                        comboCount2 = 0;
                        explosionTimer = 0;
                        needsRedraw = false;
                    }

                    drawProgressBar(120, 50, explosionTimer, 28);
                    if (loadRaceStep()) {
                        changeScene(50);
                    }
                }
                break;
            case 41:
                compactLayout = false;
                finishRace();
                unloadResources();
                // Scene 41 waits for channel 0 to go quiet, then unloads the race. A finished
                // normal event reloads menus toward target 35, anything else returns to the main
                // menu with the cursors reset.
                if (modeByte == 1) {
                    unloadRace();
                    eventDescription = null;
                    if (running && !bonusMode) {
                        pushState(12, 35);
                    } else {
                        pushState(12, 16);
                        activeCursorIndex = 0;
                        menuNode = 0;
                        keyTimers[0] = 0;
                    }
                } else if (!MathUtil.isPlaying(0)) {
                    ++modeByte;
                }
                break;
            case 42:
                if (menuFlagA) {
                    changeScene(43);
                    resetInput();
                } else {
                    // For up to 5 x 4096 after the player stops, the result jingle is prepared
                    // again. Before the finish, the race music is prepared again. Then the game
                    // returns to the paused scene.
                    if (elapsedTime > 0L && elapsedTime < 20480L) {
                        MathUtil.prepareSound(bonusFlag ? 5 : 6, 0);
                    } else if (!running) {
                        MathUtil.prepareSound(2 + stateBytes[5], 0);
                    }

                    if (!MathUtil.isPlaying(0)) {
                        if (elapsedTime > 0L && elapsedTime < 20480L) {
                            MathUtil.playSound(bonusFlag ? 5 : 6, 0, 1);
                        } else if (!running) {
                            MathUtil.playSound(2 + stateBytes[5], 0, 0);
                        }
                    }

                    changeScene(pendingIndex);
                    resetInput();
                }
                break;
            case 43:
                updatePauseMenu();
                break;
            case 44:
                // Confirmation for a pause-menu action held in cursors[0]: 1 restarts, 5 leaves
                // through scene 41, and 6 goes to scene 0. Choice 0 returns to the pause menu.
                if (needsRedraw) {
                    renderWorld();
                    renderHud();
                    cursors[1] = 0;
                    cursorChanged[1] = true;
                    needsRedraw = false;
                }

                if (cursorChanged[1]) {
                    setClipRect(0, 0, 240, 400);
                    // drawDialog returns the y of the top row. The title, prompt and choices
                    // follow at offsets of 23, then 39, then 39.
                    int dialogY = drawDialog(4, 0, 2, 1);
                    dialogY += 23;
                    if (cursors[0] == 5 || cursors[0] == 6 || cursors[0] == 1) {
                        hudSprites[3].setPalette(0);
                        drawStringId(dialogTitleIds[cursors[0]], 3, 120, dialogY, 3);
                    }

                    dialogY += 39;
                    hudSprites[0].setPalette(1);
                    drawStringId(31, 0, 120, dialogY, 3);
                    dialogY += 39;
                    pulseC = dialogY - 6;

                    for (int choice = 0; choice < 2; ++choice) {
                        if (choice == cursors[1]) {
                            sprites[48].drawFrame(graphics, 0, 50, dialogY - 3 + choice * 26, 0);
                            hudSprites[0].setPalette(1);
                        } else {
                            hudSprites[0].setPalette(0);
                        }

                        drawStringId(choice == 0 ? 32 : 33, 0, 120, dialogY + 26 * choice, 3);
                    }

                    cursorChanged[1] = false;
                }

                if (keyStates[19] < 0) {
                    MathUtil.playSound(8, 0, 1);
                    changeScene(43);
                    break;
                }

                // selectionActive is cleared only while the restart dialog has its second choice
                // highlighted.
                if (cursors[0] == 1 && cursors[1] != 0) {
                    selectionActive = false;
                } else {
                    selectionActive = true;
                }

                if (handleMenuInput(1, 2, 11, 12, true)) {
                    selectionActive = true;
                    if (cursors[1] == 0) {
                        changeScene(43);
                        break;
                    }

                    bonusFlag = false;
                    running = false;
                    if (cursors[0] == 5) {
                        changeScene(41);
                        break;
                    }

                    if (cursors[0] == 6) {
                        changeScene(0);
                        break;
                    }

                    if (cursors[0] == 1) {
                        restartRace();
                        changeScene(50);
                    }
                }
                break;
            case 45:
                if (needsRedraw) {
                    MathUtil.stopSound(0);
                    renderWorld();
                    renderHud();
                    cursors[1] = 1;
                    cursorChanged[1] = true;
                    needsRedraw = false;
                }

                if (cursorChanged[1]) {
                    setClipRect(0, 0, 240, 400);
                    // Shown after a failed race. The cursor defaults to choice 1, which restarts
                    // the race, while choice 0 leaves through scene 41.
                    int dialogY = drawDialog(3, 0, -1, 1);
                    dialogY += 23;
                    drawBytes(wrapBytesOf(MathUtil.getTextBytes(38), 3, 240), 3, 120, dialogY, 3);
                    dialogY += 39;
                    pulseC = dialogY - 6;

                    for (int choice = 0; choice < 2; ++choice) {
                        if (choice == cursors[1]) {
                            sprites[48].drawFrame(graphics, 0, 50, dialogY - 3 + choice * 26, 0);
                            hudSprites[0].setPalette(1);
                        } else {
                            hudSprites[0].setPalette(0);
                        }

                        drawStringId(choice == 0 ? 32 : 33, 0, 120, dialogY + 26 * choice, 3);
                    }

                    cursorChanged[1] = false;
                }

                selectionActive = cursors[1] == 0;
                if (handleMenuInput(1, 2, 11, 12, true)) {
                    selectionActive = true;
                    if (cursors[1] == 0) {
                        changeScene(41);
                        break;
                    }

                    restartRace();
                    changeScene(50);
                }
                break;
            case 46: {
                if (needsRedraw) {
                    if (menuFlagB) {
                        cursors[1] = 0;
                    }

                    renderWorld();
                    renderHud();
                    cursorChanged[1] = true;
                    needsRedraw = false;
                }

                // Two pages: page 0 is the general text 34 and page 1 is the mode's
                // eventDescription. Either one is wrapped to 200 pixels.
                if (cursorChanged[1]) {
                    byte[] source;
                    if (cursors[1] == 0) {
                        source = MathUtil.getTextBytes(34);
                    } else {
                        source = eventDescription;
                    }

                    byte[] wrapped = wrapBytesOf(source, 0, 200);

                    // Lines are counted as newlines + 1. Example: two newlines give 3 lines and a
                    // dialog of 4 rows.
                    int lineCount = 1;
                    for (int pos = 0; pos < wrapped.length; ++pos) {
                        if (wrapped[pos] == 10) {
                            ++lineCount;
                        }
                    }

                    // The world and HUD are redrawn with needsRedraw set so the HUD is fully
                    // repainted under the new dialog.
                    renderWorld();
                    needsRedraw = true;
                    renderHud();
                    needsRedraw = false;
                    setClipRect(0, 0, 240, 400);
                    int dialogY = drawDialog(lineCount + 1, 0, 2, -1);
                    dialogY += 23;
                    hudSprites[3].setPalette(0);
                    drawStringId(dialogTitleIds[cursors[0]], 3, 120, dialogY, 3);
                    // Centres the text block below the title. Example: 3 lines give 3 x 26 / 2 +
                    // 26 = 65 pixels down.
                    int textY = dialogY + (lineCount * 26 / 2 + 26);
                    hudSprites[0].setPalette(1);
                    measureUtf8Text(wrapped, 0, 120, textY, 3);
                    cursorChanged[1] = false;
                }

                // swing runs -3 to 2, so the arrows move 0-3 pixels. Their area is filled black
                // first because the screen is not fully redrawn each frame.
                int swing = frameCounter % 6 - 3;
                int arrowHeight = sprites[48].getFrameHeight(7);
                int arrowWidth = sprites[48].getFrameWidth(7);
                int arrowOffset = swing > 0 ? swing : -swing;
                graphics.setColor(0);
                if (cursors[1] >= 1) {
                    graphics.fillRect(0, 200 - arrowHeight, arrowWidth << 1, arrowHeight * 3);
                    sprites[48].drawFrame(graphics, 7, 14 - arrowOffset, 200, 1);
                }

                if (cursors[1] < 1) {
                    graphics.fillRect(240 - arrowWidth * 2, 200 - arrowHeight, arrowWidth << 1, arrowHeight * 3);
                    sprites[48].drawFrame(graphics, 7, arrowOffset + 226, 200, 0);
                }

                if ((keyStates[13] < 0 || keyStates[5] < 0) && cursors[1] >= 1) {
                    --cursors[1];
                    cursorChanged[1] = true;
                }

                if ((keyStates[14] < 0 || keyStates[7] < 0) && cursors[1] < 1) {
                    ++cursors[1];
                    cursorChanged[1] = true;
                }

                if (keyStates[19] < 0) {
                    MathUtil.playSound(8, 0, 1);
                    closeInfo();
                }
                break;
            }
            case 47: {
                // Key 10 ends the race with a random or threshold placing, and key 8 ends it with
                // a preset result per mode.
                if (cheatActive) {
                    if (keyStates[10] < 0) {
                        player.lap = lapLimit + 1;
                        if (gameMode != 0 && gameMode != 3 && gameMode != 2) {
                            if (gameMode == 5) {
                                currentSlot2 = 0;
                            } else if (gameMode == 1) {
                                currentSlot2 = 0;
                                cursorIndex = medalThresholds[MathUtil.random(0, 3)];
                            } else if (gameMode == 4) {
                                targetHit = true;
                                currentSlot2 = 0;
                            }
                        } else {
                            currentSlot2 = (byte) MathUtil.random(0, 3);
                        }
                    }

                    if (keyStates[8] < 0) {
                        player.lap = lapLimit + 1;
                        if (gameMode != 0 && gameMode != 3 && gameMode != 2) {
                            if (gameMode == 5) {
                                currentSlot2 = 1;
                            } else if (gameMode == 1) {
                                cursorIndex = 0;
                            } else if (gameMode == 4) {
                                Racer.fuelTable[0][0] = Racer.fuelTable[0][1];
                            }
                        } else {
                            currentSlot2 = 4;
                        }
                    }
                }

                // The race is finished when: lap exceeds lapLimit; mode 4 has slow motion over and
                // the target hit; or mode 1 reaches threshold [0]. Until then, modes 3-5 sum
                // counterB2 into bestScore as race time.
                if (!(running = player.lap > lapLimit || gameMode == 4 && hintCount <= 0 && targetHit || gameMode == 1 && cursorIndex >= medalThresholds[0])
                        && player.mode != -1
                        && (gameMode == 3 || gameMode == 4 || gameMode == 5)) {
                    bestScore += counterB2;
                }

                if (boostTimer >= 0) {
                    boostTimer -= fadeStep;
                }

                // Slow motion: hintCount drops by the real step, then the step for the rest of
                // this frame is cut to a third (409 becomes 136).
                if (hintCount > 0) {
                    if ((hintCount -= fadeStep) > 0 && !running) {
                        fadeStep /= 3;
                        dataReady = true;
                    } else {
                        hintCount = 0;
                        needsRedraw = true;
                        dataReady = false;
                    }
                }

                updateRace();

                // Pays the combo when comboTimer runs out. Example: comboTotal 150 against a tier
                // of 200 adds 50, plus another 200 when partner is active.
                if (comboTimer > 0 && (comboTimer -= fadeStep) <= 0) {
                    int tier = 0;
                    boolean doubled = partner.active;
                    for (; comboTotal > priceTable[tier] && tier < priceTable.length - 1; tier++) {
                    }

                    counter += priceTable[tier] - comboTotal;
                    scoreTable[13] += priceTable[tier] - comboTotal;
                    if (doubled) {
                        counter += priceTable[tier];
                        scoreTable[13] += priceTable[tier];
                    }

                    renderFlags |= 0x40;
                    showComboReward(tier, doubled);
                    comboCount = 0;
                    comboTotal = 0;
                }

                // cooldown runs only outside slow motion and sets 0x80 on the frame it expires.
                if (!dataReady && cooldown > 0 && (cooldown -= fadeStep) <= 0) {
                    renderFlags |= 0x80;
                }

                // Decays by 200 per 4096 of step, and the result is kept at zero or above.
                if (cameraX3 > 0 && (cameraX3 -= 200 * fadeStep >> 12) < 0) {
                    cameraX3 = 0;
                }

                updateRivals(fadeStep);
                if (bossActive) {
                    showSnapshot(bgImage, 4096);
                    bossActive = false;
                }

                updatePlayer(fadeStep);
                updateCamera();
                // After the finish, all three gauges snap to energy. With neither slow motion nor
                // a fall, colCount catches up first and cellSize copies it on a later frame.
                if (running) {
                    colCount = energy;
                    cellSize = energy;
                    cellPad = energy;
                } else if (!dataReady && Racer.fallTime <= 0) {
                    if (colCount != energy) {
                        colCount = energy;
                    } else {
                        cellSize = colCount;
                    }

                    cellPad = colCount;
                } else {
                    colCount = energy;
                    if (dataReady) {
                        int gap;
                        if ((gap = colCount - cellSize) > 0) {
                            // Closes the gap in proportion to the slow motion left. Example: gap
                            // 1000, step 100 and hintCount 2000 add 50. hintCount is positive
                            // whenever dataReady is set.
                            cellSize += fadeStep * gap / hintCount;
                        }

                        if (cellSize > colCount) {
                            cellSize = colCount;
                        }
                    } else {
                        cellSize = colCount;
                    }

                    if (Racer.fallTime <= 0) {
                        cellPad = colCount;
                    } else {
                        int gap;
                        if ((gap = cellPad - colCount) > 0) {
                            // rate is the gap per 4096 of fallTime. Example: gap 2048 with
                            // fallTime 4096 gives rate 2048, so a step of 409 lowers cellPad by
                            // 204.
                            int rate = (gap << 12) / Racer.fallTime;
                            cellPad -= rate * fadeStep >> 12;
                        }

                        if (cellPad < colCount) {
                            cellPad = colCount;
                        }
                    }
                }

                renderWorld();
                renderHud();
                // The snapshot panel drops in from 104 pixels above while bossTimer is above 12288
                // and slides right by up to 142 pixels below 4096. Example: 2048 gives slideX =
                // 71.
                if (bossTimer > 0) {
                    bossTimer -= fadeStep;
                    renderOverlay();
                    int slideX = 0;
                    int slideY = 0;
                    if (bossTimer < 4096) {
                        slideX = (4096 - bossTimer) * 142 / 4096;
                    } else if (bossTimer > 12288) {
                        slideY = (bossTimer - 12288) * 104 / 4096;
                    }

                    graphics.setColor(16777215);
                    fillArea(slideX + 98, 60 - slideY, bgImage.getWidth() + 4, 104);
                    graphics.drawImage(bgImage, slideX + 100, 62 - slideY, 20);
                    fillArea(slideX + 98, 60 - slideY + 100 + 4, 124, 16);
                    drawNumber(priceTable[bossHp2], 123, 0, 2, slideX + 160, 178 - slideY, 33);
                }

                // Each frame pulls every offset toward its mode's target by ammoCount / 6144 of
                // the remaining gap. Example: offset 500, target 420 and ammoCount 3072 give 460.
                if (ammoCount > 0) {
                    if ((ammoCount -= fadeStep) < 0) {
                        ammoCount = 0;
                    }

                    int targetOffset = levelSpeeds[player.mode];
                    cameraOffsetY = targetOffset + (cameraOffsetY - targetOffset) * ammoCount / 6144;
                    int targetHeight = levelScales[player.mode];
                    cameraHeightOffset = targetHeight + (cameraHeightOffset - targetHeight) * ammoCount / 6144;
                    int targetDepth = levelOffsets[player.mode];
                    cameraDepthOffset = targetDepth + (cameraDepthOffset - targetDepth) * ammoCount / 6144;
                }

                // Decides success per mode. Modes 0, 2 and 3 compare the placing in currentSlot2,
                // mode 1 uses the score, mode 4 the target and mode 5 first place.
                if (running) {
                    bonusFlag = false;
                    if (gameMode == 5) {
                        bonusFlag = currentSlot2 == 0;
                    } else if (gameMode == 1) {
                        bonusFlag = cursorIndex >= medalThresholds[2];
                    } else if (gameMode == 0) {
                        bonusFlag = currentSlot2 <= 2;
                    } else if (gameMode == 4) {
                        bonusFlag = targetHit;
                    } else if (gameMode == 3) {
                        if (!timerRunning) {
                            bestScore = (int) (bestScore + startTime * 1000L);
                            timerRunning = true;
                        }

                        bonusFlag = currentSlot2 < 3;
                    } else if (gameMode == 2) {
                        bonusFlag = currentSlot2 < 3;
                    }

                    renderOverlay();
                    if (bonusFlag && gameMode != 4) {
                        // Medal 0 is best. Frame 17 + (2 - medal) picks frame 19 for medal 0 and
                        // frame 17 for medal 2.
                        int medal = currentSlot2;
                        byte eventIndex = stateBytes[1];
                        // A mode-5 win unlocks the event's slotKinds item the first time only,
                        // marked in flags.
                        if (gameMode == 5 && flags[slotKinds[eventIndex] + 1] == 0) {
                            flags[slotKinds[eventIndex] + 1] = 1;
                            unlockItem(2, slotKinds[eventIndex] + 1);
                            progressPoints += 2;
                        }

                        if (gameMode == 1) {
                            if (cursorIndex >= medalThresholds[0]) {
                                medal = 0;
                            } else if (cursorIndex >= medalThresholds[1]) {
                                medal = 1;
                            } else if (cursorIndex >= medalThresholds[2]) {
                                medal = 2;
                            }
                        }

                        playerSprite.drawFrame(graphics, 17 + (2 - medal), 120, 203, 0);
                    }

                    graphics.setColor(0);

                    // Dark lines every 2 pixels from y 193 to 207 form the banner behind the
                    // result text.
                    for (int lineY = 193; lineY < 208; lineY += 2) {
                        graphics.drawLine(0, lineY, 240, lineY);
                    }

                    if (gameMode == 4 || !bonusFlag) {
                        drawStringId(bonusFlag ? 76 : 77, 3, 120, 200, 3);
                    }

                    // Once the player has stopped, the jingle starts when elapsedTime is 0. The
                    // game continues after the jingle ends and 5 x 4096 have passed, or after 10 x
                    // 4096 in any case.
                    if (player.speed == 0) {
                        if (gameMode == 4 && bonusFlag && animTick % 4 < 2) {
                            drawNumber(counter, 123, 0, 3, 120, 95, 17);
                        }

                        if (elapsedTime == 0L) {
                            MathUtil.playSound(bonusFlag ? 5 : 6, 0, 1);
                        }

                        if (!MathUtil.isPlaying(0) && elapsedTime > 20480L || elapsedTime > 40960L) {
                            MathUtil.stopSound(0);
                            // A failed normal race goes to the retry dialog (45). Successes and
                            // random events wait for confirmation.
                            if (!bonusFlag && !bonusMode) {
                                changeScene(45);
                                break;
                            }

                            if (frameCounter % 16 < 8) {
                                hudSprites[3].setPalette(0);
                                drawStringLines(wrapString(MathUtil.getText(117), 3, 220), 3, 120, 335, 17);
                            }

                            // Keys 15 and 6, or a touch in the 140 x 40 box at (50, 325), confirm.
                            // Until then the scene stays on this frame.
                            if (keyStates[15] >= 0 && keyStates[6] >= 0 && !isTouched(50, 325, 140, 40)) {
                                break;
                            }

                            if (!bonusMode) {
                                byte eventIndex = stateBytes[1];
                                byte stage = stateBytes[2];
                                // Records keep the higher value in modes 1 and 2 and the lower
                                // time in modes 0, 3, 4 and 5. -1 always accepts the new value.
                                if (gameMode != 0 && gameMode != 4 && gameMode != 3 && gameMode != 5) {
                                    if (gameMode == 2) {
                                        if (bestResults[eventIndex][stage] == -1 || bestScore > bestResults[eventIndex][stage]) {
                                            bestResults[eventIndex][stage] = bestScore;
                                        }
                                    } else if (gameMode == 1 && (bestResults[eventIndex][stage] == -1 || cursorIndex > bestResults[eventIndex][stage])) {
                                        bestResults[eventIndex][stage] = cursorIndex;
                                    }
                                } else if (bestResults[eventIndex][stage] == -1 || bestScore < bestResults[eventIndex][stage]) {
                                    bestResults[eventIndex][stage] = bestScore;
                                }

                                if (gameMode == 5) {
                                    // The mode-5 prize is paid doubled (<< 1) and also stored in
                                    // rewardTable[9][1].
                                    counter += LevelData.prizes[stateBytes[3]] << 1;
                                    rewardTable[9][1] = LevelData.prizes[stateBytes[3]] << 1;
                                } else if (gameMode == 1) {
                                    if (cursorIndex >= medalThresholds[0]) {
                                        currentSlot2 = 0;
                                    } else if (cursorIndex >= medalThresholds[1]) {
                                        currentSlot2 = 1;
                                    } else if (cursorIndex >= medalThresholds[2]) {
                                        currentSlot2 = 2;
                                    }
                                }

                                scoreTable[16] = counter;
                                // The first completion grants 2 points. After that, the stored
                                // medal slot only moves down to better results.
                                if (frameIndices[eventIndex][stage] == -1) {
                                    progressPoints += 2;
                                    frameIndices[eventIndex][stage] = (byte) currentSlot2;
                                } else if (frameIndices[eventIndex][stage] > (byte) currentSlot2) {
                                    frameIndices[eventIndex][stage] = (byte) currentSlot2;
                                }

                                if (bestScore2 > 99999999) {
                                    bestScore2 = 99999999;
                                }
                            }

                            if (compactLayout) {
                                changeScene(54);
                                break;
                            }

                            changeScene(41);
                            break;
                        }

                        // elapsedTime grows only after the player has stopped at the finish.
                        elapsedTime += (long) fadeStep;
                    }
                }

                needsRedraw = false;
                if ((frameCounter & 7) == 0) {
                }
                break;
            }
            case 48:
                updateWreck();
                renderWorld();
                renderHud();
                // When the wreck timer expires, the racers are cleared and the game goes to the
                // respawn scene (51) and then back to the race. Example penalty: counter 75 loses
                // 37, unless stateBytes[4] is 1, which takes 1.
                if ((introTimer -= fadeStep) <= 0) {
                    keyStates[15] = 0;
                    cameraX2 = 0;
                    Racer.despawnRival();
                    Racer.clearPlayer();
                    boss.active = false;
                    ended = false;
                    respawnTimer = 819;
                    pushState(51, 47);
                    int penalty;
                    if (stateBytes[4] == 1) {
                        penalty = 1;
                    } else {
                        penalty = counter / 2;
                    }

                    counter -= penalty;
                    scoreTable[14] -= penalty;
                    scoreTable[15]++;
                }
                break;
            case 49: {
                Graphics savedGraphics = graphics;
                graphics.setColor(16777215);
                setClipRect(0, 0, 240, 400);
                fillArea(0, 0, 240, 400);
                // Render the world into the snapshot image
                (graphics = bgImage.getGraphics()).translate(-(120 - bgImage.getWidth() / 2), -(369 - bgImage.getHeight()));
                renderWorld();
                graphics.translate(120 - bgImage.getWidth() / 2, 369 - bgImage.getHeight());
                // The speed is drawn at the image's top-left after the translation is undone, and
                // graphics is restored before any other drawing.
                drawNumber(toDisplaySpeed(player.speed), useMetric ? 39 : 40, 0, 2, 0, 0, 20);
                graphics = savedGraphics;
                bossActive = true;
                fieldQ = false;
                changeScene(47);
                break;
            }
            case 50: {
                // Start sequence before the race
                if (modeY >= 3) {
                    // modeX times the current step from step 3 onwards. Each later step resets it
                    // when it moves on.
                    modeX += fadeStep;
                }

                boolean skidActive = true;
                if (Racer.sectorWidth > 0) {
                    Racer.sectorWidth -= fadeStep;
                } else {
                    skidActive = false;
                    Racer.sectorWidth = 0;
                }

                player.addSkid(fadeStep, 10240, 6, skidActive);
                int overlayFrame = -1;
                boostTimer = 0;
                player.posX = 200;
                // Labelled breaks route each step. Step 5, after advancing, and step 6 fall into
                // the overlay-8 code, step 7 jumps to the overlay-7 code, and every other exit
                // skips both.
                stepDone: {
                    goSignal: {
                        switch (modeY) {
                            case 0:
                                boostTimer = 0;
                                ++modeY;
                                angle = 1024;
                                break stepDone;
                            case 1:
                                if (MathUtil.isPlaying(0)) {
                                    MathUtil.stopSound(0);
                                }

                                MathUtil.playSound(2 + stateBytes[5], 0, 0);
                                ++modeY;
                                break stepDone;
                            case 2:
                                ++modeY;
                                modeX = 0;
                                break stepDone;
                            case 3: {
                                cameraOffsetY = 420;
                                int progress;
                                // Camera drop: progress is modeX / 6144 in 4096 units and eased is
                                // (1 - progress) squared. Example: modeX 3072 gives eased 1024, so
                                // the offset is 420 + 200 = 620.
                                if ((progress = (modeX << 12) / 6144) > 4096) {
                                    progress = 4096;
                                }

                                int remaining = 4096 - progress;
                                int eased = remaining * remaining >> 12;
                                if ((cameraOffsetY += eased * 800 >> 12) < 420) {
                                    cameraOffsetY = 420;
                                }

                                if (player.mode != -1) {
                                    player.mode = 0;
                                }

                                if (modeX > 6144) {
                                    if (stateBytes[4] == 0) {
                                        cellSize = 4096;
                                        energy = 4096;
                                    }

                                    modeX = 0;
                                    ++modeY;
                                }
                                break stepDone;
                            }
                            case 4:
                                cameraOffsetY = 420;
                                // Step 4 charges modeZ to 3276 while colCount fills toward
                                // cellSize at half the step. modeX is reset during the fill so the
                                // 2457 wait starts afterwards. Modes 2 and 3 skip the countdown
                                // and go straight to step 8.
                                if (modeZ < 3276) {
                                    if (colCount < cellSize) {
                                        modeX = 0;
                                        if ((colCount += fadeStep >> 1) > cellSize) {
                                            colCount = cellSize;
                                        }

                                        cellPad = colCount;
                                    }

                                    modeZ += fadeStep >> 1;
                                    break stepDone;
                                }

                                if (modeX > 2457) {
                                    modeX = 0;
                                    if (gameMode != 2 && gameMode != 3) {
                                        ++modeY;
                                    } else {
                                        modeY = 8;
                                    }
                                }
                                break stepDone;
                            case 5:
                                cameraOffsetY = 420;
                                overlayFrame = 9;
                                if (modeX > 2457) {
                                    modeX = 0;
                                    ++modeY;
                                    break;
                                }
                                break stepDone;
                            case 6:
                                break;
                            case 7:
                                break goSignal;
                            case 8: {
                                overlayFrame = -1;
                                if (gameMode == 1 || gameMode == 5 || gameMode == 0) {
                                    player.speed = 0;
                                }

                                boostTimer = 3000;
                                int launch;
                                // launch = (launchThrottle - 1024) x 8, so only launchThrottle
                                // 1280-1536 falls within 2048-4096 and earns full energy and flag
                                // 0x80000.
                                if ((launch = ((launchThrottle - 1024) << 12) / 512) >= 2048 && launch <= 4096) {
                                    energy = 4096;
                                    renderFlags |= 0x80000;
                                }

                                Racer.startRace();
                                changeScene(47);
                                renderFlags |= 0x40000;
                                break stepDone;
                            }
                            default:
                                break stepDone;
                        }

                        cameraOffsetY = 420;
                        overlayFrame = 8;
                        if (modeX <= 2457) {
                            break stepDone;
                        }

                        modeX = 0;
                        ++modeY;
                    }

                    if (player.mode != -1) {
                        player.mode = 1;
                    }

                    overlayFrame = 7;
                    if (modeX > 2457) {
                        modeX = 0;
                        ++modeY;
                        overlayFrame = -1;
                    }
                }

                if (gameMode == 2 || gameMode == 3) {
                    updateRivals(fadeStep);
                }

                renderWorld();
                renderHud();
                renderOverlay();
                if (overlayFrame != -1) {
                    int alpha;
                    // Each overlay stays opaque until modeX 1638, then fades out by 2457. Example:
                    // modeX 2048 gives (409 << 8) / 819 = 127. The value is clamped to 1-255.
                    if (modeX > 1638) {
                        alpha = ((2457 - modeX) << 8) / 819;
                    } else {
                        alpha = 255;
                    }

                    setFadeAlpha(overlayFrame, Math.min(Math.max(alpha, 1), 255));
                    int scale;
                    // The overlay grows from scale 341 to 4096 over the first 1638 units. Example:
                    // modeX 819 gives 341 + 1877 = 2218.
                    if (modeX < 1638) {
                        scale = 341 + modeX * 3755 / 1638;
                    } else {
                        scale = 4096;
                    }

                    drawScaledSprite(overlayFrame, scale, 120, 200, 0);
                }

                // Each frame, angle moves min(3 x step, 4096) / 4096 of the way to its target.
                // Example: a step of 409 covers about 30% of the gap.
                if (keyStates[15] <= 0 && keyStates[11] <= 0 && keyStates[6] <= 0 && keyStates[3] <= 0) {
                    angle += Math.min(Math.max(fadeStep * 3, 0), 4096) * (1024 - angle) >> 12;
                    break;
                }

                if (keyStates[15] == 1 || keyStates[11] == 1 || keyStates[6] == 1 || keyStates[3] == 1) {
                    Racer.sectorWidth = 3276;
                }

                player.updateTimer(fadeStep);
                angle += Math.min(Math.max(fadeStep * 3, 0), 4096) * (1792 - angle) >> 12;
                break;
            }
            case 51:
                graphics.setColor(0);
                setClipRect(0, 0, 240, 400);
                graphics.fillRect(0, 0, 240, 400);
                // The screen stays black until respawnTimer runs out. Then the player is placed at
                // its track position and moved forward past segments whose top flag nibble is 0x8.
                if ((respawnTimer -= fadeStep) < 0) {
                    player.placeOnTrack(player.lap, player.trackSegment, player.trackOffset, 0);
                    while ((segmentFlags[player.trackSegment] & 0xf000) == 32768) {
                        player.advance(1024);
                    }

                    respawnLane = player.posX;
                    player.airborne = false;
                    player.drifting = false;
                    player.driftTime = 0;
                    Racer.fallTime = 0;
                    Racer.targetIndex = -1;
                    Racer.resetRivals();
                    // Outside modes 2 and 3, an active rival is placed 9216 ahead and reset to
                    // rest, and the ally is turned off.
                    if (gameMode != 2 && gameMode != 3 && rival.active) {
                        rival.placeOnTrack(player.lap, player.trackSegment, player.trackOffset, 9216);
                        rival.speed = 0;
                        rival.posX = 0;
                        rival.acceleration = 0;
                        rival.reset();
                    }

                    if (gameMode == 5 && player.lap < 2) {
                        introTimer2 += 30;
                        showBonusMessage(15);
                    }

                    if (gameMode != 2 && gameMode != 3) {
                        ally.active = false;
                    }

                    // Sets startDelay to 16384 (4 x 4096) and clears input and timers so the race
                    // resumes cleanly.
                    startDelay = 16384;
                    resetInput();
                    resetTimers();
                }
                break;
            case 54:
                updateScene54();
                break;
            case 55:
                updateScene55();
                break;
            case 56:
                updateScene56();
                break;
            case 57:
                updateScene57();
                break;
            default:
                break;
        }

        // animTick increments on every call, including frames whose case ended with an early
        // break.
        animTick++;
    }
}
