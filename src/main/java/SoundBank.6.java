/*
 * Static game state for a canvas that loads tile images, builds a level from map records, carries
 * actor snapshots across a level restart and runs byte-coded cutscenes. startLevel records the
 * start position and stats, then snapshots the live actors; spawnMapObjects later rebuilds the
 * level and, when the level number matches, writes those snapshots back by actor id. A cutscene is
 * chosen by startCutscene, advanced once per frame by updateCutscene, framed by drawLetterbox
 * (which also winds transitionStep down) and closed by endCutscene. runCommand is the shared entry
 * point that map records, actors and scripts use to trigger groups, damage, fades, scrolling and
 * cutscenes.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class SoundBank extends GameCanvas implements Runnable {
	public static int comboStep;
	public static int scrollOffset;
	public static int scrollLimit;
	public static boolean autoScroll;
	public static boolean scrolling;
	public static int screenState;
	public static String[] texts;
	public static int frameTick = 0;
	public static int maxPage;
	public static int dropSpeed;
	public static int cursorPos;
	public static Sprite currentScene;
	public static Sprite smallFont;
	public static Sprite buttonFont;
	public static Sprite backgroundSprite;
	public static Sprite[] sprites;
	public static Sprite backSprite;
	public static Sprite bodyFont;
	public static Sprite2 camera;
	public static Sprite2 player;
	public static int frameCount = 0;
	public static boolean hintsOn = true;
	/**
	 * Bit 1 asks drawLetterbox to redraw the top bar and bit 2 the bottom bar; each bit is cleared
	 * once drawn.
	 */
	public static int pendingAction = -1;
	public static int archiveCount;
	public static int[] archiveOffsets;
	public static byte[][] archiveEntries;
	public static int savedTick;
	public static Graphics screenGraphics;
	public static int flagBits;
	public static int currentLevel;
	public static int characterType;
	public static int hitCount;
	public static int bonusTimer;
	public static int bulletCounter;
	public static int animState;
	public static int animFrame;
	public static int animFrameA;
	public static int bossPhase;
	public static int bossTimer;
	public static int coinsEarned;
	public static int pauseTimer;
	public static int letterPos;
	public static int animTimer;
	public static int animDirection;
	public static int arcSize;
	public static int dirtyFlags;
	public static int fadeTimer2;
	public static int bannerTimer;
	public static int fadeTimer;
	public static Sprite2[] activeSprites;
	public static int activeCount;
	public static Sprite2[] doorLayers;
	public static int doorTotal;
	public static short[] frameIndices;
	public static Image[] frameImages;
	public static int introState;
	public static int[][] savedActors;
	public static int cameraX;
	public static int cameraY;
	public static int cameraZ;
	public static int scrollX;
	public static int scrollY;
	public static boolean dirty2;
	public static int pageCount;
	public static int[] levelUnlocks;
	public static boolean spawning;
	public static int spawnCount;
	public static int savedIdCount;
	public static int[] armorStats;
	public static int bufferLength;
	public static int[] backupState;
	public static int playerPlaced;
	public static byte[] mapLayout;
	public static byte[] scriptData;
	public static boolean cutsceneActive;
	public static boolean cutsceneSeamless;
	/**
	 * Counts down by 2 per frame in drawLetterbox: values of 9 and above mean the bars are still
	 * closing, values below 9 mean they are opening, and 0 means the script runs with bars at
	 * rest.
	 */
	public static int transitionStep;
	public static int cutsceneIndex;
	public static int scriptStart;
	public static int scriptEnd;
	public static int scriptCursor;
	public static int scriptOpCount;
	public static int scriptWait;
	public static int cutsceneCameraX;
	public static int cutsceneCameraY;
	public static int cameraTargetX;
	public static int cameraTargetY;
	public static int cameraPanSteps;
	public static Sprite2[] scriptActors;
	public static int[] scriptVars;
	public static int subtitleTimer;
	public static int subtitleId;
	public static boolean cutsceneLocked;
	public static int lastTouchX;
	public static int lastTouchY;
	public static int savedCameraX;
	public static int savedCameraY;
	/**
	 * updateCutscene reads bit 0x8000 to skip a whole script and bits 0x4020 to skip to the next
	 * subtitle.
	 */
	public static int keyState;
	public static boolean transitionFrozen;

	// Run-length decoding: a header with the high bit set is followed by that many literal bytes,
	// otherwise the next byte is repeated (header & 0x7f) times.
	private static byte[] decodeRle(byte[] input, int size) {
		// The caller must pass the decoded size. For example, input 0x83 A B C 0x04 X gives A B C
		// X X X X: 0x83 has the high bit set, so 3 literal bytes are copied, and 0x04 repeats X
		// four times.
		byte[] output = new byte[size];
		int length = input.length;
		int inPos = 0;
		int outPos = 0;

		l1:
		while (inPos < length) {
			int header;
			if (((header = input[inPos++] & 0xff) & 0x80) != 0) {
				int count = header & 0x7f;

				// The post-decrement test runs the copy exactly count times; a literal header of
				// 0x80 copies nothing, and control returns to read the next header.
				while (true) {
					int remaining = count;
					count = remaining - 1;
					if (remaining <= 0) {
						continue l1;
					}

					output[outPos++] = input[inPos++];
				}
			}

			int count = header & 0x7f;
			// A repeat header always consumes its value byte, even when the count is 0.
			byte value = input[inPos++];

			while (true) {
				int remaining = count;
				count = remaining - 1;
				if (remaining <= 0) {
					break;
				}

				output[outPos++] = value;
			}
		}

		return output;
	}

	private static void loadTileArchive() {
		// The archive name is "/t" followed by the character type, for example "/t2" when
		// characterType is 2; entry 0 must be read before the archive is closed.
		loadArchive(new StringBuffer().append("/t").append(characterType).toString(), false);
		backgroundSprite = new Sprite();
		backgroundSprite.load(readArchiveEntry(0), 0);
		closeArchive();
	}

	private static void loadImages() {
		// frameImages runs parallel to frameIndices, and a negative index leaves a null slot.
		// loadTileArchive must run first, because backgroundSprite is released at the end and a
		// second call would fail.
		frameImages = new Image[frameIndices.length];
		for (int index = 0; index < frameIndices.length; index++) {
			if (frameIndices[index] >= 0) {
				frameImages[index] = backgroundSprite.getFrame(frameIndices[index]);
			}
		}

		backgroundSprite = null;
	}

	// Parses the map records and creates the actors they describe; records 0 and 25 place the player.
	private static void spawnMapObjects() {
		// Each record is a count byte followed by that many little-endian 16-bit fields,
		// sign-extended by the short cast. Field 0 is the kind, fields 1 and 2 are the tile
		// position and fields 3 to 16 are the parameters. For example, 03 05 00 0A 00 02 00 gives
		// kind 5 at tile (10,2) with every parameter 0.
		spawnCount = 0;
		spawning = true;
		int pos = 0;
		int[] record = new int[17];
		int[] params = new int[14];
		byte[] data = mapLayout;
		playerPlaced = 0;

		while (pos < data.length) {
			// The record is cleared on every pass so that a short record cannot inherit fields
			// from the one before it.
			for (int field = 0; field < 17; field++) {
				record[field] = 0;
			}

			int fieldCount = data[pos++] & 0xff;
			for (int field = 0; field < fieldCount; field++) {
				record[field] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
			}

			int kind = record[0];
			int tileX = record[1];
			int tileY = record[2];
			for (int param = 0; param < 14; param++) {
				params[param] = record[param + 3];
			}

			int actorType = -1;
			int variant = -1;
			if (kind != 0 && kind != 25) {
				// Bits 8 to 23 of the table entry give the actor type and the low byte gives the
				// variant: 255 means no variant and 254 means the variant depends on the
				// character.
				actorType = objectTable[kind] == 0 ? -1 : objectTable[kind] >> 8 & 0xffff;
				if ((variant = objectTable[kind] & 0xff) == 255) {
					variant = -1;
				} else if (variant == 254) {
					variant = characterVariant();
				}
			} else {
				playerPlaced = 1;
				// A scroll position of -1,-1 (set by resetState2) means startLevel gave no start
				// point, so the map record supplies it in 8.8 fixed point and params[0] sets
				// dirty2.
				if (scrollX == -1 && scrollY == -1) {
					scrollX = tileX << 8;
					scrollY = tileY << 8;
					dirty2 = params[0] != 0;
				}

				resetActor(player);
				// Kind 25 starts the player as type 20510 and sets the camera at a fixed offset
				// from the player. Other player records use type 18954, take params 1 and 2, and
				// leave the camera at the saved position after centering.
				if (kind == 25) {
					player.init(20510, scrollX, scrollY, dirty2, 0, 0);
					camera.x = -player.x + 24192;
					camera.y = -player.y + 26624;
					savedCameraX = camera.x;
					savedCameraY = camera.y;
				} else {
					player.init(18954, scrollX, scrollY, dirty2, params[1], params[2]);
					centerCamera();
					camera.x = savedCameraX;
					camera.y = savedCameraY;
				}

				lastTouchY = -1;
				lastTouchX = -1;
			}

			if (actorType >= 0) {
				new Sprite2(actorType, variant, tileX, tileY, params);
			}
		}

		// Snapshots are restored only after every record is parsed, so that each saved id can find
		// the actor it belongs to. A non-zero pageCount then fires that command once with value 1.
		spawning = false;
		restoreState();
		if (pageCount != 0) {
			runCommand(pageCount, 1);
		}
	}

	public static final int characterVariant() {
		// Maps characterType 0 to 9, 2 to 10 and any other value to 11.
		if (characterType == 0) {
			return 9;
		}
		if (characterType == 2) {
			return 10;
		}
		return 11;
	}

	private static void resetState2() {
		// Clearing the scroll position to -1 lets the next spawn take the player position from the
		// map. A zero snapshot count and zero bufferLength mean a later restore writes back
		// nothing.
		scrollX = -1;
		scrollY = -1;
		dirty2 = false;
		pageCount = 0;
		savedActors = (int[][]) null;
		savedIdCount = 0;
		cameraX = 0;
		bufferLength = 0;
		levelUnlocks[0] = 0;
	}

	private static void saveState() {
		// cameraY, cameraX and cameraZ are reused here to hold the saved level number, the
		// snapshot count and the saved tick. There are 232 snapshot slots.
		cameraY = currentLevel;
		cameraX = 0;
		savedActors = new int[232][];
		System.gc();

		for (int i = 0; i < activeCount; i++) {
			// Skips actor types 20510, 18954, 1042, 1043 and 1053, and type 19211 unless its state
			// is 2, 3 or 13; every other actor is snapshotted.
			if ((activeSprites[i].type != 19211 || activeSprites[i].state != 3 && activeSprites[i].state != 2 && activeSprites[i].state != 13) && activeSprites[i].type == 19211
				|| activeSprites[i].type == 20510
				|| activeSprites[i].type == 18954
				|| activeSprites[i].type == 1042
				|| activeSprites[i].type == 1043
				|| activeSprites[i].type == 1053) {
				continue;
			}

			savedActors[cameraX] = activeSprites[i].snapshot();
			cameraX++;
		}

		// Armor values are backed up only when the player is not type 20510, matching the check in
		// restoreState.
		if (player.type != 20510) {
			for (int i = 0; i < savedIdCount; i++) {
				backupState[i] = armorStats[i];
			}

			bufferLength = savedIdCount;
		}

		cameraZ = savedTick;
	}

	private static void restoreState() {
		// Runs only when the level being built is the one saved, so snapshots never cross into a
		// different level.
		if (cameraY != currentLevel) {
			return;
		}
		if (player.type != 20510) {
			for (int i = 0; i < bufferLength; i++) {
				armorStats[i] = backupState[i];
			}

			savedIdCount = bufferLength;
		}

		for (int i = 0; i < activeCount; i++) {
			for (int j = 0; j < cameraX; j++) {
				// Element 0 of a snapshot is the actor id; every live actor is compared with every
				// snapshot.
				if (savedActors[j][0] == activeSprites[i].id) {
					activeSprites[i].restore(savedActors[j]);
				}
			}
		}

		savedTick = cameraZ;
	}

	public static void startLevel(int scrollXIn, int scrollYIn, boolean dirtyIn, int pages) {
		// Tile coordinates become 8.8 fixed point, so tile 3 becomes 768.
		scrollX = scrollXIn << 8;
		scrollY = scrollYIn << 8;
		dirty2 = dirtyIn;
		pageCount = pages;
		// Slot 0 set to 1 marks the record as filled (resetState2 clears it). Slots 1 to 10 keep
		// the player's stats, energy, bonus timer and hit count as they were at the level start.
		if (player.type == 20510) {
			levelUnlocks[0] = 1;
			levelUnlocks[1] = 0;
			levelUnlocks[2] = 0;
			levelUnlocks[3] = 1;
		} else {
			levelUnlocks[0] = 1;
			levelUnlocks[1] = player.stats[5];
			levelUnlocks[2] = player.stats[6];
			levelUnlocks[3] = player.stats[13];
			levelUnlocks[4] = player.stats[14];
			levelUnlocks[5] = player.stats[15];
			levelUnlocks[6] = player.stats[16];
			levelUnlocks[7] = player.energy;
			levelUnlocks[8] = player.stats[23];
			levelUnlocks[9] = bonusTimer;
			levelUnlocks[10] = hitCount;
		}

		saveState();
	}

	public static void startCutscene(int index, int mode) {
		if (!cutsceneActive) {
			// Only the first call starts the bar animation at 19; a call made while a cutscene is
			// already running keeps the current step.
			cutsceneActive = true;
			transitionStep = 19;
		}
		// A negative index runs no script. cutsceneIndex -1 makes updateCutscene show the loading
		// banner and leave once the bars have closed. The camera is rounded down to a whole pixel.
		if (index < 0) {
			cutsceneIndex = -1;
			player.flags |= 0x20000000;
			cutsceneCameraX = camera.x & ~0xff;
			cutsceneCameraY = camera.y & ~0xff;
			cameraTargetX = 0;
			cameraTargetY = 0;
			cameraPanSteps = 0;
			return;
		}

		// Each script is stored as a 2-byte length followed by its body.
		cutsceneIndex = 0;
		// Byte 0 is skipped and each script is walked past its length. For example, with lengths
		// 10 and 6, script 1 has its length at offset 13 and its body at 15 to 20, so scriptEnd
		// becomes 21.
		scriptStart = 1;
		scriptEnd = readShort(scriptData, scriptStart);
		while (cutsceneIndex < index) {
			cutsceneIndex++;
			scriptStart += 2 + scriptEnd;
			scriptEnd = readShort(scriptData, scriptStart);
		}

		scriptStart += 2;
		scriptEnd += scriptStart;
		scriptCursor = scriptStart;
		scriptOpCount = 0;
		scriptWait = 0;
		player.flags |= 0x20000000;
		cutsceneCameraX = camera.x & ~0xff;
		cutsceneCameraY = camera.y & ~0xff;
		cameraTargetX = 0;
		cameraTargetY = 0;
		cameraPanSteps = 0;
		scriptActors = new Sprite2[16];
		scriptVars = new int[32];
		dirtyFlags = -1;
		if (mode == 1) {
			cutsceneSeamless = true;
		} else {
			cutsceneSeamless = false;
		}

		// Seamless mode aims the pan at the live camera, so no pan takes place, and starts at step
		// 8 so the closing bars are skipped.
		if (cutsceneSeamless) {
			transitionStep = 9;
			updateCutscene();
			cameraTargetX = camera.x;
			cameraTargetY = camera.y;
			cutsceneCameraX = cameraTargetX;
			cutsceneCameraY = cameraTargetY;
			cameraPanSteps = 0;
			transitionStep = 8;
		}

		// For script 1 before the intro, a step-9 pass hides the player (when not seamless) and a
		// step-8 pass runs the first script frame at once.
		if (index == 1 && introState == 0) {
			transitionStep = 9;
			updateCutscene();
			transitionStep = 8;
			updateCutscene();
		}
	}

	private static void endCutscene() {
		if (!cutsceneActive) {
			return;
		}

		// Reverses the flags set at the start: sets bit 31, which step 9 cleared, and clears
		// 0x20000000 and 0x800000 on the player and the door layers.
		cutsceneActive = false;
		cutsceneSeamless = false;
		subtitleId = -1;
		player.flags |= 0x80000000;
		player.flags &= 0xdfffffff;
		player.flags &= ~0x800000;
		player.state = 1;
		player.setAnimation(0);
		for (int i = 0; i < doorTotal; i++) {
			doorLayers[i].flags &= ~0x800000;
		}

		// The actor in slot 0 hands its facing bit and position to the player, placed 1792 units
		// (7 pixels) higher.
		if (scriptActors != null && scriptActors[0] != null) {
			if ((scriptActors[0].flags & 1) != 0) {
				player.flags |= 1;
			} else {
				player.flags &= ~1;
			}

			player.x = scriptActors[0].x;
			player.y = scriptActors[0].y - 1792;
		}

		scriptActors = null;
		scriptVars = null;
		setControlMode(2);
	}

	private static void updateCutscene() {
		// Step 9 is where the bars fully cover the screen, so the player is hidden here unless the
		// cutscene is seamless.
		if (transitionStep == 9 && !cutsceneSeamless) {
			player.flags &= 0x7fffffff;
			player.flags |= 0x800000;
		}
		if (cutsceneIndex == -1) {
			if (transitionStep <= 9) {
				drawLoadingBanner();
				refreshScreen(0);
				leaveCutscene();
			}
			return;
		}
		// The script does not run while the bars are still closing.
		if (transitionStep >= 9) {
			return;
		}
		// The subtitle timer counts only at rest; when it expires, the subtitle is removed and the
		// top bar is redrawn.
		if (transitionStep == 0 && subtitleTimer > 0) {
			subtitleTimer--;
			if (subtitleTimer == 0) {
				subtitleId = -1;
				pendingAction |= 1;
			}
		}
		// The script ends when the cursor is at the end and no wait remains; the final cutscene
		// camera becomes the live and saved camera.
		if (scriptCursor == scriptEnd && scriptWait == 0) {
			endCutscene();
			savedCameraX = cutsceneCameraX;
			savedCameraY = cutsceneCameraY;
			camera.x = cutsceneCameraX;
			camera.y = cutsceneCameraY;
			return;
		}

		// Skip the rest of the script at once.
		if ((keyState & 0x8000) != 0 && !cutsceneSeamless) {
			subtitleId = -1;
			setControlMode(2);
			while (scriptCursor != scriptEnd || scriptWait != 0) {
				updateCutscene();
			}
			return;
		}

		// Fast-forward until the next subtitle appears.
		if ((keyState & 0x4020) != 0 && !cutsceneSeamless) {
			subtitleId = -1;
			setControlMode(2);
			// Stops as soon as a script op sets a subtitle, copying the camera on each pass.
			while ((scriptCursor != scriptEnd || scriptWait != 0) && subtitleId == -1) {
				updateCutscene();
				savedCameraX = cutsceneCameraX;
				savedCameraY = cutsceneCameraY;
				camera.x = cutsceneCameraX;
				camera.y = cutsceneCameraY;
			}
			return;
		}

		if (cameraPanSteps > 0) {
			// Each frame moves 1/steps of the remaining distance, so the pan lands exactly on the
			// target. From 0 toward -1024 in 4 steps, the camera goes to -256, -512, -768 and then
			// -1024.
			cutsceneCameraX = ((cameraPanSteps - 1) * cutsceneCameraX + cameraTargetX) / cameraPanSteps;
			cutsceneCameraY = ((cameraPanSteps - 1) * cutsceneCameraY + cameraTargetY) / cameraPanSteps;
			cameraPanSteps--;
		}

		for (int i = 0; i < 16; i++) {
			Sprite2 actor;
			// Actors flagged 0x20000000 are frozen; actors flagged 0x8000000 stop moving once
			// their animation ends.
			if ((actor = scriptActors[i]) != null && (actor.flags & 0x20000000) == 0) {
				if ((actor.flags & 0x8000000) != 0 && actor.animationDone()) {
					actor.stopMoving();
					actor.speedX = 0;
					actor.speedY = 0;
				}
				actor.update();
			}
		}

		// Runs opcodes until a wait, the end of the script, or a blocked op 41. An unknown opcode
		// consumes only its own byte.
		do {
			if (scriptWait > 0) {
				scriptWait--;
				return;
			}
			if (scriptCursor >= scriptEnd) {
				return;
			}

			int opStart = scriptCursor;
			byte opcode = scriptData[scriptCursor++];
			scriptOpCount++;
			switch (opcode) {
				case 11: {
					short posX = readShort(scriptData, scriptCursor);
					scriptCursor += 2;
					short posY = readShort(scriptData, scriptCursor);
					scriptCursor += 2;
					int steps = scriptData[scriptCursor++] & 0xff;
					// Pixel coordinates are negated and shifted to 8.8 camera space; 0 steps jumps
					// straight to the target.
					cameraTargetX = -(posX << 8);
					cameraTargetY = -(posY << 8);
					if (steps == 0) {
						cutsceneCameraX = cameraTargetX;
						cutsceneCameraY = cameraTargetY;
					}
					cameraPanSteps = steps;
					break;
				}
				case 21: {
					int slot = scriptData[scriptCursor++] & 0xff;
					// One byte of op 21 is skipped unread.
					scriptCursor++;
					int actorType = scriptData[scriptCursor++] & 0xff;
					short posX = readShort(scriptData, scriptCursor);
					scriptCursor += 2;
					short posY = readShort(scriptData, scriptCursor);
					scriptCursor += 2;
					int variant = scriptData[scriptCursor++] & 0xff;
					scriptActors[slot] = new Sprite2(actorType, posX, posY, variant);
					if (actorType == 0) {
						scriptActors[slot].flags |= 0x4000000;
					}
					break;
				}
				case 22: {
					int slot = scriptData[scriptCursor++] & 0xff;
					scriptActors[slot] = null;
					break;
				}
				case 23: {
					int slot = scriptData[scriptCursor++] & 0xff;
					// The 4-byte mask is read by readInt; op 24 clears the same mask instead of
					// setting it.
					int mask = readInt(scriptData, scriptCursor);
					scriptCursor += 4;
					scriptActors[slot].flags |= mask;
					break;
				}
				case 24: {
					int slot = scriptData[scriptCursor++] & 0xff;
					int mask = readInt(scriptData, scriptCursor);
					scriptCursor += 4;
					scriptActors[slot].flags &= ~mask;
					break;
				}
				case 25: {
					int slot = scriptData[scriptCursor++] & 0xff;
					int targetX;
					// A byte of 255 means no target on that axis; with neither axis set, the actor
					// stops moving under mode 0.
					if ((targetX = scriptData[scriptCursor++] & 0xff) == 255) {
						targetX = -1;
					}
					int targetY;
					if ((targetY = scriptData[scriptCursor++] & 0xff) == 255) {
						targetY = -1;
					}
					if (targetX < 0 && targetY < 0) {
						scriptActors[slot].moveMode = 0;
						break;
					}
					scriptActors[slot].targetX = targetX;
					scriptActors[slot].targetY = targetY;
					scriptActors[slot].moveMode = -1;
					break;
				}
				case 26: {
					int slot = scriptData[scriptCursor++] & 0xff;
					int animation = scriptData[scriptCursor++] & 0xff;
					scriptActors[slot].setAnimation(animation);
					break;
				}
				case 27: {
					int slot = scriptData[scriptCursor++] & 0xff;
					int animation = scriptData[scriptCursor++] & 0xff;
					int varIndex = scriptData[scriptCursor++] & 0xff;
					scriptActors[slot].setAnimation(animation + scriptVars[varIndex]);
					break;
				}
				case 29: {
					int slot = scriptData[scriptCursor++] & 0xff;
					scriptActors[slot].stopMoving();
					break;
				}
				case 30: {
					int slot = scriptData[scriptCursor++] & 0xff;
					short posX = readShort(scriptData, scriptCursor);
					scriptCursor += 2;
					short posY = readShort(scriptData, scriptCursor);
					scriptCursor += 2;
					scriptActors[slot].x = posX << 8;
					scriptActors[slot].y = posY << 8;
					break;
				}
				case 33: {
					int slot = scriptData[scriptCursor++] & 0xff;
					int layer = scriptData[scriptCursor++] & 0xff;
					scriptActors[slot].layer = layer;
					break;
				}
				case 41: {
					// Wait until the actor's animation has finished.
					int slot = scriptData[scriptCursor++] & 0xff;
					if (!scriptActors[slot].animationDone()) {
						// Rewinds to the opcode so it is retried on the next frame, and undoes the
						// op count so only completed ops are counted.
						scriptCursor = opStart;
						scriptOpCount--;
						return;
					}
					break;
				}
				case 42: {
					int frames;
					// The first decrement happens on the next loop pass in this same frame, so a
					// wait of 3 resumes on the fourth frame.
					scriptWait = frames = scriptData[scriptCursor++] & 0xff;
					break;
				}
				case 43:
					runCommand(scriptData[scriptCursor++] & 0xff, scriptData[scriptCursor++] & 0xff);
					break;
				case 46: {
					int varIndex = scriptData[scriptCursor++] & 0xff;
					int value = scriptData[scriptCursor++] & 0xff;
					scriptVars[varIndex] = value;
					break;
				}
				default:
					break;
			}
		} while (scriptCursor != scriptEnd);
	}

	private static void drawCutsceneActors() {
		if (transitionStep >= 9) {
			return;
		}
		// Slots are drawn from 15 down to 0, so slot 0 ends up on top.
		for (int i = 15; i >= 0; i--) {
			if (scriptActors[i] != null) {
				scriptActors[i].draw(screenGraphics);
			}
		}
	}

	// Draws the top and bottom bars of the cutscene frame, animating them while a transition runs.
	private static void drawLetterbox() {
		// Works on a 130 by 130 screen; each bar rests at 39 pixels.
		screenGraphics.setClip(0, 0, 130, 130);
		int topHeight = 39;
		int bottomHeight = 39;
		if (transitionStep > 0) {
			if (!transitionFrozen) {
				transitionStep -= 2;
			}
			if (transitionStep < 0) {
				transitionStep = 0;
			}

			// From 19 the bars grow, for example 65*3/11 = 17 pixels at step 17, until at step 9
			// each is 65 pixels and covers half the screen. They then shrink, for example to 53 at
			// step 7, but never below 39.
			int barHeight = 65 * (transitionStep >= 9 ? 20 - transitionStep : transitionStep + 2) / 11;
			if (transitionStep >= 9) {
				topHeight = barHeight;
				bottomHeight = barHeight;
			} else {
				if (barHeight > 39) {
					topHeight = barHeight;
				}
				if (barHeight > 39) {
					bottomHeight = barHeight;
				}
			}
			// Both bars are redrawn on every transition frame.
			pendingAction |= 3;
		}

		if ((pendingAction & 1) != 0) {
			pendingAction &= ~1;
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 130, 0 + topHeight);
			screenGraphics.setColor(-16777012);
			screenGraphics.drawLine(0, -1 + topHeight, 130, -1 + topHeight);
			screenGraphics.setColor(-16777097);
			screenGraphics.fillRect(0, -3 + topHeight, 130, 2);
			// The subtitle shows an icon and a wrapped text box inside the top bar.
			if (subtitleId != -1) {
				screenGraphics.setColor(4883629);
				sprites[14].drawFrame(screenGraphics, 5, 6, 9, 0);
				smallFont.frame = 3;
				smallFont.drawTextBox(screenGraphics, getString(3, subtitleId), 23, 17, 103, 6);
				smallFont.scrollLine = 0;
			}
		}

		if ((pendingAction & 2) != 0) {
			pendingAction &= ~2;
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 130 - bottomHeight, 130, bottomHeight + 0);
			screenGraphics.setColor(-16777012);
			screenGraphics.drawLine(0, 130 - bottomHeight, 130, 130 - bottomHeight);
			screenGraphics.setColor(-16777097);
			screenGraphics.fillRect(0, 131 - bottomHeight, 130, 2);
		}

		if (scriptActors != null) {
			smallFont.frame = 3;
			// Anchor 33 centres the prompt horizontally on the bottom edge.
			smallFont.drawText(screenGraphics, getString(2, 195), 65, 129, 33);
			drawSoftKeys(screenGraphics, 46, 47);
		}
	}

	private static void drawLoadingBanner() {
		screenGraphics.setClip(0, 0, 130, 130);
		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 0, 130, 130);
		screenGraphics.setColor(-16777012);
		screenGraphics.drawLine(0, 54, 130, 54);
		screenGraphics.drawLine(0, 75, 130, 75);
		screenGraphics.setColor(-16777097);
		screenGraphics.fillRect(0, 55, 130, 20);
		buttonFont.frame = 3;
		buttonFont.drawText(screenGraphics, getString(2, 61), 65, 65, 3);
		smallFont.frame = 3;
	}

	// Splits the speed (8.8 fixed point) into a part rounded to whole 11/16 steps and a remainder.
	public static void setScrollSpeed(int speed) {
		// For speed 3: 768*11>>4 = 528, rounded down to 512, and 512*16/11 = 744, so cursorPos is
		// 24.
		maxPage = speed;
		dropSpeed = 256 * maxPage;
		dropSpeed = dropSpeed * 11 >> 4;
		dropSpeed &= ~0xff;
		dropSpeed = (dropSpeed << 4) / 11;
		cursorPos = 256 * maxPage - dropSpeed;
	}

	public static void runCommand(int command, int value) {
		if (command == 2) {
			subtitleTimer = value;
			return;
		}
		if (command == 3) {
			subtitleId = value;
			pendingAction |= 1;
			return;
		}
		// Commands 100 to 199 trigger every active actor whose group equals the command.
		if (command >= 100 && command <= 199) {
			for (int i = 0; i < activeCount; i++) {
				if (activeSprites[i].group == command) {
					activeSprites[i].trigger(value);
				}
			}
		} else if (command == 240) {
			if (player.stats[16] == 1) {
				player.resetStatus();
				player.playAnimation(123, 1, false);
				return;
			}
		} else {
			if (command == 241) {
				// A value of 100 can drain energy to 0; any other value leaves at least 1 and
				// plays animation 88. Both set bit 0x20000 in dirtyFlags.
				if (value != 100) {
					player.energy -= value;
					if (player.energy <= 0) {
						player.energy = 1;
					}
					player.playAnimation(88, 1, false);
				} else {
					player.energy -= value;
					if (player.energy <= 0) {
						player.energy = 0;
					}
				}
				dirtyFlags |= 0x20000;
				return;
			}
			if (command == 250) {
				playSound(value);
				return;
			}
			if (command == 251) {
				// Value -1 (a request to leave) is refused while actors are busy, the cutscene is
				// locked, or either target is in state 4.
				if (value == -1 && (Sprite2.busy || cutsceneLocked
					|| Sprite2.primaryTarget != null && Sprite2.primaryTarget.isInState(4)
					|| Sprite2.secondaryTarget != null && Sprite2.secondaryTarget.isInState(4))) {
					return;
				}
				cancelActions();
				startCutscene(value, 0);
				return;
			}
			// Cutscenes from command 246 run only while hints are on.
			if (command == 246) {
				if (hintsOn) {
					cancelActions();
					startCutscene(value, 0);
					return;
				}
			} else {
				if (command == 255) {
					if (!Sprite2.busy && !cutsceneLocked
						&& (Sprite2.primaryTarget == null || !Sprite2.primaryTarget.isInState(4))
						&& (Sprite2.secondaryTarget == null || !Sprite2.secondaryTarget.isInState(4))) {
						startCutscene(-1, 0);
						return;
					}
					return;
				}
				if (command == 254) {
					cutsceneLocked = value >= 1;
					return;
				}
				if (command == 252) {
					comboStep = value;
					scrollOffset = 0;
					return;
				}
				if (command == 231) {
					// The low two decimal digits set comboStep and the hundreds set the scroll
					// range, with 0 treated as 1. For example, 305 gives comboStep 5 and a limit
					// of 48 pixels, which is 12288.
					comboStep = value % 100;
					scrollOffset = 0;
					int factor;
					if ((factor = value / 100) == 0) {
						factor = 1;
					}
					scrollLimit = factor * 16 << 8;
					scrolling = true;
					if (-camera.y - scrollOffset < 0) {
						scrolling = false;
						return;
					}
				} else {
					if (command == 230) {
						autoScroll = true;
						return;
					}
					if (command == 253) {
						setScrollSpeed(value);
						return;
					}
					if (command == 247) {
						if (player.stats[16] == 1) {
							return;
						}
						cancelActions();
						beginFade();
						// Starts an 80-frame fade, then runs the command given by value with value
						// 1.
						fadeTimer = 80;
						runCommand(value, 1);
						return;
					}
					if (command == 248) {
						if (player.stats[16] == 1) {
							return;
						}
						cancelActions();
						// A positive value fades for that many frames; 0 unlocks cutscenes
						// instead.
						if (value >= 1) {
							beginFade();
							fadeTimer = value;
							return;
						}
						cutsceneLocked = false;
						return;
					}
					if (command == 249) {
						Sprite2.globalFlags |= value;
					}
				}
			}
		}
	}

	private static void leaveCutscene() {
		// Closes any running cutscene before leaving, so the player flags are restored.
		if (cutsceneActive) {
			endCutscene();
		}
		stopGame();
		playSound(7);
		screenState = 38;
		// Moving to screen state 38 restarts frameTick for the new state.
		frameTick = 0;
	}
}
