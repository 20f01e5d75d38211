/*
 * Runs a MIDP game on a full-screen canvas. The constructor shows the canvas and starts a thread
 * whose loop calls repaint and serviceRepaints, so each frame's logic and drawing happens inside
 * paint, which picks a handler from the static state value. Game data lives in static fields
 * shared by the game thread and the system's paint, hide and show callbacks. Resources come from
 * pack files: readFiles(path, load) must open a pack before readFile(index, ...) can read it,
 * either from a fully loaded copy or by streaming forward. Sounds are kept as byte streams and
 * turned into prefetched Players for each menu, game or level phase; platform 7 skips all of this.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordEnumeration;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.DirectGraphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.media.Controllable;

/**
 * Being a FullCanvas, it covers the whole 176x208 area that paint clips to; the Runnable side is
 * the game thread started by the constructor.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    // Seed of the linear congruential generator used by nextRandom().
    public static int randomState = (int) System.currentTimeMillis();
    public static String version_value = "x.x.x";
    public static String versionProperty = "MIDlet-Version";
    /**
     * Name of the RMS record store; a write deletes and recreates it, so it only ever holds one
     * settings record.
     */
    public static String gameCode = "MI3";
    public static int menuSelection;
    public static int menuItemCount;
    public static int menuScroll;
	// ---------------------------------------------------------------------
	// Audio
	// ---------------------------------------------------------------------
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    /**
     * Selects the handler that paint runs each frame; run stops looping when it becomes 0, and
     * hideNotify moves 16 to 17.
     */
    /**
     * Current screen id; the screen methods branch on it, and handleAction, ensureSprites and the
     * loading steps reassign it.
     */
    /**
     * Current screen code; every transition in this class works by assigning it, often with
     * frameCounter reset to 0.
     */
    public static int state;
    public static int stateTimer;
    /**
     * hideNotify stores the state that was interrupted here before it switches state 16 to 17.
     */
    /**
     * Set to 16 when action 32 moves from state 16 to 17; updateFlags tests that pair.
     */
    public static int previousState;
    public static String[] texts;
    public static int language = 0;
    public static int menuCursor;
    public static int menuFirst;
    public static int menuLast;
    /**
     * Set by requestRedraw and cleared by refreshScreen, which then makes this canvas the current
     * displayable again before it repaints.
     */
    public static boolean dirty = false;
    /**
     * Set by hideNotify and cleared by showNotify; while it is true, run and runTimedLoop spin
     * without ticking, and paint returns after updating the key edges.
     */
    public static boolean paused = false;
    // True while paint() runs; a re-entrant paint is dropped.
    /**
     * Volatile, so a write from one thread is seen by others without locking.
     */
    public static volatile boolean painting = false;
    public static Sprite fontSprite;
    public static Sprite smallFontSprite;
    public static Sprite interfaceSprite;
    public static Sprite backgroundSprite;
    public static Sprite[] characterSprites = new Sprite[4];
    public static Sprite[] objectSprites = new Sprite[4];
    public static Sprite[] levelSprites;
    public static Sprite cursorSprite;
    public static Sprite effectSprite;
    public static Sprite logoSprite;
    public static Actor playerObject;
    public static Actor targetObject;
    public static Actor cameraObject;
    public static int loadStep;
    public static int loadTotal;
    public static int phase;
    public static int dialogTimer;
    /**
     * Scales the frame period in run: speedFactor * 1000 / 12 ms, so 1 gives 83 ms and 2 gives 166
     * ms.
     */
    public static int speedFactor;
    public static boolean musicOn2;
    public static boolean altTextB;
    /**
     * Nonzero asks for a repaint of parts that change, such as the page dots or the title; the
     * screens clear it once they have redrawn.
     */
    /**
     * Nonzero asks for a full repaint; the code sets it to -1 to request one and to 0 once it has
     * drawn.
     */
    /**
     * Repaint request: -1 forces a full redraw, 0 means nothing pending, and updateTimedTransition
     * tests bits 1 and 2 separately.
     */
    public static int dirty2;
    /**
     * Menu entry rows whose bit 16 (disabled) and bit 17 (hidden) flags updateFlags switches on
     * and off.
     */
    public static int[][] flagGrid;
    /**
     * Number of entries in the pack offset table; segment i spans idx[i] to idx[i + 1], so valid
     * segments are 0 to nSeg - 2.
     */
    public static int nSeg;
    /**
     * In streaming mode, the index of the segment the open stream is positioned at; segments
     * before it can no longer be read.
     */
    public static int streamPos;
    /**
     * Only differences of these offsets are used, as segment lengths and skip distances, so the
     * data is assumed to start right after the table at idx[0].
     */
    public static int[] idx;
    /**
     * Non-null only when a pack was loaded whole; readFile then serves and caches segments here
     * instead of reading the stream.
     */
    public static byte[][] levelData;
    public static byte[][] levelMapA;
    public static byte[][] mapCollisions;
    public static byte[][] mapObjects;
    public static byte[][] mapTriggers;
    public static byte[][] mapPalettes;
    public static byte[][] mapExtras;
    /**
     * Stays open only in streaming mode; a whole load closes it and sets it to null.
     */
    public static InputStream is;
    public static boolean firstRun;
    public static int elapsedTime;
    public static int timeLimit;
	/**
	 * Indexed by sound id. In playSound a new sound wins only if its value is strictly lower than
	 * that of the sound now playing, and slots with a negative value are never chosen for release.
	 */
    public static final int[] soundPriorities;
    /**
     * Source bytes for each of the 36 sound numbers; prefetchSound rewinds one of these to build a
     * player.
     */
    public static ByteArrayInputStream[] streams;
    /**
     * A slot holds a player from prefetchSound until releaseSound.
     */
	/**
	 * One slot per sound id on most platforms; on platform 7 only slot 0 is ever used, and it is
	 * recreated for each sound.
	 */
    public static Player[] players;
    public static int currentSoundIndex;
    /**
     * Compared with fixed values in tickFrame and the sound code; 7 turns every sound method into
     * a no-op.
     */
	/**
	 * Code from 0 to 9 set by detectPlatform: 0 when the platform property is absent, 9 when no
	 * prefix matches.
	 */
    public static int platform;
    /**
     * When false, releaseAllSounds covers only slots 0 to 22, and the group prefetch methods use
     * their shorter lists.
     */
    public static boolean wavSupported;
    public static int frameCount;
    /**
     * Valid only during paint; it is set from paint's argument and cleared before paint returns.
     */
	// ---------------------------------------------------------------------
	// Display / canvas
	// ---------------------------------------------------------------------
    /**
     * Target of all per-frame drawing; methods reset its clip to the 176x208 screen before drawing
     * because drawWire leaves it narrowed.
     */
    public static Graphics screenGraphics;
    public static int selectedItem;
    public static int lastParticle;
    public static int currentMenu;
    /**
     * Index of the highlighted item in currentLevelData, kept within 1..length-3 by updateInput.
     */
    public static int buttonHeld;
    /**
     * hideNotify tests bits 16 and 17 of flags[1] (mask 0x30000) to choose cooldownAction.
     */
    /**
     * Active menu: index 0 is the title, 1..length-3 are the items, and length-2 and length-1 are
     * the actions of the bottom-right and bottom-left soft labels. In each entry the low 16 bits
     * are the id, bit 16 marks it disabled and bit 17 hidden; the id 49 means there is no entry.
     */
    public static int[] currentLevelData;
    public static int score;
    public static int bestScore;
    public static int lives;
    public static int bonus;
    public static int[] counters;
    public static int playerX;
    public static int playerY;
    public static int playerVX;
    public static int playerVY;
    public static int playerDir;
    public static int chapter;
    public static int episode;
    public static int levelTimer;
    public static int cursorOption;
    /**
     * Derived on load as levelOrder[cursorOption]; it selects the world table, the player setup,
     * the map sprite, the sound set and the value getPlayerSpriteId returns.
     */
    public static int difficulty2;
    /**
     * The target camera offset in 24.8 fixed point; updateScroll clamps it to the range from the
     * map limit up to 0.
     */
    public static int cameraX;
    public static int cameraY;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int scrollX;
    public static int scrollY;
    public static int mapWidth;
    public static int mapHeight;
    public static int tileColumns;
    public static int tileRows;
    public static int tileCount;
    public static int hudX;
    public static int hudY;
    public static int hudFlash;
    /**
     * Maps a page index 0..9 to the value copied into selectedLevel.
     */
    public static int[] levelOrder;
    public static int[] colorTable;
    public static boolean textVisible;
    public static int textX;
    public static int textY;
    public static int textWidth;
    public static int textHeight;
    public static String currentText;
    public static String[] textLines;
    public static boolean textScrolling;
    private static String pendingMessage;
    private static long startTime;
    private static long pauseTime;
    public static Sprite puzzleSprite;
    public static Sprite gameSprite;
    public static Sprite nameSprite;
    public static Sprite arrowSprite;
    public static Sprite frameSprite;
    public static Sprite[] extraSprites;
    public static int[] enemyX;
    public static int[] enemyY;
    public static int[] enemyState;
    public static boolean[] enemyActive;
    public static int enemyCount;
    public static int enemyTimer;
    /**
     * Spawn point in units shifted left by 8; -1 in both fields means no spawn is set, so the
     * map's own player entry is used.
     */
    public static int spawnX;
    public static int spawnY;
    /**
     * Order in which drawPuzzleBoard paints the four cells; each entry is used as a cell index.
     */
    public static final int[] directionOrder;
    public static boolean isMoving;
    public static boolean isJumping;
    public static boolean isFalling;
    public static int jumpHeight;
    public static int fallSpeed;
    /**
     * Indexed by levelIndex, then by cell; initPuzzle builds the cell targets from these values.
     */
    public static final int[][] directionSpeeds;
    public static Sprite shadowSprite;
    public static int pathStep;
    public static int pathLength;
    /**
     * Ids of sprites released since the last reset, so they are not created again when the level
     * is reparsed.
     */
    public static int[] pathX;
    /**
     * Copy of pathX taken at the last save, with pathLength entries; registerSprite skips any
     * sprite whose id is listed here.
     */
    public static int[] pathY;
    /**
     * Two rows per level: row 2*levelIndex holds the 16 piece types and row 2*levelIndex+1 their
     * starting rotations.
     */
    public static final int[][] puzzleGrids;
    public static int[] gridValues;
    public static int[] gridTargets;
    public static int[][] gridCells;
    public static int[] gridSolution;
    public static int gridCursor;
    public static int gridWidth;
    public static int gridHeight;
    public static byte entryLength;
    public static String playerName;
    public static String[] nameCharacters;
    public static char currentChar;
    public static int nameCursor;
    public static int charIndex;
    public static int charTimer;
    public static boolean[] optionsEnabled;
    public static int optionCursor;
    public static int optionCount;
    public static boolean confirmYes;
    public static boolean confirmShown;
    public static int spawnTimer;
    public static int spawnCount;
    /**
     * Repaint bits read by drawOverlay: 1 is the message box, 0x10000 the HUD strip, 0x20000 the
     * health gauge, 0x100000 the counters and 0x200000 the stats[23] bar.
     */
    public static int dirtyFlags;
    public static int spawnDelay;
    public static int waveIndex;
    public static int waveTimer;
    public static int selectedLevel;
    public static int levelCount;
    public static int unlockedLevels;
    public static Actor[] enemies;
    public static int enemyTotal;
    public static Actor[] bullets;
    public static int bulletTotal;
    public static Actor[] items;
    public static int itemTotal;
    public static Actor[] platforms;
    public static int platformTotal;
    public static Actor[] doors;
    public static int doorTotal;
    public static Actor[] switches;
    public static int switchTotal;
    public static Actor[] traps;
    public static int trapTotal;
    /**
     * Has 48 slots and may hold nulls, which updateScroll skips.
     */
    /**
     * Sprites of kind 0, written as a ring of 48 slots; actorCountB keeps rising, so values past
     * 48 mean older slots were overwritten.
     */
    public static Actor[] actorsB;
    public static int effectTotal;
    public static Actor[] decorations;
    public static int decorationTotal;
    public static Actor[] foregroundObjects;
    /**
     * Sprites of kind -1, at most 48; registerSprite drops any beyond that.
     */
    public static Actor[] actorsA;
    public static int objectTotal;
    public static boolean levelLoaded;
    public static byte[] levelBuffer;
    public static byte[][] levelWalls;
    public static int tileWidth;
    public static int tileHeight;
    public static int tileSetCount;
    public static short[] tileMap;
    public static byte[] tileFlags;
    public static short[][] tileLayers;
    public static int lastTile;
    public static int[][] collisionBoxes;
    public static int triggerCount;
    public static int activeTrigger;
    public static int triggerTimer;
    public static int activeDoor;
    public static int activeSwitch;
    public static boolean levelComplete;
    public static int collectedCount;
    public static boolean scoreChanged;
    public static int scoreX;
    public static int scoreY;
    public static int pathPointCount;
    public static int pathIndex;
    public static byte[] saveData;
    public static byte[] saveBackup;
    public static boolean saveExists;
    public static boolean saveChanged;
    public static int introStep;
    public static int introTimer;
    public static int introX;
    public static int introY;
    public static int storyPage;
    public static int storyLine;
    public static int storyTimer;
    public static int storyScroll;
    public static int creditsY;
    public static int creditsTimer;
    public static int bonusTimer;
    public static int bonusScore;
    public static Actor[] storyObjects;
    public static int[] storyLineOffsets;
    public static int barValue;
    public static int barTarget;
    public static boolean barVisible;
    public static int transitionStep;
    public static int transitionType;
    /**
     * The shake magnitude in half-pixel units; updateScroll reduces it by 2 each frame.
     */
    public static int shakeX;
    public static int shakeY;
    public static int shakeTimer;
    public static int flashTimer;
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public static int viewX;
    public static int viewY;
    public static int viewHeight;
    public static int viewWidth;
    private static int clipLeft;
    private static int clipTop;
    private static int clipRight;
    private static int clipBottom;
    private static int savedClipX;
    private static int savedClipY;
    private static int savedClipW;
    private static int savedClipH;
    public static int fadeLevel;
    public static int fadeSpeed;
    /**
     * A value of -1 means no message box; otherwise the sign selects the text group in
     * drawOverlay.
     */
    public static int messageId;
    public static int messageTime;
    public static boolean keysEnabled;
    public static int keyRepeat;
    public static int keyPressedMask;
    /**
     * Key bits for this frame; each method tests them against its own masks, so one action can
     * answer to several bits.
     */
    /**
     * Bit set of pressed keys read by every handler; each tests its own masks, such as 0x8000 for
     * leaving a screen.
     */
    /**
     * Key bit mask for this frame; each test below accepts any of the bits in its constant.
     */
    public static int keyState;
    /**
     * Bits of the keys currently held; paint turns its changes into keysCur and keysOld.
     */
    public static int buttonState;
    /**
     * Key bits that paint clears from buttons after the frame, so they read as released in the
     * next frame.
     */
    /**
     * Collects releases of keys not yet present in keyPressedMask, so a very short tap is not
     * lost.
     */
    public static int keysPendingRelease;
    /**
     * run lowers this by one each frame until it reaches 0.
     */
    /**
     * While this is positive, keyPressed and keyRepeated are ignored.
     */
    public static int delayTicks;
    public static byte[][] packedTiles;
    public static short[][] packedShorts;

    static {
        // Defaults for the shared fields; they run once when the class loads, before the
        // constructor starts the game thread.
        int[] keyMasks = {262144, 524288, 2, 8, 128, 512, 524288};
        phase = 0;
        dialogTimer = 0;
        speedFactor = 1;
        musicOn2 = true;
        altTextB = true;
        dirty2 = -1;
        flagGrid = new int[][]{{49, 1, 2, 4, 10, 49, 43}, {4, 5, 7, 6, 9, 25, 42, 43}, {5, 11, 13, 15, 17, 42, 43},
                {49, 30, 5, 7, 31, 32, 10, 42, 43}, {36, 37, 38, 42, 43}, {33, 34, 35, 42, 43}, {39, 40, 41, 49, 43},
                {49, 30, 11, 13, 32, 10, 42, 43}, {25, 26, 27, 28, 42, 43}};
        levelMapA = new byte[10][];
        mapCollisions = new byte[10][];
        mapObjects = new byte[10][];
        mapTriggers = new byte[10][];
        mapPalettes = new byte[10][];
        mapExtras = new byte[10][];
        firstRun = true;
        elapsedTime = 0;
        timeLimit = 60;
        soundPriorities = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 4, 3, 3, 3, 2, 2, 3, 2, 6, 2, 5, 2, 3, 2, 2, 2, 2, 3, 1, 2,
                3, 2, 2, 2, 0, 3, 3, 3, 3};
        streams = new ByteArrayInputStream[36];
        players = new Player[36];
        currentSoundIndex = 0;
        String[] mimeTypes = {"audio/x-tone-seq", "audio/x-wav", "audio/midi"};
        platform = 0;
        wavSupported = false;
        selectedItem = -1;
        stateStack = new int[8];
        levelStack = new int[8];
        selectionStack = new int[8];
        lastParticle = -1;
        lives = 1;
        bestScores = new int[11];
        bestRanks = new byte[11];
        levelOrder = new int[]{3, 3, 1, 2, 2, 1, 0, 0, 0, 0};
        int[] textCounts = {13, 13, 2, 2, 2, 15, 13, 13, 13, 1, 4, 8, 13, 2, 13, 2, 2, 13, 2, 13, 2};
        colorTable = new int[]{0, 4918017, 4921344, 4459774, 4459774, 4459774, 4460031, 3585, 266239, 266254, 263935, 262655,
                262911, 262918, 267519, 267774, 6419, 0, 269054, 267795, 268037, 267016, 0, 269576, 266760, 0, 5317634,
                5580804, 5319426, 6631171, 6631427, 6367748, 5319952, 5320194, 5583619};
        textVisible = false;
        chapter = 1;
        episode = 1;
        cursorOption = 0;
        // Taken from levelTypes at the start index, so with levelIndex 0 it begins as 3; the two
        // must change together.
        difficulty2 = levelOrder[cursorOption];
        textX = 0;
        textY = 0;
        textWidth = 0;
        textHeight = 0;
        currentText = null;
        textLines = null;
        directionOrder = new int[]{0, 1, 3, 2};
        bounds = new int[4];
        directionSpeeds = new int[][]{{2, 2, 2, 2}, {1, 1, 1, 1}, {0, 0, 0, 0}};
        // Ten rows of sixteen values each; every odd-indexed row is all zeros.
        puzzleGrids = new int[][]{{0, 1, 1, 1, 0, 1, 0, 0, 1, 1, 0, 1, 1, 0, 0, 1},
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 1, 0, 2, 1, 0, 4, 2, 0, 2, 2, 1, 1, 2, 0, 3},
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 1, 2, 1, 1, 0, 4, 0, 1, 1, 4, 1, 1, 0, 0, 1},
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 2, 2, 4, 2, 0, 2, 4, 1, 1, 1, 0, 1, 1, 0, 1},
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {4, 0, 0, 4, 1, 1, 1, 0, 1, 2, 1, 2, 4, 0, 1, 0},
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
        spawnCount = 0;
        dirtyFlags = -1;
        spawnDelay = 0;
        waveIndex = 0;
        waveTimer = 0;
        selectedLevel = -1;
        unlockedLevels = 0;
        levelWalls = new byte[4][];
        lastTile = -1;
        activeTrigger = -1;
        activeDoor = -1;
        activeSwitch = -1;
        levelComplete = false;
        collectedCount = 0;
        boundsArray = new int[12];
        // Fixed capacity of 232 points; X and Y arrays pair by index, so pathPointCount must not
        // exceed 232.
        pathX = new int[232];
        pathY = new int[232];
        pathIndex = 0;
        saveData = null;
        shakeX = 0;
        shakeY = 0;
        shakeTimer = 0;
        flashTimer = 0;
        messageId = 0;
        messageTime = 0;
        keysEnabled = true;
        keyRepeat = 0;
        packedTiles = new byte[5][];
        packedShorts = new short[5][];
    }

    /**
     * The canvas is shown before the thread runs initialize. Until then state is still 0, so paint
     * draws nothing, and initialize must set state to a nonzero value or run's loop ends at once.
     */
    public GameCanvas() {
        Display.getDisplay(GloftMI3.instance).setCurrent(this);
        new Thread(this).start();
    }

    /**
     * Re-setting the current displayable only when dirty is set avoids a setCurrent call on every
     * frame.
     */
    public final void refreshScreen() {
        if (dirty) {
            dirty = false;
            Display.getDisplay(GloftMI3.instance).setCurrent(this);
        }
        repaint();
    }

    public static void requestRedraw() {
        dirty = true;
    }

    /**
     * Stops sound first, then sets the current displayable to null.
     */
    public static void stopGame() {
        stopAllPlayers();
        Display.getDisplay(GloftMI3.instance).setCurrent(null);
    }

    /**
     * Cases differ by state. In state 16 with no dialog open, it saves, remembers 16 in nextState
     * and switches to 17 through loadScene(3, 1). In states 6 and 17 it sets cooldownAction to 2
     * for play modes 4 and 5 or when flags[1] has bit 16 or 17 set, and to 1 otherwise. States 23
     * to 25 reset the player position. It always stops sound and clears playingSound and
     * spawnStage first.
     */
    public final void hideNotify() {
        sleep(10);
        paused = true;
        stopAllPlayers();
        dirty2 = -1;
        dirtyFlags = -1;
        setDelay(1);
        switch (state) {
            case 16:
                if (phase != 0) break;
                pushState();
                previousState = state;
                state = 17;
                openMenu(3, 1);
                break;
            case 6:
            case 17:
                if (currentMenu == 5 || currentMenu == 4) {
                    buttonHeld = 2;
                    break;
                }
                if ((currentLevelData[1] & 0x30000) != 0) {
                    buttonHeld = 2;
                    break;
                }
                buttonHeld = 1;
                break;
            case 23:
            case 24:
            case 25:
                resetLevel2();
                break;
        }
    }

    /**
     * Only lifts the pause; sound stopped by hideNotify is not restarted here.
     */
    public final void showNotify() {
        paused = false;
    }

    /**
     * count starts at -1, so the loop ticks frames + 1 times (frames 3 gives 4 ticks). Paused
     * iterations yield without counting. Each wait lasts until periodMs has passed since the
     * previous wait ended, so tick time counts toward the period; a clock that jumps backwards
     * ends the wait early.
     */
    private void runTimedLoop(int frames, int periodMs) {
        long last = System.currentTimeMillis();
        long count = -1L;
        while (count < frames) {
            Thread.yield();
            if (paused) continue;
            tickFrame();
            count += 1L;
            long now;
            do {
                Thread.yield();
            } while ((now = System.currentTimeMillis() - last) < periodMs && now >= 0L);
            last = System.currentTimeMillis();
        }
    }

    /**
     * Each frame is timed from just before tickFrame, so the frame's own work counts toward the
     * period. Two-millisecond sleeps repeat until it is reached, and a negative elapsed time from
     * a clock change ends the wait. When state becomes 0, save data is synced before the MIDlet is
     * destroyed.
     */
    public final void run() {
        Thread.yield();
        runGameLoop();
        frameCount = 0;
        // Main loop: one frame per tick until state 0 requests exit.
        while (state != 0) {
            Thread.yield();
            if (paused) continue;
            if (delayTicks > 0) --delayTicks;
            long tick = System.currentTimeMillis();
            tickFrame();
            long elapsed;
            do {
                sleep(2);
            } while ((elapsed = System.currentTimeMillis() - tick) >= 0L && elapsed < speedFactor * 1000 / 12);
        }
        syncRecordStore(true);
        GloftMI3.instance.destroyApp(true);
    }

    /** One frame: request repaint and service it, with a short sleep on some platforms. */
    private void tickFrame() {
        repaint();
        serviceRepaints();
        // Platforms 2 to 6 get an extra 10 ms sleep after each frame; because it falls inside the
        // measured frame, it only lengthens frames that were already longer than the period.
        if (platform == 5 || platform == 3 || platform == 4 || platform == 6 || platform == 2) {
            sleep(10);
        }
    }

    /**
     * The painting flag is volatile, so a paint call that overlaps a running one returns at once
     * instead of running the state logic twice.
     */
    public final void paint(Graphics g) {
        if (painting) return;
        painting = true;
        // Keys newly pressed since the previous paint.
        keyState = ~keyPressedMask & buttonState;
        // Worked example: keysOld 0110 and buttons 0011 give keysCur 0001, so only the newly
        // pressed bit is reported. Both are updated even while paused, so a key held through a
        // pause is not reported again.
        keyPressedMask = buttonState;
        if (paused) {
            painting = false;
            return;
        }
        screenGraphics = g;

        // Resetting the clip to the full 176x208 screen each frame discards any clip a handler
        // left from the previous frame.
        g.setClip(0, 0, 176, 208);
        g.clipRect(0, 0, 176, 208);

        System.currentTimeMillis();
        // States with no case here, such as 0, 3, 5 and 8, draw nothing and run no logic for the
        // frame.
        switch (state) {
            case 1: {
                drawIntroFrame();
                break;
            }
            case 2: {
                drawBackdrop();
                break;
            }
            case 4: {
                drawLoadingScreen2();
                break;
            }
            case 7: {
                drawScoreTable();
                break;
            }
            case 9: {
                updateHelpPage();
                break;
            }
            case 10: {
                scrollCredits();
                break;
            }
            case 6: {
                drawLoadingScreen();
                break;
            }
            case 33: {
                updateOptions();
                break;
            }
            case 36: {
                stepTransition();
                break;
            }
            case 37: {
                animateBar();
                break;
            }
            case 38: {
                finishLevel();
                break;
            }
            case 12: {
                updateMenuLevel();
                break;
            }
            case 15: {
                updateLoadingBar();
                break;
            }
            case 16: {
                updateMainScreen();
                break;
            }
            case 17: {
                drawStage();
                break;
            }
            case 19: {
                drawResultScreen();
                break;
            }
            case 20: {
                updateTimedTransition();
                break;
            }
            case 21: {
                drawMessageScreen();
                break;
            }
            case 23: {
                updatePuzzle();
                break;
            }
            case 24: {
                updateGame();
                break;
            }
            case 25: {
                updateNameEntry();
                break;
            }
            case 26:
            case 27:
            case 28: {
                drawTransition();
                break;
            }
            case 29: {
                updateStoryText();
                break;
            }
            case 30:
            case 31:
            case 32: {
                drawMenuScreen();
                break;
            }
        }
        // Keys a handler marked as consumed are dropped from buttons here, after all of the
        // frame's logic has seen them.
        if (keysPendingRelease != 0) buttonState &= ~keysPendingRelease;
        keysPendingRelease = 0;
        // Clearing the reference leaves drawing code no Graphics to use outside paint.
        screenGraphics = null;
        painting = false;
    }

    /**
     * The multiplication wraps modulo 2^32 through int overflow. Only the upper 16 bits are
     * returned, because the low bits of such a generator repeat with short periods, so the result
     * is in 0 to 65535. Worked example: from state 0 the new state is 1013904223, and shifting by
     * 16 gives 15470.
     */
    public static int nextRandom() {
        randomState = randomState * 1664525 + 1013904223;
        return (randomState >>> 16) & 0xFFFF;
    }

    /**
     * Integer.MIN_VALUE comes back unchanged because its negation overflows.
     */
    public static int abs(int v) {
        return v > 0 ? v : -v;
    }

    /**
     * Swallows InterruptedException, so callers never deal with interruption.
     */
    private static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        }
        catch (Exception e) {}
    }

    /** Opens a pack file: a 16-bit segment count followed by 32-bit offsets, then the data. */
    private static void loadResourceFile(String path, boolean load) {
        // Any previously opened pack is closed and forgotten first, so only one pack is ever
        // active.
        releaseResourceStream();
        try {
            is = "".getClass().getResourceAsStream(path);
            // The count is little-endian: bytes 05 00 give 5.
            nSeg = (is.read() & 0xFF);
            nSeg += (is.read() & 0xFF) << 8;
            idx = new int[nSeg];
            for (int i = 0; i < nSeg; ++i) {
                // Offsets are 32-bit little-endian; bytes 10 02 00 00 give 0x210, which is 528.
                idx[i] = (is.read() & 0xFF);
                idx[i] += (is.read() & 0xFF) << 8;
                idx[i] += (is.read() & 0xFF) << 16;
                idx[i] += (is.read() & 0xFF) << 24;
            }
            // The whole load reads the segments back to back without skipping, so their data must
            // follow the table in order. The last table entry only marks the end, so nSeg - 1
            // segments are loaded, and zero-length ones stay null. A read error stops the load
            // silently and keeps whatever was filled.
            if (load) {
                levelData = new byte[nSeg][];
                for (int i = 0; i < nSeg - 1; ++i) {
                    int n = idx[i + 1] - idx[i];
                    if (n > 0) {
                        levelData[i] = new byte[n];
                        for (int j = 0; j < n; ++j) {
                            levelData[i][j] = (byte)is.read();
                        }
                    }
                }
                is.close();
                is = null;
                System.gc();
            } else {
                // In streaming mode the stream stays open, positioned at the start of segment 0.
                streamPos = 0;
            }
        }
        catch (Exception e) {
        }
        System.gc();
    }

    /**
     * After this call nSeg is 0, so readFile returns null until a pack is opened again.
     */
    private static void releaseResourceStream() {
        if (is != null) {
            try {
                is.close();
                is = null;
            }
            catch (Exception e) {}
        }
        idx = null;
        levelData = null;
        nSeg = 0;
        System.gc();
    }

    /**
     * Frees one cached segment in whole-pack mode; a later read of that index then gets null.
     */
    private static void releaseResourceEntry(int index) {
        if (index >= 0 && index < nSeg - 1 && levelData != null) {
            levelData[index] = null;
            System.gc();
        }
    }

    /**
     * Returns null for an out-of-range index, an empty segment, a segment the stream has already
     * passed, or a read failure.
     */
    private static byte[] readResourceEntry(int index, boolean decompress) {
        byte[] bytes = null;
        if (index >= 0 && index < nSeg - 1) {
            int n = idx[index + 1] - idx[index];
            if (n == 0) {
                return null;
            }
            if (levelData == null) {
                // Streaming path: segments can only be read forward from the open stream.
                try {
                    if (index < streamPos) {
                        return null;
                    }
                    // Worked example: with streamPos 2, idx[2] 100 and idx[5] 340, it skips 240
                    // bytes, reads segment 5 and leaves streamPos at 6.
                    int toSkip = idx[index] - idx[streamPos];
                    long skipped;
                    while (toSkip > 0 && (skipped = is.skip(toSkip)) > 0) {
                        toSkip -= skipped;
                    }
                    bytes = new byte[n];
                    for (int i = 0; i < n; ++i) {
                        bytes[i] = (byte)is.read();
                    }
                    streamPos = index + 1;
                }
                catch (Exception e) {
                }
                System.gc();
            } else {
                bytes = levelData[index];
            }
            // In whole-pack mode the decompressed bytes replace the cached ones, so later calls
            // for the same index receive the decompressed data.
            if (decompress) {
                bytes = Sprite.decompress(bytes);
                if (levelData != null) {
                    levelData[index] = bytes;
                    System.gc();
                }
            }
            return bytes;
        }
        return null;
    }

    /**
     * Sounds are built from a pack that is loaded whole; the pack is released right afterwards, so
     * only the sound streams that loadSounds keeps stay in memory.
     */
    private static void startup() {
        loadResourceFile("/s", true);
        loadSounds();
        releaseResourceStream();
    }

    /** Maps a sound to the one used on platforms without the full sound set; -1 means none. */
    private static int substituteSound(int sound) {
        // Platform 7 keeps every sound as it is. Elsewhere, 26 and 28 both become 27, and 11, 29
        // and 32 become -1. Sounds 37 and 38 lie beyond the 36 slots and map to 30 and 34.
        if (platform == 7) {
            return sound;
        }
        switch (sound) {
            case 11:
                return -1;
            case 18:
                return 34;
            case 23:
                return 30;
            case 26:
                return 27;
            case 28:
                return 27;
            case 29:
                return -1;
            case 32:
                return -1;
            case 35:
                return 31;
            case 37:
                return 30;
            case 38:
                return 34;
            default:
                return sound;
        }
    }

    /**
     * The short list is 11, 12 and 18. The full list skips 11 on platform 1, takes 25 when
     * levelType is 2 and 33 otherwise, and adds 31, 18 and 23 on platforms 3 and 4.
     */
    private static void loadSoundsForScene() {
        if (platform == 7) {
            return;
        }
        if (!wavSupported) {
            prefetchSound(11);
            prefetchSound(12);
            prefetchSound(18);
            return;
        }
        if (platform != 1) {
            prefetchSound(11);
        }
        prefetchSound(27);
        prefetchSound(12);
        prefetchSound(difficulty2 == 2 ? 25 : 33);
        prefetchSound(34);
        prefetchSound(30);
        if (platform == 4 || platform == 3) {
            prefetchSound(31);
            prefetchSound(18);
            prefetchSound(23);
        }
    }

    /**
     * Mirrors prefetchGameSounds, but releases both 25 and 33, so whichever one levelType chose is
     * freed. It also always releases 31, which is prefetched only on platforms 3 and 4.
     */
    private static void queueSoundsForScene() {
        if (platform == 7) {
            return;
        }
        if (!wavSupported) {
            releaseSound(11);
            releaseSound(12);
            releaseSound(18);
            return;
        }
        if (platform != 1) {
            releaseSound(11);
        }
        releaseSound(27);
        releaseSound(12);
        releaseSound(33);
        releaseSound(25);
        releaseSound(34);
        releaseSound(31);
        releaseSound(30);
        if (platform == 4 || platform == 3) {
            releaseSound(18);
            releaseSound(23);
        }
    }

    /**
     * The full set differs from the short one only by sound 24.
     */
    private static void prefetchMenuSounds() {
        if (platform == 7) {
            return;
        }
        if (!wavSupported) {
            prefetchSound(12);
            prefetchSound(16);
            prefetchSound(20);
            prefetchSound(22);
            return;
        }
        prefetchSound(12);
        prefetchSound(16);
        prefetchSound(20);
        prefetchSound(22);
        prefetchSound(24);
    }

    private static void queueMenuSounds() {
        if (platform == 7) {
            return;
        }
        if (!wavSupported) {
            releaseSound(12);
            releaseSound(16);
            releaseSound(20);
            releaseSound(22);
            return;
        }
        releaseSound(12);
        releaseSound(16);
        releaseSound(20);
        releaseSound(22);
        releaseSound(24);
    }

    /**
     * Covers the sounds prefetched by prefetchLevelSounds (13 to 15), prefetchBonusSounds (17, 21)
     * and prefetchResultSound (19).
     */
    private static void loadGameSounds() {
        if (platform == 7) {
            return;
        }
        releaseSound(13);
        releaseSound(14);
        releaseSound(15);
        releaseSound(17);
        releaseSound(19);
        releaseSound(21);
    }

    private static void prefetchBonusSounds() {
        if (platform == 7) {
            return;
        }
        prefetchSound(21);
        prefetchSound(17);
    }

    private static void prefetchLevelSounds() {
        if (platform == 7) {
            return;
        }
        prefetchSound(13);
        prefetchSound(14);
        prefetchSound(15);
    }

    private static void prefetchResultSound() {
        if (platform == 7) {
            return;
        }
        prefetchSound(19);
    }

    /**
     * With the short sound set, only slots 0 to 22 are released, which are the MIDI slots under
     * prefetchSound's type rule.
     */
    private static void releaseAllSounds() {
        if (platform == 7) {
            return;
        }
        if (!wavSupported) {
            for (int i = 0; i < 23; i++) {
                releaseSound(i);
            }
        } else {
            for (int i = 0; i < 36; i++) {
                releaseSound(i);
            }
        }
    }

    /** Creates, realizes and prefetches the player of one sound; sounds from 23 on are WAV, the rest MIDI. */
    private static void prefetchSound(int sound) {
        if (platform == 7) {
            return;
        }
        try {
            // Rewinding lets a player be rebuilt from the same bytes after an earlier player read
            // them; a missing stream throws, and the exception is logged and swallowed.
            releaseSound(sound);
            streams[sound].reset();
            players[sound] = Manager.createPlayer(streams[sound], sound >= 23 ? "audio/x-wav" : "audio/midi");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A separate try means a failure to realize or prefetch is logged on its own; realize
        // comes before prefetch, following the MMAPI player states.
        try {
            players[sound].realize();
            players[sound].prefetch();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The range is half-open: from is prefetched and to is not.
     */
    private static void prefetchSounds(int from, int to) {
        if (platform == 7) {
            return;
        }
        for (int i = from; i < to; i++) {
            prefetchSound(i);
        }
    }

    /**
     * Slots 23 to 35 are the sounds that prefetchSound creates as WAV.
     */
    private static void loadSoundTail() {
        if (platform == 7) {
            return;
        }
        prefetchSounds(23, 36);
    }

    private static void loadAllSounds() {
        if (platform == 7) {
            return;
        }
        for (int i = 23; i < 36; i++) {
            releaseSound(i);
        }
    }

/*
 * Drives a full-screen canvas from start-up to the first menu. It loads packed resource files into
 * sprites, string tables and level byte arrays, shows the intro, splash and loading screens, and
 * then runs a timed menu loop. Static helpers manage one media Player per sound entry. All state
 * sits in static fields shared by the loaders, the draw routines and the menu stack, so
 * loadStartAssets must run before anything that draws text or plays sound. Each resource file is
 * opened with loadResourceFile, read entry by entry, and closed with releaseResourceStream before
 * the next one is opened.
 */
	// ---------------------------------------------------------------------
	// Identity & build metadata
	// ---------------------------------------------------------------------
	public static String version    = "x.x.x";
	/**
	 * Name of the application property that loadLevelAssets reads into version.
	 */
	public static String verKey     = "MIDlet-Version";

	// ---------------------------------------------------------------------
	// Game state / counters
	// ---------------------------------------------------------------------
	public static int gameMode;
	public static int gameSubMode;
	public static boolean gameRunning;
	public static int nextState;
	public static String[] loadingTexts;
    /**
     * Frames spent on the current screen; screens draw their static parts when it reaches 1, so
     * setting it to 0 forces a full redraw on the next call.
     */
    /**
     * Per-screen frame count; several screens do their one-time setup only when it reaches 1, so
     * resetting it to 0 makes the next frame rebuild.
     */
    /**
     * Frames since the current screen started; handlers increment it first, so the value 1 marks
     * their one-time setup frame.
     */
	public static int frameCounter = 0;
	public static int keyCode;

	// ---------------------------------------------------------------------
	// Sprites / resources
	// ---------------------------------------------------------------------
	public static Sprite introSprite;
	public static Sprite textRenderer;
	public static Sprite dialog;
    /**
     * Source sprites that the loading steps copy into background, frameSprite and infoPanel.
     */
	public static Sprite[] startupSprites = new Sprite[4];
    /**
     * Indexed by difficulty2, which the switches here only take as 0 to 3.
     */
	public static Sprite[] mapTable = new Sprite[4];
	public static Sprite[] gameSprites;
	public static Sprite background;
	public static Sprite infoPanel;
	public static Actor bundle;
	public static int scoreValue;
	public static int repeatSoundCounter;
	public static int volumeLevel;
	public static int currentSound;

	public static int loadingStep;
	public static int loadingProgress;

	// ---------------------------------------------------------------------
	// Menu state stack
	// ---------------------------------------------------------------------
	public static int[] stateStack;
	/**
	 * Parallel to stateStack and selectionStack, all indexed by stackDepth; pushState increments
	 * the depth before writing, so it never writes index 0.
	 */
    /**
     * Stack of level codes indexed by stackDepth; a top value of 8 makes enterState and resetGame
     * skip all player handling.
     */
	public static int[] levelStack;
	public static int[] selectionStack;
    /**
     * Depth of states saved by pushState; calling popState until it drops below zero unwinds every
     * saved screen.
     */
	public static int stackDepth;
	public static int lineCount;
    /**
     * Items can be moved through and chosen only while this is positive; the soft-label actions
     * work regardless.
     */
	public static int enabledCount;
	public static int splashPage;
	public static int menuTop;
    /**
     * Count of unlocked pages; a page at or past it is drawn as locked.
     */
	public static int labelOffset;
	public static int difficulty;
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
    /**
     * Off-screen image that screens compose into through bufferGraphics and copy to screenGraphics
     * each frame with anchor 20, which is TOP|LEFT.
     */
    /**
     * Off-screen image that screens draw into through bufferGraphics before blitting it to
     * screenGraphics at 0,0.
     */
    /**
     * Off-screen image holding the static scene; each frame copies it to the screen before
     * overlays.
     */
	public static Image backBuffer;

	// =====================================================================
	private static void releaseSound(int id) {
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
			id = substituteSound(id);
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
				releaseSound(priorityIndex);
			}

			prefetchSound(id);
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
		Actor.player = null;
		Sprite.sharedState[0] = 0;

		System.gc();

		// The back buffer is 192 wide, but the draw routines clip and blit only its 176x208 area.
		backBuffer = Image.createImage(192, 208);
		bufferGraphics = backBuffer.getGraphics();

		loadResourceFile("/d1", true);
		Sprite.defaultData = readResourceEntry(0, false);

		introSprite = new Sprite();
		introSprite.load(readResourceEntry(1, false), 0);

		textRenderer = new Sprite();
		textRenderer.load(readResourceEntry(2, false), 0);

		textRenderer.prepare();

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

		dialog = new Sprite();
		dialog.load(readResourceEntry(0, false), 0);

		dialog.prepare();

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

		startupSprites[0].setClip(0, 0, -1, -1);
		startupSprites[0].release();
		System.gc();

		startupSprites[1].setClip(0, 0, -1, -1);
		startupSprites[1].release();
		System.gc();

		background = startupSprites[0];
		frameSprite = startupSprites[1];
		infoPanel = startupSprites[2];

		try {
			state = 6;
			syncRecordStore(false);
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
				if (delayTicks > 0) {
					delayTicks--;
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
			dirty2 = -1;
			setDelay(2);
		}

		playSound(9);

		state = 6;
		{
			updateFlags();
			openMenu(0, 1);
			frameCounter = 0;
			dirty2 = -1;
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
				gameSprites[i].setClip(j, 0, -1, -1);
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
				gameSprites[0].loadPalette(i, readResourceEntry(21 + i, false));
			}
		}

		if (gameSprites[1] != null) {
			for (int i = 0; i < 4; ++i) {
				gameSprites[1].loadPalette(i, readResourceEntry(24 + i, false));
			}
		}

		if (gameSprites[2] != null) {
			for (int i = 0; i < 1; ++i) {
				gameSprites[2].loadPalette(i, readResourceEntry(28 + i, false));
			}
		}

		releaseResourceStream();

		runTimedLoop(1, 10);
		advanceLoading();

		loadResourceFile("/l0b", true);

		// /l0b holds four groups of ten entries; level i takes entries i, 10+i, 20+i and 30+i.
		for (int i = 0; i < 10; ++i) {
			mapTriggers[i] = readResourceEntry(0 + i, true);
			mapObjects[i] = readResourceEntry(10 + i, false);
			mapPalettes[i] = readResourceEntry(20 + i, false);
			mapExtras[i] = readResourceEntry(30 + i, false);

			runTimedLoop(1, 10);
			advanceLoading();
		}

		releaseResourceStream();

		System.gc();

		loadResourceFile("/l0a", true);

		// /l0a holds map A in entries 0 to 9 and map B in entries 10 to 19.
		for (int i = 0; i < 10; ++i) {

			levelMapA[i] = readResourceEntry(0 + i, true);

			mapCollisions[i] = readResourceEntry(10 + i, true);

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

			mapTable[i] = new Sprite();

			mapTable[i].load(readResourceEntry(0, false), 0);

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

		selBtn.setClip(0, 0, -1, -1);

		selBtn.setClip(1, 0, -1, -1);
		selBtn.setClip(2, 0, -1, -1);
		selBtn.setClip(3, 0, -1, -1);
		selBtn.setClip(4, 0, -1, -1);
		selBtn.release();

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

		iconSprite.setClip(0, 0, -1, -1);
		iconSprite.setClip(1, 0, -1, -1);

		iconSprite.release();

		System.gc();

		itemSprite.setClip(0, 0, -1, -1);
		itemSprite.setClip(1, 0, -1, -1);
		itemSprite.setClip(2, 0, -1, -1);
		itemSprite.setClip(3, 0, -1, -1);

		itemSprite.release();

		System.gc();

		runTimedLoop(1, 10);
		advanceLoading();

		System.gc();

		System.gc();

		runTimedLoop(1, 10);
		advanceLoading();

		startup();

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
			sleep(10);
			tickFrame();
		}
	}

	// =========================================================================
	// Canvas draw routine
	// =========================================================================
	private static void drawLoadScreen(final boolean clear, final int completionPercentage) {
		if (clear) {
			bufferGraphics.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
			bufferGraphics.clipRect(0, 0, 176, 208);
			bufferGraphics.setColor(0);
			bufferGraphics.fillRect(0, 0, 176, 208);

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

		textRenderer.palette = 3;
		drawProgressIcon(completionPercentage);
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

		drawScreenFrame(36, -1, 47, 46);

		dialog.palette = 3;
		dialog.drawString(bufferGraphics, getString(2, 3 + selectedMode), 13, 58, 20);

		textRenderer.palette = 0;

		textRenderer.drawString(bufferGraphics, getString(2, 38), 13, 75, 20);
		textRenderer.drawString(bufferGraphics, getString(2, 39), 13, 85, 20);

		textRenderer.drawString(bufferGraphics, getString(2, 37), 43, 75, 20);

		textRenderer.drawString(bufferGraphics, getString(2, 23 + selectedOption), 43, 85, 20);

		bufferGraphics.setColor(6000848);
		bufferGraphics.drawLine(13, 70, 163, 70);
		bufferGraphics.drawLine(13, 95, 163, 95);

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

		introSprite.draw(screenGraphics, 0, 88, 104, 0, 0, 0);
	}

	// ------------------------------------------------------------------
	private static void drawBackdrop() {

		// Limpa a tela

		screenGraphics.setColor(-16777216);
		screenGraphics.fillRect (0, 0, 176, 208);
		// Page 0 shows the logo; any later page shows string 0 of table 0, wrapped to 176 pixels.
		if (splashPage == 0) {
			logoSprite.draw(screenGraphics, 0, 88, 104, 0, 0, 0);
			return;
		}
		textRenderer.palette = 3;

		textRenderer.drawText(screenGraphics, getString(0, 0), 88, 104, 176, 3);
	}

	/**
	 * The caller must keep stackDepth below the stack length; selection resets to 1, and flags are
	 * refreshed only for states 6 and 17.
	 */
	private static void pushState() {
		stackDepth++;
		stateStack[stackDepth] = state;
		levelStack[stackDepth] = currentMenu;
		selectionStack[stackDepth] = buttonHeld;

		buttonHeld = 1;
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
		openMenu(levelStack[stackDepth], selectionStack[stackDepth]);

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
		dirty2 = -1;
	}

	/**
	 * Menu items are entries 1 to length-3 of the flagGrid row. Items with 0x20000 are skipped
	 * entirely; items with 0x10000 count as lines but not as enabled. For a row of length 6, the
	 * items are 1 to 3.
	 */
	private static void openMenu(final int menu, final int selection) {

		currentMenu = menu;
		buttonHeld = selection;
		currentLevelData = flagGrid[menu];
		lineCount = 0;
		enabledCount = 0;
		for (int i = 1; i <= currentLevelData.length - 3; ++i) {
			if ((currentLevelData[i] & (0x20000)) == 0) {
				lineCount++;
				if ((currentLevelData[i] & (0x10000)) == 0) {
					enabledCount++;
				}
			}
		}

		// move the selection onto the next item that has neither flag
		if (enabledCount > 0) {
			// This ends because enabledCount > 0 proves that some item in range has neither flag;
			// past the last item, the selection wraps to 1.
			while ((currentLevelData[buttonHeld] & ((0x10000) | (0x20000))) != 0 ) {
				buttonHeld++;
				if (buttonHeld > currentLevelData.length - 3) {
					buttonHeld = 1;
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
			return getString(1, musicOn2 ? id : id + 1);
		}
		if (id == 15) {
			return getString(1, altTextB ? id : id + 1);
		}
		if (id == 20) {
			return getString(1, id + difficulty);
		}
		if (id == 17) {
			return getString(1, id + difficulty);
		}
		 if (id == 2) {
			return getString(1, labelOffset < 2 ? 2 : 3);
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

/*
 * Runs a game's menu and info screens from static state held on a full-screen canvas. Each screen
 * method reads the key bits in keyState, updates menu state or calls handleAction, and draws.
 * Static parts are drawn once into backBuffer through bufferGraphics, then copied to
 * screenGraphics every frame. Menus are int arrays in currentLevelData whose entries pack an id in
 * the low 16 bits with disabled and hidden flags above it. When needed sprites are missing,
 * ensureSprites parks the current state in cameraX2 and hands over to a numbered loading sequence
 * that fills the sprites from effects and later restores that state.
 */
    public static int counter;
    public static boolean musicOn;
    /**
     * State to return to after the loading sequence; ensureSprites stores it and step 70 of
     * stepTransition or animateBar restores it.
     */
    /**
     * State to return to once a message or transition ends; showMessage and finishTransition store
     * it, and the message handlers restore it.
     */
    public static int cameraX2;
    public static int cursorPos;
    public static int cursorX;
    public static int itemCount;
    public static int currentLevel;
    public static int randomSeed;
    public static int lastIndex;
    public static int animationTimer;
    /**
     * Step of the loading sequence; it advances by one per call and the sequence ends at step 70.
     */
    public static int lastAnimation;
    /**
     * Puzzle cursor cell; highScore and blinkCounter hold the lowest and highest unsolved cell
     * indexes, which limit how far it may move.
     */
    /**
     * Selected cell 0..15 in row-major order, row cursor/4 and column cursor%4; every move keeps
     * it in that range.
     */
    public static int cursor;
    /**
     * Help pages run from 0 to levelIndex, so there are levelIndex + 1 of them; focusIndex is the
     * page shown.
     */
    public static int levelIndex;
    public static int focusIndex;
    /**
     * Y offset of each text line of the scrolling page, or -1 for spacer and picture lines.
     */
    /**
     * Credits layout: the content y of each of the 73 credit lines, with negative entries skipped.
     */
    public static int[] lineOffsets;
    public static int contentHeight;
    public static int scrollOffset;
    public static int it;
    public static int dragY;
    /**
     * Credits speed in 1/256 pixel per frame, eased toward a target by the key handling.
     */
    public static int scrollSpeed;
    /**
     * A page p at difficulty d is playable only while coins > p + 10 * d, so each difficulty step
     * needs ten more.
     */
    public static int coins;
    public static int pageSel;
    public static int animStep;
    public static int optionCycle;
    public static int gridColumn;
    public static int dirtyY;

    /**
     * Draws the title and visible items of currentLevelData, one row every 10 pixels, with the
     * item at buttonHeld blinking. Hidden items take no row, because j counts only the rows
     * actually drawn.
     */
    private static void drawList(Graphics g, int centerY) {
        g.setClip(0, 0, 176, 208);
        g.clipRect(0, 0, 176, 208);
        int x = 88;
        // Only state 17 centres the block on centerY, using lineCount rows; other states start the
        // rows at centerY.
        int y = centerY - lineCount * 10 / 2;
        if (state != 17) {
            y = centerY;
        }
        int j = 1;

        if ((currentLevelData[0] & 0xFFFF) != 49) {
            if (state == 17) {
                // The extra 5 pixels move the items in state 17 down as well as the title, since y
                // is reassigned.
                y = y + 5;
                dialog.palette = 2;
                dialog.drawString(g, getLabel(currentLevelData[0] & 0xFFFF), x, y - 10, 17);
            } else {
                dialog.palette = 2;
                dialog.drawString(g, getLabel(currentLevelData[0] & 0xFFFF), x, y - 10, 17);
            }
        }

        for (int i = 1; i <= currentLevelData.length - 3; i++) {
            if (i == buttonHeld) {
                animationTimer++;

                // animationTimer rises once per draw, so the highlight holds palette 3 for two
                // frames and palette 0 for the next two.
                if (animationTimer % 4 < 2) {
                    dialog.palette = 3;
                } else {
                    dialog.palette = 0;
                }

                // Label id 17 is swapped for 20 only while the highlighted row is drawn, then put
                // back, so the stored action id is unchanged.
                if (currentLevelData[buttonHeld] == 17) {
                    currentLevelData[buttonHeld] = 20;
                }

                dialog.drawString(g, getLabel(currentLevelData[buttonHeld] & 0xFFFF), x, y + j * 10, 1 | 32);

                if (currentLevelData[buttonHeld] == 20) {
                    currentLevelData[buttonHeld] = 17;
                }

                j++;
            } else {
                int aux = currentLevelData[i];

                // Bit 17 hides an entry; bit 16 keeps it in the list but draws it in palette 5
                // instead of 3.
                if ((aux & 1 << 17) == 0) {

                    if ((aux & 1 << 16) != 0) {
                        textRenderer.palette = 5;
                    } else {
                        textRenderer.palette = 3;
                    }

                    textRenderer.drawString(g, getLabel(aux & 0xFFFF), x, y + j * 10, 1 | 32);

                    j++;
                }
            }
        }
    }

    /**
     * Moves the highlight and fires menu actions from keyState. Soft-label actions take priority
     * over choosing the highlighted item.
     */
    private static void updateInput() {
        if (enabledCount > 0) {
            // Moving steps backward from buttonHeld and wraps below 1 to the last item, skipping
            // every entry that has bit 16 or 17 set (196608 is both bits). For example, with items
            // 1..4 and item 4 hidden, stepping back from 1 wraps to 4, skips it, and lands on 3.
            if ((keyState & 0x404) != 0) {
                do {
                    buttonHeld--;

                    if (buttonHeld <= 0) {
                        buttonHeld = currentLevelData.length - 3;
                    }
                } while ((currentLevelData[buttonHeld] & 196608) != 0);
            } else if ((keyState & 0x900) != 0) {
                do {
                    buttonHeld++;

                    if (buttonHeld > currentLevelData.length - 3) {
                        buttonHeld = 1;
                    }
                } while ((currentLevelData[buttonHeld] & 196608) != 0);
            }
        }

        // An id of 49 means the soft label has no action; because these tests form one chain, a
        // key bit matched here still keeps the select branch below from running.
        if ((keyState & 0x8000) != 0) {
            if (currentLevelData[currentLevelData.length - 2] != 49) {
                handleAction(currentLevelData[currentLevelData.length - 2]);
                return;
            }
        } else if ((keyState & 0x10000) != 0) {
            if (currentLevelData[currentLevelData.length - 1] != 49) {
                handleAction(currentLevelData[currentLevelData.length - 1]);
                return;
            }
        } else if ((keyState & 0x4020) != 0 && enabledCount > 0) {
            handleAction(currentLevelData[buttonHeld]);
        }
    }

    /**
     * Dispatches a menu action id. Many cases save the current screen with pushState before
     * changing state, so that actions 35, 38 and 42 can return with popState.
     */
    private static void handleAction(int actionCode) {
        // bit 16 marks a disabled entry, the low 16 bits hold the action id
        if ((actionCode & 65536) != 0) {
            return;
        }

        int action = actionCode & 0xFFFF;
        switch (action) {
            case 2:
                pushState();
                if (labelOffset < 2) {
                    dirtyY = -1;
                    state = 33;
                    frameCounter = 0;
                } else {
                    state = 12;
                }
                // Entering the page screen starts from the stored cursorOption and difficulty2.
                // With fewer than two unlocked pages it goes straight to state 33 and the
                // first-frame redraw.
                pageSel = cursorOption;
                selectedLevel = difficulty2;
                break;

            case 1:
                pushState();
                pageSel = cursorOption;

                // Lowers difficulty until the coins allow it: with 25 coins, (25 - 1) / 10 = 2
                // caps it at 2, and with 5 coins the cap is 0.
                while (difficulty > (coins - 1) / 10) {
                    difficulty--;
                }

                // Pulls the page back into the unlocked range; any correction also resets
                // difficulty to 0.
                while (pageSel >= labelOffset) {
                    difficulty = 0;
                    pageSel--;
                }

                selectedLevel = levelOrder[pageSel];
                state = 33;
                frameCounter = 0;
                break;

            case 42:
            case 38:
            case 35:
                popState();
                break;
            case 34:
                state = 0;
                break;

            case 7:
                pushState();
                state = 9;
                levelIndex = 1;
                focusIndex = 0;
                break;

            case 6:
                pushState();
                state = 7;
                break;

            case 9:
                pushState();
                initLayout();
                break;

            case 40:
            case 41:
                // Action 40 sets lowMemory and action 41 clears it; both lead to state 4.
                soundEnabled = action == 40;
                state = 4;
                break;

            case 13:
                musicOn2 = !musicOn2;
                frameCounter = 0;
                if (!musicOn2) {
                    clearPendingAction();
                }
                break;

            case 11:
                soundEnabled = !soundEnabled;
                if (!soundEnabled) {
                    stopAllPlayers();
                }
                frameCounter = 0;
                break;

            case 15:
                altTextB = !altTextB;
                frameCounter = 0;
                break;

            case 17:
                // Cycles difficulty through 0..2, skipping values the coins do not allow. With 15
                // coins the cap is 1, so the cycle runs 0, 1, then 2 is skipped and it returns to
                // 0.
                do {
                    difficulty++;
                    difficulty %= 3;
                } while (difficulty > (coins - 1) / 10);
                frameCounter = 0;
                break;

            case 25:
                switchState(8);
                break;

            case 37:
                endPath();
                releaseResources(true);
                // Unwinds every saved screen before showing message 109.
                while (stackDepth >= 0) {
					popState();
				}
                playSound(9);
                setDelay(2);
                startMessage(getString(2, 109), 0L, state);
                break;
            case 4:
                switchState(1);
                break;
            case 5:
                switchState(2);
                break;
            case 10:
                switchState(5);
                buttonHeld = 2;
                break;
            case 30:
                setDelay(2);
                dirty2 = -1;
                dirtyFlags = -1;
                popState();
                break;
            case 31:
                setDelay(2);
                popState();
                resetGame(255);
                // popState runs before resetGame, so the reset applies to the restored screen.
                animStep++;
                break;
            case 47:
            case 0:
                switchState(0);
                break;
            case 32:
                // Only from state 16 does this open state 17 with previousState recorded, which is
                // the condition updateFlags tests; from other states it switches to screen 4 with
                // the second item highlighted.
                if (state == 16) {
                    pushState();

                    previousState = state;
                    state = 17;
                    openMenu(4, 2);
                    dirty2 = -1;
                    break;
                }
                switchState(4);
                buttonHeld = 2;
                break;
            case 43:
                if (enabledCount > 0) {
                    handleAction(currentLevelData[buttonHeld]);
                }
                break;
            case 26:
                pushState();
                optionCycle++;
                optionCycle %= 3;
                enterState(26);
                break;
            case 27:
                pushState();
                enterState(28);
                break;
            case 28:
                pushState();
                optionCycle++;
                optionCycle %= 5;
                enterState(27);
                break;
        }
    }

    /**
     * Sets entry flags in flagGrid from coins and from the path taken into state 17. -65537 and
     * -131073 are the complements of bits 16 and 17, so the &= lines clear exactly one flag.
     */
    private static void updateFlags() {
        // With at most one coin, entry [0][1] is disabled.
        if (coins <= 1) {
            flagGrid[0][1] |= 65536;
        } else {
            flagGrid[0][1] &= -65537;
        }

        // Entry [1][5] is always hidden.
        flagGrid[1][5] |= 131072;

        if (previousState == 16 && state == 17 && difficulty2 != 1) {
            flagGrid[2][3] |= 131072;
        } else {
            flagGrid[2][3] &= -131073;
        }

        // Entry [2][4] is hidden on the 16-to-17 path; otherwise it is shown, and disabled when
        // coins are 10 or fewer.
        if (previousState == 16 && state == 17) {
            flagGrid[2][4] |= 131072;
        } else {
            flagGrid[2][4] &= -131073;

            if (coins <= 10) {
                flagGrid[2][4] |= 65536;
            } else {
                flagGrid[2][4] &= -65537;
            }
        }
    }

    /**
     * Returns true and diverts to state 36 when any of the three screen sprites is missing; the
     * caller must then stop drawing this frame. The loading sequence keeps its place at steps 55
     * and 56 and otherwise starts again from 0.
     */
    private static boolean ensureSprites() {
        if (background == null || frameSprite == null || infoPanel == null) {
            cameraX2 = state;

            if (lastAnimation != 56 && lastAnimation != 55) {
                lastAnimation = 0;
            }

            state = 36;

            return true;
        }

        return false;
    }

    /**
     * Advances one loading step per call after drawing the progress bar. The sprites are filled at
     * steps 59, 60 and 62, so background exists when step 64 resets its palette and clears
     * backBuffer to black.
     */
    private static void stepTransition() {
        drawProgressBar();

        switch (lastAnimation) {
            case 60:
                frameSprite = startupSprites[1];
                break;
            case 59:
                background = startupSprites[0];
                break;

            case 62:
                infoPanel = startupSprites[2];
                break;

            case 64:
                background.palette = 0;
                bufferGraphics.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
                bufferGraphics.clipRect(0, 0, 176, 208);
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(0, 0, 176, 208);
                break;

            case 67:
                System.gc();
                break;
            case 66:
                System.gc();
                break;
            case 65:
                System.gc();
                break;

            case 70:
                // Step 70 returns to the saved screen with frameCounter 0, so that screen redraws
                // its static parts on its next call.
                state = cameraX2;
                frameCounter = 0;
                break;
        }

        lastAnimation++;
    }

    /**
     * Draws the loading bar, which grows from the centre, and runs the resource steps. A frame
     * with dirty2 set repaints the title and returns before advancing, so that frame does not
     * count as a step.
     */
    private static void animateBar() {
        screenGraphics.setClip(0, 0, 176, 208);
        screenGraphics.clipRect(0, 0, 176, 208);

        if (dirty2 != 0) {
            paintTitle();
        }

        textRenderer.palette = 3;

        drawProgressIcon(lastAnimation);

        // Half-width of the bar scales so that step 60 fills the screen: step 30 gives x = 44, a
        // bar from 44 to 132, and step 60 gives x = 88, the full width 0..176. Later steps
        // overflow and are clipped.
        int x = 88 * lastAnimation / 60;

        screenGraphics.setColor(6000848);
        screenGraphics.fillRect(88 - x, 194, x << 1, 6);

        if (dirty2 != 0) {
            dirty2 = 0;
            return;
        }

        switch (lastAnimation) {
            case 57:
                releaseResources(false);
                break;
            case 59:
                infoPanel = startupSprites[2];
                break;

            case 70:
                state = cameraX2;
                frameCounter = 0;
                break;
        }

        lastAnimation++;
    }

    /**
     * Draws a menu screen from currentLevelData over the composed background, then handles its
     * keys. The background and the soft labels go into backBuffer only on the first frame; the
     * list and its blinking highlight are redrawn every frame.
     */
    private static void drawLoadingScreen() {
        frameCounter++;

        if (ensureSprites()) {
            return;
        }

        bufferGraphics.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
        bufferGraphics.clipRect(0, 0, 176, 208);
        screenGraphics.setClip(0, 0, 176, 208);
        screenGraphics.clipRect(0, 0, 176, 208);

        if (frameCounter == 1) {
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 176, 208);
            background.draw(bufferGraphics, 0, 88, 104, 0, 0, 0);

            frameSprite.draw(bufferGraphics, 0, 88, 56, 0, 0, 0);
            frameSprite.draw(bufferGraphics, 1, 88, 196, 0, 0, 0);
            drawPageArrows(bufferGraphics, currentLevelData[currentLevelData.length - 2], currentLevelData[currentLevelData.length - 1]);
        }

        screenGraphics.drawImage(backBuffer, 0, 0, 20);

        drawList(screenGraphics, 135);
        updateInput();
    }

    /**
     * Page screen: shows one of ten pages with its description and a lock notice, lets the player
     * move between pages, and opens the info screen for a playable page.
     */
    private static void updateMenuLevel() {
        frameCounter++;
        if (frameCounter == 1) {
            // pageSel is clamped into 0..labelOffset-1 only on the first frame; later moves can
            // reach locked pages.
            if (pageSel < 0) {
                pageSel = 0;
            }

            if (pageSel > labelOffset - 1) {
                pageSel = labelOffset - 1;
            }

            if (ensureSprites()) {
                return;
            }

            drawScreenFrame(0, -1, 42, 49);
        }

        if (frameCounter == 1 || dirty2 != 0) {
            drawPageDots();
            dirty2 = 0;
        }

        drawPageView();
        // Lock test: at difficulty 1, page 3 needs more than 13 coins.
        if (coins <= pageSel + difficulty * 10) {
            screenGraphics.setClip(0, 0, 176, 208);
            screenGraphics.clipRect(0, 0, 176, 208);
            dialog.palette = 2;
            dialog.drawString(screenGraphics, getString(2, 2), 88, 195, 3);
        }

        if ((labelOffset > pageSel) && (coins > pageSel + difficulty * 10)) {
            drawPageArrows(screenGraphics, 49, 43);
        }

        // Mask 0x14020 includes the left soft key bit 0x10000, so either key opens a playable
        // page. A locked page ignores it.
        if ((keyState & 0x14020) != 0 && labelOffset > pageSel && coins > pageSel + difficulty * 10) {
            pushState();
            dirtyY = -1;
            drawPageInfo(bufferGraphics);
            drawInfoScreen();
            return;
        }

        if ((keyState & 0x8000) != 0) {
            while (stackDepth >= 0) {
				popState();
			}
            startMessage(getString(2, 109), 0L, state);
            playSound(9);
            setDelay(2);
            dirty2 = -1;
            return;
        }

        // Adding 9 modulo 10 steps back one page with wrap: page 0 goes to 9. The pages always
        // wrap at 10, not at labelOffset.
        if ((keyState & 0x1010) != 0) {
            pageSel = pageSel + 9;
            pageSel = pageSel % 10;
            selectedLevel = levelOrder[pageSel];
            // Any nonzero value works here; it makes the next frame repaint the page dots.
            dirty2 = 16777215;
        } else if ((keyState & 0x2040) != 0) {
            pageSel = pageSel + 1;
            pageSel = pageSel % 10;
            selectedLevel = levelOrder[pageSel];
            dirty2 = 16777215;
        }
    }

    /**
     * Options page: the same framed layout as the page screen, but without the lock check, the
     * sprite check or page movement. Its select mask also opens the info screen.
     */
    private static void updateOptions() {
        frameCounter++;

        if (frameCounter == 1) {
            if (pageSel < 0) {
                pageSel = 0;
            }

            if (pageSel > labelOffset - 1) {
                pageSel = labelOffset - 1;
            }

            drawScreenFrame(1, -1, 47, 45);
        }

        if (frameCounter == 1 || dirty2 != 0) {
            drawPageDots();
            dirty2 = 0;
        }

        drawPageView();

        if ((keyState & 0x14020) != 0) {
            pushState();
            dirtyY = -1;
            drawInfoScreen();
            return;
        }

        if ((keyState & 0x8000) != 0) {
            while (stackDepth >= 0) {
				popState();
			}

            startMessage(getString(2, 109), 0L, state);
            playSound(9);
            setDelay(2);

            dirty2 = -1;
            return;
        }
    }

    /**
     * Draws the two soft labels along the bottom edge: index4 is right-aligned at x 174 and index5
     * left-aligned at x 2, using anchor values that match Graphics RIGHT, LEFT and BOTTOM. A value
     * of 49 draws nothing.
     */
    private static void drawPageArrows(Graphics g, int index4, int index5) {
        if (state == 29 || state == 15 || state == 17) {
            textRenderer.palette = 0;
        } else {
            textRenderer.palette = 3;
        }

        if (index4 != 49) {
            textRenderer.drawString(g, getString(1, index4), 174, 207, 8 | 32);
        }

        if (index5 != 49) {
            textRenderer.drawString(g, getString(1, index5), 2, 207, 4 | 32);
        }
    }

    /**
     * Draws a framed panel into backBuffer from 16-pixel infoPanel tiles and puts a title above
     * it. The tile counts round up, so width 160 gives (160 + 15) / 16 = 10 tiles. Each pass
     * resets the clip with setClip before clipRect, because clipRect only narrows the current
     * clip; this keeps the rounded-up tiles and edges inside the panel.
     */
    private static void drawPanel(int x, int y, int width, int height, int index) {
        int i = (width + 16 - 1) / 16;
        int j = (height + 16 - 1) / 16;

        bufferGraphics.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
        bufferGraphics.clipRect(x, y, width, height);

        for (int k = 0; k < i; k++) {
            for (int l = 0; l < j; l++) {
                infoPanel.draw(bufferGraphics, 17, x + k * 16, y + l * 16, 0, 0, 0);
            }
        }

        bufferGraphics.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
        bufferGraphics.clipRect(x, 0, width, 208);

        for (int i1 = 0; i1 < i; i1++) {
            infoPanel.draw(bufferGraphics, 15, x + i1 * 16, y, 0, 0, 0);
            infoPanel.draw(bufferGraphics, 15, x + i1 * 16, y + height, 2, 0, 0);
        }

        bufferGraphics.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
        bufferGraphics.clipRect(0, y, 176, height);

        for (int j1 = 0; j1 < j; j1++) {
            infoPanel.draw(bufferGraphics, 16, x, y + j1 * 16, 0, 0, 0);
            infoPanel.draw(bufferGraphics, 16, x + width, y + j1 * 16, 1, 0, 0);
        }

        bufferGraphics.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
        bufferGraphics.clipRect(0, 0, 176, 208);

        // Corners are drawn last with the full clip, over the ends of the edges.
        infoPanel.draw(bufferGraphics, 11, x, y, 0, 0, 0);
        infoPanel.draw(bufferGraphics, 12, x + width, y, 0, 0, 0);
        infoPanel.draw(bufferGraphics, 13, x, y + height, 0, 0, 0);
        infoPanel.draw(bufferGraphics, 14, x + width, y + height, 0, 0, 0);

        textRenderer.palette = 0;
        textRenderer.drawString(bufferGraphics, getString(2, index), x + 42, y - 10, 17);
    }

    /**
     * Paints the screen chrome into backBuffer: a top bar 24 pixels high, a bottom bar 26 pixels
     * high, divider lines, and a panel whose size depends on state. Then it draws the wrapped
     * title string and the soft labels given by left and right.
     */
    private static void drawScreenFrame(int width, int height, int left, int right) {
        bufferGraphics.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
        bufferGraphics.clipRect(0, 0, 176, 208);

        bufferGraphics.setColor(5424);
        bufferGraphics.fillRect(0, 24, 176, 158);

        bufferGraphics.setColor(8259);
        bufferGraphics.fillRect(0, 0, 176, 24);
        bufferGraphics.fillRect(0, 182, 176, 26);

        bufferGraphics.setColor(12131);
        bufferGraphics.drawLine(0, 23, 176, 23);
        bufferGraphics.drawLine(0, 183, 176, 183);

        bufferGraphics.setColor(328965);
        bufferGraphics.drawLine(0, 25, 176, 25);
        bufferGraphics.drawLine(0, 181, 176, 181);

        if (state == 7) {
            drawPanel(4, 40, 168, 134, height);
        } else if (state != 12 && state != 33) {
            if (state == 30 || state == 31 || state == 32 || state == 19) {
                drawPanel(8, 35, 160, 144, height);
            } else if (state == 29 || state == 15) {
                drawPanel(8, 40, 160, 128, height);
            } else {
                drawPanel(8, 35, 160, 148, height);
            }
        } else {
            drawPanel(8, 35, 160, 148, height);
        }

        dialog.palette = 2;
        dialog.drawText(bufferGraphics, getString(2, width), 88, 12, 176, 3);
        drawPageArrows(bufferGraphics, left, right);
    }

    /**
     * Ten 6x6 dots spaced 9 pixels apart, from x 43 to 130; the one at pageSel is white.
     */
    private static void drawPageDots() {
        bufferGraphics.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
        bufferGraphics.clipRect(0, 0, 176, 208);

        for (int i = 0; i < 10; i++) {
            if (i == pageSel) {
                bufferGraphics.setColor(16777215);
            } else {
                bufferGraphics.setColor(5942750);
            }

            bufferGraphics.fillRect(43 + i * 9, 75, 6, 6);
        }
    }

    /**
     * Copies backBuffer to the screen and overlays the page marker and page text. The marker frame
     * alternates between 4 and 7 every two frames and is offset by 0 on the first page, by 2 on
     * the last unlocked page and by 1 otherwise.
     */
    private static void drawPageView() {
        screenGraphics.setClip(0, 0, 176, 208);
        screenGraphics.clipRect(0, 0, 176, 208);
        screenGraphics.drawImage(backBuffer, 0, 0, 20);
        int i = 0;
        if (frameCounter % 4 < 2) {
            i = 4;
        } else {
            i = 7;
        }

        if (state != 33) {
            if (pageSel == 0) {
                infoPanel.draw(screenGraphics, i, 88, 96, 0, 0, 0);
            } else if (pageSel == labelOffset - 1) {
                infoPanel.draw(screenGraphics, i + 2, 88, 96, 0, 0, 0);
            } else {
                infoPanel.draw(screenGraphics, i + 1, 88, 96, 0, 0, 0);
            }
        }

        drawPageInfo(screenGraphics);
    }

    /**
     * Writes the page's name and its description (string 13 + pageSel). An unlocked page also
     * shows label 17, plus label 15 when selectedLevel is 1. A locked page shows string 2 instead
     * and draws the name in palette 2. The two lines at y 88 and 102 frame the name drawn at y 96.
     */
    private static void drawPageInfo(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.clipRect(0, 0, 176, 208);

        textRenderer.palette = 0;
        textRenderer.drawText(g, getString(2, 13 + pageSel), 88, 120, 176, 3);

        if (pageSel < labelOffset) {
            dialog.palette = 3;
            dialog.drawString(g, getString(2, 3 + pageSel), 88, 96, 3);

            textRenderer.drawString(g, getLabel(17), 88, 135, 17);

            if (selectedLevel == 1) {
                textRenderer.drawString(g, getLabel(15), 88, 145, 17);
            }
        } else {
            textRenderer.palette = 4;
            textRenderer.drawString(g, getString(2, 2), 88, 152, 17);

            dialog.palette = 2;
            dialog.drawString(g, getString(2, 3 + pageSel), 88, 96, 3);
        }

        g.setColor(6000848);
        g.drawLine(28, 88, 148, 88);
        g.drawLine(28, 102, 148, 102);
    }

    /**
     * Draws labels[4] centred, then labels[j % 4] just right of it, offset by half of
     * Sprite.lastTextWidth as left by that first draw; the suffix changes with each step.
     */
    private static void drawProgressIcon(int j) {
        if (loadingTexts != null) {
            textRenderer.drawString(screenGraphics, loadingTexts[4], 88, 192, 1 | 32);
            textRenderer.drawString(screenGraphics, loadingTexts[j % 4], 88 + (Sprite.textWidth >> 1), 192, 4 | 32);
        }
    }

    /**
     * Help pages: steps focusIndex forward or backward with wrap and redraws the page into
     * backBuffer whenever it changes. Setting frameCounter to 1 makes the redraw happen in the
     * same call.
     */
    private static void updateHelpPage() {
        frameCounter++;

        if ((keyState & 0x8000) != 0) {
            popState();
            dirty2 = -1;
            return;
        }

        if ((keyState & 0x10000) != 0) {
            focusIndex++;
            focusIndex %= levelIndex + 1;
            frameCounter = 1;
        } else if ((keyState & 0x2040) != 0) {
            focusIndex++;
            focusIndex %= levelIndex + 1;
            frameCounter = 1;
        } else if ((keyState & 0x1010) != 0) {
            // Adding levelIndex is a step back modulo levelIndex + 1: with two pages, page 0 goes
            // to 1.
            focusIndex += levelIndex;
            focusIndex %= levelIndex + 1;
            frameCounter = 1;
        }

        if (frameCounter == 1) {
            bufferGraphics.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
            bufferGraphics.clipRect(0, 0, 176, 208);
            // setColor ignores the high byte, so this fills with black.
            bufferGraphics.setColor(-16777216);
            bufferGraphics.fillRect(0, 0, 176, 208);
            textRenderer.palette = 3;
            textRenderer.drawText(bufferGraphics, getString(2, 111 + focusIndex), 88, 104, 176, 3);
            bufferGraphics.setColor(-16777216);
            bufferGraphics.fillRect(68, 198, 41, 10);
            textRenderer.palette = 3;
            // Page counter such as "1 / 2", drawn over a small black box so the previous counter
            // does not show through.
            textRenderer.drawString(bufferGraphics, (new StringBuffer()).append("").append(focusIndex + 1).append(" / ").append(levelIndex + 1).toString(), 88, 206, 1 | 32);
            drawPageArrows(bufferGraphics, 42, 49);
            textRenderer.palette = 3;
            if (focusIndex != levelIndex) {
                textRenderer.drawString(bufferGraphics, "a", 8, 207, 8 | 32);
            } else {
                textRenderer.drawString(bufferGraphics, "b", 8, 207, 8 | 32);
            }
        }
        screenGraphics.drawImage(backBuffer, 0, 0, 20);
    }

    /**
     * Lays out the 73 lines of the scrolling text page (strings 114 onward) and switches to state
     * 10 with the scroll reset.
     */
    private static void initLayout() {
        lineOffsets = new int[73];
        int i = 0;
        for (int j = 0; j < 73; j++) {
            lineOffsets[j] = -1;
            String s;

            // empty and '-' lines are spacers, '*' lines reserve room for a picture
            if ((s = getString(2, 114 + j)).length() == 0) {
                i += 12;
            } else if (s.charAt(0) == '*') {
                i += 48;
            } else if (s.charAt(0) == '-') {
                i += 4;
            } else {
                // Only real text lines get an offset; the 12, 48 and 4 pixel advances place every
                // later line.
                lineOffsets[j] = i;
                i += 12;
            }
        }

        // Addition binds tighter than &, so this adds a 100-pixel margin and rounds down to a
        // multiple of 16: a total of 500 gives 600 & -16 = 592.
        contentHeight = i + 100 & -16;

        state = 10;
        scrollOffset = 0;
        it = -1;
        dragY = 0;
        scrollSpeed = 512;
        frameCounter = 0;
        dirty2 = -1;

        bufferGraphics.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
        bufferGraphics.clipRect(0, 0, 192, 192);
        bufferGraphics.setColor(-16777216);
        bufferGraphics.fillRect(0, 0, 192, 192);
    }

/*
 * Runs the per-frame logic and drawing for several screens of a game on a 176x208 FullCanvas: the
 * credits scroller, the main play screen, a selectable list, a word-by-word story reader with its
 * page splitter, a results tally and a set of info pages. Every method works on shared static
 * fields. frameCounter counts frames since the current screen began, and setting it to 0 makes the
 * next frame rebuild. dirty2 asks for a full repaint. Static parts are drawn once into backBuffer
 * through bufferGraphics and copied to screenGraphics every frame. Input comes from the keyState
 * and keyPressedMask bit masks, and screens change through state, pushState and popState.
 */
    public static int dragTicks;
    public static int tickCount;
    public static int tickTime;
    public static int frameTime;
    public static Actor player;
    public static Actor focusSprite;
    public static int menuIndex;
    public static int menuSize;
    public static int delay;
    /**
     * Credits scroll position in content pixels, wrapped back to 0 at contentHeight.
     */
    public static int countdown;
    public static int savedDifficulty2;
    public static int bonusA;
    public static int bonusB;
    public static int bonusC;
    public static int bonusD;
    public static int bonusE;
    public static int bonusF;
    public static int animFrame;
    public static boolean clearPending;
    public static int ammoCount;
    public static int attempt;
    public static int coins2;
    public static String currentWord;
    /**
     * Pages built by wrapTextLines and read one at a time by the story screen.
     */
    public static String[] highScoreNames;
    public static boolean newRecord;
    public static int blinkTimer;
    public static int aux;
    /**
     * updateScroll updates and paints entries 0 to actorCount - 1 without a null check, so those
     * must be filled.
     */
    /**
     * All other sprites, at most 232; saveObjectStates and restoreObjectStates walk this list.
     */
    public static Actor[] activeSprites;
    public static int actorsDCount;
    /**
     * Members of activeSprites whose code has bit 256 set; endPath clears a flag bit on each of
     * them.
     */
    public static Actor[] actorsD;
    public static int actorsECount;
    public static Actor[] actorsE;
    public static int actorsFCount;
    public static Actor[] actorsF;
    public static Actor[] actorsG;
    public static Actor[] actorsH;
    public static Actor[] actorsI;
    public static Actor[] actorsJ;
    public static Actor[] actorsK;
    /**
     * True while a path started by beginPath is running; endPath does nothing while it is false.
     */
    public static boolean frozen;
    public static boolean attractMode;
    /**
     * backY holds the buffer's top-left cell column and backX its cell row. When both are -1, no
     * buffer content is reused and moveViewTo does a full redraw.
     */
    public static int backX;
    public static int backY;

    // Scrolls the credits through a ring of 8-pixel rows kept in the back buffer.
    private static void scrollCredits() {
        frameCounter++;
        // Key 0x8000 leaves the credits; the back buffer is blanked so the screen shown next does
        // not start with leftover credit rows.
        if ((keyState & 0x8000) != 0) {
            lineOffsets = null;
            popState();
            bufferGraphics.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
            bufferGraphics.clipRect(0, 0, 176, 208);
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 176, 208);
            return;
        }

        // Full repaint of the frame: black background, gradient bands at y 12 and 194 around the
        // scroll window, and the page arrows.
        if (dirty2 != 0) {
            dirty2 = 0;
            screenGraphics.setClip(0, 0, 176, 208);
            screenGraphics.clipRect(0, 0, 176, 208);
            screenGraphics.setColor(0xFF000000);
            screenGraphics.fillRect(0, 0, 176, 208);
            drawGradient(screenGraphics, 12);
            drawGradient(screenGraphics, 194);
            drawPageArrows(screenGraphics, 0x2a, 0x31);
        }

        int target;
        // Keys 0x900 ask for fast scrolling (0x800, which is 8 pixels per frame) and keys 0x404
        // ask to stop; with neither key down the current speed is kept.
        if ((keyPressedMask & 0x900) != 0) {
            target = 0x800;
        } else if ((keyPressedMask & 0x404) != 0) {
            target = 0;
        } else {
            target = scrollSpeed;
        }
        // Moves a quarter of the way to the target each frame. From 0 toward 2048 it goes 512,
        // 896, 1184 and so on; integer division stalls within 3 of the target (2045 stays 2045).
        scrollSpeed = (target + 3 * scrollSpeed) / 4;

        // Adds the whole-pixel part of the speed. On reaching contentHeight it wraps to 0, and
        // itemCount = -1 makes row 0 count as a new row so it is drawn again.
        countdown += scrollSpeed >> 8;
        if (countdown >= contentHeight) {
            itemCount = -1;
            countdown = 0;
        }

        // Splits the position into an 8-pixel row and a pixel offset inside it, e.g. countdown 21
        // gives row 2, sub 5.
        int row = countdown / 8;
        int sub = countdown % 8;
        // Renders only when the scroll crosses into a new row, so each frame draws at most one
        // 8-pixel strip.
        if (row != itemCount) {
            itemCount = row;

            // dragY walks the 24 slots of the 192-pixel ring. The strip is painted into the slot
            // just behind it, so dragY 0 paints slot 23 at y 184.
            dragY++;
            if (dragY == 24) {
                dragY = 0;
            }
            int top = (dragY - 1) * 8;
            if (top < 0) {
                top += 192;
            }
            bufferGraphics.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
            bufferGraphics.clipRect(0, top, 176, 8);
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, top, 176, 8);
            int baseY = row * 8;
            int shown = 0;
            // Draws every line that overlaps the strip, taking a line as 12 pixels tall. The break
            // at the first line below the strip relies on the non-negative offsets being in
            // ascending order.
            for (int line = 0; line < 73; line++) {
                int lineY = lineOffsets[line];
                if (lineY >= 0 && lineY + 12 >= baseY) {
                    if (lineY > baseY + 8) {
                        break;
                    }
                    String text = getString(2, 114 + line);
                    if (line == 1) {
                        text = text + version;
                    }
                    textRenderer.palette = 3;
                    // Drawing at top + lineY - baseY with the clip kept to the strip lets a line
                    // that spans two rows come out in two pieces, one on each row's pass.
                    textRenderer.drawString(bufferGraphics, text, 88, top + lineY - baseY, Graphics.TOP | Graphics.HCENTER);
                }
            }
        }

        // Copies the ring into the 181-pixel window at y 13 in two pieces. First comes the part
        // from the current slot plus sub to the ring end, then the ring start below it. Example:
        // dragY 20, sub 3 gives visible 29, so the second copy fills y 42 to 194.
        int offset = dragY * 8;
        int rest = 192 - offset;
        int visible;
        if ((visible = rest - sub) > 0) {
            if (visible > 181) {
                visible = 181;
            }
            screenGraphics.setClip(0, 0, 176, 208);
            screenGraphics.clipRect(0, 13, 176, visible);

            screenGraphics.drawImage(backBuffer, 0, 13 - sub - offset, Graphics.TOP | Graphics.LEFT);
        }
        if (visible < 181) {
            screenGraphics.setClip(0, 0, 176, 208);
            screenGraphics.clipRect(0, 13 + visible, 176, 181 - visible);
            screenGraphics.drawImage(backBuffer, 0, 13 + visible, Graphics.TOP | Graphics.LEFT);
        }
        screenGraphics.setClip(0, 0, 176, 208);
        screenGraphics.clipRect(0, 0, 176, 208);
    }

    /**
     * Releases media and sprite data in a fixed order: media release and a collection, player
     * stop, the sound helpers, then level and path state. All actor arrays and shared sprite
     * frames are dropped and memory is collected again. When clearPlayer is true, the player, its
     * frames and the bundle sprite go as well, which the story abort uses before unwinding every
     * state.
     */
    private static void releaseResources(boolean clearPlayer) {
        releaseAllSounds();
        System.gc();
        stopAllPlayers();
        queueMenuSounds();
        queueSoundsForScene();
        loadGameSounds();
        loadAllSounds();
        clearLevelData();
        resetPathState();
        actorsA = null;
        actorsB = null;
        activeSprites = null;
        actorsG = null;
        actorsE = null;
        actorsK = null;
        actorsD = null;
        actorsF = null;
        actorsH = null;
        actorsI = null;
        actorsJ = null;
        Actor.firstEnemy = null;
        Actor.nearby = null;
        focusSprite = null;
        if (clearPlayer) {
            player = null;
            Actor.player = null;
            Actor.camera = null;
            bundle = null;
        }
        System.gc();
    }

    /**
     * One frame of play in state 16. Key 0x8000 while phase is 0 pushes the state and records it
     * in cameraY3, which drawStage checks. It then opens state 17 with loadLevel(3, 1). Otherwise
     * actors update first, and if that left state 16 nothing else is drawn this frame. Camera,
     * scroll, HUD or overlay and sprites follow in that order. Phase 1 shows a panel where 0x8000
     * calls handleAction(32) and 0x10000 replays the level.
     */
    private static void updateMainScreen() {
        if (phase == 0 && (keyState & 0x8000) != 0) {
            pushState();
            previousState = state;
            state = 17;
            openMenu(3, 1);
            dirty2 = -1;
            return;
        }
        updateActors();
        // updateActors can change state; drawing the play screen after a change would paint over
        // the new screen's first frame.
        if (state != 16) {
            return;
        }
        updateCamera();

        updateScroll();
        if (frozen && !attractMode) {
            paintFrame();
        } else {
            drawOverlay();
        }
        updateSprites();
        // One-shot blank after a request; aux = -1 is written after it, as drawStage and the story
        // screen also do when forcing a redraw.
        if (clearPending) {
            clearPending = false;
            screenGraphics.setColor(0);

            screenGraphics.fillRect(0, 0, 176, 208);
            aux = -1;
        }
        // Phase moves from 0 to 1 once, when the player is in mode 2 and its animation has
        // finished; sound then changes to effect 6.
        if (phase == 0 && player.state == 2 && player.isAnimationDone()) {
            phase = 1;
            stopAllPlayers();
            playSound(6);
        }
        if (phase == 1) {

            screenGraphics.setClip(0, 0, 176, 208);
            screenGraphics.clipRect(0, 0, 176, 208);
            screenGraphics.setColor(0);

            // Panel covering y 146 to 205, with a grey line at 147 over a white line at 148,
            // holding wrapped message 110.
            screenGraphics.fillRect(0, 0x92, 176, 60);
            screenGraphics.setColor(0x777777);
            screenGraphics.drawLine(0, 147, 176, 147);
            screenGraphics.setColor(0xFFFFFF);
            screenGraphics.drawLine(0, 148, 176, 148);
            dialog.palette = 2;
            dialog.drawText(screenGraphics, getString(2, 110), 88, 0xb2, 0xb0, 3);
            drawPageArrows(screenGraphics, 0x20, 0x30);
            if ((keyState & 0x8000) != 0) {
                handleAction(32);
            } else if ((keyState & 0x10000) != 0) {
                // A replay adds one to animStep, which the results screen charges at 2000 points
                // each. The object lists are rebuilt before resetGame(4).
                animStep++;
                bonusB = 0;
                clearObjectLists();
                parseObjectList();
                resetGame(4);
                aux = -1;
            }
            return;
        }

    }

    /**
     * Draws a list screen whose entries, in the low 16 bits, and page arrow ids, in the last two
     * slots, come from currentLevelData. buttonHeld is the selected entry. When entered from play
     * (cameraY3 16), the first frame paints the banded frame and the list into the back buffer
     * once. After that only the selected row is redrawn. updateInput runs last and may change
     * state.
     */
    private static void drawStage() {
        frameCounter++;
        if (frameCounter == 1 && previousState == 16) {
            System.gc();
            bufferGraphics.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
            bufferGraphics.clipRect(0, 0, 176, 208);
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 176, 208);
            bufferGraphics.setColor(0x2043);
            bufferGraphics.fillRect(0, 0, 176, 34);
            bufferGraphics.fillRect(0, 164, 176, 44);
            bufferGraphics.setColor(0x2f63);
            bufferGraphics.drawLine(0, 29, 176, 29);
            bufferGraphics.drawLine(0, 31, 176, 31);
            bufferGraphics.drawLine(0, 33, 176, 33);
            bufferGraphics.drawLine(0, 169, 176, 169);
            bufferGraphics.drawLine(0, 167, 176, 167);
            bufferGraphics.drawLine(0, 165, 176, 165);
            bufferGraphics.setColor(0x5b90d0);
            bufferGraphics.drawLine(0, 32, 176, 32);
            bufferGraphics.drawLine(0, 166, 176, 166);
            bufferGraphics.setColor(0);
            bufferGraphics.drawLine(0, 34, 176, 34);
            bufferGraphics.drawLine(0, 164, 176, 164);
            // The list is drawn into the buffer with buttonHeld set to -1, and the saved value is
            // restored right after.
            int savedButton = buttonHeld;
            buttonHeld = -1;
            drawList(bufferGraphics, 99);
            buttonHeld = savedButton;
            dirty2 = 0;
        }
        // cameraY3 23, 24 and 25 repaint the whole list to the screen every frame instead of using
        // the buffer.
        if (previousState == 23 || previousState == 25 || previousState == 24) {
            screenGraphics.setClip(0, 0, 176, 208);
            screenGraphics.clipRect(0, 0, 176, 208);
            screenGraphics.setColor(0);

            screenGraphics.fillRect(0, 0, 176, 208);
            drawPageArrows(screenGraphics, currentLevelData[currentLevelData.length - 2], currentLevelData[currentLevelData.length - 1]);
            drawList(screenGraphics, 99);
        } else {
            screenGraphics.setClip(0, 0, 176, 208);
            screenGraphics.clipRect(0, 0, 176, 208);
            screenGraphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            drawPageArrows(screenGraphics, currentLevelData[currentLevelData.length - 2], currentLevelData[currentLevelData.length - 1]);
            // Centres lineCount rows of 10 pixels on y 99, then steps down to the selected row.
            // With lineCount 4 and buttonHeld 1, y = 99 - 20 + 10 = 89, or 94 when the first
            // entry's label is not 49.
            int y = 99 - lineCount * 10 / 2 + buttonHeld * 10;
            if ((currentLevelData[0] & 0xffff) != 49) {
                y += 5;
            }
            animationTimer++;
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, y - 10, 176, 10);
            // The highlighted label switches palette every 2 frames, giving a 4-frame blink.
            if (animationTimer %4 < 2) {
                dialog.palette = 3;
            } else {
                dialog.palette = 0;
            }
            // Entry 17 is shown under label 20 only while it is highlighted; the value is put back
            // at once, so the list data stays unchanged.
            if (currentLevelData[buttonHeld] == 17) {
                currentLevelData[buttonHeld] = 20;
            }
            dialog.drawString(screenGraphics, getLabel(currentLevelData[buttonHeld] & 0xffff), 88, y, Graphics.BOTTOM | Graphics.HCENTER);
            if (currentLevelData[buttonHeld] == 20) {
                currentLevelData[buttonHeld] = 17;
            }
        }
        updateInput();
        // Going back to play resets backX, backY, aux and dirty2 to -1 so the play screen repaints
        // in full.
        if (state == 16) {
            backY = -1;
            backX = -1;
            aux = -1;
            dirty2 = -1;
        }

    }

    /**
     * Reveals one page of highScoreNames at a time. Frame 1 moves to the next page and sets coins2
     * to 3 frames per word; that is the reveal time, followed by a 30-frame hold. Key 0x4020
     * finishes the page or skips the hold, 0x10000 jumps to the last page, and 0x8000 abandons the
     * story. After the hold, frameCounter = 0 starts the next page, or on the last page a confirm
     * key calls resetGame(4).
     */
    private static void updateStoryText() {
        frameCounter++;
        screenGraphics.setClip(0, 0, 176, 208);
        screenGraphics.clipRect(0, 0, 176, 208);
        if (frameCounter == 1 || dirty2 != 0) {
            if (frameCounter == 1) {
                ammoCount++;
                currentWord = highScoreNames[ammoCount];
                attempt = 0;
                coins2 = 0;
                int pos = attempt;
                // Each pass skips separators and then one word, adding 3. Trailing punctuation
                // costs a pass of its own: "Hi there, you." takes 4 passes, so coins2 = 12.
                while (pos < currentWord.length()) {
                    while (pos < currentWord.length() && (currentWord.charAt(pos) == ' ' || currentWord.charAt(pos) == '.' || currentWord.charAt(pos) == ',')) {
                        pos++;
                    }
                    while (pos < currentWord.length() && currentWord.charAt(pos) != ' ' && currentWord.charAt(pos) != '.' && currentWord.charAt(pos) != ',') {
                        pos++;
                    }
                    coins2 += 3;
                }
            }
            drawPageArrows(screenGraphics, 0x2f, 0x2e);
        }
        dirty2 = 0;
        screenGraphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawStoryWord();
        System.gc();
        if ((keyState & 0x4020) != 0) {
            // The first press shows the whole page at once. A press after that ends the hold by
            // pushing frameCounter past coins2 + 30.
            if (frameCounter < coins2) {
                frameCounter = coins2;
                attempt = currentWord.length();
                return;
            }
            frameCounter = coins2 + 30 + 1;
        } else if ((keyState & 0x10000) != 0) {
            frameCounter = coins2 + 30 + 1;
            // Jumping to the last page: ammoCount = lives is the final index, and the hold ends at
            // once.
            ammoCount = lives;
        } else if ((keyState & 0x8000) != 0) {
            // Aborting frees everything, including the player, and pops every stacked state before
            // starting message 109.
            currentWord = null;
            endPath();
            releaseResources(true);
            while (stackDepth >= 0) {
                popState();
            }
            stopAllPlayers();
            setDelay(2);
            startMessage(getString(2, 109), 0L, state);
            dirty2 = -1;
            return;
        }
        if (frameCounter > coins2 + 30) {
            if (ammoCount < lives) {
                frameCounter = 0;
                return;
            }
            if ((keyState & 0x14020) != 0) {
                currentWord = null;
                resetGame(4);
                return;
            }
            return;
        }
        // Reveal the next word, at most four characters per frame.
        int pos = attempt;
        while (pos < currentWord.length() && (currentWord.charAt(pos) == ' ' || currentWord.charAt(pos) == '.' || currentWord.charAt(pos) == ',')) {
            pos++;
        }
        // A frame that skipped separators reveals no letters; the word starts on the next frame,
        // at most 4 characters per frame.
        if (pos == attempt) {
            while (pos < currentWord.length() && pos < attempt + 4 && currentWord.charAt(pos) != ' ' && currentWord.charAt(pos) != '.' && currentWord.charAt(pos) != ',') {
                pos++;
            }
        }
        attempt = pos;
    }


    /**
     * Draws the current story page. In state 29 only the first attempt characters are shown, using
     * Sprite.visibleFrom and visibleTo, which are reset to -1 so later text draws in full. A
     * cursor blinks on even frames at Sprite.lastX and lastY as read after the wrapped draw. The
     * bottom prompt is string 188 while pages remain, and on the last page string 189 once
     * frameCounter reaches half the page length. Other states draw the whole page.
     */
    private static void drawStoryWord() {
        screenGraphics.setClip(0, 0, 176, 208);
        screenGraphics.clipRect(0, 0, 176, 208);
        textRenderer.palette = 0;
        if (state == 29) {
            Sprite.typeStart = 0;
            Sprite.typeEnd = attempt;
            textRenderer.drawText(screenGraphics, currentWord, 13, 100, 150, 20);
            Sprite.typeStart = -1;
            Sprite.typeEnd = -1;
            if ((frameCounter & 1) == 0) {
                textRenderer.drawString(screenGraphics, "_", Sprite.cursorX, Sprite.cursorY + 3, Graphics.TOP | Graphics.LEFT);
            }

            textRenderer.palette = 0;
            if (ammoCount < lives) {
                textRenderer.drawString(screenGraphics, getString(2, 188), 88, 207, Graphics.BOTTOM | Graphics.HCENTER);
            } else if (frameCounter >= currentWord.length() >> 1) {
                textRenderer.drawString(screenGraphics, getString(2, 189), 88, 207, Graphics.BOTTOM | Graphics.HCENTER);
            }
        } else {
            textRenderer.drawText(screenGraphics, currentWord, 13, 100, 150, 20);
        }
    }

    // Splits a text into pages that fit the given box; '#' starts a new page.
    private static void wrapTextLines(int key, int index, int width, int height) {
        // Each unfilled breaks slot is 0, and breaks[0] stays 0 as the first page start. The array
        // has 20 entries, so text that needs more than 19 pages throws
        // ArrayIndexOutOfBoundsException.
        String text = getString(key, index);
        int idx = 0;
        int segCount = 1;
        int breaks[] = new int[20];
        int len = text.length();
        int wordStart = 0;
        int lineWidth = 0;
        // Lines per page. A box 100 high with lineGap 2 and glyph height 10 fits 8 lines.
        int maxLines = height / (textRenderer.lineGap + (textRenderer.metrics[0] & 0xff));
        for (int pos = 0; pos < len; pos++) {
            // Space, hyphen and the last character end a word. Sprite.measureFrom and measureTo
            // limit the measure to wordStart up to here, or up to the end for the last character.
            if (text.charAt(pos) == ' ' || text.charAt(pos) == '-' || pos == len - 1) {
                Sprite.measureStart = wordStart;
                if (pos == len - 1) {
                    Sprite.measureEnd = pos + 1;
                } else {
                    Sprite.measureEnd = pos;
                }
                textRenderer.measureText(text.substring(breaks[segCount]));
                // When the word overflows the line it starts a new line of its own width. Filling
                // maxLines lines starts a new page at that word.
                if ((lineWidth += Sprite.textWidth) > width) {
                    idx++;
                    lineWidth = Sprite.textWidth;
                    if (idx >= maxLines) {
                        breaks[segCount] = wordStart;
                        segCount++;
                        idx = 0;
                    }
                }
                // wordStart is set to the separator itself, so the separator is measured as part
                // of the next word.
                wordStart = pos;
            }
            // A newline closes the line. It can cost two lines when the last word also overflows,
            // and either count reaching maxLines starts a new page.
            if (text.charAt(pos) == '\n') {
                Sprite.measureStart = wordStart;
                Sprite.measureEnd = pos + 1;
                textRenderer.measureText(text.substring(breaks[segCount]));
                int newWidth = lineWidth + Sprite.textWidth;
                if (newWidth > width && ++idx >= maxLines) {
                    breaks[segCount] = wordStart;
                    segCount++;
                    idx = 0;
                }
                if (++idx >= maxLines) {
                    breaks[segCount] = wordStart;
                    segCount++;
                    idx = 0;
                }
                wordStart = pos;
                lineWidth = 0;
            }
            // '#' forces a page break at its own position, and the width and line counts restart.
            if (text.charAt(pos) == '#') {
                breaks[segCount] = pos;
                segCount++;
                wordStart = pos;
                lineWidth = 0;
                idx = 0;
            }
        }
        // The closing break at len turns segCount - 1 gaps into pages.
        breaks[segCount++] = len;
        highScoreNames = new String[segCount - 1];
        for (int pos = 1; pos < segCount; pos++) {
            int start = breaks[pos - 1];
            int end = breaks[pos];
            // Page edges drop '#' and spaces, so the forced break marks never appear in the pages.
            while (text.charAt(start) == '#' || text.charAt(start) == ' ') {
                start++;
            }
            while (text.charAt(end - 1) == '#' || text.charAt(end - 1) == ' ') {
                end--;
            }
            highScoreNames[pos - 1] = text.substring(start, end);
        }
        Sprite.measureStart = -1;
        Sprite.measureEnd = -1;
        // lives holds the last page index and ammoCount = -1, so the story screen's first frame
        // moves to page 0.
        lives = highScoreNames.length - 1;
        ammoCount = -1;
        frameCounter = 0;
    }

    /**
     * Draws one score row, with the label left-aligned at x 22 and the value right-aligned at x
     * 154.
     */
    private static void drawStatLine(Graphics graphics, int y, String label, int value) {
        textRenderer.drawString(graphics, label, 0x16, y, Graphics.TOP | Graphics.LEFT);
        textRenderer.drawString(graphics, "" + value, 0x9a, y, Graphics.TOP | Graphics.RIGHT);

    }

    /**
     * Tallies the level just finished. idx = (cursorOption + 9) % 10 takes the previous slot, so
     * cursorOption 0 gives idx 9 and a level bonus of 10000. levelOrder[idx] chooses which rows
     * are shown. Frame 1 draws the tally into the back buffer once; frame 2 frees the player; then
     * the buffer is copied each frame with a blinking prompt. A confirm key either leaves to state
     * 6 or moves on to state 33.
     */
    private static void drawResultScreen() {
        frameCounter++;
        int idx = (cursorOption + 10 - 1) % 10;
        int kind = levelOrder[idx];
        if (frameCounter == 1) {
            if (finishTransition()) {
                return;
            }

            drawScreenFrame(61, 58, 0x31, 0x2d);

            if (kind == 1) {
                textRenderer.palette = 0;

                drawStatLine(bufferGraphics, 54, getString(2, 62), 1000 * (1 + idx));

                // The ratio is bonusA / (bonusB + bonusC), shown as a percent. For example 30 /
                // (10 + 30) shows 75% and earns 15000, and the sum must be nonzero.
                drawStatLine(bufferGraphics, 0x3f, getString(2, 70) + " " + (100 * bonusA / (bonusB + bonusC)) + "%", 20000 * bonusA / (bonusB + bonusC));

                drawStatLine(bufferGraphics, 0x48, getString(2, 73) + " " + player.params[21], 100 * player.params[21]);

                drawStatLine(bufferGraphics, 0x51, getString(2, 74) + " " + player.params[22], 1000 * player.params[22]);

                drawStatLine(bufferGraphics, 0x5a, getString(2, 67) + " " + animStep, -2000 * animStep);

                textRenderer.drawString(bufferGraphics, getString(2, 30 + difficulty), 0x16, 108, Graphics.TOP | Graphics.LEFT);

                textRenderer.drawString(bufferGraphics, getString(2, 33 + difficulty), 0x9a, 108, Graphics.TOP | Graphics.RIGHT);
            } else {
                textRenderer.palette = 0;
                drawStatLine(bufferGraphics, 54, getString(2, 62), 1000 * (1 + idx));

                drawStatLine(bufferGraphics, 0x3f, getString(2, 70) + " " + (100 * bonusA / (bonusB + bonusC)) + "%", 10000 * bonusA / (bonusB + bonusC));

                if (bonusD > 0) {
                    // bonusD of 0 is shown as 100% with the full 20000 instead of dividing.
                    drawStatLine(bufferGraphics, 0x48, getString(2, 71) + " " + (100 * bonusE / bonusD) + "%", 20000 * bonusE / bonusD);
                } else {
                    drawStatLine(bufferGraphics, 0x48, getString(2, 71) + " " + "100%", 20000);
                }
                drawStatLine(bufferGraphics, 0x51, getString(2, 72) + " " + bonusF, bonusF * 300);

                drawStatLine(bufferGraphics, 0x5a, getString(2, 67) + " " + animStep, -2000 * animStep);

                textRenderer.drawString(bufferGraphics, getString(2, 30 + difficulty), 0x16, 108, Graphics.TOP | Graphics.LEFT);
                textRenderer.drawString(bufferGraphics, getString(2, 33 + difficulty), 0x9a, 108, Graphics.TOP | Graphics.RIGHT);
            }
            drawStatLine(bufferGraphics, 126, getString(2, 68), bonusScore);

            bufferGraphics.setColor(0x5b90d0);
            bufferGraphics.drawLine(0x16, 124, 0x9a, 124);
            bufferGraphics.drawLine(0x16, 135, 0x9a, 135);
            dirty2 = -1;
        }
        // The player is freed only on frame 2, after frame 1 has read player.stats for the rows of
        // the first layout.
        if (frameCounter == 2) {
            player = null;
            Actor.player = null;
            Actor.camera = null;
            bundle = null;
            System.gc();
        }
        dirty2 = 0;
        screenGraphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);

        // The prompt shows for 8 frames out of every 16. A new record adds message 69 and moves
        // the prompt down from y 146 to 161.
        if (frameCounter % 16 < 8) {
            dialog.palette = 3;
            if (newRecord) {
                dialog.drawText(screenGraphics, getString(2, 69), 88, 141, 0x9a, Graphics.TOP | Graphics.HCENTER);

                dialog.drawString(screenGraphics, getString(2, 82 + animFrame), 88, 161, Graphics.TOP | Graphics.HCENTER);
            } else {
                dialog.drawString(screenGraphics, getString(2, 82 + animFrame), 88, 146, Graphics.TOP | Graphics.HCENTER);
            }
        }
        if ((keyState & 0x14020) != 0) {
            // cursorOption 0 unwinds the whole state stack and starts message 108 into state 6
            // with sound 9. Any other value keeps pageSel and savedDifficulty2, pops one state and
            // goes to state 33.
            if (cursorOption == 0) {
                while (stackDepth >= 0) {
                    popState();
                }
                stopAllPlayers();
                startMessage(getString(2, 108), -1L, 6);
                playSound(9);
                return;
            }
            pageSel = cursorOption;
            savedDifficulty2 = difficulty2;
            popState();
            state = 33;
            frameCounter = 0;
        }
    }

    /**
     * Info pages for states 30, 31 and 32, selected by cursorOption. Frame 1 draws the page into
     * the back buffer: a picture and text bar for 30, wrapped text for 32, and for 31 a player
     * animation with the bundle sprite placed per option. Each frame the buffer is copied; state
     * 31 also animates the player inside a clipped box. A key then moves 31 to 30 to 32 for option
     * 1, and otherwise goes to state 19.
     */
    private static void drawMenuScreen() {
        frameCounter++;
        if (frameCounter == 1) {
            if (finishTransition()) {
                return;
            }
            int frame = -1;
            int textId = -1;
            int sub = -1;
            if (state == 30) {
                // Options 3 and 4 use frames 3 and 2 while the text stays in order. An option
                // outside 1 to 4 leaves frame and sub at -1.
                switch (cursorOption) {
                    case 1:
                        frame = 0;
                        sub = 0;
                        break;
                    case 2:
                        frame = 1;
                        sub = 1;
                        break;
                    case 3:
                        frame = 3;
                        sub = 2;
                        break;
                    case 4:
                        frame = 2;
                        sub = 3;
                        break;
                    default:
                        break;
                }
                drawScreenFrame(87, 40 + sub, 49, 45);
                drawTextBar(50 + sub);
                // Centres the picture in the 144-pixel area below y 35, using the
                // Sprite.lastHeight value current after drawTextBar. Since subtraction binds
                // before the shift, a height of 40 gives 35 + 49 = 84.
                infoPanel.draw(bufferGraphics, frame, 88, 35 + (144 - Sprite.lineHeight - 6 >> 1), 0, 0, 0);
            } else if (state == 32) {
                switch (cursorOption) {
                    case 0:
                        sub = 56;
                        break;
                    case 1:
                        sub = 55;
                        break;
                    default:
                        break;
                }
                drawScreenFrame(89, -1, 49, 45);
                dialog.palette = 3;
                dialog.drawText(bufferGraphics, getString(2, sub), 88, 107, 158, 3);
            } else {
                player.posX = 0;
                player.posY = 0;
                // The player is put back at the origin with flag bits 0x18001 cleared before its
                // animation is set. Options other than 1, 5 and 7 pass -1 as the animation.
                player.flags &= ~0x18001;
                bundle.posY = 0;
                switch (cursorOption) {
                    case 1:
                        textId = 101;
                        sub = 0;
                        bundle.posX = 5120;
                        bundle.posY = 23040;
                        break;
                    case 5:
                        textId = 93;
                        sub = 1;
                        bundle.posX = 22528;
                        bundle.posY = 23040;
                        break;
                    case 7:
                        textId = 57;
                        sub = 2;
                        bundle.posX = 28160;
                        bundle.posY = 23040;
                        break;
                    default:
                        break;
                }
                player.setAnimation(textId);
                drawScreenFrame(88, 44 + sub, 49, 45);
                drawTextBar(47 + sub);
            }
        }
        screenGraphics.setClip(0, 0, 176, 208);
        screenGraphics.clipRect(0, 0, 176, 208);
        screenGraphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (state == 31) {
            screenGraphics.setClip(0, 0, 176, 208);
            screenGraphics.clipRect(9, 36, 158, 75);
            // A player that has stopped moving is reset to the origin, so an animation that has
            // finished restarts in place.
            if (player.fireDelay == 0 && player.delay == 0) {
                player.posX = 0;
                player.posY = 0;
            }

            int kind;
            // Uses the same previous-slot index as the results screen; level kind 2 selects skin
            // variant 0.
            if ((kind = levelOrder[(cursorOption + 10 - 1) % 10]) == 2) {
                player.anim.animation = 0;
            } else {
                player.anim.animation = -1;
            }
            player.paint(screenGraphics);
            player.update();
        }
        // Option 1 goes through all three pages in turn, 31 to 30 to 32 and then 19. Every other
        // case goes straight to 19, and frameCounter = 0 makes the next screen rebuild.
        if ((keyPressedMask & 0x14020) != 0) {
            setDelay(2);
            if (state == 31 && cursorOption == 1) {
                state = 30;
            } else if (state == 30 && cursorOption == 1) {
                state = 32;
            } else {
                state = 19;
            }
            frameCounter = 0;
        }
    }

/*
 * Drives several screens of a game on a 176x208 full-screen canvas: a score table, timed and
 * key-dismissed message screens, a staged transition that loads resources, and a four-cell puzzle.
 * All state lives in static fields. state holds the current screen code, and frameCounter counts
 * frames since that screen was entered, so frame 1 can do one-off setup. cameraX2 holds the state
 * to return to, and dirty2 requests repaints. Most screens compose into backBuffer through
 * bufferGraphics, blit it to screenGraphics, then draw animated overlays on top. The puzzle needs
 * initPuzzle, then drawStageStep to choose the sprite sheet and draw the board, before
 * updatePuzzle runs each frame.
 */
    public static boolean soundOn;

    public static int flashFrames;
    /**
     * Countdown in frames for the current round; initLevel sets it from difficulty and the update
     * methods clamp it at 0.
     */
    /**
     * Remaining ticks for the word minigame, set by initWord and read by drawClock.
     */
    public static int anim;
    public static int waitTicks;

    public static boolean fullAudio;

    /**
     * Slots 0 to 9 hold per-level values and slot 10 is rebuilt by drawScoreTable as the total;
     * bestRanks uses slot 10 the same way for the overall rank.
     */
    /**
     * Ten entries, stored as 4-byte ints in the saved record.
     */
    public static int[] bestScores;
    public static byte[] bestRanks;
    /**
     * Greatest recursion depth reached by drawWire in the current trace, reset to 0 before each
     * trace.
     */
    public static int comboCount;
    public static int hitCount;
    public static int menuCount;
    public static int menuTimer;

    /**
     * Text for the message screens; displayDuration and lastTimeB time the timed variant, and a
     * lastTimeB of -1 means its clock has not started.
     */
    private static String message;
    private static long displayDuration;
    private static long lastTimeB;

    public static Sprite backdrop;
    public static Sprite spriteSheet;
    public static Sprite buttonPanelC;
    public static Sprite[] menuSprites;

    /**
     * Per-cell puzzle state for the four cells. A cell counts as solved when (cellFlags + cellAge)
     * % 3 equals cellIndex, and cellVisited latches that once it has been scored.
     */
    public static int[] cellIndex;
    public static int[] cellFlags;
    public static int[] cellAge;
    public static boolean[] cellVisited;
    public static int highScore;
    public static int blinkCounter;

    /**
     * Percentage of solved cells from the last check: 0, 25, 50, 75 or 100, with 100 clamped to 99
     * once it is shown.
     */
    public static int lockTimer;

    public static boolean needsRefresh;
    public static boolean showPercent;
    public static boolean redrawPanel;

    public static int animTimer;

    /**
     * Written by drawPuzzleBoard with the selected row's band (bounds[1] as top, bounds[3] as
     * height); updatePuzzle reuses it for the highlight outline and the arrow position.
     */
    public static int[] bounds;
    public static int spawnMode;
    public static int exitTimer;
    /**
     * End-of-round counter: -1 while playing, 20 when the goal is reached, 19 on timeout, then
     * counted down toward 0.
     */
    /**
     * A value from 0 to 18 shows the result banner; a value of 0 ends the round, and -1 means no
     * banner.
     */
    public static int animF;
    /**
     * Outcome marker: -1 for play or success, 1 after a timeout, and in the word round 22 down to
     * 2 as a pause after a rejected row.
     */
    /**
     * A value of -1 makes drawTurnBanner show the success text and pass true to finishWordGame.
     */
    public static int animG;

    /**
     * When nonzero, parseObjectList passes it to applyCommand once parsing is done.
     */
    public static int loopCounter;

    /**
     * Slot 0 is 1 once setPlayerPosition has run, which stops resetGame from starting path 1;
     * later slots hold copies of player stats.
     */
    public static int[] boundsArray;

    private static void drawScoreTable() {
        // Incremented before the check, so the table is built only on the first frame and later
        // frames just re-blit the buffer.
        frameCounter++;

        if ((keyState & 0x8000) != 0) {
            // Leaving clears the visible area of the buffer to black, so the next screen does not
            // start from a stale table image.
            popState();
            dirty2 = -1;

            bufferGraphics.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
            bufferGraphics.clipRect(0, 0, 176, 208);
            bufferGraphics.setColor(0x000000);
            bufferGraphics.fillRect(0, 0, 176, 208);
            return;
        }
        if (frameCounter == 1) {
            drawScreenFrame(0x3B, -1, 0x2A, 0x31);
            // The total is summed only over unlocked levels, so it must be zeroed before the loop
            // adds to it.
            bestScores[10] = 0;

            textRenderer.palette = 0;

            textRenderer.drawString(GameCanvas.bufferGraphics, GameCanvas.getString(2, 0x1B), 0xB, 0x2F, 0x14);
            textRenderer.drawString(GameCanvas.bufferGraphics, GameCanvas.getString(2, 0x1C), 0x5F, 0x2F, 0x11);
            textRenderer.drawString(GameCanvas.bufferGraphics, GameCanvas.getString(2, 0x1D), 0xA6, 0x2F, 0x18);

            // Rows are 9 pixels apart starting at y 60, so the tenth row sits at y 141, above the
            // separator at y 153 and the total at y 158. Locked rows use colour 4 and a fixed
            // placeholder string instead of a score and rank.
            for (int i = 0; i < 10; i++) {
                if (i < unlockedLevels) {
                    bestScores[10] += bestScores[i];
                    textRenderer.palette = 0;

                    textRenderer.drawString(GameCanvas.bufferGraphics, GameCanvas.getString(2, 3 + i), 0xB, 0x3C + i * 9, 0x14);
                    textRenderer.drawString(GameCanvas.bufferGraphics, "" + bestScores[i], 0x6A, 0x3C + i * 9, 0x18);
                    // The rank string id is 0x52 plus the stored rank, so rank 2 selects string
                    // 0x54.
                    textRenderer.drawString(GameCanvas.bufferGraphics, GameCanvas.getString(2, 0x52 + bestRanks[i]), 0xA6, 0x3C + i * 9, 0x18);
                } else {
                    textRenderer.palette = 4;

                    textRenderer.drawString(GameCanvas.bufferGraphics, GameCanvas.getString(2, 3 + i), 0xB, 0x3C + i * 9, 0x14);
                    textRenderer.drawString(GameCanvas.bufferGraphics, GameCanvas.getString(2, 0x4D), 0x5F, 0x3C + i * 9, 0x11);
                }
            }

            // The overall rank is the lowest rank of all levels
            bestRanks[10] = 5;
            for (int i = 0; i < 10; i++) {
                if (bestRanks[i] < bestRanks[10]) {
                    bestRanks[10] = bestRanks[i];
                }
            }

            textRenderer.palette = 0;

            textRenderer.drawString(GameCanvas.bufferGraphics, GameCanvas.getString(2, 0x51), 0xB, 0x9E, 0x14);
            textRenderer.drawString(GameCanvas.bufferGraphics, "" + bestScores[10], 0x6A, 0x9E, 0x18);
            textRenderer.drawString(GameCanvas.bufferGraphics, GameCanvas.getString(2, 0x52 + bestRanks[10]), 0xA6, 0x9E, 0x18);

            bufferGraphics.setColor(0x5B90D0);
            bufferGraphics.drawLine(0xA, 0x39, 0xA6, 0x39);
            bufferGraphics.drawLine(0xA, 0x99, 0xA6, 0x99);
        }
        // Runs every frame, including after setup, so the screen is repainted from the already
        // composed buffer.
        screenGraphics.drawImage(backBuffer, 0, 0, 0x14);
    }

    private static boolean finishTransition() {
        // Switches only when infoPanel is gone; the false result tells the caller that the switch
        // to state 0x25 has not happened yet.
        if (infoPanel == null) {
            cameraX2 = state;

            // Animations 0x37 and 0x38 survive the switch; every other value is cleared.
            if (lastAnimation != 0x38 && lastAnimation != 0x37) {
                lastAnimation = 0;
            }
            state = 0x25;
            return true;
        }
        return false;
    }

    private static void drawTextBar(int index) {

        textRenderer.palette = 0;

        textRenderer.drawText(GameCanvas.bufferGraphics, GameCanvas.getString(2, index), 0xD, 0xB0, 0x9E, 0x24);

        bufferGraphics.setColor(0x5B90D0);
        // The underline's y follows Sprite.scrollOffset, so it moves with the text's scroll
        // position.
        bufferGraphics.drawLine(0xD, 0xB3 - Sprite.lineHeight - 6, 0xA3, 0xB3 - Sprite.lineHeight - 6);
    }

    // A negative duration selects state 21 instead of the timed state 20
    private static void startMessage(String text, long duration, int returnState) {
        message = text;
        displayDuration = duration;
        // -1 is the sentinel that makes updateTimedTransition start its clock and draw its
        // backdrop on its first call.
        lastTimeB = -1L;
        cameraX2 = returnState;
        frameCounter = 0;
        if (duration < 0L) {
            state = 21;
            // -1 forces drawMessageScreen to blit on its first pass, while the timed path sets bit
            // 1 so updateTimedTransition draws the load screen.
            dirty2 = -1;
            return;
        }
        state = 20;
        dirty2 = 1;
    }

    private static void updateTimedTransition() {
        // Bit 2 is a one-shot load-screen draw and is cleared here. Bit 1 below is not cleared, so
        // that draw repeats on every call while the bit stays set.
        if ((dirty2 & 2) != 0) {
            dirty2 &= ~2;
            drawLoadScreen(true, frameCounter);
        }

        if (lastTimeB < 0L) {
            screenGraphics.setColor(0xAA3333);
            for (int x = -208; x < 176; x += 2) {
                screenGraphics.drawLine(x, 0, x + 208, 208);
            }
        }

        if ((dirty2 & 1) != 0) {
            drawLoadScreen(true, frameCounter);
        }
        long currentTimeMillis = System.currentTimeMillis();
        // The clock starts on the first call, not in showMessage, so time spent before this screen
        // first runs is not counted.
        if (lastTimeB < 0L) {
            lastTimeB = currentTimeMillis;
        }

        // A key press ends the message after one second at the earliest
        if ((keyState != 0 && (currentTimeMillis - lastTimeB >= 1000L))
                || currentTimeMillis - lastTimeB >= displayDuration) {
            // Example: with a 3000 ms duration, a key at 500 ms is ignored, a key at 1200 ms
            // leaves, and without keys the screen leaves at 3000 ms.
            state = cameraX2;
            dirty2 = -1;
        }
    }

    private static void drawMessageScreen() {

        frameCounter++;
        if (frameCounter == 1) {

            bufferGraphics.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
            bufferGraphics.clipRect(0, 0, 176, 208);

            drawScreenFrame(0x3D, -1, 0x31, 0x2D);

            // The dialog's vertical offset is lowered only for this message and restored right
            // after, because dialog is shared with the transition and the puzzle percentage.
            dialog.offsets[1]--;
            dialog.palette = 3;
            dialog.drawText(bufferGraphics, message, 0x58, 0x68, 0x9E, 0x3);

            dialog.offsets[1]++;

            drawPageArrows(bufferGraphics, 0x31, 0x2D);

            screenGraphics.drawImage(backBuffer, 0, 0, 0x14);
        }

        // Any pending repaint request, including the -1 set by showMessage, re-blits the buffer
        // once and is then cleared.
        if (dirty2 != 0) {

            screenGraphics.drawImage(backBuffer, 0, 0, 0x14);
            dirty2 = 0;
        }

        if ((keyState & 0x14020) != 0) {
            state = cameraX2;
            dirty2 = -1;
            // Resetting the counter lets the returned-to screen run its own frame-1 setup again.
            frameCounter = 0;
        }
    }

    public static void enterState(int newState) {
        if (levelStack[stackDepth] != 8) {
            // Player coordinates are fixed point with 8 fractional bits, so x = 0x1280 is saved as
            // pixel 18; bit 0 of flags is saved along with loopCounter.
            setPlayerPosition(player.posX >> 8, player.posY >> 8,
                    (player.flags & 1) != 0, loopCounter);
            clearObjectLists();
            System.gc();
        }
        state = newState;
        frameCounter = 0;
    }

    private static void drawTransition() {

        frameCounter++;
        // Drawing continues only while a full repaint is pending, during the first 12 frames, or
        // for the whole puzzle intro (state 0x1A).
        if (dirty2 == -1 || frameCounter < 0xD || state == 0x1A) {
            if (dirty2 == -1 && frameCounter < 4 && levelStack[stackDepth] != 8) {
                updateScroll();
                drawOverlay();
            }

            screenGraphics.setColor(0x000000);
            screenGraphics.setClip(0, 0, 176, 208);
            if (frameCounter < 4) {
                // Frames 1 to 3 close black bands from all edges: heights 34, 68 and 102 and
                // widths 28, 57 and 86. By frame 3 only a 4x4 hole remains at 86..90 by 102..106.
                int bandH = (166 - 2 * 32) * frameCounter / 3;
                int bandW = 86 * frameCounter / 3;
                screenGraphics.fillRect(0, 0, 176, bandH);
                screenGraphics.fillRect(0, 208 - bandH, 176, bandH);
                screenGraphics.fillRect(0, bandH, bandW, 208 - 2 * bandH);
                screenGraphics.fillRect(176 - bandW, bandH, bandW, 208 - 2 * bandH);
                dirty2 = 0;
                stopAllPlayers();
            } else if (frameCounter < 7) {
                screenGraphics.fillRect(0, 0, 176, 208);
                screenGraphics.setColor(0xFFFFFF);
                // Frames 4 to 6 show a 4x4 white dot whose x jitters between 86, 87 and 88.
                screenGraphics.fillRect(0x57 + frameCounter % 3, 0x66, 4, 4);
                dirty2 = 0;
            } else if (frameCounter < 11) {
                // Frames 7 to 10 spread three lines centred on x 88: the middle one grows 22, 44,
                // 66, 88 each side to full width, and the outer ones grow 11 to 44.
                int wide = (frameCounter - 6) * 88 / 4;
                int narrow = (frameCounter - 6) * (0xB1 / 4) / 4;
                screenGraphics.fillRect(0, 0, 176, 208);
                screenGraphics.setColor(0xFFFFFF);
                screenGraphics.drawLine(0x58 - narrow, 0x67, 0x58 + narrow, 0x67);
                screenGraphics.drawLine(0x58 - wide, 0x68, 0x58 + wide, 0x68);
                screenGraphics.drawLine(0x58 - narrow, 0x69, 0x58 + narrow, 0x69);
                dirty2 = 0;
            } else if (state == 0x1A) {
                // The puzzle intro repaints its text only on a forced repaint or on frames 11 and
                // 14. Before frame 14 the two joined strings are centred; from frame 14 the 0x60
                // title moves to the top.
                if (dirty2 == -1 || frameCounter == 0xB || frameCounter == 0xE) {
                    screenGraphics.fillRect(0, 0, 176, 208);
                    if (frameCounter > 0xD) {
                        dialog.palette = 3;
                        dialog.drawText(screenGraphics, getString(2, 0x60), 0x58, 0x37, 0xA6, 0x3);
                    } else {
                        textRenderer.palette = 3;
                        textRenderer.drawText(screenGraphics, getString(2, 0x5f) + "\n\n"
                                + getString(2, 0x5a), 0x58, 0x68, 176, 0x3);
                    }
                }

                // From frame 27 the step runs 1 to 5 and all four lines slide toward y 104. At
                // step 5, on frame 31, y1 = 42 + 62 = 104 and y4 = 166 - 62 = 104, so the dark
                // bands meet.
                int step = frameCounter - 0x1A;
                if (step < 0) {
                    step = 0;
                }
                int y1 = 0x2a + 62 * step / (4 + 1);
                int y2 = 0x2c + (0x36 + 2 * 3) * step / (4 + 1);
                int y3 = 0xA4 + (-(0x36 + 2 * 3)) * step / (4 + 1);
                int y4 = 0xA6 + (-62) * step / (4 + 1);
                if (step > 0) {
                    screenGraphics.fillRect(0, 0, 176, 208);
                }
                screenGraphics.setColor(0x1534);
                screenGraphics.fillRect(0, 0, 176, y1 + 1);
                screenGraphics.fillRect(0, y3 - 1, 176, 208 - y3 + 1);

                screenGraphics.setColor(0x2251AB);
                screenGraphics.drawLine(0, y1, 176, y1);
                screenGraphics.drawLine(0, y2, 176, y2);
                screenGraphics.drawLine(0, y3, 176, y3);
                screenGraphics.drawLine(0, y4, 176, y4);

                // A 64x80 window of the back buffer slides from (56,69) to (6,38). The buffer is
                // drawn offset by (spriteX-6, spriteY-38), so the window always shows the buffer
                // area at (6,38), which is the outer edge of the picture frame drawn by
                // drawSetupScreen.
                int spriteX = 0x38 + (-50) * step / (4 + 1);
                int spriteY = 0x45 + (-(0x10 * 2 - 1)) * step / (4 + 1);
                if (frameCounter > 0xD) {

                    screenGraphics.setClip(0, 0, 176, 208);
                    screenGraphics.clipRect(spriteX, spriteY, 16 * 4, 0x10 * 5);
                    screenGraphics.drawImage(backBuffer, spriteX - 8 + 2,
                            spriteY - 0x28 + 2, 0x14);

                }
                // Keeps forcing repaint during the intro, so the first condition stays true until
                // the state changes.
                dirty2 = -1;
            } else {
                screenGraphics.fillRect(0, 0, 176, 208);
                dialog.palette = 3;
                dialog.drawText(screenGraphics,
                        getString(2, 0x5a + state - 0x1a), 0x58, 0x68, 176, 0x3);
                dirty2 = 0;
            }

        }

        // Frame-1 setup runs per state before the resource steps on frames 13 to 16; initPuzzle
        // must precede drawStageStep(3), which draws the board from the cell arrays.
        if (frameCounter == 1) {
            if (state == 0x1A) {
                initPuzzle();
            }

            if (state == 0x1c) {
                initWord();
            }

            if (state == 0x1b) {
                initLevel();
                // Returns before the frame-range checks; it does not matter here, because frame 1
                // falls in neither range.
                return;
            }
        }

        else if (frameCounter >= 0xD && frameCounter <= 0x10) {
            drawStageStep(frameCounter - 0xD);
        }

        else if (frameCounter == 0x1F) {
            textRenderer.loopCount = 1;
            // At frame 31 the transition hands over to the matching play state three codes lower,
            // so 0x1A becomes 0x17.
            state -= 3;
        }
    }

    /**
     * Only steps 0 and 3 do work; steps 1 and 2 spread the loading over frames with nothing to
     * draw.
     */
    private static void drawStageStep(int step) {
        switch (step) {
            case 0:

                bufferGraphics.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
                bufferGraphics.clipRect(0, 0, 176, 208);
                backdrop.draw(bufferGraphics, 0, 0x58, 0x68, 0, 0, 0);

                releaseAllSounds();

                queueSoundsForScene();
                queueMenuSounds();
                loadGameSounds();
                loadAllSounds();
                System.gc();

                if (state == 0x1A) {
                    drawSetupScreen();

                    prefetchResultSound();
                    // The puzzle screen uses menuSprites[0] as spriteSheet, and drawPuzzleBoard on
                    // step 3 depends on this assignment.
                    spriteSheet = menuSprites[0];
                }

                if (state == 0x1c) {
                    spriteSheet = menuSprites[2];

                    drawGameOver();
                    prefetchLevelSounds();
                }

                if (state == 0x1b) {
                    spriteSheet = menuSprites[1];

                    prefetchBonusSounds();
                    drawTitle();
                }
                break;

            case 3:
                if (state == 0x1A) {
                    drawPuzzleBoard();
                }
                System.gc();
                break;
        }
    }

    /**
     * restart selects how the player is re-entered: false applies command 0xF1, true applies a
     * pending mapWidth command, and otherwise the player is reset to action 0.
     */
    private static void resetGame(boolean restart) {
        releaseResources();

        if (levelStack[stackDepth] != 8) {

            bonusB = 0;

            parseObjectList();

            resetLevelState(4);
            // The player's shape and parameter 0x17 are copied from entries 7 and 8 of
            // boundsArray.
            player.cooldown = boundsArray[7];
            player.params[0x17] = boundsArray[8];
            if (!restart) {
                applyCommand(0xF1, 0x32);
            } else if (mapWidth != 0) {
                applyCommand(mapWidth, 0x64);
            } else {
                player.params[16] = 1;
                player.setAnimation(0);
            }
        }

        // -1 marks the back position as unset, and clearPending asks for a clear before the next
        // draw.
        backY = -1;
        backX = -1;
        clearPending = true;

        // Level code 8 leaves through popState with state 6; any other level loads its sounds and
        // goes to state 0x10.
        if (levelStack[stackDepth] == 8) {
            state = 6;
            popState();
        } else {
            loadSoundsForScene();
            if (!fullAudio) {
                loadSoundTail();
            }
            state = 0x10;
        }
        // mapWidth is consumed here, so a later restart without a new value takes the default
        // reset path.
        mapWidth = 0;
        textRenderer.reset();
    }

    private static void drawHeaderFooter(int top, int bottom) {

        bufferGraphics.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
        bufferGraphics.clipRect(0, 0, 176, 208);

        bufferGraphics.setColor(0x000000);
        bufferGraphics.fillRect(0, 0, 176, 16);
        bufferGraphics.fillRect(0, 192, 176, 16);

        textRenderer.palette = 3;

        // -1 skips a bar. Otherwise the bar is 20 pixels tall with rules at y 20 and 22, and its
        // string is centred at x 88; the footer bar starts at y 187.
        if (top != -1) {

            bufferGraphics.setColor(0x000000);
            bufferGraphics.fillRect(0, 0, 176, 20);

            bufferGraphics.setColor(0x3994CE);

            bufferGraphics.drawLine(0, 20, 176, 20);
            bufferGraphics.drawLine(0, 22, 176, 22);

            textRenderer.drawText(bufferGraphics, getString(2, top), 0x58, 0xA, 176, 0x3);
        }

        if (bottom != -1) {

            bufferGraphics.setColor(0x000000);
            bufferGraphics.fillRect(0, 0xBB, 176, 20);

            bufferGraphics.setColor(0x3994CE);

            bufferGraphics.drawLine(0, 0xBB, 176, 0xBB);
            bufferGraphics.drawLine(0, 0xB9, 176, 0xB9);

            textRenderer.drawText(bufferGraphics, getString(2, bottom), 0x58, 0xC5, 176, 0x3);
        }

        drawPageArrows(bufferGraphics, 0x2F, 0x31);

    }

    private static void blinkHeader() {
        blinkTimer--;

        // Called while blinkTimer is positive, so the remainder is never negative. Every four
        // frames out of eight the header is covered, making the text blink; starting at 40, the
        // first cover happens at 35.
        if ((blinkTimer % 8) < 4) {
            screenGraphics.setColor(0x000000);
            screenGraphics.fillRect(0, 0, 176, 20);

            screenGraphics.setColor(0x3994CE);

            screenGraphics.drawLine(0, 20, 176, 20);
            screenGraphics.drawLine(0, 22, 176, 22);
        }
    }

    private static void initPuzzle() {
        needsRefresh = true;
        showPercent = false;
        redrawPanel = true;
        lockTimer = 0;
        animTimer = -1;
        cursor = 0;
        highScore = 0;
        blinkCounter = 3;

        cellFlags = new int[4];
        cellAge = new int[4];
        cellIndex = new int[4];
        cellVisited = new boolean[4];

        // Shuffle each cell so that it never starts on its solution
        for (int i = 0; i < 4; i++) {
            cellVisited[i] = false;
            // The target index is the answer shifted by a random age. If the random flag would
            // already satisfy (flag + age) % 3 == index, it is bumped by one. Example: answer 2
            // and age 1 give index 0; a flag of 2 gives (2+1)%3 = 0, a match, so the flag becomes
            // 0 and the value (0+1)%3 = 1 is wrong.
            cellAge[i] = nextRandom() % 3;
            cellIndex[i] = (directionSpeeds[optionCycle][i] + cellAge[i]) % 3;
            cellFlags[i] = nextRandom() % 3;
            if (((cellFlags[i] + cellAge[i]) % 3) == cellIndex[i]) {
                cellFlags[i]++;
            }
            cellFlags[i] %= 3;
        }

        // -1 marks that no ending animation is running, and animTimer -1 that no check is in
        // progress.
        animF = -1;
        blinkTimer = 40;
        // Time allowance in ticks: 3600/5 = 720 at difficulty 0 and 3600/6 = 600 at difficulty 1.
        anim = (60 * 60) / (5 + difficulty);
    }

    private static void drawRoundedFrame(Graphics graphics, int x, int y, int w, int h) {

        // Three nested outlines 0, 1 and 2 pixels outside the rectangle, so the outer edge spans
        // w+4 by h+4.
        graphics.setColor(0x3994CE);
        graphics.drawRoundRect(x - 0, y - 0, w + 0, h + 0, 4, 4);

        graphics.setColor(0x4AADE7);
        graphics.drawRoundRect(x - 1, y - 1, w + 2, h + 2, 4, 4);

        graphics.setColor(0x3994CE);
        graphics.drawRoundRect(x - 2, y - 2, w + 4, h + 4, 4, 4);

    }

    private static void drawSetupScreen() {

        drawHeaderFooter(0x64, 0x61);

        // The first frame encloses the 86x110 board area that drawPuzzleBoard fills. The third, at
        // (8,40) sized 60x76, has an outer edge of (6,38) by 64x80, which is the window the
        // transition reveals.
        drawRoundedFrame(bufferGraphics, 0x50, 0x28, 0x56, 0x6E);
        drawRoundedFrame(bufferGraphics, 0xF, 0x84, 0x25, 0x10);
        drawRoundedFrame(bufferGraphics, 0x8, 0x28, 0x3C, 0x4C);

        buttonPanelC.draw(bufferGraphics, optionCycle, 0x8, 0x28, 0, 0, 0);

    }

    private static void drawPuzzleBoard() {

        bufferGraphics.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
        bufferGraphics.clipRect(0, 0, 176, 208);

        bufferGraphics.setColor(0x0C0C0C);
        // setClip replaces the earlier clip, so the board drawing below stays inside the board
        // rectangle.
        bufferGraphics.setClip(0x50, 0x28, 0x56, 0x6E);
        bufferGraphics.fillRect(0x50, 0x28, 0x56, 0x6E);

        // Highlight the row of the selected cell
        int frame = cursor * 3 + cellFlags[cursor];
        // Positions are passed with 8 fractional bits, 0x7B00 and 0x9100 being pixel (123,145).
        // Only entries 1 and 3 are converted back to pixels.
        spriteSheet.getSpriteBounds(bounds, frame, 0x7B00, 0x9100, 0, 0, 0);
        bounds[1] >>= 8;
        bounds[3] >>= 8;

        bounds[1] -= 2;
        // The band is widened by 2 pixels at each end of the span. Example: top 60 and bounds[3]
        // 80 give top 58 and height 24, covering 58 to 82.
        bounds[3] -= bounds[1] - 2;

        bufferGraphics.setColor(0x2728);
        bufferGraphics.fillRect(0x50, bounds[1], 0x56, bounds[3]);

        spriteSheet.palette = 0;
        spriteSheet.draw(bufferGraphics, 0xC, 0x7b, 0x91, 0, 0, 0);

        for (int k = 0; k < 4; k++) {
            int cell;
            frame = (cell = directionOrder[k]) * 3 + cellFlags[cell];

            // While the check animation runs, the selected cell loses its highlight colour.
            if (cell != cursor || animTimer > 0) {
                spriteSheet.palette = 0;
                spriteSheet.draw(bufferGraphics, frame, 0x7b, 0x91, 0, 0, 0);
            } else {
                spriteSheet.palette = 1;
                spriteSheet.draw(bufferGraphics, frame, 0x7b, 0x91, 0, 0, 0);
                spriteSheet.palette = 0;
            }
        }

    }

    private static void updatePuzzle() {
        int matches = 0;

        // The countdown pauses once an ending animation has started.
        if (animF < 0) {
            anim--;
        }

        if (animF > 0) {
            animF--;
        }

        // Time is up
        if (anim < 0) {
            anim = 0;
            if (animF == -1) {
                animF = 19;
                animG = 1;
                stopAllPlayers();
                playSound(4);
            }
        }

        if (animTimer >= 0) {
            animTimer--;
        }

        // The check animation has finished: score the cells
        if (animTimer == 0) {
            showPercent = true;
            for (int i = 0; i < 4; i++) {
                if (((cellFlags[i] + cellAge[i]) % 3) == cellIndex[i]) {
                    cellVisited[i] = true;
                    matches += 3;
                }
            }

            // Narrows the cursor limits past solved cells at either end. With all cells solved,
            // highScore stops at 4 before indexing and blinkCounter at -1.
            while (highScore <= 3 && cellVisited[highScore]) {
                highScore++;
            }

            while (blinkCounter >= 0 && cellVisited[blinkCounter]) {
                blinkCounter--;
            }

            lockTimer = (matches * 100) / (4 * 3);

            int prevCursor = cursor;

            // Moves the cursor to the next unsolved cell, wrapping modulo 4, and stops after a
            // full lap if every cell is solved.
            while (cellVisited[cursor]) {
                cursor++;
                cursor %= 4;
                if (cursor == prevCursor) {
                    break;
                }
            }

            if (cursor != prevCursor) {
                drawPuzzleBoard();
            }
        }

        // The footer changes at tick 11, the first after a check starts, at tick 0, and once the
        // puzzle is fully solved (only 100 exceeds 80).
        if (animTimer == 11 || animTimer == 0 || lockTimer > 80) {
            redrawPanel = true;
        }

        if (redrawPanel) {
            redrawPanel = false;
            if (animTimer > 0) {
                drawHeaderFooter(0x64, 0x62);
            } else if (lockTimer > 80) {
                drawHeaderFooter(0x64, 0x63);
            } else {
                drawHeaderFooter(0x64, 0x61);
            }
        }

        screenGraphics.setClip(0, 0, 176, 208);
        screenGraphics.clipRect(0, 0, 176, 208);
        screenGraphics.drawImage(backBuffer, 0, 0, 0x14);

        if (blinkTimer > 0) {
            blinkHeader();
        }

        if (showPercent) {
            if (lockTimer > 80) {
                // Full completion is shown as 99, and the dialog colour switches to 1 for that
                // value.
                if (lockTimer >= 0x64) {
                    lockTimer = 0x63;
                }
                screenGraphics.setColor(0x00FF00);
            } else {
                screenGraphics.setColor(0xFF0000);
            }

            if (dialog != null) {
                dialog.palette = (lockTimer == 0x63 ? 1 : 2);
                dialog.drawString(screenGraphics, "" + lockTimer + "%", 50, 0x91, 0x28);

            }
        }

        if (animTimer <= 0) {
            // The outline pulses by blending two colours with a weight of |4 - anim%8| out of 4,
            // so anim%8 of 0 gives weight 4 and anim%8 of 4 gives weight 0.
            screenGraphics.setColor(Sprite.blendColor(0x95C2DF, 0x196FA6,
                    abs(4 - (anim % 8)), 4));
            screenGraphics.drawRoundRect(0x4F, bounds[1] - 0, 0x57, bounds[3] + 0, 0xA, 0xA);
            screenGraphics.drawRoundRect(0x4E, bounds[1] - 1, 0x59, bounds[3] + 2, 0xA, 0xA);
        }

        if (animTimer > 0) {

            screenGraphics.setClip(0x50, 0x28, 0x56, 0x6E);
            // Ticks 12 to 7 sweep a bar up from y 150 toward y 58; ticks 6 to 1 sweep it down from
            // y 35 to y 127. The colour order is reversed between halves, so the same edge leads
            // in both directions.
            if (animTimer > 6) {
                int slide = (animTimer - 6) * 0x6E / 6;

                screenGraphics.setColor(0x95C2DF);
                screenGraphics.fillRect(0x50, 0x28 + slide, 0x56, 2);
                screenGraphics.setColor(0x4D9ED2);
                screenGraphics.fillRect(0x50, 0x2A + slide, 0x56, 2);
                screenGraphics.setColor(0x196FA6);
                screenGraphics.fillRect(0x50, 0x2C + slide, 0x56, 3);
            } else {
                int slide = animTimer * 0x6E / 6;

                screenGraphics.setColor(0x196FA6);
                screenGraphics.fillRect(0x50, 0x91 - slide, 0x56, 3);
                screenGraphics.setColor(0x4D9ED2);
                screenGraphics.fillRect(0x50, 0x93 - slide, 0x56, 2);
                screenGraphics.setColor(0x95C2DF);
                screenGraphics.fillRect(0x50, 0x95 - slide, 0x56, 2);
            }
        } else {

            screenGraphics.setClip(0, 0, 176, 208);
            screenGraphics.clipRect(0, 0, 176, 208);

            // After scoring, the cursor may sit on a solved cell, so it moves forward to the first
            // unsolved one.
            if (cellVisited[cursor]) {
                for (int k = 0; k < 4; k++) {
                    if (!cellVisited[(cursor + k) % 4]) {
                        cursor = (cursor + k) % 4;
                        break;
                    }
                }
            }

            if (!cellVisited[cursor]) {
                int midY = bounds[1] + (bounds[3] >> 1);

                // The left arrow appears only when the cell value can still decrease (above 0),
                // and the right arrow only when it can increase (below 2). Both bob by a few
                // pixels as anim changes.
                if ((cellFlags[cursor] + cellAge[cursor]) % 3 > 0) {
                    spriteSheet.draw(screenGraphics, 0xd, 0x52
                            - (1 - ((anim >> 1) & 3)), midY, 0, 0, 0);
                }

                if (((cellFlags[cursor] + cellAge[cursor]) % 3) < 2) {
                    spriteSheet.draw(screenGraphics, 0xd, 0xa4
                            + (2 - ((anim >> 1) & 3)), midY, 1, 0, 0);
                }
            }

            // The top and bottom arrows mark that the cursor can still move toward lower or higher
            // unsolved cells.
            if (cursor > highScore) {
                spriteSheet.draw(screenGraphics, 0xe, 0x7b, 0x28
                        - abs(1 - ((anim >> 2) & 3)), 0, 0, 0);
            }

            if (cursor < blinkCounter) {
                spriteSheet.draw(screenGraphics, 0xe, 0x7b, 0x96
                        + abs(1 - ((anim >> 2) & 3)), 2, 0, 0);
            }
        }

        // 720 equals the starting time at difficulty 0.
        drawClock(720, 8, true);

        screenGraphics.setColor(0xFF0000);

        // Only a full solve (100) exceeds 80; it starts the winning ending with 20 frames and
        // animG -1, guarded to start once.
        if (lockTimer > 0x50) {
            if (animF == -1) {
                animF = 20;
                animG = -1;
                stopAllPlayers();
                playSound(5);
            }
        }

        else {
            if (anim == 0 && animF == -1) {
                animF = 19;
                animG = 1;
                stopAllPlayers();
                playSound(4);
            }
        }

        // The check key starts the 12-tick check animation, but only while no ending is running.
        if ((keyState & 0x4020) != 0 && animF < 0) {
            playSound(0x13);
            animTimer = 12;
        } else if ((keyState & 0x8000) != 0) {
            resetLevel2();
            return;
        }

        else if (animTimer < 0 && animF < 0) {
            int prevCursor = cursor;
            int flagValue = cellFlags[cursor];

            // Moving up steps to lower cells. Stepping over a solved cell adds 3 modulo 4, which
            // is one step back: from cursor 3 with cell 2 solved, 2 becomes 5 % 4 = 1.
            if ((keyState & 0x404) != 0 && cursor > highScore) {
                cursor--;
                do {
                    if (cellVisited[cursor]) {
                        cursor += 3;
                        cursor %= 4;
                    } else {
                        break;
                    }
                } while (cursor != prevCursor);
            }

            else if ((keyState & 0x900) != 0 && cursor < blinkCounter) {
                cursor++;
                do {
                    if (cellVisited[cursor]) {
                        cursor++;
                        cursor %= 4;
                    } else {
                        break;
                    }
                } while (cursor != prevCursor);
            }

            else if (!cellVisited[cursor]) {
                // Values never wrap: adding 2 modulo 3 decrements only above 0, and the increment
                // applies only below 2.
                if ((keyState & 0x1010) != 0 && (((cellFlags[cursor] + cellAge[cursor]) % 3) > 0)) {
                    cellFlags[cursor] += 2;
                    cellFlags[cursor] %= 3;
                } else if ((keyState & 0x2040) != 0
                        && (((cellFlags[cursor] + cellAge[cursor]) % 3) < 2)) {
                    cellFlags[cursor]++;
                    cellFlags[cursor] %= 3;
                }
            }

            // The board is redrawn only when the selection or the cell value changed, which also
            // refreshes bounds for the highlight.
            if (cursor != prevCursor || cellFlags[cursor] != flagValue) {
                drawPuzzleBoard();
            }
        }

        if (drawTurnBanner()) {
            return;
        }

    }

/*
 * Runs two timed puzzles on a full-screen canvas, all through static state: a 4x4 board of
 * rotating pipe pieces, and a word-typing round that uses multi-tap letter keys. initLevel loads a
 * level's piece types and rotations from animTable and derives per-side link flags with
 * setConnections. updateGame then runs each frame: it handles cursor moves and rotations and
 * traces the live wire with the recursive drawWire. The wire runs from an entry stub left of cell
 * 4 toward an exit past cell 11. updateNameEntry runs the word round against levelNames. Static
 * scenery is painted once into backBuffer through bufferGraphics and copied to screenGraphics
 * every frame before the moving parts are drawn.
 */
// Full-screen game canvas: title, board play, name entry and level logic.
    public static boolean stateFlag;
    public static int timer;
    public static Sprite buttonPanelD;
    /**
     * Position of the white pulse on the wire: depth blinkCounter2/2, first half of that segment
     * when even, second half when odd.
     */
    public static int blinkCounter2;
    /**
     * Frames left in the reset sequence started when the wire reaches a type-4 piece; while it is
     * 0 or more, input and the countdown are frozen.
     */
    public static int jumpCount;
    /**
     * Cell of the type-4 piece that started the reset sequence.
     */
    public static int dropCount;
    /**
     * Per-cell piece type 0..4; its sprite frame is type*8 + rotation*2, plus 1 for the
     * highlighted variant, so type 2 at rotation 3 uses frame 22.
     */
    public static int[] pieceTypes;
    /**
     * Per-cell rotation 0..3 in quarter turns; each rotation adds 1 modulo 4.
     */
    public static int[] colWidths;
    /**
     * Per-cell side flags indexed up 0, right 1, down 2, left 3; two cells link only when their
     * facing sides both read 3.
     */
    public static int[][] connections;
    /**
     * Visited marks for one wire trace, so drawWire stops at cells already drawn this frame.
     */
    public static int[] gridIndex;
    /**
     * Cursor highlight timer: 0 after a move, 10 after a rotation, decremented every frame; the
     * highlight shows only while it is 0 or more.
     */
    public static int animA;
    /**
     * Key state that produced the last candidate letter, compared with the next press to choose
     * between cycling and restarting a group.
     */
    public static int animB;
    public static byte letterCycle;
    /**
     * Letters accepted so far in the word round.
     */
    public static String enteredName;
    /**
     * The three words shown as rows in the word round; each needs at least four characters since
     * up to charAt(3) is read.
     */
    public static String words[];
    /**
     * Candidate letter from the last key press; 0 means none.
     */
    public static char currentLetter;
    /**
     * Row being typed, chosen by its first letter; set to -1 after a finished row is rejected.
     */
    public static int animC;
    /**
     * Row whose completion ends the word round with the success state.
     */
    public static int animD;
    /**
     * Letters typed into the selected row, 0..4; at 4 the countdown and input stop.
     */
    public static int animE;
    /**
     * Rows still selectable; a finished row that is not animD is cleared here and drawn in red.
     */
    public static boolean[] cellVisited2;
    /**
     * Set when the typed letters or candidate change, so updateNameEntry repaints that strip of
     * the back buffer.
     */
    public static boolean musicOn3;
    public static boolean needsRowRedraw;
    /**
     * Diameter of the pulsing ring in the word round, grown each frame and wrapped from above 350
     * back to 70.
     */
    public static int animH;

    /**
     * Paints the title scene into the back buffer, including all 16 pieces in their plain frames
     * on the 22-pixel grid whose top-left cell centre is (55,64).
     */
    private static void drawTitle() {
        drawHeaderFooter(101, -1);
        spriteSheet.draw(bufferGraphics, 40, 88, 102, 0, 0, 0);
        bufferGraphics.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
        bufferGraphics.clipRect(0, 0, 176, 208);
        for (int i = 0; i < 16; i++) {
            int x = 55 + ((i % 4) * 22);
            int y = 64 + ((i / 4) * 22);
            spriteSheet.draw(bufferGraphics, (0 + (pieceTypes[i] * 4) * 2) + colWidths[i] * 2, x, y, 0, 0, 0);
        }
        drawPageArrows(bufferGraphics, 47, 49);
    }

    /**
     * Runs one board frame: ticks timers, copies the back buffer, handles one key action, traces
     * the wire, draws cursor and reset sequence, then checks for leaving.
     */
    private static void updateGame() {
        // The countdown runs only during normal play; it stops once the round is decided or during
        // a reset sequence.
        if (animF == -1 && jumpCount < 0) {
            anim--;
        } else if (animF > 0) {
            animF--;
        }
        animA--;
        // Only the first frame that hits 0 while still playing starts the timeout; later frames
        // just keep the value clamped.
        if (anim < 0) {
            anim = 0;
            if (animF == -1) {
                animF = 19;
                animG = 1;
                stopAllPlayers();
                playSound(4);
            }
        }
        screenGraphics.setClip(0, 0, 176, 208);
        screenGraphics.clipRect(0, 0, 176, 208);
        screenGraphics.drawImage(backBuffer, 0, 0, 20);
        if (blinkTimer > 0) {
            blinkHeader();
        }
        // After success, sprite 41 shows on every other frame as animF counts down.
        if ((animF & 1) == 0 && animG == -1) {
            spriteSheet.draw(screenGraphics, 41, 88, 102, 0, 0, 0);
        }
        if (animF == -1 && jumpCount < 0) {
            // Adding 12 modulo 16 moves up one row with wrap, so cell 1 goes to 13.
            if ((keyState & 1028) != 0) {
                cursor += 12;
                cursor %= 16;
                animA = 0;
            } else if ((keyState & 2304) != 0) {
                cursor += 4;
                cursor %= 16;
                animA = 0;
            } else if ((keyState & 4112) != 0) {
                // Left wraps inside the row: column 0 jumps to column 3, so cell 8 goes to 11.
                if (cursor % 4 == 0) {
                    cursor += 3;
                } else {
                    cursor--;
                }
                animA = 0;
            } else if ((keyState & 8256) != 0) {
                // Right wraps inside the row, so cell 11 goes back to 8.
                if (cursor % 4 == 3) {
                    cursor -= 3;
                } else {
                    cursor++;
                }
                animA = 0;
            } else if ((keyState & 16416) != 0) {
                // Rotate the piece under the cursor by one quarter turn
                playSound(21);
                // Each open bit moves one side clockwise while every side keeps its own neighbour
                // bit, so a piece open up and down becomes open right and left; side 3 is saved
                // because it is overwritten before side 0 reads it.
                int saved = connections[cursor][3];
                connections[cursor][3] = (connections[cursor][2] & 2) | (connections[cursor][3] & 1);
                connections[cursor][2] = (connections[cursor][1] & 2) | (connections[cursor][2] & 1);
                connections[cursor][1] = (connections[cursor][0] & 2) | (connections[cursor][1] & 1);
                connections[cursor][0] = (saved & 2) | (connections[cursor][0] & 1);
                colWidths[cursor]++;
                colWidths[cursor] %= 4;
                animA = 10;
                blinkCounter2 = 0;
                int x = 55 + ((cursor % 4) * 22);
                int y = 64 + ((cursor / 4) * 22);
                // The cell is repainted in the back buffer, frame 43 under the new rotation frame,
                // so later frames show the turned piece.
                bufferGraphics.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
                bufferGraphics.clipRect(0, 0, 176, 208);
                spriteSheet.draw(bufferGraphics, 43, x, y, 0, 0, 0);
                spriteSheet.draw(bufferGraphics, (0 + (pieceTypes[cursor] * 4) * 2) + colWidths[cursor] * 2, x, y, 0, 0, 0);
            }
        }
        screenGraphics.setColor(16711680);
        gridIndex = null;
        gridIndex = new int[16];
        // The wire is traced every frame of play, on the single frame animF is 20, and on two of
        // every four reset-sequence frames so it blinks red.
        if ((jumpCount < 0 && (animF < 0 || (animF > 19 && (animF & 1) == 0))) || (jumpCount >= 0 && jumpCount % 4 < 2)) {
            blinkCounter2++;
            comboCount = 0;
            // The trace enters cell 4 from the left and is live only if that cell opens on its
            // left side.
            drawWire(-1, 4, (connections[4][3] & 2) == 2, 0);
            // animF reads 20 here only on the frame drawWire reached the exit, so this sound plays
            // once.
            if (animF == 20) {
                stopAllPlayers();
                playSound(5);
            }
        }
        // Example: a trace of depth 3 wraps the pulse counter at 8, so the pulse visits depths 0
        // to 3, two frames each.
        blinkCounter2 %= 2 * (comboCount + 1);
        screenGraphics.setClip(0, 0, 176, 208);
        screenGraphics.clipRect(0, 0, 176, 208);
        int cursorX = 55 + ((cursor % 4) * 22);
        int cursorY = 64 + ((cursor / 4) * 22);
        // The highlighted variant is the plain frame plus 1, blinking on two of every four
        // countdown frames.
        if (animA >= 0 && anim % 4 < 2) {
            spriteSheet.draw(screenGraphics, (1 + (pieceTypes[cursor] * 4) * 2) + colWidths[cursor] * 2, cursorX, cursorY, 0, 0, 0);
        }
        // Under 100 ticks left the cursor switches to its warning frames
        if (anim / 6000 == 0 && (anim / 600) % 10 == 0 && (anim % 600) / 100 == 0) {
            int frame;
            // Example: anim 57 gives frame 0, 58 gives 3 and 59 gives 4, so the warning cycles 0,
            // 3, 4 instead of 0, 1, 2.
            if ((frame = anim % 3) > 0) {
                frame += 2;
            }
            cursorSprite.palette = frame;
        } else {
            cursorSprite.palette = (anim % 6) / 2;
        }
        cursorSprite.draw(screenGraphics, 0, cursorX, cursorY, 0, 0, 0);
        // During the reset sequence the type-4 cell alternates every two frames between a text
        // dialog and its piece.
        if (jumpCount >= 0) {
            int dropX = 55 + ((dropCount % 4) * 22);
            int dropY = 64 + ((dropCount / 4) * 22);
            if (jumpCount % 4 < 2) {
                screenGraphics.setColor(16711680);
                dialog.palette = 2;
                dialog.drawText(screenGraphics, getString(2, 102), 88, 33, 176, 17);
            } else {
                spriteSheet.draw(screenGraphics, (0 + (pieceTypes[dropCount] * 4) * 2) + colWidths[dropCount] * 2, dropX, dropY, 0, 0, 0);
            }
        }
        // At the end of the sequence every rotation returns to the level's start and flags are
        // rebuilt from zero, since setConnections only sets bits.
        if (jumpCount == 0) {
            stopAllPlayers();
            bufferGraphics.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
            bufferGraphics.clipRect(0, 0, 176, 208);
            for (int cell = 0; cell < 16; cell++) {
                colWidths[cell] = puzzleGrids[(optionCycle * 2) + 1][cell];
                connections[cell][0] = 0;
                connections[cell][1] = 0;
                connections[cell][2] = 0;
                connections[cell][3] = 0;
                setConnections(cell);
                int x = 55 + ((cell % 4) * 22);
                int y = 64 + ((cell / 4) * 22);
                spriteSheet.draw(bufferGraphics, 43, x, y, 0, 0, 0);
                spriteSheet.draw(bufferGraphics, (0 + (pieceTypes[cell] * 4) * 2) + colWidths[cell] * 2, x, y, 0, 0, 0);
            }
        }
        // Runs every frame, so an idle value keeps falling below -1; all checks only test for
        // negative.
        jumpCount--;
        drawClock(600, 10, false);
        // Leaving through resetLevel2 or a true drawTurnBanner returns before System.gc.
        if ((keyState & 32768) != 0) {
            resetLevel2();
            return;
        }
        if (drawTurnBanner()) {
            return;
        }
        System.gc();
    }

    // Draws the wire from one cell to the next and follows every connected side onward.
    private static void drawWire(int from, int to, boolean powered, int depth) {
        int clipX;
        int clipY;
        // A cell already marked this trace is treated as unpowered, which ends recursion there and
        // keeps board loops from recursing forever.
        if (to != -2) {
            if (gridIndex[to] == 1) {
                powered = false;
            } else {
                gridIndex[to] = 1;
            }
        } else if (animF == -1 && jumpCount < 0) {
            animF = 20;
            animG = -1;
        }
        if (depth > comboCount) {
            comboCount = depth;
        }
        // The clip opens to the full screen only for a powered segment whose two facing sides both
        // read 3; otherwise it is narrowed near the source cell.
        boolean clipLocal = true;
        if (to != -2) {
            if (from == to - 4 && (connections[to][0] & 3) == 3 && (connections[to - 4][2] & 3) == 3) {
                clipLocal = false;
            }
            if (from == to + 1 && (connections[to][1] & 3) == 3 && (connections[to + 1][3] & 3) == 3) {
                clipLocal = false;
            }
            if (from == to + 4 && (connections[to][2] & 3) == 3 && (connections[to + 4][0] & 3) == 3) {
                clipLocal = false;
            }
            if (from == to - 1 && (connections[to][3] & 3) == 3 && (connections[to - 1][1] & 3) == 3) {
                clipLocal = false;
            }
            // Cell 11 opens to the exit when its right side is exactly 2: open, with no neighbour
            // bit because it is in column 3.
            if (to == 11 && connections[to][1] == 2) {
                clipLocal = false;
            }
            if (!powered) {
                clipLocal = true;
            }
            if (to == -2) {
                clipLocal = false;
            }
        }
        if (clipLocal) {
            if (from == -1) {
                clipX = 33;
                clipY = 86;
            } else {
                clipX = 55 + ((from % 4) * 22);
                clipY = 64 + ((from / 4) * 22);
            }
            screenGraphics.setClip(0, 0, 176, 208);
            screenGraphics.clipRect(clipX - 11, clipY - 11, 22, 22);
        } else {
            screenGraphics.setClip(0, 0, 176, 208);
            screenGraphics.clipRect(0, 0, 176, 208);
        }
        if (to != -2 && pieceTypes[to] == 4 && jumpCount < 0) {
            stopAllPlayers();
            playSound(17);
            jumpCount = 32;
            dropCount = to;
            animF = -1;
        }
        int fromY = 0;
        int fromX = 0;
        int toY = 0;
        int toX = 0;
        // Example: from 5 to 6 draws (77,86) to (99,86); the exit stub runs from cell 11's centre
        // (121,108) to (143,108).
        if (to == -2 || from == -1) {
            if (to == -2) {
                fromX = 121;
                fromY = 108;
                toX = 143;
                toY = 108;
            } else {
                fromX = 33;
                fromY = 86;
                toX = 55;
                toY = 86;
            }
        } else {
            fromX = 55 + ((from % 4) * 22);
            fromY = 64 + ((from / 4) * 22);
            toX = 55 + ((to % 4) * 22);
            toY = 64 + ((to / 4) * 22);
        }
        // Green during play, red during the reset sequence.
        if (jumpCount < 0) {
            screenGraphics.setColor(65280);
        } else {
            screenGraphics.setColor(16711680);
        }
        // Offsets -1 and 0 draw two shifted lines, giving a two-pixel wire.
        for (int offset = -1; offset < 1; offset++) {
            screenGraphics.drawLine(fromX + offset, fromY + offset, toX + offset, toY + offset);
        }
        // Only the segment at the pulse depth gets a white half, so the pulse advances half a
        // segment per frame.
        if (depth == blinkCounter2 / 2) {
            screenGraphics.setColor(16777215);
            if ((blinkCounter2 & 1) == 0) {
                for (int offset = -1; offset < 1; offset++) {
                    screenGraphics.drawLine(fromX + offset, fromY + offset, ((toX + fromX) >> 1) + offset, ((toY + fromY) >> 1) + offset);
                }
            } else {
                for (int offset = -1; offset < 1; offset++) {
                    screenGraphics.drawLine(((toX + fromX) >> 1) + offset, ((toY + fromY) >> 1) + offset, toX + offset, toY + offset);
                }
            }
        }
        if (to != -2) {
            int cellX = 55 + ((to % 4) * 22);
            int cellY = 64 + ((to / 4) * 22);
            screenGraphics.setClip(0, 0, 176, 208);
            screenGraphics.clipRect(0, 0, 176, 208);
            // Each open side except the one entered from is followed, live only if the neighbour
            // opens back; the 3-test also needs the neighbour bit, so no index past the board edge
            // is read.
            if (powered) {
                if (from != to - 4 && (connections[to][0] & 3) == 3) {
                    drawWire(to, to - 4, (connections[to - 4][2] & 3) == 3, depth + 1);
                }
                if (from != to + 1 && (connections[to][1] & 3) == 3) {
                    drawWire(to, to + 1, (connections[to + 1][3] & 3) == 3, depth + 1);
                }
                if (from != to + 4 && (connections[to][2] & 3) == 3) {
                    drawWire(to, to + 4, (connections[to + 4][0] & 3) == 3, depth + 1);
                }
                if (from != to - 1 && (connections[to][3] & 3) == 3) {
                    drawWire(to, to - 1, (connections[to - 1][1] & 3) == 3, depth + 1);
                }
                if (to == 11 && connections[to][1] == 2) {
                    drawWire(to, -2, true, depth + 1);
                }
                screenGraphics.setClip(0, 0, 176, 208);
                screenGraphics.clipRect(0, 0, 176, 208);
                spriteSheet.draw(screenGraphics, 44, cellX, cellY, 0, 0, 0);
                return;
            }
            // An unpowered cell gets sprite 42 and no recursion; a powered one gets 44 after its
            // branches.
            spriteSheet.draw(screenGraphics, 42, cellX, cellY, 0, 0, 0);
        }
    }

    // Bit 1: side has a neighbour; bit 2: the piece opens on that side.
    private static void setConnections(int i) {
        // Expects the four sides to be zero first; neighbour bits go on every side not on the
        // board edge, so corner cell 0 gets only right and down.
        if (i / 4 != 0) {
            connections[i][0] = 1;
        }
        if (i / 4 != 3) {
            connections[i][2] = 1;
        }
        if (i % 4 != 0) {
            connections[i][3] = 1;
        }
        if (i % 4 != 3) {
            connections[i][1] = 1;
        }
        // Open sides are offsets from rotation r: type 0 opens r and r+2, type 1 r+1 and r+2, type
        // 2 r+1 to r+3, type 3 only r+2, type 4 all; type 1 at rotation 3 opens up and right.
        if (pieceTypes[i] == 0) {
            connections[i][colWidths[i]] = connections[i][colWidths[i]] | 2;
            connections[i][(colWidths[i] + 2) % 4] = connections[i][(colWidths[i] + 2) % 4] | 2;
            return;
        }
        if (pieceTypes[i] == 1) {
            connections[i][(colWidths[i] + 1) % 4] = connections[i][(colWidths[i] + 1) % 4] | 2;
            connections[i][(colWidths[i] + 2) % 4] = connections[i][(colWidths[i] + 2) % 4] | 2;
            return;
        }
        if (pieceTypes[i] == 2) {
            connections[i][(colWidths[i] + 1) % 4] = connections[i][(colWidths[i] + 1) % 4] | 2;
            connections[i][(colWidths[i] + 2) % 4] = connections[i][(colWidths[i] + 2) % 4] | 2;
            connections[i][(colWidths[i] + 3) % 4] = connections[i][(colWidths[i] + 3) % 4] | 2;
            return;
        }
        if (pieceTypes[i] == 3) {
            connections[i][(colWidths[i] + 2) % 4] = connections[i][(colWidths[i] + 2) % 4] | 2;
        } else if (pieceTypes[i] == 4) {
            connections[i][0] = connections[i][0] | 2;
            connections[i][1] = connections[i][1] | 2;
            connections[i][2] = connections[i][2] | 2;
            connections[i][3] = connections[i][3] | 2;
        }
    }

    /**
     * Allocates fresh board arrays and loads levelIndex's types and rotations, so it must run
     * before updateGame; the cursor starts on entry cell 4.
     */
    private static void initLevel() {
        needsRefresh = true;
        jumpCount = -1;
        dropCount = 0;
        animG = -1;
        pieceTypes = new int[16];
        colWidths = new int[16];
        connections = new int[16][4];
        cursor = 4;
        for (int i = 0; i < 16; i++) {
            pieceTypes[i] = puzzleGrids[(optionCycle * 2) + 0][i];
            colWidths[i] = puzzleGrids[(optionCycle * 2) + 1][i];
            setConnections(i);
        }
        animF = -1;
        animA = -1;
        // Example: difficulty 0 gives 600 frames, difficulty 5 gives 300.
        anim = 3000 / (5 + difficulty);
    }

    /**
     * Paints a static end screen into the back buffer with header 93 and sprite 24.
     */
    private static void drawGameOver() {
        drawHeaderFooter(93, -1);
        spriteSheet.draw(bufferGraphics, 24, 88, 104, 0, 0, 0);
        drawPageArrows(bufferGraphics, 47, 49);
    }

    /**
     * Runs one frame of the word round: countdown, repaint of name and rows, copy to screen,
     * pulsing ring, multi-tap input, then matching letters against the selected row.
     */
    private static void updateNameEntry() {
        if (animE < 4) {
            anim--;
        }
        if (anim < 0) {
            anim = 0;
            if (animF < 0) {
                animF = 19;
                animG = 1;
                stopAllPlayers();
                playSound(4);
            }
        }
        if (animF > 0) {
            animF--;
        }
        // Header 94 is used while animG is positive, after a timeout or during the pause after a
        // rejected row.
        if (needsRefresh) {
            needsRefresh = false;
            if (animG > 0) {
                drawHeaderFooter(94, -1);
            } else {
                drawHeaderFooter(93, -1);
            }
        }
        if (musicOn3) {
            musicOn3 = false;
            spriteSheet.draw(bufferGraphics, 0, 88, 104, 0, 0, 0);
            buttonPanelD.palette = 1;
            // Accepted letters use frame 1 at 12-pixel steps from x 66; the candidate letter and
            // caret sprite 23 take the next slot.
            for (int i = 0; i < enteredName.length(); i++) {
                buttonPanelD.draw(bufferGraphics, enteredName.charAt(i) - 'A', 66 + (i * 12), 98, 0);
            }
            buttonPanelD.palette = 0;
            if (currentLetter != 0 && animE < 4) {
                buttonPanelD.draw(bufferGraphics, currentLetter - 'A', 66 + (enteredName.length() * 12), 98, 0);
            }
            if (animE < 4) {
                spriteSheet.draw(bufferGraphics, 23, 66 + (enteredName.length() * 12), 98, 0, 0, 0);
            }
        }
        // The centre sprite and sound change as the countdown passes 225, 150 and 75 frames.
        if (animE == 4) {
            spriteSheet.draw(bufferGraphics, 20, 88, 104, 0, 0, 0);
        } else if (anim > 225) {
            playSound(13);
            spriteSheet.draw(bufferGraphics, 3, anim % 10, 88, 104, 0, 0, 0);
        } else if (anim > 150) {
            playSound(13);
            spriteSheet.draw(bufferGraphics, 4, anim % 5, 88, 104, 0, 0, 0);
        } else if (anim > 75) {
            playSound(14);
            spriteSheet.draw(bufferGraphics, 1, anim % 5, 88, 104, 0, 0, 0);
        } else {
            if (anim > 0) {
                playSound(15);
            }
            spriteSheet.draw(bufferGraphics, 2, anim % 3, 88, 104, 0, 0, 0);
        }
        if (needsRowRedraw) {
            needsRowRedraw = false;
            for (int row = 0; row < 3; row++) {
                bufferGraphics.setColor(52925);
                // Selected row: white outline and frame 3; disabled rows: red and frame 2; others
                // colour 52925 and frame 3.
                if (row == animC) {
                    bufferGraphics.setColor(16777215);
                    buttonPanelD.palette = 3;
                    bufferGraphics.drawRect(65, 28 + (17 * row) - 3, 45, 16);
                } else if (!cellVisited2[row]) {
                    bufferGraphics.setColor(16711680);
                    buttonPanelD.palette = 2;
                } else {
                    bufferGraphics.setColor(52925);
                    buttonPanelD.palette = 3;
                }
                bufferGraphics.drawRect(66, 28 + (17 * row) - 3 + 1, 43, 14);
                for (int col = 0; col < words[row].length(); col++) {
                    if (!cellVisited2[row]) {
                        buttonPanelD.palette = 2;
                    } else if ((row == animC && col == animE) || (cellVisited2[row] && col == 0 && animE == 0)) {
                        buttonPanelD.palette = 0;
                    } else {
                        buttonPanelD.palette = 3;
                    }
                    buttonPanelD.draw(bufferGraphics, words[row].charAt(col) - 'A', 70 + (col * 9), 28 + (17 * row), 0);
                }
            }
        }
        screenGraphics.setClip(0, 0, 176, 208);
        screenGraphics.clipRect(0, 0, 176, 208);
        screenGraphics.drawImage(backBuffer, 0, 0, 20);
        if (animG == -1 && animF >= 0) {
            spriteSheet.draw(screenGraphics, 22, 88, 104, 0, 0, 0);
        } else {
            spriteSheet.draw(screenGraphics, 21, 88, 104, 0, 0, 0);
        }
        // A blinking underline marks the slot for the next letter while the round is undecided.
        if (animF < 0) {
            if (anim % 4 < 2) {
                screenGraphics.setColor(608065);
            } else {
                screenGraphics.setColor(16777215);
            }
            screenGraphics.drawLine(66 + (enteredName.length() * 12), 110, 66 + (enteredName.length() * 12) + 9, 110);
        }
        drawClock(300, 12, false);
        screenGraphics.setClip(0, 0, 176, 208);
        screenGraphics.clipRect(0, 20, 176, 172);
        // The ring grows faster as time runs low: 20 above 225, 26 above 150, 33 above 75, then
        // 40; e.g. 340 plus 33 is 373, which wraps to 70.
        if (animF >= 0) {
            if (animG == -1) {
                screenGraphics.setColor(516354);
            } else {
                screenGraphics.setColor(13632515);
            }
            animH += 20;
        } else if (anim > 225) {
            screenGraphics.setColor(516354);
            animH += 20;
        } else if (anim > 150) {
            screenGraphics.setColor(516354);
            animH += 26;
        } else if (anim > 75) {
            screenGraphics.setColor(13632515);
            animH += 33;
        } else {
            screenGraphics.setColor(13632515);
            animH += 40;
        }
        if (animH > 350) {
            animH = 70;
        }
        screenGraphics.drawArc(88 - (animH >> 1) - 1, 104 - (animH >> 1) - 1, animH, animH, 0, 360);
        screenGraphics.drawArc(88 - (animH >> 1) - 2, 104 - (animH >> 1) - 2, animH + 2, animH + 2, 0, 360);
        // Multi-tap letter input on the number keys
        if (keyState != 0 && animF < 0) {
            int keyIndex = -1;
            int letterCount = 3;
            int firstLetter = 65;
            // Eight key bits map to groups starting at A, D, G, J, M, P, T and W; the P and W
            // groups hold four letters, the rest three.
            if ((keyState & 4) != 0) {
                keyIndex = 0;
                firstLetter = 65;
            } else if ((keyState & 8) != 0) {
                keyIndex = 1;
                firstLetter = 68;
            } else if ((keyState & 16) != 0) {
                keyIndex = 2;
                firstLetter = 71;
            } else if ((keyState & 32) != 0) {
                keyIndex = 3;
                firstLetter = 74;
            } else if ((keyState & 64) != 0) {
                keyIndex = 4;
                firstLetter = 77;
            } else if ((keyState & 128) != 0) {
                keyIndex = 5;
                firstLetter = 80;
                letterCount = 4;
            } else if ((keyState & 256) != 0) {
                keyIndex = 6;
                firstLetter = 84;
            } else if ((keyState & 512) != 0) {
                keyIndex = 7;
                firstLetter = 87;
                letterCount = 4;
            }
            if (keyIndex >= 0) {
                musicOn3 = true;
                // Repeating the same key state cycles inside the group and any other restarts it,
                // so three presses of the P group give P, Q, R.
                if (keyState != animB) {
                    letterCycle = 0;
                } else {
                    letterCycle = (byte) ((letterCycle + 1) % letterCount);
                }
                currentLetter = (char) (firstLetter + letterCycle);
                animB = keyState;
            }
        }
        // With nothing typed, the candidate picks the available row it starts; if several share
        // that letter, the last row wins.
        if (animE == 0) {
            for (int row = 0; row < 3; row++) {
                if (cellVisited2[row] && currentLetter == words[row].charAt(0)) {
                    animC = row;
                }
            }
        }
        // A letter is accepted only while time remains and only if it is the selected row's next
        // letter; candidate and cycle then clear so the next press starts fresh.
        if (anim > 0 && animC >= 0 && animE < 4 && currentLetter == words[animC].charAt(animE)) {
            enteredName = new StringBuffer().append(enteredName).append(currentLetter).toString();
            animE++;
            needsRowRedraw = true;
            currentLetter = (char) 0;
            letterCycle = (byte) 0;
            animB = 0;
            if (animE == 4) {
                // Finishing the animD row ends the round in success; finishing any other row
                // disables it, clears the entry and starts the pause in animG.
                if (animD == animC) {
                    animF = 20;
                    animG = -1;
                    stopAllPlayers();
                    playSound(5);
                } else {
                    needsRefresh = true;
                    musicOn3 = true;
                    needsRowRedraw = true;
                    animG = 22;
                    cellVisited2[animC] = false;
                    animC = -1;
                    animE = 0;
                    currentLetter = (char) 0;
                    enteredName = "";
                }
            }
        }
        // The pause counts 22 down to 2, then forces a full repaint and returns animG to -1.
        if (animG > 2) {
            animG--;
        }
        if (animG == 2) {
            needsRefresh = true;
            musicOn3 = true;
            needsRowRedraw = true;
            animG = -1;
        }
        // Same exits as updateGame: resetLevel2 or a true drawTurnBanner ends the frame.
        if ((keyState & 32768) != 0) {
            resetLevel2();
            return;
        }
        if (drawTurnBanner()) {
            return;
        }
    }

/*
 * Runs a Nokia full-screen canvas game whose state lives entirely in static fields shared by every
 * method. initWord sets up a word-pick minigame, drawClock draws its countdown, and drawTurnBanner
 * flashes the result and ends the round once the banner timer reaches zero. Each frame,
 * updateScroll eases the fixed-point camera toward its target and clamps it to the map. It then
 * builds the clip rectangle and paints tiles, background objects, effects and actors in layer
 * order, followed by optional scanlines. drawOverlay paints the curtain bars and one of two HUD
 * layouts, repainting only the regions whose dirtyFlags bits are set. setPendingAction and
 * clearPendingAction control the message box at the top of the screen.
 */
/**
 * Every member shown is static, so all methods share one set of fields, and the order in which a
 * frame calls them decides what ends up on screen.
 */
    /**
     * Builds three four-letter upper-case words and marks each one available. It picks one of them
     * as targetWord and resets every counter the minigame reads.
     */
    private static void initWord()
    {
        enteredName = new String();
        words = new String[3];
        cellVisited2 = new boolean[3];
        for(int word = 0; word < 3; word++)
        {
            cellVisited2[word] = true;
            words[word] = new String();
            for(int pos = 0; pos < 4; pos++)
            {
                // For a non-negative random value the letter is 'A' to 'Z'; for example, a result
                // of 30 gives 30 % 26 = 4, which is 'E'.
                char letter = (char)(65 + nextRandom() % 26);
                // first letters of neighbouring words must lie at least 4 apart
                if(pos == 0 && (word - 1 >= 0 && abs(letter - words[word - 1].charAt(0)) < 4 || word - 2 >= 0 && abs(letter - words[word - 2].charAt(0)) < 4))
                    pos--;
                else
                    words[word] = (new StringBuffer()).append(words[word]).append(letter).toString();
            }

        }

        animH = 70;
        wordsVisible = true;
        needsRefresh = true;
        inputEnabled = true;
        wordCursor = 0;
        animG = -1;
        currentLetter = '\0';
        animC = -1;
        // For a non-negative random value this is 0, 1 or 2, which indexes one of the three words
        // just built.
        animD = nextRandom() % 3;
        animE = 0;
        // A value of -1 keeps drawTurnBanner from drawing, because the banner only shows while
        // bannerTimer is between 0 and 18.
        animF = -1;
        // Integer division gives less time on higher difficulty: difficulty 0 gives 1500 / 5 =
        // 300, and difficulty 5 gives 1500 / 10 = 150.
        anim = 1500 / (5 + difficulty);
    }

    /**
     * Draws timeLeft, measured in ticks, as mm:ss plus a row of bar segments. The sign of
     * totalTime turns on blinking, and its magnitude sets how many ticks each bar segment is
     * worth.
     */
    private static void drawClock(int totalTime, int ticksPerSecond, boolean compact)
    {
        int barCount = 20;
        int barX = 18;
        int minutesTensX = 48;
        int minutesX = 64;
        int colonX = 86;
        int secondsTensX = 96;
        int secondsX = 112;
        int digitsY = 180;
        int barY = 188;
        // The compact layout moves the digits right and up by 8 pixels and draws 12 bars starting
        // at x = 83 instead of 20 bars starting at x = 18.
        if(compact)
        {
            barCount = 12;
            barX = 83;
            minutesTensX = 84;
            minutesX = 100;
            colonX = 122;
            secondsTensX = 132;
            secondsX = 148;
            digitsY = 172;
            barY = 180;
        }
        // less than ten seconds left: highlighted digits, blinking when totalTime is negative
        if(anim / (600 * ticksPerSecond) == 0 && (anim / (60 * ticksPerSecond)) % 10 == 0 && (anim % (60 * ticksPerSecond)) / (10 * ticksPerSecond) == 0)
        {
            // On even ticks nothing is drawn, so with a negative totalTime the last ten seconds
            // blink.
            if((anim & 1) == 0 && totalTime < 0)
                return;
            clockDigits.palette = 1;
        } else
        {
            clockDigits.palette = 0;
        }
        // For example, with 10 ticks per second and timeLeft 754: 754 / 6000 = 0, 754 / 600 % 10 =
        // 1, 754 % 600 / 100 = 1, and 754 % 100 / 10 = 5, so the clock shows 01:15.
        clockDigits.draw(screenGraphics, anim / (600 * ticksPerSecond), minutesTensX, digitsY, 0, 0, 0);
        clockDigits.draw(screenGraphics, (anim / (60 * ticksPerSecond)) % 10, minutesX, digitsY, 0, 0, 0);
        // The colon is drawn only during the first half of each second, so it blinks once per
        // second.
        if(anim % ticksPerSecond < (ticksPerSecond >> 1))
            clockDigits.draw(screenGraphics, 10, colonX, digitsY, 0, 0, 0);
        clockDigits.draw(screenGraphics, (anim % (60 * ticksPerSecond)) / (10 * ticksPerSecond), secondsTensX, digitsY, 0, 0, 0);
        clockDigits.draw(screenGraphics, (anim % (10 * ticksPerSecond)) / ticksPerSecond, secondsX, digitsY, 0, 0, 0);
        // Each bar stands for totalTime / barCount ticks; for example, with totalTime 300 and 20
        // bars that is 15 ticks, so timeLeft 100 fills 6 bars. If the magnitude of totalTime is
        // below barCount, that quotient is zero and the division throws ArithmeticException. A
        // negative totalTime makes every quotient negative, so all bars draw as frame 12.
        for(int bar = 0; bar < barCount; bar++)
            if(bar < anim / (totalTime / barCount))
                clockDigits.draw(screenGraphics, 11, barX + bar * 7, barY, 0, 0, 0);
            else
                clockDigits.draw(screenGraphics, 12, barX + bar * 7, barY, 0, 0, 0);

    }

    /**
     * While bannerTimer is between 0 and 18, draws a 34-pixel band across mid-screen: text 103
     * when resultCode is -1, otherwise text 104. The method never changes bannerTimer, so the
     * caller must count it down. It returns true only on the frame the timer is zero, after
     * finishWordGame has been called.
     */
    private static boolean drawTurnBanner()
    {
        if(animF < 19 && animF >= 0)
        {
            screenGraphics.setClip(0, 0, 176, 208);
            if(animG == -1)
            {
                // The low two bits of the timer alternate two dark frames with two coloured
                // frames, so the band flashes every two calls.
                if((animF & 3) < 2)
                {
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 87, 176, 34);
                    screenGraphics.setColor(7238);
                    screenGraphics.drawLine(0, 87, 176, 87);
                    screenGraphics.drawLine(0, 120, 176, 120);
                    dialog.palette = 1;
                } else
                {
                    screenGraphics.setColor(1638144);
                    screenGraphics.fillRect(0, 87, 176, 34);
                    screenGraphics.setColor(42240);
                    screenGraphics.drawLine(0, 87, 176, 87);
                    screenGraphics.drawLine(0, 120, 176, 120);
                    dialog.palette = 3;
                }
                // The text is centred at (88, 104), the middle of the band whose edge lines are at
                // y = 87 and y = 120.
                dialog.drawText(screenGraphics, getString(2, 103), 88, 104, 176, 3);
            } else
            {
                if((animF & 3) < 2)
                {
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 87, 176, 34);
                    screenGraphics.setColor(7238);
                    screenGraphics.drawLine(0, 87, 176, 87);
                    screenGraphics.drawLine(0, 120, 176, 120);
                } else
                {
                    screenGraphics.setColor(16711680);
                    screenGraphics.fillRect(0, 87, 176, 34);
                    screenGraphics.setColor(10813440);
                    screenGraphics.drawLine(0, 87, 176, 87);
                    screenGraphics.drawLine(0, 120, 176, 120);
                }
                // The failure text uses paint mode 2 in both flash phases; only the background
                // colours alternate.
                dialog.palette = 2;
                dialog.drawText(screenGraphics, getString(2, 104), 88, 104, 176, 3);
            }
        }
        // When the timer is zero the banner is still drawn once above, and the round then ends
        // with success meaning resultCode -1.
        if(animF == 0)
        {
            resetGame(animG == -1);
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Frees graphics and data, then drops every minigame and word array so System.gc can reclaim
     * them. initWord must run again before the word arrays are read.
     */
    private static void releaseResources()
    {
        releaseGraphics();
        releaseData();
        cellIndex = null;
        cellFlags = null;
        cellAge = null;
        cellVisited = null;
        enteredName = null;
        words = null;
        cellVisited2 = null;
        minigameX = null;
        minigameY = null;
        minigameGrid = (int[][])null;
        minigameScores = null;
        System.gc();
    }

    /**
     * Drops the minigame's sprite sheet; drawStageStep sets it again on the next entry.
     */
    private static void releaseGraphics()
    {
        spriteSheet = null;
    }

    /**
     * Drops the pipe puzzle's board arrays; they are allocated again when that puzzle starts.
     */
    private static void releaseData()
    {
        gridIndex = null;
        pieceTypes = null;
        colWidths = null;
        connections = (int[][])null;
    }

    /**
     * Stores the current state in previousState before switching to state 17, and clears the menu
     * selection with menuIndex -1.
     */
    private static void resetLevel2()
    {
        pushState();
        previousState = state;
        state = 17;
        openMenu(7, 1);
        menuIndex = -1;
    }

    /**
     * A non-negative message is text from group 3; a negative one is text -message from group 2,
     * as drawOverlay reads it. Setting every bit forces a full repaint, including bit 1, which
     * draws the message box.
     */
    public static void setPendingAction(int message)
    {
        messageId = message;
        dirtyFlags |= 0xffffffff;
    }

    public static void clearPendingAction()
    {
        messageId = -1;
        // Only the low 16 bits are set, so the HUD bits from 0x10000 up are not forced to repaint.
        dirtyFlags |= 0xffff;
    }

    /**
     * Animates the curtain bars, then repaints the HUD layout that matches player.kind. Each HUD
     * region is drawn only when its dirtyFlags bit is set, and the flags are cleared or re-armed
     * at the end.
     */
    private static void drawOverlay()
    {
        screenGraphics.setClip(0, 0, 176, 208);
        screenGraphics.clipRect(0, 0, 176, 208);
        // curtainState 1 grows curtainStep up to 4 and then holds at state 2; state 3 shrinks it
        // back to 0 and returns to state 0.
        if(curtainState != 0)
        {
            if(curtainState == 1)
            {
                curtainStep++;
                if(curtainStep >= 4)
                    curtainState = 2;
            }
            if(curtainState == 3)
            {
                curtainStep--;
                if(curtainStep <= 0)
                    curtainState = 0;
                // While the curtain opens, all high bits are set so the HUD strip is repainted on
                // each step.
                dirtyFlags |= 0xffff0000;
            }
            if(curtainStep > 0)
            {
                // Each step adds 8 pixels, so the bars reach 32 pixels at step 4; the bottom bar
                // always ends at y = 175, where the HUD begins. With a message showing, the top
                // bar moves below the 48-pixel box and its height drops to 32 - 48 = -16 at most,
                // so it is not drawn.
                int height = curtainStep * 8;
                int top = 0;
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 175 - height, 176, height);
                if(messageId != -1)
                {
                    height -= 48;
                    top = 48;
                }
                if(height > 0)
                    screenGraphics.fillRect(0, top, 176, height);
            }
        }
        if(player.kind == 18954)
        {
            Sprite sprite = gameSprites[17];
            hudTicks--;
            // Bit 0x10000 clears the whole 33-pixel strip below y = 175 and redraws it. The icon
            // and number depend on whether stats[5] is 1, 2, 4 or 8.
            if((dirtyFlags & 0x10000) != 0)
            {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 175, 176, 33);
                textRenderer.palette = 1;
                if(player.params[5] == 1)
                {
                    sprite.draw(screenGraphics, 7, 11, 206, 0, 0, 0);
                    textRenderer.drawString(screenGraphics, "00", 46, 204, 36);
                    screenGraphics.setColor(65280);
                } else
                if(player.params[5] == 2)
                {
                    sprite.draw(screenGraphics, 6, 11, 206, 0, 0, 0);
                    // Appending the int to an empty string through a StringBuffer turns the number
                    // into decimal text.
                    textRenderer.drawString(screenGraphics, (new StringBuffer()).append("").append(player.params[13]).toString(), 46, 204, 36);
                } else
                if(player.params[5] == 4)
                {
                    sprite.draw(screenGraphics, 8, 11, 206, 0, 0, 0);
                    textRenderer.drawString(screenGraphics, (new StringBuffer()).append("").append(player.params[14]).toString(), 46, 204, 36);
                } else
                if(player.params[5] == 8)
                    sprite.draw(screenGraphics, 5, 11, 206, 0, 0, 0);
                // Frame 9 is drawn at (176, 208), the bottom-right corner of the 176 x 208 screen.
                sprite.draw(screenGraphics, 9, 176, 208, 0, 0, 0);
                textRenderer.palette = 3;
                textRenderer.drawString(screenGraphics, getString(2, 23 + hudLabelIndex), 72, 190, 36);
            }
            if((dirtyFlags & 0x20000) != 0)
            {
                // The gauge has 29 segments, each 3 pixels wide, starting at x = 71. Health 50
                // gives 50 * 29 / 100 = 14 segments. Health 3 gives 0, which is raised to 1 so any
                // health above zero shows at least one segment.
                int filled = (player.cooldown * 29) / 100;
                if(filled == 0 && player.cooldown > 0)
                    filled = 1;
                int unused = 0;
                int bar;
                for(bar = 0; bar < filled; bar++)
                    sprite.draw(screenGraphics, 3, 71 + bar * 3, 203, 0, 0, 0);

                for(; bar < 29; bar++)
                    sprite.draw(screenGraphics, 1, 71 + bar * 3, 203, 0, 0, 0);

            }
            // Bit 0x200000 draws stats[23] in the same row and positions with frames 4 and 2. When
            // both bits are set, this loop runs after the health loop and so draws last.
            if((dirtyFlags & 0x200000) != 0)
            {
                int filled = (player.params[23] * 29) / 100;
                if(filled == 0 && player.params[23] > 0)
                    filled = 1;
                int bar;
                for(bar = 0; bar < filled; bar++)
                    sprite.draw(screenGraphics, 4, 71 + bar * 3, 203, 0, 0, 0);

                for(; bar < 29; bar++)
                    sprite.draw(screenGraphics, 2, 71 + bar * 3, 203, 0, 0, 0);

            }
            // The 48-pixel box matches the 48 pixels that computeClipRect and the curtain keep
            // clear whenever messageId is not -1.
            if(messageId != -1 && (dirtyFlags & 1) != 0)
            {
                screenGraphics.setColor(2826511);
                screenGraphics.fillRect(0, 0, 176, 48);
                screenGraphics.setColor(6112796);
                screenGraphics.drawLine(0, 46, 176, 46);
                screenGraphics.setColor(0);
                screenGraphics.drawLine(0, 47, 176, 47);
                textRenderer.palette = 3;
                if(messageId >= 0)
                    textRenderer.drawText(screenGraphics, getString(3, messageId), 26, 24, 144, 6);
                else
                    textRenderer.drawText(screenGraphics, getString(2, -messageId), 26, 24, 144, 6);
                gameSprites[14].draw(screenGraphics, 5, 6, 13, 0);
            }
            // Every flag is cleared, so this layout draws nothing more until a caller sets bits
            // again. The return also skips the other layout.
            dirtyFlags = 0;
            return;
        }
        if(player.kind == 20510)
        {
            Sprite sprite1 = gameSprites[18];
            if((dirtyFlags & 0x10000) != 0)
            {
                screenGraphics.setClip(0, 175, 176, 33);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 175, 176, 33);
                sprite1.draw(screenGraphics, 0, 88, 206, 0, 0, 0);
                sprite1.draw(screenGraphics, 9, 176, 208, 0, 0, 0);
            }
            // Both counters are padded to two digits, so 7 is drawn as "07" and 12 as "12".
            if((dirtyFlags & 0x100000) != 0)
            {
                sprite1.draw(screenGraphics, 8, 88, 206, 0, 0, 0);
                textRenderer.palette = 1;
                if(player.params[21] < 10)
                    textRenderer.drawString(screenGraphics, (new StringBuffer()).append("0").append(player.params[21]).toString(), 29, 204, 36);
                else
                    textRenderer.drawString(screenGraphics, (new StringBuffer()).append("").append(player.params[21]).toString(), 29, 204, 36);
                if(player.params[22] < 10)
                    textRenderer.drawString(screenGraphics, (new StringBuffer()).append("0").append(player.params[22]).toString(), 137, 204, 36);
                else
                    textRenderer.drawString(screenGraphics, (new StringBuffer()).append("").append(player.params[22]).toString(), 137, 204, 36);
            }
            if((dirtyFlags & 0x20000) != 0)
            {
                if(player.cooldown > 20)
                {
                    // (100 - health) / 17 picks frames 1 to 5 for health 21 to 100: health 100
                    // gives frame 1, and health 21 gives 79 / 17 = 4, so frame 5. While blinkTimer
                    // is odd, the frame for lastHealth is shown instead, which flashes the old
                    // level against the new.
                    int frame = (100 - player.cooldown) / 17;
                    if(abs(blinkTimer) % 2 < 1)
                        sprite1.draw(screenGraphics, 1 + frame, 88, 206, 0, 0, 0);
                    else
                        sprite1.draw(screenGraphics, 1 + (100 - lastHealth) / 17, 88, 206, 0, 0, 0);
                    dirtyFlags |= 0x40000;
                } else
                if(player.cooldown > 0)
                {
                    // From health 1 to 20, the gauge alternates frames 6 and 7 every two calls as
                    // lowHealthBlink counts down. abs keeps the cycle going once the counter is
                    // negative.
                    if(abs(lowHealthBlink) % 4 < 2)
                        sprite1.draw(screenGraphics, 6, 88, 206, 0, 0, 0);
                    else
                        sprite1.draw(screenGraphics, 7, 88, 206, 0, 0, 0);
                } else
                {
                    sprite1.draw(screenGraphics, 6, 88, 206, 0, 0, 0);
                }
                lowHealthBlink--;
            }
            if((dirtyFlags & 0x40000) != 0)
                textRenderer.palette = 1;
            // While blinkTimer runs down, only the health bit stays set and lastHealth is left
            // unchanged, so the old frame keeps alternating with the new one.
            if(blinkTimer > 0)
            {
                blinkTimer--;
                dirtyFlags = 0x20000;
                return;
            }
            // Low but non-zero health keeps the gauge bit armed so the warning blink keeps
            // animating every frame.
            if(player.cooldown > 0 && player.cooldown <= 20)
                dirtyFlags = 0x20000;
            else
                dirtyFlags = 0;
            lastHealth = player.cooldown;
        }
    }

    /**
     * Draws one 16 x 16 tile from a pixel array in DirectGraphics 4444 ARGB format. Tile indices
     * outside 0 to maxTileIndex draw nothing.
     */
    private static void drawTile(Graphics g1, int tile, int x, int y)
    {
        if(tile >= 0 && tile <= cellCount)
        {
            int image;
            // Masking turns the signed byte into 0 to 255, so a stored -1 reads as 255, which
            // means the tile has no image; a null image entry is skipped too.
            if((image = byteBuffer[tile] & 0xff) >= 0 && image != 255 && shortTables[image] != null)
            {
                DirectGraphics directgraphics = DirectUtils.getDirectGraphics(g1);
                directgraphics.drawPixels(shortTables[image], false, 0, 16, x, y, 16, 16, 0, 4444);
            }
            return;
        }
    }

    /**
     * Sets the play-area clip rectangle. It starts as the full 175 rows, narrows to rows 52 to 155
     * during cutscene stage 0, and moves below the 48-pixel message box when one shows. For
     * example, with no cutscene and a message showing, top 0 and height 175 become top 48 and
     * height 127.
     */
    private static void computeClipRect()
    {
        int top = 0;
        int height = 175;
        if(frozen && cutsceneStage == 0)
        {
            top = 52;
            height = 104;
        }
        if(messageId != -1 && top < 48)
        {
            height = height + top - 48;
            top = 48;
        }
        if(curtainStep > 0)
        {
            if(top < 0 + curtainStep * 8)
                top = 0 + curtainStep * 8;
            if(top + height > 175 - curtainStep * 8)
                height = 175 - curtainStep * 8 - top;
        }
        clipX = 0;
        clipY = top;
        clipW = 176;
        clipH = height;
    }

    /**
     * Moves the camera, clamps it, computes the clip and view bounds, updates objects, and paints
     * the world for one frame. Camera positions are zero or negative offsets in 24.8 fixed point.
     */
    private static void updateScroll()
    {
        // camera limits in 24.8 fixed point
        int minX = -((cellCols * 16 - 176) << 8);
        // For example, a map 20 tiles wide gives (320 - 176) << 8 = 36864, so camera.posX may
        // range from -36864 to 0.
        int minY = -((cellRows * 16 - 175) << 8);
        if(frozen)
        {
            bundle.posX = cutsceneX;
            bundle.posY = cutsceneY;
        } else
        {
            // The target is clamped before easing so the camera never heads toward a point outside
            // the map.
            if(cameraX > 0)
                cameraX = 0;
            if(cameraX < minX)
                cameraX = minX;
            if(cameraY > 0)
                cameraY = 0;
            if(cameraY < minY)
                cameraY = minY;
            // Each frame closes a quarter of the remaining distance; from 0 toward -1024 the next
            // position is -1024 >> 2 = -256. The arithmetic shift rounds toward negative infinity.
            bundle.posX = (3 * bundle.posX + cameraX) >> 2;
            bundle.posY = (3 * bundle.posY + cameraY) >> 2;
            if(shakeX > 0)
            {
                // Each unit of shake is 128, or half a pixel, and the direction follows shakeX %
                // 4. Starting from 8, the offsets are +1024, -768, +512 and -256, and then the
                // shake stops at 0.
                bundle.posX += shakeX % 4 == 0 ? shakeX << 7 : -(shakeX << 7);
                shakeX -= 2;
            }
            // Vertical shake applies only in cameraMode 0.
            if(cameraMode == 0 && shakeY > 0)
            {
                bundle.posY += shakeY % 4 == 0 ? shakeY << 7 : -(shakeY << 7);
                shakeY -= 2;
            }
        }
        if(player.kind == 18954)
        {
            bundle.posX = bundle.posX;
            // Clearing the low 8 bits snaps the camera and both limits to whole pixels for this
            // player kind.
            bundle.posX &= ~0xff;
            bundle.posX = bundle.posX;
            bundle.posY = bundle.posY;
            bundle.posY &= ~0xff;
            bundle.posY = bundle.posY;
            minX = minX & ~0xff;
            minY = minY & ~0xff;
        }
        // This second clamp runs after the shake offsets, so shaking never scrolls past the map
        // edges.
        if(bundle.posX > 0)
            bundle.posX = 0;
        if(bundle.posX < minX)
            bundle.posX = minX;
        if(bundle.posY > 0)
            bundle.posY = 0;
        if(bundle.posY < minY)
            bundle.posY = minY;
        computeClipRect();
        // 45056 is 176 << 8 and 44800 is 175 << 8, so offsets 2 and 3 are the right and bottom
        // edges of the view in fixed point.
        bundle.bounds[0] = -bundle.posX;
        bundle.bounds[1] = -bundle.posY;
        bundle.bounds[2] = -bundle.posX + 45056;
        bundle.bounds[3] = -bundle.posY + 44800;
        // 22400 is 87.5 pixels in fixed point. This kind bounds only the vertical range, from 87.5
        // pixels above the view to its bottom edge. The other kind uses a box reaching 176 pixels
        // left and right of the player and 87.5 pixels above and below.
        if(player.kind == 20510)
        {
            bundle.params[1] = -bundle.posY - 22400;
            bundle.params[3] = -bundle.posY + 44800;
        } else
        {
            bundle.params[0] = player.posX - 45056;
            bundle.params[1] = player.posY - 22400;
            bundle.params[2] = player.posX + 45056;
            bundle.params[3] = player.posY + 22400;
        }
        // The whole-pixel camera position is compared, negated, with drawnX and drawnY. Background
        // objects and effects are updated only when this differs, while actors update every frame.
        cameraMoved = bundle.posX >> 8 != -backHeight || bundle.posY >> 8 != -backWidth;
        int unused = 0;
        if(cameraMoved)
        {
            for(int i = 0; i < actorCountA; i++)
            {
                Actor object;
                (object = actorsA[i]).activate();
            }

        }
        if(cameraMoved)
        {
            for(int i = 0; i < 48; i++)
            {
                Actor effect;
                if((effect = actorsB[i]) != null)
                {
                    effect.activate();
                }
            }

        }
        for(int i = 0; i < activeCount; i++)
        {
            Actor actor;
            (actor = activeSprites[i]).update();
        }

        // Both coordinates are converted from fixed point to pixels, and scrollOffsetY shifts the
        // vertical position in the same units.
        moveViewTo(-(bundle.posX >> 8), -(bundle.posY >> 8) - (cameraY2 >> 8));
        drawBackground();
        screenGraphics.setClip(0, 0, 176, 208);
        screenGraphics.clipRect(clipX, clipY, clipW, clipH);
        // A flash frame fills the clip with white and returns early, which skips object painting,
        // cutscene objects and scanlines for that frame.
        if(flashFrames > 0)
        {
            flashFrames--;
            screenGraphics.setColor(16777215);
            screenGraphics.fillRect(clipX, clipY, clipW, clipH);
            return;
        }
        for(int i = 0; i < actorCountA; i++)
        {
            Actor object;
            if((object = actorsA[i]).canAfford(4))
                object.paint(screenGraphics);
        }

        for(int i = 0; i < 48; i++)
        {
            Actor effect;
            // Flag bit 31 forces an object to paint even when isActive(4) fails. During a
            // cutscene, effects paint only when showEffects is set.
            if((effect = actorsB[i]) != null && ((effect.flags & 0x80000000) != 0 || effect.canAfford(4)) && (!frozen || showEffects))
                effect.paint(screenGraphics);
        }

        // Layer 1 is painted before layer 2, so layer 2 ends up on top; actors on any other layer
        // are not painted here. With GameObject.layered, the listed kinds are skipped here so that
        // drawScanlines can paint them later.
        for(int layer = 1; layer <= 2; layer++)
        {
            for(int i = 0; i < activeCount; i++)
            {
                Actor actor;
                if((actor = activeSprites[i]).phase == layer && ((actor.flags & 0x80000000) != 0 || actor.canAfford(4))
                        && (!Actor.enabled || actor.kind != 18954 && actor.kind != 19211 && actor.kind != 7 && actor.kind != 8 && actor.kind != 19224))
                    actor.paint(screenGraphics);
            }

        }

        if(frozen)
            paintObjects();
        if(scanlineEffect != 0)
            drawScanlines();
    }

    /**
     * Draws horizontal lines across the play area with a spacing and colour chosen by
     * abs(scanlineEffect), then advances the effect by one step.
     */
    private static void drawScanlines()
    {
        // Because camera.posY is zero or negative, the Java remainder is zero or negative; for
        // example, a pixel Y of -13 gives -5. The lines therefore start at or above the top and
        // stay fixed to map rows as the view scrolls.
        int y = (bundle.posY >> 8) % 8;
        screenGraphics.setClip(0, 0, 176, 175);
        if(abs(scanlineEffect) == 1)
        {
            for(; y < 175; y += 8)
            {
                screenGraphics.setColor(9252911);
                screenGraphics.drawLine(0, y, 176, y);
            }

        } else
        if(abs(scanlineEffect) == 2)
        {
            for(; y < 175; y += 4)
            {
                screenGraphics.setColor(7675227);
                screenGraphics.drawLine(0, y, 176, y);
            }

        } else
        if(abs(scanlineEffect) == 3)
        {
            for(; y < 175; y += 2)
            {
                screenGraphics.setColor(7675227);
                screenGraphics.drawLine(0, y, 176, y);
            }

        } else
        if(abs(scanlineEffect) == 4)
        {
            for(; y < 175; y += 2)
            {
                screenGraphics.setColor(9448516);
                screenGraphics.drawLine(0, y, 176, y);
            }

        } else
        if(scanlineEffect > 4)
        {
            for(; y < 175; y += 2)
            {
                screenGraphics.setColor(13717251);
                screenGraphics.drawLine(0, y, 176, y);
            }

        }
        // layered actors are drawn over the scanlines
        if(Actor.enabled)
        {
            for(int layer = 1; layer <= 2; layer++)
            {
                for(int i = 0; i < activeCount; i++)
                {
                    Actor actor;
                    if((actor = activeSprites[i]).phase == layer && ((actor.flags & 0x80000000) != 0 || actor.canAfford(4)) && (actor.kind == 18954
                            || actor.kind == 19211 || actor.kind == 19224 || actor.kind == 1042 || actor.kind == 1043 || actor.kind == 7 || actor.kind == 8))
                        actor.paint(screenGraphics);
                }

            }

        }
        // A negative effect counts up toward zero; on reaching zero, dirtyFlags -1 forces a full
        // HUD repaint. A positive effect keeps growing and stays on the branch for values above 4.
        scanlineEffect++;
        if(scanlineEffect == 0)
            dirtyFlags = -1;
    }
    public static int cameraMode;
    public static int cameraY2;
    public static int subState;
    public static int tick = 0;
    public static int levelNumber;
    public static int hudLabelIndex;
    public static Sprite clockDigits;
    public static int cursorY;
    public static int cursorTargetX;
    public static int cursorTargetY;
    public static int cursorSpeed;
    public static int cursorRange;
    public static int minigameX[];
    public static int minigameY[];
    public static int minigameGrid[][];
    public static int minigameScores[];
    public static int wordCount;
    public static int wordCursor;
    public static boolean wordsVisible;
    public static boolean inputEnabled;
    public static int lastHealth;
    /**
     * Ranges from 0 to 4; each step adds 8 pixels of curtain, and computeClipRect reads it as
     * well.
     */
    public static int curtainStep;
    public static int curtainState;
    public static int hudTicks;
    public static int lowHealthBlink;
    public static int actorCountA;
    public static int activeCount;
    public static int cellCols;
    public static int cellRows;
    public static int cellCount;
    /**
     * Holds one byte per tile index that selects an image in tileImages; 255 after masking means
     * the tile has none.
     */
    public static byte byteBuffer[];
    public static short[][] shortTables;
    public static boolean showEffects;
    public static int cutsceneStage;
    public static int cutsceneX;
    public static int cutsceneY;
    /**
     * backHeight and backWidth hold the last pixel X and Y passed to moveViewTo. They are used to
     * tell the scroll direction.
     */
    public static int backWidth;
    public static int backHeight;
    /**
     * Written only by computeClipRect and read by updateScroll to clip world painting.
     */
    /**
     * Rectangle that drawTileImage clamps every screen copy to.
     */
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    public static boolean cameraMoved;
    public static int scanlineEffect;

