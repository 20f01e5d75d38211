import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordEnumeration;
/*
 * Drives the whole game from one Canvas. The constructor makes the canvas current and starts a
 * thread whose run() shows the splash and logo and loads the title assets, then repaints at a
 * fixed period until screen2 drops to 0, when it saves and destroys the app. Every frame goes
 * through repaint plus serviceRepaints, so paint() runs synchronously on that schedule; it works
 * out newly pressed keys from heldKeys and then dispatches on screen2 to the routine for each
 * screen. Nearly all state lives in static fields shared by those routines. Resources come from
 * packed libraries opened with openLibrary and read by index with readLibraryEntry, either fully
 * cached or streamed forward only, while sound requests go to a SoundServer running on its own
 * thread.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Main game canvas: start-up, resource library access, sound hand-off, main loop and paint dispatch.
public final class ResourceLoader extends Canvas implements Runnable {
    /**
     * Seeded from the low 32 bits of the clock at class load, so each run gives a different
     * nextRandom sequence; nextRandom overwrites it on every call.
     */
    public static int randomSeed = (int) System.currentTimeMillis();          // Random number seed
    /**
     * Holds the placeholder until loadTitleAssets replaces it with the application property named
     * by versionKey; that lookup yields null if the property is absent.
     */
    public static String version = "x.x.x";
    public static String versionKey = "MIDlet-Version";
    /**
     * Name of the record store that accessRecordStore opens, creating it if absent.
     */
    public static String buildTag = "MI3";
    public static String[] labels;
    public static int comboIndex;
    public static int cameraOffsetY2;
    public static int scrollLimit;
    public static boolean paused;
    public static boolean scrolling;
    /**
     * Drives paint's dispatch: each value selects one update routine, values not listed there draw
     * nothing, and run() ends its loop once this becomes 0.
     */
    /**
     * Current screen id: 16 runs the game, 10 is set by initCredits, and 29 makes drawStoryText
     * reveal text progressively.
     */
    public static int state;                                 // current screen/state machine id
    public static int nextState;
    /**
     * hideNotify parks screen 16 here when it moves in-game play to screen 17.
     */
    /**
     * updateMenu rebuilds its backdrop when this is 16, and draws a plain full-screen list when it
     * is 23, 24 or 25.
     */
    public static int gameState;                                // parked game state while overlays are up
    public static String[] hudLabels;
    /**
     * Screens reset this to 0 or 1, and the value 1 triggers their one-time drawing.
     */
  /**
   * Frame counter for the current screen. Handlers reset it to 0 when they switch screens, so
   * their first frame sees 1, and some wrap it back to 2 or 4 rather than 0 so the tick == 1 setup
   * never runs again.
   */
    /**
     * Loading stage counter for runLoadingStep; stages are keyed on values 1 to 52.
     */
    public static int tick = 0;
    public static int frameCounter;
    public static int driftSpeed;
    public static int cursorBase;
    /**
     * Set by requestTransition and consumed by refreshScreen, which clears it and calls setCurrent
     * on the calling thread.
     */
    public static boolean transitionPending = false;                      // true = Display.setCurrent(this) pending
    /**
     * While true, run() and runTimedLoop spin without repainting, and paint() returns without
     * drawing.
     */
    public static boolean dirtyFlag = false;                                    // set while the canvas is hidden
    /**
     * volatile, so a write made on one thread is seen by a read on another.
     */
    public static volatile boolean running = false;                              // true = inside paint(), re-entrancy guard

    public static Sprite smallFont;
    public static Sprite logoScreen;
    public static Sprite bodyFont;
    public static Sprite titleFont;
    public static Sprite optionScreen;
    public static Sprite[] sprites;

    public static Sprite backgroundSprite;
    public static Sprite buttonSprite;
    /**
     * Camera object: x and y are negative scroll values with 8 fractional bits, kept within [minX,
     * 0] and [minY, 0] by renderWorld, and also published as GameObject.cameraTarget.
     */
    public static Actor settings;
    public static Actor spriteObj2;
    public static Actor fontLarge;
    /**
     * While positive, renderWorld fills the clip with white instead of drawing objects, one frame
     * per count.
     */
    public static int fadeFrames;
    public static int elapsed;
  // Key sequence that, typed in full, toggles the unlocked mode
    private static int[] keyMasks = {0x40000, 0x80000, 2, 8, 128, 512, 0x80000};
  /**
   * Counts how many entries of keyMasks have been matched in a row; it is also the index of the
   * next key expected.
   */
    private static int bottomLimit = 0;
    public static boolean fadeActive = false;
    /**
     * Selects the lookupB row, the layoutTable row pair and the number sprite frame.
     */
    public static int phase = 0;
    public static int frameCount = 0;
    /**
     * The main loop's frame period is scale * 1000 / 10 ms, so 1 gives 100 ms frames (about 10 per
     * second) and 2 gives 200 ms; larger values slow the game down.
     */
    public static int scale = 1;                                        // game speed multiplier
    public static boolean commandsEnabled = true;
    public static boolean musicOn = true;
  /**
   * Nonzero asks the screens to repaint their static parts; -1 is set after menu changes and the
   * screens set it back to 0 once drawn.
   */
    /**
     * -1 asks the active screen to repaint its static parts; screens set it to 0 once they have
     * done so.
     */
  /**
   * -1 forces a full redraw. updateTransition tests bit 1 on every frame and bit 2 only once,
   * while drawResults and drawMessage reset the field to 0 after blitting.
   */
    /**
     * A nonzero value makes runLoadingStep draw only and clear it, so that call does not advance
     * the stage.
     */
	/**
	 * Bit 1 asks paintTaskFrame to redraw the top bar and bit 2 the bottom bar; starting with all
	 * bits set makes the first paint draw both.
	 */
    public static int redrawFlags = -1;
    public static int[][] levelLayouts = {{49, 1, 2, 4, 10, 49, 43}, {4, 5, 7, 6, 9, 25, 42, 43},
            {5, 11, 13, 15, 17, 42, 43}, {49, 30, 5, 7, 31, 32, 10, 42, 43}, {36, 37, 38, 42, 43},
            {33, 34, 35, 42, 43}, {39, 40, 41, 49, 43}, {49, 30, 11, 13, 32, 10, 42, 43},
            {25, 26, 27, 28, 42, 43}};
    public static String libName;                                       // name of the open library
    /**
     * The count includes the final offset, which only marks the end of the last entry, so readable
     * indices run from 0 to lastTimer - 2.
     */
    public static int lastTimer;                                        // number of library entries
    /**
     * In streamed mode the stream sits at the data start plus colorTable[lastKeys], which is why
     * readLibraryEntry can skip forward by a difference of two offsets.
     */
    public static int lastKeys;                                  // next entry readable from the stream
    public static int[] colorTable;                                   // library entry offsets
    /**
     * Null after closeLibrary and in streamed mode; readLibraryEntry uses that null to choose
     * between cache and stream, and zero-length entries stay null inside it.
     */
    public static byte[][] libCache;                                 // cached library entries
    public static InputStream libStream;                                  // open library stream

    public static boolean musicEnabled = true;
    public static SoundServer soundPlayer;                             // background thread sound spriteObj2

    public static int animStep2;
    /**
     * Non-null only during paint(): it is set before dispatch and cleared afterwards, so helpers
     * drawing through it work only when called from paint's dispatch.
     */
    public static Graphics screen;                              // graphics of the current paint call

    /**
     * Starts at -1 from the static initializer, which keeps advanceLoadBar idle until
     * loadTitleAssets sets it to 0; drawLoadingFrame treats 20 as a full bar.
     */
    public static int difficulty2;                                  // loading bar progress

    public static int[] soundIds;
  /**
   * stackTop indexes the current top entry, and -1 means empty, which is the condition the unwind
   * loop in drawResults stops on.
   */
    public static int[] levelIds;
    public static int[] dirStack;
  /**
   * Top index shared by soundIds (saved state), levelIds (saved menu id) and dirStack (saved
   * cursor); pushState increments it before writing.
   */
    /**
     * updateStory pops states until this drops below 0.
     */
    public static int stackTop;
    public static int currentLevel;
    /**
     * Selected row (0..3) in the row puzzle; selected cell (0..15, row-major 4x4) in the pipe
     * puzzle.
     */
    public static int cursorIndex;
  /**
   * Refers to the live levelLayouts row, so flag changes made by updateTileFlags and the temporary
   * swap in drawLevelSprites act on the stored layout itself.
   */
    public static int[] cmdStack;

    public static int joyState;

    public static int freeCount;
    public static long lastTickTime;
    public static int actionMode;
    public static int animStep;
    public static int[] lineOffsets;
    public static int dx;
    public static int dy;
    public static int hitCount;
    public static int lineCounter;
    public static int scrollSpeed;
    public static int levelCount;
    public static int maxProgress;
    public static int difficulty;
    public static int levelIndex;
    public static int characterType;
    public static int pageIndex;
    public static int choiceFlag;
    public static int bonusLevel;
    public static int eventCount;
    public static int bonusCount;
    public static int spareCount;
    public static int cellSize;
    public static int bonusHits;
    public static int bonusA;
    public static int bonusB;
    public static int bonusLevel2;
    public static int[] bestScores;
  /**
   * Entries 0-9 index rating names from string 82 onward, and entry 10 is scratch space for their
   * minimum.
   */
    public static byte[] bestRatings;
    public static int bonus;
    public static int itemIndex;
    public static int lastHighScore;
    public static int[] levelCharacter;
    public static int[] eventCodes;
    public static int[] objectTypeData;
    public static boolean dirty;

    public static int bonusTimer;
    public static int pressedKeys;
    public static int flagD;
    public static boolean blinkOn;
  /**
   * The next three fields are written by startTimedMessage and read by drawMessage and
   * updateTransition.
   */
    private static String pendingLabel;
    private static long durationMs;
    private static long endMillis;
    public static Sprite introSprite;
    public static Sprite outroSprite;
    public static Sprite bonusSprite;
    public static Sprite menuSprite;
    /**
     * Per-row target state: row i is solved when (animTimes[i] + animOffsets[i]) % 3 equals this
     * value.
     */
    public static int[] animIndices;
    /**
     * Per-row rotation that the player changes, always kept in 0..2; row i is drawn with sprite
     * frame i*3 + animTimes[i].
     */
    public static int[] animTimes;
    /**
     * Random offset in 0..2 per row, added to both the player rotation and the target.
     */
    public static int[] animOffsets;
    /**
     * Rows locked after a check found them solved; the cursor skips locked rows and the rotation
     * keys ignore them, and only prepareMinigame clears the flags.
     */
    public static boolean[] enabledFlags;
    public static int buttonRow;
    public static int buttonCol;
    public static int dirX;
    public static int dirY;

    public static final int[] directionOrder;
    public static boolean initialized;
    /**
     * Set by the first finished check; turns on the percent readout.
     */
    public static boolean showMenu;
    /**
     * Request to repaint the message box into backBuffer; the next update consumes it.
     */
    public static boolean canContinue;
    /**
     * Check sweep countdown: 12 when started, 0 on the tick the rows are checked, and -1 while
     * idle.
     */
    public static int animTimer;
    public static int blinkTimer;
    /**
     * Highlight band geometry filled by drawMinigameTiles: index 1 is the band's top y and index 3
     * its height, both in pixels; updateMinigame reads them again for the outline and the arrows.
     */
    public static int[] lookupA;
    public static final int[][] lookupB;

    public static int hudX;
    public static int coinCount;
    public static int bulletCount;
    public static int bossPhase;

    public static final int[][] layoutTable;
    public static int[] rowOffsets;
    /**
     * Rotation of each cell, 0..3, which picks the tile's sprite frame.
     */
    public static int[] colOffsets;
    /**
     * Per cell, sides 0..3 face up, right, down and left (neighbors cell-4, +1, +4, -1). Bit 2
     * turns with the tile and bit 1 stays put, and a side is open only when both bits are set.
     */
    public static int[][] tileEdges;
    /**
     * Visited flags for one traversal, rebuilt every tick.
     */
    public static int[] tileCounts;
    public static int animPhase;
    public static int gridY;
    public static int gridSize;
    public static byte byteFlag;
    public static String hintText;
    public static String[] hintLines;

    public static char charCode;
    public static int fadeLevel;
    public static int deathCount;
    public static int hudWidth;
    public static boolean[] optionFlags;
    public static int hudHeight;
    public static int menuCol;
    public static boolean menuOpen;
    public static boolean menuLocked;
    public static int menuIndex;
    public static int musicVolume;
    public static int eventFlags;
    public static int fadeTimer;
    public static int comboCount;
    public static int cameraMode;
    public static int cameraDelay;
    public static int cameraLock;
    public static int stunTimer;
    /**
     * Layer -1 objects, at most 48; addObject drops any beyond that.
     */
    public static Actor[] activeObjects;
    public static int activeObjectCount;
    /**
     * Ring of 48 layer 0 objects indexed by buttonsBCount % 48, so new ones overwrite the oldest.
     */
    public static Actor[] backgroundSprites;
    public static int buttonsBCount;
    /**
     * All other layers, at most 232.
     */
	/**
	 * Only the first horizontalScrollY entries are read by the loops here, so that field serves as
	 * the count of this array.
	 */
    public static Actor[] activeSprites;
    public static int activeCount;
    public static Actor[] bulletList;
    public static int buttonsDCount;
    public static Actor[] backLayers;
    public static int backLayerCount;
    public static Actor[] buttonsF;
    public static int buttonsFCount;
    public static Actor[] buttonsG;
    public static int buttonsGCount;
    public static Actor[] bombObjects;
    public static int bombObjectCount;
    public static Actor[] buttonsI;
    public static int buttonsICount;
    public static Actor[] buttonsJ;
    public static Actor[] buttonsK;
    public static int buttonsKCount;
    public static boolean dirty2;

    public static byte[] currentLevelData;
    public static byte[][] dataChunks;
    public static int mapWidth;
    public static int mapHeight;
    public static int chunkCount;

    public static byte[] byteBuffer;

    public static int imageIndex;
    public static int[][] imageRects;
    public static int rectX;
    public static int hoverIndex;
    public static int rectW;
    public static int rectH;
    public static int rectIndex;
    public static boolean flipped;
    public static int pendingEffect;
    /**
     * Entry 0 is checked by resetByMask on level 0.
     */
    /**
     * When true, addObject numbers objects from cellX, skips numbers in savedRemovals and fills
     * the type-specific lists.
     */
    public static boolean cellsChanged;
    public static int cellX;
    public static int activeCount2;
    public static int[] activeSnapshot;
    public static int backupCount;
    /**
     * removeObject records here the slot numbers of removed non-persistent objects, up to the
     * array length.
     */
    public static int[] backupSnapshot;
    public static int cellIndex;
    public static byte[] scriptData;
    public static byte[] musicData;

    /**
     * When true, renderWorld places the camera at barCount, cameraTargetY instead of easing it
     * toward the offsets.
     */
    public static int taskStage;
    public static int taskIndex;
    public static int pitchLevel;
    public static int panLevel;
    public static int reverbLevel;
    public static int opCount;
    public static int beatCount;
    public static int moveStepX;
    public static int channelCount;
    public static int channelIndex;
    public static Actor[] channelSlots;
    public static int[] channelPriorities;
    public static int channelBusy;
    public static int channelLimit;
    public static boolean cameraSnap;
    public static int cameraTargetX;
    public static int cameraTargetY2;
    public static int fxTimer;
    public static int fxDelay;
    public static int fxVolume;
    public static int downHold;
    /**
     * Created at 143 x 116 in initResources, wider than the 128 x 116 clip that paint and the load
     * screens use.
     */
    public static Image background;                          // off-screen image behind backBuffer

    // Double-buffered rendering
    public static Graphics backBuffer;                                 // Back-buffer Graphics context
    public static int bufferX;
    public static int bufferY;
    public static int bufferWidth;
    public static int bufferHeight;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int dirtyLeft;
    private static int dirtyTop;
    private static int dirtyRight;
    private static int dirtyBottom;

    public static int cameraOffsetX;
    public static int cameraOffsetY;
    /**
     * renderWorld uses this as a horizontal shake counter, and keyRepeat as a vertical one.
     */
    public static int keyReleased;
    public static int keyRepeat;
    public static boolean cameraMoved;
    /**
     * Nonzero turns on the stripe overlay; drawStripes picks density by magnitude and adds one per
     * overlay frame.
     */
    public static int frameSeed;
    public static int keyPressed;                                // key state seen by the previous paint
    /**
     * Key bitmask tested against fixed masks for move, rotate, check and select.
     */
    public static int keyHeld;                                // keys newly pressed since the previous paint
    /**
     * keysHeld holds keys that are down; keysPressed holds newly pressed keys, and the screens
     * test both with bit masks.
     */
    public static int heldKeys;                                     // current key state
    public static int keyReleasedMask;                             // keys to clear after the current paint
    public static int cooldownTimer;
    public static byte[][] frameData;

    public static short[][] frameTiles;

    /**
     * GloftMI3.instance must already be set, because the display lookup uses it. The new thread
     * runs this object's run(), so all loading and frame pacing happen off the caller's thread.
     */
    public ResourceLoader() {
        Display.getDisplay(GloftMI3.instance).setCurrent(this);
        new Thread(this).start();
    }

    // ── REFRESH SCREEN ────────────────────────────────────────────────
    public final void refreshScreen() {
        // Playback is stopped first. Then any setCurrent deferred by requestTransition is applied
        // on this thread before a repaint is queued; clearing the flag keeps the canvas from being
        // set again on every call.
        syncSoundPlayer();
        if (transitionPending) {
            transitionPending = false;
            Display.getDisplay(GloftMI3.instance).setCurrent(this);
        }
        repaint();
    }

    public static void requestTransition() {
        // Only records the request; the display change happens at the next refreshScreen call.
        syncSoundPlayer();
        transitionPending = true;
    }

    public static void stopGame() {
        // Stops the current playback and, when a player exists, the looping sound, then hands the
        // display away with setCurrent(null); the game thread keeps running.
        syncSoundPlayer();
        if (soundPlayer != null) {
            SoundServer.stopRunning();
        }
        Display.getDisplay(GloftMI3.instance).setCurrent(null);
    }

    // ── MIDlet LIFECYCLE ──────────────────────────────────────────────
    public final void hideNotify() {
        // Marks the canvas hidden so the loops stop repainting, stops playback, drops any fresh
        // key press, sets redrawFlags and eventFlags to -1 and calls setInputLock(1) before
        // redirecting by screen.
        dirtyFlag = true;
        syncSoundPlayer();
        keyHeld = 0;
        redrawFlags = -1;
        eventFlags = -1;
        setInputLock(1);
        // Example for screen 17 with currentLevel 3: if cmdStack[1] has any bit of 0x30000 set,
        // cursorIndex becomes 2, otherwise 1. Levels 4 and 5 always give 2, level 6 leaves it
        // alone, and screen 6 changes it only on level 5.
        switch (state) {
            case 6:
            case 17:
                if (currentLevel == 6) {
                    return;
                }

                if (state == 6) {
                    if (currentLevel == 5) {
                        cursorIndex = 2;
                        return;
                    }

                    break;
                }

                if (currentLevel != 5 && currentLevel != 4) {
                    if ((cmdStack[1] & 0x30000) != 0) {
                        cursorIndex = 2;
                        return;
                    }

                    cursorIndex = 1;
                    break;
                }

                cursorIndex = 2;
                return;
            case 16:
                // Only when phase is 0: the state is pushed, screen 16 is parked in gameState and
                // the screen switches to 17 with loadLevel(3, 1), so the next visible frame is
                // dispatched to updateIntro instead of updateInGame.
                if (phase != 0) {
                    return;
                }

                pushState();
                gameState = state;
                state = 17;
                loadLevel(3, 1);
                return;
            case 23:
            case 24:
            case 25:
                // Screens 23 to 25 call hideOverlay and change nothing else here.
                handleSelect();
                return;
            default:
                break;
        }
    }

    public final void showNotify() {
        // Clears dirtyFlag so the loops resume repainting; keyHeld stays zero until the next paint
        // recomputes it.
        dirtyFlag = false;
        keyHeld = 0;
    }

    // ── MAIN GAME LOOP ────────────────────────────────────────────────
    private void runTimedLoop(int durationTicks, int sleepMs) {
        // elapsed starts at -1, so the loop paints durationTicks + 1 frames: runTimedLoop(30, 100)
        // gives 31 frames of at least 100 ms each, about 3 s. This local shadows the static field
        // of the same name.
        long startTime = System.currentTimeMillis();
        long elapsed = -1L;

        while (elapsed < (long) durationTicks) {
            Thread.yield();
            // While hidden, frames are not counted, so timed screens such as the splash pause
            // instead of expiring unseen.
            if (dirtyFlag) {
                continue;
            }

            repaintAndService();
            ++elapsed;

            long currentTime;
            // Busy-waits with yields until sleepMs has passed since the frame began; a negative
            // difference, from the clock going backwards, ends the wait at once instead of
            // stalling.
            do {
                Thread.yield();
                currentTime = System.currentTimeMillis();
            } while ((currentTime - startTime) < (long) sleepMs && (currentTime - startTime) >= 0L);

            // The next frame is timed from when this wait ended, so each frame lasts its paint
            // time plus sleepMs.
            startTime = System.currentTimeMillis();
        }
    }

    /**
     * Runs on the thread started by the constructor: splash and title loading come first, then one
     * frame per period until some screen sets screen2 to 0, after which accessRecordStore(true)
     * runs and the MIDlet is destroyed. Any exception is logged and ends the thread.
     */
    public final void run() {
        try {
            Thread.yield();
            showSplash();
            long lastTickTime = 0L;
            animStep2 = 0;

            while (state != 0) {
                Thread.yield();

                if (dirtyFlag) {
                    continue;
                }

                // Counts down once per visible frame and stops at 0.
                if (cooldownTimer > 0) {
                    --cooldownTimer;
                }

                // The period is measured from before the repaint, unlike runTimedLoop, so a paint
                // shorter than the period does not lengthen the frame, and a paint that takes
                // longer simply skips the wait.
                long currentTime = System.currentTimeMillis();
                repaintAndService();

                long elapsed;
                do {
                    elapsed = System.currentTimeMillis() - currentTime;
                    Thread.yield();
                } while (elapsed >= 0L && elapsed < (long) (scale * 1000 / 10));
            }

            accessRecordStore(true);
            GloftMI3.instance.destroyApp(true);
        } catch (Exception ex) {
            System.out.println("error in main");
            ex.printStackTrace();
        }
    }

    /**
     * serviceRepaints blocks until the queued paint has finished, so each call paints a frame
     * synchronously on the game thread and the loops can time frames around it.
     */
    private void repaintAndService() {
        repaint();
        serviceRepaints();
    }

    // ── PAINT ─────────────────────────────────────────────────────────
    public final void paint(Graphics graphics) {
        // The running flag keeps a nested paint call from re-entering the dispatch; key edges are
        // still worked out while hidden.
        if (!running) {
            running = true;
            // Newly pressed keys are bits set now but not at the previous paint: with keyPressed
            // 0b0010 and heldKeys 0b0110, keyHeld becomes 0b0100 and keyPressed becomes 0b0110 for
            // the next frame.
            keyHeld = ~keyPressed & heldKeys;
            keyPressed = heldKeys;
            if (!dirtyFlag) {
                screen = graphics;
                // Every screen draws within 128 x 116 unless its routine sets a clip of its own.
                screen.setClip(0, 0, 128, 116);

                try {
                    System.currentTimeMillis();
                    switch (state) {
                        case 1:
                            drawSplashFrame();
                            break;
                        case 2:
                            drawLogoFrame();
                            break;
                        case 4:
                            drawLoadScreen();
                            break;
                        case 6:
                            runLoading();
                            break;
                        case 7:
                            drawHighScores();
                            break;
                        case 9:
                            updateHelp();
                            break;
                        case 10:
                            updateCredits();
                            break;
                        case 12:
                            updateMapSelect();
                            break;
                        case 15:
                            runLoadingStep();
                            break;
                        case 16:
                            updateInGame();
                            break;
                        case 17:
                            updateMenu();
                            break;
                        case 19:
                            drawResults();
                            break;
                        case 20:
                            updateTransition();
                            break;
                        case 21:
                            drawMessage();
                            break;
                        case 23:
                            updateMinigame();
                            break;
                        case 24:
                            updateRotatePuzzle();
                            break;
                        case 25:
                            updateNameEntry();
                            break;
                        case 26:
                        case 27:
                        case 28:
                            drawWipe();
                            break;
                        case 29:
                            updateStory();
                            break;
                        case 30:
                        case 31:
                        case 32:
                            updateStage();
                            break;
                        case 33:
                            updateLevelIntro();
                            break;
                        case 36:
                            loadNextAsset();
                            break;
                        case 37:
                            loadNextAssetAlt();
                            break;
                        case 38:
                            finishLevel();
                            break;
                        default:
                    }

                    // Keys in keyReleasedMask leave heldKeys only after the frame has run, so a
                    // press and release that both happen between two frames is still seen as held,
                    // and as newly pressed, for one frame.
                    if (keyReleasedMask != 0) {
                        heldKeys &= ~keyReleasedMask;
                    }

                    keyReleasedMask = 0;

                    // Clearing screen here means the Graphics of this call is never kept past
                    // paint().
                    screen = null;
                    running = false;
                } catch (Exception ex) {
                    System.out.println("paint()");
                    ex.printStackTrace();
                    screen = null;
                    running = false;
                }
            } else {
                // Hidden: nothing is drawn, but the guard is released so later paints can proceed.
                running = false;
            }
        }
    }

    // ── UTILITIES ─────────────────────────────────────────────────────
    // Linear congruential generator; returns the upper 16 bits of the seed.
    public static int nextRandom() {
        // With 32-bit wrap-around the result ranges from 0 to 65535, and the same seed always
        // yields the same sequence.
        randomSeed = 0x0019660D * randomSeed + 0x3C6EF35F;
        return randomSeed >>> 16;
    }

    /**
     * Integer.MIN_VALUE has no positive counterpart, so negating it returns Integer.MIN_VALUE
     * itself.
     */
    public static int absValue(int value) {
        return value > 0 ? value : -value;
    }

    // Library header: 16-bit little-endian entry count, then a 32-bit little-endian offset per entry.
    public static void openLibrary(String name, boolean cacheAll) {
        // Any open library is closed first, so only one is open at a time. Example: header bytes
        // 03 00 give lastTimer 3, then offsets 0, 10 and 25 describe entry 0 (10 bytes) and entry
        // 1 (15 bytes), the last offset only marking the end. Offsets count from the first byte
        // after the header, where the stream is left. If the resource cannot be opened or read,
        // the error is printed and the fields stay partly set.
        closeLibrary();
        libName = name;

        int total;
        try {
            libStream = "".getClass().getResourceAsStream(name);
            lastTimer = libStream.read() & 255;
            lastTimer += (libStream.read() & 255) << 8;
            colorTable = new int[lastTimer];

            for (int n = 0; n < lastTimer; ++n) {
                colorTable[n] = libStream.read() & 255;
                colorTable[n] += (libStream.read() & 255) << 8;
                colorTable[n] += (libStream.read() & 255) << 16;
                colorTable[n] += (libStream.read() & 255) << 24;
            }

            // Caching reads every entry back to back in offset order, then closes and drops the
            // stream; entries with a non-positive size stay null. Otherwise lastKeys is reset to 0
            // and the stream stays open for forward-only reads.
            if (cacheAll) {
                libCache = new byte[lastTimer][];
                for (int n = 0; n < lastTimer - 1; ++n) {
                    if ((total = colorTable[n + 1] - colorTable[n]) > 0) {
                        libCache[n] = new byte[total];
                        readFully(libStream, libCache[n]);
                    }
                }

                libStream.close();
                libStream = null;
                System.gc();
            } else {
                lastKeys = 0;
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("Lib_Open(").append(name).append(")").toString());
            ex.printStackTrace();
        }

        System.gc();
    }

    /**
     * Works when no library is open, in which case only the fields are reset. With lastTimer at 0,
     * readLibraryEntry returns null for every index afterwards.
     */
    public static void closeLibrary() {
        if (libStream != null) {
            try {
                libStream.close();
                libStream = null;
            } catch (Exception ex) {
                System.out.println("Lib_Close()");
                ex.printStackTrace();
            }
        }

        libName = null;
        colorTable = null;
        libCache = null;
        lastTimer = 0;
        System.gc();
    }

    private static void readFully(InputStream in, byte[] buf) throws Exception {
        int got = 0;
        while (got < buf.length) {
            int n = in.read(buf, got, buf.length - got);
            if (n < 0) {
                break;
            }
            got += n;
        }
    }

    private static void skipFully(InputStream in, long count) throws Exception {
        while (count > 0) {
            long n = in.skip(count);
            if (n <= 0) {
                if (in.read() < 0) {
                    break;
                }
                n = 1;
            }
            count -= n;
        }
    }

    /**
     * Drops one cached entry so the collector can reclaim it. It does nothing in streamed mode or
     * for an index outside 0 to lastTimer - 2, and a later read of that index returns null.
     */
    private static void releaseLibraryEntry(int index) {
        if (index >= 0 && index < lastTimer - 1 && libCache != null) {
            libCache[index] = null;
            System.gc();
        }
    }

    /**
     * Returns null for an index outside 0 to lastTimer - 2 or for an empty entry; in cached mode
     * the cached array itself is returned.
     */
    public static byte[] readLibraryEntry(int entryIndex, boolean keepCache) {
        int nbytes;
        byte[] data = null;

        if (entryIndex < 0 || entryIndex >= lastTimer - 1) {
            return null;
        }

        if ((nbytes = colorTable[entryIndex + 1] - colorTable[entryIndex]) == 0) {
            return null;
        }

        if (libCache == null) {
            // Streamed library: entries can only be read in increasing order.
            try {
                // Example: after reading entry 2, lastKeys is 3; a request for entry 1 returns
                // null, while a request for entry 5 skips colorTable[5] - colorTable[3] bytes,
                // reads entry 5 and sets lastKeys to 6.
                if (entryIndex < lastKeys) {
                    return null;
                }

                int offsetDiff;
                if ((offsetDiff = colorTable[entryIndex] - colorTable[lastKeys]) > 0) {
                    skipFully(libStream, offsetDiff);
                }

                data = new byte[nbytes];
                readFully(libStream, data);
                lastKeys = entryIndex + 1;
            } catch (Exception ex) {
                System.out.println(new StringBuffer().append("Lib[").append(libName).append("]->GetData(").append(entryIndex).append(", ").append(keepCache).append(")").toString());
                ex.printStackTrace();
            }

            System.gc();
        } else {
            data = libCache[entryIndex];
        }

        return data;
    }

    /**
     * Forwards its three flags to the player's loadSounds; does nothing before initResources has
     * created the player.
     */
    private static void playSoundEffect(boolean isFirstRun, boolean directPlay, boolean resetPlay) {
        if (soundPlayer != null) {
            soundPlayer.loadSounds(isFirstRun);
        }
    }

    /**
     * Queue a sound effect to be played by the background SoundServer thread.
     */
    public static void playSound(int soundId) {
        // Negative ids, or musicEnabled being false, drop the request before it reaches
        // SoundServer's static queue.
        if (!musicEnabled || soundId < 0) {
            return;
        }
        if (soundPlayer != null) {
            soundPlayer.requestSound(soundId);

        }
    }

    /**
     * Used before display changes and on hide so that playback stops first; does nothing until the
     * player exists.
     */
    private static void syncSoundPlayer() {
        if (soundPlayer != null) {
            soundPlayer.stopSound();
        }
    }

    /**
     * Reports false before the player exists.
     */
    private static boolean isSoundBusy() {
        return soundPlayer != null ? SoundServer.isPlaying() : false;
    }

    /**
     * Order matters: shared Sprite and GameObject state is reset and the SoundServer thread
     * started before any asset loads, and entry 0 of /d1 goes into Sprite.sharedData before any
     * Sprite loads from the same library. Entries 1, 2 and 5 fill smallFont, bodyFont and
     * logoScreen, and entries 3 and 4 go to string table 0. Closing the library at the end clears
     * its cache, and an exception logs and skips the remaining steps.
     */
    private static void initResources() {
        try {
            Actor.player = null;
            Sprite.sharedState[0] = 0;
            SoundServer.nextSound = -1;
            soundPlayer = new SoundServer();
            Thread soundThread;
            (soundThread = new Thread(soundPlayer)).start();
            System.gc();
            background = Image.createImage(143, 116);
            backBuffer = background.getGraphics();
            openLibrary("/d1", true);
            Sprite.defaultData = readLibraryEntry(0, false);
            smallFont = new Sprite();
            smallFont.load(readLibraryEntry(1, false), 0);
            bodyFont = new Sprite();
            bodyFont.load(readLibraryEntry(2, false), 0);
            bodyFont.prepare();
            logoScreen = new Sprite();
            logoScreen.load(readLibraryEntry(5, false), 0);
            loadStringTable(0, readLibraryEntry(3, false), readLibraryEntry(4, false));
            closeLibrary();
        } catch (Exception ex) {
            System.out.println("init_first");
            ex.printStackTrace();
        }

    }

    /**
     * Timeline at 100 ms frames: screen 1 for 31 frames, screen 2 with animStep 0 for 31 frames,
     * then animStep 1 for 21 frames. Each image is dropped as soon as its screen ends, so
     * drawSplashFrame has to cope with a null smallFont.
     */
    private void showSplash() {
        setFullScreenMode(true);
        initResources();
        state = 1;
        System.currentTimeMillis();
        repaintAndService();
        runTimedLoop(30, 100);
        smallFont = null;
        System.gc();
        state = 2;
        animStep = 0;

        System.currentTimeMillis();
        repaintAndService();
        runTimedLoop(30, 100);
        ++animStep;

        System.currentTimeMillis();
        repaintAndService();
        runTimedLoop(20, 100);
        logoScreen = null;
        System.gc();

        System.currentTimeMillis();
        // Screen 4 is current while loadTitleAssets runs, so its advanceLoadBar calls redraw the
        // load screen between steps.
        state = 4;
        loadTitleAssets();
        state = 6;
        // musicEnabled is forced off during loadLevel, so playSound ignores any request made
        // there; the saved value only selects the second argument, 1 when music was on and 2 when
        // it was off.
        boolean savedMusic = musicEnabled;
        musicEnabled = false;
        loadLevel(6, savedMusic ? 1 : 2);
        setInputLock(2);
    }

    /**
     * Saved data is read first with accessRecordStore(false), then /d2 is loaded fully cached. The
     * load bar is advanced six times, so difficulty2 ends at 6 of the 20 that drawLoadingFrame
     * counts as full.
     */
    private void loadTitleAssets() {
        accessRecordStore(false);
        version = ((MIDlet) GloftMI3.instance).getAppProperty(versionKey);
        difficulty2 = 0;
        openLibrary("/d2", true);
        advanceLoadBar();

        // Entries 5 to 8 fill the four dataChunks slots allocated by the static initializer.
        for (int i = 0; i < 4; i++) {
            dataChunks[i] = readLibraryEntry(5 + i, false);
        }
        advanceLoadBar();
        loadStringTable(1, readLibraryEntry(1, false), readLibraryEntry(2, false));

        // String entries are released once passed to loadStringTable, so their byte arrays can be
        // collected while the rest of the library stays cached.
        releaseLibraryEntry(1);
        releaseLibraryEntry(2);
        advanceLoadBar();
        loadStringTable(2, readLibraryEntry(3, false), readLibraryEntry(4, false));
        releaseLibraryEntry(3);
        releaseLibraryEntry(4);
        // Indices 0 to 3 hold zero to three dots, and index 4 holds string 107 of table 2.
        hudLabels = new String[5];
        hudLabels[0] = "";
        hudLabels[1] = ".";
        hudLabels[2] = "..";
        hudLabels[3] = "...";
        hudLabels[4] = getString(2, 107);
        loadingStrings = hudLabels;
        advanceLoadBar();
        titleFont = new Sprite();
        titleFont.load(readLibraryEntry(0, false), 0);
        titleFont.prepare();
        bigFont = titleFont;
        closeLibrary();
        advanceLoadBar();
        advanceLoadBar();
        System.currentTimeMillis();
        System.gc();
        // Holds the finished load screen for 5 more frames.
        runTimedLoop(4, 100);
    }

    /**
     * Each call increments difficulty2 and paints a frame at once through serviceRepaints, which
     * is what moves the bar while the game thread is busy loading.
     */
    private void advanceLoadBar() {
        if (difficulty2 >= 0) {
            ++difficulty2;
            repaintAndService();
        }
    }

    private static void drawLoadBar(boolean fullRedraw, int progress) {
        if (fullRedraw) {
            // A full redraw clears the back buffer to 0 and copies it to the screen, anchor 20
            // being TOP | LEFT. The partial path copies the existing back buffer and paints a
            // strip along the bottom from y 104.
            backBuffer.setClip(0, 0, 128, 116);
            backBuffer.setColor(0);
            backBuffer.fillRect(0, 0, 128, 116);
            screen.setClip(0, 0, 128, 116);
            screen.drawImage(background, 0, 0, 20);
        } else {
            screen.setClip(0, 0, 128, 116);
            screen.drawImage(background, 0, 0, 20);
            screen.setColor(8259);
            screen.fillRect(0, 104, 128, 14);
            screen.setColor(12131);
            screen.drawLine(0, 103, 128, 103);
        }

        // bodyFont's palette is set to 3 before drawButtonLabels, which receives the progress
        // value unchanged.
        bodyFont.palette = 3;
        drawLoadingText(progress);
    }

    private static void drawLoadScreen() {
        drawLoadingFrame();
    }

    /**
     * Bar width is 2 * (64 * difficulty2 / 20), centred on x 64: with difficulty2 at 6 the half
     * width is 19, so the bar starts at x 45, is 38 pixels wide and covers rows 113 and 114.
     */
    private static void drawLoadingFrame() {
        drawLoadBar(true, difficulty2);
        int height = 64 * difficulty2 / 20;
        screen.setColor(6000848);
        screen.fillRect(64 - height, 113, height << 1, 2);
    }

    /**
     * Copies the chosen page and choice into levelIndex and characterType, sets storyRevealed to the
     * full length of string 60 and moves to screen 15. All text is drawn into backBuffer rather
     * than screen, so this works outside paint(); the title is string 3 + levelIndex and the
     * second value is string 23 + characterType, both from table 2.
     */
    private static void enterLevelSelect() {
        levelIndex = pageIndex;
        characterType = choiceFlag;
        storyText = getString(2, 60);
        storyRevealed = storyText.length();
        state = 15;
        drawMenuScreen(36, -1, 46, 47);
        titleFont.palette = 3;
        titleFont.drawString(backBuffer, getString(2, 3 + levelIndex), 9, 29, 20);
        bodyFont.palette = 0;
        bodyFont.drawString(backBuffer, getString(2, 38), 9, 39, 20);
        bodyFont.drawString(backBuffer, getString(2, 39), 9, 46, 20);
        bodyFont.drawString(backBuffer, getString(2, 37), 39, 39, 20);
        bodyFont.drawString(backBuffer, getString(2, 23 + characterType), 39, 46, 20);
        backBuffer.setColor(6000848);
        backBuffer.drawLine(9, 37, 117, 37);
        backBuffer.drawLine(9, 54, 117, 54);
        tick = 0;
    }

    /**
     * smallFont is set to null when the splash ends, so a late paint of screen 1 draws nothing.
     */
    private static void drawSplashFrame() {
        if (smallFont != null) {
            screen.setColor(0);
            screen.fillRect(0, 0, 128, 116);
            smallFont.draw(screen, 0, 64, 58, 0, 0, 0);
        }
    }

    /**
     * animStep 0 shows frame 0 of logoScreen centred at 64, 58; any later step shows string 0 of
     * table 0 in a 128-wide box, where anchor 3 centres it both ways.
     */
    private static void drawLogoFrame() {
        screen.setColor(-16777216);
        screen.fillRect(0, 0, 128, 116);
        if (animStep == 0) {
            logoScreen.draw(screen, 0, 64, 58, 0, 0, 0);
        } else {
            bodyFont.palette = 3;
            bodyFont.drawText(screen, getString(0, 0), 64, 58, 128, 3);
        }
    }


    static {
        // Runs once at class load: difficulty2 starts at -1 so the load bar is inactive,
        // currentSound is -1, and characterType is taken from levelCharacter[0], giving 3. The
        // fixed sizes set here, such as the four dataChunks slots and the five frameData and
        // frameTiles slots, are the capacities that the loaders write into.
        String[] mimeTypes = {"", "audio/x-wav", "audio/midi"};
        difficulty2 = -1;
        soundIds = new int[8];
        levelIds = new int[8];
        dirStack = new int[8];
        stackTop = -1;
        actionMode = 1;
        bestScores = new int[11];
        bestRatings = new byte[11];
        levelCharacter = new int[]{3, 3, 1, 2, 2, 1, 0, 0, 0, 0};
        eventCodes = new int[]{13, 13, 2, 2, 2, 15, 13, 13, 13, 1, 4, 8, 13, 2, 13, 2, 2, 13, 2, 13, 2};
        objectTypeData = new int[]{0, 4918017, 4921344, 4459774, 4459774, 4459774, 4460031, 3585, 266239, 266254, 263935, 262655,
                262911, 262918, 267519, 267774, 6419, 0, 269054, 267795, 268037, 267016, 0, 269576, 266760, 0, 5317634,
                5580804, 5319426, 6631171, 6631427, 6367748, 5319952, 5320194, 5583619};
        objectTypes = objectTypeData;
        dirty = false;
        levelCount = 1;
        maxProgress = 1;
        levelIndex = 0;
        characterType = levelCharacter[levelIndex];
        bonusTimer = 0;
        pressedKeys = 0;
        storyRevealed = 0;
        flagD = 0;
        storyText = null;
        storyPages = null;
        directionOrder = new int[]{0, 1, 3, 2};
        lookupA = new int[4];
        lookupB = new int[][]{{2, 2, 2, 2}, {1, 1, 1, 1}, {0, 0, 0, 0}};
        layoutTable = new int[][]{{0, 1, 1, 1, 0, 1, 0, 0, 1, 1, 0, 1, 1, 0, 0, 1},
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 1, 0, 2, 1, 0, 4, 2, 0, 2, 2, 1, 1, 2, 0, 3},
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 1, 2, 1, 1, 0, 4, 0, 1, 1, 4, 1, 1, 0, 0, 1},
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 2, 2, 4, 2, 0, 2, 4, 1, 1, 1, 0, 1, 1, 0, 1},
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {4, 0, 0, 4, 1, 1, 1, 0, 1, 2, 1, 2, 4, 0, 1, 0},
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
        musicVolume = 0;
        eventFlags = -1;
        fadeTimer = 0;
        comboCount = 0;
        cameraMode = 0;
        cameraDelay = -1;
        stunTimer = 0;
        dataChunks = new byte[4][];
        imageIndex = -1;
        hoverIndex = -1;
        rectH = -1;
        rectIndex = -1;
        flipped = false;
        pendingEffect = 0;
        linkedPgsSprites = new int[12];
        activeSnapshot = new int[232];
        backupSnapshot = new int[232];
        cellIndex = 0;
        scriptData = null;
        fxTimer = 0;
        fxDelay = 0;
        fxVolume = 0;
        downHold = 0;
        keyReleased = 0;
        keyRepeat = 0;
        cameraMoved = true;
        frameSeed = 0;
        frameData = new byte[5][];
        frameTiles = new short[5][];
    }

