/*
 * Holds the game's shared state in static fields and runs its per-step logic for a MIDP
 * GameCanvas, working with Sprite2 objects that read and change these same fields. Each step
 * updates and ticks the sprite lists, with most sprites gated to every third step in slow motion,
 * then compacts away sprites flagged for removal. The camera follows the player or a board target,
 * or eases toward a target, and held keys lean the view. The tile map is painted into a 143x121
 * wrapping buffer, redrawing only tiles that scroll into view, and the background is blitted in
 * four wrapped quadrants. Key codes become bitmasks, and finishLevel scores a level, ranks it,
 * records bests and picks the next screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class SoundBank extends GameCanvas implements Runnable {
    public static int comboStep;
    public static int scrollOffset;
    public static int scrollLimit;
    public static boolean autoScroll;
    public static boolean scrolling;
    public static int screenState;
    public static int inputKey;
    public static int previousState;
    public static int frameTick = 0;
    public static int dropSpeed;
    public static int cursorPos;
    public static volatile boolean running = false;
    public static Sprite currentScene;
    public static Sprite backgroundSprite;
    public static Sprite2 camera;
    public static Sprite2 player;
    public static Sprite2 boardState;
    public static int frameCount = 0;
    public static int archiveCount;
    public static int archiveNext;
    public static int[] archiveOffsets;
    public static byte[][] archiveEntries;
    public static int animTick2;
    public static Graphics screenGraphics;
    public static int highestUnlocked;
    public static int iconVariant;
    public static int difficulty;
    public static int currentLevel;
    public static int characterType;
    public static int hitCount;
    public static int attemptCount;
    public static int bonusTimer;
    public static int goalCount;
    public static int bestScore;
    public static int bonus;
    public static int bonusA;
    public static int bonusB;
    public static int penaltyCount;
    /**
     * Best score per level index, written by finishLevel only when a new score beats the stored
     * one.
     */
    public static int[] bestScores = new int[11];
    /**
     * Rank from 0 to 4 stored beside bestScores for the same level.
     */
    public static byte[] bestRanks = new byte[11];
    public static int score;
    public static int endTick;
    public static int achievementFlags;
    /**
     * Character type for each level index 0..9, read by finishLevel once currentLevel has been
     * advanced.
     */
    public static final int[] levelCharacters = {3, 3, 1, 2, 2, 1, 0, 0, 0, 0};
    public static boolean newBest;
    public static int pauseTimer;
    public static int flashTimer;
    public static int dirtyFlags;
    public static int fadeTimer2;
    public static int chainCount;
    public static int bannerTimer;
    public static int idleTicks;
    public static int fadeTimer;
    public static Sprite2[] backgroundSprites;
    public static Sprite2[] activeSprites;
    public static int activeCount;
    public static Sprite2[] doorLayers;
    public static int doorTotal;
    public static Sprite2[] explosionList;
    public static int groundCount;
    public static Sprite2[] doors;
    public static int doorCount;
    public static boolean dirty;
    public static byte[] palette;
    public static int mapColumns;
    public static int mapHeight;
    public static short[] frameIndices;
    public static byte[] mapTiles;
    public static boolean flashOn;
    public static boolean fastForward;
    public static boolean blockInput;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int nudgeLeft;
    public static int nudgeRight;
    public static int levelPoints;
    public static int bonusPoints;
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
    /**
     * Pending redraw rectangle in tile units; scrollMapTo treats dirtyLeft == -1 as nothing
     * pending.
     */
    private static int dirtyLeft;
    private static int dirtyTop;
    private static int dirtyRight;
    private static int dirtyBottom;
    public static int cellX;
    public static int cameraX2;
    public static int cameraY2;
    public static int cellH;
    public static int cellCount;
    public static int flashStep;
    public static int keysHeld;
    public static int keyState;
    public static int heldMask;
    public static int keysReleased;
    public static int inputLock;
    public static byte[][] animData;
    public static short[][] animTimes;

    /**
     * The achievement bit is chosen from the old achievementFlags before any state changes, and
     * only levels 0, 1, 2, 3, 4, 6 and 9 have one; every other level leaves bit at 0, so nothing
     * unlocks.
     */
    private static void finishLevel() {
        int bit = 0;
        if (currentLevel == 0 && (achievementFlags & 4096) == 0) {
            bit = 4353;
        } else if (currentLevel == 1 && (achievementFlags & 512) == 0) {
            bit = 512;
        } else if (currentLevel == 2 && (achievementFlags & 1024) == 0) {
            bit = 1024;
        } else if (currentLevel == 3 && (achievementFlags & 2048) == 0) {
            bit = 2048;
        } else if (currentLevel == 4 && (achievementFlags & 2) == 0) {
            bit = 2;
        } else if (currentLevel == 6 && (achievementFlags & 4) == 0) {
            bit = 4;
        } else if (currentLevel == 9 && (achievementFlags & 8192) == 0) {
            bit = 8192;
        }
        int _A = 0, _B = 0, _C = 0;
        int m;

            // Both branches divide by attemptCount + bonusTimer, so that sum must be nonzero. m is
            // a doubled maximum score, used below as the rank threshold.
            if (characterType != 1) {
            	m = 1000 * (1 + currentLevel) + 10000 + 20000 + 300 * ((attemptCount + bonusTimer) / 2);
                m *= 2;
                // Example: level 0, hitCount 8, attemptCount + bonusTimer 10, bonus 2, no
                // penalties and goalCount 0 gives 1000 + 8000 + 600 + 20000 = 29600.
                score = 1000 * (1 + currentLevel) + 10000 * hitCount / (attemptCount + bonusTimer) + 300 * bonus - (2000 * penaltyCount);
                if (goalCount > 0)
                    score += 20000 * bestScore / goalCount;
                else
                    score += 20000;
            }
            else {
            	// This branch scores from the player's values[21] and values[22], but m takes
            	// bonusA and bonusB instead.
            	_A = player.values[21];
            	_B = player.values[22];
            	m = 1000 * (1 + currentLevel) + 20000 + 100 * bonusA + 1000 * bonusB;
                m *= 2;
            	score = 1000 * (1+currentLevel) + 20000 *hitCount / (attemptCount + bonusTimer) + 100*_A + 1000 * _B - (2000 * penaltyCount);
            }
        // Penalties can push the raw score below zero, so it is clamped before scaling.
        if (score < 0) score = 0;


        // Difficulty scales the score by (difficulty + 2) / 2, so difficulty 0 leaves it unchanged
        // and difficulty 2 doubles it.
        score = score*(difficulty+2)/2;

        int percent, rank;
        // Each test asks whether the score is below 25, 45, 75 or 90 percent of m. With the
        // example score of 29600 and m = 65000, the 25 test gives 118400 and the 45 test gives
        // 65777, both at least m, but the 75 test gives 39466 < m, so rank is 2.
        percent = (score * 100 / 25);
        if(percent<m)  {
            rank = 0;
        } else {
            percent = (score * 100 / 45);
            if (percent < m) {
                rank = 1;
            } else {
                percent = (score * 100 / 75);
                if (percent < m) {
                    rank = 2;
                } else {
                    percent = (score * 100 / 90);
                    if (percent < m) {
                        rank = 3;
                    } else {
                        rank = 4;
                    }
                }
            }
        }
        // The rank is also kept in endTick.
        endTick  = rank;

        // Only a strictly greater score replaces the stored best, so tying a best does not set
        // newBest.
        if (score > bestScores[currentLevel]) {
            bestScores[currentLevel] = score;
            bestRanks[currentLevel] = (byte) rank;
            newBest = true;
        } else {
            newBest = false;
        }
        // Finishing a level unlocks at least the level after next in this counting, capped at 10.
        if (highestUnlocked <= currentLevel + 1)
            highestUnlocked = currentLevel + 2;
        if (highestUnlocked > 10) {
            highestUnlocked = 10;
        }
        // achievementFlags copies Sprite2.unlockFlags before the new bit is OR-ed in, so it holds
        // the flags as they were before this level's unlock.
        achievementFlags = Sprite2.unlockFlags;
        // Level 9 wraps back to level 0, and iconVariant only ever rises, to 30 here or to 20
        // after level 0.
        if (currentLevel == 9) {
            currentLevel = 0;
            if (iconVariant < 30)
                iconVariant = 30;
        } else {
            currentLevel++;
            if (currentLevel == 1 && iconVariant < 20)
                iconVariant =  20;
        }
        characterType = levelCharacters[currentLevel];
        boolean unlocking = false;
        // The bit is unlocked only if it is nonzero and not already set in Sprite2.unlockFlags, so
        // replaying a level shows the normal screen.
        if ((Sprite2.unlockFlags & bit) == 0 && bit != 0) {
            unlocking = true;
            Sprite2.unlockFlags |= bit;
        }
        // Records are synced after the score, bests, level and flags are all updated, so the saved
        // state matches what was just computed.
        syncRecords(true);
        if (unlocking) {
            // The next screen is chosen by which bit group unlocked; for example, bit 2 lies in
            // the low three bits and leads to state 31, while 512 lies in 0xF00 and leads to state
            // 30.
            if ((bit & 0x7) != 0)
                screenState = 31;
            else if ((bit & 0xF00) != 0)
                screenState = 30;
            else
                screenState = 32;
        } else {
            screenState = 19;
        }
        // Resets the frame counter so the chosen screen starts from its first frame.
        frameTick = 0;
    }

    private static void respawnPlayer() {
        // Does nothing outside slow motion. Otherwise it ends slow motion and returns the player
        // to animation 0 in state 1.
        if (Sprite2.slowMotion) {
            Sprite2.endSlowMotion();
            player.reset();
            player.setAnim(0);
            player.state = 1;
        }
    }

    private static void spawnPlayer() {
        // Players in animation 43, 44, 45 or 47 go to state 4 with animation 29 instead of being
        // reset. Otherwise bit 0x20000 of flags picks animation 5 over 0.
        if (player.animId == 43 || player.animId == 45 || player.animId == 47 || player.animId == 44) {
            player.state = 4;
            player.setAnim(29);
            player.values[4] = 0;
        } else {
            player.reset();
            player.state = 1;
            if ((player.flags & 0x20000) == 0)
                player.setAnim(0);
            else
                player.setAnim(5);
        }
        // Clears bit 29 of the player flags and leaves all others.
        player.flags &= 0xDFFFFFFF;
        if (bannerTimer == 0 || bannerTimer == 3)
            bannerTimer = 1;
        // When a board target exists, it is dropped and the camera is snapped to where
        // updateCamera places it before the new targets are set.
        if (boardState != null) {
            boardState = null;
            updateCamera();
            camera.x = cameraX2;
            camera.y = cameraY2;
        }
        // Horizontal target keeps the current camera x, while the vertical position snaps at once.
        // Setting blockInput makes the next updateCamera calls ease toward these targets.
        cameraTargetX = -camera.x;
        cameraTargetY = player.y - 26624;
        camera.y = -cameraTargetY;
        blockInput = true;
    }

    private static void updateSprites() {
        // Sprite updates may set dirty to request that removed sprites be compacted out at the end
        // of this step.
        dirty = false;
        if (!Sprite2.slowMotion)
            animTick2++;
        if (flashOn) {
            stepScript();
        }
        boolean hasSame = false, hasNext = false;
        // Scans door layers for living members of the current combo group and of the next group.
        for (int i = 0; i < doorTotal; i++) {
            if (comboStep != 0 && doorLayers[i].group == comboStep) {
                if (doorLayers[i].health > 0) {
                    hasSame = true;
                }
            }
            if (comboStep != 0 && doorLayers[i].group == comboStep + 1) {
                if (doorLayers[i].health > 0) {
                    hasNext = true;
                }
            }
        }
        // When the current group is cleared, the combo moves to the next group if it still has a
        // living layer; otherwise the combo ends and scrolling stops.
        if (comboStep != 0 && !hasSame) {
            if (hasNext) {
                comboStep++;
            } else {
                comboStep = 0;
                scrolling = false;
            }
        }
        if (scrolling) {
            // Scroll offset grows by 1536 per step and drops back to 0 once it reaches
            // scrollLimit, so it cycles.
            if (scrollOffset <  scrollLimit) {
                scrollOffset += 1536;
            } else {
                scrollOffset = 0;
            }
        }
        Sprite2 s;
        // Types 7 and 28 update first in their own pass and are never held back by slow motion. A
        // sprite updates only if it lacks the removal bit 524288 and either has bit 1073741824 set
        // or is in view.
        for (int i = 0; i < activeCount; i++) {
            s = activeSprites[i];
            if (s.type == 7 || s.type == 28) {
                if ((s.flags & 524288) == 0 && ((s.flags & 1073741824) != 0 || s.isInView(1))) {
                    s.update();
                }
            }
        }
        // in slow motion most sprites only update every third step
        for (int i = 0; i < activeCount; i++) {
            s = activeSprites[i];
            if (s.type != 7 && s.type != 28) {
                // The listed types and states keep updating every step in slow motion, and type
                // 1042 does so only while the player is type 18954 with values[25] equal to 1.
                if ((s.flags & 524288) == 0 && (!Sprite2.slowMotion || s.type == 18954 ||s.type ==8 ||  s.type == 1047 || (s.type == 1042 && (player.type == 18954 && player.values[25]==1)) || s.type == 1050 || (s.type == 1046) || s.type == 1045  ||  s.type == 25 || (s.type == 19224 && s.state == 7) ||  (s.type == 19211 && (s.state==3 || s.state==2 || s.state==0)) || abs(flashStep) % 3 == 0)) {
                    // While flashOn is set and fastForward is not, sprites of type 18954 are
                    // skipped.
                    if (!flashOn || fastForward || s.type != 18954) {
                        if ((s.flags & 1073741824) != 0 || s.isInView(1)) {
                            s.update();
                        }
                    }
                }
            }
        }
        if (dirty) {
                // drop removed sprites and close the gaps
                int j = 0;
                // Two-index compaction keeps surviving sprites in their order and nulls the freed
                // slots. For example, with [A, B, C] where B is flagged, the result is [A, C] and
                // a count of 2.
                for (int i = 0; i < activeCount; i++) {
                    if ((activeSprites[i].flags & 524288) != 0) {
                        activeSprites[i] = null;
                    } else {
                        if (j != i) {
                            activeSprites[j] = activeSprites[i];
                            activeSprites[i] = null;
                        }
                        j++;
                    }
                }
                activeCount = j;
                j = 0;
                for (int i = 0; i < doorTotal; i++) {
                    if ((doorLayers[i].flags & 524288) != 0) {
                        doorLayers[i] = null;
                    } else {
                        if (j != i) {
                            doorLayers[j] = doorLayers[i];
                            doorLayers[i] = null;
                        }
                        j++;
                    }
                }
                doorTotal = j;
        }
    }

    private static void updateCamera() {
        // In eased mode each axis moves 1024 per call toward the target and snaps once within
        // 1024. From 0 toward 3000 this gives 1024, then 2048, then 3000.
        if (blockInput) {
            if (abs(cameraX2 + cameraTargetX) > 1024) {
                if (cameraX2 < -cameraTargetX) {
                    cameraX2 += 1024;
                } else {
                    cameraX2 -= 1024;
                }
            } else {
                cameraX2 = -cameraTargetX;
            }
            if (abs(cameraY2 + cameraTargetY) > 1024) {
                if (cameraY2 < -cameraTargetY) {
                    cameraY2 += 1024;
                } else {
                    cameraY2 -= 1024;
                }
            } else {
                cameraY2 = -cameraTargetY;
            }
            return;
        }
        if (flashOn) return;
        // For player type 20510 the camera scrolls down by dropSpeed and the player is shifted
        // back by the same amount, so the player stays put on screen. The drop is zero in
        // animation 16, in state 4 or on frame 1.
        if (player.type == 20510) {
            int d = dropSpeed;
            if (player.animId == 16 || player.state == 4 || frameCount == 1)
                d = 0;
            if (comboStep == 0 && !autoScroll) {
                camera.y += d;
                player.y -= d;
            }
            // During a combo or auto-scroll the vertical position eases to cameraTargetY in 1024
            // steps instead of dropping.
            if (comboStep != 0 || autoScroll) {
                if (abs(camera.y + cameraTargetY) > 1024) {
                    if (camera.y < -cameraTargetY) {
                        camera.y += 1024;
                    } else {
                        camera.y -= 1024;
                    }
                } else {
                    camera.y = -cameraTargetY;
                }
            }
            cameraY2 = camera.y;
            // Horizontal position in this mode always centres on the player's anchorX plus 24064.
            cameraX2 = -player.anchorX + 24064;
            return;
        } else if (!blockInput && boardState != null && fadeTimer < 0) {
            int w = 24192;
            int h = 20096;
            // With a board target and fadeTimer below zero, the view snaps so the target sits at
            // offset 24192, 20096. Both branches of the x test give the same value.
            if (abs(boardState.x - (-cameraX2 + w)) > 0) {
                if (boardState.x < -cameraX2 + w) {
                    cameraX2 = -(boardState.x - w);
                } else {
                    cameraX2 = -(boardState.x + w - w * 2);
                }
            }
            if (abs(boardState.y - (-cameraY2 + h)) > 0) {
                cameraY2 = -(boardState.y - h);
            }
            return;
        }
        {
            Sprite2 s = player;
            if (player.animId == 101) {
                // The horizontal offset depends on facing bit 0 of the flags, for example 16128
                // when clear and 32256 when set. The centred value 24064 is used when both
                // companions are present and not in state 13, or when the player is in state 6 or
                // 11.
                cameraX2 = -s.x + ((s.flags & 1) == 0 ? 4096 : 44288);
            } else if (Sprite2.companionA != null && Sprite2.companionA.state != 13 && Sprite2.companionB != null && Sprite2.companionB.state != 13) {
                cameraX2 = -s.x + 24064;
            } else if (s.state == 6 || s.state == 11) {
                cameraX2 = -s.x + 24064;
            } else {
                cameraX2 = -s.x + (((s.flags & 1) == 0) ? 16128 : 32256);
            }
            cameraY2 = -s.y + 26624;
            // Bit 0x20000 raises the view by 8192 while the player lives. Once health is 0 and
            // blockInput is off, the view centres horizontally.
            if (blockInput || player.health > 0) {
                if ((s.flags & 0x20000) != 0) {
                    cameraY2 -= 8192;
                }
            } else {
                cameraX2 = -s.x + 24064;
            }
        }
        // held direction keys lean the view gradually over six steps
        if ((keysHeld & 0x1010) != 0) {
            nudgeLeft++;
        } else {
            nudgeLeft = 0;
        }
        if ((keysHeld & 0x2040) != 0) {
            nudgeRight++;
        } else {
            nudgeRight = 0;
        }
        if ((keysHeld & 0x404) != 0) {
            levelPoints++;
        } else {
            levelPoints = 0;
        }
        if ((keysHeld & 0x900) != 0) {
            bonusPoints++;
        } else {
            bonusPoints = 0;
        }
        // After three held steps the lean is 12288 * 3 / 6 = 6144, and it is capped at 12288 from
        // step 6; the downward lean caps at 4096 instead.
        cameraX2 += nudgeLeft < 6 ? (12288 * nudgeLeft / 6) : 12288;
        cameraX2 -= nudgeRight < 6 ? (12288 * nudgeRight / 6) : 12288;
        cameraY2 += levelPoints < 6 ? (4096 * levelPoints / 6) : 4096;
        cameraY2 -= bonusPoints < 6 ? (12288 * bonusPoints / 6) : 12288;
    }

    private static final void tickSprites() {
        Sprite2 s, d;
        // Background slots are fixed at 48 and may be null, and only those in view are ticked.
        for (int i = 0; i < 48; i++) {
            d= backgroundSprites[i];
            if (d != null && d.isInView(1)) {
                d.tick();
            }
        }
        for (int i = 0; i < activeCount; i++) {
            s = activeSprites[i];
            // Off-screen sprites are skipped unless they have bit 1073741824 or flashOn is set.
            if ((s.flags & 1073741824) == 0 && !s.isInView(1) && !flashOn)
                continue;
            // In slow motion, type 19211 is skipped when active in state 0, or off the third step
            // unless in state 0, 2 or 3. Types 1042 and 1043 tick only when inactive on a third
            // step, and 19224 ticks each step only in state 0 or 7.
            if (Sprite2.slowMotion && s.type == 19211 && (s.isActive() && activeSprites[i].state==0 || abs(flashStep) % 3 !=0 && s.state != 3 && s.state != 2 && s.state != 0))
                continue;
            if (!(Sprite2.slowMotion && s.type == 1042) || !s.isActive() && abs(flashStep) % 3 == 0) {
                if (!(Sprite2.slowMotion && s.type == 1043) || !s.isActive() && abs(flashStep) % 3 == 0) {
                    if (!Sprite2.slowMotion || (s.type != 19224 || (s.state==0 || s.state == 7) || abs(flashStep) % 3 ==0)) {
                        s.tick();
                    }
                }
            }
        }
    }

    // -1 outside the map, 0 for tiles without a type
    public static final int getTileType(int tx, int ty) {
        short index;
        if (tx < 0 || tx >= mapColumns || ty < 0 || ty >= mapHeight) {
            return -1;
        }
        // The map byte is masked to 0..255 to index frameIndices, and a negative frame index means
        // the tile has no type.
        if ((index = frameIndices[mapTiles[tx + ty * mapColumns] & 0xFF]) < 0) return 0;
        return palette[index];
    }

    private static void scrollMapTo(int x, int y) {
        // Positions shift right by 4 to give tile coordinates. The view spans 13 columns by 11
        // rows of tiles.
        int prevX = cameraTileX >> 4;
        int prevY = cameraTileY >> 4;
        int newX = x >> 4;
        int newY = y >> 4;
        // A pending dirty rectangle is redrawn clipped to the new view when Sprite2.syncRegion
        // returns true; otherwise it is dropped.
        if (dirtyLeft != -1) {
            if (Sprite2.syncRegion(dirtyLeft, dirtyRight, dirtyTop, dirtyBottom, newX, newX + 13, newY, newY + 11)) {
                if (dirtyLeft < newX) dirtyLeft = newX;
                if (dirtyTop < newY) dirtyTop = newY;
                if (dirtyRight > newX + 13) dirtyRight = newX + 13;
                if (dirtyBottom > newY + 11) dirtyBottom = newY + 11;
                invalidateRegion(dirtyLeft, dirtyTop, dirtyRight, dirtyBottom);
            } else {
                dirtyLeft = -1;
            }
        }
        // lastTouchY stores the previous tile column and lastTouchX the previous row, so when the
        // tile position is unchanged only the fine position is stored.
        if (dirtyLeft == -1 && newX == lastTouchY && newY == lastTouchX) {
            cameraTileX = x;
            cameraTileY = y;
            return;
        }
        // The whole view is repainted on the first call, marked by both being -1, or when the move
        // spans a full view width or height.
        if (lastTouchY == -1 && lastTouchX == -1 || abs(newX - prevX) >= 13 || abs(newY - prevY) >= 11) {
            invalidateRegion(newX, newY, newX + 13, newY + 11);
        } else {
            // redraw only the tile columns and rows that scrolled into view
            int x1 = x >= cameraTileX ? prevX : newX;
            int y1 = y >= cameraTileY ? prevY : newY;
            // x1 and x2 are the smaller and larger of the old and new tile columns. For a move
            // right from column 5 to 6, left is 18 and right is 19, so only column 18, the new
            // right edge, is redrawn.
            int x2 = newX + prevX - x1;
            int y2 = newY + prevY - y1;
            int left = cameraTileX < x ? x1 + 13 : x1;
            int right = left - x1 + x2;
            // If the tile column did not change but the position did, one edge column is still
            // redrawn, for example column x1 + 12 when moving right.
            if (left == right) {
                if (x > cameraTileX) {
                    left--;
                } else if (x < cameraTileX) {
                    right++;
                }
            }
            int top = cameraTileY <= y ? y2 : y1;
            invalidateRegion(left, top, right, top + 11);
            int rowStart = cameraTileY < y ? y1 + 11 : y1;
            int rowEnd = cameraTileY < y ? y2 + 11 : y2;
            if (rowStart == rowEnd) {
                if (y > cameraTileY) {
                    rowStart--;
                } else if (y < cameraTileY) {
                    rowEnd++;
                }
            }
            // Rows that scroll in are redrawn across the columns not already covered. When y is
            // unchanged, rowStart equals rowEnd and invalidateRegion returns at once.
            invalidateRegion(x2, rowStart, x1 + 13, rowEnd);
        }
        lastTouchY = newX;
        lastTouchX = newY;
        cameraTileX = x;
        cameraTileY = y;
        if (groundCount > 0 || doorCount > 0) {
            // The buffer wraps, so the view origin lands at (newX * 11) % 143, (newY * 11) % 121.
            // The four calls cover the quadrants around that split point, each with its own
            // offset.
            x = newX * 11;
            y = newY * 11;
            x %= 143;
            y %= 121;
            drawSpritesInRegion(0, 0, x, y, x - 143, y - 121);
            drawSpritesInRegion(x, 0, 143 - x, y, x, y - 121);
            drawSpritesInRegion(0, y, x, 121 - y, x - 143, y);
            drawSpritesInRegion(x, y, 143 - x, 121 - y, x, y);
            return;
        }
    }

    private static void invalidateRegion(int x1, int y1, int x2, int y2) {
        // The region is clamped to the map's right and bottom edges only, and an empty span draws
        // nothing.
        if (x2 > mapColumns) x2 = mapColumns;
        if (y2 > mapHeight) y2 = mapHeight;
        if (x1 == x2 || y1 == y2) return;
        bufferGraphics.setClip(0, 0, 143, 121);
        cellX = 0;
        for (int x = x1; x < x2; x++) {
            for (int y = y1; y < y2; y++) {
                int idx = x + y * mapColumns;
                // Each tile is 11 pixels, and positions wrap modulo the 143 by 121 buffer. For
                // example, column 14 lands at x = 154 % 143 = 11.
                int x3 = x * 11;
                int y3 = y * 11;
                x3 %= 143;
                y3 %= 121;
                drawTile(bufferGraphics, idx, x3, y3);
            }
        }
        for (int i = 0; i < groundCount; i++) {
            explosionList[i].drawRegion(x1, y1, x2, y2);
        }
        for (int i = 0; i < doorCount; i++) {
            doors[i].drawRegion(x1, y1, x2, y2);
        }
    }

    private static void drawSpritesInRegion(int x, int y, int w, int h, int ox, int oy) {
        if (w <= 0 || h <= 0) return;
        bufferGraphics.setClip(x, y, w, h);
        int oldX = camera.x;
        int oldY = camera.y;
        // The camera is moved temporarily so sprites draw at buffer positions. The tile origin is
        // converted with << 12, and the pixel offset with * 16 / 11 and << 8, the inverse of the
        // 11-per-16 scale in drawBackground2. The old position is restored afterwards.
        camera.x = -(lastTouchY << 12) + ((((ox - 0) << 4) / 11) << 8);
        camera.y = -(lastTouchX << 12) + ((((oy - 0) << 4) / 11) << 8);
        for (int i = 0; i < groundCount; i++) {
            if (explosionList[i].isInView(8)) {
                explosionList[i].draw(bufferGraphics);
            }
        }
        for (int i = 0; i < doorCount; i++) {
            if (doors[i].isInView(8)) {
                doors[i].draw(bufferGraphics);
            }
        }
        camera.x = oldX;
        camera.y = oldY;
    }

    private static void drawBackground2() {
        int f = 11;
        int w = 143;
        int h = 121;
        // Camera units become buffer pixels by * 11 >> 4 >> 8. For example, camera.x = -4096 gives
        // t = -11, x = 11, rw1 = 132 and rw2 = 11.
        int t = (camera.x * f) >> 4;
        t = t >> 8;
        int x = -t;
        x %= w;
        int tmp = (camera.y + scrollOffset) * f;
        tmp = tmp >> 4;
        tmp = tmp >> 8;
        int y = -tmp;
        y %= h;
        int rw1 = w - x;
        int rw2 = w - rw1;
        int rh1 = h - y;
        int rh2 = h - rh1;
        // The four blits draw the buffer quadrants swapped, so the wrapped buffer reads as one
        // continuous view.
        drawImageClipped(0, 0, rw1, rh1, 0 - x, 0 - y);
        drawImageClipped(0 + rw1, 0, rw2, rh1, 0 + rw1, 0 - y);
        drawImageClipped(0, 0 + rh1, rw1, rh2, 0 - x, 0 + rh1);
        drawImageClipped(0 + rw1, 0 + rh1, rw2, rh2, 0 + rw1, 0 + rh1);
    }

    private static void drawImageClipped(int x, int y, int w, int h, int ox, int oy) {
        // Clamps the rectangle to clipX, clipY, clipW and clipH. For example, with clip 0..100, x
        // = 90 and w = 20, w becomes 10. Empty results draw nothing.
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
        if (w <= 0 || h <= 0) {
            return;
        }
        screenGraphics.setClip(x, y, w, h);
        screenGraphics.drawImage(background, ox, oy, Graphics.TOP | Graphics.LEFT);
    }

    public static void setView(int cellH, int cellCount) {
        SoundBank.cellH = cellH;
        SoundBank.cellCount = cellCount;
    }

    private static void lockInput(int mode) {
        // The lock level only rises or stays the same, and taking it clears every held-key mask.
        if (inputLock > mode) {
            return;
        }
        inputLock = mode;
        keysHeld = 0;
        keyState = 0;
        heldMask = 0;
    }

    public final void keyPressed(int key) {
        if (inputLock > 0) return;
        // Each press replaces heldMask rather than adding to it, so only the latest key is
        // recorded.
        heldMask = keyCodeToMask(key);
    }

    public final void keyRepeated(int key) {
        if (inputLock > 0) return;
        heldMask = keyCodeToMask(key);
    }

    public final void keyReleased(int key) {
        int mask = keyCodeToMask(key);
        // A key already present in keysHeld is cleared from heldMask. Otherwise the release is
        // kept in keysReleased, which this code only ever ORs into.
        if ((keysHeld & mask) != 0) {
            heldMask &= ~mask;
        } else {
            keysReleased |= mask;
        }
    }

    private static int keyCodeToMask(int key) {
        // Digits '0' to '9' map to bits 1 through 512, so digit n gives bit n, and '*' and '#' map
        // to 262144 and 524288. Unknown codes give 0.
        switch (key) {
            case -62:
                return 8192;
            case -61:
                return 4096;
            case -60:
                return 2048;
            case -59:
                return 1024;
            case -26:
                return 16384;
            case -8:
                return 131072;
            case -4:
                return 65536;
            case -1:
                return 32768;
            case 10:
                return 1048576;
            case 11:
                return 2097152;
            case 35:
                return 524288;
            case 42:
                return 262144;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                return 0;
        }
    }

    private static void loadStringTable(int id, byte[] data, byte[] offsets) {
        animData[id] = data;
        // The offsets array holds a little-endian count followed by that many little-endian end
        // offsets into data.
        short n = (short) readShort(offsets, 0);
        animTimes[id] = new short[n];
        for (int i = 0; i < n; i++) {
            animTimes[id][i] = readShort(offsets, -0 + (i + 1) * 2);
        }
    }

    private static void unloadStringTable(int id) {
        animTimes[id] = null;
        animData[id] = null;
    }

    /**
     * Breaks the text into lines of at most maxWidth characters by turning the last space in each
     * window into a newline, and an existing newline restarts the window. For example, "ab cd ef"
     * with width 4 becomes "ab\ncd\nef".
     */
    private static String wrapText(String text, int maxWidth, boolean trim) {
        int i, j, pivot;
        if (trim) {
            text = text.replace('\n', ' ');
        }
        for (i = 0; i < text.length(); i = pivot) {
            pivot = i;
            for (j = 0; j < maxWidth; j++) {
                if (i + j >= text.length()) {
                    pivot = text.length();
                    break;
                }
                char c = text.charAt(i + j);
                if (c == '\n') {
                    i += j;
                    pivot = i;
                    j = 0;
                }
                if (c == ' ') pivot = i + j;
            }
            if (pivot == text.length()) break;
            text = new StringBuffer().append(text.substring(0, pivot)).append('\n').toString().concat(text.substring(pivot + 1));
        }
        return text;
    }

    public static String getString(int id, int tranId) {
        int start = 0, len = 0;
        // Only ids 0 to 4 are accepted, and an out-of-range or unloaded table returns an empty
        // string.
        if (id < 0 || id >= 5 || animData[id] == null)
            return "";
        if (tranId < 0 || tranId >= animTimes[id].length)
            return "";
        if (tranId == 0) {
            start = 0;
        } else {
            // Offsets are masked with 0xFFFF because readShort returns them signed.
            start = ((int) animTimes[id][tranId - 1]) & 0xFFFF;
        }
        len = (((int) animTimes[id][tranId]) & 0xFFFF);
        // Each entry runs from the previous end offset up to one byte before its own end, so the
        // byte before each end is dropped. With ends 4 and 9, entry 1 starts at 4 with length 4.
        len = len - start - 1;
        if (len == 0) return "";
        return new String(animData[id], start, len);
    }

    private static int writeInt(byte[] in, int off, int v) {
        // Writes v least-significant byte first and returns the offset just past the four bytes.
        in[off++] = (byte) (v & 0xFF);
        in[off++] = (byte) ((v >>> 8) & 0xFF);
        in[off++] = (byte) ((v >>> 16) & 0xFF);
        in[off++] = (byte) ((v >>> 24) & 0xFF);
        return off;
    }

    public static short readShort(byte[] in, int off) {
        // Reads a little-endian 16-bit value, and a set high bit makes the result negative.
        return (short) ((in[off++] & 0xFF) | ((in[off] & 0xFF) << 8));
    }

    public static int readInt(byte[] in, int off) {
        // Reads a little-endian 32-bit value from four bytes starting at off.
        return (int) (
                (in[off++] & 0xFF) |
                        ((in[off++] & 0xFF) << 8) |
                        ((in[off++] & 0xFF) << 16) |
                        ((in[off] & 0xFF) << 24));
    }

}
