/**
 * An object moving along the track: the player's car, rivals, pickups and helpers.
 */
final class Racer {
    /**
     * Selects the behaviour branch in most methods. Kind 0 gets the track events, signals, skids
     * and the baseX/baseY bookkeeping in moveBy. Kind 4 uses fixed collision sizes, kind 6 only
     * reports overlap in tryCollide, and the constructor stores the value through a byte cast.
     */
    int kind;
    boolean active;
    int state;
    int level;
    /**
     * Twelve per-object tuning values. Index 0 and index 1 are the divisors for the steering ease
     * and the steering decay in move. Entries 6+lane and 6-lane are the left and right
     * half-widths, 9 is the depth in tryCollide, and 10 and 11 pick the wheel overlay frame.
     */
    short[] shape;
    int paletteCount;
    int gain;
    int friction;
    /**
     * Target speed per mode. move eases speed toward speeds[mode], so there is one entry for each
     * mode 0 to 3. speeds[1] and speeds[2] of the player also set the cruise and top speeds of
     * rivals and the pacer.
     */
    int[] speeds;
    /**
     * Ascending speed limits used to step currentGear up and down; updateMotion reads
     * thresholds[currentGear] and thresholds[currentGear - 1].
     */
    int[] thresholds;
    /**
     * Copied from the template and never changed in this class. It only chooses between the
     * carSprite drawing paths and the shadow frame; height is tracked separately in altitude.
     */
    boolean airborne;
    /**
     * Index into speeds. -1 holds the car before the start, 0 is braking, 1 is normal, and 2 and 3
     * are the two boost stages set by setMode.
     */
    int mode;
    int speed;
    int targetSpeed;
    private int accelStep;
    /**
     * Depth moved in the last move or traffic step, speed*dt/4096/40. tryCollide uses it as the
     * forward component of relative motion.
     */
    private int forwardStep;
    /**
     * For steerable cars this is the steering strength: the player's input target in updateMotion,
     * and for other cars the value clampSteer writes. Pickups reuse it: convoy spawning stores the
     * trigger cell, and a collected pickup stores its depth offset from the player.
     */
    int steer;
    int sideSpeed;
    /**
     * Lean frame from -2 to 2 for cars, which also offsets the half-width lookup shape[6+lane] and
     * shape[6-lane]. Convoy pickups store their sprite index here instead (type + 10).
     */
    int lane;
    private int prevLane;
    /**
     * 0 when not skidding, 1 or 2 for the skid direction; triggerSkid sets it and endSkid clears
     * it.
     */
    private int skidDir;
    private boolean skidPending;
    private boolean skidDone;
    /**
     * Position along the track is lap, then cell trackPos in 0..pathLength-1, then depth posY in
     * 0..1023 inside the cell. moveBy keeps posY in that range by carrying into trackPos and lap.
     */
    int trackPos;
    private int prevTrackPos;
    int posX;
    private int prevPosX;
    int posY;
    private int prevPosY;
    /**
     * Height above the road, with 0 meaning grounded. The marker reuses it as a 0/1 blink flag.
     */
    int altitude;
    private int peakAltitude;
    int lap;
    int prevLap;
    int screenX;
    int screenY;
    private int shadowY;
    private int screenScale;
    /**
     * Scratch value with several uses. move stores the current cell's colOffsets slope here, a
     * collected pickup keeps its lateral offset, the coin car keeps its depth offset from the
     * player, and the marker a 0/1 flag.
     */
    private int spin;
    /**
     * Decal and sprite selector for the player, effect type for pickups, and lane centre X that a
     * traffic car steers back to.
     */
    private int variant;
    private int verticalSpeed;
    private boolean landed;
    /**
     * 0 on the road, 1 when one edge crosses a road bound, 2 when the whole body is beyond it.
     * contactSide records which bound, 1 for left and 2 for right. Both are recomputed at the end
     * of each move.
     */
    private int contact;
    private int contactSide;
    /**
     * Set by every setAction. While it is set, move leaves speed and sideSpeed alone, and
     * updateBrake clears it once animTimer runs out. For a pickup it marks being collected.
     */
    boolean attached;
    int animTimer;
    boolean crashed;
    private boolean autoDrive;
    private int timer;

    /**
     * Decal tables read in byte triples (dx, dy, flag bits). drawDecals picks cues[lane + 2] for
     * lean frames -2..2, or cues[5] when variant is set.
     */
    static byte[][] cues;

    private static int bobOffset;
    private static int bobTimer;
    /**
     * Counts down after starting from standstill or braking. While above 2048 it keeps skid puffs
     * coming, and while positive it adds the 16 decal group.
     */
    static int boostTime;
    static int flashTime;
    private static int splashIndex;
    private static int splashFrame;
    private static int splashX;
    /**
     * Shared across all objects. Only the player writes it in move, but every object subtracts it
     * from its speed when computing forward motion.
     */
    private static int overspeedCut;
    static int currentGear;
    /**
     * The signal group (id, time, duration, loop flag, priority) is one static slot shared by all
     * objects. setSignal replaces it only when empty or outranked, and updateMotion advances it.
     */
    private static int signalId;
    static int signalTime;
    private static int signalDuration;
    private static boolean signalLoops;
    private static int signalPriority;
    /**
     * Lean sprite frame used while tilted, 11 to the left or 13 to the right; -1 means none.
     */
    static int tiltFrame;
    private static int tiltTicks;

    /**
     * Per-level rows of {current, maximum} fuel. Rivals index it by level; switchLane reorders
     * rows and spawnPacer writes row 7.
     */
    static int[][] fuelTable;

    static SpriteSheet carSprite = null;
    static SpriteSheet wheelSprite = null;
    static SpriteSheet pacerSprite = null;
    static SpriteSheet trailSprite = null;
    static SpriteSheet signSprite = null;
    static SpriteSheet glowSprite = null;
    static SpriteSheet shadowSprite = null;
    static SpriteSheet coinSprite = null;
    static SpriteSheet markerSprite = null;
    private static int lean;
    static int fallTime;
    static int speedCueTimer;
    static int countdown;
    /**
     * Ring buffer of five skid puffs. It holds remaining life, starting life and screen position,
     * skidHead is the next slot to overwrite and skidCooldown spaces emissions.
     */
    private static int[] skidLife = new int[5];
    private static int[] skidMax = new int[5];
    private static int[] skidX = new int[5];
    private static int[] skidY = new int[5];
    private static int skidCooldown = 0;
    private static int skidHead = 0;

    Racer(int type) {
        kind = (byte) type;
        // One speed per mode 0 to 3. thresholds and shape stay null until copyFrom, so copyFrom
        // must run before move, tryCollide or drawing.
        speeds = new int[4];
        airborne = false;
    }

    /** Copies the tuning data of a template racer. */
    final void copyFrom(Racer ld) {
        // Resets the motion state first. setTrack reads speeds[mode] while the old speeds are
        // still in place, so targetSpeed is taken from them. The arrays below are then deep-copied
        // so this racer owns its tuning.
        setTrack(0, 0, 0, 0);
        airborne = ld.airborne;
        friction = ld.friction;
        gain = ld.gain;
        for (int i = 0; i < 4; i++) speeds[i] = ld.speeds[i];
        thresholds = new int[ld.thresholds.length];
        for (int i = 0; i < ld.thresholds.length; i++) thresholds[i] = ld.thresholds[i];
        shape = new short[12];
        for (int i = 0; i < 12; i++) shape[i] = ld.shape[i];
        steer = ld.steer;
        paletteCount = ld.paletteCount;
    }

    /** Updates a pickup, following the player while it is attached. */
    final void update(int dt) {
        // A collected (attached) pickup rides along with the player, half the player's depth
        // ahead. timer starts at 1228 in tryCollide and scales the stored offsets spin (X) and
        // steer (depth) down linearly; at timer 614 half of each offset remains.
        if (!active) return;
        if (attached) {
            posX = GameScreen.player.posX;
            posY = GameScreen.player.posY + (GameScreen.player.shape[9] >> 1);
            trackPos = GameScreen.player.trackPos;
            lap = GameScreen.player.lap;
            if (timer > 0) {
                timer -= dt;
                if (timer < 0) timer = 0;
                posX -= spin * timer / 1228;
                moveBy(-(steer * timer) / 1228);
                return;
            }
            // Runs on the frame after timer reached zero; the pickup disappears.
            active = false;
            crashed = false;
            return;
        }
        // A pickup that has not been collected does not move; it only saves last frame's position
        // for tryCollide's sweep.
        prevPosY = posY;
        prevTrackPos = trackPos;
        prevPosX = posX;
        prevLap = lap;
        sideSpeed = 0;
        // Removed once it falls more than one cell (1024 depth units) behind the player.
        if (trackDistanceTo(GameScreen.player) < -1024) active = false;
    }

