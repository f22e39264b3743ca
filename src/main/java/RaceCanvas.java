/*
 * Renders one frame of a pseudo-3D race view through the shared static Graphics in gfx. drawTrack
 * first projects the ten track segments ahead of the camera into per-row screen position, width
 * and scale arrays. It then draws road, walls and cliffs front to back, shrinking a per-row clip
 * rectangle as it goes, and fills the sky and two wrapping background layers into whatever area is
 * left. Finally it walks the rows back to front for tunnels, decorations, barriers, scenery and
 * actor sprites, and overlays weather, splashes, speed lines and streaks. All inputs are static
 * fields (track arrays, images, colors, actors, camera values) that must be filled before
 * drawTrack runs.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Keeps the track, camera, palette, actor and particle state in static fields that drawTrack reads
 * and partly rewrites each frame; the non-private ones are reachable from other classes in the
 * package.
 */
public final class RaceCanvas extends GameCanvas implements Runnable
{
    /**
     * Indexed by track number; drawTrack reads only column 0, where the value 3 forces weather
     * mode 1 at intensity 4.
     */
    private static int[][] trackInfo;
    static final int[][] CONSTANTS;
    /**
     * Target of every draw call in drawTrack; must be set before a frame is drawn.
     */
    static Graphics gfx;
    /**
     * Byte 1 supplies the track index whenever useOverrideTrack is false.
     */
    static byte[] gameState;
    /**
     * The values 2 and 3 stop the four opponents from being drawn.
     */
    static int gameMode;
    static boolean running;
    private static boolean useOverrideTrack;
    private static int overrideTrack;
    /**
     * Projection scale is (focalLength << 12) / depth, so a point at depth equal to focalLength
     * gets scale 4096, which is 1:1 in the 4.12 fixed point used throughout.
     */
    static int focalLength;
    /**
     * Negated to give the starting vertical offset of row 0 before lift and cameraElevation are
     * subtracted.
     */
    private static int cameraHeight;
    static int sceneryScale;
    /**
     * Starting heading of row 0; each later row adds the curve of the segment it reaches.
     */
    private static int cameraHeading;
    /**
     * Subtracted from every segment pitch, so pitches are taken relative to the camera.
     */
    private static int cameraPitch;
    /**
     * Track segment under the camera; row 0 of every per-row array starts here.
     */
    private static int cameraSegment;
    /**
     * Negated to give the starting depth of row 0.
     */
    static int cameraDepth;
    private static int cameraX;
    static int viewX;
    private static int cameraElevation;
    static int viewY;
    /**
     * Screen row at which a point at height 0 projects; positive heights move up from it.
     */
    static int horizonY;
    /**
     * Drawn in two pieces with a wrap at farScroll, so the layer is expected to be 240 pixels
     * wide.
     */
    private static Image farBackground;
    private static Image nearBackground;
    /**
     * Horizontal wrap point in pixels for the far layer: columns 0 to 239 - farScroll land at x
     * farScroll and the rest at x 0.
     */
    private static int farScroll;
    private static int farBackgroundY;
    private static int nearScroll;
    private static int nearBackgroundY;
    private static int speedLineOffset;
    private static int skyColor;
    private static int backgroundGapColor;
    private static int horizonColor;
    private static int fogColor;
    /**
     * Depth at which fog begins; the fog factor grows linearly from 0 here to 256 at depth 10240.
     */
    private static int fogStart;
    /**
     * Indexed by segment parity, then by (rowWidth - 22) >> 2, so each image serves a 4-pixel band
     * of road widths starting at 22.
     */
    private static Image[][] roadImages;
    private static int groundColorEven;
    private static int groundColorOdd;
    /**
     * Half the road width in world units; doubled to give the full width that is projected.
     */
    static int roadHalfWidth;
    private static int speedLineColorA;
    private static int speedLineColorB;
    private static int bottomColor;
    /**
     * Total lanes; the lane counts cut from either side are taken out of this.
     */
    static byte laneCount;
    /**
     * Width of one lane in each road image, indexed like the second level of roadImages.
     */
    private static short[] laneWidths;
    static int weatherOffsetX;
    static int segmentCount;
    /**
     * Heading change added when the projection enters a segment, so a curve bends every following
     * row.
     */
    static int[] segmentCurves;
    static int[] segmentPitches;
    /**
     * Bits 2-3 give lanes cut from the left of the drawn road and bits 4-5 lanes cut from the
     * right.
     */
    static byte[] segmentLaneFlags;
    private static byte[] decorationPartCounts;
    /**
     * Per decoration, a list of parts whose first element selects the kind: 0 sets a packed color,
     * 1 a rectangle, 2 a triangle, 3 a line.
     */
    private static short[][][] decorationParts;
    private static int[] wallWidths;
    /**
     * Indexed by wall number, then by segment parity.
     */
    private static int[][] wallColors;
    /**
     * Bit 0 puts a wall on the left side and bit 1 on the right.
     */
    private static byte[] wallSides;
    static int[] sceneryHeights;
    static byte[] sceneryTypes;
    static short[] sceneryOffsets;
    /**
     * Top nibble picks the object kind (0x1000 scenery, 0x2000 barrier, 0x3000 decoration), bit
     * 0x800 mirrors it to the other side and the low 11 bits index its table.
     */
    static short[] segmentObjects;
    /**
     * Top two bits pick the roadside style (0x40 wall, 0x80 cliff, 0xc0 tunnel); 0x20 ends a wall
     * or cliff run, 0x10 marks a tunnel entrance, the low nibble is the wall index and bits 0 and
     * 1 select cliff sides.
     */
    static byte[] segmentFlags;
    /**
     * Track segment shown in each projected row, wrapping past segmentCount.
     */
    private static int[] visibleSegment;
    /**
     * Per-row camera-space start point and unit direction (4.12) of each visible segment; index 10
     * holds the far end of the last row.
     */
    static int[] segmentX;
    static int[] segmentY;
    static int[] segmentZ;
    static int[] segmentDirX;
    static int[] segmentDirY;
    static int[] segmentDirZ;
    /**
     * Per-row 4.12 projection scale; 0 marks a row that lies in front of the near plane.
     */
    private static int[] segmentScale;
    /**
     * Per-row clip saved during the front-to-back pass and reapplied in the back-to-front pass, so
     * nearer cliffs and walls hide farther objects.
     */
    private static int[] clipBottom;
    private static int[] clipLeft;
    private static int[] clipWidth;
    /**
     * drawTrack zeroes these counts during projection and later draws the first count entries of
     * each row.
     */
    private static short[] overlayCounts;
    private static Actor[][] overlays;
    private static short[] spriteCounts;
    private static Actor[][] sprites;
    /**
     * Highest screen row covered so far by road or ground; starts at 369 and moves up as rows are
     * drawn, limiting where the backgrounds go.
     */
    private static int groundTop;
    /**
     * Projected left edge, top and width of each row's start; a width of 0 means the row is not
     * visible.
     */
    static int[] segmentScreenX;
    private static int[] segmentScreenY;
    static int[] segmentScreenWidth;
    private static int barrierOffset;
    private static int barrierShade;
    private static int barrierDarkShade;
    private static int barrierLightShade;
    private static int[] barrierColors;
    private static short[] barrierWidths;
    private static short[] barrierHeights;
    private static int tunnelWallColorEven;
    private static int tunnelCeilingColorEven;
    private static int tunnelWallColorOdd;
    private static int tunnelCeilingColorOdd;
    private static int tunnelEntranceColor;
    private static int tunnelEntranceWidth;
    private static int tunnelEntranceHeight;
    private static int tunnelHeight;
    private static int cliffColorEven;
    private static int cliffColorOdd;
    static Actor player;
    static Actor opponent1;
    static Actor opponent2;
    static Actor overlayActor;
    static Actor opponent3;
    static Actor opponent4;
    static Actor[] trafficCars;
    static boolean minimalView;
    static int lapCount;
    /**
     * Each entry holds an angle into the sine table and a length bias for one of the five speed
     * lines.
     */
    private static int[][] speedLines;
    private static int speedLineShift;
    static int frameCounter;
    private static int shakeX;
    private static int shakeY;
    /**
     * Triples per streak: x offset, y offset and the distance of the end point above row 369.
     */
    private static int[] streakPoints;
    /**
     * Eight frames, each listing indexes into streakPoints.
     */
    private static int[][] streakFrames;
    /**
     * Triples of weather level, lap and segment; the level between two consecutive keys is
     * interpolated by race position.
     */
    private static int[] weatherKeys;
    private static int weatherKeyCount;
    private static int weatherLevel;
    private static int[] snowColors;
    private static int[] rainColors;
    /**
     * Particle positions; in rain mode they are screen pixels, in snow mode world offsets
     * projected per band.
     */
    private static int[] particleX;
    private static int[] particleY;
    private static byte[] particleColor;
    private static byte[] particleSpeedX;
    private static byte[] particleSpeedY;
    private static int currentSegment;
    private static int lastSegment;
    /**
     * Cycles 0 to 9 and rotates which block of particle slots each snow band uses.
     */
    private static int particlePhase;
    private static int weatherMode;
    private static int weatherIntensity;
    private static int particleCount;
    private static int[] splashOffsetX;
    private static int[] splashDistance;
    private static short[] splashRow;
    private static short[] splashFrame;
    private static int splashCount;

