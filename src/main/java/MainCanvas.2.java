/*
 * Drives a fixed 130x130 screen as a state machine: screenState picks the screen, and every
 * routine counts frameTick from zero after each switch. On frame 1 a routine draws its static
 * picture through bufferGraphics, and on later frames it copies background to screenGraphics.
 * drawTransition runs a fixed timeline for screens 26 to 28: an init call on frame 1,
 * loadStage(0..3) on frames 13 to 16, then screenState minus 3 on frame 31. showMessage,
 * redirectIfNoLevel and finishRound pass control by setting screenState and previousState.
 * transitionFlags and frameTick are shared by all the routines, so any routine that changes screen
 * must reset them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All state is static, so only one canvas at a time can use these fields.
 */
public final class MainCanvas extends GameCanvas implements Runnable {
    public static String appVersion = "x.x.x";
    public static int scrollOffset;
    public static int scrollLimit;
    public static boolean autoScroll;
    /**
     * Selects the active screen; values set here include 19, 20, 21, 26 to 28, 30 to 32 and 37.
     */
    public static int screenState;
    /**
     * Return target used by the message screens and the missing-caption redirect.
     */
    public static int previousState;
    /**
     * Frames since the current screen began; every switch sets it to 0, so the next increment
     * gives 1 and triggers one-time drawing.
     */
    public static int frameTick = 0;
    public static int loadIndex;
    // ===== ASSETS =====
    public static Sprite smallFont;
    public static Sprite buttonFont;
    public static Sprite captionFont;
    public static Actor camera;
    public static Actor player;
    public static int levelCount;
    public static int selectedLevel;
    public static int delayLength = 0;
    /**
     * 0xFFFFFFFF is -1, and the code tests it both ways to mean a full redraw; bits 1 and 2 are
     * tested on their own by updateTimedMessage.
     */
    public static int transitionFlags = 0xFFFFFFFF;
    public static int frameLimit;
    public static int archiveNext;
    public static Graphics screenGraphics;
    public static int lastMode = -1;
    /**
     * slotStates[stackTop] equal to 8 is the case where the level view is skipped; stackTop starts
     * at -1, so a slot must be pushed before any routine here indexes it.
     */
    public static int[] slotStates = new int[8];
    public static int stackTop = -1;
    public static int highestUnlocked;
    public static int difficulty;
    public static int currentLevel;
    public static int characterType;
    public static int currentPage;
    public static int nextCol;
    public static int hitCount;
    public static int attemptCount;
    public static int bonusTimer;
    public static int roundIndex;
    public static int bestScore;
    public static int bonus;
    public static int pendingBonus;
    /**
     * Slots 0 to 9 hold per-level values; drawScoreboard rebuilds slot 10 as the total each time
     * it is shown.
     */
    public static int[] bestScores = new int[11];
    public static byte[] bestRanks = new byte[11];
    public static int score;
    public static int endTick;
    /**
     * Indexed by (currentLevel + 9) % 10, so level 1 reads index 0 and level 0 wraps to index 9.
     */
    public static final int[] levelCharacters = {3, 3, 1, 2, 2, 1, 0, 0, 0, 0};
    public static boolean needsRedraw = false;
    public static int fadeLevel;
    public static int enemyCount;
    public static int fadeMax;
    private static String pendingMessage;
    /**
     * Holds the message duration in milliseconds, not a timestamp.
     */
    private static long lastTime;
    /**
     * -1 means the message timer has not started; updateTimedMessage sets it on its first call.
     */
    private static long frameStart;
    public static Sprite introSprite;
    public static Sprite inventorySprite;
    public static Sprite battleSprite;
    public static Sprite letterSprites;
    public static Sprite choiceSprite;
    /**
     * These four-entry arrays are rebuilt by initRoundState and indexed by item 0 to 3.
     */
    public static int[] expectedMove;
    public static int[] mpValues;
    public static int[] attackValues;
    public static boolean[] revealed;
    public static int cursor;
    public static int colSpacing;
    public static int highestUnsolved;
    public static int itemCount;
    public static final int[] directionOrder;
    public static boolean initialized;
    public static boolean checked;
    public static boolean isFalling;
    public static int highlightTimer;
    public static int blinkTicks;
    /**
     * Filled by getFrameBounds; drawPlayerPanel reads and rewrites indices 1 and 3.
     */
    public static int[] cursorBounds;
    /**
     * Row animFrameA supplies the per-item offset that sets expectedMove.
     */
    public static final int[][] directionDeltas;
    public static Sprite bannerSprite;
    public static int animFrame;
    public static int animFrameA;
    public static int animTimer;
    public static int pageCount;
    public static int[] levelUnlocks;
    public static Image background;
    public static Graphics bufferGraphics;
    public static int lastTouchX;
    public static int lastTouchY;
    public static int keysHeld;
    public static int keyState;

