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
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameWorld extends Canvas implements Runnable
{
	/**
	 * Seeded from the clock so each run gets a different sequence from nextRandom.
	 */
	public static int randomSeed = (int) System.currentTimeMillis();
	public static String versionString = "x.x.x";
	public static String appVersionKey = "MIDlet-Version";
	public static String versionTag = "MI3";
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
	public static String[] loadingDots;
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
	public static Sprite splashSprite;
	public static Sprite background;
	public static Sprite smallFont;
	public static Sprite tileLayer;
	public static Sprite menuLayer;
	public static Sprite[] sprites;
	public static Sprite shopSprite;
	public static Sprite titleSprite;
	public static Sprite frameSprite;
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
	public static int[] stateStack;
	public static int[] stackZ;
	public static int selAlt;
	public static int cursorRow;
	public static int[] levelData2;
	public static int menuCount;
	public static int levelId;
	public static int appBackMode;
	public static int subCounter;
	public static int[] panelRect;
	public static int flag;
	public static int menuIndex;
	public static int totalLevels;
	public static int stateP1;
	public static int stateP2;
	public static int stateP3;
	public static int unlockedLevels;
	public static int focusX;
	public static int chapterIndex;
	public static int difficulty2;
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
	public static byte[] levelRanks;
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
	public static Sprite introImage;
	public static Sprite mainLayer;
	public static Sprite puzzleImages;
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
	public static int blinkTimer;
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
	public static int activeActorCount;
	public static int selectionCount;
	public static int selectionStrip;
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
	public static byte[][] levelDataSets;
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
	public static int nextActorId;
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
	public static Image backgroundImage;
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
	public static byte[][] stringBytes;
	public static short[][] stringOffsets;

	/**
	 * Fills in the tables and defaults that the field declarations leave unset.
	 */
	static
	{
		String[] mimeTypes = {"audio/x-tone-seq", "audio/x-wav", "audio/midi"};
		cursorIndex = -1;
		stackScreens = new int[8];
		stateStack = new int[8];
		stackZ = new int[8];
		// -1 marks the eight-slot screen stack as empty.
		selAlt = -1;
		appBackMode = 1;
		bestScores = new int[11];
		levelRanks = new byte[11];
		levelSchedule = new int[]{3, 3, 1, 2, 2, 1, 0, 0, 0, 0};
		levelMask = new int[]{13, 13, 2, 2, 2, 15, 13, 13, 13, 1, 4, 8, 13, 2, 13, 2, 2, 13, 2, 13, 2};
		objectTypeTable = new int[]{0, 4918017, 4921344, 4459774, 4459774, 4459774, 4460031, 3585, 266239, 266254, 263935, 262655,
				262911, 262918, 267518, 267774, 6419, 0, 269054, 267795, 268037, 267016, 0, 269576, 266760, 0, 5317634,
				5580804, 5319426, 6631171, 6631427, 6367748, 5319952, 5320194, 5583619};
		scrollMode = false;
		stateP3 = 1;
		unlockedLevels = 1;
		chapterIndex = 0;
		// Starts from the first entry of levelSchedule, which gives 3.
		difficulty2 = levelSchedule[chapterIndex];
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
		activeActorCount = -1;
		selectionCount = 0;
		selectionStrip = 0;
		deathCount = 0;
		selectedItem = -1;
		killCount = 0;
		levelDataSets = new byte[4][];
		mapId = -1;
		lastMapId = -1;
		startX = -1;
		startY = -1;
		cameraLocked = false;
		hitFlashTimer = 0;
		settings = new int[12];
		backupCells = new int[232];
		recycledIds = new int[232];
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
		stringBytes = new byte[5][];
		stringOffsets = new short[5][];
	}

	/**
	 * Makes this canvas the current displayable, then starts the game thread, which runs run on
	 * this instance.
	 */
	public GameWorld()
	{
		Display.getDisplay(cMIDlet.instance).setCurrent(this);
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
			Display.getDisplay(cMIDlet.instance).setCurrent(this);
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
		Display.getDisplay(cMIDlet.instance).setCurrent(null);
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
		activeActorCount = -1;
		setInputLock(1);
		// On these screens the cursor row depends on the level: levels 4 and 5 always take row 2,
		// and the others take row 2 only if bits 16 or 17 of levelData2[1] are set.
		if (banner == 6 || banner == 17)
		{
			if (currentState != 5 && currentState != 4)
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
		cMIDlet.instance.destroyApp(true);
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
				drawFrame2();
				break;
			case 1:
				drawBackdrop();
				break;
			case 2:
				drawTitle();
				break;
			case 6:
				runPlayScreen();
				break;
			case 12:
				runMenuScreen();
				break;
			case 7:
				updateScoreTable();
				break;
			case 19:
				updateLevelResults();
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
				updateBriefing();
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
				runOptionsScreen();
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
				updateTransition();
				break;
			case 25:
				updateScene();
				break;
			case 23:
				tick();
				break;
			case 20:
				updateTimedMessage();
				break;
			case 21:
				updateMessageBox();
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
						int got = 0;
						int count;
						while (got < size && (count = resourceStream.read(resourceData[i], got, size - got)) > 0)
						{
							got += count;
						}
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
					while (skip > 0)
					{
						long skipped = resourceStream.skip(skip);
						if (skipped <= 0)
						{
							if (resourceStream.read() < 0)
							{
								break;
							}
							skipped = 1;
						}
						skip -= skipped;
					}
				}
				data = new byte[size];
				int got = 0;
				int count;
				while (got < size && (count = resourceStream.read(data, got, size - got)) > 0)
				{
					got += count;
				}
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
		Actor.player = null;
		Sprite.sharedState[0] = 0;
		System.gc();

		// The offscreen buffer is 192 pixels wide, wider than the 176-pixel clip used in paint.
		backgroundImage = Image.createImage(192, 220);
		backBuffer = backgroundImage.getGraphics();

		loadResources("/d1", true);

		// Image data is set before any sprite loads.
		Sprite.defaultData = readResource(0, false);
		splashSprite = new Sprite();
		splashSprite.load(readResource(1, false), 0);
		smallFont = new Sprite();
		smallFont.load(readResource(2, false), 0);
		smallFont.prepare();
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

		// Screen 1 is drawn for 31 frames at 100 ms, and splashSprite is freed afterwards.
		banner = 1;
		System.currentTimeMillis();
		repaintFrame();
		waitFrames(30, 100);
		splashSprite = null;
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

/*
 * A 176x220 MIDP canvas drives a menu-driven game through static state, with the integer `banner`
 * selecting which screen routine runs. Loading is done in counted steps: `loadProgress` feeds a
 * centred progress bar and picks which resource is loaded on each call. Menus are int tables taken
 * from `animFrames`; `loadLevel` selects one, `handleInput` moves the cursor and `handleCommand`
 * acts on the chosen entry. Entering a submenu goes through `pushState`, which saves banner, table
 * and cursor on three parallel stacks; `popState` restores them. Most screens draw once into
 * `bufferImage` on their first frame, then blit it each frame and paint moving parts over it.
 */

	public static int resultCode;
	public static int screenMode;
	public static int nextState;
	public static int lastKey;
	public static Sprite largeFont;
	public static Sprite backgroundSprite;
	public static int levelIndex;
	public static int offsetX = 0;
	public static int offsetY = 0;
	public static boolean appSkip = true;
	public static boolean hintsEnabled = true;
	public static int savedX;
	public static int savedY;
	public static int loadProgress;
	public static int visibleCount;
	public static int selectableCount;
	public static int currentPage;
	public static int markerX;
	public static int markerY;
	public static int markerTimer;
	public static int messageLength;
	public static int soundTimer;
	public static int vibrateTimer;
	public static int focusIndex;

	/**
	 * Loading runs in a fixed order and calls `tick2` between stages so the bar advances. Each
	 * table pair is released right after `loadTable` uses it, and `releaseResources2` runs only
	 * after the font is built from resource 0.
	 */
	private void initGame2() {
		persistState(false);
		versionString = ((MIDlet) cMIDlet.instance).getAppProperty(appVersionKey);
		loadProgress = 0;
		loadResources("/d2", true);
		tick2();
		// Resources 5 to 8 are read into slots 0 to 3 of `levelDataSets`, which must already have
		// at least four slots.
		for (int i = 0; i < 4; i++) {
			levelDataSets[i] = readResource(5 + i, false);
		}
		tick2();
		loadTable(1, readResource(1, false), readResource(2, false));
		releaseResource(1);
		releaseResource(2);
		tick2();
		loadTable(2, readResource(3, false), readResource(4, false));
		releaseResource(3);
		releaseResource(4);
		loadingDots = new String[5];
		loadingDots[0] = "";
		loadingDots[1] = ".";
		loadingDots[2] = "..";
		loadingDots[3] = "...";
		loadingDots[4] = getString(2, 107);
		tick2();
		largeFont = new Sprite();
		largeFont.load(readResource(0, false), 0);
		largeFont.prepare();
		releaseResources2();
		loadSoundsA();
		tick2();
		loadSoundsB();
		tick2();
		tick2();
		System.currentTimeMillis();
		System.gc();
		// Ends with a garbage collection and a short wait after the last load, before the first
		// screen starts.
		waitFrames(4, 100);
	}
	
	/**
	 * A negative `loadProgress` turns this into a no-op, so the counter can stop both counting and
	 * repainting.
	 */
	private void tick2() {
		if (loadProgress >= 0) {
			loadProgress++;
			repaintFrame();
		}
	}
	
	/**
	 * With `blit` true, the back buffer is cleared to black before it is copied to the screen.
	 * Otherwise the existing buffer is shown and a footer band is filled over it. In both cases
	 * the header and footer text come from `drawHeaderFooter(y)`.
	 */
	private static void drawFrame3(boolean blit, int y) {
		if (blit) {
			backBuffer.setClip(0, 0, 176, 220);
			backBuffer.setColor(0);
			backBuffer.fillRect(0, 0, 176, 220);
			screenGraphics.setClip(0, 0, 176, 220);
			screenGraphics.drawImage(backgroundImage, 0, 0, 20);
		} else {
			screenGraphics.setClip(0, 0, 176, 220);
			screenGraphics.drawImage(backgroundImage, 0, 0, 20);
			screenGraphics.setColor(8259);
			screenGraphics.fillRect(0, 194, 176, 26);
			screenGraphics.setColor(12131);
			screenGraphics.drawLine(0, 195, 176, 195);
		}

		smallFont.palette = 3;
		drawLabelRow(y);
	}

	private static void drawFrame2() {
		drawProgressBar();
	}
	
	/**
	 * The bar grows outward from x=88. For example, loadProgress 10 gives i = 88*10/20 = 44, a
	 * 88-pixel bar from x=44; at 20 it fills the full 176 width. Values above 20 would overrun the
	 * screen edges.
	 */
	private static void drawProgressBar() {
		drawFrame3(true, loadProgress);
		int i = 88 * loadProgress / 20;
		screenGraphics.setColor(6000848);
		screenGraphics.fillRect(88 - i, 206, i << 1, 6);
	}

	/**
	 * Copies the current list selection into `selLevel`/`selSubLevel`, then draws a framed
	 * briefing into the back buffer. Setting frame to 0 makes the next screen start with a fresh
	 * first frame.
	 */
	private static void drawLevelBriefing() {
		chapterIndex = selectionCount;
		difficulty2 = selectionStrip;
		currentMessage = getString(2, 60);
		messageLength = currentMessage.length();
		banner = 15;
		
		drawScreen(36, -1, 47, 46);
		
		largeFont.palette = 3;
		largeFont.drawString(backBuffer, getString(2, 3 + chapterIndex), 13, 58, 20);
		smallFont.palette = 0;
		smallFont.drawString(backBuffer, getString(2, 38), 13, 75, 20);
		smallFont.drawString(backBuffer, getString(2, 39), 13, 85, 20);
		smallFont.drawString(backBuffer, getString(2, 37), 43, 75, 20);
		smallFont.drawString(backBuffer, getString(2, 23 + difficulty2), 43, 85, 20);
		backBuffer.setColor(6000848);
		backBuffer.drawLine(13, 70, 163, 70);
		backBuffer.drawLine(13, 95, 163, 95);
		frame = 0;
	}

	private static void drawBackdrop() {
		// Does nothing until the splash sprite has been loaded.
		if (splashSprite == null) {
			return;
		}
		screenGraphics.setColor(0x000000);
		screenGraphics.fillRect(0, 0, 176, 220);
		splashSprite.draw(screenGraphics, 0, 88, 110, 0, 0, 0);
	}

	private static void drawTitle() {
		screenGraphics.setColor(0xff000000);
		screenGraphics.fillRect(0, 0, 176, 220);

		// Page 0 shows the logo; any other page shows wrapped text centred on the screen.
		if (subCounter == 0) {
			background.draw(screenGraphics, 0, 88, 110, 0, 0, 0);
			return;
		}
		smallFont.palette = 3;
		smallFont.drawText(screenGraphics, getString(0, 0), 88, 110, 176, 3);
	}
	
	/**
	 * Saves banner, menu table and cursor, then resets the cursor to entry 1. The stack has no
	 * bound check, so nesting depth must stay within the length of the stack arrays.
	 */
	private static void pushState() {
		selAlt++;
		stackScreens[selAlt] = banner;
		stateStack[selAlt] = currentState;
		stackZ[selAlt] = cursorRow;
		cursorRow = 1;
		frame = 0;
		if (banner == 6 || banner == 17) {
			updateFlags();
		}
	}
	
	private static void popState() {
		// `banner` is restored before `loadLevel`, so the `updateFlags` check below sees the
		// screen being returned to.
		banner = stackScreens[selAlt];
		loadLevel(stateStack[selAlt], stackZ[selAlt]);
		selAlt--;
		frame = 0;
		if (banner == 6) {
			updateFlags();
		}
	}
	
	private static void switchState(int state) {
		pushState();
		loadLevel(state, 1);
		dirtyFlags = -1;
	}

	// Menu entries: index 0 is the title, the last two are the soft key commands;
	// 0x20000 marks a hidden entry, 0x10000 a disabled one.
	private static void loadLevel(int state, int level) {
		currentState = state;
		cursorRow = level;
		levelData2 = animFrames[state];
		visibleCount = 0;
		selectableCount = 0;
		for (int i = 1; i <= levelData2.length - 3; i++) {
			if ((levelData2[i] & 0x20000) == 0) {
				visibleCount++;
				if ((levelData2[i] & 0x10000) == 0) {
					selectableCount++;
				}
			}
		}
		if (selectableCount > 0) {
			while ((levelData2[cursorRow] & 0x30000) != 0) {
				cursorRow++;
				if (cursorRow > levelData2.length - 3) {
					cursorRow = 1;
				}
			}
		}
	}
	
	/**
	 * Toggle options map to a pair of strings: id when the setting is on, id+1 when it is off. Ids
	 * 17 and 20 are offset by `appBackMode` (0..2), and id 2 picks string 2 or 3 depending on
	 * whether more than one level is unlocked.
	 */
	private static String getLabel(int id) {
		if (id == 11) {
			return getString(1, musicOn ? id : id + 1);
		}
		if (id == 13) {
			return getString(1, appSkip ? id : id + 1);
		}
		if (id == 15) {
			return getString(1, hintsEnabled ? id : id + 1);
		}
		if (id == 20) {
			return getString(1, id + appBackMode);
		}
		if (id == 17) {
			return getString(1, id + appBackMode);
		}
		if (id == 2) {
			return getString(1, unlockedLevels < 2 ? 2 : 3);
		}
		return getString(1, id);
	}

	
	/**
	 * All 16 lines land on the same row y. Each line is narrower and brighter than the last: i=0
	 * gives grey 15 across the full width, and i=15 gives grey 255 with w = 88 - 82 = 6. The
	 * result is a row that brightens towards the centre.
	 */
	private static void drawGradient(Graphics g, int y) {
		int i = 0;
		do {
			int v = 15 + (i << 4);
			int w = 88 - ((88 * i) >> 4);
			g.setColor(v, v, v);
			g.drawLine(88 - w, y, 88 + w - 1, y);
			i++;
		} while (i < 16);
	}

	private static void drawMenuItems(Graphics g, int yoff) {
		g.setClip(0, 0, 176, 220);
		int n = levelData2.length - 3;
		// Vertical centring is used only on banner 17. For example, 5 visible items with yoff 145
		// start at y = 120; other screens start directly at yoff.
		int y = yoff - visibleCount * 10 / 2;
		if (banner != 17) {
			y = yoff;
		}
		// The value 49 (0x31) marks an empty slot here, in `handleInput` and in `drawHud`, so no
		// title is drawn.
		if ((levelData2[0] & 0xffff) != 49) {
			if (banner == 17) {
				y += 5;
				largeFont.palette = 2;
				largeFont.drawString(g, getLabel(levelData2[0] & 0xffff), 88, y - 10, 17);
			} else {
				largeFont.palette = 2;
				largeFont.drawString(g, getLabel(levelData2[0] & 0xffff), 88, y - 10, 17);
			}
		}
		int i = 1;
		// `i` walks all table entries, while `j` counts only the rows actually drawn, so hidden
		// entries leave no gap.
		int j = 1;
		while (i <= n) {
			if (i == cursorRow) {
				// the selected entry blinks
				animFrame++;
				if ((animFrame % 4) < 2) {
					largeFont.palette = 3;
				} else {
					largeFont.palette = 0;
				}
				// While the cursor is on entry 0x11, it is drawn with label 0x14 and then put
				// back. The table itself is left unchanged between frames.
				if (levelData2[cursorRow] == 0x11) {
					levelData2[cursorRow] = 0x14;
				}

				largeFont.drawString(g, getLabel(levelData2[cursorRow] & 0xffff), 88, y + j * 10, 33);
				if (levelData2[cursorRow] == 0x14) {
					levelData2[cursorRow] = 0x11;
				}
				j++;
			} else {
				int v = levelData2[i];
				if ((v & 0x20000) == 0) {
					if ((v & 0x10000) != 0) {
						smallFont.palette = 5;
					} else {
						smallFont.palette = 3;
					}
					smallFont.drawString(g, getLabel(v & 0xffff), 88, y + j * 10, 33);
					j++;
				}
			}
			i++;
		}
	}

	private static void handleInput() {
		if (selectableCount > 0) {
			// Up and down move the cursor with wraparound, skipping hidden and disabled entries.
			// Because `selectableCount` is above zero, each do-while is sure to find an entry and
			// stop.
			if ((keyState & 0x404) != 0) {
				do {
					cursorRow--;
					if (cursorRow <= 0) {
						cursorRow = levelData2.length - 3;
					}
				} while ((levelData2[cursorRow] & 0x30000) != 0);
			} else if ((keyState & 0x900) != 0) {
				do {
					cursorRow++;
					if (cursorRow > levelData2.length - 3) {
						cursorRow = 1;
					}
				} while ((levelData2[cursorRow] & 0x30000) != 0);
			}
		}
		
		// The two soft keys dispatch the commands stored in the last two table slots, and the
		// select keys dispatch the highlighted entry. Priority follows this order, so a soft key
		// wins if several bits are set.
		if ((keyState & 0x8000) != 0) {
			if (levelData2[levelData2.length - 2] != 0x31) {
				handleCommand(levelData2[levelData2.length - 2]);
			}
		} else if ((keyState & 0x10000) != 0) {
			if (levelData2[levelData2.length - 1] != 0x31) {
				handleCommand(levelData2[levelData2.length - 1]);
			}
		} else if ((keyState & 0x4020) != 0 && selectableCount > 0) {
			handleCommand(levelData2[cursorRow]);
		}
		
		if ((keyState & comboMasks[comboIndex]) != 0) {
			comboIndex++;
			if (comboIndex == comboMasks.length) {
				toggleMode();
				comboIndex = 0;
				return;
			}
		} else if (keyState != 0) {
			comboIndex = 0;
		}
	}

	/**
	 * Entries flagged 0x10000 are disabled and ignored; the command id is the low 16 bits. Most
	 * cases either open a nested screen through `pushState` or `switchState`, or flip a setting
	 * and set frame to 0 so it is redrawn.
	 */
	private static void handleCommand(int command) {
		if ((command & 0x10000) != 0) {
			return;
		}
		command &= 0xffff;
		switch (command) {
		case 0:
		case 47:
			switchState(0);
			return;
		case 1:
			pushState();
			selectionCount = chapterIndex;
			// `appBackMode` is capped at (levelTimeFloor-1)/10; for example, levelTimeFloor 15
			// allows modes 0 and 1. The selection is then pulled back below `unlockedLevels`.
			while (appBackMode > ((levelTimeFloor - 1) / 10)) {
				appBackMode--;
			}
			while (selectionCount >= unlockedLevels) {
				appBackMode = 0;
				selectionCount--;
			}
			selectionStrip = levelSchedule[selectionCount];
			banner = 33;
			frame = 0;
			return;
		case 2:
			pushState();
			if (unlockedLevels < 2) {
				focusIndex = -1;
				banner = 33;
				frame = 0;
			} else {
				banner = 12;
			}
			selectionCount = chapterIndex;
			selectionStrip = difficulty2;
			return;
		case 4:
			switchState(1);
			return;
		case 5:
			switchState(2);
			return;
		case 6:
			pushState();
			banner = 7;
			return;
		case 7:
			pushState();
			banner = 9;
			extraCount = 1;
			currentPage = 0;
			return;
		case 9:
			pushState();
			initScrollText();
			return;
		case 10:
			switchState(5);
			cursorRow = 2;
			return;
		case 0xb:
			musicOn = !musicOn;
			if (!musicOn) {
				stopSounds();
			}
			frame = 0;
			return;
		case 0xd:
			appSkip = !appSkip;
			frame = 0;
			if (!appSkip) {
				clearMessage();
			}
			return;
		case 0xf:
			hintsEnabled = !hintsEnabled;
			frame = 0;
			return;
		case 0x11:
			// Cycles through 0..2 and skips modes beyond the cap. Mode 0 always satisfies the cap,
			// so the loop ends.
			do {
				appBackMode++;
				appBackMode %= 3;
			} while (appBackMode > ((levelTimeFloor - 1) / 10));
			frame = 0;
			return;
		case 0x19:
			switchState(8);
			return;
		case 0x1a:
			// `currentLevel` cycles modulo 3 here and modulo 5 in case 0x1c, before `finishLevel`
			// runs with a case-specific argument.
			pushState();
			currentLevel++;
			currentLevel %= 3;
			changeState(26);
			return;
		case 0x1b:
			pushState();
			changeState(28);
			return;
		case 0x1c:
			pushState();
			currentLevel++;
			currentLevel %= 5;
			changeState(27);
			return;
		case 0x1e:
			setInputLock(2);
			dirtyFlags = -1;
			activeActorCount = -1;
			popState();
			return;
		case 0x1f:
			setInputLock(2);
			popState();
			resetLevel(255);
			killCount++;
			return;
		case 0x20:
			if (banner == 16) {
				pushState();
				previousState = banner;
				banner = 17;
				loadLevel(4, 2);
				dirtyFlags = -1;
				return;
			}
			switchState(4);
			cursorRow = 2;
			return;
		case 0x22:
			banner = 0;
			return;
		// Ends any running script, frees resources and unwinds the whole screen stack before
		// showing the exit message.
		case 0x25:
			endScript();
			releaseResources(true);
			
			while (selAlt >= 0) {
				popState();
			}
			stopSounds();
			setInputLock(2);
			
			showMessage(getString(2, 109), 0L, banner);
			return;
		case 0x28:
		case 0x29:
			// Command 0x28 turns music on and 0x29 turns it off. Both then go straight to the main
			// menu (banner 6, table 0) without pushing state.
			musicOn = command == 0x28;
			playSound(9);
			banner = 6;
			updateFlags();
			loadLevel(0, 1);
			frame = 0;
			dirtyFlags = -1;
			setInputLock(2);
			return;
		case 0x23:
		case 0x26:
		case 0x2a:
			popState();
			return;
		case 0x2b:
			// Acts as a soft key that runs the highlighted entry, re-dispatching it through this
			// method.
			if (selectableCount > 0) {
				handleCommand(levelData2[cursorRow]);
			}
			return;
		}
	}
	
	/**
	 * Sets or clears the hidden and disabled bits on specific menu entries from progress and mode.
	 * It must run whenever banner 6 or 17 is entered so those menus show the right entries.
	 */
	private static void updateFlags() {
		if (levelTimeFloor <= 1) {
			animFrames[0][1] |= 0x10000;
		} else {
			animFrames[0][1] &= ~0x10000;
		}
		
		if (debugMode) {
			animFrames[1][5] &= ~0x20000;
		} else {
			animFrames[1][5] |= 0x20000;
		}
		
		if (previousState == 16 && banner == 17 && difficulty2 != 1) {
			animFrames[2][3] |= 0x20000;
		} else {
			animFrames[2][3] &= ~0x20000;
		}
		
		// In this case entry 4 of table 2 is only hidden; the disabled-bit update below is skipped
		// and that bit keeps its previous value.
		if (previousState == 16 && banner == 17) {
			animFrames[2][4] |= 0x20000;
			return;
		}
		animFrames[2][4] &= ~0x20000;
		
		if (levelTimeFloor <= 10) {
			animFrames[2][4] |= 0x10000;
			return;
		}
		animFrames[2][4] &= ~0x10000;
	}

	// Switches to the loading screen when the menu sprites are not loaded.
	private static boolean checkAssets() {
		if (backgroundSprite != null && titleSprite != null && frameSprite != null) {
			return false;
		}
		nextState = banner;
		if (loadProgress != 7 && loadProgress != 6) {
			loadProgress = 0;
		}
		banner = 36;
		return true;
	}
	
	/**
	 * Each call draws the bar, performs the step for the current `loadProgress` and then advances
	 * it. Values with no case only move the bar. The sprites must be created in cases 10 to 13
	 * before case 14 releases the resource data they were read from.
	 */
	private static void loadStep() {
		drawProgressBar();
		
		switch (loadProgress) {
		case 8:
			if (sprites != null) {
				int i;
				for (i = 0; i < 21; i++) {
					if (sprites[i] != null) {
						sprites[i] = null;
					}
				}
				System.gc();
			}

			sprites = null;

			break;

		case 9:
			loadResources("/s5", true);
			break;
			
		case 10:
			backgroundSprite = new Sprite();
			backgroundSprite.load(readResource(0, false), 0);
			break;

		case 11:
			titleSprite = new Sprite();
			titleSprite.load(readResource(1, false), 0);
			break;

		case 13:
			frameSprite = new Sprite();
			frameSprite.load(readResource(2, false), 0);
			break;

		case 14:
			releaseResources2();
			break;

		case 15:
			backgroundSprite.palette = 0;
			backBuffer.setClip(0, 0, 176, 220);
			backBuffer.setColor(0);
			backBuffer.fillRect(0, 0, 176, 220);
			break;

		case 16:
			System.gc();
			break;
		case 17:
			System.gc();
			break;
		case 18:
			System.gc();
			break;
		
		case 21:
			banner = nextState;
			frame = 0;
			break;
		default:
			break;
		}

		loadProgress++;
	}
	
	private static void unloadStep() {
		screenGraphics.setClip(0, 0, 176, 220);
		
		// While `dirtyFlags` is set, a call only redraws the screen and clears the flag without
		// advancing. The loading work therefore starts on the following call.
		if (dirtyFlags != 0) { 
			drawFrame3(true, loadProgress);
		}
		
		smallFont.palette = 3;
		drawLabelRow(loadProgress);
		int i = 88 * loadProgress / 20;
		screenGraphics.setColor(6000848);
		screenGraphics.fillRect(88 - i, 206, i << 1, 6);
		
		if (dirtyFlags != 0) {
			dirtyFlags = 0;
			return;
		}
		
		switch (loadProgress) {

		case 8:
			releaseResources(false);
			break;

		case 9:
			loadResources("/s5", true);
			break;

		case 10:
			frameSprite = new Sprite();
			frameSprite.load(readResource(2, false), 0);
			releaseResources2();
			break;

		case 11:
			System.gc();
			break;
		case 21:
			banner = nextState;
			frame = 0;
			break;
		default:
			break;
		}

		loadProgress++;
	}
	
	/**
	 * Frame 1 composes the background, title and soft key labels into the back buffer. Later
	 * frames only blit that buffer and draw the blinking menu over it, then read input.
	 */
	private static void runPlayScreen() {
		frame++;
		
		if (checkAssets()) {
			return;
		}
		
		int i = findReadyPlayer();
		
		if (i == -1) {
			playSound(9);
		}
		
		backBuffer.setClip(0, 0, 176, 220);
		screenGraphics.setClip(0, 0, 176, 220);
		
		if (frame == 1) {
			System.gc();
			backBuffer.setColor(0);
			backBuffer.fillRect(0, 0, 176, 220);
			backgroundSprite.draw(backBuffer, 0, 88, 110, 0, 0, 0);

			titleSprite.draw(backBuffer, 0, 88, 56, 0, 0, 0);
			titleSprite.draw(backBuffer, 1, 88, 208, 0, 0, 0);
			
			drawHud(backBuffer, levelData2[levelData2.length - 2], levelData2[levelData2.length - 1]);
		}

		screenGraphics.drawImage(backgroundImage, 0, 0, 20);
		
		drawMenuItems(screenGraphics, 145);
		handleInput();
	}
	
	/**
	 * Switches between two fixed progress states: either all 10 levels with floor 31, or one level
	 * with floor 1. It resets the selection and menu flags, then persists the new state.
	 */
	private static void toggleMode() {
		if (debugMode) {
			debugMode = false;
			Actor.scoreA = 0;
			unlockedLevels = 1;
			levelTimeFloor = 1;
		} else {
			debugMode = true;
			Actor.scoreA = 0xffffff;
			unlockedLevels = 10;
			levelTimeFloor = 31;
		}
		chapterIndex = 0;
		difficulty2 = levelSchedule[chapterIndex];
		appBackMode = 0;
		updateFlags();
		persistState(true);
		System.gc();
	}

	private static void runMenuScreen() {
		if (findReadyPlayer() == -1) {
			playSound(9);
		}
		
		frame++;
		
		if (frame == 1) {
			// The selection is clamped into 0..unlockedLevels-1 once, on the first frame of the
			// screen.
			if (selectionCount < 0) {
				selectionCount = 0;
			}
			
			if (selectionCount > unlockedLevels - 1) {
				selectionCount = unlockedLevels - 1;
			}
			
			if (checkAssets()) {
				return;
			}
			drawScreen(0, -1, 42, 49);
		}
		
		if (frame == 1 || dirtyFlags != 0) {
			drawPageDots();
			dirtyFlags = 0;
		}
		
		drawHeader();
		
		// A level is locked when levelTimeFloor <= selectionCount + appBackMode*10. For example,
		// floor 12 with mode 1 locks selection 2 (2 + 10 = 12). Locked levels show a message
		// instead of the soft key labels and ignore select.
		if (levelTimeFloor <= (selectionCount + appBackMode * 10)) {
			screenGraphics.setClip(0, 0, 176, 220);
			largeFont.palette = 2;
			largeFont.drawString(screenGraphics, getString(2, 2), 88, 207, 3);
		}
		
		if (unlockedLevels > selectionCount && levelTimeFloor > (selectionCount + appBackMode * 10)) {
			drawHud(screenGraphics, 49, 43);
		}

		if ((keyState & 0x14020) != 0 && unlockedLevels > selectionCount && levelTimeFloor > (selectionCount + appBackMode * 10)) {
			pushState();
			focusIndex = -1;

			drawMenuBackground(backBuffer);
			drawLevelBriefing();
			return;
		}
		
		if ((keyState & 0x8000) != 0) {
			while (selAlt >= 0) {
				popState();
			}
			showMessage(getString(2, 109), 0L, banner);
			setInputLock(2);
			stopSounds();
			dirtyFlags = -1;
			return;
		}

		if ((keyState & 0x1010) != 0) {
			// Adding 9 modulo 10 steps back by one with wraparound, so 0 becomes 9. Setting
			// `dirtyFlags` makes the next frame redraw the page dots.
			selectionCount += 9;
			selectionCount %= 10;
			selectionStrip = levelSchedule[selectionCount];

			dirtyFlags = 0xffffff;
			return;
		}
		
		if ((keyState & 0x2040) != 0) {
			selectionCount++;
			selectionCount %= 10;
			selectionStrip = levelSchedule[selectionCount];

			dirtyFlags = 0xffffff;
		}
	}
	
	private static void runOptionsScreen() {
		frame++;
		if (frame == 1) {
			if (selectionCount < 0) {
				selectionCount = 0;
			}
			if (selectionCount > unlockedLevels - 1) {
				selectionCount = unlockedLevels - 1;
			}

			drawScreen(1, -1, 47, 45);
		}

		if (frame == 1 || dirtyFlags != 0) {
			drawPageDots();
			dirtyFlags = 0;
		}

		drawHeader();

		if ((keyState & 0x14020) != 0) {
			pushState();
			focusIndex = -1;
			drawLevelBriefing();
			return;
		}
		
		if ((keyState & 0x8000) != 0) {
			while (selAlt >= 0) {
				popState();
			}
			
			showMessage(getString(2, 109), 0L, banner);
			setInputLock(2);
			stopSounds();
			dirtyFlags = -1;
			return;
		}
	}
	
	/**
	 * Left label is drawn right-aligned at the bottom-right corner, right label left-aligned at
	 * the bottom-left. A label id of 49 is skipped, and the palette depends on the current screen.
	 */
	private static void drawHud(Graphics g, int left, int right) {
		if (banner == 29 || banner == 15 || banner == 17) {
			smallFont.palette = 0;
		} else {
			smallFont.palette = 3;
		}

		if (left != 49) {
			smallFont.drawString(g, getString(1, left), 174, 219, 40);
		}
		if (right != 49) {
			smallFont.drawString(g, getString(1, right), 2, 219, 36);
		}
	}
	
	// Draws a window tiled from 16x16 frame pieces with its title above it.
	private static void drawFrame(int x, int y, int w, int h, int title) {
		// Tile counts round up, so a window 160 by 146 uses 10 columns and 10 rows. The clip keeps
		// the last row from drawing past the bottom edge. Edges are drawn with their own clips so
		// they stay inside the window span, and the four corners are drawn last, on top.
		int cw = 16;
		int ch = 16;
		int cols = (w + cw - 1) / cw;
		int rows = (h + ch - 1) / ch;
		int i;
		int j;
		
		backBuffer.setClip(x, y, w, h);
		for (i = 0; i < cols; i++) {
			for (j = 0; j < rows; j++) {
				frameSprite.draw(backBuffer, 17, x + i*cw, y + j*ch, 0, 0, 0);
			}
		}
		backBuffer.setClip(x, 0, w, 220);
		for (i = 0; i < cols; i++) {
			frameSprite.draw(backBuffer, 15, x + i*cw, y, 0, 0, 0);
			frameSprite.draw(backBuffer, 15, x + i*cw, y + h, 2, 0, 0);
		}
		backBuffer.setClip(0, y, 176, h);
		for (j = 0; j < rows; j++) {
			frameSprite.draw(backBuffer, 16, x, y + j*ch, 0, 0, 0);
			frameSprite.draw(backBuffer, 16, x + w, y + j*ch, 1, 0, 0);
		}
		backBuffer.setClip(0, 0, 176, 220);
		frameSprite.draw(backBuffer, 11, x, y, 0, 0, 0);
		frameSprite.draw(backBuffer, 12, x + w, y, 0, 0, 0);
		frameSprite.draw(backBuffer, 13, x, y + h, 0, 0, 0);
		frameSprite.draw(backBuffer, 14, x + w, y + h, 0, 0, 0);
		
		smallFont.palette = 0;
		smallFont.drawString(backBuffer, getString(2, title), x + 42, y - 10, 17);
	}
	
	/**
	 * Paints the fixed layout into the back buffer: header band 0..24, body 24..194, footer
	 * 194..220. It then draws a framed window whose size depends on the banner, the title text and
	 * the soft key labels.
	 */
	private static void drawScreen(int titleId, int frameTitle, int left, int right) {
		backBuffer.setClip(0, 0, 176, 220);
		backBuffer.setColor(5424);
		backBuffer.fillRect(0, 24, 176, 170);
		backBuffer.setColor(8259);
		backBuffer.fillRect(0, 0, 176, 24);
		backBuffer.fillRect(0, 194, 176, 26);
		backBuffer.setColor(12131);
		backBuffer.drawLine(0, 23, 176, 23);
		backBuffer.drawLine(0, 195, 176, 195);
		backBuffer.setColor(0x00050305);
		backBuffer.drawLine(0, 25, 176, 25);
		backBuffer.drawLine(0, 193, 176, 193);

		if (banner == 7) {
			drawFrame(8, 42, 160, 144, frameTitle);
		} else if (banner == 12 || banner == 33) {
			drawFrame(8, 42, 160, 146, frameTitle);
		} else if (banner == 30 || banner == 31 || banner == 32 || banner == 19) {
			drawFrame(8, 45, 160, 144, frameTitle);
		} else if (banner == 29 || banner == 15) {
			drawFrame(8, 47, 160, 128, frameTitle);
		} else {
			drawFrame(8, 42, 160, 146, frameTitle);
		}
		
		largeFont.palette = 2;
		largeFont.drawText(backBuffer, getString(2, titleId), 88, 12, 176, 3);
		drawHud(backBuffer, left, right);
	}

	/**
	 * Paints the menu background into g, as the first frame of the main menu does.
	 */
	private static void drawMenuBackground(Graphics g) {
		g.setClip(0, 0, 176, 220);
		g.setColor(0);
		g.fillRect(0, 0, 176, 220);
		backgroundSprite.draw(g, 0, 88, 110, 0, 0, 0);
	}


/*
 * GameWorld is the game's MIDP Canvas and keeps nearly all shared state in static fields that each
 * screen routine reads and writes: a page picker, a scrolling text roll, the gameplay tick, an
 * overlay menu over a captured frame, and a paged message reveal. banner selects the active screen
 * and previousState remembers where an overlay came from. frame counts ticks since a screen was
 * entered, so frame == 1 triggers one-time drawing, and a non-zero dirtyFlags forces a full
 * repaint. keyState holds this tick's pressed bits and keysHeld the held bits. Screens usually
 * prepare content through backBuffer and then copy backgroundImage to screenGraphics every tick.
 */

    public static int menuIndex2;
    public static int flashTimer2;
    public static int loadStep;
    /**
     * Pixel y of each of the 72 scroll lines within the roll, or -1 for spacer lines that draw
     * nothing.
     */
    public static int[] lineOffsets;
    public static int lastRow;
    public static int retryIndex;
    /**
     * Number of characters of currentMessage revealed so far.
     */
    public static int bonusTimer2;
    public static int bonusTimer3;
    public static int bannerTimer;
    public static Actor[] enemies;
    public static Actor[] backLayers;
    public static Actor[] items;
    public static Actor[] npcs;
    public static Actor[] effectPool;
    public static Actor[] exitActors;
    public static int cachedKeyA;
    public static int cachedKeyB;

    /**
     * Draws ten 6x6 squares 9 px apart from x = 43, so the last one sits at x = 124. Only the
     * square at savedItem gets the first colour.
     */
    private static void drawPageDots() {
        backBuffer.setClip(0, 0, 176, 220);

        for (int i = 0; i < 10; i++) {
            if (i == GameWorld.selectionCount) {
                backBuffer.setColor(16777215);
            } else {
                backBuffer.setColor(5942750);
            }

            backBuffer.fillRect(43 + i * 9, 75, 6, 6);
        }
    }

    private static void drawHeader() {
        screenGraphics.setClip(0, 0, 176, 220);
        screenGraphics.drawImage(backgroundImage, 0, 0, 20);
        // Alternates between base frames 4 and 7 every two ticks, which makes the arrow blink.
        int arrowFrame = GameWorld.frame % 4 < 2 ? 4 : 7;
        if (GameWorld.banner != 33) {
            // The first entry uses the base frame, the last uses base + 2 and any middle entry
            // uses base + 1. With arrowFrame 7 and a middle entry, frame 8 is painted.
            if (selectionCount == 0) {
                frameSprite.draw(screenGraphics, arrowFrame, 88, 96, 0, 0, 0);
            } else if (selectionCount == unlockedLevels - 1) {
                frameSprite.draw(screenGraphics, arrowFrame + 2, 88, 96, 0, 0, 0);
            } else {
                frameSprite.draw(screenGraphics, arrowFrame + 1, 88, 96, 0, 0, 0);
            }
        }

        drawInfoPanel(screenGraphics);
    }

    private static void drawInfoPanel(Graphics graphics) {
        graphics.setClip(0, 0, 176, 220);
        GameWorld.smallFont.palette = 0;
        // Description text comes from table 2 at 13 + savedItem and the title from 3 + savedItem,
        // so entries map one-to-one onto consecutive strings.
        GameWorld.smallFont.drawText(graphics, getString(2, 13 + GameWorld.selectionCount), 88, 120, 176, 3);
        // An index at or beyond entryCount gets different palettes and the extra string 2/2 in
        // place of the two labels.
        if (selectionCount < unlockedLevels) {
            GameWorld.largeFont.palette = 3;
            GameWorld.largeFont.drawString(graphics, getString(2, 3 + GameWorld.selectionCount), 88, 96, 3);
            GameWorld.smallFont.drawString(graphics, getLabel(17), 88, 135, 17);
            if (selectionStrip == 1) {
                GameWorld.smallFont.drawString(graphics, getLabel(15), 88, 145, 17);
            }
        } else {
            GameWorld.smallFont.palette = 4;
            GameWorld.smallFont.drawString(graphics, getString(2, 2), 88, 152, 17);
            GameWorld.largeFont.palette = 2;
            GameWorld.largeFont.drawString(graphics, getString(2, 3 + GameWorld.selectionCount), 88, 96, 3);
        }

        graphics.setColor(6000848);
        graphics.drawLine(28, 90, 148, 90);
        graphics.drawLine(28, 102, 148, 102);
    }

    private static void drawLabelRow(int index) {
        // Does nothing until labels is loaded. The second label is chosen by index % 4, so any
        // non-negative index works.
        if (loadingDots != null) {
            smallFont.drawString(screenGraphics, loadingDots[4], 88, 204, 33);
            // Sprite.textWidth is read right after drawing labels[4], so the second label is
            // placed relative to the width the font holds at that point.
            smallFont.drawString(screenGraphics, loadingDots[index % 4], 88 + (Sprite.textWidth >> 1), 204, 36);
        }

    }

    private static void updatePageSelect() {
        ++GameWorld.frame;
        // Bit 32768 leaves the screen. dirtyFlags is set to -1 so the restored screen repaints
        // fully.
        if ((GameWorld.keyState & 32768) != 0) {
            popState();
            GameWorld.dirtyFlags = -1;
        } else {
            if ((GameWorld.keyState & 65536) != 0) {
                ++currentPage;
                currentPage %= extraCount + 1;
                GameWorld.frame = 1;
            } else if ((GameWorld.keyState & 8256) != 0) {
                ++currentPage;
                currentPage %= extraCount + 1;
                GameWorld.frame = 1;
            } else if ((GameWorld.keyState & 4112) != 0) {
                // Adding extraCount modulo extraCount + 1 steps back one page without going
                // negative. With extraCount 3, page 0 becomes 3.
                currentPage += extraCount;
                currentPage %= extraCount + 1;
                GameWorld.frame = 1;
            }

            // Repaints only when the page changed, or on the first tick after entry. Other ticks
            // just copy the prepared image.
            if (GameWorld.frame == 1) {
                backBuffer.setClip(0, 0, 176, 220);
                backBuffer.setColor(-16777216);
                backBuffer.fillRect(0, 0, 176, 220);
                smallFont.palette = 3;
                smallFont.drawText(backBuffer, getString(2, 111 + currentPage), 88, 110, 176, 3);
                backBuffer.setColor(-16777216);
                backBuffer.fillRect(68, 210, 41, 10);
                smallFont.palette = 3;
                // Shows the page number one-based, for example "2 / 4" on page index 1 with
                // extraCount 3.
                smallFont.drawString(backBuffer, "" + (currentPage + 1) + " / " + (extraCount + 1), 88, 218, 33);
                drawHud(backBuffer, 42, 49);
                smallFont.palette = 3;
                // The last page gets a different corner glyph from the others.
                if (currentPage != extraCount) {
                    smallFont.drawString(backBuffer, "a", 8, 219, 40);
                } else {
                    smallFont.drawString(backBuffer, "b", 8, 219, 40);
                }
            }

            screenGraphics.drawImage(backgroundImage, 0, 0, 20);
        }
    }

    private static void initScrollText() {
        lineOffsets = new int[72];
        int offset = 0;

        for (int line = 0; line < 72; ++line) {
            lineOffsets[line] = -1;
            String text;
            if ((text = getString(2, 114 + line)).length() == 0) {
                offset += 12;
            } else if (text.charAt(0) == '*') {
                offset += 48;
            } else if (text.charAt(0) == '-') {
                offset += 4;
            } else {
                lineOffsets[line] = offset;
                offset += 12;
            }
        }

        // Adds 100 px of trailing space, then rounds down to a multiple of 16. An offset of 500
        // gives 600 & -16 = 592.
        chapter = offset + 100 & -16;
        flag = 0;
        lastRow = -1;
        selectionCount = 0;
        // 512 in 8.8 fixed point starts the roll at 2 px per tick.
        scrollSpeed = 512;
        GameWorld.frame = 0;
        GameWorld.dirtyFlags = -1;
        GameWorld.banner = 10;
        // Clears the area of the ring buffer before any rows are rendered into it.
        backBuffer.setClip(0, 0, 192, 192);
        backBuffer.setColor(-16777216);
        backBuffer.fillRect(0, 0, 192, 192);
    }

    private static void updateScrollText() {
        ++GameWorld.frame;
        if ((GameWorld.keyState & 32768) != 0) {
            // lineOffsets is released on exit, so initScrollText must run again before the next
            // use.
            lineOffsets = null;
            popState();
            backBuffer.setClip(0, 0, 176, 220);
            backBuffer.setColor(0);
            backBuffer.fillRect(0, 0, 176, 220);
        } else {
            // The black screen, the two gradient bars and the HUD are painted only when a repaint
            // is requested. Later ticks redraw just the scrolling window between them.
            if (GameWorld.dirtyFlags != 0) {
                GameWorld.dirtyFlags = 0;
                screenGraphics.setClip(0, 0, 176, 220);
                screenGraphics.setColor(-16777216);
                screenGraphics.fillRect(0, 0, 176, 220);
                drawGradient(screenGraphics, 9);
                drawGradient(screenGraphics, 210);
                drawHud(screenGraphics, 42, 49);
            }

            int targetSpeed;
            // Held bits 2304 speed up to 2048 (8 px per tick) and bits 1028 stop the roll.
            // Otherwise the current speed is kept as the target.
            if ((keysHeld & 2304) != 0) {
                targetSpeed = 2048;
            } else if ((keysHeld & 1028) != 0) {
                targetSpeed = 0;
            } else {
                targetSpeed = scrollSpeed;
            }

            // Moves the speed a quarter of the way to the target each tick. From 512 toward 2048
            // it becomes (1536 + 2048) / 4 = 896.
            scrollSpeed = (3 * scrollSpeed + targetSpeed) / 4;
            flag += scrollSpeed >> 8;
            // Wraps the roll to loop forever. lastRow = -1 guarantees row 0 is rendered again even
            // if it matches the old row.
            if (flag >= chapter) {
                lastRow = -1;
                flag = 0;
            }

            // The roll is handled in 8 px rows. rowOffset is the sub-row scroll within the current
            // row.
            int row = flag / 8;
            int rowOffset = flag % 8;
            // A new row is rendered only when the position crosses an 8 px boundary, so at most
            // one strip is drawn per tick.
            if (row != lastRow) {
                lastRow = row;
                ++selectionCount;
                if (selectionCount == 26) {
                    selectionCount = 0;
                }

                // The back buffer is used as a ring of 26 rows, 8 pixels each
                int bufferY;
                // Writes the strip into the slot just before selectionCount. When selectionCount
                // is 0, -8 wraps to 200, the last of the 26 slots.
                if ((bufferY = (selectionCount - 1) * 8) < 0) {
                    bufferY += 208;
                }

                backBuffer.setClip(0, bufferY, 176, 8);
                backBuffer.setColor(-16777216);
                backBuffer.fillRect(0, bufferY, 176, 8);
                int rowTop = row * 8;
                int unusedCount = 0;

                for (int line = 0; line < 72; ++line) {
                    int lineY;
                    // A line is drawn if its 12 px height reaches into the strip.
                    if ((lineY = lineOffsets[line]) >= 0 && lineY + 12 >= rowTop) {
                        // Drawn lines have rising offsets, so the first line starting below the
                        // strip ends the search.
                        if (lineY > rowTop + 8) {
                            break;
                        }

                        String text = getString(2, 114 + line);
                        if (line == 1) {
                            text = "" + text + versionString;
                        }

                        smallFont.palette = 3;
                        // The y is shifted by bufferY - rowTop, and the clip set above keeps only
                        // the part of each line inside this 8 px strip.
                        smallFont.drawString(backBuffer, text, 88, bufferY + lineY - rowTop, 17);
                    }
                }
            }

            // The ring is shown in two pieces in the 200 px window from y = 10. With
            // selectionCount 5 and rowOffset 3 this is 165: ring rows 43 to 207 fill screen rows
            // 10 to 174.
            int visibleHeight = 208 - selectionCount * 8 - rowOffset;
            if (visibleHeight > 0) {
                if (visibleHeight > 200) {
                    visibleHeight = 200;
                }

                screenGraphics.setClip(0, 10, 176, visibleHeight);
                screenGraphics.drawImage(backgroundImage, 0, 10 - rowOffset - selectionCount * 8, 20);
            }

            // The rest of the window shows the ring from its top. In the example that is ring rows
            // 0 to 34 at screen rows 175 to 209, so the newest strip enters at the bottom.
            if (visibleHeight < 200) {
                screenGraphics.setClip(0, 10 + visibleHeight, 176, 200 - visibleHeight);
                screenGraphics.drawImage(backgroundImage, 0, 10 + visibleHeight, 20);
            }

            screenGraphics.setClip(0, 0, 176, 220);
        }
    }

    /**
     * Drops level graphics, level data and all actor arrays, with a System.gc pass after each
     * stage. A full release also drops every sprite, the player and the camera, and stops sounds.
     * A partial release keeps sprites[0] and any slot from 21 up, so sprites must be non-null and
     * hold at least 21 entries.
     */
    private static void releaseResources(boolean fullRelease) {
        GameWorld.backgroundSprite = null;
        GameWorld.titleSprite = null;
        GameWorld.frameSprite = null;
        releaseResources2();

        if (fullRelease) {
            GameWorld.sprites = null;
            stopSounds();
        } else {
            for (int i = 1; i < 21; i++) {
                GameWorld.sprites[i] = null;
            }
        }

        System.gc();
        clearLevelState();
        resetLevelState();
        GameWorld.enemies = null;
        GameWorld.backgroundActors = null;
        GameWorld.activeActors = null;
        GameWorld.doorActors = null;
        GameWorld.lifts = null;
        GameWorld.backLayers = null;
        GameWorld.exitActors = null;
        GameWorld.effects = null;
        GameWorld.items = null;
        GameWorld.npcs = null;
        GameWorld.bulletActors = null;
        GameWorld.effectPool = null;
        Actor.firstEnemy = null;
        Actor.nearby = null;
        GameWorld.cameraTarget = null;

        if (fullRelease) {
            GameWorld.player = null;
            Actor.player = null;
            Actor.camera = null;
            GameWorld.camera = null;
        }

        System.gc();
    }

    /**
     * Runs one gameplay tick. Debug keys are checked first, then the pause key, then actors,
     * cameras, drawing, and finally the death and retry prompt in phase 1.
     */
    private static void updateGameplay() {
        if (debugMode && GameWorld.phase == 0 && (GameWorld.keyState & 0x40000) != 0) {
            player.cooldown = 100;
            // Sets extra bits in activeActorCount along with the health refill. Kind 20510 also
            // gets params 21 and 22 set.
            GameWorld.activeActorCount |= 0x120000;
            if (GameWorld.player.kind == 20510) {
                GameWorld.player.params[21] = 10;
                GameWorld.player.params[22] = 5;
            }
        }

        if (debugMode && GameWorld.phase == 0 && (GameWorld.keyState & 0x80000) != 0) {
            resetGame();
        } else {
            if (GameWorld.phase == 0 && (GameWorld.keyState & 32768) != 0) {
                // The pause menu saves the current screen in previousState so it can return there,
                // and the state stack is pushed first.
                pushState();
                GameWorld.previousState = GameWorld.banner;
                GameWorld.banner = 17;
                loadLevel(3, 1);
                GameWorld.dirtyFlags = -1;
                return;
            }

            updateActors();
            // updateActors may switch screens. If banner is no longer 16, the rest of this tick is
            // skipped so nothing is drawn over the new screen.
            if (GameWorld.banner != 16) {
                return;
            }

            updateCamera();
            updateCamera2();
            if (cutscene && !GameWorld.cutsceneVisible) {
                drawFrame();
            } else {
                drawOverlay();
            }
            animateActors();
            // A one-shot request that blanks the screen once and sets activeActorCount to -1.
            if (GameWorld.clearScreen) {
                GameWorld.clearScreen = false;
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 176, 220);
                GameWorld.activeActorCount = -1;
            }

            // Phase 1 begins only when the player is in state 2 and its animation has reached the
            // last frame, so the final frame is shown before the prompt.
            if (GameWorld.phase == 0 && GameWorld.player.state == 2 && GameWorld.player.isAnimationDone()) {
                GameWorld.phase = 1;
                stopSounds();
                playSound(6);
            }

            // Every phase 1 tick repaints the bottom panel from y = 158 with string 110 and waits
            // for one of the two keys.
            if (GameWorld.phase == 1) {
                screenGraphics.setClip(0, 0, 176, 220);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 158, 176, 60);
                screenGraphics.setColor(7829367);
                screenGraphics.drawLine(0, 159, 176, 159);
                screenGraphics.setColor(16777215);
                screenGraphics.drawLine(0, 160, 176, 160);
                GameWorld.largeFont.palette = 2;
                GameWorld.largeFont.drawText(screenGraphics, getString(2, 110), 88, 190, 176, 3);
                drawHud(screenGraphics, 32, 48);
                if ((GameWorld.keyState & 32768) != 0) {
                    handleCommand(32);
                } else {
                    // A retry counts in killCount, resets retryIndex, rebuilds actors from
                    // loadLevel and restarts via resetLevel(4).
                    if ((GameWorld.keyState & 65536) != 0) {
                        ++killCount;
                        GameWorld.retryIndex = 0;
                        clearActorLists();
                        loadLevel();
                        resetLevel(4);
                        GameWorld.activeActorCount = -1;
                        return;
                    }

                }
            }
        }
    }

    private static void updateStoryScreen() {
        ++GameWorld.frame;
        // Only on the first tick after coming from gameplay is the captured frame framed by top
        // and bottom bars and the unhighlighted item list. This becomes the static background.
        if (GameWorld.frame == 1 && GameWorld.previousState == 16) {
            System.gc();
            backBuffer.setClip(0, 0, 176, 220);
            backBuffer.setColor(0);
            backBuffer.fillRect(0, 0, 176, 220); // Clear the screen
            backBuffer.setColor(8259);
            backBuffer.fillRect(0, 0, 176, 34); // Draw the top bar
            backBuffer.fillRect(0, 176, 176, 44); // Draw the bottom bar
            backBuffer.setColor(12131);
            backBuffer.drawLine(0, 29, 176, 29);
            backBuffer.drawLine(0, 31, 176, 31);
            backBuffer.drawLine(0, 33, 176, 33);
            backBuffer.drawLine(0, 181, 176, 181);
            backBuffer.drawLine(0, 179, 176, 179);
            backBuffer.drawLine(0, 177, 176, 177);
            backBuffer.setColor(6000848);
            backBuffer.drawLine(0, 32, 176, 32);
            backBuffer.drawLine(0, 178, 176, 178);
            backBuffer.setColor(0);
            backBuffer.drawLine(0, 34, 176, 34);
            backBuffer.drawLine(0, 176, 176, 176);
            int savedRow = cursorRow;
            // cursorRow is set to -1 during this draw so no highlight is baked into the
            // background, then restored.
            cursorRow = -1;
            drawMenuItems(backBuffer, 105);
            cursorRow = savedRow;
            GameWorld.dirtyFlags = 0;
        }

        // After states 23, 24 and 25 the whole list is redrawn on black every tick instead of over
        // the background image.
        if (GameWorld.previousState == 23 || GameWorld.previousState == 25 || GameWorld.previousState == 24) {
            screenGraphics.setClip(0, 0, 176, 220);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 176, 220);
            // The last two entries of levelData2 supply the two HUD arguments.
            drawHud(screenGraphics, GameWorld.levelData2[GameWorld.levelData2.length - 2], GameWorld.levelData2[GameWorld.levelData2.length - 1]);
            drawMenuItems(screenGraphics, 105);
        } else {
            screenGraphics.setClip(0, 0, 176, 220);
            screenGraphics.drawImage(backgroundImage, 0, 0, 0);
            drawHud(screenGraphics, GameWorld.levelData2[GameWorld.levelData2.length - 2], GameWorld.levelData2[GameWorld.levelData2.length - 1]);
            // Centres the rows around y = 105 and moves down 10 px per row. With clearColor 4 and
            // cursorRow 1, textY = 105 - 20 + 10 = 95, plus 5 when the low 16 bits of the first
            // entry are not 49.
            int textY = 105 - (GameWorld.visibleCount * 10) / 2 + GameWorld.cursorRow * 10;
            if ((GameWorld.levelData2[0] & 65535) != 49) {
                textY += 5;
            }

            ++GameWorld.animFrame;
            screenGraphics.setColor(0);
            // Blanks the 10 px strip above textY before drawing the blinking label. The palette
            // switches every two ticks.
            screenGraphics.fillRect(0, textY - 10, 176, 10);
            if (GameWorld.animFrame % 4 < 2) {
                GameWorld.largeFont.palette = 3;
            } else {
                GameWorld.largeFont.palette = 0;
            }

            // An entry of 17 is shown with label 20 and then restored, so the stored value never
            // changes.
            if (GameWorld.levelData2[cursorRow] == 17) {
                GameWorld.levelData2[cursorRow] = 20;
            }

            GameWorld.largeFont.drawString(screenGraphics, getLabel(GameWorld.levelData2[cursorRow] & 0xffff), 88, textY, 33);
            if (GameWorld.levelData2[cursorRow] == 20) {
                GameWorld.levelData2[cursorRow] = 17;
            }
        }

        handleInput();
        // Back in gameplay, the cached keys are cleared and a full repaint is forced so the menu
        // leaves nothing on screen.
        if (GameWorld.banner == 16) {
            GameWorld.cachedKeyB = -1;
            GameWorld.cachedKeyA = -1;
            GameWorld.activeActorCount = -1;
            GameWorld.dirtyFlags = -1;
        }
    }

    private static void updateMessageScroll() {
        ++GameWorld.frame;
        screenGraphics.setClip(0, 0, 176, 220);
        // On the first tick the next part is loaded and its reveal budget computed. The HUD is
        // repainted then or whenever a repaint is requested.
        if (GameWorld.frame == 1 || GameWorld.dirtyFlags != 0) {
            if (GameWorld.frame == 1) {
                ++messageIndex;
                currentMessage = messageParts[messageIndex];
                bonusTimer2 = 0;
                menuOffset = 0;

                // Reveal time: three ticks per word
                int pos = bonusTimer2;
                // Each pass skips a run of spaces, periods and commas, then one word, and adds 3.
                // "Hi there" gives 6. A trailing separator costs one more pass.
                while (pos < currentMessage.length()) {
                    while (pos < currentMessage.length()
                            && (currentMessage.charAt(pos) == ' ' || currentMessage.charAt(pos) == '.' || currentMessage.charAt(pos) == ',')) {
                        ++pos;
                    }

                    while (pos < currentMessage.length() && currentMessage.charAt(pos) != ' '
                            && currentMessage.charAt(pos) != '.' && currentMessage.charAt(pos) != ',') {
                        ++pos;
                    }

                    menuOffset += 3;
                }
            }

            drawHud(screenGraphics, 47, 46);
        }

        GameWorld.dirtyFlags = 0;
        screenGraphics.drawImage(backgroundImage, 0, 0, 20);
        drawMessageText();
        System.gc();
        // Bits 16416 either finish the reveal at once or, if it is already complete, skip the
        // remaining hold time.
        if ((GameWorld.keyState & 16416) != 0) {
            if (GameWorld.frame < menuOffset) {
                GameWorld.frame = menuOffset;
                bonusTimer2 = currentMessage.length();
                return;
            }

            GameWorld.frame = menuOffset + 30 + 1;
        } else if ((GameWorld.keyState & 65536) != 0) {
            // Jumps to the last part: it sets messageIndex to blinkPhase and lets the hold expire.
            GameWorld.frame = menuOffset + 30 + 1;
            messageIndex = blinkPhase;
        } else if ((GameWorld.keyState & 32768) != 0) {
            currentMessage = null;
            endScript();
            releaseResources(true);

            while (selAlt >= 0) {
                popState();
            }

            stopSounds();
            setInputLock(2);
            showMessage(getString(2, 109), 0L, GameWorld.banner);
            GameWorld.dirtyFlags = -1;
            return;
        }

        // After the reveal budget, each part is held for 30 more ticks. Setting frame to 0 makes
        // the next tick load the next part, while the last part waits for one of the bits 0x14020.
        if (GameWorld.frame > menuOffset + 30) {
            if (messageIndex < blinkPhase) {
                GameWorld.frame = 0;
                return;
            }

            if ((GameWorld.keyState & 0x14020) != 0) {
                currentMessage = null;
                resetLevel(4);
            }
        } else {
            int pos;
            // Each tick reveals either a whole run of separators or, if none sits at the position,
            // up to 4 characters of the word. "Hello world" grows to "Hell", "Hello", "Hello ",
            // "Hello worl", then the full text.
            for (pos = bonusTimer2; pos < currentMessage.length(); ++pos) {
                if (currentMessage.charAt(pos) != ' ' && currentMessage.charAt(pos) != '.' && currentMessage.charAt(pos) != ',') {
                    break;
                }
            }

            if (pos == bonusTimer2) {
                for (; pos < currentMessage.length(); ++pos) {
                    if (pos >= bonusTimer2 + 4
                            || currentMessage.charAt(pos) == ' '
                            || currentMessage.charAt(pos) == '.'
                            || currentMessage.charAt(pos) == ',') {
                        break;
                    }
                }
            }

            bonusTimer2 = pos;
        }
    }

    /**
     * Under banner 29, the text box draws only up to the reveal position, with an underscore caret
     * blinking every other tick. Sprite.mode and revealEnd are set back to -1 afterwards so later
     * text is drawn in full.
     */
    private static void drawMessageText() {
        screenGraphics.setClip(0, 0, 176, 220);
        smallFont.palette = 0;
        if (GameWorld.banner == 29) {
            Sprite.typeStart = 0;
            Sprite.typeEnd = bonusTimer2;
            smallFont.drawText(screenGraphics, currentMessage, 13, 100, 150, 20);
            Sprite.typeStart = -1;
            Sprite.typeEnd = -1;
            if ((GameWorld.frame & 1) == 0) {
                // caretX and state are read from Sprite after drawTextBox.
                smallFont.drawString(screenGraphics, "_", Sprite.cursorX, Sprite.cursorY + 3, 20);
            }

            smallFont.palette = 0;
            // String 187 is shown while more parts follow. On the last part, string 188 appears
            // once frame reaches half the part's length.
            if (messageIndex < blinkPhase) {
                smallFont.drawString(screenGraphics, getString(2, 187), 88, 219, 33);
            } else if (GameWorld.frame >= currentMessage.length() >> 1) {
                smallFont.drawString(screenGraphics, getString(2, 188), 88, 219, 33);
            }
        } else {
            smallFont.drawText(screenGraphics, currentMessage, 13, 100, 150, 20);
        }
    }

    /**
     * Splits one string into pages stored in messageParts. Text is wrapped word by word against
     * the width mode, and a page closes after linesPerPage lines, after a '\n' that fills the
     * page, or at a '#'. pageStarts has room for 20 boundaries, the final one included.
     */
    private static void wrapTextToLines(int table, int index, int mode, int boxHeight) {
        String text = getString(table, index);
        int lineCount = 0;
        int pageCount = 1;
        int[] pageStarts = new int[20];
        int length = text.length();
        int wordStart = 0;
        int lineWidth = 0;
        // Lines per page is boxHeight divided by smallFont.health plus the low byte of metrics[0].
        // With a divisor of 10 and a boxHeight of 100, that gives 10.
        int linesPerPage = boxHeight / (smallFont.lineGap + (smallFont.metrics[0] & 255));

        int i;
        for (i = 0; i < length; ++i) {
            if (text.charAt(i) == ' ' || text.charAt(i) == '-' || i == length - 1) {
                // The word bounds are passed through Sprite.leftAlly and rightAlly, and the width
                // is read back from Sprite.textWidth. pageStarts[pageCount] is still 0 here, so
                // the full text is passed and the bounds index it directly.
                Sprite.measureStart = wordStart;
                if (i == length - 1) {
                    Sprite.measureEnd = i + 1;
                } else {
                    Sprite.measureEnd = i;
                }

                smallFont.measureText(text.substring(pageStarts[pageCount]));
                // If adding the word would exceed the width, a new line starts holding just this
                // word. If that fills the page, the page is cut at the word's start.
                if ((lineWidth += Sprite.textWidth) > mode) {
                    ++lineCount;
                    lineWidth = Sprite.textWidth;
                    if (lineCount >= linesPerPage) {
                        pageStarts[pageCount] = wordStart;
                        ++pageCount;
                        lineCount = 0;
                    }
                }

                wordStart = i;
            }

            // A newline may first count a wrapped line, then always ends the current line, so one
            // '\n' can close a page.
            if (text.charAt(i) == '\n') {
                Sprite.measureStart = wordStart;
                Sprite.measureEnd = i + 1;
                smallFont.measureText(text.substring(pageStarts[pageCount]));
                if (lineWidth + Sprite.textWidth > mode && ++lineCount >= linesPerPage) {
                    pageStarts[pageCount] = wordStart;
                    ++pageCount;
                    lineCount = 0;
                }

                if (++lineCount >= linesPerPage) {
                    pageStarts[pageCount] = wordStart;
                    ++pageCount;
                    lineCount = 0;
                }

                wordStart = i;
                lineWidth = 0;
            }

            // '#' forces a page boundary at its own position. It is stripped later.
            if (text.charAt(i) == '#') {
                pageStarts[pageCount] = i;
                ++pageCount;
                wordStart = i;
                lineWidth = 0;
                lineCount = 0;
            }
        }

        // The text length closes the last page. pageStarts[0] stays 0, so the pages are the spans
        // between consecutive entries.
        pageStarts[pageCount++] = length;
        messageParts = new String[pageCount - 1];

        for (i = 1; i < pageCount; ++i) {
            int start = pageStarts[i - 1];
            int end = pageStarts[i];

            // Removes leading and trailing '#' and spaces from each page.
            while (text.charAt(start) == '#' || text.charAt(start) == ' ') {
                ++start;
            }

            while (text.charAt(end - 1) == '#' || text.charAt(end - 1) == ' ') {
                --end;
            }

            messageParts[i - 1] = text.substring(start, end);
        }

        Sprite.measureStart = -1;
        Sprite.measureEnd = -1;
        blinkPhase = messageParts.length - 1;
        // messageIndex starts at -1 so the first update, seeing frame 1, advances it to part 0.
        // blinkPhase marks the last part.
        messageIndex = -1;
        GameWorld.frame = 0;
    }

    /**
     * Draws one row of two columns on the 176 px wide screen, the label starting at x 22 and the
     * number ending at x 154.
     */
    private static void drawLabeledValue(Graphics graphics, int y, String label, int value) {
        smallFont.drawString(graphics, label, 22, y, 20); // Draw the label on the left
        smallFont.drawString(graphics, "" + value, 154, y, 24); // Draw the value on the right
    }

