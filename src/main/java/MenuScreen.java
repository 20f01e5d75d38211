/*
 * Runs three timed mini-games and the screen transition into them, plus the in-level HUD, all
 * through static fields that the methods share. enterStage picks a state: 26 is a rotating-piece
 * puzzle, 27 a pipe grid and 28 keypad word entry. tick then advances stateFrame. It draws a
 * closing transition, calls the matching init method on frame 1, loads sprites and paints the
 * static board through runIntro on frames 13 to 16, and lowers gameState by 3 on frame 31. Each
 * update method copies backgroundImage to the screen, draws the moving parts, counts remainingTime
 * down and arms stateTimer, with stateNext -1 for a win or 1 for a loss; when stateTimer reaches
 * 0, updateStatusBar calls finishLevel, which releases the mini-game data and returns to the level
 * or the menu.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {
    /**
     * Read for its fixed-point position and facing when a stage starts, and for health, stats and
     * status when a mini-game ends or the HUD is drawn.
     */
    public static Actor player;
    public static Graphics screenGraphics;
    public static Image backgroundImage;
    public static Graphics bufferGraphics;
    public static Sprite messageSprite;
    /**
     * Event passed to GameScreen.handleTrigger when a mini-game is won. 0 means none, and then
     * finishLevel sets player stat 16 instead. It is cleared after every finish.
     */
    public static int pendingAction;
    /**
     * Countdown in game ticks, shared by all three games and by drawTimer. Each init sets it to a
     * base divided by 5 plus difficulty, so a higher difficulty gives less time. The updates clamp
     * it at 0 and then arm the loss banner.
     */
    public static int remainingTime = 0;
    public static Sprite introSprite;
    public static Sprite tileSprite;
    public static Sprite tempSprite;
    public static Sprite helperSprite;
    public static Sprite overlaySprite;
    /**
     * Per piece, the value that (rotation + offset) % 3 must equal for the piece to count as
     * solved. It is built so that this holds exactly when the rotation equals the level's
     * targetRow entry.
     */
    public static int[] targetDigits;
    /**
     * Rotation of each of the four pieces, kept in 0..2. Together with the piece index it picks
     * the sprite frame, piece * 3 + rotation.
     */
    public static int[] pieceRotations;
    /**
     * Random shift of 0..2 per piece. (rotation + offset) % 3 is the position the player steers,
     * and it is limited to 0..2 without wrapping.
     */
    public static int[] pieceOffsets;
    /**
     * Once a scan sets a piece as solved, it stays solved for the rest of the puzzle; nothing here
     * sets it back to false.
     */
    public static boolean[] pieceSolved;
    /**
     * Selected piece (0..3) in the puzzle, or selected cell (0..15, row by row) in the pipe grid.
     */
    public static int cursorIndex;
    /**
     * Lowest and highest pieces the cursor may reach. After each scan they step inward past solved
     * pieces at either end, so once all four are solved minIndex ends at 4 and maxIndex at -1.
     */
    public static int minIndex;
    public static int maxIndex;
    /**
     * Each solved piece adds 3 of 12 points, so the score moves in steps of 25 and the only value
     * above 80 is 100, meaning all pieces are solved. The display clamps it to 99, which still
     * counts as above 80.
     */
    public static int percentScore;
    /**
     * Drawing order of the pieces, so piece 2 is painted after piece 3 and overlaps it.
     */
    public static final int[] selectionOrder;
    /**
     * In the word game this requests a header repaint into the buffer; the inits set it so the
     * first frame paints the header.
     */
    public static boolean needsRedraw;
    /**
     * Set after the first scan ends; until then no percentage is shown.
     */
    public static boolean showPercent;
    public static boolean redrawHeader;
    /**
     * Scan countdown. It is -1 when idle, the confirm keys set it to 12, and it counts down each
     * frame; at 0 the pieces are checked. While it is above 0 the sweep bar is drawn and moves are
     * ignored.
     */
    public static int shakeTimer;
    /**
     * Counted down in blinkHeader from 24, which makes the header flash in 4-frame halves until
     * the count reaches 0.
     */
    public static int blinkCounter;
    /**
     * Output of tileSprite.getBounds. After drawPuzzlePieces adjusts it, [1] is the top and [3]
     * the height of the band behind the selected piece.
     */
    public static int[] boundsBox;
    /**
     * One row per puzzle level, indexed by levelNumber, giving the rotation each piece must reach.
     * levelNumber must stay below 3 for the puzzle.
     */
    public static final int[][] targetRow;
    public static Sprite gridSprite;
    /**
     * Moves the white pulse along the traced pipe path. frameCounter / 2 is the depth that is lit,
     * and its low bit picks the first or second half of that segment.
     */
    public static int frameCounter;
    /**
     * Deepest recursion depth reached by the last trace. It is used to wrap frameCounter so the
     * pulse restarts at the entry.
     */
    public static int maxFrame;
    /**
     * Penalty countdown in the pipe game. It is negative while playing and set to 32 when the path
     * reaches a kind-4 cell. At 0 the grid is reset to the level's starting rotations.
     */
    public static int countdown;
    /**
     * Cell that started the current penalty countdown; it flashes until the reset.
     */
    public static int lastIndex;
    /**
     * Two rows per pipe level. Row levelNumber*2 holds the tile kind of each of the 16 cells and
     * row levelNumber*2+1 their starting rotation, so five levels (levelNumber 0..4) are stored.
     */
    public static final int[][] levelData;
    public static int[] tileKinds;
    public static int[] tileRotations;
    /**
     * Four side flags per cell, indexed 0 top, 1 right, 2 bottom, 3 left. These match the
     * neighbours tile-4, tile+1, tile+4 and tile-1 that traceConnection uses.
     */
    public static int[][] edgeFlags;
    /**
     * Per-frame visited marks for traceConnection. A cell entered a second time in the same trace
     * is treated as inactive, which stops loops in the pipes from recursing without end.
     */
    public static int[] touchedTiles;
    /**
     * Selects the targetRow row and portrait frame for the puzzle, and the levelData row pair for
     * the pipe grid.
     */
    public static int levelNumber;
    /**
     * Frames left to show the cursor cell's highlight frame. It is 0 after a move, so the
     * highlight shows for one frame, and 10 after a rotation. It is decremented every frame before
     * input is read.
     */
    public static int waitTimer;
    /**
     * Key state that produced pendingLetter. Pressing the same key again steps to the next letter,
     * while a different key restarts at its group's first letter.
     */
    public static int lastKeys;
    public static byte letterOffset;
    public static String enteredWord;
    /**
     * Three random four-letter words from A to Z; only the one at correctIndex wins.
     */
    public static String[] answerWords;
    /**
     * Letter currently chosen by multi-tap but not yet accepted; '\0' means none.
     */
    public static char pendingLetter;
    /**
     * Word being typed, chosen by the first accepted letter. It is -1 before the first letter and
     * after a wrong word.
     */
    public static int answerIndex;
    public static int correctIndex;
    public static int letterCount;
    /**
     * False once the player has completed that word and it was not the correct one. Such words are
     * drawn in the invalid colour and can't be picked again.
     */
    public static boolean[] wordValid;
    /**
     * Shared end-of-game timer. It is -1 while playing, set to 32 on a win or 12 on a loss, and
     * then counted down. The last 12 values show the result banner, and 0 calls finishLevel.
     */
    public static int stateTimer;
    /**
     * Result chosen together with stateTimer: -1 marks a win and 1 a loss. The word game also uses
     * values 22 down to 3 as a short delay after a wrong word before everything is redrawn.
     */
    public static int stateNext;
    /**
     * redrawText and redrawLetters ask for the entry slots or the word list to be repainted into
     * the buffer on the next frame; each is cleared once done.
     */
    public static boolean redrawText;
    public static boolean redrawLetters;
    /**
     * Diameter of the pulsing ring in the word game. It grows each frame and wraps from above 350
     * back to 70.
     */
    public static int arcSize;
    /**
     * Bit mask of the HUD parts drawHud should repaint: 0x1 message box, 0x10000 item panel,
     * 0x20000 health bar, 0x200000 stat 23 bar. drawHud clears it after drawing.
     */
    public static int inputFlags;
    /**
     * HUD message id. -1 shows nothing, 0 or more selects text from table 3, and any other
     * negative value selects text -pendingKey from table 2.
     */
    public static int pendingKey;
    
    static {
        boundsBox = new int[4];
        selectionOrder = new int[] { 0, 1, 3, 2 };
        targetRow = new int[][] { { 2, 2, 2, 2 }, { 1, 1, 1, 1 }, { 0, 0, 0, 0 } };
        // Starting with every bit set makes the first drawHud paint every HUD part.
        inputFlags = -1;
        pendingKey = -1;
        levelData = new int[][] { { 0, 1, 1, 1, 0, 1, 0, 0, 1, 1, 0, 1, 1, 0, 0, 1 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 1, 0, 2, 1, 0, 4, 2, 0, 2, 2, 1, 1, 2, 0, 3 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 1, 2, 1, 1, 0, 4, 0, 1, 1, 4, 1, 1, 0, 0, 1 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 2, 2, 4, 2, 0, 2, 4, 1, 1, 1, 0, 1, 1, 0, 1 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 4, 0, 0, 4, 1, 1, 1, 0, 1, 2, 1, 2, 4, 0, 1, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } };
    }
    
    /**
     * Starts the transition into a mini-game. For levels whose type isn't 8, it first saves the
     * player's position (coordinates with the low 8 bits dropped), the facing bit and the area,
     * then frees the level so finishLevel can rebuild it. Type-8 levels keep nothing, and
     * finishLevel sends them back to the menu instead.
     */
    public static void enterStage(final int state) {
        if (GameScreen.stateExtraStack[GameScreen.stackPointer] != 8) {
            GameScreen.setCheckpoint(MenuScreen.player.posX >> 8, MenuScreen.player.posY >> 8, (MenuScreen.player.flags & 0x1) != 0x0, GameScreen.pendingEvent);
            GameScreen.unloadLevel(false);
            System.gc();
        }
        GameScreen.screenState = state;
        // Restarting stateFrame at 0 makes the next tick run the transition from its first frame.
        GameScreen.stateTicks = 0;
    }
    
    /**
     * Called once per frame during a transition state. It draws the transition straight to the
     * screen and drives initialisation and loading on fixed frames.
     */
    public static void tick() {
        ++GameScreen.stateTicks;
        // Drawing happens on the first 12 frames, whenever a full repaint is pending (repaintMode
        // -1), and on every frame of the puzzle intro, which animates until frame 31.
        if (GameScreen.repaintFlags == -1 || GameScreen.stateTicks < 13 || GameScreen.screenState == 26) {
            // On the first frames of a full repaint, the level and HUD are drawn once so the
            // closing bars cover the current scene.
            if (GameScreen.repaintFlags == -1 && GameScreen.stateTicks < 4 && GameScreen.stateExtraStack[GameScreen.stackPointer] != 8) {
                GameScreen.updateCamera();
                drawHud();
            }
            MenuScreen.screenGraphics.setColor(0);
            MenuScreen.screenGraphics.setClip(0, 0, 176, 220);
            if (GameScreen.stateTicks < 4) {
                // Black bars close in from all four sides. At frames 1, 2 and 3 they are 36, 72
                // and 108 pixels tall and 28, 57 and 86 wide, leaving a 4 by 4 hole near the
                // centre at frame 3.
                final int coverHeight = 108 * GameScreen.stateTicks / 3;
                final int coverWidth = 86 * GameScreen.stateTicks / 3;
                MenuScreen.screenGraphics.fillRect(0, 0, 176, coverHeight);
                MenuScreen.screenGraphics.fillRect(0, 220 - coverHeight, 176, coverHeight);
                MenuScreen.screenGraphics.fillRect(0, coverHeight, coverWidth, 220 - 2 * coverHeight);
                MenuScreen.screenGraphics.fillRect(176 - coverWidth, coverHeight, coverWidth, 220 - 2 * coverHeight);
                // Setting repaintMode to 0 means later frames enter the drawing block only through
                // the frame-count or puzzle tests.
                GameScreen.repaintFlags = 0;
            }
            else if (GameScreen.stateTicks < 7) {
                MenuScreen.screenGraphics.fillRect(0, 0, 176, 220);
                MenuScreen.screenGraphics.setColor(16777215);
                // A 4 by 4 white dot jitters one pixel sideways: x is 88, 89 and 87 on frames 4, 5
                // and 6.
                MenuScreen.screenGraphics.fillRect(87 + GameScreen.stateTicks % 3, 108, 4, 4);
                GameScreen.repaintFlags = 0;
            }
            else if (GameScreen.stateTicks < 11) {
                // A three-line streak grows from the centre. On frames 7 to 10 the middle line's
                // half-length is 22, 44, 66 and 88, and the outer lines' half-length is 11, 22, 33
                // and 44.
                final int longHalf = (GameScreen.stateTicks - 6) * 88 / 4;
                final int shortHalf = (GameScreen.stateTicks - 6) * 44 / 4;
                MenuScreen.screenGraphics.fillRect(0, 0, 176, 220);
                MenuScreen.screenGraphics.setColor(16777215);
                MenuScreen.screenGraphics.drawLine(88 - shortHalf, 109, 88 + shortHalf, 109);
                MenuScreen.screenGraphics.drawLine(88 - longHalf, 110, 88 + longHalf, 110);
                MenuScreen.screenGraphics.drawLine(88 - shortHalf, 111, 88 + shortHalf, 111);
                GameScreen.repaintFlags = 0;
            }
            else if (GameScreen.screenState == 26) {
                // The black background and caption are repainted only on a full repaint, at frame
                // 11 (first caption) and at frame 14 (heading), not on every frame.
                if (GameScreen.repaintFlags == -1 || GameScreen.stateTicks == 11 || GameScreen.stateTicks == 14) {
                    MenuScreen.screenGraphics.fillRect(0, 0, 176, 220);
                    if (GameScreen.stateTicks > 13) {
                        GameScreen.labelSprite.palette = 3;
                        GameScreen.labelSprite.drawText(MenuScreen.screenGraphics, GameScreen.getString(2, 91), 88, 55, 166, 3);
                    }
                    else {
                        MenuScreen.messageSprite.palette = 3;
                        MenuScreen.messageSprite.drawText(MenuScreen.screenGraphics, String.valueOf(GameScreen.getString(2, 90)) + "\n\n" + GameScreen.getString(2, 85), 88, 110, 176, 3);
                    }
                }
                // progress stays 0 until frame 26, then runs from 1 to 5 on frames 27 to 31,
                // closing the bands and sliding the portrait.
                int progress = GameScreen.stateTicks - 26;
                if (progress < 0) {
                    progress = 0;
                }
                // At progress 5 all four band lines meet at y 110 (42+68, 44+66, 176-66, 178-68),
                // on the same frame 31 on which the state switches.
                final int topEdge = 42 + 68 * progress / 5;
                final int topLine = 44 + 66 * progress / 5;
                final int bottomEdge = 176 + -66 * progress / 5;
                final int bottomLine = 178 + -68 * progress / 5;
                if (progress > 0) {
                    MenuScreen.screenGraphics.fillRect(0, 0, 176, 220);
                }
                MenuScreen.screenGraphics.setColor(5428);
                MenuScreen.screenGraphics.fillRect(0, 0, 176, topEdge + 1);
                MenuScreen.screenGraphics.fillRect(0, bottomEdge - 1, 176, 220 - bottomEdge + 1);
                MenuScreen.screenGraphics.setColor(2249131);
                MenuScreen.screenGraphics.drawLine(0, topEdge, 176, topEdge);
                MenuScreen.screenGraphics.drawLine(0, topLine, 176, topLine);
                MenuScreen.screenGraphics.drawLine(0, bottomEdge, 176, bottomEdge);
                MenuScreen.screenGraphics.drawLine(0, bottomLine, 176, bottomLine);
                // The portrait window slides from (56,75) to (6,38). The image is drawn at the
                // window position minus (6,38), so the window always shows the background area
                // starting at (6,38), which lands on its own place at progress 5.
                final int portraitX = 56 + -50 * progress / 5;
                final int portraitY = 75 + -37 * progress / 5;
                // Only after frame 13, because runIntro fills the background on frame 13 after
                // this drawing block has already run.
                if (GameScreen.stateTicks > 13) {
                    MenuScreen.screenGraphics.setClip(portraitX, portraitY, 64, 80);
                    MenuScreen.screenGraphics.drawImage(MenuScreen.backgroundImage, portraitX - 8 + 2, portraitY - 40 + 2, 20);
                }
                // Keeping repaintMode at -1 makes every later frame enter this branch until the
                // state changes.
                GameScreen.repaintFlags = -1;
            }
            else {
                MenuScreen.screenGraphics.fillRect(0, 0, 176, 220);
                GameScreen.labelSprite.palette = 3;
                // Non-puzzle states show caption 85 + gameState - 26, which is 86 for the pipe
                // grid and 87 for word entry.
                GameScreen.labelSprite.drawText(MenuScreen.screenGraphics, GameScreen.getString(2, 85 + GameScreen.screenState - 26), 88, 110, 176, 3);
                GameScreen.repaintFlags = 0;
            }
        }
        // Frame 1 runs the init for the state. The inits must run before runIntro on frame 13,
        // which draws boards from the data they set up.
        if (GameScreen.stateTicks == 1) {
            if (GameScreen.screenState == 26) {
                initPuzzle();
            }
            if (GameScreen.screenState == 28) {
                initTextEntry();
            }
            if (GameScreen.screenState == 27) {
                initCodeGame();
                return;
            }
        }
        else {
            // Frames 13 to 16 run runIntro steps 0 to 3, one per frame, spreading the loading over
            // four frames.
            if (GameScreen.stateTicks >= 13 && GameScreen.stateTicks <= 16) {
                runIntro(GameScreen.stateTicks - 13);
                return;
            }
            // At frame 31 the transition ends and gameState drops by 3: 26 to 23, 27 to 24 and 28
            // to 25.
            if (GameScreen.stateTicks == 31) {
                MenuScreen.messageSprite.loopCount = 1;
                GameScreen.screenState -= 3;
                return;
            }
        }
    }
    
    /**
     * Loads the sprites for the current mini-game and paints its static board through
     * bufferGraphics. Step 0 does the loading and board drawing, step 1 prepares the timer sprite,
     * step 2 does nothing, and step 3 prepares the tile sprite.
     */
    private static void runIntro(final int step) {
        if (step == 0) {
            // Pack /m1 serves all three games. Resource 0 is a full-screen backdrop that is drawn
            // once and dropped, resource 1 holds the timer graphics used by drawTimer, and
            // resource 2 holds the letter glyphs used only by word entry.
            GameScreens.loadResources("/m1", true);
            MenuScreen.introSprite = new Sprite();
            MenuScreen.introSprite.load(GameScreens.readResource(0), 0);
            GameScreen.backBufferGraphics.setClip(0, 0, 176, 220);
            MenuScreen.bufferGraphics.setColor(0);
            MenuScreen.bufferGraphics.fillRect(0, 0, 176, 220);
            MenuScreen.introSprite.draw(MenuScreen.bufferGraphics, 0, 88, 110, 0, 0, 0);
            GameScreens.releaseResource(0);
            MenuScreen.introSprite = null;
            MenuScreen.overlaySprite = new Sprite();
            MenuScreen.overlaySprite.load(GameScreens.readResource(1), 0);
            GameScreens.releaseResource(1);
            if (GameScreen.screenState == 28) {
                MenuScreen.helperSprite = new Sprite();
                MenuScreen.helperSprite.load(GameScreens.readResource(2), 0);
            }
            GameScreens.closeResources();
            // Then the game's own pack is opened: /m2, /m3 or /m4 for states 26, 27 and 28.
            GameScreens.loadResources(new StringBuffer().append("/m").append(2 + GameScreen.screenState - 26).toString(), true);
            MenuScreen.tileSprite = new Sprite();
            if (GameScreen.screenState == 26) {
                // The portrait sprite is needed only while drawPuzzleBoard paints it into the
                // board, so it is dropped right after.
                MenuScreen.tempSprite = new Sprite();
                MenuScreen.tempSprite.load(GameScreens.readResource(1), 0);
                GameScreens.releaseResource(1);
                drawPuzzleBoard();
                MenuScreen.tempSprite = null;
                MenuScreen.tileSprite.load(GameScreens.readResource(0), 0);
            }
            if (GameScreen.screenState == 28) {
                MenuScreen.tileSprite.load(GameScreens.readResource(0), 0);
                GameScreens.releaseResource(0);
                drawLoseScreen();
            }
            if (GameScreen.screenState == 27) {
                MenuScreen.gridSprite = new Sprite();
                MenuScreen.gridSprite.load(GameScreens.readResource(1), 0);
                MenuScreen.gridSprite.setClip(0, 0, -1, -1);
                MenuScreen.gridSprite.setClip(1, 0, -1, -1);
                MenuScreen.gridSprite.setClip(2, 0, -1, -1);
                MenuScreen.gridSprite.setClip(3, 0, -1, -1);
                MenuScreen.gridSprite.setClip(4, 0, -1, -1);
                MenuScreen.gridSprite.release();
                MenuScreen.tileSprite.load(GameScreens.readResource(0), 0);
                GameScreens.releaseResource(0);
                // The board is drawn after tileSprite is loaded because it uses tile frames. It
                // reads tileKinds and tileRotations, which initCodeGame set on frame 1.
                drawCodeBoard();
            }
            GameScreens.closeResources();
        }
        if (step == 1) {
            MenuScreen.overlaySprite.setClip(0, 0, -1, -1);
            MenuScreen.overlaySprite.setClip(1, 0, -1, -1);
            MenuScreen.overlaySprite.release();
            System.gc();
        }
        if (step == 3) {
            // For the puzzle, drawPuzzlePieces runs in place of update. It also fills boundsBox,
            // which updatePuzzle reads to place the highlight and arrows.
            MenuScreen.tileSprite.setClip(0, 0, -1, -1);
            if (GameScreen.screenState == 26) {
                drawPuzzlePieces();
            }
            else {
                MenuScreen.tileSprite.release();
            }
            System.gc();
        }
    }
    
    /**
     * Leaves a mini-game; won comes from stateNext == -1.
     */
    private static void finishLevel(final boolean won) {
        releaseResources();
        // For normal levels, the level is rebuilt and the player's health and stat 23 are restored
        // from savedStats. Then the outcome is applied: a loss triggers event 241, and a win
        // triggers the pendingAction event or, if there is none, sets stat 16 and resets the
        // player mode.
        if (GameScreen.stateExtraStack[GameScreen.stackPointer] != 8) {
            GameScreen.reloadLevel();
            GameScreen.applyEventFlags(4);
            MenuScreen.player.cooldown = GameScreen.hudValues[7];
            MenuScreen.player.params[23] = GameScreen.hudValues[8];
            if (!won) {
                GameScreen.handleTrigger(241, 50);
            }
            else if (MenuScreen.pendingAction != 0) {
                GameScreen.handleTrigger(MenuScreen.pendingAction, 100);
            }
            else {
                MenuScreen.player.params[16] = 1;
                MenuScreen.player.setAnimation(0);
            }
        }
        // Clears the cached cell coordinates to -1 and flags the level as dirty, since the
        // mini-game had replaced the whole screen.
        GameScreens.lastCellX = -1;
        GameScreens.lastCellY = -1;
        GameScreen.needsClear = true;
        // Type-8 levels, which skipped saving in enterStage, go to state 6 and the menu; all
        // others go to state 16.
        if (GameScreen.stateExtraStack[GameScreen.stackPointer] == 8) {
            GameScreen.screenState = 6;
            GameScreen.popState();
        }
        else {
            GameScreen.screenState = 16;
        }
        MenuScreen.pendingAction = 0;
        MenuScreen.messageSprite.reset();
    }
    
    /**
     * Paints the header and footer bands into bufferGraphics. Both text ids index table 2, and -1
     * for either id leaves that band black.
     */
    private static void drawSlotLabels(final int topText, final int bottomText) {
        GameScreen.backBufferGraphics.setClip(0, 0, 176, 220);
        MenuScreen.bufferGraphics.setColor(0);
        // Clears both 24-pixel strips first, so old labels vanish even when a band is skipped.
        MenuScreen.bufferGraphics.fillRect(0, 0, 176, 24);
        MenuScreen.bufferGraphics.fillRect(0, 196, 176, 24);
        MenuScreen.messageSprite.palette = 3;
        if (topText != -1) {
            MenuScreen.bufferGraphics.setColor(0);
            MenuScreen.bufferGraphics.fillRect(0, 0, 176, 20);
            MenuScreen.bufferGraphics.setColor(3773646);
            MenuScreen.bufferGraphics.drawLine(0, 20, 176, 20);
            MenuScreen.bufferGraphics.drawLine(0, 22, 176, 22);
            MenuScreen.messageSprite.drawText(MenuScreen.bufferGraphics, GameScreen.getString(2, topText), 88, 10, 176, 3);
        }
        if (bottomText != -1) {
            MenuScreen.bufferGraphics.setColor(0);
            MenuScreen.bufferGraphics.fillRect(0, 199, 176, 20);
            MenuScreen.bufferGraphics.setColor(3773646);
            MenuScreen.bufferGraphics.drawLine(0, 199, 176, 199);
            MenuScreen.bufferGraphics.drawLine(0, 197, 176, 197);
            MenuScreen.messageSprite.drawText(MenuScreen.bufferGraphics, GameScreen.getString(2, bottomText), 88, 209, 176, 3);
        }
        // Soft keys are drawn last so they sit on top of the footer band.
        GameScreens.drawSoftKeys(MenuScreen.bufferGraphics, 47, 49);
    }
    
    /**
     * Draws straight to the screen after the background copy, covering the header text on frames
     * where the counter mod 8 is below 4. Starting from 24, the text is hidden on counts 19 to 16,
     * 11 to 8 and 3 to 0.
     */
    private static void blinkHeader() {
        --MenuScreen.blinkCounter;
        if (MenuScreen.blinkCounter % 8 < 4) {
            MenuScreen.screenGraphics.setColor(0);
            MenuScreen.screenGraphics.fillRect(0, 0, 176, 20);
            MenuScreen.screenGraphics.setColor(3773646);
            MenuScreen.screenGraphics.drawLine(0, 20, 176, 20);
            MenuScreen.screenGraphics.drawLine(0, 22, 176, 22);
        }
    }
    
    /**
     * Sets up the puzzle state on transition frame 1.
     */
    private static void initPuzzle() {
        MenuScreen.needsRedraw = true;
        MenuScreen.showPercent = false;
        MenuScreen.redrawHeader = true;
        MenuScreen.percentScore = 0;
        MenuScreen.stateTimer = -1;
        MenuScreen.shakeTimer = -1;
        MenuScreen.cursorIndex = 0;
        MenuScreen.minIndex = 0;
        MenuScreen.maxIndex = 3;
        MenuScreen.pieceRotations = new int[4];
        MenuScreen.pieceOffsets = new int[4];
        MenuScreen.targetDigits = new int[4];
        MenuScreen.pieceSolved = new boolean[4];
        for (int i = 0; i < 4; ++i) {
            MenuScreen.pieceSolved[i] = false;
            // The target is shifted by the same random offset that is added to the rotation, so
            // (rotation + offset) % 3 == target holds exactly when the rotation equals
            // targetRow[levelNumber][i].
            MenuScreen.pieceOffsets[i] = GameScreen.nextRandom() % 3;
            MenuScreen.targetDigits[i] = (MenuScreen.targetRow[MenuScreen.levelNumber][i] + MenuScreen.pieceOffsets[i]) % 3;
            MenuScreen.pieceRotations[i] = GameScreen.nextRandom() % 3;
            // never start a piece already in its solved position
            if ((MenuScreen.pieceRotations[i] + MenuScreen.pieceOffsets[i]) % 3 == MenuScreen.targetDigits[i]) {
                // Example: a target row value of 2 with offset 1 gives target 0. A drawn rotation
                // of 2 would already be solved, so it becomes 3, and then 0 after the modulo
                // below.
                ++MenuScreen.pieceRotations[i];
            }
            MenuScreen.pieceRotations[i] %= 3;
        }
        MenuScreen.lastIndex = -1;
        MenuScreen.blinkCounter = 24;
        // Puzzle time is 3600 / (5 + difficulty): 720 ticks at difficulty 0 and 600 at difficulty
        // 1. drawTimer shows these at 8 ticks a second as 1:30 and 1:15.
        MenuScreen.remainingTime = 3600 / (5 + GameScreen.difficulty);
    }
    
    /**
     * Draws three concentric rounded rectangles 0, 1 and 2 pixels outside the given area, with the
     * middle one in a second colour.
     */
    private static void drawRoundFrame(final Graphics graphics, final int x, final int y, final int width, final int height) {
        graphics.setColor(3773646);
        graphics.drawRoundRect(x - 0, y - 0, width + 0, height + 0, 4, 4);
        graphics.setColor(4894183);
        graphics.drawRoundRect(x - 1, y - 1, width + 2, height + 2, 4, 4);
        graphics.setColor(3773646);
        graphics.drawRoundRect(x - 2, y - 2, width + 4, height + 4, 4, 4);
    }
    
    /**
     * Paints the static puzzle board: header 95, footer 92, frames around the piece area (80,40,
     * 86x110), the percentage box and the portrait area. It then draws the level's portrait frame
     * from tempSprite, which must be loaded first.
     */
    private static void drawPuzzleBoard() {
        drawSlotLabels(95, 92);
        drawRoundFrame(MenuScreen.bufferGraphics, 80, 40, 86, 110);
        drawRoundFrame(MenuScreen.bufferGraphics, 22, 118, 33, 28);
        drawRoundFrame(MenuScreen.bufferGraphics, 8, 40, 60, 76);
        MenuScreen.tempSprite.draw(MenuScreen.bufferGraphics, MenuScreen.levelNumber, 8, 40, 0, 0, 0);
    }
    
    /**
     * Repaints the piece area into bufferGraphics after any change. It draws a dark fill, a band
     * behind the selected piece, backdrop frame 12 and then the four pieces, all anchored at
     * (123,145).
     */
    private static void drawPuzzlePieces() {
        GameScreen.backBufferGraphics.setClip(0, 0, 176, 220);
        MenuScreen.bufferGraphics.setColor(789516);
        MenuScreen.bufferGraphics.setClip(80, 40, 86, 110);
        MenuScreen.bufferGraphics.fillRect(80, 40, 86, 110);
        int frame = MenuScreen.cursorIndex * 3 + MenuScreen.pieceRotations[MenuScreen.cursorIndex];
        // The anchor is passed with 8 fractional bits (123 << 8 and 145 << 8), so the returned
        // values are shifted down by 8 to get pixels.
        MenuScreen.tileSprite.getSpriteBounds(MenuScreen.boundsBox, frame, 31488, 37120, 0, 0, 0);
        MenuScreen.boundsBox[1] >>= 8;
        MenuScreen.boundsBox[3] >>= 8;
        // Pads the band by 2 pixels above. [3] ends as its old value minus the old top plus 4, so
        // a top of 60 and a lower value of 80 give y 58 and height 24.
        MenuScreen.boundsBox[1] -= 2;
        MenuScreen.boundsBox[3] -= MenuScreen.boundsBox[1] - 2;
        MenuScreen.bufferGraphics.setColor(10024);
        MenuScreen.bufferGraphics.fillRect(80, MenuScreen.boundsBox[1], 86, MenuScreen.boundsBox[3]);
        MenuScreen.tileSprite.palette = 0;
        MenuScreen.tileSprite.draw(MenuScreen.bufferGraphics, 12, 123, 145, 0, 0, 0);
        for (int i = 0; i < 4; ++i) {
            final int piece;
            // The frame is piece * 3 + rotation, so the pieces use frames 0 to 11.
            frame = (piece = MenuScreen.selectionOrder[i]) * 3 + MenuScreen.pieceRotations[piece];
            // The selected piece is drawn in colour mode 1, except while a scan runs, when all
            // pieces look alike.
            if (piece == MenuScreen.cursorIndex && MenuScreen.shakeTimer <= 0) {
                MenuScreen.tileSprite.palette = 1;
                MenuScreen.tileSprite.draw(MenuScreen.bufferGraphics, frame, 123, 145, 0, 0, 0);
                MenuScreen.tileSprite.palette = 0;
            }
            else {
                MenuScreen.tileSprite.palette = 0;
                MenuScreen.tileSprite.draw(MenuScreen.bufferGraphics, frame, 123, 145, 0, 0, 0);
            }
        }
    }
    
    /**
     * Runs one puzzle frame: timers, the scan result, drawing, input and the result banner. The
     * order matters, because the scan check updates cursorIndex and boundsBox before the arrows
     * are drawn from them.
     */
    public static void updatePuzzle() {
        int i = 0;
        // Time runs only while stateTimer is negative, so it freezes once a win or loss is armed.
        if (MenuScreen.stateTimer < 0) {
            --MenuScreen.remainingTime;
        }
        if (MenuScreen.stateTimer > 0) {
            --MenuScreen.stateTimer;
        }
        // Running out clamps the clock at 0 and arms a loss: 12 frames of banner, then
        // finishLevel(false).
        if (MenuScreen.remainingTime < 0) {
            MenuScreen.remainingTime = 0;
            if (MenuScreen.stateTimer == -1) {
                MenuScreen.stateTimer = 12;
                MenuScreen.stateNext = 1;
                GameScreen.stopSound();
                GameScreen.playSound(4);
            }
        }
        if (MenuScreen.shakeTimer >= 0) {
            --MenuScreen.shakeTimer;
        }
        // A scan has just ended. Every piece now at its target is marked, the min/max range
        // shrinks past solved end pieces, and the cursor moves to an unsolved piece.
        if (MenuScreen.shakeTimer == 0) {
            MenuScreen.showPercent = true;
            for (int j = 0; j < 4; ++j) {
                if ((MenuScreen.pieceRotations[j] + MenuScreen.pieceOffsets[j]) % 3 == MenuScreen.targetDigits[j]) {
                    MenuScreen.pieceSolved[j] = true;
                    i += 3;
                }
            }
            while (MenuScreen.minIndex <= 3 && MenuScreen.pieceSolved[MenuScreen.minIndex]) {
                ++MenuScreen.minIndex;
            }
            while (MenuScreen.maxIndex >= 0 && MenuScreen.pieceSolved[MenuScreen.maxIndex]) {
                --MenuScreen.maxIndex;
            }
            // i gained 3 per solved piece, so the score is 0, 25, 50, 75 or 100.
            MenuScreen.percentScore = i * 100 / 12;
            final int startCursor = MenuScreen.cursorIndex;
            // Steps forward cyclically until an unsolved piece is found, stopping after a full lap
            // when all are solved.
            while (MenuScreen.pieceSolved[MenuScreen.cursorIndex]) {
                ++MenuScreen.cursorIndex;
                MenuScreen.cursorIndex %= 4;
                if (MenuScreen.cursorIndex != startCursor) {
                    continue;
                }
                break;
            }
            // The band behind the pieces follows the cursor, so the board is repainted.
            if (MenuScreen.cursorIndex != startCursor) {
                drawPuzzlePieces();
            }
        }
        // shakeTimer is 11 on the first frame after a scan starts (set to 12, then decremented
        // once). So the footer switches to text 93 then, changes again at 0, and stays on 94 once
        // all pieces are solved.
        if (MenuScreen.shakeTimer == 11 || MenuScreen.shakeTimer == 0 || MenuScreen.percentScore > 80) {
            MenuScreen.redrawHeader = true;
        }
        if (MenuScreen.redrawHeader) {
            MenuScreen.redrawHeader = false;
            if (MenuScreen.shakeTimer > 0) {
                drawSlotLabels(95, 93);
            }
            else {
                if (MenuScreen.percentScore > 80) {
                    drawSlotLabels(95, 94);
                }
                else {
                    drawSlotLabels(95, 92);
                }
            }
        }
        GameScreen.screenGraphics.setClip(0, 0, 176, 220);
        // Copying the static board to the screen each frame erases the previous frame's overlays
        // before they are drawn again.
        MenuScreen.screenGraphics.drawImage(MenuScreen.backgroundImage, 0, 0, 20);
        if (MenuScreen.blinkCounter > 0) {
            blinkHeader();
        }
        if (MenuScreen.showPercent) {
            if (MenuScreen.percentScore > 80) {
                // A full score is shown as 99%.
                if (MenuScreen.percentScore >= 100) {
                    MenuScreen.percentScore = 99;
                }
                MenuScreen.screenGraphics.setColor(65280);
            }
            else {
                MenuScreen.screenGraphics.setColor(16711680);
            }
            MenuScreen.screenGraphics.drawString(new StringBuffer().append("").append(MenuScreen.percentScore).append("%").toString(), 53, 141, 40);
        }
        if (MenuScreen.shakeTimer <= 0) {
            // The band outline pulses: the blend weight abs(4 - remainingTime % 8) runs through 4,
            // 3, 2, 1, 0, 1, 2, 3.
            MenuScreen.screenGraphics.setColor(Sprite.blendColor(9814751, 1666982, GameScreen.abs(4 - MenuScreen.remainingTime % 8), 4));
            MenuScreen.screenGraphics.drawRoundRect(79, MenuScreen.boundsBox[1] - 0, 87, MenuScreen.boundsBox[3] + 0, 10, 10);
            MenuScreen.screenGraphics.drawRoundRect(78, MenuScreen.boundsBox[1] - 1, 89, MenuScreen.boundsBox[3] + 2, 10, 10);
        }
        if (MenuScreen.shakeTimer > 0) {
            MenuScreen.screenGraphics.setClip(80, 40, 86, 110);
            // The sweep bar first rises: for shakeTimer 12 to 7 its top is at 40 + (t-6)*110/6,
            // which goes from 150 to 58. Then for 6 to 1 it falls from 145 - 110 = 35 to 145 - 18
            // = 127.
            if (MenuScreen.shakeTimer > 6) {
                i = (MenuScreen.shakeTimer - 6) * 110 / 6;
                MenuScreen.screenGraphics.setColor(9814751);
                MenuScreen.screenGraphics.fillRect(80, 40 + i, 86, 2);
                MenuScreen.screenGraphics.setColor(5086930);
                MenuScreen.screenGraphics.fillRect(80, 42 + i, 86, 2);
                MenuScreen.screenGraphics.setColor(1666982);
                MenuScreen.screenGraphics.fillRect(80, 44 + i, 86, 3);
            }
            else {
                i = MenuScreen.shakeTimer * 110 / 6;
                MenuScreen.screenGraphics.setColor(1666982);
                MenuScreen.screenGraphics.fillRect(80, 145 - i, 86, 3);
                MenuScreen.screenGraphics.setColor(5086930);
                MenuScreen.screenGraphics.fillRect(80, 147 - i, 86, 2);
                MenuScreen.screenGraphics.setColor(9814751);
                MenuScreen.screenGraphics.fillRect(80, 149 - i, 86, 2);
            }
        }
        else {
            GameScreen.screenGraphics.setClip(0, 0, 176, 220);
            // If the cursor rests on a solved piece, it jumps to the next unsolved one, if there
            // is any.
            if (MenuScreen.pieceSolved[MenuScreen.cursorIndex]) {
                for (int k = 0; k < 4; ++k) {
                    if (!MenuScreen.pieceSolved[(MenuScreen.cursorIndex + k) % 4]) {
                        MenuScreen.cursorIndex = (MenuScreen.cursorIndex + k) % 4;
                        break;
                    }
                }
            }
            if (!MenuScreen.pieceSolved[MenuScreen.cursorIndex]) {
                // Side arrows sit at the band's vertical centre. The left arrow shows only while
                // the position is above 0 and the right arrow only while it is below 2, matching
                // the limits on rotation input; both bob with remainingTime.
                final int arrowY = MenuScreen.boundsBox[1] + (MenuScreen.boundsBox[3] >> 1);
                if ((MenuScreen.pieceRotations[MenuScreen.cursorIndex] + MenuScreen.pieceOffsets[MenuScreen.cursorIndex]) % 3 > 0) {
                    MenuScreen.tileSprite.draw(MenuScreen.screenGraphics, 13, 82 - (1 - (MenuScreen.remainingTime >> 1 & 0x3)), arrowY, 0, 0, 0);
                }
                if ((MenuScreen.pieceRotations[MenuScreen.cursorIndex] + MenuScreen.pieceOffsets[MenuScreen.cursorIndex]) % 3 < 2) {
                    MenuScreen.tileSprite.draw(MenuScreen.screenGraphics, 13, 164 + (2 - (MenuScreen.remainingTime >> 1 & 0x3)), arrowY, 1, 0, 0);
                }
            }
            // Up and down arrows appear only when the cursor can still move that way within
            // minIndex..maxIndex.
            if (MenuScreen.cursorIndex > MenuScreen.minIndex) {
                MenuScreen.tileSprite.draw(MenuScreen.screenGraphics, 14, 123, 40 - GameScreen.abs(1 - (MenuScreen.remainingTime >> 2 & 0x3)), 0, 0, 0);
            }
            if (MenuScreen.cursorIndex < MenuScreen.maxIndex) {
                MenuScreen.tileSprite.draw(MenuScreen.screenGraphics, 14, 123, 150 + GameScreen.abs(1 - (MenuScreen.remainingTime >> 2 & 0x3)), 2, 0, 0);
            }
        }
        // The full bar is 720 ticks, split into 12 segments of 60 ticks each. At difficulty 1 the
        // starting 600 ticks light 10 segments.
        drawTimer(720, 8, true);
        MenuScreen.screenGraphics.setColor(16711680);
        // Solving all pieces arms a win with 32 frames before finishLevel, the last 12 of which
        // show the banner.
        if (MenuScreen.percentScore > 80) {
            if (MenuScreen.stateTimer == -1) {
                MenuScreen.stateTimer = 32;
                MenuScreen.stateNext = -1;
                GameScreen.stopSound();
                GameScreen.playSound(5);
            }
        }
        else if (MenuScreen.remainingTime == 0 && MenuScreen.stateTimer == -1) {
            MenuScreen.stateTimer = 12;
            MenuScreen.stateNext = 1;
            GameScreen.stopSound();
            GameScreen.playSound(4);
        }
        // A confirm key starts a 12-frame scan, or restarts one that is already running, as long
        // as no result is armed.
        if ((GameScreen.keysPressed & 0x4020) != 0x0 && MenuScreen.stateTimer < 0) {
            GameScreen.playSound(21);
            MenuScreen.shakeTimer = 12;
        }
        else if ((GameScreen.keysPressed & 0x8000) != 0x0) {
            showGameOver();
            return;
        }
        else if (MenuScreen.shakeTimer < 0 && MenuScreen.stateTimer < 0) {
            int previousCursor = MenuScreen.cursorIndex;
            i = MenuScreen.pieceRotations[MenuScreen.cursorIndex];
            // Moving back adds 3 mod 4 (one step back with wrap) while the piece is solved.
            // minIndex is the first unsolved piece and lies below the cursor, so the loop stops
            // there at the latest.
            if ((GameScreen.keysPressed & 0x404) != 0x0 && MenuScreen.cursorIndex > MenuScreen.minIndex) {
                --MenuScreen.cursorIndex;
                while (MenuScreen.pieceSolved[MenuScreen.cursorIndex]) {
                    MenuScreen.cursorIndex += 3;
                    MenuScreen.cursorIndex %= 4;
                    if (MenuScreen.cursorIndex != previousCursor) {
                        continue;
                    }
                    break;
                }
            }
            else if ((GameScreen.keysPressed & 0x900) != 0x0 && MenuScreen.cursorIndex < MenuScreen.maxIndex) {
                ++MenuScreen.cursorIndex;
                while (MenuScreen.pieceSolved[MenuScreen.cursorIndex]) {
                    ++MenuScreen.cursorIndex;
                    MenuScreen.cursorIndex %= 4;
                    if (MenuScreen.cursorIndex != previousCursor) {
                        continue;
                    }
                    break;
                }
            }
            else if (!MenuScreen.pieceSolved[MenuScreen.cursorIndex]) {
                // Rotation moves the position (rotation + offset) % 3 by one step without
                // wrapping. Left subtracts 1 (adds 2 mod 3) only from positions 1 and 2, and right
                // adds 1 only from positions 0 and 1.
                if ((GameScreen.keysPressed & 0x1010) != 0x0 && (MenuScreen.pieceRotations[MenuScreen.cursorIndex] + MenuScreen.pieceOffsets[MenuScreen.cursorIndex]) % 3 > 0) {
                    MenuScreen.pieceRotations[MenuScreen.cursorIndex] += 2;
                    MenuScreen.pieceRotations[MenuScreen.cursorIndex] %= 3;
                }
                else if ((GameScreen.keysPressed & 0x2040) != 0x0 && (MenuScreen.pieceRotations[MenuScreen.cursorIndex] + MenuScreen.pieceOffsets[MenuScreen.cursorIndex]) % 3 < 2) {
                    ++MenuScreen.pieceRotations[MenuScreen.cursorIndex];
                    MenuScreen.pieceRotations[MenuScreen.cursorIndex] %= 3;
                }
            }
            // The board is repainted only when the cursor or the selected piece's rotation
            // changed.
            if (MenuScreen.cursorIndex != previousCursor || MenuScreen.pieceRotations[MenuScreen.cursorIndex] != i) {
                drawPuzzlePieces();
            }
        }
        if (updateStatusBar()) {
            return;
        }
    }
    
    /**
     * Paints the static pipe board into bufferGraphics: header 96, board frame 40 and every cell.
     * Cell i is centred at (55 + (i%4)*22, 72 + (i/4)*22), so cell 5 sits at (77,94). Its frame is
     * kind*8 + rotation*2, and the next, odd frame is the highlighted version.
     */
    private static void drawCodeBoard() {
        drawSlotLabels(96, -1);
        MenuScreen.tileSprite.draw(MenuScreen.bufferGraphics, 40, 88, 110, 0, 0, 0);
        GameScreen.backBufferGraphics.setClip(0, 0, 176, 220);
        for (int i = 0; i < 16; ++i) {
            final int tileX = 55 + i % 4 * 22;
            final int tileY = 72 + i / 4 * 22;
            MenuScreen.tileSprite.draw(MenuScreen.bufferGraphics, 0 + MenuScreen.tileKinds[i] * 4 * 2 + MenuScreen.tileRotations[i] * 2, tileX, tileY, 0, 0, 0);
        }
        GameScreens.drawSoftKeys(MenuScreen.bufferGraphics, 47, 49);
    }
    
    /**
     * Runs one pipe-grid frame: timers, input, the path trace, the cursor, the penalty countdown
     * and the timer display.
     */
    public static void updateCodeGame() {
        // The clock runs only while playing with no penalty countdown active.
        if (MenuScreen.stateTimer == -1 && MenuScreen.countdown < 0) {
            --MenuScreen.remainingTime;
        }
        else if (MenuScreen.stateTimer > 0) {
            --MenuScreen.stateTimer;
        }
        --MenuScreen.waitTimer;
        if (MenuScreen.remainingTime < 0) {
            MenuScreen.remainingTime = 0;
            if (MenuScreen.stateTimer == -1) {
                MenuScreen.stateTimer = 12;
                MenuScreen.stateNext = 1;
                GameScreen.stopSound();
                GameScreen.playSound(4);
            }
        }
        GameScreen.screenGraphics.setClip(0, 0, 176, 220);
        MenuScreen.screenGraphics.drawImage(MenuScreen.backgroundImage, 0, 0, 20);
        if (MenuScreen.blinkCounter > 0) {
            blinkHeader();
        }
        // stateTimer is -1 while playing, so its low bit is set then. Win overlay frame 41
        // therefore flashes only on even values of a win countdown.
        if ((MenuScreen.stateTimer & 0x1) == 0x0 && MenuScreen.stateNext == -1) {
            MenuScreen.tileSprite.draw(MenuScreen.screenGraphics, 41, 88, 110, 0, 0, 0);
        }
        if (MenuScreen.stateTimer == -1 && MenuScreen.countdown < 0) {
            // Cursor moves wrap around the 4x4 grid. Adding 12 mod 16 is one row up and adding 4
            // is one row down, while left and right wrap within the row, so left from cell 4 goes
            // to cell 7.
            if ((GameScreen.keysPressed & 0x404) != 0x0) {
                MenuScreen.cursorIndex += 12;
                MenuScreen.cursorIndex %= 16;
                MenuScreen.waitTimer = 0;
            }
            else if ((GameScreen.keysPressed & 0x900) != 0x0) {
                MenuScreen.cursorIndex += 4;
                MenuScreen.cursorIndex %= 16;
                MenuScreen.waitTimer = 0;
            }
            else if ((GameScreen.keysPressed & 0x1010) != 0x0) {
                if (MenuScreen.cursorIndex % 4 == 0) {
                    MenuScreen.cursorIndex += 3;
                }
                else {
                    --MenuScreen.cursorIndex;
                }
                MenuScreen.waitTimer = 0;
            }
            else if ((GameScreen.keysPressed & 0x2040) != 0x0) {
                if (MenuScreen.cursorIndex % 4 == 3) {
                    MenuScreen.cursorIndex -= 3;
                }
                else {
                    ++MenuScreen.cursorIndex;
                }
                MenuScreen.waitTimer = 0;
            }
            else if ((GameScreen.keysPressed & 0x4020) != 0x0) {
                GameScreen.playSound(27);
                // rotate the pipe bits (0x2) by one side, keeping the border bits (0x1)
                final int lastEdge = MenuScreen.edgeFlags[MenuScreen.cursorIndex][3];
                MenuScreen.edgeFlags[MenuScreen.cursorIndex][3] = MenuScreen.edgeFlags[MenuScreen.cursorIndex][2] & 0x2 | MenuScreen.edgeFlags[MenuScreen.cursorIndex][3] & 0x1;
                MenuScreen.edgeFlags[MenuScreen.cursorIndex][2] = MenuScreen.edgeFlags[MenuScreen.cursorIndex][1] & 0x2 | MenuScreen.edgeFlags[MenuScreen.cursorIndex][2] & 0x1;
                MenuScreen.edgeFlags[MenuScreen.cursorIndex][1] = MenuScreen.edgeFlags[MenuScreen.cursorIndex][0] & 0x2 | MenuScreen.edgeFlags[MenuScreen.cursorIndex][1] & 0x1;
                MenuScreen.edgeFlags[MenuScreen.cursorIndex][0] = lastEdge & 0x2 | MenuScreen.edgeFlags[MenuScreen.cursorIndex][0] & 0x1;
                // Each side's pipe bit has moved to the next index (top to right, right to bottom,
                // bottom to left, left to top), which matches adding 1 to the rotation in
                // setupTile.
                ++MenuScreen.tileRotations[MenuScreen.cursorIndex];
                MenuScreen.tileRotations[MenuScreen.cursorIndex] %= 4;
                // A rotation shows the cursor highlight for about ten frames and restarts the path
                // pulse.
                MenuScreen.waitTimer = 10;
                MenuScreen.frameCounter = 0;
                final int tileX = 55 + MenuScreen.cursorIndex % 4 * 22;
                final int tileY = 72 + MenuScreen.cursorIndex / 4 * 22;
                // Only the rotated cell is repainted in the buffer: blank frame 43 first, then the
                // tile.
                GameScreen.backBufferGraphics.setClip(0, 0, 176, 220);
                MenuScreen.tileSprite.draw(MenuScreen.bufferGraphics, 43, tileX, tileY, 0, 0, 0);
                MenuScreen.tileSprite.draw(MenuScreen.bufferGraphics, 0 + MenuScreen.tileKinds[MenuScreen.cursorIndex] * 4 * 2 + MenuScreen.tileRotations[MenuScreen.cursorIndex] * 2, tileX, tileY, 0, 0, 0);
            }
        }
        MenuScreen.screenGraphics.setColor(16711680);
        MenuScreen.touchedTiles = null;
        // A fresh visited array is made every frame, since each trace starts from nothing.
        MenuScreen.touchedTiles = new int[16];
        // Traces run during play, on even frames of the win countdown above 12, and on the first
        // two of every four penalty frames, so the path flashes in those phases.
        if ((MenuScreen.countdown < 0 && (MenuScreen.stateTimer < 0 || (MenuScreen.stateTimer > 12 && (MenuScreen.stateTimer & 0x1) == 0x0))) || (MenuScreen.countdown >= 0 && MenuScreen.countdown % 4 < 2)) {
            ++MenuScreen.frameCounter;
            MenuScreen.maxFrame = 0;
            // The trace always enters cell 4 from the left edge. The entry counts as connected
            // only if cell 4's left side carries a pipe.
            traceConnection(-1, 4, (MenuScreen.edgeFlags[4][3] & 0x2) == 0x2, 0);
            // A trace that reached the exit this frame sets stateTimer to 32, so the win sound
            // plays right after the trace that found it, and only once.
            if (MenuScreen.stateTimer == 32) {
                GameScreen.stopSound();
                GameScreen.playSound(5);
            }
        }
        // With a deepest depth of 3 the counter wraps every 8 frames, so the pulse lights depths 0
        // to 3, each in two half-segments.
        MenuScreen.frameCounter %= 2 * (MenuScreen.maxFrame + 1);
        GameScreen.screenGraphics.setClip(0, 0, 176, 220);
        final int cursorX = 55 + MenuScreen.cursorIndex % 4 * 22;
        final int cursorY = 72 + MenuScreen.cursorIndex / 4 * 22;
        // The cursor cell's highlight frame is drawn only while waitTimer allows, and then only on
        // two of every four ticks.
        if (MenuScreen.waitTimer >= 0 && MenuScreen.remainingTime % 4 < 2) {
            MenuScreen.tileSprite.draw(MenuScreen.screenGraphics, 1 + MenuScreen.tileKinds[MenuScreen.cursorIndex] * 4 * 2 + MenuScreen.tileRotations[MenuScreen.cursorIndex] * 2, cursorX, cursorY, 0, 0, 0);
        }
        // This test holds exactly when remainingTime is below 100, the last 10 seconds at 10 ticks
        // a second. The cursor colour mode then cycles 0, 3, 4 every tick; otherwise it cycles 0,
        // 1, 2, each held for two ticks.
        if (MenuScreen.remainingTime / 6000 == 0 && MenuScreen.remainingTime / 600 % 10 == 0 && MenuScreen.remainingTime % 600 / 100 == 0) {
            int colorMode;
            if ((colorMode = MenuScreen.remainingTime % 3) > 0) {
                colorMode += 2;
            }
            MenuScreen.gridSprite.palette = colorMode;
        }
        else {
            MenuScreen.gridSprite.palette = MenuScreen.remainingTime % 6 / 2;
        }
        MenuScreen.gridSprite.draw(MenuScreen.screenGraphics, 0, cursorX, cursorY, 0, 0, 0);
        // During a penalty, top text 97 and the cell that caused the penalty alternate every two
        // frames. The font is the system face, bold and small, drawn top-centred.
        if (MenuScreen.countdown >= 0) {
            final int lastX = 55 + MenuScreen.lastIndex % 4 * 22;
            final int lastY = 72 + MenuScreen.lastIndex / 4 * 22;
            if (MenuScreen.countdown % 4 < 2) {
                MenuScreen.screenGraphics.setColor(16711680);
                MenuScreen.screenGraphics.setFont(Font.getFont(0, 1, 8));
                MenuScreen.screenGraphics.drawString(GameScreen.getString(2, 97), 88, 33, 17);
            }
            else {
                MenuScreen.tileSprite.draw(MenuScreen.screenGraphics, 0 + MenuScreen.tileKinds[MenuScreen.lastIndex] * 4 * 2 + MenuScreen.tileRotations[MenuScreen.lastIndex] * 2, lastX, lastY, 0, 0, 0);
            }
        }
        // At the end of the penalty all rotations return to the level's start, the side flags are
        // cleared and rebuilt, and every cell is repainted in the buffer.
        if (MenuScreen.countdown == 0) {
            GameScreen.backBufferGraphics.setClip(0, 0, 176, 220);
            for (int i = 0; i < 16; ++i) {
                MenuScreen.tileRotations[i] = MenuScreen.levelData[MenuScreen.levelNumber * 2 + 1][i];
                MenuScreen.edgeFlags[i][0] = 0;
                MenuScreen.edgeFlags[i][1] = 0;
                MenuScreen.edgeFlags[i][2] = 0;
                MenuScreen.edgeFlags[i][3] = 0;
                setupTile(i);
                final int tileX = 55 + i % 4 * 22;
                final int tileY = 72 + i / 4 * 22;
                MenuScreen.tileSprite.draw(MenuScreen.bufferGraphics, 43, tileX, tileY, 0, 0, 0);
                MenuScreen.tileSprite.draw(MenuScreen.bufferGraphics, 0 + MenuScreen.tileKinds[i] * 4 * 2 + MenuScreen.tileRotations[i] * 2, tileX, tileY, 0, 0, 0);
            }
        }
        // Decremented every frame, so after the reset it becomes -1 and play resumes. While
        // playing it keeps falling below -1, which every check treats the same as -1.
        --MenuScreen.countdown;
        // The full bar is 600 ticks, split into 20 segments of 30; at 10 ticks a second, 600 ticks
        // is one minute.
        drawTimer(600, 10, false);
        if ((GameScreen.keysPressed & 0x8000) != 0x0) {
            showGameOver();
            return;
        }
        if (updateStatusBar()) {
            return;
        }
    }
    
    /**
     * Recursively follows the pipes from a cell. It draws a segment from the previous cell's
     * centre to this one, then visits each neighbour this cell opens toward. fromTile -1 is the
     * left entry and tile -2 is the exit to the right of cell 11. connected says whether this
     * cell's side facing fromTile also carries a pipe, and depth counts segments from the entry
     * for the pulse.
     */
    private static void traceConnection(final int fromTile, final int tile, final boolean connected, final int depth) {
        boolean active = connected;
        if (tile != -2) {
            if (MenuScreen.touchedTiles[tile] == 1) {
                active = false;
            }
            else {
                MenuScreen.touchedTiles[tile] = 1;
            }
        }
        else if (MenuScreen.stateTimer == -1 && MenuScreen.countdown < 0) {
            MenuScreen.stateTimer = 32;
            MenuScreen.stateNext = -1;
        }
        if (depth > MenuScreen.maxFrame) {
            MenuScreen.maxFrame = depth;
        }
        boolean clipToSource = true;
        // clipToSource stays true unless the link from fromTile has pipe and in-grid bits on both
        // facing sides, or this is the open exit side of cell 11; an inactive cell always keeps it
        // true. When true, the display clip is set to start at the source cell's corner instead of
        // covering the whole screen.
        if (tile != -2) {
            if (fromTile == tile - 4 && (MenuScreen.edgeFlags[tile][0] & 0x3) == 0x3 && (MenuScreen.edgeFlags[tile - 4][2] & 0x3) == 0x3) {
                clipToSource = false;
            }
            if (fromTile == tile + 1 && (MenuScreen.edgeFlags[tile][1] & 0x3) == 0x3 && (MenuScreen.edgeFlags[tile + 1][3] & 0x3) == 0x3) {
                clipToSource = false;
            }
            if (fromTile == tile + 4 && (MenuScreen.edgeFlags[tile][2] & 0x3) == 0x3 && (MenuScreen.edgeFlags[tile + 4][0] & 0x3) == 0x3) {
                clipToSource = false;
            }
            if (fromTile == tile - 1 && (MenuScreen.edgeFlags[tile][3] & 0x3) == 0x3 && (MenuScreen.edgeFlags[tile - 1][1] & 0x3) == 0x3) {
                clipToSource = false;
            }
            if (tile == 11 && MenuScreen.edgeFlags[tile][1] == 2) {
                clipToSource = false;
            }
            if (!active) {
                clipToSource = true;
            }
            if (tile == -2) {
                clipToSource = false;
            }
        }
        if (clipToSource) {
            int clipX;
            int clipY;
            if (fromTile == -1) {
                clipX = 33;
                clipY = 94;
            }
            else {
                clipX = 55 + fromTile % 4 * 22;
                clipY = 72 + fromTile / 4 * 22;
            }
            GameScreen.screenGraphics.setClip(clipX - 11, clipY - 11, 22, 22);
        }
        else {
            GameScreen.screenGraphics.setClip(0, 0, 176, 220);
        }
        // Entering a kind-4 cell outside a penalty starts the 32-frame penalty and remembers the
        // cell. Because stateTimer returns to -1, it also cancels a win armed earlier in the same
        // trace.
        if (tile != -2 && MenuScreen.tileKinds[tile] == 4 && MenuScreen.countdown < 0) {
            GameScreen.stopSound();
            GameScreen.playSound(28);
            MenuScreen.countdown = 32;
            MenuScreen.lastIndex = tile;
            MenuScreen.stateTimer = -1;
        }
        int endX;
        int endY;
        int startX;
        int startY;
        // Segment ends are the two cell centres; or a fixed exit stub running 22 pixels right from
        // cell 11's centre (121,116); or the entry stub from (33,94) to cell 4's centre.
        if (tile != -2 && fromTile != -1) {
            endX = 55 + tile % 4 * 22;
            endY = 72 + tile / 4 * 22;
            startX = 55 + fromTile % 4 * 22;
            startY = 72 + fromTile / 4 * 22;
        }
        else if (tile == -2) {
            startX = 121;
            startY = 116;
            endX = 143;
            endY = 116;
        }
        else {
            startX = 33;
            startY = 94;
            endX = 55;
            endY = 94;
        }
        if (MenuScreen.countdown < 0) {
            MenuScreen.screenGraphics.setColor(65280);
        }
        else {
            MenuScreen.screenGraphics.setColor(16711680);
        }
        // Each line is drawn twice, shifted by -1 and 0 on both axes, which makes it two pixels
        // thick.
        for (int i = -1; i < 1; ++i) {
            MenuScreen.screenGraphics.drawLine(startX + i, startY + i, endX + i, endY + i);
        }
        // The pulse is on this segment when depth equals frameCounter / 2. Even counts light the
        // first half, from the start to the midpoint, and odd counts light the second half.
        if (depth == MenuScreen.frameCounter / 2) {
            MenuScreen.screenGraphics.setColor(16777215);
            if ((MenuScreen.frameCounter & 0x1) == 0x0) {
                for (int j = -1; j < 1; ++j) {
                    MenuScreen.screenGraphics.drawLine(startX + j, startY + j, (endX + startX >> 1) + j, (endY + startY >> 1) + j);
                }
            }
            else {
                for (int k = -1; k < 1; ++k) {
                    MenuScreen.screenGraphics.drawLine((endX + startX >> 1) + k, (endY + startY >> 1) + k, endX + k, endY + k);
                }
            }
        }
        if (tile != -2) {
            final int tileX = 55 + tile % 4 * 22;
            final int tileY = 72 + tile / 4 * 22;
            GameScreen.screenGraphics.setClip(0, 0, 176, 220);
            // Only active cells spread further. A side with both bits of 0x3 set lies inside the
            // grid, so the neighbour index stays within 0..15. The exit is taken only when cell
            // 11's right side is exactly 2, meaning a pipe without the in-grid bit.
            if (active) {
                if (fromTile != tile - 4 && (MenuScreen.edgeFlags[tile][0] & 0x3) == 0x3) {
                    traceConnection(tile, tile - 4, (MenuScreen.edgeFlags[tile - 4][2] & 0x3) == 0x3, depth + 1);
                }
                if (fromTile != tile + 1 && (MenuScreen.edgeFlags[tile][1] & 0x3) == 0x3) {
                    traceConnection(tile, tile + 1, (MenuScreen.edgeFlags[tile + 1][3] & 0x3) == 0x3, depth + 1);
                }
                if (fromTile != tile + 4 && (MenuScreen.edgeFlags[tile][2] & 0x3) == 0x3) {
                    traceConnection(tile, tile + 4, (MenuScreen.edgeFlags[tile + 4][0] & 0x3) == 0x3, depth + 1);
                }
                if (fromTile != tile - 1 && (MenuScreen.edgeFlags[tile][3] & 0x3) == 0x3) {
                    traceConnection(tile, tile - 1, (MenuScreen.edgeFlags[tile - 1][1] & 0x3) == 0x3, depth + 1);
                }
                if (tile == 11 && MenuScreen.edgeFlags[tile][1] == 2) {
                    traceConnection(tile, -2, true, depth + 1);
                }
                MenuScreen.screenGraphics.setClip(0, 0, 176, 220);
                // Cell markers are drawn after the branches: 44 on active cells, and 42 on cells
                // that were reached but not connected or already visited.
                MenuScreen.tileSprite.draw(MenuScreen.screenGraphics, 44, tileX, tileY, 0, 0, 0);
            }
            else {
                MenuScreen.tileSprite.draw(MenuScreen.screenGraphics, 42, tileX, tileY, 0, 0, 0);
            }
        }
    }
    
    /**
     * Rebuilds a cell's side flags from its kind and rotation. It only ORs bits in, so the four
     * flags must be 0 first, as a new array or the reset in updateCodeGame guarantees.
     */
    private static void setupTile(final int tile) {
        // bit 0x1: side is inside the grid, bit 0x2: the pipe leaves through this side
        if (tile / 4 != 0) {
            MenuScreen.edgeFlags[tile][0] = 1;
        }
        if (tile / 4 != 3) {
            MenuScreen.edgeFlags[tile][2] = 1;
        }
        if (tile % 4 != 0) {
            MenuScreen.edgeFlags[tile][3] = 1;
        }
        if (tile % 4 != 3) {
            MenuScreen.edgeFlags[tile][1] = 1;
        }
        // With r as the rotation, kind 0 opens sides r and r+2, kind 1 opens r+1 and r+2, kind 2
        // opens r+1 to r+3, kind 3 opens only r+2, and kind 4 opens all four. Example: kind 1 at
        // rotation 3 opens sides 0 and 1, top and right.
        if (MenuScreen.tileKinds[tile] == 0) {
            MenuScreen.edgeFlags[tile][MenuScreen.tileRotations[tile]] |= 0x2;
            MenuScreen.edgeFlags[tile][(MenuScreen.tileRotations[tile] + 2) % 4] |= 0x2;
        }
        else if (MenuScreen.tileKinds[tile] == 1) {
            MenuScreen.edgeFlags[tile][(MenuScreen.tileRotations[tile] + 1) % 4] |= 0x2;
            MenuScreen.edgeFlags[tile][(MenuScreen.tileRotations[tile] + 2) % 4] |= 0x2;
        }
        else if (MenuScreen.tileKinds[tile] == 2) {
            MenuScreen.edgeFlags[tile][(MenuScreen.tileRotations[tile] + 1) % 4] |= 0x2;
            MenuScreen.edgeFlags[tile][(MenuScreen.tileRotations[tile] + 2) % 4] |= 0x2;
            MenuScreen.edgeFlags[tile][(MenuScreen.tileRotations[tile] + 3) % 4] |= 0x2;
        }
        else if (MenuScreen.tileKinds[tile] == 3) {
            MenuScreen.edgeFlags[tile][(MenuScreen.tileRotations[tile] + 2) % 4] |= 0x2;
        }
        else if (MenuScreen.tileKinds[tile] == 4) {
            MenuScreen.edgeFlags[tile][0] |= 0x2;
            MenuScreen.edgeFlags[tile][1] |= 0x2;
            MenuScreen.edgeFlags[tile][2] |= 0x2;
            MenuScreen.edgeFlags[tile][3] |= 0x2;
        }
    }
    
    /**
     * Loads level levelNumber from levelData on transition frame 1. The cursor starts on cell 4,
     * where the trace enters.
     */
    private static void initCodeGame() {
        MenuScreen.needsRedraw = true;
        MenuScreen.countdown = -1;
        MenuScreen.lastIndex = 0;
        MenuScreen.stateNext = -1;
        MenuScreen.tileKinds = new int[16];
        MenuScreen.tileRotations = new int[16];
        MenuScreen.edgeFlags = new int[16][4];
        MenuScreen.cursorIndex = 4;
        for (int i = 0; i < 16; ++i) {
            MenuScreen.tileKinds[i] = MenuScreen.levelData[MenuScreen.levelNumber * 2 + 0][i];
            MenuScreen.tileRotations[i] = MenuScreen.levelData[MenuScreen.levelNumber * 2 + 1][i];
            setupTile(i);
        }
        MenuScreen.stateTimer = -1;
        MenuScreen.waitTimer = -1;
        // 3000 / (5 + difficulty) gives 600 ticks at difficulty 0, which is one minute at 10 ticks
        // a second.
        MenuScreen.remainingTime = 3000 / (5 + GameScreen.difficulty);
    }
    
    /**
     * Paints the word game's static board: header 88, frame 24 centred, and the soft keys.
     */
    private static void drawLoseScreen() {
        drawSlotLabels(88, -1);
        MenuScreen.tileSprite.draw(MenuScreen.bufferGraphics, 24, 88, 110, 0, 0, 0);
        GameScreens.drawSoftKeys(MenuScreen.bufferGraphics, 47, 49);
    }
    
    /**
     * Runs one word-entry frame: the clock, buffer repaints driven by the needsRedraw, redrawText
     * and redrawLetters flags, the face animation, the ring, multi-tap input and letter checking.
     */
    public static void updateTextEntry() {
        // The clock stops once four letters are in. That state lasts only when the word was
        // correct, since a wrong word resets letterCount.
        if (MenuScreen.letterCount < 4) {
            --MenuScreen.remainingTime;
        }
        if (MenuScreen.remainingTime < 0) {
            MenuScreen.remainingTime = 0;
            if (MenuScreen.stateTimer < 0) {
                MenuScreen.stateTimer = 12;
                MenuScreen.stateNext = 1;
                GameScreen.stopSound();
                GameScreen.playSound(4);
            }
        }
        if (MenuScreen.stateTimer > 0) {
            --MenuScreen.stateTimer;
        }
        if (MenuScreen.needsRedraw) {
            MenuScreen.needsRedraw = false;
            // The header switches to 89 whenever stateNext is positive, that is during the
            // wrong-word delay or after a loss.
            if (MenuScreen.stateNext > 0) {
                drawSlotLabels(89, -1);
            }
            else {
                drawSlotLabels(88, -1);
            }
        }
        if (MenuScreen.redrawText) {
            MenuScreen.redrawText = false;
            MenuScreen.tileSprite.draw(MenuScreen.bufferGraphics, 0, 88, 110, 0, 0, 0);
            MenuScreen.helperSprite.palette = 1;
            // Letters index glyphs counting from 'A', so words must hold only A to Z. Slot i sits
            // at x 66 + 12*i, which puts the fourth letter at 102.
            for (int i = 0; i < MenuScreen.enteredWord.length(); ++i) {
                MenuScreen.helperSprite.draw(MenuScreen.bufferGraphics, MenuScreen.enteredWord.charAt(i) - 'A', 66 + 12 * i, 104, 0);
            }
            MenuScreen.helperSprite.palette = 0;
            // The pending letter and the slot marker are drawn in the next free slot.
            if (MenuScreen.pendingLetter != '\0' && MenuScreen.letterCount < 4) {
                MenuScreen.helperSprite.draw(MenuScreen.bufferGraphics, MenuScreen.pendingLetter - 'A', 66 + 12 * MenuScreen.enteredWord.length(), 104, 0);
            }
            if (MenuScreen.letterCount < 4) {
                MenuScreen.tileSprite.draw(MenuScreen.bufferGraphics, 23, 66 + 12 * MenuScreen.enteredWord.length(), 104, 0, 0, 0);
            }
        }
        // The face animation speeds up as time runs out. Each threshold is a quarter of 300, the
        // full time at difficulty 0, and each band has its own sound.
        if (MenuScreen.letterCount == 4) {
            MenuScreen.tileSprite.draw(MenuScreen.bufferGraphics, 20, 88, 110, 0, 0, 0);
        }
        else if (MenuScreen.remainingTime > 225) {
            GameScreen.playSound(38);
            MenuScreen.tileSprite.draw(MenuScreen.bufferGraphics, 3, MenuScreen.remainingTime % 10, 88, 110, 0, 0, 0);
        }
        else if (MenuScreen.remainingTime > 150) {
            GameScreen.playSound(38);
            MenuScreen.tileSprite.draw(MenuScreen.bufferGraphics, 4, MenuScreen.remainingTime % 5, 88, 110, 0, 0, 0);
        }
        else if (MenuScreen.remainingTime > 75) {
            GameScreen.playSound(39);
            MenuScreen.tileSprite.draw(MenuScreen.bufferGraphics, 1, MenuScreen.remainingTime % 5, 88, 110, 0, 0, 0);
        }
        else {
            if (MenuScreen.remainingTime > 0) {
                GameScreen.playSound(40);
            }
            MenuScreen.tileSprite.draw(MenuScreen.bufferGraphics, 2, MenuScreen.remainingTime % 3, 88, 110, 0, 0, 0);
        }
        if (MenuScreen.redrawLetters) {
            MenuScreen.redrawLetters = false;
            // The three words sit in rows at y 36 + 17*j. The chosen word gets an extra white
            // frame, and used words are drawn in the invalid colour.
            for (int j = 0; j < 3; ++j) {
                MenuScreen.bufferGraphics.setColor(52925);
                if (j == MenuScreen.answerIndex) {
                    MenuScreen.bufferGraphics.setColor(16777215);
                    MenuScreen.helperSprite.palette = 3;
                    MenuScreen.bufferGraphics.drawRect(65, 36 + 17 * j - 3, 45, 16);
                }
                else if (!MenuScreen.wordValid[j]) {
                    MenuScreen.bufferGraphics.setColor(16711680);
                    MenuScreen.helperSprite.palette = 2;
                }
                else {
                    MenuScreen.bufferGraphics.setColor(52925);
                    MenuScreen.helperSprite.palette = 3;
                }
                MenuScreen.bufferGraphics.drawRect(66, 36 + 17 * j - 3 + 1, 43, 14);
                for (int k = 0; k < MenuScreen.answerWords[j].length(); ++k) {
                    if (!MenuScreen.wordValid[j]) {
                        MenuScreen.helperSprite.palette = 2;
                    }
                    else if ((j == MenuScreen.answerIndex && k == MenuScreen.letterCount) || (MenuScreen.wordValid[j] && k == 0 && MenuScreen.letterCount == 0)) {
                        MenuScreen.helperSprite.palette = 0;
                    }
                    else {
                        MenuScreen.helperSprite.palette = 3;
                    }
                    // Letters within a word are spaced 9 pixels apart, starting at x 70.
                    MenuScreen.helperSprite.draw(MenuScreen.bufferGraphics, MenuScreen.answerWords[j].charAt(k) - 'A', 70 + 9 * k, 36 + 17 * j, 0);
                }
            }
        }
        GameScreen.screenGraphics.setClip(0, 0, 176, 220);
        MenuScreen.screenGraphics.drawImage(MenuScreen.backgroundImage, 0, 0, 20);
        // Frame 22 replaces frame 21 while a win countdown runs.
        if (MenuScreen.stateNext == -1 && MenuScreen.stateTimer >= 0) {
            MenuScreen.tileSprite.draw(MenuScreen.screenGraphics, 22, 88, 110, 0, 0, 0);
        }
        else {
            MenuScreen.tileSprite.draw(MenuScreen.screenGraphics, 21, 88, 110, 0, 0, 0);
        }
        // A blinking underline marks the next slot while playing.
        if (MenuScreen.stateTimer < 0) {
            if (MenuScreen.remainingTime % 4 < 2) {
                MenuScreen.screenGraphics.setColor(608065);
            }
            else {
                MenuScreen.screenGraphics.setColor(16777215);
            }
            MenuScreen.screenGraphics.drawLine(66 + 12 * MenuScreen.enteredWord.length(), 116, 66 + 12 * MenuScreen.enteredWord.length() + 9, 116);
        }
        // The full bar is 300 ticks, split into 20 segments of 15. At 12 ticks a second, 300 ticks
        // last 25 seconds.
        drawTimer(300, 12, false);
        // The ring is clipped to the area between the header and footer bands.
        MenuScreen.screenGraphics.setClip(0, 22, 176, 174);
        // Ring speed and colour follow the same quarters as the face. While a result is running,
        // the speed is 20 and the colour depends on win or loss.
        if (MenuScreen.stateTimer >= 0) {
            if (MenuScreen.stateNext == -1) {
                MenuScreen.screenGraphics.setColor(516354);
            }
            else {
                MenuScreen.screenGraphics.setColor(13632515);
            }
            MenuScreen.arcSize += 20;
        }
        else if (MenuScreen.remainingTime > 225) {
            MenuScreen.screenGraphics.setColor(516354);
            MenuScreen.arcSize += 20;
        }
        else if (MenuScreen.remainingTime > 150) {
            MenuScreen.screenGraphics.setColor(516354);
            MenuScreen.arcSize += 26;
        }
        else if (MenuScreen.remainingTime > 75) {
            MenuScreen.screenGraphics.setColor(13632515);
            MenuScreen.arcSize += 33;
        }
        else {
            MenuScreen.screenGraphics.setColor(13632515);
            MenuScreen.arcSize += 40;
        }
        if (MenuScreen.arcSize > 350) {
            MenuScreen.arcSize = 70;
        }
        // Two circles, 1 pixel apart, centred on (88,110).
        MenuScreen.screenGraphics.drawArc(88 - (MenuScreen.arcSize >> 1) - 1, 110 - (MenuScreen.arcSize >> 1) - 1, MenuScreen.arcSize, MenuScreen.arcSize, 0, 360);
        MenuScreen.screenGraphics.drawArc(88 - (MenuScreen.arcSize >> 1) - 2, 110 - (MenuScreen.arcSize >> 1) - 2, MenuScreen.arcSize + 2, MenuScreen.arcSize + 2, 0, 360);
        if (GameScreen.keysPressed != 0 && MenuScreen.stateTimer < 0) {
            // phone keypad letter groups: each key cycles through its letters
            int keyGroup = -1;
            int groupSize = 3;
            int firstLetter = 65;
            if ((GameScreen.keysPressed & 0x4) != 0x0) {
                keyGroup = 0;
                firstLetter = 65;
            }
            else if ((GameScreen.keysPressed & 0x8) != 0x0) {
                keyGroup = 1;
                firstLetter = 68;
            }
            else if ((GameScreen.keysPressed & 0x10) != 0x0) {
                keyGroup = 2;
                firstLetter = 71;
            }
            else if ((GameScreen.keysPressed & 0x20) != 0x0) {
                keyGroup = 3;
                firstLetter = 74;
            }
            else if ((GameScreen.keysPressed & 0x40) != 0x0) {
                keyGroup = 4;
                firstLetter = 77;
            }
            else if ((GameScreen.keysPressed & 0x80) != 0x0) {
                keyGroup = 5;
                firstLetter = 80;
                groupSize = 4;
            }
            else if ((GameScreen.keysPressed & 0x100) != 0x0) {
                keyGroup = 6;
                firstLetter = 84;
            }
            else if ((GameScreen.keysPressed & 0x200) != 0x0) {
                keyGroup = 7;
                firstLetter = 87;
                groupSize = 4;
            }
            // The same key state as before steps to the next letter of the group, and any other
            // key starts at the first. Example: the 0x80 group starts at 'P' with size 4, giving
            // P, Q, R, S and then P again.
            if (keyGroup >= 0) {
                MenuScreen.redrawText = true;
                if (GameScreen.keysPressed != MenuScreen.lastKeys) {
                    MenuScreen.letterOffset = 0;
                }
                else {
                    MenuScreen.letterOffset = (byte)((MenuScreen.letterOffset + 1) % groupSize);
                }
                MenuScreen.pendingLetter = (char)(firstLetter + MenuScreen.letterOffset);
                MenuScreen.lastKeys = GameScreen.keysPressed;
            }
        }
        // With no letter typed, the pending letter picks the valid word that starts with it.
        // initTextEntry keeps first letters at least 4 apart, which is more than any key group
        // spans, so at most one word matches.
        if (MenuScreen.letterCount == 0) {
            for (int l = 0; l < 3; ++l) {
                if (MenuScreen.wordValid[l] && MenuScreen.pendingLetter == MenuScreen.answerWords[l].charAt(0)) {
                    MenuScreen.answerIndex = l;
                }
            }
        }
        // A pending letter is accepted only when it equals the next letter of the chosen word;
        // otherwise it stays pending and can be cycled. Accepting clears the multi-tap state, so
        // the next press starts a new group.
        if (MenuScreen.remainingTime > 0 && MenuScreen.answerIndex >= 0 && MenuScreen.letterCount < 4 && MenuScreen.pendingLetter == MenuScreen.answerWords[MenuScreen.answerIndex].charAt(MenuScreen.letterCount)) {
            MenuScreen.enteredWord = new StringBuffer().append(MenuScreen.enteredWord).append(MenuScreen.pendingLetter).toString();
            ++MenuScreen.letterCount;
            MenuScreen.redrawLetters = true;
            MenuScreen.pendingLetter = '\0';
            MenuScreen.letterOffset = 0;
            MenuScreen.lastKeys = 0;
            if (MenuScreen.letterCount == 4) {
                // Four letters are complete. The correct word arms a win; any other word is marked
                // invalid, and input restarts with stateNext 22 as a delay.
                if (MenuScreen.correctIndex == MenuScreen.answerIndex) {
                    MenuScreen.stateTimer = 32;
                    MenuScreen.stateNext = -1;
                    GameScreen.stopSound();
                    GameScreen.playSound(5);
                }
                else {
                    MenuScreen.needsRedraw = true;
                    MenuScreen.redrawText = true;
                    MenuScreen.redrawLetters = true;
                    MenuScreen.stateNext = 22;
                    // The wrong word is struck off and answerIndex returns to -1, so the next
                    // first letter picks a new word.
                    MenuScreen.wordValid[MenuScreen.answerIndex] = false;
                    MenuScreen.answerIndex = -1;
                    MenuScreen.letterCount = 0;
                    MenuScreen.pendingLetter = '\0';
                    MenuScreen.enteredWord = "";
                }
            }
        }
        // The delay counts from 22 down to 2, then triggers one full repaint and sets stateNext
        // back to -1. A loss value of 1 is never changed here.
        if (MenuScreen.stateNext > 2) {
            --MenuScreen.stateNext;
        }
        if (MenuScreen.stateNext == 2) {
            MenuScreen.needsRedraw = true;
            MenuScreen.redrawText = true;
            MenuScreen.redrawLetters = true;
            MenuScreen.stateNext = -1;
        }
        if ((GameScreen.keysPressed & 0x8000) != 0x0) {
            showGameOver();
            return;
        }
        if (updateStatusBar()) {
            return;
        }
    }
    
    /**
     * Builds three random words and resets all entry state on transition frame 1.
     */
    private static void initTextEntry() {
        MenuScreen.enteredWord = new String();
        MenuScreen.answerWords = new String[3];
        MenuScreen.wordValid = new boolean[3];
        for (int word = 0; word < 3; ++word) {
            MenuScreen.wordValid[word] = true;
            MenuScreen.answerWords[word] = new String();
            for (int pos = 0; pos < 4; ++pos) {
                final char letter = (char)(65 + GameScreen.nextRandom() % 26);
                // first letters must differ enough from the previous words' first letters
                if (pos == 0 && ((word - 1 >= 0 && GameScreen.abs(letter - MenuScreen.answerWords[word - 1].charAt(0)) < 4) || (word - 2 >= 0 && GameScreen.abs(letter - MenuScreen.answerWords[word - 2].charAt(0)) < 4))) {
                    // Repeating the position draws a new first letter. For example, after a first
                    // word starting with 'A', the letters 'A' to 'D' are rejected and 'E' is
                    // accepted.
                    --pos;
                }
                else {
                    MenuScreen.answerWords[word] = new StringBuffer().append(MenuScreen.answerWords[word]).append(letter).toString();
                }
            }
        }
        MenuScreen.arcSize = 70;
        MenuScreen.redrawText = true;
        MenuScreen.needsRedraw = true;
        MenuScreen.redrawLetters = true;
        MenuScreen.lastKeys = 0;
        MenuScreen.stateNext = -1;
        MenuScreen.pendingLetter = '\0';
        MenuScreen.answerIndex = -1;
        // Any of the three words may be the correct one.
        MenuScreen.correctIndex = GameScreen.nextRandom() % 3;
        MenuScreen.letterCount = 0;
        MenuScreen.stateTimer = -1;
        // 1500 / (5 + difficulty) gives 300 ticks at difficulty 0, which is 25 seconds at 12 ticks
        // a second.
        MenuScreen.remainingTime = 1500 / (5 + GameScreen.difficulty);
        GameScreen.playSound(24);
    }
    
    /**
     * Draws the remaining time as mm:ss digits and a segmented bar, using overlaySprite frames 0
     * to 9 for digits, 10 for the colon, and 11 and 12 for lit and empty segments. ticksPerSecond
     * converts ticks to seconds. compact moves everything right and uses 12 segments for the
     * puzzle layout.
     */
    private static void drawTimer(final int fullTime, final int ticksPerSecond, final boolean compact) {
        int barCount = 20;
        int barX = 18;
        int minuteTensX = 48;
        int minuteOnesX = 64;
        int colonX = 86;
        int secondTensX = 96;
        int secondOnesX = 112;
        int digitY = 180;
        int barY = 188;
        if (compact) {
            barCount = 12;
            barX = 83;
            minuteTensX = 84;
            minuteOnesX = 100;
            colonX = 122;
            secondTensX = 132;
            secondOnesX = 148;
            digitY = 172;
            barY = 180;
        }
        // This test holds exactly when fewer than 10 seconds remain; the digits then switch to
        // colour mode 1.
        if (MenuScreen.remainingTime / (600 * ticksPerSecond) == 0 && MenuScreen.remainingTime / (60 * ticksPerSecond) % 10 == 0 && MenuScreen.remainingTime % (60 * ticksPerSecond) / (10 * ticksPerSecond) == 0) {
            if ((MenuScreen.remainingTime & 0x1) == 0x0 && fullTime < 0) {
                return;
            }
            MenuScreen.overlaySprite.palette = 1;
        }
        else {
            MenuScreen.overlaySprite.palette = 0;
        }
        // Example with 8 ticks a second and 720 ticks: 720/4800 = 0, 720/480 % 10 = 1, 720 % 480 /
        // 80 = 3 and 720 % 80 / 8 = 0, which gives 01:30.
        MenuScreen.overlaySprite.draw(MenuScreen.screenGraphics, MenuScreen.remainingTime / (600 * ticksPerSecond), minuteTensX, digitY, 0, 0, 0);
        MenuScreen.overlaySprite.draw(MenuScreen.screenGraphics, MenuScreen.remainingTime / (60 * ticksPerSecond) % 10, minuteOnesX, digitY, 0, 0, 0);
        // The colon shows during the first half of each second.
        if (MenuScreen.remainingTime % ticksPerSecond < ticksPerSecond >> 1) {
            MenuScreen.overlaySprite.draw(MenuScreen.screenGraphics, 10, colonX, digitY, 0, 0, 0);
        }
        MenuScreen.overlaySprite.draw(MenuScreen.screenGraphics, MenuScreen.remainingTime % (60 * ticksPerSecond) / (10 * ticksPerSecond), secondTensX, digitY, 0, 0, 0);
        MenuScreen.overlaySprite.draw(MenuScreen.screenGraphics, MenuScreen.remainingTime % (10 * ticksPerSecond) / ticksPerSecond, secondOnesX, digitY, 0, 0, 0);
        for (int i = 0; i < barCount; ++i) {
            // Segment i is lit while i < remainingTime / (fullTime / barCount). fullTime must be
            // at least barCount, or this divides by zero.
            if (i < MenuScreen.remainingTime / (fullTime / barCount)) {
                MenuScreen.overlaySprite.draw(MenuScreen.screenGraphics, 11, barX + i * 7, barY, 0, 0, 0);
            }
            else {
                MenuScreen.overlaySprite.draw(MenuScreen.screenGraphics, 12, barX + i * 7, barY, 0, 0, 0);
            }
        }
    }
    
    /**
     * Draws the result banner during the last 12 frames of stateTimer, switching between two
     * styles every 2 frames, with text 98 for a win and 99 for a loss. When stateTimer reaches 0
     * it calls finishLevel and returns true, so the caller stops its frame now that the mini-game
     * data is gone.
     */
    private static boolean updateStatusBar() {
        if (MenuScreen.stateTimer < 12 && MenuScreen.stateTimer >= 0) {
            MenuScreen.screenGraphics.setClip(0, 0, 176, 220);
            if (MenuScreen.stateNext == -1) {
                if ((MenuScreen.stateTimer & 0x3) < 2) {
                    MenuScreen.screenGraphics.setColor(0);
                    MenuScreen.screenGraphics.fillRect(0, 93, 176, 34);
                    MenuScreen.screenGraphics.setColor(7238);
                    MenuScreen.screenGraphics.drawLine(0, 93, 176, 93);
                    MenuScreen.screenGraphics.drawLine(0, 126, 176, 126);
                    GameScreen.labelSprite.palette = 1;
                }
                else {
                    MenuScreen.screenGraphics.setColor(1638144);
                    MenuScreen.screenGraphics.fillRect(0, 93, 176, 34);
                    MenuScreen.screenGraphics.setColor(42240);
                    MenuScreen.screenGraphics.drawLine(0, 93, 176, 93);
                    MenuScreen.screenGraphics.drawLine(0, 126, 176, 126);
                    GameScreen.labelSprite.palette = 3;
                }
                GameScreen.labelSprite.drawText(MenuScreen.screenGraphics, GameScreen.getString(2, 98), 88, 110, 176, 3);
            }
            else {
                if ((MenuScreen.stateTimer & 0x3) < 2) {
                    MenuScreen.screenGraphics.setColor(0);
                    MenuScreen.screenGraphics.fillRect(0, 93, 176, 34);
                    MenuScreen.screenGraphics.setColor(7238);
                    MenuScreen.screenGraphics.drawLine(0, 93, 176, 93);
                    MenuScreen.screenGraphics.drawLine(0, 126, 176, 126);
                }
                else {
                    MenuScreen.screenGraphics.setColor(16711680);
                    MenuScreen.screenGraphics.fillRect(0, 93, 176, 34);
                    MenuScreen.screenGraphics.setColor(10813440);
                    MenuScreen.screenGraphics.drawLine(0, 93, 176, 93);
                    MenuScreen.screenGraphics.drawLine(0, 126, 176, 126);
                }
                GameScreen.labelSprite.palette = 2;
                GameScreen.labelSprite.drawText(MenuScreen.screenGraphics, GameScreen.getString(2, 99), 88, 110, 176, 3);
            }
        }
        if (MenuScreen.stateTimer == 0) {
            finishLevel(MenuScreen.stateNext == -1);
            return true;
        }
        return false;
    }
    
    /**
     * Drops every mini-game sprite and array so System.gc can reclaim them. An init method must
     * rebuild these fields before another update runs.
     */
    public static void releaseResources() {
        MenuScreen.tileSprite = null;
        MenuScreen.overlaySprite = null;
        MenuScreen.helperSprite = null;
        MenuScreen.targetDigits = null;
        MenuScreen.pieceRotations = null;
        MenuScreen.pieceOffsets = null;
        MenuScreen.pieceSolved = null;
        MenuScreen.enteredWord = null;
        MenuScreen.answerWords = null;
        MenuScreen.wordValid = null;
        MenuScreen.gridSprite = null;
        MenuScreen.tileKinds = null;
        MenuScreen.tileRotations = null;
        MenuScreen.edgeFlags = null;
        MenuScreen.touchedTiles = null;
        System.gc();
    }
    
    /**
     * Pauses and moves to state 17, remembering the mini-game's state in previousState and
     * requesting a full repaint.
     */
    public static void showGameOver() {
        GameScreen.pushState();
        GameScreen.previousState = GameScreen.screenState;
        GameScreen.screenState = 17;
        GameScreens.loadRow(7, 1);
        GameScreen.repaintFlags = -1;
    }
    
    /**
     * Sets the HUD message. OR-ing with all bits makes inputFlags -1, so every HUD part is
     * repainted.
     */
    public static void setPendingKey(final int pendingKey) {
        MenuScreen.pendingKey = pendingKey;
        MenuScreen.inputFlags |= 0xffffffff;
    }
    
    /**
     * Removes the message and sets the low 16 flag bits. With pendingKey at -1, the message box
     * itself is no longer drawn.
     */
    public static void clearPendingKey() {
        MenuScreen.pendingKey = -1;
        MenuScreen.inputFlags |= 0xffff;
    }
    
    /**
     * Draws the in-level HUD on the screen: first the sliding black panels, then, when the
     * player's status is 18954, only the parts whose inputFlags bits are set. All flags are
     * cleared afterwards, so each part repaints only when requested again.
     */
    public static void drawHud() {
        GameScreen.screenGraphics.setClip(0, 0, 176, 220);
        if (GameScreen.tutorialStep != 0) {
            // panelState 1 opens the panels one step per call up to 4 and then holds as 2.
            // panelState 3 closes them down to 0 and, on each closing step, requests the item
            // panel and both bars again.
            if (GameScreen.tutorialStep == 1) {
                ++GameScreen.clipMargin;
                if (GameScreen.clipMargin >= 4) {
                    GameScreen.tutorialStep = 2;
                }
            }
            if (GameScreen.tutorialStep == 3) {
                --GameScreen.clipMargin;
                if (GameScreen.clipMargin <= 0) {
                    GameScreen.tutorialStep = 0;
                }
                MenuScreen.inputFlags |= 0xffff0000;
            }
            if (GameScreen.clipMargin > 0) {
                // Each step adds 8 pixels, giving a 32-pixel bar above y 191 when fully open. With
                // a message showing, the top bar starts below the 48-pixel box and loses 48
                // pixels, so at most 32 - 48 remains and it is never drawn.
                int height = GameScreen.clipMargin * 8;
                int top = 0;
                MenuScreen.screenGraphics.setColor(0);
                MenuScreen.screenGraphics.fillRect(0, 191 - height, 176, height);
                if (MenuScreen.pendingKey != -1) {
                    height -= 48;
                    top = 48;
                }
                if (height > 0) {
                    MenuScreen.screenGraphics.fillRect(0, top, 176, height);
                }
            }
        }
        if (MenuScreen.player.kind == 18954) {
            final Sprite hudSprite = GameScreen.menuSprites[17];
            --GameScreen.hudTimer;
            if ((MenuScreen.inputFlags & 0x10000) != 0x0) {
                MenuScreen.screenGraphics.setColor(0);
                MenuScreen.screenGraphics.fillRect(0, 191, 176, 29);
                MenuScreen.messageSprite.palette = 1;
                // stats[5] selects the icon and count: 1 shows "00", 2 shows stat 13, 4 shows stat
                // 14, and 8 shows the icon alone.
                if (MenuScreen.player.params[5] == 1) {
                    hudSprite.draw(MenuScreen.screenGraphics, 7, 11, 218, 0, 0, 0);
                    MenuScreen.messageSprite.drawString(MenuScreen.screenGraphics, "00", 46, 216, 36);
                    MenuScreen.screenGraphics.setColor(65280);
                }
                else if (MenuScreen.player.params[5] == 2) {
                    hudSprite.draw(MenuScreen.screenGraphics, 6, 11, 218, 0, 0, 0);
                    MenuScreen.messageSprite.drawString(MenuScreen.screenGraphics, new StringBuffer().append("").append(MenuScreen.player.params[13]).toString(), 46, 216, 36);
                }
                else if (MenuScreen.player.params[5] == 4) {
                    hudSprite.draw(MenuScreen.screenGraphics, 8, 11, 218, 0, 0, 0);
                    MenuScreen.messageSprite.drawString(MenuScreen.screenGraphics, new StringBuffer().append("").append(MenuScreen.player.params[14]).toString(), 46, 216, 36);
                }
                else if (MenuScreen.player.params[5] == 8) {
                    hudSprite.draw(MenuScreen.screenGraphics, 5, 11, 218, 0, 0, 0);
                }
                hudSprite.draw(MenuScreen.screenGraphics, 9, 176, 220, 0, 0, 0);
                MenuScreen.messageSprite.palette = 3;
                MenuScreen.messageSprite.drawString(MenuScreen.screenGraphics, GameScreen.getString(2, 19 + GameScreen.worldClass), 72, 202, 36);
            }
            if ((MenuScreen.inputFlags & 0x20000) != 0x0) {
                // The bar has 29 segments of 3 pixels, and any positive health shows at least one.
                // For example, health 50 fills 14, and health 2 would give 0 but fills 1.
                int filled = MenuScreen.player.cooldown * 29 / 100;
                if (filled == 0 && MenuScreen.player.cooldown > 0) {
                    filled = 1;
                }
                int slot;
                for (slot = 0; slot < filled; ++slot) {
                    hudSprite.draw(MenuScreen.screenGraphics, 3, 71 + slot * 3, 215, 0, 0, 0);
                }
                while (slot < 29) {
                    hudSprite.draw(MenuScreen.screenGraphics, 1, 71 + slot * 3, 215, 0, 0, 0);
                    ++slot;
                }
            }
            if ((MenuScreen.inputFlags & 0x200000) != 0x0) {
                // The stat 23 bar uses the same 29 segments at the same position, with frames 4
                // and 2.
                int filled = MenuScreen.player.params[23] * 29 / 100;
                if (filled == 0 && MenuScreen.player.params[23] > 0) {
                    filled = 1;
                }
                int slot;
                for (slot = 0; slot < filled; ++slot) {
                    hudSprite.draw(MenuScreen.screenGraphics, 4, 71 + slot * 3, 215, 0, 0, 0);
                }
                while (slot < 29) {
                    hudSprite.draw(MenuScreen.screenGraphics, 2, 71 + slot * 3, 215, 0, 0, 0);
                    ++slot;
                }
            }
            if (MenuScreen.pendingKey != -1 && (MenuScreen.inputFlags & 0x1) != 0x0) {
                MenuScreen.screenGraphics.setColor(2826511);
                MenuScreen.screenGraphics.fillRect(0, 0, 176, 48);
                MenuScreen.screenGraphics.setColor(6112796);
                MenuScreen.screenGraphics.drawLine(0, 46, 176, 46);
                MenuScreen.screenGraphics.setColor(0);
                MenuScreen.screenGraphics.drawLine(0, 47, 176, 47);
                MenuScreen.messageSprite.palette = 3;
                // Non-negative ids read table 3; negative ones are negated and read from table 2.
                if (MenuScreen.pendingKey >= 0) {
                    MenuScreen.messageSprite.drawText(MenuScreen.screenGraphics, GameScreen.getString(3, MenuScreen.pendingKey), 26, 24, 144, 6);
                }
                else {
                    MenuScreen.messageSprite.drawText(MenuScreen.screenGraphics, GameScreen.getString(2, -MenuScreen.pendingKey), 26, 24, 144, 6);
                }
                GameScreen.menuSprites[14].draw(MenuScreen.screenGraphics, 5, 6, 13, 0);
            }
            // Each part stays as drawn until its bit is set again by setPendingKey,
            // clearPendingKey or the panel closing.
            MenuScreen.inputFlags = 0;
        }
    }
}
