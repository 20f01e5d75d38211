/*
 * Runs the per-frame game logic behind a MIDP canvas. It updates and animates actors, steers the
 * camera, streams map tiles into a wrapping 192x192 back buffer and copies that buffer to the
 * screen. It also turns key codes into button bits and reads strings and integers from packed
 * little-endian byte tables. Almost all state sits in public static fields that these methods read
 * and write in turn. Positions are fixed point with 8 fractional bits, so `>> 8` yields pixels and
 * `<< 12` turns a 16-pixel tile index into the same units. The camera stores the negated view
 * origin.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Only the key callbacks are instance methods; every other member is static, so one shared set of
 * game state serves the whole canvas.
 */
public final class GameWorld extends Canvas implements Runnable {
    public static String gameCode = "MI3";
    public static int cameraMode;
    public static int cameraOffsetY;
    public static int width;
    public static boolean holdCamera;
    public static boolean chainActive;
    public static int banner;
    public static int pendingState;
    /**
     * Reset to 0 by advanceLevel when a chapter ends.
     */
    public static int frame = 0;
    public static int cameraPixelX;
    public static SpriteBank uiSprites;
    public static SpriteBank[] spriteBanks;
    public static Actor camera;
    public static Actor player;
    public static Actor cameraTarget;
    public static int phase = 0;
    public static int subPhase = 0;
    public static int[] levelParams;
    public static int animFrame;
    public static Graphics screenGraphics;
    public static int timeLeft;
    public static int entryCount;
    public static int levelTimeFloor;
    public static int difficulty;
    public static int chapterIndex;
    public static int difficulty2;
    public static int correctCount;
    public static int attemptCount;
    public static int deathCount;
    public static int bonusTimer;
    public static int coinsCollected;
    public static int comboBonus;
    public static int bonusShots;
    public static int bonusHits;
    public static int killCount;
    /**
     * Indexed by chapterIndex, which runs 0 to 9, so it needs at least ten entries; bestRanks is
     * indexed the same way.
     */
    public static int[] bestScores;
    public static byte[] bestRanks;
    public static int score;
    public static int hintCount;
    public static int animFrames2;
    /**
     * Read with the chapter index after it has advanced, which gives difficulty2 for the next
     * chapter.
     */
    public static int[] levelSchedule;
    public static boolean newRecord;
    public static int menuIndex;
    public static int menuCount;
    public static int menuTop;
    public static int menuOffset;
    public static int animStep;
    public static int animDelay;
    public static int bannerTimer;
    public static int bannerY;
    /**
     * animateActors walks exactly 48 slots, so the array must hold at least 48 entries; null slots
     * are skipped.
     */
    public static Actor[] backgroundActors;
    /**
     * The first activeActorTotal entries are non-null and packed at the front; updateActors
     * restores this after removals.
     */
    public static Actor[] activeActors;
    public static int activeActorTotal;
    public static Actor[] effects;
    public static int effectCount;
    public static Actor[] backLayers;
    public static int enemyActorCount;
    public static Actor[] exitActors;
    public static int exitActorCount;
    /**
     * Cleared at the start of updateActors; if it is set during the updates, actors and effects
     * carrying flag 524288 are compacted out before the method returns.
     */
    public static boolean needsCompact;
    public static byte[] levelData;
    public static int mapWidth;
    public static int mapHeight;
    /**
     * Maps a tile byte from mapTiles to an index into levelData; a negative id marks a tile with
     * no image.
     */
    public static short[] imageIds;
    /**
     * Row-major, mapWidth cells per row, indexed as x + y * mapWidth.
     */
    public static byte[] mapTiles;
    public static boolean cutscene;
    public static boolean cutsceneVisible;
    public static boolean cameraSnap;
    public static int camTargetX;
    public static int camTargetY;
    public static int holdUp;
    public static int holdDown;
    public static int holdLeft;
    public static int holdRight;
    public static Image backgroundImage;
    public static Graphics backBuffer;
    /**
     * cachedKeyA and cachedKeyB are the tile row and column the back buffer was last built for;
     * both being -1 forces a full repaint.
     */
    public static int cachedKeyA;
    public static int cachedKeyB;
    /**
     * scrollXLimit and scrollYLimit hold the previous pixel position passed to moveCursor, which
     * is used to tell the direction of travel.
     */
    public static int scrollYLimit;
    public static int scrollXLimit;
    /**
     * Screen rectangle that drawClippedImage intersects every blit with.
     */
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    /**
     * Together with dirtyY1, dirtyX2 and dirtyY2 this forms a pending tile rectangle (x1, y1, x2,
     * y2) that moveCursor repaints when it comes into view; -1 means none is pending.
     */
    private static int clipOwner;
    private static int dirtyY1;
    private static int dirtyX2;
    private static int dirtyY2;
    /**
     * Camera position wanted by updateCamera, in the same negated fixed-point form as camera.posX
     * and camera.posY.
     */
    public static int cameraPanX;
    public static int cameraPanY;
    public static int pointerX;
    public static int pointerY;
    public static int flashPhase;
    /**
     * Button bit masks as produced by keyToButton.
     */
    public static int keysHeld;
    public static int keyState;
    public static int keysDown;
    public static int keysReleased;
    /**
     * While this is positive, keyPressed and keyRepeated ignore input.
     */
    public static int delayTicks;
    /**
     * Five string tables; getString rejects any table index of 5 or more.
     */
    public static byte[][] stringBytes;
    public static short[][] stringOffsets;

