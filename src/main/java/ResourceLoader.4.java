/*
 * Runs a sequence of full-screen game screens as per-frame static handlers that share all state
 * through the public static fields. The current screen is chosen by screenState2, and tick counts
 * frames within it. Each handler pre-increments tick, so tick == 1 is always its first frame. It
 * does one-time setup and composition into backBuffer on that frame, and copies backgroundImage to
 * screen on every frame. A handler leaves by storing a new screenState2 and resetting tick to 0,
 * or by calling popState to unwind stateStack. Loading work is spread over several frames so that
 * no single frame does all of it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ResourceLoader extends Canvas implements Runnable {

  public static String gameCode = "MI3";
  public static String[] labels;
  public static int stateParam;
  public static int screenState2;
  public static int nextState;
  public static int stateValue;
  /**
   * Frame counter for the current screen. Handlers reset it to 0 when they switch screens, so
   * their first frame sees 1, and some wrap it back to 2 or 4 rather than 0 so the tick == 1 setup
   * never runs again.
   */
  public static int tick = 0;
  public static Sprite bodyFont;
  public static Sprite titleFont;
  public static Sprite[] fontL0;
  public static Sprite menuSprite;
  public static GameObject settings;
  public static GameObject player;
  public static int fadeInState;
  public static int fadeOutState;
  /**
   * -1 forces a full redraw. updateTransition tests bit 1 on every frame and bit 2 only once,
   * while drawResults and drawMessage reset the field to 0 after blitting.
   */
  public static int redrawFlags = -1;
  public static int transitionStartTime;
  /**
   * Shared by two screens with different meanings: the wrap period of the scrolling story text in
   * updateStage, and the pixel scroll position of the list in drawHighScores.
   */
  public static int scrollOffset;
  public static Graphics screen;
  public static int loadPhase;
  /**
   * stackTop indexes the current top entry, and -1 means empty, which is the condition the unwind
   * loop in drawResults stops on.
   */
  public static int[] stateStack;
  public static int stackTop;
  public static int totalLevels;
  public static int modeIndex;
  public static int currentLevel;
  public static int currentStage;
  public static int savedLevel;
  public static int savedStage;
  public static int itemsCollected;
  public static int itemsTotal;
  public static int levelItems;
  public static int targetsTotal;
  public static int targetsHit;
  public static int bonusCount;
  public static int roundValue;
  public static int penaltyCount;
  /**
   * Entries 0-9 hold one value per level, and entry 10 is rebuilt as the sum of unlocked rows on
   * every high-score frame, so the array needs at least 11 slots.
   */
  public static int[] bestTimes;
  /**
   * Entries 0-9 index rating names from string 82 onward, and entry 10 is scratch space for their
   * minimum.
   */
  public static byte[] bestRatings;
  public static int finalScore;
  public static int rating;
  /**
   * Indexed by (currentLevel + 9) % 10, so level 1 reads entry 0 and level 0 wraps to entry 9.
   */
  public static int[] levelTypes;
  public static int extraValue;
  public static int extraCount;
  public static boolean bonusA;
  /**
   * The next three fields are written by startTimedMessage and read by drawMessage and
   * updateTransition.
   */
  private static String pendingLabel;
  private static long totalDur;
  /**
   * -1 means the start time has not been stamped yet, and updateTransition fills it in on its
   * first frame.
   */
  private static long idleReturnTime;
  public static Sprite fontM;
  public static Sprite fontS;
  public static Sprite boardSprite;
  public static Sprite fontM3;
  public static Sprite fontM2;
  public static int menuSelection;
  public static int menuAnimTimer;
  public static Sprite gridSprite;
  public static int spawnParam;
  public static Image backgroundImage;
  public static Graphics backBuffer;
  public static int inputPressed;
  public static int inputKeys;

  /**
   * Builds the end-of-level table once in backBuffer on the first frame. On later frames it only
   * blits the background and blinks the rating text over it.
   */
  private static void drawResults() {
    ++tick;
    // Turns the level number into its zero-based slot, e.g. level 3 gives (3 + 9) % 10 = 2.
    int currentLevelV = (currentLevel + 10 - 1) % 10;
    int levelType = levelTypes[currentLevelV];
    if (tick == 1) {
      if (redirectIfNoPlayer()) {
        return;
      }
      drawDialog(61, -1, 49, 45);
      // Runs only on the first frame, so this level's items are added to the running total exactly
      // once before the percentages below use it.
      itemsTotal += levelItems;

      if (levelType == 1) {
        bodyFont.colorMode = 0;
        // The level bonus grows with the slot, e.g. slot 2 earns 1000 * 3 = 3000.
        drawLabelRow(backBuffer, 28, getString(2, 0x3e), 1000 * (1 + currentLevelV));
        // On type-1 levels the item share is worth up to 20000 points. With integer division, 30
        // of 40 items gives 75% and 15000.
        drawLabelRow(backBuffer, 35, new StringBuffer().append(getString(2, 0x46)).append(" ").append(100 * itemsCollected / itemsTotal).append("%").toString(),
                20000 * itemsCollected / itemsTotal);
        drawLabelRow(backBuffer, 42, new StringBuffer().append(getString(2, 0x49)).append(" ").append(player.stats[21]).toString(),
                100 * player.stats[21]);
        drawLabelRow(backBuffer, 49, new StringBuffer().append(getString(2, 0x4a)).append(" ").append(player.stats[22]).toString(),
                1000 * player.stats[22]);
        // Each penalty subtracts 2000 points.
        drawLabelRow(backBuffer, 56, new StringBuffer().append(getString(2, 0x43)).append(" ").append(penaltyCount).toString(), -2000 * penaltyCount);
        bodyFont.drawString(backBuffer, getString(2, 0x1e + modeIndex), 8, 63, 20);
        bodyFont.drawString(backBuffer, getString(2, 0x21 + modeIndex), 120, 63, 24);
      } else {
        bodyFont.colorMode = 0;
        drawLabelRow(backBuffer, 28, getString(2, 0x3e), 1000 * (1 + currentLevelV));
        // On other level types items are worth at most 10000, and the other 20000 comes from the
        // target row below.
        drawLabelRow(backBuffer, 35, new StringBuffer().append(getString(2, 0x46)).append(" ").append(100 * itemsCollected / itemsTotal).append("%").toString(),
                10000 * itemsCollected / itemsTotal);
        // With no targets the row is shown as a full 100% and 20000, so no division by zero
        // happens.
        if (targetsTotal > 0) {
          drawLabelRow(backBuffer, 42, new StringBuffer().append(getString(2, 0x47)).append(" ").append(100 * targetsHit / targetsTotal).append("%").toString(),
                  20000 * targetsHit / targetsTotal);
        } else {
          drawLabelRow(backBuffer, 42, new StringBuffer().append(getString(2, 0x47)).append(" 100%").toString(), 20000);
        }
        drawLabelRow(backBuffer, 49, new StringBuffer().append(getString(2, 0x48)).append(" ").append(bonusCount).toString(), bonusCount * 300);
        drawLabelRow(backBuffer, 56, new StringBuffer().append(getString(2, 0x43)).append(" ").append(penaltyCount).toString(), -2000 * penaltyCount);
        bodyFont.drawString(backBuffer, getString(2, 0x1e + modeIndex), 8, 63, 20);
        bodyFont.drawString(backBuffer, getString(2, 0x21 + modeIndex), 120, 63, 24);
      }
      // finalScore is printed as stored, because the rows above are not summed into it here.
      drawLabelRow(backBuffer, 73, getString(2, 0x44), finalScore);
      backBuffer.setColor(0x5b90d0);
      backBuffer.drawLine(8, 71, 120, 71);
      backBuffer.drawLine(8, 81, 120, 81);
      redrawFlags = -1;
    }
    // On the second frame the table is already in backBuffer, so the level objects and caches are
    // dropped and a collection is requested.
    if (tick == 2) {
      fontL0 = null;
      player = null;
      GameObject.cacheA = null;
      GameObject.cacheB = null;
      settings = null;
      System.gc();
    }
    redrawFlags = 0;
    screen.drawImage(backgroundImage, 0, 0, 20);
    // blinking prompt
    if (tick % 16 < 8) {
      titleFont.colorMode = 3;
      // With bonusA set, the rating name is shown under an extra line, otherwise it is centred on
      // its own at y 87.
      if (bonusA) {
        titleFont.drawString(screen, getString(2, 0x45), 64, 83, 17);
        titleFont.drawString(screen, getString(2, 0x52 + rating), 64, 90, 17);
      } else {
        titleFont.drawString(screen, getString(2, 0x52 + rating), 64, 87, 17);
      }
    }
    // Any bit of mask 0x14020 held in inputKeys ends the screen.
    if ((inputKeys & 0x14020) != 0) {
      if (currentLevel == 0) {
        // unwind the whole state stack
        while (stackTop >= 0) {
          popState();
        }
        startTimedMessage(getString(2, 0x6c), -1L, 6);
      } else {
        // Any other level keeps its level and stage, pops one state and restarts the frame count
        // in state 33.
        savedLevel = currentLevel;
        savedStage = currentStage;
        popState();
        screenState2 = 33;
        tick = 0;
      }
    }
  }

  /**
   * Drives the screens for states 30, 31 and 32. Each one draws a dialog and then scrolls text
   * upward inside a 110x24 clip window at y 72, until a key in mask 0x14020 is pressed.
   */
  private static void updateStage() {
    ++tick;
    if (screenState2 == 30) {
      if (redirectIfNoPlayer()) {
        return;
      }
      int num = -1;
      int offset = 0;
      int text = -1;

      // Maps the level to a frame and a text index, with levels 3 and 4 swapping frames. Any other
      // level leaves both at -1.
      switch (currentLevel) {
        case 1:
          num = 0;
          text = 0;
          break;
        case 2:
          num = 1;
          text = 1;
          break;
        case 3:
          num = 3;
          text = 2;
          break;
        case 4:
          num = 2;
          text = 3;
          break;
        default:
          break;
      }

      drawDialog(87, 40 + text, 49, 45);
      menuSprite.drawFrame(backBuffer, num, 64, 76, 0, 0, 0);
      bodyFont.colorMode = 0;
      if (tick == 1) {
        labels = null;
        labels = new String[1];
        labels[0] = getString(2, 50 + text);
      }

      backBuffer.setColor(0x5b90d0);
      backBuffer.drawLine(8, 69, 120, 69);
      backBuffer.setClip(8, 72, 110, 24);
      // For the first frame only the period is 100, so the text starts at y = 72 - (1 - 24) % 100
      // = 95, below the window.
      if (tick == 1) {
        scrollOffset = 100;
      }

      // Java's % keeps the sign, so the text climbs one pixel per frame. With a period of 35, tick
      // 2 draws at 72 + 22 = 94, tick 24 at 72, and tick 34 at 62.
      bodyFont.drawWrapped(backBuffer, labels[0], 8, 72 - (tick - 24) % scrollOffset, 110, 20);
      if (tick == 1) {
        scrollOffset = Sprite.textHeight + 27;
      }

      // When tick reaches a multiple of the period it restarts at 2, not 0, so the tick == 1 setup
      // is not repeated and the text scrolls in again from below.
      if (tick % scrollOffset == 0) {
        tick = 2;
      }

      backBuffer.setColor(0x5b90d0);
      backBuffer.drawLine(8, 69, 120, 69);
      screen.setClip(0, 0, 128, 116);
      screen.drawImage(backgroundImage, 0, 0, 20);
      // This screen reacts to inputPressed rather than inputKeys. Level 1 continues to screen 32
      // and every other level goes to 19.
      if ((inputPressed & 0x14020) != 0) {
        setInputLock(2);
        if (screenState2 == 30 && currentLevel == 1) {
          screenState2 = 32;
        } else {
          screenState2 = 19;
        }

        tick = 0;
        return;
      }
    } else if (screenState2 == 32) {
      if (redirectIfNoPlayer()) {
        return;
      }

      int unusedIndex = 0;
      int textId = -1;

      switch (currentLevel) {
        case 0:
          textId = 56;
          break;
        case 1:
          textId = 55;
          break;
        default:
          break;
      }

      drawDialog(89, -1, 49, 45);
      if (tick == 1) {
        labels = null;
        labels = new String[1];
        labels[0] = getString(2, textId);
      }

      titleFont.colorMode = 3;
      titleFont.drawWrapped(backBuffer, labels[0], 64, 47, 110, 3);
      bodyFont.colorMode = 0;
      backBuffer.setColor(0x5b90d0);
      backBuffer.drawLine(8, 69, 120, 69);
      backBuffer.setClip(8, 72, 110, 24);
      if (tick == 1) {
        scrollOffset = 100;
      }

      // The period is set again on every frame, so the tick wrap below uses the text height from
      // the current frame.
      scrollOffset = Sprite.textHeight + 27;
      if (tick % scrollOffset == 0) {
        tick = 2;
      }

      backBuffer.setColor(0x5b90d0);
      backBuffer.drawLine(8, 69, 120, 69);
      screen.setClip(0, 0, 128, 116);
      screen.drawImage(backgroundImage, 0, 0, 20);
      if ((inputPressed & 0x14020) != 0) {
        setInputLock(2);
        screenState2 = 19;
        tick = 0;
        return;
      }
    } else if (screenState2 == 31) {
      int animId = -1;
      int textOffset = -1;
      if (tick == 1) {
        if (redirectIfNoPlayer()) {
          return;
        }

        // The player is placed at the origin, and settings is placed at a fixed position chosen
        // per level below.
        player.posX = 0;
        player.posY = 0;
        player.flags &= ~0x18001;
        settings.posY = 0;
        switch (currentLevel) {
          case 1:
            animId = 101;
            textOffset = 0;
            settings.posX = 5120;
            settings.posY = 23808;
            break;
          case 5:
            animId = 93;
            textOffset = 1;
            settings.posX = 22528;
            settings.posY = 23808;
            break;
          case 7:
            animId = 57;
            textOffset = 2;
            settings.posX = 28160;
            settings.posY = 23808;
            break;
          default:
            break;
        }

        player.setAnim(animId);
        drawDialog(88, 44 + textOffset, 49, 45);
        drawHint(47 + textOffset);
        if (tick == 1) {
          labels = null;
          labels = new String[1];
          labels[0] = getString(2, 47 + textOffset);
        }

        bodyFont.colorMode = 0;
        backBuffer.setColor(0x5b90d0);
        backBuffer.drawLine(8, 69, 120, 69);
        backBuffer.setClip(8, 72, 110, 24);
        bodyFont.drawWrapped(backBuffer, labels[0], 8, 72 - (tick - 24), 110, 20);
        scrollOffset = Sprite.textHeight + 27;
        backBuffer.setColor(0x5b90d0);
        backBuffer.drawLine(8, 69, 120, 69);
      }

      // The text index is chosen again on every frame because locals do not persist, and the
      // scroll redraw below needs it.
      switch (currentLevel) {
        case 1:
          textOffset = 0;
          break;
        case 5:
          textOffset = 1;
          break;
        case 7:
          textOffset = 2;
          break;
        default:
          break;
      }

      // The positive check also keeps the % below from dividing by zero.
      if (scrollOffset > 0) {
        drawDialog(88, 44 + textOffset, 49, 45);
        backBuffer.setColor(0x5b90d0);
        backBuffer.drawLine(8, 69, 120, 69);
        bodyFont.colorMode = 0;
        backBuffer.setClip(8, 72, 110, 24);
        bodyFont.drawWrapped(backBuffer, labels[0], 8, 72 - (tick - 24) % scrollOffset, 110, 20);
        if (tick % scrollOffset == 0) {
          tick = 2;
        }
      }

      screen.setClip(0, 0, 128, 116);
      screen.drawImage(backgroundImage, 0, 0, 20);
      screen.setClip(19, 15, 110, 54);
      // Once the player stops moving it snaps back to the origin.
      if (player.dx == 0 && player.dy == 0) {
        player.posX = 0;
        player.posY = 0;
      }

      int levelType;
      // Levels of type 2 draw the player with mirror 0, and all other types with -1.
      if ((levelType = levelTypes[(currentLevel + 10 - 1) % 10]) == 2) {
        player.sprite.mirror = 0;
      } else {
        player.sprite.mirror = -1;
      }

      // Drawing comes before update, so each frame shows the position from the previous update.
      player.draw(screen);
      player.update();
      if ((inputPressed & 0x14020) != 0) {
        setInputLock(2);
        // For level 1 the chain is 31, then 30, then 32, then 19. Other levels go straight to 19.
        if (screenState2 == 31 && currentLevel == 1) {
          screenState2 = 30;
        } else {
          screenState2 = 19;
        }

        tick = 0;
      }
    }
  }

  /**
   * Shows ten level rows of time and rating in a scrolling window under fixed headers, with a
   * total line below. Mask 0x8000 leaves the screen.
   */
  private static void drawHighScores() {
    ++tick;
    if ((inputKeys & 0x8000) != 0) {
      // Before popping back, backBuffer is cleared to black and a full redraw is forced.
      popState();
      redrawFlags = -1;
      backBuffer.setClip(0, 0, 128, 116);
      backBuffer.setColor(0);
      backBuffer.fillRect(0, 0, 128, 116);
      return;
    }

    if (tick == 1) {
      labels = null;
      // Slots 0-2 hold the headers, slot 3 the placeholder for locked rows, slot 4 the total
      // label, and slots 5-14 the rating name of each row.
      labels = new String[15];
      labels[0] = getString(2, 27);
      labels[1] = getString(2, 28);
      labels[2] = getString(2, 29);
      labels[3] = getString(2, 77);
      labels[4] = getString(2, 81);

      for (int row = 0; row < 10; ++row) {
        labels[5 + row] = getString(2, 82 + bestRatings[row]);
      }
    }

    drawDialog(59, -1, 42, 49);
    // The total is cleared and summed again on every frame while the rows are drawn.
    bestTimes[10] = 0;
    bodyFont.colorMode = 0;
    bodyFont.drawString(backBuffer, labels[0], 6, 29, 20);
    bodyFont.drawString(backBuffer, labels[1], 57, 29, 17);
    bodyFont.drawString(backBuffer, labels[2], 106, 29, 17);
    if (tick == 1) {
      scrollOffset = 0;
    }

    // Rows are visible only inside this 39-pixel band starting at y 43.
    backBuffer.setClip(0, 43, 128, 39);
    // each row is drawn a second time 11 rows further down so the scrolling list wraps around
    for (int row = 0; row < 10; ++row) {
      // Rows at or beyond totalLevels are drawn in colorMode 4 with the placeholder instead of a
      // time and rating.
      if (row < totalLevels) {
        bestTimes[10] += bestTimes[row];
        bodyFont.colorMode = 0;
        bodyFont.drawString(backBuffer, Integer.toString(1 + row), 6, 43 + 8 * row - scrollOffset, 20);
        bodyFont.drawString(backBuffer, new StringBuffer().append("").append(bestTimes[row]).toString(), 70, 43 + 8 * row - scrollOffset, 24);
        bodyFont.drawString(backBuffer, labels[5 + row], 120, 43 + 8 * row - scrollOffset, 24);
        bodyFont.drawString(backBuffer, Integer.toString(1 + row), 6, 43 + 8 * (row + 10 + 1) - scrollOffset, 20);
        bodyFont.drawString(backBuffer, new StringBuffer().append("").append(bestTimes[row]).toString(), 70, 43 + 8 * (row + 10 + 1) - scrollOffset,
                24);
        bodyFont.drawString(backBuffer, labels[5 + row], 120, 43 + 8 * (row + 10 + 1) - scrollOffset, 24);
      } else {
        bodyFont.colorMode = 4;
        bodyFont.drawString(backBuffer, Integer.toString(1 + row), 6, 43 + 8 * row - scrollOffset, 20);
        bodyFont.drawString(backBuffer, labels[3], 57, 43 + 8 * row - scrollOffset, 17);
        bodyFont.drawString(backBuffer, Integer.toString(1 + row), 6, 43 + 8 * (row + 10 + 1) - scrollOffset, 20);
        bodyFont.drawString(backBuffer, labels[3], 57, 43 + 8 * (row + 10 + 1) - scrollOffset, 17);
      }
    }

    // After the first four frames the list moves 3 pixels per frame.
    if ((tick & 1023) < 5) {
      // hold still for the first frames
      scrollOffset = scrollOffset;
    } else if ((tick & 1023) < 181) {
      scrollOffset += 3;
    }

    // The copies sit 11 rows, or 88 pixels, below the originals. When the offset wraps from 87
    // past 88, the copy is exactly where the original was, so the list scrolls without a jump.
    scrollOffset %= 88;
    int previousTick = tick;
    // When tick wraps it is set to 4, not 0, so the first-frame setup and the scroll reset are not
    // repeated.
    tick %= 93;
    if (previousTick != 0 && tick == 0) {
      tick = 4;
    }

    backBuffer.setClip(0, 0, 128, 116);
    // Takes the minimum rating over all ten slots, starting from 5. For ratings 3, 1 and 4 the
    // result is 1, and locked rows count too.
    bestRatings[10] = 5;
    for (int row = 0; row < 10; ++row) {
      if (bestRatings[row] < bestRatings[10]) {
        bestRatings[10] = bestRatings[row];
      }
    }

    bodyFont.colorMode = 0;
    bodyFont.drawString(backBuffer, labels[4], 6, 90, 20);
    bodyFont.drawString(backBuffer, new StringBuffer().append("").append(bestTimes[10]).toString(), 70, 90, 24);
    bodyFont.drawString(backBuffer, getString(2, 82 + bestRatings[10]), 120, 90, 24);
    backBuffer.setColor(0x5b90d0);
    backBuffer.drawLine(10, 37, 118, 37);
    backBuffer.drawLine(10, 86, 118, 86);
    screen.drawImage(backgroundImage, 0, 0, 20);
  }

  /**
   * Returns true when menuSprite is not loaded. In that case it remembers the current state in
   * nextState, resets loadPhase to 0 unless it is 5 or 6, and switches to state 37. Callers return
   * at once when it returns true.
   */
  private static boolean redirectIfNoPlayer() {
    if (menuSprite == null) {
      nextState = screenState2;
      if (loadPhase != 6 && loadPhase != 5) {
        loadPhase = 0;
      }

      screenState2 = 37;
      return true;
    } else {
      return false;
    }
  }

  /**
   * Places the wrapped text relative to the font height, with a rule 10 pixels above the text. A
   * text height of 8 puts the text at y 95 and the rule at y 85.
   */
  private static void drawHint(int text) {
    bodyFont.colorMode = 0;
    bodyFont.drawWrapped(backBuffer, getString(2, text), 8, 109 - Sprite.textHeight - 6, 110, 36);
    backBuffer.setColor(0x5b90d0);
    backBuffer.drawLine(8, 99 - Sprite.textHeight - 6, 116, 99 - Sprite.textHeight - 6);
  }

  private static void startTimedMessage(String label, long duration, int nextStateIndex) {
    pendingLabel = label;
    totalDur = duration;
    idleReturnTime = -1L;
    nextState = nextStateIndex;
    tick = 0;
    // a negative duration waits for a key press instead
    if (duration < 0L) {
      screenState2 = 21;
      redrawFlags = -1;
    } else {
      screenState2 = 20;
      redrawFlags = 1;
    }

  }

  /**
   * On its first frame it covers the screen with 45-degree hatch lines and stamps the start time.
   * It leaves for nextState once totalDur has passed, or once a key is held after at least one
   * second.
   */
  private static void updateTransition() {
    if ((redrawFlags & 2) != 0) {
      // -3 clears bit 2 only, so this bar is drawn once, while bit 1 redraws it on every frame.
      redrawFlags &= -3;
      drawLoadBar(true, tick);
    }

    if (idleReturnTime < 0L) {
      screen.setColor(11154227);

      // Lines start up to 116 pixels left of the screen so that each line running 116 right and
      // 116 down also covers the lower-left corner.
      for (int x = -116; x < 128; x += 2) {
        screen.drawLine(x, 0, x + 116, 116);
      }
    }

    if ((redrawFlags & 1) != 0) {
      drawLoadBar(true, tick);
    }

    long currentTimeMillis = System.currentTimeMillis();
    if (idleReturnTime < 0L) {
      idleReturnTime = currentTimeMillis;
    }

    // && binds before ||. With totalDur 3000, a key at 500 ms is ignored, a key at 1200 ms leaves,
    // and with no key the screen leaves at 3000 ms.
    if (inputKeys != 0 && currentTimeMillis - idleReturnTime >= 1000L || currentTimeMillis - idleReturnTime >= totalDur) {
      screenState2 = nextState;
      redrawFlags = -1;
    }

  }

  /**
   * Composes the dialog with pendingLabel and the soft keys once, then blits again only when
   * redrawFlags is set. It waits for mask 0x14020 before moving to nextState.
   */
  private static void drawMessage() {
    ++tick;
    if (tick == 1) {
      backBuffer.setClip(0, 0, 128, 116);
      drawDialog(61, -1, 49, 45);
      titleFont.colorMode = 3;
      titleFont.drawWrapped(backBuffer, pendingLabel, 64, 58, 110, 3);
      drawSoftKeys(backBuffer, 49, 45);
      screen.drawImage(backgroundImage, 0, 0, 20);
    }

    if (redrawFlags != 0) {
      screen.drawImage(backgroundImage, 0, 0, 20);
      redrawFlags = 0;
    }

    if ((inputKeys & 0x14020) != 0) {
      screenState2 = nextState;
      redrawFlags = -1;
      tick = 0;
    }

  }

  /**
   * Unless the top state is 8, the level is re-entered at the player position before the switch.
   * posX >> 8 turns 5120 into 20, and flag bit 0 is passed along. Object lists are then cleared
   * and a collection is requested.
   */
  public static void changeState(int newState) {
    if (stateStack[stackTop] != 8) {
      enterLevel(player.posX >> 8, player.posY >> 8, (player.flags & 1) != 0, spawnParam);
      clearObjectLists();
      System.gc();
    }

    screenState2 = newState;
    tick = 0;
  }

  /**
   * Plays a frame-counted wipe: bars close in, a dot appears, then lines open. State 26 then shows
   * a title card that slides apart. The same frames load resources, and on tick 32 the state drops
   * by 3.
   */
  private static void drawWipe() {
    int band;
    int side;
    ++tick;

    if (redrawFlags == -1 || tick < 13 || screenState2 == 26) {
      // The world is rendered and its caches cleared only during the closing phase and only when
      // the top state is not 8.
      if (redrawFlags == -1 && tick < 4 && stateStack[stackTop] != 8) {
        renderWorld();
        clearCaches();
      }

      screen.setColor(4137);
      screen.setClip(0, 0, 128, 116);
      if (tick < 4) {
        // Tick 1 gives bars of 18 and 20 pixels. Tick 3 gives 56 and 62, which leaves a 4x4 gap in
        // the centre.
        band = 56 * tick / 3;
        side = 62 * tick / 3;
        screen.fillRect(0, 0, 128, band);
        screen.fillRect(0, 116 - band, 128, band);
        screen.fillRect(0, band, side, 116 - 2 * band);
        screen.fillRect(128 - side, band, side, 116 - 2 * band);
        redrawFlags = 0;
        refreshScreen();
      } else if (tick < 7) {
        screen.fillRect(0, 0, 128, 116);
        screen.setColor(16777215);
        // The 4x4 dot shifts between x 63 and 65 as tick % 3 cycles.
        screen.fillRect(63 + tick % 3, 56, 4, 4);
        redrawFlags = 0;
      } else if (tick < 11) {
        // From tick 7 to 10 the middle line grows from 16 to 64 pixels each side, reaching full
        // width, while the outer lines grow from 8 to 32.
        band = (tick - 6) * 64 / 4;
        side = (tick - 6) * 32 / 4;
        screen.fillRect(0, 0, 128, 116);
        screen.setColor(16777215);
        screen.drawLine(64 - side, 57, 64 + side, 57);
        screen.drawLine(64 - band, 58, 64 + band, 58);
        screen.drawLine(64 - side, 59, 64 + side, 59);
        redrawFlags = 0;
      } else if (screenState2 == 26) {
        // The text is redrawn only on tick 11, tick 14 or a forced redraw. From tick 14 on, string
        // 96 replaces the two earlier strings.
        if (redrawFlags == -1 || tick == 11 || tick == 14) {
          screen.fillRect(0, 0, 128, 116);
          if (tick > 13) {
            titleFont.outlineStyle = 0;
            titleFont.colorMode = 3;
            titleFont.drawWrapped(screen, getString(2, 96), 64, 29, 123, 17);
            titleFont.restoreStyle();
          } else {
            bodyFont.colorMode = 3;
            bodyFont.drawWrapped(screen, getString(2, 95), 64, 32, 123, 17);
            bodyFont.drawWrapped(screen, getString(2, 90), 64, 73, 128, 3);
          }
        }

        // The slide starts after tick 27 and reaches 5 at tick 32. There all four lines meet at y
        // 58: 23 + 35, 25 + 33, 99 - 41 and 97 - 39. The picture window moves from (47, 44) to
        // (13, 21).
        int slide = tick - 27;
        if (slide < 0) {
          slide = 0;
        }

        band = 23 + 35 * slide / 5;
        side = 25 + 33 * slide / 5;
        int bottomBand = 99 + -41 * slide / 5;
        int bottomBand2 = 97 + -39 * slide / 5;
        if (slide > 0) {
          screen.fillRect(0, 0, 128, 116);
        }

        screen.setColor(5428);
        screen.fillRect(0, 0, 128, band + 1);
        screen.fillRect(0, bottomBand - 1, 128, 116 - bottomBand + 1);
        screen.setColor(2249131);
        screen.drawLine(0, band, 128, band);
        screen.drawLine(0, side, 128, side);
        screen.drawLine(0, bottomBand, 128, bottomBand);
        screen.drawLine(0, bottomBand2, 128, bottomBand2);
        band = 47 + -34 * slide / 5;
        bottomBand = 44 + -23 * slide / 5;
        if (tick > 13) {
          screen.setClip(band, bottomBand, 34, 42);
          screen.drawImage(backgroundImage, band - 15 + 2, bottomBand - 23 + 2, 20);
        }

        // -1 keeps this branch running on every frame until the state changes at tick 32.
        redrawFlags = -1;
      } else {
        screen.fillRect(0, 0, 128, 116);
        titleFont.colorMode = 3;
        titleFont.drawWrapped(screen, getString(2, 90 + screenState2 - 26), 64, 58, 128, 3);
        redrawFlags = 0;
      }
    }

    // Loading that depends on the state starts on the first frame, before any drawing has been
    // blitted.
    if (tick == 1) {
      if (screenState2 == 26) {
        loadBonusTiles();
      }
      if (screenState2 == 28) {
        loadIntroSprites();
      }
      if (screenState2 == 27) {
        loadRoundBonus();
        return;
      }
    } else {
      // resources are loaded one step per frame
      if (tick >= 13 && tick <= 17) {
        // Ticks 13 to 17 run steps 0 to 4, one per frame.
        runIntroStep(tick - 13);
        return;
      }
      // Restores the body font outline, and turns states 26, 27 and 28 into 23, 24 and 25.
      if (tick == 32) {
        bodyFont.outlineStyle = 1;
        screenState2 -= 3;
      }
    }
  }

  /**
   * Splits loading into five frames. Step 0 reads every library entry, steps 1 to 3 decode images
   * and finish the sprites, and step 4 starts the sound.
   */
  private static void runIntroStep(int step) {
    if (step == 0) {
      openLibrary("/m1", true);
      fontM = new Sprite();
      // fontM is used only to stamp frame 0 into backBuffer, at y 73 for state 28 and y 53
      // otherwise, and is then dropped.
      fontM.load(readLibraryEntry(0, false), 0);
      fontM.loadImage(0, 0, -1, -1);
      backBuffer.setClip(0, 0, 128, 116);
      backBuffer.setColor(4137);
      backBuffer.fillRect(0, 0, 128, 116);
      if (screenState2 == 28) {
        fontM.drawFrame(backBuffer, 0, 64, 73, 0, 0, 0);
      } else {
        fontM.drawFrame(backBuffer, 0, 64, 53, 0, 0, 0);
      }

      releaseLibraryEntry(0);
      fontM = null;
      fontM2 = new Sprite();
      fontM2.load(readLibraryEntry(1, false), 0);
      releaseLibraryEntry(1);
      if (screenState2 == 28) {
        fontM3 = new Sprite();
        fontM3.load(readLibraryEntry(2, false), 0);
      }

      // The first library is closed before the next one opens. The name is /m2, /m3 or /m4 for
      // states 26, 27 and 28.
      closeLibrary();
      openLibrary("/m" + (2 + screenState2 - 26), true);
      fontS = new Sprite();
      if (screenState2 == 26) {
        // The board is drawn into place and its sprite dropped right away. Only image 1 of fontS
        // is decoded here.
        boardSprite = new Sprite();
        boardSprite.load(readLibraryEntry(1, false), 0);
        boardSprite.loadImage(0, 0, -1, -1);
        releaseLibraryEntry(1);
        drawMinigameBoard();
        boardSprite = null;
        fontS.load(readLibraryEntry(0, false), 0);
        fontS.loadImage(1, 0, -1, -1);
      }

      if (screenState2 == 28) {
        fontS.load(readLibraryEntry(0, false), 0);
        fontS.loadImage(0, 0, -1, -1);
        releaseLibraryEntry(0);
        loadOutroSprites();
      }

      // All five grid images are decoded and finished at once because drawMinigameGrid uses them
      // in the same step.
      if (screenState2 == 27) {
        gridSprite = new Sprite();
        gridSprite.load(readLibraryEntry(1, false), 0);
        gridSprite.loadImage(0, 0, -1, -1);
        gridSprite.loadImage(1, 0, -1, -1);
        gridSprite.loadImage(2, 0, -1, -1);
        gridSprite.loadImage(3, 0, -1, -1);
        gridSprite.loadImage(4, 0, -1, -1);
        gridSprite.finishLoading();
        fontS.load(readLibraryEntry(0, false), 0);
        releaseLibraryEntry(0);
        fontS.loadImage(0, 0, -1, -1);
        drawMinigameGrid();
      }

      closeLibrary();
    }

    // Decoding fontM2 waits until this frame so that the work is spread out.
    if (step == 1) {
      fontM2.loadImage(0, 0, -1, -1);
      fontM2.loadImage(1, 0, -1, -1);
      fontM2.finishLoading();
      System.gc();
    }

    if (step == 2) {
      if (screenState2 == 28) {
        fontM3.loadImage(0, 0, -1, -1);
        fontM3.loadImage(1, 0, -1, -1);
        fontM3.loadImage(2, 0, -1, -1);
        fontM3.loadImage(3, 0, -1, -1);
        fontM3.finishLoading();
        System.gc();
      }
    }

    if (step == 3) {
      fontS.loadImage(0, 0, -1, -1);
      // State 26 draws its tiles and skips finishLoading for fontS, while the other states finish
      // fontS here.
      if (screenState2 == 26) {
        drawMinigameTiles();
      } else {
        fontS.finishLoading();
      }

      System.gc();
    }

    if (step == 4) {
      playSoundEffect(false, true, false);
    }
  }
}
