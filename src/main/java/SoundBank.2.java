/*
 * Drives the game's menu screens and a step-by-step asset loader on a 130×130 canvas, with all
 * state held in static fields. Each menu is a row of frameTable. Its first entry is a title id,
 * the middle entries are item commands carrying hidden and disabled flag bits, and the last two
 * are the left and right soft-key commands, where 49 means none. Key presses read from keyState
 * pass through handleCursor into executeCommand, which moves between screens through a small
 * saved-state stack. Whenever backSprite, bodyFont or captionFont is missing, the current screen
 * is parked and the loader runs one step per frame before returning to it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Every member is static, so the screen logic shares one global state no matter how many canvas
 * instances exist.
 */
public final class SoundBank extends GameCanvas implements Runnable {
    /**
     * cursorIndex below selects menu items; these remaining scalar fields are shared flags and
     * counters read across the menu and loader paths.
     */
    public static int cursorPos;
    public static int coinsEarned;
    public static boolean autoScroll;
    public static int screenState;
    public static int inputKey;
    public static int previousState;
    public static String[] textLines;
    public static int frameTick = 0;
    public static int tickCount;
    public static int stepCount;
    public static int roundCount;
    public static Sprite mainMenuSprite;
    public static Sprite smallFont;
    public static Sprite buttonFont;
    public static Sprite[] sprites;
    public static Sprite backSprite;
    public static Sprite bodyFont;
    public static Sprite captionFont;
    // Key sequence that toggles hard mode when entered on a menu
    private static int[] keyCodes = {
        262144, 524288, 2, 8, 128, 512, 524288
    };
    /**
     * Advances only while each new keyState contains the expected mask.
     */
    private static int privateCounter = 0;
    public static boolean hardMode = false;
    public static int frameCount = 0;
    public static int delayTicks = 0;
    public static boolean hintsOn = true;
    public static boolean showNumbers = true;
    /**
     * Used as a redraw request: 0 means nothing pending, and any other value makes the next frame
     * repaint parts that are normally drawn once.
     */
    public static int pendingAction = -1;
    public static int animDirection;
    /**
     * Index of the loader step that runs next. It counts from 0 up to 20, and step 20 hands
     * control back to the parked screen.
     */
    public static int archiveCount;
    public static boolean autoAdvance = true;
    public static int animTick2;
    public static Graphics screenGraphics;
    /**
     * Parallel stack of screenState, menu table index and cursor saved by pushState. It has eight
     * slots, and stackTop is -1 when empty.
     */
    public static int lastMode = -1;
    public static int[] slotX = new int[8];
    public static int[] slotStates = new int[8];
    public static int[] slotFlags = new int[8];
    /**
     * Index of the most recent saved entry in slotX, slotStates and slotFlags. -1 means nothing is
     * saved.
     */
    public static int stackTop = -1;
    public static int currentLevel2;
    public static int cursorIndex;
    /**
     * Current menu row from frameTable, set only by loadScreen. Index 0 is the title, 1 through
     * length-3 are items, and the last two are the soft-key commands.
     */
    public static int[] levelData;
    /**
     * animFrame2 counts items without the hidden bit, and animTimer2 counts those that are also
     * not disabled. Both are recomputed by loadScreen.
     */
    public static int animFrame2;
    public static int animTimer2;
    public static int gameMode = 1;
    public static int flagBits;
    public static int rowOffset;
    public static int extraCounter;
    public static int highestUnlocked;
    public static int iconVariant;
    public static int difficulty;
    public static int currentLevel;
    public static int characterType;
    public static int currentPage;
    public static int nextCol;
    public static int penaltyCount;
    /**
     * Character value per page, indexed by currentPage 0 to 9. It is copied into nextCol or
     * characterType whenever the page changes.
     */
    public static final int[] levelCharacters = {3, 3, 1, 2, 2, 1, 0, 0, 0, 0};
    public static int animFrameA;
    public static int resultCode;
    public static int viewOffset;
    public static int dirtyFlags;
    public static int cameraY;
    public static Image background;
    public static Graphics bufferGraphics;
    public static int keyState;
    public static boolean fastForward2;

    /**
     * Saves the current screen, menu and cursor, then resets the cursor to 1 and frameTick to 0 so
     * the next screen starts its first-frame drawing. Screens 6 and 17 refresh the menu flag bits
     * on entry.
     */
    private static void pushState() {
        stackTop++;
        slotX[stackTop] = screenState;
        slotStates[stackTop] = currentLevel2;
        slotFlags[stackTop] = cursorIndex;
        cursorIndex = 1;
        frameTick = 0;
        if (screenState == 6 || screenState == 17) {
            updateFlags();
        }
    }