    /**
     * Frame 1 builds the level intro picture for screen 30, 31 or 32; each later frame copies it
     * out and, on screen 31, animates the player in a window until a key leaves.
     */
    private static void drawMainMenu() {
        frameTick++;
        if (frameTick == 1) {
            // With no caption font it hands off to screen 37 and draws nothing.
            if (redirectIfNoLevel()) return;
            int frame = -1;
            int animation = -1;
            int textIndex = -1;
            // For levels outside 1 to 4, frame and textIndex stay -1, so drawScreen gets 39 and
            // the header gets 49. Example: level 3 gives frame 3, drawScreen text 42, header 52.
            if (screenState == 30) {
                switch (currentLevel) {
                    case 1:
                        frame = 0;
                        textIndex = 0;
                        break;
                    case 2:
                        frame = 1;
                        textIndex = 1;
                        break;
                    case 3:
                        frame = 3;
                        textIndex = 2;
                        break;
                    case 4:
                        frame = 2;
                        textIndex = 3;
                        break;
                    default:
                        break;
                }
                drawScreen(87, 40 + textIndex, 49, 45);
                drawHeaderLine(50 + textIndex);
                // Subtraction binds before the shift, so the whole gap is halved: with lineHeight
                // 8, (100 - 8 - 4) >> 1 = 44 and y = 82.
                captionFont.paint(bufferGraphics, frame, 65, 38 + (100 - Sprite.lineHeight - 4 >> 1), 0, 0, 0);
            } else if (screenState == 32) {
                switch (currentLevel) {
                    case 0:
                        textIndex = 56;
                        break;
                    case 1:
                        textIndex = 55;
                        break;
                    default:
                        break;
                }
                drawScreen(89, -1, 49, 45);
                buttonFont.palette = 3;
                buttonFont.drawText(bufferGraphics, getString(2, textIndex), 64, 18 + (100 - Sprite.lineHeight - 4 >> 1), 110, 3);
            } else {
                // The player is reset to the origin and flag bits 0x18001 are cleared before the
                // new animation starts.
                player.posX = 0;
                player.posY = 0;
                player.flags &= ~0x18001;
                camera.posY = 0;
                // Only levels 1, 5 and 7 choose an animation and camera spot; other levels keep
                // animation -1, camera.posY 0 and the old camera.posX.
                switch (currentLevel) {
                    case 1:
                        animation = 101;
                        textIndex = 0;
                        camera.posX = 5120;
                        camera.posY = 22528;
                        break;
                    case 5:
                        animation = 93;
                        textIndex = 1;
                        camera.posX = 22528;
                        camera.posY = 22528;
                        break;
                    case 7:
                        animation = 57;
                        textIndex = 2;
                        camera.posX = 28160;
                        camera.posY = 22528;
                        break;
                    default:
                        break;
                }
                player.setAnimation(animation);
                drawScreen(88, 44 + textIndex, 49, 45);
                drawHeaderLine(47 + textIndex);
            }
        }
        // This runs every frame, so the full-screen clip must be restored before the blit.
        screenGraphics.setClip(0, 0, 130, 130);
        screenGraphics.drawImage(background, 0, 0, 20);
        if (screenState == 31) {
            // Clips player drawing to the 110x55 window at (19, 23).
            screenGraphics.setClip(19, 23, 110, 55);
            // A stopped player snaps back to (0, -2560), so the animation restarts from the same
            // spot.
            if (player.velocityX == 0 && player.velocityY == 0) {
                player.posX = 0;
                player.posY = -2560;
            }
            int character;
            // Only character type 2 uses variant 0. Example: level 4 reads index 3, which is 2, so
            // variant 0.
            if ((character = levelCharacters[(currentLevel + 10 - 1) % 10]) == 2) player.animation.variant = 0;
            else player.animation.variant = -1;
            // Drawing comes before update, so each frame shows the state left by the previous
            // update.
            player.draw(screenGraphics);
            player.update();
        }
        // Only level 1 chains 31 to 30 to 32; every other case goes to 19. frameTick is cleared so
        // the next screen redraws on its first frame.
        if ((keysHeld & 0x14020) != 0) {
            lockInput(2);
            if (screenState == 31 && currentLevel == 1) screenState = 30;
            else if (screenState == 30 && currentLevel == 1) screenState = 32;
            else screenState = 19;
            frameTick = 0;
        }
    }