/*
 * Runs a screen-by-screen state machine on a 176x220 canvas for level results, briefings, the
 * score table, messages, transitions and minigame loading. The static state field names the
 * current screen, and stateTick counts calls since it was entered. Most routines therefore draw
 * their fixed layout into the off-screen buffer once, on tick 1, and copy bufferImage to the
 * screen on every call after that. Control moves on when a routine sets state, or nextState for
 * messages, resets stateTick, or pops stateStack. All routines share the static fonts, sprites,
 * counters and key masks, so each one relies on fields that earlier states left behind.
 */

    public static int frameTime;
    public static int menuScroll;
    public static int pendingEvent;
    public static int tickCount = 0;
    public static int activeTrack;
    public static int lostCount;
    public static int coinsCollected;
    public static int bonusCount;
    public static int hintCount;
    public static boolean levelStarted;
    public static int pauseTimer;
    public static int menuCursor;
    private static String messageText;
    /**
     * In milliseconds; a negative value selects the key-wait box in showMessage.
     */
    private static long messageDuration;
    /**
     * A value of -1 means the timed message has not yet been shown; its first update stores the
     * real start time here.
     */
    private static long messageStartTime;
    public static int animStep2;
    public static boolean puzzleActive;
    public static boolean paused2;
    public static boolean progressChanged;
    public static int bannerTimer2;
    public static int puzzleMoves;
    public static Sprite minigameEffects;
    public static int cursorY;

    /**
     * Shows the score breakdown of the level just finished. level has already moved on, so (level
     * + 9) % 10 steps back one: level 3 gives 2, and level 0 wraps to 9. Each row pairs a label
     * with points, and the rows depend on the level type. Collection scores 20000 times the
     * collected share for type 1 and 10000 otherwise. For example, 6 collected with 2 lost and 2
     * left shows 60% and gives 12000 or 6000 points.
     */
    private static void updateLevelResults() {
        frame++;
        int finishedLevel = (chapterIndex + 10 - 1) % 10;
        int levelType = levelSchedule[finishedLevel];
        if (frame == 1) {
            // When the menu sprites are missing, control goes to the loader state now, and this
            // screen is rebuilt after it returns.
            if (needsResources()) {
                return;
            }
            drawScreen(61, 58, 49, 45);
            if (levelType == 1) {
                smallFont.palette = 0;
                drawLabeledValue(backBuffer, 60, getString(2, 62), 1000 * (1 + finishedLevel));
                drawLabeledValue(backBuffer, 69,
                        new StringBuffer().append(getString(2, 70)).append(" ").append(100 * correctCount / (lostCount + deathCount)).append("%")
                        .toString(), 20000 * correctCount / (lostCount + deathCount));
                drawLabeledValue(backBuffer, 78, new StringBuffer().append(getString(2, 73)).append(" ").append(player.params[21]).toString(),
                        100 * player.params[21]);
                drawLabeledValue(backBuffer, 87, new StringBuffer().append(getString(2, 74)).append(" ").append(player.params[22]).toString(),
                        1000 * player.params[22]);
                drawLabeledValue(backBuffer, 96, new StringBuffer().append(getString(2, 67)).append(" ").append(killCount).toString(), -2000 * killCount);
                smallFont.drawString(backBuffer, getString(2, 30 + appBackMode), 22, 114, 20);
                smallFont.drawString(backBuffer, getString(2, 33 + appBackMode), 154, 114, 24);
            } else {
                smallFont.palette = 0;
                drawLabeledValue(backBuffer, 60, getString(2, 62), 1000 * (1 + finishedLevel));
                drawLabeledValue(backBuffer, 69,
                        new StringBuffer().append(getString(2, 70)).append(" ").append(100 * correctCount / (lostCount + deathCount)).append("%")
                        .toString(), 10000 * correctCount / (lostCount + deathCount));
                // With no shots fired, the accuracy row shows a full 100% and 20000 points, so
                // shotsFired is never used as a divisor.
                if (bonusTimer > 0) {
                    drawLabeledValue(backBuffer, 78,
                            new StringBuffer().append(getString(2, 71)).append(" ").append(100 * coinsCollected / bonusTimer).append("%").toString(),
                            20000 * coinsCollected / bonusTimer);
                } else {
                    drawLabeledValue(backBuffer, 78, new StringBuffer().append(getString(2, 71)).append(" ").append("100%").toString(), 20000);
                }
                drawLabeledValue(backBuffer, 87, new StringBuffer().append(getString(2, 72)).append(" ").append(comboBonus).toString(), comboBonus * 300);
                drawLabeledValue(backBuffer, 96, new StringBuffer().append(getString(2, 67)).append(" ").append(killCount).toString(), -2000 * killCount);
                smallFont.drawString(backBuffer, getString(2, 30 + appBackMode), 22, 114, 20);
                smallFont.drawString(backBuffer, getString(2, 33 + appBackMode), 154, 114, 24);
            }
            drawLabeledValue(backBuffer, 132, getString(2, 68), score);
            backBuffer.setColor(6000848);
            backBuffer.drawLine(22, 130, 154, 130);
            backBuffer.drawLine(22, 141, 154, 141);
            dirtyFlags = -1;
        }
        // Freeing waits until tick 2, after tick 1 has already drawn its result rows from
        // player.stats.
        if (frame == 2) {
            // Free the level's resources once the results are drawn
            sprites = null;
            player = null;
            Actor.player = null;
            Actor.camera = null;
            camera = null;
            System.gc();
        }
        // The buffer now holds the finished table, so each later call only copies it and overlays
        // the blinking rank.
        dirtyFlags = 0;
        screenGraphics.drawImage(backgroundImage, 0, 0, 20);
        // The rank text is visible for 8 of every 16 ticks. A new record adds a second line and
        // moves the rank down from y 157 to 167.
        if (frame % 16 < 8) {
            largeFont.palette = 3;
            if (newRecord) {
                largeFont.drawString(screenGraphics, getString(2, 69), 88, 152, 17);
                largeFont.drawString(screenGraphics, getString(2, 82 + hintCount), 88, 167, 17);
            } else {
                largeFont.drawString(screenGraphics, getString(2, 82 + hintCount), 88, 157, 17);
            }
        }
        if ((keyState & 0x14020) != 0) {
            // level 0 here means play has wrapped past the last level. The whole state stack is
            // unwound, and a key-wait message then leads to state 6.
            if (chapterIndex == 0) {
                while (selAlt >= 0) {
                    popState();
                }
                setInputLock(2);
                showMessage(getString(2, 108), -1L, 6);
                return;
            }
            // Otherwise the next level is remembered in savedLevel and savedSubLevel, and the
            // screen pops back and continues in state 33.
            selectionCount = chapterIndex;
            selectionStrip = difficulty2;
            popState();
            banner = 33;
            frame = 0;
        }
    }

    /**
     * Draws one of three briefing layouts. State 30 shows an icon and text chosen by level, and
     * state 32 shows a single centred text. Any other state, in practice 31, sets up a live
     * demonstration of the player.
     */
    private static void updateBriefing() {
        frame++;
        if (frame == 1) {
            if (needsResources()) {
                return;
            }
            int iconFrame = -1;
            int animation = -1;
            int textIndex = -1;
            if (banner == 30) {
                switch (chapterIndex) {
                    case 1:
                        iconFrame = 0;
                        textIndex = 0;
                        break;
                    case 2:
                        iconFrame = 1;
                        textIndex = 1;
                        break;
                    case 3:
                        iconFrame = 3;
                        textIndex = 2;
                        break;
                    case 4:
                        iconFrame = 2;
                        textIndex = 3;
                        break;
                    default:
                        break;
                }
                drawScreen(87, 40 + textIndex, 49, 45);
                drawFooterText(50 + textIndex);
                // The shift binds after the subtraction, so the icon sits at 45 + (144 -
                // lineHeight - 6) / 2; a lineHeight of 10 puts it at y 109.
                frameSprite.draw(backBuffer, iconFrame, 88, 45 + (144 - Sprite.lineHeight - 6 >> 1), 0, 0, 0);
            } else if (banner == 32) {
                switch (chapterIndex) {
                    case 0:
                        textIndex = 56;
                        break;
                    case 1:
                        textIndex = 55;
                        break;
                    default:
                        break;
                }
                drawScreen(89, -1, 49, 45);
                largeFont.palette = 3;
                largeFont.drawText(backBuffer, getString(2, textIndex), 88, 117, 158, 3);
            } else {
                // The demo player is put at the origin with flag bits 0x18001 cleared, and a fixed
                // camera position is chosen for each briefed level.
                player.posX = 0;
                player.posY = 0;
                player.flags &= ~0x18001;
                camera.posY = 0;
                switch (chapterIndex) {
                    case 1:
                        animation = 101;
                        textIndex = 0;
                        camera.posX = 5120;
                        camera.posY = 23040;
                        break;
                    case 5:
                        animation = 93;
                        textIndex = 1;
                        camera.posX = 22528;
                        camera.posY = 23040;
                        break;
                    case 7:
                        animation = 57;
                        textIndex = 2;
                        camera.posX = 28160;
                        camera.posY = 23040;
                        break;
                    default:
                        break;
                }
                player.setAnimation(animation);
                drawScreen(88, 44 + textIndex, 49, 45);
                drawFooterText(47 + textIndex);
            }
        }
        // The full clip has to be restored first, because a state-31 call narrows it to the demo
        // window on every frame.
        screenGraphics.setClip(0, 0, 176, 220);
        screenGraphics.drawImage(backgroundImage, 0, 0, 20);
        if (banner == 31) {
            // Demonstration of the player's moves inside the briefing window
            screenGraphics.setClip(9, 46, 158, 75);
            // Once the demo player has come to rest it jumps back to the origin, so the
            // demonstration keeps looping.
            if (player.fireDelay == 0 && player.delay == 0) {
                player.posX = 0;
                player.posY = 0;
            }
            // The player's sprite takes extra palette 0 only when the finished level was of type 2;
            // -1 leaves it on its own palette.
            if (levelSchedule[(chapterIndex + 10 - 1) % 10] == 2) {
                player.anim.animation = 0;
            } else {
                player.anim.animation = -1;
            }
            player.paint(screenGraphics);
            player.update();
        }
        // The briefing advances on a key press. On level 1 the screens chain 31,
        // then 30, then 32; every other case goes on to state 19.
        if ((keyState & 0x14020) != 0) {
            playSound(2);
            if (banner == 31 && chapterIndex == 1) {
                banner = 30;
            } else if (banner == 30 && chapterIndex == 1) {
                banner = 32;
            } else {
                banner = 19;
            }
            frame = 0;
        }
    }

    /**
     * Lists the score and rank of each level, then the total and the overall rank. Tick 1 draws
     * everything into the buffer, and later ticks only copy it to the screen.
     */
    private static void updateScoreTable() {
        frame++;
        // The exit key is checked before any drawing. The buffer is blacked out so that the next
        // screen does not start on top of this table.
        if ((keyState & 0x8000) != 0) {
            popState();
            dirtyFlags = -1;
            backBuffer.setClip(0, 0, 176, 220);
            backBuffer.setColor(0);
            backBuffer.fillRect(0, 0, 176, 220);
            return;
        }
        if (frame == 1) {
            drawScreen(59, -1, 42, 49);
            // The total is cleared before summing because slot 10 keeps its value from the
            // previous time the table was shown.
            bestScores[10] = 0;
            smallFont.palette = 0;
            smallFont.drawString(backBuffer, getString(2, 27), 15, 57, 20);
            smallFont.drawString(backBuffer, getString(2, 28), 95, 57, 17);
            smallFont.drawString(backBuffer, getString(2, 29), 150, 57, 24);
            for (int row = 0; row < 10; row++) {
                // Only unlocked levels are added to the total. Locked rows are drawn in palette 4
                // with placeholder text instead of a score.
                if (row < unlockedLevels) {
                    bestScores[10] += bestScores[row];
                    smallFont.palette = 0;
                    smallFont.drawString(backBuffer, getString(2, 3 + row), 15, 70 + row * 9, 20);
                    smallFont.drawString(backBuffer, new StringBuffer().append("").append(bestScores[row]).toString(), 110, 70 + row * 9, 24);
                    smallFont.drawString(backBuffer, getString(2, 82 + levelRanks[row]), 160, 70 + row * 9, 24);
                } else {
                    smallFont.palette = 4;
                    smallFont.drawString(backBuffer, getString(2, 3 + row), 15, 70 + row * 9, 20);
                    smallFont.drawString(backBuffer, getString(2, 77), 95, 70 + row * 9, 17);
                }
            }
            // The overall rank is the lowest rank of all levels
            levelRanks[10] = 5;
            // The minimum is taken over all ten rows, locked ones included. If every rank is 5 or
            // higher, the overall rank stays 5.
            for (int row = 0; row < 10; row++) {
                if (levelRanks[row] < levelRanks[10]) {
                    levelRanks[10] = levelRanks[row];
                }
            }
            smallFont.palette = 0;
            smallFont.drawString(backBuffer, getString(2, 81), 15, 163, 20);
            smallFont.drawString(backBuffer, new StringBuffer().append("").append(bestScores[10]).toString(), 110, 163, 24);
            smallFont.drawString(backBuffer, getString(2, 82 + levelRanks[10]), 160, 163, 24);
            backBuffer.setColor(6000848);
            backBuffer.drawLine(14, 64, 162, 64);
            backBuffer.drawLine(14, 160, 162, 160);
        }
        screenGraphics.drawImage(backgroundImage, 0, 0, 20);
    }

    /**
     * Returns true after diverting to loader state 37 when menuIcons is not loaded, and saves the
     * current state in nextState for the way back. loadMode is reset to 0 unless it is already 6
     * or 7. Callers must return at once when this gives true.
     */
    private static boolean needsResources() {
        if (frameSprite == null) {
            nextState = banner;
            if (loadProgress != 7 && loadProgress != 6) {
                loadProgress = 0;
            }
            banner = 37;
            return true;
        }
        return false;
    }

    /**
     * Draws wrapped text in the lower box, with a separator line placed one font line plus 6
     * pixels above y 189.
     */
    private static void drawFooterText(int textId) {
        smallFont.palette = 0;
        smallFont.drawText(backBuffer, getString(2, textId), 13, 186, 158, 36);
        backBuffer.setColor(6000848);
        backBuffer.drawLine(13, 189 - Sprite.lineHeight - 6, 163, 189 - Sprite.lineHeight - 6);
    }

    // A negative duration shows a box that waits for a key instead of a timed message
    private static void showMessage(String text, long duration, int followingState) {
        // The new state is set by each branch below; nextState is only where control goes once the
        // message is dismissed.
        messageText = text;
        messageDuration = duration;
        messageStartTime = -1L;
        nextState = followingState;
        frame = 0;
        if (duration < 0L) {
            banner = 21;
            dirtyFlags = -1;
            return;
        }
        banner = 20;
        dirtyFlags = 1;
    }

    /**
     * Shows a message over the game screen. On its first call, while messageStartTime is still -1,
     * it hatches the screen with diagonal lines two pixels apart. A key press can end the message
     * only after it has been shown for 1000 ms; otherwise it ends when messageDuration runs out.
     * With a 3000 ms duration, a key at 500 ms is ignored, a key at 1200 ms dismisses it, and with
     * no key it closes at 3000 ms.
     */
    private static void updateTimedMessage() {
        if ((dirtyFlags & 2) != 0) {
            dirtyFlags &= ~2;
            drawFrame3(true, frame);
        }
        if (messageStartTime < 0L) {
            screenGraphics.setColor(11154227);
            for (int lineX = -220; lineX < 176; lineX += 2) {
                screenGraphics.drawLine(lineX, 0, lineX + 220, 220);
            }
        }
        if ((dirtyFlags & 1) != 0) {
            drawFrame3(true, frame);
        }
        long currentTimeMillis = System.currentTimeMillis();
        // The clock starts on the first update, not in showMessage, so time spent before the first
        // update does not count.
        if (messageStartTime < 0L) {
            messageStartTime = currentTimeMillis;
        }
        if (keyState != 0 && currentTimeMillis - messageStartTime >= 1000L || currentTimeMillis - messageStartTime >= messageDuration) {
            banner = nextState;
            dirtyFlags = -1;
        }
    }

    /**
     * Draws the key-wait message box once, then only copies the buffer again whenever a redraw is
     * requested.
     */
    private static void updateMessageBox() {
        frame++;
        if (frame == 1) {
            backBuffer.setClip(0, 0, 176, 220);
            drawScreen(61, -1, 49, 45);
            // Letter spacing is narrowed only while this text is drawn and restored straight
            // after, so other uses of largeFont are unchanged.
            largeFont.offsets[1]--;
            largeFont.palette = 3;
            largeFont.drawText(backBuffer, messageText, 88, 110, 158, 3);
            largeFont.offsets[1]++;
            drawHud(backBuffer, 49, 45);
            screenGraphics.drawImage(backgroundImage, 0, 0, 20);
        }
        if (dirtyFlags != 0) {
            screenGraphics.drawImage(backgroundImage, 0, 0, 20);
            dirtyFlags = 0;
        }
        // Confirm leads to nextState and requests a full redraw of whatever that state shows.
        if ((keyState & 0x14020) != 0) {
            banner = nextState;
            dirtyFlags = -1;
            frame = 0;
        }
    }

    /**
     * Before switching state, a checkpoint is stored unless the caller at the top of the stack is
     * 8. Player coordinates carry 8 fractional bits, so x of 5120 becomes tile position 20. Bit 0
     * of the flags is passed as a boolean.
     */
    public static void changeState(int newState) {
        if (stateStack[selAlt] != 8) {
            enterLevel(player.posX >> 8, player.posY >> 8, (player.flags & 1) != 0, lastLevel);
            persistState(true);
            System.gc();
        }
        banner = newState;
        frame = 0;
    }

    /**
     * Plays a transition into one of the minigame states. Ticks 1 to 3 close black borders over
     * the last game frame; tick 1 gives bands 36 high and 28 wide, and tick 3 reaches 108 and 86,
     * almost the centre of 110 and 88. Ticks 4 to 6 show a flickering dot. Ticks 7 to 10 draw
     * lines widening from the centre, with outerHalf reaching 88, the full half-width, on tick 10.
     */
    private static void updateTransition() {
        frame++;
        if (dirtyFlags == -1 || frame < 13 || banner == 26) {
            // The game world is redrawn beneath the closing borders only while a full redraw is
            // pending and no saved game with stack top 8 is being resumed.
            if (dirtyFlags == -1 && frame < 4 && stateStack[selAlt] != 8) {
                updateCamera2();
                drawOverlay();
            }
            screenGraphics.setColor(0);
            screenGraphics.setClip(0, 0, 176, 220);
            if (frame < 4) {
                // Black borders close in towards the centre
                int borderHeight = 108 * frame / 3;
                int borderWidth = 86 * frame / 3;
                screenGraphics.fillRect(0, 0, 176, borderHeight);
                screenGraphics.fillRect(0, 220 - borderHeight, 176, borderHeight);
                screenGraphics.fillRect(0, borderHeight, borderWidth, 220 - 2 * borderHeight);
                screenGraphics.fillRect(176 - borderWidth, borderHeight, borderWidth, 220 - 2 * borderHeight);
                dirtyFlags = 0;
                // Input is cleared during the closing phase, so a key held when the transition
                // began does not reach the minigame.
                setInputLock(2);
            } else if (frame < 7) {
                screenGraphics.fillRect(0, 0, 176, 220);
                screenGraphics.setColor(16777215);
                screenGraphics.fillRect(87 + frame % 3, 108, 4, 4);
                dirtyFlags = 0;
            } else if (frame < 11) {
                int outerHalf = (frame - 6) * 88 / 4;
                int innerHalf = (frame - 6) * 44 / 4;
                screenGraphics.fillRect(0, 0, 176, 220);
                screenGraphics.setColor(16777215);
                screenGraphics.drawLine(88 - innerHalf, 109, 88 + innerHalf, 109);
                screenGraphics.drawLine(88 - outerHalf, 110, 88 + outerHalf, 110);
                screenGraphics.drawLine(88 - innerHalf, 111, 88 + innerHalf, 111);
                dirtyFlags = 0;
            } else if (banner == 26) {
                // The text screen is drawn at tick 11 and replaced at tick 14, by which time
                // loading steps have rebuilt the buffer; a pending full redraw also triggers it.
                if (dirtyFlags == -1 || frame == 11 || frame == 14) {
                    screenGraphics.fillRect(0, 0, 176, 220);
                    if (frame > 13) {
                        largeFont.palette = 3;
                        largeFont.drawText(screenGraphics, getString(2, 96), 88, 55, 166, 3);
                    } else {
                        smallFont.palette = 3;
                        smallFont.drawText(screenGraphics, new StringBuffer().append(getString(2, 95)).append("\n\n").append(getString(2, 90)).toString(),
                                88, 110, 176, 3);
                    }
                }
                // step runs from 0 up to 5 between ticks 26 and 31. At 5, topLine and bottomLine
                // both reach 110 and the picture clip moves from (56, 75) to (6, 48).
                int step = frame - 26;
                if (step < 0) {
                    step = 0;
                }
                int topLine = 42 + 68 * step / 5;
                int topLineInner = 44 + 66 * step / 5;
                int bottomLine = 176 + -66 * step / 5;
                int bottomLineInner = 178 + -68 * step / 5;
                if (step > 0) {
                    screenGraphics.fillRect(0, 0, 176, 220);
                }
                screenGraphics.setColor(5428);
                screenGraphics.fillRect(0, 0, 176, topLine + 1);
                screenGraphics.fillRect(0, bottomLine - 1, 176, 220 - bottomLine + 1);
                screenGraphics.setColor(2249131);
                screenGraphics.drawLine(0, topLine, 176, topLine);
                screenGraphics.drawLine(0, topLineInner, 176, topLineInner);
                screenGraphics.drawLine(0, bottomLine, 176, bottomLine);
                screenGraphics.drawLine(0, bottomLineInner, 176, bottomLineInner);
                int pictureX = 56 + -50 * step / 5;
                int pictureY = 75 + -27 * step / 5;
                if (frame > 13) {
                    screenGraphics.setClip(pictureX, pictureY, 64, 80);
                    screenGraphics.drawImage(backgroundImage, pictureX - 8 + 2, pictureY - 50 + 2, 20);
                }
                // Keeping the full redraw flag set means this branch keeps running every tick
                // until the state changes at tick 31.
                dirtyFlags = -1;
            } else {
                screenGraphics.fillRect(0, 0, 176, 220);
                largeFont.palette = 3;
                largeFont.drawText(screenGraphics, getString(2, 90 + banner - 26), 88, 110, 176, 3);
                dirtyFlags = 0;
            }
        }
        // The minigame state is set up on tick 1. Assets are then loaded over ticks 13 to 16, one
        // step per tick, so no single frame does all the work. At tick 31 state drops by 3 into
        // the playing state, so 26 becomes 23.
        if (frame == 1) {
            if (banner == 26) {
                initPuzzle();
            }
            if (banner == 28) {
                initWordSlots();
            }
            if (banner == 27) {
                startLevel();
                return;
            }
        } else {
            if (frame >= 13 && frame <= 16) {
                loadMinigameStep(frame - 13);
                return;
            }
            if (frame == 31) {
                smallFont.loopCount = 1;
                banner -= 3;
            }
        }
    }

    /**
     * Loads minigame assets in steps. Step 0 reads the shared pack /m1, draws the intro picture
     * into the buffer and frees it, then opens the pack for this minigame: /m2, /m3 or /m4 for
     * states 26, 27 and 28. Step 1 builds images for the frame sprite, and step 3 builds images
     * for the sheet. Step 2 does nothing.
     */
    private static void loadMinigameStep(int step) {
        if (step == 0) {
            loadResources("/m1", true);
            introImage = new Sprite();
            introImage.load(readResource(0, false), 0);
            backBuffer.setClip(0, 0, 176, 220);
            backBuffer.setColor(0);
            backBuffer.fillRect(0, 0, 176, 220);
            introImage.draw(backBuffer, 0, 88, 110, 0, 0, 0);
            releaseResource(0);
            introImage = null;
            clockFont = new Sprite();
            clockFont.load(readResource(1, false), 0);
            releaseResource(1);
            if (banner == 28) {
                extraLayer = new Sprite();
                extraLayer.load(readResource(2, false), 0);
            }
            releaseResources2();
            loadResources(new StringBuffer().append("/m").append(2 + banner - 26).toString(), true);
            mainLayer = new Sprite();
            // The puzzle pictures are only needed to paint the puzzle screen into the buffer, so
            // they are dropped right after. Entry 0 is not freed here, because step 3 still needs
            // the sheet's raw data.
            if (banner == 26) {
                puzzleImages = new Sprite();
                puzzleImages.load(readResource(1, false), 0);
                releaseResource(1);
                drawPuzzleScreen();
                puzzleImages = null;
                mainLayer.load(readResource(0, false), 0);
            }
            if (banner == 28) {
                mainLayer.load(readResource(0, false), 0);
                releaseResource(0);
                drawResult();
            }
            if (banner == 27) {
                minigameEffects = new Sprite();
                minigameEffects.load(readResource(1, false), 0);
                minigameEffects.setClip(0, 0, -1, -1);
                minigameEffects.setClip(1, 0, -1, -1);
                minigameEffects.setClip(2, 0, -1, -1);
                minigameEffects.setClip(3, 0, -1, -1);
                minigameEffects.setClip(4, 0, -1, -1);
                minigameEffects.release();
                mainLayer.load(readResource(0, false), 0);
                releaseResource(0);
                drawSecondMinigameScreen();
            }
            releaseResources2();
        }
        if (step == 1) {
            clockFont.setClip(0, 0, -1, -1);
            clockFont.setClip(1, 0, -1, -1);
            clockFont.release();
            System.gc();
        }
        // Unlike the other minigames, the puzzle keeps the raw sheet data so that
        // preparePuzzleSprites can use it.
        if (step == 3) {
            mainLayer.setClip(0, 0, -1, -1);
            if (banner == 26) {
                preparePuzzleSprites();
            } else {
                mainLayer.release();
            }
            System.gc();
        }
    }

    /**
     * Loads the level and, unless a game with stack top 8 is being resumed, resets the counters,
     * spawns the player and restores the saved lives. A fresh start plays event 241. A resumed
     * start replays pendingEvent if one was stored, and otherwise begins idle. pendingEvent is
     * cleared afterwards so that it fires only once.
     */
    private static void startLevel(boolean resumed) {
        clearActorLists();
        if (stateStack[selAlt] != 8) {
            lostCount = 0;
            loadLevel();
            resetLevel(4);
            player.cooldown = settings[7];
            player.params[23] = settings[8];
            if (!resumed) {
                handleCommand(241, 50);
            } else if (pendingEvent != 0) {
                handleCommand(pendingEvent, 100);
            } else {
                player.params[16] = 1;
                player.setAnimation(0);
            }
        }
        // A value of -1 marks both cursor coordinates as unset.
        cursorY = -1;
        cursorX = -1;
        levelStarted = true;
        if (stateStack[selAlt] == 8) {
            banner = 6;
            popState();
        } else {
            banner = 16;
        }
        pendingEvent = 0;
        smallFont.reset();
    }

    /**
     * Clears 16-pixel black strips at the top and bottom of the buffer. A title or footer id other
     * than -1 widens that strip, adds two separator lines and centres the text in it.
     */
    private static void drawHeaderFooter(int titleId, int footerId) {
        backBuffer.setClip(0, 0, 176, 220);
        backBuffer.setColor(0);
        backBuffer.fillRect(0, 0, 176, 16);
        backBuffer.fillRect(0, 204, 176, 16);
        smallFont.palette = 3;
        if (titleId != -1) {
            backBuffer.setColor(0);
            backBuffer.fillRect(0, 0, 176, 23);
            backBuffer.setColor(3773646);
            backBuffer.drawLine(0, 23, 176, 23);
            backBuffer.drawLine(0, 25, 176, 25);
            smallFont.drawText(backBuffer, getString(2, titleId), 88, 11, 176, 3);
        }
        if (footerId != -1) {
            backBuffer.setColor(0);
            backBuffer.fillRect(0, 199, 176, 20);
            backBuffer.setColor(3773646);
            backBuffer.drawLine(0, 199, 176, 199);
            backBuffer.drawLine(0, 197, 176, 197);
            smallFont.drawText(backBuffer, getString(2, footerId), 88, 209, 176, 3);
        }
        drawHud(backBuffer, 47, 49);
    }

    /**
     * Each call counts blinkTimer down and covers the header title with a fresh empty header for 4
     * of every 8 counts, so the title blinks.
     */
    private static void blinkHeader() {
        blinkTimer--;
        if (blinkTimer % 8 < 4) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 176, 23);
            screenGraphics.setColor(3773646);
            screenGraphics.drawLine(0, 23, 176, 23);
            screenGraphics.drawLine(0, 25, 176, 25);
        }
    }

    /**
     * Resets the puzzle for four pieces. Each piece gets a random offset added to its solution
     * value, and the current state is shifted so that the piece never starts solved. For example,
     * with solution 2 and offset 1 the target is 0. A random state of 2 would give (2 + 1) % 3 =
     * 0, so it is bumped to 3, wraps to 0, and then gives 1.
     */
    private static void initPuzzle() {
        puzzleActive = true;
        paused2 = false;
        progressChanged = true;
        aniCounter = 0;
        puzzleMoves = 0;
        bannerTimer2 = -1;
        animStep2 = 0;
        animTick = 0;
        highestLocked = 3;
        curRot = new int[4];
        letterStates = new int[4];
        cursorXs = new int[4];
        solved = new boolean[4];
        for (int piece = 0; piece < 4; piece++) {
            solved[piece] = false;
            letterStates[piece] = nextRandom() % 3;
            cursorXs[piece] = (transitionTable[currentLevel][piece] + letterStates[piece]) % 3;
            curRot[piece] = nextRandom() % 3;
            // A piece must not start already in its target position
            if ((curRot[piece] + letterStates[piece]) % 3 == cursorXs[piece]) {
                curRot[piece]++;
            }
            curRot[piece] %= 3;
        }
        animTimer = -1;
        blinkTimer = 24;
        // Harder settings shorten the limit: difficulty 0 gives 720 and difficulty 1 gives 600.
        timer = 3600 / (5 + appBackMode);
    }

    /**
     * Draws three nested rounded outlines, the middle one in a second colour, reaching 2 pixels
     * outside the given box on every side.
     */
    private static void drawGlowFrame(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(3773646);
        graphics.drawRoundRect(x - 0, y - 0, width + 0, height + 0, 4, 4);
        graphics.setColor(4894183);
        graphics.drawRoundRect(x - 1, y - 1, width + 2, height + 2, 4, 4);
        graphics.setColor(3773646);
        graphics.drawRoundRect(x - 2, y - 2, width + 4, height + 4, 4, 4);
    }

    /**
     * Paints the fixed puzzle layout into the buffer. puzzleImages must already be loaded, which
     * loadMinigameStep ensures before it drops the sprite.
     */
    private static void drawPuzzleScreen() {
        drawHeaderFooter(100, 97);
        drawGlowFrame(backBuffer, 80, 50, 86, 110);
        drawGlowFrame(backBuffer, 16, 132, 34, 28);
        drawGlowFrame(backBuffer, 8, 50, 60, 76);
        puzzleImages.draw(backBuffer, currentLevel, 8, 50, 0, 0, 0);
    }

    /**
     * Finishes the slot puzzle's assets at load step 3: builds the palette 1 images that mark the
     * selected slot, drops the raw sheet data, then lays out and paints the first panel, which
     * also fills panelRect for tick.
     */
    private static void preparePuzzleSprites() {
        panelRect = new int[4];
        mainLayer.setClip(1, 0, -1, -1);
        mainLayer.release();
        drawPanel();
    }


