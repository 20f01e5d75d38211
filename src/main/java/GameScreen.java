/*
 * Runs the game on one canvas and one thread. The constructor starts the thread; run() plays the
 * startup screens and then repaints about every 100 ms until screenState is 0, after which the
 * save is written and the MIDlet is destroyed. Each paint() works out which keys were newly
 * pressed and dispatches on screenState to a screen routine here or in GameScreens or MenuScreen;
 * all of them share this class's static graphics, back buffer, key masks, stateTicks and
 * repaintFlags. Level loading runs one step per frame in updateLoading. Gameplay frames run actor
 * logic, the event-script interpreter, camera easing and layered drawing.
 */
import com.samsung.util.AudioClip;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends Canvas implements Runnable
{
    /**
     * Seeded from the clock at class load; nextRandom replaces it on every call, so all random
     * draws share this one sequence.
     */
    public static int randomSeed = (int)System.currentTimeMillis();
    public static String appVersion = "x.x.x";
    public static String versionKey = "MIDlet-Version";
    /**
     * Name of the record store that persistSave opens, creating it if absent; only the first
     * record in it is used.
     */
    public static String recordStoreName = "MI3";
    public static int cameraMode;
    public static int cameraYOffset;
    /**
     * Selects what paint() draws and updates each frame. The value 0 ends the loop in run(), which
     * then saves and exits.
     */
    public static int screenState;
    /**
     * Screen that updateFade and updateMessage switch back to when a message set up by showMessage
     * ends.
     */
    public static int returnState;
    /**
     * Screen that was active before the in-game menu (17) opened; drawMenuItems rebuilds its
     * background only when this is 16 and redraws fully when it is 23, 24 or 25.
     */
    public static int previousState;
    public static String[] menuLabels;
    /**
     * Frame counter for the current screen, reset by pushState, popState and several screens.
     * updateLoading uses it as its step number, and other screens redraw when it equals 1.
     */
    public static int stateTicks = 0;
    /**
     * Set by requestRepaint; the next flushRepaint makes this canvas the current displayable again
     * before repainting.
     */
    public static boolean refreshPending = false;
    /**
     * True between hideNotify and showNotify. While it is set, run() and waitFrames spin without
     * repainting, and paint() returns after updating the key snapshot.
     */
    public static boolean paused = false;
    /**
     * Guards paint() against being entered again while a frame is still running; a nested call
     * returns at once.
     */
    public static volatile boolean painting = false;
    public static Sprite titleSprite;
    public static Sprite logoSprite;
    public static Sprite textSprite;
    public static Sprite labelSprite;
    public static Sprite tileSet;
    public static Sprite[] menuSprites;
    public static Actor cameraActor;
    public static Actor playerActor;
    public static Actor targetActor;
    public static int flashFrames;
    public static int[] hudFlags = { 262144, 524288, 2, 8, 128, 512, 524288 };
    public static int frameIndex = 0;
    public static boolean levelActive = false;
    public static int phase = 0;
    public static int speedScale = 1;
    public static boolean soundEnabled = true;
    public static boolean vibrationEnabled = true;
    /**
     * Redraw request bits. -1 asks a screen for a full redraw, 0 means nothing is pending; the
     * event overlay uses bit 1 for the top bar and bit 2 for the bottom bar, and updateFade uses
     * the same two bits.
     */
    public static int repaintFlags = -1;
    public static int[][] menuLinks = { { 49, 1, 2, 4, 10, 49, 43 }, { 4, 5, 7, 6, 9, 25, 42, 43 }, { 5, 11, 13, 17, 42, 43 },
            { 49, 30, 5, 7, 31, 32, 10, 42, 43 }, { 36, 37, 38, 42, 43 }, { 33, 34, 35, 42, 43 }, { 39, 40, 41, 49, 43 },
            { 49, 30, 11, 13, 32, 10, 42, 43 }, { 25, 26, 27, 28, 42, 43 } };
    public static boolean musicEnabled = true;
    /**
     * Raw clip data per sound id, 17 slots. loadGameAssets fills it, playSound reads it, and
     * clearSoundData empties it.
     */
    public static byte[][] soundData = new byte[17][];
    public static AudioClip currentClip;
    public static int menuTimer;
    public static Graphics screenGraphics;
    /**
     * Progress count for the menu loading bar. While it is -1, tickLoadProgress does nothing;
     * drawLoadingBar scales it against 20.
     */
    public static int loadProgress = -1;
    /**
     * Three parallel stacks hold the screen state, the GameScreens page and the cursor.
     * stackPointer is -1 when they are empty, and at most 8 nested entries fit.
     */
    public static int[] stateStack = new int[8];
    public static int[] stateExtraStack = new int[8];
    public static int[] stateFlagStack = new int[8];
    public static int stackPointer = -1;
    public static int levelCount = 0;
    public static int selectedIndex;
    /**
     * Credit line y offsets in pixels from the top of the scroll, or -1 for lines that take up
     * space but are not drawn. Built by initCredits.
     */
    public static int[] menuItemOffsets;
    /**
     * Credits scroll state: total scroll length, current offset in pixels, last 8-pixel row drawn,
     * ring slot in the back buffer, and speed in 8.8 fixed point.
     */
    public static int scrollHeight;
    public static int scrollOffset;
    public static int scrollRow;
    public static int scrollLines;
    public static int scrollSpeed;
    /**
     * Highest level reached; computeResults raises it to one past the finished world and caps it
     * at 8. Stored as one byte in the save.
     */
    public static int unlockedLevel;
    public static int unlockedStage;
    public static int difficulty;
    /**
     * World being played, 0 to 7. worldClass is always refreshed from worldClassTable whenever
     * this changes through loading or results.
     */
    public static int currentWorld;
    public static int worldClass;
    /**
     * World and class chosen before loading starts; showLevelSelect copies them into currentWorld
     * and worldClass.
     */
    public static int pendingWorld;
    public static int pendingClass;
    /**
     * Level statistics that computeResults turns into a score. applyEventFlags bit 2 clears them,
     * and deaths is cleared too unless the flags value is 255.
     */
    public static int killCount;
    public static int totalEnemies;
    public static int bonusBase;
    public static int hitCount;
    public static int comboSum;
    public static int streak;
    public static int deaths;
    /**
     * Best score and rank per world; persistSave stores slots 0 to 7.
     */
    public static int[] bestScores = new int[9];
    public static byte[] bestRanks = new byte[9];
    public static int scoreValue;
    public static int rankValue;
    public static int savedFlags;
    /**
     * World class of each world 0 to 7. The class chooses sounds, sprite slots, tile set and
     * player setup.
     */
    public static int[] worldClassTable = { 3, 3, 2, 2, 0, 0, 0, 0 };
    /**
     * One mask per sprite slot 0 to 20. Bit n set means the slot is loaded when worldClass is n;
     * for example, 13 is binary 1101, so classes 0, 2 and 3 load it and class 1 does not.
     */
    public static int[] screenMaskTable = { 13, 13, 2, 2, 2, 15, 13, 13, 13, 1, 4, 8, 13, 2, 13, 2, 2, 13, 2, 13, 2 };
    /**
     * Indexed by level-script object kind. A non-zero entry packs the actor type in bits 8 to 23
     * and a variant in the low byte, where 255 means no variant and 254 means worldObjectVariant.
     */
    public static int[] tileFlagTable = { 0, 4918017, 4921344, 4459774, 4459774, 4459774, 4460031, 3585, 266239, 266254, 263935,
            262655, 262911, 262918, 267518, 267774, 6419, 0, 269054, 267795, 268037, 267016, 0, 269576, 266760 };
    public static boolean needsClear = false;
    private static String pendingTitle;
    private static long messageDuration;
    private static long messageStart;
    /**
     * Number of 8-pixel rows that computeClipRect removes from the top and bottom of the play
     * area; 0 disables the margin.
     */
    public static int clipMargin;
    public static int tutorialStep;
    public static int hudTimer;
    public static int pendingDelay;
    /**
     * Actor tables, allocated at loading step 48. Each count is the number of slots in use. The
     * pickup table is a 48-slot ring, and the other tables are filled from slot 0 upward.
     */
    public static Actor[] staticProps;
    public static int staticCount;
    public static Actor[] pickupTable;
    public static int pickupCount;
    public static Actor[] activeObjects;
    public static int activeCount;
    public static Actor[] collidables;
    public static int collidableCount;
    public static Actor[] powerupTable;
    public static int powerupCount;
    public static Actor[] ammoTable;
    public static int ammoCount;
    public static Actor[] enemyTable;
    public static int enemyCount;
    public static Actor[] keyTable;
    public static int keyCount;
    public static Actor[] coinTable;
    public static int coinCount;
    public static Actor[] reserveTable;
    /**
     * Set by markObjectRemoved; updateObjects then compacts activeObjects and collidables at the
     * end of the frame.
     */
    public static boolean objectsChanged;
    /**
     * worldTiles entry for the current world class. tileAt returns its byte for a tile number.
     */
    public static byte[] tileIndexMap;
    /**
     * One tile value table per world class, read once while the menu loads.
     */
    public static byte[][] worldTiles;
    public static int mapWidth;
    public static int mapHeight;
    public static int mapSize;
    /**
     * From the map header: for each cell byte value, a tile-set frame number, or a negative number
     * for an empty cell. tileImages lines up with it index for index.
     */
    public static short[] tileIndex;
    /**
     * Map cells in row-major order, mapWidth by mapHeight bytes after RLE decoding; each byte
     * indexes tileIndex and tileImages.
     */
    public static byte[] mapCells;
    public static Image[] tileImages;
    public static int loadedMap;
    /**
     * Checkpoint snapshot. Each entry is an actor's saveState array, savedCount counts them, and
     * savedWorld and savedFrame record the world and menuTimer value at save time.
     */
    public static int[][] savedObjects;
    public static int savedCount;
    public static int savedWorld;
    public static int savedFrame;
    /**
     * Respawn point in 8.8 fixed point; -1 and -1 mean no checkpoint, so spawnObjects takes the
     * player start from the level script.
     */
    public static int spawnX;
    public static int spawnY;
    public static boolean spawnFlip;
    /**
     * Trigger that spawnObjects runs again with value 1 after respawning from a checkpoint; 0
     * means none.
     */
    public static int pendingEvent;
    /**
     * Slot 0 is 1 once setCheckpoint has run, which also stops applyEventFlags from starting world
     * 0's event 1 again. Slots 1 to 10 hold player values and stats copied at that moment.
     */
    public static int[] hudValues;
    /**
     * While spawnObjects reads the level script, each added object gets the next serial number in
     * script order. spawnSerials collects the serials of removed objects, and restoredSerials
     * holds the list saved at the checkpoint, which addObject skips.
     */
    public static boolean recordingSpawns;
    public static int spawnSerial;
    public static int spawnSerialCount;
    public static int[] spawnSerials;
    public static int restoredCount;
    public static int[] restoredSerials;
    public static int tableCursor;
    /**
     * Current map's object script and event script blocks, loaded by loadMap.
     */
    public static byte[] levelScript;
    public static byte[] eventScript;
    /**
     * Event cutscene state. inEvent is set while a script or end sequence runs, and eventSkipped
     * is set when it was started with mode 1. eventTimer drives the bar animation and lets the
     * script run below 9.
     */
    public static boolean inEvent;
    public static boolean eventSkipped;
    public static int eventTimer;
    public static int eventIndex;
    /**
     * Script cursor: scriptPos and scriptEnd bound the active script, and scriptPc is the next
     * opcode. waitTicks pauses the interpreter for frames.
     */
    public static int scriptPos;
    public static int scriptEnd;
    public static int scriptPc;
    public static int scriptSteps;
    public static int waitTicks;
    /**
     * Scripted camera target, and the slide goal with its remaining steps, all in negated 8.8
     * units like cameraX.
     */
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int slideX;
    public static int slideY;
    public static int slideSteps;
    /**
     * Actors created by event opcode 21 in 16 slots, and 32 script variables; both exist only
     * between startEvent and endEvent.
     */
    public static Actor[] eventObjects;
    public static int[] eventVars;
    /**
     * Frames left before the event text is cleared, counted only while the bars are fully open
     * (eventTimer 0).
     */
    public static int exitTimer;
    public static int pendingTextIndex;
    /**
     * When set, updateCameraTarget steers toward cameraOffX and cameraOffY instead of following
     * the player; lockCamera sets it and trigger 254 or 248 changes it.
     */
    public static boolean blockInput;
    public static int cameraOffX;
    public static int cameraOffY;
    /**
     * Frames each look direction has been held; updateCameraTarget ramps the look offset over the
     * first 6 frames.
     */
    public static int holdRight;
    public static int holdLeft;
    public static int holdUp;
    public static int holdDown;
    /**
     * 192 by 220 off-screen image shared with GameScreens and MenuScreen. Screens prepare content
     * in it and copy it to the display.
     */
    public static Image backBuffer;
    public static Graphics backBufferGraphics;
    /**
     * Camera goal as the negated scroll position in 8.8 fixed point, clamped by updateCamera to
     * between the map's far edge and 0.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Shake amplitude counters; updateCamera lowers each by 2 per frame until it is 0 or less.
     */
    public static int shakeX;
    public static int shakeY;
    /**
     * True when the camera moved a whole pixel this frame; static props and pickups are only
     * re-activated then.
     */
    public static boolean needsRedraw;
    /**
     * Scanline overlay counter. Zero means off; drawFlashOverlay increases it by one each frame
     * and resets input flags when a negative value reaches 0.
     */
    public static int flashPhase;
    /**
     * Key masks built from keyToMask. keyState follows key events, keysDown is the copy taken at
     * the last paint, keysPressed holds keys that went down since the previous paint, and
     * keysReleased holds releases that must wait for a paint.
     */
    public static int keysDown;
    public static int keysPressed;
    public static int keyState;
    public static int keysReleased;
    /**
     * Frames left during which keyPressed and keyRepeated are ignored; run() lowers it by one per
     * unpaused frame.
     */
    public static int inputLock;
    /**
     * Five string sheets: sheet 0 comes from startup data, sheets 1 and 2 from menu data, sheet 3
     * from the current map.
     */
    public static byte[][] fontData;
    public static short[][] fontOffsets;

    static {
        GameScreen.unlockedLevel = 1;
        GameScreen.unlockedStage = 1;
        GameScreen.currentWorld = 0;
        // World 0 maps through worldClassTable to class 3 until a save is loaded.
        GameScreen.worldClass = GameScreen.worldClassTable[GameScreen.currentWorld];
        GameScreen.clipMargin = 0;
        GameScreen.tutorialStep = 0;
        GameScreen.worldTiles = new byte[4][];
        GameScreen.loadedMap = -1;
        GameScreen.savedWorld = -1;
        GameScreen.spawnX = -1;
        GameScreen.spawnY = -1;
        GameScreen.spawnFlip = false;
        GameScreen.pendingEvent = 0;
        GameScreen.hudValues = new int[12];
        // 232 matches the capacity of activeObjects, so each spawned object's serial can be
        // recorded.
        GameScreen.spawnSerials = new int[232];
        GameScreen.restoredSerials = new int[232];
        GameScreen.tableCursor = 0;
        GameScreen.levelScript = null;
        GameScreen.holdRight = 0;
        GameScreen.holdLeft = 0;
        GameScreen.holdUp = 0;
        GameScreen.holdDown = 0;
        GameScreen.shakeX = 0;
        GameScreen.shakeY = 0;
        GameScreen.needsRedraw = true;
        GameScreen.flashPhase = 0;
        GameScreen.fontData = new byte[5][];
        GameScreen.fontOffsets = new short[5][];
    }
    
    /**
     * Makes this canvas current and starts the thread whose run() does all further loading,
     * updating and drawing.
     */
    public GameScreen() {
        Display.getDisplay(GloftMI3.instance).setCurrent(this);
        new Thread(this).start();
    }
    
    /**
     * requestRepaint only sets a flag; the display is switched back to this canvas here, on the
     * next call, before the repaint request.
     */
    public final void flushRepaint() {
        if (GameScreen.refreshPending) {
            GameScreen.refreshPending = false;
            Display.getDisplay(GloftMI3.instance).setCurrent(this);
        }
        ((Canvas)this).repaint();
    }
    
    public static void requestRepaint() {
        GameScreen.refreshPending = true;
    }
    
    /**
     * Silences sound and passes null to Display.setCurrent, which MIDP treats as a request to move
     * the application to the background.
     */
    public static void pauseGame() {
        stopSound();
        Display.getDisplay(GloftMI3.instance).setCurrent(null);
    }
    
    /**
     * Called by the system when the canvas is hidden. Sound stops, a full redraw is requested and
     * input is cleared for a frame. Then the cursor or screen is adjusted so the player returns to
     * a safe choice, a pause menu or the mini-game's game-over.
     */
    public final void hideNotify() {
        GameScreen.paused = true;
        stopSound();
        GameScreen.repaintFlags = -1;
        MenuScreen.inputFlags = -1;
        GameScreen.startInputDelay(1);
        // Screens 6 and 17 are menus: the cursor moves to item 2 or 1 depending on the page, and
        // on pages 3, 7 and 9 on whether rowData[1] has a bit in 0x30000 set.
        switch (GameScreen.screenState) {
            case 6:
            case 17: {
                if (GameScreens.pageIndex == 5 || GameScreens.pageIndex == 4) {
                    GameScreens.cursorIndex = 2;
                    break;
                }
                if (GameScreens.pageIndex == 3 || GameScreens.pageIndex == 7 || GameScreens.pageIndex == 9) {
                    if ((GameScreens.rowData[1] & 0x30000) != 0x0) {
                        GameScreens.cursorIndex = 2;
                        break;
                    }
                    GameScreens.cursorIndex = 1;
                    break;
                }
                break;
            }
            // During live play (phase 0) the pause page opens as updateGameplay does for the back
            // key; pushState comes first so popState can return to gameplay.
            case 16: {
                if (GameScreen.phase != 0) {
                    break;
                }
                pushState();
                GameScreen.previousState = GameScreen.screenState;
                GameScreen.screenState = 17;
                GameScreens.loadRow(3, 1);
                return;
            }
            case 23:
            case 24:
            case 25: {
                MenuScreen.showGameOver();
                break;
            }
        }
    }
    
    public final void showNotify() {
        GameScreen.paused = false;
    }
    
    /**
     * Repaints synchronously frames + 1 times, because count starts at -1, waiting at least
     * interval ms after each one. For example, 30 and 100 give 31 repaints over about 3.1 s.
     * Paused passes do not count.
     */
    private void waitFrames(final int frames, final int interval) {
        long startTime = System.currentTimeMillis();
        long count = -1L;
        while (count < frames) {
            Thread.yield();
            if (GameScreen.paused) {
                continue;
            }
            this.repaintAndService();
            ++count;
            long elapsed;
            do {
                Thread.yield();
            } while ((elapsed = System.currentTimeMillis() - startTime) < interval && elapsed >= 0L);
            startTime = System.currentTimeMillis();
        }
    }
    
    /**
     * Game thread: startup, then one frame per period until screenState is 0, then save and
     * destroy the MIDlet.
     */
    public final void run() {
        Thread.yield();
        this.runStartup();
        long lastTime = 0L;
        GameScreen.menuTimer = 0;
        while (GameScreen.screenState != 0) {
            Thread.yield();
            if (GameScreen.paused) {
                continue;
            }
            // Input lock counts down once per real frame, so startInputDelay(2) ignores key
            // presses for two frames.
            if (GameScreen.inputLock > 0) {
                --GameScreen.inputLock;
            }
            // The period is measured from before the repaint, so drawing time counts toward it:
            // speedScale 1 gives 1000 / 10 = 100 ms per frame, or fewer frames if painting takes
            // longer.
            lastTime = System.currentTimeMillis();
            this.repaintAndService();
            long elapsed;
            do {
                elapsed = System.currentTimeMillis() - lastTime;
                Thread.yield();
            } while (elapsed >= 0L && elapsed < GameScreen.speedScale * 1000 / 10);
        }
        // Reached when a screen sets screenState to 0. Options and progress are written before the
        // MIDlet is destroyed.
        persistSave(true);
        GloftMI3.instance.destroyApp(true);
    }
    
    /**
     * repaint followed by serviceRepaints runs paint() on the display thread before this returns,
     * so each loop pass is exactly one finished frame.
     */
    private void repaintAndService() {
        ((Canvas)this).repaint();
        ((Canvas)this).serviceRepaints();
    }
    
    /**
     * One frame. A key snapshot is taken first, graphics are shared with the helper classes, the
     * current screen is dispatched, and deferred key releases are applied after the screen has
     * seen the presses.
     */
    public final void paint(final Graphics graphics) {
        if (GameScreen.painting) {
            return;
        }
        GameScreen.painting = true;
        // Edge detection: a key counts as pressed when it is down now and was not at the last
        // paint. For example, keysDown 0x20 and keyState 0x8020 give keysPressed 0x8000.
        GameScreen.keysPressed = (~GameScreen.keysDown & GameScreen.keyState);
        GameScreen.keysDown = GameScreen.keyState;
        // The snapshot is updated even while paused, so a key held across the pause does not count
        // as newly pressed when play resumes.
        if (GameScreen.paused) {
            GameScreen.painting = false;
            return;
        }
        GameScreen.screenGraphics = graphics;
        GameScreens.frameGraphics = graphics;
        MenuScreen.screenGraphics = graphics;
        // The screen is 176 by 220 pixels; each screen may narrow the clip, so it is reset at the
        // start of every frame.
        GameScreen.screenGraphics.setClip(0, 0, 176, 220);
        System.currentTimeMillis();
        switch (GameScreen.screenState) {
            case 1: {
                drawSplash();
                break;
            }
            case 2: {
                drawTitleBackground();
                break;
            }
            case 4: {
                drawLoadingScreen();
                break;
            }
            case 6: {
                GameScreens.drawFrame();
                break;
            }
            case 7: {
                GameScreens.drawHighScores();
                break;
            }
            case 9: {
                updateLevelMenu();
                break;
            }
            case 10: {
                updateCredits();
                break;
            }
            case 12: {
                GameScreens.updateSelection();
                break;
            }
            case 15: {
                updateLoading();
                break;
            }
            case 16: {
                updateGameplay();
                break;
            }
            case 17: {
                drawMenuItems();
                break;
            }
            case 19: {
                GameScreens.drawStats();
                break;
            }
            case 20: {
                updateFade();
                break;
            }
            case 21: {
                updateMessage();
                break;
            }
            case 23: {
                MenuScreen.updatePuzzle();
                break;
            }
            case 24: {
                MenuScreen.updateCodeGame();
                break;
            }
            case 25: {
                MenuScreen.updateTextEntry();
                break;
            }
            case 26:
            case 27:
            case 28: {
                MenuScreen.tick();
                break;
            }
            case 29: {
                GameScreens.updateTextScroll();
                break;
            }
            case 30:
            case 31:
            case 32: {
                GameScreens.drawLevelSelect();
                break;
            }
            case 33: {
                GameScreens.updateMenu();
                break;
            }
            case 36: {
                GameScreens.loadStep();
                break;
            }
            case 37: {
                GameScreens.unloadStep();
                break;
            }
            case 38: {
                computeResults();
                break;
            }
        }
        // Presses of key codes -7 (mask 0x8000) and -6 (0x10000) are released right after one
        // frame. keysDown already holds the mask, so keyReleased clears it from keyState, and
        // holding the key does not repeat the action.
        if ((GameScreen.keysPressed & 0x8000) != 0x0) {
            this.keyReleased(-7);
        }
        else if ((GameScreen.keysPressed & 0x10000) != 0x0) {
            this.keyReleased(-6);
        }
        // Releases that arrived before any paint saw the press are applied only now, so a quick
        // tap still shows up in keysPressed for exactly one frame.
        if (GameScreen.keysReleased != 0) {
            GameScreen.keyState &= ~GameScreen.keysReleased;
        }
        GameScreen.keysReleased = 0;
        // The shared graphics references are valid only inside paint(); clearing them keeps other
        // code from drawing with a stale Graphics.
        GameScreen.screenGraphics = null;
        GameScreens.frameGraphics = null;
        MenuScreen.screenGraphics = null;
        GameScreen.painting = false;
    }
    
    /**
     * Linear congruential step; int overflow gives the arithmetic modulo 2^32. The unsigned shift
     * returns the upper 16 bits, so results lie between 0 and 65535.
     */
    public static int nextRandom() {
        GameScreen.randomSeed = 1664525 * GameScreen.randomSeed + 1013904223;
        return GameScreen.randomSeed >>> 16;
    }
    
    public static int abs(final int value) {
        if (value > 0) {
            return value;
        }
        return -value;
    }
    
    /**
     * Drops every sound buffer and the current clip reference so the memory can be reclaimed
     * before other assets load.
     */
    public static void clearSoundData() {
        for (int i = 0; i < 17; ++i) {
            GameScreen.soundData[i] = null;
        }
        GameScreen.currentClip = null;
        System.gc();
    }
    
    /**
     * Loads sounds from resource file "/st" for the start screens (slot 0 only) or from "/s" for a
     * level. A level gets music slot 1 for world class 2 or slot 2 otherwise, and effects in slots
     * 3 to 16.
     */
    public static void loadGameAssets(final boolean isStart) {
        GameScreen.soundData = new byte[17][];
        if (isStart) {
            GameScreens.loadResources("/st", false);
        }
        else {
            GameScreens.loadResources("/s", false);
        }
        if (isStart) {
            GameScreen.soundData[0] = GameScreens.readResource(0);
        }
        else {
            final int soundIndex = (GameScreen.worldClass == 2) ? 1 : 2;
            GameScreen.soundData[soundIndex] = GameScreens.readResource(soundIndex);
            // Within this loop, slot 10 is loaded only for class 2, and class 1 also skips slots
            // 12, 14 and 16. The other tested numbers are above 16 and are not reached. Missing
            // resources leave their slot null, and playSound then stays silent for them.
            for (int i = 3; i < 17; ++i) {
                if (GameScreen.worldClass == 2 || i != 10) {
                    if (GameScreen.worldClass != 1) {
                        if (i == 19) {
                            continue;
                        }
                    }
                    else if (i == 14 || i == 20 || i == 21 || i == 27 || i == 28 || i == 16 || i == 12) {
                        continue;
                    }
                    final byte[] data = GameScreens.readResource(i);
                    if (data == null) {
                        continue;
                    }
                    GameScreen.soundData[i] = data;
                }
            }
        }
        GameScreens.closeResources();
    }
    
    /**
     * Remaps some sound ids to shared clips: 34 to 36 become 12, 41 and 42 become 6, 43 becomes
     * 16, and 44 and 45 become silent. A clip plays only when musicEnabled is set and its data is
     * loaded. Any clip already playing is stopped first, so at most one clip exists at a time.
     */
    public static void playSound(int soundId) {
        switch (soundId) {
            case 34:
            case 35:
            case 36: {
                soundId = 12;
                break;
            }
            case 41:
            case 42: {
                soundId = 6;
                break;
            }
            case 43: {
                soundId = 16;
                break;
            }
            case 44: {
                soundId = -1;
                break;
            }
            case 45: {
                soundId = -1;
                break;
            }
        }
        if (GameScreen.musicEnabled && soundId >= 0 && soundId < 17) {
            if (GameScreen.soundData[soundId] == null) {
                return;
            }
            stopSound();
            try {
                GameScreen.currentClip = new AudioClip(1, GameScreen.soundData[soundId], 0, GameScreen.soundData[soundId].length);
                // Slot 0 is played with a first play argument of 0 and every other slot with 1;
                // both use 5 as the second argument.
                if (soundId == 0) {
                    GameScreen.currentClip.play(0, 5);
                }
                else {
                    GameScreen.currentClip.play(1, 5);
                }
            }
            catch (Exception ex) {}
        }
    }
    
    /**
     * Stops and drops the current clip; the reference is cleared only when stop() does not throw.
     */
    public static void stopSound() {
        if (GameScreen.currentClip != null) {
            try {
                GameScreen.currentClip.stop();
                GameScreen.currentClip = null;
                System.gc();
            }
            catch (Exception ex) {}
        }
    }
    
    /**
     * Creates the shared back buffer and loads the startup assets from "/d1": default sprite data
     * (0), title (1), text font (2), logo (5), and string sheet 0 from resources 3 and 4.
     */
    private static void initAssets() {
        Actor.player = null;
        Sprite.sharedState[0] = 0;
        System.gc();
        // 192 pixels wide, wider than the 176-pixel screen; the credits use 192 by 208 of it.
        GameScreen.backBuffer = Image.createImage(192, 220);
        GameScreens.backgroundImage = GameScreen.backBuffer;
        MenuScreen.backgroundImage = GameScreen.backBuffer;
        GameScreen.backBufferGraphics = GameScreen.backBuffer.getGraphics();
        GameScreens.bufferGraphics = GameScreen.backBufferGraphics;
        MenuScreen.bufferGraphics = GameScreen.backBufferGraphics;
        GameScreens.loadResources("/d1", true);
        Sprite.defaultData = GameScreens.readResource(0);
        (GameScreen.titleSprite = new Sprite()).load(GameScreens.readResource(1), 0);
        (GameScreen.textSprite = new Sprite()).load(GameScreens.readResource(2), 0);
        GameScreen.textSprite.prepare();
        GameScreens.font = GameScreen.textSprite;
        MenuScreen.messageSprite = GameScreen.textSprite;
        (GameScreen.logoSprite = new Sprite()).load(GameScreens.readResource(5), 0);
        loadFontSheet(0, GameScreens.readResource(3), GameScreens.readResource(4));
        GameScreens.closeResources();
    }
    
    /**
     * Startup sequence. The splash (state 1) shows for 31 frames, then the logo, then title string
     * 0 (state 2, selectedIndex 0 then 1), about 3.1 s each. The menu assets load behind the
     * loading bar (state 4), and the options page (page 6) of the menu (state 6) opens.
     */
    private void runStartup() {
        ((Canvas)this).setFullScreenMode(true);
        initAssets();
        GameScreen.screenState = 1;
        System.currentTimeMillis();
        this.repaintAndService();
        this.waitFrames(30, 100);
        // Each startup image is dropped as soon as its screen has been shown, to keep memory free
        // for the menu assets.
        GameScreen.titleSprite = null;
        System.gc();
        GameScreen.screenState = 2;
        GameScreen.selectedIndex = 0;
        System.currentTimeMillis();
        // drawTitleBackground draws only while repaintFlags is non-zero, so it is set before each
        // title screen.
        GameScreen.repaintFlags = -1;
        this.repaintAndService();
        this.waitFrames(30, 100);
        ++GameScreen.selectedIndex;
        System.currentTimeMillis();
        GameScreen.repaintFlags = -1;
        this.repaintAndService();
        this.waitFrames(30, 100);
        GameScreen.logoSprite = null;
        System.gc();
        System.currentTimeMillis();
        GameScreen.screenState = 4;
        loadMenuAssets();
        GameScreen.screenState = 6;
        // The saved music setting chooses the starting cursor on page 6, 1 when music was on and 2
        // when off, and music stays off until that page sets it again.
        final int soundMode = GameScreen.musicEnabled ? 1 : 2;
        GameScreen.musicEnabled = false;
        GameScreens.loadRow(6, soundMode);
        GameScreen.startInputDelay(2);
    }
    
    /**
     * Loads the save and the menu assets from "/d2", ticking the loading bar between stages: the
     * tile value tables of the four world classes (6 to 9), string sheets 1 (2 and 3) and 2 (4 and
     * 5), and the label font (1).
     */
    private void loadMenuAssets() {
        // The save is read before anything else, so the stored options and world are in place when
        // the menu first draws.
        persistSave(false);
        GameScreen.appVersion = ((MIDlet)GloftMI3.instance).getAppProperty(GameScreen.versionKey);
        GameScreen.loadProgress = 0;
        GameScreens.loadResources("/d2", true);
        this.tickLoadProgress();
        for (int i = 0; i < 4; ++i) {
            GameScreen.worldTiles[i] = GameScreens.readResource(6 + i);
        }
        this.tickLoadProgress();
        loadFontSheet(1, GameScreens.readResource(2), GameScreens.readResource(3));
        // The raw resources are released once their sheet is loaded, keeping only one copy in
        // memory.
        GameScreens.releaseResource(2);
        GameScreens.releaseResource(3);
        this.tickLoadProgress();
        loadFontSheet(2, GameScreens.readResource(4), GameScreens.readResource(5));
        GameScreens.releaseResource(4);
        GameScreens.releaseResource(5);
        (GameScreen.menuLabels = new String[5])[0] = "";
        // Labels 0 to 3 are the empty string and one to three dots; label 4 is string 102 of sheet
        // 2.
        GameScreen.menuLabels[1] = ".";
        GameScreen.menuLabels[2] = "..";
        GameScreen.menuLabels[3] = "...";
        GameScreen.menuLabels[4] = getString(2, 102);
        this.tickLoadProgress();
        (GameScreen.labelSprite = new Sprite()).load(GameScreens.readResource(1), 0);
        GameScreen.labelSprite.prepare();
        GameScreens.closeResources();
        this.tickLoadProgress();
        this.tickLoadProgress();
        System.currentTimeMillis();
        System.gc();
        // Five more synchronous frames so the finished bar is visible before the menu appears.
        this.waitFrames(4, 100);
    }
    
    /**
     * Each tick increases the bar and repaints at once; loading happens on the game thread, so
     * without this the bar would not move.
     */
    private void tickLoadProgress() {
        if (GameScreen.loadProgress >= 0) {
            ++GameScreen.loadProgress;
            this.repaintAndService();
        }
    }
    
    /**
     * Draws a loading background. With clearFirst the back buffer is blanked and copied to the
     * screen. Without it the current back buffer is shown with a strip drawn over its bottom 26
     * pixels (y 194 to 219). Both then draw the animated icon for progress.
     */
    private static void drawFade(final boolean clearFirst, final int progress) {
        if (clearFirst) {
            GameScreen.backBufferGraphics.setClip(0, 0, 176, 220);
            GameScreen.backBufferGraphics.setColor(0);
            GameScreen.backBufferGraphics.fillRect(0, 0, 176, 220);
            GameScreen.screenGraphics.setClip(0, 0, 176, 220);
            GameScreen.screenGraphics.drawImage(GameScreen.backBuffer, 0, 0, 20);
        }
        else {
            GameScreen.screenGraphics.setClip(0, 0, 176, 220);
            GameScreen.screenGraphics.drawImage(GameScreen.backBuffer, 0, 0, 20);
            GameScreen.screenGraphics.setColor(8259);
            GameScreen.screenGraphics.fillRect(0, 194, 176, 26);
            GameScreen.screenGraphics.setColor(12131);
            GameScreen.screenGraphics.drawLine(0, 195, 176, 195);
        }
        GameScreen.textSprite.palette = 3;
        GameScreens.drawAnimatedIcon(progress);
    }
    
    private static void drawLoadingScreen() {
        drawLoadingBar();
    }
    
    public static void drawLoadingBar() {
        drawFade(true, GameScreen.loadProgress);
        // The bar grows outward from x 88: progress 5 gives barWidth 22, a 44-pixel rectangle from
        // x 66 to 110; progress 20 fills the full 176 pixels.
        final int barWidth = 88 * GameScreen.loadProgress / 20;
        GameScreen.screenGraphics.setColor(6000848);
        GameScreen.screenGraphics.fillRect(88 - barWidth, 206, barWidth << 1, 6);
    }
    
    /**
     * Commits the chosen world and class and switches to state 15, whose routine updateLoading
     * runs the loading steps. The header, world name, labels and class name are drawn once into
     * the back buffer, which drawFade keeps showing while loading runs.
     */
    public static void showLevelSelect() {
        GameScreen.currentWorld = GameScreen.pendingWorld;
        GameScreen.worldClass = GameScreen.pendingClass;
        GameScreens.currentLine = getString(2, 55);
        GameScreens.charIndex = GameScreens.currentLine.length();
        GameScreen.screenState = 15;
        GameScreens.drawHeaderScreen(32, -1, 47, 46);
        GameScreen.labelSprite.palette = 3;
        GameScreen.labelSprite.drawString(GameScreen.backBufferGraphics, getString(2, 3 + GameScreen.currentWorld), 13, 58, 20);
        GameScreen.textSprite.palette = 0;
        GameScreen.textSprite.drawString(GameScreen.backBufferGraphics, getString(2, 34), 13, 75, 20);
        GameScreen.textSprite.drawString(GameScreen.backBufferGraphics, getString(2, 35), 13, 85, 20);
        GameScreen.textSprite.drawString(GameScreen.backBufferGraphics, getString(2, 33), 43, 75, 20);
        GameScreen.textSprite.drawString(GameScreen.backBufferGraphics, getString(2, 19 + GameScreen.worldClass), 43, 85, 20);
        GameScreen.backBufferGraphics.setColor(6000848);
        GameScreen.backBufferGraphics.drawLine(13, 70, 163, 70);
        GameScreen.backBufferGraphics.drawLine(13, 95, 163, 95);
        // updateLoading starts from step 0: its first frame only draws, and the unloading starts
        // two frames later.
        GameScreen.stateTicks = 0;
    }
    
    /**
     * Returns without drawing once runStartup has freed the title sprite, in case a late repaint
     * arrives.
     */
    private static void drawSplash() {
        if (GameScreen.titleSprite == null) {
            return;
        }
        GameScreen.screenGraphics.setColor(0);
        GameScreen.screenGraphics.fillRect(0, 0, 176, 220);
        GameScreen.titleSprite.draw(GameScreen.screenGraphics, 0, 88, 110, 0, 0, 0);
    }
    
    /**
     * Draws only when repaintFlags is non-zero and then clears it, so each startup title image is
     * drawn once and left on screen.
     */
    private static void drawTitleBackground() {
        if (GameScreen.repaintFlags != 0) {
            GameScreen.screenGraphics.setColor(-16777216);
            GameScreen.screenGraphics.fillRect(0, 0, 176, 220);
            if (GameScreen.selectedIndex == 0) {
                GameScreen.logoSprite.draw(GameScreen.screenGraphics, 0, 88, 110, 0, 0, 0);
            }
            else {
                GameScreen.textSprite.palette = 3;
                GameScreen.textSprite.drawText(GameScreen.screenGraphics, getString(0, 0), 88, 110, 176, 3);
            }
            GameScreen.repaintFlags = 0;
        }
    }
    
    /**
     * Saves the screen, page and cursor on the next stack slot and resets the cursor to 1 for the
     * new page. Menu flags are refreshed when leaving a menu screen (6 or 17).
     */
    public static void pushState() {
        GameScreen.stateStack[++GameScreen.stackPointer] = GameScreen.screenState;
        GameScreen.stateExtraStack[GameScreen.stackPointer] = GameScreens.pageIndex;
        GameScreen.stateFlagStack[GameScreen.stackPointer] = GameScreens.cursorIndex;
        GameScreens.cursorIndex = 1;
        GameScreen.stateTicks = 0;
        if (GameScreen.screenState == 6 || GameScreen.screenState == 17) {
            GameScreens.updateMenuFlags();
        }
    }
    
    /**
     * Returns to the screen on top of the stack and reloads its page with its saved cursor, then
     * drops the entry. popState must not be called on an empty stack.
     */
    public static void popState() {
        GameScreen.screenState = GameScreen.stateStack[GameScreen.stackPointer];
        GameScreens.loadRow(GameScreen.stateExtraStack[GameScreen.stackPointer], GameScreen.stateFlagStack[GameScreen.stackPointer]);
        --GameScreen.stackPointer;
        GameScreen.stateTicks = 0;
        if (GameScreen.screenState == 6) {
            GameScreens.updateMenuFlags();
        }
    }
    
    /**
     * Screen 9: cycles through levelCount + 1 text pages from sheet 2 starting at string 106. The
     * back buffer is redrawn only on the first frame or after a change, and copied to the screen
     * every frame.
     */
    private static void updateLevelMenu() {
        GameScreen.stateTicks++;
        // The key with mask 0x8000 (code -7) leaves the screen and asks the restored screen to
        // redraw fully.
        if ((GameScreen.keysPressed & 0x8000) != 0x0) {
            popState();
            GameScreen.repaintFlags = -1;
            return;
        }
        if ((GameScreen.keysPressed & 0x10000) != 0x0) {
            GameScreen.selectedIndex++;
            GameScreen.selectedIndex %= GameScreen.levelCount + 1;
            GameScreen.stateTicks = 1;
        }
        else if ((GameScreen.keysPressed & 0x2040) != 0x0) {
            GameScreen.selectedIndex++;
            GameScreen.selectedIndex %= GameScreen.levelCount + 1;
            GameScreen.stateTicks = 1;
        }
        else if ((GameScreen.keysPressed & 0x1010) != 0x0) {
            GameScreen.selectedIndex += GameScreen.levelCount;
            GameScreen.selectedIndex %= GameScreen.levelCount + 1;
            GameScreen.stateTicks = 1;
        }
        // stateTicks is 1 on the first frame and after any page change, so the page text is
        // redrawn only then.
        if (GameScreen.stateTicks == 1) {
            GameScreen.backBufferGraphics.setClip(0, 0, 176, 220);
            GameScreen.backBufferGraphics.setColor(-16777216);
            GameScreen.backBufferGraphics.fillRect(0, 0, 176, 220);
            GameScreen.textSprite.palette = 3;
            GameScreen.textSprite.drawText(GameScreen.backBufferGraphics, getString(2, 106 + GameScreen.selectedIndex), 88, 110, 176, 3);
            GameScreen.backBufferGraphics.setColor(-16777216);
            GameScreen.backBufferGraphics.fillRect(68, 210, 41, 10);
            GameScreens.drawSoftKeys(GameScreen.backBufferGraphics, 42, 49);
        }
        GameScreen.screenGraphics.drawImage(GameScreen.backBuffer, 0, 0, 20);
    }
    
    /**
     * Lays out the credits from strings 107 to 179 of sheet 2. An empty line advances 12 pixels, a
     * line starting with '*' advances 48 and one with '-' advances 4, and none of these three is
     * drawn. Any other line is drawn at the current offset and advances 12. The back buffer
     * becomes a ring of 26 rows of 8 pixels (208 pixels high).
     */
    public static void initCredits() {
        GameScreen.menuItemOffsets = new int[73];
        int offset = 0;
        for (int i = 0; i < 73; ++i) {
            GameScreen.menuItemOffsets[i] = -1;
            final String line;
            if ((line = getString(2, 107 + i)).length() == 0) {
                offset += 12;
            }
            else if (line.charAt(0) == '*') {
                offset += 48;
            }
            else if (line.charAt(0) == '-') {
                offset += 4;
            }
            else {
                GameScreen.menuItemOffsets[i] = offset;
                offset += 12;
            }
        }
        // 100 pixels of blank space are added at the end and the sum is rounded down to a multiple
        // of 16: an offset of 500 gives 600 & ~15 = 592.
        GameScreen.scrollHeight = (offset + 100 & 0xFFFFFFF0);
        GameScreen.scrollOffset = 0;
        GameScreen.scrollRow = -1;
        GameScreen.scrollLines = 0;
        // 512 in 8.8 fixed point is 2 pixels per frame.
        GameScreen.scrollSpeed = 512;
        GameScreen.stateTicks = 0;
        GameScreen.repaintFlags = -1;
        GameScreen.screenState = 10;
        GameScreen.backBufferGraphics.setClip(0, 0, 192, 208);
        GameScreen.backBufferGraphics.setColor(-16777216);
        GameScreen.backBufferGraphics.fillRect(0, 0, 192, 208);
    }
    
    /**
     * Screen 10: eases the scroll speed, draws each newly reached 8-pixel row into the next slot
     * of the back-buffer ring, and copies the ring to the screen window between y 10 and 209 in
     * two parts so it appears continuous.
     */
    private static void updateCredits() {
        GameScreen.stateTicks++;
        // Leaving frees the offsets, restores the previous screen and blanks the 176 by 220 area,
        // because the ring left credit text in the shared back buffer.
        if ((GameScreen.keysPressed & 0x8000) != 0x0) {
            GameScreen.menuItemOffsets = null;
            popState();
            GameScreen.backBufferGraphics.setClip(0, 0, 176, 220);
            GameScreen.backBufferGraphics.setColor(0);
            GameScreen.backBufferGraphics.fillRect(0, 0, 176, 220);
            return;
        }
        // The frame (black fill, gradients at y 9 and 210, soft keys) is drawn only once; later
        // frames redraw only the scroll window.
        if (GameScreen.repaintFlags != 0) {
            GameScreen.repaintFlags = 0;
            GameScreen.screenGraphics.setClip(0, 0, 176, 220);
            GameScreen.screenGraphics.setColor(-16777216);
            GameScreen.screenGraphics.fillRect(0, 0, 176, 220);
            GameScreens.drawGradient(GameScreen.screenGraphics, 9);
            GameScreens.drawGradient(GameScreen.screenGraphics, 210);
            GameScreens.drawSoftKeys(GameScreen.screenGraphics, 42, 49);
        }
        int targetSpeed;
        // Masks 0x900 (key '8' or code -2) set a target speed of 2048 (8 pixels a frame), masks
        // 0x404 (key '2' or code -1) set 0, and with neither the current speed is kept.
        if ((GameScreen.keysDown & 0x900) != 0x0) {
            targetSpeed = 2048;
        }
        else if ((GameScreen.keysDown & 0x404) != 0x0) {
            targetSpeed = 0;
        }
        else {
            targetSpeed = GameScreen.scrollSpeed;
        }
        // The speed moves a quarter of the way to the target each frame: from 512 toward 2048 it
        // becomes (1536 + 2048) / 4 = 896, so the offset grows by 896 >> 8 = 3 pixels.
        GameScreen.scrollSpeed = (3 * GameScreen.scrollSpeed + targetSpeed) / 4;
        GameScreen.scrollOffset += GameScreen.scrollSpeed >> 8;
        // At the end the scroll wraps to 0, and scrollRow -1 forces the first row to be drawn
        // again.
        if (GameScreen.scrollOffset >= GameScreen.scrollHeight) {
            GameScreen.scrollRow = -1;
            GameScreen.scrollOffset = 0;
        }
        final int row = GameScreen.scrollOffset / 8;
        final int pixelRem = GameScreen.scrollOffset % 8;
        // Only when the scroll enters a new 8-pixel row is a strip drawn, into ring slot
        // scrollLines - 1. Slot -1 wraps to y 200, the last strip of the 208-pixel ring.
        if (row != GameScreen.scrollRow) {
            GameScreen.scrollRow = row;
            ++GameScreen.scrollLines;
            if (GameScreen.scrollLines == 26) {
                GameScreen.scrollLines = 0;
            }
            int rowY;
            if ((rowY = (GameScreen.scrollLines - 1) * 8) < 0) {
                rowY += 208;
            }
            GameScreen.backBufferGraphics.setClip(0, rowY, 176, 8);
            GameScreen.backBufferGraphics.setColor(-16777216);
            GameScreen.backBufferGraphics.fillRect(0, rowY, 176, 8);
            final int rowTop = row * 8;
            int drawn = 0;
            for (int i = 0; i < 73; ++i) {
                int itemY;
                // A line is drawn when its 12-pixel height reaches the row top. Offsets grow with
                // the index, so the first line starting below rowTop + 8 ends the search.
                if ((itemY = GameScreen.menuItemOffsets[i]) >= 0 && itemY + 12 >= rowTop) {
                    if (itemY > rowTop + 8) {
                        break;
                    }
                    String text = getString(2, 107 + i);
                    if (i == 1) {
                        text = new StringBuffer().append(text).append(GameScreen.appVersion).toString();
                    }
                    GameScreen.textSprite.palette = 3;
                    GameScreen.textSprite.drawString(GameScreen.backBufferGraphics, text, 88, rowY + itemY - rowTop, 17);
                }
            }
        }
        final int scrollPx;
        final int visible;
        int clipH;
        // The oldest ring slot (scrollLines) goes at the top of the window: with scrollLines 5 and
        // pixelRem 3, 208 - 40 - 3 = 165 pixels come from back-buffer y 43 onward, and the
        // remaining 35 pixels from the start of the buffer below them.
        if ((clipH = (visible = 208 - (scrollPx = GameScreen.scrollLines * 8)) - pixelRem) > 0) {
            if (clipH > 200) {
                clipH = 200;
            }
            GameScreen.screenGraphics.setClip(0, 10, 176, clipH);
            GameScreen.screenGraphics.drawImage(GameScreen.backBuffer, 0, 10 - pixelRem - scrollPx, 20);
        }
        if (clipH < 200) {
            GameScreen.screenGraphics.setClip(0, 10 + clipH, 176, 200 - clipH);
            GameScreen.screenGraphics.drawImage(GameScreen.backBuffer, 0, 10 + clipH, 20);
        }
        GameScreen.screenGraphics.setClip(0, 0, 176, 220);
    }
    
    /**
     * Frees level data. A full unload also drops all sprite slots, sounds, the player, the camera
     * and the checkpoint. A partial one keeps sprite slot 0, the sounds, the player and the camera
     * for reloadLevel, and frees slots 1 to 20.
     */
    public static void unloadLevel(final boolean fullUnload) {
        GameScreens.spriteSetA = null;
        GameScreens.spriteSetB = null;
        GameScreens.spriteSetC = null;
        // setFrame is given -1 for the first and third arguments on both fonts before their slots
        // and memory are released.
        GameScreen.labelSprite.setFrame(-1, 0, -1);
        GameScreen.textSprite.setFrame(-1, 0, -1);
        MenuScreen.releaseResources();
        if (fullUnload) {
            GameScreen.menuSprites = null;
            stopSound();
            clearSoundData();
        }
        else {
            for (int i = 1; i < 21; ++i) {
                GameScreen.menuSprites[i] = null;
            }
        }
        System.gc();
        // Clears the map, tiles, scripts, level string sheet and object tables before the table
        // arrays themselves are dropped.
        resetLevelState();
        // The checkpoint outlives unloadLevel(false): MenuScreen.enterStage has just taken it, and
        // reloadLevel spawns the level from it. A new level clears it at loading step 51.
        if (fullUnload)
        clearSpawnTable();
        GameScreen.staticProps = null;
        GameScreen.pickupTable = null;
        GameScreen.activeObjects = null;
        GameScreen.enemyTable = null;
        GameScreen.powerupTable = null;
        GameScreen.collidables = null;
        GameScreen.ammoTable = null;
        GameScreen.keyTable = null;
        GameScreen.coinTable = null;
        GameScreen.reserveTable = null;
        Actor.firstEnemy = null;
        Actor.nearby = null;
        GameScreen.targetActor = null;
        if (fullUnload) {
            GameScreen.playerActor = null;
            GameScreens.level = null;
            MenuScreen.player = null;
            Actor.player = null;
            Actor.camera = null;
            GameScreen.cameraActor = null;
        }
        System.gc();
    }
    
    /**
     * Rebuilds the level that unloadLevel(false) freed for a mini-game: the loader's sprite steps
     * 4..47 and table step 48 run again around the kept player, then the map, the tiles and the
     * objects are loaded as in steps 49..51.
     */
    public static void reloadLevel() {
        final Actor player = GameScreen.playerActor;
        // updateLoading draws the loading label, as when the level was first loaded.
        GameScreens.currentLine = GameScreen.getString(2, 55);
        GameScreen.stateTicks = 3;
        // updateLoading advances one step only when repaintFlags is 0, so the flag is cleared on
        // every pass. Its steps draw on screenGraphics, so reloadLevel must run inside paint().
        // Step 48 replaces the player, hence the restore below.
        while (GameScreen.stateTicks < 48) {
            GameScreen.repaintFlags = 0;
            updateLoading();
        }
        GameScreen.playerActor = player;
        Actor.player = player;
        GameScreens.level = player;
        MenuScreen.player = player;
        loadMap(GameScreen.currentWorld);
        loadTileSet();
        // Same palette rule as loading step 50, so the rebuilt tiles match the first load.
        if (GameScreen.worldClass == 1 && GameScreen.currentWorld != 2) {
            GameScreen.tileSet.palette = 1;
        }
        buildTileImages();
        spawnObjects();
    }
    
    /**
     * Screen 16: one gameplay frame. Key handling and actor logic run first and may change the
     * screen; then the camera target, camera and world drawing, HUD or event overlay, animations,
     * and the death prompt once the player's death animation ends.
     */
    private static void updateGameplay() {
        // During live play the key with mask 0x40000 (the '*' key) sets the player's cooldown to
        // 100 and sets bits 0x120000 in MenuScreen.inputFlags.
        if (GameScreen.levelActive && GameScreen.phase == 0 && (GameScreen.keysPressed & 0x40000) != 0x0) {
            final Actor playerActor = GameScreen.playerActor;
            final int maxValue = 100;
            playerActor.cooldown = maxValue;
            MenuScreen.inputFlags |= 0x120000;
        }
        // The back key (mask 0x8000) opens the pause page 3 on screen 17; pushState comes first so
        // the menu can return to play.
        if (GameScreen.phase == 0 && (GameScreen.keysPressed & 0x8000) != 0x0) {
            pushState();
            GameScreen.previousState = GameScreen.screenState;
            GameScreen.screenState = 17;
            GameScreens.loadRow(3, 1);
            GameScreen.repaintFlags = -1;
            return;
        }
        updateObjects();
        // Actor logic or the event script can end the level (finishLevel sets state 38); drawing
        // then stops for this frame.
        if (GameScreen.screenState != 16) {
            return;
        }
        updateCameraTarget();
        updateCamera();
        if (GameScreen.inEvent && !GameScreen.eventSkipped) {
            drawEventOverlay();
        }
        else {
            MenuScreen.drawHud();
        }
        updateObjectAnimations();
        // A full black clear requested by applyEventFlags when play restarts; setting inputFlags
        // to -1 asks MenuScreen to redraw all HUD parts over it.
        if (GameScreen.needsClear) {
            GameScreen.needsClear = false;
            GameScreen.screenGraphics.setColor(0);
            GameScreen.screenGraphics.fillRect(0, 0, 176, 220);
            MenuScreen.inputFlags = -1;
        }
        // Death: once the player is in state 2 and its animation has finished, phase 1 freezes
        // play input, stops the music and plays sound 3.
        if (GameScreen.phase == 0 && GameScreen.playerActor.state == 2 && GameScreen.playerActor.isAnimationDone()) {
            GameScreen.phase = 1;
            stopSound();
            playSound(3);
        }
        // Phase 1 draws a prompt over the bottom 62 pixels each frame. The back key hands action
        // 32 to GameScreens; key code -6 (mask 0x10000) counts a death, respawns from the level
        // script or checkpoint, and restarts play through flag 4.
        if (GameScreen.phase == 1) {
            GameScreen.screenGraphics.setClip(0, 0, 176, 220);
            GameScreen.screenGraphics.setColor(0);
            GameScreen.screenGraphics.fillRect(0, 158, 176, 62);
            GameScreen.screenGraphics.setColor(7829367);
            GameScreen.screenGraphics.drawLine(0, 159, 176, 159);
            GameScreen.screenGraphics.setColor(16777215);
            GameScreen.screenGraphics.drawLine(0, 160, 176, 160);
            GameScreen.labelSprite.palette = 2;
            GameScreen.labelSprite.drawText(GameScreen.screenGraphics, getString(2, 105), 88, 190, 176, 3);
            GameScreens.drawSoftKeys(GameScreen.screenGraphics, 32, 48);
            if ((GameScreen.keysPressed & 0x8000) != 0x0) {
                GameScreens.performAction(32);
            }
            else if ((GameScreen.keysPressed & 0x10000) != 0x0) {
                ++GameScreen.deaths;
                clearObjectTables();
                spawnObjects();
                applyEventFlags(4);
                MenuScreen.inputFlags = -1;
            }
        }
    }
    
    /**
     * Screen 17, the in-game menu. From gameplay, the first frame draws a framed background and
     * the unhighlighted item list into the back buffer. Later frames copy it and draw only the
     * blinking cursor item on top. After mini-games (23 to 25) everything is redrawn directly.
     */
    private static void drawMenuItems() {
        GameScreen.stateTicks++;
        if (GameScreen.stateTicks == 1 && GameScreen.previousState == 16) {
            System.gc();
            GameScreen.backBufferGraphics.setClip(0, 0, 176, 220);
            GameScreen.backBufferGraphics.setColor(0);
            GameScreen.backBufferGraphics.fillRect(0, 0, 176, 220);
            GameScreen.backBufferGraphics.setColor(8259);
            GameScreen.backBufferGraphics.fillRect(0, 0, 176, 34);
            GameScreen.backBufferGraphics.fillRect(0, 176, 176, 44);
            GameScreen.backBufferGraphics.setColor(12131);
            GameScreen.backBufferGraphics.drawLine(0, 29, 176, 29);
            GameScreen.backBufferGraphics.drawLine(0, 31, 176, 31);
            GameScreen.backBufferGraphics.drawLine(0, 33, 176, 33);
            GameScreen.backBufferGraphics.drawLine(0, 181, 176, 181);
            GameScreen.backBufferGraphics.drawLine(0, 179, 176, 179);
            GameScreen.backBufferGraphics.drawLine(0, 177, 176, 177);
            GameScreen.backBufferGraphics.setColor(6000848);
            GameScreen.backBufferGraphics.drawLine(0, 32, 176, 32);
            GameScreen.backBufferGraphics.drawLine(0, 178, 176, 178);
            GameScreen.backBufferGraphics.setColor(0);
            GameScreen.backBufferGraphics.drawLine(0, 34, 176, 34);
            GameScreen.backBufferGraphics.drawLine(0, 176, 176, 176);
            final int savedCursor = GameScreens.cursorIndex;
            // A cursor of -1 draws every item unhighlighted; the real cursor is restored right
            // after.
            GameScreens.cursorIndex = -1;
            GameScreens.drawMenuItems(GameScreen.backBufferGraphics, 105);
            GameScreens.cursorIndex = savedCursor;
            GameScreen.repaintFlags = 0;
        }
        if (GameScreen.previousState != 23 && GameScreen.previousState != 25 && GameScreen.previousState != 24) {
            GameScreen.screenGraphics.setClip(0, 0, 176, 220);
            GameScreen.screenGraphics.drawImage(GameScreen.backBuffer, 0, 0, 0);
            GameScreens.drawSoftKeys(GameScreen.screenGraphics, GameScreens.rowData[GameScreens.rowData.length - 2], GameScreens.rowData[GameScreens.rowData.length - 1]);
            // Items are centered on y 105, 10 pixels apart: 4 selectable items with cursor 1 give
            // 105 - 20 + 10 = 95, and 100 when the first row's low 16 bits are not 0x31.
            int textY = 105 - GameScreens.selectableCount * 10 / 2 + GameScreens.cursorIndex * 10;
            if ((GameScreens.rowData[0] & 0xFFFF) != 0x31) {
                textY += 5;
            }
            ++GameScreen.menuTimer;
            GameScreen.screenGraphics.setColor(0);
            GameScreen.screenGraphics.fillRect(0, textY - 10, 176, 10);
            // The highlight alternates between palette 3 for two frames and palette 0 for two
            // frames.
            if (GameScreen.menuTimer % 4 < 2) {
                GameScreen.labelSprite.palette = 3;
            }
            else {
                GameScreen.labelSprite.palette = 0;
            }
            // Item 17 is drawn with label 20 while highlighted, and the row value is put back
            // straight after, so handleInput still sees 17.
            if (GameScreens.rowData[GameScreens.cursorIndex] == 17) {
                GameScreens.rowData[GameScreens.cursorIndex] = 20;
            }
            GameScreen.labelSprite.drawString(GameScreen.screenGraphics, GameScreens.getLabel(GameScreens.rowData[GameScreens.cursorIndex] & 0xFFFF), 88, textY, 33);
            if (GameScreens.rowData[GameScreens.cursorIndex] == 20) {
                GameScreens.rowData[GameScreens.cursorIndex] = 17;
            }
        }
        else {
            GameScreen.screenGraphics.setClip(0, 0, 176, 220);
            GameScreen.screenGraphics.setColor(0);
            GameScreen.screenGraphics.fillRect(0, 0, 176, 220);
            GameScreens.drawSoftKeys(GameScreen.screenGraphics, GameScreens.rowData[GameScreens.rowData.length - 2], GameScreens.rowData[GameScreens.rowData.length - 1]);
            GameScreens.drawMenuItems(GameScreen.screenGraphics, 105);
        }
        GameScreens.handleInput();
        // If handleInput resumed gameplay, the tile cache, HUD and screen are marked stale so the
        // next gameplay frame redraws everything.
        if (GameScreen.screenState == 16) {
            GameScreens.lastCellX = -1;
            GameScreens.lastCellY = -1;
            MenuScreen.inputFlags = -1;
            GameScreen.repaintFlags = -1;
        }
    }
    
    /**
     * A negative duration opens screen 21, which waits for a key; otherwise screen 20 shows the
     * message for duration ms. messageStart -1 means the timer starts on the first frame drawn.
     */
    public static void showMessage(final String text, final long duration, final int returnTo) {
        GameScreen.pendingTitle = text;
        GameScreen.messageDuration = duration;
        GameScreen.messageStart = -1L;
        GameScreen.returnState = returnTo;
        GameScreen.stateTicks = 0;
        if (duration < 0L) {
            GameScreen.screenState = 21;
            GameScreen.repaintFlags = -1;
        }
        else {
            GameScreen.screenState = 20;
            GameScreen.repaintFlags = 1;
        }
    }
    
    /**
     * Screen 20. Bit 2 of repaintFlags clears the screen once, the hatching is drawn on the first
     * frame only, and bit 1 (set by showMessage) redraws the background every frame.
     */
    private static void updateFade() {
        if ((GameScreen.repaintFlags & 0x2) != 0x0) {
            GameScreen.repaintFlags &= 0xFFFFFFFD;
            drawFade(true, GameScreen.stateTicks);
        }
        if (GameScreen.messageStart < 0L) {
            GameScreen.screenGraphics.setColor(11154227);
            for (int x = -220; x < 176; x += 2) {
                GameScreen.screenGraphics.drawLine(x, 0, x + 220, 220);
            }
        }
        if ((GameScreen.repaintFlags & 0x1) != 0x0) {
            drawFade(true, GameScreen.stateTicks);
        }
        final long now = System.currentTimeMillis();
        if (GameScreen.messageStart < 0L) {
            GameScreen.messageStart = now;
        }
        // Any key ends the message once 1 s has passed, and the duration ends it regardless: with
        // 3000 ms, a key at 500 ms is ignored, one at 1200 ms returns, and with no key it returns
        // at 3000 ms.
        if ((GameScreen.keysPressed != 0 && now - GameScreen.messageStart >= 1000L) || now - GameScreen.messageStart >= GameScreen.messageDuration) {
            GameScreen.screenState = GameScreen.returnState;
            GameScreen.repaintFlags = -1;
        }
    }
    
    /**
     * Screen 21: builds the message card into the back buffer on the first frame and then copies
     * it when asked, until a key in mask 0x14020 (codes -6 and -5 or key '5') returns to
     * returnState.
     */
    private static void updateMessage() {
        GameScreen.stateTicks++;
        if (GameScreen.stateTicks == 1) {
            GameScreen.backBufferGraphics.setClip(0, 0, 176, 220);
            GameScreens.drawHeaderScreen(56, -1, 49, 45);
            // labelSprite.offsets[1] is lowered by one only while the title is drawn and restored
            // straight after, so other label text is unaffected.
            GameScreen.labelSprite.offsets[1]--;
            GameScreen.labelSprite.palette = 3;
            GameScreen.labelSprite.drawText(GameScreen.backBufferGraphics, GameScreen.pendingTitle, 88, 110, 158, 3);
            GameScreen.labelSprite.offsets[1]++;
            GameScreen.screenGraphics.drawImage(GameScreen.backBuffer, 0, 0, 20);
        }
        if (GameScreen.repaintFlags != 0) {
            GameScreen.screenGraphics.drawImage(GameScreen.backBuffer, 0, 0, 20);
            GameScreen.repaintFlags = 0;
        }
        if ((GameScreen.keysPressed & 0x14020) != 0x0) {
            GameScreen.screenState = GameScreen.returnState;
            GameScreen.repaintFlags = -1;
            GameScreen.stateTicks = 0;
        }
    }
    
    /**
     * Draws one map cell. Cells past mapSize, cell value 255 and cells without a built image are
     * skipped.
     */
    public static void drawTile(final Graphics graphics, final int cellIndex, final int x, final int y) {
        if (cellIndex < 0 || cellIndex > GameScreen.mapSize) {
            return;
        }
        int imageIndex;
        if ((imageIndex = (GameScreen.mapCells[cellIndex] & 0xFF)) < 0 || imageIndex == 255) {
            return;
        }
        if (GameScreen.tileImages[imageIndex] == null) {
            return;
        }
        graphics.drawImage(GameScreen.tileImages[imageIndex], x, y, 20);
    }
    
    /**
     * Sets the play-area clip in GameScreens within the 191-pixel view. While the event bars are
     * fully open it is limited to y 52 with height 116. A pending MenuScreen key keeps the top at
     * 48 or below, and clipMargin removes 8-pixel rows at the top and bottom.
     */
    private static void computeClipRect() {
        final int top = 0;
        final int bottom = top + 191;
        int clipTop = 0;
        int clipBottom = bottom;
        if (GameScreen.inEvent && GameScreen.eventTimer == 0) {
            clipTop = top + 52;
            clipBottom = 116;
        }
        if (MenuScreen.pendingKey != -1 && clipTop < 48) {
            clipBottom = clipBottom + clipTop - 48;
            clipTop = 48;
        }
        GameScreens.clipX = 0;
        GameScreens.clipY = clipTop;
        GameScreens.clipWidth = 176;
        GameScreens.clipHeight = clipBottom;
        // With clipMargin 2 the clip starts at y 16 or lower and its height is cut so it ends by y
        // 191 - 16 = 175.
        if (GameScreen.clipMargin > 0) {
            if (GameScreens.clipY < top + GameScreen.clipMargin * 8) {
                GameScreens.clipY = top + GameScreen.clipMargin * 8;
            }
            if (GameScreens.clipY + GameScreens.clipHeight > bottom - GameScreen.clipMargin * 8) {
                GameScreens.clipHeight = bottom - GameScreen.clipMargin * 8 - GameScreens.clipY;
            }
        }
    }
    
    /**
     * Eases the camera actor toward cameraX and cameraY (or jumps to the scripted target during
     * events), adds shake, snaps to whole pixels and clamps to the map. It then updates the view
     * and activity boxes, activates the actors and draws tiles, actors, event actors and the
     * scanline overlay in that order.
     */
    public static void updateCamera() {
        // The farthest scroll is the map width in pixels minus the 176-pixel view, negated in 8.8:
        // a 40-tile map gives -((640 - 176) << 8) = -118784.
        final int minX = -(GameScreen.mapWidth * 16 - 176 << 8);
        final int minY = -(GameScreen.mapHeight * 16 - 191 << 8);
        if (GameScreen.inEvent) {
            GameScreen.cameraActor.posX = GameScreen.cameraTargetX;
            GameScreen.cameraActor.posY = GameScreen.cameraTargetY;
        }
        else {
            if (GameScreen.cameraX > 0) {
                GameScreen.cameraX = 0;
            }
            if (GameScreen.cameraX < minX) {
                GameScreen.cameraX = minX;
            }
            if (GameScreen.cameraY > 0) {
                GameScreen.cameraY = 0;
            }
            if (GameScreen.cameraY < minY) {
                GameScreen.cameraY = minY;
            }
            // Each frame covers a quarter of the remaining distance: posX -4096 with target -8192
            // gives (-12288 - 8192) >> 2 = -5120.
            GameScreen.cameraActor.posX = 3 * GameScreen.cameraActor.posX + GameScreen.cameraX >> 2;
            GameScreen.cameraActor.posY = 3 * GameScreen.cameraActor.posY + GameScreen.cameraY >> 2;
            if (GameScreen.shakeX > 0) {
                // Shake alternates direction with shakeX % 4 and shrinks by 2: starting at 6 it
                // adds -768, then +512, then -256, then stops. Vertical shake applies only while
                // cameraMode is 0.
                GameScreen.cameraActor.posX += ((GameScreen.shakeX % 4 == 0) ? (GameScreen.shakeX << 7) : (-(GameScreen.shakeX << 7)));
                GameScreen.shakeX -= 2;
            }
            if (GameScreen.cameraMode == 0 && GameScreen.shakeY > 0) {
                GameScreen.cameraActor.posY += ((GameScreen.shakeY % 4 == 0) ? (GameScreen.shakeY << 7) : (-(GameScreen.shakeY << 7)));
                GameScreen.shakeY -= 2;
            }
        }
        // Low 8 bits are cleared so the view lands on whole pixels, then it is clamped again
        // because shake may have pushed it outside the map.
        GameScreen.cameraActor.posX &= 0xFFFFFF00;
        GameScreen.cameraActor.posY &= 0xFFFFFF00;
        final int clampMinX = minX & 0xFFFFFF00;
        final int clampMinY = minY & 0xFFFFFF00;
        if (GameScreen.cameraActor.posX > 0) {
            GameScreen.cameraActor.posX = 0;
        }
        if (GameScreen.cameraActor.posX < clampMinX) {
            GameScreen.cameraActor.posX = clampMinX;
        }
        if (GameScreen.cameraActor.posY > 0) {
            GameScreen.cameraActor.posY = 0;
        }
        if (GameScreen.cameraActor.posY < clampMinY) {
            GameScreen.cameraActor.posY = clampMinY;
        }
        computeClipRect();
        // bounds is the visible rectangle in 8.8 world units (45056 is 176 pixels, 48896 is 191).
        // params is a box around the player 176 pixels out each side and 95.5 pixels up and down.
        GameScreen.cameraActor.bounds[0] = -GameScreen.cameraActor.posX;
        GameScreen.cameraActor.bounds[1] = -GameScreen.cameraActor.posY;
        GameScreen.cameraActor.bounds[2] = -GameScreen.cameraActor.posX + 45056;
        GameScreen.cameraActor.bounds[3] = -GameScreen.cameraActor.posY + 48896;
        GameScreen.cameraActor.params[0] = GameScreen.playerActor.posX - 45056;
        GameScreen.cameraActor.params[1] = GameScreen.playerActor.posY - 24448;
        GameScreen.cameraActor.params[2] = GameScreen.playerActor.posX + 45056;
        GameScreen.cameraActor.params[3] = GameScreen.playerActor.posY + 24448;
        // lastPixelX and lastPixelY hold the last drawn scroll as positive pixels, hence the
        // negation; a mismatch means the view moved.
        GameScreen.needsRedraw = (GameScreen.cameraActor.posX >> 8 != -GameScreens.lastPixelX || GameScreen.cameraActor.posY >> 8 != -GameScreens.lastPixelY);
        if (GameScreen.needsRedraw) {
            for (int i = 0; i < GameScreen.staticCount; ++i) {
                final Actor actor;
                (actor = GameScreen.staticProps[i]).activate();
            }
        }
        if (GameScreen.needsRedraw) {
            for (int j = 0; j < 48; ++j) {
                final Actor actor2;
                if ((actor2 = GameScreen.pickupTable[j]) != null) {
                    actor2.activate();
                }
            }
        }
        // Active actors are activated every frame; static props and pickups only when the view
        // moved.
        for (int k = 0; k < GameScreen.activeCount; ++k) {
            final Actor actor3;
            (actor3 = GameScreen.activeObjects[k]).activate();
        }
        GameScreens.handlePointer(-(GameScreen.cameraActor.posX >> 8), -(GameScreen.cameraActor.posY >> 8) - (GameScreen.cameraYOffset >> 8));
        GameScreens.drawTiledBackground();
        GameScreen.screenGraphics.setClip(GameScreens.clipX, GameScreens.clipY, GameScreens.clipWidth, GameScreens.clipHeight);
        // A flash frame fills the whole clip and skips drawing the actors.
        if (GameScreen.flashFrames > 0) {
            --GameScreen.flashFrames;
            GameScreen.screenGraphics.setColor(16777215);
            GameScreen.screenGraphics.fillRect(GameScreens.clipX, GameScreens.clipY, GameScreens.clipWidth, GameScreens.clipHeight);
            return;
        }
        // Draw order sets the layering: static props, then pickups (hidden while an event is not
        // skipped), then active actors in phase 1 and then phase 2. Flag bit 31 forces an actor to
        // be drawn even when canAfford(4) is false.
        for (int l = 0; l < GameScreen.staticCount; ++l) {
            final Actor actor4;
            if ((actor4 = GameScreen.staticProps[l]).canAfford(4)) {
                actor4.behavior.renderByType(GameScreen.screenGraphics);
            }
        }
        for (int j2 = 0; j2 < 48; ++j2) {
            final Actor actor5;
            if ((actor5 = GameScreen.pickupTable[j2]) != null) {
                if ((actor5.flags & Integer.MIN_VALUE) != 0x0 || actor5.canAfford(4)) {
                    if (!GameScreen.inEvent || GameScreen.eventSkipped) {
                        actor5.behavior.renderByType(GameScreen.screenGraphics);
                    }
                }
            }
        }
        for (int m = 1; m <= 2; ++m) {
            for (int j3 = 0; j3 < GameScreen.activeCount; ++j3) {
                final Actor actor6;
                if ((actor6 = GameScreen.activeObjects[j3]).phase == m) {
                    if ((actor6.flags & Integer.MIN_VALUE) != 0x0 || actor6.canAfford(4)) {
                        // While Actor.enabled is set, the listed kinds are left out here and drawn
                        // by drawFlashOverlay on top of the scanlines.
                        if (!Actor.enabled || (actor6.kind != 18954 && actor6.kind != 19211 && actor6.kind != 7 && actor6.kind != 8 && actor6.kind != 19224)) {
                            actor6.behavior.renderByType(GameScreen.screenGraphics);
                        }
                    }
                }
            }
        }
        if (GameScreen.inEvent) {
            drawEventObjects();
        }
        if (GameScreen.flashPhase != 0) {
            drawFlashOverlay();
        }
    }
    
    /**
     * Draws scanlines over the 191-pixel view, aligned to the camera's vertical scroll modulo 8.
     * The magnitude of flashPhase sets the spacing: 1 gives every 8 pixels, 2 every 4, and 3 or
     * more every 2. Negative values below -4 draw no lines. While Actor.enabled is set, the actor
     * kinds left out of updateCamera are drawn here, above the lines.
     */
    private static void drawFlashOverlay() {
        int startY = GameScreen.cameraActor.posY >> 8;
        // The scroll is zero or negative, so startY lies between -7 and 0 and the first line may
        // start above the view.
        startY %= 8;
        GameScreen.screenGraphics.setClip(0, 0, 176, 191);
        if (abs(GameScreen.flashPhase) == 1) {
            for (int y = startY; y < 191; y += 8) {
                GameScreen.screenGraphics.setColor(9252911);
                GameScreen.screenGraphics.drawLine(0, y, 176, y);
            }
        }
        else if (abs(GameScreen.flashPhase) == 2) {
            for (int y = startY; y < 191; y += 4) {
                GameScreen.screenGraphics.setColor(7675227);
                GameScreen.screenGraphics.drawLine(0, y, 176, y);
            }
        }
        else if (abs(GameScreen.flashPhase) == 3) {
            for (int y = startY; y < 191; y += 2) {
                GameScreen.screenGraphics.setColor(7675227);
                GameScreen.screenGraphics.drawLine(0, y, 176, y);
            }
        }
        else if (abs(GameScreen.flashPhase) == 4) {
            for (int y = startY; y < 191; y += 2) {
                GameScreen.screenGraphics.setColor(9448516);
                GameScreen.screenGraphics.drawLine(0, y, 176, y);
            }
        }
        else if (GameScreen.flashPhase > 4) {
            for (int y = startY; y < 191; y += 2) {
                GameScreen.screenGraphics.setColor(13717251);
                GameScreen.screenGraphics.drawLine(0, y, 176, y);
            }
        }
        if (Actor.enabled) {
            for (int m = 1; m <= 2; ++m) {
                for (int i = 0; i < GameScreen.activeCount; ++i) {
                    final Actor actor;
                    if ((actor = GameScreen.activeObjects[i]).phase == m) {
                        if ((actor.flags & Integer.MIN_VALUE) != 0x0 || actor.canAfford(4)) {
                            if (actor.kind == 18954 || actor.kind == 19211 || actor.kind == 19224 || actor.kind == 1042 || actor.kind == 1043 || actor.kind == 7 || actor.kind == 8) {
                                actor.behavior.renderByType(GameScreen.screenGraphics);
                            }
                        }
                    }
                }
            }
        }
        // Negative start values count up to 0 and then reset the HUD input flags; positive values
        // keep counting up.
        ++GameScreen.flashPhase;
        if (GameScreen.flashPhase == 0) {
            MenuScreen.inputFlags = -1;
        }
    }
    
    /**
     * Writes or reads the first record of recordStoreName. Layout: 3 option bytes, a 4-byte
     * little-endian Actor.scoreA, 4 progress bytes (level, world, stage, difficulty), 8 best
     * scores as 4-byte ints, then 8 rank bytes. That fills bytes 0 to 50 of the 108; the rest stay
     * zero.
     */
    public static void persistSave(final boolean write) {
        RecordStore store = null;
        try {
            final RecordEnumeration re = (store = RecordStore.openRecordStore(GameScreen.recordStoreName, true)).enumerateRecords(null, null, false);
            if (write) {
                final byte[] data = new byte[108];
                int pos = 0;
                data[0] = GameScreen.musicEnabled ? (byte)1 : (byte)0;
                data[1] = GameScreen.soundEnabled ? (byte)1 : (byte)0;
                data[2] = GameScreen.vibrationEnabled ? (byte)1 : (byte)0;
                // scoreA is cut to a short before writing, so only its low 16 bits persist,
                // sign-extended back on reading: 0x12345 is stored as 0x2345.
                int p = writeIntLE(data, 3, (short)Actor.scoreA);
                data[p++] = (byte)GameScreen.unlockedLevel;
                data[p++] = (byte)GameScreen.currentWorld;
                data[p++] = (byte)GameScreen.unlockedStage;
                data[p++] = (byte)GameScreen.difficulty;
                for (int i = 0; i < 8; ++i) {
                    p = writeIntLE(data, p, GameScreen.bestScores[i]);
                }
                for (int i = 0; i < 8; ++i) {
                    data[p++] = GameScreen.bestRanks[i];
                }
                // The first existing record is overwritten, so the store holds one save; an empty
                // store gets a new record.
                if (re.hasNextElement()) {
                    store.setRecord(re.nextRecordId(), data, 0, data.length);
                }
                else {
                    store.addRecord(data, 0, data.length);
                }
            }
            else if (re.hasNextElement()) {
                final byte[] record = store.getRecord(re.nextRecordId());
                int pos = 0;
                GameScreen.musicEnabled = (record[pos++] != 0);
                GameScreen.soundEnabled = (record[pos++] != 0);
                GameScreen.vibrationEnabled = (record[pos++] != 0);
                Actor.scoreA = readInt(record, pos);
                pos += 4;
                // savedFlags keeps the loaded scoreA, against which computeResults checks which
                // bonus flags were already earned.
                GameScreen.savedFlags = Actor.scoreA;
                GameScreen.unlockedLevel = (record[pos++] & 0xFF);
                GameScreen.currentWorld = (record[pos++] & 0xFF);
                GameScreen.unlockedStage = (record[pos++] & 0xFF);
                GameScreen.difficulty = (record[pos++] & 0xFF);
                // The world class is derived again from the loaded world so the next level loads
                // the right assets.
                GameScreen.worldClass = GameScreen.worldClassTable[GameScreen.currentWorld];
                for (int i = 0; i < 8; ++i) {
                    GameScreen.bestScores[i] = readInt(record, pos);
                    pos += 4;
                }
                for (int i = 0; i < 8; ++i) {
                    GameScreen.bestRanks[i] = record[pos++];
                }
            }
            re.destroy();
        }
        catch (Exception ex2) {}
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        }
        catch (Exception ex) {}
        System.gc();
    }
    
    /**
     * Registers an actor. While the level script is being read, the actor gets the next serial
     * (kept in its ammo field), and serials removed before the checkpoint are not added. The phase
     * field picks the table: -1 static props (up to 48), 0 the pickup ring, and any other value
     * the active list (up to 232).
     */
    public static void addObject(final Actor actor) {
        if (GameScreen.recordingSpawns) {
            actor.ammo = GameScreen.spawnSerial++;
            for (int i = 0; i < GameScreen.restoredCount; ++i) {
                if (actor.ammo == GameScreen.restoredSerials[i]) {
                    return;
                }
            }
        }
        else {
            actor.ammo = -1;
        }
        if (actor.phase == -1) {
            if (GameScreen.staticCount < 48) {
                GameScreen.staticProps[GameScreen.staticCount] = actor;
                GameScreen.staticCount++;
                return;
            }
        }
        else {
            if (actor.phase == 0) {
                // The pickup table is a ring: the 50th pickup lands in slot 49 % 48 = 1, replacing
                // the older one there.
                GameScreen.pickupTable[GameScreen.pickupCount % 48] = actor;
                ++GameScreen.pickupCount;
                return;
            }
            if (GameScreen.activeCount < 232) {
                GameScreen.activeObjects[GameScreen.activeCount] = actor;
                GameScreen.activeCount++;
                // Kind bit 0x100 also puts the actor in collidables, which updateObjects compacts
                // together with the active list.
                if ((actor.kind & 0x100) != 0x0) {
                    GameScreen.collidables[GameScreen.collidableCount] = actor;
                    GameScreen.collidableCount++;
                }
                // The typed lists are filled only during spawning, so actors created later in play
                // are not added to them.
                if (GameScreen.recordingSpawns) {
                    if (actor.kind == 1044) {
                        GameScreen.ammoTable[GameScreen.ammoCount] = actor;
                        GameScreen.ammoCount++;
                    }
                    if (actor.kind == 1045) {
                        GameScreen.keyTable[GameScreen.keyCount] = actor;
                        GameScreen.keyCount++;
                    }
                    if (actor.kind == 1046) {
                        GameScreen.coinTable[GameScreen.coinCount] = actor;
                        GameScreen.coinCount++;
                    }
                    if (actor.kind == 25) {
                        GameScreen.enemyTable[GameScreen.enemyCount] = actor;
                        GameScreen.enemyCount++;
                    }
                    if (actor.kind == 1050) {
                        GameScreen.powerupTable[GameScreen.powerupCount] = actor;
                        GameScreen.powerupCount++;
                    }
                }
            }
        }
    }
    
    /**
     * Flags an actor for removal at the end of the frame. An actor spawned from the script also
     * has its serial recorded, so a checkpoint taken later keeps it removed after a respawn.
     */
    public static void markObjectRemoved(final Actor actor) {
        if (actor == null) {
            return;
        }
        if (actor.ammo != -1 && GameScreen.spawnSerialCount < GameScreen.spawnSerials.length) {
            GameScreen.spawnSerials[GameScreen.spawnSerialCount++] = actor.ammo;
        }
        actor.flags |= 0x80000;
        GameScreen.objectsChanged = true;
    }
    
    /**
     * Bit 1 clears the checkpoint and all actors. Bit 2 resets the level statistics (keeping
     * deaths when flags is 255) and spawns from the script. Bit 4 returns to gameplay with input
     * locked and the level music restarted. Loading step 51 passes 3; a retry passes 4 after
     * spawning itself.
     */
    public static void applyEventFlags(final int flags) {
        GameScreen.shakeX = 0;
        GameScreen.shakeY = 0;
        if ((flags & 0x1) != 0x0) {
            clearSpawnTable();
            clearObjectTables();
        }
        if ((flags & 0x2) != 0x0) {
            GameScreen.bonusBase = 0;
            GameScreen.killCount = 0;
            GameScreen.comboSum = 0;
            GameScreen.hitCount = 0;
            GameScreen.streak = 0;
            if (flags != 255) {
                GameScreen.deaths = 0;
            }
            spawnObjects();
        }
        if ((flags & 0x4) != 0x0) {
            GameScreen.startInputDelay(2);
            GameScreens.lastCellX = -1;
            GameScreens.lastCellY = -1;
            GameScreen.needsClear = true;
            GameScreen.screenState = 16;
            stopSound();
            playSound((GameScreen.worldClass == 2) ? 1 : 2);
        }
        // In world 0 with no checkpoint set, event 1 starts after any restart.
        if (GameScreen.currentWorld == 0 && GameScreen.hudValues[0] == 0) {
            startEvent(1, 0);
        }
    }
    
    /**
     * Clears map, tiles, scripts and level strings, keeping the checkpoint only while the world is
     * the one it was saved in, then empties every actor table and per-level counter.
     */
    private static void resetLevelState() {
        if (GameScreen.cameraActor != null) {
            GameScreen.cameraActor.posX = 0;
            GameScreen.cameraActor.posY = 0;
        }
        GameScreen.cameraX = 0;
        GameScreen.cameraY = 0;
        GameScreen.tileIndex = null;
        GameScreen.mapCells = null;
        // With no map, tileAt answers -1 (off map): the results pages still draw the player's shadow.
        GameScreen.mapWidth = 0;
        GameScreen.tileImages = null;
        GameScreen.eventScript = null;
        GameScreen.levelScript = null;
        releaseFontSheet(3);
        GameScreen.loadedMap = -1;
        if (GameScreen.savedWorld != GameScreen.currentWorld) {
            clearSpawnTable();
        }
        System.gc();
        clearObjectTables();
    }
    
    /**
     * Nulls each table up to the capacity given at loading step 48 (or 20 for reserveTable) and
     * zeroes the counts; tables that do not exist yet are skipped.
     */
    public static void clearObjectTables() {
        if (GameScreen.staticProps != null) {
            for (int i = 0; i < 48; ++i) {
                GameScreen.staticProps[i] = null;
            }
        }
        GameScreen.staticCount = 0;
        if (GameScreen.pickupTable != null) {
            for (int i = 0; i < 48; ++i) {
                GameScreen.pickupTable[i] = null;
            }
        }
        GameScreen.pickupCount = 0;
        if (GameScreen.activeObjects != null) {
            for (int i = 0; i < 232; ++i) {
                GameScreen.activeObjects[i] = null;
            }
        }
        GameScreen.activeCount = 0;
        if (GameScreen.powerupTable != null) {
            for (int i = 0; i < 8; ++i) {
                GameScreen.powerupTable[i] = null;
            }
        }
        GameScreen.powerupCount = 0;
        if (GameScreen.enemyTable != null) {
            for (int i = 0; i < 8; ++i) {
                GameScreen.enemyTable[i] = null;
            }
        }
        GameScreen.enemyCount = 0;
        if (GameScreen.collidables != null) {
            for (int i = 0; i < 192; ++i) {
                GameScreen.collidables[i] = null;
            }
        }
        GameScreen.collidableCount = 0;
        if (GameScreen.ammoTable != null) {
            for (int i = 0; i < 16; ++i) {
                GameScreen.ammoTable[i] = null;
            }
        }
        GameScreen.ammoCount = 0;
        if (GameScreen.keyTable != null) {
            for (int i = 0; i < 8; ++i) {
                GameScreen.keyTable[i] = null;
            }
        }
        GameScreen.keyCount = 0;
        if (GameScreen.coinTable != null) {
            for (int i = 0; i < 16; ++i) {
                GameScreen.coinTable[i] = null;
            }
        }
        GameScreen.coinCount = 0;
        if (GameScreen.reserveTable != null) {
            for (int i = 0; i < 20; ++i) {
                GameScreen.reserveTable[i] = null;
            }
        }
        resetCounters();
    }
    
    /**
     * Returns per-level flags to their starting values: live phase, no delay, normal speed, no
     * margin, no event, no pending text or key, no camera lock, no overlay and no camera target.
     * The caches are marked stale.
     */
    private static void resetCounters() {
        GameScreen.phase = 0;
        GameScreen.pendingDelay = -1;
        GameScreen.speedScale = 1;
        GameScreen.clipMargin = 0;
        GameScreen.tutorialStep = 0;
        MenuScreen.inputFlags = -1;
        GameScreens.lastCellX = -1;
        GameScreens.lastCellY = -1;
        GameScreens.lastPixelX = -1;
        GameScreens.lastPixelY = -1;
        GameScreen.inEvent = false;
        GameScreen.pendingTextIndex = -1;
        MenuScreen.pendingKey = -1;
        GameScreen.blockInput = false;
        GameScreen.flashPhase = 0;
        GameScreens.lineIndex = -1;
        GameScreen.targetActor = null;
        System.gc();
    }
    
    /**
     * Screen 15. Loads a level one step per frame, numbered by stateTicks. Every frame redraws the
     * loading background, text and bar. A frame with repaintFlags set only draws; otherwise
     * stateTicks advances and the step for its new value runs.
     */
    private static void updateLoading() {
        // Step 1 stops sound and copies scoreA into Actor.hitCount before the old level is
        // unloaded.
        if (GameScreen.stateTicks == 1) {
            stopSound();
            Actor.hitCount = Actor.scoreA;
        }
        drawFade(false, GameScreen.stateTicks);
        GameScreens.drawText();
        // The bar is full at step 52: step 26 gives 88 * 26 / 52 = 44, an 88-pixel bar centered on
        // x 88.
        final int barWidth = 88 * GameScreen.stateTicks / 52;
        GameScreen.screenGraphics.setColor(6000848);
        GameScreen.screenGraphics.fillRect(88 - barWidth, 206, barWidth << 1, 6);
        if (GameScreen.repaintFlags != 0) {
            GameScreen.repaintFlags = 0;
            return;
        }
        GameScreen.stateTicks++;
        if (GameScreen.stateTicks == 2) {
            unloadLevel(true);
            return;
        }
        // Step 3 sets a clip on the text sprite, then loads the level sounds; step 4 creates the
        // 21 sprite slots and opens "/s201".
        if (GameScreen.stateTicks == 3) {
            GameScreen.textSprite.setClip(3, 12, 51, -1);
            loadGameAssets(false);
            return;
        }
        if (GameScreen.stateTicks == 4) {
            GameScreen.menuSprites = new Sprite[21];
            GameScreens.loadResources("/s201", false);
            return;
        }
        // Steps 5 to 25 load sprite slots 0 to 20. Except for class 1, slot 1 comes from "/s202"
        // and slots from 2 on from "/s2"; class 1 reads every slot from "/s201".
        if (GameScreen.stateTicks >= 5 && GameScreen.stateTicks <= 25) {
            final int index = GameScreen.stateTicks - 5;
            if (GameScreen.worldClass != 1) {
                if (index == 1) {
                    GameScreens.closeResources();
                    GameScreens.loadResources("/s202", false);
                }
                if (index == 2) {
                    GameScreens.closeResources();
                    GameScreens.loadResources("/s2", false);
                }
            }
            // only the sprites this world class uses are loaded
            if ((GameScreen.screenMaskTable[index] & 1 << GameScreen.worldClass) != 0) {
                GameScreen.menuSprites[index] = new Sprite();
                GameScreen.menuSprites[index].load(GameScreens.readResource(index), 0);
                GameScreens.releaseResource(index);
            }
            return;
        }
        // Step 26 adds the palettes from resources 21 to 28: three for slot 0, four for slot 1 and
        // one for slot 2. For class 0, slot 1 first gets byte 1 of every 5-byte frame record of
        // animation 94 set to 1.
        if (GameScreen.stateTicks == 26) {
            if (GameScreen.menuSprites[0] != null) {
                for (int i = 0; i < 3; ++i) {
                    GameScreen.menuSprites[0].loadPalette(i, GameScreens.readResource(21 + i));
                }
            }
            if (GameScreen.menuSprites[1] != null) {
                if (GameScreen.worldClass == 0) {
                    final Sprite sprite = GameScreen.menuSprites[1];
                    for (int i = 0; i < sprite.frameCounts[94]; ++i) {
                        sprite.frameData[(sprite.animFrameOffsets[94] + i) * 5 + 1] = 1;
                    }
                }
                for (int i = 0; i < 4; ++i) {
                    GameScreen.menuSprites[1].loadPalette(i, GameScreens.readResource(24 + i));
                }
            }
            if (GameScreen.menuSprites[2] != null) {
                for (int i = 0; i < 1; ++i) {
                    GameScreen.menuSprites[2].loadPalette(i, GameScreens.readResource(28 + i));
                }
            }
            GameScreens.closeResources();
            return;
        }
        // Steps 27 to 47 finish slots 0 to 20 one per frame. Slot 0 gets an animation by class and
        // world (0 for class 2, 1 for world 1, 2 for world 7, otherwise -1), the others a clip.
        // Each is then released.
        if (GameScreen.stateTicks >= 27 && GameScreen.stateTicks <= 47) {
            final int index = GameScreen.stateTicks - 27;
            if (GameScreen.menuSprites[index] != null) {
                if (index == 0) {
                    if (GameScreen.worldClass == 2) {
                        GameScreen.menuSprites[index].animation = 0;
                    }
                    else {
                        GameScreen.menuSprites[index].animation = -1;
                        if (GameScreen.currentWorld == 1) {
                            GameScreen.menuSprites[index].animation = 1;
                        }
                        else if (GameScreen.currentWorld == 7) {
                            GameScreen.menuSprites[index].animation = 2;
                        }
                    }
                }
                else {
                    GameScreen.menuSprites[index].setClip(0, 0, -1, -1);
                }
                GameScreen.menuSprites[index].release();
                System.gc();
            }
            return;
        }
        // Step 48 picks the tile values for the class, creates the actor tables, a new camera and
        // a new player actor of kind 18954 for classes 0, 2 and 3, and shares both with the other
        // classes.
        if (GameScreen.stateTicks == 48) {
            GameScreen.tileIndexMap = GameScreen.worldTiles[GameScreen.worldClass];
            GameScreen.staticProps = new Actor[48];
            GameScreen.pickupTable = new Actor[48];
            GameScreen.activeObjects = new Actor[232];
            GameScreen.enemyTable = new Actor[8];
            GameScreen.powerupTable = new Actor[8];
            GameScreen.collidables = new Actor[192];
            GameScreen.ammoTable = new Actor[16];
            GameScreen.keyTable = new Actor[8];
            GameScreen.coinTable = new Actor[16];
            GameScreen.cameraActor = new Actor();
            Actor.camera = GameScreen.cameraActor;
            if (GameScreen.worldClass == 0) {
                GameScreen.playerActor = new Actor(18954, 0, 0, 0, null);
            }
            else if (GameScreen.worldClass == 2) {
                GameScreen.playerActor = new Actor(18954, 0, 0, 0, null);
            }
            else if (GameScreen.worldClass == 3) {
                GameScreen.playerActor = new Actor(18954, 0, 0, 0, null);
            }
            Actor.player = GameScreen.playerActor;
            GameScreens.level = GameScreen.playerActor;
            MenuScreen.player = GameScreen.playerActor;
            System.gc();
            return;
        }
        // Steps 49 to 51 load the map, build tile images (class 1 uses palette 1 except in world
        // 2), then spawn actors with flags 3 and save progress. Step 52 moves to the text screen
        // 29 with sound 23.
        if (GameScreen.stateTicks == 49) {
            loadMap(GameScreen.currentWorld);
            return;
        }
        if (GameScreen.stateTicks == 50) {
            loadTileSet();
            if (GameScreen.worldClass == 1 && GameScreen.currentWorld != 2) {
                GameScreen.tileSet.palette = 1;
            }
            buildTileImages();
            return;
        }
        if (GameScreen.stateTicks == 51) {
            applyEventFlags(3);
            persistSave(true);
            GameScreen.startInputDelay(2);
            System.gc();
            return;
        }
        if (GameScreen.stateTicks == 52) {
            GameScreen.screenState = 29;
            GameScreens.charIndex = 0;
            GameScreens.splitTextPages(3, 0, 150, 76);
            stopSound();
            playSound(23);
        }
    }
    
    /**
     * Reads the map's resources. "/l0b" holds the object script at index map, the event script at
     * 8 + map, and string sheet 3 at 16 + map and 24 + map. "/l0a" holds the header at map and the
     * RLE cells at 8 + map.
     */
    private static void loadMap(final int map) {
        GameScreen.loadedMap = map;
        System.gc();
        GameScreens.loadResources("/l0b", false);
        GameScreen.levelScript = GameScreens.readResource(0 + map);
        GameScreen.eventScript = GameScreens.readResource(8 + map);
        loadFontSheet(3, GameScreens.readResource(16 + map), GameScreens.readResource(24 + map));
        GameScreens.closeResources();
        GameScreens.loadResources("/l0a", false);
        final byte[] header = GameScreens.readResource(0 + map);
        GameScreen.mapCells = GameScreens.readResource(8 + map);
        GameScreens.closeResources();
        // Header layout: width short at 0, height short at 2, tile count byte at 4, then that many
        // little-endian shorts from byte 5. Width 40 and height 12 give mapSize 480.
        GameScreen.mapWidth = readShort(header, 0);
        GameScreen.mapHeight = readShort(header, 2);
        GameScreen.mapSize = GameScreen.mapWidth * GameScreen.mapHeight;
        GameScreen.mapCells = decompressRle(GameScreen.mapCells, GameScreen.mapSize);
        final int count;
        GameScreen.tileIndex = new short[count = header[4] & 0xFF];
        int i = 0;
        int pos = 5;
        while (i < count) {
            GameScreen.tileIndex[i] = readShort(header, pos);
            ++i;
            pos += 2;
        }
        System.gc();
        // The camera starts at the map origin until spawnObjects places it on the player.
        GameScreen.cameraActor.posX = 0;
        GameScreen.cameraActor.posY = 0;
    }
    
    // Run-length decoding: a set high bit copies the next N bytes as they are, otherwise the next byte is repeated N times.
    private static byte[] decompressRle(final byte[] data, final int size) {
        // Output has a fixed size of mapSize. For example, bytes 0x83 0A 0B 0C 0x04 07 decode to
        // 0A 0B 0C followed by four 07 bytes. Input that expands past size throws.
        final byte[] out = new byte[size];
        final int length = data.length;
        int in = 0;
        int outPos = 0;
        while (in < length) {
            final int header = data[in++] & 0xFF;
            if ((header & 0x80) != 0) {
                int count = header & 0x7F;
                while (count-- > 0) {
                    out[outPos++] = data[in++];
                }
                continue;
            }
            int count = header & 0x7F;
            final byte value = data[in++];
            while (count-- > 0) {
                out[outPos++] = value;
            }
        }
        return out;
    }
    
    /**
     * Loads the tile sprite of the current world class from resource file "/t" plus the class
     * number.
     */
    private static void loadTileSet() {
        GameScreens.loadResources(new StringBuffer().append("/t").append(GameScreen.worldClass).toString(), false);
        GameScreen.tileSet = new Sprite();
        GameScreen.tileSet.load(GameScreens.readResource(0), 0);
        GameScreens.closeResources();
    }
    
    /**
     * Takes one image per tile-index entry from the tile set, leaving null for negative entries so
     * drawTile skips them, and then drops the tile set.
     */
    private static void buildTileImages() {
        GameScreen.tileImages = new Image[GameScreen.tileIndex.length];
        for (int i = 0; i < GameScreen.tileIndex.length; ++i) {
            if (GameScreen.tileIndex[i] >= 0) {
                GameScreen.tileImages[i] = GameScreen.tileSet.getImage(GameScreen.tileIndex[i]);
            }
        }
        GameScreen.tileSet = null;
        System.gc();
    }
    
    /**
     * Reads the level script and creates its actors. Each record is a count byte followed by that
     * many little-endian shorts: kind, x, y and up to 14 properties. The remaining slots are zero.
     * Afterwards the checkpoint state and pending trigger are applied.
     */
    public static void spawnObjects() {
        GameScreen.totalEnemies = 0;
        GameScreen.spawnSerial = 0;
        GameScreen.recordingSpawns = true;
        int pos = 0;
        final int[] values = new int[17];
        final int[] props = new int[14];
        final byte[] script = GameScreen.levelScript;
        GameScreen.tableCursor = 0;
        while (pos < script.length) {
            for (int i = 0; i < 17; ++i) {
                values[i] = 0;
            }
            final int valueCount = script[pos++] & 0xFF;
            for (int i = 0; i < valueCount; ++i) {
                // Each value is sign-extended from 16 bits, so 0xFFFF reads as -1; a count above
                // 17 overruns values.
                values[i] = (short)((script[pos++] & 0xFF) + ((script[pos++] & 0xFF) << 8));
            }
            final int kind = values[0];
            final int px = values[1];
            final int py = values[2];
            for (int i = 0; i < 14; ++i) {
                props[i] = values[i + 3];
            }
            int objectType = -1;
            int variant = -1;
            // Kind 0 places the player at the checkpoint if one exists, otherwise at the script
            // position, and snaps the camera straight there with no easing.
            if (kind == 0) {
                GameScreen.tableCursor = 1;
                if (GameScreen.spawnX == -1 && GameScreen.spawnY == -1) {
                    GameScreen.spawnX = px << 8;
                    GameScreen.spawnY = py << 8;
                    GameScreen.spawnFlip = props[0] != 0;
                }
                addObject(GameScreen.playerActor);
                GameScreen.playerActor.spawn(18954, GameScreen.spawnX, GameScreen.spawnY, GameScreen.spawnFlip, props[1], props[2]);
                updateCameraTarget();
                GameScreen.cameraActor.posX = GameScreen.cameraX;
                GameScreen.cameraActor.posY = GameScreen.cameraY;
                GameScreens.lastCellX = -1;
                GameScreens.lastCellY = -1;
            }
            else if (GameScreen.tileFlagTable[kind] != 0) {
                objectType = GameScreen.tileFlagTable[kind] >> 8 & 0xFFFF;
                if ((variant = GameScreen.tileFlagTable[kind] & 0xFF) == 255) {
                    variant = -1;
                }
                else if (variant == 254) {
                    variant = worldObjectVariant();
                }
            }
            if (objectType >= 0) {
                new Actor(objectType, variant, px, py, props);
            }
        }
        // Recording stops before the checkpoint is restored, so actors created from here on get
        // serial -1.
        GameScreen.recordingSpawns = false;
        restoreCheckpoint();
        if (GameScreen.pendingEvent != 0) {
            handleTrigger(GameScreen.pendingEvent, 1);
        }
        System.gc();
    }
    
    /**
     * Variant used for table entries marked 254: 9 in class 0, 10 in class 2, 11 otherwise.
     */
    public static int worldObjectVariant() {
        if (GameScreen.worldClass == 0) {
            return 9;
        }
        if (GameScreen.worldClass == 2) {
            return 10;
        }
        return 11;
    }
    
    /**
     * Forgets the checkpoint: spawn position, pending trigger, snapshot and removed serials, and
     * marks the HUD snapshot unset.
     */
    private static void clearSpawnTable() {
        GameScreen.spawnX = -1;
        GameScreen.spawnY = -1;
        GameScreen.spawnFlip = false;
        GameScreen.pendingEvent = 0;
        GameScreen.savedObjects = null;
        GameScreen.spawnSerialCount = 0;
        GameScreen.savedCount = 0;
        GameScreen.restoredCount = 0;
        GameScreen.hudValues[0] = 0;
    }
    
    /**
     * Snapshots the active actors by serial. Player kind 18954 and kinds 1042, 1043 and 1053 are
     * left out, and kind 19211 is kept only in states 2, 3 or 13. The removed-serial list is
     * copied too so restoreCheckpoint can bring it back.
     */
    private static void saveCheckpoint() {
        GameScreen.savedWorld = GameScreen.currentWorld;
        GameScreen.savedCount = 0;
        GameScreen.savedObjects = new int[232][];
        System.gc();
        for (int i = 0; i < GameScreen.activeCount; ++i) {
            if ((GameScreen.activeObjects[i].kind == 19211 && (GameScreen.activeObjects[i].state == 3 || GameScreen.activeObjects[i].state == 2 || GameScreen.activeObjects[i].state == 13) || GameScreen.activeObjects[i].kind != 19211)
                    && GameScreen.activeObjects[i].kind != 18954 && GameScreen.activeObjects[i].kind != 1042 && GameScreen.activeObjects[i].kind != 1043 && GameScreen.activeObjects[i].kind != 1053) {
                GameScreen.savedObjects[GameScreen.savedCount] = GameScreen.activeObjects[i].saveState();
                GameScreen.savedCount++;
            }
        }
        for (int i = 0; i < GameScreen.spawnSerialCount; ++i) {
            GameScreen.restoredSerials[i] = GameScreen.spawnSerials[i];
        }
        GameScreen.restoredCount = GameScreen.spawnSerialCount;
        GameScreen.savedFrame = GameScreen.menuTimer;
    }
    
    /**
     * Applies the checkpoint only in the world it was saved in. The removed-serial list comes
     * back, and each active actor gets the snapshot whose element 0 equals its serial.
     */
    private static void restoreCheckpoint() {
        if (GameScreen.savedWorld != GameScreen.currentWorld) {
            return;
        }
        for (int i = 0; i < GameScreen.restoredCount; ++i) {
            GameScreen.spawnSerials[i] = GameScreen.restoredSerials[i];
        }
        GameScreen.spawnSerialCount = GameScreen.restoredCount;
        for (int i = 0; i < GameScreen.activeCount; ++i) {
            for (int j = 0; j < GameScreen.savedCount; ++j) {
                if (GameScreen.savedObjects[j][0] == GameScreen.activeObjects[i].ammo) {
                    GameScreen.activeObjects[i].restoreState(GameScreen.savedObjects[j]);
                }
            }
        }
        GameScreen.menuTimer = GameScreen.savedFrame;
    }
    
    /**
     * Sets the respawn point in tile coordinates (stored as 8.8), the trigger to replay, and the
     * HUD slots from player values and stats, then takes the actor snapshot.
     */
    public static void setCheckpoint(final int tileX, final int tileY, final boolean flip, final int event) {
        GameScreen.spawnX = tileX << 8;
        GameScreen.spawnY = tileY << 8;
        GameScreen.spawnFlip = flip;
        GameScreen.pendingEvent = event;
        GameScreen.hudValues[0] = 1;
        GameScreen.hudValues[1] = GameScreen.playerActor.params[5];
        GameScreen.hudValues[2] = GameScreen.playerActor.params[6];
        GameScreen.hudValues[3] = GameScreen.playerActor.params[13];
        GameScreen.hudValues[4] = GameScreen.playerActor.params[14];
        GameScreen.hudValues[5] = GameScreen.playerActor.params[15];
        GameScreen.hudValues[6] = GameScreen.playerActor.params[16];
        GameScreen.hudValues[7] = GameScreen.playerActor.cooldown;
        GameScreen.hudValues[8] = GameScreen.playerActor.params[23];
        GameScreen.hudValues[9] = GameScreen.bonusBase;
        GameScreen.hudValues[10] = GameScreen.killCount;
        saveCheckpoint();
    }
    
    /**
     * Starts an event. A negative event starts the end-of-level sequence with no script. Otherwise
     * the script is located in eventScript, the camera is frozen at its current pixel, and the
     * event actors and variables are created. eventTimer 19 starts the bar animation, and the
     * script runs once it drops below 9.
     */
    public static void startEvent(final int event, final int mode) {
        if (!GameScreen.inEvent) {
            GameScreen.inEvent = true;
            GameScreen.eventTimer = 19;
        }
        if (event < 0) {
            GameScreen.eventIndex = -1;
            GameScreen.playerActor.flags |= 0x20000000;
            GameScreen.cameraTargetX = GameScreen.cameraActor.posX & 0xFFFFFF00;
            GameScreen.cameraTargetY = GameScreen.cameraActor.posY & 0xFFFFFF00;
            GameScreen.slideX = 0;
            GameScreen.slideY = 0;
            GameScreen.slideSteps = 0;
            return;
        }
        // scripts are stored one after another, each with a two byte length
        GameScreen.eventIndex = 0;
        // Byte 0 of the event block is skipped. With script lengths 10 and 6, event 1 starts at 1
        // + 2 + 10 = 13, its data runs from 15 up to 21, and scriptEnd becomes that end.
        GameScreen.scriptPos = 1;
        GameScreen.scriptEnd = readShort(GameScreen.eventScript, GameScreen.scriptPos);
        while (GameScreen.eventIndex < event) {
            GameScreen.eventIndex++;
            GameScreen.scriptPos += 2 + GameScreen.scriptEnd;
            GameScreen.scriptEnd = readShort(GameScreen.eventScript, GameScreen.scriptPos);
        }
        GameScreen.scriptPos += 2;
        GameScreen.scriptEnd += GameScreen.scriptPos;
        GameScreen.scriptPc = GameScreen.scriptPos;
        GameScreen.scriptSteps = 0;
        GameScreen.waitTicks = 0;
        GameScreen.playerActor.flags |= 0x20000000;
        GameScreen.cameraTargetX = GameScreen.cameraActor.posX & 0xFFFFFF00;
        GameScreen.cameraTargetY = GameScreen.cameraActor.posY & 0xFFFFFF00;
        GameScreen.slideX = 0;
        GameScreen.slideY = 0;
        GameScreen.slideSteps = 0;
        GameScreen.eventObjects = new Actor[16];
        GameScreen.eventVars = new int[32];
        MenuScreen.inputFlags = -1;
        if (mode == 1) {
            GameScreen.eventSkipped = true;
        }
        else {
            GameScreen.eventSkipped = false;
        }
        // A skipped event keeps the camera where it is and sets eventTimer to 8 so the script runs
        // from the next frame without the opening animation.
        if (GameScreen.eventSkipped) {
            GameScreen.eventTimer = 9;
            stepEventScript();
            GameScreen.slideX = GameScreen.cameraActor.posX;
            GameScreen.slideY = GameScreen.cameraActor.posY;
            GameScreen.cameraTargetX = GameScreen.slideX;
            GameScreen.cameraTargetY = GameScreen.slideY;
            GameScreen.slideSteps = 0;
            GameScreen.eventTimer = 8;
        }
        // Event 1 on map 0: at eventTimer 9 the call only applies the player flag change, and the
        // call at 8 runs the script's first steps at once.
        if (event == 1 && GameScreen.loadedMap == 0) {
            GameScreen.eventTimer = 9;
            stepEventScript();
            GameScreen.eventTimer = 8;
            stepEventScript();
        }
    }
    
    /**
     * Ends an event. The player's flags, state 1 and animation 0 are restored, and the 0x800000
     * flag is cleared on collidables. If event slot 0 holds an actor, the player takes its facing
     * bit and position, 7 pixels higher (1792). Input is then locked for two frames.
     */
    public static void endEvent() {
        if (!GameScreen.inEvent) {
            return;
        }
        GameScreen.inEvent = false;
        GameScreen.eventSkipped = false;
        GameScreen.pendingTextIndex = -1;
        GameScreen.playerActor.flags |= 0x80000000;
        GameScreen.playerActor.flags &= 0xDFFFFFFF;
        GameScreen.playerActor.flags &= ~0x800000;
        GameScreen.playerActor.state = 1;
        GameScreen.playerActor.setAnimation(0);
        for (int i = 0; i < GameScreen.collidableCount; ++i) {
            GameScreen.collidables[i].flags &= ~0x800000;
        }
        if (GameScreen.eventObjects != null && GameScreen.eventObjects[0] != null) {
            if ((GameScreen.eventObjects[0].flags & 0x1) != 0x0) {
                GameScreen.playerActor.flags |= 0x1;
            }
            else {
                GameScreen.playerActor.flags &= ~0x1;
            }
            GameScreen.playerActor.posX = GameScreen.eventObjects[0].posX;
            GameScreen.playerActor.posY = GameScreen.eventObjects[0].posY - 1792;
        }
        GameScreen.eventObjects = null;
        GameScreen.eventVars = null;
        GameScreen.startInputDelay(2);
    }
    
    /**
     * One frame of the event system. The end sequence shows the banner once the bars meet;
     * otherwise, once eventTimer is below 9, the exit timer, skip keys, camera slide and event
     * actors are handled, and then opcodes run until a wait or the script end.
     */
    private static void stepEventScript() {
        // When the bars close (eventTimer 9) on an event that is not skipped, the player's bit 31
        // flag is cleared and 0x800000 is set; endEvent reverses both.
        if (GameScreen.eventTimer == 9 && !GameScreen.eventSkipped) {
            GameScreen.playerActor.flags &= 0x7FFFFFFF;
            GameScreen.playerActor.flags |= 0x800000;
        }
        if (GameScreen.eventIndex == -1) {
            if (GameScreen.eventTimer <= 9) {
                drawEventBanner();
                GameScreens.drawAnimatedIcon(0);
                finishLevel();
            }
            return;
        }
        if (GameScreen.eventTimer >= 9) {
            return;
        }
        if (GameScreen.eventTimer == 0 && GameScreen.exitTimer > 0) {
            GameScreen.exitTimer--;
            if (GameScreen.exitTimer == 0) {
                GameScreen.pendingTextIndex = -1;
                GameScreen.repaintFlags |= 1;
            }
        }
        // At the script end with no wait left the event ends and the camera is placed straight on
        // the scripted target so play resumes without a jump.
        if (GameScreen.scriptPc == GameScreen.scriptEnd && GameScreen.waitTicks == 0) {
            endEvent();
            GameScreen.cameraX = GameScreen.cameraTargetX;
            GameScreen.cameraY = GameScreen.cameraTargetY;
            GameScreen.cameraActor.posX = GameScreen.cameraTargetX;
            GameScreen.cameraActor.posY = GameScreen.cameraTargetY;
            return;
        }
        // right soft key runs the rest of the script at once
        if ((GameScreen.keysPressed & 0x10000) != 0x0 && !GameScreen.eventSkipped) {
            GameScreen.pendingTextIndex = -1;
            GameScreen.startInputDelay(2);
            while (GameScreen.scriptPc != GameScreen.scriptEnd || GameScreen.waitTicks != 0) {
                stepEventScript();
            }
            return;
        }
        // fire keys run the script until the next text is shown
        if ((GameScreen.keysPressed & 0x4020) != 0x0 && !GameScreen.eventSkipped) {
            GameScreen.pendingTextIndex = -1;
            GameScreen.startInputDelay(2);
            while ((GameScreen.scriptPc != GameScreen.scriptEnd || GameScreen.waitTicks != 0) && GameScreen.pendingTextIndex == -1) {
                stepEventScript();
                GameScreen.cameraX = GameScreen.cameraTargetX;
                GameScreen.cameraY = GameScreen.cameraTargetY;
                GameScreen.cameraActor.posX = GameScreen.cameraTargetX;
                GameScreen.cameraActor.posY = GameScreen.cameraTargetY;
            }
            return;
        }
        // Linear slide: the target covers 1/steps of the remaining distance. From 0 toward -2560
        // in 4 steps it moves to -640, then -1280, -1920 and -2560.
        if (GameScreen.slideSteps > 0) {
            GameScreen.cameraTargetX = ((GameScreen.slideSteps - 1) * GameScreen.cameraTargetX + GameScreen.slideX) / GameScreen.slideSteps;
            GameScreen.cameraTargetY = ((GameScreen.slideSteps - 1) * GameScreen.cameraTargetY + GameScreen.slideY) / GameScreen.slideSteps;
            GameScreen.slideSteps--;
        }
        for (int i = 0; i < 16; ++i) {
            final Actor actor;
            // Event actors with flag 0x20000000 are frozen. Those with 0x8000000 move once their
            // animation ends and have their delays cleared before the next animation step.
            if ((actor = GameScreen.eventObjects[i]) != null && (actor.flags & 0x20000000) == 0x0) {
                if ((actor.flags & 0x8000000) != 0x0 && actor.isAnimationDone()) {
                    actor.move();
                    actor.fireDelay = 0;
                    actor.delay = 0;
                }
                actor.advanceAnimation();
            }
        }
        // Runs opcodes until a wait, the end or a blocking opcode. Operands are unsigned bytes or
        // little-endian shorts and ints. An opcode with no case here uses only its own byte.
        do {
            // A wait of n frames returns now and on the following n - 1 frames; opcode 42 with 3
            // resumes the script three frames after it was read.
            if (GameScreen.waitTicks > 0) {
                GameScreen.waitTicks--;
                return;
            }
            if (GameScreen.scriptPc >= GameScreen.scriptEnd) {
                return;
            }
            final int opStart = GameScreen.scriptPc;
            final byte opcode = GameScreen.eventScript[GameScreen.scriptPc++];
            GameScreen.scriptSteps++;
            switch (opcode) {
                // Opcode 11: x short, y short, steps byte. The camera slides to the negated pixel
                // position over that many frames, or jumps there when steps is 0.
                case 11: {
                    final short camX = readShort(GameScreen.eventScript, GameScreen.scriptPc);
                    GameScreen.scriptPc += 2;
                    final short camY = readShort(GameScreen.eventScript, GameScreen.scriptPc);
                    GameScreen.scriptPc += 2;
                    final int steps = GameScreen.eventScript[GameScreen.scriptPc++] & 0xFF;
                    GameScreen.slideX = -(camX << 8);
                    GameScreen.slideY = -(camY << 8);
                    if (steps == 0) {
                        GameScreen.cameraTargetX = GameScreen.slideX;
                        GameScreen.cameraTargetY = GameScreen.slideY;
                    }
                    GameScreen.slideSteps = steps;
                    break;
                }
                // Opcode 21: slot, one ignored byte, kind, x and y shorts, animation; creates an
                // event actor, and kind 0 also gets flag 0x4000000.
                case 21: {
                    final int slot = GameScreen.eventScript[GameScreen.scriptPc++] & 0xFF;
                    GameScreen.scriptPc++;
                    final int kind = GameScreen.eventScript[GameScreen.scriptPc++] & 0xFF;
                    final short px = readShort(GameScreen.eventScript, GameScreen.scriptPc);
                    GameScreen.scriptPc += 2;
                    final short py = readShort(GameScreen.eventScript, GameScreen.scriptPc);
                    GameScreen.scriptPc += 2;
                    final int anim = GameScreen.eventScript[GameScreen.scriptPc++] & 0xFF;
                    GameScreen.eventObjects[slot] = new Actor(kind, px, py, anim);
                    if (kind == 0) {
                        GameScreen.eventObjects[slot].flags |= 0x4000000;
                    }
                    break;
                }
                case 22: {
                    final int slot = GameScreen.eventScript[GameScreen.scriptPc++] & 0xFF;
                    GameScreen.eventObjects[slot] = null;
                    break;
                }
                // Opcodes 23 and 24 set or clear a 4-byte flag mask on the actor in a slot.
                case 23: {
                    final int slot = GameScreen.eventScript[GameScreen.scriptPc++] & 0xFF;
                    final int mask = readInt(GameScreen.eventScript, GameScreen.scriptPc);
                    GameScreen.scriptPc += 4;
                    GameScreen.eventObjects[slot].flags |= mask;
                    break;
                }
                case 24: {
                    final int slot = GameScreen.eventScript[GameScreen.scriptPc++] & 0xFF;
                    final int mask = readInt(GameScreen.eventScript, GameScreen.scriptPc);
                    GameScreen.scriptPc += 4;
                    GameScreen.eventObjects[slot].flags &= ~mask;
                    break;
                }
                // Opcode 25: two animation bytes where 255 means none. With both none the actor's
                // delay is cleared; otherwise they are queued with delay -1 for the actor's own
                // code to use.
                case 25: {
                    final int slot = GameScreen.eventScript[GameScreen.scriptPc++] & 0xFF;
                    int nextAnim;
                    if ((nextAnim = GameScreen.eventScript[GameScreen.scriptPc++] & 0xFF) == 255) {
                        nextAnim = -1;
                    }
                    int followAnim;
                    if ((followAnim = GameScreen.eventScript[GameScreen.scriptPc++] & 0xFF) == 255) {
                        followAnim = -1;
                    }
                    if (nextAnim < 0 && followAnim < 0) {
                        GameScreen.eventObjects[slot].delay = 0;
                        break;
                    }
                    GameScreen.eventObjects[slot].animId = nextAnim;
                    GameScreen.eventObjects[slot].fireDelay = followAnim;
                    GameScreen.eventObjects[slot].delay = -1;
                    break;
                }
                case 26: {
                    final int slot = GameScreen.eventScript[GameScreen.scriptPc++] & 0xFF;
                    final int anim = GameScreen.eventScript[GameScreen.scriptPc++] & 0xFF;
                    GameScreen.eventObjects[slot].setAnimation(anim);
                    break;
                }
                // Opcode 27 sets animation base plus an event variable, so opcode 46 can choose
                // among animations at run time.
                case 27: {
                    final int slot = GameScreen.eventScript[GameScreen.scriptPc++] & 0xFF;
                    final int base = GameScreen.eventScript[GameScreen.scriptPc++] & 0xFF;
                    final int var = GameScreen.eventScript[GameScreen.scriptPc++] & 0xFF;
                    GameScreen.eventObjects[slot].setAnimation(base + GameScreen.eventVars[var]);
                    break;
                }
                case 29: {
                    final int slot = GameScreen.eventScript[GameScreen.scriptPc++] & 0xFF;
                    GameScreen.eventObjects[slot].move();
                    break;
                }
                case 30: {
                    final int slot = GameScreen.eventScript[GameScreen.scriptPc++] & 0xFF;
                    final short px = readShort(GameScreen.eventScript, GameScreen.scriptPc);
                    GameScreen.scriptPc += 2;
                    final short py = readShort(GameScreen.eventScript, GameScreen.scriptPc);
                    GameScreen.scriptPc += 2;
                    GameScreen.eventObjects[slot].posX = px << 8;
                    GameScreen.eventObjects[slot].posY = py << 8;
                    break;
                }
                case 33: {
                    final int slot = GameScreen.eventScript[GameScreen.scriptPc++] & 0xFF;
                    final int value = GameScreen.eventScript[GameScreen.scriptPc++] & 0xFF;
                    GameScreen.eventObjects[slot].subState = value;
                    break;
                }
                case 41: {
                    // waits until the object's animation is done
                    final int slot = GameScreen.eventScript[GameScreen.scriptPc++] & 0xFF;
                    if (!GameScreen.eventObjects[slot].isAnimationDone()) {
                        // The program counter goes back to this opcode and the step count is
                        // undone, so the same check is repeated next frame.
                        GameScreen.scriptPc = opStart;
                        GameScreen.scriptSteps--;
                        return;
                    }
                    break;
                }
                case 42: {
                    GameScreen.waitTicks = GameScreen.eventScript[GameScreen.scriptPc++] & 0xFF;
                    break;
                }
                // Opcode 43 forwards two unsigned bytes to handleTrigger; operands are evaluated
                // left to right, trigger first.
                case 43: {
                    handleTrigger(GameScreen.eventScript[GameScreen.scriptPc++] & 0xFF, GameScreen.eventScript[GameScreen.scriptPc++] & 0xFF);
                    break;
                }
                case 46: {
                    final int var = GameScreen.eventScript[GameScreen.scriptPc++] & 0xFF;
                    final int value = GameScreen.eventScript[GameScreen.scriptPc++] & 0xFF;
                    GameScreen.eventVars[var] = value;
                    break;
                }
            }
        } while (GameScreen.scriptPc != GameScreen.scriptEnd);
    }
    
    /**
     * Draws event actors from slot 15 down to 0, so slot 0 appears in front; nothing is drawn
     * while the bars are still closing.
     */
    private static void drawEventObjects() {
        if (GameScreen.eventTimer >= 9) {
            return;
        }
        for (int i = 15; i >= 0; --i) {
            if (GameScreen.eventObjects[i] != null) {
                GameScreen.eventObjects[i].behavior.renderByType(GameScreen.screenGraphics);
            }
        }
    }
    
    /**
     * Draws the event bars. eventTimer drops by 2 per frame from 19: at 17 each bar is 110 * 3 /
     * 11 = 30 pixels, at 9 they are 110 each and meet, and at 5 they shrink to 70. They then rest
     * at 52. The top bar also shows any pending text, and the bottom bar the skip line and soft
     * keys.
     */
    private static void drawEventOverlay() {
        GameScreen.screenGraphics.setClip(0, 0, 176, 220);
        int topHeight = 52;
        int bottomHeight = 52;
        if (GameScreen.eventTimer > 0) {
            GameScreen.eventTimer -= 2;
            if (GameScreen.eventTimer < 0) {
                GameScreen.eventTimer = 0;
            }
            final int size = 110 * (GameScreen.eventTimer >= 9 ? 20 - GameScreen.eventTimer : GameScreen.eventTimer + 2) / 11;
            if (GameScreen.eventTimer >= 9) {
                topHeight = size;
                bottomHeight = size;
            }
            else {
                if (size > 52) {
                    topHeight = size;
                }
                if (size > 52) {
                    bottomHeight = size;
                }
            }
            // Both bar bits are set while the bars move, so each is redrawn every frame of the
            // animation.
            GameScreen.repaintFlags |= 3;
        }
        if ((GameScreen.repaintFlags & 0x1) != 0x0) {
            GameScreen.repaintFlags &= ~0x1;
            GameScreen.screenGraphics.setColor(0);
            GameScreen.screenGraphics.fillRect(0, 0, 176, 0 + topHeight);
            GameScreen.screenGraphics.setColor(-16777012);
            GameScreen.screenGraphics.drawLine(0, -1 + topHeight, 176, -1 + topHeight);
            GameScreen.screenGraphics.setColor(-16777097);
            GameScreen.screenGraphics.fillRect(0, -3 + topHeight, 176, 2);
            if (GameScreen.pendingTextIndex != -1) {
                GameScreen.screenGraphics.setColor(4883629);
                GameScreen.menuSprites[14].draw(GameScreen.screenGraphics, 5, 6, 13, 0);
                GameScreen.textSprite.palette = 3;
                GameScreen.textSprite.drawText(GameScreen.screenGraphics, getString(3, GameScreen.pendingTextIndex), 26, 24, 144, 6);
            }
        }
        if ((GameScreen.repaintFlags & 0x2) != 0x0) {
            GameScreen.repaintFlags &= ~0x2;
            GameScreen.screenGraphics.setColor(0);
            GameScreen.screenGraphics.fillRect(0, 220 - bottomHeight, 176, bottomHeight + 0);
            GameScreen.screenGraphics.setColor(-16777012);
            GameScreen.screenGraphics.drawLine(0, 220 - bottomHeight, 176, 220 - bottomHeight);
            GameScreen.screenGraphics.setColor(-16777097);
            GameScreen.screenGraphics.fillRect(0, 221 - bottomHeight, 176, 2);
        }
        if (GameScreen.eventObjects != null) {
            GameScreen.textSprite.palette = 3;
            GameScreen.textSprite.drawString(GameScreen.screenGraphics, getString(2, 181), 88, 219, 33);
            GameScreens.drawSoftKeys(GameScreen.screenGraphics, 47, 46);
        }
    }
    
    /**
     * Draws the full-screen banner with string 56 of sheet 2 at the end of a level, before
     * finishLevel switches to the results.
     */
    public static void drawEventBanner() {
        GameScreen.screenGraphics.setClip(0, 0, 176, 220);
        GameScreen.screenGraphics.setColor(0);
        GameScreen.screenGraphics.fillRect(0, 0, 176, 220);
        GameScreen.screenGraphics.setColor(-16777012);
        GameScreen.screenGraphics.drawLine(0, 99, 176, 99);
        GameScreen.screenGraphics.drawLine(0, 120, 176, 120);
        GameScreen.screenGraphics.setColor(-16777097);
        GameScreen.screenGraphics.fillRect(0, 100, 176, 20);
        GameScreen.labelSprite.palette = 3;
        GameScreen.labelSprite.drawString(GameScreen.screenGraphics, getString(2, 56), 88, 110, 3);
        GameScreen.textSprite.palette = 3;
    }
    
    /**
     * Runs one trigger from a script or actor with a value. 2 sets the exit timer, 3 shows text,
     * 100 to 199 send the value to actors whose height field equals the trigger, and 240 to 255
     * act on the player, camera lock, sounds and events.
     */
    public static void handleTrigger(final int trigger, final int value) {
        if (trigger == 2) {
            GameScreen.exitTimer = value;
            return;
        }
        if (trigger == 3) {
            GameScreen.pendingTextIndex = value;
            GameScreen.repaintFlags |= 1;
            return;
        }
        if (trigger >= 100 && trigger <= 199) {
            for (int i = 0; i < GameScreen.activeCount; ++i) {
                if (GameScreen.activeObjects[i].height == trigger) {
                    GameScreen.activeObjects[i].handleCommand(value);
                }
            }
        }
        else if (trigger == 240) {
            if (GameScreen.playerActor.params[16] == 1) {
                GameScreen.playerActor.snapToGround();
                GameScreen.playerActor.applyPhase(123, 1, false);
                return;
            }
        }
        else {
            if (trigger == 241) {
                // Trigger 241 subtracts value from the player's cooldown. A value other than 100
                // leaves at least 1 and applies phase 88; a value of 100 may reach 0. A HUD flag
                // is set in both cases.
                if (value != 100) {
                    GameScreen.playerActor.cooldown -= value;
                    if (GameScreen.playerActor.cooldown <= 0) {
                        GameScreen.playerActor.cooldown = 1;
                    }
                    GameScreen.playerActor.applyPhase(88, 1, false);
                }
                else {
                    GameScreen.playerActor.cooldown -= value;
                    if (GameScreen.playerActor.cooldown <= 0) {
                        GameScreen.playerActor.cooldown = 0;
                    }
                }
                MenuScreen.inputFlags |= 0x20000;
                return;
            }
            if (trigger == 250) {
                playSound(value);
                return;
            }
            // Trigger 251 starts event value; value -1 (the end sequence) is refused while special
            // mode, input block or an active enemy or nearby actor is present.
            if (trigger == 251) {
                if (value == -1 && (Actor.enabled || GameScreen.blockInput || Actor.firstEnemy != null && Actor.firstEnemy.canAfford(4) || Actor.nearby != null && Actor.nearby.canAfford(4))) {
                    return;
                }
                exitSpecialMode();
                startEvent(value, 0);
                return;
            }
            // Trigger 246 starts its event only when soundEnabled is set.
            if (trigger == 246) {
                if (GameScreen.soundEnabled) {
                    exitSpecialMode();
                    startEvent(value, 0);
                    return;
                }
            }
            else {
                // Trigger 255 ends the level under the same conditions 251 uses for value -1.
                if (trigger == 255) {
                    if (!Actor.enabled && !GameScreen.blockInput && (Actor.firstEnemy == null || !Actor.firstEnemy.canAfford(4)) && (Actor.nearby == null || !Actor.nearby.canAfford(4))) {
                        startEvent(-1, 0);
                        return;
                    }
                    return;
                }
                if (trigger == 254) {
                    GameScreen.blockInput = value >= 1;
                    return;
                }
                // Trigger 247 locks the camera for 80 frames and then runs trigger value with 1;
                // 248 locks for value frames or unlocks when value is 0. Both do nothing while the
                // player's params[16] is 1.
                if (trigger == 247) {
                    if (GameScreen.playerActor.params[16] == 1) {
                        return;
                    }
                    exitSpecialMode();
                    lockCamera();
                    GameScreen.pendingDelay = 80;
                    handleTrigger(value, 1);
                    return;
                }
                if (trigger == 248) {
                    if (GameScreen.playerActor.params[16] == 1) {
                        return;
                    }
                    exitSpecialMode();
                    if (value >= 1) {
                        lockCamera();
                        GameScreen.pendingDelay = value;
                        return;
                    }
                    GameScreen.blockInput = false;
                    return;
                }
                if (trigger == 249) {
                    Actor.hitCount |= value;
                }
            }
        }
    }
    
    /**
     * Closes any event and moves to screen 38, where computeResults scores the level on the next
     * frame.
     */
    private static void finishLevel() {
        if (GameScreen.inEvent) {
            endEvent();
        }
        stopSound();
        playSound(18);
        GameScreen.screenState = 38;
        GameScreen.stateTicks = 0;
    }
    
    /**
     * Scores the finished level, updates best scores, unlocks and save, advances the world and
     * picks the next screen: a bonus screen (30, 31 or 32) when a new bonus flag was earned,
     * otherwise the stats screen 19.
     */
    private static void computeResults() {
        int bonusKey = 0;
        // Each world has a bonus flag given unless savedFlags already has its bit. World 0 checks
        // bit 0x1000, but its flag 4353 (0x1101) also sets bits 0x100 and 0x1.
        if (GameScreen.currentWorld == 0 && (GameScreen.savedFlags & 0x1000) == 0x0) {
            bonusKey = 4353;
        }
        else if (GameScreen.currentWorld == 1 && (GameScreen.savedFlags & 0x200) == 0x0) {
            bonusKey = 512;
        }
        else if (GameScreen.currentWorld == 2 && (GameScreen.savedFlags & 0x800) == 0x0) {
            bonusKey = 2048;
        }
        else if (GameScreen.currentWorld == 3 && (GameScreen.savedFlags & 0x2) == 0x0) {
            bonusKey = 2;
        }
        else if (GameScreen.currentWorld == 4 && (GameScreen.savedFlags & 0x4) == 0x0) {
            bonusKey = 4;
        }
        else if (GameScreen.currentWorld == 7 && (GameScreen.savedFlags & 0x2000) == 0x0) {
            bonusKey = 8192;
        }
        int newFlag = 0;
        // totalEnemies + bonusBase must be non-zero here, as it divides. Example: world 0, 20
        // enemies, 10 kills, 1 death, no hits, difficulty 0. Threshold is 2 * (1000 + 30000 +
        // 3000) = 68000 and the score 1000 + 5000 - 2000 + 20000 = 24000. 24000 * 100 / 25 = 96000
        // reaches the threshold, while / 45 gives 53333, which does not, so the rank is 1.
        final int threshold = (1000 * (1 + GameScreen.currentWorld) + 10000 + 20000 + 300 * ((GameScreen.totalEnemies + GameScreen.bonusBase) / 2)) * 2;
        GameScreen.scoreValue = 1000 * (1 + GameScreen.currentWorld) + 10000 * GameScreen.killCount / (GameScreen.totalEnemies + GameScreen.bonusBase) + 300 * GameScreen.streak - 2000 * GameScreen.deaths;
        if (GameScreen.hitCount > 0) {
            GameScreen.scoreValue += 20000 * GameScreen.comboSum / GameScreen.hitCount;
        }
        else {
            GameScreen.scoreValue += 20000;
        }
        if (GameScreen.scoreValue < 0) {
            GameScreen.scoreValue = 0;
        }
        // Difficulty scales the score by (difficulty + 2) / 2: difficulty 0 keeps it and
        // difficulty 2 doubles it.
        GameScreen.scoreValue = GameScreen.scoreValue * (GameScreen.difficulty + 2) / 2;
        if (GameScreen.scoreValue * 100 / 25 < threshold) {
            GameScreen.rankValue = 0;
        }
        else if (GameScreen.scoreValue * 100 / 45 < threshold) {
            GameScreen.rankValue = 1;
        }
        else if (GameScreen.scoreValue * 100 / 75 < threshold) {
            GameScreen.rankValue = 2;
        }
        else if (GameScreen.scoreValue * 100 / 90 < threshold) {
            GameScreen.rankValue = 3;
        }
        else {
            GameScreen.rankValue = 4;
        }
        // A new best score stores the rank with it and tells the stats screen to show a second
        // line.
        if (GameScreen.scoreValue > GameScreen.bestScores[GameScreen.currentWorld]) {
            GameScreen.bestScores[GameScreen.currentWorld] = GameScreen.scoreValue;
            GameScreen.bestRanks[GameScreen.currentWorld] = (byte)GameScreen.rankValue;
            GameScreens.hasSecondLine = true;
        }
        else {
            GameScreens.hasSecondLine = false;
        }
        if (GameScreen.unlockedLevel <= GameScreen.currentWorld + 1) {
            GameScreen.unlockedLevel = GameScreen.currentWorld + 2;
        }
        if (GameScreen.unlockedLevel > 8) {
            GameScreen.unlockedLevel = 8;
        }
        GameScreen.savedFlags = Actor.scoreA;
        // After world 7 play returns to world 0 and unlockedStage rises to at least 24; reaching
        // world 1 raises it to at least 16.
        if (GameScreen.currentWorld == 7) {
            GameScreen.currentWorld = 0;
            if (GameScreen.unlockedStage < 24) {
                GameScreen.unlockedStage = 24;
            }
        }
        else {
            GameScreen.currentWorld++;
            if (GameScreen.currentWorld == 1 && GameScreen.unlockedStage < 16) {
                GameScreen.unlockedStage = 16;
            }
        }
        GameScreen.worldClass = GameScreen.worldClassTable[GameScreen.currentWorld];
        int setFlag = 0;
        if ((Actor.scoreA & bonusKey) == 0x0 && bonusKey != 0) {
            setFlag = 1;
            Actor.scoreA |= bonusKey;
        }
        persistSave(true);
        // The target screen follows the flag's bits: any of 0x7 gives 31 (world 0's flag has bit
        // 0x1, so it goes here), 0xF00 gives 30, and anything else 32.
        if (setFlag != 0) {
            if ((bonusKey & 0x7) != 0x0) {
                GameScreen.screenState = 31;
            }
            else if ((bonusKey & 0xF00) != 0x0) {
                GameScreen.screenState = 30;
            }
            else {
                GameScreen.screenState = 32;
            }
        }
        else {
            GameScreen.screenState = 19;
        }
        GameScreen.stateTicks = 0;
    }
    
    /**
     * Leaves special mode (Actor.enabled) by clearing actor timers and putting the player grounded
     * and idle.
     */
    private static void exitSpecialMode() {
        if (Actor.enabled) {
            Actor.clearTimers();
            GameScreen.playerActor.snapToGround();
            GameScreen.playerActor.setAnimation(0);
            GameScreen.playerActor.state = 1;
        }
    }
    
    /**
     * Freezes the player for a camera pan. Animations 43 to 45 and 47 give state 4 with animation
     * 29; any other animation lands the player idle, with animation 5 when flag 0x20000 is set.
     * The camera offsets are then taken from the current view and the player's height.
     */
    private static void lockCamera() {
        if (GameScreen.playerActor.animId != 43 && GameScreen.playerActor.animId != 45 && GameScreen.playerActor.animId != 47 && GameScreen.playerActor.animId != 44) {
            GameScreen.playerActor.snapToGround();
            GameScreen.playerActor.state = 1;
            if ((GameScreen.playerActor.flags & 0x20000) == 0x0) {
                GameScreen.playerActor.setAnimation(0);
            }
            else {
                GameScreen.playerActor.setAnimation(5);
            }
        }
        else {
            GameScreen.playerActor.state = 4;
            GameScreen.playerActor.setAnimation(29);
            GameScreen.playerActor.params[4] = 0;
        }
        GameScreen.playerActor.flags &= 0xDFFFFFFF;
        if (GameScreen.tutorialStep == 0 || GameScreen.tutorialStep == 3) {
            GameScreen.tutorialStep = 1;
        }
        if (GameScreen.targetActor != null) {
            GameScreen.targetActor = null;
            updateCameraTarget();
            GameScreen.cameraActor.posX = GameScreen.cameraX;
            GameScreen.cameraActor.posY = GameScreen.cameraY;
        }
        // The lock keeps the current horizontal scroll and places the player 127 pixels (32512)
        // below the top; updateCameraTarget then holds the camera there.
        GameScreen.cameraOffX = -GameScreen.cameraActor.posX;
        GameScreen.cameraOffY = GameScreen.playerActor.posY - 32512;
        GameScreen.cameraActor.posY = -GameScreen.cameraOffY;
        GameScreen.blockInput = true;
    }
    
    /**
     * Runs actor logic for one frame: the event script first, then kinds 7 and 28, then the rest.
     * Actors removed during the frame are compacted out of the active and collidable lists
     * afterward.
     */
    private static void updateObjects() {
        GameScreen.objectsChanged = false;
        // menuTimer counts frames outside special mode; checkpoints save and restore it.
        if (!Actor.enabled) {
            ++GameScreen.menuTimer;
        }
        if (GameScreen.inEvent) {
            stepEventScript();
        }
        for (int i = 0; i < GameScreen.activeCount; ++i) {
            Actor actor;
            if (((actor = GameScreen.activeObjects[i]).kind == 7 || actor.kind == 28) && (actor.flags & 0x80000) == 0x0 && ((actor.flags & 1073741824) != 0x0 || actor.canAfford(1))) {
                actor.think();
            }
        }
        for (int i = 0; i < GameScreen.activeCount; ++i) {
            Actor actor;
            if ((actor = GameScreen.activeObjects[i]).kind != 7 && actor.kind != 28 && (actor.flags & 0x80000) == 0x0) {
                // In special mode other actors think only on every third overlay frame, except the
                // listed kinds and states. During an event that is not skipped the player does not
                // think. An actor needs flag 0x40000000 or canAfford(1) to run.
                if (!Actor.enabled || abs(GameScreen.flashPhase) % 3 == 0 || actor.kind == 18954 || actor.kind == 8 || actor.kind == 1047 || (actor.kind == 1042 && GameScreen.playerActor.kind == 18954 && GameScreen.playerActor.params[25] == 1) || actor.kind == 1050 || actor.kind == 1046 || actor.kind == 1045 || actor.kind == 25 || (actor.kind == 19224 && actor.state == 7) || (actor.kind == 19211 && (actor.state == 3 || actor.state == 2 || actor.state == 0))) {
                    if (!GameScreen.inEvent || GameScreen.eventSkipped || actor.kind != 18954) {
                        if ((actor.flags & 1073741824) != 0x0 || actor.canAfford(1)) {
                            actor.think();
                        }
                    }
                }
            }
        }
        // Stable compaction keeps order: [A, B removed, C] becomes [A, C] with count 2. Removed
        // actors lose their behavior and controller references.
        if (GameScreen.objectsChanged) {
            int write = 0;
            for (int i = 0; i < GameScreen.activeCount; ++i) {
                if ((GameScreen.activeObjects[i].flags & 0x80000) != 0x0) {
                    GameScreen.activeObjects[i].behavior = null;
                    GameScreen.activeObjects[i].controller = null;
                    GameScreen.activeObjects[i] = null;
                }
                else {
                    if (write != i) {
                        GameScreen.activeObjects[write] = GameScreen.activeObjects[i];
                        GameScreen.activeObjects[i] = null;
                    }
                    ++write;
                }
            }
            GameScreen.activeCount = write;
            int writeCollidable = 0;
            for (int j = 0; j < GameScreen.collidableCount; ++j) {
                if ((GameScreen.collidables[j].flags & 0x80000) != 0x0) {
                    GameScreen.collidables[j] = null;
                }
                else {
                    if (writeCollidable != j) {
                        GameScreen.collidables[writeCollidable] = GameScreen.collidables[j];
                        GameScreen.collidables[j] = null;
                    }
                    ++writeCollidable;
                }
            }
            GameScreen.collidableCount = writeCollidable;
        }
    }
    
    /**
     * Sets the camera goal for the frame. When locked it steps toward the lock offsets. During
     * events it is left alone. With a target actor it centers that actor. Otherwise it follows the
     * player with a lead by facing and state, then adds look offsets while direction keys are
     * held.
     */
    private static void updateCameraTarget() {
        if (GameScreen.blockInput) {
            // The locked camera moves 4 pixels (1024) a frame and snaps once within 4 pixels, so
            // it settles without overshooting.
            if (abs(GameScreen.cameraX + GameScreen.cameraOffX) > 1024) {
                if (GameScreen.cameraX < -GameScreen.cameraOffX) {
                    GameScreen.cameraX += 1024;
                }
                else {
                    GameScreen.cameraX -= 1024;
                }
            }
            else {
                GameScreen.cameraX = -GameScreen.cameraOffX;
            }
            if (abs(GameScreen.cameraY + GameScreen.cameraOffY) > 1024) {
                if (GameScreen.cameraY < -GameScreen.cameraOffY) {
                    GameScreen.cameraY += 1024;
                }
                else {
                    GameScreen.cameraY -= 1024;
                }
            }
            else {
                GameScreen.cameraY = -GameScreen.cameraOffY;
            }
            return;
        }
        if (GameScreen.inEvent) {
            return;
        }
        // Both horizontal branches give the same result: the target sits at x 88 pixels (22528)
        // and y 95.5 pixels (24448) on screen. The target is followed only once pendingDelay is
        // negative.
        if (!GameScreen.blockInput && GameScreen.targetActor != null && GameScreen.pendingDelay < 0) {
            if (abs(GameScreen.targetActor.posX - (-GameScreen.cameraX + 22528)) > 0) {
                if (GameScreen.targetActor.posX < -GameScreen.cameraX + 22528) {
                    GameScreen.cameraX = -(GameScreen.targetActor.posX - 22528);
                }
                else {
                    GameScreen.cameraX = -(GameScreen.targetActor.posX + 22528 - 45056);
                }
            }
            if (abs(GameScreen.targetActor.posY - (-GameScreen.cameraY + 24448)) > 0) {
                GameScreen.cameraY = -(GameScreen.targetActor.posY - 24448);
            }
            return;
        }
        final Actor player = GameScreen.playerActor;
        // The player's screen x is the offset used: 16 or 160 pixels during animation 101, 88
        // while an enemy and a nearby actor are both active or in states 6 and 11, otherwise 58 or
        // 117 by facing bit 0.
        if (GameScreen.playerActor.animId == 101) {
            GameScreen.cameraX = -player.posX + (((player.flags & 0x1) == 0x0) ? 4096 : 40960);
        }
        else if (Actor.firstEnemy != null && Actor.firstEnemy.state != 13 && Actor.nearby != null && Actor.nearby.state != 13) {
            GameScreen.cameraX = -player.posX + 22528;
        }
        else if (player.state == 6 || player.state == 11) {
            GameScreen.cameraX = -player.posX + 22528;
        }
        else {
            GameScreen.cameraX = -player.posX + (((player.flags & 0x1) == 0x0) ? 14848 : 29952);
        }
        GameScreen.cameraY = -player.posY + 32512;
        // Out of cooldown and unlocked, the player is centered at 88; otherwise flag 0x20000 shows
        // the player 32 pixels higher (8192).
        if (!GameScreen.blockInput && GameScreen.playerActor.cooldown <= 0) {
            GameScreen.cameraX = -player.posX + 22528;
        }
        else if ((player.flags & 0x20000) != 0x0) {
            GameScreen.cameraY -= 8192;
        }
        // Held frames ramp the look offset over 6 frames, then hold it: three frames of mask
        // 0x1010 (key '4' or code -3) add 12288 * 3 / 6, 24 pixels, on the way to 48. Up adds at
        // most 16 pixels and down subtracts at most 48.
        if ((GameScreen.keysDown & 0x1010) != 0x0) {
            ++GameScreen.holdRight;
        }
        else {
            GameScreen.holdRight = 0;
        }
        if ((GameScreen.keysDown & 0x2040) != 0x0) {
            ++GameScreen.holdLeft;
        }
        else {
            GameScreen.holdLeft = 0;
        }
        if ((GameScreen.keysDown & 0x404) != 0x0) {
            ++GameScreen.holdUp;
        }
        else {
            GameScreen.holdUp = 0;
        }
        if ((GameScreen.keysDown & 0x900) != 0x0) {
            ++GameScreen.holdDown;
        }
        else {
            GameScreen.holdDown = 0;
        }
        GameScreen.cameraX += ((GameScreen.holdRight < 6) ? (12288 * GameScreen.holdRight / 6) : 12288);
        GameScreen.cameraX -= ((GameScreen.holdLeft < 6) ? (12288 * GameScreen.holdLeft / 6) : 12288);
        GameScreen.cameraY += ((GameScreen.holdUp < 6) ? (4096 * GameScreen.holdUp / 6) : 4096);
        GameScreen.cameraY -= ((GameScreen.holdDown < 6) ? (12288 * GameScreen.holdDown / 6) : 12288);
    }
    
    /**
     * Advances animations: pickups that pass canAfford(1), and active actors that are awake or
     * inside an event. In special mode most active actors advance only on every third overlay
     * frame. Kinds 1042 and 1043 stop once their animation ends and otherwise advance only on
     * every third frame.
     */
    private static void updateObjectAnimations() {
        for (int i = 0; i < 48; ++i) {
            final Actor actor;
            if ((actor = GameScreen.pickupTable[i]) != null && actor.canAfford(1)) {
                actor.advanceAnimation();
            }
        }
        for (int i = 0; i < GameScreen.activeCount; ++i) {
            final Actor actor;
            if ((((actor = GameScreen.activeObjects[i]).flags & 1073741824) != 0x0 || actor.canAfford(1) || GameScreen.inEvent)
                    && (!Actor.enabled || (actor.kind != 19211 || (!actor.isAnimationDone() || GameScreen.activeObjects[i].state != 0) && (abs(GameScreen.flashPhase) % 3 == 0 || actor.state == 3 || actor.state == 2 || actor.state == 0))
                    && (actor.kind != 1042 || !actor.isAnimationDone() && abs(GameScreen.flashPhase) % 3 == 0)
                    && (actor.kind != 1043 || !actor.isAnimationDone() && abs(GameScreen.flashPhase) % 3 == 0)
                    && (actor.kind != 19224 || actor.state == 0 || actor.state == 7 || abs(GameScreen.flashPhase) % 3 == 0))) {
                actor.advanceAnimation();
            }
        }
    }
    
    /**
     * Returns -1 outside the map, 0 for a cell whose tile index is negative, otherwise the class's
     * value for the cell's tile.
     */
    public static int tileAt(final int tileX, final int tileY) {
        if (tileX < 0 || tileX >= GameScreen.mapWidth || tileY < 0 || tileY >= GameScreen.mapHeight) {
            return -1;
        }
        final short tile;
        if ((tile = GameScreen.tileIndex[GameScreen.mapCells[tileX + tileY * GameScreen.mapWidth] & 0xFF]) < 0) {
            return 0;
        }
        return GameScreen.tileIndexMap[tile];
    }
    
    /**
     * Starting amplitudes for updateCamera's shake; it lowers each by 2 per frame.
     */
    public static void setShake(final int shakeXValue, final int shakeYValue) {
        GameScreen.shakeX = shakeXValue;
        GameScreen.shakeY = shakeYValue;
    }
    
    /**
     * Locks key presses for delay frames and forgets all key state, so a key still held must be
     * pressed again to count.
     */
    public static void startInputDelay(final int delay) {
        GameScreen.inputLock = delay;
        GameScreen.keysDown = 0;
        GameScreen.keysPressed = 0;
        GameScreen.keyState = 0;
    }
    
    /**
     * Replaces keyState with the single key's bit, so pressing a second key drops the first from
     * keyState.
     */
    public final void keyPressed(final int keyCode) {
        if (GameScreen.inputLock > 0) {
            return;
        }
        GameScreen.keyState = keyToMask(keyCode);
    }
    
    public final void keyRepeated(final int keyCode) {
        if (GameScreen.inputLock > 0) {
            return;
        }
        GameScreen.keyState = keyToMask(keyCode);
    }
    
    /**
     * Releases still work during the input lock. A key already seen by paint() is cleared now; one
     * not yet seen is deferred to the end of the next paint so its press still counts once.
     */
    public final void keyReleased(final int keyCode) {
        final int mask = keyToMask(keyCode);
        if ((GameScreen.keysDown & mask) != 0x0) {
            GameScreen.keyState &= ~mask;
            return;
        }
        GameScreen.keysReleased |= mask;
    }
    
    /**
     * Maps key codes to bits: '0' to '9' (48 to 57) to bits 0 to 9, codes -1 to -5 to bits 10 to
     * 14, -7 and -6 to bits 15 and 16, -8 to 17, '*' and '#' to 18 and 19, -10 and -11 to 20 and
     * 21, anything else to 0.
     */
    private static int keyToMask(final int keyCode) {
        switch (keyCode) {
            case 48: {
                return 1;
            }
            case 49: {
                return 2;
            }
            case 50: {
                return 4;
            }
            case 51: {
                return 8;
            }
            case 52: {
                return 16;
            }
            case 53: {
                return 32;
            }
            case 54: {
                return 64;
            }
            case 55: {
                return 128;
            }
            case 56: {
                return 256;
            }
            case 57: {
                return 512;
            }
            case -11: {
                return 2097152;
            }
            case -10: {
                return 1048576;
            }
            case -8: {
                return 131072;
            }
            case -7: {
                return 32768;
            }
            case -6: {
                return 65536;
            }
            case -5: {
                return 16384;
            }
            case -4: {
                return 8192;
            }
            case -3: {
                return 4096;
            }
            case -2: {
                return 2048;
            }
            case -1: {
                return 1024;
            }
            case 35: {
                return 524288;
            }
            case 42: {
                return 262144;
            }
            default: {
                return 0;
            }
        }
    }
    
    // A string sheet is a byte block plus a table of end offsets, one per string.
    private static void loadFontSheet(final int index, final byte[] data, final byte[] offsets) {
        // The offsets block starts with the string count as a short, followed by one short per
        // string at bytes 2, 4 and so on.
        GameScreen.fontData[index] = data;
        final short count = readShort(offsets, 0);
        GameScreen.fontOffsets[index] = new short[count];
        for (int i = 0; i < count; ++i) {
            GameScreen.fontOffsets[index][i] = readShort(offsets, i + 1 << 1);
        }
    }
    
    /**
     * Drops one string sheet so getString returns the empty string for it until it is loaded
     * again.
     */
    private static void releaseFontSheet(final int index) {
        GameScreen.fontOffsets[index] = null;
        GameScreen.fontData[index] = null;
        System.gc();
    }
    
    /**
     * Returns string index of a sheet, or the empty string for a missing sheet, an index out of
     * range or an empty entry. Each string runs from the previous end to its own end minus one
     * byte: ends 4 and 9 make string 1 start at 4 with length 4.
     */
    public static String getString(final int sheet, final int index) {
        if (sheet < 0 || sheet >= 5 || GameScreen.fontData[sheet] == null) {
            return "";
        }
        if (index < 0 || index >= GameScreen.fontOffsets[sheet].length) {
            return "";
        }
        final int start = (index == 0) ? 0 : (GameScreen.fontOffsets[sheet][index - 1] & 0xFFFF);
        final int end = GameScreen.fontOffsets[sheet][index] & 0xFFFF;
        int length;
        if ((length = end - start - 1) == 0) {
            return "";
        }
        // The bytes are decoded with the platform's default character encoding.
        return new String(GameScreen.fontData[sheet], start, length);
    }
    
    /**
     * Writes value as four little-endian bytes and returns the position after them: 0x01020304 is
     * stored as 04 03 02 01.
     */
    private static int writeIntLE(final byte[] data, int pos, final int value) {
        data[pos++] = (byte)(value & 0xFF);
        data[pos++] = (byte)(value >>> 8 & 0xFF);
        data[pos++] = (byte)(value >>> 16 & 0xFF);
        data[pos++] = (byte)(value >>> 24 & 0xFF);
        return pos;
    }
    
    /**
     * Reads a signed little-endian 16-bit value: bytes FF 7F give 32767 and 00 80 give -32768.
     * Callers mask with 0xFFFF when they need an unsigned value.
     */
    public static short readShort(final byte[] data, int pos) {
        return (short)((data[pos++] & 0xFF) | (data[pos] & 0xFF) << 8);
    }
    
    /**
     * Reads four little-endian bytes into an int; the top byte sets the sign.
     */
    public static int readInt(final byte[] data, int pos) {
        return (data[pos++] & 0xFF) | (data[pos++] & 0xFF) << 8 | (data[pos++] & 0xFF) << 16 | (data[pos] & 0xFF) << 24;
    }
}