/*
 * Persists settings and high scores in an RMS record store, runs a level load spread across many
 * frames, and sorts level objects into fixed-size actor lists held in static fields.
 * updateLoadingBar moves forward one step per call. Along the way it frees resources, loads
 * sounds, allocates the actor arrays, reads the level tables and builds frames, then parses the
 * object list through resetGame, saves settings and switches state. parseObjectList reads the
 * level's object bytes, places the player at a spawn point and creates a Sprite2 for every other
 * entry. saveObjectStates and restoreObjectStates snapshot per-object state by sprite id and
 * reapply it when the same level is parsed again. beginPath and endPath switch a frozen mode that
 * is driven by records in pathData. Every field is static, so call order matters: the actor arrays
 * must exist before any parse.
 */
// Game canvas; settings and high scores persist in an RMS record store named by gameCode
    public static boolean actionPending;
    public static int prevState;
    public static Sprite hudSprite;
    public static int scrollStep;
    public static int[][] tileTable;
    public static int canvasWidth;
    public static int canvasHeight;
    public static int health;
    public static int collected;
    public static int shotCount;
    public static int comboTimer;
    public static int multiplier;
    public static int levelScore;
    public static int achievementFlags;
    public static int animI;
    public static int animDelay;
    public static int targetIndex;
    public static int actorCountB;
    public static int activeCount2;
    public static int actorCountE;
    public static int actorCountF;
    public static int actorCountG;
    public static int actorCountH;
    public static int actorCountI;
    public static int actorCountJ;
    public static boolean dirtyFlag2;
    public static byte[] stringBuffer;
    public static short[] shortTable;
    /**
     * -1 while no level is loaded.
     */
    public static int currentLevelIndex;
    /**
     * Saved object states; each row starts with the owning sprite's id, which restoreObjectStates
     * matches against.
     */
    public static int[][] intTables;
    public static int savedStateCount;
    /**
     * Level the snapshot in intTables belongs to; a snapshot is reapplied only when this equals
     * cursorOption.
     */
    public static int savedLevel;
    public static int savedScore;
    public static boolean playerFacing;
    /**
     * True only while parseObjectList runs; registerSprite hands out ids and fills the
     * code-specific lists only then.
     */
    public static boolean boundsValid;
    /**
     * Next id to give a registered sprite; parseObjectList resets it to 0.
     */
    public static int hitX;
    /**
     * Count of valid entries in pathX.
     */
    public static int hitY;
    public static int objectCursor;
    public static byte[] mapData;
    public static byte[] pathData;
    public static int mapOffsetX;
    public static int mapOffsetY;
    /**
     * Used as a byte offset into pathData while beginPath looks for a record.
     */
    public static int mapTileSize;
    public static int mapTileCount;
    public static int mapRows;
    public static int mapCols;
    public static int mapLayers;
    public static int targetX;
    public static int targetY;
    public static int moveX;
    public static int moveY;
    public static int moveSteps;
    public static Actor[] objects;
    public static int[] pathValues;
    public static int pathTarget;
    public static boolean followingTarget;
    /**
     * A dirtyLeft of -1 means there is no pending dirty cell rectangle.
     */
    private static int dirtyLeft;
    public static int animStepX;
    public static int animStepY;
    public static int idleTimer;

    // Writes (true) or reads (false) the saved settings and high scores.
    private static void syncRecordStore(boolean write) {
        RecordStore store = null;
        try {
            // The delete on a write empties the store so the new record can be added fresh; it
            // throws when no store exists yet (the first save), and that exception is ignored on
            // purpose.
            try {
                if (write) {
                    RecordStore.deleteRecordStore(gameCode);
                }
            } catch (Exception e) {
            }
            store = RecordStore.openRecordStore(gameCode, true);

            // The setRecord branch below runs only when the delete failed and an old record
            // survived; it overwrites the first record instead of adding a second one.
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            if (write) {
                byte[] buffer = new byte[132];
                int pos = 0;

                buffer[pos] = (byte) (soundEnabled ? 1 : 0);
                pos++;
                buffer[pos] = (byte) (musicOn2 ? 1 : 0);
                pos++;
                buffer[pos] = (byte) (altTextB ? 1 : 0);
                pos++;

                pos = writeInt(buffer, pos, Actor.scoreA);
                buffer[pos] = (byte) labelOffset;
                pos++;
                buffer[pos] = (byte) cursorOption;
                pos++;
                buffer[pos] = (byte) coins;
                pos++;
                buffer[pos] = (byte) difficulty;
                pos++;

                for (int i = 0; i < 10; i++) {
                    pos = writeInt(buffer, pos, bestScores[i]);
                }
                for (int i = 0; i < 10; i++) {
                    buffer[pos] = bestRanks[i];
                    pos++;
                }

                if (enumeration.hasNextElement()) {
                    store.setRecord(enumeration.nextRecordId(), buffer, 0,
                            buffer.length);
                } else {
                    store.addRecord(buffer, 0, buffer.length);
                }
            } else if (enumeration.hasNextElement()) {
                byte[] record = store.getRecord(enumeration.nextRecordId());
                int pos = 0;

                soundEnabled = record[pos] != 0;
                pos++;
                musicOn2 = record[pos] != 0;
                pos++;
                altTextB = record[pos] != 0;
                pos++;

                // The reader assumes each int takes 4 bytes, matching the position writeInt
                // returned on the write side.
                Actor.scoreA = readInt(record, pos);
                pos += 4;
                achievementFlags = Actor.scoreA;

                labelOffset = record[pos] & 0xFF;
                pos++;
                cursorOption = record[pos] & 0xFF;
                pos++;
                coins = record[pos] & 0xFF;
                pos++;
                difficulty = record[pos] & 0xFF;
                pos++;
                // If cursorOption is out of range for levelOrder, or the record is short, the
                // exception is swallowed by the outer catch. Fields already read keep their new
                // values and the rest stay unchanged.
                difficulty2 = levelOrder[cursorOption];

                for (int i = 0; i < 10; i++) {
                    bestScores[i] = readInt(record, pos);
                    pos += 4;
                }
                for (int i = 0; i < 10; i++) {
                    bestRanks[i] = record[pos];
                    pos++;
                }
            }
            enumeration.destroy();
        } catch (Exception e) {
        }

        // Closing sits in its own try so it is tried even when the read or write failed part way
        // through.
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }

        System.gc();
    }

    /**
     * During parseObjectList each sprite gets the next sequential id. If that id was recorded as
     * released in the saved snapshot, the method returns early and the sprite joins no list, so it
     * stays absent on re-entry. Outside a parse the id is -1, which keeps it out of saves and
     * release tracking.
     */
    public static void registerSprite(Actor sprite) {
        if (boundsValid) {
            sprite.ammo = hitX++;
            for (int i = 0; i < pathLength; i++) {
                if (sprite.ammo == pathY[i]) {
                    return;
                }
            }
        } else {
            sprite.ammo = -1;
        }

        // Routing is by kind: -1 goes to actorsA, 0 to the actorsB ring, anything else to
        // activeSprites plus any subset lists its code matches.
        if (sprite.phase == -1) {
            if (actorCountA < 48) {
                actorsA[actorCountA] = sprite;
                actorCountA++;
            }
        } else {
            if (sprite.phase == 0) {
                actorsB[actorCountB % 48] = sprite;
                actorCountB++;
            } else if (activeCount < 232) {
                activeSprites[activeCount] = sprite;
                activeCount++;
                if ((sprite.kind & 256) != 0) {
                    actorsD[activeCount2] = sprite;
                    activeCount2++;
                }
                // These code-specific lists are filled only during a parse, so sprites created
                // later never appear in them.
                if (boundsValid) {
                    if (sprite.kind == 1044) {
                        actorsF[actorCountF] = sprite;
                        actorCountF++;
                    }
                    if (sprite.kind == 1045) {
                        actorsH[actorCountH] = sprite;
                        actorCountH++;
                    }
                    if (sprite.kind == 1046) {
                        actorsI[actorCountI] = sprite;
                        actorCountI++;
                    }
                    if (sprite.kind == 25) {
                        actorsG[actorCountG] = sprite;
                        actorCountG++;
                    }
                    if (sprite.kind == 1050) {
                        actorsE[actorCountE] = sprite;
                        actorCountE++;
                    }
                    if (sprite.kind == 21811) {
                        actorsK[actorCountJ] = sprite;
                        actorCountJ++;
                    }

                }
            }
        }
    }

    /**
     * Removed sprites only have their position, velocity and flags zeroed. Others with a
     * parse-time id have that id added to pathX while there is room, and are flagged with bit
     * 524288 and dirtyFlag2 for later handling.
     */
    public static void releaseSprite(Actor sprite) {
        if (sprite == null) {
            return;
        }
        if (sprite.dead2) {
            sprite.posX = 0;
            sprite.posY = 0;
            sprite.state = 0;
            sprite.flags = 0;
            return;
        }
        if (sprite.ammo != -1) {
            if (hitY < pathX.length) {
                pathX[hitY++] = sprite.ammo;
            }
        }
        sprite.flags |= 524288;
        dirtyFlag2 = true;
    }

    /**
     * Flag bits select the work. Bit 1 clears path state and the actor lists, bit 2 resets the run
     * counters and reparses the level objects, and bit 4 enters state 16, stops players and starts
     * the sound for difficulty2. For example, updateLoadingBar passes 3, which clears and reparses
     * but leaves the state alone.
     */
    private static void resetGame(int flags) {
        animStepX = animStepY = 0;
        if ((flags & 1) != 0) {
            resetPathState();
            clearObjectLists();
        }

        if ((flags & 2) != 0) {
            bonusTimer = collected = health = shotCount = hitCount = comboTimer = 0;
            multiplier = 1;
            comboCount = 0;
            // Passing exactly 255 keeps levelScore; any other value with bit 2 set zeroes it.
            if (flags != 255) {
                levelScore = 0;
            }
            parseObjectList();
        }

        if ((flags & 4) != 0) {
            setDelay(2);
            backY = backX = -1;
            clearPending = true;
            state = 16;
            stopAllPlayers();
            releaseSound(1);
            switch (difficulty2) {
                case 0:
                    playSound(8);
                    break;
                case 1:
                    playSound(2);
                    break;
                case 2:
                    playSound(10);
                    break;
                case 3:
                    playSound(0);
                    break;
            }
        }
        // When level option 0 has not been given a spawn by setPlayerPosition, path record 1
        // starts right away in mode 0.
        if (cursorOption == 0
                && boundsArray[0] == 0) {
            beginPath(1, 0);
        }

    }

    /**
     * Same steps as resetGame, except bit 4 stops no players and plays no sound.
     */
    private static void resetLevelState(int flags) {
        animStepX = animStepY = 0;
        if ((flags & 1) != 0) {
            resetPathState();
            clearObjectLists();
        }
        if ((flags & 2) != 0) {
            bonusTimer = collected = health = shotCount = hitCount = comboTimer = 0;
            multiplier = 1;
            comboCount = 0;
            if (flags != 255) {
                levelScore = 0;
            }
            parseObjectList();
        }
        if ((flags & 4) != 0) {
            setDelay(2);
            backY = backX = -1;
            clearPending = true;
            state = 16;
        }
        if (cursorOption == 0
                && boundsArray[0] == 0) {
            beginPath(1, 0);
        }

    }

    /**
     * Drops the loaded level's tables and string table 3, then marks no level loaded.
     */
    private static void clearLevelData() {
        if (bundle != null) {
            bundle.posX = bundle.posY = 0;
        }
        cameraX = cameraY = 0;
        shortTable = null;
        byteBuffer = null;
        shortTables = null;
        pathData = mapData = null;
        unloadStringTable(3);
        currentLevelIndex = -1;
        // Path and snapshot state is kept when the snapshot belongs to the current level option,
        // so going back to it can restore object states.
        if (savedLevel != cursorOption) {
            resetPathState();
        }
        System.gc();
        clearObjectLists();
    }

    /**
     * The loop bounds match the capacities allocated in updateLoadingBar, and each array is
     * null-checked because clearing can happen before the first load allocates them.
     */
    private static void clearObjectLists() {
        if (actorsA != null) {
            for (int i = 0; i < 48; i++) {
                actorsA[i] = null;
            }
        }
        actorCountA = 0;
        if (actorsB != null) {
            for (int i = 0; i < 48; i++) {
                actorsB[i] = null;
            }
        }
        actorCountB = 0;
        if (activeSprites != null) {
            for (int i = 0; i < 232; i++) {
                activeSprites[i] = null;
            }
        }
        activeCount = 0;
        if (actorsE != null) {
            for (int i = 0; i < 8; i++) {
                actorsE[i] = null;
            }
        }
        actorCountJ = actorCountE = 0;
        if (actorsG != null) {
            for (int i = 0; i < 8; i++) {
                actorsG[i] = null;
            }
        }
        actorCountG = 0;
        if (actorsD != null) {
            for (int i = 0; i < 192; i++) {
                actorsD[i] = null;
            }
        }
        activeCount2 = 0;
        if (actorsF != null) {
            for (int i = 0; i < 16; i++) {
                actorsF[i] = null;
            }
        }
        actorCountF = 0;
        if (actorsH != null) {
            for (int i = 0; i < 8; i++) {
                actorsH[i] = null;
            }
        }
        actorCountH = 0;
        if (actorsI != null) {
            for (int i = 0; i < 16; i++) {
                actorsI[i] = null;
            }
        }
        actorCountI = 0;
        if (actorsJ != null) {
            for (int i = 0; i < 20; i++) {
                actorsJ[i] = null;
            }
        }
        resetCounters();
    }

    /**
     * The -1 values act as "none" markers for targets, selections and dirty tracking.
     */
    private static void resetCounters() {
        phase = 0;
        targetIndex = -1;
        scrollStep = 1;
        animFrame = 0;
        animDelay = 0;
        dirtyFlags = -1;
        backY = backX = -1;
        backHeight = backWidth = -1;
        frozen = false;
        pathTarget = -1;
        selectedItem = -1;
        followingTarget = false;
        cursor = 0;
        cursorX = 0;
        cursorY = 0;
        setStage(2);
        actionPending = false;
        idleTimer = 0;
        dirtyLeft = -1;
        focusSprite = null;

        System.gc();
    }

    /**
     * Each call performs one step of a 52-step load. The bar width is frameCounter*88/52 on each
     * side of x=88. For example, step 26 gives h1=44, so the rect spans x=44 with width 88, and
     * step 52 gives x=0 with width 176.
     */
    private static void updateLoadingBar() {
        // Runs on the call where frameCounter is 1 before this call's increment, copying the saved
        // value into Sprite2.currentValue.
        if (frameCounter == 1) {
            stopAllPlayers();
            Actor.hitCount = Actor.scoreA;
        }
        drawLoadScreen(false, frameCounter);
        drawProgressBar();
        int h1 = (frameCounter * 88) / 52;
        screenGraphics.setColor(6000848);
        screenGraphics.fillRect(88 - h1, 194, h1 << 1, 6);
        // A nonzero dirty2 stalls the sequence for one call: the bar is redrawn, the flag is
        // cleared and no step runs.
        if (dirty2 == 0) {
            frameCounter++;
        } else {
            dirty2 = 0;
            return;
        }
        switch (frameCounter) {
            case 1:
                break;
            case 2:
                releaseResources(true);
                System.gc();
                break;
            case 3:
                if (!fullAudio) {
                    loadSoundTail();
                }
                releaseSound(9);
                break;
            case 4:
                if (difficulty2 == 1) {
                    prefetchMenuSounds();
                } else {
                    loadSoundsForScene();
                }
                sleep(10);
                break;
            default:
                // Steps 5 to 25 and 27 to 47 do no work and only pace the bar; the real loading
                // happens at steps 26 and 48 to 52.
                if ((frameCounter < 5 || frameCounter > 25) && (frameCounter < 27 || frameCounter > 47)) {
                    switch (frameCounter) {
                        case 26:
                            if (gameSprites[1] != null) {
                                if (difficulty2 == 0) {
                                    Sprite sprite = gameSprites[1];
                                    for (int i = 0; i < sprite.frameCounts[94]; i++) {
                                        sprite.frameData[(sprite.animFrameOffsets[94] + i) * 5 + 1] = 1;
                                    }
                                }
                            }
                            break;
                        // The actor arrays are allocated here, before step 51 parses objects into
                        // them, and their sizes are the capacities registerSprite and
                        // clearObjectLists assume.
                        case 48:
                            stringBuffer = levelWalls[difficulty2 - 0];
                            actorsA = new Actor[48];
                            actorsB = new Actor[48];
                            activeSprites = new Actor[232];
                            actorsG = new Actor[8];
                            actorsE = new Actor[8];
                            if (difficulty2 == 1) {
                                actorsK = new Actor[36];
                            }
                            actorsD = new Actor[192];
                            actorsF = new Actor[16];
                            actorsH = new Actor[8];
                            actorsI = new Actor[16];
                            bundle = new Actor();
                            Actor.camera = bundle;
                            if (difficulty2 == 0) {
                                player = new Actor(18954, 0, 0, 0, null);
                            } else if (difficulty2 == 1) {
                                player = new Actor(20510, 2, 0, 0, null);
                            } else if (difficulty2 == 2) {
                                player = new Actor(18954, 0, 0, 0, null);
                            } else if (difficulty2 == 3) {
                                player = new Actor(18954, 0, 0, 0, null);
                            }
                            Actor.player = player;
                            System.gc();
                            break;
                        // loadLevel must run before step 50, because buildSpriteFrames reads the
                        // shortTable it fills.
                        case 49:
                            loadLevel(cursorOption);
                            break;
                        case 50:
                            Sprite.sharedCache = null;
                            Sprite.sharedIndex = null;
                            System.gc();
                            if (difficulty2 == 1) {
                                if (cursorOption != 2) {
                                    mapTable[difficulty2].loadState = 1;
                                }
                            }
                            buildSpriteFrames();
                            break;
                        // The saved record is written only after the level is parsed.
                        case 51:
                            resetGame(3);
                            syncRecordStore(true);
                            setDelay(2);
                            System.gc();
                            break;
                        case 52:
                            state = 29;
                            ammoCount = 0;
                            wrapTextLines(3, 0, 150, 68);
                            stopAllPlayers();
                            playSound(1);
                            break;
                    }
                }
                break;
        }
    }

    /**
     * Points the level fields at the tables for this index. The header is read as cols (short at
     * 0), rows (short at 2), a count byte at 4, then that many shorts from offset 5. A count of 3
     * reads offsets 5, 7 and 9.
     */
    private static void loadLevel(int level) {
        currentLevelIndex = level;
        System.gc();
        mapData = mapTriggers[level];
        pathData = mapObjects[level];
        loadStringTable(3, mapPalettes[level], mapExtras[level]);
        byte[] levelDataArray = levelMapA[level];
        byteBuffer = mapCollisions[level];
        cellCols = readShort(levelDataArray, 0);
        cellRows = readShort(levelDataArray, 2);
        cellCount = cellCols * cellRows;
        int shortCount = levelDataArray[4] & 0xFF;
        shortTable = new short[shortCount];
        int pos = 5;
        for (int i = 0; i < shortCount; i++) {
            shortTable[i] = readShort(levelDataArray, pos);
            pos += 2;
        }
        System.gc();
        bundle.posX = bundle.posY = 0;
    }

    /**
     * Builds one frame set per shortTable entry from the map sprite chosen by difficulty2;
     * negative entries leave a null row.
     */
    private static void buildSpriteFrames() {
        shortTables = new short[shortTable.length][];
        for (int i = 0; i < shortTable.length; i++) {
            if (shortTable[i] >= 0) {
                shortTables[i] = mapTable[difficulty2].loadFrames(shortTable[i]);
            }
        }
        System.gc();
    }

    /**
     * Each object entry is a length byte followed by that many 16-bit little-endian values, capped
     * at 17. Value 0 is the type, 1 and 2 are x and y, and the remaining 14 are parameters. For
     * example, bytes 03 19 00 0A 00 05 00 give type 0x19, x 10, y 5.
     */
    private static void parseObjectList() {
        hitX = 0;
        boundsValid = true;

        int[] params = new int[14];
        int[] values = new int[17];

        int pos = 0;
        byte[] objList = mapData;
        int i1;
        int len;
        for (objectCursor = 0; pos < objList.length;) {
            // Cleared for each entry, so an entry shorter than 17 values sees zeros in its unused
            // parameters.
            for (i1 = 0; i1 < 17; i1++) {
                values[i1] = 0;
            }
            len = objList[pos++] & 0xFF;

            for (i1 = 0; i1 < len; i1++) {
                // The short cast sign-extends, so a pair such as FF FF becomes -1.
                values[i1] = (short) ((objList[pos++] & 0xFF) + ((objList[pos++] & 0xFF) << 8));
            }

            int kind = values[0];
            int x = values[1];
            int y = values[2];
            for (i1 = 0; i1 < 14; i1++) {
                params[i1] = values[i1 + 3];
            }

            int objectType = -1;
            int variant = -1;
            // Types 0 and 0x19 are the player. The map's position is used only when no spawn was
            // set by setPlayerPosition, and it is shifted left by 8 into position units.
            if (kind == 0x0000 || kind == 0x0019) {
                objectCursor = 1;
                if (spawnX == -1 && spawnY == -1) {
                    spawnX = x << 8;
                    spawnY = y << 8;
                    playerFacing = params[0] != 0;
                }
                registerSprite(player);
                // The 0x19 form sets the map so the player sits at a fixed offset of (22528,
                // 29696); the other form lets updateCamera choose and copies its result to the
                // map.
                if (kind == 0x0019) {
                    player.spawn(20510, spawnX, spawnY, playerFacing, 0, 0);
                    bundle.posX = -player.posX + 22528;
                    bundle.posY = -player.posY + 29696;
                    cameraX = bundle.posX;
                    cameraY = bundle.posY;
                } else {
                    player.spawn(18954, spawnX, spawnY, playerFacing, params[1], params[2]);
                    updateCamera();
                    bundle.posX = cameraX;
                    bundle.posY = cameraY;
                }

                backY = backX = -1;
            } else if (colorTable[kind] != 0) {
                // Each colorTable entry packs the sprite id in bits 8 to 23 and a second value in
                // the low byte. That value maps 255 to -1 and 254 to the player sprite id for
                // difficulty2.
                objectType = colorTable[kind] >> 8 & 0xFFFF;
                variant = colorTable[kind] & 0xFF;
                if (variant == 255) {
                    variant = -1;
                } else if (variant == 254) {
                    variant = getPlayerSpriteId();
                }
            }
            // Only the player branch and zero entries leave this at -1; the masked value is never
            // negative, so every other entry creates a sprite.
            if (objectType >= 0) {
                new Actor(objectType, variant, x, y, params);
            }
        }

        // Turning id assignment off before restoring lets restoreObjectStates match snapshot rows
        // against the ids just handed out.
        boundsValid = false;
        restoreObjectStates();
        if (loopCounter != 0) {
            applyCommand(loopCounter, 1);
        }
        System.gc();
    }

    /**
     * Maps difficulty2 0 to 9, 2 to 10, and any other value to 11.
     */
    public static int getPlayerSpriteId() {
        if (difficulty2 == 0) {
            return 9;
        }
        if (difficulty2 == 2) {
            return 10;
        } else {
            return 11;
        }
    }

    /**
     * Forgets the spawn, the snapshot, both released-id lists and the setPlayerPosition marker, so
     * the next parse builds the level from its map data alone.
     */
    private static void resetPathState() {
        spawnX = spawnY = -1;
        playerFacing = false;
        loopCounter = 0;
        intTables = null;
        hitY = 0;
        savedStateCount = 0;

        pathLength = 0;
        boundsArray[0] = 0;
    }

    /**
     * Snapshots every activeSprites entry except those with codes 20510, 18954, 1042, 1043 or
     * 1053. Code 19211 is saved only on layer 3, 2 or 13. Each saved row comes from saveState, and
     * at most 232 rows fit.
     */
    private static void saveObjectStates() {
        savedLevel = cursorOption;
        savedStateCount = 0;
        intTables = new int[232][];
        System.gc();
        for (int i = 0; i < activeCount; i++) {
            if ((activeSprites[i].kind == 19211
                    && (activeSprites[i].state == 3
                    || activeSprites[i].state == 2
                    || activeSprites[i].state == 13))
                    || activeSprites[i].kind
                    != 19211) {
                if (activeSprites[i].kind
                        != 20510 && activeSprites[i].kind
                                != 18954
                        && activeSprites[i].kind
                                != 1042 && activeSprites[i].kind
                                != 1043
                        && activeSprites[i].kind
                                != 1053) {
                    intTables[savedStateCount] = activeSprites[i].saveState();
                    savedStateCount++;
                }
            }
        }
        // When the player's code is 20510, released ids are not copied, so pathY keeps its earlier
        // contents.
        if (player.kind != 20510) {
            for (int i = 0; i < hitY; i++) {
                pathY[i] = pathX[i];
            }
            pathLength = hitY;
        }
        savedScore = aux2;
    }

    /**
     * Reapplies the snapshot only when it was taken on this level option. Each row is matched to
     * the active sprite with the same id, which works because ids count up from zero on every
     * parse.
     */
    private static void restoreObjectStates() {
        if (savedLevel != cursorOption) {
            return;
        }
        if (player.kind != 20510) {
            for (int i = 0; i < pathLength; i++) {
                pathX[i] = pathY[i];
            }
            hitY = pathLength;
        }
        for (int i = 0; i < activeCount; i++) {
            for (int i2 = 0; i2 < savedStateCount; i2++) {
                if (intTables[i2][0] == activeSprites[i].ammo) {
                    activeSprites[i].restoreState(intTables[i2]);
                }
            }
        }
        aux2 = savedScore;
    }

    /**
     * Stores a spawn point given in map units; for example, (10, 5) becomes (2560, 1280). It also
     * copies the player stats into boundsArray and takes the snapshot, so the next parse of this
     * level starts there.
     */
    public static void setPlayerPosition(int n, int n2, boolean bl, int n3) {
        spawnX = n << 8;
        spawnY = n2 << 8;
        playerFacing = bl;
        loopCounter = n3;
        if (player.kind == 20510) {
            boundsArray[0] = 1;
            boundsArray[1] = (boundsArray[2] = 0);
            boundsArray[3] = 1;
        } else {
            boundsArray[0] = 1;
            boundsArray[1] = player.params[5];
            boundsArray[2] = player.params[6];
            boundsArray[3] = player.params[13];
            boundsArray[4] = player.params[14];
            boundsArray[5] = player.params[15];
            boundsArray[6] = player.params[16];
            boundsArray[7] = player.cooldown;
            boundsArray[8] = player.params[23];
            boundsArray[9] = collected;
            boundsArray[10] = health;
        }
        saveObjectStates();
    }

    /**
     * A negative step count only freezes the scene and stops the player; the target is snapped to
     * a multiple of 256 by clearing the low 8 bits.
     */
    public static void beginPath(int steps, int mode) {
        if (!frozen) {
            frozen = true;
            mapOffsetX = 19;
        }
        if (steps < 0) {
            mapOffsetY = -1;
            player.flags |= 536870912;
            targetX = bundle.posX & 0xFFFFFF00;
            targetY = bundle.posY & 0xFFFFFF00;
            moveX = moveY = moveSteps = 0;
            return;
        }
        // pathData holds records, each a 2-byte length read at the current offset and then that
        // many bytes, starting at offset 1. With steps=1 and a first length of 6, the offset moves
        // 1 to 9, and the body of record 1 begins at 11.
        mapOffsetY = 0;
        mapTileSize = 1;
        mapTileCount = readShort(pathData, mapTileSize);
        while (mapOffsetY < steps) {
            mapOffsetY++;
            mapTileSize += 2 + mapTileCount;
            mapTileCount = readShort(pathData, mapTileSize);
        }
        // mapRows marks where the chosen record's body starts and mapTileCount where it ends.
        mapRows = (mapTileSize += 2);
        mapCols = mapLayers = 0;
        mapTileCount += mapTileSize;
        // Sets bit 29 of the player flags; endPath clears it again.
        player.flags |= 536870912;
        targetX = bundle.posX & 0xFFFFFF00;
        targetY = bundle.posY & 0xFFFFFF00;
        moveX = moveY = moveSteps = 0;
        objects = new Actor[16];
        pathValues = new int[32];
        dirtyFlags = -1;
        if (mode == 1) {
            attractMode = true;
        } else {
            attractMode = false;
        }
        // Attract mode runs one scene update with mapOffsetX at 9 and takes the resulting map
        // position as both start and target, so movement begins from the updated position.
        if (attractMode) {
            mapOffsetX = 9;
            updateScene();
            moveX = bundle.posX;
            moveY = bundle.posY;
            targetX = moveX;
            targetY = moveY;
            moveSteps = 0;
            mapOffsetX = 8;
        }
        // Path 1 on level 0 gets two immediate scene updates, first with mapOffsetX 9 and then 8.
        if (steps == 1) {
            if (currentLevelIndex == 0) {
                mapOffsetX = 9;
                updateScene();
                mapOffsetX = 8;
                updateScene();
            }
        }
    }

    /**
     * Undoes beginPath. It clears the frozen and attract flags, sets the sign bit and clears bits
     * 29 and 23 of the player's flags, clears bit 23 on every actorsD member, and resets the
     * player's layer and mode.
     */
    private static void endPath() {
        if (!frozen) {
            return;
        }
        frozen = false;
        attractMode = false;
        pathTarget = -1;
        player.flags |= Integer.MIN_VALUE;
        player.flags &= 0xdfffffff;
        player.flags &= -8388609;
        player.state = 1;
        player.setAnimation(0);
        for (int i = 0; i < activeCount2; i++) {
            actorsD[i].flags &= -8388609;
        }
        // When the path produced a first object, the player takes over its bit-0 flag and its
        // position, placed 1792 units above it.
        if (objects != null && objects[0] != null) {
            if ((objects[0].flags & 1) != 0) {
                player.flags |= 1;
            } else {
                player.flags &= ~1;
            }
            player.posX = objects[0].posX;
            player.posY = objects[0].posY - 1792;
        }
        objects = null;
        pathValues = null;
        setDelay(2);
    }