    /**
     * Frame 1 builds a table of levels, scores and ranks plus a totals row; later frames only copy
     * it out.
     */
    private static void drawScoreboard() {
        frameTick++;
        // This key pops back to the prior screen and blacks out the buffer; the -1 flags force a
        // full redraw there.
        if ((keyState & 0x8000) != 0) {
            popState();
            transitionFlags = -1;
            bufferGraphics.setClip(0, 0, 130, 130);
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 130, 130);
            return;
        }
        if (frameTick == 1) {
            drawScreen(59, -1, 42, 49);
            // The total restarts from 0, and only unlocked levels add to it below.
            bestScores[10] = 0;
            smallFont.palette = 0;
            smallFont.drawString(bufferGraphics, getString(2, 27), 8, 20, 20);
            smallFont.drawString(bufferGraphics, getString(2, 28), 62, 20, 17);
            smallFont.drawString(bufferGraphics, getString(2, 29), 112, 20, 24);
            for (int level = 0; level < 10; level++) {
                if (level < highestUnlocked) {
                    bestScores[10] += bestScores[level];
                    smallFont.palette = 0;
                    // Rows are 7 pixels apart from y 33, so level index 9 sits at y 96 and the
                    // totals row at 107 is clear of it.
                    smallFont.drawString(bufferGraphics, Integer.toString(level + 1), 8, 33 + level * 7, 20);
                    smallFont.drawString(bufferGraphics, new StringBuffer().append("").append(bestScores[level]).toString(), 70, 33 + level * 7, 24);
                    // The rank string id is 82 plus the stored rank.
                    smallFont.drawString(bufferGraphics, getString(2, 82 + bestRanks[level]), 122, 33 + level * 7, 24);
                } else {
                    // Locked levels use palette 4 and string 77 in place of score and rank.
                    smallFont.palette = 4;
                    smallFont.drawString(bufferGraphics, Integer.toString(level + 1), 8, 33 + level * 7, 20);
                    smallFont.drawString(bufferGraphics, getString(2, 77), 62, 33 + level * 7, 17);
                }
            }
            // slot 10 holds the totals: sum of scores and the lowest rank
            bestRanks[10] = 5;
            // This loop covers all ten slots, locked levels included, starting from 5.
            for (int level = 0; level < 10; level++)
                if (bestRanks[level] < bestRanks[10]) bestRanks[10] = bestRanks[level];
            smallFont.palette = 0;
            smallFont.drawString(bufferGraphics, getString(2, 81), 8, 107, 20);
            smallFont.drawString(bufferGraphics, new StringBuffer().append("").append(bestScores[10]).toString(), 70, 107, 24);
            smallFont.drawString(bufferGraphics, getString(2, 82 + bestRanks[10]), 122, 107, 24);
            bufferGraphics.setColor(6000848);
            bufferGraphics.drawLine(14, 30, 116, 30);
            bufferGraphics.drawLine(14, 106, 116, 106);
        }
        screenGraphics.drawImage(background, 0, 0, 20);
    }

    /**
     * Returns true after switching to screen 37 when captionFont is absent. The current screen is
     * saved for return, and lastMode becomes 0 unless it was 5 or 6.
     */
    private static boolean redirectIfNoLevel() {
        if (captionFont == null) {
            previousState = screenState;
            if (lastMode != 6 && lastMode != 5) lastMode = 0;
            screenState = 37;
            return true;
        }
        return false;
    }

    private static void drawHeaderLine(int y) {
        smallFont.lineSpacing = -1;
        smallFont.palette = 0;
        smallFont.drawText(bufferGraphics, getString(2, y), 8, 128 - Sprite.lineHeight - 4, 110, 36);
        bufferGraphics.setColor(6000848);
        bufferGraphics.drawLine(8, 118 - Sprite.lineHeight - 4, 118, 118 - Sprite.lineHeight - 4);
    }


    /**
     * A negative duration selects screen 21, which waits for a key; updateTimedMessage compares
     * elapsed time against lastTime, so a negative value would end it at once. Otherwise screen 20
     * starts with flag bit 1 set.
     */
    private static void showMessage(String msg, long duration, int next) {
        pendingMessage = msg;
        lastTime = duration;
        frameStart = -1;
        previousState = next;
        frameTick = 0;
        if (duration < 0) {
            screenState = 21;
            transitionFlags = 0xFFFFFFFF;
        } else {
            screenState = 20;
            transitionFlags = 1;
        }
    }

    private static void updateTimedMessage() {
        // Bit 2 is cleared after one use, but bit 1 is never cleared here, so it redraws the bar
        // on every call.
        if ((transitionFlags & 2) != 0) {
            transitionFlags &= ~2;
            drawLoadingBar(true, frameTick);
        }
        // The diagonal hatching is drawn only before the timer starts; that depends on this test
        // running before frameStart is set below.
        if (frameStart < 0) {
            screenGraphics.setColor(11154227);
            for (int x = -130; x < 130; x += 2)
                screenGraphics.drawLine(x, 0, x + 130, 130);
        }
        if ((transitionFlags & 1) != 0)
            drawLoadingBar(true, frameTick);
        long now = System.currentTimeMillis();
        if (frameStart < 0) frameStart = now;
        // Leaves after lastTime ms, or on any key once 1000 ms have passed. Example: with 3000, a
        // key at 500 ms is ignored and a key at 1200 ms returns.
        if ((keyState != 0 && now - frameStart >= 1000) || now - frameStart >= lastTime) {
            screenState = previousState;
            transitionFlags = 0xFFFFFFFF;
        }
    }

    /**
     * Shows pendingMessage once with soft keys and returns to previousState on a key.
     */
    private static void drawMessageScreen() {
        frameTick++;
        if (frameTick == 1) {
            bufferGraphics.setClip(0, 0, 130, 130);
            drawScreen(61, -1, 49, 45);
            buttonFont.palette = 3;
            buttonFont.drawText(bufferGraphics, pendingMessage, 65, 65, 110, 3);
            drawSoftKeys(bufferGraphics, 49, 45);
            screenGraphics.drawImage(background, 0, 0, 20);
        }
        // Any nonzero flag asks for one re-blit and is then cleared.
        if (transitionFlags != 0) {
            screenGraphics.drawImage(background, 0, 0, 20);
            transitionFlags = 0;
        }
        if ((keyState & 0x14020) != 0) {
            screenState = previousState;
            transitionFlags = 0xFFFFFFFF;
            frameTick = 0;
        }
    }


    /**
     * When the level view is active, the level restarts from the player's position shifted right
     * by 8, its bit-0 flag and pageCount, and the lists are cleared before the switch.
     */
    public static void enterState(int state) {
        if (slotStates[stackTop] != 8) {
            startLevel(player.posX >> 8, player.posY >> 8, (player.flags & 1) != 0, pageCount);
            clearLists();
        }
        screenState = state;
        frameTick = 0;
    }

    /**
     * Frames 1 to 3 close black bars toward the centre, frames 4 to 6 show a jittering dot, and
     * frames 7 to 10 widen three lines. Then 27 and 28 show a title, and 26 runs an animated
     * reveal up to frame 31.
     */
    private static void drawTransition() {
        frameTick++;
        if (transitionFlags == 0xFFFFFFFF || (frameTick < 13) || screenState == 26) {
            // On a full redraw with the level view active, the game view is repainted first so the
            // bars close over it.
            if (transitionFlags == 0xFFFFFFFF && frameTick < 4 && slotStates[stackTop] != 8) {
                updateCamera();
                paintOverlay();
            }
            screenGraphics.setColor(0);
            screenGraphics.setClip(0, 0, 130, 130);
            if (frameTick < 4) {
                // Bars grow 21 pixels a frame: 21, 42, 63, leaving a 4-pixel gap in the middle at
                // frame 3 (130 - 2*63).
                int height = 63 * frameTick / 3, width = 63 * frameTick / 3;
                screenGraphics.fillRect(0, 0, 130, height);
                screenGraphics.fillRect(0, 130 - height, 130, height);
                screenGraphics.fillRect(0, height, width, 130 - 2 * height);
                screenGraphics.fillRect(130 - width, height, width, 130 - 2 * height);
                transitionFlags = 0;
                pauseLoader();
            } else if (frameTick < 7) {
                screenGraphics.fillRect(0, 0, 130, 130);
                screenGraphics.setColor(16777215);
                // The dot's x cycles 65, 66, 64 over frames 4 to 6.
                screenGraphics.fillRect(64 + frameTick % 3, 63, 4, 4);
                transitionFlags = 0;
            } else if (frameTick < 11) {
                // Frame 7 gives halfWide 16 and halfNarrow 8; frame 10 gives 65 and 32, so the
                // middle line then spans the full width.
                int halfWide = (frameTick - 6) * 65 / 4, halfNarrow = (frameTick - 6) * 32 / 4;
                screenGraphics.fillRect(0, 0, 130, 130);
                screenGraphics.setColor(16777215);
                screenGraphics.drawLine(65 - halfNarrow, 64, 65 + halfNarrow, 64);
                screenGraphics.drawLine(65 - halfWide, 65, 65 + halfWide, 65);
                screenGraphics.drawLine(65 - halfNarrow, 66, 65 + halfNarrow, 66);
                transitionFlags = 0;
            } else if (screenState == 26) {
                // The text is redrawn only on a full redraw or at frames 11 and 14; from frame 14
                // on, the single string 96 replaces 95 and 90.
                if (transitionFlags == 0xFFFFFFFF || frameTick == 11 || frameTick == 14) {
                    screenGraphics.fillRect(0, 0, 130, 130);
                    if (frameTick > 13) {
                        buttonFont.palette = 3;
                        buttonFont.drawText(screenGraphics, getString(2, 96), 65, 36, 120, 3);
                    } else {
                        smallFont.palette = 3;
                        smallFont.drawText(screenGraphics, new StringBuffer().append(getString(2, 95)).append("\n\n").append(getString(2, 90)).toString(), 65, 65, 130, 3);
                    }
                }
                int step, topEdge, topLine, bottomEdge, bottomLine, clipX, clipY;
                // step stays 0 until frame 26 and reaches 5 at frame 31. Then topEdge is 45,
                // bottomEdge 65, and the window corner moves from (42, 42) to (6, 23).
                step = frameTick - 26;
                if (step < 0) step = 0;
                topEdge = 26 + 19 * step / 5;
                topLine = 28 + 21 * step / 5;
                bottomEdge = 100 + -35 * step / 5;
                bottomLine = 102 + -37 * step / 5;
                if (step > 0) screenGraphics.fillRect(0, 0, 130, 130);
                screenGraphics.setColor(5428);
                screenGraphics.fillRect(0, 0, 130, topEdge + 1);
                screenGraphics.fillRect(0, bottomEdge - 1, 130, 130 - bottomEdge + 1);
                screenGraphics.setColor(2249131);
                screenGraphics.drawLine(0, topEdge, 130, topEdge);
                screenGraphics.drawLine(0, topLine, 130, topLine);
                screenGraphics.drawLine(0, bottomEdge, 130, bottomEdge);
                screenGraphics.drawLine(0, bottomLine, 130, bottomLine);
                clipX = 42 + -36 * step / 5;
                clipY = 42 + -19 * step / 5;
                if (frameTick > 13) {
                    // The 46x56 window shows the buffer offset by (6, 23). At step 0 that is
                    // exactly the frame drawOpponentPanel drew at (8, 25, 42, 52), with its
                    // 2-pixel border.
                    screenGraphics.setClip(clipX, clipY, 46, 56);
                    screenGraphics.drawImage(background, clipX - 8 + 2, clipY - 25 + 2, 20);
                }
                // Kept at -1 so screen 26 repaints fully on the next frame as well.
                transitionFlags = 0xFFFFFFFF;
            } else {
                screenGraphics.fillRect(0, 0, 130, 130);
                buttonFont.lineSpacing = 1;
                buttonFont.palette = 3;
                buttonFont.drawText(screenGraphics, getString(2, 90 + screenState - 26), 65, 65, 127, 3);
                transitionFlags = 0;
                buttonFont.lineSpacing = 0;
            }
        }
        {
            // Frame 1 only runs the screen's init and returns, before any loading.
            if (frameTick == 1) {
                if (screenState == 26) initRoundState();
                if (screenState == 28) resetGame();
                if (screenState == 27) initLevel();
                return;
            }
            if (frameTick >= 13 && frameTick <= 16) {
                // Frames 13 to 16 run loading stages 0 to 3; for screen 26 each also blocks this
                // thread for 1100 ms.
                loadStage(frameTick - 13);
                if (screenState == 26) {
                    try {
                        Thread.sleep(1100);
                    } catch (Exception e) {
                    }
                    return;
                }
            } else if (frameTick == 31) {
                // Frame 31 maps 26, 27 and 28 to 23, 24 and 25.
                screenState -= 3;
                return;
            }
        }
    }

    /**
     * Loading is split by stage so each frame does part of the work: 0 reads archives, 1 builds
     * choice images, 3 finishes the inventory, and 2 does nothing. Stage 0 must run first.
     */
    private static void loadStage(int stage) {
        if (stage == 0) {
            // Archive "/m1" supplies the intro picture, the choice sprite and, for screen 28, the
            // letter sprites.
            loadArchive("/m1", true);
            introSprite = new Sprite();
            introSprite.load(readArchiveEntry(0), 0);
            bufferGraphics.setClip(0, 0, 130, 130);
            bufferGraphics.setColor(4393);
            bufferGraphics.fillRect(0, 0, 130, 130);
            introSprite.paint(bufferGraphics, 0, 65, 65, 0, 0, 0);
            clearArchiveEntry(0);
            // The intro sprite is dropped once painted; its picture remains in the buffer.
            introSprite = null;
            choiceSprite = new Sprite();
            choiceSprite.load(readArchiveEntry(1), 0);
            clearArchiveEntry(1);
            if (screenState == 28) {
                letterSprites = new Sprite();
                letterSprites.load(readArchiveEntry(2), 0);
            }
            closeArchive();
            // Opens "/m2", "/m3" or "/m4" for screens 26, 27 or 28.
            loadArchive(new StringBuffer().append("/m").append(2 + screenState - 26).toString(), true);
            inventorySprite = new Sprite();
            if (screenState == 26) {
                battleSprite = new Sprite();
                battleSprite.load(readArchiveEntry(1), 0);
                clearArchiveEntry(1);
                // Must run between loading battleSprite and clearing it, since the panel paints
                // from it.
                drawOpponentPanel();
                battleSprite = null;
                inventorySprite.load(readArchiveEntry(0), 0);
            }
            if (screenState == 28) {
                inventorySprite.load(readArchiveEntry(0), 0);
                clearArchiveEntry(0);
                drawBoardBuffer();
            }
            if (screenState == 27) {
                bannerSprite = new Sprite();
                bannerSprite.load(readArchiveEntry(1), 0);
                // Frames 0 to 4 are prepared before buildImages, which builds from the prepared
                // set.
                bannerSprite.prepareImage(0, 0, -1, -1);
                bannerSprite.prepareImage(1, 0, -1, -1);
                bannerSprite.prepareImage(2, 0, -1, -1);
                bannerSprite.prepareImage(3, 0, -1, -1);
                bannerSprite.prepareImage(4, 0, -1, -1);
                bannerSprite.buildImages();
                inventorySprite.load(readArchiveEntry(0), 0);
                clearArchiveEntry(0);
                drawPauseScreen();
            }
            closeArchive();
        }
        if (stage == 1) {
            choiceSprite.prepareImage(0, 0, -1, -1);
            choiceSprite.prepareImage(1, 0, -1, -1);
            choiceSprite.buildImages();
        }
        if (stage == 3) {
            inventorySprite.prepareImage(0, 0, -1, -1);
            // Screen 26 paints the player panel here, and other screens build the images.
            if (screenState == 26) drawPlayerPanel();
            else inventorySprite.buildImages();
        }
    }

    /**
     * Ends a round: input is locked and resources released, then the outcome is applied to the
     * level and control passes on.
     */
    private static void finishRound(boolean won) {
        lockInput(10);
        releaseResources();
        if (slotStates[stackTop] != 8) {
            loadObjects();
            resetByMask(4);
            // Counter and attribute 23 are restored from levelUnlocks slots 7 and 8 after
            // loadObjects.
            player.counter = levelUnlocks[7];
            player.attributes[23] = levelUnlocks[8];
            // A loss raises event 241 with 50. A win raises selectedLevel with 100, or, when
            // selectedLevel is 0, sets attribute 16 and animation 0.
            if (!won) handleEvent(241, 50);
            else if (selectedLevel != 0) handleEvent(selectedLevel, 100);
            else {
                player.attributes[16] = 1;
                player.setAnimation(0);
            }
        }
        // -1 clears any remembered touch point.
        lastTouchY = -1;
        lastTouchX = -1;
        needsRedraw = true;
        if (slotStates[stackTop] == 8) {
            // screenState is set before popState runs.
            screenState = 6;
            popState();
        } else screenState = 16;
        // Cleared so the next round starts without a selection.
        selectedLevel = 0;
        smallFont.clearCache();
    }

    /**
     * Paints 16-pixel bands at top and bottom. A top id other than -1 widens the top to 21 pixels
     * with a rule and centred text; a bottom id does the same at y 121.
     */
    private static void drawRoundHeader(int top, int bottom) {
        bufferGraphics.setClip(0, 0, 130, 130);
        bufferGraphics.setColor(4393);
        bufferGraphics.fillRect(0, 0, 130, 16);
        bufferGraphics.fillRect(0, 114, 130, 16);

        smallFont.palette = 3;
        // The shadow mode applies only to these header texts and is reset to 0 afterwards.
        smallFont.shadowMode = -1;
        if (top != -1) {
            bufferGraphics.setColor(4393);
            bufferGraphics.fillRect(0, 0, 130, 21);
            bufferGraphics.setColor(3773646);
            bufferGraphics.drawLine(0, 21, 130, 21);
            smallFont.drawText(bufferGraphics, getString(2, top), 65, 10, 130, 3);
        }
        if (bottom != -1) {
            bufferGraphics.setColor(4393);
            bufferGraphics.fillRect(0, 121, 130, 8);
            bufferGraphics.setColor(3773646);
            bufferGraphics.drawLine(0, 121, 130, 121);
            smallFont.drawText(bufferGraphics, getString(2, bottom), 65, 125, 130, 3);
        }
        smallFont.shadowMode = 0;
        drawTriangleRight(130);
    }

    /**
     * After each decrement the top band is covered when blinkTicks % 8 < 4. From 24 that leaves 23
     * to 20 visible and covers 19 to 16; below zero Java's remainder is never above 0, so it stays
     * covered.
     */
    private static void blinkBanner() {
        blinkTicks--;
        if (blinkTicks % 8 < 4) {
            screenGraphics.setColor(4393);
            screenGraphics.fillRect(0, 0, 130, 21);
        }
    }

    /**
     * Resets the round and builds four items, each with a random attack and a target move that the
     * starting value must not already reach.
     */
    private static void initRoundState() {
        initialized = true;
        checked = false;
        isFalling = true;
        itemCount = 0;
        highlightTimer = -1;
        cursor = 0;
        colSpacing = 0;
        highestUnsolved = 3;
        mpValues = new int[4];
        attackValues = new int[4];
        expectedMove = new int[4];
        revealed = new boolean[4];
        for (int i = 0; i < 4; i++) {
            revealed[i] = false;
            attackValues[i] = nextRandom() % 3;
            // Example: attack 1 with delta 2 gives expected 0.
            expectedMove[i] = (directionDeltas[animFrameA][i] + attackValues[i]) % 3;
            mpValues[i] = nextRandom() % 3;
            // the starting value must not already match the expected one
            if ((mpValues[i] + attackValues[i]) % 3 == expectedMove[i]) mpValues[i]++;
            // Adding one always changes the sum mod 3. In the example, start 2 gives (2+1)%3 = 0,
            // so it becomes 3, then 0, and (0+1)%3 = 1 no longer matches.
            mpValues[i] %= 3;
        }
        animTimer = -1;
        blinkTicks = 24;
        // Higher difficulty shortens the delay: 0 gives 1200, 3 gives 750.
        delayLength = 6000 / (5 + difficulty);
    }

    /**
     * Draws three nested rounded rectangles one pixel apart; the outermost starts at (x-2, y-2)
     * and is width+4 wide.
     */
    private static void drawFrame(Graphics g, int x, int y, int width, int height) {
        g.setColor(3773646);
        g.drawRoundRect(x - 0, y - 0, width + 0, height + 0, 4, 4);
        g.setColor(4894183);
        g.drawRoundRect(x - 1, y - 1, width + 2, height + 2, 4, 4);
        g.setColor(3773646);
        g.drawRoundRect(x - 2, y - 2, width + 4, height + 4, 4, 4);
    }

    /**
     * The opponent frame is painted at (8, 25), inside the third box drawn here.
     */
    private static void drawOpponentPanel() {
        drawRoundHeader(100, 97);
        drawFrame(bufferGraphics, 62, 25, 56, 80);
        drawFrame(bufferGraphics, 15, 85, 28, 19);
        drawFrame(bufferGraphics, 8, 25, 42, 52);
        battleSprite.paint(bufferGraphics, animFrameA, 8, 25, 0, 0, 0);
    }

    /**
     * Fills the 56x80 panel, shades the band behind the cursor item, then paints backdrop frame 12
     * and the four items in directionOrder order.
     */
    private static void drawPlayerPanel() {
        int frame;
        bufferGraphics.setClip(0, 0, 130, 130);
        bufferGraphics.setColor(789516);

        // This clip stays set after return, so later buffer drawing must set its own clip.
        bufferGraphics.setClip(62, 25, 56, 80);
        bufferGraphics.fillRect(62, 25, 56, 80);
        frame = cursor * 3 + mpValues[cursor];
        // 23040 and 25600 shifted right by 8 are 90 and 100, the same point the frames are painted
        // at below.
        inventorySprite.getFrameBounds(cursorBounds, frame, 23040, 25600, 0, 0, 0);
        cursorBounds[1] >>= 8;
        cursorBounds[3] >>= 8;
        cursorBounds[1] -= 2;
        // Example: [1] 40 and [3] 50 become 38 and 14, so the band runs from 38 to 52.
        cursorBounds[3] -= cursorBounds[1] - 2;
        bufferGraphics.setColor(10024);
        bufferGraphics.fillRect(62, cursorBounds[1], 56, cursorBounds[3]);
        inventorySprite.palette = 0;
        inventorySprite.paint(bufferGraphics, 12, 90, 100, 0, 0, 0);
        for (int i = 0; i < 4; i++) {
            int item = directionOrder[i];
            frame = item * 3 + mpValues[item];
            // initRoundState sets highlightTimer to -1, so the cursor item is highlighted from the
            // start.
            if (item == cursor && highlightTimer <= 0) {
                inventorySprite.palette = 1;
                inventorySprite.paint(bufferGraphics, frame, 90, 100, 0, 0, 0);
                inventorySprite.palette = 0;
            } else {
                inventorySprite.palette = 0;
                inventorySprite.paint(bufferGraphics, frame, 90, 100, 0, 0, 0);
            }
        }
    }
}
