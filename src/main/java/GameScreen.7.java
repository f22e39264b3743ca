/*
 * Advances one frame of a racing game. updateGame(dt) moves the player and, outside modes 2 and 3,
 * the rival, ally and bossEntity racers, then runs track-event and collision checks while the
 * player has not finished. It then recomputes the HUD slot in currentSlot2 for each game mode,
 * eases camera values toward the player's segment, projects backdrop offsets, applies a decaying
 * screen shake and runs mode-specific spawn timers. All state lives in static fields, so order
 * matters: racers move before any checks, and slot changes are compared with hudWidth only after
 * the mode logic has set currentSlot2.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    static final int[][] levelTable;
    static Graphics graphics;
    static boolean needsRedraw;
    static byte[] stateBytes;
    static int gameMode;
    private static int[] levelScores;
    static boolean running;
    static int progress;
    static int frameCount;
    static int renderFlags;
    /**
     * Slot value last seen by updateGame; when currentSlot2 differs from it, the slot change is
     * acted on and this field is brought up to date.
     */
    private static int hudWidth;
    static boolean cameraFlag;
    static GameObject[] objects;
    static int objectIndex;
    static GameObject activeObject;
    private static boolean dataReady;
    static int viewState;
    static int cameraX2;
    private static int phaseOffset;
    private static int angle2;
    private static int playerSegment;
    static int cameraDepth;
    private static int cameraHeightOffset;
    static int cameraX3;
    /**
     * Eased copy of player.airTime; each frame it moves a dt-scaled share of the remaining gap.
     */
    private static int smoothX;
    static int baseX;
    static int baseY;
    static int horizonY;
    private static int farBackdropOffset;
    private static int clipLeft;
    private static int farBackdropY;
    private static int hudBarH;
    private static int clipTop;
    private static int mpBarValue;
    private static int depthX;
    private static int depthY;
    private static int ammoCount;
    /**
     * Number of track segments; track positions wrap modulo this value.
     */
    static int elapsed;
    static int[] rowOffsets;
    static int[] colOffsets;
    static boolean exitOpen;
    static Racer player;
    static Racer rival;
    static boolean busy;
    static Racer bossEntity;
    static Racer audioPlayer;
    static Racer ally;
    static Racer boss;
    static Racer[] audioTracks;
    static int currentSlot2;
    static int bestScore;
    static long startTime;
    static boolean ended;
    private static int introTimer2;
    static int lapLimit;
    static boolean drifting;
    /**
     * Progress from the previous frame, used so the spawns at 95 and 172 fire once, on the frame
     * progress crosses them.
     */
    private static int lastScore;
    /**
     * Accumulates dt and is reset to 0 each time it triggers a spawn; bombTimer below works the
     * same way.
     */
    private static int moneyCurrent;
    private static int bombTimer;
    private static int effectX;
    private static int effectTimer;
    private static int effectY;
    private static int effectWidth;
    /**
     * Sign factor for the shake, negated every frame so the screen origin alternates sides.
     */
    private static int effectActive;
    private static int effectPriority;

    // 单帧更新逻辑
    private static void updateGame(int dt) {
        // Cleared every frame and set again only when the curve continues ahead.
        drifting = false;
        
        // 漂移检测（检查前方8点）
        if (rowOffsets[player.trackPos] != 0) {
            boolean hasStraight = false;
            for (int i = 1; i <= 8; i++) {
                int nextSeg = rowOffsets[(player.trackPos + i) % elapsed];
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

        // 模式2和3跳过
        if (gameMode != 2 && gameMode != 3) {
            rival.updateAi(dt);
            rival.updateBrake(dt);
        }
        if (gameMode != 2 && gameMode != 3) {
            ally.updateRival(dt);
            ally.updateBrake(dt);
        }
        if (gameMode != 2 && gameMode != 3) {
            bossEntity.updateCamera(dt);
            bossEntity.updateBrake(dt);
        }
        audioPlayer.updateCar(dt);
        for (int i = 0; i < audioTracks.length; i++) {
            audioTracks[i].update(dt);
        }
        
        player.checkTrackEvents();
        // Collisions and the remaining track events run only while the player has not finished.
        if (!player.finished) {
            for (int i = 0; i < audioTracks.length; i++) {
                if (audioTracks[i].active) {
                    audioTracks[i].tryCollide();
                }
            }
            
            // 模式2和3跳过碰撞检测
            if (gameMode != 2 && gameMode != 3 && ally.active) {
                ally.checkTrackEvents();
                ally.tryCollide();
            }
            if (gameMode != 2 && gameMode != 3 && rival.active) {
                rival.tryCollide();
            }
        }

        if (gameMode != 2 && gameMode != 3) {
            boss.updateRespawn(dt);
        }
        if (gameMode != 2 && gameMode != 3 && !player.finished && bossEntity.active) {
            bossEntity.checkTrackEvents();
            bossEntity.tryCollide();
        }
        if (!running) {
            // Mode 5 shows slot 1 when an active ally's trackDistanceTo(player) is above -100, or
            // when an inactive ally still has fuel; otherwise slot 0.
            if (gameMode == 5) {
                if (ally.active) {
                    if (ally.trackDistanceTo(player) > -100) {
                        currentSlot2 = 1;
                    } else {
                        currentSlot2 = 0;
                    }
                } else {
                    if (ally.getFuel() > 0) {
                        currentSlot2 = 1;
                    } else {
                        currentSlot2 = 0;
                    }
                }
            } else if (gameMode == 2) {
                // Mode 2 counts the slot down by at most one step per frame: slot 3 tests
                // levelScores[0] and slot 1 tests levelScores[2], stepping down once bestScore
                // reaches that entry.
                if (currentSlot2 > 0) {
                    if (bestScore < levelScores[3 - currentSlot2]) {
                        
                    } else {
                        currentSlot2--;
                        if (hudWidth != currentSlot2) {
                            needsRedraw = true;
                        }
                        if (currentSlot2 < 0) {
                            currentSlot2 = 0;
                        }
                    }
                }
            } else if (gameMode == 3) {
                // Mode 3 ranks the total bestScore + startTime * 1000: the first of
                // levelScores[0..2] not below the total gives the slot, and 3 when the total is
                // not below levelScores[2]. Inside this branch i = 2 always matches, so the loop
                // always assigns. Example: limits 60000, 90000, 120000 and a total of 75000 give
                // slot 1.
                if (bestScore + startTime * 1000 < levelScores[2]) {
                    for (int i = 0; i < 3; i++) {
                        int limit = levelScores[0 + i];

                        if (bestScore + startTime * 1000 <= limit) {
                            currentSlot2 = i;
                            break;
                        }
                    }
                } else {
                    currentSlot2 = 3;
                }

                if (hudWidth != currentSlot2) {
                    needsRedraw = true;
                }
            } else {
                // 其他模式
                currentSlot2 = ally.level;
                if (ally.active && ally.trackDistanceTo(player) > -100) {
                    currentSlot2 += 1;
                }
            }
        }
        // Catches slot changes from every mode; only modes other than 1, 2 and 3 set render flag
        // 0x10.
        if (hudWidth != currentSlot2) {
            if (gameMode != 1 && gameMode != 3 && gameMode != 2) {
                renderFlags |= 0x10;
            }
            hudWidth = currentSlot2;
        }
        horizonY = 270 + (ammoCount >> 1);
        cameraX3 = 0;
        int turnThreshold = 4096;
        // Fixed-point easing with 4096 as 1.0 and the factor dt * 5 clamped to 0..4096. Example:
        // dt 200 gives 1000, so smoothX moves about 24% of the gap; dt of 820 or more snaps it to
        // airTime.
        int turnDelta = (player.airTime - smoothX) * Math.min(Math.max(dt * 5, 0), turnThreshold) >> 12;
        smoothX += turnDelta;
        playerSegment = player.trackPos;
        // The camera sits 640 + cameraX2 units behind the player within a 1024-unit segment; a
        // negative result borrows from the previous segment and wraps to elapsed - 1 when it goes
        // below zero.
        cameraDepth = player.posY - (640 + cameraX2);

        if (cameraDepth < 0) {
            cameraDepth += 1024;
            playerSegment--;
            if (playerSegment < 0) {
                playerSegment += elapsed;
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
        int μ = angle2;
        // angle2 eases toward colOffsets of the camera segment at rate dt * 3, with the same
        // 4096-based clamp.
        angle2 = μ + ((colOffsets[playerSegment] - μ) * Math.min(Math.max(dt * 3, 0), turnThreshold) >> 12);
        int shadowX = baseX + (rowOffsets[player.trackPos] * player.posY >> 10);
        int cfRoad = 240;
        // The quotient is masked to 0..2047 and scaled to 0..239 by 240 >> 11; a masked value of
        // 1024 gives 120.
        farBackdropOffset = cfRoad * (((shadowX << 7) / depthX) & 0x7FF) >> 11;
        hudBarH = cfRoad * (((shadowX << 7) / depthY) & 0x7FF) >> 11;
        int shadowY = baseY + (colOffsets[player.trackPos] * player.posY >> 10);
        int jitterX = (MathUtil.sinTable[512 - angle2 & 0x7FF] << 13) / depthX >> 12;
        int jitterY = (MathUtil.sinTable[512 - angle2 & 0x7FF] << 13) / depthY >> 12;
        farBackdropY = clipLeft + (shadowY << 2) / depthX + (ammoCount + jitterX);
        mpBarValue = clipTop + (shadowY << 2) / depthY + (ammoCount + jitterY);
        int shakeStep = dt;
        // 屏幕抖动：幅度随剩余时间衰减，每帧方向反转
        if (!dataReady && !ended && effectTimer > 0) {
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
        // Mode 5 spawns a rival after 5 * 4096 of dt while bossEntity is inactive, and a coin
        // after 10 * 4096 with time scaled by stateBytes[3] + 1, so a value of 1 halves the wait.
        if (gameMode == 5) {
            byte oxygen = stateBytes[3];
            if (!bossEntity.active) {
                moneyCurrent += (dtLogic);
                if (moneyCurrent >= 5 * 4096) {
                    Racer.spawnRival();
                    moneyCurrent = 0;
                }
            }
            if (!audioPlayer.active) {
                bombTimer += (dtLogic * (oxygen + 1));
                if (bombTimer >= 10 * 4096) {
                    Racer.spawnCoin();
                    bombTimer = 0;
                }
            }
            // From lap 2, while the ally is inactive, busy mirrors exitOpen.
            if (player.lap >= 2 && !ally.active) {
                busy = exitOpen;
            }
        } else if (gameMode == 0 || gameMode == 1) {
            // If progress goes backwards, lastScore follows it down, so the 95 and 172 spawns fire
            // again when those points are crossed again.
            if (lastScore > progress) {
                lastScore = progress;
            }
            if (progress >= 95 && lastScore < 95) {
                Racer.spawnRival();
            }
            if (progress >= 172 && lastScore < 172) {
                Racer.spawnPlayer();
            }
            if (progress >= 210) {
                if (bombTimer >= 5 * 4096) {
                    // If the timer is full while the player is on lap lapLimit or later and within
                    // the last 20 segments, it stays full, and a coin spawns as soon as that no
                    // longer holds.
                    if (player.lap < lapLimit || player.trackPos <= elapsed - 20) {
                        Racer.spawnCoin();
                        bombTimer = 0;
                    }
                } else {
                    bombTimer += (dtLogic);
                }
            }
            // From progress 250 the rival timer runs only while bossEntity is inactive and is
            // reset to 0 while it is active.
            if (progress >= 250 && gameMode != 2 && gameMode != 3) {
                if (bossEntity.active) {
                    moneyCurrent = 0;
                } else {
                    if (moneyCurrent >= 10 * 4096) {
                        Racer.spawnRival();
                        moneyCurrent = 0;
                    } else {
                        moneyCurrent += (dtLogic);
                    }
                }
            }
            lastScore = progress;
        }
        if (gameMode == 5) {
            // Runs only on the frame lap changes to 2: the ally starts following the player at
            // introTimer2 << 10, in state 2, at the player's speed.
            if (player.lap == 2 && player.lap != player.prevLap) {
                ally.active = true;
                ally.followTarget(player, introTimer2 << 10);
                ally.state = 2;
                ally.speed = player.speed;
                busy = false;
            }
            // While the ally is inactive and has fuel, event 15 is raised on every frame the
            // player's trackPos is a multiple of 50.
            if (!ally.active && ally.getFuel() > 0 && player.trackPos % 50 == 0) {
                handleEvent(15);
            }
        }
    }

}
