/*
 * Runs a timed word-guessing minigame and paints the game's status overlays on a 130x130 screen.
 * resetGame builds three random four-letter words, picks one as the target and starts a countdown.
 * paintFrame then runs once per frame: it turns keyState into letters by keypad multi-tap, checks
 * them against the words, repaints only the flagged parts, draws the clock through drawTimer and
 * ends the round through drawAnimation. All state sits in static fields shared by these methods,
 * with boolean flags and the dirtyFlags bit mask marking what must be repainted. paintOverlay
 * draws letterbox bars, a message panel and one of two status bars, while drawTile and resetClip
 * serve map drawing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class SoundBank extends GameCanvas implements Runnable {

	public static String version = "x.x.x";
	public static int scrollLimit;
	public static int screenState;
	public static int inputKey;
	public static int previousState;
	public static String[] texts;
	public static int frameTick = 0;
	public static boolean gameOver = false;
	public static Sprite smallFont;
	public static Sprite buttonFont;
	public static Sprite[] sprites;
	public static Sprite2 player;
	/**
	 * Round countdown in frames. resetGame sets it to 1500 / (5 + difficulty), e.g. 300 at
	 * difficulty 0.
	 */
	public static int delayTicks = 0;
	public static int pendingAction = -1;
	public static int archiveCount;
	public static Graphics screenGraphics;
	public static int difficulty;
	public static int characterType;
	public static int achievementFlags;
	public static int fadeLevel;
	public static int enemyCount;
	public static int charPos;
	public static int fadeMax;
	public static Sprite inventorySprite;
	public static Sprite letterSprites;
	public static Sprite choiceSprite;
	public static int[] expectedMove;
	public static int[] mpValues;
	public static int[] attackValues;
	public static boolean[] revealed;
	public static int cursor;
	public static boolean initialized;
	public static Sprite bannerSprite;
	public static int[] pathX;
	public static int[] pathY;
	public static int[][] connections;
	public static int[] gridFlags;
	/**
	 * Key state of the last letter press, compared with keyState so that repeating a key steps
	 * through its letters; set to 0 after each accepted letter.
	 */
	public static int bossTimer;
	public static byte letterIndex;
	public static String titleText;
	public static String[] helpLines;
	public static char currentLetter;
	/**
	 * Index of the word being typed, or -1 while no first letter has matched.
	 */
	public static int coinsEarned;
	/**
	 * Index of the target word; completing any other word only rules that word out.
	 */
	public static int pauseTimer;
	/**
	 * Count of accepted letters; 4 means a word is complete, which freezes the countdown.
	 */
	public static int letterPos;
	/**
	 * Set to false once a word has been completed and rejected; such words are drawn red and can
	 * no longer be selected.
	 */
	public static boolean[] achieved;
	/**
	 * Frames left in the end-of-round sequence, -1 while the round runs; the banner shows below 20
	 * and the round ends at 0.
	 */
	public static int animTimer;
	/**
	 * 1 marks a timeout, -1 a win or normal play; values above 2 count down the pause after a
	 * wrong word.
	 */
	public static int animDirection;
	public static boolean muted;
	public static boolean needRedrawWords;
	public static int arcSize;
	public static int flashTimer;
	/**
	 * Bit mask of status parts to repaint: 0x10000 background, 0x20000 health, 0x100000 counters,
	 * 0x200000 second bar, bit 0 the top panel.
	 */
	public static int dirtyFlags;
	public static int fadeTimer2;
	/**
	 * Height of the letterbox bars in 8-pixel steps, from 0 to 3.
	 */
	public static int chainCount;
	/**
	 * Letterbox state: 1 opening, 2 open, 3 closing, 0 closed.
	 */
	public static int bannerTimer;
	/**
	 * Text id of the top message panel, -1 when no panel is shown.
	 */
	public static int idleTicks;
	public static int fadeTimer;
	public static int blinkCounter;
	public static int mapArea;
	public static byte[] mapTiles;
	public static Image[] frameImages;
	public static boolean flashOn;
	public static int ammo;
	public static Image background;
	public static Graphics bufferGraphics;
	private static int clipX;
	private static int clipY;
	private static int clipW;
	private static int clipH;
	/**
	 * Per-pass cache of drawn tiles as {tile id, x, y}, with cellX entries in use.
	 */
	public static int[][] cellTable;
	public static int cellX;
	public static int keyState;

	private static void paintFrame() {
		int temp;
		int row;
		int col;

		// The countdown stops once a full word is entered, so a finished word cannot time out
		// while its result plays.
		if (letterPos < 4) {
			delayTicks--;
		}

		// On timeout the 20-frame loss sequence starts only if none is running; the animTimer < 0
		// test keeps later frames from restarting it.
		if (delayTicks < 0) {
			delayTicks = 0;

			if (animTimer < 0) {
				animTimer = 20;
				animDirection = 1;
				pauseLoader();
				playSound(4);
			}
		}

		if (animTimer > 0) {
			animTimer--;
		}

		// Header 94 is shown while animDirection is positive (a timeout or the pause after a wrong
		// word), 93 otherwise.
		if (initialized) {
			initialized = false;

			if (animDirection > 0) {
				drawRoundHeader(94, -1);
			} else {
				drawRoundHeader(93, -1);
			}
		}

		// Repaints the entry line: accepted letters in frame 1, the pending multi-tap letter in
		// frame 0 after them and sprite 23 as cursor there, 8 pixels per letter.
		if (muted) {
			muted = false;

			inventorySprite.draw(bufferGraphics, 0, 65, 65, 0, 0, 0);

			letterSprites.frame = 1;

			for (col = 0; col < titleText.length(); col++) {
				letterSprites.draw(bufferGraphics, titleText.charAt(col) - 'A', 51
						+ col * 8, 62, 0);
			}

			letterSprites.frame = 0;

			if (currentLetter != 0x00 && letterPos < 4) {
				letterSprites.draw(bufferGraphics, currentLetter - 'A', 51
						+ titleText.length() * 8, 62, 0);
			}

			if (letterPos < 4) {
				inventorySprite.draw(bufferGraphics, 23, 51
						+ titleText.length() * 8, 62, 0, 0, 0);
			}
		}

		// Time left picks the animation set: above 225, 150 and 75 frames use sets 3, 4 and 1, the
		// rest set 2, each cycling frames with delayTicks % n and its own sound.
		if (letterPos == 4) {
			inventorySprite.draw(bufferGraphics, 20, 65, 65, 0, 0, 0);
		} else if (delayTicks > 225) {
			playSound(13);
			inventorySprite.draw(bufferGraphics, 3, delayTicks % 10, 65, 65, 0,
					0, 0);
		} else if (delayTicks > 150) {
			playSound(13);
			inventorySprite.draw(bufferGraphics, 4, delayTicks % 5, 65, 65, 0,
					0, 0);
		} else if (delayTicks > 75) {
			playSound(14);
			inventorySprite.draw(bufferGraphics, 1, delayTicks % 5, 65, 65, 0,
					0, 0);
		} else {
			if (delayTicks > 0) {
				playSound(15);
			}

			inventorySprite.draw(bufferGraphics, 2, delayTicks % 3, 65, 65, 0,
					0, 0);
		}

		// Word boxes sit 40 pixels apart: the selected word gets a white double frame, rejected
		// words red, the others cyan. The next letter to type is highlighted, and before any
		// letter is typed, the first letter of every open word is.
		if (needRedrawWords) {
			needRedrawWords = false;

			for (row = 0; row < 3; row++) {
				bufferGraphics.setColor(0x00CEBD);

				if (row == coinsEarned) {
					bufferGraphics.setColor(0xFFFFFF);
					letterSprites.frame = 3;
					bufferGraphics.drawRect(12 + 40 * row - 3 + 2,
							35, 32, 12);
				} else if (!achieved[row]) {
					bufferGraphics.setColor(0xFF0000);
					letterSprites.frame = 2;
				} else {
					bufferGraphics.setColor(0x00CEBD);
					letterSprites.frame = 3;
				}

				bufferGraphics.drawRect(12 + 40 * row,
						36, 30, 10);

				for (col = 0; col < helpLines[row].length(); col++) {
					if (!achieved[row]) {
						letterSprites.frame = 2;
					} else if ((row == coinsEarned && col == letterPos)
							|| (achieved[row] && col == 0 && letterPos == 0)) {
						letterSprites.frame = 0;
					} else {
						letterSprites.frame = 3;
					}

					letterSprites.draw(bufferGraphics,
							helpLines[row].charAt(col) - 'A',
							14 + 40 * row + 7 * col,
							38, 0);
				}
			}
		}

		screenGraphics.setClip(0, 0, 130, 130);
		screenGraphics.drawImage(background, 0, 0, 20);

		if (animDirection == -1 && animTimer >= 0) {
			inventorySprite.draw(screenGraphics, 22, 65, 65, 0, 0, 0);
		} else {
			inventorySprite.draw(screenGraphics, 21, 65, 65, 0, 0, 0);
		}

		// While typing, a line under the next letter slot switches colour every two frames.
		if (animTimer < 0) {
			if (delayTicks % 4 < 2)
				screenGraphics.setColor(0x094741);
			else
				screenGraphics.setColor(0xFFFFFF);

			screenGraphics.drawLine(51 + 8 * titleText.length(), 71, 51 + 8
					* titleText.length() + 5, 71);
		}

		// The bar is full at 300 frames and 12 frames count as one second.
		drawTimer(300, 12, false);

		screenGraphics.setClip(0, 21, 130, 93);

		// Ring speed and colour show urgency: green at 20 pixels per frame with time to spare, red
		// at up to 40 near the end; in the result sequence green means a win. Past 350 the
		// diameter wraps, e.g. 340 + 20 becomes 70.
		if (animTimer >= 0) {
			if (animDirection == -1) {
				screenGraphics.setColor(0x07E102);
			} else {
				screenGraphics.setColor(0xD00403);
			}

			arcSize += 20;
		} else if (delayTicks > 225) {
			screenGraphics.setColor(0x07E102);
			arcSize += 20;
		} else if (delayTicks > 150) {
			screenGraphics.setColor(0x07E102);
			arcSize += 26;
		} else if (delayTicks > 75) {
			screenGraphics.setColor(0xD00403);
			arcSize += 33;
		} else {
			screenGraphics.setColor(0xD00403);
			arcSize += 40;
		}

		if (arcSize > 350) {
			arcSize = 70;
		}

		// Two arcs one pixel apart, both centred at (64, 64), form a two-pixel ring.
		screenGraphics.drawArc(65 - (arcSize >> 1) - 1, 65 - (arcSize >> 1) - 1,
				arcSize, arcSize, 0, 360);
		screenGraphics.drawArc(65 - (arcSize >> 1) - 2, 65 - (arcSize >> 1) - 2,
				arcSize + 2, arcSize + 2, 0, 360);

		// Keys 2 to 9 cycle through their letters as on a phone keypad
		if (keyState != 0 && animTimer < 0) {
			// col -1 means no letter key, temp is the group size and row the code of its first
			// letter; keys 7 and 9 have four letters. Key 3 gives 'D', pressed again 'E', 'F',
			// then 'D' as letterIndex wraps modulo 3.
			col = -1;
			temp = 3;
			row = 65;

			if ((keyState & 1 << 2) != 0) {
				col = 0;
				row = 65;
			} else if ((keyState & 1 << 3) != 0) {
				col = 1;
				row = 68;
			} else if ((keyState & 1 << 4) != 0) {
				col = 2;
				row = 71;
			} else if ((keyState & 1 << 5) != 0) {
				col = 3;
				row = 74;
			} else if ((keyState & 1 << 6) != 0) {
				col = 4;
				row = 77;
			} else if ((keyState & 1 << 7) != 0) {
				col = 5;
				row = 80;
				temp = 4;
			} else if ((keyState & 1 << 8) != 0) {
				col = 6;
				row = 84;
			} else if ((keyState & 1 << 9) != 0) {
				col = 7;
				row = 87;
				temp = 4;
			}

			if (col >= 0) {
				muted = true;

				// A different key, or the first press after an accepted letter (bossTimer 0),
				// starts at the group's first letter.
				if (keyState != bossTimer) {
					letterIndex = 0;
				} else {
					letterIndex = (byte) ((letterIndex + 1) % temp);
				}

				currentLetter = (char) (row + letterIndex);
				bossTimer = keyState;
			}
		}

		// Until a letter is accepted, the typed letter selects the open word that starts with it.
		// First letters lie at least 4 apart, so at most one word matches and no two share a key,
		// since a key covers at most four consecutive letters.
		if (letterPos == 0) {
			for (col = 0; col < 3; col++) {
				if (achieved[col] && currentLetter == helpLines[col].charAt(0)) {
					coinsEarned = col;
				}
			}
		}

		// A letter is taken only while time remains and a word is selected, and only if it equals
		// that word's next letter; other letters stay pending.
		if (delayTicks > 0 && coinsEarned >= 0 && letterPos < 4
				&& currentLetter == helpLines[coinsEarned].charAt(letterPos)) {
			titleText = "" + titleText + currentLetter;
			letterPos++;
			needRedrawWords = true;
			currentLetter = 0x00;
			letterIndex = 0;
			bossTimer = 0;

			// The target word wins and starts a 40-frame sequence whose banner appears after 20
			// frames. Any other word is marked rejected, entry is cleared and animDirection 22
			// starts a pause of about 20 frames.
			if (letterPos == 4) {
				if (pauseTimer == coinsEarned) {
					animTimer = 40;
					animDirection = -1;
					pauseLoader();
					playSound(5);
				} else {
					initialized = true;
					muted = true;
					needRedrawWords = true;
					animDirection = 22;
					achieved[coinsEarned] = false;
					coinsEarned = -1;
					letterPos = 0;
					currentLetter = 0x00;
					titleText = "";
				}
			}
		}

		// At 2 the pause ends: everything is repainted and animDirection returns to -1.
		if (animDirection > 2) {
			animDirection--;
		}

		if (animDirection == 2) {
			initialized = true;
			muted = true;
			needRedrawWords = true;
			animDirection = -1;
		}

		// Key bit 16 leaves the game at once and skips the end-of-round check.
		if ((keyState & (1 << 16)) != 0) {
			exitToMenu();
			return;
		}

		if (drawAnimation()) {
			return;
		}
	}

	private static void resetGame() {
		titleText = new String();
		helpLines = new String[3];
		achieved = new boolean[3];
		int temp;

		for (int row = 0; row < 3; row++) {
			achieved[row] = true;
			helpLines[row] = new String();

			for (int col = 0; col < 4; col++) {
				temp = (char) ('A' + nextRandom() % 26);

				// First letters of the words must differ clearly from each other
				if ((col == 0)
						&& ((row - 1 >= 0 && abs(temp
								- helpLines[row - 1].charAt(0)) < 4) || (row
								- 2 >= 0 && abs(temp - helpLines[row - 2]
								.charAt(0)) < 4))) {
					// A rejected first letter retries the same column; e.g. after a word starting
					// with 'K', no later word may start with 'H' to 'N'.
					col--;
				} else {
					helpLines[row] = "" + helpLines[row] + (char) temp;
				}
			}
		}

		arcSize = 70;
		muted = true;
		initialized = true;
		needRedrawWords = true;
		bossTimer = 0;
		animDirection = -1;
		currentLetter = 0x00;
		coinsEarned = -1;
		pauseTimer = nextRandom() % 3;
		letterPos = 0;
		animTimer = -1;
		delayTicks = 1500 / (5 + difficulty);
		playSound(44);
	}

	/**
	 * Draws delayTicks as a clock and a segment bar, with speed as frames per second and delay as
	 * the frames of a full bar. With delayTicks 300 and speed 12 the digits are 300/7200, 300/720
	 * % 10, 300 % 720 / 120 and 300 % 120 / 12, i.e. 00:25, with the colon lit in the first half
	 * of each second.
	 */
	private static void drawTimer(int delay, int speed, boolean vertical) {
		int rows = 11;
		int x1 = 27;
		int x2 = 45;
		int x3 = 54;
		int x4 = 65;
		int x5 = 72;
		int x6 = 81;
		int y = 126;

		if (vertical) {
			rows = 10;
			x1 = 57;
			x2 = 69;
			x3 = 78;
			x4 = 89;
			x5 = 96;
			x6 = 105;
			y = 220;
		}

		// Below ten seconds the digits use frame 1; with a negative delay they are skipped on even
		// frames, so they blink.
		if (delayTicks / (600 * speed) == 0
				&& delayTicks / (60 * speed) % 10 == 0
				&& delayTicks % (60 * speed) / (10 * speed) == 0) {
			if ((delayTicks & 1) != 0 || delay >= 0) {
				choiceSprite.frame = 1;
			} else {
				return;
			}
		} else {
			choiceSprite.frame = 0;
		}

		choiceSprite.draw(screenGraphics, delayTicks / (600 * speed), x2, 120,
				0, 0, 0);
		choiceSprite.draw(screenGraphics, delayTicks / (60 * speed) % 10, x3,
				120, 0, 0, 0);

		if (delayTicks % speed < speed >> 1) {
			choiceSprite.draw(screenGraphics, 10, x4, 120, 0, 0, 0);
		}

		choiceSprite.draw(screenGraphics, delayTicks % (60 * speed)
				/ (10 * speed), x5, 120, 0, 0, 0);
		choiceSprite.draw(screenGraphics, delayTicks % (10 * speed) / speed, x6,
				120, 0, 0, 0);

		// Segment i is full while i < delayTicks / (delay / rows): with delay 300 and 11 segments
		// each is worth 27 frames, so 100 frames fill 3.
		for (int i = 0; i < rows; i++) {
			if (i < delayTicks / (delay / rows)) {
				choiceSprite.draw(screenGraphics, 11, x1 + i * 7, y, 0, 0, 0);
			} else {
				choiceSprite.draw(screenGraphics, 12, x1 + i * 7, y, 0, 0, 0);
			}
		}
	}

	/**
	 * Flashes the result banner in the last 20 frames, switching colour every two frames, with
	 * text 103 in green for a win and 104 in red otherwise. At 0 it passes the outcome to
	 * finishRound and returns true so paintFrame stops; the banner is drawn before that test, so
	 * the last frame still shows it.
	 */
	private static boolean drawAnimation() {
		if (animTimer < 20 && animTimer >= 0) {
			screenGraphics.setClip(0, 0, 130, 130);

			if (animDirection == -1) {
				if ((animTimer & 3) < 2) {
					screenGraphics.setColor(0x000000);
					screenGraphics.fillRect(0, 51, 130, 28);
					screenGraphics.setColor(0x001C46);
					screenGraphics.drawLine(0, 51, 130, 51);
					screenGraphics.drawLine(0, 78, 130, 78);

					buttonFont.frame = 1;
				} else {
					screenGraphics.setColor(0x18FF00);
					screenGraphics.fillRect(0, 51, 130, 28);
					screenGraphics.setColor(0x00A500);
					screenGraphics.drawLine(0, 51, 130, 51);
					screenGraphics.drawLine(0, 78, 130, 78);

					buttonFont.frame = 3;
				}

				buttonFont.drawText(screenGraphics, getString(2, 103), 65, 65,
						130, 3);
			} else {
				if ((animTimer & 3) < 2) {
					screenGraphics.setColor(0x000000);
					screenGraphics.fillRect(0, 51, 130, 28);
					screenGraphics.setColor(0x001C46);
					screenGraphics.drawLine(0, 51, 130, 51);
					screenGraphics.drawLine(0, 78, 130, 78);
				} else {
					screenGraphics.setColor(0xFF0000);
					screenGraphics.fillRect(0, 51, 130, 28);
					screenGraphics.setColor(0xA50000);
					screenGraphics.drawLine(0, 51, 130, 51);
					screenGraphics.drawLine(0, 78, 130, 78);
				}

				buttonFont.frame = 2;
				buttonFont.drawText(screenGraphics, getString(2, 104), 65, 65,
						130, 3);
			}
		}

		if (animTimer == 0) {
			finishRound(animDirection == -1);
			return true;
		}

		return false;
	}

	/**
	 * Drops the minigame references; paintFrame needs the sprites, titleText, helpLines and
	 * achieved set again before it runs.
	 */
	private static void releaseResources() {
		inventorySprite = null;
		choiceSprite = null;
		letterSprites = null;
		expectedMove = null;
		mpValues = null;
		attackValues = null;
		revealed = null;
		titleText = null;
		helpLines = null;
		achieved = null;
		bannerSprite = null;
		pathX = null;
		pathY = null;
		connections = null;
		gridFlags = null;
	}

	/**
	 * Saves the current state through pushState and keeps the old screenState in previousState
	 * before switching to state 17 and loading screen 7.
	 */
	private static void exitToMenu() {
		pauseLoader();
		pushState();
		previousState = screenState;
		screenState = 7 + 10;
		loadScreen(7, 1);
		pendingAction = -1;
	}

	/**
	 * Opens the top panel with text id parameter and marks every status part dirty. Non-negative
	 * ids read table 3 and negative ids read table 2 by magnitude, so -1 stays free to mean no
	 * panel.
	 */
	public static void requestCommand(int parameter) {
		idleTicks = parameter;
		dirtyFlags |= 0xffffffff;
	}

	/**
	 * Marks the low 16 bits dirty, which includes the panel bit.
	 */
	public static void clearCommand() {
		idleTicks = -1;
		dirtyFlags |= 0xffff;
	}

	private static void paintOverlay() {
		int temp;
		int row;
		int col;

		screenGraphics.setClip(0, 0, 130, 130);

		// Bars move 8 pixels per frame: the bottom bar rises from the status area at 108, the top
		// bar starts at 0 or under the 43-pixel panel. With chainCount 3 and a panel, col is 24 -
		// 43, so no top bar is drawn.
		if (bannerTimer != 0) {
			if (bannerTimer == 1) {
				chainCount++;

				if (chainCount >= 3) {
					bannerTimer = 2;
				}
			}

			if (bannerTimer == 3) {
				chainCount--;

				if (chainCount <= 0) {
					bannerTimer = 0;
				}

				// Shrinking bars uncover the status area, so its high dirty bits are set to
				// repaint it.
				dirtyFlags |= 0xffff0000;
			}

			if (chainCount > 0) {
				col = chainCount * 8;
				row = 0;

				screenGraphics.setColor(0x000000);
				screenGraphics.fillRect(0, (108 - col), 130, col);

				if (idleTicks != -1) {
					col -= 43;
					row = 43;
				}

				if (col > 0) {
					screenGraphics.fillRect(0, row, 130, col);
				}
			}
		}

		if (player.state == 18954) {
			final Sprite lamp = sprites[17];

			fadeTimer--;

			if ((dirtyFlags & 0x00010000) != 0) {
				screenGraphics.setColor(0x00000000);
				screenGraphics.fillRect(0, 108, 130, 22);
				smallFont.frame = 1;

				if (player.stats[5] == 1) {
					lamp.draw(screenGraphics, 7, 12, 128, 0, 0, 0);

					smallFont.drawText(screenGraphics, "0", 33, 127, 36);
					smallFont.drawText(screenGraphics, "0", 37, 127, 36);

					screenGraphics.setColor(0x00FFFFFF);
					screenGraphics.drawLine(37, 122, 37, 124);
					screenGraphics.setColor(0x0000FF00);
				} else if (player.stats[5] == 2) {
					lamp.draw(screenGraphics, 6, 12, 128, 0, 0, 0);

					smallFont.drawText(screenGraphics, "" + player.stats[13], 33,
							127, 36);
				} else if (player.stats[5] == 4) {
					lamp.draw(screenGraphics, 8, 12, 128, 0, 0, 0);

					smallFont.drawText(screenGraphics, "" + player.stats[14], 33,
							127, 36);
				} else if (player.stats[5] == 8) {
					lamp.draw(screenGraphics, 5, 12, 128, 0, 0, 0);
				}

				lamp.draw(screenGraphics, 9, 130, 130, 0, 0, 0);
				smallFont.frame = 3;
				smallFont.drawText(screenGraphics, getString(2,
						23 + characterType), 61, 117, 36);
			}

			if ((dirtyFlags & 0x00020000) != 0) {
				// Health uses 25 two-pixel segments: health * 25 / 100, raised to 1 for any
				// positive health, e.g. 3 gives 0, shown as 1, and 60 gives 15.
				if ((row = (player.health * 25) / 100) == 0
						&& player.health > 0) {
					row = 1;
				}

				for (col = 0; col < row; col++) {
					lamp.draw(screenGraphics, 3, 61 + col * 2, 126, 0, 0, 0);
				}

				for (; col < 25; col++) {
					lamp.draw(screenGraphics, 1, 61 + col * 2, 126, 0, 0, 0);
				}
			}

			if ((dirtyFlags & 0x00200000) != 0) {
				if ((row = (player.stats[23] * 25) / 100) == 0
						&& player.stats[23] > 0) {
					row = 1;
				}

				for (col = 0; col < row; col++) {
					lamp.draw(screenGraphics, 4, 61 + col * 2, 128, 0, 0, 0);
				}

				for (; col < 25; col++) {
					lamp.draw(screenGraphics, 2, 61 + col * 2, 128, 0, 0, 0);
				}
			}

			if ((dirtyFlags & 0x0000FFFF) != 0) {
				screenGraphics.setColor(0x00000000);
				screenGraphics.fillRect(0, 0, 130, 0);
			}

			if (idleTicks != -1 && (dirtyFlags & 1) != 0) {
				screenGraphics.setColor(0x2B210F);
				screenGraphics.fillRect(0, 0, 130, 43);
				screenGraphics.setColor(0x5D461C);
				screenGraphics.drawLine(0, 41, 130, 41);
				screenGraphics.setColor(0x000000);
				screenGraphics.drawLine(0, 42, 130, 42);
				smallFont.frame = 3;

				if (idleTicks >= 0) {
					smallFont.drawText(screenGraphics,
							getString(3, idleTicks), 22, 21, 104, 6);
				} else {
					smallFont.drawText(screenGraphics, getString(2, -idleTicks),
							22, 21, 104, 6);
				}

				sprites[14].draw(screenGraphics, 5, 6, 13, 0);
			}

			// All requests are consumed each frame in this mode.
			dirtyFlags = 0;
			return;
		}

		if (player.state == 20510) {
			final Sprite lamp = sprites[18];

			if ((dirtyFlags & 0x00010000) != 0) {
				screenGraphics.setClip(0, 108, 130, 22);
				screenGraphics.setColor(0x00000000);
				screenGraphics.fillRect(0, 108, 130, 22);
				lamp.draw(screenGraphics, 0, 65, 127, 0, 0, 0);
				lamp.draw(screenGraphics, 9, 130, 130, 0, 0, 0);
			}

			if ((dirtyFlags & 0x00100000) != 0) {
				lamp.draw(screenGraphics, 8, 65, 127, 0, 0, 0);
				smallFont.frame = 1;

				// stats[21] is padded to two digits, e.g. 7 becomes 07.
				if (player.stats[21] < 10) {
					smallFont.drawText(screenGraphics, "0"
							+ player.stats[21], 21, 127, 36);
				} else {
					smallFont.drawText(screenGraphics, ""
							+ player.stats[21], 21, 127, 36);
				}

				smallFont.drawText(screenGraphics, ""
						+ player.stats[22], 102, 127, 33);
			}

			if ((dirtyFlags & 0x00020000) != 0) {
				// Above 20 health the face is frame 1 + (100 - health) / 17, so 100 gives 1 and 21
				// gives 5. While flashTimer counts down, it alternates with the face for the
				// earlier health in fadeTimer2.
				if (player.health > 20) {
					temp = ((100 - player.health) / 17);

					if (abs(flashTimer) % 2 < 1) {
						lamp.draw(screenGraphics, 1 + temp, 65, 127, 0, 0, 0);
					} else {
						lamp
								.draw(screenGraphics, 1 + ((100 - fadeTimer2) / 17),
										65, 127, 0, 0, 0);
					}

					dirtyFlags |= 0x00040000;
				} else if (player.health > 0) {
					// From 1 to 20 health the face switches between frames 6 and 7 every two
					// repaints; at 0 or below it stays on 6.
					if (abs(blinkCounter) % 4 < 2) {
						lamp.draw(screenGraphics, 6, 65, 127, 0, 0, 0);
					} else {
						lamp.draw(screenGraphics, 7, 65, 127, 0, 0, 0);
					}
				} else {
					lamp.draw(screenGraphics, 6, 65, 127, 0, 0, 0);
				}

				blinkCounter--;
			}

			if ((dirtyFlags & 0x00040000) != 0) {
				smallFont.frame = 1;
			}

			// During a flash only the face stays dirty and fadeTimer2 is kept, so the earlier
			// health remains the alternate face; low positive health also keeps the face dirty so
			// it keeps blinking.
			if (flashTimer > 0) {
				flashTimer--;
				dirtyFlags = 0x00020000;
				return;
			} else if (player.health <= 0 || player.health > 20) {
				dirtyFlags = 0;
			} else {
				dirtyFlags = 0x00020000;
			}

			fadeTimer2 = player.health;
		}
	}

	/**
	 * Draws map cell x at (dx, dy), reading the stored byte unsigned; 0xFF or a tile without an
	 * image draws nothing. The first instance of a tile id is drawn and recorded, and later ones
	 * copy that 11x11 area, so the first must already be on the same graphics target. cellX is
	 * never reset here.
	 */
	private static void drawTile(final Graphics graphics, int x, int dx, int dy) {
		if (x < 0 || x > mapArea) {
			return;
		}

		if ((x = (mapTiles[x] & 0x00FF)) < 0 || x == 0x00FF
				|| frameImages[x] == null) {
			return;
		}

		// Copy an already drawn instance of the same tile instead of drawing it again
		for (int i = 0; i < cellX; i++) {
			if (cellTable[i][0] == x) {
				graphics.copyArea(cellTable[i][1], cellTable[i][2], 1 + 10, 5 + 6, dx, dy, 20);
				return;
			}
		}

		cellTable[cellX][0] = x;
		cellTable[cellX][1] = dx;
		cellTable[cellX++][2] = dy;

		graphics.drawImage(frameImages[x], dx, dy, 20);
	}

	/**
	 * Sets the play area: by default rows 0 to 108 above the status bar, or 39 to 91 when flashOn
	 * and ammo is 0.
	 */
	private static void resetClip() {
		int row = 0;
		int col = 108;

		if (flashOn && ammo == 0) {
			row = 39;
			col = 52;
		}

		// An open panel pushes the top down to 43: the default case gives height 108 + 0 - 43 =
		// 65, the flashOn case 48.
		if (idleTicks != -1 && row < 43) {
			col = col + row - 43;
			row = 43;
		}

		if (chainCount > 0) {
			if (row < 0 + chainCount * 8) {
				row = 0 + chainCount * 8;
			}

			if (row + col > 108 - chainCount * 8) {
				col = (108 - chainCount * 8) - row;
			}
		}

		clipX = 0;
		clipY = row;
		clipW = 0 + 130;
		clipH = col;
	}

}