/*
 * Runs two timed puzzle screens on a 176×220 canvas, one frame per call, through shared static
 * state. In the slot puzzle, tick handles input and drawing, drawPanel repaints four rotatable
 * slots into backBuffer, and a check sweep marks the slots whose value matches a target. In the
 * pipe puzzle, startLevel loads a 4×4 board from levelTable and markTile turns each tile into
 * per-side flags. runPlay then rotates tiles and calls drawConnection to trace the path from the
 * entry beside tile 4 to the exit right of tile 11. Both screens count timer down while
 * bannerTimer2 is -1.
 */

	public static int runMode;
	public static boolean active;
	/**
	 * Tile type per cell (0-4), from the even levelTable row of the level.
	 */
	public static int[] gridX;
	/**
	 * Rotation per cell in quarter turns (0-3), from the odd levelTable row.
	 */
	public static int[] gridY;
	/**
	 * Visited marks for drawConnection, reallocated zeroed every frame so each tile is expanded at
	 * most once per trace.
	 */
	public static int[] slotOffsets;
	/**
	 * Per cell and side (0 top, 1 right, 2 bottom, 3 left): bit 1 marks a side with a neighbour
	 * and bit 2 a side the pipe opens to.
	 */
	public static int[][] levelTable2;
	public static int bonusHits;

	/**
	 * Repaints the slot panel into backBuffer. It clears the area, gets the selected slot's layout
	 * rectangle, fills a highlight band across it, then draws base frame 12 and the slots in
	 * order. Each slot uses frame 3 * slot + rotation, and the selected slot uses sprite frame 1
	 * once no sweep is running.
	 */
	private static void drawPanel() {
		backBuffer.setClip(0, 0, 176, 220);
		backBuffer.setColor(789516);
		backBuffer.setClip(80, 50, 86, 110);
		backBuffer.fillRect(80, 50, 86, 110);

		int n = 3 * animStep2 + curRot[animStep2];
		// The point is passed in 8-bit fixed point: 31488 is 123 << 8 and 39680 is 155 << 8, the
		// point the slots are drawn at.
		mainLayer.getSpriteBounds(panelRect, n, 31488, 39680, 0, 0, 0);
		// Drops the fraction bits and widens by 2 pixels: from a top of 60 and index 3 of 90, the
		// result is top 58 and height 90 - 56 = 34.
		panelRect[1] >>= 8;
		panelRect[3] >>= 8;
		panelRect[1] = panelRect[1] - 2;
		panelRect[3] = panelRect[3] - (panelRect[1] - 2);

		backBuffer.setColor(10024);
		backBuffer.fillRect(80, panelRect[1], 86, panelRect[3]);

		mainLayer.palette = 0;
		mainLayer.draw(backBuffer, 12, 123, 155, 0, 0, 0);

		for (int i = 0; i < 4; i++) {
			int slot;
			int n2 = 3 * (slot = order[i]) + curRot[slot];
			if (slot == animStep2 && animTimer <= 0) {
				mainLayer.palette = 1;
				mainLayer.draw(backBuffer, n2, 123, 155, 0, 0, 0);
				mainLayer.palette = 0;
			} else {
				mainLayer.palette = 0;
				mainLayer.draw(backBuffer, n2, 123, 155, 0, 0, 0);
			}
		}
	}

	/**
	 * Advances the slot puzzle by one frame. It runs the clock and the sweep, then draws the
	 * header, background, bar or arrows and clock. After that it starts any banner and handles
	 * keys, returning early when the game ends or drawTransition reports a transition.
	 */
	private static void tick() {
		int n;
		int y = (n = 0);

		// The clock runs only while no banner is shown.
		if (bannerTimer2 < 0) {
			timer--;
		}
		if (bannerTimer2 > 0) {
			bannerTimer2--;
		}
		if (timer < 0) {
			timer = 0;
			if (bannerTimer2 == -1) {
				bannerTimer2 = 12;
				bonusTimer3 = 1;
				stopSounds();
				playSound(4);
			}
		}
		if (animTimer >= 0) {
			animTimer--;
		}

		// At the end of the sweep it scores every slot, recomputes the movement bounds and moves
		// the selection off a slot that has just been solved.
		if (animTimer == 0) {
			paused2 = true;
			for (int k = 0; k < 4; k++) {
				if ((curRot[k] + letterStates[k]) % 3 == cursorXs[k]) {
					solved[k] = true;
					n += 3;
				}
			}
			while (animTick <= 3 && solved[animTick]) {
				animTick++;
			}
			while (highestLocked >= 0 && solved[highestLocked]) {
				highestLocked--;
			}

			aniCounter = n * 100 / 12;
			y = animStep2;
			// Steps forward with wraparound to an unsolved slot and stops after a full lap, so an
			// all-solved board can't loop forever.
			while (solved[animStep2]) {
				animStep2++;
				animStep2 %= 4;
				if (animStep2 == y) {
					break;
				}
			}
			if (animStep2 != y) {
				drawPanel();
			}
		}

		// The header is repainted on the first sweep frame (11), at the sweep's end, and on every
		// frame after a full solve.
		if (animTimer == 11 || animTimer == 0 || aniCounter > 80) {
			progressChanged = true;
		}
		if (progressChanged) {
			progressChanged = false;
			if (animTimer > 0) {
				drawHeaderFooter(100, 98);
			} else if (aniCounter > 80) {
				drawHeaderFooter(100, 99);
			} else {
				drawHeaderFooter(100, 97);
			}
		}

		screenGraphics.setClip(0, 0, 176, 220);
		screenGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

		if (blinkTimer > 0) {
			blinkHeader();
		}
		if (paused2) {
			// Green after a full solve, with 100 shown as 99.
			if (aniCounter > 80) {
				if (aniCounter >= 100) {
					aniCounter = 99;
				}
				screenGraphics.setColor(0xff00);
			} else {
				screenGraphics.setColor(0xff0000);
			}
			screenGraphics.drawString(new StringBuffer().append("").append(aniCounter).append("%").toString(), 48, 157, 40);
		}

		if (animTimer <= 0) {
			// absValue(4 - timer % 8) gives 4,3,2,1,0,1,2,3 over eight frames, the blend weight
			// out of 4 for the pulsing outline.
			screenGraphics.setColor(Sprite.blendColor(9814751, 1666982, absValue(4 - timer % 8), 4));
			screenGraphics.drawRoundRect(79, panelRect[1] - 0, 87, panelRect[3] + 0, 10, 10);
			screenGraphics.drawRoundRect(78, panelRect[1] - 1, 89, panelRect[3] + 2, 10, 10);
		}

		if (animTimer > 0) {
			screenGraphics.setClip(80, 50, 86, 110);
			// While animTimer goes from 12 to 7, (animTimer - 6) * 110 / 6 runs from 110 to 18, so
			// the bar rises from y 160 to 68. From 6 to 1 the same range is subtracted from 155,
			// so it falls from 45 to 137.
			if (animTimer > 6) {
				int n3 = (animTimer - 6) * 110 / 6;
				screenGraphics.setColor(9814751);
				screenGraphics.fillRect(80, 50 + n3, 86, 2);
				screenGraphics.setColor(5086930);
				screenGraphics.fillRect(80, 52 + n3, 86, 2);
				screenGraphics.setColor(1666982);
				screenGraphics.fillRect(80, 54 + n3, 86, 3);
			} else {
				int n4 = animTimer * 110 / 6;
				screenGraphics.setColor(1666982);
				screenGraphics.fillRect(80, 155 - n4, 86, 3);
				screenGraphics.setColor(5086930);
				screenGraphics.fillRect(80, 157 - n4, 86, 2);
				screenGraphics.setColor(9814751);
				screenGraphics.fillRect(80, 159 - n4, 86, 2);
			}
		} else {
			screenGraphics.setClip(0, 0, 176, 220);

			if (solved[animStep2]) {
				for (int j = 0; j < 4; j++) {
					if (solved[(animStep2 + j) % 4]) continue;
					animStep2 = (animStep2 + j) % 4;
					break;
				}
			}
			if (!solved[animStep2]) {
				n = panelRect[1] + (panelRect[3] >> 1);
				// Left arrow only while the effective value (rotation plus offset, mod 3) can
				// still fall, right arrow only while it can rise; the value never wraps.
				if ((curRot[animStep2] + letterStates[animStep2]) % 3 > 0) {
					mainLayer.draw(screenGraphics, 13, 82 - (1 - (timer >> 1 & 3)), n, 0, 0, 0);
				}
				if ((curRot[animStep2] + letterStates[animStep2]) % 3 < 2) {
					mainLayer.draw(screenGraphics, 13, 164 + (2 - (timer >> 1 & 3)), n, 1, 0, 0);
				}
			}

			// The up and down arrows show whether an unsolved slot lies above or below.
			if (animStep2 > animTick) {
				mainLayer.draw(screenGraphics, 14, 123, 50 - absValue(1 - (timer >> 2 & 3)), 0, 0, 0);
			}
			if (animStep2 < highestLocked) {
				mainLayer.draw(screenGraphics, 14, 123, 160 + absValue(1 - (timer >> 2 & 3)), 2, 0, 0);
			}
		}

		drawClock(720, 8, true);
		screenGraphics.setColor(0xff0000);

		if (aniCounter > 80) {
			if (bannerTimer2 == -1) {
				bannerTimer2 = 32;
				bonusTimer3 = -1;
				stopSounds();
				playSound(5);
			}
		} else if (timer == 0 && bannerTimer2 == -1) {
			bannerTimer2 = 12;
			bonusTimer3 = 1;
			stopSounds();
			playSound(4);
		}

		// Confirm starts a 12-frame sweep only while running; moves and rotations are taken only
		// while idle and running.
		if ((keyState & 0x4020) != 0 && bannerTimer2 < 0) {
			playSound(20);
			animTimer = 12;
		} else if ((keyState & 0x8000) != 0) {
			endGame();
			return;
		} else if (animTimer < 0 && bannerTimer2 < 0) {
			int n5 = animStep2;
			y = curRot[animStep2];
			if ((keyState & 0x404) != 0 && animStep2 > animTick) {
				animStep2 = animStep2 - 1;
				do {
					if (!solved[animStep2]) {
						break;
					}
					// Adding 3 mod 4 steps back one slot with wraparound, skipping solved slots.
					// The animTick guard ensures an unsolved slot exists above.
					animStep2 = 3 + animStep2;
					animStep2 %= 4;
				} while (animStep2 != n5);
			} else if ((keyState & 0x900) != 0 && animStep2 < highestLocked) {
				++animStep2;
				do {
					if (!solved[animStep2]) {
						break;
					}
					++animStep2;
					animStep2 %= 4;
				} while (animStep2 != n5);
			} else if (!solved[animStep2]) {
				if ((keyState & 0x1010) != 0 && (curRot[animStep2] + letterStates[animStep2]) % 3 > 0) {
					// Adding 2 mod 3 is a decrement, so rotation 0 becomes 2.
					curRot[animStep2] = 2 + curRot[animStep2];
					curRot[animStep2] %= 3;
				} else if ((keyState & 0x2040) != 0 && (curRot[animStep2] + letterStates[animStep2]) % 3 < 2) {
					int n6 = animStep2;
					curRot[n6] = curRot[n6] + 1;
					curRot[animStep2] %= 3;
				}
			}
			// The panel is repainted only if the selection or the rotation changed.
			if (animStep2 != n5 || curRot[animStep2] != y) {
				drawPanel();
			}
		}

		if (drawTransition()) {
			return;
		}

		updateComboKeys();
	}

	/**
	 * Paints the pipe board's static layer into backBuffer at cell centres (55 + col * 22, 82 +
	 * row * 22). The tile frame is gridX * 8 + gridY * 2, so type 2 at rotation 3 uses frame 22,
	 * and the odd frame after it is the highlighted variant.
	 */
	private static void drawSecondMinigameScreen() {
		drawHeaderFooter(101, -1);
		mainLayer.draw(backBuffer, 40, 88, 120, 0, 0, 0);
		backBuffer.setClip(0, 0, 176, 220);
		for (int i = 0; i < 16; i++) {
			int n = 55 + i % 4 * 22;
			int n2 = 82 + i / 4 * 22;
			mainLayer.draw(backBuffer, 0 + gridX[i] * 4 * 2 + gridY[i] * 2, n, n2, 0, 0, 0);
		}
		drawHud(backBuffer, 47, 49);
	}

	/**
	 * Advances the pipe puzzle by one frame. It handles the clock, cursor and rotation, retraces
	 * the path and draws the cursor and the reset blink, then reloads the rotations when that
	 * blink ends.
	 */
	private static void runPlay() {
		// The clock stops during banners and during the reset blink.
		if (bannerTimer2 == -1 && menuHeight < 0) {
			timer--;
		} else if (bannerTimer2 > 0) {
			bannerTimer2--;
		}

		autoSave--;
		if (timer < 0) {
			timer = 0;
			if (bannerTimer2 == -1) {
				bannerTimer2 = 12;
				bonusTimer3 = 1;
				stopSounds();
				playSound(4);
			}
		}

		screenGraphics.setClip(0, 0, 176, 220);
		screenGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		if (blinkTimer > 0) {
			blinkHeader();
		}
		if ((bannerTimer2 & 1) == 0 && bonusTimer3 == -1) {
			mainLayer.draw(screenGraphics, 41, 88, 120, 0, 0, 0);
		}

		if (bannerTimer2 == -1 && menuHeight < 0) {
			if ((keyState & 0x404) != 0) {
				// Adding 12 mod 16 moves up a row with wraparound (cell 2 becomes 14) and adding 4
				// moves down. Left and right wrap within the row.
				animStep2 += 12;
				animStep2 %= 16;
				autoSave = 0;
			} else if ((keyState & 0x900) != 0) {
				animStep2 += 4;
				animStep2 %= 16;
				autoSave = 0;
			} else if ((keyState & 0x1010) != 0) {
				if (animStep2 % 4 == 0) {
					animStep2 += 3;
				} else {
					--animStep2;
				}
				autoSave = 0;
			} else if ((keyState & 0x2040) != 0) {
				if (animStep2 % 4 == 3) {
					animStep2 -= 3;
				} else {
					++animStep2;
				}
				autoSave = 0;
			} else if ((keyState & 0x4020) != 0) {
				playSound(22);
				// Rotate the tile's connection flags by one side.
				int n = levelTable2[animStep2][3];
				// Each side takes bit 2 from the side before it and keeps its own bit 1, so a top
				// opening moves to the right, matching gridY + 1.
				levelTable2[animStep2][3] = levelTable2[animStep2][2] & 2 | levelTable2[animStep2][3] & 1;
				levelTable2[animStep2][2] = levelTable2[animStep2][1] & 2 | levelTable2[animStep2][2] & 1;
				levelTable2[animStep2][1] = levelTable2[animStep2][0] & 2 | levelTable2[animStep2][1] & 1;
				levelTable2[animStep2][0] = n & 2 | levelTable2[animStep2][0] & 1;
				int[] arrn = gridY;
				int n2 = animStep2;
				arrn[n2] = arrn[n2] + 1;
				gridY[animStep2] %= 4;
				autoSave = 10;
				blinkPhase = 0;

				int n3 = 55 + animStep2 % 4 * 22;
				int n4 = 82 + animStep2 / 4 * 22;
				backBuffer.setClip(0, 0, 176, 220);
				// Repaints the cell backdrop (frame 43), then the tile at its new rotation.
				mainLayer.draw(backBuffer, 43, n3, n4, 0, 0, 0);
				mainLayer.draw(backBuffer, 0 + gridX[animStep2] * 4 * 2 + gridY[animStep2] * 2, n3, n4, 0, 0, 0);
			}
		}

		screenGraphics.setColor(0xff0000);

		slotOffsets = null;
		slotOffsets = new int[16];
		// The trace is drawn on every running frame, on even frames of a success banner above 12,
		// and on alternate frame pairs of the reset blink.
		if (menuHeight < 0 && (bannerTimer2 < 0 || bannerTimer2 > 12 && (bannerTimer2 & 1) == 0) || menuHeight >= 0 && menuHeight % 4 < 2) {
			++blinkPhase;
			maxDepth = 0;
			// The trace starts at depth 0 from the entry (-1) into tile 4, and the link is matched
			// if tile 4's left side is open.
			drawConnection(-1, 4, (levelTable2[4][3] & 2) == 2, 0);
			// drawConnection sets bannerTimer2 to 32 on reaching the exit, so the success sound
			// plays on that same frame.
			if (bannerTimer2 == 32) {
				stopSounds();
				playSound(5);
			}
		}
		// Each depth takes two phases, so with maxDepth 3 the pulse cycles through 8 values.
		blinkPhase = blinkPhase % (2 * (maxDepth + 1));
		screenGraphics.setClip(0, 0, 176, 220);

		int n = 55 + animStep2 % 4 * 22;
		int n5 = 82 + animStep2 / 4 * 22;
		if (autoSave >= 0 && timer % 4 < 2) {
			mainLayer.draw(screenGraphics, 1 + gridX[animStep2] * 4 * 2 + gridY[animStep2] * 2, n, n5, 0, 0, 0);
		}
		// All three terms are zero only when timer < 100. The cursor frame then follows timer % 3
		// as 0, 3, 4, instead of cycling 0 to 2 every two frames.
		if (timer / 6000 == 0 && timer / 600 % 10 == 0 && timer % 600 / 100 == 0) {
			int n6;
			if ((n6 = timer % 3) > 0) {
				n6 += 2;
			}
			minigameEffects.palette = n6;
		} else {
			minigameEffects.palette = timer % 6 / 2;
		}
		minigameEffects.draw(screenGraphics, 0, n, n5, 0, 0, 0);

		if (menuHeight >= 0) {
			int n7 = 55 + cursorX % 4 * 22;
			int n8 = 82 + cursorX / 4 * 22;
			if (menuHeight % 4 < 2) {
				screenGraphics.setColor(0xff0000);
				largeFont.palette = 2;
				largeFont.drawText(screenGraphics, getString(2, 102), 88, 43, 176, 17);
			} else {
				mainLayer.draw(screenGraphics, 0 + gridX[cursorX] * 4 * 2 + gridY[cursorX] * 2, n7, n8, 0, 0, 0);
			}
		}

		// At the end of the reset blink, rotations are reloaded (types stay as they are), side
		// flags are rebuilt from zero and all tiles are repainted.
		if (menuHeight == 0) {
			stopSounds();
			backBuffer.setClip(0, 0, 176, 220);
			for (int j = 0; j < 16; j++) {
				gridY[j] = levelTable[currentLevel * 2 + 1][j];
				levelTable2[j][0] = 0;
				levelTable2[j][1] = 0;
				levelTable2[j][2] = 0;
				levelTable2[j][3] = 0;
				markTile(j);
				n = 55 + j % 4 * 22;
				int j2 = 82 + j / 4 * 22;
				mainLayer.draw(backBuffer, 43, n, j2, 0, 0, 0);
				mainLayer.draw(backBuffer, 0 + gridX[j] * 4 * 2 + gridY[j] * 2, n, j2, 0, 0, 0);
			}
		}

		--menuHeight;

		drawClock(600, 10, false);

		if ((keyState & 0x8000) != 0) {
			endGame();
			return;
		}
		if (drawTransition()) {
			return;
		}
		updateComboKeys();
		System.gc();
	}

	// Draws the link from tile n to tile n2 and follows the path on from n2.
	private static void drawConnection(int n, int n2, boolean flag, int n3) {
		// n is the source cell or -1 for the entry, and n2 the target cell or -2 for the exit.
		// flag says whether the target's facing side is open, and n3 is the depth. A target
		// already visited counts as unmatched, which ends recursion through loops.
		if (n2 != -2) {
			if (slotOffsets[n2] == 1) {
				flag = false;
			} else {
				slotOffsets[n2] = 1;
			}
		} else if (bannerTimer2 == -1 && menuHeight < 0) {
			bannerTimer2 = 32;
			bonusTimer3 = -1;
		}
		if (n3 > maxDepth) {
			maxDepth = n3;
		}

		boolean flag2 = true;
		// flag2 is false only for a matched link whose two facing sides both carry bits 1 and 2,
		// or for the exit link. Otherwise it stays true and the line is clipped near the source
		// cell, leaving a stub.
		if (n2 != -2) {
			if (n == n2 - 4 && (levelTable2[n2][0] & 3) == 3 && (levelTable2[n2 - 4][2] & 3) == 3) {
				flag2 = false;
			}
			if (n == n2 + 1 && (levelTable2[n2][1] & 3) == 3 && (levelTable2[n2 + 1][3] & 3) == 3) {
				flag2 = false;
			}
			if (n == n2 + 4 && (levelTable2[n2][2] & 3) == 3 && (levelTable2[n2 + 4][0] & 3) == 3) {
				flag2 = false;
			}
			if (n == n2 - 1 && (levelTable2[n2][3] & 3) == 3 && (levelTable2[n2 - 1][1] & 3) == 3) {
				flag2 = false;
			}
			if (n2 == 11 && levelTable2[n2][1] == 2) {
				flag2 = false;
			}
			if (!flag) {
				flag2 = true;
			}
			if (n2 == -2) {
				flag2 = false;
			}
		}

		if (flag2) {
			int n4;
			int n5;
			if (n == -1) {
				n4 = 33;
				n5 = 104;
			} else {
				n4 = 55 + n % 4 * 22;
				n5 = 82 + n / 4 * 22;
			}
			screenGraphics.setClip(n4 - 11, n5 - 11, 22, 22);
		} else {
			screenGraphics.setClip(0, 0, 176, 220);
		}

		// Reaching a type-4 tile, which is open on all four sides, starts the 32-frame reset blink
		// and stops the clock.
		if (n2 != -2 && gridX[n2] == 4 && menuHeight < 0) {
			stopSounds();
			playSound(18);
			menuHeight = 32;
			cursorX = n2;
			bannerTimer2 = -1;
		}

		int n6;
		int n7;
		int n8;
		int n9;
		// The entry line runs from (33,104) to tile 4's centre (55,104), and the exit line from
		// tile 11's centre (121,126) to (143,126).
		if (n2 != -2 && n != -1) {
			n6 = 55 + n2 % 4 * 22;
			n7 = 82 + n2 / 4 * 22;
			n8 = 55 + n % 4 * 22;
			n9 = 82 + n / 4 * 22;
		} else if (n2 == -2) {
			n8 = 121;
			n9 = 126;
			n6 = 143;
			n7 = 126;
		} else {
			n8 = 33;
			n9 = 104;
			n6 = 55;
			n7 = 104;
		}

		if (menuHeight < 0) {
			screenGraphics.setColor(0xff00);
		} else {
			screenGraphics.setColor(0xff0000);
		}
		// Draws a two-pixel line using offsets -1 and 0.
		for (int n10 = -1; n10 < 1; ++n10) {
			screenGraphics.drawLine(n8 + n10, n9 + n10, n6 + n10, n7 + n10);
		}
		// The segment at the pulse depth gets a white half, the first half on even phases and the
		// second on odd ones.
		if (n3 == blinkPhase / 2) {
			screenGraphics.setColor(0xffffff);
			if ((blinkPhase & 1) == 0) {
				for (int n11 = -1; n11 < 1; ++n11) {
					screenGraphics.drawLine(n8 + n11, n9 + n11, (n6 + n8 >> 1) + n11, (n7 + n9 >> 1) + n11);
				}
			} else {
				for (int n12 = -1; n12 < 1; ++n12) {
					screenGraphics.drawLine((n6 + n8 >> 1) + n12, (n7 + n9 >> 1) + n12, n6 + n12, n7 + n12);
				}
			}
		}

		if (n2 != -2) {
			int n13 = 55 + n2 % 4 * 22;
			int n14 = 82 + n2 / 4 * 22;
			screenGraphics.setClip(0, 0, 176, 220);
			// Bit 1 is set only on sides that have a neighbour, so (flags & 3) == 3 guarantees
			// that n2 - 4, n2 + 1 and the others are valid cells. The side leading back to n is
			// skipped.
			if (flag) {
				if (n != n2 - 4 && (levelTable2[n2][0] & 3) == 3) {
					drawConnection(n2, n2 - 4, (levelTable2[n2 - 4][2] & 3) == 3, n3 + 1);
				}
				if (n != n2 + 1 && (levelTable2[n2][1] & 3) == 3) {
					drawConnection(n2, n2 + 1, (levelTable2[n2 + 1][3] & 3) == 3, n3 + 1);
				}
				if (n != n2 + 4 && (levelTable2[n2][2] & 3) == 3) {
					drawConnection(n2, n2 + 4, (levelTable2[n2 + 4][0] & 3) == 3, n3 + 1);
				}
				if (n != n2 - 1 && (levelTable2[n2][3] & 3) == 3) {
					drawConnection(n2, n2 - 1, (levelTable2[n2 - 1][1] & 3) == 3, n3 + 1);
				}
				// Tile 11's right side has no neighbour, so a value of exactly 2 means the pipe
				// opens off the board, which is the exit.
				if (n2 == 11 && levelTable2[n2][1] == 2) {
					drawConnection(n2, -2, true, n3 + 1);
				}
				screenGraphics.setClip(0, 0, 176, 220);
				// Frame 44 marks a matched tile and 42 an unmatched one. Each is drawn after the
				// links from that tile, so it covers their line ends.
				mainLayer.draw(screenGraphics, 44, n13, n14, 0, 0, 0);
			} else {
				mainLayer.draw(screenGraphics, 42, n13, n14, 0, 0, 0);
			}
		}
	}

	// Sets bit 1 on inner sides and bit 2 on sides the tile's pipe opens to.
	private static void markTile(int n) {
		// Inner sides are assigned 1 and openings are ORed in, so the row must start zeroed;
		// border sides stay 0 unless opened.
		if (n / 4 != 0) {
			levelTable2[n][0] = 1;
		}
		if (n / 4 != 3) {
			levelTable2[n][2] = 1;
		}
		if (n % 4 != 0) {
			levelTable2[n][3] = 1;
		}
		if (n % 4 != 3) {
			levelTable2[n][1] = 1;
		}
		// Type 0 opens two opposite sides, 1 two adjacent sides, 2 three sides, 3 one side and 4
		// all four. For example, type 1 at rotation 0 opens sides 1 and 2.
		if (gridX[n] == 0) {
			int[] arrn = levelTable2[n];
			int n2 = gridY[n];
			arrn[n2] = arrn[n2] | 2;
			int[] arrn2 = levelTable2[n];
			int n3 = (gridY[n] + 2) % 4;
			arrn2[n3] = arrn2[n3] | 2;
			return;
		}
		if (gridX[n] == 1) {
			int[] arrn = levelTable2[n];
			int n4 = (gridY[n] + 1) % 4;
			arrn[n4] = arrn[n4] | 2;
			int[] arrn3 = levelTable2[n];
			int n5 = (gridY[n] + 2) % 4;
			arrn3[n5] = arrn3[n5] | 2;
			return;
		}
		if (gridX[n] == 2) {
			int[] arrn = levelTable2[n];
			int n6 = (gridY[n] + 1) % 4;
			arrn[n6] = arrn[n6] | 2;
			int[] arrn4 = levelTable2[n];
			int n7 = (gridY[n] + 2) % 4;
			arrn4[n7] = arrn4[n7] | 2;
			int[] arrn5 = levelTable2[n];
			int n8 = (gridY[n] + 3) % 4;
			arrn5[n8] = arrn5[n8] | 2;
			return;
		}
		if (gridX[n] == 3) {
			int[] arrn = levelTable2[n];
			int n9 = (gridY[n] + 2) % 4;
			arrn[n9] = arrn[n9] | 2;
			return;
		}
		if (gridX[n] == 4) {
			levelTable2[n][0] = levelTable2[n][0] | 2;
			levelTable2[n][1] = levelTable2[n][1] | 2;
			levelTable2[n][2] = levelTable2[n][2] | 2;
			levelTable2[n][3] = levelTable2[n][3] | 2;
			return;
		}
	}

	/**
	 * Resets the pipe puzzle for currentLevel. It loads types and rotations from levelTable rows 2
	 * * level and 2 * level + 1, builds fresh side flags, puts the cursor on tile 4 beside the
	 * entry and starts the clock.
	 */
	private static void startLevel() {
		active = true;
		blinkCounter = 0;
		menuHeight = -1;
		cursorX = 0;
		bonusTimer3 = -1;
		gridX = new int[16];
		gridY = new int[16];
		levelTable2 = new int[16][4];
		animStep2 = 4;
		for (int i = 0; i < 16; ++i) {
			gridX[i] = levelTable[currentLevel * 2 + 0][i];
			gridY[i] = levelTable[currentLevel * 2 + 1][i];
			markTile(i);
		}
		bannerTimer2 = -1;
		autoSave = -1;
		// Gives 600 frames at difficulty 0 and 500 at difficulty 1.
		timer = 3000 / (5 + appBackMode);
	}

	/**
	 * Paints the result screen into backBuffer: header 93, frame 24 and the HUD.
	 */
	private static void drawResult() {
		drawHeaderFooter(93, -1);
		mainLayer.draw(backBuffer, 24, 88, 110, 0, 0, 0);
		drawHud(backBuffer, 47, 49);
	}

