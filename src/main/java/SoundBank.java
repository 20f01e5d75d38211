/*
 * Runs a full-screen game canvas that owns the main loop, the shared game state kept in static
 * fields, reading of packed resource archives, forwarding of sound requests, and the startup
 * splash and loading sequence. The constructor shows the canvas, starts its own thread in run(),
 * and starts one MidiPlayer thread the first time. run() plays the splash through loadSplash and
 * then ticks: each tick renderFrame asks for a repaint, and paint dispatches on screenState to a
 * per-screen method while holding the running flag. Archives are read either fully into memory or
 * streamed forward only, and readArchiveEntry serves both cases. screenGraphics is valid only
 * while paint is dispatching.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * Nearly all state is static, so every screen method reads and writes the same fields, and only
 * one live instance is assumed.
 */
public final class SoundBank extends GameCanvas implements Runnable {

    /**
     * Seeded from the clock, so sequences differ between runs unless code reassigns it. nextRandom
     * advances it.
     */
    public static int randomSeed = (int) System.currentTimeMillis();

    public static String version = "x.x.x";
    public static String versionKey = "MIDlet-Version";

    public static String recordStoreName = "MI3";

    public static int comboStep = 0;
    public static int scrollOffset;
    public static int scrollLimit;
    public static boolean autoScroll;
    public static boolean scrolling;
    public static int screenState;
    public static int inputKey;
    public static int previousState;
    public static String[] loadingDots;
    public static int screenTimer = 0;
    public static int introTimer;
    public static int maxPage;
    public static int dropSpeed;

    public static boolean needsFullscreen = false;
    /**
     * Set by hideNotify and cleared by showNotify. While it is true, paint draws nothing and
     * waitFrames spins without counting frames.
     */
    public static boolean gameOver = false;
    /**
     * Handshake between the game thread, which spins in renderFrame while it is true, and paint,
     * which sets it for the length of one dispatch. It is volatile so the spinning thread sees the
     * change.
     */
    public static volatile boolean running = false;
    public static Sprite mainMenuSprite;
    public static Sprite currentScene;
    public static Sprite smallFont;
    public static Sprite buttonFont;
    public static Sprite backgroundSprite;
    public static Sprite[] sprites;
    public static Sprite backSprite;
    public static Sprite bodyFont;
    public static Sprite captionFont;
    public static Sprite2 camera;
    public static Sprite2 player;
    public static Sprite2 boardState;

    public static int flashTimer2;
    public static int mapIndex;

    public static final int[] levelCharacters = new int[] { 3, 3, 1, 2, 2, 1, 0, 0, 0, 0 };
    public static final int[] attackTable = new int[] { 13, 13, 2, 2, 2, 15, 13, 13, 13, 1, 4, 8, 13, 2, 13, 2, 2, 13, 2, 13, 2 };

    private static int[] keyCodes = { 262144, 524288, 2, 8, 128, 512, 524288 };
    private static int privateCounter = 0;
    public static boolean hardMode = false;
    public static int frameCount = 0;
    public static int delayTicks = 0;
    public static int speed = 1;
    public static boolean hintsOn = true;
    public static boolean showNumbers = true;

    /**
     * hideNotify resets this to -1.
     */
    public static int pendingAction = -1;

    public static final int[][] menuLayouts = new int[][] {
        { 49, 1, 2, 4, 10, 49, 43 },
        { 4, 5, 7, 6, 9, 25, 42, 43 },
        { 5, 11, 13, 15, 17, 42, 43 },
        { 49, 30, 5, 7, 31, 32, 10, 42, 43 },
        { 36, 37, 38, 42, 43 },
        { 33, 34, 35, 42, 43 },
        { 39, 40, 41, 49, 43 },
        { 49, 30, 11, 13, 32, 10, 42, 43 },
        { 25, 26, 27, 28, 42, 43 }
    };

    public static int archiveCount;
    public static int archiveNext;
    public static int[] archiveOffsets;
    public static byte[][] archiveEntries;
    public static InputStream archiveStream;
    public static boolean autoAdvance = true;
    /**
     * Indexed by sound id in playSound and passed as the last argument to queuePlay. playSound
     * accepts ids below 36 only, so entries from 36 up are never read there.
     */
    public static final byte[] animDelays = new byte[] {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 5, 4, 4, 4, 3, 3, 3, 4, 3, 6, 3, 5, 3, 4, 3,
        3, 3, 3, 4, 1, 2, 3, 3, 4, 0, 2, 2, 2, 2
    };
    public static int animTick2;
    public static Graphics screenGraphics;

