/*
 * Drives a full-screen canvas from start-up to the first menu. It loads packed resource files into
 * sprites, string tables and level byte arrays, shows the intro, splash and loading screens, and
 * then runs a timed menu loop. Static helpers manage one media Player per sound entry. All state
 * sits in static fields shared by the loaders, the draw routines and the menu stack, so
 * loadStartAssets must run before anything that draws text or plays sound. Each resource file is
 * opened with loadResourceFile, read entry by entry, and closed with releaseResourceStream before
 * the next one is opened.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends FullCanvas implements Runnable {

	// ---------------------------------------------------------------------
	// Identity & build metadata
	// ---------------------------------------------------------------------
	public static String version    = "x.x.x";
	/**
	 * Name of the application property that loadLevelAssets reads into version.
	 */
	public static String verKey     = "MIDlet-Version";
	public static String gameCode   = "MI3";

	// ---------------------------------------------------------------------
	// Game state / counters
	// ---------------------------------------------------------------------
	public static int gameMode;
	public static int gameSubMode;
	public static boolean gameRunning;
	public static int state;
	public static int nextState;
	public static int previousState;
	public static String[] loadingTexts;
	public static int frameCounter = 0;
	public static int keyCode;
	public static int keyState;
	public static boolean paused = false;

	// ---------------------------------------------------------------------
	// Sprites / resources
	// ---------------------------------------------------------------------
	public static Sprite introSprite;
	public static Sprite logoSprite;
	public static Sprite fontSprite;
	public static Sprite headerFontSprite;
	public static Sprite[] startupSprites = new Sprite[4];
	public static Sprite[] tileSprites = new Sprite[4];
	public static Sprite[] gameSprites;
	public static Sprite snap;
	public static Sprite framebuf;
	public static Sprite blip;
	public static Sprite2 currentObject;

	public static boolean toggle13On;
	public static boolean toggle15On;
	public static int selectedIndex;
	public static int[][] flagGrid;
	public static int scoreValue;
	public static int bestScore;
	public static byte[][] levelMapA;
	public static byte[][] levelMapB;
	public static byte[][] levelLayerA;
	public static byte[][] levelImageData;
	public static byte[][] levelLayerB;
	public static byte[][] levelLayerC;

	// ---------------------------------------------------------------------
	// Audio
	// ---------------------------------------------------------------------
	public static boolean soundEnabled;
	public static int repeatSoundCounter;
	public static int volumeLevel;
	/**
	 * Indexed by sound id. In playSound a new sound wins only if its value is strictly lower than
	 * that of the sound now playing, and slots with a negative value are never chosen for release.
	 */
	public static final int[] soundPriorities;
	public static ByteArrayInputStream[] streams;
	/**
	 * One slot per sound id on most platforms; on platform 7 only slot 0 is ever used, and it is
	 * recreated for each sound.
	 */
	public static Player[] players;
	public static int currentSound;
	/**
	 * Code from 0 to 9 set by detectPlatform: 0 when the platform property is absent, 9 when no
	 * prefix matches.
	 */
	public static int platform;
	public static boolean wavSupported;

	public static int loadingStep;

	// ---------------------------------------------------------------------
	// Display / canvas
	// ---------------------------------------------------------------------
	public static Graphics screenGraphics;
	public static int loadingProgress;

	// ---------------------------------------------------------------------
	// Menu state stack
	// ---------------------------------------------------------------------
	public static int[] stateStack;
	/**
	 * Parallel to stateStack and selectionStack, all indexed by stackDepth; pushState increments
	 * the depth before writing, so it never writes index 0.
	 */
	public static int[] menuStack;
	public static int[] selectionStack;
	public static int stackDepth;
	public static int currentMenu;
	public static int menuSelection;
	public static int[] menuItems;
	public static int lineCount;
	public static int enabledCount;
	public static int menuScroll;
	public static int splashPage;
	public static int menuTop;
	public static int savedProgress;
	public static int labelVariant;
	public static int selectedMode;
	public static int selectedOption;
	public static int chosenMode;
	public static int chosenOption;
	public static int infoTextLength;
	public static String infoText;

	public static Sprite panelSprite;
	public static Sprite blankSprite;
	public static Sprite overlaySprite;
	public static Sprite itemSprite;
	public static Sprite iconSprite;
	public static Sprite[] pageSprites;
	public static Sprite selBtn;
	public static byte[][] levelWalls;
	public static Image backBuffer;
	public static Graphics backGraphics;
	public static int heartbeatTimer;

	// =====================================================================
	private static void releasePlayer(int id) {
		// Platform 7 shares one player in slot 0, which stopAllPlayers closes, so a release by id
		// does not apply there.
		if (platform == 7) {
			return;
		}
		if (id < 0)  {
			return;
		}

		// The null checks come before any indexing, so a call made before players is allocated
		// just returns.
		if (players == null || players[id] == null || id < 0) {
			return;
		}

		// Stop, deallocate and close are done in that order to free the player fully; nulling the
		// slot makes playSound call realizeSound for this id next time.
		try {
			players[id].stop();
			players[id].deallocate();
			players[id].close();
			players[id] = null;
		} catch (final Exception ex) {
			ex.printStackTrace();

			return;
		}
	}

	public static void playSound(int id) {
		// The remap happens before every other check, so priority, the aliases and the slot all
		// use the remapped id.
		if (wavSupported && platform == 1/*NOKIA6600*/) {
			id = remapSound(id);
		}

		boolean playNew = false;
		if (!soundEnabled) {
			return;
		}
		if (id < 0) {
			return;
		}

		int priority = soundPriorities[id];
		// 666 is the value used when nothing is started, so any priority below 666 may play. With
		// a current sound of priority 3, a new sound of priority 5 is dropped and one of priority
		// 2 replaces it.
		int priority2 = 666;

		// priority2 is looked up from currentSound, not from the started index j; j only tells
		// whether anything is started.
		int j = findPlayingIndex();
		if (j >= 0 && currentSound >= 0) {
			priority2 = soundPriorities[currentSound];
		}

		// every sixth repeat of sound 32 may interrupt the one playing
		if (id == 32 && priority2 != 666) {
			// The counter stops at 6. On the sixth call while something plays, priority becomes 0,
			// so the sound beats any current sound with a positive priority, and the count starts
			// again.
			if (repeatSoundCounter < 6) {
				repeatSoundCounter++;
			}
			if (repeatSoundCounter == 6) {
				priority = 0;
				repeatSoundCounter = 0;
			}
		}

		// Platform 7 ignores priority and plays only when slot 0 is not started; other platforms
		// stop every started player before playing the winner.
		if (platform == 7) {
			if ((j == -1)) {
				playNew = true;
			}
		} else {
			if (priority < priority2) {
				stopAllPlayers();
				playNew = true;
			}
		}

		if (!playNew) {
			return;
		}

		// currentSound keeps the requested id, taken before the alias switch below, so later
		// priority lookups use the requested id.
		currentSound = id;

		// Ids 37 to 40 reuse the data of 23, 18, 33 and 34, so they share those streams and player
		// slots.
		switch (id) {
		case 37:
			id = 23;
			break;
		case 38:
			id = 18;
			break;
		case 39:
			id = 33;
			break;
		case 40:
			id = 34;
			break;
		}

		// reset rewinds the ByteArrayInputStream so the new player reads the data from the start;
		// ids 23 and up are handed over as WAV, lower ids as MIDI.
		if (platform == 7) {
			try {
				streams[id].reset();
				stopAllPlayers();
				players[0] = Manager.createPlayer(streams[id], id >= 23 ? 
						"audio/x-wav" : "audio/midi");
				players[0].realize();
				players[0].prefetch();
				players[0].start();
			} catch (final Exception ex) {
				ex.printStackTrace();

				return;
			}
			return;
		}

		// Ids from 23 up are played only when WAV is supported, and the player is rebuilt when its
		// slot is empty, closed or not yet prefetched.
		if ((id < 23 || wavSupported) && (players[id] == null || players[id].getState() == 200/*REALIZED*/ || players[id].getState() == 100/*UNREALIZED*/ || 
				players[id].getState() == 0/*CLOSED*/)) {
			// The loop counts prefetched players with non-negative priority in the first 36 slots
			// when WAV is supported, or the first 23 otherwise, and tracks the one with the
			// highest priority value, starting from -10000.
			int unrealized = 0;
			priority = -10000;
			int priorityIndex = -1;

			for (int m = 0; m < (wavSupported ? 36 : 23); m++) {
				if (soundPriorities[m] < 0) {
					continue;
				}
				if (players[m] == null || players[m].getState() != 300/*PREFETCHED*/) {
					continue;
				}
				unrealized++;

				if (soundPriorities[m] > priority) {
					priority = soundPriorities[m];
					priorityIndex = m;
				}
			}
			// With no candidate, slot 0 is used; releasePlayer returns early if that slot is
			// empty.
			if (priorityIndex == -1) {
				priorityIndex = 0;
			}

			// The limit is 9 prefetched players on platforms 3 and 4 and 7 elsewhere. For example,
			// 7 prefetched on platform 1 releases the highest-valued one before a new player is
			// realized.
			if (unrealized >= (platform != 4/*NOKIA6630*/ && platform != 3/*NOKIA6680*/ ? 7 : 9)) {
				releasePlayer(priorityIndex);
			}

			realizeSound(id);
		}
		// If realizeSound left the slot empty, the sound is silently skipped.
		if (players[id] == null) {
			return;
		}

		try {
			// Rewinding makes a replayed sound start from the beginning; a failure is only logged,
			// and start is still attempted.
			players[id].setMediaTime(0L);
		} catch (final Exception ex) {
			ex.printStackTrace();
		}

		try {
			// On platform 8, with selectedOption 1, the volume is forced to 100; otherwise it uses
			// the volumeLevel that detectPlatform chose.
			if (selectedOption == 1 && platform == 8) {
				((VolumeControl) ((Controllable) players[id]).getControl("VolumeControl")).
				setLevel(100);
			} else {
				((VolumeControl) ((Controllable) players[id]).getControl("VolumeControl")).
				setLevel(volumeLevel);
			}

			players[id].start();
		} catch (final Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Wraps entries 0 to 35 from readResourceEntry in byte streams; a null entry leaves its slot
	 * unset, and the collector runs after each entry to limit peak memory.
	 */
	private static void loadSounds() {
		for (int i = 0; i < 36; i++) {
			try {
				final byte[] sound;
				if ((sound = readResourceEntry(i, false)) != null) {
					streams[i] = new ByteArrayInputStream(sound);
				}
			} catch (final Exception ex) {
				ex.printStackTrace();
			}
			System.gc();
		}
	}

	/**
	 * Platform 7 reports 0 only when slot 0 is started; other platforms return the lowest started
	 * slot. Any exception yields -1, which callers treat as nothing playing.
	 */
	private static int findPlayingIndex() {
		if (platform == 7) {
			try {
				if (players[0] == null || players[0].getState() != 400/*STARTED*/) {
					return -1;
				}
				return 0;
			} catch (final Exception ex) {
				ex.printStackTrace();

				return -1;
			}
		}

		try {
			for (int i = 0; i < 36; i++) {
				if (players[i] != null && players[i].getState() == 400/*STARTED*/) {
					return i;
				}
			}
			return -1;
		} catch (final Exception ex) {
			ex.printStackTrace();
		}
		return -1;
	}

	/**
	 * Platform 7 closes and empties slot 0; other platforms only stop started players, keeping
	 * them allocated so they can be replayed without rebuilding.
	 */
	private static void stopAllPlayers() {
		if (platform == 7) {
			try {
				if (players[0] != null) {
					if (players[0].getState() == 400/*STARTED*/) {
						players[0].stop();
					}
					if (players[0].getState() == 300/*PREFETCHED*/) {
						players[0].deallocate();
					}
					players[0].close();
					players[0] = null;
					currentSound = -1;
				}
			} catch (final Exception ex) {
				ex.printStackTrace();
			}
			return;
		}

		try {
			for (int i = 0; i < 36; i++) {
				if (players[i] != null && players[i].getState() == 400/*STARTED*/) {
					players[i].stop();
					currentSound = -1;
				}
			}
		} catch (final Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Clears cached sprite state first, then reads entries 0 to 5 of /d1, and calls detectPlatform
	 * last so platform and volume are set before any sound is played.
	 */
	private static void loadStartAssets() {
		Sprite2.cache = null;
		Sprite.sharedState[0] = 0;

		System.gc();

		// The back buffer is 192 wide, but the draw routines clip and blit only its 176x208 area.
		backBuffer = Image.createImage(192, 208);
		backGraphics = backBuffer.getGraphics();

		loadResourceFile("/d1", true);
		Sprite.commonData = readResourceEntry(0, false);

		introSprite = new Sprite();
		introSprite.load(readResourceEntry(1, false), 0);

		fontSprite = new Sprite();
		fontSprite.load(readResourceEntry(2, false), 0);

		fontSprite.prepare();

		logoSprite = new Sprite();
		logoSprite.load(readResourceEntry(5, false), 0);

		loadStringTable(0, readResourceEntry(3, false), readResourceEntry(4, false));
		releaseResourceStream();

		detectPlatform();
	}

	// =====================================================================
	// Start-up sequence: splash screens, resources, first menu
	// =====================================================================
	private void runGameLoop() {
		loadStartAssets();

		state = 1;
		{
			System.currentTimeMillis();
			tickFrame();
			runTimedLoop(30, 100);
		}

		System.gc();

		state = 2;
		{
			splashPage = 0;
			System.currentTimeMillis();
			tickFrame();
			runTimedLoop(30, 100);
		}
		splashPage++;
		{
			System.currentTimeMillis();
			tickFrame();
			runTimedLoop(20, 100);
		}

		logoSprite = null;

		System.gc();

		loadResourceFile("/d2", true);

		// Entries 5 to 8 of /d2 become the four levelWalls arrays; entries 1 to 4 hold two string
		// tables and are released once parsed.
		for (int i = 0; i < 4; i++) {
			levelWalls[i] = readResourceEntry(5 + i, false);
		}

		loadStringTable(1, readResourceEntry(1, false), readResourceEntry(2, false));
		releaseResourceEntry(1);
		releaseResourceEntry(2);

		loadStringTable(2, readResourceEntry(3, false), readResourceEntry(4, false));
		releaseResourceEntry(3);
		releaseResourceEntry(4);

		// Slots 0 to 3 are dot frames and slot 4 is string 107 of table 2.
		loadingTexts = new String[5];
		loadingTexts[0] = "";
		loadingTexts[1] = ".";
		loadingTexts[2] = "..";
		loadingTexts[3] = "...";
		loadingTexts[4] = getString(2, 107);

		headerFontSprite = new Sprite();
		headerFontSprite.load(readResourceEntry(0, false), 0);

		headerFontSprite.prepare();

		releaseResourceStream();

		loadResourceFile("/s5", true);
		// Only the first two /s5 sprites get images built and their raw data dropped; the third
		// keeps its raw data.
		startupSprites[0] = new Sprite();
		startupSprites[0].load(readResourceEntry(0, true), 0);
		startupSprites[1] = new Sprite();
		startupSprites[1].load(readResourceEntry(1, true), 0);
		startupSprites[2] = new Sprite();
		startupSprites[2].load(readResourceEntry(2, true), 0);

		releaseResourceStream();

		startupSprites[0].buildImages(0, 0, -1, -1);
		startupSprites[0].releaseRawData();
		System.gc();

		startupSprites[1].buildImages(0, 0, -1, -1);
		startupSprites[1].releaseRawData();
		System.gc();

		snap = startupSprites[0];
		framebuf = startupSprites[1];
		blip = startupSprites[2];

		try {
			state = 6;
			initGameData(false);
			// Menu 6 opens on selection 1 when sound was enabled and 2 otherwise, and sound stays
			// off while that menu runs.
			int screenValue = (soundEnabled) ? 1:2;
			soundEnabled = false;
			openMenu(6, screenValue);
			System.currentTimeMillis();
			// Each pass ticks one frame and then waits until 100 ms have passed since its start;
			// the non-negative check ends the wait if the clock goes backward. While paused, no
			// frame is ticked, and the loop ends only when state changes.
			while (state == 6) {

				Thread.yield();
				if (paused) {
					continue;
				}
				final long startTime = System.currentTimeMillis();
				if (heartbeatTimer > 0) {
					heartbeatTimer--;
				}
				tickFrame();
				long lastFinishTime;
				do {
					Thread.yield();
				} while (((lastFinishTime = System.currentTimeMillis() - startTime) < 100L) && lastFinishTime >= 0L);
				System.currentTimeMillis();
			}
		} catch (final Exception ex) {
			ex.printStackTrace();
		}

		System.currentTimeMillis();
		loadLevelAssets();

		state = 6;
		{
			updateFlags();
			openMenu(0, 1);
			frameCounter = 0;
			selectedIndex = -1;
			setDelay(2);
		}

		playSound(9);

		state = 6;
		{
			updateFlags();
			openMenu(0, 1);
			frameCounter = 0;
			selectedIndex = -1;
			setDelay(2);
		}
	}

	private void loadLevelAssets() {
		// The version is taken from the MIDlet property named by verKey.
		version = ((MIDlet) GloftMI3.instance).getAppProperty(verKey);

		loadingProgress = 0;
		advanceLoading();

		System.gc();

		// Each advanceLoading call adds one step: 1 here, 21 for sprites, 1, 10, 10, 4 tiles and 8
		// more, so loadingProgress ends at 55, which drawProgressBar scales against 60.
		gameSprites = new Sprite[21];
		loadResourceFile("/s2", true);

		// held until loading ends on handsets 3 to 5
		final byte[][] reservedMemory = new byte[4][];

		for (int i = 0; i < 21; ++i) {

			gameSprites[i] = new Sprite();

			gameSprites[i].load(readResourceEntry(i, false), 0);

			releaseResourceEntry(i);

			// One image set is built per palette, so a sprite with three palettes gets three
			// builds.
			for (int j = 0; j < gameSprites[i].paletteCount; ++j) {
				gameSprites[i].buildImages(j, 0, -1, -1);
			}

			runTimedLoop(1, 10);
			advanceLoading();
		}

		if (platform == 3 || platform == 4 || platform == 5) {
			reservedMemory[0] = new byte[102400];
		}

		// Extra palettes come from entries 21 to 23 for sprite 0, 24 to 27 for sprite 1 and 28 for
		// sprite 2.
		if (gameSprites[0] != null) {
			for (int i = 0; i < 3; ++i) {
				gameSprites[0].setPalette(i, readResourceEntry(21 + i, false));
			}
		}

		if (gameSprites[1] != null) {
			for (int i = 0; i < 4; ++i) {
				gameSprites[1].setPalette(i, readResourceEntry(24 + i, false));
			}
		}

		if (gameSprites[2] != null) {
			for (int i = 0; i < 1; ++i) {
				gameSprites[2].setPalette(i, readResourceEntry(28 + i, false));
			}
		}

		releaseResourceStream();

		runTimedLoop(1, 10);
		advanceLoading();

		loadResourceFile("/l0b", true);

		// /l0b holds four groups of ten entries; level i takes entries i, 10+i, 20+i and 30+i.
		for (int i = 0; i < 10; ++i) {
			levelImageData[i] = readResourceEntry(0 + i, true);
			levelLayerA[i] = readResourceEntry(10 + i, false);
			levelLayerB[i] = readResourceEntry(20 + i, false);
			levelLayerC[i] = readResourceEntry(30 + i, false);

			runTimedLoop(1, 10);
			advanceLoading();
		}

		releaseResourceStream();

		System.gc();

		loadResourceFile("/l0a", true);

		// /l0a holds map A in entries 0 to 9 and map B in entries 10 to 19.
		for (int i = 0; i < 10; ++i) {

			levelMapA[i] = readResourceEntry(0 + i, true);

			levelMapB[i] = readResourceEntry(10 + i, true);

			runTimedLoop(1, 10);
			advanceLoading();
		}

		releaseResourceStream();

		if (platform == 3 || platform == 4 || platform == 5) {
			reservedMemory[1] = new byte[102400];
		}

		for (int i = 0; i < 4; ++i) {

			// Builds the names /t0 to /t3; each file holds one tile sprite at entry 0.
			loadResourceFile(new StringBuffer().append("/t").append(i).toString(), false);

			tileSprites[i] = new Sprite();

			tileSprites[i].load(readResourceEntry(0, false), 0);

			releaseResourceStream();

			runTimedLoop(1, 10);
			advanceLoading();
		}

		System.gc();

		loadResourceFile("/m1", true);
		panelSprite = new Sprite();
		panelSprite.load(readResourceEntry(0, false), 0);
		releaseResourceEntry(0);

		iconSprite = new Sprite();

		iconSprite.load(readResourceEntry(1, false), 0);

		releaseResourceEntry(1);

		itemSprite = new Sprite();
		itemSprite.load(readResourceEntry(2, false), 0);
		releaseResourceStream();

		runTimedLoop(1, 10);
		advanceLoading();

		loadResourceFile("/m2", true);

		blankSprite = new Sprite();

		pageSprites = new Sprite[3];
		pageSprites[0] = new Sprite();
		pageSprites[0].load(readResourceEntry(0, false), 0);

		overlaySprite = new Sprite();
		overlaySprite.load(readResourceEntry(1, false), 0);
		releaseResourceEntry(1);

		releaseResourceStream();

		if (platform == 3 || platform == 4 || platform == 5) {
			reservedMemory[2] = new byte[102400];
		}

		runTimedLoop(1, 10);
		advanceLoading();

		loadResourceFile("/m3", true);

		pageSprites[1] = new Sprite();
		pageSprites[1].load(readResourceEntry(0, false), 0);
		releaseResourceEntry(0);

		selBtn = new Sprite();

		selBtn.load(readResourceEntry(1, false), 0);

		// Set selection button images

		selBtn.buildImages(0, 0, -1, -1);

		selBtn.buildImages(1, 0, -1, -1);
		selBtn.buildImages(2, 0, -1, -1);
		selBtn.buildImages(3, 0, -1, -1);
		selBtn.buildImages(4, 0, -1, -1);
		selBtn.releaseRawData();

		releaseResourceStream();

		runTimedLoop(1, 10);
		advanceLoading();

		loadResourceFile("/m4", true);

		pageSprites[2] = new Sprite();
		pageSprites[2].load(readResourceEntry(0, false), 0);
		releaseResourceEntry(0);

		releaseResourceStream();

		runTimedLoop(1, 10);
		advanceLoading();

		if (platform == 3 || platform == 4 || platform == 5) {
			reservedMemory[3] = new byte[102400];
		}

		iconSprite.buildImages(0, 0, -1, -1);
		iconSprite.buildImages(1, 0, -1, -1);

		iconSprite.releaseRawData();

		System.gc();

		itemSprite.buildImages(0, 0, -1, -1);
		itemSprite.buildImages(1, 0, -1, -1);
		itemSprite.buildImages(2, 0, -1, -1);
		itemSprite.buildImages(3, 0, -1, -1);

		itemSprite.releaseRawData();

		System.gc();

		runTimedLoop(1, 10);
		advanceLoading();

		System.gc();

		System.gc();

		runTimedLoop(1, 10);
		advanceLoading();

		loadStartupResources();

		runTimedLoop(1, 10);
		advanceLoading();

		runTimedLoop(1, 10);
		advanceLoading();

		System.currentTimeMillis();

		System.gc();

		runTimedLoop(4, 100);
	}

	/**
	 * A negative loadingProgress turns off both counting and the redraw.
	 */
	private void advanceLoading() {
		if (loadingProgress >= 0) {
			loadingProgress++;
			sleepMillis(10);
			tickFrame();
		}
	}

	// =========================================================================
	// Canvas draw routine
	// =========================================================================
	private static void drawLoadScreen(final boolean clear, final int completionPercentage) {
		if (clear) {
			backGraphics.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
			backGraphics.clipRect(0, 0, 176, 208);
			backGraphics.setColor(0);
			backGraphics.fillRect(0, 0, 176, 208);

			screenGraphics.setClip(0, 0, 176, 208);
			screenGraphics.clipRect(0, 0, 176, 208);
			screenGraphics.drawImage(backBuffer, 0, 0, 0x14);
		} else {
			screenGraphics.setClip(0, 0, 176, 208);
			screenGraphics.clipRect(0, 0, 176, 208);
			screenGraphics.drawImage(backBuffer, 0, 0, 0x14);

			screenGraphics.setColor(8259);
			screenGraphics.fillRect(0, 182, 176, 26);
			screenGraphics.setColor(0x2f63);
			screenGraphics.drawLine(0, 183, 176, 183);
		}

		fontSprite.textMode = 3;
		drawLoadingLabel(completionPercentage);
	}

	private static void drawLoadingScreen2() {
		drawProgressBar();
	}

	/**
	 * The half-width is 88*progress/60, with integer division, and the bar is centred on x 88:
	 * progress 30 gives 44, so fillRect(44,194,88,6); progress 60 fills all 176 pixels.
	 */
	private static void drawProgressBar() {
		drawLoadScreen(true, loadingProgress);

		final int progresswidth;

		progresswidth = ((88 * loadingProgress) / 60);
		screenGraphics.setColor(6000848);
		screenGraphics.fillRect (88- (progresswidth), 194, progresswidth << 1, 6);
	}

	// =========================================================================
	// Info screen, drawn into the back buffer
	// =========================================================================
	private static void drawInfoScreen() {
		selectedMode = chosenMode;
		selectedOption = chosenOption;

		infoText = getString(2, 60);
		infoTextLength = infoText.length();

		state = 15;

		prepareInfoPanel(36, -1, 47, 46);

		headerFontSprite.textMode = 3;
		headerFontSprite.drawString(backGraphics, getString(2, 3 + selectedMode), 13, 58, 20);

		fontSprite.textMode = 0;

		fontSprite.drawString(backGraphics, getString(2, 38), 13, 75, 20);
		fontSprite.drawString(backGraphics, getString(2, 39), 13, 85, 20);

		fontSprite.drawString(backGraphics, getString(2, 37), 43, 75, 20);

		fontSprite.drawString(backGraphics, getString(2, 23 + selectedOption), 43, 85, 20);

		backGraphics.setColor(6000848);
		backGraphics.drawLine(13, 70, 163, 70);
		backGraphics.drawLine(13, 95, 163, 95);

		frameCounter = 0;
	}

	/**
	 * Matches the platform property by prefix, in order, and sets platform, volumeLevel and
	 * wavSupported. An exception leaves platform at its previous value.
	 */
	private static void detectPlatform() {
		try {
			wavSupported = false;

			final String platformName;
			if ((platformName = System.getProperty("microedition.platform")) == null) {
				platform = 0;
				return;
			}

			if (platformName.startsWith("Nokia6600")) {
				platform = 1;
				// With no slash, indexOf gives -1 and the first character is taken, which is not
				// "3", so WAV stays off.
				final int slashIndex = platformName.indexOf("/");
				final String firmware = platformName.substring(slashIndex + 1, slashIndex + 1 + 1);
				volumeLevel = 90;
				if (firmware.compareTo("3") == 0) {
					wavSupported = true;
				} else {
					wavSupported = false;
				}
			} else if (platformName.startsWith("Nokia3230")) {
				platform = 2;
				volumeLevel = 80;
			} else if (platformName.startsWith("Nokia6680")
					|| platformName.startsWith("Nokia6681")
					|| platformName.startsWith("Nokia6682")
					|| platformName.startsWith("Nokia6670")) {
				platform = 3  ;
				wavSupported = true;
				volumeLevel = 60;
			} else if (platformName.startsWith("Nokia6630")) {
				platform = 4;  
				wavSupported = true;
				volumeLevel = 60;
			} else if (platformName.startsWith("NokiaN70")) {
				platform = 5;  
				volumeLevel = 60;
			} else if (platformName.startsWith("Nokia6260")) {
				platform = 6;  
				volumeLevel = 50;
			} else if (platformName.startsWith("NokiaN91")) {
				platform = 7;
				volumeLevel = 50;
			} else if (platformName.startsWith("Nokia7610")) {
				platform = 8;
				volumeLevel = 85;
			} else {
				platform = 9; //default
				volumeLevel = 85;
			}
		} catch (final Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Point (88,104) is the centre of the 176x208 screen.
	 */
	private static void drawIntroFrame() {
		if (introSprite == null) {
			return;		
		}	

		screenGraphics.setColor(0);
		screenGraphics.fillRect (0, 0, 176, 208);

		introSprite.drawFrame(screenGraphics, 0, 88, 104, 0, 0, 0);
	}

	// ------------------------------------------------------------------
	private static void drawBackdrop() {

		// Limpa a tela

		screenGraphics.setColor(-16777216);
		screenGraphics.fillRect (0, 0, 176, 208);
		// Page 0 shows the logo; any later page shows string 0 of table 0, wrapped to 176 pixels.
		if (splashPage == 0) {
			logoSprite.drawFrame(screenGraphics, 0, 88, 104, 0, 0, 0);
			return;
		}
		fontSprite.textMode = 3;

		fontSprite.drawWrappedString(screenGraphics, getString(0, 0), 88, 104, 176, 3);
	}

	/**
	 * The caller must keep stackDepth below the stack length; selection resets to 1, and flags are
	 * refreshed only for states 6 and 17.
	 */
	private static void pushState() {
		stackDepth++;
		stateStack[stackDepth] = state;
		menuStack[stackDepth] = currentMenu;
		selectionStack[stackDepth] = menuSelection;

		menuSelection = 1;
		frameCounter = 0;
		if (state == 6 || state == 17) {
			updateFlags();
		}
	}

	/**
	 * openMenu reapplies the item flags, so a restored selection that now sits on a flagged item
	 * moves forward.
	 */
	private static void popState() {

		state = stateStack[stackDepth];
		openMenu(menuStack[stackDepth], selectionStack[stackDepth]);

		stackDepth--;
		frameCounter = 0;
		if (state == 6  ) {
			updateFlags();
		}
	}

	/**
	 * The argument is opened as a menu id, while state keeps its value.
	 */
	private static void switchState(final int newState) {
		pushState();
		openMenu(newState, 1);
		selectedIndex = -1;
	}

	/**
	 * Menu items are entries 1 to length-3 of the flagGrid row. Items with 0x20000 are skipped
	 * entirely; items with 0x10000 count as lines but not as enabled. For a row of length 6, the
	 * items are 1 to 3.
	 */
	private static void openMenu(final int menu, final int selection) {

		currentMenu = menu;
		menuSelection = selection;
		menuItems = flagGrid[menu];
		lineCount = 0;
		enabledCount = 0;
		for (int i = 1; i <= menuItems.length - 3; ++i) {
			if ((menuItems[i] & (0x20000)) == 0) {
				lineCount++;
				if ((menuItems[i] & (0x10000)) == 0) {
					enabledCount++;
				}
			}
		}

		// move the selection onto the next item that has neither flag
		if (enabledCount > 0) {
			// This ends because enabledCount > 0 proves that some item in range has neither flag;
			// past the last item, the selection wraps to 1.
			while ((menuItems[menuSelection] & ((0x10000) | (0x20000))) != 0 ) {
				menuSelection++;
				if (menuSelection > menuItems.length - 3) {
					menuSelection = 1;
				}
			}
		}
	}

	/**
	 * Ids 11, 13 and 15 return id when their toggle is on and id+1 when off; 17 and 20 add
	 * labelVariant; id 2 returns string 2 below savedProgress 2 and string 3 otherwise.
	 */
	private static String getLabel(final int id) {
		if (id == 11) {
			return getString(1, soundEnabled ? id : id + 1);
		}
		if (id == 13) {
			return getString(1, toggle13On ? id : id + 1);
		}
		if (id == 15) {
			return getString(1, toggle15On ? id : id + 1);
		}
		if (id == 20) {
			return getString(1, id + labelVariant);
		}
		if (id == 17) {
			return getString(1, id + labelVariant);
		}
		 if (id == 2) {
			return getString(1, savedProgress < 2 ? 2 : 3);
		}
		return getString(1, id);
	}

	private static void drawGradient(final Graphics g, final int baseY) {

		// Draws one horizontal line that brightens towards its centre
		for (int y = 0; y < 16; y++) {

			// The grey level rises from 15 at y 0 to 255 at y 15, in steps of 16.
			final int c = (y << 4) + 15;
			g.setColor(c, c, c);
			// The half-width falls from 88 at y 0 to 6 at y 15 (15*88>>4 is 82), and each line
			// spans 2w pixels centred on x 88.
			final int w = 88 - ((y * 88) >> 4);
			g.drawLine(88 - w, baseY, 88 + w - 1, baseY);
		}
	}
}
