/*
 * Runs the game's screen loop on a full-screen MIDP canvas and keeps almost all game state in
 * static fields shared by every routine. The constructor makes the canvas current and starts a
 * thread whose run method loads the title pack and plays the splash screens. It then repaints at a
 * fixed rate until banner becomes 0. Each paint computes which keys went down this frame and
 * dispatches on banner to the active screen's routine. Resources come from packs with a
 * little-endian offset table, either held in memory or streamed forward, and sounds are prefetched
 * players started by priority; hideNotify and showNotify pause and resume both loops through busy.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameWorld extends Canvas implements Runnable
{
	/**
	 * Seeded from the clock so each run gets a different sequence from nextRandom.
	 */
	public static int randomSeed = (int) System.currentTimeMillis();
	public static String versionString = "x.x.x";
	public static String versionProperty = "MIDlet-Version";
	public static String gameCode = "MI3";
	public static int chapter;
	public static int stackLevel;
	public static int cameraRow;
	public static boolean cameraMoved;
	public static boolean holdCamera;
	/**
	 * Selects the active screen; paint dispatches on it, and run leaves its loop and shuts the
	 * application down once it is 0.
	 */
	public static int banner;
	public static int currentState;
	public static int previousState;
	public static String[] labels;
	public static int cameraCol = 0;
	public static int cameraPixelY;
	public static int cameraPixelX;
	public static int timer;
	/**
	 * Set by requestRepaint; the next refresh clears it and makes this canvas the current
	 * displayable again before repainting.
	 */
	public static boolean paused = false;
	/**
	 * True while the canvas is hidden: run and waitFrames spin without repainting, and paint
	 * returns right after updating the key state.
	 */
	public static boolean busy = false;
	/**
	 * Guards paint against re-entry, so a paint requested while one is still running is dropped.
	 */
	public static volatile boolean running = false;
	public static Sprite smallFont;
	public static Sprite background;
	public static Sprite small;
	public static Sprite tileLayer;
	public static Sprite menuLayer;
	public static Sprite[] sprites;
	public static Sprite shopSprite;
	public static Sprite iconSprite;
	public static Sprite iconLayer;
	public static Actor player;
	public static Actor camera;
	public static Actor cameraTarget;
	public static int playerX;
	public static int playerY;
	private static int[] comboMasks = {262144, 524288, 2, 8, 128, 512, 524288};
	private static int comboIndex = 0;
	public static boolean chainActive = false;
	public static int phase = 0;
	public static int pageNumber = 0;
	/**
	 * Scales the frame period in run, which is speed * 1000 / 12 ms, so 1 gives about 83 ms per
	 * frame.
	 */
	public static int speed = 1;
	public static boolean clearScreen = true;
	public static boolean cameraSnap = true;
	/**
	 * -1 sets every bit; hideNotify resets it to -1 whenever the canvas is hidden.
	 */
	public static int dirtyFlags = -1;
	public static int[][] animFrames = {{49, 1, 2, 4, 10, 49, 43}, {4, 5, 7, 6, 9, 25, 42, 43}, {5, 11, 13, 15, 17, 42, 43},
			{49, 30, 5, 7, 31, 32, 10, 42, 43}, {36, 37, 38, 42, 43}, {33, 34, 35, 42, 43}, {39, 40, 41, 49, 43},
			{49, 30, 11, 13, 32, 10, 42, 43}, {25, 26, 27, 28, 42, 43}};
	/**
	 * Number of offsets in the open pack; entry i spans levelFlags[i] to levelFlags[i + 1], so
	 * only lastLevel3 - 1 entries can be read.
	 */
	public static int lastLevel3;
	/**
	 * In streaming mode, the index of the first entry not yet consumed from resourceStream.
	 */
	public static int lastChoice;
	public static int[] levelFlags;
	public static byte[][] resourceData;
	public static InputStream resourceStream;
	public static boolean musicOn = true;
	public static int pressCount = 0;
	/**
	 * Indexed by sound id, 0 to 40; playSound lets a new sound interrupt the current one only when
	 * its value is lower.
	 */
	public static final int[] soundPriority = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 4, 3, 3, 3, 2, 2, 2, 3, 2, 6, 2, 5, 2, 3, 2, 2, 2, 2, 3, 1, 2, 2, 2, 3, 0, 3, 3, 3, 3};
	public static ByteArrayInputStream musicStream;
	/**
	 * One slot per playable id after remapping: 0 to 24 hold MIDI, 25 to 35 hold WAV.
	 */
	public static Player[] players = new Player[36];
	/**
	 * Becomes -1 once stopSounds actually stops a started player, and playSound then treats
	 * nothing as playing.
	 */
	public static int currentSound = 0;
	public static int animFrame;
	public static Graphics screenGraphics;
	public static int cursorIndex;
	public static int[] stackScreens;
	public static int[] stackX;
	public static int[] stackZ;
	public static int stackTop;
	public static int currentLevelId;
	public static int cursorRow;
	public static int[] levelData2;
	public static int menuCount;
	public static int levelId;
	public static int difficulty;
	public static int subCounter;
	public static int[] panelRect;
	public static int flag;
	public static int menuIndex;
	public static int totalLevels;
	public static int stateP1;
	public static int stateP2;
	public static int stateP3;
	public static int unlockCount;
	public static int focusX;
	public static int scheduleIndex;
	public static int scheduleStep;
	public static int focusY;
	public static int cameraOffsetY;
	public static int scrollOffsetY;
	public static int frame;
	public static int selectedIndex;
	public static int confirmState;
	public static int transitionStep;
	public static int scrollSpeed;
	public static int gameState;
	public static int levelState;
	public static int lastLevel;
	public static int[] bestScores;
	public static byte[] bestRanks;
	public static int score;
	public static int bestScore;
	public static int correctCount;
	public static int[] levelSchedule;
	public static int[] levelMask;
	public static int[] objectTypeTable;
	public static boolean scrollMode;
	public static int extraCount;
	public static int levelTimeFloor;
	public static int levelCursor;
	public static int drawOrderCount;
	public static String currentMessage;
	public static String[] messageParts;
	public static boolean debugMode;
	private static String message;
	private static long duration;
	private static long startTime;
	public static Sprite introLayer;
	public static Sprite mainLayer;
	public static Sprite tempLayer;
	public static Sprite extraLayer;
	public static Sprite clockFont;
	public static int[] cursorXs;
	public static int[] curRot;
	public static int[] letterStates;
	public static boolean[] solved;
	public static int tapTimer;
	public static int animStep;
	public static int animTick;
	public static int highestLocked;
	public static final int[] order;
	public static boolean newRecord;
	public static boolean pageSelected;
	public static boolean cutscene;
	public static int aniCounter;
	public static int animTimer;
	public static int blinkCounter;
	public static int[] orderTable;
	public static final int[][] transitionTable;
	public static Sprite selectPanel;
	public static int countdown;
	public static int blinkPhase;
	public static int bonusTimer;
	public static int bonusShots;
	public static final int[][] levelTable;
	public static int[] recycledIds;
	public static int[] backupCells;
	public static int[][] cellGrid;
	public static int[] registers;
	public static int maxDepth;
	public static int menuOffset;
	public static int menuHeight;
	public static byte inputMode;
	public static String pageTitle;
	public static String[] textLines;
	public static char currentChar;
	public static int flashCounter;
	public static int cursorX;
	public static int currentLevel;
	public static boolean[] unlockedFlags;
	public static int autoSave;
	public static int activeWord;
	public static boolean cutsceneVisible;
	public static boolean actorIdsEnabled;
	public static int keyCount;
	public static int flashTimer;
	public static int activeFlags;
	public static int savedItem;
	public static int savedSub;
	public static int deathCount;
	public static int selectedItem;
	public static int comboBonus;
	public static int killCount;
	public static Actor[] actors;
	public static int actorCount;
	public static Actor[] staticActors;
	public static int staticActorCount;
	public static Actor[] backgroundActors;
	public static int backgroundActorCount;
	public static Actor[] activeActors;
	public static int activeActorCount;
	public static Actor[] effects;
	public static int effectCount;
	public static Actor[] tutorialActors;
	public static int tutorialActorCount;
	public static Actor[] powerUps;
	public static int powerUpCount;
	public static Actor[] doorActors;
	public static int doorActorCount;
	public static Actor[] switchActors;
	public static int switchActorCount;
	public static Actor[] bulletActors;
	public static Actor[] goalActors;
	public static int goalActorCount;
	public static boolean mapDirty;
	public static byte[] levelScript;
	public static byte[][] levelData;
	public static int mapWidth;
	public static int mapHeight;
	public static int mapCellCount;
	public static short[] tileMap;
	public static byte[] mapAttributes;
	public static Image[] images;
	public static int mapId;
	public static int[][] actorBounds;
	public static int boundsCount;
	public static int lastMapId;
	public static int savedScrollY;
	public static int startX;
	public static int startY;
	public static boolean cameraLocked;
	public static int hitFlashTimer;
	public static int[] settings;
	public static boolean cutsceneActive;
	public static int overlayHeight;
	public static int fadeTimer;
	public static int[] actorIds;
	public static int nextActorId;
	public static int[] recycledActorIds;
	public static int recycledIdCount;
	public static byte[] scriptData;
	public static byte[] scriptBuffer;
	public static boolean scriptRunning;
	public static boolean scriptPaused;
	public static int scriptIndex;
	public static int scriptPos;
	public static int scriptEnd;
	public static int scriptPtr;
	public static int scriptOps;
	public static int waitCount;
	public static int cutsceneX;
	public static int cutsceneY;
	public static int scrollDeltaX;
	public static int scrollDeltaY;
	public static int reservedIdCount;
	public static int overlaySpeed;
	public static Actor[] drawList;
	public static int[] drawOrder;
	public static int overlayX;
	public static int overlayY;
	public static boolean overlayVisible;
	public static int scoreLow;
	public static int scoreHigh;
	public static int cameraPanX;
	public static int cameraPanY;
	public static int cameraTargetX;
	public static int cameraTargetY;
	public static Image bgImg;
	public static Graphics backBuffer;
	public static int holdUp;
	public static int holdDown;
	public static int holdLeft;
	public static int holdRight;
	private static int clipX;
	private static int clipY;
	private static int clipW;
	private static int clipH;
	private static int dirtyX1;
	private static int dirtyY1;
	private static int dirtyX2;
	private static int dirtyY2;
	public static int pointerX;
	public static int pointerY;
	public static int viewOffsetX;
	public static int viewOffsetY;
	public static boolean redrawAll;
	public static int messageIndex;
	/**
	 * Key bits seen at the previous paint; paint compares keysDown with it to find the keys newly
	 * pressed this frame.
	 */
	public static int keysHeld;
	public static int keyState;
	public static int keysDown;
	/**
	 * Bits cleared from keysDown at the end of paint, after dispatch, so the screen handled that
	 * frame still sees them as down.
	 */
	public static int keysReleased;
	/**
	 * Counts down once per non-busy pass of run and stops at 0.
	 */
	public static int delayTicks;
	public static byte[][] cachedPacks;
	public static short[][] cachedTables;

	/**
	 * Fills in the tables and defaults that the field declarations leave unset.
	 */
	static
	{
		String[] mimeTypes = {"audio/x-tone-seq", "audio/x-wav", "audio/midi"};
		cursorIndex = -1;
		stackScreens = new int[8];
		stackX = new int[8];
		stackZ = new int[8];
		// -1 marks the eight-slot screen stack as empty.
		stackTop = -1;
		difficulty = 1;
		bestScores = new int[11];
		bestRanks = new byte[11];
		levelSchedule = new int[]{3, 3, 1, 2, 2, 1, 0, 0, 0, 0};
		levelMask = new int[]{13, 13, 2, 2, 2, 15, 13, 13, 13, 1, 4, 8, 13, 2, 13, 2, 2, 13, 2, 13, 2};
		objectTypeTable = new int[]{0, 4918017, 4921344, 4459774, 4459774, 4459774, 4460031, 3585, 266239, 266254, 263935, 262655,
				262911, 262918, 267519, 267774, 6419, 0, 269054, 267795, 268037, 267016, 0, 269576, 266760, 0, 5317634,
				5580804, 5319426, 6631171, 6631427, 6367748, 5319952, 5320194, 5583619};
		scrollMode = false;
		stateP3 = 1;
		unlockCount = 1;
		scheduleIndex = 0;
		// Starts from the first entry of levelSchedule, which gives 3.
		scheduleStep = levelSchedule[scheduleIndex];
		extraCount = 0;
		levelTimeFloor = 0;
		levelCursor = 0;
		drawOrderCount = 0;
		currentMessage = null;
		messageParts = null;
		order = new int[]{0, 1, 3, 2};
		orderTable = new int[4];
		transitionTable = new int[][]{{2, 2, 2, 2}, {1, 1, 1, 1}, {0, 0, 0, 0}};
		levelTable = new int[][]{{0, 1, 1, 1, 0, 1, 0, 0, 1, 1, 0, 1, 1, 0, 0, 1},
				{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 1, 0, 2, 1, 0, 4, 2, 0, 2, 2, 1, 1, 2, 0, 3},
				{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 1, 2, 1, 1, 0, 4, 0, 1, 1, 4, 1, 1, 0, 0, 1},
				{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 2, 2, 4, 2, 0, 2, 4, 1, 1, 1, 0, 1, 1, 0, 1},
				{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {4, 0, 0, 4, 1, 1, 1, 0, 1, 2, 1, 2, 4, 0, 1, 0},
				{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
		flashTimer = 0;
		activeFlags = -1;
		savedItem = 0;
		savedSub = 0;
		deathCount = 0;
		selectedItem = -1;
		killCount = 0;
		levelData = new byte[4][];
		mapId = -1;
		lastMapId = -1;
		startX = -1;
		startY = -1;
		cameraLocked = false;
		hitFlashTimer = 0;
		settings = new int[12];
		actorIds = new int[232];
		recycledActorIds = new int[232];
		recycledIdCount = 0;
		scriptData = null;
		cameraPanX = 0;
		cameraPanY = 0;
		cameraTargetX = 0;
		cameraTargetY = 0;
		viewOffsetX = 0;
		viewOffsetY = 0;
		redrawAll = true;
		messageIndex = 0;
		cachedPacks = new byte[5][];
		cachedTables = new short[5][];
	}

	/**
	 * Makes this canvas the current displayable, then starts the game thread, which runs run on
	 * this instance.
	 */
	public GameWorld()
	{
		Display.getDisplay(GloftMI3.instance).setCurrent(this);
		new Thread(this).start();
	}

	/**
	 * Repaints. If requestRepaint set paused since the last call, the canvas is first made current
	 * again.
	 */
	public final void refresh()
	{
		if (paused)
		{
			paused = false;
			Display.getDisplay(GloftMI3.instance).setCurrent(this);
		}
		super.repaint();
	}

	public static void requestRepaint()
	{
		paused = true;
	}

	/**
	 * Silences every started player, then passes null to Display.setCurrent for the MIDlet.
	 */
	public static void stopCanvas()
	{
		stopSounds();
		Display.getDisplay(GloftMI3.instance).setCurrent(null);
	}

	/**
	 * Called when the canvas is hidden. It sets busy, which freezes run and paint, and stops all
	 * sound. It also forces both flag words to all bits and locks input. Then, for some screens,
	 * it sets state to resume from.
	 */
	public final void hideNotify()
	{
		busy = true;
		stopSounds();
		dirtyFlags = -1;
		activeFlags = -1;
		setInputLock(1);
		// On these screens the cursor row depends on the level: levels 4 and 5 always take row 2,
		// and the others take row 2 only if bits 16 or 17 of levelData2[1] are set.
		if (banner == 6 || banner == 17)
		{
			if (currentLevelId != 5 && currentLevelId != 4)
			{
				if ((levelData2[1] & 196608) != 0)
				{
					cursorRow = 2;
				}
				else
				{
					cursorRow = 1;
				}
			}
			else
			{
				cursorRow = 2;
			}
		}
		else if (banner == 16)
		{
			// Only phase 0 of screen 16 is redirected; in other phases the method returns without
			// touching the screen.
			if (phase != 0)
			{
				return;
			}
			// The current screen is pushed and remembered in previousState before switching to
			// screen 17. The early return keeps the endGame check below from running.
			pushState();
			previousState = banner;
			banner = 17;
			loadLevel(3, 1);
			return;
		}
		// Screens 23, 24 and 25 are ended outright rather than resumed.
		if (banner == 23 || banner == 24 || banner == 25)
		{
			endGame();
		}
	}

	/**
	 * Clears busy so run, waitFrames and paint resume on their next pass.
	 */
	public final void showNotify()
	{
		busy = false;
	}

	/**
	 * Blocks the calling thread, repainting once every interval milliseconds. Because elapsed
	 * starts at -1 it draws frames + 1 times; for example, 30 frames at 100 ms means 31 repaints
	 * over about 3.1 s. While busy it spins and counts nothing, so time spent hidden does not use
	 * up frames.
	 */
	private void waitFrames(int frames, int interval)
	{
		long startMillis = System.currentTimeMillis();
		long elapsed = -1;
		while (elapsed < frames)
		{
			Thread.yield();
			if (busy)
			{
				continue;
			}
			repaintFrame();
			elapsed++;
			long sliceMillis;
			// Waits out the rest of the interval. A negative difference ends the wait, so a clock
			// that steps backwards cannot stall the loop.
			do
			{
				Thread.yield();
			} while ((sliceMillis = System.currentTimeMillis() - startMillis) < interval && sliceMillis >= 0);
			startMillis = System.currentTimeMillis();
		}
	}

	/**
	 * Game thread: runs startup, then repaints once per frame period until banner is 0. After that
	 * it saves state and destroys the MIDlet.
	 */
	public final void run()
	{
		Thread.yield();
		initGame();
		long l1 = 0;
		animFrame = 0;
		while (banner != 0)
		{
			Thread.yield();
			if (busy)
			{
				continue;
			}
			// Decremented only on frames that are drawn, so a countdown here does not advance
			// while the canvas is hidden.
			if (delayTicks > 0)
			{
				delayTicks--;
			}
			long currentTimeMillis = System.currentTimeMillis();
			repaintFrame();
			long l2;
			// Pads each frame to speed * 1000 / 12 ms measured from before the repaint, so slow
			// frames get little or no wait; l2 >= 0 ends the wait if the clock goes backwards.
			do
			{
				l2 = System.currentTimeMillis() - currentTimeMillis;
				Thread.yield();
			} while (l2 >= 0 && l2 < speed * 1000 / 12);
		}
		// Reached only after a screen sets banner to 0.
		persistState(true);
		GloftMI3.instance.destroyApp(true);
	}

	/**
	 * serviceRepaints blocks until paint has run, so one call draws exactly one frame before the
	 * caller goes on.
	 */
	private void repaintFrame()
	{
		super.repaint();
		super.serviceRepaints();
	}

	/**
	 * Runs one frame of the active screen. Each call first computes key edges, then, unless busy,
	 * clips to 176x220 and calls the routine chosen by banner. Screens read input through
	 * keyState, keysHeld and keysDown while the frame runs.
	 */
	public final void paint(Graphics graphics)
	{
		if (running)
		{
			return;
		}
		running = true;
		// Keeps only the bits down now that were up last frame. For example, keysHeld 01 and
		// keysDown 11 give keyState 10, so holding a key reports it once.
		keyState = ~keysHeld & keysDown;
		keysHeld = keysDown;
		// The key edges are still updated while busy, so a press made while hidden is not reported
		// later as new.
		if (busy)
		{
			running = false;
			return;
		}
		screenGraphics = graphics;
		screenGraphics.setClip(0, 0, 176, 220);
		System.currentTimeMillis();
		switch (banner)
		{
			case 4:
				drawLoading();
				break;
			case 1:
				drawBackdrop();
				break;
			case 2:
				drawTitle2();
				break;
			case 6:
				runPlayScreen();
				break;
			case 12:
				runMenuScreen();
				break;
			case 7:
				drawScoreboard();
				break;
			case 19:
				drawStatsScreen();
				break;
			case 37:
				unloadStep();
				break;
			case 36:
				loadStep();
				break;
			case 17:
				updateStoryScreen();
				break;
			case 31:
			case 32:
			case 30:
				drawSelectScreen();
				break;
			case 24:
				runPlay();
				break;
			case 15:
				updateLoading();
				break;
			case 10:
				updateScrollText();
				break;
			case 9:
				updatePageSelect();
				break;
			case 33:
				updateExtraScreen();
				break;
			case 16:
				updateGameplay();
				break;
			case 29:
				updateMessageScroll();
				break;
			case 26:
			case 27:
			case 28:
				drawResultScreen();
				break;
			case 25:
				updateScene();
				break;
			case 23:
				tick();
				break;
			case 20:
				updateTransition();
				break;
			case 21:
				updateSlide();
				break;
			case 38:
				advanceLevel();
				break;
			default:
				break;
		}
		// Released keys are dropped only after the screen ran, so a press and release between two
		// paints still appears as held for one frame.
		if (keysReleased != 0)
		{
			keysDown &= ~keysReleased;
		}
		keysReleased = 0;
		screenGraphics = null;
		running = false;
	}

	// Linear congruential generator, upper 16 bits of the state
	public static int nextRandom()
	{
		// The result uses the top 16 of 32 bits through an unsigned shift, so it always lies
		// between 0 and 65535.
		randomSeed = 1664525 * randomSeed + 1013904223;
		return randomSeed >>> 16;
	}

	/**
	 * Zero takes the negation branch and returns 0.
	 */
	public static int absValue(int value)
	{
		if (value > 0)
		{
			return value;
		}
		return -value;
	}

	// Reads the offset table of a resource pack; with keepData all entries are loaded into memory,
	// otherwise the stream stays open for sequential reads
	private static void loadResources(String path, boolean keepData)
	{
		// Closes any previous pack first, so only one pack is open at a time and all readers share
		// these statics.
		releaseResources2();
		try
		{
			// Getting the class of a string literal gives a class loaded from the application,
			// whose getResourceAsStream opens a path from the JAR root.
			resourceStream = "".getClass().getResourceAsStream(path);

			// The header is a 2-byte little-endian count, followed by that many 4-byte
			// little-endian offsets; data starts right after the table.
			lastLevel3 = resourceStream.read() & 255;
			lastLevel3 += (resourceStream.read() & 255) << 8;

			levelFlags = new int[lastLevel3];
			for (int i = 0; i < lastLevel3; i++)
			{
				levelFlags[i] = resourceStream.read() & 255;
				levelFlags[i] += (resourceStream.read() & 255) << 8;
				levelFlags[i] += (resourceStream.read() & 255) << 16;
				levelFlags[i] += (resourceStream.read() & 255) << 24;
			}

			// In-memory mode reads the entries one after another without skipping, so the first
			// offset must match the start of the data. For example, offsets 0, 100, 250 load
			// entries of 100 and 150 bytes.
			if (keepData)
			{
				resourceData = new byte[lastLevel3][];
				int size;
				for (int i = 0; i < lastLevel3 - 1; i++)
				{
					// Zero-length entries stay null, and readResource returns null for them
					// anyway.
					if ((size = levelFlags[i + 1] - levelFlags[i]) > 0)
					{
						resourceData[i] = new byte[size];
						resourceStream.read(resourceData[i]);
					}
				}
				resourceStream.close();
				resourceStream = null;
				System.gc();
			}
			else
			{
				// Streaming mode leaves the stream open at the first entry; readResource then
				// moves it forward.
				lastChoice = 0;
			}
		}
		catch (Exception _ex)
		{
		}
		System.gc();
	}

	/**
	 * Closes any open stream and drops the offsets and loaded data, so readResource returns null
	 * until another pack is loaded.
	 */
	private static void releaseResources2()
	{
		if (resourceStream != null)
		{
			try
			{
				resourceStream.close();
				resourceStream = null;
			}
			catch (Exception _ex)
			{
			}
		}
		levelFlags = null;
		resourceData = (byte[][]) null;
		lastLevel3 = 0;
		System.gc();
	}

	/**
	 * Acts only on packs held in memory and ignores out-of-range indexes.
	 */
	private static void releaseResource(int index)
	{
		if (index < 0 || index >= lastLevel3 - 1 || resourceData == null)
		{
			return;
		}
		resourceData[index] = null;
		System.gc();
	}

	/**
	 * Returns one pack entry, or null for an out-of-range, empty or already-passed entry. With
	 * decompress it passes the bytes through Sprite.decompress.
	 */
	private static byte[] readResource(int index, boolean decompress)
	{
		byte[] data = null;
		if (index < 0 || index >= lastLevel3 - 1)
		{
			return null;
		}
		int size;
		// An entry's size is the gap to the next offset, which is why the last offset has no entry
		// of its own.
		if ((size = levelFlags[index + 1] - levelFlags[index]) == 0)
		{
			return null;
		}
		if (resourceData == null)
		{
			try
			{
				// streamed packs can only be read forward
				if (index < lastChoice)
				{
					return null;
				}
				int skip;
				// The stream stands at the start of entry lastChoice, so the gap between the two
				// offsets is what must be skipped. For example, with offsets 0, 100, 250, 400 and
				// lastChoice 0, reading entry 2 skips 250 bytes and reads 150.
				if ((skip = levelFlags[index] - levelFlags[lastChoice]) > 0)
				{
					resourceStream.skip(skip);
				}
				data = new byte[size];
				resourceStream.read(data);
				// Moving the cursor past this entry means any lower index now returns null, so
				// streamed entries must be read in increasing order.
				lastChoice = index + 1;
			}
			catch (Exception _ex)
			{
			}
			System.gc();
		}
		else
		{
			data = resourceData[index];
		}
		if (decompress)
		{
			data = Sprite.decompress(data);
			// In memory mode the unpacked bytes replace the packed entry, so later reads get them
			// without unpacking again.
			if (resourceData != null)
			{
				resourceData[index] = data;
				System.gc();
			}
		}
		return data;
	}

	/**
	 * Streams the sound pack and prefetches players 0 to 24, then closes the pack.
	 */
	private static void loadSoundsA()
	{
		loadResources("/s", false);
		loadEarlySounds();
		releaseResources2();
	}

	/**
	 * Streams the sound pack again and prefetches players 25 to 35, then closes the pack.
	 */
	private static void loadSoundsB()
	{
		loadResources("/s", false);
		loadLateSounds();
		releaseResources2();
	}

	/**
	 * Reads entries 25 to 35 in increasing order, as streaming requires. In this range the MIME
	 * choice always gives WAV. A failure on one entry is printed and leaves that slot null.
	 */
	private static void loadLateSounds()
	{
		byte[] data;
		for (int i = 25; i < 36; i++)
		{
			try
			{
				if ((data = readResource(i, false)) != null)
				{
					musicStream = new ByteArrayInputStream(data);
					musicStream.reset();
					players[i] = Manager.createPlayer(musicStream, i < 25 ? "audio/midi" : "audio/x-wav");
					players[i].realize();
					players[i].prefetch();
					releaseResource(i);
					System.gc();
				}
			}
			catch (Exception _ex)
			{
				Exception _ex2 = _ex;
				_ex.printStackTrace();
			}
			musicStream = null;
			System.gc();
		}
	}

	/**
	 * Reads entries 0 to 24 in order; here the MIME choice always gives MIDI. A failed entry
	 * leaves its slot null, and playSound skips null slots.
	 */
	private static void loadEarlySounds()
	{
		byte[] data;
		for (int i = 0; i < 25; i++)
		{
			try
			{
				if ((data = readResource(i, false)) != null)
				{
					musicStream = new ByteArrayInputStream(data);
					musicStream.reset();
					players[i] = Manager.createPlayer(musicStream, i < 25 ? "audio/midi" : "audio/x-wav");
					players[i].realize();
					players[i].prefetch();
				}
			}
			catch (Exception _ex)
			{
				Exception _ex2 = _ex;
				_ex.printStackTrace();
			}
			musicStream = null;
			System.gc();
		}
	}

	// Index of the first player in the STARTED state, or -1
	private static int findReadyPlayer()
	{
		try
		{
			for (int i = 0; i < 36; i++)
			{
				if (players[i] != null && players[i].getState() == 400)
				{
					return i;
				}
			}
			return -1;
		}
		catch (Exception _ex)
		{
			Exception _ex2 = _ex;
			_ex.printStackTrace();
		}
		return -1;
	}

	/**
	 * Starts a sound only if its priority value is lower than that of the sound now playing.
	 * Negative ids and a disabled music flag are ignored.
	 */
	public static void playSound(int soundId)
	{
		int current = 0;
		if (!musicOn || soundId < 0)
		{
			return;
		}
		int k = soundPriority[soundId];
		// 666 stands for silence, so any sound may start when nothing is playing or currentSound
		// is -1.
		int currentPriority = 666;
		int j;
		if ((j = findReadyPlayer()) >= 0 && currentSound >= 0)
		{
			currentPriority = soundPriority[currentSound];
		}
		// Repeats of sound 35 over another sound are counted; on the sixth, its priority becomes 0
		// for this call. For example, at priority 3 over a playing priority 2 it is refused five
		// times, then starts.
		if (soundId == 35 && currentPriority != 666)
		{
			if (pressCount < 6)
			{
				pressCount++;
			}
			if (pressCount == 6)
			{
				k = 0;
				pressCount = 0;
			}
		}
		// a lower value means a higher priority
		if (k < currentPriority)
		{
			stopSounds();
			// The original id is recorded before remapping, so later priority checks use
			// soundPriority[37..40] rather than the priority of the shared player.
			currentSound = soundId;
			// Ids 37 to 40 have no players of their own and reuse players 24, 19, 33 and 34.
			switch (soundId)
			{
				case 37:
					soundId = 24;
					break;
				case 38:
					soundId = 19;
					break;
				case 39:
					soundId = 33;
					break;
				case 40:
					soundId = 34;
					break;
			}
			try
			{
				// Volume is set to full before each start.
				if (players[soundId] != null)
				{
					((VolumeControl) ((Controllable) players[soundId]).getControl("VolumeControl")).setLevel(100);
					players[soundId].start();
				}
			}
			catch (Exception _ex)
			{
				Exception _ex2 = _ex;
				_ex.printStackTrace();
			}
		}
	}

	/**
	 * Stops every player in the started state. Players stay realized and prefetched, so playSound
	 * can start them again.
	 */
	private static void stopSounds()
	{
		try
		{
			for (int i = 0; i < 36; i++)
			{
				if (players[i] != null && players[i].getState() == 400)
				{
					players[i].stop();
					currentSound = -1;
				}
			}
		}
		catch (Exception _ex)
		{
			Exception _ex2 = _ex;
			_ex.printStackTrace();
		}
	}

	/**
	 * Sets up the title assets from the in-memory pack /d1. Entry 0 becomes the shared sprite
	 * image data. Entries 1, 2 and 5 become sprites, and entries 3 and 4 are loaded as table 0.
	 * The pack is then released.
	 */
	private static void loadTitleScreen()
	{
		Actor.cache = null;
		Sprite.posX[0] = 0;
		System.gc();

		// The offscreen buffer is 192 pixels wide, wider than the 176-pixel clip used in paint.
		bgImg = Image.createImage(192, 220);
		backBuffer = bgImg.getGraphics();

		loadResources("/d1", true);

		// Image data is set before any sprite loads.
		Sprite.imageData = readResource(0, false);
		smallFont = new Sprite();
		smallFont.load(readResource(1, false), 0);
		small = new Sprite();
		small.load(readResource(2, false), 0);
		small.finish();
		background = new Sprite();
		background.load(readResource(5, false), 0);

		loadTable(0, readResource(3, false), readResource(4, false));

		// The pack arrays are dropped here; the sprites and table keep whatever they took from the
		// entries.
		releaseResources2();
	}

	/**
	 * Runs on the game thread before the main loop. Each splash screen is shown by setting banner
	 * and blocking in waitFrames, and its assets are freed once it is no longer needed.
	 */
	private void initGame()
	{
		super.setFullScreenMode(true);

		loadTitleScreen();

		// Screen 1 is drawn for 31 frames at 100 ms, and smallFont is freed afterwards.
		banner = 1;
		System.currentTimeMillis();
		repaintFrame();
		waitFrames(30, 100);
		smallFont = null;
		System.gc();
		// Screen 2 is shown twice, first with subCounter 0 for 31 frames and then with 1 for 21
		// frames.
		banner = 2;
		subCounter = 0;
		System.currentTimeMillis();
		repaintFrame();
		waitFrames(30, 100);
		subCounter++;
		System.currentTimeMillis();
		repaintFrame();
		waitFrames(20, 100);
		background = null;
		System.gc();
		System.currentTimeMillis();
		// Screen 4 is active while initGame2 runs, so paint, if called, shows the loading screen.
		banner = 4;
		initGame2();
		banner = 6;
		// The next screen is chosen from the music setting before it is switched off, so loadLevel
		// receives 1 if music was on and 2 if not.
		int nextBanner = musicOn ? 1 : 2;
		musicOn = false;
		loadLevel(6, nextBanner);
		setInputLock(2);
	}

}