    public static int lastMode = -1;
    public static int[] slotX = new int[8];
    public static int[] slotStates = new int[8];
    public static int[] slotFlags = new int[8];
    public static int stackTop = -1;
    public static int currentLevel2;
    public static int cursorIndex;
    public static int[] levelData;
    public static int animFrame2;
    public static int animTimer2;
    public static int gameMode = 1;
    public static int flagBits;
    public static int[] bonusTable;
    public static int animTick;
    public static int comboCount;
    public static int finished;
    public static int coinCount;
    public static int gemCount;
    public static int highestUnlocked = 1;
    public static int iconVariant = 1;
    public static int difficulty = 0;
    public static int currentLevel = 0;
    /**
     * Static initialisers run in source order, so levelCharacters must stay declared above this
     * line, or this initialiser throws a NullPointerException.
     */
    public static int characterType = levelCharacters[currentLevel];
    public static int currentPage;
    public static int nextCol;
    public static int hitCount;
    public static int attemptCount;
    public static int bonusTimer;
    public static int rankIndex;
    public static int bestScore;
    public static int bonus;
    public static int bonusA;
    public static int bonusB;
    public static int penaltyCount;
    public static int score;
    public static int endTick;
    public static int achievementFlags;
    public static int[] bestScores = new int[11];
    public static byte[] bestRanks = new byte[11];

    public static int[] colorTable = new int[] {
        0, 4918017, 4921344, 4459774, 4459774, 4459774, 4460031, 3585, 266239, 266254, 
        263935, 262655, 262911, 262918, 267519, 267774, 6419, 0, 269054, 267795, 
        268037, 267016, 0, 269576, 266760, 0, 5317634, 5580804, 5319426, 6631171, 
        6631427, 6367748, 5319952, 5320194, 5583619
    };

