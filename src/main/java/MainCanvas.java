/*
 * Runs the game's screens as a state machine built on static fields. Each update method reads
 * action bits from keyState, draws either straight to screenGraphics or into the off-screen
 * bufferImage through bufferGraphics and then copies it, and moves between screens by changing
 * screenState or calling pushState and popState. stateTicks counts the ticks spent in the current
 * screen. A value of 1 marks the tick where fixed content is rendered once, and a nonzero
 * redrawFlag asks for a full repaint. The code covers the help and credits screens, the in-game
 * loop, the pause menu, paginated story text revealed a few letters at a time, and the level
 * result screen; releaseResources frees assets either in part or completely.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas
        extends GameCanvas implements Runnable {

    public static String version = "x.x.x";

    public static int frameCount;

    public static int tickCount;

    public static int screenState;

    public static int previousState;

    public static String[] texts;

    /**
     * Reset to 0 on screen changes, so the first update of a screen sees 1 after its own increment
     * and takes its one-time setup branch.
     */
    public static int stateTicks = 0;

    public static int lastKey;

    public static Sprite smallFont;

    public static Sprite bigFont;

    public static Sprite[] sprites;

    public static Sprite hudSprite;

    public static Sprite bodyFont;

    public static Sprite iconSprite;

    public static Sprite2 mainEntity;

    public static Sprite2 player;

    public static Sprite2 levelEntity;

    public static boolean cheatsEnabled = false;

    public static int gameOverState = 0;

    public static int pauseTicks = 0;

    /** -1 forces the current screen to be redrawn completely. */
    public static int redrawFlag = -1;

    public static int scrollX;

    public static int scrollY;

    public static int blinkCounter;

    public static Graphics screenGraphics;

    /**
     * Index of the top saved state; -1 means the stack is empty, which is what the pop loops in
     * updateStory and updateLevelResult wait for.
     */
    public static int stateStackTop = -1;

    public static int cursorIndex;

    /**
     * The low 16 bits of each entry are a label id. The last two entries are the soft-key labels
     * that updatePauseMenu passes to drawSoftKeys.
     */
    public static int[] menuItems;

    public static int menuSize;

    /**
     * Help pages run from 0 to this value inclusive, so the starting value of 1 gives two pages.
     */
    public static int lastHelpPage = 1;

    public static int helpPage;

    /**
     * The y position of each of the 80 credit lines inside the scrolling strip, or -1 for a line
     * that only adds spacing and is never drawn.
     */
    public static int[] creditsLineY;

    /**
     * Always a multiple of 16, because initCredits rounds it down; the scroll wraps back to zero
     * when it reaches this value.
     */
    public static int creditsHeight;

    public static int creditsScroll;

    public static int creditsRow;

    public static int creditsBufferRow;

    /**
     * Fixed point with 8 fractional bits, so the starting value of 512 moves the credits 2 pixels
     * per tick.
     */
    public static int creditsSpeed;

    public static int unlockedLevels;

    public static int levelTime;

    public static int rankIndex;

    public static int nextLevel;

    public static int nextLevelOption;

    public static int selectedLevel;

    public static int selectedOption;

    public static int hitCount;

    public static int missCount;

    public static int remainingCount;

    public static int targetTotal;

    public static int targetHits;

    public static int bonusCount;

    public static int continuesUsed;

    public static int totalScore;

    public static int resultMessage;

    /**
     * Indexed by the level just completed, 0 to 9. A value of 1 selects the first scoring layout
     * in updateLevelResult and any other value selects the second.
     */
    public static final int[] levelTypes = {
        3, 3, 1, 2, 2, 1, 0, 0, 0, 0
    };

    public static boolean clearScreenRequest = false;

    public static Image pauseImage;

    public static int storyPage;

    public static int storyLastPage;

    public static int storyRevealed;

    public static int storyDuration;

    public static String storyText;

    public static String[] storyPages;

    public static boolean newRecord;

    public static int viewX;

    public static int viewY;

    public static int viewWidth;

    public static int viewHeight;

    public static int mapWidth;

    public static int mapHeight;

    public static int spawnX;

    public static int dirtyFlags;

    public static int spawnY;

    public static int soundVolume;

    public static int vibrationLevel;

    public static Sprite2[] enemies;

    public static Sprite2[] items;

    public static Sprite2[] bullets;

    public static Sprite2[] effects;

    public static Sprite2[] platforms;

    public static Sprite2[] doors;

    public static Sprite2[] switches;

    public static Sprite2[] pickups;

    public static Sprite2[] particles;

    public static Sprite2[] projectiles;

    public static Sprite2[] decorations;

    public static boolean splitView;

    public static boolean splitViewPaused;

    public static Image bufferImage;

    public static Graphics bufferGraphics;

    public static int hudCacheX;

    public static int hudCacheY;

    private static int clipX;

    private static int clipY;

    private static int clipW;

    private static int clipH;

    public static int keysHeld;

    public static int keyState;

    /**
     * Draws the selected level's description, its name between two rules at y 33 and 43, and
     * either the unlocked prompt labels or the locked text. Only levels with an index below
     * unlockedLevels count as open.
     */
    private static void drawLevelInfo(Graphics graphics) {
        graphics.setClip(0, 0, 130, 130);
        smallFont.palette = 0;
        smallFont.drawText(graphics, getString(2, 13 + selectedLevel), 65, 73, 130, 3);
        if (selectedLevel < unlockedLevels) {
            bigFont.palette = 3;
            bigFont.drawString(graphics, getString(2, 3 + selectedLevel), 65, 38, 3);
            smallFont.drawString(graphics, getLabel(17), 65, 93, 17);
            // The second label appears only when option 1 is selected for an unlocked level.
            if (selectedOption == 1) {
                smallFont.drawString(graphics, getLabel(15), 65, 103, 17);
            }
        } else {
            smallFont.palette = 4;
            smallFont.drawString(graphics, getString(2, 2), 65, 50, 17);
            bigFont.palette = 2;
            bigFont.drawString(graphics, getString(2, 3 + selectedLevel), 65, 38, 3);
        }
        graphics.setColor(6000848);
        graphics.drawLine(15, 33, 115, 33);
        graphics.drawLine(15, 43, 115, 43);
    }

    /**
     * Draws texts[4] and then one of texts[0] to texts[3] chosen by frame % 4, so the suffix
     * cycles through four strings as frame grows; it draws nothing until texts is loaded.
     */
    private static void drawLoadingText(int frame) {
        if (texts != null) {
            smallFont.drawString(screenGraphics, texts[4], 65, 126, 33);
            // placed right after the text drawn above, using its measured width
            smallFont.drawString(screenGraphics, texts[frame % 4], 65 + (Sprite.textWidth >> 1) + Sprite.textWidth % 2, 126, 36);
        }
    }

    /**
     * Pages through the help texts. The page is rendered into bufferImage only on the tick after a
     * change, and every other tick just copies the buffer to the screen.
     */
    private static final void updateHelp() {
        stateTicks++;
        // Closing the help screen restores the saved state and asks that screen for a full redraw.
        if ((keyState & 0x8000) != 0) {
            popState();
            redrawFlag = -1;
            return;
        }
        if ((keyState & 0x10000) != 0) {
            helpPage++;
            helpPage %= lastHelpPage + 1;
            stateTicks = 1;
        } else if ((keyState & 0x2040) != 0) {
            helpPage++;
            helpPage %= lastHelpPage + 1;
            stateTicks = 1;
        } else if ((keyState & 0x1010) != 0) {
            // Adding lastHelpPage modulo lastHelpPage + 1 steps back one page with wraparound;
            // with lastHelpPage 1, page 0 becomes 1 and page 1 becomes 0.
            helpPage += lastHelpPage;
            helpPage %= lastHelpPage + 1;
            stateTicks = 1;
        }
        // Setting stateTicks back to 1 in the branches above triggers this repaint on the same
        // tick the page changes.
        if (stateTicks == 1) {
            bufferGraphics.setClip(0, 0, 130, 130);
            bufferGraphics.setColor(-16777216);
            bufferGraphics.fillRect(0, 0, 130, 130);
            smallFont.palette = 3;
            smallFont.drawText(bufferGraphics, getString(2, 111 + helpPage), 65, 61, 130, 3);
            bufferGraphics.setColor(-16777216);
            bufferGraphics.fillRect(45, 122, 41, 8);
            smallFont.palette = 3;
            // The indicator is 1-based, for example "2 / 2" on the last of two pages.
            smallFont.drawString(bufferGraphics, "" + (helpPage + 1) + " / " + (lastHelpPage + 1), 65, 129, 33);
            drawSoftKeys(bufferGraphics, 42, 49);
            smallFont.palette = 3;
            if (helpPage != lastHelpPage) {
                smallFont.drawString(bufferGraphics, "a", 128, 129, 40);
            } else {
                smallFont.drawString(bufferGraphics, "b", 128, 129, 40);
            }
        }

        // Runs every tick, so the help page stays on screen even when nothing was redrawn.
        screenGraphics.drawImage(bufferImage, 0, 0, 20);
    }

    /**
     * Lays out the credit lines top to bottom. Empty lines add 12 pixels, lines starting with '*'
     * add 48, lines starting with '-' add 4, and only the other lines get a y position before
     * adding 12. The method then resets the scroll state and switches to state 10 with a blank
     * buffer.
     */
    private static void initCredits() {
        creditsLineY = new int[80];
        int y = 0;
        for (int i = 0; i < 80; i++) {
            creditsLineY[i] = -1;
            String line = getString(2, 114 + i);
            if (line.length() == 0) {
                y += 12;
            } else if (line.charAt(0) == '*') {
                y += 48;
            } else if (line.charAt(0) == '-') {
                y += 4;
            } else {
                creditsLineY[i] = y;
                y += 12;
            }
        }
        // Addition binds tighter than &, so this adds 100 and rounds down to a multiple of 16; a
        // layout ending at y 500 gives 600 & ~15 = 592.
        creditsHeight = y + 100 & ~0xf;
        creditsScroll = 0;
        creditsRow = -1;
        creditsBufferRow = 0;
        creditsSpeed = 512;
        stateTicks = 0;
        redrawFlag = -1;
        screenState = 10;
        bufferGraphics.setClip(0, 0, 130, 130);
        bufferGraphics.setColor(-16777216);
        bufferGraphics.fillRect(0, 0, 130, 130);
    }

    /**
     * Scrolls the credits through bufferImage, which serves as a ring of fourteen 8-pixel rows. A
     * new row is rendered only when the scroll crosses a row boundary, and each tick the ring is
     * copied to the screen in two pieces so it reads as one continuous strip.
     */
    private static final void updateCredits() {
        stateTicks++;
        if ((keyState & 0x8000) != 0) {
            creditsLineY = null;
            popState();
            redrawFlag = -1;
            return;
        }
        // The frame and soft keys are drawn here only when a repaint is requested.
        if (redrawFlag != 0) {
            redrawFlag = 0;
            screenGraphics.setClip(0, 0, 130, 130);
            screenGraphics.setColor(-16777216);
            screenGraphics.fillRect(0, 0, 130, 130);
            drawFrameLine(screenGraphics, 12);
            drawFrameLine(screenGraphics, 117);
            drawSoftKeys(screenGraphics, 42, 49);
        }
        int speed;
        // Holding one group of keys aims the speed at 2048, or 8 pixels per tick, and the other
        // group aims it at 0. With neither held the target equals the current speed, so the speed
        // stays wherever it was left.
        if ((keysHeld & 0x900) != 0) {
            speed = 2048;
        } else if ((keysHeld & 0x404) != 0) {
            speed = 0;
        } else {
            speed = creditsSpeed;
        }
        // Each tick the speed moves a quarter of the way toward the target. From 512 toward 2048
        // it becomes 896 and then 1280, and with integer division it falls all the way to 0 when
        // slowing down.
        creditsSpeed = (3 * creditsSpeed + speed) / 4;
        // The speed never exceeds 2048, so the scroll advances at most 8 pixels, or one row, per
        // tick.
        creditsScroll += creditsSpeed >> 8;
        // Setting creditsRow to -1 makes the next check treat row 0 as new, so the strip restarts
        // from the top.
        if (creditsScroll >= creditsHeight) {
            creditsRow = -1;
            creditsScroll = 0;
        }
        int row = creditsScroll / 8;
        int rowOffset = creditsScroll % 8;
        // The newest row goes into the slot just before creditsBufferRow; when creditsBufferRow
        // wraps to 0 that slot is at y 104.
        if (row != creditsRow) {
            creditsRow = row;
            creditsBufferRow++;
            if (creditsBufferRow == 14) {
                creditsBufferRow = 0;
            }
            // the buffer is used as a ring of 14 rows of 8 pixels
            int bufferY = (creditsBufferRow - 1) * 8;
            if (bufferY < 0) {
                bufferY += 112;
            }
            bufferGraphics.setClip(0, bufferY, 130, 8);
            bufferGraphics.setColor(-16777216);
            bufferGraphics.fillRect(0, bufferY, 130, 8);
            int top = row * 8;
            for (int i = 0; i < 80; i++) {
                int lineY = creditsLineY[i];
                // Selects laid-out lines whose 12-pixel height reaches this row's top. The y
                // values rise with the index, so the first line starting below top + 8 ends the
                // search.
                if (lineY >= 0 && lineY + 12 >= top) {
                    // The clip set above keeps each line to this 8-pixel slot, so a line that
                    // spans two rows is drawn in two parts.
                    if (lineY > top + 8) {
                        break;
                    }
                    String line = getString(2, 114 + i);
                    if (i == 1) {
                        line = line + version;
                    }
                    smallFont.palette = 3;
                    smallFont.drawString(bufferGraphics, line, 65, bufferY + lineY - top, 17);
                }
            }
        }
        // The slot at creditsBufferRow holds the oldest row, so the visible strip starts there,
        // offset by the pixels scrolled within the current row.
        int splitY = creditsBufferRow * 8;
        // For example, with creditsBufferRow 3 and rowOffset 5, visible is 83. Buffer y 29 to 111
        // fills screen y 13 to 95, and the second copy places buffer y 0 at screen y 96.
        int visible = 112 - splitY - rowOffset;
        screenGraphics.setClip(0, 0, 130, 130);
        screenGraphics.setColor(-16777216);
        screenGraphics.fillRect(0, 0, 130, 130);
        drawSoftKeys(screenGraphics, 42, 49);
        drawFrameLine(screenGraphics, 12);
        drawFrameLine(screenGraphics, 117);
        if (visible > 0) {
            // The window between the frame lines is 104 pixels high; when creditsBufferRow is 0,
            // visible is at least 105 and is capped here, and the second copy is skipped.
            if (visible > 104) {
                visible = 104;
            }
            screenGraphics.setClip(0, 13, 130, visible);
            screenGraphics.drawImage(bufferImage, 0, 13 - rowOffset - splitY, 20);
        }
        if (visible < 104) {
            screenGraphics.setClip(0, 13 + visible, 130, 104 - visible);
            screenGraphics.drawImage(bufferImage, 0, 13 + visible, 20);
        }
        screenGraphics.setClip(0, 0, 130, 130);
    }

    /**
     * Drops references to level assets. With fullFree false it keeps sprites[0], the entries from
     * index 21 upward, the player, mainEntity and the common frame data. With fullFree true it
     * also drops those and stops sound.
     */
    private static void releaseResources(boolean fullFree) {
        hudSprite = null;
        bodyFont = null;
        iconSprite = null;
        releaseMap();
        if (fullFree) {
            sprites = null;
            stopSound();
        } else {
            for (int i = 1; i < 21; i++) {
                sprites[i] = null;
            }
        }
        releaseObjects();
        releaseEffects();
        enemies = null;
        items = null;
        bullets = null;
        switches = null;
        platforms = null;
        decorations = null;
        effects = null;
        doors = null;
        pickups = null;
        particles = null;
        projectiles = null;
        Sprite2.levelFrames = null;
        Sprite2.levelData = null;
        levelEntity = null;
        if (fullFree) {
            player = null;
            Sprite2.commonFrames = null;
            Sprite2.commonData = null;
            mainEntity = null;
        }
    }

    /**
     * Runs one in-game tick in a fixed order: input, world update, camera, scene, HUD, and then
     * the game-over check and overlay.
     */
    private static void updateGame() {
        // The cheat restores player health to 100 and sets bits in dirtyFlags; for player type
        // 20510 it also sets stats 21 and 22.
        if (cheatsEnabled && gameOverState == 0 && (keyState & 0x40000) != 0) {
            player.health = 100;
            dirtyFlags |= 0x120000;
            if (player.typeId == 20510) {
                player.stats[21] = 10;
                player.stats[22] = 5;
            }
        }
        // The pause key is handled only while gameOverState is 0; after a game over the same bit
        // means continue below. previousState records state 16 so the pause menu knows to draw the
        // game behind it.
        if (gameOverState == 0 && (keyState & 0x10000) != 0) {
            pushState();
            previousState = screenState;
            screenState = 17;
            openMenu(3, 1);
            redrawFlag = -1;
            return;
        }
        handleGameInput();
        // handleGameInput can leave the game state, and in that case nothing of the game is
        // updated or drawn this tick.
        if (screenState != 16) {
            return;
        }
        updateWorld();
        updateCamera();
        if (splitView && !splitViewPaused) {
            drawSplitScene();
        } else {
            drawScene();
        }
        drawHud();
        if (clearScreenRequest) {
            clearScreenRequest = false;
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 130, 130);
            dirtyFlags = -1;
        }
        // Game over is entered once, when the player is in state 2 and isFinished reports true,
        // and it switches to sound 6.
        if (gameOverState == 0 && player.state == 2 && player.isFinished()) {
            gameOverState = 1;
            stopSound();
            playSound(6);
        }
        // The overlay is drawn on every tick after the scene, so it stays on top while the game
        // keeps updating beneath it.
        if (gameOverState == 1) {
            screenGraphics.setClip(0, 0, 130, 130);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 88, 130, 42);
            screenGraphics.setColor(7829367);
            screenGraphics.drawLine(0, 89, 130, 89);
            screenGraphics.setColor(16777215);
            screenGraphics.drawLine(0, 90, 130, 90);
            bigFont.palette = 2;
            bigFont.drawText(screenGraphics, getString(2, 110), 65, 110, 130, 3);
            drawSoftKeys(screenGraphics, 32, 48);
            if ((keyState & 0x8000) != 0) {
                leaveGame(32);
                return;
            }
            // Continuing counts a continue, clears missCount, resets the level and the player, and
            // goes to state 4 with every dirty bit set.
            if ((keyState & 0x10000) != 0) {
                continuesUsed++;
                missCount = 0;
                resetLevel();
                respawnPlayer();
                switchScreen(4);
                dirtyFlags = -1;
            }
        }
    }

    /**
     * Shows a menu over a backdrop kept in pauseImage. The backdrop is rebuilt only on the first
     * tick or on a redraw request, and every tick copies it, draws the menu and finishes the
     * frame.
     */
    private static void updatePauseMenu() {
        stateTicks++;
        if (stateTicks == 1 || redrawFlag != 0) {
            bufferGraphics.setClip(0, 0, 143, 121);
            // Pointing screenGraphics at pauseImage lets drawScene, drawSplitScene and
            // drawSoftKeys render into the image unchanged; the original is restored right after.
            Graphics savedGraphics = screenGraphics;
            screenGraphics = pauseImage.getGraphics();
            if (previousState == 16) {
                updateCamera();
                if (splitView && !splitViewPaused) {
                    drawSplitScene();
                } else {
                    drawScene();
                }
                // darken the game view with diagonal lines
                screenGraphics.setClip(clipX, clipY, clipW, clipH);
                screenGraphics.setColor(0);
                // Lines of slope 1 spaced 2 pixels apart, starting from x -130, cover the whole
                // clip rectangle set from clipX to clipH and blacken about half its pixels.
                for (int x = -130; x < 130; x += 2) {
                    screenGraphics.drawLine(x, 0, x + 130, 130);
                }
                screenGraphics.setClip(0, 0, 130, 130);
                screenGraphics.setColor(8259);
                screenGraphics.fillRect(0, 0, 130, 34);
                screenGraphics.fillRect(0, 86, 130, 44);
                screenGraphics.setColor(12131);
                screenGraphics.drawLine(0, 29, 130, 29);
                screenGraphics.drawLine(0, 31, 130, 31);
                screenGraphics.drawLine(0, 33, 130, 33);
                screenGraphics.drawLine(0, 91, 130, 91);
                screenGraphics.drawLine(0, 89, 130, 89);
                screenGraphics.drawLine(0, 87, 130, 87);
                screenGraphics.setColor(6000848);
                screenGraphics.drawLine(0, 32, 130, 32);
                screenGraphics.drawLine(0, 88, 130, 88);
                screenGraphics.setColor(0);
                screenGraphics.drawLine(0, 34, 130, 34);
                screenGraphics.drawLine(0, 86, 130, 86);
                drawSoftKeys(screenGraphics, menuItems[menuItems.length - 2], menuItems[menuItems.length - 1]);
            }
            // The HUD cache and dirty flags are set to -1 because the scene was drawn into
            // pauseImage, not onto the screen the game will use next.
            screenGraphics = savedGraphics;
            hudCacheY = -1;
            hudCacheX = -1;
            dirtyFlags = -1;
            redrawFlag = 0;
        }
        screenGraphics.drawImage(pauseImage, 0, 0, 20);
        // Over the game only the menu is drawn. For states 23, 24 and 25 the backdrop is covered
        // with black and the menu is drawn alone.
        if (previousState == 16) {
            drawMenu(screenGraphics, 60);
        } else if (previousState != 23 && previousState != 25 && previousState != 24) {
            drawMenu(screenGraphics, 60);
            // Items are 8 pixels high and centred on y 60; with 4 items and cursor 1, itemY = 60 -
            // 16 + 8 = 52, or 57 when the first item's label is not 49.
            int itemY = 60 - menuSize * 8 / 2 + cursorIndex * 8;
            if ((menuItems[0] & 0xffff) != 49) {
                itemY += 5;
            }
            // bigFont uses palette 3 for two ticks and palette 0 for the next two, so the
            // highlighted item blinks.
            blinkCounter++;
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, itemY - 8, 130, 8);
            if (blinkCounter % 4 < 2) {
                bigFont.palette = 3;
            } else {
                bigFont.palette = 0;
            }
            // label 17 is shown as label 20 while it is highlighted
            if (menuItems[cursorIndex] == 17) {
                menuItems[cursorIndex] = 20;
            }
            bigFont.drawString(screenGraphics, getLabel(menuItems[cursorIndex] & 0xffff), 65, itemY, 33);
            if (menuItems[cursorIndex] == 20) {
                menuItems[cursorIndex] = 17;
            }
        } else {
            screenGraphics.setClip(0, 0, 130, 130);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 130, 130);
            drawSoftKeys(screenGraphics, menuItems[menuItems.length - 2], menuItems[menuItems.length - 1]);
            drawMenu(screenGraphics, 60);
        }
        finishFrame();
        // If the menu resumed the game this frame, the caches are reset again so the game repaints
        // everything.
        if (screenState == 16) {
            hudCacheY = -1;
            hudCacheX = -1;
            dirtyFlags = -1;
        }
    }

    /**
     * Shows one story page per cycle. On tick 1 it takes the next page and estimates its reveal
     * time, then reveals the text a few letters per tick, holds the page for 30 more ticks, and
     * moves on or waits on the last page.
     */
    private static void updateStory() {
        stateTicks++;
        screenGraphics.setClip(0, 0, 130, 130);
        if (stateTicks == 1 || redrawFlag != 0) {
            if (stateTicks == 1) {
                storyPage++;
                storyText = storyPages[storyPage];
                storyRevealed = 0;
                storyDuration = 0;
                // three ticks per word
                int pos = storyRevealed;
                // Each pass skips separators and then one word and adds 3, so trailing separators
                // count as an extra word. "Hi there." gives 9 ticks, and an empty page gives 0.
                while (pos < storyText.length()) {
                    for (; pos < storyText.length()
                            && (storyText.charAt(pos) == ' ' || storyText.charAt(pos) == '.' || storyText.charAt(pos) == ','); pos++) {}
                    for (; pos < storyText.length() && storyText.charAt(pos) != ' ' && storyText.charAt(pos) != '.'
                            && storyText.charAt(pos) != ','; pos++) {}
                    storyDuration += 3;
                }
            }
            drawSoftKeys(screenGraphics, 46, 47);
        }
        redrawFlag = 0;
        screenGraphics.drawImage(bufferImage, 0, 0, 20);
        drawStoryText();
        if ((keyState & 0x4020) != 0) {
            // While text is still appearing, the key completes the reveal and nothing else happens
            // this tick.
            if (stateTicks < storyDuration) {
                stateTicks = storyDuration;
                storyRevealed = storyText.length();
                return;
            }
            // Moving past the hold ends the page. On a middle page the check below resets
            // stateTicks to start the next page, and on the last page 0xc020 includes these bits,
            // so the story ends right away.
            stateTicks = storyDuration + 30 + 1;
        } else if ((keyState & 0x8000) != 0) {
            stateTicks = storyDuration + 30 + 1;
            storyPage = storyLastPage;
        } else if ((keyState & 0x10000) != 0) {
            storyText = null;
            endStory();
            releaseResources(true);
            while (stateStackTop >= 0) {
                popState();
            }
            prepareLoading(2);
            showMessage(getString(2, 109), 0L, screenState);
            redrawFlag = -1;
            return;
        }
        if (stateTicks > storyDuration + 30) {
            // Setting stateTicks to 0 makes the next call see 1, which advances storyPage.
            if (storyPage < storyLastPage) {
                stateTicks = 0;
                return;
            }
            if ((keyState & 0xc020) != 0) {
                storyText = null;
                switchScreen(4);
                return;
            }
        } else {
            // reveal the separators at once and up to four letters of a word per tick
            int pos;
            for (pos = storyRevealed; pos < storyText.length()
                    && (storyText.charAt(pos) == ' ' || storyText.charAt(pos) == '.' || storyText.charAt(pos) == ','); pos++) {}
            // Word letters are revealed only on a tick that revealed no separators; "Hello world"
            // goes "Hell", "o", then the space, "worl" and "d" over five ticks.
            if (pos == storyRevealed) {
                for (; pos < storyText.length() && pos < storyRevealed + 4 && storyText.charAt(pos) != ' ' && storyText.charAt(pos) != '.'
                        && storyText.charAt(pos) != ','; pos++) {}
            }
            storyRevealed = pos;
        }
    }

    /**
     * Draws the current page. In state 29 it limits drawing to the first storyRevealed characters,
     * blinks a cursor and shows a prompt; any other state draws the whole page.
     */
    private static void drawStoryText() {
        screenGraphics.setClip(0, 0, 130, 130);
        smallFont.palette = 0;
        if (screenState == 29) {
            Sprite.revealFrom = 0;
            // The reveal range is set only for this call and put back to -1 right after, so other
            // text drawn through Sprite is not cut short.
            Sprite.revealTo = storyRevealed;
            smallFont.drawText(screenGraphics, storyText, 9, 52, 106, 20);
            Sprite.revealFrom = -1;
            Sprite.revealTo = -1;
            // The cursor sits at the position drawText left in Sprite.cursorX and cursorY and
            // shows on even ticks.
            if ((stateTicks & 1) == 0) {
                smallFont.drawString(screenGraphics, "_", Sprite.cursorX, Sprite.cursorY + 3, 20);
            }
            smallFont.palette = 0;
            if (storyPage < storyLastPage) {
                smallFont.drawString(screenGraphics, getString(2, 195), 65, 129, 33);
            } else if (stateTicks >= storyText.length() >> 1) {
                smallFont.drawString(screenGraphics, getString(2, 196), 65, 129, 33);
            }
        } else {
            smallFont.drawText(screenGraphics, storyText, 9, 52, 106, 20);
        }
        // textOffset is reset to 0 after every call, whichever branch drew the page.
        smallFont.textOffset = 0;
    }

    /**
     * Splits one text into pages for the story screens by word wrapping. It measures each word,
     * counts the lines each page uses, starts a new page when the count reaches the limit or at
     * '#', and then cuts the text at those boundaries.
     */
    private static void paginateText(int group, int index, int width, int height) {
        String text = getString(group, index);
        int linesOnPage = 0;
        int pageCount = 1;
        // Page boundaries, with pageStarts[0] implicitly 0 and room for 20 entries; the last entry
        // written is the text length.
        int[] pageStarts = new int[20];
        int length = text.length();
        int lastBreak = 0;
        int lineWidth = 0;
        // Lines per page is the height divided by the line pitch; with a height of 60, lineSpacing
        // 2 and a font height of 8, that gives 6 lines.
        int linesPerPage = height / (smallFont.lineSpacing + (smallFont.fontInfo[0] & 0xff));
        for (int i = 0; i < length; i++) {
            // A word ends at a space, a '-' or the last character; at the last character the range
            // includes that character.
            if (text.charAt(i) == ' ' || text.charAt(i) == '-' || i == length - 1) {
                Sprite.measureFrom = lastBreak;
                if (i == length - 1) {
                    Sprite.measureTo = i + 1;
                } else {
                    Sprite.measureTo = i;
                }
                // pageStarts[pageCount] is still 0 here, because every write is followed by
                // pageCount++, so the whole text is measured and measureFrom and measureTo index
                // into it directly.
                smallFont.measure(text.substring(pageStarts[pageCount]));
                // When a word overflows the line it starts a new line with its own width, and the
                // page boundary falls at the break before that word.
                if ((lineWidth += Sprite.textWidth) > width) {
                    linesOnPage++;
                    lineWidth = Sprite.textWidth;
                    if (linesOnPage >= linesPerPage) {
                        pageStarts[pageCount] = lastBreak;
                        pageCount++;
                        linesOnPage = 0;
                    }
                }
                lastBreak = i;
            }
            if (text.charAt(i) == '\n') {
                Sprite.measureFrom = lastBreak;
                Sprite.measureTo = i + 1;
                smallFont.measure(text.substring(pageStarts[pageCount]));
                // A newline first counts any wrap caused by its last word and then the line it
                // ends, so either step can start a new page.
                if (lineWidth + Sprite.textWidth > width && ++linesOnPage >= linesPerPage) {
                    pageStarts[pageCount] = lastBreak;
                    pageCount++;
                    linesOnPage = 0;
                }
                if (++linesOnPage >= linesPerPage) {
                    pageStarts[pageCount] = lastBreak;
                    pageCount++;
                    linesOnPage = 0;
                }
                lastBreak = i;
                lineWidth = 0;
            }
            // '#' forces a new page
            if (text.charAt(i) == '#') {
                pageStarts[pageCount] = i;
                pageCount++;
                lastBreak = i;
                lineWidth = 0;
                linesOnPage = 0;
            }
        }
        // The final boundary is the text length, so n boundaries give n - 1 pages.
        pageStarts[pageCount++] = length;
        storyPages = new String[pageCount - 1];
        for (int i = 1; i < pageCount; i++) {
            int start = pageStarts[i - 1];
            int end = pageStarts[i];
            // Leading and trailing spaces and '#' marks are trimmed from each page.
            for (; text.charAt(start) == '#' || text.charAt(start) == ' '; start++) {}
            for (; text.charAt(end - 1) == '#' || text.charAt(end - 1) == ' '; end--) {}
            storyPages[i - 1] = text.substring(start, end);
        }
        Sprite.measureFrom = -1;
        Sprite.measureTo = -1;
        storyLastPage = storyPages.length - 1;
        // storyPage starts at -1 so updateStory's first tick advances it to page 0.
        storyPage = -1;
        stateTicks = 0;
    }

    /**
     * Label left-aligned at x 8 and value right-aligned at x 122 on the same row.
     */
    private static void drawScoreLine(Graphics graphics, int y, String label, int value) {
        smallFont.drawString(graphics, label, 8, y, 20);
        smallFont.drawString(graphics, "" + value, 122, y, 24);
    }

    /**
     * Renders the result for the level just completed into the buffer once, frees the common
     * assets on the next tick, and then blinks the result message until a key either returns to
     * state 33 for the next level or ends the run.
     */
    private static void updateLevelResult() {
        stateTicks++;
        // This is the level before nextLevel with wraparound, so nextLevel 0 means level 9 was
        // just completed.
        int completedLevel = (nextLevel + 10 - 1) % 10;
        int levelType = levelTypes[completedLevel];
        if (stateTicks == 1) {
            if (isBusy()) {
                stateTicks = 0;
                return;
            }
            prepareResultScreen(61, 58, 49, 45);
            // Integer percentages: with hitCount 30, missCount 10 and remainingCount 10, accuracy
            // shows 60% and scores 12000 in this layout or 6000 in the other.
            if (levelType == 1) {
                smallFont.palette = 0;
                drawScoreLine(bufferGraphics, 24, getString(2, 62), 1000 * (1 + completedLevel));
                drawScoreLine(bufferGraphics, 33,
                        getString(2, 70) + " " + (100 * hitCount / (missCount + remainingCount)) + "%",
                        20000 * hitCount / (missCount + remainingCount));
                drawScoreLine(bufferGraphics, 42, getString(2, 73) + " " + player.stats[21],
                        100 * player.stats[21]);
                drawScoreLine(bufferGraphics, 51, getString(2, 74) + " " + player.stats[22],
                        1000 * player.stats[22]);
                drawScoreLine(bufferGraphics, 60, getString(2, 67) + " " + continuesUsed, -2000 * continuesUsed);
                smallFont.drawString(bufferGraphics, getString(2, 30 + rankIndex), 8, 78, 20);
                smallFont.drawString(bufferGraphics, getString(2, 33 + rankIndex), 122, 78, 24);
            } else {
                smallFont.palette = 0;
                drawScoreLine(bufferGraphics, 24, getString(2, 62), 1000 * (1 + completedLevel));
                drawScoreLine(bufferGraphics, 33,
                        getString(2, 70) + " " + (100 * hitCount / (missCount + remainingCount)) + "%",
                        10000 * hitCount / (missCount + remainingCount));
                // With no targets the row shows 100% and the full 20000.
                if (targetTotal > 0) {
                    drawScoreLine(bufferGraphics, 42,
                            getString(2, 71) + " " + (100 * targetHits / targetTotal) + "%",
                            20000 * targetHits / targetTotal);
                } else {
                    drawScoreLine(bufferGraphics, 42, getString(2, 71) + " " + "100%", 20000);
                }
                drawScoreLine(bufferGraphics, 51, getString(2, 72) + " " + bonusCount, bonusCount * 300);
                drawScoreLine(bufferGraphics, 60, getString(2, 67) + " " + continuesUsed, -2000 * continuesUsed);
                smallFont.drawString(bufferGraphics, getString(2, 30 + rankIndex), 8, 78, 20);
                smallFont.drawString(bufferGraphics, getString(2, 33 + rankIndex), 122, 78, 24);
            }
            drawScoreLine(bufferGraphics, 96, getString(2, 68), totalScore);
            bufferGraphics.setColor(6000848);
            bufferGraphics.drawLine(8, 94, 122, 94);
            bufferGraphics.drawLine(8, 105, 122, 105);
            redrawFlag = -1;
        }
        // Everything shown is already in bufferImage by now, so the player and common frame data
        // can be dropped before garbage collection.
        if (stateTicks == 2) {
            sprites = null;
            player = null;
            Sprite2.commonFrames = null;
            Sprite2.commonData = null;
            mainEntity = null;
            System.gc();
        }
        redrawFlag = 0;
        screenGraphics.drawImage(bufferImage, 0, 0, 20);
        // The message is visible for 8 ticks out of every 16.
        if (stateTicks % 16 < 8) {
            bigFont.palette = 3;
            if (newRecord) {
                bigFont.drawString(screenGraphics, getString(2, 69), 65, 108, 17);
                bigFont.drawString(screenGraphics, getString(2, 82 + resultMessage), 65, 117, 17);
            } else {
                bigFont.drawString(screenGraphics, getString(2, 82 + resultMessage), 65, 112, 17);
            }
        }
        if ((keyState & 0x14020) != 0) {
            // After the last level the state stack is emptied and message 108 leads to state 6;
            // otherwise the next level and option are selected and state 33 starts fresh.
            if (nextLevel == 0) {
                while (stateStackTop >= 0) {
                    popState();
                }
                showMessage(getString(2, 108), -1L, 6);
                return;
            }
            selectedLevel = nextLevel;
            selectedOption = nextLevelOption;
            popState();
            screenState = 33;
            stateTicks = 0;
        }
    }
}