/*
 * Runs a small menu system on a 128 by 116 drawing area, where each menu is an int array taken
 * from levelLayouts: entry 0 is the title id, entries 1 to length-3 are the items, and the last
 * two are the soft-key commands. loadLevel installs a menu and counts its visible and enabled
 * items, handleInput turns key bits into cursor moves or command codes, and handleCommand either
 * toggles a setting or changes state. pushState and popState save and restore state, menu id and
 * cursor on three parallel arrays, so each push is undone by one pop. Menu graphics are loaded one
 * step per frame, driven by difficulty2, until state returns to nextState.
 */
  /**
   * selectCount counts items without the hidden flag; freeCount counts those that also lack the
   * disabled flag.
   */
  public static int selectCount;
  public static int stepA;
  public static int stepB;
  public static int extraCount;
  public static int loadStart;

  static {
    buildTag = "MI3";
    tick = 0;
    running = false;
    keyMasks = new int[] {262144, 524288, 2, 8, 128, 512, 524288};
    bottomLimit = 0;
    fadeActive = false;
    phase = 0;
    frameCount = 0;
    commandsEnabled = true;
    musicOn = true;
    redrawFlags = -1;
    musicEnabled = true;
  }

  /**
   * Callers set the new state or call loadLevel after this; currentLevel is not changed here, so
   * it still names the old menu until loadLevel runs. The cursor is reset to 1 and frame to 0 so
   * the next screen starts fresh.
   */
  private static void pushState() {
    stackTop++;
    soundIds[stackTop] = state;
    levelIds[stackTop] = currentLevel;
    dirStack[stackTop] = cursorIndex;
    cursorIndex = 1;
    tick = 0;
    if (state == 6 || state == 17) {
      updateTileFlags();
    }
  }

  /**
   * Reads the top entry before decrementing stackTop; loadLevel then moves the restored cursor
   * forward if that item became hidden or disabled while the menu was covered.
   */
  private static void popState() {
    state = soundIds[stackTop];
    loadLevel(levelIds[stackTop], dirStack[stackTop]);
    stackTop--;
    tick = 0;
    if (state == 6) {
      updateTileFlags();
    }
  }

  /**
   * Only the menu changes here; state keeps its value, and redrawFlags -1 makes the next frame
   * repaint the whole menu.
   */
  private static void enterState(int st) {
    pushState();
    loadLevel(st, 1);
    redrawFlags = -1;
  }

  // Entries 1..length-3 are menu items; 0x20000 marks hidden, 0x10000 disabled
  private static void loadLevel(int levelId, int cursor) {
    currentLevel = levelId;
    cursorIndex = cursor;
    cmdStack = levelLayouts[levelId];
    selectCount = 0;
    freeCount = 0;
    // Only the item range is scanned; entry 0 and the two soft-key entries are not counted.
    for (int idx = 1; idx <= cmdStack.length - 3; idx++) {
      if ((cmdStack[idx] & 0x20000) == 0) {
        selectCount++;
        if ((cmdStack[idx] & 0x10000) == 0) {
          freeCount++;
        }
      }
    }
    // The skip loop runs only when an enabled item exists, since with freeCount 0 every item has a
    // flag in 0x30000 and the loop could not stop. Example: a 6-entry menu has items 1 to 3; a
    // cursor of 3 on a hidden item wraps to 1.
    if (freeCount > 0) {
      while ((cmdStack[cursorIndex] & 0x30000) != 0) {
        cursorIndex++;
        if (cursorIndex > cmdStack.length - 3) {
          cursorIndex = 1;
        }
      }
    }
  }

  /**
   * Toggle items 11, 13 and 15 use string id for on and id+1 for off, so item 11 with music off
   * reads string 12. Items 17 and 20 add difficulty (0 to 2), and item 2 picks string 2 or 3 by
   * levelCount.
   */
  private static String getTileName(int id) {
    if (id == 11) {
      return getString(1, musicEnabled ? id : id + 1);
    } else if (id == 13) {
      return getString(1, commandsEnabled ? id : id + 1);
    } else if (id == 15) {
      return getString(1, musicOn ? id : id + 1);
    } else if (id == 20) {
      return getString(1, id + difficulty);
    } else if (id == 17) {
      return getString(1, id + difficulty);
    } else if (id == 2) {
      return getString(1, levelCount < 2 ? 2 : 3);
    }
    return getString(1, id);
  }

  /**
   * Draws 16 grey lines on one row, each narrower and brighter than the last and drawn on top.
   * Step 0 has shade 15 and inset 64, covering x 0 to 127; step 15 has shade 255 and inset 4,
   * covering x 60 to 67, so the centre ends brightest.
   */
  private static void drawGradient(Graphics graphics, int row) {
    for (int step = 0; step < 16; step++) {
      int shade = 15 + (step << 4);
      graphics.setColor(shade, shade, shade);
      int inset = 64 - (step * 64 >> 4);
      graphics.drawLine(64 - inset, row, 64 + inset - 1, row);
    }
  }

  /**
   * Draws only the title and the selected item. In state 17 the block is centred on baseY, for
   * example selectCount 4 gives top = baseY - 16; other states start at baseY.
   */
  private static void drawLevelView(Graphics graphics, int baseY) {
    graphics.setClip(0, 0, 128, 116);
    int top = baseY - selectCount * 8 / 2;
    if (state != 17) {
      top = baseY;
    }
    if ((cmdStack[0] & 0xffff) != 49) {
      if (state == 17) {
        top += 5;
        titleFont.palette = 2;
        titleFont.drawString(graphics, getTileName(cmdStack[0] & 0xffff), 64, top - 10, 17);
      } else {
        titleFont.palette = 2;
        titleFont.drawString(graphics, getTileName(cmdStack[0] & 0xffff), 64, top - 10, 17);
      }
    }
    // animStep2 advances once per call, so the selected text switches palette every two frames.
    animStep2++;
    if (animStep2 % 4 < 2) {
      titleFont.palette = 3;
    } else {
      titleFont.palette = 0;
    }
    titleFont.drawString(graphics, getTileName(cmdStack[cursorIndex] & 0xffff), 64, top + 8 + 1, 33);
    // Sprite.textWidth is read right after the selected item is drawn, and the two icon frames are
    // placed either side of the centre line from it; frames 18 and 19 alternate on the left, 20
    // and 21 on the right.
    int width = Sprite.textWidth + 6;
    int frameIdx = animStep2 % 4 < 2 ? 17 : 18;
    uiSprite.draw(graphics, frameIdx + 1, (128 - width >> 1) - 5 + 4 - 2, top + 8 - 3, 0, 0, 0);
    uiSprite.draw(graphics, frameIdx + 3, (128 + width >> 1) + 1 - 3 + 1, top + 8 - 3, 0, 0, 0);
  }

  /**
   * Draws the full item list. slot counts only drawn rows, so hidden items leave no gap; each row
   * sits 8 pixels below the previous one.
   */
  private static void drawLevelSprites(Graphics graphics, int baseY) {
    graphics.setClip(0, 0, 128, 116);
    int top = baseY - selectCount * 8 / 2;
    if (state != 17) {
      top = baseY;
    }
    if ((cmdStack[0] & 0xffff) != 49) {
      if (state == 17) {
        top += 5;
        titleFont.palette = 2;
        titleFont.drawString(graphics, getTileName(cmdStack[0] & 0xffff), 64, top - 10, 17);
      } else {
        titleFont.palette = 2;
        titleFont.drawString(graphics, getTileName(cmdStack[0] & 0xffff), 64, top - 10, 17);
      }
    }
    int slot = 1;
    for (int idx = 1; idx <= cmdStack.length - 3; idx++) {
      if (idx == cursorIndex) {
        animStep2++;
        if (animStep2 % 4 < 2) {
          titleFont.palette = 3;
        } else {
          titleFont.palette = 0;
        }
        // An item whose entry is exactly 17 is drawn with the label of id 20 and then restored;
        // since this writes into the stored layout, the restore must follow the draw.
        if (cmdStack[cursorIndex] == 17) {
          cmdStack[cursorIndex] = 20;
        }
        titleFont.drawString(graphics, getTileName(cmdStack[cursorIndex] & 0xffff), 64, top + slot * 8, 33);
        if (cmdStack[cursorIndex] == 20) {
          cmdStack[cursorIndex] = 17;
        }
        slot++;
      } else {
        int cell;
        if (((cell = cmdStack[idx]) & 0x20000) == 0) {
          // Disabled items use palette 5, enabled ones palette 3.
          if ((cell & 0x10000) != 0) {
            bodyFont.palette = 5;
          } else {
            bodyFont.palette = 3;
          }
          bodyFont.drawString(graphics, getTileName(cell & 0xffff), 64, top + slot * 8, 33);
          slot++;
        }
      }
    }
  }

  /**
   * Up and down use different key masks in state 17 than elsewhere. Both loops wrap within 1 to
   * length-3 and keep stepping past any item with a flag in 0x30000, which ends because freeCount
   * > 0 guarantees an enabled item.
   */
  private static void handleInput() {
    if (freeCount > 0) {
      if ((keyHeld & 0x404) != 0 && state == 17 || (keyHeld & 0x1010) != 0 && state != 17) {
        do {
          cursorIndex--;
          if (cursorIndex <= 0) {
            cursorIndex = cmdStack.length - 3;
          }
        } while ((cmdStack[cursorIndex] & 0x30000) != 0);
      } else if ((keyHeld & 0x900) != 0 && state == 17 || (keyHeld & 0x2040) != 0 && state != 17) {
        do {
          cursorIndex++;
          if (cursorIndex > cmdStack.length - 3) {
            cursorIndex = 1;
          }
        } while ((cmdStack[cursorIndex] & 0x30000) != 0);
      }
    }
    // The two soft-key entries run only when they are not 49; the select key runs the cursor item
    // only when an enabled item exists.
    if ((keyHeld & 0x8000) != 0) {
      if (cmdStack[cmdStack.length - 2] != 49) {
        handleCommand(cmdStack[cmdStack.length - 2]);
      }
    } else if ((keyHeld & 0x10000) != 0) {
      if (cmdStack[cmdStack.length - 1] != 49) {
        handleCommand(cmdStack[cmdStack.length - 1]);
      }
    } else if ((keyHeld & 0x4020) != 0 && freeCount > 0) {
      handleCommand(cmdStack[cursorIndex]);
    }
    // Any key press that does not match the expected mask resets the count, and this reset happens
    // even if that key matches the first mask, so the sequence restarts only from the next press.
    // Frames with no key down leave the count alone.
    if ((keyHeld & keyMasks[bottomLimit]) != 0) {
      bottomLimit++;
      if (bottomLimit == keyMasks.length) {
        toggleMode();
        bottomLimit = 0;
        return;
      }
    } else if (keyHeld != 0) {
      bottomLimit = 0;
    }
  }

  private static void updateInput() {
    handleInput();
  }

  /**
   * Commands carrying the disabled flag are ignored; the flags are stripped before the switch, so
   * a hidden item with a valid id would still run if passed in.
   */
  private static void handleCommand(int cmd) {
    if ((cmd & 0x10000) != 0) {
      return;
    }
    int code;
    switch (code = cmd & 0xffff) {
    case 47:
    case 0:
      enterState(0);
      return;
    case 1:
      pushState();
      pageIndex = levelIndex;
      // Caps difficulty at (maxProgress - 1) / 10; for example maxProgress 15 allows 0 or 1.
      // pageIndex is then pulled below levelCount, and any such clamp resets difficulty to 0.
      while (difficulty > (maxProgress - 1) / 10) {
        difficulty--;
      }
      while (pageIndex >= levelCount) {
        difficulty = 0;
        pageIndex--;
      }
      choiceFlag = levelCharacter[pageIndex];
      state = 33;
      tick = 0;
      return;
    case 2:
      pushState();
      // With fewer than two entries in levelCount the selection screen is skipped and state 33 is
      // entered directly.
      if (levelCount < 2) {
        hoverIndex = -1;
        state = 33;
        tick = 0;
      } else {
        state = 12;
      }
      pageIndex = levelIndex;
      choiceFlag = characterType;
      return;
    case 4:
      enterState(1);
      return;
    case 5:
      enterState(2);
      return;
    case 6:
      pushState();
      state = 7;
      return;
    case 7:
      pushState();
      state = 9;
      stepA = 2;
      stepB = 0;
      return;
    case 9:
      pushState();
      initCredits();
      return;
    case 10:
      enterState(5);
      cursorIndex = 2;
      return;
    case 11:
      // Turning music off calls syncSoundPlayer; turning it on starts nothing here.
      musicEnabled = !musicEnabled;
      if (!musicEnabled) {
        syncSoundPlayer();
      }
      tick = 0;
      return;
    case 13:
      commandsEnabled = !commandsEnabled;
      tick = 0;
      if (!commandsEnabled) {
        stopMusic();
        return;
      }
      break;
    case 15:
      musicOn = !musicOn;
      tick = 0;
      return;
    case 17:
      // Cycles difficulty through 0, 1, 2 and skips values above the same cap as case 1; with
      // maxProgress 1 the cap is 0, so it stays 0.
      do {
        difficulty++;
        difficulty %= 3;
      } while (difficulty > (maxProgress - 1) / 10);
      tick = 0;
      return;
    case 25:
      enterState(8);
      return;
    case 26:
      pushState();
      // animPhase cycles through 0 to 2 here but 0 to 4 in case 28.
      animPhase++;
      animPhase %= 3;
      changeState(26);
      playSoundEffect(false, true, false);
      return;
    case 27:
      pushState();
      changeState(28);
      playSoundEffect(false, true, false);
      return;
    case 28:
      pushState();
      animPhase++;
      animPhase %= 5;
      changeState(27);
      playSoundEffect(false, true, false);
      return;
    case 30:
      setInputLock(2);
      redrawFlags = -1;
      eventFlags = -1;
      popState();
      return;
    case 31:
      setInputLock(2);
      popState();
      resetByMask(255);
      Actor.hitCount = Actor.scoreA;
      bonusLevel2++;
      return;
    case 32:
      // From state 16 the current state is kept in gameState and the menu opens as state 17 on
      // menu 4, cursor 2, which updateTileFlags uses to hide items during that pause.
      if (state == 16) {
        pushState();
        gameState = state;
        state = 17;
        loadLevel(4, 2);
        redrawFlags = -1;
        return;
      }
      enterState(4);
      cursorIndex = 2;
      return;
    case 34:
      state = 0;
      return;
    case 35:
    case 38:
    case 42:
      popState();
      return;
    case 37:
      endTask();
      releaseResources(true);
      // Unwinds every saved entry, leaving the state of the bottom entry in effect.
      while (stackTop >= 0) {
        popState();
      }
      setInputLock(2);
      startTimedMessage(getString(2, 109), 0L, state);
      return;
    case 40:
    case 41:
      // Command 40 sets musicEnabled, 41 clears it; both then open menu 0 in state 6.
      musicEnabled = code == 40;
      playSound(0);
      state = 6;
      updateTileFlags();
      loadLevel(0, 1);
      tick = 0;
      redrawFlags = -1;
      setInputLock(2);
      break;
    case 43:
      // Runs the current cursor item, letting a soft key act as select.
      if (freeCount > 0) {
        handleCommand(cmdStack[cursorIndex]);
        return;
      }
      break;
    }
  }

  /**
   * Menu 0 item 1 is disabled while maxProgress is at most 1, and menu 1 item 5 is shown only when
   * fadeActive is set.
   */
  private static void updateTileFlags() {
    if (maxProgress <= 1) {
      levelLayouts[0][1] |= 0x10000;
    } else {
      levelLayouts[0][1] &= ~0x10000;
    }
    if (fadeActive) {
      levelLayouts[1][5] &= ~0x20000;
    } else {
      levelLayouts[1][5] |= 0x20000;
    }
    // In the pause opened from state 16, menu 2 item 3 is hidden unless characterType is 1 and
    // item 4 is always hidden; the early return leaves item 4's disabled flag unchanged then.
    if (gameState == 16 && state == 17 && characterType != 1) {
      levelLayouts[2][3] |= 0x20000;
    } else {
      levelLayouts[2][3] &= ~0x20000;
    }
    if (gameState == 16 && state == 17) {
      levelLayouts[2][4] |= 0x20000;
      return;
    } else {
      levelLayouts[2][4] &= ~0x20000;
    }
    // Outside that pause, item 4 is disabled until maxProgress exceeds 10.
    if (maxProgress <= 10) {
      levelLayouts[2][4] |= 0x10000;
      return;
    } else {
      levelLayouts[2][4] &= ~0x10000;
    }
  }

  // Returns true when the menu graphics are missing and loading has been started
  private static boolean assetsLoaded() {
    // The current state is saved in nextState so the loader can return to it at step 20.
    // difficulty2 values 5 and 6 are kept, so a restarted load can continue from there.
    if (backgroundSprite == null || buttonSprite == null || uiSprite == null) {
      nextState = state;
      if (difficulty2 != 6 && difficulty2 != 5) {
        difficulty2 = 0;
      }
      state = 36;
      syncSoundPlayer();
      return true;
    }
    return false;
  }

  /**
   * Runs one loading step per call, chosen by difficulty2, which advances after every call, even
   * when a step throws. Steps without a case, such as 0 to 6 and 11, only take up a frame. Each
   * sprite's frames are cached before freeData is called, and the back buffer is cleared before
   * the background is cached.
   */
  private static void loadNextAsset() {
    drawLoadingFrame();
    try {
      switch (difficulty2) {
      case 7:
        if (sprites != null) {
          for (int idx = 0; idx < 21; idx++) {
            if (sprites[idx] != null) {
              sprites[idx] = null;
            }
          }
          System.gc();
        }
        sprites = null;
        break;
      case 8:
        openLibrary("/s5", true);
        break;
      case 9:
        backgroundSprite = new Sprite();
        backgroundSprite.load(readLibraryEntry(0, false), 0);
        break;
      case 10:
        buttonSprite = new Sprite();
        buttonSprite.load(readLibraryEntry(1, false), 0);
        break;
      case 12:
        uiSprite = new Sprite();
        uiSprite.load(readLibraryEntry(2, false), 0);
        break;
      case 13:
        closeLibrary();
        playSoundEffect(true, false, false);
        break;
      case 14:
        backgroundSprite.palette = 0;
        backBuffer.setClip(0, 0, 128, 116);
        backBuffer.setColor(0);
        backBuffer.fillRect(0, 0, 128, 116);
        backgroundSprite.setClip(0, 0, -1, -1);
        break;
      case 15:
        backgroundSprite.release();
        System.gc();
        break;
      case 16:
        buttonSprite.setClip(0, 0, -1, -1);
        buttonSprite.release();
        System.gc();
        break;
      case 17:
        uiSprite.setClip(0, 0, -1, -1);
        uiSprite.release();
        System.gc();
        break;
      case 18:
        titleFont.setClip(0, 0, -1, -1);
        titleFont.setClip(3, 0, -1, -1);
        titleFont.setClip(2, 0, -1, -1);
        break;
      case 19:
        bodyFont.setClip(0, 0, -1, -1);
        bodyFont.setClip(3, 0, -1, -1);
        bodyFont.setClip(5, 0, -1, -1);
        bodyFont.setClip(4, 0, -1, -1);
        break;
      case 20:
        state = nextState;
        tick = 0;
        break;
      }
    } catch (Exception ex) {
      System.out.println("loading sprites 5");
      ex.printStackTrace();
    }
    difficulty2++;
  }

  private static void loadNextAssetAlt() {
    screen.setClip(0, 0, 128, 116);
    if (redrawFlags != 0) {
      drawLoadBar(true, difficulty2);
    }
    bodyFont.palette = 3;
    drawLoadingText(difficulty2);
    // The bar grows from the centre: difficulty2 10 gives barWidth 32, drawn from x 32 to 96.
    int barWidth = 64 * difficulty2 / 20;
    screen.setColor(6000848);
    screen.fillRect(64 - barWidth, 113, barWidth << 1, 2);
    // While a repaint is pending the frame only draws and clears the flag, so the next step runs
    // on the following call.
    if (redrawFlags != 0) {
      redrawFlags = 0;
    } else {
      try {
        switch (difficulty2) {
        case 7:
          releaseResources(false);
          break;
        case 8:
          openLibrary("/s5", true);
          break;
        case 9:
          uiSprite = new Sprite();
          uiSprite.load(readLibraryEntry(2, false), 0);
          closeLibrary();
          break;
        case 10:
          uiSprite.setClip(0, 0, -1, -1);
          uiSprite.release();
          System.gc();
          break;
        case 11:
          titleFont.setClip(0, 0, -1, -1);
          titleFont.setClip(3, 0, -1, -1);
          titleFont.setClip(2, 0, -1, -1);
          break;
        case 12:
          bodyFont.setClip(3, 0, -1, -1);
          bodyFont.setClip(5, 0, -1, -1);
          bodyFont.setClip(0, 0, -1, -1);
          break;
        case 20:
          state = nextState;
          tick = 0;
          break;
        }
      } catch (Exception ex) {
        System.out.println("loading sprites 5");
        ex.printStackTrace();
      }
      difficulty2++;
    }
  }

  /**
   * Returns at once if loading had to start. Sound 0 replays every 5 seconds when the player is
   * idle; a negative difference, from the clock going back, also triggers it.
   */
  private static void runLoading() {
    tick++;
    if (assetsLoaded()) {
      return;
    } else {
      long now;
      if (((now = System.currentTimeMillis() - lastTickTime) < 0L || now > 5000L) && !isSoundBusy()) {
        lastTickTime = System.currentTimeMillis();
        playSound(0);
      }

      backBuffer.setClip(0, 0, 128, 116);
      screen.setClip(0, 0, 128, 116);

      // The static parts are drawn into backBuffer only on the first frame; each frame then copies
      // background to the screen and draws the title and selected item on top.
      if (tick == 1) {
        backBuffer.setColor(0);
        backBuffer.fillRect(0, 0, 128, 116);
        backgroundSprite.draw(backBuffer, 0, 0, 0, 0, 0, 0);
        buttonSprite.draw(backBuffer, 0, 64, 45, 0, 0, 0);
        buttonSprite.draw(backBuffer, 1, 64, 105, 0, 0, 0);

        if (cmdStack[cmdStack.length - 2] != 49) {
          drawRightArrow(0);
        }
        if (cmdStack[cmdStack.length - 1] != 49) {
          drawHillIcon(128);
        }
      }

      screen.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
      drawLevelView(screen, 85);
      updateInput();
    }
  }

  /**
   * Draws a triangle whose point is at px+2 and whose base is the column at px+6, spanning rows
   * 107 to 113, with an outline colour and an inner colour.
   */
  private static void drawRightArrow(int px) {
    backBuffer.setColor(534594);
    backBuffer.drawLine(px + 6, 107, px + 6, 113);
    backBuffer.drawLine(px + 5, 107, px + 5, 113);
    backBuffer.drawLine(px + 4, 108, px + 4, 112);
    backBuffer.drawLine(px + 3, 109, px + 3, 111);
    backBuffer.drawLine(px + 2, 110, px + 2, 110);
    backBuffer.setColor(3242421);
    backBuffer.drawLine(px + 5, 108, px + 5, 112);
    backBuffer.drawLine(px + 4, 109, px + 4, 111);
    backBuffer.drawLine(px + 3, 110, px + 3, 110);
  }

  /**
   * Draws a triangle whose base is the row at 109 from px-9 to px-3 and whose point is at px-6,
   * row 113.
   */
  private static void drawLeftArrow(int px) {
    backBuffer.setColor(534594);
    backBuffer.drawLine(px - 9, 109, px - 3, 109);
    backBuffer.drawLine(px - 9, 110, px - 3, 110);
    backBuffer.drawLine(px - 8, 111, px - 4, 111);
    backBuffer.drawLine(px - 7, 112, px - 5, 112);
    backBuffer.drawLine(px - 6, 113, px - 6, 113);
    backBuffer.setColor(3242421);
    backBuffer.drawLine(px - 8, 110, px - 4, 110);
    backBuffer.drawLine(px - 7, 111, px - 5, 111);
    backBuffer.drawLine(px - 6, 112, px - 6, 112);
  }

  private static void drawHillIcon(int px) {
    // Shifts the shape one pixel left so it ends just inside x = px.
    px--;
    backBuffer.setColor(534594);
    backBuffer.drawLine(px - 10, 108, px - 10, 110);
    backBuffer.drawLine(px - 9, 108, px - 9, 111);
    backBuffer.drawLine(px - 8, 109, px - 8, 112);
    backBuffer.drawLine(px - 7, 109, px - 7, 113);
    backBuffer.drawLine(px - 6, 107, px - 6, 112);
    backBuffer.drawLine(px - 5, 105, px - 5, 111);
    backBuffer.drawLine(px - 4, 104, px - 4, 109);
    backBuffer.drawLine(px - 3, 104, px - 3, 107);
    backBuffer.drawLine(px - 2, 104, px - 2, 105);
    backBuffer.setColor(3242421);
    backBuffer.drawLine(px - 9, 109, px - 7, 111);
    backBuffer.drawLine(px - 9, 110, px - 7, 112);
    backBuffer.drawLine(px - 6, 109, px - 6, 111);
    backBuffer.drawLine(px - 5, 107, px - 5, 109);
    backBuffer.drawLine(px - 4, 105, px - 4, 107);
    backBuffer.drawLine(px - 3, 105, px - 3, 105);
  }

  /**
   * Switches between two preset progress sets: on gives levelCount 10 and maxProgress 31, off
   * gives 1 and 1. The selection is reset to level 0, flags are refreshed, and accessRecordStore
   * is called with true.
   */
  private static void toggleMode() {
    if (fadeActive) {
      fadeActive = false;
      Actor.scoreA = 0;
      levelCount = 1;
      maxProgress = 1;
    } else {
      fadeActive = true;
      Actor.scoreA = 16777215;
      levelCount = 10;
      maxProgress = 31;
    }
    levelIndex = 0;
    characterType = levelCharacter[levelIndex];
    difficulty = 0;
    updateTileFlags();
    accessRecordStore(true);
    System.gc();
  }

  private static void updateMapSelect() {
    tick++;
    if (tick == 1) {
      // pageIndex is clamped to 0..levelCount-1 on the first frame only.
      if (pageIndex < 0) {
        pageIndex = 0;
      }
      if (pageIndex > levelCount - 1) {
        pageIndex = levelCount - 1;
      }
      if (assetsLoaded()) {
        return;
      }
      drawMenuScreen(0, -1, 42, 49);
    }

    if (tick == 1 || redrawFlags != 0) {
      drawPageDots();
      redrawFlags = 0;
    }
    drawSelectionScreen();

    // A page is locked when pageIndex + difficulty * 10 is not below maxProgress. Example:
    // maxProgress 12 at difficulty 1 locks page 2 (12) but not page 1 (11); locked pages show a
    // message, and the confirm keys do nothing on them.
    if (maxProgress <= pageIndex + difficulty * 10) {
      screen.setClip(0, 0, 128, 116);
      titleFont.palette = 2;
      titleFont.drawString(screen, getString(2, 2), 64, 109, 3);
    }

    if (levelCount > pageIndex && maxProgress > pageIndex + difficulty * 10) {
      drawSoftKeys(screen, 49, 43);
    }

    long now;
    if (((now = System.currentTimeMillis() - lastTickTime) < 0L || now > 5000L) && !isSoundBusy()) {
      lastTickTime = System.currentTimeMillis();
      playSound(0);
    }

    if ((keyHeld & 0x14020) != 0 && levelCount > pageIndex && maxProgress > pageIndex + difficulty * 10) {
      pushState();

      hoverIndex = -1;
      drawSelectionInfo(backBuffer);

      enterLevelSelect();
      return;
    } else if ((keyHeld & 0x8000) != 0) {
      while (stackTop >= 0) {
        popState();
      }

      startTimedMessage(getString(2, 109), 0L, state);

      setInputLock(2);
      redrawFlags = -1;
      return;
    } else if ((keyHeld & 0x1010) != 0) {
      // Adding 9 mod 10 steps back with wrap, so page 0 goes to 9.
      pageIndex += 9;
      pageIndex %= 10;
      choiceFlag = levelCharacter[pageIndex];
      redrawFlags = 0xffffff;
      return;
    } else if ((keyHeld & 0x2040) != 0) {
      pageIndex++;
      pageIndex %= 10;
      choiceFlag = levelCharacter[pageIndex];
      redrawFlags = 0xffffff;
      return;
    }
  }

  /**
   * Same paging screen as updateMapSelect, but confirm is accepted without the lock check and no
   * paging keys are handled.
   */
  private static void updateLevelIntro() {
    tick++;
    if (tick == 1) {
      if (pageIndex < 0) {
        pageIndex = 0;
      }
      if (pageIndex > levelCount - 1) {
        pageIndex = levelCount - 1;
      }
      drawMenuScreen(1, -1, 47, 45);
    }

    if (tick == 1 || redrawFlags != 0) {
      drawPageDots();
      redrawFlags = 0;
    }
    drawSelectionScreen();

    if ((keyHeld & 0x14020) != 0) {
      pushState();

      hoverIndex = -1;

      enterLevelSelect();
      return;
    } else if ((keyHeld & 0x8000) != 0) {
      while (stackTop >= 0) {
        popState();
      }
      startTimedMessage(getString(2, 109), 0L, state);
      setInputLock(2);
      redrawFlags = -1;
      return;
    }
  }

  // A key id of 49 means no label for that soft key
  private static void drawSoftKeys(Graphics graphics, int leftKey, int rightKey) {
    // States 29, 15 and 17 draw soft-key labels in palette 0; all others use palette 3.
    if (state != 29 && state != 15 && state != 17) {
      bodyFont.palette = 3;
    } else {
      bodyFont.palette = 0;
    }

    // The left label is anchored at x 2 and the right at x 126, both at y 115.
    if (leftKey != 49) {
      bodyFont.drawString(graphics, getString(1, leftKey), 2, 115, 36);
    }
    if (rightKey != 49) {
      bodyFont.drawString(graphics, getString(1, rightKey), 126, 115, 40);
    }
  }

