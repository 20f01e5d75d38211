/*
 * Runs a small menu system on a 128 by 116 drawing area, where each menu is an int array taken
 * from levelLayouts: entry 0 is the title id, entries 1 to length-3 are the items, and the last
 * two are the soft-key commands. loadLevel installs a menu and counts its visible and enabled
 * items, handleInput turns key bits into cursor moves or command codes, and handleCommand either
 * toggles a setting or changes state. pushState and popState save and restore state, menu id and
 * cursor on three parallel arrays, so each push is undone by one pop. Menu graphics are loaded one
 * step per frame, driven by difficulty2, until state returns to nextState.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ResourceLoader  extends Canvas implements Runnable {
  public static String buildTag;
  public static String[] labels;
  public static int comboIndex;
  public static boolean paused;
  public static int state;
  public static int nextState;
  public static int gameState;
  public static int frame;
  public static int frameCounter;
  public static int driftSpeed;
  public static int cursorBase;
  public static volatile boolean running;
  public static Sprite smallFont;
  public static Sprite bodyFont;
  public static Sprite titleFont;
  public static Sprite[] sprites;
  public static Sprite backgroundSprite;
  public static Sprite buttonSprite;
  public static Sprite iconSet;
  public static GameObject settings;
  public static int elapsed;
  // Key sequence that, typed in full, toggles the unlocked mode
  private static int[] keyMasks;
  /**
   * Counts how many entries of keyMasks have been matched in a row; it is also the index of the
   * next key expected.
   */
  private static int bottomLimit;
  public static boolean fadeActive;
  public static int phase;
  public static int frameCount;
  public static boolean commandsEnabled;
  public static boolean musicOn;
  /**
   * Nonzero asks the screens to repaint their static parts; -1 is set after menu changes and the
   * screens set it back to 0 once drawn.
   */
  public static int redrawFlags;
  public static int lastTimer;
  public static int lastKeys;
  public static boolean musicEnabled;
  public static int animStep2;
  public static Graphics screen;
  public static int difficulty2;
  public static int[] soundIds;
  public static int[] levelIds;
  public static int[] dirStack;
  /**
   * Top index shared by soundIds (saved state), levelIds (saved menu id) and dirStack (saved
   * cursor); pushState increments it before writing.
   */
  public static int stackTop;
  public static int currentLevel;
  public static int cursorIndex;
  /**
   * Refers to the live levelLayouts row, so flag changes made by updateTileFlags and the temporary
   * swap in drawLevelSprites act on the stored layout itself.
   */
  public static int[] cmdStack;
  /**
   * selectCount counts items without the hidden flag; freeCount counts those that also lack the
   * disabled flag.
   */
  public static int selectCount;
  public static int freeCount;
  public static long lastTickTime;
  public static int stepA;
  public static int stepB;
  public static int extraCount;
  public static int eventCount;
  public static int levelCount;
  public static int maxProgress;
  public static int difficulty;
  public static int levelIndex;
  public static int characterType;
  public static int pageIndex;
  public static int choiceFlag;
  public static int bonusLevel2;
  public static int[] levelCharacter;
  public static int animPhase;
  public static int fadeLevel;
  public static int loadStart;
  public static int eventFlags;
  public static int hoverIndex;
  public static Image background;
  public static Graphics backBuffer;
  public static int keyHeld;

  static {
    buildTag = "MI3";
    frame = 0;
    running = false;
    keyMasks = new int[] {262144, 524288, 2, 8, 128, 512, 524288};
    bottomLimit = 0;
    fadeActive = false;
    phase = 0;
    frameCount = 0;
    commandsEnabled = true;
    musicOn = true;
    redrawFlags = -1;
    musicEnabled = true;
  }

  /**
   * Callers set the new state or call loadLevel after this; currentLevel is not changed here, so
   * it still names the old menu until loadLevel runs. The cursor is reset to 1 and frame to 0 so
   * the next screen starts fresh.
   */
  private static void pushState() {
    stackTop++;
    soundIds[stackTop] = state;
    levelIds[stackTop] = currentLevel;
    dirStack[stackTop] = cursorIndex;
    cursorIndex = 1;
    frame = 0;
    if (state == 6 || state == 17) {
      updateTileFlags();
    }
  }

  /**
   * Reads the top entry before decrementing stackTop; loadLevel then moves the restored cursor
   * forward if that item became hidden or disabled while the menu was covered.
   */
  private static void popState() {
    state = soundIds[stackTop];
    loadLevel(levelIds[stackTop], dirStack[stackTop]);
    stackTop--;
    frame = 0;
    if (state == 6) {
      updateTileFlags();
    }
  }

  /**
   * Only the menu changes here; state keeps its value, and redrawFlags -1 makes the next frame
   * repaint the whole menu.
   */
  private static void enterState(int st) {
    pushState();
    loadLevel(st, 1);
    redrawFlags = -1;
  }

  // Entries 1..length-3 are menu items; 0x20000 marks hidden, 0x10000 disabled
  private static void loadLevel(int levelId, int cursor) {
    currentLevel = levelId;
    cursorIndex = cursor;
    cmdStack = levelLayouts[levelId];
    selectCount = 0;
    freeCount = 0;
    // Only the item range is scanned; entry 0 and the two soft-key entries are not counted.
    for (int idx = 1; idx <= cmdStack.length - 3; idx++) {
      if ((cmdStack[idx] & 0x20000) == 0) {
        selectCount++;
        if ((cmdStack[idx] & 0x10000) == 0) {
          freeCount++;
        }
      }
    }
    // The skip loop runs only when an enabled item exists, since with freeCount 0 every item has a
    // flag in 0x30000 and the loop could not stop. Example: a 6-entry menu has items 1 to 3; a
    // cursor of 3 on a hidden item wraps to 1.
    if (freeCount > 0) {
      while ((cmdStack[cursorIndex] & 0x30000) != 0) {
        cursorIndex++;
        if (cursorIndex > cmdStack.length - 3) {
          cursorIndex = 1;
        }
      }
    }
  }

  /**
   * Toggle items 11, 13 and 15 use string id for on and id+1 for off, so item 11 with music off
   * reads string 12. Items 17 and 20 add difficulty (0 to 2), and item 2 picks string 2 or 3 by
   * levelCount.
   */
  private static String getTileName(int id) {
    if (id == 11) {
      return getString(1, musicEnabled ? id : id + 1);
    } else if (id == 13) {
      return getString(1, commandsEnabled ? id : id + 1);
    } else if (id == 15) {
      return getString(1, musicOn ? id : id + 1);
    } else if (id == 20) {
      return getString(1, id + difficulty);
    } else if (id == 17) {
      return getString(1, id + difficulty);
    } else if (id == 2) {
      return getString(1, levelCount < 2 ? 2 : 3);
    }
    return getString(1, id);
  }

  /**
   * Draws 16 grey lines on one row, each narrower and brighter than the last and drawn on top.
   * Step 0 has shade 15 and inset 64, covering x 0 to 127; step 15 has shade 255 and inset 4,
   * covering x 60 to 67, so the centre ends brightest.
   */
  private static void drawGradient(Graphics graphics, int row) {
    for (int step = 0; step < 16; step++) {
      int shade = 15 + (step << 4);
      graphics.setColor(shade, shade, shade);
      int inset = 64 - (step * 64 >> 4);
      graphics.drawLine(64 - inset, row, 64 + inset - 1, row);
    }
  }

  /**
   * Draws only the title and the selected item. In state 17 the block is centred on baseY, for
   * example selectCount 4 gives top = baseY - 16; other states start at baseY.
   */
  private static void drawLevelView(Graphics graphics, int baseY) {
    graphics.setClip(0, 0, 128, 116);
    int top = baseY - selectCount * 8 / 2;
    if (state != 17) {
      top = baseY;
    }
    if ((cmdStack[0] & 0xffff) != 49) {
      if (state == 17) {
        top += 5;
        titleFont.palette = 2;
        titleFont.drawString(graphics, getTileName(cmdStack[0] & 0xffff), 64, top - 10, 17);
      } else {
        titleFont.palette = 2;
        titleFont.drawString(graphics, getTileName(cmdStack[0] & 0xffff), 64, top - 10, 17);
      }
    }
    // animStep2 advances once per call, so the selected text switches palette every two frames.
    animStep2++;
    if (animStep2 % 4 < 2) {
      titleFont.palette = 3;
    } else {
      titleFont.palette = 0;
    }
    titleFont.drawString(graphics, getTileName(cmdStack[cursorIndex] & 0xffff), 64, top + 8 + 1, 33);
    // Sprite.textWidth is read right after the selected item is drawn, and the two icon frames are
    // placed either side of the centre line from it; frames 18 and 19 alternate on the left, 20
    // and 21 on the right.
    int width = Sprite.textWidth + 6;
    int frameIdx = animStep2 % 4 < 2 ? 17 : 18;
    iconSet.drawFrame(graphics, frameIdx + 1, (128 - width >> 1) - 5 + 4 - 2, top + 8 - 3, 0, 0, 0);
    iconSet.drawFrame(graphics, frameIdx + 3, (128 + width >> 1) + 1 - 3 + 1, top + 8 - 3, 0, 0, 0);
  }

  /**
   * Draws the full item list. slot counts only drawn rows, so hidden items leave no gap; each row
   * sits 8 pixels below the previous one.
   */
  private static void drawLevelSprites(Graphics graphics, int baseY) {
    graphics.setClip(0, 0, 128, 116);
    int top = baseY - selectCount * 8 / 2;
    if (state != 17) {
      top = baseY;
    }
    if ((cmdStack[0] & 0xffff) != 49) {
      if (state == 17) {
        top += 5;
        titleFont.palette = 2;
        titleFont.drawString(graphics, getTileName(cmdStack[0] & 0xffff), 64, top - 10, 17);
      } else {
        titleFont.palette = 2;
        titleFont.drawString(graphics, getTileName(cmdStack[0] & 0xffff), 64, top - 10, 17);
      }
    }
    int slot = 1;
    for (int idx = 1; idx <= cmdStack.length - 3; idx++) {
      if (idx == cursorIndex) {
        animStep2++;
        if (animStep2 % 4 < 2) {
          titleFont.palette = 3;
        } else {
          titleFont.palette = 0;
        }
        // An item whose entry is exactly 17 is drawn with the label of id 20 and then restored;
        // since this writes into the stored layout, the restore must follow the draw.
        if (cmdStack[cursorIndex] == 17) {
          cmdStack[cursorIndex] = 20;
        }
        titleFont.drawString(graphics, getTileName(cmdStack[cursorIndex] & 0xffff), 64, top + slot * 8, 33);
        if (cmdStack[cursorIndex] == 20) {
          cmdStack[cursorIndex] = 17;
        }
        slot++;
      } else {
        int cell;
        if (((cell = cmdStack[idx]) & 0x20000) == 0) {
          // Disabled items use palette 5, enabled ones palette 3.
          if ((cell & 0x10000) != 0) {
            bodyFont.palette = 5;
          } else {
            bodyFont.palette = 3;
          }
          bodyFont.drawString(graphics, getTileName(cell & 0xffff), 64, top + slot * 8, 33);
          slot++;
        }
      }
    }
  }

  /**
   * Up and down use different key masks in state 17 than elsewhere. Both loops wrap within 1 to
   * length-3 and keep stepping past any item with a flag in 0x30000, which ends because freeCount
   * > 0 guarantees an enabled item.
   */
  private static void handleInput() {
    if (freeCount > 0) {
      if ((keyHeld & 0x404) != 0 && state == 17 || (keyHeld & 0x1010) != 0 && state != 17) {
        do {
          cursorIndex--;
          if (cursorIndex <= 0) {
            cursorIndex = cmdStack.length - 3;
          }
        } while ((cmdStack[cursorIndex] & 0x30000) != 0);
      } else if ((keyHeld & 0x900) != 0 && state == 17 || (keyHeld & 0x2040) != 0 && state != 17) {
        do {
          cursorIndex++;
          if (cursorIndex > cmdStack.length - 3) {
            cursorIndex = 1;
          }
        } while ((cmdStack[cursorIndex] & 0x30000) != 0);
      }
    }
    // The two soft-key entries run only when they are not 49; the select key runs the cursor item
    // only when an enabled item exists.
    if ((keyHeld & 0x8000) != 0) {
      if (cmdStack[cmdStack.length - 2] != 49) {
        handleCommand(cmdStack[cmdStack.length - 2]);
      }
    } else if ((keyHeld & 0x10000) != 0) {
      if (cmdStack[cmdStack.length - 1] != 49) {
        handleCommand(cmdStack[cmdStack.length - 1]);
      }
    } else if ((keyHeld & 0x4020) != 0 && freeCount > 0) {
      handleCommand(cmdStack[cursorIndex]);
    }
    // Any key press that does not match the expected mask resets the count, and this reset happens
    // even if that key matches the first mask, so the sequence restarts only from the next press.
    // Frames with no key down leave the count alone.
    if ((keyHeld & keyMasks[bottomLimit]) != 0) {
      bottomLimit++;
      if (bottomLimit == keyMasks.length) {
        toggleMode();
        bottomLimit = 0;
        return;
      }
    } else if (keyHeld != 0) {
      bottomLimit = 0;
    }
  }

  private static void updateInput() {
    handleInput();
  }

  /**
   * Commands carrying the disabled flag are ignored; the flags are stripped before the switch, so
   * a hidden item with a valid id would still run if passed in.
   */
  private static void handleCommand(int cmd) {
    if ((cmd & 0x10000) != 0) {
      return;
    }
    int code;
    switch (code = cmd & 0xffff) {
    case 47:
    case 0:
      enterState(0);
      return;
    case 1:
      pushState();
      pageIndex = levelIndex;
      // Caps difficulty at (maxProgress - 1) / 10; for example maxProgress 15 allows 0 or 1.
      // pageIndex is then pulled below levelCount, and any such clamp resets difficulty to 0.
      while (difficulty > (maxProgress - 1) / 10) {
        difficulty--;
      }
      while (pageIndex >= levelCount) {
        difficulty = 0;
        pageIndex--;
      }
      choiceFlag = levelCharacter[pageIndex];
      state = 33;
      frame = 0;
      return;
    case 2:
      pushState();
      // With fewer than two entries in levelCount the selection screen is skipped and state 33 is
      // entered directly.
      if (levelCount < 2) {
        hoverIndex = -1;
        state = 33;
        frame = 0;
      } else {
        state = 12;
      }
      pageIndex = levelIndex;
      choiceFlag = characterType;
      return;
    case 4:
      enterState(1);
      return;
    case 5:
      enterState(2);
      return;
    case 6:
      pushState();
      state = 7;
      return;
    case 7:
      pushState();
      state = 9;
      stepA = 2;
      stepB = 0;
      return;
    case 9:
      pushState();
      initScroll();
      return;
    case 10:
      enterState(5);
      cursorIndex = 2;
      return;
    case 11:
      // Turning music off calls syncSoundPlayer; turning it on starts nothing here.
      musicEnabled = !musicEnabled;
      if (!musicEnabled) {
        syncSoundPlayer();
      }
      frame = 0;
      return;
    case 13:
      commandsEnabled = !commandsEnabled;
      frame = 0;
      if (!commandsEnabled) {
        stopMusic();
        return;
      }
      break;
    case 15:
      musicOn = !musicOn;
      frame = 0;
      return;
    case 17:
      // Cycles difficulty through 0, 1, 2 and skips values above the same cap as case 1; with
      // maxProgress 1 the cap is 0, so it stays 0.
      do {
        difficulty++;
        difficulty %= 3;
      } while (difficulty > (maxProgress - 1) / 10);
      frame = 0;
      return;
    case 25:
      enterState(8);
      return;
    case 26:
      pushState();
      // animPhase cycles through 0 to 2 here but 0 to 4 in case 28.
      animPhase++;
      animPhase %= 3;
      changeState(26);
      playSoundEffect(false, true, false);
      return;
    case 27:
      pushState();
      changeState(28);
      playSoundEffect(false, true, false);
      return;
    case 28:
      pushState();
      animPhase++;
      animPhase %= 5;
      changeState(27);
      playSoundEffect(false, true, false);
      return;
    case 30:
      setInputLock(2);
      redrawFlags = -1;
      eventFlags = -1;
      popState();
      return;
    case 31:
      setInputLock(2);
      popState();
      resetByMask(255);
      GameObject.activeColor = GameObject.baseColor;
      bonusLevel2++;
      return;
    case 32:
      // From state 16 the current state is kept in gameState and the menu opens as state 17 on
      // menu 4, cursor 2, which updateTileFlags uses to hide items during that pause.
      if (state == 16) {
        pushState();
        gameState = state;
        state = 17;
        loadLevel(4, 2);
        redrawFlags = -1;
        return;
      }
      enterState(4);
      cursorIndex = 2;
      return;
    case 34:
      state = 0;
      return;
    case 35:
    case 38:
    case 42:
      popState();
      return;
    case 37:
      endTask();
      releaseResources(true);
      // Unwinds every saved entry, leaving the state of the bottom entry in effect.
      while (stackTop >= 0) {
        popState();
      }
      setInputLock(2);
      startTimedMessage(getString(2, 109), 0L, state);
      return;
    case 40:
    case 41:
      // Command 40 sets musicEnabled, 41 clears it; both then open menu 0 in state 6.
      musicEnabled = code == 40;
      playSound(0);
      state = 6;
      updateTileFlags();
      loadLevel(0, 1);
      frame = 0;
      redrawFlags = -1;
      setInputLock(2);
      break;
    case 43:
      // Runs the current cursor item, letting a soft key act as select.
      if (freeCount > 0) {
        handleCommand(cmdStack[cursorIndex]);
        return;
      }
      break;
    }
  }

  /**
   * Menu 0 item 1 is disabled while maxProgress is at most 1, and menu 1 item 5 is shown only when
   * fadeActive is set.
   */
  private static void updateTileFlags() {
    if (maxProgress <= 1) {
      levelLayouts[0][1] |= 0x10000;
    } else {
      levelLayouts[0][1] &= ~0x10000;
    }
    if (fadeActive) {
      levelLayouts[1][5] &= ~0x20000;
    } else {
      levelLayouts[1][5] |= 0x20000;
    }
    // In the pause opened from state 16, menu 2 item 3 is hidden unless characterType is 1 and
    // item 4 is always hidden; the early return leaves item 4's disabled flag unchanged then.
    if (gameState == 16 && state == 17 && characterType != 1) {
      levelLayouts[2][3] |= 0x20000;
    } else {
      levelLayouts[2][3] &= ~0x20000;
    }
    if (gameState == 16 && state == 17) {
      levelLayouts[2][4] |= 0x20000;
      return;
    } else {
      levelLayouts[2][4] &= ~0x20000;
    }
    // Outside that pause, item 4 is disabled until maxProgress exceeds 10.
    if (maxProgress <= 10) {
      levelLayouts[2][4] |= 0x10000;
      return;
    } else {
      levelLayouts[2][4] &= ~0x10000;
    }
  }

  // Returns true when the menu graphics are missing and loading has been started
  private static boolean assetsLoaded() {
    // The current state is saved in nextState so the loader can return to it at step 20.
    // difficulty2 values 5 and 6 are kept, so a restarted load can continue from there.
    if (backgroundSprite == null || buttonSprite == null || iconSet == null) {
      nextState = state;
      if (difficulty2 != 6 && difficulty2 != 5) {
        difficulty2 = 0;
      }
      state = 36;
      syncSoundPlayer();
      return true;
    }
    return false;
  }

  /**
   * Runs one loading step per call, chosen by difficulty2, which advances after every call, even
   * when a step throws. Steps without a case, such as 0 to 6 and 11, only take up a frame. Each
   * sprite's frames are cached before freeData is called, and the back buffer is cleared before
   * the background is cached.
   */
  private static void loadNextAsset() {
    drawLoadingFrame();
    try {
      switch (difficulty2) {
      case 7:
        if (sprites != null) {
          for (int idx = 0; idx < 21; idx++) {
            if (sprites[idx] != null) {
              sprites[idx] = null;
            }
          }
          System.gc();
        }
        sprites = null;
        break;
      case 8:
        openLibrary("/s5", true);
        break;
      case 9:
        backgroundSprite = new Sprite();
        backgroundSprite.load(readLibraryEntry(0, false), 0);
        break;
      case 10:
        buttonSprite = new Sprite();
        buttonSprite.load(readLibraryEntry(1, false), 0);
        break;
      case 12:
        iconSet = new Sprite();
        iconSet.load(readLibraryEntry(2, false), 0);
        break;
      case 13:
        closeLibrary();
        playSoundEffect(true, false, false);
        break;
      case 14:
        backgroundSprite.palette = 0;
        backBuffer.setClip(0, 0, 128, 116);
        backBuffer.setColor(0);
        backBuffer.fillRect(0, 0, 128, 116);
        backgroundSprite.cacheFrames(0, 0, -1, -1);
        break;
      case 15:
        backgroundSprite.freeData();
        System.gc();
        break;
      case 16:
        buttonSprite.cacheFrames(0, 0, -1, -1);
        buttonSprite.freeData();
        System.gc();
        break;
      case 17:
        iconSet.cacheFrames(0, 0, -1, -1);
        iconSet.freeData();
        System.gc();
        break;
      case 18:
        titleFont.cacheFrames(0, 0, -1, -1);
        titleFont.cacheFrames(3, 0, -1, -1);
        titleFont.cacheFrames(2, 0, -1, -1);
        break;
      case 19:
        bodyFont.cacheFrames(0, 0, -1, -1);
        bodyFont.cacheFrames(3, 0, -1, -1);
        bodyFont.cacheFrames(5, 0, -1, -1);
        bodyFont.cacheFrames(4, 0, -1, -1);
        break;
      case 20:
        state = nextState;
        frame = 0;
        break;
      }
    } catch (Exception ex) {
      System.out.println("loading sprites 5");
      ex.printStackTrace();
    }
    difficulty2++;
  }

  private static void loadNextAssetAlt() {
    screen.setClip(0, 0, 128, 116);
    if (redrawFlags != 0) {
      paintTitle();
    }
    bodyFont.palette = 3;
    drawButtonLabels(difficulty2);
    // The bar grows from the centre: difficulty2 10 gives barWidth 32, drawn from x 32 to 96.
    int barWidth = 64 * difficulty2 / 20;
    screen.setColor(6000848);
    screen.fillRect(64 - barWidth, 113, barWidth << 1, 2);
    // While a repaint is pending the frame only draws and clears the flag, so the next step runs
    // on the following call.
    if (redrawFlags != 0) {
      redrawFlags = 0;
    } else {
      try {
        switch (difficulty2) {
        case 7:
          releaseResources(false);
          break;
        case 8:
          openLibrary("/s5", true);
          break;
        case 9:
          iconSet = new Sprite();
          iconSet.load(readLibraryEntry(2, false), 0);
          closeLibrary();
          break;
        case 10:
          iconSet.cacheFrames(0, 0, -1, -1);
          iconSet.freeData();
          System.gc();
          break;
        case 11:
          titleFont.cacheFrames(0, 0, -1, -1);
          titleFont.cacheFrames(3, 0, -1, -1);
          titleFont.cacheFrames(2, 0, -1, -1);
          break;
        case 12:
          bodyFont.cacheFrames(3, 0, -1, -1);
          bodyFont.cacheFrames(5, 0, -1, -1);
          bodyFont.cacheFrames(0, 0, -1, -1);
          break;
        case 20:
          state = nextState;
          frame = 0;
          break;
        }
      } catch (Exception ex) {
        System.out.println("loading sprites 5");
        ex.printStackTrace();
      }
      difficulty2++;
    }
  }

  /**
   * Returns at once if loading had to start. Sound 0 replays every 5 seconds when the player is
   * idle; a negative difference, from the clock going back, also triggers it.
   */
  private static void runLoading() {
    frame++;
    if (assetsLoaded()) {
      return;
    } else {
      long now;
      if (((now = System.currentTimeMillis() - lastTickTime) < 0L || now > 5000L) && !isSoundBusy()) {
        lastTickTime = System.currentTimeMillis();
        playSound(0);
      }

      backBuffer.setClip(0, 0, 128, 116);
      screen.setClip(0, 0, 128, 116);

      // The static parts are drawn into backBuffer only on the first frame; each frame then copies
      // background to the screen and draws the title and selected item on top.
      if (frame == 1) {
        backBuffer.setColor(0);
        backBuffer.fillRect(0, 0, 128, 116);
        backgroundSprite.drawFrame(backBuffer, 0, 0, 0, 0, 0, 0);
        buttonSprite.drawFrame(backBuffer, 0, 64, 45, 0, 0, 0);
        buttonSprite.drawFrame(backBuffer, 1, 64, 105, 0, 0, 0);

        if (cmdStack[cmdStack.length - 2] != 49) {
          drawRightArrow(0);
        }
        if (cmdStack[cmdStack.length - 1] != 49) {
          drawHillIcon(128);
        }
      }

      screen.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
      drawLevelView(screen, 85);
      updateInput();
    }
  }

  /**
   * Draws a triangle whose point is at px+2 and whose base is the column at px+6, spanning rows
   * 107 to 113, with an outline colour and an inner colour.
   */
  private static void drawRightArrow(int px) {
    backBuffer.setColor(534594);
    backBuffer.drawLine(px + 6, 107, px + 6, 113);
    backBuffer.drawLine(px + 5, 107, px + 5, 113);
    backBuffer.drawLine(px + 4, 108, px + 4, 112);
    backBuffer.drawLine(px + 3, 109, px + 3, 111);
    backBuffer.drawLine(px + 2, 110, px + 2, 110);
    backBuffer.setColor(3242421);
    backBuffer.drawLine(px + 5, 108, px + 5, 112);
    backBuffer.drawLine(px + 4, 109, px + 4, 111);
    backBuffer.drawLine(px + 3, 110, px + 3, 110);
  }

  /**
   * Draws a triangle whose base is the row at 109 from px-9 to px-3 and whose point is at px-6,
   * row 113.
   */
  private static void drawLeftArrow(int px) {
    backBuffer.setColor(534594);
    backBuffer.drawLine(px - 9, 109, px - 3, 109);
    backBuffer.drawLine(px - 9, 110, px - 3, 110);
    backBuffer.drawLine(px - 8, 111, px - 4, 111);
    backBuffer.drawLine(px - 7, 112, px - 5, 112);
    backBuffer.drawLine(px - 6, 113, px - 6, 113);
    backBuffer.setColor(3242421);
    backBuffer.drawLine(px - 8, 110, px - 4, 110);
    backBuffer.drawLine(px - 7, 111, px - 5, 111);
    backBuffer.drawLine(px - 6, 112, px - 6, 112);
  }

  private static void drawHillIcon(int px) {
    // Shifts the shape one pixel left so it ends just inside x = px.
    px--;
    backBuffer.setColor(534594);
    backBuffer.drawLine(px - 10, 108, px - 10, 110);
    backBuffer.drawLine(px - 9, 108, px - 9, 111);
    backBuffer.drawLine(px - 8, 109, px - 8, 112);
    backBuffer.drawLine(px - 7, 109, px - 7, 113);
    backBuffer.drawLine(px - 6, 107, px - 6, 112);
    backBuffer.drawLine(px - 5, 105, px - 5, 111);
    backBuffer.drawLine(px - 4, 104, px - 4, 109);
    backBuffer.drawLine(px - 3, 104, px - 3, 107);
    backBuffer.drawLine(px - 2, 104, px - 2, 105);
    backBuffer.setColor(3242421);
    backBuffer.drawLine(px - 9, 109, px - 7, 111);
    backBuffer.drawLine(px - 9, 110, px - 7, 112);
    backBuffer.drawLine(px - 6, 109, px - 6, 111);
    backBuffer.drawLine(px - 5, 107, px - 5, 109);
    backBuffer.drawLine(px - 4, 105, px - 4, 107);
    backBuffer.drawLine(px - 3, 105, px - 3, 105);
  }

  /**
   * Switches between two preset progress sets: on gives levelCount 10 and maxProgress 31, off
   * gives 1 and 1. The selection is reset to level 0, flags are refreshed, and accessRecordStore
   * is called with true.
   */
  private static void toggleMode() {
    if (fadeActive) {
      fadeActive = false;
      GameObject.baseColor = 0;
      levelCount = 1;
      maxProgress = 1;
    } else {
      fadeActive = true;
      GameObject.baseColor = 16777215;
      levelCount = 10;
      maxProgress = 31;
    }
    levelIndex = 0;
    characterType = levelCharacter[levelIndex];
    difficulty = 0;
    updateTileFlags();
    accessRecordStore(true);
    System.gc();
  }

  private static void updateMapSelect() {
    frame++;
    if (frame == 1) {
      // pageIndex is clamped to 0..levelCount-1 on the first frame only.
      if (pageIndex < 0) {
        pageIndex = 0;
      }
      if (pageIndex > levelCount - 1) {
        pageIndex = levelCount - 1;
      }
      if (assetsLoaded()) {
        return;
      }
      startTask(0, -1, 42, 49);
    }

    if (frame == 1 || redrawFlags != 0) {
      drawPageDots();
      redrawFlags = 0;
    }
    drawPageScreen();

    // A page is locked when pageIndex + difficulty * 10 is not below maxProgress. Example:
    // maxProgress 12 at difficulty 1 locks page 2 (12) but not page 1 (11); locked pages show a
    // message, and the confirm keys do nothing on them.
    if (maxProgress <= pageIndex + difficulty * 10) {
      screen.setClip(0, 0, 128, 116);
      titleFont.palette = 2;
      titleFont.drawString(screen, getString(2, 2), 64, 109, 3);
    }

    if (levelCount > pageIndex && maxProgress > pageIndex + difficulty * 10) {
      drawSoftKeys(screen, 49, 43);
    }

    long now;
    if (((now = System.currentTimeMillis() - lastTickTime) < 0L || now > 5000L) && !isSoundBusy()) {
      lastTickTime = System.currentTimeMillis();
      playSound(0);
    }

    if ((keyHeld & 0x14020) != 0 && levelCount > pageIndex && maxProgress > pageIndex + difficulty * 10) {
      pushState();

      hoverIndex = -1;
      drawPageInfo(backBuffer);

      enterLevelSelect();
      return;
    } else if ((keyHeld & 0x8000) != 0) {
      while (stackTop >= 0) {
        popState();
      }

      startTimedMessage(getString(2, 109), 0L, state);

      setInputLock(2);
      redrawFlags = -1;
      return;
    } else if ((keyHeld & 0x1010) != 0) {
      // Adding 9 mod 10 steps back with wrap, so page 0 goes to 9.
      pageIndex += 9;
      pageIndex %= 10;
      choiceFlag = levelCharacter[pageIndex];
      redrawFlags = 0xffffff;
      return;
    } else if ((keyHeld & 0x2040) != 0) {
      pageIndex++;
      pageIndex %= 10;
      choiceFlag = levelCharacter[pageIndex];
      redrawFlags = 0xffffff;
      return;
    }
  }

  /**
   * Same paging screen as updateMapSelect, but confirm is accepted without the lock check and no
   * paging keys are handled.
   */
  private static void updateLevelIntro() {
    frame++;
    if (frame == 1) {
      if (pageIndex < 0) {
        pageIndex = 0;
      }
      if (pageIndex > levelCount - 1) {
        pageIndex = levelCount - 1;
      }
      startTask(1, -1, 47, 45);
    }

    if (frame == 1 || redrawFlags != 0) {
      drawPageDots();
      redrawFlags = 0;
    }
    drawPageScreen();

    if ((keyHeld & 0x14020) != 0) {
      pushState();

      hoverIndex = -1;

      enterLevelSelect();
      return;
    } else if ((keyHeld & 0x8000) != 0) {
      while (stackTop >= 0) {
        popState();
      }
      startTimedMessage(getString(2, 109), 0L, state);
      setInputLock(2);
      redrawFlags = -1;
      return;
    }
  }

  // A key id of 49 means no label for that soft key
  private static void drawSoftKeys(Graphics graphics, int leftKey, int rightKey) {
    // States 29, 15 and 17 draw soft-key labels in palette 0; all others use palette 3.
    if (state != 29 && state != 15 && state != 17) {
      bodyFont.palette = 3;
    } else {
      bodyFont.palette = 0;
    }

    // The left label is anchored at x 2 and the right at x 126, both at y 115.
    if (leftKey != 49) {
      bodyFont.drawString(graphics, getString(1, leftKey), 2, 115, 36);
    }
    if (rightKey != 49) {
      bodyFont.drawString(graphics, getString(1, rightKey), 126, 115, 40);
    }
  }
}
