/*
 * Runs the per-frame logic and drawing for several screens of a game on a 176x208 FullCanvas: the
 * credits scroller, the main play screen, a selectable list, a word-by-word story reader with its
 * page splitter, a results tally and a set of info pages. Every method works on shared static
 * fields. frameCounter counts frames since the current screen began, and setting it to 0 makes the
 * next frame rebuild. dirty2 asks for a full repaint. Static parts are drawn once into backBuffer
 * through bufferGraphics and copied to screenGraphics every frame. Input comes from the keyState
 * and keyPressedMask bit masks, and screens change through state, pushState and popState.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static String version = "x.x.x";
    public static String gameCode = "MI3";
    public static int dragTicks;
    public static boolean soundEnabled;
    public static int state;
    public static int gameMode;
    public static int cameraY3;
    public static String[] menuLabels;
    /**
     * Per-screen frame count; several screens do their one-time setup only when it reaches 1, so
     * resetting it to 0 makes the next frame rebuild.
     */
    public static int frameCounter = 0;
    public static int tickCount;
    public static int tickTime;
    public static int frameTime;
    public static Sprite textRenderer;
    public static Sprite dialog;
    public static Sprite infoPanel;
    public static Sprite2 bundle;
    public static Sprite2 player;
    public static Sprite2 focusSprite;
    public static int loadStep;
    public static int phase;
    public static int menuIndex;
    public static int bonus;
    /**
     * Nonzero asks for a full repaint; the code sets it to -1 to request one and to 0 once it has
     * drawn.
     */
    public static int dirty2;
    public static int menuSize;
    public static int delay;
    public static int animationTimer;
    public static Graphics screenGraphics;
    public static int stackDepth;
    public static int buttonHeld;
    public static int[] currentLevelData;
    public static int lineCount;
    public static int cursorPos;
    public static int cursorX;
    /**
     * Credits layout: the content y of each of the 73 credit lines, with negative entries skipped.
     */
    public static int[] lineOffsets;
    public static int contentHeight;
    /**
     * Credits scroll position in content pixels, wrapped back to 0 at contentHeight.
     */
    public static int countdown;
    public static int itemCount;
    public static int dragY;
    /**
     * Credits speed in 1/256 pixel per frame, eased toward a target by the key handling.
     */
    public static int scrollSpeed;
    public static int difficulty;
    public static int cursorOption;
    public static int difficulty2;
    public static int pageSel;
    public static int savedDifficulty2;
    public static int bonusA;
    public static int bonusB;
    public static int bonusC;
    public static int bonusD;
    public static int bonusE;
    public static int bonusF;
    public static int animStep;
    public static int bonusScore;
    public static int animFrame;
    public static int[] levelOrder;
    public static boolean clearPending;
    public static int ammoCount;
    public static int lives;
    public static int attempt;
    public static int coins2;
    public static String currentWord;
    /**
     * Pages built by wrapTextLines and read one at a time by the story screen.
     */
    public static String[] highScoreNames;
    public static boolean newRecord;
    public static int blinkTimer;
    public static int viewX;
    public static int viewY;
    public static int mapWidth;
    public static int mapHeight;
    public static int scrollX;
    public static int scrollY;
    public static int aux;
    public static int spawnTimer;
    public static Sprite2[] actorsA;
    public static Sprite2[] actorsB;
    public static Sprite2[] activeSprites;
    public static int actorsDCount;
    public static Sprite2[] actorsD;
    public static int actorsECount;
    public static Sprite2[] actorsE;
    public static int actorsFCount;
    public static Sprite2[] actorsF;
    public static Sprite2[] actorsG;
    public static Sprite2[] actorsH;
    public static Sprite2[] actorsI;
    public static Sprite2[] actorsJ;
    public static Sprite2[] actorsK;
    public static boolean frozen;
    public static boolean attractMode;
    public static Image backBuffer;
    public static Graphics bufferGraphics;
    public static int backX;
    public static int backY;
    public static int keyPressedMask;
    public static int keyState;

    // Scrolls the credits through a ring of 8-pixel rows kept in the back buffer.
    private static void scrollCredits() {
        frameCounter++;
        // Key 0x8000 leaves the credits; the back buffer is blanked so the screen shown next does
        // not start with leftover credit rows.
        if ((keyState & 0x8000) != 0) {
            lineOffsets = null;
            popState();
            bufferGraphics.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
            bufferGraphics.clipRect(0, 0, 176, 208);
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 176, 208);
            return;
        }

        // Full repaint of the frame: black background, gradient bands at y 12 and 194 around the
        // scroll window, and the page arrows.
        if (dirty2 != 0) {
            dirty2 = 0;
            screenGraphics.setClip(0, 0, 176, 208);
            screenGraphics.clipRect(0, 0, 176, 208);
            screenGraphics.setColor(0xFF000000);
            screenGraphics.fillRect(0, 0, 176, 208);
            drawGradient(screenGraphics, 12);
            drawGradient(screenGraphics, 194);
            drawPageArrows(screenGraphics, 0x2a, 0x31);
        }

        int target;
        // Keys 0x900 ask for fast scrolling (0x800, which is 8 pixels per frame) and keys 0x404
        // ask to stop; with neither key down the current speed is kept.
        if ((keyPressedMask & 0x900) != 0) {
            target = 0x800;
        } else if ((keyPressedMask & 0x404) != 0) {
            target = 0;
        } else {
            target = scrollSpeed;
        }
        // Moves a quarter of the way to the target each frame. From 0 toward 2048 it goes 512,
        // 896, 1184 and so on; integer division stalls within 3 of the target (2045 stays 2045).
        scrollSpeed = (target + 3 * scrollSpeed) / 4;

        // Adds the whole-pixel part of the speed. On reaching contentHeight it wraps to 0, and
        // itemCount = -1 makes row 0 count as a new row so it is drawn again.
        countdown += scrollSpeed >> 8;
        if (countdown >= contentHeight) {
            itemCount = -1;
            countdown = 0;
        }

        // Splits the position into an 8-pixel row and a pixel offset inside it, e.g. countdown 21
        // gives row 2, sub 5.
        int row = countdown / 8;
        int sub = countdown % 8;
        // Renders only when the scroll crosses into a new row, so each frame draws at most one
        // 8-pixel strip.
        if (row != itemCount) {
            itemCount = row;

            // dragY walks the 24 slots of the 192-pixel ring. The strip is painted into the slot
            // just behind it, so dragY 0 paints slot 23 at y 184.
            dragY++;
            if (dragY == 24) {
                dragY = 0;
            }
            int top = (dragY - 1) * 8;
            if (top < 0) {
                top += 192;
            }
            bufferGraphics.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
            bufferGraphics.clipRect(0, top, 176, 8);
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, top, 176, 8);
            int baseY = row * 8;
            int shown = 0;
            // Draws every line that overlaps the strip, taking a line as 12 pixels tall. The break
            // at the first line below the strip relies on the non-negative offsets being in
            // ascending order.
            for (int line = 0; line < 73; line++) {
                int lineY = lineOffsets[line];
                if (lineY >= 0 && lineY + 12 >= baseY) {
                    if (lineY > baseY + 8) {
                        break;
                    }
                    String text = getString(2, 114 + line);
                    if (line == 1) {
                        text = text + version;
                    }
                    textRenderer.palette = 3;
                    // Drawing at top + lineY - baseY with the clip kept to the strip lets a line
                    // that spans two rows come out in two pieces, one on each row's pass.
                    textRenderer.drawString(bufferGraphics, text, 88, top + lineY - baseY, Graphics.TOP | Graphics.HCENTER);
                }
            }
        }

        // Copies the ring into the 181-pixel window at y 13 in two pieces. First comes the part
        // from the current slot plus sub to the ring end, then the ring start below it. Example:
        // dragY 20, sub 3 gives visible 29, so the second copy fills y 42 to 194.
        int offset = dragY * 8;
        int rest = 192 - offset;
        int visible;
        if ((visible = rest - sub) > 0) {
            if (visible > 181) {
                visible = 181;
            }
            screenGraphics.setClip(0, 0, 176, 208);
            screenGraphics.clipRect(0, 13, 176, visible);

            screenGraphics.drawImage(backBuffer, 0, 13 - sub - offset, Graphics.TOP | Graphics.LEFT);
        }
        if (visible < 181) {
            screenGraphics.setClip(0, 0, 176, 208);
            screenGraphics.clipRect(0, 13 + visible, 176, 181 - visible);
            screenGraphics.drawImage(backBuffer, 0, 13 + visible, Graphics.TOP | Graphics.LEFT);
        }
        screenGraphics.setClip(0, 0, 176, 208);
        screenGraphics.clipRect(0, 0, 176, 208);
    }

    /**
     * Releases media and sprite data in a fixed order: media release and a collection, player
     * stop, the sound helpers, then level and path state. All actor arrays and shared sprite
     * frames are dropped and memory is collected again. When clearPlayer is true, the player, its
     * frames and the bundle sprite go as well, which the story abort uses before unwinding every
     * state.
     */
    private static void releaseResources(boolean clearPlayer) {
        releaseMedia();
        System.gc();
        stopAllPlayers();
        queueMenuSounds();
        queueSoundsForScene();
        loadGameSounds();
        loadAllSounds();
        clearLevelData();
        resetPathState();
        actorsA = null;
        actorsB = null;
        activeSprites = null;
        actorsG = null;
        actorsE = null;
        actorsK = null;
        actorsD = null;
        actorsF = null;
        actorsH = null;
        actorsI = null;
        actorsJ = null;
        Sprite2.sharedFrames = null;
        Sprite2.sharedImages = null;
        focusSprite = null;
        if (clearPlayer) {
            player = null;
            Sprite2.playerFrames = null;
            Sprite2.playerImages = null;
            bundle = null;
        }
        System.gc();
    }

    /**
     * One frame of play in state 16. Key 0x8000 while phase is 0 pushes the state and records it
     * in cameraY3, which drawStage checks. It then opens state 17 with loadLevel(3, 1). Otherwise
     * actors update first, and if that left state 16 nothing else is drawn this frame. Camera,
     * scroll, HUD or overlay and sprites follow in that order. Phase 1 shows a panel where 0x8000
     * calls handleAction(32) and 0x10000 replays the level.
     */
    private static void updateMainScreen() {
        if (phase == 0 && (keyState & 0x8000) != 0) {
            pushState();
            cameraY3 = state;
            state = 17;
            loadLevel(3, 1);
            dirty2 = -1;
            return;
        }
        updateActors();
        // updateActors can change state; drawing the play screen after a change would paint over
        // the new screen's first frame.
        if (state != 16) {
            return;
        }
        updateCamera();

        updateScroll();
        if (frozen && !attractMode) {
            paintHud();
        } else {
            drawOverlay();
        }
        updateSprites();
        // One-shot blank after a request; aux = -1 is written after it, as drawStage and the story
        // screen also do when forcing a redraw.
        if (clearPending) {
            clearPending = false;
            screenGraphics.setColor(0);

            screenGraphics.fillRect(0, 0, 176, 208);
            aux = -1;
        }
        // Phase moves from 0 to 1 once, when the player is in mode 2 and its animation has
        // finished; sound then changes to effect 6.
        if (phase == 0 && player.mode == 2 && player.isFinished()) {
            phase = 1;
            stopAllPlayers();
            playSound(6);
        }
        if (phase == 1) {

            screenGraphics.setClip(0, 0, 176, 208);
            screenGraphics.clipRect(0, 0, 176, 208);
            screenGraphics.setColor(0);

            // Panel covering y 146 to 205, with a grey line at 147 over a white line at 148,
            // holding wrapped message 110.
            screenGraphics.fillRect(0, 0x92, 176, 60);
            screenGraphics.setColor(0x777777);
            screenGraphics.drawLine(0, 147, 176, 147);
            screenGraphics.setColor(0xFFFFFF);
            screenGraphics.drawLine(0, 148, 176, 148);
            dialog.palette = 2;
            dialog.drawWrapped(screenGraphics, getString(2, 110), 88, 0xb2, 0xb0, 3);
            drawPageArrows(screenGraphics, 0x20, 0x30);
            if ((keyState & 0x8000) != 0) {
                handleAction(32);
            } else if ((keyState & 0x10000) != 0) {
                // A replay adds one to animStep, which the results screen charges at 2000 points
                // each. The object lists are rebuilt before resetGame(4).
                animStep++;
                bonusB = 0;
                clearObjectLists();
                parseObjectList();
                resetGame(4);
                aux = -1;
            }
            return;
        }

    }

    /**
     * Draws a list screen whose entries, in the low 16 bits, and page arrow ids, in the last two
     * slots, come from currentLevelData. buttonHeld is the selected entry. When entered from play
     * (cameraY3 16), the first frame paints the banded frame and the list into the back buffer
     * once. After that only the selected row is redrawn. updateInput runs last and may change
     * state.
     */
    private static void drawStage() {
        frameCounter++;
        if (frameCounter == 1 && cameraY3 == 16) {
            System.gc();
            bufferGraphics.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
            bufferGraphics.clipRect(0, 0, 176, 208);
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 176, 208);
            bufferGraphics.setColor(0x2043);
            bufferGraphics.fillRect(0, 0, 176, 34);
            bufferGraphics.fillRect(0, 164, 176, 44);
            bufferGraphics.setColor(0x2f63);
            bufferGraphics.drawLine(0, 29, 176, 29);
            bufferGraphics.drawLine(0, 31, 176, 31);
            bufferGraphics.drawLine(0, 33, 176, 33);
            bufferGraphics.drawLine(0, 169, 176, 169);
            bufferGraphics.drawLine(0, 167, 176, 167);
            bufferGraphics.drawLine(0, 165, 176, 165);
            bufferGraphics.setColor(0x5b90d0);
            bufferGraphics.drawLine(0, 32, 176, 32);
            bufferGraphics.drawLine(0, 166, 176, 166);
            bufferGraphics.setColor(0);
            bufferGraphics.drawLine(0, 34, 176, 34);
            bufferGraphics.drawLine(0, 164, 176, 164);
            // The list is drawn into the buffer with buttonHeld set to -1, and the saved value is
            // restored right after.
            int savedButton = buttonHeld;
            buttonHeld = -1;
            drawList(bufferGraphics, 99);
            buttonHeld = savedButton;
            dirty2 = 0;
        }
        // cameraY3 23, 24 and 25 repaint the whole list to the screen every frame instead of using
        // the buffer.
        if (cameraY3 == 23 || cameraY3 == 25 || cameraY3 == 24) {
            screenGraphics.setClip(0, 0, 176, 208);
            screenGraphics.clipRect(0, 0, 176, 208);
            screenGraphics.setColor(0);

            screenGraphics.fillRect(0, 0, 176, 208);
            drawPageArrows(screenGraphics, currentLevelData[currentLevelData.length - 2], currentLevelData[currentLevelData.length - 1]);
            drawList(screenGraphics, 99);
        } else {
            screenGraphics.setClip(0, 0, 176, 208);
            screenGraphics.clipRect(0, 0, 176, 208);
            screenGraphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            drawPageArrows(screenGraphics, currentLevelData[currentLevelData.length - 2], currentLevelData[currentLevelData.length - 1]);
            // Centres lineCount rows of 10 pixels on y 99, then steps down to the selected row.
            // With lineCount 4 and buttonHeld 1, y = 99 - 20 + 10 = 89, or 94 when the first
            // entry's label is not 49.
            int y = 99 - lineCount * 10 / 2 + buttonHeld * 10;
            if ((currentLevelData[0] & 0xffff) != 49) {
                y += 5;
            }
            animationTimer++;
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, y - 10, 176, 10);
            // The highlighted label switches palette every 2 frames, giving a 4-frame blink.
            if (animationTimer %4 < 2) {
                dialog.palette = 3;
            } else {
                dialog.palette = 0;
            }
            // Entry 17 is shown under label 20 only while it is highlighted; the value is put back
            // at once, so the list data stays unchanged.
            if (currentLevelData[buttonHeld] == 17) {
                currentLevelData[buttonHeld] = 20;
            }
            dialog.drawString(screenGraphics, getLabel(currentLevelData[buttonHeld] & 0xffff), 88, y, Graphics.BOTTOM | Graphics.HCENTER);
            if (currentLevelData[buttonHeld] == 20) {
                currentLevelData[buttonHeld] = 17;
            }
        }
        updateInput();
        // Going back to play resets backX, backY, aux and dirty2 to -1 so the play screen repaints
        // in full.
        if (state == 16) {
            backY = -1;
            backX = -1;
            aux = -1;
            dirty2 = -1;
        }

    }

    /**
     * Reveals one page of highScoreNames at a time. Frame 1 moves to the next page and sets coins2
     * to 3 frames per word; that is the reveal time, followed by a 30-frame hold. Key 0x4020
     * finishes the page or skips the hold, 0x10000 jumps to the last page, and 0x8000 abandons the
     * story. After the hold, frameCounter = 0 starts the next page, or on the last page a confirm
     * key calls resetGame(4).
     */
    private static void updateStoryText() {
        frameCounter++;
        screenGraphics.setClip(0, 0, 176, 208);
        screenGraphics.clipRect(0, 0, 176, 208);
        if (frameCounter == 1 || dirty2 != 0) {
            if (frameCounter == 1) {
                ammoCount++;
                currentWord = highScoreNames[ammoCount];
                attempt = 0;
                coins2 = 0;
                int pos = attempt;
                // Each pass skips separators and then one word, adding 3. Trailing punctuation
                // costs a pass of its own: "Hi there, you." takes 4 passes, so coins2 = 12.
                while (pos < currentWord.length()) {
                    while (pos < currentWord.length() && (currentWord.charAt(pos) == ' ' || currentWord.charAt(pos) == '.' || currentWord.charAt(pos) == ',')) {
                        pos++;
                    }
                    while (pos < currentWord.length() && currentWord.charAt(pos) != ' ' && currentWord.charAt(pos) != '.' && currentWord.charAt(pos) != ',') {
                        pos++;
                    }
                    coins2 += 3;
                }
            }
            drawPageArrows(screenGraphics, 0x2f, 0x2e);
        }
        dirty2 = 0;
        screenGraphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawStoryWord();
        System.gc();
        if ((keyState & 0x4020) != 0) {
            // The first press shows the whole page at once. A press after that ends the hold by
            // pushing frameCounter past coins2 + 30.
            if (frameCounter < coins2) {
                frameCounter = coins2;
                attempt = currentWord.length();
                return;
            }
            frameCounter = coins2 + 30 + 1;
        } else if ((keyState & 0x10000) != 0) {
            frameCounter = coins2 + 30 + 1;
            // Jumping to the last page: ammoCount = lives is the final index, and the hold ends at
            // once.
            ammoCount = lives;
        } else if ((keyState & 0x8000) != 0) {
            // Aborting frees everything, including the player, and pops every stacked state before
            // starting message 109.
            currentWord = null;
            endPath();
            releaseResources(true);
            while (stackDepth >= 0) {
                popState();
            }
            stopAllPlayers();
            setDelay(2);
            startMessage(getString(2, 109), 0L, state);
            dirty2 = -1;
            return;
        }
        if (frameCounter > coins2 + 30) {
            if (ammoCount < lives) {
                frameCounter = 0;
                return;
            }
            if ((keyState & 0x14020) != 0) {
                currentWord = null;
                resetGame(4);
                return;
            }
            return;
        }
        // Reveal the next word, at most four characters per frame.
        int pos = attempt;
        while (pos < currentWord.length() && (currentWord.charAt(pos) == ' ' || currentWord.charAt(pos) == '.' || currentWord.charAt(pos) == ',')) {
            pos++;
        }
        // A frame that skipped separators reveals no letters; the word starts on the next frame,
        // at most 4 characters per frame.
        if (pos == attempt) {
            while (pos < currentWord.length() && pos < attempt + 4 && currentWord.charAt(pos) != ' ' && currentWord.charAt(pos) != '.' && currentWord.charAt(pos) != ',') {
                pos++;
            }
        }
        attempt = pos;
    }


    /**
     * Draws the current story page. In state 29 only the first attempt characters are shown, using
     * Sprite.visibleFrom and visibleTo, which are reset to -1 so later text draws in full. A
     * cursor blinks on even frames at Sprite.lastX and lastY as read after the wrapped draw. The
     * bottom prompt is string 188 while pages remain, and on the last page string 189 once
     * frameCounter reaches half the page length. Other states draw the whole page.
     */
    private static void drawStoryWord() {
        screenGraphics.setClip(0, 0, 176, 208);
        screenGraphics.clipRect(0, 0, 176, 208);
        textRenderer.palette = 0;
        if (state == 29) {
            Sprite.visibleFrom = 0;
            Sprite.visibleTo = attempt;
            textRenderer.drawWrapped(screenGraphics, currentWord, 13, 100, 150, 20);
            Sprite.visibleFrom = -1;
            Sprite.visibleTo = -1;
            if ((frameCounter & 1) == 0) {
                textRenderer.drawString(screenGraphics, "_", Sprite.lastX, Sprite.lastY + 3, Graphics.TOP | Graphics.LEFT);
            }

            textRenderer.palette = 0;
            if (ammoCount < lives) {
                textRenderer.drawString(screenGraphics, getString(2, 188), 88, 207, Graphics.BOTTOM | Graphics.HCENTER);
            } else if (frameCounter >= currentWord.length() >> 1) {
                textRenderer.drawString(screenGraphics, getString(2, 189), 88, 207, Graphics.BOTTOM | Graphics.HCENTER);
            }
        } else {
            textRenderer.drawWrapped(screenGraphics, currentWord, 13, 100, 150, 20);
        }
    }

    // Splits a text into pages that fit the given box; '#' starts a new page.
    private static void wrapTextLines(int key, int index, int width, int height) {
        // Each unfilled breaks slot is 0, and breaks[0] stays 0 as the first page start. The array
        // has 20 entries, so text that needs more than 19 pages throws
        // ArrayIndexOutOfBoundsException.
        String text = getString(key, index);
        int idx = 0;
        int segCount = 1;
        int breaks[] = new int[20];
        int len = text.length();
        int wordStart = 0;
        int lineWidth = 0;
        // Lines per page. A box 100 high with lineGap 2 and glyph height 10 fits 8 lines.
        int maxLines = height / (textRenderer.lineGap + (textRenderer.metrics[0] & 0xff));
        for (int pos = 0; pos < len; pos++) {
            // Space, hyphen and the last character end a word. Sprite.measureFrom and measureTo
            // limit the measure to wordStart up to here, or up to the end for the last character.
            if (text.charAt(pos) == ' ' || text.charAt(pos) == '-' || pos == len - 1) {
                Sprite.measureFrom = wordStart;
                if (pos == len - 1) {
                    Sprite.measureTo = pos + 1;
                } else {
                    Sprite.measureTo = pos;
                }
                textRenderer.measure(text.substring(breaks[segCount]));
                // When the word overflows the line it starts a new line of its own width. Filling
                // maxLines lines starts a new page at that word.
                if ((lineWidth += Sprite.measuredWidth) > width) {
                    idx++;
                    lineWidth = Sprite.measuredWidth;
                    if (idx >= maxLines) {
                        breaks[segCount] = wordStart;
                        segCount++;
                        idx = 0;
                    }
                }
                // wordStart is set to the separator itself, so the separator is measured as part
                // of the next word.
                wordStart = pos;
            }
            // A newline closes the line. It can cost two lines when the last word also overflows,
            // and either count reaching maxLines starts a new page.
            if (text.charAt(pos) == '\n') {
                Sprite.measureFrom = wordStart;
                Sprite.measureTo = pos + 1;
                textRenderer.measure(text.substring(breaks[segCount]));
                int newWidth = lineWidth + Sprite.measuredWidth;
                if (newWidth > width && ++idx >= maxLines) {
                    breaks[segCount] = wordStart;
                    segCount++;
                    idx = 0;
                }
                if (++idx >= maxLines) {
                    breaks[segCount] = wordStart;
                    segCount++;
                    idx = 0;
                }
                wordStart = pos;
                lineWidth = 0;
            }
            // '#' forces a page break at its own position, and the width and line counts restart.
            if (text.charAt(pos) == '#') {
                breaks[segCount] = pos;
                segCount++;
                wordStart = pos;
                lineWidth = 0;
                idx = 0;
            }
        }
        // The closing break at len turns segCount - 1 gaps into pages.
        breaks[segCount++] = len;
        highScoreNames = new String[segCount - 1];
        for (int pos = 1; pos < segCount; pos++) {
            int start = breaks[pos - 1];
            int end = breaks[pos];
            // Page edges drop '#' and spaces, so the forced break marks never appear in the pages.
            while (text.charAt(start) == '#' || text.charAt(start) == ' ') {
                start++;
            }
            while (text.charAt(end - 1) == '#' || text.charAt(end - 1) == ' ') {
                end--;
            }
            highScoreNames[pos - 1] = text.substring(start, end);
        }
        Sprite.measureFrom = -1;
        Sprite.measureTo = -1;
        // lives holds the last page index and ammoCount = -1, so the story screen's first frame
        // moves to page 0.
        lives = highScoreNames.length - 1;
        ammoCount = -1;
        frameCounter = 0;
    }

    /**
     * Draws one score row, with the label left-aligned at x 22 and the value right-aligned at x
     * 154.
     */
    private static void drawStatLine(Graphics graphics, int y, String label, int value) {
        textRenderer.drawString(graphics, label, 0x16, y, Graphics.TOP | Graphics.LEFT);
        textRenderer.drawString(graphics, "" + value, 0x9a, y, Graphics.TOP | Graphics.RIGHT);

    }

    /**
     * Tallies the level just finished. idx = (cursorOption + 9) % 10 takes the previous slot, so
     * cursorOption 0 gives idx 9 and a level bonus of 10000. levelOrder[idx] chooses which rows
     * are shown. Frame 1 draws the tally into the back buffer once; frame 2 frees the player; then
     * the buffer is copied each frame with a blinking prompt. A confirm key either leaves to state
     * 6 or moves on to state 33.
     */
    private static void drawResultScreen() {
        frameCounter++;
        int idx = (cursorOption + 10 - 1) % 10;
        int kind = levelOrder[idx];
        if (frameCounter == 1) {
            if (finishTransition()) {
                return;
            }

            drawScreenFrame(61, 58, 0x31, 0x2d);

            if (kind == 1) {
                textRenderer.palette = 0;

                drawStatLine(bufferGraphics, 54, getString(2, 62), 1000 * (1 + idx));

                // The ratio is bonusA / (bonusB + bonusC), shown as a percent. For example 30 /
                // (10 + 30) shows 75% and earns 15000, and the sum must be nonzero.
                drawStatLine(bufferGraphics, 0x3f, getString(2, 70) + " " + (100 * bonusA / (bonusB + bonusC)) + "%", 20000 * bonusA / (bonusB + bonusC));

                drawStatLine(bufferGraphics, 0x48, getString(2, 73) + " " + player.stats[21], 100 * player.stats[21]);

                drawStatLine(bufferGraphics, 0x51, getString(2, 74) + " " + player.stats[22], 1000 * player.stats[22]);

                drawStatLine(bufferGraphics, 0x5a, getString(2, 67) + " " + animStep, -2000 * animStep);

                textRenderer.drawString(bufferGraphics, getString(2, 30 + difficulty), 0x16, 108, Graphics.TOP | Graphics.LEFT);

                textRenderer.drawString(bufferGraphics, getString(2, 33 + difficulty), 0x9a, 108, Graphics.TOP | Graphics.RIGHT);
            } else {
                textRenderer.palette = 0;
                drawStatLine(bufferGraphics, 54, getString(2, 62), 1000 * (1 + idx));

                drawStatLine(bufferGraphics, 0x3f, getString(2, 70) + " " + (100 * bonusA / (bonusB + bonusC)) + "%", 10000 * bonusA / (bonusB + bonusC));

                if (bonusD > 0) {
                    // bonusD of 0 is shown as 100% with the full 20000 instead of dividing.
                    drawStatLine(bufferGraphics, 0x48, getString(2, 71) + " " + (100 * bonusE / bonusD) + "%", 20000 * bonusE / bonusD);
                } else {
                    drawStatLine(bufferGraphics, 0x48, getString(2, 71) + " " + "100%", 20000);
                }
                drawStatLine(bufferGraphics, 0x51, getString(2, 72) + " " + bonusF, bonusF * 300);

                drawStatLine(bufferGraphics, 0x5a, getString(2, 67) + " " + animStep, -2000 * animStep);

                textRenderer.drawString(bufferGraphics, getString(2, 30 + difficulty), 0x16, 108, Graphics.TOP | Graphics.LEFT);
                textRenderer.drawString(bufferGraphics, getString(2, 33 + difficulty), 0x9a, 108, Graphics.TOP | Graphics.RIGHT);
            }
            drawStatLine(bufferGraphics, 126, getString(2, 68), bonusScore);

            bufferGraphics.setColor(0x5b90d0);
            bufferGraphics.drawLine(0x16, 124, 0x9a, 124);
            bufferGraphics.drawLine(0x16, 135, 0x9a, 135);
            dirty2 = -1;
        }
        // The player is freed only on frame 2, after frame 1 has read player.stats for the rows of
        // the first layout.
        if (frameCounter == 2) {
            player = null;
            Sprite2.playerFrames = null;
            Sprite2.playerImages = null;
            bundle = null;
            System.gc();
        }
        dirty2 = 0;
        screenGraphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);

        // The prompt shows for 8 frames out of every 16. A new record adds message 69 and moves
        // the prompt down from y 146 to 161.
        if (frameCounter % 16 < 8) {
            dialog.palette = 3;
            if (newRecord) {
                dialog.drawWrapped(screenGraphics, getString(2, 69), 88, 141, 0x9a, Graphics.TOP | Graphics.HCENTER);

                dialog.drawString(screenGraphics, getString(2, 82 + animFrame), 88, 161, Graphics.TOP | Graphics.HCENTER);
            } else {
                dialog.drawString(screenGraphics, getString(2, 82 + animFrame), 88, 146, Graphics.TOP | Graphics.HCENTER);
            }
        }
        if ((keyState & 0x14020) != 0) {
            // cursorOption 0 unwinds the whole state stack and starts message 108 into state 6
            // with sound 9. Any other value keeps pageSel and savedDifficulty2, pops one state and
            // goes to state 33.
            if (cursorOption == 0) {
                while (stackDepth >= 0) {
                    popState();
                }
                stopAllPlayers();
                startMessage(getString(2, 108), -1L, 6);
                playSound(9);
                return;
            }
            pageSel = cursorOption;
            savedDifficulty2 = difficulty2;
            popState();
            state = 33;
            frameCounter = 0;
        }
    }

    /**
     * Info pages for states 30, 31 and 32, selected by cursorOption. Frame 1 draws the page into
     * the back buffer: a picture and text bar for 30, wrapped text for 32, and for 31 a player
     * animation with the bundle sprite placed per option. Each frame the buffer is copied; state
     * 31 also animates the player inside a clipped box. A key then moves 31 to 30 to 32 for option
     * 1, and otherwise goes to state 19.
     */
    private static void drawMenuScreen() {
        frameCounter++;
        if (frameCounter == 1) {
            if (finishTransition()) {
                return;
            }
            int frame = -1;
            int textId = -1;
            int sub = -1;
            if (state == 30) {
                // Options 3 and 4 use frames 3 and 2 while the text stays in order. An option
                // outside 1 to 4 leaves frame and sub at -1.
                switch (cursorOption) {
                    case 1:
                        frame = 0;
                        sub = 0;
                        break;
                    case 2:
                        frame = 1;
                        sub = 1;
                        break;
                    case 3:
                        frame = 3;
                        sub = 2;
                        break;
                    case 4:
                        frame = 2;
                        sub = 3;
                        break;
                    default:
                        break;
                }
                drawScreenFrame(87, 40 + sub, 49, 45);
                drawTextBar(50 + sub);
                // Centres the picture in the 144-pixel area below y 35, using the
                // Sprite.lastHeight value current after drawTextBar. Since subtraction binds
                // before the shift, a height of 40 gives 35 + 49 = 84.
                infoPanel.drawFrame(bufferGraphics, frame, 88, 35 + (144 - Sprite.lastHeight - 6 >> 1), 0, 0, 0);
            } else if (state == 32) {
                switch (cursorOption) {
                    case 0:
                        sub = 56;
                        break;
                    case 1:
                        sub = 55;
                        break;
                    default:
                        break;
                }
                drawScreenFrame(89, -1, 49, 45);
                dialog.palette = 3;
                dialog.drawWrapped(bufferGraphics, getString(2, sub), 88, 107, 158, 3);
            } else {
                player.posX = 0;
                player.posY = 0;
                // The player is put back at the origin with flag bits 0x18001 cleared before its
                // animation is set. Options other than 1, 5 and 7 pass -1 as the animation.
                player.flags &= ~0x18001;
                bundle.posY = 0;
                switch (cursorOption) {
                    case 1:
                        textId = 101;
                        sub = 0;
                        bundle.posX = 5120;
                        bundle.posY = 23040;
                        break;
                    case 5:
                        textId = 93;
                        sub = 1;
                        bundle.posX = 22528;
                        bundle.posY = 23040;
                        break;
                    case 7:
                        textId = 57;
                        sub = 2;
                        bundle.posX = 28160;
                        bundle.posY = 23040;
                        break;
                    default:
                        break;
                }
                player.setAnimation(textId);
                drawScreenFrame(88, 44 + sub, 49, 45);
                drawTextBar(47 + sub);
            }
        }
        screenGraphics.setClip(0, 0, 176, 208);
        screenGraphics.clipRect(0, 0, 176, 208);
        screenGraphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (state == 31) {
            screenGraphics.setClip(0, 0, 176, 208);
            screenGraphics.clipRect(9, 36, 158, 75);
            // A player that has stopped moving is reset to the origin, so an animation that has
            // finished restarts in place.
            if (player.velX == 0 && player.velY == 0) {
                player.posX = 0;
                player.posY = 0;
            }

            int kind;
            // Uses the same previous-slot index as the results screen; level kind 2 selects skin
            // variant 0.
            if ((kind = levelOrder[(cursorOption + 10 - 1) % 10]) == 2) {
                player.skin.variant = 0;
            } else {
                player.skin.variant = -1;
            }
            player.paint(screenGraphics);
            player.tick();
        }
        // Option 1 goes through all three pages in turn, 31 to 30 to 32 and then 19. Every other
        // case goes straight to 19, and frameCounter = 0 makes the next screen rebuild.
        if ((keyPressedMask & 0x14020) != 0) {
            setDelay(2);
            if (state == 31 && cursorOption == 1) {
                state = 30;
            } else if (state == 30 && cursorOption == 1) {
                state = 32;
            } else {
                state = 19;
            }
            frameCounter = 0;
        }
    }



}
