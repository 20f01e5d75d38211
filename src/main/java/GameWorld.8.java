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
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameWorld extends Canvas implements Runnable {

    public static String VERSION = "MI3";
    public static int cameraMode;
    public static int cameraOffsetY;
    public static int cameraScrollLimit;
    public static boolean holdCamera;
    public static boolean chainActive;
    public static int banner;
    public static int subState;
    public static int frame = 0;
    public static int cameraCellX;
    public static int cameraPixelX;
    public static int menuIndex2;
    public static Sprite smallFont;
    public static Sprite largeFont;
    public static Sprite shopSprite;
    public static Sprite[] sprites;
    public static Actor camera;
    public static Actor player;
    public static int phase = 0;
    public static boolean inProgress = true;
    /**
     * Bit 0 asks drawFrame to repaint the top bar and bit 1 the bottom bar; starting at -1 sets
     * every bit, so the first frame paints both.
     */
    public static int dirtyFlags = -1;
    public static int[] levelFlags;
    public static int animFrame;
    public static Graphics screenGraphics;
    public static int chapterIndex;
    public static int difficulty2;
    public static int correctCount;
    public static int deathCount;
    public static int[] objectTypeTable;
    public static int menuHeight;
    public static int cursorX;
    public static int currentLevel;
    public static int autoSave;
    public static int jumpCount;
    public static int activeWord;
    public static int flashTimer;
    public static int menuIndex;
    public static int bannerTimer2;
    public static int bonusTimer3;
    public static int scoreHigh;
    public static int flashCounter;
    public static int activeActorCount;
    public static int lastHealth;
    public static int overlayHeight;
    public static int focusIndex;
    public static int bannerTimer;
    public static Actor[] activeActors;
    public static int activeActorTotal;
    public static Actor[] effects;
    public static int effectCount;
    public static short[] imageIds;
    public static Image[] images;
    public static int currentMapId;
    /**
     * Actor states saved by saveLevelState, each matched back to an actor by its element 0; only
     * the first snapshotCount entries are valid.
     */
    public static int[][] snapshots;
    public static int snapshotCount;
    public static int focusIndex2;
    public static int savedScrollY;
    /**
     * startX and startY are in 8-bit fixed point (pixel << 8); -1 in both means no start was
     * chosen, and loadLevel then takes the position from the level record.
     */
    public static int startX;
    public static int startY;
    public static boolean facingRight;
    public static int lastLevel;
    public static int[] settings;
    public static boolean actorIdsEnabled;
    public static int nextActorId;
    public static int recycledIdCount;
    /**
     * recycledIds is copied to backupCells when state is saved and copied back on restore;
     * reservedIdCount holds how many entries were kept.
     */
    public static int[] recycledIds;
    public static int reservedIdCount;
    public static int[] backupCells;
    public static int spawnFlag;
    public static byte[] levelScript;
    public static byte[] mapAttributes;
    public static boolean cutscene;
    public static boolean cutsceneVisible;
    /**
     * Drives the bar animation: startScript sets 19, drawFrame lowers it by 2 per frame down to 0,
     * and runScriptStep runs no opcodes while it is 9 or more.
     */
    public static int fadeTimer;
    public static int scriptIndex;
    /**
     * scriptPos and scriptEnd bound the current script's body in mapAttributes, and scriptPtr is
     * the next opcode byte inside that range.
     */
    public static int scriptPos;
    public static int scriptEnd;
    public static int scriptPtr;
    public static int scriptOps;
    /**
     * Frames left before the next opcode runs; opcode 42 sets it.
     */
    public static int waitFrames;
    public static int cutsceneX;
    public static int cutsceneY;
    public static int scrollDeltaX;
    public static int scrollDeltaY;
    /**
     * Frames left in the current camera glide toward scrollDeltaX and scrollDeltaY; while it is
     * above zero, cutsceneX and cutsceneY move a share of the remaining distance each frame.
     */
    public static int scrollSteps;
    /**
     * Sixteen script actor slots addressed by the slot byte of the opcodes; the array only exists
     * between startScript and endScript.
     */
    public static Actor[] actors;
    public static int[] registers;
    public static int sfxDelay;
    /**
     * Index of the message shown in the top bar, set by command 3; -1 means no message, and
     * fast-forwarding stops once a step sets it.
     */
    public static int lastCameraTarget;
    public static boolean cameraSnap;
    public static int cachedKeyA;
    public static int cachedKeyB;
    public static int cameraPanX;
    public static int cameraPanY;
    public static int keyState;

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
                        player.reset(20510, startX, startY, facingRight, 0, 0);
                        // The camera is the negative of the player position plus an offset: 22528
                        // is 88 << 8, half of the 176-pixel screen width, so the player is centred
                        // horizontally.
                        camera.posX = -player.posX + 22528;
                        camera.posY = -player.posY + 29696;
                        cameraPanX = camera.posX;
                        cameraPanY = camera.posY;
                    } else {
                        player.reset(18954, startX, startY, facingRight, extra[1], extra[2]);
                        updateCamera();
                        camera.posX = cameraPanX;
                        camera.posY = cameraPanY;
                    }
                    cachedKeyB = -1;
                    cachedKeyA = -1;
            } else {
                // The shift and mask always give a non-negative type, so every non-player record
                // spawns an actor. Player records keep actorType at -1 and spawn nothing.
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
                if (snapshots[j][0] == activeActors[i].counter) {
                    activeActors[i].loadState(snapshots[j]);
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
            settings[7] = player.health;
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
        player.setFrame(0);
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
                if ((actor.flags & 134217728) != 0 && actor.isAtLastFrame()) {
                    actor.move();
                    actor.frameCounter = 0;
                    actor.delay = 0;
                }
                actor.advanceFrame();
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
                            actors[slot].actionSub = 0;
                        } else {
                            actors[slot].animId = value;
                            actors[slot].actionCount = extra;
                            actors[slot].actionSub = -1;
                        }
                        break;
                    }
                case 26:
                    {
                        int slot = mapAttributes[scriptPtr++] & 255;
                        int value = mapAttributes[scriptPtr++] & 255;
                        actors[slot].setFrame(value);
                        break;
                    }
                case 27:
                    {
                        int slot = mapAttributes[scriptPtr++] & 255;
                        int value = mapAttributes[scriptPtr++] & 255;
                        int reg = mapAttributes[scriptPtr++] & 255;
                        // The frame is the byte plus a register, so a script can pick frames set
                        // earlier by opcode 46.
                        actors[slot].setFrame(value + registers[reg]);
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
                        actors[slot].nextState = value;
                        break;
                    }
                case 41:
                    {
                        // Wait until the actor's animation has finished.
                        int slot = mapAttributes[scriptPtr++] & 255;
                        if (!actors[slot].isAtLastFrame()) {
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
                actors[i].render2(screenGraphics);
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
                sprites[14].drawPatch(screenGraphics, 5, 6, 13, 0);
                smallFont.anchor = 3;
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
            smallFont.anchor = 3;
            smallFont.drawTextAt(screenGraphics, getString(2, 187), 88, 219, 33);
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
        largeFont.anchor = 3;
        largeFont.drawTextAt(screenGraphics, getString(2, 61), 88, 110, 3);
        smallFont.anchor = 3;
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
                if (activeActors[i].triggerId == command) {
                    activeActors[i].notifyTrigger(value);
                }
            }
            return;
        }
        if (command == 240) {
            if (player.params[16] == 1) {
                player.snapToGround();
                player.setStateWithFlag(123, 1, false);
            }
            return;
        }
        if (command == 241) {
            // Damage other than 100 leaves at least 1 health and sets player state 88; a value of
            // exactly 100 can bring health down to 0. Either way, bit 17 of activeActorCount is
            // set.
            if (value != 100) {
                player.health -= value;
                if (player.health <= 0) {
                    player.health = 1;
                }
                player.setStateWithFlag(88, 1, false);
            } else {
                player.health -= value;
                if (player.health <= 0) {
                    player.health = 0;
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
            if (value == -1 && (Actor.blocked2 || cameraSnap || (Actor.cameraTarget != null && Actor.cameraTarget.hasFlag(4)) || (Actor.backUnit != null && Actor.backUnit.hasFlag(4)))) {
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
            if (!Actor.blocked2 && !cameraSnap && (Actor.cameraTarget == null || !Actor.cameraTarget.hasFlag(4)) && (Actor.backUnit == null || !Actor.backUnit.hasFlag(4))) {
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
            Actor.flagsMask |= value;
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

}