/*
 * Runs a timed word-guessing mini-game on a 176x220 canvas and draws the game's HUD overlay.
 * initWordSlots picks three random four-letter words and a hidden index for the right one.
 * updateScene then runs once per frame: it reads keyState bits as keypad letter groups, matches
 * the letters against the active word, redraws the word rows into backBuffer and draws the frame
 * onto screenGraphics. When a banner runs out it hands off to drawTransition and beginRound. All
 * state lives in static fields, so initWordSlots must run before the first updateScene.
 * drawOverlay reads activeActorCount as a mask of HUD regions to repaint, and queueMessage and
 * clearMessage set bits in it.
 */

	public static int cameraScrollLimit;
	public static int keyJump;
	public static byte keyRepeatCount;
	public static String typedText;
	public static String[] targetWords;
	public static char pendingLetter;
	public static boolean [] cellFlags;
	public static boolean redrawWordRow;
	public static boolean redrawWordList;
	public static int lastHealth;
	public static byte[] mapTiles;
private static void updateScene() {
	Graphics g = screenGraphics;

	if (menuIndex<4) {
		// The timer only runs while a word is still being typed, so a completed word freezes the
		// clock.
		timer--;
	}
	// The round fails one frame after the timer hits 0; the bannerTimer2 < 0 check keeps a running
	// banner from being restarted.
	if (timer < 0) {
		timer = 0;
		if (bannerTimer2 < 0) {
			// time ran out: start the failure banner
			bannerTimer2 = 12;
			// The value 1 is neither above 2 nor equal to 2, so the countdown near the end of this
			// method leaves it alone, and drawTransition later treats the round as lost.
			bonusTimer3 = 1;
			stopSounds();
			playSound(4);
		}
	}

	if (bannerTimer2 > 0) {
		bannerTimer2--;
	}

	// see if HUD needs to be redrawn
	if (active) {
		active = false;
		// A positive bonusTimer3 means the wrong-word delay is running, so the alternate header is
		// shown until that delay ends.
		if (bonusTimer3 > 0)
			drawHeaderFooter(94, -1);
		else
			drawHeaderFooter(93, -1);
	}

	// redraw long word
	if (redrawWordRow) {
		redrawWordRow = false;

		// string border
		mainLayer.draw(backBuffer, 0, 88, 110, 0, 0, 0);

		// string letters
		extraLayer.palette = 1;
		// Letter frames are indexed from 'A', spaced 12 pixels apart from x = 66; for example, the
		// third letter lands at 66 + 24 = 90.
		for (int i = 0; i < typedText.length(); i++) {
			extraLayer.draw(backBuffer, typedText.charAt(i) - 'A',
							66 + 12*i, 103, 0);
		}
		extraLayer.palette = 0;

		// (candidate) new letter
		if (pendingLetter != '\0' && menuIndex < 4)
			extraLayer.draw(backBuffer, pendingLetter - 'A', 66 + 12*typedText.length(), 103, 0);

		// string cursor
		if (menuIndex < 4)
			mainLayer.draw(backBuffer, 23, 66 + 12*typedText.length(), 103, 0, 0, 0);
	}

	// draw the barrel
	if (menuIndex == 4) {
		mainLayer.draw(backBuffer, 20, 88, 110, 0, 0, 0);
	}
	else if (timer > 225) {
		playSound(13);
		mainLayer.draw(backBuffer, 3, timer%10, 88, 110, 0, 0, 0);
	}
	else if (timer > 150) {
		playSound(13);
		mainLayer.draw(backBuffer, 4, timer%5, 88, 110, 0, 0, 0);
	}
	else if (timer > 75) {
		playSound(14);
		mainLayer.draw(backBuffer, 1, timer%5, 88, 110, 0, 0, 0);
	}
	else {
		if (timer > 0)
			playSound(15);
		mainLayer.draw(backBuffer, 2, timer%3, 88, 110, 0, 0, 0);
	}

	// redraw word list
	if (redrawWordList) {
		redrawWordList = false;
		// Rows sit 17 pixels apart from y = 38. The active word gets an extra outer rectangle, and
		// disabled words are drawn with colour index 2.
		for (int w = 0; w < 3; w++) {
			backBuffer.setColor(0xCEBD);
			if (w == activeWord) {
				backBuffer.setColor(0xFFFFFF);
				extraLayer.palette = 3;
				backBuffer.drawRect(65, 38+17*w - 3, 45, 16);
			}
			else if (!cellFlags[w]) {
				backBuffer.setColor(0xFF0000);
				extraLayer.palette = 2;
			}
			else {
				backBuffer.setColor(0xCEBD);
				extraLayer.palette = 3;
			}
			backBuffer.drawRect(66, 38 + 17*w - 3 + 1, 43, 14);
			for (int i = 0; i < targetWords[w].length(); i++) {
				if (!cellFlags[w])
					extraLayer.palette = 2;
				else if (w == activeWord && i == menuIndex ||
						 cellFlags[w] && i == 0 && menuIndex == 0)
					extraLayer.palette = 0;
				else
					extraLayer.palette = 3;
				extraLayer.draw(backBuffer, targetWords[w].charAt(i) - 'A',
								70 + 9*i, 38 + 17*w, 0);
			}
		}
	}

  {
	// draw the screen
	g.setClip(0, 0, 176, 220);
	g.drawImage(backgroundImage, 0, 0, 20);

	// draw barrel
	if (bonusTimer3 == -1 && bannerTimer2 >= 0)
		mainLayer.draw(g, 22, 88, 110, 0, 0, 0);
	else
		mainLayer.draw(g, 21, 88, 110, 0, 0, 0);

	// highlight cursor
	if (bannerTimer2 < 0) {
		// The cursor underline changes colour every 2 frames.
		if (timer%4 < 2)
			g.setColor(0x94741);
		else
			g.setColor(0xFFFFFF);
		g.drawLine(66 + 12*typedText.length(), 115, 66 + 12*typedText.length() + 9, 115);
	}

	// draw clock
	drawClock(300, 12, false);

	// draw circle
	g.setClip(0, 23, 176, 181);
	// The ring grows faster as time runs low: 20 pixels per frame in the first band up to 40 in
	// the last, and 20 while a banner is running.
	if (bannerTimer2 >= 0) {
		// locked
		if (bonusTimer3 == -1)
			g.setColor(0x7E102);
		else
			g.setColor(0xD00403);
		scoreHigh += 20;
	}
	else if (timer > 225) {
		g.setColor(0x7E102);
		scoreHigh += 20;
	}
	else if (timer > 150) {
		g.setColor(0x7E102);
		scoreHigh += 26;
	}
	else if (timer > 75) {
		g.setColor(0xD00403);
		scoreHigh += 33;
	}
	else {
		g.setColor(0xD00403);
		scoreHigh += 40;
	}
	// Wraps the ring back to its start size; for example, 340 + 20 = 360 exceeds 350, so it
	// restarts at 70.
	if (scoreHigh > 350)
		scoreHigh = 70;
	// Two rings one pixel apart, centred near (88, 120). With scoreHigh 70, the first starts at x
	// = 52 with width 70 and the second at x = 51 with width 72.
	g.drawArc(88 - (scoreHigh>>1) - 1, 120 - (scoreHigh>>1) - 1,
			  scoreHigh, scoreHigh, 0, 360);
	g.drawArc(88 - (scoreHigh>>1) - 2, 120 - (scoreHigh>>1) - 2,
			  scoreHigh+2, scoreHigh+2, 0, 360);

	// map key bits to keypad letter groups; repeated presses cycle the letter
	if (keyState != 0 && bannerTimer2 < 0) {
		// Only the first matching bit counts, so pressing two groups at once yields the lower one.
		// Groups hold 3 letters, except the 'P' and 'W' groups, which hold 4.
		int key = -1, uses = 3, letter = 'A';
		if ((keyState & 0x4) != 0) {
			key = 0;
			letter = 'A';
		}
		else if ((keyState & 0x8) != 0) {
			key = 1;
			letter = 'D';
		}
		else if ((keyState & 0x10) != 0) {
			key = 2;
			letter = 'G';
		}
		else if ((keyState & 0x20) != 0) {
			key = 3;
			letter = 'J';
		}
		else if ((keyState & 0x40) != 0) {
			key = 4;
			letter = 'M';
		}
		else if ((keyState & 0x80) != 0) {
			key = 5;
			letter = 'P';
			uses = 4;
		}
		else if ((keyState & 0x100) != 0) {
			key = 6;
			letter = 'T';
		}
		else if ((keyState & 0x200) != 0) {
			key = 7;
			letter = 'W';
			uses = 4;
		}

		if (key >= 0) {
			redrawWordRow = true;
			// Pressing the same key state again moves to the next letter in its group, wrapping
			// around. For the 'P' group (uses 4), the first press gives P and the next presses
			// give Q, R, S and then P again.
			if (keyState != keyJump)
				keyRepeatCount = 0;
			else
				keyRepeatCount = (byte)((keyRepeatCount + 1)%uses);
			pendingLetter = (char)(letter + keyRepeatCount);
			keyJump = keyState;
		}
	}

	// pick the word whose first letter matches the pending letter
	if (menuIndex == 0) {
		// initWordSlots keeps first letters at least 4 apart, so at most one enabled word can
		// match here.
		for (int i = 0; i < 3; i++) {
			if (cellFlags[i] && pendingLetter == targetWords[i].charAt(0)) {
				activeWord = i;
			}
		}
	}

	// accept the letter if it continues the active word
	if (timer > 0 && activeWord >= 0 && menuIndex < 4) {
		// Needs a word already chosen; menuIndex < 4 keeps charAt inside the four-letter word.
		if (pendingLetter == targetWords[activeWord].charAt(menuIndex)) {
			typedText += pendingLetter;
			menuIndex++;
			redrawWordList = true;
			pendingLetter = '\0';
			// Clearing keyJump makes the next press start a fresh letter group, even on the same
			// key.
			keyRepeatCount = 0;
			keyJump = 0;

			if (menuIndex == 4) {
				if (flashTimer == activeWord) {
					// right word completed
					bannerTimer2 = 32;
					bonusTimer3 = -1;
					stopSounds();
					playSound(5);
				}
				else {
					// wrong word: disable it and reset the input
					active = true;
					redrawWordRow = true;
					redrawWordList = true;
					// Starts a delay that the code below counts down to 2. During it the header
					// uses the alternate image, and at 2 everything is redrawn and the delay ends.
					bonusTimer3 = 22;
					cellFlags[activeWord] = false;
					activeWord = -1;
					menuIndex = 0;
					pendingLetter = '\0';
					typedText = "";
				}
			}
		}
	}

	// count the wrong-word delay down, then redraw everything
	if (bonusTimer3 > 2)
		bonusTimer3--;
	if (bonusTimer3 == 2) {
		active = true;
		redrawWordRow = true;
		redrawWordList = true;
		bonusTimer3 = -1;
	}

	// The return skips drawTransition and updateComboKeys for this frame, since endGame has just
	// moved to another state.
	if ((keyState & 0x8000) != 0) {
		endGame();
		return;
	}
	// When the banner reaches 0, beginRound has taken over, so combo keys are not checked on that
	// frame.
	if (drawTransition())
		return;
	updateComboKeys();
  }
}
private static void initWordSlots() {
	typedText = new String();
	targetWords = new String[3];
	cellFlags = new boolean[3];
	for (int w = 0; w < 3; w++) {
		cellFlags[w] = true;
		targetWords[w] = new String();
		for (int i = 0; i < 4; i++) {
			char letter = (char)('A' + nextRandom()%26);

			// Rejects a first letter within 3 of an earlier word's first letter and draws again.
			// If word 0 starts with 'H', word 1 cannot start with E through K.
			if (i == 0 && ((w-1 >= 0 && absValue(letter - targetWords[w-1].charAt(0)) < 4||
				 w-2 >= 0 && absValue(letter - targetWords[w-2].charAt(0)) < 4))) {
				 // prevents first letters from being too similar
				i--;
				continue;
			}
			else {
				targetWords[w] += letter;
			}
		}
	}

	scoreHigh = 70;
	redrawWordRow = true;
	active = true;
	redrawWordList = true;
	keyJump = 0;
	blinkCounter = 0;
	bonusTimer3 = -1;
	pendingLetter = '\0';
	activeWord = -1;
	// The winning word is chosen apart from the letters, so the player has to find it by
	// elimination.
	flashTimer = nextRandom()%3;
	menuIndex = 0;
	bannerTimer2 = -1;
	// Harder levels get less time: difficulty 0 gives 300 frames, and difficulty 5 gives 150.
	timer = 1500/(5 + appBackMode);
}
private static void drawClock(int maxtime, int period, boolean invertedColor) {
	int barWidth = 20;
	int barOffsetX = 10 + 8;
	int clockOffsetX = 48;
	int digitSpacing = 16;
	int separatorOffsetX = 86;
	int smallOffsetX = 86 + 10;
	int offsetY = 220-30;
	int offsetY2 = 220-30 + 8;
	if (invertedColor) {
		barWidth = 20 - 8;
		barOffsetX = 83;
		clockOffsetX = 84;
		smallOffsetX = 86 + 10 + 36;
		separatorOffsetX = 122;
		offsetY = 190-8;
		offsetY2 = 190;
	}

	// The digits show tens of minutes, minutes, tens of seconds and seconds, with period frames
	// per second. With timer 300 and period 12 this reads 00:25.
	if (timer/(600*period) != 0 ||
		timer/(60*period)%10 != 0 ||
		timer%(60*period)/(10*period) != 0) {
		clockFont.palette = 0;
	}
	else {
		// Under 10 seconds the digits switch colour; with a negative maxtime they also blink by
		// skipping every even frame.
		if ((timer&1) == 0 && maxtime < 0)
			return;
		clockFont.palette = 1;
	}
	clockFont.draw(screenGraphics, timer/(600*period),
				   clockOffsetX + 0*digitSpacing, offsetY, 0, 0, 0);
	clockFont.draw(screenGraphics, timer/(60*period)%10,
				   clockOffsetX + 1*digitSpacing, offsetY, 0, 0, 0);
	// The separator shows during the first half of each period, for example while timer % 12 < 6.
	if (timer%(period) < (period>>1))
		clockFont.draw(screenGraphics, 10,
				   separatorOffsetX, offsetY, 0, 0, 0);
	clockFont.draw(screenGraphics, timer%(60*period)/(10*period),
				   smallOffsetX + 0*digitSpacing, offsetY, 0, 0, 0);
	clockFont.draw(screenGraphics, timer%(10*period)/(period),
				   smallOffsetX + 1*digitSpacing, offsetY, 0, 0, 0);

	for (int i = 0; i < barWidth; i++) {
		// The number of filled segments is timer / (maxtime / barWidth). With maxtime 300 and 20
		// segments, each segment is worth 15 frames, so timer 150 fills 10.
		if (i < timer/(maxtime/barWidth))
			clockFont.draw(screenGraphics, 11,
					   barOffsetX + i*7, offsetY2, 0, 0, 0);
		else
			clockFont.draw(screenGraphics, 12,
					   barOffsetX + i*7, offsetY2, 0, 0, 0);
	}
}

