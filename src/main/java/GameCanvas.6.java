/*
 * Runs two timed puzzles on a full-screen canvas, all through static state: a 4x4 board of
 * rotating pipe pieces, and a word-typing round that uses multi-tap letter keys. initLevel loads a
 * level's piece types and rotations from animTable and derives per-side link flags with
 * setConnections. updateGame then runs each frame: it handles cursor moves and rotations and
 * traces the live wire with the recursive drawWire. The wire runs from an entry stub left of cell
 * 4 toward an exit past cell 11. updateNameEntry runs the word round against levelNames. Static
 * scenery is painted once into backBuffer through bufferGraphics and copied to screenGraphics
 * every frame before the moving parts are drawn.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Full-screen game canvas: title, board play, name entry and level logic.
public final class GameCanvas extends FullCanvas implements Runnable {
    public static String gameCode = "MI3";
    public static boolean stateFlag;
    public static int phase;
    public static boolean dirty = false;
    public static Sprite dialog;
    public static Sprite2 bundle;
    public static int highScore;
    /**
     * Countdown in frames for the current round; initLevel sets it from difficulty and the update
     * methods clamp it at 0.
     */
    public static int anim;
    public static int timer;
    /**
     * Target of all per-frame drawing; methods reset its clip to the 176x208 screen before drawing
     * because drawWire leaves it narrowed.
     */
    public static Graphics screenGraphics;
    public static int difficulty;
    public static int scrollX;
    public static int scrollY;
    public static Sprite spriteSheet;
    public static Sprite buttonPanelD;
    /**
     * Selected cell 0..15 in row-major order, row cursor/4 and column cursor%4; every move keeps
     * it in that range.
     */
    public static int cursor;
    public static int menuIndex;
    public static int menuTop;
    public static int menuCount;
    public static boolean needsRefresh;
    public static int blinkTimer;
    public static Sprite cursorSprite;
    /**
     * Position of the white pulse on the wire: depth blinkCounter2/2, first half of that segment
     * when even, second half when odd.
     */
    public static int blinkCounter2;
    /**
     * Greatest recursion depth reached by drawWire in the current trace, reset to 0 before each
     * trace.
     */
    public static int comboCount;
    /**
     * Frames left in the reset sequence started when the wire reaches a type-4 piece; while it is
     * 0 or more, input and the countdown are frozen.
     */
    public static int jumpCount;
    /**
     * Cell of the type-4 piece that started the reset sequence.
     */
    public static int dropCount;
    /**
     * Two rows per level: row 2*levelIndex holds the 16 piece types and row 2*levelIndex+1 their
     * starting rotations.
     */
    public static final int[][] animTable;
    /**
     * Per-cell piece type 0..4; its sprite frame is type*8 + rotation*2, plus 1 for the
     * highlighted variant, so type 2 at rotation 3 uses frame 22.
     */
    public static int[] pieceTypes;
    /**
     * Per-cell rotation 0..3 in quarter turns; each rotation adds 1 modulo 4.
     */
    public static int[] colWidths;
    /**
     * Per-cell side flags indexed up 0, right 1, down 2, left 3; two cells link only when their
     * facing sides both read 3.
     */
    public static int[][] connections;
    /**
     * Visited marks for one wire trace, so drawWire stops at cells already drawn this frame.
     */
    public static int[] gridIndex;
    public static int levelIndex;
    /**
     * Cursor highlight timer: 0 after a move, 10 after a rotation, decremented every frame; the
     * highlight shows only while it is 0 or more.
     */
    public static int animA;
    /**
     * Key state that produced the last candidate letter, compared with the next press to choose
     * between cycling and restarting a group.
     */
    public static int animB;
    public static byte letterCycle;
    /**
     * Letters accepted so far in the word round.
     */
    public static String enteredName;
    /**
     * The three words shown as rows in the word round; each needs at least four characters since
     * up to charAt(3) is read.
     */
    public static String[] levelNames;
    /**
     * Candidate letter from the last key press; 0 means none.
     */
    public static char currentLetter;
    /**
     * Row being typed, chosen by its first letter; set to -1 after a finished row is rejected.
     */
    public static int animC;
    /**
     * Row whose completion ends the word round with the success state.
     */
    public static int animD;
    /**
     * Letters typed into the selected row, 0..4; at 4 the countdown and input stop.
     */
    public static int animE;
    /**
     * Rows still selectable; a finished row that is not animD is cleared here and drawn in red.
     */
    public static boolean[] cellVisited2;
    /**
     * End-of-round counter: -1 while playing, 20 when the goal is reached, 19 on timeout, then
     * counted down toward 0.
     */
    public static int animF;
    /**
     * Outcome marker: -1 for play or success, 1 after a timeout, and in the word round 22 down to
     * 2 as a pause after a rejected row.
     */
    public static int animG;
    /**
     * Set when the typed letters or candidate change, so updateNameEntry repaints that strip of
     * the back buffer.
     */
    public static boolean musicOn3;
    public static boolean needsRowRedraw;
    /**
     * Diameter of the pulsing ring in the word round, grown each frame and wrapped from above 350
     * back to 70.
     */
    public static int animH;
    /**
     * Off-screen image holding the static scene; each frame copies it to the screen before
     * overlays.
     */
    public static Image backBuffer;
    public static Graphics bufferGraphics;
    /**
     * Key bit mask for this frame; each test below accepts any of the bits in its constant.
     */
    public static int keyState;

    /**
     * Paints the title scene into the back buffer, including all 16 pieces in their plain frames
     * on the 22-pixel grid whose top-left cell centre is (55,64).
     */
    private static void drawTitle() {
        drawHeaderFooter(101, -1);
        spriteSheet.draw(bufferGraphics, 40, 88, 102, 0, 0, 0);
        bufferGraphics.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
        bufferGraphics.clipRect(0, 0, 176, 208);
        for (int i = 0; i < 16; i++) {
            int x = 55 + ((i % 4) * 22);
            int y = 64 + ((i / 4) * 22);
            spriteSheet.draw(bufferGraphics, (0 + (pieceTypes[i] * 4) * 2) + colWidths[i] * 2, x, y, 0, 0, 0);
        }
        drawPageArrows(bufferGraphics, 47, 49);
    }

    /**
     * Runs one board frame: ticks timers, copies the back buffer, handles one key action, traces
     * the wire, draws cursor and reset sequence, then checks for leaving.
     */
    private static void updateGame() {
        // The countdown runs only during normal play; it stops once the round is decided or during
        // a reset sequence.
        if (animF == -1 && jumpCount < 0) {
            anim--;
        } else if (animF > 0) {
            animF--;
        }
        animA--;
        // Only the first frame that hits 0 while still playing starts the timeout; later frames
        // just keep the value clamped.
        if (anim < 0) {
            anim = 0;
            if (animF == -1) {
                animF = 19;
                animG = 1;
                stopAllPlayers();
                playSound(4);
            }
        }
        screenGraphics.setClip(0, 0, 176, 208);
        screenGraphics.clipRect(0, 0, 176, 208);
        screenGraphics.drawImage(backBuffer, 0, 0, 20);
        if (blinkTimer > 0) {
            blinkHeader();
        }
        // After success, sprite 41 shows on every other frame as animF counts down.
        if ((animF & 1) == 0 && animG == -1) {
            spriteSheet.draw(screenGraphics, 41, 88, 102, 0, 0, 0);
        }
        if (animF == -1 && jumpCount < 0) {
            // Adding 12 modulo 16 moves up one row with wrap, so cell 1 goes to 13.
            if ((keyState & 1028) != 0) {
                cursor += 12;
                cursor %= 16;
                animA = 0;
            } else if ((keyState & 2304) != 0) {
                cursor += 4;
                cursor %= 16;
                animA = 0;
            } else if ((keyState & 4112) != 0) {
                // Left wraps inside the row: column 0 jumps to column 3, so cell 8 goes to 11.
                if (cursor % 4 == 0) {
                    cursor += 3;
                } else {
                    cursor--;
                }
                animA = 0;
            } else if ((keyState & 8256) != 0) {
                // Right wraps inside the row, so cell 11 goes back to 8.
                if (cursor % 4 == 3) {
                    cursor -= 3;
                } else {
                    cursor++;
                }
                animA = 0;
            } else if ((keyState & 16416) != 0) {
                // Rotate the piece under the cursor by one quarter turn
                playSound(21);
                // Each open bit moves one side clockwise while every side keeps its own neighbour
                // bit, so a piece open up and down becomes open right and left; side 3 is saved
                // because it is overwritten before side 0 reads it.
                int saved = connections[cursor][3];
                connections[cursor][3] = (connections[cursor][2] & 2) | (connections[cursor][3] & 1);
                connections[cursor][2] = (connections[cursor][1] & 2) | (connections[cursor][2] & 1);
                connections[cursor][1] = (connections[cursor][0] & 2) | (connections[cursor][1] & 1);
                connections[cursor][0] = (saved & 2) | (connections[cursor][0] & 1);
                colWidths[cursor]++;
                colWidths[cursor] %= 4;
                animA = 10;
                blinkCounter2 = 0;
                int x = 55 + ((cursor % 4) * 22);
                int y = 64 + ((cursor / 4) * 22);
                // The cell is repainted in the back buffer, frame 43 under the new rotation frame,
                // so later frames show the turned piece.
                bufferGraphics.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
                bufferGraphics.clipRect(0, 0, 176, 208);
                spriteSheet.draw(bufferGraphics, 43, x, y, 0, 0, 0);
                spriteSheet.draw(bufferGraphics, (0 + (pieceTypes[cursor] * 4) * 2) + colWidths[cursor] * 2, x, y, 0, 0, 0);
            }
        }
        screenGraphics.setColor(16711680);
        gridIndex = null;
        gridIndex = new int[16];
        // The wire is traced every frame of play, on the single frame animF is 20, and on two of
        // every four reset-sequence frames so it blinks red.
        if ((jumpCount < 0 && (animF < 0 || (animF > 19 && (animF & 1) == 0))) || (jumpCount >= 0 && jumpCount % 4 < 2)) {
            blinkCounter2++;
            comboCount = 0;
            // The trace enters cell 4 from the left and is live only if that cell opens on its
            // left side.
            drawWire(-1, 4, (connections[4][3] & 2) == 2, 0);
            // animF reads 20 here only on the frame drawWire reached the exit, so this sound plays
            // once.
            if (animF == 20) {
                stopAllPlayers();
                playSound(5);
            }
        }
        // Example: a trace of depth 3 wraps the pulse counter at 8, so the pulse visits depths 0
        // to 3, two frames each.
        blinkCounter2 %= 2 * (comboCount + 1);
        screenGraphics.setClip(0, 0, 176, 208);
        screenGraphics.clipRect(0, 0, 176, 208);
        int cursorX = 55 + ((cursor % 4) * 22);
        int cursorY = 64 + ((cursor / 4) * 22);
        // The highlighted variant is the plain frame plus 1, blinking on two of every four
        // countdown frames.
        if (animA >= 0 && anim % 4 < 2) {
            spriteSheet.draw(screenGraphics, (1 + (pieceTypes[cursor] * 4) * 2) + colWidths[cursor] * 2, cursorX, cursorY, 0, 0, 0);
        }
        // Under 100 ticks left the cursor switches to its warning frames
        if (anim / 6000 == 0 && (anim / 600) % 10 == 0 && (anim % 600) / 100 == 0) {
            int frame;
            // Example: anim 57 gives frame 0, 58 gives 3 and 59 gives 4, so the warning cycles 0,
            // 3, 4 instead of 0, 1, 2.
            if ((frame = anim % 3) > 0) {
                frame += 2;
            }
            cursorSprite.frame = frame;
        } else {
            cursorSprite.frame = (anim % 6) / 2;
        }
        cursorSprite.draw(screenGraphics, 0, cursorX, cursorY, 0, 0, 0);
        // During the reset sequence the type-4 cell alternates every two frames between a text
        // dialog and its piece.
        if (jumpCount >= 0) {
            int dropX = 55 + ((dropCount % 4) * 22);
            int dropY = 64 + ((dropCount / 4) * 22);
            if (jumpCount % 4 < 2) {
                screenGraphics.setColor(16711680);
                dialog.frame = 2;
                dialog.draw(screenGraphics, getString(2, 102), 88, 33, 176, 17);
            } else {
                spriteSheet.draw(screenGraphics, (0 + (pieceTypes[dropCount] * 4) * 2) + colWidths[dropCount] * 2, dropX, dropY, 0, 0, 0);
            }
        }
        // At the end of the sequence every rotation returns to the level's start and flags are
        // rebuilt from zero, since setConnections only sets bits.
        if (jumpCount == 0) {
            stopAllPlayers();
            bufferGraphics.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
            bufferGraphics.clipRect(0, 0, 176, 208);
            for (int cell = 0; cell < 16; cell++) {
                colWidths[cell] = animTable[(levelIndex * 2) + 1][cell];
                connections[cell][0] = 0;
                connections[cell][1] = 0;
                connections[cell][2] = 0;
                connections[cell][3] = 0;
                setConnections(cell);
                int x = 55 + ((cell % 4) * 22);
                int y = 64 + ((cell / 4) * 22);
                spriteSheet.draw(bufferGraphics, 43, x, y, 0, 0, 0);
                spriteSheet.draw(bufferGraphics, (0 + (pieceTypes[cell] * 4) * 2) + colWidths[cell] * 2, x, y, 0, 0, 0);
            }
        }
        // Runs every frame, so an idle value keeps falling below -1; all checks only test for
        // negative.
        jumpCount--;
        drawClock(600, 10, false);
        // Leaving through resetLevel2 or a true drawTurnBanner returns before System.gc.
        if ((keyState & 32768) != 0) {
            resetLevel2();
            return;
        }
        if (drawTurnBanner()) {
            return;
        }
        System.gc();
    }

    // Draws the wire from one cell to the next and follows every connected side onward.
    private static void drawWire(int from, int to, boolean powered, int depth) {
        int clipX;
        int clipY;
        // A cell already marked this trace is treated as unpowered, which ends recursion there and
        // keeps board loops from recursing forever.
        if (to != -2) {
            if (gridIndex[to] == 1) {
                powered = false;
            } else {
                gridIndex[to] = 1;
            }
        } else if (animF == -1 && jumpCount < 0) {
            animF = 20;
            animG = -1;
        }
        if (depth > comboCount) {
            comboCount = depth;
        }
        // The clip opens to the full screen only for a powered segment whose two facing sides both
        // read 3; otherwise it is narrowed near the source cell.
        boolean clipLocal = true;
        if (to != -2) {
            if (from == to - 4 && (connections[to][0] & 3) == 3 && (connections[to - 4][2] & 3) == 3) {
                clipLocal = false;
            }
            if (from == to + 1 && (connections[to][1] & 3) == 3 && (connections[to + 1][3] & 3) == 3) {
                clipLocal = false;
            }
            if (from == to + 4 && (connections[to][2] & 3) == 3 && (connections[to + 4][0] & 3) == 3) {
                clipLocal = false;
            }
            if (from == to - 1 && (connections[to][3] & 3) == 3 && (connections[to - 1][1] & 3) == 3) {
                clipLocal = false;
            }
            // Cell 11 opens to the exit when its right side is exactly 2: open, with no neighbour
            // bit because it is in column 3.
            if (to == 11 && connections[to][1] == 2) {
                clipLocal = false;
            }
            if (!powered) {
                clipLocal = true;
            }
            if (to == -2) {
                clipLocal = false;
            }
        }
        if (clipLocal) {
            if (from == -1) {
                clipX = 33;
                clipY = 86;
            } else {
                clipX = 55 + ((from % 4) * 22);
                clipY = 64 + ((from / 4) * 22);
            }
            screenGraphics.setClip(0, 0, 176, 208);
            screenGraphics.clipRect(clipX - 11, clipY - 11, clipX + 11, clipY + 11);
        } else {
            screenGraphics.setClip(0, 0, 176, 208);
            screenGraphics.clipRect(0, 0, 176, 208);
        }
        if (to != -2 && pieceTypes[to] == 4 && jumpCount < 0) {
            stopAllPlayers();
            playSound(17);
            jumpCount = 32;
            dropCount = to;
            animF = -1;
        }
        int fromY = 0;
        int fromX = 0;
        int toY = 0;
        int toX = 0;
        // Example: from 5 to 6 draws (77,86) to (99,86); the exit stub runs from cell 11's centre
        // (121,108) to (143,108).
        if (to == -2 || from == -1) {
            if (to == -2) {
                fromX = 121;
                fromY = 108;
                toX = 143;
                toY = 108;
            } else {
                fromX = 33;
                fromY = 86;
                toX = 55;
                toY = 86;
            }
        } else {
            fromX = 55 + ((from % 4) * 22);
            fromY = 64 + ((from / 4) * 22);
            toX = 55 + ((to % 4) * 22);
            toY = 64 + ((to / 4) * 22);
        }
        // Green during play, red during the reset sequence.
        if (jumpCount < 0) {
            screenGraphics.setColor(65280);
        } else {
            screenGraphics.setColor(16711680);
        }
        // Offsets -1 and 0 draw two shifted lines, giving a two-pixel wire.
        for (int offset = -1; offset < 1; offset++) {
            screenGraphics.drawLine(fromX + offset, fromY + offset, toX + offset, toY + offset);
        }
        // Only the segment at the pulse depth gets a white half, so the pulse advances half a
        // segment per frame.
        if (depth == blinkCounter2 / 2) {
            screenGraphics.setColor(16777215);
            if ((blinkCounter2 & 1) == 0) {
                for (int offset = -1; offset < 1; offset++) {
                    screenGraphics.drawLine(fromX + offset, fromY + offset, ((toX + fromX) >> 1) + offset, ((toY + fromY) >> 1) + offset);
                }
            } else {
                for (int offset = -1; offset < 1; offset++) {
                    screenGraphics.drawLine(((toX + fromX) >> 1) + offset, ((toY + fromY) >> 1) + offset, toX + offset, toY + offset);
                }
            }
        }
        if (to != -2) {
            int cellX = 55 + ((to % 4) * 22);
            int cellY = 64 + ((to / 4) * 22);
            screenGraphics.setClip(0, 0, 176, 208);
            screenGraphics.clipRect(0, 0, 176, 208);
            // Each open side except the one entered from is followed, live only if the neighbour
            // opens back; the 3-test also needs the neighbour bit, so no index past the board edge
            // is read.
            if (powered) {
                if (from != to - 4 && (connections[to][0] & 3) == 3) {
                    drawWire(to, to - 4, (connections[to - 4][2] & 3) == 3, depth + 1);
                }
                if (from != to + 1 && (connections[to][1] & 3) == 3) {
                    drawWire(to, to + 1, (connections[to + 1][3] & 3) == 3, depth + 1);
                }
                if (from != to + 4 && (connections[to][2] & 3) == 3) {
                    drawWire(to, to + 4, (connections[to + 4][0] & 3) == 3, depth + 1);
                }
                if (from != to - 1 && (connections[to][3] & 3) == 3) {
                    drawWire(to, to - 1, (connections[to - 1][1] & 3) == 3, depth + 1);
                }
                if (to == 11 && connections[to][1] == 2) {
                    drawWire(to, -2, true, depth + 1);
                }
                screenGraphics.setClip(0, 0, 176, 208);
                screenGraphics.clipRect(0, 0, 176, 208);
                spriteSheet.draw(screenGraphics, 44, cellX, cellY, 0, 0, 0);
                return;
            }
            // An unpowered cell gets sprite 42 and no recursion; a powered one gets 44 after its
            // branches.
            spriteSheet.draw(screenGraphics, 42, cellX, cellY, 0, 0, 0);
        }
    }

    // Bit 1: side has a neighbour; bit 2: the piece opens on that side.
    private static void setConnections(int i) {
        // Expects the four sides to be zero first; neighbour bits go on every side not on the
        // board edge, so corner cell 0 gets only right and down.
        if (i / 4 != 0) {
            connections[i][0] = 1;
        }
        if (i / 4 != 3) {
            connections[i][2] = 1;
        }
        if (i % 4 != 0) {
            connections[i][3] = 1;
        }
        if (i % 4 != 3) {
            connections[i][1] = 1;
        }
        // Open sides are offsets from rotation r: type 0 opens r and r+2, type 1 r+1 and r+2, type
        // 2 r+1 to r+3, type 3 only r+2, type 4 all; type 1 at rotation 3 opens up and right.
        if (pieceTypes[i] == 0) {
            connections[i][colWidths[i]] = connections[i][colWidths[i]] | 2;
            connections[i][(colWidths[i] + 2) % 4] = connections[i][(colWidths[i] + 2) % 4] | 2;
            return;
        }
        if (pieceTypes[i] == 1) {
            connections[i][(colWidths[i] + 1) % 4] = connections[i][(colWidths[i] + 1) % 4] | 2;
            connections[i][(colWidths[i] + 2) % 4] = connections[i][(colWidths[i] + 2) % 4] | 2;
            return;
        }
        if (pieceTypes[i] == 2) {
            connections[i][(colWidths[i] + 1) % 4] = connections[i][(colWidths[i] + 1) % 4] | 2;
            connections[i][(colWidths[i] + 2) % 4] = connections[i][(colWidths[i] + 2) % 4] | 2;
            connections[i][(colWidths[i] + 3) % 4] = connections[i][(colWidths[i] + 3) % 4] | 2;
            return;
        }
        if (pieceTypes[i] == 3) {
            connections[i][(colWidths[i] + 2) % 4] = connections[i][(colWidths[i] + 2) % 4] | 2;
        } else if (pieceTypes[i] == 4) {
            connections[i][0] = connections[i][0] | 2;
            connections[i][1] = connections[i][1] | 2;
            connections[i][2] = connections[i][2] | 2;
            connections[i][3] = connections[i][3] | 2;
        }
    }

    /**
     * Allocates fresh board arrays and loads levelIndex's types and rotations, so it must run
     * before updateGame; the cursor starts on entry cell 4.
     */
    private static void initLevel() {
        needsRefresh = true;
        jumpCount = -1;
        dropCount = 0;
        animG = -1;
        pieceTypes = new int[16];
        colWidths = new int[16];
        connections = new int[16][4];
        cursor = 4;
        for (int i = 0; i < 16; i++) {
            pieceTypes[i] = animTable[(levelIndex * 2) + 0][i];
            colWidths[i] = animTable[(levelIndex * 2) + 1][i];
            setConnections(i);
        }
        animF = -1;
        animA = -1;
        // Example: difficulty 0 gives 600 frames, difficulty 5 gives 300.
        anim = 3000 / (5 + difficulty);
    }

    /**
     * Paints a static end screen into the back buffer with header 93 and sprite 24.
     */
    private static void drawGameOver() {
        drawHeaderFooter(93, -1);
        spriteSheet.draw(bufferGraphics, 24, 88, 104, 0, 0, 0);
        drawPageArrows(bufferGraphics, 47, 49);
    }

    /**
     * Runs one frame of the word round: countdown, repaint of name and rows, copy to screen,
     * pulsing ring, multi-tap input, then matching letters against the selected row.
     */
    private static void updateNameEntry() {
        if (animE < 4) {
            anim--;
        }
        if (anim < 0) {
            anim = 0;
            if (animF < 0) {
                animF = 19;
                animG = 1;
                stopAllPlayers();
                playSound(4);
            }
        }
        if (animF > 0) {
            animF--;
        }
        // Header 94 is used while animG is positive, after a timeout or during the pause after a
        // rejected row.
        if (needsRefresh) {
            needsRefresh = false;
            if (animG > 0) {
                drawHeaderFooter(94, -1);
            } else {
                drawHeaderFooter(93, -1);
            }
        }
        if (musicOn3) {
            musicOn3 = false;
            spriteSheet.draw(bufferGraphics, 0, 88, 104, 0, 0, 0);
            buttonPanelD.frame = 1;
            // Accepted letters use frame 1 at 12-pixel steps from x 66; the candidate letter and
            // caret sprite 23 take the next slot.
            for (int i = 0; i < enteredName.length(); i++) {
                buttonPanelD.draw(bufferGraphics, enteredName.charAt(i) - 'A', 66 + (i * 12), 98, 0);
            }
            buttonPanelD.frame = 0;
            if (currentLetter != 0 && animE < 4) {
                buttonPanelD.draw(bufferGraphics, currentLetter - 'A', 66 + (enteredName.length() * 12), 98, 0);
            }
            if (animE < 4) {
                spriteSheet.draw(bufferGraphics, 23, 66 + (enteredName.length() * 12), 98, 0, 0, 0);
            }
        }
        // The centre sprite and sound change as the countdown passes 225, 150 and 75 frames.
        if (animE == 4) {
            spriteSheet.draw(bufferGraphics, 20, 88, 104, 0, 0, 0);
        } else if (anim > 225) {
            playSound(13);
            spriteSheet.draw(bufferGraphics, 3, anim % 10, 88, 104, 0, 0, 0);
        } else if (anim > 150) {
            playSound(13);
            spriteSheet.draw(bufferGraphics, 4, anim % 5, 88, 104, 0, 0, 0);
        } else if (anim > 75) {
            playSound(14);
            spriteSheet.draw(bufferGraphics, 1, anim % 5, 88, 104, 0, 0, 0);
        } else {
            if (anim > 0) {
                playSound(15);
            }
            spriteSheet.draw(bufferGraphics, 2, anim % 3, 88, 104, 0, 0, 0);
        }
        if (needsRowRedraw) {
            needsRowRedraw = false;
            for (int row = 0; row < 3; row++) {
                bufferGraphics.setColor(52925);
                // Selected row: white outline and frame 3; disabled rows: red and frame 2; others
                // colour 52925 and frame 3.
                if (row == animC) {
                    bufferGraphics.setColor(16777215);
                    buttonPanelD.frame = 3;
                    bufferGraphics.drawRect(65, 28 + (17 * row) - 3, 45, 16);
                } else if (!cellVisited2[row]) {
                    bufferGraphics.setColor(16711680);
                    buttonPanelD.frame = 2;
                } else {
                    bufferGraphics.setColor(52925);
                    buttonPanelD.frame = 3;
                }
                bufferGraphics.drawRect(66, 28 + (17 * row) - 3 + 1, 43, 14);
                for (int col = 0; col < levelNames[row].length(); col++) {
                    if (!cellVisited2[row]) {
                        buttonPanelD.frame = 2;
                    } else if ((row == animC && col == animE) || (cellVisited2[row] && col == 0 && animE == 0)) {
                        buttonPanelD.frame = 0;
                    } else {
                        buttonPanelD.frame = 3;
                    }
                    buttonPanelD.draw(bufferGraphics, levelNames[row].charAt(col) - 'A', 70 + (col * 9), 28 + (17 * row), 0);
                }
            }
        }
        screenGraphics.setClip(0, 0, 176, 208);
        screenGraphics.clipRect(0, 0, 176, 208);
        screenGraphics.drawImage(backBuffer, 0, 0, 20);
        if (animG == -1 && animF >= 0) {
            spriteSheet.draw(screenGraphics, 22, 88, 104, 0, 0, 0);
        } else {
            spriteSheet.draw(screenGraphics, 21, 88, 104, 0, 0, 0);
        }
        // A blinking underline marks the slot for the next letter while the round is undecided.
        if (animF < 0) {
            if (anim % 4 < 2) {
                screenGraphics.setColor(608065);
            } else {
                screenGraphics.setColor(16777215);
            }
            screenGraphics.drawLine(66 + (enteredName.length() * 12), 110, 66 + (enteredName.length() * 12) + 9, 110);
        }
        drawClock(300, 12, false);
        screenGraphics.setClip(0, 0, 176, 208);
        screenGraphics.clipRect(0, 20, 176, 172);
        // The ring grows faster as time runs low: 20 above 225, 26 above 150, 33 above 75, then
        // 40; e.g. 340 plus 33 is 373, which wraps to 70.
        if (animF >= 0) {
            if (animG == -1) {
                screenGraphics.setColor(516354);
            } else {
                screenGraphics.setColor(13632515);
            }
            animH += 20;
        } else if (anim > 225) {
            screenGraphics.setColor(516354);
            animH += 20;
        } else if (anim > 150) {
            screenGraphics.setColor(516354);
            animH += 26;
        } else if (anim > 75) {
            screenGraphics.setColor(13632515);
            animH += 33;
        } else {
            screenGraphics.setColor(13632515);
            animH += 40;
        }
        if (animH > 350) {
            animH = 70;
        }
        screenGraphics.drawArc(88 - (animH >> 1) - 1, 104 - (animH >> 1) - 1, animH, animH, 0, 360);
        screenGraphics.drawArc(88 - (animH >> 1) - 2, 104 - (animH >> 1) - 2, animH + 2, animH + 2, 0, 360);
        // Multi-tap letter input on the number keys
        if (keyState != 0 && animF < 0) {
            int keyIndex = -1;
            int letterCount = 3;
            int firstLetter = 65;
            // Eight key bits map to groups starting at A, D, G, J, M, P, T and W; the P and W
            // groups hold four letters, the rest three.
            if ((keyState & 4) != 0) {
                keyIndex = 0;
                firstLetter = 65;
            } else if ((keyState & 8) != 0) {
                keyIndex = 1;
                firstLetter = 68;
            } else if ((keyState & 16) != 0) {
                keyIndex = 2;
                firstLetter = 71;
            } else if ((keyState & 32) != 0) {
                keyIndex = 3;
                firstLetter = 74;
            } else if ((keyState & 64) != 0) {
                keyIndex = 4;
                firstLetter = 77;
            } else if ((keyState & 128) != 0) {
                keyIndex = 5;
                firstLetter = 80;
                letterCount = 4;
            } else if ((keyState & 256) != 0) {
                keyIndex = 6;
                firstLetter = 84;
            } else if ((keyState & 512) != 0) {
                keyIndex = 7;
                firstLetter = 87;
                letterCount = 4;
            }
            if (keyIndex >= 0) {
                musicOn3 = true;
                // Repeating the same key state cycles inside the group and any other restarts it,
                // so three presses of the P group give P, Q, R.
                if (keyState != animB) {
                    letterCycle = 0;
                } else {
                    letterCycle = (byte) ((letterCycle + 1) % letterCount);
                }
                currentLetter = (char) (firstLetter + letterCycle);
                animB = keyState;
            }
        }
        // With nothing typed, the candidate picks the available row it starts; if several share
        // that letter, the last row wins.
        if (animE == 0) {
            for (int row = 0; row < 3; row++) {
                if (cellVisited2[row] && currentLetter == levelNames[row].charAt(0)) {
                    animC = row;
                }
            }
        }
        // A letter is accepted only while time remains and only if it is the selected row's next
        // letter; candidate and cycle then clear so the next press starts fresh.
        if (anim > 0 && animC >= 0 && animE < 4 && currentLetter == levelNames[animC].charAt(animE)) {
            enteredName = new StringBuffer().append(enteredName).append(currentLetter).toString();
            animE++;
            needsRowRedraw = true;
            currentLetter = (char) 0;
            letterCycle = (byte) 0;
            animB = 0;
            if (animE == 4) {
                // Finishing the animD row ends the round in success; finishing any other row
                // disables it, clears the entry and starts the pause in animG.
                if (animD == animC) {
                    animF = 20;
                    animG = -1;
                    stopAllPlayers();
                    playSound(5);
                } else {
                    needsRefresh = true;
                    musicOn3 = true;
                    needsRowRedraw = true;
                    animG = 22;
                    cellVisited2[animC] = false;
                    animC = -1;
                    animE = 0;
                    currentLetter = (char) 0;
                    enteredName = "";
                }
            }
        }
        // The pause counts 22 down to 2, then forces a full repaint and returns animG to -1.
        if (animG > 2) {
            animG--;
        }
        if (animG == 2) {
            needsRefresh = true;
            musicOn3 = true;
            needsRowRedraw = true;
            animG = -1;
        }
        // Same exits as updateGame: resetLevel2 or a true drawTurnBanner ends the frame.
        if ((keyState & 32768) != 0) {
            resetLevel2();
            return;
        }
        if (drawTurnBanner()) {
            return;
        }
    }
}
