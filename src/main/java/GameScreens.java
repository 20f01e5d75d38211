/*
 * Static helpers for the menu pages, asset loading screens, framed info panels, paged text, result
 * and score tables, resource pack reading and the scrolling tile buffer, all sharing the public
 * static fields of this class and of GameScreen. Menu pages come from rows of
 * GameScreen.menuLinks: loadRow picks one, drawMenuItems draws it, handleInput moves the cursor
 * and performAction runs the chosen code, often pushing or popping GameScreen states. Resources
 * are read by loadResources, then readResource per entry (in ascending order when streamed), then
 * closeResources. handlePointer keeps a 192x208 wrapped tile buffer in step with the camera and
 * drawTiledBackground copies it to the screen. splitTextPages must run before updateTextScroll.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds only static members; all of its state lives in the public static fields below, which
 * GameScreen, MenuScreen and the drawing code read and write directly.
 */
public final class GameScreens {

    /* ---- shared drawing state ---- */
    public static Actor level;
    /**
     * Per-frame drawing target; most screens first copy backgroundImage onto it, then overlay what
     * changes each frame.
     */
    public static Graphics frameGraphics;
    public static Image backgroundImage;
    /**
     * Receives static panel content, painted mostly on a screen's first tick; clips for it are set
     * on GameScreen.backBufferGraphics just before drawing.
     */
    public static Graphics bufferGraphics;
    public static Sprite font;

    /* ---- menu navigation ---- */
    public static int pageIndex;
    /**
     * Index into rowData of the selected entry, kept in 1..rowData.length-3 by loadRow and
     * handleInput.
     */
    public static int cursorIndex;
    /**
     * Active menu row: element 0 holds the title id in its low 16 bits, elements 1..length-3 are
     * entries (low 16 bits an action code, plus flag bits), and the last two are the soft-key
     * actions; 49 stands for no entry.
     */
    public static int[] rowData;
    /**
     * selectableCount counts entries without the hide bit; enabledCount counts those that also
     * lack the disable bit.
     */
    public static int selectableCount;
    public static int enabledCount;

    /* ---- UI sprites ---- */
    public static Sprite spriteSetA;
    public static Sprite spriteSetB;
    public static Sprite spriteSetC;

    /* ---- resource pak state ---- */
    public static int resourceCount;
    /**
     * In streamed mode, the index of the next entry the open stream is positioned at.
     */
    public static int resourceCursor;
    /**
     * Entry i spans resourceOffsets[i] to resourceOffsets[i+1], so a pack with resourceCount
     * offsets holds resourceCount-1 entries.
     */
    public static int[] resourceOffsets;
    public static byte[][] resourceData;
    /**
     * Stays open only after loadResources without keepData; null otherwise.
     */
    public static InputStream resourceStream;

    /* ---- scroll tracking ---- */
    public static int lastCellY;
    /**
     * Last camera position in 16-pixel cells and in pixels; lastCellX and lastCellY both -1 mean
     * no previous position, forcing a full redraw.
     */
    public static int lastCellX;
    public static int lastPixelY;
    public static int lastPixelX;

    /* ---- camera / viewport bounds ---- */
    public static int clipX;
    /**
     * Viewport rectangle that drawClippedImage intersects every copy with.
     */
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;

    /* ---- dirty-rect tracking ---- */
    public static int dirtyLeft;
    /**
     * Pending tile rectangle in cells; dirtyLeft -1 means none is pending.
     */
    public static int dirtyTop;
    public static int dirtyRight;
    public static int dirtyBottom;

    /* ---- dialog/ticker state ---- */
    public static int lineIndex = 0;
    /**
     * Index of the final page in lines; lineIndex is the page being shown.
     */
    public static int lastLineIndex = 0;
    /**
     * Number of characters revealed on the current page in state 29.
     */
    public static int charIndex = 0;
    /**
     * Ticks the current page waits before it may end, three per word, set by updateTextScroll.
     */
    public static int scrollLength = 0;
    public static String currentLine = null;
    public static String[] lines = null;
    /**
     * When set, drawStats shows string 64 above the rating and moves both down.
     */
    public static boolean hasSecondLine;

    /**
     * Pushes the current state so a back action can return, loads the page's row with the cursor
     * on entry 1, and sets every repaint bit.
     */
    private static void goToPage(int page) {
        GameScreen.pushState();
        loadRow(page, 1);
        GameScreen.repaintFlags = -1;
    }

    /**
     * Selects row `row` of GameScreen.menuLinks as the active page and recounts its entries. Bit
     * 0x20000 hides an entry (not counted, not drawn, skipped by the cursor); bit 0x10000 keeps it
     * visible but greyed and inert. Example: entries {5, 6|0x10000, 7|0x20000} give
     * selectableCount 2 and enabledCount 1.
     */
    public static void loadRow(int row, int cursor) {
        pageIndex = row;
        cursorIndex = cursor;
        rowData = GameScreen.menuLinks[row];
        selectableCount = 0;
        enabledCount = 0;
        for (int i = 1; i <= rowData.length - 3; i++) {
            if ((rowData[i] & 0x20000) == 0) {
                selectableCount++;
                if ((rowData[i] & 0x10000) == 0)
                    enabledCount++;
            }
        }
        // The skip loop runs only when at least one entry has neither bit, which guarantees it
        // stops; with none, cursorIndex keeps the given value even if that entry is hidden.
        // Example: cursor 2 on a row whose entry 2 is disabled and entry 3 enabled lands on 3;
        // past the last entry it wraps to 1.
        if (enabledCount > 0)
            while ((rowData[cursorIndex] & 0x30000) != 0) {
                cursorIndex++;
                if (cursorIndex > rowData.length - 3)
                    cursorIndex = 1;
            }
    }

  /* Resolves a menu label id, picking the ON/OFF or difficulty variant where needed. */
    public static String getLabel(int id) {
        // Toggle entries read string id when the option is on and id+1 when off, e.g. id 11 with
        // music off reads string 12.
        if (id == 11)
            return GameScreen.getString(1, GameScreen.musicEnabled ? id : id + 1);
        if (id == 13)
            return GameScreen.getString(1, GameScreen.soundEnabled ? id : id + 1);
        if (id == 15)
            return GameScreen.getString(1, GameScreen.vibrationEnabled ? id : id + 1);
        // Both difficulty entries add the current difficulty to the id: id 17 at difficulty 2
        // reads string 19, id 20 at difficulty 2 reads string 22.
        if (id == 20)
            return GameScreen.getString(1, id + GameScreen.difficulty);
        if (id == 17)
            return GameScreen.getString(1, id + GameScreen.difficulty);
        // Entry 2 reads string 2 until unlockedLevel reaches 2, then string 3.
        if (id == 2)
            return GameScreen.getString(1, GameScreen.unlockedLevel < 2 ? 2 : 3);
        return GameScreen.getString(1, id);
    }

    /**
     * Draws 16 horizontal lines, all on row y and centred on x 88; the shade rises from 15 to 255
     * in steps of 16 while the half-width shrinks from 88 to 6 (i=15 gives 88-82). Later lines
     * overwrite earlier ones, so the row ends bright in the middle and dark at the ends.
     */
    public static void drawGradient(Graphics graphics, int y) {
        for (int i = 0; i < 16; i++) {
            int shade = 15 + (i << 4);
            graphics.setColor(shade, shade, shade);
            int half = 88 - (i * 88 >> 4);
            graphics.drawLine(88 - half, y, 88 + half - 1, y);
        }
    }

    /* Draws the active menu page and blinks the selected item. */
    public static void drawMenuItems(Graphics graphics, int y) {
        graphics.setClip(0, 0, 176, 220);
        // In state 17 the block is centred on y using 10 pixels per visible entry (4 entries
        // around 135 start at 115); in other states it starts at y.
        int top = y - selectableCount * 10 / 2;
        if (GameScreen.screenState != 17)
            top = y;
        // The title id is the low 16 bits of rowData[0]; 49 means the page has no title.
        if ((rowData[0] & 0xffff) != 49) {
            // Both branches draw the same title, but in state 17 the whole block, title included,
            // is first moved down 5 pixels.
            if (GameScreen.screenState == 17) {
                top += 5;
                GameScreen.labelSprite.palette = 2;
                GameScreen.labelSprite.drawString(graphics, getLabel(rowData[0] & 0xffff), 88, top - 10, 17);
            } else {
                GameScreen.labelSprite.palette = 2;
                GameScreen.labelSprite.drawString(graphics, getLabel(rowData[0] & 0xffff), 88, top - 10, 17);
            }
        }
        int row = 1;
        for (int i = 1; i <= rowData.length - 3; i++) {
            // The selected entry is drawn before the hide-bit check, so this relies on loadRow and
            // handleInput having moved the cursor onto a visible entry.
            if (i == cursorIndex) {
                // menuTimer advances only in frames where the selection is drawn; palette 3 for
                // two frames then 0 for two gives a four-frame blink.
                GameScreen.menuTimer++;
                if (GameScreen.menuTimer % 4 < 2) {
                    GameScreen.labelSprite.palette = 3;
                } else {
                    GameScreen.labelSprite.palette = 0;
                }
                // An unflagged 17 is swapped to 20 only for this draw, so the selected difficulty
                // entry reads strings 20+difficulty instead of 17+difficulty; swapping back right
                // after keeps rowData holding 17 between frames.
                if (rowData[cursorIndex] == 17)
                    rowData[cursorIndex] = 20;
                GameScreen.labelSprite.drawString(graphics, getLabel(rowData[cursorIndex] & 0xffff), 88, top + row * 10, 33);
                if (rowData[cursorIndex] == 20)
                    rowData[cursorIndex] = 17;
                row++;
                continue;
            }
            int entry;
            // Hidden entries take no row; disabled entries still take a row but use font palette 5
            // instead of 3.
            if (((entry = rowData[i]) & 0x20000) != 0)
                continue;
            if ((entry & 0x10000) != 0) {
                font.palette = 5;
            } else {
                font.palette = 3;
            }
            font.drawString(graphics, getLabel(entry & 0xffff), 88, top + row * 10, 33);
            row++;
        }
    }

