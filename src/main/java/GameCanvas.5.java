/*
 * Drives several screens of a game on a 176x208 full-screen canvas: a score table, timed and
 * key-dismissed message screens, a staged transition that loads resources, and a four-cell puzzle.
 * All state lives in static fields. state holds the current screen code, and frameCounter counts
 * frames since that screen was entered, so frame 1 can do one-off setup. cameraX2 holds the state
 * to return to, and dirty2 requests repaints. Most screens compose into backBuffer through
 * bufferGraphics, blit it to screenGraphics, then draw animated overlays on top. The puzzle needs
 * initPuzzle, then drawStageStep to choose the sprite sheet and draw the board, before
 * updatePuzzle runs each frame.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static String version = "x.x.x";
    public static String gameCode = "MI3";

    public static int dragTicks;

    public static boolean musicOn;
    public static boolean soundOn;

    /**
     * Current screen code; every transition in this class works by assigning it, often with
     * frameCounter reset to 0.
     */
    public static int state;

    /**
     * State to return to once a message or transition ends; showMessage and finishTransition store
     * it, and the message handlers restore it.
     */
    public static int cameraX2;
    public static int cameraY3;

    /**
     * Frames since the current screen started; handlers increment it first, so the value 1 marks
     * their one-time setup frame.
     */
    public static int frameCounter = 0;

    public static int cursorPos;

    public static int counter;

    public static boolean dirty = false;

    public static Sprite textRenderer;

    public static Sprite dialog;
    public static Sprite infoPanel;

    public static Sprite2 bundle;

    public static Sprite2 player;

    public static int flashFrames;
    public static int mapWidth;
    public static int phase;
    public static int anim;
    public static int waitTicks;

    /**
     * Repaint request: -1 forces a full redraw, 0 means nothing pending, and updateTimedTransition
     * tests bits 1 and 2 separately.
     */
    public static int dirty2;

    public static int scrollX;
    public static int scrollY;

    public static boolean fullAudio;

    public static Graphics screenGraphics;

    public static int lastAnimation;

    /**
     * Stack of level codes indexed by stackDepth; a top value of 8 makes enterState and resetGame
     * skip all player handling.
     */
    public static int[] levelStack;

    public static int stackDepth;
    public static int focusIndex;
    public static int unlockedLevels;
    public static int difficulty;
    public static int bonusB;
    public static int attempt;
    public static int coins2;
    public static int labelOffset;

    /**
     * Slots 0 to 9 hold per-level values and slot 10 is rebuilt by drawScoreTable as the total;
     * bestRanks uses slot 10 the same way for the overall rank.
     */
    public static int[] bestScores;
    public static byte[] bestRanks;

    public static int bonusScore;
    public static int comboCount;
    public static int hitCount;

    public static boolean clearPending;

    public static int menuIndex;
    public static int menuTop;
    public static int menuCount;
    public static int menuTimer;

    /**
     * Text for the message screens; displayDuration and lastTimeB time the timed variant, and a
     * lastTimeB of -1 means its clock has not started.
     */
    private static String message;
    private static long displayDuration;
    private static long lastTimeB;

    public static Sprite backdrop;
    public static Sprite spriteSheet;
    public static Sprite buttonPanelC;
    public static Sprite[] menuSprites;

    /**
     * Per-cell puzzle state for the four cells. A cell counts as solved when (cellFlags + cellAge)
     * % 3 equals cellIndex, and cellVisited latches that once it has been scored.
     */
    public static int[] cellIndex;
    public static int[] cellFlags;
    public static int[] cellAge;
    public static boolean[] cellVisited;

    /**
     * Puzzle cursor cell; highScore and blinkCounter hold the lowest and highest unsolved cell
     * indexes, which limit how far it may move.
     */
    public static int cursor;
    public static int highScore;
    public static int blinkCounter;

    /**
     * Percentage of solved cells from the last check: 0, 25, 50, 75 or 100, with 100 clamped to 99
     * once it is shown.
     */
    public static int lockTimer;

    /**
     * Order in which drawPuzzleBoard paints the four cells; each entry is used as a cell index.
     */
    public static final int[] directionTable;

    public static boolean needsRefresh;
    public static boolean showPercent;
    public static boolean redrawPanel;

    public static int animTimer;
    public static int blinkTimer;

    /**
     * Written by drawPuzzleBoard with the selected row's band (bounds[1] as top, bounds[3] as
     * height); updatePuzzle reuses it for the highlight outline and the arrow position.
     */
    public static int[] bounds;

    /**
     * Indexed by levelIndex, then by cell; initPuzzle builds the cell targets from these values.
     */
    public static final int[][] answers;

    public static int spawnX;
    public static int spawnMode;
    public static int spawnY;
    public static int levelIndex;
    public static int exitTimer;
    public static int animFrame;
    public static int animG;

    public static int loopCounter;

    public static int[] boundsArray;

    /**
     * Off-screen image that screens draw into through bufferGraphics before blitting it to
     * screenGraphics at 0,0.
     */
    public static Image backBuffer;
    public static Graphics bufferGraphics;

    public static int backX;
    public static int backY;

    /**
     * Bit set of pressed keys read by every handler; each tests its own masks, such as 0x8000 for
     * leaving a screen.
     */
    public static int keyState;

    private static void drawScoreTable() {
        // Incremented before the check, so the table is built only on the first frame and later
        // frames just re-blit the buffer.
        frameCounter++;

        if ((keyState & 0x8000) != 0) {
            // Leaving clears the visible area of the buffer to black, so the next screen does not
            // start from a stale table image.
            popState();
            dirty2 = -1;

            bufferGraphics.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
            bufferGraphics.clipRect(0, 0, 176, 208);
            bufferGraphics.setColor(0x000000);
            bufferGraphics.fillRect(0, 0, 176, 208);
            return;
        }
        if (frameCounter == 1) {
            drawFramedScreen(0x3B, -1, 0x2A, 0x31);
            // The total is summed only over unlocked levels, so it must be zeroed before the loop
            // adds to it.
            bestScores[10] = 0;

            textRenderer.colorIndex = 0;

            textRenderer.drawText(GameCanvas.bufferGraphics, GameCanvas.getString(2, 0x1B), 0xB, 0x2F, 0x14);
            textRenderer.drawText(GameCanvas.bufferGraphics, GameCanvas.getString(2, 0x1C), 0x5F, 0x2F, 0x11);
            textRenderer.drawText(GameCanvas.bufferGraphics, GameCanvas.getString(2, 0x1D), 0xA6, 0x2F, 0x18);

            // Rows are 9 pixels apart starting at y 60, so the tenth row sits at y 141, above the
            // separator at y 153 and the total at y 158. Locked rows use colour 4 and a fixed
            // placeholder string instead of a score and rank.
            for (int i = 0; i < 10; i++) {
                if (i < unlockedLevels) {
                    bestScores[10] += bestScores[i];
                    textRenderer.colorIndex = 0;

                    textRenderer.drawText(GameCanvas.bufferGraphics, GameCanvas.getString(2, 3 + i), 0xB, 0x3C + i * 9, 0x14);
                    textRenderer.drawText(GameCanvas.bufferGraphics, "" + bestScores[i], 0x6A, 0x3C + i * 9, 0x18);
                    // The rank string id is 0x52 plus the stored rank, so rank 2 selects string
                    // 0x54.
                    textRenderer.drawText(GameCanvas.bufferGraphics, GameCanvas.getString(2, 0x52 + bestRanks[i]), 0xA6, 0x3C + i * 9, 0x18);
                } else {
                    textRenderer.colorIndex = 4;

                    textRenderer.drawText(GameCanvas.bufferGraphics, GameCanvas.getString(2, 3 + i), 0xB, 0x3C + i * 9, 0x14);
                    textRenderer.drawText(GameCanvas.bufferGraphics, GameCanvas.getString(2, 0x4D), 0x5F, 0x3C + i * 9, 0x11);
                }
            }

            // The overall rank is the lowest rank of all levels
            bestRanks[10] = 5;
            for (int i = 0; i < 10; i++) {
                if (bestRanks[i] < bestRanks[10]) {
                    bestRanks[10] = bestRanks[i];
                }
            }

            textRenderer.colorIndex = 0;

            textRenderer.drawText(GameCanvas.bufferGraphics, GameCanvas.getString(2, 0x51), 0xB, 0x9E, 0x14);
            textRenderer.drawText(GameCanvas.bufferGraphics, "" + bestScores[10], 0x6A, 0x9E, 0x18);
            textRenderer.drawText(GameCanvas.bufferGraphics, GameCanvas.getString(2, 0x52 + bestRanks[10]), 0xA6, 0x9E, 0x18);

            bufferGraphics.setColor(0x5B90D0);
            bufferGraphics.drawLine(0xA, 0x39, 0xA6, 0x39);
            bufferGraphics.drawLine(0xA, 0x99, 0xA6, 0x99);
        }
        // Runs every frame, including after setup, so the screen is repainted from the already
        // composed buffer.
        screenGraphics.drawImage(backBuffer, 0, 0, 0x14);
    }

    private static boolean finishTransition() {
        // Switches only when infoPanel is gone; the false result tells the caller that the switch
        // to state 0x25 has not happened yet.
        if (infoPanel == null) {
            cameraX2 = state;

            // Animations 0x37 and 0x38 survive the switch; every other value is cleared.
            if (lastAnimation != 0x38 && lastAnimation != 0x37) {
                lastAnimation = 0;
            }
            state = 0x25;
            return true;
        }
        return false;
    }

    private static void drawTextBar(int index) {

        textRenderer.colorIndex = 0;

        textRenderer.drawText(GameCanvas.bufferGraphics, GameCanvas.getString(2, index), 0xD, 0xB0, 0x9E, 0x24);

        bufferGraphics.setColor(0x5B90D0);
        // The underline's y follows Sprite.scrollOffset, so it moves with the text's scroll
        // position.
        bufferGraphics.drawLine(0xD, 0xB3 - Sprite.scrollOffset - 6, 0xA3, 0xB3 - Sprite.scrollOffset - 6);
    }

    // A negative duration selects state 21 instead of the timed state 20
    private static void showMessage(String text, long duration, int returnState) {
        message = text;
        displayDuration = duration;
        // -1 is the sentinel that makes updateTimedTransition start its clock and draw its
        // backdrop on its first call.
        lastTimeB = -1L;
        cameraX2 = returnState;
        frameCounter = 0;
        if (duration < 0L) {
            state = 21;
            // -1 forces drawMessageScreen to blit on its first pass, while the timed path sets bit
            // 1 so updateTimedTransition draws the load screen.
            dirty2 = -1;
            return;
        }
        state = 20;
        dirty2 = 1;
    }

    private static void updateTimedTransition() {
        // Bit 2 is a one-shot load-screen draw and is cleared here. Bit 1 below is not cleared, so
        // that draw repeats on every call while the bit stays set.
        if ((dirty2 & 2) != 0) {
            dirty2 &= ~2;
            drawLoadScreen(true, frameCounter);
        }

        if (lastTimeB < 0L) {
            screenGraphics.setColor(0xAA3333);
            for (int x = -208; x < 176; x += 2) {
                screenGraphics.drawLine(x, 0, x + 208, 208);
            }
        }

        if ((dirty2 & 1) != 0) {
            drawLoadScreen(true, frameCounter);
        }
        long currentTimeMillis = System.currentTimeMillis();
        // The clock starts on the first call, not in showMessage, so time spent before this screen
        // first runs is not counted.
        if (lastTimeB < 0L) {
            lastTimeB = currentTimeMillis;
        }

        // A key press ends the message after one second at the earliest
        if ((keyState != 0 && (currentTimeMillis - lastTimeB >= 1000L))
                || currentTimeMillis - lastTimeB >= displayDuration) {
            // Example: with a 3000 ms duration, a key at 500 ms is ignored, a key at 1200 ms
            // leaves, and without keys the screen leaves at 3000 ms.
            state = cameraX2;
            dirty2 = -1;
        }
    }

    private static void drawMessageScreen() {

        frameCounter++;
        if (frameCounter == 1) {

            bufferGraphics.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
            bufferGraphics.clipRect(0, 0, 176, 208);

            drawFramedScreen(0x3D, -1, 0x31, 0x2D);

            // The dialog's vertical offset is lowered only for this message and restored right
            // after, because dialog is shared with the transition and the puzzle percentage.
            dialog.offsets[1]--;
            dialog.colorIndex = 3;
            dialog.drawText(bufferGraphics, message, 0x58, 0x68, 0x9E, 0x3);

            dialog.offsets[1]++;

            drawPageArrows(bufferGraphics, 0x31, 0x2D);

            screenGraphics.drawImage(backBuffer, 0, 0, 0x14);
        }

        // Any pending repaint request, including the -1 set by showMessage, re-blits the buffer
        // once and is then cleared.
        if (dirty2 != 0) {

            screenGraphics.drawImage(backBuffer, 0, 0, 0x14);
            dirty2 = 0;
        }

        if ((keyState & 0x14020) != 0) {
            state = cameraX2;
            dirty2 = -1;
            // Resetting the counter lets the returned-to screen run its own frame-1 setup again.
            frameCounter = 0;
        }
    }

    public static void enterState(int newState) {
        if (levelStack[stackDepth] != 8) {
            // Player coordinates are fixed point with 8 fractional bits, so x = 0x1280 is saved as
            // pixel 18; bit 0 of flags is saved along with loopCounter.
            setPlayerPosition(player.x >> 8, player.y >> 8,
                    (player.flags & 1) != 0, loopCounter);
            clearObjectLists();
            System.gc();
        }
        state = newState;
        frameCounter = 0;
    }

    private static void drawTransition() {

        frameCounter++;
        // Drawing continues only while a full repaint is pending, during the first 12 frames, or
        // for the whole puzzle intro (state 0x1A).
        if (dirty2 == -1 || frameCounter < 0xD || state == 0x1A) {
            if (dirty2 == -1 && frameCounter < 4 && levelStack[stackDepth] != 8) {
                updateScroll();
                drawOverlay();
            }

            screenGraphics.setColor(0x000000);
            screenGraphics.setClip(0, 0, 176, 208);
            if (frameCounter < 4) {
                // Frames 1 to 3 close black bands from all edges: heights 34, 68 and 102 and
                // widths 28, 57 and 86. By frame 3 only a 4x4 hole remains at 86..90 by 102..106.
                int bandH = (166 - 2 * 32) * frameCounter / 3;
                int bandW = 86 * frameCounter / 3;
                screenGraphics.fillRect(0, 0, 176, bandH);
                screenGraphics.fillRect(0, 208 - bandH, 176, bandH);
                screenGraphics.fillRect(0, bandH, bandW, 208 - 2 * bandH);
                screenGraphics.fillRect(176 - bandW, bandH, bandW, 208 - 2 * bandH);
                dirty2 = 0;
                stopAllPlayers();
            } else if (frameCounter < 7) {
                screenGraphics.fillRect(0, 0, 176, 208);
                screenGraphics.setColor(0xFFFFFF);
                // Frames 4 to 6 show a 4x4 white dot whose x jitters between 86, 87 and 88.
                screenGraphics.fillRect(0x57 + frameCounter % 3, 0x66, 4, 4);
                dirty2 = 0;
            } else if (frameCounter < 11) {
                // Frames 7 to 10 spread three lines centred on x 88: the middle one grows 22, 44,
                // 66, 88 each side to full width, and the outer ones grow 11 to 44.
                int wide = (frameCounter - 6) * 88 / 4;
                int narrow = (frameCounter - 6) * (0xB1 / 4) / 4;
                screenGraphics.fillRect(0, 0, 176, 208);
                screenGraphics.setColor(0xFFFFFF);
                screenGraphics.drawLine(0x58 - narrow, 0x67, 0x58 + narrow, 0x67);
                screenGraphics.drawLine(0x58 - wide, 0x68, 0x58 + wide, 0x68);
                screenGraphics.drawLine(0x58 - narrow, 0x69, 0x58 + narrow, 0x69);
                dirty2 = 0;
            } else if (state == 0x1A) {
                // The puzzle intro repaints its text only on a forced repaint or on frames 11 and
                // 14. Before frame 14 the two joined strings are centred; from frame 14 the 0x60
                // title moves to the top.
                if (dirty2 == -1 || frameCounter == 0xB || frameCounter == 0xE) {
                    screenGraphics.fillRect(0, 0, 176, 208);
                    if (frameCounter > 0xD) {
                        dialog.colorIndex = 3;
                        dialog.drawText(screenGraphics, getString(2, 0x60), 0x58, 0x37, 0xA6, 0x3);
                    } else {
                        textRenderer.colorIndex = 3;
                        textRenderer.drawText(screenGraphics, getString(2, 0x5f) + "\n\n"
                                + getString(2, 0x5a), 0x58, 0x68, 176, 0x3);
                    }
                }

                // From frame 27 the step runs 1 to 5 and all four lines slide toward y 104. At
                // step 5, on frame 31, y1 = 42 + 62 = 104 and y4 = 166 - 62 = 104, so the dark
                // bands meet.
                int step = frameCounter - 0x1A;
                if (step < 0) {
                    step = 0;
                }
                int y1 = 0x2a + 62 * step / (4 + 1);
                int y2 = 0x2c + (0x36 + 2 * 3) * step / (4 + 1);
                int y3 = 0xA4 + (-(0x36 + 2 * 3)) * step / (4 + 1);
                int y4 = 0xA6 + (-62) * step / (4 + 1);
                if (step > 0) {
                    screenGraphics.fillRect(0, 0, 176, 208);
                }
                screenGraphics.setColor(0x1534);
                screenGraphics.fillRect(0, 0, 176, y1 + 1);
                screenGraphics.fillRect(0, y3 - 1, 176, 208 - y3 + 1);

                screenGraphics.setColor(0x2251AB);
                screenGraphics.drawLine(0, y1, 176, y1);
                screenGraphics.drawLine(0, y2, 176, y2);
                screenGraphics.drawLine(0, y3, 176, y3);
                screenGraphics.drawLine(0, y4, 176, y4);

                // A 64x80 window of the back buffer slides from (56,69) to (6,38). The buffer is
                // drawn offset by (spriteX-6, spriteY-38), so the window always shows the buffer
                // area at (6,38), which is the outer edge of the picture frame drawn by
                // drawSetupScreen.
                int spriteX = 0x38 + (-50) * step / (4 + 1);
                int spriteY = 0x45 + (-(0x10 * 2 - 1)) * step / (4 + 1);
                if (frameCounter > 0xD) {

                    screenGraphics.setClip(0, 0, 176, 208);
                    screenGraphics.clipRect(spriteX, spriteY, 16 * 4, 0x10 * 5);
                    screenGraphics.drawImage(backBuffer, spriteX - 8 + 2,
                            spriteY - 0x28 + 2, 0x14);

                }
                // Keeps forcing repaint during the intro, so the first condition stays true until
                // the state changes.
                dirty2 = -1;
            } else {
                screenGraphics.fillRect(0, 0, 176, 208);
                dialog.colorIndex = 3;
                dialog.drawText(screenGraphics,
                        getString(2, 0x5a + state - 0x1a), 0x58, 0x68, 176, 0x3);
                dirty2 = 0;
            }

        }

        // Frame-1 setup runs per state before the resource steps on frames 13 to 16; initPuzzle
        // must precede drawStageStep(3), which draws the board from the cell arrays.
        if (frameCounter == 1) {
            if (state == 0x1A) {
                initPuzzle();
            }

            if (state == 0x1c) {
                initWord();
            }

            if (state == 0x1b) {
                initLevel();
                // Returns before the frame-range checks; it does not matter here, because frame 1
                // falls in neither range.
                return;
            }
        }

        else if (frameCounter >= 0xD && frameCounter <= 0x10) {
            drawStageStep(frameCounter - 0xD);
        }

        else if (frameCounter == 0x1F) {
            textRenderer.mode = 1;
            // At frame 31 the transition hands over to the matching play state three codes lower,
            // so 0x1A becomes 0x17.
            state -= 3;
        }
    }

    /**
     * Only steps 0 and 3 do work; steps 1 and 2 spread the loading over frames with nothing to
     * draw.
     */
    private static void drawStageStep(int step) {
        switch (step) {
            case 0:

                bufferGraphics.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
                bufferGraphics.clipRect(0, 0, 176, 208);
                backdrop.drawFrame(bufferGraphics, 0, 0x58, 0x68, 0, 0, 0);

                loadSoundRest();

                queueSoundsForScene();
                queueMenuSounds();
                loadGameSounds();
                loadAllSounds();
                System.gc();

                if (state == 0x1A) {
                    drawSetupScreen();

                    loadHudSounds();
                    // The puzzle screen uses menuSprites[0] as spriteSheet, and drawPuzzleBoard on
                    // step 3 depends on this assignment.
                    spriteSheet = menuSprites[0];
                }

                if (state == 0x1c) {
                    spriteSheet = menuSprites[2];

                    prepareWordScreen();
                    loadEffectSounds();
                }

                if (state == 0x1b) {
                    spriteSheet = menuSprites[1];

                    loadTitleSounds();
                    drawTitle();
                }
                break;

            case 3:
                if (state == 0x1A) {
                    drawPuzzleBoard();
                }
                System.gc();
                break;
        }
    }

    /**
     * restart selects how the player is re-entered: false applies command 0xF1, true applies a
     * pending mapWidth command, and otherwise the player is reset to action 0.
     */
    private static void resetGame(boolean restart) {
        releaseResources();

        if (levelStack[stackDepth] != 8) {

            bonusB = 0;

            parseObjectList();

            resetLevelState(4);
            // The player's shape and parameter 0x17 are copied from entries 7 and 8 of
            // boundsArray.
            player.shape = boundsArray[7];
            player.params[0x17] = boundsArray[8];
            if (!restart) {
                applyCommand(0xF1, 0x32);
            } else if (mapWidth != 0) {
                applyCommand(mapWidth, 0x64);
            } else {
                player.params[16] = 1;
                player.setAction(0);
            }
        }

        // -1 marks the back position as unset, and clearPending asks for a clear before the next
        // draw.
        backY = -1;
        backX = -1;
        clearPending = true;

        // Level code 8 leaves through popState with state 6; any other level loads its sounds and
        // goes to state 0x10.
        if (levelStack[stackDepth] == 8) {
            state = 6;
            popState();
        } else {
            loadSoundsForScene();
            if (!fullAudio) {
                loadSoundTail();
            }
            state = 0x10;
        }
        // mapWidth is consumed here, so a later restart without a new value takes the default
        // reset path.
        mapWidth = 0;
        textRenderer.reset();
    }

    private static void drawHeaderFooter(int top, int bottom) {

        bufferGraphics.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
        bufferGraphics.clipRect(0, 0, 176, 208);

        bufferGraphics.setColor(0x000000);
        bufferGraphics.fillRect(0, 0, 176, 16);
        bufferGraphics.fillRect(0, 192, 176, 16);

        textRenderer.colorIndex = 3;

        // -1 skips a bar. Otherwise the bar is 20 pixels tall with rules at y 20 and 22, and its
        // string is centred at x 88; the footer bar starts at y 187.
        if (top != -1) {

            bufferGraphics.setColor(0x000000);
            bufferGraphics.fillRect(0, 0, 176, 20);

            bufferGraphics.setColor(0x3994CE);

            bufferGraphics.drawLine(0, 20, 176, 20);
            bufferGraphics.drawLine(0, 22, 176, 22);

            textRenderer.drawText(bufferGraphics, getString(2, top), 0x58, 0xA, 176, 0x3);
        }

        if (bottom != -1) {

            bufferGraphics.setColor(0x000000);
            bufferGraphics.fillRect(0, 0xBB, 176, 20);

            bufferGraphics.setColor(0x3994CE);

            bufferGraphics.drawLine(0, 0xBB, 176, 0xBB);
            bufferGraphics.drawLine(0, 0xB9, 176, 0xB9);

            textRenderer.drawText(bufferGraphics, getString(2, bottom), 0x58, 0xC5, 176, 0x3);
        }

        drawPageArrows(bufferGraphics, 0x2F, 0x31);

    }

    private static void blinkHeader() {
        blinkTimer--;

        // Called while blinkTimer is positive, so the remainder is never negative. Every four
        // frames out of eight the header is covered, making the text blink; starting at 40, the
        // first cover happens at 35.
        if ((blinkTimer % 8) < 4) {
            screenGraphics.setColor(0x000000);
            screenGraphics.fillRect(0, 0, 176, 20);

            screenGraphics.setColor(0x3994CE);

            screenGraphics.drawLine(0, 20, 176, 20);
            screenGraphics.drawLine(0, 22, 176, 22);
        }
    }

    private static void initPuzzle() {
        needsRefresh = true;
        showPercent = false;
        redrawPanel = true;
        lockTimer = 0;
        animTimer = -1;
        cursor = 0;
        highScore = 0;
        blinkCounter = 3;

        cellFlags = new int[4];
        cellAge = new int[4];
        cellIndex = new int[4];
        cellVisited = new boolean[4];

        // Shuffle each cell so that it never starts on its solution
        for (int i = 0; i < 4; i++) {
            cellVisited[i] = false;
            // The target index is the answer shifted by a random age. If the random flag would
            // already satisfy (flag + age) % 3 == index, it is bumped by one. Example: answer 2
            // and age 1 give index 0; a flag of 2 gives (2+1)%3 = 0, a match, so the flag becomes
            // 0 and the value (0+1)%3 = 1 is wrong.
            cellAge[i] = nextRandom() % 3;
            cellIndex[i] = (answers[levelIndex][i] + cellAge[i]) % 3;
            cellFlags[i] = nextRandom() % 3;
            if (((cellFlags[i] + cellAge[i]) % 3) == cellIndex[i]) {
                cellFlags[i]++;
            }
            cellFlags[i] %= 3;
        }

        // -1 marks that no ending animation is running, and animTimer -1 that no check is in
        // progress.
        animFrame = -1;
        blinkTimer = 40;
        // Time allowance in ticks: 3600/5 = 720 at difficulty 0 and 3600/6 = 600 at difficulty 1.
        anim = (60 * 60) / (5 + difficulty);
    }

    private static void drawRoundedFrame(Graphics graphics, int x, int y, int w, int h) {

        // Three nested outlines 0, 1 and 2 pixels outside the rectangle, so the outer edge spans
        // w+4 by h+4.
        graphics.setColor(0x3994CE);
        graphics.drawRoundRect(x - 0, y - 0, w + 0, h + 0, 4, 4);

        graphics.setColor(0x4AADE7);
        graphics.drawRoundRect(x - 1, y - 1, w + 2, h + 2, 4, 4);

        graphics.setColor(0x3994CE);
        graphics.drawRoundRect(x - 2, y - 2, w + 4, h + 4, 4, 4);

    }

    private static void drawSetupScreen() {

        drawHeaderFooter(0x64, 0x61);

        // The first frame encloses the 86x110 board area that drawPuzzleBoard fills. The third, at
        // (8,40) sized 60x76, has an outer edge of (6,38) by 64x80, which is the window the
        // transition reveals.
        drawRoundedFrame(bufferGraphics, 0x50, 0x28, 0x56, 0x6E);
        drawRoundedFrame(bufferGraphics, 0xF, 0x84, 0x25, 0x10);
        drawRoundedFrame(bufferGraphics, 0x8, 0x28, 0x3C, 0x4C);

        buttonPanelC.drawFrame(bufferGraphics, levelIndex, 0x8, 0x28, 0, 0, 0);

    }

    private static void drawPuzzleBoard() {

        bufferGraphics.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
        bufferGraphics.clipRect(0, 0, 176, 208);

        bufferGraphics.setColor(0x0C0C0C);
        // setClip replaces the earlier clip, so the board drawing below stays inside the board
        // rectangle.
        bufferGraphics.setClip(0x50, 0x28, 0x56, 0x6E);
        bufferGraphics.fillRect(0x50, 0x28, 0x56, 0x6E);

        // Highlight the row of the selected cell
        int frame = cursor * 3 + cellFlags[cursor];
        // Positions are passed with 8 fractional bits, 0x7B00 and 0x9100 being pixel (123,145).
        // Only entries 1 and 3 are converted back to pixels.
        spriteSheet.transformFrame(bounds, frame, 0x7B00, 0x9100, 0, 0, 0);
        bounds[1] >>= 8;
        bounds[3] >>= 8;

        bounds[1] -= 2;
        // The band is widened by 2 pixels at each end of the span. Example: top 60 and bounds[3]
        // 80 give top 58 and height 24, covering 58 to 82.
        bounds[3] -= bounds[1] - 2;

        bufferGraphics.setColor(0x2728);
        bufferGraphics.fillRect(0x50, bounds[1], 0x56, bounds[3]);

        spriteSheet.colorIndex = 0;
        spriteSheet.drawFrame(bufferGraphics, 0xC, 0x7b, 0x91, 0, 0, 0);

        for (int k = 0; k < 4; k++) {
            int cell;
            frame = (cell = directionTable[k]) * 3 + cellFlags[cell];

            // While the check animation runs, the selected cell loses its highlight colour.
            if (cell != cursor || animTimer > 0) {
                spriteSheet.colorIndex = 0;
                spriteSheet.drawFrame(bufferGraphics, frame, 0x7b, 0x91, 0, 0, 0);
            } else {
                spriteSheet.colorIndex = 1;
                spriteSheet.drawFrame(bufferGraphics, frame, 0x7b, 0x91, 0, 0, 0);
                spriteSheet.colorIndex = 0;
            }
        }

    }

    private static void updatePuzzle() {
        int matches = 0;

        // The countdown pauses once an ending animation has started.
        if (animFrame < 0) {
            anim--;
        }

        if (animFrame > 0) {
            animFrame--;
        }

        // Time is up
        if (anim < 0) {
            anim = 0;
            if (animFrame == -1) {
                animFrame = 19;
                animG = 1;
                stopAllPlayers();
                playSound(4);
            }
        }

        if (animTimer >= 0) {
            animTimer--;
        }

        // The check animation has finished: score the cells
        if (animTimer == 0) {
            showPercent = true;
            for (int i = 0; i < 4; i++) {
                if (((cellFlags[i] + cellAge[i]) % 3) == cellIndex[i]) {
                    cellVisited[i] = true;
                    matches += 3;
                }
            }

            // Narrows the cursor limits past solved cells at either end. With all cells solved,
            // highScore stops at 4 before indexing and blinkCounter at -1.
            while (highScore <= 3 && cellVisited[highScore]) {
                highScore++;
            }

            while (blinkCounter >= 0 && cellVisited[blinkCounter]) {
                blinkCounter--;
            }

            lockTimer = (matches * 100) / (4 * 3);

            int prevCursor = cursor;

            // Moves the cursor to the next unsolved cell, wrapping modulo 4, and stops after a
            // full lap if every cell is solved.
            while (cellVisited[cursor]) {
                cursor++;
                cursor %= 4;
                if (cursor == prevCursor) {
                    break;
                }
            }

            if (cursor != prevCursor) {
                drawPuzzleBoard();
            }
        }

        // The footer changes at tick 11, the first after a check starts, at tick 0, and once the
        // puzzle is fully solved (only 100 exceeds 80).
        if (animTimer == 11 || animTimer == 0 || lockTimer > 80) {
            redrawPanel = true;
        }

        if (redrawPanel) {
            redrawPanel = false;
            if (animTimer > 0) {
                drawHeaderFooter(0x64, 0x62);
            } else if (lockTimer > 80) {
                drawHeaderFooter(0x64, 0x63);
            } else {
                drawHeaderFooter(0x64, 0x61);
            }
        }

        screenGraphics.setClip(0, 0, 176, 208);
        screenGraphics.clipRect(0, 0, 176, 208);
        screenGraphics.drawImage(backBuffer, 0, 0, 0x14);

        if (blinkTimer > 0) {
            blinkHeader();
        }

        if (showPercent) {
            if (lockTimer > 80) {
                // Full completion is shown as 99, and the dialog colour switches to 1 for that
                // value.
                if (lockTimer >= 0x64) {
                    lockTimer = 0x63;
                }
                screenGraphics.setColor(0x00FF00);
            } else {
                screenGraphics.setColor(0xFF0000);
            }

            if (dialog != null) {
                dialog.colorIndex = (lockTimer == 0x63 ? 1 : 2);
                dialog.drawText(screenGraphics, "" + lockTimer + "%", 50, 0x91, 0x28);

            }
        }

        if (animTimer <= 0) {
            // The outline pulses by blending two colours with a weight of |4 - anim%8| out of 4,
            // so anim%8 of 0 gives weight 4 and anim%8 of 4 gives weight 0.
            screenGraphics.setColor(Sprite.blendColor(0x95C2DF, 0x196FA6,
                    absoluteValue(4 - (anim % 8)), 4));
            screenGraphics.drawRoundRect(0x4F, bounds[1] - 0, 0x57, bounds[3] + 0, 0xA, 0xA);
            screenGraphics.drawRoundRect(0x4E, bounds[1] - 1, 0x59, bounds[3] + 2, 0xA, 0xA);
        }

        if (animTimer > 0) {

            screenGraphics.setClip(0x50, 0x28, 0x56, 0x6E);
            // Ticks 12 to 7 sweep a bar up from y 150 toward y 58; ticks 6 to 1 sweep it down from
            // y 35 to y 127. The colour order is reversed between halves, so the same edge leads
            // in both directions.
            if (animTimer > 6) {
                int slide = (animTimer - 6) * 0x6E / 6;

                screenGraphics.setColor(0x95C2DF);
                screenGraphics.fillRect(0x50, 0x28 + slide, 0x56, 2);
                screenGraphics.setColor(0x4D9ED2);
                screenGraphics.fillRect(0x50, 0x2A + slide, 0x56, 2);
                screenGraphics.setColor(0x196FA6);
                screenGraphics.fillRect(0x50, 0x2C + slide, 0x56, 3);
            } else {
                int slide = animTimer * 0x6E / 6;

                screenGraphics.setColor(0x196FA6);
                screenGraphics.fillRect(0x50, 0x91 - slide, 0x56, 3);
                screenGraphics.setColor(0x4D9ED2);
                screenGraphics.fillRect(0x50, 0x93 - slide, 0x56, 2);
                screenGraphics.setColor(0x95C2DF);
                screenGraphics.fillRect(0x50, 0x95 - slide, 0x56, 2);
            }
        } else {

            screenGraphics.setClip(0, 0, 176, 208);
            screenGraphics.clipRect(0, 0, 176, 208);

            // After scoring, the cursor may sit on a solved cell, so it moves forward to the first
            // unsolved one.
            if (cellVisited[cursor]) {
                for (int k = 0; k < 4; k++) {
                    if (!cellVisited[(cursor + k) % 4]) {
                        cursor = (cursor + k) % 4;
                        break;
                    }
                }
            }

            if (!cellVisited[cursor]) {
                int midY = bounds[1] + (bounds[3] >> 1);

                // The left arrow appears only when the cell value can still decrease (above 0),
                // and the right arrow only when it can increase (below 2). Both bob by a few
                // pixels as anim changes.
                if ((cellFlags[cursor] + cellAge[cursor]) % 3 > 0) {
                    spriteSheet.drawFrame(screenGraphics, 0xd, 0x52
                            - (1 - ((anim >> 1) & 3)), midY, 0, 0, 0);
                }

                if (((cellFlags[cursor] + cellAge[cursor]) % 3) < 2) {
                    spriteSheet.drawFrame(screenGraphics, 0xd, 0xa4
                            + (2 - ((anim >> 1) & 3)), midY, 1, 0, 0);
                }
            }

            // The top and bottom arrows mark that the cursor can still move toward lower or higher
            // unsolved cells.
            if (cursor > highScore) {
                spriteSheet.drawFrame(screenGraphics, 0xe, 0x7b, 0x28
                        - absoluteValue(1 - ((anim >> 2) & 3)), 0, 0, 0);
            }

            if (cursor < blinkCounter) {
                spriteSheet.drawFrame(screenGraphics, 0xe, 0x7b, 0x96
                        + absoluteValue(1 - ((anim >> 2) & 3)), 2, 0, 0);
            }
        }

        // 720 equals the starting time at difficulty 0.
        drawClock(720, 8, true);

        screenGraphics.setColor(0xFF0000);

        // Only a full solve (100) exceeds 80; it starts the winning ending with 20 frames and
        // animG -1, guarded to start once.
        if (lockTimer > 0x50) {
            if (animFrame == -1) {
                animFrame = 20;
                animG = -1;
                stopAllPlayers();
                playSound(5);
            }
        }

        else {
            if (anim == 0 && animFrame == -1) {
                animFrame = 19;
                animG = 1;
                stopAllPlayers();
                playSound(4);
            }
        }

        // The check key starts the 12-tick check animation, but only while no ending is running.
        if ((keyState & 0x4020) != 0 && animFrame < 0) {
            playSound(0x13);
            animTimer = 12;
        } else if ((keyState & 0x8000) != 0) {
            resetLevel2();
            return;
        }

        else if (animTimer < 0 && animFrame < 0) {
            int prevCursor = cursor;
            int flagValue = cellFlags[cursor];

            // Moving up steps to lower cells. Stepping over a solved cell adds 3 modulo 4, which
            // is one step back: from cursor 3 with cell 2 solved, 2 becomes 5 % 4 = 1.
            if ((keyState & 0x404) != 0 && cursor > highScore) {
                cursor--;
                do {
                    if (cellVisited[cursor]) {
                        cursor += 3;
                        cursor %= 4;
                    } else {
                        break;
                    }
                } while (cursor != prevCursor);
            }

            else if ((keyState & 0x900) != 0 && cursor < blinkCounter) {
                cursor++;
                do {
                    if (cellVisited[cursor]) {
                        cursor++;
                        cursor %= 4;
                    } else {
                        break;
                    }
                } while (cursor != prevCursor);
            }

            else if (!cellVisited[cursor]) {
                // Values never wrap: adding 2 modulo 3 decrements only above 0, and the increment
                // applies only below 2.
                if ((keyState & 0x1010) != 0 && (((cellFlags[cursor] + cellAge[cursor]) % 3) > 0)) {
                    cellFlags[cursor] += 2;
                    cellFlags[cursor] %= 3;
                } else if ((keyState & 0x2040) != 0
                        && (((cellFlags[cursor] + cellAge[cursor]) % 3) < 2)) {
                    cellFlags[cursor]++;
                    cellFlags[cursor] %= 3;
                }
            }

            // The board is redrawn only when the selection or the cell value changed, which also
            // refreshes bounds for the highlight.
            if (cursor != prevCursor || cellFlags[cursor] != flagValue) {
                drawPuzzleBoard();
            }
        }

        if (drawTurnBanner()) {
            return;
        }

    }

}