    /** Tests for and resolves a collision with the player. */
    final boolean tryCollide() {
        if (attached) return false;
        Racer ch = GameScreen.player;
        if (GameScreen.raceOver) return false;
        // Objects more than 100 height units apart cannot touch, so jumps clear anything below.
        if (Math.abs(altitude - ch.altitude) > 100) return false;
        short leftWidth, rightWidth, depth;
        // Pickups use a fixed 150-wide, 200-deep box. Other objects take their half-widths from
        // shape at the current lean, so a leaning car is wider on one side.
        if (kind == 4) {
            leftWidth = 150;
            rightWidth = 150;
            depth = 200;
        } else {
            leftWidth = shape[6 + lane];
            rightWidth = shape[6 - lane];
            depth = shape[9];
        }
        short otherLeftWidth = ch.shape[6 + ch.lane];
        short otherRightWidth = ch.shape[6 - ch.lane];
        short otherDepth = ch.shape[9];
        int dist = trackDistanceTo(ch);
        // The same gap as dist but from both objects' positions before this frame's move, so a
        // fast object cannot jump over the player between frames.
        int prevDist = trackDelta(prevLap, prevTrackPos, prevPosY, ch.prevLap, ch.prevTrackPos, ch.prevPosY);
        int low;
        int high;
        // The depth range covers both last frame's and this frame's gaps, grown by this object's
        // depth, and is tested against 0..otherDepth, the player's depth.
        if (prevDist > dist) {
            low = dist;
            high = prevDist + depth;
        } else {
            low = prevDist;
            high = dist + depth;
        }
        if (otherDepth < low || high < 0) {
            return false;
        }
        // This object's span uses only its current X. The player's span is widened to cover both
        // its previous and current X, which sweeps its sideways motion.
        int left = posX - leftWidth;
        int right = posX + rightWidth;
        int otherLeft, otherRight;
        if (ch.posX < ch.prevPosX) {
            otherLeft = ch.posX - otherLeftWidth;
            otherRight = ch.prevPosX + otherRightWidth;
        } else {
            otherLeft = ch.prevPosX - otherLeftWidth;
            otherRight = ch.posX + otherRightWidth;
        }
        if (otherRight < left || right < otherLeft) {
            return false;
        }
        // Kind 6 only reports overlap and gets no response here.
        if (kind == 6) return true;
        if (kind == 4) {
            // Collecting a pickup applies its variant. 0 clears eventProgress, 1 adds
            // 1024*energyRate/4096 energy capped at 4096, and 2 and 3 pay out prizeValues[11] or
            // [8]. Any other variant gives nothing.
            attached = true;
            switch (variant) {
                case 0:
                    if (GameScreen.eventProgress > 0) {
                        GameScreen.eventProgress = 0;
                        GameScreen.renderFlags |= 2;
                    }
                    break;
                case 1:
                    if (GameScreen.energy < 4096) {
                        if ((GameScreen.energy += 1024 * GameScreen.energyRate >> 12) > 4096) GameScreen.energy = 4096;
                        GameScreen.renderFlags |= 0x80000;
                    }
                    break;
                case 2:
                    GameScreen.raceCash += GameScreen.prizeValues[11];
                    GameScreen.scoreTable[13] += GameScreen.prizeValues[11];
                    GameScreen.renderFlags |= 64;
                    GameScreen.pushEffect(11, GameScreen.marker.active);
                    break;
                case 3:
                    GameScreen.raceCash += GameScreen.prizeValues[8];
                    GameScreen.scoreTable[13] += GameScreen.prizeValues[8];
                    GameScreen.renderFlags |= 64;
                    GameScreen.pushEffect(8, GameScreen.marker.active);
                    break;
                default:
                    break;
            }
            // Starts the slide-in in update: spin and steer keep how far the pickup sits from the
            // player sideways and in depth.
            timer = 1228;
            spin = ch.posX - posX;
            steer = -trackDistanceTo(ch);
            return true;
        }
        // A negative targetSpeed marks an oncoming car, whose hit crashes the player with no push
        // exchanged.
        if (targetSpeed < 0) {
            ch.setAction(0);
            return true;
        }
        // Relative motion this frame. dx is the difference in sideways movement and dz the
        // difference in forwardStep. Their squared shares split the push between the sideways and
        // depth directions.
        int moveX = posX - prevPosX;
        int moveZ = forwardStep;
        int otherMoveX = ch.posX - ch.prevPosX;
        int otherMoveZ = ch.forwardStep;
        int dx = moveX - otherMoveX;
        int dz = moveZ - otherMoveZ;
        // Kind 3 is treated as a purely sideways hit. The push sign depends only on which side it
        // started, and it has a magnitude of at least 1.
        if (kind == 3) {
            dz = 0;
            if ((dx = Math.abs(dx)) == 0) {
                dx = 1;
            }
            if (prevPosX > ch.prevPosX) {
                dx = -dx;
            }
        }
        int lengthSq;
        // A zero relative motion is treated as a pure depth hit so the divisions below have a
        // non-zero divisor.
        if ((lengthSq = dx * dx + dz * dz) == 0) {
            dz = 1;
            lengthSq = 1;
        }
        // shareX + shareZ is close to 4096. For dx 3 and dz 4, lengthSq is 25, shareX = 9*4096/25
        // = 1474 and shareZ = 10485.
        int shareX = (dx * dx << 12) / lengthSq;
        int shareZ = (dz * dz << 12) / lengthSq;
        int pushX;
        // The side push is half the relative side speed times shareX, with a floor of 500. The
        // player's side speed includes its curve lean. For a difference of 2000 and shareX 4096
        // this gives 2000 halved, so 1000.
        if ((pushX = (Math.abs(sideSpeed - (ch.sideSpeed + lean)) * shareX >> 12) << 11 >> 12) < 500) {
            pushX = 500;
        }
        if (dx < 0) {
            pushX = -pushX;
        }
        // The depth push is the speed difference times shareZ, with a floor of 11377 whenever
        // there was depth motion. The shifts cancel. After the sign is applied it is clamped at
        // -79644.
        int pushZ = (Math.abs(speed - ch.speed) * shareZ >> 12) << 12 >> 12;
        if (dz != 0 && pushZ < 11377) {
            pushZ = 11377;
        }
        if (dz < 0) {
            pushZ = -pushZ;
        }
        if (pushZ < -79644) {
            pushZ = -79644;
        }
        // Equal and opposite changes to both objects.
        sideSpeed -= pushX;
        ch.sideSpeed += pushX;
        speed -= pushZ;
        ch.speed += pushZ;
        // After a hit from ahead that leaves the player faster, this object is set 22755 above the
        // player's speed.
        if (pushZ < 0 && ch.speed > speed) {
            speed = ch.speed + 22755;
        }
        boolean pushedAside = false;
        // A mostly head-on hit (shareZ over a quarter) separates the two in depth. A hit from an
        // overlapping depth with a mostly sideways push places this object flush beside the
        // player, on the side it came from.
        if (shareZ > 1024) {
            if (posX + rightWidth > ch.posX - otherLeftWidth && posX - leftWidth < ch.posX + otherRightWidth) {
                if (prevDist > 0 && dist < otherDepth) {
                    // It was ahead last frame, so it is moved to exactly otherDepth ahead of the
                    // player.
                    moveBy(otherDepth - dist);
                } else if (prevDist < 0 && dist > 0) {
                    // It passed the player from behind, so it is put back level with the player
                    // (dist 0).
                    moveBy(-dist);
                }
            }
        } else if (dist >= 0 && dist <= otherDepth) {
            if (prevPosX < ch.prevPosX) {
                posX = ch.posX - otherLeftWidth - rightWidth;
            } else {
                posX = ch.posX + otherRightWidth + leftWidth;
            }
            pushedAside = true;
        }
        // Fuel lost per hit grows with the player's boost stage: 3, then 6 in mode 2 and 9 in mode
        // 3.
        if (ch.mode == 2) {
            burnFuel(6);
        } else if (ch.mode == 3) {
            burnFuel(9);
        } else {
            burnFuel(3);
        }
        int fuel = getFuel();
        // The object on the left is knocked left and the player right, or the reverse. An empty
        // tank crashes this object instead, and a depth hit gives it the plain bump (action 3).
        if (posX < ch.posX) {
            if (fuel <= 0) {
                setAction(0);
            } else if (pushedAside) {
                setAction(2);
            } else {
                setAction(3);
            }
            ch.setAction(1);
        } else {
            if (fuel <= 0) {
                setAction(0);
            } else if (pushedAside) {
                setAction(1);
            } else {
                setAction(3);
            }
            ch.setAction(2);
        }
        return true;
    }

    /** Handles the track cell events passed since the last update. */
    final void checkTrackEvents() {
        if (GameScreen.raceOver) return;
        if (crashed) return;
        short leftWidth = shape[6 + lane];
        short rightWidth = shape[6 - lane];
        int left = posX - leftWidth;
        int right = posX + rightWidth;
        // Visits each cell after prevTrackPos up to and including trackPos, wrapping at
        // pathLength. A cell's top four bits select the event and the low bits carry its
        // parameter.
        int pos = prevTrackPos;
        while (pos != trackPos) {
            pos = (pos + 1) % GameScreen.pathLength;
            short cell;
            int eventType;
            if ((eventType = (cell = GameScreen.frameCodes[pos]) & 0xf000) == 28672 && altitude == 0) {
                int jump = cell & 0xfff;
                // Jump cells launch only a grounded object. The launch scales with speed up to
                // 227555: jump 200 at speed 113777 gives verticalSpeed 100 << 12.
                if (speed < 227555) {
                    verticalSpeed = jump * speed / 227555 << 12;
                } else {
                    verticalSpeed = jump << 12;
                }
                altitude = 1;
            }
            if (kind == 0) {
                // These events apply only to kind 0.
                if ((GameScreen.actionKinds[pos] & 0xff) == 208 && contact != 0) {
                    setAction(0);
                }
                // solid obstacle
                if (eventType == 12288) {
                    short[] pattern;
                    // An empty pattern or, below, a zero width returns from the whole method,
                    // which also skips the wall checks at the end.
                    if ((pattern = GameScreen.bgTiles[cell & 0x7ff]) == null) return;
                    int mirrored = cell & 0x800;
                    int length = pattern.length;
                    // The pattern is pairs of X ranges (from, to). The mirror bit flips a range to
                    // (-to, -from).
                    for (int i = 0; i < length; i += 2) {
                        int from = pattern[i];
                        int to = pattern[i + 1];
                        if (mirrored != 0) {
                            int swap = from;
                            from = -to;
                            to = -swap;
                        }
                        int overlapLeft = to - left;
                        int overlapRight = right - from;
                        if (overlapLeft > 0 && overlapRight > 0) {
                            // Overlap under 100 at one edge counts as a side scrape. The car is
                            // moved just outside that edge and knocked away. For an obstacle from
                            // -300 to 200 and a car left edge of 150, overlapLeft is 50, so posX
                            // becomes 200 + leftWidth.
                            if (overlapLeft < 100) {
                                posX = to + leftWidth;
                                prevPosX = posX;
                                setAction(1);
                            } else if (overlapRight < 100) {
                                posX = from - rightWidth;
                                prevPosX = posX;
                                setAction(2);
                            } else {
                                // The move is relative: -posY clears the depth within the cell and
                                // (pos - trackPos) << 10 steps back the cells passed, which lands
                                // exactly at the start of cell pos.
                                moveBy(-posY + (pos - trackPos << 10));
                                setAction(0);
                            }
                        }
                    }
                } else if (eventType == 4096) { // sprite-based ground event
                    int index = cell & 0x7ff;
                    short cx = GameScreen.collisionTiles[index];
                    int type = GameScreen.byteTable[index] & 0xff;
                    int width;
                    if ((width = GameScreen.overlayY[type]) == 0) return;
                    int from = cx - (width >> 1);
                    int to = cx + (width >> 1);
                    int overlapLeft = to - left;
                    int overlapRight = right - from;
                    if (overlapLeft > 0 && overlapRight > 0) {
                        // Without a lookupC entry the sprite is solid and handled like an
                        // obstacle. With one the car passes through, and a splash animation is
                        // started at the sprite's X scaled to the screen. In game mode 3 the
                        // player's speed is also halved.
                        if (GameScreen.lookupC[type] == null) {
                            if (overlapLeft < 100) {
                                posX = to + leftWidth;
                                prevPosX = posX;
                                setAction(1);
                            } else if (overlapRight < 100) {
                                posX = from - rightWidth;
                                prevPosX = posX;
                                setAction(2);
                            } else {
                                moveBy(-posY + (pos - trackPos << 10));
                                setAction(0);
                            }
                        } else {
                            if (GameScreen.gameMode == 3) {
                                GameScreen.player.speed = GameScreen.player.speed >> 1;
                                GameScreen.startTime += 1L;
                            }
                            splashIndex = GameScreen.lookupC[type][0];
                            splashFrame = GameScreen.lookupC[type][1];
                            flashTime = 1638;
                            splashX = (cx - posX) * GameScreen.roadWidth / 640;
                            GameScreen.handleEvent(6);
                            GameScreen.startEffect(1638, 0, 1, 2);
                        }
                    }
                } else if (eventType == 16384) { // convoy spawning event
                    int index = cell & 0x7ff;
                    short cx = GameScreen.collisionTiles[index];
                    int type = GameScreen.byteTable[index] & 0xff;
                    // The convoy appears 20 cells ahead of the trigger cell, unless that would
                    // wrap past the end on the final lap. It takes the first free slot of
                    // pickups[0..1]; when both are busy nothing spawns.
                    if (lap < GameScreen.lapLimit || pos + 20 < GameScreen.pathLength) {
                        for (int i = 0; i < 2; i++) {
                            Racer ld;
                            if (!(ld = GameScreen.pickups[i]).active) {
                                ld.active = true;
                                ld.attached = false;
                                ld.trackPos = pos + 20;
                                ld.lap = lap;
                                if (ld.trackPos >= GameScreen.pathLength) {
                                    ld.trackPos -= GameScreen.pathLength;
                                    ld.lap++;
                                }
                                ld.posY = 0;
                                ld.posX = cx;
                                ld.altitude = GameScreen.objectYOffsets[type];
                                ld.prevTrackPos = ld.trackPos;
                                ld.prevPosY = ld.posY;
                                ld.prevPosX = ld.posX;
                                ld.prevLap = ld.lap;
                                ld.lane = type + 10;
                                ld.variant = GameScreen.fgTiles[type][1];
                                ld.steer = pos;
                                break;
                            }
                        }
                    }
                } else if (eventType == 32768) {
                    if (altitude == 0) {
                        setAction(4);
                    }
                } else if (eventType == 20480) {
                    // Fires only on lap 2, and not in game modes 4 or 5.
                    if (lap == 2 && GameScreen.gameMode != 5 && GameScreen.gameMode != 4) {
                        GameScreen.handleEvent(5);
                    }
                } else if (eventType == 24576) { // script trigger
                    if (lap <= GameScreen.lapLimit) {
                        GameScreen.beginFade(cell & 0xfff);
                    }
                } else if (eventType == 36864 && GameScreen.gameMode != 2 && GameScreen.gameMode != 3) { // timer
                    int seconds;
                    // A parameter of 4095 switches traffic off; any other value sets the spawn
                    // interval to that many seconds in milliseconds. Spawning follows the new
                    // setting only while no pacer (or ally in mode 5) is running.
                    if ((seconds = cell & 0xfff) == 4095) {
                        GameScreen.trafficEnabled = false;
                    } else {
                        GameScreen.trafficEnabled = true;
                        GameScreen.trafficSpawnInterval = seconds * 1000;
                    }
                    if (GameScreen.gameMode == 5) {
                        if (!GameScreen.ally.active) GameScreen.trafficSpawning = GameScreen.trafficEnabled;
                    } else {
                        if (!GameScreen.pacer.active) GameScreen.trafficSpawning = GameScreen.trafficEnabled;
                    }
                }
            }
        }
        // The wall checks use the cell the object ends on. Its low two buffer bits give walls: 1
        // for left, 2 for right, 3 for both.
        if (crashed || contact == 0) return;
        int side = GameScreen.buffer[trackPos] & 3;
        boolean leftWall = side == 3 || side == 1;
        boolean rightWall = side == 3 || side == 2;
        if (kind == 0) {
            // The player is stopped against the wall on the side it touched and knocked back onto
            // the road.
            if (contactSide == 1 && leftWall) {
                posX = leftBound() + leftWidth;
                setAction(1);
            }
            if (contactSide == 2 && rightWall) {
                posX = rightBound() - rightWidth;
                setAction(2);
            }
        } else if (attached) {
            // A knocked non-player car is wrecked by a wall on the touched side or by leaving the
            // road entirely. Its fuel is emptied first so it stays wrecked.
            if ((contact == 1 && contactSide == 1 && leftWall) || (contact == 1 && contactSide == 2 && rightWall) || (contact == 2)) {
                burnFuel(getFuel());
                setAction(0);
            }
        }
    }