    /**
     * Scores the finished chapter, ranks it and saves it as a best if it beats the old one. It
     * then unlocks and moves to the next chapter, awards the chapter badge bit and picks the
     * banner to show.
     */
    private static void advanceLevel() {
        // A badge is offered only if its bit is not yet set in animFrames2. For chapter 0 the
        // value 65793 sets bits 0, 8 and 16 at once, but only bit 16 is tested.
        int badgeBit = 0;
        if (chapterIndex == 0 && (animFrames2 & 65536) == 0) {
            badgeBit = 65793;
        } else if (chapterIndex == 1 && (animFrames2 & 512) == 0) {
            badgeBit = 512;
        } else if (chapterIndex == 2 && (animFrames2 & 1024) == 0) {
            badgeBit = 1024;
        } else if (chapterIndex == 3 && (animFrames2 & 2048) == 0) {
            badgeBit = 2048;
        } else if (chapterIndex == 4 && (animFrames2 & 2) == 0) {
            badgeBit = 2;
        } else if (chapterIndex == 6 && (animFrames2 & 4) == 0) {
            badgeBit = 4;
        } else if (chapterIndex == 9 && (animFrames2 & 131072) == 0) {
            badgeBit = 131072;
        }
        int spare1 = 0;
        int spare2 = 0;
        int spare3 = 0;
        int target;
        if (difficulty2 == 1) {
            int statA = player.params[21];
            int statB = player.params[22];
            // Worked example: with chapterIndex 2, correctCount 3, attemptCount + deathCount 4,
            // statA 5, statB 1 and no kills, the score is 3000 + 15000 + 500 + 1000 = 19500.
            score = ((1000 * (1 + chapterIndex)) + ((20000 * correctCount) / (attemptCount + deathCount))) + (100 * statA) + (1000 * statB) + (-2000 * killCount);
            target = ((1000 * (1 + chapterIndex)) + 20000 + (100 * bonusShots) + (1000 * bonusHits)) * 2;
        } else {
            // The target is twice the best reachable base, and it grows with the number of tries.
            target = ((1000 * (1 + chapterIndex)) + 10000 + 20000 + (300 * ((attemptCount + deathCount) / 2))) * 2;
            score = ((1000 * (1 + chapterIndex)) + ((10000 * correctCount) / (attemptCount + deathCount))) + (300 * comboBonus) + (-2000 * killCount);
            // The coin ratio is scaled to 20000 points; with no bonus time the full 20000 is
            // given.
            if (bonusTimer > 0) {
                score += (20000 * coinsCollected) / bonusTimer;
            } else {
                score += 20000;
            }
        }
        // Clamped before scaling so kill penalties can never produce a negative best score.
        if (score < 0) {
            score = 0;
        }
        // Difficulty 0 leaves the score as it is, 1 multiplies it by 1.5 and 2 doubles it. For
        // example, 19500 at difficulty 1 becomes 29250.
        score = (score * (difficulty + 2)) / 2;
        // Rank 0 below 25% of the target, 1 below 45%, 2 below 75%, 3 below 90%, otherwise 4. For
        // example, target 50000 with score 30000 fails the first two tests (120000, 66666) and
        // passes at 40000 < 50000, giving rank 2.
        if (((score * 100) / 25) < target) {
            hintCount = 0;
        } else if (((score * 100) / 45) < target) {
            hintCount = 1;
        } else if (((score * 100) / 75) < target) {
            hintCount = 2;
        } else if (((score * 100) / 90) < target) {
            hintCount = 3;
        } else {
            hintCount = 4;
        }
        // Only a strictly higher score replaces the record, so a tie keeps the old rank.
        if (score > bestScores[chapterIndex]) {
            bestScores[chapterIndex] = score;
            bestRanks[chapterIndex] = (byte) hintCount;
            newRecord = true;
        } else {
            newRecord = false;
        }
        // At least the chapter after this one becomes available, with the total capped at 10.
        if (entryCount <= chapterIndex + 1) {
            entryCount = chapterIndex + 2;
        }
        if (entryCount > 10) {
            entryCount = 10;
        }
        // This snapshot is taken before this call merges its own badge into Actor.scoreA.
        animFrames2 = Actor.scoreA;
        // Chapter 9 wraps to 0 and raises levelTimeFloor to at least 30; moving from chapter 0 to
        // 1 raises it to at least 20.
        if (chapterIndex == 9) {
            chapterIndex = 0;
            if (levelTimeFloor < 30) {
                levelTimeFloor = 30;
            }
        } else {
            chapterIndex++;
            if (chapterIndex == 1 && levelTimeFloor < 20) {
                levelTimeFloor = 20;
            }
        }
        difficulty2 = levelSchedule[chapterIndex];
        int changed = 0;
        // changed is 1 only when the badge bit was not already in Actor.scoreA.
        if ((Actor.scoreA & badgeBit) == 0 && badgeBit != 0) {
            changed = 1;
            Actor.scoreA |= badgeBit;
        }
        // Runs after the badge bit is merged and before the banner is chosen.
        persistState(true);
        if (changed != 0) {
            // The banner depends on which byte holds the badge: the low byte gives 31, the second
            // byte gives 30 and anything higher gives 32. Chapter 0's value has bit 0 set, so it
            // gives 31. No new badge gives 19.
            if ((badgeBit & 255) != 0) {
                banner = 31;
            } else if ((badgeBit & 65280) != 0) {
                banner = 30;
            } else {
                banner = 32;
            }
        } else {
            banner = 19;
        }
        frame = 0;
    }