private static boolean drawTransition() {
	// The banner band flashes by swapping colours every 2 frames (bits 0-1 of the countdown).
	if (bannerTimer2 < 12 && bannerTimer2 >= 0) {
		screenGraphics.setClip(0, 0, 176, 220);
		if (bonusTimer3 == -1) {
			if ((bannerTimer2 & 0x3) < 2) {
				screenGraphics.setColor(0x0);
				screenGraphics.fillRect(0, 93, 176, 34);
				screenGraphics.setColor(0x1C46);
				screenGraphics.drawLine(0, 93, 176, 93);
				screenGraphics.drawLine(0, 93+33, 176, 93+33);
				largeFont.palette = 1;
			}
			else {
				screenGraphics.setColor(0x18FF00);
				screenGraphics.fillRect(0, 93, 176, 34);
				screenGraphics.setColor(0xA500);
				screenGraphics.drawLine(0, 93, 176, 93);
				screenGraphics.drawLine(0, 93+33, 176, 93+33);
				largeFont.palette = 3;
			}
			largeFont.drawText(screenGraphics, getString(2, 103), 88, 110, 176, 3);
		}
		else {
			if ((bannerTimer2 & 0x3) < 2) {
				screenGraphics.setColor(0x0);
				screenGraphics.fillRect(0, 93, 176, 34);
				screenGraphics.setColor(0x1C46);
				screenGraphics.drawLine(0, 93, 176, 93);
				screenGraphics.drawLine(0, 93+33, 176, 93+33);
			}
			else {
				screenGraphics.setColor(0xFF0000);
				screenGraphics.fillRect(0, 93, 176, 34);
				screenGraphics.setColor(0xA50000);
				screenGraphics.drawLine(0, 93, 176, 93);
				screenGraphics.drawLine(0, 93+33, 176, 93+33);
			}
			largeFont.palette = 2;
			largeFont.drawText(screenGraphics, getString(2, 104), 88, 110, 176, 3);
		}
	}
	// The round restarts as won only when bonusTimer3 is -1, meaning the right word was completed
	// or the key combo was entered; a timeout leaves it at 1.
	if (bannerTimer2 == 0) {
		beginRound(bonusTimer3 == -1);
		return true;
	}
	return false;
}

private static void updateComboKeys() {
	// alternating key sequence that ends the round as won
	if ((keyState & 0x40000) != 0) {
		// The combo is bit 0x40000, then 0x80000, then both again, and any other key resets it.
		// Holding one key adds only one step, since each step accepts only the matching previous
		// count.
		if (blinkCounter == 0 || blinkCounter == 2)
			blinkCounter++;
	}
	else if ((keyState & 0x80000) != 0) {
		if (blinkCounter == 1 || blinkCounter == 3)
			blinkCounter++;
	}
	else if (keyState != 0)
		blinkCounter = 0;
	if (blinkCounter == 4)
		beginRound(true);
}
private static void releaseResources() {
	// Drops the mini-game's references so the collector can reclaim them; initWordSlots has to run
	// again before updateScene is used.
	mainLayer =
	clockFont =
	extraLayer = null;
	cursorXs =
	curRot =
	letterStates = null;
	solved =
	null;
	typedText = null;
	targetWords = null;
	cellFlags = null;
	minigameEffects = null;
	gridX =
	gridY = null;
	levelTable2 = null;
	slotOffsets = null;
	System.gc();
}
private static void endGame() {
	pushState();
	// Keeps the current banner so the state can be returned to later.
	previousState = banner;
	banner = 17;
	loadLevel(7, 1);
	dirtyFlags = -1;
}
public static void queueMessage(int index) {
	focusIndex = index;
	// The OR sets every bit, so every HUD region, including the message panel, repaints.
	activeActorCount |= 0xffffffff;
}
public static void clearMessage() {
	focusIndex = -1;
	// Sets the low 16 bits. With focusIndex -1, drawOverlay then clears the top message strip.
	activeActorCount |= 0xffff;
}
private static void drawOverlay() {
	screenGraphics.setClip(0, 0, 176, 220);
	// animStep 1 grows the bars to 4 steps (32 pixels) and 3 shrinks them back to 0. While they
	// shrink, the high mask bits force the HUD to repaint over the uncovered area.
	if (animStep != 0) {
		if (animStep == 1) {
			overlayHeight++;
			if (overlayHeight >= 4)
				animStep = 2;
		}
		if (animStep == 3) {
			overlayHeight--;
			if (overlayHeight <= 0)
				animStep = 0;
			activeActorCount |= 0xffff0000;
		}
		if (overlayHeight > 0) {
			int h = overlayHeight * 8;
			int y = 16;
			screenGraphics.setColor(0x0);
			screenGraphics.fillRect(0, 191 - h, 176, h);
			// A shown message fills the top 48 rows, so the top bar starts below it and is 32
			// pixels shorter. At overlayHeight 4 that leaves a height of 0, so no top bar is
			// drawn.
			if (focusIndex != -1) {
				h -= 32;
				y = 48;
			}
			if (h > 0) {
				screenGraphics.fillRect(0, y, 176, h);
			}
		}
	}
	if (player.kind == 18954) {
		Sprite s = sprites[17];
		bannerTimer--;
		if ((activeActorCount & 1<<16) != 0) {

			screenGraphics.setColor(0x0);
			screenGraphics.fillRect(0, 0, 176, 16);
			screenGraphics.fillRect(0, 191, 176, 29);

			smallFont.palette = 1;
			// params[5] selects which icon and counter to draw; other values draw only the panel
			// frame.
			if (player.params[5] == 1) {
				s.draw(screenGraphics, 7, 11, 218, 0, 0, 0);
				smallFont.drawString(screenGraphics, "00", 46, 216, 36);
				screenGraphics.setColor(0x00FF00);
			}
			else if (player.params[5] == 2) {
				s.draw(screenGraphics, 6, 11, 218, 0, 0, 0);
				smallFont.drawString(screenGraphics, ""+player.params[13],
								   46, 216, 36);
			}
			else if (player.params[5] == 4) {
				s.draw(screenGraphics, 8, 11, 218, 0, 0, 0);
				smallFont.drawString(screenGraphics, ""+player.params[14],
								   46, 216, 36);
			}
			else if (player.params[5] == 8) {
				s.draw(screenGraphics, 5, 11, 218, 0, 0, 0);
			}

			s.draw(screenGraphics, 9, 176, 220, 0, 0, 0);
			smallFont.palette = 3;
			smallFont.drawString(screenGraphics, getString(2, 17+6 + difficulty2),
							   72, 202, 36);
		}
		if ((activeActorCount & 2<<16) != 0) {
			int s2, s3;
			((s2))=(1*player.cooldown*29/100);
			if (s2 == 0 && player.cooldown > 0)
				s2 = 1;
			for (s3 = 0; s3 < s2; s3++) {
				s.draw(screenGraphics, 3, 71 + s3*3, 215, 0, 0, 0);
			}
			for (; s3 < 29; s3++) {
				s.draw(screenGraphics, 1, 71 + s3*3, 215, 0, 0, 0);
			}
		}
		if ((activeActorCount & 1<<21) != 0) {
			int s2, s3;
			((s2))=(1*player.params[23]*29/100);
			if (s2 == 0 && player.params[23] > 0)
				s2 = 1;
			for (s3 = 0; s3 < s2; s3++) {
				s.draw(screenGraphics, 4, 71 + s3*3, 215, 0, 0, 0);
			}
			for (; s3 < 29; s3++) {
				s.draw(screenGraphics, 2, 71 + s3*3, 215, 0, 0, 0);
			}
		}
		if (focusIndex != -1) {
			if ((activeActorCount & 1) != 0) {
				screenGraphics.setColor(0x2B210F);
				screenGraphics.fillRect(0, 0, 176, 48);
				screenGraphics.setColor(0x5D461C);
				screenGraphics.drawLine(0, 46, 176, 46);
				screenGraphics.setColor(0x0);
				screenGraphics.drawLine(0, 47, 176, 47);
				smallFont.palette = 3;
				// Non-negative indices read string table 3; negative ones read table 2 at the
				// negated index.
				if (focusIndex >= 0)
					smallFont.drawText(screenGraphics,
										  getString(3, focusIndex),
										  26, 24, 144, 6);
				else
					smallFont.drawText(screenGraphics,
										  getString(2, -focusIndex),
										  26, 24, 144, 6);
				sprites[14].draw(screenGraphics, 5, 6, 13, 0);
			}
		}
		else if ((activeActorCount & (1<<16)-1) != 0) {
			// clear the status message
			screenGraphics.setColor(0x0);
			screenGraphics.fillRect(0, 0, 176, 16);
		}
		// Clears the mask so the next frame repaints only what has been flagged again.
		activeActorCount = 0;
	}
	else if (player.kind == 20510) {
		Sprite s = sprites[18];
		if ((activeActorCount & 1<<16) != 0) {
			screenGraphics.setClip(0, 0, 176, 16);
			screenGraphics.setColor(0x0);
			screenGraphics.fillRect(0, 0, 176, 16);
			screenGraphics.setClip(0, 191, 176, 29);
			screenGraphics.setColor(0x0);
			screenGraphics.fillRect(0, 191, 176, 29);
			s.draw(screenGraphics, 0, 88, 218, 0, 0, 0);
			s.draw(screenGraphics, 9, 176, 220, 0, 0, 0);
		}
		if ((activeActorCount & 1<<20) != 0) {
			s.draw(screenGraphics, 8, 88, 218, 0, 0, 0);
			smallFont.palette = 1;
			// Pads the two counters to two digits; for example, 7 is drawn as "07".
			if (player.params[21] < 10) {
				smallFont.drawString(screenGraphics, "0" + player.params[21], 29, 216, 36);
			}
			else {
				smallFont.drawString(screenGraphics, ""+player.params[21], 29, 216, 36);
			}
			if (player.params[22] < 10) {
				smallFont.drawString(screenGraphics, "0" + player.params[22], 137, 216, 36);
			}
			else {
				smallFont.drawString(screenGraphics, ""+player.params[22], 137, 216, 36);
			}
		}
		if ((activeActorCount & (1<<17)) != 0) {
			if (player.cooldown > 20) {
				// The frame steps every 17 points of lost health: health 100 gives frame 1 and
				// health 21 gives 1 + 79/17 = frame 5.
				int d = (100 - player.cooldown) / (18 - 1);
				if (absValue(flashCounter)%2 < 1)
					s.draw(screenGraphics, 1 + d, 88, 218, 0, 0, 0);
				else {
					d = (100 - lastHealth) / (18 - 1);
					s.draw(screenGraphics, 1 + d, 88, 218, 0, 0, 0);
				}
				activeActorCount |= (1<<18);
			}
			else if (player.cooldown > 0) {
				// Low health blinks between frames 6 and 7 every 2 frames, driven by
				// drawOrderCount counting down.
				if ((absValue(drawOrderCount)%4 < 2))
					s.draw(screenGraphics, 6, 88, 218, 0, 0, 0);
				else
					s.draw(screenGraphics, 7, 88, 218, 0, 0, 0);
			}
			else
				s.draw(screenGraphics, 6, 88, 218, 0, 0, 0);
			drawOrderCount--;
		}
		if ((activeActorCount & (1<<18)) != 0) {
			smallFont.palette = 1;
		}
		// While flashCounter runs, the early return skips updating lastHealth, so the icon keeps
		// alternating between the old and new health frames.
		if (flashCounter > 0) {
			flashCounter--;
			activeActorCount = (1<<17);
			return;
		}
		else if (player.cooldown <= 0 || player.cooldown > 20) {
			activeActorCount = (0);
		}
		else
			activeActorCount = (1<<17);
		lastHealth = player.cooldown;
	}
}
private static void drawSprite(Graphics g, int index, int x, int y) {
	int myIndex;
	// Rejects indices outside 0..mapCellCount before reading the tile table.
	if (index < 0 || index > mapCellCount) return;
	// Tile bytes are read unsigned and 255 marks an empty cell. Anchor 20 is Graphics.TOP |
	// Graphics.LEFT.
	if ((myIndex = mapTiles[index]&0xFF) >= 0 && myIndex != 255 &&
				images[myIndex] != null)
		g.drawImage(images[myIndex], x, y, 20);
}
private static void layoutViewport() {
	int clearY = 16;
	int clearHeight = 175;
	// The default area spans y 16 to 191. In a cutscene with no fade running, it narrows to y 52
	// to 168.
	if (cutscene && fadeTimer == 0) {
		clearY = 52;
		clearHeight = 116;
	}
	// Moves the top below the 48-row message panel while keeping the bottom edge; 16 + 175 = 191,
	// so the height becomes 143.
	if (focusIndex != -1 && clearY < 48) {
		clearHeight+=clearY;
		clearHeight-=48;
		clearY = 48;
	}
		if (overlayHeight > 0) {
			if (clearY < 16 + overlayHeight*8)
				clearY = 16 + overlayHeight*8;
			if (clearY + clearHeight > 191 - overlayHeight*8)
				clearHeight = 191 -overlayHeight*8 - clearY;
		}
	// The result is only stored in the static clip fields for other drawing code to read.
	clipX = 0;
	clipY = clearY;
	clipW = 176;
	clipH = clearHeight;
}
/**
 * Ends a minigame round: drops the minigame's assets and returns to the level, replaying the
 * pending event when won and starting event 241 when lost.
 */
private static void beginRound(boolean won) {
	releaseResources();
	startLevel(won);
}


/*
 * Runs the game world. All state lives in static fields, and the code loads a level one step per
 * tick, keeps actors in fixed-size pools, and each frame scrolls the camera and draws the playing
 * field. updateLoading advances through numbered steps: it frees resources, loads up to 21
 * sprites, allocates the pools, camera and player, decompresses the map through loadLevelAssets,
 * then calls resetLevel and persistState before switching state. During play, addActor and
 * removeActor fill and mark the pools, and updateCamera2 walks those pools to check collisions and
 * render, using 8-bit fixed-point positions. The pools and camera exist only after loading step
 * 48, so calls must follow that order.
 */

