/*
 * Holds the shared state of the game canvas and the routines for race setup, menu navigation and
 * static screens. insertActor fills per-segment draw lists, sorted by depth, for the segments just
 * ahead of the camera, and initGame resets all race fields before a race, with some values set per
 * gameMode. Nearly all fields are static: keyStates marks an active key with a negative entry,
 * cursors and cursorChanged hold each menu slot's choice and dirty flag, and graphics is the
 * current draw target. Menu screens rebuild an offscreen copy only when the cursor moves or
 * needsRedraw is set, then blit it and draw the highlighted option every frame. Key handlers
 * return true once a confirm key (index 15, 18 or 6) is down.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// Main game canvas: menus, loading screens, HUD and race state.
public final class GameScreen extends GameCanvas implements Runnable {

    /**
     * Used only by loadRandomTip, as the pool of text entry ids that a loading tip is drawn from
     * at random.
     */
    private static int fireKeyCodes[] = { 259, 260, 262, 263, 264, 265, 266 };
    /**
     * Column 2 of each row is the index into sprites that ensureSprite and unloadSprites work on.
     */
    static final int levelTable[][];
    /**
     * Cleared by drawDialog whenever the dialog closes.
     */
    private static boolean detailOpen;
    /**
     * Highlighted dialog button: 1 is the top button and 2 the bottom one, so toggling with 3 -
     * detailState turns 1 into 2 and 2 into 1.
     */
    private static int detailState;
    /**
     * Current draw target; beginOffscreen swaps it for bufferGfx and endOffscreen restores it.
     */
    static Graphics graphics;
    /**
     * Per-key states indexed by key slot; a negative entry means the key is active this frame.
     */
    static byte keyStates[];
    private static int frameCounter;
    /**
     * Scene 34 makes showMenu show prompt string 237 instead of string 19.
     */
    private static int currentScene;
    /**
     * Forces showMenu to rebuild its offscreen copy and resets that slot's cursor to 0.
     */
    static boolean needsRedraw;
    private static Graphics bufferGfx;
    private static Image backgroundImage;
    /**
     * Holds the on-screen Graphics only between beginOffscreen and endOffscreen, and is null
     * otherwise.
     */
    private static Graphics savedGraphics;
    private static int langIndex;
    private static SpriteSheet currentSprite;
    private static byte mapData[];
    /**
     * Selected index for each of ten menu slots; resetInput zeroes all of them.
     */
    private static int cursors[];
    private static boolean inputEnabled;
    private static boolean selectionActive;
    /**
     * Per-slot flag that the cursor moved; showMenu redraws when it is set and then clears it.
     */
    private static boolean cursorChanged[];
    /**
     * Used as the back stack of menu node ids: navigateMenu pushes at activeCursorIndex and
     * popMenu pops from it.
     */
    private static int keyTimers[];
    /**
     * Depth of the menu back stack, 0 at the root menu.
     */
    private static int activeCursorIndex;
    /**
     * Current row in commandSequences; column 0 of a row is the state to enter and columns from 3
     * on are the command targets.
     */
    private static int menuNode;
    static byte stateBytes[];
    static int gameMode;
    private static boolean bonusFlag;
    static boolean running;
    static int scoreTable[];
    private static boolean quitRequested;
    private static int bonus;
    private static boolean compactLayout;
    private static int currentValues[];
    private static int cellFlags2[][];
    private static short paletteRects[][];
    private static int cursorX;
    private static int cursorY;
    private static boolean useMetric;
    private static boolean menuDirty;
    private static int currentLevel;
    private static int bestScore2;
    static int cameraX2;
    static int bonus2;
    static int energy;
    static int speedRatio;
    private static int cooldown;
    private static int cooldownEnd;
    private static long elapsedTime;
    static int renderFlags;
    private static int colCount;
    private static int cellSize;
    private static int cellPad;
    private static int drawnGaugeMid;
    private static int drawnGaugeLeft;
    private static int hudWidth;
    private static int hudAlpha;
    private static int hudFrame;
    static boolean eventActive;
    static SpriteSheet[] sprites;
    private static int fadeAlpha;
    private static int fadeTarget;
    private static int fadeStep2;
    private static int effectIndex;
    private static int counterB[];
    private static int comboTotal;
    private static int comboTimer;
    private static int comboCount;
    static int counter;
    private static SpriteSheet[] hudSprites;
    static Racer playerSprite;
    private static int cursorIndex;
    private static int hintCount;
    private static boolean dataReady;
    private static byte explosionData[];
    private static SpriteSheet explosionSprite;
    static int roadWidth;
    private static int cameraOffsetY;
    static int cameraX3;
    private static int phaseOffset;
    private static int angle2;
    private static int playerSegment;
    static int cameraDepth;
    private static int cameraHeightOffset;
    static int dirX;
    private static int smoothX;
    static int baseX;
    static int baseY;
    static int displayMode;
    static int brightness;
    private static int farBackdropOffset;
    private static int clipLeft;
    private static int farBackdropY;
    private static int hudBarH;
    private static int clipTop;
    private static int mpBarValue;
    private static int ammoCount;
    static int cameraY;
    static int colorFocus;
    static byte difficulty;
    static int bulletCount;
    static int courseIndex;
    static int lapCount;
    static int elapsed;
    static int[] lapTimes;
    static int[] bestTimes;
    static byte[] unlockFlags;
    static int currentSlot;
    static boolean busyDefault;
    static int selectedCar;
    static int displayScale;
    static short[][] trackCurves;
    static short[][] trackHeights;
    static short[][] trackSides;
    /**
     * Element 0 is the track segment at the near end of the visible window; insertActor measures
     * actor segments from it.
     */
    private static int[] segmentWindow;
    /**
     * Number of actors in each segment's draw list, so also the next free slot in that list.
     */
    private static short[] gemValue;
    private static Racer[][] actorLists;
    /**
     * Number of kind 0 or 4 actors stored in each segment's row of bulletGrid.
     */
    private static short[] enemyIds;
    private static Racer[][] bulletGrid;
    static int[] raceStats;
    static Racer player;
    static Racer rival;
    static boolean busy;
    static int maxSpeed;
    static Racer bossEntity;
    static Racer audioPlayer;
    static Racer ally;
    static Racer boss;
    static Racer[] audioTracks;
    static int currentSlot2;
    static int bestScore;
    private static int saveSlot;
    private static int saveCount;
    private static String saveName;
    private static int infoTimer;
    static long startTime;
    private static int modeX;
    private static int modeY;
    private static int modeZ;
    static boolean ended;
    private static int introTimer2;
    private static boolean achievementShown;
    static int animTick;
    static boolean drifting;
    private static int[] savedSlots;
    private static int fcurrentSpeedLimit;
    private static int lastSegment;
    private static int minY;
    private static int offsetX;
    private static int segmentProgress;
    private static boolean timerRunning;
    private static int[] thresholds;
    private static int[][] cachedRows;
    private static int checksum;
    private static int achievementDone;
    private static boolean barAnimating;
    private static boolean fastMode;
    static GameModule gameModule;

    // Inserts an actor into the draw list of its segment, sorted by depth.
    private static void insertActor(Racer actor) {
        if (!actor.active) {
            return;
        }
        int track;
        // The offset wraps round the track: with segmentWindow[0] = 98, trackPos = 2 and elapsed =
        // 100, the offset is -96 + 100 = 4.
        if ((track = actor.trackPos - segmentWindow[0]) < 0) {
            track += elapsed;
        }
        if (track < 9 || track == 9 && actor.posY < cameraDepth) {
            if (!actor.isOnScreen(track)) {
                return;
            }
            short slot = gemValue[track];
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
                gemValue[track]++;
            }
            // Kinds 0 and 4 are also listed in bulletGrid, and this happens even when the draw
            // lane was full.
            if (actor.kind == 0 || actor.kind == 4) {
                bulletGrid[track][enemyIds[track]] = actor;
                enemyIds[track]++;
            }
        }
    }

    private static void initGame() {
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
        ammoCount = 0;
        bonusFlag = false;
        running = false;
        int i1 = 0;
        do {
            if (i1 >= 2) {
                break;
            }
            audioTracks[i1].active = false;
            i1++;
        } while (true);
        // In modes 2 and 3 the rival, ally, bossEntity and boss keep their current active state;
        // audioPlayer is always switched off.
        if (gameMode != 2 && gameMode != 3) {
            rival.active = false;
        }
        if (gameMode != 2 && gameMode != 3) {
            ally.active = false;
        }
        if (gameMode != 2 && gameMode != 3) {
            bossEntity.active = false;
        }
        audioPlayer.active = false;
        if (gameMode != 2 && gameMode != 3) {
            boss.active = false;
        }
        player.setTrack(0, elapsed - 1, 1023, 0);
        player.turnRate = 0;
        player.lane = 0;
        player.active = true;
        Racer.boostTime = 0;
        Racer.sectorBase = -1;
        phaseOffset = 0;
        angle2 = 0;
        // The camera starts 640 depth units behind the player, in the player's segment.
        playerSegment = player.trackPos;
        cameraDepth = player.posY - 640;
        cameraHeightOffset = player.posX;
        dirX = 0;
        baseX = 0;
        baseY = 0;
        // When the camera falls behind the segment start it borrows one 1024-unit segment. For
        // example posY 300 gives -340, which becomes 684, and segment 0 becomes -1, which wraps to
        // elapsed - 1.
        if (cameraDepth < 0) {
            cameraDepth += 1024;
            if (--playerSegment < 0) {
                playerSegment += elapsed;
            }
        }
        farBackdropOffset = 0;
        hudBarH = 0;
        brightness = 270;
        cameraX2 = 0;
        Racer.shadowTimer = 4096;
        Racer.countdown = 4096;
        short baseWidth;
        // sum is baseWidth scaled by 1 + currentValues[4]/4096 in 12-bit fixed point, so
        // speedRatio is 4096 divided by that factor. With baseWidth 100 and currentValues[4] =
        // 4096, sum is 200 and speedRatio is 409600 / 200 = 2048, half of full scale.
        int sum = (baseWidth = paletteRects[stateBytes[0]][3]) + (baseWidth * currentValues[4] >> 12);
        speedRatio = (baseWidth << 12) / sum;
        energy = 1024;
        bonus2 = 0;
        modeX = 0;
        modeY = 0;
        modeZ = 0;
        ended = false;
        cameraHeightOffset = player.posX;
        cursorIndex = 0;
        cooldownEnd = -1;
        cooldown = 0;
        busy = busyDefault;
        maxSpeed = 16384;
        currentSlot = 7;
        // The first three fuel entries get 30 and the rest 20, scaled by displayScale/128; at
        // displayScale 128 that is exactly 30 and 20. Both columns start equal.
        for (i1 = 0; i1 < 7; i1++) {
            if (i1 < 3) {
                Racer.fuelTable[i1][1] = 30 * displayScale >> 7;
            } else {
                Racer.fuelTable[i1][1] = 20 * displayScale >> 7;
            }
            Racer.fuelTable[i1][0] = Racer.fuelTable[i1][1];
        }
        if (gameMode != 2 && gameMode != 3) {
            Racer.spawnCourse();
        }
        // Modes 5, 3 and 2 use fixed slots; any other mode takes currentSlot, which was set to 7
        // above.
        if (gameMode == 5) {
            currentSlot2 = 1;
        } else if (gameMode == 3) {
            currentSlot2 = 0;
        } else if (gameMode == 2) {
            currentSlot2 = 3;
        } else {
            currentSlot2 = currentSlot;
        }
        initRandomOffsets();
        elapsedTime = 0L;
        for (i1 = 0; i1 < scoreTable.length; i1++) {
            scoreTable[i1] = 0;
        }
        player.mode = 0;
        Racer.sectorCount = 1;
        if (gameMode == 5) {
            introTimer2 = 20;
        } else if (gameMode == 4) {
            // Mode 4 starts with a 30000 bonus that is also added to scoreTable[13], and with
            // energy at 4096 instead of the default 1024.
            bonus2 = 30000;
            scoreTable[13] += 30000;
            energy = 4096;
        } else if (gameMode == 3) {
            // Modes 3 and 2 both move the player to -7168, give it a preset speed and set mode -1;
            // mode 3 also stops the timer, while mode 2 clears the save-entry fields.
            player.setTrack(0, elapsed - 1, -7168, 0);
            player.speed = 68266;
            timerRunning = false;
            startTime = 0L;
            player.mode = -1;
        } else if (gameMode == 2) {
            player.setTrack(0, elapsed - 1, -7168, 0);
            player.speed = 68266;
            saveSlot = 0;
            saveCount = 0;
            saveName = "";
            infoTimer = 0;
            player.mode = -1;
        }
        bestScore = 0;
        eventActive = false;
        hudFrame = 0;
        fadeAlpha = 0;
        fadeStep2 = -1;
        fadeTarget = -1;
        effectIndex = 0;
        for (i1 = 0; i1 < 1; i1++) {
            counterB[i1] = 0;
        }
        comboTotal = 0;
        comboTimer = 0;
        comboCount = 0;
        // The backdrop and MP bar positions start from clipLeft and clipTop, so those fields must
        // already hold the layout values.
        farBackdropY = clipLeft;
        mpBarValue = clipTop;
        farBackdropOffset = 0;
        hudBarH = 0;
        Racer.clearSkids();
        hintCount = 0;
        dataReady = false;
        renderFlags = 0;
        // These gauges copy energy, so they must be set after the mode branch above: they start at
        // 4096 in mode 4 and at 1024 otherwise.
        colCount = energy;
        cellPad = energy;
        cellSize = energy;
        drawnGaugeMid = 0;
        drawnGaugeLeft = 4096;
        // Reads currentSlot2, so it must stay after the per-mode choice of that slot.
        hudWidth = currentSlot2;
        hudAlpha = 1024;
        cameraX3 = 0;
        Racer.resetTrails();
        resetEffect();
        animTick = 0;
        displayMode = 0;
        smoothX = 0;
        Racer.flashTime = 0;
        Racer.fallTime = 0;
        achievementShown = false;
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
        activeCursorIndex = 0;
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

    // Follows a menu command: -4 quits, -1 goes back, otherwise opens the target node.
    private static void navigateMenu(int slot) {
        int target;
        // The command for a slot sits in column slot + 3 of the current node's row; -4 and -1 are
        // reserved, and any other value is a node row.
        if ((target = commandSequences[menuNode][slot + 3]) == -4) {
            quitRequested = true;
            compactLayout = true;
            bonus = 5;
            // Quitting sets the layout and bonus fields before entering state 39.
            changeState(39);
            return;
        }
        if (target == -1) {
            popMenu();
            return;
        }
        int next = commandSequences[target][0];
        // The current node is pushed before the depth grows, so popMenu can later read it back at
        // the same index.
        keyTimers[activeCursorIndex] = menuNode;
        changeState(next);
        menuNode = target;
        activeCursorIndex++;
    }

    private static void popMenu() {
        // At the root the call does nothing, so extra back presses cannot underflow the stack.
        if (activeCursorIndex > 0) {
            activeCursorIndex--;
            menuNode = keyTimers[activeCursorIndex];
            inputEnabled = true;
            changeState(commandSequences[menuNode][0]);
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
        graphics.setColor(0);
        fillClipRect(0, 0, 240, 400);
        currentSprite.setPalette(1);
        currentSprite.drawFrame(graphics, 0, 120, 120, 0);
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
    private static boolean handleSoftKey(int key) {
        boolean used = false;
        if (key == 0) {
            if (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0) {
                menuDirty = !menuDirty;
                applyOptionChange();
                used = true;
            }
        } else if (key == 1) {
            if (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0) {
                useMetric = !useMetric;
                used = true;
                saveSettings();
            }
        } else if (key == 2 && (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0)) {
            // langIndex is read after setMode, so the pack path uses whatever index setMode
            // leaves. Text 2 of table 2 is copied to mapData before the texts are released and the
            // pack is closed.
            setMode(langIndex + 1);
            MathUtil.openResource(new StringBuffer().append("/3").append(LocaleTable.localeSuffixes[langIndex]).toString());
            MathUtil.loadStrings(2);
            mapData = MathUtil.getTextBytes(2);
            MathUtil.releaseCache();
            MathUtil.closeResource();
            used = true;
            // Changing the language forces the menu to rebuild, so its strings are drawn again.
            needsRedraw = true;
            saveSettings();
        }
        return used;
    }

    private static void beginOffscreen() {
        // Calls must be paired with endOffscreen; a second call before endOffscreen would
        // overwrite savedGraphics and lose the on-screen target.
        savedGraphics = graphics;
        graphics = bufferGfx;
    }

    private static void endOffscreen() {
        graphics = savedGraphics;
        savedGraphics = null;
    }

    private static void drawBackground() {
        graphics.drawImage(backgroundImage, 0, 0, 0);
    }

    // Ensure sprite cell
    private static boolean ensureSprite(int spriteIndex, int frameIndex) {
        boolean loaded = false;
        SpriteSheet sprite;
        // The checks run in order, so a missing cache or missing frame slot is found before any
        // element is read. Any of the three cases asks for a build, and the method returns true
        // when it did.
        if ((sprite = sprites[levelTable[spriteIndex][2]]).frames == null || sprite.frames[frameIndex] == null || sprite.frames[frameIndex][0] == null) {
            sprite.prepareFrames(frameIndex, 0, 0, -1);
            loaded = true;
        }
        return loaded;
    }

    // Unload sprite (full)
    private static void unloadSprites(int index) {
        SpriteSheet sprite;
        // Sheets without a frame cache are skipped. Otherwise only element 0 of each cached frame
        // is nulled, and the frame arrays themselves remain.
        if ((sprite = sprites[levelTable[index][2]]).frames == null) {
            return;
        }
        for (int i = 0; i <= cellFlags2[index].length; i++) {
            if (sprite.frames[i] != null) {
                sprite.frames[i][0] = null;
            }
        }
    }

    // Two-option menu over the title screen
    private static boolean showMenu(int slot) {
        // The costly part (title, black band, wrapped prompt, soft keys) is drawn into the
        // offscreen buffer only when something changed; the lines after it run every frame.
        if (cursorChanged[slot] || needsRedraw) {
            if (needsRedraw) {
                cursors[slot] = 0;
            }
            needsRedraw = false;
            cursorChanged[slot] = false;
            beginOffscreen();
            setClipRect(0, 0, 240, 400);
            drawTitleScreen();
            graphics.setColor(0);
            graphics.fillRect(0, 95, 240, 110);
            String prompt;
            if (currentScene == 34) {
                // Scene 34 shows string 237 and every other scene shows string 19, wrapped to 220
                // pixels in font 3.
                prompt = wrapText(MathUtil.getText(237), 3, 220);
            } else {
                prompt = wrapText(MathUtil.getText(19), 3, 220);
            }
            hudSprites[3].setPalette(0);
            measureText(prompt, 3, 120, 105, 17);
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
            spriteIndex = LevelData.levels[stateBytes[4]][1];
        } else {
            spriteIndex = 32;
        }
        // A sheet that is already loaded is reused as it is; otherwise it is loaded here and frame
        // 0 is cached.
        if (sprites == null || sprites[spriteIndex] == null) {
            explosionSprite = loadSpriteAt(spriteIndex, false, 0, -1);
            explosionSprite.prepareFrames(0, 0, -1, -1);
        } else {
            explosionSprite = sprites[spriteIndex];
        }
    }

    private static void drawPreview() {
        setClipRect(0, 0, 240, 400);
        graphics.setColor(14607345);
        fillClipRect(0, 0, 240, 400);
        if (explosionSprite != null) {
            explosionSprite.setPalette(0);
            explosionSprite.drawFrame(graphics, 0, 0, 400, 0);
        } else {
            // The fallback uses level row 1 when stateBytes[4] is negative, not sheet 32 as
            // loadPreview does.
            byte sheetIndex = stateBytes[4] < 0 ? (byte) 1 : stateBytes[4];
            int levelSprite = LevelData.levels[sheetIndex][1];
            sprites[levelSprite].setPalette(0);
            sprites[levelSprite].drawFrame(graphics, 0, 0, 400, 0);
        }
        hudSprites[0].letterSpacing = 0;
        // The tip is drawn only after loadRandomTip has filled explosionData.
        if (explosionData != null) {
            measureUtf8Text(explosionData, 0, 120, 165, 3);
        }
        int barY = 50;
        int barX = 120;
        graphics.setColor(0);
        // The outline and dark track match the 100-pixel area that drawProgressBar fills at the
        // same position.
        graphics.drawRect(69, 48, 101, 3);
        graphics.setColor(4737096);
        fillClipRect(70, 49, 100, 2);
        hudSprites[0].setPalette(0);
        drawUtf8Text(mapData, 0, 120, 46, 33);
        hudSprites[2].setPalette(1);
    }

    private static void drawProgressBar(int ignoredA, int ignoredB, int value, int max) {
        // Only value and max are used, and the width is value * 100 / max: 3 of 4 gives 75 pixels.
        // At zero or below nothing is drawn, so the dark track stays empty.
        if (value > 0) {
            graphics.setColor(16747057);
            fillClipRect(70, 49, value * 100 / max, 2);
        }
    }

    private static void loadRandomTip() {
        // The old tip bytes are released before the new wrap is built. The chosen entry is wrapped
        // to 170 pixels for font 2.
        explosionData = null;
        hudSprites[1].setPalette(1);
        explosionData = wrapBytes(MathUtil.getTextBytes(fireKeyCodes[MathUtil.random(0, fireKeyCodes.length)]), 2, 170);
    }

    private static void requestRedraw() {
        useMetric = true;
    }

    private static void drawResultPanel(Graphics screenGraphics, String title, int marker, int rank, int panelBottom, String leftText, String rightText, boolean showBadge, boolean showBar) {
        // A non-negative rank draws that frame of sheet 34 twice, at two fixed positions.
        if (rank >= 0) {
            sprites[34].drawFrame(graphics, rank, 120, 320, 2);
            sprites[34].drawFrame(graphics, rank, 120, 0, 0);
        }
        graphics.setColor(0);
        // Fills the panel from y = 34 down to panelBottom, then puts a diagonal triangle on the
        // lower-left half.
        graphics.fillRect(0, 34, 240, panelBottom - 34);
        graphics.setColor(1585208);
        graphics.fillTriangle(0, 34, 0, panelBottom, 240, panelBottom);
        sprites[34].drawFrame(graphics, 3, 120, panelBottom, 0);
        sprites[34].drawFrame(graphics, 1, 120, 0, 0);
        hudSprites[2].setPalette(0);
        drawTextLine(title, 2, 137, 15, 3);
        if (marker >= 0) {
            sprites[34].drawFrame(graphics, marker, 17, 21, 0);
        }
        if (showBadge) {
            sprites[34].drawFrame(graphics, 0, 25, panelBottom - 3, 0);
        }
        if (showBar) {
            sprites[34].drawFrame(graphics, 2, 120, 382, 0);
            // Caps the level at 29; currentLevel must be at least 1 so that levelIndex - 1 is a
            // valid index.
            int levelIndex = currentLevel < 30 ? currentLevel : 29;
            // Gives the fraction of the way from the previous threshold to the next, scaled to 240
            // pixels. With thresholds 100 and 300 and a checksum of 200, that is 240 * 100 / 200 =
            // 120.
            int barWidth = 240 * (checksum - thresholds[levelIndex - 1]) / (thresholds[levelIndex] - thresholds[levelIndex - 1]);
            graphics.setColor(7639706);
            graphics.fillRect(0, 361, 240, 5);
            graphics.setColor(0);
            graphics.fillRect(1, 362, 238, 3);
            graphics.setColor(6610664);
            // The drawn fill follows achievementDone, not barWidth; the animated marker rides on
            // its edge until it reaches barWidth, and only while barAnimating is set.
            graphics.fillRect(1, 362, achievementDone - 2, 3);
            if (achievementDone < barWidth && barAnimating) {
                int frameCount = sprites[34].getFrameCount(0);
                sprites[34].draw(graphics, 0, animTick % frameCount, achievementDone, 362, 0);
            }
            // Seven divider ticks every 30 pixels, from x = 30 to x = 210, drawn with
            // screenGraphics rather than the current graphics.
            for (int tickIndex = 1; tickIndex < 8; tickIndex++) {
                screenGraphics.setColor(7639706);
                screenGraphics.fillRect(tickIndex * 30, 362, 1, 3);
            }
            hudSprites[2].setPalette(1);
            drawTextLine(formatNumber(bestScore2), 2, 10, 374, 6);
            hudSprites[1].setPalette(0);
            drawTextLine(MathUtil.getText(187), 1, 154, 374, 6);
            drawTextLine(String.valueOf(currentLevel), 2, 230, 374, 10);
        }
        screenGraphics.setColor(16777215);
        screenGraphics.fillRect(0, 382, 240, 18);
        String rightCopy = rightText;
        String leftCopy = leftText;
        drawSoftKeys(leftText, rightCopy, 5);
    }

    // Two-button dialog; returns 0 while open, otherwise the chosen button
    private static int drawDialog(String text, int mode, int y, int width, int height) {
        int softOffset = 0;
        if (isNativeTextMode()) {
            // In native text mode, the text and buttons move by a quarter of the font height.
            softOffset = getFontHeight(0) >> 2;
        }
        graphics.setColor(16777215);
        // Shifting after subtracting centres the box: width 200 gives x = 20. A one-pixel white
        // border is left around the black fill.
        graphics.fillRect(240 - width >> 1, y, width, height);
        graphics.setColor(0);
        graphics.fillRect((240 - width >> 1) + 1, y + 1, width - 2, height - 2);
        hudSprites[1].setPalette(1);
        measureText(text, 1, 120, y - softOffset + 10, 17);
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
            // The marker moves down one 24-pixel row when the bottom button (detailState 2) is
            // highlighted.
            rowY += (detailState - 1) * 24;
        } else if (mode == 1) {
            // Mode 1 has a single button, so both hit areas fall on it; the bottom check runs
            // first, which sets detailState to 2.
            topSel = bottomSel = buttonY - 2;
            drawTextPlain(0, 1, 120, buttonY, 17);
        }
        sprites[48].drawFrame(graphics, 7, 55, rowY + softOffset, 0);
        int pressed = 0;
        // A tap on either 40x24 button highlights it; unless fastMode is set, it also fires key -5
        // on the shared screen to confirm it.
        if (isPointInRect(100, bottomSel, 40, 24)) {
            detailState = 2;
            if (!fastMode) {
                pressed = 1;
            }
        } else if (isPointInRect(100, topSel, 40, 24)) {
            detailState = 1;
            if (!fastMode) {
                pressed = 1;
            }
        }
        if (pressed != 0) {
            clearPointer();
            GloftASP4.screen.fireKey(-5);
        }
        // Key 19 closes the dialog and returns 2, the bottom choice, in either mode.
        if (keyStates[19] < 0) {
            detailOpen = false;
            return 2;
        }
        if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
            // Up toggles only in mode 0, while down (12 or 9) toggles in either mode. The result
            // stays 0 while no confirm key is down.
            if (mode == 0 && (keyStates[11] < 0 || keyStates[3] < 0) || keyStates[12] < 0 || keyStates[9] < 0) {
                detailState = 3 - detailState;
            }
            return 0;
        }
        detailOpen = false;
        // Confirming returns 2 in mode 1; in mode 0 it returns the highlighted button, 1 for top
        // and 2 for bottom.
        if (mode == 1) {
            return 2;
        }
        return detailState;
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
            sprites[48].drawFrame(graphics, 4, 240, 400, 0);
            drawTextLine(leftLabel, 0, 222, 397, 40);
        }
        if (rightLabel != null) {
            sprites[48].drawFrame(graphics, 5, 0, 400, 0);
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
        sprites[48].drawFrame(graphics, frame, x, y, 0);
    }
}
