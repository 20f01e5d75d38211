/*
 * Runs the menu, help, credits, story and in-game screens of a game, with all state held in static
 * fields. Most screens draw into the off-screen backBuffer through backGraphics and then copy it
 * to screenGraphics, a 128x116 surface. Each per-frame update advances frameCounter and reads the
 * keysPressed and keysHeld bit masks. A frameCounter of 1 or a nonzero redrawState tells a screen
 * to rebuild its back-buffer content. Screens change through state, previousState and
 * pushState/popState, and releaseResources drops sprite and level references so the heap can be
 * reclaimed before new data loads.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member shown is static, so screens pass data to one another only through these fields.
 */
public final class ResourceLoader extends Canvas implements Runnable {
    public static String MIDLET_VERSION_STRING = "x.x.x";
    public static String SECONDARY_VERSION_STRING = "MI3";
    public static String[] stringTable;
    /**
     * Current screen id: 16 runs the game, 10 is set by initCredits, and 29 makes drawStoryText
     * reveal text progressively.
     */
    public static int state;
    /**
     * updateMenu rebuilds its backdrop when this is 16, and draws a plain full-screen list when it
     * is 23, 24 or 25.
     */
    public static int previousState;
    /**
     * Index 4 is a fixed label; indices 0 to 3 are cycled by drawLoadingText.
     */
    public static String[] loadingStrings;
    /**
     * Screens reset this to 0 or 1, and the value 1 triggers their one-time drawing.
     */
    public static int frameCounter = 0;
    public static int tickCount;
    /**
     * volatile, so a write made on one thread is seen by a read on another.
     */
    public static volatile boolean running = false;
    public static Sprite mainSprite;
    public static Sprite font;
    public static Sprite titleFont;
    public static Sprite[] sprites;
    public static Sprite levelSprite;
    public static Sprite effectSprite;
    public static Sprite uiSprite;
    public static GameObject worldObject;
    public static GameObject player;
    public static GameObject levelObject;
    public static boolean cheatsEnabled = false;
    public static int levelStatus = 0;
    public static int levelSubStatus = 0;
    /**
     * -1 asks the active screen to repaint its static parts; screens set it to 0 once they have
     * done so.
     */
    public static int redrawState = -1;
    public static int displayMode;
    /**
     * Incremented each menu frame; bit 1 decides the highlight colour, so the colour flips every
     * two frames.
     */
    public static int blinkCounter;
    public static Graphics screenGraphics;
    /**
     * updateStory pops states until this drops below 0.
     */
    public static int stateStackDepth;
    public static int menuIndex;
    /**
     * The low 16 bits of an entry are a string id for getTileName; the last two entries are the
     * soft-key ids.
     */
    public static int[] menuItems;
    public static int menuItemCount;
    public static int lastHelpPage;
    public static int helpPage;
    /**
     * Pixel offset of each credit line from the top of the credits; -1 marks spacer lines, which
     * are never drawn.
     */
    public static int[] creditOffsets;
    /**
     * Total scroll length in pixels, a multiple of 16; scrolling wraps to 0 when it is reached.
     */
    public static int creditsHeight;
    public static int creditsScroll;
    /**
     * Last 8-pixel content row painted into the ring; -1 forces the next frame to paint one.
     */
    public static int creditsRow;
    /**
     * Ring slot from 0 to 12; this slot holds the oldest row, which is shown at the top of the
     * window.
     */
    public static int creditsBufferRow;
    /**
     * Scroll speed with 8 fractional bits, so 512 means 2 pixels per frame.
     */
    public static int creditsSpeed;
    public static int selectionCount;
    public static int selectionOffset;
    public static int selectionScroll;
    public static int selectionIndex;
    public static int selectionFlag;
    public static int levelProgress;
    public static int levelNumber;
    public static boolean clearScreenPending;
    public static int storyPage;
    public static int lastStoryPage;
    /**
     * Count of storyText characters shown so far.
     */
    public static int storyRevealed;
    /**
     * Frames needed to reveal the current page, at 3 per word.
     */
    public static int storyDuration;
    public static String storyText;
    public static String[] storyPages;
    public static int worldWidth;
    public static int worldHeight;
    public static int cameraX;
    public static int cameraY;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int objectCount;
    /**
     * Bit mask; several paths set it to -1, which turns on every bit.
     */
    public static int dirtyFlags;
    public static int score;
    public static int bonusScore;
    public static int timeLeft;
    public static GameObject[] actors;
    public static GameObject[] projectiles;
    public static GameObject[] pickups;
    public static GameObject[] effects;
    public static GameObject[] triggers;
    public static GameObject[] doors;
    public static GameObject[] platforms;
    public static GameObject[] decorations;
    public static GameObject[] spawners;
    public static GameObject[] hazards;
    public static GameObject[] markers;
    public static boolean splitView;
    public static boolean splitViewDisabled;
    public static Image backBuffer;
    public static Graphics backGraphics;
    /**
     * Set to -1 whenever the menu hands control back to the game.
     */
    public static int cachedViewX;
    public static int cachedViewY;
    /**
     * keysHeld holds keys that are down; keysPressed holds newly pressed keys, and the screens
     * test both with bit masks.
     */
    public static int keysHeld;
    public static int keysPressed;

