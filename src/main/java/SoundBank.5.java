/*
 * Holds a game's shared static state and the routines that load a level in steps, place and remove
 * its sprites, move and draw the camera view, and save options and scores to a record store.
 * runLoader advances one stage per call and is the only shown path that allocates the sprite lists
 * and creates camera and player, so clearLists, addActor and updateCamera2 rely on it having
 * reached stage 48. Loading a level runs loadLevelMap, then loadLevelTiles, then resetByMask(3),
 * which clears the lists through clearLists and resetState. Positions are kept in fixed point with
 * 8 fraction bits, so shifting right by 8 gives pixels.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * All state is static, so every method here reads and writes the same single set of fields,
 * whichever instance of the canvas exists.
 */
public final class SoundBank extends GameCanvas implements Runnable {
    public static String version = "x.x.x";
    /**
     * Name of the record store that syncRecords opens, creating it if absent; only its first
     * record is ever read or written.
     */
    public static String recordStoreName = "MI3";

    /**
     * While nonzero, the vertical shake from cellCount is not applied in updateCamera2.
     */
    public static int comboStep;
    public static int scrollOffset;
    public static int scrollLimit;
    public static boolean autoScroll;
    public static int screenState;
    public static int inputKey;
    public static int previousState;
    public static String[] texts;

    public static int frameTick = 0;
    public static boolean gameOver = false;
    public static volatile boolean running = false;

    public static Sprite currentScene;
    public static Sprite backgroundSprite;
    public static Sprite[] sprites;
    public static Sprite backSprite;

    /**
     * Created at loader stage 48 and published as Sprite2.cameraRef; its posX and posY are the
     * negated view origin in fixed point, clamped to the range 0 down to minX or minY.
     */
    public static Sprite2 camera;
    public static Sprite2 player;
    public static Sprite2 boardState;
    public static int flashTimer2;
    public static int frameCount = 0;
    public static int delayTicks = 0;
    public static int speed = 1;
    public static boolean hintsOn = true;
    public static boolean showNumbers = true;
    public static int pendingAction = -1;
    public static int archiveCount;
    public static int archiveNext;
    public static int[] archiveOffsets;
    public static byte[][] archiveEntries;
    public static boolean autoAdvance = true;
    public static Graphics screenGraphics;
    public static int gameMode = 1;
    public static int flagBits;
    public static int highestUnlocked;
    public static int iconVariant;
    public static int difficulty;
    public static int currentLevel;
    public static int characterType;
    public static int hitCount;
    public static int attemptCount;
    public static int bonusTimer;
    public static int bestScore;
    public static int bonus;
    public static int bonusA;
    public static int bonusB;
    public static int penaltyCount;
    public static int streak;
    /**
     * Eleven slots exist, but syncRecords saves and loads only the first ten scores and ranks.
     */
    public static int[] bestScores = new int[11];
    public static byte[] bestRanks = new byte[11];
    public static int achievementFlags;
    /**
     * Maps a level number to a character type; syncRecords uses it to derive characterType, so a
     * loaded currentLevel must be 0 to 9.
     */
    public static final int[] levelCharacters = new int[]{3, 3, 1, 2, 2, 1, 0, 0, 0, 0};
    /**
     * One bit mask per sprite slot 0 to 20; runLoader loads slot n only when bit characterType is
     * set, for example characterType 2 tests mask 4, which attackTable[10] has and attackTable[2]
     * lacks.
     */
    public static final int[] attackTable = new int[]{13, 13, 2, 2, 2, 15, 13, 13, 13, 1, 4, 8, 13, 2, 13, 2, 2, 13, 2, 13, 2};
    public static boolean needsRedraw = false;
    public static int fadeLevel;
    public static int cursor;
    public static int colSpacing;
    public static int highestUnsolved;
    public static int itemCount;
    public static int frameSkip;
    public static int blinkTicks;
    public static int blinkTick;
    public static int bulletCounter;
    public static int animState;
    public static int animFrame;
    public static int animFrameA;
    public static int letterPos;
    public static int dirtyFlags;
    public static int chainCount;
    public static int bannerTimer;
    public static int idleTicks;
    public static int fadeTimer;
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
    public static byte[][] palettes;
    public static int mapColumns;
    public static int mapHeight;
    public static int mapArea;
    public static short[] frameIndices;
    public static byte[] mapTiles;
    public static Image[] frameImages;
    public static int lastFrame;
    public static int cameraY;
    public static int[] levelUnlocks;
    public static boolean autoRepeat;
    public static int nextId;
    public static int savedIdCount;
    public static int[] armorStats;
    public static int bufferLength;
    public static int[] backupState;
    public static byte[] audioBuffer;
    public static byte[] mapLayout;
    public static boolean flashOn;
    public static boolean fastForward;
    public static int keyCount;
    public static int doorOpen;
    public static int comboLevel;
    public static boolean blockInput;
    public static int lastTouchX;
    public static int lastTouchY;
    public static int cameraTileY;
    public static int cameraTileX;
    /**
     * Clip rectangle applied to screenGraphics before the frame's sprites are drawn; updateCamera2
     * calls resetClip before using it.
     */
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    private static int dirtyLeft;
    /**
     * Camera target in the same fixed-point form as camera.posX and posY; clamped each frame to
     * the map's scroll range before easing.
     */
    public static int cameraX2;
    public static int cameraY2;
    /**
     * Horizontal shake counter; each frame it adds an offset and drops by 2 until it is no longer
     * positive.
     */
    public static int cellH;
    public static int cellCount;
    public static boolean needsRedrawAll;
    /**
     * Scanline overlay counter: zero disables drawScanlines, and each call increases it by one.
     */
    public static int flashStep;
    public static int splashFrames;
    public static boolean fastForward2;

