/*
 * Loads the game's data in two stages, one small step per call, so a caller can repeat the call
 * between frames until it returns true. stepLoad builds the menu stage: texts, character palettes,
 * menu sprites and sounds, and course object lists. unloadMenuResources then drops that data,
 * keeping only the selected kart sprite. stepInit builds the race stage: track, sky and ground
 * scan lines, racers, the pixel caches, and the HUD. Both loaders share loadStep and loadIndex.
 * Resources are opened in one step and closed in a later one, so steps must run in order without
 * other resource use in between.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{

    /**
     * Column 0 of each row is the entry used both to seek course objects and to load the track.
     */
    private static int[][] courseEntries;
    private static int courseCount;
    /**
     * Column 0 is passed to loadLevelHeader as the racer header, and column 2 is a sprite id
     * loaded in menu step 21.
     */
    static final int[][] characterTable;
    private static int characterCount;
    static Graphics graphics;
    private static int state;
    private static Graphics bufferGraphics;
    private static Image bufferImage;
    private static int localeIndex;
    private static SpriteSheet loadingSprite;
    private static byte[][] logoFrames;
    private static Image logoImage;
    /**
     * Index 0 is the character, 1 the course, 2 the second argument of loadTrack, 4 the kart (a
     * negative value means kart 1) and 5 the music offset.
     */
    static byte[] selection;
    static int gameMode;
    static boolean running;
    private static String loadingText;
    private static boolean demoMode;
    private static int demoCourse;
    private static boolean specialRacer;
    private static int[] menuOffsets;
    private static int[] menuWidths;
    private static byte[] itemCounts;
    private static int[][] menuRects;
    private static byte[][] menuTexts;
    private static byte[][][] menuGlyphs;
    private static byte[] menuBytes;
    private static int[] racerStats;
    private static int[] menuState;
    /**
     * Per character, column 0 is the body palette and column 1 the wheel palette.
     */
    private static byte[][] characterPalettes;
    private static byte[] slotFlags;
    private static int[][] characterStats;
    private static int[][] characterExtras;
    /**
     * A value of -1 means the character has no extra sprite for menu step 16 to load.
     */
    private static byte[] characterSprites;
    private static short[][] characterBounds;
    private static int[] sortBuffer;
    private static byte sortCount;
    private static byte[][][] courseObjectNames;
    private static int[][][] courseObjects;
    private static int[] characterScores;
    private static Image previewImage;
    static SpriteSheet[] sprites;
    private static int[] lineBuffer;
    private static Image iconImage;
    /**
     * Each entry holds width, height, x offset and y offset of one cached frame. These are stored
     * as bytes, so each must fit a signed byte.
     */
    private static byte[][] frameSizes;
    private static int[][] framePixels;
    private static Image hudImage;
    private static Graphics hudGraphics;
    private static int[] hudValues;
    private static int[] hudOldValues;
    private static boolean[] hudDirty;
    static int tick;
    private static SpriteSheet[] iconSprites;
    static SpriteSheet particleSprite;
    private static SpriteSheet debrisSprite;
    private static short[] iconFrames;
    private static short[][] iconModules;
    /**
     * The current step of whichever loader is running. Steps without a case only advance.
     */
    private static int loadStep;
    /**
     * Loop counter for steps that repeat themselves by undoing the step increment.
     */
    private static int loadIndex;
    static int viewX;
    static int viewY;
    static int viewWidth;
    static int viewHeight;
    private static int[] horizonParams;
    private static int[] texturePixels;
    private static Image[] groundTextures;
    private static Image skyImage;
    private static Image hillsImage;
    private static int bottomFogColor;
    private static int topFogColor;
    /**
     * Indexed by ground texture (0 or 1) and then by line. The 125 lines cover widths 22 to 518 in
     * steps of 4.
     */
    private static Image[][] groundLines;
    static byte lineScale;
    private static short[] lineWidths;
    static int raceTime;
    static int bestTime;
    static int[] lapTimes;
    private static int[] segmentTypes;
    static int[] segmentX;
    static int[] segmentY;
    static int[] segmentZ;
    static int[] racerPositions;
    static int[] racerLaps;
    static int[] racerTimes;
    private static int[] segmentCurves;
    private static int[] racerOrder;
    private static int[] segmentHeights;
    private static int[] segmentWidths;
    private static short[] laneCounts;
    private static Racer[][] laneRacers;
    private static short[] slotCounts;
    private static Racer[][] slotRacers;
    static int[] checkpointX;
    private static int[] checkpointY;
    static int[] checkpointZ;
    private static int racerSpriteId;
    static Racer player;
    static Racer rival;
    static boolean finished;
    static Racer opponent;
    static Racer ghost;
    static Racer partner;
    static Racer boss;
    static Racer[] sparks;
    /**
     * Race sprite ids flagged in steps 11 to 13 and loaded by step 14. The array is released in
     * step 27.
     */
    private static boolean[] spritesNeeded;
    private static byte[] progressData;
    private static int[][] racerResults;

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
                // The text resource name takes a per-locale suffix chosen by localeIndex.
                MathUtil.openResource(new StringBuffer().append("/3").append(LocaleTable.localeSuffixes[localeIndex]).toString());
                MathUtil.loadStrings(0);
                MathUtil.closeResource();
                break;
            }
            case 3: {
                releaseSprites();
                // The 240x400 off-screen buffer is created only once and survives later reloads
                // until unloadMenuResources drops it.
                if(bufferImage == null) bufferGraphics = (bufferImage = Image.createImage(240, 400)).getGraphics();
                // These arrays are sized from characterCount, so it must be known before step 3.
                characterStats = new int[characterCount][9];
                characterExtras = new int[characterCount][];
                characterSprites = new byte[characterCount];
                characterBounds = new short[characterCount][6];
                slotFlags = new byte[9];
                menuState = new int[5];
                characterScores = new int[characterCount];
                MathUtil.openResource("/7");
                loadIndex = 0;
                break;
            }
            case 4: {
                // Step 4 repeats by decrementing loadStep, which cancels the increment at the end
                // of the method. With 3 characters it loads palettes 0, 1 and 2 on three calls,
                // and a fourth call closes "/7" and moves on to step 5.
                if(loadIndex < characterCount) {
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
                loadingSprite.drawFrame(graphics, 0, 120, 120, 0);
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
                iconSprites[0] = null;
                System.gc();
                loadSprite(0, 0);
                break;
            }
            case 11: {
                iconSprites[1] = null;
                System.gc();
                loadSprite(1, 1);
                break;
            }
            case 12: {
                iconSprites[2] = null;
                System.gc();
                loadSprite(2, 2);
                iconSprites[2].prepareFrames(1, 0, -1, -1);
                break;
            }
            case 13: {
                loadSprite(3, 3);
                iconSprites[3].prepareFrames(0, 0, -1, -1);
                iconSprites[3].prepareFrames(1, 0, -1, -1);
                iconSprites[3].commit();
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
                if(loadIndex < characterCount) {
                    if(characterSprites[loadIndex] != -1) {
                        loadSpriteInto(characterSprites[loadIndex], false);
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
                if(loadIndex < GameData.bonusSpriteCount) {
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
                if(loadIndex < characterCount) {
                    loadSpriteInto(characterTable[loadIndex][2], false);
                    loadIndex++;
                    loadStep--;
                    break;
                }
                // After every character's column 2 sprite is loaded, the selected character's
                // sprite is ensured with its body palette.
                byte character = selection[0];
                ensureSprite(character, characterPalettes[character][0]);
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
                loadLevelData(5);
                byte maxItems = 0;
                // For example, with a largest item count of 7, 12 characters and 8 courses, the
                // buffer gets 12 entries. The constant 9 is the floor.
                for(int i = 0; i < 9; i++) {
                    if(maxItems < itemCounts[i]) {
                        maxItems = itemCounts[i];
                    }
                }
                // the sort buffer must hold the largest of all lists
                int max1 = Math.max(maxItems, characterCount);
                int max2 = Math.max(max1, courseCount);
                int maxNum = Math.max(max2, 9);

                sortCount = 0;
                sortBuffer = new int[maxNum];
                MathUtil.closeResource();
                break;
            }
            case 32: {
                // For each course the loader seeks its entry and reads an object count. Each
                // object is read in file order into slots 0, 6, 7, 8, 1, 9, 2, 3, 4, 5, followed
                // by a 32-byte name. Two variable blocks are then skipped: a byte count of 5-byte
                // records and a short count of 2-byte values.
                courseObjectNames = new byte[courseCount][][];
                courseObjects = new int[courseCount][][];
                MathUtil.openResource("/2");
                for(int course = 0; course < courseCount; course++) {
                    MathUtil.seek(courseEntries[course][0]);
                    int count = MathUtil.readByte();
                    courseObjectNames[course] = new byte[count][32];
                    courseObjects[course] = new int[count][10];

                    for(int obj = 0; obj < count; obj++) {
                        courseObjects[course][obj][0] = MathUtil.readByte();
                        courseObjects[course][obj][6] = MathUtil.readShort();
                        courseObjects[course][obj][7] = MathUtil.readShort();
                        courseObjects[course][obj][8] = MathUtil.readShort();
                        courseObjects[course][obj][1] = MathUtil.readByte();
                        courseObjects[course][obj][9] = MathUtil.readByte();
                        courseObjects[course][obj][2] = MathUtil.readByte();
                        courseObjects[course][obj][3] = MathUtil.readShort();
                        courseObjects[course][obj][4] = MathUtil.readByte();
                        courseObjects[course][obj][5] = MathUtil.readByte();
                        MathUtil.readBytes(courseObjectNames[course][obj], 0, 32);
                        MathUtil.skip(MathUtil.readByte() * 5);
                        MathUtil.skip(MathUtil.readShort() << 1);
                        // Objects of type 2 or 3 have their three coordinates in slots 6 to 8
                        // scaled by 1000, so 12 becomes 12000.
                        if(courseObjects[course][obj][0] == 3 || courseObjects[course][obj][0] == 2) {
                            courseObjects[course][obj][6] *= 1000;
                            courseObjects[course][obj][7] *= 1000;
                            courseObjects[course][obj][8] *= 1000;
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
                if(state == 35) {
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
     * sprite of the chosen kart is kept, because stepInit step 16 prepares it again.
     */
    private static void unloadMenuResources() {
        bufferImage = null;
        bufferGraphics = null;

        // A negative kart selection falls back to kart 1. stepInit step 16 applies the same rule,
        // so the kept sprite matches the one prepared there.
        byte kart = selection[4] < 0 ? (byte) 1 : selection[4];
        int keptSprite = GameData.bmpIDs[kart][1];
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

        menuBytes = null;
        menuOffsets = null;
        menuWidths = null;
        itemCounts = null;
        menuRects = null;
        menuTexts = null;
        menuGlyphs = null;
        menuState = null;
        characterStats = null;
        slotFlags = null;
        courseObjectNames = null;
        courseObjects = null;
        characterScores = null;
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
                MathUtil.openResource(new StringBuffer().append("/3").append(LocaleTable.localeSuffixes[localeIndex]).toString());
                MathUtil.loadStrings(1);
                racerResults = new int[10][3];
                break;
            }
            case 2: {
                MathUtil.openResource("/6");
                // The race music is chosen by selection[5] offset by 2, and it starts playing
                // immediately.
                MathUtil.loadSound(2 + selection[5]);
                MathUtil.loadSound(5);
                MathUtil.loadSound(6);
                MathUtil.loadSound(7);
                MathUtil.loadSound(8);
                MathUtil.playSound(2 + selection[5], 0, 0);
                // Segment arrays have 10 entries, while the coordinate, curve, height, width and
                // checkpoint arrays have 11.
                segmentTypes = new int[10];
                segmentX = new int[11];
                segmentY = new int[11];
                segmentZ = new int[11];
                racerPositions = new int[10];
                racerLaps = new int[10];
                racerTimes = new int[10];
                segmentCurves = new int[11];
                racerOrder = new int[10];
                segmentHeights = new int[11];
                segmentWidths = new int[11];
                laneCounts = new short[10];
                laneRacers = new Racer[10][10];
                slotCounts = new short[10];
                slotRacers = new Racer[10][10];
                checkpointX = new int[11];
                checkpointY = new int[11];
                checkpointZ = new int[11];
                previewImage = Image.createImage(120, 100);
                break;
            }
            case 3: {
                if(demoMode) {
                    // Demo mode loads demoCourse with 0 as the second argument. Otherwise the
                    // chosen course is loaded with selection[2].
                    loadTrack(courseEntries[demoCourse][0], 0);
                } else {
                    loadTrack(courseEntries[selection[1]][0], selection[2]);
                }
                break;
            }
            case 5: {
                MathUtil.openResource("/4");
                // horizonParams is read here, so it must be set before step 5. Entries 0 and 1
                // name the sky and hills images, and 2 and 3 the ground textures.
                skyImage = MathUtil.readImage(horizonParams[0]);
                hillsImage = MathUtil.readImage(horizonParams[1]);
                texturePixels = new int[1024];
                groundTextures = new Image[2];
                groundLines = new Image[2][125];
                loadIndex = 0;
                break;
            }
            case 6: {
                // Step 6 runs twice, reading textures from horizonParams[2] and horizonParams[3].
                groundTextures[loadIndex] = MathUtil.readImage(horizonParams[2 + loadIndex]);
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
                readImagePixels(groundTextures[texture], texturePixels, 0, 64, 0, 0, 64, 16);
                groundTextures[texture] = null;
                System.gc();

                int[] pixels = texturePixels;
                Image[] lines = groundLines[texture];
                int bottomColor = bottomFogColor;
                int topColor = topFogColor;
                int fogTop = horizonParams[5];
                int fogBottom = horizonParams[6];
                int depthScale = horizonParams[4];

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
                            lineBuffer[paintStart + x] = shaded;
                            lineBuffer[paintStart + (width - x - 1)] = shaded;
                            samplePos += step;
                        }
                    }
                    // Lines are built without alpha. lineBuffer must hold at least 518 ints for
                    // the widest line.
                    lines[lineIndex++] = Image.createRGBImage(lineBuffer, width, 1, false);
                }

                if(loadIndex < 2) {
                    loadStep--;
                }
                break;
            }
            case 8: {
                // Widths come from texture 0's lines divided by lineScale, which must be nonzero.
                lineWidths = new short[125];
                for(int i = 0; i < 125; i++) {
                    if(groundLines[0][i] != null) {
                        lineWidths[i] = (short) (groundLines[0][i].getWidth() / lineScale);
                    }
                }
                // The horizon parameters and texture pixels are only needed to build the lines, so
                // they are released here.
                horizonParams = null;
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

                if(specialRacer) {
                    // loadLevelHeader returns the sprite id of the racer's sheet. The special
                    // racer uses header 11, and others use column 0 of their characterTable row.
                    racerSpriteId = loadLevelHeader(11, player);
                } else {
                    racerSpriteId = loadLevelHeader(characterTable[selection[0]][0], player);
                }
                spritesNeeded[racerSpriteId] = true;
                // Racers that are not airborne also need sheet 9, which step 19 turns into
                // Racer.wheelSprite.
                if(!player.airborne) {
                    spritesNeeded[9] = true;
                }
                sparks = new Racer[2];
                for(int i = 0; i < 2; i++) sparks[i] = new Racer(4);

                // Modes 2 and 3 create no rival, partner, opponent or boss. Steps 15, 18, 22 and
                // 24 test the same condition, so they only touch sheets 5, 11 and 24 when those
                // were flagged.
                if(gameMode != 2 && gameMode != 3) {
                    spritesNeeded[5] = true;
                    (rival = new Racer(2)).shape = new short[12];
                    rival.shape[6] = 120;
                    rival.shape[9] = 200;
                }

                if(gameMode != 2 && gameMode != 3) {
                    (partner = new Racer(1)).copyFrom(player);
                    // Halving entry 9 turns 200 into 100.
                    partner.shape[9] /= 2;
                }
                if(gameMode != 2 && gameMode != 3) {
                    opponent = new Racer(3);
                    loadLevelHeader(10, opponent);
                    opponent.shape[9] /= 2;
                    spritesNeeded[11] = true;
                }

                ghost = new Racer(5);
                spritesNeeded[4] = true;

                if(gameMode != 2 && gameMode != 3) {
                    (boss = new Racer(6)).shape = new short[12];
                    boss.shape[6] = 200;
                    boss.shape[9] = 200;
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

                // Uses the same kart fallback as unloadMenuResources, so this is the sprite that
                // was kept there.
                byte kart = selection[4] < 0 ? (byte) 1 : selection[4];
                int kartSprite = GameData.bmpIDs[kart][1];

                sprites[kartSprite].prepareFrames(0, 0, -1, -1);
                sprites[kartSprite].commit();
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
                iconSprites[3] = sprites[3];
                iconSprites[3].lookup = iconFrames;
                iconSprites[3].metrics = iconModules[3];
                iconSprites[3].prepareFrames(0, 0, -1, -1);
                iconSprites[3].prepareFrames(1, 0, -1, -1);
                particleSprite = sprites[27];
                debrisSprite = sprites[28];

                // The racers' shared static sprites are set here, so racers must not be drawn
                // before step 17.
                Racer.carSprite = sprites[racerSpriteId];
                Racer.splashSprite = sprites[11];
                Racer.signSprite = sprites[6];
                Racer.glowSprite = sprites[8];
                Racer.shadowSprite = sprites[7];

                Racer.effectSprite = sprites[4];

                break;
            }
            case 18: {
                if(gameMode != 2 && gameMode != 3) {
                    int variant;
                    // The second car avoids the player's palette. For example, with player.flags 4
                    // and palette 2, a draw of 2 becomes 3, and a draw of 3 against palette 3
                    // becomes 0.
                    if((variant = MathUtil.random(0, player.flags)) == characterPalettes[selection[0]][0]) {
                        variant = (variant + 1) % player.flags;
                    }
                    sprites[racerSpriteId].setPalette(variant);
                    int bodyFrame = sprites[racerSpriteId].animFrame(2, 0);
                    // Cache slot 0 holds the body frame, which is frame 0 of animation 2.
                    extractFramePixels(0, racerSpriteId, bodyFrame);

                    int wheelFrame = sprites[racerSpriteId].animFrame(1, 0);
                    if(player.airborne) {
                        extractFramePixels(1, racerSpriteId, wheelFrame);
                    } else {
                        // Without air travel, the wheel frame from sheet 9 and the racer's own
                        // frame are extracted one after the other. Each is saved and released
                        // before the next, and both are then merged into one bitmap for slot 1.
                        extractFramePixels(1, 9, sprites[9].animFrame(player.shape[10], 0));

                        int[] is = framePixels[1];
                        byte b2 = frameSizes[1][0];
                        byte b3 = frameSizes[1][1];
                        byte b4 = frameSizes[1][2];
                        byte b5 = frameSizes[1][3];
                        framePixels[1] = null;
                        frameSizes[1] = null;
                        System.gc();

                        extractFramePixels(1, racerSpriteId, wheelFrame);

                        int[] is1 = framePixels[1];
                        byte b6 = frameSizes[1][0];
                        byte b7 = frameSizes[1][1];
                        byte b8 = frameSizes[1][2];
                        byte b9 = frameSizes[1][3];
                        framePixels[1] = null;
                        frameSizes[1] = null;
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
	                    framePixels[1] = data;
						frameSizes[1] = new byte[4];
						frameSizes[1][0] = (byte) i6;
						frameSizes[1][1] = (byte) i7;
						frameSizes[1][2] = (byte) i4;
						frameSizes[1][3] = (byte) i5;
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
                byte b1 = characterPalettes[selection[0]][1];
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
                extractFramePixels(6, 10, 0);

                SpriteSheet lk = sprites[racerSpriteId];
                byte b1;
                // The special racer always uses palette 1.
                if(specialRacer) {
                    b1 = 1;
                } else {
                    b1 = characterPalettes[selection[0]][0];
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
                    extractFramePixels(3, 5, 2);
                    extractFramePixels(2, 5, 1);
                    sprites[5] = null;
                }
                System.gc();
                break;
            }
            case 23: {
                // Slot 5 takes frame 1 of the shadow sheet 7, recoloured in step 15.
                extractFramePixels(5, 7, 1);

                prepareTiles(true);
                break;
            }
            case 24: {
                if(gameMode != 2 && gameMode != 3) {
                    SpriteSheet lk = sprites[24];
                    lk.prepareFrames(0, 0, -1, -1);
                    lk.commit();
                    extractFramePixels(4, 24, 0);
                    // After slot 4 is extracted, only module images 3 and 4 of the current palette
                    // are kept.
                    for(int i = 0; i < lk.moduleCount; i++) {
                        if(i >= 3 && i <= 4) {
                            continue;
                        }
                        lk.frames[lk.palette][i] = null;
                    }
                }
                break;
            }
            case 25: {
                // Slots 9, 8 and 7 take frames 17, 18 and 19 of the particle sheet.
                extractFramePixels(7, 27, 19);

                extractFramePixels(8, 27, 18);

                extractFramePixels(9, 27, 17);

                applyStatBonus(player, racerStats);

                break;
            }
            case 26: {
                // The HUD draws into its own 191x26 image, and each value array has a single
                // entry.
                hudImage = Image.createImage(191, 26);
                hudGraphics = hudImage.getGraphics();
                hudValues = new int[1];
                hudOldValues = new int[1];
                hudDirty = new boolean[1];
                // The game is initialised only after every racer, sprite and cache above exists.
                initGame();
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
}