    // Tiled panel with border, corners and a title above it
    private static void drawPanel(int x, int y, int width, int height, int titleId) {
        // The panel is tiled in 11-pixel cells with truncating division. For 121x72 this gives 11
        // columns and 6 rows, and the next line adds a 7th row so the 72-pixel height is fully
        // covered.
        int columns = width / 11;
        int rows = height / 11;
        ++rows;
        // The fill clip stops the extra row from painting below the panel.
        backGraphics.setClip(x, y, width, height);
        int column = 0;
        while(column < columns) {
            int row;
            for(row = 0; row < rows; ++row) {
                uiSprite.paintFrame(backGraphics, 17, x + column * 11, y + row * 11, 0, 0, 0);
            }
            ++column;
        }
        // The edge clip limits horizontal spill to the panel width but spans the full screen
        // height, so the bottom edge at y + height still shows.
        backGraphics.setClip(x, 0, width, 116);
        column = 0;
        while(column < columns) {
            uiSprite.paintFrame(backGraphics, 15, x + column * 11, y, 0, 0, 0);
            // The bottom edge reuses the top-edge frame 15, with 2 as the fifth argument.
            uiSprite.paintFrame(backGraphics, 15, x + column * 11, y + height, 2, 0, 0);
            ++column;
        }
        // The side clip limits vertical spill to the panel height; the right side reuses frame 16
        // with 1 as the fifth argument.
        backGraphics.setClip(0, y, 128, height);
        int row = 0;
        while(row < rows) {
            uiSprite.paintFrame(backGraphics, 16, x, y + row * 11, 0, 0, 0);
            uiSprite.paintFrame(backGraphics, 16, x + width, y + row * 11, 1, 0, 0);
            ++row;
        }
        // The corners are painted last so they cover the ends of the edge tiles, and the clip is
        // restored to the full screen first.
        backGraphics.setClip(0, 0, 128, 116);
        uiSprite.paintFrame(backGraphics, 11, x, y, 0, 0, 0);
        uiSprite.paintFrame(backGraphics, 12, x + width, y, 0, 0, 0);
        uiSprite.paintFrame(backGraphics, 13, x, y + height, 0, 0, 0);
        uiSprite.paintFrame(backGraphics, 14, x + width, y + height, 0, 0, 0);
        font.textColor = 0;
        // The title is drawn 8 pixels above the panel's top edge, offset 29 pixels in from its
        // left.
        font.drawString(backGraphics, getString(2, titleId), x + 29, y - 10 + 2, 17);
    }

    /**
     * Paints the shared menu backdrop into the back buffer: a middle band, header and footer bands
     * with separator lines, the 121x72 panel at (3, 27), the wrapped header string and the soft
     * keys. Every state branch passes the same panel geometry.
     */
    private static void drawMenuScreen(int headerId, int panelTitleId, int leftKey, int rightKey) {
        backGraphics.setClip(0, 0, 128, 116);
        backGraphics.setColor(5424);
        backGraphics.fillRect(0, 16, 128, 86);
        backGraphics.setColor(8259);
        backGraphics.fillRect(0, 0, 128, 16);
        backGraphics.fillRect(0, 102, 128, 14);
        backGraphics.setColor(12131);
        backGraphics.drawLine(0, 15, 128, 15);
        backGraphics.drawLine(0, 103, 128, 103);
        backGraphics.setColor(328965);
        backGraphics.drawLine(0, 17, 128, 17);
        backGraphics.drawLine(0, 101, 128, 101);
        if(state == 7) {
            drawPanel(3, 27, 121, 72, panelTitleId);
        }
        else if(state != 12 && state != 33) {
            if(state != 30 && state != 31 && state != 32 && state != 19) {
                if(state != 29 && state != 15) {
                    drawPanel(3, 27, 121, 72, panelTitleId);
                }
                else {
                    drawPanel(3, 27, 121, 72, panelTitleId);
                }
            }
            else {
                drawPanel(3, 27, 121, 72, panelTitleId);
            }
        }
        else {
            drawPanel(3, 27, 121, 72, panelTitleId);
        }
        titleFont.textColor = 2;
        titleFont.drawWrapped(backGraphics, getString(2, headerId), 64, 8, 128, 3);
        ResourceLoader.drawSoftKeys(backGraphics, leftKey, rightKey);
    }

    /**
     * Draws ten 5x5 squares spaced 8 pixels apart from x=25; only the one at selectionIndex gets
     * the first colour, so an index outside 0 to 9 leaves none highlighted.
     */
    private static void drawPageDots() {
        backGraphics.setClip(0, 0, 128, 116);
        int dot;
        for(dot = 0; dot < 10; ++dot) {
            if(dot == selectionIndex) {
                backGraphics.setColor(16777215);
            }
            else {
                backGraphics.setColor(5942750);
            }

            backGraphics.fillRect(25 + dot * 8, 33, 5, 5);
        }
    }

    /**
     * Copies the prepared back buffer to the screen and overlays an animated marker before drawing
     * the selection text straight onto the screen.
     */
    private static void drawSelectionScreen() {
        screenGraphics.setClip(0, 0, 128, 116);
        screenGraphics.drawImage(backBuffer, 0, 0, 20);
        // The base frame alternates between 4 and 7 every two frames. For example, frameCounter 6
        // gives 6 % 4 = 2, so base 7; on the last item this becomes frame 9.
        int frame = frameCounter % 4 < 2 ? 4 : 7;
        // State 33 shows no marker; otherwise first, middle and last items use offsets 0, 2 and 1.
        if(state != 33) {
            if(selectionIndex == 0) {
                uiSprite.paintFrame(screenGraphics, frame, 64, 46, 0, 0, 0);
            }
            else if(selectionIndex == selectionCount - 1) {
                uiSprite.paintFrame(screenGraphics, frame + 2, 64, 46, 0, 0, 0);
            }
            else {
                uiSprite.paintFrame(screenGraphics, frame + 1, 64, 46, 0, 0, 0);
            }
        }

        ResourceLoader.drawSelectionInfo(screenGraphics);
    }