/**
 * Every member shown is static, so all callers share one set of world state, whatever instance
 * exists.
 */
   // record store name
    public static int     cameraMode;
    public static Sprite   uiSprite;
    public static int     subPhase          = 0;
    public static int[]   counters;

    // Statistics
    public static int statTotal;
    public static int statBonus;
    public static int animFrames2;

    // Display / menu state
    public static int textX;
    public static int textY;
    public static int textWidth;
    public static int textHeight;
    public static int scrollX;
    public static int scrollY;
    public static int clipOwner;

    /**
     * Capacity of the enemies and backgroundActors pools; addActor drops enemies past it and wraps
     * background slots modulo it.
     */
    public static final int MAX_ENTITIES = 48;
    public static final int MAX_EFFECTS  = 192;
    public static int enemyCount;
    public static int backgroundCount;
    public static int activeActorTotal;
    public static int enemyActorCount;
    public static int itemCount;
    public static int doorCount;
    public static int npcCount;
    public static int bulletCount;
    public static int exitActorCount;

    // Level / map data
    public static boolean needsCompact;
    public static byte[] levelData;
    public static short[] imageIds;
    public static int currentMapId;
    public static int focusIndex2;
    public static int lastCameraTarget;
    public static boolean cameraFrozen;
    public static int scrollYLimit;
    public static int scrollXLimit;
    private static int clipMode;
    public static int flashPhase;

    // -----------------------------------------------------------------------
    // updateCamera2() — move the camera and draw the playing field
    // -----------------------------------------------------------------------
    private static void updateCamera2()
    {
        // scroll bounds of the map in 8-bit fixed point
        int maxPanX = -(mapWidth * 16 - 176 << 8);
        int maxPanY = -(mapHeight * 16 - 175 << 8);

        if (cutscene)
        {
            // A cutscene places the camera directly, with no easing, shake or pan clamping.
            camera.posX = cutsceneX;
            camera.posY = cutsceneY;
        }
        else
        {
            if (cameraPanX >  0)     cameraPanX =  0;
            if (cameraPanX < maxPanX) cameraPanX = maxPanX;
            if (cameraPanY >  0)     cameraPanY =  0;
            if (cameraPanY < maxPanY) cameraPanY = maxPanY;
            // Moves a quarter of the remaining distance each frame: from 0 toward -4096 the camera
            // goes to -1024, then -1792, and so on. The arithmetic shift rounds toward negative
            // infinity.
            camera.posX = (3 * camera.posX + cameraPanX) >> 2;
            camera.posY = (3 * camera.posY + cameraPanY) >> 2;

            if (pointerX > 0)
            {
                // Sign depends on the countdown: starting at 8, the offsets are +1024, -768, +512,
                // -256, and the shake stops at 0. An odd start such as 7 gives only negative
                // offsets (7, 5, 3, 1) and stops at -1.
                camera.posX += (pointerX % 4 == 0) ? (pointerX <<  7) : -(pointerX <<  7);
                pointerX -= 2;
            }
            // Vertical shake applies only in camera mode 0; in other modes pointerY stays frozen.
            if (cameraMode == 0 && pointerY > 0)
            {
                camera.posY += (pointerY % 4 == 0) ? (pointerY <<  7) : -(pointerY <<  7);
                pointerY -= 2;
            }
        }

        // For this player kind, the camera snaps to whole pixels by clearing the 8 fraction bits,
        // which rounds negative positions away from zero.
        if (player.kind == 18954)
        {
            camera.posX = camera.posX; camera.posX &= ~0xFF; camera.posX = camera.posX;
            camera.posY = camera.posY; camera.posY &= ~0xFF; camera.posY = camera.posY;
            maxPanX = maxPanX & ~0xFF;
            maxPanY = maxPanY & ~0xFF;
        }

        // Clamped again after easing, shake and snapping, so the view never shows area outside the
        // map.
        if (camera.posX > 0)        camera.posX = 0;
        if (camera.posX < maxPanX)  camera.posX = maxPanX;
        if (camera.posY > 0)        camera.posY = 0;
        if (camera.posY < maxPanY)  camera.posY = maxPanY;

        layoutViewport();

        // Visible world rectangle in fixed point: 45056 is 176 px and 44800 is 175 px shifted left
        // by 8.
        camera.bounds[0] = -camera.posX;
        camera.bounds[1] = -camera.posY;
        camera.bounds[2] = -camera.posX + 45056;
        camera.bounds[3] = -camera.posY + 44800;

        // For kind 20510, only the vertical range around the view centre is updated and params[0]
        // and params[2] keep their previous values. Otherwise the range is a box 176 px wide on
        // each side of the player and 87.5 px (22400) tall on each side.
        if (player.kind == 20510)
        {
            camera.params[1] = -camera.posY - 22400;
            camera.params[3] = -camera.posY + 44800;
        }
        else
        {
            camera.params[0] = player.posX - 45056;
            camera.params[1] = player.posY - 22400;
            camera.params[2] = player.posX + 45056;
            camera.params[3] = player.posY + 22400;
        }

        // Compares the whole-pixel position with the last scroll limits. resetTransientState sets
        // these to -1, and -(-1) = 1 can never equal camera.x >> 8 (always 0 or less), so the
        // first frame after a reset always counts as moved.
        cameraMoved = (camera.posX >> 8 != -scrollXLimit) || (camera.posY >> 8 != -scrollYLimit);

        if (cameraMoved)
        {
            // Enemies and background actors are rechecked only when the view scrolled; active
            // actors are checked every frame below.
            for (int i = 0; i < enemyCount; i++)
                enemies[i].activate();
        }
        if (cameraMoved)
        {
            for (int i = 0; i < MAX_ENTITIES; i++)
            {
                if (backgroundActors[i] != null) backgroundActors[i].activate();
            }
        }
        for (int i = 0; i < activeActorTotal; i++)
            activeActors[i].activate();

        // Passes the scroll position in pixels, with the vertical camera offset also taken away.
        moveCursor(-(camera.posX >> 8), -(camera.posY >> 8) - (cameraOffsetY >> 8));

        drawBackground();
        // The clip is set only after the background, so the background drawing is not limited to
        // this rectangle.
        screenGraphics.setClip(clipX, clipY, clipW, clipH);

        // While the flash counts down, the clip area is filled white and nothing else is drawn
        // that frame: no actors, cutscene or flash lines.
        if (flashTimer2 > 0)
        {
            flashTimer2--;
            screenGraphics.setColor(0x00FFFFFF);
            screenGraphics.fillRect(clipX, clipY, clipW, clipH);
            return;
        }

        for (int i = 0; i < enemyCount; i++)
        {
            Actor e = enemies[i];
            if (e.canAfford(4)) e.paint(screenGraphics);
        }

        for (int i = 0; i < MAX_ENTITIES; i++)
        {
            Actor a = backgroundActors[i];
            if (a == null) continue;
            // A background actor is drawn if the top flag bit is set or it has flag 4; during a
            // cutscene it is drawn only while cutsceneVisible is set.
            if (((a.flags & 0x80000000) == 0) && !a.canAfford(4)) continue;
            if (cutscene && !cutsceneVisible) continue;
            a.paint(screenGraphics);
        }

        // Two passes, so layer 2 is drawn over layer 1; active actors with any other layer value
        // are never drawn here.
        for (int layer = 1; layer <= 2; layer++)
        {
            for (int j = 0; j < activeActorTotal; j++)
            {
                Actor a = activeActors[j];
                if (a.phase != layer) continue;
                if ((a.flags & 0x80000000) == 0 && !a.canAfford(4)) continue;
                // While Actor.blocked2 is set, these kinds are left out here; drawFlashLines draws
                // them, plus kinds 1042 and 1043, on top of its line overlay.
                if (Actor.enabled
                    && (a.kind == 18954
                        || a.kind == 19211
                        || a.kind == 7
                        || a.kind == 8
                        || a.kind == 19224)) continue;
                a.paint(screenGraphics);
            }
        }

        if (cutscene) drawActors();
        if (flashPhase != 0) drawFlashLines();
    }

    // -----------------------------------------------------------------------
    // drawFlashLines — horizontal line overlay used by screen-flash FX
    // -----------------------------------------------------------------------
    private static void drawFlashLines()
    {
        // Java's % keeps the sign of the dividend, and camera.y is never positive, so the start
        // lies between -7 and 0. For camera.y = -2560, the value is -10 % 8 = -2, so lines fall at
        // -2, 6, 14 and so on, and they scroll with the map.
        int lineIndex = (camera.posY >> 8) % 8;
        screenGraphics.setClip(0, 16, 176, 175);

        // The magnitude of flashPhase sets the spacing: 1 draws every 8 px, 2 every 4, and 3, 4 or
        // above 4 every 2. Values below -4 match no branch and draw no lines.
        if      (absValue(flashPhase) == 1)
        {
            while (lineIndex < 191) { screenGraphics.setColor(9252911); screenGraphics.drawLine(0, lineIndex,              176, lineIndex);              lineIndex += 8; }
        }
        else if (absValue(flashPhase) == 2)
        {
            while (lineIndex < 191) { screenGraphics.setColor(7675227); screenGraphics.drawLine(0, lineIndex,              176, lineIndex);              lineIndex += 4; }
        }
        else if (absValue(flashPhase) == 3)
        {
            while (lineIndex < 191) { screenGraphics.setColor(7675227); screenGraphics.drawLine(0, lineIndex,              176, lineIndex);              lineIndex += 2; }
        }
        else if (absValue(flashPhase) == 4)
        {
            while (lineIndex < 191) { screenGraphics.setColor(9448516); screenGraphics.drawLine(0, lineIndex,              176, lineIndex);              lineIndex += 2; }
        }
        else if (flashPhase > 4)
        {
            while (lineIndex < 191) { screenGraphics.setColor(13717251); screenGraphics.drawLine(0, lineIndex,              176, lineIndex);              lineIndex += 2; }
        }

        // The kinds skipped in updateCamera2 are drawn after the lines so they appear above the
        // overlay.
        if (Actor.enabled)
        {
            for (int layer = 1; layer <= 2; layer++)
            {
                for (int j = 0; j < activeActorTotal; j++)
                {
                    Actor a = activeActors[j];
                    if (a.phase != layer) continue;
                    if ((a.flags & 0x80000000) == 0 && !a.canAfford(4)) continue;
                    if (a.kind == 18954
                        || a.kind == 19211
                        || a.kind == 19224
                        || a.kind == 1042
                        || a.kind == 1043
                        || a.kind == 7
                        || a.kind == 8)
                        a.paint(screenGraphics);
                }
            }
        }

        // Each call counts flashPhase up. From -4 the spacing thins 2, 2, 4, 8, then flashPhase
        // reaches 0, which releases clipOwner and stops updateCamera2 from calling here. Positive
        // values keep growing on the last colour until resetTransientState zeroes them.
        flashPhase++;
        if (flashPhase == 0) clipOwner = -1;
    }

    // -----------------------------------------------------------------------
    // persistState(writeMode) — read/write the RMS settings record
    //   writeMode=true  → write the 132-byte settings record
    //   writeMode=false → read the settings record
    // -----------------------------------------------------------------------
    private static void persistState(boolean writeMode)
    {
        RecordStore rs = null;
        try
        {
            // Passing true creates the store on first use, so a read on a fresh device finds no
            // record and leaves every field unchanged.
            rs = RecordStore.openRecordStore(versionTag, true);
            // Only the first record the enumeration returns is ever read or written.
            RecordEnumeration enumerator = rs.enumerateRecords(null, null, false);

            if (writeMode)
            {
                // Layout: 3 flag bytes, the score, 4 single-byte fields, 10 best scores, then 10
                // ranks. The read side advances 4 bytes per int, so 61 of the 132 bytes are used
                // and the rest stay zero.
                byte[] buffer = new byte[132];
                buffer[0] = musicOn      ? (byte) 1 : 0;
                buffer[1] = appSkip      ? (byte) 1 : 0;
                buffer[2] = hintsEnabled ? (byte) 1 : 0;
                // The score is written as a full 32-bit value, so badge bits above bit 15 are kept.
                int pos = writeInt(buffer, 3, Actor.scoreA);  // score
                // Stored as single bytes, so values over 255 wrap; the read side masks with 0xff
                // and gets back 0 to 255.
                buffer[pos++] = (byte) unlockedLevels;
                buffer[pos++] = (byte) chapterIndex;
                buffer[pos++] = (byte) levelTimeFloor;
                buffer[pos++] = (byte) appBackMode;
                for (int i = 0; i < 10; i++)                         // best scores
                    pos = writeInt(buffer, pos, bestScores[i]);
                for (int i = 0; i < 10; i++)                         // best ranks
                    buffer[pos++] = levelRanks[i];

                // Overwrites the existing record in place, so the store holds a single record.
                if (enumerator.hasNextElement())
                    rs.setRecord(enumerator.nextRecordId(), buffer, 0, buffer.length);
                else
                    rs.addRecord(buffer, 0, buffer.length);
            }
            else
            {
                if (enumerator.hasNextElement())
                {
                    byte[] buffer = rs.getRecord(enumerator.nextRecordId());
                    int pos = 0;
                    musicOn      = (buffer[pos++] != 0);
                    appSkip      = (buffer[pos++] != 0);
                    hintsEnabled = (buffer[pos++] != 0);
                    Actor.scoreA = readInt(buffer, pos);   pos += 4;
                    // The loaded score also seeds animFrames2.
                    animFrames2  = Actor.scoreA;
                    unlockedLevels     = buffer[pos] & 0xff;   pos++;
                    chapterIndex   = buffer[pos] & 0xff;   pos++;
                    levelTimeFloor = buffer[pos] & 0xff;   pos++;
                    appBackMode     = buffer[pos] & 0xff;   pos++;
                    // difficulty2 is not stored; it is derived from levelSchedule for the loaded
                    // chapter, so chapterIndex must be a valid index into that table.
                    difficulty2    = levelSchedule[chapterIndex];
                    for (int i = 0; i < 10; i++) { bestScores[i] = readInt(buffer, pos); pos += 4; }
                    for (int i = 0; i < 10; i++) { levelRanks[i] = (byte) buffer[pos++]; }
                }
            }
            enumerator.destroy();
        }
        catch (Exception ignored) {}

        // The close is attempted whether or not the block above succeeded.
        try { if (rs != null) rs.closeRecordStore(); } catch (Exception ignored) {}
        System.gc();
    }

    // -----------------------------------------------------------------------
    // addActor(actor) — insert into the appropriate pool by actor.layer
    // -----------------------------------------------------------------------
    public static void addActor(Actor actor)
    {
        if (GloftMI3.game != null) { GameScreen.addObject(actor); return; }
        if (actorIdsEnabled)
        {
            // The id is used up even when it matches a reserved one, in which case the actor goes
            // into no pool at all.
            actor.ammo = nextActorId++;
            for (int i = 0; i < reservedIdCount; i++)
                if (actor.ammo == backupCells[i]) return;   // reserved ID — skip
        }
        else
        {
            actor.ammo = -1;
        }

        if (actor.phase == -1)
        {
            // Enemies beyond MAX_ENTITIES are dropped without notice.
            if (enemyCount < MAX_ENTITIES) { enemies[enemyCount] = actor; enemyCount++; }
            return;
        }
        if (actor.phase == 0)
        {
            // Ring buffer: the 49th background actor (count 48) lands in slot 0 and replaces the
            // first. backgroundCount keeps growing, and updateCamera2 scans all 48 slots with null
            // checks rather than using the count.
            backgroundActors[backgroundCount % MAX_ENTITIES] = actor;
            backgroundCount++;
            return;
        }
        // Any layer other than -1 or 0 goes to activeActors, which holds at most 232; further
        // actors are dropped, and they also skip the effects and kind lists.
        if (activeActorTotal >= 232) return;
        activeActors[activeActorTotal] = actor;
        activeActorTotal++;
        // Actors whose kind has bit 256 set are also kept in effects, in addition to activeActors.
        if ((actor.kind & 256) != 0) { effects[effectCount] = actor; effectCount++; }

        if (actorIdsEnabled)
        {
            // The kind-specific lists are filled only while ids are enabled; their array sizes are
            // fixed when loading step 48 allocates them.
            if (actor.kind == 1044) { items[itemCount] = actor; itemCount++; }
            if (actor.kind == 1045) { npcs[npcCount] = actor; npcCount++; }
            if (actor.kind == 1046) { bulletActors[bulletCount] = actor; bulletCount++; }
            if (actor.kind == 25) { doorActors[doorCount] = actor; doorCount++; }
            if (actor.kind == 24) { lifts[liftCount] = actor; liftCount++; }
            if (actor.kind == 1050) { backLayers[enemyActorCount] = actor; enemyActorCount++; }
            if (actor.kind == 21811) { exitActors[exitActorCount] = actor; exitActorCount++; }
        }
    }

    // -----------------------------------------------------------------------
    // removeActor(actor) — hidden actors are only zeroed; other actors have
    // their id recorded and are flagged so the pools get compacted later.
    // -----------------------------------------------------------------------
    public static void removeActor(Actor actor)
    {
        // Under GloftMI3 the actor leaves GameScreen's tables.
        if (GloftMI3.game != null) { GameScreen.markObjectRemoved(actor); return; }
        if (actor == null) return;
        // Hidden actors keep their pool slot and id; their position, state and flags are reset so
        // they can be reused.
        if (actor.dead2) { actor.posX = 0; actor.posY = 0; actor.state = 0; actor.flags = 0; return; }
        // The id is recorded only if one was assigned and recycledIds has room; otherwise it is
        // lost.
        if (actor.ammo != -1 && recycledIdCount < recycledIds.length)
            recycledIds[recycledIdCount++] = actor.ammo;
        // The actor stays in its pools, marked with flag 0x80000, until the pools are compacted.
        actor.flags |= 0x80000;
        needsCompact = true;
    }

    // -----------------------------------------------------------------------
    // resetLevel(mask) — level re-init routine. Bits:
    //   0x1 → reset level state and clear all actor pools
    //   0x2 → clear level counters and reload the level
    //   0x4 → reset input, camera and start the level music
    // -----------------------------------------------------------------------
    private static void resetLevel(int mask)
    {
        // Any pending camera shake is cancelled whatever the mask.
        pointerX = 0;
        pointerY = 0;

        if ((mask & 1) != 0)
        {
            resetLevelState();
            clearActorLists();
        }

        if ((mask & 2) != 0)
        {
            lostCount = 0; deathCount = 0; correctCount = 0; coinsCollected = 0;
            // bonusHits starts at 1 while the other counters start at 0.
            bonusTimer = 0; bonusShots = 0; bonusHits = 1; comboBonus = 0;
            // A mask of 255 keeps killCount; loading step 51 passes 3, which clears it.
            if (mask != 255) killCount = 0;
            loadLevel();
        }

        if ((mask & 4) != 0)
        {
            // Bit 4 enters state 16 and picks the music by difficulty2; any value outside 0 to 3
            // plays nothing.
            setInputLock(2);
            cachedKeyB = -1; cachedKeyA = -1;
            cameraSnap = true; banner = 16;
            stopSounds();
            switch (difficulty2)
            {
                case 0: playSound(8); break;
                case 1: playSound(2); break;
                case 2: playSound(10); break;
                case 3: playSound(0); break;
            }
        }

        // Runs for every mask: chapter 0 with settings[0] at 0 always starts script 1.
        if (chapterIndex == 0 && settings[0] == 0) startScript(1, 0);
    }

    // -----------------------------------------------------------------------
    // clearLevelState() — wipe all transient per-level pools / arrays
    // -----------------------------------------------------------------------
    private static void clearLevelState()
    {
        // The camera is null until loading step 48, hence the check.
        if (camera != null) { camera.posX = 0; camera.posY = 0; }
        cameraPanX = 0; cameraPanY = 0;
        // Dropping these references lets the System.gc call below reclaim the map data;
        // currentMapId -1 marks that no map is loaded.
        imageIds = null; mapTiles = null; images = null; mapAttributes = null; levelScript = null;
        unloadTable(3);
        currentMapId = -1;
        // Level state is reset only when focusIndex2 no longer matches the chapter.
        if (focusIndex2 != chapterIndex) resetLevelState();
        System.gc();
        clearActorLists();
    }

    private static void clearActorLists()
    {
        // Only the loop depends on the null check; each count reset is a separate statement and
        // always runs. The array lengths used here must match those allocated in loading step 48.
        if (enemies != null)          for (int i = 0; i < MAX_ENTITIES; i++) enemies[i]          = null;  enemyCount = 0;
        if (backgroundActors != null) for (int i = 0; i < MAX_ENTITIES; i++) backgroundActors[i] = null;  backgroundCount = 0;
        if (activeActors != null)     for (int i = 0; i < 232;          i++) activeActors[i]     = null;  activeActorTotal = 0;
        if (backLayers != null)       for (int i = 0; i < 8;            i++) backLayers[i]       = null;  enemyActorCount = 0;
        // Only the exit count is reset; exitActors keeps its references.
        exitActorCount = 0;
        if (doorActors != null)       for (int i = 0; i < 8;            i++) doorActors[i]       = null;  doorCount = 0;
        if (lifts != null)            for (int i = 0; i < 8;            i++) lifts[i]            = null;  liftCount = 0;
        if (effects != null)          for (int i = 0; i < MAX_EFFECTS;  i++) effects[i]          = null;  effectCount = 0;
        if (items != null)            for (int i = 0; i < 16;           i++) items[i]            = null;  itemCount = 0;
        if (npcs != null)             for (int i = 0; i < 8;            i++) npcs[i]             = null;  npcCount = 0;
        if (bulletActors != null)     for (int i = 0; i < 16;           i++) bulletActors[i]     = null;  bulletCount = 0;
        if (effectPool != null)     for (int i = 0; i < 20;           i++) effectPool[i]     = null;
        resetTransientState();
    }

    private static void resetTransientState()
    {
        phase = 0;
        // The -1 values serve as "none" markers. The scroll limits at -1 also force cameraMoved on
        // the next updateCamera2 frame.
        bannerTimer = -1;
        speed = 1;
        overlayHeight = 0;
        menuIndex = 0;
        clipOwner = -1;
        cachedKeyB = -1; cachedKeyA = -1;
        scrollXLimit = -1; scrollYLimit = -1;
        cutscene = false;
        lastCameraTarget = -1;
        focusIndex = -1;
        cameraFrozen = false;
        cameraMode = 0;
        cameraOffsetY = 0; cameraScrollLimit = 0; setCameraCell(2);
        holdCamera = false;
        flashPhase = 0; clipMode = -1;
        cameraTarget = null;
        System.gc();
    }

    // -----------------------------------------------------------------------
    // updateLoading() — per-frame loader
    //
    // Draws the loading bar. A pending dirtyFlags value is cleared and the
    // step is skipped for this tick; otherwise the next loading step runs.
    // -----------------------------------------------------------------------
    private static void updateLoading()
    {
        // Step 1 also copies the score into Actor.flagsMask.
        if (frame == 1) { stopSounds(); Actor.hitCount = Actor.scoreA; }

        drawFrame3(false, frame);
        drawMessageText();

        // The bar grows from the centre at x 88: at frame 26, barValue is 44 and the rectangle
        // spans x 44 to 132; at 52 it spans the full 176.
        int barValue = 88 * frame / 52;
        screenGraphics.setColor(6000848);
        screenGraphics.fillRect(88 - barValue, 206, barValue << 1, 6);

        if (dirtyFlags != 0) { dirtyFlags = 0; return; }
        // frame is incremented before dispatch, so a tick entered at frame 1 runs step 2.
        frame++;

        if (frame == 2)
        {
            releaseResources(true);
            System.gc();
        }
        else if (frame == 3)
        {
            smallFont.setClip(3, 16, 25, -1);
        }
        else if (frame == 4)
        {
            sprites = new Sprite[21];
            loadResources("/s2", false);
        }
        else if (frame >= 5 && frame <= 25)
        {
            int index = frame - 5;
            // Steps 5 to 25 load sprite indices 0 to 20, but only if that entry's mask has the bit
            // for difficulty2. For difficulty2 = 2, a mask of 0b0101 has bit 4 set, so the sprite
            // loads; otherwise the slot stays null and later steps skip it.
            if ((levelMask[index] & (1 << difficulty2)) == 0) return;
            sprites[index] = new Sprite();
            sprites[index].load(readResource(index, true), 0);
            releaseResource(index);
            System.gc();
        }
        else if (frame == 26)
        {
            // Extra frames come from resources 21 to 23 for sprite 0, 24 to 27 for sprite 1 and 28
            // for sprite 2, each added only if that sprite was loaded.
            if (sprites[0] != null)
                for (int i = 0; i < 3; i++)
                    sprites[0].loadPalette(i, readResource(21 + i, false));
            if (sprites[1] != null)
            {
                if (difficulty2 == 0)
                {
                    Sprite spr = sprites[1];
                    // For difficulty 0, the second value of each 5-value frame record in sequence
                    // 94 is set to 1.
                    for (int i = 0; i < spr.frameCounts[94]; i++)
                        spr.frameData[(spr.animFrameOffsets[94] + i) * 5 + 1] = 1;
                }
                for (int i = 0; i < 4; i++)
                    sprites[1].loadPalette(i, readResource(24 + i, false));
            }
            if (sprites[2] != null)
                for (int i = 0; i < 1; i++)
                    sprites[2].loadPalette(i, readResource(28 + i, false));
            releaseResources2();
            System.gc();
        }
        else if (frame >= 27 && frame <= 47)
        {
            int index = frame - 27;
            if (sprites[index] == null) return;
            // Indices 3 and 20 choose sequence 0 or 1 and the flip by chapter. Indices 1, 5, 6, 9,
            // 10 and 11 get neither setSequence nor advance, and index 0 gets a sequence but no
            // advance.
            if (index != 3 && index != 20)
            {
                if (index != 6 && index != 5 && index != 10 && index != 1 && index != 11 && index != 9)
                    sprites[index].setClip(0, 0, -1, -1);
            }
            else
            {
                if (chapterIndex == 2) { sprites[index].setClip(0, 0, -1, -1); sprites[index].palette = 0; }
                else                { sprites[index].setClip(1, 0, -1, -1); sprites[index].palette = 1; }
            }
            if (index != 0 && index != 6 && index != 5
                && index != 10 && index != 1
                && index != 11 && index != 9)
                sprites[index].release();
            System.gc();
        }
        else if (frame == 48)
        {
            // Step 48 allocates every actor pool plus the camera and player; everything that
            // touches the pools must run after it.
            levelData = levelDataSets[difficulty2 - 0];
            enemies = new Actor[MAX_ENTITIES];
            backgroundActors = new Actor[MAX_ENTITIES];
            activeActors = new Actor[232];
            doorActors = new Actor[8];
            lifts = new Actor[8];
            backLayers = new Actor[8];
            if (difficulty2 == 1) exitActors = new Actor[36];
            effects = new Actor[MAX_EFFECTS];
            items = new Actor[16];
            npcs = new Actor[8];
            bulletActors = new Actor[16];

            camera = new Actor();
            Actor.camera = camera;
            // A difficulty2 outside 0 to 3 leaves player as it was.
            if      (difficulty2 == 0) player = new Actor(18954, 0, 0, 0, null);
            else if (difficulty2 == 1) player = new Actor(20510, 2, 0, 0, null);
            else if (difficulty2 == 2) player = new Actor(18954, 0, 0, 0, null);
            else if (difficulty2 == 3) player = new Actor(18954, 0, 0, 0, null);
            Actor.player = player;
            System.gc();
        }
        else if (frame == 49)
        {
            loadLevelAssets(chapterIndex);
        }
        else if (frame == 50)
        {
            // The shared sprite caches are released before the tileset loads, to free memory for
            // it.
            Sprite.sharedCache = null;
            Sprite.sharedIndex = null;
            System.gc();
            loadTileset();
            if (difficulty2 == 1 && chapterIndex != 2)
                shopSprite.palette = 1;
            System.gc();
            loadImages();
        }
        else if (frame == 51)
        {
            // Mask 3 resets the level and reloads it, but leaves out the bit 4 music and state
            // setup. The settings are then saved, and step 52 moves on to state 29 with sound 1.
            resetLevel(3);
            persistState(true);
            setInputLock(2);
            System.gc();
        }
        else if (frame == 52)
        {
            banner = 29;
            messageIndex = 0;
            wrapTextToLines(3, 0, 150, 75);
            stopSounds();
            playSound(1);
        }
    }

    // -----------------------------------------------------------------------
    // loadLevelAssets(mapId) — decompress per-map blobs
    // -----------------------------------------------------------------------
    private static void loadLevelAssets(int mapId)
    {
        currentMapId = mapId;
        System.gc();

        // Each archive stores 10 entries per kind, indexed by base plus mapId, so mapId must be 0
        // to 9: script at 0, attributes at 10, table data at 20 and 30.
        loadResources("/l0b", false);
        levelScript = readResource(0 + mapId, true);
        mapAttributes = readResource(10 + mapId, false);
        loadTable(3, readResource(20 + mapId, false), readResource(30 + mapId, false));
        releaseResources2();

        loadResources("/l0a", false);
        byte[] header = readResource(0 + mapId, true);
        mapTiles = readResource(10 + mapId, false);
        releaseResources2();

        // Header layout: width as a short at offset 0, height at offset 2, an unsigned image count
        // byte at offset 4, then that many shorts starting at offset 5.
        mapWidth = readShort(header, 0);
        mapHeight = readShort(header, 2);
        mapCellCount = mapWidth * mapHeight;
        // Expanded to one byte per cell, so a 40 by 12 map yields 480 entries.
        mapTiles = unpackRle(mapTiles, mapCellCount);

        short[] tiles;
        imageIds = tiles = new short[header[4] & 255];
        for (int i = 0, off = 5; i < tiles.length; i++)
        {
            tiles[i] = readShort(header, off);
            off += 2;
        }
        System.gc();

        // The camera restarts at the top-left of the new map; the pan target is left as it is.
        camera.posX = 0;
        camera.posY = 0;
    }

