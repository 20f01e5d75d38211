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
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Every member shown is static, so all callers share one set of world state, whatever instance
 * exists.
 */
public final class GameWorld extends Canvas implements Runnable
{
    /**
     * persistState opens a record store under this name, so changing it makes previously saved
     * settings and scores unreadable.
     */
    public static String  versionTag        = "MI3";   // record store name
    public static int     cameraMode;
    public static int     cameraOffsetY;
    public static int     cameraScrollLimit;
    public static boolean holdCamera;
    public static int     state;
    public static int     previousState;
    public static int     nextState;
    /**
     * Loading step counter for updateLoading; step 1 stops sounds, and steps 2 to 52 each run one
     * loading task.
     */
    public static int     frame             = 0;
    public static int     timer;
    public static boolean busy              = false;
    public static volatile boolean running  = false;

    public static Sprite   smallFont;
    public static Sprite   uiSprite;
    public static Sprite   shopSprite;
    public static Sprite[] sprites;
    public static Actor    camera;
    public static Actor    player;
    public static Actor    cameraTarget;

    public static int     flashTimer2;
    public static int     menuIndex2;
    public static int     phase             = 0;
    public static int     subPhase          = 0;
    public static int     speed             = 1;
    public static boolean canSkip           = true;
    public static boolean hintsEnabled      = true;
    /**
     * Any non-zero value makes updateLoading clear it and skip advancing for that tick, so the
     * starting -1 makes the first loading tick only draw.
     */
    public static int     dirtyFlags        = -1;
    public static int[]   counters;

    // Sound state
    public static boolean musicOn           = true;

    public static Graphics screenGraphics;

    // Statistics
    public static int statTotal;
    public static int statBonus;

    // Session / world state
    public static int entryCount;
    public static int levelTimeFloor;
    public static int difficulty;
    public static int chapterIndex;
    public static int difficulty2;

    // Statistics
    public static int correctCount;
    public static int missCount;
    public static int deathCount;
    public static int bonusTimer;
    public static int coinsCollected;
    public static int comboBonus;
    public static int bonusShots;
    public static int bonusHits;
    public static int killCount;

    // Menu / high-score data
    public static int[] bestScores;
    public static byte[] bestRanks;
    public static int animFrames2;
    public static int[] levelSchedule;
    public static int[] levelMask;

    public static boolean cameraSnap;
    public static int messageIndex;

    // Display / menu state
    public static int textX;
    public static int textY;
    public static int textWidth;
    public static int textHeight;
    public static int scrollX;
    public static int scrollY;
    public static int cursorX;
    public static int cursorY;
    public static int blinkCounter;
    public static int blinkPhase;
    public static int bannerTimer2;
    public static int banner;
    public static int clipOwner;
    public static int overlayHeight;
    public static int menuIndex;
    public static int focusIndex;
    public static int bannerTimer;
    public static int maxDepth;

    /**
     * Capacity of the enemies and backgroundActors pools; addActor drops enemies past it and wraps
     * background slots modulo it.
     */
    public static final int MAX_ENTITIES = 48;
    public static final int MAX_EFFECTS  = 192;

    // Actor pools
    public static Actor[] enemies;
    public static int enemyCount;
    public static Actor[] backgroundActors;
    public static int backgroundCount;
    public static Actor[] activeActors;
    public static int activeCount;
    public static Actor[] effects;
    public static int effectCount;
    public static Actor[] backLayers;
    public static int backLayerCount;
    public static Actor[] items;
    public static int itemCount;
    public static Actor[] doorActors;
    public static int doorCount;
    public static Actor[] npcs;
    public static int npcCount;
    public static Actor[] bulletActors;
    public static int bulletCount;
    public static Actor[] effectActors;
    public static Actor[] exitActors;
    public static int exitCount;

    // Level / map data
    public static boolean needsCompact;
    public static byte[] levelData;
    public static byte[][] levelDataSets;
    public static int mapWidth;
    public static int mapHeight;
    public static int mapCellCount;
    public static short[] imageIds;
    public static byte[] mapTiles;
    public static Image[] tileImages;
    public static int currentMapId;
    public static int focusIndex2;
    public static int[] settings;

    // Actor id allocation
    public static boolean actorIdsEnabled;
    /**
     * Incremented once per addActor call while actorIdsEnabled is set; recycledIds collects ids of
     * removed actors, and the first reservedIdCount entries of backupCells are ids that addActor
     * refuses to place.
     */
    public static int nextActorId;
    public static int recycledIdCount;
    public static int[] recycledIds;
    public static int reservedIdCount;
    public static int[] backupCells;
    public static byte[] levelScript;
    public static byte[] mapAttributes;

