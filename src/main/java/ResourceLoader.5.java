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
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ResourceLoader
extends Canvas
implements Runnable {
    public static String version = "x.x.x";
    public static String deviceModel = "MI3";
    public static String[] texts;
    public static int gameState;
    public static int nextState;
    public static int subState;
    public static int frameCounter;
    public static boolean dirty = false;
    public static volatile boolean running = false;
    public static Sprite bodyFont;
    public static Sprite titleFont;
    public static GameObject player;
    public static GameObject currentObject;
    /**
     * Event id that endMinigame fires on a won exit in place of the default object action;
     * endMinigame clears it on every exit.
     */
    public static int pendingEvent;
    public static int tickCount = 0;
    /**
     * Minigame countdown in ticks; both updates stop decrementing it once endTimer is armed, and
     * its low bits also pace the arrow wobble, the outline pulse and the cursor frames.
     */
    public static int timeLeft = 0;
    public static int resultCode;
    public static Graphics screen;
    public static int[] locationTypes;
    public static int currentLocation;
    public static int difficulty;
    public static int gameMode;
    public static int levelNumber;
    public static int stageNumber;
    public static int lives;
    public static int score;
    public static int bestScore;
    public static int bonus;
    public static int itemCount;
    public static boolean needsRepaint;
    public static int menuSelection;
    public static int menuScroll;
    public static Sprite outroSprite;
    public static Sprite numberSprite;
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
    /**
     * Selected row (0..3) in the row puzzle; selected cell (0..15, row-major 4x4) in the pipe
     * puzzle.
     */
    public static int cursorIndex;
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
    public static Sprite cursorSprite;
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
    public static final int[][] layoutTable;
    public static int[] tileTypes;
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
    /**
     * Selects the lookupB row, the layoutTable row pair and the number sprite frame.
     */
    public static int phase;
    public static int highlightTimer;
    /**
     * Counts down once armed: 13 for a timeout or 33 for completion, and -1 while nothing has
     * ended.
     */
    public static int endTimer;
    public static int endResult;
    public static int[] savedValues;
    public static Image background;
    public static Graphics backBuffer;
    public static int selectionX;
    public static int selectionY;
    /**
     * Key bitmask tested against fixed masks for move, rotate, check and select.
     */
    public static int keyHeld;

    /**
     * Tears down the minigame and resumes play. Outside location type 8 it rebuilds scene 4 and
     * puts back the object's status and attribute 23, saved in savedValues[7] and [8]. It then
     * reports the outcome: a loss fires event 241, a win fires pendingEvent when one is set, and
     * otherwise it sets attribute 16 and action 0. Type 8 locations go straight back to the map as
     * gameState 6, and all others go to gameState 16.
     */
    private static void endMinigame(boolean won) {
        freeMinigameResources();
        if (locationTypes[currentLocation] != 8) {
            restoreScene();
            loadScene(4);
            currentObject.status = savedValues[7];
            currentObject.attributes[23] = savedValues[8];
            initLevel(false, false, gameMode == 1);
            if (!won) {
                triggerEvent(241, 50);
            } else if (pendingEvent != 0) {
                triggerEvent(pendingEvent, 100);
            } else {
                currentObject.attributes[16] = 1;
                currentObject.setAction(0);
            }
        }
        // Selection is cleared and a repaint is forced on both paths, before the branch that may
        // enter the map.
        selectionY = -1;
        selectionX = -1;
        needsRepaint = true;
        if (locationTypes[currentLocation] == 8) {
            gameState = 6;
            enterMap();
        } else {
            gameState = 16;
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
        bodyFont.frame = 3;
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
            bodyFont.drawLabel(backBuffer, getString(2, topId), 63, 1, 128, 17);
        }
        if (bottomId != -1) {
            backBuffer.setColor(4137);
            backBuffer.fillRect(11, 105, 106, 9);
            backBuffer.setColor(3773646);
            backBuffer.drawRect(11, 105, 106, 9);
            bodyFont.alignment = 1;
            bodyFont.drawLabel(backBuffer, getString(2, bottomId), 63, 107, 106, 17);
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
        numberSprite.draw(backBuffer, phase, 15, 23, 0, 0, 0);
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
        outroSprite.getFrameRect(lookupA, index, 23040, 24320, 0, 0, 0);
        lookupA[1] = lookupA[1] >> 8;
        lookupA[3] = lookupA[3] >> 8;
        // The top moves up 2 px, and index 3 is rebased on that new top minus 2; the result serves
        // as the band height here and for the outline in updateMinigame.
        lookupA[1] = lookupA[1] - 2;
        lookupA[3] = lookupA[3] - (lookupA[1] - 2);
        backBuffer.setColor(10024);
        backBuffer.fillRect(62, lookupA[1], 56, lookupA[3]);
        outroSprite.frame = 0;
        outroSprite.draw(backBuffer, 12, 90, 95, 0, 0, 0);
        for (int i = 0; i < 4; ++i) {
            int dir;
            int tile = (dir = directionOrder[i]) * 3 + animTimes[dir];
            // Only the selected row uses the highlighted frame 1, and only while no check sweep
            // runs; the frame goes back to 0 so later draws stay plain.
            if (dir != cursorIndex || animTimer > 0) {
                outroSprite.frame = 0;
                outroSprite.draw(backBuffer, tile, 90, 95, 0, 0, 0);
                continue;
            }
            outroSprite.frame = 1;
            outroSprite.draw(backBuffer, tile, 90, 95, 0, 0, 0);
            outroSprite.frame = 0;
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
            cursorSprite.frame = (tick = timeLeft % 3) > 0 ? tick + 2 : tick;
        } else {
            cursorSprite.frame = timeLeft % 6 / 2;
        }
        cursorSprite.draw(screen, 0, x, y, 0, 0, 0);
        // The penalty flashes between text 102 and the tile that caused it.
        if (penaltyTimer >= 0) {
            int targetX = 43 + penaltyCell % 4 * 16;
            int targetY = 35 + penaltyCell / 4 * 16;
            if (penaltyTimer % 4 < 2) {
                titleFont.frame = 2;
                titleFont.drawLabel(screen, getString(2, 102), 64, 58, 123, 3);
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
            screen.setClip(centerX - 8, centerY - 8, centerX + 8, centerY + 8);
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
}
