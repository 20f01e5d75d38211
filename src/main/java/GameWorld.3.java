/*
 * GameWorld is the game's MIDP Canvas and keeps nearly all shared state in static fields that each
 * screen routine reads and writes: a page picker, a scrolling text roll, the gameplay tick, an
 * overlay menu over a captured frame, and a paged message reveal. banner selects the active screen
 * and previousState remembers where an overlay came from. frame counts ticks since a screen was
 * entered, so frame == 1 triggers one-time drawing, and a non-zero dirtyFlags forces a full
 * repaint. keyState holds this tick's pressed bits and keysHeld the held bits. Screens usually
 * prepare content through backBuffer and then copy backgroundImage to screenGraphics every tick.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameWorld extends Canvas implements Runnable {

    /**
     * Appended to the second line of the scrolling text.
     */
    public static String versionString = "x.x.x";
    public static String VERSION_PREFIX = "MI3";
    public static boolean holdCamera;
    public static int banner;
    public static int previousState;
    public static String[] labels;
    /**
     * Tick counter per screen. Routines increment it first, so resetting it to 0 makes the next
     * tick see 1 and redo its setup.
     */
    public static int frame = 0;
    public static int menuIndex2;
    public static Sprite smallFont;
    public static Sprite largeFont;
    public static Sprite[] sprites;
    public static Sprite tileLayerA;
    public static Sprite iconSprite;
    public static Sprite iconLayer;
    public static Actor camera;
    public static Actor player;
    public static Actor cameraTarget;
    public static int flashTimer2;
    public static boolean debugMode = false;
    public static int phase = 0;
    /**
     * Any non-zero value forces the next update to repaint everything. -1 is the value used to
     * request that.
     */
    public static int dirtyFlags = -1;
    public static int currentSound = 0;
    public static int animFrame;
    public static Graphics screenGraphics;
    public static int loadStep;
    /**
     * Stack depth that popState works down from. The abort path in updateMessageScroll pops until
     * it falls below 0.
     */
    public static int stackTop;
    public static int cursorRow;
    public static int[] levelData2;
    public static int clearColor;
    /**
     * Index of the last page in the page picker, which shows extraCount + 1 pages.
     */
    public static int extraCount;
    public static int currentPage;
    /**
     * Pixel y of each of the 72 scroll lines within the roll, or -1 for spacer lines that draw
     * nothing.
     */
    public static int[] lineOffsets;
    /**
     * Total roll height for the scroll text. flag wraps back to 0 when it reaches this value.
     */
    public static int chapter;
    public static int flag;
    public static int lastRow;
    public static int selectionCount;
    /**
     * Scroll speed in fixed point with 8 fractional bits. The position advances by scrollSpeed >>
     * 8 pixels per tick.
     */
    public static int scrollSpeed;
    public static int entryCount;
    public static int levelTimeFloor;
    public static int difficulty;
    public static int chapterIndex;
    /**
     * Selected entry index, used by the page dots, the arrow frame and the info panel strings.
     */
    public static int savedItem;
    public static int savedSub;
    public static int retryIndex;
    public static int killCount;
    public static boolean clearScreen;
    public static int messageIndex;
    public static int blinkPhase;
    /**
     * Number of characters of currentMessage revealed so far.
     */
    public static int bonusTimer2;
    /**
     * Tick budget for revealing the current message part, set to 3 ticks per counted word.
     */
    public static int menuOffset;
    public static String currentMessage;
    public static String[] messageParts;
    public static int animTick;
    public static int aniCounter;
    public static int blinkCounter;
    public static int countdown;
    public static int currentLevel;
    public static int autoSave;
    public static int flashTimer;
    public static int bonusTimer3;
    public static int flashCounter;
    public static int activeActorCount;
    public static int animStep;
    public static int focusIndex;
    public static int bannerTimer;
    public static Actor[] enemies;
    public static Actor[] backgroundActors;
    public static Actor[] activeActors;
    public static Actor[] effects;
    public static Actor[] backLayers;
    public static Actor[] items;
    public static Actor[] doorActors;
    public static Actor[] npcs;
    public static Actor[] bulletActors;
    public static Actor[] effectActors;
    public static Actor[] exitActors;
    public static boolean cutscene;
    public static boolean cutsceneVisible;
    public static Image backgroundImage;
    public static Graphics backBuffer;
    public static int cachedKeyA;
    public static int cachedKeyB;
    public static int keysHeld;
    public static int keyState;

    /**
     * Draws ten 6x6 squares 9 px apart from x = 43, so the last one sits at x = 124. Only the
     * square at savedItem gets the first colour.
     */
    private static void drawPageDots() {
        backBuffer.setClip(0, 0, 176, 220);

        for (int i = 0; i < 10; i++) {
            if (i == GameWorld.savedItem) {
                backBuffer.setColor(16777215);
            } else {
                backBuffer.setColor(5942750);
            }

            backBuffer.fillRect(43 + i * 9, 75, 6, 6);
        }
    }

    private static void drawHeader() {
        screenGraphics.setClip(0, 0, 176, 220);
        screenGraphics.drawImage(backgroundImage, 0, 0, 20);
        // Alternates between base frames 4 and 7 every two ticks, which makes the arrow blink.
        int arrowFrame = GameWorld.frame % 4 < 2 ? 4 : 7;
        if (GameWorld.banner != 33) {
            // The first entry uses the base frame, the last uses base + 2 and any middle entry
            // uses base + 1. With arrowFrame 7 and a middle entry, frame 8 is painted.
            if (savedItem == 0) {
                iconLayer.paintFrame(screenGraphics, arrowFrame, 88, 96, 0, 0, 0);
            } else if (savedItem == entryCount - 1) {
                iconLayer.paintFrame(screenGraphics, arrowFrame + 2, 88, 96, 0, 0, 0);
            } else {
                iconLayer.paintFrame(screenGraphics, arrowFrame + 1, 88, 96, 0, 0, 0);
            }
        }

        drawInfoPanel(screenGraphics);
    }

    private static void drawInfoPanel(Graphics graphics) {
        graphics.setClip(0, 0, 176, 220);
        GameWorld.smallFont.palette = 0;
        // Description text comes from table 2 at 13 + savedItem and the title from 3 + savedItem,
        // so entries map one-to-one onto consecutive strings.
        GameWorld.smallFont.drawTextBox(graphics, getString(2, 13 + GameWorld.savedItem), 88, 120, 176, 3);
        // An index at or beyond entryCount gets different palettes and the extra string 2/2 in
        // place of the two labels.
        if (savedItem < entryCount) {
            GameWorld.largeFont.palette = 3;
            GameWorld.largeFont.drawString(graphics, getString(2, 3 + GameWorld.savedItem), 88, 96, 3);
            GameWorld.smallFont.drawString(graphics, getLabel(17), 88, 135, 17);
            if (savedSub == 1) {
                GameWorld.smallFont.drawString(graphics, getLabel(15), 88, 145, 17);
            }
        } else {
            GameWorld.smallFont.palette = 4;
            GameWorld.smallFont.drawString(graphics, getString(2, 2), 88, 152, 17);
            GameWorld.largeFont.palette = 2;
            GameWorld.largeFont.drawString(graphics, getString(2, 3 + GameWorld.savedItem), 88, 96, 3);
        }

        graphics.setColor(6000848);
        graphics.drawLine(28, 90, 148, 90);
        graphics.drawLine(28, 102, 148, 102);
    }

    private static void drawLabelRow(int index) {
        // Does nothing until labels is loaded. The second label is chosen by index % 4, so any
        // non-negative index works.
        if (labels != null) {
            smallFont.drawString(screenGraphics, labels[4], 88, 204, 33);
            // Sprite.textWidth is read right after drawing labels[4], so the second label is
            // placed relative to the width the font holds at that point.
            smallFont.drawString(screenGraphics, labels[index % 4], 88 + (Sprite.textWidth >> 1), 204, 36);
        }

    }

    private static void updatePageSelect() {
        ++GameWorld.frame;
        // Bit 32768 leaves the screen. dirtyFlags is set to -1 so the restored screen repaints
        // fully.
        if ((GameWorld.keyState & 32768) != 0) {
            popState();
            GameWorld.dirtyFlags = -1;
        } else {
            if ((GameWorld.keyState & 65536) != 0) {
                ++currentPage;
                currentPage %= extraCount + 1;
                GameWorld.frame = 1;
            } else if ((GameWorld.keyState & 8256) != 0) {
                ++currentPage;
                currentPage %= extraCount + 1;
                GameWorld.frame = 1;
            } else if ((GameWorld.keyState & 4112) != 0) {
                // Adding extraCount modulo extraCount + 1 steps back one page without going
                // negative. With extraCount 3, page 0 becomes 3.
                currentPage += extraCount;
                currentPage %= extraCount + 1;
                GameWorld.frame = 1;
            }

            // Repaints only when the page changed, or on the first tick after entry. Other ticks
            // just copy the prepared image.
            if (GameWorld.frame == 1) {
                backBuffer.setClip(0, 0, 176, 220);
                backBuffer.setColor(-16777216);
                backBuffer.fillRect(0, 0, 176, 220);
                smallFont.palette = 3;
                smallFont.drawTextBox(backBuffer, getString(2, 111 + currentPage), 88, 110, 176, 3);
                backBuffer.setColor(-16777216);
                backBuffer.fillRect(68, 210, 41, 10);
                smallFont.palette = 3;
                // Shows the page number one-based, for example "2 / 4" on page index 1 with
                // extraCount 3.
                smallFont.drawString(backBuffer, "" + (currentPage + 1) + " / " + (extraCount + 1), 88, 218, 33);
                drawHud(backBuffer, 42, 49);
                smallFont.palette = 3;
                // The last page gets a different corner glyph from the others.
                if (currentPage != extraCount) {
                    smallFont.drawString(backBuffer, "a", 8, 219, 40);
                } else {
                    smallFont.drawString(backBuffer, "b", 8, 219, 40);
                }
            }

            screenGraphics.drawImage(backgroundImage, 0, 0, 20);
        }
    }

    private static void initScrollText() {
        lineOffsets = new int[72];
        int offset = 0;

        for (int line = 0; line < 72; ++line) {
            lineOffsets[line] = -1;
            String text;
            if ((text = getString(2, 114 + line)).length() == 0) {
                offset += 12;
            } else if (text.charAt(0) == '*') {
                offset += 48;
            } else if (text.charAt(0) == '-') {
                offset += 4;
            } else {
                lineOffsets[line] = offset;
                offset += 12;
            }
        }

        // Adds 100 px of trailing space, then rounds down to a multiple of 16. An offset of 500
        // gives 600 & -16 = 592.
        chapter = offset + 100 & -16;
        flag = 0;
        lastRow = -1;
        selectionCount = 0;
        // 512 in 8.8 fixed point starts the roll at 2 px per tick.
        scrollSpeed = 512;
        GameWorld.frame = 0;
        GameWorld.dirtyFlags = -1;
        GameWorld.banner = 10;
        // Clears the area of the ring buffer before any rows are rendered into it.
        backBuffer.setClip(0, 0, 192, 192);
        backBuffer.setColor(-16777216);
        backBuffer.fillRect(0, 0, 192, 192);
    }

    private static void updateScrollText() {
        ++GameWorld.frame;
        if ((GameWorld.keyState & 32768) != 0) {
            // lineOffsets is released on exit, so initScrollText must run again before the next
            // use.
            lineOffsets = null;
            popState();
            backBuffer.setClip(0, 0, 176, 220);
            backBuffer.setColor(0);
            backBuffer.fillRect(0, 0, 176, 220);
        } else {
            // The black screen, the two gradient bars and the HUD are painted only when a repaint
            // is requested. Later ticks redraw just the scrolling window between them.
            if (GameWorld.dirtyFlags != 0) {
                GameWorld.dirtyFlags = 0;
                screenGraphics.setClip(0, 0, 176, 220);
                screenGraphics.setColor(-16777216);
                screenGraphics.fillRect(0, 0, 176, 220);
                drawGradient(screenGraphics, 9);
                drawGradient(screenGraphics, 210);
                drawHud(screenGraphics, 42, 49);
            }

            int targetSpeed;
            // Held bits 2304 speed up to 2048 (8 px per tick) and bits 1028 stop the roll.
            // Otherwise the current speed is kept as the target.
            if ((keysHeld & 2304) != 0) {
                targetSpeed = 2048;
            } else if ((keysHeld & 1028) != 0) {
                targetSpeed = 0;
            } else {
                targetSpeed = scrollSpeed;
            }

            // Moves the speed a quarter of the way to the target each tick. From 512 toward 2048
            // it becomes (1536 + 2048) / 4 = 896.
            scrollSpeed = (3 * scrollSpeed + targetSpeed) / 4;
            flag += scrollSpeed >> 8;
            // Wraps the roll to loop forever. lastRow = -1 guarantees row 0 is rendered again even
            // if it matches the old row.
            if (flag >= chapter) {
                lastRow = -1;
                flag = 0;
            }

            // The roll is handled in 8 px rows. rowOffset is the sub-row scroll within the current
            // row.
            int row = flag / 8;
            int rowOffset = flag % 8;
            // A new row is rendered only when the position crosses an 8 px boundary, so at most
            // one strip is drawn per tick.
            if (row != lastRow) {
                lastRow = row;
                ++selectionCount;
                if (selectionCount == 26) {
                    selectionCount = 0;
                }

                // The back buffer is used as a ring of 26 rows, 8 pixels each
                int bufferY;
                // Writes the strip into the slot just before selectionCount. When selectionCount
                // is 0, -8 wraps to 200, the last of the 26 slots.
                if ((bufferY = (selectionCount - 1) * 8) < 0) {
                    bufferY += 208;
                }

                backBuffer.setClip(0, bufferY, 176, 8);
                backBuffer.setColor(-16777216);
                backBuffer.fillRect(0, bufferY, 176, 8);
                int rowTop = row * 8;
                int unusedCount = 0;

                for (int line = 0; line < 72; ++line) {
                    int lineY;
                    // A line is drawn if its 12 px height reaches into the strip.
                    if ((lineY = lineOffsets[line]) >= 0 && lineY + 12 >= rowTop) {
                        // Drawn lines have rising offsets, so the first line starting below the
                        // strip ends the search.
                        if (lineY > rowTop + 8) {
                            break;
                        }

                        String text = getString(2, 114 + line);
                        if (line == 1) {
                            text = "" + text + versionString;
                        }

                        smallFont.palette = 3;
                        // The y is shifted by bufferY - rowTop, and the clip set above keeps only
                        // the part of each line inside this 8 px strip.
                        smallFont.drawString(backBuffer, text, 88, bufferY + lineY - rowTop, 17);
                    }
                }
            }

            // The ring is shown in two pieces in the 200 px window from y = 10. With
            // selectionCount 5 and rowOffset 3 this is 165: ring rows 43 to 207 fill screen rows
            // 10 to 174.
            int visibleHeight = 208 - selectionCount * 8 - rowOffset;
            if (visibleHeight > 0) {
                if (visibleHeight > 200) {
                    visibleHeight = 200;
                }

                screenGraphics.setClip(0, 10, 176, visibleHeight);
                screenGraphics.drawImage(backgroundImage, 0, 10 - rowOffset - selectionCount * 8, 20);
            }

            // The rest of the window shows the ring from its top. In the example that is ring rows
            // 0 to 34 at screen rows 175 to 209, so the newest strip enters at the bottom.
            if (visibleHeight < 200) {
                screenGraphics.setClip(0, 10 + visibleHeight, 176, 200 - visibleHeight);
                screenGraphics.drawImage(backgroundImage, 0, 10 + visibleHeight, 20);
            }

            screenGraphics.setClip(0, 0, 176, 220);
        }
    }

    /**
     * Drops level graphics, level data and all actor arrays, with a System.gc pass after each
     * stage. A full release also drops every sprite, the player and the camera, and stops sounds.
     * A partial release keeps sprites[0] and any slot from 21 up, so sprites must be non-null and
     * hold at least 21 entries.
     */
    private static void releaseResources(boolean fullRelease) {
        GameWorld.tileLayerA = null;
        GameWorld.iconSprite = null;
        GameWorld.iconLayer = null;
        freeLevelData();

        if (fullRelease) {
            GameWorld.sprites = null;
            stopSounds();
        } else {
            for (int i = 1; i < 21; i++) {
                GameWorld.sprites[i] = null;
            }
        }

        System.gc();
        clearLevelState();
        resetLevelState();
        GameWorld.enemies = null;
        GameWorld.backgroundActors = null;
        GameWorld.activeActors = null;
        GameWorld.doorActors = null;
        GameWorld.backLayers = null;
        GameWorld.exitActors = null;
        GameWorld.effects = null;
        GameWorld.items = null;
        GameWorld.npcs = null;
        GameWorld.bulletActors = null;
        GameWorld.effectActors = null;
        Actor.cameraTarget = null;
        Actor.backUnit = null;
        GameWorld.cameraTarget = null;

        if (fullRelease) {
            GameWorld.player = null;
            Actor.cache = null;
            Actor.camera = null;
            GameWorld.camera = null;
        }

        System.gc();
    }

    /**
     * Runs one gameplay tick. Debug keys are checked first, then the pause key, then actors,
     * cameras, drawing, and finally the death and retry prompt in phase 1.
     */
    private static void updateGameplay() {
        if (debugMode && GameWorld.phase == 0 && (GameWorld.keyState & 0x40000) != 0) {
            player.health = 100;
            // Sets extra bits in activeActorCount along with the health refill. Kind 20510 also
            // gets params 21 and 22 set.
            GameWorld.activeActorCount |= 0x120000;
            if (GameWorld.player.kind == 20510) {
                GameWorld.player.params[21] = 10;
                GameWorld.player.params[22] = 5;
            }
        }

        if (debugMode && GameWorld.phase == 0 && (GameWorld.keyState & 0x80000) != 0) {
            resetGame();
        } else {
            if (GameWorld.phase == 0 && (GameWorld.keyState & 32768) != 0) {
                // The pause menu saves the current screen in previousState so it can return there,
                // and the state stack is pushed first.
                pushState();
                GameWorld.previousState = GameWorld.banner;
                GameWorld.banner = 17;
                openMenu(3, 1);
                GameWorld.dirtyFlags = -1;
                return;
            }

            updateActors();
            // updateActors may switch screens. If banner is no longer 16, the rest of this tick is
            // skipped so nothing is drawn over the new screen.
            if (GameWorld.banner != 16) {
                return;
            }

            updateCamera();
            updateCamera2();
            if (cutscene && !GameWorld.cutsceneVisible) {
                drawFrame();
            } else {
                drawOverlay();
            }
            animateActors();
            // A one-shot request that blanks the screen once and sets activeActorCount to -1.
            if (GameWorld.clearScreen) {
                GameWorld.clearScreen = false;
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 176, 220);
                GameWorld.activeActorCount = -1;
            }

            // Phase 1 begins only when the player is in state 2 and its animation has reached the
            // last frame, so the final frame is shown before the prompt.
            if (GameWorld.phase == 0 && GameWorld.player.state == 2 && GameWorld.player.isAtLastFrame()) {
                GameWorld.phase = 1;
                stopSounds();
                playSound(6);
            }

            // Every phase 1 tick repaints the bottom panel from y = 158 with string 110 and waits
            // for one of the two keys.
            if (GameWorld.phase == 1) {
                screenGraphics.setClip(0, 0, 176, 220);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 158, 176, 60);
                screenGraphics.setColor(7829367);
                screenGraphics.drawLine(0, 159, 176, 159);
                screenGraphics.setColor(16777215);
                screenGraphics.drawLine(0, 160, 176, 160);
                GameWorld.largeFont.palette = 2;
                GameWorld.largeFont.drawTextBox(screenGraphics, getString(2, 110), 88, 190, 176, 3);
                drawHud(screenGraphics, 32, 48);
                if ((GameWorld.keyState & 32768) != 0) {
                    handleCommand(32);
                } else {
                    // A retry counts in killCount, resets retryIndex, rebuilds actors from
                    // loadLevel and restarts via resetLevel(4).
                    if ((GameWorld.keyState & 65536) != 0) {
                        ++killCount;
                        GameWorld.retryIndex = 0;
                        clearActorLists();
                        loadLevel();
                        resetLevel(4);
                        GameWorld.activeActorCount = -1;
                        return;
                    }

                }
            }
        }
    }

    private static void updateStoryScreen() {
        ++GameWorld.frame;
        // Only on the first tick after coming from gameplay is the captured frame framed by top
        // and bottom bars and the unhighlighted item list. This becomes the static background.
        if (GameWorld.frame == 1 && GameWorld.previousState == 16) {
            System.gc();
            backBuffer.setClip(0, 0, 176, 220);
            backBuffer.setColor(0);
            backBuffer.fillRect(0, 0, 176, 220); // Clear the screen
            backBuffer.setColor(8259);
            backBuffer.fillRect(0, 0, 176, 34); // Draw the top bar
            backBuffer.fillRect(0, 176, 176, 44); // Draw the bottom bar
            backBuffer.setColor(12131);
            backBuffer.drawLine(0, 29, 176, 29);
            backBuffer.drawLine(0, 31, 176, 31);
            backBuffer.drawLine(0, 33, 176, 33);
            backBuffer.drawLine(0, 181, 176, 181);
            backBuffer.drawLine(0, 179, 176, 179);
            backBuffer.drawLine(0, 177, 176, 177);
            backBuffer.setColor(6000848);
            backBuffer.drawLine(0, 32, 176, 32);
            backBuffer.drawLine(0, 178, 176, 178);
            backBuffer.setColor(0);
            backBuffer.drawLine(0, 34, 176, 34);
            backBuffer.drawLine(0, 176, 176, 176);
            int savedRow = cursorRow;
            // cursorRow is set to -1 during this draw so no highlight is baked into the
            // background, then restored.
            cursorRow = -1;
            drawMenuItems(backBuffer, 105);
            cursorRow = savedRow;
            GameWorld.dirtyFlags = 0;
        }

        // After states 23, 24 and 25 the whole list is redrawn on black every tick instead of over
        // the background image.
        if (GameWorld.previousState == 23 || GameWorld.previousState == 25 || GameWorld.previousState == 24) {
            screenGraphics.setClip(0, 0, 176, 220);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 176, 220);
            // The last two entries of levelData2 supply the two HUD arguments.
            drawHud(screenGraphics, GameWorld.levelData2[GameWorld.levelData2.length - 2], GameWorld.levelData2[GameWorld.levelData2.length - 1]);
            drawMenuItems(screenGraphics, 105);
        } else {
            screenGraphics.setClip(0, 0, 176, 220);
            screenGraphics.drawImage(backgroundImage, 0, 0, 0);
            drawHud(screenGraphics, GameWorld.levelData2[GameWorld.levelData2.length - 2], GameWorld.levelData2[GameWorld.levelData2.length - 1]);
            // Centres the rows around y = 105 and moves down 10 px per row. With clearColor 4 and
            // cursorRow 1, textY = 105 - 20 + 10 = 95, plus 5 when the low 16 bits of the first
            // entry are not 49.
            int textY = 105 - (GameWorld.clearColor * 10) / 2 + GameWorld.cursorRow * 10;
            if ((GameWorld.levelData2[0] & 65535) != 49) {
                textY += 5;
            }

            ++GameWorld.animFrame;
            screenGraphics.setColor(0);
            // Blanks the 10 px strip above textY before drawing the blinking label. The palette
            // switches every two ticks.
            screenGraphics.fillRect(0, textY - 10, 176, 10);
            if (GameWorld.animFrame % 4 < 2) {
                GameWorld.largeFont.palette = 3;
            } else {
                GameWorld.largeFont.palette = 0;
            }

            // An entry of 17 is shown with label 20 and then restored, so the stored value never
            // changes.
            if (GameWorld.levelData2[cursorRow] == 17) {
                GameWorld.levelData2[cursorRow] = 20;
            }

            GameWorld.largeFont.drawString(screenGraphics, getLabel(GameWorld.levelData2[cursorRow] & 0xffff), 88, textY, 33);
            if (GameWorld.levelData2[cursorRow] == 20) {
                GameWorld.levelData2[cursorRow] = 17;
            }
        }

        handleInput();
        // Back in gameplay, the cached keys are cleared and a full repaint is forced so the menu
        // leaves nothing on screen.
        if (GameWorld.banner == 16) {
            GameWorld.cachedKeyB = -1;
            GameWorld.cachedKeyA = -1;
            GameWorld.activeActorCount = -1;
            GameWorld.dirtyFlags = -1;
        }
    }

    private static void updateMessageScroll() {
        ++GameWorld.frame;
        screenGraphics.setClip(0, 0, 176, 220);
        // On the first tick the next part is loaded and its reveal budget computed. The HUD is
        // repainted then or whenever a repaint is requested.
        if (GameWorld.frame == 1 || GameWorld.dirtyFlags != 0) {
            if (GameWorld.frame == 1) {
                ++messageIndex;
                currentMessage = messageParts[messageIndex];
                bonusTimer2 = 0;
                menuOffset = 0;

                // Reveal time: three ticks per word
                int pos = bonusTimer2;
                // Each pass skips a run of spaces, periods and commas, then one word, and adds 3.
                // "Hi there" gives 6. A trailing separator costs one more pass.
                while (pos < currentMessage.length()) {
                    while (pos < currentMessage.length()
                            && (currentMessage.charAt(pos) == ' ' || currentMessage.charAt(pos) == '.' || currentMessage.charAt(pos) == ',')) {
                        ++pos;
                    }

                    while (pos < currentMessage.length() && currentMessage.charAt(pos) != ' '
                            && currentMessage.charAt(pos) != '.' && currentMessage.charAt(pos) != ',') {
                        ++pos;
                    }

                    menuOffset += 3;
                }
            }

            drawHud(screenGraphics, 47, 46);
        }

        GameWorld.dirtyFlags = 0;
        screenGraphics.drawImage(backgroundImage, 0, 0, 20);
        drawMessageText();
        System.gc();
        // Bits 16416 either finish the reveal at once or, if it is already complete, skip the
        // remaining hold time.
        if ((GameWorld.keyState & 16416) != 0) {
            if (GameWorld.frame < menuOffset) {
                GameWorld.frame = menuOffset;
                bonusTimer2 = currentMessage.length();
                return;
            }

            GameWorld.frame = menuOffset + 30 + 1;
        } else if ((GameWorld.keyState & 65536) != 0) {
            // Jumps to the last part: it sets messageIndex to blinkPhase and lets the hold expire.
            GameWorld.frame = menuOffset + 30 + 1;
            messageIndex = blinkPhase;
        } else if ((GameWorld.keyState & 32768) != 0) {
            currentMessage = null;
            leaveStoryScreen();
            releaseResources(true);

            while (stackTop >= 0) {
                popState();
            }

            stopSounds();
            setInputLock(2);
            showMessage(getString(2, 109), 0L, GameWorld.banner);
            GameWorld.dirtyFlags = -1;
            return;
        }

        // After the reveal budget, each part is held for 30 more ticks. Setting frame to 0 makes
        // the next tick load the next part, while the last part waits for one of the bits 0x14020.
        if (GameWorld.frame > menuOffset + 30) {
            if (messageIndex < blinkPhase) {
                GameWorld.frame = 0;
                return;
            }

            if ((GameWorld.keyState & 0x14020) != 0) {
                currentMessage = null;
                resetLevel(4);
            }
        } else {
            int pos;
            // Each tick reveals either a whole run of separators or, if none sits at the position,
            // up to 4 characters of the word. "Hello world" grows to "Hell", "Hello", "Hello ",
            // "Hello worl", then the full text.
            for (pos = bonusTimer2; pos < currentMessage.length(); ++pos) {
                if (currentMessage.charAt(pos) != ' ' && currentMessage.charAt(pos) != '.' && currentMessage.charAt(pos) != ',') {
                    break;
                }
            }

            if (pos == bonusTimer2) {
                for (; pos < currentMessage.length(); ++pos) {
                    if (pos >= bonusTimer2 + 4
                            || currentMessage.charAt(pos) == ' '
                            || currentMessage.charAt(pos) == '.'
                            || currentMessage.charAt(pos) == ',') {
                        break;
                    }
                }
            }

            bonusTimer2 = pos;
        }
    }

    /**
     * Under banner 29, the text box draws only up to the reveal position, with an underscore caret
     * blinking every other tick. Sprite.mode and revealEnd are set back to -1 afterwards so later
     * text is drawn in full.
     */
    private static void drawMessageText() {
        screenGraphics.setClip(0, 0, 176, 220);
        smallFont.palette = 0;
        if (GameWorld.banner == 29) {
            Sprite.mode = 0;
            Sprite.revealEnd = bonusTimer2;
            smallFont.drawTextBox(screenGraphics, currentMessage, 13, 100, 150, 20);
            Sprite.mode = -1;
            Sprite.revealEnd = -1;
            if ((GameWorld.frame & 1) == 0) {
                // caretX and state are read from Sprite after drawTextBox.
                smallFont.drawString(screenGraphics, "_", Sprite.caretX, Sprite.state + 3, 20);
            }

            smallFont.palette = 0;
            // String 187 is shown while more parts follow. On the last part, string 188 appears
            // once frame reaches half the part's length.
            if (messageIndex < blinkPhase) {
                smallFont.drawString(screenGraphics, getString(2, 187), 88, 219, 33);
            } else if (GameWorld.frame >= currentMessage.length() >> 1) {
                smallFont.drawString(screenGraphics, getString(2, 188), 88, 219, 33);
            }
        } else {
            smallFont.drawTextBox(screenGraphics, currentMessage, 13, 100, 150, 20);
        }
    }

    /**
     * Splits one string into pages stored in messageParts. Text is wrapped word by word against
     * the width mode, and a page closes after linesPerPage lines, after a '\n' that fills the
     * page, or at a '#'. pageStarts has room for 20 boundaries, the final one included.
     */
    private static void wrapTextToLines(int table, int index, int mode, int boxHeight) {
        String text = getString(table, index);
        int lineCount = 0;
        int pageCount = 1;
        int[] pageStarts = new int[20];
        int length = text.length();
        int wordStart = 0;
        int lineWidth = 0;
        // Lines per page is boxHeight divided by smallFont.health plus the low byte of metrics[0].
        // With a divisor of 10 and a boxHeight of 100, that gives 10.
        int linesPerPage = boxHeight / (smallFont.health + (smallFont.metrics[0] & 255));

        int i;
        for (i = 0; i < length; ++i) {
            if (text.charAt(i) == ' ' || text.charAt(i) == '-' || i == length - 1) {
                // The word bounds are passed through Sprite.leftAlly and rightAlly, and the width
                // is read back from Sprite.textWidth. pageStarts[pageCount] is still 0 here, so
                // the full text is passed and the bounds index it directly.
                Sprite.leftAlly = wordStart;
                if (i == length - 1) {
                    Sprite.rightAlly = i + 1;
                } else {
                    Sprite.rightAlly = i;
                }

                smallFont.measureText(text.substring(pageStarts[pageCount]));
                // If adding the word would exceed the width, a new line starts holding just this
                // word. If that fills the page, the page is cut at the word's start.
                if ((lineWidth += Sprite.textWidth) > mode) {
                    ++lineCount;
                    lineWidth = Sprite.textWidth;
                    if (lineCount >= linesPerPage) {
                        pageStarts[pageCount] = wordStart;
                        ++pageCount;
                        lineCount = 0;
                    }
                }

                wordStart = i;
            }

            // A newline may first count a wrapped line, then always ends the current line, so one
            // '\n' can close a page.
            if (text.charAt(i) == '\n') {
                Sprite.leftAlly = wordStart;
                Sprite.rightAlly = i + 1;
                smallFont.measureText(text.substring(pageStarts[pageCount]));
                if (lineWidth + Sprite.textWidth > mode && ++lineCount >= linesPerPage) {
                    pageStarts[pageCount] = wordStart;
                    ++pageCount;
                    lineCount = 0;
                }

                if (++lineCount >= linesPerPage) {
                    pageStarts[pageCount] = wordStart;
                    ++pageCount;
                    lineCount = 0;
                }

                wordStart = i;
                lineWidth = 0;
            }

            // '#' forces a page boundary at its own position. It is stripped later.
            if (text.charAt(i) == '#') {
                pageStarts[pageCount] = i;
                ++pageCount;
                wordStart = i;
                lineWidth = 0;
                lineCount = 0;
            }
        }

        // The text length closes the last page. pageStarts[0] stays 0, so the pages are the spans
        // between consecutive entries.
        pageStarts[pageCount++] = length;
        messageParts = new String[pageCount - 1];

        for (i = 1; i < pageCount; ++i) {
            int start = pageStarts[i - 1];
            int end = pageStarts[i];

            // Removes leading and trailing '#' and spaces from each page.
            while (text.charAt(start) == '#' || text.charAt(start) == ' ') {
                ++start;
            }

            while (text.charAt(end - 1) == '#' || text.charAt(end - 1) == ' ') {
                --end;
            }

            messageParts[i - 1] = text.substring(start, end);
        }

        Sprite.leftAlly = -1;
        Sprite.rightAlly = -1;
        blinkPhase = messageParts.length - 1;
        // messageIndex starts at -1 so the first update, seeing frame 1, advances it to part 0.
        // blinkPhase marks the last part.
        messageIndex = -1;
        GameWorld.frame = 0;
    }

    /**
     * Draws one row of two columns on the 176 px wide screen, the label starting at x 22 and the
     * number ending at x 154.
     */
    private static void drawLabeledValue(Graphics graphics, int y, String label, int value) {
        smallFont.drawString(graphics, label, 22, y, 20); // Draw the label on the left
        smallFont.drawString(graphics, "" + value, 154, y, 24); // Draw the value on the right
    }

}
