/*
 * Runs a timed word-guessing mini-game on a 176x220 canvas and draws the game's HUD overlay.
 * initWordSlots picks three random four-letter words and a hidden index for the right one.
 * updateScene then runs once per frame: it reads keyState bits as keypad letter groups, matches
 * the letters against the active word, redraws the word rows into backBuffer and draws the frame
 * onto screenGraphics. When a banner runs out it hands off to drawTransition and beginRound. All
 * state lives in static fields, so initWordSlots must run before the first updateScene.
 * drawOverlay reads activeActorCount as a mask of HUD regions to repaint, and queueMessage and
 * clearMessage set bits in it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameWorld extends Canvas implements Runnable {
	public static String versionString = "x.x.x";
	public static String versionTag = "MI3";
	public static int cameraScrollLimit;
	public static boolean holdCamera;
	public static int banner;
	public static int currentState;
	public static int previousState;
	public static int menuIndex2;
	public static boolean paused = false;
	public static Sprite smallFont;
	public static Sprite largeFont;
	public static Sprite[] sprites;
	public static Actor camera;
	public static Actor player;
	/**
	 * Countdown in frames for the word round; it also selects the barrel animation and sound band
	 * and the ring growth rate.
	 */
	public static int timer = 0;
	/**
	 * Starts with every bit set; endGame sets all bits again.
	 */
	public static int dirtyFlags = -1;
	public static int currentSound = 0;
	public static Graphics screenGraphics;
	public static int difficulty;
	public static int difficulty2;
	public static int messageIndex;
	public static int blinkPhase;
	public static int bonusTimer2;
	public static int menuOffset;
	public static int animStep2;
	public static int animTick;
	public static int highestLocked;
	public static Sprite mainLayer;
	public static Sprite extraLayer;
	public static Sprite clockFont;
	public static int[] cursorXs;
	public static int[] curRot;
	public static int[] letterStates;
	public static boolean[] solved;
	public static int blinkCounter;
	public static boolean active;
	public static Sprite cursorSprite;
	public static int[] gridX;
	public static int[] gridY;
	public static int[][] levelTable2;
	public static int[] slotOffsets;
	public static int keyJump;
	public static byte keyRepeatCount;
	public static String typedText;
	public static String[] targetWords;
	public static char pendingLetter;
	public static int activeWord;
	/**
	 * Index (0 to 2) of the word that wins the round, drawn at random in initWordSlots.
	 */
	public static int flashTimer;
	/**
	 * Number of letters accepted so far in the active word; 4 means the word is complete and the
	 * timer stops.
	 */
	public static int menuIndex;
	public static boolean [] cellFlags;
	public static int bannerTimer2;
	public static int bonusTimer3;
	public static boolean redrawWordRow;
	public static boolean redrawWordList;
	public static int scoreHigh;
	public static int flashCounter;
	/**
	 * Used by drawOverlay as a bit mask of HUD regions to repaint rather than as a count.
	 */
	public static int activeActorCount;
	public static int lastHealth;
	public static int overlayHeight;
	public static int animStep;
	public static int focusIndex;
	public static int bannerTimer;
	public static int drawOrderCount;
	public static int mapCellCount;
	public static byte[] mapTiles;
	public static Image[] images;
	public static boolean cutscene;
	public static int fadeTimer;
	public static Image backgroundImage;
	public static Graphics backBuffer;
	private static int clipX;
	private static int clipY;
	private static int clipW;
	private static int clipH;
	public static int keyState;
