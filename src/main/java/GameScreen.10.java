/*
 * Drives several menu screens of a game canvas from shared static state: a shop with item purchase
 * and colour choice, an image viewer, a scrolling level list with a cheat toggle, an upgrade-cost
 * picker and an item detail view. Each screen method runs once per frame. It rebuilds a cached
 * layer between beginOffscreen and endOffscreen only on firstFrame or when a cursorChanged flag is
 * set. It then calls drawBackground and draws the live parts on top. Cursor positions live in
 * cursors, indexed from activeCursorIndex, with matching dirty flags in cursorChanged. Selections
 * that must persist go into stateBytes, flags, grid and chosenIndexes, followed by saveGame.
 * Screens are left through navigateMenu or popMenu.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
	private static int[][] itemData;
	private static int[][] itemLabels;
	private static int itemCount;
	static final int[][] levelTable;
	private static int[] cheatSequence;
	private static boolean detailOpen;
	private static int detailState;
	static Graphics graphics;
	static byte[] keyStates;
	private static int frameCounter;
	static long animTime;
	private static int currentScene;
	private static int mapId;
	private static byte modeByte;
	static boolean needsRedraw;
	private static boolean firstFrame;
	private static byte[][] imageBytes;
	private static Image previewImage;
	/**
	 * Cursor positions indexed from activeCursorIndex. The shop keeps the item at that index and
	 * its colour choice in the next slot.
	 */
	private static int[] cursors;
	private static boolean inputEnabled;
	/**
	 * Dirty flags parallel to cursors. They are set when a cursor moves and cleared once the
	 * matching cached layer has been redrawn.
	 */
	private static boolean[] cursorChanged;
	private static int activeCursorIndex;
	/**
	 * Slot 0 holds the committed shop item, 1 the viewer selection, 2 the detail column, 3 the
	 * chosen upgrade, and 4 a model index where a negative value falls back to 1.
	 */
	static byte[] stateBytes;
	static boolean running;
	private static boolean listFlag;
	private static byte[][] chosenIndexes;
	private static int[][] colorOptions;
	private static short[][] paletteRects;
	/**
	 * Index of the first level-list row shown in the scrolling window.
	 */
	private static int prevScene;
	/**
	 * Number of level-list rows shown, capped at 9.
	 */
	private static int nextScene;
	private static int cursorX;
	private static int cursorY;
	private static byte[][][] frameBytes;
	private static int[][][] frameRects;
	private static int descScroll;
	private static boolean useMetric;
	private static byte[][] frameIndices;
	private static int[][] frameOffsets;
	private static int cash;
	private static int bonusTicks;
	static int menuCode;
	static boolean optionFlag;
	static SpriteSheet[] sprites;
	static int counter;
	private static SpriteSheet[] hudSprites;
	static SpriteSheet playerSprite;
	static int scrollValue;
	static int baseY;
	static int activeLayerCount;
	static int stageValue;
	static int elapsed;
	static int[] rowOffsets;
	static int[] colOffsets;
	static byte[] byteTable;
	static short[] collisionTiles;
	static short[] frameCodes;
	static byte[] actionKinds;
	/**
	 * Position reached in cheatSequence so far.
	 */
	private static int cheatIndex;
	private static boolean cheatActive;
	static int animTick;
	private static boolean inputCaps;
	/**
	 * Pixel slide of the shop panel, eased toward zero by 4 per frame.
	 */
	private static int slideOffset;
	private static int[] levelOrder;
	private static int[][] gainThresholds;
	private static int[] slotKinds;
	/**
	 * Per item, one value per column: 0 is locked, 1 is shown with a blinking or animated marker,
	 * and 2 is set once an upgrade is confirmed.
	 */
	private static byte[][] grid;
	private static byte[] flags;
	private static byte[] gameFlags;
	private static byte[][] achievementFlags;
	private static int[] cachedLines;
	private static boolean isFullVersion;

	/**
	 * Runs one frame of the shop. The per-item flags value chooses the mode: 0 shows an unlock
	 * hint, 1 shows a price and opens a buy dialog on select, and 2 lets the player pick a colour
	 * from colorOptions, stored in chosenIndexes. The cached panel is rebuilt on entry, after an
	 * item move, or after a purchase sets inputCaps.
	 */
	private static void drawShopItems() {
		int length = levelTable.length;
		int cur = cursors[activeCursorIndex];
		if(firstFrame || cursorChanged[activeCursorIndex] || inputCaps) {
			if(inputCaps) {
				inputCaps = false;
			}
			if(firstFrame) {
				// On entry the item cursor starts on the committed item from stateBytes[0], and
				// the colour cursor starts on that item's saved choice.
				cursors[activeCursorIndex] = stateBytes[0];
				cursors[activeCursorIndex + 1] = chosenIndexes[cursors[activeCursorIndex]][0];
				slideOffset = 0;
				cur = cursors[activeCursorIndex];
			}

			// Locked items load with the full option count as the colour index; any other item
			// uses the colour cursor.
			int listLen = colorOptions[cur].length;
			if(flags[cursors[activeCursorIndex]] != 0) {
				listLen = cursors[activeCursorIndex + 1];
			}
			loadLevelData(cur, listLen);
			beginOffscreen();
			graphics.setColor('\0');
			graphics.fillRect(0, 120, 240, 240);
			sprites[33].drawFrame(graphics, 0, 120, 120, 0);
			graphics.setColor(7893088);
			drawResultPanel(graphics,
				MathUtil.getText(176), 6, -1, 120, MathUtil.getText(2), flags[cur] == 0 ? null : MathUtil.getText(1), true, true);
			short[] stats = paletteRects[cursors[activeCursorIndex]];
			hudSprites[1].setPalette(1);

			if(flags[cur] == 0) {
				drawTextData(MathUtil.getTextBytes(21), 1, 150, 50, 17);
				drawTextData(wrapTextData(MathUtil.getTextBytes(22), 1, 160), 1, 150, 80, 17);
				// The hint label comes from the itemLabels row whose slotKinds entry plus one
				// equals this item, falling back to row 0 when none matches.
				int label = itemLabels[0][1];
				for(int idx = 0; idx < slotKinds.length; ++idx) {
					if(slotKinds[idx] + 1 == cur) {
						label = itemLabels[idx][1];
						break;
					}
				}
				hudSprites[1].setPalette(3);
				drawTextById(label, 1, 150, 65, 17);
			} else {
				int rowY = 44;
				for(int row = 0; row < 4; ++row) {
					drawTextLineAt(new StringBuffer().append(MathUtil.getText(UiConstants.statLabelIds[row])).append(":").toString(), 1, 160, rowY, 24, false);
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
			sprites[49].drawFrame(graphics, levelTable[cursors[activeCursorIndex]][4], 38, 58, 0);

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
				} else if(flags[i] == 0) {
					color = 6448486;
				}
				graphics.setColor(color);
				graphics.fillRect(cellX, cellY, cellSize, cellSize);
				startX += 10;
			}
			cursorChanged[activeCursorIndex] = false;
			endOffscreen();
		}
		// The colour flag is cleared every frame, even without a rebuild, so a colour change is
		// acted on only in the frame it happens.
		cursorChanged[activeCursorIndex + 1] = false;
		drawBackground();
		drawCursorIcon(false, 37, 122, !detailOpen);
		drawCursorIcon(true, 203, 122, !detailOpen);
		int itemIdx = cursors[activeCursorIndex];
		int spriteIdx = levelTable[itemIdx][2];
		int listLen = colorOptions[itemIdx].length;
		if(flags[itemIdx] != 0) {
			listLen = cursors[activeCursorIndex + 1];
		}
		sprites[spriteIdx].setPalette(listLen);
		sprites[spriteIdx].drawFrame(graphics, 0, 120, 255, 0);
		hudSprites[2].setPalette(1);
		drawTextData(wrapTextData(MathUtil.getTextBytes(levelTable[cursors[activeCursorIndex]][3]), 2, 240), 2, 120, 145, 17);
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
			if(flags[cursors[activeCursorIndex]] == 0) {
				hudSprites[2].setPalette(1);
				drawTextLine(MathUtil.getText(236), 2, 120, 286, 17);
			} else if(flags[cursors[activeCursorIndex]] == 1) {
				// The prompt blinks, visible 10 of every 15 frames.
				if(frameCounter % 15 < 10) {
					hudSprites[1].setPalette(1);
					drawTextById(332, 1, 120, 286, 17);
				}

				hudSprites[2].setPalette(2);
				drawTextLine(new StringBuffer().append(levelTable[cursors[activeCursorIndex]][7]).append(" $").toString(), 2, 120, 170, 17);
			} else {
				int rowY = 160;
				// Colour swatches stack 35 pixels apart from y 160. The chosen one gets a 24-pixel
				// frame behind its 20-pixel square.
				for(int k = 0; k < colorOptions[cursors[activeCursorIndex]].length; ++k) {
					if(k == cursors[activeCursorIndex + 1]) {
						graphics.setColor(5560319);
						graphics.fillRect(198, rowY - 2, 24, 24);
					}

					graphics.setColor(colorOptions[cursors[activeCursorIndex]][k]);
					graphics.fillRect(200, rowY, 20, 20);
					rowY += 35;
				}
			}
		}
		if(detailOpen) {
			int slot = cursors[activeCursorIndex];
			int price = levelTable[slot][7];
			String label = MathUtil.getText(20);
			int costFlag = 0;
			// When cash is below the price, a wrapped message replaces the prompt and costFlag 1
			// goes to drawDialog.
			if(cash < price) {
				label = wrapText(MathUtil.getText(25), 1, 180);
				costFlag = 1;
			}
			int choice;
			// A result of 1 completes the purchase. The item becomes flag 2, the price moves from
			// cash to bonusTicks, the game is saved, and inputCaps forces a panel rebuild next
			// frame.
			if((choice = drawDialog(label, costFlag, 80, 180, 100)) == 1) {
				try {
					flags[slot] = 2;
					cash -= price;
					bonusTicks += price;
					saveGame();
					inputCaps = true;
				} catch(Exception ignored) {
				}
			}
			if(cash >= price) {
				hudSprites[1].setPalette(3);
				drawTextLineAt(formatNumber(price), 1, 120, 105, 17, false);
			}
		} else {
			// When handleDpad reports a selection on a non-locked item, a flag-1 item opens the
			// buy dialog. An owned item commits item and colour into stateBytes and chosenIndexes,
			// saves, and leaves through navigateMenu.
			if(handleDpad(activeCursorIndex, levelTable.length, 13, 14, true) && flags[cursors[activeCursorIndex]] != 0) {
				if(flags[cursors[activeCursorIndex]] == 1) {
					detailOpen = true;
					detailState = 1;
				} else {
					stateBytes[0] = (byte)cursors[activeCursorIndex];
					chosenIndexes[cursors[activeCursorIndex]][0] = (byte)cursors[activeCursorIndex + 1];
					saveGame();
					navigateMenu(0);
				}
			} else if(slideOffset == 0
				&& flags[cursors[activeCursorIndex]] == 2
				&& handleDpad(activeCursorIndex + 1, colorOptions[cursors[activeCursorIndex]].length, 11, 12, true)) {
				chosenIndexes[cursors[activeCursorIndex]][0] = (byte)cursors[activeCursorIndex + 1];
				saveGame();
			}

			// Moving to another item resets the colour cursor to that item's saved choice.
			if(cursorChanged[activeCursorIndex]) {
				slideOffset = 116;
				cursors[activeCursorIndex + 1] = chosenIndexes[cursors[activeCursorIndex]][0];
			}

			// Any move frees the sprites of the item read at the start of the frame. A colour move
			// reloads at once, while an item move is reloaded by the rebuild next frame, because
			// cursorChanged stays set until then.
			if(cursorChanged[activeCursorIndex] || cursorChanged[activeCursorIndex + 1]) {
				unloadSprites(cur);
				if(cursorChanged[activeCursorIndex + 1]) {
					loadLevelData(cur, cursors[activeCursorIndex + 1]);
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
	 * Shows one itemLabels entry with a preview Image decoded from imageBytes. The cached panel is
	 * rebuilt on entry or when the second cursorChanged slot is set. Entries are unlocked when
	 * their grid column 0 is non-zero.
	 */
	private static void drawImageViewer() {
		if(firstFrame || cursorChanged[activeCursorIndex + 1]) {
			if(firstFrame) {
				cursorChanged[activeCursorIndex] = true;
				// With mapId 26 the viewer opens on the stored selection in stateBytes[1];
				// otherwise it opens on entry 0.
				if(mapId == 26) {
					cursors[activeCursorIndex] = stateBytes[1];
				} else {
					cursors[activeCursorIndex] = 0;
				}

				previewImage = Image.createImage(imageBytes[cursors[activeCursorIndex]], 0, imageBytes[cursors[activeCursorIndex]].length);
			}

			beginOffscreen();
			drawResultPanel(graphics, MathUtil.getText(175), 5, 11, 145,
				MathUtil.getText(2), grid[cursors[activeCursorIndex]][0] == 0 ? null : MathUtil.getText(1), true, true);
			sprites[34].drawFrame(graphics, 7, 120, 40, 0);
			hudSprites[2].setPalette(1);
			drawTextById(itemLabels[cursors[activeCursorIndex]][1], 2, 120, 147, 17);
			sprites[35].drawFrame(graphics, itemLabels[cursors[activeCursorIndex]][4], 55, 201, 0);
			hudSprites[1].setPalette(0);
			drawTextLine(MathUtil.getText(207), 1, 90, 230, 24);
			hudSprites[1].setPalette(2);
			drawTextById(itemLabels[cursors[activeCursorIndex]][3], 1, 90, 246, 24);
			graphics.drawImage(previewImage, 102, 200, 0);
			// Locked entries get a covering badge plus a line with the level found from the
			// entry's first gainThresholds value.
			if(grid[cursors[activeCursorIndex]][0] == 0) {
				graphics.setColor(0);
				graphics.fillRect(209, 249, sprites[34].getFrameWidth(20) + 6, sprites[34].getFrameHeight(20) + 2);
				sprites[34].drawFrame(graphics, 20, 212, 250, 0);
				hudSprites[0].setPalette(0);
				hudSprites[1].setPalette(0);
				drawTextLineAt(new StringBuffer().append(MathUtil.getText(267)).append(findLevelForExp(gainThresholds[cursors[activeCursorIndex]][0])).toString(), 1, 120, 300, 17, false);
			}

			endOffscreen();
			cursorChanged[activeCursorIndex + 1] = false;
		}

		// A new selection restarts the intro animation at frame 0.
		if(cursorChanged[activeCursorIndex]) {
			descScroll = 0;
		}

		cursorChanged[activeCursorIndex] = false;
		drawBackground();
		drawCursorIcon(false, 37, 147, true);
		drawCursorIcon(true, 203, 147, true);

		for(int idx = 0; idx < itemCount; ++idx) {
			if(idx != cursors[activeCursorIndex]) {
				int cx = 120 + sprites[34].getOffsetX(7, idx);
				int cy = 40 + sprites[34].getOffsetY(7, idx);
				int hasFlag = 0;
				// Other entries animate when any of their grid values is 1, draw a still frame
				// when only unlocked, and draw nothing when locked.
				for(int k = 0; k < grid[idx].length; ++k) {
					if(grid[idx][k] == 1) {
						hasFlag = 1;
						break;
					}
				}

				if(hasFlag != 0) {
					int frames = sprites[34].getFrameCount(1);
					sprites[34].draw(graphics, 1, animTick % frames, cx, cy, 0);
				} else if(grid[idx][0] != 0) {
					sprites[34].drawFrame(graphics, 33, cx, cy, 0);
				}
			}
		}

		// descScroll is the intro frame of sprite 46. It advances once per frame and holds on the
		// last frame; input is ignored until it reaches 2.
		int cur = 0 + cursors[activeCursorIndex];
		int total = sprites[46].getFrameCount(cur);
		int drawFlag = grid[cursors[activeCursorIndex]][0] == 0 ? 1 : 0;
		sprites[46].setPalette(drawFlag);
		sprites[46].draw(graphics, cur, descScroll, 120, 40, 0);
		if(descScroll < total - 1) {
			descScroll++;
		}

		if(descScroll >= 2) {
			// A selection is accepted only for unlocked entries, storing the index in
			// stateBytes[1].
			if(handleDpad(activeCursorIndex, itemLabels.length, 13, 14, true) && grid[cursors[activeCursorIndex]][0] != 0) {
				stateBytes[1] = (byte)cursors[activeCursorIndex];
				navigateMenu(0);
			}

			// Any of the four move keys releases the old preview, decodes the one under the new
			// cursor, requests System.gc, and marks the panel for a rebuild next frame.
			if(keyStates[13] < 0 || keyStates[5] < 0 || keyStates[14] < 0 || keyStates[7] < 0) {
				cursorChanged[activeCursorIndex + 1] = true;
				previewImage = null;
				previewImage = Image.createImage(imageBytes[cursors[activeCursorIndex]], 0, imageBytes[cursors[activeCursorIndex]].length);
				System.gc();
			}
		}

		if(keyStates[19] < 0) {
			popMenu();
		}

	}

	/**
	 * Draws levelOrder as a scrolling window of at most 9 rows, 32 pixels apart, starting at
	 * prevScene. The limited version hides the entries with ids 165 and 166, shortens the list by
	 * two and starts it 32 pixels lower. Confirming maps the visible row back to its full-list
	 * index before calling navigateMenu.
	 */
	private static void drawLevelSelect() {
		int top = 100;
		int length = levelOrder.length;
		if(!isFullVersion) {
			length -= 2;
			top += 32;
		}

		// cheat code entry: each matching key advances, any other key resets
		if(keyStates[cheatSequence[cheatIndex]] < 0) {
			++cheatIndex;
		} else if(isAnyKeyHeld()) {
			cheatIndex = 0;
		}

		// Completing the sequence toggles cheat mode, so entering it again turns it off.
		if(cheatIndex == cheatSequence.length) {
			cheatIndex = 0;
			cheatActive = !cheatActive;
		}

		// While cheat mode is on, each press at key index 4 sets cash and raises every 0 to 1 in
		// flags from index 1, gameFlags, grid and achievementFlags from column 1. Values above 0
		// are left as they are.
		if(cheatActive && keyStates[4] < 0) {
			cash = 99999999;
			needsRedraw = true;

			int k;
			for(k = 1; k < flags.length; ++k) {
				if(flags[k] == 0) {
					flags[k] = 1;
				}
			}

			for(k = 0; k < gameFlags.length; ++k) {
				if(gameFlags[k] == 0) {
					gameFlags[k] = 1;
				}
			}

			for(k = 0; k < grid.length; ++k) {
				for(int m = 0; m < grid[k].length; ++m) {
					if(grid[k][m] == 0) {
						grid[k][m] = 1;
					}
				}
			}

			for(k = 0; k < achievementFlags.length; ++k) {
				for(int m = 1; m < achievementFlags[k].length; ++m) {
					if(achievementFlags[k][m] == 0) {
						achievementFlags[k][m] = 1;
					}
				}
			}
		}

		if(firstFrame) {
			listFlag = false;
			prevScene = 0;
			// The window holds at most 9 rows; a shorter list shows all of its rows.
			if(length > 9) {
				nextScene = 9;
			} else {
				nextScene = length;
			}
			resetInput(0);
			// The shift binds after the subtraction: row y is top plus 32 per row below the window
			// start.
			setCursor(60, top + (cursors[0] - prevScene << 5));
			modeByte = 0;
			beginOffscreen();
			setClipRect(0, 0, 240, 400);
			drawTitleScreen();
			setScrollRegion(0, nextScene, 0, top - 16, 240, 32);

			if(!isFullVersion) {
				hudSprites[2].setPalette(1);
				drawTextById(162, 2, 120, 90, 3);
			}
			cursorChanged[activeCursorIndex] = false;
			endOffscreen();
		}
		setClipRect(0, 0, 240, 400);
		int cursorRowY = top + (cursors[0] - prevScene << 5);
		cursorX = 60;
		cursorY = cursorRowY;
		drawBackground();
		int n = 0;
		int visIdx = prevScene;
		while(n < nextScene) {
			// A hidden entry steps n back, so the ++n below keeps the row slot free while visIdx
			// moves past it.
			if(!isFullVersion && (levelOrder[visIdx] == 165 || levelOrder[visIdx] == 166)) {
				--n;
			} else {
				boolean selected = false;
				int rowTop = top + (n << 5);
				hudSprites[1].palette = 0;
				if(selected = n == cursors[0]) {
					hudSprites[1].palette = 1;
					int offX = (sprites[34].getFrameWidth(0) >> 1) - 120;
					sprites[34].drawFrame(graphics, 0, offX + 60, rowTop - 8, 0);
				}
				MathUtil.pushClip(graphics, null);
				MathUtil.clipRect(graphics, 60, 0, 160, 400);
				int lvlEntry = levelOrder[visIdx];
				int lvlName = levelOrder[visIdx];
				int lvlCol = lvlEntry;
				int lvlWrapW = wrapCount(MathUtil.getText(lvlName), 1, 160, 0, selected);
				drawGlyphs(lvlCol, 1, 60 + lvlWrapW, rowTop, 6, false);
				MathUtil.popClip(graphics, null);
			}
			++n;
			++visIdx;
		}
		drawCursorIcon(true, 18, cursorY - 2, true);
		if(handleDpad(0, length, 11, 12, true)) {
			cachedLines = null;
			int sel;
			if(!isFullVersion) {
				// map the visible row back to its index in the full level list
				int[] lvlOrder = levelOrder;
				int pos = 0;
				int skipped = 0;
				// With levelOrder [a, 165, b] and cursor 1, pos walks 0, 1, 2 while skipped drops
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
		if(prevScene > 0) {
			sprites[48].drawFrame(graphics, 6, 120, 100, 2);
		}

		if(prevScene + nextScene < length) {
			sprites[48].drawFrame(graphics, 6, 120, 403, 0);
		}

		// Up keys scroll the window up when the cursor passes its top, and jump to the last page
		// when the cursor lands on the final entry. Down keys do the mirror image, returning to
		// the top when the cursor reaches 0.
		if(keyStates[11] < 0 || keyStates[3] < 0) {
			if(cursors[0] < prevScene && prevScene > 0) {
				--prevScene;
			}

			if(cursors[0] == length - 1) {
				prevScene = length - nextScene;
			}
		} else if(keyStates[12] < 0 || keyStates[9] < 0) {
			if(cursors[0] >= prevScene + nextScene && prevScene + nextScene < length) {
				++prevScene;
			}

			if(cursors[0] == 0) {
				prevScene = 0;
			}
		}

		String s1 = MathUtil.getText(1);
		drawSoftKeys(null, s1, 5);

		if(cheatActive) {
			hudSprites[2].setPalette(0);
			drawTextLine("CHEAT MODE", 2, 60, 10, 18);
		}

	}

	/**
	 * Lets the player pick one LevelData.upgradeCosts entry for item stateBytes[1], column
	 * stateBytes[2]. The detail view is drawn into the cached layer below the cost row on first
	 * frame.
	 */
	private static void drawUpgradeScreen() {
		byte slot = stateBytes[1];
		byte col = stateBytes[2];

		if(firstFrame) {
			if(firstFrame) {
				cursors[activeCursorIndex] = 0;
			}

			drawDetailScreen(col);
			sprites[34].drawFrame(graphics, 3, 120, 110, 2);
			graphics.setColor(0);
			graphics.fillRect(0, 110, 240, 120);
			graphics.setColor(1585208);
			graphics.fillTriangle(0, 110, 0, 230, 240, 230);
			sprites[34].drawFrame(graphics, 3, 120, 230, 0);
			sprites[34].drawFrame(graphics, 22, 120, 120, 0);
			int x = 24;

			// Unaffordable costs draw with palette 1. Entries sit 64 pixels apart from x 24,
			// matching the marker drawn at 64*cursor+24.
			for(int i = 0; i < LevelData.upgradeCosts.length; ++i) {
				if(cash < LevelData.upgradeCosts[i]) {
					sprites[47].setPalette(1);
				} else {
					sprites[47].setPalette(0);
				}
				sprites[47].drawFrame(graphics, i, x, 143, 0);
				x += 64;
			}
			sprites[34].drawFrame(graphics, 0, 25, 227, 0);
			String s1 = MathUtil.getText(2);
			String s2 = MathUtil.getText(1);
			drawSoftKeys(s1, s2, 5);
			endOffscreen();
			cursorChanged[activeCursorIndex] = false;
		}
		drawBackground();
		hudSprites[1].setPalette(1);
		hudSprites[0].setPalette(1);
		drawTextLine(formatNumber(LevelData.upgradeCosts[cursors[activeCursorIndex]]), 1, 120, 232, 17);
		sprites[34].drawFrame(graphics, 23, 64 * cursors[activeCursorIndex] + 24, 120, 0);
		drawCursorIcon(false, 37, 232, true);
		drawCursorIcon(true, 203, 232, true);
		// On selection the choice goes to stateBytes[3], a grid value of 1 becomes 2, and the
		// screen hands off through navigateMenu.
		if(handleDpad(0, LevelData.upgradeCosts.length, 13, 14, true)) {
			stateBytes[3] = (byte)cursors[activeCursorIndex];
			cash = cash;
			if(grid[slot][col] == 1) {
				grid[slot][col] = 2;
			}

			navigateMenu(0);
		}

		// left/right only stop on entries the player can afford
		if((keyStates[13] < 0 || keyStates[5] < 0) && cash > LevelData.upgradeCosts[cursors[activeCursorIndex]]) {
			// Stepping back wraps with (i + len - 1) % len: with 4 costs, from 0 it tries 3, 2, 1
			// and stops on the first affordable one. If none is affordable the loop returns to the
			// cursor and leaves it unchanged.
			for(int i = (cursors[activeCursorIndex] + LevelData.upgradeCosts.length - 1) % LevelData.upgradeCosts.length; i != cursors[activeCursorIndex]; i = (i + LevelData.upgradeCosts.length - 1) % LevelData.upgradeCosts.length) {
				if(cash >= LevelData.upgradeCosts[i]) {
					cursors[activeCursorIndex] = i;
					cursorChanged[activeCursorIndex] = true;
					break;
				}
			}
		} else if((keyStates[14] < 0 || keyStates[7] < 0) && cash > LevelData.upgradeCosts[cursors[activeCursorIndex]]) {
			for(int i = (cursors[activeCursorIndex] + 1) % LevelData.upgradeCosts.length; i != cursors[activeCursorIndex]; i = (i + 1) % LevelData.upgradeCosts.length) {
				if(cash >= LevelData.upgradeCosts[i]) {
					cursors[activeCursorIndex] = i;
					cursorChanged[activeCursorIndex] = true;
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

		if(firstFrame || cursorChanged[activeCursorIndex]) {
			beginOffscreen();
			drawResultPanel(graphics, MathUtil.getText(177), 4, 11, 110, MathUtil.getText(2), grid[slot][sel] == 0 ? null : MathUtil.getText(1), true, true);
			sprites[34].drawFrame(graphics, 8, 120, 45, 0);
			// A negative stateBytes[4] falls back to model 1.
			byte fontSel = stateBytes[4] < 0 ? (byte)1 : stateBytes[4];
			int spriteIdx = LevelData.modelSprites[fontSel][1];
			sprites[spriteIdx].setPalette(0);
			// The model sprite is clipped at y 359, then the clip goes back to the full 240x400
			// screen.
			setClipRect(0, 0, 240, 359);
			sprites[spriteIdx].drawFrame(graphics, 0, 0, 352, 0);
			setClipRect(0, 0, 240, 400);
			cursorChanged[activeCursorIndex] = false;
			endOffscreen();
		}

		if(currentScene == 33) {
			beginOffscreen();
		} else {
			drawBackground();
		}

		int xPos = 24;
		for(int j = 0; j < frameRects[slot].length; ++j) {
			int itemKind = frameRects[slot][j][0];
			if(grid[slot][j] == 0) {
				sprites[34].drawFrame(graphics, 10, xPos, 45, 0);
			} else {
				int labelId = itemData[itemKind][1];
				if(sel == j) {
					sprites[50].setPalette(0);
				} else {
					sprites[50].setPalette(1);
				}
				sprites[50].drawFrame(graphics, labelId, xPos, 45, 0);
			}
			if(sel == j) {
				sprites[34].drawFrame(graphics, 9, xPos, 45, 0);
			}
			// Entries with grid value 1 show a marker that blinks 5 of every 10 frames.
			if(grid[slot][j] == 1 && frameCounter % 10 < 5) {
				sprites[34].drawFrame(graphics, 24, xPos, 85, 0);
			}
			xPos += 48;
		}

		int itemType = frameRects[slot][sel][0];
		int itemLabel = grid[slot][sel] == 0 ? 236 : itemData[itemType][0];
		hudSprites[2].setPalette(1);
		drawTextById(itemLabel, 2, 120, 112, 17);

		if(grid[slot][sel] != 0 && currentScene != 33) {
			if(inputEnabled) {
				// rotating outline projected with a simple perspective divide
				int px = 0;
				int py = 0;
				byte[] shape = frameBytes[stateBytes[1]][cursors[activeCursorIndex]];
				for(int i = 0; i <= 32; ++i) {
					// Angles use a 2048-step table and points are 64 steps apart, so 32 points
					// make one turn. Point 32 reuses shape[0] to close the loop, and the shape
					// turns by one point spacing every 128 units of animTime.
					int angle = (int)(animTime >> 7) + i << 6;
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
						graphics.setColor((shade * 251 >> 12 << 16) + (shade * 210 >> 12 << 8) + (shade * 45 >> 12));
						// Three offset lines give each segment a thickness of 2 pixels.
						graphics.drawLine(px, py, nx, ny);
						graphics.drawLine(px, py + 1, nx, ny + 1);
						graphics.drawLine(px + 1, py, nx + 1, ny);
					}
					px = nx;
					py = ny;
				}
			}

			hudSprites[1].setPalette(0);
			drawTextLineAt(new StringBuffer().append(frameRects[slot][sel][3]).append(MathUtil.getText(233)).toString(), 1, 160, 210, 17, false);
			// A frameOffsets value of -1 means no extra line. Otherwise the entry kind in
			// frameRects chooses the text: kind 0 takes a text picked by frameIndices, kind 1
			// shows the number with a unit text, and kinds 2 to 5 format it as a time.
			if(frameOffsets[slot][sel] != -1) {
				hudSprites[1].setPalette(2);
				drawTextLine(MathUtil.getText(234), 1, 160, 225, 17);
				hudSprites[1].setPalette(0);
				String s1 = null;
				if(frameRects[slot][sel][0] == 0) {
					s1 = MathUtil.getText(276 + frameIndices[slot][sel]);
				} else if(frameRects[slot][sel][0] != 4
					&& frameRects[slot][sel][0] != 3
					&& frameRects[slot][sel][0] != 2
					&& frameRects[slot][sel][0] != 5) {
					if(frameRects[slot][sel][0] == 1) {
						s1 = new StringBuffer().append("").append(frameOffsets[slot][sel]).append(" ").append(MathUtil.getText(279)).toString();
					}
				} else {
					s1 = formatTime((long)frameOffsets[slot][sel], 11);
				}

				if(s1 != null) {
					drawTextLineAt(s1, 1, 160, 240, 17, false);
				}
			}
		} else {
			String s1 = new StringBuffer().append(MathUtil.getText(267)).append(findLevelForExp(gainThresholds[slot][sel])).toString();
			hudSprites[0].setPalette(0);
			hudSprites[1].setPalette(0);
			drawTextBlock(wrapText(s1, 1, 120), 1, 160, 160, 17);
		}

		hudSprites[2].setPalette(1);
		drawTextById(itemLabels[slot][1], 2, 160, 140, 17);
		// The corner animation plays through and then holds frame 0 for 20 ticks. With 10 frames,
		// ticks 0 to 9 animate and ticks 10 to 29 show frame 0.
		if(frameIndices[slot][sel] != -1) {
			int frameCount = sprites[51].getFrameCount(0);
			int frame;
			if((frame = animTick % (frameCount + 20)) >= frameCount) {
				frame = 0;
			}
			sprites[51].setPalette(frameIndices[slot][sel]);
			sprites[51].draw(graphics, 0, frame, 220, 352, 0);
		}
	}
}