    /**
     * Actions: 0 crash, 1 knocked right, 2 knocked left, 3 plain bump, 4 stop. Each sets attached,
     * which suspends speed and steering control in move until updateBrake counts animTimer down.
     */
    private void setAction(int act) {
        attached = true;
        crashed = false;
        if (kind == 0) {
            endSkid();
        }
        if (act == 1) {
            if (kind == 0) {
                // The player's side speed plus curve lean is pushed to at least 50 away from the
                // hit; other cars show a lean frame instead.
                if (sideSpeed + lean < 50) sideSpeed = 50 - lean;
                setSignal(4, 819, false, 10);
                GameScreen.startEffect(1638, 1, 0, 2);
            } else {
                lane = -1;
            }
            animTimer = 1638;
        } else if (act == 2) {
            if (kind == 0) {
                if (sideSpeed + lean > -50) sideSpeed = -50 - lean;
                setSignal(5, 819, false, 10);
                GameScreen.startEffect(1638, 1, 0, 2);
            } else {
                lane = 1;
            }
            animTimer = 1638;
        } else if (act == 0) {
            crashed = true;
            animTimer = 12288;
            // Aims the wreck across the centre line over the 12288-unit crash: posX 600 gives
            // sideSpeed -(1200 << 12)/12288 = -400.
            sideSpeed = (-(posX << 1) << 12) / animTimer;
            // A grounded wreck is thrown up with a random vertical speed; one already airborne
            // keeps its motion.
            if (altitude == 0) {
                verticalSpeed = MathUtil.random(600, 1000) << 12;
                altitude = 1;
            }
            if (kind == 0) {
                // A player crash drops the boost: mode 1 and countdown 0.
                mode = 1;
                GameScreen.animTimer = 6144;
                countdown = 0;
                GameScreen.startEffect(1638, 0, 1, 4);
            } else {
                GameScreen.startSlowMotion();
                GameScreen.startEffect(2457, MathUtil.random(-1, 2), MathUtil.random(-1, 2), 4);
            }
        } else if (act == 4) { // stop
            crashed = true;
            animTimer = 12288;
        } else {
            animTimer = 1638;
        }
        if (kind != 0) GameScreen.handleEvent(this, act);
    }

    /** Spawns the pacer car behind the player. */
    static void spawnPacer() {
        if (GameScreen.ended || GameScreen.player.crashed) return;
        Racer target = GameScreen.pacer;
        Racer player = GameScreen.player;
        if (target.active) return;
        // Placed 1500 behind the player at the player's speed. Its fuel row 7 scales with
        // levelParam; levelParam 256 gives 50*256/128 = 100 fuel. It starts in state 2 (approach).
        target.setTrack(player.lap, player.trackPos, player.posY, -1500);
        target.active = true;
        target.posX = 0;
        target.level = 7;
        target.speed = player.speed;
        target.targetSpeed = player.speed;
        fuelTable[7][1] = 50 * GameScreen.levelParam >> 7;
        fuelTable[7][0] = fuelTable[7][1];
        target.state = 2;
        GameScreen.bossPhase = 0;
        if (GameScreen.gameMode != 5) GameScreen.trafficSpawning = false;
    }

    /** Removes the pacer car. */
    static void despawnPacer() {
        GameScreen.pacer.active = false;
        if (GameScreen.gameMode != 5) GameScreen.trafficSpawning = GameScreen.trafficEnabled;
    }

    /** Moves a car that chases the player. */
    final void updatePacer(int dt) {
        if (!active) return;
        if (GameScreen.raceOver) {
            // After the race the pacer simply keeps pace with the player.
            speed = targetSpeed = GameScreen.player.speed;
            sideSpeed = 0;
            lane = 0;
            move(dt, 0, false);
            return;
        }
        if (crashed) {
            move(dt, 0, false);
            return;
        }
        GameScreen.bossPhase += dt;
        Racer ch = GameScreen.player;
        Racer other = GameScreen.ally;
        int topSpeed = ch.speeds[2];
        int playerX = ch.posX;
        int playerSpeed = ch.speed;
        boolean otherNear = false;
        // An active, uncrashed ally within 2000 of the player makes the pacer hang back.
        if (other.active && !other.crashed && Math.abs(other.trackDistanceTo(ch)) < 2000) {
            otherNear = true;
        }
        boolean playerCrashed = ch.crashed;
        boolean offRoad = ch.contact == 2;
        boolean slow = ch.speed <= 79644;
        int gapX = Math.abs(posX - ch.posX);
        int dist;
        int gapZ = Math.abs(dist = trackDistanceTo(ch));
        // While the player is wrecked the pacer matches speed 500 to one side and closes the depth
        // gap. The gap shrinks by 2*dt/4096 of itself per frame, capped at the whole gap; dt 512
        // removes a quarter.
        if (playerCrashed) {
            speed = targetSpeed = ch.speed;
            int goal;
            if (posX < playerX) goal = playerX - 500;
            else goal = playerX + 500;
            move(dt, clampSteer(goal), false);
            dist = trackDistanceTo(ch);
            followTarget(ch, dist + (Math.min(Math.max(dt << 1, 0), 4096) * (0 - dist) >> 12));
            return;
        }
        // Chasing continues while the pacer is not close enough. The wreck below needs the player
        // slow (≤79644), within 150 depth and either within 500 sideways or fully off the road.
        if (gapX > 500 && !offRoad || gapZ > 150 || !slow) {
            switch (state) {
                case 1: {
                    int goal;
                    // State 1 runs alongside. It holds 500 to the side while timer lasts, then
                    // steers straight at the player.
                    if (timer >= 0) {
                        timer -= dt;
                        if (posX > playerX) goal = playerX + 500;
                        else goal = playerX - 500;
                    } else {
                        goal = playerX;
                    }
                    int steerTo = clampSteer(goal);
                    if (!attached) {
                        // While the player is within topSpeed the pacer locks to the player's
                        // speed and depth, so it stays exactly level.
                        if (playerSpeed <= topSpeed) {
                            speed = playerSpeed;
                            targetSpeed = speed;
                            move(dt, steerTo, false);
                            trackPos = ch.trackPos;
                            posY = ch.posY;
                            forwardStep = ch.forwardStep;
                        } else {
                            speed = topSpeed;
                            targetSpeed = speed;
                            move(dt, steerTo, false);
                        }
                    } else {
                        // When knocked, the side-hold timer restarts.
                        timer = 2048;
                        move(dt, steerTo, false);
                    }
                    // It goes back to approaching when an ally comes near or it drops behind the
                    // player.
                    if (!otherNear && trackDistanceTo(ch) >= 0) {
                        break;
                    }
                    state = 2;
                    return;
                }
                case 2: {
                    int aim;
                    // State 2 approaches. It aims 10 units ahead when the sideways gap is at least
                    // 300 and no ally is near, else 220 behind.
                    if (!otherNear && Math.abs(posX - playerX) >= 300) {
                        aim = 10;
                    } else {
                        aim = -220;
                    }
                    int behind = trackDelta(lap, trackPos, posY, ch.prevLap, ch.prevTrackPos, ch.prevPosY);
                    if (!attached) {
                        speed = playerSpeed;
                        // Speed follows the player's plus a correction toward aim. With behind at
                        // -110 and aim 10 this adds 22755*120/220 = 12411. Further than 220 back
                        // it adds 22755, and the result is capped at topSpeed.
                        if (behind > -220) {
                            speed += 22755 * (aim - behind) / 220;
                        } else {
                            speed += 22755;
                        }
                        if (speed > topSpeed) {
                            speed = topSpeed;
                        }
                        targetSpeed = speed;
                    }
                    move(dt, clampSteer(playerX + (playerX < 0 ? 400 : -400)), false);
                    // Once level or ahead with an aim of 10 and 200 or more sideways, it is pulled
                    // back exactly level. It then switches to running alongside with a fresh
                    // side-hold timer.
                    if ((dist = trackDistanceTo(ch)) >= 0 && aim >= 0 && Math.abs(posX - playerX) >= 200) {
                        moveBy(-dist);
                        timer = 2048;
                        state = 1;
                    }
                    break;
                }
                default:
                    break;
            }
            return;
        }
        GameScreen.startWreck();
    }

    /** Spawns the marker. */
    static void spawnMarker() {
        // Starts in state 1 at (-20, -20) and glides to its hover point over timer 4096. Later,
        // level counts down to a one-frame blink.
        Racer mk;
        if (!(mk = GameScreen.marker).active) {
            mk.active = true;
            mk.state = 1;
            mk.posX = -20;
            mk.posY = -20;
            mk.prevPosX = mk.posX;
            mk.prevPosY = mk.posY;
            mk.altitude = 0;
            mk.timer = 4096;
            mk.crashed = true;
            mk.level = 0;
        }
    }

    static void clearMarker() {
        GameScreen.marker.active = false;
        GameScreen.renderFlags |= 0x400;
    }

    /** Updates the marker hovering above the track. */
    final void updateMarker(int dt) {
        if (!active) return;
        if (GameScreen.ended) return;
        // At race end the marker switches once to state 2 and flies off to (-20, -20), then
        // clearMarker removes it.
        if (GameScreen.raceOver) {
            if (state != 2) {
                state = 2;
                prevPosX = posX;
                prevPosY = posY;
                timer = 4096;
                spin = 0;
                GameScreen.renderFlags |= 0x400;
            }
        } else if ((GameScreen.gameTime & 0x800L) == 0L) {
            if (altitude == 0) {
                GameScreen.renderFlags |= 0x200;
                altitude = 1;
            }
        } else if (altitude == 1) {
            GameScreen.renderFlags |= 0x400;
            altitude = 0;
        }
        boolean nearGate = false;
        // A gate is any of the next seven cells from the player whose actionKinds top two bits are
        // both set.
        for (int i = 0; i < 7; i++) {
            int idx = (GameScreen.player.trackPos + i) % GameScreen.pathLength;
            if ((GameScreen.actionKinds[idx] & 0xc0) == 192) {
                nearGate = true;
                break;
            }
        }
        if (timer > 0) {
            timer -= dt;
            if (timer < 0) timer = 0;
        }
        int center = GameScreen.rowLefts[2] + (GameScreen.rowWidths[2] >> 1);
        // The hover point lies between the centres of rows 2 and 3, by cameraDepth/1024 of the
        // way.
        int homeX = center + ((GameScreen.rowLefts[3] + (GameScreen.rowWidths[3] >> 1) - center) * GameScreen.cameraDepth >> 10);
        switch (state) {
            case 0:
                // Near a gate the marker leaves for the corner (state 3); it comes back through
                // state 1 once the gate is passed.
                if (nearGate) {
                    state = 3;
                    prevPosX = posX;
                    prevPosY = posY;
                    timer = 4096;
                    spin = 0;
                    break;
                }
                // trackPos is reused as a hover phase, advanced by dt/4 and kept within 0..16383.
                // The sine table is indexed with a 0x7ff mask and products are shifted by 12, so
                // the wobble stays within about ±10 around the hover point and height 70.
                trackPos += dt >> 2;
                trackPos &= 0x3fff;
                posX = homeX + (10 * (MathUtil.sinTable[512 - (trackPos >> 2) & 0x7ff] * MathUtil.sinTable[trackPos >> 1 & 0x7ff] >> 12) >> 12);
                posY = 70 + (10 * MathUtil.sinTable[512 - (trackPos >> 1) & 0x7ff] >> 12);
                break;
            case 1:
                // Linear glide from the saved position to the hover point as timer falls from 4096
                // to 0.
                posX = homeX + (prevPosX - homeX) * timer / 4096;
                posY = 70 + (prevPosY - 70) * timer / 4096;
                if (timer == 0) {
                    trackPos = 0;
                    spin = 1;
                    state = 0;
                }
                break;
            case 2:
                posX = -20 + (prevPosX - -20) * timer / 4096;
                posY = -20 + (prevPosY - -20) * timer / 4096;
                if (timer <= 0) {
                    clearMarker();
                }
                break;
            case 3:
                posX = -20 + (prevPosX - -20) * timer / 4096;
                posY = -20 + (prevPosY - -20) * timer / 4096;
                if (!nearGate) {
                    prevPosX = posX;
                    prevPosY = posY;
                    timer = 4096;
                    state = 1;
                }
                break;
            default:
                break;
        }
        // level counts down to a blink. When it ends, crashed is true for exactly one frame and
        // draw adds frame 2; the next blink is 4096 to 32768 time units away.
        level -= dt;
        crashed = false;
        if (level <= 0) {
            crashed = true;
            level = MathUtil.random(4096, 32768);
        }
    }