/*
 * Runs the menu, help, credits, story and in-game screens of a game, with all state held in static
 * fields. Most screens draw into the off-screen backBuffer through backGraphics and then copy it
 * to screenGraphics, a 128x116 surface. Each per-frame update advances frameCounter and reads the
 * keysPressed and keysHeld bit masks. A frameCounter of 1 or a nonzero redrawState tells a screen
 * to rebuild its back-buffer content. Screens change through state, previousState and
 * pushState/popState, and releaseResources drops sprite and level references so the heap can be
 * reclaimed before new data loads.
 */
/**
 * Every member shown is static, so screens pass data to one another only through these fields.
 */
    public static String MIDLET_VERSION_STRING = "x.x.x";
    public static String SECONDARY_VERSION_STRING = "MI3";
    public static String[] stringTable;
    /**
     * Index 4 is a fixed label; indices 0 to 3 are cycled by drawLoadingText.
     */
    public static String[] loadingStrings;
    public static int tickCount;
    public static Sprite mainSprite;
    public static Sprite levelSprite;
    public static Sprite effectSprite;
    public static Sprite uiSprite;
    public static Actor worldObject;
    public static Actor levelObject;
    public static boolean cheatsEnabled = false;
    public static int levelStatus = 0;
    public static int levelSubStatus = 0;
    public static int displayMode;
    /**
     * Incremented each menu frame; bit 1 decides the highlight colour, so the colour flips every
     * two frames.
     */
    public static int blinkCounter;
    /**
     * The low 16 bits of an entry are a string id for getTileName; the last two entries are the
     * soft-key ids.
     */
    public static int[] menuItems;
    public static int menuItemCount;
    public static int lastHelpPage;
    public static int helpPage;
    /**
     * Pixel offset of each credit line from the top of the credits; -1 marks spacer lines, which
     * are never drawn.
     */
    public static int[] creditOffsets;
    /**
     * Total scroll length in pixels, a multiple of 16; scrolling wraps to 0 when it is reached.
     */
    public static int creditsHeight;
    public static int creditsScroll;
    /**
     * Last 8-pixel content row painted into the ring; -1 forces the next frame to paint one.
     */
    public static int creditsRow;
    /**
     * Ring slot from 0 to 12; this slot holds the oldest row, which is shown at the top of the
     * window.
     */
    public static int creditsBufferRow;
    /**
     * Scroll speed with 8 fractional bits, so 512 means 2 pixels per frame.
     */
    public static int creditsSpeed;
    public static int selectionCount;
    public static int selectionOffset;
    public static int selectionScroll;
    public static int selectionIndex;
    public static int selectionFlag;
    public static int levelProgress;
    public static int levelNumber;
    public static boolean clearScreenPending;
    public static int storyPage;
    public static int lastStoryPage;
    /**
     * Count of storyText characters shown so far.
     */
    public static int storyRevealed;
    /**
     * Frames needed to reveal the current page, at 3 per word.
     */
    public static int storyDuration;
    public static String storyText;
    public static String[] storyPages;
    public static int worldWidth;
    public static int worldHeight;
    public static int cameraX;
    public static int cameraY;
    public static int objectCount;
    /**
     * Bit mask; several paths set it to -1, which turns on every bit.
     */
    public static int dirtyFlags;
    public static int score;
    public static int bonusScore;
    /**
     * Minigame countdown in ticks; both updates stop decrementing it once endTimer is armed, and
     * its low bits also pace the arrow wobble, the outline pulse and the cursor frames.
     */
    public static int timeLeft;
    public static Actor[] actors;
    public static Actor[] projectiles;
    public static Actor[] pickups;
    public static Actor[] effects;
    public static Actor[] triggers;
    public static Actor[] doors;
    public static Actor[] platforms;
    public static Actor[] decorations;
    public static Actor[] spawners;
    public static Actor[] hazards;
    public static Actor[] markers;
    /**
     * Set to -1 whenever the menu hands control back to the game.
     */
    public static int cachedViewX;
    public static int cachedViewY;

    // Tiled panel with border, corners and a title above it
    private static void drawPanel(int x, int y, int width, int height, int titleId) {
        // The panel is tiled in 11-pixel cells with truncating division. For 121x72 this gives 11
        // columns and 6 rows, and the next line adds a 7th row so the 72-pixel height is fully
        // covered.
        int columns = width / 11;
        int rows = height / 11;
        ++rows;
        // The fill clip stops the extra row from painting below the panel.
        backBuffer.setClip(x, y, width, height);
        int column = 0;
        while(column < columns) {
            int row;
            for(row = 0; row < rows; ++row) {
                uiSprite.draw(backBuffer, 17, x + column * 11, y + row * 11, 0, 0, 0);
            }
            ++column;
        }
        // The edge clip limits horizontal spill to the panel width but spans the full screen
        // height, so the bottom edge at y + height still shows.
        backBuffer.setClip(x, 0, width, 116);
        column = 0;
        while(column < columns) {
            uiSprite.draw(backBuffer, 15, x + column * 11, y, 0, 0, 0);
            // The bottom edge reuses the top-edge frame 15, with 2 as the fifth argument.
            uiSprite.draw(backBuffer, 15, x + column * 11, y + height, 2, 0, 0);
            ++column;
        }
        // The side clip limits vertical spill to the panel height; the right side reuses frame 16
        // with 1 as the fifth argument.
        backBuffer.setClip(0, y, 128, height);
        int row = 0;
        while(row < rows) {
            uiSprite.draw(backBuffer, 16, x, y + row * 11, 0, 0, 0);
            uiSprite.draw(backBuffer, 16, x + width, y + row * 11, 1, 0, 0);
            ++row;
        }
        // The corners are painted last so they cover the ends of the edge tiles, and the clip is
        // restored to the full screen first.
        backBuffer.setClip(0, 0, 128, 116);
        uiSprite.draw(backBuffer, 11, x, y, 0, 0, 0);
        uiSprite.draw(backBuffer, 12, x + width, y, 0, 0, 0);
        uiSprite.draw(backBuffer, 13, x, y + height, 0, 0, 0);
        uiSprite.draw(backBuffer, 14, x + width, y + height, 0, 0, 0);
        bodyFont.palette = 0;
        // The title is drawn 8 pixels above the panel's top edge, offset 29 pixels in from its
        // left.
        bodyFont.drawString(backBuffer, getString(2, titleId), x + 29, y - 10 + 2, 17);
    }

    /**
     * Paints the shared menu backdrop into the back buffer: a middle band, header and footer bands
     * with separator lines, the 121x72 panel at (3, 27), the wrapped header string and the soft
     * keys. Every state branch passes the same panel geometry.
     */
    private static void drawMenuScreen(int headerId, int panelTitleId, int leftKey, int rightKey) {
        backBuffer.setClip(0, 0, 128, 116);
        backBuffer.setColor(5424);
        backBuffer.fillRect(0, 16, 128, 86);
        backBuffer.setColor(8259);
        backBuffer.fillRect(0, 0, 128, 16);
        backBuffer.fillRect(0, 102, 128, 14);
        backBuffer.setColor(12131);
        backBuffer.drawLine(0, 15, 128, 15);
        backBuffer.drawLine(0, 103, 128, 103);
        backBuffer.setColor(328965);
        backBuffer.drawLine(0, 17, 128, 17);
        backBuffer.drawLine(0, 101, 128, 101);
        if(state == 7) {
            drawPanel(3, 27, 121, 72, panelTitleId);
        }
        else if(state != 12 && state != 33) {
            if(state != 30 && state != 31 && state != 32 && state != 19) {
                if(state != 29 && state != 15) {
                    drawPanel(3, 27, 121, 72, panelTitleId);
                }
                else {
                    drawPanel(3, 27, 121, 72, panelTitleId);
                }
            }
            else {
                drawPanel(3, 27, 121, 72, panelTitleId);
            }
        }
        else {
            drawPanel(3, 27, 121, 72, panelTitleId);
        }
        titleFont.palette = 2;
        titleFont.drawText(backBuffer, getString(2, headerId), 64, 8, 128, 3);
        ResourceLoader.drawSoftKeys(backBuffer, leftKey, rightKey);
    }

    /**
     * Draws ten 5x5 squares spaced 8 pixels apart from x=25; only the one at selectionIndex gets
     * the first colour, so an index outside 0 to 9 leaves none highlighted.
     */
    private static void drawPageDots() {
        selectionIndex = pageIndex;
        selectionCount = levelCount;
        backBuffer.setClip(0, 0, 128, 116);
        int dot;
        for(dot = 0; dot < 10; ++dot) {
            if(dot == selectionIndex) {
                backBuffer.setColor(16777215);
            }
            else {
                backBuffer.setColor(5942750);
            }

            backBuffer.fillRect(25 + dot * 8, 33, 5, 5);
        }
    }

    /**
     * Copies the prepared back buffer to the screen and overlays an animated marker before drawing
     * the selection text straight onto the screen.
     */
    private static void drawSelectionScreen() {
        screen.setClip(0, 0, 128, 116);
        screen.drawImage(background, 0, 0, 20);
        // The base frame alternates between 4 and 7 every two frames. For example, frameCounter 6
        // gives 6 % 4 = 2, so base 7; on the last item this becomes frame 9.
        int frame = tick % 4 < 2 ? 4 : 7;
        // State 33 shows no marker; otherwise first, middle and last items use offsets 0, 2 and 1.
        if(state != 33) {
            if(selectionIndex == 0) {
                uiSprite.draw(screen, frame, 64, 46, 0, 0, 0);
            }
            else if(selectionIndex == selectionCount - 1) {
                uiSprite.draw(screen, frame + 2, 64, 46, 0, 0, 0);
            }
            else {
                uiSprite.draw(screen, frame + 1, 64, 46, 0, 0, 0);
            }
        }

        ResourceLoader.drawSelectionInfo(screen);
    }

    /**
     * Description string 13 + selectionIndex and title string 3 + selectionIndex come from table
     * 2. The label rows appear only while selectionIndex is below selectionCount.
     */
    private static void drawSelectionInfo(Graphics graphics) {
        graphics.setClip(0, 0, 128, 116);
        bodyFont.lineGap = 0;
        bodyFont.palette = 0;
        bodyFont.drawText(graphics, getString(2, 13 + selectionIndex), 64, 62, 128, 3);
        // The style is cleared after the description so the labels below are drawn without it.
        bodyFont.clearStyle();
        if(selectionIndex < selectionCount) {
            titleFont.palette = 3;
            titleFont.drawString(graphics, getString(2, selectionIndex + 3), 64, 47, 3);
            bodyFont.drawString(graphics, ResourceLoader.getTileName(17), 64, 77, 17);
            if(selectionFlag == 1) {
                // The second label appears only when selectionFlag is exactly 1.
                bodyFont.drawString(graphics, ResourceLoader.getTileName(15), 64, 87, 17);
            }
        }
        else {
            // An index at or beyond selectionCount shows string 2 in colour 4 and the title in
            // colour 2.
            bodyFont.palette = 4;
            bodyFont.drawString(graphics, getString(2, 2), 64, 83, 17);
            titleFont.palette = 2;
            titleFont.drawString(graphics, getString(2, selectionIndex + 3), 64, 47, 3);
        }

        graphics.setColor(6000848);
        graphics.drawLine(17, 42, 110, 42);
        graphics.drawLine(17, 52, 110, 52);
    }

    /**
     * Does nothing while loadingStrings is null.
     */
    private static void drawLoadingText(int step) {
        if(ResourceLoader.loadingStrings != null) {
            bodyFont.drawString(ResourceLoader.screen, ResourceLoader.loadingStrings[4], 64, 112, 33);
            // step % 4 cycles the four suffix strings. They start just right of centre, offset by
            // half of Sprite.charWidth rounded up; for example, charWidth 7 gives x = 64 + 3 + 1 =
            // 68.
            bodyFont.drawString(ResourceLoader.screen, ResourceLoader.loadingStrings[step % 4], 64 + (Sprite.textWidth >> 1) + Sprite.textWidth % 2, 112, 36);
        }
    }

    private static void updateHelp() {
        ++tick;
        // Leaving help pops the state, and redrawState -1 makes the restored screen repaint.
        if((keyHeld & 0x8000) != 0) {
            popState();
            redrawFlags = -1;
            return;
        }

        if((keyHeld & 0x10000) != 0) {
            // Paging wraps over lastHelpPage + 1 pages; with lastHelpPage 3, page 3 goes to 4 % 4
            // = 0. Masks 0x10000 and 0x2040 both step forward.
            helpPage = (helpPage + 1) % (lastHelpPage + 1);
            tick = 1;
        }
        else if((keyHeld & 0x2040) != 0) {
            helpPage = (helpPage + 1) % (lastHelpPage + 1);
            tick = 1;
        }
        else if((keyHeld & 0x1010) != 0) {
            // Adding lastHelpPage steps back by one modulo the page count, so page 0 goes to 3 % 4
            // = 3 without going negative.
            helpPage = (helpPage + lastHelpPage) % (lastHelpPage + 1);
            // Setting frameCounter to 1 makes the block below redraw the new page this frame.
            tick = 1;
        }

        // The page is composed into the back buffer only on frame 1; later frames just copy it.
        if(tick == 1) {
            ResourceLoader.backBuffer.setClip(0, 0, 128, 116);
            // setColor keeps only the low 24 bits, so 0xFF000000 paints black.
            ResourceLoader.backBuffer.setColor(-16777216);
            ResourceLoader.backBuffer.fillRect(0, 0, 128, 116);
            bodyFont.palette = 3;
            // Help page text is string helpPage + 111 from table 2.
            bodyFont.drawText(ResourceLoader.backBuffer, getString(2, ResourceLoader.helpPage + 111), 64, 58, 128, 3);
            ResourceLoader.backBuffer.setColor(-16777216);
            // The page-number box is blanked before the "n / m" counter is drawn.
            ResourceLoader.backBuffer.fillRect(44, 106, 41, 10);
            bodyFont.palette = 3;
            bodyFont.drawString(ResourceLoader.backBuffer, "" + (helpPage + 1) + " / " + (lastHelpPage + 1), 64, 114, 33);
            ResourceLoader.drawSoftKeys(ResourceLoader.backBuffer, 42, 49);
            bodyFont.palette = 3;
            // The corner glyph differs on the last page.
            if(helpPage == lastHelpPage) {
                bodyFont.drawString(ResourceLoader.backBuffer, "b", 126, 115, 40);
            }
            else {
                bodyFont.drawString(ResourceLoader.backBuffer, "a", 126, 115, 40);
            }
        }

        ResourceLoader.screen.drawImage(ResourceLoader.background, 0, 0, 20);
    }

    // Lays out the credit lines: '*' lines add a large gap, '-' lines a small one
    private static void initCredits() {
        // The credits are 78 lines, taken from table 2 ids 115 to 192.
        ResourceLoader.creditOffsets = new int[78];
        int offset = 0;
        int line;
        for(line = 0; line < 78; ++line) {
            ResourceLoader.creditOffsets[line] = -1;
            String text = getString(2, line + 115);
            // An empty line adds 12 pixels, '*' adds 48 and '-' adds 4, and all three keep offset
            // -1. For example, lines "A", "", "*", "B" place A at 0 and B at 12 + 12 + 48 = 72.
            if(text.length() == 0) {
                offset += 12;
            }
            else if(text.charAt(0) == '*') {
                offset += 48;
            }
            else if(text.charAt(0) == '-') {
                offset += 4;
            }
            else {
                ResourceLoader.creditOffsets[line] = offset;
                offset += 12;
            }
        }

        // Adds 100 pixels of tail and clears the low 4 bits; for example, 900 becomes 1000 & ~15 =
        // 992.
        ResourceLoader.creditsHeight = (offset + 100) & ~0xf;
        ResourceLoader.creditsScroll = 0;
        // -1 makes the first update paint row 0.
        ResourceLoader.creditsRow = -1;
        ResourceLoader.creditsBufferRow = 0;
        ResourceLoader.creditsSpeed = 512;
        ResourceLoader.tick = 0;
        ResourceLoader.redrawFlags = -1;
        ResourceLoader.state = 10;
        // The clear covers 143x110, wider than the 128-pixel screen.
        ResourceLoader.backBuffer.setClip(0, 0, 143, 110);
        ResourceLoader.backBuffer.setColor(-16777216);
        ResourceLoader.backBuffer.fillRect(0, 0, 143, 110);
    }

    // Scrolls the credits using the back buffer as a ring of 13 rows of 8 pixels
    private static void updateCredits() {
        ++tick;
        // Exiting drops the offsets, pops the state and blanks the back buffer, so the next screen
        // does not see leftover credit rows.
        if((keyHeld & 0x8000) != 0) {
            ResourceLoader.creditOffsets = null;
            ResourceLoader.popState();
            ResourceLoader.backBuffer.setClip(0, 0, 128, 116);
            ResourceLoader.backBuffer.setColor(0);
            ResourceLoader.backBuffer.fillRect(0, 0, 128, 116);
            return;
        }

        // The frame, gradients and soft keys are painted once; later frames repaint only the
        // 96-pixel window from y=10 to 105.
        if(ResourceLoader.redrawFlags != 0) {
            ResourceLoader.redrawFlags = 0;
            ResourceLoader.screen.setClip(0, 0, 128, 116);
            ResourceLoader.screen.setColor(-16777216);
            ResourceLoader.screen.fillRect(0, 0, 128, 116);
            ResourceLoader.drawGradient(ResourceLoader.screen, 9);
            ResourceLoader.drawGradient(ResourceLoader.screen, 106);
            ResourceLoader.drawSoftKeys(ResourceLoader.screen, 42, 49);
        }

        int targetSpeed;
        // Holding a key in 0x900 eases toward 2048, which is 8 pixels per frame; a key in 0x404
        // eases toward 0, which pauses. Otherwise the speed is held.
        if((ResourceLoader.heldKeys & 0x900) != 0) {
            targetSpeed = 2048;
        }
        else if((ResourceLoader.heldKeys & 0x404) != 0) {
            targetSpeed = 0;
        }
        else {
            targetSpeed = ResourceLoader.creditsSpeed;
        }

        // Each frame closes a quarter of the gap, and integer division makes the rise settle below
        // the target. From 512, speed goes 896, 1184 and so on, then stops at 2045, which still
        // gives 7 pixels.
        ResourceLoader.creditsSpeed = ((ResourceLoader.creditsSpeed * 3) + targetSpeed) / 4;
        // Only whole pixels are applied and the fraction is dropped, so any speed below 256 does
        // not move the text.
        ResourceLoader.creditsScroll += ResourceLoader.creditsSpeed >> 8;
        if(ResourceLoader.creditsScroll >= ResourceLoader.creditsHeight) {
            ResourceLoader.creditsRow = -1;
            ResourceLoader.creditsScroll = 0;
        }

        int row = ResourceLoader.creditsScroll / 8;
        int rowOffset = ResourceLoader.creditsScroll % 8;
        if(row != ResourceLoader.creditsRow) {
            ResourceLoader.creditsRow = row;
            ResourceLoader.creditsBufferRow++;
            if(ResourceLoader.creditsBufferRow == 13) {
                ResourceLoader.creditsBufferRow = 0;
            }

            // The new row goes into the slot just before creditsBufferRow. Slot -1 wraps to y =
            // 96, since 13 slots of 8 pixels make 104.
            int bufferY = (ResourceLoader.creditsBufferRow - 1) * 8;
            if(bufferY < 0) {
                bufferY += 104;
            }

            ResourceLoader.backBuffer.setClip(0, bufferY, 128, 8);
            ResourceLoader.backBuffer.setColor(-16777216);
            ResourceLoader.backBuffer.fillRect(0, bufferY, 128, 8);
            // row now holds the content y of the row's top. Lines whose 12-pixel band overlaps row
            // to row + 8 are drawn, clipped to the slot. The break relies on offsets only
            // increasing, and spacer lines are skipped by their -1 offset.
            row *= 8;
            int line = 0;
            while(line < 78) {
                int lineY = ResourceLoader.creditOffsets[line];
                if((lineY >= 0) && (lineY + 12 >= row)) {
                    if(lineY > row + 8) {
                        break;
                    }

                    String text = ResourceLoader.getString(2, line + 115);
                    if(line == 1) {
                        text = text + ResourceLoader.MIDLET_VERSION_STRING;
                    }

                    ResourceLoader.bodyFont.palette = 3;
                    ResourceLoader.bodyFont.drawString(ResourceLoader.backBuffer, text, 64, bufferY + lineY - row, 17);
                }

                ++line;
            }
        }

        // The ring is shown in two copies. The first runs from slot bufferTop + rowOffset to the
        // buffer's bottom; the second starts at buffer y=0 and fills the rest of the 96 rows. For
        // example, slot 10 with rowOffset 3 gives firstPart 21: buffer rows 83 to 103 go to screen
        // rows 10 to 30, then buffer rows 0 to 74 go to rows 31 to 105. The newest row ends up at
        // the bottom, so text enters from below.
        int bufferTop = ResourceLoader.creditsBufferRow * 8;
        int remaining = 104 - bufferTop;
        int firstPart = remaining - rowOffset;
        if(firstPart > 0) {
            if(firstPart > 96) {
                firstPart = 96;
            }

            ResourceLoader.screen.setClip(0, 10, 128, firstPart);
            ResourceLoader.screen.drawImage(ResourceLoader.background, 0, 10 - rowOffset - bufferTop, 20);
        }

        if(firstPart < 96) {
            ResourceLoader.screen.setClip(0, 10 + firstPart, 128, 96 - firstPart);
            ResourceLoader.screen.drawImage(ResourceLoader.background, 0, 10 + firstPart, 20);
        }

        ResourceLoader.screen.setClip(0, 0, 128, 116);
    }

    /**
     * A full release drops every sprite, the player, the world object and the shared tables. A
     * partial release keeps sprites[0], entries from 21 up, and the player and world data, so only
     * level-specific data is dropped.
     */
    private static void releaseResources(boolean full) {
        ResourceLoader.levelSprite = null;
        ResourceLoader.effectSprite = null;
        ResourceLoader.uiSprite = null;
        ResourceLoader.titleFont.setFrame(-1, 0, -1);
        ResourceLoader.bodyFont.setFrame(-1, 0, -1);
        // Font styles are reset before clearFonts so later text does not inherit them.
        ResourceLoader.closeLibrary();
        if(full) {
            ResourceLoader.sprites = null;
            ResourceLoader.syncSoundPlayer();
        }
        else {
            int index;
            for(index = 1; index < 21; ++index) {
                ResourceLoader.sprites[index] = null;
            }
        }

        // Collection runs once after the sprites are dropped and again after the object arrays and
        // level tables are cleared.
        System.gc();
        ResourceLoader.resetLevelState();
        ResourceLoader.resetCheckpoint();
        ResourceLoader.actors = null;
        ResourceLoader.projectiles = null;
        ResourceLoader.pickups = null;
        ResourceLoader.platforms = null;
        ResourceLoader.triggers = null;
        ResourceLoader.markers = null;
        ResourceLoader.effects = null;
        ResourceLoader.doors = null;
        ResourceLoader.decorations = null;
        ResourceLoader.spawners = null;
        ResourceLoader.hazards = null;
        Actor.firstEnemy = null;
        Actor.nearby = null;
        ResourceLoader.levelObject = null;
        if(full) {
            ResourceLoader.spriteObj2 = null;
            Actor.player = null;
            Actor.camera = null;
            ResourceLoader.worldObject = null;
        }

        System.gc();
    }

    private static void updateInGame() {
        try {
            // The cheat works only during play (levelStatus 0). It restores energy to 100 and
            // marks dirty bits 0x120000; type 20510 also has stats 21 and 22 set.
            if(ResourceLoader.cheatsEnabled && ResourceLoader.levelStatus == 0 && (ResourceLoader.keyHeld & 0x40000) != 0) {
                ResourceLoader.spriteObj2.cooldown = 100;
                ResourceLoader.dirtyFlags |= 0x120000;
                if(ResourceLoader.spriteObj2.kind == 20510) {
                    ResourceLoader.spriteObj2.params[21] = 10;
                    ResourceLoader.spriteObj2.params[22] = 5;
                }
            }

            // Opening the pause screen saves the current state on the stack and in previousState,
            // then loads state 17. The return skips this frame's game update.
            if((ResourceLoader.levelStatus == 0) && ((ResourceLoader.keyHeld & 0x10000) != 0)) {
                ResourceLoader.pushState();
                ResourceLoader.gameState = ResourceLoader.state;
                ResourceLoader.state = 17;
                ResourceLoader.loadLevel(3, 1);
                ResourceLoader.redrawFlags = -1;
                return;
            }

            ResourceLoader.preUpdateGame();
            // preUpdateGame can change state; if it is no longer 16, objects are neither updated
            // nor drawn this frame.
            if(ResourceLoader.state != 16) {
                return;
            }

            ResourceLoader.centerCamera();
            ResourceLoader.renderWorld();
            if((ResourceLoader.taskActive) && !ResourceLoader.sliding) {
                ResourceLoader.paintTaskFrame();
            }
            else {
                ResourceLoader.renderGameView();
            }

            ResourceLoader.renderOverlay();
            // The blank runs after the overlay, and dirtyFlags -1 marks every part for the next
            // frame.
            if(ResourceLoader.clearScreenPending) {
                ResourceLoader.clearScreenPending = false;
                ResourceLoader.screen.setColor(0);
                ResourceLoader.screen.fillRect(0, 0, 128, 116);
                ResourceLoader.dirtyFlags = -1;
            }

            // The levelStatus 0 guard means the completion sound starts only once, on the frame
            // the finished player is first seen in state 2.
            if((ResourceLoader.levelStatus == 0) && (ResourceLoader.spriteObj2.state == 2) && (ResourceLoader.spriteObj2.isAnimationDone())) {
                ResourceLoader.levelStatus = 1;
                ResourceLoader.syncSoundPlayer();
                ResourceLoader.playSound(8);
            }

            // While levelStatus is 1, every frame repaints the bottom band with message 110 over
            // the game view and waits for a key.
            if(ResourceLoader.levelStatus != 1) {
                return;
            }

            ResourceLoader.screen.setClip(0, 0, 128, 116);
            ResourceLoader.screen.setColor(0);
            ResourceLoader.screen.fillRect(0, 74, 128, 46);
            ResourceLoader.screen.setColor(7829367);
            ResourceLoader.screen.drawLine(0, 75, 128, 75);
            ResourceLoader.screen.setColor(16777215);
            ResourceLoader.screen.drawLine(0, 76, 128, 76);
            ResourceLoader.titleFont.palette = 2;
            ResourceLoader.titleFont.drawText(ResourceLoader.screen, ResourceLoader.getString(2, 110), 64, 96, 128, 3);
            ResourceLoader.drawSoftKeys(ResourceLoader.screen, 0, 48);
            if((ResourceLoader.keyHeld & 0x8000) != 0) {
                ResourceLoader.handleCommand(32);
                return;
            }

            // Advancing to the next level rebuilds the object lists in place rather than reloading
            // through loadLevel.
            if((ResourceLoader.keyHeld & 0x10000) != 0) {
                ResourceLoader.levelNumber++;
                ResourceLoader.levelProgress = 0;
                ResourceLoader.clearObjectLists();
                ResourceLoader.incEntList();
                ResourceLoader.resetByMask(4);
                ResourceLoader.dirtyFlags = -1;
            }
        }
        catch(Exception exception) {
            System.out.println("InGame()");
            exception.printStackTrace();
        }
    }

    private static void updateMenu() {
        ++tick;
        // The backdrop is rebuilt only on the first frame after leaving gameplay; in other cases
        // the existing back-buffer content is reused.
        if(tick == 1 && ResourceLoader.gameState == 16) {
            System.gc();
            ResourceLoader.backBuffer.setClip(0, 0, 128, 116);
            ResourceLoader.backBuffer.setColor(0);
            ResourceLoader.backBuffer.fillRect(0, 0, 128, 116);
            ResourceLoader.backBuffer.setColor(8259);
            ResourceLoader.backBuffer.fillRect(0, 0, 128, 19);
            ResourceLoader.backBuffer.fillRect(0, 92, 128, 24);
            ResourceLoader.backBuffer.setColor(12131);
            ResourceLoader.backBuffer.drawLine(0, 14, 128, 14);
            ResourceLoader.backBuffer.drawLine(0, 16, 128, 16);
            ResourceLoader.backBuffer.drawLine(0, 18, 128, 18);
            ResourceLoader.backBuffer.drawLine(0, 97, 128, 97);
            ResourceLoader.backBuffer.drawLine(0, 95, 128, 95);
            ResourceLoader.backBuffer.drawLine(0, 93, 128, 93);
            ResourceLoader.backBuffer.setColor(6000848);
            ResourceLoader.backBuffer.drawLine(0, 17, 128, 17);
            ResourceLoader.backBuffer.drawLine(0, 94, 128, 94);
            ResourceLoader.backBuffer.setColor(0);
            ResourceLoader.backBuffer.drawLine(0, 19, 128, 19);
            ResourceLoader.backBuffer.drawLine(0, 92, 128, 92);
            // Draw the items with no selection into the back buffer
            int savedIndex = ResourceLoader.menuIndex;
            ResourceLoader.menuIndex = -1;
            ResourceLoader.drawLevelSprites(ResourceLoader.backBuffer, 55);
            ResourceLoader.menuIndex = savedIndex;
            ResourceLoader.redrawFlags = 0;
        }

        ResourceLoader.menuItems = ResourceLoader.cmdStack;
        ResourceLoader.menuIndex = ResourceLoader.cursorIndex;
        ResourceLoader.menuItemCount = ResourceLoader.selectCount;
        // From states 23, 24 and 25 the whole list is redrawn on a black screen every frame. Other
        // states copy the backdrop and repaint only the highlighted item.
        if(gameState != 23 && gameState != 25 && gameState != 24) {
            screen.setClip(0, 0, 128, 116);
            screen.drawImage(background, 0, 0, 0);
            ResourceLoader.drawSoftKeys(ResourceLoader.screen, menuItems[menuItems.length - 2], menuItems[menuItems.length - 1]);
            // Items are 8 pixels apart and centred on y=55, for example 5 items at index 2 give 55
            // - 20 + 16 = 51. The list shifts down 5 more pixels unless the first item's id is 49.
            int itemY = 55 - (menuItemCount * 8 / 2) + (menuIndex * 8);
            if((ResourceLoader.menuItems[0] & 0xFFFF) != 49) {
                itemY += 5;
            }

            ResourceLoader.blinkCounter = ResourceLoader.blinkCounter + 1;
            ResourceLoader.screen.setColor(0);
            // The 8-pixel strip ending at itemY is cleared so the alternating colours do not build
            // up over one another.
            ResourceLoader.screen.fillRect(0, itemY - 8, 128, 8);
            if((ResourceLoader.blinkCounter) % 4 < 2) {
                ResourceLoader.titleFont.palette = 3;
            }
            else {
                ResourceLoader.titleFont.palette = 0;
            }

            // Id 17 is shown with the text for 20, and the stored entry is put back to 17 right
            // after drawing.
            if(ResourceLoader.menuItems[ResourceLoader.menuIndex] == 17) {
                ResourceLoader.menuItems[ResourceLoader.menuIndex] = 20;
            }

            ResourceLoader.titleFont.drawString(ResourceLoader.screen, ResourceLoader.getTileName(ResourceLoader.menuItems[ResourceLoader.menuIndex] & 0xFFFF), 64, itemY, 33);
            if(ResourceLoader.menuItems[ResourceLoader.menuIndex] == 20) {
                ResourceLoader.menuItems[ResourceLoader.menuIndex] = 17;
            }
        }
        else {
            ResourceLoader.screen.setClip(0, 0, 128, 116);
            ResourceLoader.screen.setColor(0);
            ResourceLoader.screen.fillRect(0, 0, 128, 116);
            ResourceLoader.drawSoftKeys(ResourceLoader.screen, ResourceLoader.menuItems[ResourceLoader.menuItems.length - 2], ResourceLoader.menuItems[ResourceLoader.menuItems.length - 1]);
            ResourceLoader.drawLevelSprites(ResourceLoader.screen, 55);
        }

        ResourceLoader.handleInput();
        // If refreshDisplay switched to the game, the cached view, dirtyFlags and redrawState are
        // all set to -1 so the game view repaints in full.
        if(state != 16) {
            return;
        }

        ResourceLoader.cachedViewY = -1;
        ResourceLoader.cachedViewX = -1;
        ResourceLoader.dirtyFlags = -1;
        ResourceLoader.redrawFlags = -1;
    }

    // Reveals the current story page a few characters per frame
    private static void updateStory() {
        ++tick;
        ResourceLoader.screen.setClip(0, 0, 128, 116);
        // Both a new page and a redraw request repaint the soft keys, but only frame 1 moves to
        // the next page.
        if((tick == 1) || (ResourceLoader.redrawFlags != 0)) {
            if(ResourceLoader.tick == 1) {
                // wrapText leaves storyPage at -1, so the first pass shows page 0.
                ++ResourceLoader.storyPage;
                ResourceLoader.storyText = ResourceLoader.storyPages[ResourceLoader.storyPage];
                ResourceLoader.storyRevealed = 0;
                ResourceLoader.storyDuration = 0;
                // Three frames per word
                int position = ResourceLoader.storyRevealed;
                // Separators at the end of the text still cost 3 frames: "Go now." counts "Go",
                // "now" and the final ".", giving 9.
                while(position < ResourceLoader.storyText.length()) {
                    while((position < ResourceLoader.storyText.length()) && (ResourceLoader.storyText.charAt(position) == ' ' || ResourceLoader.storyText.charAt(position) == '.' || ResourceLoader.storyText.charAt(position) == ',')) {
                        ++position;
                    }

                    while((position < ResourceLoader.storyText.length()) && (ResourceLoader.storyText.charAt(position) != ' ') && (ResourceLoader.storyText.charAt(position) != '.') && (ResourceLoader.storyText.charAt(position) != ',')) {
                        ++position;
                    }

                    ResourceLoader.storyDuration += 3;
                }
            }

            ResourceLoader.drawSoftKeys(ResourceLoader.screen, 46, 47);
        }

        ResourceLoader.redrawFlags = 0;
        ResourceLoader.screen.drawImage(ResourceLoader.background, 0, 0, 20);
        ResourceLoader.drawStoryText();
        // The first press while text is still appearing reveals the whole page; a later press
        // skips the rest of the 30-frame hold.
        if((ResourceLoader.keyHeld & 0x4020) != 0) {
            if(ResourceLoader.tick < ResourceLoader.storyDuration) {
                ResourceLoader.tick = ResourceLoader.storyDuration;
                ResourceLoader.storyRevealed = ResourceLoader.storyText.length();
                return;
            }

            ResourceLoader.tick = ResourceLoader.storyDuration + 30 + 1;
        }
        else if((ResourceLoader.keyHeld & 0x8000) != 0) {
            ResourceLoader.tick = ResourceLoader.storyDuration + 30 + 1;
            // Jumping to the last page past its hold makes the check below see this same key, so
            // the story ends in this frame.
            ResourceLoader.storyPage = ResourceLoader.lastStoryPage;
        }
        else if((ResourceLoader.keyHeld & 0x10000) != 0) {
            // Aborting frees all resources, pops every stacked state, locks input and shows timed
            // message 109.
            ResourceLoader.storyText = null;
            ResourceLoader.endTask();
            ResourceLoader.releaseResources(true);
            while(ResourceLoader.stackTop >= 0) {
                ResourceLoader.popState();
            }

            ResourceLoader.setInputLock(2);
            ResourceLoader.startTimedMessage(ResourceLoader.getString(2, 109), 0L, ResourceLoader.state);
            ResourceLoader.redrawFlags = -1;
            return;
        }

        // After the 30-frame hold, a middle page resets frameCounter to 0 so the next frame's
        // increment to 1 loads the following page. The last page waits for a key in 0xc020.
        if(ResourceLoader.tick > ResourceLoader.storyDuration + 30) {
            if(ResourceLoader.storyPage >= ResourceLoader.lastStoryPage) {
                if((ResourceLoader.keyHeld & 0xc020) == 0) {
                    return;
                }

                ResourceLoader.storyText = null;
                ResourceLoader.resetByMask(4);
                return;
            }

            ResourceLoader.tick = 0;
            return;
        }

        // Each frame reveals either a whole run of separators or up to 4 characters of a word. For
        // "Hello world", storyRevealed goes 4, 5, 6, 10, 11.
        int position = ResourceLoader.storyRevealed;
        while((position < ResourceLoader.storyText.length()) && ((ResourceLoader.storyText.charAt(position) == ' ') || (ResourceLoader.storyText.charAt(position) == '.') || (ResourceLoader.storyText.charAt(position) == ','))) {
            ++position;
        }

        if(position == ResourceLoader.storyRevealed) {
            while((position < ResourceLoader.storyText.length()) && (position < ResourceLoader.storyRevealed + 4) && (ResourceLoader.storyText.charAt(position) != ' ') && (ResourceLoader.storyText.charAt(position) != '.') && (ResourceLoader.storyText.charAt(position) != ',')) {
                ++position;
            }
        }

        ResourceLoader.storyRevealed = position;
    }

    /**
     * Only state 29 limits drawing to the revealed range.
     */
    private static void drawStoryText() {
        ResourceLoader.screen.setClip(0, 0, 128, 116);
        ResourceLoader.bodyFont.palette = 0;
        if(ResourceLoader.state == 29) {
            Sprite.typeStart = 0;
            // The selection range confines the wrapped draw to the revealed characters and is
            // reset to -1 afterwards so other text draws in full.
            Sprite.typeEnd = ResourceLoader.storyRevealed;
            ResourceLoader.bodyFont.lineGap = 0;
            ResourceLoader.bodyFont.drawText(ResourceLoader.screen, ResourceLoader.storyText, 9, 56, 110, 20);
            Sprite.typeStart = -1;
            Sprite.typeEnd = -1;
            if((ResourceLoader.tick & 1) == 0) {
                // The underscore cursor blinks, shown on even frames only.
                ResourceLoader.bodyFont.drawString(ResourceLoader.screen, "_", Sprite.cursorX, Sprite.cursorY + 3, 20);
            }

            ResourceLoader.bodyFont.palette = 0;
            if(ResourceLoader.storyPage < ResourceLoader.lastStoryPage) {
                ResourceLoader.bodyFont.drawString(ResourceLoader.screen, getString(2, 194), 64, 115, 33);
                return;
            }

            // The last page shows footer 195 only once frameCounter reaches half the page's length
            // in characters.
            if(ResourceLoader.tick >= (ResourceLoader.storyText.length() >> 1)) {
                ResourceLoader.bodyFont.drawString(ResourceLoader.screen, getString(2, 195), 64, 115, 33);
                return;
            }

            return;
        }

        ResourceLoader.bodyFont.drawText(ResourceLoader.screen, ResourceLoader.storyText, 9, 56, 110, 20);
    }

    // Splits a text into pages; '#' forces a page break
    private static void wrapText(int table, int id, int maxWidth, int maxHeight) {
        String text = ResourceLoader.getString(table, id);
        int lineCount = 0;
        int pageCount = 1;
        // pageStarts[0] stays 0 from array creation, and later entries hold page break indexes;
        // the array holds 20 entries.
        int[] pageStarts = new int[20];
        int length = text.length();
        int wordStart = 0;
        int lineWidth = 0;
        // Lines per page is the height over one line's height; for example, maxHeight 60 with
        // leading 2 and a 10-pixel glyph gives 5.
        int linesPerPage = maxHeight / (ResourceLoader.bodyFont.lineGap + (ResourceLoader.bodyFont.metrics[0] & 255));
        int index;
        for(index = 0; index < length; ++index) {
            // A space, a hyphen or the final character ends a word. The word's width is read back
            // from Sprite.charWidth after measure runs over the wrapStart to wrapEnd range.
            if(text.charAt(index) == ' ' || text.charAt(index) == '-' || index == length - 1) {
                Sprite.measureStart = wordStart;
                if(index == length - 1) {
                    Sprite.measureEnd = index + 1;
                }
                else {
                    Sprite.measureEnd = index;
                }

                ResourceLoader.bodyFont.measureText(text.substring(pageStarts[pageCount]));
                lineWidth += Sprite.textWidth;
                // An overflowing word starts a new line with its own width, and reaching
                // linesPerPage lines starts a new page at that word.
                if(lineWidth > maxWidth) {
                    ++lineCount;
                    lineWidth = Sprite.textWidth;
                    if(lineCount >= linesPerPage) {
                        pageStarts[pageCount] = wordStart;
                        ++pageCount;
                        lineCount = 0;
                    }
                }

                wordStart = index;
            }

            if(text.charAt(index) == '\n') {
                Sprite.measureStart = wordStart;
                Sprite.measureEnd = index + 1;
                ResourceLoader.bodyFont.measureText(text.substring(pageStarts[pageCount]));
                // A newline first checks whether the last word overflowed, then counts the line
                // itself and resets the width.
                if(lineWidth + Sprite.textWidth > maxWidth && ++lineCount >= linesPerPage) {
                    pageStarts[pageCount] = wordStart;
                    ++pageCount;
                    lineCount = 0;
                }

                ++lineCount;
                if(lineCount >= linesPerPage) {
                    pageStarts[pageCount] = wordStart;
                    ++pageCount;
                    lineCount = 0;
                }

                wordStart = index;
                lineWidth = 0;
            }

            // A '#' starts a page right at that index, whatever the current line count.
            if(text.charAt(index) == '#') {
                pageStarts[pageCount] = index;
                ++pageCount;
                wordStart = index;
                lineWidth = 0;
                lineCount = 0;
            }
        }

        // length is added as the end of the last page, so pageCount - 1 pages are produced.
        pageStarts[pageCount++] = length;
        ResourceLoader.storyPages = new String[pageCount - 1];
        for(index = 1; index < pageCount; ++index) {
            int start = pageStarts[index - 1];
            int end = pageStarts[index];
            // Each page is trimmed of surrounding '#' and spaces before it is stored.
            while((text.charAt(start) == '#') || (text.charAt(start) == ' ')) {
                ++start;
            }

            while((text.charAt(end - 1) == '#') || (text.charAt(end - 1) == ' ')) {
                --end;
            }

            ResourceLoader.storyPages[index - 1] = text.substring(start, end);
        }

        Sprite.measureStart = -1;
        Sprite.measureEnd = -1;
        // storyPage -1 and frameCounter 0 make updateStory's first frame load page 0.
        ResourceLoader.lastStoryPage = ResourceLoader.storyPages.length - 1;
        ResourceLoader.storyPage = -1;
        ResourceLoader.tick = 0;
    }

    /**
     * The label is drawn at x=8 with anchor 20 and the value at x=120 with anchor 24, both on the
     * same row.
     */
    private static void drawLabelValue(Graphics graphics, int y, String label, int value) {
        ResourceLoader.bodyFont.drawString(graphics, label, 8, y, 20);
        ResourceLoader.bodyFont.drawString(graphics, "" + value, 120, y, 24);
    }