/*
 * Holds the game's shared state in static fields and drives level loading, level-state carry-over
 * and scripted cutscenes. loadTileset must run before loadImages, which takes images out of
 * shopSprite and then frees it. loadLevel reads levelScript records to place the player and spawn
 * actors, then restoreLevelState reapplies the snapshots that enterLevel took through
 * saveLevelState. startScript finds a script inside mapAttributes, runScriptStep runs it one frame
 * per call, and endScript hands control back to the player. handleCommand is the single command
 * dispatcher used by level entry and by script opcode 43, and drawFrame draws letterbox bars whose
 * height follows fadeTimer.
 */

    public static int subState;
    public static int cameraCellX;
    public static boolean inProgress = true;
    public static int jumpCount;
    /**
     * Actor states saved by saveLevelState, each matched back to an actor by its element 0; only
     * the first snapshotCount entries are valid.
     */
    public static int[][] snapshots;
    public static int snapshotCount;
    public static boolean facingRight;
    public static int spawnFlag;
    /**
     * Frames left before the next opcode runs; opcode 42 sets it.
     */
    public static int waitFrames;
    /**
     * Frames left in the current camera glide toward scrollDeltaX and scrollDeltaY; while it is
     * above zero, cutsceneX and cutsceneY move a share of the remaining distance each frame.
     */
    public static int scrollSteps;
    public static int sfxDelay;

    // Run-length decoding: a set high bit marks a run of literal bytes, otherwise one byte is repeated.
    private static byte[] unpackRle(byte[] input, int size) {
        // The output length comes from the caller, and input must decode to no more than size
        // bytes. A header with bit 7 set copies the next (header & 127) bytes as they are, so 0x83
        // a b c yields a b c. Otherwise the single byte after the header is written (header & 127)
        // times, so 0x05 v yields five copies of v. A count of zero writes nothing, but a repeat
        // header still consumes its value byte.
        byte[] output = new byte[size];
        int inputLength = input.length;
        int outPos = 0;
        int inPos = 0;
        while (inPos < inputLength) {
            int header;
            if (((header = input[inPos++] & 255) & 128) != 0) {
                int count = header & 127;
                while (true) {
                    // Post-decrement done by hand: the loop body runs exactly count times.
                    int remaining = count;
                    count = remaining - 1;
                    if (remaining <= 0) {
                        break;
                    }
                    output[outPos++] = input[inPos++];
                }
            } else {
                int count = header & 127;
                byte value = input[inPos++];
                while (true) {
                    int remaining = count;
                    count = remaining - 1;
                    if (remaining <= 0) {
                        break;
                    }
                    output[outPos++] = value;
                }
            }
        }
        return output;
    }

    private static void loadTileset() {
        // The resource set is chosen by difficulty2, so each difficulty loads its own tileset; the
        // resources are released once shopSprite has read entry 0.
        loadResources("/t" + difficulty2, false);
        shopSprite = new Sprite();
        shopSprite.load(readResource(0, true), 0);
        releaseResources2();
    }

    private static void loadImages() {
        // shopSprite must come from loadTileset. Entries with a negative id stay null, and the
        // sprite is freed afterwards, so loadTileset has to run again before any later call.
        images = new Image[imageIds.length];
        for (int i = 0; i < imageIds.length; i++) {
            if (imageIds[i] >= 0) {
                images[i] = shopSprite.getImage(imageIds[i]);
            }
        }
        shopSprite.release();
        shopSprite = null;
        System.gc();
    }

    /**
     * Each record is a count byte followed by that many 16-bit words, low byte first, each
     * sign-extended by the short cast. Word 0 is the record type, words 1 and 2 the position, and
     * words 3 to 16 go to extra. Unused words are cleared for every record, so a short record
     * reads zeros. For other types, objectTypeTable supplies the actor type in bits 8 to 23 and
     * the animation in the low byte: an entry of 0x012305 gives type 291 and animation 5. Anim 255
     * becomes -1 and 254 becomes the charset for the current difficulty.
     */
    private static void loadLevel() {
        nextActorId = 0;
        // True only while this loop spawns the level's actors.
        actorIdsEnabled = true;
        int pos = 0;
        int wordCount = 0;
        int[] record = new int[17];
        int recordType = 0;
        int x = 0;
        int y = 0;
        int[] extra = new int[14];
        byte[] data = levelScript;
        spawnFlag = 0;
        while (pos < data.length) {
            for (int slot = 0; slot < 17; slot++) {
                record[slot] = 0;
            }
            wordCount = data[pos++] & 255;
            for (int w = 0; w < wordCount; w++) {
                record[w] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
            }
            recordType = record[0];
            x = record[1];
            y = record[2];
            for (int e = 0; e < 14; e++) {
                extra[e] = record[e + 3];
            }
            int actorType = -1;
            int anim = -1;
            // Record types 0 and 25 place the player instead of spawning an object.
            if (recordType == 0 || recordType == 25) {
                    spawnFlag = 1;
                    // Once enterLevel or an earlier record has set a start, the record's own
                    // position and facing are ignored.
                    if (startX == -1 && startY == -1) {
                        startX = x << 8;
                        startY = y << 8;
                        facingRight = extra[0] != 0;
                    }
                    addActor(player);
                    if (recordType == 25) {
                        player.spawn(20510, startX, startY, facingRight, 0, 0);
                        // The camera is the negative of the player position plus an offset: 22528
                        // is 88 << 8, half of the 176-pixel screen width, so the player is centred
                        // horizontally.
                        camera.posX = -player.posX + 22528;
                        camera.posY = -player.posY + 29696;
                        cameraPanX = camera.posX;
                        cameraPanY = camera.posY;
                    } else {
                        player.spawn(18954, startX, startY, facingRight, extra[1], extra[2]);
                        updateCamera();
                        camera.posX = cameraPanX;
                        camera.posY = cameraPanY;
                    }
                    cachedKeyB = -1;
                    cachedKeyA = -1;
            } else if (objectTypeTable[recordType] != 0) {
                // The shift and mask always give a non-negative type, so every other record with a
                // nonzero entry spawns an actor. Player records keep actorType at -1 and spawn nothing.
                actorType = objectTypeTable[recordType] >> 8 & 65535;
                if ((anim = objectTypeTable[recordType] & 255) == 255) {
                    anim = -1;
                } else if (anim == 254) {
                    anim = getCharSet();
                }
            }
            if (actorType >= 0) {
                new Actor(actorType, anim, x, y, extra);
            }
        }
        actorIdsEnabled = false;
        // Has to run after all actors exist, because snapshots are matched against the spawned
        // actors.
        restoreLevelState();
        if (lastLevel != 0) {
            // A level entered through enterLevel replays its stored command with value 1 once
            // loading is done.
            handleCommand(lastLevel, 1);
        }
        System.gc();
    }

    public static int getCharSet() {
        // Difficulty 0 gives 9, difficulty 2 gives 10, and any other value gives 11.
        if (difficulty2 == 0) {
            return 9;
        } else if (difficulty2 == 2) {
            return 10;
        } else {
            return 11;
        }
    }

    private static void resetLevelState() {
        // The -1 pair tells loadLevel that no start position has been chosen yet.
        startX = -1;
        startY = -1;
        facingRight = false;
        lastLevel = 0;
        snapshots = (int[][]) null;
        recycledIdCount = 0;
        snapshotCount = 0;
        reservedIdCount = 0;
        settings[0] = 0;
    }

    private static void saveLevelState() {
        // Records the chapter so that restoreLevelState only restores into the same chapter.
        focusIndex2 = chapterIndex;
        snapshotCount = 0;
        // At most 232 actor states can be kept.
        snapshots = new int[232][];
        System.gc();
        for (int i = 0; i < activeActorTotal; i++) {
            // Actors of kind 19211 are saved only in states 2, 3 or 13. Kinds 20510 and 18954,
            // which loadLevel gives the player, and kinds 1042, 1043 and 1053 are never saved.
            if ((activeActors[i].kind == 19211 && (activeActors[i].state == 3 ||
                    activeActors[i].state == 2 || activeActors[i].state == 13)
                    || activeActors[i].kind != 19211) &&
                    activeActors[i].kind != 20510 && activeActors[i].kind != 18954 &&
                    activeActors[i].kind != 1042 && activeActors[i].kind != 1043 &&
                    activeActors[i].kind != 1053) {
                snapshots[snapshotCount] = activeActors[i].saveState();
                snapshotCount++;
            }
        }
        if (player.kind != 20510) {
            for (int i = 0; i < recycledIdCount; i++) {
                backupCells[i] = recycledIds[i];
            }
            reservedIdCount = recycledIdCount;
        }
        savedScrollY = animFrame;
    }

    private static void restoreLevelState() {
        // Snapshots taken in another chapter are left unused.
        if (focusIndex2 != chapterIndex) {
            return;
        }
        if (player.kind != 20510) {
            for (int i = 0; i < reservedIdCount; i++) {
                recycledIds[i] = backupCells[i];
            }
            recycledIdCount = reservedIdCount;
        }
        for (int i = 0; i < activeActorTotal; i++) {
            for (int j = 0; j < snapshotCount; j++) {
                // Nested search: each actor is compared with every snapshot, and a snapshot loads
                // into every actor whose counter equals its element 0.
                if (snapshots[j][0] == activeActors[i].ammo) {
                    activeActors[i].restoreState(snapshots[j]);
                }
            }
        }
        animFrame = savedScrollY;
    }

    /**
     * Coordinates come in whole units and are stored shifted left by 8, so x = 10 gives startX =
     * 2560. settings[0] = 1 marks the carried values as valid. For a player of kind 20510 only
     * four fixed values are written; otherwise player parameters, health, deathCount and
     * correctCount are carried over. The current level is then snapshotted.
     */
    public static void enterLevel(int x, int y, boolean facing, int level) {
        startX = x << 8;
        startY = y << 8;
        facingRight = facing;
        lastLevel = level;
        if (player.kind == 20510) {
            settings[0] = 1;
            settings[1] = 0;
            settings[2] = 0;
            settings[3] = 1;
        } else {
            settings[0] = 1;
            settings[1] = player.params[5];
            settings[2] = player.params[6];
            settings[3] = player.params[13];
            settings[4] = player.params[14];
            settings[5] = player.params[15];
            settings[6] = player.params[16];
            settings[7] = player.cooldown;
            settings[8] = player.params[23];
            settings[9] = deathCount;
            settings[10] = correctCount;
        }
        saveLevelState();
    }

    public static void startScript(int index, int flag) {
        // The fade starts only when no cutscene is running, so a nested start does not restart the
        // bar animation.
        if (!cutscene) {
            cutscene = true;
            fadeTimer = 19;
        }
        // A negative index runs no script; runScriptStep then shows the title screen and resets
        // the game once the fade passes 9.
        if (index < 0) {
            scriptIndex = -1;
            player.flags |= 536870912;
            cutsceneX = camera.posX & -256;
            cutsceneY = camera.posY & -256;
            scrollDeltaX = 0;
            scrollDeltaY = 0;
            scrollSteps = 0;
            return;
        }
        // Skip over the length-prefixed scripts until the requested one.
        scriptIndex = 0;
        scriptPos = 1;
        scriptEnd = readShort(mapAttributes, scriptPos);
        while(scriptIndex < index) {
            scriptIndex++;
            scriptPos += 2 + scriptEnd;
            scriptEnd = readShort(mapAttributes, scriptPos);
        }
        scriptPos += 2;
        scriptEnd += scriptPos;
        scriptPtr = scriptPos;
        scriptOps = 0;
        waitFrames = 0;
        // Bit 29 is set on the player; runScriptStep skips animating actors that carry it, and
        // endScript clears it.
        player.flags |= 536870912;
        // Masking with -256 drops the fractional 8 bits, so the cutscene camera starts on a whole
        // pixel.
        cutsceneX = camera.posX & -256;
        cutsceneY = camera.posY & -256;
        scrollDeltaX = 0;
        scrollDeltaY = 0;
        scrollSteps = 0;
        actors = new Actor[16];
        registers = new int[32];
        activeActorCount = -1;
        if (flag == 1) {
            cutsceneVisible = true;
        } else {
            cutsceneVisible = false;
        }
        // At fadeTimer 9 runScriptStep runs no opcodes. The glide target and start are both set to
        // the current camera, so a visible cutscene begins without a jump.
        if (cutsceneVisible) {
            fadeTimer = 9;
            runScriptStep();
            scrollDeltaX = camera.posX;
            scrollDeltaY = camera.posY;
            cutsceneX = scrollDeltaX;
            cutsceneY = scrollDeltaY;
            scrollSteps = 0;
            fadeTimer = 8;
        }
        // For script 1 on map 0 the first opcode step runs at once, at fadeTimer 8, instead of
        // waiting for the bars.
        if (index == 1 && currentMapId == 0) {
            fadeTimer = 9;
            runScriptStep();
            fadeTimer = 8;
            runScriptStep();
        }
    }

    private static void endScript() {
        if (!cutscene) {
            return;
        }
        cutscene = false;
        cutsceneVisible = false;
        lastCameraTarget = -1;
        // Undoes the player flag changes made for the cutscene: bit 31 is set again, and bits 29
        // and 23 are cleared.
        player.flags |= Integer.MIN_VALUE;
        player.flags &= -536870913;
        player.flags &= -8388609;
        player.state = 1;
        player.setAnimation(0);
        for (int i = 0; i < effectCount; i++) {
            effects[i].flags &= -8388609;
        }
        // Slot 0 hands its facing bit (bit 0) and position to the player, placed 1792 (7 << 8)
        // higher.
        if (actors != null && actors[0] != null) {
            if ((actors[0].flags & 1) != 0) {
                player.flags |= 1;
            } else {
                player.flags &= -2;
            }
            player.posX = actors[0].posX;
            player.posY = actors[0].posY - 1792;
        }
        actors = null;
        registers = null;
        setInputLock(2);
    }

    private static void runScriptStep() {
        // A hidden cutscene clears the player's bit 31 and sets bit 23 once, at the point where
        // fadeTimer equals 9.
        if (fadeTimer == 9 && !cutsceneVisible) {
            player.flags &= Integer.MAX_VALUE;
            player.flags |= 8388608;
        }
        if (scriptIndex == -1) {
            if (fadeTimer <= 9) {
                drawTitleScreen();
                drawLabelRow(0);
                resetGame();
            }
            return;
        }
        if (fadeTimer >= 9) {
            return;
        }
        // The message timer counts only after the fade has ended. When it reaches zero it hides
        // the message and marks the top bar for repainting.
        if (fadeTimer == 0 && sfxDelay > 0) {
            sfxDelay--;
            if (sfxDelay == 0) {
                lastCameraTarget = -1;
                dirtyFlags |= 1;
            }
        }
        // The script ends only when no bytes remain and no wait is pending, so a final opcode 42
        // still waits its full count.
        if (scriptPtr == scriptEnd && waitFrames == 0) {
            endScript();
            cameraPanX = cutsceneX;
            cameraPanY = cutsceneY;
            camera.posX = cutsceneX;
            camera.posY = cutsceneY;
            return;
        }
        // Skipping the script: run it to its end at once.
        if ((keyState & 65536) != 0 && !cutsceneVisible) {
            lastCameraTarget = -1;
            setInputLock(2);
            while (scriptPtr != scriptEnd || waitFrames != 0) {
                runScriptStep();
            }
            return;
        }
        // Fast-forward until the script shows the next message.
        if ((keyState & 16416) != 0 && !cutsceneVisible) {
            lastCameraTarget = -1;
            setInputLock(2);
            while ((scriptPtr != scriptEnd || waitFrames != 0) && lastCameraTarget == -1) {
                runScriptStep();
                cameraPanX = cutsceneX;
                cameraPanY = cutsceneY;
                camera.posX = cutsceneX;
                camera.posY = cutsceneY;
            }
            return;
        }
        if (scrollSteps > 0) {
            // Linear glide that lands exactly on the target. From 0 toward 400 over 4 steps:
            // (3*0+400)/4 = 100, then (2*100+400)/3 = 200, then (100+... )—step 3 gives
            // (1*200+400)/2 = 300, and step 4 gives 400.
            cutsceneX = ((scrollSteps - 1) * cutsceneX + scrollDeltaX) / scrollSteps;
            cutsceneY = ((scrollSteps - 1) * cutsceneY + scrollDeltaY) / scrollSteps;
            scrollSteps--;
        }
        for (int slot = 0; slot < 16; slot++) {
            Actor actor;
            if ((actor = actors[slot]) != null && (actor.flags & 536870912) == 0) {
                // Actors with bit 27 set move once their animation reaches its last frame, and
                // their frame counter and delay restart.
                if ((actor.flags & 134217728) != 0 && actor.isAnimationDone()) {
                    actor.move();
                    actor.fireDelay = 0;
                    actor.delay = 0;
                }
                actor.advanceAnimation();
            }
        }
        // Opcodes run back to back in one call until a wait begins, an opcode 41 blocks, or the
        // script ends.
        do {
            if (waitFrames > 0) {
                waitFrames--;
                return;
            }

            if (scriptPtr >= scriptEnd) {
                return;
            }

            int opStart = scriptPtr;
            byte op = mapAttributes[scriptPtr++];
            scriptOps++;
            switch (op) {
                case 11:
                    {
                        short dx = readShort(mapAttributes, scriptPtr);
                        scriptPtr += 2;
                        short dy = readShort(mapAttributes, scriptPtr);
                        scriptPtr += 2;
                        int slot = mapAttributes[scriptPtr++] & 255;
                        // Target positions are whole pixels, negated and shifted into the camera's
                        // fixed-point form. The last byte is the glide length, and 0 moves the
                        // camera there at once.
                        scrollDeltaX = -(dx << 8);
                        scrollDeltaY = -(dy << 8);
                        if (slot == 0) {
                            cutsceneX = scrollDeltaX;
                            cutsceneY = scrollDeltaY;
                        }
                        scrollSteps = slot;
                        break;
                    }
                case 21:
                    {
                        int slot = mapAttributes[scriptPtr++] & 255;
                        // This byte is skipped and has no effect.
                        scriptPtr++;
                        int value = mapAttributes[scriptPtr++] & 255;
                        short dx = readShort(mapAttributes, scriptPtr);
                        scriptPtr += 2;
                        short dy = readShort(mapAttributes, scriptPtr);
                        scriptPtr += 2;
                        int extra = mapAttributes[scriptPtr++] & 255;
                        actors[slot] = new Actor(value, dx, dy, extra);
                        // Actors created with value 0 get bit 26 set.
                        if (value == 0) {
                            actors[slot].flags |= 67108864;
                        }
                        break;
                    }
                case 22:
                    {
                        int slot = mapAttributes[scriptPtr++] & 255;
                        actors[slot] = null;
                        break;
                    }
                case 23:
                    {
                        int slot = mapAttributes[scriptPtr++] & 255;
                        int flagBits = readInt(mapAttributes, scriptPtr);
                        scriptPtr += 4;
                        actors[slot].flags |= flagBits;
                        break;
                    }
                case 24:
                    {
                        int slot = mapAttributes[scriptPtr++] & 255;
                        int flagBits = readInt(mapAttributes, scriptPtr);
                        scriptPtr += 4;
                        actors[slot].flags &= ~flagBits;
                        break;
                    }
                case 25:
                    {
                        int slot = mapAttributes[scriptPtr++] & 255;
                        int value;
                        // A byte of 255 stands for -1. When both values are -1 the actor's action
                        // is reset; otherwise the animation and count are set and actionSub
                        // becomes -1.
                        if ((value = mapAttributes[scriptPtr++] & 255) == 255) {
                            value = -1;
                        }
                        int extra;
                        if ((extra = mapAttributes[scriptPtr++] & 255) == 255) {
                            extra = -1;
                        }
                        if (value < 0 && extra < 0) {
                            actors[slot].delay = 0;
                        } else {
                            actors[slot].animId = value;
                            actors[slot].fireDelay = extra;
                            actors[slot].delay = -1;
                        }
                        break;
                    }
                case 26:
                    {
                        int slot = mapAttributes[scriptPtr++] & 255;
                        int value = mapAttributes[scriptPtr++] & 255;
                        actors[slot].setAnimation(value);
                        break;
                    }
                case 27:
                    {
                        int slot = mapAttributes[scriptPtr++] & 255;
                        int value = mapAttributes[scriptPtr++] & 255;
                        int reg = mapAttributes[scriptPtr++] & 255;
                        // The frame is the byte plus a register, so a script can pick frames set
                        // earlier by opcode 46.
                        actors[slot].setAnimation(value + registers[reg]);
                        break;
                    }
                case 29:
                    {
                        int slot = mapAttributes[scriptPtr++] & 255;
                        actors[slot].move();
                        break;
                    }
                case 30:
                    {
                        int slot = mapAttributes[scriptPtr++] & 255;
                        short dx = readShort(mapAttributes, scriptPtr);
                        scriptPtr += 2;
                        short dy = readShort(mapAttributes, scriptPtr);
                        scriptPtr += 2;
                        // The shorts are in pixels and are shifted into the actor's 8-bit
                        // fixed-point position.
                        actors[slot].posX = dx << 8;
                        actors[slot].posY = dy << 8;
                        break;
                    }
                case 33:
                    {
                        int slot = mapAttributes[scriptPtr++] & 255;
                        int value = mapAttributes[scriptPtr++] & 255;
                        actors[slot].subState = value;
                        break;
                    }
                case 41:
                    {
                        // Wait until the actor's animation has finished.
                        int slot = mapAttributes[scriptPtr++] & 255;
                        if (!actors[slot].isAnimationDone()) {
                            // Rewinding to the opcode start makes the same check run next frame,
                            // and scriptOps is reduced so the retry is not counted twice.
                            scriptPtr = opStart;
                            scriptOps--;
                            return;
                        }
                        break;
                    }
                case 42:
                    {
                        int frames;
                        // The remaining count is used up at the top of later iterations and calls,
                        // one per call, before the next opcode runs.
                        waitFrames = frames = mapAttributes[scriptPtr++] & 255;
                        break;
                    }
                case 43:
                    // Java evaluates arguments left to right, so the first byte is the command and
                    // the second its value.
                    handleCommand(mapAttributes[scriptPtr++] & 255, mapAttributes[scriptPtr++] & 255);
                    break;
                case 46:
                    {
                        int reg = mapAttributes[scriptPtr++] & 255;
                        int value = mapAttributes[scriptPtr++] & 255;
                        registers[reg] = value;
                        break;
                    }
                // Any other opcode uses only its own byte.
                default:
                    break;
            }
        } while (scriptPtr != scriptEnd);

    }

    private static void drawActors() {
        if (fadeTimer >= 9) {
            return;
        }
        // Slots are drawn from 15 down to 0, so slot 0 appears on top.
        for (int i = 15; i >= 0; i--) {
            if (actors[i] != null) {
                actors[i].paint(screenGraphics);
            }
        }
    }

    private static void drawFrame() {
        screenGraphics.setClip(0, 0, 176, 220);
        int top = 52;
        int bottom = 52;
        // The bar height follows fadeTimer. From 19 the steps give 30, 50, 70, 90 and 110 pixels,
        // and at 110 both bars together cover the 220-pixel screen. Below 9 the height shrinks
        // again (90, 70) but never below the resting 52. Each change repaints both bars.
        if (fadeTimer > 0) {
            fadeTimer -= 2;
            if (fadeTimer < 0) {
                fadeTimer = 0;
            }
            int h = 110 * (fadeTimer >= 9 ? 20 - fadeTimer : fadeTimer + 2) / 11;
            if (fadeTimer >= 9) {
                top = h;
                bottom = h;
            } else {
                if (h > 52) {
                    top = h;
                }
                if (h > 52) {
                    bottom = h;
                }
            }
            dirtyFlags |= 3;
        }
        if ((dirtyFlags & 1) != 0) {
            dirtyFlags &= -2;
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 176, 0 + top);
            screenGraphics.setColor(-16777012);
            screenGraphics.drawLine(0, -1 + top, 176, -1 + top);
            screenGraphics.setColor(-16777097);
            screenGraphics.fillRect(0, -3 + top, 176, 2);
            // While a message index is set, an icon and its text are drawn inside the top bar.
            if (lastCameraTarget != -1) {
                screenGraphics.setColor(4883629);
                sprites[14].draw(screenGraphics, 5, 6, 13, 0);
                smallFont.palette = 3;
                smallFont.drawText(screenGraphics, getString(3, lastCameraTarget), 26, 24, 144, 6);
            }
        }
        if ((dirtyFlags & 2) != 0) {
            dirtyFlags &= -3;
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 220 - bottom, 176, bottom + 0);
            screenGraphics.setColor(-16777012);
            screenGraphics.drawLine(0, 220 - bottom, 176, 220 - bottom);
            screenGraphics.setColor(-16777097);
            screenGraphics.fillRect(0, 221 - bottom, 176, 2);
        }
        // The skip prompt and the HUD are drawn only while a script holds its actor slots.
        if (actors != null) {
            smallFont.palette = 3;
            smallFont.drawString(screenGraphics, getString(2, 187), 88, 219, 33);
            drawHud(screenGraphics, 47, 46);
        }
    }

    private static void drawTitleScreen() {
        // Fills the screen black and draws a 20-pixel band between two lines, with a string
        // centred in it.
        screenGraphics.setClip(0, 0, 176, 220);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 176, 220);
        screenGraphics.setColor(-16777012);
        screenGraphics.drawLine(0, 99, 176, 99);
        screenGraphics.drawLine(0, 120, 176, 120);
        screenGraphics.setColor(-16777097);
        screenGraphics.fillRect(0, 100, 176, 20);
        largeFont.palette = 3;
        largeFont.drawString(screenGraphics, getString(2, 61), 88, 110, 3);
        smallFont.palette = 3;
    }

    public static void setCameraCell(int cell) {
        cameraCellX = cell;
        // Converts a cell into the 8-bit fixed-point pixel form: cell 3 gives 768. Any such
        // product is a multiple of 256, so the mask keeps it and menuIndex2 comes out 0.
        cameraPixelX = 256 * cameraCellX;
        cameraPixelX = cameraPixelX;
        cameraPixelX &= -256;
        cameraPixelX = cameraPixelX;
        menuIndex2 = 256 * cameraCellX - cameraPixelX;
    }

    /**
     * Commands without a branch below are ignored. Commands 100 to 199 go to every active actor
     * whose triggerId equals the command.
     */
    public static void handleCommand(int command, int value) {
        // Under GloftMI3, Actor's commands go to GameScreen's dispatcher.
        if (GloftMI3.game != null) { GameScreen.handleTrigger(command, value); return; }
        if (command == 2) {
            sfxDelay = value;
            return;
        }
        if (command == 3) {
            lastCameraTarget = value;
            dirtyFlags |= 1;
            return;
        }
        if (command >= 100 && command <= 199) {
            for (int i = 0; i < activeActorTotal; i++) {
                if (activeActors[i].height == command) {
                    activeActors[i].handleCommand(value);
                }
            }
            return;
        }
        if (command == 240) {
            if (player.params[16] == 1) {
                player.snapToGround();
                player.applyPhase(123, 1, false);
            }
            return;
        }
        if (command == 241) {
            // Damage other than 100 leaves at least 1 health and sets player state 88; a value of
            // exactly 100 can bring health down to 0. Either way, bit 17 of activeActorCount is
            // set.
            if (value != 100) {
                player.cooldown -= value;
                if (player.cooldown <= 0) {
                    player.cooldown = 1;
                }
                player.applyPhase(88, 1, false);
            } else {
                player.cooldown -= value;
                if (player.cooldown <= 0) {
                    player.cooldown = 0;
                }
            }
            activeActorCount |= 131072;
            return;
        }
        if (command == 250) {
            playSound(value);
            return;
        }
        if (command == 251) {
            // Value -1 is dropped while any of the listed blocking conditions holds; any other
            // value always restarts the player and starts that script.
            if (value == -1 && (Actor.enabled || cameraSnap || (Actor.firstEnemy != null && Actor.firstEnemy.canAfford(4)) || (Actor.nearby != null && Actor.nearby.canAfford(4)))) {
                return;
            }
            restartPlayer();
            startScript(value, 0);
            return;
        }
        if (command == 246) {
            if (inProgress) {
                restartPlayer();
                startScript(value, 0);
            }
            return;
        }
        if (command == 255) {
            if (!Actor.enabled && !cameraSnap && (Actor.firstEnemy == null || !Actor.firstEnemy.canAfford(4)) && (Actor.nearby == null || !Actor.nearby.canAfford(4))) {
                startScript(-1, 0);
            }
            return;
        }
        if (command == 254) {
            cameraSnap = value >= 1;
            return;
        }
        if (command == 252) {
            cameraMode = value;
            cameraOffsetY = 0;
            return;
        }
        if (command == 231) {
            // The value packs two numbers. For 305 the mode is 5 and the level is 3, so the scroll
            // limit is 48 << 8 = 12288; a level of 0 is treated as 1. The chain stays inactive
            // when camera.posY is above zero.
            cameraMode = value % 100;
            cameraOffsetY = 0;
            int level;
            if ((level = value / 100) == 0) {
                level = 1;
            }
            cameraScrollLimit = level * 16 << 8;
            chainActive = true;
            if (-camera.posY - cameraOffsetY < 0) {
                chainActive = false;
                return;
            }
            return;
        }
        if (command == 230) {
            holdCamera = true;
            return;
        }
        if (command == 253) {
            setCameraCell(value);
            return;
        }
        // Ignored while player.params[16] is 1. Otherwise the player is placed, an 80-frame banner
        // starts, and the value is run as a further command with value 1.
        if (command == 247) {
            if (player.params[16] == 1) {
                return;
            }
            restartPlayer();
            placePlayer();
            bannerTimer = 80;
            handleCommand(value, 1);
            return;
        }
        if (command == 248) {
            if (player.params[16] == 1) {
                return;
            }
            restartPlayer();
            // A positive value places the player and uses the value as the banner duration; 0 or
            // less only turns cameraSnap off.
            if (value >= 1) {
                placePlayer();
                bannerTimer = value;
            } else {
                cameraSnap = false;
            }
            return;
        }
        if (command == 249) {
            Actor.hitCount |= value;
        }
    }

    private static void resetGame() {
        // A running cutscene is closed first, so player flags and input lock are restored before
        // the title state begins.
        if (cutscene) {
            endScript();
        }
        stopSounds();
        playSound(7);
        banner = 38;
        frame = 0;
    }

/*
 * Runs the per-frame game logic behind a MIDP canvas. It updates and animates actors, steers the
 * camera, streams map tiles into a wrapping 192x192 back buffer and copies that buffer to the
 * screen. It also turns key codes into button bits and reads strings and integers from packed
 * little-endian byte tables. Almost all state sits in public static fields that these methods read
 * and write in turn. Positions are fixed point with 8 fractional bits, so `>> 8` yields pixels and
 * `<< 12` turns a 16-pixel tile index into the same units. The camera stores the negated view
 * origin.
 */