    /**
     * Restores the top saved entry. The cursor goes through loadScreen, so if the saved item has
     * since become hidden or disabled the cursor moves forward to the next usable one. stackTop
     * must be at least 0 before calling.
     */
    private static void popState() {
        screenState = slotX[stackTop];
        loadScreen(slotStates[stackTop], slotFlags[stackTop]);
        stackTop--;
        frameTick = 0;
        if (screenState == 6) {
            updateFlags();
        }
    }

    /**
     * Saves the current state, opens menu row screen with the cursor on its first item, and
     * requests a redraw by setting pendingAction to -1.
     */
    private static void pushScreen(int screen) {
        pushState();
        loadScreen(screen, 1);
        pendingAction = -1;
    }

    /**
     * Points levelData at the menu row and counts its items. The cursor is then advanced, wrapping
     * from length-3 back to 1, until it lands on an item with neither flag bit (0x30000) set.
     */
    private static void loadScreen(int screen, int cursor) {
        currentLevel2 = screen;
        cursorIndex = cursor;
        levelData = frameTable[screen];
        animFrame2 = 0;
        animTimer2 = 0;
        if (screenState == 17) {
            fastForward2 = true;
        }
        // Count visible items and, among them, the selectable ones
        for (int item = 1; item <= levelData.length - 3; item++) {
            if ((levelData[item] & 0x20000) == 0) {
                animFrame2++;
                if ((levelData[item] & 0x10000) == 0) {
                    animTimer2++;
                }
            }
        }
        // The skip loop only runs when at least one item is selectable, which guarantees that it
        // ends.
        if (animTimer2 > 0) {
            while ((levelData[cursorIndex] & 0x30000) != 0) {
                cursorIndex++;
                if (cursorIndex > levelData.length - 3) {
                    cursorIndex = 1;
                }
            }
        }
    }

    /**
     * Maps a command id to its string in table 1. For the toggles 11, 13 and 15, the id gives the
     * on text and id+1 the off text. Ids 17 and 20 are offset by difficulty, so difficulty 2 with
     * id 20 reads entry 22. Id 2 reads entry 2 until a second page is unlocked, then entry 3.
     */
    private static String getLabel(int id) {
        if (id == 11) {
            return getString(1, autoAdvance ? id : id + 1);
        } else if (id == 13) {
            return getString(1, hintsOn ? id : id + 1);
        } else if (id == 15) {
            return getString(1, showNumbers ? id : id + 1);
        } else if (id == 20) {
            return getString(1, id + difficulty);
        } else if (id == 17) {
            return getString(1, id + difficulty);
        } else if (id == 2) {
            return getString(1, highestUnlocked < 2 ? 2 : 3);
        } else {
            return getString(1, id);
        }
    }

    /**
     * Draws 16 horizontal lines on the same row, each brighter and narrower than the one before.
     * Step 0 uses shade 15 across x 0–129. Step 15 uses shade 255 and halfWidth 65-(975>>4)=5, so
     * it covers x 60–69. The bright centre is drawn last and stays on top.
     */
    private static void drawGradient(Graphics g, int lineY) {
        for (int step = 0; step < 16; step++) {
            int shade = 15 + (step << 4);
            g.setColor(shade, shade, shade);
            int halfWidth = 65 - (step * 65 >> 4);
            g.drawLine(65 - halfWidth, lineY, 65 + halfWidth - 1, lineY);
        }
    }

    /**
     * Screen 17 centres the list vertically on top, for example 5 visible items with top 75 gives
     * baseY 75-20=55. Other screens start the list at top. Items are spaced 8 pixels apart,
     * starting one row below baseY.
     */
    private static void drawItems(Graphics g, int top) {
        g.setClip(0, 0, 130, 130);
        int baseY = top - animFrame2 * 8 / 2;
        if (screenState != 17) {
            baseY = top;
        }
        // The title is drawn 10 pixels above the list, and is skipped when index 0 holds the none
        // value 49.
        if ((levelData[0] & 0xFFFF) != 49) {
            if (screenState == 17) {
                baseY += 5;
                buttonFont.frame = 2;
                buttonFont.draw(g, getLabel(levelData[0] & 0xFFFF), 65, baseY - 10, 17);
            } else {
                buttonFont.frame = 2;
                buttonFont.draw(g, getLabel(levelData[0] & 0xFFFF), 65, baseY - 10, 17);
            }
        }
        int row = 1;
        for (int item = 1; item <= levelData.length - 3; item++) {
            // The selected item alternates between frames 3 and 0 every two draws, which makes it
            // blink.
            if (item == cursorIndex) {
                animTick2++;
                if (animTick2 % 4 < 2) {
                    buttonFont.frame = 3;
                } else {
                    buttonFont.frame = 0;
                }
                // While drawing the selected row, a bare command 17 is briefly swapped for 20 so
                // getLabel picks that label, then put back so the table still runs command 17. The
                // swap only matches when no flag bits are set.
                if (levelData[cursorIndex] == 17) {
                    levelData[cursorIndex] = 20;
                }
                buttonFont.draw(g, getLabel(levelData[cursorIndex] & 0xFFFF), 65, baseY + (row << 3), 33);
                if (levelData[cursorIndex] == 20) {
                    levelData[cursorIndex] = 17;
                }
                row++;
            } else {
                // Rows with the hidden bit take no space. Disabled rows are still shown, using
                // frame 5 instead of 3.
                int value;
                if (((value = levelData[item]) & 0x20000) == 0) {
                    if ((value & 0x10000) != 0) {
                        smallFont.frame = 5;
                    } else {
                        smallFont.frame = 3;
                    }
                    smallFont.draw(g, getLabel(value & 0xFFFF), 65, baseY + (row << 3), 33);
                    row++;
                }
            }
        }
    }

