/*
 * Reads packed level, racer and palette records through MathUtil into static arrays, and the
 * rest of the game reads that state. It also maps racer contacts to event codes, builds and frees
 * HUD sprite sheets, and blends colours. loadLevelData opens "/2" and reads one track's blocks
 * before the shared colour, segment, cell, background, marker and path tables. prepareTiles then
 * turns the resulting fgTiles and lookupC into sprite work. loadCodeTables must run before
 * loadSprite, and gameMode must be set before loadLevelData, because it decides exitOpen and which
 * path codes are cleared.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
	/**
	 * loadPalette seeks to levelTable[index][0], so each row's first element is a record position
	 * in whatever resource is currently open.
	 */
	static final int[][] levelTable;
	static Graphics graphics;

	static int gameMode;
	static boolean running;

	/**
	 * One mask row per palette index; loadPalette sets bit 0 in slots 0 to 8 and puts a mask of
	 * every colour in slot 0, so rows need at least nine slots.
	 */
	private static int[][] blockMasks;

	/**
	 * Opaque ARGB colours from loadPalette, one array per palette index, sized by the record's
	 * colour count.
	 */
	private static int[][] cellFlags2;

	private static byte[] paletteShifts;

	private static short[][] paletteRects;

	private static int[] menuCounts;

	static int renderFlags;

	static SpriteSheet[] sprites;

	private static byte[][] iconData;

	private static int[][] iconIndex;

	private static SpriteSheet[] hudSprites;

	/**
	 * In mode 1, handleEvent adds one here for each contact by a racer of kind 1 or 3.
	 */
	private static int cursorIndex;

	/**
	 * Reverse lookup filled by loadCodeTables: the entry at a code value holds that code's
	 * position in codeTable; zero means either unmapped or position 0.
	 */
	private static short[] boardShorts;

	private static short[][] boardShortRows;

	static int cameraX3;

	static int cameraDepth;

	private static int[] cachedTiles;

	private static int clipLeft;

	private static int clipTop;

	private static int depthX;

	private static int depthY;

	private static int ammoMax;

	private static int colorText;

	private static int colorBorder;

	private static int colorAccent;

	private static int colorShadow;

	private static int fogStart;

	private static int colorHudA;

	private static int colorHudB;

	static int cameraX;

	static int cameraY;

	private static int colorDarkA;

	private static int colorDarkB;

	private static int accentColor;

	static int colorFocus;

	static byte difficulty;

	static int cameraZ;

	static int bulletCount;

	static int activeLayerCount;

	static int layerMask;

	/**
	 * Holds the path length once loadLevelData ends, and sizes rowOffsets, colOffsets, buffer and
	 * actionKinds; earlier in that method it briefly holds skip counts.
	 */
	static int elapsed;

	static int[] rowOffsets;

	static int[] colOffsets;

	static byte[] buffer;

	private static int defaultSprite;

	static boolean exitOpen;

	static int pendingSkip;

	private static int cellCount;

	private static byte[] cellTypes;

	private static short[][][] cellData;

	static short[][] bgTiles;

	private static int bgCount;

	private static int[] bgOffsets;

	private static int[][] bgLayers;

	private static byte[] bgData;

	static short[][] fgTiles;

	static short[][] lookupC;

	static int[] objectYOffsets;

	static int[] overlayY;

	private static int markerCount;

	static byte[] byteTable;

	static short[] collisionTiles;

	static short[] frameCodes;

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

	private static int[] levelSpeeds;

	private static int[] levelScales;

	private static int[] levelOffsets;

	static Racer player;

	private static int[] codeTable;

	/**
	 * prepareTiles, when called without preload, marks each sprite index used by a segment here;
	 * the array must be longer than every such index.
	 */
	private static boolean[] doneFlags;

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
					triggerEvent(17);
					return;
				}

				if (racer.level == 0)
				{
					triggerEvent(20);
					return;
				}

				triggerEvent(19);
				return;
			}

			// In mode 1 the counter and render flag are updated first, then control falls through
			// to the kind checks below, so mode 1 still raises 17 or 16.
			if (gameMode == 1)
			{
				Racer _this = racer;

				if (racer.kind == 3)
					cursorIndex++;
				else if (_this.kind == 1)
					cursorIndex++;

				// Value 16 is set for every racer in mode 1, including kinds that raise no event.
				renderFlags |= 16;
			}

			if (racer.kind == 3)
			{
				triggerEvent(17);
				return;
			}

			if (racer.kind == 1)
			{
				triggerEvent(16);
				return;
			}
		}
		else
		{
			if (racer.kind == 2)
			{
				if (gameMode == 4)
				{
					triggerEvent(12);
					return;
				}

				triggerEvent(7);
				return;
			}

			if (racer.kind == 1)
			{
				if (gameMode == 4)
				{
					if (racer.level == 0)
					{
						triggerEvent(14);
						return;
					}

					triggerEvent(13);
					return;
				}

				if (side == 3)
				{
					if (player.mode > 1)
					{
						triggerEvent(9);
						return;
					}

					triggerEvent(8);
					return;
				}

				triggerEvent(10);
				return;
			}

			if (racer.kind == 3)
				triggerEvent(11);
		}
	}

	/**
	 * Opens "/7", seeks to record id and fills racer, using 12-bit fixed point in which 4096
	 * stands for 1. It returns the record's first byte, or -1 when the read fails before that
	 * byte. Any later failure is swallowed, so the racer is left partly filled with whatever was
	 * read up to that point.
	 */
	private static int loadLevelHeader(int id, Racer racer)
	{
		int _flags = -1;

		try
		{
			MathUtil.openResource("/7");
			MathUtil.seek(id);
			racer.setTrack(0, 0, 0, 0);
			_flags = MathUtil.readByte();
			racer.airborne = MathUtil.readByte() != 0;
			racer.friction = (MathUtil.readShort() << 12);
			racer.gain = MathUtil.scale(MathUtil.readShort(), 8);
			int _i;

			for (_i = 0; _i < 4; _i++)
			{
				int _s;

				// A stored 36 becomes 36 << 12 = 147456, times 10 is 1474560, divided by 36 is
				// 40960, which is 10.0 in fixed point. Stored values above 52428 would overflow
				// the product before the divide.
				racer.speeds[_i] = (((_s = MathUtil.readShort()) << 12) * 10 / 36);
			}

			int _thresholdCount;

			// The array is one longer than the stored count, and slot 0 is pinned to 0, so a count
			// of 0 still gives a one-element table.
			racer.thresholds = new int[(_thresholdCount = MathUtil.readByte()) + 1];
			racer.thresholds[0] = 0;

			for (_i = 0; _i < _thresholdCount; _i++)
			{
				int _t;

				racer.thresholds[_i + 1] = (((_t = MathUtil.readShort()) << 12) * 10 / 36);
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

				for (_i = 0; _i < 6; _i++)
				{
					int _cueLength;

					Racer.cues[_i] = new byte[(_cueLength = MathUtil.readByte()) * 3];

					if (_cueLength > 0)
						MathUtil.readBytes(Racer.cues[_i], 0, _cueLength * 3);
				}
			}
			else
			{
				// Other kinds skip the same six cue blocks so the flags byte that follows is read
				// at the right position.
				for (_i = 0; _i < 6; _i++)
				{
					int _cueLength;

					MathUtil.skip((_cueLength = MathUtil.readByte()) * 3);
				}
			}

			racer.flags = (byte)MathUtil.readByte();
		}
		catch (Exception e)
		{
		}

		return _flags;
	}

	/**
	 * Does not open a resource, so the caller must already have the right one open. Skipped fields
	 * are stepped over with their stored lengths so the colour table is found.
	 */
	private static void loadPalette(int index)
	{
		MathUtil.seek(levelTable[index][0]);
		menuCounts[index] = MathUtil.readByte();
		MathUtil.skip(13);
		MathUtil.skip(MathUtil.readByte() * 2 + 11);

		for (int _i = 0; _i < 6; _i++)
		{
			int _skip;

			MathUtil.skip((_skip = MathUtil.readByte()) * 3);
		}

		int _flags;

		// The colour count read here also sizes the all-colours mask written last.
		cellFlags2[index] = new int[_flags = MathUtil.readByte()];

		for (int _i = 0; _i < _flags; _i++)
			cellFlags2[index][_i] = (255 << 24) | (MathUtil.readByte() << 16) | ((MathUtil.readByte() & 0xFF) << 8) | (MathUtil.readByte() & 0xFF);

		paletteShifts[index] = (byte)MathUtil.readByte();
		paletteRects[index][0] = (short)MathUtil.readShort();
		paletteRects[index][1] = (short)MathUtil.readShort();
		paletteRects[index][2] = (short)MathUtil.readByte();
		paletteRects[index][3] = (short)MathUtil.readByte();

		int _count = MathUtil.readByte();

		for (int _i = 0; _i < _count; _i++)
		{
			int _slot;

			blockMasks[index][(_slot = MathUtil.readByte())] = MathUtil.readShort();
		}

		// Bit 0 is forced on in slots 0 to 8 after the stored masks, so stored values cannot clear
		// it.
		for (int _i = 0; _i < 9; _i++)
			blockMasks[index][_i] |= 1;

		// Slot 0 is overwritten whatever was stored there; with 5 colours it becomes (1 << 5) - 1
		// = 31, selecting all five.
		blockMasks[index][0] = (1 << _flags) - 1;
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
			int _len = codeTable.length;
			int _i;

			for (_i = 0; _i < boardShorts.length; _i++)
				boardShorts[_i] = 0;

			for (_i = 0; _i < _len; _i++)
				boardShorts[codeTable[_i]] = (byte)_i;

			for (_i = 0; _i < 4; _i++)
			{
				// Records 1 to 4 each give one four-entry palette row, in slot order.
				MathUtil.seek(_i + 1);

				int _j;

				for (_j = 0; _j < 4; _j++)
					boardShortRows[_i][_j] = (short)MathUtil.readShort();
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
		SpriteSheet _spr;

		if ((_spr = hudSprites[2]) != null)
		{
			if (_spr.frames != null)
			{
				for (int _i = 0; _i < _spr.paletteCount; _i++)
				{
					if (_spr.frames[_i] != null)
					{
						for (int _n = 0; _n < _spr.frames[_i].length; _n++)
							_spr.frames[_i][_n] = null;

						_spr.frames[_i] = null;
					}
				}
			}

			_spr.commit();
		}

		if ((_spr = hudSprites[1]) != null)
		{
			if (_spr.frames != null)
			{
				for (int _i = 0; _i < _spr.paletteCount; _i++)
				{
					if (_spr.frames[_i] != null)
					{
						for (int _n = 0; _n < _spr.frames[_i].length; _n++)
							_spr.frames[_i][_n] = null;

						_spr.frames[_i] = null;
					}
				}
			}

			_spr.commit();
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

			int _count = MathUtil.readByte();
			int _offsetV = 0;

			for (int _i = 0; _i < _count; _i++)
			{
				MathUtil.skip(7);

				// This byte is kept for the target track; later in this method it gives how many
				// path blocks to skip before the target's path.
				if (_i == targetIndex)
					_offsetV = MathUtil.readByte();
				else
					MathUtil.readByte();

				MathUtil.skip(38);

				int _hb;

				if (_i == targetIndex)
				{
					// Each point is a short, a byte and a short (five bytes), stored as three ints
					// per point; other tracks skip count times 5 bytes.
					trackPointCount = (_hb = MathUtil.readByte());
					savedSlots = new int[_hb * 3];

					for (int _j = 0; _j < trackPointCount; _j++)
					{
						savedSlots[_j * 3] = MathUtil.readShort();
						savedSlots[_j * 3 + 1] = MathUtil.readByte();
						savedSlots[_j * 3 + 2] = MathUtil.readShort();
					}
				}
				else
					MathUtil.skip((_hb = MathUtil.readByte()) * 5);

				int _pathLen = MathUtil.readShort();

				if (_i == targetIndex)
				{
					// The target's path codes; the fill loop below indexes this up to elapsed, so
					// its length must be at least that.
					frameCodes = new short[_pathLen];

					for (int _j = 0; _j < _pathLen; _j++)
					{
						short _pv = (short)MathUtil.readShort();

						frameCodes[_j] = _pv;
					}
				}
				else
					MathUtil.skip(_pathLen << 1);
			}

			// Section counts of zero leave the previous level's arrays in place, because the
			// arrays are only reassigned when a count is positive.
			cachedTiles = new int[7];
			cachedTiles[0] = MathUtil.readByte();
			cachedTiles[1] = MathUtil.readByte();
			clipLeft = 155 + MathUtil.readByte();
			clipTop = 155 + MathUtil.readByte();
			depthX = MathUtil.readByte();
			depthY = MathUtil.readByte();
			ammoMax = (255 << 24) | (MathUtil.readByte() << 16) | ((MathUtil.readByte() & 0xFF) << 8) | (MathUtil.readByte() & 0xFF);
			colorText = (255 << 24) | (MathUtil.readByte() << 16) | ((MathUtil.readByte() & 0xFF) << 8) | (MathUtil.readByte() & 0xFF);
			colorBorder = (255 << 24) | (MathUtil.readByte() << 16) | ((MathUtil.readByte() & 0xFF) << 8) | (MathUtil.readByte() & 0xFF);
			colorAccent = (255 << 24) | (MathUtil.readByte() << 16) | ((MathUtil.readByte() & 0xFF) << 8) | (MathUtil.readByte() & 0xFF);
			colorShadow = (255 << 24) | (MathUtil.readByte() << 16) | ((MathUtil.readByte() & 0xFF) << 8) | (MathUtil.readByte() & 0xFF);
			fogStart = MathUtil.readShort();
			cachedTiles[2] = MathUtil.readByte();
			cachedTiles[3] = MathUtil.readByte();
			cachedTiles[4] = MathUtil.readShort();
			cachedTiles[5] = MathUtil.readShort();
			cachedTiles[6] = MathUtil.readShort();
			colorHudA = (255 << 24) | (MathUtil.readByte() << 16) | ((MathUtil.readByte() & 0xFF) << 8) | (MathUtil.readByte() & 0xFF);
			colorHudB = (255 << 24) | (MathUtil.readByte() << 16) | ((MathUtil.readByte() & 0xFF) << 8) | (MathUtil.readByte() & 0xFF);

			byte _b;

			// These three bytes are read only to step past them.
			_b = (byte)MathUtil.readByte();
			_b = (byte)MathUtil.readByte();
			_b = (byte)MathUtil.readByte();
			cameraX = MathUtil.readShort();
			cameraY = MathUtil.readShort();
			colorDarkA = (255 << 24) | (MathUtil.readByte() << 16) | ((MathUtil.readByte() & 0xFF) << 8) | (MathUtil.readByte() & 0xFF);
			colorDarkB = (255 << 24) | (MathUtil.readByte() << 16) | ((MathUtil.readByte() & 0xFF) << 8) | (MathUtil.readByte() & 0xFF);

			byte _a;

			// upper bits hold the layer count, lower four bits the mask of active layers
			difficulty = (byte)((_a = (byte)MathUtil.readByte()) >> 4 & 7);
			layerMask = (byte)(_a & 15);
			// With cameraX 300 and difficulty 3, cameraZ is 600 / 3 = 200, and bulletCount is -600
			// / 2 + 100 = -200. A difficulty of 0 throws here, and the catch then drops everything
			// after this point.
			bulletCount = -difficulty * ((cameraZ = (cameraX << 1) / difficulty)) / 2 + cameraZ / 2;
			activeLayerCount = 0;

			// Counts set bits among the lowest difficulty bits only; mask 1011 with difficulty 3
			// counts bits 0 and 1, giving 2.
			for (int _i = 0; _i < difficulty; _i++)
			{
				if ((layerMask >> _i & 1) == 1)
					activeLayerCount++;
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

				for (int _i = 0; _i < enemySpawnRate; _i++)
				{
					enemyLaneIndex[_i] = (255 << 24) | (MathUtil.readByte() << 16) | ((MathUtil.readByte() & 0xFF) << 8) | (MathUtil.readByte() & 0xFF);
					extraX[_i] = (short)MathUtil.readShort();
					extraY[_i] = (short)MathUtil.readShort();
				}
			}
			else
			{
				enemyLaneIndex = null;
				extraX = (null);
				extraY = null;
			}

			int _segCount;

			if ((_segCount = MathUtil.readShort()) > 0)
			{
				objectYOffsets = new int[_segCount];
				overlayY = new int[_segCount];
				fgTiles = new short[_segCount][];
				lookupC = new short[_segCount][];

				for (int _i = 0; _i < _segCount; _i++)
				{
					int _a0;
					int _b1;
					int _c2;
					int _d3;

					// 255 marks an unused slot
					if ((_a0 = MathUtil.readByte()) == 255)
						_a0 = -1;

					if ((_b1 = MathUtil.readByte()) == 255)
						_b1 = -1;

					if ((_c2 = MathUtil.readByte()) == 255)
						_c2 = -1;

					if ((_d3 = MathUtil.readByte()) == 255)
						_d3 = -1;

					// A pair is stored only when both bytes are real, so a null entry means the
					// segment has no such pair; lookupC's third slot starts at 0.
					if (_a0 >= 0 && _b1 >= 0)
					{
						fgTiles[_i] = new short[2];
						fgTiles[_i][0] = (short)_a0;
						fgTiles[_i][1] = (short)_b1;
					}

					if (_c2 >= 0 && _d3 >= 0)
					{
						lookupC[_i] = new short[3];
						lookupC[_i][0] = (short)_c2;
						lookupC[_i][1] = (short)_d3;
						lookupC[_i][2] = 0;
					}

					objectYOffsets[_i] = MathUtil.readShort();
					overlayY[_i] = MathUtil.readShort();
				}
			}

			if ((cellCount = MathUtil.readShort()) > 0)
			{
				cellTypes = new byte[cellCount];
				cellData = new short[cellCount][][];
				bgTiles = new short[cellCount][];

				for (int _i = 0; _i < cellCount; _i++)
				{
					int _pc;

					if ((_pc = MathUtil.readByte()) > 0)
					{
						// Holds pairs, so a count of 3 gives six shorts.
						bgTiles[_i] = new short[_pc << 1];

						for (int _j = 0; _j < bgTiles[_i].length; _j++)
							bgTiles[_i][_j] = (short)MathUtil.readShort();
					}

					cellTypes[_i] = (byte)MathUtil.readByte();
					// The type byte gives the number of entries in the cell. Each entry starts
					// with its own type: type 0 reads three bytes, types 1 and 3 read four shorts,
					// and type 2 reads six. Element 0 repeats the type. Other types read nothing
					// and leave a null entry.
					cellData[_i] = new short[cellTypes[_i]][];

					for (int _j = 0; _j < cellTypes[_i]; _j++)
					{
						byte _eType;

						if ((_eType = (byte)MathUtil.readByte()) == 0)
						{
							cellData[_i][_j] = new short[4];
							cellData[_i][_j][0] = (short)_eType;
							cellData[_i][_j][1] = (short)MathUtil.readByte();
							cellData[_i][_j][2] = (short)MathUtil.readByte();
							cellData[_i][_j][3] = (short)MathUtil.readByte();
						}
						else if (_eType == 1)
						{
							cellData[_i][_j] = new short[5];
							cellData[_i][_j][0] = (short)_eType;
							cellData[_i][_j][1] = (short)MathUtil.readShort();
							cellData[_i][_j][2] = (short)MathUtil.readShort();
							cellData[_i][_j][3] = (short)MathUtil.readShort();
							cellData[_i][_j][4] = (short)MathUtil.readShort();
						}
						else if (_eType == 2)
						{
							cellData[_i][_j] = new short[7];
							cellData[_i][_j][0] = (short)_eType;
							cellData[_i][_j][1] = (short)MathUtil.readShort();
							cellData[_i][_j][2] = (short)MathUtil.readShort();
							cellData[_i][_j][3] = (short)MathUtil.readShort();
							cellData[_i][_j][4] = (short)MathUtil.readShort();
							cellData[_i][_j][5] = (short)MathUtil.readShort();
							cellData[_i][_j][6] = (short)MathUtil.readShort();
						}
						else if (_eType == 3)
						{
							cellData[_i][_j] = new short[5];
							cellData[_i][_j][0] = (short)_eType;
							cellData[_i][_j][1] = (short)MathUtil.readShort();
							cellData[_i][_j][2] = (short)MathUtil.readShort();
							cellData[_i][_j][3] = (short)MathUtil.readShort();
							cellData[_i][_j][4] = (short)MathUtil.readShort();
						}
					}
				}
			}

			if ((bgCount = MathUtil.readShort()) > 0)
			{
				bgOffsets = new int[bgCount];
				bgData = new byte[bgCount];
				bgLayers = new int[bgCount][2];

				for (int _i = 0; _i < bgCount; _i++)
				{
					bgOffsets[_i] = MathUtil.readShort();
					bgData[_i] = (byte)MathUtil.readByte();

					for (int _j = 0; _j < 2; _j++)
						bgLayers[_i][_j] = (255 << 24) | (MathUtil.readByte() << 16) | ((MathUtil.readByte() & 0xFF) << 8) | (MathUtil.readByte() & 0xFF);
				}
			}

			if ((markerCount = MathUtil.readShort()) > 0)
			{
				byteTable = new byte[markerCount];
				collisionTiles = new short[markerCount];

				for (int _i = 0; _i < markerCount; _i++)
				{
					byteTable[_i] = (byte)MathUtil.readByte();
					collisionTiles[_i] = (short)MathUtil.readShort();
				}
			}

			Racer.fuelTable = new int[8][];

			for (int _i = 0; _i < 8; _i++)
				Racer.fuelTable[_i] = new int[2];

			_b = (byte)MathUtil.readByte();

			// Each skipped path block is a short count followed by that many five-byte records;
			// elapsed is reused only to carry that count.
			for (int _i = 0; _i < _offsetV; _i++)
				MathUtil.skip((elapsed = MathUtil.readShort()) * 5);

			rowOffsets = new int[elapsed = MathUtil.readShort()];
			colOffsets = new int[elapsed];
			buffer = new byte[elapsed];

			for (int _i = 0; _i < elapsed; _i++)
			{
				int _packed;
				int _v;

				// two signed 5-bit angles and a 6-bit value packed into one short
				if ((_v = ((_packed = MathUtil.readShort()) >> 11) & 31) > 15)
					_v -= 32;

				// A field of 10 gives (10 << 11) / 360 = 56. A field of 20 is above 15, so it
				// becomes -12 and gives -24576 / 360 = -68, rounded toward zero.
				rowOffsets[_i] = (_v << 11) / 360;

				if ((_v = (_packed >> 6) & 31) > 15)
					_v -= 32;

				colOffsets[_i] = (_v << 11) / 360;
				buffer[_i] = (byte)(_packed & 63);
			}

			for (int _i = 0; _i < elapsed; _i++)
			{
				short _incoming = (short)MathUtil.readShort();

				// A zero code in the track's own path is replaced by the shared table's code;
				// nonzero codes are kept.
				if (frameCodes[_i] == 0)
					frameCodes[_i] = _incoming;

				// Codes whose top four bits are 4 point, through their low 11 bits, to a marker,
				// and the marker points to a segment. In modes 4 and 5 the code is cleared unless
				// that segment's second value is 1. Markers and segments must therefore be loaded.
				if ((frameCodes[_i] & 0xF000) == 16384)
				{
					int _oi = byteTable[frameCodes[_i] & 2047] & 255;
					short _flag = fgTiles[_oi][1];

					if ((gameMode == 5 || gameMode == 4) && _flag != 1)
						frameCodes[_i] = 0;
				}
			}

			actionKinds = new byte[elapsed];

			for (int _i = 0; _i < elapsed; _i++)
				actionKinds[_i] = (byte)MathUtil.readByte();

			// Ten extra slots come first, matching prepareTiles, which decodes segment i into slot
			// i + 10.
			iconIndex = new int[_segCount + 10][];
			iconData = new byte[_segCount + 10][];
			exitOpen = gameMode == 5 || gameMode == 2 || gameMode == 3 ? false : true;
			pendingSkip = 0;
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
	 * When preload is false, this only marks in doneFlags which sprite indices segments use. When
	 * preload is true, it decodes each segment's pair into its icon slot, drops the segment's
	 * first sprite, and loads frame 0 of each lookupC sprite that has a source. Must follow
	 * loadLevelData, which builds fgTiles and lookupC.
	 */
	private static void prepareTiles(boolean preload)
	{
		for (int _i = 0; _i < fgTiles.length; _i++)
		{
			if (fgTiles[_i] != null)
			{
				short _sv0 = fgTiles[_i][0];

				if (preload)
				{
					short _sv1 = fgTiles[_i][1];
					decodeSprite(_i + 10, _sv0, _sv1);
				}
				else
					doneFlags[_sv0] = true;

				short _sv;

				if (lookupC[_i] != null && (_sv = lookupC[_i][0]) >= 0)
				{
					if (!preload)
						doneFlags[_sv] = true;
				}
			}
		}

		SpriteSheet _spr;

		if (preload)
		{
			for (int _i = 0; _i < fgTiles.length; _i++)
			{
				if (fgTiles[_i] != null)
				{
					short _sv;
					short _tmp = _sv = fgTiles[_i][0];

					sprites[_tmp] = null;
				}

				// sprites at each lookupC index must exist here, or reading its source throws.
				if (lookupC[_i] != null && (_spr = sprites[lookupC[_i][0]]).source != null)
				{
					_spr.prepareFrames(0, 0, -1, -1);
					_spr.commit();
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
		int _mask = 16711680;
		int _result = -16777216;
		int _t2;

		// Out-of-range weights return an input unchanged, with its own alpha, instead of blending.
		if (t1 <= 0)
			return base2;

		if (t1 >= 256)
			return base1;

		_t2 = 256 - t1;

		// With reds 200 and 100 and t1 64, the sum is (12800 + 19200) << 16, and after >> 8 the
		// red is 125. The red sum can pass int range, but wrapping keeps the low 32 bits, and the
		// mask only takes bits 24 to 31 of the sum, so the red is still correct.
		for (; _mask > 0; _mask >>= 8)
			_result |= ((base1 & _mask) * t1 + (base2 & _mask) * _t2 >> 8) & _mask;

		return _result;
	}

	/**
	 * Without preload the sheet is only initialised and no frames are loaded; with preload every
	 * frame is loaded at the given position before commit.
	 */
	private static SpriteSheet loadSpriteAt(int id, boolean preload, int screenX, int screenY)
	{
		SpriteSheet _spr = new SpriteSheet();

		_spr.init(MathUtil.load(id), 0, screenX, screenY);

		if (preload)
		{
			for (int _i = 0; _i < _spr.paletteCount; _i++)
				_spr.prepareFrames(_i, screenX, screenY, -1);

			_spr.commit();
		}

		return _spr;
	}

	private static void loadSpriteInto(int index, boolean preload)
	{
		// The resource id is the same as the slot index.
		sprites[index] = loadSpriteAt(index, preload, 0, -1);
	}
}
