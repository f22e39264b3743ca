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
import javax.microedition.midlet.MIDlet;

/**
 * Final and Runnable, with every field static: constructing a second GameScreen reallocates the
 * shared key and particle arrays that the first one used.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] menuIds = {163, 164, 165, 166, 167, 185, 168, 169, 170};
    private static int[] menuItemCodes = {29, 37, 42, 43};
    private static int[] digitKeyCodes = {17, 21, 25, 20, 18, 22, 23};
    private static int[] fireKeyCodes = {259, 260, 262, 263, 264, 265, 266};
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
    private static int[][] upgradeTable;
    /**
     * Derived from upgradeTable.length, so adding a row to that table updates the count
     * automatically.
     */
    private static int upgradeCount;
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
    private static boolean detailOpen;
    /**
     * hideNotify sets this to 2 every time the canvas is hidden.
     */
    private static int detailState;
    static Graphics screenGraphics;
    private static long lastFrameTime;
    /**
     * Twenty bytes, allocated in the constructor together with prevKeyStates of the same size.
     */
    static byte[] keyStates;
    private static byte[] prevKeyStates;
    /**
     * Set to true by hideNotify and cleared by showNotify only after it has tried to restart
     * sound.
     */
    static boolean paused;
    private static long timerStart;
    private static long timerElapsed;
    private static boolean timerActive;
    private static int frameCounter;
    static int tickCount;
    /**
     * Holds the System.currentTimeMillis() value captured on the most recent showNotify.
     */
    private static long lastShowTime;
    private static long lastTickTime;
    static long currentTime;
    /**
     * Compared against 14 in hideNotify and against 47 or more in showNotify; clearState sets it
     * to -1.
     */
    private static int gameState;
    /**
     * This field, previousState and pendingState are all forced to -1 in the constructor after
     * changeState(1) has run.
     */
    private static int nextState;
    private static int previousState;
    private static int pendingState;
    private static byte stateStep;
    /**
     * Raised by the constructor and by showNotify, so the first frame after construction or after
     * a resume is drawn in full.
     */
    static boolean fullRedraw;
    private static boolean needsRedraw;
    private static boolean dirtyFlag;
    private static boolean menuVisible;
    private static boolean menuChanged;
    private static int fadeStep;
    private static Graphics bufferGfx;
    private static Image backgroundImage;
    private static Graphics savedGraphics;
    private static int scrollY;
    private static int scrollX;
    private static Image overlayImage;
    private static SpriteSheet fontSprite;
    private static byte[][] imageBytes;
    private static Image previewImage;
    private static byte[] resourceData;
    /**
     * hideNotify writes index 0 whenever gameState is 14, so the array must already be allocated
     * before state 14 can be hidden.
     */
    private static int[] stateParams;
    private static int resourceOffset;
    private static int loadedPack;
    private static boolean inputEnabled;
    private static boolean keyLocked;
    private static boolean[] keyHeld;
    private static int[] keyRepeat;
    private static int menuNode;
    private static int menuDepth;
    static byte[] stateBytes;
    static int stateSize;
    private static int[] timeParts;
    private static boolean soundEnabled;
    static boolean vibrationEnabled;
    static int[] settings;
    private static String playerName;
    private static String bundleName;
    private static int messageTimer;
    private static int lives;
    private static int level;
    private static int coins;
    private static boolean bonusActive;
    private static int bonus;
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
    private static byte[][] chosenIndexes;
    private static byte[] tileTypes;
    private static int[][] tileRects;
    private static int[][] cellValues;
    private static byte[] mapLayer;
    private static short[][] pathPoints;
    private static int[] pathLengths;
    private static byte optionCount;
    private static int prevScene;
    private static int nextScene;
    private static int cursorX;
    private static int cursorY;
    private static byte[][][] frameOffsets;
    private static int[][][] frameRects;
    private static int[] colCounts;
    private static int descScroll;
    private static boolean menuDirty;
    private static boolean listWrapped;
    private static int currentLevel;
    private static int animPhase;
    private static int animFrame;
    private static int[] cooldowns;
    private static byte[][] levelGrid;
    private static int[][] levelObjects;
    private static int bonusTicks;
    private static int cursorDir;
    private static int cursorStep;
    private static boolean cursorVisible;
    private static boolean cursorBlink;
    private static long cursorTimer;
    static int lapCount;
    static int raceTime;
    static int bestTime;
    static int raceState;
    private static int energy;
    private static int energyMax;
    private static int boostTimer;
    private static long raceStartTime;
    static int position;
    private static int countdown;
    private static int countdownTimer;
    private static int cameraX;
    private static int cameraY;
    private static int cameraZ;
    private static int cameraAngle;
    private static int cameraDist;
    private static int cameraHeight;
    private static int cameraMode;
    static boolean replayMode;
    private static int replayFrame;
    private static Image hudImage;
    private static boolean hudVisible;
    static SpriteSheet[] sprites;
    private static int[] spriteIds;
    private static Image minimapImage;
    private static byte[][] minimapData;
    private static int[][] minimapPoints;
    private static int minimapX;
    private static int minimapY;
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
    private static byte[] segmentFlags;
    private static SpriteSheet effectSprite;
    private static int effectTimer;
    private static int effectFrame;
    static int speed;
    private static int maxSpeed;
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
    private static int hudWidth;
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
    static int difficulty;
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
    private static RaceObject[][] propGrid;
    private static short[] obstacleIds;
    private static RaceObject[][] obstacleGrid;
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
    static RaceObject playerCar;
    static RaceObject ghostCar;
    static boolean ghostEnabled;
    static int ghostIndex;
    static RaceObject policeCar;
    static int policeTimer;
    static RaceObject leaderCar;
    static RaceObject nearestCar;
    static RaceObject targetCar;
    static RaceObject[] cars;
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
    private static int[][] highScores;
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
    private static String[] languageNames;
    private static StringBuffer textBuffer;
    private static int[] lineBreaks;
    private static char[][] phoneKeyChars;
    private static String[][] letterGrid;
    private static String[][] digitGrid;
    private static String[][] keyboardGrid;
    private static int[] nameChars;
    private static byte[] nameBuffer;
    private static int nameLength;
    private static int nameCursor;
    private static boolean nameEditing;
    private static int[] keyboardPos;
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
    private static int[] wheelOffsets;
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
    private static int nameGridX;
    private static int nameGridY;
    private static String enteredName;
    private static int[] menuColors;
    private static int menuX;
    private static int menuY;
    private static int[] highlightColors;
    private static int[] shadeColors;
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
    private static int[] experienceLevels;
    private static int[] tierThresholds;
    private static int[][] eventTargets;
    private static int[][] eventRewards;
    private static int[][] bossTargets;
    private static int[][] bonusTargets;
    private static int[][] eventLevels;
    private static int[] eventTracks;
    private static byte[][] eventResults;
    /**
     * One byte per car, with the length taken from carCount.
     */
    private static byte[] carOwned;
    private static byte[] trackStates;
    private static byte[][] cupResults;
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
    private static int fadeColor;
    private static int fadeLevel;
    private static int fadeTarget;
    private static int fadeSpeed;
    private static int fadeMode;
    private static int barHeight;
    private static int titleColor;
    private static int selectColor;
    private static boolean titleShown;
    private static boolean creditsShown;
    private static boolean tutorialShown;
    private static int panelWidth;
    private static int panelHeight;
    private static int panelInnerHeight;
    private static int panelX;
    private static int panelY;
    private static int panelStep;
    private static int[] panelItems;
    private static int panelIndex;
    private static int panelCount;
    static GameData gameData;
    private static int[] onlineMenuIds;
    private static String[] countryList;
    private static int countryIndex;
    /**
     * Parallel to countryCodes: both hold 11 entries, and index i in one matches index i in the
     * other (China with CN, United States with US). Adding a country means inserting into both
     * arrays at the same position.
     */
    private static String[] countryNames;
    private static String[] countryCodes;
    private static int countrySelection;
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
        upgradeTable = new int[][]{{0, 214, 39, 208, 1}, {3, 217, 39, 208, 1}, {1, 215, 39, 209, 4}, {2, 216, 39, 210, 0},
                {4, 218, 39, 211, 3}, {5, 219, 39, 212, 2}};
        upgradeCount = upgradeTable.length;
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
        timerActive = false;
        frameCounter = 0;
        tickCount = 0;
        lastShowTime = 0L;
        lastTickTime = 0L;
        currentTime = 0L;
        System.currentTimeMillis();
        savedGraphics = null;
        // Starts at -1, which no array index can equal.
        loadedPack = -1;
        timeParts = new int[3];
        // Five entries, each a pair of ints.
        highScores = new int[5][2];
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
        nameBuffer = new byte[30];
        nameLength = 0;
        nameCursor = 0;
        nameEditing = false;
        keyboardPos = new int[4];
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
        eventTracks = new int[]{3, 6, 4, 7, 5, 8};
        eventResults = new byte[6][5];
        // Uses the carCount set above, giving 10 ownership bytes.
        carOwned = new byte[carCount];
        // One state byte per track, with the count taken from LevelData.
        trackStates = new byte[LevelData.trackCount];
        cupResults = new byte[9][4];
        fadeColor = -256;
        fadeLevel = 0;
        fadeTarget = 0;
        barHeight = 5;
        titleColor = 16378801;
        selectColor = 16764416;
        titleShown = false;
        creditsShown = false;
        tutorialShown = false;
        // panelInnerHeight starts equal to panelHeight at 67.
        panelWidth = 92;
        panelHeight = 67;
        panelInnerHeight = 67;
        // Six ids, filled before any instance exists.
        onlineMenuIds = new int[]{6, 7, 8, 9, 10, 22};
        countryList = null;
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
        prevKeyStates = new byte[20];
        // Called before the three state fields below are reset, so any value changeState leaves in
        // nextState, previousState or pendingState is overwritten with -1.
        changeState(1);
        nextState = -1;
        previousState = -1;
        pendingState = -1;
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
        String appProperty = ((MIDlet) GloftASP4.instance).getAppProperty("WCG");
        // Only a parsed value of exactly 1 turns the mode on; any other value leaves wcgMode
        // false.
        if (MathUtil.parseInt(appProperty) == 1) {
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
        detailState = 2;
        // Clearing keys stops a key that was held at the moment of hiding from staying pressed
        // after resume.
        resetKeys();
        try {
            // Any exception is swallowed, so a sound failure can never stop the game from pausing.
            MathUtil.stopSound(0);
        } catch (Exception e) {
            // sound may already be stopped
        }
        // Only state 14 has its first state parameter zeroed on hide.
        if (gameState == 14) {
            stateParams[0] = 0;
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
        needsRedraw = true;
        resetKeys();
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
}