/*
 * Runs a sequence of full-screen game screens as per-frame static handlers that share all state
 * through the public static fields. The current screen is chosen by screenState2, and tick counts
 * frames within it. Each handler pre-increments tick, so tick == 1 is always its first frame. It
 * does one-time setup and composition into backBuffer on that frame, and copies backgroundImage to
 * screen on every frame. A handler leaves by storing a new screenState2 and resetting tick to 0,
 * or by calling popState to unwind stateStack. Loading work is spread over several frames so that
 * no single frame does all of it.
 */
  public static String gameCode = "MI3";
  public static int stateParam;
  public static int stateValue;
  public static Sprite[] fontL0;
  public static int fadeInState;
  public static int fadeOutState;
  public static int transitionStartTime;
  /**
   * Shared by two screens with different meanings: the wrap period of the scrolling story text in
   * updateStage, and the pixel scroll position of the list in drawHighScores.
   */
  public static int scrollOffset;
  public static int loadPhase;
  public static int totalLevels;
  public static int modeIndex;
  public static int savedLevel;
  public static int savedStage;
  public static int itemsCollected;
  public static int itemsTotal;
  public static int levelItems;
  public static int targetsTotal;
  public static int targetsHit;
  public static int roundValue;
  public static int penaltyCount;
  /**
   * Entries 0-9 hold one value per level, and entry 10 is rebuilt as the sum of unlocked rows on
   * every high-score frame, so the array needs at least 11 slots.
   */
  public static int[] bestTimes;
  public static int finalScore;
  public static int rating;
  /**
   * Indexed by (currentLevel + 9) % 10, so level 1 reads entry 0 and level 0 wraps to entry 9.
   */
  public static int extraValue;
  private static long totalDur;
  /**
   * -1 means the start time has not been stamped yet, and updateTransition fills it in on its
   * first frame.
   */
  private static long idleReturnTime;
  public static Sprite fontM;
  public static Sprite boardSprite;
  public static Sprite fontM3;
  public static Sprite fontM2;
  public static int menuSelection;
  public static int menuAnimTimer;
  public static Sprite gridSprite;
  public static int spawnParam;

  /**
   * Builds the end-of-level table once in backBuffer on the first frame. On later frames it only
   * blits the background and blinks the rating text over it.
   */
  private static void drawResults() {
    ++tick;
    // Turns the level number into its zero-based slot, e.g. level 3 gives (3 + 9) % 10 = 2.
    int currentLevelV = (levelIndex + 10 - 1) % 10;
    int levelType = levelCharacter[currentLevelV];
    if (tick == 1) {
      if (redirectIfNoPlayer()) {
        return;
      }
      drawMenuScreen(61, -1, 49, 45);
      // Runs only on the first frame, so this level's items are added to the running total exactly
      // once before the percentages below use it.
      itemsTotal += levelItems;

      if (levelType == 1) {
        bodyFont.palette = 0;
        // The level bonus grows with the slot, e.g. slot 2 earns 1000 * 3 = 3000.
        drawLabelValue(backBuffer, 28, getString(2, 0x3e), 1000 * (1 + currentLevelV));
        // On type-1 levels the item share is worth up to 20000 points. With integer division, 30
        // of 40 items gives 75% and 15000.
        drawLabelValue(backBuffer, 35, new StringBuffer().append(getString(2, 0x46)).append(" ").append(itemsTotal > 0 ? 100 * itemsCollected / itemsTotal : 100).append("%").toString(),
                itemsTotal > 0 ? 20000 * itemsCollected / itemsTotal : 20000);
        drawLabelValue(backBuffer, 42, new StringBuffer().append(getString(2, 0x49)).append(" ").append(spriteObj2.params[21]).toString(),
                100 * spriteObj2.params[21]);
        drawLabelValue(backBuffer, 49, new StringBuffer().append(getString(2, 0x4a)).append(" ").append(spriteObj2.params[22]).toString(),
                1000 * spriteObj2.params[22]);
        // Each penalty subtracts 2000 points.
        drawLabelValue(backBuffer, 56, new StringBuffer().append(getString(2, 0x43)).append(" ").append(penaltyCount).toString(), -2000 * penaltyCount);
        bodyFont.drawString(backBuffer, getString(2, 0x1e + modeIndex), 8, 63, 20);
        bodyFont.drawString(backBuffer, getString(2, 0x21 + modeIndex), 120, 63, 24);
      } else {
        bodyFont.palette = 0;
        drawLabelValue(backBuffer, 28, getString(2, 0x3e), 1000 * (1 + currentLevelV));
        // On other level types items are worth at most 10000, and the other 20000 comes from the
        // target row below.
        drawLabelValue(backBuffer, 35, new StringBuffer().append(getString(2, 0x46)).append(" ").append(itemsTotal > 0 ? 100 * itemsCollected / itemsTotal : 100).append("%").toString(),
                itemsTotal > 0 ? 10000 * itemsCollected / itemsTotal : 10000);
        // With no targets the row is shown as a full 100% and 20000, so no division by zero
        // happens.
        if (targetsTotal > 0) {
          drawLabelValue(backBuffer, 42, new StringBuffer().append(getString(2, 0x47)).append(" ").append(100 * targetsHit / targetsTotal).append("%").toString(),
                  20000 * targetsHit / targetsTotal);
        } else {
          drawLabelValue(backBuffer, 42, new StringBuffer().append(getString(2, 0x47)).append(" 100%").toString(), 20000);
        }
        drawLabelValue(backBuffer, 49, new StringBuffer().append(getString(2, 0x48)).append(" ").append(bonusCount).toString(), bonusCount * 300);
        drawLabelValue(backBuffer, 56, new StringBuffer().append(getString(2, 0x43)).append(" ").append(penaltyCount).toString(), -2000 * penaltyCount);
        bodyFont.drawString(backBuffer, getString(2, 0x1e + modeIndex), 8, 63, 20);
        bodyFont.drawString(backBuffer, getString(2, 0x21 + modeIndex), 120, 63, 24);
      }
      // finalScore is printed as stored, because the rows above are not summed into it here.
      drawLabelValue(backBuffer, 73, getString(2, 0x44), finalScore);
      backBuffer.setColor(0x5b90d0);
      backBuffer.drawLine(8, 71, 120, 71);
      backBuffer.drawLine(8, 81, 120, 81);
      redrawFlags = -1;
    }
    // On the second frame the table is already in backBuffer, so the level objects and caches are
    // dropped and a collection is requested.
    if (tick == 2) {
      fontL0 = null;
      spriteObj2 = null;
      Actor.player = null;
      Actor.camera = null;
      settings = null;
      System.gc();
    }
    redrawFlags = 0;
    screen.drawImage(background, 0, 0, 20);
    // blinking prompt
    if (tick % 16 < 8) {
      titleFont.palette = 3;
      // With bonusA set, the rating name is shown under an extra line, otherwise it is centred on
      // its own at y 87.
      if (bonusA != 0) {
        titleFont.drawString(screen, getString(2, 0x45), 64, 83, 17);
        titleFont.drawString(screen, getString(2, 0x52 + rating), 64, 90, 17);
      } else {
        titleFont.drawString(screen, getString(2, 0x52 + rating), 64, 87, 17);
      }
    }
    // Any bit of mask 0x14020 held in inputKeys ends the screen.
    if ((keyHeld & 0x14020) != 0) {
      if (levelIndex == 0) {
        // unwind the whole state stack
        while (stackTop >= 0) {
          popState();
        }
        startTimedMessage(getString(2, 0x6c), -1L, 6);
      } else {
        // Any other level keeps its level and stage, pops one state and restarts the frame count
        // in state 33.
        savedLevel = levelIndex;
        savedStage = characterType;
        popState();
        state = 33;
        tick = 0;
      }
    }
  }

  /**
   * Drives the screens for states 30, 31 and 32. Each one draws a dialog and then scrolls text
   * upward inside a 110x24 clip window at y 72, until a key in mask 0x14020 is pressed.
   */
  private static void updateStage() {
    ++tick;
    if (state == 30) {
      if (redirectIfNoPlayer()) {
        return;
      }
      int num = -1;
      int offset = 0;
      int text = -1;

      // Maps the level to a frame and a text index, with levels 3 and 4 swapping frames. Any other
      // level leaves both at -1.
      switch (levelIndex) {
        case 1:
          num = 0;
          text = 0;
          break;
        case 2:
          num = 1;
          text = 1;
          break;
        case 3:
          num = 3;
          text = 2;
          break;
        case 4:
          num = 2;
          text = 3;
          break;
        default:
          break;
      }

      drawMenuScreen(87, 40 + text, 49, 45);
      uiSprite.draw(backBuffer, num, 64, 76, 0, 0, 0);
      bodyFont.palette = 0;
      if (tick == 1) {
        labels = null;
        labels = new String[1];
        labels[0] = getString(2, 50 + text);
      }

      backBuffer.setColor(0x5b90d0);
      backBuffer.drawLine(8, 69, 120, 69);
      backBuffer.setClip(8, 72, 110, 24);
      // For the first frame only the period is 100, so the text starts at y = 72 - (1 - 24) % 100
      // = 95, below the window.
      if (tick == 1) {
        scrollOffset = 100;
      }

      // Java's % keeps the sign, so the text climbs one pixel per frame. With a period of 35, tick
      // 2 draws at 72 + 22 = 94, tick 24 at 72, and tick 34 at 62.
      bodyFont.drawText(backBuffer, labels[0], 8, 72 - (tick - 24) % scrollOffset, 110, 20);
      if (tick == 1) {
        scrollOffset = Sprite.lineHeight + 27;
      }

      // When tick reaches a multiple of the period it restarts at 2, not 0, so the tick == 1 setup
      // is not repeated and the text scrolls in again from below.
      if (tick % scrollOffset == 0) {
        tick = 2;
      }

      backBuffer.setColor(0x5b90d0);
      backBuffer.drawLine(8, 69, 120, 69);
      screen.setClip(0, 0, 128, 116);
      screen.drawImage(background, 0, 0, 20);
      // This screen reacts to inputPressed rather than inputKeys. Level 1 continues to screen 32
      // and every other level goes to 19.
      if ((heldKeys & 0x14020) != 0) {
        setInputLock(2);
        if (state == 30 && levelIndex == 1) {
          state = 32;
        } else {
          state = 19;
        }

        tick = 0;
        return;
      }
    } else if (state == 32) {
      if (redirectIfNoPlayer()) {
        return;
      }

      int unusedIndex = 0;
      int textId = -1;

      switch (levelIndex) {
        case 0:
          textId = 56;
          break;
        case 1:
          textId = 55;
          break;
        default:
          break;
      }

      drawMenuScreen(89, -1, 49, 45);
      if (tick == 1) {
        labels = null;
        labels = new String[1];
        labels[0] = getString(2, textId);
      }

      titleFont.palette = 3;
      titleFont.drawText(backBuffer, labels[0], 64, 47, 110, 3);
      bodyFont.palette = 0;
      backBuffer.setColor(0x5b90d0);
      backBuffer.drawLine(8, 69, 120, 69);
      backBuffer.setClip(8, 72, 110, 24);
      if (tick == 1) {
        scrollOffset = 100;
      }

      // The period is set again on every frame, so the tick wrap below uses the text height from
      // the current frame.
      scrollOffset = Sprite.lineHeight + 27;
      if (tick % scrollOffset == 0) {
        tick = 2;
      }

      backBuffer.setColor(0x5b90d0);
      backBuffer.drawLine(8, 69, 120, 69);
      screen.setClip(0, 0, 128, 116);
      screen.drawImage(background, 0, 0, 20);
      if ((heldKeys & 0x14020) != 0) {
        setInputLock(2);
        state = 19;
        tick = 0;
        return;
      }
    } else if (state == 31) {
      int animId = -1;
      int textOffset = -1;
      if (tick == 1) {
        if (redirectIfNoPlayer()) {
          return;
        }

        // The player is placed at the origin, and settings is placed at a fixed position chosen
        // per level below.
        spriteObj2.posX = 0;
        spriteObj2.posY = 0;
        spriteObj2.flags &= ~0x18001;
        settings.posY = 0;
        switch (levelIndex) {
          case 1:
            animId = 101;
            textOffset = 0;
            settings.posX = 5120;
            settings.posY = 23808;
            break;
          case 5:
            animId = 93;
            textOffset = 1;
            settings.posX = 22528;
            settings.posY = 23808;
            break;
          case 7:
            animId = 57;
            textOffset = 2;
            settings.posX = 28160;
            settings.posY = 23808;
            break;
          default:
            break;
        }

        spriteObj2.setAnimation(animId);
        drawMenuScreen(88, 44 + textOffset, 49, 45);
        drawHint(47 + textOffset);
        if (tick == 1) {
          labels = null;
          labels = new String[1];
          labels[0] = getString(2, 47 + textOffset);
        }

        bodyFont.palette = 0;
        backBuffer.setColor(0x5b90d0);
        backBuffer.drawLine(8, 69, 120, 69);
        backBuffer.setClip(8, 72, 110, 24);
        bodyFont.drawText(backBuffer, labels[0], 8, 72 - (tick - 24), 110, 20);
        scrollOffset = Sprite.lineHeight + 27;
        backBuffer.setColor(0x5b90d0);
        backBuffer.drawLine(8, 69, 120, 69);
      }

      // The text index is chosen again on every frame because locals do not persist, and the
      // scroll redraw below needs it.
      switch (levelIndex) {
        case 1:
          textOffset = 0;
          break;
        case 5:
          textOffset = 1;
          break;
        case 7:
          textOffset = 2;
          break;
        default:
          break;
      }

      // The positive check also keeps the % below from dividing by zero.
      if (scrollOffset > 0) {
        drawMenuScreen(88, 44 + textOffset, 49, 45);
        backBuffer.setColor(0x5b90d0);
        backBuffer.drawLine(8, 69, 120, 69);
        bodyFont.palette = 0;
        backBuffer.setClip(8, 72, 110, 24);
        bodyFont.drawText(backBuffer, labels[0], 8, 72 - (tick - 24) % scrollOffset, 110, 20);
        if (tick % scrollOffset == 0) {
          tick = 2;
        }
      }

      screen.setClip(0, 0, 128, 116);
      screen.drawImage(background, 0, 0, 20);
      screen.setClip(19, 15, 110, 54);
      // Once the player stops moving it snaps back to the origin.
      if (spriteObj2.fireDelay == 0 && spriteObj2.delay == 0) {
        spriteObj2.posX = 0;
        spriteObj2.posY = 0;
      }

      int levelType;
      // Levels of type 2 draw the player with mirror 0, and all other types with -1.
      if ((levelType = levelCharacter[(levelIndex + 10 - 1) % 10]) == 2) {
        spriteObj2.anim.animation = 0;
      } else {
        spriteObj2.anim.animation = -1;
      }

      // Drawing comes before update, so each frame shows the position from the previous update.
      spriteObj2.paint(screen);
      spriteObj2.update();
      if ((heldKeys & 0x14020) != 0) {
        setInputLock(2);
        // For level 1 the chain is 31, then 30, then 32, then 19. Other levels go straight to 19.
        if (state == 31 && levelIndex == 1) {
          state = 30;
        } else {
          state = 19;
        }

        tick = 0;
      }
    }
  }

  /**
   * Shows ten level rows of time and rating in a scrolling window under fixed headers, with a
   * total line below. Mask 0x8000 leaves the screen.
   */
  private static void drawHighScores() {
    ++tick;
    if ((keyHeld & 0x8000) != 0) {
      // Before popping back, backBuffer is cleared to black and a full redraw is forced.
      popState();
      redrawFlags = -1;
      backBuffer.setClip(0, 0, 128, 116);
      backBuffer.setColor(0);
      backBuffer.fillRect(0, 0, 128, 116);
      return;
    }

    if (tick == 1) {
      labels = null;
      // Slots 0-2 hold the headers, slot 3 the placeholder for locked rows, slot 4 the total
      // label, and slots 5-14 the rating name of each row.
      labels = new String[15];
      labels[0] = getString(2, 27);
      labels[1] = getString(2, 28);
      labels[2] = getString(2, 29);
      labels[3] = getString(2, 77);
      labels[4] = getString(2, 81);
      bestTimes = bestScores;

      for (int row = 0; row < 10; ++row) {
        labels[5 + row] = getString(2, 82 + bestRatings[row]);
      }
    }

    drawMenuScreen(59, -1, 42, 49);
    // The total is cleared and summed again on every frame while the rows are drawn.
    bestTimes[10] = 0;
    bodyFont.palette = 0;
    bodyFont.drawString(backBuffer, labels[0], 6, 29, 20);
    bodyFont.drawString(backBuffer, labels[1], 57, 29, 17);
    bodyFont.drawString(backBuffer, labels[2], 106, 29, 17);
    if (tick == 1) {
      scrollOffset = 0;
    }

    // Rows are visible only inside this 39-pixel band starting at y 43.
    backBuffer.setClip(0, 43, 128, 39);
    // each row is drawn a second time 11 rows further down so the scrolling list wraps around
    for (int row = 0; row < 10; ++row) {
      // Rows at or beyond totalLevels are drawn in colorMode 4 with the placeholder instead of a
      // time and rating.
      if (row < totalLevels) {
        bestTimes[10] += bestTimes[row];
        bodyFont.palette = 0;
        bodyFont.drawString(backBuffer, Integer.toString(1 + row), 6, 43 + 8 * row - scrollOffset, 20);
        bodyFont.drawString(backBuffer, new StringBuffer().append("").append(bestTimes[row]).toString(), 70, 43 + 8 * row - scrollOffset, 24);
        bodyFont.drawString(backBuffer, labels[5 + row], 120, 43 + 8 * row - scrollOffset, 24);
        bodyFont.drawString(backBuffer, Integer.toString(1 + row), 6, 43 + 8 * (row + 10 + 1) - scrollOffset, 20);
        bodyFont.drawString(backBuffer, new StringBuffer().append("").append(bestTimes[row]).toString(), 70, 43 + 8 * (row + 10 + 1) - scrollOffset,
                24);
        bodyFont.drawString(backBuffer, labels[5 + row], 120, 43 + 8 * (row + 10 + 1) - scrollOffset, 24);
      } else {
        bodyFont.palette = 4;
        bodyFont.drawString(backBuffer, Integer.toString(1 + row), 6, 43 + 8 * row - scrollOffset, 20);
        bodyFont.drawString(backBuffer, labels[3], 57, 43 + 8 * row - scrollOffset, 17);
        bodyFont.drawString(backBuffer, Integer.toString(1 + row), 6, 43 + 8 * (row + 10 + 1) - scrollOffset, 20);
        bodyFont.drawString(backBuffer, labels[3], 57, 43 + 8 * (row + 10 + 1) - scrollOffset, 17);
      }
    }

    // After the first four frames the list moves 3 pixels per frame.
    if ((tick & 1023) < 5) {
      // hold still for the first frames
      scrollOffset = scrollOffset;
    } else if ((tick & 1023) < 181) {
      scrollOffset += 3;
    }

    // The copies sit 11 rows, or 88 pixels, below the originals. When the offset wraps from 87
    // past 88, the copy is exactly where the original was, so the list scrolls without a jump.
    scrollOffset %= 88;
    int previousTick = tick;
    // When tick wraps it is set to 4, not 0, so the first-frame setup and the scroll reset are not
    // repeated.
    tick %= 93;
    if (previousTick != 0 && tick == 0) {
      tick = 4;
    }

    backBuffer.setClip(0, 0, 128, 116);
    // Takes the minimum rating over all ten slots, starting from 5. For ratings 3, 1 and 4 the
    // result is 1, and locked rows count too.
    bestRatings[10] = 5;
    for (int row = 0; row < 10; ++row) {
      if (bestRatings[row] < bestRatings[10]) {
        bestRatings[10] = bestRatings[row];
      }
    }

    bodyFont.palette = 0;
    bodyFont.drawString(backBuffer, labels[4], 6, 90, 20);
    bodyFont.drawString(backBuffer, new StringBuffer().append("").append(bestTimes[10]).toString(), 70, 90, 24);
    bodyFont.drawString(backBuffer, getString(2, 82 + bestRatings[10]), 120, 90, 24);
    backBuffer.setColor(0x5b90d0);
    backBuffer.drawLine(10, 37, 118, 37);
    backBuffer.drawLine(10, 86, 118, 86);
    screen.drawImage(background, 0, 0, 20);
  }

  /**
   * Returns true when uiSprite is not loaded. In that case it remembers the current state in
   * nextState, resets difficulty2 to 0 unless it is 5 or 6, and switches to state 37. Callers return
   * at once when it returns true.
   */
  private static boolean redirectIfNoPlayer() {
    if (uiSprite == null) {
      nextState = state;
      if (difficulty2 != 6 && difficulty2 != 5) {
        difficulty2 = 0;
      }

      state = 37;
      return true;
    } else {
      return false;
    }
  }

  /**
   * Places the wrapped text relative to the font height, with a rule 10 pixels above the text. A
   * text height of 8 puts the text at y 95 and the rule at y 85.
   */
  private static void drawHint(int text) {
    bodyFont.palette = 0;
    bodyFont.drawText(backBuffer, getString(2, text), 8, 109 - Sprite.lineHeight - 6, 110, 36);
    backBuffer.setColor(0x5b90d0);
    backBuffer.drawLine(8, 99 - Sprite.lineHeight - 6, 116, 99 - Sprite.lineHeight - 6);
  }

  private static void startTimedMessage(String label, long duration, int nextStateIndex) {
    pendingLabel = label;
    totalDur = duration;
    idleReturnTime = -1L;
    nextState = nextStateIndex;
    tick = 0;
    // a negative duration waits for a key press instead
    if (duration < 0L) {
      state = 21;
      redrawFlags = -1;
    } else {
      state = 20;
      redrawFlags = 1;
    }

  }

  /**
   * On its first frame it covers the screen with 45-degree hatch lines and stamps the start time.
   * It leaves for nextState once totalDur has passed, or once a key is held after at least one
   * second.
   */
  private static void updateTransition() {
    if ((redrawFlags & 2) != 0) {
      // -3 clears bit 2 only, so this bar is drawn once, while bit 1 redraws it on every frame.
      redrawFlags &= -3;
      drawLoadBar(true, tick);
    }

    if (idleReturnTime < 0L) {
      screen.setColor(11154227);

      // Lines start up to 116 pixels left of the screen so that each line running 116 right and
      // 116 down also covers the lower-left corner.
      for (int x = -116; x < 128; x += 2) {
        screen.drawLine(x, 0, x + 116, 116);
      }
    }

    if ((redrawFlags & 1) != 0) {
      drawLoadBar(true, tick);
    }

    long currentTimeMillis = System.currentTimeMillis();
    if (idleReturnTime < 0L) {
      idleReturnTime = currentTimeMillis;
    }

    // && binds before ||. With totalDur 3000, a key at 500 ms is ignored, a key at 1200 ms leaves,
    // and with no key the screen leaves at 3000 ms.
    if (keyHeld != 0 && currentTimeMillis - idleReturnTime >= 1000L || currentTimeMillis - idleReturnTime >= totalDur) {
      state = nextState;
      redrawFlags = -1;
    }

  }

  /**
   * Composes the dialog with pendingLabel and the soft keys once, then blits again only when
   * redrawFlags is set. It waits for mask 0x14020 before moving to nextState.
   */
  private static void drawMessage() {
    ++tick;
    if (tick == 1) {
      backBuffer.setClip(0, 0, 128, 116);
      drawMenuScreen(61, -1, 49, 45);
      titleFont.palette = 3;
      titleFont.drawText(backBuffer, pendingLabel, 64, 58, 110, 3);
      drawSoftKeys(backBuffer, 49, 45);
      screen.drawImage(background, 0, 0, 20);
    }

    if (redrawFlags != 0) {
      screen.drawImage(background, 0, 0, 20);
      redrawFlags = 0;
    }

    if ((keyHeld & 0x14020) != 0) {
      state = nextState;
      redrawFlags = -1;
      tick = 0;
    }

  }

  /**
   * Unless the top state is 8, the level is re-entered at the player position before the switch.
   * posX >> 8 turns 5120 into 20, and flag bit 0 is passed along. Object lists are then cleared
   * and a collection is requested.
   */
  public static void changeState(int newState) {
    if (levelIds[stackTop] != 8) {
      setCheckpoint(spriteObj2.posX >> 8, spriteObj2.posY >> 8, (spriteObj2.flags & 1) != 0, spawnParam);
      clearObjectLists();
      System.gc();
    }

    state = newState;
    tick = 0;
  }

  /**
   * Plays a frame-counted wipe: bars close in, a dot appears, then lines open. State 26 then shows
   * a title card that slides apart. The same frames load resources, and on tick 32 the state drops
   * by 3.
   */
  private static void drawWipe() {
    int band;
    int side;
    ++tick;

    if (redrawFlags == -1 || tick < 13 || state == 26) {
      // The world is rendered and its caches cleared only during the closing phase and only when
      // the top state is not 8.
      if (redrawFlags == -1 && tick < 4 && levelIds[stackTop] != 8) {
        renderWorld();
        renderGameView();
      }

      screen.setColor(4137);
      screen.setClip(0, 0, 128, 116);
      if (tick < 4) {
        // Tick 1 gives bars of 18 and 20 pixels. Tick 3 gives 56 and 62, which leaves a 4x4 gap in
        // the centre.
        band = 56 * tick / 3;
        side = 62 * tick / 3;
        screen.fillRect(0, 0, 128, band);
        screen.fillRect(0, 116 - band, 128, band);
        screen.fillRect(0, band, side, 116 - 2 * band);
        screen.fillRect(128 - side, band, side, 116 - 2 * band);
        redrawFlags = 0;
        requestTransition();
      } else if (tick < 7) {
        screen.fillRect(0, 0, 128, 116);
        screen.setColor(16777215);
        // The 4x4 dot shifts between x 63 and 65 as tick % 3 cycles.
        screen.fillRect(63 + tick % 3, 56, 4, 4);
        redrawFlags = 0;
      } else if (tick < 11) {
        // From tick 7 to 10 the middle line grows from 16 to 64 pixels each side, reaching full
        // width, while the outer lines grow from 8 to 32.
        band = (tick - 6) * 64 / 4;
        side = (tick - 6) * 32 / 4;
        screen.fillRect(0, 0, 128, 116);
        screen.setColor(16777215);
        screen.drawLine(64 - side, 57, 64 + side, 57);
        screen.drawLine(64 - band, 58, 64 + band, 58);
        screen.drawLine(64 - side, 59, 64 + side, 59);
        redrawFlags = 0;
      } else if (state == 26) {
        // The text is redrawn only on tick 11, tick 14 or a forced redraw. From tick 14 on, string
        // 96 replaces the two earlier strings.
        if (redrawFlags == -1 || tick == 11 || tick == 14) {
          screen.fillRect(0, 0, 128, 116);
          if (tick > 13) {
            titleFont.outlineStyle = 0;
            titleFont.palette = 3;
            titleFont.drawText(screen, getString(2, 96), 64, 29, 123, 17);
            titleFont.restoreStyle();
          } else {
            bodyFont.palette = 3;
            bodyFont.drawText(screen, getString(2, 95), 64, 32, 123, 17);
            bodyFont.drawText(screen, getString(2, 90), 64, 73, 128, 3);
          }
        }

        // The slide starts after tick 27 and reaches 5 at tick 32. There all four lines meet at y
        // 58: 23 + 35, 25 + 33, 99 - 41 and 97 - 39. The picture window moves from (47, 44) to
        // (13, 21).
        int slide = tick - 27;
        if (slide < 0) {
          slide = 0;
        }

        band = 23 + 35 * slide / 5;
        side = 25 + 33 * slide / 5;
        int bottomBand = 99 + -41 * slide / 5;
        int bottomBand2 = 97 + -39 * slide / 5;
        if (slide > 0) {
          screen.fillRect(0, 0, 128, 116);
        }

        screen.setColor(5428);
        screen.fillRect(0, 0, 128, band + 1);
        screen.fillRect(0, bottomBand - 1, 128, 116 - bottomBand + 1);
        screen.setColor(2249131);
        screen.drawLine(0, band, 128, band);
        screen.drawLine(0, side, 128, side);
        screen.drawLine(0, bottomBand, 128, bottomBand);
        screen.drawLine(0, bottomBand2, 128, bottomBand2);
        band = 47 + -34 * slide / 5;
        bottomBand = 44 + -23 * slide / 5;
        if (tick > 13) {
          screen.setClip(band, bottomBand, 34, 42);
          screen.drawImage(background, band - 15 + 2, bottomBand - 23 + 2, 20);
        }

        // -1 keeps this branch running on every frame until the state changes at tick 32.
        redrawFlags = -1;
      } else {
        screen.fillRect(0, 0, 128, 116);
        titleFont.palette = 3;
        titleFont.drawText(screen, getString(2, 90 + state - 26), 64, 58, 128, 3);
        redrawFlags = 0;
      }
    }

    // Loading that depends on the state starts on the first frame, before any drawing has been
    // blitted.
    if (tick == 1) {
      if (state == 26) {
        prepareMinigame();
      }
      if (state == 28) {
        loadIntroSprites();
      }
      if (state == 27) {
        loadRoundBonus();
        return;
      }
    } else {
      // resources are loaded one step per frame
      if (tick >= 13 && tick <= 17) {
        // Ticks 13 to 17 run steps 0 to 4, one per frame.
        runIntroStep(tick - 13);
        return;
      }
      // Restores the body font outline, and turns states 26, 27 and 28 into 23, 24 and 25.
      if (tick == 32) {
        bodyFont.outlineStyle = 1;
        state -= 3;
      }
    }
  }

  /**
   * Splits loading into five frames. Step 0 reads every library entry, steps 1 to 3 decode images
   * and finish the sprites, and step 4 starts the sound.
   */
  private static void runIntroStep(int step) {
    if (step == 0) {
      openLibrary("/m1", true);
      fontM = new Sprite();
      // fontM is used only to stamp frame 0 into backBuffer, at y 73 for state 28 and y 53
      // otherwise, and is then dropped.
      fontM.load(readLibraryEntry(0, false), 0);
      fontM.setClip(0, 0, -1, -1);
      backBuffer.setClip(0, 0, 128, 116);
      backBuffer.setColor(4137);
      backBuffer.fillRect(0, 0, 128, 116);
      if (state == 28) {
        fontM.draw(backBuffer, 0, 64, 73, 0, 0, 0);
      } else {
        fontM.draw(backBuffer, 0, 64, 53, 0, 0, 0);
      }

      releaseLibraryEntry(0);
      fontM = null;
      fontM2 = new Sprite();
      fontM2.load(readLibraryEntry(1, false), 0);
      releaseLibraryEntry(1);
      if (state == 28) {
        fontM3 = new Sprite();
        fontM3.load(readLibraryEntry(2, false), 0);
      }

      // The first library is closed before the next one opens. The name is /m2, /m3 or /m4 for
      // states 26, 27 and 28.
      closeLibrary();
      openLibrary("/m" + (2 + state - 26), true);
      outroSprite = new Sprite();
      if (state == 26) {
        // The board is drawn into place and its sprite dropped right away. Only image 1 of fontS
        // is decoded here.
        boardSprite = new Sprite();
        boardSprite.load(readLibraryEntry(1, false), 0);
        boardSprite.setClip(0, 0, -1, -1);
        releaseLibraryEntry(1);
        drawMinigameBoard();
        boardSprite = null;
        outroSprite.load(readLibraryEntry(0, false), 0);
        outroSprite.setClip(1, 0, -1, -1);
      }

      if (state == 28) {
        outroSprite.load(readLibraryEntry(0, false), 0);
        outroSprite.setClip(0, 0, -1, -1);
        releaseLibraryEntry(0);
        loadOutroSprites();
      }

      // All five grid images are decoded and finished at once because drawMinigameGrid uses them
      // in the same step.
      if (state == 27) {
        gridSprite = new Sprite();
        gridSprite.load(readLibraryEntry(1, false), 0);
        gridSprite.setClip(0, 0, -1, -1);
        gridSprite.setClip(1, 0, -1, -1);
        gridSprite.setClip(2, 0, -1, -1);
        gridSprite.setClip(3, 0, -1, -1);
        gridSprite.setClip(4, 0, -1, -1);
        gridSprite.release();
        outroSprite.load(readLibraryEntry(0, false), 0);
        releaseLibraryEntry(0);
        outroSprite.setClip(0, 0, -1, -1);
        drawMinigameGrid();
      }

      closeLibrary();
    }

    // Decoding fontM2 waits until this frame so that the work is spread out.
    if (step == 1) {
      fontM2.setClip(0, 0, -1, -1);
      fontM2.setClip(1, 0, -1, -1);
      fontM2.release();
      System.gc();
    }

    if (step == 2) {
      if (state == 28) {
        fontM3.setClip(0, 0, -1, -1);
        fontM3.setClip(1, 0, -1, -1);
        fontM3.setClip(2, 0, -1, -1);
        fontM3.setClip(3, 0, -1, -1);
        fontM3.release();
        System.gc();
      }
    }

    if (step == 3) {
      outroSprite.setClip(0, 0, -1, -1);
      // State 26 draws its tiles and skips finishLoading for fontS, while the other states finish
      // fontS here.
      if (state == 26) {
        drawMinigameTiles();
      } else {
        outroSprite.release();
      }

      System.gc();
    }

    if (step == 4) {
      playSoundEffect(false, true, false);
    }
  }

