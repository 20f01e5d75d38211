/*
 * Runs the camera, sprite updates and scrolling tile renderer of a Nokia full-screen canvas game,
 * and also maps keys to bitmasks and reads packed little-endian string tables. updateCamera sets
 * negated camera offsets in 8-bit fixed point, following the player, a focus sprite or an eased
 * target. moveViewTo refreshes a 192x192 wrap-around back buffer of 16-pixel tiles, and
 * drawBackground copies that buffer to the 176x208 screen in four pieces. All state is static and
 * shared, so the back-buffer cell fields, the dirty rectangle and the clip fields must stay
 * consistent between calls. Key callbacks only record bitmasks for the frame logic to read.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static String gameCode = "MI3";
    public static int dragTicks;
    public static int cameraY2;
    public static boolean soundEnabled;
    public static int frameCounter = 0;
    public static int cursorX;
    public static Sprite textRenderer;
    public static Sprite[] effects = new Sprite[4];
    public static Sprite2 bundle;
    public static Sprite2 player;
    public static Sprite2 focusSprite;
    public static int phase;
    public static int[][] flagGrid;
    public static int cursor2;
    public static int colCount;
    public static Graphics screenGraphics;
    public static int dragDelta;
    public static Sprite2[] actorsB;
    public static Sprite2[] activeSprites;
    public static int activeCount;
    public static int activeCount2;
    public static Sprite2[] actorsE;
    public static int actorCountE;
    public static int actorCountF;
    public static Sprite2[] actorsK;
    public static int actorCountJ;
    public static byte[] stringBuffer;
    public static int cellCols;
    public static int cellRows;
    public static short[] shortTable;
    public static byte[] byteBuffer;
    public static boolean frozen;
    public static boolean followingTarget;
    public static int damageDealt;
    public static int damageTaken;
    public static int killCount;
    public static int deathCount;
    public static int respawnTimer;
    public static int downHoldTicks;
    public static Image backBuffer;
    public static Graphics bufferGraphics;
    /**
     * backY holds the buffer's top-left cell column and backX its cell row. When both are -1, no
     * buffer content is reused and moveViewTo does a full redraw.
     */
    public static int backX;
    public static int backY;
    /**
     * backHeight and backWidth hold the last pixel X and Y passed to moveViewTo. They are used to
     * tell the scroll direction.
     */
    public static int backWidth;
    public static int backHeight;
    /**
     * Rectangle that drawTileImage clamps every screen copy to.
     */
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    /**
     * A dirtyLeft of -1 means there is no pending dirty cell rectangle.
     */
    private static int dirtyLeft;
    private static int dirtyTop;
    private static int dirtyRight;
    private static int dirtyBottom;
    public static int cameraX;
    public static int cameraY;
    public static int animStepX;
    public static int animStepY;
    public static int frameTick;
    public static int keyPressedMask;
    public static int keyState;
    public static int buttonState;
    /**
     * Collects releases of keys not yet present in keyPressedMask, so a very short tap is not
     * lost.
     */
    public static int keysPendingRelease;
    /**
     * While this is positive, keyPressed and keyRepeated are ignored.
     */
    public static int delayTicks;
    public static byte[][] packedTiles;
    public static short[][] packedShorts;
    /**
     * Fixed-point offsets use 8 fractional bits, so 22528 is 88 pixels, half of the 176-pixel
     * screen clip width.
     */
    private static void updateCamera() {
        if (followingTarget) {
            // Eases toward the target by 1024 per call. For example, cameraX 0 with damageDealt
            // 3000 goes to -1024, then -2048, and then snaps to -3000 once within 1024.
            if (absoluteValue(cameraX + damageDealt) > 1024) { cameraX = (cameraX < (-damageDealt)) ? (cameraX + 1024) : (cameraX - 1024); } else { cameraX = (-damageDealt); }
            if (absoluteValue(cameraY + damageTaken) > 1024) {
                cameraY = (cameraY < (-damageTaken)) ? (cameraY + 1024) : (cameraY - 1024);
                return;
            }
            cameraY = (-damageTaken); return;
        }

        else if (frozen) return;
        else if (player.typeId == 20510) {
            // Moves bundle.y and player.y by cursorX in opposite directions.
            if (player.mode != 16 && player.kind != 4) if (phase != 1 && dragTicks == 0 && !soundEnabled) { bundle.y += cursorX; player.y -= cursorX; }

            if (dragTicks != 0 || soundEnabled) {
                if (absoluteValue(bundle.y + damageTaken) > 1024) { bundle.y = (bundle.y < (-damageTaken)) ? (bundle.y + 1024) : (bundle.y - 1024); } else { bundle.y = (-damageTaken); }
            }
            // The camera copies bundle.y vertically and is centred on the player's angle
            // horizontally.
            cameraY = bundle.y; cameraX = 22528 + (-player.angle); return;
        }

        if (!followingTarget && focusSprite != null && (dragDelta) < 0) {
            // Both branches set cameraX to 22528 minus focusSprite.x, so any offset centres the
            // focus sprite.
            if (absoluteValue(focusSprite.x - (-cameraX + 22528)) > 0) { if (focusSprite.x < -cameraX + 22528) { cameraX = -(focusSprite.x - 22528); } else { cameraX = -(focusSprite.x + 22528 - 45056); } }

            if (absoluteValue(focusSprite.y - (-cameraY + 22400)) > 0) { cameraY = -(focusSprite.y - 22400); return; }
            return;
        } else
        {
            Sprite2 hero = player;
            if (player.mode == 101)
            {
                // Bit 1 of hero.flags picks one of two horizontal placements of the hero on
                // screen.
                cameraX = ((hero.flags & 1) == 0 ? 4096 : 40960) + (-hero.x);
            }
            else {
                // If either neighbour sprite is missing or has kind 13, the hero is offset by
                // facing, except for kinds 6 and 11, which stay centred.
                if (Sprite2.leftSprite == null || Sprite2.leftSprite.kind == 13 || Sprite2.rightSprite == null || Sprite2.rightSprite.kind == 13) {
                    if (hero.kind == 6 || hero.kind == 11) cameraX = 22528 + (-hero.x);
                    else cameraX = ((hero.flags & 1) == 0 ? 14848 : 29952) + (-hero.x);
                }
                else {
                    cameraX = 22528 + (-hero.x);
                }
            }

            cameraY = 29696 + (-hero.y);
            // Flag 0x20000 lifts the view by 8192 while the hero is alive. A hero with no health
            // is recentred horizontally.
            if (followingTarget || player.health > 0) { if ((hero.flags & 0x20000) != 0) { cameraY -= 8192; } } else cameraX = 22528 + (-hero.x);
            // Each counter counts consecutive ticks that one of a pair of keys is held, for
            // example 0x1010 is code -3 or digit '4', and resets to zero on release.
            if ((keyPressedMask & 0x1010) != 0) killCount++; else killCount = 0;
            if ((keyPressedMask & 0x2040) != 0) deathCount++; else deathCount = 0;
            if ((keyPressedMask & 0x404) != 0) respawnTimer++; else respawnTimer = 0;
            if ((keyPressedMask & 0x900) != 0) downHoldTicks++; else downHoldTicks = 0;
            // The look-ahead ramps over six ticks. A counter of 3 adds 12288*3/6 = 6144, and from
            // 6 on it adds the full 12288. Opposite keys cancel.
            cameraX += killCount < 6 ? 12288 * killCount / 6 : 12288; cameraX -= deathCount < 6 ? 12288 * deathCount / 6 : 12288;
            cameraY += respawnTimer < 6 ? 4096 * respawnTimer / 6 : 4096; cameraY -= downHoldTicks < 6 ? 12288 * downHoldTicks / 6 : 12288;
        }
    }

    /**
     * Updates up to 48 actorsB entries that have flag 1, then the activeSprites that have flag
     * 0x40000000 or flag 1, or all of them while frozen.
     */
    private static void updateSprites() {
        for (int i = 0; i < 48; i++) { Sprite2 sprite; if ((sprite = actorsB[i]) != null && sprite.hasFlag(1)) sprite.update(); }
        for (int index = 0; index < activeCount; index++) {
            Sprite2 sprite;
            if (((((sprite = activeSprites[index]).flags & 0x40000000) != 0 || sprite.hasFlag(1)) || frozen)) {
                // Outside editorMode every selected sprite updates. In editorMode, typeIds 19211,
                // 1042, 1043 and 19224 are limited to every third frameTick unless their kind or
                // idle state exempts them.
                if ((!Sprite2.editorMode || (sprite.typeId != 19211 || ((!sprite.isIdle() || activeSprites[index].kind != 0) && (absoluteValue(frameTick) % 3 == 0 || sprite.kind == 3 || sprite.kind == 2 || sprite.kind == 0))) && (sprite.typeId != 1042 || (!sprite.isIdle() && absoluteValue(frameTick) % 3 == 0)) && (sprite.typeId != 1043 || (!sprite.isIdle() && absoluteValue(frameTick) % 3 == 0)) && (sprite.typeId != 19224 || sprite.kind == 0 || sprite.kind == 7 || absoluteValue(frameTick) % 3 == 0)))
                    sprite.update();
            }
        }
    }

    /**
     * Returns -1 outside the grid. Otherwise the cell's unsigned byte indexes shortTable; a
     * negative entry gives 0, and any other entry indexes stringBuffer.
     */
    public static int tileTypeAt(int x, int y) { if (x >= 0 && x < cellCols && y >= 0 && y < cellRows) { short tile; if ((tile = shortTable[(int) (byteBuffer[x + (y * cellCols)] & 0xFF)]) < 0) return 0; else { return stringBuffer[tile]; } } else return -1; }

    // Redraws only the tile strips newly exposed in the wrap-around 192x192 back buffer.
    private static void moveViewTo(int targetX, int targetY) {
        // Targets are in pixels and >>4 turns them into 16-pixel cells, so the buffer holds a
        // 12x12 cell window.
        int cellX = targetX >> 4, cellY = targetY >> 4, prevCellX = backHeight >> 4, prevCellY = backWidth >> 4;
        // A pending dirty rectangle is cut to the visible window and redrawn, or dropped if it
        // lies outside. With nothing pending and no change of cell, only the pixel position is
        // stored.
        if (dirtyLeft != -1) { if (Sprite2.overlapsRect(dirtyLeft, dirtyRight, dirtyTop, dirtyBottom, cellX, cellX + 12, cellY, cellY + 12)) { if (dirtyLeft < cellX) { dirtyLeft = cellX; } if ((dirtyTop < cellY)) { dirtyTop = cellY; } if (dirtyRight > cellX + 12) { dirtyRight = cellX + 12; } if (dirtyBottom > cellY + 12) { dirtyBottom = cellY + 12; } redrawRegion(dirtyLeft, dirtyTop, dirtyRight, dirtyBottom); }  else { dirtyLeft = -1; } } if (dirtyLeft == -1) if (cellX == backY && cellY == backX) { backHeight = targetX; backWidth = targetY; return; }

        // A move of fewer than 12 cells on both axes redraws just the new column strip and row
        // strip. Otherwise all 12x12 cells are redrawn.
        if ((backY != -1 || backX != -1) && absoluteValue(cellX - prevCellX) < 12 && absoluteValue(cellY - prevCellY) < 12) {
            int startX = (targetX >= backHeight) ? prevCellX : cellX, startY = (targetY >= backWidth) ? prevCellY : cellY;
            int oppX = cellX + prevCellX - startX, oppY = cellY + prevCellY - startY;
            int edgeX = (backHeight < targetX) ? (startX + 12) : startX, edgeY;
            // Example moving right from cell 10 to 12: startX 10, oppX 12, edgeX 22, farX 24, so
            // columns 22 and 23 are redrawn. A move inside one cell gives an empty strip, which is
            // widened by one column.
            int farX = edgeX - startX + oppX, farY; if (edgeX == farX) { if (targetX > backHeight) edgeX--; else if (targetX < backHeight) farX++; }
            edgeY = backWidth <= targetY ? oppY : startY; farY = edgeY + 12; redrawRegion(edgeX, edgeY, farX, farY);
            // The row strip covers the columns outside the column strip. When the row is
            // unchanged, altTop equals altBottom and redrawRegion returns at once.
            int altX = oppX, altRight = startX + 12, altTop = (backWidth < targetY) ? (startY + 12) : startY, altBottom = (backWidth < targetY) ? (oppY + 12) : oppY;
            if (altTop == altBottom) { if (targetY > backWidth) altTop--; else if (targetY < backWidth) altBottom++; }
            redrawRegion(altX, altTop, altRight, altBottom);
        } else redrawRegion(cellX, cellY, cellX + 12, cellY + 12);
        backY = cellX; backX = cellY; backHeight = targetX; backWidth = targetY;

        if (actorCountE > 0 || actorCountJ > 0) {
            // The buffer wraps at 192 pixels, so the sprites are drawn in four quadrants split at
            // the window's wrapped origin.
            int offX = cellX * 16 % 192, offY = cellY * 16 % 192;
            drawSprites(0, 0, offX, offY, offX - 192, offY - 192);
            drawSprites(offX, 0, 192 - offX, offY, offX, offY - 192);
            drawSprites(0, offY, offX, 192 - offY, offX - 192, offY);
            drawSprites(offX, offY, 192 - offX, 192 - offY, offX, offY);
        }
    }

    /**
     * right and bottom are exclusive and are clamped to the map size. left and top are not
     * clamped.
     */
    private static void redrawRegion(int left, int top, int right, int bottom) { if (right > cellCols) right = cellCols; if (bottom > cellRows) bottom = cellRows;

        if (left == right || top == bottom) return;



        bufferGraphics.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight()); bufferGraphics.clipRect(0, 0, 192, 192);

        for (int col = left; col < right; col++) {
            for (int row = top; row < bottom; row++) {
                int tileIndex = col + row * cellCols;
                // Tiles land at wrapped positions, so column 13 draws at pixel 16.
                int px = col * 16 % 192, py = row * 16 % 192;
                drawTile(bufferGraphics, tileIndex, px, py);
            }
        }

        // Passes the redrawn cell range to every actor in actorsE and actorsK.
        for (int index = 0; index < actorCountE; index++) { actorsE[index].setClip(left, top, right, bottom); }

        for (int index = 0; index < actorCountJ; index++) { actorsK[index].setClip(left, top, right, bottom); }
    }

    /**
     * Draws flag-8 actors into one clipped quadrant of the back buffer. It temporarily points
     * bundle, the view origin, at buffer coordinates and restores it afterwards.
     */
    private static void drawSprites(int x, int y, int w, int h, int offsetX, int offsetY) {
        if (w > 0 && h > 0) { bufferGraphics.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight()); bufferGraphics.clipRect(x, y, w, h);
            int savedX = bundle.x, savedY = bundle.y;
            // The shift applies after the subtraction. The cell column becomes pixels, backY<<12
            // being cells times 16 times 256, offset by the quadrant's pixel shift.
            bundle.x = -(backY << 12) + (offsetX - 0 << 8);
            bundle.y = -(backX << 12) + (offsetY - 0 << 8);

            for (int i = 0; i < actorCountE; i++) { if (actorsE[i].hasFlag(8)) actorsE[i].draw(bufferGraphics); }
            for (int i = 0; i < actorCountJ; i++) { if (actorsK[i].hasFlag(8)) actorsK[i].draw(bufferGraphics); }
            bundle.x = savedX; bundle.y = savedY; } else return;
        }

    private static void drawBackground() {
        // The shift applies to the sum, (bundle.y + cameraY2) >> 8.
        int offX = (-(bundle.x >> 8)) % 192, offY = (-(bundle.y + cameraY2 >> 8)) % 192;
        // Example: bundle.x of -(50<<8) gives offX 50, so the first piece is 142 pixels wide and
        // starts at buffer column 50, and the second is 50 pixels wide and shows columns 0 to 49
        // at screen x 142.
        int widthA = 192 - offX, widthB = 192 - widthA;
        int heightA = 192 - offY, heightB = 192 - heightA;
        drawTileImage(0, 0, widthA, heightA, 0 + (-offX), 0 + (-offY));
        drawTileImage(0 + widthA, 0, widthB, heightA, 0 + widthA, 0 + (-offY));
        drawTileImage(0, 0 + heightA, widthA, heightB, 0 + (-offX), 0 + heightA);
        drawTileImage(0 + widthA, 0 + heightA, widthB, heightB, 0 + widthA, 0 + heightA);
    }

    private static void drawTileImage(int x, int y, int w, int h, int srcX, int srcY) {
        // Cuts the piece to the clip rectangle by moving the left or top edge and shrinking the
        // size to match.
        if (x < clipX) { w = (w - clipX) + (x); x = (clipX); } if (y < clipY) { h = (h - clipY) + (y); y = (clipY); }
        if (x + w > clipX + clipW) w = (clipX + clipW) - (x);
        if (y + h > clipY + clipH) h = (clipY + clipH) - (y);
        // Anchor 20 is Graphics.TOP|Graphics.LEFT. The blit is limited to the 176x208 screen and
        // the piece.
        if (w > 0 && h > 0) { screenGraphics.setClip(0, 0, 176, 208); screenGraphics.clipRect(x, y, w, h); screenGraphics.drawImage(backBuffer, srcX, srcY, 20); } else return;
    }

    public static void setView(int viewX, int viewY) { animStepX = viewX; animStepY = viewY; }

    /**
     * Clears all key state so that nothing pressed before the delay carries over.
     */
    private static void setDelay(int delay) { delayTicks = delay; keyPressedMask = 0; keyState = 0; buttonState = 0; }

    public final void keyPressed(int keyCode) { if (delayTicks > 0) return;
        // Replaces buttonState with the single key's mask, not adding to it.
        buttonState = keyCodeToMask(keyCode);
    }

    public final void keyRepeated(int keyCode) { if (delayTicks > 0) return;
        buttonState = keyCodeToMask(keyCode);
    }

    public final void keyReleased(int keyCode) { int mask = keyCodeToMask(keyCode);
        // A key already seen in keyPressedMask is cleared from buttonState. Otherwise the release
        // is deferred through keysPendingRelease.
        if ((keyPressedMask & mask) != 0) buttonState &= (~mask);
        else keysPendingRelease |= (mask);
    }

    /**
     * Digit keys '0' to '9' (codes 48 to 57) map to bits 1 through 512, '*' to 0x40000 and '#' to
     * 0x80000. Negative device codes have their own bits, and unknown codes give 0.
     */
    private static int keyCodeToMask(int keyCode) {
        switch (keyCode) {
            case -666:
                return 0x20000;
            case -11:
                return 0x200000;
            case -10:
                return 0x100000;
            case -7:
                return 0x8000;
            case -6:
                return 0x10000;
            case -5:
                return 0x4000;
            case -4:
                return 0x2000;
            case -3:
                return 0x1000;
            case -2:
                return 0x800;
            case -1:
                return 0x400;
            case 35:
                return 0x80000;
            case 42:
                return 0x40000;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                return 0;
        }
    }

    private static void loadStringTable(int index, byte[] chars, byte[] offsets) {
        // offsets starts with a little-endian count followed by that many 16-bit end offsets. A
        // negative count makes the array allocation throw.
        packedTiles[index] = chars; short count = readShort(offsets, 0); packedShorts[index] = new short[count];
        // Entry i is read at byte (i+1)*2, because the shift applies after the addition.
        for (int i = 0; i < count; i++) packedShorts[index][i] = readShort(offsets, i + 1 << 1);
    }

    /**
     * Drops both arrays for the slot and asks the VM to collect.
     */
    private static void unloadStringTable(int index) { packedShorts[index] = null; packedTiles[index] = null; System.gc(); }

    /**
     * String i runs from the previous end offset, or 0, to its own end minus one terminator byte.
     * Offsets {4, 9} give lengths 3 and 4. Bad slot or index values return "".
     */
    public static String getString(int index, int stringIndex) { if (index >= 0 && index < 5 && packedTiles[index] != null) { if (stringIndex >= 0 && stringIndex < packedShorts[index].length) { int start = stringIndex == 0 ? 0 : packedShorts[index][stringIndex - 1] & 0xFFFF, length = (packedShorts[index][stringIndex] & 0xFFFF) - start - 1; return length == 0 ? "" : new String(packedTiles[index], start, length); } else return ""; }  else return ""; }

    /**
     * Writes value little-endian and returns the position after the fourth byte.
     */
    private static int writeInt(byte[] buf, int pos, int value) { buf[pos++] = (byte) (value & 0xFF); buf[pos++] = (byte) (value >>> 8 & 0xFF); buf[pos++] = (byte) (value >>> 16 & 0xFF); buf[pos++] = (byte) (value >>> 24 & 0xFF); return pos; }

    /**
     * Little-endian and sign-extended. Callers mask with 0xFFFF for unsigned offsets.
     */
    public static short readShort(byte[] buf, int pos) { return (short) ((buf[pos++] & 0xFF) | ((buf[pos] & 0xFF) << 8)); }

    /**
     * Reads four bytes little-endian, with the top byte supplying the sign.
     */
    private static int readInt(byte[] buf, int pos) { return (buf[pos++] & 0xFF) | ((buf[pos++] & 0xFF) << 8) | ((buf[pos++] & 0xFF) << 16) | ((buf[pos] & 0xFF) << 24); }
}