private static void updateScene() {
	Graphics g = screenGraphics;

	if (menuIndex<4) {
		// The timer only runs while a word is still being typed, so a completed word freezes the
		// clock.
		timer--;
	}
	// The round fails one frame after the timer hits 0; the bannerTimer2 < 0 check keeps a running
	// banner from being restarted.
	if (timer < 0) {
		timer = 0;
		if (bannerTimer2 < 0) {
			// time ran out: start the failure banner
			bannerTimer2 = 12;
			// The value 1 is neither above 2 nor equal to 2, so the countdown near the end of this
			// method leaves it alone, and drawTransition later treats the round as lost.
			bonusTimer3 = 1;
			stopSounds();
			playSound(4);
		}
	}

	if (bannerTimer2 > 0) {
		bannerTimer2--;
	}

	// see if HUD needs to be redrawn
	if (active) {
		active = false;
		// A positive bonusTimer3 means the wrong-word delay is running, so the alternate header is
		// shown until that delay ends.
		if (bonusTimer3 > 0)
			drawHeaderFooter(94, -1);
		else
			drawHeaderFooter(93, -1);
	}

	// redraw long word
	if (redrawWordRow) {
		redrawWordRow = false;

		// string border
		mainLayer.draw(backBuffer, 0, 88, 110, 0, 0, 0);

		// string letters
		extraLayer.colorIndex = 1;
		// Letter frames are indexed from 'A', spaced 12 pixels apart from x = 66; for example, the
		// third letter lands at 66 + 24 = 90.
		for (int i = 0; i < typedText.length(); i++) {
			extraLayer.draw(backBuffer, typedText.charAt(i) - 'A',
							66 + 12*i, 103, 0);
		}
		extraLayer.colorIndex = 0;

		// (candidate) new letter
		if (pendingLetter != '\0' && menuIndex < 4)
			extraLayer.draw(backBuffer, pendingLetter - 'A', 66 + 12*typedText.length(), 103, 0);

		// string cursor
		if (menuIndex < 4)
			mainLayer.draw(backBuffer, 23, 66 + 12*typedText.length(), 103, 0, 0, 0);
	}

	// draw the barrel
	if (menuIndex == 4) {
		mainLayer.draw(backBuffer, 20, 88, 110, 0, 0, 0);
	}
	else if (timer > 225) {
		playSound(13);
		mainLayer.draw(backBuffer, 3, timer%10, 88, 110, 0, 0, 0);
	}
	else if (timer > 150) {
		playSound(13);
		mainLayer.draw(backBuffer, 4, timer%5, 88, 110, 0, 0, 0);
	}
	else if (timer > 75) {
		playSound(14);
		mainLayer.draw(backBuffer, 1, timer%5, 88, 110, 0, 0, 0);
	}
	else {
		if (timer > 0)
			playSound(15);
		mainLayer.draw(backBuffer, 2, timer%3, 88, 110, 0, 0, 0);
	}

	// redraw word list
	if (redrawWordList) {
		redrawWordList = false;
		// Rows sit 17 pixels apart from y = 38. The active word gets an extra outer rectangle, and
		// disabled words are drawn with colour index 2.
		for (int w = 0; w < 3; w++) {
			backBuffer.setColor(0xCEBD);
			if (w == activeWord) {
				backBuffer.setColor(0xFFFFFF);
				extraLayer.colorIndex = 3;
				backBuffer.drawRect(65, 38+17*w - 3, 45, 16);
			}
			else if (!cellFlags[w]) {
				backBuffer.setColor(0xFF0000);
				extraLayer.colorIndex = 2;
			}
			else {
				backBuffer.setColor(0xCEBD);
				extraLayer.colorIndex = 3;
			}
			backBuffer.drawRect(66, 38 + 17*w - 3 + 1, 43, 14);
			for (int i = 0; i < targetWords[w].length(); i++) {
				if (!cellFlags[w])
					extraLayer.colorIndex = 2;
				else if (w == activeWord && i == menuIndex ||
						 cellFlags[w] && i == 0 && menuIndex == 0)
					extraLayer.colorIndex = 0;
				else
					extraLayer.colorIndex = 3;
				extraLayer.draw(backBuffer, targetWords[w].charAt(i) - 'A',
								70 + 9*i, 38 + 17*w, 0);
			}
		}
	}

  {
	// draw the screen
	g.setClip(0, 0, 176, 220);
	g.drawImage(backgroundImage, 0, 0, 20);

	// draw barrel
	if (bonusTimer3 == -1 && bannerTimer2 >= 0)
		mainLayer.draw(g, 22, 88, 110, 0, 0, 0);
	else
		mainLayer.draw(g, 21, 88, 110, 0, 0, 0);

	// highlight cursor
	if (bannerTimer2 < 0) {
		// The cursor underline changes colour every 2 frames.
		if (timer%4 < 2)
			g.setColor(0x94741);
		else
			g.setColor(0xFFFFFF);
		g.drawLine(66 + 12*typedText.length(), 115, 66 + 12*typedText.length() + 9, 115);
	}

	// draw clock
	drawClock(300, 12, false);

	// draw circle
	g.setClip(0, 23, 176, 181);
	// The ring grows faster as time runs low: 20 pixels per frame in the first band up to 40 in
	// the last, and 20 while a banner is running.
	if (bannerTimer2 >= 0) {
		// locked
		if (bonusTimer3 == -1)
			g.setColor(0x7E102);
		else
			g.setColor(0xD00403);
		scoreHigh += 20;
	}
	else if (timer > 225) {
		g.setColor(0x7E102);
		scoreHigh += 20;
	}
	else if (timer > 150) {
		g.setColor(0x7E102);
		scoreHigh += 26;
	}
	else if (timer > 75) {
		g.setColor(0xD00403);
		scoreHigh += 33;
	}
	else {
		g.setColor(0xD00403);
		scoreHigh += 40;
	}
	// Wraps the ring back to its start size; for example, 340 + 20 = 360 exceeds 350, so it
	// restarts at 70.
	if (scoreHigh > 350)
		scoreHigh = 70;
	// Two rings one pixel apart, centred near (88, 120). With scoreHigh 70, the first starts at x
	// = 52 with width 70 and the second at x = 51 with width 72.
	g.drawArc(88 - (scoreHigh>>1) - 1, 120 - (scoreHigh>>1) - 1,
			  scoreHigh, scoreHigh, 0, 360);
	g.drawArc(88 - (scoreHigh>>1) - 2, 120 - (scoreHigh>>1) - 2,
			  scoreHigh+2, scoreHigh+2, 0, 360);

	// map key bits to keypad letter groups; repeated presses cycle the letter
	if (keyState != 0 && bannerTimer2 < 0) {
		// Only the first matching bit counts, so pressing two groups at once yields the lower one.
		// Groups hold 3 letters, except the 'P' and 'W' groups, which hold 4.
		int key = -1, uses = 3, letter = 'A';
		if ((keyState & 0x4) != 0) {
			key = 0;
			letter = 'A';
		}
		else if ((keyState & 0x8) != 0) {
			key = 1;
			letter = 'D';
		}
		else if ((keyState & 0x10) != 0) {
			key = 2;
			letter = 'G';
		}
		else if ((keyState & 0x20) != 0) {
			key = 3;
			letter = 'J';
		}
		else if ((keyState & 0x40) != 0) {
			key = 4;
			letter = 'M';
		}
		else if ((keyState & 0x80) != 0) {
			key = 5;
			letter = 'P';
			uses = 4;
		}
		else if ((keyState & 0x100) != 0) {
			key = 6;
			letter = 'T';
		}
		else if ((keyState & 0x200) != 0) {
			key = 7;
			letter = 'W';
			uses = 4;
		}

		if (key >= 0) {
			redrawWordRow = true;
			// Pressing the same key state again moves to the next letter in its group, wrapping
			// around. For the 'P' group (uses 4), the first press gives P and the next presses
			// give Q, R, S and then P again.
			if (keyState != keyJump)
				keyRepeatCount = 0;
			else
				keyRepeatCount = (byte)((keyRepeatCount + 1)%uses);
			pendingLetter = (char)(letter + keyRepeatCount);
			keyJump = keyState;
		}
	}

	// pick the word whose first letter matches the pending letter
	if (menuIndex == 0) {
		// initWordSlots keeps first letters at least 4 apart, so at most one enabled word can
		// match here.
		for (int i = 0; i < 3; i++) {
			if (cellFlags[i] && pendingLetter == targetWords[i].charAt(0)) {
				activeWord = i;
			}
		}
	}

	// accept the letter if it continues the active word
	if (timer > 0 && activeWord >= 0 && menuIndex < 4) {
		// Needs a word already chosen; menuIndex < 4 keeps charAt inside the four-letter word.
		if (pendingLetter == targetWords[activeWord].charAt(menuIndex)) {
			typedText += pendingLetter;
			menuIndex++;
			redrawWordList = true;
			pendingLetter = '\0';
			// Clearing keyJump makes the next press start a fresh letter group, even on the same
			// key.
			keyRepeatCount = 0;
			keyJump = 0;

			if (menuIndex == 4) {
				if (flashTimer == activeWord) {
					// right word completed
					bannerTimer2 = 32;
					bonusTimer3 = -1;
					stopSounds();
					playSound(5);
				}
				else {
					// wrong word: disable it and reset the input
					active = true;
					redrawWordRow = true;
					redrawWordList = true;
					// Starts a delay that the code below counts down to 2. During it the header
					// uses the alternate image, and at 2 everything is redrawn and the delay ends.
					bonusTimer3 = 22;
					cellFlags[activeWord] = false;
					activeWord = -1;
					menuIndex = 0;
					pendingLetter = '\0';
					typedText = "";
				}
			}
		}
	}

	// count the wrong-word delay down, then redraw everything
	if (bonusTimer3 > 2)
		bonusTimer3--;
	if (bonusTimer3 == 2) {
		active = true;
		redrawWordRow = true;
		redrawWordList = true;
		bonusTimer3 = -1;
	}

	// The return skips drawTransition and updateComboKeys for this frame, since endGame has just
	// moved to another state.
	if ((keyState & 0x8000) != 0) {
		endGame();
		return;
	}
	// When the banner reaches 0, beginRound has taken over, so combo keys are not checked on that
	// frame.
	if (drawTransition())
		return;
	updateComboKeys();
  }
}
private static void initWordSlots() {
	typedText = new String();
	targetWords = new String[3];
	cellFlags = new boolean[3];
	for (int w = 0; w < 3; w++) {
		cellFlags[w] = true;
		targetWords[w] = new String();
		for (int i = 0; i < 4; i++) {
			char letter = (char)('A' + nextRandom()%26);

			// Rejects a first letter within 3 of an earlier word's first letter and draws again.
			// If word 0 starts with 'H', word 1 cannot start with E through K.
			if (i == 0 && ((w-1 >= 0 && absValue(letter - targetWords[w-1].charAt(0)) < 4||
				 w-2 >= 0 && absValue(letter - targetWords[w-2].charAt(0)) < 4))) {
				 // prevents first letters from being too similar
				i--;
				continue;
			}
			else {
				targetWords[w] += letter;
			}
		}
	}

	scoreHigh = 70;
	redrawWordRow = true;
	active = true;
	redrawWordList = true;
	keyJump = 0;
	blinkCounter = 0;
	bonusTimer3 = -1;
	pendingLetter = '\0';
	activeWord = -1;
	// The winning word is chosen apart from the letters, so the player has to find it by
	// elimination.
	flashTimer = nextRandom()%3;
	menuIndex = 0;
	bannerTimer2 = -1;
	// Harder levels get less time: difficulty 0 gives 300 frames, and difficulty 5 gives 150.
	timer = 1500/(5 + difficulty);
}
private static void drawClock(int maxtime, int period, boolean invertedColor) {
	int barWidth = 20;
	int barOffsetX = 10 + 8;
	int clockOffsetX = 48;
	int digitSpacing = 16;
	int separatorOffsetX = 86;
	int smallOffsetX = 86 + 10;
	int offsetY = 220-30;
	int offsetY2 = 220-30 + 8;
	if (invertedColor) {
		barWidth = 20 - 8;
		barOffsetX = 83;
		clockOffsetX = 84;
		smallOffsetX = 86 + 10 + 36;
		separatorOffsetX = 122;
		offsetY = 190-8;
		offsetY2 = 190;
	}

	// The digits show tens of minutes, minutes, tens of seconds and seconds, with period frames
	// per second. With timer 300 and period 12 this reads 00:25.
	if (timer/(600*period) != 0 ||
		timer/(60*period)%10 != 0 ||
		timer%(60*period)/(10*period) != 0) {
		clockFont.colorIndex = 0;
	}
	else {
		// Under 10 seconds the digits switch colour; with a negative maxtime they also blink by
		// skipping every even frame.
		if ((timer&1) == 0 && maxtime < 0)
			return;
		clockFont.colorIndex = 1;
	}
	clockFont.draw(screenGraphics, timer/(600*period),
				   clockOffsetX + 0*digitSpacing, offsetY, 0, 0, 0);
	clockFont.draw(screenGraphics, timer/(60*period)%10,
				   clockOffsetX + 1*digitSpacing, offsetY, 0, 0, 0);
	// The separator shows during the first half of each period, for example while timer % 12 < 6.
	if (timer%(period) < (period>>1))
		clockFont.draw(screenGraphics, 10,
				   separatorOffsetX, offsetY, 0, 0, 0);
	clockFont.draw(screenGraphics, timer%(60*period)/(10*period),
				   smallOffsetX + 0*digitSpacing, offsetY, 0, 0, 0);
	clockFont.draw(screenGraphics, timer%(10*period)/(period),
				   smallOffsetX + 1*digitSpacing, offsetY, 0, 0, 0);

	for (int i = 0; i < barWidth; i++) {
		// The number of filled segments is timer / (maxtime / barWidth). With maxtime 300 and 20
		// segments, each segment is worth 15 frames, so timer 150 fills 10.
		if (i < timer/(maxtime/barWidth))
			clockFont.draw(screenGraphics, 11,
					   barOffsetX + i*7, offsetY2, 0, 0, 0);
		else
			clockFont.draw(screenGraphics, 12,
					   barOffsetX + i*7, offsetY2, 0, 0, 0);
	}
}