/*
 * Runs a byte-coded script and the game's per-frame sprite logic, with every piece of state held
 * in static fields that all the methods read and write. updateScene reads opcodes from pathData at
 * position mapRows until it reaches mapTileCount. It eases the camera target, steps up to 16
 * script objects, and passes command opcodes to applyCommand. paintFrame draws the top and bottom
 * bars and slides them while mapOffsetX counts down. finishLevel turns the level's counters into a
 * score and a rank and moves to the next level, and updateActors ticks the active sprites in two
 * passes and then packs both sprite lists.
 */
	public static int value;
	public static int cursor2;
	public static int aux2;
	public static int bonusA2;
	public static int bonusB2;
	public static int dragDelta;
	public static int bossIndex;
	public static int pauseTimer;
	public static int damageDealt;
	public static int damageTaken;
	public static int frameTick;

	// Runs the scripted sequence until it waits, pauses or reaches its end.
	private static void updateScene() {
		// While mapOffsetX is exactly 9 outside attract mode, the player loses the highest flag
		// bit and gains bit 23 on every call.
		if (GameCanvas.mapOffsetX == 9 && !GameCanvas.attractMode) {
			GameCanvas.player.flags &= 2147483647;
			GameCanvas.player.flags |= 8388608;
		}
		// A mapOffsetY of -1 ends the sequence: once paintFrame has brought mapOffsetX down to 9
		// or less, the title band is drawn, the dialog is cleared and the level is reset.
		if (GameCanvas.mapOffsetY == -1) {
			if (GameCanvas.mapOffsetX <= 9) {
				paintTitle();
				drawProgressIcon(0);
				resetLevel();
			}
		} else if (GameCanvas.mapOffsetX >= 9) {
		} else {
			// The pause only counts down while the bars have settled at mapOffsetX 0. At zero it
			// removes the text line and sets top-bar dirty bit 1 so paintFrame redraws the bar
			// without it.
			if (GameCanvas.mapOffsetX == 0 && GameCanvas.pauseTimer > 0) {
				GameCanvas.pauseTimer--;
				if (GameCanvas.pauseTimer == 0) {
					GameCanvas.pathTarget = -1;
					GameCanvas.dirty2 |= 1;
				}
			}
			// The script has ended only when the read position equals the script length and no
			// wait frames remain, so a trailing opcode 42 still delays the end.
			if (GameCanvas.mapRows == GameCanvas.mapTileCount && GameCanvas.mapLayers == 0) {
				endPath();
				GameCanvas.cameraX = GameCanvas.targetX;
				GameCanvas.cameraY = GameCanvas.targetY;
				GameCanvas.bundle.posX = GameCanvas.targetX;
				GameCanvas.bundle.posY = GameCanvas.targetY;
			} else if (!((GameCanvas.keyState & 65536) == 0 || GameCanvas.attractMode)) {
				// Skip: run the rest of the script at once.
				GameCanvas.pathTarget = -1;
				setDelay(2);
				while (GameCanvas.mapRows != GameCanvas.mapTileCount || GameCanvas.mapLayers != 0) {
					updateScene();
				}
			} else if (!((GameCanvas.keyState & 16416) == 0 || GameCanvas.attractMode)) {
				// Fast forward until the next text line appears.
				GameCanvas.pathTarget = -1;
				setDelay(2);
				// Fast forward stops when a command 3 sets pathTarget to a text id. Pinning the
				// camera to the target on each pass leaves no easing still to show.
				while ((GameCanvas.mapRows != GameCanvas.mapTileCount || GameCanvas.mapLayers != 0) && GameCanvas.pathTarget == -1) {
					updateScene();
					GameCanvas.cameraX = GameCanvas.targetX;
					GameCanvas.cameraY = GameCanvas.targetY;
					GameCanvas.bundle.posX = GameCanvas.targetX;
					GameCanvas.bundle.posY = GameCanvas.targetY;
				}
			} else {
				if (GameCanvas.moveSteps > 0) {
					// Each frame moves the target 1/moveSteps of the remaining distance. For
					// example, targetX 0, moveX 3000 and moveSteps 3 give 1000, then (1000+3000)/2
					// = 2000, then 3000, so the last step lands exactly.
					GameCanvas.targetX = ((GameCanvas.moveSteps - 1) * GameCanvas.targetX + GameCanvas.moveX) / GameCanvas.moveSteps;
					GameCanvas.targetY = ((GameCanvas.moveSteps - 1) * GameCanvas.targetY + GameCanvas.moveY) / GameCanvas.moveSteps;
					GameCanvas.moveSteps--;
				}
				Actor sprite;
				// Only slots 0 to 15 are stepped, and a slot with bit 29 set is skipped. An object
				// with bit 27 whose animation has finished gets update() and restarts from frame
				// 0, subframe 0.
				for (int slot = 0; slot < 16; slot++) {
					if ((sprite = GameCanvas.objects[slot]) != null && (sprite.flags & 536870912) == 0) {
						if ((sprite.flags & 134217728) != 0 && sprite.isAnimationDone()) {
							sprite.move();
							sprite.fireDelay = 0;
							sprite.delay = 0;
						}
						sprite.advanceAnimation();
					}
				}
				// Opcodes run back to back within one call until a wait stops them: frames left
				// from opcode 42, an unfinished opcode 41, or the end of the script. Each call
				// uses up one wait frame and returns.
				do {
					if (GameCanvas.mapLayers > 0) {
						GameCanvas.mapLayers--;
						return;
					} else if (GameCanvas.mapRows >= GameCanvas.mapTileCount) {
						return;
					} else {
						// opPos keeps the opcode's own start so that opcode 41 can rewind to it.
						// mapCols counts executed opcodes and is lowered again on a rewind.
						int opPos = GameCanvas.mapRows;
						// Every opcode is one byte followed by its operands, and each case must
						// read exactly its operand bytes. An unlisted opcode uses up only its own
						// byte.
						byte opcode = GameCanvas.pathData[GameCanvas.mapRows++];
						GameCanvas.mapCols++;
						switch (opcode) {
						default:
							break;

						case 11: {
							// Operands are x (2 bytes), y (2 bytes) and a step count (1 byte).
							// Coordinates are shifted left 8 into fixed point and stored negated,
							// so shortX 10 gives moveX -2560. A step count of 0 jumps at once.
							short shortX = readShort(GameCanvas.pathData, GameCanvas.mapRows);
							GameCanvas.mapRows += 2;
							short shortY = readShort(GameCanvas.pathData, GameCanvas.mapRows);
							GameCanvas.mapRows += 2;
							int steps = GameCanvas.pathData[GameCanvas.mapRows++] & 255;
							GameCanvas.moveX = -(shortX << 8);
							GameCanvas.moveY = -(shortY << 8);
							if (steps == 0) {
								GameCanvas.targetX = GameCanvas.moveX;
								GameCanvas.targetY = GameCanvas.moveY;
							}
							GameCanvas.moveSteps = steps;
							break;
						}
						case 21: {
							// Operands are slot, one byte that is skipped, kind, x, y and flag.
							// Only slots below 16 are later stepped and drawn.
							int slot = GameCanvas.pathData[GameCanvas.mapRows++] & 255;
							GameCanvas.mapRows++;
							int kind = GameCanvas.pathData[GameCanvas.mapRows++] & 255;
							short shortX = readShort(GameCanvas.pathData, GameCanvas.mapRows);
							GameCanvas.mapRows += 2;
							short shortY = readShort(GameCanvas.pathData, GameCanvas.mapRows);
							GameCanvas.mapRows += 2;
							int flag = GameCanvas.pathData[GameCanvas.mapRows++] & 255;
							GameCanvas.objects[slot] = new Actor(kind, shortX, shortY, flag);
							if (kind == 0) {
								GameCanvas.objects[slot].flags |= 67108864;
							}
							break;
						}
						case 22: {
							int slot = GameCanvas.pathData[GameCanvas.mapRows++] & 255;
							// Clearing the slot stops it being stepped or drawn, so later opcodes
							// must not name it until opcode 21 fills it again.
							GameCanvas.objects[slot] = null;
							break;
						}
						case 23: {
							int slot = GameCanvas.pathData[GameCanvas.mapRows++] & 255;
							// Opcodes 23 and 24 take a 4-byte mask. 23 ORs it into the flags, and
							// 24 clears those bits, since mask ^ -1 is the bitwise complement.
							int mask = readInt(GameCanvas.pathData, GameCanvas.mapRows);
							GameCanvas.mapRows += 4;
							GameCanvas.objects[slot].flags |= mask;
							break;
						}
						case 24: {
							int slot = GameCanvas.pathData[GameCanvas.mapRows++] & 255;
							int mask = readInt(GameCanvas.pathData, GameCanvas.mapRows);
							GameCanvas.mapRows += 4;
							GameCanvas.objects[slot].flags &= mask ^ -1;
							break;
						}
						case 25: {
							int slot = GameCanvas.pathData[GameCanvas.mapRows++] & 255;
							int limitX;
							// An operand byte of 255 means -1. If both are -1, limitMode becomes
							// 0. Otherwise limitX is stored in animId, limitY is stored, and
							// limitMode becomes -1.
							if ((limitX = GameCanvas.pathData[GameCanvas.mapRows++] & 255) == 255) {
								limitX = -1;
							}
							int limitY;
							if ((limitY = GameCanvas.pathData[GameCanvas.mapRows++] & 255) == 255) {
								limitY = -1;
							}
							if (limitX < 0 && limitY < 0) {
								GameCanvas.objects[slot].delay = 0;
							} else {
								GameCanvas.objects[slot].animId = limitX;
								GameCanvas.objects[slot].fireDelay = limitY;
								GameCanvas.objects[slot].delay = -1;
							}
							break;
						}
						case 26: {
							int slot = GameCanvas.pathData[GameCanvas.mapRows++] & 255;
							int anim = GameCanvas.pathData[GameCanvas.mapRows++] & 255;
							GameCanvas.objects[slot].setAnimation(anim);
							break;
						}
						case 27: {
							int slot = GameCanvas.pathData[GameCanvas.mapRows++] & 255;
							int baseAnim = GameCanvas.pathData[GameCanvas.mapRows++] & 255;
							int index = GameCanvas.pathData[GameCanvas.mapRows++] & 255;
							// The animation is a base plus a script variable set by opcode 46. For
							// example, base 4 with pathValues[2] = 3 gives setAnim(7).
							GameCanvas.objects[slot].setAnimation(baseAnim + GameCanvas.pathValues[index]);
							break;
						}
						case 29: {
							int slot = GameCanvas.pathData[GameCanvas.mapRows++] & 255;
							GameCanvas.objects[slot].move();
							break;
						}
						case 30: {
							int slot = GameCanvas.pathData[GameCanvas.mapRows++] & 255;
							short shortX = readShort(GameCanvas.pathData, GameCanvas.mapRows);
							GameCanvas.mapRows += 2;
							short shortY = readShort(GameCanvas.pathData, GameCanvas.mapRows);
							GameCanvas.mapRows += 2;
							// Unlike opcode 11, the position is set directly in fixed point and is
							// not negated.
							GameCanvas.objects[slot].posX = shortX << 8;
							GameCanvas.objects[slot].posY = shortY << 8;
							break;
						}
						case 33: {
							int slot = GameCanvas.pathData[GameCanvas.mapRows++] & 255;
							int speed = GameCanvas.pathData[GameCanvas.mapRows++] & 255;
							GameCanvas.objects[slot].subState = speed;
							break;
						}
						case 41: {
							// Wait until the object has finished its animation.
							int slot = GameCanvas.pathData[GameCanvas.mapRows++] & 255;
							// An unfinished animation rewinds to this opcode and returns, so the
							// same wait is tried again on the next frame.
							if (!GameCanvas.objects[slot].isAnimationDone()) {
								GameCanvas.mapRows = opPos;
								GameCanvas.mapCols--;
								return;
							}
							break;
						}
						case 42:
							// The byte sets a wait count. Each later call spends one frame of it
							// before any more opcodes are read.
							GameCanvas.mapLayers = GameCanvas.pathData[GameCanvas.mapRows++] & 255;
							break;
						case 43:
							// Java evaluates arguments left to right, so the first byte is the
							// command and the second is its parameter.
							applyCommand(GameCanvas.pathData[GameCanvas.mapRows++] & 255, GameCanvas.pathData[GameCanvas.mapRows++] & 255);
							break;
						case 46: {
							int index = GameCanvas.pathData[GameCanvas.mapRows++] & 255;
							int value = GameCanvas.pathData[GameCanvas.mapRows++] & 255;
							// The stored value is 0 to 255 and is read by opcode 27.
							GameCanvas.pathValues[index] = value;
							break;
						}
						}
					}
				} while (GameCanvas.mapRows != GameCanvas.mapTileCount);
			}
		}
	}

	/**
	 * Nothing is drawn while the bars cover the screen (mapOffsetX of 9 or more).
	 */
	private static void paintObjects() {
		if (GameCanvas.mapOffsetX >= 9) {
			return;
		}
		// Drawing runs from slot 15 down to 0, so lower slots are painted last and appear on top.
		for (int slot = 15; slot >= 0; slot--) {
			if (GameCanvas.objects[slot] != null) {
				GameCanvas.objects[slot].paint(GameCanvas.screenGraphics);
			}
		}
	}

	// Draws the top and bottom bars, sliding them while a transition runs.
	private static void paintFrame() {
		screenGraphics.setClip(0, 0, 176, 208);
		screenGraphics.clipRect(0, 0, 176, 208);
		int topHeight = 52;
		int bottomHeight = 52;
		// mapOffsetX drops by 2 per frame until it reaches 0. Starting at 20, the bars are
		// 104*2/11 = 18 high, then grow to 104*10/11 = 94 at 10 and 8, then 56 at 4. Below 52 they
		// stay at 52, so at 2 they stay at 52.
		if (mapOffsetX > 0) {
			mapOffsetX -= 2;
			if (mapOffsetX < 0) {
				mapOffsetX = 0;
			}
			int size = 104 * (mapOffsetX >= 9 ? 20 - mapOffsetX : mapOffsetX + 2) / 11;
			if (mapOffsetX >= 9) {
				topHeight = size;
				bottomHeight = size;
			} else {
				if (size > 52) {
					topHeight = size;
				}
				if (size > 52) {
					bottomHeight = size;
				}
			}
			// Both bars are marked dirty on every sliding frame, because their height changes.
			dirty2 |= 3;
		}
		// Bit 1 of dirty2 is the top bar and bit 2 the bottom bar. Each bit is cleared when drawn,
		// so a bar is only redrawn when something sets its bit again.
		if ((dirty2 & 1) != 0) {
			dirty2 &= ~1;
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 176, 0 + topHeight);
			screenGraphics.setColor(-16777012);
			screenGraphics.drawLine(0, -1 + topHeight, 176, -1 + topHeight);
			screenGraphics.setColor(-16777097);
			screenGraphics.fillRect(0, -3 + topHeight, 176, 2);
			// pathTarget holds the text id for the top bar, and -1 means no text.
			if (pathTarget != -1) {
				screenGraphics.setColor(4883629);
				gameSprites[14].draw(screenGraphics, 5, 6, 13, 0);
				textRenderer.palette = 3;
				textRenderer.drawText(screenGraphics, getString(3, pathTarget), 26, 24, 144, 6);
			}
		}
		if ((dirty2 & 2) != 0) {
			dirty2 &= ~2;
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 208 - bottomHeight, 176, bottomHeight + 0);
			screenGraphics.setColor(-16777012);
			screenGraphics.drawLine(0, 208 - bottomHeight, 176, 208 - bottomHeight);
			screenGraphics.setColor(-16777097);
			screenGraphics.fillRect(0, 209 - bottomHeight, 176, 2);
		}
		// The footer label and soft keys are drawn on every call whenever objects exists, whatever
		// the dirty bits say.
		if (objects != null) {
			textRenderer.palette = 3;
			textRenderer.drawString(screenGraphics, getString(2, 188), 88, 207, 33);
			drawPageArrows(screenGraphics, 47, 46);
		}
	}

	/**
	 * Clears the whole 176x208 screen and draws a 20-pixel band between two lines, with centred
	 * text inside it.
	 */
	private static void paintTitle() {
		screenGraphics.setClip(0, 0, 176, 208);
		screenGraphics.clipRect(0, 0, 176, 208);
		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 0, 176, 208);
		screenGraphics.setColor(-16777012);
		screenGraphics.drawLine(0, 93, 176, 93);
		screenGraphics.drawLine(0, 114, 176, 114);
		screenGraphics.setColor(-16777097);
		screenGraphics.fillRect(0, 94, 176, 20);
		dialog.palette = 3;
		dialog.drawString(screenGraphics, getString(2, 61), 88, 104, 3);
		textRenderer.palette = 3;
	}

	/**
	 * cursorX becomes 256*stage with its low 8 bits cleared. Because 256*stage already has no low
	 * bits, value is always 0; for example, stage 3 gives cursorX 768 and value 0.
	 */
	public static void setStage(int stage) {
		cursorPos = stage;
		cursorX = 256 * cursorPos;
		cursorX = cursorX;
		cursorX &= ~0xff;
		cursorX = cursorX;
		value = 256 * cursorPos - cursorX;
	}

	// Executes one script command with its parameter.
	public static void applyCommand(int opcode, int parameter) {
		// Command bytes from 100 to 199 that have no case of their own go to every active sprite
		// whose id matches.
		switch (opcode) {
		case 2:
			pauseTimer = parameter;
			break;
		case 3:
			pathTarget = parameter;
			dirty2 |= 0x01;
			break;
		case 251:
			// Parameter -1 is ignored during a cutscene, while following the target, or while
			// either host has flag 4. Any other parameter leaves the cutscene and starts that
			// path.
			if (parameter == -1 && (Actor.enabled || followingTarget || Actor.firstEnemy != null && Actor.firstEnemy.canAfford(4) || Actor.nearby != null && Actor.nearby.canAfford(4))) {
				break;
			}
			leaveCutscene();
			beginPath(parameter, 0);
			break;
		case 255:
			// Uses the same guard as 251, then starts path -1.
			if (Actor.enabled || followingTarget || Actor.firstEnemy != null && Actor.firstEnemy.canAfford(4) || Actor.nearby != null && Actor.nearby.canAfford(4)) {
				break;
			}
			beginPath(-1, 0);
			break;
		case 254:
			followingTarget = parameter >= 1;
			break;
		case 252:
			dragTicks = parameter;
			cameraY2 = 0;
			break;
		case 231:
			// The parameter is split by decimal digits. 305 gives dragTicks 5 and shift 3, so
			// score = 3*16<<8 = 12288, which updateActors reaches in 8 steps of 1536.
			dragTicks = parameter % 100;
			cameraY2 = 0;
			int shift = parameter / 100;
			if (shift == 0) {
				shift = 1;
			}
			score = shift * 16 << 8;
			musicOn = true;
			// cameraY2 was just set to 0, so the ramp stays off whenever bundle.posY is positive.
			if (-bundle.posY - cameraY2 < 0) {
				musicOn = false;
			}
			break;
		case 230:
			soundEnabled = true;
			break;
		case 253:
			setStage(parameter);
			break;
		case 247:
			// Does nothing while player.vars[16] is 1. Otherwise it enters the hero state and
			// sends the parameter back in as a command with parameter 1.
			if (player.params[16] == 1) {
				break;
			}
			leaveCutscene();
			enterHeroState();
			dragDelta = 80;
			applyCommand(parameter, 1);
			break;
		case 248:
			if (player.params[16] == 1) {
				break;
			}
			leaveCutscene();
			// A parameter of 1 or more becomes dragDelta, and 0 or less stops following the
			// target.
			if (parameter >= 1) {
				enterHeroState();
				dragDelta = parameter;
			} else {
				followingTarget = false;
			}
			break;
		case 249:
			Actor.hitCount |= parameter;
			break;
		case 250:
			playSound(parameter);
			break;
		case 240:
			if (player.params[16] == 1) {
				player.snapToGround();
				player.applyPhase(123, 1, false);
			}
			break;
		case 241:
			if (parameter != 100) {
				// A normal hit never drops energy below 1 and plays action 88. Exactly 100 may
				// drop energy to 0 with no action. Both cases set pending bit 17.
				player.cooldown -= parameter;
				if (player.cooldown <= 0) {
					player.cooldown = 1;
				}
				player.applyPhase(88, 1, false);
			} else {
				player.cooldown -= parameter;
				if (player.cooldown <= 0) {
					player.cooldown = 0;
				}
			}
			dirtyFlags |= 131072;
			break;
		case 246:
			// Starts the path only while musicOn2 is set.
			if (musicOn2) {
				leaveCutscene();
				beginPath(parameter, 0);
			}
			break;
		default:
			if (opcode >= 100 && opcode <= 199) {
				for (int j = 0; j < activeCount; j++) {
					if (activeSprites[j].height == opcode) {
						activeSprites[j].handleCommand(parameter);
					}
				}
			}
			break;
		}
	}

	private static void resetLevel() {
		// A running path is ended before the scene is unloaded, then state 38 starts from frame
		// counter 0.
		if (frozen) {
			endPath();
		}
		stopAllPlayers();
		playSound(7);
		state = 38;
		frameCounter = 0;
	}

	// Scores the finished level, stores records and unlocks and moves on to the next level.
	private static void finishLevel() {
		// An unlock bit is chosen only for certain levels and only if it is not already in
		// achievementFlags. Level 0's value 65793 sets bits 0, 8 and 16 together.
		int unlockBit = 0;
		if (cursorOption == 0 && (achievementFlags & 0x10000) == 0) {
			unlockBit = 65793;
		} else if (cursorOption == 1 && (achievementFlags & 0x200) == 0) {
			unlockBit = 512;
		} else if (cursorOption == 2 && (achievementFlags & 0x400) == 0) {
			unlockBit = 1024;
		} else if (cursorOption == 3 && (achievementFlags & 0x800) == 0) {
			unlockBit = 2048;
		} else if (cursorOption == 4 && (achievementFlags & 2) == 0) {
			unlockBit = 2;
		} else if (cursorOption == 6 && (achievementFlags & 4) == 0) {
			unlockBit = 4;
		} else if (cursorOption == 9 && (achievementFlags & 0x20000) == 0) {
			unlockBit = 131072;
		}
		int spareA = 0;
		int spareB = 0;
		int spareC = 0;
		int maxScore;
		if (difficulty2 == 1) {
			int itemCount = player.params[21];
			int extraCount = player.params[22];
			// bonusB + bonusC must not be zero, or the division throws ArithmeticException.
			bonusScore = 1000 * (1 + cursorOption) + 20000 * bonusA / (bonusB + bonusC) + 100 * itemCount + 1000 * extraCount - 2000 * animStep;
			maxScore = (1000 * (1 + cursorOption) + 20000 + 100 * bonusA2 + 1000 * bonusB2) * 2;
		} else {
			maxScore = (1000 * (1 + cursorOption) + 10000 + 20000 + 300 * ((bonusB + bonusC) / 2)) * 2;
			// For example, with level 0, bonusA 5, bonusB+bonusC 10, bonusF 2, animStep 1 and
			// bonusD 0, the score is 1000+5000+600-2000+20000 = 24600 and maxScore is
			// (31000+1500)*2 = 65000.
			bonusScore = 1000 * (1 + cursorOption) + 10000 * bonusA / (bonusB + bonusC) + 300 * bonusF - 2000 * animStep;
			if (bonusD > 0) {
				bonusScore += 20000 * bonusE / bonusD;
			} else {
				bonusScore += 20000;
			}
		}
		if (bonusScore < 0) {
			bonusScore = 0;
		}
		bonusScore = bonusScore * (difficulty + 2) / 2;
		// Each test checks whether the score is below 25%, 45%, 75% or 90% of maxScore. With
		// 24600, 98400 is not below 65000 but 54666 is, so animFrame is 1.
		if (bonusScore * 100 / 25 < maxScore) {
			animFrame = 0;
		} else if (bonusScore * 100 / 45 < maxScore) {
			animFrame = 1;
		} else if (bonusScore * 100 / 75 < maxScore) {
			animFrame = 2;
		} else if (bonusScore * 100 / 90 < maxScore) {
			animFrame = 3;
		} else {
			animFrame = 4;
		}
		// Only a strictly higher score replaces the best one, so a tie does not count as a new
		// record.
		if (bonusScore > bestScores[cursorOption]) {
			bestScores[cursorOption] = bonusScore;
			bestRanks[cursorOption] = (byte) animFrame;
			newRecord = true;
		} else {
			newRecord = false;
		}
		// labelOffset is raised to at least the next level number plus one and is capped at 10.
		if (labelOffset <= cursorOption + 1) {
			labelOffset = cursorOption + 2;
		}
		if (labelOffset > 10) {
			labelOffset = 10;
		}
		// The snapshot is taken before this level's unlock is added below.
		achievementFlags = Actor.scoreA;
		// After level 9 the game wraps to level 0, and coins are raised to a floor of 30 there or
		// 20 on entering level 1.
		if (cursorOption == 9) {
			cursorOption = 0;
			if (coins < 30) {
				coins = 30;
			}
		} else {
			cursorOption++;
			if (cursorOption == 1 && coins < 20) {
				coins = 20;
			}
		}
		difficulty2 = levelOrder[cursorOption];
		int unlocked = 0;
		// The new state depends on the byte that holds the unlock bit: low byte gives 31, second
		// byte 30, otherwise 32. No new unlock gives 19. Records are saved before the state
		// changes.
		if ((Actor.scoreA & unlockBit) == 0 && unlockBit != 0) {
			unlocked = 1;
			Actor.scoreA |= unlockBit;
		}
		syncRecordStore(true);
		if (unlocked != 0) {
			if ((unlockBit & 0xff) != 0) {
				state = 31;
			} else if ((unlockBit & 0xff00) != 0) {
				state = 30;
			} else {
				state = 32;
			}
		} else {
			state = 19;
		}
		frameCounter = 0;
	}

	private static void leaveCutscene() {
		if (Actor.enabled) {
			Actor.clearTimers();
			player.snapToGround();
			player.setAnimation(0);
			player.state = 1;
		}
	}

	private static void enterHeroState() {
		// If animId is not 43, 44, 45 or 47, the player is reset to subType 1 with anim 0, or anim
		// 5 when flag bit 17 is set. Otherwise the player gets subType 4, anim 29 and vars[4]
		// cleared.
		if (player.animId != 43 && player.animId != 45 && player.animId != 47 && player.animId != 44) {
			player.snapToGround();
			player.state = 1;
			if ((player.flags & 0x20000) == 0) {
				player.setAnimation(0);
			} else {
				player.setAnimation(5);
			}
		} else {
			player.state = 4;
			player.setAnimation(29);
			player.params[4] = 0;
		}
		player.flags &= 0xdfffffff;
		if (aux == 0 || aux == 3) {
			aux = 1;
		}
		// Focus is released and the bundle returns to the camera before the offsets below read
		// bundle.posX.
		if (focusSprite != null) {
			focusSprite = null;
			updateCamera();
			bundle.posX = cameraX;
			bundle.posY = cameraY;
		}
		damageDealt = -bundle.posX;
		damageTaken = player.posY - 29696;
		bundle.posY = -damageTaken;
		followingTarget = true;
	}

	private static void updateActors() {
		// The lists are packed below only if something sets dirtyFlag2 during this frame's ticks.
		dirtyFlag2 = false;
		if (!Actor.enabled) {
			aux2++;
		}
		// The script advances once per frame, and only while frozen.
		if (frozen) {
			updateScene();
		}
		int hasLeader = 0;
		int hasNext = 0;
		// When no living actor of group dragTicks remains, play moves on to the next group if it
		// has living members, otherwise it stops. For example, a dead group 2 with a living group
		// 3 gives dragTicks 3.
		for (int idx = 0; idx < activeCount2; idx++) {
			if (dragTicks != 0 && actorsD[idx].armor == dragTicks && actorsD[idx].cooldown > 0) {
				hasLeader = 1;
			}
			if (dragTicks != 0 && actorsD[idx].armor == dragTicks + 1 && actorsD[idx].cooldown > 0) {
				hasNext = 1;
			}
		}
		if (dragTicks != 0 && hasLeader == 0) {
			if (hasNext != 0) {
				dragTicks++;
			} else {
				dragTicks = 0;
				musicOn = false;
			}
		}
		// cameraY2 rises by 1536 per frame up to score, then drops back to 0 and rises again.
		if (musicOn) {
			if (cameraY2 < score) {
				cameraY2 += 1536;
			} else {
				cameraY2 = 0;
			}
		}
		Actor sprite;
		// Types 7 and 28 are ticked in a first pass, before all other sprites. Sprites with
		// removal bit 19 set are skipped in both passes.
		for (int idx = 0; idx < activeCount; idx++) {
			if (((sprite = activeSprites[idx]).kind == 7 || sprite.kind == 28) && (sprite.flags & 524288) == 0 && ((sprite.flags & 1073741824) != 0 || sprite.canAfford(1))) {
				sprite.update();
			}
		}
		for (int idx = 0; idx < activeCount; idx++) {
			// During a cutscene most sprites tick only when frameTick is a multiple of 3, while
			// the listed types tick every frame. While frozen outside attract mode, type 18954 is
			// not ticked.
			if ((sprite = activeSprites[idx]).kind != 7 && sprite.kind != 28 && (sprite.flags & 524288) == 0 && (!Actor.enabled || abs(frameTick) % 3 == 0 || sprite.kind == 18954 || sprite.kind == 8 || sprite.kind == 1047 || sprite.kind == 1042 && player.kind == 18954 && player.params[25] == 1 || sprite.kind == 1050 || sprite.kind == 1046 || sprite.kind == 1045 || sprite.kind == 25 || sprite.kind == 19224 && sprite.state == 7 || sprite.kind == 19211 && (sprite.state == 3 || sprite.state == 2 || sprite.state == 0)) && (!frozen || attractMode || sprite.kind != 18954) && ((sprite.flags & 1073741824) != 0 || sprite.canAfford(1))) {
				sprite.update();
			}
		}
		if (dirtyFlag2) {
			// Drop removed sprites and close the gaps in both lists.
			int w = 0;
			for (int idx = 0; idx < activeCount; idx++) {
				if ((activeSprites[idx].flags & 524288) != 0) {
					activeSprites[idx] = null;
				} else {
					if (w != idx) {
						activeSprites[w] = activeSprites[idx];
						activeSprites[idx] = null;
					}
					w++;
				}
			}
			activeCount = w;
			int n = 0;
			// actorsD is packed the same way, so both lists and their counts stay in step with the
			// removal bit.
			for (int idx = 0; idx < activeCount2; idx++) {
				if ((actorsD[idx].flags & 524288) != 0) {
					actorsD[idx] = null;
				} else {
					if (n != idx) {
						actorsD[n] = actorsD[idx];
						actorsD[idx] = null;
					}
					n++;
				}
			}
			activeCount2 = n;
		}
	}

