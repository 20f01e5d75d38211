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
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// Game canvas; settings and high scores persist in an RMS record store named by gameCode

public final class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Name of the RMS record store; a write deletes and recreates it, so it only ever holds one
     * settings record.
     */
    public static String gameCode = "MI3";
    public static int cursor;
    public static int cursorX;
    public static int cursorY;
    public static boolean actionPending;
    public static int state;
    public static int nextState;
    public static int prevState;
    public static int frameCounter = 0;
    public static int keyState;
    public static boolean paused = false;
    /**
     * Volatile, so a write from one thread is seen by others without locking.
     */
    public static volatile boolean painting = false;
    public static Sprite hudSprite;
    /**
     * Indexed by difficulty2, which the switches here only take as 0 to 3.
     */
    public static Sprite[] mapTable = new Sprite[4];
    public static Sprite[] iconSprites;
    public static Sprite effectSprite;
    public static Sprite2 currentMap;
    public static Sprite2 player;
    public static Sprite2 focusSprite;
    public static int phase;
    public static int tick;
    public static int scrollStep;
    public static boolean musicOn2;
    public static boolean altTextB;
    public static int dirty2;
    public static int[][] tileTable;
    public static int viewWidth;
    public static int viewHeight;
    public static byte[][] levelData;
    public static byte[][] levelFlags;
    public static byte[][] levelAux;
    public static byte[][] levelExtra;
    public static byte[][] levelOffsets;
    public static byte[][] levelSizes;
    public static boolean soundEnabled;
    public static int timer;
    public static boolean fullAudio;
    public static int score;
    public static Graphics screenGraphics;
    public static int canvasWidth;
    public static int canvasHeight;
    public static int labelOffset;
    public static int coins;
    public static int difficulty;
    public static int cursorOption;
    /**
     * Derived on load as levelOrder[cursorOption]; it selects the world table, the player setup,
     * the map sprite, the sound set and the value getPlayerSpriteId returns.
     */
    public static int difficulty2;
    public static int health;
    public static int bonusTimer;
    public static int collected;
    public static int hitCount;
    public static int shotCount;
    public static int comboCount;
    public static int comboTimer;
    public static int multiplier;
    public static int levelScore;
    /**
     * Ten entries, stored as 4-byte ints in the saved record.
     */
    public static int[] bestScores;
    public static byte[] bestRanks;
    public static int achievementFlags;
    public static int[] levelOrder;
    public static int[] colorTable;
    public static boolean clearPending;
    public static int ammoCount;
    public static int animA;
    public static int animB;
    public static int animC;
    public static int animD;
    public static int animE;
    public static int animF;
    public static int animG;
    public static int animH;
    public static int animI;
    public static int pendingFlags;
    public static int anim;
    public static int animFrame;
    public static int animDelay;
    public static int selectedItem;
    public static int targetIndex;
    /**
     * Sprites of kind -1, at most 48; registerSprite drops any beyond that.
     */
    public static Sprite2[] actorsA;
    public static int actorCountA;
    /**
     * Sprites of kind 0, written as a ring of 48 slots; actorCountB keeps rising, so values past
     * 48 mean older slots were overwritten.
     */
    public static Sprite2[] actorsB;
    public static int actorCountB;
    /**
     * All other sprites, at most 232; saveObjectStates and restoreObjectStates walk this list.
     */
    public static Sprite2[] activeSprites;
    public static int activeCount;
    /**
     * Members of activeSprites whose code has bit 256 set; endPath clears a flag bit on each of
     * them.
     */
    public static Sprite2[] actorsD;
    public static int activeCount2;
    public static Sprite2[] actorsE;
    public static int actorCountE;
    public static Sprite2[] actorsF;
    public static int actorCountF;
    public static Sprite2[] actorsG;
    public static int actorCountG;
    public static Sprite2[] actorsH;
    public static int actorCountH;
    public static Sprite2[] actorsI;
    public static int actorCountI;
    public static Sprite2[] actorsJ;
    public static Sprite2[] actorsK;
    public static int actorCountJ;
    public static boolean dirtyFlag2;
    public static byte[] worldData;
    public static byte[][] worldTables;
    public static int cellCols;
    public static int cellRows;
    public static int cellCount;
    public static short[] shortTable;
    public static byte[] byteBuffer;
    public static short[][] shortTables;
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
    /**
     * Spawn point in units shifted left by 8; -1 in both fields means no spawn is set, so the
     * map's own player entry is used.
     */
    public static int spawnX;
    public static int spawnY;
    public static boolean playerFacing;
    /**
     * When nonzero, parseObjectList passes it to applyCommand once parsing is done.
     */
    public static int loopCounter;
    /**
     * Slot 0 is 1 once setPlayerPosition has run, which stops resetGame from starting path 1;
     * later slots hold copies of player stats.
     */
    public static int[] boundsArray;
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
    /**
     * Ids of sprites released since the last reset, so they are not created again when the level
     * is reparsed.
     */
    public static int[] pathX;
    public static int pathLength;
    /**
     * Copy of pathX taken at the last save, with pathLength entries; registerSprite skips any
     * sprite whose id is listed here.
     */
    public static int[] pathY;
    public static int objectCursor;
    public static byte[] mapData;
    public static byte[] pathData;
    /**
     * True while a path started by beginPath is running; endPath does nothing while it is false.
     */
    public static boolean frozen;
    public static boolean attractMode;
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
    public static Sprite2[] objects;
    public static int[] pathValues;
    public static int pathTarget;
    public static boolean followingTarget;
    public static int backX;
    public static int backY;
    public static int backWidth;
    public static int backHeight;
    private static int dirtyLeft;
    public static int cameraX;
    public static int cameraY;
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

                pos = writeInt(buffer, pos, (short) Sprite2.savedValue);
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
                Sprite2.savedValue = readInt(record, pos);
                pos += 4;
                achievementFlags = Sprite2.savedValue;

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
    public static void registerSprite(Sprite2 sprite) {
        if (boundsValid) {
            sprite.id = hitX++;
            for (int i = 0; i < pathLength; i++) {
                if (sprite.id == pathY[i]) {
                    return;
                }
            }
        } else {
            sprite.id = -1;
        }

        // Routing is by kind: -1 goes to actorsA, 0 to the actorsB ring, anything else to
        // activeSprites plus any subset lists its code matches.
        if (sprite.kind == -1) {
            if (actorCountA < 48) {
                actorsA[actorCountA] = sprite;
                actorCountA++;
            }
        } else {
            if (sprite.kind == 0) {
                actorsB[actorCountB % 48] = sprite;
                actorCountB++;
            } else if (activeCount < 232) {
                activeSprites[activeCount] = sprite;
                activeCount++;
                if ((sprite.code & 256) != 0) {
                    actorsD[activeCount2] = sprite;
                    activeCount2++;
                }
                // These code-specific lists are filled only during a parse, so sprites created
                // later never appear in them.
                if (boundsValid) {
                    if (sprite.code == 1044) {
                        actorsF[actorCountF] = sprite;
                        actorCountF++;
                    }
                    if (sprite.code == 1045) {
                        actorsH[actorCountH] = sprite;
                        actorCountH++;
                    }
                    if (sprite.code == 1046) {
                        actorsI[actorCountI] = sprite;
                        actorCountI++;
                    }
                    if (sprite.code == 25) {
                        actorsG[actorCountG] = sprite;
                        actorCountG++;
                    }
                    if (sprite.code == 1050) {
                        actorsE[actorCountE] = sprite;
                        actorCountE++;
                    }
                    if (sprite.code == 21811) {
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
    public static void releaseSprite(Sprite2 sprite) {
        if (sprite == null) {
            return;
        }
        if (sprite.removed) {
            sprite.posX = 0;
            sprite.posY = 0;
            sprite.velocity = 0;
            sprite.flags = 0;
            return;
        }
        if (sprite.id != -1) {
            if (hitY < pathX.length) {
                pathX[hitY++] = sprite.id;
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
            releasePlayer(1);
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
        if (currentMap != null) {
            currentMap.posX = currentMap.posY = 0;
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
        pendingFlags = -1;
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
            Sprite2.currentValue = Sprite2.savedValue;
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
                releasePlayer(9);
                break;
            case 4:
                if (difficulty2 == 1) {
                    loadMenuSounds();
                } else {
                    loadSoundsForScene();
                }
                sleepMillis(10);
                break;
            default:
                // Steps 5 to 25 and 27 to 47 do no work and only pace the bar; the real loading
                // happens at steps 26 and 48 to 52.
                if ((frameCounter < 5 || frameCounter > 25) && (frameCounter < 27 || frameCounter > 47)) {
                    switch (frameCounter) {
                        case 26:
                            if (iconSprites[1] != null) {
                                if (difficulty2 == 0) {
                                    Sprite sprite = iconSprites[1];
                                    for (int i = 0; i < sprite.animLengths[94]; i++) {
                                        sprite.frameData[(sprite.animStarts[94] + i) * 5 + 1] = 1;
                                    }
                                }
                            }
                            break;
                        // The actor arrays are allocated here, before step 51 parses objects into
                        // them, and their sizes are the capacities registerSprite and
                        // clearObjectLists assume.
                        case 48:
                            worldData = worldTables[difficulty2 - 0];
                            actorsA = new Sprite2[48];
                            actorsB = new Sprite2[48];
                            activeSprites = new Sprite2[232];
                            actorsG = new Sprite2[8];
                            actorsE = new Sprite2[8];
                            if (difficulty2 == 1) {
                                actorsK = new Sprite2[36];
                            }
                            actorsD = new Sprite2[192];
                            actorsF = new Sprite2[16];
                            actorsH = new Sprite2[8];
                            actorsI = new Sprite2[16];
                            currentMap = new Sprite2();
                            Sprite2.rootSprite = currentMap;
                            if (difficulty2 == 0) {
                                player = new Sprite2(18954, 0, 0, 0, null);
                            } else if (difficulty2 == 1) {
                                player = new Sprite2(20510, 2, 0, 0, null);
                            } else if (difficulty2 == 2) {
                                player = new Sprite2(18954, 0, 0, 0, null);
                            } else if (difficulty2 == 3) {
                                player = new Sprite2(18954, 0, 0, 0, null);
                            }
                            Sprite2.playerSprite = player;
                            System.gc();
                            break;
                        // loadLevel must run before step 50, because buildSpriteFrames reads the
                        // shortTable it fills.
                        case 49:
                            loadLevel(cursorOption);
                            break;
                        case 50:
                            Sprite.frameCache = null;
                            Sprite.paletteCache = null;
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
        mapData = levelExtra[level];
        pathData = levelAux[level];
        loadStringTable(3, levelOffsets[level], levelSizes[level]);
        byte[] levelDataArray = levelData[level];
        byteBuffer = levelFlags[level];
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
        currentMap.posX = currentMap.posY = 0;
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

        int[] s12_spawnInfo = new int[14];
        int[] s13_spawnInfo = new int[17];

        int pos = 0;
        byte[] objList = mapData;
        int i1;
        int len;
        for (objectCursor = 0; pos < objList.length;) {
            // Cleared for each entry, so an entry shorter than 17 values sees zeros in its unused
            // parameters.
            for (i1 = 0; i1 < 17; i1++) {
                s13_spawnInfo[i1] = 0;
            }
            len = objList[pos++] & 0xFF;

            for (i1 = 0; i1 < len; i1++) {
                // The short cast sign-extends, so a pair such as FF FF becomes -1.
                s13_spawnInfo[i1] = (short) ((objList[pos++] & 0xFF) + ((objList[pos++] & 0xFF) << 8));
            }

            int e4_probe = s13_spawnInfo[0];
            int e1_probe = s13_spawnInfo[1];
            int e2_probe = s13_spawnInfo[2];
            for (i1 = 0; i1 < 14; i1++) {
                s12_spawnInfo[i1] = s13_spawnInfo[i1 + 3];
            }

            int i2_probe = -1;
            int e5_probe = -1;
            // Types 0 and 0x19 are the player. The map's position is used only when no spawn was
            // set by setPlayerPosition, and it is shifted left by 8 into position units.
            if (e4_probe == 0x0000 || e4_probe == 0x0019) {
                objectCursor = 1;
                if (spawnX == -1 && spawnY == -1) {
                    spawnX = e1_probe << 8;
                    spawnY = e2_probe << 8;
                    playerFacing = s12_spawnInfo[0] != 0;
                }
                registerSprite(player);
                // The 0x19 form sets the map so the player sits at a fixed offset of (22528,
                // 29696); the other form lets updateCamera choose and copies its result to the
                // map.
                if (e4_probe == 0x0019) {
                    player.setup(20510, spawnX, spawnY, playerFacing, 0, 0);
                    currentMap.posX = -player.posX + 22528;
                    currentMap.posY = -player.posY + 29696;
                    cameraX = currentMap.posX;
                    cameraY = currentMap.posY;
                } else {
                    player.setup(18954, spawnX, spawnY, playerFacing, s12_spawnInfo[1], s12_spawnInfo[2]);
                    updateCamera();
                    currentMap.posX = cameraX;
                    currentMap.posY = cameraY;
                }

                backY = backX = -1;
            } else {
                // Each colorTable entry packs the sprite id in bits 8 to 23 and a second value in
                // the low byte. That value maps 255 to -1 and 254 to the player sprite id for
                // difficulty2.
                i2_probe = colorTable[e4_probe] >> 8 & 0xFFFF;
                e5_probe = colorTable[e4_probe] & 0xFF;
                if (e5_probe == 255) {
                    e5_probe = -1;
                } else if (e5_probe == 254) {
                    e5_probe = getPlayerSpriteId();
                }
            }
            // Only the player branch leaves this at -1; the masked value is never negative, so
            // every other entry creates a sprite.
            if (i2_probe >= 0) {
                new Sprite2(i2_probe, e5_probe, e1_probe, e2_probe, s12_spawnInfo);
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
            if ((activeSprites[i].code == 19211
                    && (activeSprites[i].layer == 3
                    || activeSprites[i].layer == 2
                    || activeSprites[i].layer == 13))
                    || activeSprites[i].code
                    != 19211) {
                if (activeSprites[i].code
                        != 20510 && activeSprites[i].code
                                != 18954
                        && activeSprites[i].code
                                != 1042 && activeSprites[i].code
                                != 1043
                        && activeSprites[i].code
                                != 1053) {
                    intTables[savedStateCount] = activeSprites[i].saveState();
                    savedStateCount++;
                }
            }
        }
        // When the player's code is 20510, released ids are not copied, so pathY keeps its earlier
        // contents.
        if (player.code != 20510) {
            for (int i = 0; i < hitY; i++) {
                pathY[i] = pathX[i];
            }
            pathLength = hitY;
        }
        savedScore = score;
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
        if (player.code != 20510) {
            for (int i = 0; i < pathLength; i++) {
                pathX[i] = pathY[i];
            }
            hitY = pathLength;
        }
        for (int i = 0; i < activeCount; i++) {
            for (int i2 = 0; i2 < savedStateCount; i2++) {
                if (intTables[i2][0] == activeSprites[i].id) {
                    activeSprites[i].restoreState(intTables[i2]);
                }
            }
        }
        score = savedScore;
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
        if (player.code == 20510) {
            boundsArray[0] = 1;
            boundsArray[1] = (boundsArray[2] = 0);
            boundsArray[3] = 1;
        } else {
            boundsArray[0] = 1;
            boundsArray[1] = player.stats[5];
            boundsArray[2] = player.stats[6];
            boundsArray[3] = player.stats[13];
            boundsArray[4] = player.stats[14];
            boundsArray[5] = player.stats[15];
            boundsArray[6] = player.stats[16];
            boundsArray[7] = player.speed;
            boundsArray[8] = player.stats[23];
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
            targetX = currentMap.posX & 0xFFFFFF00;
            targetY = currentMap.posY & 0xFFFFFF00;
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
        targetX = currentMap.posX & 0xFFFFFF00;
        targetY = currentMap.posY & 0xFFFFFF00;
        moveX = moveY = moveSteps = 0;
        objects = new Sprite2[16];
        pathValues = new int[32];
        pendingFlags = -1;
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
            moveX = currentMap.posX;
            moveY = currentMap.posY;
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
        player.layer = 1;
        player.setMode(0);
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
}