private static boolean drawTransition() {
	// The banner band flashes by swapping colours every 2 frames (bits 0-1 of the countdown).
	if (bannerTimer2 < 12 && bannerTimer2 >= 0) {
		screenGraphics.setClip(0, 0, 176, 220);
		if (bonusTimer3 == -1) {
			if ((bannerTimer2 & 0x3) < 2) {
				screenGraphics.setColor(0x0);
				screenGraphics.fillRect(0, 93, 176, 34);
				screenGraphics.setColor(0x1C46);
				screenGraphics.drawLine(0, 93, 176, 93);
				screenGraphics.drawLine(0, 93+33, 176, 93+33);
				largeFont.colorIndex = 1;
			}
			else {
				screenGraphics.setColor(0x18FF00);
				screenGraphics.fillRect(0, 93, 176, 34);
				screenGraphics.setColor(0xA500);
				screenGraphics.drawLine(0, 93, 176, 93);
				screenGraphics.drawLine(0, 93+33, 176, 93+33);
				largeFont.colorIndex = 3;
			}
			largeFont.drawTextBox(screenGraphics, getString(2, 103), 88, 110, 176, 3);
		}
		else {
			if ((bannerTimer2 & 0x3) < 2) {
				screenGraphics.setColor(0x0);
				screenGraphics.fillRect(0, 93, 176, 34);
				screenGraphics.setColor(0x1C46);
				screenGraphics.drawLine(0, 93, 176, 93);
				screenGraphics.drawLine(0, 93+33, 176, 93+33);
			}
			else {
				screenGraphics.setColor(0xFF0000);
				screenGraphics.fillRect(0, 93, 176, 34);
				screenGraphics.setColor(0xA50000);
				screenGraphics.drawLine(0, 93, 176, 93);
				screenGraphics.drawLine(0, 93+33, 176, 93+33);
			}
			largeFont.colorIndex = 2;
			largeFont.drawTextBox(screenGraphics, getString(2, 104), 88, 110, 176, 3);
		}
	}
	// The round restarts as won only when bonusTimer3 is -1, meaning the right word was completed
	// or the key combo was entered; a timeout leaves it at 1.
	if (bannerTimer2 == 0) {
		beginRound(bonusTimer3 == -1);
		return true;
	}
	return false;
}