    public static boolean cutscene;
    public static boolean cutsceneVisible;
    public static int cutsceneX;
    public static int cutsceneY;
    public static int lastCameraTarget;
    public static boolean cameraFrozen;
    public static int cachedKeyA;
    public static int cachedKeyB;
    public static int scrollYLimit;
    public static int scrollXLimit;

    /**
     * Rectangle applied to screenGraphics after the background is drawn; updateCamera2 uses it to
     * clip actors and to fill the flash colour.
     */
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    private static int clipMode;

    /**
     * Target camera position in negative 8-bit fixed point; updateCamera2 clamps it to the map and
     * eases camera.x/y toward it.
     */
    public static int cameraPanX;
    public static int cameraPanY;
    /**
     * Read by updateCamera2 as shake countdowns that drop by 2 each frame and stop once they are
     * no longer positive; resetLevel zeroes them.
     */
    public static int pointerX;
    public static int pointerY;
    public static boolean cameraMoved;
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
            camera.x = cutsceneX;
            camera.y = cutsceneY;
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
            camera.x = (3 * camera.x + cameraPanX) >> 2;
            camera.y = (3 * camera.y + cameraPanY) >> 2;

            if (pointerX > 0)
            {
                // Sign depends on the countdown: starting at 8, the offsets are +1024, -768, +512,
                // -256, and the shake stops at 0. An odd start such as 7 gives only negative
                // offsets (7, 5, 3, 1) and stops at -1.
                camera.x += (pointerX % 4 == 0) ? (pointerX <<  7) : -(pointerX <<  7);
                pointerX -= 2;
            }
            // Vertical shake applies only in camera mode 0; in other modes pointerY stays frozen.
            if (cameraMode == 0 && pointerY > 0)
            {
                camera.y += (pointerY % 4 == 0) ? (pointerY <<  7) : -(pointerY <<  7);
                pointerY -= 2;
            }
        }

        // For this player kind, the camera snaps to whole pixels by clearing the 8 fraction bits,
        // which rounds negative positions away from zero.
        if (player.kind == 18954)
        {
            camera.x = camera.x; camera.x &= ~0xFF; camera.x = camera.x;
            camera.y = camera.y; camera.y &= ~0xFF; camera.y = camera.y;
            maxPanX = maxPanX & ~0xFF;
            maxPanY = maxPanY & ~0xFF;
        }

        // Clamped again after easing, shake and snapping, so the view never shows area outside the
        // map.
        if (camera.x > 0)        camera.x = 0;
        if (camera.x < maxPanX)  camera.x = maxPanX;
        if (camera.y > 0)        camera.y = 0;
        if (camera.y < maxPanY)  camera.y = maxPanY;

        layoutViewport();

        // Visible world rectangle in fixed point: 45056 is 176 px and 44800 is 175 px shifted left
        // by 8.
        camera.bounds[0] = -camera.x;
        camera.bounds[1] = -camera.y;
        camera.bounds[2] = -camera.x + 45056;
        camera.bounds[3] = -camera.y + 44800;

        // For kind 20510, only the vertical range around the view centre is updated and params[0]
        // and params[2] keep their previous values. Otherwise the range is a box 176 px wide on
        // each side of the player and 87.5 px (22400) tall on each side.
        if (player.kind == 20510)
        {
            camera.params[1] = -camera.y - 22400;
            camera.params[3] = -camera.y + 44800;
        }
        else
        {
            camera.params[0] = player.x - 45056;
            camera.params[1] = player.y - 22400;
            camera.params[2] = player.x + 45056;
            camera.params[3] = player.y + 22400;
        }

        // Compares the whole-pixel position with the last scroll limits. resetTransientState sets
        // these to -1, and -(-1) = 1 can never equal camera.x >> 8 (always 0 or less), so the
        // first frame after a reset always counts as moved.
        cameraMoved = (camera.x >> 8 != -scrollXLimit) || (camera.y >> 8 != -scrollYLimit);

        if (cameraMoved)
        {
            // Enemies and background actors are rechecked only when the view scrolled; active
            // actors are checked every frame below.
            for (int i = 0; i < enemyCount; i++)
                enemies[i].checkCollision();
        }
        if (cameraMoved)
        {
            for (int i = 0; i < MAX_ENTITIES; i++)
            {
                if (backgroundActors[i] != null) backgroundActors[i].checkCollision();
            }
        }
        for (int i = 0; i < activeCount; i++)
            activeActors[i].checkCollision();

        // Passes the scroll position in pixels, with the vertical camera offset also taken away.
        moveCursor(-(camera.x >> 8), -(camera.y >> 8) - (cameraOffsetY >> 8));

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
            if (e.hasFlag(4)) e.render(screenGraphics);
        }

        for (int i = 0; i < MAX_ENTITIES; i++)
        {
            Actor a = backgroundActors[i];
            if (a == null) continue;
            // A background actor is drawn if the top flag bit is set or it has flag 4; during a
            // cutscene it is drawn only while cutsceneVisible is set.
            if (((a.flags & 0x80000000) == 0) && !a.hasFlag(4)) continue;
            if (cutscene && !cutsceneVisible) continue;
            a.render(screenGraphics);
        }

        // Two passes, so layer 2 is drawn over layer 1; active actors with any other layer value
        // are never drawn here.
        for (int layer = 1; layer <= 2; layer++)
        {
            for (int j = 0; j < activeCount; j++)
            {
                Actor a = activeActors[j];
                if (a.layer != layer) continue;
                if ((a.flags & 0x80000000) == 0 && !a.hasFlag(4)) continue;
                // While Actor.blocked2 is set, these kinds are left out here; drawFlashLines draws
                // them, plus kinds 1042 and 1043, on top of its line overlay.
                if (Actor.blocked2
                    && (a.kind == 18954
                        || a.kind == 19211
                        || a.kind == 7
                        || a.kind == 8
                        || a.kind == 19224)) continue;
                a.render(screenGraphics);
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
        int lineIndex = (camera.y >> 8) % 8;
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
        if (Actor.blocked2)
        {
            for (int layer = 1; layer <= 2; layer++)
            {
                for (int j = 0; j < activeCount; j++)
                {
                    Actor a = activeActors[j];
                    if (a.layer != layer) continue;
                    if ((a.flags & 0x80000000) == 0 && !a.hasFlag(4)) continue;
                    if (a.kind == 18954
                        || a.kind == 19211
                        || a.kind == 19224
                        || a.kind == 1042
                        || a.kind == 1043
                        || a.kind == 7
                        || a.kind == 8)
                        a.render(screenGraphics);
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
                buffer[1] = canSkip      ? (byte) 1 : 0;
                buffer[2] = hintsEnabled ? (byte) 1 : 0;
                // The score is cut to 16 bits before writing, so 70000 is stored as 4464.
                int pos = writeInt(buffer, 3, (short) Actor.scoreA);  // score
                // Stored as single bytes, so values over 255 wrap; the read side masks with 0xff
                // and gets back 0 to 255.
                buffer[pos++] = (byte) entryCount;
                buffer[pos++] = (byte) chapterIndex;
                buffer[pos++] = (byte) levelTimeFloor;
                buffer[pos++] = (byte) difficulty;
                for (int i = 0; i < 10; i++)                         // best scores
                    pos = writeInt(buffer, pos, bestScores[i]);
                for (int i = 0; i < 10; i++)                         // best ranks
                    buffer[pos++] = bestRanks[i];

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
                    canSkip      = (buffer[pos++] != 0);
                    hintsEnabled = (buffer[pos++] != 0);
                    Actor.scoreA = readInt(buffer, pos);   pos += 4;
                    // The loaded score also seeds animFrames2.
                    animFrames2  = Actor.scoreA;
                    entryCount     = buffer[pos] & 0xff;   pos++;
                    chapterIndex   = buffer[pos] & 0xff;   pos++;
                    levelTimeFloor = buffer[pos] & 0xff;   pos++;
                    difficulty     = buffer[pos] & 0xff;   pos++;
                    // difficulty2 is not stored; it is derived from levelSchedule for the loaded
                    // chapter, so chapterIndex must be a valid index into that table.
                    difficulty2    = levelSchedule[chapterIndex];
                    for (int i = 0; i < 10; i++) { bestScores[i] = readInt(buffer, pos); pos += 4; }
                    for (int i = 0; i < 10; i++) { bestRanks[i] = (byte) buffer[pos++]; }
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
        if (actorIdsEnabled)
        {
            // The id is used up even when it matches a reserved one, in which case the actor goes
            // into no pool at all.
            actor.counter = nextActorId++;
            for (int i = 0; i < reservedIdCount; i++)
                if (actor.counter == backupCells[i]) return;   // reserved ID — skip
        }
        else
        {
            actor.counter = -1;
        }

        if (actor.layer == -1)
        {
            // Enemies beyond MAX_ENTITIES are dropped without notice.
            if (enemyCount < MAX_ENTITIES) { enemies[enemyCount] = actor; enemyCount++; }
            return;
        }
        if (actor.layer == 0)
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
        if (activeCount >= 232) return;
        activeActors[activeCount] = actor;
        activeCount++;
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
            if (actor.kind == 1050) { backLayers[backLayerCount] = actor; backLayerCount++; }
            if (actor.kind == 21811) { exitActors[exitCount] = actor; exitCount++; }
        }
    }

    // -----------------------------------------------------------------------
    // removeActor(actor) — hidden actors are only zeroed; other actors have
    // their id recorded and are flagged so the pools get compacted later.
    // -----------------------------------------------------------------------
    public static void removeActor(Actor actor)
    {
        if (actor == null) return;
        // Hidden actors keep their pool slot and id; their position, state and flags are reset so
        // they can be reused.
        if (actor.hidden) { actor.x = 0; actor.y = 0; actor.state = 0; actor.flags = 0; return; }
        // The id is recorded only if one was assigned and recycledIds has room; otherwise it is
        // lost.
        if (actor.counter != -1 && recycledIdCount < recycledIds.length)
            recycledIds[recycledIdCount++] = actor.counter;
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
            missCount = 0; deathCount = 0; correctCount = 0; coinsCollected = 0;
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
            cameraSnap = true; state = 16;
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
        if (camera != null) { camera.x = 0; camera.y = 0; }
        cameraPanX = 0; cameraPanY = 0;
        // Dropping these references lets the System.gc call below reclaim the map data;
        // currentMapId -1 marks that no map is loaded.
        imageIds = null; mapTiles = null; tileImages = null; mapAttributes = null; levelScript = null;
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
        if (activeActors != null)     for (int i = 0; i < 232;          i++) activeActors[i]     = null;  activeCount = 0;
        if (backLayers != null)       for (int i = 0; i < 8;            i++) backLayers[i]       = null;  backLayerCount = 0;
        // Only the exit count is reset; exitActors keeps its references.
        exitCount = 0;
        if (doorActors != null)       for (int i = 0; i < 8;            i++) doorActors[i]       = null;  doorCount = 0;
        if (effects != null)          for (int i = 0; i < MAX_EFFECTS;  i++) effects[i]          = null;  effectCount = 0;
        if (items != null)            for (int i = 0; i < 16;           i++) items[i]            = null;  itemCount = 0;
        if (npcs != null)             for (int i = 0; i < 8;            i++) npcs[i]             = null;  npcCount = 0;
        if (bulletActors != null)     for (int i = 0; i < 16;           i++) bulletActors[i]     = null;  bulletCount = 0;
        if (effectActors != null)     for (int i = 0; i < 20;           i++) effectActors[i]     = null;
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
        if (frame == 1) { stopSounds(); Actor.flagsMask = Actor.scoreA; }

        drawLoadingScreen(false, frame);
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
            smallFont.setSequence(3, 16, 25, -1);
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
            sprites[index].loadData(readResource(index, true), 0);
            releaseResource(index);
            System.gc();
        }
        else if (frame == 26)
        {
            // Extra frames come from resources 21 to 23 for sprite 0, 24 to 27 for sprite 1 and 28
            // for sprite 2, each added only if that sprite was loaded.
            if (sprites[0] != null)
                for (int i = 0; i < 3; i++)
                    sprites[0].loadFrame(i, readResource(21 + i, false));
            if (sprites[1] != null)
            {
                if (difficulty2 == 0)
                {
                    Sprite spr = sprites[1];
                    // For difficulty 0, the second value of each 5-value frame record in sequence
                    // 94 is set to 1.
                    for (int i = 0; i < spr.counts[94]; i++)
                        spr.frameData[(spr.baseIndex[94] + i) * 5 + 1] = 1;
                }
                for (int i = 0; i < 4; i++)
                    sprites[1].loadFrame(i, readResource(24 + i, false));
            }
            if (sprites[2] != null)
                for (int i = 0; i < 1; i++)
                    sprites[2].loadFrame(i, readResource(28 + i, false));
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
                    sprites[index].setSequence(0, 0, -1, -1);
            }
            else
            {
                if (chapterIndex == 2) { sprites[index].setSequence(0, 0, -1, -1); sprites[index].flipped = 0; }
                else                { sprites[index].setSequence(1, 0, -1, -1); sprites[index].flipped = 1; }
            }
            if (index != 0 && index != 6 && index != 5
                && index != 10 && index != 1
                && index != 11 && index != 9)
                sprites[index].advance();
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
            Actor.cache = player;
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
                shopSprite.flipped = 1;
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
            state = 29;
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
        camera.x = 0;
        camera.y = 0;
    }

}
