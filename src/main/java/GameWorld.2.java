/*
 * A 176x220 MIDP canvas drives a menu-driven game through static state, with the integer `banner`
 * selecting which screen routine runs. Loading is done in counted steps: `loadProgress` feeds a
 * centred progress bar and picks which resource is loaded on each call. Menus are int tables taken
 * from `animFrames`; `loadLevel` selects one, `handleInput` moves the cursor and `handleCommand`
 * acts on the chosen entry. Entering a submenu goes through `pushState`, which saves banner, table
 * and cursor on three parallel stacks; `popState` restores them. Most screens draw once into
 * `bufferImage` on their first frame, then blit it each frame and paint moving parts over it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameWorld extends Canvas implements Runnable
{
	public static String appVersion = "x.x.x";
	public static String appVersionKey = "MIDlet-Version";
	public static String appVersionKey2 = "MI3";
	public static int resultCode;
	public static int screenMode;
	public static boolean paused;
	public static int banner;
	public static int flag;
	public static int previousState;
	public static String[] loadingDots;
	public static int frame = 0;
	public static int lastKey;
	public static Sprite splashSprite;
	public static Sprite logoSprite;
	public static Sprite smallFont;
	public static Sprite menuFont;
	public static Sprite[] resources;
	public static Sprite backgroundSprite;
	public static Sprite titleSprite;
	public static Sprite frameSprite;
	public static Actor player;
	public static int levelIndex;
	// key sequence that toggles the debug mode
	private static int[] comboMasks = { 0x40000, 0x80000, 2, 8, 0x80, 0x200, 0x80000 };
	private static int comboIndex = 0;
	public static boolean debugMode = false;
	public static int offsetX = 0;
	public static int offsetY = 0;
	public static int speed = 1;
	public static boolean appSkip = true;
	public static boolean appEnableHints = true;
	/**
	 * Nonzero forces a full redraw on the next frame; screens set it to -1 or 0xffffff and clear
	 * it to 0 once drawn.
	 */
	public static int dirtyFlags = -1;
	public static int savedX;
	public static int savedY;
	public static boolean appMusic = true;
	public static int phase = 0;
	public static int timer = 0;
	public static int animFrame;
	public static Graphics screenGraphics;
	public static int loadProgress;
	/**
	 * Parallel stacks indexed by `selAlt`; `pushState` pre-increments, so -1 means empty and the
	 * unwinding loops stop when it goes below 0.
	 */
	public static int[] stackScreens;
	public static int[] stackX;
	public static int[] stackZ;
	public static int selAlt;
	public static int currentState;
	public static int cursorRow;
	public static int[] levelData2;
	public static int visibleCount;
	public static int selectableCount;
	public static int pageStep;
	public static int currentPage;
	public static int markerX;
	public static int markerY;
	public static int markerTimer;
	public static int unlockedLevels;
	public static int levelTimeFloor;
	public static int appBackMode;
	public static int selLevel;
	public static int selSubLevel;
	public static int selectionCount;
	public static int selectionStrip;
	public static int killCount;
	public static int[] levelScores;
	public static int messageLength;
	public static String currentMessage;
	public static int currentLevel;
	public static int soundTimer;
	public static int vibrateTimer;
	public static int activeActorCount;
	public static byte[][] levelDataSets;
	public static int focusIndex;
	public static Image bufferImage;
	public static Graphics bufferGraphics;
	public static int keyState;

	/**
	 * Loading runs in a fixed order and calls `tick2` between stages so the bar advances. Each
	 * table pair is released right after `loadTable` uses it, and `releaseResources2` runs only
	 * after the font is built from resource 0.
	 */
	private void initGame2() {
		persistState(false);
		appVersion = ((MIDlet) GloftMI3.instance).getAppProperty(appVersionKey);
		loadProgress = 0;
		loadResources("/d2", true);
		tick2();
		// Resources 5 to 8 are read into slots 0 to 3 of `levelDataSets`, which must already have
		// at least four slots.
		for (int i = 0; i < 4; i++) {
			levelDataSets[i] = readResource(5 + i, false);
		}
		tick2();
		loadTable(1, readResource(1, false), readResource(2, false));
		releaseResource(1);
		releaseResource(2);
		tick2();
		loadTable(2, readResource(3, false), readResource(4, false));
		releaseResource(3);
		releaseResource(4);
		loadingDots = new String[5];
		loadingDots[0] = "";
		loadingDots[1] = ".";
		loadingDots[2] = "..";
		loadingDots[3] = "...";
		loadingDots[4] = getString(2, 107);
		tick2();
		menuFont = new Sprite();
		menuFont.load(readResource(0, false), 0);
		menuFont.reset();
		releaseResources2();
		loadSoundsA();
		tick2();
		loadSoundsB();
		tick2();
		tick2();
		System.currentTimeMillis();
		System.gc();
		// Ends with a garbage collection and a short wait after the last load, before the first
		// screen starts.
		waitFrames(4, 100);
	}
	
	/**
	 * A negative `loadProgress` turns this into a no-op, so the counter can stop both counting and
	 * repainting.
	 */
	private void tick2() {
		if (loadProgress >= 0) {
			loadProgress++;
			repaintFrame();
		}
	}
	
	/**
	 * With `blit` true, the back buffer is cleared to black before it is copied to the screen.
	 * Otherwise the existing buffer is shown and a footer band is filled over it. In both cases
	 * the header and footer text come from `drawHeaderFooter(y)`.
	 */
	private static void drawFrame3(boolean blit, int y) {
		if (blit) {
			bufferGraphics.setClip(0, 0, 176, 220);
			bufferGraphics.setColor(0);
			bufferGraphics.fillRect(0, 0, 176, 220);
			screenGraphics.setClip(0, 0, 176, 220);
			screenGraphics.drawImage(bufferImage, 0, 0, 20);
		} else {
			screenGraphics.setClip(0, 0, 176, 220);
			screenGraphics.drawImage(bufferImage, 0, 0, 20);
			screenGraphics.setColor(8259);
			screenGraphics.fillRect(0, 194, 176, 26);
			screenGraphics.setColor(12131);
			bufferGraphics.drawLine(0, 195, 176, 195);
		}

		smallFont.paletteIndex = 3;
		drawHeaderFooter(y);
	}

	private static void drawFrame2() {
		drawProgressBar();
	}
	
	/**
	 * The bar grows outward from x=88. For example, loadProgress 10 gives i = 88*10/20 = 44, a
	 * 88-pixel bar from x=44; at 20 it fills the full 176 width. Values above 20 would overrun the
	 * screen edges.
	 */
	private static void drawProgressBar() {
		drawFrame3(true, loadProgress);
		int i = 88 * loadProgress / 20;
		screenGraphics.setColor(6000848);
		screenGraphics.fillRect(88 - i, 206, i << 1, 6);
	}

	/**
	 * Copies the current list selection into `selLevel`/`selSubLevel`, then draws a framed
	 * briefing into the back buffer. Setting frame to 0 makes the next screen start with a fresh
	 * first frame.
	 */
	private static void drawLevelBriefing() {
		selLevel = selectionCount;
		selSubLevel = selectionStrip;
		currentMessage = getString(2, 60);
		messageLength = currentMessage.length();
		banner = 15;
		
		drawScreen(36, -1, 47, 46);
		
		menuFont.paletteIndex = 3;
		menuFont.drawText(bufferGraphics, getString(2, 3 + selLevel), 13, 58, 20);
		smallFont.paletteIndex = 0;
		smallFont.drawText(bufferGraphics, getString(2, 38), 13, 75, 20);
		smallFont.drawText(bufferGraphics, getString(2, 39), 13, 85, 20);
		smallFont.drawText(bufferGraphics, getString(2, 37), 43, 75, 20);
		smallFont.drawText(bufferGraphics, getString(2, 23 + selSubLevel), 43, 85, 20);
		bufferGraphics.setColor(6000848);
		bufferGraphics.drawLine(13, 70, 163, 70);
		bufferGraphics.drawLine(13, 95, 163, 95);
		frame = 0;
	}

	private static void drawBackdrop() {
		// Does nothing until the splash sprite has been loaded.
		if (splashSprite == null) {
			return;
		}
		screenGraphics.setColor(0x000000);
		screenGraphics.fillRect(0, 0, 176, 220);
		splashSprite.draw(screenGraphics, 0, 88, 110, 0, 0, 0);
	}

	private static void drawTitle() {
		screenGraphics.setColor(0xff000000);
		screenGraphics.fillRect(0, 0, 176, 220);

		// Page 0 shows the logo; any other page shows wrapped text centred on the screen.
		if (currentPage == 0) {
			logoSprite.draw(screenGraphics, 0, 88, 110, 0, 0, 0);
			return;
		}
		smallFont.paletteIndex = 3;
		smallFont.drawTextWrapped(screenGraphics, getString(0, 0), 88, 110, 176, 3);
	}
	
	/**
	 * Saves banner, menu table and cursor, then resets the cursor to entry 1. The stack has no
	 * bound check, so nesting depth must stay within the length of the stack arrays.
	 */
	private static void pushState() {
		selAlt++;
		stackScreens[selAlt] = banner;
		stackX[selAlt] = currentState;
		stackZ[selAlt] = cursorRow;
		cursorRow = 1;
		frame = 0;
		if (banner == 6 || banner == 17) {
			updateFlags();
		}
	}
	
	private static void popState() {
		// `banner` is restored before `loadLevel`, so the `updateFlags` check below sees the
		// screen being returned to.
		banner = stackScreens[selAlt];
		loadLevel(stackX[selAlt], stackZ[selAlt]);
		selAlt--;
		frame = 0;
		if (banner == 6) {
			updateFlags();
		}
	}
	
	private static void switchState(int state) {
		pushState();
		loadLevel(state, 1);
		dirtyFlags = -1;
	}

	// Menu entries: index 0 is the title, the last two are the soft key commands;
	// 0x20000 marks a hidden entry, 0x10000 a disabled one.
	private static void loadLevel(int state, int level) {
		currentState = state;
		cursorRow = level;
		levelData2 = animFrames[state];
		visibleCount = 0;
		selectableCount = 0;
		for (int i = 1; i <= levelData2.length - 3; i++) {
			if ((levelData2[i] & 0x20000) == 0) {
				visibleCount++;
				if ((levelData2[i] & 0x10000) == 0) {
					selectableCount++;
				}
			}
		}
		if (selectableCount > 0) {
			while ((levelData2[cursorRow] & 0x30000) != 0) {
				cursorRow++;
				if (cursorRow > levelData2.length - 3) {
					cursorRow = 1;
				}
			}
		}
	}
	
	/**
	 * Toggle options map to a pair of strings: id when the setting is on, id+1 when it is off. Ids
	 * 17 and 20 are offset by `appBackMode` (0..2), and id 2 picks string 2 or 3 depending on
	 * whether more than one level is unlocked.
	 */
	private static String getLabel(int id) {
		if (id == 11) {
			return getString(1, appMusic ? id : id + 1);
		}
		if (id == 13) {
			return getString(1, appSkip ? id : id + 1);
		}
		if (id == 15) {
			return getString(1, appEnableHints ? id : id + 1);
		}
		if (id == 20) {
			return getString(1, id + appBackMode);
		}
		if (id == 17) {
			return getString(1, id + appBackMode);
		}
		if (id == 2) {
			return getString(1, unlockedLevels < 2 ? 2 : 3);
		}
		return getString(1, id);
	}

	
	/**
	 * All 16 lines land on the same row y. Each line is narrower and brighter than the last: i=0
	 * gives grey 15 across the full width, and i=15 gives grey 255 with w = 88 - 82 = 6. The
	 * result is a row that brightens towards the centre.
	 */
	private static void drawGradient(Graphics g, int y) {
		int i = 0;
		do {
			int v = 15 + (i << 4);
			int w = 88 - ((88 * i) >> 4);
			g.setColor(v, v, v);
			g.drawLine(88 - w, y, 88 + w - 1, y);
			i++;
		} while (i < 16);
	}

	private static void drawMenuItems(Graphics g, int yoff) {
		g.setClip(0, 0, 176, 220);
		int n = levelData2.length - 3;
		// Vertical centring is used only on banner 17. For example, 5 visible items with yoff 145
		// start at y = 120; other screens start directly at yoff.
		int y = yoff - visibleCount * 10 / 2;
		if (banner != 17) {
			y = yoff;
		}
		// The value 49 (0x31) marks an empty slot here, in `handleInput` and in `drawHud`, so no
		// title is drawn.
		if ((levelData2[0] & 0xffff) != 49) {
			if (banner == 17) {
				y += 5;
				menuFont.paletteIndex = 2;
				menuFont.drawText(g, getLabel(levelData2[0] & 0xffff), 88, y - 10, 17);
			} else {
				menuFont.paletteIndex = 2;
				menuFont.drawText(g, getLabel(levelData2[0] & 0xffff), 88, y - 10, 17);
			}
		}
		int i = 1;
		// `i` walks all table entries, while `j` counts only the rows actually drawn, so hidden
		// entries leave no gap.
		int j = 1;
		while (i <= n) {
			if (i == cursorRow) {
				// the selected entry blinks
				animFrame++;
				if ((animFrame % 4) < 2) {
					menuFont.paletteIndex = 3;
				} else {
					menuFont.paletteIndex = 0;
				}
				// While the cursor is on entry 0x11, it is drawn with label 0x14 and then put
				// back. The table itself is left unchanged between frames.
				if (levelData2[cursorRow] == 0x11) {
					levelData2[cursorRow] = 0x14;
				}

				menuFont.drawText(g, getLabel(levelData2[cursorRow] & 0xffff), 88, y + j * 10, 33);
				if (levelData2[cursorRow] == 0x14) {
					levelData2[cursorRow] = 0x11;
				}
				j++;
			} else {
				int v = levelData2[i];
				if ((v & 0x20000) == 0) {
					if ((v & 0x10000) != 0) {
						smallFont.paletteIndex = 5;
					} else {
						smallFont.paletteIndex = 3;
					}
					smallFont.drawText(g, getLabel(v & 0xffff), 88, y + j * 10, 33);
					j++;
				}
			}
			i++;
		}
	}

	private static void handleInput() {
		if (selectableCount > 0) {
			// Up and down move the cursor with wraparound, skipping hidden and disabled entries.
			// Because `selectableCount` is above zero, each do-while is sure to find an entry and
			// stop.
			if ((keyState & 0x404) != 0) {
				do {
					cursorRow--;
					if (cursorRow <= 0) {
						cursorRow = levelData2.length - 3;
					}
				} while ((levelData2[cursorRow] & 0x30000) != 0);
			} else if ((keyState & 0x900) != 0) {
				do {
					cursorRow++;
					if (cursorRow > levelData2.length - 3) {
						cursorRow = 1;
					}
				} while ((levelData2[cursorRow] & 0x30000) != 0);
			}
		}
		
		// The two soft keys dispatch the commands stored in the last two table slots, and the
		// select keys dispatch the highlighted entry. Priority follows this order, so a soft key
		// wins if several bits are set.
		if ((keyState & 0x8000) != 0) {
			if (levelData2[levelData2.length - 2] != 0x31) {
				handleCommand(levelData2[levelData2.length - 2]);
			}
		} else if ((keyState & 0x10000) != 0) {
			if (levelData2[levelData2.length - 1] != 0x31) {
				handleCommand(levelData2[levelData2.length - 1]);
			}
		} else if ((keyState & 0x4020) != 0 && selectableCount > 0) {
			handleCommand(levelData2[cursorRow]);
		}
		
		if ((keyState & comboMasks[comboIndex]) != 0) {
			comboIndex++;
			if (comboIndex == comboMasks.length) {
				toggleMode();
				comboIndex = 0;
				return;
			}
		} else if (keyState != 0) {
			comboIndex = 0;
		}
	}

	/**
	 * Entries flagged 0x10000 are disabled and ignored; the command id is the low 16 bits. Most
	 * cases either open a nested screen through `pushState` or `switchState`, or flip a setting
	 * and set frame to 0 so it is redrawn.
	 */
	private static void handleCommand(int command) {
		if ((command & 0x10000) != 0) {
			return;
		}
		command &= 0xffff;
		switch (command) {
		case 0:
		case 47:
			switchState(0);
			return;
		case 1:
			pushState();
			selectionCount = selLevel;
			// `appBackMode` is capped at (levelTimeFloor-1)/10; for example, levelTimeFloor 15
			// allows modes 0 and 1. The selection is then pulled back below `unlockedLevels`.
			while (appBackMode > ((levelTimeFloor - 1) / 10)) {
				appBackMode--;
			}
			while (selectionCount >= unlockedLevels) {
				appBackMode = 0;
				selectionCount--;
			}
			selectionStrip = levelScores[selectionCount];
			banner = 33;
			frame = 0;
			return;
		case 2:
			pushState();
			if (unlockedLevels < 2) {
				focusIndex = -1;
				banner = 33;
				frame = 0;
			} else {
				banner = 12;
			}
			selectionCount = selLevel;
			selectionStrip = selSubLevel;
			return;
		case 4:
			switchState(1);
			return;
		case 5:
			switchState(2);
			return;
		case 6:
			pushState();
			banner = 7;
			return;
		case 7:
			pushState();
			banner = 9;
			pageStep = 1;
			currentPage = 0;
			return;
		case 9:
			pushState();
			initScrollText();
			return;
		case 10:
			switchState(5);
			cursorRow = 2;
			return;
		case 0xb:
			appMusic = !appMusic;
			if (!appMusic) {
				stopSounds();
			}
			frame = 0;
			return;
		case 0xd:
			appSkip = !appSkip;
			frame = 0;
			if (!appSkip) {
				clearMessage();
			}
			return;
		case 0xf:
			appEnableHints = !appEnableHints;
			frame = 0;
			return;
		case 0x11:
			// Cycles through 0..2 and skips modes beyond the cap. Mode 0 always satisfies the cap,
			// so the loop ends.
			do {
				appBackMode++;
				appBackMode %= 3;
			} while (appBackMode > ((levelTimeFloor - 1) / 10));
			frame = 0;
			return;
		case 0x19:
			switchState(8);
			return;
		case 0x1a:
			// `currentLevel` cycles modulo 3 here and modulo 5 in case 0x1c, before `finishLevel`
			// runs with a case-specific argument.
			pushState();
			currentLevel++;
			currentLevel %= 3;
			finishLevel(26);
			return;
		case 0x1b:
			pushState();
			finishLevel(28);
			return;
		case 0x1c:
			pushState();
			currentLevel++;
			currentLevel %= 5;
			finishLevel(27);
			return;
		case 0x1e:
			setInputLock(2);
			dirtyFlags = -1;
			activeActorCount = -1;
			popState();
			return;
		case 0x1f:
			setInputLock(2);
			popState();
			resetLevel(255);
			killCount++;
			return;
		case 0x20:
			if (banner == 16) {
				pushState();
				previousState = banner;
				banner = 17;
				loadLevel(4, 2);
				dirtyFlags = -1;
				return;
			}
			switchState(4);
			cursorRow = 2;
			return;
		case 0x22:
			banner = 0;
			return;
		// Ends any running script, frees resources and unwinds the whole screen stack before
		// showing the exit message.
		case 0x25:
			endScript();
			releaseResources(true);
			
			while (selAlt >= 0) {
				popState();
			}
			stopSounds();
			setInputLock(2);
			
			showMessage(getString(2, 109), 0L, banner);
			return;
		case 0x28:
		case 0x29:
			// Command 0x28 turns music on and 0x29 turns it off. Both then go straight to the main
			// menu (banner 6, table 0) without pushing state.
			appMusic = command == 0x28;
			playSound(9);
			banner = 6;
			updateFlags();
			loadLevel(0, 1);
			frame = 0;
			dirtyFlags = -1;
			setInputLock(2);
			return;
		case 0x23:
		case 0x26:
		case 0x2a:
			popState();
			return;
		case 0x2b:
			// Acts as a soft key that runs the highlighted entry, re-dispatching it through this
			// method.
			if (selectableCount > 0) {
				handleCommand(levelData2[cursorRow]);
			}
			return;
		}
	}
	
	/**
	 * Sets or clears the hidden and disabled bits on specific menu entries from progress and mode.
	 * It must run whenever banner 6 or 17 is entered so those menus show the right entries.
	 */
	private static void updateFlags() {
		if (levelTimeFloor <= 1) {
			animFrames[0][1] |= 0x10000;
		} else {
			animFrames[0][1] &= ~0x10000;
		}
		
		if (debugMode) {
			animFrames[1][5] &= ~0x20000;
		} else {
			animFrames[1][5] |= 0x20000;
		}
		
		if (previousState == 16 && banner == 17 && selSubLevel != 1) {
			animFrames[2][3] |= 0x20000;
		} else {
			animFrames[2][3] &= ~0x20000;
		}
		
		// In this case entry 4 of table 2 is only hidden; the disabled-bit update below is skipped
		// and that bit keeps its previous value.
		if (previousState == 16 && banner == 17) {
			animFrames[2][4] |= 0x20000;
			return;
		}
		animFrames[2][4] &= ~0x20000;
		
		if (levelTimeFloor <= 10) {
			animFrames[2][4] |= 0x10000;
			return;
		}
		animFrames[2][4] &= ~0x10000;
	}

	// Switches to the loading screen when the menu sprites are not loaded.
	private static boolean checkAssets() {
		if (backgroundSprite != null && titleSprite != null && frameSprite != null) {
			return false;
		}
		flag = banner;
		if (loadProgress != 7 && loadProgress != 6) {
			loadProgress = 0;
		}
		banner = 36;
		return true;
	}
	
	/**
	 * Each call draws the bar, performs the step for the current `loadProgress` and then advances
	 * it. Values with no case only move the bar. The sprites must be created in cases 10 to 13
	 * before case 14 releases the resource data they were read from.
	 */
	private static void loadStep() {
		drawProgressBar();
		
		switch (loadProgress) {
		case 8:
			if (resources != null) {
				int i;
				for (i = 0; i < 21; i++) {
					if (resources[i] != null) {
						resources[i] = null;
					}
				}
				System.gc();
			}

			resources = null;

			break;

		case 9:
			loadResources("/s5", true);
			break;
			
		case 10:
			backgroundSprite = new Sprite();
			backgroundSprite.load(readResource(0, false), 0);
			break;

		case 11:
			titleSprite = new Sprite();
			titleSprite.load(readResource(1, false), 0);
			break;

		case 13:
			frameSprite = new Sprite();
			frameSprite.load(readResource(2, false), 0);
			break;

		case 14:
			releaseResources2();
			break;

		case 15:
			backgroundSprite.paletteIndex = 0;
			bufferGraphics.setClip(0, 0, 176, 220);
			bufferGraphics.setColor(0);
			bufferGraphics.fillRect(0, 0, 176, 220);
			break;

		case 16:
			System.gc();
			break;
		case 17:
			System.gc();
			break;
		case 18:
			System.gc();
			break;
		
		case 21:
			banner = flag;
			frame = 0;
			break;
		default:
			break;
		}

		loadProgress++;
	}
	
	private static void unloadStep() {
		screenGraphics.setClip(0, 0, 176, 220);
		
		// While `dirtyFlags` is set, a call only redraws the screen and clears the flag without
		// advancing. The loading work therefore starts on the following call.
		if (dirtyFlags != 0) { 
			redrawLoadingScreen();
		}
		
		smallFont.paletteIndex = 3;
		drawHeaderFooter(loadProgress);
		int i = 88 * loadProgress / 20;
		screenGraphics.setColor(6000848);
		screenGraphics.fillRect(88 - i, 206, i << 1, 6);
		
		if (dirtyFlags != 0) {
			dirtyFlags = 0;
			return;
		}
		
		switch (loadProgress) {

		case 8:
			releaseResources(false);
			break;

		case 9:
			loadResources("/s5", true);
			break;

		case 10:
			frameSprite = new Sprite();
			frameSprite.load(readResource(2, false), 0);
			releaseResources2();
			break;

		case 11:
			System.gc();
			break;
		case 21:
			banner = flag;
			frame = 0;
			break;
		default:
			break;
		}

		loadProgress++;
	}
	
	/**
	 * Frame 1 composes the background, title and soft key labels into the back buffer. Later
	 * frames only blit that buffer and draw the blinking menu over it, then read input.
	 */
	private static void runPlayScreen() {
		frame++;
		
		if (checkAssets()) {
			return;
		}
		
		int i = findReadyPlayer();
		
		if (i == -1) {
			playSound(9);
		}
		
		bufferGraphics.setClip(0, 0, 176, 220);
		screenGraphics.setClip(0, 0, 176, 220);
		
		if (frame == 1) {
			System.gc();
			bufferGraphics.setColor(0);
			bufferGraphics.fillRect(0, 0, 176, 220);
			backgroundSprite.draw(bufferGraphics, 0, 88, 110, 0, 0, 0);

			titleSprite.draw(bufferGraphics, 0, 88, 56, 0, 0, 0);
			titleSprite.draw(bufferGraphics, 1, 88, 208, 0, 0, 0);
			
			drawHud(bufferGraphics, levelData2[levelData2.length - 2], levelData2[levelData2.length - 1]);
		}

		screenGraphics.drawImage(bufferImage, 0, 0, 20);
		
		drawMenuItems(screenGraphics, 145);
		handleInput();
	}
	
	/**
	 * Switches between two fixed progress states: either all 10 levels with floor 31, or one level
	 * with floor 1. It resets the selection and menu flags, then persists the new state.
	 */
	private static void toggleMode() {
		if (debugMode) {
			debugMode = false;
			Actor.highlightColor = 0;
			unlockedLevels = 1;
			levelTimeFloor = 1;
		} else {
			debugMode = true;
			Actor.highlightColor = 0xffffff;
			unlockedLevels = 10;
			levelTimeFloor = 31;
		}
		selLevel = 0;
		selSubLevel = levelScores[selLevel];
		appBackMode = 0;
		updateFlags();
		persistState(true);
		System.gc();
	}

	private static void runMenuScreen() {
		if (findReadyPlayer() == -1) {
			playSound(9);
		}
		
		frame++;
		
		if (frame == 1) {
			// The selection is clamped into 0..unlockedLevels-1 once, on the first frame of the
			// screen.
			if (selectionCount < 0) {
				selectionCount = 0;
			}
			
			if (selectionCount > unlockedLevels - 1) {
				selectionCount = unlockedLevels - 1;
			}
			
			if (checkAssets()) {
				return;
			}
			drawScreen(0, -1, 42, 49);
		}
		
		if (frame == 1 || dirtyFlags != 0) {
			drawPageDots();
			dirtyFlags = 0;
		}
		
		drawHeader();
		
		// A level is locked when levelTimeFloor <= selectionCount + appBackMode*10. For example,
		// floor 12 with mode 1 locks selection 2 (2 + 10 = 12). Locked levels show a message
		// instead of the soft key labels and ignore select.
		if (levelTimeFloor <= (selectionCount + appBackMode * 10)) {
			screenGraphics.setClip(0, 0, 176, 220);
			menuFont.paletteIndex = 2;
			menuFont.drawText(screenGraphics, getString(2, 2), 88, 207, 3);
		}
		
		if (unlockedLevels > selectionCount && levelTimeFloor > (selectionCount + appBackMode * 10)) {
			drawHud(screenGraphics, 49, 43);
		}

		if ((keyState & 0x14020) != 0 && unlockedLevels > selectionCount && levelTimeFloor > (selectionCount + appBackMode * 10)) {
			pushState();
			focusIndex = -1;

			drawMenuBackground(bufferGraphics);
			drawLevelBriefing();
			return;
		}
		
		if ((keyState & 0x8000) != 0) {
			while (selAlt >= 0) {
				popState();
			}
			showMessage(getString(2, 109), 0L, banner);
			setInputLock(2);
			stopSounds();
			dirtyFlags = -1;
			return;
		}

		if ((keyState & 0x1010) != 0) {
			// Adding 9 modulo 10 steps back by one with wraparound, so 0 becomes 9. Setting
			// `dirtyFlags` makes the next frame redraw the page dots.
			selectionCount += 9;
			selectionCount %= 10;
			selectionStrip = levelScores[selectionCount];

			dirtyFlags = 0xffffff;
			return;
		}
		
		if ((keyState & 0x2040) != 0) {
			selectionCount++;
			selectionCount %= 10;
			selectionStrip = levelScores[selectionCount];

			dirtyFlags = 0xffffff;
		}
	}
	
	private static void runOptionsScreen() {
		frame++;
		if (frame == 1) {
			if (selectionCount < 0) {
				selectionCount = 0;
			}
			if (selectionCount > unlockedLevels - 1) {
				selectionCount = unlockedLevels - 1;
			}

			drawScreen(1, -1, 47, 45);
		}

		if (frame == 1 || dirtyFlags != 0) {
			drawPageDots();
			dirtyFlags = 0;
		}

		drawHeader();

		if ((keyState & 0x14020) != 0) {
			pushState();
			focusIndex = -1;
			drawLevelBriefing();
			return;
		}
		
		if ((keyState & 0x8000) != 0) {
			while (selAlt >= 0) {
				popState();
			}
			
			showMessage(getString(2, 109), 0L, banner);
			setInputLock(2);
			stopSounds();
			dirtyFlags = -1;
			return;
		}
	}
	
	/**
	 * Left label is drawn right-aligned at the bottom-right corner, right label left-aligned at
	 * the bottom-left. A label id of 49 is skipped, and the palette depends on the current screen.
	 */
	private static void drawHud(Graphics g, int left, int right) {
		if (banner == 29 || banner == 15 || banner == 17) {
			smallFont.paletteIndex = 0;
		} else {
			smallFont.paletteIndex = 3;
		}

		if (left != 49) {
			smallFont.drawText(g, getString(1, left), 174, 219, 40);
		}
		if (right != 49) {
			smallFont.drawText(g, getString(1, right), 2, 219, 36);
		}
	}
	
	// Draws a window tiled from 16x16 frame pieces with its title above it.
	private static void drawFrame(int x, int y, int w, int h, int title) {
		// Tile counts round up, so a window 160 by 146 uses 10 columns and 10 rows. The clip keeps
		// the last row from drawing past the bottom edge. Edges are drawn with their own clips so
		// they stay inside the window span, and the four corners are drawn last, on top.
		int cw = 16;
		int ch = 16;
		int cols = (w + cw - 1) / cw;
		int rows = (h + ch - 1) / ch;
		int i;
		int j;
		
		bufferGraphics.setClip(x, y, w, h);
		for (i = 0; i < cols; i++) {
			for (j = 0; j < rows; j++) {
				frameSprite.draw(bufferGraphics, 17, x + i*cw, y + j*ch, 0, 0, 0);
			}
		}
		bufferGraphics.setClip(x, 0, w, 220);
		for (i = 0; i < cols; i++) {
			frameSprite.draw(bufferGraphics, 15, x + i*cw, y, 0, 0, 0);
			frameSprite.draw(bufferGraphics, 15, x + i*cw, y + h, 2, 0, 0);
		}
		bufferGraphics.setClip(0, y, 176, h);
		for (j = 0; j < rows; j++) {
			frameSprite.draw(bufferGraphics, 16, x, y + j*ch, 0, 0, 0);
			frameSprite.draw(bufferGraphics, 16, x + w, y + j*ch, 1, 0, 0);
		}
		bufferGraphics.setClip(0, 0, 176, 220);
		frameSprite.draw(bufferGraphics, 11, x, y, 0, 0, 0);
		frameSprite.draw(bufferGraphics, 12, x + w, y, 0, 0, 0);
		frameSprite.draw(bufferGraphics, 13, x, y + h, 0, 0, 0);
		frameSprite.draw(bufferGraphics, 14, x + w, y + h, 0, 0, 0);
		
		smallFont.paletteIndex = 0;
		smallFont.drawText(bufferGraphics, getString(2, title), x + 42, y - 10, 17);
	}
	
	/**
	 * Paints the fixed layout into the back buffer: header band 0..24, body 24..194, footer
	 * 194..220. It then draws a framed window whose size depends on the banner, the title text and
	 * the soft key labels.
	 */
	private static void drawScreen(int titleId, int frameTitle, int left, int right) {
		bufferGraphics.setClip(0, 0, 176, 220);
		bufferGraphics.setColor(5424);
		bufferGraphics.fillRect(0, 24, 176, 170);
		bufferGraphics.setColor(8259);
		bufferGraphics.fillRect(0, 0, 176, 24);
		bufferGraphics.fillRect(0, 194, 176, 26);
		bufferGraphics.setColor(12131);
		bufferGraphics.drawLine(0, 23, 176, 23);
		bufferGraphics.drawLine(0, 195, 176, 195);
		bufferGraphics.setColor(0x00050305);
		bufferGraphics.drawLine(0, 25, 176, 25);
		bufferGraphics.drawLine(0, 193, 176, 193);

		if (banner == 7) {
			drawFrame(8, 42, 160, 144, frameTitle);
		} else if (banner == 12 || banner == 33) {
			drawFrame(8, 42, 160, 146, frameTitle);
		} else if (banner == 30 || banner == 31 || banner == 32 || banner == 19) {
			drawFrame(8, 45, 160, 144, frameTitle);
		} else if (banner == 29 || banner == 15) {
			drawFrame(8, 47, 160, 128, frameTitle);
		} else {
			drawFrame(8, 42, 160, 146, frameTitle);
		}
		
		menuFont.paletteIndex = 2;
		menuFont.drawTextWrapped(bufferGraphics, getString(2, titleId), 88, 12, 176, 3);
		drawHud(bufferGraphics, left, right);
	}
}