    /**
     * Moves the camera, then animates and draws every sprite group in a fixed back-to-front order.
     * With fastForward2 set, no camera movement, bounds or needsRedrawAll update happens, and the
     * previous needsRedrawAll value still decides whether actors and background sprites animate.
     */
    private static void updateCamera2() {
        // Lowest allowed camera offset: map width in pixels minus a 189-pixel view, shifted to
        // fixed point and negated, so 20 columns give -((320 - 189) << 8) = -33536.
        int minX = -((mapColumns * 16) - 189 << 8);
        int minY = -((mapHeight * 16) - 157 << 8);
        if (!fastForward2) {
            // With flashOn the camera jumps straight to keyCount and doorOpen, with no clamping of
            // the target and no easing or shake.
            if (flashOn) {
                camera.posX = keyCount;
                camera.posY = doorOpen;
            } else {
                if (cameraX2 > 0) {
                    cameraX2 = 0;
                }
                if (cameraX2 < minX) {
                    cameraX2 = minX;
                }
                if (cameraY2 > 0) {
                    cameraY2 = 0;
                }
                if (cameraY2 < minY) {
                    cameraY2 = minY;
                }
                // Ease the camera toward its target and apply shake
                camera.posX = ((3 * camera.posX) + cameraX2) >> 2;
                camera.posY = ((3 * camera.posY) + cameraY2) >> 2;
                if (cellH > 0) {
                    // The offset alternates sign as the counter falls by 2: starting at 8 it adds
                    // +1024, -768, +512, -256 and then stops at 0.
                    camera.posX += cellH % 4 == 0 ? cellH << 7 : -(cellH << 7);
                    cellH -= 2;
                }
                if (comboStep == 0 && cellCount > 0) {
                    camera.posY += cellCount % 4 == 0 ? cellCount << 7 : -(cellCount << 7);
                    cellCount -= 2;
                }
            }

            if (player.type == 18954) {
                // Align positions to whole pixels at 11/16 scale
                camera.posX = (camera.posX * 11) >> 4;
                camera.posX &= 0xffffff00;
                camera.posX = (camera.posX << 4) / 11;
                camera.posY = (camera.posY * 11) >> 4;
                camera.posY &= 0xffffff00;
                camera.posY = (camera.posY << 4) / 11;
                // The limits are rounded the same way so clamping below compares against bounds
                // reachable at the scaled grid.
                minX = (((minX = ((minX * 11) >> 4) & 0xffffff00) << 4) / 11);
                minY = (((minY = ((minY * 11) >> 4) & 0xffffff00) << 4) / 11);
            }

            // Clamping again is needed because easing, shake and the rounding above can all push
            // the camera past the map edges.
            if (camera.posX > 0) {
                camera.posX = 0;
            }

            if (camera.posX < minX) {
                camera.posX = minX;
            }

            if (camera.posY > 0) {
                camera.posY = 0;
            }

            if (camera.posY < minY) {
                camera.posY = minY;
            }

            resetClip();
            // Visible rectangle in world coordinates: the negated camera offset plus the 189 by
            // 157 pixel view, in fixed point.
            camera.bounds[0] = -camera.posX;
            camera.bounds[1] = -camera.posY;
            camera.bounds[2] = -camera.posX + 48384;
            camera.bounds[3] = -camera.posY + 40192;
            // For player type 20510 only the vertical extents follow the camera and the horizontal
            // ones keep their previous values; otherwise the box is centered on the player.
            if (player.type == 20510) {
                camera.hitBox[1] = -camera.posY - 20096;
                camera.hitBox[3] = -camera.posY + 40192;
            } else {
                camera.hitBox[0] = player.posX - 48384;
                camera.hitBox[1] = player.posY - 20096;
                camera.hitBox[2] = player.posX + 48384;
                camera.hitBox[3] = player.posY + 20096;
            }
            // True whenever the pixel position differs from the stored tile origin; since posX is
            // clamped to 0 or less and resetState stores -1, the first frame after a reset always
            // redraws everything.
            needsRedrawAll = (camera.posX >> 8) != -cameraTileX || (camera.posY >> 8) != -cameraTileY;
        }

        int i;
        Sprite2 object;
        // Actors and background sprites animate only when the view moved, while active sprites
        // below animate every frame.
        if (needsRedrawAll) {
            for (i = 0; i < actorCount; ++i) {
                (object = actors[i]).animate();
            }
        }

        if (needsRedrawAll) {
            for (i = 0; i < 48; ++i) {
                if ((object = backgroundSprites[i]) != null) {
                    object.animate();
                }
            }
        }

        for (i = 0; i < activeCount; ++i) {
            (object = activeSprites[i]).animate();
        }

        // The map scroll uses the pixel camera position, shifted vertically by the whole-pixel
        // part of scrollOffset.
        scrollMapTo(-(camera.posX >> 8), -(camera.posY >> 8) - (scrollOffset >> 8));
        drawBackground2();
        screenGraphics.setClip(clipX, clipY, clipW, clipH);
        // While the flash counter runs, the clip area is filled with one color and no sprite is
        // drawn that frame.
        if (flashTimer2 > 0) {
            --flashTimer2;
            screenGraphics.setColor(16777215);
            screenGraphics.fillRect(clipX, clipY, clipW, clipH);
        } else {
            for (i = 0; i < actorCount; ++i) {
                if ((object = actors[i]).testFlag(4)) {
                    object.draw(screenGraphics);
                }
            }

            for (i = 0; i < 48; ++i) {
                // Bit 31 of flags draws a sprite regardless of testFlag(4); in flashOn mode
                // background sprites are hidden unless fastForward is also set.
                if ((object = backgroundSprites[i]) != null && ((object.flags & 0x80000000) != 0 || object.testFlag(4))) {
                    if (!flashOn || fastForward) {
                        object.draw(screenGraphics);
                    }
                }
            }

            // Layer 1 is drawn fully before layer 2 so layer 2 sprites appear on top.
            for (int layer = 1; layer <= 2; ++layer) {
                for (i = 0; i < activeCount; ++i) {
                    if ((object = activeSprites[i]).layer == layer && ((object.flags & 0x80000000) != 0 || object.testFlag(4))) {
                        // In depthMode these types are left out here and drawn by drawScanlines
                        // after its lines, so they appear above the overlay.
                        if (!Sprite2.depthMode || object.type != 18954 && object.type != 19211 && object.type != 7 && object.type != 8 && object.type != 19224) {
                            object.draw(screenGraphics);
                        }
                    }
                }
            }

            if (flashOn) {
                drawActors();
            }

            if (flashStep != 0) {
                drawScanlines();
            }
        }
    }