    /**
     * Description string 13 + selectionIndex and title string 3 + selectionIndex come from table
     * 2. The label rows appear only while selectionIndex is below selectionCount.
     */
    private static void drawSelectionInfo(Graphics graphics) {
        graphics.setClip(0, 0, 128, 116);
        font.leading = 0;
        font.textColor = 0;
        font.drawWrapped(graphics, getString(2, 13 + selectionIndex), 64, 62, 128, 3);
        // The style is cleared after the description so the labels below are drawn without it.
        font.clearStyle();
        if(selectionIndex < selectionCount) {
            titleFont.textColor = 3;
            titleFont.drawString(graphics, getString(2, selectionIndex + 3), 64, 47, 3);
            font.drawString(graphics, ResourceLoader.getTileName(17), 64, 77, 17);
            if(selectionFlag == 1) {
                // The second label appears only when selectionFlag is exactly 1.
                font.drawString(graphics, ResourceLoader.getTileName(15), 64, 87, 17);
            }
        }
        else {
            // An index at or beyond selectionCount shows string 2 in colour 4 and the title in
            // colour 2.
            font.textColor = 4;
            font.drawString(graphics, getString(2, 2), 64, 83, 17);
            titleFont.textColor = 2;
            titleFont.drawString(graphics, getString(2, selectionIndex + 3), 64, 47, 3);
        }

        graphics.setColor(6000848);
        graphics.drawLine(17, 42, 110, 42);
        graphics.drawLine(17, 52, 110, 52);
    }

    /**
     * Does nothing while loadingStrings is null.
     */
    private static void drawLoadingText(int step) {
        if(ResourceLoader.loadingStrings != null) {
            font.drawString(ResourceLoader.screenGraphics, ResourceLoader.loadingStrings[4], 64, 112, 33);
            // step % 4 cycles the four suffix strings. They start just right of centre, offset by
            // half of Sprite.charWidth rounded up; for example, charWidth 7 gives x = 64 + 3 + 1 =
            // 68.
            font.drawString(ResourceLoader.screenGraphics, ResourceLoader.loadingStrings[step % 4], 64 + (Sprite.charWidth >> 1) + Sprite.charWidth % 2, 112, 36);
        }
    }

    private static void updateHelp() {
        ++frameCounter;
        // Leaving help pops the state, and redrawState -1 makes the restored screen repaint.
        if((keysPressed & 0x8000) != 0) {
            popState();
            redrawState = -1;
            return;
        }

        if((keysPressed & 0x10000) != 0) {
            // Paging wraps over lastHelpPage + 1 pages; with lastHelpPage 3, page 3 goes to 4 % 4
            // = 0. Masks 0x10000 and 0x2040 both step forward.
            helpPage = (helpPage + 1) % (lastHelpPage + 1);
            frameCounter = 1;
        }
        else if((keysPressed & 0x2040) != 0) {
            helpPage = (helpPage + 1) % (lastHelpPage + 1);
            frameCounter = 1;
        }
        else if((keysPressed & 0x1010) != 0) {
            // Adding lastHelpPage steps back by one modulo the page count, so page 0 goes to 3 % 4
            // = 3 without going negative.
            helpPage = (helpPage + lastHelpPage) % (lastHelpPage + 1);
            // Setting frameCounter to 1 makes the block below redraw the new page this frame.
            frameCounter = 1;
        }

        // The page is composed into the back buffer only on frame 1; later frames just copy it.
        if(frameCounter == 1) {
            ResourceLoader.backGraphics.setClip(0, 0, 128, 116);
            // setColor keeps only the low 24 bits, so 0xFF000000 paints black.
            ResourceLoader.backGraphics.setColor(-16777216);
            ResourceLoader.backGraphics.fillRect(0, 0, 128, 116);
            font.textColor = 3;
            // Help page text is string helpPage + 111 from table 2.
            font.drawWrapped(ResourceLoader.backGraphics, getString(2, ResourceLoader.helpPage + 111), 64, 58, 128, 3);
            ResourceLoader.backGraphics.setColor(-16777216);
            // The page-number box is blanked before the "n / m" counter is drawn.
            ResourceLoader.backGraphics.fillRect(44, 106, 41, 10);
            font.textColor = 3;
            font.drawString(ResourceLoader.backGraphics, "" + (helpPage + 1) + " / " + (lastHelpPage + 1), 64, 114, 33);
            ResourceLoader.drawSoftKeys(ResourceLoader.backGraphics, 42, 49);
            font.textColor = 3;
            // The corner glyph differs on the last page.
            if(helpPage == lastHelpPage) {
                font.drawString(ResourceLoader.backGraphics, "b", 126, 115, 40);
            }
            else {
                font.drawString(ResourceLoader.backGraphics, "a", 126, 115, 40);
            }
        }

        ResourceLoader.screenGraphics.drawImage(ResourceLoader.backBuffer, 0, 0, 20);
    }

    // Lays out the credit lines: '*' lines add a large gap, '-' lines a small one
    private static void initCredits() {
        // The credits are 78 lines, taken from table 2 ids 115 to 192.
        ResourceLoader.creditOffsets = new int[78];
        int offset = 0;
        int line;
        for(line = 0; line < 78; ++line) {
            ResourceLoader.creditOffsets[line] = -1;
            String text = getString(2, line + 115);
            // An empty line adds 12 pixels, '*' adds 48 and '-' adds 4, and all three keep offset
            // -1. For example, lines "A", "", "*", "B" place A at 0 and B at 12 + 12 + 48 = 72.
            if(text.length() == 0) {
                offset += 12;
            }
            else if(text.charAt(0) == '*') {
                offset += 48;
            }
            else if(text.charAt(0) == '-') {
                offset += 4;
            }
            else {
                ResourceLoader.creditOffsets[line] = offset;
                offset += 12;
            }
        }

        // Adds 100 pixels of tail and clears the low 4 bits; for example, 900 becomes 1000 & ~15 =
        // 992.
        ResourceLoader.creditsHeight = (offset + 100) & ~0xf;
        ResourceLoader.creditsScroll = 0;
        // -1 makes the first update paint row 0.
        ResourceLoader.creditsRow = -1;
        ResourceLoader.creditsBufferRow = 0;
        ResourceLoader.creditsSpeed = 512;
        ResourceLoader.frameCounter = 0;
        ResourceLoader.redrawState = -1;
        ResourceLoader.state = 10;
        // The clear covers 143x110, wider than the 128-pixel screen.
        ResourceLoader.backGraphics.setClip(0, 0, 143, 110);
        ResourceLoader.backGraphics.setColor(-16777216);
        ResourceLoader.backGraphics.fillRect(0, 0, 143, 110);
    }

