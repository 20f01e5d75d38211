/*
 * Runs a game's menu and info screens from static state held on a full-screen canvas. Each screen
 * method reads the key bits in keyState, updates menu state or calls handleAction, and draws.
 * Static parts are drawn once into backBuffer through bufferGraphics, then copied to
 * screenGraphics every frame. Menus are int arrays in currentLevelData whose entries pack an id in
 * the low 16 bits with disabled and hidden flags above it. When needed sprites are missing,
 * ensureSprites parks the current state in cameraX2 and hands over to a numbered loading sequence
 * that fills the sprites from effects and later restores that state.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static String gameCode = "MI3";
    public static int counter;
    public static boolean soundEnabled;
    public static boolean musicOn;
    /**
     * Current screen id; the screen methods branch on it, and handleAction, ensureSprites and the
     * loading steps reassign it.
     */
    public static int state;
    /**
     * State to return to after the loading sequence; ensureSprites stores it and step 70 of
     * stepTransition or animateBar restores it.
     */
    public static int cameraX2;
    /**
     * Set to 16 when action 32 moves from state 16 to 17; updateFlags tests that pair.
     */
    public static int previousState;
    public static String[] labels;
    /**
     * Frames spent on the current screen; screens draw their static parts when it reaches 1, so
     * setting it to 0 forces a full redraw on the next call.
     */
    public static int frameCounter = 0;
    public static int cursorPos;
    public static int cursorX;
    public static int itemCount;
    public static Sprite introSprite;
    public static Sprite textRenderer;
    public static Sprite dialog;
    /**
     * Source sprites that the loading steps copy into background, frameSprite and infoPanel.
     */
    public static Sprite[] effects = new Sprite[4];
    public static Sprite background;
    public static Sprite frameSprite;
    public static Sprite infoPanel;
    public static Sprite2 bundle;
    public static int currentLevel;
    public static boolean musicOn2;
    public static boolean altTextB;
    /**
     * Nonzero asks for a repaint of parts that change, such as the page dots or the title; the
     * screens clear it once they have redrawn.
     */
    public static int dirty2;
    /**
     * Menu entry rows whose bit 16 (disabled) and bit 17 (hidden) flags updateFlags switches on
     * and off.
     */
    public static int[][] flagGrid;
    public static int randomSeed;
    public static boolean lowMemory;
    public static int lastIndex;
    public static int animationTimer;
    public static Graphics screenGraphics;
    /**
     * Step of the loading sequence; it advances by one per call and the sequence ends at step 70.
     */
    public static int lastAnimation;
    /**
     * Depth of states saved by pushState; calling popState until it drops below zero unwinds every
     * saved screen.
     */
    public static int stackDepth;
    public static int cursor;
    /**
     * Index of the highlighted item in currentLevelData, kept within 1..length-3 by updateInput.
     */
    public static int buttonHeld;
    /**
     * Active menu: index 0 is the title, 1..length-3 are the items, and length-2 and length-1 are
     * the actions of the bottom-right and bottom-left soft labels. In each entry the low 16 bits
     * are the id, bit 16 marks it disabled and bit 17 hidden; the id 49 means there is no entry.
     */
    public static int[] currentLevelData;
    public static int lineCount;
    /**
     * Items can be moved through and chosen only while this is positive; the soft-label actions
     * work regardless.
     */
    public static int countdown;
    /**
     * Help pages run from 0 to levelIndex, so there are levelIndex + 1 of them; focusIndex is the
     * page shown.
     */
    public static int levelIndex;
    public static int focusIndex;
    /**
     * Y offset of each text line of the scrolling page, or -1 for spacer and picture lines.
     */
    public static int[] lineOffsets;
    public static int contentHeight;
    public static int scrollOffset;
    public static int it;
    public static int dragY;
    public static int scrollSpeed;
    /**
     * Count of unlocked pages; a page at or past it is drawn as locked.
     */
    public static int labelOffset;
    /**
     * A page p at difficulty d is playable only while coins > p + 10 * d, so each difficulty step
     * needs ten more.
     */
    public static int coins;
    public static int difficulty;
    public static int cursorOption;
    public static int difficulty2;
    public static int pageSel;
    public static int selectedLevel;
    public static int animStep;
    /**
     * Maps a page index 0..9 to the value copied into selectedLevel.
     */
    public static int[] levelOrder;
    public static int optionCycle;
    public static int pendingFlags;
    public static int gridColumn;
    public static int dirtyY;
    /**
     * Off-screen image that screens compose into through bufferGraphics and copy to screenGraphics
     * each frame with anchor 20, which is TOP|LEFT.
     */
    public static Image backBuffer;
    public static Graphics bufferGraphics;
    /**
     * Key bits for this frame; each method tests them against its own masks, so one action can
     * answer to several bits.
     */
    public static int keyState;

    /**
     * Draws the title and visible items of currentLevelData, one row every 10 pixels, with the
     * item at buttonHeld blinking. Hidden items take no row, because j counts only the rows
     * actually drawn.
     */
    private static void drawList(Graphics g, int centerY) {
        g.setClip(0, 0, 176, 208);
        g.clipRect(0, 0, 176, 208);
        int x = 88;
        // Only state 17 centres the block on centerY, using lineCount rows; other states start the
        // rows at centerY.
        int y = centerY - lineCount * 10 / 2;
        if (state != 17) {
            y = centerY;
        }
        int j = 1;

        if ((currentLevelData[0] & 0xFFFF) != 49) {
            if (state == 17) {
                // The extra 5 pixels move the items in state 17 down as well as the title, since y
                // is reassigned.
                y = y + 5;
                dialog.palette = 2;
                dialog.drawString(g, getLabel(currentLevelData[0] & 0xFFFF), x, y - 10, 17);
            } else {
                dialog.palette = 2;
                dialog.drawString(g, getLabel(currentLevelData[0] & 0xFFFF), x, y - 10, 17);
            }
        }

        for (int i = 1; i <= currentLevelData.length - 3; i++) {
            if (i == buttonHeld) {
                animationTimer++;

                // animationTimer rises once per draw, so the highlight holds palette 3 for two
                // frames and palette 0 for the next two.
                if (animationTimer % 4 < 2) {
                    dialog.palette = 3;
                } else {
                    dialog.palette = 0;
                }

                // Label id 17 is swapped for 20 only while the highlighted row is drawn, then put
                // back, so the stored action id is unchanged.
                if (currentLevelData[buttonHeld] == 17) {
                    currentLevelData[buttonHeld] = 20;
                }

                dialog.drawString(g, getLabel(currentLevelData[buttonHeld] & 0xFFFF), x, y + j * 10, 1 | 32);

                if (currentLevelData[buttonHeld] == 20) {
                    currentLevelData[buttonHeld] = 17;
                }

                j++;
            } else {
                int aux = currentLevelData[i];

                // Bit 17 hides an entry; bit 16 keeps it in the list but draws it in palette 5
                // instead of 3.
                if ((aux & 1 << 17) == 0) {

                    if ((aux & 1 << 16) != 0) {
                        textRenderer.palette = 5;
                    } else {
                        textRenderer.palette = 3;
                    }

                    textRenderer.drawString(g, getLabel(aux & 0xFFFF), x, y + j * 10, 1 | 32);

                    j++;
                }
            }
        }
    }

    /**
     * Moves the highlight and fires menu actions from keyState. Soft-label actions take priority
     * over choosing the highlighted item.
     */
    private static void updateInput() {
        if (countdown > 0) {
            // Moving steps backward from buttonHeld and wraps below 1 to the last item, skipping
            // every entry that has bit 16 or 17 set (196608 is both bits). For example, with items
            // 1..4 and item 4 hidden, stepping back from 1 wraps to 4, skips it, and lands on 3.
            if ((keyState & 0x404) != 0) {
                do {
                    buttonHeld--;

                    if (buttonHeld <= 0) {
                        buttonHeld = currentLevelData.length - 3;
                    }
                } while ((currentLevelData[buttonHeld] & 196608) != 0);
            } else if ((keyState & 0x900) != 0) {
                do {
                    buttonHeld++;

                    if (buttonHeld > currentLevelData.length - 3) {
                        buttonHeld = 1;
                    }
                } while ((currentLevelData[buttonHeld] & 196608) != 0);
            }
        }

        // An id of 49 means the soft label has no action; because these tests form one chain, a
        // key bit matched here still keeps the select branch below from running.
        if ((keyState & 0x8000) != 0) {
            if (currentLevelData[currentLevelData.length - 2] != 49) {
                handleAction(currentLevelData[currentLevelData.length - 2]);
                return;
            }
        } else if ((keyState & 0x10000) != 0) {
            if (currentLevelData[currentLevelData.length - 1] != 49) {
                handleAction(currentLevelData[currentLevelData.length - 1]);
                return;
            }
        } else if ((keyState & 0x4020) != 0 && countdown > 0) {
            handleAction(currentLevelData[buttonHeld]);
        }
    }

    /**
     * Dispatches a menu action id. Many cases save the current screen with pushState before
     * changing state, so that actions 35, 38 and 42 can return with popState.
     */
    private static void handleAction(int actionCode) {
        // bit 16 marks a disabled entry, the low 16 bits hold the action id
        if ((actionCode & 65536) != 0) {
            return;
        }

        int action = actionCode & 0xFFFF;
        switch (action) {
            case 2:
                pushState();
                if (labelOffset < 2) {
                    dirtyY = -1;
                    state = 33;
                    frameCounter = 0;
                } else {
                    state = 12;
                }
                // Entering the page screen starts from the stored cursorOption and difficulty2.
                // With fewer than two unlocked pages it goes straight to state 33 and the
                // first-frame redraw.
                pageSel = cursorOption;
                selectedLevel = difficulty2;
                break;

            case 1:
                pushState();
                pageSel = cursorOption;

                // Lowers difficulty until the coins allow it: with 25 coins, (25 - 1) / 10 = 2
                // caps it at 2, and with 5 coins the cap is 0.
                while (difficulty > (coins - 1) / 10) {
                    difficulty--;
                }

                // Pulls the page back into the unlocked range; any correction also resets
                // difficulty to 0.
                while (pageSel >= labelOffset) {
                    difficulty = 0;
                    pageSel--;
                }

                selectedLevel = levelOrder[pageSel];
                state = 33;
                frameCounter = 0;
                break;

            case 42:
            case 38:
            case 35:
                popState();
                break;
            case 34:
                state = 0;
                break;

            case 7:
                pushState();
                state = 9;
                levelIndex = 1;
                focusIndex = 0;
                break;

            case 6:
                pushState();
                state = 7;
                break;

            case 9:
                pushState();
                initLayout();
                break;

            case 40:
            case 41:
                // Action 40 sets lowMemory and action 41 clears it; both lead to state 4.
                lowMemory = action == 40;
                state = 4;
                break;

            case 13:
                musicOn2 = !musicOn2;
                frameCounter = 0;
                if (!musicOn2) {
                    clearPendingAction();
                }
                break;

            case 11:
                lowMemory = !lowMemory;
                if (!lowMemory) {
                    stopAllPlayers();
                }
                frameCounter = 0;
                break;

            case 15:
                altTextB = !altTextB;
                frameCounter = 0;
                break;

            case 17:
                // Cycles difficulty through 0..2, skipping values the coins do not allow. With 15
                // coins the cap is 1, so the cycle runs 0, 1, then 2 is skipped and it returns to
                // 0.
                do {
                    difficulty++;
                    difficulty %= 3;
                } while (difficulty > (coins - 1) / 10);
                frameCounter = 0;
                break;

            case 25:
                switchState(8);
                break;

            case 37:
                endPath();
                releaseResources(true);
                // Unwinds every saved screen before showing message 109.
                while (stackDepth >= 0) {
					popState();
				}
                playSound(9);
                setDelay(2);
                startMessage(getString(2, 109), 0L, state);
                break;
            case 4:
                switchState(1);
                break;
            case 5:
                switchState(2);
                break;
            case 10:
                switchState(5);
                buttonHeld = 2;
                break;
            case 30:
                setDelay(2);
                dirty2 = -1;
                pendingFlags = -1;
                popState();
                break;
            case 31:
                setDelay(2);
                popState();
                resetGame(255);
                // popState runs before resetGame, so the reset applies to the restored screen.
                animStep++;
                break;
            case 47:
            case 0:
                switchState(0);
                break;
            case 32:
                // Only from state 16 does this open state 17 with previousState recorded, which is
                // the condition updateFlags tests; from other states it switches to screen 4 with
                // the second item highlighted.
                if (state == 16) {
                    pushState();

                    previousState = state;
                    state = 17;
                    loadLevel(4, 2);
                    dirty2 = -1;
                    break;
                }
                switchState(4);
                buttonHeld = 2;
                break;
            case 43:
                if (countdown > 0) {
                    handleAction(currentLevelData[buttonHeld]);
                }
                break;
            case 26:
                pushState();
                optionCycle++;
                optionCycle %= 3;
                enterState(26);
                break;
            case 27:
                pushState();
                enterState(28);
                break;
            case 28:
                pushState();
                optionCycle++;
                optionCycle %= 5;
                enterState(27);
                break;
        }
    }

    /**
     * Sets entry flags in flagGrid from coins and from the path taken into state 17. -65537 and
     * -131073 are the complements of bits 16 and 17, so the &= lines clear exactly one flag.
     */
    private static void updateFlags() {
        // With at most one coin, entry [0][1] is disabled.
        if (coins <= 1) {
            flagGrid[0][1] |= 65536;
        } else {
            flagGrid[0][1] &= -65537;
        }

        // Entry [1][5] is always hidden.
        flagGrid[1][5] |= 131072;

        if (previousState == 16 && state == 17 && difficulty2 != 1) {
            flagGrid[2][3] |= 131072;
        } else {
            flagGrid[2][3] &= -131073;
        }

        // Entry [2][4] is hidden on the 16-to-17 path; otherwise it is shown, and disabled when
        // coins are 10 or fewer.
        if (previousState == 16 && state == 17) {
            flagGrid[2][4] |= 131072;
        } else {
            flagGrid[2][4] &= -131073;

            if (coins <= 10) {
                flagGrid[2][4] |= 65536;
            } else {
                flagGrid[2][4] &= -65537;
            }
        }
    }

    /**
     * Returns true and diverts to state 36 when any of the three screen sprites is missing; the
     * caller must then stop drawing this frame. The loading sequence keeps its place at steps 55
     * and 56 and otherwise starts again from 0.
     */
    private static boolean ensureSprites() {
        if (background == null || frameSprite == null || infoPanel == null) {
            cameraX2 = state;

            if (lastAnimation != 56 && lastAnimation != 55) {
                lastAnimation = 0;
            }

            state = 36;

            return true;
        }

        return false;
    }

    /**
     * Advances one loading step per call after drawing the progress bar. The sprites are filled at
     * steps 59, 60 and 62, so background exists when step 64 resets its palette and clears
     * backBuffer to black.
     */
    private static void stepTransition() {
        drawProgressBar();

        switch (lastAnimation) {
            case 60:
                frameSprite = effects[1];
                break;
            case 59:
                background = effects[0];
                break;

            case 62:
                infoPanel = effects[2];
                break;

            case 64:
                background.palette = 0;
                bufferGraphics.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
                bufferGraphics.clipRect(0, 0, 176, 208);
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(0, 0, 176, 208);
                break;

            case 67:
                System.gc();
                break;
            case 66:
                System.gc();
                break;
            case 65:
                System.gc();
                break;

            case 70:
                // Step 70 returns to the saved screen with frameCounter 0, so that screen redraws
                // its static parts on its next call.
                state = cameraX2;
                frameCounter = 0;
                break;
        }

        lastAnimation++;
    }

    /**
     * Draws the loading bar, which grows from the centre, and runs the resource steps. A frame
     * with dirty2 set repaints the title and returns before advancing, so that frame does not
     * count as a step.
     */
    private static void animateBar() {
        screenGraphics.setClip(0, 0, 176, 208);
        screenGraphics.clipRect(0, 0, 176, 208);

        if (dirty2 != 0) {
            paintTitle();
        }

        textRenderer.palette = 3;

        drawProgressIcon(lastAnimation);

        // Half-width of the bar scales so that step 60 fills the screen: step 30 gives x = 44, a
        // bar from 44 to 132, and step 60 gives x = 88, the full width 0..176. Later steps
        // overflow and are clipped.
        int x = 88 * lastAnimation / 60;

        screenGraphics.setColor(6000848);
        screenGraphics.fillRect(88 - x, 194, x << 1, 6);

        if (dirty2 != 0) {
            dirty2 = 0;
            return;
        }

        switch (lastAnimation) {
            case 57:
                releaseResources(false);
                break;
            case 59:
                infoPanel = effects[2];
                break;

            case 70:
                state = cameraX2;
                frameCounter = 0;
                break;
        }

        lastAnimation++;
    }

    /**
     * Draws a menu screen from currentLevelData over the composed background, then handles its
     * keys. The background and the soft labels go into backBuffer only on the first frame; the
     * list and its blinking highlight are redrawn every frame.
     */
    private static void drawLoadingScreen() {
        frameCounter++;

        if (ensureSprites()) {
            return;
        }

        bufferGraphics.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
        bufferGraphics.clipRect(0, 0, 176, 208);
        screenGraphics.setClip(0, 0, 176, 208);
        screenGraphics.clipRect(0, 0, 176, 208);

        if (frameCounter == 1) {
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 176, 208);
            background.drawFrame(bufferGraphics, 0, 88, 104, 0, 0, 0);

            frameSprite.drawFrame(bufferGraphics, 0, 88, 56, 0, 0, 0);
            frameSprite.drawFrame(bufferGraphics, 1, 88, 196, 0, 0, 0);
            drawPageArrows(bufferGraphics, currentLevelData[currentLevelData.length - 2], currentLevelData[currentLevelData.length - 1]);
        }

        screenGraphics.drawImage(backBuffer, 0, 0, 20);

        drawList(screenGraphics, 135);
        updateInput();
    }

    /**
     * Page screen: shows one of ten pages with its description and a lock notice, lets the player
     * move between pages, and opens the info screen for a playable page.
     */
    private static void updateMenuLevel() {
        frameCounter++;
        if (frameCounter == 1) {
            // pageSel is clamped into 0..labelOffset-1 only on the first frame; later moves can
            // reach locked pages.
            if (pageSel < 0) {
                pageSel = 0;
            }

            if (pageSel > labelOffset - 1) {
                pageSel = labelOffset - 1;
            }

            if (ensureSprites()) {
                return;
            }

            drawScreenFrame(0, -1, 42, 49);
        }

        if (frameCounter == 1 || dirty2 != 0) {
            drawPageDots();
            dirty2 = 0;
        }

        drawPageView();
        // Lock test: at difficulty 1, page 3 needs more than 13 coins.
        if (coins <= pageSel + difficulty * 10) {
            screenGraphics.setClip(0, 0, 176, 208);
            screenGraphics.clipRect(0, 0, 176, 208);
            dialog.palette = 2;
            dialog.drawString(screenGraphics, getString(2, 2), 88, 195, 3);
        }

        if ((labelOffset > pageSel) && (coins > pageSel + difficulty * 10)) {
            drawPageArrows(screenGraphics, 49, 43);
        }

        // Mask 0x14020 includes the left soft key bit 0x10000, so either key opens a playable
        // page. A locked page ignores it.
        if ((keyState & 0x14020) != 0 && labelOffset > pageSel && coins > pageSel + difficulty * 10) {
            pushState();
            dirtyY = -1;
            drawPageInfo(bufferGraphics);
            drawInfoScreen();
            return;
        }

        if ((keyState & 0x8000) != 0) {
            while (stackDepth >= 0) {
				popState();
			}
            startMessage(getString(2, 109), 0L, state);
            playSound(9);
            setDelay(2);
            dirty2 = -1;
            return;
        }

        // Adding 9 modulo 10 steps back one page with wrap: page 0 goes to 9. The pages always
        // wrap at 10, not at labelOffset.
        if ((keyState & 0x1010) != 0) {
            pageSel = pageSel + 9;
            pageSel = pageSel % 10;
            selectedLevel = levelOrder[pageSel];
            // Any nonzero value works here; it makes the next frame repaint the page dots.
            dirty2 = 16777215;
        } else if ((keyState & 0x2040) != 0) {
            pageSel = pageSel + 1;
            pageSel = pageSel % 10;
            selectedLevel = levelOrder[pageSel];
            dirty2 = 16777215;
        }
    }

    /**
     * Options page: the same framed layout as the page screen, but without the lock check, the
     * sprite check or page movement. Its select mask also opens the info screen.
     */
    private static void updateOptions() {
        frameCounter++;

        if (frameCounter == 1) {
            if (pageSel < 0) {
                pageSel = 0;
            }

            if (pageSel > labelOffset - 1) {
                pageSel = labelOffset - 1;
            }

            drawScreenFrame(1, -1, 47, 45);
        }

        if (frameCounter == 1 || dirty2 != 0) {
            drawPageDots();
            dirty2 = 0;
        }

        drawPageView();

        if ((keyState & 0x14020) != 0) {
            pushState();
            dirtyY = -1;
            drawInfoScreen();
            return;
        }

        if ((keyState & 0x8000) != 0) {
            while (stackDepth >= 0) {
				popState();
			}

            startMessage(getString(2, 109), 0L, state);
            playSound(9);
            setDelay(2);

            dirty2 = -1;
            return;
        }
    }

    /**
     * Draws the two soft labels along the bottom edge: index4 is right-aligned at x 174 and index5
     * left-aligned at x 2, using anchor values that match Graphics RIGHT, LEFT and BOTTOM. A value
     * of 49 draws nothing.
     */
    private static void drawPageArrows(Graphics g, int index4, int index5) {
        if (state == 29 || state == 15 || state == 17) {
            textRenderer.palette = 0;
        } else {
            textRenderer.palette = 3;
        }

        if (index4 != 49) {
            textRenderer.drawString(g, getString(1, index4), 174, 207, 8 | 32);
        }

        if (index5 != 49) {
            textRenderer.drawString(g, getString(1, index5), 2, 207, 4 | 32);
        }
    }

    /**
     * Draws a framed panel into backBuffer from 16-pixel infoPanel tiles and puts a title above
     * it. The tile counts round up, so width 160 gives (160 + 15) / 16 = 10 tiles. Each pass
     * resets the clip with setClip before clipRect, because clipRect only narrows the current
     * clip; this keeps the rounded-up tiles and edges inside the panel.
     */
    private static void drawPanel(int x, int y, int width, int height, int index) {
        int i = (width + 16 - 1) / 16;
        int j = (height + 16 - 1) / 16;

        bufferGraphics.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
        bufferGraphics.clipRect(x, y, width, height);

        for (int k = 0; k < i; k++) {
            for (int l = 0; l < j; l++) {
                infoPanel.drawFrame(bufferGraphics, 17, x + k * 16, y + l * 16, 0, 0, 0);
            }
        }

        bufferGraphics.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
        bufferGraphics.clipRect(x, 0, width, 208);

        for (int i1 = 0; i1 < i; i1++) {
            infoPanel.drawFrame(bufferGraphics, 15, x + i1 * 16, y, 0, 0, 0);
            infoPanel.drawFrame(bufferGraphics, 15, x + i1 * 16, y + height, 2, 0, 0);
        }

        bufferGraphics.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
        bufferGraphics.clipRect(0, y, 176, height);

        for (int j1 = 0; j1 < j; j1++) {
            infoPanel.drawFrame(bufferGraphics, 16, x, y + j1 * 16, 0, 0, 0);
            infoPanel.drawFrame(bufferGraphics, 16, x + width, y + j1 * 16, 1, 0, 0);
        }

        bufferGraphics.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
        bufferGraphics.clipRect(0, 0, 176, 208);

        // Corners are drawn last with the full clip, over the ends of the edges.
        infoPanel.drawFrame(bufferGraphics, 11, x, y, 0, 0, 0);
        infoPanel.drawFrame(bufferGraphics, 12, x + width, y, 0, 0, 0);
        infoPanel.drawFrame(bufferGraphics, 13, x, y + height, 0, 0, 0);
        infoPanel.drawFrame(bufferGraphics, 14, x + width, y + height, 0, 0, 0);

        textRenderer.palette = 0;
        textRenderer.drawString(bufferGraphics, getString(2, index), x + 42, y - 10, 17);
    }

    /**
     * Paints the screen chrome into backBuffer: a top bar 24 pixels high, a bottom bar 26 pixels
     * high, divider lines, and a panel whose size depends on state. Then it draws the wrapped
     * title string and the soft labels given by left and right.
     */
    private static void drawScreenFrame(int width, int height, int left, int right) {
        bufferGraphics.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
        bufferGraphics.clipRect(0, 0, 176, 208);

        bufferGraphics.setColor(5424);
        bufferGraphics.fillRect(0, 24, 176, 158);

        bufferGraphics.setColor(8259);
        bufferGraphics.fillRect(0, 0, 176, 24);
        bufferGraphics.fillRect(0, 182, 176, 26);

        bufferGraphics.setColor(12131);
        bufferGraphics.drawLine(0, 23, 176, 23);
        bufferGraphics.drawLine(0, 183, 176, 183);

        bufferGraphics.setColor(328965);
        bufferGraphics.drawLine(0, 25, 176, 25);
        bufferGraphics.drawLine(0, 181, 176, 181);

        if (state == 7) {
            drawPanel(4, 40, 168, 134, height);
        } else if (state != 12 && state != 33) {
            if (state == 30 || state == 31 || state == 32 || state == 19) {
                drawPanel(8, 35, 160, 144, height);
            } else if (state == 29 || state == 15) {
                drawPanel(8, 40, 160, 128, height);
            } else {
                drawPanel(8, 35, 160, 148, height);
            }
        } else {
            drawPanel(8, 35, 160, 148, height);
        }

        dialog.palette = 2;
        dialog.drawWrapped(bufferGraphics, getString(2, width), 88, 12, 176, 3);
        drawPageArrows(bufferGraphics, left, right);
    }

    /**
     * Ten 6x6 dots spaced 9 pixels apart, from x 43 to 130; the one at pageSel is white.
     */
    private static void drawPageDots() {
        bufferGraphics.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
        bufferGraphics.clipRect(0, 0, 176, 208);

        for (int i = 0; i < 10; i++) {
            if (i == pageSel) {
                bufferGraphics.setColor(16777215);
            } else {
                bufferGraphics.setColor(5942750);
            }

            bufferGraphics.fillRect(43 + i * 9, 75, 6, 6);
        }
    }

    /**
     * Copies backBuffer to the screen and overlays the page marker and page text. The marker frame
     * alternates between 4 and 7 every two frames and is offset by 0 on the first page, by 2 on
     * the last unlocked page and by 1 otherwise.
     */
    private static void drawPageView() {
        screenGraphics.setClip(0, 0, 176, 208);
        screenGraphics.clipRect(0, 0, 176, 208);
        screenGraphics.drawImage(backBuffer, 0, 0, 20);
        int i = 0;
        if (frameCounter % 4 < 2) {
            i = 4;
        } else {
            i = 7;
        }

        if (state != 33) {
            if (pageSel == 0) {
                infoPanel.drawFrame(screenGraphics, i, 88, 96, 0, 0, 0);
            } else if (pageSel == labelOffset - 1) {
                infoPanel.drawFrame(screenGraphics, i + 2, 88, 96, 0, 0, 0);
            } else {
                infoPanel.drawFrame(screenGraphics, i + 1, 88, 96, 0, 0, 0);
            }
        }

        drawPageInfo(screenGraphics);
    }

    /**
     * Writes the page's name and its description (string 13 + pageSel). An unlocked page also
     * shows label 17, plus label 15 when selectedLevel is 1. A locked page shows string 2 instead
     * and draws the name in palette 2. The two lines at y 88 and 102 frame the name drawn at y 96.
     */
    private static void drawPageInfo(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.clipRect(0, 0, 176, 208);

        textRenderer.palette = 0;
        textRenderer.drawWrapped(g, getString(2, 13 + pageSel), 88, 120, 176, 3);

        if (pageSel < labelOffset) {
            dialog.palette = 3;
            dialog.drawString(g, getString(2, 3 + pageSel), 88, 96, 3);

            textRenderer.drawString(g, getLabel(17), 88, 135, 17);

            if (selectedLevel == 1) {
                textRenderer.drawString(g, getLabel(15), 88, 145, 17);
            }
        } else {
            textRenderer.palette = 4;
            textRenderer.drawString(g, getString(2, 2), 88, 152, 17);

            dialog.palette = 2;
            dialog.drawString(g, getString(2, 3 + pageSel), 88, 96, 3);
        }

        g.setColor(6000848);
        g.drawLine(28, 88, 148, 88);
        g.drawLine(28, 102, 148, 102);
    }

    /**
     * Draws labels[4] centred, then labels[j % 4] just right of it, offset by half of
     * Sprite.lastTextWidth as left by that first draw; the suffix changes with each step.
     */
    private static void drawProgressIcon(int j) {
        if (labels != null) {
            textRenderer.drawString(screenGraphics, labels[4], 88, 192, 1 | 32);
            textRenderer.drawString(screenGraphics, labels[j % 4], 88 + (Sprite.lastTextWidth >> 1), 192, 4 | 32);
        }
    }

    /**
     * Help pages: steps focusIndex forward or backward with wrap and redraws the page into
     * backBuffer whenever it changes. Setting frameCounter to 1 makes the redraw happen in the
     * same call.
     */
    private static void updateHelpPage() {
        frameCounter++;

        if ((keyState & 0x8000) != 0) {
            popState();
            dirty2 = -1;
            return;
        }

        if ((keyState & 0x10000) != 0) {
            focusIndex++;
            focusIndex %= levelIndex + 1;
            frameCounter = 1;
        } else if ((keyState & 0x2040) != 0) {
            focusIndex++;
            focusIndex %= levelIndex + 1;
            frameCounter = 1;
        } else if ((keyState & 0x1010) != 0) {
            // Adding levelIndex is a step back modulo levelIndex + 1: with two pages, page 0 goes
            // to 1.
            focusIndex += levelIndex;
            focusIndex %= levelIndex + 1;
            frameCounter = 1;
        }

        if (frameCounter == 1) {
            bufferGraphics.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
            bufferGraphics.clipRect(0, 0, 176, 208);
            // setColor ignores the high byte, so this fills with black.
            bufferGraphics.setColor(-16777216);
            bufferGraphics.fillRect(0, 0, 176, 208);
            textRenderer.palette = 3;
            textRenderer.drawWrapped(bufferGraphics, getString(2, 111 + focusIndex), 88, 104, 176, 3);
            bufferGraphics.setColor(-16777216);
            bufferGraphics.fillRect(68, 198, 41, 10);
            textRenderer.palette = 3;
            // Page counter such as "1 / 2", drawn over a small black box so the previous counter
            // does not show through.
            textRenderer.drawString(bufferGraphics, (new StringBuffer()).append("").append(focusIndex + 1).append(" / ").append(levelIndex + 1).toString(), 88, 206, 1 | 32);
            drawPageArrows(bufferGraphics, 42, 49);
            textRenderer.palette = 3;
            if (focusIndex != levelIndex) {
                textRenderer.drawString(bufferGraphics, "a", 8, 207, 8 | 32);
            } else {
                textRenderer.drawString(bufferGraphics, "b", 8, 207, 8 | 32);
            }
        }
        screenGraphics.drawImage(backBuffer, 0, 0, 20);
    }

    /**
     * Lays out the 73 lines of the scrolling text page (strings 114 onward) and switches to state
     * 10 with the scroll reset.
     */
    private static void initLayout() {
        lineOffsets = new int[73];
        int i = 0;
        for (int j = 0; j < 73; j++) {
            lineOffsets[j] = -1;
            String s;

            // empty and '-' lines are spacers, '*' lines reserve room for a picture
            if ((s = getString(2, 114 + j)).length() == 0) {
                i += 12;
            } else if (s.charAt(0) == '*') {
                i += 48;
            } else if (s.charAt(0) == '-') {
                i += 4;
            } else {
                // Only real text lines get an offset; the 12, 48 and 4 pixel advances place every
                // later line.
                lineOffsets[j] = i;
                i += 12;
            }
        }

        // Addition binds tighter than &, so this adds a 100-pixel margin and rounds down to a
        // multiple of 16: a total of 500 gives 600 & -16 = 592.
        contentHeight = i + 100 & -16;

        state = 10;
        scrollOffset = 0;
        it = -1;
        dragY = 0;
        scrollSpeed = 512;
        frameCounter = 0;
        dirty2 = -1;

        bufferGraphics.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
        bufferGraphics.clipRect(0, 0, 192, 192);
        bufferGraphics.setColor(-16777216);
        bufferGraphics.fillRect(0, 0, 192, 192);
    }
}