/*
 * Runs two timed puzzle minigames on a 128x116 area and hands control back to the scene or the map
 * when one ends. prepareMinigame sets up a four-row rotation puzzle, and updateMinigame advances
 * it one tick at a time. updateRotatePuzzle drives a 4x4 grid of rotatable pipe tiles, and
 * drawPipeConnection traces the connected path through that grid recursively, from an inlet to an
 * outlet. All state is held in shared static fields. Static layers are painted into backBuffer
 * only when they change, while each update copies background to screen and then draws the animated
 * overlays. Both updates arm endTimer, with endResult 1 on timeout or -1 on completion, and
 * endMinigame restores the saved object state and picks the next gameState.
 */
    public static String deviceModel = "MI3";
    public static String[] texts;
    public static int subState;
    /**
     * Event id that endMinigame fires on a won exit in place of the default object action;
     * endMinigame clears it on every exit.
     */
    public static int pendingEvent;
    public static int resultCode;
    public static int gameMode;
    public static int stageNumber;
    public static int lives;
    public static int bestScore;
    public static int itemCount;
    public static boolean needsRepaint;
    public static int menuScroll;
    /**
     * Bounds of the unlocked rows, narrowed after each check; up and down moves stop at them, and
     * once every row is locked they end at 4 and -1.
     */
    public static int firstOpenIndex;
    public static int lastOpenIndex;
    /**
     * Three points per solved row out of 12, so three rows give 75 and only all four rows (100)
     * pass the >80 threshold.
     */
    public static int solvedPercent;
    /**
     * Position of the white pulse along the traced path: it lights depth pulseStep/2, and its
     * parity picks which half of the link.
     */
    public static int pulseStep;
    public static int maxDepth;
    /**
     * Penalty flash countdown, started at 32 when the path reaches a type 4 tile; it is negative
     * when no penalty runs, and the board resets on the tick it reaches 0.
     */
    public static int penaltyTimer;
    public static int penaltyCell;
    public static int[] tileTypes;
    public static int highlightTimer;
    /**
     * Counts down once armed: 13 for a timeout or 33 for completion, and -1 while nothing has
     * ended.
     */
    public static int endTimer;
    public static int endResult;
    public static int[] savedValues;
    public static int selectionX;
    public static int selectionY;

    /**
     * Tears down the minigame and resumes play. Outside location type 8 it rebuilds scene 4 and
     * puts back the object's status and attribute 23, saved in savedValues[7] and [8]. It then
     * reports the outcome: a loss fires event 241, a win fires pendingEvent when one is set, and
     * otherwise it sets attribute 16 and action 0. Type 8 locations go straight back to the map as
     * gameState 6, and all others go to gameState 16.
     */
    private static void endMinigame(boolean won) {
        freeMinigameResources();
        if (levelIds[stackTop] != 8) {
            incEntList();
            resetByMask(4);
            spriteObj2.cooldown = savedValues[7];
            spriteObj2.params[23] = savedValues[8];
            initLevel(false, false, gameMode == 1);
            if (!won) {
                runCommand(241, 50);
            } else if (pendingEvent != 0) {
                runCommand(pendingEvent, 100);
            } else {
                spriteObj2.params[16] = 1;
                spriteObj2.setAnimation(0);
            }
        }
        // Selection is cleared and a repaint is forced on both paths, before the branch that may
        // enter the map.
        selectionY = -1;
        selectionX = -1;
        needsRepaint = true;
        if (levelIds[stackTop] == 8) {
            state = 6;
            popState();
        } else {
            state = 16;
        }
        pendingEvent = 0;
        bodyFont.reset();
    }

    /**
     * Paints the top title bar and an optional bottom caption into backBuffer, using text ids from
     * string group 2; -1 skips either text. Id 101 selects a wide layout with a 19 px bottom band,
     * ids 93 and 94 a narrow layout with only the top band, and any other id a 9 px bottom band.
     */
    private static void drawMessageBox(int topId, int bottomId) {
        int wide = topId == 101 ? 1 : 0;
        int narrow = topId == 93 || topId == 94 ? 1 : 0;
        backBuffer.setClip(0, 0, 128, 116);
        backBuffer.setColor(4137);
        if (wide != 0) {
            backBuffer.fillRect(0, 0, 128, 16);
            backBuffer.fillRect(0, 97, 128, 19);
        } else if (narrow != 0) {
            backBuffer.fillRect(0, 0, 128, 16);
        } else {
            backBuffer.fillRect(0, 0, 128, 16);
            backBuffer.fillRect(0, 107, 128, 9);
        }
        bodyFont.palette = 3;
        if (topId != -1) {
            backBuffer.setColor(4137);
            // The fill height works out to 9 for the wide layout, 23 for the narrow one (16 minus
            // -7) and 16 otherwise.
            backBuffer.fillRect(0, 0, 127, 16 - (wide != 0 ? 7 : (narrow != 0 ? -7 : 0)));
            backBuffer.setColor(3773646);
            if (wide != 0) {
                backBuffer.drawRect(0, 0, 127, 16);
            } else if (narrow != 0) {
                backBuffer.drawRect(0, 0, 127, 24);
            } else {
                backBuffer.drawRect(0, 0, 127, 16);
            }
            if (wide == 0 && narrow == 0) {
                bodyFont.alignment = 0;
            } else {
                bodyFont.alignment = 1;
            }
            bodyFont.drawText(backBuffer, getString(2, topId), 63, 1, 128, 17);
        }
        if (bottomId != -1) {
            backBuffer.setColor(4137);
            backBuffer.fillRect(11, 105, 106, 9);
            backBuffer.setColor(3773646);
            backBuffer.drawRect(11, 105, 106, 9);
            bodyFont.alignment = 1;
            bodyFont.drawText(backBuffer, getString(2, bottomId), 63, 107, 106, 17);
        }
        drawLeftArrow(128);
    }

    private static void drawBlinkFrame() {
        drawBlinkingBorder(false);
    }

    /**
     * Decrements blinkTimer and covers the top bar on four ticks out of every eight. Starting from
     * 24, the values 23..20 leave the bar visible and 19..16 cover it. Callers only call this
     * while blinkTimer is positive.
     */
    private static void drawBlinkingBorder(boolean unused) {
        blinkTimer--;
        if (blinkTimer % 8 < 4) {
            screen.setColor(4137);
            screen.fillRect(1, 1, 125, 15);
        }
    }

    /**
     * Sets up the four-row puzzle for the current phase: no rows locked, the cursor on row 0, no
     * check running and no end armed.
     */
    private static void prepareMinigame() {
        try {
            initialized = true;
            showMenu = false;
            canContinue = true;
            solvedPercent = 0;
            animTimer = -1;
            cursorIndex = 0;
            firstOpenIndex = 0;
            lastOpenIndex = 3;
            animTimes = new int[4];
            animOffsets = new int[4];
            animIndices = new int[4];
            enabledFlags = new boolean[4];
            for (int i = 0; i < 4; ++i) {
                enabledFlags[i] = false;
                animOffsets[i] = nextRandom() % 3;
                animIndices[i] = (lookupB[phase][i] + animOffsets[i]) % 3;
                animTimes[i] = nextRandom() % 3;
                // never start a row already in its solved position
                if ((animTimes[i] + animOffsets[i]) % 3 == animIndices[i]) {
                    ++animTimes[i];
                }
                // The bump is followed by a wrap. Example: a lookupB value of 2 with offset 1
                // gives target 0; a start of 2 would give (2+1)%3 = 0, so it becomes 3, wraps to
                // 0, and the row starts in state 1.
                animTimes[i] = animTimes[i] % 3;
            }
            endTimer = -1;
            blinkTimer = 24;
            // Higher difficulty gives less time, e.g. 1200 ticks at difficulty 0 and 1000 at
            // difficulty 1.
            timeLeft = 6000 / (5 + difficulty);
            return;
        } catch (Exception exception) {
            System.out.println("PrepareMinigameMask()");
            exception.printStackTrace();
            return;
        }
    }

    /**
     * Draws three nested rounded rectangles, each one pixel larger than the last, so the frame
     * reaches two pixels outside the given rectangle.
     */
    private static void drawRoundedFrame(Graphics graphics, int x, int y, int w, int h) {
        graphics.setColor(3773646);
        graphics.drawRoundRect(x - 0, y - 0, w + 0, h + 0, 4, 4);
        graphics.setColor(4894183);
        graphics.drawRoundRect(x - 1, y - 1, w + 2, h + 2, 4, 4);
        graphics.setColor(3773646);
        graphics.drawRoundRect(x - 2, y - 2, w + 4, h + 4, 4, 4);
    }

    /**
     * Paints the row puzzle's static layer: frames around the row area, the percent box and the
     * picture for the current phase.
     */
    private static void drawMinigameBoard() {
        drawMessageBox(100, 97);
        drawRoundedFrame(backBuffer, 62, 22, 56, 78);
        drawRoundedFrame(backBuffer, 17, 69, 25, 16);
        drawRoundedFrame(backBuffer, 15, 23, 30, 38);
        boardSprite.draw(backBuffer, phase, 15, 23, 0, 0, 0);
    }

    /**
     * Repaints the row area in backBuffer; callers must call it whenever the cursor or a rotation
     * changes, because the update only redraws overlays.
     */
    private static void drawMinigameTiles() {
        backBuffer.setClip(0, 0, 128, 116);
        backBuffer.setColor(789516);
        backBuffer.setClip(62, 22, 56, 78);
        backBuffer.fillRect(62, 22, 56, 78);
        int index = cursorIndex * 3 + animTimes[cursorIndex];
        // 23040 and 24320 are 90 and 95 shifted left by 8, the same spot the rows are drawn at
        // below; the results are scaled back with >>8.
        outroSprite.getSpriteBounds(lookupA, index, 23040, 24320, 0, 0, 0);
        lookupA[1] = lookupA[1] >> 8;
        lookupA[3] = lookupA[3] >> 8;
        // The top moves up 2 px, and index 3 is rebased on that new top minus 2; the result serves
        // as the band height here and for the outline in updateMinigame.
        lookupA[1] = lookupA[1] - 2;
        lookupA[3] = lookupA[3] - (lookupA[1] - 2);
        backBuffer.setColor(10024);
        backBuffer.fillRect(62, lookupA[1], 56, lookupA[3]);
        outroSprite.palette = 0;
        outroSprite.draw(backBuffer, 12, 90, 95, 0, 0, 0);
        for (int i = 0; i < 4; ++i) {
            int dir;
            int tile = (dir = directionOrder[i]) * 3 + animTimes[dir];
            // Only the selected row uses the highlighted frame 1, and only while no check sweep
            // runs; the frame goes back to 0 so later draws stay plain.
            if (dir != cursorIndex || animTimer > 0) {
                outroSprite.palette = 0;
                outroSprite.draw(backBuffer, tile, 90, 95, 0, 0, 0);
                continue;
            }
            outroSprite.palette = 1;
            outroSprite.draw(backBuffer, tile, 90, 95, 0, 0, 0);
            outroSprite.palette = 0;
        }
    }

    private static void updateMinigame() {
        int solved = 0;
        // The countdown freezes once an end is armed, and from then on only endTimer runs down.
        if (endTimer < 0) {
            --timeLeft;
        }
        if (endTimer > 0) {
            --endTimer;
        }
        if (timeLeft < 0) {
            timeLeft = 0;
            if (endTimer == -1) {
                endTimer = 13;
                endResult = 1;
                syncSoundPlayer();
                playSound(6);
            }
        }
        // The decrement comes before the zero test, so a check started at 12 is evaluated 12 ticks
        // later and then rests at -1.
        if (animTimer >= 0) {
            --animTimer;
        }
        if (animTimer == 0) {
            showMenu = true;
            // Every row found solved is locked and scores 3 points.
            for (int i = 0; i < 4; ++i) {
                if ((animTimes[i] + animOffsets[i]) % 3 != animIndices[i]) continue;
                enabledFlags[i] = true;
                solved += 3;
            }
            while (firstOpenIndex <= 3 && enabledFlags[firstOpenIndex]) {
                ++firstOpenIndex;
            }
            while (lastOpenIndex >= 0 && enabledFlags[lastOpenIndex]) {
                --lastOpenIndex;
            }
            solvedPercent = solved * 100 / 12;
            int prevCursor = cursorIndex;
            // The cursor leaves a locked row for the next unlocked one, wrapping around; the
            // comparison stops it after a full lap when every row is locked.
            while (enabledFlags[cursorIndex]) {
                cursorIndex = (cursorIndex + 1) % 4;
                if (cursorIndex != prevCursor) continue;
                break;
            }
            if (cursorIndex != prevCursor) {
                drawMinigameTiles();
            }
        }
        // animTimer 11 is the first tick after a check starts, so the caption switches to text 98
        // for the sweep and back again at 0 or on completion.
        if (animTimer == 11 || animTimer == 0 || solvedPercent > 80) {
            canContinue = true;
        }
        if (canContinue) {
            canContinue = false;
            if (animTimer > 0) {
                drawMessageBox(100, 98);
            } else if (solvedPercent > 80) {
                drawMessageBox(100, 99);
            } else {
                drawMessageBox(100, 97);
            }
        }
        screen.setClip(0, 0, 128, 116);
        screen.drawImage(background, 0, 0, 0x14);
        if (blinkTimer > 0) {
            drawBlinkFrame();
        }
        if (showMenu) {
            // A full score is shown as 99%, but it stays above 80, so the win test below still
            // holds.
            if (solvedPercent > 80) {
                if (solvedPercent >= 100) {
                    solvedPercent = 99;
                }
                screen.setColor(65280);
            } else {
                screen.setColor(0xFF0000);
            }
            screen.drawString(new StringBuffer().append("").append(solvedPercent).append("%").toString(), 43, 89, 40);
        }
        if (animTimer <= 0) {
            // The outline blend weight is |4 - timeLeft%8|, i.e. 4,3,2,1,0,1,2,3 over eight ticks.
            screen.setColor(Sprite.blendColor(9814751, 1666982, absValue(4 - timeLeft % 8), 4));
            screen.drawRoundRect(61, lookupA[1] - 0, 57, lookupA[3] + 0, 10, 10);
            screen.drawRoundRect(60, lookupA[1] - 1, 59, lookupA[3] + 2, 10, 10);
        }
        if (animTimer > 0) {
            screen.setClip(62, 22, 56, 78);
            // Ticks 12..7 move the three-line bar upward, at offsets 78 down to 13 below y 22;
            // ticks 6..1 bring it back down, from 95-110 to 95-18, with the colors reversed.
            if (animTimer > 6) {
                int offset = (animTimer - 6) * 78 / 6;
                screen.setColor(9814751);
                screen.fillRect(62, 22 + offset, 56, 2);
                screen.setColor(5086930);
                screen.fillRect(62, 24 + offset, 56, 2);
                screen.setColor(1666982);
                screen.fillRect(62, 26 + offset, 56, 3);
            } else {
                int offset = animTimer * 110 / 6;
                screen.setColor(1666982);
                screen.fillRect(62, 95 - offset, 56, 3);
                screen.setColor(5086930);
                screen.fillRect(62, 97 - offset, 56, 2);
                screen.setColor(9814751);
                screen.fillRect(62, 99 - offset, 56, 2);
            }
        } else {
            screen.setClip(0, 0, 128, 116);
            // Moves the cursor off a locked row to the nearest unlocked row ahead of it.
            if (enabledFlags[cursorIndex]) {
                for (int step = 0; step < 4; ++step) {
                    if (enabledFlags[(cursorIndex + step) % 4]) continue;
                    cursorIndex = (cursorIndex + step) % 4;
                    break;
                }
            }
            if (!enabledFlags[cursorIndex]) {
                int rowY = lookupA[1] + (lookupA[3] >> 1);
                // Arrows show only in directions the row can still turn: left when its state is
                // above 0, right when it is below 2.
                if ((animTimes[cursorIndex] + animOffsets[cursorIndex]) % 3 > 0) {
                    outroSprite.draw(screen, 13, 64 - (1 - (timeLeft >> 1 & 3)), rowY, 0, 0, 0);
                }
                if ((animTimes[cursorIndex] + animOffsets[cursorIndex]) % 3 < 2) {
                    outroSprite.draw(screen, 13, 116 + (2 - (timeLeft >> 1 & 3)), rowY, 1, 0, 0);
                }
            }
            if (cursorIndex > firstOpenIndex) {
                outroSprite.draw(screen, 14, 90, 22 - absValue(1 - (timeLeft >> 2 & 3)), 0, 0, 0);
            }
            if (cursorIndex < lastOpenIndex) {
                outroSprite.draw(screen, 14, 90, 100 + absValue(1 - (timeLeft >> 2 & 3)), 2, 0, 0);
            }
        }
        updateTimer(1200, 8, true, false);
        screen.setColor(0xFF0000);
        if (solvedPercent > 80) {
            // Completion is armed only once, at 33 ticks with endResult -1; the timeout arms 13
            // ticks with endResult 1.
            if (endTimer == -1) {
                endTimer = 33;
                endResult = -1;
                syncSoundPlayer();
                playSound(7);
            }
        } else if (timeLeft == 0 && endTimer == -1) {
            endTimer = 13;
            endResult = 1;
            syncSoundPlayer();
            playSound(6);
        }
        // The 0x4020 keys start a check even while one is running, resetting animTimer to 12, but
        // not once an end is armed.
        if ((keyHeld & 0x4020) != 0 && endTimer < 0) {
            playSound(20);
            animTimer = 12;
        } else {
            // Select hands off to handleSelect and skips the rest of the tick.
            if ((keyHeld & 0x10000) != 0) {
                handleSelect();
                return;
            }
            if (animTimer < 0 && endTimer < 0) {
                int prevCursor = cursorIndex;
                int prevTime = animTimes[cursorIndex];
                // Steps up and then keeps going backward past locked rows, wrapping with +3 mod 4,
                // until it finds an unlocked row or returns to the start.
                if ((keyHeld & 0x404) != 0 && cursorIndex > firstOpenIndex) {
                    cursorIndex = cursorIndex - 1;
                    do {
                        if (!enabledFlags[cursorIndex]) break;
                        cursorIndex = (cursorIndex + 3) % 4;
                    } while (cursorIndex != prevCursor);
                } else if ((keyHeld & 0x900) != 0 && cursorIndex < lastOpenIndex) {
                    cursorIndex = cursorIndex + 1;
                    do {
                        if (!enabledFlags[cursorIndex]) break;
                        cursorIndex = (cursorIndex + 1) % 4;
                    } while (cursorIndex != prevCursor);
                } else if (!enabledFlags[cursorIndex]) {
                    // Left adds 2 mod 3, which is one step back, and is blocked at state 0; right
                    // adds 1 and is blocked at state 2, so states never wrap. For example,
                    // animTimes 1 with offset 2 is state 0, and only right works.
                    if ((keyHeld & 0x1010) != 0 && (animTimes[cursorIndex] + animOffsets[cursorIndex]) % 3 > 0) {
                        animTimes[cursorIndex] = animTimes[cursorIndex] + 2;
                        animTimes[cursorIndex] = animTimes[cursorIndex] % 3;
                    } else if ((keyHeld & 0x2040) != 0 && (animTimes[cursorIndex] + animOffsets[cursorIndex]) % 3 < 2) {
                        animTimes[cursorIndex] = (animTimes[cursorIndex] + 1) % 3;
                    }
                }
                // The row area is repainted only when the move or turn actually changed something.
                if (!(cursorIndex == prevCursor && animTimes[cursorIndex] == prevTime)) {
                    drawMinigameTiles();
                }
            }
        }
        if (needsRedraw()) {
            return;
        }
    }

    /**
     * Paints the pipe puzzle's static layer. Frame tileTypes*8 + colOffsets*2 gives eight frames
     * per type and two per rotation, with the odd frame used as the highlight; e.g. type 1 at
     * rotation 3 uses frame 14 and highlights with 15.
     */
    private static void drawMinigameGrid() {
        drawMessageBox(101, -1);
        outroSprite.draw(backBuffer, 40, 64, 65, 0, 0, 0);
        backBuffer.setClip(0, 0, 128, 116);
        for (int i = 0; i < 16; ++i) {
            int x = 43 + i % 4 * 16;
            int y = 35 + i / 4 * 16;
            outroSprite.draw(backBuffer, 0 + tileTypes[i] * 4 * 2 + colOffsets[i] * 2, x, y, 0, 0, 0);
        }
        drawLeftArrow(128);
    }

    private static void updateRotatePuzzle() {
        int tick;
        // Time also stops while a penalty runs.
        if (endTimer == -1 && penaltyTimer < 0) {
            --timeLeft;
        } else if (endTimer > 0) {
            --endTimer;
        }
        --highlightTimer;
        if (timeLeft < 0) {
            timeLeft = 0;
            if (endTimer == -1) {
                endTimer = 13;
                endResult = 1;
                syncSoundPlayer();
                playSound(6);
            }
        }
        screen.setClip(0, 0, 128, 116);
        screen.drawImage(background, 0, 0, 0x14);
        if (blinkTimer > 0) {
            drawBlinkingBorder(true);
        }
        // An endResult of -1 marks a finished pipe; sprite 41 blinks on even endTimer values
        // during the win countdown.
        if ((endTimer & 1) == 0 && endResult == -1) {
            outroSprite.draw(screen, 41, 64, 58, 0, 0, 0);
        }
        if (endTimer == -1 && penaltyTimer < 0) {
            if ((keyHeld & 0x404) != 0) {
                // Vertical moves wrap across the grid, e.g. cell 2 up gives 14; horizontal moves
                // wrap within the row, so column 0 left jumps to column 3.
                cursorIndex = (cursorIndex + 12) % 16;
                highlightTimer = 0;
            } else if ((keyHeld & 0x900) != 0) {
                cursorIndex = (cursorIndex + 4) % 16;
                highlightTimer = 0;
            } else if ((keyHeld & 0x1010) != 0) {
                if (cursorIndex % 4 == 0) {
                    cursorIndex = cursorIndex + 3;
                } else {
                    cursorIndex = cursorIndex - 1;
                }
                highlightTimer = 0;
            } else if ((keyHeld & 0x2040) != 0) {
                if (cursorIndex % 4 == 3) {
                    cursorIndex = cursorIndex - 3;
                } else {
                    cursorIndex = cursorIndex + 1;
                }
                highlightTimer = 0;
            } else if ((keyHeld & 0x4020) != 0) {
                playSound(22);
                // rotate the tile's edge connections by one side, keeping each side's own low bit
                int saved = tileEdges[cursorIndex][3];
                tileEdges[cursorIndex][3] = tileEdges[cursorIndex][2] & 2 | tileEdges[cursorIndex][3] & 1;
                tileEdges[cursorIndex][2] = tileEdges[cursorIndex][1] & 2 | tileEdges[cursorIndex][2] & 1;
                tileEdges[cursorIndex][1] = tileEdges[cursorIndex][0] & 2 | tileEdges[cursorIndex][1] & 1;
                tileEdges[cursorIndex][0] = saved & 2 | tileEdges[cursorIndex][0] & 1;
                // Example: edges {2,0,0,0} become {0,2,0,0}, moving the opening from up to right,
                // and colOffsets advances one frame to match.
                colOffsets[cursorIndex] = colOffsets[cursorIndex] + 1;
                colOffsets[cursorIndex] = colOffsets[cursorIndex] % 4;
                highlightTimer = 10;
                pulseStep = 0;
                int cellX = 43 + cursorIndex % 4 * 16;
                int cellY = 35 + cursorIndex / 4 * 16;
                backBuffer.setClip(0, 0, 128, 116);
                // Redraws the cell's background frame 43 and then its rotated tile into
                // backBuffer.
                outroSprite.draw(backBuffer, 43, cellX, cellY, 0, 0, 0);
                outroSprite.draw(backBuffer, 0 + tileTypes[cursorIndex] * 4 * 2 + colOffsets[cursorIndex] * 2, cellX, cellY, 0, 0, 0);
            }
        }
        screen.setColor(0xFF0000);
        // A fresh visited array each tick gives the traversal a clean start.
        tileCounts = null;
        tileCounts = new int[16];
        if (penaltyTimer < 0) {
            // Before any end, the path is traced every tick; during the win countdown it is traced
            // only on even endTimer values above 13, so it blinks and then vanishes for the last
            // ticks.
            if (endTimer < 0 || endTimer > 13 && (endTimer & 1) == 0) {
                pulseStep++;
                maxDepth = 0;
                drawPipeConnection(-1, 4, (tileEdges[4][3] & 2) == 2, 0);
                // The traversal sets endTimer to 33 when it reaches the outlet, so the win sound
                // plays on that same tick.
                if (endTimer == 33) {
                    syncSoundPlayer();
                    playSound(7);
                }
            }
        } else if (penaltyTimer % 4 < 2) {
            pulseStep++;
            maxDepth = 0;
            drawPipeConnection(-1, 4, (tileEdges[4][3] & 2) == 2, 0);
            if (endTimer == 33) {
                syncSoundPlayer();
                playSound(7);
            }
        }
        // Each depth uses two pulse steps, e.g. maxDepth 3 cycles pulseStep through 0..7.
        pulseStep = pulseStep % (2 * (maxDepth + 1));
        screen.setClip(0, 0, 128, 116);
        int x = 43 + cursorIndex % 4 * 16;
        int y = 35 + cursorIndex / 4 * 16;
        if (highlightTimer >= 0 && timeLeft % 4 < 2) {
            outroSprite.draw(screen, 1 + tileTypes[cursorIndex] * 4 * 2 + colOffsets[cursorIndex] * 2, x, y, 0, 0, 0);
        }
        // This holds only when timeLeft is below 100; then the cursor cycles frames 0, 3, 4
        // instead of 0, 1, 2.
        if (timeLeft / 6000 == 0 && timeLeft / 600 % 10 == 0 && timeLeft % 600 / 100 == 0) {
            gridSprite.palette = (tick = timeLeft % 3) > 0 ? tick + 2 : tick;
        } else {
            gridSprite.palette = timeLeft % 6 / 2;
        }
        gridSprite.draw(screen, 0, x, y, 0, 0, 0);
        // The penalty flashes between text 102 and the tile that caused it.
        if (penaltyTimer >= 0) {
            int targetX = 43 + penaltyCell % 4 * 16;
            int targetY = 35 + penaltyCell / 4 * 16;
            if (penaltyTimer % 4 < 2) {
                titleFont.palette = 2;
                titleFont.drawText(screen, getString(2, 102), 64, 58, 123, 3);
            } else {
                outroSprite.draw(screen, 0 + tileTypes[penaltyCell] * 4 * 2 + colOffsets[penaltyCell] * 2, targetX, targetY, 0, 0, 0);
            }
        }
        // When the penalty ends, the rotations reload from layoutTable[phase*2+1], the edges are
        // cleared and rebuilt by resetTile, and every cell is repainted into backBuffer.
        if (penaltyTimer == 0) {
            syncSoundPlayer();
            backBuffer.setClip(0, 0, 128, 116);
            for (int tile = 0; tile < 16; ++tile) {
                colOffsets[tile] = layoutTable[phase * 2 + 1][tile];
                tileEdges[tile][0] = 0;
                tileEdges[tile][1] = 0;
                tileEdges[tile][2] = 0;
                tileEdges[tile][3] = 0;
                resetTile(tile);
                int cellX = 43 + tile % 4 * 16;
                int cellY = 35 + tile / 4 * 16;
                outroSprite.draw(backBuffer, 43, cellX, cellY, 0, 0, 0);
                outroSprite.draw(backBuffer, 0 + tileTypes[tile] * 4 * 2 + colOffsets[tile] * 2, cellX, cellY, 0, 0, 0);
            }
        }
        // This decrement runs every tick, so penaltyTimer keeps falling below 0 when idle.
        penaltyTimer--;
        updateTimer(600, 10, false, true);
        if ((keyHeld & 0x10000) != 0) {
            handleSelect();
            return;
        }
        if (needsRedraw()) {
            return;
        }
    }

    /**
     * Draws the link from `from` into `cell` and, when connected, recurses into every other open
     * side, so one call from the inlet traces the whole reachable path. A from of -1 is the inlet
     * left of cell 4 and a cell of -2 is the outlet right of cell 11. depth counts links from the
     * inlet and feeds maxDepth and the pulse.
     */
    private static void drawPipeConnection(int from, int cell, boolean connected, int depth) {
        if (cell != -2) {
            // A cell reached a second time is treated as unconnected, which stops recursion around
            // loops.
            if (tileCounts[cell] == 1) {
                connected = false;
            } else {
                tileCounts[cell] = 1;
            }
        } else if (endTimer == -1 && penaltyTimer < 0) {
            endTimer = 33;
            endResult = -1;
        }
        if (depth > maxDepth) {
            maxDepth = depth;
        }
        boolean clipToSource = true;
        if (cell != -2) {
            // The full-screen clip is used only when the side facing back to `from` is open on
            // both tiles; cell 11's right side with value exactly 2 also counts, as the outlet
            // link.
            if (from == cell - 4 && (tileEdges[cell][0] & 3) == 3 && (tileEdges[cell - 4][2] & 3) == 3) {
                clipToSource = false;
            }
            if (from == cell + 1 && (tileEdges[cell][1] & 3) == 3 && (tileEdges[cell + 1][3] & 3) == 3) {
                clipToSource = false;
            }
            if (from == cell + 4 && (tileEdges[cell][2] & 3) == 3 && (tileEdges[cell + 4][0] & 3) == 3) {
                clipToSource = false;
            }
            if (from == cell - 1 && (tileEdges[cell][3] & 3) == 3 && (tileEdges[cell - 1][1] & 3) == 3) {
                clipToSource = false;
            }
            if (cell == 11 && tileEdges[cell][1] == 2) {
                clipToSource = false;
            }
            if (!connected) {
                clipToSource = true;
            }
            if (cell == -2) {
                clipToSource = false;
            }
        }
        // a connection that is not open on both sides is only drawn around its source cell
        if (clipToSource) {
            int centerX;
            int centerY;
            if (from == -1) {
                centerX = 27;
                centerY = 51;
            } else {
                centerX = 43 + from % 4 * 16;
                centerY = 35 + from / 4 * 16;
            }
            // Clips around the source cell's center, or around the inlet point 27,51 when from is
            // -1.
            screen.setClip(centerX - 8, centerY - 8, 16, 16);
        } else {
            screen.setClip(0, 0, 128, 116);
        }
        // Entering a type 4 tile plays sound 18 on every visit. The first visit starts a 32-tick
        // penalty and cancels any win armed earlier in the same traversal.
        if (cell != -2 && tileTypes[cell] == 4) {
            playSound(18);
            if (penaltyTimer < 0) {
                penaltyTimer = 32;
                penaltyCell = cell;
                endTimer = -1;
            }
        }
        int targetX;
        int targetY;
        int sourceX;
        int sourceY;
        // Centers are 43 + col*16 and 35 + row*16: the inlet runs from 27,51 to cell 4's center at
        // 43,51, and the outlet from cell 11's center at 91,67 to 102,67.
        if (cell != -2 && from != -1) {
            targetX = 43 + cell % 4 * 16;
            targetY = 35 + cell / 4 * 16;
            sourceX = 43 + from % 4 * 16;
            sourceY = 35 + from / 4 * 16;
        } else if (cell == -2) {
            sourceX = 91;
            sourceY = 67;
            targetX = 102;
            targetY = 67;
        } else {
            sourceX = 27;
            sourceY = 51;
            targetX = 43;
            targetY = 51;
        }
        if (penaltyTimer < 0) {
            screen.setColor(0xFF00);
        } else {
            screen.setColor(0xFF0000);
        }
        for (int k = 0; k < 1; ++k) {
            screen.drawLine(sourceX + k, sourceY + k, targetX + k, targetY + k);
        }
        // For example, pulseStep 5 lights the second half of every link at depth 2.
        if (depth == pulseStep / 2) {
            screen.setColor(0xFFFFFF);
            if ((pulseStep & 1) == 0) {
                for (int k = 0; k < 1; ++k) {
                    screen.drawLine(sourceX + k, sourceY + k, (targetX + sourceX >> 1) + k, (targetY + sourceY >> 1) + k);
                }
            } else {
                for (int k = 0; k < 1; ++k) {
                    screen.drawLine((targetX + sourceX >> 1) + k, (targetY + sourceY >> 1) + k, targetX + k, targetY + k);
                }
            }
        }
        if (cell != -2) {
            int cellX = 43 + cell % 4 * 16;
            int cellY = 35 + cell / 4 * 16;
            screen.setClip(0, 0, 128, 116);
            // Each open side other than the one arrived from is followed, and the neighbor counts
            // as connected only if its facing side is open too.
            if (connected) {
                if (from != cell - 4 && (tileEdges[cell][0] & 3) == 3) {
                    drawPipeConnection(cell, cell - 4, (tileEdges[cell - 4][2] & 3) == 3, depth + 1);
                }
                if (from != cell + 1 && (tileEdges[cell][1] & 3) == 3) {
                    drawPipeConnection(cell, cell + 1, (tileEdges[cell + 1][3] & 3) == 3, depth + 1);
                }
                if (from != cell + 4 && (tileEdges[cell][2] & 3) == 3) {
                    drawPipeConnection(cell, cell + 4, (tileEdges[cell + 4][0] & 3) == 3, depth + 1);
                }
                if (from != cell - 1 && (tileEdges[cell][3] & 3) == 3) {
                    drawPipeConnection(cell, cell - 1, (tileEdges[cell - 1][1] & 3) == 3, depth + 1);
                }
                if (cell == 11 && tileEdges[cell][1] == 2) {
                    drawPipeConnection(cell, -2, true, depth + 1);
                }
                screen.setClip(0, 0, 128, 116);
                // The lit sprite is drawn after the children so it sits over the lines leaving
                // this cell; an unconnected arrival gets the unlit frame 42 instead.
                outroSprite.draw(screen, 44, cellX, cellY, 0, 0, 0);
                return;
            }
            outroSprite.draw(screen, 42, cellX, cellY, 0, 0, 0);
        }
    }