    // Scrolls the credits using the back buffer as a ring of 13 rows of 8 pixels
    private static void updateCredits() {
        ++frameCounter;
        // Exiting drops the offsets, pops the state and blanks the back buffer, so the next screen
        // does not see leftover credit rows.
        if((keysPressed & 0x8000) != 0) {
            ResourceLoader.creditOffsets = null;
            ResourceLoader.popState();
            ResourceLoader.backGraphics.setClip(0, 0, 128, 116);
            ResourceLoader.backGraphics.setColor(0);
            ResourceLoader.backGraphics.fillRect(0, 0, 128, 116);
            return;
        }

        // The frame, gradients and soft keys are painted once; later frames repaint only the
        // 96-pixel window from y=10 to 105.
        if(ResourceLoader.redrawState != 0) {
            ResourceLoader.redrawState = 0;
            ResourceLoader.screenGraphics.setClip(0, 0, 128, 116);
            ResourceLoader.screenGraphics.setColor(-16777216);
            ResourceLoader.screenGraphics.fillRect(0, 0, 128, 116);
            ResourceLoader.drawGradient(ResourceLoader.screenGraphics, 9);
            ResourceLoader.drawGradient(ResourceLoader.screenGraphics, 106);
            ResourceLoader.drawSoftKeys(ResourceLoader.screenGraphics, 42, 49);
        }

        int targetSpeed;
        // Holding a key in 0x900 eases toward 2048, which is 8 pixels per frame; a key in 0x404
        // eases toward 0, which pauses. Otherwise the speed is held.
        if((ResourceLoader.keysHeld & 0x900) != 0) {
            targetSpeed = 2048;
        }
        else if((ResourceLoader.keysHeld & 0x404) != 0) {
            targetSpeed = 0;
        }
        else {
            targetSpeed = ResourceLoader.creditsSpeed;
        }

        // Each frame closes a quarter of the gap, and integer division makes the rise settle below
        // the target. From 512, speed goes 896, 1184 and so on, then stops at 2045, which still
        // gives 7 pixels.
        ResourceLoader.creditsSpeed = ((ResourceLoader.creditsSpeed * 3) + targetSpeed) / 4;
        // Only whole pixels are applied and the fraction is dropped, so any speed below 256 does
        // not move the text.
        ResourceLoader.creditsScroll += ResourceLoader.creditsSpeed >> 8;
        if(ResourceLoader.creditsScroll >= ResourceLoader.creditsHeight) {
            ResourceLoader.creditsRow = -1;
            ResourceLoader.creditsScroll = 0;
        }

        int row = ResourceLoader.creditsScroll / 8;
        int rowOffset = ResourceLoader.creditsScroll % 8;
        if(row != ResourceLoader.creditsRow) {
            ResourceLoader.creditsRow = row;
            ResourceLoader.creditsBufferRow++;
            if(ResourceLoader.creditsBufferRow == 13) {
                ResourceLoader.creditsBufferRow = 0;
            }

            // The new row goes into the slot just before creditsBufferRow. Slot -1 wraps to y =
            // 96, since 13 slots of 8 pixels make 104.
            int bufferY = (ResourceLoader.creditsBufferRow - 1) * 8;
            if(bufferY < 0) {
                bufferY += 104;
            }

            ResourceLoader.backGraphics.setClip(0, bufferY, 128, 8);
            ResourceLoader.backGraphics.setColor(-16777216);
            ResourceLoader.backGraphics.fillRect(0, bufferY, 128, 8);
            // row now holds the content y of the row's top. Lines whose 12-pixel band overlaps row
            // to row + 8 are drawn, clipped to the slot. The break relies on offsets only
            // increasing, and spacer lines are skipped by their -1 offset.
            row *= 8;
            int line = 0;
            while(line < 78) {
                int lineY = ResourceLoader.creditOffsets[line];
                if((lineY >= 0) && (lineY + 12 >= row)) {
                    if(lineY > row + 8) {
                        break;
                    }

                    String text = ResourceLoader.getString(2, line + 115);
                    if(line == 1) {
                        text = text + ResourceLoader.MIDLET_VERSION_STRING;
                    }

                    ResourceLoader.font.textColor = 3;
                    ResourceLoader.font.drawString(ResourceLoader.backGraphics, text, 64, bufferY + lineY - row, 17);
                }

                ++line;
            }
        }

        // The ring is shown in two copies. The first runs from slot bufferTop + rowOffset to the
        // buffer's bottom; the second starts at buffer y=0 and fills the rest of the 96 rows. For
        // example, slot 10 with rowOffset 3 gives firstPart 21: buffer rows 83 to 103 go to screen
        // rows 10 to 30, then buffer rows 0 to 74 go to rows 31 to 105. The newest row ends up at
        // the bottom, so text enters from below.
        int bufferTop = ResourceLoader.creditsBufferRow * 8;
        int remaining = 104 - bufferTop;
        int firstPart = remaining - rowOffset;
        if(firstPart > 0) {
            if(firstPart > 96) {
                firstPart = 96;
            }

            ResourceLoader.screenGraphics.setClip(0, 10, 128, firstPart);
            ResourceLoader.screenGraphics.drawImage(ResourceLoader.backBuffer, 0, 10 - rowOffset - bufferTop, 20);
        }

        if(firstPart < 96) {
            ResourceLoader.screenGraphics.setClip(0, 10 + firstPart, 128, 96 - firstPart);
            ResourceLoader.screenGraphics.drawImage(ResourceLoader.backBuffer, 0, 10 + firstPart, 20);
        }

        ResourceLoader.screenGraphics.setClip(0, 0, 128, 116);
    }