    public static boolean needsRedraw = false;
    /**
     * 130x130 off-screen image. paint draws into it while splashFrames is above 1 and copies it to
     * the screen when splashFrames reaches 1.
     */
    public static Image backBuffer;
    public static int fadeLevel = 0;
    public static int enemyCount = 0;
    public static int charPos = 0;
    public static int fadeMax = 0;
    public static String currentText = null;
    public static String[] textLines = null;
    public static boolean newBest;
    private static String cachedKey;
    private static long lastTime;
    private static long frameStart;
    public static Sprite introSprite;
    public static Sprite inventorySprite;
    public static Sprite battleSprite;
    public static Sprite letterSprites;
    public static Sprite choiceSprite;
    public static int[] expectedMove;
    public static int[] mpValues;
    public static int[] attackValues;
    public static boolean[] revealed;
    public static int cursor;
    public static int colSpacing;
    public static int highestUnsolved;
    public static int itemCount;
    public static final int[] directionOrder = new int[] { 0, 1, 3, 2 };
    public static boolean initialized;
    public static boolean checked;
    public static boolean isFalling;
    public static int frameSkip;
    public static int blinkTicks;
    public static int[] cursorBounds = new int[4];
    public static final int[][] directionDeltas = new int[][] { { 2, 2, 2, 2 }, { 1, 1, 1, 1 }, { 0, 0, 0, 0 } };
    public static Sprite bannerSprite;
    public static int blinkTick;
    public static int bulletCounter;
    public static int animState;
    public static int animFrame;
    public static final int[][] collisionMap = new int[][] {
        { 0, 1, 1, 1, 0, 1, 0, 0, 1, 1, 0, 1, 1, 0, 0, 1 },
        { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
        { 0, 1, 0, 2, 1, 0, 4, 2, 0, 2, 2, 1, 1, 2, 0, 3 },
        { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
        { 0, 1, 2, 1, 1, 0, 4, 0, 1, 1, 4, 1, 1, 0, 0, 1 },
        { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
        { 0, 2, 2, 4, 2, 0, 2, 4, 1, 1, 1, 0, 1, 1, 0, 1 },
        { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
        { 4, 0, 0, 4, 1, 1, 1, 0, 1, 2, 1, 2, 4, 0, 1, 0 },
        { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }
    };
    public static int[] pathX;
    public static int[] pathY;
    public static int[][] connections;
    public static int[] gridFlags;
    public static int animFrameA;
    public static int bossPhase;
    public static int bossTimer;
    public static byte letterIndex;
    public static String titleText;
    public static String[] helpLines;
    public static char currentLetter;
    public static int coinsEarned;
    public static int pauseTimer;
    public static int letterPos;
    public static boolean[] achieved;
    public static int animTimer;
    public static int animDirection;
    public static boolean muted;
    public static boolean needRedrawWords;
    public static int arcSize;
    public static int flashTimer = 0;
    public static int dirtyFlags = -1;
    public static int fadeTimer2 = 0;
    public static int chainCount = 0;
    public static int bannerTimer = 0;
    public static int idleTicks = -1;
    public static int fadeTimer;
    public static int blinkCounter = 0;
    public static Sprite2[] actors;
    public static int actorCount;
    public static Sprite2[] backgroundSprites;
    public static int itemTotal;
    public static Sprite2[] activeSprites;
    public static int activeCount;
    public static Sprite2[] doorLayers;
    public static int doorTotal;
    public static Sprite2[] explosionList;
    public static int groundCount;
    public static Sprite2[] coinList;
    public static int floorTotal;
    public static Sprite2[] coins;
    public static int coinCount2;
    public static Sprite2[] bullets;
    public static int bulletCount;
    public static Sprite2[] effectLayers;
    public static int effectTotal;
    public static Sprite2[] ladderList;
    public static Sprite2[] doors;
    public static int doorCount;
    public static boolean dirty;
    public static byte[] palette;
    public static byte[][] palettes = new byte[4][];
    public static int mapColumns;
    public static int mapHeight;
    public static int mapArea;
    public static short[] frameIndices;
    public static byte[] mapTiles;
    public static Image[] frameImages;
    public static int lastFrame = -1;
    public static int[][] savedActors;
    public static int cameraX;
    public static int cameraY = -1;
    public static int cameraZ;
    public static int scrollX = -1;
    public static int scrollY = -1;
    public static boolean dirty2 = false;
    public static int pageCount = 0;
    public static int[] levelUnlocks = new int[12];
    public static boolean autoRepeat;
    public static int nextId;
    public static int savedIdCount;
    public static int[] armorStats = new int[232];
    public static int bufferLength;
    public static int[] backupState = new int[232];
    public static int bufferPosition = 0;
    public static byte[] audioBuffer = null;
    public static byte[] mapLayout;
    public static boolean flashOn;
    public static boolean fastForward;
    public static int ammo;
    public static int reloadTimer;
    public static int clipSize;
    public static int gold;
    public static int scriptCursor;
    public static int bronze;
    public static int gemTotal;
    public static int keyCount;
    public static int doorOpen;
    public static int moveDx;
    public static int moveDy;
    public static int lanternFuel;
    public static Sprite2[] scriptActors;
    public static int[] scoreTable;
    public static int comboTimer;
    public static int comboLevel;
    public static boolean blockInput;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int nudgeLeft = 0;
    public static int nudgeRight = 0;
    public static int levelPoints = 0;
    public static int bonusPoints = 0;
    /**
     * Made 143 pixels wide in initAssets, wider than the 130-pixel screen. The loading and menu
     * code draws into it through bufferGraphics and then copies it to the screen.
     */
    public static Image background;
    public static Graphics bufferGraphics;
    public static int lastTouchX;
    public static int lastTouchY;
    public static int cameraTileY;
    public static int cameraTileX;
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    private static int dirtyLeft;
    private static int dirtyTop;
    private static int dirtyRight;
    private static int dirtyBottom;
    public static int[][] cellTable = new int[143][3];
    public static int cellX;
    public static int cameraX2;
    public static int cameraY2;
    public static int cellH = 0;
    public static int cellCount = 0;
    public static boolean needsRedrawAll = true;
    public static int flashStep = 0;
    public static int keysHeld;
    public static int keyState;
    public static int heldMask;
    public static int keysReleased;
    public static int inputLock;
    public static byte[][] animData = new byte[5][];
    public static short[][] animTimes = new short[5][];
    public static MidiPlayer loader = null;
    public static Thread loaderThread = null;
    /**
     * Counts the frames that paint should draw off-screen into backBuffer before the result is
     * shown once.
     */
    public static int splashFrames;
    public static boolean fastForward2 = false;
    public static long lastFrameTime = 0;

    /**
     * super(true) asks GameCanvas to suppress key events for game keys. The game thread starts
     * before the loader. Because loader is static, the MidiPlayer and its thread are created only
     * once, even if this constructor runs again.
     */
    public SoundBank() {
        super(true);
        Display.getDisplay(GloftMI3.midlet).setCurrent(this);
        new Thread(this).start();
        
        if (loader == null) {
            loader = new MidiPlayer("/s", 0, 35);
            MidiPlayer.soundBank = this;
            loaderThread = new Thread(loader);
            loaderThread.start();
        }
    }

    /**
     * Applies a fullscreen request from requestFullscreen on the next refresh, from whichever
     * thread calls this, and then asks for a repaint.
     */
    public final void refreshScreen() {
        if (needsFullscreen) {
            needsFullscreen = false;
            Display.getDisplay(GloftMI3.midlet).setCurrent(this);
            ((Canvas) this).setFullScreenMode(true);
        }
        ((Canvas) this).repaint();
    }

    public static void requestFullscreen() {
        needsFullscreen = true;
    }

    /**
     * Stops sound and clears the current displayable. Ending the game loop is left to screenState
     * reaching 0.
     */
    public static void shutdown() {
        pauseLoader();
        Display.getDisplay(GloftMI3.midlet).setCurrent(null);

    }

    /**
     * Called by the platform when the canvas is hidden. It marks the game as hidden, stops
     * playback, clears any pending action, marks everything dirty and locks input for one tick. It
     * then adjusts the current screen so that resuming is consistent.
     */
    public final void hideNotify() {
        gameOver = true;
        pauseLoader();
        pendingAction = -1;
        dirtyFlags = -1;
        lockInput(1);

        switch (screenState) {
            case 6:
            case 17:
            {
                // For levels 4 and 5 the cursor always goes to 2. For other levels it goes to 1
                // only when none of the masked bits of levelData[1] are set. This needs levelData
                // to be loaded in states 6 and 17.
                if (currentLevel2 == 5 || currentLevel2 == 4)
                {
                    cursorIndex = 2;
                }
                else
                {
                    cursorIndex = ((levelData[1] & 196608) == 0) ? 1 : 2;
                }
                break;
            }
            case 16:
            {
                // The switch to state 17 happens only when frameCount is zero. The previous state
                // is saved first so it can be restored later.
                if (frameCount != 0) {
                    break;
                }
                pushState();
                previousState = screenState;
                screenState = 17;
                loadScreen(3, 1);
                break;
            }
            case 23:
            case 24:
            case 25:
            {
                // States 23 to 25 are not resumed; hiding the canvas leaves them through
                // exitToMenu.
                exitToMenu();
                break;
            }
        }
    }

    public final void showNotify() {
        gameOver = false;
    }

    /**
     * Renders count+1 frames, because frames starts at -1 and the loop exits only when frames
     * equals count. For example, count 30 and interval 100 gives 31 frames, each held for at least
     * 100 ms after the previous wait ended.
     */
    private void waitFrames(int count, int interval)
    {
        long last = System.currentTimeMillis();
        for (long frames = -1L; frames < count; last = System.currentTimeMillis()) 
        {
            while (true)
            {
                Thread.yield();
                
                // While the canvas is hidden, this spins on yield without rendering or counting,
                // so the method blocks until showNotify clears gameOver.
                if (gameOver) {
                    continue;
                }
                
                renderFrame();
                
                frames++;
                
                while (true) 
                {
                    Thread.yield();
                    
                    long elapsed = System.currentTimeMillis() - last;
                    // A negative elapsed time, from a clock moving backwards, ends the wait at
                    // once instead of stalling.
                    if (elapsed < interval && elapsed >= 0) {
                        continue;
                    }
                    break;
                }
                
                break;
            }
        }
    }

    /**
     * Game thread body. After the splash it ticks until screenState becomes 0, then saves records
     * and destroys the MIDlet. Each tick decrements inputLock toward zero and records
     * lastFrameTime.
     */
    public final void run() {
        ((Displayable) this).setCommandListener(null);
        ((Canvas) this).setFullScreenMode(true);
        Thread.yield();
        loadSplash();
        long tick = 0;
        animTick2 = 0;
        while (screenState != 0)
        {
            try {
                Thread.yield();
            } catch (Exception exception) { }
            if (inputLock > 0) {
                inputLock--;
            }

            lastFrameTime = tick = System.currentTimeMillis();

            if (!gameOver) {
                renderFrame();
            }
            
            // Pads each tick to speed*1000/10 ms. With speed 1 that is 100 ms, about ten ticks a
            // second. With speed 2 it is 200 ms.
            long elapsed;
            do {
                elapsed = System.currentTimeMillis() - tick;
                Thread.yield();
            } while (elapsed >= 0 && elapsed < (speed * 1000 / 10));
        }

        syncRecords(true);
        GloftMI3.midlet.destroyApp(true);
    }

    /**
     * Requests a repaint and busy-waits while a paint started by it or any earlier request is
     * still running. This keeps game-thread changes from overlapping a dispatch.
     */
    private void renderFrame() {
        ((Canvas) this).repaint();
        ((Canvas) this).serviceRepaints();
        while (running) {
            Thread.yield();
        }
    }

    public final void paint(Graphics graphics) {
        // Guards against re-entry while a dispatch is in progress. It also draws nothing while
        // hidden.
        if (running) {
            return;
        }

        if (gameOver) {
            return;
        }

        running = true;
        // keyState gets the bits present in heldMask but not in the previous keysHeld, which are
        // the keys newly pressed since the last frame. keysHeld then stores the current mask for
        // the next comparison.
        keyState = ~keysHeld & heldMask;
        keysHeld = heldMask;

        // Checked again after running is set, in case hideNotify ran in between. running is
        // cleared before returning so renderFrame does not spin forever.
        if (gameOver) {
            running = false;
            return;
        }

        // The ==1 check must come before the >1 branch. For example, with splashFrames at 3, the
        // first frame decrements to 2 and the second to 1, both drawing off-screen. Only the third
        // frame copies backBuffer to the screen, drops to 0 and draws directly again.
        if (splashFrames == 1) {
            splashFrames--;
            graphics.drawImage(backBuffer, 0, 0, 20);
        }

        if (splashFrames > 1) {
            splashFrames--;
            graphics = backBuffer.getGraphics();
        }

        screenGraphics = graphics;
        // Every screen method can rely on a full 130x130 clip at entry.
        screenGraphics.setClip(0, 0, 130, 130);

        try
        {
            System.currentTimeMillis();

            switch (screenState) {
                case 1:
                    paintMainMenu();
                    break;
                case 2:
                    paintIntro();
                    break;
                case 4:
                    drawLoadingBarFrame();
                    break;
                case 6:
                    renderFrame2();
                    break;
                case 7:
                    drawScoreboard();
                    break;
                case 9:
                    updatePageChooser();
                    break;
                case 10:
                    updateCredits();
                    break;
                case 12:
                    updateMainMenu();
                    break;
                case 15:
                    runLoader();
                    break;
                case 16:
                    updatePlaying();
                    break;
                case 17:
                    renderGame();
                    break;
                case 19:
                    updateResults();
                    break;
                case 20:
                    updateMessage2();
                    break;
                case 21:
                    drawMessageScreen();
                    break;
                case 23:
                    updateGame();
                    break;
                case 24:
                    updatePlayScreen();
                    break;
                case 25:
                    paintFrame();
                    break;
                case 26:
                case 27:
                case 28:
                    drawTransition();
                    break;
                case 29:
                    updateMessage();
                    break;
                case 30:
                case 31:
                case 32:
                    drawMainMenu();
                    break;
                case 33:
                    updateSubMenu();
                    break;
                case 36:
                    loadStep();
                    break;
                case 37:
                    drawLoadStep();
                    break;
                case 38:
                    finishLevel();
                    break;
            }
        }
        catch (Exception ex)
        {
            // Exceptions are logged and swallowed, so the release of keys and the clearing of
            // running and screenGraphics below always run.
            ErrorLog.log(ex, "paint");
        }

        // Keys released during this frame leave heldMask only now, after the frame has seen them.
        // So a press and release within one tick still count as a press.
        if (keysReleased != 0) {
            heldMask &= ~keysReleased;
        }

        keysReleased = 0;
        screenGraphics = null;
        running = false;
    }

    /**
     * Linear congruential step; the multiply and add wrap modulo 2^32. The unsigned shift returns
     * the top 16 bits, so results lie in 0..65535. For example, seed 0 becomes 1013904223, which
     * returns 15470.
     */
    public static final int nextRandom() {
        randomSeed = 1664525 * randomSeed + 1013904223;
        return randomSeed >>> 16;
    }

    /**
     * Zero and negative values go through negation. For Integer.MIN_VALUE the negation overflows
     * and the result stays negative.
     */
    public static final int abs(int value) {
        if (value > 0) {
            return value;
        }
        return -value;
    }

    /**
     * Header is a 2-byte little-endian entry count n, followed by n 4-byte little-endian offsets.
     * Entry i spans offsets[i] to offsets[i+1], so only n-1 entries exist and the last offset
     * marks the end. Both modes assume entry 0 begins directly after the header. Any exception,
     * such as a missing resource, is swallowed and leaves whatever was set up so far.
     */
    public static void loadArchive(String name, boolean flag) {
        closeArchive();

        try
        {
            archiveStream = "".getClass().getResourceAsStream(name);
            archiveCount = archiveStream.read() & 255;
            archiveCount += (archiveStream.read() & 255) << 8;

            archiveOffsets = new int[archiveCount];

            for (int i = 0; i < archiveCount; i++) {
                archiveOffsets[i] = archiveStream.read() & 255;
                archiveOffsets[i] += (archiveStream.read() & 255) << 8;
                archiveOffsets[i] += (archiveStream.read() & 255) << 16;
                archiveOffsets[i] += (archiveStream.read() & 255) << 24;
            }

            // Preload mode reads entries in order into memory and closes the stream. For example,
            // offsets {0,10,10} give entry 0 as 10 bytes and entry 1 as null, because zero-size
            // entries are skipped and consume nothing.
            if (flag)
            {
                archiveEntries = new byte[archiveCount][];

                for (int i = 0; i < (archiveCount - 1); i++) {
                    int size;
                    if ((size = archiveOffsets[i + 1] - archiveOffsets[i]) > 0) {
                        archiveEntries[i] = new byte[size];
                        readFully(archiveEntries[i]);
                    }
                }

                archiveStream.close();
                archiveStream = null;
            }
            else
            {
                // Streamed mode keeps the stream open and starts the forward cursor at entry 0.
                archiveNext = 0;
            }
        }
        catch (Exception exception)
        {
        }
    }

    /**
     * Also drops the preloaded array of entries. Arrays already handed out by readArchiveEntry
     * stay with their callers.
     */
    public static void closeArchive() {
        if (archiveStream != null) {
            try
            {
                archiveStream.close();
                archiveStream = null;
            }
            catch (Exception exception)
            {
            }
        }

        archiveOffsets = null;
        archiveEntries = (byte[][]) null;
        archiveCount = 0;
    }

    /**
     * Releases one preloaded entry so it can be collected. Out-of-range indexes and streamed mode
     * are ignored.
     */
    private static void clearArchiveEntry(int j) {
        if ((j >= 0 && j < archiveCount - 1) && archiveEntries != null)
        {
            archiveEntries[j] = null;
        }
    }

    private static void readFully(byte[] data) throws IOException {
        int pos = 0;
        while (pos < data.length) {
            int n = archiveStream.read(data, pos, data.length - pos);
            if (n < 0) {
                break;
            }
            pos += n;
        }
    }

    private static void skipFully(long count) throws IOException {
        while (count > 0) {
            long n = archiveStream.skip(count);
            if (n <= 0) {
                if (archiveStream.read() < 0) {
                    break;
                }
                n = 1;
            }
            count -= n;
        }
    }

    /**
     * Valid indexes are 0 to archiveCount-2; anything else, and zero-size entries, return null. In
     * preload mode the stored array is returned, or null if it was cleared.
     */
    public static byte[] readArchiveEntry(int j) {
        byte[] data = null;
        if (j < 0 || j >= (archiveCount - 1)) {
            return null;
        }
        int size;
        if ((size = archiveOffsets[j + 1] - archiveOffsets[j]) == 0) {
            return null;
        }
        if (archiveEntries == null) {
            // Streamed mode: entries can only be read forward from the current position
            try
            {
                // Streaming goes forward only: an index below archiveNext returns null. The skip
                // distance is measured from the start of entry archiveNext. For example, with
                // archiveNext 0, j 2 and offsets {0,4,9,15}, it skips 9 bytes, reads 6 and sets
                // archiveNext to 3.
                if (j >= archiveNext) {
                    int skip;
                    if ((skip = archiveOffsets[j] - archiveOffsets[archiveNext]) > 0) {
                        skipFully(skip);
                    }
                    data = new byte[size];
                    readFully(data);
                    archiveNext = j + 1;
                }
            } catch (Exception ex) {
            }
        } else {
            data = archiveEntries[j];
        }
        return data;
    }

    /**
     * Forwards to MidiPlayer.loadStreams only when a loader exists. loadMenuAssets calls it after
     * its archive is closed.
     */
    private static void stopLoader() {
        if (loader != null) {
            MidiPlayer.loadStreams();
        }
    }

    /**
     * Requests are dropped when there is no loader, the id is 36 or above, or autoAdvance is
     * false, which loadSplash sets. Failures are printed, not thrown, so callers never see them.
     */
    public static final void playSound(int id) {
        if (loader == null || id >= 36 || !autoAdvance) {
            return;
        }
        
        try
        {
            loader.queuePlay(id, 1, 60, animDelays[id]);
            return;
        }
        catch (Exception exception)
        {
            System.out.println(exception);
        }
    }

    private static void pauseLoader() {
        if (loader != null) {
            MidiPlayer.stopPlayback();
        }
    }

    private static boolean isLoaderReady() {
        return MidiPlayer.isAnyPlaying();
    }

    /**
     * Resets the sprite caches, creates the background and back buffers, and loads the first
     * archive fully. The string table is built from entries 3 and 4 before the archive is closed.
     * After that, the loaded sprites hold the only references to their data.
     */
    private static void initAssets() {
        Sprite2.cache = null;
        Sprite.flags[0] = 0;

        background = Image.createImage(143, 130);
        bufferGraphics = background.getGraphics();
        backBuffer = Image.createImage(130, 130);

        loadArchive("/d1", true);
        Sprite.frameData = readArchiveEntry(0);

        mainMenuSprite = new Sprite();
        mainMenuSprite.load(readArchiveEntry(1), 0);

        smallFont = new Sprite();
        smallFont.load(readArchiveEntry(2), 0);
        smallFont.build();

        currentScene = new Sprite();
        currentScene.load(readArchiveEntry(5), 0);

        loadStringTable(0, readArchiveEntry(3), readArchiveEntry(4));
        closeArchive();

        // Sets frames 0 to 5 of the small font, which is built first.
        for (int i = 0; i < 6; i++) {
            smallFont.setFrame(i, 0, -1, -1);
        }
    }

    /**
     * Startup sequence on the game thread. State 1 shows the main-menu image for 31 frames of 100
     * ms each. State 2 shows the scene image while flagBits is 0 and the wrapped intro text once
     * it is 1. State 4 shows the loading bar while menu assets load. Then state 6 starts.
     */
    private void loadSplash() {
        ((Canvas) this).setFullScreenMode(true);

        initAssets();

        screenState = 1;
        System.currentTimeMillis();
        renderFrame();
        waitFrames(30, 100);

        // Once this reference is dropped, paintMainMenu draws nothing, so state 1 must not be
        // shown again without reloading it.
        mainMenuSprite = null;
        System.gc();

        screenState = 2;
        flagBits = 0;
        System.currentTimeMillis();
        renderFrame();
        waitFrames(30, 100);

        flagBits++;
        System.currentTimeMillis();
        renderFrame();
        waitFrames(20, 100);

        currentScene = null;
        System.currentTimeMillis();

        screenState = 4;
        loadMenuAssets();

        screenState = 6;

        // The flag passed to loadScreen is 1 when autoAdvance was still true at this point and 2
        // otherwise. autoAdvance is read before it is cleared.
        int flag = autoAdvance ? 1 : 2;

        autoAdvance = false;
        loadScreen(6, flag);
        lockInput(2);
    }

    /**
     * Setting lastMode to 0 enables advanceProgress. Its six calls raise lastMode to 6 and repaint
     * each step, which drives the bar drawn in state 4.
     */
    private void loadMenuAssets() {
        syncRecords(false);
        version = ((MIDlet) GloftMI3.midlet).getAppProperty(versionKey);

        lastMode = 0;
        loadArchive("/d2", true);
        advanceProgress();

        for (int k = 0; k < 4; k++) {
            // Palettes come from entries 5 to 8 of the second archive.
            palettes[k] = readArchiveEntry(5 + k);
        }

        advanceProgress();
        loadStringTable(1, readArchiveEntry(1), readArchiveEntry(2));
        // String table entries are freed once parsed, to lower peak memory while the archive stays
        // open.
        clearArchiveEntry(1);
        clearArchiveEntry(2);
        advanceProgress();

        loadStringTable(2, readArchiveEntry(3), readArchiveEntry(4));
        clearArchiveEntry(3);
        clearArchiveEntry(4);

        loadingDots = new String[5];
        loadingDots[0] = "";
        loadingDots[1] = ".";
        loadingDots[2] = "..";
        loadingDots[3] = "...";
        // Uses string 107 of table 2, so table 2 must be loaded above before this line.
        loadingDots[4] = getString(2, 107);
        advanceProgress();

        buttonFont = new Sprite();
        buttonFont.load(readArchiveEntry(0), 0);
        buttonFont.build();
        closeArchive();
        stopLoader();
        advanceProgress();

        for (int k = 0; k < 4; k++) {
            buttonFont.setFrame(k, 0, -1, -1);
        }

        advanceProgress();

        System.currentTimeMillis();
        waitFrames(4, 100);
    }

    /**
     * Does nothing while lastMode is negative, as it is initially (-1), so progress steps outside
     * a loading sequence draw nothing.
     */
    private void advanceProgress() {
        if (lastMode >= 0) {
            lastMode++;
            renderFrame();
        }
    }

    /**
     * With flag true, it clears the background buffer to black and copies it to the screen.
     * Otherwise it copies the existing background and fills the strip at rows 119 to 129. Both
     * paths end by drawing the hint for the given progress in small-font style 3.
     */
    private static void drawLoadingBar(boolean flag, int progress) {
        if (flag) {
            bufferGraphics.setClip(0, 0, 130, 130);
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 130, 130);
            screenGraphics.setClip(0, 0, 130, 130);
            screenGraphics.drawImage(background, 0, 0, 20);
        } else {
            screenGraphics.setClip(0, 0, 130, 130);
            screenGraphics.drawImage(background, 0, 0, 20);
            screenGraphics.setColor(8259);
            screenGraphics.fillRect(0, 119, 130, 11);
            screenGraphics.setColor(12131);
            screenGraphics.drawLine(0, 120, 130, 120);
        }

        smallFont.frameIndex = 3;
        drawHint(progress);
    }

    private static void drawLoadingBarFrame() {
        drawProgressBarFill();
    }

    private static void drawProgressBarFill() {
        drawLoadingBar(true, lastMode);

        // The bar grows from the centre at x=65 and fills the screen width at lastMode 20. For
        // example, lastMode 6 gives barWidth 19, a 38-pixel line from x=46 at row 128.
        int barWidth = (65 * lastMode) / 20;
        screenGraphics.setColor(6000848);
        screenGraphics.fillRect(65 - barWidth, 128, barWidth << 1, 1);
    }

    /**
     * Commits the chosen page and column as the current level and character type and switches
     * paint to state 15. Labels are drawn into the background buffer, not the screen, so they
     * persist across frames. The string ids are offset per level (3+level) and per character
     * (23+type).
     */
    private static void showMenuLabels() {
        currentLevel = currentPage;
        characterType = nextCol;
        currentText = getString(2, 60);
        // charPos starts at the full text length, so the whole of string 60 counts as already
        // revealed.
        charPos = currentText.length();
        screenState = 15;
        drawScreen(36, -1, 46, 47);

        buttonFont.frameIndex = 3;
        buttonFont.drawText(bufferGraphics, getString(2, 3 + currentLevel), 9, 20, 20);
        smallFont.frameIndex = 0;
        smallFont.drawText(bufferGraphics, getString(2, 38), 9, 31, 20);
        smallFont.drawText(bufferGraphics, getString(2, 39), 9, 39, 20);
        smallFont.drawText(bufferGraphics, getString(2, 37), 39, 31, 20);
        smallFont.drawText(bufferGraphics, getString(2, 23 + characterType), 39, 39, 20);

        bufferGraphics.setColor(6000848);
        bufferGraphics.drawLine(9, 29, 118, 29);
        bufferGraphics.drawLine(9, 48, 118, 48);
        screenTimer = 0;
    }

    /**
     * Returns without drawing once loadSplash has released the sprite.
     */
    private static void paintMainMenu() {
        if (mainMenuSprite == null) {
            return;
        }

        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 130, 130);
        mainMenuSprite.draw(screenGraphics, 0, 65, 65, 0, 0, 0);
    }

    private static void paintIntro() {
        screenGraphics.setColor(-16777216);
        screenGraphics.fillRect(0, 0, 130, 130);

        // flagBits 0 draws the scene image. Any other value draws string 0 of table 0, wrapped at
        // 25 and centred in the middle of the screen.
        if (flagBits == 0) {
            currentScene.draw(screenGraphics, 0, 64, 65, 0, 0, 0);
            return;
        }

        smallFont.frameIndex = 3;
        smallFont.drawParagraph(screenGraphics, wrapText(getString(0, 0), 25, false), 65, 65, 130, 3);
    }

}
