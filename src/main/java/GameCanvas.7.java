/*
 * Runs a Nokia full-screen canvas game whose state lives entirely in static fields shared by every
 * method. initWord sets up a word-pick minigame, drawClock draws its countdown, and drawTurnBanner
 * flashes the result and ends the round once the banner timer reaches zero. Each frame,
 * updateScroll eases the fixed-point camera toward its target and clamps it to the map. It then
 * builds the clip rectangle and paints tiles, background objects, effects and actors in layer
 * order, followed by optional scanlines. drawOverlay paints the curtain bars and one of two HUD
 * layouts, repainting only the regions whose dirtyFlags bits are set. setPendingAction and
 * clearPendingAction control the message box at the top of the screen.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

/**
 * Every member shown is static, so all methods share one set of fields, and the order in which a
 * frame calls them decides what ends up on screen.
 */
public final class GameCanvas extends FullCanvas
    implements Runnable
{

    /**
     * Builds three four-letter upper-case words and marks each one available. It picks one of them
     * as targetWord and resets every counter the minigame reads.
     */
    private static void initWord()
    {
        inputWord = new String();
        words = new String[3];
        wordAvailable = new boolean[3];
        for(int word = 0; word < 3; word++)
        {
            wordAvailable[word] = true;
            words[word] = new String();
            for(int pos = 0; pos < 4; pos++)
            {
                // For a non-negative random value the letter is 'A' to 'Z'; for example, a result
                // of 30 gives 30 % 26 = 4, which is 'E'.
                char letter = (char)(65 + nextRandom() % 26);
                // first letters of neighbouring words must lie at least 4 apart
                if(pos == 0 && (word - 1 >= 0 && abs(letter - words[word - 1].charAt(0)) < 4 || word - 2 >= 0 && abs(letter - words[word - 2].charAt(0)) < 4))
                    pos--;
                else
                    words[word] = (new StringBuffer()).append(words[word]).append(letter).toString();
            }

        }

        countdown = 70;
        wordsVisible = true;
        minigameRedraw = true;
        inputEnabled = true;
        wordCursor = 0;
        resultCode = -1;
        lastChar = '\0';
        selectedWord = -1;
        // For a non-negative random value this is 0, 1 or 2, which indexes one of the three words
        // just built.
        targetWord = nextRandom() % 3;
        attempts = 0;
        // A value of -1 keeps drawTurnBanner from drawing, because the banner only shows while
        // bannerTimer is between 0 and 18.
        bannerTimer = -1;
        // Integer division gives less time on higher difficulty: difficulty 0 gives 1500 / 5 =
        // 300, and difficulty 5 gives 1500 / 10 = 150.
        timeLeft = 1500 / (5 + difficulty);
    }

    /**
     * Draws timeLeft, measured in ticks, as mm:ss plus a row of bar segments. The sign of
     * totalTime turns on blinking, and its magnitude sets how many ticks each bar segment is
     * worth.
     */
    private static void drawClock(int totalTime, int ticksPerSecond, boolean compact)
    {
        int barCount = 20;
        int barX = 18;
        int minutesTensX = 48;
        int minutesX = 64;
        int colonX = 86;
        int secondsTensX = 96;
        int secondsX = 112;
        int digitsY = 180;
        int barY = 188;
        // The compact layout moves the digits right and up by 8 pixels and draws 12 bars starting
        // at x = 83 instead of 20 bars starting at x = 18.
        if(compact)
        {
            barCount = 12;
            barX = 83;
            minutesTensX = 84;
            minutesX = 100;
            colonX = 122;
            secondsTensX = 132;
            secondsX = 148;
            digitsY = 172;
            barY = 180;
        }
        // less than ten seconds left: highlighted digits, blinking when totalTime is negative
        if(timeLeft / (600 * ticksPerSecond) == 0 && (timeLeft / (60 * ticksPerSecond)) % 10 == 0 && (timeLeft % (60 * ticksPerSecond)) / (10 * ticksPerSecond) == 0)
        {
            // On even ticks nothing is drawn, so with a negative totalTime the last ten seconds
            // blink.
            if((timeLeft & 1) == 0 && totalTime < 0)
                return;
            clockDigits.paintMode = 1;
        } else
        {
            clockDigits.paintMode = 0;
        }
        // For example, with 10 ticks per second and timeLeft 754: 754 / 6000 = 0, 754 / 600 % 10 =
        // 1, 754 % 600 / 100 = 1, and 754 % 100 / 10 = 5, so the clock shows 01:15.
        clockDigits.draw(gfx, timeLeft / (600 * ticksPerSecond), minutesTensX, digitsY, 0, 0, 0);
        clockDigits.draw(gfx, (timeLeft / (60 * ticksPerSecond)) % 10, minutesX, digitsY, 0, 0, 0);
        // The colon is drawn only during the first half of each second, so it blinks once per
        // second.
        if(timeLeft % ticksPerSecond < (ticksPerSecond >> 1))
            clockDigits.draw(gfx, 10, colonX, digitsY, 0, 0, 0);
        clockDigits.draw(gfx, (timeLeft % (60 * ticksPerSecond)) / (10 * ticksPerSecond), secondsTensX, digitsY, 0, 0, 0);
        clockDigits.draw(gfx, (timeLeft % (10 * ticksPerSecond)) / ticksPerSecond, secondsX, digitsY, 0, 0, 0);
        // Each bar stands for totalTime / barCount ticks; for example, with totalTime 300 and 20
        // bars that is 15 ticks, so timeLeft 100 fills 6 bars. If the magnitude of totalTime is
        // below barCount, that quotient is zero and the division throws ArithmeticException. A
        // negative totalTime makes every quotient negative, so all bars draw as frame 12.
        for(int bar = 0; bar < barCount; bar++)
            if(bar < timeLeft / (totalTime / barCount))
                clockDigits.draw(gfx, 11, barX + bar * 7, barY, 0, 0, 0);
            else
                clockDigits.draw(gfx, 12, barX + bar * 7, barY, 0, 0, 0);

    }

    /**
     * While bannerTimer is between 0 and 18, draws a 34-pixel band across mid-screen: text 103
     * when resultCode is -1, otherwise text 104. The method never changes bannerTimer, so the
     * caller must count it down. It returns true only on the frame the timer is zero, after
     * finishWordGame has been called.
     */
    private static boolean drawTurnBanner()
    {
        if(bannerTimer < 19 && bannerTimer >= 0)
        {
            gfx.setClip(0, 0, 176, 208);
            if(resultCode == -1)
            {
                // The low two bits of the timer alternate two dark frames with two coloured
                // frames, so the band flashes every two calls.
                if((bannerTimer & 3) < 2)
                {
                    gfx.setColor(0);
                    gfx.fillRect(0, 87, 176, 34);
                    gfx.setColor(7238);
                    gfx.drawLine(0, 87, 176, 87);
                    gfx.drawLine(0, 120, 176, 120);
                    bannerFont.paintMode = 1;
                } else
                {
                    gfx.setColor(1638144);
                    gfx.fillRect(0, 87, 176, 34);
                    gfx.setColor(42240);
                    gfx.drawLine(0, 87, 176, 87);
                    gfx.drawLine(0, 120, 176, 120);
                    bannerFont.paintMode = 3;
                }
                // The text is centred at (88, 104), the middle of the band whose edge lines are at
                // y = 87 and y = 120.
                bannerFont.drawTextBox(gfx, getText(2, 103), 88, 104, 176, 3);
            } else
            {
                if((bannerTimer & 3) < 2)
                {
                    gfx.setColor(0);
                    gfx.fillRect(0, 87, 176, 34);
                    gfx.setColor(7238);
                    gfx.drawLine(0, 87, 176, 87);
                    gfx.drawLine(0, 120, 176, 120);
                } else
                {
                    gfx.setColor(16711680);
                    gfx.fillRect(0, 87, 176, 34);
                    gfx.setColor(10813440);
                    gfx.drawLine(0, 87, 176, 87);
                    gfx.drawLine(0, 120, 176, 120);
                }
                // The failure text uses paint mode 2 in both flash phases; only the background
                // colours alternate.
                bannerFont.paintMode = 2;
                bannerFont.drawTextBox(gfx, getText(2, 104), 88, 104, 176, 3);
            }
        }
        // When the timer is zero the banner is still drawn once above, and the round then ends
        // with success meaning resultCode -1.
        if(bannerTimer == 0)
        {
            finishWordGame(resultCode == -1);
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Frees graphics and data, then drops every minigame and word array so System.gc can reclaim
     * them. initWord must run again before the word arrays are read.
     */
    private static void releaseResources()
    {
        releaseGraphics();
        releaseData();
        minigameValues = null;
        minigameSlots = null;
        minigameOrder = null;
        minigameDone = null;
        inputWord = null;
        words = null;
        wordAvailable = null;
        minigameX = null;
        minigameY = null;
        minigameGrid = (int[][])null;
        minigameScores = null;
        System.gc();
    }

    /**
     * Stores the current state in previousState before switching to state 17, and clears the menu
     * selection with menuIndex -1.
     */
    private static void resetLevel2()
    {
        prepareTransition();
        previousState = state;
        state = 17;
        loadScene(7, 1);
        menuIndex = -1;
    }

    /**
     * A non-negative message is text from group 3; a negative one is text -message from group 2,
     * as drawOverlay reads it. Setting every bit forces a full repaint, including bit 1, which
     * draws the message box.
     */
    public static void setPendingAction(int message)
    {
        messageId = message;
        dirtyFlags |= 0xffffffff;
    }

    public static void clearPendingAction()
    {
        messageId = -1;
        // Only the low 16 bits are set, so the HUD bits from 0x10000 up are not forced to repaint.
        dirtyFlags |= 0xffff;
    }

    /**
     * Animates the curtain bars, then repaints the HUD layout that matches player.kind. Each HUD
     * region is drawn only when its dirtyFlags bit is set, and the flags are cleared or re-armed
     * at the end.
     */
    private static void drawOverlay()
    {
        gfx.setClip(0, 0, 176, 208);
        gfx.clipRect(0, 0, 176, 208);
        // curtainState 1 grows curtainStep up to 4 and then holds at state 2; state 3 shrinks it
        // back to 0 and returns to state 0.
        if(curtainState != 0)
        {
            if(curtainState == 1)
            {
                curtainStep++;
                if(curtainStep >= 4)
                    curtainState = 2;
            }
            if(curtainState == 3)
            {
                curtainStep--;
                if(curtainStep <= 0)
                    curtainState = 0;
                // While the curtain opens, all high bits are set so the HUD strip is repainted on
                // each step.
                dirtyFlags |= 0xffff0000;
            }
            if(curtainStep > 0)
            {
                // Each step adds 8 pixels, so the bars reach 32 pixels at step 4; the bottom bar
                // always ends at y = 175, where the HUD begins. With a message showing, the top
                // bar moves below the 48-pixel box and its height drops to 32 - 48 = -16 at most,
                // so it is not drawn.
                int height = curtainStep * 8;
                int top = 0;
                gfx.setColor(0);
                gfx.fillRect(0, 175 - height, 176, height);
                if(messageId != -1)
                {
                    height -= 48;
                    top = 48;
                }
                if(height > 0)
                    gfx.fillRect(0, top, 176, height);
            }
        }
        if(player.kind == 18954)
        {
            Sprite sprite = sprites[17];
            hudTicks--;
            // Bit 0x10000 clears the whole 33-pixel strip below y = 175 and redraws it. The icon
            // and number depend on whether stats[5] is 1, 2, 4 or 8.
            if((dirtyFlags & 0x10000) != 0)
            {
                gfx.setColor(0);
                gfx.fillRect(0, 175, 176, 33);
                font.paintMode = 1;
                if(player.stats[5] == 1)
                {
                    sprite.draw(gfx, 7, 11, 206, 0, 0, 0);
                    font.drawText(gfx, "00", 46, 204, 36);
                    gfx.setColor(65280);
                } else
                if(player.stats[5] == 2)
                {
                    sprite.draw(gfx, 6, 11, 206, 0, 0, 0);
                    // Appending the int to an empty string through a StringBuffer turns the number
                    // into decimal text.
                    font.drawText(gfx, (new StringBuffer()).append("").append(player.stats[13]).toString(), 46, 204, 36);
                } else
                if(player.stats[5] == 4)
                {
                    sprite.draw(gfx, 8, 11, 206, 0, 0, 0);
                    font.drawText(gfx, (new StringBuffer()).append("").append(player.stats[14]).toString(), 46, 204, 36);
                } else
                if(player.stats[5] == 8)
                    sprite.draw(gfx, 5, 11, 206, 0, 0, 0);
                // Frame 9 is drawn at (176, 208), the bottom-right corner of the 176 x 208 screen.
                sprite.draw(gfx, 9, 176, 208, 0, 0, 0);
                font.paintMode = 3;
                font.drawText(gfx, getText(2, 23 + hudLabelIndex), 72, 190, 36);
            }
            if((dirtyFlags & 0x20000) != 0)
            {
                // The gauge has 29 segments, each 3 pixels wide, starting at x = 71. Health 50
                // gives 50 * 29 / 100 = 14 segments. Health 3 gives 0, which is raised to 1 so any
                // health above zero shows at least one segment.
                int filled = (player.health * 29) / 100;
                if(filled == 0 && player.health > 0)
                    filled = 1;
                int unused = 0;
                int bar;
                for(bar = 0; bar < filled; bar++)
                    sprite.draw(gfx, 3, 71 + bar * 3, 203, 0, 0, 0);

                for(; bar < 29; bar++)
                    sprite.draw(gfx, 1, 71 + bar * 3, 203, 0, 0, 0);

            }
            // Bit 0x200000 draws stats[23] in the same row and positions with frames 4 and 2. When
            // both bits are set, this loop runs after the health loop and so draws last.
            if((dirtyFlags & 0x200000) != 0)
            {
                int filled = (player.stats[23] * 29) / 100;
                if(filled == 0 && player.stats[23] > 0)
                    filled = 1;
                int bar;
                for(bar = 0; bar < filled; bar++)
                    sprite.draw(gfx, 4, 71 + bar * 3, 203, 0, 0, 0);

                for(; bar < 29; bar++)
                    sprite.draw(gfx, 2, 71 + bar * 3, 203, 0, 0, 0);

            }
            // The 48-pixel box matches the 48 pixels that computeClipRect and the curtain keep
            // clear whenever messageId is not -1.
            if(messageId != -1 && (dirtyFlags & 1) != 0)
            {
                gfx.setColor(2826511);
                gfx.fillRect(0, 0, 176, 48);
                gfx.setColor(6112796);
                gfx.drawLine(0, 46, 176, 46);
                gfx.setColor(0);
                gfx.drawLine(0, 47, 176, 47);
                font.paintMode = 3;
                if(messageId >= 0)
                    font.drawTextBox(gfx, getText(3, messageId), 26, 24, 144, 6);
                else
                    font.drawTextBox(gfx, getText(2, -messageId), 26, 24, 144, 6);
                sprites[14].drawIcon(gfx, 5, 6, 13, 0);
            }
            // Every flag is cleared, so this layout draws nothing more until a caller sets bits
            // again. The return also skips the other layout.
            dirtyFlags = 0;
            return;
        }
        if(player.kind == 20510)
        {
            Sprite sprite1 = sprites[18];
            if((dirtyFlags & 0x10000) != 0)
            {
                gfx.setClip(0, 175, 176, 33);
                gfx.setColor(0);
                gfx.fillRect(0, 175, 176, 33);
                sprite1.draw(gfx, 0, 88, 206, 0, 0, 0);
                sprite1.draw(gfx, 9, 176, 208, 0, 0, 0);
            }
            // Both counters are padded to two digits, so 7 is drawn as "07" and 12 as "12".
            if((dirtyFlags & 0x100000) != 0)
            {
                sprite1.draw(gfx, 8, 88, 206, 0, 0, 0);
                font.paintMode = 1;
                if(player.stats[21] < 10)
                    font.drawText(gfx, (new StringBuffer()).append("0").append(player.stats[21]).toString(), 29, 204, 36);
                else
                    font.drawText(gfx, (new StringBuffer()).append("").append(player.stats[21]).toString(), 29, 204, 36);
                if(player.stats[22] < 10)
                    font.drawText(gfx, (new StringBuffer()).append("0").append(player.stats[22]).toString(), 137, 204, 36);
                else
                    font.drawText(gfx, (new StringBuffer()).append("").append(player.stats[22]).toString(), 137, 204, 36);
            }
            if((dirtyFlags & 0x20000) != 0)
            {
                if(player.health > 20)
                {
                    // (100 - health) / 17 picks frames 1 to 5 for health 21 to 100: health 100
                    // gives frame 1, and health 21 gives 79 / 17 = 4, so frame 5. While blinkTimer
                    // is odd, the frame for lastHealth is shown instead, which flashes the old
                    // level against the new.
                    int frame = (100 - player.health) / 17;
                    if(abs(blinkTimer) % 2 < 1)
                        sprite1.draw(gfx, 1 + frame, 88, 206, 0, 0, 0);
                    else
                        sprite1.draw(gfx, 1 + (100 - lastHealth) / 17, 88, 206, 0, 0, 0);
                    dirtyFlags |= 0x40000;
                } else
                if(player.health > 0)
                {
                    // From health 1 to 20, the gauge alternates frames 6 and 7 every two calls as
                    // lowHealthBlink counts down. abs keeps the cycle going once the counter is
                    // negative.
                    if(abs(lowHealthBlink) % 4 < 2)
                        sprite1.draw(gfx, 6, 88, 206, 0, 0, 0);
                    else
                        sprite1.draw(gfx, 7, 88, 206, 0, 0, 0);
                } else
                {
                    sprite1.draw(gfx, 6, 88, 206, 0, 0, 0);
                }
                lowHealthBlink--;
            }
            if((dirtyFlags & 0x40000) != 0)
                font.paintMode = 1;
            // While blinkTimer runs down, only the health bit stays set and lastHealth is left
            // unchanged, so the old frame keeps alternating with the new one.
            if(blinkTimer > 0)
            {
                blinkTimer--;
                dirtyFlags = 0x20000;
                return;
            }
            // Low but non-zero health keeps the gauge bit armed so the warning blink keeps
            // animating every frame.
            if(player.health > 0 && player.health <= 20)
                dirtyFlags = 0x20000;
            else
                dirtyFlags = 0;
            lastHealth = player.health;
        }
    }

    /**
     * Draws one 16 x 16 tile from a pixel array in DirectGraphics 4444 ARGB format. Tile indices
     * outside 0 to maxTileIndex draw nothing.
     */
    private static void drawTile(Graphics g1, int tile, int x, int y)
    {
        if(tile >= 0 && tile <= maxTileIndex)
        {
            int image;
            // Masking turns the signed byte into 0 to 255, so a stored -1 reads as 255, which
            // means the tile has no image; a null image entry is skipped too.
            if((image = tileMap[tile] & 0xff) >= 0 && image != 255 && tileImages[image] != null)
            {
                DirectGraphics directgraphics = DirectUtils.getDirectGraphics(g1);
                directgraphics.drawPixels(tileImages[image], false, 0, 16, x, y, 16, 16, 0, 4444);
            }
            return;
        }
    }

    /**
     * Sets the play-area clip rectangle. It starts as the full 175 rows, narrows to rows 52 to 155
     * during cutscene stage 0, and moves below the 48-pixel message box when one shows. For
     * example, with no cutscene and a message showing, top 0 and height 175 become top 48 and
     * height 127.
     */
    private static void computeClipRect()
    {
        int top = 0;
        int height = 175;
        if(cutscene && cutsceneStage == 0)
        {
            top = 52;
            height = 104;
        }
        if(messageId != -1 && top < 48)
        {
            height = height + top - 48;
            top = 48;
        }
        if(curtainStep > 0)
        {
            if(clipY < 0 + curtainStep * 8)
                clipY = 0 + curtainStep * 8;
            if(clipY + clipH > 175 - curtainStep * 8)
                clipH = 175 - curtainStep * 8 - clipY;
        }
        clipX = 0;
        clipY = top;
        clipW = 176;
        clipH = height;
    }

    /**
     * Moves the camera, clamps it, computes the clip and view bounds, updates objects, and paints
     * the world for one frame. Camera positions are zero or negative offsets in 24.8 fixed point.
     */
    private static void updateScroll()
    {
        // camera limits in 24.8 fixed point
        int minX = -((mapWidth * 16 - 176) << 8);
        // For example, a map 20 tiles wide gives (320 - 176) << 8 = 36864, so camera.posX may
        // range from -36864 to 0.
        int minY = -((mapHeight * 16 - 175) << 8);
        if(cutscene)
        {
            camera.posX = cutsceneX;
            camera.posY = cutsceneY;
        } else
        {
            // The target is clamped before easing so the camera never heads toward a point outside
            // the map.
            if(targetCameraX > 0)
                targetCameraX = 0;
            if(targetCameraX < minX)
                targetCameraX = minX;
            if(targetCameraY > 0)
                targetCameraY = 0;
            if(targetCameraY < minY)
                targetCameraY = minY;
            // Each frame closes a quarter of the remaining distance; from 0 toward -1024 the next
            // position is -1024 >> 2 = -256. The arithmetic shift rounds toward negative infinity.
            camera.posX = (3 * camera.posX + targetCameraX) >> 2;
            camera.posY = (3 * camera.posY + targetCameraY) >> 2;
            if(shakeX > 0)
            {
                // Each unit of shake is 128, or half a pixel, and the direction follows shakeX %
                // 4. Starting from 8, the offsets are +1024, -768, +512 and -256, and then the
                // shake stops at 0.
                camera.posX += shakeX % 4 == 0 ? shakeX << 7 : -(shakeX << 7);
                shakeX -= 2;
            }
            // Vertical shake applies only in cameraMode 0.
            if(cameraMode == 0 && shakeY > 0)
            {
                camera.posY += shakeY % 4 == 0 ? shakeY << 7 : -(shakeY << 7);
                shakeY -= 2;
            }
        }
        if(player.kind == 18954)
        {
            camera.posX = camera.posX;
            // Clearing the low 8 bits snaps the camera and both limits to whole pixels for this
            // player kind.
            camera.posX &= ~0xff;
            camera.posX = camera.posX;
            camera.posY = camera.posY;
            camera.posY &= ~0xff;
            camera.posY = camera.posY;
            minX = minX & ~0xff;
            minY = minY & ~0xff;
        }
        // This second clamp runs after the shake offsets, so shaking never scrolls past the map
        // edges.
        if(camera.posX > 0)
            camera.posX = 0;
        if(camera.posX < minX)
            camera.posX = minX;
        if(camera.posY > 0)
            camera.posY = 0;
        if(camera.posY < minY)
            camera.posY = minY;
        computeClipRect();
        // 45056 is 176 << 8 and 44800 is 175 << 8, so offsets 2 and 3 are the right and bottom
        // edges of the view in fixed point.
        camera.offsets[0] = -camera.posX;
        camera.offsets[1] = -camera.posY;
        camera.offsets[2] = -camera.posX + 45056;
        camera.offsets[3] = -camera.posY + 44800;
        // 22400 is 87.5 pixels in fixed point. This kind bounds only the vertical range, from 87.5
        // pixels above the view to its bottom edge. The other kind uses a box reaching 176 pixels
        // left and right of the player and 87.5 pixels above and below.
        if(player.kind == 20510)
        {
            camera.stats[1] = -camera.posY - 22400;
            camera.stats[3] = -camera.posY + 44800;
        } else
        {
            camera.stats[0] = player.posX - 45056;
            camera.stats[1] = player.posY - 22400;
            camera.stats[2] = player.posX + 45056;
            camera.stats[3] = player.posY + 22400;
        }
        // The whole-pixel camera position is compared, negated, with drawnX and drawnY. Background
        // objects and effects are updated only when this differs, while actors update every frame.
        cameraMoved = camera.posX >> 8 != -drawnX || camera.posY >> 8 != -drawnY;
        int unused = 0;
        if(cameraMoved)
        {
            for(int i = 0; i < backgroundCount; i++)
            {
                GameObject object;
                (object = backgroundObjects[i]).update();
            }

        }
        if(cameraMoved)
        {
            for(int i = 0; i < 48; i++)
            {
                GameObject effect;
                if((effect = effects[i]) != null)
                {
                    effect.update();
                }
            }

        }
        for(int i = 0; i < actorCount; i++)
        {
            GameObject actor;
            (actor = actors[i]).update();
        }

        // Both coordinates are converted from fixed point to pixels, and scrollOffsetY shifts the
        // vertical position in the same units.
        scrollTiles(-(camera.posX >> 8), -(camera.posY >> 8) - (scrollOffsetY >> 8));
        drawBackground();
        gfx.setClip(0, 0, 176, 208);
        gfx.clipRect(clipX, clipY, clipW, clipH);
        // A flash frame fills the clip with white and returns early, which skips object painting,
        // cutscene objects and scanlines for that frame.
        if(flashFrames > 0)
        {
            flashFrames--;
            gfx.setColor(16777215);
            gfx.fillRect(clipX, clipY, clipW, clipH);
            return;
        }
        for(int i = 0; i < backgroundCount; i++)
        {
            GameObject object;
            if((object = backgroundObjects[i]).isActive(4))
                object.paint(gfx);
        }

        for(int i = 0; i < 48; i++)
        {
            GameObject effect;
            // Flag bit 31 forces an object to paint even when isActive(4) fails. During a
            // cutscene, effects paint only when showEffects is set.
            if((effect = effects[i]) != null && ((effect.flags & 0x80000000) != 0 || effect.isActive(4)) && (!cutscene || showEffects))
                effect.paint(gfx);
        }

        // Layer 1 is painted before layer 2, so layer 2 ends up on top; actors on any other layer
        // are not painted here. With GameObject.layered, the listed kinds are skipped here so that
        // drawScanlines can paint them later.
        for(int layer = 1; layer <= 2; layer++)
        {
            for(int i = 0; i < actorCount; i++)
            {
                GameObject actor;
                if((actor = actors[i]).layer == layer && ((actor.flags & 0x80000000) != 0 || actor.isActive(4))
                        && (!GameObject.layered || actor.kind != 18954 && actor.kind != 19211 && actor.kind != 7 && actor.kind != 8 && actor.kind != 19224))
                    actor.paint(gfx);
            }

        }

        if(cutscene)
            paintObjects();
        if(scanlineEffect != 0)
            drawScanlines();
    }

    /**
     * Draws horizontal lines across the play area with a spacing and colour chosen by
     * abs(scanlineEffect), then advances the effect by one step.
     */
    private static void drawScanlines()
    {
        // Because camera.posY is zero or negative, the Java remainder is zero or negative; for
        // example, a pixel Y of -13 gives -5. The lines therefore start at or above the top and
        // stay fixed to map rows as the view scrolls.
        int y = (camera.posY >> 8) % 8;
        gfx.setClip(0, 0, 176, 175);
        if(abs(scanlineEffect) == 1)
        {
            for(; y < 175; y += 8)
            {
                gfx.setColor(9252911);
                gfx.drawLine(0, y, 176, y);
            }

        } else
        if(abs(scanlineEffect) == 2)
        {
            for(; y < 175; y += 4)
            {
                gfx.setColor(7675227);
                gfx.drawLine(0, y, 176, y);
            }

        } else
        if(abs(scanlineEffect) == 3)
        {
            for(; y < 175; y += 2)
            {
                gfx.setColor(7675227);
                gfx.drawLine(0, y, 176, y);
            }

        } else
        if(abs(scanlineEffect) == 4)
        {
            for(; y < 175; y += 2)
            {
                gfx.setColor(9448516);
                gfx.drawLine(0, y, 176, y);
            }

        } else
        if(scanlineEffect > 4)
        {
            for(; y < 175; y += 2)
            {
                gfx.setColor(13717251);
                gfx.drawLine(0, y, 176, y);
            }

        }
        // layered actors are drawn over the scanlines
        if(GameObject.layered)
        {
            for(int layer = 1; layer <= 2; layer++)
            {
                for(int i = 0; i < actorCount; i++)
                {
                    GameObject actor;
                    if((actor = actors[i]).layer == layer && ((actor.flags & 0x80000000) != 0 || actor.isActive(4)) && (actor.kind == 18954
                            || actor.kind == 19211 || actor.kind == 19224 || actor.kind == 1042 || actor.kind == 1043 || actor.kind == 7 || actor.kind == 8))
                        actor.paint(gfx);
                }

            }

        }
        // A negative effect counts up toward zero; on reaching zero, dirtyFlags -1 forces a full
        // HUD repaint. A positive effect keeps growing and stays on the branch for values above 4.
        scanlineEffect++;
        if(scanlineEffect == 0)
            dirtyFlags = -1;
    }

    public static String version = "x.x.x";
    public static String gameCode = "MI3";
    public static int cameraMode;
    public static int scrollOffsetY;
    public static int subState;
    public static int state;
    public static int stateTimer;
    public static int previousState;
    public static int tick = 0;
    public static boolean paused = false;
    public static Sprite font;
    public static Sprite bannerFont;
    public static Sprite sprites[];
    public static GameObject camera;
    public static GameObject player;
    public static int flashFrames;
    /**
     * Remaining ticks for the word minigame, set by initWord and read by drawClock.
     */
    public static int timeLeft;
    public static int menuTop;
    public static int menuIndex;
    public static Graphics gfx;
    public static int levelNumber;
    public static int difficulty;
    public static int hudLabelIndex;
    public static Sprite clockDigits;
    public static int minigameValues[];
    public static int minigameSlots[];
    public static int minigameOrder[];
    public static boolean minigameDone[];
    public static boolean minigameRedraw;
    public static int cursorX;
    public static int cursorY;
    public static int cursorTargetX;
    public static int cursorTargetY;
    public static int cursorSpeed;
    public static int cursorRange;
    public static int minigameX[];
    public static int minigameY[];
    public static int minigameGrid[][];
    public static int minigameScores[];
    public static int wordCount;
    public static int wordCursor;
    public static String inputWord;
    public static String words[];
    public static char lastChar;
    public static int selectedWord;
    public static int targetWord;
    public static int attempts;
    public static boolean wordAvailable[];
    /**
     * A value from 0 to 18 shows the result banner; a value of 0 ends the round, and -1 means no
     * banner.
     */
    public static int bannerTimer;
    /**
     * A value of -1 makes drawTurnBanner show the success text and pass true to finishWordGame.
     */
    public static int resultCode;
    public static boolean wordsVisible;
    public static boolean inputEnabled;
    public static int countdown;
    public static int blinkTimer;
    /**
     * Repaint bits read by drawOverlay: 1 is the message box, 0x10000 the HUD strip, 0x20000 the
     * health gauge, 0x100000 the counters and 0x200000 the stats[23] bar.
     */
    public static int dirtyFlags;
    public static int lastHealth;
    /**
     * Ranges from 0 to 4; each step adds 8 pixels of curtain, and computeClipRect reads it as
     * well.
     */
    public static int curtainStep;
    public static int curtainState;
    /**
     * A value of -1 means no message box; otherwise the sign selects the text group in
     * drawOverlay.
     */
    public static int messageId;
    public static int hudTicks;
    public static int lowHealthBlink;
    public static GameObject backgroundObjects[];
    public static int backgroundCount;
    /**
     * Has 48 slots and may hold nulls, which updateScroll skips.
     */
    public static GameObject effects[];
    /**
     * updateScroll updates and paints entries 0 to actorCount - 1 without a null check, so those
     * must be filled.
     */
    public static GameObject actors[];
    public static int actorCount;
    public static int spawnCount;
    public static int mapWidth;
    public static int mapHeight;
    public static int maxTileIndex;
    /**
     * Holds one byte per tile index that selects an image in tileImages; 255 after masking means
     * the tile has none.
     */
    public static byte tileMap[];
    public static short tileImages[][];
    public static boolean cutscene;
    public static boolean showEffects;
    public static int cutsceneStage;
    public static int cutsceneX;
    public static int cutsceneY;
    public static int drawnY;
    public static int drawnX;
    /**
     * Written only by computeClipRect and read by updateScroll to clip world painting.
     */
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    /**
     * The target camera offset in 24.8 fixed point; updateScroll clamps it to the range from the
     * map limit up to 0.
     */
    public static int targetCameraX;
    public static int targetCameraY;
    /**
     * The shake magnitude in half-pixel units; updateScroll reduces it by 2 each frame.
     */
    public static int shakeX;
    public static int shakeY;
    public static boolean cameraMoved;
    public static int scanlineEffect;

}