/**
 * Only the key callbacks are instance methods; every other member is static, so one shared set of
 * game state serves the whole canvas.
 */

    public static int pendingState;
    public static int[] levelParams;
    public static int timeLeft;
    public static int menuTop;
    public static int animDelay;
    public static int bannerY;
    public static int camTargetX;
    public static int camTargetY;

    /**
     * Scores the finished chapter, ranks it and saves it as a best if it beats the old one. It
     * then unlocks and moves to the next chapter, awards the chapter badge bit and picks the
     * banner to show.
     */
    private static void advanceLevel() {
        // A badge is offered only if its bit is not yet set in animFrames2. For chapter 0 the
        // value 65793 sets bits 0, 8 and 16 at once, but only bit 16 is tested.
        int badgeBit = 0;
        if (chapterIndex == 0 && (animFrames2 & 65536) == 0) {
            badgeBit = 65793;
        } else if (chapterIndex == 1 && (animFrames2 & 512) == 0) {
            badgeBit = 512;
        } else if (chapterIndex == 2 && (animFrames2 & 1024) == 0) {
            badgeBit = 1024;
        } else if (chapterIndex == 3 && (animFrames2 & 2048) == 0) {
            badgeBit = 2048;
        } else if (chapterIndex == 4 && (animFrames2 & 2) == 0) {
            badgeBit = 2;
        } else if (chapterIndex == 6 && (animFrames2 & 4) == 0) {
            badgeBit = 4;
        } else if (chapterIndex == 9 && (animFrames2 & 131072) == 0) {
            badgeBit = 131072;
        }
        int spare1 = 0;
        int spare2 = 0;
        int spare3 = 0;
        int target;
        if (difficulty2 == 1) {
            int statA = player.params[21];
            int statB = player.params[22];
            // Worked example: with chapterIndex 2, correctCount 3, attemptCount + deathCount 4,
            // statA 5, statB 1 and no kills, the score is 3000 + 15000 + 500 + 1000 = 19500.
            score = ((1000 * (1 + chapterIndex)) + ((20000 * correctCount) / (lostCount + deathCount))) + (100 * statA) + (1000 * statB) + (-2000 * killCount);
            target = ((1000 * (1 + chapterIndex)) + 20000 + (100 * bonusShots) + (1000 * bonusHits)) * 2;
        } else {
            // The target is twice the best reachable base, and it grows with the number of tries.
            target = ((1000 * (1 + chapterIndex)) + 10000 + 20000 + (300 * ((lostCount + deathCount) / 2))) * 2;
            score = ((1000 * (1 + chapterIndex)) + ((10000 * correctCount) / (lostCount + deathCount))) + (300 * comboBonus) + (-2000 * killCount);
            // The coin ratio is scaled to 20000 points; with no bonus time the full 20000 is
            // given.
            if (bonusTimer > 0) {
                score += (20000 * coinsCollected) / bonusTimer;
            } else {
                score += 20000;
            }
        }
        // Clamped before scaling so kill penalties can never produce a negative best score.
        if (score < 0) {
            score = 0;
        }
        // Difficulty 0 leaves the score as it is, 1 multiplies it by 1.5 and 2 doubles it. For
        // example, 19500 at difficulty 1 becomes 29250.
        score = (score * (appBackMode + 2)) / 2;
        // Rank 0 below 25% of the target, 1 below 45%, 2 below 75%, 3 below 90%, otherwise 4. For
        // example, target 50000 with score 30000 fails the first two tests (120000, 66666) and
        // passes at 40000 < 50000, giving rank 2.
        if (((score * 100) / 25) < target) {
            hintCount = 0;
        } else if (((score * 100) / 45) < target) {
            hintCount = 1;
        } else if (((score * 100) / 75) < target) {
            hintCount = 2;
        } else if (((score * 100) / 90) < target) {
            hintCount = 3;
        } else {
            hintCount = 4;
        }
        // Only a strictly higher score replaces the record, so a tie keeps the old rank.
        if (score > bestScores[chapterIndex]) {
            bestScores[chapterIndex] = score;
            levelRanks[chapterIndex] = (byte) hintCount;
            newRecord = true;
        } else {
            newRecord = false;
        }
        // At least the chapter after this one becomes available, with the total capped at 10.
        if (unlockedLevels <= chapterIndex + 1) {
            unlockedLevels = chapterIndex + 2;
        }
        if (unlockedLevels > 10) {
            unlockedLevels = 10;
        }
        // This snapshot is taken before this call merges its own badge into Actor.scoreA.
        animFrames2 = Actor.scoreA;
        // Chapter 9 wraps to 0 and raises levelTimeFloor to at least 30; moving from chapter 0 to
        // 1 raises it to at least 20.
        if (chapterIndex == 9) {
            chapterIndex = 0;
            if (levelTimeFloor < 30) {
                levelTimeFloor = 30;
            }
        } else {
            chapterIndex++;
            if (chapterIndex == 1 && levelTimeFloor < 20) {
                levelTimeFloor = 20;
            }
        }
        difficulty2 = levelSchedule[chapterIndex];
        int changed = 0;
        // changed is 1 only when the badge bit was not already in Actor.scoreA.
        if ((Actor.scoreA & badgeBit) == 0 && badgeBit != 0) {
            changed = 1;
            Actor.scoreA |= badgeBit;
        }
        // Runs after the badge bit is merged and before the banner is chosen.
        persistState(true);
        if (changed != 0) {
            // The banner depends on which byte holds the badge: the low byte gives 31, the second
            // byte gives 30 and anything higher gives 32. Chapter 0's value has bit 0 set, so it
            // gives 31. No new badge gives 19.
            if ((badgeBit & 255) != 0) {
                banner = 31;
            } else if ((badgeBit & 65280) != 0) {
                banner = 30;
            } else {
                banner = 32;
            }
        } else {
            banner = 19;
        }
        frame = 0;
    }

    /**
     * Acts only while Actor.blocked2 is set: it clears the pause, drops the player to the ground
     * and restarts it in state 1 at frame 0.
     */
    private static void restartPlayer() {
        if (Actor.enabled) {
            Actor.clearTimers();
            player.snapToGround();
            player.setAnimation(0);
            player.state = 1;
        }
    }

    /**
     * Puts the player back into play after an interruption and snaps the camera to it. Animations
     * 43, 44, 45 and 47 resume in state 4 at frame 29; any other animation is grounded in state 1.
     */
    private static void placePlayer() {
        if (player.animId == 43 || player.animId == 45 || player.animId == 47 || player.animId == 44) {
            player.state = 4;
            player.setAnimation(29);
            player.params[4] = 0;
        } else {
            player.snapToGround();
            player.state = 1;
            // Flag 131072 selects frame 5 instead of frame 0, the same flag that raises the camera
            // by 32 px in updateCamera.
            if ((player.flags & 131072) == 0) {
                player.setAnimation(0);
            } else {
                player.setAnimation(5);
            }
        }
        player.flags &= ~536870912;
        if (animStep == 0 || animStep == 3) {
            animStep = 1;
        }
        // If the camera was following another actor, that actor is dropped and updateCamera runs
        // once so cameraPan reflects the player before it is copied into the camera.
        if (cameraTarget != null) {
            cameraTarget = null;
            updateCamera();
            camera.posX = cameraPanX;
            camera.posY = cameraPanY;
        }
        // The Y target puts the player 116 px (29696 >> 8) below the top. Y jumps at once, while X
        // keeps its current value as the target; updateCamera then eases cameraPan toward both
        // because cameraSnap is set.
        camTargetX = -camera.posX;
        camTargetY = player.posY - 29696;
        camera.posY = -camTargetY;
        cameraSnap = true;
    }

    private static void updateActors() {
        needsCompact = false;
        // animFrame counts only frames in which the game is not blocked.
        if (!Actor.enabled) {
            animFrame++;
        }
        if (cutscene) {
            runScriptStep();
        }
        int cameraLinked = 0;
        int nextLinked = 0;
        // Looks for a living effect tagged with the current chain step (cooldown2 == cameraMode)
        // and one tagged with the next step.
        for (int i = 0; i < effectCount; i++) {
            if (cameraMode != 0 && effects[i].armor == cameraMode && effects[i].cooldown > 0) {
                cameraLinked = 1;
            }
            if (cameraMode != 0 && effects[i].armor == cameraMode + 1 && effects[i].cooldown > 0) {
                nextLinked = 1;
            }
        }
        // When no living effect remains in the current step, the chain moves to the next step if
        // one exists; otherwise it ends and chainActive is cleared.
        if (cameraMode != 0 && cameraLinked == 0) {
            if (nextLinked != 0) {
                cameraMode++;
            } else {
                cameraMode = 0;
                chainActive = false;
            }
        }
        // While a chain runs, cameraOffsetY grows by 6 px (1536) per frame until it reaches width,
        // then wraps to 0; drawBackground adds it to the vertical scroll.
        if (chainActive) {
            if (cameraOffsetY < cameraScrollLimit) {
                cameraOffsetY += 1536;
            } else {
                cameraOffsetY = 0;
            }
        }
        // Kinds 7 and 28 are updated in a first pass, so they move before every other actor in the
        // same frame. Removed actors (flag 524288) are skipped.
        for (int i = 0; i < activeActorTotal; i++) {
            Actor actor;
            if ((actor = activeActors[i]).kind == 7 || actor.kind == 28) {
                if ((actor.flags & 524288) == 0 && ((actor.flags & 1073741824) != 0 || actor.canAfford(1))) {
                    actor.update();
                }
            }
        }
        for (int i = 0; i < activeActorTotal; i++) {
            Actor actor;
            if ((actor = activeActors[i]).kind != 7 && actor.kind != 28 && (actor.flags & 524288) == 0) {
                // While Actor.blocked2 is set, most actors update only on frames where
                // |flashPhase| is a multiple of 3. The listed kinds and states keep updating every
                // frame.
                if (!Actor.enabled
                        || (absValue(flashPhase) % 3) == 0
                        || actor.kind == 18954
                        || actor.kind == 8
                        || actor.kind == 1047
                        || (actor.kind == 1042 && player.kind == 18954 && player.params[25] == 1)
                        || actor.kind == 1050
                        || actor.kind == 1046
                        || actor.kind == 1045
                        || actor.kind == 25
                        || (actor.kind == 19224 && actor.state == 7)
                        || (actor.kind == 19211 && (actor.state == 3 || actor.state == 2 || actor.state == 0))) {
                    // During a cutscene the kind 18954 actor is updated only while cutsceneVisible
                    // is set.
                    if (!cutscene || cutsceneVisible || actor.kind != 18954) {
                        if ((actor.flags & 1073741824) != 0 || actor.canAfford(1)) {
                            actor.update();
                        }
                    }
                }
            }
        }
        // drop removed actors and effects, keeping the rest packed at the front
        if (needsCompact) {
            // The pass keeps order. For example, [A, B(removed), C] becomes [A, C, null] with
            // activeActorTotal 2.
            int kept = 0;
            for (int j = 0; j < activeActorTotal; j++) {
                if ((activeActors[j].flags & 524288) != 0) {
                    activeActors[j] = null;
                } else {
                    if (kept != j) {
                        activeActors[kept] = activeActors[j];
                        activeActors[j] = null;
                    }
                    kept++;
                }
            }
            activeActorTotal = kept;
            int keptEffects = 0;
            // Effects are compacted the same way, but only in frames where needsCompact was
            // raised.
            for (int k = 0; k < effectCount; k++) {
                if ((effects[k].flags & 524288) != 0) {
                    effects[k] = null;
                } else {
                    if (keptEffects != k) {
                        effects[keptEffects] = effects[k];
                        effects[k] = null;
                    }
                    keptEffects++;
                }
            }
            effectCount = keptEffects;
        }
    }

    /**
     * Computes cameraPanX and cameraPanY for this frame and changes nothing else, except for kind
     * 20510, where it moves camera.posY and player.posY directly.
     */
    private static void updateCamera() {
        // Snap mode eases each axis toward -camTarget by 4 px (1024) per frame and lands exactly
        // once within 1024. For example, going from 0 to 3000 passes through 1024 and 2048, then
        // reaches 3000.
        if (cameraSnap) {
            if (absValue(cameraPanX + camTargetX) > 1024) {
                if (cameraPanX < -camTargetX) {
                    cameraPanX += 1024;
                } else {
                    cameraPanX -= 1024;
                }
            } else {
                cameraPanX = -camTargetX;
            }
            if (absValue(cameraPanY + camTargetY) > 1024) {
                if (cameraPanY < -camTargetY) {
                    cameraPanY += 1024;
                    return;
                } else {
                    cameraPanY -= 1024;
                    return;
                }
            }
            cameraPanY = -camTargetY;
            return;
        }
        // Cutscenes leave the pan where the script put it.
        if (cutscene) {
            return;
        }
        // Kind 20510 scrolls vertically by cameraPixelX each frame, shifting camera and player
        // together so the player keeps its screen position. X is fixed 88 px (22528) from startX.
        if (player.kind == 20510) {
            if (player.animId != 16 && player.state != 4 && phase != 1 && cameraMode == 0 && !holdCamera) {
                camera.posY += cameraPixelX;
                player.posY -= cameraPixelX;
            }
            // While a chain or hold is active, the camera Y instead eases toward -camTargetY in 4
            // px steps.
            if (cameraMode != 0 || holdCamera) {
                if (absValue(camera.posY + camTargetY) > 1024) {
                    if (camera.posY < -camTargetY) {
                        camera.posY += 1024;
                    } else {
                        camera.posY -= 1024;
                    }
                } else {
                    camera.posY = -camTargetY;
                }
            }
            cameraPanY = camera.posY;
            cameraPanX = (-player.startX + (22528));
        } else if (!cameraSnap && cameraTarget != null && bannerTimer < 0) {
            if (absValue(cameraTarget.posX - (-cameraPanX + (22528))) > 0) {
                if (cameraTarget.posX < -cameraPanX + 22528) {
                    cameraPanX = -(cameraTarget.posX - 22528);
                } else {
                    cameraPanX = -(cameraTarget.posX + 22528 - 45056);
                }
            }
            if (absValue(cameraTarget.posY - (-cameraPanY + (22400))) > 0) {
                cameraPanY = -(cameraTarget.posY - 22400);
            }
        } else {
            // Default follow. The look-ahead depends on facing flag 1: for example, 14848 (58 px)
            // versus 29952 (117 px) from the left edge. Animation 101, both Actor.cameraTarget and
            // Actor.backUnit being active outside state 13, and player states 6 and 11 each use
            // their own offsets.
            Actor pref = player;
            if (player.animId == 101) {
                cameraPanX = -pref.posX + ((pref.flags & 1) == 0 ? 4096 : 40960);
            } else if (Actor.firstEnemy != null
                    && Actor.firstEnemy.state != 13
                    && Actor.nearby != null
                    && Actor.nearby.state != 13) {
                cameraPanX = -pref.posX + 22528;
            } else if (pref.state == 6 || pref.state == 11) {
                cameraPanX = -pref.posX + (22528);
            } else {
                cameraPanX = -pref.posX + ((pref.flags & 1) == 0 ? 14848 : 29952);
            }
            cameraPanY = (-pref.posY + (29696));
            // A dead player is centred horizontally; otherwise flag 131072 raises the view by 32
            // px (8192).
            if (!cameraSnap && player.cooldown <= 0) {
                cameraPanX = -pref.posX + (22528);
            } else if ((pref.flags & 131072) != 0) {
                cameraPanY -= 8192;
            }
            // Each hold counter counts consecutive frames a pair of buttons is held (4112 is the
            // buttons from key -3 and '4'; 8256 from -4 and '6'; 1028 from -1 and '2'; 2304 from
            // -2 and '8'). A counter resets to 0 on release.
            if ((keysHeld & 4112) != 0) {
                holdUp++;
            } else {
                holdUp = 0;
            }
            if ((keysHeld & 8256) != 0) {
                holdDown++;
            } else {
                holdDown = 0;
            }
            if ((keysHeld & 1028) != 0) {
                holdLeft++;
            } else {
                holdLeft = 0;
            }
            if ((keysHeld & 2304) != 0) {
                holdRight++;
            } else {
                holdRight = 0;
            }
            // The look shift ramps up linearly over six frames. For example, holdUp 3 gives 12288
            // * 3 / 6 = 6144 (24 px) and 6 or more gives the full 12288 (48 px). The ramp for
            // holdLeft tops out at 4096.
            cameraPanX += holdUp < 6 ? ((12288) * holdUp / 6) : 12288;
            cameraPanX -= holdDown < 6 ? ((12288) * holdDown / 6) : 12288;
            cameraPanY += holdLeft < 6 ? ((4096) * holdLeft / 6) : 4096;
            cameraPanY -= holdRight < 6 ? ((12288) * holdRight / 6) : 12288;
        }
    }

    /**
     * Advances animation frames. The 48 background slots advance when they carry flag 1; active
     * actors advance when they are flagged as live or a cutscene is running.
     */
    private static void animateActors() {
        for (int i = 0; i < 48; i++) {
            Actor actor;
            if ((actor = backgroundActors[i]) != null && actor.canAfford(1)) {
                actor.advanceAnimation();
            }
        }
        for (int i = 0; i < activeActorTotal; i++) {
            Actor actor;
            // Java precedence groups this as (live) && (!blocked2 || all four kind rules). While
            // blocked, kinds 1042 and 1043 advance only every third flashPhase and stop at their
            // last frame. Kind 19211 also stops at its last frame in state 0. Kinds not named here
            // are unaffected.
            if ((((actor = activeActors[i]).flags & 1073741824) != 0 || actor.canAfford(1) || cutscene)
                    && (!Actor.enabled
                    || (actor.kind != 19211
                            || ((!actor.isAnimationDone() || activeActors[i].state != 0) && ((absValue(flashPhase) % 3) == 0 || (actor.state == 3 || actor.state == 2 || actor.state == 0))))
                    && (actor.kind != 1042 || (!actor.isAnimationDone() && (absValue(flashPhase) % 3) == 0))
                    && (actor.kind != 1043 || (!actor.isAnimationDone() && (absValue(flashPhase) % 3) == 0))
                    && (actor.kind != 19224 || actor.state == 0 || actor.state == 7 || (absValue(flashPhase) % 3) == 0))) {
                actor.advanceAnimation();
            }
        }
    }

    /**
     * Coordinates are in tiles. The result is -1 outside the map, 0 for a tile with no image, and
     * otherwise the signed byte levelData holds for the tile's image id. A released map (the
     * briefing demo of screen 31 runs the player after the level is unloaded) is all outside.
     */
    public static int tileAt(int x, int y) {
        int tileImage;
        if (mapTiles == null || x < 0 || x >= mapWidth || y < 0 || y >= mapHeight) {
            return -1;
        }
        if ((tileImage = imageIds[mapTiles[x + y * mapWidth] & 255]) < 0) {
            return 0;
        }
        return levelData[tileImage];
    }

    // redraws the tiles that scrolled into the wrapping 192x192 back buffer
    private static void moveCursor(int newX, int newY) {
        // Positions are in pixels; shifting right by 4 gives 16-pixel cells, and the buffer holds
        // a 12x12 cell view.
        int cellX = newX >> 4;
        int cellY = newY >> 4;
        int oldCellX = scrollXLimit >> 4;
        int oldCellY = scrollYLimit >> 4;
        // A pending rectangle that still overlaps the view is clipped to it and repainted; one
        // that no longer overlaps is discarded.
        if (clipOwner != -1) {
            if (Actor.boxesOverlap(clipOwner, dirtyX2, dirtyY1, dirtyY2, cellX, cellX + 12, cellY, cellY + 12)) {
                if (clipOwner < cellX) {
                    clipOwner = cellX;
                }
                if (dirtyY1 < cellY) {
                    dirtyY1 = cellY;
                }
                if (dirtyX2 > cellX + 12) {
                    dirtyX2 = cellX + 12;
                }
                if (dirtyY2 > cellY + 12) {
                    dirtyY2 = cellY + 12;
                }
                repaintRegion(clipOwner, dirtyY1, dirtyX2, dirtyY2);
            } else {
                clipOwner = -1;
            }
        }
        // Buffer work is done only if something is pending or the cell changed; a move inside the
        // same cell just records the pixel position.
        if (clipOwner != -1 || cellX != cachedKeyB || cellY != cachedKeyA) {
            // Nothing cached, or a jump of 12 or more cells, leaves nothing reusable in the
            // buffer, so the whole view is redrawn.
            if (cachedKeyB == -1 && cachedKeyA == -1 || absValue(cellX - oldCellX) >= 12 || absValue(cellY - oldCellY) >= 12) {
                repaintRegion(cellX, cellY, cellX + 12, cellY + 12);
            } else {
                // Incremental case: first a vertical strip of newly exposed columns across the
                // full new height, then a horizontal strip of newly exposed rows. For example,
                // moving right from cell 10 to 11 gives firstX1 22 and firstX2 23, which is column
                // 22, the new right edge of columns 11 to 22.
                int keepX = newX >= scrollXLimit ? oldCellX : cellX;
                int keepY = newY >= scrollYLimit ? oldCellY : cellY;
                int otherX = cellX + oldCellX - keepX;
                int otherY = cellY + oldCellY - keepY;
                int firstX1;
                int firstX2 = (firstX1 = scrollXLimit < newX ? keepX + 12 : keepX) - keepX + otherX;
                // If the column did not change, the strip is widened by one column on the side of
                // travel so the edge column is still redrawn.
                if (firstX1 == firstX2) {
                    if (newX > scrollXLimit) {
                        firstX1--;
                    } else if (newX < scrollXLimit) {
                        firstX2++;
                    }
                }
                int firstY1;
                // For either vertical direction this starts at the new top cell, so the first
                // strip covers all twelve visible rows.
                int firstY2 = firstY1 = scrollYLimit <= newY ? otherY : keepY;
                repaintRegion(firstX1, firstY1, firstX2, firstY2 + 12);
                int secondX = otherX;
                int secondXEnd = keepX + 12;
                // Moving down exposes rows from keepY + 12 to cellY + 12; moving up exposes rows
                // from cellY to oldCellY.
                int secondY1 = scrollYLimit < newY ? keepY + 12 : keepY;
                int secondY2 = scrollYLimit < newY ? otherY + 12 : otherY;
                if (secondY1 == secondY2) {
                    if (newY > scrollYLimit) {
                        secondY1--;
                    } else if (newY < scrollYLimit) {
                        secondY2++;
                    }
                }
                repaintRegion(secondX, secondY1, secondXEnd, secondY2);
            }
            cachedKeyB = cellX;
            cachedKeyA = cellY;
            scrollXLimit = newX;
            scrollYLimit = newY;
            // px and py are where the view's top-left cell lands in the wrapping buffer; for
            // example, cell 13 gives 208 % 192 = 16. The overlay actors are then redrawn in the
            // four wrapped quadrants.
            if (enemyActorCount > 0 || exitActorCount > 0) {
                int px = cellX * 16 % 192;
                int py = cellY * 16 % 192;
                drawSpritesAt(0, 0, px, py, px - 192, py - 192);
                drawSpritesAt(px, 0, 192 - px, py, px, py - 192);
                drawSpritesAt(0, py, px, 192 - py, px - 192, py);
                drawSpritesAt(px, py, 192 - px, 192 - py, px, py);
            }
        } else {
            scrollXLimit = newX;
            scrollYLimit = newY;
        }
    }

    /**
     * Bounds are tile indices, end-exclusive; only the ends are clamped to the map. Each cell is
     * drawn at its wrapped buffer position, then the back-layer and exit actors are told which
     * cells were repainted.
     */
    public static void repaintRegion(int x1, int y1, int x2, int y2) {
        if (x2 > mapWidth) {
            x2 = mapWidth;
        }
        if (y2 > mapHeight) {
            y2 = mapHeight;
        }
        if (x1 != x2 && y1 != y2) {
            // The clip is reset to the whole buffer because drawSpritesAt leaves it narrowed to a
            // quadrant.
            backBuffer.setClip(0, 0, 192, 192);
            for (int x = x1; x < x2; x++) {
                for (int y = y1; y < y2; y++) {
                    int index = x + y * mapWidth;
                    int px = x * 16 % 192;
                    int py = y * 16 % 192;
                    drawSprite(backBuffer, index, px, py);
                }
            }
            for (int i = 0; i < enemyActorCount; i++) {
                backLayers[i].setContactFlag(x1, y1, x2, y2);
            }
            for (int i = 0; i < exitActorCount; i++) {
                exitActors[i].setContactFlag(x1, y1, x2, y2);
            }
        }
    }

    /**
     * Renders overlay actors into one quadrant of the back buffer. It moves the shared camera so
     * the actors land at their wrapped buffer positions, then restores the camera, which other
     * drawing code still needs.
     */
    private static void drawSpritesAt(int x, int y, int w, int h, int offsetX, int offsetY) {
        if (w <= 0 || h <= 0) {
            return;
        }
        backBuffer.setClip(x, y, w, h);
        int savedX = camera.posX;
        int savedY = camera.posY;
        // cell << 12 converts a 16-pixel cell into fixed point, and offset << 8 converts buffer
        // pixels; Y is also shifted up 16 px.
        camera.posX = -(cachedKeyB << 12) + ((offsetX - 0) << 8);
        camera.posY = -(cachedKeyA << 12) + ((offsetY - 16) << 8);
        for (int i = 0; i < enemyActorCount; i++) {
            if (backLayers[i].canAfford(8)) {
                backLayers[i].paint(backBuffer);
            }
        }
        for (int i = 0; i < exitActorCount; i++) {
            if (exitActors[i].canAfford(8)) {
                exitActors[i].paint(backBuffer);
            }
        }
        camera.posX = savedX;
        camera.posY = savedY;
    }

    // draws the wrapping back buffer to the screen as four quadrants
    private static void drawBackground() {
        // This is the buffer position of the view's top-left pixel. For example, camera.posX =
        // -(200 << 8) gives 8, so buffer columns 8 to 191 fill screen x 0 to 183 and columns 0 to
        // 7 fill x 184 to 191. The image is drawn starting 16 px down the screen.
        int scrollX = -(camera.posX >> 8) % 192;
        int scrollY = -((camera.posY + cameraOffsetY) >> 8) % 192;
        int tileW1 = 192 - scrollX;
        int tileW2 = 192 - tileW1;
        int tileH1 = 192 - scrollY;
        int tileH2 = 192 - tileH1;
        drawClippedImage(0, 16, tileW1, tileH1, 0 - scrollX, 16 - scrollY);
        drawClippedImage(0 + tileW1, 16, tileW2, tileH1, 0 + tileW1, 16 - scrollY);
        drawClippedImage(0, 16 + tileH1, tileW1, tileH2, 0 - scrollX, 16 + tileH1);
        drawClippedImage(0 + tileW1, 16 + tileH1, tileW2, tileH2, 0 + tileW1, 16 + tileH1);
    }

    /**
     * Intersects the target rectangle with the clip rectangle, then draws the whole image offset
     * to srcX and srcY so that only the clipped part shows. Anchor 20 is Graphics.TOP |
     * Graphics.LEFT.
     */
    private static void drawClippedImage(int x, int y, int w, int h, int srcX, int srcY) {
        if (x < clipX) {
            w = w - clipX + x;
            x = clipX;
        }
        if (y < clipY) {
            h = h - clipY + y;
            y = clipY;
        }
        if (x + w > clipX + clipW) {
            w = clipX + clipW - x;
        }
        if (y + h > clipY + clipH) {
            h = clipY + clipH - y;
        }
        if (w > 0 && h > 0) {
            screenGraphics.setClip(x, y, w, h);
            screenGraphics.drawImage(backgroundImage, srcX, srcY, 20);
        }
    }

    public static void setPointerPos(int newX, int newY) {
        // Under GloftMI3 the shake is GameScreen's.
        if (GloftMI3.game != null) { GameScreen.setShake(newX, newY); return; }
        pointerX = newX;
        pointerY = newY;
    }

    /**
     * Clears the current button state and blocks new presses for the given number of ticks;
     * releases still get through, and keysReleased is kept.
     */
    private static void setInputLock(int ticks) {
        delayTicks = ticks;
        keysHeld = 0;
        keyState = 0;
        keysDown = 0;
    }

    public final void keyPressed(int keyCode) {
        if (delayTicks > 0) {
            return;
        }
        // The latest press replaces keysDown rather than adding to it, so only one pressed button
        // is recorded at a time.
        keysDown = keyToButton(keyCode);
    }

    public final void keyRepeated(int keyCode) {
        if (delayTicks > 0) {
            return;
        }
        keysDown = keyToButton(keyCode);
    }

    public final void keyReleased(int keyCode) {
        int button = keyToButton(keyCode);
        // A release clears its bit from keysDown if the button is in keysHeld; otherwise it is
        // added to keysReleased so the release is kept.
        if ((keysHeld & button) != 0) {
            keysDown &= ~button;
        } else {
            keysReleased |= button;
        }
    }

    /**
     * Each key maps to a single bit: the digits '0' to '9' give bits 0 to 9, and the negative
     * device key codes, '#', '*' and -666 give higher bits. Any other code gives 0, which sets
     * nothing.
     */
    private static int keyToButton(int keyCode) {
        switch (keyCode) {
            case 48: // '0'
                return 1;

            case 49: // '1'
                return 2;

            case 50: // '2'
                return 4;

            case 51: // '3'
                return 8;

            case 52: // '4'
                return 16;

            case 53: // '5'
                return 32;

            case 54: // '6'
                return 64;

            case 55: // '7'
                return 128;

            case 56: // '8'
                return 256;

            case 57: // '9'
                return 512;

            case -1:
                return 1024;

            case -2:
                return 2048;

            case -3:
                return 4096;

            case -4:
                return 8192;

            case -5:
                return 16384;

            case -6:
                return 65536;

            case -7:
                return 32768;

            case -11:
                return 2097152;

            case -10:
                return 0x100000;

            case 35: // '#'
                return 0x80000;

            case 42: // '*'
                return 0x40000;

            case -666:
                return 0x20000;
        }
        return 0;
    }

    // the table holds a count followed by the end offset of each string
    private static void loadTable(int index, byte[] chars, byte[] table) {
        // The chars array is stored as given. Each offset is a little-endian short after the
        // two-byte count: for example, entry i is read at byte 2 * (i + 1).
        stringBytes[index] = chars;
        short count = readShort(table, 0);
        stringOffsets[index] = new short[count];
        for (int i = 0; i < count; i++) {
            stringOffsets[index][i] = readShort(table, (i + 1) << 1);
        }
    }

    private static void unloadTable(int index) {
        // Both references are dropped before System.gc() is requested so the arrays can be
        // reclaimed.
        stringOffsets[index] = null;
        stringBytes[index] = null;
        System.gc();
    }

    public static String getString(int table, int index) {
        if (table < 0 || table >= 5 || stringBytes[table] == null) {
            return "";
        }
        if (index < 0 || index >= stringOffsets[table].length) {
            return "";
        }
        // String i runs from the previous end offset (0 for the first string) to its own end minus
        // one terminator byte. For example, ends [6, 10] give string 0 as bytes 0 to 4 and string
        // 1 as bytes 6 to 8.
        int start = index == 0 ? 0 : (stringOffsets[table][index - 1] & 65535);
        int len;
        // Masking with 65535 lets offsets reach 65535 even though they are stored as signed
        // shorts. A string with no bytes before its terminator returns "".
        if ((len = (stringOffsets[table][index] & 65535) - start - 1) == 0) {
            return "";
        }
        // Bytes are decoded with the platform's default character encoding.
        return new String(stringBytes[table], start, len);
    }

    /**
     * Writes the value little-endian and returns the position just after the fourth byte, so calls
     * can be chained.
     */
    private static int writeInt(byte[] buf, int pos, int value) {
        buf[pos++] = (byte)(value & 0xFF);
        buf[pos++] = (byte)(value >>> 8 & 0xFF);
        buf[pos++] = (byte)(value >>> 16 & 0xFF);
        buf[pos++] = (byte)(value >>> 24 & 0xFF);
        return pos;
    }

    public static short readShort(byte[] buf, int pos) {
        // Little-endian; the high byte arrives second, and the short cast makes the result signed.
        return (short)((buf[pos++] & 0xFF) | (buf[pos] & 0xFF) << 8);
    }

    /**
     * Little-endian, low byte first, matching writeInt.
     */
    public static int readInt(byte[] buf, int pos) {
        return buf[pos++] & 0xFF | (buf[pos++] & 0xFF) << 8 | (buf[pos++] & 0xFF) << 16 | (buf[pos] & 0xFF) << 24;
    }

    /*
     * Members the Actor code uses that no GameWorld piece declared.
     */

    /** Lifts (kind 24), filled by addActor; the Actor code finds a lift by its id (height). */
    public static Actor[] lifts;
    public static int liftCount;
    /** Lists the Actor code scans; nothing in GameWorld fills them, so their counts stay 0. */
    public static Actor[] hazards;
    public static int hazardCount;
    public static Actor[] props;
    public static int propCount;
    /** 0 = default detail: most actors draw on layer 1. */
    public static int detailLevel;
    public static int screenVariant;
    public static boolean bossAlert;
    public static int activeBosses;
    public static int alertTimer;
    public static int pendingAction;
    public static int pendingShift;
    public static boolean boundedLevel;
    public static int currentId;
    public static int gravity;
    public static int interactionCount;
    public static int eventStage;
    public static int specialActive;
    public static int specialState;
    public static int spawnDelay;
    public static boolean altInput;
    public static int scriptState;

    /** Status message after a pickup, shown in the HUD message strip (frames is not used). */
    public static void showMessage(int index, int frames) {
        queueMessage(index);
    }

    /** Sheet for a random decal: the first loaded of sprites 9, 10 and 11. */
    public static int randomKind() {
        if (sprites[9] != null) {
            return 9;
        }
        if (sprites[10] != null) {
            return 10;
        }
        return 11;
    }

    /** Called before the Actor code makes a thrown shot the cameraTarget; updateCamera follows it only
     *  while cameraSnap is clear. */
    public static void trackProjectile(Actor shot) {
        cameraSnap = false;
    }

    /** Ends the wait of the running script step. */
    public static void advanceScript() {
        waitFrames = 0;
    }

    /** Changes the player's hit points and repaints the HUD bars. */
    public static void adjustHealth(int amount) {
        player.cooldown += amount;
        activeActorCount |= 0xffff0000;
    }


}