/*
 * Runs the camera, sprite updates and scrolling tile renderer of a Nokia full-screen canvas game,
 * and also maps keys to bitmasks and reads packed little-endian string tables. updateCamera sets
 * negated camera offsets in 8-bit fixed point, following the player, a focus sprite or an eased
 * target. moveViewTo refreshes a 192x192 wrap-around back buffer of 16-pixel tiles, and
 * drawBackground copies that buffer to the 176x208 screen in four pieces. All state is static and
 * shared, so the back-buffer cell fields, the dirty rectangle and the clip fields must stay
 * consistent between calls. Key callbacks only record bitmasks for the frame logic to read.
 */
    public static int colCount;
    public static int killCount;
    public static int deathCount;
    public static int respawnTimer;
    public static int downHoldTicks;
    private static int dirtyTop;
    private static int dirtyRight;
    private static int dirtyBottom;
    /**
     * Fixed-point offsets use 8 fractional bits, so 22528 is 88 pixels, half of the 176-pixel
     * screen clip width.
     */
    private static void updateCamera() {
        if (followingTarget) {
            // Eases toward the target by 1024 per call. For example, cameraX 0 with damageDealt
            // 3000 goes to -1024, then -2048, and then snaps to -3000 once within 1024.
            if (abs(cameraX + damageDealt) > 1024) { cameraX = (cameraX < (-damageDealt)) ? (cameraX + 1024) : (cameraX - 1024); } else { cameraX = (-damageDealt); }
            if (abs(cameraY + damageTaken) > 1024) {
                cameraY = (cameraY < (-damageTaken)) ? (cameraY + 1024) : (cameraY - 1024);
                return;
            }
            cameraY = (-damageTaken); return;
        }

        else if (frozen) return;
        else if (player.kind == 20510) {
            // Moves bundle.y and player.y by cursorX in opposite directions.
            if (player.animId != 16 && player.state != 4) if (phase != 1 && dragTicks == 0 && !soundEnabled) { bundle.posY += cursorX; player.posY -= cursorX; }

            if (dragTicks != 0 || soundEnabled) {
                if (abs(bundle.posY + damageTaken) > 1024) { bundle.posY = (bundle.posY < (-damageTaken)) ? (bundle.posY + 1024) : (bundle.posY - 1024); } else { bundle.posY = (-damageTaken); }
            }
            // The camera copies bundle.y vertically and is centred on the player's angle
            // horizontally.
            cameraY = bundle.posY; cameraX = 22528 + (-player.startX); return;
        }

        if (!followingTarget && focusSprite != null && (dragDelta) < 0) {
            // Both branches set cameraX to 22528 minus focusSprite.x, so any offset centres the
            // focus sprite.
            if (abs(focusSprite.posX - (-cameraX + 22528)) > 0) { if (focusSprite.posX < -cameraX + 22528) { cameraX = -(focusSprite.posX - 22528); } else { cameraX = -(focusSprite.posX + 22528 - 45056); } }

            if (abs(focusSprite.posY - (-cameraY + 22400)) > 0) { cameraY = -(focusSprite.posY - 22400); return; }
            return;
        } else
        {
            Actor hero = player;
            if (player.animId == 101)
            {
                // Bit 1 of hero.flags picks one of two horizontal placements of the hero on
                // screen.
                cameraX = ((hero.flags & 1) == 0 ? 4096 : 40960) + (-hero.posX);
            }
            else {
                // If either neighbour sprite is missing or has kind 13, the hero is offset by
                // facing, except for kinds 6 and 11, which stay centred.
                if (Actor.firstEnemy == null || Actor.firstEnemy.state == 13 || Actor.nearby == null || Actor.nearby.state == 13) {
                    if (hero.state == 6 || hero.state == 11) cameraX = 22528 + (-hero.posX);
                    else cameraX = ((hero.flags & 1) == 0 ? 14848 : 29952) + (-hero.posX);
                }
                else {
                    cameraX = 22528 + (-hero.posX);
                }
            }

            cameraY = 29696 + (-hero.posY);
            // Flag 0x20000 lifts the view by 8192 while the hero is alive. A hero with no health
            // is recentred horizontally.
            if (followingTarget || player.cooldown > 0) { if ((hero.flags & 0x20000) != 0) { cameraY -= 8192; } } else cameraX = 22528 + (-hero.posX);
            // Each counter counts consecutive ticks that one of a pair of keys is held, for
            // example 0x1010 is code -3 or digit '4', and resets to zero on release.
            if ((keyPressedMask & 0x1010) != 0) killCount++; else killCount = 0;
            if ((keyPressedMask & 0x2040) != 0) deathCount++; else deathCount = 0;
            if ((keyPressedMask & 0x404) != 0) respawnTimer++; else respawnTimer = 0;
            if ((keyPressedMask & 0x900) != 0) downHoldTicks++; else downHoldTicks = 0;
            // The look-ahead ramps over six ticks. A counter of 3 adds 12288*3/6 = 6144, and from
            // 6 on it adds the full 12288. Opposite keys cancel.
            cameraX += killCount < 6 ? 12288 * killCount / 6 : 12288; cameraX -= deathCount < 6 ? 12288 * deathCount / 6 : 12288;
            cameraY += respawnTimer < 6 ? 4096 * respawnTimer / 6 : 4096; cameraY -= downHoldTicks < 6 ? 12288 * downHoldTicks / 6 : 12288;
        }
    }

    /**
     * Updates up to 48 actorsB entries that have flag 1, then the activeSprites that have flag
     * 0x40000000 or flag 1, or all of them while frozen.
     */
    private static void updateSprites() {
        for (int i = 0; i < 48; i++) { Actor sprite; if ((sprite = actorsB[i]) != null && sprite.canAfford(1)) sprite.advanceAnimation(); }
        for (int index = 0; index < activeCount; index++) {
            Actor sprite;
            if (((((sprite = activeSprites[index]).flags & 0x40000000) != 0 || sprite.canAfford(1)) || frozen)) {
                // Outside editorMode every selected sprite updates. In editorMode, typeIds 19211,
                // 1042, 1043 and 19224 are limited to every third frameTick unless their kind or
                // idle state exempts them.
                if ((!Actor.enabled || (sprite.kind != 19211 || ((!sprite.isAnimationDone() || activeSprites[index].state != 0) && (abs(frameTick) % 3 == 0 || sprite.state == 3 || sprite.state == 2 || sprite.state == 0))) && (sprite.kind != 1042 || (!sprite.isAnimationDone() && abs(frameTick) % 3 == 0)) && (sprite.kind != 1043 || (!sprite.isAnimationDone() && abs(frameTick) % 3 == 0)) && (sprite.kind != 19224 || sprite.state == 0 || sprite.state == 7 || abs(frameTick) % 3 == 0)))
                    sprite.advanceAnimation();
            }
        }
    }

    /**
     * Returns -1 outside the grid. Otherwise the cell's unsigned byte indexes shortTable; a
     * negative entry gives 0, and any other entry indexes stringBuffer.
     */
    public static int tileTypeAt(int x, int y) { if (x >= 0 && x < cellCols && y >= 0 && y < cellRows) { short tile; if ((tile = shortTable[(int) (byteBuffer[x + (y * cellCols)] & 0xFF)]) < 0) return 0; else { return stringBuffer[tile]; } } else return -1; }

    // Redraws only the tile strips newly exposed in the wrap-around 192x192 back buffer.
    private static void moveViewTo(int targetX, int targetY) {
        // Targets are in pixels and >>4 turns them into 16-pixel cells, so the buffer holds a
        // 12x12 cell window.
        int cellX = targetX >> 4, cellY = targetY >> 4, prevCellX = backHeight >> 4, prevCellY = backWidth >> 4;
        // A pending dirty rectangle is cut to the visible window and redrawn, or dropped if it
        // lies outside. With nothing pending and no change of cell, only the pixel position is
        // stored.
        if (dirtyLeft != -1) { if (Actor.boxesOverlap(dirtyLeft, dirtyRight, dirtyTop, dirtyBottom, cellX, cellX + 12, cellY, cellY + 12)) { if (dirtyLeft < cellX) { dirtyLeft = cellX; } if ((dirtyTop < cellY)) { dirtyTop = cellY; } if (dirtyRight > cellX + 12) { dirtyRight = cellX + 12; } if (dirtyBottom > cellY + 12) { dirtyBottom = cellY + 12; } redrawRegion(dirtyLeft, dirtyTop, dirtyRight, dirtyBottom); }  else { dirtyLeft = -1; } } if (dirtyLeft == -1) if (cellX == backY && cellY == backX) { backHeight = targetX; backWidth = targetY; return; }

        // A move of fewer than 12 cells on both axes redraws just the new column strip and row
        // strip. Otherwise all 12x12 cells are redrawn.
        if ((backY != -1 || backX != -1) && abs(cellX - prevCellX) < 12 && abs(cellY - prevCellY) < 12) {
            int startX = (targetX >= backHeight) ? prevCellX : cellX, startY = (targetY >= backWidth) ? prevCellY : cellY;
            int oppX = cellX + prevCellX - startX, oppY = cellY + prevCellY - startY;
            int edgeX = (backHeight < targetX) ? (startX + 12) : startX, edgeY;
            // Example moving right from cell 10 to 12: startX 10, oppX 12, edgeX 22, farX 24, so
            // columns 22 and 23 are redrawn. A move inside one cell gives an empty strip, which is
            // widened by one column.
            int farX = edgeX - startX + oppX, farY; if (edgeX == farX) { if (targetX > backHeight) edgeX--; else if (targetX < backHeight) farX++; }
            edgeY = backWidth <= targetY ? oppY : startY; farY = edgeY + 12; redrawRegion(edgeX, edgeY, farX, farY);
            // The row strip covers the columns outside the column strip. When the row is
            // unchanged, altTop equals altBottom and redrawRegion returns at once.
            int altX = oppX, altRight = startX + 12, altTop = (backWidth < targetY) ? (startY + 12) : startY, altBottom = (backWidth < targetY) ? (oppY + 12) : oppY;
            if (altTop == altBottom) { if (targetY > backWidth) altTop--; else if (targetY < backWidth) altBottom++; }
            redrawRegion(altX, altTop, altRight, altBottom);
        } else redrawRegion(cellX, cellY, cellX + 12, cellY + 12);
        backY = cellX; backX = cellY; backHeight = targetX; backWidth = targetY;

        if (actorCountE > 0 || actorCountJ > 0) {
            // The buffer wraps at 192 pixels, so the sprites are drawn in four quadrants split at
            // the window's wrapped origin.
            int offX = cellX * 16 % 192, offY = cellY * 16 % 192;
            drawSprites(0, 0, offX, offY, offX - 192, offY - 192);
            drawSprites(offX, 0, 192 - offX, offY, offX, offY - 192);
            drawSprites(0, offY, offX, 192 - offY, offX - 192, offY);
            drawSprites(offX, offY, 192 - offX, 192 - offY, offX, offY);
        }
    }

    /**
     * right and bottom are exclusive and are clamped to the map size. left and top are not
     * clamped.
     */
    private static void redrawRegion(int left, int top, int right, int bottom) { if (right > cellCols) right = cellCols; if (bottom > cellRows) bottom = cellRows;

        if (left == right || top == bottom) return;



        bufferGraphics.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight()); bufferGraphics.clipRect(0, 0, 192, 192);

        for (int col = left; col < right; col++) {
            for (int row = top; row < bottom; row++) {
                int tileIndex = col + row * cellCols;
                // Tiles land at wrapped positions, so column 13 draws at pixel 16.
                int px = col * 16 % 192, py = row * 16 % 192;
                drawTile(bufferGraphics, tileIndex, px, py);
            }
        }

        // Passes the redrawn cell range to every actor in actorsE and actorsK.
        for (int index = 0; index < actorCountE; index++) { actorsE[index].setContactFlag(left, top, right, bottom); }

        for (int index = 0; index < actorCountJ; index++) { actorsK[index].setContactFlag(left, top, right, bottom); }
    }

    /**
     * Draws flag-8 actors into one clipped quadrant of the back buffer. It temporarily points
     * bundle, the view origin, at buffer coordinates and restores it afterwards.
     */
    private static void drawSprites(int x, int y, int w, int h, int offsetX, int offsetY) {
        if (w > 0 && h > 0) { bufferGraphics.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight()); bufferGraphics.clipRect(x, y, w, h);
            int savedX = bundle.posX, savedY = bundle.posY;
            // The shift applies after the subtraction. The cell column becomes pixels, backY<<12
            // being cells times 16 times 256, offset by the quadrant's pixel shift.
            bundle.posX = -(backY << 12) + (offsetX - 0 << 8);
            bundle.posY = -(backX << 12) + (offsetY - 0 << 8);

            for (int i = 0; i < actorCountE; i++) { if (actorsE[i].canAfford(8)) actorsE[i].paint(bufferGraphics); }
            for (int i = 0; i < actorCountJ; i++) { if (actorsK[i].canAfford(8)) actorsK[i].paint(bufferGraphics); }
            bundle.posX = savedX; bundle.posY = savedY; } else return;
        }

    private static void drawBackground() {
        // The shift applies to the sum, (bundle.y + cameraY2) >> 8.
        int offX = (-(bundle.posX >> 8)) % 192, offY = (-(bundle.posY + cameraY2 >> 8)) % 192;
        // Example: bundle.x of -(50<<8) gives offX 50, so the first piece is 142 pixels wide and
        // starts at buffer column 50, and the second is 50 pixels wide and shows columns 0 to 49
        // at screen x 142.
        int widthA = 192 - offX, widthB = 192 - widthA;
        int heightA = 192 - offY, heightB = 192 - heightA;
        drawTileImage(0, 0, widthA, heightA, 0 + (-offX), 0 + (-offY));
        drawTileImage(0 + widthA, 0, widthB, heightA, 0 + widthA, 0 + (-offY));
        drawTileImage(0, 0 + heightA, widthA, heightB, 0 + (-offX), 0 + heightA);
        drawTileImage(0 + widthA, 0 + heightA, widthB, heightB, 0 + widthA, 0 + heightA);
    }

    private static void drawTileImage(int x, int y, int w, int h, int srcX, int srcY) {
        // Cuts the piece to the clip rectangle by moving the left or top edge and shrinking the
        // size to match.
        if (x < clipX) { w = (w - clipX) + (x); x = (clipX); } if (y < clipY) { h = (h - clipY) + (y); y = (clipY); }
        if (x + w > clipX + clipW) w = (clipX + clipW) - (x);
        if (y + h > clipY + clipH) h = (clipY + clipH) - (y);
        // Anchor 20 is Graphics.TOP|Graphics.LEFT. The blit is limited to the 176x208 screen and
        // the piece.
        if (w > 0 && h > 0) { screenGraphics.setClip(0, 0, 176, 208); screenGraphics.clipRect(x, y, w, h); screenGraphics.drawImage(backBuffer, srcX, srcY, 20); } else return;
    }

    public static void setView(int viewX, int viewY) { animStepX = viewX; animStepY = viewY; }

    /**
     * Clears all key state so that nothing pressed before the delay carries over.
     */
    private static void setDelay(int delay) { delayTicks = delay; keyPressedMask = 0; keyState = 0; buttonState = 0; }

    public final void keyPressed(int keyCode) { if (delayTicks > 0) return;
        // Replaces buttonState with the single key's mask, not adding to it.
        buttonState = keyCodeToMask(keyCode);
    }

    public final void keyRepeated(int keyCode) { if (delayTicks > 0) return;
        buttonState = keyCodeToMask(keyCode);
    }

    public final void keyReleased(int keyCode) { int mask = keyCodeToMask(keyCode);
        // A key already seen in keyPressedMask is cleared from buttonState. Otherwise the release
        // is deferred through keysPendingRelease.
        if ((keyPressedMask & mask) != 0) buttonState &= (~mask);
        else keysPendingRelease |= (mask);
    }

    /**
     * Digit keys '0' to '9' (codes 48 to 57) map to bits 1 through 512, '*' to 0x40000 and '#' to
     * 0x80000. Negative device codes have their own bits, and unknown codes give 0.
     */
    private static int keyCodeToMask(int keyCode) {
        switch (keyCode) {
            case -666:
                return 0x20000;
            case -11:
                return 0x200000;
            case -10:
                return 0x100000;
            case -7:
                return 0x8000;
            case -6:
                return 0x10000;
            case -5:
                return 0x4000;
            case -4:
                return 0x2000;
            case -3:
                return 0x1000;
            case -2:
                return 0x800;
            case -1:
                return 0x400;
            case 35:
                return 0x80000;
            case 42:
                return 0x40000;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                return 0;
        }
    }

    private static void loadStringTable(int index, byte[] chars, byte[] offsets) {
        // offsets starts with a little-endian count followed by that many 16-bit end offsets. A
        // negative count makes the array allocation throw.
        packedTiles[index] = chars; short count = readShort(offsets, 0); packedShorts[index] = new short[count];
        // Entry i is read at byte (i+1)*2, because the shift applies after the addition.
        for (int i = 0; i < count; i++) packedShorts[index][i] = readShort(offsets, i + 1 << 1);
    }

    /**
     * Drops both arrays for the slot and asks the VM to collect.
     */
    private static void unloadStringTable(int index) { packedShorts[index] = null; packedTiles[index] = null; System.gc(); }

    /**
     * String i runs from the previous end offset, or 0, to its own end minus one terminator byte.
     * Offsets {4, 9} give lengths 3 and 4. Bad slot or index values return "".
     */
    public static String getString(int index, int stringIndex) { if (index >= 0 && index < 5 && packedTiles[index] != null) { if (stringIndex >= 0 && stringIndex < packedShorts[index].length) { int start = stringIndex == 0 ? 0 : packedShorts[index][stringIndex - 1] & 0xFFFF, length = (packedShorts[index][stringIndex] & 0xFFFF) - start - 1; return length == 0 ? "" : new String(packedTiles[index], start, length); } else return ""; }  else return ""; }

    /**
     * Writes value little-endian and returns the position after the fourth byte.
     */
    private static int writeInt(byte[] buf, int pos, int value) { buf[pos++] = (byte) (value & 0xFF); buf[pos++] = (byte) (value >>> 8 & 0xFF); buf[pos++] = (byte) (value >>> 16 & 0xFF); buf[pos++] = (byte) (value >>> 24 & 0xFF); return pos; }

    /**
     * Little-endian and sign-extended. Callers mask with 0xFFFF for unsigned offsets.
     */
    public static short readShort(byte[] buf, int pos) { return (short) ((buf[pos++] & 0xFF) | ((buf[pos] & 0xFF) << 8)); }

    /**
     * Reads four bytes little-endian, with the top byte supplying the sign.
     */
    private static int readInt(byte[] buf, int pos) { return (buf[pos++] & 0xFF) | ((buf[pos++] & 0xFF) << 8) | ((buf[pos++] & 0xFF) << 16) | ((buf[pos] & 0xFF) << 24); }
}