    /** Draws the marker. */
    final void draw() {
        markerSprite.draw(GameScreen.screenGraphics, 0, GameScreen.animTick & 1, posX, posY, 0);
        if (crashed) {
            markerSprite.drawFrame(GameScreen.screenGraphics, 2, posX, posY, 0);
        }
    }

    /** Projects the object to the screen; false when it is behind the camera. */
    final boolean isOnScreen(int ref) {
        int depth;
        // Depth along the camera row must be positive. Otherwise the method returns false and the
        // screen fields keep their last values.
        if ((depth = (GameScreen.rowDirY[ref] * posY >> 12) + GameScreen.rowStartDepth[ref]) <= 0) {
            return false;
        }
        int worldX = (GameScreen.rowDirX[ref] * posY >> 12) + posX + GameScreen.rowStartX[ref];
        int worldY = (GameScreen.rowDirZ[ref] * posY >> 12) + GameScreen.rowStartZ[ref];
        // 120 is the horizontal screen centre. Height above ground lifts the sprite, while shadowY
        // keeps the ground row.
        int sx = 120 + worldX * GameScreen.roadWidth / depth;
        int groundY = GameScreen.horizonRow - worldY * GameScreen.roadWidth / depth;
        int sy;
        if (altitude == 0) {
            sy = groundY;
        } else {
            int raisedY = worldY + altitude;
            sy = GameScreen.horizonRow - raisedY * GameScreen.roadWidth / depth;
        }
        // Sprite scale is 4096 at depth 640 (2621440/640) and halves as depth doubles.
        int scale = 2621440 / depth;
        screenX = sx;
        screenY = sy;
        shadowY = groundY;
        screenScale = scale;
        return true;
    }

    final void drawBody() {
        switch (kind) {
            case 0: {
                int x = screenX;
                int y = screenY;
                // Drawn only after the race ends, while stateBytes[4] is not 1; the frame depends
                // on which side of centre the car is.
                if (GameScreen.ended && GameScreen.stateBytes[4] != 1) {
                    GameScreen.sprites[24].drawFrame(GameScreen.screenGraphics, posX < 0 ? 2 : 1, x, y, 0);
                }
                if (flashTime > 0) {
                    drawAnimated(GameScreen.sprites[splashIndex], splashFrame, x + splashX, y, 1638 - flashTime, 1638);
                }
                int bodyY = y + bobOffset;
                if (crashed) {
                    drawCrashed(x, bodyY);
                } else {
                    // The 16 decal group is drawn before the body, so it sits behind it.
                    if (altitude == 0 && (boostTime > 0 || tiltFrame >= 0)) {
                        drawDecals(16, 0);
                    }
                    if (airborne) {
                        variant = 0;
                        int frame = 2;
                        // Mode 0 uses frame 2. Airborne, or on the ground with less than 4096 of a
                        // fresh boost countdown used (20480 - countdown), uses frame 6 and decal
                        // set 5; otherwise the frame follows the lean.
                        if (mode == 0) {
                            frame = 2;
                        } else if (altitude != 0) {
                            variant = 1;
                            frame = 6;
                        } else if (lane != 0) {
                            frame = 2 + lane;
                        } else if (20480 - countdown < 4096) {
                            variant = 1;
                            frame = 6;
                        }
                        int anim;
                        if (speed > 0) {
                            anim = GameScreen.animTick & 1;
                        } else {
                            anim = 0;
                        }
                        carSprite.draw(GameScreen.screenGraphics, frame, anim, x, bodyY, 0);
                    } else {
                        int frame;
                        short overlay;
                        // Lean frames draw a wheel overlay, shape[10] for odd lean and shape[11]
                        // for even lean; upright driving has none.
                        if (lane == 0) {
                            frame = mode == 0 ? 5 : 2;
                            overlay = -1;
                        } else {
                            frame = 2 + lane;
                            overlay = shape[(lane & 1) == 1 ? 10 : 11];
                        }
                        drawBodyPart(x, bodyY, frame, overlay);
                        if (lane == 0 && mode > 0) {
                            // For kind 0, level is a short frame counter. It restarts on entering
                            // a new cell whose phase is 0, which is every 4 cells on gate cells
                            // and every 8 elsewhere. Frame 8 is then drawn for two calls.
                            if (trackPos != prevTrackPos) {
                                int phase = (GameScreen.actionKinds[trackPos] & 0xc0) == 192 ? (trackPos & 3) : (trackPos & 7);
                                if (phase == 0) {
                                    level = 0;
                                }
                            }
                            if (level < 2) {
                                carSprite.draw(GameScreen.screenGraphics, 8, level, x, bodyY, 0);
                                level++;
                            }
                        }
                    }
                    // Decal groups after the body: 32 in game mode 4, 8 for skid puffs when
                    // grounded and 2 for the glow while boosting.
                    int decals = 0;
                    if (GameScreen.gameMode == 4) {
                        decals = 32;
                    }
                    if (altitude == 0) {
                        decals |= 8;
                    }
                    if (mode > 1) {
                        decals |= 2;
                    }
                    drawDecals(decals, bobOffset);
                }
                // The signal is hidden on the ground during boost. It moves with the lean by 17
                // pixels per lean step.
                if (altitude != 0 || mode <= 1) {
                    int signX = x - lane * 17;
                    if (signalId >= 0) {
                        drawAnimated(signSprite, signalId, signX, bodyY, signalTime, signalDuration);
                    }
                }
                if (!GameScreen.snapshotPending && !GameScreen.ended) {
                    GameScreen.drawEffects(x, bodyY - 30);
                }
                return;
            }
            case 1: {
                int x = screenX;
                int y = screenY;
                int scale = screenScale;
                if (crashed) {
                    drawCrashed(x, y);
                    // A flash plays over the first 819 units of the 12288 crash (animTimer above
                    // 11469).
                    if (animTimer > 11469) {
                        drawAnimated(signSprite, 19, x, y, 12288 - animTimer, 819);
                    }
                } else {
                    // Sprite 0 upright, otherwise sprite 1, flipped for a right lean.
                    GameScreen.drawScaledSprite(lane == 0 ? 0 : 1, scale, x, y, lane < 0 ? 0 : 1);
                    if (!GameScreen.raceOver && level >= 0) {
                        drawIndicator(x, y, scale);
                    }
                }
                return;
            }
            case 2: {
                int x = screenX;
                int y = screenY;
                int scale = screenScale;
                // Oncoming traffic (negative targetSpeed) uses sprite 3.
                if (targetSpeed < 0) {
                    GameScreen.drawScaledSprite(3, scale, x, y, 0);
                } else {
                    GameScreen.drawScaledSprite(2, scale, x, y, 0);
                }
                return;
            }
            case 3: {
                int x = screenX;
                int y = screenY;
                int scale = screenScale;
                if (crashed) {
                    drawCrashed(x, y);
                } else {
                    pacerSprite.draw(GameScreen.screenGraphics, 2 + (lane << 1), 0, x, y, 0);
                    if (!GameScreen.raceOver) {
                        drawIndicator(x, y, scale);
                    }
                }
                return;
            }
            case 4: {
                // lane holds the sprite index set at convoy spawn, drawn at fixed scale 4096.
                GameScreen.drawScaledSprite(lane, 4096, screenX, screenY, 0);
                return;
            }
            case 6: {
                int x = screenX;
                int y = screenY;
                int scale = screenScale;
                if (state == 0) {
                    GameScreen.drawScaledSprite(4, scale, x, y, 0);
                    // Four rotor animations are drawn at fixed offsets scaled by the body's scale,
                    // with staggered phases of animTick.
                    int rotorY = scale * 38 >> 12;
                    signSprite.draw(GameScreen.screenGraphics, 9, GameScreen.animTick % 3, x - (scale * -3 >> 12), y - rotorY, 0);
                    signSprite.draw(GameScreen.screenGraphics, 10, GameScreen.animTick % 4, x - (scale * -1 >> 12), y - rotorY, 0);
                    signSprite.draw(GameScreen.screenGraphics, 10, (GameScreen.animTick + 2) % 4, x - (scale * 4 >> 12), y - (scale * 37 >> 12), 0);
                    signSprite.draw(GameScreen.screenGraphics, 9, (GameScreen.animTick + 1) % 3, x - (scale * 8 >> 12), y - (scale * 36 >> 12), 0);
                    return;
                }
                if (state == 2) {
                    // State 2 shows a side-dependent frame and plays a flash while animTimer
                    // counts down from 2867.
                    signSprite.draw(GameScreen.screenGraphics, posX > 0 ? 0 : 2, animTimer > 0 ? 0 : 1, x, y, 0);
                    if (animTimer > 0) {
                        drawAnimated(signSprite, 19, x, y, 2867 - animTimer, 2867);
                    }
                }
                return;
            }
            case 7: {
                int x = screenX;
                int y = screenY;
                int scale = screenScale;
                GameScreen.drawScaledSprite(0, 4096, x + -((posX << 1) * scale >> 12), y, 0);
                ((SpriteSheet) null).drawFrame(GameScreen.screenGraphics, 0, x, y, 0);
                drawAnimated(null, variant, x, y, timer, 2457);
                return;
            }
            default:
                return;
        }
    }

    /** Draws the frame of an animation reached at the given time; true once it has ended. */
    static boolean drawAnimated(SpriteSheet sheet, int anim, int x, int y, int time, int duration) {
        boolean finished = false;
        // The frame is time*frames/duration, clamped to the last frame. With 4 frames over 1638,
        // time 819 gives frame 2, and any time of 1638 or more gives frame 3 with a true result.
        int frames = sheet.getFrameCount(anim);
        int frame;
        if ((frame = time * frames / duration) > frames - 1) {
            frame = frames - 1;
            finished = true;
        }
        sheet.draw(GameScreen.screenGraphics, anim, frame, x, y, 0);
        return finished;
    }

    /** Draws the position marker or the off-screen arrow. */
    private void drawIndicator(int x, int y, int scale) {
        int dist = trackDistanceTo(GameScreen.player);
        if (kind == 1) {
            // Red (0xFF0000) for kind 1 and blue (0x0000FF) for the rest.
            GameScreen.screenGraphics.setColor(16711680);
        } else {
            GameScreen.screenGraphics.setColor(255);
        }
        if (!GameScreen.ended) {
            // Not far behind the player (more than -300): edge triangles when within 1000 and off
            // either side of the 240-pixel-wide screen, otherwise a label over kind 1.
            if (dist > -300) {
                boolean atEdge = false;
                if (dist < 1000) {
                    if (x >= 240) {
                        atEdge = true;
                        GameScreen.drawTriangle(228, 298, 228, 286, 240, 292);
                    } else if (x <= 0) {
                        atEdge = true;
                        GameScreen.drawTriangle(12, 298, 12, 286, 0, 292);
                    }
                }
                if (!atEdge && kind == 1) {
                    int label;
                    if (GameScreen.gameMode != 4 && GameScreen.gameMode != 5) {
                        // The label is 9 + level, one higher when level equals the player's place.
                        // Modes 4 and 5 use 22 for level 0 and 21 otherwise.
                        label = 9 + level;
                        if (GameScreen.playerPlace == level) {
                            label++;
                        }
                    } else {
                        label = level == 0 ? 22 : 21;
                    }
                    GameScreen.playerSprite.drawFrame(GameScreen.screenGraphics, label, x, y + (scale * -32 >> 12), 0);
                }
                return;
            }
            // Further behind, an arrow points at its X near the bottom; X is scaled by 8192/scale
            // when the scale exceeds 8192.
            if (scale > 8192) {
                x = (x << 13) / scale;
            }
            GameScreen.drawTriangle(x, 369, x + 6, 363, x - 6, 363);
        }
    }