    /**
     * Acts only while Actor.blocked2 is set: it clears the pause, drops the player to the ground
     * and restarts it in state 1 at frame 0.
     */
    private static void restartPlayer() {
        if (Actor.blocked2) {
            Actor.clearPause();
            player.snapToGround();
            player.setFrame(0);
            player.state = 1;
        }
    }

    /**
     * Puts the player back into play after an interruption and snaps the camera to it. Animations
     * 43, 44, 45 and 47 resume in state 4 at frame 29; any other animation is grounded in state 1.
     */
    private static void placePlayer() {
        if (player.animId == 43 || player.animId == 45 || player.animId == 47 || player.animId == 44) {
            player.state = 4;
            player.setFrame(29);
            player.params[4] = 0;
        } else {
            player.snapToGround();
            player.state = 1;
            // Flag 131072 selects frame 5 instead of frame 0, the same flag that raises the camera
            // by 32 px in updateCamera.
            if ((player.flags & 131072) == 0) {
                player.setFrame(0);
            } else {
                player.setFrame(5);
            }
        }
        player.flags &= ~536870912;
        if (animStep == 0 || animStep == 3) {
            animStep = 1;
        }
        // If the camera was following another actor, that actor is dropped and updateCamera runs
        // once so cameraPan reflects the player before it is copied into the camera.
        if (cameraTarget != null) {
            cameraTarget = null;
            updateCamera();
            camera.posX = cameraPanX;
            camera.posY = cameraPanY;
        }
        // The Y target puts the player 116 px (29696 >> 8) below the top. Y jumps at once, while X
        // keeps its current value as the target; updateCamera then eases cameraPan toward both
        // because cameraSnap is set.
        camTargetX = -camera.posX;
        camTargetY = player.posY - 29696;
        camera.posY = -camTargetY;
        cameraSnap = true;
    }