    /**
     * A full release drops every sprite, the player, the world object and the shared tables. A
     * partial release keeps sprites[0], entries from 21 up, and the player and world data, so only
     * level-specific data is dropped.
     */
    private static void releaseResources(boolean full) {
        ResourceLoader.levelSprite = null;
        ResourceLoader.effectSprite = null;
        ResourceLoader.uiSprite = null;
        ResourceLoader.titleFont.setStyle(-1, 0, -1);
        ResourceLoader.font.setStyle(-1, 0, -1);
        // Font styles are reset before clearFonts so later text does not inherit them.
        ResourceLoader.clearFonts();
        if(full) {
            ResourceLoader.sprites = null;
            ResourceLoader.syncSoundPlayer();
        }
        else {
            int index;
            for(index = 1; index < 21; ++index) {
                ResourceLoader.sprites[index] = null;
            }
        }

        // Collection runs once after the sprites are dropped and again after the object arrays and
        // level tables are cleared.
        System.gc();
        ResourceLoader.resetLevelState();
        ResourceLoader.resetState();
        ResourceLoader.actors = null;
        ResourceLoader.projectiles = null;
        ResourceLoader.pickups = null;
        ResourceLoader.platforms = null;
        ResourceLoader.triggers = null;
        ResourceLoader.markers = null;
        ResourceLoader.effects = null;
        ResourceLoader.doors = null;
        ResourceLoader.decorations = null;
        ResourceLoader.spawners = null;
        ResourceLoader.hazards = null;
        GameObject.levelData = null;
        GameObject.levelTable = null;
        ResourceLoader.levelObject = null;
        if(full) {
            ResourceLoader.player = null;
            GameObject.sharedTable = null;
            GameObject.sharedData = null;
            ResourceLoader.worldObject = null;
        }

        System.gc();
    }

    private static void updateInGame() {
        try {
            // The cheat works only during play (levelStatus 0). It restores energy to 100 and
            // marks dirty bits 0x120000; type 20510 also has stats 21 and 22 set.
            if(ResourceLoader.cheatsEnabled && ResourceLoader.levelStatus == 0 && (ResourceLoader.keysPressed & 0x40000) != 0) {
                ResourceLoader.player.energy = 100;
                ResourceLoader.dirtyFlags |= 0x120000;
                if(ResourceLoader.player.type == 20510) {
                    ResourceLoader.player.stats[21] = 10;
                    ResourceLoader.player.stats[22] = 5;
                }
            }

            // Opening the pause screen saves the current state on the stack and in previousState,
            // then loads state 17. The return skips this frame's game update.
            if((ResourceLoader.levelStatus == 0) && ((ResourceLoader.keysPressed & 0x10000) != 0)) {
                ResourceLoader.pushState();
                ResourceLoader.previousState = ResourceLoader.state;
                ResourceLoader.state = 17;
                ResourceLoader.loadLevel(3, 1);
                ResourceLoader.redrawState = -1;
                return;
            }

            ResourceLoader.preUpdateGame();
            // preUpdateGame can change state; if it is no longer 16, objects are neither updated
            // nor drawn this frame.
            if(ResourceLoader.state != 16) {
                return;
            }

            ResourceLoader.updateGameObjects();
            ResourceLoader.updateGameView();
            if((ResourceLoader.splitView) && !ResourceLoader.splitViewDisabled) {
                ResourceLoader.renderAlternateView();
            }
            else {
                ResourceLoader.renderGameView();
            }

            ResourceLoader.renderOverlay();
            // The blank runs after the overlay, and dirtyFlags -1 marks every part for the next
            // frame.
            if(ResourceLoader.clearScreenPending) {
                ResourceLoader.clearScreenPending = false;
                ResourceLoader.screenGraphics.setColor(0);
                ResourceLoader.screenGraphics.fillRect(0, 0, 128, 116);
                ResourceLoader.dirtyFlags = -1;
            }

            // The levelStatus 0 guard means the completion sound starts only once, on the frame
            // the finished player is first seen in state 2.
            if((ResourceLoader.levelStatus == 0) && (ResourceLoader.player.state == 2) && (ResourceLoader.player.isFinished())) {
                ResourceLoader.levelStatus = 1;
                ResourceLoader.syncSoundPlayer();
                ResourceLoader.playSound(8);
            }

            // While levelStatus is 1, every frame repaints the bottom band with message 110 over
            // the game view and waits for a key.
            if(ResourceLoader.levelStatus != 1) {
                return;
            }

            ResourceLoader.screenGraphics.setClip(0, 0, 128, 116);
            ResourceLoader.screenGraphics.setColor(0);
            ResourceLoader.screenGraphics.fillRect(0, 74, 128, 46);
            ResourceLoader.screenGraphics.setColor(7829367);
            ResourceLoader.screenGraphics.drawLine(0, 75, 128, 75);
            ResourceLoader.screenGraphics.setColor(16777215);
            ResourceLoader.screenGraphics.drawLine(0, 76, 128, 76);
            ResourceLoader.titleFont.textColor = 2;
            ResourceLoader.titleFont.drawWrapped(ResourceLoader.screenGraphics, ResourceLoader.getString(2, 110), 64, 96, 128, 3);
            ResourceLoader.drawSoftKeys(ResourceLoader.screenGraphics, 0, 48);
            if((ResourceLoader.keysPressed & 0x8000) != 0) {
                ResourceLoader.handleCommand(32);
                return;
            }

            // Advancing to the next level rebuilds the object lists in place rather than reloading
            // through loadLevel.
            if((ResourceLoader.keysPressed & 0x10000) != 0) {
                ResourceLoader.levelNumber++;
                ResourceLoader.levelProgress = 0;
                ResourceLoader.clearObjectLists();
                ResourceLoader.loadObjectList();
                ResourceLoader.resetByMask(4);
                ResourceLoader.dirtyFlags = -1;
            }
        }
        catch(Exception exception) {
            System.out.println("InGame()");
            exception.printStackTrace();
        }
    }