    /**
     * Moves the cursor, wrapping at both ends and stepping over flagged items. For example, with 4
     * items and the cursor on 1, mask 1028 moves it to 0, which wraps to 4. Then it runs the left
     * soft-key, right soft-key or selected-item command. Only one of these actions fires per call,
     * in that order of priority.
     */
    private static void handleCursor() {
        if (animTimer2 > 0) {
            // Navigation only happens when a selectable item exists. Without one, the do-while
            // loops could never stop.
            if ((keyState & 1028) != 0) {
                do {
                    cursorIndex--;
                    if (cursorIndex <= 0) {
                        cursorIndex = levelData.length - 3;
                    }
                }
                while ((levelData[cursorIndex] & 196608) != 0);
            } else if ((keyState & 2304) != 0) {
                do {
                    cursorIndex++;
                    if (cursorIndex > levelData.length - 3) {
                        cursorIndex = 1;
                    }
                }
                while ((levelData[cursorIndex] & 196608) != 0);
            }
        }
        if ((keyState & 32768) != 0) {
            if (levelData[levelData.length - 2] != 49) {
                executeCommand(levelData[levelData.length - 2]);
            }
        } else if ((keyState & 65536) != 0) {
            if (levelData[levelData.length - 1] != 49) {
                executeCommand(levelData[levelData.length - 1]);
            }
        } else if ((keyState & 16416) != 0 && animTimer2 > 0) {
            executeCommand(levelData[cursorIndex]);
        }
        // Matching the next entry of keyCodes advances the sequence. Any other key press starts it
        // over, while frames with no key pressed keep the progress.
        if ((keyState & keyCodes[privateCounter]) != 0) {
            privateCounter++;
            if (privateCounter == keyCodes.length) {
                toggleMode();
                privateCounter = 0;
            }
        } else if (keyState != 0) {
            privateCounter = 0;
        }
    }