    private static void updateActors() {
        needsCompact = false;
        // animFrame counts only frames in which the game is not blocked.
        if (!Actor.blocked2) {
            animFrame++;
        }
        if (cutscene) {
            runScriptStep();
        }
        int cameraLinked = 0;
        int nextLinked = 0;
        // Looks for a living effect tagged with the current chain step (cooldown2 == cameraMode)
        // and one tagged with the next step.
        for (int i = 0; i < effectCount; i++) {
            if (cameraMode != 0 && effects[i].cooldown2 == cameraMode && effects[i].health > 0) {
                cameraLinked = 1;
            }
            if (cameraMode != 0 && effects[i].cooldown2 == cameraMode + 1 && effects[i].health > 0) {
                nextLinked = 1;
            }
        }
        // When no living effect remains in the current step, the chain moves to the next step if
        // one exists; otherwise it ends and chainActive is cleared.
        if (cameraMode != 0 && cameraLinked == 0) {
            if (nextLinked != 0) {
                cameraMode++;
            } else {
                cameraMode = 0;
                chainActive = false;
            }
        }
        // While a chain runs, cameraOffsetY grows by 6 px (1536) per frame until it reaches width,
        // then wraps to 0; drawBackground adds it to the vertical scroll.
        if (chainActive) {
            if (cameraOffsetY < width) {
                cameraOffsetY += 1536;
            } else {
                cameraOffsetY = 0;
            }
        }
        // Kinds 7 and 28 are updated in a first pass, so they move before every other actor in the
        // same frame. Removed actors (flag 524288) are skipped.
        for (int i = 0; i < activeActorTotal; i++) {
            Actor actor;
            if ((actor = activeActors[i]).kind == 7 || actor.kind == 28) {
                if ((actor.flags & 524288) == 0 && ((actor.flags & 1073741824) != 0 || actor.hasFlag(1))) {
                    actor.update();
                }
            }
        }
        for (int i = 0; i < activeActorTotal; i++) {
            Actor actor;
            if ((actor = activeActors[i]).kind != 7 && actor.kind != 28 && (actor.flags & 524288) == 0) {
                // While Actor.blocked2 is set, most actors update only on frames where
                // |flashPhase| is a multiple of 3. The listed kinds and states keep updating every
                // frame.
                if (!Actor.blocked2
                        || (absValue(flashPhase) % 3) == 0
                        || actor.kind == 18954
                        || actor.kind == 8
                        || actor.kind == 1047
                        || (actor.kind == 1042 && player.kind == 18954 && player.params[25] == 1)
                        || actor.kind == 1050
                        || actor.kind == 1046
                        || actor.kind == 1045
                        || actor.kind == 25
                        || (actor.kind == 19224 && actor.state == 7)
                        || (actor.kind == 19211 && (actor.state == 3 || actor.state == 2 || actor.state == 0))) {
                    // During a cutscene the kind 18954 actor is updated only while cutsceneVisible
                    // is set.
                    if (!cutscene || cutsceneVisible || actor.kind != 18954) {
                        if ((actor.flags & 1073741824) != 0 || actor.hasFlag(1)) {
                            actor.update();
                        }
                    }
                }
            }
        }
        // drop removed actors and effects, keeping the rest packed at the front
        if (needsCompact) {
            // The pass keeps order. For example, [A, B(removed), C] becomes [A, C, null] with
            // activeActorTotal 2.
            int kept = 0;
            for (int j = 0; j < activeActorTotal; j++) {
                if ((activeActors[j].flags & 524288) != 0) {
                    activeActors[j] = null;
                } else {
                    if (kept != j) {
                        activeActors[kept] = activeActors[j];
                        activeActors[j] = null;
                    }
                    kept++;
                }
            }
            activeActorTotal = kept;
            int keptEffects = 0;
            // Effects are compacted the same way, but only in frames where needsCompact was
            // raised.
            for (int k = 0; k < effectCount; k++) {
                if ((effects[k].flags & 524288) != 0) {
                    effects[k] = null;
                } else {
                    if (keptEffects != k) {
                        effects[keptEffects] = effects[k];
                        effects[k] = null;
                    }
                    keptEffects++;
                }
            }
            effectCount = keptEffects;
        }
    }