    final void drawShadow() {
        if (kind == 0) {
            if (!crashed) {
                // The shadow stays at the ground row from isOnScreen and picks its frame by lean.
                shadowSprite.drawFrame(GameScreen.screenGraphics, airborne ? 0 : 4 + lane, screenX, shadowY, 0);
            }
        } else if (kind == 4) {
            GameScreen.drawScaledSprite(5, screenScale, screenX, screenY, 0);
        }
    }

    /** Shows a signal unless one with a higher priority is showing. */
    private static void setSignal(int id, int duration, boolean loop, int priority) {
        // A lower priority number wins; clearSignal sets 100 so any signal can show.
        if (signalId == -1 || signalPriority > priority) {
            signalId = id;
            signalTime = 0;
            signalDuration = duration;
            signalLoops = false;
            signalPriority = priority;
        }
    }

    static void clearSignal() {
        signalId = -1;
        signalTime = 0;
        signalPriority = 100;
    }

    /** Draws the crash animation. */
    private void drawCrashed(int x, int y) {
        boolean whole = true;
        short overlay = -1;
        int frame;
        // The crash frame follows animTimer, which counts down from 12288. The body is drawn whole
        // while above 10752 and again at 6144 or below.
        if (airborne) {
            if (animTimer > 10240) {
                frame = 0;
                if (posX > 0) {
                    frame = 4;
                }
            } else if (animTimer > 5120) {
                frame = 4;
                if (posX > 0) {
                    frame = 0;
                }
            } else {
                frame = 7;
            }
        } else if (animTimer > 10752) {
            overlay = shape[11];
            if (posX < 0) {
                frame = 4;
            } else {
                frame = 0;
            }
        } else if (animTimer > 6144) {
            frame = 2;
            if (posX < 0) {
                frame = 0;
            }
            whole = false;
        } else {
            overlay = shape[11];
            if (posX < 0) {
                frame = 6;
            } else {
                frame = 7;
            }
        }
        if (whole) {
            if (kind == 0) {
                if (airborne) {
                    carSprite.draw(GameScreen.screenGraphics, frame, 0, x, y, 0);
                    return;
                }
                drawBodyPart(x, y, frame, overlay);
                return;
            }
            if (kind == 3) {
                pacerSprite.draw(GameScreen.screenGraphics, frame, 0, x, y, 0);
                return;
            }
            // Sprite 1 has only one crash image, so the end frames are shown by flipping it.
            // Frames 6 and 7 flip vertically and frames 6 and 0 horizontally.
            int flip = 0;
            if (!airborne) {
                if (frame == 6 || frame == 7) {
                    flip = 2;
                }
                if (frame == 6 || frame == 0) {
                    flip |= 1;
                }
            }
            GameScreen.drawScaledSprite(1, 4096, x, y, flip);
            return;
        }
        drawAnimated(signSprite, frame, x, y, 10752 - animTimer, 4608);
    }

    /** Places this object at another's track position, moved by dz. */
    final void followTarget(Racer ld, int dz) {
        // The target's lap is copied as well, so the result is correct across the finish line.
        trackPos = ld.trackPos;
        posY = ld.posY;
        lap = ld.lap;
        moveBy(dz);
    }

    final int getFuel() {
        // Only kinds 1 and 3 have a fuel row; every other kind reports a constant 100, so the
        // empty-tank checks never fire for them.
        if (kind == 1 || kind == 3) {
            return fuelTable[level][0];
        } else {
            return 100;
        }
    }

    private void burnFuel(int amount) {
        // The && binds tighter than the ||: kind 1 always burns, kind 3 only while animTimer is
        // not positive. The total is clamped at 0.
        if (kind == 1 || kind == 3 && animTimer <= 0) {
            fuelTable[level][0] -= amount;
            if (fuelTable[level][0] < 0) {
                fuelTable[level][0] = 0;
            }
        }
    }

    final void refuel() {
        // Refills the current level's row to its maximum, entry [1].
        fuelTable[level][0] = fuelTable[level][1];
    }

    private int clampSteer(int desired) {
        // The goal is kept inside the road bounds inset by the half-width. The return value is the
        // sideways distance to the goal, which callers pass to move as the side-speed target.
        // steer is that distance divided by 64.
        short margin = shape[6];
        int min = leftBound() + margin;
        int max = rightBound() - margin;
        if (desired < min) {
            desired = min;
        } else if (desired > max) {
            desired = max;
        }
        int delta = desired - posX;
        steer = delta >> 6;
        return delta;
    }

    static void spawnAlly() {
        Racer ld = GameScreen.ally;
        int gameMode;
        // Only game modes 0, 1 and 4 spawn the ally, 4608 ahead of the player. Mode 5 resets it
        // inactive with 130 fuel; other modes leave it alone.
        if ((gameMode = GameScreen.gameMode) != 0 && gameMode != 1 && gameMode != 4) {
            if (gameMode == 5) {
                GameScreen.rivalsLeft = 1;
                ld.active = false;
                ld.level = 0;
                ld.autoDrive = false;
                fuelTable[0][1] = 130;
                fuelTable[0][0] = 130;
                ld.refuel();
            }
            return;
        }
        ld.setTrack(GameScreen.player.lap, GameScreen.player.trackPos, GameScreen.player.posY, 4608);
        // Starts on the last remaining level, so it uses the last active fuel row.
        ld.level = GameScreen.rivalsLeft - 1;
        ld.active = true;
        ld.posX = 0;
        ld.state = 0;
        ld.speed = 0;
        ld.refuel();
        if (gameMode == 4) {
            fuelTable[0][1] = 20;
            fuelTable[0][0] = fuelTable[0][1];
        }
    }

    /**
     * Moves a rival to another level and respawns it near the player. dir true lowers level and
     * places it 9216 ahead; false raises it and places it 1000 behind. Level 2 moving up becomes
     * level 1, 9216 ahead.
     */
    private void switchLane(boolean dir, boolean had) {
        if (GameScreen.gameMode == 0 || GameScreen.gameMode == 1 || GameScreen.gameMode == 4) {
            // had is set after a wreck. In mode 1 the wrecked level's fuel row is rotated to the
            // end and rivalsLeft drops, and with none left the rival is removed. It then comes
            // back one level lower, or behind when already at level 0.
            if (had) {
                if (GameScreen.gameMode == 1) {
                    int[] saved = fuelTable[level];
                    for (int i = level + 1; i < GameScreen.rivalsLeft; i++) {
                        fuelTable[i - 1] = fuelTable[i];
                    }
                    fuelTable[--GameScreen.rivalsLeft] = saved;
                    if (GameScreen.rivalsLeft == 0) {
                        active = false;
                        return;
                    }
                }
                if (level != 0) {
                    dir = true;
                    level--;
                } else {
                    dir = false;
                }
            } else {
                level += (dir ? -1 : 1);
            }
            setTrack(GameScreen.player.prevLap, GameScreen.player.prevTrackPos, GameScreen.player.prevPosY, dir ? 9216 : -1000);
            if (dir) {
                state = 0;
            } else {
                state = 3;
            }
            posX = 0;
            active = true;
            speed = GameScreen.player.speed;
            refuel();
        }
    }

    /** Moves a position 1500 units towards the road's centre line. */
    private static int dodgeOffset(int ref) {
        // Zero counts as left of centre and moves to +1500; 800 moves to -700.
        return ref + ((ref > 0) ? -500 : 500) * 3;
    }

    /** Rival AI state machine. */
    final void updateAi(int dt) {
        if (!active) return;
        if (GameScreen.raceOver) {
            // After the race the rival just keeps pace with the player.
            speed = targetSpeed = GameScreen.player.speed;
            sideSpeed = 0;
            move(dt, 0, false);
            lane = 0;
            return;
        }
        if (crashed) {
            move(dt, 0, false);
            return;
        }
        Racer ch;
        int playerX = (ch = GameScreen.player).posX;
        int rivalX = GameScreen.trafficCar.posX;
        int behind = trackDelta(lap, trackPos, posY, ch.prevLap, ch.prevTrackPos, ch.prevPosY);
        int cruise;
        if (autoDrive) {
            cruise = GameScreen.player.speeds[2];
        } else {
            // Cruise speed falls with level: level 0 gets 28/32 of the player's speeds[1], level 4
            // gets 26/32. In autoDrive it uses the player's speeds[2].
            cruise = GameScreen.player.speeds[1] * (28 - (level >> 1)) >> 5;
        }
        int goal;
        // Near traffic, it heads between the player and the traffic car, 1500 toward centre when
        // they are under 1000 apart. Behind the player it offsets 1500 toward centre of the
        // player; ahead it steers at the player.
        if (GameScreen.trafficCar.active && Math.abs(rivalX - posX) < 500) {
            int gap = Math.abs(playerX - rivalX);
            int middle = playerX + rivalX >> 1;
            if (gap < 1000) {
                goal = dodgeOffset(middle);
            } else {
                goal = middle;
            }
        } else if (behind < 0) {
            goal = dodgeOffset(playerX);
        } else {
            goal = playerX;
        }
        // Far ahead of the player: the last level slows to a sixteenth of cruise, others hand over
        // to the next level placed behind the player. Far behind: level 0 matches the player's
        // speed, others hand over to a lower level placed ahead.
        if (behind > 9716) {
            if (level == GameScreen.rivalsLeft - 1) {
                state = 2;
                cruise >>= 4;
            } else {
                switchLane(false, false);
            }
        } else if (behind > 2048) {
            autoDrive = false;
        } else if (behind > -1000) {
            state = 1;
        } else if (behind < -1500) {
            state = 3;
            if (level == 0) {
                targetSpeed = ch.speed;
            } else {
                switchLane(true, false);
            }
        }
        // In game mode 4, level 0 is held at the player's speed and depth whenever it falls
        // behind.
        if (level == 0 && behind < 0 && GameScreen.gameMode == 4) {
            targetSpeed = GameScreen.player.speed;
            speed = targetSpeed;
            posY = GameScreen.player.prevPosY;
            lap = GameScreen.player.prevLap;
        }
        if (level == 0 && behind < 0 && GameScreen.gameMode == 5) {
            autoDrive = true;
        }
        if (!attached) {
            // When not knocked, the car also drifts toward the road centre. posX 800 with dt 64
            // moves by -600*64/4096 = -9.
            posX += dt * (-posX * 12 >> 4) >> 12;
            targetSpeed = cruise;
        }
        move(dt, clampSteer(goal), false);
    }

    /** Spawns the coin car ahead of the player. */
    static void spawnCoin() {
        Racer cr;
        if ((cr = GameScreen.coinCar).active) return;
        // 20 cells ahead, plus stateBytes[3] more in game mode 5. No spawn when closed lanes on
        // both sides cover the whole road.
        int ahead = 20;
        if (GameScreen.gameMode == 5) {
            ahead = GameScreen.stateBytes[3] + 20;
        }
        cr.followTarget(GameScreen.player, ahead << 10);
        int leftClosed = GameScreen.buffer[cr.trackPos] >> 2 & 3;
        int rightClosed = GameScreen.buffer[cr.trackPos] >> 4 & 3;
        if (leftClosed + rightClosed >= GameScreen.laneCount) return;
        // Slots are in eighths of a lane spacing: 3/8 into the leftmost open lane, or 3/8 back
        // from the rightmost open one. With laneCount 4, leftClosed 1 and rightClosed 0, the slots
        // are 11 and 21.
        int slot = (MathUtil.random(0, 2) == 0) ? ((leftClosed << 3) + 3) : ((GameScreen.laneCount - rightClosed - 1 << 3) - 3);
        cr.posX = GameScreen.firstLaneX + (GameScreen.laneSpacing * slot >> 3);
        cr.active = true;
        cr.prevPosX = cr.posX;
        cr.prevPosY = cr.posY;
        cr.prevTrackPos = cr.trackPos;
        cr.prevLap = cr.lap;
        cr.state = 0;
    }

    /** Updates the coin car: collision with the player, then fly-off. */
    final void updateCoinCar(int dt) {
        if (!active) return;
        if (state == 0) {
            if (tryCollide()) {
                // In boost stage 3 or higher the player knocks it away (state 2). Otherwise the
                // player crashes and state 1 stays, which updateBrake checks when deciding on a
                // wreck.
                if (GameScreen.player.mode >= 3) {
                    state = 2;
                    spin = 100;
                    animTimer = 2867;
                    return;
                }
                GameScreen.player.setAction(0);
                state = 1;
                return;
            }
            // Removed once the player has passed it.
            if (trackDistanceTo(GameScreen.player) < 0) {
                active = false;
            }
            return;
        }
        if (state == 2) {
            if (animTimer > 0) {
                animTimer -= dt;
            }
            // spin is its depth offset from the player and falls by 200 per 4096 units of time.
            // Starting at 100 it is removed after about 1100/200*4096 ≈ 22528 units, while sliding
            // 200 past the nearer road edge.
            followTarget(GameScreen.player, spin);
            if (posX > 0) {
                posX += Math.min(Math.max(dt, 0), 4096) * (rightBound() + 200 - posX) >> 12;
            } else {
                posX += Math.min(Math.max(dt, 0), 4096) * (leftBound() - 200 - posX) >> 12;
            }
            spin -= dt * 200 >> 12;
            if (spin < -1000) {
                active = false;
            }
        }
    }