    private static void updateMenu() {
        ++frameCounter;
        // The backdrop is rebuilt only on the first frame after leaving gameplay; in other cases
        // the existing back-buffer content is reused.
        if(frameCounter == 1 && ResourceLoader.previousState == 16) {
            System.gc();
            ResourceLoader.backGraphics.setClip(0, 0, 128, 116);
            ResourceLoader.backGraphics.setColor(0);
            ResourceLoader.backGraphics.fillRect(0, 0, 128, 116);
            ResourceLoader.backGraphics.setColor(8259);
            ResourceLoader.backGraphics.fillRect(0, 0, 128, 19);
            ResourceLoader.backGraphics.fillRect(0, 92, 128, 24);
            ResourceLoader.backGraphics.setColor(12131);
            ResourceLoader.backGraphics.drawLine(0, 14, 128, 14);
            ResourceLoader.backGraphics.drawLine(0, 16, 128, 16);
            ResourceLoader.backGraphics.drawLine(0, 18, 128, 18);
            ResourceLoader.backGraphics.drawLine(0, 97, 128, 97);
            ResourceLoader.backGraphics.drawLine(0, 95, 128, 95);
            ResourceLoader.backGraphics.drawLine(0, 93, 128, 93);
            ResourceLoader.backGraphics.setColor(6000848);
            ResourceLoader.backGraphics.drawLine(0, 17, 128, 17);
            ResourceLoader.backGraphics.drawLine(0, 94, 128, 94);
            ResourceLoader.backGraphics.setColor(0);
            ResourceLoader.backGraphics.drawLine(0, 19, 128, 19);
            ResourceLoader.backGraphics.drawLine(0, 92, 128, 92);
            // Draw the items with no selection into the back buffer
            int savedIndex = ResourceLoader.menuIndex;
            ResourceLoader.menuIndex = -1;
            ResourceLoader.drawLevelSprites(ResourceLoader.backGraphics, 55);
            ResourceLoader.menuIndex = savedIndex;
            ResourceLoader.redrawState = 0;
        }

        // From states 23, 24 and 25 the whole list is redrawn on a black screen every frame. Other
        // states copy the backdrop and repaint only the highlighted item.
        if(previousState != 23 && previousState != 25 && previousState != 24) {
            screenGraphics.setClip(0, 0, 128, 116);
            screenGraphics.drawImage(backBuffer, 0, 0, 0);
            ResourceLoader.drawSoftKeys(ResourceLoader.screenGraphics, menuItems[menuItems.length - 2], menuItems[menuItems.length - 1]);
            // Items are 8 pixels apart and centred on y=55, for example 5 items at index 2 give 55
            // - 20 + 16 = 51. The list shifts down 5 more pixels unless the first item's id is 49.
            int itemY = 55 - (menuItemCount * 8 / 2) + (menuIndex * 8);
            if((ResourceLoader.menuItems[0] & 0xFFFF) != 49) {
                itemY += 5;
            }

            ResourceLoader.blinkCounter = ResourceLoader.blinkCounter + 1;
            ResourceLoader.screenGraphics.setColor(0);
            // The 8-pixel strip ending at itemY is cleared so the alternating colours do not build
            // up over one another.
            ResourceLoader.screenGraphics.fillRect(0, itemY - 8, 128, 8);
            if((ResourceLoader.blinkCounter) % 4 < 2) {
                ResourceLoader.titleFont.textColor = 3;
            }
            else {
                ResourceLoader.titleFont.textColor = 0;
            }

            // Id 17 is shown with the text for 20, and the stored entry is put back to 17 right
            // after drawing.
            if(ResourceLoader.menuItems[ResourceLoader.menuIndex] == 17) {
                ResourceLoader.menuItems[ResourceLoader.menuIndex] = 20;
            }

            ResourceLoader.titleFont.drawString(ResourceLoader.screenGraphics, ResourceLoader.getTileName(ResourceLoader.menuItems[ResourceLoader.menuIndex] & 0xFFFF), 64, itemY, 33);
            if(ResourceLoader.menuItems[ResourceLoader.menuIndex] == 20) {
                ResourceLoader.menuItems[ResourceLoader.menuIndex] = 17;
            }
        }
        else {
            ResourceLoader.screenGraphics.setClip(0, 0, 128, 116);
            ResourceLoader.screenGraphics.setColor(0);
            ResourceLoader.screenGraphics.fillRect(0, 0, 128, 116);
            ResourceLoader.drawSoftKeys(ResourceLoader.screenGraphics, ResourceLoader.menuItems[ResourceLoader.menuItems.length - 2], ResourceLoader.menuItems[ResourceLoader.menuItems.length - 1]);
            ResourceLoader.drawLevelSprites(ResourceLoader.screenGraphics, 55);
        }

        ResourceLoader.refreshDisplay();
        // If refreshDisplay switched to the game, the cached view, dirtyFlags and redrawState are
        // all set to -1 so the game view repaints in full.
        if(state != 16) {
            return;
        }

        ResourceLoader.cachedViewY = -1;
        ResourceLoader.cachedViewX = -1;
        ResourceLoader.dirtyFlags = -1;
        ResourceLoader.redrawState = -1;
    }