    /**
     * Projects the visible segments, then draws the full scene into gfx; the order of the phases
     * matters because each one reads the clip, groundTop and projection arrays written by the one
     * before.
     */
    private static void drawTrack() {
        int endX = 0;
        int endDepth = 0;
        int endZ = 0;
        int segment = cameraSegment;
        int heading = cameraHeading;
        int pitch = segmentPitches[segment] - cameraPitch;
        int x = -cameraX;
        int depth = -cameraDepth;
        int baseZ = -cameraHeight;
        // Lift is the player's elevation scaled by the cosine of its segment's relative pitch
        // (index 512 - angle reads the quarter-turn complement in the 2048-step table).
        int lift = player.elevation * MathUtil.sinTable[512 - (segmentPitches[player.segment] - cameraPitch) & 0x7ff] >> 12;
        if (player.segment != cameraSegment) {
            // When the player is on a different segment, a fixed 1024 units scaled by the cosine
            // of the camera segment's pitch is added (sine << 10 >> 12 is sine / 4).
            lift += MathUtil.sinTable[512 - (segmentPitches[cameraSegment] - cameraPitch) & 0x7ff] << 10 >> 12;
        }
        // The starting height drops by the lift and by cameraElevation, so the road is drawn lower
        // when the viewpoint rises.
        int z = baseZ - (lift + cameraElevation);
        int roadWidth = roadHalfWidth << 1;
        int dirY = 0;
        int index;
        // Project the ten visible track segments into screen space.
        for (index = 0; index < 10; index++) {
            overlayCounts[index] = 0;
            spriteCounts[index] = 0;
            // The direction vector is cos of heading across, sin(heading) times sin(pitch) into
            // depth and cos of pitch up, each in 4.12; advancing by a quarter of it gives each
            // segment a length of up to 1024 units.
            int dirX = -MathUtil.sinTable[512 - heading & 0x7ff];
            dirY = MathUtil.sinTable[heading & 0x7ff] * MathUtil.sinTable[pitch & 0x7ff] >> 12;
            short dirZ = MathUtil.sinTable[512 - pitch & 0x7ff];
            visibleSegment[index] = segment;
            segmentX[index] = x;
            segmentY[index] = depth;
            segmentZ[index] = z;
            segmentDirX[index] = dirX;
            segmentDirY[index] = dirY;
            segmentDirZ[index] = dirZ;
            int startX = x - roadHalfWidth;
            int startDepth = depth;
            int startZ = z;
            x += dirX >> 2;
            depth += dirY >> 2;
            z += dirZ >> 2;
            endX = x - roadHalfWidth;
            endDepth = depth;
            endZ = z;
            segmentScreenWidth[index] = 0;
            segmentScale[index] = 0;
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
                // For example, focalLength 250 at depth 1000 gives scale 1024, so world sizes
                // shrink to a quarter.
                int scale = (focalLength << 12) / startDepth;
                int top = horizonY - (startZ * scale >> 12);
                int left = 120 + (startX * scale >> 12);
                int width;
                // Widths are clamped to 22..518, the range the road images cover; a clamp on the
                // narrow side keeps the strip centered, for example width 10 shifts left by -6 and
                // becomes 22.
                if ((width = roadWidth * scale >> 12) < 22) {
                    left += width - 22 >> 1;
                    width = 22;
                } else if (width > 518) {
                    int excess = width - 518;
                    // On the wide side half the excess recenters the strip and the rest shifts by
                    // cameraX relative to the full road width; for example, an excess of 82 with
                    // cameraX at half of 2*roadHalfWidth adds 41 + 41.
                    left += (excess >> 1) + excess * cameraX / (roadHalfWidth << 1);
                    width = 518;
                }
                segmentScreenX[index] = left;
                segmentScreenY[index] = top;
                segmentScreenWidth[index] = width;
                segmentScale[index] = scale;
            }
            segment++;
            if (segment >= segmentCount) {
                segment = 0;
            }
            // The curve and pitch of the segment just entered apply to the next row, so every bend
            // carries into all rows beyond it.
            heading += segmentCurves[segment];
            pitch = segmentPitches[segment] - cameraPitch;
        }
        // Index 10 holds the far end of the tenth segment, so the per-row arrays need at least
        // eleven entries; it is projected only if it lies past the near plane and the last dirY is
        // positive.
        segmentScreenWidth[index] = 0;
        segmentScale[index] = 0;
        if (endDepth >= 500 && dirY > 0) {
            int scale = (focalLength << 12) / endDepth;
            int top = horizonY - (endZ * scale >> 12);
            int left = 120 + (endX * scale >> 12);
            int width = roadWidth * scale >> 12;
            segmentX[index] = x;
            segmentY[index] = depth;
            segmentZ[index] = z;
            // Only the narrow clamp is needed here, because the far end is at least as deep as the
            // near plane and so tends to be narrow.
            if (width < 22) {
                left += width - 22 >> 1;
                width = 22;
            }
            segmentScreenX[index] = left;
            segmentScreenY[index] = top;
            segmentScreenWidth[index] = width;
            segmentScale[index] = scale;
        }
        resetClip();
        int prevLeftLanes = 0;
        int prevRightLanes = 0;
        int wallLeftX = 0;
        int wallRightX = 0;
        int continued = 0;
        int leftEdge = 0;
        int rightEdge = 0;
        int drawSegment = cameraSegment;
        // 369 and 60 bound the play area vertically; everything drawn below is kept inside these
        // rows.
        groundTop = 369;
        int bottom = 369;
        // Subtracting shakeX moves the whole frame sideways for screen shake.
        int clipX = 0 - shakeX;
        int clipW = 240;
        int clipRight = clipX + 240;
        gfx.setColor(16711680);
        resetClip();
        // Draw road, walls and cliffs front to back, narrowing the clip area as we go.
        for (int row = 0; row < 10; row++) {
            int leftDone = 0;
            int rightDone = 0;
            // A row needs both its own and the next row's projection, because it is drawn as the
            // trapezoid between them.
            if (segmentScreenWidth[row] != 0 && segmentScreenWidth[row + 1] != 0) {
                clipBottom[row] = bottom;
                clipLeft[row] = clipX;
                clipWidth[row] = clipW;
                int nearX = segmentScreenX[row];
                int nearY = segmentScreenY[row];
                int nearW = segmentScreenWidth[row];
                int farX = segmentScreenX[row + 1];
                int farY = segmentScreenY[row + 1];
                int farW = segmentScreenWidth[row + 1];
                int leftLanes = segmentLaneFlags[drawSegment] >> 2 & 3;
                int rightLanes = segmentLaneFlags[drawSegment] >> 4 & 3;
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
                byte flags = segmentFlags[drawSegment];
                // Rows wholly above row 60 or whose far edge is below 369 are left undrawn but
                // still advance drawSegment.
                if (nearY >= 60 && farY <= 369) {
                    int segDepth;
                    int fog;
                    if ((segDepth = segmentY[row]) > fogStart) {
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
                        int cliffColor = (drawSegment & 1) == 0 ? cliffColorEven : cliffColorOdd;
                        int color = blendColor(fogColor, cliffColor, fog);
                        gfx.setColor(color);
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
                                    clipWidth[row] += clipLeft[row] - to;
                                    clipLeft[row] = to;
                                }
                            }
                            if (to > clipRight) {
                                to = clipRight;
                            }
                            if (to > clipX) {
                                // On the first row of a run, and always on row 0, the fill starts
                                // at the screen's left edge so no gap is left outside the road.
                                if (continued == 0 || row == 0) {
                                    from = 0 - shakeX;
                                }
                                if (from < clipX) {
                                    from = clipX;
                                }
                                gfx.fillRect(from, 60, to - from, fillBottom - 60);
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
                                    clipWidth[row] = from - clipLeft[row];
                                }
                            }
                            if (from < clipX) {
                                from = clipX;
                            }
                            if (from < clipRight) {
                                if (continued == 0 || row == 0) {
                                    to = 240 - shakeX;
                                }
                                if (to > clipRight) {
                                    to = clipRight;
                                }
                                gfx.fillRect(from, 60, to - from, fillBottom - 60);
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
                            int groundBase = (drawSegment & 1) == 0 ? groundColorEven : groundColorOdd;
                            int groundFill = blendColor(horizonColor, groundBase, fog);
                            if ((flags & 0xc0) == 64) {
                                int wall = flags & 0xf;
                                int wallBase = wallColors[wall][drawSegment & 1];
                                int wallColor = blendColor(fogColor, wallBase, fog);
                                int wallWidth = wallWidths[wall];
                                int farScale = segmentScale[row + 1];
                                // On the first row of a wall run the wall's near x positions come
                                // from the road edges offset by the wall width at this row's
                                // scale; later rows continue from the previous far positions.
                                if (continued == 0) {
                                    leftEdge = 0;
                                    rightEdge = 0;
                                    byte sides = wallSides[wall];
                                    int nearWall = wallWidth * segmentScale[row] >> 12;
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
                                            gfx.setColor(fillColor);
                                            gfx.fillRect(cornerX, topY, max - cornerX, bottomY - topY);
                                        }
                                        gfx.setColor(sideColor);
                                        if (innerX > edge) {
                                            gfx.fillTriangle(x0, y0, x1, topY, cornerX, cornerY);
                                        }
                                        if (cornerX > edge) {
                                            gfx.fillRect(edge, topY, cornerX - edge, bottomY - topY);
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
                                            gfx.setColor(fillColor);
                                            if (min < minLeft) {
                                                min = minLeft;
                                            }
                                            gfx.fillRect(min, topY, cornerX - min, bottomY - topY);
                                        }
                                        gfx.setColor(sideColor);
                                        if (innerX < edge) {
                                            gfx.fillTriangle(x0, y0, x1, topY, cornerX, cornerY);
                                        }
                                        if (cornerX < edge) {
                                            gfx.fillRect(cornerX, topY, edge - cornerX, bottomY - topY);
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
                                    gfx.setColor(groundFill);
                                    gfx.fillRect(clipX, farY, min - clipX, nearY - farY);
                                }
                            }
                            if (rightDone == 0) {
                                int roadEdge;
                                int max = Math.max(roadEdge = Math.min(nearRoadX + nearRoadW, farRoadX + farRoadW) - 2, clipX);
                                if (clipRight > max) {
                                    gfx.setColor(groundFill);
                                    gfx.fillRect(max, farY, clipRight - max, nearY - farY);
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
                                Image[] images = roadImages[drawSegment & 1];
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
                                    int srcX = laneWidths[imageIndex] * leftLanes;
                                    int destX = drawX + srcX;
                                    int drawWidth = width - (srcX + laneWidths[imageIndex] * rightLanes);
                                    int overLeft;
                                    // Trims the strip to the row's saved clip on both sides,
                                    // moving srcX by the amount cut on the left.
                                    if ((overLeft = destX - clipLeft[row]) < 0) {
                                        drawWidth += overLeft;
                                        srcX -= overLeft;
                                        destX = clipLeft[row];
                                    }
                                    int overRight;
                                    if ((overRight = clipLeft[row] + clipWidth[row] - (destX + drawWidth)) < 0) {
                                        drawWidth += overRight;
                                    }
                                    if (drawWidth > 0) {
                                        // Draws a one-pixel-high strip; anchor 20 is Graphics.TOP
                                        // | Graphics.LEFT.
                                        gfx.drawRegion(images[imageIndex], srcX, 0, drawWidth, 1, 0, destX, line, 20);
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
                if (drawSegment >= segmentCount) {
                    drawSegment = 0;
                }
                // Flag 0x20 ends the current wall or cliff run after this row.
                if ((flags & 0x20) != 0) {
                    continued = 0;
                }
            } else {
                drawSegment++;
                if (drawSegment >= segmentCount) {
                    drawSegment = 0;
                }
            }
        }
        // Index 10 keeps the clip left after all rows, which bounds the sky and background fills.
        clipLeft[10] = clipX;
        clipWidth[10] = clipW;
        resetClip();
        int height = nearBackground.getHeight();
        int nearBottom;
        // The near background layer is cut short where it would cover road already drawn.
        if ((nearBottom = nearBackgroundY + height) > groundTop) {
            height = groundTop - nearBackgroundY;
            nearBottom = groundTop;
        }
        int layer = 1;
        // The particle phase advances once each time the camera enters a new segment, cycling 0 to
        // 9.
        if ((currentSegment = cameraSegment) != lastSegment) {
            particlePhase = ++particlePhase % 10;
            lastSegment = currentSegment;
            updateParticleRow(9);
        }
        weatherMode = 0;
        int track = useOverrideTrack ? overrideTrack : (int) gameState[1];
        if (trackInfo[track][0] == 3) {
            weatherMode = 1;
            weatherIntensity = 4;
        } else {
            // Weather levels only apply between lap 1 and lapCount; position counts segments from
            // the start of lap 0.
            if (player.lap > 0 && player.lap <= lapCount) {
                int position = player.lap * segmentCount + player.segment;
                // Interpolate the weather level between the keys around the player's position.
                for (int key = 0; key < weatherKeyCount - 1; key++) {
                    int level = weatherKeys[key * 3];
                    int lap = weatherKeys[key * 3 + 1];
                    int seg = weatherKeys[key * 3 + 2];
                    int start = lap * segmentCount + seg;
                    int nextLevel = weatherKeys[(key + 1) * 3];
                    int nextLap = weatherKeys[(key + 1) * 3 + 1];
                    int nextSeg = weatherKeys[(key + 1) * 3 + 2];
                    int end = nextLap * segmentCount + nextSeg;
                    if (position >= start && position <= end) {
                        // For example, keys (100, lap 1, seg 0) and (200, lap 1, seg 100) with
                        // segmentCount 200 and the player at lap 1 segment 50 give (250 - 200) *
                        // 100 / 100 + 100 = 150.
                        if ((weatherLevel = (position - start) * (nextLevel - level) / (end - start) + level) >= 140) {
                            MathUtil.random(0, 100);
                        }
                        // Level 155 or more gives rain at a random intensity of 1-2, rising to 3-4
                        // at level 200; below 155 there is no weather; a position past the last
                        // key leaves weatherMode at 0.
                        if (weatherLevel >= 155) {
                            weatherMode = 2;
                            if (weatherLevel >= 200) {
                                weatherIntensity = MathUtil.random(3, 4);
                                break;
                            }
                            weatherIntensity = MathUtil.random(1, 2);
                            break;
                        }
                        weatherMode = 0;
                        break;
                    }
                }
            }
            // Particle and splash counts are looked up by intensity only on this branch, so mode 1
            // keeps the counts from earlier frames.
            particleCount = WeatherConfig.particleCounts[weatherIntensity];
            splashCount = WeatherConfig.splashCounts[weatherIntensity];
        }
        // Sky and the two scrolling background layers.
        if (clipWidth[10] > 0) {
            resetClip();
            // A vertical shake would expose a strip above or below the play area, so it is filled
            // with the sky or bottom color.
            if (shakeY > 0) {
                gfx.setColor(skyColor);
                gfx.fillRect(0 - shakeX, 60 - shakeY, 240, shakeY);
            } else if (shakeY < 0) {
                gfx.setColor(bottomColor);
                gfx.fillRect(0 - shakeX, 369, 240, -shakeY);
            }
            gfx.clipRect(clipLeft[10], 60, clipWidth[10], 309);
            int farHeight = farBackground.getHeight();
            int farBottom;
            if ((farBottom = farBackgroundY + farHeight) > groundTop) {
                farHeight = groundTop - farBackgroundY;
                farBottom = groundTop;
            }
            // Sky fills from row 60 down to the far layer's top or groundTop, whichever is higher.
            if (farBackgroundY > 60) {
                gfx.setColor(skyColor);
                gfx.fillRect(0 - shakeX, 60, 240, Math.min(farBackgroundY, groundTop) - 60);
            }
            // Any gap between the far and near layers gets backgroundGapColor; otherwise the far
            // layer is cut off at the near layer's bottom.
            if (farBottom < nearBottom) {
                gfx.setColor(backgroundGapColor);
                fillArea(0 - shakeX, farBottom, 240, nearBottom - farBottom);
            } else {
                farHeight = nearBottom - farBackgroundY;
            }
            if (farHeight > 0) {
                // Each layer wraps horizontally: with farScroll 40, source columns 0-199 go to x
                // 40 and columns 200-239 go to x 0.
                gfx.drawRegion(farBackground, 0, 0, 240 - farScroll, farHeight, 0, farScroll - shakeX, farBackgroundY, 0);
                gfx.drawRegion(farBackground, 240 - farScroll, 0, farScroll, farHeight, 0, -shakeX, farBackgroundY, 0);
            }
            if (height > 0) {
                gfx.drawRegion(nearBackground, 0, 0, 240 - nearScroll, height, 0, nearScroll - shakeX, nearBackgroundY, 0);
                gfx.drawRegion(nearBackground, 240 - nearScroll, 0, nearScroll, height, 0, -shakeX, nearBackgroundY, 0);
            }
            // Between the near layer and the top of the road the horizon color is filled.
            if (nearBottom < groundTop) {
                gfx.setColor(horizonColor);
                gfx.fillRect(0 - shakeX, nearBottom, 240, groundTop - nearBottom);
            }
        }
        if (!minimalView) {
            for (int k = 0; k < trafficCars.length; k++) {
                drawActor(trafficCars[k]);
            }
        }
        // Opponents are drawn before the player, in this fixed order, and only outside game modes
        // 2 and 3.
        if (gameMode != 2 && gameMode != 3) {
            drawActor(opponent4);
        }
        if (gameMode != 2 && gameMode != 3) {
            drawActor(opponent1);
        }
        if (gameMode != 2 && gameMode != 3) {
            drawActor(opponent3);
        }
        if (gameMode != 2 && gameMode != 3) {
            drawActor(opponent2);
        }
        drawActor(player);
        int prevLeft = 0;
        int prevRight = 0;
        int prevTop = 0;
        int hasPrev = 0;
        // A fifth of ... the lateral drift of row 3 from row 0, divided by 10, bends the speed
        // lines toward curves.
        speedLineShift = (segmentX[3] - segmentX[0]) / 10;
        // Draw tunnels, roadside objects and sprites back to front.
        for (int row = 9; row >= 0; row--) {
            resetClip();
            gfx.clipRect(clipLeft[row], 60, clipWidth[row], clipBottom[row] - 60);
            int seg = visibleSegment[row];
            int segX = segmentX[row];
            int segDepth = segmentY[row];
            int segZ = segmentZ[row];
            int scale = segmentScale[row];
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
                int right = (left = segmentScreenX[row]) + segmentScreenWidth[row];
                int topY = horizonY - (bannerTop * scale >> 12);
                int bottomY = horizonY - (bannerBottom * scale >> 12);
                for (int rowIndex = 0; rowIndex < 2; rowIndex++) {
                    int shade = rowIndex & 1;
                    for (int column = 0; column < 8; column++) {
                        if (shade == 0) {
                            gfx.setColor(0);
                        } else {
                            gfx.setColor(16777215);
                        }
                        fillArea(((right - left) * column >> 3) + left, ((bottomY - topY) * rowIndex >> 1) + topY, (right - left >> 3) + 1,
                                (bottomY - topY >> 1) + 1);
                        shade = shade + 1 & 1;
                    }
                }
                gfx.setColor(0);
                gfx.drawLine(left, topY, left, segmentScreenY[row]);
                gfx.drawLine(right, topY, right, segmentScreenY[row]);
            }
            // The overlay actor is drawn only while handling row 2, so rows 0 and 1 are drawn over
            // it.
            if (overlayActor.visible && row == 2) {
                overlayActor.render();
            }
            byte flags;
            // Tunnel rows use the full screen width on row 0 and the projected road width and
            // tunnelHeight on other rows.
            if ((flags = segmentFlags[seg]) != 0 && (flags & 0xc0) == 192) {
                int left;
                int right;
                int top;
                if (row == 0) {
                    left = 0 - shakeX;
                    right = 240 - shakeX;
                    top = 60;
                } else {
                    right = (left = segmentScreenX[row]) + segmentScreenWidth[row];
                    top = horizonY - ((segZ + tunnelHeight) * scale >> 12);
                }
                // Each tunnel section joins this row to the previous, farther row: a ceiling
                // rectangle between the two tops and two triangles per side for the walls.
                if (hasPrev != 0) {
                    int wallColor;
                    int ceilingColor;
                    if ((seg & 1) == 0) {
                        wallColor = tunnelWallColorEven;
                        ceilingColor = tunnelCeilingColorEven;
                    } else {
                        wallColor = tunnelWallColorOdd;
                        ceilingColor = tunnelCeilingColorOdd;
                    }
                    if (fog > 0) {
                        wallColor = blendColor(fogColor, wallColor, fog);
                        ceilingColor = blendColor(fogColor, ceilingColor, fog);
                    }
                    int farBottom = segmentScreenY[row + 1];
                    gfx.setColor(ceilingColor);
                    fillArea(left, top, right - left, prevTop - top);
                    gfx.setColor(wallColor);
                    int rowBottom = segmentScreenY[row];
                    fillTriangle(left, top, left, rowBottom, prevLeft, prevTop);
                    fillTriangle(prevLeft, prevTop, left, rowBottom, prevLeft, farBottom);
                    fillTriangle(right, top, right, rowBottom, prevRight, prevTop);
                    fillTriangle(prevRight, prevTop, right, rowBottom, prevRight, farBottom);
                }
                prevLeft = left;
                prevRight = right;
                prevTop = top;
                hasPrev = 1;
                // An entrance frame is drawn around the opening, and hasPrev is cleared so the
                // next nearer row starts a new section instead of joining through the frame.
                if ((flags & 0x10) != 0) {
                    int sideWidth = (right - left) * tunnelEntranceWidth >> 10;
                    int rowBottom = segmentScreenY[row];
                    // The frame height is scaled from the opening; for example, an opening 100
                    // pixels tall with tunnelEntranceHeight at half of tunnelHeight puts the frame
                    // top 50 pixels above the opening's top.
                    int frameTop = top - (rowBottom - top) * tunnelEntranceHeight / tunnelHeight;
                    int entranceColor = tunnelEntranceColor;
                    if (fog > 0) {
                        entranceColor = blendColor(fogColor, entranceColor, fog);
                    }
                    gfx.setColor(entranceColor);
                    fillArea(left - sideWidth, frameTop, sideWidth, rowBottom - frameTop);
                    fillArea(right, frameTop, sideWidth, rowBottom - frameTop);
                    fillArea(left, frameTop, right - left, top - frameTop);
                    hasPrev = 0;
                }
            }
            short object;
            // Roadside objects are skipped for rows whose start is closer than the near-plane
            // depth 500.
            if ((object = segmentObjects[seg]) != 0 && segDepth > 500) {
                if ((object & 0xf000) == 12288 && row != 0 && row < 15) {
                    int mirrored = (object & 0x800) != 0 ? 1 : 0;
                    int decoration = object & 0x7ff;
                    int color = 0;
                    for (int part = 0; part < decorationPartCounts[decoration]; part++) {
                        short[] shape;
                        if ((shape = decorationParts[decoration][part])[0] == 0) {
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
                            int screenTopY = horizonY - (rectTop * scale >> 12);
                            int screenBottomY = horizonY - (rectBottom * scale >> 12);
                            gfx.setColor(color);
                            fillArea(screenLeftX, screenTopY, screenRightX - screenLeftX, screenBottomY - screenTopY);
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
                                int scaleA = segmentScale[rowA];
                                int scaleB = segmentScale[rowB];
                                int scaleC = segmentScale[rowC];
                                if (scaleA != 0 && scaleB != 0 && scaleC != 0) {
                                    int zA = (shape[2] & 0x1fff) + segmentZ[rowA];
                                    int zB = (shape[4] & 0x1fff) + segmentZ[rowB];
                                    int zC = (shape[6] & 0x1fff) + segmentZ[rowC];
                                    int xA;
                                    int xB;
                                    int xC;
                                    if (mirrored != 0) {
                                        xA = -shape[1] + segmentX[rowA];
                                        xB = -shape[3] + segmentX[rowB];
                                        xC = -shape[5] + segmentX[rowC];
                                    } else {
                                        xA = shape[1] + segmentX[rowA];
                                        xB = shape[3] + segmentX[rowB];
                                        xC = shape[5] + segmentX[rowC];
                                    }
                                    int sxA = 120 + (xA * scaleA >> 12);
                                    int sxB = 120 + (xB * scaleB >> 12);
                                    int sxC = 120 + (xC * scaleC >> 12);
                                    int syA = horizonY - (zA * scaleA >> 12);
                                    int syB = horizonY - (zB * scaleB >> 12);
                                    int syC = horizonY - (zC * scaleC >> 12);
                                    gfx.setColor(color);
                                    fillTriangle(sxA, syA, sxB, syB, sxC, syC);
                                }
                            }
                        } else if (shape[0] == 3) {
                            int rowA = row + (shape[2] >> 14);
                            int rowB = row + (shape[4] >> 14);
                            if (rowA <= 10 && rowB <= 10) {
                                int scaleA = segmentScale[rowA];
                                int scaleB = segmentScale[rowB];
                                if (scaleA != 0 && scaleB != 0) {
                                    int zA = (shape[2] & 0x1fff) + segmentZ[rowA];
                                    int zB = (shape[4] & 0x1fff) + segmentZ[rowB];
                                    int xA;
                                    int xB;
                                    if (mirrored != 0) {
                                        xA = -shape[1] + segmentX[rowA];
                                        xB = -shape[3] + segmentX[rowB];
                                    } else {
                                        xA = shape[1] + segmentX[rowA];
                                        xB = shape[3] + segmentX[rowB];
                                    }
                                    int sxA = 120 + (xA * scaleA >> 12);
                                    int sxB = 120 + (xB * scaleB >> 12);
                                    int syA = horizonY - (zA * scaleA >> 12);
                                    int syB = horizonY - (zB * scaleB >> 12);
                                    gfx.setColor(color);
                                    gfx.drawLine(sxA, syA, sxB, syB);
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
                    int innerOffset = roadHalfWidth + barrierOffset;
                    short barrierWidth = barrierWidths[barrier];
                    if (mirrored != 0) {
                        innerOffset = -innerOffset - barrierWidth;
                    }
                    int outerOffset = innerOffset + barrierWidth;
                    int nearLeft = 120 + ((segX + innerOffset) * scale >> 12);
                    int nearRight = 120 + ((segX + outerOffset) * scale >> 12);
                    int nearTop = horizonY - ((segZ + barrierHeights[barrier]) * scale >> 12);
                    int nearBase = horizonY - (segZ * scale >> 12);
                    int nextScale = segmentScale[row + 1];
                    int nextZ = segmentZ[row + 1];
                    int farTop = horizonY - ((nextZ + barrierHeights[barrier]) * nextScale >> 12);
                    int farBase = horizonY - (nextZ * nextScale >> 12);
                    // The front face is darkened by barrierShade; the side face is lightened when
                    // it extends right of the front face and darkened otherwise, and fog is
                    // applied after each shading step.
                    int frontColor = blendColor(barrierColors[barrier], 0, barrierShade);
                    if (fog != 0) {
                        frontColor = blendColor(fogColor, frontColor, fog);
                    }
                    gfx.setColor(frontColor);
                    fillArea(nearLeft, nearTop, nearRight - nearLeft, nearBase - nearTop);
                    int farRight = 120 + ((segmentX[row + 1] + outerOffset) * nextScale >> 12);
                    int farLeft = 120 + ((segmentX[row + 1] + innerOffset) * nextScale >> 12);
                    if (farRight > nearRight) {
                        int sideColor = blendColor(barrierColors[barrier], 16777215, barrierLightShade);
                        if (fog != 0) {
                            sideColor = blendColor(fogColor, sideColor, fog);
                        }
                        gfx.setColor(sideColor);
                        fillTriangle(nearRight, nearTop, farRight, farTop, nearRight, nearBase);
                        fillTriangle(farRight, farTop, nearRight, nearBase, farRight, farBase);
                    } else {
                        int sideColor = blendColor(barrierColors[barrier], 0, barrierDarkShade);
                        if (fog != 0) {
                            sideColor = blendColor(fogColor, sideColor, fog);
                        }
                        gfx.setColor(sideColor);
                        fillTriangle(farLeft, farTop, nearLeft, nearTop, farLeft, farBase);
                        fillTriangle(nearLeft, nearTop, farLeft, farBase, nearLeft, nearBase);
                    }
                }
                if ((object & 0xf000) == 4096) {
                    int mirrored = (object & 0x800) != 0 ? 1 : 0;
                    int scenery = object & 0x7ff;
                    short offset = sceneryOffsets[scenery];
                    int type = sceneryTypes[scenery] & 0xff;
                    int sceneryX = offset + segX;
                    int sceneryZ = sceneryHeights[type] + segZ;
                    // Scenery scale is (640 + sceneryScale << 12) / depth, capped at 4096; for
                    // example, sceneryScale 0 at depth 1280 gives 2048, half size.
                    drawScenery(type + 10, Math.min(4096, (640 + sceneryScale << 12) / segDepth), 120 + (sceneryX * scale >> 12), horizonY - (sceneryZ * scale >> 12),
                            mirrored != 0 ? 1 : 0);
                }
            }
            if (row <= 12) {
                // Each row's sprite bodies are drawn before its details, inside the row's clip.
                Actor[] rowSprites = sprites[row];
                short spriteCount = spriteCounts[row];
                for (int k = 0; k < spriteCount; k++) {
                    rowSprites[k].drawBody();
                }
                Actor[] rowOverlays = overlays[row];
                short overlayCount = overlayCounts[row];
                for (int k = 0; k < overlayCount; k++) {
                    rowOverlays[k].drawDetail();
                }
            }
        }
        resetClip();
        Graphics target = gfx;
        int pass = 1;
        Graphics graphics = target;
        // Weather particles.
        if (weatherMode != 0 && weatherIntensity != 0) {
            resetClip();
            if (weatherMode == 1) {
                // In snow mode, flakes are 4 pixels for bands 0-1 and shrink by one every two
                // bands, with a minimum of 1.
                int size = 5;
                for (int band = 0; band < 10; band++) {
                    if (band % 2 == 0 && --size <= 0) {
                        size = 1;
                    }
                    int bandSegment = visibleSegment[band];
                    int bandZ = segmentZ[band];
                    int bandScale = segmentScale[band];
                    int bandX = segmentScreenX[band];
                    int bandWidth = segmentScreenWidth[band];
                    byte bandFlags;
                    if (((bandFlags = segmentFlags[bandSegment]) & 0xc0) != 192) {
                        // Each band uses a block of 15 of the 135 slots, rotated by particlePhase;
                        // for example, band 2 at phase 3 starts at (5 * 15) % 135 = 75.
                        int first = (band + particlePhase) * 15 % 135;
                        for (int slot = 0; slot < 15; slot++) {
                            int particle = first + slot;
                            int px = bandX + (bandWidth >> 1) + (bandX + roadHalfWidth + weatherOffsetX + particleX[particle] * bandScale >> 12);
                            // Dead or off-screen flakes are respawned only in the first intensity
                            // * 15 / 4 slots, so intensity 4 refills all 15 and intensity 2 only
                            // 7.
                            if (particleY[particle] <= 0 || px <= 0 || px >= 240) {
                                if (slot >= weatherIntensity * 15 / 4) {
                                    continue;
                                }
                                resetParticle(particle);
                                px = bandX + (bandWidth >> 1) + (bandX + roadHalfWidth + weatherOffsetX + particleX[particle] * bandScale >> 12);
                            }
                            int py = horizonY - ((bandZ + particleY[particle] + cameraElevation) * bandScale >> 12);
                            if (weatherMode != 2 || player.speed <= 50) {
                                particleX[particle] += particleSpeedX[particle] * 5;
                            }
                            particleY[particle] -= particleSpeedY[particle] * 5;
                            // Points that land exactly on the band center or on horizonY, or off
                            // screen, are not drawn.
                            if (px != bandX + (bandWidth >> 1) && py != horizonY && px >= 0 && py >= 0 && px <= 240 && py <= 400) {
                                graphics.setColor(snowColors[particleColor[particle]]);
                                graphics.fillRect(px, py, size, size);
                            }
                        }
                    }
                }
            } else if (weatherMode == 2) {
                int firstSegment = visibleSegment[0];
                byte firstFlags;
                // Rain is skipped when the nearest row is inside a tunnel.
                if (((firstFlags = segmentFlags[firstSegment]) & 0xc0) != 192) {
                    for (int drop = 0; drop < particleCount; drop++) {
                        if (drop < particleCount && particleY[drop] > 60) {
                            graphics.setColor(rainColors[particleColor[drop]]);
                            int length = MathUtil.random(20, 25) - particleSpeedX[drop];
                            graphics.drawLine(particleX[drop], particleY[drop], particleX[drop] + particleSpeedX[drop], particleY[drop] + length);
                        }
                        particleX[drop] += particleSpeedX[drop];
                        // Each drop speeds up by 2 per frame and respawns once it leaves the sides
                        // or falls below row 369.
                        particleSpeedY[drop] += 2;
                        particleY[drop] += particleSpeedY[drop];
                        if (particleX[drop] < 0 || particleX[drop] > 240 || particleY[drop] > 369) {
                            resetParticle(drop);
                        }
                        // Only the first splashCount drops also carry a splash; it is placed along
                        // its row's direction at splashDistance and projected with focalLength.
                        if (drop < splashCount) {
                            short segRow = splashRow[drop];
                            int projectedDepth;
                            if ((projectedDepth = (segmentDirY[segRow] * splashDistance[drop] >> 12) + segmentY[segRow]) > 0) {
                                int sx = 120 + ((segmentDirX[segRow] * splashDistance[drop] >> 12) + splashOffsetX[drop] + segmentX[segRow]) * focalLength / projectedDepth;
                                int sz = (segmentDirZ[segRow] * splashDistance[drop] >> 12) + segmentZ[segRow];
                                int sy = horizonY - sz * focalLength / projectedDepth;
                                Actor.splashAnimation.draw(gfx, 2, splashFrame[drop], sx, sy, 0);
                                splashFrame[drop]++;
                                // A splash shows two frames and then respawns.
                                if (splashFrame[drop] == 2) {
                                    resetSplash(drop);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Speed lines and streaks.
        if (!minimalView && player.speedState > 1) {
            resetClip();
            int areaHeight = 307;
            int areaWidth = 238;
            int areaTop = 61;
            int areaLeft = 1;
            gfx.clipRect(1 - shakeX, 61 - shakeY, 238, 307);
            for (int k = 0; k < 5; k++) {
                int dx = MathUtil.sinTable[512 - speedLines[k][0] & 0x7ff] << 4;
                int dy = MathUtil.sinTable[speedLines[k][0] & 0x7ff] << 4;
                int length = (60 - speedLineOffset + speedLines[k][1]) / 10;
                // Lines whose angle lies between 624 and 1416 in the 2048-step table take the
                // first color.
                if (speedLines[k][0] >= 624 && speedLines[k][0] <= 1416) {
                    gfx.setColor(speedLineColorA);
                } else {
                    gfx.setColor(speedLineColorB);
                }
                gfx.drawLine(120 + (dx * 20 >> 12), 210 + speedLineOffset + (dy * 20 >> 12), 120 + speedLineShift + (dx * length >> 12),
                        210 + speedLineOffset + (dy * length >> 12));
            }
            if (player.speedState > 2) {
                // The streak frame changes every two frames and cycles through the eight frames.
                int frame = frameCounter >> 1 & 7;
                int[] points = streakFrames[frame];
                for (int k = 0; k < points.length; k++) {
                    int base = points[k] * 3;
                    int fromX = streakPoints[base] + player.x - player.steer * 15;
                    int fromY = streakPoints[base + 1] + player.y;
                    int toY = 369 - streakPoints[base + 2];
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
                    gfx.setColor(14600869);
                    gfx.drawLine(fromX, fromY, toX, toY);
                }
            }
        }
    }
}