    final void setTrack(int lap, int trackPos, int posY, int distZ) {
        // posX 200 is a default that spawn code usually overwrites. The move by distZ happens
        // before the previous position is saved, so the first sweep starts at the new place.
        posX = 200;
        prevPosX = posX;
        this.lap = lap;
        this.trackPos = trackPos;
        this.posY = posY;
        moveBy(distZ);
        prevLap = this.lap;
        prevPosY = this.posY;
        prevTrackPos = this.trackPos;
        altitude = 0;
        verticalSpeed = 0;
        spin = 0;
        variant = 0;
        speed = 0;
        accelStep = 0;
        forwardStep = 0;
        mode = 1;
        // mode 1 and targetSpeed speeds[1]; state -1 matches no AI case until the owner sets one.
        targetSpeed = speeds[mode];
        attached = false;
        animTimer = 0;
        crashed = false;
        sideSpeed = 0;
        lane = 0;
        prevLane = lane;
        if (kind == 0) {
            bobOffset = 0;
            bobTimer = 1228;
            level = 2;
        }
        state = -1;
        contact = 0;
    }

    final void releaseBuffers() {
        // After this, any method reading speeds or shape fails, so the object can no longer be
        // updated or copied from.
        speeds = null;
        shape = null;
        System.gc();
    }

    /** Player update: input, boost, tilt and effects. */
    final void updateMotion(int dt) {
        prevLane = lane;
        // The signal advances by dt and is cleared when its duration passes; the looping branch is
        // never reached because setSignal always stores false.
        if (signalId >= 0 && (signalTime += dt) > signalDuration) {
            if (signalLoops) {
                signalTime -= signalDuration;
            } else {
                clearSignal();
            }
        }
        if (flashTime > 0) {
            flashTime -= dt;
        }
        if (GameScreen.raceOver) {
            sideSpeed = 0;
            countdown = 0;
            // After the race the player coasts down at 113777 per 4096 time units and stops at 0.
            speed -= dt * 113777 >> 12;
            if (speed < 0) {
                speed = 0;
            }
            targetSpeed = speed;
            move(dt, 0, false);
            tiltTicks += dt;
            if (!crashed) {
                // On a finish at speed, the lean steps out to ±2 every 819 units, with the first
                // lean after 1228. It keeps skid puffs coming while grounded. Otherwise the lean
                // is cleared and mode drops to 0.
                if (!airborne && (lap > GameScreen.lapLimit || GameScreen.gameMode != 1 && GameScreen.gameMode != 4)) {
                    mode = 1;
                    if (speed > 68266) {
                        if (lane == 0) {
                            if (tiltTicks > 1228) {
                                if (posX > 0) {
                                    lane = -1;
                                } else {
                                    lane = 1;
                                }
                                tiltTicks = 0;
                            }
                            tiltFrame = -1;
                        } else if (tiltTicks > 819) {
                            tiltTicks = 0;
                            if (lane < 0) {
                                if (lane > -2) {
                                    lane--;
                                }
                            } else if (lane > 0 && lane < 2) {
                                lane++;
                            }
                            tiltFrame = lane < 0 ? 11 : 13;
                        }
                        if (altitude == 0) {
                            addSkid(dt, 2048, 1, lane != 0 || boostTime > 2048);
                        }
                    } else {
                        clearSkids();
                        tiltFrame = -1;
                    }
                } else {
                    mode = 0;
                    tiltFrame = -1;
                    lane = 0;
                    clearSkids();
                }
            }
            GameScreen.renderFlags |= 0x10000;
            // Only downshifts after the race, as speed falls.
            while (currentGear > 1 && speed < thresholds[currentGear - 1]) {
                currentGear--;
            }
            return;
        }
        boolean grounded = altitude == 0;
        int steerIn;
        if (grounded) {
            steerIn = 0;
        } else {
            // In the air there is no steering input, and sideSpeed keeps growing by sideSpeed/16
            // per 4096 time units.
            steerIn = sideSpeed + ((sideSpeed >> 4) * dt >> 12);
        }
        byte boost1 = GameScreen.keyStates[15];
        byte boost2 = GameScreen.keyStates[11];
        byte boost3 = GameScreen.keyStates[6];
        byte boost4 = GameScreen.keyStates[3];
        // A key state of 1 counts as newly pressed and any positive value as held, across the four
        // boost keys.
        boolean boostPressed = boost1 == 1 || boost2 == 1 || boost3 == 1 || boost4 == 1;
        boolean boostHeld = boost1 > 0 || boost2 > 0 || boost3 > 0 || boost4 > 0;
        if (!crashed && mode != -1) {
            boolean steerLeft = false;
            if (GameScreen.keyStates[13] > 0 || GameScreen.keyStates[5] > 0) {
                steerLeft = true;
            }
            if (steerLeft) {
                // The steering target is ±steer. Without a steering key, keys 2 and 4 try to start
                // a skid left or right.
                steerIn = -steer;
            } else {
                boolean steerRight = false;
                if (GameScreen.keyStates[14] > 0 || GameScreen.keyStates[7] > 0) {
                    steerRight = true;
                }
                if (steerRight) {
                    steerIn = steer;
                } else if (GameScreen.keyStates[2] > 0) {
                    triggerSkid(1);
                } else if (GameScreen.keyStates[4] > 0) {
                    triggerSkid(2);
                }
            }
            // Without the brake keys (12 and 9), boost needs enough energy for one stage
            // (1024*energyRate/4096). A new press raises the stage. Holding raises stage 2 to 3
            // once countdown drops below 12288, which is 8192 units into the boost.
            if (GameScreen.keyStates[12] <= 0 && GameScreen.keyStates[9] <= 0) {
                if (boostHeld && GameScreen.energy >= 1024 * GameScreen.energyRate >> 12) {
                    if (boostPressed) {
                        if (mode < 2) {
                            setMode(2);
                        } else if (mode == 2) {
                            setMode(3);
                        }
                    } else if (boostHeld && mode == 2 && countdown < 12288) {
                        setMode(3);
                    }
                } else if (countdown <= 0) {
                    mode = 1;
                }
            } else if (mode != 0 && skidDir == 0) {
                boostTime = 3276;
                if (mode > 1) {
                    countdown = 0;
                }
                mode = 0;
                GameScreen.animTimer = 6144;
            }
        }
        // Releases the start hold in these game modes once the player is on lap 1.
        if ((GameScreen.gameMode == 3 || GameScreen.gameMode == 2 || GameScreen.gameMode == 1 || GameScreen.gameMode == 4) && mode == -1 && trackPos >= 0 && lap == 1) {
            mode = 1;
            GameScreen.trafficSpawning = false;
            GameScreen.fullRedraw = true;
        }
        // When a boost countdown ends it renews for another 20480 if boost is still held and
        // energy allows; otherwise it drops back to mode 1.
        if (countdown > 0 && (countdown -= dt) <= 0) {
            if (boostHeld && GameScreen.energy >= 1024 * GameScreen.energyRate >> 12) {
                countdown = 20480;
                GameScreen.energy -= 1024 * GameScreen.energyRate >> 12;
                GameScreen.renderFlags |= 0x80000;
            } else {
                mode = 1;
                GameScreen.animTimer = 6144;
            }
        }
        if (mode != -1) {
            // In the air speed is held, since targetSpeed equals the current speed.
            if (!grounded) {
                targetSpeed = speed;
            } else {
                targetSpeed = speeds[mode];
            }
        }
        // Touching a road bound slows the car. Boosting keeps 3/4 of its target, half off the road
        // caps it at 136533 and fully off at 56888; braking is not affected.
        if (contact != 0 && mode != 0 && grounded) {
            if (mode >= 2) {
                targetSpeed = targetSpeed * 3 >> 2;
            } else if (contact == 1) {
                targetSpeed = 136533;
            } else {
                targetSpeed = 56888;
            }
        }
        if (mode > 0 && speed == 0) {
            boostTime = 3276;
        }
        if (boostTime > 0) {
            boostTime -= dt;
            if (mode < 1 && speed < 56888) {
                boostTime = 0;
            }
        }
        move(dt, steerIn, grounded && !crashed);
        if (prevLap != lap) {
            GameScreen.renderFlags |= 8;
        }
        boolean onGround = altitude == 0;
        if (speed > 0 && onGround) {
            if (contact == 2) {
                setSignal(17, 2048, false, 10);
            } else if (contact == 1) {
                setSignal(contactSide == 1 ? 15 : 16, 2048, false, 10);
            }
        }
        // Stopped or braking uses the upright frame. A skid fixes the lean, otherwise side speed
        // chooses it.
        if (mode != 0 && speed != 0) {
            if (skidDir != 0) {
                // In game mode 2 skid time is added to bestScore.
                if (GameScreen.gameMode == 2) {
                    GameScreen.bestScore += GameScreen.deltaTime;
                }
                // The first skid frame (pending) and the last (done) use lean ±1, frames in
                // between ±2. A done skid ends here after one ±1 frame.
                if (skidDir == 1) {
                    if (!skidPending && !skidDone) {
                        lane = -2;
                    } else {
                        lane = -1;
                    }
                } else if (!skidPending && !skidDone) {
                    lane = 2;
                } else {
                    lane = 1;
                }
                if (skidPending) {
                    skidPending = false;
                }
                if (skidDone) {
                    endSkid();
                }
                GameScreen.handleEvent(4);
            } else {
                int drift = sideSpeed;
                int tilt1 = steer * 200 >> 10;
                int tilt2 = steer * 800 >> 10;
                int hold1 = steer * 150 >> 10;
                int hold2 = steer * 700 >> 10;
                // With hysteresis, the lean frame is set from sideSpeed against thresholds
                // proportional to steer. The hold limits, lower than the entry ones, keep the
                // previous frame from flickering.
                if (drift > -tilt2 && (drift > -hold2 || prevLane != -2)) {
                    if (drift < tilt2 && (drift < hold2 || prevLane != 2)) {
                        if (drift > -tilt1 && (drift > -hold1 || prevLane != -1)) {
                            if (drift < tilt1 && (drift < hold1 || prevLane != 1)) {
                                if (lane > 0) {
                                    lane--;
                                } else if (lane < 0) {
                                    lane++;
                                }
                            } else {
                                lane = 1;
                            }
                        } else {
                            lane = -1;
                        }
                    } else {
                        lane = 2;
                    }
                } else {
                    lane = -2;
                }
            }
        } else {
            lane = 0;
        }
        // landed is set by move for this frame only.
        if (landed) {
            if (crashed) {
                if (altitude == 0) {
                    setSignal(20, 6144, false, 0);
                } else {
                    setSignal(19, 2457, false, 1);
                }
            } else {
                int strength;
                // The landing shake grows with peak height up to 300. A peak of 150 gives strength
                // 2048, a duration of 819 + 819 = 1638 and an intensity of 3.
                if ((strength = (peakAltitude << 12) / 300) > 4096) {
                    strength = 4096;
                }
                GameScreen.startEffect(819 + (strength * 1638 >> 12), 0, 1, strength * 6 >> 12);
                GameScreen.handleEvent(3);
                setSignal(8, 2048, false, 10);
            }
        }
        // Sets the redraw flag 0x10000 when the speed, in steps of 2048, differs from the value
        // before this frame's ease step.
        if (speed << 1 >> 12 != speed - accelStep << 1 >> 12) {
            GameScreen.renderFlags |= 0x10000;
        }
        // The car is clamped to the road plus shoulder; reaching either limit finishes a skid.
        if (posX >= GameScreen.roadHalfWidth + GameScreen.roadShoulder) {
            posX = GameScreen.roadHalfWidth + GameScreen.roadShoulder;
            if (skidDir != 0) {
                skidDone = true;
            }
        } else if (posX <= -(GameScreen.roadHalfWidth + GameScreen.roadShoulder)) {
            posX = -(GameScreen.roadHalfWidth + GameScreen.roadShoulder);
            if (skidDir != 0) {
                skidDone = true;
            }
        }
        // Keeps currentGear within 1..thresholds.length-1 so that thresholds[currentGear-1] <
        // speed <= thresholds[currentGear].
        while (currentGear < thresholds.length - 1 && speed > thresholds[currentGear]) {
            currentGear++;
        }
        while (currentGear > 1 && speed < thresholds[currentGear - 1]) {
            currentGear--;
        }
        if (speed > 0) {
            // Above 227555 a speed event fires every 4096 time units, with type 1 above 341333.
            if (speed > 227555 && (speedCueTimer -= dt) < 0) {
                speedCueTimer += 4096;
                GameScreen.handleEvent(speed > 341333 ? 1 : 0);
            }
            int offset;
            int column;
            // The lane column under the car, using floored division for negative offsets. In a
            // lane whose bit is clear in forwardLaneMask an event fires every 4096 time units.
            // Column 0 maps to the mask's highest lane bit.
            if ((offset = posX + GameScreen.roadHalfWidth) < 0) {
                column = offset / GameScreen.laneSpacing - 1;
            } else {
                column = offset / GameScreen.laneSpacing;
            }
            if (column < GameScreen.laneCount && column >= 0 && (GameScreen.forwardLaneMask >> GameScreen.laneCount - column - 1 & 1) == 0 && (fallTime -= dt) < 0) {
                fallTime += 4096;
                GameScreen.handleEvent(2);
            }
            updateBob(dt);
        }
        if (!airborne) {
            if (onGround) {
                // Reaching lean ±2 on the ground starts the tilt frame and a skid without the
                // pending frame. Leaving ±2 ends the tilt, and a lean change from upright clears
                // the puffs.
                if (prevLane != lane || landed) {
                    if (Math.abs(lane) == 2) {
                        tiltFrame = lane < 0 ? 11 : 13;
                        tiltTicks = 0;
                        triggerSkid(lane < 0 ? 1 : 2);
                        skidPending = false;
                    } else if (Math.abs(prevLane) == 2) {
                        tiltFrame = -1;
                    }
                    if (prevLane == 0) {
                        clearSkids();
                    }
                }
            } else if (tiltFrame >= 0) {
                tiltFrame = -1;
            }
        }
        if (tiltFrame >= 0) {
            tiltTicks += dt;
        }
        // Skid puffs age every grounded frame and are emitted while leaning or early in a boost;
        // any time in the air clears them.
        if (onGround) {
            addSkid(dt, 2048, 1, lane != 0 || boostTime > 2048);
            return;
        }
        clearSkids();
    }

