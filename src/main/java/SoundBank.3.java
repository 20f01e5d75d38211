/*
 * Runs two timed puzzle screens on a 130x130 area, each called once per frame and keeping all its
 * state in static fields. The row puzzle asks for four values, each (mpValues + attackValues) % 3,
 * to match expectedMove; a fire press starts a 12-frame check that reveals matching rows and shows
 * a percentage. The pipe puzzle holds a 4x4 grid of rotatable tiles: pathX gives each tile's piece
 * type, pathY its rotation, and connections packs per-side bits. Each frame drawPipePath traces
 * the flow recursively from a fixed entry left of tile 4 toward an exit right of tile 11. Static
 * tiles are drawn once into bufferGraphics; each frame copies background and draws moving parts
 * over it.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class SoundBank extends GameCanvas implements Runnable {
    /**
     * Most of these fields are shared frame-to-frame state; the shown methods treat negative
     * animTimer, animState and frameSkip as meaning idle.
     */
    public static int scrollLimit;
    public static int inputKey;
    public static String[] texts;
    public static int frameTick = 0;
    public static int maxPage;
    public static boolean gameOver = false;
    public static int frameCount = 0;
    public static int delayTicks = 0;
    public static Graphics screenGraphics;
    public static int difficulty;
    public static int bonusTimer;
    public static int bonus;
    public static int bonusA;
    public static int bonusB;
    public static int penaltyCount;
    public static int score;
    public static int endTick;
    public static int charPos;
    public static Sprite inventorySprite;
    /**
     * Per-row target, current and fixed values of the row puzzle; a row counts as matched when
     * (mpValues + attackValues) % 3 equals expectedMove.
     */
    public static int[] expectedMove;
    public static int[] mpValues;
    public static int[] attackValues;
    public static boolean[] revealed;
    public static int cursor;
    public static int colSpacing;
    public static int highestUnsolved;
    public static int itemCount;
    public static boolean initialized;
    public static boolean checked;
    public static boolean isFalling;
    /**
     * Check countdown: set to 12 on fire, counts down to 0 where rows are checked, then rests at
     * -1 which allows input again.
     */
    public static int frameSkip;
    public static int blinkTicks;
    public static int[] cursorBounds;
    public static Sprite bannerSprite;
    public static int blinkTick;
    public static int bulletCounter;
    public static int animState;
    public static int animFrame;
    /**
     * Read in row pairs: row animFrameA*2 holds each tile's piece type and row animFrameA*2+1 its
     * starting rotation.
     */
    public static final int[][] collisionMap;
    public static int[] pathX;
    public static int[] pathY;
    /**
     * Per tile and side (0 above, 1 right, 2 below, 3 left): bit 1 means a neighbour exists there,
     * bit 2 means the pipe opens there.
     */
    public static int[][] connections;
    public static int[] gridFlags;
    public static int animFrameA;
    public static int bossPhase;
    public static int animTimer;
    public static int animDirection;
    public static Image background;
    public static Graphics bufferGraphics;
    public static int keyState;

    /**
     * Steps the row puzzle one frame: counts down time, runs the check when frameSkip reaches 0,
     * draws the screen and then handles keys.
     */
    private static void updateGame() {
        int solved = 0;
        // The countdown only runs while no end animation is pending.
        if (animTimer < 0) {
            delayTicks--;
        }

        if (animTimer > 0) {
            animTimer--;
        }

        // Time has run out: start the 20-frame end animation with direction 1 and sound 4, once
        // only, since animTimer is no longer -1 after.
        if (delayTicks < 0) {
            delayTicks = 0;
            if (animTimer == -1) {
                animTimer = 20;
                animDirection = 1;
                pauseLoader();
                playSound(4);
            }
        }

        if (frameSkip >= 0) {
            frameSkip--;
        }

        int startCursor;
        // Check step: solved adds 3 per matching row, so four rows give 12 and itemCount =
        // 12*100/12 = 100; three rows give 9*100/12 = 75, so itemCount exceeds 80 only when all
        // four match.
        if (frameSkip == 0) {
            checked = true;

            for (startCursor = 0; startCursor < 4; startCursor++) {
                if ((mpValues[startCursor] + attackValues[startCursor]) % 3 == expectedMove[startCursor]) {
                    revealed[startCursor] = true;
                    solved += 3;
                }
            }

            // colSpacing becomes the lowest unrevealed row and highestUnsolved the highest, which
            // bound cursor moves and the up and down arrows; with all rows revealed they end at 4
            // and -1.
            while (colSpacing <= 3 && revealed[colSpacing]) {
                colSpacing++;
            }

            while (highestUnsolved >= 0 && revealed[highestUnsolved]) {
                highestUnsolved--;
            }

            itemCount = solved * 100 / 12;
            startCursor = cursor;

            // Advance the cursor cyclically to an unrevealed row; the break stops the loop when
            // every row is revealed.
            while (revealed[cursor]) {
                cursor++;
                cursor %= 4;
                if (cursor == startCursor) {
                    break;
                }
            }

            if (cursor != startCursor) {
                drawPlayerPanel();
            }
        }

        // A header is drawn on the frame after fire (frameSkip 11), on the check frame, and on
        // every frame after a full solve.
        if (frameSkip == 11 || frameSkip == 0 || itemCount > 80) {
            isFalling = true;
        }

        if (isFalling) {
            isFalling = false;
            if (frameSkip > 0) {
                drawRoundHeader(100, 98);
            } else if (itemCount > 80) {
                drawRoundHeader(100, 99);
            } else {
                drawRoundHeader(100, 97);
            }
        }

        screenGraphics.setClip(0, 0, 130, 130);
        screenGraphics.drawImage(background, 0, 0, 20);

        if (blinkTicks > 0) {
            blinkBanner();
        }

        if (checked) {
            // 100 is shown as 99 so the display stays at two digits.
            if (itemCount > 80) {
                if (itemCount >= 100) {
                    itemCount = 99;
                }

                screenGraphics.setColor(65280);
            } else {
                screenGraphics.setColor(16711680);
            }
            screenGraphics.drawString(String.valueOf(itemCount) +
                    "%", 42, 104, 40);
        }

        if (frameSkip <= 0) {
            // The weight abs(4 - delayTicks % 8) runs 4,3,2,1,0,1,2,3 over eight ticks, making the
            // cursor frame pulse between the two colours.
            screenGraphics.setColor(Sprite.blendColor(9814751, 1666982, abs
                    (4 - delayTicks % 8), 4));
            screenGraphics.drawRoundRect(61, cursorBounds[1] - 0, 57,
                    cursorBounds[3] + 0, 10, 10);
            screenGraphics.drawRoundRect(60, cursorBounds[1] - 1, 59,
                    cursorBounds[3] + 2, 10, 10);
        }

        int offset;
        if (frameSkip > 0) {
            // sliding bar animation while the answer is being checked
            screenGraphics.setClip(62, 25, 56, 80);
            // First half sweeps the three-stripe bar up: frameSkip 12 gives offset 80 (y 105, just
            // under the clip), frameSkip 7 gives 13 (y 38). Second half sweeps down: frameSkip 6
            // gives offset 110 (y -10), frameSkip 1 gives 18 (y 82).
            if (frameSkip > 6) {
                offset = (frameSkip - 6) * 80 / 6;
                screenGraphics.setColor(9814751);
                screenGraphics.fillRect(62, 25 + offset, 56, 2);
                screenGraphics.setColor(5086930);
                screenGraphics.fillRect(62, 27 + offset, 56, 2);
                screenGraphics.setColor(1666982);
                screenGraphics.fillRect(62, 29 + offset, 56, 3);
            } else {
                offset = frameSkip * 110 / 6;
                screenGraphics.setColor(1666982);
                screenGraphics.fillRect(62, 100 - offset, 56, 3);
                screenGraphics.setColor(5086930);
                screenGraphics.fillRect(62, 102 - offset, 56, 2);
                screenGraphics.setColor(9814751);
                screenGraphics.fillRect(62, 104 - offset, 56, 2);
            }
        } else {
            screenGraphics.setClip(0, 0, 130, 130);
            // If the cursor rests on a revealed row, move it to the next unrevealed one
            // cyclically.
            if (revealed[cursor]) {
                for (startCursor = 0; startCursor < 4; startCursor++) {
                    if (!revealed[(cursor + startCursor) % 4]) {
                        cursor = (cursor + startCursor) % 4;
                        break;
                    }
                }
            }

            if (!revealed[cursor]) {
                offset = cursorBounds[1] + (cursorBounds[3] >> 1);
                // Left arrow shows only when the row value can still go down (above 0), right
                // arrow only when it can go up (below 2), the same limits the left and right keys
                // obey.
                if ((mpValues[cursor] + attackValues[cursor]) % 3 > 0) {
                    inventorySprite.draw(screenGraphics, 13, 64 - (1 -
                            (delayTicks >> 1 & 3)), offset, 0, 0, 0);
                }

                if ((mpValues[cursor] + attackValues[cursor]) % 3 < 2) {
                    inventorySprite.draw(screenGraphics, 13, 116 + (2 -
                            (delayTicks >> 1 & 3)), offset, 1, 0, 0);
                }
            }

            // Up and down arrows show only when an unrevealed row lies past the cursor in that
            // direction.
            if (cursor > colSpacing) {
                inventorySprite.draw(screenGraphics, 14, 90, 25 - abs(1 -
                        (delayTicks >> 2 & 3)), 0, 0, 0);
            }

            if (cursor < highestUnsolved) {
                inventorySprite.draw(screenGraphics, 14, 90, 105 + abs(1 -
                        (delayTicks >> 2 & 3)), 2, 0, 0);
            }
        }

        drawTimer(1200, 8, true);
        screenGraphics.setColor(16711680);
        if (itemCount > 80) {
            if (animTimer == -1) {
                animTimer = 40;
                animDirection = -1;
                pauseLoader();
                playSound(5);
            }
        } else if (delayTicks == 0 && animTimer == -1) {
            animTimer = 20;
            animDirection = 1;
            pauseLoader();
            playSound(4);
        }

        // Fire is taken only while no end animation is running; exit is checked before the idle
        // keys.
        if ((keyState & 0x4020) != 0 && animTimer < 0) {
            playSound(20);
            frameSkip = 12;
        }  else if ((keyState & 0x10000) != 0) {
            exitToMenu();
            return;
        } else if (frameSkip < 0 && animTimer < 0) {
            startCursor = cursor;
            int startValue = mpValues[cursor];
            // Moving up steps one row, then keeps stepping back (+3 mod 4 equals -1) past revealed
            // rows; cursor > colSpacing keeps the first step at 0 or more.
            if ((keyState & 0x404) != 0 && cursor > colSpacing) {
                cursor--;
                do {
                    if (!revealed[cursor]) {
                        break;
                    }
                    cursor += 3;
                    cursor %= 4;
                } while (cursor != startCursor);
            } else if ((keyState & 0x900) != 0 && cursor < highestUnsolved) {
                cursor++;
                do {
                    if (!revealed[cursor]) {
                        break;
                    }
                    cursor++;
                    cursor %= 4;
                } while (cursor != startCursor);
            } else if (!revealed[cursor]) {
                if ((keyState & 0x1010) != 0 && (mpValues[cursor] +
                        attackValues[cursor]) % 3 > 0) {
                    // Adding 2 mod 3 subtracts 1 from the value; the guard keeps the sum in 0..2
                    // so the step never wraps.
                    mpValues[cursor] += 2;
                    mpValues[cursor] %= 3;
                } else if ((keyState & 0x2040) != 0 && (mpValues[cursor]
                        + attackValues[cursor]) % 3 < 2) {
                    mpValues[cursor]++;
                    mpValues[cursor] %= 3;
                }
            }

            // The side panel is redrawn only when the cursor or the value actually changed.
            if (cursor != startCursor || mpValues[cursor] != startValue) {
                drawPlayerPanel();
            }
        }

        if (drawAnimation()) {
            return;
        }

    }

    /**
     * Paints the static pipe board into bufferGraphics: each tile k sits at x = 41 + (k % 4)*16, y
     * = 43 + (k / 4)*16, with sprite frame pathX*8 + pathY*2; tile 6 of type 1 rotated 3 lands at
     * (73, 59) with frame 14.
     */
    private static void drawBoardBuffer() {
        drawRoundHeader(101, -1);
        inventorySprite.draw(bufferGraphics, 40, 65, 60, 0, 0, 0);
        bufferGraphics.setClip(0, 0, 130, 130);

        for (int k = 0; k < 16; k++) {
            int x = 41 + k % 4 * 16;
            int y = 43 + k / 4 * 16;
            inventorySprite.draw(bufferGraphics, 0 + pathX[k] * 4 * 2 +
                    pathY[k] * 2, x, y, 0, 0, 0);
        }

        drawTriangleRight(130);
    }

    /**
     * Steps the pipe puzzle one frame: counts down time, moves the cursor or rotates a tile,
     * traces the flow, draws the cursor and timer, and runs the reset animation.
     */
    private static void updatePlayScreen() {
        if (animTimer == -1 && animState < 0) {
            delayTicks--;
        } else if (animTimer > 0) {
            animTimer--;
        }

        // bossPhase counts down each frame; a move sets it to 0 and a rotation to 10, so the tile
        // highlight shows for one frame or eleven.
        bossPhase--;
        if (delayTicks < 0) {
            delayTicks = 0;
            if (animTimer == -1) {
                animTimer = 20;
                animDirection = 1;
                pauseLoader();
                playSound(4);
            }
        }

        screenGraphics.setClip(0, 0, 130, 130);
        screenGraphics.drawImage(background, 0, 0, 20);
        if (blinkTicks > 0) {
            blinkBanner();
        }

        if ((animTimer & 1) == 0 && animDirection == -1) {
            inventorySprite.draw(screenGraphics, 41, 65, 60, 0, 0, 0);
        }

        int carry;
        if (animTimer == -1 && animState < 0) {
            if ((keyState & 0x404) != 0) {
                // Adding 12 mod 16 moves up one row with wrap-around; adding 4 moves down. Left
                // and right wrap within the same row.
                cursor += 12;
                cursor %= 16;
                bossPhase = 0;
            } else if ((keyState & 0x900) != 0) {
                cursor += 4;
                cursor %= 16;
                bossPhase = 0;
            } else if ((keyState & 0x1010) != 0) {
                if (cursor % 4 == 0) {
                    cursor += 3;
                } else {
                    cursor--;
                }
                bossPhase = 0;
            } else if ((keyState & 0x2040) != 0) {
                if (cursor % 4 == 3) {
                    cursor -= 3;
                } else {
                    cursor++;
                }
                bossPhase = 0;
            } else if ((keyState & 0x4020) != 0) {
                // rotate the selected tile's pipe openings by one side
                playSound(22);
                // Each side's opening bit moves to the next side clockwise while its neighbour bit
                // stays, matching the pathY step below.
                carry = connections[cursor][3];
                connections[cursor][3] = connections[cursor][2] & 2 |
                        connections[cursor][3] & 1;
                connections[cursor][2] = connections[cursor][1] & 2 |
                        connections[cursor][2] & 1;
                connections[cursor][1] = connections[cursor][0] & 2 |
                        connections[cursor][1] & 1;
                connections[cursor][0] = carry & 2 | connections[cursor][0]
                        & 1;
                pathY[cursor]++;
                pathY[cursor] %= 4;
                bossPhase = 10;
                blinkTick = 0;
                int slotX = 41 + cursor % 4 * 16;
                int slotY = 43 + cursor / 4 * 16;
                bufferGraphics.setClip(0, 0, 130, 130);
                // Sprite 43 clears the cell in the buffer before the rotated pipe is drawn over
                // it.
                inventorySprite.draw(bufferGraphics, 43, slotX, slotY, 0, 0, 0);
                inventorySprite.draw(bufferGraphics, 0 + pathX[cursor] * 4
                        * 2 + pathY[cursor] * 2, slotX, slotY, 0, 0, 0);
            }
        }

        screenGraphics.setColor(16711680);
        // gridFlags is rebuilt each frame so the trace can mark visited tiles afresh.
        gridFlags = null;
        gridFlags = new int[16];
        // The trace is drawn while idle, on even frames of the last 20 frames of a 40-frame end
        // (animTimer 40 down to 21), and in the on halves of the animState blink.
        if (animState < 0 && (animTimer < 0 || animTimer > 20 && (animTimer
                & 1) == 0) || animState >= 0 && animState % 4 < 2) {
            blinkTick++;
            bulletCounter = 0;
            drawPipePath(-1, 4, (connections[4][3] & 2) == 2, 0);
            // animTimer is 40 here only when this frame's trace reached the exit, so the sound
            // plays once.
            if (animTimer == 40) {
                pauseLoader();
                playSound(5);
            }
        }

        // blinkTick wraps at twice the deepest depth plus two, so the white pulse walks every
        // segment, two halves each; a path of depth 3 cycles 0..7.
        blinkTick %= 2 * (bulletCounter + 1);
        screenGraphics.setClip(0, 0, 130, 130);
        int cursorX = 41 + cursor % 4 * 16;
        int cursorY = 43 + cursor / 4 * 16;
        if (bossPhase >= 0 && delayTicks % 4 < 2) {
            inventorySprite.draw(screenGraphics, 1 + pathX[cursor] * 4 * 2 +
                    pathY[cursor] * 2, cursorX, cursorY, 0, 0, 0);
        }

        // The three tests together hold only while delayTicks is below 100; then the banner uses
        // frames 0, 3 and 4, otherwise frames 0, 1 and 2.
        if (delayTicks / 6000 == 0 && delayTicks / 600 % 10 == 0
                && delayTicks % 600 / 100 == 0) {
            carry = delayTicks % 3;
            if (carry > 0) {
                carry += 2;
            }

            bannerSprite.frame = carry;
        } else {
            bannerSprite.frame = delayTicks % 6 / 2;
        }

        bannerSprite.draw(screenGraphics, 0, cursorX, cursorY, 0, 0, 0);
        // animState counts down from 32 after a four-way tile is reached: on its on halves the
        // text 102 blinks, on the others that tile is redrawn over the trace.
        if (animState >= 0) {
            int animX = 41 + animFrame % 4 * 16;
            carry = 43 + animFrame / 4 * 16;
            if (animState % 4 < 2) {
                screenGraphics.setColor(16711680);
                screenGraphics.setFont(Font.getFont(0, 1, 0));
                screenGraphics.drawString(getString(2, 102), 65, 32, 17);
            } else {
                inventorySprite.draw(screenGraphics, 0 + pathX[animFrame] * 4
                        * 2 + pathY[animFrame] * 2, animX, carry, 0, 0, 0);
            }
        }

        if (animState == 0) {
            // reset every tile to its starting rotation
            pauseLoader();
            bufferGraphics.setClip(0, 0, 130, 130);

            for (int k = 0; k < 16; k++) {
                // Only the rotation is restored; the sides are zeroed first because
                // setTileConnections only ORs bits in.
                pathY[k] = collisionMap[animFrameA * 2 + 1][k];
                connections[k][0] = 0;
                connections[k][1] = 0;
                connections[k][2] = 0;
                connections[k][3] = 0;
                setTileConnections(k);
                int x = 41 + k % 4 * 16;
                int y = 43 + k / 4 * 16;
                inventorySprite.draw(bufferGraphics, 43, x, y, 0, 0, 0);
                inventorySprite.draw(bufferGraphics, 0 + pathX[k] * 4 * 2 +
                        pathY[k] * 2, x, y, 0, 0, 0);
            }
        }

        // Decremented every frame, so animState is 0 on exactly one frame and then stays negative.
        animState--;
        drawTimer(600, 10, false);
        if ((keyState & 0x10000) != 0) {
            exitToMenu();
            return;
        }

        if (drawAnimation()) {
            return;
        }

    }

    /**
     * Traces the flow from fromTile into tile and recurses into each open neighbour, drawing a
     * line per step; tile -2 is the exit right of tile 11 and fromTile -1 the entry left of tile
     * 4. lit is true when the entered side opens back toward the previous tile.
     */
    private static void drawPipePath(int fromTile, int tile, boolean lit,
            int depth) {
        // A tile met twice is treated as unlit, which stops recursion there and keeps loops in the
        // grid from recursing forever.
        if (tile != -2) {
            if (gridFlags[tile] == 1) {
                lit = false;
            } else {
                gridFlags[tile] = 1;
            }
        } else if (animTimer == -1 && animState < 0) {
            animTimer = 40;
            animDirection = -1;
        }

        // bulletCounter keeps the deepest depth reached this frame for the pulse wrap in
        // updatePlayScreen.
        if (depth > bulletCounter) {
            bulletCounter = depth;
        }

        boolean clip = true;
        if (tile != -2) {
            // A neighbour index such as tile - 4 is read only after bit 1 on that side proves the
            // neighbour exists, so it stays within 0..15.
            if (fromTile == tile - 4 && (connections[tile][0] & 3) == 3) {
                if ((connections[tile - 4][2] & 3) == 3) {
                    clip = false;
                }
            }

            if (fromTile == tile + 1 && (connections[tile][1] & 3) == 3) {
                if ((connections[tile + 1][3] & 3) == 3) {
                    clip = false;
                }
            }

            if (fromTile == tile + 4 && (connections[tile][2] & 3) == 3) {
                if ((connections[tile + 4][0] & 3) == 3) {
                    clip = false;
                }
            }

            if (fromTile == tile - 1 && (connections[tile][3] & 3) == 3) {
                if ((connections[tile - 1][1] & 3) == 3) {
                    clip = false;
                }
            }

            // Side 1 equal to 2 means an opening with no neighbour, which on tile 11 is the exit.
            if (tile == 11 && connections[tile][1] == 2) {
                clip = false;
            }

            if (!lit) {
                clip = true;
            }

            if (tile == -2) {
                clip = false;
            }
        }

        int cx;
        int cy;
        if (clip) {
            // With a clip, the clip rectangle starts at the previous cell's top-left corner; the
            // entry cell is at (25, 59).
            if (fromTile == -1) {
                cx = 25;
                cy = 59;
            } else {
                cx = 41 + fromTile % 4 * 16;
                cy = 43 + fromTile / 4 * 16;
            }

            screenGraphics.setClip(cx - 8, cy - 8, 16, 16);
        } else {
            screenGraphics.setClip(0, 0, 130, 130);
        }

        // Reaching a four-way tile while no reset is running starts the 32-frame reset at that
        // tile and cancels any pending end.
        if (tile != -2 && pathX[tile] == 4) {
            playSound(18);
            if (animState < 0) {
                animState = 32;
                animFrame = tile;
                animTimer = -1;
            }
        }

        int toX;
        int toY;
        int fromX;
        int fromY;
        if (tile != -2 && fromTile != -1) {
            toX = 41 + tile % 4 * 16;
            toY = 43 + tile / 4 * 16;
            fromX = 41 + fromTile % 4 * 16;
            fromY = 43 + fromTile / 4 * 16;
        } else if (tile == -2) {
            // Exit segment runs from the centre of tile 11 (89, 75) to x 100; entry segment runs
            // from (25, 59) to the centre of tile 4 (41, 59).
            fromX = 89;
            fromY = 75;
            toX = 100;
            toY = 75;
        } else {
            fromX = 25;
            fromY = 59;
            toX = 41;
            toY = 59;
        }

        if (animState < 0) {
            screenGraphics.setColor(65280);
        } else {
            screenGraphics.setColor(16711680);
        }

        for (int k = 0; k < 1; k++) {
            screenGraphics.drawLine(fromX + k, fromY + k, toX + k, toY + k);
        }

        int x;
        // The pulse lights the first half of the segment on even blinkTick and the second half on
        // odd.
        if (depth == blinkTick / 2) {
            screenGraphics.setColor(16777215);
            if ((blinkTick & 1) == 0) {
                for (x = 0; x < 1; x++) {
                    screenGraphics.drawLine(fromX + x, fromY + x, (toX +
                            fromX >> 1) + x, (toY + fromY >> 1) + x);
                }
            } else {
                for (x = 0; x < 1; x++) {
                    screenGraphics.drawLine((toX + fromX >> 1) + x, (toY +
                            fromY >> 1) + x, toX + x, toY + x);
                }
            }
        }

        if (tile != -2) {
            int tileX = 41 + tile % 4 * 16;
            int tileY = 43 + tile / 4 * 16;
            screenGraphics.setClip(0, 0, 130, 130);
            if (lit) {
                // follow every connected neighbour that is not where we came from
                if (fromTile != tile - 4 && (connections[tile][0] & 3) == 3) {
                    drawPipePath(tile, tile - 4, (connections[tile - 4][2]
                            & 3) == 3, depth + 1);
                }

                if (fromTile != tile + 1 && (connections[tile][1] & 3) == 3) {
                    drawPipePath(tile, tile + 1, (connections[tile + 1][3] &
                            3) == 3, depth + 1);
                }

                if (fromTile != tile + 4 && (connections[tile][2] & 3) == 3) {
                    drawPipePath(tile, tile + 4, (connections[tile + 4][0]
                            & 3) == 3, depth + 1);
                }

                if (fromTile != tile - 1 && (connections[tile][3] & 3) == 3) {
                    drawPipePath(tile, tile - 1, (connections[tile - 1][1]
                            & 3) == 3, depth + 1);
                }

                // Tile 11 with an unmatched right opening leads on to the exit.
                if (tile == 11 && connections[tile][1] == 2) {
                    drawPipePath(tile, -2, true, depth + 1);
                }

                screenGraphics.setClip(0, 0, 130, 130);
                // The tile sprite is drawn after the recursion so it lies over the lines that
                // leave it.
                inventorySprite.draw(screenGraphics, 44, tileX, tileY, 0, 0, 0);
            } else {
                inventorySprite.draw(screenGraphics, 42, tileX, tileY, 0, 0, 0);
            }
        }
    }

    // bit 1: a neighbour exists on that side, bit 2: the pipe opens to that side
    private static void setTileConnections(int tile) {
        // Edge tiles get no neighbour bit toward the edge: row 0 has none on side 0, column 3 none
        // on side 1.
        if (tile / 4 != 0) {
            connections[tile][0] = 1;
        }

        if (tile / 4 != 3) {
            connections[tile][2] = 1;
        }

        if (tile % 4 != 0) {
            connections[tile][3] = 1;
        }

        if (tile % 4 != 3) {
            connections[tile][1] = 1;
        }

        // Piece types open these sides relative to rotation r = pathY: 0 opens r and r+2, 1 opens
        // r+1 and r+2, 2 opens all but r, 3 opens r+2 only, 4 opens all four. Type 1 with r = 0
        // opens right and below.
        if (pathX[tile] == 0) {
            connections[tile][pathY[tile]] |= 2;
            connections[tile][(pathY[tile] + 2) % 4] |= 2;
        } else if (pathX[tile] == 1) {
            connections[tile][(pathY[tile] + 1) % 4] |= 2;
            connections[tile][(pathY[tile] + 2) % 4] |= 2;
        } else if (pathX[tile] == 2) {
            connections[tile][(pathY[tile] + 1) % 4] |= 2;
            connections[tile][(pathY[tile] + 2) % 4] |= 2;
            connections[tile][(pathY[tile] + 3) % 4] |= 2;
        } else if (pathX[tile] == 3) {
            connections[tile][(pathY[tile] + 2) % 4] |= 2;
        } else if (pathX[tile] == 4) {
            connections[tile][0] |= 2;
            connections[tile][1] |= 2;
            connections[tile][2] |= 2;
            connections[tile][3] |= 2;
        }
    }

    /**
     * Sets up the pipe puzzle from the layout pair animFrameA in collisionMap, puts the cursor on
     * the entry tile 4 and sets the time limit; it must run before updatePlayScreen or
     * drawBoardBuffer since both index these arrays.
     */
    private static void initLevel() {
        initialized = true;
        animState = -1;
        animFrame = 0;
        animDirection = -1;
        pathX = new int[16];
        pathY = new int[16];
        connections = new int[16][4];
        cursor = 4;

        for (int k = 0; k < 16; k++) {
            pathX[k] = collisionMap[animFrameA * 2 + 0][k];
            pathY[k] = collisionMap[animFrameA * 2 + 1][k];
            setTileConnections(k);
        }

        animTimer = -1;
        bossPhase = -1;
        // Time limit shrinks with difficulty: 0 gives 3000/5 = 600 ticks, 1 gives 500.
        delayTicks = 3000 / (5 + difficulty);
    }

    /**
     * Paints header 93 and sprite 24 at (65, 65) into bufferGraphics, then calls
     * drawTriangleRight(130).
     */
    private static void drawPauseScreen() {
        drawRoundHeader(93, -1);
        inventorySprite.draw(bufferGraphics, 24, 65, 65, 0, 0, 0);
        drawTriangleRight(130);
    }

}