    // Reveals the current story page a few characters per frame
    private static void updateStory() {
        ++frameCounter;
        ResourceLoader.screenGraphics.setClip(0, 0, 128, 116);
        // Both a new page and a redraw request repaint the soft keys, but only frame 1 moves to
        // the next page.
        if((frameCounter == 1) || (ResourceLoader.redrawState != 0)) {
            if(ResourceLoader.frameCounter == 1) {
                // wrapText leaves storyPage at -1, so the first pass shows page 0.
                ++ResourceLoader.storyPage;
                ResourceLoader.storyText = ResourceLoader.storyPages[ResourceLoader.storyPage];
                ResourceLoader.storyRevealed = 0;
                ResourceLoader.storyDuration = 0;
                // Three frames per word
                int position = ResourceLoader.storyRevealed;
                // Separators at the end of the text still cost 3 frames: "Go now." counts "Go",
                // "now" and the final ".", giving 9.
                while(position < ResourceLoader.storyText.length()) {
                    while((position < ResourceLoader.storyText.length()) && (ResourceLoader.storyText.charAt(position) == ' ' || ResourceLoader.storyText.charAt(position) == '.' || ResourceLoader.storyText.charAt(position) == ',')) {
                        ++position;
                    }

                    while((position < ResourceLoader.storyText.length()) && (ResourceLoader.storyText.charAt(position) != ' ') && (ResourceLoader.storyText.charAt(position) != '.') && (ResourceLoader.storyText.charAt(position) != ',')) {
                        ++position;
                    }

                    ResourceLoader.storyDuration += 3;
                }
            }

            ResourceLoader.drawSoftKeys(ResourceLoader.screenGraphics, 46, 47);
        }

        ResourceLoader.redrawState = 0;
        ResourceLoader.screenGraphics.drawImage(ResourceLoader.backBuffer, 0, 0, 20);
        ResourceLoader.drawStoryText();
        // The first press while text is still appearing reveals the whole page; a later press
        // skips the rest of the 30-frame hold.
        if((ResourceLoader.keysPressed & 0x4020) != 0) {
            if(ResourceLoader.frameCounter < ResourceLoader.storyDuration) {
                ResourceLoader.frameCounter = ResourceLoader.storyDuration;
                ResourceLoader.storyRevealed = ResourceLoader.storyText.length();
                return;
            }

            ResourceLoader.frameCounter = ResourceLoader.storyDuration + 30 + 1;
        }
        else if((ResourceLoader.keysPressed & 0x8000) != 0) {
            ResourceLoader.frameCounter = ResourceLoader.storyDuration + 30 + 1;
            // Jumping to the last page past its hold makes the check below see this same key, so
            // the story ends in this frame.
            ResourceLoader.storyPage = ResourceLoader.lastStoryPage;
        }
        else if((ResourceLoader.keysPressed & 0x10000) != 0) {
            // Aborting frees all resources, pops every stacked state, locks input and shows timed
            // message 109.
            ResourceLoader.storyText = null;
            ResourceLoader.clearStoryState();
            ResourceLoader.releaseResources(true);
            while(ResourceLoader.stateStackDepth >= 0) {
                ResourceLoader.popState();
            }

            ResourceLoader.setInputLock(2);
            ResourceLoader.startTimedMessage(ResourceLoader.getString(2, 109), 0L, ResourceLoader.state);
            ResourceLoader.redrawState = -1;
            return;
        }

        // After the 30-frame hold, a middle page resets frameCounter to 0 so the next frame's
        // increment to 1 loads the following page. The last page waits for a key in 0xc020.
        if(ResourceLoader.frameCounter > ResourceLoader.storyDuration + 30) {
            if(ResourceLoader.storyPage >= ResourceLoader.lastStoryPage) {
                if((ResourceLoader.keysPressed & 0xc020) == 0) {
                    return;
                }

                ResourceLoader.storyText = null;
                ResourceLoader.resetByMask(4);
                return;
            }

            ResourceLoader.frameCounter = 0;
            return;
        }

        // Each frame reveals either a whole run of separators or up to 4 characters of a word. For
        // "Hello world", storyRevealed goes 4, 5, 6, 10, 11.
        int position = ResourceLoader.storyRevealed;
        while((position < ResourceLoader.storyText.length()) && ((ResourceLoader.storyText.charAt(position) == ' ') || (ResourceLoader.storyText.charAt(position) == '.') || (ResourceLoader.storyText.charAt(position) == ','))) {
            ++position;
        }

        if(position == ResourceLoader.storyRevealed) {
            while((position < ResourceLoader.storyText.length()) && (position < ResourceLoader.storyRevealed + 4) && (ResourceLoader.storyText.charAt(position) != ' ') && (ResourceLoader.storyText.charAt(position) != '.') && (ResourceLoader.storyText.charAt(position) != ',')) {
                ++position;
            }
        }

        ResourceLoader.storyRevealed = position;
    }