    private void setMode(int newMode) {
        mode = newMode;
        GameScreen.animTimer = 6144;
        if (mode == 2) {
            // Stage 2 uses a camera pullback of 250 and shake intensity 2, other stages 150 and 3.
            // Every call spends one stage of energy and restarts the 20480 countdown.
            GameScreen.boostCameraPullback = 250;
            GameScreen.startEffect(6144, 0, 1, 2);
        } else {
            GameScreen.boostCameraPullback = 150;
            GameScreen.startEffect(6144, 0, 1, 3);
        }
        countdown = 20480;
        GameScreen.energy -= (1024 * GameScreen.energyRate) >> 12;
        GameScreen.renderFlags |= 0x80000;
    }

    /** Picks a new body bob offset when its timer runs out. */
    final void updateBob(int dt) {
        // Sets a new bob offset at an interval that shortens with lean: 1228 upright, 819 at ±1
        // and 409 at ±2.
        if ((bobTimer -= dt) <= 0) {
            bobOffset = MathUtil.random(-1, 2);
            if (lane == 0) {
                bobTimer += 1228;
                return;
            }
            if (Math.abs(lane) == 1) {
                bobTimer += 819;
                return;
            }
            bobTimer += 409;
        }
    }

    private void drawBodyPart(int x, int y, int part, int overlay) {
        int anim = GameScreen.animTick & 1;
        if (speed == 0) {
            anim = 0;
        }
        // The overlay is placed on the body frame's first part. Its flip is the opposite of that
        // part's horizontal flip, and a flipped overlay is shifted by the part's width or height
        // so it still covers the same area.
        if (overlay >= 0) {
            int frame = carSprite.animFrame(part, anim);
            int flip = carSprite.getPartFlags(frame, 0) ^ 1;
            int overlayX = x + carSprite.getOffsetX(frame, 0);
            if ((flip & 1) != 0) {
                overlayX += carSprite.getPartWidth(frame, 0);
            }
            int overlayY = y + carSprite.getOffsetY(frame, 0);
            if ((flip & 2) != 0) {
                overlayY += carSprite.getPartHeight(frame, 0);
            }
            wheelSprite.draw(GameScreen.screenGraphics, overlay, anim, overlayX, overlayY, flip);
        }
        carSprite.draw(GameScreen.screenGraphics, part, anim, x, y, 0);
    }

    static void clearSkids() {
        for (int i = 0; i < 5; i++) {
            skidLife[i] = 0;
        }
        skidCooldown = 0;
        skidHead = 0;
    }

    /** Ages the skid particles and emits a new one when asked. */
    final void addSkid(int dt, int life, int spread, boolean emit) {
        for (int i = 0; i < 5; i++) {
            if (skidLife[i] > 0) {
                skidLife[i] -= dt;
            }
        }
        // Ages every puff each call but emits only when asked. A new puff is added at most every
        // 409 units and overwrites the oldest slot of the five.
        if (emit) {
            if (skidCooldown > 0) {
                skidCooldown -= dt;
            }
            if (skidCooldown <= 0) {
                skidLife[skidHead] = life;
                skidMax[skidHead] = life;
                skidCooldown = 409;
                skidX[skidHead] = screenX + MathUtil.random(-spread, spread + 1);
                skidY[skidHead] = screenY;
                skidHead = (skidHead + 1) % 5;
            }
        }
    }

    /** Draws the effects listed in the cue table; each entry is x, y and a flag byte. */
    private void drawDecals(int mask, int offsetY) {
        byte[] cue;
        if (variant == 0) {
            cue = cues[lane + 2];
        } else {
            cue = cues[5];
        }
        if (cue == null) {
            return;
        }
        int length = cue.length;
        int i = 0;
        // The cue length must be a multiple of three; the 0x80 bit in the flag byte mirrors that
        // entry's sprite.
        while (i < length) {
            byte dx = cue[i++];
            int dy = cue[i++] + offsetY;
            byte bits;
            boolean mirrored = ((bits = cue[i++]) & 0x80) != 0;
            int shown;
            if (((shown = bits & mask) & 8) != 0) {
                for (int p = 0; p < 5; p++) {
                    if (skidLife[p] > 0) {
                        // age runs from 0 to 4096 over a puff's life. Its scale grows from 2048 to
                        // 5120 and it sinks 30 pixels.
                        int age = (skidMax[p] - skidLife[p] << 12) / skidMax[p];
                        GameScreen.drawScaledSprite(6, 2048 + (age * 3072 >> 12), skidX[p] + dx, skidY[p] + dy + (age * 30 >> 12), 0);
                    }
                }
            }
            if ((shown & 2) != 0) {
                int flame = 0;
                if (mode == 3) {
                    flame++;
                }
                glowSprite.draw(GameScreen.screenGraphics, flame, GameScreen.animTick & 1, screenX + dx, screenY + dy, mirrored ? 1 : 0);
            }
            if ((shown & 0x10) != 0) {
                // Four parallel lines, 50 pixels long, slanted by 17/16 of the entry's dx.
                int slant = dx * 17 >> 4;
                GameScreen.screenGraphics.setColor(GameScreen.colorFocus);
                int lineX = screenX + dx;
                int lineY = screenY + dy;
                for (int w = -2; w < 2; w++) {
                    GameScreen.screenGraphics.drawLine(lineX + w, lineY, lineX + w + slant, lineY + 50);
                }
            }
            if ((shown & 0x20) != 0) {
                signSprite.draw(GameScreen.screenGraphics, 21, GameScreen.animTick & 1, screenX + dx, screenY + dy, mirrored ? 1 : 0);
            }
        }
    }

    /** Moves a traffic car, or spawns one when the spawn timer runs out. */
    final void updateTraffic(int dt) {
        if (active) {
            prevPosX = posX;
            prevTrackPos = trackPos;
            prevPosY = posY;
            prevLap = lap;
            // A stop cell five cells ahead, or being knocked, switches the car from lane-keeping
            // to pulling over.
            if ((GameScreen.frameCodes[(trackPos + 5) % GameScreen.pathLength] & 0xf000) == 32768) {
                state = 2;
            }
            if (attached) {
                state = 1;
            } else {
                if (speed != targetSpeed) {
                    // Speed eases toward targetSpeed by 34133 per 4096 time units without
                    // overshoot.
                    int step = dt * 34133 >> 12;
                    if (speed < targetSpeed) {
                        speed += step;
                        if (speed > targetSpeed) {
                            speed = targetSpeed;
                        }
                    } else {
                        speed -= step;
                        if (speed < targetSpeed) {
                            speed = targetSpeed;
                        }
                    }
                }
                int target;
                if (state != 0) {
                    int side = GameScreen.buffer[trackPos] & 3;
                    int goal;
                    // Pulls over away from the player's side. Where that side has a wall it stops
                    // 50 inside the edge; otherwise it drives 200 past the edge.
                    if (GameScreen.player.posX - posX < 0) {
                        boolean walled = side == 3 || side == 2;
                        if (walled) {
                            goal = rightBound() - shape[6] - 50;
                        } else {
                            goal = rightBound() + 200;
                        }
                    } else {
                        boolean walled = side == 3 || side == 1;
                        if (walled) {
                            goal = leftBound() + shape[6] + 50;
                        } else {
                            goal = leftBound() - 200;
                        }
                    }
                    // targetSpeed moves toward 0 by 79644 per call regardless of dt.
                    if (targetSpeed < 0) {
                        targetSpeed += 79644;
                        if (targetSpeed > 0) {
                            targetSpeed = 0;
                        }
                    } else if (targetSpeed > 0) {
                        targetSpeed -= 79644;
                        if (targetSpeed < 0) {
                            targetSpeed = 0;
                        }
                    }
                    target = goal - posX;
                } else {
                    target = variant - posX;
                }
                // sideSpeed eases toward the target at 4*dt/4096.
                sideSpeed += Math.min(Math.max(dt << 2, 0), 4096) * (target - sideSpeed) >> 12;
            }
            posX += sideSpeed * dt >> 12;
            forwardStep = (speed * dt >> 12) / 40;
            moveBy(forwardStep);
            int dist;
            // Removed when more than 5620 behind or 15860 ahead of the player.
            if ((dist = trackDistanceTo(GameScreen.player)) < -5620 || dist > 15860) {
                active = false;
            }
            return;
        }
        // The timer restarts on every expiry, even if no lane is found and nothing spawns.
        if (GameScreen.trafficSpawning && (GameScreen.trafficSpawnTimer -= dt) <= 0) {
            GameScreen.trafficSpawnTimer = GameScreen.trafficSpawnInterval;
            // Oncoming traffic is drawn when random(0, 100) is below 20. A same-direction car
            // appears 1000 behind when the player is slow, otherwise cars appear 10240 ahead.
            boolean oncoming = MathUtil.random(0, 100) < 20;
            boolean fast = GameScreen.player.speed > GameScreen.player.speeds[1] >> 2;
            if (!GameScreen.raceOver) {
                sideSpeed = 0;
                accelStep = 0;
                forwardStep = 0;
                altitude = 0;
                attached = false;
                animTimer = 0;
                crashed = false;
                int ahead = !oncoming && !fast ? -1000 : 10240;
                followTarget(GameScreen.player, ahead);
                prevPosY = posY;
                prevTrackPos = trackPos;
                prevPosX = posX;
                prevLap = lap;
                int lanes;
                int mask;
                if (oncoming) {
                    lanes = GameScreen.laneCount - GameScreen.forwardLaneCount;
                    mask = ~GameScreen.forwardLaneMask;
                } else {
                    lanes = GameScreen.forwardLaneCount;
                    mask = GameScreen.forwardLaneMask;
                }
                int pick = MathUtil.random(1, lanes + 1);
                // Higher picks drive slower. With two lanes, pick 1 gives 147911 - 22755 = 125156
                // and pick 2 gives 102400. Oncoming cars take an eighth of that, negated.
                speed = 147911 - pick * 45511 / lanes;
                if (oncoming) {
                    speed = -(speed >> 3);
                }
                targetSpeed = speed;
                int count = GameScreen.laneCount;
                int leftClosed = GameScreen.buffer[trackPos] >> 2 & 3;
                int rightClosed = GameScreen.buffer[trackPos] >> 4 & 3;
                // the pick-th lane of the mask that is open here, else the first open one
                int found = -1;
                int remaining = pick;
                for (int col = 0; col < count; col++) {
                    if ((mask >> count - col - 1 & 1) == 1) {
                        remaining--;
                    }
                    if (remaining <= 0 && col > leftClosed - 1 && col < count - rightClosed) {
                        found = col;
                        break;
                    }
                }
                if (found < 0) {
                    for (int col = 0; col < GameScreen.laneCount; col++) {
                        if ((mask >> count - col - 1 & 1) == 1 && col > leftClosed - 1 && col < count - rightClosed) {
                            found = col;
                            break;
                        }
                    }
                }
                // No open lane means it stays inactive. variant keeps the lane X it steers back
                // to.
                if (found >= 0) {
                    posX = GameScreen.firstLaneX + GameScreen.laneSpacing * found;
                    variant = posX;
                    sideSpeed = 0;
                    state = 0;
                    active = true;
                }
            }
        }
    }