    /**
     * Draws horizontal lines over the play area whose spacing depends on the magnitude of
     * flashStep, then steps the counter. Counting up from -4 the spacing goes 2, 2, 4, 8, and on
     * reaching zero the overlay stops and dirtyFlags is set to -1; a positive counter keeps
     * growing, and above 4 draws the densest pattern every call.
     */
    private static void drawScanlines() {
        // Lines scroll with the camera; Java's remainder keeps the sign of posY, so the first line
        // can start at zero or above the top edge, where the clip hides it.
        int row = (camera.posY >> 8) % 8;
        screenGraphics.setClip(0, 0, 130, 108);

        int i;
        if (abs(flashStep) == 1) {
            for (i = row; i < 108; i += 8) {
                screenGraphics.setColor(9252911);
                screenGraphics.drawLine(0, i, 130, i);
            }
        } else if (abs(flashStep) == 2) {
            for (i = row; i < 108; i += 4) {
                screenGraphics.setColor(7675227);
                screenGraphics.drawLine(0, i, 130, i);
            }
        } else if (abs(flashStep) == 3) {
            for (i = row; i < 108; i += 2) {
                screenGraphics.setColor(7675227);
                screenGraphics.drawLine(0, i, 130, i);
            }
        } else if (abs(flashStep) == 4) {
            for (i = row; i < 108; i += 2) {
                screenGraphics.setColor(9448516);
                screenGraphics.drawLine(0, i, 130, i);
            }
        } else if (flashStep > 4) {
            for (i = row; i < 108; i += 2) {
                screenGraphics.setColor(13717251);
                screenGraphics.drawLine(0, i, 130, i);
            }
        }

        Sprite2 object;
        if (Sprite2.depthMode) {
            for (int layer = 1; layer <= 2; ++layer) {
                for (i = 0; i < activeCount; ++i) {
                    // Same layer order and visibility test as the main pass, limited to the
                    // depth-sorted types; 1042 and 1043 appear here as well.
                    if ((object = activeSprites[i]).layer == layer && ((object.flags & 0x80000000) != 0 || object.testFlag(4)) && (object.type == 18954 || object.type == 19211 || object.type == 19224 || object.type == 1042 || object.type == 1043 || object.type == 7 || object.type == 8)) {
                        object.draw(screenGraphics);
                    }
                }
            }
        }

        ++flashStep;
        if (flashStep == 0) {
            dirtyFlags = -1;
        }
    }