    /**
     * Runs once per frame after drawing. The 0x404 and 0x900 keys move the cursor only when some
     * entry is enabled, skipping hidden or disabled entries and wrapping between 1 and length-3.
     * Bits 0x8000 and 0x10000 fire the actions stored at length-2 and length-1 unless they hold
     * 49; the 0x4020 keys fire the selected entry.
     */
    public static void handleInput() {
        if (enabledCount > 0) {
            if ((GameScreen.keysPressed & 0x404) != 0) {
                do {
                    cursorIndex--;
                    if (cursorIndex <= 0)
                        cursorIndex = rowData.length - 3;
                } while ((rowData[cursorIndex] & 0x30000) != 0);
            } else if ((GameScreen.keysPressed & 0x900) != 0) {
                do {
                    cursorIndex++;
                    if (cursorIndex > rowData.length - 3)
                        cursorIndex = 1;
                } while ((rowData[cursorIndex] & 0x30000) != 0);
            }
        }
        if ((GameScreen.keysPressed & 0x8000) != 0) {
            if (rowData[rowData.length - 2] != 49)
                performAction(rowData[rowData.length - 2]);
        } else if ((GameScreen.keysPressed & 0x10000) != 0) {
            if (rowData[rowData.length - 1] != 49)
                performAction(rowData[rowData.length - 1]);
        } else if ((GameScreen.keysPressed & 0x4020) != 0 && enabledCount > 0) {
            performAction(rowData[cursorIndex]);
        }
        // hudFlags is a key sequence: each press matching the next expected mask advances
        // frameIndex, any other press restarts it at 0, and completing every entry calls
        // toggleMode. A mismatching press is not re-tested against the first mask, so it cannot
        // itself start a new sequence.
        if ((GameScreen.keysPressed & GameScreen.hudFlags[GameScreen.frameIndex]) != 0) {
            GameScreen.frameIndex++;
            if (GameScreen.frameIndex == GameScreen.hudFlags.length) {
                toggleMode();
                GameScreen.frameIndex = 0;
            }
        } else if (GameScreen.keysPressed != 0)
            GameScreen.frameIndex = 0;
    }

  /* Executes the action bound to a menu entry. */
    public static void performAction(int action) {
        // Only the disable bit stops an action here; the low 16 bits pick the case, and codes
        // without a case do nothing.
        if ((action & 0x10000) != 0)
            return;
        int code;
        switch (code = action & 0xffff) {
        case 0:
        case 47:
            goToPage(0);
            return;

        case 1:
            GameScreen.pushState();
            // Starts from the current world, first lowering difficulty to the highest tier
            // unlocked, (unlockedStage-1)/8: stage 10 allows tiers 0 and 1. If the world is not
            // yet unlocked it then steps back to the last unlocked one, forcing difficulty 0.
            GameScreen.pendingWorld = GameScreen.currentWorld;
            while (GameScreen.difficulty > (GameScreen.unlockedStage - 1) / 8)
                GameScreen.difficulty--;
            while (GameScreen.pendingWorld >= GameScreen.unlockedLevel) {
                GameScreen.difficulty = 0;
                GameScreen.pendingWorld--;
            }
            GameScreen.pendingClass = GameScreen.worldClassTable[GameScreen.pendingWorld];
            // Entering state 33 with stateTicks 0 makes that screen run its first-tick setup
            // again.
            GameScreen.screenState = 33;
            GameScreen.stateTicks = 0;
            return;

        case 2:
            GameScreen.pushState();
            // With fewer than two levels unlocked there is nothing to choose, so it goes straight
            // to state 33 with savedWorld -1; otherwise state 12 shows the chooser.
            if (GameScreen.unlockedLevel < 2) {
                GameScreen.savedWorld = -1;
                GameScreen.screenState = 33;
                GameScreen.stateTicks = 0;
            } else {
                GameScreen.screenState = 12;
            }
            GameScreen.pendingWorld = GameScreen.currentWorld;
            GameScreen.pendingClass = GameScreen.worldClass;
            return;

        case 4:
            goToPage(1);
            return;

        case 5:
            goToPage(2);
            return;

        case 6:
            GameScreen.pushState();
            GameScreen.screenState = 7;
            return;

        case 7:
            GameScreen.pushState();
            GameScreen.screenState = 9;
            GameScreen.levelCount = 0;
            GameScreen.selectedIndex = 0;
            return;

        case 9:
            GameScreen.pushState();
            GameScreen.initCredits();
            return;

        case 10:
            goToPage(5);
            // goToPage puts the cursor on entry 1; this page opens on entry 2 instead, and
            // loadRow's skip over hidden or disabled entries is not run again for it.
            cursorIndex = 2;
            return;

        case 11:
            // Toggling stops sound or restarts sound 0 at once; stateTicks 0 lets the current
            // screen repaint from its first tick.
            GameScreen.musicEnabled = !GameScreen.musicEnabled;
            if (!GameScreen.musicEnabled) {
                GameScreen.stopSound();
            } else
                GameScreen.playSound(0);
            GameScreen.stateTicks = 0;
            return;

        case 13:
            GameScreen.soundEnabled = !GameScreen.soundEnabled;
            GameScreen.stateTicks = 0;
            // Turning sound off clears any pending key in MenuScreen; turning it on just falls out
            // of the switch.
            if (!GameScreen.soundEnabled) {
                MenuScreen.clearPendingKey();
               return; 
            }
            break;
            
        case 15:
            GameScreen.vibrationEnabled = !GameScreen.vibrationEnabled;
            GameScreen.stateTicks = 0;
            return;

        case 17:
            // Cycles difficulty through 0, 1 and 2, skipping tiers above (unlockedStage-1)/8.
            // Example: unlockedStage 10 allows tier 1, so the values go 0, 1, 0; with
            // unlockedStage 1 it always lands on 0.
            do {
                GameScreen.difficulty++;
                GameScreen.difficulty %= 3;
            } while (GameScreen.difficulty > (GameScreen.unlockedStage - 1) / 8);
            GameScreen.stateTicks = 0;
            return;

        case 25:
            goToPage(8);
            return;

        case 26:
            GameScreen.pushState();
            // levelNumber wraps at 3 here and at 5 in case 28; each of these cases enters a
            // MenuScreen stage, then unloads the level and reloads game assets.
            MenuScreen.levelNumber++;
            MenuScreen.levelNumber %= 3;
            MenuScreen.enterStage(26);
            GameScreen.unloadLevel(true);
            GameScreen.loadGameAssets(false);
            return;

        case 27:
            GameScreen.pushState();
            MenuScreen.enterStage(28);
            GameScreen.unloadLevel(true);
            GameScreen.loadGameAssets(false);
            return;

        case 28:
            GameScreen.pushState();
            MenuScreen.levelNumber++;
            MenuScreen.levelNumber %= 5;
            MenuScreen.enterStage(27);
            GameScreen.unloadLevel(true);
            GameScreen.loadGameAssets(false);
            return;

        case 30:
            // Blocks input for 2, forces a full repaint of both GameScreen and MenuScreen, and
            // returns to the state saved by the last pushState.
            GameScreen.startInputDelay(2);
            GameScreen.repaintFlags = -1;
            MenuScreen.inputFlags = -1;
            GameScreen.popState();
            return;

        case 31:
            GameScreen.startInputDelay(2);
            GameScreen.popState();
            // After returning it applies event flags 255 and counts a death, which drawStats later
            // charges at -2000 points each.
            GameScreen.applyEventFlags(255); 
            GameScreen.deaths++;
            return;

        case 32:
            // From state 16 the page opens as an overlay in state 17 with the cursor on entry 2,
            // recording 16 in previousState, which updateMenuFlags checks; from any other state it
            // opens as a normal page.
            if (GameScreen.screenState == 16) {
                GameScreen.pushState();
                GameScreen.previousState = GameScreen.screenState;
                GameScreen.screenState = 17;
                loadRow(4, 2);
                GameScreen.repaintFlags = -1;
                return;
            }
            goToPage(4);
            cursorIndex = 2;
            return;

        case 34:
            GameScreen.screenState = 0;
            return;

        case 38:
        case 42:
        case 35:
            GameScreen.popState();
            return;

        case 37:
            // Quits to the top: ends the event, unloads the level, pops every saved state until
            // stackPointer is below 0, and shows message 104.
            GameScreen.endEvent();
            GameScreen.unloadLevel(true);
            while (GameScreen.stackPointer >= 0) GameScreen.popState();
            GameScreen.startInputDelay(2);
            GameScreen.showMessage(GameScreen.getString(2, 104), 0, GameScreen.screenState);
            return;

        case 40:
        case 41:
                // Code 40 turns music on and 41 off; sound 0 is played in both cases, then the
                // entry flags are refreshed before row 0 is loaded so the top page shows the right
                // entries.
                GameScreen.musicEnabled = (code == 40);
                GameScreen.playSound(0);
                GameScreen.screenState = 6;
                updateMenuFlags();
                loadRow(0, 1);
                GameScreen.stateTicks = 0;
                GameScreen.repaintFlags = -1;
                GameScreen.startInputDelay(2);
            break;

        case 43:
            // Acts as a confirm on the selected entry; with no enabled entry nothing happens.
            if (enabledCount > 0) {
                performAction(rowData[cursorIndex]);
                return; 
            }
            break;
        }
    }