    final int trackDistanceTo(Racer ch) {
        // Positive when this object is ahead of ch.
        return trackDelta(lap, trackPos, posY, ch.lap, ch.trackPos, ch.posY);
    }

    private static int trackDelta(int lapA, int posA, int depthA, int lapB, int posB, int depthB) {
        // With pathLength 500, lap 2 cell 3 depth 100 against lap 1 cell 498 depth 900 gives (500
        // - 495)*1024 + 100 - 900 = 4320.
        return (((lapA - lapB) * GameScreen.pathLength + (posA - posB)) << 10) + depthA - depthB;
    }

    final void moveBy(int dz) {
        posY += dz;
        while (posY >= 1024) {
            // Only the player's forward cell crossings add that cell's curve offsets to
            // baseX/baseY; moving back does not subtract them.
            if (kind == 0) {
                GameScreen.baseX += GameScreen.rowOffsets[trackPos];
                GameScreen.baseY += GameScreen.colOffsets[trackPos];
            }
            posY -= 1024;
            trackPos++;
            // Crossing the end of the path starts the next lap, and the loop below steps back into
            // the previous lap.
            if (trackPos == GameScreen.pathLength) {
                lap++;
                trackPos = 0;
            }
        }
        while (posY < 0) {
            posY += 1024;
            trackPos--;
            if (trackPos < 0) {
                trackPos = GameScreen.pathLength - 1;
                lap--;
            }
        }
    }

    /** Physics update. */
    private void move(int dt, int steerIn, boolean drift) {
        prevPosX = posX;
        prevPosY = posY;
        prevTrackPos = trackPos;
        prevLap = lap;
        // A knocked object (attached) keeps its speed and sideSpeed and is only carried by them.
        if (!attached) {
            if (targetSpeed == 0) {
                accelStep = -(friction * dt >> 12);
                // A zero target decelerates by friction, except when held at the start.
                if (mode == -1) {
                    accelStep = 0;
                }
                speed += accelStep;
                if (speed < 0) {
                    speed = 0;
                }
            } else if (mode != -1) {
                int mult = gain;
                accelStep = speed;
                // Speed closes dt*gain/4096 of the gap, capped at the whole gap: gain 2048 and dt
                // 1024 close an eighth. A further dt*2000/4096 is then added.
                speed += Math.min(Math.max(dt * mult >> 12, 0), 4096) * (targetSpeed - speed) >> 12;
                accelStep = speed - accelStep;
                speed += dt * 2000 >> 12;
                // A skid ends below 102400, or when the track straightens or the curve changes
                // direction.
                if (skidDir != 0 && speed < 102400) {
                    skidDone = true;
                }
            }
            if (speed == 0) {
                sideSpeed = 0;
                if (kind == 0) {
                    lean = 0;
                }
            } else {
                if (skidDir != 0) {
                    int prev;
                    if ((prev = trackPos - 1) < 0) {
                        prev += GameScreen.pathLength;
                    }
                    int curve = GameScreen.rowOffsets[trackPos];
                    int prevCurve = GameScreen.rowOffsets[prev];
                    if (curve == 0 || ((curve ^ prevCurve) & 0x80000000) != 0) {
                        skidDone = true;
                    }
                }
                if (steerIn == 0) {
                    int decay;
                    // With no steering input, sideSpeed decays toward zero by dt*steer/shape[1] and
                    // snaps to zero rather than overshoot. shape[1] must not be zero.
                    if (Math.abs(decay = dt * steer / shape[1]) >= Math.abs(sideSpeed)) {
                        sideSpeed = 0;
                    } else if (sideSpeed < 0) {
                        sideSpeed += decay;
                    } else if (sideSpeed > 0) {
                        sideSpeed -= decay;
                    }
                } else {
                    if (skidDir != 0) {
                        steerIn >>= 4;
                    }
                    // Steering eases sideSpeed toward the input over shape[0] time units. If
                    // integer division rounds the step to zero it is forced to ±1, so sideSpeed
                    // keeps moving at a low dt.
                    int change = dt * (steerIn - sideSpeed) / shape[0];
                    if (sideSpeed != steerIn && change == 0) {
                        change = steerIn > sideSpeed ? 1 : -1;
                    }
                    if (altitude != 0) {
                        change <<= 1;
                    }
                    sideSpeed += change;
                }
            }
        }
        int current = speed;
        if (kind == 0) {
            if (current > 261688) {
                // Above 261688 only half the excess counts: at speed 300000 the excess is 38312
                // and overspeedCut is 38312 - 19156 = 19156, giving an effective speed of 280844.
                // Only the player writes this static value, but every object subtracts it below.
                overspeedCut = current - 261688 - (current - 261688 >> 1);
            } else {
                overspeedCut = 0;
            }
        }
        int effective = current - overspeedCut;
        if (drift && skidDir == 0) {
            // On the ground, curves push the car outward in proportion to effective speed, and the
            // push is kept in lean. Effective speed 91022 on a cell with rowOffsets 91 gives pull
            // 1100.
            int curve = (GameScreen.rowOffsets[trackPos] << 12) / 91;
            int pull = ((effective << 12) / 91022 * 1100 >> 12) * curve >> 12;
            posX += pull * dt >> 12;
            lean = pull;
        }
        if (altitude == 0) {
            posX += sideSpeed * dt >> 12;
        } else {
            // In the air, lateral movement uses half the side speed.
            posX += (sideSpeed >> 1) * dt >> 12;
        }
        // Forward motion per frame is speed*dt/4096/40 units of depth; forwardStep holds this
        // forward step, which the collision code compares.
        forwardStep = (effective * dt >> 12) / 40;
        int slopeBefore = GameScreen.colOffsets[trackPos];
        moveBy(forwardStep);
        spin = GameScreen.colOffsets[trackPos];
        landed = false;
        if (altitude == 0) {
            // A drop of more than 22 in slope between the two cells launches the car off the
            // crest, with lift from the forward step and height set at once.
            if (slopeBefore - spin > 22) {
                verticalSpeed = MathUtil.sinTable[512 - slopeBefore & 0x7ff] * forwardStep / dt;
                altitude = (verticalSpeed >> 12) * dt >> 12;
                altitude -= MathUtil.sinTable[512 - spin & 0x7ff] * posY >> 12;
                peakAltitude = altitude;
            }
        } else {
            // In the air height follows vertical speed, minus the track slope under the car, and
            // gravity removes dt*2200 from vertical speed.
            altitude += (verticalSpeed >> 12) * dt >> 12;
            altitude -= MathUtil.sinTable[512 - spin & 0x7ff] * forwardStep >> 12;
            if (altitude > peakAltitude) {
                peakAltitude = altitude;
            }
            verticalSpeed -= dt * 2200;
            // On landing, landed is set for this frame. A fast landing, faster than -4915200,
            // rebounds: a quarter of the speed for a moving wreck, a third on a flat cell.
            // Anything else stops the fall.
            if (altitude <= 0) {
                landed = true;
                if (crashed && speed > 0 && verticalSpeed < -4915200) {
                    verticalSpeed = -verticalSpeed / 4;
                    altitude = 1;
                } else if (verticalSpeed < -4915200 && spin == 0) {
                    verticalSpeed = -(verticalSpeed / 3);
                    altitude = 1;
                } else {
                    verticalSpeed = 0;
                    altitude = 0;
                }
            }
        }
        contact = 0;
        // Edge test at the current lean: one edge past a bound sets contact 1, both edges past it
        // set 2. A later right-side check overrides the left one.
        int left = posX - shape[6 + lane];
        int right = posX + shape[6 - lane];
        int minX = leftBound();
        if (left < minX) {
            contactSide = 1;
            if (right < minX) {
                contact = 2;
            } else {
                contact = 1;
            }
        }
        int maxX = rightBound();
        if (right > maxX) {
            contactSide = 2;
            if (left > maxX) {
                contact = 2;
            } else {
                contact = 1;
            }
        }
    }

    private int leftBound() {
        // Bits 2-3 of the cell's buffer entry count lanes closed on the left. With roadHalfWidth
        // 1000 and laneSpacing 500, one closed lane moves the bound to -500.
        int closed = GameScreen.buffer[trackPos] >> 2 & 3;
        return -GameScreen.roadHalfWidth + closed * GameScreen.laneSpacing;
    }

    private int rightBound() {
        int closed = GameScreen.buffer[trackPos] >> 4 & 3;
        return GameScreen.roadHalfWidth - closed * GameScreen.laneSpacing;
    }

    /** Ends a skid. */
    void endSkid() {
        skidDir = 0;
        skidPending = false;
        skidDone = false;
    }

    /** Starts a skid in the given direction when allowed. */
    private void triggerSkid(int dir) {
        // Needs speed of at least 102400, not knocked, drifting allowed, grounded and no skid
        // already. Direction 2 is refused on curves with positive rowOffsets and direction 1 on
        // negative ones.
        if (speed >= 102400 && !attached && GameScreen.drifting && altitude <= 0 && skidDir == 0) {
            if (GameScreen.rowOffsets[trackPos] > 0 && dir == 2 || GameScreen.rowOffsets[trackPos] < 0 && dir == 1) {
                return;
            }
            skidDir = dir;
            skidPending = true;
            skidDone = false;
            sideSpeed = 0;
        }
    }

    /** Slows down after a crash and recovers when the timer ends. */
    final void updateBrake(int dt) {
        if (crashed) {
            if (animTimer > dt) {
                animTimer -= dt;
            } else {
                animTimer = 0;
            }
            if (kind == 0) {
                // A crashed player loses 3*dt/2/4096 of speed and side speed per call. Once nearly
                // stopped, level, done and the race still on, it either ends in a wreck or
                // respawns. It wrecks when a chasing pacer or a coin car that caused the crash is
                // active, outside game modes 2 and 3.
                speed += Math.min(Math.max(dt * 3 >> 1, 0), 4096) * (0 - speed) >> 12;
                sideSpeed += Math.min(Math.max(dt * 3 >> 1, 0), 4096) * (0 - sideSpeed) >> 12;
                if (speed < 11377 && Math.abs(sideSpeed) < 50 && altitude == 0 && animTimer == 0 && !GameScreen.raceOver) {
                    if (GameScreen.gameMode != 2 && GameScreen.gameMode != 3 && (GameScreen.pacer.active && !GameScreen.pacer.crashed || GameScreen.coinCar.active && GameScreen.coinCar.state == 1)) {
                        GameScreen.startWreck();
                        return;
                    }
                    GameScreen.respawnTimer = 819;
                    GameScreen.pushState(51, 47);
                }
            } else if (!GameScreen.raceOver) {
                int cap;
                // Other wrecks are capped at 28/32 of the player's speed minus 5688, so they fall
                // back. At player speed 200000 the cap is 169312.
                if ((cap = (GameScreen.player.speed * 28 >> 5) - 5688) < speed) {
                    speed = cap;
                }
                if (speed <= 0) {
                    speed = 0;
                    sideSpeed = 0;
                }
                // Once more than a cell behind the player, a rival returns at a lower level and
                // the pacer is removed.
                if (trackDistanceTo(GameScreen.player) < -1024) {
                    attached = false;
                    crashed = false;
                    if (kind == 1) {
                        switchLane(true, true);
                        return;
                    }
                    if (kind == 3) {
                        despawnPacer();
                    }
                }
            }
        } else if (animTimer > 0) {
            // Knock and bump actions end after their 1638 units; other cars then return upright.
            animTimer -= dt;
            if (animTimer <= 0) {
                attached = false;
                if (kind != 0) {
                    lane = 0;
                }
            }
        }
    }
}