    /**
     * Runs one menu command. Ids with the disabled bit 0x10000 are ignored, so a disabled item
     * selected by any path does nothing. Most commands either push a new screen or change a
     * setting and reset frameTick so the screen redraws.
     */
    private static void executeCommand(int command) {
        if ((command & 65536) != 0) {
            return;
        }
        switch (command & 65535) {
            case 0:
            case 47:
                pushScreen(0);
                return;
            // Opens the page screen. difficulty is first lowered to at most (iconVariant-1)/10,
            // for example 1 when iconVariant is 15. The page is then moved below highestUnlocked,
            // and difficulty drops to 0 whenever the page had to move.
            case 1:
                pushState();
                currentPage = currentLevel;
                while (difficulty > (iconVariant - 1) / 10) {
                    difficulty--;
                }
                while (currentPage >= highestUnlocked) {
                    difficulty = 0;
                    currentPage--;
                }
                nextCol = levelCharacters[currentPage];
                screenState = 33;
                fastForward2 = false;
                frameTick = 0;
                return;
            // With fewer than two pages unlocked, the page picker is skipped and state 33 opens
            // directly, with cameraY -1.
            case 2:
                pushState();
                if (highestUnlocked < 2) {
                    cameraY = -1;
                    screenState = 33;
                    frameTick = 0;
                } else {
                    screenState = 12;
                }
                currentPage = currentLevel;
                nextCol = characterType;
                return;
            case 4:
                pushScreen(1);
                return;
            case 5:
                pushScreen(2);
                return;
            case 6:
                pushState();
                screenState = 7;
                return;
            case 7:
                pushState();
                screenState = 9;
                gameMode = 1;
                flagBits = 0;
                return;
            case 9:
                pushState();
                initHelpText();
                return;
            case 10:
                pushScreen(5);
                cursorIndex = 2;
                return;
            case 11:
                autoAdvance = !autoAdvance;
                if (!autoAdvance) {
                    pauseLoader();
                }
                frameTick = 0;
                return;
            case 13:
                hintsOn = !hintsOn;
                frameTick = 0;
                if (!hintsOn) {
                    clearCommand();
                }
                return;
            case 15:
                showNumbers = !showNumbers;
                frameTick = 0;
                return;
            // Cycles difficulty through 0, 1 and 2, skipping values above (iconVariant-1)/10. With
            // iconVariant 11 the limit is 1, so the order runs 0, 1, 0.
            case 17:
                do {
                    difficulty++;
                    difficulty %= 3;
                }
                while (difficulty > (iconVariant - 1) / 10);
                frameTick = 0;
                return;
            case 25:
                pushScreen(8);
                return;
            case 26:
                // Cases 26 and 28 advance animFrameA modulo 3 and 2 before entering the other
                // state id. Case 27 enters state 28 without changing it.
                pushState();
                animFrameA++;
                animFrameA %= 3;
                enterState(26);
                return;
            case 27:
                pushState();
                enterState(28);
                return;
            case 28:
                pushState();
                animFrameA++;
                animFrameA %= 2;
                enterState(27);
                return;
            // Returns to the saved screen after locking input for 2 and marking everything dirty
            // with dirtyFlags -1.
            case 30:
                lockInput(2);
                pendingAction = -1;
                dirtyFlags = -1;
                popState();
                fastForward2 = false;
                return;
            // Like 30, but also calls resetByMask(255) and adds one to penaltyCount.
            case 31:
                lockInput(2);
                popState();
                resetByMask(255);
                penaltyCount++;
                fastForward2 = false;
                return;
            case 32:
                // From screen 16, menu 4 is shown as the in-place screen 17 with the cursor on
                // item 2. previousState is recorded so updateFlags can hide items that do not
                // apply there.
                if (screenState == 16) {
                    pushState();
                    previousState = screenState;
                    screenState = 17;
                    loadScreen(4, 2);
                    pendingAction = -1;
                    fastForward2 = false;
                    return;
                }
                pushScreen(4);
                cursorIndex = 2;
                return;
            case 34:
                screenState = 0;
                return;
            case 35:
            case 38:
                popState();
                return;
            // Clears the whole saved-state stack so the message is shown from the bottom screen.
            case 37:
                endScript();
                resetState(true);
                while (stackTop >= 0) {
                    popState();
                }
                lockInput(2);
                showMessage(getString(2, 109), 0L, screenState);
                fastForward2 = false;
                return;
            // Command 40 turns autoAdvance on and 41 turns it off. Both then open menu 0 on screen
            // 6, with its flags refreshed first.
            case 40:
            case 41:
                autoAdvance = (command & 0xFFFF) == 40;
                playSound(9);
                screenState = 6;
                updateFlags();
                loadScreen(0, 1);
                frameTick = 0;
                pendingAction = -1;
                lockInput(2);
                break;
            // After returning, screen 16 gets the same input lock and full redraw as command 30.
            case 42:
                popState();
                if (screenState == 16) {
                    lockInput(2);
                    pendingAction = -1;
                    dirtyFlags = -1;
                    fastForward2 = false;
                    return;
                }
                break;
            // Repeats whatever command the selected item holds, provided any item is selectable.
            case 43:
                if (animTimer2 > 0) {
                    executeCommand(levelData[cursorIndex]);
                    return;
                }
                break;
        }
    }

    /**
     * Keeps menu flag bits in line with progress. Row 0 item 1 is disabled while iconVariant is at
     * most 1. Row 1 item 5 is hidden unless hardMode is set. Row 2 items 3 and 4 depend on whether
     * screen 17 was entered from 16.
     */
    private static void updateFlags() {
        if (iconVariant <= 1) {
            frameTable[0][1] |= 0x10000;
        } else {
            frameTable[0][1] &= ~0x10000;
        }
        if (hardMode) {
            frameTable[1][5] &= ~0x20000;
        } else {
            frameTable[1][5] |= 0x20000;
        }
        if (previousState == 16 && screenState == 17 && characterType != 1) {
            frameTable[2][3] |= 0x20000;
        } else {
            frameTable[2][3] &= ~0x20000;
        }
        // Inside that overlay item 4 is hidden and its disabled bit is left alone. Elsewhere it is
        // shown and is disabled while iconVariant is at most 10.
        if (previousState == 16 && screenState == 17) {
            frameTable[2][4] |= 0x20000;
            return;
        }
        frameTable[2][4] &= ~0x20000;
        if (iconVariant <= 10) {
            frameTable[2][4] |= 0x10000;
            return;
        }
        frameTable[2][4] &= ~0x10000;
    }