    /**
     * Sets the hide (0x20000) and disable (0x10000) bits of specific entries from progress:
     * menuLinks[0][1] stays greyed until unlockedStage exceeds 1, and menuLinks[1][5] shows only
     * while levelActive.
     */
    public static void updateMenuFlags() {
        if (GameScreen.unlockedStage <= 1) {
            GameScreen.menuLinks[0][1] |= 0x10000;
        } else
            GameScreen.menuLinks[0][1] &= ~0x10000;
        if (GameScreen.levelActive) {
            GameScreen.menuLinks[1][5] &= ~0x20000;
        } else
            GameScreen.menuLinks[1][5] |= 0x20000;
        if (GameScreen.previousState == 16 && GameScreen.screenState == 17 && GameScreen.worldClass != 1) {
            GameScreen.menuLinks[2][3] |= 0x20000;
        } else
            GameScreen.menuLinks[2][3] &= ~0x20000;
        // For menuLinks[2][3] this block sets the final result: hidden when the page was opened
        // from state 16 as state 17 (disable bit left as it was), otherwise visible and greyed
        // while unlockedStage is 8 or less. Example: unlockedStage 9 outside the overlay leaves it
        // visible and enabled.
        if (GameScreen.previousState == 16 && GameScreen.screenState == 17) {
            GameScreen.menuLinks[2][3] |= 0x20000;
            return;
        }
        GameScreen.menuLinks[2][3] &= ~0x20000;
        if (GameScreen.unlockedStage <= 8) {
            GameScreen.menuLinks[2][3] |= 0x10000;
            return;
        }
        GameScreen.menuLinks[2][3] &= ~0x10000;
    }

  /* Switches to the loading state (36) when any menu sprite set is missing. */
    private static boolean redirectIfUnloaded() {
        if (spriteSetA == null || spriteSetB == null || spriteSetC == null) {
            GameScreen.returnState = GameScreen.screenState;
            // A loadProgress of 5 or 6 is left as it is; any other value restarts the loader from
            // 0.
            if (GameScreen.loadProgress != 6 && GameScreen.loadProgress != 5)
                GameScreen.loadProgress = 0;
            GameScreen.screenState = 36;
            return true;
        }
        return false;
    }

