/*
 * Draws the race screen's heads-up display and ending banners, and frees level resources, all
 * through static state shared with the rest of the game. renderFrame picks one of three layouts
 * each frame: the ending banner while ended is set, a message screen while dataReady is set, or
 * the normal HUD. The normal HUD repaints only the parts flagged in renderFlags, and only on that
 * part's turn in a six-frame cycle, unless needsRedraw forces a full repaint. setOrigin and
 * setClipRect track the current translation of graphics so callers can pass plain screen
 * coordinates. updateAngle feeds the speedometer needle, drawRadar repaints the gauge only when
 * its values move, and unloadResources drops every level reference before asking for garbage
 * collection.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    static final int[][] levelTable;

    /**
     * Target of every draw call here; its translation must change only through setOrigin so that
     * originX and originY stay in step with it.
     */
    static Graphics graphics;

    /**
     * renderFrame takes this modulo 6 to choose which HUD group may repaint on the current frame.
     */
    private static int frameCounter;

    /**
     * Scene 43 hides the bottom text line, and scenes 47, 48, 49 and 51 make the full progress bar
     * blink.
     */
    private static int currentScene;

    /**
     * When true, renderFrame repaints the top and bottom strips, marks a mode-dependent set of HUD
     * bits as pending, and lets every group draw regardless of the frame cycle.
     */
    static boolean needsRedraw;

    /**
     * Amount taken off fadeAlpha on each frame while the flash image is shown.
     */
    private static int fadeStep;

    /**
     * Entry 4 selects the layout phase (a negative value counts as 1 when unloading), and entry 5
     * picks which pack, numbered 2 plus that value, is released.
     */
    static byte[] stateBytes;

    /**
     * Modes 2 and 3 use a time-based HUD with target and best times, while modes 0 and 1 show the
     * progress bar; modes 4 and 5 share a wider message strip.
     */
    static int gameMode;

    /**
     * Three entries: shown as plain numbers in mode 1 and as times in modes 2 and 3, in reversed
     * order for modes 1 and 2.
     */
    private static int[] levelScores;

    static boolean running;

    /**
     * Picks text 39 or 40 under the speed dial and text 121 or 122 for the bonus message; when
     * false the bonus value is scaled by 1000/914 before display.
     */
    private static boolean useMetric;

    /**
     * Progress from 0 to 250 drawn into a 104-pixel bar; exactly 250 counts as full and enables
     * the blinking outline.
     */
    static int cameraX2;

    /**
     * Drawn right-aligned at x 238 in the top strip when bit 64 of renderFlags is pending.
     */
    static int bonus2;

    private static int cooldown;

    /**
     * Text id of the centre message; -1 means no message, and id 102 gets the formatted
     * bonusPoints appended after it.
     */
    private static int cooldownEnd;

    private static int bonusPoints;

    /**
     * Bitmask of HUD parts still to be repainted; each part clears its own bit once drawn, so a
     * part set from elsewhere shows on its next turn in the cycle.
     */
    static int renderFlags;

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
    private static int hudAlpha;

    private static Image bgImage;

    /**
     * Fifty-two slots indexed by asset id; unloadResources clears all but the one backdrop used by
     * the current phase.
     */
    static SpriteSheet[] sprites;

    private static byte[][] iconData;

    private static int[][] iconIndex;

    /**
     * While positive, the flash image is drawn and this drops by fadeStep per frame; for example
     * 100 with a step of 50 draws on two frames.
     */
    private static int fadeAlpha;

    private static Image flashImage;

    private static Graphics bufferGraphics;

    private static int[] counterA;

    private static int[] counterB;

    private static boolean[] effectFlags;

    private static int comboCount;

    private static SpriteSheet[] hudSprites;

    static SpriteSheet playerSprite;

    private static SpriteSheet cursorSprite;

    /**
     * Shown as the position frame in mode 1 in place of currentSlot2.
     */
    private static int cursorIndex;

    /**
     * Selects the message layout in renderFrame, which shows text cooldownEnd between cleared
     * strips.
     */
    private static boolean dataReady;

    static int cameraX3;

    static int cameraDepth;

    static int displayMode;

    static int brightness;

    private static int[] cachedTiles;

    private static Image farBackdrop;

    private static Image hudIconImage;

    /**
     * Used as a colour: the fill of the top strip and the clear colour for HUD cells.
     */
    private static int ammoMax;

    private static Image[][] animImages;

    static int cameraX;

    static int cameraY;

    /**
     * Colour of the separator line at y 369 and of the bottom strip.
     */
    private static int accentColor;

    static int colorFocus;

    static byte difficulty;

    private static short[] animWidths;

    static int[] rowOffsets;

    static int[] colOffsets;

    static byte[] buffer;

    static int currentSlot;

    private static byte[] cellTypes;

    private static short[][][] cellData;

    static short[][] bgTiles;

    private static int[] bgOffsets;

    private static int[][] bgLayers;

    private static byte[] bgData;

    static short[][] fgTiles;

    static short[][] lookupC;

    static int[] objectYOffsets;

    static int[] overlayY;

    static byte[] byteTable;

    static short[] collisionTiles;

    static short[] frameCodes;

    static byte[] actionKinds;

    private static int[] hitCounts;

    static int[] doorX;

    static int[] doorY;

    static int[] doorState;

    static int[] laneHeight;

    static int[] costTable;

    static int[] bonusTable;

    private static int[] coinX;

    private static int[] clipBottom;

    private static int[] aimTimes;

    private static int[] clipWidth;

    private static short[] gemValue;

    private static Racer[][] actorLists;

    private static short[] enemyIds;

    private static Racer[][] bulletGrid;

    static int[] bossHp;

    private static int[] bulletCounts;

    static int[] distanceSteps;

    private static int[] enemyLaneIndex;

    private static short[] extraX;

    private static short[] extraY;

    private static int[] levelSpeeds;

    private static int[] levelScales;

    private static int[] levelOffsets;

    static Racer player;

    static Racer rival;

    static Racer bossEntity;

    static Racer audioPlayer;

    static Racer ally;

    static Racer boss;

    static Racer[] audioTracks;

    /**
     * Position shown as currentSlot2 plus 1; the first three positions use palette 1.
     */
    static int currentSlot2;

    static int bestScore;

    private static String saveName;

    /**
     * Counts down once per frame while saveName is shown in mode 2.
     */
    private static int infoTimer;

    static long startTime;

    /**
     * Intro progress from 0 to 3276; the intro bar slides from y 140 to y 240 over that range.
     */
    private static int modeZ;

    private static int boostTimer;

    static boolean ended;

    /**
     * The ending banner works from 0x3800 minus this value, so a larger introTimer means an
     * earlier stage of the banner animation.
     */
    private static int introTimer;

    static int lapLimit;

    /**
     * Frame ticker used for animation frames and blinking; bit 3 flips every 8 ticks.
     */
    static int animTick;

    /**
     * Byte buffer holding the formatted bonus number; historyCount and historyIndex are the pair
     * handed to drawText and setTextOrigin when that number is measured and drawn.
     */
    private static byte[] historyBytes;

    private static int historyCount;

    private static int historyIndex;

    private static int effectX;

    /**
     * effectTimer, effectX, effectY, effectWidth, effectActive and effectPriority describe the one
     * running effect; a zero or negative timer means none is running.
     */
    private static int effectTimer;

    private static int effectY;

    private static int effectWidth;

    private static int effectActive;

    private static int effectPriority;

    /**
     * originX and originY hold the translation currently applied to graphics, so setOrigin can
     * apply only the difference.
     */
    private static int originX;

    private static int originY;

    private static int[] savedSlots;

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
        hitCounts = null;
        doorX = null;
        doorY = null;
        doorState = null;
        laneHeight = null;
        costTable = null;
        bonusTable = null;
        coinX = null;
        clipBottom = null;
        aimTimes = null;
        clipWidth = null;
        gemValue = null;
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
        bossHp = null;
        bulletCounts = null;
        distanceSteps = null;
        farBackdrop = null;
        hudIconImage = null;
        rowOffsets = null;
        colOffsets = null;
        buffer = null;
        enemyLaneIndex = null;
        extraX = null;
        extraY = null;
        objectYOffsets = null;
        overlayY = null;
        animWidths = null;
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
        if (animImages != null) {
            for (int idx = 0; idx < animImages.length; ++idx) {
                if (animImages[idx] != null) {
                    for (int sub = 0; sub < animImages[idx].length; ++sub) {
                        animImages[idx][sub] = null;
                    }
                }
                animImages[idx] = null;
            }
            animImages = null;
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
        Racer.bodyFrames = null;
        Racer.wheelFrames = null;
        Racer.shadowFrames = null;
        Racer.dustFrames = null;
        Racer.sparkFrames = null;
        Racer.lightFrames = null;
        Racer.skidFrames = null;
        playerSprite = null;
        cursorSprite = null;
        // Each actor is released before its reference is dropped so it can free what it holds; the
        // null checks make a second call harmless.
        if (player != null) {
            player.release();
            player = null;
        }
        if (boss != null) {
            boss.release();
            boss = null;
        }
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
        if (bossEntity != null) {
            bossEntity.release();
            bossEntity = null;
        }
        if (rival != null) {
            rival.release();
            rival = null;
        }
        if (ally != null) {
            ally.release();
            ally = null;
        }
        if (audioTracks != null) {
            for (int idx = 0; idx < audioTracks.length; ++idx) {
                if (audioTracks[idx] != null) {
                    audioTracks[idx].release();
                    audioTracks[idx] = null;
                }
            }
            audioTracks = null;
        }
        if (Racer.modelCache != null) {
            for (int idx = 0; idx < Racer.modelCache.length; ++idx) {
                Racer.modelCache[idx] = null;
            }
            Racer.modelCache = null;
        }
        counterA = null;
        counterB = null;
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
        flashImage = null;
        bufferGraphics = null;
        Racer.colorTable = null;
        Racer.frameTable = null;
        MathUtil.releaseCache();
        // A negative phase is treated as phase 1; for example stateBytes[4] of -1 keeps the
        // backdrop named in row 1 of modeAssets.
        byte state = stateBytes[4] < 0 ? (byte) 1 : stateBytes[4];
        int keep = GameData.modeAssets[state][1];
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
        Racer.pathData = null;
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
        graphics.translate(x - originX, y - originY);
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
        graphics.setClip(x - originX, y - originY, width, height);
    }

    /**
     * Draws the HUD layers for one frame on top of what was already drawn; which layout it uses
     * depends on ended, then dataReady, and the results table is added whenever the player's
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
                    drawTextPlain(wrapText(MathUtil.getText(108), 3, 160), 3, 120, 150, 17);
                }
                // Maps modeZ onto y 140..240; for example modeZ 1638 puts the bar at y 190.
                int barY = 140 + 100 * modeZ / 3276;
                sprites[GameData.modeAssets[0][1]].drawFrame(graphics, 0, barY, 400, 0);
            }
            if (boostTimer > 0) {
                playerSprite.drawFrame(graphics, 20, 120, 200, 0);
            }
            if (ended) {
                int sweepX = 0;
                // For the first 2048 units the black bars grow: timeLeft 1024 gives a top bar of
                // 30 and a bottom bar of 17 pixels. Over the next 1638 units the sweep line grows
                // to 169 pixels, so timeLeft 2867 gives 84.
                int timeLeft = 0x3800 - introTimer;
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
                    drawTextPlain(wrapText(MathUtil.getText(109), 3, 160), 3, 120, 60, 17);
                    sprites[GameData.modeAssets[phase][1]].drawFrame(graphics, 0, -20, 400, 0);
                }
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, topH);
                graphics.fillRect(0, 400 - bottomH, 240, 400);
                // Sprite 29 is shifted up by the part of the top bar not yet grown, so it slides
                // in with the bar.
                sprites[29].drawFrame(graphics, 0, 0, topH - 60, 0);
                graphics.setColor(7704471);
                graphics.drawLine(240, 20, 240 - sweepX, 20);
                hudSprites[0].setPalette(0);
                drawTextId(84, 0, 120, 25 - (60 - topH), 17);
                if (currentScene != 43) {
                    hudSprites[3].setPalette(0);
                    drawTextId(86, 3, 120, 383 + (35 - bottomH), 3);
                }
                // Once the bars are full, the reveal plays in step with the sweep, then frame
                // group 1 loops with animTick.
                if (timeLeft > 2048) {
                    if (timeLeft < 3686) {
                        Racer.drawReveal(sprites[29], 0, 0, 365, timeLeft - 2048, 3686);
                    } else {
                        int frames = sprites[29].getFrameCount(1);
                        sprites[29].draw(graphics, 1, animTick % frames, 0, 365, 0);
                    }
                }
                drawOverlay();
            } else if (dataReady) {
                graphics.setColor(0);
                graphics.drawLine(0, 369, 240, 369);
                setClipRect(0, 0, 240, 400);
                int anchor = 17;
                int textY = 372;
                byte[] copy = MathUtil.getTextBytes(cooldownEnd);
                graphics.setColor(0);
                // Clears the top 60 and bottom 31 pixels so the message text is drawn on black.
                fillClipRect(0, 0, 240, 60);
                fillClipRect(0, 369, 240, 31);
                if (copy != null && currentScene != 43) {
                    drawTextLine(wrapBytes(copy, 3, 230), 3, 120, 372, 17);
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
                graphics.setColor(accentColor);
                graphics.drawLine(0, 369, 240, 369);
                // A full repaint clears both strips, sets bit 64 in flags so every group is drawn
                // now, and marks every part the mode needs as pending.
                if (needsRedraw) {
                    drawnGaugeLeft = 4096;
                    drawnGaugeMid = 0;
                    flags |= 64;
                    graphics.setColor(ammoMax);
                    fillClipRect(0, 0, 240, 60);
                    graphics.setColor(accentColor);
                    fillClipRect(0, 369, 240, 31);
                    if (gameMode == 0 || gameMode == 1) {
                        hudSprites[3].palette = 0;
                        hudSprites[3].drawFrame(graphics, 144, 132, 21, 0);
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
                    drawTextId(37, 3, slashX, 5 - fontOffset, 20);
                    drawTextLine(new StringBuffer().append("/").append(lapLimit).toString(), 3, slashX2, 20 - fontOffset, 20);
                }
                // Each group is tested against a mask with bit 64 plus its own cycle bit: bar on
                // remainder 1, lap on 2, position and score on 3, bonus on 4, message on 0,
                // speedometer on 5.
                if (renderFlags != 0) {
                    graphics.setColor(ammoMax);
                    if ((flags & 0x42) != 0) {
                        if ((renderFlags & 2) != 0) {
                            hudSprites[3].palette = 0;
                            hudSprites[3].drawFrame(graphics, 144, 132, 21, 0);
                            renderFlags &= ~2;
                        }
                        if ((renderFlags & 4) != 0) {
                            int barW;
                            // Fill width is cameraX2 * 104 / 250; for example 125 gives 52 pixels.
                            // The frame is redrawn in palette 1 clipped to that width, so only the
                            // filled part changes colour.
                            if ((barW = cameraX2 * 104 / 250) > 0) {
                                setClipRect(132, 0, barW, 60);
                                hudSprites[3].palette = 1;
                                hudSprites[3].drawFrame(graphics, 144, 132, 21, 0);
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
                        // Mode 1 draws frame cursorIndex + 145; other modes draw currentSlot2 +
                        // 146, with palette 1 for the first three positions.
                        if (gameMode == 1) {
                            dIdx = cursorIndex;
                            hudSprites[3].palette = 0;
                        } else {
                            dIdx = currentSlot2 + 1;
                            if (currentSlot2 < 3) {
                                hudSprites[3].palette = 1;
                            } else {
                                hudSprites[3].palette = 0;
                            }
                        }
                        hudSprites[3].drawFrame(graphics, dIdx + 145, 1, 3, 0);
                        renderFlags &= ~16;
                    }
                    if (gameMode != 3 && gameMode != 2 && (renderFlags & 0x20) != 0 && (flags & 0x48) != 0) {
                        int scoreIdx;
                        // In mode 1 the value shown is levelScores[0], since one is subtracted
                        // here and added back when drawn; other modes show currentSlot plus 1.
                        if (gameMode == 1) {
                            scoreIdx = levelScores[0] - 1;
                        } else {
                            scoreIdx = currentSlot;
                        }
                        fillClipRect(39, 3, 12, 9);
                        hudSprites[3].palette = 0;
                        drawTextLine(new StringBuffer().append("").append(scoreIdx + 1).toString(), 3, 39, 3 - fontOffset, 20);
                        renderFlags &= ~32;
                    }
                    if ((renderFlags & 64) != 0 && (flags & 0x50) != 0) {
                        fillClipRect(168, 6, 70, 12);
                        hudSprites[3].palette = 1;
                        drawNumber(bonus2, 123, 0, 3, 238, 6 - fontOffset, 24);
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
                            if (cooldownEnd != -1) {
                                String s = MathUtil.getText(cooldownEnd);
                                drawText(3, s, 0, s.length());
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
                                if (cooldownEnd == 102) {
                                    int bonusVal = bonusPoints;
                                    if (!useMetric) {
                                        // Non-metric display scales the value, for example 914
                                        // becomes 1000.
                                        bonusVal = bonusVal * 1000 / 914;
                                    }
                                    formatNumber(bonusVal, useMetric ? 121 : 122, 0);
                                    drawText(3, new String(historyBytes, "UTF-8"), historyCount, historyIndex);
                                    textX -= getLastTextWidth() >> 1;
                                    setTextOrigin(historyCount, historyIndex);
                                    drawUtf8Text(historyBytes, 3, textX + lastW, 45 - fontOffset, 20);
                                    setTextOrigin(-1, -1);
                                }
                                drawTextId(cooldownEnd, 3, textX, 45 - fontOffset, 20);
                                if (cooldownEnd != 102) {
                                    Math.min(comboCount, 3);
                                }
                            }
                            renderFlags &= ~1;
                        }
                    }
                    // While raceState is -1 these time panels are skipped and the results table
                    // below is drawn instead.
                    if (player.raceState != -1) {
                        if ((renderFlags & 0x800) != 0) {
                            if (gameMode == 3) {
                                int slot;
                                // Mode 3 shows target row currentSlot2, capped at 2, read forward
                                // from levelScores.
                                if ((slot = currentSlot2) > 2) {
                                    slot = 2;
                                }
                                hudSprites[3].setPalette(2);
                                drawTextId(slot + 80, 3, 120, 5, 17);
                                int slotIdx = slot + 0;
                                int scoreValue = levelScores[slotIdx];
                                drawTextLine(formatTime((long) scoreValue, 11), 3, 120, 22, 17);
                            } else if (gameMode == 2) {
                                int idx3;
                                // Mode 2 uses currentSlot2 - 1, never below 0 and capped at 2, and
                                // reads levelScores in reverse; currentSlot2 of 0 or 1 both give
                                // levelScores[2].
                                if ((idx3 = currentSlot2 > 0 ? currentSlot2 - 1 : currentSlot2) > 2) {
                                    idx3 = 2;
                                }
                                hudSprites[3].setPalette(2);
                                drawTextId(idx3 + 80, 3, 120, 5, 17);
                                int slotIdx = 2 - idx3;
                                int scoreValue = levelScores[slotIdx];
                                drawTextLine(formatTime((long) scoreValue, 11), 3, 120, 22, 17);
                            }
                            renderFlags &= ~2048;
                        }
                        // Bits 4096 and 8192 are not cleared here, so these parts draw on every
                        // frame while they stay set.
                        if ((renderFlags & 4096) != 0) {
                            hudSprites[3].setPalette(3);
                            if (gameMode == 3) {
                                drawTextId(61, 3, 120, 40, 17);
                                hudSprites[3].setPalette(2);
                                drawTextId(83, 3, 235, 40, 24);
                            } else if (gameMode == 2) {
                                drawTextId(62, 3, 120, 40, 17);
                            }
                            hudSprites[3].setPalette(3);
                            drawTextLine(formatTime((long) bestScore, 11), 3, 120, 58, 17);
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
                        if (!needsRedraw) {
                            setClipRect(120, 370, 120, 30);
                        }
                        playerSprite.drawFrame(graphics, 7, 231, 400, 0);
                        if (gameMode == 4) {
                            playerSprite.drawFrame(graphics, 8, 231, 400, 0);
                        }
                        int dialY = 400;
                        if (isNativeTextMode()) {
                            dialY += getFontHeight(0) >> 2;
                        }
                        hudSprites[0].palette = 0;
                        drawTextId(useMetric ? 39 : 40, 0, 202, dialY, 33);
                        int textY2 = dialY - getFontHeight(0);
                        if (isNativeTextMode()) {
                            textY2 += getFontHeight(0) >> 2;
                        }
                        hudSprites[3].setPalette(0);
                        int valueW;
                        // Speed is converted by scaleValue and drawn right-aligned at x 180.
                        drawNumber(valueW = scaleValue(player.speed), -1, 0, 3, 180, 391, 10);
                        hudSprites[3].setPalette(1);
                        drawTextLine(new StringBuffer().append("").append(Racer.gear).toString(), 3, 202, textY2, 33);
                        // Speedometer needle tip from the sine table.
                        int needleX = 202 + (MathUtil.sinTable[angle & 2047] * 11 >> 12);
                        int needleY = 397 + (MathUtil.sinTable[512 - angle & 2047] * 11 >> 12);
                        // The needle is drawn as several parallel lines for thickness: two black
                        // lines offset from the centre form its shadow, then four coloured lines
                        // form the needle.
                        graphics.setColor(0);
                        graphics.drawLine(202, 399, needleX, needleY);
                        graphics.drawLine(204, 397, needleX, needleY);
                        graphics.setColor(9575936);
                        graphics.drawLine(202, 397, needleX, needleY);
                        graphics.drawLine(202, 398, needleX, needleY);
                        graphics.drawLine(203, 397, needleX, needleY);
                        graphics.drawLine(203, 398, needleX, needleY);
                        // Remembers the painted angle so updateAngle can ease from it on later
                        // frames.
                        hudAlpha = angle;
                        setClipRect(0, 0, 240, 400);
                        renderFlags &= ~65536;
                    }
                }
                cursorSprite.drawFrame(graphics, 2, 17, 75, 0);
                drawRadar();
                setClipRect(0, 0, 240, 400);
                // The full progress bar outline appears once cameraX2 reaches 250 in modes 0 and
                // 1, alternating palettes every 8 ticks in the listed scenes.
                if ((gameMode == 0 || gameMode == 1) && cameraX2 == 250) {
                    if (currentScene == 47 || currentScene == 48 || currentScene == 49 || currentScene == 51) {
                        if ((animTick >> 3 & 1) == 0) {
                            hudSprites[3].palette = 0;
                        } else {
                            hudSprites[3].palette = 1;
                        }
                    }
                    hudSprites[3].drawFrame(graphics, 144, 132, 21, 0);
                }
                hudSprites[3].palette = 0;
                // The flash is drawn after the decrement, so it still appears on the frame where
                // fadeAlpha reaches zero or below.
                if (fadeAlpha > 0) {
                    fadeAlpha -= fadeStep;
                    int flashY = 141;
                    int flashX = 25;
                    graphics.drawImage(flashImage, 25, 141, 0);
                }
            }
            // The results table shows three rows with labels 80 to 82; mode 4 shows only the
            // heading and returns.
            if (player.raceState == -1) {
                hudSprites[3].setPalette(0);
                drawTextId(63, 3, 120, 40, 17);
                int rowY = 70;
                String label = "";
                if (gameMode == 4) {
                    hudSprites[3].setPalette(1);
                    return;
                }
                for (int row = 0; row < 3; ++row) {
                    hudSprites[3].setPalette(1);
                    drawTextId(row + 80, 3, 110, rowY, 24);
                    // Mode 1 lists plain numbers and mode 2 times, both from the last entry back,
                    // while mode 3 lists times from the first entry forward.
                    if (gameMode == 1) {
                        label = new StringBuffer().append("").append(levelScores[2 - row]).append(" ").toString();
                    } else if (gameMode == 2) {
                        int scoreRow = 2 - row;
                        label = formatTime((long) levelScores[scoreRow], 11);
                    } else if (gameMode == 3) {
                        int scoreRow = row + 0;
                        label = formatTime((long) levelScores[scoreRow], 11);
                    }
                    drawTextLine(label, 3, 130, rowY, 20);
                    rowY += 15;
                }
            }
        } catch (Throwable error) {
            // new String(byte[], String) declares a checked exception, so the whole body is
            // wrapped and any Throwable is rethrown unchanged through sneakyThrow.
            throw sneakyThrow(error);
        }
    }

    // Computes the speedometer needle angle from the speed within the current gear range.
    private static void updateAngle(int dt) {
        angle = 1024;
        int lo = player.gearSpeeds[Racer.gear - 1];
        int hi = player.gearSpeeds[Racer.gear];
        int frac;
        if ((frac = (player.speed - lo << 9) / (hi - lo)) > 768) {
            frac = 768;
        } else if (frac < 0) {
            frac = 0;
        }
        angle += frac;
        if (player.speed != player.lastSpeed) {
            angle = (angle = hudAlpha + (Math.min(Math.max(dt * 5, 0), 4096) * ((angle & 2047) - hudAlpha) >> 12)) + (animTick & 16);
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
            playerSprite.drawFrame(graphics, 6, 21, 399, 0);
            int x1 = (colCount * 91 >> 12) + 21 + 9;
            int x2 = (cellSize * 91 >> 12) + 21 + 9;
            int x3 = (cellPad * 91 >> 12) + 21 + 9;
            // Each of the 9 rows is shifted one pixel left per row, giving a slanted bar; the base
            // colour spans colCount to the end, and the second and third colours fill from cellPad
            // and from cellSize up to colCount when they differ.
            for (int row = 0; row < 9; ++row) {
                graphics.setColor(ColorUtil.gaugeColors[0][row]);
                graphics.drawLine(x1 - row, row + 386, 121 - row, row + 386);
                if (colCount != cellPad) {
                    graphics.setColor(ColorUtil.gaugeColors[1][row]);
                    graphics.drawLine(x3 - row, row + 386, x1 - row, row + 386);
                }
                if (colCount != cellSize) {
                    graphics.setColor(ColorUtil.gaugeColors[2][row]);
                    graphics.drawLine(x2 - row, row + 386, x1 - row, row + 386);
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
        graphics.setColor(0);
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
            sprites[48].drawFrame(graphics, 6, 0, 400, 0);
            return;
        }
    }
}
