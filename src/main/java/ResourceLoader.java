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
    public static int screen2;                                 // current screen/state machine id
    public static int nextState;
    /**
     * hideNotify parks screen 16 here when it moves in-game play to screen 17.
     */
    public static int gameState;                                // parked game state while overlays are up
    public static String[] hudLabels;
    public static int frame = 0;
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
    public static volatile boolean running = false;                              // true = inside paint(), re-entrancy guard

    public static Sprite smallFont;
    public static Sprite logoScreen;
    public static Sprite bodyFont;
    public static Sprite titleFont;
    public static Sprite optionScreen;
    public static Sprite[] sprites;

    public static Sprite backgroundSprite;
    public static Sprite buttonSprite;
    public static Sprite iconSet;
    public static GameObject settings;
    public static GameObject player;
    public static GameObject fontLarge;
    public static int fadeFrames;
    public static int elapsed;
    private static int[] keyMasks = {0x40000, 0x80000, 2, 8, 128, 512, 0x80000};
    private static int bottomLimit = 0;
    public static boolean fadeActive = false;
    public static int phase = 0;
    public static int frameCount = 0;
    /**
     * The main loop's frame period is scale * 1000 / 10 ms, so 1 gives 100 ms frames (about 10 per
     * second) and 2 gives 200 ms; larger values slow the game down.
     */
    public static int scale = 1;                                        // game speed multiplier
    public static boolean commandsEnabled = true;
    public static boolean musicOn = true;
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
    public static SoundServer soundPlayer;                             // background thread sound player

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
    public static int[] levelIds;
    public static int[] dirStack;
    public static int currentSound;
    public static int currentLevel;
    public static int cursorIndex;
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
    public static int charPos;
    public static int flagD;
    public static String currentText;
    public static String[] textLines;
    public static boolean blinkOn;
    private static String pendingLabel;
    private static long durationMs;
    private static long endMillis;
    public static Sprite introSprite;
    public static Sprite outroSprite;
    public static Sprite numberSprite;
    public static Sprite bonusSprite;
    public static Sprite menuSprite;
    public static int[] animIndices;
    public static int[] animTimes;
    public static int[] animOffsets;
    public static boolean[] enabledFlags;
    public static int buttonRow;
    public static int buttonCol;
    public static int dirX;
    public static int dirY;

    public static final int[] directionOrder;
    public static boolean initialized;
    public static boolean showMenu;
    public static boolean canContinue;
    public static int animTimer;
    public static int blinkTimer;
    public static int[] lookupA;
    public static final int[][] lookupB;

    public static Sprite cursorSprite;
    public static int hudX;
    public static int coinCount;
    public static int bulletCount;
    public static int bossPhase;

    public static final int[][] layoutTable;
    public static int[] rowOffsets;
    public static int[] colOffsets;
    public static int[][] tileEdges;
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
    public static GameObject[] activeObjects;
    public static int activeObjectCount;
    public static GameObject[] backgroundSprites;
    public static int buttonsBCount;
    public static GameObject[] activeSprites;
    public static int activeCount;
    public static GameObject[] bulletList;
    public static int buttonsDCount;
    public static GameObject[] backLayers;
    public static int backLayerCount;
    public static GameObject[] buttonsF;
    public static int buttonsFCount;
    public static GameObject[] buttonsG;
    public static int buttonsGCount;
    public static GameObject[] bombObjects;
    public static int bombObjectCount;
    public static GameObject[] buttonsI;
    public static int buttonsICount;
    public static GameObject[] buttonsJ;
    public static GameObject[] buttonsK;
    public static int buttonsKCount;
    public static boolean dirty2;

    public static byte[] currentLevelData;
    public static byte[][] dataChunks;
    public static int mapWidth;
    public static int mapHeight;
    public static int chunkCount;

    public static short[] shortData;
    public static byte[] byteBuffer;
    public static Image[] images;

    public static int imageIndex;
    public static int[][] imageRects;
    public static int rectX;
    public static int hoverIndex;
    public static int rectW;
    public static int rectH;
    public static int rectIndex;
    public static boolean flipped;
    public static int pendingEffect;
    public static int[] cellStates;
    public static boolean cellsChanged;
    public static int cellX;
    public static int activeCount2;
    public static int[] activeSnapshot;
    public static int backupCount;
    public static int[] backupSnapshot;
    public static int cellIndex;
    public static byte[] scriptData;
    public static byte[] musicData;

    public static boolean cameraLocked;
    public static boolean cutsceneSkippable;
    public static int taskStage;
    public static int taskIndex;
    public static int pitchLevel;
    public static int panLevel;
    public static int reverbLevel;
    public static int opCount;
    public static int beatCount;
    public static int barCount;
    public static int cameraTargetY;
    public static int moveStepX;
    public static int channelCount;
    public static int channelIndex;
    public static GameObject[] channelSlots;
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
    public static int keyReleased;
    public static int keyRepeat;
    public static boolean cameraMoved;
    public static int frameSeed;
    public static int keyPressed;                                // key state seen by the previous paint
    public static int keyHeld;                                // keys newly pressed since the previous paint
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
            SoundServer.stopLoop();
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
        switch (screen2) {
            case 6:
            case 17:
                if (currentLevel == 6) {
                    return;
                }

                if (screen2 == 6) {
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
                gameState = screen2;
                screen2 = 17;
                loadLevel(3, 1);
                return;
            case 23:
            case 24:
            case 25:
                // Screens 23 to 25 call hideOverlay and change nothing else here.
                hideOverlay();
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

            while (screen2 != 0) {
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
                    switch (screen2) {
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
                            updateChooser();
                            break;
                        case 10:
                            initScroll();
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
                            updateIntro();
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
                            updateText();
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
                        libStream.read(libCache[n]);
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
                    libStream.skip(offsetDiff);
                }

                data = new byte[nbytes];
                libStream.read(data);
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
            soundPlayer.loadSounds(isFirstRun, directPlay, resetPlay);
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
            SoundServer.queueSound(soundId);
        }
    }

    /**
     * Used before display changes and on hide so that playback stops first; does nothing until the
     * player exists.
     */
    private static void syncSoundPlayer() {
        if (soundPlayer != null) {
            soundPlayer.stopPlayback();
        }
    }

    /**
     * Reports false before the player exists.
     */
    private static boolean isSoundBusy() {
        return soundPlayer != null ? SoundServer.isAnyPlaying() : false;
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
            GameObject.current = null;
            Sprite.counters[0] = 0;
            SoundServer.pendingSound = -1;
            soundPlayer = new SoundServer();
            Thread soundThread;
            (soundThread = new Thread(soundPlayer)).start();
            System.gc();
            background = Image.createImage(143, 116);
            backBuffer = background.getGraphics();
            openLibrary("/d1", true);
            Sprite.sharedData = readLibraryEntry(0, false);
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
        screen2 = 1;
        System.currentTimeMillis();
        repaintAndService();
        runTimedLoop(30, 100);
        smallFont = null;
        System.gc();
        screen2 = 2;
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
        screen2 = 4;
        loadTitleAssets();
        screen2 = 6;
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
        advanceLoadBar();
        titleFont = new Sprite();
        titleFont.load(readLibraryEntry(0, false), 0);
        titleFont.prepare();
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
            backBuffer.drawLine(0, 103, 128, 103);
        }

        // bodyFont's palette is set to 3 before drawButtonLabels, which receives the progress
        // value unchanged.
        bodyFont.palette = 3;
        drawButtonLabels(progress);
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
     * Copies the chosen page and choice into levelIndex and characterType, sets charPos to the
     * full length of string 60 and moves to screen 15. All text is drawn into backBuffer rather
     * than screen, so this works outside paint(); the title is string 3 + levelIndex and the
     * second value is string 23 + characterType, both from table 2.
     */
    private static void enterLevelSelect() {
        levelIndex = pageIndex;
        characterType = choiceFlag;
        currentText = getString(2, 60);
        charPos = currentText.length();
        screen2 = 15;
        drawDialog(36, -1, 46, 47);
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
        frame = 0;
    }

    /**
     * smallFont is set to null when the splash ends, so a late paint of screen 1 draws nothing.
     */
    private static void drawSplashFrame() {
        if (smallFont != null) {
            screen.setColor(0);
            screen.fillRect(0, 0, 128, 116);
            smallFont.drawFrame(screen, 0, 64, 58, 0, 0, 0);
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
            logoScreen.drawFrame(screen, 0, 64, 58, 0, 0, 0);
        } else {
            bodyFont.palette = 3;
            bodyFont.drawStringBox(screen, getString(0, 0), 64, 58, 128, 3);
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
        currentSound = -1;
        actionMode = 1;
        bestScores = new int[11];
        bestRatings = new byte[11];
        levelCharacter = new int[]{3, 3, 1, 2, 2, 1, 0, 0, 0, 0};
        eventCodes = new int[]{13, 13, 2, 2, 2, 15, 13, 13, 13, 1, 4, 8, 13, 2, 13, 2, 2, 13, 2, 13, 2};
        objectTypeData = new int[]{0, 4918017, 4921344, 4459774, 4459774, 4459774, 4460031, 3585, 266239, 266254, 263935, 262655,
                262911, 262918, 267519, 267774, 6419, 0, 269054, 267795, 268037, 267016, 0, 269576, 266760, 0, 5317634,
                5580804, 5319426, 6631171, 6631427, 6367748, 5319952, 5320194, 5583619};
        dirty = false;
        levelCount = 1;
        maxProgress = 1;
        levelIndex = 0;
        characterType = levelCharacter[levelIndex];
        bonusTimer = 0;
        pressedKeys = 0;
        charPos = 0;
        flagD = 0;
        currentText = null;
        textLines = null;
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
        cellStates = new int[12];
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

}