  /* Runs one step of the menu asset loader, advancing loadProgress. */
    public static void loadStep() {
        // Each call draws the bar, performs at most one step for the current loadProgress and then
        // advances it by one, so values with no case (0 to 6, 11, and 21 on) only move the bar.
        // The pack opened at step 8 is read fully into memory, which lets steps 9, 10 and 12 fetch
        // entries 0, 1 and 2 by index before step 13 closes it; step 20 restores the state saved
        // by redirectIfUnloaded.
        GameScreen.drawLoadingBar();
        switch (GameScreen.loadProgress) {
        case 7:
            // Drops every menu sprite reference and asks for a collection before the sprite sets
            // are allocated.
            if (GameScreen.menuSprites != null) {
                for (int i = 0; i < 21; i++)
                    if (GameScreen.menuSprites[i] != null)
                        GameScreen.menuSprites[i] = null;
                System.gc();
            }
            GameScreen.menuSprites = null;
            break;

        case 8:
            loadResources("/s5", true);
            break;

        case 9:
            spriteSetA = new Sprite();
            spriteSetA.load(readResource(0), 0);
            break;

        case 10:
            spriteSetB = new Sprite();
            spriteSetB.load(readResource(1), 0);
            break;

        case 12:
            spriteSetC = new Sprite();
            spriteSetC.load(readResource(2), 0);
            break;

        case 13:
            closeResources();
            GameScreen.loadGameAssets(true);
            break;

        case 14:
            spriteSetA.palette = 0;
            GameScreen.backBufferGraphics.setClip(0, 0, 176, 220);
            // Blacks out the full 176x220 area of bufferGraphics, so the restored screen paints
            // over a clean buffer on its first tick.
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 176, 220);
            spriteSetA.setClip(0, 0, -1, -1);
            break;

        case 15:
            spriteSetA.release();
            System.gc();
            break;

        case 16:
            spriteSetB.setClip(0, 0, -1, -1);
            spriteSetB.release();
            System.gc();
            break;

        case 17:
            spriteSetC.setClip(0, 0, -1, -1);
            spriteSetC.release();
            System.gc();
            break;

        case 18:
            GameScreen.labelSprite.setClip(0, 0, -1, -1);
            GameScreen.labelSprite.setClip(3, 0, -1, -1);
            GameScreen.labelSprite.setClip(2, 0, -1, -1);
            break;

        case 19:
            font.setClip(3, 0, -1, -1);
            font.setClip(5, 0, -1, -1);
            break;

        case 20:
            GameScreen.screenState = GameScreen.returnState;
            GameScreen.stateTicks = 0;
            GameScreen.playSound(0);
            break;
        }
        GameScreen.loadProgress++;
    }

    public static void unloadStep() {
        // Counterpart of loadStep used with a level loaded: it draws the banner when repaint bits
        // are set, a caption, and a centred bar whose half-width is 88*loadProgress/20, e.g.
        // progress 10 gives an 88-pixel bar from x 44 to 132.
        GameScreen.screenGraphics.setClip(0, 0, 176, 220);
        if (GameScreen.repaintFlags != 0)
            GameScreen.drawEventBanner();
        font.palette = 3;
        drawAnimatedIcon(GameScreen.loadProgress);
        int width = 88 * GameScreen.loadProgress / 20;
        frameGraphics.setColor(6000848);
        frameGraphics.fillRect(88 - width, 206, width << 1, 6);
        // A frame with pending repaint bits only redraws and clears them, without running a step
        // or advancing loadProgress.
        if (GameScreen.repaintFlags != 0) {
            GameScreen.repaintFlags = 0;
            return;
        }
        switch (GameScreen.loadProgress) {
        case 7:
            GameScreen.unloadLevel(false);
            break;

        case 8:
            loadResources("/s5", true);
            break;

        case 9:
            // Only spriteSetC is loaded on this path, so the pack is closed in the same step.
            spriteSetC = new Sprite();
            spriteSetC.load(readResource(2), 0);
            closeResources();
            break;

        case 10:
            spriteSetC.setClip(0, 0, -1, -1);
            spriteSetC.release();
            System.gc();
            break;

        case 11:
            GameScreen.labelSprite.setClip(0, 0, -1, -1);
            GameScreen.labelSprite.setClip(3, 0, -1, -1);
            GameScreen.labelSprite.setClip(2, 0, -1, -1);
            break;

        case 12:
            font.setClip(3, 0, -1, -1);
            font.setClip(5, 0, -1, -1);
            break;

        case 20:
            GameScreen.screenState = GameScreen.returnState;
            GameScreen.stateTicks = 0;
            break;
        }
        GameScreen.loadProgress++;
    }

  /* Draws the title screen with its menu and processes menu input. */
    public static void drawFrame() {
        // Static parts (spriteSetA frame, two spriteSetB frames and the soft keys) go into
        // bufferGraphics only on the first tick; every frame then copies backgroundImage, draws
        // the blinking menu on top and reads input, so an action chosen now takes effect after
        // this frame's draw.
        GameScreen.stateTicks++;
        // If any sprite set is missing the frame switches to the loader and draws nothing; the
        // loader restores this state with stateTicks 0, so the first-tick painting happens then.
        if (redirectIfUnloaded())
            return;
        GameScreen.backBufferGraphics.setClip(0, 0, 176, 220);
        GameScreen.screenGraphics.setClip(0, 0, 176, 220);
        if (GameScreen.stateTicks == 1) {
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 176, 220);
            spriteSetA.draw(bufferGraphics, 0, 88, 110, 0, 0, 0);
            spriteSetB.draw(bufferGraphics, 0, 88, 56, 0, 0, 0);
            spriteSetB.draw(bufferGraphics, 1, 88, 208, 0, 0, 0);
            drawSoftKeys(bufferGraphics, rowData[rowData.length - 2], rowData[rowData.length - 1]);
        }
        frameGraphics.drawImage(backgroundImage, 0, 0, 20);
        drawMenuItems(frameGraphics, 135);
        handleInput();
    }

    private static void toggleMode() {
        // Switches between two fixed progress presets: cleared (score 0, level and stage 1) or
        // full (level 8, stage 25, score 16135). Either way it resets to world 0 and difficulty 0,
        // refreshes menu flags and saves.
        if (GameScreen.levelActive) {
            GameScreen.levelActive = false;
            Actor.scoreA = 0;
            GameScreen.unlockedLevel = 1;
            GameScreen.unlockedStage = 1;
        } else {
            GameScreen.levelActive = true;
            Actor.scoreA = 16135;
            GameScreen.unlockedLevel = 8;
            GameScreen.unlockedStage = 25;
        }
        GameScreen.currentWorld = 0;
        GameScreen.worldClass = GameScreen.worldClassTable[GameScreen.currentWorld];
        GameScreen.difficulty = 0;
        updateMenuFlags();
        GameScreen.persistSave(true);
        System.gc();
    }

  /* Lets the player choose a world before starting it; updates pendingWorld/pendingClass. */
    public static void updateSelection() {
        GameScreen.stateTicks++;
        // On the first tick pendingWorld is clamped to 0..unlockedLevel-1 and the static panel is
        // painted; the clamp happens before the loader check.
        if (GameScreen.stateTicks == 1) {
            if (GameScreen.pendingWorld < 0) GameScreen.pendingWorld = 0;
            if (GameScreen.pendingWorld > GameScreen.unlockedLevel-1) GameScreen.pendingWorld = GameScreen.unlockedLevel-1;
            if (redirectIfUnloaded())
                return;
            drawHeaderScreen(0,-1, 42, 49);
        }
        // Dots are redrawn into the buffer only on the first tick or after a world change sets
        // repaintFlags.
        if (GameScreen.stateTicks == 1 || GameScreen.repaintFlags != 0) {
            drawPageDots();
            GameScreen.repaintFlags = 0;
        }
        drawPageArrows();
        // A world and tier pair is locked when unlockedStage <= pendingWorld + difficulty*8.
        // Example: unlockedStage 10 at difficulty 1 gives 9 for world 1 (open) and 10 for world 2
        // (locked notice shown).
        if (GameScreen.unlockedStage <= GameScreen.pendingWorld+GameScreen.difficulty*8) {
            GameScreen.screenGraphics.setClip(0, 0, 176, 220);
            GameScreen.labelSprite.palette = 2;
            GameScreen.labelSprite.drawString(frameGraphics, GameScreen.getString(2,2), 88,207,3);
        }
        if (GameScreen.unlockedLevel > GameScreen.pendingWorld && GameScreen.unlockedStage > GameScreen.pendingWorld+GameScreen.difficulty*8)
            drawSoftKeys(frameGraphics, 49, 43);
        // Confirm keys open the level select only for an unlocked pair; the title is painted into
        // bufferGraphics first so it stays visible while that screen starts.
        if ((GameScreen.keysPressed & 0x14020) != 0 && GameScreen.unlockedLevel > GameScreen.pendingWorld && GameScreen.unlockedStage > GameScreen.pendingWorld+GameScreen.difficulty*8) {
            GameScreen.pushState();
            GameScreen.savedWorld = -1;
            drawPageTitle(bufferGraphics);
            GameScreen.showLevelSelect();
            return;
        } else if ((GameScreen.keysPressed & 0x8000) != 0) {
            while (GameScreen.stackPointer >= 0) GameScreen.popState();
            GameScreen.showMessage(GameScreen.getString(2, 104), 0, GameScreen.screenState);
            GameScreen.startInputDelay(2);
            GameScreen.repaintFlags = -1;
            return;
        } else if ((GameScreen.keysPressed & 0x1010) != 0) {
            /* previous world */
            GameScreen.pendingWorld+=7;
            // Adding 7 modulo 8 steps back with wrap-around, so world 0 becomes 7; the arrows move
            // through all 8 worlds, so locked ones can be viewed.
            GameScreen.pendingWorld%=8;
            GameScreen.pendingClass = GameScreen.worldClassTable[GameScreen.pendingWorld];
            // Any nonzero repaintFlags makes the next frame redraw the dots.
            GameScreen.repaintFlags = 16777215;
        } else if ((GameScreen.keysPressed & 0x2040) != 0) {
            /* next world */
            GameScreen.pendingWorld++;
            GameScreen.pendingWorld%=8;
            GameScreen.pendingClass = GameScreen.worldClassTable[GameScreen.pendingWorld];
            GameScreen.repaintFlags = 16777215;
        }
    }

  /* Shows the world page with its page dots; confirm opens the level select. */
    public static void updateMenu() {
        GameScreen.stateTicks++;
        if (GameScreen.stateTicks == 1) {
            // Same first-tick clamp as updateSelection, but this page skips the loader check,
            // shows no lock notice, ignores the world-change keys and does not gate confirm on
            // unlock state.
            if (GameScreen.pendingWorld < 0) GameScreen.pendingWorld = 0;
            if (GameScreen.pendingWorld > GameScreen.unlockedLevel-1) GameScreen.pendingWorld = GameScreen.unlockedLevel-1;
            drawHeaderScreen(1,-1, 47, 45);
        }
        if (GameScreen.stateTicks == 1 || GameScreen.repaintFlags != 0) {
            drawPageDots();
            GameScreen.repaintFlags = 0;
        }
        drawPageArrows();
        if ((GameScreen.keysPressed & 0x14020) != 0) {
            GameScreen.pushState();
            GameScreen.savedWorld = -1;
            GameScreen.showLevelSelect();
            return;
        } else if ((GameScreen.keysPressed & 0x8000) != 0) {
            while (GameScreen.stackPointer >= 0) GameScreen.popState();
            GameScreen.showMessage(GameScreen.getString(2, 104), 0, GameScreen.screenState);
            GameScreen.startInputDelay(2);
            GameScreen.repaintFlags = -1;
        }
    }

  /* why: paints softkey labels on the bottom bar.
     what: chooses font mode and draws left/right actions.
    notes: labels resolve through GameScreen.getString. */
    public static void drawSoftKeys(Graphics graphics, int leftKey, int rightKey) {
        // Font palette 0 in states 29, 15 and 17, palette 3 elsewhere; 49 for either key draws
        // nothing. rightKey's label goes at the bottom-left corner and leftKey's at the
        // bottom-right.
        if (GameScreen.screenState == 29 || GameScreen.screenState == 15 || GameScreen.screenState == 17) {
            font.palette = 0;
        } else
            font.palette = 3;
        if (rightKey != 49)
            font.drawString(graphics, GameScreen.getString(1, rightKey), 2, 219, 36); /*BOTTOM|LEFT*/
        if (leftKey != 49)
            font.drawString(graphics, GameScreen.getString(1, leftKey), 174, 219, 40); /*BOTTOM|RIGHT*/
    }

  /* Draws a text on the left and its value on the right of one row. */
    private static void drawLabelRow(Graphics graphics, int y, String text, int value) {
        font.drawString(graphics, text, 22, y, 20); /*TOP|LEFT*/
        // value is turned into text by string concatenation, so negatives keep their sign, e.g.
        // -4000 for two deaths.
        font.drawString(graphics, "" + value, 154, y, 24); /*TOP|RIGHT*/
    }

  /* Fills a box with tiles, edges it with border frames and puts a caption above it. */
    private static void drawFramedBox(int x, int y, int w, int h, int titleId) {
        // Tile counts round up: a 160x134 box needs 10 columns and 9 rows of 16-pixel tiles, and
        // the clip cuts off the overhanging part of the last row.
        int cols = (w + 16 - 1) / 16;
        int rows = (h + 16 - 1) / 16;
        GameScreen.backBufferGraphics.setClip(x, y, w, h);
        for (int col = 0; col < cols; col++)
            for (int row = 0; row < rows; row++)
                spriteSetC.draw(bufferGraphics, 17, x + col * 16, y + row * 16, 0, 0, 0);
        // Top and bottom edges use frame 15, the bottom one drawn with transform 2, clipped to the
        // box's width.
        GameScreen.backBufferGraphics.setClip(x, 0, w, 220);
        for (int col = 0; col < cols; col++) {
            spriteSetC.draw(bufferGraphics, 15, x + col * 16, y, 0, 0, 0);
            spriteSetC.draw(bufferGraphics, 15, x + col * 16, y + h, 2, 0, 0);
        }
        // Side edges use frame 16, the right one with transform 1, clipped to the box's height;
        // corners 11 to 14 are then drawn unclipped over the joins.
        GameScreen.backBufferGraphics.setClip(0, y, 176, h);
        for (int row = 0; row < rows; row++) {
            spriteSetC.draw(bufferGraphics, 16, x, y + row * 16, 0, 0, 0);
            spriteSetC.draw(bufferGraphics, 16, x + w, y + row * 16, 1, 0, 0);
        }
        GameScreen.backBufferGraphics.setClip(0, 0, 176, 220);
        spriteSetC.draw(bufferGraphics, 11, x, y, 0, 0, 0);
        spriteSetC.draw(bufferGraphics, 12, x + w, y, 0, 0, 0);
        spriteSetC.draw(bufferGraphics, 13, x, y + h, 0, 0, 0);
        spriteSetC.draw(bufferGraphics, 14, x + w, y + h, 0, 0, 0);
        font.palette = 0;
        // The caption sits 10 pixels above the box, centred on x+42.
        font.drawString(bufferGraphics, GameScreen.getString(2, titleId), x + 42, y - 10, 17); /*TOP|HCENTER*/
    }

  /* Paints a framed panel screen: background bands, bordered box, title and soft keys. */
    public static void drawHeaderScreen(int title, int frameId, int leftKey, int rightKey) {
        // Paints the static panel into bufferGraphics: a 0x1530 body from y 24 to 194, 0x2043 bars
        // above and below it, and light and dark lines along both joins.
        GameScreen.backBufferGraphics.setClip(0, 0, 176, 220);

        /* fill and draw background */
        bufferGraphics.setColor(0x1530);
        bufferGraphics.fillRect(0, 24, 176, 170);
        bufferGraphics.setColor(0x2043);
        bufferGraphics.fillRect(0, 0, 176, 24);
        bufferGraphics.fillRect(0, 194, 176, 26);
        bufferGraphics.setColor(0x2f63);
        bufferGraphics.drawLine(0, 23, 176, 23);
        bufferGraphics.drawLine(0, 195, 176, 195);
        bufferGraphics.setColor(0x50505);
        bufferGraphics.drawLine(0, 25, 176, 25);
        bufferGraphics.drawLine(0, 193, 176, 193);

        /* draw frame */
        if (GameScreen.screenState == 7) {
            // The branches reduce to three box shapes: 160x134 at y 48 in state 7, 160x128 at y 48
            // in states 29 and 15, and 160x144 at y 43 in every other state.
            drawFramedBox(8, 48, 160, 134, frameId);
        } else if (GameScreen.screenState != 12 && GameScreen.screenState != 33) {
            if (GameScreen.screenState == 30 || GameScreen.screenState == 31 || GameScreen.screenState == 32 || GameScreen.screenState == 19) {
                drawFramedBox(8, 43, 160, 144, frameId);
            } else if (GameScreen.screenState == 29 || GameScreen.screenState == 15) {
                drawFramedBox(8, 48, 160, 128, frameId);
            } else
                drawFramedBox(8, 43, 160, 144, frameId);
        } else
            drawFramedBox(8, 43, 160, 144, frameId);

        /* draw title and soft keys */
        GameScreen.labelSprite.palette = 2;
        GameScreen.labelSprite.drawText(bufferGraphics, GameScreen.getString(2, title), 88, 12, 176,3); /*VCENTER|HCENTER*/
        drawSoftKeys(bufferGraphics, leftKey, rightKey);
    }

  /* Draws one dot per world, highlighting the selected one. */
    private static void drawPageDots() {
        // Eight 6x6 dots 9 pixels apart start at x 52, so the last covers x 115 to 120;
        // pendingWorld's dot is white.
        GameScreen.backBufferGraphics.setClip(0, 0, 176, 220);
        for (int i = 0; i < 8; i++) {
            if (i == GameScreen.pendingWorld) {
                bufferGraphics.setColor(0xffffff);
            } else
                bufferGraphics.setColor(0x5aadde);
            bufferGraphics.fillRect(52 + i * 9, 75, 6, 6);
        }
    }

  /* why: reflects paging limits on-screen.
     what: renders enabled arrows around boundaries.
     notes: companion to drawPageDots. */
    private static void drawPageArrows() {
        GameScreen.screenGraphics.setClip(0, 0, 176, 220);
        // Runs every frame: copies backgroundImage to the screen, then overlays the blinking
        // indicator and the page title.
        frameGraphics.drawImage(backgroundImage, 0, 0, 20);
        // The base frame alternates between 4 and 7 every two ticks; +0 at world 0, +2 at the last
        // unlocked world, +1 otherwise, and with one unlocked world the world-0 frame wins. State
        // 33 draws no indicator.
        int frameIdx = GameScreen.stateTicks % 4 < 2 ? 4 : 7;
        if (GameScreen.screenState != 33) {
            if (GameScreen.pendingWorld == 0) {
                spriteSetC.draw(frameGraphics, frameIdx, 88, 96, 0, 0, 0);
            } else if (GameScreen.pendingWorld == GameScreen.unlockedLevel-1) {
                spriteSetC.draw(frameGraphics, frameIdx+2, 88, 96, 0, 0, 0);
            } else
                spriteSetC.draw(frameGraphics, frameIdx+1, 88, 96, 0, 0, 0);
        }
        drawPageTitle(frameGraphics);
    }

  /* Paints the name and description of the selected world, or its locked notice. */
    private static void drawPageTitle(Graphics graphics) {
        graphics.setClip(0, 0, 176, 220);
        font.palette = 0;
        // The world name is string 11+pendingWorld and its label 3+pendingWorld, so both string
        // blocks need eight consecutive entries.
        font.drawText(graphics, GameScreen.getString(2, 11+GameScreen.pendingWorld), 88,120,176,3); /*VCENTER|HCENTER*/
        // Unlocked worlds get label palette 3 and the difficulty text from getLabel(17); locked
        // ones get palette 2 for the label plus string 2 in palette 4, with no difficulty shown.
        if (GameScreen.pendingWorld < GameScreen.unlockedLevel) {
            GameScreen.labelSprite.palette = 3;
            GameScreen.labelSprite.drawString(graphics, GameScreen.getString(2, 3+GameScreen.pendingWorld), 88, 96, 3); /*VCENTER|HCENTER*/
            GameScreen.textSprite.drawString(graphics, getLabel(17), 88,135,17); /*TOP|HCENTER*/
        } else {
            font.palette = 4;
            font.drawString(graphics, GameScreen.getString(2, 2), 88,160,17); /*TOP|HCENTER*/
            GameScreen.labelSprite.palette = 2;
            GameScreen.labelSprite.drawString(graphics, GameScreen.getString(2, 3+GameScreen.pendingWorld), 88,96,3); /*VCENTER|HCENTER*/
        }
        graphics.setColor(0x5b90d0);
        graphics.drawLine(28, 90, 148, 90);
        graphics.drawLine(28, 102, 148, 102);
    }

  /* Draws the loading caption and its animation frame next to it. */
    public static void drawAnimatedIcon(int frame) {
        if (GameScreen.menuLabels != null) {
            // Draws menuLabels[4] centred at 88, then menuLabels[frame % 4] starting at 88 plus
            // half of Sprite.textWidth, cycling through the first four labels as progress rises;
            // nothing is drawn while menuLabels is null.
            font.drawString(frameGraphics, GameScreen.menuLabels[4], 88,204,33); /*BOTTOM|HCENTER*/
            font.drawString(frameGraphics, GameScreen.menuLabels[frame % 4], 88+(Sprite.textWidth>>1), 204, 36); /*BOTTOM|LEFT*/
        }
    }

  /* Opens a resource pack and reads its offset table; with keepData every entry is read into memory. */
    public static void loadResources(String path, boolean keepData) {
        // Any previous pack is closed first, so one pack is open at a time. The header is a 16-bit
        // little-endian count, then that many 32-bit little-endian offsets; bytes 03 00 give 3
        // offsets and therefore 2 entries.
        closeResources();
        try {
            /* open resource */
            resourceStream = (new String()).getClass().getResourceAsStream(path);

            /* read entry count and offset table */
            resourceCount = resourceStream.read() & 0xff;
            resourceCount += (resourceStream.read() & 0xff) << 8;
            resourceOffsets = new int[resourceCount];
            for (int i = 0; i < resourceCount; i++) {
                resourceOffsets[i] = resourceStream.read() & 0xff;
                resourceOffsets[i] += (resourceStream.read() & 0xff) << 8;
                resourceOffsets[i] += (resourceStream.read() & 0xff) << 16;
                resourceOffsets[i] += (resourceStream.read() & 0xff) << 24;
            }
            // Without keepData the stream stays open just past the table, with resourceCursor 0,
            // for forward-only reads through readResource.
            if (keepData) {
                /* read every entry into memory */
                resourceData = new byte[resourceCount][];
                // Entries are read back to back from just after the table, using only offset
                // differences; an entry of size 0 stays null. The loop accepts short reads and
                // stops at end of stream, leaving the rest of the array zero.
                for (int i = 0; i<resourceCount-1; i++) {
                    int size;
                    if ((size = resourceOffsets[i+1]-resourceOffsets[i]) > 0) {
                        resourceData[i] = new byte[size];
                        int n = 0, r;
                        while (n < size && (r = resourceStream.read(resourceData[i], n, size - n)) > 0)
                            n += r;
                    }
                }
                /* close resource */
                resourceStream.close();
                resourceStream = null;
                System.gc();
            } else
                resourceCursor = 0;
        } catch (Exception e) {}
        // Any exception, including a missing resource for which getResourceAsStream returns null,
        // is swallowed; in that case resourceCount stays 0 from closeResources, so readResource
        // returns null for every index.
        System.gc();
    }

  /* why: releases resource stream handles.
     what: closes and clears resource caches.
     notes: mirrors loadResources. */
    public static void closeResources() {
        /* close a stream left open for streamed reading */
        if (resourceStream != null) {
            try {
                resourceStream.close();
                resourceStream = null;
            } catch (Exception e) {}
        }
        /* release buffers */
        resourceOffsets = null;
        resourceData = null;
        resourceCount = 0;
        System.gc();
    }

    /**
     * Drops the in-memory copy of one entry once it is no longer needed; valid indices are
     * 0..resourceCount-2, and nothing happens in streamed mode.
     */
    public static void releaseResource(int index) {
        if (index < 0 || index >= resourceCount-1 || resourceData == null)
            return;
        resourceData[index] = null;
        System.gc();
    }

  /* Returns one entry of the open resource pack, from memory or read forward from the stream. */
    public static byte[] readResource(int index) {
        byte[] data = null;

        /* check for out of bounds access */
        if (index < 0 || index >= resourceCount-1)
            return null;
        int size;
        // A zero-size entry returns null in both modes.
        if ((size = resourceOffsets[index+1]-resourceOffsets[index]) == 0)
            return null;
        // Streamed mode is forward-only: an index below resourceCursor returns null. Example with
        // offsets {0,100,250,400}: from cursor 0, index 2 skips 250 bytes, reads 150 and sets the
        // cursor to 3; a later request for index 1 then returns null.
        if (resourceData == null) {
            try {
                if (index < resourceCursor)
                    return null;
                int skip, n = 0, r;
                if ((skip = resourceOffsets[index]-resourceOffsets[resourceCursor]) > 0)
                    while (n < skip && (r = (int) resourceStream.skip(skip - n)) > 0)
                        n += r;
                data = new byte[size];
                n = 0;
                // Short reads are accepted; if the stream ends early the array keeps zeros, and an
                // exception returns the array allocated so far or null.
                while (n < size && (r = resourceStream.read(data, n, size - n)) > 0)
                    n += r;
                resourceCursor = index+1;
            } catch (Exception e) {}
            System.gc();
        } else
            data = resourceData[index];
        return data;
    }

  /* Tracks the camera position in 16px cells and redraws the tiles that scrolled into the wrapped back buffer. */
    public static void handlePointer(int px, int py) {
        // Cells are 16 pixels and the view is 12 cells wide and 13 high, matching the 192x208
        // buffer; cell (x,y) always lives at buffer pixel (x*16%192, y*16%208), so only cells
        // entering the view need drawing.
        int cellX = px >> 4;
        int cellY = py >> 4;
        int prevCellX = lastPixelX >> 4;
        int prevCellY = lastPixelY >> 4;

        /* clip the pending dirty rectangle to the new view */
        if (dirtyLeft != -1) {
            // A pending dirty rectangle is cut to the view and redrawn; if it lies wholly outside,
            // setting dirtyLeft to -1 discards it.
            if (Actor.boxesOverlap(dirtyLeft,dirtyRight,dirtyTop,dirtyBottom,cellX,cellX+12,cellY,cellY+13)) {
                if (dirtyLeft < cellX)
                    dirtyLeft = cellX;
                if (dirtyTop < cellY)
                    dirtyTop = cellY;
                if (dirtyRight > cellX+12)
                    dirtyRight = cellX+12;
                if (dirtyBottom > cellY+13)
                    dirtyBottom = cellY+13;
                redrawTiles(dirtyLeft, dirtyTop, dirtyRight, dirtyBottom);
            } else
                dirtyLeft = -1;
        }
        // With no dirty area and an unchanged cell there is nothing to redraw; only the pixel
        // position is stored.
        if (dirtyLeft == -1 && cellX == lastCellX && cellY == lastCellY) {
            lastPixelX = px;
            lastPixelY = py;
            return;
        }
        // A move of under 12 columns and 13 rows redraws only the strips that entered the view;
        // anything larger, or the first call when both last cells are -1, redraws the whole view.
        if ((lastCellX != -1 || lastCellY != -1) && GameScreen.abs(cellX-prevCellX) < 12 && GameScreen.abs(cellY-prevCellY) < 13) {
            int x0 = px >= lastPixelX ? prevCellX : cellX;
            int y0 = py >= lastPixelY ? prevCellY : cellY;
            int dx0 = cellX+prevCellX-x0;
            int dy0 = cellY+prevCellY-y0;
            /* columns that came into view */
            int dx1;
            // Trace, moving right from cell 5 to 6 at row 3 (pixels 80 to 96): x0 is 5, dx0 6, dx1
            // 17, dx2 18 and dy1 = dy2 = 3, so column 17, rows 3 to 15, is redrawn at buffer x 80
            // where column 5 was.
            int dx2 = dx1 = lastPixelX < px ? x0+12 : x0;
            // If the column range came out empty while pixels moved, it is widened by one column
            // on the side the view moved toward.
            if (dx1 == (dx2 = dx2-x0+dx0)) {
                if (px > lastPixelX)
                    dx1--;
                else if (px < lastPixelX)
                    dx2++;
            }
            int dy1;
            int dy2 = dy1 = lastPixelY <= py ? dy0 : y0;
            redrawTiles(dx1, dy1, dx2, dy2+13);
            /* rows that came into view */
            int x1 = x0+12;
            // Rows are handled the same way; in the horizontal trace y1 and y2 are both 3 with no
            // vertical pixel change, so redrawTiles gets an empty range and returns.
            int y1 = lastPixelY < py ? y0+13 : y0;
            int y2 = lastPixelY < py ? dy0+13 : dy0;
            if (y1 == y2) {
                if (py > lastPixelY)
                    y1--;
                else if (py < lastPixelY)
                    y2++;
            }
            redrawTiles(dx0, y1, x1, y2);
        } else	/* large jump: redraw the whole view */
            redrawTiles(cellX,cellY,cellX+12,cellY+13);
        lastCellX = cellX;
        lastCellY = cellY;
        lastPixelX = px;
        lastPixelY = py;
        // When objects exist they are redrawn into the buffer in four parts split at the wrap
        // point; cellX 13 gives offX 208%192 = 16, so the left parts are 16 pixels wide.
        if (GameScreen.powerupCount > 0) {
            int offX;
            offX = cellX*16%192;
            int offY;
            offY = cellY*16%208;
            drawScrolledTiles(0, 0, offX, offY, offX-192, offY-208);
            drawScrolledTiles(offX, 0, 192-offX, offY, offX, offY-208);
            drawScrolledTiles(0, offY, offX, 208-offY, offX-192, offY);
            drawScrolledTiles(offX, offY, 192-offX, 208-offY, offX, offY);
        }
    }

  /* Redraws the map tiles of a cell rectangle into the wrapped back buffer. */
    private static void redrawTiles(int x0, int y0, int x1, int y1) {
        // Ranges are end-exclusive and clamped to the map's right and bottom edges; an empty range
        // draws nothing and notifies no object.
        if (x1 > GameScreen.mapWidth)
            x1 = GameScreen.mapWidth;
        if (y1 > GameScreen.mapHeight)
            y1 = GameScreen.mapHeight;
        if (x0 == x1 || y0 == y1)
            return;
        GameScreen.backBufferGraphics.setClip(0, 0, 192, 208);
        for (int x = x0; x < x1; x++) {
            for (int y = y0; y < y1; y++) {
                // Map tiles are stored row by row, at index x + y*mapWidth.
                int tile = x+y*GameScreen.mapWidth;
                int drawX = x*16%192;
                int drawY = y*16%208;
                GameScreen.drawTile(bufferGraphics, tile, drawX, drawY);
            }
        }
        // Each of the first powerupCount objects is passed the redrawn cell rectangle through
        // setContactFlag.
        for (int i = 0; i < GameScreen.powerupCount; i++)
            GameScreen.powerupTable[i].setContactFlag(x0, y0, x1, y1);
    }

  /* Renders flagged objects into one wrapped region of the back buffer, with the camera shifted to match. */
    private static void drawScrolledTiles(int x, int y, int w, int h, int srcX, int srcY) {
        if (w <= 0 || h <= 0)
            return;
        GameScreen.backBufferGraphics.setClip(x, y, w, h);
        // Positions are in 1/256 pixel: lastCellX<<12 is cell*16*256 and srcX<<8 is pixels*256.
        // The camera is moved so objects land in this buffer region, then restored, so callers see
        // it unchanged.
        int savedX = GameScreen.cameraActor.posX;
        int savedY = GameScreen.cameraActor.posY;
        GameScreen.cameraActor.posX = -(lastCellX<<12)+((srcX-0)<<8);
        GameScreen.cameraActor.posY = -(lastCellY<<12)+((srcY-0)<<8);
        for (int i = 0; i < GameScreen.powerupCount; i++)
            if (GameScreen.powerupTable[i].canAfford(8))
                GameScreen.powerupTable[i].behavior.renderByType(bufferGraphics);
        GameScreen.cameraActor.posX = savedX;
        GameScreen.cameraActor.posY = savedY;
    }

  /* Copies the wrapped back buffer to the screen in four parts, following the camera. */
    public static void drawTiledBackground() {
        int offX;
        // The camera holds the negated scroll, so -(posX>>8)%192 is the wrap point. Example: posX
        // of -(100<<8) gives offX 100, so buffer x 100 to 191 fills screen x 0 to 91 and buffer x
        // 0 to 99 fills 92 to 191; vertically, cameraYOffset is added before the shift.
        offX = -(GameScreen.cameraActor.posX>>8)%192;
        int offY;
        offY = -(GameScreen.cameraActor.posY+GameScreen.cameraYOffset>>8)%208;
        int firstW = 192-offX;
        int secondW = 192-firstW;
        int firstH = 208-offY;
        int secondH = 208-firstH;
        drawClippedImage(0, 0, firstW, firstH, 0-offX, 0-offY);
        drawClippedImage(0+firstW, 0, secondW, firstH, 0+firstW, 0-offY);
        drawClippedImage(0, 0+firstH, firstW, secondH, 0-offX, 0+firstH);
        drawClippedImage(0+firstW, 0+firstH, secondW, secondH, 0+firstW, 0+firstH);
    }

  /* Draws the background image into a rectangle limited to the viewport bounds. */
    private static void drawClippedImage(int x, int y, int w, int h, int srcX, int srcY) {
        // Intersects the rectangle with the viewport; x -4, w 20 with clipX 0 becomes x 0, w 16.
        // An empty result draws nothing; otherwise the clip alone picks which part of the image,
        // placed at srcX,srcY, shows.
        if (x < clipX) {
            w = w-clipX+x;
            x = clipX;
        }
        if (y < clipY) {
            h = h-clipY+y;
            y = clipY;
        }
        if (x+w > clipX+clipWidth)
            w = clipX+clipWidth-x;
        if (y+h > clipY+clipHeight)
            h = clipY+clipHeight-y;
        if (w <= 0 || h <= 0)
            return;
        GameScreen.screenGraphics.setClip(x, y, w, h);
        frameGraphics.drawImage(backgroundImage, srcX, srcY, 20); /*TOP|LEFT*/
    }

  /* Shows the text pages one after another; skip, fast-forward and quit keys are handled here. */
    public static void updateTextScroll() {
        GameScreen.stateTicks++;
        GameScreen.screenGraphics.setClip(0, 0, 176, 220);
        if (GameScreen.stateTicks == 1 || GameScreen.repaintFlags != 0) {
            // On a page's first tick the next page is loaded (splitTextPages leaves lineIndex at
            // -1, so the first is page 0) and its wait time is counted at three ticks per word.
            if (GameScreen.stateTicks == 1) {
                lineIndex++;
                currentLine = lines[lineIndex];
                charIndex = 0;
                scrollLength = 0;
                /* three ticks per word */
                int pos = charIndex;
                // Each pass skips separators then one word and adds 3, so trailing separators cost
                // one more pass: Hello, world. gives 9.
                while (pos < currentLine.length()) {
                    while (pos < currentLine.length() && (currentLine.charAt(pos) == ' ' || currentLine.charAt(pos) == '.' || currentLine.charAt(pos) == ','))
                        pos++;
                    while (pos < currentLine.length() && currentLine.charAt(pos) != ' ' && currentLine.charAt(pos) != '.' && currentLine.charAt(pos) != ',')
                        pos++;
                    scrollLength += 3;
                }
            }
        }
        GameScreen.repaintFlags = 0;
        frameGraphics.drawImage(backgroundImage, 0, 0, 20); /*TOP|LEFT*/
        drawText();
        // Confirm keys jump to the end of the page's time, and bit 0x10000 also jumps to the last
        // page. The check below runs in the same frame and 0x14020 covers both masks, so a press
        // on the last page ends the text at once, while on an earlier page it just moves on.
        if ((GameScreen.keysPressed & 0x4020) != 0)
            GameScreen.stateTicks = scrollLength+10+1;
        else if ((GameScreen.keysPressed & 0x10000) != 0) {
            GameScreen.stateTicks = scrollLength+10+1;
            lineIndex = lastLineIndex;
        } else if ((GameScreen.keysPressed & 0x8000) != 0) {
            // The 0x8000 key quits the whole sequence the same way as action 37, clearing
            // currentLine first.
            currentLine = null;
            GameScreen.endEvent();
            GameScreen.unloadLevel(true);
            while (GameScreen.stackPointer >= 0) GameScreen.popState();
            GameScreen.startInputDelay(2);
            GameScreen.showMessage(GameScreen.getString(2, 104), 0, GameScreen.screenState);
            GameScreen.repaintFlags = -1;
            return;
        }
        // A page lasts scrollLength+10 ticks; earlier pages then advance on their own by resetting
        // stateTicks, while the last one waits for a key and then calls applyEventFlags(4).
        if (GameScreen.stateTicks > scrollLength+10) {
            if (lineIndex < lastLineIndex) {
                GameScreen.stateTicks = 0;
                return;
            } else if ((GameScreen.keysPressed & 0x14020) != 0) {
                currentLine = null;
                GameScreen.applyEventFlags(4);
                return;
            }
        } else {
            int pos;
            // The empty loop moves charIndex straight to the line length, so from the second tick
            // of a page the whole text is shown.
            for (pos = charIndex; pos < currentLine.length(); pos++);
            charIndex = pos;
        }
    }

  /* Draws the current text page; in state 29 with a blinking cursor and a key hint. */
    public static void drawText() {
        frameGraphics.setClip(0, 0, 176, 220);
        font.palette = 0;
        if (GameScreen.screenState == 29) {
            // In state 29 only characters typeStart to typeEnd of the page are drawn; both are
            // reset to -1 right after, before anything else is drawn.
            Sprite.typeStart = 0;
            Sprite.typeEnd = charIndex;
            font.drawText(frameGraphics, currentLine, 13, 100, 150,20); /*TOP|LEFT*/
            Sprite.typeStart = -1;
            Sprite.typeEnd = -1;
            // The cursor shows on even ticks at Sprite.cursorX and 3 pixels below Sprite.cursorY.
            if ((GameScreen.stateTicks&1) == 0)
                font.drawString(frameGraphics, "_", Sprite.cursorX, Sprite.cursorY+3, 20); /*TOP|LEFT*/
            font.palette = 0;
            // String 181 while more pages remain; on the last page string 182 once stateTicks
            // reaches half the line length, e.g. tick 40 for an 80-character page.
            if (lineIndex < lastLineIndex) {
                font.drawString(frameGraphics, GameScreen.getString(2, 181), 88,219,33); /*BOTTOM|HCENTER*/
                return;
            } else if (GameScreen.stateTicks >= currentLine.length()>>1) {
                font.drawString(frameGraphics, GameScreen.getString(2, 182), 88,219,33); /*BOTTOM|HCENTER*/
                return;
            }
        } else
            font.drawText(frameGraphics, currentLine, 13, 100, 150,20); /*TOP|LEFT*/
    }

  /* Splits a string table entry into pages that fit the given box; '#' forces a page break. */
    public static void splitTextPages(int table, int id, int width, int height) {
        String text = GameScreen.getString(table, id);
        int lineCount = 0;
        int pageCount = 1;
        // pageBreaks[0] stays 0 and each new page records its start; the array has 20 slots
        // including the final end marker, so the text must split into at most 19 pages.
        int[] pageBreaks = new int[20];
        int length = text.length();
        int wordStart = 0;
        int lineWidth = 0;
        // Lines per page is height divided by lineGap plus the glyph height from metrics[0]; e.g.
        // 100 / (2 + 10) = 8.
        int linesPerPage = height / (font.lineGap + (font.metrics[0] & 0xff));
        for (int i = 0; i < length; i++) {
            // At each space, hyphen or final character the word since wordStart is measured
            // through the Sprite.measureStart/measureEnd window and added to the line width;
            // overflowing the width starts a new line holding that word, and reaching linesPerPage
            // lines starts a new page at the word.
            if (text.charAt(i) == ' ' || text.charAt(i) == '-' || i == length - 1) {
                Sprite.measureStart = wordStart;
                if (i == length - 1) {
                    Sprite.measureEnd = i + 1;
                } else {
                    Sprite.measureEnd = i;
                }
                font.measureText(text.substring(pageBreaks[pageCount]));
                if ((lineWidth += Sprite.textWidth) > width) {
                    lineCount++;
                    lineWidth = Sprite.textWidth;
                    if (lineCount >= linesPerPage) {
                        pageBreaks[pageCount] = wordStart;
                        pageCount++;
                        lineCount = 0;
                    }
                }
                wordStart = i;
            }
            // A newline adds one line if its last word overflows and always one for the break
            // itself; either can start a new page.
            if (text.charAt(i) == '\n') {
                Sprite.measureStart = wordStart;
                Sprite.measureEnd = i + 1;
                font.measureText(text.substring(pageBreaks[pageCount]));
                if (lineWidth + Sprite.textWidth > width && ++lineCount >= linesPerPage) {
                    pageBreaks[pageCount] = wordStart;
                    pageCount++;
                    lineCount = 0;
                }
                if (++lineCount >= linesPerPage) {
                    pageBreaks[pageCount] = wordStart;
                    pageCount++;
                    lineCount = 0;
                }
                wordStart = i;
                lineWidth = 0;
            }
            // A '#' forces a page break at its own position and resets the line and width counts.
            if (text.charAt(i) == '#') {
                pageBreaks[pageCount] = i;
                pageCount++;
                wordStart = i;
                lineWidth = 0;
                lineCount = 0;
            }
        }
        // The text length closes the last page; each page is then trimmed of leading and trailing
        // '#' and spaces, so every page must hold some other character.
        pageBreaks[pageCount++] = length;
        lines = new String[pageCount - 1];
        for (int i = 1; i < pageCount; i++) {
            int start = pageBreaks[i - 1];
            int end = pageBreaks[i];
            while (text.charAt(start) == '#' || text.charAt(start) == ' ')
                start++;
            while (text.charAt(end - 1) == '#' || text.charAt(end - 1) == ' ')
                end--;
            lines[i - 1] = text.substring(start, end);
        }
        Sprite.measureStart = -1;
        Sprite.measureEnd = -1;
        // lineIndex -1 and stateTicks 0 make the next updateTextScroll tick load page 0.
        lastLineIndex = lines.length - 1;
        lineIndex = -1;
        GameScreen.stateTicks = 0;
    }

  /* Shows the end-of-level score breakdown and the rating; confirm continues. */
    public static void drawStats() {
        GameScreen.stateTicks++;
        // prevWorld is the world before currentWorld, wrapping 0 to 7.
        int prevWorld = (GameScreen.currentWorld+8-1)%8;
        if (GameScreen.stateTicks == 1) {
            if (redirectIfNotLoaded())
                return;
            drawHeaderScreen(56, 53, 49, 45);
            font.palette = 0;
            // Each row shows a label and points: base 1000*(prevWorld+1), e.g. 3000 for prevWorld
            // 2; kills as a percent and 10000*kills/total, e.g. 15 of 20 gives 75% and 7500; combo
            // average over hits worth 20000 at 100%, with no hits counted as 100%; 300 per streak;
            // -2000 per death.
            drawLabelRow(bufferGraphics, 54, GameScreen.getString(2, 57), 1000 * (1+prevWorld));
            drawLabelRow(bufferGraphics, 63, GameScreen.getString(2, 65)+" "+(100*GameScreen.killCount/(GameScreen.totalEnemies+GameScreen.bonusBase))+"%", 10000 * GameScreen.killCount / (GameScreen.totalEnemies+GameScreen.bonusBase));
            if (GameScreen.hitCount > 0)
                drawLabelRow(bufferGraphics, 72, GameScreen.getString(2, 66)+" "+(100*GameScreen.comboSum/GameScreen.hitCount)+"%", 20000 * GameScreen.comboSum / GameScreen.hitCount);
            else
                drawLabelRow(bufferGraphics, 72, GameScreen.getString(2, 66)+" "+"100%", 20000);
            drawLabelRow(bufferGraphics, 81, GameScreen.getString(2, 67)+" "+GameScreen.streak, GameScreen.streak * 300);
            drawLabelRow(bufferGraphics, 90, GameScreen.getString(2, 62)+" "+GameScreen.deaths, -2000 * GameScreen.deaths);
			font.drawString(bufferGraphics, GameScreen.getString(2, 26+GameScreen.difficulty), 22, 108, 20); /*TOP|LEFT*/
			font.drawString(bufferGraphics, GameScreen.getString(2, 29+GameScreen.difficulty), 154, 108, 24); /*TOP|RIGHT*/
            // The total row shows scoreValue as it stands; the rows above are not added up here.
            drawLabelRow(bufferGraphics, 126, GameScreen.getString(2, 63), GameScreen.scoreValue);
            bufferGraphics.setColor(0x5b90d0);
            bufferGraphics.drawLine(22, 124, 154, 124);
            bufferGraphics.drawLine(22, 135, 154, 135);
            GameScreen.repaintFlags = -1;
        }
        /* drop the level data once the panel is drawn */
        if (GameScreen.stateTicks == 2) {
            // Level objects are dropped on the second tick, after the first has painted everything
            // that needed them into bufferGraphics.
            GameScreen.menuSprites = null;
            level = null;
            Actor.player = null;
            Actor.camera = null;
            GameScreen.cameraActor = null;
            System.gc();
        }
        GameScreen.repaintFlags = 0;
        frameGraphics.drawImage(backgroundImage, 0, 0, 20); /*TOP|LEFT*/
        // The rating blinks, visible for 8 of every 16 ticks; with hasSecondLine, string 64 is
        // shown above it and the rating moves down.
        if (GameScreen.stateTicks % 16 < 8) {
			GameScreen.labelSprite.palette = 3;
            if (hasSecondLine) {
				GameScreen.labelSprite.drawString(frameGraphics, GameScreen.getString(2, 64), 88,146,17); /*TOP|HCENTER*/
				GameScreen.labelSprite.drawString(frameGraphics, GameScreen.getString(2, 77+GameScreen.rankValue), 88,161,17); /*TOP|HCENTER*/
            } else
			GameScreen.labelSprite.drawString(frameGraphics, GameScreen.getString(2, 77+GameScreen.rankValue), 88,151,17); /*TOP|HCENTER*/
        }
        // Confirm from world 0 unwinds every saved state and shows message 103 leading to state 6;
        // from other worlds it pops one state and enters state 33 for the current world.
        if ((GameScreen.keysPressed & 0x14020) != 0) {
            if (GameScreen.currentWorld == 0) {
                while (GameScreen.stackPointer >= 0) GameScreen.popState();
                GameScreen.showMessage(GameScreen.getString(2, 103), -1, 6);
            } else {
                GameScreen.pendingWorld = GameScreen.currentWorld;
                GameScreen.pendingClass = GameScreen.worldClass;
                GameScreen.popState();
                GameScreen.screenState = 33;
                GameScreen.stateTicks = 0;
                return;
            }
            return;
        }
    }

  /* Shows the info pages that follow a level (states 30, 31, 32) and advances between them. */
    public static void drawLevelSelect() {
        GameScreen.stateTicks++;
        if (GameScreen.stateTicks == 1) {
            if (redirectIfNotLoaded())
                return;
            // -1 marks an unset frame, animation or label index; worlds with no case below keep
            // -1, which shifts every derived string id down by one.
            int frame = -1;
            int animation = -1;
            int labelIndex = -1;
            if (GameScreen.screenState == 30) {
                switch (GameScreen.currentWorld) {
                case 1:
                    frame = 0;
                    labelIndex = 0;
                    break;

                case 2:
                    frame = 1;
                    labelIndex = 1;
                    break;

                case 3:
                    frame = 2;
                    labelIndex = 2;
                    break;
                }
                drawHeaderScreen(82, 36+labelIndex, 49, 45);
                drawUnderlinedLabel(46+labelIndex);
				// The frame is centred in the box above the label area: with lineHeight 10, y = 43
				// + ((144-10-6)>>1) = 107.
				spriteSetC.draw(bufferGraphics, frame, 88, 43+(144-Sprite.lineHeight-6>>1),0,0,0);
            } else if (GameScreen.screenState == 32) {
                switch (GameScreen.currentWorld) {
                case 0:
                    labelIndex = 51;
                    break;

                case 1:
                    labelIndex = 50;
                    break;
                }
                drawHeaderScreen(84, -1, 49, 45);
				GameScreen.labelSprite.palette = 3;
                GameScreen.labelSprite.drawText(bufferGraphics, GameScreen.getString(2, labelIndex), 88,115,158,3); /*VCENTER|HCENTER*/
            } else {
                // State 31 resets the actor and places the camera per world; camera values are in
                // 1/256 pixel, so 5120 is 20 pixels.
                level.posX = 0;
                level.posY = 0;
                level.flags &= ~0x18001;
                GameScreen.cameraActor.posY = 0;
                switch (GameScreen.currentWorld) {
                case 1:
                    animation = 101;
                    labelIndex = 0;
                    GameScreen.cameraActor.posX = 5120;
                    GameScreen.cameraActor.posY = 25088;
                    break;

                case 4:
                    animation = 93;
                    labelIndex = 1;
                    GameScreen.cameraActor.posX = 22528;
                    GameScreen.cameraActor.posY = 25088;
                    break;

                case 5:
                    animation = 57;
                    labelIndex = 2;
                    GameScreen.cameraActor.posX = 28160;
                    GameScreen.cameraActor.posY = 25088;
                    break;

                }
                level.setAnimation(animation);
                drawHeaderScreen(83, 40+labelIndex, 49, 45);
				drawUnderlinedLabel(43+labelIndex);
            }
        }
        frameGraphics.setClip(0, 0, 176, 220);
        frameGraphics.drawImage(backgroundImage, 0, 0, 20); /*TOP|LEFT*/
        if (GameScreen.screenState == 31) {
            // Each frame in state 31 the actor is rendered through the camera into a 158x75 window
            // inside the box and its animation advanced; it returns to the origin whenever
            // boundsTop and cycleCount are both 0.
            frameGraphics.setClip(9,44,158,75);
            if (level.boundsTop == 0 && level.cycleCount == 0) {
                level.posX = 0;
                level.posY = 0;
            }
            int worldClassAt;
            // Sub-animation 0 plays only when the previous world's class in worldClassTable is 2;
            // otherwise it is set to -1.
            if ((worldClassAt = GameScreen.worldClassTable[(GameScreen.currentWorld+8-1)%8]) == 2)
                level.anim.animation = 0;
            else
                level.anim.animation = -1;
            level.behavior.renderByType(frameGraphics);
            level.advanceAnimation();
        }
        // Reads keysDown rather than keysPressed. World 1 walks 31, 30, 32, then 19; every other
        // combination goes straight to 19, each change preceded by a two-step input delay.
        if ((GameScreen.keysDown & 0x14020) != 0) {
            GameScreen.startInputDelay(2);
            if (GameScreen.screenState == 31 && GameScreen.currentWorld == 1)
                GameScreen.screenState = 30;
            else if (GameScreen.screenState == 30 && GameScreen.currentWorld == 1)
                GameScreen.screenState = 32;
            else
                GameScreen.screenState = 19;
            GameScreen.stateTicks = 0;
            return;
        }
    }

  /* Shows the best score and rating of each world and their totals. */
    public static void drawHighScores() {
        GameScreen.stateTicks++;
        // The back key is checked before any drawing: it returns to the previous state and blacks
        // out the buffer so the panel does not show through.
        if ((GameScreen.keysPressed & 0x8000) != 0) {
            GameScreen.popState();
            GameScreen.repaintFlags = -1;
            GameScreen.backBufferGraphics.setClip(0, 0, 176, 220);
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 176, 220);
            return;
        }
        if (GameScreen.stateTicks == 1) {
            drawHeaderScreen(54, -1, 42, 49);
            // Slot 8 of bestScores and bestRanks holds the totals: the score sum over unlocked
            // worlds only, and the lowest rank over all eight worlds, starting from 5.
            GameScreen.bestScores[8] = 0;
            font.palette = 0;
            font.drawString(bufferGraphics, GameScreen.getString(2, 23), 15, 56, 20); /*TOP|LEFT*/
            font.drawString(bufferGraphics, GameScreen.getString(2, 24), 95, 56, 17); /*TOP|HCENTER*/
            font.drawString(bufferGraphics, GameScreen.getString(2, 25), 162, 56, 24); /*TOP|RIGHT*/
            for (int i = 0; i < 8; i++) {
                if (i < GameScreen.unlockedLevel) {
                    GameScreen.bestScores[8] += GameScreen.bestScores[i];
                    font.palette = 0;
                    // Rows are 9 pixels apart from y 69, so world 7 sits at 132 and the total row
                    // at 167 stays clear of them.
                    font.drawString(bufferGraphics, GameScreen.getString(2, 3+i), 15, 69+i * 9, 20); /*TOP|LEFT*/
                    font.drawString(bufferGraphics, ""+GameScreen.bestScores[i], 110, 69+i * 9, 24); /*TOP|RIGHT*/
                    font.drawString(bufferGraphics, GameScreen.getString(2, 77+GameScreen.bestRanks[i]), 162, 69+i * 9, 24); /*TOP|RIGHT*/
                } else {
                    font.palette = 4;
                    font.drawString(bufferGraphics, GameScreen.getString(2, 3+i), 15, 69+i * 9, 20); /*TOP|LEFT*/
                    // Locked worlds show their name in palette 4 and string 72 centred where score
                    // and rank would be.
                    font.drawString(bufferGraphics, GameScreen.getString(2, 72), 95, 69+i * 9, 17); /*TOP|HCENTER*/
                }
            }
            GameScreen.bestRanks[8] = 5;
            for (int i = 0; i < 8; i++)
                if (GameScreen.bestRanks[i] < GameScreen.bestRanks[8])
                    GameScreen.bestRanks[8] = GameScreen.bestRanks[i];
            font.palette = 0;
            font.drawString(bufferGraphics, GameScreen.getString(2, 76), 15, 167, 20); /*TOP|LEFT*/
            font.drawString(bufferGraphics, ""+GameScreen.bestScores[8], 110, 167, 24); /*TOP|RIGHT*/
            font.drawString(bufferGraphics, GameScreen.getString(2, 77+GameScreen.bestRanks[8]), 162, 167, 24); /*TOP|RIGHT*/
            bufferGraphics.setColor(0x5b90d0);
            bufferGraphics.drawLine(14, 66, 162, 66);
            bufferGraphics.drawLine(14, 164, 162, 164);
        }
        frameGraphics.drawImage(backgroundImage, 0, 0, 20); /*TOP|LEFT*/
    }

  /* Switches to the loading state (37) when the panel sprite set is missing. */
    private static boolean redirectIfNotLoaded() {
        // Unlike redirectIfUnloaded, only spriteSetC is checked, and the loader state entered is
        // 37.
        if (spriteSetC == null) {
            GameScreen.returnState = GameScreen.screenState;
            if (GameScreen.loadProgress != 6 && GameScreen.loadProgress != 5)
                GameScreen.loadProgress = 0;
            GameScreen.screenState = 37;
            return true;
        }
        return false;
    }

  /* Draws a bottom-anchored text block with a rule above it. */
    private static void drawUnderlinedLabel(int id) {
		font.palette = 0;
        // The text's bottom sits at y 184 within 158 pixels from x 13; the rule is drawn
        // lineHeight+3 pixels above that, e.g. y 171 for lineHeight 10.
        font.drawText(bufferGraphics, GameScreen.getString(2, id), 13,184,158,36); /*BOTTOM|LEFT*/
        bufferGraphics.setColor(0x5b90d0);
		bufferGraphics.drawLine(13, 187-Sprite.lineHeight-6, 163, 187-Sprite.lineHeight-6);
    }

}