private static void updateComboKeys() {
	// alternating key sequence that ends the round as won
	if ((keyState & 0x40000) != 0) {
		// The combo is bit 0x40000, then 0x80000, then both again, and any other key resets it.
		// Holding one key adds only one step, since each step accepts only the matching previous
		// count.
		if (blinkCounter == 0 || blinkCounter == 2)
			blinkCounter++;
	}
	else if ((keyState & 0x80000) != 0) {
		if (blinkCounter == 1 || blinkCounter == 3)
			blinkCounter++;
	}
	else if (keyState != 0)
		blinkCounter = 0;
	if (blinkCounter == 4)
		beginRound(true);
}
private static void releaseResources() {
	// Drops the mini-game's references so the collector can reclaim them; initWordSlots has to run
	// again before updateScene is used.
	mainLayer =
	clockFont =
	extraLayer = null;
	cursorXs =
	curRot =
	letterStates = null;
	solved =
	null;
	typedText = null;
	targetWords = null;
	cellFlags = null;
	cursorSprite = null;
	gridX =
	gridY = null;
	levelTable2 = null;
	slotOffsets = null;
	System.gc();
}
private static void endGame() {
	pushState();
	// Keeps the current banner so the state can be returned to later.
	previousState = banner;
	banner = 17;
	loadLevel(7, 1);
	dirtyFlags = -1;
}
public static void queueMessage(int index) {
	focusIndex = index;
	// The OR sets every bit, so every HUD region, including the message panel, repaints.
	activeActorCount |= 0xffffffff;
}
public static void clearMessage() {
	focusIndex = -1;
	// Sets the low 16 bits. With focusIndex -1, drawOverlay then clears the top message strip.
	activeActorCount |= 0xffff;
}
private static void drawOverlay() {
	screenGraphics.setClip(0, 0, 176, 220);
	// animStep 1 grows the bars to 4 steps (32 pixels) and 3 shrinks them back to 0. While they
	// shrink, the high mask bits force the HUD to repaint over the uncovered area.
	if (animStep != 0) {
		if (animStep == 1) {
			overlayHeight++;
			if (overlayHeight >= 4)
				animStep = 2;
		}
		if (animStep == 3) {
			overlayHeight--;
			if (overlayHeight <= 0)
				animStep = 0;
			activeActorCount |= 0xffff0000;
		}
		if (overlayHeight > 0) {
			int h = overlayHeight * 8;
			int y = 16;
			screenGraphics.setColor(0x0);
			screenGraphics.fillRect(0, 191 - h, 176, h);
			// A shown message fills the top 48 rows, so the top bar starts below it and is 32
			// pixels shorter. At overlayHeight 4 that leaves a height of 0, so no top bar is
			// drawn.
			if (focusIndex != -1) {
				h -= 32;
				y = 48;
			}
			if (h > 0) {
				screenGraphics.fillRect(0, y, 176, h);
			}
		}
	}
	if (player.kind == 18954) {
		Sprite s = sprites[17];
		bannerTimer--;
		if ((activeActorCount & 1<<16) != 0) {

			screenGraphics.setColor(0x0);
			screenGraphics.fillRect(0, 0, 176, 16);
			screenGraphics.fillRect(0, 191, 176, 29);

			smallFont.colorIndex = 1;
			// params[5] selects which icon and counter to draw; other values draw only the panel
			// frame.
			if (player.params[5] == 1) {
				s.draw(screenGraphics, 7, 11, 218, 0, 0, 0);
				smallFont.drawText(screenGraphics, "00", 46, 216, 36);
				screenGraphics.setColor(0x00FF00);
			}
			else if (player.params[5] == 2) {
				s.draw(screenGraphics, 6, 11, 218, 0, 0, 0);
				smallFont.drawText(screenGraphics, ""+player.params[13],
								   46, 216, 36);
			}
			else if (player.params[5] == 4) {
				s.draw(screenGraphics, 8, 11, 218, 0, 0, 0);
				smallFont.drawText(screenGraphics, ""+player.params[14],
								   46, 216, 36);
			}
			else if (player.params[5] == 8) {
				s.draw(screenGraphics, 5, 11, 218, 0, 0, 0);
			}

			s.draw(screenGraphics, 9, 176, 220, 0, 0, 0);
			smallFont.colorIndex = 3;
			smallFont.drawText(screenGraphics, getString(2, 17+6 + difficulty2),
							   72, 202, 36);
		}
		if ((activeActorCount & 2<<16) != 0) {
			int s2, s3;
			((s2))=(1*player.health*29/100);
			if (s2 == 0 && player.health > 0)
				s2 = 1;
			for (s3 = 0; s3 < s2; s3++) {
				s.draw(screenGraphics, 3, 71 + s3*3, 215, 0, 0, 0);
			}
			for (; s3 < 29; s3++) {
				s.draw(screenGraphics, 1, 71 + s3*3, 215, 0, 0, 0);
			}
		}
		if ((activeActorCount & 1<<21) != 0) {
			int s2, s3;
			((s2))=(1*player.params[23]*29/100);
			if (s2 == 0 && player.params[23] > 0)
				s2 = 1;
			for (s3 = 0; s3 < s2; s3++) {
				s.draw(screenGraphics, 4, 71 + s3*3, 215, 0, 0, 0);
			}
			for (; s3 < 29; s3++) {
				s.draw(screenGraphics, 2, 71 + s3*3, 215, 0, 0, 0);
			}
		}
		if (focusIndex != -1) {
			if ((activeActorCount & 1) != 0) {
				screenGraphics.setColor(0x2B210F);
				screenGraphics.fillRect(0, 0, 176, 48);
				screenGraphics.setColor(0x5D461C);
				screenGraphics.drawLine(0, 46, 176, 46);
				screenGraphics.setColor(0x0);
				screenGraphics.drawLine(0, 47, 176, 47);
				smallFont.colorIndex = 3;
				// Non-negative indices read string table 3; negative ones read table 2 at the
				// negated index.
				if (focusIndex >= 0)
					smallFont.drawTextBox(screenGraphics,
										  getString(3, focusIndex),
										  26, 24, 144, 6);
				else
					smallFont.drawTextBox(screenGraphics,
										  getString(2, -focusIndex),
										  26, 24, 144, 6);
				sprites[14].draw(screenGraphics, 5, 6, 13, 0);
			}
		}
		else if ((activeActorCount & (1<<16)-1) != 0) {
			// clear the status message
			screenGraphics.setColor(0x0);
			screenGraphics.fillRect(0, 0, 176, 16);
		}
		// Clears the mask so the next frame repaints only what has been flagged again.
		activeActorCount = 0;
	}
	else if (player.kind == 20510) {
		Sprite s = sprites[18];
		if ((activeActorCount & 1<<16) != 0) {
			screenGraphics.setClip(0, 0, 176, 16);
			screenGraphics.setColor(0x0);
			screenGraphics.fillRect(0, 0, 176, 16);
			screenGraphics.setClip(0, 191, 176, 29);
			screenGraphics.setColor(0x0);
			screenGraphics.fillRect(0, 191, 176, 29);
			s.draw(screenGraphics, 0, 88, 218, 0, 0, 0);
			s.draw(screenGraphics, 9, 176, 220, 0, 0, 0);
		}
		if ((activeActorCount & 1<<20) != 0) {
			s.draw(screenGraphics, 8, 88, 218, 0, 0, 0);
			smallFont.colorIndex = 1;
			// Pads the two counters to two digits; for example, 7 is drawn as "07".
			if (player.params[21] < 10) {
				smallFont.drawText(screenGraphics, "0" + player.params[21], 29, 216, 36);
			}
			else {
				smallFont.drawText(screenGraphics, ""+player.params[21], 29, 216, 36);
			}
			if (player.params[22] < 10) {
				smallFont.drawText(screenGraphics, "0" + player.params[22], 137, 216, 36);
			}
			else {
				smallFont.drawText(screenGraphics, ""+player.params[22], 137, 216, 36);
			}
		}
		if ((activeActorCount & (1<<17)) != 0) {
			if (player.health > 20) {
				// The frame steps every 17 points of lost health: health 100 gives frame 1 and
				// health 21 gives 1 + 79/17 = frame 5.
				int d = (100 - player.health) / (18 - 1);
				if (absValue(flashCounter)%2 < 1)
					s.draw(screenGraphics, 1 + d, 88, 218, 0, 0, 0);
				else {
					d = (100 - lastHealth) / (18 - 1);
					s.draw(screenGraphics, 1 + d, 88, 218, 0, 0, 0);
				}
				activeActorCount |= (1<<18);
			}
			else if (player.health > 0) {
				// Low health blinks between frames 6 and 7 every 2 frames, driven by
				// drawOrderCount counting down.
				if ((absValue(drawOrderCount)%4 < 2))
					s.draw(screenGraphics, 6, 88, 218, 0, 0, 0);
				else
					s.draw(screenGraphics, 7, 88, 218, 0, 0, 0);
			}
			else
				s.draw(screenGraphics, 6, 88, 218, 0, 0, 0);
			drawOrderCount--;
		}
		if ((activeActorCount & (1<<18)) != 0) {
			smallFont.colorIndex = 1;
		}
		// While flashCounter runs, the early return skips updating lastHealth, so the icon keeps
		// alternating between the old and new health frames.
		if (flashCounter > 0) {
			flashCounter--;
			activeActorCount = (1<<17);
			return;
		}
		else if (player.health <= 0 || player.health > 20) {
			activeActorCount = (0);
		}
		else
			activeActorCount = (1<<17);
		lastHealth = player.health;
	}
}
private static void drawSprite(Graphics g, int index, int x, int y) {
	int myIndex;
	// Rejects indices outside 0..mapCellCount before reading the tile table.
	if (index < 0 || index > mapCellCount) return;
	// Tile bytes are read unsigned and 255 marks an empty cell. Anchor 20 is Graphics.TOP |
	// Graphics.LEFT.
	if ((myIndex = mapTiles[index]&0xFF) >= 0 && myIndex != 255 &&
				images[myIndex] != null)
		g.drawImage(images[myIndex], x, y, 20);
}
private static void layoutViewport() {
	int clearY = 16;
	int clearHeight = 175;
	// The default area spans y 16 to 191. In a cutscene with no fade running, it narrows to y 52
	// to 168.
	if (cutscene && fadeTimer == 0) {
		clearY = 52;
		clearHeight = 116;
	}
	// Moves the top below the 48-row message panel while keeping the bottom edge; 16 + 175 = 191,
	// so the height becomes 143.
	if (focusIndex != -1 && clearY < 48) {
		clearHeight+=clearY;
		clearHeight-=48;
		clearY = 48;
	}
		if (overlayHeight > 0) {
			if (clipY < 16 + overlayHeight*8)
				clipY = 16 + overlayHeight*8;
			if (clipY + clipH > 191 - overlayHeight*8)
				clipH = 191 -overlayHeight*8 - clipY;
		}
	// The result is only stored in the static clip fields for other drawing code to read.
	clipX = 0;
	clipY = clearY;
	clipW = 176;
	clipH = clearHeight;
}
}
