/*
 * Runs a byte-coded script and the game's per-frame sprite logic, with every piece of state held
 * in static fields that all the methods read and write. updateScene reads opcodes from pathData at
 * position mapRows until it reaches mapTileCount. It eases the camera target, steps up to 16
 * script objects, and passes command opcodes to applyCommand. paintFrame draws the top and bottom
 * bars and slides them while mapOffsetX counts down. finishLevel turns the level's counters into a
 * score and a rank and moves to the next level, and updateActors ticks the active sprites in two
 * passes and then packs both sprite lists.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
	public static String gameCode = "MI3";
	public static int dragTicks;
	public static int cameraY2;
	public static int score;
	public static boolean soundEnabled;
	public static boolean musicOn;
	public static int state;
	public static int frameCounter = 0;
	public static int cursorPos;
	public static int cursorX;
	public static int value;
	public static Sprite textRenderer;
	public static Sprite wheelOverlay;
	public static Sprite[] iconSprites;
	public static Sprite2 bundle;
	public static Sprite2 player;
	public static Sprite2 focusSprite;
	public static boolean musicOn2;
	public static int dirty2;
	public static int[][] flagGrid;
	public static int cursor2;
	public static int delay;
	public static int aux2;
	public static Graphics screenGraphics;
	public static int currentLevel;
	public static int labelOffset;
	public static int coins;
	public static int difficulty;
	public static int cursorOption;
	public static int difficulty2;
	public static int bonusA;
	public static int bonusB;
	public static int bonusC;
	public static int bonusD;
	public static int bonusE;
	public static int bonusF;
	public static int bonusA2;
	public static int bonusB2;
	public static int animStep;
	public static int[] bestScores;
	public static byte[] bestRanks;
	public static int bonusScore;
	public static int animFrame;
	public static int achievementFlags;
	public static int[] levelOrder;
	public static boolean newRecord;
	public static int pendingFlags;
	public static int lastHealth;
	public static int enemyCount;
	public static int aux;
	public static int lastIndex;
	public static int dragDelta;
	public static int bossIndex;
	public static int actorCountA;
	public static int actorCountB;
	public static Sprite2[] activeSprites;
	public static int activeCount;
	public static Sprite2[] actorsD;
	public static int activeCount2;
	public static boolean dirtyFlag2;
	public static byte[] pathData;
	public static boolean frozen;
	public static boolean attractMode;
	public static int mapOffsetX;
	public static int mapOffsetY;
	public static int mapTileCount;
	public static int mapRows;
	public static int mapCols;
	public static int mapLayers;
	public static int targetX;
	public static int targetY;
	public static int moveX;
	public static int moveY;
	public static int moveSteps;
	public static Sprite2[] objects;
	public static int[] pathValues;
	public static int pauseTimer;
	public static int pathTarget;
	public static boolean followingTarget;
	public static int damageDealt;
	public static int damageTaken;
	public static int cameraX;
	public static int cameraY;
	public static int frameTick;
	public static int keyState;

	// Runs the scripted sequence until it waits, pauses or reaches its end.
	private static void updateScene() {
		// While mapOffsetX is exactly 9 outside attract mode, the player loses the highest flag
		// bit and gains bit 23 on every call.
		if (GameCanvas.mapOffsetX == 9 && !GameCanvas.attractMode) {
			GameCanvas.player.flags &= 2147483647;
			GameCanvas.player.flags |= 8388608;
		}
		// A mapOffsetY of -1 ends the sequence: once paintFrame has brought mapOffsetX down to 9
		// or less, the title band is drawn, the dialog is cleared and the level is reset.
		if (GameCanvas.mapOffsetY == -1) {
			if (GameCanvas.mapOffsetX <= 9) {
				paintTitle();
				clearDialog(0);
				resetLevel();
			}
		} else if (GameCanvas.mapOffsetX >= 9) {
		} else {
			// The pause only counts down while the bars have settled at mapOffsetX 0. At zero it
			// removes the text line and sets top-bar dirty bit 1 so paintFrame redraws the bar
			// without it.
			if (GameCanvas.mapOffsetX == 0 && GameCanvas.pauseTimer > 0) {
				GameCanvas.pauseTimer--;
				if (GameCanvas.pauseTimer == 0) {
					GameCanvas.pathTarget = -1;
					GameCanvas.dirty2 |= 1;
				}
			}
			// The script has ended only when the read position equals the script length and no
			// wait frames remain, so a trailing opcode 42 still delays the end.
			if (GameCanvas.mapRows == GameCanvas.mapTileCount && GameCanvas.mapLayers == 0) {
				endPath();
				GameCanvas.cameraX = GameCanvas.targetX;
				GameCanvas.cameraY = GameCanvas.targetY;
				GameCanvas.bundle.posX = GameCanvas.targetX;
				GameCanvas.bundle.posY = GameCanvas.targetY;
			} else if (!((GameCanvas.keyState & 65536) == 0 || GameCanvas.attractMode)) {
				// Skip: run the rest of the script at once.
				GameCanvas.pathTarget = -1;
				setDelay(2);
				while (GameCanvas.mapRows != GameCanvas.mapTileCount || GameCanvas.mapLayers != 0) {
					updateScene();
				}
			} else if (!((GameCanvas.keyState & 16416) == 0 || GameCanvas.attractMode)) {
				// Fast forward until the next text line appears.
				GameCanvas.pathTarget = -1;
				setDelay(2);
				// Fast forward stops when a command 3 sets pathTarget to a text id. Pinning the
				// camera to the target on each pass leaves no easing still to show.
				while ((GameCanvas.mapRows != GameCanvas.mapTileCount || GameCanvas.mapLayers != 0) && GameCanvas.pathTarget == -1) {
					updateScene();
					GameCanvas.cameraX = GameCanvas.targetX;
					GameCanvas.cameraY = GameCanvas.targetY;
					GameCanvas.bundle.posX = GameCanvas.targetX;
					GameCanvas.bundle.posY = GameCanvas.targetY;
				}
			} else {
				if (GameCanvas.moveSteps > 0) {
					// Each frame moves the target 1/moveSteps of the remaining distance. For
					// example, targetX 0, moveX 3000 and moveSteps 3 give 1000, then (1000+3000)/2
					// = 2000, then 3000, so the last step lands exactly.
					GameCanvas.targetX = ((GameCanvas.moveSteps - 1) * GameCanvas.targetX + GameCanvas.moveX) / GameCanvas.moveSteps;
					GameCanvas.targetY = ((GameCanvas.moveSteps - 1) * GameCanvas.targetY + GameCanvas.moveY) / GameCanvas.moveSteps;
					GameCanvas.moveSteps--;
				}
				Sprite2 sprite;
				// Only slots 0 to 15 are stepped, and a slot with bit 29 set is skipped. An object
				// with bit 27 whose animation has finished gets update() and restarts from frame
				// 0, subframe 0.
				for (int slot = 0; slot < 16; slot++) {
					if ((sprite = GameCanvas.objects[slot]) != null && (sprite.flags & 536870912) == 0) {
						if ((sprite.flags & 134217728) != 0 && sprite.isFinished()) {
							sprite.update();
							sprite.frameIndex = 0;
							sprite.subFrame = 0;
						}
						sprite.step();
					}
				}
				// Opcodes run back to back within one call until a wait stops them: frames left
				// from opcode 42, an unfinished opcode 41, or the end of the script. Each call
				// uses up one wait frame and returns.
				do {
					if (GameCanvas.mapLayers > 0) {
						GameCanvas.mapLayers--;
						return;
					} else if (GameCanvas.mapRows >= GameCanvas.mapTileCount) {
						return;
					} else {
						// opPos keeps the opcode's own start so that opcode 41 can rewind to it.
						// mapCols counts executed opcodes and is lowered again on a rewind.
						int opPos = GameCanvas.mapRows;
						// Every opcode is one byte followed by its operands, and each case must
						// read exactly its operand bytes. An unlisted opcode uses up only its own
						// byte.
						byte opcode = GameCanvas.pathData[GameCanvas.mapRows++];
						GameCanvas.mapCols++;
						switch (opcode) {
						default:
							break;

						case 11: {
							// Operands are x (2 bytes), y (2 bytes) and a step count (1 byte).
							// Coordinates are shifted left 8 into fixed point and stored negated,
							// so shortX 10 gives moveX -2560. A step count of 0 jumps at once.
							short shortX = readShort(GameCanvas.pathData, GameCanvas.mapRows);
							GameCanvas.mapRows += 2;
							short shortY = readShort(GameCanvas.pathData, GameCanvas.mapRows);
							GameCanvas.mapRows += 2;
							int steps = GameCanvas.pathData[GameCanvas.mapRows++] & 255;
							GameCanvas.moveX = -(shortX << 8);
							GameCanvas.moveY = -(shortY << 8);
							if (steps == 0) {
								GameCanvas.targetX = GameCanvas.moveX;
								GameCanvas.targetY = GameCanvas.moveY;
							}
							GameCanvas.moveSteps = steps;
							break;
						}
						case 21: {
							// Operands are slot, one byte that is skipped, kind, x, y and flag.
							// Only slots below 16 are later stepped and drawn.
							int slot = GameCanvas.pathData[GameCanvas.mapRows++] & 255;
							GameCanvas.mapRows++;
							int kind = GameCanvas.pathData[GameCanvas.mapRows++] & 255;
							short shortX = readShort(GameCanvas.pathData, GameCanvas.mapRows);
							GameCanvas.mapRows += 2;
							short shortY = readShort(GameCanvas.pathData, GameCanvas.mapRows);
							GameCanvas.mapRows += 2;
							int flag = GameCanvas.pathData[GameCanvas.mapRows++] & 255;
							GameCanvas.objects[slot] = new Sprite2(kind, shortX, shortY, flag);
							if (kind == 0) {
								GameCanvas.objects[slot].flags |= 67108864;
							}
							break;
						}
						case 22: {
							int slot = GameCanvas.pathData[GameCanvas.mapRows++] & 255;
							// Clearing the slot stops it being stepped or drawn, so later opcodes
							// must not name it until opcode 21 fills it again.
							GameCanvas.objects[slot] = null;
							break;
						}
						case 23: {
							int slot = GameCanvas.pathData[GameCanvas.mapRows++] & 255;
							// Opcodes 23 and 24 take a 4-byte mask. 23 ORs it into the flags, and
							// 24 clears those bits, since mask ^ -1 is the bitwise complement.
							int mask = readInt(GameCanvas.pathData, GameCanvas.mapRows);
							GameCanvas.mapRows += 4;
							GameCanvas.objects[slot].flags |= mask;
							break;
						}
						case 24: {
							int slot = GameCanvas.pathData[GameCanvas.mapRows++] & 255;
							int mask = readInt(GameCanvas.pathData, GameCanvas.mapRows);
							GameCanvas.mapRows += 4;
							GameCanvas.objects[slot].flags &= mask ^ -1;
							break;
						}
						case 25: {
							int slot = GameCanvas.pathData[GameCanvas.mapRows++] & 255;
							int limitX;
							// An operand byte of 255 means -1. If both are -1, limitMode becomes
							// 0. Otherwise limitX is stored in animId, limitY is stored, and
							// limitMode becomes -1.
							if ((limitX = GameCanvas.pathData[GameCanvas.mapRows++] & 255) == 255) {
								limitX = -1;
							}
							int limitY;
							if ((limitY = GameCanvas.pathData[GameCanvas.mapRows++] & 255) == 255) {
								limitY = -1;
							}
							if (limitX < 0 && limitY < 0) {
								GameCanvas.objects[slot].limitMode = 0;
							} else {
								GameCanvas.objects[slot].animId = limitX;
								GameCanvas.objects[slot].limitY = limitY;
								GameCanvas.objects[slot].limitMode = -1;
							}
							break;
						}
						case 26: {
							int slot = GameCanvas.pathData[GameCanvas.mapRows++] & 255;
							int anim = GameCanvas.pathData[GameCanvas.mapRows++] & 255;
							GameCanvas.objects[slot].setAnim(anim);
							break;
						}
						case 27: {
							int slot = GameCanvas.pathData[GameCanvas.mapRows++] & 255;
							int baseAnim = GameCanvas.pathData[GameCanvas.mapRows++] & 255;
							int index = GameCanvas.pathData[GameCanvas.mapRows++] & 255;
							// The animation is a base plus a script variable set by opcode 46. For
							// example, base 4 with pathValues[2] = 3 gives setAnim(7).
							GameCanvas.objects[slot].setAnim(baseAnim + GameCanvas.pathValues[index]);
							break;
						}
						case 29: {
							int slot = GameCanvas.pathData[GameCanvas.mapRows++] & 255;
							GameCanvas.objects[slot].update();
							break;
						}
						case 30: {
							int slot = GameCanvas.pathData[GameCanvas.mapRows++] & 255;
							short shortX = readShort(GameCanvas.pathData, GameCanvas.mapRows);
							GameCanvas.mapRows += 2;
							short shortY = readShort(GameCanvas.pathData, GameCanvas.mapRows);
							GameCanvas.mapRows += 2;
							// Unlike opcode 11, the position is set directly in fixed point and is
							// not negated.
							GameCanvas.objects[slot].posX = shortX << 8;
							GameCanvas.objects[slot].posY = shortY << 8;
							break;
						}
						case 33: {
							int slot = GameCanvas.pathData[GameCanvas.mapRows++] & 255;
							int speed = GameCanvas.pathData[GameCanvas.mapRows++] & 255;
							GameCanvas.objects[slot].speed = speed;
							break;
						}
						case 41: {
							// Wait until the object has finished its animation.
							int slot = GameCanvas.pathData[GameCanvas.mapRows++] & 255;
							// An unfinished animation rewinds to this opcode and returns, so the
							// same wait is tried again on the next frame.
							if (!GameCanvas.objects[slot].isFinished()) {
								GameCanvas.mapRows = opPos;
								GameCanvas.mapCols--;
								return;
							}
							break;
						}
						case 42:
							// The byte sets a wait count. Each later call spends one frame of it
							// before any more opcodes are read.
							GameCanvas.mapLayers = GameCanvas.pathData[GameCanvas.mapRows++] & 255;
							break;
						case 43:
							// Java evaluates arguments left to right, so the first byte is the
							// command and the second is its parameter.
							applyCommand(GameCanvas.pathData[GameCanvas.mapRows++] & 255, GameCanvas.pathData[GameCanvas.mapRows++] & 255);
							break;
						case 46: {
							int index = GameCanvas.pathData[GameCanvas.mapRows++] & 255;
							int value = GameCanvas.pathData[GameCanvas.mapRows++] & 255;
							// The stored value is 0 to 255 and is read by opcode 27.
							GameCanvas.pathValues[index] = value;
							break;
						}
						}
					}
				} while (GameCanvas.mapRows != GameCanvas.mapTileCount);
			}
		}
	}

	/**
	 * Nothing is drawn while the bars cover the screen (mapOffsetX of 9 or more).
	 */
	private static void paintObjects() {
		if (GameCanvas.mapOffsetX >= 9) {
			return;
		}
		// Drawing runs from slot 15 down to 0, so lower slots are painted last and appear on top.
		for (int slot = 15; slot >= 0; slot--) {
			if (GameCanvas.objects[slot] != null) {
				GameCanvas.objects[slot].draw(GameCanvas.screenGraphics);
			}
		}
	}

	// Draws the top and bottom bars, sliding them while a transition runs.
	private static void paintFrame() {
		screenGraphics.setClip(0, 0, 176, 208);
		screenGraphics.clipRect(0, 0, 176, 208);
		int topHeight = 52;
		int bottomHeight = 52;
		// mapOffsetX drops by 2 per frame until it reaches 0. Starting at 20, the bars are
		// 104*2/11 = 18 high, then grow to 104*10/11 = 94 at 10 and 8, then 56 at 4. Below 52 they
		// stay at 52, so at 2 they stay at 52.
		if (mapOffsetX > 0) {
			mapOffsetX -= 2;
			if (mapOffsetX < 0) {
				mapOffsetX = 0;
			}
			int size = 104 * (mapOffsetX >= 9 ? 20 - mapOffsetX : mapOffsetX + 2) / 11;
			if (mapOffsetX >= 9) {
				topHeight = size;
				bottomHeight = size;
			} else {
				if (size > 52) {
					topHeight = size;
				}
				if (size > 52) {
					bottomHeight = size;
				}
			}
			// Both bars are marked dirty on every sliding frame, because their height changes.
			dirty2 |= 3;
		}
		// Bit 1 of dirty2 is the top bar and bit 2 the bottom bar. Each bit is cleared when drawn,
		// so a bar is only redrawn when something sets its bit again.
		if ((dirty2 & 1) != 0) {
			dirty2 &= ~1;
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 176, 0 + topHeight);
			screenGraphics.setColor(-16777012);
			screenGraphics.drawLine(0, -1 + topHeight, 176, -1 + topHeight);
			screenGraphics.setColor(-16777097);
			screenGraphics.fillRect(0, -3 + topHeight, 176, 2);
			// pathTarget holds the text id for the top bar, and -1 means no text.
			if (pathTarget != -1) {
				screenGraphics.setColor(4883629);
				iconSprites[14].drawFrame(screenGraphics, 5, 6, 13, 0);
				textRenderer.style = 3;
				textRenderer.drawWrapped(screenGraphics, getText(3, pathTarget), 26, 24, 144, 6);
			}
		}
		if ((dirty2 & 2) != 0) {
			dirty2 &= ~2;
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 208 - bottomHeight, 176, bottomHeight + 0);
			screenGraphics.setColor(-16777012);
			screenGraphics.drawLine(0, 208 - bottomHeight, 176, 208 - bottomHeight);
			screenGraphics.setColor(-16777097);
			screenGraphics.fillRect(0, 209 - bottomHeight, 176, 2);
		}
		// The footer label and soft keys are drawn on every call whenever objects exists, whatever
		// the dirty bits say.
		if (objects != null) {
			textRenderer.style = 3;
			textRenderer.drawString(screenGraphics, getText(2, 188), 88, 207, 33);
			drawSoftKeys(screenGraphics, 47, 46);
		}
	}

	/**
	 * Clears the whole 176x208 screen and draws a 20-pixel band between two lines, with centred
	 * text inside it.
	 */
	private static void paintTitle() {
		screenGraphics.setClip(0, 0, 176, 208);
		screenGraphics.clipRect(0, 0, 176, 208);
		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 0, 176, 208);
		screenGraphics.setColor(-16777012);
		screenGraphics.drawLine(0, 93, 176, 93);
		screenGraphics.drawLine(0, 114, 176, 114);
		screenGraphics.setColor(-16777097);
		screenGraphics.fillRect(0, 94, 176, 20);
		wheelOverlay.style = 3;
		wheelOverlay.drawString(screenGraphics, getText(2, 61), 88, 104, 3);
		textRenderer.style = 3;
	}

	/**
	 * cursorX becomes 256*stage with its low 8 bits cleared. Because 256*stage already has no low
	 * bits, value is always 0; for example, stage 3 gives cursorX 768 and value 0.
	 */
	public static void setStage(int stage) {
		cursorPos = stage;
		cursorX = 256 * cursorPos;
		cursorX = cursorX;
		cursorX &= ~0xff;
		cursorX = cursorX;
		value = 256 * cursorPos - cursorX;
	}

	// Executes one script command with its parameter.
	public static void applyCommand(int opcode, int parameter) {
		// Command bytes from 100 to 199 that have no case of their own go to every active sprite
		// whose id matches.
		switch (opcode) {
		case 2:
			pauseTimer = parameter;
			break;
		case 3:
			pathTarget = parameter;
			dirty2 |= 0x01;
			break;
		case 251:
			// Parameter -1 is ignored during a cutscene, while following the target, or while
			// either host has flag 4. Any other parameter leaves the cutscene and starts that
			// path.
			if (parameter == -1 && (Sprite2.cutsceneActive || followingTarget || Sprite2.menuHost != null && Sprite2.menuHost.hasFlag(4) || Sprite2.dialogHost != null && Sprite2.dialogHost.hasFlag(4))) {
				break;
			}
			leaveCutscene();
			beginPath(parameter, 0);
			break;
		case 255:
			// Uses the same guard as 251, then starts path -1.
			if (Sprite2.cutsceneActive || followingTarget || Sprite2.menuHost != null && Sprite2.menuHost.hasFlag(4) || Sprite2.dialogHost != null && Sprite2.dialogHost.hasFlag(4)) {
				break;
			}
			beginPath(-1, 0);
			break;
		case 254:
			followingTarget = parameter >= 1;
			break;
		case 252:
			dragTicks = parameter;
			cameraY2 = 0;
			break;
		case 231:
			// The parameter is split by decimal digits. 305 gives dragTicks 5 and shift 3, so
			// score = 3*16<<8 = 12288, which updateActors reaches in 8 steps of 1536.
			dragTicks = parameter % 100;
			cameraY2 = 0;
			int shift = parameter / 100;
			if (shift == 0) {
				shift = 1;
			}
			score = shift * 16 << 8;
			musicOn = true;
			// cameraY2 was just set to 0, so the ramp stays off whenever bundle.posY is positive.
			if (-bundle.posY - cameraY2 < 0) {
				musicOn = false;
			}
			break;
		case 230:
			soundEnabled = true;
			break;
		case 253:
			setStage(parameter);
			break;
		case 247:
			// Does nothing while player.vars[16] is 1. Otherwise it enters the hero state and
			// sends the parameter back in as a command with parameter 1.
			if (player.vars[16] == 1) {
				break;
			}
			leaveCutscene();
			enterHeroState();
			dragDelta = 80;
			applyCommand(parameter, 1);
			break;
		case 248:
			if (player.vars[16] == 1) {
				break;
			}
			leaveCutscene();
			// A parameter of 1 or more becomes dragDelta, and 0 or less stops following the
			// target.
			if (parameter >= 1) {
				enterHeroState();
				dragDelta = parameter;
			} else {
				followingTarget = false;
			}
			break;
		case 249:
			Sprite2.heroFlags |= parameter;
			break;
		case 250:
			playSound(parameter);
			break;
		case 240:
			if (player.vars[16] == 1) {
				player.reset();
				player.setAction(123, 1, false);
			}
			break;
		case 241:
			if (parameter != 100) {
				// A normal hit never drops energy below 1 and plays action 88. Exactly 100 may
				// drop energy to 0 with no action. Both cases set pending bit 17.
				player.energy -= parameter;
				if (player.energy <= 0) {
					player.energy = 1;
				}
				player.setAction(88, 1, false);
			} else {
				player.energy -= parameter;
				if (player.energy <= 0) {
					player.energy = 0;
				}
			}
			pendingFlags |= 131072;
			break;
		case 246:
			// Starts the path only while musicOn2 is set.
			if (musicOn2) {
				leaveCutscene();
				beginPath(parameter, 0);
			}
			break;
		default:
			if (opcode >= 100 && opcode <= 199) {
				for (int j = 0; j < activeCount; j++) {
					if (activeSprites[j].id == opcode) {
						activeSprites[j].setParam(parameter);
					}
				}
			}
			break;
		}
	}

	private static void resetLevel() {
		// A running path is ended before the scene is unloaded, then state 38 starts from frame
		// counter 0.
		if (frozen) {
			endPath();
		}
		unloadScene();
		playSound(7);
		state = 38;
		frameCounter = 0;
	}

	// Scores the finished level, stores records and unlocks and moves on to the next level.
	private static void finishLevel() {
		// An unlock bit is chosen only for certain levels and only if it is not already in
		// achievementFlags. Level 0's value 65793 sets bits 0, 8 and 16 together.
		int unlockBit = 0;
		if (cursorOption == 0 && (achievementFlags & 0x10000) == 0) {
			unlockBit = 65793;
		} else if (cursorOption == 1 && (achievementFlags & 0x200) == 0) {
			unlockBit = 512;
		} else if (cursorOption == 2 && (achievementFlags & 0x400) == 0) {
			unlockBit = 1024;
		} else if (cursorOption == 3 && (achievementFlags & 0x800) == 0) {
			unlockBit = 2048;
		} else if (cursorOption == 4 && (achievementFlags & 2) == 0) {
			unlockBit = 2;
		} else if (cursorOption == 6 && (achievementFlags & 4) == 0) {
			unlockBit = 4;
		} else if (cursorOption == 9 && (achievementFlags & 0x20000) == 0) {
			unlockBit = 131072;
		}
		int spareA = 0;
		int spareB = 0;
		int spareC = 0;
		int maxScore;
		if (difficulty2 == 1) {
			int itemCount = player.vars[21];
			int extraCount = player.vars[22];
			// bonusB + bonusC must not be zero, or the division throws ArithmeticException.
			bonusScore = 1000 * (1 + cursorOption) + 20000 * bonusA / (bonusB + bonusC) + 100 * itemCount + 1000 * extraCount - 2000 * animStep;
			maxScore = (1000 * (1 + cursorOption) + 20000 + 100 * bonusA2 + 1000 * bonusB2) * 2;
		} else {
			maxScore = (1000 * (1 + cursorOption) + 10000 + 20000 + 300 * ((bonusB + bonusC) / 2)) * 2;
			// For example, with level 0, bonusA 5, bonusB+bonusC 10, bonusF 2, animStep 1 and
			// bonusD 0, the score is 1000+5000+600-2000+20000 = 24600 and maxScore is
			// (31000+1500)*2 = 65000.
			bonusScore = 1000 * (1 + cursorOption) + 10000 * bonusA / (bonusB + bonusC) + 300 * bonusF - 2000 * animStep;
			if (bonusD > 0) {
				bonusScore += 20000 * bonusE / bonusD;
			} else {
				bonusScore += 20000;
			}
		}
		if (bonusScore < 0) {
			bonusScore = 0;
		}
		bonusScore = bonusScore * (difficulty + 2) / 2;
		// Each test checks whether the score is below 25%, 45%, 75% or 90% of maxScore. With
		// 24600, 98400 is not below 65000 but 54666 is, so animFrame is 1.
		if (bonusScore * 100 / 25 < maxScore) {
			animFrame = 0;
		} else if (bonusScore * 100 / 45 < maxScore) {
			animFrame = 1;
		} else if (bonusScore * 100 / 75 < maxScore) {
			animFrame = 2;
		} else if (bonusScore * 100 / 90 < maxScore) {
			animFrame = 3;
		} else {
			animFrame = 4;
		}
		// Only a strictly higher score replaces the best one, so a tie does not count as a new
		// record.
		if (bonusScore > bestScores[cursorOption]) {
			bestScores[cursorOption] = bonusScore;
			bestRanks[cursorOption] = (byte) animFrame;
			newRecord = true;
		} else {
			newRecord = false;
		}
		// labelOffset is raised to at least the next level number plus one and is capped at 10.
		if (labelOffset <= cursorOption + 1) {
			labelOffset = cursorOption + 2;
		}
		if (labelOffset > 10) {
			labelOffset = 10;
		}
		// The snapshot is taken before this level's unlock is added below.
		achievementFlags = Sprite2.unlockedFlags;
		// After level 9 the game wraps to level 0, and coins are raised to a floor of 30 there or
		// 20 on entering level 1.
		if (cursorOption == 9) {
			cursorOption = 0;
			if (coins < 30) {
				coins = 30;
			}
		} else {
			cursorOption++;
			if (cursorOption == 1 && coins < 20) {
				coins = 20;
			}
		}
		difficulty2 = levelOrder[cursorOption];
		int unlocked = 0;
		// The new state depends on the byte that holds the unlock bit: low byte gives 31, second
		// byte 30, otherwise 32. No new unlock gives 19. Records are saved before the state
		// changes.
		if ((Sprite2.unlockedFlags & unlockBit) == 0 && unlockBit != 0) {
			unlocked = 1;
			Sprite2.unlockedFlags |= unlockBit;
		}
		saveRecords(true);
		if (unlocked != 0) {
			if ((unlockBit & 0xff) != 0) {
				state = 31;
			} else if ((unlockBit & 0xff00) != 0) {
				state = 30;
			} else {
				state = 32;
			}
		} else {
			state = 19;
		}
		frameCounter = 0;
	}

	private static void leaveCutscene() {
		if (Sprite2.cutsceneActive) {
			Sprite2.stopCutscene();
			player.reset();
			player.setAnim(0);
			player.subType = 1;
		}
	}

	private static void enterHeroState() {
		// If animId is not 43, 44, 45 or 47, the player is reset to subType 1 with anim 0, or anim
		// 5 when flag bit 17 is set. Otherwise the player gets subType 4, anim 29 and vars[4]
		// cleared.
		if (player.animId != 43 && player.animId != 45 && player.animId != 47 && player.animId != 44) {
			player.reset();
			player.subType = 1;
			if ((player.flags & 0x20000) == 0) {
				player.setAnim(0);
			} else {
				player.setAnim(5);
			}
		} else {
			player.subType = 4;
			player.setAnim(29);
			player.vars[4] = 0;
		}
		player.flags &= 0xdfffffff;
		if (aux == 0 || aux == 3) {
			aux = 1;
		}
		// Focus is released and the bundle returns to the camera before the offsets below read
		// bundle.posX.
		if (focusSprite != null) {
			focusSprite = null;
			releaseFocus();
			bundle.posX = cameraX;
			bundle.posY = cameraY;
		}
		damageDealt = -bundle.posX;
		damageTaken = player.posY - 29696;
		bundle.posY = -damageTaken;
		followingTarget = true;
	}

	private static void updateActors() {
		// The lists are packed below only if something sets dirtyFlag2 during this frame's ticks.
		dirtyFlag2 = false;
		if (!Sprite2.cutsceneActive) {
			aux2++;
		}
		// The script advances once per frame, and only while frozen.
		if (frozen) {
			updateScene();
		}
		int hasLeader = 0;
		int hasNext = 0;
		// When no living actor of group dragTicks remains, play moves on to the next group if it
		// has living members, otherwise it stops. For example, a dead group 2 with a living group
		// 3 gives dragTicks 3.
		for (int idx = 0; idx < activeCount2; idx++) {
			if (dragTicks != 0 && actorsD[idx].group == dragTicks && actorsD[idx].energy > 0) {
				hasLeader = 1;
			}
			if (dragTicks != 0 && actorsD[idx].group == dragTicks + 1 && actorsD[idx].energy > 0) {
				hasNext = 1;
			}
		}
		if (dragTicks != 0 && hasLeader == 0) {
			if (hasNext != 0) {
				dragTicks++;
			} else {
				dragTicks = 0;
				musicOn = false;
			}
		}
		// cameraY2 rises by 1536 per frame up to score, then drops back to 0 and rises again.
		if (musicOn) {
			if (cameraY2 < score) {
				cameraY2 += 1536;
			} else {
				cameraY2 = 0;
			}
		}
		Sprite2 sprite;
		// Types 7 and 28 are ticked in a first pass, before all other sprites. Sprites with
		// removal bit 19 set are skipped in both passes.
		for (int idx = 0; idx < activeCount; idx++) {
			if (((sprite = activeSprites[idx]).type == 7 || sprite.type == 28) && (sprite.flags & 524288) == 0 && ((sprite.flags & 1073741824) != 0 || sprite.hasFlag(1))) {
				sprite.tickLogic();
			}
		}
		for (int idx = 0; idx < activeCount; idx++) {
			// During a cutscene most sprites tick only when frameTick is a multiple of 3, while
			// the listed types tick every frame. While frozen outside attract mode, type 18954 is
			// not ticked.
			if ((sprite = activeSprites[idx]).type != 7 && sprite.type != 28 && (sprite.flags & 524288) == 0 && (!Sprite2.cutsceneActive || absoluteValue(frameTick) % 3 == 0 || sprite.type == 18954 || sprite.type == 8 || sprite.type == 1047 || sprite.type == 1042 && player.type == 18954 && player.vars[25] == 1 || sprite.type == 1050 || sprite.type == 1046 || sprite.type == 1045 || sprite.type == 25 || sprite.type == 19224 && sprite.subType == 7 || sprite.type == 19211 && (sprite.subType == 3 || sprite.subType == 2 || sprite.subType == 0)) && (!frozen || attractMode || sprite.type != 18954) && ((sprite.flags & 1073741824) != 0 || sprite.hasFlag(1))) {
				sprite.tickLogic();
			}
		}
		if (dirtyFlag2) {
			// Drop removed sprites and close the gaps in both lists.
			int w = 0;
			for (int idx = 0; idx < activeCount; idx++) {
				if ((activeSprites[idx].flags & 524288) != 0) {
					activeSprites[idx] = null;
				} else {
					if (w != idx) {
						activeSprites[w] = activeSprites[idx];
						activeSprites[idx] = null;
					}
					w++;
				}
			}
			activeCount = w;
			int n = 0;
			// actorsD is packed the same way, so both lists and their counts stay in step with the
			// removal bit.
			for (int idx = 0; idx < activeCount2; idx++) {
				if ((actorsD[idx].flags & 524288) != 0) {
					actorsD[idx] = null;
				} else {
					if (n != idx) {
						actorsD[n] = actorsD[idx];
						actorsD[idx] = null;
					}
					n++;
				}
			}
			activeCount2 = n;
		}
	}
}
