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
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class ResourceLoader extends Canvas implements Runnable {

    /**
     * Name of the record store that accessRecordStore opens, creating it if absent.
     */
    public static String buildTag = "MI3";
    public static String[] messageLines;
    public static int comboIndex;
    public static int cameraOffsetY2;
    public static int scrollLimit;
    public static boolean paused;
    public static int phaseTimer;
    public static int nextState;
    /**
     * Loading stage counter for runLoadingStep; stages are keyed on values 1 to 52.
     */
    public static int frame = 0;
    public static Sprite bodyFont;
    public static Sprite optionScreen;
    public static Sprite[] sprites;
    /**
     * Camera object: x and y are negative scroll values with 8 fractional bits, kept within [minX,
     * 0] and [minY, 0] by renderWorld, and also published as GameObject.cameraTarget.
     */
    public static GameObject settings;
    public static GameObject player;
    public static GameObject fontLarge;
    /**
     * While positive, renderWorld fills the clip with white instead of drawing objects, one frame
     * per count.
     */
    public static int fadeFrames;
    public static int phase = 0;
    public static int menuCursor = 0;
    public static int scale = 1;
    public static boolean commandsEnabled = true;
    public static boolean musicOn = true;
    /**
     * A nonzero value makes runLoadingStep draw only and clear it, so that call does not advance
     * the stage.
     */
    public static int redrawFlags = -1;
    public static int keyCode;
    public static int[] keyStates;
    public static boolean musicEnabled = true;
    public static Graphics screen;
    public static int timer;
    public static int levelCount;
    public static int maxProgress;
    public static int difficulty;
    public static int levelIndex;
    public static int characterType;
    public static int bonusLevel;
    public static int eventCount;
    public static int bonusCount;
    public static int bonusTotal;
    public static int cellSize;
    public static int bonusHits;
    public static int bonusA;
    public static int bonusB;
    public static int bonusLevel2;
    public static int[] bestScores;
    public static byte[] bestRatings;
    public static int lastHighScore;
    public static int[] levelCharacter;
    public static int[] eventCodes;
    public static boolean dirty;
    public static int bonusTimer;
    public static int hudScore;
    public static int hudLives;
    public static int hudTime;
    public static int hudItems;
    public static int menuIndex;
    public static int menuTop;
    public static int menuSize;
    public static int textWidth;
    public static int textHeight;
    public static int textLine;
    public static int textPage;
    public static int animTick;
    public static int eventFlags;
    public static int comboCount;
    public static int cameraMode;
    public static int cameraDelay;
    public static int cameraLock;
    /**
     * Layer -1 objects, at most 48; addObject drops any beyond that.
     */
    public static GameObject[] activeObjects;
    public static int activeObjectCount;
    /**
     * Ring of 48 layer 0 objects indexed by buttonsBCount % 48, so new ones overwrite the oldest.
     */
    public static GameObject[] backgroundSprites;
    public static int buttonsBCount;
    /**
     * All other layers, at most 232.
     */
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
    public static int hoverIndex;
    /**
     * Entry 0 is checked by resetByMask on level 0.
     */
    public static int[] cellStates;
    /**
     * When true, addObject numbers objects from cellX, skips numbers in savedRemovals and fills
     * the type-specific lists.
     */
    public static boolean cellsChanged;
    public static int cellX;
    public static int backupCount;
    /**
     * removeObject records here the slot numbers of removed non-persistent objects, up to the
     * array length.
     */
    public static int[] backupSnapshot;
    public static int savedRemovalCount;
    public static int[] savedRemovals;
    public static byte[] scriptData;
    public static byte[] musicData;
    /**
     * When true, renderWorld places the camera at barCount, cameraTargetY instead of easing it
     * toward the offsets.
     */
    public static boolean cameraLocked;
    public static boolean cutsceneSkippable;
    public static int barCount;
    public static int cameraTargetY;
    public static int channelLimit;
    public static boolean cameraSnap;
    public static int bufferX;
    public static int bufferY;
    public static int bufferWidth;
    public static int bufferHeight;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int dirtyLeft;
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

    private static void renderWorld() {
        // Most negative x scroll that keeps a 186-pixel view inside the map, in 8-bit fixed point;
        // mapWidth 20 gives (320 - 186) << 8 = 34304, so minX is -34304.
        int minX = -(mapWidth * 16 - 186 << 8);
        // Same for a 139-pixel view height with one more pixel; mapHeight 15 gives (240 - 139 - 1)
        // << 8, so minY is -25600.
        int minY = -(mapHeight * 16 - 139 - 1 << 8);
        if (cameraLocked) {
            settings.x = barCount;
            settings.y = cameraTargetY;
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
            settings.x = 3 * settings.x + cameraOffsetX >> 2;
            settings.y = 3 * settings.y + cameraOffsetY >> 2;
            // shake the camera while the counters run down
            if (keyReleased > 0) {
                // Sign alternates as the counter drops by 2: 8 gives +2048 (8 px), 6 gives -1536,
                // 4 gives +1024, 2 gives -512, then 0 stops; an odd start ends at -1.
                settings.x += keyReleased % 4 == 0 ? keyReleased << 7 : -(keyReleased << 7);
                keyReleased -= 2;
            }

            // Vertical shake runs only while comboIndex is 0.
            if (comboIndex == 0 && keyRepeat > 0) {
                settings.y += keyRepeat % 4 == 0 ? keyRepeat << 7 : -(keyRepeat << 7);
                keyRepeat -= 2;
            }
        }

        if (player.type == 18954) {
            // snap the camera and its limits to the scaled pixel grid
            settings.x = settings.x * 11 >> 4;
            settings.x &= -256;
            settings.x = (settings.x << 4) / 11;
            settings.y = settings.y * 11 >> 4;
            settings.y &= -256;
            settings.y = (settings.y << 4) / 11;
            minX = (minX = minX * 11 >> 4) >> 8 << 8 << 4;
            minX /= 11;
            minY = (minY = minY * 11 >> 4) >> 8 << 8 << 4;
            minY /= 11;
        }

        // This final clamp also applies in the locked and snapped cases.
        if (settings.x > 0)
            settings.x = 0;
        if (settings.x < minX)
            settings.x = minX;
        if (settings.y > 0)
            settings.y = 0;
        if (settings.y < minY)
            settings.y = minY;
        updateScroll();
        // Visible rectangle in world fixed point: left and top are the negated camera, right adds
        // 186 px (47616 = 186 << 8), bottom adds 139 px (35584 = 139 << 8).
        settings.offsets[0] = -settings.x;
        settings.offsets[1] = -settings.y;
        settings.offsets[2] = -settings.x + 47616;
        settings.offsets[3] = -settings.y + 35584;
        // For type 20510 only the vertical bounds follow the view, from 69.5 px above its top
        // (17792 = 69.5 * 256) to its bottom; otherwise the bounds are a box of ±186 px by ±69.5
        // px around the player.
        if (player.type == 20510) {
            settings.bounds[1] = -settings.y - 17792;
            settings.bounds[3] = -settings.y + 35584;
        } else {
            settings.bounds[0] = player.x - 47616;
            settings.bounds[1] = player.y - 17792;
            settings.bounds[2] = player.x + 47616;
            settings.bounds[3] = player.y + 17792;
        }

        int camX = settings.x >> 8;
        int camY = settings.y >> 8;
        // Compares the whole-pixel camera with the negated bufferHeight and bufferWidth; after
        // resetCounters sets both to -1 the compared value is 1, which a camera clamped to 0 or
        // below never equals, so that frame always counts as moved.
        cameraMoved = camX != -bufferHeight || camY != -bufferWidth;
        int i;
        GameObject obj;
        try {
            // Layer -1 and layer 0 objects are refreshed only when the camera moved, active
            // sprites every frame.
            if (cameraMoved) {
                for (i = 0; i < activeObjectCount; ++i)
                    (obj = activeObjects[i]).refreshVisibility();
            }

            if (cameraMoved) {
                for (i = 0; i < 48; ++i)
                    if ((obj = backgroundSprites[i]) != null)
                        obj.refreshVisibility();
            }

            for (i = 0; i < activeCount; ++i)
                (obj = activeSprites[i]).refreshVisibility();
        } catch (Exception e) {
            System.out.println("Update Visibility Flags");
            e.printStackTrace();
        }

        try {
            // Passes the view's top-left in positive whole pixels, with y moved up by
            // cameraOffsetY2 pixels.
            updateDirtyRegion(-(settings.x >> 8), -(settings.y >> 8) - (cameraOffsetY2 >> 8));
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
                    if ((obj = activeObjects[i]).hasFlag(4))
                        obj.draw(screen);

                // While the camera is locked, background objects are hidden unless
                // cutsceneSkippable is set.
                for (i = 0; i < 48; ++i)
                    if ((obj = backgroundSprites[i]) != null
                            && ((obj.flags & Integer.MIN_VALUE) != 0 || obj.hasFlag(4))
                            && (!cameraLocked || cutsceneSkippable))
                        obj.draw(screen);

                // in minigame mode these types are drawn later, over the stripes
                for (i = 1; i <= 2; ++i) {
                    // Layer 1 is drawn before layer 2 so layer 2 appears on top; objects with any
                    // other layer are not drawn here.
                    for (int j = 0; j < activeCount; ++j) {
                        obj = activeSprites[j];
                        if (obj.layer == i && ((obj.flags & Integer.MIN_VALUE) != 0 || obj.hasFlag(4))
                                && (!GameObject.minigameMode || obj.type != 18954 && obj.type != 19211
                                        && obj.type != 7 && obj.type != 8 && obj.type != 19224))
                            obj.draw(screen);
                    }
                }

                if (cameraLocked)
                    paintObjects();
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
        int lineY = (settings.y >> 8) % 8;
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
        if (GameObject.minigameMode)
            for (int layer = 1; layer <= 2; ++layer) {
                for (int j = 0; j < activeCount; ++j) {
                    GameObject obj;
                    if ((obj = activeSprites[j]).layer == layer
                            && ((obj.flags & Integer.MIN_VALUE) != 0 || obj.hasFlag(4))
                            && (obj.type == 18954 || obj.type == 19211 || obj.type == 19224 || obj.type == 1042
                                    || obj.type == 1043 || obj.type == 7 || obj.type == 8))
                        obj.draw(screen);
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
                pos = writeInt(data, 3, GameObject.savedValue);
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
                GameObject.savedValue = readInt(data, 3);
                lastHighScore = GameObject.savedValue;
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

    public static void addObject(GameObject obj) {
        if (cellsChanged) {
            // cellX advances even for an object then skipped, so a slot number depends only on
            // creation order and matches across reloads.
            obj.slot = cellX++;
            // objects removed earlier are not added again
            for (int n = 0; n < savedRemovalCount; n++) {
                if (obj.slot == savedRemovals[n])
                    return;
            }
        } else
            obj.slot = -1;

        if (obj.layer == -1) {
            if (activeObjectCount < 48) {
                activeObjects[activeObjectCount] = obj;
                ++activeObjectCount;
            }
        } else if (obj.layer == 0) {
            // Example: the 50th layer 0 object (buttonsBCount 49) goes to index 1, replacing the
            // second one.
            backgroundSprites[buttonsBCount % 48] = obj;
            ++buttonsBCount;
        } else if (activeCount < 232) {
            activeSprites[activeCount] = obj;
            ++activeCount;
            // Objects whose type has bit 256 set are also listed in bulletList.
            if ((obj.type & 256) != 0) {
                bulletList[buttonsDCount] = obj;
                ++buttonsDCount;
            }

            // The type-specific lists are filled only while cellsChanged is true.
            if (cellsChanged) {
                if (obj.type == 1044) {
                    buttonsF[buttonsFCount] = obj;
                    ++buttonsFCount;
                }

                if (obj.type == 1045) {
                    bombObjects[bombObjectCount] = obj;
                    ++bombObjectCount;
                }

                if (obj.type == 1046) {
                    buttonsI[buttonsICount] = obj;
                    ++buttonsICount;
                }

                if (obj.type == 25) {
                    buttonsG[buttonsGCount] = obj;
                    ++buttonsGCount;
                }

                if (obj.type == 1050) {
                    backLayers[backLayerCount] = obj;
                    ++backLayerCount;
                }

                if (obj.type == 21811) {
                    buttonsK[buttonsKCount] = obj;
                    ++buttonsKCount;
                }
            }
        }

    }


    public static void removeObject(GameObject obj) {
        if (obj == null)
            return;

        // Persistent objects are reset in place; others are marked with flag 0x80000 and dirty2 is
        // raised, and stay in their arrays here.
        if (obj.persistent) {
            obj.x = 0;
            obj.y = 0;
            obj.extra = 0;
            obj.flags = 0;
        } else {
            // Only numbered objects are recorded, and nothing once backupSnapshot is full.
            if (obj.slot != -1 && backupCount < backupSnapshot.length) {
                backupSnapshot[backupCount++] = obj.slot;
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
            resetState();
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
            loadObjectList();
        }

        if ((i & 0x4) != 0) {
            setInputLock(2);
            bufferY = -1;
            bufferX = -1;
            dirty = true;
            phaseTimer = 16;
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

        // Runs whatever the mask: on level 0 with cellStates[0] still zero, startTask(1, 0) is
        // called.
        if (levelIndex == 0){
            if (cellStates[0] == 0){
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
            settings.x = 0;
            settings.y = 0;
        }
        cameraOffsetX = 0;
        cameraOffsetY = 0;
        shortData = null;
        byteBuffer = null;
        images = null;
        musicData = null;
        scriptData = null;

        unloadStringTable(3);
        // -1 marks no level loaded; loadLevel sets it to the loaded index.
        imageIndex = -1;
        if (hoverIndex != levelIndex) {
            resetState();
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
        cameraLocked = false;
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

        if (frame == 1) {
            syncSoundPlayer();
            GameObject.lastValue = GameObject.savedValue;
        }

        drawLoadBar(false, frame);

        drawText();
        // Bar grows from the centre at x 64: frame 26 gives 32, so fillRect(32, 113, 64, 2); frame
        // 52 gives the full 128 pixels.
        progress = (64 * frame / 52);
        screen.setColor(6000848);
        screen.fillRect(64 - progress, 113, progress << 1, 2);

        if (redrawFlags != 0) {
            redrawFlags = 0;
            return;
        }

        // frame is raised before the stage runs, so stage 2 runs on the call that began with frame
        // 1; later calls reach no stage and only draw.
        ++frame;
        if (frame == 2)
            releaseResources(true);
        else if (frame == 3) {
            bodyFont.setAnim(3, 0, -1, -1);
            bodyFont.setAnim(1, 14, 23, -1);
            bodyFont.setAnim(0, 0, -1, -1);
            playSoundEffect(false, false, characterType == 1);
        } else if (frame == 4) {
            // Stages 5 to 25 fill indices 0 to 20.
            sprites = new Sprite[21];
            openLibrary("/s2", false);
        } else if (frame >= 5 && frame <= 25) {
            // load the sprites used by the current character type
            progress = frame - 5;

            // eventCodes[i] holds one bit per character type that needs sprite i; characterType 2
            // tests bit 4.
            if ((eventCodes[progress] & (1 << characterType)) != 0) {
                sprites[progress] = new Sprite();
                sprites[progress].load(readLibraryEntry(progress, false), 0);
                releaseLibraryEntry(progress);
            }
        } else if (frame == 26) {
            // attach the extra image data of the first three sprites
            if (sprites[0] != null) {
                for (int n = 0; n < 3; ++n) {
                    sprites[0].load(n, readLibraryEntry(21 + n, false));
                }
            }

            if (sprites[1] != null) {
                if (characterType == 0) {
                    Sprite sprite = sprites[1];

                    // For character 0, sets byte 1 of each 5-byte record in group 94 of sprite 1's
                    // data to 1.
                    for (int n = 0; n < sprite.counts[94]; ++n) {
                        sprite.data[(sprite.starts[94] + n) * 5 + 1] = 1;
                    }
                }

                for (int n = 0; n < 4; ++n) {
                    sprites[1].load(n, readLibraryEntry(24 + n, false));
                }
            }

            if (sprites[2] != null) {
                for (int n = 0; n < 1; ++n) {
                    sprites[2].load(n, readLibraryEntry(28 + n, false));
                }
            }

            // Entries 21 to 28 are read, so the library is closed only after this stage.
            closeLibrary();
        } else if (frame >= 27 && frame <= 47) {
            // Stages 27 to 47 set the initial mode or animation of sprites 0 to 20, skipping any
            // not loaded.
            progress = frame - 27;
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
                        sprites[progress].setAnim(0, 0, -1, -1);
                    }
                } else {
                    // Sprites 3 and 20 face direction 0 on level 2 and 1 elsewhere.
                    if (levelIndex == 2) {
                        sprites[progress].setAnim(0, 0, -1, -1);
                        sprites[progress].facing = 0;
                    } else {
                        sprites[progress].setAnim(1, 0, -1, -1);
                        sprites[progress].facing = 1;
                    }

                    if (progress == 18) {
                        sprites[progress].setAnim(0, 0, -1, -1);
                    }
                }

                sprites[progress].update();
                System.gc();
            }
        } else if (frame == 48) {
            // Level data is chosen by character type.
            currentLevelData = dataChunks[characterType - 0];

            activeObjects = new GameObject[48];
            backgroundSprites = new GameObject[48];
            activeSprites = new GameObject[232];
            buttonsG = new GameObject[8];
            backLayers = new GameObject[8];
            // buttonsK is allocated only for character 1, the only one whose lists get type 21811
            // objects from this path.
            if (characterType == 1) buttonsK = new GameObject[36];
            bulletList = new GameObject[192];
            buttonsF = new GameObject[16];
            bombObjects = new GameObject[8];
            buttonsI = new GameObject[16];

            settings = new GameObject();
            // The same camera object is shared with GameObject code.
            GameObject.cameraTarget = settings;

            // Character 1 gets type 20510, the others 18954; a type outside 0 to 3 leaves player
            // as it was.
            if (characterType == 0) {
                player = new GameObject(18954, 0, 0, 0, null);
            } else if (characterType == 1) {
                player = new GameObject(20510, 2, 0, 0, null);
            } else if (characterType == 2) {
                player = new GameObject(18954, 0, 0, 0, null);
            } else if (characterType == 3) {
                player = new GameObject(18954, 0, 0, 0, null);
            }
            GameObject.playerRef = player;

            System.gc();
        } else if (frame == 49) {
            loadLevel(levelIndex);
        } else if (frame == 50) {
            loadTileSet();

            if (characterType == 1 && levelIndex != 2) {
                optionScreen.facing = 1;
            }
            precacheSkyTiles();
        } else if (frame == 51) {
            // After the level is loaded, state and lists are reset (bits 1 and 2) and progress is
            // saved.
            resetByMask(3);
            accessRecordStore(true);
            setInputLock(2);
            System.gc();
        } else if (frame == 52) {
            // Last stage: start timers, lay out the text and play the sound.
            phaseTimer = 29;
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
        byteBuffer = decodeRle(byteBuffer, chunkCount);

        // conversion table
        try {
            int size;
            // Up to 255 entries, entry n read from offset 5 + 2n.
            shortData = new short[size = header[4] & 255];
            int n = 0;
            int index2 = 5;

            while (n < size) {
                shortData[n] = readShort(header, index2);
                ++n;
                index2 += 2;
            }

            System.gc();
        } catch (Exception e) {
            System.out.println("conv tables");
            e.printStackTrace();
        }
        // The camera starts at the map's top-left.
        settings.x = 0;
        settings.y = 0;
    }
}