/*
 * Holds the game's shared state in static fields and does the per-frame work for a Canvas.
 * renderWorld eases the camera object in settings toward cameraOffsetX/Y, clamps it to the map,
 * refreshes object visibility, then draws the background, the object layers and an optional stripe
 * overlay from drawStripes. runLoadingStep advances frame by one per call and runs one loading
 * stage per value: sprite library, object arrays and player, loadLevel, resetByMask and a record
 * store save. addObject and removeObject maintain the object arrays that clearObjectLists empties,
 * and the arrays exist only after loading stage 48. accessRecordStore writes or reads one
 * fixed-layout record of options, progress and ten best scores and ratings.
 */
    public static String[] messageLines;
    public static int menuCursor = 0;
    public static int keyCode;
    public static int[] keyStates;
    public static int timer;
    public static int bonusTotal;
    public static int hudScore;
    public static int hudLives;
    public static int hudTime;
    public static int hudItems;
    public static int menuTop;
    public static int menuSize;
    public static int textWidth;
    public static int textHeight;
    public static int textLine;
    public static int textPage;
    public static int animTick;
    public static int savedRemovalCount;
    public static int[] savedRemovals;

    private static void renderWorld() {
        // Most negative x scroll that keeps a 186-pixel view inside the map, in 8-bit fixed point;
        // mapWidth 20 gives (320 - 186) << 8 = 34304, so minX is -34304.
        int minX = -(mapWidth * 16 - 186 << 8);
        // Same for a 139-pixel view height with one more pixel; mapHeight 15 gives (240 - 139 - 1)
        // << 8, so minY is -25600.
        int minY = -(mapHeight * 16 - 139 - 1 << 8);
        if (taskActive) {
            settings.posX = taskCamX;
            settings.posY = taskCamY;
        } else {
            if (cameraOffsetX > 0)
                cameraOffsetX = 0;
            if (cameraOffsetX < minX)
                cameraOffsetX = minX;
            if (cameraOffsetY > 0)
                cameraOffsetY = 0;
            if (cameraOffsetY < minY)
                cameraOffsetY = minY;
            // Moves a quarter of the way to the target each frame: x 0 with target -1024 becomes
            // -1024 >> 2 = -256; the arithmetic shift rounds toward negative.
            settings.posX = 3 * settings.posX + cameraOffsetX >> 2;
            settings.posY = 3 * settings.posY + cameraOffsetY >> 2;
            // shake the camera while the counters run down
            if (keyReleased > 0) {
                // Sign alternates as the counter drops by 2: 8 gives +2048 (8 px), 6 gives -1536,
                // 4 gives +1024, 2 gives -512, then 0 stops; an odd start ends at -1.
                settings.posX += keyReleased % 4 == 0 ? keyReleased << 7 : -(keyReleased << 7);
                keyReleased -= 2;
            }

            // Vertical shake runs only while comboIndex is 0.
            if (comboIndex == 0 && keyRepeat > 0) {
                settings.posY += keyRepeat % 4 == 0 ? keyRepeat << 7 : -(keyRepeat << 7);
                keyRepeat -= 2;
            }
        }

        if (spriteObj2.kind == 18954) {
            // snap the camera and its limits to the scaled pixel grid
            settings.posX = settings.posX * 11 >> 4;
            settings.posX &= -256;
            settings.posX = (settings.posX << 4) / 11;
            settings.posY = settings.posY * 11 >> 4;
            settings.posY &= -256;
            settings.posY = (settings.posY << 4) / 11;
            minX = (minX = minX * 11 >> 4) >> 8 << 8 << 4;
            minX /= 11;
            minY = (minY = minY * 11 >> 4) >> 8 << 8 << 4;
            minY /= 11;
        }

        // This final clamp also applies in the locked and snapped cases.
        if (settings.posX > 0)
            settings.posX = 0;
        if (settings.posX < minX)
            settings.posX = minX;
        if (settings.posY > 0)
            settings.posY = 0;
        if (settings.posY < minY)
            settings.posY = minY;
        updateScroll();
        // Visible rectangle in world fixed point: left and top are the negated camera, right adds
        // 186 px (47616 = 186 << 8), bottom adds 139 px (35584 = 139 << 8).
        settings.bounds[0] = -settings.posX;
        settings.bounds[1] = -settings.posY;
        settings.bounds[2] = -settings.posX + 47616;
        settings.bounds[3] = -settings.posY + 35584;
        // For type 20510 only the vertical bounds follow the view, from 69.5 px above its top
        // (17792 = 69.5 * 256) to its bottom; otherwise the bounds are a box of ±186 px by ±69.5
        // px around the player.
        if (spriteObj2.kind == 20510) {
            settings.params[1] = -settings.posY - 17792;
            settings.params[3] = -settings.posY + 35584;
        } else {
            settings.params[0] = spriteObj2.posX - 47616;
            settings.params[1] = spriteObj2.posY - 17792;
            settings.params[2] = spriteObj2.posX + 47616;
            settings.params[3] = spriteObj2.posY + 17792;
        }

        int camX = settings.posX >> 8;
        int camY = settings.posY >> 8;
        // Compares the whole-pixel camera with the negated bufferHeight and bufferWidth; after
        // resetCounters sets both to -1 the compared value is 1, which a camera clamped to 0 or
        // below never equals, so that frame always counts as moved.
        cameraMoved = camX != -bufferHeight || camY != -bufferWidth;
        int i;
        Actor obj;
        try {
            // Layer -1 and layer 0 objects are refreshed only when the camera moved, active
            // sprites every frame.
            if (cameraMoved) {
                for (i = 0; i < activeObjectCount; ++i)
                    (obj = activeObjects[i]).activate();
            }

            if (cameraMoved) {
                for (i = 0; i < 48; ++i)
                    if ((obj = backgroundSprites[i]) != null)
                        obj.activate();
            }

            for (i = 0; i < activeCount; ++i)
                (obj = activeSprites[i]).activate();
        } catch (Exception e) {
            System.out.println("Update Visibility Flags");
            e.printStackTrace();
        }

        try {
            // Passes the view's top-left in positive whole pixels, with y moved up by
            // cameraOffsetY2 pixels.
            updateDirtyRegion(-(settings.posX >> 8), -(settings.posY >> 8) - (cameraOffsetY2 >> 8));
            drawBackground();
        } catch (Exception e) {
            System.out.println("CDB");
            e.printStackTrace();
        }

        screen.setClip(clipX, clipY, clipWidth, clipHeight);
        // A fade frame replaces all object drawing and the stripe overlay.
        if (fadeFrames > 0) {
            --fadeFrames;
            screen.setColor(16777215);
            screen.fillRect(clipX, clipY, clipWidth, clipHeight);
        } else {
            try {
                // Layer -1 objects draw only with flag 4; the other lists also draw objects whose
                // top flag bit is set.
                for (i = 0; i < activeObjectCount; ++i)
                    if ((obj = activeObjects[i]).canAfford(4))
                        obj.paint(screen);

                // While the camera is locked, background objects are hidden unless
                // cutsceneSkippable is set.
                for (i = 0; i < 48; ++i)
                    if ((obj = backgroundSprites[i]) != null
                            && ((obj.flags & Integer.MIN_VALUE) != 0 || obj.canAfford(4))
                            && (!taskActive || sliding))
                        obj.paint(screen);

                // in minigame mode these types are drawn later, over the stripes
                for (i = 1; i <= 2; ++i) {
                    // Layer 1 is drawn before layer 2 so layer 2 appears on top; objects with any
                    // other layer are not drawn here.
                    for (int j = 0; j < activeCount; ++j) {
                        obj = activeSprites[j];
                        if (obj.phase == i && ((obj.flags & Integer.MIN_VALUE) != 0 || obj.canAfford(4))
                                && (!Actor.enabled || obj.kind != 18954 && obj.kind != 19211
                                        && obj.kind != 7 && obj.kind != 8 && obj.kind != 19224))
                            obj.paint(screen);
                    }
                }

                if (taskActive)
                    paintTaskObjects();
            } catch (Exception e) {
                System.out.println("Paint Objects");
                e.printStackTrace();
            }

            // Stripes are drawn last, over all layers, and only when frameSeed is nonzero.
            if (frameSeed != 0)
                drawStripes();
        }

    }

    private static void drawStripes() {
        // Start row follows the camera's pixel y so stripes scroll with the world; y is 0 or
        // below, so the remainder is too, e.g. -13 px gives -5, and lines land at -5, 3, 11 and so
        // on.
        int lineY = (settings.posY >> 8) % 8;
        screen.setClip(0, 0, 128, 96);
        // Magnitude 1 draws every 8th row, 2 every 4th, 3 and 4 every 2nd; values above 4 draw
        // every 2nd row in another colour, and values below -4 draw no lines.
        if (absValue(frameSeed) == 1) {
            for (; lineY < 96; lineY += 8) {
                screen.setColor(9252911);
                screen.drawLine(0, lineY, 128, lineY);
            }
        } else if (absValue(frameSeed) == 2) {
            for (; lineY < 96; lineY += 4) {
                screen.setColor(7675227);
                screen.drawLine(0, lineY, 128, lineY);
            }
        } else if (absValue(frameSeed) == 3) {
            for (; lineY < 96; lineY += 2) {
                screen.setColor(7675227);
                screen.drawLine(0, lineY, 128, lineY);
            }
        } else if (absValue(frameSeed) == 4) {
            for (; lineY < 96; lineY += 2) {
                screen.setColor(9448516);
                screen.drawLine(0, lineY, 128, lineY);
            }
        } else if (frameSeed > 4) {
            for (; lineY < 96; lineY += 2) {
                screen.setColor(13717251);
                screen.drawLine(0, lineY, 128, lineY);
            }
        }

        // In minigame mode the types renderWorld held back, plus 1042 and 1043, are drawn now
        // above the stripes, again layer 1 before layer 2.
        if (Actor.enabled)
            for (int layer = 1; layer <= 2; ++layer) {
                for (int j = 0; j < activeCount; ++j) {
                    Actor obj;
                    if ((obj = activeSprites[j]).phase == layer
                            && ((obj.flags & Integer.MIN_VALUE) != 0 || obj.canAfford(4))
                            && (obj.kind == 18954 || obj.kind == 19211 || obj.kind == 19224 || obj.kind == 1042
                                    || obj.kind == 1043 || obj.kind == 7 || obj.kind == 8))
                        obj.paint(screen);
                }
            }

        // Negative values count up and thin out, e.g. -3 every 2nd row, -2 every 4th, -1 every
        // 8th, then 0 ends the overlay and resets eventFlags to -1; positive values keep rising.
        ++frameSeed;
        if (frameSeed == 0) {
            eventFlags = -1;
        }

    }

    /**
     * Writes when isWrite is true, otherwise restores fields; all errors are logged, and closing
     * is in its own try so it is still attempted after a failure.
     */
    private static void accessRecordStore(boolean isWrite) {
        RecordStore store = null;

        try {
            // Enumeration without filter or ordering; only the first record is ever used.
            RecordEnumeration records = (store = RecordStore.openRecordStore(buildTag, true)).enumerateRecords(null, null, false);
            byte[] data;
            int pos;
            if (isWrite) {
                // Layout: bytes 0-2 flags, 3-6 savedValue, 7-10 four level fields cut to one byte
                // each, 11-50 ten scores, 51-60 ten ratings; the other bytes of the 132 stay zero.
                data = new byte[132];
                data[0] = (byte) (musicEnabled ? 1 : 0);
                data[1] = (byte) (commandsEnabled ? 1 : 0);
                data[2] = (byte) (musicOn ? 1 : 0);
                pos = writeInt(data, 3, Actor.scoreA);
                data[pos++] = (byte) levelCount;
                data[pos++] = (byte) levelIndex;
                data[pos++] = (byte) maxProgress;
                data[pos++] = (byte) difficulty;

                int i;
                for (i = 0; i < 10; ++i)
                    pos = writeInt(data, pos, bestScores[i]);

                for (i = 0; i < 10; ++i)
                    data[pos++] = bestRatings[i];

                // Overwrites the existing record or adds the first one, so the store holds a
                // single record.
                if (records.hasNextElement()) {
                    store.setRecord(records.nextRecordId(), data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            } else if (records.hasNextElement()) {
                data = store.getRecord(records.nextRecordId());
                musicEnabled = data[0] != 0;
                commandsEnabled = data[1] != 0;
                musicOn = data[2] != 0;
                Actor.scoreA = readInt(data, 3);
                lastHighScore = Actor.scoreA;
                // Masking with 255 undoes byte sign extension, giving 0 to 255.
                levelCount = data[7] & 255;
                levelIndex = data[8] & 255;
                maxProgress = data[9] & 255;
                difficulty = data[10] & 255;
                // The character type is not stored; it is derived from the restored level index.
                characterType = levelCharacter[levelIndex];
                pos = 11;
                for (int i = 0; i < 10; ++i) {
                    bestScores[i] = readInt(data, pos);
                    pos += 4;
                }
                for (int i = 0; i < 10; ++i)
                    bestRatings[i] = data[pos++];
            }

            records.destroy();
        } catch (Exception e) {
            System.out.println("error 1 in recordstore");
            e.printStackTrace();
        }

        try {
            if (store != null)
                store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("error 2 in recordstore");
            e.printStackTrace();
        }

        System.gc();
    }

    public static void addObject(Actor obj) {
        if (cellsChanged) {
            // cellX advances even for an object then skipped, so a slot number depends only on
            // creation order and matches across reloads.
            obj.ammo = cellX++;
            // objects removed earlier are not added again
            for (int n = 0; n < savedRemovalCount; n++) {
                if (obj.ammo == savedRemovals[n])
                    return;
            }
        } else
            obj.ammo = -1;

        if (obj.phase == -1) {
            if (activeObjectCount < 48) {
                activeObjects[activeObjectCount] = obj;
                ++activeObjectCount;
            }
        } else if (obj.phase == 0) {
            // Example: the 50th layer 0 object (buttonsBCount 49) goes to index 1, replacing the
            // second one.
            backgroundSprites[buttonsBCount % 48] = obj;
            ++buttonsBCount;
        } else if (activeCount < 232) {
            activeSprites[activeCount] = obj;
            ++activeCount;
            // Objects whose type has bit 256 set are also listed in bulletList.
            if ((obj.kind & 256) != 0) {
                bulletList[buttonsDCount] = obj;
                ++buttonsDCount;
            }

            // The type-specific lists are filled only while cellsChanged is true.
            if (cellsChanged) {
                if (obj.kind == 1044) {
                    buttonsF[buttonsFCount] = obj;
                    ++buttonsFCount;
                }

                if (obj.kind == 1045) {
                    bombObjects[bombObjectCount] = obj;
                    ++bombObjectCount;
                }

                if (obj.kind == 1046) {
                    buttonsI[buttonsICount] = obj;
                    ++buttonsICount;
                }

                if (obj.kind == 25) {
                    buttonsG[buttonsGCount] = obj;
                    ++buttonsGCount;
                }

                if (obj.kind == 1050) {
                    backLayers[backLayerCount] = obj;
                    ++backLayerCount;
                }

                if (obj.kind == 21811) {
                    buttonsK[buttonsKCount] = obj;
                    ++buttonsKCount;
                }
            }
        }

    }


    public static void removeObject(Actor obj) {
        if (obj == null)
            return;

        // Persistent objects are reset in place; others are marked with flag 0x80000 and dirty2 is
        // raised, and stay in their arrays here.
        if (obj.dead2) {
            obj.posX = 0;
            obj.posY = 0;
            obj.state = 0;
            obj.flags = 0;
        } else {
            // Only numbered objects are recorded, and nothing once backupSnapshot is full.
            if (obj.ammo != -1 && backupCount < backupSnapshot.length) {
                backupSnapshot[backupCount++] = obj.ammo;
            }
            obj.flags |= 0x80000;
            dirty2 = true;
        }
    }

    /**
     * Bit 1 resets state and lists, bit 2 the bonus counters and object list, bit 4 input, buffers
     * and the character's sound; runLoadingStep passes 3, bits 1 and 2. Shake counters are always
     * cleared.
     */
    private static void resetByMask(int i) {
        keyReleased = 0;
        keyRepeat = 0;
        if ((i & 1) != 0) {
            resetCheckpoint();
            clearObjectLists();
        }
        if ((i & 0x2) != 0) {
            eventCount = 0;
            bonusCount = 0;
            bonusLevel = 0;
            cellSize = 0;
            bonusTotal = 0;
            bonusA = 0;
            bonusB = 1;
            bonusHits = 0;
            // Only the mask 0xff keeps bonusLevel2; any other mask with bit 2 clears it.
            if (i != 0xff)
                bonusLevel2 = 0;
            incEntList();
        }

        if ((i & 0x4) != 0) {
            setInputLock(2);
            bufferY = -1;
            bufferX = -1;
            dirty = true;
            state = 16;
            syncSoundPlayer();
            // A characterType outside 0 to 3 plays no sound.
            switch (characterType) {
                case 0:
                    playSound(10);
                    break;
                case 1:
                    playSound(4);
                    break;
                case 2:
                    playSound(1);
                    break;
                case 3:
                    playSound(2);
                    break;
            }
        }

        // Runs whatever the mask: on level 0 with linkedPgsSprites[0] still zero, startTask(1, 0) is
        // called.
        if (levelIndex == 0){
            if (linkedPgsSprites[0] == 0){
                startTask(1, 0);
            }
        }
    }


    /**
     * Drops the loaded level's data so it can be collected, resets wider state only when
     * hoverIndex differs from levelIndex, then empties the object lists.
     */
    private static void resetLevelState() {
        if (settings != null) {
            settings.posX = 0;
            settings.posY = 0;
        }
        cameraOffsetX = 0;
        cameraOffsetY = 0;
        skyTileIds = null;
        byteBuffer = null;
        imgSkySprites = null;
        musicData = null;
        scriptData = null;

        unloadStringTable(3);
        // -1 marks no level loaded; loadLevel sets it to the loaded index.
        imageIndex = -1;
        if (hoverIndex != levelIndex) {
            resetCheckpoint();
        }
        System.gc();
        clearObjectLists();
    }


    private static void clearObjectLists() {
        // Each array is null-checked because they exist only after loading stage 48; loop bounds
        // match the allocated sizes.
        if (activeObjects != null) {
            for (int n = 0; n < 48; ++n) {
                activeObjects[n] = null;
            }
        }
        activeObjectCount = 0;

        if (backgroundSprites != null) {
            for (int n = 0; n < 48; ++n) {
                backgroundSprites[n] = null;
            }
        }
        buttonsBCount = 0;

        if (activeSprites != null) {
            for (int n = 0; n < 232; ++n) {
                activeSprites[n] = null;
            }
        }
        activeCount = 0;

        if (backLayers != null) {
            for (int n = 0; n < 8; ++n) {
                backLayers[n] = null;
            }
        }
        backLayerCount = 0;

        // buttonsK only has its count reset; its entries are left in place.
        buttonsKCount = 0;

        if (buttonsG != null) {
            for (int n = 0; n < 8; ++n) {
                buttonsG[n] = null;
            }
        }
        buttonsGCount = 0;

        if (bulletList != null) {
            for (int n = 0; n < 192; ++n) {
                bulletList[n] = null;
            }
        }
        buttonsDCount = 0;

        if (buttonsF != null) {
            for (int n = 0; n < 16; ++n) {
                buttonsF[n] = null;
            }
        }
        buttonsFCount = 0;

        if (bombObjects != null) {
            for (int n = 0; n < 8; ++n) {
                bombObjects[n] = null;
            }
        }
        bombObjectCount = 0;

        if (buttonsI != null) {
            for (int n = 0; n < 16; ++n) {
                buttonsI[n] = null;
            }
        }
        buttonsICount = 0;

        if (buttonsJ != null) {
            for (int n = 0; n < 20; ++n) {
                buttonsJ[n] = null;
            }
        }

        resetCounters();
    }

    private static void resetCounters() {
        phase = 0;
        // -1 here and below marks an unset value.
        cameraLock = -1;
        scale = 1;
        comboCount = 0;
        cameraMode = 0;
        eventFlags = -1;
        bufferY = -1;
        bufferX = -1;
        // Together with bufferWidth this makes the next renderWorld treat the camera as moved.
        bufferHeight = -1;
        bufferWidth = -1;
        taskActive = false;
        channelLimit = -1;
        cameraDelay = -1;
        cameraSnap = false;
        comboIndex = 0;
        cameraOffsetY2 = 0;
        scrollLimit = 0;
        setScale(2);
        paused = false;
        // Zero turns the stripe overlay off.
        frameSeed = 0;
        dirtyLeft = -1;
        fontLarge = null;

        System.gc();
    }

    private static void runLoadingStep() {
        int progress;

        if (tick == 1) {
            syncSoundPlayer();
            Actor.hitCount = Actor.scoreA;
        }

        drawLoadBar(false, tick);

        drawStoryText();
        // Bar grows from the centre at x 64: frame 26 gives 32, so fillRect(32, 113, 64, 2); frame
        // 52 gives the full 128 pixels.
        progress = (64 * tick / 52);
        screen.setColor(6000848);
        screen.fillRect(64 - progress, 113, progress << 1, 2);

        if (redrawFlags != 0) {
            redrawFlags = 0;
            return;
        }

        // frame is raised before the stage runs, so stage 2 runs on the call that began with frame
        // 1; later calls reach no stage and only draw.
        ++tick;
        if (tick == 2)
            releaseResources(true);
        else if (tick == 3) {
            bodyFont.setClip(3, 0, -1, -1);
            bodyFont.setClip(1, 14, 23, -1);
            bodyFont.setClip(0, 0, -1, -1);
            playSoundEffect(false, false, characterType == 1);
        } else if (tick == 4) {
            // Stages 5 to 25 fill indices 0 to 20.
            sprites = new Sprite[21];
            openLibrary("/s2", false);
        } else if (tick >= 5 && tick <= 25) {
            // load the sprites used by the current character type
            progress = tick - 5;

            // eventCodes[i] holds one bit per character type that needs sprite i; characterType 2
            // tests bit 4.
            if ((eventCodes[progress] & (1 << characterType)) != 0) {
                sprites[progress] = new Sprite();
                sprites[progress].load(readLibraryEntry(progress, false), 0);
                releaseLibraryEntry(progress);
            }
        } else if (tick == 26) {
            // attach the extra image data of the first three sprites
            if (sprites[0] != null) {
                for (int n = 0; n < 3; ++n) {
                    sprites[0].loadPalette(n, readLibraryEntry(21 + n, false));
                }
            }

            if (sprites[1] != null) {
                if (characterType == 0) {
                    Sprite sprite = sprites[1];

                    // For character 0, sets byte 1 of each 5-byte record in group 94 of sprite 1's
                    // data to 1.
                    for (int n = 0; n < sprite.frameCounts[94]; ++n) {
                        sprite.frameData[(sprite.animFrameOffsets[94] + n) * 5 + 1] = 1;
                    }
                }

                for (int n = 0; n < 4; ++n) {
                    sprites[1].loadPalette(n, readLibraryEntry(24 + n, false));
                }
            }

            if (sprites[2] != null) {
                for (int n = 0; n < 1; ++n) {
                    sprites[2].loadPalette(n, readLibraryEntry(28 + n, false));
                }
            }

            // Entries 21 to 28 are read, so the library is closed only after this stage.
            closeLibrary();
        } else if (tick >= 27 && tick <= 47) {
            // Stages 27 to 47 set the initial mode or animation of sprites 0 to 20, skipping any
            // not loaded.
            progress = tick - 27;
            if (sprites[progress] != null) {
                if (progress != 3 && progress != 20) {
                    if (progress == 0) {
                        if (characterType == 2) {
                            sprites[progress].setMode(0);
                        } else {
                            sprites[progress].setMode(-1);
                            if (levelIndex == 1) {
                                sprites[progress].setMode(1);
                            } else if (levelIndex == 9) {
                                sprites[progress].setMode(2);
                            }
                        }
                    } else {
                        sprites[progress].setClip(0, 0, -1, -1);
                    }
                } else {
                    // Sprites 3 and 20 face direction 0 on level 2 and 1 elsewhere.
                    if (levelIndex == 2) {
                        sprites[progress].setClip(0, 0, -1, -1);
                        sprites[progress].palette = 0;
                    } else {
                        sprites[progress].setClip(1, 0, -1, -1);
                        sprites[progress].palette = 1;
                    }

                    if (progress == 18) {
                        sprites[progress].setClip(0, 0, -1, -1);
                    }
                }

                sprites[progress].release();
                System.gc();
            }
        } else if (tick == 48) {
            // Level data is chosen by character type.
            currentLevelData = dataChunks[characterType - 0];

            activeObjects = new Actor[48];
            backgroundSprites = new Actor[48];
            activeSprites = new Actor[232];
            buttonsG = new Actor[8];
            backLayers = new Actor[8];
            // buttonsK is allocated only for character 1, the only one whose lists get type 21811
            // objects from this path.
            if (characterType == 1) buttonsK = new Actor[36];
            bulletList = new Actor[192];
            buttonsF = new Actor[16];
            bombObjects = new Actor[8];
            buttonsI = new Actor[16];

            settings = new Actor();
            // The same camera object is shared with GameObject code.
            Actor.camera = settings;

            // Character 1 gets type 20510, the others 18954; a type outside 0 to 3 leaves player
            // as it was.
            if (characterType == 0) {
                spriteObj2 = new Actor(18954, 0, 0, 0, null);
            } else if (characterType == 1) {
                spriteObj2 = new Actor(20510, 2, 0, 0, null);
            } else if (characterType == 2) {
                spriteObj2 = new Actor(18954, 0, 0, 0, null);
            } else if (characterType == 3) {
                spriteObj2 = new Actor(18954, 0, 0, 0, null);
            }
            Actor.player = spriteObj2;

            System.gc();
        } else if (tick == 49) {
            loadLevel(levelIndex);
        } else if (tick == 50) {
            incNumTrn();

            if (characterType == 1 && levelIndex != 2) {
                optionScreen.palette = 1;
            }
            precacheSkyTiles();
        } else if (tick == 51) {
            // After the level is loaded, state and lists are reset (bits 1 and 2) and progress is
            // saved.
            resetByMask(3);
            accessRecordStore(true);
            setInputLock(2);
            System.gc();
        } else if (tick == 52) {
            // Last stage: start timers, lay out the text and play the sound.
            state = 29;
            bonusTimer = 0;
            wrapText(3, 0, 110, 43);
            syncSoundPlayer();
            playSound(3);
        }
    }

    /**
     * Entries come in blocks of ten: /l0b holds script, music and two string table parts at index,
     * 10+index, 20+index and 30+index; /l0a holds the header and packed map at index and 10+index.
     */
    private static void loadLevel(int index) {
        imageIndex = index;
        System.gc();

        String lvl0Lib = "/l0b";
        openLibrary(lvl0Lib, false);

        scriptData = readLibraryEntry(0 + index, false);
        musicData = readLibraryEntry(10 + index, false);

        loadStringTable(3, readLibraryEntry(20 + index, false),
                readLibraryEntry(30 + index, false));

        closeLibrary();
        lvl0Lib = "/l0a";
        openLibrary(lvl0Lib, false);
        byte[] header = readLibraryEntry(0 + index, false);
        byteBuffer = readLibraryEntry(10 + index, false);

        closeLibrary();
        // Header: width at offset 0, height at 2, table size at 4, then 16-bit table entries from
        // offset 5.
        mapWidth = readShort(header, 0);
        mapHeight = readShort(header, 2);
        chunkCount = mapWidth * mapHeight;
        // Expanded to one byte per map cell; a 20 by 15 map gives 300.
        byteBuffer = decompressRle(byteBuffer, chunkCount);

        // conversion table
        try {
            int size;
            // Up to 255 entries, entry n read from offset 5 + 2n.
            skyTileIds = new short[size = header[4] & 255];
            int n = 0;
            int index2 = 5;

            while (n < size) {
                skyTileIds[n] = readShort(header, index2);
                ++n;
                index2 += 2;
            }

            System.gc();
        } catch (Exception e) {
            System.out.println("conv tables");
            e.printStackTrace();
        }
        // The camera starts at the map's top-left.
        settings.posX = 0;
        settings.posY = 0;
    }

/*
 * Loads level resources and runs the scripted task sequences of a level, keeping all state in
 * static fields. A tile sheet is read from a library and cut into sky images. Placement records
 * become level objects, and checkpoint snapshots of object states are restored when the same stage
 * loads again. A task script is a chain of length-prefixed blocks: startTask finds a block, and
 * updateTask interprets its opcodes frame by frame, driving up to 16 task objects and easing a
 * task camera toward a target. runCommand is the dispatcher that both scripts and level loading
 * call, and endTask and leaveTask hand control back.
 */
/**
 * Every member is static, so all callers share one set of game state.
 */
	public static String jarFilename = "MI3";
	public static String[] textData;
	public static int bgSpeed;
	public static int bgScrollOffset;
	public static int bgScrollLimit;
	public static boolean scanKey;
	public static boolean bgScrolling;
	public static int scaleBase;
	public static int scaleRemainder;
	public static Sprite bigFont;
	public static Sprite tileSheet;
	public static Sprite[] spriteSheets;
	public static boolean cutscenesEnabled = true;
	public static int[] valueTable;
	public static int secretAreaIndex2;
	public static int counterSecondary;
	public static int counterPrimary;
	public static int[] objectTypes;
	public static int cargoSize;
	public static int cargoCapacity;
	public static int contactMsgTimer;
	public static int menuY;
	public static int msgBoxState;
	public static int shopped;
	public static int hp;
	public static int pageSize;
	public static int spriteIdx;
	public static int salesMsg;
	public static int vIndex;
	public static int updateFlags;
	public static int diff;
	public static int sndLoops;
	public static int effectTimer;
	public static short[] skyTileIds;
	public static Image[] imgSkySprites;
	public static int playMode;
	/**
	 * Each entry starts with the object id, which secretArea matches against the live objects when
	 * restoring.
	 */
	public static int[][] savedSpriteStates;
	public static int savedStateCount;
	public static int screenScrollSpeed;
	/**
	 * Fixed-point with 8 fractional bits (tile << 8); -1 in both coordinates means no checkpoint,
	 * so incEntList takes the start from the placement data.
	 */
	public static int checkpointX;
	public static int checkpointY;
	public static boolean checkpointFacing;
	public static int contactMsg;
	/**
	 * Index 0 is 1 once setCheckpoint has run and 0 after resetCheckpoint; the other slots hold a
	 * snapshot of the player's values.
	 */
	public static int[] linkedPgsSprites;
	public static boolean loadingObjects;
	public static int objectLoadCounter;
	public static int progressCount;
	public static int[] progressValues;
	public static int savedProgressCount;
	public static int[] savedProgressValues;
	public static int playerPlaced;
	/**
	 * Byte 0 is skipped; after it come blocks, each led by a 2-byte length that startTask walks
	 * over.
	 */
	public static byte[] taskScript;
	public static boolean taskActive;
	public static boolean sliding;
	/**
	 * Counts down from 19 while a task opens; at 9 or above updateTask does not advance the script
	 * and task objects are not painted.
	 */
	public static int status;
	public static int taskOffset;
	/**
	 * Exclusive end of the current block; taskPos runs from taskOffset up to this value.
	 */
	public static int taskEnd;
	public static int taskPos;
	public static int taskStepCount;
	public static int taskWait;
	/**
	 * The task camera eases from here toward taskTargetX/Y over taskCamSteps frames.
	 */
	public static int taskCamX;
	public static int taskCamY;
	public static int taskTargetX;
	public static int taskTargetY;
	public static int taskCamSteps;
	/**
	 * Sixteen object slots owned by the running task; they are created in startTask and dropped in
	 * endTask.
	 */
	public static Actor[] powStore;
	/**
	 * Thirty-two task variables, set by opcode 46 and read by opcode 27.
	 */
	public static int[] weaponsPURList;
	public static int selIndex;
	/**
	 * -1 means no caption; any other value is the text index paintTaskFrame shows in the top bar.
	 */
	public static int fpsLimit;
	public static boolean scriptLock;
	public static int markerX;
	public static int markerY;

	// Run-length decoder: a set high bit marks a literal run, otherwise the next byte is repeated
	private static byte[] decompressRle(byte[] that, int ln) {
		// Input ends when every byte has been consumed; any unfilled tail of the ln-byte result
		// stays zero.
		byte[] result = new byte[ln];
		int position2 = 0;
		int position3 = 0;
		int length = that.length;
		do {
			if (position2 >= length) {
				return result;
			}
			// The low 7 bits give the run count, so a run is at most 127 bytes. Example: 0x03 0x41
			// writes three 0x41 bytes, while 0x82 0x01 0x02 copies the two bytes 0x01 0x02.
			int length2 = that[position2++] & 0xff;
			if ((length2 & 0x80) == 0) {
				length2 &= 0x7f;
				byte b = that[position2++];
				while (length2-- > 0) {
					result[position3++] = b;
				}
			} else {
				length2 &= 0x7f;
				while (length2-- > 0) {
					result[position3++] = that[position2++];
				}
			}
		} while (true);
	}

	// Loads the tile sheet of the current level
	private static void incNumTrn() {
		// The library name is "/t" followed by the level number, so level 2 opens "/t2"; entry 0
		// of it holds the sheet.
		openLibrary(new StringBuffer().append("/t").append(levelIndex).toString(), false);
		tileSheet = new Sprite();
		tileSheet.load(readLibraryEntry(0, false), 0);
		closeLibrary();
	}

	private static void precacheSkyTiles() {
		try {
			imgSkySprites = new Image[skyTileIds.length];
			for (int j = 0; j < skyTileIds.length; j++) {
				// A negative id leaves a null slot in imgSkySprites.
				if (skyTileIds[j] >= 0) {
					imgSkySprites[j] = tileSheet.getImage(skyTileIds[j]);
				}
			}
			// The sheet is released once its images are cut out, so incNumTrn must run again
			// before another call here.
			tileSheet = null;
			System.gc();
			return;
		} catch (Exception localException) {
			System.out.println("PrecacheSkyTiles()");
			localException.printStackTrace();
			return;
		}
	}

	// Creates the level objects from the placement data
	private static void incEntList() {
		objectLoadCounter = 0;
		loadingObjects = true;
		int pos = 0;
		// A record holds at most 17 values, so its count byte must not exceed 17.
		int[] values = new int[17];
		int[] params = new int[14];
		byte[] data = musicData;
		playerPlaced = 0;
		while (pos < data.length) {
			for (int j = 0; j < 17; j++) {
				values[j] = 0;
			}
			int count = data[pos++] & 0xff;
			for (int j = 0; j < count; j++) {
				// Little-endian 16-bit values, sign-extended by the short cast. Example: 03 05 00
				// 0A 00 FF FF gives 5, 10 and -1.
				values[j] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
			}
			// values[1] and values[2] are tile coordinates, and values[3..16] are passed on as the
			// 14 params.
			int objectId = values[0];
			try {
				int tileX = values[1];
				int tileY = values[2];
				for (int j = 0; j < 14; j++) {
					params[j] = values[j + 3];
				}
				int spriteId = -1;
				int variant = -1;
				if (objectId != 0 && objectId != 25) {
					// objectTypes packs the sprite id in bits 8 to 23 and a variant in the low
					// byte, so 0x000305 gives sprite 3 and variant 5; 255 means no variant and 254
					// asks levelObjectVariant.
					spriteId = objectTypes[objectId] == 0 ? -1 : objectTypes[objectId] >> 8 & 0xffff;
					if ((variant = objectTypes[objectId] & 0xff) == 255) {
						variant = -1;
					} else if (variant == 254) {
						variant = levelObjectVariant();
					}
				} else {
					// the player start
					playerPlaced = 1;
					// The placement position is used only when no checkpoint is set; otherwise the
					// position stored by setCheckpoint wins.
					if (checkpointX == -1 && checkpointY == -1) {
						checkpointX = tileX << 8;
						checkpointY = tileY << 8;
						checkpointFacing = params[0] != 0;
					}
					addObject(spriteObj2);
					if (objectId == 25) {
						spriteObj2.spawn(20510, checkpointX, checkpointY, checkpointFacing, 0, 0);
						// The camera is the negated player position plus a fixed offset, copied
						// into cameraX/Y so the view starts settled.
						settings.posX = -spriteObj2.posX + 23808;
						settings.posY = -spriteObj2.posY + 23552;
						cameraX = settings.posX;
						cameraY = settings.posY;
					} else {
						spriteObj2.spawn(18954, checkpointX, checkpointY, checkpointFacing, params[1], params[2]);
						centerCamera();
						settings.posX = cameraX;
						settings.posY = cameraY;
					}
					markerY = -1;
					markerX = -1;
				}
				if (spriteId >= 0) {
					// The new object is not kept in a variable here.
					new Actor(spriteId, variant, tileX, tileY, params);
				}
			} catch (Exception localException) {
				System.out.println(new StringBuffer().append("error for object ").append(objectId).toString());
				localException.printStackTrace();
			}
		}
		loadingObjects = false;
		// Runs after every object exists, because restoring matches saved states to objects by id.
		secretArea();
		if (contactMsg != 0) {
			runCommand(contactMsg, 1);
		}
		System.gc();
	}

	/**
	 * Gives the variant for placement types marked 254: 9 on level 0, 10 on level 2 and 11 on
	 * every other level.
	 */
	public static int levelObjectVariant() {
		if (levelIndex == 0) {
			return 9;
		}
		if (levelIndex == 2) {
			return 10;
		}
		return 11;
	}

	private static void resetCheckpoint() {
		// With -1 in both coordinates, the next incEntList takes the player start from the
		// placement data.
		checkpointX = -1;
		checkpointY = -1;
		checkpointFacing = false;
		contactMsg = 0;
		savedSpriteStates = null;
		progressCount = 0;
		savedStateCount = 0;
		savedProgressCount = 0;
		linkedPgsSprites[0] = 0;
	}

	// Saves the state of the level objects for a later restart
	private static void saveCheckpoint() {
		savedStage = characterType;
		savedStateCount = 0;
		// Room for 232 saved states per checkpoint.
		savedSpriteStates = new int[232][];
		System.gc();
		for (int j = 0; j < activeCount; j++) {
			// Objects of type 19211 are kept only in states 2, 3 or 13, and types 20510, 18954,
			// 1042, 1043 and 1053 are never saved.
			if ((activeSprites[j].kind == 19211 && (activeSprites[j].state == 3 || activeSprites[j].state == 2 || activeSprites[j].state == 13) || activeSprites[j].kind != 19211)
					&& activeSprites[j].kind != 20510 && activeSprites[j].kind != 18954 && activeSprites[j].kind != 1042 && activeSprites[j].kind != 1043
					&& activeSprites[j].kind != 1053) {
				savedSpriteStates[savedStateCount] = activeSprites[j].saveState();
				savedStateCount++;
			}
		}
		// Progress values are copied only when the player object is not of type 20510; secretArea
		// applies the same test when restoring.
		if (spriteObj2.kind != 20510) {
			for (int l = 0; l < progressCount; l++) {
				savedProgressValues[l] = progressValues[l];
			}
			savedProgressCount = progressCount;
		}
		// secretAreaIndex2 is stashed in screenScrollSpeed here and copied back by secretArea.
		screenScrollSpeed = secretAreaIndex2;
	}

	// Restores the state saved by saveCheckpoint when the same stage is reloaded
	private static void secretArea() {
		// Restores only when the stage now loading is the one that was saved.
		if (savedStage != characterType) {
			return;
		}
		if (spriteObj2.kind != 20510) {
			for (int j = 0; j < savedProgressCount; j++) {
				progressValues[j] = savedProgressValues[j];
			}
			progressCount = savedProgressCount;
		}
		for (int l = 0; l < activeCount; l++) {
			// Every saved entry whose id matches is applied, so duplicate ids are applied in the
			// order they were saved.
			for (int i1 = 0; i1 < savedStateCount; i1++) {
				if (savedSpriteStates[i1][0] == activeSprites[l].ammo) {
					activeSprites[l].restoreState(savedSpriteStates[i1]);
				}
			}
		}
		secretAreaIndex2 = screenScrollSpeed;
	}

	public static void setCheckpoint(int tileX, int tileY, boolean facing, int taskId) {
		// Tiles become fixed-point, so tile 3 gives 768.
		checkpointX = tileX << 8;
		checkpointY = tileY << 8;
		checkpointFacing = facing;
		contactMsg = taskId;
		// A player of type 20510 stores a fixed snapshot instead of reading its properties.
		if (spriteObj2.kind == 20510) {
			linkedPgsSprites[0] = 1;
			linkedPgsSprites[1] = 0;
			linkedPgsSprites[2] = 0;
			linkedPgsSprites[3] = 1;
		} else {
			linkedPgsSprites[0] = 1;
			linkedPgsSprites[1] = spriteObj2.params[5];
			linkedPgsSprites[2] = spriteObj2.params[6];
			linkedPgsSprites[3] = spriteObj2.params[13];
			linkedPgsSprites[4] = spriteObj2.params[14];
			linkedPgsSprites[5] = spriteObj2.params[15];
			linkedPgsSprites[6] = spriteObj2.params[16];
			linkedPgsSprites[7] = spriteObj2.cooldown;
			linkedPgsSprites[8] = spriteObj2.params[23];
			linkedPgsSprites[9] = counterPrimary;
			linkedPgsSprites[10] = counterSecondary;
		}
		// Runs last so that the snapshot shows the objects as they are at the moment the
		// checkpoint is reached.
		saveCheckpoint();
	}

	// Starts the scripted task with the given index; a negative index only shows the loading frame
	public static void startTask(int svId, int tradeMode) {
		// status is set to 19 only when no task is running, so starting a task from inside a task
		// keeps the current letterbox.
		if (!taskActive) {
			taskActive = true;
			status = 19;
		}
		// A negative id sets taskIndex to -1, and updateTask then draws the loading screen and
		// leaves through leaveTask.
		if (svId < 0) {
			taskIndex = -1;
			spriteObj2.flags |= 0x20000000;
			// Clearing the low 8 bits snaps the camera down to a whole unit.
			taskCamX = settings.posX & ~0xff;
			taskCamY = settings.posY & ~0xff;
			taskTargetX = 0;
			taskTargetY = 0;
			taskCamSteps = 0;
			return;
		}
		taskIndex = 0;
		taskScript = scriptData;
		taskOffset = 1;
		taskEnd = readShort(taskScript, taskOffset);
		// Each hop skips the 2 length bytes and the body. Example: with blocks of length 5 and 3
		// and svId 1, the offset goes 1 to 8, the body starts at 10 and taskEnd becomes 13.
		while (taskIndex < svId) {
			taskIndex++;
			taskOffset += 2 + taskEnd;
			taskEnd = readShort(taskScript, taskOffset);
		}
		taskOffset += 2;
		taskEnd += taskOffset;
		taskPos = taskOffset;
		taskStepCount = 0;
		taskWait = 0;
		spriteObj2.flags |= 0x20000000;
		taskCamX = settings.posX & ~0xff;
		taskCamY = settings.posY & ~0xff;
		taskTargetX = 0;
		taskTargetY = 0;
		taskCamSteps = 0;
		powStore = new Actor[16];
		weaponsPURList = new int[32];
		updateFlags = -1;
		if (tradeMode == 1) {
			sliding = true;
		} else {
			sliding = false;
		}
		// With sliding set and status 9, updateTask returns at once; the camera is pinned where it
		// is and status jumps to 8, which skips the opening countdown.
		if (sliding) {
			status = 9;
			updateTask();
			taskTargetX = settings.posX;
			taskTargetY = settings.posY;
			taskCamX = taskTargetX;
			taskCamY = taskTargetY;
			taskCamSteps = 0;
			status = 8;
		}
		// Task 1 in playMode 0 also skips the countdown: the status-9 call sets the player flags,
		// then one real frame runs at status 8.
		if (svId == 1 && playMode == 0) {
			status = 9;
			updateTask();
			status = 8;
			updateTask();
		}
	}

	private static void endTask() {
		if (!taskActive) {
			return;
		}
		taskActive = false;
		sliding = false;
		fpsLimit = -1;
		spriteObj2.flags |= 0x80000000;
		// Clears the 0x20000000 flag set by startTask and the 0x800000 flag set during the task.
		spriteObj2.flags &= 0xdfffffff;
		spriteObj2.flags &= ~0x800000;
		spriteObj2.state = 1;
		spriteObj2.setAnimation(0);
		for (int j = 0; j < buttonsDCount; j++) {
			bulletList[j].flags &= ~0x800000;
		}
		// The object in slot 0 hands its facing bit and position back to the player; Y is raised
		// by 1792, which is seven units in the same 8-bit fixed-point scale.
		if (powStore != null && powStore[0] != null) {
			if ((powStore[0].flags & 1) != 0) {
				spriteObj2.flags |= 1;
			} else {
				spriteObj2.flags &= ~1;
			}
			spriteObj2.posX = powStore[0].posX;
			spriteObj2.posY = powStore[0].posY - 1792;
		}
		powStore = null;
		weaponsPURList = null;
		setInputLock(2);
	}

	// Runs one frame of the current task script
	private static void updateTask() {
		if (status == 9 && !sliding) {
			spriteObj2.flags &= 0x7fffffff;
			spriteObj2.flags |= 0x800000;
		}
		// The loading frame is shown only once the opening countdown has reached 9 or below.
		if (taskIndex == -1) {
			if (status <= 9) {
				paintLoadingScreen();
				drawLoadingText(0);
				leaveTask();
			}
			return;
		}
		if (status >= 9) {
			return;
		}
		// At status 0 selIndex counts frames down; when it reaches 0 the caption is cleared and
		// the top bar is redrawn.
		if (status == 0 && selIndex > 0) {
			selIndex--;
			if (selIndex == 0) {
				fpsLimit = -1;
				redrawFlags |= 1;
			}
		}
		// The end is reached only when the cursor is at the block end and no wait is pending; the
		// camera then snaps to the task camera.
		if (taskPos == taskEnd && taskWait == 0) {
			endTask();
			cameraX = taskCamX;
			cameraY = taskCamY;
			settings.posX = taskCamX;
			settings.posY = taskCamY;
			return;
		}
		if ((keyHeld & 0x8000) != 0 && !sliding) {
			fpsLimit = -1;
			setInputLock(2);
			// Skips the script by running frames until it is finished; the task itself ends on the
			// next call, through the check above.
			while (taskPos != taskEnd || taskWait != 0) {
				updateTask();
			}
			return;
		}
		if ((keyHeld & 0x4020) != 0 && !sliding) {
			fpsLimit = -1;
			setInputLock(2);
			// Fast-forwards until the script finishes or a caption is set (fpsLimit no longer -1),
			// keeping the camera on the task camera at each step.
			while ((taskPos != taskEnd || taskWait != 0) && fpsLimit == -1) {
				updateTask();
				cameraX = taskCamX;
				cameraY = taskCamY;
				settings.posX = taskCamX;
				settings.posY = taskCamY;
			}
			return;
		}
		if (taskCamSteps > 0) {
			// Each frame moves 1/steps of the remaining distance, so the camera lands exactly on
			// the target. Example: from 0 toward 300 in 3 steps gives 100, then 200, then 300.
			taskCamX = ((taskCamSteps - 1) * taskCamX + taskTargetX) / taskCamSteps;
			taskCamY = ((taskCamSteps - 1) * taskCamY + taskTargetY) / taskCamSteps;
			taskCamSteps--;
		}
		for (int j = 0; j < 16; j++) {
			Actor obj;
			// Objects flagged 0x20000000 are frozen; those flagged 0x8000000 are stopped with zero
			// velocity once they arrive.
			if ((obj = powStore[j]) != null && (obj.flags & 0x20000000) == 0) {
				if ((obj.flags & 0x8000000) != 0 && obj.isAnimationDone()) {
					obj.move();
					obj.fireDelay = 0;
					obj.delay = 0;
				}
				obj.advanceAnimation();
			}
		}
		// Runs opcodes until a wait, a blocking arrival check or the block end, so several instant
		// opcodes can run in one frame.
		do {
			if (taskWait > 0) {
				taskWait--;
				return;
			}
			if (taskPos >= taskEnd) {
				return;
			}
			int opStart = taskPos;
			byte opcode = taskScript[taskPos++];
			taskStepCount++;
			switch (opcode) {
				case 11: // move the camera
					{
						short targetX = readShort(taskScript, taskPos);
						taskPos += 2;
						short targetY = readShort(taskScript, taskPos);
						taskPos += 2;
						int steps = taskScript[taskPos++] & 0xff;
						// The camera position is the negated world position in fixed-point, so the
						// target is negated and shifted; 0 steps jumps at once.
						taskTargetX = -(targetX << 8);
						taskTargetY = -(targetY << 8);
						if (steps == 0) {
							taskCamX = taskTargetX;
							taskCamY = taskTargetY;
						}
						taskCamSteps = steps;
						break;
					}
				case 21: // create a task object
					{
						int slot = taskScript[taskPos++] & 0xff;
						// The second byte of the operand is skipped.
						taskPos++;
						int spriteId = taskScript[taskPos++] & 0xff;
						short x = readShort(taskScript, taskPos);
						taskPos += 2;
						short y = readShort(taskScript, taskPos);
						taskPos += 2;
						int animation = taskScript[taskPos++] & 0xff;
						powStore[slot] = new Actor(spriteId, x, y, animation);
						if (spriteId == 0) {
							powStore[slot].flags |= 0x4000000;
						}
						break;
					}
				case 22: // remove a task object
					{
						int slot = taskScript[taskPos++] & 0xff;
						powStore[slot] = null;
						break;
					}
				case 23: // set flags
					{
						int slot = taskScript[taskPos++] & 0xff;
						int mask = readInt(taskScript, taskPos);
						taskPos += 4;
						powStore[slot].flags |= mask;
						break;
					}
				case 24: // clear flags
					{
						int slot = taskScript[taskPos++] & 0xff;
						int mask = readInt(taskScript, taskPos);
						taskPos += 4;
						powStore[slot].flags &= ~mask;
						break;
					}
				case 25: // set the destination
					{
						int slot = taskScript[taskPos++] & 0xff;
						int destX;
						// 255 leaves an axis unset; when both axes are unset the destination mode
						// is cleared instead.
						if ((destX = taskScript[taskPos++] & 0xff) == 255) {
							destX = -1;
						}
						int destY;
						if ((destY = taskScript[taskPos++] & 0xff) == 255) {
							destY = -1;
						}
						if (destX < 0 && destY < 0) {
							powStore[slot].delay = 0;
							break;
						}
						powStore[slot].animId = destX;
						powStore[slot].fireDelay = destY;
						powStore[slot].delay = -1;
						break;
					}
				case 26: // set the animation
					{
						int slot = taskScript[taskPos++] & 0xff;
						int animation = taskScript[taskPos++] & 0xff;
						powStore[slot].setAnimation(animation);
						break;
					}
				case 27: // set the animation offset by a task variable
					{
						int slot = taskScript[taskPos++] & 0xff;
						int animation = taskScript[taskPos++] & 0xff;
						int variable = taskScript[taskPos++] & 0xff;
						// The animation is offset by a task variable: animation 4 with a variable
						// value of 2 plays 6.
						powStore[slot].setAnimation(animation + weaponsPURList[variable]);
						break;
					}
				case 29:
					{
						int slot = taskScript[taskPos++] & 0xff;
						powStore[slot].move();
						break;
					}
				case 30: // set the position
					{
						int slot = taskScript[taskPos++] & 0xff;
						short x = readShort(taskScript, taskPos);
						taskPos += 2;
						short y = readShort(taskScript, taskPos);
						taskPos += 2;
						powStore[slot].posX = x << 8;
						powStore[slot].posY = y << 8;
						break;
					}
				case 33:
					{
						int slot = taskScript[taskPos++] & 0xff;
						int value = taskScript[taskPos++] & 0xff;
						powStore[slot].subState = value;
						break;
					}
				case 41: // wait until the object has arrived
					{
						int slot = taskScript[taskPos++] & 0xff;
						if (!powStore[slot].isAnimationDone()) {
							// Rewinds to the opcode and undoes the step count so that the same
							// check is retried next frame.
							taskPos = opStart;
							taskStepCount--;
							return;
						}
						break;
					}
				case 42: // wait a number of frames
					{
						int frames;
						// The wait is counted down at the top of the loop, so n holds the script
						// for n frames.
						taskWait = frames = taskScript[taskPos++] & 0xff;
						break;
					}
				case 43:
					// Java evaluates arguments left to right, so the command byte is read before
					// its value.
					runCommand(taskScript[taskPos++] & 0xff, taskScript[taskPos++] & 0xff);
					break;
				case 46: // set a task variable
					{
						int variable = taskScript[taskPos++] & 0xff;
						int value = taskScript[taskPos++] & 0xff;
						weaponsPURList[variable] = value;
						break;
					}
				// An unknown opcode uses up only its own byte.
				default:
					break;
			}
		} while (taskPos != taskEnd);
	}

	private static void paintTaskObjects() {
		if (status >= 9) {
			return;
		}
		try {
			// Drawn from slot 15 down, so lower slots appear on top.
			for (int j = 15; j >= 0; j--) {
				if (powStore[j] != null) {
					powStore[j].paint(screen);
				}
			}
			return;
		} catch (Exception localException) {
			System.out.println("PaintTaskObjects()");
			localException.printStackTrace();
			return;
		}
	}

	// Draws the letterbox bars around a running task
	private static void paintTaskFrame() {
		screen.setClip(0, 0, 128, 116);
		int topHeight = 34;
		int bottomHeight = 20;
		if (status > 0) {
			// Each paint moves status down by 2, stopping at 0; the letterbox animation is driven
			// by this countdown.
			status -= 2;
			if (status < 0) {
				status = 0;
			}
			// From 9 upward the bars grow toward half the screen: status 17 gives 58*3/11 = 15,
			// and status 9 gives 58, so they meet. Below 9 they shrink: status 7 gives 47 and
			// status 3 gives 27, and heights never go under 34 on top or 20 below.
			int size = 58 * (status >= 9 ? 20 - status : status + 2) / 11;
			if (status >= 9) {
				topHeight = size;
				bottomHeight = size;
			} else {
				if (size > 34) {
					topHeight = size;
				}
				if (size > 20) {
					bottomHeight = size;
				}
			}
			// During the animation both bars are redrawn every frame.
			redrawFlags |= 3;
		}
		if ((redrawFlags & 1) != 0) {
			redrawFlags &= ~1;
			screen.setColor(0);
			screen.fillRect(0, 0, 128, 0 + topHeight);
			screen.setColor(-16777012);
			screen.drawLine(0, -1 + topHeight, 128, -1 + topHeight);
			screen.setColor(-16777097);
			screen.fillRect(0, -3 + topHeight, 128, 2);
			if (fpsLimit != -1) {
				screen.setColor(4883629);
				spriteSheets[14].draw(screen, 5, 2, 7, 0);
				bodyFont.palette = 3;
				bodyFont.textScroll = 0;
				bodyFont.drawText(screen, getString(3, fpsLimit), 15, 16, 113, 6);
				bodyFont.endText();
			}
		}
		if ((redrawFlags & 2) != 0) {
			redrawFlags &= ~2;
			screen.setColor(0);
			screen.fillRect(0, 116 - bottomHeight, 128, bottomHeight + 0);
			screen.setColor(-16777012);
			screen.drawLine(0, 116 - bottomHeight, 128, 116 - bottomHeight);
			screen.setColor(-16777097);
			screen.fillRect(0, 117 - bottomHeight, 128, 2);
		}
		// The label and soft keys appear only while a started task owns its object slots.
		if (powStore != null) {
			bodyFont.palette = 3;
			bodyFont.drawString(screen, getString(2, 194), 64, 115, 33);
			drawSoftKeys(screen, 46, 47);
		}
	}

	/**
	 * Covers the play area and draws a band with a centred title text.
	 */
	private static void paintLoadingScreen() {
		screen.setClip(0, 0, 128, 116);
		screen.setColor(0);
		screen.fillRect(0, 0, 128, 116);
		screen.setColor(-16777012);
		screen.drawLine(0, 47, 128, 47);
		screen.drawLine(0, 68, 128, 68);
		screen.setColor(-16777097);
		screen.fillRect(0, 48, 128, 20);
		bigFont.palette = 3;
		bigFont.drawString(screen, getString(2, 61), 64, 58, 3);
		bodyFont.palette = 3;
	}

	public static void setScale(int value) {
		scale = value;
		scaleBase = 256 * scale;
		// The value is taken to 11/16, rounded down to a multiple of 256 and mapped back. Example:
		// scale 3 gives 768, then 528, then 512, then 744, leaving a remainder of 24.
		scaleBase = scaleBase * 11 >> 4;
		scaleBase &= ~0xff;
		scaleBase = (scaleBase << 4) / 11;
		scaleRemainder = 256 * scale - scaleBase;
	}

	// Executes a script command with its argument
	public static void runCommand(int command, int value) {
		if (command == 2) {
			selIndex = value;
			return;
		}
		if (command == 3) {
			fpsLimit = value;
			redrawFlags |= 1;
			return;
		}
		// Commands 100 to 199 trigger every object whose group equals the command.
		if (command >= 100 && command <= 199) {
			for (int j = 0; j < activeCount; j++) {
				if (activeSprites[j].height == command) {
					activeSprites[j].handleCommand(value);
				}
			}
		} else if (command == 240) {
			if (spriteObj2.params[16] == 1) {
				spriteObj2.snapToGround();
				spriteObj2.applyPhase(123, 1, false);
				return;
			}
		} else {
			if (command == 241) {
				// A value of 100 can bring health to 0; any other damage leaves at least 1 health
				// and shows effect 88.
				if (value != 100) {
					spriteObj2.cooldown -= value;
					if (spriteObj2.cooldown <= 0) {
						spriteObj2.cooldown = 1;
					}
					spriteObj2.applyPhase(88, 1, false);
				} else {
					spriteObj2.cooldown -= value;
					if (spriteObj2.cooldown <= 0) {
						spriteObj2.cooldown = 0;
					}
				}
				updateFlags |= 0x20000;
				return;
			}
			if (command == 250) {
				playSound(value);
				return;
			}
			if (command == 251) {
				// A value of -1 is ignored during a transition, a script lock or while a linked
				// object has flag 4; otherwise -1 reaches startTask and shows the loading frame.
				if (value == -1 && (Actor.enabled || scriptLock || Actor.firstEnemy != null && Actor.firstEnemy.canAfford(4) || Actor.nearby != null && Actor.nearby.canAfford(4))) {
					return;
				}
				resetEffect();
				startTask(value, 0);
				return;
			}
			if (command == 246) {
				if (cutscenesEnabled) {
					resetEffect();
					startTask(value, 0);
					return;
				}
			} else {
				if (command == 255) {
					if (!Actor.enabled && !scriptLock && (Actor.firstEnemy == null || !Actor.firstEnemy.canAfford(4)) && (Actor.nearby == null || !Actor.nearby.canAfford(4))) {
						startTask(-1, 0);
						return;
					}
					return;
				}
				if (command == 254) {
					scriptLock = value >= 1;
					return;
				}
				if (command == 252) {
					bgSpeed = value;
					bgScrollOffset = 0;
					return;
				}
				if (command == 231) {
					// The value packs the speed in its last two digits and a factor in the
					// hundreds: 305 gives speed 5 and a limit of 3*16<<8 = 12288, and a factor of
					// 0 counts as 1.
					bgSpeed = value % 100;
					bgScrollOffset = 0;
					int factor;
					if ((factor = value / 100) == 0) {
						factor = 1;
					}
					bgScrollLimit = factor * 16 << 8;
					bgScrolling = true;
					// Scrolling is turned off at once when -camera.posY minus the offset is
					// negative.
					if (-settings.posY - bgScrollOffset < 0) {
						bgScrolling = false;
						return;
					}
				} else {
					if (command == 230) {
						scanKey = true;
						return;
					}
					if (command == 253) {
						setScale(value);
						return;
					}
					if (command == 247) {
						if (spriteObj2.params[16] == 1) {
							return;
						}
						resetEffect();
						startEffect();
						// Starts the effect for 80 frames, then runs the value as a command with
						// argument 1.
						effectTimer = 80;
						runCommand(value, 1);
						return;
					}
					if (command == 248) {
						if (spriteObj2.params[16] == 1) {
							return;
						}
						resetEffect();
						if (value >= 1) {
							startEffect();
							effectTimer = value;
							return;
						}
						// A value below 1 stops the effect and releases the script lock.
						scriptLock = false;
						return;
					}
					if (command == 249) {
						// Bits are only ever added to the global flags here; commands that are not
						// handled are ignored.
						Actor.hitCount |= value;
					}
				}
			}
		}
	}

	private static void leaveTask() {
		if (taskActive) {
			// Ends the task only if one is running, then resets the view and sets exitGame to 38
			// with frameIndex back at 0.
			endTask();
		}
		syncSoundPlayer();
		playSound(9);
		state = 38;
		tick = 0;
	}

    /*
     * Members the pieces call that none of them declared, written from their callers.
     */

    /**
     * Clears the key state and ignores new presses for the given number of frames; run counts
     * cooldownTimer down once per visible frame.
     */
    private static void setInputLock(int frames) {
        cooldownTimer = frames;
        keyPressed = 0;
        keyHeld = 0;
        heldKeys = 0;
    }

    public final void keyPressed(int keyCode) {
        if (cooldownTimer > 0) {
            return;
        }
        heldKeys = keyToBit(keyCode);
    }

    public final void keyRepeated(int keyCode) {
        if (cooldownTimer > 0) {
            return;
        }
        heldKeys = keyToBit(keyCode);
    }

    /**
     * A key already seen by a paint is cleared at once; a key pressed and released between two
     * paints is cleared only after the next frame has run, through keyReleasedMask.
     */
    public final void keyReleased(int keyCode) {
        int bit = keyToBit(keyCode);
        if ((keyPressed & bit) != 0) {
            heldKeys &= ~bit;
        } else {
            keyReleasedMask |= bit;
        }
    }

    /**
     * One bit per key: digits 0 to 9 are bits 0 to 9, the device keys up, down, left, right and
     * fire are 0x400 to 0x4000, the soft keys 0x10000 (left) and 0x8000 (right), '*' 0x40000 and
     * '#' 0x80000. Other codes give 0.
     */
    private static int keyToBit(int keyCode) {
        if (keyCode >= 48 && keyCode <= 57) {
            return 1 << (keyCode - 48);
        }
        switch (keyCode) {
            case -1:
                return 0x400;
            case -2:
                return 0x800;
            case -3:
                return 0x1000;
            case -4:
                return 0x2000;
            case -5:
                return 0x4000;
            case -6:
                return 0x10000;
            case -7:
                return 0x8000;
            case -10:
                return 0x100000;
            case -11:
                return 0x200000;
            case 35:
                return 0x80000;
            case 42:
                return 0x40000;
        }
        return 0;
    }

    /**
     * String table index: its bytes go to frameData[index], and frameTiles[index] gets the end
     * offset of each string, read after the u16 count at the head of the table.
     */
    private static void loadStringTable(int index, byte[] chars, byte[] table) {
        frameData[index] = chars;
        int count = readShort(table, 0);
        frameTiles[index] = new short[count];
        for (int i = 0; i < count; i++) {
            frameTiles[index][i] = readShort(table, 2 + i * 2);
        }
    }

    private static void unloadStringTable(int index) {
        frameData[index] = null;
        frameTiles[index] = null;
        System.gc();
    }

    /**
     * String id of table: the bytes from the end of the previous string up to its own end, less
     * the terminating byte. A table that is not loaded or an id out of range gives "".
     */
    public static String getString(int table, int id) {
        if (table < 0 || table >= 5 || frameData[table] == null || id < 0 || id >= frameTiles[table].length) {
            return "";
        }
        int start = id == 0 ? 0 : frameTiles[table][id - 1] & 0xFFFF;
        int length = (frameTiles[table][id] & 0xFFFF) - start - 1;
        if (length <= 0) {
            return "";
        }
        return new String(frameData[table], start, length);
    }

    /** Little-endian, as the library headers; returns the position after the fourth byte. */
    private static int writeInt(byte[] data, int pos, int value) {
        data[pos++] = (byte) value;
        data[pos++] = (byte) (value >> 8);
        data[pos++] = (byte) (value >> 16);
        data[pos++] = (byte) (value >> 24);
        return pos;
    }

    public static short readShort(byte[] data, int pos) {
        return (short) (data[pos] & 255 | (data[pos + 1] & 255) << 8);
    }

    public static int readInt(byte[] data, int pos) {
        return data[pos] & 255 | (data[pos + 1] & 255) << 8 | (data[pos + 2] & 255) << 16 | (data[pos + 3] & 255) << 24;
    }

    /**
     * Opens the pause menu over a minigame: the state is pushed and parked in gameState, and
     * screen 17 shows menu 7.
     */
    private static void handleSelect() {
        pushState();
        gameState = state;
        state = 17;
        loadLevel(7, 1);
        redrawFlags = -1;
    }

    /**
     * Clears the message shown in the status strip (cameraDelay -1 means none) and marks the
     * strip for repainting.
     */
    private static void stopMusic() {
        cameraDelay = -1;
        dirtyFlags |= 0xFFFF;
    }

    /**
     * Object logic for one frame of play: a running task advances one step, then every active
     * object updates.
     */
    private static void preUpdateGame() {
        if (taskActive) {
            updateTask();
        }
        for (int i = 0; i < activeCount; ++i) {
            activeSprites[i].update();
        }
    }

    /**
     * Aims the camera at the player: the target is the negated player position plus half the
     * 186 x 139 view (23808 = 93 << 8, 17792 = 69.5 << 8). It is kept in cameraX/cameraY and in
     * cameraOffsetX/Y, which renderWorld eases toward.
     */
    private static void centerCamera() {
        cameraX = -spriteObj2.posX + 23808;
        cameraY = -spriteObj2.posY + 17792;
        cameraOffsetX = cameraX;
        cameraOffsetY = cameraY;
    }

    /**
     * Status strips over the game view, repainted only where dirtyFlags asks: bits 16 and 17 the
     * bottom strip with the player's energy, bit 0 the top strip with the message in cameraDelay
     * (table 3 text when 0 or more, table 2 text -cameraDelay when below -1). Clears dirtyFlags.
     */
    private static void renderGameView() {
        screen.setClip(0, 0, 128, 116);
        if ((dirtyFlags & 0x30000) != 0) {
            screen.setColor(0);
            screen.fillRect(0, 106, 128, 10);
            bodyFont.palette = 1;
            bodyFont.drawString(screen, "" + spriteObj2.cooldown, 4, 116, 36);
        }
        if (cameraDelay != -1) {
            if ((dirtyFlags & 1) != 0) {
                screen.setColor(0x2B210F);
                screen.fillRect(0, 0, 128, 32);
                bodyFont.palette = 3;
                bodyFont.drawText(screen, cameraDelay >= 0 ? getString(3, cameraDelay) : getString(2, -cameraDelay), 64, 16, 120, 3);
            }
        } else if ((dirtyFlags & 0xFFFF) != 0) {
            screen.setColor(0);
            screen.fillRect(0, 0, 128, 10);
        }
        dirtyFlags = 0;
    }

    /**
     * Advances the animation of the layer 0 objects that ask for it (flag 1) and of the active
     * objects that are on screen, ask for it, or take part in a running task.
     */
    private static void renderOverlay() {
        Actor obj;
        for (int i = 0; i < 48; ++i) {
            if ((obj = backgroundSprites[i]) != null && obj.canAfford(1)) {
                obj.advanceAnimation();
            }
        }
        for (int i = 0; i < activeCount; ++i) {
            if (((obj = activeSprites[i]).flags & 0x40000000) != 0 || obj.canAfford(1) || taskActive) {
                obj.advanceAnimation();
            }
        }
    }

    /**
     * Clip of the world view: the whole 128 x 116 screen, or the 116 x 80 letterbox band while
     * the camera is locked by a task.
     */
    private static void updateScroll() {
        clipX = 0;
        clipY = 0;
        clipWidth = 128;
        clipHeight = 116;
        if (taskActive) {
            clipY = 18;
            clipHeight = 80;
        }
    }

    /**
     * Remembers the view's top-left in whole pixels; renderWorld compares the camera with these
     * values to tell whether it moved.
     */
    private static void updateDirtyRegion(int x, int y) {
        bufferHeight = x;
        bufferWidth = y;
    }

    /**
     * Draws the map tiles under the view stored by updateDirtyRegion: each cell of byteBuffer
     * names an image in imgSkySprites, 255 or a missing image leaves the cell black.
     */
    private static void drawBackground() {
        screen.setClip(clipX, clipY, clipWidth, clipHeight);
        screen.setColor(0);
        screen.fillRect(clipX, clipY, clipWidth, clipHeight);
        if (byteBuffer == null || imgSkySprites == null) {
            return;
        }
        int firstX = bufferHeight >> 4;
        int firstY = bufferWidth >> 4;
        for (int cy = firstY < 0 ? 0 : firstY; cy <= firstY + 8 && cy < mapHeight; ++cy) {
            for (int cx = firstX < 0 ? 0 : firstX; cx <= firstX + 8 && cx < mapWidth; ++cx) {
                int tile = byteBuffer[cx + cy * mapWidth] & 255;
                if (tile != 255 && tile < imgSkySprites.length && imgSkySprites[tile] != null) {

                    screen.drawImage(imgSkySprites[tile], (cx << 4) - bufferHeight, (cy << 4) - bufferWidth, 20);
                }
            }
        }
    }

    /**
     * Lets the player move again after a scripted pause: the timers are cleared and the player
     * stands in state 1 on the ground.
     */
    private static void resetEffect() {
        if (Actor.enabled) {
            Actor.clearTimers();
            spriteObj2.snapToGround();
            spriteObj2.setAnimation(0);
            spriteObj2.state = 1;
        }
    }

    /**
     * Puts the player back into play and points the camera at it.
     */
    private static void startEffect() {
        spriteObj2.snapToGround();
        spriteObj2.state = 1;
        spriteObj2.setAnimation(0);
        spriteObj2.flags &= ~0x20000000;
        centerCamera();
        cameraSnap = true;
    }

    /**
     * Screen 38, the end of a level. finalScore is the sum of the rows drawResults shows for the
     * level (level bonus, item share, params[21] and params[22] of the player or the target share
     * and bonus count, and the penalties), never below 0 and raised with the difficulty. The
     * rating (0 to 4) compares it with the level's full marks, and a score above the stored best
     * replaces it. The next level is unlocked and chosen (level 9 wraps to 0), the record store
     * is written and the results screen 19 follows.
     */
    private static void finishLevel() {
        int items = itemsTotal + levelItems > 0 ? itemsCollected * 100 / (itemsTotal + levelItems) : 100;
        int target;
        if (levelCharacter[levelIndex] == 1) {
            finalScore = 1000 * (1 + levelIndex) + 200 * items + 100 * spriteObj2.params[21] + 1000 * spriteObj2.params[22];
            target = (1000 * (1 + levelIndex) + 20000) * 2;
        } else {
            finalScore = 1000 * (1 + levelIndex) + 100 * items + (targetsTotal > 0 ? 20000 * targetsHit / targetsTotal : 20000) + 300 * bonusCount;
            target = (1000 * (1 + levelIndex) + 30000) * 2;
        }
        finalScore -= 2000 * penaltyCount;
        if (finalScore < 0) {
            finalScore = 0;
        }
        finalScore = finalScore * (difficulty + 2) / 2;
        if (finalScore * 100 / 25 < target) {
            rating = 0;
        } else if (finalScore * 100 / 45 < target) {
            rating = 1;
        } else if (finalScore * 100 / 75 < target) {
            rating = 2;
        } else if (finalScore * 100 / 90 < target) {
            rating = 3;
        } else {
            rating = 4;
        }
        if (finalScore > bestScores[levelIndex]) {
            bestScores[levelIndex] = finalScore;
            bestRatings[levelIndex] = (byte) rating;
        }
        if (maxProgress <= levelIndex + 1 + difficulty * 10) {
            maxProgress = levelIndex + 2 + difficulty * 10;
        }
        if (levelCount <= levelIndex + 1) {
            levelCount = levelIndex + 2;
        }
        if (levelCount > 10) {
            levelCount = 10;
        }
        levelIndex = levelIndex == 9 ? 0 : levelIndex + 1;
        characterType = levelCharacter[levelIndex];
        accessRecordStore(true);
        state = 19;
        tick = 0;
    }

    /**
     * Screen 28 setup: this version has no board or word list for the third minigame, so only
     * its clock and end state are armed.
     */
    private static void loadIntroSprites() {
        initialized = true;
        endTimer = -1;
        endResult = 1;
        timeLeft = 3600 / (5 + difficulty);
    }

    /**
     * Paints the third minigame's backdrop into backBuffer: the narrow title bar with text 93.
     */
    private static void loadOutroSprites() {
        drawMessageBox(93, -1);
    }

    /**
     * Screen 25, the third minigame. With no board in this version it shows the backdrop and the
     * clock until the time runs out, which ends it as lost; select opens the pause menu.
     */
    private static void updateNameEntry() {
        if (endTimer == -1) {
            if (--timeLeft <= 0) {
                timeLeft = 0;
                endTimer = 13;
                endResult = 1;
            }
        } else if (endTimer > 0) {
            --endTimer;
        }
        screen.setClip(0, 0, 128, 116);
        screen.drawImage(background, 0, 0, 20);
        updateTimer(300, 12, false, false);
        if ((keyHeld & 0x10000) != 0) {
            handleSelect();
            return;
        }
        needsRedraw();
    }

    /**
     * Screen 27 setup, the pipe puzzle for row pair phase of layoutTable: tile types from the
     * first row, rotations from the second, fresh side flags, the cursor on cell 4 beside the
     * inlet and the clock started (600 frames at difficulty 0).
     */
    private static void loadRoundBonus() {
        initialized = true;
        highlightTimer = -1;
        cursorIndex = 4;
        penaltyCell = 0;
        endResult = -1;
        tileTypes = new int[16];
        colOffsets = new int[16];
        tileEdges = new int[16][4];
        for (int i = 0; i < 16; ++i) {
            tileTypes[i] = layoutTable[phase * 2 + 0][i];
            colOffsets[i] = layoutTable[phase * 2 + 1][i];
            resetTile(i);
        }
        endTimer = -1;
        penaltyTimer = -1;
        timeLeft = 3000 / (5 + difficulty);
    }

    /**
     * Side flags of one pipe cell: inner sides get bit 1 and the open sides of its tile bit 2.
     * Type 0 opens two opposite sides, 1 two adjacent sides, 2 three, 3 one and 4 all four,
     * turned by the cell's rotation.
     */
    private static void resetTile(int cell) {
        if (cell / 4 != 0) {
            tileEdges[cell][0] = 1;
        }
        if (cell % 4 != 3) {
            tileEdges[cell][1] = 1;
        }
        if (cell / 4 != 3) {
            tileEdges[cell][2] = 1;
        }
        if (cell % 4 != 0) {
            tileEdges[cell][3] = 1;
        }
        int turn = colOffsets[cell];
        switch (tileTypes[cell]) {
            case 0:
                tileEdges[cell][turn] |= 2;
                tileEdges[cell][(turn + 2) % 4] |= 2;
                break;
            case 1:
                tileEdges[cell][(turn + 1) % 4] |= 2;
                tileEdges[cell][(turn + 2) % 4] |= 2;
                break;
            case 2:
                tileEdges[cell][(turn + 1) % 4] |= 2;
                tileEdges[cell][(turn + 2) % 4] |= 2;
                tileEdges[cell][(turn + 3) % 4] |= 2;
                break;
            case 3:
                tileEdges[cell][(turn + 2) % 4] |= 2;
                break;
            case 4:
                tileEdges[cell][0] |= 2;
                tileEdges[cell][1] |= 2;
                tileEdges[cell][2] |= 2;
                tileEdges[cell][3] |= 2;
                break;
        }
    }

    /**
     * Minigame clock: minutes and seconds in fontM2 digits (period frames per second, the colon
     * blinking) and a bar of 12 segments for the time left out of maxTime. The digits sit at the
     * top, or at the bottom when low is set; blink makes them flash once under 10 seconds.
     */
    private static void updateTimer(int maxTime, int period, boolean low, boolean blink) {
        if (fontM2 == null) {
            return;
        }
        int y = low ? 104 : 4;
        screen.setClip(0, 0, 128, 116);
        if (timeLeft / (60 * period) == 0 && timeLeft / (10 * period) == 0) {
            if (blink && (timeLeft & 1) == 0) {
                return;
            }
            fontM2.palette = 1;
        } else {
            fontM2.palette = 0;
        }
        fontM2.draw(screen, timeLeft / (60 * period) % 10, 40, y, 0, 0, 0);
        if (timeLeft % period < period >> 1) {
            fontM2.draw(screen, 10, 52, y, 0, 0, 0);
        }
        fontM2.draw(screen, timeLeft % (60 * period) / (10 * period), 60, y, 0, 0, 0);
        fontM2.draw(screen, timeLeft % (10 * period) / period, 72, y, 0, 0, 0);
        for (int i = 0; i < 12; ++i) {
            fontM2.draw(screen, i < timeLeft / (maxTime / 12) ? 11 : 12, 22 + i * 7, y + 8, 0, 0, 0);
        }
    }

    /**
     * End of a minigame: while endTimer runs below 12 a band flashes text 103 (won, endResult -1)
     * or 104 (lost); at 0 endMinigame runs and true tells the caller to stop this frame.
     */
    private static boolean needsRedraw() {
        if (endTimer < 12 && endTimer >= 0) {
            boolean dark = (endTimer & 3) < 2;
            screen.setClip(0, 0, 128, 116);
            screen.setColor(dark ? 0 : endResult == -1 ? 0x18FF00 : 0xFF0000);
            screen.fillRect(0, 41, 128, 34);
            screen.setColor(dark ? 0x1C46 : endResult == -1 ? 0xA500 : 0xA50000);
            screen.drawLine(0, 41, 128, 41);
            screen.drawLine(0, 74, 128, 74);
            titleFont.palette = endResult != -1 ? 2 : dark ? 1 : 3;
            titleFont.drawText(screen, getString(2, endResult == -1 ? 103 : 104), 64, 58, 128, 3);
        }
        if (endTimer == 0) {
            endMinigame(endResult == -1);
            return true;
        }
        return false;
    }

    /**
     * Drops the minigame sprites and the level's object lists before play is rebuilt.
     */
    private static void freeMinigameResources() {
        outroSprite = null;
        gridSprite = null;
        boardSprite = null;
        fontM2 = null;
        fontM3 = null;
        tileEdges = null;
        clearObjectLists();
        System.gc();
    }

    /**
     * Back to play after a minigame: levelStatus 0 and a full repaint of the view and its
     * strips. The three flags of the caller are not needed by this version.
     */
    private static void initLevel(boolean restart, boolean reload, boolean bonus) {
        levelStatus = 0;
        dirtyFlags = -1;
        redrawFlags = -1;
    }
}