    /**
     * Returns true after redirecting to loader screen 36 when any of the three sprites is null.
     * Callers must stop their frame when it does. The screen to come back to is kept in inputKey.
     * lastMode restarts at 0 unless it already stands at 5 or 6.
     */
    private static boolean startLoadingIfMissing() {
        if (backSprite != null && bodyFont != null && captionFont != null) {
            return false;
        }
        inputKey = screenState;
        if (lastMode != 6 && lastMode != 5) {
            lastMode = 0;
        }
        screenState = 36;
        pauseLoader();
        return true;
    }

    /**
     * Runs the loader step selected by lastMode, then advances it by one. Step 8 opens the
     * archive, steps 9, 10 and 12 read entries 0, 1 and 2 into backSprite, bodyFont and
     * captionFont, and step 13 closes it. Step 20 restores the parked screen, so a full pass takes
     * 21 calls.
     */
    private static void loadStep() {
        drawProgressBarFill();
        switch (lastMode) {
            case 7:
                if (sprites != null) {
                    for (int index = 0; index < 21; index++) {
                        if (sprites[index] != null) {
                            sprites[index] = null;
                        }
                    }
                }
                sprites = null;
                break;
            case 8:
                loadArchive("/s5", true);
                break;
            case 9:
                backSprite = new Sprite();
                backSprite.load(readArchiveEntry(0), 0);
                break;
            case 10:
                bodyFont = new Sprite();
                bodyFont.load(readArchiveEntry(1), 0);
                break;
            case 12:
                captionFont = new Sprite();
                captionFont.load(readArchiveEntry(2), 0);
                break;
            case 13:
                closeArchive();
                break;
            case 14:
                backSprite.frame = 0;
                bufferGraphics.setClip(0, 0, 130, 130);
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(0, 0, 130, 130);
                break;
            case 15:
                System.gc();
                break;
            case 16:
                System.gc();
                break;
            case 17:
                System.gc();
                break;
            case 20:
                screenState = inputKey;
                frameTick = 0;
                break;
            default:
                break;
        }

        lastMode++;
    }

    /**
     * Draws the hint and a one-pixel progress bar on row 128. The bar's half width is
     * 65*lastMode/20, for example 32 at step 10, which covers x 33–96. At step 20 it spans the
     * full 130 pixels.
     */
    private static void drawLoadStep() {
        screenGraphics.setClip(0, 0, 130, 130);
        if (pendingAction != 0) {
            drawTitle();
        }
        smallFont.frame = 3;
        drawHint(lastMode);
        int halfWidth = 65 * lastMode / 20;
        screenGraphics.setColor(6000848);
        screenGraphics.fillRect(65 - halfWidth, 128, halfWidth << 1, 1);
        // A pending redraw only repaints the title on that call. lastMode is not advanced, so the
        // step runs on the next call.
        if (pendingAction != 0) {
            pendingAction = 0;
            return;
        }
        switch (lastMode) {
            case 7:
                resetState(false);
                break;
            case 8:
                loadArchive("/s5", true);
                break;
            case 9:
                captionFont = new Sprite();
                captionFont.load(readArchiveEntry(2), 0);
                closeArchive();
                break;
            case 10:
                captionFont.setAnim(0, 0, -1, -1);
                captionFont.refresh();
                break;
            case 11:
                buttonFont.setAnim(0, 0, -1, -1);
                buttonFont.setAnim(3, 0, -1, -1);
                buttonFont.setAnim(2, 0, -1, -1);
                break;
            case 12:
                smallFont.setAnim(3, 0, -1, -1);
                smallFont.setAnim(5, 0, -1, -1);
                break;
            case 20:
                screenState = inputKey;
                frameTick = 0;
                break;
            default:
                break;
        }

        lastMode++;
    }

    /**
     * Per-frame update for a menu screen. The first frame composes the static backdrop and
     * soft-key markers through bufferGraphics. Every frame copies background to the screen (anchor
     * 20 is TOP|LEFT), draws the items over it, and then handles input. Input is handled after
     * drawing, so a key takes effect from the next frame's picture.
     */
    private static void renderFrame2() {
        frameTick++;
        if (startLoadingIfMissing()) {
            return;
        }
        if (!isLoaderReady()) {
            playSound(9);
        }

        bufferGraphics.setClip(0, 0, 130, 130);
        screenGraphics.setClip(0, 0, 130, 130);
        if (frameTick == 1) {
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 130, 130);
            backSprite.drawWithFlags(bufferGraphics, 0, 75, 53, 0, 0, 0);
            bodyFont.drawWithFlags(bufferGraphics, 0, 65, 37, 0, 0, 0);
            bodyFont.drawWithFlags(bufferGraphics, 1, 65, 119, 0, 0, 0);
            // The soft-key markers are drawn only for the slots that hold a real command instead
            // of 49.
            if (levelData[levelData.length - 2] != 49) {
                drawTriangleLeft(0);
            }

            if (levelData[levelData.length - 1] != 49) {
                drawStatusIcon(130);
            }
        }

