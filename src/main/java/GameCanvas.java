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

/**
 * Being a FullCanvas, it covers the whole 176x208 area that paint clips to; the Runnable side is
 * the game thread started by the constructor.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    // Seed of the linear congruential generator used by rand_hook().
    public static int rand_state = (int) System.currentTimeMillis();
    public static String version_value = "x.x.x";
    public static String versionProperty = "MIDlet-Version";
    public static String gameCode = "MI3";
    public static int menuSelection;
    public static int menuItemCount;
    public static int menuScroll;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    /**
     * Selects the handler that paint runs each frame; run stops looping when it becomes 0, and
     * hideNotify moves 16 to 17.
     */
    public static int state;
    public static int stateTimer;
    /**
     * hideNotify stores the state that was interrupted here before it switches state 16 to 17.
     */
    public static int nextState;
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
    public static GameObject playerObject;
    public static GameObject targetObject;
    public static GameObject cameraObject;
    public static int loadStep;
    public static int loadTotal;
    public static int dialogLevel;
    public static int dialogTimer;
    /**
     * Scales the frame period in run: speedFactor * 1000 / 12 ms, so 1 gives 83 ms and 2 gives 166
     * ms.
     */
    public static int speedFactor;
    public static boolean musicEnabled;
    public static boolean effectsEnabled;
    public static int playingSound;
    public static int[][] menuItems;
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
    public static byte[][] mapLayers;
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
    public static final int[] objectFrameCounts;
    /**
     * Source bytes for each of the 36 sound numbers; prefetchSound rewinds one of these to build a
     * player.
     */
    public static ByteArrayInputStream[] soundStreams;
    /**
     * A slot holds a player from prefetchSound until releaseSound.
     */
    public static Player[] soundPlayers;
    public static int currentSoundIndex;
    /**
     * Compared with fixed values in tickFrame and the sound code; 7 turns every sound method into
     * a no-op.
     */
    public static int platform;
    /**
     * When false, releaseAllSounds covers only slots 0 to 22, and the group prefetch methods use
     * their shorter lists.
     */
    public static boolean fullSoundSet;
    public static int frameCount;
    /**
     * Valid only during paint; it is set from paint's argument and cleared before paint returns.
     */
    public static Graphics screenGraphics;
    public static int selectedItem;
    public static int[] particleX;
    public static int[] particleY;
    public static int[] particleLife;
    public static int lastParticle;
    public static int playMode;
    public static int cooldownAction;
    /**
     * hideNotify tests bits 16 and 17 of flags[1] (mask 0x30000) to choose cooldownAction.
     */
    public static int[] flags;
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
    public static int levelIndex;
    public static int levelType;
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
    public static int[] itemCounts;
    public static byte[] itemFlags;
    public static int hudX;
    public static int hudY;
    public static int hudFlash;
    public static int[] levelTypes;
    public static int[] textLayouts;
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
    public static int spawnX;
    public static int spawnY;
    public static final int[] directionOrder;
    public static boolean isMoving;
    public static boolean isJumping;
    public static boolean isFalling;
    public static int jumpHeight;
    public static int fallSpeed;
    public static int[] directionCounters;
    public static final int[][] directionSpeeds;
    public static Sprite shadowSprite;
    public static int pathStep;
    public static int pathLength;
    public static int pathX;
    public static int pathY;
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
    public static int spawnStage;
    public static int spawnDelay;
    public static int waveIndex;
    public static int waveTimer;
    public static int selectedLevel;
    public static int levelCount;
    public static int unlockedLevels;
    public static GameObject[] enemies;
    public static int enemyTotal;
    public static GameObject[] bullets;
    public static int bulletTotal;
    public static GameObject[] items;
    public static int itemTotal;
    public static GameObject[] platforms;
    public static int platformTotal;
    public static GameObject[] doors;
    public static int doorTotal;
    public static GameObject[] switches;
    public static int switchTotal;
    public static GameObject[] traps;
    public static int trapTotal;
    public static GameObject[] effects;
    public static int effectTotal;
    public static GameObject[] decorations;
    public static int decorationTotal;
    public static GameObject[] foregroundObjects;
    public static GameObject[] backgroundObjects;
    public static int objectTotal;
    public static boolean levelLoaded;
    public static byte[] levelBuffer;
    public static byte[][] tileSets;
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
    public static int[] levelScores;
    public static boolean scoreChanged;
    public static int scoreX;
    public static int scoreY;
    public static int[] pathPointsX;
    public static int pathPointCount;
    public static int[] pathPointsY;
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
    public static GameObject[] storyObjects;
    public static int[] storyLineOffsets;
    public static int barValue;
    public static int barTarget;
    public static boolean barVisible;
    public static int transitionStep;
    public static int transitionType;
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
    public static int messageId;
    public static int messageTime;
    public static boolean keysEnabled;
    public static int keyRepeat;
    public static int keysOld;
    public static int keysCur;
    /**
     * Bits of the keys currently held; paint turns its changes into keysCur and keysOld.
     */
    public static int buttons;
    /**
     * Key bits that paint clears from buttons after the frame, so they read as released in the
     * next frame.
     */
    public static int keysToRelease;
    /**
     * run lowers this by one each frame until it reaches 0.
     */
    public static int gameSpeed;
    public static byte[][] fontData;
    public static short[][] fontWidths;

    static {
        // Defaults for the shared fields; they run once when the class loads, before the
        // constructor starts the game thread.
        int[] keyMasks = {262144, 524288, 2, 8, 128, 512, 524288};
        dialogLevel = 0;
        dialogTimer = 0;
        speedFactor = 1;
        musicEnabled = true;
        effectsEnabled = true;
        playingSound = -1;
        menuItems = new int[][]{{49, 1, 2, 4, 10, 49, 43}, {4, 5, 7, 6, 9, 25, 42, 43}, {5, 11, 13, 15, 17, 42, 43},
                {49, 30, 5, 7, 31, 32, 10, 42, 43}, {36, 37, 38, 42, 43}, {33, 34, 35, 42, 43}, {39, 40, 41, 49, 43},
                {49, 30, 11, 13, 32, 10, 42, 43}, {25, 26, 27, 28, 42, 43}};
        mapLayers = new byte[10][];
        mapCollisions = new byte[10][];
        mapObjects = new byte[10][];
        mapTriggers = new byte[10][];
        mapPalettes = new byte[10][];
        mapExtras = new byte[10][];
        firstRun = true;
        elapsedTime = 0;
        timeLimit = 60;
        objectFrameCounts = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 4, 3, 3, 3, 2, 2, 3, 2, 6, 2, 5, 2, 3, 2, 2, 2, 2, 3, 1, 2,
                3, 2, 2, 2, 0, 3, 3, 3, 3};
        soundStreams = new ByteArrayInputStream[36];
        soundPlayers = new Player[36];
        currentSoundIndex = 0;
        String[] mimeTypes = {"audio/x-tone-seq", "audio/x-wav", "audio/midi"};
        platform = 0;
        fullSoundSet = false;
        selectedItem = -1;
        particleX = new int[8];
        particleY = new int[8];
        particleLife = new int[8];
        lastParticle = -1;
        lives = 1;
        itemCounts = new int[11];
        itemFlags = new byte[11];
        levelTypes = new int[]{3, 3, 1, 2, 2, 1, 0, 0, 0, 0};
        int[] textCounts = {13, 13, 2, 2, 2, 15, 13, 13, 13, 1, 4, 8, 13, 2, 13, 2, 2, 13, 2, 13, 2};
        textLayouts = new int[]{0, 4918017, 4921344, 4459774, 4459774, 4459774, 4460031, 3585, 266239, 266254, 263935, 262655,
                262911, 262918, 267519, 267774, 6419, 0, 269054, 267795, 268037, 267016, 0, 269576, 266760, 0, 5317634,
                5580804, 5319426, 6631171, 6631427, 6367748, 5319952, 5320194, 5583619};
        textVisible = false;
        chapter = 1;
        episode = 1;
        levelIndex = 0;
        // Taken from levelTypes at the start index, so with levelIndex 0 it begins as 3; the two
        // must change together.
        levelType = levelTypes[levelIndex];
        textX = 0;
        textY = 0;
        textWidth = 0;
        textHeight = 0;
        currentText = null;
        textLines = null;
        directionOrder = new int[]{0, 1, 3, 2};
        directionCounters = new int[4];
        directionSpeeds = new int[][]{{2, 2, 2, 2}, {1, 1, 1, 1}, {0, 0, 0, 0}};
        // Ten rows of sixteen values each; every odd-indexed row is all zeros.
        puzzleGrids = new int[][]{{0, 1, 1, 1, 0, 1, 0, 0, 1, 1, 0, 1, 1, 0, 0, 1},
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 1, 0, 2, 1, 0, 4, 2, 0, 2, 2, 1, 1, 2, 0, 3},
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 1, 2, 1, 1, 0, 4, 0, 1, 1, 4, 1, 1, 0, 0, 1},
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 2, 2, 4, 2, 0, 2, 4, 1, 1, 1, 0, 1, 1, 0, 1},
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {4, 0, 0, 4, 1, 1, 1, 0, 1, 2, 1, 2, 4, 0, 1, 0},
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
        spawnCount = 0;
        spawnStage = -1;
        spawnDelay = 0;
        waveIndex = 0;
        waveTimer = 0;
        selectedLevel = -1;
        unlockedLevels = 0;
        tileSets = new byte[4][];
        lastTile = -1;
        activeTrigger = -1;
        activeDoor = -1;
        activeSwitch = -1;
        levelComplete = false;
        collectedCount = 0;
        levelScores = new int[12];
        // Fixed capacity of 232 points; X and Y arrays pair by index, so pathPointCount must not
        // exceed 232.
        pathPointsX = new int[232];
        pathPointsY = new int[232];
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
        fontData = new byte[5][];
        fontWidths = new short[5][];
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
        stopAllSounds();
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
        stopAllSounds();
        playingSound = -1;
        spawnStage = -1;
        setScrollCooldown(1);
        switch (state) {
            case 16:
                if (dialogLevel != 0) break;
                saveState();
                nextState = state;
                state = 17;
                loadScene(3, 1);
                break;
            case 6:
            case 17:
                if (playMode == 5 || playMode == 4) {
                    cooldownAction = 2;
                    break;
                }
                if ((flags[1] & 0x30000) != 0) {
                    cooldownAction = 2;
                    break;
                }
                cooldownAction = 1;
                break;
            case 23:
            case 24:
            case 25:
                resetPlayerPosition();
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
        initialize();
        frameCount = 0;
        // Main loop: one frame per tick until state 0 requests exit.
        while (state != 0) {
            Thread.yield();
            if (paused) continue;
            if (gameSpeed > 0) --gameSpeed;
            long tick = System.currentTimeMillis();
            tickFrame();
            long elapsed;
            do {
                sleep(2);
            } while ((elapsed = System.currentTimeMillis() - tick) >= 0L && elapsed < speedFactor * 1000 / 12);
        }
        syncSaveData(true);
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
        keysCur = ~keysOld & buttons;
        // Worked example: keysOld 0110 and buttons 0011 give keysCur 0001, so only the newly
        // pressed bit is reported. Both are updated even while paused, so a key held through a
        // pause is not reported again.
        keysOld = buttons;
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
                drawSelectScreen();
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
        if (keysToRelease != 0) buttons &= ~keysToRelease;
        keysToRelease = 0;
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
    public static int rand_hook() {
        rand_state = rand_state * 1664525 + 1013904223;
        return (rand_state >>> 16) & 0xFFFF;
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
    private static void readFiles(String path, boolean load) {
        // Any previously opened pack is closed and forgotten first, so only one pack is ever
        // active.
        readFiles();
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
    private static void readFiles() {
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
    private static void readFile(int index) {
        if (index >= 0 && index < nSeg - 1 && levelData != null) {
            levelData[index] = null;
            System.gc();
        }
    }

    /**
     * Returns null for an out-of-range index, an empty segment, a segment the stream has already
     * passed, or a read failure.
     */
    private static byte[] readFile(int index, boolean decompress) {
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
                    if (toSkip > 0) {
                        is.skip(toSkip);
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
        readFiles("/s", true);
        loadSounds();
        readFiles();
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
    private static void prefetchGameSounds() {
        if (platform == 7) {
            return;
        }
        if (!fullSoundSet) {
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
        prefetchSound(levelType == 2 ? 25 : 33);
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
    private static void releaseGameSounds() {
        if (platform == 7) {
            return;
        }
        if (!fullSoundSet) {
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
        if (!fullSoundSet) {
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

    private static void releaseMenuSounds() {
        if (platform == 7) {
            return;
        }
        if (!fullSoundSet) {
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
    private static void releaseLevelSounds() {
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
        if (!fullSoundSet) {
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
            soundStreams[sound].reset();
            soundPlayers[sound] = Manager.createPlayer(soundStreams[sound], sound >= 23 ? "audio/x-wav" : "audio/midi");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A separate try means a failure to realize or prefetch is logged on its own; realize
        // comes before prefetch, following the MMAPI player states.
        try {
            soundPlayers[sound].realize();
            soundPlayers[sound].prefetch();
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
    private static void prefetchWavSounds() {
        if (platform == 7) {
            return;
        }
        prefetchSounds(23, 36);
    }

    private static void releaseWavSounds() {
        if (platform == 7) {
            return;
        }
        for (int i = 23; i < 36; i++) {
            releaseSound(i);
        }
    }
}