    /**
     * Computes cameraPanX and cameraPanY for this frame and changes nothing else, except for kind
     * 20510, where it moves camera.posY and player.posY directly.
     */
    private static void updateCamera() {
        // Snap mode eases each axis toward -camTarget by 4 px (1024) per frame and lands exactly
        // once within 1024. For example, going from 0 to 3000 passes through 1024 and 2048, then
        // reaches 3000.
        if (cameraSnap) {
            if (absValue(cameraPanX + camTargetX) > 1024) {
                if (cameraPanX < -camTargetX) {
                    cameraPanX += 1024;
                } else {
                    cameraPanX -= 1024;
                }
            } else {
                cameraPanX = -camTargetX;
            }
            if (absValue(cameraPanY + camTargetY) > 1024) {
                if (cameraPanY < -camTargetY) {
                    cameraPanY += 1024;
                    return;
                } else {
                    cameraPanY -= 1024;
                    return;
                }
            }
            cameraPanY = -camTargetY;
            return;
        }
        // Cutscenes leave the pan where the script put it.
        if (cutscene) {
            return;
        }
        // Kind 20510 scrolls vertically by cameraPixelX each frame, shifting camera and player
        // together so the player keeps its screen position. X is fixed 88 px (22528) from startX.
        if (player.kind == 20510) {
            if (player.animId != 16 && player.state != 4 && phase != 1 && cameraMode == 0 && !holdCamera) {
                camera.posY += cameraPixelX;
                player.posY -= cameraPixelX;
            }
            // While a chain or hold is active, the camera Y instead eases toward -camTargetY in 4
            // px steps.
            if (cameraMode != 0 || holdCamera) {
                if (absValue(camera.posY + camTargetY) > 1024) {
                    if (camera.posY < -camTargetY) {
                        camera.posY += 1024;
                    } else {
                        camera.posY -= 1024;
                    }
                } else {
                    camera.posY = -camTargetY;
                }
            }
            cameraPanY = camera.posY;
            cameraPanX = (-player.startX + (22528));
        } else if (!cameraSnap && cameraTarget != null && bannerTimer < 0) {
            if (absValue(cameraTarget.posX - (-cameraPanX + (22528))) > 0) {
                if (cameraTarget.posX < -cameraPanX + 22528) {
                    cameraPanX = -(cameraTarget.posX - 22528);
                } else {
                    cameraPanX = -(cameraTarget.posX + 22528 - 45056);
                }
            }
            if (absValue(cameraTarget.posY - (-cameraPanY + (22400))) > 0) {
                cameraPanY = -(cameraTarget.posY - 22400);
            }
        } else {
            // Default follow. The look-ahead depends on facing flag 1: for example, 14848 (58 px)
            // versus 29952 (117 px) from the left edge. Animation 101, both Actor.cameraTarget and
            // Actor.backUnit being active outside state 13, and player states 6 and 11 each use
            // their own offsets.
            Actor pref = player;
            if (player.animId == 101) {
                cameraPanX = -pref.posX + ((pref.flags & 1) == 0 ? 4096 : 40960);
            } else if (Actor.cameraTarget != null
                    && Actor.cameraTarget.state != 13
                    && Actor.backUnit != null
                    && Actor.backUnit.state != 13) {
                cameraPanX = -pref.posX + 22528;
            } else if (pref.state == 6 || pref.state == 11) {
                cameraPanX = -pref.posX + (22528);
            } else {
                cameraPanX = -pref.posX + ((pref.flags & 1) == 0 ? 14848 : 29952);
            }
            cameraPanY = (-pref.posY + (29696));
            // A dead player is centred horizontally; otherwise flag 131072 raises the view by 32
            // px (8192).
            if (!cameraSnap && player.health <= 0) {
                cameraPanX = -pref.posX + (22528);
            } else if ((pref.flags & 131072) != 0) {
                cameraPanY -= 8192;
            }
            // Each hold counter counts consecutive frames a pair of buttons is held (4112 is the
            // buttons from key -3 and '4'; 8256 from -4 and '6'; 1028 from -1 and '2'; 2304 from
            // -2 and '8'). A counter resets to 0 on release.
            if ((keysHeld & 4112) != 0) {
                holdUp++;
            } else {
                holdUp = 0;
            }
            if ((keysHeld & 8256) != 0) {
                holdDown++;
            } else {
                holdDown = 0;
            }
            if ((keysHeld & 1028) != 0) {
                holdLeft++;
            } else {
                holdLeft = 0;
            }
            if ((keysHeld & 2304) != 0) {
                holdRight++;
            } else {
                holdRight = 0;
            }
            // The look shift ramps up linearly over six frames. For example, holdUp 3 gives 12288
            // * 3 / 6 = 6144 (24 px) and 6 or more gives the full 12288 (48 px). The ramp for
            // holdLeft tops out at 4096.
            cameraPanX += holdUp < 6 ? ((12288) * holdUp / 6) : 12288;
            cameraPanX -= holdDown < 6 ? ((12288) * holdDown / 6) : 12288;
            cameraPanY += holdLeft < 6 ? ((4096) * holdLeft / 6) : 4096;
            cameraPanY -= holdRight < 6 ? ((12288) * holdRight / 6) : 12288;
        }
    }

    /**
     * Advances animation frames. The 48 background slots advance when they carry flag 1; active
     * actors advance when they are flagged as live or a cutscene is running.
     */
    private static void animateActors() {
        for (int i = 0; i < 48; i++) {
            Actor actor;
            if ((actor = backgroundActors[i]) != null && actor.hasFlag(1)) {
                actor.advanceFrame();
            }
        }
        for (int i = 0; i < activeActorTotal; i++) {
            Actor actor;
            // Java precedence groups this as (live) && (!blocked2 || all four kind rules). While
            // blocked, kinds 1042 and 1043 advance only every third flashPhase and stop at their
            // last frame. Kind 19211 also stops at its last frame in state 0. Kinds not named here
            // are unaffected.
            if ((((actor = activeActors[i]).flags & 1073741824) != 0 || actor.hasFlag(1) || cutscene)
                    && (!Actor.blocked2
                    || (actor.kind != 19211
                            || ((!actor.isAtLastFrame() || activeActors[i].state != 0) && ((absValue(flashPhase) % 3) == 0 || (actor.state == 3 || actor.state == 2 || actor.state == 0))))
                    && (actor.kind != 1042 || (!actor.isAtLastFrame() && (absValue(flashPhase) % 3) == 0))
                    && (actor.kind != 1043 || (!actor.isAtLastFrame() && (absValue(flashPhase) % 3) == 0))
                    && (actor.kind != 19224 || actor.state == 0 || actor.state == 7 || (absValue(flashPhase) % 3) == 0))) {
                actor.advanceFrame();
            }
        }
    }

