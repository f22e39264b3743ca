/*
 * A full-screen MIDP GameCanvas that keeps nearly all game state in static fields, so every
 * instance shares one set of tables, counters and buffers. The static initializer fills the fixed
 * lookup tables. The constructor then allocates the key and particle buffers, enters state 1 and
 * reads the WCG application property. The platform's hideNotify and showNotify callbacks pause and
 * resume the game: they clear keys, stop or restart sound slot 0 and raise redraw flags.
 * clearState puts the state machine back to -1. The class declares Runnable, so a thread can drive
 * it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Final and Runnable, with every field static: constructing a second GameScreen reallocates the
 * shared key and particle arrays that the first one used.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    /**
     * String ids copied into activeMenuIds before loadGame runs, during loading step 1 of scene
     * 2.
     */
    private static int[] menuIds = {163, 164, 165, 166, 167, 185, 168, 169, 170};
    /**
     * Only the length of this array is read here: it gives the four rows hit-tested in scene 18.
     */
    private static int[] optionRowIds = {29, 37, 42, 43};
    /**
     * Text ids for the seven menu rows, indexed by row number; its length is also the row count
     * passed to handleDpad.
     */
    private static int[] pauseMenuLabelIds = {17, 21, 25, 20, 18, 22, 23};

    /**
     * Used only by loadRandomTip, as the pool of text entry ids that a loading tip is drawn from
     * at random.
     */
    private static int[] loadingTipIds = {259, 260, 262, 263, 264, 265, 266};
    private static int[] navKeyCodes = {280, 285, 287, 288, 289, 290, 291, 292, 294, 295, 298, 299, 297, 296};
    /**
     * Jagged table whose rows run from one element ({39}) to twelve, so any code indexing past the
     * first element must respect each row's own length.
     */
    private static int[][] menuLayouts = {{16, 10, 1, 7, 14, -4, 20, 9, 16, 10, 11, 13}, {28, 2, 1, 12, 17, 2, 3},
            {31, 2, 1, -1}, {25, 2, 1, 4}, {26, 2, 1, 6, 19}, {32, 2, 1, 6, 1, 2}, {39}, {38}, {0}, {18, 2, 1},
            {19, 2, 10}, {20, 2, 10}, {27, 2, 1, -1}, {17, 10, 1, -1, 8}, {21, 2, 1, 15}, {22, 2, 1, 12, 17, 2, 3},
            {23, 2, 10}, {29, 2, 10, 18, 3}, {30, 2, 10, -1}, {33, 2, 10, 6}, {55, 2, 1}};
    /**
     * Strictly ascending, 31 thresholds from 0 to 1000000. The gap is 8000, then 12000, then 20000
     * per step up to 300000, then 50000 per step.
     */
    private static int[] scoreLevels = {0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 180000, 200000,
            220000, 240000, 260000, 280000, 300000, 350000, 400000, 450000, 500000, 550000, 600000, 650000, 700000,
            750000, 800000, 850000, 900000, 950000, 1000000};
    /**
     * Six rows of three ints, filled in the static initializer.
     */
    private static int[][] shopItems;

    /**
     * Column 0 of each row is the entry used both to seek course objects and to load the track.
     */
    private static int[][] courseTable;
    /**
     * Derived from courseTable.length, so adding a row to that table updates the count
     * automatically.
     */
    private static int courseCount;
    /**
     * Final but assigned in the static initializer: ten rows of eight ints, where column 0 equals
     * the row's own index (0 to 9).
     */
    static final int[][] carData;
    /**
     * Set to carData.length, which is 10; carOwned is sized from it, so it has to be assigned
     * first.
     */
    private static int carCount;
    private static int[][] trackTable;
    private static int[] specialIds;
    /**
     * Cleared by drawDialog whenever the dialog closes.
     */
    private static boolean dialogOpen;
    /**
     * hideNotify sets this to 2 every time the canvas is hidden.
     */
    private static int dialogChoice;
    /**
     * Set to the canvas Graphics at the start of every frame, before updateScene, so drawing
     * helpers can use it without taking a parameter.
     */
    static Graphics screenGraphics;
    /**
     * Holds the wall time of the previous loop iteration; the value -1 turns the stall check in
     * run off.
     */
    private static long lastFrameTime;
    /**
     * Twenty bytes, allocated in the constructor together with liveKeyStates of the same size.
     */
    static byte[] keyStates;
    // Key states written by the key callbacks
    private static byte[] liveKeyStates;
    /**
     * Set to true by hideNotify and cleared by showNotify only after it has tried to restart
     * sound.
     */
    static boolean paused;
    private static long timerStart;
    private static long flushTime;
    private static boolean loopRunning;

    /**
     * renderFrame takes this modulo 6 to choose which HUD group may repaint on the current frame.
     */
    private static int frameCounter;
    /**
     * Milliseconds between the last two frames, capped at 819.
     */
    static int deltaTime;
    /**
     * Holds the System.currentTimeMillis() value captured on the most recent showNotify.
     */
    private static long lastShowTime;
    private static long lastTickTime;
    /**
     * Sum of the capped frame deltas, so it can run slower than wall time after a stall.
     */
    static long gameTime;
    /**
     * Compared against 14 in hideNotify and against 47 or more in showNotify; clearState sets it
     * to -1.
     */
    private static int gameState;
    /**
     * This field, savedState and pauseReturnState are all forced to -1 in the constructor after
     * changeState(1) has run.
     */
    private static int previousState;
    /**
     * Return target written by pushState and used by restoreSavedState.
     */
    private static int savedState;
    /**
     * The race scene (47-51) that was active when pause was requested. Scene 42 returns to it.
     */
    private static int pauseReturnState;
    /**
     * Step counter inside multi-frame scenes such as 0, 10, 12, 13, 40 and 41. Scenes 10, 12 and
     * 40 reset it to 0 when menuFlagA is set.
     */
    private static byte stateStep;
    /**
     * Raised by the constructor and by showNotify, so the first frame after construction or after
     * a resume is drawn in full.
     */
    static boolean fullRedraw;
    /**
     * Latched into menuFlagA at the start of a frame and then cleared, so an event is seen for
     * exactly one frame.
     */
    private static boolean pendingEvent;
    /**
     * When set, frameStep is fixed at 409, race scenes divert to the pause menu, and loading scenes
     * restart from step 0.
     */
    private static boolean menuFlagA;
    /**
     * Each screen reads this flag to decide whether to rebuild its offscreen layer and reset its
     * state before the per-frame drawing.
     */
    private static boolean menuFlagB;
    /**
     * Set by changeState during a frame and moved into menuFlagB once that frame ends.
     */
    private static boolean stateJustChanged;

    /**
     * The time step of the current frame, in 4096ths of a second.
     */
    private static int frameStep;

    /**
     * bufferGfx draws into offscreenImage, a 240x400 offscreen image. Loading scenes null both
     * and call System.gc() to free memory before heavy loads.
     */
    private static Graphics bufferGfx;
    private static Image offscreenImage;
    /**
     * Holds the on-screen Graphics only between beginOffscreen and endOffscreen, and is null
     * otherwise.
     */
    private static Graphics savedGraphics;
    /**
     * Sums frameStep in the splash scene. Once loading is done, the scene waits for it to pass
     * 16384, which is 4 x 4096, or 4000 deltaTime units in total.
     */
    private static int splashTime;
    private static int scrollX;
    private static Image overlayImage;
    private static SpriteSheet fontSprite;
    private static byte[][] logoFrames;
    private static Image previewImage;
    private static byte[] resourceData;
    /**
     * hideNotify writes index 0 whenever gameState is 14, so the array must already be allocated
     * before state 14 can be hidden.
     */
    private static int[] cursors;
    private static int resourceOffset;
    /**
     * Language or mode slot, always set through setMode. A value of 1 selects a comma as the
     * decimal separator, and 7 or 8 selects the native text renderer.
     */
    private static int langIndex;
    /**
     * In scene 11 it marks a confirmed language. Scene 19 sets it when the page is closed.
     */
    private static boolean inputEnabled;
    private static boolean selectionActive;
    /**
     * Per-slot flag that the cursor moved; showMenu redraws when it is set and then clears it.
     */
    private static boolean[] cursorChanged;
    /**
     * Used as the back stack of menu node ids: navigateMenu pushes at menuDepth and
     * popMenu pops from it.
     */
    private static int[] menuBackStack;
    /**
     * Depth of the menu back stack, 0 at the root menu.
     */
    private static int menuDepth;
    /**
     * Current row in menuLayouts; column 0 of a row is the state to enter and columns from 3
     * on are the command targets.
     */
    private static int menuNode;
    /**
     * Six bytes copied to and from a fixed offset in the save record.
     */
    static byte[] stateBytes;
    static int stateSize;
    /**
     * Thresholds from eventTable columns 6-8. Mode 1 tests [0], then [1], then [2], giving medals
     * 0, 1 or 2.
     */
    private static int[] medalThresholds;
    private static boolean soundEnabled;
    static boolean vibrationEnabled;
    /**
     * Per-category score totals; applyScoreEvent adds prices to a slot and counts hits in a
     * companion slot.
     */
    static int[] scoreTable;
    /**
     * In scene 20, the credits line currently being printed.
     */
    private static String creditsText;
    private static String midletVersion;
    /**
     * In scene 20, the character offset where the next printed row of creditsText starts.
     */
    private static int creditsTextPos;
    private static int lives;
    private static int level;
    /**
     * In scene 20, the frames left in a 79-pixel image block. During those frames no text rows are
     * drawn.
     */
    private static int creditsImageFrames;
    private static boolean bonusActive;
    /**
     * Event index picked by scene 38 and used by scene 39 instead of stateBytes[1].
     */
    private static int quickRaceEvent;
    private static boolean hintShown;
    private static int[] textOffsets;
    private static int[] textLengths;
    private static byte[] textData;
    private static int[][] moduleRects;
    private static byte[][] frameData;
    private static byte[][][] animData;
    private static byte[] animFlags;
    private static int[] paletteColors;
    private static int[] ammo;
    /**
     * One row per car, holding the chosen option index for each of the nine parts; reset zeroes
     * every entry.
     */
    private static byte[][] chosenIndexes;
    private static byte[] tileTypes;
    private static int[][] tileRects;
    private static int[][] cellValues;
    private static byte[] mapLayer;
    private static short[][] pathPoints;
    private static int[] pathLengths;
    private static byte optionCount;
	/**
	 * Index of the first menu-list row shown in the scrolling window.
	 */
	private static int menuListTop;
	/**
	 * Number of menu-list rows shown, capped at 9.
	 */
	private static int menuListRows;
    private static int cursorX;
    private static int cursorY;
    private static byte[][][] frameOffsets;
    /**
     * Indexed [event][stage][column]. Column 0 is gameMode, 5 is levelParam, 6-8 are medal
     * thresholds and 9 is lapLimit.
     */
    private static int[][][] eventTable;
    private static int[] colCounts;
    private static int descScroll;
    private static boolean soundOn;
    private static boolean listWrapped;
    private static int currentLevel;
    /**
     * Increased by 2 on the first completion of a stage and on each mode-5 unlock.
     */
    private static int completionPercent;
    private static int animFrame;
    private static int[] cooldowns;
    private static byte[][] levelGrid;
    private static int[][] levelObjects;
    private static int moneySpent;
    private static int rankTier;
    private static int cursorStep;
    private static boolean levelEndRedraw;
    private static boolean leveledUp;
    /**
     * In drawLevelEnd this counts down from 12288 by frameStep each frame, and any negative value
     * makes that screen save and leave.
     */
    private static long levelBannerTimer;
    static int lapCount;
    static int raceTime;
    static int bestTime;
    static int raceState;
    /**
     * Capped at 4096 both in applyScoreEvent and in handleEvent.
     */
    static int energy;
    private static int energyMax;
    private static int boostTimer;
    private static long raceStartTime;
    static int position;
    private static int countdown;
    private static int countdownTimer;
    /**
     * Half the road width in world units; doubled to give the full width that is projected.
     */
    static int roadHalfWidth;
    static int roadShoulder;
    static int laneSpacing;
    private static int cameraAngle;
    private static int cameraDist;
    private static int cameraHeight;
    private static int cameraMode;
    static boolean replayMode;
    private static int replayFrame;
    private static Image hudImage;
    private static boolean hudVisible;

    /**
     * Fifty-two slots indexed by asset id; unloadResources clears all but the one backdrop used by
     * the current phase.
     */
    static SpriteSheet[] sprites;
    private static int[] spriteIds;
    private static Image minimapImage;
    private static byte[][] minimapData;
    private static int[][] minimapPoints;
    private static int minimapX;
    private static int minimapY;
    /**
     * Drawn in two pieces with a wrap at farBackdropOffset, so the layer is expected to be 240 pixels
     * wide.
     */
    private static Image skyImage;
    private static Graphics skyGraphics;
    private static int skyOffset;
    private static int horizonY;
    private static int[] roadLeft;
    private static int[] roadRight;
    private static boolean[] roadVisible;
    private static int roadSegment;
    private static int roadCurve;
    private static int roadHill;
    static int trackLength;
    private static SpriteSheet[] carSprites;
    static SpriteSheet playerSprite;
    private static SpriteSheet shadowSprite;
    private static int spriteFrame;
    private static int spriteCount;
    private static boolean spritesLoaded;
    private static short[] segmentData;
    private static short[][] segmentPoints;
    private static byte[] segmentTypes;
    private static SpriteSheet effectSprite;

    /**
     * effectTimer, effectX, effectY, effectWidth, effectActive and effectPriority describe the one
     * running effect; a zero or negative timer means none is running.
     */
    private static int effectTimer;
    private static int effectFrame;
    static int speed;
    static int trafficSpawnTimer;
    static int acceleration;
    private static int steering;
    private static int gear;
    private static int rpm;
    static int posX;
    private static int driftX;
    static int posY;
    private static int driftY;
    static int posZ;
    static int heading;
    static int pitch;
    static int roll;
    private static int[] speedTable;
    private static int[] gearRatios;
    private static Image[] hudDigits;
    private static Image speedometerImage;
    private static Image needleImage;
    private static int needleAngle;
    private static int hudX;
    private static int hudY;
    /**
     * Slot value last seen by updateGame; when playerPlace differs from it, the slot change is
     * acted on and this field is brought up to date.
     */
    private static int shownPlace;
    private static int hudHeight;
    private static int scoreX;
    private static int scoreY;
    private static int timeX;
    private static int timeY;
    private static int lapX;
    private static int lapY;
    private static int positionX;
    private static int positionY;
    private static int messageX;
    private static int messageY;
    private static Image[][] iconImages;
    private static int iconCount;
    private static int iconFrame;
    static int screenWidth;
    static int screenHeight;
    private static int viewWidth;
    private static int viewHeight;
    private static int viewTop;
    static byte weather;
    private static short[] weatherParticles;
    static int money;
    static int reputation;
    static int totalScore;
    static int raceScore;
    static int bonusScore;
    static int[] opponentScores;
    static int[] opponentTimes;
    static byte[] opponentCars;
    private static int opponentCount;
    static int selectedTrack;
    static boolean trackUnlocked;
    static int selectedCar;
    static int selectedColor;
    private static int colorCount;
    private static byte[] carColors;
    private static short[][][] carModels;
    static short[][] carVertices;
    private static int vertexCount;
    private static int[] projectedX;
    private static int[][] projectedPoints;
    private static byte[] faceColors;
    static short[][] trackVertices;
    static short[][] trackFaces;
    static int[] sortKeys;
    static int[] sortOrder;
    private static int faceCount;
    static byte[] objectTypes;
    static short[] objectX;
    static short[] objectY;
    static byte[] objectFlags;
    private static int[] objectDist;
    static int[] opponentX;
    static int[] opponentY;
    static int[] opponentSpeed;
    static int[] opponentLane;
    static int[] opponentSegment;
    static int[] opponentLap;
    private static int[] pickupX;
    private static int[] pickupY;
    private static int[] pickupType;
    private static int[] pickupTimer;
    private static short[] propIds;
    private static Racer[][] propGrid;
    private static short[] obstacleIds;
    private static Racer[][] obstacleGrid;
    private static int obstacleCount;
    static int[] checkpointTimes;
    private static int[] checkpointSegments;
    static int[] lapTimes;
    private static int checkpointIndex;
    private static int checkpointTimer;
    private static int wrongWayTimer;
    private static int crashTimer;
    private static int crashCount;
    private static int[] crashOffsets;
    private static short[] skidX;
    private static short[] skidY;
    private static int skidCount;
    private static int smokeTimer;
    private static int shakeTimer;
    private static int shakeX;
    private static int shakeY;
    private static int flashTimer;
    private static int flashColor;
    private static int nitroLevel;
    private static int nitroTimer;
    private static int nitroCount;
    private static int[] trailX;
    private static int[] trailY;
    private static int[] trailAge;
    private static int trailCount;
    static Racer playerCar;
    static Racer ghostCar;
    static boolean ghostEnabled;
    static int ghostIndex;
    static Racer policeCar;
    static Racer leaderCar;
    static Racer nearestCar;
    static Racer targetCar;
    static Racer[] cars;
    static int activeCars;
    static int playerRank;
    private static int rankTimer;
    private static int messageId;
    private static String messageText;
    private static int messageColor;
    static long raceTimer;
    private static int bestLap;
    private static int currentLap;
    private static int lapStart;
    private static int lapTotal;
    static boolean raceFinished;
    private static int finishTimer;
    private static int finishPosition;
    static int rewardMoney;
    private static boolean newRecord;
    /**
     * Each entry holds an angle into the sine table and a length bias for one of the five speed
     * lines.
     */
    private static int[][] particles;
    private static int highScoreIndex;
    private static int highScoreBlink;
    private static boolean scoresLoaded;
    static int language;
    /**
     * Set to true by showNotify; nothing in this class resets it.
     */
    private static boolean resumed;
    static boolean languageSelected;
    private static boolean textLoaded;

    /**
     * Display names, reached through LocaleTable.localeCodes so the list order can differ from the
     * pack order.
     */
    private static String[] languageNames;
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
    private static char[][] phoneKeyChars;
    private static String[][] letterGrid;
    private static String[][] digitGrid;
    /**
     * Points at digitGrid in mode 1 and letterGrid otherwise; null cells are gaps that widen
     * the key to their left.
     */
    private static String[][] keyboardGrid;
    private static int[] nameChars;
    /**
     * Scratch buffer that formatNumber fills from its end toward index 0.
     */
    private static byte[] numberBuffer;
    private static int nameLength;
    private static int nameCursor;
    private static boolean nameEditing;
    /**
     * Interval timer: [0] last loop time in ms, [1] accumulated ms, [2] tick count, [3] tick
     * limit; it only runs while [3] is positive.
     */
    private static int[] intervalTimer;
    private static boolean keyboardShown;
    /**
     * Final, 16 ascending values from 5 to 50000, filled in the static initializer.
     */
    static final int[] prizeValues;
    private static int prizeIndex;
    private static int prizeTimer;
    private static int prizeCount;
    private static int[] fontCharCodes;
    private static boolean[] glyphFlags;
    private static int fontHeight;
    private static int fontSpacing;
    private static int lineHeight;
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static int textScroll;
    private static int textLines;
    /**
     * Triples per streak: x offset, y offset and the distance of the end point above row 369.
     */
    private static int[] wheelOffsets;
    /**
     * Eight frames, each listing indexes into wheelOffsets.
     */
    private static int[][] partGroups;
    private static int partIndex;
    /**
     * Sized from LevelData.unlockIds.length, so it always has one slot per id that LevelData
     * declares.
     */
    private static int[] unlockStates;
    private static int unlockCount;
    private static boolean unlocksChanged;
    private static int unlockTimer;
    private static int[] unlockOrder;
    /**
     * A 6 by 9 grid of one-character strings; null cells fill the end of row 4 and all of row 5,
     * so code walking the grid must treat null as an empty position.
     */
    private static String[][] nameGrid;
    private static int cursorRow;
    private static int cursorCol;
    private static String enteredName;
    private static int[] menuColors;
    private static int menuX;
    private static int menuY;
    private static int[] highlightColors;
    private static int[] shadeColors;
    /**
     * Particle positions; in rain mode they are screen pixels, in snow mode world offsets
     * projected per band.
     */
    private static int[] particleX;
    private static int[] particleY;
    private static byte[] particleType;
    private static byte[] particleLife;
    private static byte[] particleSpeed;
    private static int particleCount;
    private static int particleIndex;
    private static int particleSpawn;
    private static int particleRate;
    private static int particleColor;
    private static int particleSize;
    private static int[] sparkX;
    private static int[] sparkY;
    private static short[] sparkDX;
    private static short[] sparkDY;
    private static int sparkCount;
    private static boolean sparksActive;

    /**
     * Cumulative experience bounds: level i covers thresholds[i-1] <= exp < thresholds[i], and
     * thresholds[29] is both the cap on experiencePoints and the start of level 30.
     */
    private static int[] experienceLevels;
    private static int[] tierThresholds;
    private static int[][] eventTargets;
    private static int[][] eventRewards;
    private static int[][] bossTargets;
    private static int[][] bonusTargets;
    private static int[][] eventLevels;
    private static int[] requiredCars;
	/**
	 * Per item, one value per column: 0 is locked, 1 is shown with a blinking or animated marker,
	 * and 2 is set once an upgrade is confirmed.
	 */
	private static byte[][] eventResults;
    /**
     * One byte per car, with the length taken from carCount.
     */
    private static byte[] carOwned;
    private static byte[] buildingStates;
    /**
     * Per category and option: 0 is locked, 1 is purchasable, and 2 is owned. Option 0 is never
     * tested for the purchase path.
     */
    private static byte[][] partOptionStates;
    private static int[][] cupStandings;
    private static int cupIndex;
    private static int cupRace;
    private static int cupPoints;
    private static int cupRank;
    private static int cupTimer;
    private static int cupState;
    private static boolean cupFinished;
    private static int cupRaceCount;
    private static int[][] cupPointsTable;
    private static boolean cupStarted;
    private static int blendColor;
    private static int lastKeyCode;
    private static int fadeLevel;
    private static int fadeTarget;
    private static int fadeSpeed;
    private static int fadeMode;
    /**
     * Diameter of the touch ripple drawn in scene 47: it grows by 5 per frame while held and
     * shrinks by 5 after release.
     */
    private static int touchRingSize;
    private static int titleColor;
    private static int selectColor;
    private static boolean pointerDown;
    /**
     * False from press until release, so it is true whenever no finger is down.
     */
    private static boolean pointerUp;
    /**
     * Set by any drag and cleared by the next press or release; while set, fireKey sends nothing,
     * so dragging moves selections without activating them.
     */
    private static boolean pointerDragging;
    private static int panelWidth;
    private static int panelHeight;
    private static int panelInnerHeight;
    private static int panelX;
    private static int panelY;
    private static int panelStep;
    private static int[] panelItems;
    private static int panelIndex;
    private static int panelCount;
    static ServerSession serverSession;
    private static int[] onlineMenuIds;
    /**
     * Name, number and country name shown on the online menu; null until the menu is first
     * entered.
     */
    private static String[] userFields;
    /**
     * Index into countryNames and countryCodes of the chosen country; the request steps send it
     * plus one to serverSession.
     */
    private static int countryIndex;
    /**
     * Parallel to countryCodes: both hold 11 entries, and index i in one matches index i in the
     * other (China with CN, United States with US). Adding a country means inserting into both
     * arrays at the same position.
     */
    private static String[] countryNames;
    private static String[] countryCodes;
    private static int countrySelection;
    /**
     * Returned by countryText when the index falls outside the country arrays.
     */
    private static String countryName;
    private static String countryCode;
    /**
     * Set only by the constructor from the WCG property and never changed afterwards in this
     * class.
     */
    private static boolean wcgMode;

    static {
        int[] timeLimits = {8000, 4000, 2000};
        int[] rewardSteps = {5000, 10000, 25000};
        // Six shop rows of three ints each.
        shopItems = new int[][]{{227, 5, 294}, {228, 3, 295}, {231, 0, 296}, {229, 2, 297}, {230, 19, 298}, {232, 6, 299}};
        // Six rows where column 0 is a permutation of 0 to 5 and column 1 runs from 214 to 219 in
        // step with it.
        courseTable = new int[][]{{0, 214, 39, 208, 1}, {3, 217, 39, 208, 1}, {1, 215, 39, 209, 4}, {2, 216, 39, 210, 0},
                {4, 218, 39, 211, 3}, {5, 219, 39, 212, 2}};
        courseCount = courseTable.length;
        // Column 7 is 0 for cars 0 and 1 and nonzero for the rest; column 5 is -1 for cars 4 and
        // 9.
        carData = new int[][]{{0, 0, 36, 197, 8, 43, 2, 0}, {1, 0, 37, 200, 4, 40, 2, 0},
                {2, 0, 38, 205, 1, 37, 1, 65000}, {3, 0, 39, 202, 5, 41, 1, 105000}, {4, 0, 40, 201, 2, -1, 0, 10000},
                {5, 0, 41, 204, 6, 36, 0, 350000}, {6, 0, 42, 199, 7, 42, 0, 135000}, {7, 0, 43, 203, 0, 39, 0, 240000},
                {8, 0, 44, 206, 3, 38, 0, 600000}, {9, 0, 45, 198, 2, -1, 0, 25000}};
        // Must come before carOwned is allocated further down, or that array would be created with
        // length 0.
        carCount = carData.length;
        // Nine rows of three ints; column 1 is -1 in the first and last rows.
        trackTable = new int[][]{{320, -1, 0}, {321, 2, 1}, {322, 4, 3}, {323, 6, 5}, {324, 8, 7}, {325, 10, 9}, {326, 12, 11},
                {327, 15, 14}, {328, -1, 13}};
        specialIds = new int[]{3, 2, 7, 9};
        // These assignments repeat the fields' starting values explicitly, so the whole static
        // state begins from a known point.
        screenGraphics = null;
        lastFrameTime = -1L;
        paused = false;
        loopRunning = false;
        frameCounter = 0;
        deltaTime = 0;
        lastShowTime = 0L;
        lastTickTime = 0L;
        gameTime = 0L;
        System.currentTimeMillis();
        savedGraphics = null;
        // Starts at -1, which no array index can equal.
        langIndex = -1;
        medalThresholds = new int[3];
        // Five entries, each a pair of ints.
        particles = new int[5][2];
        highScoreIndex = 0;
        resumed = false;
        textLoaded = false;
        // Index 0 holds the placeholder "?!? N/A ?!?", so the real language names start at index
        // 1. Non-Latin names are written as Unicode escapes to keep the source ASCII.
        languageNames = new String[]{"?!? N/A ?!?", "ENGLISH", "FRAN\u00c7AIS", "DEUTSCH", "ESPA\u00d1OL", "ITALIANO", "BRASILIAN",
                "PORTUGUES", "T\u00dcRK\u00c7E", "\u0420\u0423\u0421\u0421\u041a\u0418\u0419", "POLSKI",
                "\ufe94\ufef4\ufe91\ufeae\ufecc\ufedf\ufe8d", "\u65e5\u672c\u8a9e", "\u7b80\u4f53\u4e2d\u6587"};
        // letters reachable on each phone key
        phoneKeyChars = new char[][]{{'.', ',', '-'}, {'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'}, {'J', 'K', 'L'},
                {'M', 'N', 'O'}, {'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}};
        char[] digitChars = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
        char[] letterChars = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S',
                'T', 'U', 'V', 'W', 'X', 'Y', 'Z'};
        char[] punctuationChars = {'.', '-'};
        char[] controlChars = {'\b', '\n', '\u001a'};
        char[][] digitRows = {{'0', '1', '2', '3', '4', '5', '6'}, {'7', '8', '9'}};
        // Four rows of seven keys; the last row ends with "_" and the "<-" key, so each row has
        // the same width for grid navigation.
        letterGrid = new String[][]{{"A", "B", "C", "D", "E", "F", "G"}, {"H", "I", "J", "K", "L", "M", "N"},
                {"O", "P", "Q", "R", "S", "T", "U"}, {"V", "W", "X", "Y", "Z", "_", "<-"}};
        // The final cell of the second row is null, leaving that position without a key.
        digitGrid = new String[][]{{"0", "1", "2", "3", "4", "5"}, {"6", "7", "8", "9", "<-", null}};
        keyboardGrid = null;
        // Fixed 30-byte buffer, so names are capped at 30 bytes; nameLength and nameCursor both
        // start at 0.
        numberBuffer = new byte[30];
        nameLength = 0;
        nameCursor = 0;
        nameEditing = false;
        intervalTimer = new int[4];
        keyboardShown = false;
        // Ascending prize steps; the field is final, so this is its only assignment.
        prizeValues = new int[]{5, 10, 25, 50, 100, 250, 500, 1000, 2000, 3000, 5000, 10000, 15000, 20000, 30000, 50000};
        // character codes in font glyph order
        fontCharCodes = new int[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 40, 41, 37, 45, 43, 61, 47, 95, 46, 58, 44, 59, 63, 33,
                39, 34, 38, 60, 62, 64, 169, 164, 35, 42, 176, 186, 36, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76,
                77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 192, 193, 194, 195, 196, 199, 200, 201, 202,
                203, 204, 205, 206, 207, 209, 210, 211, 212, 213, 214, 217, 218, 219, 220, 223, 161, 191, 528, 529, 530,
                531, 532, 533, 513, 534, 535, 536, 537, 538, 539, 540, 541, 542, 543, 544, 545, 546, 547, 548, 549, 550,
                551, 552, 553, 554, 555, 556, 557, 558, 559, 304, 286, 350, 260, 280, 262, 321, 323, 346, 377, 379, 268,
                270, 282, 327, 344, 352, 356, 366, 221, 381};
        glyphFlags = null;
        textScroll = 0;
        textLines = 0;
        // 27 values, nine groups of three when read in threes.
        wheelOffsets = new int[]{-15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2, -13, -20, 5,
                14, -20, 15};
        // Eight groups of indices in the range 0 to 8; the groups differ in size, from two to five
        // entries.
        partGroups = new int[][]{{2, 5, 7, 8}, {3, 4}, {0, 6}, {5, 8}, {1, 2}, {0, 8}, {4, 5, 7, 8}, {0, 1, 2, 3, 6}};
        // Naming LevelData here runs its static initialization first, so unlockIds is ready when
        // its length is read.
        unlockStates = new int[LevelData.unlockIds.length];
        unlockCount = 0;
        unlocksChanged = false;
        nameGrid = new String[][]{{"A", "B", "C", "D", "E", "F", "G", "H", "I"},
                {"J", "K", "L", "M", "N", "O", "P", "Q", "R"}, {"S", "T", "U", "V", "W", "X", "Y", "Z", "0"},
                {"1", "2", "3", "4", "5", "6", "7", "8", "9"}, {"_", ".", null, null, null, null, null, null, null},
                {null, null, null, null, null, null, null, null, null}};
        highlightColors = new int[]{16777215, 13434879, 10092543};
        shadeColors = new int[]{13619151, 9408399, 12566463};
        particleRate = 1;
        // Four parallel arrays with a fixed capacity of 15 sparks.
        sparkX = new int[15];
        sparkY = new int[15];
        sparkDX = new short[15];
        sparkDY = new short[15];
        sparksActive = false;
        // Thirty ascending values from 0 to 2000.
        experienceLevels = new int[]{0, 10, 30, 50, 60, 100, 125, 140, 190, 220, 240, 300, 330, 360, 420, 440, 500, 530, 560, 620,
                700, 730, 800, 900, 1000, 1200, 1400, 1600, 1800, 2000};
        tierThresholds = new int[]{5, 10, 16, 22, 30};
        // Six rows of three, each row descending; eventRewards has the same shape and is also
        // descending within each row.
        eventTargets = new int[][]{{30, 20, 10}, {80, 60, 40}, {40, 30, 20}, {60, 40, 20}, {50, 30, 20}, {100, 80, 60}};
        eventRewards = new int[][]{{45000, 30000, 15000}, {120000, 90000, 60000}, {60000, 45000, 30000}, {90000, 60000, 30000},
                {50000, 30000, 20000}, {200000, 150000, 90000}};
        bossTargets = new int[][]{{60, 90000}, {60, 90000}, {80, 150000}, {80, 150000}, {80, 150000}, {100, 200000}};
        // Row 3 is all zeros, unlike every other row.
        bonusTargets = new int[][]{{20, 30000}, {20, 30000}, {30, 45000}, {0, 0}, {30, 45000}, {40, 60000}};
        // A 6 by 5 table that uses each of the 30 experienceLevels values exactly once, spread
        // across the six rows. Editing either table without the other breaks this pairing.
        eventLevels = new int[][]{{0, 10, 30, 100, 240}, {220, 360, 530, 800, 1000}, {50, 60, 190, 330, 440},
                {420, 560, 730, 1200, 1600}, {125, 140, 300, 500, 620}, {700, 900, 1400, 1800, 2000}};
        // Six entries, one per event row; eventResults below is 6 by 5, the same shape as
        // eventLevels.
        requiredCars = new int[]{3, 6, 4, 7, 5, 8};
        eventResults = new byte[6][5];
        // Uses the carCount set above, giving 10 ownership bytes.
        carOwned = new byte[carCount];
        // One state byte per building, with the count taken from LevelData.
        buildingStates = new byte[LevelData.buildingCount];
        partOptionStates = new byte[9][4];
        newMarkX = new int[4];
        lastKeyCode = -256;
        fadeLevel = 0;
        fadeTarget = 0;
        touchRingSize = 5;
        titleColor = 16378801;
        selectColor = 16764416;
        pointerDown = false;
        pointerUp = false;
        pointerDragging = false;
        // panelInnerHeight starts equal to panelHeight at 67.
        panelWidth = 92;
        panelHeight = 67;
        panelInnerHeight = 67;
        // Six ids, filled before any instance exists.
        onlineMenuIds = new int[]{6, 7, 8, 9, 10, 22};
        userFields = null;
        countryIndex = 0;
        countryNames = new String[]{"China", "France", "Germany", "India", "Italy", "Republic of Korea", "Russian Federation",
                "Singapore", "Ukraine", "United Kingdom", "United States"};
        countryCodes = new String[]{"CN", "FR", "DE", "IN", "IT", "KR", "RU", "SG", "UA", "GB", "US"};
        // Defaults paired as "Undefined" and "0" until a country from the two arrays above is
        // chosen.
        countryName = "Undefined";
        countryCode = "0";
    }

    GameScreen() {
        // Passing false to GameCanvas keeps the normal key events instead of suppressing them.
        super(false);
        // The key buffers are rebuilt here, so a new instance starts with every key released.
        keyStates = new byte[20];
        liveKeyStates = new byte[20];
        // Called before the three state fields below are reset, so any value changeState leaves in
        // previousState, savedState or pauseReturnState is overwritten with -1.
        changeState(1);
        previousState = -1;
        savedState = -1;
        pauseReturnState = -1;
        stateStep = 0;
        effectTimer = 0;
        fullRedraw = true;
        // Five parallel arrays with a fixed capacity of 150 particles; all five must stay the same
        // length.
        particleX = new int[150];
        particleY = new int[150];
        particleType = new byte[150];
        particleLife = new byte[150];
        particleSpeed = new byte[150];
        // Full-screen mode is requested before the property check, so it applies whether or not
        // WCG mode is on.
        setFullScreenMode(true);
        // the "WCG" JAD property switches the competition build on
        // Only a parsed value of exactly 1 turns the mode on; any other value leaves wcgMode
        // false.
        if (MathUtil.parseInt(GloftASP4.app.getAppProperty("WCG")) == 1) {
            wcgMode = true;
            // Returning early skips the false assignment below.
            return;
        }
        wcgMode = false;
    }

    /**
     * Called by the platform when the canvas leaves the display; it leaves the game paused until
     * showNotify runs.
     */
    public final void hideNotify() {
        dialogChoice = 2;
        // Clearing keys stops a key that was held at the moment of hiding from staying pressed
        // after resume.
        clearKeyStates();
        try {
            // Any exception is swallowed, so a sound failure can never stop the game from pausing.
            MathUtil.stopSound(0);
        } catch (Exception e) {
            // sound may already be stopped
        }
        // Only state 14 has its first state parameter zeroed on hide.
        if (gameState == 14) {
            cursors[0] = 0;
        }
        paused = true;
    }

    /**
     * Called by the platform when the canvas becomes visible again; it undoes the pause set by
     * hideNotify.
     */
    public final void showNotify() {
        resumed = true;
        fullRedraw = true;
        pendingEvent = true;
        clearKeyStates();
        // Records when the game resumed, separate from the frame timers.
        lastShowTime = System.currentTimeMillis();
        try {
            // Music restarts only in states 47 and above and only if channel 0 has a sound to
            // resume. For example, showNotify in state 50 with the sound loaded replays it, while
            // in state 20 it stays silent.
            if (gameState >= 47 && MathUtil.isSoundLoaded(0)) {
                MathUtil.playSound(0);
            }
        } catch (Exception e) {
            // resuming sound is best effort
        }
        // Cleared last, after the sound attempt, so an exception from sound cannot leave the game
        // paused.
        paused = false;
    }

    /**
     * Puts the state machine at -1, below every state number compared against in this class.
     */
    static void clearState() {
        gameState = -1;
    }


    /*
     * Drives a MIDP game canvas from one loop thread and holds the shared state that loop works on.
     * Key callbacks write into liveKeyStates. Each frame then advances an interval timer, takes a capped
     * frame delta and calls updateScene. After that it copies the key buffer into the keys snapshot,
     * ages it, calls handleInput, sleeps and flushes. State changes go through changeState, which
     * keeps the previous state and one saved return state. Helpers here also handle multi-tap and
     * touch text entry, part-stat tables read from a data stream, 12-bit fixed-point stat modifiers,
     * and a sprite cache decoded into ARGB and drawn scaled through one shared pixel buffer.
     */
    /**
     * Keeps almost all state in static fields, so one instance runs at a time, and its run method is
     * the only game loop.
     */

    /**
     * Whether the finished race succeeded. It selects sound 5 over 6 and whether a medal is drawn.
     */
    private static boolean raceWon;
    /**
     * Set every race frame from the finish test. While true, scene 47 shows the result banner
     * instead of racing.
     */
    static boolean raceOver;
    private static int[] partNameIds;
    private static int[] partIconFrames;
    private static byte[] partOptionCounts;
    private static int[][] optionLabelKeys;
    private static byte[][] partOptionPrices;
    private static byte[][][] partOptionStats;
    private static byte[] statWeights;
    private static int[] currentValues;

    /**
     * Picks text 39 or 40 under the speed dial and text 121 or 122 for the bonus message; when
     * false the bonus value is scaled by 1000/914 before display.
     */
    private static boolean useMetric;
    private static int bonusCount;
    private static int[] statValues;
    /**
     * Best medal slot per event and stage, lower being better. -1 means the stage was never
     * completed.
     */
    private static byte[][] bestMedals;
    /**
     * Best result per event and stage, -1 when empty. Modes 1 and 2 keep the highest value, the
     * other modes keep the lowest.
     */
    private static int[][] bestResults;
    private static int roundCount;
    private static int roundScore;
    static int cursor;
    /**
     * Cycles 0 to 9 and rotates which block of particle slots each snow band uses.
     */
    static int offsetX;
    static int offsetY;
    /**
     * 20480-int scratch buffer, also published as SpriteSheet.sharedPixels; sprite decoding and
     * scaled drawing both write into it, so a scaled sprite must fit in 20480 pixels.
     */
    private static int[] pixelBuffer;
    /**
     * Per cached sprite: width, height, x offset and y offset, stored as signed bytes.
     */
    private static byte[][] iconData;
    private static int[][] iconIndex;

    /**
     * While positive, the flash image is drawn and this drops by frameStep per frame; for example
     * 100 with a step of 50 draws on two frames.
     */
    private static int fadeAlpha;
    private static int titleTextId;
    private static Graphics titleGraphics;
    /**
     * Counts down from 2 in stepFade; at a negative value stepFade does nothing.
     */
    private static int titleStep;
    private static SpriteSheet[] hudSprites;
    private static int eventCount;
    private static boolean eventPending;
    /**
     * Loop counter for steps that repeat themselves by undoing the step increment.
     */
    private static int loadIndex;
    /**
     * The current step of whichever loader is running. Steps without a case only advance.
     */
    private static int loadStep;
    static int activeIndex;
    static int[] values;
    static boolean enabled;
    static Racer playerRacer;
    static Racer rivalRacer;
    private static int entryCount;
    private static boolean entryDone;
    private static boolean restartSound;
    private static int[] bonusPercents;
    private static byte[] rawData;
    private static int totalMoney;
    private static int totalPoints;
    /**
     * List hit region stored by setScrollRegion as {cursor slot, row count, x, top y, width, row
     * height}; when non-null, handleInput tests it every frame. Dropped on every state change.
     */
    private static int[] cachedLines;

    /**
     * Runs on the game thread until state turns negative, then destroys the MIDlet.
     */
    public final void run() {
        try {
            setCommandListener(null);
            loopRunning = true;
            // The loop is left only when state becomes negative or an exception escapes the outer
            // try.
            for (; gameState >= 0; ) {
                // Skip game loop logic when paused
                if (paused) {
                    try {
                        Thread.sleep(50L);
                    } catch (Exception localException) {
                    }
                } else {
                    // Deferred sound restart in states 15 to 17
                    if ((restartSound) && ((gameState == 15) || (gameState == 16) || (gameState == 17))) {
                        MathUtil.stopSound(0);
                        MathUtil.playSound(0, 0, 1);
                        restartSound = false;
                    }

                    // Long stall since the last loop: cycle the notify handlers
                    if ((System.currentTimeMillis() - lastFrameTime > 1500L) &&
                            (lastFrameTime != -1L) &&
                            (((gameState >= 15) && (gameState <= 39)) || ((gameState >= 42) && (gameState <= 51)))) {
                        hideNotify();
                        showNotify();
                    }
                    lastFrameTime = System.currentTimeMillis();

                    if (!paused) {
                        // Advance the interval timer
                        int now = (int) System.currentTimeMillis();
                        // The int cast can wrap, so a negative elapsed time, or one above a second
                        // after a stall, is dropped instead of being added.
                        int elapsed = now - intervalTimer[0];
                        intervalTimer[0] = now;
                        if ((elapsed >= 0) && (elapsed <= 1000)) {
                            int accumulated = intervalTimer[1];
                            // Once [1] reaches 1000 it is not reset until the count reaches the
                            // limit, so the ticks after the first come on consecutive frames.
                            // Example with limit 3: after about a second the count goes 1, 2, 3 on
                            // three frames, and at 3 the accumulator is cleared. The count only
                            // wraps to 0 when it goes past the limit.
                            if (intervalTimer[3] > 0) {
                                if (accumulated >= 1000) {
                                    intervalTimer[2] += 1;
                                    if (intervalTimer[2] >= intervalTimer[3]) {
                                        if (intervalTimer[2] > intervalTimer[3]) {
                                            intervalTimer[2] = 0;
                                        }
                                        intervalTimer[1] = 0;
                                    }
                                } else {
                                    intervalTimer[1] = accumulated + elapsed;
                                }
                            }
                        }

                        lastTickTime = System.currentTimeMillis();
                        Graphics localGraphics = getGraphics();
                        GameScreen localThis = this;
                        if (loopRunning) {
                            // Events raised during the previous frame become visible to this frame
                            // only.
                            menuFlagA = pendingEvent;
                            pendingEvent = false;

                            deltaTime = (int) ((timerStart = System.currentTimeMillis()) - lastShowTime);
                            lastShowTime = timerStart;
                            // Cap the frame delta
                            if (deltaTime > 819) {
                                deltaTime = 819;
                            }
                            gameTime += deltaTime;
                            frameCounter += 1;
                            // An exception from updateScene is dropped, so key aging, input
                            // handling and the flush still happen for this frame.
                            try {
                                screenGraphics = localGraphics;
                                updateScene();
                            } catch (Exception localException1) {
                            }
                            System.currentTimeMillis();
                            // Resets the font after updateScene so each frame starts from the same
                            // text state.
                            screenGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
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
                                keyStates[key] = liveKeyStates[key];
                                if (liveKeyStates[key] != 0) {
                                    if (liveKeyStates[key] < 0) {
                                        liveKeyStates[key] = 0;
                                    } else if (liveKeyStates[key] < 126) {
                                        liveKeyStates[key] = ((byte) (liveKeyStates[key] + 1));
                                        // Soft keys count as released after one frame
                                        if (key >= 18) {
                                            liveKeyStates[key] = ((byte) -liveKeyStates[key]);
                                        }
                                    }
                                }
                            }
                            // Runs after the snapshot so handleInput sees the same key states that
                            // updateScene will see next frame.
                            localThis.handleInput();
                            try {
                                // The fixed 30 ms sleep limits the frame rate and gives the key
                                // callbacks time to run.
                                Thread.sleep(30L);
                            } catch (Exception localException2) {
                            }
                            menuFlagB = stateJustChanged;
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
        GloftASP4.app.destroyApp(true);
    }

    /**
     * Only one key is treated as held at a time. A repeated press of an already-held action is
     * ignored, and every other held key is marked released. Unmapped codes land on action 0.
     */
    protected final void keyPressed(int keyCode) {
        lastKeyCode = keyCode;
        byte action = keyToAction(keyCode);
        if (liveKeyStates[action] > 0) {
            return;
        }
        // Release any other key still held
        for (int i = 0; i < 20; i++) {
            if ((liveKeyStates[i] > 0) && (action != i)) {
                liveKeyStates[i] = ((byte) -liveKeyStates[i]);
            }
        }
        liveKeyStates[action] = 1;
    }

    protected final void keyRepeated(int keyCode) {
    }

    /**
     * Negating keeps the held-frame count as the magnitude; releasing a key that is not held
     * changes nothing.
     */
    protected final void keyReleased(int keyCode) {
        byte action = keyToAction(keyCode);
        if (liveKeyStates[action] > 0) {
            liveKeyStates[action] = ((byte) -liveKeyStates[action]);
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
            case KEY_NUM0:
                return 1;
            case KEY_NUM1:
                return 2;
            case KEY_NUM2:
                return 3;
            case KEY_NUM3:
                return 4;
            case KEY_NUM4:
                return 5;
            case KEY_NUM5:
                return 6;
            case KEY_NUM6:
                return 7;
            case KEY_NUM7:
                return 8;
            case KEY_NUM8:
                return 9;
            case KEY_NUM9:
                return 10;
            case KEY_STAR:
                return 16;
            case KEY_POUND:
                return 17;
        }
        return 0;
    }

    private static void clearKeyStates() {
        for (int i = 0; i < 20; i++) {
            keyStates[i] = 0;
            liveKeyStates[i] = 0;
        }
    }

    /**
     * Returns true only if some action from 1 to 19 was released during this frame (a negative
     * snapshot value); action 0 is not checked.
     */
    private static boolean wasAnyKeyReleased() {
        for (int i = 1; i < 20; i++) {
            if (keyStates[i] < 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Entering state 12 or 40 clears the combo counters. Every change also resets stateStep to 0
     * and drops cachedLines, so per-state work starts fresh.
     */
    private static void changeState(int newState) {
        previousState = gameState;
        gameState = newState;
        stateStep = 0;
        fullRedraw = true;
        stateJustChanged = true;
        if ((gameState == 12) || (gameState == 40)) {
            loadStep = 0;
            loadIndex = 0;
        }
        cachedLines = null;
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
     * Allocates every table before reset, which writes into progress and chosenIndexes. carCount must
     * already be set, because it sizes chosenIndexes.
     */
    private static void allocateTables() {
        Racer.fuelTable = null;
        eventCount = 0;
        eventPending = false;
        raceWon = false;
        raceOver = true;
        sprites = new SpriteSheet[52];
        hudSprites = new SpriteSheet[4];
        SpriteSheet.sharedPixels = pixelBuffer = new int[20480];
        stateBytes = new byte[6];
        chosenIndexes = new byte[carCount][9];
        scoreTable = new int[22];
        cursors = new int[10];
        cursorChanged = new boolean[10];
        menuBackStack = new int[10];
        inputEnabled = true;
        statValues = new int[5];
        currentValues = new int[5];
        langIndex = -1;
        PicFont.setFlag(1, true);
        PicFont.instance.load("/pf24");
        MathUtil.initSound(9, 70);
        selectionActive = false;
        soundOn = false;
        bestMedals = new byte[6][5];
        bestResults = new int[6][5];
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
        stateBytes[4] = -1;
        stateBytes[1] = 0;
        stateBytes[2] = 0;
        stateBytes[0] = 1;
        stateBytes[3] = 0;
        stateBytes[5] = 0;
        for (int car = 0; car < carCount; car++) {
            for (int part = 0; part < 9; part++) {
                chosenIndexes[car][part] = 0;
            }
        }
        useMetric = true;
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
        keyboardGrid = (textState[1] == 1 ? digitGrid : letterGrid);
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
            if (keyStates[(i + 1)] < 0) {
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
                // Key 0 does nothing in multi-tap; keys 1 to 9 index phoneKeyChars 0 to 8.
                if (digit > 0) {
                    digit--;
                    // Pressing the same key again while its char is pending cycles it; example:
                    // with three chars the index goes 0, 1, 2, 0.
                    if ((digit == textState[5]) && hasPending) {
                        textState[6] += 1;
                        textState[6] %= phoneKeyChars[digit].length;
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
                                phoneKeyChars[textState[5]][textState[6]];
                        textState[4] = 0;
                    }
                }
            }
        } else {
            // Action 13 deletes: it drops the pending char if one exists and otherwise removes the
            // last buffered char. Mode 2 ignores it.
            if (mode != 2) {
                if (keyStates[13] < 0) {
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
        int lines = keyboardGrid.length;
        int cols = keyboardGrid[0].length;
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
                if (keyboardGrid[row][col] != null) {
                    if ((textState[7] == row) && (textState[8] == col)) {
                        screenGraphics.setColor(1585208);
                        screenGraphics.fillRect(x, curY, usedW, highlightH);

                        hudSprites[font].setPalette(1);
                    } else {
                        hudSprites[font].setPalette(0);
                    }
                    screenGraphics.setColor(0xffffff);
                    screenGraphics.drawRect(x, curY, usedW - 1, highlightH - 1);
                    drawTextLine(keyboardGrid[row][col], font, x + (usedW >> 1), curY + (highlightH >> 1), 0x3);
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
        int rows = keyboardGrid.length;
        int cols = keyboardGrid[0].length;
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
                if ((str = keyboardGrid[row][col]) == null) {
                    usedW += spacing;
                } else {
                    if (isPointInRect(x, curY, usedW, highlightH)) {
                        textState[7] = row;
                        textState[8] = col;
                        if (str != "<-") {
                            setPendingChar(str.charAt(0));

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
        // A pointer lifted over no key after a key was highlighted drops the highlight and the
        // pending char; a char pending from the number keys stays.
        if (!pointerDown && textState[7] != -1) {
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
        fadeAlpha = 0;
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
                fadeAlpha = 16384;
                break;
            case 1:
                hudSprites[3].setPalette(0);
                Graphics target = titleGraphics;
                String str = MathUtil.getText(titleTextId);
                if (isNativeTextMode()) {
                    selectFont(3);
                    // The point 0x5f, 0xd is the middle of the 191 by 26 frame drawn in step 2.
                    PicFont.instance.renderer.drawText(target, str, 0x5f, 0xd, 3, false);
                    break;
                }
                hudSprites[3].drawText(target, str, 0x5f, 0xd, 3, false);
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
    private static void loadPartTable(int index) {
        MathUtil.seek(5);
        statWeights = new byte[5];
        for (int i = 1; i < 5; i++) {
            statWeights[i] = (byte) MathUtil.readByte();
        }
        partNameIds = new int[9];
        partIconFrames = new int[9];
        partOptionCounts = new byte[9];
        optionLabelKeys = new int[9][];
        partOptionPrices = new byte[9][];
        partOptionStats = new byte[9][][];
        for (int part = 0; part < 9; part++) {
            partNameIds[part] = MathUtil.readShort();
            partIconFrames[part] = MathUtil.readByte();
            partOptionCounts[part] = (byte) MathUtil.readByte();
            optionLabelKeys[part] = new int[partOptionCounts[part]];
            partOptionStats[part] = new byte[partOptionCounts[part]][5];
            partOptionPrices[part] = new byte[partOptionCounts[part]];

            optionLabelKeys[part][0] = MathUtil.readShort();
            for (int option = 1; option < partOptionCounts[part]; option++) {
                int packed = MathUtil.readShort();
                optionLabelKeys[part][option] = (packed & 0xFFF);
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
        bonusPercents = new int[5];
        for (int stat = 1; stat < 5; stat++) {
            for (int part = 0; part < 9; part++) {
                byte best = partOptionStats[part][0][stat];
                for (int option = 1; option < partOptionCounts[part]; option++) {
                    if (best < partOptionStats[part][option][stat]) {
                        best = partOptionStats[part][option][stat];
                    }
                }
                bonusPercents[stat] += best;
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
        byte count = ss.partCounts[frame];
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
            } else if ((ss.moduleImages != null) && (ss.moduleImages[ss.palette] != null) && (ss.moduleImages[ss.palette][idx] != null)) {
                shiftImagePixels(ss.moduleImages[ss.palette][idx], pixelBuffer, 0, subFrameWidth, 0, 0, subFrameWidth, subFrameHeight);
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
        iconIndex[slot] = image;
        iconData[slot] = new byte[4];
        iconData[slot][0] = ((byte) w);
        iconData[slot][1] = ((byte) h);
        iconData[slot][2] = ((byte) x);
        iconData[slot][3] = ((byte) y);
    }

    /**
     * Draws a cached sprite scaled by a 12-bit fixed-point factor, optionally flipped.
     */
    static void drawScaledSprite(int spriteId, int scale, int destX, int destY, int flags) {
        int[] scaledPixels = iconIndex[spriteId];
        // Scale is capped at 8192 (2.0); example: a 40 px wide sprite at 6144 becomes 60 px. The
        // output w times h must fit in the 20480-int pixelBuffer.
        if (scale > 8192) {
            scale = 8192;
        }
        byte srcW = iconData[spriteId][0];
        byte srcH = iconData[spriteId][1];
        byte offX = iconData[spriteId][2];
        byte offY = iconData[spriteId][3];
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
            screenGraphics.drawRGB(pixelBuffer, 0, dstW, destX, destY, dstW, dstH, true);
        } catch (Exception localException) {
        }
    }

    /**
     * Sets the alpha of every non-transparent pixel of a cached sprite.
     */
    private static void setSpriteAlpha(int spriteId, int alpha) {
        int[] pixels = iconIndex[spriteId];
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



    /*
     * Holds the race screen's shared static state and the helpers that draw, format, wrap and measure
     * text, save and load progress, and turn gameplay events into score, energy and HUD flags. Every
     * text helper checks isNativeTextMode on each call and routes to either PicFont.instance.renderer or
     * the bitmap fonts in hudSprites, so a change to langIndex or forceNativeText switches measuring and drawing
     * together. Numbers are built right-aligned in numberBuffer, and the used slice is passed to the
     * renderer as origin bounds. saveGame and loadGame read and write one fixed-size record with the
     * same byte layout. handleEvent maps an event id to arguments for applyScoreEvent, then clamps the
     * totals and refreshes the cooldown.
     */
    /**
     * All fields are static, so every instance and every static helper below share the same game
     * state.
     */


    /**
     * Modes 2 and 3 use a time-based HUD with target and best times, while modes 0 and 1 show the
     * progress bar; modes 4 and 5 share a wider message strip.
     */
    static int gameMode;
    static boolean statusFlag;
    /**
     * Clamped to 99999999 when a result is recorded.
     */
    private static int playerCash;

    /**
     * Progress from 0 to 250 drawn into a 104-pixel bar; exactly 250 counts as full and enables
     * the blinking outline.
     */
    static int eventProgress;

    /**
     * Drawn right-aligned at x 238 in the top strip when bit 64 of renderFlags is pending.
     */
    static int raceCash;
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
    private static int messageTextId;
    private static int allyDistance;

    /**
     * Bitmask of HUD parts still to be repainted; each part clears its own bit once drawn, so a
     * part set from elsewhere shows on its next turn in the cycle.
     */
    static int renderFlags;

    /**
     * Countdown for the snapshot panel. Above 12288 the panel slides down into place, below 4096
     * it slides right out of view.
     */
    private static int snapshotTimer;
    static boolean snapshotPending;
    /**
     * Index into prizeValues for the number drawn under the snapshot panel.
     */
    private static int speedTrapPrizeIndex;
    private static int effectIndex;
    /**
     * The effect id shown by drawEffects, used as an index into prizeValues.
     */
    private static int[] popupPrizeIds;
    /**
     * Countdown from 4096 for each effect; drawEffects draws the effect only while this is
     * positive.
     */
    private static int[] popupTimers;
    private static boolean[] effectFlags;

    /**
     * comboTotal and comboCount build up a combo. When comboTimer runs out, scene 47 pays it and
     * clears both.
     */
    private static int comboTotal;
    private static int comboTimer;
    private static int comboCount;
    static int counter;
    /**
     * Slow-motion countdown. While it is positive and the race is not finished, the rest of the
     * frame runs at a third of frameStep.
     */
    private static int slowMotionTimer;

    /**
     * Selects the message layout in renderFrame, which shows text messageTextId between cleared
     * strips.
     */
    private static boolean slowMotionActive;
    static int counter2;
    private static int cameraHeightOffset;
    static int dirX;

	/**
	 * Holds the path length once loadLevelData ends, and sizes rowOffsets, colOffsets, buffer and
	 * actionKinds; earlier in that method it briefly holds skip counts.
	 */
	static int pathLength;
    static Racer player;
    static Racer marker;
    static boolean ended;

    /**
     * The ending banner works from 0x3800 minus this value, so a larger wreckTimer means an
     * earlier stage of the banner animation.
     */
    private static int wreckTimer;
    private static int allyLeadSegments;
    /**
     * Set by scene 38 for a randomly chosen event. Such a race skips record keeping and goes to
     * the menu afterwards.
     */
    private static boolean targetHit;
    private static int textLength;
    private static int textLimit;
    /**
     * When set, forces native text mode whatever langIndex is.
     */
    private static boolean forceNativeText;
    /**
     * Accumulated experience, never raised above thresholds[29] by updateExperience.
     */
    private static int experiencePoints;

    /**
     * Clips the rectangle to the current Graphics clip before filling it. It returns without
     * drawing when the two don't overlap. Example: with a clip of x 0 to 176, a call with x -10
     * and width 30 becomes x 0 and width 20.
     */
    private static void fillClipRect(int x, int y, int width, int height) {
        int clipX;
        int clipRight = (clipX = screenGraphics.getClipX()) + screenGraphics.getClipWidth();
        int clipY;
        int clipBottom = (clipY = screenGraphics.getClipY()) + screenGraphics.getClipHeight();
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
        screenGraphics.fillRect(x, y, width, height);
    }

    static void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        screenGraphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    private static void setMode(int mode) {
        // Values of 9 or more wrap into 0 to 8; negative values pass through unchanged.
        if(mode >= 9) mode %= 9;
        langIndex = mode;
        // Host flag 2 is true only while mode 8 is selected.
        PicFont.setFlag(2, mode == 8);
    }

    /**
     * Writes value right-aligned into numberBuffer. An optional unit text from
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

        int pos = numberBuffer.length - 1; // printing position
        if(kind >= 0) {
            byte[] text;
            int length = (text = MathUtil.getTextBytes(kind)).length;
            int start = pos - length;
            // The unit text fills the end of the buffer, and the space is placed just before it.
            // Digits start one byte further left.
            System.arraycopy(text, 0, numberBuffer, start+1, length);
            numberBuffer[start] = (byte)' ';
            pos = start-1;
        }

        // Digits are written from right to left
        do {
            digitCount++;
            numberBuffer[pos--] = (byte)(value % 10 + '0');
            value /= 10;
            // A separator is inserted after decimalPos digits, counted from the right. Example:
            // 1234 with decimalPos 2 gives "12.34", or "12,34" when langIndex is 1. A decimalPos
            // of 0 never matches, because digitCount starts at 1.
            if(decimalPos == digitCount) { // decimal point/comma
                int separator = langIndex == 1 ?  ',' : '.';
                numberBuffer[pos--] = (byte)separator;
            }
            // Grouping spaces are added only for kinds 330 and 123, and only while more digits
            // remain, so none appears in front. Example: 12345 becomes "12 345".
            if(value > 0 && (kind == 330 || kind == 123) && digitCount % 3 == 0)
                numberBuffer[pos--] = (byte)' ';
        } while(pos >= 0 && value > 0);
        
        // minus
        if(negative != 0 && pos >= 0)
            numberBuffer[pos--] = (byte)'-';

        textLength = pos+1;
        textLimit = numberBuffer.length;
    }
    
    /**
     * Formats into numberBuffer and passes the used slice to the renderer through setTextRange. It
     * then draws the buffer, resets the bounds to -1, -1 so later text draws whole, and returns
     * the width the renderer recorded.
     */
    private static int drawNumber(int value, int kind, int decimalPos, int font, int x, int y, int anchor) {
        formatNumber(value, kind, decimalPos);
        setTextRange(textLength, textLimit);
        drawUtf8Text(numberBuffer, font, x, y, anchor);
        setTextRange(-1, -1);
        return getLastTextWidth();
    }
    
    /**
     * True when forceNativeText is set or langIndex is 7 or 8. Every text helper uses this to choose between
     * PicFont.instance.renderer and the hudSprites bitmap fonts.
     */
    private static boolean isNativeTextMode() {
        if(forceNativeText || langIndex == 8 || langIndex == 7) return true;
        return false;
    }
    
    /**
     * Copies the colour index of hudSprites[font] into the native renderer, so both paths draw
     * slot font in the same colour. hudSprites[font] must therefore exist even in native mode.
     */
    private static void selectFont(int font) {
        PicFont.instance.renderer.setStyle(font);
        PicFont.instance.renderer.setColorIndex(hudSprites[font].palette);
    }
    
    private static void setRangeStart(int start) {
        if(isNativeTextMode()) PicFont.instance.renderer.rangeStart = start;
        else SpriteSheet.rangeStart = start;
    }

    /**
     * In native mode the pair goes to rangeStart and rangeEnd. Otherwise it goes to
     * SpriteSheet.rangeStart and rangeEnd, the same statics that setRangeStart and getRangeStart use.
     */
    private static void setTextRange(int start, int end) {
        if(isNativeTextMode()) {
            PicFont.instance.renderer.rangeStart = start;
            PicFont.instance.renderer.rangeEnd = end; 
        } else {
            SpriteSheet.rangeStart = start;
            SpriteSheet.rangeEnd = end;
        }
    }
    
    private static int getRangeStart() {
        return isNativeTextMode() ? PicFont.instance.renderer.rangeStart : SpriteSheet.rangeStart;
    }
    
    /**
     * The bitmap path always reports the height of hudSprites[0], whatever font is passed.
     */
    private static int getFontHeight(int font) {
        if(isNativeTextMode()) return PicFont.instance.renderer.getLineHeight();
        return hudSprites[0].getLineHeight();
    }
    
    private static int getLastTextWidth() {
        if(isNativeTextMode()) return PicFont.instance.renderer.textWidth;
        return SpriteSheet.lastTextWidth;
    }

    /**
     * Measures rather than draws; the resulting width is read back through getLastTextWidth. The
     * bitmap path measures the whole string.
     */
    private static void measureTextRange(int font, String text, int start, int end) {
        if(isNativeTextMode()) {
            selectFont(font);
            PicFont.instance.renderer.measureText(text, start, end);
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
            return PicFont.instance.renderer.findBreakIndex(text, start, maxWidth);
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
            TextRenderer renderer = PicFont.instance.renderer;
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
                    // Later breaks are found in the wrapped text, where a kept character has moved
                    // one place on and the next line starts at it.
                    text = result;
                    length = result.length();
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
	
    private static void drawTextPlain(int key, int font, int x, int y, int anchor) {
        drawLocalizedLine(key, font, x, y, anchor, false);
    }

    /**
     * Looks up the locale string for key and draws it as a single line through drawTextLineAt,
     * with fullText false.
     */
    private static void drawLocalizedLine(int key, int font, int x, int y, int anchor, boolean wrap) {
        drawTextLineAt(MathUtil.getText(key), font, x, y, anchor, false);
    }
    
	private static void drawTextLine(String text, int font, int x, int y, int anchor) {
        drawTextLineAt(text, font, x, y, anchor, false);
    }
    
	private static void drawTextLineAt(String text, int font, int x, int y, int anchor, boolean fullText) {
        if (isNativeTextMode()) {
            selectFont(font);
            PicFont.instance.renderer.drawText(screenGraphics, text, x, y, anchor, fullText);
		}
		else hudSprites[font].drawText(screenGraphics, text, x, y, anchor, fullText);
    }
	
	/**
	 * A decoding failure is swallowed, so nothing is drawn.
	 */
	private static void drawUtf8Text(byte[] bytes, int font, int x, int y, int anchor) {
        try {
            drawTextLine(new String(bytes, "UTF-8"), font, x, y, anchor);
        } catch(Exception e) { }
    }
	
	private static int drawUtf8TextBlock(byte[] bytes, int font, int x, int y, int anchor) {
        try {
            return drawTextBlock(new String(bytes, "UTF-8"), font, x, y, anchor);
        } catch(Exception e) {
            return 0;
        }
    }
    
	/**
	 * Draws the text through the active renderer and returns the value that renderer reports. The
	 * native path passes a fixed 176 and sets its last flag only when langIndex is 8.
	 */
	private static int drawTextBlock(String text, int font, int x, int y, int anchor) {
        if (isNativeTextMode()) {
            selectFont(font);
            if(langIndex == 8) return PicFont.instance.renderer.drawWrappedText(screenGraphics, text, x, y, 176, anchor, true);
            return PicFont.instance.renderer.drawWrappedText(screenGraphics, text, x, y, 176, anchor, false);
		}
		else return hudSprites[font].drawWrappedText(screenGraphics, text, x, y, anchor);
	}
	
    /**
     * Returns the horizontal offset for text wider than viewWidth. Flag bit 1 centres it by half
     * the overflow, and bit 8 shifts it by the full overflow. Example: text 200 wide in a 150 view
     * gives an overflow of 50, so bit 1 gives 25.
     */
    private static int getScrollOffset(String text, int font, int viewWidth, int flags, boolean reset) {
        measureTextRange(font, text, 0, text.length());
        int overflow = getLastTextWidth() - viewWidth;
        int offset = 0;
        if(overflow > 0) {
            if((flags & 1) != 0) offset += overflow >> 1;
            else if((flags & 8) != 0) offset += overflow;
            // With reset, a changed overflow restarts the scroll counters. An unchanged overflow
            // subtracts the progress kept in intervalTimer[2].
            if(reset) {
                if(intervalTimer[3] != overflow) {
                    intervalTimer[3] = overflow;
                    intervalTimer[2] = 0;
                    intervalTimer[1] = 0;
                } else offset-=intervalTimer[2];
            }
        } else if(reset) intervalTimer[3] = 0;
        return offset;
    }
	
    /**
     * Serialises settings and progress into one record of RecordLayout.recordSize bytes. Byte 0 is
     * version 1, bytes 1 to 4 hold settings, bestMedals start at 6 (5 bytes per row), track
     * times start at 36 and chosenIndexes at 156. The rest sits at RecordLayout offsets. loadGame
     * reads the same layout, so both must change together.
     */
    private static boolean saveGame() {
        try {
        byte[] record = new byte[RecordLayout.recordSize];

        RecordStore store = RecordStore.openRecordStore("a4", true);
        record[0] = 1;
        record[1] = (byte)langIndex;
        record[2] = (byte)(useMetric ? 1 : 0);
        record[4] = (byte)currentLevel;
        record[3] = (byte)(soundOn ? 1 : 0);

        for(int i = 0; i < bestMedals.length; i++)
            System.arraycopy(bestMedals[i], 0, record, 6 + i * 5, 5);

        for(int row = 0; row < bestResults.length; row++) {
            for(int col = 0; col < bestResults[row].length; col++) {
                // Shift binds looser than addition, so the slot is (row * columns + col) * 4.
                // Example: row 1, col 2 with 5 columns gives 36 + 28 = 64. Each int is stored
                // big-endian over four bytes.
                record[36 + (row * bestResults[row].length + col << 2)] = (byte)(bestResults[row][col] >> 24);
                record[36 + (row * bestResults[row].length + col << 2) + 1] = (byte)(bestResults[row][col] >>> 16);
                record[36 + (row * bestResults[row].length + col << 2) + 2] = (byte)(bestResults[row][col] >>> 8);
                record[36 + (row * bestResults[row].length + col << 2) + 3] = (byte)bestResults[row][col];
            }
        }

        for(int i = 0; i < carCount; i++)
            System.arraycopy(chosenIndexes[i], 0, record, 156 + i * 9, 9);

        System.arraycopy(buildingStates, 0, record, RecordLayout.buildingStatesOffset, RecordLayout.buildingStatesLength);

        for(int i = 0; i < 9; i++)
            System.arraycopy(partOptionStates[i], 0, record, RecordLayout.partOptionStatesOffset + (i << 2), 4);

        for(int i = 0; i < eventResults.length; i++)
            System.arraycopy(eventResults[i], 0, record, RecordLayout.eventResultsOffset + i * eventResults[i].length, eventResults[i].length);

        System.arraycopy(carOwned, 0, record, RecordLayout.carOwnedOffset, RecordLayout.carOwnedLength);

        record[RecordLayout.experiencePointsOffset] = (byte)(experiencePoints >> 24);
        record[RecordLayout.experiencePointsOffset + 1] = (byte)(experiencePoints >>> 16);
        record[RecordLayout.experiencePointsOffset + 2] = (byte)(experiencePoints >>> 8);
        record[RecordLayout.experiencePointsOffset + 3] = (byte)experiencePoints;

        record[RecordLayout.playerCashOffset] = (byte)(playerCash >> 24);
        record[RecordLayout.playerCashOffset + 1] = (byte)(playerCash >>> 16);
        record[RecordLayout.playerCashOffset + 2] = (byte)(playerCash >>> 8);
        record[RecordLayout.playerCashOffset + 3] = (byte)playerCash;

        record[RecordLayout.moneySpentOffset] = (byte)(moneySpent >> 24);
        record[RecordLayout.moneySpentOffset + 1] = (byte)(moneySpent >>> 16);
        record[RecordLayout.moneySpentOffset + 2] = (byte)(moneySpent >>> 8);
        record[RecordLayout.moneySpentOffset + 3] = (byte)moneySpent;

        record[RecordLayout.completionPercentOffset] = (byte)(completionPercent >> 24);
        record[RecordLayout.completionPercentOffset + 1] = (byte)(completionPercent >>> 16);
        record[RecordLayout.completionPercentOffset + 2] = (byte)(completionPercent >>> 8);
        record[RecordLayout.completionPercentOffset + 3] = (byte)completionPercent;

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
        } catch (RecordStoreException e) {
            // The record store cannot be used; the game goes on with what it holds in memory.
            return false;
        }
    }
	
    /**
     * Reads record 1 and accepts it only if its size equals RecordLayout.recordSize. Version 1
     * restores every field that saveGame writes. Any other version leaves memory unchanged but
     * still returns true. A missing or wrongly sized record is replaced with defaults through
     * resetSave and saveGame, and the method returns false.
     */
    private static boolean loadGame() {
        try {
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
                soundOn = record[3] != 0;
                currentLevel = record[4];

                for(int i = 0; i < bestMedals.length; i++)
                    System.arraycopy(record, 6 + i * 5, bestMedals[i], 0, 5);

                for(int row = 0; row < bestResults.length; row++) {
                    for(int col = 0; col < bestResults[row].length; col++) {
                        // Masking each byte with 0xFF prevents sign extension before the four
                        // big-endian bytes are ORed back into an int.
                        bestResults[row][col] = (record[36 + (row * bestResults[row].length + col << 2)] & 0xFF) << 24 |
                                                            (record[36 + (row * bestResults[row].length + col << 2) + 1] & 0xFF) << 16 |
                                                            (record[36 + (row * bestResults[row].length + col << 2) + 2] & 0xFF) << 8 |
                                                            (record[36 + (row * bestResults[row].length + col << 2) + 3] & 0xFF);
                    }
                }

                for(int i = 0; i < carCount; i++)
                    System.arraycopy(record, 156 + i * 9, chosenIndexes[i], 0, 9);

                System.arraycopy(record, RecordLayout.buildingStatesOffset, buildingStates, 0, RecordLayout.buildingStatesLength);

                for(int i = 0; i < 9; i++)
                    System.arraycopy(record, RecordLayout.partOptionStatesOffset + (i << 2), partOptionStates[i], 0, 4);

                for(int i = 0; i < eventResults.length; i++)
                    System.arraycopy(record, RecordLayout.eventResultsOffset + i * eventResults[i].length, eventResults[i], 0, eventResults[i].length);

                System.arraycopy(record, RecordLayout.carOwnedOffset, carOwned, 0, RecordLayout.carOwnedLength);

                experiencePoints = (record[RecordLayout.experiencePointsOffset] & 0xFF) << 24 |
                                    (record[RecordLayout.experiencePointsOffset + 1] & 0xFF) << 16 |
                                    (record[RecordLayout.experiencePointsOffset + 2] & 0xFF) << 8 |
                                    (record[RecordLayout.experiencePointsOffset + 3] & 0xFF);

                playerCash = (record[RecordLayout.playerCashOffset] & 0xFF) << 24 |
                                    (record[RecordLayout.playerCashOffset + 1] & 0xFF) << 16 |
                                    (record[RecordLayout.playerCashOffset + 2] & 0xFF) << 8 |
                                    (record[RecordLayout.playerCashOffset + 3] & 0xFF);

                moneySpent = (record[RecordLayout.moneySpentOffset] & 0xFF) << 24 |
                                   (record[RecordLayout.moneySpentOffset + 1] & 0xFF) << 16 |
                                   (record[RecordLayout.moneySpentOffset + 2] & 0xFF) << 8 |
                                   (record[RecordLayout.moneySpentOffset + 3] & 0xFF);

                completionPercent = (record[RecordLayout.completionPercentOffset] & 0xFF) << 24 |
                                   (record[RecordLayout.completionPercentOffset + 1] & 0xFF) << 16 |
                                   (record[RecordLayout.completionPercentOffset + 2] & 0xFF) << 8 |
                                   (record[RecordLayout.completionPercentOffset + 3] & 0xFF);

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
        } catch (RecordStoreException e) {
            // The record store cannot be used; the game goes on with the defaults.
            return false;
        }
    }
	
    /**
     * Restores first-run defaults in memory only. Frame indices and track times become -1, item
     * levels come from column 6 of carData, and adjacency flags and map unlocks are cleared.
     * partOptionStates rows 0 and 1 are set entirely to 2, other rows get 2 only in column 0,
     * and the first map is left unlocked.
     */
    private static void resetSave() {
        for(int i = 0; i < bestMedals.length; i++) {
            // bestResults is indexed with the dimensions of bestMedals, so it needs at
            // least as many rows and columns.
            for(int j = 0; j < bestMedals[i].length; j++) {
                bestMedals[i][j] = -1;
                bestResults[i][j] = -1;
            }
        }

        for(int i = 0; i < carOwned.length; i++)
            carOwned[i] = (byte)carData[i][6];

        for(int i = 0; i < buildingStates.length; i++)
            buildingStates[i] = 0;

        for(int row = 0; row < eventResults.length; row++)
        {
            for(int col = 0; col < eventResults[row].length; col++)
                eventResults[row][col] = 0;
        }

        for(int i = 0; i < partOptionStates.length; i++)
        {
            for(int j = 0; j < partOptionStates[i].length; j++)
            {
                if(i != 0 && i != 1 && j != 0) partOptionStates[i][j] = 0;
                else partOptionStates[i][j] = 2;
            }
        }

        eventResults[0][0] = 1; // first map unlocked
    }
	
    /**
     * Runs only while ended is false and then sets it, so repeated calls have no effect until
     * ended is cleared. Before switching to state 48 it saves player.posX, zeroes energy, resets
     * the intro timer and the racer path, and sets player.mode to 1.
     */
    static void startWreck() {
        if(ended == false)
        {
            cameraHeightOffset = player.posX;
            ended = true;
            energy = 0;
            wreckTimer = 14336;
            Racer.clearSignal();
            player.mode = 1;
            changeState(48);
        }
    }
	
    /**
     * Applies one event: prizeValues[index] is the point value, amount goes to eventProgress, and
     * energyDelta goes to energy after scaling by energyRate. Example: energyDelta 512 with
     * energyRate 2048 adds 256, and the total is capped at 4096.
     */
    private static void applyScoreEvent(boolean spend, int index, int amount, int energyDelta, int slot, int extraSlot, boolean combo) {
        int price = prizeValues[index];
        eventProgress = eventProgress + amount;

        if((energy += energyDelta * energyRate >> 12) > 4096) energy = 4096;

        renderFlags |= 1 << 19;
        // Bit 2 is set only outside game modes 2 to 5; bit 19 is set for every event.
        if(gameMode != 4 && gameMode != 5 && gameMode != 3 && gameMode != 2) renderFlags |= 1 << 2;

        // In mode 4 a spending event deducts the price from raceCash and from the slot. The
        // deduction is clamped to raceCash, so a non-negative raceCash never goes below zero.
        if(gameMode == 4 && spend) {
            if(price > raceCash) price = raceCash;
            raceCash -= price;
            renderFlags |= 1 << 6;
            scoreTable[slot] -= price;
            if(extraSlot >= 0) scoreTable[extraSlot] = scoreTable[extraSlot] + 1;
        } else {
            boolean active = marker.active;
            // Combo events add to the running combo total and count and restart comboTimer at
            // 8192. A non-combo event sets render bit 6, and while marker is active it also
            // credits the price to raceCash and scoreTable[13].
            if(combo) {
                comboTotal += price;
                comboCount++;
                comboTimer = 1 << 13;
            } else {
                if(active) {
                    raceCash += price;
                    scoreTable[13] = scoreTable[13] + price;
                }
                renderFlags |= 1 << 6;
            }

            // Runs for every non-spending path, so a non-combo event with marker active
            // credits the price to raceCash twice.
            raceCash += price;
            scoreTable[slot] += price;
            if(extraSlot >= 0) scoreTable[extraSlot] = scoreTable[extraSlot] + 1;
        }
    }

    /**
     * The index wraps back to 0 after one entry, so only slot 0 is ever used. A new effect
     * replaces any effect still showing.
     */
    static void pushEffect(int effect, boolean highlight) {
        popupPrizeIds[effectIndex] = effect;
        popupTimers[effectIndex] = 4096;
        effectFlags[effectIndex] = highlight;
        effectIndex++;
        if(effectIndex == 1) effectIndex = 0;
    }

    /**
     * The text rises as the countdown falls: offset = (4096 - popupTimers) * 30 / 4096. Example: a
     * counter of 2048 lifts it 15 pixels, and the full countdown lifts it 30. Each call also
     * subtracts frameStep, so the effect lasts 4096 units of frame time.
     */
    static void drawEffects(int x, int y) {
        for(int i = 0; i < 1; i++) {
            if(popupTimers[0] > 0) {
                // floats upwards as the counter runs down
                int offset = (4096 - popupTimers[0]) * 30 / 4096;
                hudSprites[3].palette = 0;
                drawTextLine("+" + prizeValues[popupPrizeIds[0]], 3, x, y - offset, 17);
                popupTimers[0] -= frameStep;
            }
        }
    }

    /**
     * Maps an event id to fixed applyScoreEvent arguments. After any id that doesn't return early,
     * it clamps eventProgress to 250 and energy to 4096 and may restart the cooldown. Ids without a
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
                // 0 to 4096. Example: a speed of 256000 gives gel 2048, so speedTrapPrizeIndex is 4 + 3 = 7.
                // That event adds an amount of 6 and an energyDelta of 768, then marks a fatal hit
                // and switches to state 49.
                if(gameMode != 4 && player.speed > 170666) {
                    int gel;
                    if(player.speed >= 341333) gel = 4096;
                    else gel = (player.speed - 170666 << 12) / 170667;
                    speedTrapPrizeIndex = 4 + ((Math.min(Math.max(gel, 0), 4096) * 6) >> 12);
                    applyScoreEvent(true, speedTrapPrizeIndex, 2 + ((Math.min(Math.max(gel, 0), 4096) << 3) >> 12), 512 + ((Math.min(Math.max(gel, 0), 4096) << 9) >> 12), 13, -1, false);
                    snapshotPending = true;
                    dirX = 0;
                    snapshotTimer = 16384;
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
                allyDistance = pathLength - player.trackPos + allyLeadSegments;
                allyDistance = allyDistance << 10;
                allyDistance = allyDistance / 100;
                break;

            case 20:
                // Falls through to case 16, so event 20 scores like event 16 and also enables
                // targetHit.
                targetHit = true;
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

        if(eventProgress > 250) eventProgress = 250;
        if(energy > 4096) energy = 4096;
        // Refreshes the cooldown when none is running or when the new event id is at least the
        // stored one. This never happens in modes 2 and 3. Bit 7 marks that a running cooldown was
        // interrupted.
        if((cooldown <= 0 || eventId + 87 >= messageTextId) && gameMode != 3 && gameMode != 2) {
            if(cooldown > 0) renderFlags |= 1 << 7;
            renderFlags |= 1 << 0;
            messageTextId = eventId + 87;
            cooldown = 16384;
        }
    }

    /**
     * Sets slowMotionTimer to 12288 and slowMotionActive to true.
     */
    static void startSlowMotion() {
        slowMotionTimer = 12288;
        slowMotionActive = true;
    }
    


    /*
     * Reads packed level, racer and palette records through MathUtil into static arrays, and the
     * rest of the game reads that state. It also maps racer contacts to event codes, builds and frees
     * HUD sprite sheets, and blends colours. loadLevelData opens "/2" and reads one track's blocks
     * before the shared colour, segment, cell, background, marker and path tables. prepareTiles then
     * turns the resulting fgTiles and lookupC into sprite work. loadCodeTables must run before
     * loadSprite, and gameMode must be set before loadLevelData, because it decides trafficEnabled and which
     * path codes are cleared.
     */


	/**
	 * One mask row per palette index; loadPalette sets bit 0 in slots 0 to 8 and puts a mask of
	 * every colour in slot 0, so rows need at least nine slots.
	 */
	private static int[][] blockMasks;

	/**
	 * Opaque ARGB colours from loadPalette, one array per palette index, sized by the record's
	 * colour count.
	 */
	private static int[][] carPaintColors;
    /**
     * A value of -1 means the character has no extra sprite for menu step 16 to load.
     */
    private static byte[] paletteShifts;

	private static short[][] carBaseStats;

	private static int[] menuCounts;

	/**
	 * In mode 1, handleEvent adds one here for each contact by a racer of kind 1 or 3.
	 */
	private static int takedownCount;

	/**
	 * Reverse lookup filled by loadCodeTables: the entry at a code value holds that code's
	 * position in fontCharCodes; zero means either unmapped or position 0.
	 */
	private static short[] boardShorts;

	private static short[][] boardShortRows;

	static int boostCameraPullback;
    /**
     * Negated to give the starting depth of row 0.
     */
    static int cameraDepth;

	private static int[] cachedTiles;

	private static int farBackdropBaseY;

	private static int nearBackdropBaseY;

	private static int farParallax;

	private static int nearParallax;

    /**
     * Used as a colour: the fill of the top strip and the clear colour for HUD cells.
     */
    private static int skyColor;

    /**
     * Depth at which fog begins; the fog factor grows linearly from 0 here to 256 at depth 10240.
     */
    private static int fogStart;

	private static int colorHudA;

	private static int colorHudB;

	private static int colorDarkA;

	private static int colorDarkB;

    /**
     * Colour of the separator line at y 369 and of the bottom strip.
     */
    private static int accentColor;

	static int colorFocus;
    /**
     * Total lanes; the lane counts cut from either side are taken out of this.
     */
    static byte laneCount;

	static int firstLaneX;

	static int forwardLaneCount;

	static int forwardLaneMask;
    /**
     * Heading change added when the projection enters a segment, so a curve bends every following
     * row.
     */
    static int[] rowOffsets;

	static int[] colOffsets;
    /**
     * Bits 2-3 give lanes cut from the left of the drawn road and bits 4-5 lanes cut from the
     * right.
     */
    static byte[] buffer;

	private static int defaultSprite;

	static boolean trafficEnabled;

	static int trafficSpawnInterval;

	private static int cellCount;

	private static byte[] cellTypes;
    /**
     * Per decoration, a list of parts whose first element selects the kind: 0 sets a packed color,
     * 1 a rectangle, 2 a triangle, 3 a line.
     */
    private static short[][][] cellData;

	static short[][] bgTiles;

	private static int bgCount;

	private static int[] bgOffsets;
    /**
     * Indexed by wall number, then by segment parity.
     */
    private static int[][] bgLayers;
    /**
     * Bit 0 puts a wall on the left side and bit 1 on the right.
     */
    private static byte[] bgData;

	static short[][] fgTiles;

	static short[][] lookupC;

	static int[] objectYOffsets;

	static int[] overlayY;

	private static int markerCount;

	static byte[] byteTable;

	static short[] collisionTiles;
    /**
     * Top nibble picks the object kind (0x1000 scenery, 0x2000 barrier, 0x3000 decoration), bit
     * 0x800 mirrors it to the other side and the low 11 bits index its table.
     */
    static short[] frameCodes;
    /**
     * Top two bits pick the roadside style (0x40 wall, 0x80 cliff, 0xc0 tunnel); 0x20 ends a wall
     * or cliff run, 0x10 marks a tunnel entrance, the low nibble is the wall index and bits 0 and
     * 1 select cliff sides.
     */
    static byte[] actionKinds;

	private static int cloudOffset;

	private static int enemyAlive;

	private static int enemyKilled;

	private static int enemySpawnTimer;

	private static int enemySpawnRate;

	private static int[] enemyLaneIndex;

	private static short[] extraX;

	private static short[] extraY;

	private static int carColorA;

	private static int carColorB;

	private static int carColorC;

	private static int carColorD;

	private static int colorSlotE;

	private static int bridgeWidthFactor;

	private static int bridgeHeightFactor;

	private static int gaugeStart;

	private static int colorGaugeA;

	private static int colorGaugeB;
    /**
     * Per player.mode targets that the three camera offsets ease toward while animTimer counts
     * down.
     */
    private static int[] levelSpeeds;

	private static int[] levelScales;

	private static int[] levelOffsets;


	/**
	 * prepareTiles, when called without preload, marks each sprite index used by a segment here;
	 * the array must be longer than every such index.
	 */
	private static boolean[] spritesNeeded;
    /**
     * Triples of weather level, lap and segment; the level between two consecutive keys is
     * interpolated by race position.
     */
    private static int[] savedSlots;

	private static int trackPointCount;

	/**
	 * Side 0 and all other sides take separate branches, and inside each, gameMode and racer.kind
	 * choose the code. Kinds with no matching branch raise nothing. Example: side 3 with a kind 1
	 * racer outside mode 4 gives 9 when player.mode is above 1, otherwise 8.
	 */
	static void handleEvent(Racer racer, int side)
	{
		if (side == 0)
		{
			if (gameMode == 4)
			{
				if (racer.kind == 3)
				{
					handleEvent(17);
					return;
				}

				if (racer.level == 0)
				{
					handleEvent(20);
					return;
				}

				handleEvent(19);
				return;
			}

			// In mode 1 the counter and render flag are updated first, then control falls through
			// to the kind checks below, so mode 1 still raises 17 or 16.
			if (gameMode == 1)
			{
				if (racer.kind == 3)
					takedownCount++;
				else if (racer.kind == 1)
					takedownCount++;

				// Value 16 is set for every racer in mode 1, including kinds that raise no event.
				renderFlags |= 16;
			}

			if (racer.kind == 3)
			{
				handleEvent(17);
				return;
			}

			if (racer.kind == 1)
			{
				handleEvent(16);
				return;
			}
		}
		else
		{
			if (racer.kind == 2)
			{
				if (gameMode == 4)
				{
					handleEvent(12);
					return;
				}

				handleEvent(7);
				return;
			}

			if (racer.kind == 1)
			{
				if (gameMode == 4)
				{
					if (racer.level == 0)
					{
						handleEvent(14);
						return;
					}

					handleEvent(13);
					return;
				}

				if (side == 3)
				{
					if (player.mode > 1)
					{
						handleEvent(9);
						return;
					}

					handleEvent(8);
					return;
				}

				handleEvent(10);
				return;
			}

			if (racer.kind == 3)
				handleEvent(11);
		}
	}

	/**
	 * Opens "/7", seeks to record id and fills racer, using 12-bit fixed point in which 4096
	 * stands for 1. It returns the record's first byte, or -1 when the read fails before that
	 * byte. Any later failure is swallowed, so the racer is left partly filled with whatever was
	 * read up to that point.
	 */
	private static int loadRacer(int id, Racer racer)
	{
		int spriteId = -1;

		try
		{
			MathUtil.openResource("/7");
			MathUtil.seek(id);
			racer.setTrack(0, 0, 0, 0);
			spriteId = MathUtil.readByte();
			racer.airborne = MathUtil.readByte() != 0;
			racer.friction = (MathUtil.readShort() << 12);
			racer.gain = MathUtil.scale(MathUtil.readShort(), 8);
			int i;

			for (i = 0; i < 4; i++)
			{
				int s;

				// A stored 36 becomes 36 << 12 = 147456, times 10 is 1474560, divided by 36 is
				// 40960, which is 10.0 in fixed point. Stored values above 52428 would overflow
				// the product before the divide.
				racer.speeds[i] = (((s = MathUtil.readShort()) << 12) * 10 / 36);
			}

			int thresholdCount;

			// The array is one longer than the stored count, and slot 0 is pinned to 0, so a count
			// of 0 still gives a one-element table.
			racer.thresholds = new int[(thresholdCount = MathUtil.readByte()) + 1];
			racer.thresholds[0] = 0;

			for (i = 0; i < thresholdCount; i++)
			{
				int t;

				racer.thresholds[i + 1] = (((t = MathUtil.readShort()) << 12) * 10 / 36);
			}

			racer.shape = new short[12];
			// A byte of 50 gives 500 << 12 = 2048000, divided by 1000 gives 2048, which is 0.5 in
			// fixed point; shape[3] is never written and stays 0.
			racer.shape[0] = (short)(((MathUtil.readByte() * 10) << 12) / 1000);
			racer.shape[1] = (short)(((MathUtil.readByte() * 10) << 12) / 1000);
			racer.shape[2] = (short)(MathUtil.readByte() * 100);
			racer.steer = racer.shape[2];
			racer.shape[4] = (short)(MathUtil.readByte() * 1);
			racer.shape[5] = (short)(MathUtil.readByte() * 1);
			racer.shape[6] = (short)(MathUtil.readByte() * 1);
			racer.shape[7] = (short)(MathUtil.readByte() * 1);
			racer.shape[8] = (short)(MathUtil.readByte() * 1);
			racer.shape[9] = (short)(MathUtil.readByte() * 10);
			racer.shape[10] = (short)(MathUtil.readByte() * 1);
			racer.shape[11] = (short)(MathUtil.readByte() * 1);

			if (racer.kind == 0)
			{
				// Only a kind 0 racer fills the cue tables, which are static and shared by every
				// Racer; each cue is three bytes.
				Racer.cues = new byte[6][];

				for (i = 0; i < 6; i++)
				{
					int cueLength;

					Racer.cues[i] = new byte[(cueLength = MathUtil.readByte()) * 3];

					if (cueLength > 0)
						MathUtil.readBytes(Racer.cues[i], 0, cueLength * 3);
				}
			}
			else
			{
				// Other kinds skip the same six cue blocks so the palette count that follows is read
				// at the right position.
				for (i = 0; i < 6; i++)
				{
					int cueLength;

					MathUtil.skip((cueLength = MathUtil.readByte()) * 3);
				}
			}

			racer.paletteCount = (byte)MathUtil.readByte();
		}
		catch (Exception e)
		{
		}

		return spriteId;
	}

	/**
	 * Does not open a resource, so the caller must already have the right one open. Skipped fields
	 * are stepped over with their stored lengths so the colour table is found.
	 */
	private static void loadPalette(int index)
	{
		MathUtil.seek(carData[index][0]);
		menuCounts[index] = MathUtil.readByte();
		MathUtil.skip(13);
		MathUtil.skip(MathUtil.readByte() * 2 + 11);

		for (int i = 0; i < 6; i++)
		{
			int cueLength;

			MathUtil.skip((cueLength = MathUtil.readByte()) * 3);
		}

		int paintCount;

		// The colour count read here also sizes the all-colours mask written last.
		carPaintColors[index] = new int[paintCount = MathUtil.readByte()];

		for (int i = 0; i < paintCount; i++)
			carPaintColors[index][i] = (255 << 24) | (MathUtil.readByte() << 16) | ((MathUtil.readByte() & 0xFF) << 8) | (MathUtil.readByte() & 0xFF);

		paletteShifts[index] = (byte)MathUtil.readByte();
		carBaseStats[index][0] = (short)MathUtil.readShort();
		carBaseStats[index][1] = (short)MathUtil.readShort();
		carBaseStats[index][2] = (short)MathUtil.readByte();
		carBaseStats[index][3] = (short)MathUtil.readByte();

		int maskCount = MathUtil.readByte();

		for (int i = 0; i < maskCount; i++)
		{
			int slot;

			blockMasks[index][(slot = MathUtil.readByte())] = MathUtil.readShort();
		}

		// Bit 0 is forced on in slots 0 to 8 after the stored masks, so stored values cannot clear
		// it.
		for (int i = 0; i < 9; i++)
			blockMasks[index][i] |= 1;

		// Slot 0 is overwritten whatever was stored there; with 5 colours it becomes (1 << 5) - 1
		// = 31, selecting all five.
		blockMasks[index][0] = (1 << paintCount) - 1;
	}

	/**
	 * Builds the shared lookup and palette rows that loadSprite hands to each HUD sheet. Reads
	 * from whatever resource is open, and swallows failures, leaving zeros where reads stopped.
	 */
	private static void loadCodeTables()
	{
		boardShorts = new short[560];
		boardShortRows = new short[4][4];

		try
		{
			int len = fontCharCodes.length;
			int i;

			for (i = 0; i < boardShorts.length; i++)
				boardShorts[i] = 0;

			for (i = 0; i < len; i++)
				boardShorts[fontCharCodes[i]] = (byte)i;

			for (i = 0; i < 4; i++)
			{
				// Records 1 to 4 each give one four-entry palette row, in slot order.
				MathUtil.seek(i + 1);

				int j;

				for (j = 0; j < 4; j++)
					boardShortRows[i][j] = (short)MathUtil.readShort();
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * slot must be 0 to 3 because boardShortRows has four rows. The sheet keeps references to the
	 * shared lookup and row rather than its own arrays.
	 */
	private static void loadSprite(int resId, int slot)
	{
		hudSprites[slot] = new SpriteSheet();
		hudSprites[slot].init(MathUtil.load(resId), 0, 0, -1);
		hudSprites[slot].lookup = boardShorts;
		hudSprites[slot].metrics = boardShortRows[slot];
	}

	/**
	 * Frees only HUD slots 2 and 1; slot 0 is left alone. Each frame's entries are cleared before
	 * the frame itself, then commit is called, while the sheet objects stay in hudSprites.
	 */
	private static void releaseSprites()
	{
		SpriteSheet spr;

		if ((spr = hudSprites[2]) != null)
		{
			if (spr.moduleArgb != null)
			{
				for (int i = 0; i < spr.paletteCount; i++)
				{
					if (spr.moduleArgb[i] != null)
					{
						for (int n = 0; n < spr.moduleArgb[i].length; n++)
							spr.moduleArgb[i][n] = null;

						spr.moduleArgb[i] = null;
					}
				}
			}

			spr.commit();
		}

		if ((spr = hudSprites[1]) != null)
		{
			if (spr.moduleArgb != null)
			{
				for (int i = 0; i < spr.paletteCount; i++)
				{
					if (spr.moduleArgb[i] != null)
					{
						for (int n = 0; n < spr.moduleArgb[i].length; n++)
							spr.moduleArgb[i][n] = null;

						spr.moduleArgb[i] = null;
					}
				}
			}

			spr.commit();
		}
	}

	/**
	 * The record lists one block per track; only the block at targetIndex is kept and the rest are
	 * skipped by their stored lengths. Shared level data follows. Every exception is swallowed,
	 * which also skips close, so a failed read leaves the reader open and later fields unset.
	 */
	private static void loadLevelData(int levelId, int targetIndex)
	{
		try
		{
			MathUtil.openResource("/2");
			MathUtil.seek(levelId);

			int count = MathUtil.readByte();
			int offsetV = 0;

			for (int i = 0; i < count; i++)
			{
				MathUtil.skip(7);

				// This byte is kept for the target track; later in this method it gives how many
				// path blocks to skip before the target's path.
				if (i == targetIndex)
					offsetV = MathUtil.readByte();
				else
					MathUtil.readByte();

				MathUtil.skip(38);

				int hb;

				if (i == targetIndex)
				{
					// Each point is a short, a byte and a short (five bytes), stored as three ints
					// per point; other tracks skip count times 5 bytes.
					trackPointCount = (hb = MathUtil.readByte());
					savedSlots = new int[hb * 3];

					for (int j = 0; j < trackPointCount; j++)
					{
						savedSlots[j * 3] = MathUtil.readShort();
						savedSlots[j * 3 + 1] = MathUtil.readByte();
						savedSlots[j * 3 + 2] = MathUtil.readShort();
					}
				}
				else
					MathUtil.skip((hb = MathUtil.readByte()) * 5);

				int pathLen = MathUtil.readShort();

				if (i == targetIndex)
				{
					// The target's path codes; the fill loop below indexes this up to pathLength, so
					// its length must be at least that.
					frameCodes = new short[pathLen];

					for (int j = 0; j < pathLen; j++)
					{
						frameCodes[j] = (short)MathUtil.readShort();
					}
				}
				else
					MathUtil.skip(pathLen << 1);
			}

			// Section counts of zero leave the previous level's arrays in place, because the
			// arrays are only reassigned when a count is positive.
			cachedTiles = new int[7];
			cachedTiles[0] = MathUtil.readByte();
			cachedTiles[1] = MathUtil.readByte();
			farBackdropBaseY = 155 + MathUtil.readByte();
			nearBackdropBaseY = 155 + MathUtil.readByte();
			farParallax = MathUtil.readByte();
			nearParallax = MathUtil.readByte();
			skyColor = (255 << 24) | (MathUtil.readByte() << 16) | ((MathUtil.readByte() & 0xFF) << 8) | (MathUtil.readByte() & 0xFF);
			backgroundGapColor = (255 << 24) | (MathUtil.readByte() << 16) | ((MathUtil.readByte() & 0xFF) << 8) | (MathUtil.readByte() & 0xFF);
			horizonColor = (255 << 24) | (MathUtil.readByte() << 16) | ((MathUtil.readByte() & 0xFF) << 8) | (MathUtil.readByte() & 0xFF);
			fogColor = (255 << 24) | (MathUtil.readByte() << 16) | ((MathUtil.readByte() & 0xFF) << 8) | (MathUtil.readByte() & 0xFF);
			bottomFogColor = (255 << 24) | (MathUtil.readByte() << 16) | ((MathUtil.readByte() & 0xFF) << 8) | (MathUtil.readByte() & 0xFF);
			fogStart = MathUtil.readShort();
			cachedTiles[2] = MathUtil.readByte();
			cachedTiles[3] = MathUtil.readByte();
			cachedTiles[4] = MathUtil.readShort();
			cachedTiles[5] = MathUtil.readShort();
			cachedTiles[6] = MathUtil.readShort();
			colorHudA = (255 << 24) | (MathUtil.readByte() << 16) | ((MathUtil.readByte() & 0xFF) << 8) | (MathUtil.readByte() & 0xFF);
			colorHudB = (255 << 24) | (MathUtil.readByte() << 16) | ((MathUtil.readByte() & 0xFF) << 8) | (MathUtil.readByte() & 0xFF);

			byte b;

			// These three bytes are read only to step past them.
			b = (byte)MathUtil.readByte();
			b = (byte)MathUtil.readByte();
			b = (byte)MathUtil.readByte();
			roadHalfWidth = MathUtil.readShort();
			roadShoulder = MathUtil.readShort();
			colorDarkA = (255 << 24) | (MathUtil.readByte() << 16) | ((MathUtil.readByte() & 0xFF) << 8) | (MathUtil.readByte() & 0xFF);
			colorDarkB = (255 << 24) | (MathUtil.readByte() << 16) | ((MathUtil.readByte() & 0xFF) << 8) | (MathUtil.readByte() & 0xFF);

			byte a;

			// upper bits hold the layer count, lower four bits the mask of active layers
			laneCount = (byte)((a = (byte)MathUtil.readByte()) >> 4 & 7);
			forwardLaneMask = (byte)(a & 15);
			// With roadHalfWidth 300 and laneCount 3, laneSpacing is 600 / 3 = 200, and firstLaneX
			// is -600 / 2 + 100 = -200. A laneCount of 0 throws here, and the catch then drops
			// everything after this point.
			firstLaneX = -laneCount * ((laneSpacing = (roadHalfWidth << 1) / laneCount)) / 2 + laneSpacing / 2;
			forwardLaneCount = 0;

			// Counts set bits among the lowest laneCount bits only; mask 1011 with laneCount 3
			// counts bits 0 and 1, giving 2.
			for (int i = 0; i < laneCount; i++)
			{
				if ((forwardLaneMask >> i & 1) == 1)
					forwardLaneCount++;
			}

			accentColor = (255 << 24) | (MathUtil.readByte() << 16) | ((MathUtil.readByte() & 0xFF) << 8) | (MathUtil.readByte() & 0xFF);
			colorFocus = (255 << 24) | (MathUtil.readByte() << 16) | ((MathUtil.readByte() & 0xFF) << 8) | (MathUtil.readByte() & 0xFF);

			// A byte of 255 stands for no sprite and becomes -1.
			if ((defaultSprite = MathUtil.readByte()) == 255)
				defaultSprite = -1;

			carColorA = (255 << 24) | (MathUtil.readByte() << 16) | ((MathUtil.readByte() & 0xFF) << 8) | (MathUtil.readByte() & 0xFF);
			carColorB = (255 << 24) | (MathUtil.readByte() << 16) | ((MathUtil.readByte() & 0xFF) << 8) | (MathUtil.readByte() & 0xFF);
			carColorC = (255 << 24) | (MathUtil.readByte() << 16) | ((MathUtil.readByte() & 0xFF) << 8) | (MathUtil.readByte() & 0xFF);
			carColorD = (255 << 24) | (MathUtil.readByte() << 16) | ((MathUtil.readByte() & 0xFF) << 8) | (MathUtil.readByte() & 0xFF);
			colorSlotE = (255 << 24) | (MathUtil.readByte() << 16) | ((MathUtil.readByte() & 0xFF) << 8) | (MathUtil.readByte() & 0xFF);
			gaugeStart = MathUtil.readShort();
			bridgeHeightFactor = MathUtil.readShort();
			bridgeWidthFactor = MathUtil.readShort();
			colorGaugeA = (255 << 24) | (MathUtil.readByte() << 16) | ((MathUtil.readByte() & 0xFF) << 8) | (MathUtil.readByte() & 0xFF);
			colorGaugeB = (255 << 24) | (MathUtil.readByte() << 16) | ((MathUtil.readByte() & 0xFF) << 8) | (MathUtil.readByte() & 0xFF);
			cloudOffset = MathUtil.readShort();
			enemyAlive = MathUtil.readByte();
			enemyKilled = MathUtil.readByte();
			enemySpawnTimer = MathUtil.readByte();

			// A zero count nulls the three arrays instead of keeping old ones, unlike the sections
			// below.
			if ((enemySpawnRate = MathUtil.readByte()) != 0)
			{
				enemyLaneIndex = new int[enemySpawnRate];
				extraX = new short[enemySpawnRate];
				extraY = new short[enemySpawnRate];

				for (int i = 0; i < enemySpawnRate; i++)
				{
					enemyLaneIndex[i] = (255 << 24) | (MathUtil.readByte() << 16) | ((MathUtil.readByte() & 0xFF) << 8) | (MathUtil.readByte() & 0xFF);
					extraX[i] = (short)MathUtil.readShort();
					extraY[i] = (short)MathUtil.readShort();
				}
			}
			else
			{
				enemyLaneIndex = null;
				extraX = (null);
				extraY = null;
			}

			int segCount;

			if ((segCount = MathUtil.readShort()) > 0)
			{
				objectYOffsets = new int[segCount];
				overlayY = new int[segCount];
				fgTiles = new short[segCount][];
				lookupC = new short[segCount][];

				for (int i = 0; i < segCount; i++)
				{
					int a0;
					int b1;
					int c2;
					int d3;

					// 255 marks an unused slot
					if ((a0 = MathUtil.readByte()) == 255)
						a0 = -1;

					if ((b1 = MathUtil.readByte()) == 255)
						b1 = -1;

					if ((c2 = MathUtil.readByte()) == 255)
						c2 = -1;

					if ((d3 = MathUtil.readByte()) == 255)
						d3 = -1;

					// A pair is stored only when both bytes are real, so a null entry means the
					// segment has no such pair; lookupC's third slot starts at 0.
					if (a0 >= 0 && b1 >= 0)
					{
						fgTiles[i] = new short[2];
						fgTiles[i][0] = (short)a0;
						fgTiles[i][1] = (short)b1;
					}

					if (c2 >= 0 && d3 >= 0)
					{
						lookupC[i] = new short[3];
						lookupC[i][0] = (short)c2;
						lookupC[i][1] = (short)d3;
						lookupC[i][2] = 0;
					}

					objectYOffsets[i] = MathUtil.readShort();
					overlayY[i] = MathUtil.readShort();
				}
			}

			if ((cellCount = MathUtil.readShort()) > 0)
			{
				cellTypes = new byte[cellCount];
				cellData = new short[cellCount][][];
				bgTiles = new short[cellCount][];

				for (int i = 0; i < cellCount; i++)
				{
					int pc;

					if ((pc = MathUtil.readByte()) > 0)
					{
						// Holds pairs, so a count of 3 gives six shorts.
						bgTiles[i] = new short[pc << 1];

						for (int j = 0; j < bgTiles[i].length; j++)
							bgTiles[i][j] = (short)MathUtil.readShort();
					}

					cellTypes[i] = (byte)MathUtil.readByte();
					// The type byte gives the number of entries in the cell. Each entry starts
					// with its own type: type 0 reads three bytes, types 1 and 3 read four shorts,
					// and type 2 reads six. Element 0 repeats the type. Other types read nothing
					// and leave a null entry.
					cellData[i] = new short[cellTypes[i]][];

					for (int j = 0; j < cellTypes[i]; j++)
					{
						byte eType;

						if ((eType = (byte)MathUtil.readByte()) == 0)
						{
							cellData[i][j] = new short[4];
							cellData[i][j][0] = eType;
							cellData[i][j][1] = (short)MathUtil.readByte();
							cellData[i][j][2] = (short)MathUtil.readByte();
							cellData[i][j][3] = (short)MathUtil.readByte();
						}
						else if (eType == 1)
						{
							cellData[i][j] = new short[5];
							cellData[i][j][0] = eType;
							cellData[i][j][1] = (short)MathUtil.readShort();
							cellData[i][j][2] = (short)MathUtil.readShort();
							cellData[i][j][3] = (short)MathUtil.readShort();
							cellData[i][j][4] = (short)MathUtil.readShort();
						}
						else if (eType == 2)
						{
							cellData[i][j] = new short[7];
							cellData[i][j][0] = eType;
							cellData[i][j][1] = (short)MathUtil.readShort();
							cellData[i][j][2] = (short)MathUtil.readShort();
							cellData[i][j][3] = (short)MathUtil.readShort();
							cellData[i][j][4] = (short)MathUtil.readShort();
							cellData[i][j][5] = (short)MathUtil.readShort();
							cellData[i][j][6] = (short)MathUtil.readShort();
						}
						else if (eType == 3)
						{
							cellData[i][j] = new short[5];
							cellData[i][j][0] = eType;
							cellData[i][j][1] = (short)MathUtil.readShort();
							cellData[i][j][2] = (short)MathUtil.readShort();
							cellData[i][j][3] = (short)MathUtil.readShort();
							cellData[i][j][4] = (short)MathUtil.readShort();
						}
					}
				}
			}

			if ((bgCount = MathUtil.readShort()) > 0)
			{
				bgOffsets = new int[bgCount];
				bgData = new byte[bgCount];
				bgLayers = new int[bgCount][2];

				for (int i = 0; i < bgCount; i++)
				{
					bgOffsets[i] = MathUtil.readShort();
					bgData[i] = (byte)MathUtil.readByte();

					for (int j = 0; j < 2; j++)
						bgLayers[i][j] = (255 << 24) | (MathUtil.readByte() << 16) | ((MathUtil.readByte() & 0xFF) << 8) | (MathUtil.readByte() & 0xFF);
				}
			}

			if ((markerCount = MathUtil.readShort()) > 0)
			{
				byteTable = new byte[markerCount];
				collisionTiles = new short[markerCount];

				for (int i = 0; i < markerCount; i++)
				{
					byteTable[i] = (byte)MathUtil.readByte();
					collisionTiles[i] = (short)MathUtil.readShort();
				}
			}

			Racer.fuelTable = new int[8][];

			for (int i = 0; i < 8; i++)
				Racer.fuelTable[i] = new int[2];

			b = (byte)MathUtil.readByte();

			// Each skipped path block is a short count followed by that many five-byte records;
			// pathLength is reused only to carry that count.
			for (int i = 0; i < offsetV; i++)
				MathUtil.skip((pathLength = MathUtil.readShort()) * 5);

			rowOffsets = new int[pathLength = MathUtil.readShort()];
			colOffsets = new int[pathLength];
			buffer = new byte[pathLength];

			for (int i = 0; i < pathLength; i++)
			{
				int packed;
				int v;

				// two signed 5-bit angles and a 6-bit value packed into one short
				if ((v = ((packed = MathUtil.readShort()) >> 11) & 31) > 15)
					v -= 32;

				// A field of 10 gives (10 << 11) / 360 = 56. A field of 20 is above 15, so it
				// becomes -12 and gives -24576 / 360 = -68, rounded toward zero.
				rowOffsets[i] = (v << 11) / 360;

				if ((v = (packed >> 6) & 31) > 15)
					v -= 32;

				colOffsets[i] = (v << 11) / 360;
				buffer[i] = (byte)(packed & 63);
			}

			for (int i = 0; i < pathLength; i++)
			{
				short incoming = (short)MathUtil.readShort();

				// A zero code in the track's own path is replaced by the shared table's code;
				// nonzero codes are kept.
				if (frameCodes[i] == 0)
					frameCodes[i] = incoming;

				// Codes whose top four bits are 4 point, through their low 11 bits, to a marker,
				// and the marker points to a segment. In modes 4 and 5 the code is cleared unless
				// that segment's second value is 1. Markers and segments must therefore be loaded.
				if ((frameCodes[i] & 0xF000) == 16384)
				{
					int oi = byteTable[frameCodes[i] & 2047] & 255;
					short flag = fgTiles[oi][1];

					if ((gameMode == 5 || gameMode == 4) && flag != 1)
						frameCodes[i] = 0;
				}
			}

			actionKinds = new byte[pathLength];

			for (int i = 0; i < pathLength; i++)
				actionKinds[i] = (byte)MathUtil.readByte();

			// Ten extra slots come first, matching prepareTiles, which decodes segment i into slot
			// i + 10.
			iconIndex = new int[segCount + 10][];
			iconData = new byte[segCount + 10][];
			trafficEnabled = gameMode == 5 || gameMode == 2 || gameMode == 3 ? false : true;
			trafficSpawnInterval = 0;
			// Fixed per-index tables of four entries that do not come from the resource.
			levelSpeeds = new int[4];
			levelSpeeds[0] = 420;
			levelSpeeds[1] = 420;
			levelSpeeds[2] = 400;
			levelSpeeds[3] = 390;
			levelScales = new int[4];
			levelScales[0] = 128;
			levelScales[1] = 128;
			levelScales[2] = 120;
			levelScales[3] = 115;
			levelOffsets = new int[4];
			levelOffsets[0] = 0;
			levelOffsets[1] = 0;
			levelOffsets[2] = 10;
			levelOffsets[3] = 20;
			MathUtil.closeResource();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * When preload is false, this only marks in spritesNeeded which sprite indices segments use. When
	 * preload is true, it decodes each segment's pair into its icon slot, drops the segment's
	 * first sprite, and loads frame 0 of each lookupC sprite that has a source. Must follow
	 * loadLevelData, which builds fgTiles and lookupC.
	 */
	private static void prepareTiles(boolean preload)
	{
		for (int i = 0; i < fgTiles.length; i++)
		{
			if (fgTiles[i] != null)
			{
				short sv0 = fgTiles[i][0];

				if (preload)
				{
					decodeSprite(i + 10, sv0, fgTiles[i][1]);
				}
				else
					spritesNeeded[sv0] = true;

				short sv;

				if (lookupC[i] != null && (sv = lookupC[i][0]) >= 0)
				{
					if (!preload)
						spritesNeeded[sv] = true;
				}
			}
		}

		SpriteSheet spr;

		if (preload)
		{
			for (int i = 0; i < fgTiles.length; i++)
			{
				if (fgTiles[i] != null)
				{
					sprites[fgTiles[i][0]] = null;
				}

				// sprites at each lookupC index must exist here, or reading its source throws.
				if (lookupC[i] != null && (spr = sprites[lookupC[i][0]]).source != null)
				{
					spr.prepareFrames(0, 0, -1, -1);
					spr.commit();
				}
			}
		}

		// Runs after the sprite references above are dropped, so their memory can be reclaimed
		// before play.
		System.gc();
	}

	// Blends two RGB colours; t1 is the weight of base1 out of 256.
	private static int blendColor(int base1, int base2, int t1)
	{
		// Starts at the red byte and shifts down one byte per pass, so three passes cover red,
		// green and blue while the result keeps alpha 255.
		int mask = 16711680;
		int result = -16777216;
		int t2;

		// Out-of-range weights return an input unchanged, with its own alpha, instead of blending.
		if (t1 <= 0)
			return base2;

		if (t1 >= 256)
			return base1;

		t2 = 256 - t1;

		// With reds 200 and 100 and t1 64, the sum is (12800 + 19200) << 16, and after >> 8 the
		// red is 125. The red sum can pass int range, but wrapping keeps the low 32 bits, and the
		// mask only takes bits 24 to 31 of the sum, so the red is still correct.
		for (; mask > 0; mask >>= 8)
			result |= ((base1 & mask) * t1 + (base2 & mask) * t2 >> 8) & mask;

		return result;
	}

	/**
	 * Without preload the sheet is only initialised and no frames are loaded; with preload every
	 * frame is loaded at the given position before commit.
	 */
	private static SpriteSheet loadSpriteAt(int id, boolean preload, int screenX, int screenY)
	{
		SpriteSheet spr = new SpriteSheet();

		spr.init(MathUtil.load(id), 0, screenX, screenY);

		if (preload)
		{
			for (int i = 0; i < spr.paletteCount; i++)
				spr.prepareFrames(i, screenX, screenY, -1);

			spr.commit();
		}

		return spr;
	}

	private static void loadSpriteInto(int index, boolean preload)
	{
		// The resource id is the same as the slot index.
		sprites[index] = loadSpriteAt(index, preload, 0, -1);
	}


    /*
     * Loads the game's data in two stages, one small step per call, so a caller can repeat the call
     * between frames until it returns true. stepLoad builds the menu stage: texts, character palettes,
     * menu sprites and sounds, and course object lists. unloadMenuResources then drops that data,
     * keeping only the selected building sprite. stepInit builds the race stage: track, sky and ground
     * scan lines, racers, the pixel caches, and the HUD. Both loaders share loadStep and loadIndex.
     * Resources are opened in one step and closed in a later one, so steps must run in order without
     * other resource use in between.
     */

    private static SpriteSheet loadingSprite;
    private static Image logoImage;
    private static String loadingText;
    private static boolean quickRaceMode;
    /**
     * When true, a finished race goes to scene 54 instead of 41, and the online menu is a framed
     * dialog over the race with its score and leave rows. Scene 41 clears it.
     */
    private static boolean compactLayout;
    private static int[] maxValues;
    /**
     * Previewed option for each of the 9 categories. It is reset from chosenIndexes when the
     * carousel moves and is set from the cursor while browsing a slot.
     */
    private static byte[] previewedOptions;
    private static int[] sortBuffer;
    private static byte[][][] trackOutlines;
    private static Image iconImage;
    static int tick;
    private static SpriteSheet cursorSprite;
    static int viewX;
    static int viewY;
    private static int[] texturePixels;
    private static Image[] groundTextures;
    private static Image hillsImage;
    private static int bottomFogColor;
    /**
     * Indexed by ground texture (0 or 1) and then by line. The 125 lines cover widths 22 to 518 in
     * steps of 4.
     */
    private static Image[][] groundLines;
    /**
     * Width of one lane in each road image, indexed like the second level of groundLines.
     */
    private static short[] lineWidths;
    /**
     * Element 0 is the track segment at the near end of the visible window; insertActor measures
     * actor segments from it.
     */
    private static int[] rowSegments;
    /**
     * Per-row camera-space start point and unit direction (4.12) of each visible segment; index 10
     * holds the far end of the last row.
     */
    static int[] rowStartX;
    static int[] rowStartDepth;
    static int[] rowStartZ;
    static int[] rowDirX;
    static int[] rowDirY;
    static int[] rowDirZ;
    /**
     * Per-row 4.12 projection scale; 0 marks a row that lies in front of the near plane.
     */
    private static int[] rowScales;
    /**
     * Per-row clip saved during the front-to-back pass and reapplied in the back-to-front pass, so
     * nearer cliffs and walls hide farther objects.
     */
    private static int[] clipBottom;
    private static int[] aimTimes;
    private static int[] clipWidth;
    /**
     * Number of actors in each segment's draw list, so also the next free slot in that list.
     */
    private static short[] actorCounts;
    private static Racer[][] actorLists;
    /**
     * Number of kind 0 or 4 actors stored in each segment's row of bulletGrid.
     */
    private static short[] enemyIds;
    private static Racer[][] bulletGrid;
    /**
     * Projected left edge, top and width of each row's start; a width of 0 means the row is not
     * visible.
     */
    static int[] rowLefts;
    private static int[] rowTops;
    static int[] rowWidths;
    private static int racerSpriteId;
    static Racer trafficCar;
    static boolean trafficSpawning;
    static Racer pacer;
    static Racer ally;
    static Racer coinCar;
    static Racer[] pickups;
    private static byte[] progressData;
    /**
     * Row i holds the value counted so far in [i][0] and its target in [i][1] for the ranking
     * screen.
     */
    private static int[][] earningsCounters;

    /**
     * Runs one step of the menu loader and advances loadStep. It returns true only at step 39,
     * which does not advance, so later calls keep returning true until loadStep is reset.
     */
    private static boolean stepLoad() {
        // Collecting before every step frees what the previous step released before the next one
        // allocates.
        System.gc();
        switch (loadStep) {
            case 1: {
                // The text resource name takes a per-locale suffix chosen by langIndex.
                MathUtil.openResource(new StringBuffer().append("/3").append(LocaleTable.localeSuffixes[langIndex]).toString());
                MathUtil.loadStrings(0);
                MathUtil.closeResource();
                break;
            }
            case 3: {
                releaseSprites();
                // The 240x400 off-screen buffer is created only once and survives later reloads
                // until unloadMenuResources drops it.
                if(offscreenImage == null) bufferGfx = (offscreenImage = Image.createImage(240, 400)).getGraphics();
                // These arrays are sized from carCount, so it must be known before step 3.
                blockMasks = new int[carCount][9];
                carPaintColors = new int[carCount][];
                paletteShifts = new byte[carCount];
                carBaseStats = new short[carCount][6];
                previewedOptions = new byte[9];
                maxValues = new int[5];
                menuCounts = new int[carCount];
                MathUtil.openResource("/7");
                loadIndex = 0;
                break;
            }
            case 4: {
                // Step 4 repeats by decrementing loadStep, which cancels the increment at the end
                // of the method. With 3 characters it loads palettes 0, 1 and 2 on three calls,
                // and a fourth call closes "/7" and moves on to step 5.
                if(loadIndex < carCount) {
                    try {
                        loadPalette(loadIndex);
                    } catch(Exception e) {}
                    loadStep--;
                    loadIndex++;
                } else {
                    MathUtil.closeResource();
                }
                break;
            }
            case 5: {
                // "/4" stays open through step 6 and is closed at the end of step 8.
                MathUtil.openResource("/4");
                break;
            }
            case 6: {
                loadingSprite = new SpriteSheet();
                (loadingSprite = loadSpriteAt(26, false, 0, -1)).setPalette(0);
                beginOffscreen();
                loadingSprite.drawFrame(screenGraphics, 0, 120, 120, 0);
                endOffscreen();
                System.gc();
                break;
            }
            case 8: {
                // The six logo entries 27 to 32 are kept as raw bytes, and only the first is
                // decoded into an Image here.
                logoFrames = new byte[6][];
                for(int i = 0; i < 6; i++) {
                    logoFrames[i] = MathUtil.load(i + 27);
                }
                logoImage = Image.createImage(logoFrames[0], 0, logoFrames[0].length);
                MathUtil.closeResource();
                break;
            }
            case 9: {
                // "/5" stays open through step 25, where it is closed.
                MathUtil.openResource("/5");
                break;
            }
            case 10: {
                // The old sheet is released and collected before its replacement is read, so the
                // two are never held at once.
                hudSprites[0] = null;
                System.gc();
                loadSprite(0, 0);
                break;
            }
            case 11: {
                hudSprites[1] = null;
                System.gc();
                loadSprite(1, 1);
                break;
            }
            case 12: {
                hudSprites[2] = null;
                System.gc();
                loadSprite(2, 2);
                hudSprites[2].prepareFrames(1, 0, -1, -1);
                break;
            }
            case 13: {
                loadSprite(3, 3);
                hudSprites[3].prepareFrames(0, 0, -1, -1);
                hudSprites[3].prepareFrames(1, 0, -1, -1);
                hudSprites[3].commit();
                break;
            }
            case 14: {
                loadIndex = 0;
                // Resetting loadIndex here prepares the character loop in step 16, because step 15
                // has no case.
                sprites[9] = loadSpriteAt(9, false, 8, 21);
                break;
            }
            case 16: {
                if(loadIndex < carCount) {
                    if(paletteShifts[loadIndex] != -1) {
                        loadSpriteInto(paletteShifts[loadIndex], false);
                    }
                    loadStep--;
                    loadIndex++;
                } else {
                    // Leaving the loop with loadIndex at 0 lets step 17 start its own loop from
                    // the first bonus sprite.
                    loadIndex = 0;
                }
                break;
            }
            case 17: {
                // Bonus sprites occupy ids 30 onward, one per call.
                if(loadIndex < LevelData.bonusSpriteCount) {
                    loadSpriteInto(30 + loadIndex, false);
                    loadIndex++;
                    loadStep--;
                } else {
                    loadIndex = 0;
                }
                break;
            }
            case 18: {
                loadSpriteInto(33, true);
                break;
            }
            case 19: {
                loadSpriteInto(34, true);
                break;
            }
            case 20: {
                loadSpriteInto(35, true);
                loadSpriteInto(50, true);
                break;
            }
            case 21: {
                if(loadIndex < carCount) {
                    loadSpriteInto(carData[loadIndex][2], false);
                    loadIndex++;
                    loadStep--;
                    break;
                }
                // After every character's column 2 sprite is loaded, the selected character's
                // sprite is ensured with its body palette.
                byte character = stateBytes[0];
                ensureSprite(character, chosenIndexes[character][0]);
                loadIndex = 0;
                break;
            }
            case 22: {
                loadSpriteInto(46, true);
                break;
            }
            case 23: {
                loadSpriteInto(47, false);
                loadSpriteInto(48, true);
                break;
            }
            case 24: {
                loadSpriteInto(49, false);
                break;
            }
            case 25: {
                loadSpriteInto(51, true);
                MathUtil.closeResource();
                break;
            }
            case 31: {
                MathUtil.openResource("/1");
                loadPartTable(5);
                byte maxItems = 0;
                // For example, with a largest item count of 7, 12 characters and 8 courses, the
                // buffer gets 12 entries. The constant 9 is the floor.
                for(int i = 0; i < 9; i++) {
                    if(maxItems < partOptionCounts[i]) {
                        maxItems = partOptionCounts[i];
                    }
                }
                // the sort buffer must hold the largest of all lists
                int max1 = Math.max(maxItems, carCount);
                int max2 = Math.max(max1, courseCount);
                int maxNum = Math.max(max2, 9);

                optionCount = 0;
                sortBuffer = new int[maxNum];
                MathUtil.closeResource();
                break;
            }
            case 32: {
                // For each course the loader seeks its entry and reads an object count. Each
                // object is read in file order into slots 0, 6, 7, 8, 1, 9, 2, 3, 4, 5, followed
                // by a 32-byte name. Two variable blocks are then skipped: a byte count of 5-byte
                // records and a short count of 2-byte values.
                trackOutlines = new byte[courseCount][][];
                eventTable = new int[courseCount][][];
                MathUtil.openResource("/2");
                for(int course = 0; course < courseCount; course++) {
                    MathUtil.seek(courseTable[course][0]);
                    int count = MathUtil.readByte();
                    trackOutlines[course] = new byte[count][32];
                    eventTable[course] = new int[count][10];

                    for(int obj = 0; obj < count; obj++) {
                        eventTable[course][obj][0] = MathUtil.readByte();
                        eventTable[course][obj][6] = MathUtil.readShort();
                        eventTable[course][obj][7] = MathUtil.readShort();
                        eventTable[course][obj][8] = MathUtil.readShort();
                        eventTable[course][obj][1] = MathUtil.readByte();
                        eventTable[course][obj][9] = MathUtil.readByte();
                        eventTable[course][obj][2] = MathUtil.readByte();
                        eventTable[course][obj][3] = MathUtil.readShort();
                        eventTable[course][obj][4] = MathUtil.readByte();
                        eventTable[course][obj][5] = MathUtil.readByte();
                        MathUtil.readBytes(trackOutlines[course][obj], 0, 32);
                        MathUtil.skip(MathUtil.readByte() * 5);
                        MathUtil.skip(MathUtil.readShort() << 1);
                        // Objects of type 2 or 3 have their three coordinates in slots 6 to 8
                        // scaled by 1000, so 12 becomes 12000.
                        if(eventTable[course][obj][0] == 3 || eventTable[course][obj][0] == 2) {
                            eventTable[course][obj][6] *= 1000;
                            eventTable[course][obj][7] *= 1000;
                            eventTable[course][obj][8] *= 1000;
                        }
                    }
                }

                MathUtil.closeResource();
                break;
            }
            case 33: {
                MathUtil.openResource("/6");
                // These are the same four sounds that unloadMenuResources unloads.
                MathUtil.loadSound(0);
                MathUtil.loadSound(1);
                MathUtil.loadSound(7);
                MathUtil.loadSound(8);
                MathUtil.closeResource();
                break;
            }
            case 34: {
                // In state 35 sound 1 plays instead of sound 0.
                if(gameState == 35) {
                    MathUtil.playSound(1, 0, 1);
                } else {
                    MathUtil.playSound(0, 0, 1);
                }
                applySoundVolume();
                break;
            }
            case 37: {
                updateLevelProgress();
                break;
            }
            case 39: {
                return true;
            }
            // Steps 0, 2, 7, 15, 26 to 30, 35, 36 and 38 have no work and only advance.
            default:
                break;
        }
        loadStep++;
        return false;
    }

    /**
     * Releases every menu-stage reference so the race stage can allocate in its place. Only the
     * sprite of the chosen building is kept, because stepInit step 16 prepares it again.
     */
    private static void unloadMenuResources() {
        offscreenImage = null;
        bufferGfx = null;

        // A negative building selection falls back to building 1. stepInit step 16 applies the same rule,
        // so the kept sprite matches the one prepared there.
        byte building = stateBytes[4] < 0 ? 1 : stateBytes[4];
        int keptSprite = LevelData.buildings[building][1];
        for(int i = 0; i < 52; i++) {
            if(i != keptSprite) sprites[i] = null;
        }

        // The menu player is stopped and closed before the four menu sounds are unloaded.
        MathUtil.stopSound(0);
        MathUtil.closePlayer(0);
        MathUtil.unloadSound(0);
        MathUtil.unloadSound(1);
        MathUtil.unloadSound(7);
        MathUtil.unloadSound(8);

        statWeights = null;
        partNameIds = null;
        partIconFrames = null;
        partOptionCounts = null;
        optionLabelKeys = null;
        partOptionPrices = null;
        partOptionStats = null;
        maxValues = null;
        blockMasks = null;
        previewedOptions = null;
        trackOutlines = null;
        eventTable = null;
        menuCounts = null;
        releaseSceneData();
        MathUtil.releaseCache();

        if(logoFrames != null) {
            // Each frame is cleared before the array itself is dropped.
            for(int i = 0; i < logoFrames.length; i++) {
                logoFrames[i] = null;
            }
            logoFrames = null;
        }
        logoImage = null;
        loadingText = null;
    }

    /**
     * Runs one step of the race loader and advances loadStep. It returns true only at step 28.
     * Steps 0, 4 and 21 have no case and only advance.
     */
    private static boolean stepInit() {
        System.gc();
        switch (loadStep) {
            case 1: {
                // Leftover sprites are released first, then the table of needed sprites starts
                // empty for steps 11 to 13.
                releaseSprites();
                spritesNeeded = new boolean[52];
                MathUtil.openResource(new StringBuffer().append("/3").append(LocaleTable.localeSuffixes[langIndex]).toString());
                MathUtil.loadStrings(1);
                earningsCounters = new int[10][3];
                break;
            }
            case 2: {
                MathUtil.openResource("/6");
                // The race music is chosen by selection[5] offset by 2, and it starts playing
                // immediately.
                MathUtil.loadSound(2 + stateBytes[5]);
                MathUtil.loadSound(5);
                MathUtil.loadSound(6);
                MathUtil.loadSound(7);
                MathUtil.loadSound(8);
                MathUtil.playSound(2 + stateBytes[5], 0, 0);
                // Segment arrays have 10 entries, while the coordinate, curve, height, width and
                // checkpoint arrays have 11.
                rowSegments = new int[10];
                rowStartX = new int[11];
                rowStartDepth = new int[11];
                rowStartZ = new int[11];
                rowDirX = new int[10];
                rowDirY = new int[10];
                rowDirZ = new int[10];
                rowScales = new int[11];
                clipBottom = new int[10];
                aimTimes = new int[11];
                clipWidth = new int[11];
                actorCounts = new short[10];
                actorLists = new Racer[10][10];
                enemyIds = new short[10];
                bulletGrid = new Racer[10][10];
                rowLefts = new int[11];
                rowTops = new int[11];
                rowWidths = new int[11];
                bgImage = Image.createImage(120, 100);
                break;
            }
            case 3: {
                if(quickRaceMode) {
                    // A quick race loads quickRaceEvent with 0 as the second argument. Otherwise the
                    // chosen course is loaded with selection[2].
                    loadLevelData(courseTable[quickRaceEvent][0], 0);
                } else {
                    loadLevelData(courseTable[stateBytes[1]][0], stateBytes[2]);
                }
                break;
            }
            case 5: {
                MathUtil.openResource("/4");
                // cachedTiles is read here, so it must be set before step 5. Entries 0 and 1
                // name the sky and hills images, and 2 and 3 the ground textures.
                skyImage = MathUtil.readImage(cachedTiles[0]);
                hillsImage = MathUtil.readImage(cachedTiles[1]);
                texturePixels = new int[1024];
                groundTextures = new Image[2];
                groundLines = new Image[2][125];
                loadIndex = 0;
                break;
            }
            case 6: {
                // Step 6 runs twice, reading textures from cachedTiles[2] and cachedTiles[3].
                groundTextures[loadIndex] = MathUtil.readImage(cachedTiles[2 + loadIndex]);
                if(++loadIndex < 2) {
                    loadStep--;
                } else {
                    loadIndex = 0;
                }
                break;
            }
            case 7: {
                // builds one fog-tinted ground scan line per line width
                int texture = loadIndex++;
                // A 64x16 block fills texturePixels exactly (1024 entries), after which the source
                // image is no longer needed.
                shiftImagePixels(groundTextures[texture], texturePixels, 0, 64, 0, 0, 64, 16);
                groundTextures[texture] = null;
                System.gc();

                int[] pixels = texturePixels;
                Image[] lines = groundLines[texture];
                int bottomColor = bottomFogColor;
                int topColor = horizonColor;
                int fogTop = cachedTiles[5];
                int fogBottom = cachedTiles[6];
                int depthScale = cachedTiles[4];

                int lineIndex = 0;
                for(int width = 22; width <= 518; width += 4) {
                    int fogFactor = 0;
                    int fogColor = 0;
                    // Because shift binds looser than minus, the factor is (width - fogBottom) *
                    // 256 / (518 - fogBottom). For fogBottom 400 and width 459 that gives 59 * 256
                    // / 118 = 128, a half blend. The top case mirrors this: fogTop 100 and width
                    // 61 give (-39 * 256) / (-78) = 128. Widths between the two limits keep factor
                    // 0. fogBottom must differ from 518 and fogTop from 22, or the division
                    // throws.
                    if(width >= fogBottom) {
                        fogFactor = (width - fogBottom << 8) / (518 - fogBottom);
                        fogColor = bottomColor;
                    } else if(width <= fogTop) {
                        fogFactor = (width - fogTop << 8) / (22 - fogTop);
                        fogColor = topColor;
                    }
                    // The texture row depends on the line width. For width 22 and depthScale 30:
                    // 256000 / 22 = 11636, times 15 is 174540, divided by 30 is 5818, and 5818 %
                    // 16 = 10. depthScale must be nonzero.
                    int textureRow = ((256000 / width) * 15 / depthScale) % 16;
                    // The step is an 8.8 fixed-point texel increment. Over half a line, (width /
                    // 2) * (32768 / width) is about 16384, which is 64 texels, so one texture row
                    // spans each half.
                    int step = 32768 / width;

                    for(int y = 0; y < 1; y++) {
                        int row;
                        // Wraps the row into 0 to 15 by repeated subtraction.
                        for(row = textureRow + y; row >= 16; row -= 16) {}
                        // samplePos is an 8.8 fixed-point index into pixels, starting at the first
                        // texel of the chosen row.
                        int samplePos = row * 64 << 8;
                        int paintStart = y * width;
                        for(int x = 0; x < width >> 1; x++) {
                            int color = pixels[samplePos >> 8];
                            // Neighbouring texels are blended using the fraction in the low 8
                            // bits. The last texel of a row is used unblended, so sampling never
                            // reaches into the next row.
                            if(((samplePos >> 8) + 1) % 64 != 0) {
                                color = blendColor(pixels[(samplePos >> 8) + 1], color, samplePos & 0xFF);
                            }
                            int shaded = blendColor(fogColor, color, fogFactor);
                            // Each sample is written at x and at width - x - 1, so the line is
                            // mirrored about its centre. For width 22, x = 0 fills indices 0 and
                            // 21.
                            pixelBuffer[paintStart + x] = shaded;
                            pixelBuffer[paintStart + (width - x - 1)] = shaded;
                            samplePos += step;
                        }
                    }
                    // Lines are built without alpha. pixelBuffer must hold at least 518 ints for
                    // the widest line.
                    lines[lineIndex++] = Image.createRGBImage(pixelBuffer, width, 1, false);
                }

                if(loadIndex < 2) {
                    loadStep--;
                }
                break;
            }
            case 8: {
                // Widths come from texture 0's lines divided by laneCount, which must be nonzero.
                lineWidths = new short[125];
                for(int i = 0; i < 125; i++) {
                    if(groundLines[0][i] != null) {
                        lineWidths[i] = (short) (groundLines[0][i].getWidth() / laneCount);
                    }
                }
                // The horizon parameters and texture pixels are only needed to build the lines, so
                // they are released here.
                cachedTiles = null;
                texturePixels = null;
                System.gc();
                break;
            }
            case 9: {
                // The icon image is read before "/4", opened in step 5, is closed. Step 17 hands
                // it to sprite 10.
                iconImage = MathUtil.readImage(33);
                MathUtil.closeResource();
                break;
            }
            case 10: {
                prepareTiles(false);
                break;
            }
            case 11: {
                // These entries only flag sprites. The loading itself happens in step 14.
                spritesNeeded[6] = true;
                spritesNeeded[8] = true;
                spritesNeeded[7] = true;
                spritesNeeded[10] = true;
                break;
            }
            case 12: {
                spritesNeeded[27] = true;
                spritesNeeded[48] = true;
                spritesNeeded[29] = true;
                spritesNeeded[28] = true;
                break;
            }
            case 13: {
                // Step 13 creates the racers and flags the sprites they use. Step 14 then loads
                // every flagged sheet.
                player = new Racer(0);

                if(compactLayout) {
                    // loadRacer returns the sprite id of the racer's sheet. The special
                    // racer uses header 11, and others use column 0 of their carData row.
                    racerSpriteId = loadRacer(11, player);
                } else {
                    racerSpriteId = loadRacer(carData[stateBytes[0]][0], player);
                }
                spritesNeeded[racerSpriteId] = true;
                // Racers that are not airborne also need sheet 9, which step 19 turns into
                // Racer.wheelSprite.
                if(!player.airborne) {
                    spritesNeeded[9] = true;
                }
                pickups = new Racer[2];
                for(int i = 0; i < 2; i++) pickups[i] = new Racer(4);

                // Modes 2 and 3 create no rival, partner, opponent or boss. Steps 15, 18, 22 and
                // 24 test the same condition, so they only touch sheets 5, 11 and 24 when those
                // were flagged.
                if(gameMode != 2 && gameMode != 3) {
                    spritesNeeded[5] = true;
                    (trafficCar = new Racer(2)).shape = new short[12];
                    trafficCar.shape[6] = 120;
                    trafficCar.shape[9] = 200;
                }

                if(gameMode != 2 && gameMode != 3) {
                    (ally = new Racer(1)).copyFrom(player);
                    // Halving entry 9 turns 200 into 100.
                    ally.shape[9] /= 2;
                }
                if(gameMode != 2 && gameMode != 3) {
                    pacer = new Racer(3);
                    loadRacer(10, pacer);
                    pacer.shape[9] /= 2;
                    spritesNeeded[11] = true;
                }

                marker = new Racer(5);
                spritesNeeded[4] = true;

                if(gameMode != 2 && gameMode != 3) {
                    (coinCar = new Racer(6)).shape = new short[12];
                    coinCar.shape[6] = 200;
                    coinCar.shape[9] = 200;
                    spritesNeeded[24] = true;
                }

                System.gc();
                if(gameMode != 2 && gameMode != 3) {
                    spritesNeeded[24] = true;
                }
                spritesNeeded[3] = true;

                loadIndex = 0;
                // "/5" stays open for the step 14 loop and is closed when that loop ends.
                MathUtil.openResource("/5");
                break;
            }
            case 14: {
                // Each call skips unflagged ids and loads one flagged sheet. With ids 3, 4 and 5
                // flagged, three calls load them and a fourth closes the resource.
                while(loadIndex < 52 && !spritesNeeded[loadIndex]) {
                    loadIndex++;
                }
                if(loadIndex < 52) {
                    loadSpriteInto(loadIndex, false);
                    loadIndex++;
                    loadStep--;
                } else {
                    loadIndex = 0;
                    MathUtil.closeResource();
                }
                break;
            }
            case 15: {
                // makes every non-transparent colour of the shadow palette semi-transparent
                for(int i = 0; i < sprites[7].palettes[0].length; i++) {
                    // Only entries with zero alpha are left as they are. Every other entry has its
                    // colour replaced as well, so the sheet draws as one flat tint.
                    if((sprites[7].palettes[0][i] & 0xFF000000) != 0) {
                        sprites[7].palettes[0][i] = 0x66000000;
                    }
                }
                if(gameMode != 2 && gameMode != 3) {
                    sprites[11].prepareFrames(0, 0, -1, -1);
                    sprites[11].commit();
                }
                sprites[6].prepareFrames(0, 0, -1, -1);
                sprites[6].commit();
                sprites[8].prepareFrames(0, 0, -1, -1);
                sprites[8].commit();
                sprites[7].prepareFrames(0, 0, -1, -1);
                sprites[7].commit();
                break;
            }
            case 16: {
                sprites[4].prepareFrames(0, 0, -1, -1);
                sprites[4].commit();
                sprites[27].prepareFrames(0, 0, -1, -1);
                sprites[27].commit();

                sprites[48].prepareFrames(0, 0, -1, -1);
                sprites[48].commit();

                sprites[29].prepareFrames(0, 0, -1, -1);
                sprites[29].commit();

                sprites[28].prepareFrames(0, 0, -1, -1);
                sprites[28].commit();

                // Uses the same building fallback as unloadMenuResources, so this is the sprite that
                // was kept there.
                byte building = stateBytes[4] < 0 ? 1 : stateBytes[4];
                int buildingSprite = LevelData.buildings[building][1];

                sprites[buildingSprite].prepareFrames(0, 0, -1, -1);
                sprites[buildingSprite].commit();
                break;
            }
            case 17: {
                // The icon image moves into sprite 10, and its own reference is dropped so only
                // the sheet holds it.
                sprites[10].setImage(iconImage);
                iconImage = null;
                System.gc();
                // Sheet 3 is reused as icon sheet 3, with its frame and module tables replaced by
                // the shared icon tables before preparing.
                hudSprites[3] = sprites[3];
                hudSprites[3].lookup = boardShorts;
                hudSprites[3].metrics = boardShortRows[3];
                hudSprites[3].prepareFrames(0, 0, -1, -1);
                hudSprites[3].prepareFrames(1, 0, -1, -1);
                playerSprite = sprites[27];
                cursorSprite = sprites[28];

                // The racers' shared static sprites are set here, so racers must not be drawn
                // before step 17.
                Racer.carSprite = sprites[racerSpriteId];
                Racer.pacerSprite = sprites[11];
                Racer.signSprite = sprites[6];
                Racer.glowSprite = sprites[8];
                Racer.shadowSprite = sprites[7];

                Racer.markerSprite = sprites[4];

                break;
            }
            case 18: {
                if(gameMode != 2 && gameMode != 3) {
                    int variant;
                    // The second car avoids the player's palette. For example, with player.paletteCount 4
                    // and palette 2, a draw of 2 becomes 3, and a draw of 3 against palette 3
                    // becomes 0.
                    if((variant = MathUtil.random(0, player.paletteCount)) == chosenIndexes[stateBytes[0]][0]) {
                        variant = (variant + 1) % player.paletteCount;
                    }
                    sprites[racerSpriteId].setPalette(variant);
                    // Cache slot 0 holds the body frame, which is frame 0 of animation 2.
                    decodeSprite(0, racerSpriteId, sprites[racerSpriteId].animFrame(2, 0));

                    int wheelFrame = sprites[racerSpriteId].animFrame(1, 0);
                    if(player.airborne) {
                        decodeSprite(1, racerSpriteId, wheelFrame);
                    } else {
                        // Without air travel, the wheel frame from sheet 9 and the racer's own
                        // frame are extracted one after the other. Each is saved and released
                        // before the next, and both are then merged into one bitmap for slot 1.
                        decodeSprite(1, 9, sprites[9].animFrame(player.shape[10], 0));

                        int[] is = iconIndex[1];
                        byte b2 = iconData[1][0];
                        byte b3 = iconData[1][1];
                        byte b4 = iconData[1][2];
                        byte b5 = iconData[1][3];
                        iconIndex[1] = null;
                        iconData[1] = null;
                        System.gc();

                        decodeSprite(1, racerSpriteId, wheelFrame);

                        int[] is1 = iconIndex[1];
                        byte b6 = iconData[1][0];
                        byte b7 = iconData[1][1];
                        byte b8 = iconData[1][2];
                        byte b9 = iconData[1][3];
                        iconIndex[1] = null;
                        iconData[1] = null;
                        System.gc();


 						// The wheel offset is made relative to the racer frame's origin, and the
 						// union box is computed. Example: a wheel 10x6 at (2,4) with a racer frame
 						// 8x8 at (-3,1) gives i2 = -1, i3 = 5, i4 = -3, i5 = 1, i6 = 12 and i7 =
 						// 10. The wheel then lands at column 2, row 4, and the racer frame at
 						// column 0, row 0.
 						int i2 = b4 + b8;
						int i3 = b5 + b9;
						int i4 = Math.min(b8, i2);
						int i5 = Math.min(b9, i3);

						int i6 = Math.max(b8 + b6, i2 + b2) - i4;
						int i7 = Math.max(b9 + b7, i3 + b3) - i5;

						int[] data= new int[i6 * i7];

						for(int y = 0; y < b3; ++y) // copies the first frame row by row
	                    {
	                        // Wheel rows are copied whole, transparent pixels included, because
	                        // they are laid down first.
	                        System.arraycopy(is, y * b2, data, (i3 - i5 + y) * i6 + (i2 - i4), b2);
	                    }

	                    for(int y = 0; y < b7; ++y) // draws the second frame over it
	                    {
	                        for(int x = 0; x < b6; ++x)
	                            {
	                            if((is1[y * b6 + x] & 0xFF000000) != 0) // opaque pixel
	                            {
	                                data[(b9 - i5 + y) * i6 + (b8 - i4 + x)] = is1[y * b6 + x];
	                            }
	                        }
	                    }

	                    // The merged bitmap replaces slot 1, with its size stored in the same
	                    // width, height, x, y order.
	                    iconIndex[1] = data;
						iconData[1] = new byte[4];
						iconData[1][0] = (byte) i6;
						iconData[1][1] = (byte) i7;
						iconData[1][2] = (byte) i4;
						iconData[1][3] = (byte) i5;
                    }
                }

                // Airborne racers skip step 19 entirely through the extra increment. Others reset
                // loadIndex for its two passes.
                if(player.airborne) {
                    loadStep++;
                } else {
                    loadIndex = 0;
                }
                break;
            }
            case 19: {
                SpriteSheet lk = sprites[9];
                // Only modules used by animation shape[10] (pass 0) and shape[11] (pass 1) are
                // prepared, in the character's wheel palette.
                byte b1 = chosenIndexes[stateBytes[0]][1];
                short s1;
                if(loadIndex == 0) {
                    s1 = player.shape[10];
                } else {
                    s1 = player.shape[11];
                }
                for(int i2 = 0; i2 < lk.getFrameCount(s1); i2++) {
                    int frame = lk.animFrame(s1, i2);

                    for(int i3 = 0; i3 < lk.frameModuleCount(frame); i3++) {
                        int module = lk.frameModule(frame, i3);

                        lk.prepareFrames(b1, module, module, -1);
                    }
                }
                if(++loadIndex < 2) {
                    loadStep--;
                    break;
                }
                // After both passes the sheet is committed and handed to Racer.wheelSprite. It is
                // then removed from the sprite table, so the racer class holds the only reference.
                lk.commit();
                lk.palette = b1;
                Racer.wheelSprite = lk;
                sprites[9] = null;
                break;
            }
            case 20: {
                // Cache slot 6 takes frame 0 of sheet 10, which received the icon image in step
                // 17.
                decodeSprite(6, 10, 0);

                SpriteSheet lk = sprites[racerSpriteId];
                byte b1;
                // The special racer always uses palette 1.
                if(compactLayout) {
                    b1 = 1;
                } else {
                    b1 = chosenIndexes[stateBytes[0]][0];
                }
                lk.palette = b1;

                lk.prepareFrames(b1, 0, -1, -1);

                lk.commit();
                break;
            }
            case 22: {
                if(gameMode != 2 && gameMode != 3) {
                    // Slots 3 and 2 keep copies of frames 2 and 1 of sheet 5, after which the
                    // sheet itself is dropped.
                    decodeSprite(3, 5, 2);
                    decodeSprite(2, 5, 1);
                    sprites[5] = null;
                }
                System.gc();
                break;
            }
            case 23: {
                // Slot 5 takes frame 1 of the shadow sheet 7, recoloured in step 15.
                decodeSprite(5, 7, 1);

                prepareTiles(true);
                break;
            }
            case 24: {
                if(gameMode != 2 && gameMode != 3) {
                    SpriteSheet lk = sprites[24];
                    lk.prepareFrames(0, 0, -1, -1);
                    lk.commit();
                    decodeSprite(4, 24, 0);
                    // After slot 4 is extracted, only module images 3 and 4 of the current palette
                    // are kept.
                    for(int i = 0; i < lk.moduleCount; i++) {
                        if(i >= 3 && i <= 4) {
                            continue;
                        }
                        lk.moduleArgb[lk.palette][i] = null;
                    }
                }
                break;
            }
            case 25: {
                // Slots 9, 8 and 7 take frames 17, 18 and 19 of the particle sheet.
                decodeSprite(7, 27, 19);

                decodeSprite(8, 27, 18);

                decodeSprite(9, 27, 17);

                applyStatBonus(player, currentValues);

                break;
            }
            case 26: {
                // The HUD draws into its own 191x26 image, and each value array has a single
                // entry.
                hudImage = Image.createImage(191, 26);
                titleGraphics = hudImage.getGraphics();
                popupPrizeIds = new int[1];
                popupTimers = new int[1];
                effectFlags = new boolean[1];
                // The game is initialised only after every racer, sprite and cache above exists.
                initRace();
                break;
            }
            case 27: {
                // The needed-sprite table served only steps 11 to 14 and is released before
                // loading ends.
                spritesNeeded = null;
                break;
            }
            case 28: {
                return true;
            }
            default:
                break;
        }
        loadStep++;
        return false;
    }


    /*
     * Draws the race screen's heads-up display and ending banners, and frees level resources, all
     * through static state shared with the rest of the game. renderFrame picks one of three layouts
     * each frame: the ending banner while ended is set, a message screen while slowMotionActive is set, or
     * the normal HUD. The normal HUD repaints only the parts flagged in renderFlags, and only on that
     * part's turn in a six-frame cycle, unless fullRedraw forces a full repaint. setOrigin and
     * setClipRect track the current translation of graphics so callers can pass plain screen
     * coordinates. updateAngle feeds the speedometer needle, drawRadar repaints the gauge only when
     * its values move, and unloadResources drops every level reference before asking for garbage
     * collection.
     */



    /**
     * colCount, cellSize and cellPad are gauge positions on a 0..4096 scale that drawRadar maps
     * onto 91 pixels.
     */
    private static int colCount;

    private static int cellSize;

    private static int cellPad;

    /**
     * drawnGaugeMid and drawnGaugeLeft hold the cellSize and cellPad values last painted;
     * drawRadar repaints only when they differ.
     */
    private static int drawnGaugeMid;

    private static int drawnGaugeLeft;

    /**
     * Speedometer needle angle in units of 2048 per turn, as the 2047 mask used with the sine
     * table shows.
     */
    private static int angle;

    /**
     * The angle last painted; updateAngle eases the needle from this value toward the new target.
     */
    private static int paintedNeedleAngle;
    /**
     * Image that scene 49 renders the world into. Scene 47 shows it in the sliding panel.
     */
    private static Image bgImage;

    static int displayMode;
    /**
     * Screen row at which a point at height 0 projects; positive heights move up from it.
     */
    static int horizonRow;

    static int rivalsLeft;

    /**
     * Position shown as playerPlace plus 1; the first three positions use palette 1.
     */
    static int playerPlace;

    static int bestScore;

    private static String saveName;

    /**
     * Counts down once per frame while saveName is shown in mode 2.
     */
    private static int infoTimer;

    /**
     * In mode 3, startTime x 1000 is added to bestScore once at the finish, guarded by
     * timerRunning.
     */
    static long startTime;

    /**
     * Intro progress from 0 to 3276; the intro bar slides from y 140 to y 240 over that range.
     */
    private static int modeZ;
    /**
     * The race ends when player.lap exceeds this value.
     */
    static int lapLimit;

    /**
     * Frame ticker used for animation frames and blinking; bit 3 flips every 8 ticks.
     */
    static int animTick;

    private static int effectX;

    private static int effectY;

    private static int effectWidth;
    /**
     * Sign factor for the shake, negated every frame so the screen origin alternates sides.
     */
    private static int effectActive;

    private static int effectPriority;

    /**
     * originX and originY hold the translation currently applied to graphics, so setOrigin can
     * apply only the difference.
     */
    private static int originX;

    private static int originY;

    // Drops all level data and shared resources, keeping only the current mode's backdrop sprite.
    private static void unloadResources() {
        // Each array of arrays below has its rows cleared before the array itself, so the rows
        // become unreachable even if the outer array is still referenced elsewhere.
        cachedTiles = null;
        bgImage = null;
        MathUtil.stopSound(0);
        MathUtil.closePlayer(0);
        // The sound unloaded here depends on stateBytes[5], so that entry must still hold the value
        // used when the sound was loaded.
        MathUtil.unloadSound(2 + stateBytes[5]);
        MathUtil.unloadSound(5);
        MathUtil.unloadSound(6);
        MathUtil.unloadSound(7);
        MathUtil.unloadSound(8);
        rowSegments = null;
        rowStartX = null;
        rowStartDepth = null;
        rowStartZ = null;
        rowDirX = null;
        rowDirY = null;
        rowDirZ = null;
        rowScales = null;
        clipBottom = null;
        aimTimes = null;
        clipWidth = null;
        actorCounts = null;
        enemyIds = null;
        savedSlots = null;
        if (actorLists != null) {
            for (int idx = 0; idx < actorLists.length; ++idx) {
                actorLists[idx] = null;
            }
            actorLists = null;
        }
        if (bulletGrid != null) {
            for (int idx = 0; idx < bulletGrid.length; ++idx) {
                bulletGrid[idx] = null;
            }
            bulletGrid = null;
        }
        rowLefts = null;
        rowTops = null;
        rowWidths = null;
        skyImage = null;
        hillsImage = null;
        rowOffsets = null;
        colOffsets = null;
        buffer = null;
        enemyLaneIndex = null;
        extraX = null;
        extraY = null;
        objectYOffsets = null;
        overlayY = null;
        lineWidths = null;
        if (fgTiles != null) {
            for (int idx = 0; idx < fgTiles.length; ++idx) {
                fgTiles[idx] = null;
            }
            fgTiles = null;
        }
        if (lookupC != null) {
            for (int idx = 0; idx < lookupC.length; ++idx) {
                lookupC[idx] = null;
            }
            lookupC = null;
        }
        byteTable = null;
        collisionTiles = null;
        frameCodes = null;
        actionKinds = null;
        if (groundLines != null) {
            for (int idx = 0; idx < groundLines.length; ++idx) {
                if (groundLines[idx] != null) {
                    for (int sub = 0; sub < groundLines[idx].length; ++sub) {
                        groundLines[idx][sub] = null;
                    }
                }
                groundLines[idx] = null;
            }
            groundLines = null;
        }
        cellTypes = null;
        bgTiles = null;
        if (cellData != null) {
            for (int idx = 0; idx < cellData.length; ++idx) {
                if (cellData[idx] != null) {
                    for (int sub = 0; sub < cellData[idx].length; ++sub) {
                        cellData[idx][sub] = null;
                    }
                    cellData[idx] = null;
                }
            }
            cellData = null;
        }
        levelSpeeds = null;
        levelScales = null;
        levelOffsets = null;
        Racer.carSprite = null;
        Racer.wheelSprite = null;
        Racer.pacerSprite = null;
        Racer.trailSprite = null;
        Racer.signSprite = null;
        Racer.glowSprite = null;
        Racer.shadowSprite = null;
        playerSprite = null;
        cursorSprite = null;
        // Each actor is released before its reference is dropped so it can free what it holds; the
        // null checks make a second call harmless.
        if (player != null) {
            player.releaseBuffers();
            player = null;
        }
        if (coinCar != null) {
            coinCar.releaseBuffers();
            coinCar = null;
        }
        if (marker != null) {
            marker.releaseBuffers();
            marker = null;
        }
        if (pacer != null) {
            pacer.releaseBuffers();
            pacer = null;
        }
        if (trafficCar != null) {
            trafficCar.releaseBuffers();
            trafficCar = null;
        }
        if (ally != null) {
            ally.releaseBuffers();
            ally = null;
        }
        if (pickups != null) {
            for (int idx = 0; idx < pickups.length; ++idx) {
                if (pickups[idx] != null) {
                    pickups[idx].releaseBuffers();
                    pickups[idx] = null;
                }
            }
            pickups = null;
        }
        if (Racer.cues != null) {
            for (int idx = 0; idx < Racer.cues.length; ++idx) {
                Racer.cues[idx] = null;
            }
            Racer.cues = null;
        }
        popupPrizeIds = null;
        popupTimers = null;
        effectFlags = null;
        if (iconData != null) {
            for (int idx = 0; idx < iconData.length; ++idx) {
                iconData[idx] = null;
            }
            iconData = null;
        }
        if (iconIndex != null) {
            for (int idx = 0; idx < iconIndex.length; ++idx) {
                iconIndex[idx] = null;
            }
            iconIndex = null;
        }
        hudImage = null;
        titleGraphics = null;
        Racer.coinSprite = null;
        Racer.markerSprite = null;
        MathUtil.releaseCache();
        // A negative phase is treated as phase 1; for example stateBytes[4] of -1 keeps the
        // backdrop named in row 1 of modeAssets.
        byte state = stateBytes[4] < 0 ? 1 : stateBytes[4];
        int keep = LevelData.buildings[state][1];
        // Every sprite slot except the kept backdrop is cleared, so that backdrop is still
        // available to the screen shown after unloading.
        for (int sub = 0; sub < 52; ++sub) {
            if (sub != keep) {
                sprites[sub] = null;
            }
        }
        bgOffsets = null;
        bgData = null;
        bgLayers = null;
        Racer.fuelTable = null;
        // releaseSprites and the collection request come last, after every reference above has
        // been dropped, so the collector can reclaim all of it.
        releaseSprites();
        System.gc();
    }

    // Starts an effect unless one with a higher priority is still running.
    static void startEffect(int x, int y, int width, int priority) {
        // A request replaces a running effect of equal or lower priority; for example with
        // priority 3 running, a priority 2 request is ignored while a priority 3 request takes
        // over.
        if (effectTimer <= 0 || effectPriority <= priority) {
            effectX = x;
            effectY = y;
            effectWidth = width;
            effectPriority = priority;
            effectActive = 1;
            effectTimer = x;
        }
    }

    /**
     * Clearing the timer lets the next startEffect succeed whatever its priority; the translation
     * is restored to zero as well.
     */
    private static void resetEffect() {
        effectTimer = 0;
        setOrigin(0, 0);
    }

    /**
     * Graphics.translate is cumulative, so only the difference from the stored origin is applied;
     * moving from origin (10, 0) to (0, 0) translates by (-10, 0).
     */
    private static void setOrigin(int x, int y) {
        screenGraphics.translate(x - originX, y - originY);
        originX = x;
        originY = y;
    }

    private static void resetClip() {
        // Limits drawing to the play area between the top strip and the separator line: y 60 plus
        // height 309 ends at y 369.
        setClipRect(0, 60, 240, 309);
    }

    private static void setClipRect(int x, int y, int width, int height) {
        // Subtracting the origin turns screen coordinates into the translated coordinates setClip
        // expects, so callers need not know the current translation.
        screenGraphics.setClip(x - originX, y - originY, width, height);
    }

    /**
     * Draws the HUD layers for one frame on top of what was already drawn; which layout it uses
     * depends on ended, then slowMotionActive, and the results table is added whenever the player's
     * raceState is -1.
     */
    private static void renderFrame() {
        try {
            int fontOffset = 0;
            // In native text mode text is moved up by a quarter of the font height, and every y
            // below subtracts this offset.
            if (isNativeTextMode()) {
                fontOffset = getFontHeight(0) >> 2;
            }
            // Resets translation first so every coordinate in this method is a screen coordinate.
            setOrigin(0, 0);

            if (modeZ < 3276 && stateBytes[4] == 0) {
                if (colCount < cellSize) {
                    hudSprites[3].setPalette(0);
                    drawTextLine(wrapText(MathUtil.getText(108), 3, 160), 3, 120, 150, 17);
                }
                // Maps modeZ onto y 140..240; for example modeZ 1638 puts the bar at y 190.
                int barY = 140 + 100 * modeZ / 3276;
                sprites[LevelData.buildings[0][1]].drawFrame(screenGraphics, 0, barY, 400, 0);
            }
            if (boostTimer > 0) {
                playerSprite.drawFrame(screenGraphics, 20, 120, 200, 0);
            }
            if (ended) {
                int sweepX = 0;
                // For the first 2048 units the black bars grow: timeLeft 1024 gives a top bar of
                // 30 and a bottom bar of 17 pixels. Over the next 1638 units the sweep line grows
                // to 169 pixels, so timeLeft 2867 gives 84.
                int timeLeft = 0x3800 - wreckTimer;
                setClipRect(0, 0, 240, 400);
                int topH;
                int bottomH;
                if (timeLeft < 2048) {
                    topH = timeLeft * 60 / 2048;
                    bottomH = timeLeft * 35 / 2048;
                } else {
                    topH = 60;
                    bottomH = 35;
                    if (timeLeft < 3686) {
                        sweepX = 169 * (timeLeft - 2048) / 1638;
                    } else {
                        sweepX = 169;
                    }
                }
                byte phase;
                if ((phase = stateBytes[4]) == 1) {
                    hudSprites[3].setPalette(0);
                    drawTextLine(wrapText(MathUtil.getText(109), 3, 160), 3, 120, 60, 17);
                    sprites[LevelData.buildings[phase][1]].drawFrame(screenGraphics, 0, -20, 400, 0);
                }
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 240, topH);
                screenGraphics.fillRect(0, 400 - bottomH, 240, 400);
                // Sprite 29 is shifted up by the part of the top bar not yet grown, so it slides
                // in with the bar.
                sprites[29].drawFrame(screenGraphics, 0, 0, topH - 60, 0);
                screenGraphics.setColor(7704471);
                screenGraphics.drawLine(240, 20, 240 - sweepX, 20);
                hudSprites[0].setPalette(0);
                drawTextPlain(84, 0, 120, 25 - (60 - topH), 17);
                if (gameState != 43) {
                    hudSprites[3].setPalette(0);
                    drawTextPlain(86, 3, 120, 383 + (35 - bottomH), 3);
                }
                // Once the bars are full, the reveal plays in step with the sweep, then frame
                // group 1 loops with animTick.
                if (timeLeft > 2048) {
                    if (timeLeft < 3686) {
                        Racer.drawAnimated(sprites[29], 0, 0, 365, timeLeft - 2048, 3686);
                    } else {
                        int frames = sprites[29].getFrameCount(1);
                        sprites[29].draw(screenGraphics, 1, animTick % frames, 0, 365, 0);
                    }
                }
                drawOverlay();
            } else if (slowMotionActive) {
                screenGraphics.setColor(0);
                screenGraphics.drawLine(0, 369, 240, 369);
                setClipRect(0, 0, 240, 400);
                int anchor = 17;
                int textY = 372;
                byte[] copy = MathUtil.getTextBytes(messageTextId);
                screenGraphics.setColor(0);
                // Clears the top 60 and bottom 31 pixels so the message text is drawn on black.
                fillClipRect(0, 0, 240, 60);
                fillClipRect(0, 369, 240, 31);
                if (copy != null && gameState != 43) {
                    drawUtf8Text(wrapBytes(copy, 3, 230), 3, 120, 372, 17);
                }
                drawOverlay();
                // These values make drawRadar's change test pass on the next normal frame unless
                // cellPad is 4096 and cellSize is 0, so the gauge is repainted after this layout
                // covered it.
                drawnGaugeLeft = 4096;
                drawnGaugeMid = 0;
            } else {
                // One HUD group is refreshed per frame, cycling through six groups.
                int flags = 1 << frameCounter % 6;
                setClipRect(0, 0, 240, 400);
                screenGraphics.setColor(accentColor);
                screenGraphics.drawLine(0, 369, 240, 369);
                // A full repaint clears both strips, sets bit 64 in flags so every group is drawn
                // now, and marks every part the mode needs as pending.
                if (fullRedraw) {
                    drawnGaugeLeft = 4096;
                    drawnGaugeMid = 0;
                    flags |= 64;
                    screenGraphics.setColor(skyColor);
                    fillClipRect(0, 0, 240, 60);
                    screenGraphics.setColor(accentColor);
                    fillClipRect(0, 369, 240, 31);
                    if (gameMode == 0 || gameMode == 1) {
                        hudSprites[3].palette = 0;
                        hudSprites[3].drawFrame(screenGraphics, 144, 132, 21, 0);
                    }
                    drawOverlay();
                    if (gameMode != 3 && gameMode != 2) {
                        // Outside modes 2 and 3 this marks the lap, position, score, bonus,
                        // message strip and speedometer parts; modes 2 and 3 add the target-time
                        // and best-time parts and drop position and score.
                        renderFlags |= 0x100f8;
                    } else {
                        renderFlags |= 0x138c8;
                    }
                    if (gameMode != 4 && gameMode != 5 && gameMode != 3 && gameMode != 2) {
                        renderFlags |= 4;
                    }
                    // The centre message is redrawn only while cooldown is positive and only
                    // outside the time modes.
                    if (cooldown > 0 && gameMode != 3 && gameMode != 2) {
                        renderFlags |= 1;
                    }
                    if ((renderFlags & 16) != 0) {
                        hudSprites[3].palette = 0;
                        drawTextLine("/", 3, 34, 3 - fontOffset, 17);
                    }
                    hudSprites[3].palette = 0;
                    int slashX;
                    int slashX2;
                    // The time modes show no position block, so the lap label moves to the left
                    // edge.
                    if (gameMode == 2 || gameMode == 3) {
                        slashX = 3;
                        slashX2 = 9;
                    } else {
                        slashX = 60;
                        slashX2 = 69;
                    }
                    drawTextPlain(37, 3, slashX, 5 - fontOffset, 20);
                    drawTextLine(new StringBuffer().append("/").append(lapLimit).toString(), 3, slashX2, 20 - fontOffset, 20);
                }
                // Each group is tested against a mask with bit 64 plus its own cycle bit: bar on
                // remainder 1, lap on 2, position and score on 3, bonus on 4, message on 0,
                // speedometer on 5.
                if (renderFlags != 0) {
                    screenGraphics.setColor(skyColor);
                    if ((flags & 0x42) != 0) {
                        if ((renderFlags & 2) != 0) {
                            hudSprites[3].palette = 0;
                            hudSprites[3].drawFrame(screenGraphics, 144, 132, 21, 0);
                            renderFlags &= ~2;
                        }
                        if ((renderFlags & 4) != 0) {
                            int barW;
                            // Fill width is eventProgress * 104 / 250; for example 125 gives 52 pixels.
                            // The frame is redrawn in palette 1 clipped to that width, so only the
                            // filled part changes colour.
                            if ((barW = eventProgress * 104 / 250) > 0) {
                                setClipRect(132, 0, barW, 60);
                                hudSprites[3].palette = 1;
                                hudSprites[3].drawFrame(screenGraphics, 144, 132, 21, 0);
                                setClipRect(0, 0, 240, 400);
                                hudSprites[3].palette = 0;
                            }
                            renderFlags &= ~4;
                        }
                    }
                    if ((renderFlags & 8) != 0 && (flags & 0x44) != 0) {
                        // The lap shown is held between 1 and lapLimit, so lap 0 shows as 1 and a
                        // lap past the limit shows the limit.
                        int min = Math.min(Math.max(player.lap, 1), lapLimit);
                        hudSprites[3].palette = 0;
                        int labelX = 69;
                        if (gameMode == 3 || gameMode == 2) {
                            labelX = 9;
                        }
                        // Clears the 7-by-9 cell to the left of labelX where the lap number is
                        // drawn.
                        fillClipRect(labelX - 7, 20, 7, 9);
                        drawTextLine(new StringBuffer().append("").append(min).toString(), 3, labelX, 20 - fontOffset, 24);
                        renderFlags &= ~8;
                    }
                    if (gameMode != 3 && gameMode != 2 && (renderFlags & 16) != 0 && (flags & 0x48) != 0) {
                        fillClipRect(1, 3, 30, 29);
                        int dIdx;
                        // Mode 1 draws frame takedownCount + 145; other modes draw playerPlace +
                        // 146, with palette 1 for the first three positions.
                        if (gameMode == 1) {
                            dIdx = takedownCount;
                            hudSprites[3].palette = 0;
                        } else {
                            dIdx = playerPlace + 1;
                            if (playerPlace < 3) {
                                hudSprites[3].palette = 1;
                            } else {
                                hudSprites[3].palette = 0;
                            }
                        }
                        hudSprites[3].drawFrame(screenGraphics, dIdx + 145, 1, 3, 0);
                        renderFlags &= ~16;
                    }
                    if (gameMode != 3 && gameMode != 2 && (renderFlags & 0x20) != 0 && (flags & 0x48) != 0) {
                        int scoreIdx;
                        // In mode 1 the value shown is medalThresholds[0], since one is subtracted
                        // here and added back when drawn; other modes show rivalsLeft plus 1.
                        if (gameMode == 1) {
                            scoreIdx = medalThresholds[0] - 1;
                        } else {
                            scoreIdx = rivalsLeft;
                        }
                        fillClipRect(39, 3, 12, 9);
                        hudSprites[3].palette = 0;
                        drawTextLine(new StringBuffer().append("").append(scoreIdx + 1).toString(), 3, 39, 3 - fontOffset, 20);
                        renderFlags &= ~32;
                    }
                    if ((renderFlags & 64) != 0 && (flags & 0x50) != 0) {
                        fillClipRect(168, 6, 70, 12);
                        hudSprites[3].palette = 1;
                        drawNumber(raceCash, 123, 0, 3, 238, 6 - fontOffset, 24);
                        renderFlags &= ~64;
                        hudSprites[3].palette = 0;
                    }
                    if ((renderFlags & 512) != 0) {
                        renderFlags &= ~512;
                    }
                    if ((renderFlags & 1024) != 0) {
                        // Clears the 30-pixel box at the left of the message strip, which the
                        // message text is kept out of outside modes 4 and 5.
                        fillClipRect(0, 40, 30, 20);
                        renderFlags &= ~1024;
                    }
                    if ((flags & 0x41) != 0) {
                        if ((renderFlags & 128) != 0) {
                            if (gameMode == 4 || gameMode == 5) {
                                fillClipRect(0, 40, 240, 20);
                            } else {
                                fillClipRect(30, 40, 210, 20);
                            }
                            renderFlags &= ~128;
                        }
                        if ((renderFlags & 1) != 0) {
                            if (messageTextId != -1) {
                                String s = MathUtil.getText(messageTextId);
                                measureTextRange(3, s, 0, s.length());
                                int lastW = getLastTextWidth();
                                // Centres the message on x 120 using the width just measured, but
                                // outside modes 4 and 5 it never starts left of x 30.
                                int textX = 120 - (lastW >> 1);
                                if (gameMode != 4 && gameMode != 5 && textX < 30) {
                                    textX = 30;
                                }
                                // For message 102 the bonus is formatted, then the label is moved
                                // left by half the number's width so label and number are centred
                                // together; the number is drawn right after the label at textX +
                                // lastW.
                                if (messageTextId == 102) {
                                    int bonusVal = allyDistance;
                                    if (!useMetric) {
                                        // Non-metric display scales the value, for example 914
                                        // becomes 1000.
                                        bonusVal = bonusVal * 1000 / 914;
                                    }
                                    formatNumber(bonusVal, useMetric ? 121 : 122, 0);
                                    measureTextRange(3, new String(numberBuffer, "UTF-8"), textLength, textLimit);
                                    textX -= getLastTextWidth() >> 1;
                                    setTextRange(textLength, textLimit);
                                    drawUtf8Text(numberBuffer, 3, textX + lastW, 45 - fontOffset, 20);
                                    setTextRange(-1, -1);
                                }
                                drawTextPlain(messageTextId, 3, textX, 45 - fontOffset, 20);
                                if (messageTextId != 102) {
                                    Math.min(comboCount, 3);
                                }
                            }
                            renderFlags &= ~1;
                        }
                    }
                    // While raceState is -1 these time panels are skipped and the results table
                    // below is drawn instead.
                    if (player.mode != -1) {
                        if ((renderFlags & 0x800) != 0) {
                            if (gameMode == 3) {
                                int slot;
                                // Mode 3 shows target row playerPlace, capped at 2, read forward
                                // from medalThresholds.
                                if ((slot = playerPlace) > 2) {
                                    slot = 2;
                                }
                                hudSprites[3].setPalette(2);
                                drawTextPlain(slot + 80, 3, 120, 5, 17);
                                drawTextLine(formatTime(medalThresholds[slot], 11), 3, 120, 22, 17);
                            } else if (gameMode == 2) {
                                int idx3;
                                // Mode 2 uses playerPlace - 1, never below 0 and capped at 2, and
                                // reads medalThresholds in reverse; playerPlace of 0 or 1 both give
                                // medalThresholds[2].
                                if ((idx3 = playerPlace > 0 ? playerPlace - 1 : playerPlace) > 2) {
                                    idx3 = 2;
                                }
                                hudSprites[3].setPalette(2);
                                drawTextPlain(idx3 + 80, 3, 120, 5, 17);
                                drawTextLine(formatTime(medalThresholds[2 - idx3], 11), 3, 120, 22, 17);
                            }
                            renderFlags &= ~2048;
                        }
                        // Bits 4096 and 8192 are not cleared here, so these parts draw on every
                        // frame while they stay set.
                        if ((renderFlags & 4096) != 0) {
                            hudSprites[3].setPalette(3);
                            if (gameMode == 3) {
                                drawTextPlain(61, 3, 120, 40, 17);
                                hudSprites[3].setPalette(2);
                                drawTextPlain(83, 3, 235, 40, 24);
                            } else if (gameMode == 2) {
                                drawTextPlain(62, 3, 120, 40, 17);
                            }
                            hudSprites[3].setPalette(3);
                            drawTextLine(formatTime(bestScore, 11), 3, 120, 58, 17);
                        }
                        if ((renderFlags & 8192) != 0) {
                            if (gameMode == 3) {
                                // A positive startTime is printed as a whole number followed by
                                // ".0 S"; zero or negative prints "0.0 S".
                                if (startTime > 0L) {
                                    drawTextLine(new StringBuffer().append("+").append(startTime).append(".0 S").toString(), 3, 235, 58, 24);
                                } else {
                                    drawTextLine("0.0 S", 3, 235, 58, 24);
                                }
                            } else if (gameMode == 2 && saveName != null && infoTimer > 0) {
                                hudSprites[3].setPalette(1);
                                drawTextLine(saveName, 3, 120, 120, 17);
                                --infoTimer;
                            }
                        }
                    }
                    if ((renderFlags & 0x10000) != 0 && (flags & 0x60) != 0) {
                        // On a partial repaint the clip is held to the bottom-right 120 by 30
                        // pixels so only the dial area is redrawn.
                        if (!fullRedraw) {
                            setClipRect(120, 370, 120, 30);
                        }
                        playerSprite.drawFrame(screenGraphics, 7, 231, 400, 0);
                        if (gameMode == 4) {
                            playerSprite.drawFrame(screenGraphics, 8, 231, 400, 0);
                        }
                        int dialY = 400;
                        if (isNativeTextMode()) {
                            dialY += getFontHeight(0) >> 2;
                        }
                        hudSprites[0].palette = 0;
                        drawTextPlain(useMetric ? 39 : 40, 0, 202, dialY, 33);
                        int textY2 = dialY - getFontHeight(0);
                        if (isNativeTextMode()) {
                            textY2 += getFontHeight(0) >> 2;
                        }
                        hudSprites[3].setPalette(0);
                        int valueW;
                        // Speed is converted by convertSpeed and drawn right-aligned at x 180.
                        drawNumber(valueW = convertSpeed(player.speed), -1, 0, 3, 180, 391, 10);
                        hudSprites[3].setPalette(1);
                        drawTextLine(new StringBuffer().append("").append(Racer.currentGear).toString(), 3, 202, textY2, 33);
                        // Speedometer needle tip from the sine table.
                        int needleX = 202 + (MathUtil.sinTable[angle & 2047] * 11 >> 12);
                        int needleY = 397 + (MathUtil.sinTable[512 - angle & 2047] * 11 >> 12);
                        // The needle is drawn as several parallel lines for thickness: two black
                        // lines offset from the centre form its shadow, then four coloured lines
                        // form the needle.
                        screenGraphics.setColor(0);
                        screenGraphics.drawLine(202, 399, needleX, needleY);
                        screenGraphics.drawLine(204, 397, needleX, needleY);
                        screenGraphics.setColor(9575936);
                        screenGraphics.drawLine(202, 397, needleX, needleY);
                        screenGraphics.drawLine(202, 398, needleX, needleY);
                        screenGraphics.drawLine(203, 397, needleX, needleY);
                        screenGraphics.drawLine(203, 398, needleX, needleY);
                        // Remembers the painted angle so updateAngle can ease from it on later
                        // frames.
                        paintedNeedleAngle = angle;
                        setClipRect(0, 0, 240, 400);
                        renderFlags &= ~65536;
                    }
                }
                cursorSprite.drawFrame(screenGraphics, 2, 17, 75, 0);
                drawRadar();
                setClipRect(0, 0, 240, 400);
                // The full progress bar outline appears once eventProgress reaches 250 in modes 0 and
                // 1, alternating palettes every 8 ticks in the listed scenes.
                if ((gameMode == 0 || gameMode == 1) && eventProgress == 250) {
                    if (gameState == 47 || gameState == 48 || gameState == 49 || gameState == 51) {
                        if ((animTick >> 3 & 1) == 0) {
                            hudSprites[3].palette = 0;
                        } else {
                            hudSprites[3].palette = 1;
                        }
                    }
                    hudSprites[3].drawFrame(screenGraphics, 144, 132, 21, 0);
                }
                hudSprites[3].palette = 0;
                // The flash is drawn after the decrement, so it still appears on the frame where
                // fadeAlpha reaches zero or below.
                if (fadeAlpha > 0) {
                    fadeAlpha -= frameStep;
                    int flashY = 141;
                    int flashX = 25;
                    screenGraphics.drawImage(hudImage, 25, 141, 0);
                }
            }
            // The results table shows three rows with labels 80 to 82; mode 4 shows only the
            // heading and returns.
            if (player.mode == -1) {
                hudSprites[3].setPalette(0);
                drawTextPlain(63, 3, 120, 40, 17);
                int rowY = 70;
                String label = "";
                if (gameMode == 4) {
                    hudSprites[3].setPalette(1);
                    return;
                }
                for (int row = 0; row < 3; ++row) {
                    hudSprites[3].setPalette(1);
                    drawTextPlain(row + 80, 3, 110, rowY, 24);
                    // Mode 1 lists plain numbers and mode 2 times, both from the last entry back,
                    // while mode 3 lists times from the first entry forward.
                    if (gameMode == 1) {
                        label = new StringBuffer().append("").append(medalThresholds[2 - row]).append(" ").toString();
                    } else if (gameMode == 2) {
                        label = formatTime(medalThresholds[2 - row], 11);
                    } else if (gameMode == 3) {
                        label = formatTime(medalThresholds[row], 11);
                    }
                    drawTextLine(label, 3, 130, rowY, 20);
                    rowY += 15;
                }
            }
        } catch (Throwable error) {
            // new String(byte[], String) declares a checked exception, so the whole body is
            // wrapped and any Throwable is rethrown through sneakyThrow, a checked one inside a
            // RuntimeException.
            throw sneakyThrow(error);
        }
    }

    // Computes the speedometer needle angle from the speed within the current gear range.
    private static void updateAngle(int dt) {
        angle = 1024;
        int lo = player.thresholds[Racer.currentGear - 1];
        int hi = player.thresholds[Racer.currentGear];
        int frac;
        if ((frac = (player.speed - lo << 9) / (hi - lo)) > 768) {
            frac = 768;
        } else if (frac < 0) {
            frac = 0;
        }
        angle += frac;
        if (player.speed != player.targetSpeed) {
            angle = (angle = paintedNeedleAngle + (Math.min(Math.max(dt * 5, 0), 4096) * ((angle & 2047) - paintedNeedleAngle) >> 12)) + (animTick & 16);
        }
    }

    // Redraws the gauge bar only when its values changed since the last draw.
    private static void drawRadar() {
        // Positions map as value * 91 >> 12 plus 30, so 0 lands at x 30 and 4096 at x 121, the
        // right end of the bar. The clip starts at the smaller of the old and new cellSize
        // positions so the whole changed span is repainted.
        if (drawnGaugeLeft != cellPad || drawnGaugeMid != cellSize) {
            int x0;
            setClipRect(x0 = (Math.min(drawnGaugeMid, cellSize) * 91 >> 12) + 21, 385, 103, 12);
            playerSprite.drawFrame(screenGraphics, 6, 21, 399, 0);
            int x1 = (colCount * 91 >> 12) + 21 + 9;
            int x2 = (cellSize * 91 >> 12) + 21 + 9;
            int x3 = (cellPad * 91 >> 12) + 21 + 9;
            // Each of the 9 rows is shifted one pixel left per row, giving a slanted bar; the base
            // colour spans colCount to the end, and the second and third colours fill from cellPad
            // and from cellSize up to colCount when they differ.
            for (int row = 0; row < 9; ++row) {
                screenGraphics.setColor(ColorUtil.gaugeColors[0][row]);
                screenGraphics.drawLine(x1 - row, row + 386, 121 - row, row + 386);
                if (colCount != cellPad) {
                    screenGraphics.setColor(ColorUtil.gaugeColors[1][row]);
                    screenGraphics.drawLine(x3 - row, row + 386, x1 - row, row + 386);
                }
                if (colCount != cellSize) {
                    screenGraphics.setColor(ColorUtil.gaugeColors[2][row]);
                    screenGraphics.drawLine(x2 - row, row + 386, x1 - row, row + 386);
                }
            }
            drawnGaugeLeft = cellPad;
            drawnGaugeMid = cellSize;
        }
    }

    /**
     * Height is 26 pixels per row plus one, plus 20, centred on the 400-pixel screen: 2 rows give
     * height 98 and top 151. The bottom strip cleared matches the layout in use, and if a text
     * lookup fails its soft-key label stays null. Returns the top edge so the caller can place its
     * rows.
     */
    private static int drawDialog(int rows, int extra, int titleIdx, int textIdx) {
        int height = 26 * (rows + 1) + 20;
        int top = (400 - height) / 2;
        screenGraphics.setColor(0);
        fillClipRect(0, top, 240, height);
        if (ended) {
            fillClipRect(0, 365, 240, 35);
        } else {
            fillClipRect(0, 369, 240, 31);
        }
        String name1 = null;
        String name2 = null;
        try {
            if (textIdx >= 0) {
                name2 = MathUtil.getText(textIdx);
            }
            if (titleIdx >= 0) {
                name1 = MathUtil.getText(titleIdx);
            }
        } catch (Exception e) {
        }
        drawSoftKeys(name1, name2, 0);
        return top;
    }

    private static void drawOverlay() {
        // In the ending layout, other than phase 1, sprite 48 frame 6 is drawn at the bottom edge;
        // otherwise nothing is drawn.
        if (ended && stateBytes[4] != 1) {
            sprites[48].drawFrame(screenGraphics, 6, 0, 400, 0);
            return;
        }
    }


    /*
     * Advances one frame of a racing game. updateGame(dt) moves the player and, outside modes 2 and 3,
     * the trafficCar, ally and pacer racers, then runs track-event and collision checks while the
     * player has not finished. It then recomputes the HUD slot in playerPlace for each game mode,
     * eases camera values toward the player's segment, projects backdrop offsets, applies a decaying
     * screen shake and runs mode-specific spawn timers. All state lives in static fields, so order
     * matters: racers move before any checks, and slot changes are compared with shownPlace only after
     * the mode logic has set playerPlace.
     */

    static int frameCount;
    static boolean cameraFlag;
    static int viewState;
    /**
     * Starting heading of row 0; each later row adds the curve of the segment it reaches.
     */
    private static int phaseOffset;
    /**
     * Subtracted from every segment pitch, so pitches are taken relative to the camera.
     */
    private static int cameraPitch;
    /**
     * Track segment under the camera; row 0 of every per-row array starts here.
     */
    private static int playerSegment;
    /**
     * Eased copy of player.altitude; each frame it moves a dt-scaled share of the remaining gap.
     */
    private static int smoothAltitude;
    static int baseX;
    static int baseY;
    /**
     * Horizontal wrap point in pixels for the far layer: columns 0 to 239 - farBackdropOffset land at x
     * farBackdropOffset and the rest at x 0.
     */
    private static int farBackdropOffset;
    private static int farBackdropY;
    private static int nearBackdropOffset;
    private static int nearBackdropY;
    static int sceneShiftY;
    /**
     * Counts down from 6144 after a camera change; scene 47 eases the camera offsets by it.
     */
    static int animTimer;
    static boolean drifting;
    /**
     * eventProgress from the previous frame, used so the spawns at 95 and 172 fire once, on the frame
     * eventProgress crosses them.
     */
    private static int prevEventProgress;
    /**
     * Accumulates dt and is reset to 0 each time it triggers a spawn; coinSpawnTimer below works the
     * same way.
     */
    private static int pacerSpawnTimer;
    private static int coinSpawnTimer;

    // Runs one frame of the race.
    private static void updateGame(int dt) {
        // Cleared every frame and set again only when the curve continues ahead.
        drifting = false;
        
        // Drift check: looks at the 8 segments ahead.
        if (rowOffsets[player.trackPos] != 0) {
            boolean hasStraight = false;
            for (int i = 1; i <= 8; i++) {
                int nextSeg = rowOffsets[(player.trackPos + i) % pathLength];
                if (rowOffsets[player.trackPos] * nextSeg <= 0) {
                    hasStraight = true;
                    break;
                }
            }
            if (!hasStraight) drifting = true;
        }

        // All racers move before any track-event or collision check, so the checks see this
        // frame's positions.
        player.updateMotion(dt);
        player.updateBrake(dt);

        // Modes 2 and 3 skip these.
        if (gameMode != 2 && gameMode != 3) {
            trafficCar.updateTraffic(dt);
            trafficCar.updateBrake(dt);
        }
        if (gameMode != 2 && gameMode != 3) {
            ally.updateAi(dt);
            ally.updateBrake(dt);
        }
        if (gameMode != 2 && gameMode != 3) {
            pacer.updatePacer(dt);
            pacer.updateBrake(dt);
        }
        marker.updateMarker(dt);
        for (int i = 0; i < pickups.length; i++) {
            pickups[i].update(dt);
        }
        
        player.checkTrackEvents();
        // Collisions and the remaining track events run only while the player has not finished.
        if (!raceOver) {
            for (int i = 0; i < pickups.length; i++) {
                if (pickups[i].active) {
                    pickups[i].tryCollide();
                }
            }
            
            // Modes 2 and 3 skip these collision checks.
            if (gameMode != 2 && gameMode != 3 && ally.active) {
                ally.checkTrackEvents();
                ally.tryCollide();
            }
            if (gameMode != 2 && gameMode != 3 && trafficCar.active) {
                trafficCar.tryCollide();
            }
        }

        if (gameMode != 2 && gameMode != 3) {
            coinCar.updateCoinCar(dt);
        }
        if (gameMode != 2 && gameMode != 3 && !raceOver && pacer.active) {
            pacer.checkTrackEvents();
            pacer.tryCollide();
        }
        if (!raceOver) {
            // Mode 5 shows slot 1 when an active ally's trackDistanceTo(player) is above -100, or
            // when an inactive ally still has fuel; otherwise slot 0.
            if (gameMode == 5) {
                if (ally.active) {
                    if (ally.trackDistanceTo(player) > -100) {
                        playerPlace = 1;
                    } else {
                        playerPlace = 0;
                    }
                } else {
                    if (ally.getFuel() > 0) {
                        playerPlace = 1;
                    } else {
                        playerPlace = 0;
                    }
                }
            } else if (gameMode == 2) {
                // Mode 2 counts the slot down by at most one step per frame: slot 3 tests
                // medalThresholds[0] and slot 1 tests medalThresholds[2], stepping down once bestScore
                // reaches that entry.
                if (playerPlace > 0) {
                    if (bestScore < medalThresholds[3 - playerPlace]) {
                        
                    } else {
                        playerPlace--;
                        if (shownPlace != playerPlace) {
                            fullRedraw = true;
                        }
                        if (playerPlace < 0) {
                            playerPlace = 0;
                        }
                    }
                }
            } else if (gameMode == 3) {
                // Mode 3 ranks the total bestScore + startTime * 1000: the first of
                // medalThresholds[0..2] not below the total gives the slot, and 3 when the total is
                // not below medalThresholds[2]. Inside this branch i = 2 always matches, so the loop
                // always assigns. Example: limits 60000, 90000, 120000 and a total of 75000 give
                // slot 1.
                if (bestScore + startTime * 1000 < medalThresholds[2]) {
                    for (int i = 0; i < 3; i++) {
                        int limit = medalThresholds[0 + i];

                        if (bestScore + startTime * 1000 <= limit) {
                            playerPlace = i;
                            break;
                        }
                    }
                } else {
                    playerPlace = 3;
                }

                if (shownPlace != playerPlace) {
                    fullRedraw = true;
                }
            } else {
                // Other modes.
                playerPlace = ally.level;
                if (ally.active && ally.trackDistanceTo(player) > -100) {
                    playerPlace += 1;
                }
            }
        }
        // Catches slot changes from every mode; only modes other than 1, 2 and 3 set render flag
        // 0x10.
        if (shownPlace != playerPlace) {
            if (gameMode != 1 && gameMode != 3 && gameMode != 2) {
                renderFlags |= 0x10;
            }
            shownPlace = playerPlace;
        }
        horizonRow = 270 + (sceneShiftY >> 1);
        dirX = 0;
        int turnThreshold = 4096;
        // Fixed-point easing with 4096 as 1.0 and the factor dt * 5 clamped to 0..4096. Example:
        // dt 200 gives 1000, so smoothAltitude moves about 24% of the gap; dt of 820 or more snaps it to
        // altitude.
        int turnDelta = (player.altitude - smoothAltitude) * Math.min(Math.max(dt * 5, 0), turnThreshold) >> 12;
        smoothAltitude += turnDelta;
        playerSegment = player.trackPos;
        // The camera sits 640 + boostCameraPullback units behind the player within a 1024-unit segment; a
        // negative result borrows from the previous segment and wraps to pathLength - 1 when it goes
        // below zero.
        cameraDepth = player.posY - (640 + boostCameraPullback);

        if (cameraDepth < 0) {
            cameraDepth += 1024;
            playerSegment--;
            if (playerSegment < 0) {
                playerSegment += pathLength;
            }
            phaseOffset = -(rowOffsets[player.trackPos] * player.posY) >> 10;
            cameraHeightOffset = player.posX;
            // Because - binds tighter than &, the subtraction happens first and the mask keeps any
            // phase within 0..2047.
            cameraHeightOffset -= (MathUtil.sinTable[512 - phaseOffset & 0x7FF] << 10) >> 12;
            cameraHeightOffset -= (MathUtil.sinTable[(512 - (phaseOffset + rowOffsets[player.trackPos])) & 0x7FF] * player.posY) >> 12;
        } else {
            phaseOffset = (rowOffsets[player.trackPos] * (1024 - player.posY)) >> 10;
            cameraHeightOffset = player.posX;
            cameraHeightOffset -= (MathUtil.sinTable[512 - phaseOffset & 0x7FF] * player.posY) >> 12;
        }
        if (!cameraFlag) {
            cameraHeightOffset = cameraHeightOffset;
        }

        turnThreshold = 4096;
        int pitch = cameraPitch;
        // cameraPitch eases toward colOffsets of the camera segment at rate dt * 3, with the same
        // 4096-based clamp.
        cameraPitch = pitch + ((colOffsets[playerSegment] - pitch) * Math.min(Math.max(dt * 3, 0), turnThreshold) >> 12);
        int shadowX = baseX + (rowOffsets[player.trackPos] * player.posY >> 10);
        int cfRoad = 240;
        // The quotient is masked to 0..2047 and scaled to 0..239 by 240 >> 11; a masked value of
        // 1024 gives 120.
        farBackdropOffset = cfRoad * (((shadowX << 7) / farParallax) & 0x7FF) >> 11;
        nearBackdropOffset = cfRoad * (((shadowX << 7) / nearParallax) & 0x7FF) >> 11;
        int shadowY = baseY + (colOffsets[player.trackPos] * player.posY >> 10);
        int jitterX = (MathUtil.sinTable[512 - cameraPitch & 0x7FF] << 13) / farParallax >> 12;
        int jitterY = (MathUtil.sinTable[512 - cameraPitch & 0x7FF] << 13) / nearParallax >> 12;
        farBackdropY = farBackdropBaseY + (shadowY << 2) / farParallax + (sceneShiftY + jitterX);
        nearBackdropY = nearBackdropBaseY + (shadowY << 2) / nearParallax + (sceneShiftY + jitterY);
        int shakeStep = dt;
        // Screen shake: the amplitude decays with the time left, and the direction flips each frame.
        if (!slowMotionActive && !ended && effectTimer > 0) {
            int sx = (effectTimer * effectPriority << 12) / effectX;
            int sy = (effectY * sx >> 12) * effectActive;
            int sx2 = (effectWidth * sx >> 12) * effectActive;
            setOrigin(sy, sx2);
            effectActive = -effectActive;
            effectTimer -= shakeStep;
            if (effectTimer <= 0) {
                setOrigin(0, 0);
            }
        }
        int dtLogic = dt;
        // Mode 5 spawns the pacer after 5 * 4096 of dt while pacer is inactive, and a coin
        // after 10 * 4096 with time scaled by stateBytes[3] + 1, so a value of 1 halves the wait.
        if (gameMode == 5) {
            byte oxygen = stateBytes[3];
            if (!pacer.active) {
                pacerSpawnTimer += (dtLogic);
                if (pacerSpawnTimer >= 5 * 4096) {
                    Racer.spawnPacer();
                    pacerSpawnTimer = 0;
                }
            }
            if (!marker.active) {
                coinSpawnTimer += (dtLogic * (oxygen + 1));
                if (coinSpawnTimer >= 10 * 4096) {
                    Racer.spawnCoin();
                    coinSpawnTimer = 0;
                }
            }
            // From lap 2, while the ally is inactive, trafficSpawning mirrors trafficEnabled.
            if (player.lap >= 2 && !ally.active) {
                trafficSpawning = trafficEnabled;
            }
        } else if (gameMode == 0 || gameMode == 1) {
            // If eventProgress goes backwards, prevEventProgress follows it down, so the 95 and 172 spawns fire
            // again when those points are crossed again.
            if (prevEventProgress > eventProgress) {
                prevEventProgress = eventProgress;
            }
            if (eventProgress >= 95 && prevEventProgress < 95) {
                Racer.spawnPacer();
            }
            if (eventProgress >= 172 && prevEventProgress < 172) {
                Racer.spawnMarker();
            }
            if (eventProgress >= 210) {
                if (coinSpawnTimer >= 5 * 4096) {
                    // If the timer is full while the player is on lap lapLimit or later and within
                    // the last 20 segments, it stays full, and a coin spawns as soon as that no
                    // longer holds.
                    if (player.lap < lapLimit || player.trackPos < pathLength - 20) {
                        Racer.spawnCoin();
                        coinSpawnTimer = 0;
                    }
                } else {
                    coinSpawnTimer += (dtLogic);
                }
            }
            // From eventProgress 250 the pacer timer runs only while pacer is inactive and is
            // reset to 0 while it is active.
            if (eventProgress >= 250 && gameMode != 2 && gameMode != 3) {
                if (pacer.active) {
                    pacerSpawnTimer = 0;
                } else {
                    if (pacerSpawnTimer >= 10 * 4096) {
                        Racer.spawnPacer();
                        pacerSpawnTimer = 0;
                    } else {
                        pacerSpawnTimer += (dtLogic);
                    }
                }
            }
            prevEventProgress = eventProgress;
        }
        if (gameMode == 5) {
            // Runs only on the frame lap changes to 2: the ally starts following the player at
            // allyLeadSegments << 10, in state 2, at the player's speed.
            if (player.lap == 2 && player.lap != player.prevLap) {
                ally.active = true;
                ally.followTarget(player, allyLeadSegments << 10);
                ally.state = 2;
                ally.speed = player.speed;
                trafficSpawning = false;
            }
            // While the ally is inactive and has fuel, event 15 is raised on every frame the
            // player's trackPos is a multiple of 50.
            if (!ally.active && ally.getFuel() > 0 && player.trackPos % 50 == 0) {
                handleEvent(15);
            }
        }
    }



    /*
     * Holds the shared state of the game canvas and the routines for race setup, menu navigation and
     * static screens. insertActor fills per-segment draw lists, sorted by depth, for the segments just
     * ahead of the camera, and initRace resets all race fields before a race, with some values set per
     * gameMode. Nearly all fields are static: keyStates marks an active key with a negative entry,
     * cursors and cursorChanged hold each menu slot's choice and dirty flag, and graphics is the
     * current draw target. Menu screens rebuild an offscreen copy only when the cursor moves or
     * fullRedraw is set, then blit it and draw the highlighted option every frame. Key handlers
     * return true once a confirm key (index 15, 18 or 6) is down.
     */
    // Main game canvas: menus, loading screens, HUD and race state.

    private static byte loadingLabel[];
    /**
     * Time since the player stopped after the finish, summed from frameStep. 20480 is 5 x 4096 and
     * 40960 is 10 x 4096.
     */
    private static long elapsedTime;
    private static byte tipText[];
    /**
     * Scene 12 checks it for null to decide whether to load the progress sprite before unloading,
     * and nulls it before drawing the bar.
     */
    private static SpriteSheet previewSprite;
    /**
     * Projection scale is (roadWidth << 12) / depth, so a point at depth equal to roadWidth
     * gets scale 4096, which is 1:1 in the 4.12 fixed point used throughout.
     */
    static int roadWidth;
    /**
     * Negated to give the starting vertical offset of row 0 before lift and smoothAltitude are
     * subtracted.
     */
    private static int cameraOffsetY;
    static int courseIndex;
    static int[] bestTimes;
    static byte[] unlockFlags;
    static short[][] trackCurves;
    static short[][] trackHeights;
    static short[][] trackSides;
    static int[] raceStats;
    private static int saveSlot;
    private static int saveCount;
    /**
     * Start-sequence state: modeX is the time spent in the current step, modeY is the step, and
     * modeZ is the charge time in step 4.
     */
    private static int modeX;
    private static int modeY;
    private static int fcurrentSpeedLimit;
    private static int lastSegment;
    private static int minY;
    private static int segmentProgress;
    private static boolean timerRunning;
    private static int[][] cachedRows;
    /**
     * Bar width in pixels, 0..240, for progress through the current level.
     */
    private static int levelBarWidth;
    private static boolean barAnimating;

    // Inserts an actor into the draw list of its segment, sorted by depth.
    private static void insertActor(Racer actor) {
        if (!actor.active) {
            return;
        }
        int track;
        // The offset wraps round the track: with rowSegments[0] = 98, trackPos = 2 and pathLength =
        // 100, the offset is -96 + 100 = 4.
        if ((track = actor.trackPos - rowSegments[0]) < 0) {
            track += pathLength;
        }
        if (track < 9 || track == 9 && actor.posY < cameraDepth) {
            if (!actor.isOnScreen(track)) {
                return;
            }
            short slot = actorCounts[track];
            Racer[] lane = actorLists[track];
            if (slot < lane.length) {
                int pos;
                // Scans past the entries whose posY is not below the new actor's, so the lane
                // stays ordered by descending posY and equal depths keep their arrival order.
                for (pos = 0; pos < slot && lane[pos].posY >= actor.posY; pos++) {
                }
                // Shifts the later entries one place right to open slot pos; this only runs when
                // slot < lane.length, so there is room.
                for (int k = slot; k > pos; k--) {
                    lane[k] = lane[k - 1];
                }
                lane[pos] = actor;
                actorCounts[track]++;
            }
            // Kinds 0 and 4 are also listed in bulletGrid, and this happens even when the draw
            // lane was full.
            if (actor.kind == 0 || actor.kind == 4) {
                bulletGrid[track][enemyIds[track]] = actor;
                enemyIds[track]++;
            }
        }
    }

    private static void initRace() {
        if ((fcurrentSpeedLimit = savedSlots[0]) >= 140) {
            MathUtil.random(0, 100);
        }
        segmentProgress = 0;
        lastSegment = playerSegment;
        minY = playerSegment;
        offsetX = 0;
        for (int i = 0; i < 10; i++) {
            spawnParticleBatch(i);
        }
        for (int i = 0; i < 15; i++) {
            resetBlock(i);
        }
        roadWidth = 128;
        cameraOffsetY = 1220;
        sceneShiftY = 0;
        raceWon = false;
        raceOver = false;
        int i1 = 0;
        do {
            if (i1 >= 2) {
                break;
            }
            pickups[i1].active = false;
            i1++;
        } while (true);
        // In modes 2 and 3 the trafficCar, ally, pacer and coinCar keep their current active state;
        // marker is always switched off.
        if (gameMode != 2 && gameMode != 3) {
            trafficCar.active = false;
        }
        if (gameMode != 2 && gameMode != 3) {
            ally.active = false;
        }
        if (gameMode != 2 && gameMode != 3) {
            pacer.active = false;
        }
        marker.active = false;
        if (gameMode != 2 && gameMode != 3) {
            coinCar.active = false;
        }
        player.setTrack(0, pathLength - 1, 1023, 0);
        player.sideSpeed = 0;
        player.lane = 0;
        player.active = true;
        Racer.boostTime = 0;
        Racer.tiltFrame = -1;
        phaseOffset = 0;
        cameraPitch = 0;
        // The camera starts 640 depth units behind the player, in the player's segment.
        playerSegment = player.trackPos;
        cameraDepth = player.posY - 640;
        cameraHeightOffset = player.posX;
        dirX = 0;
        baseX = 0;
        baseY = 0;
        // When the camera falls behind the segment start it borrows one 1024-unit segment. For
        // example posY 300 gives -340, which becomes 684, and segment 0 becomes -1, which wraps to
        // pathLength - 1.
        if (cameraDepth < 0) {
            cameraDepth += 1024;
            if (--playerSegment < 0) {
                playerSegment += pathLength;
            }
        }
        farBackdropOffset = 0;
        nearBackdropOffset = 0;
        horizonRow = 270;
        eventProgress = 0;
        Racer.speedCueTimer = 4096;
        Racer.countdown = 4096;
        short baseWidth;
        // sum is baseWidth scaled by 1 + currentValues[4]/4096 in 12-bit fixed point, so
        // energyRate is 4096 divided by that factor. With baseWidth 100 and currentValues[4] =
        // 4096, sum is 200 and energyRate is 409600 / 200 = 2048, half of full scale.
        int sum = (baseWidth = carBaseStats[stateBytes[0]][3]) + (baseWidth * currentValues[4] >> 12);
        energyRate = (baseWidth << 12) / sum;
        energy = 1024;
        raceCash = 0;
        modeX = 0;
        modeY = 0;
        modeZ = 0;
        ended = false;
        cameraHeightOffset = player.posX;
        takedownCount = 0;
        messageTextId = -1;
        cooldown = 0;
        trafficSpawning = trafficEnabled;
        trafficSpawnTimer = 16384;
        rivalsLeft = 7;
        // The first three fuel entries get 30 and the rest 20, scaled by levelParam/128; at
        // levelParam 128 that is exactly 30 and 20. Both columns start equal.
        for (i1 = 0; i1 < 7; i1++) {
            if (i1 < 3) {
                Racer.fuelTable[i1][1] = 30 * levelParam >> 7;
            } else {
                Racer.fuelTable[i1][1] = 20 * levelParam >> 7;
            }
            Racer.fuelTable[i1][0] = Racer.fuelTable[i1][1];
        }
        if (gameMode != 2 && gameMode != 3) {
            Racer.spawnAlly();
        }
        // Modes 5, 3 and 2 use fixed slots; any other mode takes rivalsLeft, which was set to 7
        // above.
        if (gameMode == 5) {
            playerPlace = 1;
        } else if (gameMode == 3) {
            playerPlace = 0;
        } else if (gameMode == 2) {
            playerPlace = 3;
        } else {
            playerPlace = rivalsLeft;
        }
        randomizeParticles();
        elapsedTime = 0L;
        for (i1 = 0; i1 < scoreTable.length; i1++) {
            scoreTable[i1] = 0;
        }
        player.mode = 0;
        Racer.currentGear = 1;
        if (gameMode == 5) {
            allyLeadSegments = 20;
        } else if (gameMode == 4) {
            // Mode 4 starts with a 30000 bonus that is also added to scoreTable[13], and with
            // energy at 4096 instead of the default 1024.
            raceCash = 30000;
            scoreTable[13] += 30000;
            energy = 4096;
        } else if (gameMode == 3) {
            // Modes 3 and 2 both move the player to -7168, give it a preset speed and set mode -1;
            // mode 3 also stops the timer, while mode 2 clears the save-entry fields.
            player.setTrack(0, pathLength - 1, -7168, 0);
            player.speed = 68266;
            timerRunning = false;
            startTime = 0L;
            player.mode = -1;
        } else if (gameMode == 2) {
            player.setTrack(0, pathLength - 1, -7168, 0);
            player.speed = 68266;
            saveSlot = 0;
            saveCount = 0;
            saveName = "";
            infoTimer = 0;
            player.mode = -1;
        }
        bestScore = 0;
        snapshotPending = false;
        snapshotTimer = 0;
        fadeAlpha = 0;
        titleStep = -1;
        titleTextId = -1;
        effectIndex = 0;
        for (i1 = 0; i1 < 1; i1++) {
            popupTimers[i1] = 0;
        }
        comboTotal = 0;
        comboTimer = 0;
        comboCount = 0;
        // The far and near backdrop positions start from farBackdropBaseY and nearBackdropBaseY, so those fields must
        // already hold the layout values.
        farBackdropY = farBackdropBaseY;
        nearBackdropY = nearBackdropBaseY;
        farBackdropOffset = 0;
        nearBackdropOffset = 0;
        Racer.clearSkids();
        slowMotionTimer = 0;
        slowMotionActive = false;
        renderFlags = 0;
        // These gauges copy energy, so they must be set after the mode branch above: they start at
        // 4096 in mode 4 and at 1024 otherwise.
        colCount = energy;
        cellPad = energy;
        cellSize = energy;
        drawnGaugeMid = 0;
        drawnGaugeLeft = 4096;
        // Reads playerPlace, so it must stay after the per-mode choice of that slot.
        shownPlace = playerPlace;
        paintedNeedleAngle = 1024;
        boostCameraPullback = 0;
        Racer.clearSignal();
        resetEffect();
        animTick = 0;
        displayMode = 0;
        smoothAltitude = 0;
        Racer.flashTime = 0;
        Racer.fallTime = 0;
        targetHit = false;
        drifting = false;
        // Empties each cached row before dropping the array, so a later race rebuilds them.
        if (cachedRows != null) {
            for (i1 = 0; i1 < cachedRows.length; i1++) {
                cachedRows[i1] = null;
            }
            cachedRows = null;
        }
    }

    // Menu cursor helpers
    private static void resetInput(int slot) {
        // Clears all ten slots and the back stack whatever slot is passed, and re-enables input.
        for (int i = 0; i < 10; i++) {
            cursors[i] = 0;
            cursorChanged[i] = false;
        }
        menuDepth = 0;
        menuNode = 0;
        inputEnabled = true;
    }

    /**
     * Uses only cursors[1] and turns a cursor count into a row index in which rows 3 and 5 take no
     * cursor step. For example cursor 2 maps to row 2, cursor 3 to row 4 and cursor 4 to row 6.
     */
    private static int countMenuRows(int slot, int mode, int extra) {
        int limit = cursors[1];
        int rows = 0;
        int steps = 0;
        while (steps <= limit) {
            if (rows == 3 || rows == 5) {
                steps--;
            }
            steps++;
            rows++;
        }
        rows--;
        return rows;
    }

    // Follows a menu command: -4 starts the online quick race, -1 goes back, otherwise opens the
    // target node.
    private static void navigateMenu(int slot) {
        int target;
        // The command for a slot sits in column slot + 3 of the current node's row; -4 and -1 are
        // reserved, and any other value is a node row.
        if ((target = menuLayouts[menuNode][slot + 3]) == -4) {
            quickRaceMode = true;
            compactLayout = true;
            quickRaceEvent = 5;
            // The online quick race sets the layout and its event before entering state 39.
            changeState(39);
            return;
        }
        if (target == -1) {
            popMenu();
            return;
        }
        int next = menuLayouts[target][0];
        // The current node is pushed before the depth grows, so popMenu can later read it back at
        // the same index.
        menuBackStack[menuDepth] = menuNode;
        changeState(next);
        menuNode = target;
        menuDepth++;
    }

    private static void popMenu() {
        // At the root the call does nothing, so extra back presses cannot underflow the stack.
        if (menuDepth > 0) {
            menuDepth--;
            menuNode = menuBackStack[menuDepth];
            inputEnabled = true;
            changeState(menuLayouts[menuNode][0]);
        }
    }

    /**
     * Works on slot 2 only, with the modulus made positive: value -1 with modulus 5 gives -1 % 5 =
     * -1, plus 5 = 4. The changed flag is set only when the index really moves.
     */
    private static void wrapIndex(int slot, int value, int modulus) {
        int current = cursors[2];
        int wrapped;
        if ((wrapped = value % modulus) < 0) {
            wrapped += modulus;
        }
        if (current != wrapped) {
            cursorChanged[2] = true;
            cursors[2] = wrapped;
        }
    }

    // Moves the cursor of the given slot; returns true when a select key is pressed.
    private static boolean handleDpad(int slot, int count, int keyDec, int keyInc, boolean wrap) {
        // Cursor movement runs while input is off or no confirm key (15, 18, 6) is down; otherwise
        // the method reports a selection.
        if (!inputEnabled || keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
            // Each direction argument names one key of a pair, and both keys of that pair are
            // read. Up uses 11 or 3, or 13 or 5; down uses 12 or 9, or 14 or 7.
            if (keyDec == 11 || keyDec == 3) {
                if (keyStates[11] < 0 || keyStates[3] < 0) {
                    // At index 0 with wrap, the cursor jumps to count - 1. Without wrap it stays
                    // at 0, but the changed flag is still set, so the caller still redraws.
                    if (cursors[slot] == 0) {
                        if (wrap) {
                            cursors[slot] = count - 1;
                        }
                    } else {
                        cursors[slot] = cursors[slot] - 1;
                    }
                    cursorChanged[slot] = true;
                }
            }
            if (keyDec == 13 || keyDec == 5) {
                if (keyStates[13] < 0 || keyStates[5] < 0) {
                    if (cursors[slot] == 0) {
                        if (wrap) {
                            cursors[slot] = count - 1;
                        }
                    } else {
                        cursors[slot] = cursors[slot] - 1;
                    }
                    cursorChanged[slot] = true;
                }
            }
            if (keyInc == 12 || keyInc == 9) {
                if (keyStates[12] < 0 || keyStates[9] < 0) {
                    if (cursors[slot] == count - 1) {
                        if (wrap) {
                            cursors[slot] = 0;
                        }
                    } else {
                        cursors[slot] = cursors[slot] + 1;
                    }
                    cursorChanged[slot] = true;
                }
            }
            if (keyInc == 14 || keyInc == 7) {
                if (keyStates[14] < 0 || keyStates[7] < 0) {
                    if (cursors[slot] == count - 1) {
                        if (wrap) {
                            cursors[slot] = 0;
                        }
                    } else {
                        cursors[slot] = cursors[slot] + 1;
                    }
                    cursorChanged[slot] = true;
                }
            }
            // No confirm key was down, so there is no selection this frame.
            return false;
        }
        // The confirm sound plays only when channel 0 is idle; a sound error is swallowed, and
        // every path still reports the selection.
        if (selectionActive) {
            try {
                if (!MathUtil.isPlaying(0)) {
                    MathUtil.playSound(7, 0, 1);
                    return true;
                }
            } catch (Exception e) {
                return true;
            }
        }
        return true;
    }

    // Title screen draw helpers
    private static void drawTitleScreen() {
        screenGraphics.setColor(0);
        fillClipRect(0, 0, 240, 400);
        loadingSprite.setPalette(1);
        loadingSprite.drawFrame(screenGraphics, 0, 120, 120, 0);
        drawCopyright(false);
    }

    /**
     * The flag only picks palette 1 or 0 for font sheet 1 before the fixed line is drawn.
     */
    private static void drawCopyright(boolean dotsOn) {
        if (dotsOn) {
            hudSprites[1].setPalette(1);
        } else {
            hudSprites[1].setPalette(0);
        }
        drawTextLine("\u00a9 2009 EXAMPLE STUDIO", 1, 120, 374, 17);
    }

    private static void setCursor(int x, int y) {
        cursorX = x;
        cursorY = y;
    }

    /**
     * Each key id toggles one option, but only while a confirm key is down; the return value says
     * whether an option changed.
     */
    private static boolean toggleSetting(int key) {
        boolean used = false;
        if (key == 0) {
            if (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0) {
                soundOn = !soundOn;
                applySoundVolume();
                used = true;
            }
        } else if (key == 1) {
            if (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0) {
                useMetric = !useMetric;
                used = true;
                saveGame();
            }
        } else if (key == 2 && (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0)) {
            // langIndex is read after setMode, so the pack path uses whatever index setMode
            // leaves. Text 2 of table 2 is copied to loadingLabel before the texts are released and the
            // pack is closed.
            setMode(langIndex + 1);
            MathUtil.openResource(new StringBuffer().append("/3").append(LocaleTable.localeSuffixes[langIndex]).toString());
            MathUtil.loadStrings(2);
            loadingLabel = MathUtil.getTextBytes(2);
            MathUtil.releaseCache();
            MathUtil.closeResource();
            used = true;
            // Changing the language forces the menu to rebuild, so its strings are drawn again.
            fullRedraw = true;
            saveGame();
        }
        return used;
    }

    private static void beginOffscreen() {
        // Calls must be paired with endOffscreen; a second call before endOffscreen would
        // overwrite savedGraphics and lose the on-screen target.
        savedGraphics = screenGraphics;
        screenGraphics = bufferGfx;
    }

    private static void endOffscreen() {
        screenGraphics = savedGraphics;
        savedGraphics = null;
    }

    private static void drawBackground() {
        screenGraphics.drawImage(offscreenImage, 0, 0, 0);
    }

    // Ensure sprite cell
    private static boolean ensureSprite(int car, int palette) {
        boolean loaded = false;
        SpriteSheet sprite;
        // The checks run in order, so a missing cache or missing frame slot is found before any
        // element is read. Any of the three cases asks for a build, and the method returns true
        // when it did.
        if ((sprite = sprites[carData[car][2]]).moduleArgb == null || sprite.moduleArgb[palette] == null || sprite.moduleArgb[palette][0] == null) {
            sprite.prepareFrames(palette, 0, 0, -1);
            loaded = true;
        }
        return loaded;
    }

    // Unload sprite (full)
    private static void unloadSprites(int index) {
        SpriteSheet sprite;
        // Sheets without a frame cache are skipped. Otherwise only element 0 of each cached frame
        // is nulled, and the frame arrays themselves remain.
        if ((sprite = sprites[carData[index][2]]).moduleArgb == null) {
            return;
        }
        for (int i = 0; i <= carPaintColors[index].length; i++) {
            if (sprite.moduleArgb[i] != null) {
                sprite.moduleArgb[i][0] = null;
            }
        }
    }

    // Two-option menu over the title screen
    private static boolean showMenu(int slot) {
        // The costly part (title, black band, wrapped prompt, soft keys) is drawn into the
        // offscreen buffer only when something changed; the lines after it run every frame.
        if (cursorChanged[slot] || fullRedraw) {
            if (fullRedraw) {
                cursors[slot] = 0;
            }
            fullRedraw = false;
            cursorChanged[slot] = false;
            beginOffscreen();
            setClipRect(0, 0, 240, 400);
            drawTitleScreen();
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 95, 240, 110);
            String prompt;
            if (gameState == 34) {
                // Scene 34 shows string 237 and every other scene shows string 19, wrapped to 220
                // pixels in font 3.
                prompt = wrapText(MathUtil.getText(237), 3, 220);
            } else {
                prompt = wrapText(MathUtil.getText(19), 3, 220);
            }
            hudSprites[3].setPalette(0);
            drawTextBlock(prompt, 3, 120, 105, 17);
            showMessage(2, 1, 0);
            endOffscreen();
            setClipRect(0, 0, 240, 400);
            cursorChanged[slot] = false;
        }
        drawBackground();
        for (int option = 0; option < 2; option++) {
            if (cursors[slot] == option) {
                hudSprites[0].setPalette(1);
            } else {
                hudSprites[0].setPalette(0);
            }
            // Option 0 shows text 27 and option 1 shows text 28, 32 pixels apart from y = 150, and
            // the selected one uses palette 1.
            drawTextPlain(option == 1 ? 28 : 27, 0, 110, 150 + option * 32, 6);
        }
        // The cursor icon follows the selected row: cursor 1 gives 150 + 32 - 3 = 179.
        drawCursorIcon(true, 45, 150 + (cursors[slot] << 5) - 3, true);
        // Key 19 forces option 0 and returns at once, without going through handleDpad.
        if (keyStates[19] < 0) {
            cursors[slot] = 0;
            return true;
        }
        // Two entries, keys 11/3 for up and 12/9 for down, wrapping at both ends.
        return handleDpad(slot, 2, 11, 12, true);
    }

    private static void loadPreview() {
        int spriteIndex;
        // A negative stateBytes[4] means no level is chosen and sheet 32 is used.
        if (stateBytes[4] >= 0) {
            spriteIndex = LevelData.buildings[stateBytes[4]][1];
        } else {
            spriteIndex = 32;
        }
        // A sheet that is already loaded is reused as it is; otherwise it is loaded here and frame
        // 0 is cached.
        if (sprites == null || sprites[spriteIndex] == null) {
            previewSprite = loadSpriteAt(spriteIndex, false, 0, -1);
            previewSprite.prepareFrames(0, 0, -1, -1);
        } else {
            previewSprite = sprites[spriteIndex];
        }
    }

    private static void drawPreview() {
        setClipRect(0, 0, 240, 400);
        screenGraphics.setColor(14607345);
        fillClipRect(0, 0, 240, 400);
        if (previewSprite != null) {
            previewSprite.setPalette(0);
            previewSprite.drawFrame(screenGraphics, 0, 0, 400, 0);
        } else {
            // The fallback uses level row 1 when stateBytes[4] is negative, not sheet 32 as
            // loadPreview does.
            byte sheetIndex = stateBytes[4] < 0 ? 1 : stateBytes[4];
            int levelSprite = LevelData.buildings[sheetIndex][1];
            sprites[levelSprite].setPalette(0);
            sprites[levelSprite].drawFrame(screenGraphics, 0, 0, 400, 0);
        }
        hudSprites[0].letterSpacing = 0;
        // The tip is drawn only after loadRandomTip has filled tipText.
        if (tipText != null) {
            drawUtf8TextBlock(tipText, 0, 120, 165, 3);
        }
        int barY = 50;
        int barX = 120;
        screenGraphics.setColor(0);
        // The outline and dark track match the 100-pixel area that drawProgressBar fills at the
        // same position.
        screenGraphics.drawRect(69, 48, 101, 3);
        screenGraphics.setColor(4737096);
        fillClipRect(70, 49, 100, 2);
        hudSprites[0].setPalette(0);
        drawUtf8Text(loadingLabel, 0, 120, 46, 33);
        hudSprites[2].setPalette(1);
    }

    private static void drawProgressBar(int ignoredA, int ignoredB, int value, int max) {
        // Only value and max are used, and the width is value * 100 / max: 3 of 4 gives 75 pixels.
        // At zero or below nothing is drawn, so the dark track stays empty.
        if (value > 0) {
            screenGraphics.setColor(16747057);
            fillClipRect(70, 49, value * 100 / max, 2);
        }
    }

    private static void loadRandomTip() {
        // The old tip bytes are released before the new wrap is built. The chosen entry is wrapped
        // to 170 pixels for font 2.
        tipText = null;
        hudSprites[1].setPalette(1);
        tipText = wrapBytes(MathUtil.getTextBytes(loadingTipIds[MathUtil.random(0, loadingTipIds.length)]), 2, 170);
    }

    private static void requestRedraw() {
        useMetric = true;
    }

    private static void drawResultPanel(Graphics screenGraphics, String title, int marker, int rank, int panelBottom, String leftText, String rightText, boolean showBadge, boolean showBar) {
        // A non-negative rank draws that frame of sheet 34 twice, at two fixed positions.
        if (rank >= 0) {
            sprites[34].drawFrame(screenGraphics, rank, 120, 320, 2);
            sprites[34].drawFrame(screenGraphics, rank, 120, 0, 0);
        }
        screenGraphics.setColor(0);
        // Fills the panel from y = 34 down to panelBottom, then puts a diagonal triangle on the
        // lower-left half.
        screenGraphics.fillRect(0, 34, 240, panelBottom - 34);
        screenGraphics.setColor(1585208);
        screenGraphics.fillTriangle(0, 34, 0, panelBottom, 240, panelBottom);
        sprites[34].drawFrame(screenGraphics, 3, 120, panelBottom, 0);
        sprites[34].drawFrame(screenGraphics, 1, 120, 0, 0);
        hudSprites[2].setPalette(0);
        drawTextLine(title, 2, 137, 15, 3);
        if (marker >= 0) {
            sprites[34].drawFrame(screenGraphics, marker, 17, 21, 0);
        }
        if (showBadge) {
            sprites[34].drawFrame(screenGraphics, 0, 25, panelBottom - 3, 0);
        }
        if (showBar) {
            sprites[34].drawFrame(screenGraphics, 2, 120, 382, 0);
            // Caps the level at 29; currentLevel must be at least 1 so that levelIndex - 1 is a
            // valid index.
            int levelIndex = currentLevel < 30 ? currentLevel : 29;
            // Gives the fraction of the way from the previous threshold to the next, scaled to 240
            // pixels. With thresholds 100 and 300 and experiencePoints of 200, that is
            // 240 * 100 / 200 = 120.
            int barWidth = 240 * (experiencePoints - experienceLevels[levelIndex - 1]) / (experienceLevels[levelIndex] - experienceLevels[levelIndex - 1]);
            screenGraphics.setColor(7639706);
            screenGraphics.fillRect(0, 361, 240, 5);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(1, 362, 238, 3);
            screenGraphics.setColor(6610664);
            // The drawn fill follows levelBarWidth, not barWidth; the animated marker rides on
            // its edge until it reaches barWidth, and only while barAnimating is set.
            screenGraphics.fillRect(1, 362, levelBarWidth - 2, 3);
            if (levelBarWidth < barWidth && barAnimating) {
                int frameCount = sprites[34].getFrameCount(0);
                sprites[34].draw(screenGraphics, 0, animTick % frameCount, levelBarWidth, 362, 0);
            }
            // Seven divider ticks every 30 pixels, from x = 30 to x = 210, drawn with
            // screenGraphics rather than the current graphics.
            for (int tickIndex = 1; tickIndex < 8; tickIndex++) {
                screenGraphics.setColor(7639706);
                screenGraphics.fillRect(tickIndex * 30, 362, 1, 3);
            }
            hudSprites[2].setPalette(1);
            drawTextLine(formatNumber(playerCash), 2, 10, 374, 6);
            hudSprites[1].setPalette(0);
            drawTextLine(MathUtil.getText(187), 1, 154, 374, 6);
            drawTextLine(String.valueOf(currentLevel), 2, 230, 374, 10);
        }
        screenGraphics.setColor(16777215);
        screenGraphics.fillRect(0, 382, 240, 18);
        drawSoftKeys(leftText, rightText, 5);
    }

    // Two-button dialog; returns 0 while open, otherwise the chosen button
    private static int drawDialog(String text, int mode, int y, int width, int height) {
        int softOffset = 0;
        if (isNativeTextMode()) {
            // In native text mode, the text and buttons move by a quarter of the font height.
            softOffset = getFontHeight(0) >> 2;
        }
        screenGraphics.setColor(16777215);
        // Shifting after subtracting centres the box: width 200 gives x = 20. A one-pixel white
        // border is left around the black fill.
        screenGraphics.fillRect(240 - width >> 1, y, width, height);
        screenGraphics.setColor(0);
        screenGraphics.fillRect((240 - width >> 1) + 1, y + 1, width - 2, height - 2);
        hudSprites[1].setPalette(1);
        drawTextBlock(text, 1, 120, y - softOffset + 10, 17);
        int top;
        int buttonY;
        // The buttons start 48 pixels above the box bottom; rowY is where the selection marker
        // goes.
        int rowY = buttonY = (top = y + softOffset) + height - 48;
        int bottomSel = 0;
        int topSel = 0;
        hudSprites[1].setPalette(1);
        if (mode == 0) {
            topSel = buttonY - 2;
            drawTextPlain(28, 1, 120, buttonY, 17);
            buttonY += 24;
            bottomSel = buttonY - 2;
            drawTextPlain(27, 1, 120, buttonY, 17);
            // The marker moves down one 24-pixel row when the bottom button (dialogChoice 2) is
            // highlighted.
            rowY += (dialogChoice - 1) * 24;
        } else if (mode == 1) {
            // Mode 1 has a single button, so both hit areas fall on it; the bottom check runs
            // first, which sets dialogChoice to 2.
            topSel = bottomSel = buttonY - 2;
            drawTextPlain(0, 1, 120, buttonY, 17);
        }
        sprites[48].drawFrame(screenGraphics, 7, 55, rowY + softOffset, 0);
        int pressed = 0;
        // A tap on either 40x24 button highlights it; unless pointerDragging is set, it also fires key -5
        // on the shared screen to confirm it.
        if (isPointInRect(100, bottomSel, 40, 24)) {
            dialogChoice = 2;
            if (!pointerDragging) {
                pressed = 1;
            }
        } else if (isPointInRect(100, topSel, 40, 24)) {
            dialogChoice = 1;
            if (!pointerDragging) {
                pressed = 1;
            }
        }
        if (pressed != 0) {
            clearPointer();
            GloftASP4.screen.fireKey(-5);
        }
        // Key 19 closes the dialog and returns 2, the bottom choice, in either mode.
        if (keyStates[19] < 0) {
            dialogOpen = false;
            return 2;
        }
        if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
            // Up toggles only in mode 0, while down (12 or 9) toggles in either mode. The result
            // stays 0 while no confirm key is down.
            if (mode == 0 && (keyStates[11] < 0 || keyStates[3] < 0) || keyStates[12] < 0 || keyStates[9] < 0) {
                dialogChoice = 3 - dialogChoice;
            }
            return 0;
        }
        dialogOpen = false;
        // Confirming returns 2 in mode 1; in mode 0 it returns the highlighted button, 1 for top
        // and 2 for bottom.
        if (mode == 1) {
            return 2;
        }
        return dialogChoice;
    }

    // Soft-key bar with the given left text id and the default right label
    private static void showMessage(int textId, int unusedA, int unusedB) {
        try {
            // A negative textId leaves out the left label; the right label is always string 1.
            // Lookup or drawing errors are swallowed, so the frame goes on without the bar.
            drawSoftKeys(textId < 0 ? null : MathUtil.getText(textId), MathUtil.getText(1), 0);
        } catch (Exception e) {
        }
    }

    private static void drawFooter(String leftText, String rightText) {
        drawSoftKeys(leftText, rightText, 5);
    }

    private static void drawSoftKeys(String leftLabel, String rightLabel, int style) {
        // style picks the palette of font sheet 0 for both labels. The left label is drawn at the
        // right edge (text at x = 222) and the right label at the left edge (text at x = 18).
        hudSprites[0].setPalette(style);
        if (leftLabel != null) {
            sprites[48].drawFrame(screenGraphics, 4, 240, 400, 0);
            drawTextLine(leftLabel, 0, 222, 397, 40);
        }
        if (rightLabel != null) {
            sprites[48].drawFrame(screenGraphics, 5, 0, 400, 0);
            drawTextLine(rightLabel, 0, 18, 397, 36);
        }
    }

    private static void drawCursorIcon(boolean selected, int x, int y, boolean blink) {
        // Without blinking, frame 0 marks a selected item and frame 2 an unselected one. With
        // blinking, the frame switches every four frames: frameCounter 5 gives 5 % 8 = 5, so frame
        // 1 if selected and frame 3 if not.
        int frame = selected ? 0 : 2;
        if (blink) {
            frame = frameCounter % 8 < 4 ? 2 : 3;
            if (selected) {
                frame = frameCounter % 8 < 4 ? 0 : 1;
            }
        }
        sprites[48].drawFrame(screenGraphics, frame, x, y, 0);
    }


    /*
     * Runs the menu screens of a game canvas: main menu, statistics, the ship build carousel with its
     * part-slot panel, a mission picker and a building picker. All state is static and each screen
     * method is called once per frame. On the first frame (menuFlagB) a screen resets its cursor.
     * When cursorChanged for the current menuDepth is set, it repaints an offscreen buffer between
     * beginOffscreen and endOffscreen; otherwise drawBackground blits that buffer and blinking
     * overlays are drawn over it. Input is read from keyStates, where a negative entry counts as a
     * press. handleDpad moves cursor[menuDepth] and reports a confirm, and navigateMenu or popMenu
     * then leave the screen.
     */

    static int stage;
    static int phase;
    static SpriteSheet mainSprite;
    static int timer;
    static int mode;
    static int[] slots;
    static int[] counts;
    static int step;
    static short[][] shapes;
    static short[][] paths;
    static short[][] tracks;
    static int[] colors;
    static int[] offsets;
    /**
     * Per main-menu entry: -1 shows no marker, 0 means a marker is pending, and a positive value
     * is the marker's x position once the entry's text width is known.
     */
    private static int[] newMarkX;
    private static int selectedCategory;
    /**
     * Forces drawTuningPanel to repaint its panel once, for example after a purchase changes what is
     * owned.
     */
    private static boolean refreshBuild;
    /**
     * Horizontal carousel offset. It is set to ±30 on a move and eased back to 0 by 12 per frame.
     */
    private static int slideOffset;

    /**
     * Paints the career hub once per entry into the screen or on request, then every frame blits
     * it, blinks the "new" markers and handles selection or going back.
     */
    private static void drawCareerHub()
    {
        byte carId=stateBytes[0];
        if (menuFlagB)
        {
            cursors[menuDepth]=0;
        }
        if (menuFlagB || cursorChanged[menuDepth])
        {
            beginOffscreen();
            if (menuFlagB)
            {
                for (int i=0; i<4; i++)
                {
                    newMarkX[i]=-1;
                }

                for (int i=1; i<carOwned.length; i++)
                {
                    if (carOwned[i]==1)
                    {
                        newMarkX[0]=0;
                        break;
                    }
                }

                for (int i=0; i<partOptionStates.length; i++)
                {
                    for (int j=1; j<partOptionStates[i].length; j++)
                    {
                        if (partOptionStates[i][j]==1)
                        {
                            newMarkX[1]=0;
                            break;
                        }
                    }

                }

                for (int i=0; i<buildingStates.length; i++)
                {
                    if (buildingStates[i]==1)
                    {
                        newMarkX[2]=0;
                        break;
                    }
                }
                // The panel is drawn only on the first frame, so later repaints caused by cursor
                // movement keep it and redraw only the text rows.
                drawResultPanel(screenGraphics,new StringBuffer().append(MathUtil.getText(174)).append("\n").toString(),13,11,120,MathUtil.getText(2),MathUtil.getText(1),false,true);

                hudSprites[2].setPalette(0);
                drawTextLine(enteredName,2,137,20,1);

                int frame=carData[carId][4];
                int image=carData[carId][2];

                sprites[image].setPalette(chosenIndexes[carId][0]);
                sprites[image].drawFrame(screenGraphics,0,170,105,0);
                sprites[49].drawFrame(screenGraphics,frame,45,60,0);

                // The turret is positioned relative to the hull frame's offset so it stays
                // attached to whichever hull frame is chosen.
                if (carData[carId][5]>0)
                {
                    int yo=sprites[image].getOffsetY(0,0);
                    int xo=sprites[image].getOffsetX(0,0);
                    sprites[9].setPalette(chosenIndexes[carId][1]);

                    sprites[9].drawFrame(screenGraphics,carData[carId][5],xo+170,yo+105,0);
                }
            }

            byte building;

            // The selected building is drawn through a clip at y 359 so its lower part is hidden
            // behind the menu. The clip is restored to the full 240×400 afterwards.
            if ((building=stateBytes[4])>=0)
            {
                int frame0=LevelData.buildings[building][1];

                setClipRect(0,0,240,359);

                sprites[frame0].setPalette(0);
                sprites[frame0].drawFrame(screenGraphics,0,-40,350,0);

                setClipRect(0,0,240,400);
            }

            int y=160;

            for (int i=0; i<LevelData.menuKeys.length; i++)
            {
                // Frame 0 highlights the entry under the cursor and frame 1 is used for the rest.
                int frame=1;

                if (cursors[menuDepth]==i)
                {
                    frame=0;
                }

                hudSprites[2].setPalette(frame);
                drawTextBlock(LevelData.menuKeys[i],2,80,y,6);

                // place the "new" marker right after the entry's text
                if (newMarkX[i]==0)
                {
                    newMarkX[i]=80+getLastTextWidth()+4;
                }
                sprites[34].drawFrame(screenGraphics,LevelData.menuFrames[i],60,y+2,0);

                y+=40;
            }
            cursorChanged[menuDepth]=false;
            endOffscreen();
        }
        drawBackground();

        for (int i=0; i<LevelData.menuKeys.length; i++)
        {
            // looped%10<5 shows the marker for 5 frames out of every 10, which gives the blink.
            if (newMarkX[i]>0 && (frameCounter%10)<5)
            {
                sprites[34].drawFrame(screenGraphics,24,newMarkX[i],160+i*40-4,0);
            }
        }

        drawCursorIcon(true,10,160+cursors[menuDepth]*40+2,true);

        if (handleDpad(menuDepth,LevelData.menuKeys.length,11,12,true))
        {
            navigateMenu(cursors[menuDepth]);
        }

        // After going back, landing at depth 1 plays sound 0 once.
        if (keyStates[19]<0)
        {
            popMenu();

            if (menuDepth==1)
            {
                MathUtil.playSound(0,0,1);
            }
        }
    }

    /**
     * Tallies medals, unlocks and buildings on the first frame and paints them once to the
     * offscreen buffer. Later frames only blit the buffer and wait for back.
     */
    private static void drawStatsScreen()
    {
        if (menuFlagB)
        {
            // The counts are zeroed before tallying, so re-entering the screen does not add to the
            // previous totals.
            for (int i=0; i<statValues.length; i++)
            {
                statValues[i]=0;
            }

            // Medal values 0, 1 and 2 go into counts 0 to 2. Any other value is not counted.
            for (int i=0; i<bestMedals.length; i++)
            {
                for (int j=0; j<bestMedals[i].length; j++)
                {
                    if (bestMedals[i][j]==0)
                    {
                        statValues[0]++;
                    }
                    else
                        if (bestMedals[i][j]==1)
                        {
                            statValues[1]++;
                        }
                        else
                            if (bestMedals[i][j]==2)
                            {
                                statValues[2]++;
                            }
                }

            }

            for (int i=0; i<carOwned.length; i++)
            {
                if (carOwned[i]==2)
                {
                    statValues[3]++;
                }
            }

            for (int i=0; i<buildingStates.length; i++)
            {
                if (buildingStates[i]!=0)
                {
                    statValues[4]++;
                }
            }

            beginOffscreen();

            drawResultPanel(screenGraphics,MathUtil.getText(185),13,11,0,MathUtil.getText(2),null,false,true);

            if (enteredName!=null)
            {
                hudSprites[1].setPalette(0);
                drawTextLine(enteredName,1,120,45,17);
            }

            hudSprites[1].setPalette(0);
            drawTextPlain(306,1,120,75,17);

            hudSprites[2].setPalette(2);
            // The rank text is the key 307 offset by rankTier, so rank 0 uses key 307.
            drawTextPlain(307+rankTier,2,120,95,17);

            hudSprites[1].setPalette(0);

            drawTextLineAt(MathUtil.getText(188),1,135,340,10,false);
            drawTextLineAt(new StringBuffer().append(String.valueOf(completionPercent)).append("%").toString(),1,140,340,6,false);

            hudSprites[0].setPalette(0);
            hudSprites[1].setPalette(0);

            int row=130;

            for (int i=0; i<5; i++)
            {
                drawTextLineAt(MathUtil.getText(UiConstants.iconIds[i]),1,135,row,24,false);
                String s=String.valueOf(statValues[i]);

                // Unlocks are shown against carCount and buildings against a fixed 3. For
                // example, 2 unlocks out of 5 prints "2/5".
                if (i==3)
                {
                    s+=new StringBuffer().append("/").append(carCount).toString();
                }
                else
                    if (i==4)
                    {
                        s+=new StringBuffer().append("/3").toString();
                    }

                drawTextLineAt(s,1,140,row,20,false);
                row+=20;
            }

            endOffscreen();
        }
        drawBackground();

        if (keyStates[19]<0)
        {
            popMenu();
        }
    }

    /**
     * Lists the options of selectedCategory under the build panel, shows the stat bars for the
     * hovered option, and handles buying or equipping it. Category 0 lists colour swatches from
     * carPaintColors, and the other categories list named options with prices.
     */
    private static void drawPartOptions()
    {
        int f1=0;
        byte carId=stateBytes[0];
        int y=242;
        byte cursorRange=partOptionCounts[selectedCategory];

        // drawTuningPanel runs first. When state is 30 and a repaint is due, it leaves the offscreen
        // buffer open, and the endOffscreen below closes it.
        drawTuningPanel(selectedCategory);

        if (cursorChanged[menuDepth] || menuFlagB)
        {
            if (menuFlagB)
            {
                // The cursor starts on the option already equipped for this ship and category.
                cursors[menuDepth]=chosenIndexes[carId][selectedCategory];
            }

            screenGraphics.setColor(0x50f0f8);
            screenGraphics.fillRect(8,226,186,112);
            screenGraphics.setColor(0x000000);
            screenGraphics.fillRect(9,227,184,110);

            if (selectedCategory==0)
            {
                for (int i=0; i<carPaintColors[carId].length; i++)
                {
                    if (i==cursors[menuDepth])
                    {
                        screenGraphics.setColor(0x54d7ff);
                        screenGraphics.fillRect(26,y-2,104,19);
                    }
                    screenGraphics.setColor(carPaintColors[carId][i]);
                    screenGraphics.fillRect(28,y,100,15);
                    y+=23;
                }
            }
            else
            {
                // Text frame 1 marks the hovered row, frame 2 the equipped row, and frame 0 the
                // other rows.
                for (int i=0; i<cursorRange; i++)
                {
                    if (cursors[menuDepth]==i)
                    {
                        hudSprites[0].setPalette(1);
                    }
                    else
                        if (chosenIndexes[carId][selectedCategory]==i)
                        {
                            hudSprites[0].setPalette(2);
                        }
                        else
                        {
                            hudSprites[0].setPalette(0);
                        }

                    String s10;

                    if (i==0)
                    {
                        s10=MathUtil.getText(250);
                    }
                    else
                    {
                        s10=new StringBuffer().append(MathUtil.getText(optionLabelKeys[selectedCategory][i])).append(" ").append(i).toString();
                    }

                    drawTextLine(s10,0,43,y,20);

                    // Only purchasable options show a price, which is the stored value times 1000.
                    // For example, 5 shows as formatNumber(5000).
                    if (partOptionStates[selectedCategory][i]==1)
                    {
                        s10=formatNumber(partOptionStats[selectedCategory][i][0] * 1000);
                        drawTextLine(s10,0,168,y,24);
                    }

                    y+=23;
                }

            }
            endOffscreen();

            cursorChanged[menuDepth]=false;
        }

        drawBackground();
        short[] ok=carBaseStats[stateBytes[0]];
        // maxValues comes from the previewed options and currentValues from the equipped ones.
        // Below, i1 is the equipped value and i2 the previewed value of each stat.
        calcStatTotals(maxValues, previewedOptions);
        calcStatTotals(currentValues,chosenIndexes[stateBytes[0]]);

        int yp=105;
        int yo=0;

        if (isNativeTextMode())
        {
            // In native text mode the rows move up by a quarter of the font height and the bars
            // move back down by the same amount, keeping them level with the text.
            yo=getFontHeight(0)>>2;
            yp=105-yo;
        }

        for (int i=0; i<4; i++)
        {
            hudSprites[1].setPalette(1);

            // Stat i reads entry i+1 of the totals, matching the i+1 index used for bonusPercents
            // and statWeights in drawValueBar.
            int i1 = applyModifier(ok[i], i+1, currentValues);
            int i2 = applyModifier(ok[i], i+1, maxValues);

            drawValueBar(i1,i2,i,97,yp+yo);
            if  (i==0)
            {
                // Range takes text key 32 in metric mode and 33 otherwise.
                int localize=33;

                if (useMetric)
                {
                    localize=32;
                }

                // range is stored in km; 1609 m per mile
                if (!useMetric)
                {
                    // For example, a stored 3218 becomes 3218*1000/1609 = 2000.
                    f1=(i2*1000)/1609;
                }
                else
                {
                    f1=i2;
                }

                String s11=new StringBuffer().append(f1).append(" ").append(MathUtil.getText(localize)).toString();

                drawTextLineAt(s11,1,169,yp,20,false);

                // When preview and equipped differ, the number is redrawn in frame 4 if the
                // preview is higher and frame 3 if it is lower.
                if (i1!=i2)
                {
                    int f3;

                    if (i1<i2)
                    {
                        f3=4;
                    }
                    else
                    {
                        f3=3;
                    }

                    hudSprites[1].setPalette(f3);
                    drawTextLineAt(new StringBuffer().append(f1).append("").toString(),1,169,yp,20,false);
                }
            }
            else if (i==2)
            {
                // Stat 2 is stored in tenths and printed with one decimal. For example, 57 prints
                // as "5.7".
                String s9=new StringBuffer().append(i2/10).append(".").append(i2%10).toString();

                drawTextLineAt(new StringBuffer().append(s9).append(" ").append(MathUtil.getText(i+33)).toString(),1,169,yp,20,false);

                if (i1!=i2)
                {
                    int f3=3;

                    // For stat 2 the frame choice is reversed, so a higher preview is drawn in
                    // frame 3.
                    if (i1<i2)
                    {
                        f3=3;
                    }
                    else
                    {
                        f3=4;
                    }

                    hudSprites[1].setPalette(f3);
                    drawTextLineAt(s9,1,169,yp,20,false);
                }
            }
            else
            {
                int f2=i2;

                drawTextLineAt(new StringBuffer().append(f2).append(" ").append(MathUtil.getText(i+33)).toString(),1,169,yp,20,false);

                if (i1!=i2)
                {
                    int f3;

                    if (i1<i2)
                    {
                        f3=4;
                    }
                    else
                    {
                        f3=3;
                    }

                    hudSprites[1].setPalette(f3);
                    drawTextLineAt(new StringBuffer().append(f2).append("").toString(),1,169,yp,20,false);
                }
            }
            yp+=14;
        }

        // While the dialog is open, the frame ends after handling the dialog, so the list and
        // d-pad below are not processed.
        if (dialogOpen)
        {
            String st="";
            // ib stays 1, with text 25 or an empty string, unless the part is purchasable and
            // credits cover the cost. In that case text 20 is shown, ib becomes 0 and the cost is
            // printed.
            int ib=1;

            f1=cursors[menuDepth];

            int cost=1000*partOptionStats[selectedCategory][f1][0];

            if (partOptionStates[selectedCategory][f1]==1)
            {
                if (playerCash<cost)
                {
                    st=MathUtil.getText(25);
                }
                else
                {
                    st=MathUtil.getText(20);
                    ib=0;
                }
            }

            int result=drawDialog(st,ib,186,184,100);

            if (ib==0)
            {
                hudSprites[1].setPalette(3);
                drawTextLineAt(formatNumber(cost),1,120,209,17,false);
            }

            switch (result)
            {
                // A result of 1 marks the part owned, moves the cost from credits to moneySpent,
                // saves, and flags both the list and the build panel for repaint. Any result ends
                // the frame.
                case 1:try
                {
                    partOptionStates[selectedCategory][f1]=2;
                    playerCash-=cost;
                    moneySpent+=cost;
                    saveGame();
                    cursorChanged[menuDepth]=true;
                    refreshBuild=true;
                    return;
                }
                catch (Exception e){
                    return;
                }

                default: return;
            }
        }

        for (int i=0; i<cursorRange; i++)
        {
            int yPos=242+i*23;

            if (cursors[menuDepth]==i)
            {
                // The cursor arrow bobs 2 pixels left for half of every 10 frames.
                int yi=(frameCounter%10<5)?0:-2;

                sprites[48].drawFrame(screenGraphics,7,12+yi,yPos,0);
            }

            // Lock and "new" icons appear only on options above 0 in categories 2 and up. Locked
            // options get a steady lock and purchasable ones a blinking marker.
            if (i>0 && selectedCategory>1)
            {
                if (partOptionStates[selectedCategory][i]==0)
                {
                    sprites[34].drawFrame(screenGraphics,20,24,yPos-3,0);
                }
                else
                {
                    if (partOptionStates[selectedCategory][i]==1)
                    {
                        if ((frameCounter%10)<5)
                        {
                            sprites[34].drawFrame(screenGraphics,24,24,yPos,0);
                        }
                    }
                }
            }

            if (partOptionStates[selectedCategory][cursors[menuDepth]]==0)
            {
                screenGraphics.setColor(0x00ffffff);
                screenGraphics.fillRect(0,382,120,18);
            }
        }

        // The list length is the swatch count for category 0 and partOptionCounts for the other
        // categories.
        if (handleDpad(menuDepth,selectedCategory==0?carPaintColors[carId].length:partOptionCounts[selectedCategory],11,12,true))
        {
            // Confirming a purchasable option opens the buy dialog. Confirming an owned option
            // equips it, returns with navigateMenu(0) and saves. A locked option does nothing.
            if (selectedCategory!=0 && cursors[menuDepth]>0 && partOptionStates[selectedCategory][cursors[menuDepth]]==1)
            {
                dialogOpen=true;
                dialogChoice=1;
            }
            else
                if (partOptionStates[selectedCategory][cursors[menuDepth]]!=0)
                {
                    chosenIndexes[carId][selectedCategory]=(byte)cursors[menuDepth];
                    navigateMenu(0);
                    saveGame();
                }
        }

        // Any movement key copies the hovered option into the preview, so the build panel and bars
        // show it before it is equipped.
        if (keyStates[11]<0 || keyStates[3]<0 || keyStates[12]<0 || keyStates[9]<0)
        {
            previewedOptions[selectedCategory]=(byte)cursors[menuDepth];
        }

        if (keyStates[19]<0)
        {
            // Going back discards the preview by moving the cursor back to the equipped option.
            cursors[menuDepth]=chosenIndexes[carId][selectedCategory];
            popMenu();
        }
    }

    /**
     * Runs the build carousel. The cursor selects a category, and the entry one past the last
     * category finishes the build. Left and right moves start a slide animation and drop the
     * previews of the categories involved.
     */
    private static void updateTuningMenu()
    {
        if (menuFlagB)
        {
            // Coming from state 22 starts at the first category. Otherwise the cursor returns to
            // the category last opened.
            if (previousState==22)
            {
                cursors[menuDepth]=0;
            }
            else
            {
                cursors[menuDepth]=selectedCategory;
            }

            byte carId=stateBytes[0];

            // The previews start equal to the equipped options for all 9 categories.
            for (int i=0; i<9; i++)
            {
                previewedOptions[i]=chosenIndexes[carId][i];
            }
        }

        byte carId=stateBytes[0];
        drawTuningPanel(cursors[menuDepth]);

        drawCursorIcon(false,40,178,true);
        drawCursorIcon(true,200,178,true);

        // Confirming a category opens its slot panel with navigateMenu(0). Confirming the extra
        // last entry resets selectedCategory and takes navigateMenu(1).
        if (handleDpad(menuDepth,partIconFrames.length+1,13,14,true))
        {
            if (cursors[menuDepth]!=partIconFrames.length)
            {
                selectedCategory=cursors[menuDepth];
                navigateMenu(0);
            }
            else
            {
                selectedCategory=0;
                navigateMenu(1);
            }
        }

        // When neither key 13 nor key 5 is pressed, a press of key 14 or key 7 slides the icons
        // from the right. Otherwise a left slide is started.
        if (keyStates[13]>=0 && keyStates[5]>=0)
        {
            if (keyStates[14]<0||keyStates[7]<0)
            {
                slideOffset=30;

                if (cursors[menuDepth]!=partIconFrames.length)
                {
                    int f1;
                    // f2 is the category just left, one step back modulo 9. For example, cursor 0
                    // gives 8.
                    int f2=(cursors[menuDepth]+9-1)%9;

                    // Ships with a negative turret column have no slot 1, so a cursor landing on 1
                    // is pushed on to 2.
                    if (carData[carId][5]<0 && cursors[menuDepth]==1)
                    {
                        cursors[menuDepth]=(cursors[menuDepth]+1)%9;
                    }

                    f1=cursors[menuDepth];
                    // Both the new and the previous category lose any previewed option, going back
                    // to the equipped one.
                    previewedOptions[f1]=chosenIndexes[carId][f1];
                    previewedOptions[f2]=chosenIndexes[carId][f2];
                }
            }
        }
        else
        {
            slideOffset=-30;

            if (cursors[menuDepth]!=partIconFrames.length)
            {
                int f1;
                // f4 is the category just left, one step forward modulo 9. For example, cursor 8
                // gives 0.
                int f4=(cursors[menuDepth]+1)%9;

                if (carData[carId][5]<0 && cursors[menuDepth]==1)
                {
                    cursors[menuDepth]=(cursors[menuDepth]+9-1)%9;
                }

                f1=cursors[menuDepth];

                previewedOptions[f1]=chosenIndexes[carId][f1];
                previewedOptions[f4]=chosenIndexes[carId][f4];
            }
        }

        // The slide eases by 12 per frame and is clamped at 0. For example, 30 goes to 18, then 6,
        // then 0.
        if (slideOffset>0)
        {
            slideOffset-=12;

            if (slideOffset<0)
            {
                slideOffset=0;
            }
        }
        else
            if (slideOffset<0)
            {
                slideOffset+=12;
                if (slideOffset>0)
                {
                    slideOffset=0;
                }
            }

        if (keyStates[19]<0)
        {
            popMenu();
        }
    }

    /**
     * Draws the shared build panel for the given slot. It paints the stat header when the screen
     * opens or on request, repaints the car preview in state 30, and draws the five-icon carousel
     * and slot captions. In state 30 it can leave the offscreen buffer open for drawPartOptions.
     */
    private static void drawTuningPanel(int slot)
    {
        byte carId=stateBytes[0];

        if (menuFlagB || refreshBuild)
        {
            beginOffscreen();
            slideOffset=0;

            drawResultPanel(screenGraphics,MathUtil.getText(180),14,11,160,MathUtil.getText(2),MathUtil.getText(1),false,true);

            screenGraphics.setColor(0);
            screenGraphics.fillRect(0,35,240,125);

            sprites[33].drawFrame(screenGraphics,1,120,35,0);
            int frame=carData[carId][4];
            sprites[49].drawFrame(screenGraphics,frame,45,50,0);

            short[] ok=carBaseStats[stateBytes[0]];

            calcStatTotals(maxValues, previewedOptions);
            calcStatTotals(currentValues,chosenIndexes[stateBytes[0]]);

            int yp=105;
            int yo=0;

            if (isNativeTextMode())
            {
                yo=getFontHeight(0)>>2;
                yp=105-yo;
            }

            for (int i=0; i<4; i++)
            {
                int f1=0;

                hudSprites[1].setPalette(1);

                String str=LevelData.statNames[i];
                drawTextLineAt(str,1,95,yp,24,false);
                sprites[34].drawFrame(screenGraphics,21,97,yp+yo,0);

                // Stat bars and values are drawn only in state 29. In other states just the names
                // and empty bar frames are painted.
                if (gameState==29)
                {
                    int i1 = applyModifier(ok[i], i+1, currentValues);
                    int i2 = applyModifier(ok[i], i+1, maxValues);

                    drawValueBar(i1, i2, i, 97, yp + yo);
                    if  (i==0)
                    {
                        int localize=33;

                        if (useMetric)
                        {
                            localize=32;
                        }

                        if (!useMetric)
                        {
                            f1=(i2*1000)/1609;
                        }
                        else
                        {
                            f1=i2;
                        }

                        String s11=new StringBuffer().append(f1).append(" ").append(MathUtil.getText(localize)).toString();

                        drawTextLineAt(s11,1,169,yp,20,false);

                        if (i1!=i2)
                        {
                            int f3;

                            if (i1<i2)
                            {
                                f3=4;
                            }
                            else
                            {
                                f3=3;
                            }

                            hudSprites[1].setPalette(f3);
                            drawTextLineAt(new StringBuffer().append(f1).append("").toString(),1,169,yp,20,false);
                        }
                    }
                    else if (i==2)
                    {
                        String s9=new StringBuffer().append(i2/10).append(".").append(i2%10).toString();

                        drawTextLineAt(new StringBuffer().append(s9).append(" ").append(MathUtil.getText(i+33)).toString(),1,169,yp,20,false);

                        if (i1!=i2)
                        {
                            int f3=3;

                            if (i1<i2)
                            {
                                f3=3;
                            }
                            else
                            {
                                f3=4;
                            }

                            hudSprites[1].setPalette(f3);
                            drawTextLineAt(s9,1,169,yp,20,false);
                        }
                    }
                    else
                    {
                        drawTextLineAt(new StringBuffer().append(i2).append(" ").append(MathUtil.getText(i+33)).toString(),1,169,yp,20,false);

                        if (i1!=i2)
                        {
                            int f3;

                            if (i1<i2)
                            {
                                f3=4;
                            }
                            else
                            {
                                f3=3;
                            }

                            hudSprites[1].setPalette(f3);
                            drawTextLineAt(new StringBuffer().append(i2).append("").toString(),1,169,yp,20,false);
                        }
                    }
                }

                yp+=14;
            }

            endOffscreen();
        }

        // The hull and turret are painted from previewedOptions, so browsing a
        // slot shows the candidate part on the ship.
        if ((cursorChanged[menuDepth] && gameState==30) || menuFlagB)
        {
            beginOffscreen();
            int img=carData[carId][2];
            sprites[img].setPalette(previewedOptions[0]);
            sprites[img].drawFrame(screenGraphics,0,140,93,0);

            if (carData[carId][5]>0)
            {
                int yo=sprites[img].getOffsetY(0,0);
                int xo=sprites[img].getOffsetX(0,0);
                sprites[9].setPalette(previewedOptions[1]);

                sprites[9].drawFrame(screenGraphics,carData[carId][5],xo+140,yo+93,0);
            }

            endOffscreen();
        }

        // In state 30 with a repaint due, the buffer is opened again and left open, so the
        // caller's list is drawn into it. Otherwise the buffer is blitted.
        if (gameState==30 && (cursorChanged[menuDepth] || menuFlagB))
        {
            beginOffscreen();
        }
        else
        {
            drawBackground();
        }

        // State 30 skips the carousel unless the screen just opened or a refresh was requested,
        // because it stays frozen behind the slot panel.
        if (gameState!=30 || menuFlagB || refreshBuild)
        {
            int nI = partIconFrames.length + 1;
            int x=60+slideOffset;
            int f1 = slot;

            // five visible icons; slot 1 is skipped for ships without it
            for (int i=slot; i<(f1+5); i++)
            {
                int f2 = (nI + i) % nI;

                if (carData[carId][5]<0 && f2==1)
                {
                    f1++;
                }
                else
                {
                    if (f2==nI-1)
                    {
                        sprites[50].setPalette(0);
                        sprites[50].drawFrame(screenGraphics,18,x,167,0);
                    }
                    else
                    {
                        int efID=partIconFrames[f2];

                        // Only the centred slot uses frame 0, and only once the slide has settled.
                        if (slot==f2 && slideOffset==0)
                        {
                            sprites[50].setPalette(0);
                        }
                        else
                        {
                            sprites[50].setPalette(1);
                        }
                        sprites[50].drawFrame(screenGraphics,efID,x,167,0);

                        // Categories from 2 up blink a marker when any of their options is
                        // purchasable, and only in state 29.
                        if (f2>1)
                        {
                            for (int j=1; j<partOptionStates[f2].length; j++)
                            {
                                if (partOptionStates[f2][j]==1 && ((frameCounter%10)<5) && gameState==29)
                                {
                                    sprites[34].drawFrame(screenGraphics,24,x+2,164,0);
                                    break;
                                }
                            }
                        }
                    }
                    x+=30;
                }
            }

            // Sprite 30 is clipped at y 360 and the clip is then restored to the full screen.
            screenGraphics.setClip(0,0,240,360);
            sprites[30].setPalette(0);
            sprites[30].drawFrame(screenGraphics,0,173,400,0);
            screenGraphics.setClip(0,0,240,400);

            hudSprites[2].setPalette(1);

            if (slot!=(nI-1))
            {
                int textLine;
                textLine=partNameIds[slot];
                drawTextLine(MathUtil.getText(textLine),2,8,210,20);

                // Slots other than 0 also show the equipped option's label, followed by its number
                // when the option is above 0.
                if (slot!=0)
                {
                    hudSprites[1].setPalette(0);
                    drawTextLineAt(MathUtil.getText(optionLabelKeys[slot][chosenIndexes[carId][slot]]),1,8,340,20,false);

                    if (chosenIndexes[carId][slot]>0)
                    {
                        drawTextLineAt(new StringBuffer().append(" ").append(chosenIndexes[carId][slot]).toString(),1,8+getLastTextWidth(),340,20,false);
                    }
                }
            }
            else
            {
                drawTextPlain(186,2,8,210,20);
            }
        }
        // A refresh request lasts for one frame only.
        refreshBuild=false;

        if (gameState==29)
        {
            cursorChanged[menuDepth]=false;
        }
    }

    /**
     * Draws one slanted stat bar 64 pixels wide starting at x 97. The overlap of the two values is
     * drawn in white-grey, and the gap between them in green or red depending on direction. The
     * full scale is the ship's base stat raised by its bonus percentage.
     */
    private static void drawValueBar(int p1, int p2, int p3, int fromX, int fromY)
    {
        short[] ok;
        ok=carBaseStats[stateBytes[0]];

        // stat maximum including the bonus percentage of its upgrade level
        int f1 = ok[p3] * (100 + bonusPercents[p3+1] * statWeights[p3+1]) / 100;

        int width1;
        int width2;
        int cc;

        // width1 is always the smaller fill and width2 the larger. The colour shows which of the
        // two values is larger, and the colours are reversed for stat 2.
        if (p1<p2)
        {
            width1=(p1*64)/f1;
            width2=(p2*64)/f1;
            if (p3==2)
            {
                cc=0xff0000;
            }
            else
            {
                cc=0xc800;
            }
        }
        else
        {
            width1=(p2*64)/f1;
            width2=(p1*64)/f1;
            if (p3==2)
            {
                cc=0xc800;
            }
            else
            {
                cc=0xff0000;
            }
        }

        int x1=width1+97;
        int x2=width2+97;

        // Five rows, each shifted one pixel further left as they go down, give the bar its slant.
        // The lighter part runs from the larger fill to the bar end at 161.
        for (int a1=1; a1<6; a1++)
        {
            int ay=6-a1;

            if (x2<161)
            {
                screenGraphics.setColor(0xf0f0f0);
                screenGraphics.drawLine(((x2)+ay),(fromY+a1),(ay+161),(fromY+a1));
            }

            if (width1<width2)
            {
                screenGraphics.setColor(cc);
                screenGraphics.drawLine((x1+ay),(fromY+a1),(x2+ay),(fromY+a1));
            }
        }
    }

    /**
     * Shows the missions of group stateBytes[1] as pages and lets the player pick an unlocked one.
     * Mission 4 needs the group's required car, and a dialog naming that car is shown otherwise.
     */
    private static void updateEventSelect()
    {
        if (menuFlagB)
        {
            // Returning from state 33 puts the cursor back on mission 4.
            if (previousState==33)
            {
                cursors[menuDepth]=4;
            }
            else
            {
                cursors[menuDepth]=0;
            }
        }

        drawDetailScreen(cursors[menuDepth]);

        drawCursorIcon(false,37,112,true);
        drawCursorIcon(true,203,112,true);

        byte course=stateBytes[1];
        int requiredCar=requiredCars[course];

        if (dialogOpen)
        {
            short depth=hudSprites[1].metrics[2];
            drawDialog(MathUtil.getText(17), 1, 70, 200, 150);

            hudSprites[1].setPalette(1);

            // The second line is placed three line spacings below the first block, and the car
            // name one spacing below it, in frame 3.
            int y1=drawTextBlock(wrapText(MathUtil.getText(23),1,200),1,120,110,17);
            drawTextBlock(wrapText(MathUtil.getText(24),1,200),1,120,y1+110+depth*3,17);

            int y2=y1+110+depth;
            hudSprites[1].setPalette(3);

            String s25=wrapText(MathUtil.getText(carData[requiredCar][3]),1,200);
            drawTextLine(s25,1,120,y2,17);

            return;
        }

        // Only missions with a non-zero state accept confirmation.
        if (handleDpad(menuDepth,eventTable[stateBytes[1]].length,13,14,true) && eventResults[stateBytes[1]][cursors[menuDepth]]!=0)
        {
            if (stateBytes[0]!=requiredCar && cursors[menuDepth]==4)
            {
                dialogOpen=true;
                dialogChoice=1;
            }
            else
            {
                stateBytes[2]=(byte)cursors[menuDepth];
                // Missions whose first eventTable entry is 5 take navigateMenu(1) and all others
                // take navigateMenu(0). The chosen mission is marked with state 2 before leaving.
                if (eventTable[stateBytes[1]][cursors[menuDepth]][0]==5)
                {
                    navigateMenu(1);
                }
                else
                {
                    navigateMenu(0);
                }
                eventResults[stateBytes[1]][stateBytes[2]]=2;
            }
        }

        if (keyStates[19]<0)
        {
            popMenu();
        }
    }

    /**
     * Pages through buildings and shows either a locked silhouette with its requirement or the
     * unlocked building and its description. Confirming an unlocked building selects it as the
     * career hub's backdrop.
     */
    private static void drawBuildingSelect()
    {
        if (menuFlagB || cursorChanged[menuDepth])
        {
            // The cursor opens on the building already chosen, or on the first building when none
            // is chosen.
            if (menuFlagB)
            {
                if (stateBytes[4]<0)
                {
                    cursors[menuDepth]=0;
                }
                else
                {
                    cursors[menuDepth]=stateBytes[4];
                }
            }

            beginOffscreen();
            sprites[33].getFrameWidth(0);

            screenGraphics.setColor(0x00000000);
            screenGraphics.fillRect(0,120,240,290);

            sprites[33].drawFrame(screenGraphics,0,120,110,0);

            int col = LevelData.buildings[cursors[menuDepth]][1];

            int fx=100-(sprites[col].getFrameWidth(0)>>1);
            sprites[col].setPalette(0);

            // Locked buildings use sprite frame 1 and get no confirm label in the panel.
            if (buildingStates[cursors[menuDepth]]==0)
            {
                sprites[col].setPalette(1);
            }

            setClipRect(0,0,240,359);

            sprites[col].drawFrame(screenGraphics,0,fx,330,0);

            setClipRect(0,0,240,400);

            drawResultPanel(screenGraphics, MathUtil.getText(179), 12, -1, 110, MathUtil.getText(2), buildingStates[cursors[menuDepth]]==0?null:MathUtil.getText(1), true, true);

            hudSprites[2].setPalette(1);
            drawTextPlain(LevelData.buildings[cursors[menuDepth]][0],2,120,112,17);
            hudSprites[2].setPalette(2);

            String str;

            if (buildingStates[cursors[menuDepth]]==0)
            {
                str=wrapText(new StringBuffer().append(MathUtil.getText(267)).append(LevelData.buildings[cursors[menuDepth]][3]).toString(),2,236);
            }
            else
            {
                int rk=LevelData.buildings[cursors[menuDepth]][2];
                str=wrapText(MathUtil.getText(rk),2,236);
            }

            drawTextBlock(str,2,120,70,3);

            cursorChanged[menuDepth]=false;
            endOffscreen();
        }

        drawBackground();

        drawCursorIcon(false,37,112,true);
        drawCursorIcon(true,203,112,true);

        if (handleDpad(menuDepth,LevelData.buildings.length,13,14,true))
        {
            int buildId = cursors[menuDepth];

            // Locked buildings ignore confirmation. An unlocked one is stored in stateBytes[4],
            // its "new" state is cleared to 2, the game is saved and the menu closes.
            if (buildingStates[buildId]!=0)
            {
                stateBytes[4]=(byte)buildId;
                buildingStates[buildId]=2;
                saveGame();
                popMenu();
            }

        }

        if (keyStates[19]<0)
        {
            popMenu();
        }
    }



    /*
     * Drives several menu screens of a game canvas from shared static state: a shop with item purchase
     * and colour choice, an image viewer, a scrolling level list with a cheat toggle, an upgrade-cost
     * picker and an item detail view. Each screen method runs once per frame. It rebuilds a cached
     * layer between beginOffscreen and endOffscreen only on menuFlagB or when a cursorChanged flag is
     * set. It then calls drawBackground and draws the live parts on top. Cursor positions live in
     * cursors, indexed from menuDepth, with matching dirty flags in cursorChanged. Selections
     * that must persist go into stateBytes, flags, grid and chosenIndexes, followed by saveGame.
     * Screens are left through navigateMenu or popMenu.
     */

	static int menuCode;
	static boolean optionFlag;
	static int scrollValue;
	static int stageValue;
	/**
	 * Position reached in specialIds so far.
	 */
	private static int cheatIndex;
    /**
     * When set, keys 10 and 8 end the race at once with a chosen placing per mode.
     */
    private static boolean cheatActive;
	private static int[] activeMenuIds;

	/**
	 * Runs one frame of the shop. The per-item flags value chooses the mode: 0 shows an unlock
	 * hint, 1 shows a price and opens a buy dialog on select, and 2 lets the player pick a colour
	 * from carPaintColors, stored in chosenIndexes. The cached panel is rebuilt on entry, after an
	 * item move, or after a purchase sets refreshBuild.
	 */
	private static void drawShopItems() {
		int length = carData.length;
		int cur = cursors[menuDepth];
		if(menuFlagB || cursorChanged[menuDepth] || refreshBuild) {
			if(refreshBuild) {
				refreshBuild = false;
			}
			if(menuFlagB) {
				// On entry the item cursor starts on the committed item from stateBytes[0], and
				// the colour cursor starts on that item's saved choice.
				cursors[menuDepth] = stateBytes[0];
				cursors[menuDepth + 1] = chosenIndexes[cursors[menuDepth]][0];
				slideOffset = 0;
				cur = cursors[menuDepth];
			}

			// Locked items load with the full option count as the colour index; any other item
			// uses the colour cursor.
			int listLen = carPaintColors[cur].length;
			if(carOwned[cursors[menuDepth]] != 0) {
				listLen = cursors[menuDepth + 1];
			}
			loadLevelData(cur, listLen);
			beginOffscreen();
			screenGraphics.setColor('\0');
			screenGraphics.fillRect(0, 120, 240, 240);
			sprites[33].drawFrame(screenGraphics, 0, 120, 120, 0);
			screenGraphics.setColor(7893088);
			drawResultPanel(screenGraphics,
				MathUtil.getText(176), 6, -1, 120, MathUtil.getText(2), carOwned[cur] == 0 ? null : MathUtil.getText(1), true, true);
			short[] stats = carBaseStats[cursors[menuDepth]];
			hudSprites[1].setPalette(1);

			if(carOwned[cur] == 0) {
				drawUtf8Text(MathUtil.getTextBytes(21), 1, 150, 50, 17);
				drawUtf8Text(wrapBytes(MathUtil.getTextBytes(22), 1, 160), 1, 150, 80, 17);
				// The hint label comes from the courseTable row whose requiredCars entry plus one
				// equals this item, falling back to row 0 when none matches.
				int label = courseTable[0][1];
				for(int idx = 0; idx < requiredCars.length; ++idx) {
					if(requiredCars[idx] + 1 == cur) {
						label = courseTable[idx][1];
						break;
					}
				}
				hudSprites[1].setPalette(3);
				drawTextPlain(label, 1, 150, 65, 17);
			} else {
				int rowY = 44;
				for(int row = 0; row < 4; ++row) {
					drawTextLineAt(new StringBuffer().append(MathUtil.getText(UiConstants.badgeIds[row])).append(":").toString(), 1, 160, rowY, 24, false);
					short statValue = stats[row];
					if(row == 0) {
						int unitId = useMetric ? 32 : 33;
						int shown;
						if(!useMetric) {
							// Non-metric display scales by 153/250 with integer division, so a
							// stored 100 shows as 61.
							shown = statValue * 153 / 250;
						} else {
							shown = statValue;
						}
						drawTextLineAt(new StringBuffer().append(shown)
							.append(" ").append(MathUtil.getText(unitId)).toString(), 1, 170, rowY, 20, false);
					} else if(row == 2) {
						// This stat is stored in tenths, so 125 prints as 12.5.
						String formatted = new StringBuffer().append(statValue / 10).append(".").append(statValue % 10).toString();
						drawTextLineAt(new StringBuffer().append(formatted)
							.append(" ").append(MathUtil.getText(row + 33)).toString(), 1, 170, rowY, 20, false);
					} else {
						drawTextLineAt(new StringBuffer().append(statValue)
							.append(" ").append(MathUtil.getText(row + 33)).toString(), 1, 170, rowY, 20, false);
					}
					rowY += 15;
				}
			}
			sprites[49].drawFrame(screenGraphics, carData[cursors[menuDepth]][4], 38, 58, 0);

			// Cells are 7 pixels wide on a 10-pixel pitch, so the strip is length*10-3 wide; with
			// 5 items, startX is (240-47)>>1 = 96.
			int startX = (240 - (length * 10 - 3)) >> 1;
			for(int i = 0; i < length; ++i) {
				int color = 5211028;
				int cellX = startX;
				int cellY = 121;
				int cellSize = 7;
				// The committed item is checked before the cursor. Either one grows by one pixel
				// on each side into a 9-pixel cell.
				if(i == stateBytes[0]) {
					color = 16776960;
					cellX--;
					cellY--;
					cellSize += 2;
				} else if(i == cur) {
					color = 5560319;
					cellX--;
					cellY--;
					cellSize += 2;
				} else if(carOwned[i] == 0) {
					color = 6448486;
				}
				screenGraphics.setColor(color);
				screenGraphics.fillRect(cellX, cellY, cellSize, cellSize);
				startX += 10;
			}
			cursorChanged[menuDepth] = false;
			endOffscreen();
		}
		// The colour flag is cleared every frame, even without a rebuild, so a colour change is
		// acted on only in the frame it happens.
		cursorChanged[menuDepth + 1] = false;
		drawBackground();
		drawCursorIcon(false, 37, 122, !dialogOpen);
		drawCursorIcon(true, 203, 122, !dialogOpen);
		int itemIdx = cursors[menuDepth];
		int spriteIdx = carData[itemIdx][2];
		int listLen = carPaintColors[itemIdx].length;
		if(carOwned[itemIdx] != 0) {
			listLen = cursors[menuDepth + 1];
		}
		sprites[spriteIdx].setPalette(listLen);
		sprites[spriteIdx].drawFrame(screenGraphics, 0, 120, 255, 0);
		hudSprites[2].setPalette(1);
		drawUtf8Text(wrapBytes(MathUtil.getTextBytes(carData[cursors[menuDepth]][3]), 2, 240), 2, 120, 145, 17);
		// Eases slideOffset 4 pixels toward zero, clamping so it never overshoots.
		if(slideOffset < 0) {
			if((slideOffset += 4) > 0) {
				slideOffset = 0;
			}
		} else if(slideOffset > 0) {
			if((slideOffset -= 4) < 0) {
				slideOffset = 0;
			}
		}

		slideOffset = 0;
		if(slideOffset == 0) {
			if(carOwned[cursors[menuDepth]] == 0) {
				hudSprites[2].setPalette(1);
				drawTextLine(MathUtil.getText(236), 2, 120, 286, 17);
			} else if(carOwned[cursors[menuDepth]] == 1) {
				// The prompt blinks, visible 10 of every 15 frames.
				if(frameCounter % 15 < 10) {
					hudSprites[1].setPalette(1);
					drawTextPlain(332, 1, 120, 286, 17);
				}

				hudSprites[2].setPalette(2);
				drawTextLine(new StringBuffer().append(carData[cursors[menuDepth]][7]).append(" $").toString(), 2, 120, 170, 17);
			} else {
				int rowY = 160;
				// Colour swatches stack 35 pixels apart from y 160. The chosen one gets a 24-pixel
				// frame behind its 20-pixel square.
				for(int k = 0; k < carPaintColors[cursors[menuDepth]].length; ++k) {
					if(k == cursors[menuDepth + 1]) {
						screenGraphics.setColor(5560319);
						screenGraphics.fillRect(198, rowY - 2, 24, 24);
					}

					screenGraphics.setColor(carPaintColors[cursors[menuDepth]][k]);
					screenGraphics.fillRect(200, rowY, 20, 20);
					rowY += 35;
				}
			}
		}
		if(dialogOpen) {
			int slot = cursors[menuDepth];
			int price = carData[slot][7];
			String label = MathUtil.getText(20);
			int costFlag = 0;
			// When cash is below the price, a wrapped message replaces the prompt and costFlag 1
			// goes to drawDialog.
			if(playerCash < price) {
				label = wrapText(MathUtil.getText(25), 1, 180);
				costFlag = 1;
			}
			int choice;
			// A result of 1 completes the purchase. The item becomes flag 2, the price moves from
			// cash to moneySpent, the game is saved, and refreshBuild forces a panel rebuild next
			// frame.
			if((choice = drawDialog(label, costFlag, 80, 180, 100)) == 1) {
				try {
					carOwned[slot] = 2;
					playerCash -= price;
					moneySpent += price;
					saveGame();
					refreshBuild = true;
				} catch(Exception ignored) {
				}
			}
			if(playerCash >= price) {
				hudSprites[1].setPalette(3);
				drawTextLineAt(formatNumber(price), 1, 120, 105, 17, false);
			}
		} else {
			// When handleDpad reports a selection on a non-locked item, a flag-1 item opens the
			// buy dialog. An owned item commits item and colour into stateBytes and chosenIndexes,
			// saves, and leaves through navigateMenu.
			if(handleDpad(menuDepth, carData.length, 13, 14, true) && carOwned[cursors[menuDepth]] != 0) {
				if(carOwned[cursors[menuDepth]] == 1) {
					dialogOpen = true;
					dialogChoice = 1;
				} else {
					stateBytes[0] = (byte)cursors[menuDepth];
					chosenIndexes[cursors[menuDepth]][0] = (byte)cursors[menuDepth + 1];
					saveGame();
					navigateMenu(0);
				}
			} else if(slideOffset == 0
				&& carOwned[cursors[menuDepth]] == 2
				&& handleDpad(menuDepth + 1, carPaintColors[cursors[menuDepth]].length, 11, 12, true)) {
				chosenIndexes[cursors[menuDepth]][0] = (byte)cursors[menuDepth + 1];
				saveGame();
			}

			// Moving to another item resets the colour cursor to that item's saved choice.
			if(cursorChanged[menuDepth]) {
				slideOffset = 116;
				cursors[menuDepth + 1] = chosenIndexes[cursors[menuDepth]][0];
			}

			// Any move frees the sprites of the item read at the start of the frame. A colour move
			// reloads at once, while an item move is reloaded by the rebuild next frame, because
			// cursorChanged stays set until then.
			if(cursorChanged[menuDepth] || cursorChanged[menuDepth + 1]) {
				unloadSprites(cur);
				if(cursorChanged[menuDepth + 1]) {
					loadLevelData(cur, cursors[menuDepth + 1]);
				}
			}

			// A negative state at key index 19 frees the item's sprites and leaves the screen.
			if(keyStates[19] < 0) {
				unloadSprites(cur);
				popMenu();
			}

		}
	}

	/**
	 * Shows one courseTable entry with a preview Image decoded from logoFrames. The cached panel is
	 * rebuilt on entry or when the second cursorChanged slot is set. Entries are unlocked when
	 * their grid column 0 is non-zero.
	 */
	private static void drawCourseSelect() {
		if(menuFlagB || cursorChanged[menuDepth + 1]) {
			if(menuFlagB) {
				cursorChanged[menuDepth] = true;
				// With previousState 26 the viewer opens on the stored selection in stateBytes[1];
				// otherwise it opens on entry 0.
				if(previousState == 26) {
					cursors[menuDepth] = stateBytes[1];
				} else {
					cursors[menuDepth] = 0;
				}

				logoImage = Image.createImage(logoFrames[cursors[menuDepth]], 0, logoFrames[cursors[menuDepth]].length);
			}

			beginOffscreen();
			drawResultPanel(screenGraphics, MathUtil.getText(175), 5, 11, 145,
				MathUtil.getText(2), eventResults[cursors[menuDepth]][0] == 0 ? null : MathUtil.getText(1), true, true);
			sprites[34].drawFrame(screenGraphics, 7, 120, 40, 0);
			hudSprites[2].setPalette(1);
			drawTextPlain(courseTable[cursors[menuDepth]][1], 2, 120, 147, 17);
			sprites[35].drawFrame(screenGraphics, courseTable[cursors[menuDepth]][4], 55, 201, 0);
			hudSprites[1].setPalette(0);
			drawTextLine(MathUtil.getText(207), 1, 90, 230, 24);
			hudSprites[1].setPalette(2);
			drawTextPlain(courseTable[cursors[menuDepth]][3], 1, 90, 246, 24);
			screenGraphics.drawImage(logoImage, 102, 200, 0);
			// Locked entries get a covering badge plus a line with the level found from the
			// entry's first eventLevels value.
			if(eventResults[cursors[menuDepth]][0] == 0) {
				screenGraphics.setColor(0);
				screenGraphics.fillRect(209, 249, sprites[34].getFrameWidth(20) + 6, sprites[34].getFrameHeight(20) + 2);
				sprites[34].drawFrame(screenGraphics, 20, 212, 250, 0);
				hudSprites[0].setPalette(0);
				hudSprites[1].setPalette(0);
				drawTextLineAt(new StringBuffer().append(MathUtil.getText(267)).append(findLevelForExp(eventLevels[cursors[menuDepth]][0])).toString(), 1, 120, 300, 17, false);
			}

			endOffscreen();
			cursorChanged[menuDepth + 1] = false;
		}

		// A new selection restarts the intro animation at frame 0.
		if(cursorChanged[menuDepth]) {
			descScroll = 0;
		}

		cursorChanged[menuDepth] = false;
		drawBackground();
		drawCursorIcon(false, 37, 147, true);
		drawCursorIcon(true, 203, 147, true);

		for(int idx = 0; idx < courseCount; ++idx) {
			if(idx != cursors[menuDepth]) {
				int cx = 120 + sprites[34].getOffsetX(7, idx);
				int cy = 40 + sprites[34].getOffsetY(7, idx);
				int hasFlag = 0;
				// Other entries animate when any of their grid values is 1, draw a still frame
				// when only unlocked, and draw nothing when locked.
				for(int k = 0; k < eventResults[idx].length; ++k) {
					if(eventResults[idx][k] == 1) {
						hasFlag = 1;
						break;
					}
				}

				if(hasFlag != 0) {
					int frames = sprites[34].getFrameCount(1);
					sprites[34].draw(screenGraphics, 1, animTick % frames, cx, cy, 0);
				} else if(eventResults[idx][0] != 0) {
					sprites[34].drawFrame(screenGraphics, 33, cx, cy, 0);
				}
			}
		}

		// descScroll is the intro frame of sprite 46. It advances once per frame and holds on the
		// last frame; input is ignored until it reaches 2.
		int cur = 0 + cursors[menuDepth];
		int total = sprites[46].getFrameCount(cur);
		int drawFlag = eventResults[cursors[menuDepth]][0] == 0 ? 1 : 0;
		sprites[46].setPalette(drawFlag);
		sprites[46].draw(screenGraphics, cur, descScroll, 120, 40, 0);
		if(descScroll < total - 1) {
			descScroll++;
		}

		if(descScroll >= 2) {
			// A selection is accepted only for unlocked entries, storing the index in
			// stateBytes[1].
			if(handleDpad(menuDepth, courseTable.length, 13, 14, true) && eventResults[cursors[menuDepth]][0] != 0) {
				stateBytes[1] = (byte)cursors[menuDepth];
				navigateMenu(0);
			}

			// Any of the four move keys releases the old preview, decodes the one under the new
			// cursor, requests System.gc, and marks the panel for a rebuild next frame.
			if(keyStates[13] < 0 || keyStates[5] < 0 || keyStates[14] < 0 || keyStates[7] < 0) {
				cursorChanged[menuDepth + 1] = true;
				logoImage = null;
				logoImage = Image.createImage(logoFrames[cursors[menuDepth]], 0, logoFrames[cursors[menuDepth]].length);
				System.gc();
			}
		}

		if(keyStates[19] < 0) {
			popMenu();
		}

	}

	/**
	 * Draws activeMenuIds as a scrolling window of at most 9 rows, 32 pixels apart, starting at
	 * menuListTop. The limited version hides the entries with ids 165 and 166, shortens the list by
	 * two and starts it 32 pixels lower. Confirming maps the visible row back to its full-list
	 * index before calling navigateMenu.
	 */
	private static void drawMainMenu() {
		int top = 100;
		int length = activeMenuIds.length;
		if(!wcgMode) {
			length -= 2;
			top += 32;
		}

		// cheat code entry: each matching key advances, any other key resets
		if(keyStates[specialIds[cheatIndex]] < 0) {
			++cheatIndex;
		} else if(wasAnyKeyReleased()) {
			cheatIndex = 0;
		}

		// Completing the sequence toggles cheat mode, so entering it again turns it off.
		if(cheatIndex == specialIds.length) {
			cheatIndex = 0;
			cheatActive = !cheatActive;
		}

		// While cheat mode is on, each press at key index 4 sets cash and raises every 0 to 1 in
		// flags from index 1, buildingStates, grid and partOptionStates from column 1. Values above 0
		// are left as they are.
		if(cheatActive && keyStates[4] < 0) {
			playerCash = 99999999;
			fullRedraw = true;

			int k;
			for(k = 1; k < carOwned.length; ++k) {
				if(carOwned[k] == 0) {
					carOwned[k] = 1;
				}
			}

			for(k = 0; k < buildingStates.length; ++k) {
				if(buildingStates[k] == 0) {
					buildingStates[k] = 1;
				}
			}

			for(k = 0; k < eventResults.length; ++k) {
				for(int m = 0; m < eventResults[k].length; ++m) {
					if(eventResults[k][m] == 0) {
						eventResults[k][m] = 1;
					}
				}
			}

			for(k = 0; k < partOptionStates.length; ++k) {
				for(int m = 1; m < partOptionStates[k].length; ++m) {
					if(partOptionStates[k][m] == 0) {
						partOptionStates[k][m] = 1;
					}
				}
			}
		}

		if(menuFlagB) {
			quickRaceMode = false;
			menuListTop = 0;
			// The window holds at most 9 rows; a shorter list shows all of its rows.
			if(length > 9) {
				menuListRows = 9;
			} else {
				menuListRows = length;
			}
			resetInput(0);
			// The shift binds after the subtraction: row y is top plus 32 per row below the window
			// start.
			setCursor(60, top + (cursors[0] - menuListTop << 5));
			stateStep = 0;
			beginOffscreen();
			setClipRect(0, 0, 240, 400);
			drawTitleScreen();
			setScrollRegion(0, menuListRows, 0, top - 16, 240, 32);

			if(!wcgMode) {
				hudSprites[2].setPalette(1);
				drawTextPlain(162, 2, 120, 90, 3);
			}
			cursorChanged[menuDepth] = false;
			endOffscreen();
		}
		setClipRect(0, 0, 240, 400);
		int cursorRowY = top + (cursors[0] - menuListTop << 5);
		cursorX = 60;
		cursorY = cursorRowY;
		drawBackground();
		int n = 0;
		int visIdx = menuListTop;
		while(n < menuListRows) {
			// A hidden entry steps n back, so the ++n below keeps the row slot free while visIdx
			// moves past it.
			if(!wcgMode && (activeMenuIds[visIdx] == 165 || activeMenuIds[visIdx] == 166)) {
				--n;
			} else {
				boolean selected = false;
				int rowTop = top + (n << 5);
				hudSprites[1].palette = 0;
				if(selected = n == cursors[0]) {
					hudSprites[1].palette = 1;
					int offX = (sprites[34].getFrameWidth(0) >> 1) - 120;
					sprites[34].drawFrame(screenGraphics, 0, offX + 60, rowTop - 8, 0);
				}
				MathUtil.pushClip(screenGraphics, null);
				MathUtil.clipRect(screenGraphics, 60, 0, 160, 400);
				int lvlEntry = activeMenuIds[visIdx];
				int lvlName = activeMenuIds[visIdx];
				int lvlCol = lvlEntry;
				int lvlWrapW = getScrollOffset(MathUtil.getText(lvlName), 1, 160, 0, selected);
				drawLocalizedLine(lvlCol, 1, 60 + lvlWrapW, rowTop, 6, false);
				MathUtil.popClip(screenGraphics, null);
			}
			++n;
			++visIdx;
		}
		drawCursorIcon(true, 18, cursorY - 2, true);
		if(handleDpad(0, length, 11, 12, true)) {
			cachedLines = null;
			int sel;
			if(!wcgMode) {
				// map the visible row back to its index in the full level list
				int[] lvlOrder = activeMenuIds;
				int pos = 0;
				int skipped = 0;
				// With activeMenuIds [a, 165, b] and cursor 1, pos walks 0, 1, 2 while skipped drops
				// back once at the hidden id. The loop ends at pos 3, so sel is 2.
				for(int target = cursors[0]; skipped <= target; ++skipped) {
					if(lvlOrder[pos] == 165 || lvlOrder[pos] == 166) {
						--skipped;
					}
					++pos;
				}

				sel = pos - 1;
			} else {
				sel = cursors[0];
			}
			navigateMenu(sel);
		}

		// Arrows above and below show that rows exist outside the window.
		if(menuListTop > 0) {
			sprites[48].drawFrame(screenGraphics, 6, 120, 100, 2);
		}

		if(menuListTop + menuListRows < length) {
			sprites[48].drawFrame(screenGraphics, 6, 120, 403, 0);
		}

		// Up keys scroll the window up when the cursor passes its top, and jump to the last page
		// when the cursor lands on the final entry. Down keys do the mirror image, returning to
		// the top when the cursor reaches 0.
		if(keyStates[11] < 0 || keyStates[3] < 0) {
			if(cursors[0] < menuListTop && menuListTop > 0) {
				--menuListTop;
			}

			if(cursors[0] == length - 1) {
				menuListTop = length - menuListRows;
			}
		} else if(keyStates[12] < 0 || keyStates[9] < 0) {
			if(cursors[0] >= menuListTop + menuListRows && menuListTop + menuListRows < length) {
				++menuListTop;
			}

			if(cursors[0] == 0) {
				menuListTop = 0;
			}
		}

		drawSoftKeys(null, MathUtil.getText(1), 5);

		if(cheatActive) {
			hudSprites[2].setPalette(0);
			drawTextLine("CHEAT MODE", 2, 60, 10, 18);
		}

	}

	/**
	 * Lets the player pick one LevelData.prizes entry for item stateBytes[1], column
	 * stateBytes[2]. The detail view is drawn into the cached layer below the cost row on first
	 * frame.
	 */
	private static void drawWagerSelect() {
		byte slot = stateBytes[1];
		byte col = stateBytes[2];

		if(menuFlagB) {
			if(menuFlagB) {
				cursors[menuDepth] = 0;
			}

			drawDetailScreen(col);
			sprites[34].drawFrame(screenGraphics, 3, 120, 110, 2);
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 110, 240, 120);
			screenGraphics.setColor(1585208);
			screenGraphics.fillTriangle(0, 110, 0, 230, 240, 230);
			sprites[34].drawFrame(screenGraphics, 3, 120, 230, 0);
			sprites[34].drawFrame(screenGraphics, 22, 120, 120, 0);
			int x = 24;

			// Unaffordable costs draw with palette 1. Entries sit 64 pixels apart from x 24,
			// matching the marker drawn at 64*cursor+24.
			for(int i = 0; i < LevelData.prizes.length; ++i) {
				if(playerCash < LevelData.prizes[i]) {
					sprites[47].setPalette(1);
				} else {
					sprites[47].setPalette(0);
				}
				sprites[47].drawFrame(screenGraphics, i, x, 143, 0);
				x += 64;
			}
			sprites[34].drawFrame(screenGraphics, 0, 25, 227, 0);
			drawSoftKeys(MathUtil.getText(2), MathUtil.getText(1), 5);
			endOffscreen();
			cursorChanged[menuDepth] = false;
		}
		drawBackground();
		hudSprites[1].setPalette(1);
		hudSprites[0].setPalette(1);
		drawTextLine(formatNumber(LevelData.prizes[cursors[menuDepth]]), 1, 120, 232, 17);
		sprites[34].drawFrame(screenGraphics, 23, 64 * cursors[menuDepth] + 24, 120, 0);
		drawCursorIcon(false, 37, 232, true);
		drawCursorIcon(true, 203, 232, true);
		// On selection the choice goes to stateBytes[3], a grid value of 1 becomes 2, and the
		// screen hands off through navigateMenu.
		if(handleDpad(0, LevelData.prizes.length, 13, 14, true)) {
			stateBytes[3] = (byte)cursors[menuDepth];
			playerCash = playerCash;
			if(eventResults[slot][col] == 1) {
				eventResults[slot][col] = 2;
			}

			navigateMenu(0);
		}

		// left/right only stop on entries the player can afford
		if((keyStates[13] < 0 || keyStates[5] < 0) && playerCash > LevelData.prizes[cursors[menuDepth]]) {
			// Stepping back wraps with (i + len - 1) % len: with 4 costs, from 0 it tries 3, 2, 1
			// and stops on the first affordable one. If none is affordable the loop returns to the
			// cursor and leaves it unchanged.
			for(int i = (cursors[menuDepth] + LevelData.prizes.length - 1) % LevelData.prizes.length; i != cursors[menuDepth]; i = (i + LevelData.prizes.length - 1) % LevelData.prizes.length) {
				if(playerCash >= LevelData.prizes[i]) {
					cursors[menuDepth] = i;
					cursorChanged[menuDepth] = true;
					break;
				}
			}
		} else if((keyStates[14] < 0 || keyStates[7] < 0) && playerCash > LevelData.prizes[cursors[menuDepth]]) {
			for(int i = (cursors[menuDepth] + 1) % LevelData.prizes.length; i != cursors[menuDepth]; i = (i + 1) % LevelData.prizes.length) {
				if(playerCash >= LevelData.prizes[i]) {
					cursors[menuDepth] = i;
					cursorChanged[menuDepth] = true;
					break;
				}
			}
		}

		if(keyStates[19] < 0) {
			popMenu();
		}

	}

	/**
	 * Shows the entries of item stateBytes[1] as a row of slots 48 pixels apart, with sel
	 * highlighted. For an unlocked sel it adds a rotating outline and value lines. For a locked
	 * sel, or in scene 33, it shows the level needed instead. In scene 33 the entry row is drawn
	 * into the offscreen layer rather than over the live background.
	 */
	private static void drawDetailScreen(int sel) {
		byte slot = stateBytes[1];

		if(menuFlagB || cursorChanged[menuDepth]) {
			beginOffscreen();
			drawResultPanel(screenGraphics, MathUtil.getText(177), 4, 11, 110, MathUtil.getText(2), eventResults[slot][sel] == 0 ? null : MathUtil.getText(1), true, true);
			sprites[34].drawFrame(screenGraphics, 8, 120, 45, 0);
			// A negative stateBytes[4] falls back to model 1.
			byte building = stateBytes[4] < 0 ? 1 : stateBytes[4];
			int spriteIdx = LevelData.buildings[building][1];
			sprites[spriteIdx].setPalette(0);
			// The model sprite is clipped at y 359, then the clip goes back to the full 240x400
			// screen.
			setClipRect(0, 0, 240, 359);
			sprites[spriteIdx].drawFrame(screenGraphics, 0, 0, 352, 0);
			setClipRect(0, 0, 240, 400);
			cursorChanged[menuDepth] = false;
			endOffscreen();
		}

		if(gameState == 33) {
			beginOffscreen();
		} else {
			drawBackground();
		}

		int xPos = 24;
		for(int j = 0; j < eventTable[slot].length; ++j) {
			int itemKind = eventTable[slot][j][0];
			if(eventResults[slot][j] == 0) {
				sprites[34].drawFrame(screenGraphics, 10, xPos, 45, 0);
			} else {
				int labelId = shopItems[itemKind][1];
				if(sel == j) {
					sprites[50].setPalette(0);
				} else {
					sprites[50].setPalette(1);
				}
				sprites[50].drawFrame(screenGraphics, labelId, xPos, 45, 0);
			}
			if(sel == j) {
				sprites[34].drawFrame(screenGraphics, 9, xPos, 45, 0);
			}
			// Entries with grid value 1 show a marker that blinks 5 of every 10 frames.
			if(eventResults[slot][j] == 1 && frameCounter % 10 < 5) {
				sprites[34].drawFrame(screenGraphics, 24, xPos, 85, 0);
			}
			xPos += 48;
		}

		int itemType = eventTable[slot][sel][0];
		int itemLabel = eventResults[slot][sel] == 0 ? 236 : shopItems[itemType][0];
		hudSprites[2].setPalette(1);
		drawTextPlain(itemLabel, 2, 120, 112, 17);

		if(eventResults[slot][sel] != 0 && gameState != 33) {
			if(inputEnabled) {
				// rotating outline projected with a simple perspective divide
				int px = 0;
				int py = 0;
				byte[] shape = trackOutlines[stateBytes[1]][cursors[menuDepth]];
				for(int i = 0; i <= 32; ++i) {
					// Angles use a 2048-step table and points are 64 steps apart, so 32 points
					// make one turn. Point 32 reuses shape[0] to close the loop, and the shape
					// turns by one point spacing every 128 units of gameTime.
					int angle = (int)(gameTime >> 7) + i << 6;
					int idx = i & 31;
					// Fixed point with 12 fraction bits: the low 5 bits of a shape byte give
					// radius n/12 and the bits above give height ((b>>5)-1)/8. For example, low
					// bits 24 give radius 8192, which is 2.0.
					int radius = ((shape[idx] & 31) << 12) / 12;
					int height = ((shape[idx] >> 5) - 1 << 12) >> 3;
					int cosV = (radius * MathUtil.sinTable[angle & 2047]) >> 12;
					// The second lookup is offset by 512, a quarter of the table.
					int sinV = (radius * MathUtil.sinTable[512 - angle & 2047]) >> 12;
					int depth = height + (sinV >> 2);
					// Perspective divide: scale is 2^26 / (sinV + 8.0), so sinV 0 gives 2048 and
					// larger sinV shrinks the point. With scale 2048, a cosV of 8192 lands 32
					// pixels right of x 160.
					int scale = 67108864 / (sinV + 32768);
					int nx = 160 + ((scale * cosV << 5) >> 12 >> 12);
					int ny = 175 - ((scale * depth << 5) >> 12 >> 12);
					if(i > 0) {
						// Shade runs from 2048 to 4096, half to full, as scale squared grows.
						// Scale 2048 gives a clamped term of 2048 and a shade of 3072, which
						// scales 251, 210 and 45 by 3/4 for the three colour bytes.
						int shade = 2048 + ((Math.min(Math.max((scale * scale << 1) >> 12, 0), 4096) << 11) >> 12);
						screenGraphics.setColor((shade * 251 >> 12 << 16) + (shade * 210 >> 12 << 8) + (shade * 45 >> 12));
						// Three offset lines give each segment a thickness of 2 pixels.
						screenGraphics.drawLine(px, py, nx, ny);
						screenGraphics.drawLine(px, py + 1, nx, ny + 1);
						screenGraphics.drawLine(px + 1, py, nx + 1, ny);
					}
					px = nx;
					py = ny;
				}
			}

			hudSprites[1].setPalette(0);
			drawTextLineAt(new StringBuffer().append(eventTable[slot][sel][3]).append(MathUtil.getText(233)).toString(), 1, 160, 210, 17, false);
			// A bestResults value of -1 means no extra line. Otherwise the entry kind in
			// eventTable chooses the text: kind 0 takes a text picked by bestMedals, kind 1
			// shows the number with a unit text, and kinds 2 to 5 format it as a time.
			if(bestResults[slot][sel] != -1) {
				hudSprites[1].setPalette(2);
				drawTextLine(MathUtil.getText(234), 1, 160, 225, 17);
				hudSprites[1].setPalette(0);
				String s1 = null;
				if(eventTable[slot][sel][0] == 0) {
					s1 = MathUtil.getText(276 + bestMedals[slot][sel]);
				} else if(eventTable[slot][sel][0] != 4
					&& eventTable[slot][sel][0] != 3
					&& eventTable[slot][sel][0] != 2
					&& eventTable[slot][sel][0] != 5) {
					if(eventTable[slot][sel][0] == 1) {
						s1 = new StringBuffer().append("").append(bestResults[slot][sel]).append(" ").append(MathUtil.getText(279)).toString();
					}
				} else {
					s1 = formatTime(bestResults[slot][sel], 11);
				}

				if(s1 != null) {
					drawTextLineAt(s1, 1, 160, 240, 17, false);
				}
			}
		} else {
			String s1 = new StringBuffer().append(MathUtil.getText(267)).append(findLevelForExp(eventLevels[slot][sel])).toString();
			hudSprites[0].setPalette(0);
			hudSprites[1].setPalette(0);
			drawTextBlock(wrapText(s1, 1, 120), 1, 160, 160, 17);
		}

		hudSprites[2].setPalette(1);
		drawTextPlain(courseTable[slot][1], 2, 160, 140, 17);
		// The corner animation plays through and then holds frame 0 for 20 ticks. With 10 frames,
		// ticks 0 to 9 animate and ticks 10 to 29 show frame 0.
		if(bestMedals[slot][sel] != -1) {
			int frameCount = sprites[51].getFrameCount(0);
			int frame;
			if((frame = animTick % (frameCount + 20)) >= frameCount) {
				frame = 0;
			}
			sprites[51].setPalette(bestMedals[slot][sel]);
			sprites[51].draw(screenGraphics, 0, frame, 220, 352, 0);
		}
	}


    /*
     * Implements the game's result, unlock and name-entry screens on a MIDP GameCanvas, along with
     * particle and lane helpers, all working on shared static state. Each screen method is called once
     * per frame. When menuFlagB is set, it redraws its fixed parts between beginOffscreen and
     * endOffscreen and resets its own counters. It then calls drawBackground and draws whatever
     * changes that frame on graphics. Input comes from keyStates, where an entry below zero counts as
     * pressed, and a screen ends by calling changeState, navigateMenu or popMenu. The screens also
     * share earningsCounters, levelBannerTimer and the page and scroll counters.
     */

    static int selectedIndex;
    static int unitCount;
    static int itemCount;
    static int keyCount;
    static int[] lineStarts;
    static int[] lineEnds;
    static int[] slotValues;
    static int[] slotLimits;
    static int[] slotFlags;
    static int[] slotTimers;
    static int[] slotOffsets;
    static boolean optionEnabled;
    static int menuIndex;
    private static int effectMode;
    private static int effectCount;
    /**
     * One int list per info page, each entry packing a group in the high 16 bits and an index in
     * the low 16 bits, ended by -1 or the array end.
     */
    private static int[][] unlockQueue;
    private static int pageIndex;
    private static int scrollOffset;
    private static int experienceGain;
    /**
     * Experience inside the current level that matches the animated bar width, recomputed each
     * animation frame.
     */
    private static int levelBarExperience;
    private static int achievementTimer;
    private static boolean earningsCounted;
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
    private static void drawRaceEarnings() {
        // Setting every redrawMask bit makes each row label redraw once and each row value count
        // again from zero.
        if (menuFlagB) {
            redrawMask = -1;
            earningsCounted = false;
            levelBannerTimer = 0;

            earningsCounters[0][0] = 0;
            for (int i = 1; i <= 8; i++) earningsCounters[i][0] = 0;
            // Rows 1 to 8 take their targets from scoreTable through the third column of trackTable.
            for (int i = 1; i <= 8; i++) earningsCounters[i][1] = scoreTable[trackTable[i][2]];

            beginOffscreen();
            drawResultPanel(screenGraphics, MathUtil.getText(184),
                15, 11, 107, null, MathUtil.getText(0), false, false);

            int titleId = 275;
            int y = 45;
            // A win changes the title text id and, outside modes 1, 4 and 5, adds an icon picked
            // by playerPlace, pushing the title down to y 50.
            if (raceWon) {
                titleId = 274;
                if (gameMode != 4 && gameMode != 5 && gameMode != 1) {
                    int place = playerPlace;
                    hudSprites[3].getFrameWidth(place + 146);
                    int palette = 1;
                    // Values 1 and 2 of playerPlace use palette 0 and all others palette 1.
                    if (place == 1 || place == 2) palette = 0;
                    hudSprites[3].setPalette(palette);
                    drawTextPlain(place + 316, 3, 120, 77, 17);
                    y = 50;
                }
            }
            hudSprites[2].setPalette(0);
            drawTextLine(MathUtil.getText(titleId), 2, 120, y, 17);
            endOffscreen();
        }

        drawBackground();
        hudSprites[1].setPalette(0);
        hudSprites[2].setPalette(2);

        // Rows sit 18 px apart starting at y 130, so row 8 lands on y 274.
        for (int i = 0; i < 10; i++) {
            // Row 9 takes part only in mode 5 with raceWon set; otherwise the loop just runs
            // through i 9 to mark counting finished.
            if (i != 9 || gameMode == 5 && raceWon) {
                if ((redrawMask & (1 << i)) != 0) {
                    beginOffscreen();
                    // Each label is drawn into the offscreen layer once, and its low bit is then
                    // cleared so later frames skip it.
                    drawLocalizedLine(i + 320, 1, 20, 130 + i * 18, 20, false);
                    endOffscreen();
                    redrawMask &= ~(1 << i);
                }
                // While its high bit is set, the running value is redrawn on screen each frame
                // over the background.
                if ((redrawMask & (1 << i + 16)) != 0)
                    drawTextLine(formatNumber(earningsCounters[i + 0][0]), 2, 220, 130 + i * 18, 24);
                // The step is a twentieth of the target (5000 gives 250). A false result stops the
                // loop here, so later rows wait until this row is done.
                if (!advanceCounter(earningsCounters[i + 0], earningsCounters[i + 0][1] / 20)) {
                    break;
                }
                beginOffscreen();
                drawTextLine(formatNumber(earningsCounters[i + 0][0]), 2, 220, 130 + i * 18, 24);
                endOffscreen();
                redrawMask &= ~(1 << i + 16);
            }
            // Reaching i 9 means no row broke the loop, so every value has reached its final
            // state.
            if (i == 9) earningsCounted = true;
        }
        if (earningsCounted) {
            hudSprites[2].setPalette(0);
            drawTextLine(MathUtil.getText(240), 2, 20, 360, 20);
            drawTextLine(formatNumber(raceCash), 2, 220, 360, 24);
        }

        // A confirm press during counting completes it, and a confirm after counting saves and
        // goes to state 36 when achievements were earned, otherwise to state 37 with page and
        // scroll reset.
        if (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0) {
            if (earningsCounted) {
                saveGame();
                if (experienceGain > 0) {
                    changeState(36);
                } else {
                    changeState(37);
                    pageIndex = 0;
                    scrollOffset = 0;
                }
            } else {
                // A zero step on every row settles the counters, and setting earningsCounted lets the
                // next confirm press leave.
                for (int i = 0; i < 10; i++) advanceCounter(earningsCounters[i + 0], 0);
                earningsCounted = true;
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

        // levelEndRedraw forces a rebuild of the offscreen layer just as menuFlagB does, and it is
        // cleared so the rebuild happens once.
        if (menuFlagB || levelEndRedraw) {
            levelEndRedraw = false;
            beginOffscreen();
            levelBannerTimer = 0;
            achievementTimer = 0;
            barAnimating = true;
            drawResultPanel(screenGraphics, MathUtil.getText(184),
                15, 11, 107, null, MathUtil.getText(0), false, true);
            if (stateBytes[4] != 2) {
                int y = 45;
                if (gameMode != 4 && gameMode != 5 && gameMode != 5 && gameMode != 1) {
                    int i = playerPlace;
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
                drawTextBlock(wrapText(MathUtil.getText(0x131), 1, 240), 1, 0x78, 60, 17);
                setClipRect(0, 0, 240, 359);
                sprites[31].setPalette(0);
                sprites[31].drawFrame(screenGraphics, 0, achievementTimer, 335, 0);
                setClipRect(0, 0, 240, 400);
            }
            hudSprites[1].setPalette(0);
            drawTextPlain(0x12f, 1, tx + 0x78, 130, 17);
            // Bonus count drawn digit by digit, centred
            int hundreds, tens, ones;
            // Digits use sprite frames 145 plus the digit, so each is measured and drawn
            // separately; a count over 999 leaves a hundreds value beyond one digit.
            hundreds = experienceGain / 100;
            tens = experienceGain % 100 / 10;
            ones = experienceGain % 10;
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
                hudSprites[3].drawFrame(screenGraphics, hundreds + 145, startX, 145, 0);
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
            hudSprites[3].drawFrame(screenGraphics, tens + 145, tensX, 145, 0);
            hudSprites[3].drawFrame(screenGraphics, ones + 145, onesX, 145, 0);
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
        // Maps experiencePoints within the current level's span onto 240 px, e.g. experienceLevels
        // values 100 and 200 with experiencePoints 150 give p 120.
        int p = 240 * (experiencePoints - experienceLevels[endCount - 1]) / (experienceLevels[endCount] - experienceLevels[endCount - 1]);
        screenGraphics.setColor(0x74929A);
        screenGraphics.fillRect(0, 361, 240, 5);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(1, 362, 238, 3);
        screenGraphics.setColor(0x64DEE8);
        // The fill grows with levelBarWidth and sits inside a 1 px frame, which is why its width
        // is reduced by 2.
        screenGraphics.fillRect(1, 362, levelBarWidth - 2, 3);

        // While the fill is still short of p, an animated sprite marks its moving edge.
        if (levelBarWidth < p && barAnimating) {
            int no, wt;
            no = sprites[34].getFrameCount(0);
            wt = animTick % no;
            sprites[34].draw(screenGraphics, 0, wt, levelBarWidth, 362, 0);
        }

        // Seven ticks every 30 px split the bar into eight parts.
        for (int i = 1; i < 8; i++) {
            screenGraphics.setColor(0x74929A);
            screenGraphics.fillRect(i * 30, 362, 1, 3);
        }

        hudSprites[0].setPalette(0);
        currentLv = currentLevel < 30 ? currentLevel : 29;
        // The label shows the previous threshold plus levelBarExperience, over the current
        // threshold.
        text = new StringBuffer().append(MathUtil.getText(0x12f)).append(": ").append(experienceLevels[currentLv - 1] + levelBarExperience).append("/").append(experienceLevels[currentLv]).toString();
        drawTextLine(text, 0, tx + 0x78, 340, 17);

        if (barAnimating) {
            // Once the animation reports finished and leveledUp is set, the level banner
            // countdown starts from 12288.
            if (advanceLevelAnimation() && leveledUp) {
                barAnimating = false;
                levelBannerTimer = 12288;
            }
        } else if (levelBannerTimer > 0) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 105, 240, 70);
            hudSprites[1].setPalette(1);
            drawTextPlain(0x130, 1, 0x78, 120, 17);

            if (currentLevel >= 10) {
                // Two-digit levels put the tens digit ending 2 px left of x 120 and the ones digit
                // starting 2 px right of it, e.g. level 12 draws frames 146 and 147.
                int nout = 145 + currentLevel / 10;
                int fir = 120 - hudSprites[3].getFrameWidth(nout) - 2;
                int second = 120 + 2;
                hudSprites[3].drawFrame(screenGraphics, nout, fir, 135, 0);
                nout = 145 + currentLevel % 10;
                hudSprites[3].drawFrame(screenGraphics, nout, second, 135, 0);
            } else {
                int nout = 145 + currentLevel;
                // A single digit is centred on the 240 px width using the same shift precedence as
                // the bonus digits.
                int fir = 240 - hudSprites[3].getFrameWidth(nout) >> 1;
                hudSprites[3].drawFrame(screenGraphics, nout, fir, 135, 0);
            }
            // Hitting exactly zero is turned into -1, so the exit check below fires on the next
            // step.
            if ((levelBannerTimer -= frameStep) == 0) {
                levelBannerTimer = -1L;
            }
        }

        // A confirm press advances progress and animation, then skips the bar animation or, when
        // the banner is already counting, cuts it short.
        if (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0) {
            updateLevelProgress();
            advanceLevelAnimation();

            // Skipping sets achievementTimer to -9 and starts the banner when leveledUp is set,
            // or exits at once with -1 when it is not.
            if (barAnimating || (stateBytes[4] == 2 && achievementTimer < -9)) {
                achievementTimer = -9;
                barAnimating = false;
                if (leveledUp) levelBannerTimer = 12288;
                else levelBannerTimer = -1L;
            } else if (levelBannerTimer > 0) {
                levelBannerTimer = -1L;
            }
        }

        // Any negative timer ends the screen: stages are unlocked and saved before state 37 starts
        // at page 0.
        if (levelBannerTimer < 0L) {
            unlockBuildings();
            saveGame();
            changeState(37);
            pageIndex = 0;
            scrollOffset = 0;
        }
    }

    /**
     * Stops the music when the sound last started on channel 0 is below 7, enters state 16, and
     * unless quickRaceMode is set also clears input and navigates the menu forward.
     */
    private static void initMenu() {
        if (MathUtil.channelStates[0] < 7)
            MathUtil.stopAllSounds();
        changeState(16);
        if (!quickRaceMode) {
            resetInput(0);
            navigateMenu(1);
        }
    }

    /**
     * Shows the unlocked-item pages 0 to 4 from unlockQueue, three entries at a time with scroll arrows;
     * confirm moves to the next page, and the last page returns to the menu.
     */
    private static void drawUnlockPages() {
        if (menuFlagB) {
            beginOffscreen();
            drawResultPanel(screenGraphics, MathUtil.getText(257),
                15, 11, 107, null, MathUtil.getText(195), false, true);
            hudSprites[2].setPalette(1);
            drawTextLine(MathUtil.getText(268), 2, 120, 55, 17);
            drawTextBlock(wrapText(MathUtil.getText(269 + pageIndex), 2, 240), 2, 120, 70, 17);
            endOffscreen();
        }

        // With no unlockQueue there is nothing to show, so the menu opens at once.
        if (unlockQueue == null) {
            initMenu();
            return;
        }
        // An empty page is skipped on this frame, and an empty last page returns to the menu.
        if (unlockQueue[pageIndex] == null) {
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
        for (int i = 0, j = 0; i < unlockQueue[pageIndex].length && unlockQueue[pageIndex][i] != -1; i++) {
            if (i >= scrollOffset && i < scrollOffset + 3) {
                image = null;
                // The high half picks a group, such as a label row, and the low half an index
                // within it.
                group = unlockQueue[pageIndex][i] >> 16;
                index = unlockQueue[pageIndex][i] & 0xffff;

                // Page 0 decodes an image from logoFrames every frame and centres it; the other
                // pages draw a sprite frame taken from their own tables.
                if (pageIndex == 0) {
                    s = MathUtil.getText(courseTable[index][1]);
                    image = Image.createImage(logoFrames[index], 0, logoFrames[index].length);
                    x = 120;
                    y = 145;
                    anchor = 17;
                    if (image != null) width = image.getWidth();
                    drawX = 240 - width >> 1;
                    drawY = 170;
                } else if (pageIndex == 1) {
                    s = MathUtil.getText(courseTable[group][1]);
                    s = new StringBuffer().append(s).append("\n").append(MathUtil.getText(shopItems[index][0])).toString();
                    x = 80;
                    y = 145 + j * 40;
                    anchor = 20;
                    spriteIndex = 50;
                    frame = shopItems[index][1];
                    drawX = 50;
                    drawY = y - 6;
                } else if (pageIndex == 2) {
                    s = MathUtil.getText(carData[index][3]);
                    x = 120;
                    y = 145;
                    anchor = 17;
                    spriteIndex = carData[index][2];
                    frame = 0;
                    drawX = 120;
                    drawY = 240;
                } else if (pageIndex == 3) {
                    s = MathUtil.getText(partNameIds[group]);
                    s = new StringBuffer().append(s).append("\n").append(MathUtil.getText(optionLabelKeys[group][index])).append(" ").append(index).toString();
                    x = 80;
                    y = 145 + j * 40;
                    anchor = 20;
                    spriteIndex = 50;
                    frame = partIconFrames[group];
                    drawX = 50;
                    drawY = y;
                } else if (pageIndex == 4) {
                    s = MathUtil.getText(LevelData.buildings[index][0]);
                    x = 120;
                    y = 122;
                    anchor = 17;
                    spriteIndex = LevelData.buildings[index][1];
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
                    screenGraphics.drawImage(image, drawX, drawY, 0);
                } else {
                    // Sprites are clipped at y 361 so they never cover the bottom strip, while
                    // page 0 images use the full 400 px clip.
                    setClipRect(0, 0, 240, 361);
                    sprites[spriteIndex].drawFrame(screenGraphics, frame, drawX, drawY, 0);
                }
                setClipRect(0, 0, 240, 400);
                j++;
            }
            total++;
        }

        // Frame 6 of sprites[48] marks more entries above or below; with 5 entries and
        // scrollOffset 2, entries 2 to 4 show and no down arrow appears because 2 + 3 is not below
        // 5.
        if (scrollOffset > 0) sprites[48].drawFrame(screenGraphics, 6, 120, 115, 2);
        if (scrollOffset + 3 < total) sprites[48].drawFrame(screenGraphics, 6, 120, 350, 0);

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
        int row = nameGrid.length, col = nameGrid[0].length, i, j;

        if (menuFlagB) {
            // When a name already exists, the screen is left at once, to the menu when previousState is 16
            // and otherwise back one level.
            if (enteredName != null && enteredName.length() > 0) {
                if (previousState == 16) navigateMenu(0);
                else popMenu();
                return;
            } else {
                cursorRow = 0;
                cursorCol = 0;
                enteredName = new String();
                // The last row gets the space key, and the second-to-last row gets the delete and
                // enter labels, which confirm handling later compares against.
                nameGrid[row - 1][0] = " ";
                // The delete and enter keys of the name entry.
                nameGrid[row - 2][2] = MathUtil.getText(2); // delete
                nameGrid[row - 2][col - 3] = MathUtil.getText(0); // enter
                beginOffscreen();
                sprites[34].drawFrame(screenGraphics, 11, 120, 320, 2);
                sprites[34].drawFrame(screenGraphics, 11, 120, 0, 0);
                hudSprites[1].setPalette(0);
                drawTextLine(MathUtil.getText(182), 1, 120, 90, 17);
                sprites[34].drawFrame(screenGraphics, 32, 120, 140, 0);
                sprites[34].drawFrame(screenGraphics, 25, 120, 140, 0);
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
                if (nameGrid[i][j] != null) {
                    if (cursorRow == i && cursorCol == j) {
                        screenGraphics.setColor(0x183038);
                        screenGraphics.fillRect(xa, ya, ck, 24);
                        hudSprites[1].setPalette(1);
                    } else {
                        hudSprites[1].setPalette(0);
                    }
                    screenGraphics.setColor(0xffffff);
                    screenGraphics.drawRect(xa, ya, ck - 1, 23);
                    drawTextLine(nameGrid[i][j], 1, xa + (ck >> 1), ya + 12, 3);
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

        // The name being entered.
        hudSprites[2].setPalette(1);
        drawTextLine(enteredName, 2, 120, 146, 17);

        // Cursor
        if (enteredName.length() < 8 && frameCounter % 10 < 5) {
            // The name is measured through measureTextRange so the underline can follow it.
            measureTextRange(2, enteredName, 0, enteredName.length());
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
            String cs = nameGrid[cursorRow][cursorCol];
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
        if (nameGrid[cursorRow][cursorCol] != null) return;
        int w = nameGrid[0].length;
        int i = cursorCol;
        while (true) {
            // Adding w before the step keeps the index non-negative when dir is -1.
            i = ((i + w) + dir) % w;
            if (i == cursorCol) return;
            if (nameGrid[cursorRow][i] != null) break;
        }
        cursorCol = i;
    }

    /**
     * Gives lane block i a new random type, a random offset within roadHalfWidth plus 300 either
     * side, a random speed and frame 0.
     */
    private static void resetBlock(int i) {
        sparkDX[i] = (short) MathUtil.random(0, 2);
        sparkX[i] = MathUtil.random(-(roadHalfWidth + 300), roadHalfWidth + 300);
        sparkY[i] = MathUtil.random(0, 1024);
        sparkDY[i] = 0;
    }

    /**
     * Sets particle i for the current effectMode; other modes leave it untouched.
     */
    private static void spawnParticle(int i) {
        if (effectMode == 1) {
            particleX[i] = MathUtil.random(-800, 800);
            particleY[i] = MathUtil.random(120, 1400);
            particleLife[i] = 0;
            // Redrawing until the value is non-zero makes every mode 1 particle drift sideways.
            while (particleLife[i] == 0)
                particleLife[i] = (byte) MathUtil.random(-2, 2);
            particleSpeed[i] = (byte) MathUtil.random(1, 4);
            particleType[i] = (byte) MathUtil.random(0, highlightColors.length - 1);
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
            particleLife[i] = (byte) (dx * m / 80);
            particleSpeed[i] = 15;
            particleType[i] = (byte) MathUtil.random(0, shadeColors.length - 1);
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



    /*
     * Runs a racing game's screens as one state machine that updateScene advances by one frame per
     * call. It switches on gameState, does a small piece of work for that scene (a loading step, a
     * menu redraw, a slice of the race) and moves on through changeState or pushState. All state lives
     * in static fields shared across scenes. stateStep, loadStep, modeY and modeX count steps
     * within a scene, while fullRedraw, menuFlagA and menuFlagB mark first frames and re-entry.
     * frameStep is the frame's time step in 12-bit fixed point (4096 = 1.0), and every timer below is
     * reduced by it. Each keyStates entry is checked per frame, and a negative value is what the code
     * treats as a press.
     */
    /**
     * Every member is static, so all scene code works on one shared set of values instead of passing
     * data between methods.
     */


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
    private static Image splashImage;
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

    static int fieldO;
    /**
     * Set by scene 49 so that scene 47 passes bgImage to toGrayscale exactly once.
     */
    private static boolean bossActive;
    /**
     * Black-screen time before a respawn. 819 is about 0.2 x 4096.
     */
    static int respawnTimer;
    /**
     * Text for the current mode, shown as the second page of scene 46 and cleared when the race
     * unloads.
     */
    private static byte[] eventDescription;
    private static byte[] textCache;
    static int trackIndex;
    static int trackCount;
    static int segmentCount;
    static int fieldJ;
    static int segmentIndex;
    static int objectCount;
    static int levelParam;
    static short[][] trackWidths;
    static int[] segmentX;
    static int[] segmentY;
    static short[] segmentLengths;
    static int[] objectZ;
    static int[] objectFrames;
    static int[] objectStates;
    static int[] objectTimers;
    static int[] objectValues;
    private static boolean historyDirty;

    private static byte[] settingsData;

    /**
     * Y position of the highlighted choice in the scene 44 and 45 dialogs.
     */
    private static int pulseC;

    // Rethrows unchecked throwables as they are and wraps a checked one in a RuntimeException.
    private static RuntimeException sneakyThrow(Throwable t) {
        if (t instanceof Error) {
            throw (Error) t;
        }
        return t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t.toString());
    }

    // Drops the menu data nothing else frees: colour lists, sprite ids, sort buffer, unlock pages.
    private static void releaseSceneData() {
        carPaintColors = null;
        paletteShifts = null;
        sortBuffer = null;
        unlockQueue = null;
    }

    // Drops the race sheet that stepInit step 17 put in hudSprites[3]; menu step 13 reloads font 3.
    private static void finishRace() {
        hudSprites[3] = null;
    }

    // Drops the stepInit temporaries that unloadResources leaves, as after an interrupted load.
    private static void unloadRace() {
        spritesNeeded = null;
        texturePixels = null;
        groundTextures = null;
        iconImage = null;
    }

    // Clears the unlock table that the static initializer sizes from LevelData.unlockIds.
    private static void resetUnlocks() {
        unlockStates = new int[LevelData.unlockIds.length];
        unlockCount = 0;
        unlocksChanged = false;
    }

    /**
     * Advances the active scene by one frame. It computes frameStep, diverts race scenes to pause,
     * runs the scene's case and increments animTick.
     */
    private static void updateScene() {
        int index = 0;
        // Frame step in 12-bit fixed point
        if (menuFlagA) {
            // 409 is what deltaTime = 100 would give: 100 x 4096 / 1000 = 409.6, truncated.
            frameStep = 409;
        } else {
            // Example: deltaTime = 40 gives 163840 / 1000 = 163, about 4% of one unit.
            frameStep = (deltaTime << 12) / 1000;
        }

        // Scenes 47-51 make up the race. Key 18 or menuFlagA saves the scene in pauseReturnState and
        // opens the pause menu, which scene 42 later returns from.
        if (gameState >= 47 && gameState < 52 && (menuFlagA || keyStates[18] < 0)) {
            MathUtil.stopSound(0);
            pauseReturnState = gameState;
            changeState(43);
            clearKeyStates();
        }

        switch (gameState) {
            case 0:
                // Boot in steps: clear and start sounds, apply settings, wait for channel 0 to go
                // quiet, then hand off.
                if (stateStep == 0) {
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 240, 400);
                    if (MathUtil.channelStates[0] < 7) {
                        MathUtil.stopAllSounds();
                    }
                    ++stateStep;
                } else if (stateStep == 1) {
                    applySoundVolume();
                    ++stateStep;
                } else if (stateStep == 2) {
                    if (!MathUtil.isPlaying(0)) {
                        ++stateStep;
                    }
                } else {
                    changeState(-1);
                }
                break;
            case 1:
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 240, 400);
                // The screen is cleared on every frame, but the pack is loaded only when stateStep
                // reaches 1, so one black frame is presented first.
                if (stateStep == 1) {
                    allocateTables();
                    MathUtil.openResource("/4");
                    splashImage = MathUtil.readImage(1);
                    MathUtil.closeResource();
                    splashTime = 0;
                    changeState(2);
                }

                ++stateStep;
                break;
            case 2:
                setClipRect(0, 0, 240, 400);
                screenGraphics.setColor(16777215);
                fillClipRect(0, 0, 240, 400);
                // Centres the image: 240 - w >> 1 parses as (240 - w) >> 1, so a 200-wide image
                // lands at x = 20.
                screenGraphics.drawImage(splashImage, 240 - splashImage.getWidth() >> 1, 400 - splashImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                // One loading step runs per frame so the splash keeps drawing between them. Steps
                // 1-11 do work, 12 and 13 are idle, and steps 2/4, 5/6 and 8-11 open and use a
                // pack across frames.
                switch (loadStep) {
                    case 1:
                        activeMenuIds = menuIds;
                        loadGame();
                        break;
                    case 2:
                        MathUtil.openResource("/1");
                        break;
                    case 3:
                        MathUtil.loadRange(0, -1, -1);
                        break;
                    case 4:
                        loadCodeTables();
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
                        bufferGfx = (offscreenImage = Image.createImage(240, 400)).getGraphics();
                        break;
                    case 8:
                        MathUtil.openResource("/5");
                        break;
                    case 9:
                        loadSprite(0, 0);
                        hudSprites[0].prepareFrames(0, 0, -1, -1);
                        hudSprites[0].commit();
                        break;
                    case 10:
                        loadSprite(2, 2);
                        hudSprites[2].prepareFrames(0, 0, -1, -1);
                        hudSprites[2].prepareFrames(1, 0, -1, -1);
                        hudSprites[2].commit();
                        break;
                    case 11:
                        loadPreview();
                        break;
                    default:
                        break;
                }

                splashTime += frameStep;
                // loadStep stops at 14. After that only splashTime decides when the splash
                // ends.
                if (loadStep <= 13) {
                    ++loadStep;
                } else if (splashTime > 16384) {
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

                        loadingLabel = MathUtil.getTextBytes(2);
                        pushState(12, 14);
                        splashImage = null;
                    }
                }
                break;
            case 10:
                if (menuFlagA) {
                    MathUtil.releaseCache();
                    offscreenImage = null;
                    bufferGfx = null;
                    System.gc();
                    stateStep = 0;
                }

                // Scene 10 reloads the language pack over four frames (unload, recreate the
                // buffer, read the entry, apply) and then opens options.
                if (stateStep == 0) {
                    unloadResources();
                    ++stateStep;
                } else if (stateStep == 1) {
                    loadingSprite = null;
                    System.gc();
                    bufferGfx = (offscreenImage = Image.createImage(240, 400)).getGraphics();
                    ++stateStep;
                } else if (stateStep == 2) {
                    MathUtil.openResource(new StringBuffer().append("/3").append(LocaleTable.localeSuffixes[langIndex]).toString());
                    MathUtil.loadStrings(0);
                    MathUtil.closeResource();
                    ++stateStep;
                } else if (stateStep == 3) {
                    changeState(18);
                    applySoundVolume();
                }

                // The bar shows stateStep out of 4 steps.
                drawProgressBar(120, 50, stateStep, 4);
                break;
            case 11:
                // The language list is drawn into the buffer only when dirty. Each frame
                // afterwards adds just the cursor, prompt, softkeys and arrow.
                if (fullRedraw) {
                    beginOffscreen();
                    setClipRect(0, 0, 240, 400);
                    screenGraphics.setColor(14607345);
                    fillClipRect(0, 0, 240, 400);
                    hudSprites[2].setPalette(1);
                    for (int language = 0; language < 9; language++) {
                        // Nine rows, 30 pixels apart, starting at y = 65, which matches the cursor
                        // position computed below.
                        drawTextLine(languageNames[LocaleTable.localeCodes[language]], 2, 92, 65 + language * 30, 6);
                    }
                    endOffscreen();
                    fullRedraw = false;
                    inputEnabled = false;
                    if (menuFlagB) {
                        menuNode = langIndex;
                    }
                }

                setCursor(52, 65 + 30 * langIndex);
                drawBackground();
                drawUtf8TextBlock(wrapBytes(MathUtil.getTextBytes(5), 2, 240), 2, 120, 20, 17);
                drawTextPlain(0, 2, 3, 397, 36);
                // When previousState is 2, the back softkey is hidden and key 19 is ignored below, so a
                // language must be confirmed.
                if (previousState != 2) {
                    drawTextPlain(1, 2, 237, 397, 40);
                }

                drawCursorIcon(true, cursorX, 65 + langIndex * 30, false);
                // Moving up wraps: 0 goes to -1 and +9 gives 8. The pack is reloaded at once so
                // the screen text changes to the highlighted language.
                if (keyStates[11] < 0 || keyStates[3] < 0) {
                    if (--langIndex < 0) {
                        langIndex += 9;
                    }

                    MathUtil.openResource(new StringBuffer().append("/3").append(LocaleTable.localeSuffixes[langIndex == -1 ? 0 : langIndex]).toString());
                    MathUtil.loadStrings(2);
                    fullRedraw = true;
                }

                if (keyStates[12] < 0 || keyStates[9] < 0) {
                    if (++langIndex >= 9) {
                        langIndex -= 9;
                    }

                    MathUtil.openResource(new StringBuffer().append("/3").append(LocaleTable.localeSuffixes[langIndex == -1 ? 0 : langIndex]).toString());
                    MathUtil.loadStrings(2);
                    fullRedraw = true;
                }

                // Backing out restores the language saved on entry and confirms it through the
                // same path as a selection.
                if (previousState != 2 && keyStates[19] < 0) {
                    langIndex = menuNode;
                    inputEnabled = true;
                }

                if (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0) {
                    inputEnabled = true;
                }

                // On confirmation, caches and the buffer are released before scene 12 loads menus
                // and continues to savedState.
                if (inputEnabled) {
                    // Through setMode, so the font flag of the chosen language is set at once.
                    setMode(langIndex);
                    textCache = null;
                    MathUtil.openResource(new StringBuffer().append("/3").append(LocaleTable.localeSuffixes[langIndex == -1 ? 0 : langIndex]).toString());
                    MathUtil.loadStrings(2);
                    loadingLabel = MathUtil.getTextBytes(2);
                    MathUtil.releaseCache();
                    offscreenImage = null;
                    bufferGfx = null;
                    System.gc();
                    historyDirty = false;
                    pushState(12, savedState);
                }
                break;
            case 12:
                if (menuFlagA) {
                    loadIndex = 0;
                    MathUtil.closeResource();
                    unloadMenuResources();
                    loadingSprite = null;
                    System.gc();
                    stateStep = 0;
                }

                // If previewSprite is null, step 1 first loads the progress sprite so the bar
                // can be drawn. Otherwise unloading happens now and step 1 is skipped.
                if (stateStep == 0) {
                    if (previewSprite == null) {
                        stateStep = 1;
                    } else {
                        unloadResources();
                        stateStep = 2;
                    }
                } else if (stateStep == 1) {
                    if (previewSprite == null) {
                        MathUtil.openResource("/5");
                        loadPreview();
                        MathUtil.closeResource();
                    }

                    unloadResources();
                    loadIndex = 0;
                    ++stateStep;
                } else if (stateStep == 2) {
                    // The first frame of step 2 restarts loadStep, which stepLoad
                    // advances and drawProgressBar shows out of 39.
                    if (fullRedraw) {
                        previewSprite = null;
                        System.gc();
                        loadStep = 0;
                        loadIndex = 0;
                        fullRedraw = false;
                    }

                    drawProgressBar(120, 50, loadStep, 39);
                    if (stepLoad()) {
                        // Once loading ends, target 35 re-initialises the profile and plays sound
                        // 1. Targets other than 14 and 18 play sound 0.
                        if (savedState == 35) {
                            updateExperience();
                            awardRaceCash();
                            applySoundVolume();
                            MathUtil.playSound(1, 0, 1);
                        } else if (savedState != 14 && savedState != 18) {
                            MathUtil.playSound(0, 0, 1);
                        }

                        if (savedState != 14) {
                            selectionActive = true;
                        }

                        clearKeyStates();
                        restoreSavedState();
                    }
                }
                break;
            case 13:
                loadingSprite = null;
                unloadResources();
                // Scene 13 unloads resources every frame, waits for channel 0 to finish, then
                // unloads menus at step 1.
                if (stateStep == 1) {
                    // The race applies the selected car's equipped parts, and the part table goes
                    // with the menus.
                    calcStatTotals(currentValues, chosenIndexes[stateBytes[0]]);
                    unloadMenuResources();
                    restoreSavedState();
                } else if (!MathUtil.isPlaying(0)) {
                    ++stateStep;
                }
                break;
            case 14:
                // Sound prompt. Choice 0 disables sound and choice 1 enables it (see the
                // assignment on confirm).
                if (menuFlagB || menuFlagA) {
                    cursors[0] = 0;
                }

                screenGraphics.setColor(14607345);
                fillClipRect(0, 0, 240, 400);
                hudSprites[2].palette = 1;
                drawUtf8TextBlock(wrapBytes(MathUtil.getTextBytes(26), 2, 240), 2, 120, 230, 3);

                for (int item = 0; item < 2; ++item) {
                    // Rows sit at y 265 and 285. The highlight sprite is drawn 8 pixels above the
                    // row's y.
                    int itemY = 265 + item * 20;
                    if (item == cursors[0]) {
                        sprites[34].drawFrame(screenGraphics, 0, 25, itemY - 8, 0);
                        hudSprites[1].setPalette(1);
                    } else {
                        hudSprites[1].setPalette(0);
                    }

                    drawLocalizedLine(item + 27, 1, 110, itemY, 6, false);
                }

                showMessage(-1, 1, 0);
                drawCursorIcon(true, 10, 265 + cursors[0] * 20 - 3, false);
                // A true result is acted on as a confirmed choice, which saves the setting and
                // moves to the title (15).
                if (handleDpad(0, 2, 11, 12, true)) {
                    soundOn = cursors[0] == 1;
                    applySoundVolume();
                    saveGame();
                    MathUtil.playSound(0, 0, 1);
                    selectionActive = true;
                    changeState(15);
                }
                break;
            case 15:
                if (fullRedraw) {
                    fullRedraw = false;
                }

                setClipRect(0, 0, 240, 400);
                drawBackground();
                // gameTime & 511 <= 255 shows the prompt during the first 256 of every 512 units.
                if ((gameTime & 511L) <= 255L) {
                    hudSprites[0].palette = 1;
                    drawTextPlain(333, 0, 120, 350, 33);
                }

                drawCopyright(true);
                // Any key leaves the title for the main menu (16).
                if (wasAnyKeyReleased()) {
                    clearKeyStates();
                    changeState(16);
                }
                break;
            case 16:
                drawMainMenu();
                break;
            case 17:
                if (showMenu(1)) {
                    navigateMenu(cursors[1]);
                }
                break;
            case 18:
                if (menuFlagB || fullRedraw) {
                    if (menuFlagB) {
                        // When previousState is 34, the reset-confirm scene reached from row 3, the cursor
                        // lands back on row 3.
                        if (previousState == 34) {
                            cursors[1] = 3;
                        } else {
                            cursors[1] = 0;
                        }

                        if (MathUtil.channelStates[0] == 0) {
                            MathUtil.stopSound(0);
                        }

                        optionCount = (byte) optionLabelIds.length;
                    }

                    beginOffscreen();
                    setClipRect(0, 0, 240, 400);
                    drawTitleScreen();
                    screenGraphics.setColor(0);
                    hudSprites[2].palette = 1;
                    drawTextPlain(167, 2, 120, 106, 3);
                    drawFooter(MathUtil.getText(2), MathUtil.getText(1));
                    endOffscreen();
                    fullRedraw = false;
                    cursorChanged[1] = true;
                }

                drawBackground();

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

                    drawLocalizedLine(optionLabelIds[option], 1, 55, 129 + option * 30, 6, false);
                    sortBuffer[option] = getLastTextWidth() + hudSprites[0].metrics[3];
                    sortBuffer[option] = getLastTextWidth();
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
                        valueId = soundOn ? 30 : 31;
                    } else if (option == 1) {
                        valueId = useMetric ? 32 : 33;
                    } else if (option == 2) {
                        valueId = langIndex;
                    }

                    if (valueId != -1) {
                        String valueText;
                        if (option == 2) {
                            valueText = languageNames[LocaleTable.localeCodes[valueId]];
                        } else {
                            valueText = MathUtil.getText(valueId);
                        }

                        drawTextLineAt(valueText, 1, 180, 129 + option * 30, 3, false);
                    }
                }

                drawCursorIcon(true, 5, 129 + cursors[1] * 30 - 3, true);
                // toggleSetting changes the setting on the current row. Its result marks the
                // row for redraw.
                cursorChanged[1] = toggleSetting(cursors[1]);
                // Confirming row 3 opens scene 34. Other rows are changed only through
                // toggleSetting.
                if (handleDpad(1, optionCount, 11, 12, true) && cursors[1] == 3) {
                    changeState(34);
                }

                if (keyStates[19] < 0) {
                    MathUtil.playSound(0, 0, 1);
                    popMenu();
                }
                break;
            case 19:
                if (fullRedraw) {
                    if (menuFlagB) {
                        cursors[0] = 0;
                        if (MathUtil.channelStates[0] == 0) {
                            MathUtil.stopSound(0);
                        }
                    }

                    cursorChanged[0] = true;
                    fullRedraw = false;
                    setClipRect(0, 0, 240, 400);
                    inputEnabled = false;
                }

                // The page is rebuilt into the buffer only when cursorChanged[0] is set, so
                // turning a page costs one rebuild.
                if (cursorChanged[0]) {
                    beginOffscreen();
                    setClipRect(0, 0, 240, 400);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 240, 400);
                    drawResultPanel(screenGraphics, MathUtil.getText(168), 29, -1, 0, MathUtil.getText(2), null, false, false);
                    hudSprites[1].palette = 1;
                    drawUtf8TextBlock(wrapBytes(MathUtil.getTextBytes(helpPageIds[cursors[0]]), 1, 120), 1, 120, 200, 3);
                    String pageLabel;
                    // Example: page index 2 prints "3/14".
                    drawTextLine(pageLabel = new StringBuffer().append("").append(cursors[0] + 1).append("/").append(helpPageIds.length).toString(),
                            0, 120, 360, 17);
                    endOffscreen();
                    cursorChanged[0] = false;
                }

                drawBackground();
                // The left arrow is hidden on the first page and the right arrow on the last one.
                if (cursors[0] != 0) {
                    drawCursorIcon(false, 40, 200, true);
                }

                if (cursors[0] != helpPageIds.length - 1) {
                    drawCursorIcon(true, 200, 200, true);
                }

                // Keys 13 and 14 flip pages, and the false argument keeps the index from wrapping
                // past either end.
                handleDpad(0, helpPageIds.length, 13, 14, false);
                if (keyStates[19] < 0) {
                    inputEnabled = true;
                    popMenu();
                    MathUtil.playSound(0, 0, 1);
                }
                break;
            case 20: {
                if (fullRedraw) {
                    setClipRect(0, 0, 240, 400);
                    screenGraphics.setColor(0);
                    fillClipRect(0, 0, 240, 400);
                    drawResultPanel(screenGraphics, MathUtil.getText(169), 30, -1, 0, MathUtil.getText(2), null, false, false);
                    fullRedraw = false;
                    if (menuFlagB) {
                        beginOffscreen();
                        setClipRect(0, 0, 240, 400);
                        screenGraphics.setColor(0);
                        fillClipRect(0, 0, 240, 400);
                        endOffscreen();
                        creditsScroll = -1;
                        creditsLine = 45;
                        creditsTextPos = 0;
                        creditsText = MathUtil.getText(creditsLine);
                        creditsImageFrames = 0;
                        if (MathUtil.channelStates[0] == 0) {
                            MathUtil.stopSound(0);
                        }

                        // Reads MIDlet-Version from the MIDlet's descriptor. A null or empty value
                        // falls back to "0.0.0".
                        if ((midletVersion = GloftASP4.app.getAppProperty("MIDlet-Version")) == null
                                || midletVersion.length() == 0) {
                            midletVersion = "0.0.0";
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
                if (creditsImageFrames > 0) {
                    beginOffscreen();
                    if (creditsImageFrames == 79) {
                        fillClipRect(0, scroll, 240, 79);
                        creditsTextPos = creditsText.length() + 1;
                        screenGraphics.setColor(16777215);
                        screenGraphics.fillRect(60, scroll, 120, 40);
                        sprites[49].drawFrame(screenGraphics, 9, 120, scroll + hudSprites[0].metrics[1], 0);
                        if (scroll + creditsImageFrames > 400) {
                            int overflow = 400 - scroll - hudSprites[0].metrics[1];
                            screenGraphics.setColor(0);
                            fillClipRect(0, 0, 240, 79 - overflow);
                            screenGraphics.setColor(16777215);
                            fillClipRect(60, 0, 120, 40 - overflow);
                            sprites[49].drawFrame(screenGraphics, 9, 120, -overflow, 0);
                        }

                        screenGraphics.setColor(0);
                    }

                    endOffscreen();
                    --creditsImageFrames;
                } else if (creditsScroll / 20 != row) {
                    if (creditsTextPos >= creditsText.length()) {
                        if (++creditsLine <= 161) {
                            creditsText = null;
                            String line = MathUtil.getText(creditsLine);
                            if (creditsLine == 46) {
                                int starIndex;
                                if ((starIndex = line.indexOf(42)) < 0) {
                                    line = new StringBuffer().append(line).append(midletVersion).toString();
                                } else {
                                    line = MathUtil.replace(line, "*", midletVersion, false);
                                }
                            } else if (creditsLine == 149) {
                                creditsImageFrames = 79;
                            }

                            creditsText = line;
                            creditsTextPos = 0;
                        } else if (creditsLine > 181) {
                            creditsScroll = -1;
                            creditsLine = 45;
                            creditsTextPos = 0;
                            creditsText = MathUtil.getText(creditsLine);
                        }
                    }

                    beginOffscreen();
                    int rowY = row * 20;
                    fillClipRect(0, rowY, 240, 20);
                    if (creditsText.length() != 0 && creditsLine <= 161 && creditsImageFrames == 0) {
                        // Skips leading spaces so a wrapped row does not begin with blanks.
                        int lineStart;
                        for (lineStart = creditsTextPos; lineStart < creditsText.length() && creditsText.charAt(lineStart) == ' '; ++lineStart) {
                        }

                        // measureWrapIndex returns the end of the span that fits in 230 pixels.
                        // setTextRange limits drawing to that span and is reset to -1, -1
                        // afterwards.
                        creditsTextPos = measureWrapIndex(creditsText, 1, lineStart, 230);
                        setTextRange(lineStart, creditsTextPos);
                        hudSprites[1].setPalette(1);
                        hudSprites[0].setPalette(1);
                        if (creditsText.charAt(0) == '\u00a5') {
                            hudSprites[0].setPalette(4);
                            hudSprites[1].setPalette(3);
                            if (getRangeStart() == 0) {
                                setRangeStart(getRangeStart() + 1);
                            }
                        }

                        drawTextLineAt(creditsText, 1, 120, rowY + hudSprites[0].metrics[1], 17, false);
                        setTextRange(-1, -1);

                        // At the end of the string, charAt throws and the exception is swallowed.
                        // creditsTextPos then stays at the length, so the next row fetches a new
                        // line.
                        try {
                            char next;
                            if ((next = creditsText.charAt(creditsTextPos)) == ' ' || next == '\n') {
                                ++creditsTextPos;
                            }
                        } catch (Exception ignored) {
                        }
                    }

                    endOffscreen();
                }

                creditsScroll = scroll;
                // The ring is shown in a 341-pixel window (y 30-370) in two blits. Example, scroll
                // 100: buffer rows 159-399 fill y 30-270 and rows 0-99 fill y 271-370, so the row
                // being written at 100 sits just below view.
                if (scroll < 341) {
                    setClipRect(0, 30, 240, 341 - scroll);
                    screenGraphics.drawImage(offscreenImage, 0, 30 - scroll - 59, 0);
                }

                // The lower part grows with scroll until it fills the window at 341.
                int visible = Math.min(scroll, 341);
                setClipRect(0, 371 - visible, 240, visible);
                screenGraphics.drawImage(offscreenImage, 0, 371 - scroll, 0);
                if (keyStates[19] < 0) {
                    midletVersion = null;
                    popMenu();
                    MathUtil.playSound(0, 0, 1);
                }
                break;
            }
            case 21:
                updateNameEntry();
                break;
            case 22:
                drawCareerHub();
                break;
            case 23:
                drawStatsScreen();
                break;
            case 25:
                drawCourseSelect();
                break;
            case 26:
                updateEventSelect();
                break;
            case 27:
                drawShopItems();
                break;
            case 29:
                updateTuningMenu();
                break;
            case 30:
                drawPartOptions();
                break;
            case 31:
                drawBuildingSelect();
                break;
            case 33:
                drawWagerSelect();
                break;
            case 34:
                if (showMenu(2)) {
                    if (cursors[2] == 1) {
                        // Choice 1 wipes progress, records and unlocks, then reapplies and saves
                        // settings. Either choice returns to options.
                        reset();
                        resetSave();
                        resetUnlocks();
                        applySoundVolume();
                        saveGame();
                    }

                    changeState(18);
                }
                break;
            case 35:
                drawRaceEarnings();
                break;
            case 36:
                drawLevelEnd();
                break;
            case 37:
                drawUnlockPages();
                break;
            case 38: {
                quickRaceMode = true;
                optionCount = 0;

                // Counts the unlocked slots to give the range for the random pick.
                for (int slot = 0; slot < eventResults.length; slot++) {
                    if (eventResults[slot][0] != 0) {
                        ++optionCount;
                    }
                }

                // Pick a random event among the unlocked ones
                int remaining = MathUtil.random(0, optionCount) + 1;
                // remaining counts down over unlocked slots only. Example: with slots 0, 2 and 5
                // unlocked and remaining = 2, the loop stops with slot = 3.
                int slot = 0;
                while (remaining > 0) {
                    if (eventResults[slot][0] != 0) {
                        --remaining;
                    }
                    ++slot;
                }

                // slot ends one past the match, so the 3 in the example above gives quickRaceEvent = 2.
                quickRaceEvent = (byte) (slot - 1);
                changeState(39);
                break;
            }
            case 39: {
                // A random event always uses stage 0. A normal event takes the event and stage
                // from stateBytes.
                int eventIndex = quickRaceMode ? quickRaceEvent : stateBytes[1];
                byte stage = quickRaceMode ? 0 : stateBytes[2];
                if (MathUtil.channelStates[0] == 0 || !MathUtil.isPlaying(0)) {
                    MathUtil.stopSound(0);
                    MathUtil.playSound(7, 0, 1);
                }

                // Rotates 0, 1, 2, which selects race music 2, 3 or 4 in scenes 42 and 50.
                stateBytes[5] = (byte) ((stateBytes[5] + 1) % 3);
                // Copies the stage's parameters into the race globals before loadRandomTip runs,
                // then queues the loading scene 40.
                gameMode = eventTable[eventIndex][stage][0];
                medalThresholds[0] = eventTable[eventIndex][stage][6];
                medalThresholds[1] = eventTable[eventIndex][stage][7];
                medalThresholds[2] = eventTable[eventIndex][stage][8];
                lapLimit = eventTable[eventIndex][stage][9];
                eventDescription = MathUtil.getTextBytes(shopItems[gameMode][2]);
                levelParam = eventTable[eventIndex][stage][5];
                loadRandomTip();
                unloadResources();
                loadIndex = 0;
                pushState(13, 40);
                break;
            }
            case 40:
                if (menuFlagA) {
                    stateStep = 0;
                    loadIndex = 0;
                    MathUtil.closeResource();
                    unloadRace();
                    System.gc();
                }

                // Step 0 unloads resources once. After that, each frame runs one stepInit (bar
                // out of 28) until it reports completion and the start sequence (50) begins.
                if (stateStep == 0) {
                    if (loadIndex == 0) {
                        unloadResources();
                        ++stateStep;
                        loadIndex = 0;
                    }
                } else {
                    if (fullRedraw) {
                        System.gc();
                        loadIndex = 0;
                        loadStep = 0;
                        fullRedraw = false;
                        drawPreview();
                    }

                    drawProgressBar(120, 50, loadStep, 28);
                    if (stepInit()) {
                        changeState(50);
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
                if (stateStep == 1) {
                    unloadRace();
                    eventDescription = null;
                    if (raceOver && !quickRaceMode) {
                        pushState(12, 35);
                    } else {
                        pushState(12, 16);
                        menuDepth = 0;
                        menuNode = 0;
                        menuBackStack[0] = 0;
                    }
                } else if (!MathUtil.isPlaying(0)) {
                    ++stateStep;
                }
                break;
            case 42:
                if (menuFlagA) {
                    changeState(43);
                    clearKeyStates();
                } else {
                    // For up to 5 x 4096 after the player stops, the result jingle is prepared
                    // again. Before the finish, the race music is prepared again. Then the game
                    // returns to the paused scene.
                    if (elapsedTime > 0L && elapsedTime < 20480L) {
                        MathUtil.prepareSound(raceWon ? 5 : 6, 0);
                    } else if (!raceOver) {
                        MathUtil.prepareSound(2 + stateBytes[5], 0);
                    }

                    if (!MathUtil.isPlaying(0)) {
                        if (elapsedTime > 0L && elapsedTime < 20480L) {
                            MathUtil.playSound(raceWon ? 5 : 6, 0, 1);
                        } else if (!raceOver) {
                            MathUtil.playSound(2 + stateBytes[5], 0, 0);
                        }
                    }

                    changeState(pauseReturnState);
                    clearKeyStates();
                }
                break;
            case 43:
                updatePauseMenu();
                break;
            case 44:
                // Confirmation for a pause-menu action held in cursors[0]: 1 restarts, 5 leaves
                // through scene 41, and 6 goes to scene 0. Choice 0 returns to the pause menu.
                if (fullRedraw) {
                    renderWorld();
                    renderFrame();
                    cursors[1] = 0;
                    cursorChanged[1] = true;
                    fullRedraw = false;
                }

                if (cursorChanged[1]) {
                    setClipRect(0, 0, 240, 400);
                    // drawDialog returns the y of the top row. The title, prompt and choices
                    // follow at offsets of 23, then 39, then 39.
                    int dialogY = drawDialog(4, 0, 2, 1);
                    dialogY += 23;
                    if (cursors[0] == 5 || cursors[0] == 6 || cursors[0] == 1) {
                        hudSprites[3].setPalette(0);
                        drawTextPlain(dialogTitleIds[cursors[0]], 3, 120, dialogY, 3);
                    }

                    dialogY += 39;
                    hudSprites[0].setPalette(1);
                    drawTextPlain(31, 0, 120, dialogY, 3);
                    dialogY += 39;
                    pulseC = dialogY - 6;

                    for (int choice = 0; choice < 2; ++choice) {
                        if (choice == cursors[1]) {
                            sprites[48].drawFrame(screenGraphics, 0, 50, dialogY - 3 + choice * 26, 0);
                            hudSprites[0].setPalette(1);
                        } else {
                            hudSprites[0].setPalette(0);
                        }

                        drawTextPlain(choice == 0 ? 32 : 33, 0, 120, dialogY + 26 * choice, 3);
                    }

                    cursorChanged[1] = false;
                }

                if (keyStates[19] < 0) {
                    MathUtil.playSound(8, 0, 1);
                    changeState(43);
                    break;
                }

                // selectionActive is cleared only while the restart dialog has its second choice
                // highlighted.
                if (cursors[0] == 1 && cursors[1] != 0) {
                    selectionActive = false;
                } else {
                    selectionActive = true;
                }

                if (handleDpad(1, 2, 11, 12, true)) {
                    selectionActive = true;
                    if (cursors[1] == 0) {
                        changeState(43);
                        break;
                    }

                    raceWon = false;
                    raceOver = false;
                    if (cursors[0] == 5) {
                        changeState(41);
                        break;
                    }

                    if (cursors[0] == 6) {
                        changeState(0);
                        break;
                    }

                    if (cursors[0] == 1) {
                        initRace();
                        changeState(50);
                    }
                }
                break;
            case 45:
                if (fullRedraw) {
                    MathUtil.stopSound(0);
                    renderWorld();
                    renderFrame();
                    cursors[1] = 1;
                    cursorChanged[1] = true;
                    fullRedraw = false;
                }

                if (cursorChanged[1]) {
                    setClipRect(0, 0, 240, 400);
                    // Shown after a failed race. The cursor defaults to choice 1, which restarts
                    // the race, while choice 0 leaves through scene 41.
                    int dialogY = drawDialog(3, 0, -1, 1);
                    dialogY += 23;
                    drawUtf8Text(wrapBytes(MathUtil.getTextBytes(38), 3, 240), 3, 120, dialogY, 3);
                    dialogY += 39;
                    pulseC = dialogY - 6;

                    for (int choice = 0; choice < 2; ++choice) {
                        if (choice == cursors[1]) {
                            sprites[48].drawFrame(screenGraphics, 0, 50, dialogY - 3 + choice * 26, 0);
                            hudSprites[0].setPalette(1);
                        } else {
                            hudSprites[0].setPalette(0);
                        }

                        drawTextPlain(choice == 0 ? 32 : 33, 0, 120, dialogY + 26 * choice, 3);
                    }

                    cursorChanged[1] = false;
                }

                selectionActive = cursors[1] == 0;
                if (handleDpad(1, 2, 11, 12, true)) {
                    selectionActive = true;
                    if (cursors[1] == 0) {
                        changeState(41);
                        break;
                    }

                    initRace();
                    changeState(50);
                }
                break;
            case 46: {
                if (fullRedraw) {
                    if (menuFlagB) {
                        cursors[1] = 0;
                    }

                    renderWorld();
                    renderFrame();
                    cursorChanged[1] = true;
                    fullRedraw = false;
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

                    byte[] wrapped = wrapBytes(source, 0, 200);

                    // Lines are counted as newlines + 1. Example: two newlines give 3 lines and a
                    // dialog of 4 rows.
                    int lineCount = 1;
                    for (int pos = 0; pos < wrapped.length; ++pos) {
                        if (wrapped[pos] == 10) {
                            ++lineCount;
                        }
                    }

                    // The world and HUD are redrawn with fullRedraw set so the HUD is fully
                    // repainted under the new dialog.
                    renderWorld();
                    fullRedraw = true;
                    renderFrame();
                    fullRedraw = false;
                    setClipRect(0, 0, 240, 400);
                    int dialogY = drawDialog(lineCount + 1, 0, 2, -1);
                    dialogY += 23;
                    hudSprites[3].setPalette(0);
                    drawTextPlain(dialogTitleIds[cursors[0]], 3, 120, dialogY, 3);
                    // Centres the text block below the title. Example: 3 lines give 3 x 26 / 2 +
                    // 26 = 65 pixels down.
                    int textY = dialogY + (lineCount * 26 / 2 + 26);
                    hudSprites[0].setPalette(1);
                    drawUtf8TextBlock(wrapped, 0, 120, textY, 3);
                    cursorChanged[1] = false;
                }

                // swing runs -3 to 2, so the arrows move 0-3 pixels. Their area is filled black
                // first because the screen is not fully redrawn each frame.
                int swing = frameCounter % 6 - 3;
                int arrowHeight = sprites[48].getFrameHeight(7);
                int arrowWidth = sprites[48].getFrameWidth(7);
                int arrowOffset = swing > 0 ? swing : -swing;
                screenGraphics.setColor(0);
                if (cursors[1] >= 1) {
                    screenGraphics.fillRect(0, 200 - arrowHeight, arrowWidth << 1, arrowHeight * 3);
                    sprites[48].drawFrame(screenGraphics, 7, 14 - arrowOffset, 200, 1);
                }

                if (cursors[1] < 1) {
                    screenGraphics.fillRect(240 - arrowWidth * 2, 200 - arrowHeight, arrowWidth << 1, arrowHeight * 3);
                    sprites[48].drawFrame(screenGraphics, 7, arrowOffset + 226, 200, 0);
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
                    restorePreviousState();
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
                                playerPlace = 0;
                            } else if (gameMode == 1) {
                                playerPlace = 0;
                                takedownCount = medalThresholds[MathUtil.random(0, 3)];
                            } else if (gameMode == 4) {
                                targetHit = true;
                                playerPlace = 0;
                            }
                        } else {
                            playerPlace = (byte) MathUtil.random(0, 3);
                        }
                    }

                    if (keyStates[8] < 0) {
                        player.lap = lapLimit + 1;
                        if (gameMode != 0 && gameMode != 3 && gameMode != 2) {
                            if (gameMode == 5) {
                                playerPlace = 1;
                            } else if (gameMode == 1) {
                                takedownCount = 0;
                            } else if (gameMode == 4) {
                                Racer.fuelTable[0][0] = Racer.fuelTable[0][1];
                            }
                        } else {
                            playerPlace = 4;
                        }
                    }
                }

                // The race is finished when: lap exceeds lapLimit; mode 4 has slow motion over and
                // the target hit; or mode 1 reaches threshold [0]. Until then, modes 3-5 sum
                // deltaTime into bestScore as race time.
                if (!(raceOver = player.lap > lapLimit || gameMode == 4 && slowMotionTimer <= 0 && targetHit || gameMode == 1 && takedownCount >= medalThresholds[0])
                        && player.mode != -1
                        && (gameMode == 3 || gameMode == 4 || gameMode == 5)) {
                    bestScore += deltaTime;
                }

                if (boostTimer >= 0) {
                    boostTimer -= frameStep;
                }

                // Slow motion: slowMotionTimer drops by the real step, then the step for the rest of
                // this frame is cut to a third (409 becomes 136).
                if (slowMotionTimer > 0) {
                    if ((slowMotionTimer -= frameStep) > 0 && !raceOver) {
                        frameStep /= 3;
                        slowMotionActive = true;
                    } else {
                        slowMotionTimer = 0;
                        fullRedraw = true;
                        slowMotionActive = false;
                    }
                }

                stepFade();

                // Pays the combo when comboTimer runs out. Example: comboTotal 150 against a tier
                // of 200 adds 50, plus another 200 when partner is active.
                if (comboTimer > 0 && (comboTimer -= frameStep) <= 0) {
                    int tier = 0;
                    boolean doubled = marker.active;
                    for (; comboTotal > prizeValues[tier] && tier < prizeValues.length - 1; tier++) {
                    }

                    raceCash += prizeValues[tier] - comboTotal;
                    scoreTable[13] += prizeValues[tier] - comboTotal;
                    if (doubled) {
                        raceCash += prizeValues[tier];
                        scoreTable[13] += prizeValues[tier];
                    }

                    renderFlags |= 0x40;
                    pushEffect(tier, doubled);
                    comboCount = 0;
                    comboTotal = 0;
                }

                // cooldown runs only outside slow motion and sets 0x80 on the frame it expires.
                if (!slowMotionActive && cooldown > 0 && (cooldown -= frameStep) <= 0) {
                    renderFlags |= 0x80;
                }

                // Decays by 200 per 4096 of step, and the result is kept at zero or above.
                if (boostCameraPullback > 0 && (boostCameraPullback -= 200 * frameStep >> 12) < 0) {
                    boostCameraPullback = 0;
                }

                updateGame(frameStep);
                if (bossActive) {
                    toGrayscale(bgImage, 4096);
                    bossActive = false;
                }

                updateAngle(frameStep);
                randomizeParticles();
                // After the finish, all three gauges snap to energy. With neither slow motion nor
                // a fall, colCount catches up first and cellSize copies it on a later frame.
                if (raceOver) {
                    colCount = energy;
                    cellSize = energy;
                    cellPad = energy;
                } else if (!slowMotionActive && Racer.fallTime <= 0) {
                    if (colCount != energy) {
                        colCount = energy;
                    } else {
                        cellSize = colCount;
                    }

                    cellPad = colCount;
                } else {
                    colCount = energy;
                    if (slowMotionActive) {
                        int gap;
                        if ((gap = colCount - cellSize) > 0) {
                            // Closes the gap in proportion to the slow motion left. Example: gap
                            // 1000, step 100 and slowMotionTimer 2000 add 50. slowMotionTimer is positive
                            // whenever slowMotionActive is set.
                            cellSize += frameStep * gap / slowMotionTimer;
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
                            cellPad -= rate * frameStep >> 12;
                        }

                        if (cellPad < colCount) {
                            cellPad = colCount;
                        }
                    }
                }

                renderWorld();
                renderFrame();
                // The snapshot panel drops in from 104 pixels above while snapshotTimer is above 12288
                // and slides right by up to 142 pixels below 4096. Example: 2048 gives slideX =
                // 71.
                if (snapshotTimer > 0) {
                    snapshotTimer -= frameStep;
                    drawOverlay();
                    int slideX = 0;
                    int slideY = 0;
                    if (snapshotTimer < 4096) {
                        slideX = (4096 - snapshotTimer) * 142 / 4096;
                    } else if (snapshotTimer > 12288) {
                        slideY = (snapshotTimer - 12288) * 104 / 4096;
                    }

                    screenGraphics.setColor(16777215);
                    fillClipRect(slideX + 98, 60 - slideY, bgImage.getWidth() + 4, 104);
                    screenGraphics.drawImage(bgImage, slideX + 100, 62 - slideY, Graphics.TOP | Graphics.LEFT);
                    fillClipRect(slideX + 98, 60 - slideY + 100 + 4, 124, 16);
                    drawNumber(prizeValues[speedTrapPrizeIndex], 123, 0, 2, slideX + 160, 178 - slideY, 33);
                }

                // Each frame pulls every offset toward its mode's target by animTimer / 6144 of
                // the remaining gap. Example: offset 500, target 420 and animTimer 3072 give 460.
                if (animTimer > 0) {
                    if ((animTimer -= frameStep) < 0) {
                        animTimer = 0;
                    }

                    int targetOffset = levelSpeeds[player.mode];
                    cameraOffsetY = targetOffset + (cameraOffsetY - targetOffset) * animTimer / 6144;
                    int targetHeight = levelScales[player.mode];
                    roadWidth = targetHeight + (roadWidth - targetHeight) * animTimer / 6144;
                    int targetDepth = levelOffsets[player.mode];
                    sceneShiftY = targetDepth + (sceneShiftY - targetDepth) * animTimer / 6144;
                }

                // Decides success per mode. Modes 0, 2 and 3 compare the placing in playerPlace,
                // mode 1 uses the score, mode 4 the target and mode 5 first place.
                if (raceOver) {
                    raceWon = false;
                    if (gameMode == 5) {
                        raceWon = playerPlace == 0;
                    } else if (gameMode == 1) {
                        raceWon = takedownCount >= medalThresholds[2];
                    } else if (gameMode == 0) {
                        raceWon = playerPlace <= 2;
                    } else if (gameMode == 4) {
                        raceWon = targetHit;
                    } else if (gameMode == 3) {
                        if (!timerRunning) {
                            bestScore = (int) (bestScore + startTime * 1000L);
                            timerRunning = true;
                        }

                        raceWon = playerPlace < 3;
                    } else if (gameMode == 2) {
                        raceWon = playerPlace < 3;
                    }

                    drawOverlay();
                    if (raceWon && gameMode != 4) {
                        // Medal 0 is best. Frame 17 + (2 - medal) picks frame 19 for medal 0 and
                        // frame 17 for medal 2.
                        int medal = playerPlace;
                        byte eventIndex = stateBytes[1];
                        // A mode-5 win unlocks the event's requiredCars item the first time only,
                        // marked in flags.
                        if (gameMode == 5 && carOwned[requiredCars[eventIndex] + 1] == 0) {
                            carOwned[requiredCars[eventIndex] + 1] = 1;
                            queueUnlock(2, requiredCars[eventIndex] + 1);
                            completionPercent += 2;
                        }

                        if (gameMode == 1) {
                            if (takedownCount >= medalThresholds[0]) {
                                medal = 0;
                            } else if (takedownCount >= medalThresholds[1]) {
                                medal = 1;
                            } else if (takedownCount >= medalThresholds[2]) {
                                medal = 2;
                            }
                        }

                        playerSprite.drawFrame(screenGraphics, 17 + (2 - medal), 120, 203, 0);
                    }

                    screenGraphics.setColor(0);

                    // Dark lines every 2 pixels from y 193 to 207 form the banner behind the
                    // result text.
                    for (int lineY = 193; lineY < 208; lineY += 2) {
                        screenGraphics.drawLine(0, lineY, 240, lineY);
                    }

                    if (gameMode == 4 || !raceWon) {
                        drawTextPlain(raceWon ? 76 : 77, 3, 120, 200, 3);
                    }

                    // Once the player has stopped, the jingle starts when elapsedTime is 0. The
                    // game continues after the jingle ends and 5 x 4096 have passed, or after 10 x
                    // 4096 in any case.
                    if (player.speed == 0) {
                        if (gameMode == 4 && raceWon && animTick % 4 < 2) {
                            drawNumber(raceCash, 123, 0, 3, 120, 95, 17);
                        }

                        if (elapsedTime == 0L) {
                            MathUtil.playSound(raceWon ? 5 : 6, 0, 1);
                        }

                        if (!MathUtil.isPlaying(0) && elapsedTime > 20480L || elapsedTime > 40960L) {
                            MathUtil.stopSound(0);
                            // A failed normal race goes to the retry dialog (45). Successes and
                            // random events wait for confirmation.
                            if (!raceWon && !quickRaceMode) {
                                changeState(45);
                                break;
                            }

                            if (frameCounter % 16 < 8) {
                                hudSprites[3].setPalette(0);
                                drawTextBlock(wrapText(MathUtil.getText(117), 3, 220), 3, 120, 335, 17);
                            }

                            // Keys 15 and 6, or a touch in the 140 x 40 box at (50, 325), confirm.
                            // Until then the scene stays on this frame.
                            if (keyStates[15] >= 0 && keyStates[6] >= 0 && !isPointInRect(50, 325, 140, 40)) {
                                break;
                            }

                            if (!quickRaceMode) {
                                byte eventIndex = stateBytes[1];
                                byte stage = stateBytes[2];
                                // Records keep the higher value in modes 1 and 2 and the lower
                                // time in modes 0, 3, 4 and 5. -1 always accepts the new value.
                                if (gameMode != 0 && gameMode != 4 && gameMode != 3 && gameMode != 5) {
                                    if (gameMode == 2) {
                                        if (bestResults[eventIndex][stage] == -1 || bestScore > bestResults[eventIndex][stage]) {
                                            bestResults[eventIndex][stage] = bestScore;
                                        }
                                    } else if (gameMode == 1 && (bestResults[eventIndex][stage] == -1 || takedownCount > bestResults[eventIndex][stage])) {
                                        bestResults[eventIndex][stage] = takedownCount;
                                    }
                                } else if (bestResults[eventIndex][stage] == -1 || bestScore < bestResults[eventIndex][stage]) {
                                    bestResults[eventIndex][stage] = bestScore;
                                }

                                if (gameMode == 5) {
                                    // The mode-5 prize is paid doubled (<< 1) and also stored in
                                    // earningsCounters[9][1].
                                    raceCash += LevelData.prizes[stateBytes[3]] << 1;
                                    earningsCounters[9][1] = LevelData.prizes[stateBytes[3]] << 1;
                                } else if (gameMode == 1) {
                                    if (takedownCount >= medalThresholds[0]) {
                                        playerPlace = 0;
                                    } else if (takedownCount >= medalThresholds[1]) {
                                        playerPlace = 1;
                                    } else if (takedownCount >= medalThresholds[2]) {
                                        playerPlace = 2;
                                    }
                                }

                                scoreTable[16] = raceCash;
                                // The first completion grants 2 points. After that, the stored
                                // medal slot only moves down to better results.
                                if (bestMedals[eventIndex][stage] == -1) {
                                    completionPercent += 2;
                                    bestMedals[eventIndex][stage] = (byte) playerPlace;
                                } else if (bestMedals[eventIndex][stage] > (byte) playerPlace) {
                                    bestMedals[eventIndex][stage] = (byte) playerPlace;
                                }

                                if (playerCash > 99999999) {
                                    playerCash = 99999999;
                                }
                            }

                            if (compactLayout) {
                                changeState(54);
                                break;
                            }

                            changeState(41);
                            break;
                        }

                        // elapsedTime grows only after the player has stopped at the finish.
                        elapsedTime += frameStep;
                    }
                }

                fullRedraw = false;
                if ((frameCounter & 7) == 0) {
                }
                break;
            }
            case 48:
                renderWorld();
                renderFrame();
                // When the wreck timer expires, the racers are cleared and the game goes to the
                // respawn scene (51) and then back to the race. Example penalty: counter 75 loses
                // 37, unless stateBytes[4] is 1, which takes 1.
                if ((wreckTimer -= frameStep) <= 0) {
                    keyStates[15] = 0;
                    eventProgress = 0;
                    Racer.despawnPacer();
                    Racer.clearMarker();
                    coinCar.active = false;
                    ended = false;
                    respawnTimer = 819;
                    pushState(51, 47);
                    int penalty;
                    if (stateBytes[4] == 1) {
                        penalty = 1;
                    } else {
                        penalty = raceCash / 2;
                    }

                    raceCash -= penalty;
                    scoreTable[14] -= penalty;
                    scoreTable[15]++;
                }
                break;
            case 49: {
                Graphics savedGraphics = screenGraphics;
                screenGraphics.setColor(16777215);
                setClipRect(0, 0, 240, 400);
                fillClipRect(0, 0, 240, 400);
                // Render the world into the snapshot image
                (screenGraphics = bgImage.getGraphics()).translate(-(120 - bgImage.getWidth() / 2), -(369 - bgImage.getHeight()));
                renderWorld();
                screenGraphics.translate(120 - bgImage.getWidth() / 2, 369 - bgImage.getHeight());
                // The speed is drawn at the image's top-left after the translation is undone, and
                // graphics is restored before any other drawing.
                drawNumber(convertSpeed(player.speed), useMetric ? 39 : 40, 0, 2, 0, 0, 20);
                screenGraphics = savedGraphics;
                bossActive = true;
                snapshotPending = false;
                changeState(47);
                break;
            }
            case 50: {
                // Start sequence before the race
                if (modeY >= 3) {
                    // modeX times the current step from step 3 onwards. Each later step resets it
                    // when it moves on.
                    modeX += frameStep;
                }

                boolean skidActive = true;
                if (Racer.boostTime > 0) {
                    Racer.boostTime -= frameStep;
                } else {
                    skidActive = false;
                    Racer.boostTime = 0;
                }

                player.addSkid(frameStep, 10240, 6, skidActive);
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
                                        if ((colCount += frameStep >> 1) > cellSize) {
                                            colCount = cellSize;
                                        }

                                        cellPad = colCount;
                                    }

                                    modeZ += frameStep >> 1;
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
                                // launch = (paintedNeedleAngle - 1024) x 8, so only paintedNeedleAngle
                                // 1280-1536 falls within 2048-4096 and earns full energy and flag
                                // 0x80000.
                                if ((launch = ((paintedNeedleAngle - 1024) << 12) / 512) >= 2048 && launch <= 4096) {
                                    energy = 4096;
                                    renderFlags |= 0x80000;
                                }

                                Racer.clearSkids();
                                changeState(47);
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
                    updateGame(frameStep);
                }

                renderWorld();
                renderFrame();
                drawOverlay();
                if (overlayFrame != -1) {
                    int alpha;
                    // Each overlay stays opaque until modeX 1638, then fades out by 2457. Example:
                    // modeX 2048 gives (409 << 8) / 819 = 127. The value is clamped to 1-255.
                    if (modeX > 1638) {
                        alpha = ((2457 - modeX) << 8) / 819;
                    } else {
                        alpha = 255;
                    }

                    setSpriteAlpha(overlayFrame, Math.min(Math.max(alpha, 1), 255));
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
                    angle += Math.min(Math.max(frameStep * 3, 0), 4096) * (1024 - angle) >> 12;
                    break;
                }

                if (keyStates[15] == 1 || keyStates[11] == 1 || keyStates[6] == 1 || keyStates[3] == 1) {
                    Racer.boostTime = 3276;
                }

                player.updateTraffic(frameStep);
                angle += Math.min(Math.max(frameStep * 3, 0), 4096) * (1792 - angle) >> 12;
                break;
            }
            case 51:
                screenGraphics.setColor(0);
                setClipRect(0, 0, 240, 400);
                screenGraphics.fillRect(0, 0, 240, 400);
                // The screen stays black until respawnTimer runs out. Then the player is placed at
                // its track position and moved forward past segments whose top flag nibble is 0x8.
                if ((respawnTimer -= frameStep) < 0) {
                    player.setTrack(player.lap, player.trackPos, player.posY, 0);
                    while ((frameCodes[player.trackPos] & 0xf000) == 32768) {
                        player.moveBy(1024);
                    }

                    cameraHeightOffset = player.posX;
                    player.airborne = false;
                    player.endSkid();
                    Racer.fallTime = 0;
                    Racer.tiltFrame = -1;
                    Racer.clearSignal();
                    // Outside modes 2 and 3, an active rival is placed 9216 ahead and reset to
                    // rest, and the ally is turned off.
                    if (gameMode != 2 && gameMode != 3 && ally.active) {
                        ally.setTrack(player.lap, player.trackPos, player.posY, 9216);
                        ally.speed = 0;
                        ally.posX = 0;
                        ally.state = 0;
                        ally.refuel();
                    }

                    if (gameMode == 5 && player.lap < 2) {
                        allyLeadSegments += 30;
                        handleEvent(15);
                    }

                    if (gameMode != 2 && gameMode != 3) {
                        trafficCar.active = false;
                    }

                    // Sets trafficSpawnTimer to 16384 (4 x 4096) and clears input and timers so the race
                    // resumes cleanly.
                    trafficSpawnTimer = 16384;
                    clearKeyStates();
                    restoreSavedState();
                }
                break;
            case 54:
                updateOnlineConfirm();
                break;
            case 55:
                updateOnlineNotice();
                break;
            case 56:
                updateOnlineMenu();
                break;
            case 57:
                updateHighscoreList();
                break;
            default:
                break;
        }

        // animTick increments on every call, including frames whose case ended with an early
        // break.
        animTick++;
    }


    /*
     * A GameCanvas whose state is all static: it draws a seven-row options menu, turns touch input
     * into synthetic key presses for each scene, and folds round results into experience, level and
     * score progress. Pointer callbacks only record positions. handleInput reads those positions once
     * per frame, hit-tests them against the current scene's layout and clears them, so each tap acts
     * once. Rewards flow in order: updateExperience raises experiencePoints, updateLevelProgress and
     * advanceLevelAnimation turn it into a level and a 0..240 bar, and newly met thresholds are pushed
     * into queueUnlock's fixed slots for later display. The cursors and cursorChanged arrays are shared
     * by the menu, the touch handlers and the redraw code.
     */

    /**
     * First country shown in the six-row country window, kept so the cursor row stays visible.
     */
    private static int listScrollOffset;
    static int bossPhase;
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
    private static int pulseA;
    private static int pulseB;
    private static int pulseIndex;
    /**
     * Sub-screen of the online menu: 0 is the item list, 1 and 2 are name and number entry, 3 is
     * the country list, and 4 and 5 run the request sequence.
     */
    private static int onlineMode;

    /**
     * Runs one frame of the pause menu. It repaints everything when fullRedraw is set, otherwise only
     * the rows whose highlight moved. It then polls the toggles on rows 2 and 3 and maps a
     * confirmed row to a scene change.
     */
    private static void updatePauseMenu() {
        if (fullRedraw) {
            // Any of these flags sends the selection back to row 0 on a full redraw, and clears
            // the previous row too so no stale highlight is repainted.
            if (menuFlagA || menuFlagB || stateJustChanged) {
                cursors[1] = 0;
                cursors[0] = 0;
            }
            cursorChanged[0] = true;
        }
        if (fullRedraw) {
            if (menuFlagA || menuFlagB) {
                renderWorld();
                renderFrame();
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
                drawPauseMenuRow(menuY, i);
            }
            fullRedraw = false;
            cursorChanged[0] = false;
        } else if (cursorChanged[0]) {
            // Partial path: it wipes the highlight column (x 0..50, y 86..314), then redraws the
            // current row and, if different, the previous one. Row n sits at y = 135 + 26n, so row
            // 2 is drawn at 187.
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 81 + 5, 104 - 54, 228);
            // A toggled row changes its label text, so its text area is cleared first, starting 13
            // px above the row's y; otherwise the old and new labels would overlap.
            if (cursorChanged[1]) {
                screenGraphics.fillRect(70, 122 + cursors[0] * 26, 170, 26);
            }
            drawPauseMenuRow(135 + cursors[0] * 26, cursors[0]);
            if (cursors[0] != cursors[1]) {
                drawPauseMenuRow(135 + cursors[1] * 26, cursors[1]);
            }
            cursorChanged[0] = false;
        }
        // While row 2 or 3 is highlighted, toggleSetting is polled every frame and its result
        // decides whether the row is repainted next frame.
        if (cursors[0] == 2) {
            cursorChanged[0] = toggleSetting(0);
        } else if (cursors[0] == 3) {
            cursorChanged[0] = toggleSetting(1);
        }
        selectionActive = (cursors[0] != 0);
        // The current row is saved as the previous one before handleDpad can move it, which
        // lets next frame's partial redraw erase the old highlight.
        cursors[1] = cursors[0];
        // On a confirmed choice the row picks the next scene: row 0 goes to 42, rows 1, 5 and 6 to
        // 44, row 4 to 46. Rows 2 and 3 only flag their label for repainting.
        if (handleDpad(0, pauseMenuLabelIds.length, 11, 12, true)) {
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

    private static void drawPauseMenuRow(int y, int n) {
        // The selected row gets sprite 48 at x 15, 3 px above its text, and hudSprites[0] in mode
        // 1; other rows use mode 0.
        if (cursors[0] == n) {
            sprites[48].drawFrame(screenGraphics, 0, 15, y - 3, 0);
            hudSprites[0].setPalette(1);
        } else {
            hudSprites[0].setPalette(0);
        }
        int code = -1;
        // Rows 2 and 3 append a second text chosen by a flag: row 2 uses id 27 or 26 by soundOn,
        // row 3 uses 39 or 40 by useMetric. Other rows keep code -1 and draw their label alone.
        switch (n) {
            case 2: {
                code = soundOn ? 27 : 26;
                break;
            }
            case 3: {
                code = useMetric ? 39 : 40;
                break;
            }
        }
        if (code == -1) {
            drawTextPlain(pauseMenuLabelIds[n], 0, 70, y, 6);
        } else {
            drawTextLine(new StringBuffer().append(MathUtil.getText(pauseMenuLabelIds[n])).append(MathUtil.getText(code)).toString(), 0, 70, y, 6);
        }
    }

    private static void applySoundVolume() {
        // Channel 0 is set to full volume or silence from the same soundOn flag that picks row
        // 2's label.
        MathUtil.setVolume(0, soundOn ? 100 : 0);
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
        // Rows are handled from the bottom up, and each row from its right end, so no cell is
        // overwritten before it is read. Row r is written starting at r*width + r*(destX - width)
        // = r*destX, and each cell it reads from is set to 0 afterwards, except in row 0, which
        // stays in place.
        for (int row = height - 1; row >= 0; --row) {
            total -= stride;
            int rowStart = row * width;
            for (int col = width - 1; col >= 0; --col) {
                pixels[rowStart + total + col] = pixels[rowStart + col];
                if (total != 0) pixels[rowStart + col] = 0;
            }
        }
    }

    private static void unlockBuildings() {
        for (int i = 0; i < buildingStates.length; ++i) {
            // A stage unlocks once currentLevel reaches its required level in stageInfo[i][3]. The
            // flag check means each stage is queued as a type-4 event only once, however often
            // this runs.
            if (buildingStates[i] == 0 && currentLevel >= LevelData.buildings[i][3]) {
                buildingStates[i] = 1;
                queueUnlock(4, i);
                completionPercent += 2;
            }
        }
    }

    /**
     * Computes the experience gain for the round from the mode and slot tables, adds 20% when
     * stateBytes[4] is 2, adds the gain to experiencePoints up to the cap, and then unlocks every grid
     * cell whose threshold has now been reached.
     */
    private static void updateExperience() {
        int previousExperience = experiencePoints;
        experienceGain = 0;
        // Nothing is gained once experiencePoints is at the cap; experienceGain stays 0 in that case and in
        // any mode/slot combination below that matches no table.
        if (previousExperience < experienceLevels[29]) {
            if (gameMode == 5) {
                if (playerPlace == 0) {
                    experienceGain = bossTargets[stateBytes[1]][0];
                }
            } else if (gameMode == 4) {
                if (targetHit) {
                    experienceGain = bonusTargets[stateBytes[1]][0];
                }
            } else if (playerPlace < 3) {
                experienceGain = eventTargets[gameMode][playerPlace];
            }
            if (stateBytes[4] == 2) {
                // The bonus is an integer fifth: a gain of 37 becomes 37 + 7 = 44.
                experienceGain += experienceGain / 5;
            }
            // Crossing the cap adds one to completionPercent and clamps experiencePoints, so the cap
            // is never exceeded.
            if ((experiencePoints += experienceGain) >= experienceLevels[29]) {
                ++completionPercent;
                experiencePoints = experienceLevels[29];
            }
            int row = 0;
            while (row < eventResults.length) {
                int col = 0;
                while (col < eventResults[row].length) {
                    if (experiencePoints >= eventLevels[row][col] && eventResults[row][col] == 0) {
                        eventResults[row][col] = 1;
                        // Type-1 events pack the row into the high 16 bits and
                        // eventTable[row][col][0] into the low bits, e.g. row 2 with value 5 gives
                        // 131077. Unlocking a row's first cell also queues a type-0 event carrying
                        // just the row.
                        queueUnlock(1, (row << 16) + eventTable[row][col][0]);
                        if (col == 0) {
                            queueUnlock(0, row);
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
        // leveledUp is true only when the recomputed level is higher than before.
        leveledUp = ((currentLevel = findLevelForExp(experiencePoints)) > previousLevel);
        // For the bar maths, level 30 is treated as 29 so that thresholds[level] stays in range.
        // findLevelForExp never returns 0, so level - 1 is at least 0.
        int level = (currentLevel < 30) ? currentLevel : 29;
        // Bar width is 240 * (exp - lower bound) / (level span). For example, bounds 300 and 500
        // with 400 experience give 240 * 100 / 200 = 120 px.
        int progress = levelBarWidth = 240 * (experiencePoints - experienceLevels[level - 1]) / (experienceLevels[level] - experienceLevels[level - 1]);
        if (currentLevel != 30) {
            // rankTier becomes the index of the first tierThresholds entry above the level. With
            // steps {5,10,20} and level 12 that is 2; at level 30 it is one past the last index.
            for (int i = 0; i < tierThresholds.length; ++i) {
                if (currentLevel < tierThresholds[i]) {
                    rankTier = i;
                    break;
                }
            }
        } else {
            rankTier = tierThresholds.length;
        }
        unlockBuildings();
    }

    private static int findLevelForExp(int exp) {
        // Returns the smallest i in 1..29 with exp < thresholds[i], or 30 when exp reaches
        // thresholds[29]. thresholds[0] is never compared, so any exp below thresholds[1] gives
        // level 1.
        int level = 30;
        for (int i = 1; i < 30; ++i) {
            if (exp < experienceLevels[i]) {
                level = i;
                break;
            }
        }
        return level;
    }

    /**
     * Advances the level bar by 4 px per frame and keeps levelBarExperience in step, scaled back to
     * experience. Returns true once the bar reaches the width that experiencePoints implies, snapping to
     * it exactly.
     */
    private static boolean advanceLevelAnimation() {
        int level = currentLevel < 30 ? currentLevel : 29;
        // The target is computed with the level as it was on entry, before this frame can
        // increment currentLevel.
        int progressTarget = 240 * (experiencePoints - experienceLevels[level - 1]) / (experienceLevels[level] - experienceLevels[level - 1]);
        levelBarExperience = (levelBarWidth += 4) * (experienceLevels[level] - experienceLevels[level - 1]) / 240;
        // A full bar below level 30 advances the level and raises both flags. The bar restarts at
        // 0 except on reaching 30, where it stays full.
        if (levelBarWidth >= 240 && currentLevel < 30) {
            ++currentLevel;
            levelEndRedraw = true;
            if (currentLevel < 30) {
                levelBarWidth = 0;
            }
            leveledUp = true;
        }
        // Example: target 120 with the bar at 118 gives 122, which is clamped to 120 and ends the
        // animation.
        if (levelBarWidth >= progressTarget) {
            levelBarWidth = progressTarget;
            levelBarExperience = experiencePoints - experienceLevels[level - 1];
            return true;
        }
        return false;
    }

    /**
     * Picks this round's score bonus into earningsCounters[0][1] with the same mode/slot rules as
     * updateExperience, reading column 1 of the alternate tables. When no rule matches, the
     * previous value is kept and added again.
     */
    private static void awardRaceCash() {
        if (gameMode == 5) {
            if (playerPlace == 0) {
                earningsCounters[0][1] = bossTargets[stateBytes[1]][1];
            }
        } else if (gameMode == 4) {
            if (targetHit) {
                earningsCounters[0][1] = bonusTargets[stateBytes[1]][1];
            }
        } else if (playerPlace < 3) {
            earningsCounters[0][1] = eventRewards[gameMode][playerPlace];
        }
        raceCash += earningsCounters[0][1];
        // raceCash accumulates the bonuses, and playerCash accumulates raceCash itself. The sum with
        // moneySpent is widened to long before the comparisons.
        long basis = (playerCash += raceCash) + moneySpent;
        // Achievement rows start at 2 and columns at 1. Each cell unlocks once when the basis
        // reaches partOptionStats[i][j][0] * 10000 (a stored 5 means 50000), and it is queued as a type-3
        // event packed as (i << 16) + j.
        for (int i = 2; i < partOptionStates.length; ++i) {
            for (int j = 1; j < partOptionStates[i].length; ++j) {
                if (basis >= partOptionStats[i][j][0] * 10000 && partOptionStates[i][j] == 0) {
                    partOptionStates[i][j] = 1;
                    queueUnlock(3, (i << 16) + j);
                    ++completionPercent;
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
    private static void queueUnlock(int type, int value) {
        if (unlockQueue == null) {
            unlockQueue = new int[5][];
        }
        if (unlockQueue[type] == null) {
            unlockQueue[type] = new int[10];
            for (int i = 0; i < unlockQueue[type].length; ++i) {
                unlockQueue[type][i] = -1;
            }
        }
        for (int i = 0; i < unlockQueue[type].length; ++i) {
            if (unlockQueue[type][i] == -1) {
                unlockQueue[type][i] = value;
                return;
            }
        }
    }

    private void fireKey(int keyCode) {
        if (pointerDragging) {
            return;
        }
        // A press is always followed by its release, so handlers see one complete key stroke.
        keyPressed(keyCode);
        keyReleased(keyCode);
    }

    protected final void pointerPressed(int x, int y) {
        // Scene 47 acts while the finger is down, so the press position becomes the tap; other
        // scenes act on release, so a press clears any pending tap.
        if (gameState == 47) {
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
        pointerDown = true;
        pointerUp = false;
        pointerDragging = false;
    }

    protected final void pointerReleased(int x, int y) {
        // Mirrors pointerPressed: scene 47 drops the tap on release, and other scenes get their
        // tap at the release point.
        if (gameState == 47) {
            pointerX = (pointerY = -1);
        } else {
            pointerX = x;
            pointerY = y;
        }
        // Releases the key code held in lastKeyCode, then sets it to -256.
        keyReleased(lastKeyCode);
        lastKeyCode = -256;
        pointerDown = false;
        pointerUp = true;
        pointerDragging = false;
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
        if (pointerDragging) {
            pointerX = pressX;
            pointerY = pressY;
        }
    }

    protected final void pointerDragged(int x, int y) {
        // In these scenes a drag moves both the tap and the press point so the selection follows
        // the finger; in every scene it sets pointerDragging, which stops activation.
        if (gameState == 47 || gameState == 11 || gameState == 54 || gameState == 56 || gameState == 14 || gameState == 16 || gameState == 17 || gameState == 18 || gameState == 43 || gameState == 44 || gameState == 22 || gameState == 34 || gameState == 21 || gameState == 30 || gameState == 26 || gameState == 33 || gameState == 27) {
            pointerX = x;
            pointerY = y;
            pressX = x;
            pressY = y;
        }
        pointerDragging = true;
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
        if (!pointerDragging && gameState != 47 && gameState != 50) {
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
        switch (gameState) {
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
                fullRedraw = true;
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
                for (int i = 0; i < optionRowIds.length; ++i) {
                    // One 30-px row per optionRowIds entry, centred on y 129 + 30i.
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
                for (int i = 0; i < LevelData.menuKeys.length; ++i) {
                    // One 38-px row per mode, every 40 px from y 148, written into the slot chosen
                    // by menuDepth.
                    if (isPointInRect(0, 160 + i * 40 - 12, 240, 38)) {
                        fireKey(-5);
                        cursors[menuDepth] = i;
                        cursorChanged[menuDepth] = true;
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
                int rows = nameGrid.length;
                int cols = nameGrid[0].length;
                int width = cols * 22 - 2;
                int startX;
                int x = startX = (240 - width >> 1) + width - 20;
                int y = 185;
                int w = 20;
                for (int row = 0; row < rows; ++row) {
                    for (int col = cols - 1; col >= 0; --col) {
                        if (nameGrid[row][col] != null) {
                            if (isPointInRect(x, y, w, 24)) {
                                cursorRow = row;
                                cursorCol = col;
                                // A drag only moves the grid cursor; a plain tap also activates
                                // the cell and clears the tap.
                                if (pointerDragging) {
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
                if (!dialogOpen) {
                    checkSoftKeys(40 - 3, 200 + 3, 155 - 33);
                    // What the selected item offers depends on its flag. Flag 1 gives a 140x60
                    // button at (50, 246). Any other non-zero flag gives a column of 28x28 boxes
                    // at x 196, every 35 px from y 156, which send key 12 and write slot
                    // menuDepth + 1. Flag 0 leaves only the soft keys.
                    if (carOwned[cursors[menuDepth]] == 1) {
                        if (isPointInRect((240 - 140) / 2, 280 - 34, 140, 60)) {
                            fireKey(-5);
                            break;
                        }
                        break;
                    } else if (carOwned[cursors[menuDepth]] != 0) {
                        int y = 160;
                        for (int i = 0; i < carPaintColors[cursors[menuDepth]].length; ++i) {
                            if (isPointInRect(196, y - 4, 28, 28)) {
                                fireKey(12);
                                cursors[menuDepth + 1] = i;
                                cursorChanged[menuDepth] = true;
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
                for (int i = 0; i < eventTable[0].length; ++i) {
                    // One 46x48 cell per eventTable[0] entry, every 48 px from x 1 at y 45.
                    if (isPointInRect(0 + i * 48 + 1, 160 - 115, 46, 48)) {
                        fireKey(-5);
                        cursors[menuDepth] = i;
                        cursorChanged[menuDepth] = true;
                        break;
                    }
                }
                checkSoftKeys(40 - 3, 200 + 3, 177 - 65);
                break;
            }
            case 33: {
                for (int i = 0; i < LevelData.prizes.length; ++i) {
                    // Cells 48x74, every 64 px from x 0, at y 119, one per icon.
                    if (isPointInRect(0 + 24 + i * 64 - 24, 119, 48, 74)) {
                        fireKey(-5);
                        cursors[menuDepth] = i;
                        cursorChanged[menuDepth] = true;
                        break;
                    }
                }
                checkSoftKeys(40 - 3, 200 + 3, 290 - 58);
                break;
            }
            case 30: {
                if (!dialogOpen) {
                    for (int i = 0; i < 4; ++i) {
                        // Four 22-px rows, every 23 px from y 239, spanning x 8..192.
                        if (isPointInRect(8, 226 + i * (22 + 1) + 13, 184, 22)) {
                            fireKey(-5);
                            cursors[menuDepth] = i;
                            cursorChanged[menuDepth] = true;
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
                // Only onlineMode 3 reacts to touch. It shows up to six names plus an arrow row above
                // and below, centred in 400 px: six names give 8 rows and startY = (400 - 182) >>
                // 1 = 109, plus 13 when not compact.
                switch (onlineMode) {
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
                        if (!pointerUp) {
                            if (cursors[3] == 0 || cursors[3] == itemCount - 1) {
                                int dir = 1;
                                if (cursors[3] == 0) {
                                    dir = -1;
                                }
                                int triggers = 0;
                                if (pointerUp) {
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
                                if (!pointerUp && pulseB > 0) {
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
                // without a release. The box around the player, from player.screenY - 125 to player.screenY -
                // 18, or the bar at (21, 385), presses -5. The area below the player down to y 369
                // presses -2.
                if (pointerX > 0 && pointerY > 181 && pointerX < 90 && pointerY < 369) {
                    keyPressed(-3);
                }
                if (pointerX > 150 && pointerY > 181 && pointerX < 240 && pointerY < 369) {
                    keyPressed(-4);
                }
                if (pointerX > player.screenX - 25 && pointerY > player.screenY - 125 && pointerX < player.screenX + 25 && pointerY < player.screenY + 107 - 125 || isPointInRect(21, 385, 99, 9)) {
                    keyPressed(-5);
                }
                if (pointerX > player.screenX - 25 && pointerY > player.screenY + 107 - 125 && pointerX < player.screenX + 25 && pointerY < 369) {
                    keyPressed(-2);
                }
                if (isPointInRect(2, 60, 30, 30)) {
                    fireKey(-6);
                }
                // A press in the play area draws a ring 4 px thick from four concentric arcs in
                // selectColor, growing by 5 while below 20. After release it is redrawn in titleColor
                // and shrunk by 5 until it drops below 0.
                if (pressX > 0 && pressY > 80 && pressX < 240 && pressY < 349) {
                    if (pointerDown && !pointerUp) {
                        screenGraphics.setColor(selectColor);
                        screenGraphics.drawArc(pressX - touchRingSize / 2, pressY - touchRingSize / 2, touchRingSize, touchRingSize, 0, 360);
                        screenGraphics.drawArc(pressX - (touchRingSize - 1) / 2, pressY - (touchRingSize - 1) / 2, touchRingSize - 1, touchRingSize - 1, 0, 360);
                        screenGraphics.drawArc(pressX - (touchRingSize - 2) / 2, pressY - (touchRingSize - 2) / 2, touchRingSize - 2, touchRingSize - 2, 0, 360);
                        screenGraphics.drawArc(pressX - (touchRingSize - 3) / 2, pressY - (touchRingSize - 3) / 2, touchRingSize - 3, touchRingSize - 3, 0, 360);
                        if (touchRingSize < (400 - 360) / 2) {
                            touchRingSize += 5;
                        }
                    } else if (touchRingSize >= 0) {
                        screenGraphics.setColor(titleColor);
                        screenGraphics.drawArc(pressX - touchRingSize / 2, pressY - touchRingSize / 2, touchRingSize, touchRingSize, 0, 360);
                        screenGraphics.drawArc(pressX - (touchRingSize - 1) / 2, pressY - (touchRingSize - 1) / 2, touchRingSize - 1, touchRingSize - 1, 0, 360);
                        screenGraphics.drawArc(pressX - (touchRingSize - 2) / 2, pressY - (touchRingSize - 2) / 2, touchRingSize - 2, touchRingSize - 2, 0, 360);
                        screenGraphics.drawArc(pressX - (touchRingSize - 3) / 2, pressY - (touchRingSize - 3) / 2, touchRingSize - 3, touchRingSize - 3, 0, 360);
                        touchRingSize -= 5;
                    }
                }
                // A press inside the thin band y 221..229 requests a full redraw.
                if (pressX > 0 && pressY > 220 && pressX < 240 && pressY < 230) {
                    fullRedraw = true;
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

    private static void stopOnlineRequest() {
        pulseIndex = 0;
        // Both stop calls on serverSession are made, cancelRequest first.
        serverSession.cancelRequest();
        serverSession.closeRequest();
    }

    private static void drawOnlineBackdrop() {
        // Compact layout redraws the race behind the screen, as the pause menu does on a resume;
        // otherwise the menu background is drawn.
        if (compactLayout) {
            renderWorld();
            renderFrame();
            return;
        }
        drawTitleScreen();
    }

    private static void leaveOnlineMenu() {
        // Compact layout jumps straight to scene 41. Otherwise the menu state is reset, sound 0
        // is played once and the menu is popped.
        if (compactLayout) {
            changeState(41);
            return;
        }
        resetOnlineState();
        try {
            MathUtil.playSound(0, 0, 1);
        } catch (Exception ex) {}
        popMenu();
    }


    /*
     * Runs the online high-score screens of the game canvas as per-frame update methods that share
     * static state. Each one draws its fixed parts when fullRedraw is set, repaints only while a
     * redraw flag is raised, and reads keyStates to move on. The online menu keeps the player's name,
     * number and country in userFields. Through onlineMode it switches into text entry, a scrolling
     * country list, or a request sequence on serverSession that logs in, submits the score or asks for a
     * ranking, then fetches a table for the high-score list. Small helpers mask numbers, turn images
     * gray in bands and convert fixed-point speeds.
     */

    /**
     * Item whose text is scrolling as a marquee, or -1; while it matches the cursor, the owning
     * layer is redrawn every frame so the scroll keeps moving.
     */
    private static int scrollingItem;
    static Racer[] entities;
    static int stateTime;
    static boolean demo;
    static int particleMode;
    static boolean particlesOn;
    private static int[] touchZones;
    /**
     * Position in the online request sequence: even steps issue a call on serverSession, odd steps
     * poll it, 8 ends with the table loaded and -1 marks a failure.
     */
    private static int requestStep;
    /**
     * Last status read from serverSession; -1 means still pending, 0 means success, and any other
     * value ends the sequence with a message.
     */
    private static int requestResult;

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
        if (fullRedraw) {
            clearKeyStates();
            drawOnlineBackdrop();
            drawSoftKeys(null, MathUtil.getText(0), 5);
            hudSprites[1].setPalette(0);
            drawTextBlock(wrapText(MathUtil.getText(16), 1, 240), 1, 120, 200, 3);
            fullRedraw = false;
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
        if (fullRedraw) {
            clearKeyStates();
            drawOnlineBackdrop();
            cursors[1] = 1;
            cursorChanged[1] = true;
            fullRedraw = false;
        }
        if (cursorChanged[1]) {
            fillClipRect(0, 0, 240, 400);
            // drawDialog returns the top y of the frame it drew, and the title and the two
            // rows are laid out below it in 26-pixel steps.
            int y = drawDialog(4, 0, -1, 1);
            y += 36;
            drawTextBlock(wrapText(MathUtil.getText(4), 3, 240), 3, 120, y, 3);
            y += 52;
            setScrollRegion(1, 2, 0, y - 13, 240, 26);
            for (int i = 0; i < 2; i++) {
                if (i == cursors[1]) {
                    // The cursor sprite sits left of the highlighted row, 26 pixels lower for each
                    // row.
                    sprites[48].drawFrame(screenGraphics, 0, 50, y - 3 + i * 26, 0);
                    hudSprites[0].setPalette(1);
                } else {
                    hudSprites[0].setPalette(0);
                }
                drawTextPlain(i == 0 ? 32 : 33, 0, 120, y + 26 * i, 3);
            }
            cursorChanged[1] = false;
        }
        // The select action is allowed only while row 0 is highlighted; it is turned back on after
        // any selection so the next screen starts with it enabled.
        selectionActive = cursors[1] == 0;
        if (handleDpad(1, 2, 11, 12, true)) {
            selectionActive = true;
            if (cursors[1] == 0) {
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
        if (fullRedraw) {
            clearKeyStates();
            drawOnlineBackdrop();
            cursors[1] = 0;
            cursorChanged[1] = true;
            cursorChanged[2] = true;
            fullRedraw = false;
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
        int length = onlineMenuIds.length;
        if (cursorChanged[1]) {
            fillClipRect(0, 0, 240, 400);
            int maxWidth = 0;
            int font = 0;
            int selectedPalette = 1;
            int valuePalette = 2;
            int y;
            if (compactLayout) {
                y = drawDialog(length + 2, 0, -1, 1);
                y += 36;
                drawTextBlock(wrapText(MathUtil.getText(5), 3, 240), 3, 120, y, 3);
                y += 52;
            } else {
                drawTitleScreen();
                hudSprites[2].palette = 1;
                drawTextBlock(wrapText(MathUtil.getText(166), 2, 240), 2, 120, 106, 3);
                drawSoftKeys(MathUtil.getText(2), MathUtil.getText(1), 5);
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
            setScrollRegion(1, length, 0, y - 13, 240, 26);
            int item = 0;
            for (int row = 0; row < length; row++) {
                // the touch layout has no rows for items 3 and 5
                if (!compactLayout && (item == 3 || item == 5)) {
                    // Undoing the row step lets the skipped item leave no gap, while item still
                    // advances at the end of the loop.
                    row--;
                } else {
                    boolean hasValue = item < onlineMenuIds.length - 2;
                    boolean selected = row == cursors[1];
                    int x;
                    if (hasValue) {
                        x = 80;
                    } else {
                        x = 120;
                    }
                    if (selected) {
                        hudSprites[font].setPalette(selectedPalette);
                    } else {
                        hudSprites[font].setPalette(0);
                    }
                    drawTextPlain(onlineMenuIds[item], font, x, y, 3);
                    int width = getLastTextWidth();
                    if (hasValue) {
                        hudSprites[font].setPalette(valuePalette);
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
                        // row shows the score of the race just run.
                        String value = item < 3 ? userFields[item] : "" + raceCash;
                        int offset;
                        if ((offset = getScrollOffset(value, font, clipWidth, 1, selected)) != 0 && selected) {
                            scrollingItem = item;
                        }
                        // The clip keeps a scrolling value inside its column; the previous clip is
                        // pushed and restored so later drawing is not cut off.
                        MathUtil.pushClip(screenGraphics, null);
                        MathUtil.clipRect(screenGraphics, 180 - (clipWidth >> 1), 0, clipWidth, 400);
                        drawTextLine(value, font, offset + 180, y, 3);
                        MathUtil.popClip(screenGraphics, null);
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
            sprites[48].drawFrame(screenGraphics, 0, 80 - (maxWidth >> 1) - 35 - 2, y - length * 26 - 3 + 26 * cursors[1], 0);
            cursorChanged[1] = false;
        }
        switch (onlineMode) {
            case 1:
            case 2:
                {
                    String text = null;
                    if (cursorChanged[2]) {
                        touchZones = null;
                        boolean hasChar = textState[2] != 0;
                        // Frame height counts the title, the typed text and the character rows:
                        // with 4 rows of characters, (104 - 2) / 26 = 3, which gives 6.
                        int rows = 3 + (keyboardGrid.length * 26 - 2) / 26;
                        int titleId = 6;
                        int font = 0;
                        int palette = 1;
                        if (onlineMode == 2) {
                            titleId = 7;
                        }
                        int y;
                        if (compactLayout) {
                            y = drawDialog(rows, 0, 2, 0);
                            // The frame is centred on y 200, so twice the distance from its top to
                            // 200 is its height, and white lines mark its top and bottom edges.
                            int height = 200 - y << 1;
                            screenGraphics.setColor(16777215);
                            screenGraphics.drawLine(0, y, 240, y);
                            screenGraphics.drawLine(0, y + height, 240, y + height);
                            y += 23;
                            drawTextBlock(wrapText(MathUtil.getText(titleId), 3, 240), 3, 120, y, 3);
                            y += 39;
                        } else {
                            drawTitleScreen();
                            hudSprites[2].palette = 1;
                            drawTextPlain(titleId, 2, 120, 106, 3);
                            drawSoftKeys(MathUtil.getText(2), MathUtil.getText(1), 5);
                            y = 400 - (rows * 26 - 26) >> 1;
                            font = 1;
                            palette = 0;
                        }
                        text = textBuffer.toString();
                        hudSprites[font].setPalette(palette);
                        drawTextLine(text, font, 120, y, 3);
                        // blinking character that is still being chosen
                        if (hasChar && textState[4] % 500 < 250) {
                            // The pending character goes just past the right edge of the centred
                            // text, one glyph spacing further; an odd text width adds a pixel to
                            // make up for the halving.
                            int spacing = isNativeTextMode() ? TextRenderer.getCharSpacing() : hudSprites[font].charSpacing();
                            if (getLastTextWidth() % 2 != 0) {
                                spacing++;
                            }
                            hudSprites[font].setPalette(2);
                            drawTextLine("" + (char) textState[2], font, (240 + getLastTextWidth() >> 1) + spacing,
                                    y, 6);
                        }
                        y += 26;
                        drawKeyboard(y, font);
                        // While a character is pending the layer stays dirty so the blink keeps
                        // being redrawn.
                        if (!hasChar) {
                            cursorChanged[2] = false;
                        }
                    }
                    boolean done = false;
                    // One pass over the keys a frame, or a multi-tap key would be taken twice.
                    boolean typed = updateTextInput();
                    if (handleMenuPointer()) {
                        cursorChanged[2] = true;
                    } else if (typed) {
                        cursorChanged[2] = true;
                    } else if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0 || keyStates[6] < 0) {
                        if (keyStates[19] < 0) {
                            done = true;
                        }
                    } else {
                        done = true;
                        if (text == null) {
                            text = textBuffer.toString();
                        }
                        if (onlineMode == 1) {
                            userFields[0] = text;
                        } else {
                            userFields[1] = text;
                        }
                    }
                    if (done) {
                        releaseTextInput();
                        onlineMode = 0;
                        // Setting fullRedraw rebuilds the whole online menu with the new value
                        // on the next frame.
                        fullRedraw = true;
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
                    if (cursorChanged[2]) {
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
                        if (compactLayout) {
                            int y = drawDialog(rows, 0, leftText, rightText);
                            int height = 200 - y << 1;
                            screenGraphics.setColor(16777215);
                            screenGraphics.drawLine(0, y, 240, y);
                            screenGraphics.drawLine(0, y + height, 240, y + height);
                        } else {
                            drawTitleScreen();
                            String leftKey = leftText != -1 ? MathUtil.getText(3) : null;
                            String rightKey = rightText != -1 ? MathUtil.getText(0) : null;
                            drawSoftKeys(leftKey, rightKey, 5);
                            font = 1;
                            textFont = 2;
                        }
                        if (step != -1) {
                            drawTextBlock(wrapText(MathUtil.getText(12), textFont, 240), textFont, 120, 200, 3);
                        } else {
                            int messageId = 13;
                            // Status -2 and status 5 have their own messages; status 5 also takes
                            // the player name the server returned and puts it into the message at
                            // the '%' mark. Any other failure adds the raw status in brackets.
                            if (requestResult == -2) {
                                messageId = 14;
                            } else if (requestResult == 5) {
                                messageId = 15;
                                userFields[0] = serverSession.getNickname();
                            }
                            String message = MathUtil.getText(messageId);
                            if (messageId == 13) {
                                message = message + " (" + requestResult + ")";
                            } else if (messageId == 15) {
                                message = MathUtil.replace(message, "%", userFields[0], false);
                            }
                            hudSprites[font].setPalette(0);
                            drawTextBlock(wrapText(message, font, 240), font, 120, 200, 3);
                        }
                        cursorChanged[2] = false;
                    }
                    if (step == 0) {
                        // The number and the country code are joined with '^'; maskNumber later
                        // stops reading at that mark.
                        String key = userFields[1] + "^" + countryText(countryIndex, true);
                        serverSession.setUserToken(key);
                        serverSession.setNickname(userFields[0]);
                        serverSession.setPlayerName(key);
                        serverSession.requestLogin(null);
                        requestStep = 1;
                    } else if (step == 2) {
                        if (!compactLayout) {
                            requestStep = 6;
                        }
                        // Mode 4 asks for a ranking and then stays at step 4 once it succeeds;
                        // mode 5 submits the score, and its success goes on to fetching the table.
                        if (onlineMode == 4) {
                            serverSession.requestRanking();
                            requestStep = 3;
                        } else {
                            serverSession.requestScore(raceCash, countryIndex + 1, 1);
                            requestStep = 5;
                        }
                    } else if (step == 6) {
                        serverSession.requestTable(countryIndex + 1, 10, 1, 0);
                        requestStep = 7;
                    } else if (step == 8) {
                        stopOnlineRequest();
                        // The player's rank is kept in the cursor slot so that the high-score list
                        // highlights the row with that rank.
                        cursors[1] = serverSession.getOwnRank();
                        changeState(57);
                        return;
                    }
                    // odd steps wait for the pending request to answer
                    poll: {
                        switch (requestStep) {
                            case 1:
                                serverSession.pollLogin();
                                break;
                            case 3:
                                serverSession.pollRanking();
                                break;
                            case 5:
                                serverSession.pollScore();
                                break;
                            case 7:
                                serverSession.pollTable();
                                break;
                            default:
                                break poll;
                        }
                        // A status of -1 keeps polling on later frames; success calls
                        // finishRequest and moves to the next even step, and any failure jumps to
                        // -1.
                        if ((requestResult = serverSession.getResultCode()) != -1) {
                            if (requestResult != 0) {
                                requestStep = -1;
                            } else {
                                serverSession.cancelRequest();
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
                        cursorChanged[2] = true;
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
                        stopOnlineRequest();
                        onlineMode = 0;
                        fullRedraw = true;
                    }
                    return;
                }
            default:
                {
                    int selection;
                    if (!compactLayout) {
                        // In the touch layout the selection comes from the touch zones rather than
                        // from the cursor row.
                        selection = countMenuRows(1, 3, 5);
                    } else {
                        selection = cursors[1];
                    }
                    // Item 3 cannot be chosen; every other item can.
                    selectionActive = selection != 3;
                    if (handleDpad(1, length, 11, 12, true)) {
                        selectionActive = true;
                        System.out.println("index " + selection + " selected");
                        if (selection == 5) {
                            leaveOnlineMenu();
                        } else if (selection == 4) {
                            // Each submit runs the request sequence from its first step.
                            requestStep = 0;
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
                            initTextInput(name, 8, 0);
                            onlineMode = 1;
                        } else if (selection == 1) {
                            String phone;
                            if ((phone = userFields[1]) == "1234567890") {
                                phone = null;
                            }
                            initTextInput(phone, 16, 1);
                            onlineMode = 2;
                        } else if (selection == 2) {
                            onlineMode = 3;
                            initTextInput(null, -1, 2);
                        }
                    }
                    // A scrolling value keeps the menu redrawing; when the cursor moves off it the
                    // marquee item is cleared.
                    if (scrollingItem == cursors[1]) {
                        cursorChanged[1] = true;
                    } else {
                        scrollingItem = -1;
                    }
                    if (!compactLayout) {
                        if (keyStates[19] < 0) {
                            leaveOnlineMenu();
                            return;
                        }
                        // The touch layout repaints the menu every frame.
                        cursorChanged[1] = true;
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
                return countryCode;
            }
            return countryName;
        }
    }

    private static void updateCountrySelect() {
        int length = countryNames.length;
        if (scrollingItem == cursors[2]) {
            cursorChanged[2] = true;
        } else {
            scrollingItem = -1;
        }
        if (cursorChanged[2]) {
            // At most six countries are shown at once, and the frame holds one more row for the
            // title.
            int visible = Math.min(length, 6);
            int font = 0;
            int selectedPalette = 1;
            int currentPalette = 2;
            int y;
            if (compactLayout) {
                y = drawDialog(visible + 1, 0, 2, 1);
                int height = 200 - y << 1;
                screenGraphics.setColor(16777215);
                screenGraphics.drawLine(0, y, 240, y);
                screenGraphics.drawLine(0, y + height, 240, y + height);
                y += 23;
                drawTextBlock(wrapText(MathUtil.getText(8), 3, 240), 3, 120, y, 3);
                y += 13;
            } else {
                drawTitleScreen();
                hudSprites[2].palette = 1;
                drawTextPlain(8, 2, 120, 106, 3);
                drawSoftKeys(MathUtil.getText(2), MathUtil.getText(1), 5);
                y = 400 - (visible * 26 - 26) >> 1;
                font = 1;
                selectedPalette = 2;
                currentPalette = 0;
            }
            touchZones = null;
            // Sprite frame 6 is drawn above and below the list, with different last arguments.
            sprites[48].drawFrame(screenGraphics, 6, 114, y, 2);
            y += 26;
            // keep the cursor inside the visible window
            if (cursors[2] < listScrollOffset) {
                listScrollOffset = cursors[2];
            } else if (cursors[2] - listScrollOffset >= visible) {
                listScrollOffset = cursors[2] - visible + 1;
            }
            int row = 0;
            int index = listScrollOffset;
            while (row < visible) {
                String name = countryText(index, false);
                boolean selected = index == cursors[2];
                int offset = getScrollOffset(name, font, 236, 1, selected);
                if (selected) {
                    if (offset != 0) {
                        scrollingItem = index;
                    }
                    hudSprites[font].setPalette(selectedPalette);
                } else if (countryIndex == index) {
                    hudSprites[font].setPalette(currentPalette);
                } else {
                    hudSprites[font].setPalette(0);
                }
                MathUtil.pushClip(screenGraphics, null);
                MathUtil.clipRect(screenGraphics, 2, 0, 236, 400);
                drawTextLine(name, font, offset + 120, y, 3);
                MathUtil.popClip(screenGraphics, null);
                y += 26;
                row++;
                index++;
            }
            sprites[48].drawFrame(screenGraphics, 6, 114, y, 0);
            cursorChanged[2] = false;
        }
        boolean done = false;
        selectionActive = true;
        if (updateTextInput()) {
            // jump to the first country starting with the typed character
            char typed = (char) textState[2];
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
                cursors[2] = found;
                cursorChanged[2] = true;
            }
        } else if (handleDpad(2, length, 11, 12, true)) {
            // Confirming copies both the index and the name, so the menu and the request steps
            // agree.
            countryIndex = cursors[2];
            userFields[2] = countryText(countryIndex, false);
            done = true;
        } else if (keyStates[19] < 0) {
            done = true;
        }
        if (done) {
            releaseTextInput();
            onlineMode = 0;
            fullRedraw = true;
        }
    }

    /**
     * Shows the table serverSession loaded, one row per entry, plus the player's own row when their
     * rank is beyond 10; key 15, 18 or 6 leaves the online menu.
     */
    private static void updateHighscoreList() {
        if (fullRedraw) {
            clearKeyStates();
            drawOnlineBackdrop();
            cursorChanged[1] = true;
            fullRedraw = false;
        }
        if (cursorChanged[1]) {
            String title = MathUtil.getText(11);
            // The title's glyphs are cached in font 3 before the title is drawn.
            measureTextRange(3, title, 0, title.length());
            fillClipRect(0, 0, 240, 400);
            boolean playerBelowTop = serverSession.getOwnRank() > 10;
            int rows = serverSession.getItemCount() + (playerBelowTop ? 1 : 0);
            int rowHeight = getFontHeight(0) + 1;
            // The frame is sized in 26-pixel units: 11 rows at 20 pixels each give 220 / 26 + 1 =
            // 9.
            int frameRows = rows * rowHeight / 26 + 1;
            int font = 0;
            int y;
            if (compactLayout) {
                y = drawDialog(frameRows + 3, 0, -1, 0);
                y += 49;
                drawTextBlock(wrapText(title, 3, 240), 3, 120, y, 3);
                y += 65;
            } else {
                drawTitleScreen();
                hudSprites[2].palette = 1;
                drawTextBlock(wrapText(title, 2, 240), 2, 120, 106, 3);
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
                if ((rank = serverSession.getRank(i)) == cursors[1]) {
                    hudSprites[font].setPalette(2);
                } else {
                    hudSprites[font].setPalette(0);
                }
                drawTextLine("" + rank, font, 2, y, 6);
                drawTextLine(MathUtil.truncate(serverSession.getName(i), 10), font, 20, y, 6);
                // Numbers are masked and scores capped at 999999 so the right-aligned columns at x
                // 188 and 238 do not run into each other.
                drawTextLine(maskNumber(serverSession.getLabel(i)), font, 188, y, 10);
                drawTextLine("" + Math.min(serverSession.getScore(i), 999999), font, 238, y, 10);
                y += rowHeight;
            }
            // the player's own row below the top ten
            if (playerBelowTop) {
                hudSprites[font].setPalette(2);
                drawTextLine("" + serverSession.getOwnRank(), font, 2, y, 6);
                drawTextLine(userFields[0], font, 20, y, 6);
                drawTextLine(maskNumber(userFields[1]), font, 188, y, 10);
                drawTextLine("" + Math.min(serverSession.getOwnScore(), 999999), font, 238, y, 10);
            }
            cursorChanged[1] = false;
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
        // pixelBuffer must hold at least one whole row: with zero rows per band, bandEnd would never
        // advance. A 4800-entry buffer and a width of 240 give bands of 20 rows, so a height of 50
        // is done as 0-20, 20-40 and 40-50.
        int bandRows = pixelBuffer.length / image.getWidth();
        int width = image.getWidth();
        int height = image.getHeight();
        int bandEnd = 0;
        for (int top = 0; top < height; top = bandEnd) {
            if ((bandEnd += bandRows) > height) {
                bandEnd = height;
            }
            shiftImagePixels(image, pixelBuffer, 0, width, 0, top, width, bandEnd - top);
            for (int i = 0; i < (bandEnd - top) * width; i++) {
                // The mean of the blue, green and red bytes is written back into all three
                // channels; alpha is dropped and drawRGB is told not to process it.
                int average = ((pixelBuffer[i] & 0xff) + (pixelBuffer[i] >> 8 & 0xff) + (pixelBuffer[i] >> 16 & 0xff)) / 3;
                int gray = average << 12 >> 12;
                pixelBuffer[i] = gray + (gray << 8) + (gray << 16);
            }
            imageGraphics.drawRGB(pixelBuffer, 0, width, 0, top, width, bandEnd - top, false);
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
        if (useMetric) {
            converted = speed * 36 / 10 >> 12;
        } else {
            converted = speed * 2237 / 1000 >> 12;
        }
        return converted;
    }


    /*
     * Renders one frame of a pseudo-3D race view through the shared static Graphics in screenGraphics. renderWorld
     * first projects the ten track segments ahead of the camera into per-row screen position, width
     * and scale arrays. It then draws road, walls and cliffs front to back, shrinking a per-row clip
     * rectangle as it goes, and fills the sky and two wrapping background layers into whatever area is
     * left. Finally it walks the rows back to front for tunnels, decorations, barriers, scenery and
     * actor sprites, and overlays weather, splashes, speed lines and streaks. All inputs are static
     * fields (track arrays, images, colors, actors, camera values) that must be filled before
     * renderWorld runs.
     */
    /**
     * Keeps the track, camera, palette, actor and particle state in static fields that renderWorld reads
     * and partly rewrites each frame; the non-private ones are reachable from other classes in the
     * package.
     */

    private static int backgroundGapColor;
    private static int horizonColor;
    private static int fogColor;
    static int weatherOffsetX;
    /**
     * Highest screen row covered so far by road or ground; starts at 369 and moves up as rows are
     * drawn, limiting where the backgrounds go.
     */
    private static int groundTop;
    private static int speedLineShift;
    private static int splashCount;

    /**
     * Projects the visible segments, then draws the full scene into screenGraphics; the order of the phases
     * matters because each one reads the clip, groundTop and projection arrays written by the one
     * before.
     */
    static void renderWorld() {
        int endX = 0;
        int endDepth = 0;
        int endZ = 0;
        int segment = playerSegment;
        int heading = phaseOffset;
        int pitch = colOffsets[segment] - cameraPitch;
        int x = -cameraHeightOffset;
        int depth = -cameraDepth;
        int baseZ = -cameraOffsetY;
        // Lift is the player's elevation scaled by the cosine of its segment's relative pitch
        // (index 512 - angle reads the quarter-turn complement in the 2048-step table).
        int lift = player.altitude * MathUtil.sinTable[512 - (colOffsets[player.trackPos] - cameraPitch) & 0x7ff] >> 12;
        if (player.trackPos != playerSegment) {
            // When the player is on a different segment, a fixed 1024 units scaled by the cosine
            // of the camera segment's pitch is added (sine << 10 >> 12 is sine / 4).
            lift += MathUtil.sinTable[512 - (colOffsets[playerSegment] - cameraPitch) & 0x7ff] << 10 >> 12;
        }
        // The starting height drops by the lift and by smoothAltitude, so the road is drawn lower
        // when the viewpoint rises.
        int z = baseZ - (lift + smoothAltitude);
        int fullRoadWidth = roadHalfWidth << 1;
        int dirY = 0;
        int index;
        // Project the ten visible track segments into screen space.
        for (index = 0; index < 10; index++) {
            actorCounts[index] = 0;
            enemyIds[index] = 0;
            // The direction vector is cos of heading across, sin(heading) times sin(pitch) into
            // depth and cos of pitch up, each in 4.12; advancing by a quarter of it gives each
            // segment a length of up to 1024 units.
            int dirX = -MathUtil.sinTable[512 - heading & 0x7ff];
            dirY = MathUtil.sinTable[heading & 0x7ff] * MathUtil.sinTable[pitch & 0x7ff] >> 12;
            short dirZ = MathUtil.sinTable[512 - pitch & 0x7ff];
            rowSegments[index] = segment;
            rowStartX[index] = x;
            rowStartDepth[index] = depth;
            rowStartZ[index] = z;
            rowDirX[index] = dirX;
            rowDirY[index] = dirY;
            rowDirZ[index] = dirZ;
            int startX = x - roadHalfWidth;
            int startDepth = depth;
            int startZ = z;
            x += dirX >> 2;
            depth += dirY >> 2;
            z += dirZ >> 2;
            endX = x - roadHalfWidth;
            endDepth = depth;
            endZ = z;
            rowWidths[index] = 0;
            rowScales[index] = 0;
            // Depth 500 acts as the near plane; a segment whose end is closer than that keeps
            // width and scale 0 and is skipped by the drawing passes.
            if (endDepth >= 500) {
                if (startDepth < 500) {
                    // Clips the segment start to the near plane by linear interpolation; for
                    // example, with start depth 200 and end depth 800 the fraction is 300/600, so
                    // start x and z move halfway toward the end.
                    startX = (endX - startX) * (500 - startDepth) / (endDepth - startDepth) + startX;
                    startZ = (endZ - startZ) * (500 - startDepth) / (endDepth - startDepth) + startZ;
                    startDepth = 500;
                }
                // For example, roadWidth 250 at depth 1000 gives scale 1024, so world sizes
                // shrink to a quarter.
                int scale = (roadWidth << 12) / startDepth;
                int top = horizonRow - (startZ * scale >> 12);
                int left = 120 + (startX * scale >> 12);
                int width;
                // Widths are clamped to 22..518, the range the road images cover; a clamp on the
                // narrow side keeps the strip centered, for example width 10 shifts left by -6 and
                // becomes 22.
                if ((width = fullRoadWidth * scale >> 12) < 22) {
                    left += width - 22 >> 1;
                    width = 22;
                } else if (width > 518) {
                    int excess = width - 518;
                    // On the wide side half the excess recenters the strip and the rest shifts by
                    // cameraHeightOffset relative to the full road width; for example, an excess of 82 with
                    // cameraHeightOffset at half of 2*roadHalfWidth adds 41 + 41.
                    left += (excess >> 1) + excess * cameraHeightOffset / (roadHalfWidth << 1);
                    width = 518;
                }
                rowLefts[index] = left;
                rowTops[index] = top;
                rowWidths[index] = width;
                rowScales[index] = scale;
            }
            segment++;
            if (segment >= pathLength) {
                segment = 0;
            }
            // The curve and pitch of the segment just entered apply to the next row, so every bend
            // carries into all rows beyond it.
            heading += rowOffsets[segment];
            pitch = colOffsets[segment] - cameraPitch;
        }
        // Index 10 holds the far end of the tenth segment, so the per-row arrays need at least
        // eleven entries; it is projected only if it lies past the near plane and the last dirY is
        // positive.
        rowWidths[index] = 0;
        rowScales[index] = 0;
        if (endDepth >= 500 && dirY > 0) {
            int scale = (roadWidth << 12) / endDepth;
            int top = horizonRow - (endZ * scale >> 12);
            int left = 120 + (endX * scale >> 12);
            int width = fullRoadWidth * scale >> 12;
            rowStartX[index] = x;
            rowStartDepth[index] = depth;
            rowStartZ[index] = z;
            // Only the narrow clamp is needed here, because the far end is at least as deep as the
            // near plane and so tends to be narrow.
            if (width < 22) {
                left += width - 22 >> 1;
                width = 22;
            }
            rowLefts[index] = left;
            rowTops[index] = top;
            rowWidths[index] = width;
            rowScales[index] = scale;
        }
        resetClip();
        int prevLeftLanes = 0;
        int prevRightLanes = 0;
        int wallLeftX = 0;
        int wallRightX = 0;
        int continued = 0;
        int leftEdge = 0;
        int rightEdge = 0;
        int drawSegment = playerSegment;
        // 369 and 60 bound the play area vertically; everything drawn below is kept inside these
        // rows.
        groundTop = 369;
        int bottom = 369;
        // Subtracting originX moves the whole frame sideways for screen shake.
        int clipX = 0 - originX;
        int clipW = 240;
        int clipRight = clipX + 240;
        screenGraphics.setColor(16711680);
        resetClip();
        // Draw road, walls and cliffs front to back, narrowing the clip area as we go.
        for (int row = 0; row < 10; row++) {
            int leftDone = 0;
            int rightDone = 0;
            // A row needs both its own and the next row's projection, because it is drawn as the
            // trapezoid between them.
            if (rowWidths[row] != 0 && rowWidths[row + 1] != 0) {
                clipBottom[row] = bottom;
                aimTimes[row] = clipX;
                clipWidth[row] = clipW;
                int nearX = rowLefts[row];
                int nearY = rowTops[row];
                int nearW = rowWidths[row];
                int farX = rowLefts[row + 1];
                int farY = rowTops[row + 1];
                int farW = rowWidths[row + 1];
                int leftLanes = buffer[drawSegment] >> 2 & 3;
                int rightLanes = buffer[drawSegment] >> 4 & 3;
                int nearRoadX;
                int farRoadX;
                int nearRoadW;
                int farRoadW;
                // Three cases: no lanes cut keeps the full width; cutting all lanes collapses the
                // road to a zero-width line at its center; otherwise lane slices come off each
                // side. For example, laneCount 4, width 200 and one left lane cut give a lane of
                // 50, road x + 50 and width 150.
                if (leftLanes <= 0 && rightLanes <= 0) {
                    nearRoadX = nearX;
                    farRoadX = farX;
                    nearRoadW = nearW;
                    farRoadW = farW;
                } else if (leftLanes + rightLanes >= laneCount) {
                    nearRoadX = nearX + (nearW >> 1);
                    farRoadX = farX + (farW >> 1);
                    nearRoadW = 0;
                    farRoadW = 0;
                } else {
                    int nearLane = nearW / laneCount;
                    int farLane = farW / laneCount;
                    int nearSkip = nearLane * leftLanes;
                    int farSkip = farLane * leftLanes;
                    nearRoadX = nearX + nearSkip;
                    nearRoadW = nearW - (nearSkip + nearLane * rightLanes);
                    farRoadX = farX + farSkip;
                    farRoadW = farW - (farSkip + farLane * rightLanes);
                }
                // A change in the lane layout restarts any wall or cliff run, so its edges are
                // recomputed from this row.
                if (leftLanes != prevLeftLanes || rightLanes != prevRightLanes) {
                    continued = 0;
                }
                prevLeftLanes = leftLanes;
                prevRightLanes = rightLanes;
                byte flags = actionKinds[drawSegment];
                // Rows wholly above row 60 or whose far edge is below 369 are left undrawn but
                // still advance drawSegment.
                if (nearY >= 60 && farY <= 369) {
                    int segDepth;
                    int fog;
                    if ((segDepth = rowStartDepth[row]) > fogStart) {
                        // For example, fogStart 5120 and depth 7680 give (2560 << 8) / 5120 = 128,
                        // halfway to the 256 reached at depth 10240.
                        fog = (segDepth - fogStart << 8) / (10240 - fogStart);
                    } else {
                        fog = 0;
                    }
                    // Cliff rows latch the left and right edge bits on the first row of a run and
                    // keep them until the run ends.
                    if ((flags & 0xc0) == 128) {
                        if (continued == 0) {
                            leftEdge = (flags & 1) != 0 ? 1 : 0;
                            rightEdge = (flags & 2) != 0 ? 1 : 0;
                        }
                        int cliffColor = (drawSegment & 1) == 0 ? colorGaugeA : colorGaugeB;
                        int color = blendColor(fogColor, cliffColor, fog);
                        screenGraphics.setColor(color);
                        int fillBottom = groundTop;
                        if (leftEdge != 0) {
                            int from;
                            int to;
                            // The left cliff fills from the screen edge to the farther-right road
                            // edge; when the near edge is the right one, the row's saved clip is
                            // also narrowed so objects drawn later in this row stay behind the
                            // cliff.
                            if (nearRoadX < farRoadX) {
                                from = nearRoadX;
                                to = farRoadX;
                            } else {
                                from = farRoadX;
                                to = nearRoadX;
                                if (nearRoadX > clipX) {
                                    clipWidth[row] += aimTimes[row] - to;
                                    aimTimes[row] = to;
                                }
                            }
                            if (to > clipRight) {
                                to = clipRight;
                            }
                            if (to > clipX) {
                                // On the first row of a run, and always on row 0, the fill starts
                                // at the screen's left edge so no gap is left outside the road.
                                if (continued == 0 || row == 0) {
                                    from = 0 - originX;
                                }
                                if (from < clipX) {
                                    from = clipX;
                                }
                                screenGraphics.fillRect(from, 60, to - from, fillBottom - 60);
                                // Moving clipX right narrows the clip for every farther row, which
                                // hides whatever lies beyond the cliff.
                                clipW += clipX - to;
                                clipX = to;
                            }
                            leftDone = 1;
                        }
                        if (rightEdge != 0) {
                            int to = nearRoadX + nearRoadW;
                            int from;
                            // The right cliff mirrors the left one, with the start and end swapped
                            // when the far edge is farther right.
                            if ((from = farRoadX + farRoadW) > to) {
                                int swap = to;
                                to = from;
                                from = swap;
                                if (swap < clipRight) {
                                    clipWidth[row] = from - aimTimes[row];
                                }
                            }
                            if (from < clipX) {
                                from = clipX;
                            }
                            if (from < clipRight) {
                                if (continued == 0 || row == 0) {
                                    to = 240 - originX;
                                }
                                if (to > clipRight) {
                                    to = clipRight;
                                }
                                screenGraphics.fillRect(from, 60, to - from, fillBottom - 60);
                                // Shrinking clipW cuts the right side off the clip for the farther
                                // rows.
                                clipW = from - clipX;
                            }
                            rightDone = 1;
                        }
                        continued = 1;
                    }
                    clipRight = clipX + clipW;
                    // When the near edge sits above the far edge the segment turns away behind a
                    // crest; nothing is drawn and bottom is raised so farther rows are clipped
                    // below this line.
                    if (nearY < farY) {
                        if (nearY < bottom) {
                            bottom = nearY + 1;
                        }
                        clipBottom[row] = bottom;
                    } else if (nearY >= farY) {
                        // Drawing starts at the near edge but never below groundTop - 1 or row
                        // 368, so rows already covered by nearer road are not overdrawn.
                        int line = nearY;
                        if (nearY >= groundTop) {
                            line = groundTop - 1;
                        } else if (line >= 369) {
                            line = 368;
                        }
                        if (farY < 60) {
                            farY = 60;
                        }
                        if (line >= farY && clipWidth[row] > 0) {
                            int groundBase = (drawSegment & 1) == 0 ? colorHudA : colorHudB;
                            int groundFill = blendColor(horizonColor, groundBase, fog);
                            if ((flags & 0xc0) == 64) {
                                int wall = flags & 0xf;
                                int wallBase = bgLayers[wall][drawSegment & 1];
                                int wallColor = blendColor(fogColor, wallBase, fog);
                                int wallWidth = bgOffsets[wall];
                                int farScale = rowScales[row + 1];
                                // On the first row of a wall run the wall's near x positions come
                                // from the road edges offset by the wall width at this row's
                                // scale; later rows continue from the previous far positions.
                                if (continued == 0) {
                                    leftEdge = 0;
                                    rightEdge = 0;
                                    byte sides = bgData[wall];
                                    int nearWall = wallWidth * rowScales[row] >> 12;
                                    if ((sides & 1) != 0) {
                                        wallLeftX = nearRoadX - nearWall;
                                        leftEdge = 1;
                                    }
                                    if ((sides & 2) != 0) {
                                        wallRightX = nearRoadX + nearRoadW + nearWall;
                                        rightEdge = 1;
                                    }
                                    continued = 1;
                                }
                                int farWall = wallWidth * farScale >> 12;
                                int leftLimit = 0;
                                // The left wall face joins the previous far x (at nearY) to the
                                // new far x (at farY); if it crosses the clip edge, y0 is moved to
                                // where that line meets the edge, and the ground between wall and
                                // road is filled 2 pixels into the road to avoid seams.
                                if (leftEdge != 0) {
                                    int prevX = wallLeftX;
                                    int nextX;
                                    wallLeftX = nextX = farRoadX - farWall;
                                    int sideColor = wallColor;
                                    int fillColor = groundFill;
                                    int edge = clipX;
                                    int topY = farY;
                                    int bottomY = nearY;
                                    int farEdge = farRoadX + 2;
                                    int nearEdge = nearRoadX + 2;
                                    int x1 = nextX;
                                    int x0 = prevX;
                                    int y0 = bottomY;
                                    int cornerX;
                                    int cornerY;
                                    int innerX;
                                    if (x1 > x0) {
                                        if (x0 < edge) {
                                            y0 = topY + (bottomY - topY) * (edge - x1) / (x0 - x1) + 1;
                                            x0 = edge;
                                        }
                                        cornerX = x0;
                                        cornerY = topY;
                                        innerX = x1;
                                    } else {
                                        if (x1 < edge) {
                                            x1 = edge;
                                        }
                                        cornerX = x1;
                                        cornerY = bottomY;
                                        innerX = x0;
                                    }
                                    int max;
                                    if ((max = Math.max(nearEdge, farEdge)) > edge) {
                                        if (max > innerX) {
                                            screenGraphics.setColor(fillColor);
                                            screenGraphics.fillRect(cornerX, topY, max - cornerX, bottomY - topY);
                                        }
                                        screenGraphics.setColor(sideColor);
                                        if (innerX > edge) {
                                            screenGraphics.fillTriangle(x0, y0, x1, topY, cornerX, cornerY);
                                        }
                                        if (cornerX > edge) {
                                            screenGraphics.fillRect(edge, topY, cornerX - edge, bottomY - topY);
                                        }
                                    }
                                    leftDone = 1;
                                    // Remembers the left road edge so the right wall's ground fill
                                    // cannot spill over the left side.
                                    leftLimit = Math.max(nearRoadX, farRoadX);
                                }
                                // Mirrors the left wall with the comparisons reversed and the clip
                                // taken from clipRight.
                                if (rightEdge != 0) {
                                    int prevX = wallRightX;
                                    int nextX;
                                    wallRightX = nextX = farRoadX + farRoadW + farWall;
                                    int sideColor = wallColor;
                                    int fillColor = groundFill;
                                    int edge = clipRight;
                                    int minLeft = leftLimit;
                                    int topY = farY;
                                    int bottomY = nearY;
                                    int farEdge = farRoadX + farRoadW - 2;
                                    int nearEdge = nearRoadX + nearRoadW - 2;
                                    int x1 = nextX;
                                    int x0 = prevX;
                                    int y0 = bottomY;
                                    int cornerX;
                                    int innerX;
                                    int cornerY;
                                    if (x1 < x0) {
                                        if (x0 > edge) {
                                            y0 = topY + (bottomY - topY) * (edge - x1) / (x0 - x1) + 1;
                                            x0 = edge;
                                        }
                                        cornerX = x0;
                                        innerX = x1;
                                        cornerY = topY;
                                    } else {
                                        if (x1 > edge) {
                                            x1 = edge;
                                        }
                                        cornerX = x1;
                                        innerX = x0;
                                        cornerY = bottomY;
                                    }
                                    int min;
                                    if ((min = Math.min(nearEdge, farEdge)) < edge) {
                                        if (min < innerX) {
                                            screenGraphics.setColor(fillColor);
                                            if (min < minLeft) {
                                                min = minLeft;
                                            }
                                            screenGraphics.fillRect(min, topY, cornerX - min, bottomY - topY);
                                        }
                                        screenGraphics.setColor(sideColor);
                                        if (innerX < edge) {
                                            screenGraphics.fillTriangle(x0, y0, x1, topY, cornerX, cornerY);
                                        }
                                        if (cornerX < edge) {
                                            screenGraphics.fillRect(cornerX, topY, edge - cornerX, bottomY - topY);
                                        }
                                    }
                                    rightDone = 1;
                                }
                            }
                            // Sides not handled by a wall or cliff get plain ground from the clip
                            // edge to the road edge, overlapping the road by 2 pixels.
                            if (leftDone == 0) {
                                int roadEdge;
                                int min = Math.min(roadEdge = Math.max(nearRoadX, farRoadX) + 2, clipRight);
                                if (clipX < min) {
                                    screenGraphics.setColor(groundFill);
                                    screenGraphics.fillRect(clipX, farY, min - clipX, nearY - farY);
                                }
                            }
                            if (rightDone == 0) {
                                int roadEdge;
                                int max = Math.max(roadEdge = Math.min(nearRoadX + nearRoadW, farRoadX + farRoadW) - 2, clipX);
                                if (clipRight > max) {
                                    screenGraphics.setColor(groundFill);
                                    screenGraphics.fillRect(max, farY, clipRight - max, nearY - farY);
                                }
                            }
                            // Step along the road in 16.16 fixed point, one scanline at a time.
                            int stepX = (farX - nearX << 16) / (farY - nearY - 1);
                            // farY - nearY - 1 is always at most -1 here, so the division is safe
                            // and the steps are negative; walking from line toward farY, each
                            // line-- subtracts a step. For example, nearX 100, farX 110, nearY
                            // 300, farY 280 gives about -0.476 pixels per line in 16.16.
                            int stepW = (farW - nearW << 16) / (farY - nearY - 1);
                            int lineX = (nearX << 16) + (line - nearY) * stepX;
                            int lineW = (nearW << 16) + (line - nearY) * stepW;
                            // When every lane is cut, no road strip is drawn and groundTop simply
                            // moves to the far edge.
                            if (leftLanes + rightLanes < laneCount) {
                                Image[] images = groundLines[drawSegment & 1];
                                while (line >= farY) {
                                    int offset;
                                    // For example, a row 30 pixels wide uses image (30 - 22) >> 2
                                    // = 2; because the endpoint widths were clamped to 22..518,
                                    // the index stays within 0..124.
                                    int rowWidth = offset = lineW >> 16;
                                    offset -= 22;
                                    int imageIndex = offset >> 2;
                                    int width;
                                    // The chosen image is centered on the row, and the cut lanes
                                    // are removed from both ends of the source region.
                                    int drawX = (lineX >> 16) - ((width = images[imageIndex].getWidth()) - rowWidth >> 1);
                                    int srcX = lineWidths[imageIndex] * leftLanes;
                                    int destX = drawX + srcX;
                                    int drawWidth = width - (srcX + lineWidths[imageIndex] * rightLanes);
                                    int overLeft;
                                    // Trims the strip to the row's saved clip on both sides,
                                    // moving srcX by the amount cut on the left.
                                    if ((overLeft = destX - aimTimes[row]) < 0) {
                                        drawWidth += overLeft;
                                        srcX -= overLeft;
                                        destX = aimTimes[row];
                                    }
                                    int overRight;
                                    if ((overRight = aimTimes[row] + clipWidth[row] - (destX + drawWidth)) < 0) {
                                        drawWidth += overRight;
                                    }
                                    if (drawWidth > 0) {
                                        // Draws a one-pixel-high strip.
                                        screenGraphics.drawRegion(images[imageIndex], srcX, 0, drawWidth, 1, Sprite.TRANS_NONE, destX, line, Graphics.TOP | Graphics.LEFT);
                                    }
                                    line--;
                                    lineX -= stepX;
                                    lineW -= stepW;
                                }
                                // groundTop ends just above the last drawn line, so the next row
                                // and the backgrounds start from there.
                                groundTop = line + 1;
                            } else {
                                groundTop = farY;
                            }
                        }
                    }
                }
                drawSegment++;
                if (drawSegment >= pathLength) {
                    drawSegment = 0;
                }
                // Flag 0x20 ends the current wall or cliff run after this row.
                if ((flags & 0x20) != 0) {
                    continued = 0;
                }
            } else {
                drawSegment++;
                if (drawSegment >= pathLength) {
                    drawSegment = 0;
                }
            }
        }
        // Index 10 keeps the clip left after all rows, which bounds the sky and background fills.
        aimTimes[10] = clipX;
        clipWidth[10] = clipW;
        resetClip();
        int height = hillsImage.getHeight();
        int nearBottom;
        // The near background layer is cut short where it would cover road already drawn.
        if ((nearBottom = nearBackdropY + height) > groundTop) {
            height = groundTop - nearBackdropY;
            nearBottom = groundTop;
        }
        int layer = 1;
        // The particle phase advances once each time the camera enters a new segment, cycling 0 to
        // 9.
        if ((lastSegment = playerSegment) != minY) {
            offsetX = ++offsetX % 10;
            minY = lastSegment;
            spawnParticleBatch(9);
        }
        effectMode = 0;
        int track = quickRaceMode ? quickRaceEvent : stateBytes[1];
        if (courseTable[track][0] == 3) {
            effectMode = 1;
            effectCount = 4;
        } else {
            // Weather levels only apply between lap 1 and lapLimit; position counts segments from
            // the start of lap 0.
            if (player.lap > 0 && player.lap <= lapLimit) {
                int position = player.lap * pathLength + player.trackPos;
                // Interpolate the weather level between the keys around the player's position.
                for (int key = 0; key < trackPointCount - 1; key++) {
                    int level = savedSlots[key * 3];
                    int lap = savedSlots[key * 3 + 1];
                    int seg = savedSlots[key * 3 + 2];
                    int start = lap * pathLength + seg;
                    int nextLevel = savedSlots[(key + 1) * 3];
                    int nextLap = savedSlots[(key + 1) * 3 + 1];
                    int nextSeg = savedSlots[(key + 1) * 3 + 2];
                    int end = nextLap * pathLength + nextSeg;
                    if (position >= start && position <= end) {
                        // For example, keys (100, lap 1, seg 0) and (200, lap 1, seg 100) with
                        // pathLength 200 and the player at lap 1 segment 50 give (250 - 200) *
                        // 100 / 100 + 100 = 150.
                        if ((fcurrentSpeedLimit = (position - start) * (nextLevel - level) / (end - start) + level) >= 140) {
                            MathUtil.random(0, 100);
                        }
                        // Level 155 or more gives rain at a random intensity of 1-2, rising to 3-4
                        // at level 200; below 155 there is no weather; a position past the last
                        // key leaves effectMode at 0.
                        if (fcurrentSpeedLimit >= 155) {
                            effectMode = 2;
                            if (fcurrentSpeedLimit >= 200) {
                                effectCount = MathUtil.random(3, 4);
                                break;
                            }
                            effectCount = MathUtil.random(1, 2);
                            break;
                        }
                        effectMode = 0;
                        break;
                    }
                }
            }
            // Particle and splash counts are looked up by intensity only on this branch, so mode 1
            // keeps the counts from earlier frames.
            particleCount = WeatherConfig.particleCounts[effectCount];
            splashCount = WeatherConfig.splashCounts[effectCount];
        }
        // Sky and the two scrolling background layers.
        if (clipWidth[10] > 0) {
            resetClip();
            // A vertical shake would expose a strip above or below the play area, so it is filled
            // with the sky or bottom color.
            if (originY > 0) {
                screenGraphics.setColor(skyColor);
                screenGraphics.fillRect(0 - originX, 60 - originY, 240, originY);
            } else if (originY < 0) {
                screenGraphics.setColor(accentColor);
                screenGraphics.fillRect(0 - originX, 369, 240, -originY);
            }
            screenGraphics.clipRect(aimTimes[10], 60, clipWidth[10], 309);
            int farHeight = skyImage.getHeight();
            int farBottom;
            if ((farBottom = farBackdropY + farHeight) > groundTop) {
                farHeight = groundTop - farBackdropY;
                farBottom = groundTop;
            }
            // Sky fills from row 60 down to the far layer's top or groundTop, whichever is higher.
            if (farBackdropY > 60) {
                screenGraphics.setColor(skyColor);
                screenGraphics.fillRect(0 - originX, 60, 240, Math.min(farBackdropY, groundTop) - 60);
            }
            // Any gap between the far and near layers gets backgroundGapColor; otherwise the far
            // layer is cut off at the near layer's bottom.
            if (farBottom < nearBottom) {
                screenGraphics.setColor(backgroundGapColor);
                fillClipRect(0 - originX, farBottom, 240, nearBottom - farBottom);
            } else {
                farHeight = nearBottom - farBackdropY;
            }
            if (farHeight > 0) {
                // Each layer wraps horizontally: with farBackdropOffset 40, source columns 0-199 go to x
                // 40 and columns 200-239 go to x 0.
                screenGraphics.drawRegion(skyImage, 0, 0, 240 - farBackdropOffset, farHeight, Sprite.TRANS_NONE, farBackdropOffset - originX, farBackdropY, 0);
                screenGraphics.drawRegion(skyImage, 240 - farBackdropOffset, 0, farBackdropOffset, farHeight, Sprite.TRANS_NONE, -originX, farBackdropY, 0);
            }
            if (height > 0) {
                screenGraphics.drawRegion(hillsImage, 0, 0, 240 - nearBackdropOffset, height, Sprite.TRANS_NONE, nearBackdropOffset - originX, nearBackdropY, 0);
                screenGraphics.drawRegion(hillsImage, 240 - nearBackdropOffset, 0, nearBackdropOffset, height, Sprite.TRANS_NONE, -originX, nearBackdropY, 0);
            }
            // Between the near layer and the top of the road the horizon color is filled.
            if (nearBottom < groundTop) {
                screenGraphics.setColor(horizonColor);
                screenGraphics.fillRect(0 - originX, nearBottom, 240, groundTop - nearBottom);
            }
        }
        if (!ended) {
            for (int k = 0; k < pickups.length; k++) {
                insertActor(pickups[k]);
            }
        }
        // Opponents are drawn before the player, in this fixed order, and only outside game modes
        // 2 and 3.
        if (gameMode != 2 && gameMode != 3) {
            insertActor(coinCar);
        }
        if (gameMode != 2 && gameMode != 3) {
            insertActor(trafficCar);
        }
        if (gameMode != 2 && gameMode != 3) {
            insertActor(ally);
        }
        if (gameMode != 2 && gameMode != 3) {
            insertActor(pacer);
        }
        insertActor(player);
        int prevLeft = 0;
        int prevRight = 0;
        int prevTop = 0;
        int hasPrev = 0;
        // A fifth of ... the lateral drift of row 3 from row 0, divided by 10, bends the speed
        // lines toward curves.
        speedLineShift = (rowStartX[3] - rowStartX[0]) / 10;
        // Draw tunnels, roadside objects and sprites back to front.
        for (int row = 9; row >= 0; row--) {
            resetClip();
            screenGraphics.clipRect(aimTimes[row], 60, clipWidth[row], clipBottom[row] - 60);
            int seg = rowSegments[row];
            int segX = rowStartX[row];
            int segDepth = rowStartDepth[row];
            int segZ = rowStartZ[row];
            int scale = rowScales[row];
            int fog;
            if (segDepth > fogStart) {
                fog = (segDepth - fogStart << 8) / (10240 - fogStart);
            } else {
                fog = 0;
            }
            // Checkered banner over the start line.
            if (seg == 0 && segDepth > 500) {
                int bannerTop = segZ + 800;
                int bannerBottom = segZ + 500;
                int left;
                int right = (left = rowLefts[row]) + rowWidths[row];
                int topY = horizonRow - (bannerTop * scale >> 12);
                int bottomY = horizonRow - (bannerBottom * scale >> 12);
                for (int rowIndex = 0; rowIndex < 2; rowIndex++) {
                    int shade = rowIndex & 1;
                    for (int column = 0; column < 8; column++) {
                        if (shade == 0) {
                            screenGraphics.setColor(0);
                        } else {
                            screenGraphics.setColor(16777215);
                        }
                        fillClipRect(((right - left) * column >> 3) + left, ((bottomY - topY) * rowIndex >> 1) + topY, (right - left >> 3) + 1,
                                (bottomY - topY >> 1) + 1);
                        shade = shade + 1 & 1;
                    }
                }
                screenGraphics.setColor(0);
                screenGraphics.drawLine(left, topY, left, rowTops[row]);
                screenGraphics.drawLine(right, topY, right, rowTops[row]);
            }
            // The overlay actor is drawn only while handling row 2, so rows 0 and 1 are drawn over
            // it.
            if (marker.active && row == 2) {
                marker.draw();
            }
            byte flags;
            // Tunnel rows use the full screen width on row 0 and the projected road width and
            // gaugeStart on other rows.
            if ((flags = actionKinds[seg]) != 0 && (flags & 0xc0) == 192) {
                int left;
                int right;
                int top;
                if (row == 0) {
                    left = 0 - originX;
                    right = 240 - originX;
                    top = 60;
                } else {
                    right = (left = rowLefts[row]) + rowWidths[row];
                    top = horizonRow - ((segZ + gaugeStart) * scale >> 12);
                }
                // Each tunnel section joins this row to the previous, farther row: a ceiling
                // rectangle between the two tops and two triangles per side for the walls.
                if (hasPrev != 0) {
                    int wallColor;
                    int ceilingColor;
                    if ((seg & 1) == 0) {
                        wallColor = carColorA;
                        ceilingColor = carColorB;
                    } else {
                        wallColor = carColorC;
                        ceilingColor = carColorD;
                    }
                    if (fog > 0) {
                        wallColor = blendColor(fogColor, wallColor, fog);
                        ceilingColor = blendColor(fogColor, ceilingColor, fog);
                    }
                    int farBottom = rowTops[row + 1];
                    screenGraphics.setColor(ceilingColor);
                    fillClipRect(left, top, right - left, prevTop - top);
                    screenGraphics.setColor(wallColor);
                    int rowBottom = rowTops[row];
                    drawTriangle(left, top, left, rowBottom, prevLeft, prevTop);
                    drawTriangle(prevLeft, prevTop, left, rowBottom, prevLeft, farBottom);
                    drawTriangle(right, top, right, rowBottom, prevRight, prevTop);
                    drawTriangle(prevRight, prevTop, right, rowBottom, prevRight, farBottom);
                }
                prevLeft = left;
                prevRight = right;
                prevTop = top;
                hasPrev = 1;
                // An entrance frame is drawn around the opening, and hasPrev is cleared so the
                // next nearer row starts a new section instead of joining through the frame.
                if ((flags & 0x10) != 0) {
                    int sideWidth = (right - left) * bridgeWidthFactor >> 10;
                    int rowBottom = rowTops[row];
                    // The frame height is scaled from the opening; for example, an opening 100
                    // pixels tall with bridgeHeightFactor at half of gaugeStart puts the frame
                    // top 50 pixels above the opening's top.
                    int frameTop = top - (rowBottom - top) * bridgeHeightFactor / gaugeStart;
                    int entranceColor = colorSlotE;
                    if (fog > 0) {
                        entranceColor = blendColor(fogColor, entranceColor, fog);
                    }
                    screenGraphics.setColor(entranceColor);
                    fillClipRect(left - sideWidth, frameTop, sideWidth, rowBottom - frameTop);
                    fillClipRect(right, frameTop, sideWidth, rowBottom - frameTop);
                    fillClipRect(left, frameTop, right - left, top - frameTop);
                    hasPrev = 0;
                }
            }
            short object;
            // Roadside objects are skipped for rows whose start is closer than the near-plane
            // depth 500.
            if ((object = frameCodes[seg]) != 0 && segDepth > 500) {
                if ((object & 0xf000) == 12288 && row != 0 && row < 15) {
                    int mirrored = (object & 0x800) != 0 ? 1 : 0;
                    int decoration = object & 0x7ff;
                    int color = 0;
                    for (int part = 0; part < cellTypes[decoration]; part++) {
                        short[] shape;
                        if ((shape = cellData[decoration][part])[0] == 0) {
                            // Color parts pack shape[1], shape[2] and shape[3] into one
                            // 0xRRGGBB-style integer and set it for the parts that follow.
                            color = shape[3] + (shape[2] << 8) + (shape[1] << 16);
                            if (fog != 0) {
                                color = blendColor(fogColor, color, fog);
                            }
                        } else if (shape[0] == 1) {
                            int rectRight;
                            int rectLeft;
                            if (mirrored != 0) {
                                // Mirroring negates the x offset, placing the shape on the other
                                // side of the segment start.
                                rectLeft = (rectRight = -shape[1] + segX) - shape[3];
                            } else {
                                rectRight = (rectLeft = shape[1] + segX) + shape[3];
                            }
                            int rectBottom;
                            int rectTop = (rectBottom = shape[2] + segZ) + shape[4];
                            int screenLeftX = 120 + (rectLeft * scale >> 12);
                            int screenRightX = 120 + (rectRight * scale >> 12);
                            int screenTopY = horizonRow - (rectTop * scale >> 12);
                            int screenBottomY = horizonRow - (rectBottom * scale >> 12);
                            screenGraphics.setColor(color);
                            fillClipRect(screenLeftX, screenTopY, screenRightX - screenLeftX, screenBottomY - screenTopY);
                        } else if (shape[0] == 2) {
                            // For triangle and line points the bits from 14 up give a row offset,
                            // so a shape can span later rows, and the low 13 bits give the height
                            // above that row.
                            int rowA = row + (shape[2] >> 14);
                            int rowB = row + (shape[4] >> 14);
                            int rowC = row + (shape[6] >> 14);
                            // A triangle is drawn only if all three rows exist and are projected;
                            // lines may also reach row 10.
                            if (rowA < 10 && rowB < 10 && rowC < 10) {
                                int scaleA = rowScales[rowA];
                                int scaleB = rowScales[rowB];
                                int scaleC = rowScales[rowC];
                                if (scaleA != 0 && scaleB != 0 && scaleC != 0) {
                                    int zA = (shape[2] & 0x1fff) + rowStartZ[rowA];
                                    int zB = (shape[4] & 0x1fff) + rowStartZ[rowB];
                                    int zC = (shape[6] & 0x1fff) + rowStartZ[rowC];
                                    int xA;
                                    int xB;
                                    int xC;
                                    if (mirrored != 0) {
                                        xA = -shape[1] + rowStartX[rowA];
                                        xB = -shape[3] + rowStartX[rowB];
                                        xC = -shape[5] + rowStartX[rowC];
                                    } else {
                                        xA = shape[1] + rowStartX[rowA];
                                        xB = shape[3] + rowStartX[rowB];
                                        xC = shape[5] + rowStartX[rowC];
                                    }
                                    int sxA = 120 + (xA * scaleA >> 12);
                                    int sxB = 120 + (xB * scaleB >> 12);
                                    int sxC = 120 + (xC * scaleC >> 12);
                                    int syA = horizonRow - (zA * scaleA >> 12);
                                    int syB = horizonRow - (zB * scaleB >> 12);
                                    int syC = horizonRow - (zC * scaleC >> 12);
                                    screenGraphics.setColor(color);
                                    drawTriangle(sxA, syA, sxB, syB, sxC, syC);
                                }
                            }
                        } else if (shape[0] == 3) {
                            int rowA = row + (shape[2] >> 14);
                            int rowB = row + (shape[4] >> 14);
                            if (rowA <= 10 && rowB <= 10) {
                                int scaleA = rowScales[rowA];
                                int scaleB = rowScales[rowB];
                                if (scaleA != 0 && scaleB != 0) {
                                    int zA = (shape[2] & 0x1fff) + rowStartZ[rowA];
                                    int zB = (shape[4] & 0x1fff) + rowStartZ[rowB];
                                    int xA;
                                    int xB;
                                    if (mirrored != 0) {
                                        xA = -shape[1] + rowStartX[rowA];
                                        xB = -shape[3] + rowStartX[rowB];
                                    } else {
                                        xA = shape[1] + rowStartX[rowA];
                                        xB = shape[3] + rowStartX[rowB];
                                    }
                                    int sxA = 120 + (xA * scaleA >> 12);
                                    int sxB = 120 + (xB * scaleB >> 12);
                                    int syA = horizonRow - (zA * scaleA >> 12);
                                    int syB = horizonRow - (zB * scaleB >> 12);
                                    screenGraphics.setColor(color);
                                    screenGraphics.drawLine(sxA, syA, sxB, syB);
                                }
                            }
                        }
                    }
                }
                if ((object & 0xf000) == 8192) {
                    // Barriers join this row to the next, so the last row is skipped.
                    if (row >= 9) {
                        continue;
                    }
                    int mirrored = (object & 0x800) != 0 ? 1 : 0;
                    int barrier = object & 0x7ff;
                    int innerOffset = roadHalfWidth + cloudOffset;
                    short barrierWidth = extraX[barrier];
                    if (mirrored != 0) {
                        innerOffset = -innerOffset - barrierWidth;
                    }
                    int outerOffset = innerOffset + barrierWidth;
                    int nearLeft = 120 + ((segX + innerOffset) * scale >> 12);
                    int nearRight = 120 + ((segX + outerOffset) * scale >> 12);
                    int nearTop = horizonRow - ((segZ + extraY[barrier]) * scale >> 12);
                    int nearBase = horizonRow - (segZ * scale >> 12);
                    int nextScale = rowScales[row + 1];
                    int nextZ = rowStartZ[row + 1];
                    int farTop = horizonRow - ((nextZ + extraY[barrier]) * nextScale >> 12);
                    int farBase = horizonRow - (nextZ * nextScale >> 12);
                    // The front face is darkened by enemyAlive; the side face is lightened when
                    // it extends right of the front face and darkened otherwise, and fog is
                    // applied after each shading step.
                    int frontColor = blendColor(enemyLaneIndex[barrier], 0, enemyAlive);
                    if (fog != 0) {
                        frontColor = blendColor(fogColor, frontColor, fog);
                    }
                    screenGraphics.setColor(frontColor);
                    fillClipRect(nearLeft, nearTop, nearRight - nearLeft, nearBase - nearTop);
                    int farRight = 120 + ((rowStartX[row + 1] + outerOffset) * nextScale >> 12);
                    int farLeft = 120 + ((rowStartX[row + 1] + innerOffset) * nextScale >> 12);
                    if (farRight > nearRight) {
                        int sideColor = blendColor(enemyLaneIndex[barrier], 16777215, enemySpawnTimer);
                        if (fog != 0) {
                            sideColor = blendColor(fogColor, sideColor, fog);
                        }
                        screenGraphics.setColor(sideColor);
                        drawTriangle(nearRight, nearTop, farRight, farTop, nearRight, nearBase);
                        drawTriangle(farRight, farTop, nearRight, nearBase, farRight, farBase);
                    } else {
                        int sideColor = blendColor(enemyLaneIndex[barrier], 0, enemyKilled);
                        if (fog != 0) {
                            sideColor = blendColor(fogColor, sideColor, fog);
                        }
                        screenGraphics.setColor(sideColor);
                        drawTriangle(farLeft, farTop, nearLeft, nearTop, farLeft, farBase);
                        drawTriangle(nearLeft, nearTop, farLeft, farBase, nearLeft, nearBase);
                    }
                }
                if ((object & 0xf000) == 4096) {
                    int mirrored = (object & 0x800) != 0 ? 1 : 0;
                    int scenery = object & 0x7ff;
                    short offset = collisionTiles[scenery];
                    int type = byteTable[scenery] & 0xff;
                    int sceneryX = offset + segX;
                    int sceneryZ = objectYOffsets[type] + segZ;
                    // Scenery scale is (640 + boostCameraPullback << 12) / depth, capped at 4096; for
                    // example, boostCameraPullback 0 at depth 1280 gives 2048, half size.
                    drawScaledSprite(type + 10, Math.min(4096, (640 + boostCameraPullback << 12) / segDepth), 120 + (sceneryX * scale >> 12), horizonRow - (sceneryZ * scale >> 12),
                            mirrored != 0 ? 1 : 0);
                }
            }
            if (row <= 12) {
                // Each row's shadows are drawn before its bodies, inside the row's clip.
                Racer[] rowSprites = bulletGrid[row];
                short spriteCount = enemyIds[row];
                for (int k = 0; k < spriteCount; k++) {
                    rowSprites[k].drawShadow();
                }
                Racer[] rowOverlays = actorLists[row];
                short overlayCount = actorCounts[row];
                for (int k = 0; k < overlayCount; k++) {
                    rowOverlays[k].drawBody();
                }
            }
        }
        resetClip();
        Graphics target = screenGraphics;
        int pass = 1;
        Graphics graphics = target;
        // Weather particles.
        if (effectMode != 0 && effectCount != 0) {
            resetClip();
            if (effectMode == 1) {
                // In snow mode, flakes are 4 pixels for bands 0-1 and shrink by one every two
                // bands, with a minimum of 1.
                int size = 5;
                for (int band = 0; band < 10; band++) {
                    if (band % 2 == 0 && --size <= 0) {
                        size = 1;
                    }
                    int bandSegment = rowSegments[band];
                    int bandZ = rowStartZ[band];
                    int bandScale = rowScales[band];
                    int bandX = rowLefts[band];
                    int bandWidth = rowWidths[band];
                    byte bandFlags;
                    if (((bandFlags = actionKinds[bandSegment]) & 0xc0) != 192) {
                        // Each band uses a block of 15 of the 135 slots, rotated by offsetX;
                        // for example, band 2 at phase 3 starts at (5 * 15) % 135 = 75.
                        int first = (band + offsetX) * 15 % 135;
                        for (int slot = 0; slot < 15; slot++) {
                            int particle = first + slot;
                            int px = bandX + (bandWidth >> 1) + (bandX + roadHalfWidth + weatherOffsetX + particleX[particle] * bandScale >> 12);
                            // Dead or off-screen flakes are respawned only in the first intensity
                            // * 15 / 4 slots, so intensity 4 refills all 15 and intensity 2 only
                            // 7.
                            if (particleY[particle] <= 0 || px <= 0 || px >= 240) {
                                if (slot >= effectCount * 15 / 4) {
                                    continue;
                                }
                                spawnParticle(particle);
                                px = bandX + (bandWidth >> 1) + (bandX + roadHalfWidth + weatherOffsetX + particleX[particle] * bandScale >> 12);
                            }
                            int py = horizonRow - ((bandZ + particleY[particle] + smoothAltitude) * bandScale >> 12);
                            if (effectMode != 2 || player.speed <= 50) {
                                particleX[particle] += particleLife[particle] * 5;
                            }
                            particleY[particle] -= particleSpeed[particle] * 5;
                            // Points that land exactly on the band center or on horizonRow, or off
                            // screen, are not drawn.
                            if (px != bandX + (bandWidth >> 1) && py != horizonRow && px >= 0 && py >= 0 && px <= 240 && py <= 400) {
                                graphics.setColor(highlightColors[particleType[particle]]);
                                graphics.fillRect(px, py, size, size);
                            }
                        }
                    }
                }
            } else if (effectMode == 2) {
                int firstSegment = rowSegments[0];
                byte firstFlags;
                // Rain is skipped when the nearest row is inside a tunnel.
                if (((firstFlags = actionKinds[firstSegment]) & 0xc0) != 192) {
                    for (int drop = 0; drop < particleCount; drop++) {
                        if (drop < particleCount && particleY[drop] > 60) {
                            graphics.setColor(shadeColors[particleType[drop]]);
                            int length = MathUtil.random(20, 25) - particleLife[drop];
                            graphics.drawLine(particleX[drop], particleY[drop], particleX[drop] + particleLife[drop], particleY[drop] + length);
                        }
                        particleX[drop] += particleLife[drop];
                        // Each drop speeds up by 2 per frame and respawns once it leaves the sides
                        // or falls below row 369.
                        particleSpeed[drop] += 2;
                        particleY[drop] += particleSpeed[drop];
                        if (particleX[drop] < 0 || particleX[drop] > 240 || particleY[drop] > 369) {
                            spawnParticle(drop);
                        }
                        // Only the first splashCount drops also carry a splash; it is placed along
                        // its row's direction at sparkY and projected with roadWidth.
                        if (drop < splashCount) {
                            short segRow = sparkDX[drop];
                            int projectedDepth;
                            if ((projectedDepth = (rowDirY[segRow] * sparkY[drop] >> 12) + rowStartDepth[segRow]) > 0) {
                                int sx = 120 + ((rowDirX[segRow] * sparkY[drop] >> 12) + sparkX[drop] + rowStartX[segRow]) * roadWidth / projectedDepth;
                                int sz = (rowDirZ[segRow] * sparkY[drop] >> 12) + rowStartZ[segRow];
                                int sy = horizonRow - sz * roadWidth / projectedDepth;
                                Racer.pacerSprite.draw(screenGraphics, 2, sparkDY[drop], sx, sy, 0);
                                sparkDY[drop]++;
                                // A splash shows two frames and then respawns.
                                if (sparkDY[drop] == 2) {
                                    resetBlock(drop);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Speed lines and streaks.
        if (!ended && Racer.currentGear > 1) {
            resetClip();
            int areaHeight = 307;
            int areaWidth = 238;
            int areaTop = 61;
            int areaLeft = 1;
            screenGraphics.clipRect(1 - originX, 61 - originY, 238, 307);
            for (int k = 0; k < 5; k++) {
                int dx = MathUtil.sinTable[512 - particles[k][0] & 0x7ff] << 4;
                int dy = MathUtil.sinTable[particles[k][0] & 0x7ff] << 4;
                int length = (60 - sceneShiftY + particles[k][1]) / 10;
                // Lines whose angle lies between 624 and 1416 in the 2048-step table take the
                // first color.
                if (particles[k][0] >= 624 && particles[k][0] <= 1416) {
                    screenGraphics.setColor(colorDarkA);
                } else {
                    screenGraphics.setColor(colorDarkB);
                }
                screenGraphics.drawLine(120 + (dx * 20 >> 12), 210 + sceneShiftY + (dy * 20 >> 12), 120 + speedLineShift + (dx * length >> 12),
                        210 + sceneShiftY + (dy * length >> 12));
            }
            if (Racer.currentGear > 2) {
                // The streak frame changes every two frames and cycles through the eight frames.
                int frame = animTick >> 1 & 7;
                int[] points = partGroups[frame];
                for (int k = 0; k < points.length; k++) {
                    int base = points[k] * 3;
                    int fromX = wheelOffsets[base] + player.screenX - player.steer * 15;
                    int fromY = wheelOffsets[base + 1] + player.screenY;
                    int toY = 369 - wheelOffsets[base + 2];
                    int toX;
                    // Each streak runs from its start point to row 369 - height along the line
                    // toward x 120 at row 125; the fromY == 125 case avoids division by zero.
                    if (fromY == 125) {
                        toX = fromX;
                    } else {
                        // For example, fromX 60, fromY 200 and toY 300 give 120 - (60 / -75 *
                        // -175) = -20, continuing the line from (120, 125) through the start
                        // point.
                        toX = 120 - ((120 - fromX << 12) / (125 - fromY) * (125 - toY) >> 12);
                    }
                    screenGraphics.setColor(14600869);
                    screenGraphics.drawLine(fromX, fromY, toX, toY);
                }
            }
        }
    }

}
