/*
 * Runs two timed puzzle screens on a 176×220 canvas, one frame per call, through shared static
 * state. In the slot puzzle, tick handles input and drawing, drawPanel repaints four rotatable
 * slots into backBuffer, and a check sweep marks the slots whose value matches a target. In the
 * pipe puzzle, startLevel loads a 4×4 board from levelTable and markTile turns each tile into
 * per-side flags. runPlay then rotates tiles and calls drawConnection to trace the path from the
 * entry beside tile 4 to the exit right of tile 11. Both screens count timer down while
 * bannerTimer2 is -1.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameWorld extends Canvas implements Runnable {
	public static String versionTag = "MI3";
	/**
	 * Bitmask of pressed keys. Below, 0x404 and 0x900 move to the previous or next row or slot,
	 * 0x1010 and 0x2040 go left or right, 0x4020 confirms and 0x8000 leaves.
	 */
	public static int keyState;
	public static int runMode;

	public static Sprite mainLayer;
	public static Sprite cursorSprite;
	public static Sprite largeFont;
	public static Image backgroundImage;
	public static Graphics screenGraphics;

	/**
	 * Frames left on the level clock, decremented once per running frame and clamped at 0.
	 */
	public static int timer = 0;
	/**
	 * -1 while a screen is running; set to 12 on timeout or 32 on success, then counted down once
	 * per frame while positive.
	 */
	public static int bannerTimer2;
	/**
	 * Check-sweep countdown in the slot puzzle: 12 on confirm, scored at 0, then left at -1 while
	 * idle.
	 */
	public static int animTimer;
	public static int blinkCounter;
	public static int countdown;
	/**
	 * Selected slot (0-3) in the slot puzzle, or selected cell (0-15, row-major) in the pipe
	 * puzzle.
	 */
	public static int animStep2;
	/**
	 * Percent solved at the last check, at 3 points per slot out of 12: three slots give 75 and
	 * all four give 100.
	 */
	public static int aniCounter;
	/**
	 * First unsolved slot, or 4 once all are solved; the selection can't move above it.
	 */
	public static int animTick;
	/**
	 * Last unsolved slot, or -1 once all are solved; the selection can't move below it.
	 */
	public static int highestLocked;
	public static boolean paused = false;
	public static boolean active;
	public static boolean paused2;
	public static boolean progressChanged;
	public static boolean holdCamera;
	public static Actor camera;
	public static int difficulty;
	public static int currentLevel;
	public static int killCount;
	public static int score;
	public static int hintCount;
	/**
	 * Highlight countdown for the cell under the cursor: 10 after a rotation, 0 after a move,
	 * decremented every frame, and drawn while not negative.
	 */
	public static int autoSave;
	public static int bonusTimer;
	public static int bonusTimer2;
	/**
	 * -1 normally; 32 once the path reaches a type-4 tile, then counted down each frame, and at 0
	 * the rotations are reloaded.
	 */
	public static int menuHeight;
	public static int cursorX;
	/**
	 * Tile type per cell (0-4), from the even levelTable row of the level.
	 */
	public static int[] gridX;
	/**
	 * Rotation per cell in quarter turns (0-3), from the odd levelTable row.
	 */
	public static int[] gridY;
	/**
	 * Slot rotations, always kept within 0-2.
	 */
	public static int[] curRot;
	/**
	 * Visited marks for drawConnection, reallocated zeroed every frame so each tile is expanded at
	 * most once per trace.
	 */
	public static int[] slotOffsets;
	/**
	 * Per cell and side (0 top, 1 right, 2 bottom, 3 left): bit 1 marks a side with a neighbour
	 * and bit 2 a side the pipe opens to.
	 */
	public static int[][] levelTable2;
	public static int currentState;
	public static int maxDepth;
	/**
	 * Target per slot: a slot is solved when (curRot + letterStates) % 3 equals it.
	 */
	public static int[] cursorXs;
	public static int[] letterStates;
	public static boolean[] solved;
	public static int[] panelRect;
	/**
	 * Order in which drawPanel paints the four slots.
	 */
	public static final int[] order;
	public static int bonusHits;
	public static int bonusShots;
	public static int bonusTimer3;
	/**
	 * 1 after a timeout; -1 at level start and on success, when it makes the success image blink
	 * during the banner.
	 */
	public static int bonusTimer4;
	// Rows come in pairs per level: tile types, then tile rotations.
	public static final int[][] levelTable;
	public static Graphics backBuffer;
	/**
	 * Pulse position along the traced path: the lit segment is at depth blinkPhase / 2, and the
	 * low bit picks its first or second half.
	 */
	public static int blinkPhase;

	/**
	 * Repaints the slot panel into backBuffer. It clears the area, gets the selected slot's layout
	 * rectangle, fills a highlight band across it, then draws base frame 12 and the slots in
	 * order. Each slot uses frame 3 * slot + rotation, and the selected slot uses sprite frame 1
	 * once no sweep is running.
	 */
	private static void drawPanel() {
		backBuffer.setClip(0, 0, 176, 220);
		backBuffer.setColor(789516);
		backBuffer.setClip(80, 50, 86, 110);
		backBuffer.fillRect(80, 50, 86, 110);

		int n = 3 * animStep2 + curRot[animStep2];
		// The point is passed in 8-bit fixed point: 31488 is 123 << 8 and 39680 is 155 << 8, the
		// point the slots are drawn at.
		mainLayer.layoutInto(panelRect, n, 31488, 39680, 0, 0, 0);
		// Drops the fraction bits and widens by 2 pixels: from a top of 60 and index 3 of 90, the
		// result is top 58 and height 90 - 56 = 34.
		panelRect[1] >>= 8;
		panelRect[3] >>= 8;
		panelRect[1] = panelRect[1] - 2;
		panelRect[3] = panelRect[3] - (panelRect[1] - 2);

		backBuffer.setColor(10024);
		backBuffer.fillRect(80, panelRect[1], 86, panelRect[3]);

		mainLayer.frame = 0;
		mainLayer.draw(backBuffer, 12, 123, 155, 0, 0, 0);

		for (int i = 0; i < 4; i++) {
			int slot;
			int n2 = 3 * (slot = order[i]) + curRot[slot];
			if (slot == animStep2 && animTimer <= 0) {
				mainLayer.frame = 1;
				mainLayer.draw(backBuffer, n2, 123, 155, 0, 0, 0);
				mainLayer.frame = 0;
			} else {
				mainLayer.frame = 0;
				mainLayer.draw(backBuffer, n2, 123, 155, 0, 0, 0);
			}
		}
	}

	/**
	 * Advances the slot puzzle by one frame. It runs the clock and the sweep, then draws the
	 * header, background, bar or arrows and clock. After that it starts any banner and handles
	 * keys, returning early when the game ends or drawTransition reports a transition.
	 */
	private static void tick() {
		int n;
		int y = (n = 0);

		// The clock runs only while no banner is shown.
		if (bannerTimer2 < 0) {
			timer--;
		}
		if (bannerTimer2 > 0) {
			bannerTimer2--;
		}
		if (timer < 0) {
			timer = 0;
			if (bannerTimer2 == -1) {
				bannerTimer2 = 12;
				bonusTimer4 = 1;
				stopSounds();
				playSound(4);
			}
		}
		if (animTimer >= 0) {
			animTimer--;
		}

		// At the end of the sweep it scores every slot, recomputes the movement bounds and moves
		// the selection off a slot that has just been solved.
		if (animTimer == 0) {
			paused2 = true;
			for (int k = 0; k < 4; k++) {
				if ((curRot[k] + letterStates[k]) % 3 == cursorXs[k]) {
					solved[k] = true;
					n += 3;
				}
			}
			while (animTick <= 3 && solved[animTick]) {
				animTick++;
			}
			while (highestLocked >= 0 && solved[highestLocked]) {
				highestLocked--;
			}

			aniCounter = n * 100 / 12;
			y = animStep2;
			// Steps forward with wraparound to an unsolved slot and stops after a full lap, so an
			// all-solved board can't loop forever.
			while (solved[animStep2]) {
				animStep2++;
				animStep2 %= 4;
				if (animStep2 == y) {
					break;
				}
			}
			if (animStep2 != y) {
				drawPanel();
			}
		}

		// The header is repainted on the first sweep frame (11), at the sweep's end, and on every
		// frame after a full solve.
		if (animTimer == 11 || animTimer == 0 || aniCounter > 80) {
			progressChanged = true;
		}
		if (progressChanged) {
			progressChanged = false;
			if (animTimer > 0) {
				drawHeaderFooter(100, 98);
			} else if (aniCounter > 80) {
				drawHeaderFooter(100, 99);
			} else {
				drawHeaderFooter(100, 97);
			}
		}

		screenGraphics.setClip(0, 0, 176, 220);
		screenGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

		if (countdown > 0) {
			blinkHeader();
		}
		if (paused2) {
			// Green after a full solve, with 100 shown as 99.
			if (aniCounter > 80) {
				if (aniCounter >= 100) {
					aniCounter = 99;
				}
				screenGraphics.setColor(0xff00);
			} else {
				screenGraphics.setColor(0xff0000);
			}
			screenGraphics.drawString(new StringBuffer().append("").append(aniCounter).append("%").toString(), 48, 157, 40);
		}

		if (animTimer <= 0) {
			// absValue(4 - timer % 8) gives 4,3,2,1,0,1,2,3 over eight frames, the blend weight
			// out of 4 for the pulsing outline.
			screenGraphics.setColor(Sprite.blendColor(9814751, 1666982, absValue(4 - timer % 8), 4));
			screenGraphics.drawRoundRect(79, panelRect[1] - 0, 87, panelRect[3] + 0, 10, 10);
			screenGraphics.drawRoundRect(78, panelRect[1] - 1, 89, panelRect[3] + 2, 10, 10);
		}

		if (animTimer > 0) {
			screenGraphics.setClip(80, 50, 86, 110);
			// While animTimer goes from 12 to 7, (animTimer - 6) * 110 / 6 runs from 110 to 18, so
			// the bar rises from y 160 to 68. From 6 to 1 the same range is subtracted from 155,
			// so it falls from 45 to 137.
			if (animTimer > 6) {
				int n3 = (animTimer - 6) * 110 / 6;
				screenGraphics.setColor(9814751);
				screenGraphics.fillRect(80, 50 + n3, 86, 2);
				screenGraphics.setColor(5086930);
				screenGraphics.fillRect(80, 52 + n3, 86, 2);
				screenGraphics.setColor(1666982);
				screenGraphics.fillRect(80, 54 + n3, 86, 3);
			} else {
				int n4 = animTimer * 110 / 6;
				screenGraphics.setColor(1666982);
				screenGraphics.fillRect(80, 155 - n4, 86, 3);
				screenGraphics.setColor(5086930);
				screenGraphics.fillRect(80, 157 - n4, 86, 2);
				screenGraphics.setColor(9814751);
				screenGraphics.fillRect(80, 159 - n4, 86, 2);
			}
		} else {
			screenGraphics.setClip(0, 0, 176, 220);

			if (solved[animStep2]) {
				for (int j = 0; j < 4; j++) {
					if (solved[(animStep2 + j) % 4]) continue;
					animStep2 = (animStep2 + j) % 4;
					break;
				}
			}
			if (!solved[animStep2]) {
				n = panelRect[1] + (panelRect[3] >> 1);
				// Left arrow only while the effective value (rotation plus offset, mod 3) can
				// still fall, right arrow only while it can rise; the value never wraps.
				if ((curRot[animStep2] + letterStates[animStep2]) % 3 > 0) {
					mainLayer.draw(screenGraphics, 13, 82 - (1 - (timer >> 1 & 3)), n, 0, 0, 0);
				}
				if ((curRot[animStep2] + letterStates[animStep2]) % 3 < 2) {
					mainLayer.draw(screenGraphics, 13, 164 + (2 - (timer >> 1 & 3)), n, 1, 0, 0);
				}
			}

			// The up and down arrows show whether an unsolved slot lies above or below.
			if (animStep2 > animTick) {
				mainLayer.draw(screenGraphics, 14, 123, 50 - absValue(1 - (timer >> 2 & 3)), 0, 0, 0);
			}
			if (animStep2 < highestLocked) {
				mainLayer.draw(screenGraphics, 14, 123, 160 + absValue(1 - (timer >> 2 & 3)), 2, 0, 0);
			}
		}

		drawClock(720, 8, true);
		screenGraphics.setColor(0xff0000);

		if (aniCounter > 80) {
			if (bannerTimer2 == -1) {
				bannerTimer2 = 32;
				bonusTimer4 = -1;
				stopSounds();
				playSound(5);
			}
		} else if (timer == 0 && bannerTimer2 == -1) {
			bannerTimer2 = 12;
			bonusTimer4 = 1;
			stopSounds();
			playSound(4);
		}

		// Confirm starts a 12-frame sweep only while running; moves and rotations are taken only
		// while idle and running.
		if ((keyState & 0x4020) != 0 && bannerTimer2 < 0) {
			playSound(20);
			animTimer = 12;
		} else if ((keyState & 0x8000) != 0) {
			endGame();
			return;
		} else if (animTimer < 0 && bannerTimer2 < 0) {
			int n5 = animStep2;
			y = curRot[animStep2];
			if ((keyState & 0x404) != 0 && animStep2 > animTick) {
				animStep2 = animStep2 - 1;
				do {
					if (!solved[animStep2]) {
						break;
					}
					// Adding 3 mod 4 steps back one slot with wraparound, skipping solved slots.
					// The animTick guard ensures an unsolved slot exists above.
					animStep2 = 3 + animStep2;
					animStep2 %= 4;
				} while (animStep2 != n5);
			} else if ((keyState & 0x900) != 0 && animStep2 < highestLocked) {
				++animStep2;
				do {
					if (!solved[animStep2]) {
						break;
					}
					++animStep2;
					animStep2 %= 4;
				} while (animStep2 != n5);
			} else if (!solved[animStep2]) {
				if ((keyState & 0x1010) != 0 && (curRot[animStep2] + letterStates[animStep2]) % 3 > 0) {
					// Adding 2 mod 3 is a decrement, so rotation 0 becomes 2.
					curRot[animStep2] = 2 + curRot[animStep2];
					curRot[animStep2] %= 3;
				} else if ((keyState & 0x2040) != 0 && (curRot[animStep2] + letterStates[animStep2]) % 3 < 2) {
					int n6 = animStep2;
					curRot[n6] = curRot[n6] + 1;
					curRot[animStep2] %= 3;
				}
			}
			// The panel is repainted only if the selection or the rotation changed.
			if (animStep2 != n5 || curRot[animStep2] != y) {
				drawPanel();
			}
		}

		if (drawTransition()) {
			return;
		}

		updateComboKeys();
	}

	/**
	 * Paints the pipe board's static layer into backBuffer at cell centres (55 + col * 22, 82 +
	 * row * 22). The tile frame is gridX * 8 + gridY * 2, so type 2 at rotation 3 uses frame 22,
	 * and the odd frame after it is the highlighted variant.
	 */
	private static void drawTitle() {
		drawHeaderFooter(101, -1);
		mainLayer.draw(backBuffer, 40, 88, 120, 0, 0, 0);
		backBuffer.setClip(0, 0, 176, 220);
		for (int i = 0; i < 16; i++) {
			int n = 55 + i % 4 * 22;
			int n2 = 82 + i / 4 * 22;
			mainLayer.draw(backBuffer, 0 + gridX[i] * 4 * 2 + gridY[i] * 2, n, n2, 0, 0, 0);
		}
		drawHud(backBuffer, 47, 49);
	}

	/**
	 * Advances the pipe puzzle by one frame. It handles the clock, cursor and rotation, retraces
	 * the path and draws the cursor and the reset blink, then reloads the rotations when that
	 * blink ends.
	 */
	private static void runPlay() {
		// The clock stops during banners and during the reset blink.
		if (bannerTimer2 == -1 && menuHeight < 0) {
			timer--;
		} else if (bannerTimer2 > 0) {
			bannerTimer2--;
		}

		autoSave--;
		if (timer < 0) {
			timer = 0;
			if (bannerTimer2 == -1) {
				bannerTimer2 = 12;
				bonusTimer4 = 1;
				stopSounds();
				playSound(4);
			}
		}

		screenGraphics.setClip(0, 0, 176, 220);
		screenGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		if (countdown > 0) {
			blinkHeader();
		}
		if ((bannerTimer2 & 1) == 0 && bonusTimer4 == -1) {
			mainLayer.draw(screenGraphics, 41, 88, 120, 0, 0, 0);
		}

		if (bannerTimer2 == -1 && menuHeight < 0) {
			if ((keyState & 0x404) != 0) {
				// Adding 12 mod 16 moves up a row with wraparound (cell 2 becomes 14) and adding 4
				// moves down. Left and right wrap within the row.
				animStep2 += 12;
				animStep2 %= 16;
				autoSave = 0;
			} else if ((keyState & 0x900) != 0) {
				animStep2 += 4;
				animStep2 %= 16;
				autoSave = 0;
			} else if ((keyState & 0x1010) != 0) {
				if (animStep2 % 4 == 0) {
					animStep2 += 3;
				} else {
					--animStep2;
				}
				autoSave = 0;
			} else if ((keyState & 0x2040) != 0) {
				if (animStep2 % 4 == 3) {
					animStep2 -= 3;
				} else {
					++animStep2;
				}
				autoSave = 0;
			} else if ((keyState & 0x4020) != 0) {
				playSound(22);
				// Rotate the tile's connection flags by one side.
				int n = levelTable2[animStep2][3];
				// Each side takes bit 2 from the side before it and keeps its own bit 1, so a top
				// opening moves to the right, matching gridY + 1.
				levelTable2[animStep2][3] = levelTable2[animStep2][2] & 2 | levelTable2[animStep2][3] & 1;
				levelTable2[animStep2][2] = levelTable2[animStep2][1] & 2 | levelTable2[animStep2][2] & 1;
				levelTable2[animStep2][1] = levelTable2[animStep2][0] & 2 | levelTable2[animStep2][1] & 1;
				levelTable2[animStep2][0] = n & 2 | levelTable2[animStep2][0] & 1;
				int[] arrn = gridY;
				int n2 = animStep2;
				arrn[n2] = arrn[n2] + 1;
				gridY[animStep2] %= 4;
				autoSave = 10;
				blinkPhase = 0;

				int n3 = 55 + animStep2 % 4 * 22;
				int n4 = 82 + animStep2 / 4 * 22;
				backBuffer.setClip(0, 0, 176, 220);
				// Repaints the cell backdrop (frame 43), then the tile at its new rotation.
				mainLayer.draw(backBuffer, 43, n3, n4, 0, 0, 0);
				mainLayer.draw(backBuffer, 0 + gridX[animStep2] * 4 * 2 + gridY[animStep2] * 2, n3, n4, 0, 0, 0);
			}
		}

		screenGraphics.setColor(0xff0000);

		slotOffsets = null;
		slotOffsets = new int[16];
		// The trace is drawn on every running frame, on even frames of a success banner above 12,
		// and on alternate frame pairs of the reset blink.
		if (menuHeight < 0 && (bannerTimer2 < 0 || bannerTimer2 > 12 && (bannerTimer2 & 1) == 0) || menuHeight >= 0 && menuHeight % 4 < 2) {
			++blinkPhase;
			maxDepth = 0;
			// The trace starts at depth 0 from the entry (-1) into tile 4, and the link is matched
			// if tile 4's left side is open.
			drawConnection(-1, 4, (levelTable2[4][3] & 2) == 2, 0);
			// drawConnection sets bannerTimer2 to 32 on reaching the exit, so the success sound
			// plays on that same frame.
			if (bannerTimer2 == 32) {
				stopSounds();
				playSound(5);
			}
		}
		// Each depth takes two phases, so with maxDepth 3 the pulse cycles through 8 values.
		blinkPhase = blinkPhase % (2 * (maxDepth + 1));
		screenGraphics.setClip(0, 0, 176, 220);

		int n = 55 + animStep2 % 4 * 22;
		int n5 = 82 + animStep2 / 4 * 22;
		if (autoSave >= 0 && timer % 4 < 2) {
			mainLayer.draw(screenGraphics, 1 + gridX[animStep2] * 4 * 2 + gridY[animStep2] * 2, n, n5, 0, 0, 0);
		}
		// All three terms are zero only when timer < 100. The cursor frame then follows timer % 3
		// as 0, 3, 4, instead of cycling 0 to 2 every two frames.
		if (timer / 6000 == 0 && timer / 600 % 10 == 0 && timer % 600 / 100 == 0) {
			int n6;
			if ((n6 = timer % 3) > 0) {
				n6 += 2;
			}
			cursorSprite.frame = n6;
		} else {
			cursorSprite.frame = timer % 6 / 2;
		}
		cursorSprite.draw(screenGraphics, 0, n, n5, 0, 0, 0);

		if (menuHeight >= 0) {
			int n7 = 55 + cursorX % 4 * 22;
			int n8 = 82 + cursorX / 4 * 22;
			if (menuHeight % 4 < 2) {
				screenGraphics.setColor(0xff0000);
				largeFont.frame = 2;
				largeFont.drawText(screenGraphics, getString(2, 102), 88, 43, 176, 17);
			} else {
				mainLayer.draw(screenGraphics, 0 + gridX[cursorX] * 4 * 2 + gridY[cursorX] * 2, n7, n8, 0, 0, 0);
			}
		}

		// At the end of the reset blink, rotations are reloaded (types stay as they are), side
		// flags are rebuilt from zero and all tiles are repainted.
		if (menuHeight == 0) {
			stopSounds();
			backBuffer.setClip(0, 0, 176, 220);
			for (int j = 0; j < 16; j++) {
				gridY[j] = levelTable[currentLevel * 2 + 1][j];
				levelTable2[j][0] = 0;
				levelTable2[j][1] = 0;
				levelTable2[j][2] = 0;
				levelTable2[j][3] = 0;
				markTile(j);
				n = 55 + j % 4 * 22;
				int j2 = 82 + j / 4 * 22;
				mainLayer.draw(backBuffer, 43, n, j2, 0, 0, 0);
				mainLayer.draw(backBuffer, 0 + gridX[j] * 4 * 2 + gridY[j] * 2, n, j2, 0, 0, 0);
			}
		}

		--menuHeight;

		drawClock(600, 10, false);

		if ((keyState & 0x8000) != 0) {
			endGame();
			return;
		}
		if (drawTransition()) {
			return;
		}
		updateComboKeys();
		System.gc();
	}

	// Draws the link from tile n to tile n2 and follows the path on from n2.
	private static void drawConnection(int n, int n2, boolean flag, int n3) {
		// n is the source cell or -1 for the entry, and n2 the target cell or -2 for the exit.
		// flag says whether the target's facing side is open, and n3 is the depth. A target
		// already visited counts as unmatched, which ends recursion through loops.
		if (n2 != -2) {
			if (slotOffsets[n2] == 1) {
				flag = false;
			} else {
				slotOffsets[n2] = 1;
			}
		} else if (bannerTimer2 == -1 && menuHeight < 0) {
			bannerTimer2 = 32;
			bonusTimer4 = -1;
		}
		if (n3 > maxDepth) {
			maxDepth = n3;
		}

		boolean flag2 = true;
		// flag2 is false only for a matched link whose two facing sides both carry bits 1 and 2,
		// or for the exit link. Otherwise it stays true and the line is clipped near the source
		// cell, leaving a stub.
		if (n2 != -2) {
			if (n == n2 - 4 && (levelTable2[n2][0] & 3) == 3 && (levelTable2[n2 - 4][2] & 3) == 3) {
				flag2 = false;
			}
			if (n == n2 + 1 && (levelTable2[n2][1] & 3) == 3 && (levelTable2[n2 + 1][3] & 3) == 3) {
				flag2 = false;
			}
			if (n == n2 + 4 && (levelTable2[n2][2] & 3) == 3 && (levelTable2[n2 + 4][0] & 3) == 3) {
				flag2 = false;
			}
			if (n == n2 - 1 && (levelTable2[n2][3] & 3) == 3 && (levelTable2[n2 - 1][1] & 3) == 3) {
				flag2 = false;
			}
			if (n2 == 11 && levelTable2[n2][1] == 2) {
				flag2 = false;
			}
			if (!flag) {
				flag2 = true;
			}
			if (n2 == -2) {
				flag2 = false;
			}
		}

		if (flag2) {
			int n4;
			int n5;
			if (n == -1) {
				n4 = 33;
				n5 = 104;
			} else {
				n4 = 55 + n % 4 * 22;
				n5 = 82 + n / 4 * 22;
			}
			screenGraphics.setClip(n4 - 11, n5 - 11, n4 + 11, n5 + 11);
		} else {
			screenGraphics.setClip(0, 0, 176, 220);
		}

		// Reaching a type-4 tile, which is open on all four sides, starts the 32-frame reset blink
		// and stops the clock.
		if (n2 != -2 && gridX[n2] == 4 && menuHeight < 0) {
			stopSounds();
			playSound(18);
			menuHeight = 32;
			cursorX = n2;
			bannerTimer2 = -1;
		}

		int n6;
		int n7;
		int n8;
		int n9;
		// The entry line runs from (33,104) to tile 4's centre (55,104), and the exit line from
		// tile 11's centre (121,126) to (143,126).
		if (n2 != -2 && n != -1) {
			n6 = 55 + n2 % 4 * 22;
			n7 = 82 + n2 / 4 * 22;
			n8 = 55 + n % 4 * 22;
			n9 = 82 + n / 4 * 22;
		} else if (n2 == -2) {
			n8 = 121;
			n9 = 126;
			n6 = 143;
			n7 = 126;
		} else {
			n8 = 33;
			n9 = 104;
			n6 = 55;
			n7 = 104;
		}

		if (menuHeight < 0) {
			screenGraphics.setColor(0xff00);
		} else {
			screenGraphics.setColor(0xff0000);
		}
		// Draws a two-pixel line using offsets -1 and 0.
		for (int n10 = -1; n10 < 1; ++n10) {
			screenGraphics.drawLine(n8 + n10, n9 + n10, n6 + n10, n7 + n10);
		}
		// The segment at the pulse depth gets a white half, the first half on even phases and the
		// second on odd ones.
		if (n3 == blinkPhase / 2) {
			screenGraphics.setColor(0xffffff);
			if ((blinkPhase & 1) == 0) {
				for (int n11 = -1; n11 < 1; ++n11) {
					screenGraphics.drawLine(n8 + n11, n9 + n11, (n6 + n8 >> 1) + n11, (n7 + n9 >> 1) + n11);
				}
			} else {
				for (int n12 = -1; n12 < 1; ++n12) {
					screenGraphics.drawLine((n6 + n8 >> 1) + n12, (n7 + n9 >> 1) + n12, n6 + n12, n7 + n12);
				}
			}
		}

		if (n2 != -2) {
			int n13 = 55 + n2 % 4 * 22;
			int n14 = 82 + n2 / 4 * 22;
			screenGraphics.setClip(0, 0, 176, 220);
			// Bit 1 is set only on sides that have a neighbour, so (flags & 3) == 3 guarantees
			// that n2 - 4, n2 + 1 and the others are valid cells. The side leading back to n is
			// skipped.
			if (flag) {
				if (n != n2 - 4 && (levelTable2[n2][0] & 3) == 3) {
					drawConnection(n2, n2 - 4, (levelTable2[n2 - 4][2] & 3) == 3, n3 + 1);
				}
				if (n != n2 + 1 && (levelTable2[n2][1] & 3) == 3) {
					drawConnection(n2, n2 + 1, (levelTable2[n2 + 1][3] & 3) == 3, n3 + 1);
				}
				if (n != n2 + 4 && (levelTable2[n2][2] & 3) == 3) {
					drawConnection(n2, n2 + 4, (levelTable2[n2 + 4][0] & 3) == 3, n3 + 1);
				}
				if (n != n2 - 1 && (levelTable2[n2][3] & 3) == 3) {
					drawConnection(n2, n2 - 1, (levelTable2[n2 - 1][1] & 3) == 3, n3 + 1);
				}
				// Tile 11's right side has no neighbour, so a value of exactly 2 means the pipe
				// opens off the board, which is the exit.
				if (n2 == 11 && levelTable2[n2][1] == 2) {
					drawConnection(n2, -2, true, n3 + 1);
				}
				screenGraphics.setClip(0, 0, 176, 220);
				// Frame 44 marks a matched tile and 42 an unmatched one. Each is drawn after the
				// links from that tile, so it covers their line ends.
				mainLayer.draw(screenGraphics, 44, n13, n14, 0, 0, 0);
			} else {
				mainLayer.draw(screenGraphics, 42, n13, n14, 0, 0, 0);
			}
		}
	}

	// Sets bit 1 on inner sides and bit 2 on sides the tile's pipe opens to.
	private static void markTile(int n) {
		// Inner sides are assigned 1 and openings are ORed in, so the row must start zeroed;
		// border sides stay 0 unless opened.
		if (n / 4 != 0) {
			levelTable2[n][0] = 1;
		}
		if (n / 4 != 3) {
			levelTable2[n][2] = 1;
		}
		if (n % 4 != 0) {
			levelTable2[n][3] = 1;
		}
		if (n % 4 != 3) {
			levelTable2[n][1] = 1;
		}
		// Type 0 opens two opposite sides, 1 two adjacent sides, 2 three sides, 3 one side and 4
		// all four. For example, type 1 at rotation 0 opens sides 1 and 2.
		if (gridX[n] == 0) {
			int[] arrn = levelTable2[n];
			int n2 = gridY[n];
			arrn[n2] = arrn[n2] | 2;
			int[] arrn2 = levelTable2[n];
			int n3 = (gridY[n] + 2) % 4;
			arrn2[n3] = arrn2[n3] | 2;
			return;
		}
		if (gridX[n] == 1) {
			int[] arrn = levelTable2[n];
			int n4 = (gridY[n] + 1) % 4;
			arrn[n4] = arrn[n4] | 2;
			int[] arrn3 = levelTable2[n];
			int n5 = (gridY[n] + 2) % 4;
			arrn3[n5] = arrn3[n5] | 2;
			return;
		}
		if (gridX[n] == 2) {
			int[] arrn = levelTable2[n];
			int n6 = (gridY[n] + 1) % 4;
			arrn[n6] = arrn[n6] | 2;
			int[] arrn4 = levelTable2[n];
			int n7 = (gridY[n] + 2) % 4;
			arrn4[n7] = arrn4[n7] | 2;
			int[] arrn5 = levelTable2[n];
			int n8 = (gridY[n] + 3) % 4;
			arrn5[n8] = arrn5[n8] | 2;
			return;
		}
		if (gridX[n] == 3) {
			int[] arrn = levelTable2[n];
			int n9 = (gridY[n] + 2) % 4;
			arrn[n9] = arrn[n9] | 2;
			return;
		}
		if (gridX[n] == 4) {
			levelTable2[n][0] = levelTable2[n][0] | 2;
			levelTable2[n][1] = levelTable2[n][1] | 2;
			levelTable2[n][2] = levelTable2[n][2] | 2;
			levelTable2[n][3] = levelTable2[n][3] | 2;
			return;
		}
	}

	/**
	 * Resets the pipe puzzle for currentLevel. It loads types and rotations from levelTable rows 2
	 * * level and 2 * level + 1, builds fresh side flags, puts the cursor on tile 4 beside the
	 * entry and starts the clock.
	 */
	private static void startLevel() {
		active = true;
		blinkCounter = 0;
		menuHeight = -1;
		cursorX = 0;
		bonusTimer4 = -1;
		gridX = new int[16];
		gridY = new int[16];
		levelTable2 = new int[16][4];
		animStep2 = 4;
		for (int i = 0; i < 16; ++i) {
			gridX[i] = levelTable[currentLevel * 2 + 0][i];
			gridY[i] = levelTable[currentLevel * 2 + 1][i];
			markTile(i);
		}
		bannerTimer2 = -1;
		autoSave = -1;
		// Gives 600 frames at difficulty 0 and 500 at difficulty 1.
		timer = 3000 / (5 + difficulty);
	}

	/**
	 * Paints the result screen into backBuffer: header 93, frame 24 and the HUD.
	 */
	private static void drawResult() {
		drawHeaderFooter(93, -1);
		mainLayer.draw(backBuffer, 24, 88, 110, 0, 0, 0);
		drawHud(backBuffer, 47, 49);
	}
}