    /**
     * Only state 29 limits drawing to the revealed range.
     */
    private static void drawStoryText() {
        ResourceLoader.screenGraphics.setClip(0, 0, 128, 116);
        ResourceLoader.font.textColor = 0;
        if(ResourceLoader.state == 29) {
            Sprite.selStart = 0;
            // The selection range confines the wrapped draw to the revealed characters and is
            // reset to -1 afterwards so other text draws in full.
            Sprite.selEnd = ResourceLoader.storyRevealed;
            ResourceLoader.font.leading = 0;
            ResourceLoader.font.drawWrapped(ResourceLoader.screenGraphics, ResourceLoader.storyText, 9, 56, 110, 20);
            Sprite.selStart = -1;
            Sprite.selEnd = -1;
            if((ResourceLoader.frameCounter & 1) == 0) {
                // The underscore cursor blinks, shown on even frames only.
                ResourceLoader.font.drawString(ResourceLoader.screenGraphics, "_", Sprite.cursorX, Sprite.cursorY + 3, 20);
            }

            ResourceLoader.font.textColor = 0;
            if(ResourceLoader.storyPage < ResourceLoader.lastStoryPage) {
                ResourceLoader.font.drawString(ResourceLoader.screenGraphics, getString(2, 194), 64, 115, 33);
                return;
            }

            // The last page shows footer 195 only once frameCounter reaches half the page's length
            // in characters.
            if(ResourceLoader.frameCounter >= (ResourceLoader.storyText.length() >> 1)) {
                ResourceLoader.font.drawString(ResourceLoader.screenGraphics, getString(2, 195), 64, 115, 33);
                return;
            }

            return;
        }

        ResourceLoader.font.drawWrapped(ResourceLoader.screenGraphics, ResourceLoader.storyText, 9, 56, 110, 20);
    }

    // Splits a text into pages; '#' forces a page break
    private static void wrapText(int table, int id, int maxWidth, int maxHeight) {
        String text = ResourceLoader.getString(table, id);
        int lineCount = 0;
        int pageCount = 1;
        // pageStarts[0] stays 0 from array creation, and later entries hold page break indexes;
        // the array holds 20 entries.
        int[] pageStarts = new int[20];
        int length = text.length();
        int wordStart = 0;
        int lineWidth = 0;
        // Lines per page is the height over one line's height; for example, maxHeight 60 with
        // leading 2 and a 10-pixel glyph gives 5.
        int linesPerPage = maxHeight / (ResourceLoader.font.leading + (ResourceLoader.font.charWidths[0] & 255));
        int index;
        for(index = 0; index < length; ++index) {
            // A space, a hyphen or the final character ends a word. The word's width is read back
            // from Sprite.charWidth after measure runs over the wrapStart to wrapEnd range.
            if(text.charAt(index) == ' ' || text.charAt(index) == '-' || index == length - 1) {
                Sprite.wrapStart = wordStart;
                if(index == length - 1) {
                    Sprite.wrapEnd = index + 1;
                }
                else {
                    Sprite.wrapEnd = index;
                }

                ResourceLoader.font.measure(text.substring(pageStarts[pageCount]));
                lineWidth += Sprite.charWidth;
                // An overflowing word starts a new line with its own width, and reaching
                // linesPerPage lines starts a new page at that word.
                if(lineWidth > maxWidth) {
                    ++lineCount;
                    lineWidth = Sprite.charWidth;
                    if(lineCount >= linesPerPage) {
                        pageStarts[pageCount] = wordStart;
                        ++pageCount;
                        lineCount = 0;
                    }
                }

                wordStart = index;
            }

            if(text.charAt(index) == '\n') {
                Sprite.wrapStart = wordStart;
                Sprite.wrapEnd = index + 1;
                ResourceLoader.font.measure(text.substring(pageStarts[pageCount]));
                // A newline first checks whether the last word overflowed, then counts the line
                // itself and resets the width.
                if(lineWidth + Sprite.charWidth > maxWidth && ++lineCount >= linesPerPage) {
                    pageStarts[pageCount] = wordStart;
                    ++pageCount;
                    lineCount = 0;
                }

                ++lineCount;
                if(lineCount >= linesPerPage) {
                    pageStarts[pageCount] = wordStart;
                    ++pageCount;
                    lineCount = 0;
                }

                wordStart = index;
                lineWidth = 0;
            }

            // A '#' starts a page right at that index, whatever the current line count.
            if(text.charAt(index) == '#') {
                pageStarts[pageCount] = index;
                ++pageCount;
                wordStart = index;
                lineWidth = 0;
                lineCount = 0;
            }
        }

        // length is added as the end of the last page, so pageCount - 1 pages are produced.
        pageStarts[pageCount++] = length;
        ResourceLoader.storyPages = new String[pageCount - 1];
        for(index = 1; index < pageCount; ++index) {
            int start = pageStarts[index - 1];
            int end = pageStarts[index];
            // Each page is trimmed of surrounding '#' and spaces before it is stored.
            while((text.charAt(start) == '#') || (text.charAt(start) == ' ')) {
                ++start;
            }

            while((text.charAt(end - 1) == '#') || (text.charAt(end - 1) == ' ')) {
                --end;
            }

            ResourceLoader.storyPages[index - 1] = text.substring(start, end);
        }

        Sprite.wrapStart = -1;
        Sprite.wrapEnd = -1;
        // storyPage -1 and frameCounter 0 make updateStory's first frame load page 0.
        ResourceLoader.lastStoryPage = ResourceLoader.storyPages.length - 1;
        ResourceLoader.storyPage = -1;
        ResourceLoader.frameCounter = 0;
    }

    /**
     * The label is drawn at x=8 with anchor 20 and the value at x=120 with anchor 24, both on the
     * same row.
     */
    private static void drawLabelValue(Graphics graphics, int y, String label, int value) {
        ResourceLoader.font.drawString(graphics, label, 8, y, 20);
        ResourceLoader.font.drawString(graphics, "" + value, 120, y, 24);
    }
}