    /**
     * Coordinates are in tiles. The result is -1 outside the map, 0 for a tile with no image, and
     * otherwise the signed byte levelData holds for the tile's image id.
     */
    public static int tileAt(int x, int y) {
        int tileImage;
        if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight) {
            return -1;
        }
        if ((tileImage = imageIds[mapTiles[x + y * mapWidth] & 255]) < 0) {
            return 0;
        }
        return levelData[tileImage];
    }

    // redraws the tiles that scrolled into the wrapping 192x192 back buffer
    private static void moveCursor(int newX, int newY) {
        // Positions are in pixels; shifting right by 4 gives 16-pixel cells, and the buffer holds
        // a 12x12 cell view.
        int cellX = newX >> 4;
        int cellY = newY >> 4;
        int oldCellX = scrollXLimit >> 4;
        int oldCellY = scrollYLimit >> 4;
        // A pending rectangle that still overlaps the view is clipped to it and repainted; one
        // that no longer overlaps is discarded.
        if (clipOwner != -1) {
            if (Actor.rectOverlap(clipOwner, dirtyX2, dirtyY1, dirtyY2, cellX, cellX + 12, cellY, cellY + 12)) {
                if (clipOwner < cellX) {
                    clipOwner = cellX;
                }
                if (dirtyY1 < cellY) {
                    dirtyY1 = cellY;
                }
                if (dirtyX2 > cellX + 12) {
                    dirtyX2 = cellX + 12;
                }
                if (dirtyY2 > cellY + 12) {
                    dirtyY2 = cellY + 12;
                }
                repaintRegion(clipOwner, dirtyY1, dirtyX2, dirtyY2);
            } else {
                clipOwner = -1;
            }
        }
        // Buffer work is done only if something is pending or the cell changed; a move inside the
        // same cell just records the pixel position.
        if (clipOwner != -1 || cellX != cachedKeyB || cellY != cachedKeyA) {
            // Nothing cached, or a jump of 12 or more cells, leaves nothing reusable in the
            // buffer, so the whole view is redrawn.
            if (cachedKeyB == -1 && cachedKeyA == -1 || absValue(cellX - oldCellX) >= 12 || absValue(cellY - oldCellY) >= 12) {
                repaintRegion(cellX, cellY, cellX + 12, cellY + 12);
            } else {
                // Incremental case: first a vertical strip of newly exposed columns across the
                // full new height, then a horizontal strip of newly exposed rows. For example,
                // moving right from cell 10 to 11 gives firstX1 22 and firstX2 23, which is column
                // 22, the new right edge of columns 11 to 22.
                int keepX = newX >= scrollXLimit ? oldCellX : cellX;
                int keepY = newY >= scrollYLimit ? oldCellY : cellY;
                int otherX = cellX + oldCellX - keepX;
                int otherY = cellY + oldCellY - keepY;
                int firstX1;
                int firstX2 = (firstX1 = scrollXLimit < newX ? keepX + 12 : keepX) - keepX + otherX;
                // If the column did not change, the strip is widened by one column on the side of
                // travel so the edge column is still redrawn.
                if (firstX1 == firstX2) {
                    if (newX > scrollXLimit) {
                        firstX1--;
                    } else if (newX < scrollXLimit) {
                        firstX2++;
                    }
                }
                int firstY1;
                // For either vertical direction this starts at the new top cell, so the first
                // strip covers all twelve visible rows.
                int firstY2 = firstY1 = scrollYLimit <= newY ? otherY : keepY;
                repaintRegion(firstX1, firstY1, firstX2, firstY2 + 12);
                int secondX = otherX;
                int secondXEnd = keepX + 12;
                // Moving down exposes rows from keepY + 12 to cellY + 12; moving up exposes rows
                // from cellY to oldCellY.
                int secondY1 = scrollYLimit < newY ? keepY + 12 : keepY;
                int secondY2 = scrollYLimit < newY ? otherY + 12 : otherY;
                if (secondY1 == secondY2) {
                    if (newY > scrollYLimit) {
                        secondY1--;
                    } else if (newY < scrollYLimit) {
                        secondY2++;
                    }
                }
                repaintRegion(secondX, secondY1, secondXEnd, secondY2);
            }
            cachedKeyB = cellX;
            cachedKeyA = cellY;
            scrollXLimit = newX;
            scrollYLimit = newY;
            // px and py are where the view's top-left cell lands in the wrapping buffer; for
            // example, cell 13 gives 208 % 192 = 16. The overlay actors are then redrawn in the
            // four wrapped quadrants.
            if (enemyActorCount > 0 || exitActorCount > 0) {
                int px = cellX * 16 % 192;
                int py = cellY * 16 % 192;
                drawSpritesAt(0, 0, px, py, px - 192, py - 192);
                drawSpritesAt(px, 0, 192 - px, py, px, py - 192);
                drawSpritesAt(0, py, px, 192 - py, px - 192, py);
                drawSpritesAt(px, py, 192 - px, 192 - py, px, py);
            }
        } else {
            scrollXLimit = newX;
            scrollYLimit = newY;
        }
    }

    /**
     * Bounds are tile indices, end-exclusive; only the ends are clamped to the map. Each cell is
     * drawn at its wrapped buffer position, then the back-layer and exit actors are told which
     * cells were repainted.
     */
    private static void repaintRegion(int x1, int y1, int x2, int y2) {
        if (x2 > mapWidth) {
            x2 = mapWidth;
        }
        if (y2 > mapHeight) {
            y2 = mapHeight;
        }
        if (x1 != x2 && y1 != y2) {
            // The clip is reset to the whole buffer because drawSpritesAt leaves it narrowed to a
            // quadrant.
            backBuffer.setClip(0, 0, 192, 192);
            for (int x = x1; x < x2; x++) {
                for (int y = y1; y < y2; y++) {
                    int index = x + y * mapWidth;
                    int px = x * 16 % 192;
                    int py = y * 16 % 192;
                    drawSprite(backBuffer, index, px, py);
                }
            }
            for (int i = 0; i < enemyActorCount; i++) {
                backLayers[i].markCollision(x1, y1, x2, y2);
            }
            for (int i = 0; i < exitActorCount; i++) {
                exitActors[i].markCollision(x1, y1, x2, y2);
            }
        }
    }

    /**
     * Renders overlay actors into one quadrant of the back buffer. It moves the shared camera so
     * the actors land at their wrapped buffer positions, then restores the camera, which other
     * drawing code still needs.
     */
    private static void drawSpritesAt(int x, int y, int w, int h, int offsetX, int offsetY) {
        if (w <= 0 || h <= 0) {
            return;
        }
        backBuffer.setClip(x, y, w, h);
        int savedX = camera.posX;
        int savedY = camera.posY;
        // cell << 12 converts a 16-pixel cell into fixed point, and offset << 8 converts buffer
        // pixels; Y is also shifted up 16 px.
        camera.posX = -(cachedKeyB << 12) + ((offsetX - 0) << 8);
        camera.posY = -(cachedKeyA << 12) + ((offsetY - 16) << 8);
        for (int i = 0; i < enemyActorCount; i++) {
            if (backLayers[i].hasFlag(8)) {
                backLayers[i].render2(backBuffer);
            }
        }
        for (int i = 0; i < exitActorCount; i++) {
            if (exitActors[i].hasFlag(8)) {
                exitActors[i].render2(backBuffer);
            }
        }
        camera.posX = savedX;
        camera.posY = savedY;
    }

    // draws the wrapping back buffer to the screen as four quadrants
    private static void drawBackground() {
        // This is the buffer position of the view's top-left pixel. For example, camera.posX =
        // -(200 << 8) gives 8, so buffer columns 8 to 191 fill screen x 0 to 183 and columns 0 to
        // 7 fill x 184 to 191. The image is drawn starting 16 px down the screen.
        int scrollX = -(camera.posX >> 8) % 192;
        int scrollY = -((camera.posY + cameraOffsetY) >> 8) % 192;
        int tileW1 = 192 - scrollX;
        int tileW2 = 192 - tileW1;
        int tileH1 = 192 - scrollY;
        int tileH2 = 192 - tileH1;
        drawClippedImage(0, 16, tileW1, tileH1, 0 - scrollX, 16 - scrollY);
        drawClippedImage(0 + tileW1, 16, tileW2, tileH1, 0 + tileW1, 16 - scrollY);
        drawClippedImage(0, 16 + tileH1, tileW1, tileH2, 0 - scrollX, 16 + tileH1);
        drawClippedImage(0 + tileW1, 16 + tileH1, tileW2, tileH2, 0 + tileW1, 16 + tileH1);
    }

    /**
     * Intersects the target rectangle with the clip rectangle, then draws the whole image offset
     * to srcX and srcY so that only the clipped part shows. Anchor 20 is Graphics.TOP |
     * Graphics.LEFT.
     */
    private static void drawClippedImage(int x, int y, int w, int h, int srcX, int srcY) {
        if (x < clipX) {
            w = w - clipX + x;
            x = clipX;
        }
        if (y < clipY) {
            h = h - clipY + y;
            y = clipY;
        }
        if (x + w > clipX + clipW) {
            w = clipX + clipW - x;
        }
        if (y + h > clipY + clipH) {
            h = clipY + clipH - y;
        }
        if (w > 0 && h > 0) {
            screenGraphics.setClip(x, y, w, h);
            screenGraphics.drawImage(backgroundImage, srcX, srcY, 20);
        }
    }

    public static void setPointerPos(int newX, int newY) {
        pointerX = newX;
        pointerY = newY;
    }

    /**
     * Clears the current button state and blocks new presses for the given number of ticks;
     * releases still get through, and keysReleased is kept.
     */
    private static void setInputLock(int ticks) {
        delayTicks = ticks;
        keysHeld = 0;
        keyState = 0;
        keysDown = 0;
    }

    public final void keyPressed(int keyCode) {
        if (delayTicks > 0) {
            return;
        }
        // The latest press replaces keysDown rather than adding to it, so only one pressed button
        // is recorded at a time.
        keysDown = keyToButton(keyCode);
    }

    public final void keyRepeated(int keyCode) {
        if (delayTicks > 0) {
            return;
        }
        keysDown = keyToButton(keyCode);
    }

    public final void keyReleased(int keyCode) {
        int button = keyToButton(keyCode);
        // A release clears its bit from keysDown if the button is in keysHeld; otherwise it is
        // added to keysReleased so the release is kept.
        if ((keysHeld & button) != 0) {
            keysDown &= ~button;
        } else {
            keysReleased |= button;
        }
    }

    /**
     * Each key maps to a single bit: the digits '0' to '9' give bits 0 to 9, and the negative
     * device key codes, '#', '*' and -666 give higher bits. Any other code gives 0, which sets
     * nothing.
     */
    private static int keyToButton(int keyCode) {
        switch (keyCode) {
            case 48: // '0'
                return 1;

            case 49: // '1'
                return 2;

            case 50: // '2'
                return 4;

            case 51: // '3'
                return 8;

            case 52: // '4'
                return 16;

            case 53: // '5'
                return 32;

            case 54: // '6'
                return 64;

            case 55: // '7'
                return 128;

            case 56: // '8'
                return 256;

            case 57: // '9'
                return 512;

            case -1:
                return 1024;

            case -2:
                return 2048;

            case -3:
                return 4096;

            case -4:
                return 8192;

            case -5:
                return 16384;

            case -6:
                return 65536;

            case -7:
                return 32768;

            case -11:
                return 2097152;

            case -10:
                return 0x100000;

            case 35: // '#'
                return 0x80000;

            case 42: // '*'
                return 0x40000;

            case -666:
                return 0x20000;
        }
        return 0;
    }

    // the table holds a count followed by the end offset of each string
    private static void loadTable(int index, byte[] chars, byte[] table) {
        // The chars array is stored as given. Each offset is a little-endian short after the
        // two-byte count: for example, entry i is read at byte 2 * (i + 1).
        stringBytes[index] = chars;
        short count = readShort(table, 0);
        stringOffsets[index] = new short[count];
        for (int i = 0; i < count; i++) {
            stringOffsets[index][i] = readShort(table, (i + 1) << 1);
        }
    }

    private static void unloadTable(int index) {
        // Both references are dropped before System.gc() is requested so the arrays can be
        // reclaimed.
        stringOffsets[index] = null;
        stringBytes[index] = null;
        System.gc();
    }

    public static String getString(int table, int index) {
        if (table < 0 || table >= 5 || stringBytes[table] == null) {
            return "";
        }
        if (index < 0 || index >= stringOffsets[table].length) {
            return "";
        }
        // String i runs from the previous end offset (0 for the first string) to its own end minus
        // one terminator byte. For example, ends [6, 10] give string 0 as bytes 0 to 4 and string
        // 1 as bytes 6 to 8.
        int start = index == 0 ? 0 : (stringOffsets[table][index - 1] & 65535);
        int len;
        // Masking with 65535 lets offsets reach 65535 even though they are stored as signed
        // shorts. A string with no bytes before its terminator returns "".
        if ((len = (stringOffsets[table][index] & 65535) - start - 1) == 0) {
            return "";
        }
        // Bytes are decoded with the platform's default character encoding.
        return new String(stringBytes[table], start, len);
    }

    /**
     * Writes the value little-endian and returns the position just after the fourth byte, so calls
     * can be chained.
     */
    private static int writeInt(byte[] buf, int pos, int value) {
        buf[pos++] = (byte)(value & 0xFF);
        buf[pos++] = (byte)(value >>> 8 & 0xFF);
        buf[pos++] = (byte)(value >>> 16 & 0xFF);
        buf[pos++] = (byte)(value >>> 24 & 0xFF);
        return pos;
    }

    public static short readShort(byte[] buf, int pos) {
        // Little-endian; the high byte arrives second, and the short cast makes the result signed.
        return (short)((buf[pos++] & 0xFF) | (buf[pos] & 0xFF) << 8);
    }

    /**
     * Little-endian, low byte first, matching writeInt.
     */
    public static int readInt(byte[] buf, int pos) {
        return buf[pos++] & 0xFF | (buf[pos++] & 0xFF) << 8 | (buf[pos++] & 0xFF) << 16 | (buf[pos] & 0xFF) << 24;
    }
}
