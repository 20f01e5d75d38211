/*
 * Runs a screen-by-screen state machine on a 176x220 canvas for level results, briefings, the
 * score table, messages, transitions and minigame loading. The static state field names the
 * current screen, and stateTick counts calls since it was entered. Most routines therefore draw
 * their fixed layout into the off-screen buffer once, on tick 1, and copy bufferImage to the
 * screen on every call after that. Control moves on when a routine sets state, or nextState for
 * messages, resets stateTick, or pops stateStack. All routines share the static fonts, sprites,
 * counters and key masks, so each one relies on fields that earlier states left behind.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameWorld extends Canvas implements Runnable {

    public static String version = "x.x.x";
    public static String gameCode = "MI3";
    public static int frameTime;
    /**
     * Current state number; the routines below compare it against values such as 20, 21, 26 to 33
     * and 37 to choose what they draw.
     */
    public static int state;
    public static int nextState;
    /**
     * Reset to 0 whenever state changes, so the first call after a change always sees 1 after its
     * own increment.
     */
    public static int stateTick = 0;
    public static int menuIndex;
    public static int menuCount;
    public static int menuScroll;
    public static Sprite smallFont;
    public static Sprite largeFont;
    public static Sprite[] sprites;
    public static Sprite menuIcons;
    public static Actor camera;
    public static Actor player;
    public static int loadProgress;
    public static int pendingEvent;
    public static int tickCount = 0;
    public static int timeLimit = 0;
    /**
     * A value of -1 asks for a full redraw and 0 means nothing is pending; updateTimedMessage also
     * tests bits 1 and 2 on their own.
     */
    public static int repaintFlags = -1;
    public static int activeTrack;
    public static Graphics screen;
    public static int loadMode;
    /**
     * The entry at stateStackTop is the caller's state; when it is 8, changeState skips saving and
     * startLevel returns to state 6 instead of starting play.
     */
    public static int[] stateStack;
    public static int stateStackTop;
    public static int levelsUnlocked;
    public static int difficulty;
    public static int level;
    public static int subLevel;
    public static int savedLevel;
    public static int savedSubLevel;
    public static int collectedCount;
    public static int lostCount;
    public static int leftCount;
    public static int shotsFired;
    public static int shotsHit;
    public static int enemiesKilled;
    public static int bonusCount;
    public static int penaltyCount;
    /**
     * Slots 0 to 9 hold the per-level scores, and slot 10 is refilled with their total each time
     * the score table is drawn.
     */
    public static int[] levelScores;
    /**
     * Slots 0 to 9 hold the per-level ranks, which are offsets into text group 2 from id 82; slot
     * 10 receives the lowest of them.
     */
    public static byte[] levelRanks;
    public static int levelScore;
    public static int rank;
    public static int bestScore;
    public static int[] levelTypes;
    public static boolean levelStarted;
    public static int pauseTimer;
    public static int menuCursor;
    public static boolean newRecord;
    private static String messageText;
    /**
     * In milliseconds; a negative value selects the key-wait box in showMessage.
     */
    private static long messageDuration;
    /**
     * A value of -1 means the timed message has not yet been shown; its first update stores the
     * real start time here.
     */
    private static long messageStartTime;
    public static Sprite introImage;
    public static Sprite minigameSheet;
    public static Sprite puzzleImages;
    public static Sprite minigameOverlay;
    public static Sprite minigameFrame;
    public static int[] puzzleTargets;
    /**
     * These four-element arrays are indexed by puzzle piece and are rebuilt by initPuzzle each
     * time the puzzle starts.
     */
    public static int[] puzzleStates;
    public static int[] puzzleOffsets;
    public static boolean[] puzzleSolved;
    public static int puzzleCursor;
    public static int puzzleRow;
    public static int puzzleLives;
    public static int puzzleScore;
    public static boolean puzzleActive;
    public static boolean puzzleWon;
    public static boolean puzzleRedraw;
    public static int puzzleLast;
    public static int puzzleMoves;
    public static int blinkTimer;
    /**
     * Indexed first by puzzleIndex and then by piece; each entry is the base target before the
     * random offset is added.
     */
    public static final int[][] puzzleSolutions;
    public static Sprite minigameEffects;
    public static int puzzleIndex;
    public static int puzzleSelection;
    public static int checkpointRoom;
    /**
     * startLevel reads index 7 back into player.lives and index 8 back into player.stats[23].
     */
    public static int[] savedPlayerValues;
    /**
     * Off-screen image that buffer draws into; the update routines copy it to screen with top-left
     * anchoring.
     */
    public static Image bufferImage;
    public static Graphics buffer;
    public static int cursorX;
    public static int cursorY;
    /**
     * Bit masks of keys; the routines test masks such as 0x14020 and 0x8000 against them.
     */
    public static int keysReleased;
    public static int keysPressed;

    /**
     * Shows the score breakdown of the level just finished. level has already moved on, so (level
     * + 9) % 10 steps back one: level 3 gives 2, and level 0 wraps to 9. Each row pairs a label
     * with points, and the rows depend on the level type. Collection scores 20000 times the
     * collected share for type 1 and 10000 otherwise. For example, 6 collected with 2 lost and 2
     * left shows 60% and gives 12000 or 6000 points.
     */
    private static void updateLevelResults() {
        stateTick++;
        int finishedLevel = (level + 10 - 1) % 10;
        int levelType = levelTypes[finishedLevel];
        if (stateTick == 1) {
            // When the menu sprites are missing, control goes to the loader state now, and this
            // screen is rebuilt after it returns.
            if (needsResources()) {
                return;
            }
            drawScreenFrame(61, 58, 49, 45);
            if (levelType == 1) {
                smallFont.palette = 0;
                drawScoreRow(buffer, 60, getText(2, 62), 1000 * (1 + finishedLevel));
                drawScoreRow(buffer, 69,
                        new StringBuffer().append(getText(2, 70)).append(" ").append(100 * collectedCount / (lostCount + leftCount)).append("%")
                        .toString(), 20000 * collectedCount / (lostCount + leftCount));
                drawScoreRow(buffer, 78, new StringBuffer().append(getText(2, 73)).append(" ").append(player.stats[21]).toString(),
                        100 * player.stats[21]);
                drawScoreRow(buffer, 87, new StringBuffer().append(getText(2, 74)).append(" ").append(player.stats[22]).toString(),
                        1000 * player.stats[22]);
                drawScoreRow(buffer, 96, new StringBuffer().append(getText(2, 67)).append(" ").append(penaltyCount).toString(), -2000 * penaltyCount);
                smallFont.drawString(buffer, getText(2, 30 + difficulty), 22, 114, 20);
                smallFont.drawString(buffer, getText(2, 33 + difficulty), 154, 114, 24);
            } else {
                smallFont.palette = 0;
                drawScoreRow(buffer, 60, getText(2, 62), 1000 * (1 + finishedLevel));
                drawScoreRow(buffer, 69,
                        new StringBuffer().append(getText(2, 70)).append(" ").append(100 * collectedCount / (lostCount + leftCount)).append("%")
                        .toString(), 10000 * collectedCount / (lostCount + leftCount));
                // With no shots fired, the accuracy row shows a full 100% and 20000 points, so
                // shotsFired is never used as a divisor.
                if (shotsFired > 0) {
                    drawScoreRow(buffer, 78,
                            new StringBuffer().append(getText(2, 71)).append(" ").append(100 * shotsHit / shotsFired).append("%").toString(),
                            20000 * shotsHit / shotsFired);
                } else {
                    drawScoreRow(buffer, 78, new StringBuffer().append(getText(2, 71)).append(" ").append("100%").toString(), 20000);
                }
                drawScoreRow(buffer, 87, new StringBuffer().append(getText(2, 72)).append(" ").append(enemiesKilled).toString(), enemiesKilled * 300);
                drawScoreRow(buffer, 96, new StringBuffer().append(getText(2, 67)).append(" ").append(penaltyCount).toString(), -2000 * penaltyCount);
                smallFont.drawString(buffer, getText(2, 30 + difficulty), 22, 114, 20);
                smallFont.drawString(buffer, getText(2, 33 + difficulty), 154, 114, 24);
            }
            drawScoreRow(buffer, 132, getText(2, 68), levelScore);
            buffer.setColor(6000848);
            buffer.drawLine(22, 130, 154, 130);
            buffer.drawLine(22, 141, 154, 141);
            repaintFlags = -1;
        }
        // Freeing waits until tick 2, after tick 1 has already drawn its result rows from
        // player.stats.
        if (stateTick == 2) {
            // Free the level's resources once the results are drawn
            sprites = null;
            player = null;
            Actor.sharedTiles = null;
            Actor.sharedFrames = null;
            camera = null;
            System.gc();
        }
        // The buffer now holds the finished table, so each later call only copies it and overlays
        // the blinking rank.
        repaintFlags = 0;
        screen.drawImage(bufferImage, 0, 0, 20);
        // The rank text is visible for 8 of every 16 ticks. A new record adds a second line and
        // moves the rank down from y 157 to 167.
        if (stateTick % 16 < 8) {
            largeFont.palette = 3;
            if (newRecord) {
                largeFont.drawString(screen, getText(2, 69), 88, 152, 17);
                largeFont.drawString(screen, getText(2, 82 + rank), 88, 167, 17);
            } else {
                largeFont.drawString(screen, getText(2, 82 + rank), 88, 157, 17);
            }
        }
        if ((keysPressed & 0x14020) != 0) {
            // level 0 here means play has wrapped past the last level. The whole state stack is
            // unwound, and a key-wait message then leads to state 6.
            if (level == 0) {
                while (stateStackTop >= 0) {
                    popState();
                }
                resetInput();
                showMessage(getText(2, 108), -1L, 6);
                return;
            }
            // Otherwise the next level is remembered in savedLevel and savedSubLevel, and the
            // screen pops back and continues in state 33.
            savedLevel = level;
            savedSubLevel = subLevel;
            popState();
            state = 33;
            stateTick = 0;
        }
    }

    /**
     * Draws one of three briefing layouts. State 30 shows an icon and text chosen by level, and
     * state 32 shows a single centred text. Any other state, in practice 31, sets up a live
     * demonstration of the player.
     */
    private static void updateBriefing() {
        stateTick++;
        if (stateTick == 1) {
            if (needsResources()) {
                return;
            }
            int iconFrame = -1;
            int animation = -1;
            int textIndex = -1;
            if (state == 30) {
                switch (level) {
                    case 1:
                        iconFrame = 0;
                        textIndex = 0;
                        break;
                    case 2:
                        iconFrame = 1;
                        textIndex = 1;
                        break;
                    case 3:
                        iconFrame = 3;
                        textIndex = 2;
                        break;
                    case 4:
                        iconFrame = 2;
                        textIndex = 3;
                        break;
                    default:
                        break;
                }
                drawScreenFrame(87, 40 + textIndex, 49, 45);
                drawFooterText(50 + textIndex);
                // The shift binds after the subtraction, so the icon sits at 45 + (144 -
                // lineHeight - 6) / 2; a lineHeight of 10 puts it at y 109.
                menuIcons.drawFrame(buffer, iconFrame, 88, 45 + (144 - Sprite.lineHeight - 6 >> 1), 0, 0, 0);
            } else if (state == 32) {
                switch (level) {
                    case 0:
                        textIndex = 56;
                        break;
                    case 1:
                        textIndex = 55;
                        break;
                    default:
                        break;
                }
                drawScreenFrame(89, -1, 49, 45);
                largeFont.palette = 3;
                largeFont.drawText(buffer, getText(2, textIndex), 88, 117, 158, 3);
            } else {
                // The demo player is put at the origin with flag bits 0x18001 cleared, and a fixed
                // camera position is chosen for each briefed level.
                player.x = 0;
                player.y = 0;
                player.flags &= ~0x18001;
                camera.y = 0;
                switch (level) {
                    case 1:
                        animation = 101;
                        textIndex = 0;
                        camera.x = 5120;
                        camera.y = 23040;
                        break;
                    case 5:
                        animation = 93;
                        textIndex = 1;
                        camera.x = 22528;
                        camera.y = 23040;
                        break;
                    case 7:
                        animation = 57;
                        textIndex = 2;
                        camera.x = 28160;
                        camera.y = 23040;
                        break;
                    default:
                        break;
                }
                player.setAnimation(animation);
                drawScreenFrame(88, 44 + textIndex, 49, 45);
                drawFooterText(47 + textIndex);
            }
        }
        // The full clip has to be restored first, because a state-31 call narrows it to the demo
        // window on every frame.
        screen.setClip(0, 0, 176, 220);
        screen.drawImage(bufferImage, 0, 0, 20);
        if (state == 31) {
            // Demonstration of the player's moves inside the briefing window
            screen.setClip(9, 46, 158, 75);
            // Once the demo player has come to rest it jumps back to the origin, so the
            // demonstration keeps looping.
            if (player.velocityX == 0 && player.velocityY == 0) {
                player.x = 0;
                player.y = 0;
            }
            // The partner is shown only when the finished level was of type 2; otherwise its state
            // of -1 hides it.
            if (levelTypes[(level + 10 - 1) % 10] == 2) {
                player.partner.state = 0;
            } else {
                player.partner.state = -1;
            }
            player.draw(screen);
            player.update();
        }
        // The briefing advances on key release, not key press. On level 1 the screens chain 31,
        // then 30, then 32; every other case goes on to state 19.
        if ((keysReleased & 0x14020) != 0) {
            playSound(2);
            if (state == 31 && level == 1) {
                state = 30;
            } else if (state == 30 && level == 1) {
                state = 32;
            } else {
                state = 19;
            }
            stateTick = 0;
        }
    }

    /**
     * Lists the score and rank of each level, then the total and the overall rank. Tick 1 draws
     * everything into the buffer, and later ticks only copy it to the screen.
     */
    private static void updateScoreTable() {
        stateTick++;
        // The exit key is checked before any drawing. The buffer is blacked out so that the next
        // screen does not start on top of this table.
        if ((keysPressed & 0x8000) != 0) {
            popState();
            repaintFlags = -1;
            buffer.setClip(0, 0, 176, 220);
            buffer.setColor(0);
            buffer.fillRect(0, 0, 176, 220);
            return;
        }
        if (stateTick == 1) {
            drawScreenFrame(59, -1, 42, 49);
            // The total is cleared before summing because slot 10 keeps its value from the
            // previous time the table was shown.
            levelScores[10] = 0;
            smallFont.palette = 0;
            smallFont.drawString(buffer, getText(2, 27), 15, 57, 20);
            smallFont.drawString(buffer, getText(2, 28), 95, 57, 17);
            smallFont.drawString(buffer, getText(2, 29), 150, 57, 24);
            for (int row = 0; row < 10; row++) {
                // Only unlocked levels are added to the total. Locked rows are drawn in palette 4
                // with placeholder text instead of a score.
                if (row < levelsUnlocked) {
                    levelScores[10] += levelScores[row];
                    smallFont.palette = 0;
                    smallFont.drawString(buffer, getText(2, 3 + row), 15, 70 + row * 9, 20);
                    smallFont.drawString(buffer, new StringBuffer().append("").append(levelScores[row]).toString(), 110, 70 + row * 9, 24);
                    smallFont.drawString(buffer, getText(2, 82 + levelRanks[row]), 160, 70 + row * 9, 24);
                } else {
                    smallFont.palette = 4;
                    smallFont.drawString(buffer, getText(2, 3 + row), 15, 70 + row * 9, 20);
                    smallFont.drawString(buffer, getText(2, 77), 95, 70 + row * 9, 17);
                }
            }
            // The overall rank is the lowest rank of all levels
            levelRanks[10] = 5;
            // The minimum is taken over all ten rows, locked ones included. If every rank is 5 or
            // higher, the overall rank stays 5.
            for (int row = 0; row < 10; row++) {
                if (levelRanks[row] < levelRanks[10]) {
                    levelRanks[10] = levelRanks[row];
                }
            }
            smallFont.palette = 0;
            smallFont.drawString(buffer, getText(2, 81), 15, 163, 20);
            smallFont.drawString(buffer, new StringBuffer().append("").append(levelScores[10]).toString(), 110, 163, 24);
            smallFont.drawString(buffer, getText(2, 82 + levelRanks[10]), 160, 163, 24);
            buffer.setColor(6000848);
            buffer.drawLine(14, 64, 162, 64);
            buffer.drawLine(14, 160, 162, 160);
        }
        screen.drawImage(bufferImage, 0, 0, 20);
    }

    /**
     * Returns true after diverting to loader state 37 when menuIcons is not loaded, and saves the
     * current state in nextState for the way back. loadMode is reset to 0 unless it is already 6
     * or 7. Callers must return at once when this gives true.
     */
    private static boolean needsResources() {
        if (menuIcons == null) {
            nextState = state;
            if (loadMode != 7 && loadMode != 6) {
                loadMode = 0;
            }
            state = 37;
            return true;
        }
        return false;
    }

    /**
     * Draws wrapped text in the lower box, with a separator line placed one font line plus 6
     * pixels above y 189.
     */
    private static void drawFooterText(int textId) {
        smallFont.palette = 0;
        smallFont.drawText(buffer, getText(2, textId), 13, 186, 158, 36);
        buffer.setColor(6000848);
        buffer.drawLine(13, 189 - Sprite.lineHeight - 6, 163, 189 - Sprite.lineHeight - 6);
    }

    // A negative duration shows a box that waits for a key instead of a timed message
    private static void showMessage(String text, long duration, int followingState) {
        // The new state is set by each branch below; nextState is only where control goes once the
        // message is dismissed.
        messageText = text;
        messageDuration = duration;
        messageStartTime = -1L;
        nextState = followingState;
        stateTick = 0;
        if (duration < 0L) {
            state = 21;
            repaintFlags = -1;
            return;
        }
        state = 20;
        repaintFlags = 1;
    }

    /**
     * Shows a message over the game screen. On its first call, while messageStartTime is still -1,
     * it hatches the screen with diagonal lines two pixels apart. A key press can end the message
     * only after it has been shown for 1000 ms; otherwise it ends when messageDuration runs out.
     * With a 3000 ms duration, a key at 500 ms is ignored, a key at 1200 ms dismisses it, and with
     * no key it closes at 3000 ms.
     */
    private static void updateTimedMessage() {
        if ((repaintFlags & 2) != 0) {
            repaintFlags &= ~2;
            drawGame(true, stateTick);
        }
        if (messageStartTime < 0L) {
            screen.setColor(11154227);
            for (int lineX = -220; lineX < 176; lineX += 2) {
                screen.drawLine(lineX, 0, lineX + 220, 220);
            }
        }
        if ((repaintFlags & 1) != 0) {
            drawGame(true, stateTick);
        }
        long currentTimeMillis = System.currentTimeMillis();
        // The clock starts on the first update, not in showMessage, so time spent before the first
        // update does not count.
        if (messageStartTime < 0L) {
            messageStartTime = currentTimeMillis;
        }
        if (keysPressed != 0 && currentTimeMillis - messageStartTime >= 1000L || currentTimeMillis - messageStartTime >= messageDuration) {
            state = nextState;
            repaintFlags = -1;
        }
    }

    /**
     * Draws the key-wait message box once, then only copies the buffer again whenever a redraw is
     * requested.
     */
    private static void updateMessageBox() {
        stateTick++;
        if (stateTick == 1) {
            buffer.setClip(0, 0, 176, 220);
            drawScreenFrame(61, -1, 49, 45);
            // Letter spacing is narrowed only while this text is drawn and restored straight
            // after, so other uses of largeFont are unchanged.
            largeFont.spacing[1]--;
            largeFont.palette = 3;
            largeFont.drawText(buffer, messageText, 88, 110, 158, 3);
            largeFont.spacing[1]++;
            drawSoftkeys(buffer, 49, 45);
            screen.drawImage(bufferImage, 0, 0, 20);
        }
        if (repaintFlags != 0) {
            screen.drawImage(bufferImage, 0, 0, 20);
            repaintFlags = 0;
        }
        // Confirm leads to nextState and requests a full redraw of whatever that state shows.
        if ((keysPressed & 0x14020) != 0) {
            state = nextState;
            repaintFlags = -1;
            stateTick = 0;
        }
    }

    /**
     * Before switching state, a checkpoint is stored unless the caller at the top of the stack is
     * 8. Player coordinates carry 8 fractional bits, so x of 5120 becomes tile position 20. Bit 0
     * of the flags is passed as a boolean.
     */
    public static void changeState(int newState) {
        if (stateStack[stateStackTop] != 8) {
            setCheckpoint(player.x >> 8, player.y >> 8, (player.flags & 1) != 0, checkpointRoom);
            saveProgress();
            System.gc();
        }
        state = newState;
        stateTick = 0;
    }

    /**
     * Plays a transition into one of the minigame states. Ticks 1 to 3 close black borders over
     * the last game frame; tick 1 gives bands 36 high and 28 wide, and tick 3 reaches 108 and 86,
     * almost the centre of 110 and 88. Ticks 4 to 6 show a flickering dot. Ticks 7 to 10 draw
     * lines widening from the centre, with outerHalf reaching 88, the full half-width, on tick 10.
     */
    private static void updateTransition() {
        stateTick++;
        if (repaintFlags == -1 || stateTick < 13 || state == 26) {
            // The game world is redrawn beneath the closing borders only while a full redraw is
            // pending and no saved game with stack top 8 is being resumed.
            if (repaintFlags == -1 && stateTick < 4 && stateStack[stateStackTop] != 8) {
                drawWorld();
                drawHud();
            }
            screen.setColor(0);
            screen.setClip(0, 0, 176, 220);
            if (stateTick < 4) {
                // Black borders close in towards the centre
                int borderHeight = 108 * stateTick / 3;
                int borderWidth = 86 * stateTick / 3;
                screen.fillRect(0, 0, 176, borderHeight);
                screen.fillRect(0, 220 - borderHeight, 176, borderHeight);
                screen.fillRect(0, borderHeight, borderWidth, 220 - 2 * borderHeight);
                screen.fillRect(176 - borderWidth, borderHeight, borderWidth, 220 - 2 * borderHeight);
                repaintFlags = 0;
                // Input is cleared during the closing phase, so a key held when the transition
                // began does not reach the minigame.
                resetInput();
            } else if (stateTick < 7) {
                screen.fillRect(0, 0, 176, 220);
                screen.setColor(16777215);
                screen.fillRect(87 + stateTick % 3, 108, 4, 4);
                repaintFlags = 0;
            } else if (stateTick < 11) {
                int outerHalf = (stateTick - 6) * 88 / 4;
                int innerHalf = (stateTick - 6) * 44 / 4;
                screen.fillRect(0, 0, 176, 220);
                screen.setColor(16777215);
                screen.drawLine(88 - innerHalf, 109, 88 + innerHalf, 109);
                screen.drawLine(88 - outerHalf, 110, 88 + outerHalf, 110);
                screen.drawLine(88 - innerHalf, 111, 88 + innerHalf, 111);
                repaintFlags = 0;
            } else if (state == 26) {
                // The text screen is drawn at tick 11 and replaced at tick 14, by which time
                // loading steps have rebuilt the buffer; a pending full redraw also triggers it.
                if (repaintFlags == -1 || stateTick == 11 || stateTick == 14) {
                    screen.fillRect(0, 0, 176, 220);
                    if (stateTick > 13) {
                        largeFont.palette = 3;
                        largeFont.drawText(screen, getText(2, 96), 88, 55, 166, 3);
                    } else {
                        smallFont.palette = 3;
                        smallFont.drawText(screen, new StringBuffer().append(getText(2, 95)).append("\n\n").append(getText(2, 90)).toString(),
                                88, 110, 176, 3);
                    }
                }
                // step runs from 0 up to 5 between ticks 26 and 31. At 5, topLine and bottomLine
                // both reach 110 and the picture clip moves from (56, 75) to (6, 48).
                int step = stateTick - 26;
                if (step < 0) {
                    step = 0;
                }
                int topLine = 42 + 68 * step / 5;
                int topLineInner = 44 + 66 * step / 5;
                int bottomLine = 176 + -66 * step / 5;
                int bottomLineInner = 178 + -68 * step / 5;
                if (step > 0) {
                    screen.fillRect(0, 0, 176, 220);
                }
                screen.setColor(5428);
                screen.fillRect(0, 0, 176, topLine + 1);
                screen.fillRect(0, bottomLine - 1, 176, 220 - bottomLine + 1);
                screen.setColor(2249131);
                screen.drawLine(0, topLine, 176, topLine);
                screen.drawLine(0, topLineInner, 176, topLineInner);
                screen.drawLine(0, bottomLine, 176, bottomLine);
                screen.drawLine(0, bottomLineInner, 176, bottomLineInner);
                int pictureX = 56 + -50 * step / 5;
                int pictureY = 75 + -27 * step / 5;
                if (stateTick > 13) {
                    screen.setClip(pictureX, pictureY, 64, 80);
                    screen.drawImage(bufferImage, pictureX - 8 + 2, pictureY - 50 + 2, 20);
                }
                // Keeping the full redraw flag set means this branch keeps running every tick
                // until the state changes at tick 31.
                repaintFlags = -1;
            } else {
                screen.fillRect(0, 0, 176, 220);
                largeFont.palette = 3;
                largeFont.drawText(screen, getText(2, 90 + state - 26), 88, 110, 176, 3);
                repaintFlags = 0;
            }
        }
        // The minigame state is set up on tick 1. Assets are then loaded over ticks 13 to 16, one
        // step per tick, so no single frame does all the work. At tick 31 state drops by 3 into
        // the playing state, so 26 becomes 23.
        if (stateTick == 1) {
            if (state == 26) {
                initPuzzle();
            }
            if (state == 28) {
                initThirdMinigame();
            }
            if (state == 27) {
                initSecondMinigame();
                return;
            }
        } else {
            if (stateTick >= 13 && stateTick <= 16) {
                loadMinigameStep(stateTick - 13);
                return;
            }
            if (stateTick == 31) {
                smallFont.mode = 1;
                state -= 3;
            }
        }
    }

    /**
     * Loads minigame assets in steps. Step 0 reads the shared pack /m1, draws the intro picture
     * into the buffer and frees it, then opens the pack for this minigame: /m2, /m3 or /m4 for
     * states 26, 27 and 28. Step 1 builds images for the frame sprite, and step 3 builds images
     * for the sheet. Step 2 does nothing.
     */
    private static void loadMinigameStep(int step) {
        if (step == 0) {
            openPack("/m1", true);
            introImage = new Sprite();
            introImage.load(readPackEntry(0, false), 0);
            buffer.setClip(0, 0, 176, 220);
            buffer.setColor(0);
            buffer.fillRect(0, 0, 176, 220);
            introImage.drawFrame(buffer, 0, 88, 110, 0, 0, 0);
            freePackEntry(0);
            introImage = null;
            minigameFrame = new Sprite();
            minigameFrame.load(readPackEntry(1, false), 0);
            freePackEntry(1);
            if (state == 28) {
                minigameOverlay = new Sprite();
                minigameOverlay.load(readPackEntry(2, false), 0);
            }
            closePack();
            openPack(new StringBuffer().append("/m").append(2 + state - 26).toString(), true);
            minigameSheet = new Sprite();
            // The puzzle pictures are only needed to paint the puzzle screen into the buffer, so
            // they are dropped right after. Entry 0 is not freed here, because step 3 still needs
            // the sheet's raw data.
            if (state == 26) {
                puzzleImages = new Sprite();
                puzzleImages.load(readPackEntry(1, false), 0);
                freePackEntry(1);
                drawPuzzleScreen();
                puzzleImages = null;
                minigameSheet.load(readPackEntry(0, false), 0);
            }
            if (state == 28) {
                minigameSheet.load(readPackEntry(0, false), 0);
                freePackEntry(0);
                drawThirdMinigameScreen();
            }
            if (state == 27) {
                minigameEffects = new Sprite();
                minigameEffects.load(readPackEntry(1, false), 0);
                minigameEffects.createImages(0, 0, -1, -1);
                minigameEffects.createImages(1, 0, -1, -1);
                minigameEffects.createImages(2, 0, -1, -1);
                minigameEffects.createImages(3, 0, -1, -1);
                minigameEffects.createImages(4, 0, -1, -1);
                minigameEffects.releaseData();
                minigameSheet.load(readPackEntry(0, false), 0);
                freePackEntry(0);
                drawSecondMinigameScreen();
            }
            closePack();
        }
        if (step == 1) {
            minigameFrame.createImages(0, 0, -1, -1);
            minigameFrame.createImages(1, 0, -1, -1);
            minigameFrame.releaseData();
            System.gc();
        }
        // Unlike the other minigames, the puzzle keeps the raw sheet data so that
        // preparePuzzleSprites can use it.
        if (step == 3) {
            minigameSheet.createImages(0, 0, -1, -1);
            if (state == 26) {
                preparePuzzleSprites();
            } else {
                minigameSheet.releaseData();
            }
            System.gc();
        }
    }

    /**
     * Loads the level and, unless a game with stack top 8 is being resumed, resets the counters,
     * spawns the player and restores the saved lives. A fresh start plays event 241. A resumed
     * start replays pendingEvent if one was stored, and otherwise begins idle. pendingEvent is
     * cleared afterwards so that it fires only once.
     */
    private static void startLevel(boolean resumed) {
        loadLevelData();
        if (stateStack[stateStackTop] != 8) {
            lostCount = 0;
            resetLevelCounters();
            spawnPlayer(4);
            player.lives = savedPlayerValues[7];
            player.stats[23] = savedPlayerValues[8];
            if (!resumed) {
                startEvent(241, 50);
            } else if (pendingEvent != 0) {
                startEvent(pendingEvent, 100);
            } else {
                player.stats[16] = 1;
                player.setAnimation(0);
            }
        }
        // A value of -1 marks both cursor coordinates as unset.
        cursorY = -1;
        cursorX = -1;
        levelStarted = true;
        if (stateStack[stateStackTop] == 8) {
            state = 6;
            popState();
        } else {
            state = 16;
        }
        pendingEvent = 0;
        smallFont.clearCache();
    }

    /**
     * Clears 16-pixel black strips at the top and bottom of the buffer. A title or footer id other
     * than -1 widens that strip, adds two separator lines and centres the text in it.
     */
    private static void drawHeaderFooter(int titleId, int footerId) {
        buffer.setClip(0, 0, 176, 220);
        buffer.setColor(0);
        buffer.fillRect(0, 0, 176, 16);
        buffer.fillRect(0, 204, 176, 16);
        smallFont.palette = 3;
        if (titleId != -1) {
            buffer.setColor(0);
            buffer.fillRect(0, 0, 176, 23);
            buffer.setColor(3773646);
            buffer.drawLine(0, 23, 176, 23);
            buffer.drawLine(0, 25, 176, 25);
            smallFont.drawText(buffer, getText(2, titleId), 88, 11, 176, 3);
        }
        if (footerId != -1) {
            buffer.setColor(0);
            buffer.fillRect(0, 199, 176, 20);
            buffer.setColor(3773646);
            buffer.drawLine(0, 199, 176, 199);
            buffer.drawLine(0, 197, 176, 197);
            smallFont.drawText(buffer, getText(2, footerId), 88, 209, 176, 3);
        }
        drawSoftkeys(buffer, 47, 49);
    }

    /**
     * Each call counts blinkTimer down and covers the header title with a fresh empty header for 4
     * of every 8 counts, so the title blinks.
     */
    private static void blinkHeader() {
        blinkTimer--;
        if (blinkTimer % 8 < 4) {
            screen.setColor(0);
            screen.fillRect(0, 0, 176, 23);
            screen.setColor(3773646);
            screen.drawLine(0, 23, 176, 23);
            screen.drawLine(0, 25, 176, 25);
        }
    }

    /**
     * Resets the puzzle for four pieces. Each piece gets a random offset added to its solution
     * value, and the current state is shifted so that the piece never starts solved. For example,
     * with solution 2 and offset 1 the target is 0. A random state of 2 would give (2 + 1) % 3 =
     * 0, so it is bumped to 3, wraps to 0, and then gives 1.
     */
    private static void initPuzzle() {
        puzzleActive = true;
        puzzleWon = false;
        puzzleRedraw = true;
        puzzleScore = 0;
        puzzleMoves = 0;
        puzzleLast = -1;
        puzzleCursor = 0;
        puzzleRow = 0;
        puzzleLives = 3;
        puzzleStates = new int[4];
        puzzleOffsets = new int[4];
        puzzleTargets = new int[4];
        puzzleSolved = new boolean[4];
        for (int piece = 0; piece < 4; piece++) {
            puzzleSolved[piece] = false;
            puzzleOffsets[piece] = nextRandom() % 3;
            puzzleTargets[piece] = (puzzleSolutions[puzzleIndex][piece] + puzzleOffsets[piece]) % 3;
            puzzleStates[piece] = nextRandom() % 3;
            // A piece must not start already in its target position
            if ((puzzleStates[piece] + puzzleOffsets[piece]) % 3 == puzzleTargets[piece]) {
                puzzleStates[piece]++;
            }
            puzzleStates[piece] %= 3;
        }
        puzzleSelection = -1;
        blinkTimer = 24;
        // Harder settings shorten the limit: difficulty 0 gives 720 and difficulty 1 gives 600.
        timeLimit = 3600 / (5 + difficulty);
    }

    /**
     * Draws three nested rounded outlines, the middle one in a second colour, reaching 2 pixels
     * outside the given box on every side.
     */
    private static void drawGlowFrame(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(3773646);
        graphics.drawRoundRect(x - 0, y - 0, width + 0, height + 0, 4, 4);
        graphics.setColor(4894183);
        graphics.drawRoundRect(x - 1, y - 1, width + 2, height + 2, 4, 4);
        graphics.setColor(3773646);
        graphics.drawRoundRect(x - 2, y - 2, width + 4, height + 4, 4, 4);
    }

    /**
     * Paints the fixed puzzle layout into the buffer. puzzleImages must already be loaded, which
     * loadMinigameStep ensures before it drops the sprite.
     */
    private static void drawPuzzleScreen() {
        drawHeaderFooter(100, 97);
        drawGlowFrame(buffer, 80, 50, 86, 110);
        drawGlowFrame(buffer, 16, 132, 34, 28);
        drawGlowFrame(buffer, 8, 50, 60, 76);
        puzzleImages.drawFrame(buffer, puzzleIndex, 8, 50, 0, 0, 0);
    }
}