        screenGraphics.drawImage(background, 0, 0, 20);
        drawItems(screenGraphics, 75);
        handleCursor();
    }

    /**
     * Five columns of outer colour, getting shorter toward x+2, followed by a shorter inner fill
     * in the second colour. The apex points left at row 124.
     */
    private static void drawTriangleLeft(int x) {
        bufferGraphics.setColor(534594);
        bufferGraphics.drawLine(x + 6, 121, x + 6, 127);
        bufferGraphics.drawLine(x + 5, 121, x + 5, 127);
        bufferGraphics.drawLine(x + 4, 122, x + 4, 126);
        bufferGraphics.drawLine(x + 3, 123, x + 3, 125);
        bufferGraphics.drawLine(x + 2, 124, x + 2, 124);
        bufferGraphics.setColor(3242421);
        bufferGraphics.drawLine(x + 5, 122, x + 5, 126);
        bufferGraphics.drawLine(x + 4, 123, x + 4, 125);
        bufferGraphics.drawLine(x + 3, 124, x + 3, 124);
    }

    /**
     * Same two-colour layout as drawTriangleLeft, using rows instead of columns. The rows narrow
     * from seven pixels wide at row 123 to a single pixel at row 127, ending left of x.
     */
    private static void drawTriangleRight(int x) {
        bufferGraphics.setColor(534594);
        bufferGraphics.drawLine(x - 9, 123, x - 3, 123);
        bufferGraphics.drawLine(x - 9, 124, x - 3, 124);
        bufferGraphics.drawLine(x - 8, 125, x - 4, 125);
        bufferGraphics.drawLine(x - 7, 126, x - 5, 126);
        bufferGraphics.drawLine(x - 6, 127, x - 6, 127);
        bufferGraphics.setColor(3242421);
        bufferGraphics.drawLine(x - 8, 124, x - 4, 124);
        bufferGraphics.drawLine(x - 7, 125, x - 5, 125);
        bufferGraphics.drawLine(x - 6, 126, x - 6, 126);
    }

    /**
     * x is decremented first, so a right-edge call with 130 keeps the icon within columns 119–127.
     */
    private static void drawStatusIcon(int x) {
        x--;
        bufferGraphics.setColor(534594);
        bufferGraphics.drawLine(x - 10, 122, x - 10, 124);
        bufferGraphics.drawLine(x - 9, 122, x - 9, 125);
        bufferGraphics.drawLine(x - 8, 123, x - 8, 126);
        bufferGraphics.drawLine(x - 7, 123, x - 7, 127);
        bufferGraphics.drawLine(x - 6, 121, x - 6, 126);
        bufferGraphics.drawLine(x - 5, 119, x - 5, 125);
        bufferGraphics.drawLine(x - 4, 118, x - 4, 123);
        bufferGraphics.drawLine(x - 3, 118, x - 3, 121);
        bufferGraphics.drawLine(x - 2, 118, x - 2, 119);
        bufferGraphics.setColor(3242421);
        bufferGraphics.drawLine(x - 9, 123, x - 7, 125);
        bufferGraphics.drawLine(x - 9, 124, x - 7, 126);
        bufferGraphics.drawLine(x - 6, 123, x - 6, 125);
        bufferGraphics.drawLine(x - 5, 121, x - 5, 123);
        bufferGraphics.drawLine(x - 4, 119, x - 4, 121);
        bufferGraphics.drawLine(x - 3, 119, x - 3, 119);
    }

    /**
     * Switches hardMode and resets progress to match. On, it sets 10 unlocked pages and
     * iconVariant 31. Off, it sets 1 page and iconVariant 1. In both cases it returns to level 0
     * with difficulty 0, refreshes menu flags and then calls syncRecords(true).
     */
    private static void toggleMode() {
        if (hardMode) {
            hardMode = false;
            Sprite2.colorMask = 0;
            highestUnlocked = 1;
            iconVariant = 1;
        } else {
            hardMode = true;
            Sprite2.colorMask = 16135;
            highestUnlocked = 10;
            iconVariant = 31;
        }

        currentLevel = 0;
        characterType = levelCharacters[currentLevel];
        difficulty = 0;
        updateFlags();
        syncRecords(true);
    }

    /**
     * Page selection screen with ten pages. currentPage is clamped into the unlocked range only on
     * the first frame. Later frames redraw the dots only when a page change sets pendingAction.
     */
    private static void updateMainMenu() {
        frameTick++;
        if (frameTick == 1) {
            if (currentPage < 0) {
                currentPage = 0;
            }

            if (currentPage > highestUnlocked - 1) {
                currentPage = highestUnlocked - 1;
            }

            if (startLoadingIfMissing()) {
                return;
            }

            drawScreen(0, -1, 42, 49);
        }

        if (frameTick == 1 || pendingAction != 0) {
            drawPageDots();
            pendingAction = 0;
        }

        drawBackground();
        // A page is locked when iconVariant is at most currentPage + difficulty*10. For example,
        // iconVariant 12 with difficulty 1 locks page 2 (12 ≤ 12) and leaves page 1 open (12 >
        // 11).
        if (iconVariant <= currentPage + difficulty * 10) {
            screenGraphics.setClip(0, 0, 130, 130);
            buttonFont.frame = 2;
            buttonFont.draw(screenGraphics, getString(2, 2), 65, 124, 3);
        }

        if (highestUnlocked > currentPage && iconVariant > currentPage + difficulty * 10) {
            drawSoftKeys(screenGraphics, 49, 43);
        }

        if (!isLoaderReady()) {
            playSound(9);
        }

        // Confirm keys in mask 81952 only take effect on an unlocked page. Otherwise the frame
        // handles back, previous or next.
        if ((keyState & 81952) == 0 || highestUnlocked <= currentPage || iconVariant <= currentPage + difficulty * 10) {
            if ((keyState & 32768) != 0) {
                while (stackTop >= 0) {
                    popState();
                }

                showMessage(getString(2, 109), 0L, screenState);
                lockInput(2);
                pendingAction = -1;
            } else if ((keyState & 4112) != 0) {
                // Adding 9 modulo 10 steps back with wrap-around: page 0 becomes 9.
                currentPage += 9;
                currentPage %= 10;
                nextCol = levelCharacters[currentPage];
                pendingAction = 16777215;
            } else if ((keyState & 8256) != 0) {
                currentPage++;
                currentPage %= 10;
                nextCol = levelCharacters[currentPage];
                pendingAction = 16777215;
            }

        } else {
            pushState();
            cameraY = -1;
            drawOverview(bufferGraphics);
            showMenuLabels();
        }
    }

    /**
     * Same page cycling view as updateMainMenu, without the lock check. Any confirm key opens the
     * labels, and back unwinds the whole stack to the message screen.
     */
    private static void updateSubMenu() {
        frameTick++;
        if (frameTick == 1) {
            if (currentPage < 0) {
                currentPage = 0;
            }

            if (currentPage > highestUnlocked - 1) {
                currentPage = highestUnlocked - 1;
            }

            drawScreen(1, -1, 47, 45);
        }

        if (frameTick == 1 || pendingAction != 0) {
            drawPageDots();
            pendingAction = 0;
        }

        drawBackground();
        if ((keyState & 81952) != 0) {
            pushState();
            cameraY = -1;
            showMenuLabels();
        } else if ((keyState & 32768) != 0) {
            while (stackTop >= 0) {
                popState();
            }

            showMessage(getString(2, 109), 0L, screenState);
            lockInput(2);
            pendingAction = -1;
        }
    }

    /**
     * Soft-key labels are drawn at the bottom corners, and 49 leaves a side empty. Screens 29, 15
     * and 17 use font frame 0, the rest frame 3.
     */
    private static void drawSoftKeys(Graphics g, int leftLabel, int rightLabel) {
        if (screenState != 29 && screenState != 15 && screenState != 17) {
            smallFont.frame = 3;
        } else {
            smallFont.frame = 0;
        }
        if (leftLabel != 49) {
            smallFont.draw(g, getString(1, leftLabel), 2, 129, 36);
        }

        if (rightLabel != 49) {
            smallFont.draw(g, getString(1, rightLabel), 128, 129, 40);
        }

    }

    /**
     * Builds a box from 11-pixel captionFont tiles. Leftover space is split evenly to centre it.
     * For example, width 123 gives 11 columns, 121 pixels and x+1, and height 100 gives 9 rows and
     * 99 pixels.
     */
    private static void drawFrame(int x, int y, int width, int height, int titleId) {
        int columns = width / 11;
        int rows = height / 11;
        x += width % 11 >> 1;
        y += height % 11 >> 1;
        int innerWidth = columns * 11;
        int innerHeight = rows * 11;
        bufferGraphics.setClip(x, y, innerWidth, innerHeight);

        for (int column = 0; column < columns; column++) {
            for (int row = 0; row < rows; row++) {
                captionFont.drawWithFlags(bufferGraphics, 17, x + column * 11, y + row * 11, 0, 0, 0);
            }
        }

        // Each edge strip is clipped to the box's span on that axis so edge tiles do not spill
        // past the corners. Clipping is then reset before the four corner tiles go on top.
        bufferGraphics.setClip(x, 0, innerWidth, 130);

        int i;
        for (i = 0; i < columns; i++) {
            captionFont.drawWithFlags(bufferGraphics, 15, x + i * 11, y, 0, 0, 0);
            captionFont.drawWithFlags(bufferGraphics, 15, x + i * 11, y + innerHeight, 2, 0, 0);
        }

        bufferGraphics.setClip(0, y, 130, innerHeight);

        for (i = 0; i < rows; i++) {
            captionFont.drawWithFlags(bufferGraphics, 16, x, y + i * 11, 0, 0, 0);
            captionFont.drawWithFlags(bufferGraphics, 16, x + innerWidth, y + i * 11, 1, 0, 0);
        }

        bufferGraphics.setClip(0, 0, 130, 130);
        captionFont.drawWithFlags(bufferGraphics, 11, x, y, 0, 0, 0);
        captionFont.drawWithFlags(bufferGraphics, 12, x + innerWidth, y, 0, 0, 0);
        captionFont.drawWithFlags(bufferGraphics, 13, x, y + innerHeight, 0, 0, 0);
        captionFont.drawWithFlags(bufferGraphics, 14, x + innerWidth, y + innerHeight, 0, 0, 0);
        smallFont.frame = 0;
        smallFont.draw(bufferGraphics, getString(2, titleId), x + 29, y - 10, 17);
    }

    /**
     * Paints the shared backdrop. This is a body band from y 11 to 118, darker bars above and
     * below, and separator lines at 10, 12, 118 and 120. Then the frame, the scaled title and the
     * soft keys are drawn.
     */
    private static void drawScreen(int titleId, int frameTitleId, int leftLabel, int rightLabel) {
        bufferGraphics.setClip(0, 0, 130, 130);
        bufferGraphics.setColor(5424);
        bufferGraphics.fillRect(0, 11, 130, 108);
        bufferGraphics.setColor(8259);
        bufferGraphics.fillRect(0, 0, 130, 11);
        bufferGraphics.fillRect(0, 119, 130, 11);
        bufferGraphics.setColor(12131);
        bufferGraphics.drawLine(0, 10, 130, 10);
        bufferGraphics.drawLine(0, 120, 130, 120);
        bufferGraphics.setColor(328965);
        bufferGraphics.drawLine(0, 12, 130, 12);
        bufferGraphics.drawLine(0, 118, 130, 118);
        if (screenState == 7) {
            drawFrame(3, 18, 123, 100, frameTitleId);
        } else if (screenState != 12 && screenState != 33) {
            if (screenState != 30 && screenState != 31 && screenState != 32 && screenState != 19) {
                // Screens 29 and 15 pass 4 and 121. drawFrame turns 123 into x+1 and width 121, so
                // every branch draws the box at x 4, 121 pixels wide.
                if (screenState != 29 && screenState != 15) {
                    drawFrame(3, 18, 123, 100, frameTitleId);
                } else {
                    drawFrame(4, 18, 121, 100, frameTitleId);
                }
            } else {
                drawFrame(3, 18, 123, 100, frameTitleId);
            }
        } else {
            drawFrame(3, 18, 123, 100, frameTitleId);
        }

        buttonFont.frame = 2;
        buttonFont.drawScaled(bufferGraphics, getString(2, titleId), 65, 3, 130, 3);
        drawSoftKeys(bufferGraphics, leftLabel, rightLabel);
    }

    /**
     * Ten 5×5 dots on row 23, 8 pixels apart, from x 26 up to 98. The current page is white.
     */
    private static void drawPageDots() {
        bufferGraphics.setClip(0, 0, 130, 130);

        for (int page = 0; page < 10; page++) {
            if (page == currentPage) {
                bufferGraphics.setColor(16777215);
            } else {
                bufferGraphics.setColor(5942750);
            }

            bufferGraphics.fillRect(26 + page * 8, 23, 5, 5);
        }

    }

    /**
     * Redraws the composed background, then the paging arrow, except on screen 33. The arrow frame
     * alternates between base 4 and 7 every two ticks. It uses offset 0 on the first page, 2 on
     * the last unlocked page and 1 between them.
     */
    private static void drawBackground() {
        screenGraphics.setClip(0, 0, 130, 130);
        screenGraphics.drawImage(background, 0, 0, 20);
        int arrowFrame = frameTick % 4 < 2 ? 4 : 7;
        if (screenState != 33) {
            if (currentPage == 0) {
                captionFont.drawWithFlags(screenGraphics, arrowFrame, 65, 37, 0, 0, 0);
            } else if (currentPage == highestUnlocked - 1) {
                captionFont.drawWithFlags(screenGraphics, arrowFrame + 2, 65, 37, 0, 0, 0);
            } else {
                captionFont.drawWithFlags(screenGraphics, arrowFrame + 1, 65, 37, 0, 0, 0);
            }
        }

        drawOverview(screenGraphics);
    }
}