    /**
     * Writes the option flags, mode, progress and score tables into the store's first record when
     * save is true, or reads them back otherwise. Any exception in either direction is swallowed,
     * so a missing or short record leaves the remaining fields unchanged; the store is closed in
     * its own try so a failed read or write still releases it.
     */
    private static void syncRecords(boolean save) {
        RecordStore store = null;
        try {
            RecordEnumeration enumeration = (store = RecordStore.openRecordStore(recordStoreName, true)).enumerateRecords(null, null, false);
            if (save) {
                // Layout: 3 option flags, mode (4 bytes), 4 progress bytes, 10 scores, 10 ranks
                byte[] buffer = new byte[132];
                int offset = 0;
                buffer[offset++] = autoAdvance ? (byte) 1 : (byte) 0;
                buffer[offset++] = hintsOn ? (byte) 1 : (byte) 0;
                buffer[offset++] = showNumbers ? (byte) 1 : (byte) 0;
                offset = writeInt(buffer, offset, Sprite2.mode);
                // Progress values are stored as single bytes, so only their low 8 bits survive;
                // loading masks with 0xFF to read them back as 0 to 255.
                buffer[offset++] = (byte) highestUnlocked;
                buffer[offset++] = (byte) currentLevel;
                buffer[offset++] = (byte) iconVariant;
                buffer[offset++] = (byte) difficulty;

                int index;
                for (index = 0; index < 10; ++index) {
                    offset = writeInt(buffer, offset, bestScores[index]);
                }

                for (index = 0; index < 10; ++index) {
                    buffer[offset++] = bestRanks[index];
                }

                // An existing first record is overwritten in place, so the store holds at most one
                // record written by this method.
                if (enumeration.hasNextElement()) {
                    store.setRecord(enumeration.nextRecordId(), buffer, 0, buffer.length);
                } else {
                    store.addRecord(buffer, 0, buffer.length);
                }
            } else if (enumeration.hasNextElement()) {
                // The reader uses fixed offsets 0 to 10 for the header, while the offset counter
                // is advanced alongside so it reaches 11 where the ten 4-byte scores begin.
                byte[] record = store.getRecord(enumeration.nextRecordId());
                int offset = 0;
                offset++;
                autoAdvance = record[0] != 0;
                offset++;
                hintsOn = record[1] != 0;
                offset++;
                showNumbers = record[2] != 0;
                Sprite2.mode = readInt(record, 3);
                offset += 4;
                // The loaded mode is copied into achievementFlags as well as Sprite2.mode.
                achievementFlags = Sprite2.mode;
                offset++;
                highestUnlocked = record[7] & 0xFF;
                offset++;
                currentLevel = record[8] & 0xFF;
                offset++;
                iconVariant = record[9] & 0xFF;
                offset++;
                difficulty = record[10] & 0xFF;
                // A currentLevel above 9 throws here; the catch then skips the score tables and
                // the enumeration's destroy.
                characterType = levelCharacters[currentLevel];

                int index;
                for (index = 0; index < 10; ++index) {
                    bestScores[index] = readInt(record, offset);
                    offset += 4;
                }

                for (index = 0; index < 10; ++index) {
                    bestRanks[index] = record[offset++];
                }
            }
            enumeration.destroy();
        } catch (Exception e) {
        }

        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }

        System.gc();
    }

    public static final Sprite2 createActor(int x, int y, int type, int layer, int[] data) {
        return new Sprite2(x, y, type, layer, data);
    }

    /**
     * Registers a sprite in the list chosen by its layer and, for some types, in extra per-type
     * lists. With autoRepeat each sprite takes the next sequential id even when it is rejected,
     * and an id found in the first bufferLength entries of backupState is not registered at all.
     */
    public static final void addActor(Sprite2 sprite) {
        if (autoRepeat) {
            sprite.spriteId = nextId++;
            for (int index = 0; index < bufferLength; ++index) {
                if (sprite.spriteId == backupState[index]) {
                    return;
                }
            }
        } else {
            sprite.spriteId = -1;
        }

        // Layer -1 goes to actors, silently dropped once 48 are held.
        if (sprite.layer == -1) {
            if (actorCount < 48) {
                actors[actorCount] = sprite;
                ++actorCount;
            }
        } else if (sprite.layer == 0) {
            // Layer 0 uses a ring of 48 slots: the 49th sprite overwrites slot 0, and itemTotal
            // keeps counting past 48.
            backgroundSprites[itemTotal % 48] = sprite;
            ++itemTotal;
        } else if (activeCount < 232) {
            activeSprites[activeCount] = sprite;
            ++activeCount;
            if ((sprite.type & 256) != 0) {
                doorLayers[doorTotal] = sprite;
                ++doorTotal;
            }

            // The per-type lists are filled only while autoRepeat is on.
            if (autoRepeat) {
                if (sprite.type == 1044) {
                    coinList[floorTotal] = sprite;
                    ++floorTotal;
                }

                if (sprite.type == 1045) {
                    bullets[bulletCount] = sprite;
                    ++bulletCount;
                }

                if (sprite.type == 1046) {
                    effectLayers[effectTotal] = sprite;
                    ++effectTotal;
                }

                if (sprite.type == 25) {
                    coins[coinCount2] = sprite;
                    ++coinCount2;
                }

                if (sprite.type == 1050) {
                    explosionList[groundCount] = sprite;
                    ++groundCount;
                }

                if (sprite.type == 21811) {
                    doors[doorCount] = sprite;
                    ++doorCount;
                }
            }
        }
    }

    /**
     * Takes a sprite out of play without touching any list. A persistent sprite is zeroed in place
     * and keeps its slot; any other sprite gets flag bit 0x00080000 and the global dirty mark, and
     * its id, if it has one, is appended to armorStats while room remains.
     */
    public static final void removeActor(Sprite2 sprite) {
        if (sprite == null) {
            return;
        }
        if (sprite.persistent) {
            sprite.posX = 0;
            sprite.posY = 0;
            sprite.energy = 0;
            sprite.flags = 0;
            return;
        }
        if (sprite.spriteId != -1 && savedIdCount < armorStats.length) {
            armorStats[savedIdCount++] = sprite.spriteId;
        }
        sprite.flags |= 0x00080000;
        dirty = true;
    }

    /**
     * Resets parts of the game chosen by mask bits: bit 1 clears sprite state and lists, bit 2
     * clears scoring and reloads objects, bit 4 restarts the play screen with a sound per
     * character type. The shake counters are cleared for every mask, and the check at the end runs
     * script 1 for level 0 whenever levelUnlocks[0] is zero.
     */
    private static final void resetByMask(int mask) {
        cellH = 0;
        cellCount = 0;

        if ((mask & 1) != 0) {
            resetState2();
            clearLists();
        }

        if ((mask & 2) != 0) {
            attemptCount = 0;
            bonusTimer = 0;
            hitCount = 0;
            bonus = 0;
            bestScore = 0;
            bonusB = 0;
            // penaltyCount restarts at 1, not 0.
            penaltyCount = 1;
            bonusA = 0;
            // A full mask of 255 keeps the current streak; any other mask with bit 2 clears it.
            if (mask != 255) {
                streak = 0;
            }

            loadObjects();
        }

        if ((mask & 4) != 0) {
            lockInput(2);
            lastTouchY = -1;
            lastTouchX = -1;
            needsRedraw = true;
            screenState = 16;
            pauseLoader();
            splashFrames = 5;

            // A failing playSound is printed and ignored, so the reset still completes; a
            // characterType outside 0 to 3 plays nothing.
            try {
                switch (characterType) {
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
                }
            } catch (Exception e) {
                System.out.println(e);
            }
        }

        if (currentLevel == 0 && levelUnlocks[0] == 0) {
            runScript(1, 0);
        }
    }

    /**
     * Drops the loaded level data and string table 3 and returns the camera to the origin, then
     * clears the lists. resetState2 runs only when cameraY differs from currentLevel, and
     * lastFrame is set to -1.
     */
    private static void resetLevel() {
        if (camera != null) {
            camera.posX = 0;
            camera.posY = 0;
        }

        cameraX2 = 0;
        cameraY2 = 0;
        frameIndices = null;
        mapTiles = null;
        frameImages = null;
        mapLayout = null;
        audioBuffer = null;
        unloadStringTable(3);
        lastFrame = -1;
        if (cameraY != currentLevel) {
            resetState2();
        }

        // Collecting before clearLists lets the released map, tile, image and audio arrays be
        // reclaimed first.
        System.gc();
        clearLists();
    }

    /**
     * Nulls every slot of each sprite list using the capacities runLoader allocates, so the
     * released sprites can be collected, and zeroes the matching counts. Each list is checked for
     * null because they exist only after loader stage 48; ladderList is nulled but has no count,
     * and doorCount is zeroed without clearing doors. Ends with resetState.
     */
    private static void clearLists() {
        int index;
        if (actors != null) {
            for (index = 0; index < 48; ++index) {
                actors[index] = null;
            }
        }

        actorCount = 0;
        if (backgroundSprites != null) {
            for (index = 0; index < 48; ++index) {
                backgroundSprites[index] = null;
            }
        }

        itemTotal = 0;
        if (activeSprites != null) {
            for (index = 0; index < 232; ++index) {
                activeSprites[index] = null;
            }
        }

        activeCount = 0;
        if (explosionList != null) {
            for (index = 0; index < 8; ++index) {
                explosionList[index] = null;
            }
        }

        groundCount = 0;
        doorCount = 0;
        if (coins != null) {
            for (index = 0; index < 8; ++index) {
                coins[index] = null;
            }
        }

        coinCount2 = 0;
        if (doorLayers != null) {
            for (index = 0; index < 192; ++index) {
                doorLayers[index] = null;
            }
        }

        doorTotal = 0;
        if (coinList != null) {
            for (index = 0; index < 16; ++index) {
                coinList[index] = null;
            }
        }

        floorTotal = 0;
        if (bullets != null) {
            for (index = 0; index < 8; ++index) {
                bullets[index] = null;
            }
        }

        bulletCount = 0;
        if (effectLayers != null) {
            for (index = 0; index < 16; ++index) {
                effectLayers[index] = null;
            }
        }

        effectTotal = 0;
        if (ladderList != null) {
            for (index = 0; index < 20; ++index) {
                ladderList[index] = null;
            }
        }

        resetState();
    }

    /**
     * Returns per-level runtime values to their starting state. Setting cameraTileX and
     * cameraTileY to -1 forces updateCamera2 to redraw everything on its next frame, and comboStep
     * 0 re-enables the vertical shake.
     */
    private static void resetState() {
        frameCount = 0;
        fadeTimer = -1;
        speed = 1;
        chainCount = 0;
        bannerTimer = 0;
        dirtyFlags = -1;
        lastTouchY = -1;
        lastTouchX = -1;
        cameraTileX = -1;
        cameraTileY = -1;
        flashOn = false;
        comboLevel = -1;
        idleTicks = -1;
        blockInput = false;
        comboStep = 0;
        scrollOffset = 0;
        scrollLimit = 0;
        setZoom(2);
        autoScroll = false;
        flashStep = 0;
        dirtyLeft = -1;
        boardState = null;
        System.gc();
    }

    // Performs one loading step per call and draws the progress bar
    private static void runLoader() {
        // The first call pauses the loader and keeps a copy of Sprite2.mode.
        if (frameTick == 1) {
            pauseLoader();
            Sprite2.savedMode = Sprite2.mode;
        }

        int barWidth;
        drawLoadingBar(false, frameTick);
        drawMessageText();
        // The bar grows from the center at x 65: at tick 26 the width is 65 * 26 / 53 = 31, so a
        // 62-pixel line starts at 34; at tick 53 it spans 0 to 130.
        barWidth = 65 * frameTick / 53;
        screenGraphics.setColor(6000848);
        screenGraphics.fillRect(65 - barWidth, 128, barWidth << 1, 1);
        // A pending action is cleared and uses up this call without advancing, so that stage runs
        // one call later.
        if (pendingAction != 0) {
            pendingAction = 0;
        } else {
            ++frameTick;
            if (frameTick == 2) {
                loadResources(true);
            } else if (frameTick == 3) {
            } else if (frameTick == 4) {
                // Stages 4 to 26 all read from the /s2 archive, which stays open until stage 26
                // closes it.
                sprites = new Sprite[21];
                loadArchive("/s2", false);
            } else if (frameTick >= 5 && frameTick <= 25) {
                // barWidth is reused here as the sprite slot index; each loaded entry is released
                // from the archive right after its data is read.
                barWidth = frameTick - 5;
                if ((attackTable[barWidth] & 1 << characterType) != 0) {
                    sprites[barWidth] = new Sprite();
                    sprites[barWidth].loadData(readArchiveEntry(barWidth), 0);
                    clearArchiveEntry(barWidth);
                }
            } else if (frameTick == 26) {
                // Entries 21 to 28 add extra data sets to sprites 0, 1 and 2; unloaded sprites are
                // skipped.
                if (sprites[0] != null) {
                    for (barWidth = 0; barWidth < 3; ++barWidth) {
                        sprites[0].setData(barWidth, readArchiveEntry(21 + barWidth));
                    }
                }

                if (sprites[1] != null) {
                    if (characterType == 0) {
                        Sprite menuSprite = sprites[1];
                        // Slots hold five ints each; for character type 0 the second value of
                        // every slot in group 94 is set to 1.
                        for (barWidth = 0; barWidth < menuSprite.counts[94]; ++barWidth) {
                            menuSprite.slots[(menuSprite.starts[94] + barWidth) * 5 + 1] = 1;
                        }
                    }

                    for (barWidth = 0; barWidth < 4; ++barWidth) {
                        sprites[1].setData(barWidth, readArchiveEntry(24 + barWidth));
                    }
                }

                if (sprites[2] != null) {
                    for (barWidth = 0; barWidth < 1; ++barWidth) {
                        sprites[2].setData(barWidth, readArchiveEntry(28 + barWidth));
                    }
                }

                closeArchive();
            } else if (frameTick >= 27 && frameTick <= 47) {
                // Stages 27 to 47 set up sprite slots 0 to 20 one per call; slots 3 and 20 depend
                // on whether the level is 2, and slot 0 takes a direction from character type and
                // level.
                barWidth = frameTick - 27;
                if (sprites[barWidth] != null) {
                    if (barWidth != 3 && barWidth != 20) {
                        if (barWidth == 0) {
                            if (characterType == 2) {
                                sprites[barWidth].setDirection(0);
                            } else {
                                sprites[barWidth].setDirection(-1);
                                if (currentLevel == 1) {
                                    sprites[barWidth].setDirection(1);
                                } else if (currentLevel == 9) {
                                    sprites[barWidth].setDirection(2);
                                }
                            }
                        } else {
                            sprites[barWidth].setBounds(0, 0, -1, -1);
                        }
                    } else if (currentLevel == 2) {
                        sprites[barWidth].setBounds(0, 0, -1, -1);
                        sprites[barWidth].facing = 0;
                    } else {
                        sprites[barWidth].setBounds(1, 0, -1, -1);
                        sprites[barWidth].facing = 1;
                    }
                    sprites[barWidth].update();
                }
            } else if (frameTick == 48) {
                // Lists are created with the capacities that addActor and clearLists assume; doors
                // exists only for character type 1.
                palette = palettes[characterType - 0];
                actors = new Sprite2[48];
                backgroundSprites = new Sprite2[48];
                activeSprites = new Sprite2[232];
                coins = new Sprite2[8];
                explosionList = new Sprite2[8];
                if (characterType == 1) {
                    doors = new Sprite2[36];
                }

                doorLayers = new Sprite2[192];
                coinList = new Sprite2[16];
                bullets = new Sprite2[8];
                effectLayers = new Sprite2[16];
                // Camera and player must exist before stage 50, because loadLevelTiles writes the
                // camera position.
                camera = new Sprite2();
                Sprite2.cameraRef = camera;
                if (characterType == 0) {
                    player = new Sprite2(18954, 0, 0, 0, null);
                } else if (characterType == 1) {
                    player = new Sprite2(20510, 2, 0, 0, null);
                } else if (characterType == 2) {
                    player = new Sprite2(18954, 0, 0, 0, null);
                } else if (characterType == 3) {
                    player = new Sprite2(18954, 0, 0, 0, null);
                }

                Sprite2.playerRef = player;
            } else if (frameTick == 49) {
                loadLevelMap(currentLevel);
            } else if (frameTick == 50) {
                loadLevelTiles(currentLevel);
            } else if (frameTick == 51) {
                loadLevel();
                if (characterType == 1 && currentLevel != 2) {
                    backgroundSprite.facing = 1;
                }

                loadImages();
            } else if (frameTick == 52) {
                // Mask 3 clears the lists and scoring without the play-screen restart of bit 4,
                // then the new state is saved to the store.
                resetByMask(3);
                syncRecords(true);
                lockInput(2);
                System.gc();
            } else if (frameTick == 53) {
                // The final stage switches screenState to 29 and starts from fadeLevel 0.
                screenState = 29;
                fadeLevel = 0;
                wrapTextLines(3, 0, 106, 61);
                pauseLoader();
                playSound(1);
            }
        }

    }

    /**
     * Reads the level's entries from the /l0b archive, which stores ten of each kind, so entry 0
     * plus level, 10 plus level, 20 plus level and 30 plus level belong to one level. lastFrame
     * records the loaded level, and the archive is closed before returning.
     */
    private static void loadLevelMap(int level) {
        lastFrame = level;
        loadArchive("/l0b", false);
        audioBuffer = readArchiveEntry(0 + level);
        mapLayout = readArchiveEntry(10 + level);
        loadStringTable(3, readArchiveEntry(20 + level), readArchiveEntry(30 + level));
        closeArchive();
    }

    /**
     * Builds the tile map from the /l0a archive: entry level holds a header and entry 10 plus
     * level holds run-length encoded tiles. The header has columns as a short at byte 0, rows at
     * byte 2, a frame count byte at 4 and that many shorts from byte 5, so 20 columns by 12 rows
     * decode to 240 tile bytes.
     */
    private static void loadLevelTiles(int level) {
        loadArchive("/l0a", false);
        byte[] data = readArchiveEntry(0 + level);
        mapTiles = readArchiveEntry(10 + level);
        mapColumns = readShort(data, 0);
        mapHeight = readShort(data, 2);
        mapArea = mapColumns * mapHeight;
        mapTiles = decodeRle(mapTiles, mapArea);
        int count;
        frameIndices = new short[count = data[4] & 0xFF];
        int index = 0;
        int offset = 5;
        while (index < count) {
            frameIndices[index] = readShort(data, offset);
            ++index;
            offset += 2;
        }

        closeArchive();
        // The camera starts at the map's top-left corner, which is inside the clamp range for any
        // map size.
        camera.posX = 0;
        camera.posY = 0;
    }


}
