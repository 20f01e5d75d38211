/*
 * Loads level resources and runs the scripted task sequences of a level, keeping all state in
 * static fields. A tile sheet is read from a library and cut into sky images. Placement records
 * become level objects, and checkpoint snapshots of object states are restored when the same stage
 * loads again. A task script is a chain of length-prefixed blocks: startTask finds a block, and
 * updateTask interprets its opcodes frame by frame, driving up to 16 task objects and easing a
 * task camera toward a target. runCommand is the dispatcher that both scripts and level loading
 * call, and endTask and leaveTask hand control back.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so all callers share one set of game state.
 */
public final class ResourceLoader extends Canvas implements Runnable {

	public static String jarFilename = "MI3";
	public static String[] textData;
	public static int bgSpeed;
	public static int bgScrollOffset;
	public static int bgScrollLimit;
	public static boolean scanKey;
	public static boolean bgScrolling;
	public static int exitGame;
	public static int gameState;
	public static int frameIndex = 0;
	public static int scale;
	public static int scaleBase;
	public static int scaleRemainder;
	public static Sprite menuFont;
	public static Sprite bigFont;
	public static Sprite tileSheet;
	public static Sprite[] spriteSheets;
	public static GameObject camera;
	public static GameObject spriteObj2;
	public static boolean cutscenesEnabled = true;
	/**
	 * Bit 1 asks paintTaskFrame to redraw the top bar and bit 2 the bottom bar; starting with all
	 * bits set makes the first paint draw both.
	 */
	public static int redrawFlags = -1;
	public static int[] valueTable;
	public static int secretAreaIndex2;
	public static Graphics gameScreenGfx;
	public static int stage;
	public static int level;
	public static int counterSecondary;
	public static int counterPrimary;
	public static int[] objectTypes;
	public static int cargoSize;
	public static int cargoCapacity;
	public static int contactMsgTimer;
	public static int menuY;
	public static int menuScroll;
	public static int msgBoxState;
	public static int shopped;
	public static int hp;
	public static int pageSize;
	public static int spriteIdx;
	public static int salesMsg;
	public static int vIndex;
	public static int updateFlags;
	public static int diff;
	public static int sndLoops;
	public static int effectTimer;
	/**
	 * Only the first horizontalScrollY entries are read by the loops here, so that field serves as
	 * the count of this array.
	 */
	public static GameObject[] sprites;
	public static int horizontalScrollY;
	public static GameObject[] actors;
	public static int actorCount;
	public static short[] skyTileIds;
	public static Image[] imgSkySprites;
	public static int playMode;
	/**
	 * Each entry starts with the object id, which secretArea matches against the live objects when
	 * restoring.
	 */
	public static int[][] savedSpriteStates;
	public static int savedStateCount;
	public static int savedStage;
	public static int screenScrollSpeed;
	/**
	 * Fixed-point with 8 fractional bits (tile << 8); -1 in both coordinates means no checkpoint,
	 * so incEntList takes the start from the placement data.
	 */
	public static int checkpointX;
	public static int checkpointY;
	public static boolean checkpointFacing;
	public static int contactMsg;
	/**
	 * Index 0 is 1 once setCheckpoint has run and 0 after resetCheckpoint; the other slots hold a
	 * snapshot of the player's values.
	 */
	public static int[] linkedPgsSprites;
	public static boolean loadingObjects;
	public static int objectLoadCounter;
	public static int progressCount;
	public static int[] progressValues;
	public static int savedProgressCount;
	public static int[] savedProgressValues;
	public static int playerPlaced;
	public static byte[] bgEntities;
	/**
	 * Byte 0 is skipped; after it come blocks, each led by a 2-byte length that startTask walks
	 * over.
	 */
	public static byte[] taskScript;
	public static boolean taskActive;
	public static boolean sliding;
	/**
	 * Counts down from 19 while a task opens; at 9 or above updateTask does not advance the script
	 * and task objects are not painted.
	 */
	public static int status;
	public static int taskIndex;
	public static int taskOffset;
	/**
	 * Exclusive end of the current block; taskPos runs from taskOffset up to this value.
	 */
	public static int taskEnd;
	public static int taskPos;
	public static int taskStepCount;
	public static int taskWait;
	/**
	 * The task camera eases from here toward taskTargetX/Y over taskCamSteps frames.
	 */
	public static int taskCamX;
	public static int taskCamY;
	public static int taskTargetX;
	public static int taskTargetY;
	public static int taskCamSteps;
	/**
	 * Sixteen object slots owned by the running task; they are created in startTask and dropped in
	 * endTask.
	 */
	public static GameObject[] powStore;
	/**
	 * Thirty-two task variables, set by opcode 46 and read by opcode 27.
	 */
	public static int[] weaponsPURList;
	public static int selIndex;
	/**
	 * -1 means no caption; any other value is the text index paintTaskFrame shows in the top bar.
	 */
	public static int fpsLimit;
	public static boolean scriptLock;
	public static int markerX;
	public static int markerY;
	public static int cameraX;
	public static int cameraY;
	public static int keysActive;

	// Run-length decoder: a set high bit marks a literal run, otherwise the next byte is repeated
	private static byte[] decompressRle(byte[] that, int ln) {
		// Input ends when every byte has been consumed; any unfilled tail of the ln-byte result
		// stays zero.
		byte[] result = new byte[ln];
		int position2 = 0;
		int position3 = 0;
		int length = that.length;
		do {
			if (position2 >= length) {
				return result;
			}
			// The low 7 bits give the run count, so a run is at most 127 bytes. Example: 0x03 0x41
			// writes three 0x41 bytes, while 0x82 0x01 0x02 copies the two bytes 0x01 0x02.
			int length2 = that[position2++] & 0xff;
			if ((length2 & 0x80) == 0) {
				length2 &= 0x7f;
				byte b = that[position2++];
				while (length2-- > 0) {
					result[position3++] = b;
				}
			} else {
				length2 &= 0x7f;
				while (length2-- > 0) {
					result[position3++] = that[position2++];
				}
			}
		} while (true);
	}

	// Loads the tile sheet of the current level
	private static void incNumTrn() {
		// The library name is "/t" followed by the level number, so level 2 opens "/t2"; entry 0
		// of it holds the sheet.
		openLibrary(new StringBuffer().append("/t").append(level).toString(), false);
		tileSheet = new Sprite();
		tileSheet.load(readLibraryEntry(0, false), 0);
		closeLibrary();
	}

	private static void precacheSkyTiles() {
		try {
			imgSkySprites = new Image[skyTileIds.length];
			for (int j = 0; j < skyTileIds.length; j++) {
				// A negative id leaves a null slot in imgSkySprites.
				if (skyTileIds[j] >= 0) {
					imgSkySprites[j] = tileSheet.getImage(skyTileIds[j]);
				}
			}
			// The sheet is released once its images are cut out, so incNumTrn must run again
			// before another call here.
			tileSheet = null;
			System.gc();
			return;
		} catch (Exception localException) {
			System.out.println("PrecacheSkyTiles()");
			localException.printStackTrace();
			return;
		}
	}

	// Creates the level objects from the placement data
	private static void incEntList() {
		objectLoadCounter = 0;
		loadingObjects = true;
		int pos = 0;
		// A record holds at most 17 values, so its count byte must not exceed 17.
		int[] values = new int[17];
		int[] params = new int[14];
		byte[] data = bgEntities;
		playerPlaced = 0;
		while (pos < data.length) {
			for (int j = 0; j < 17; j++) {
				values[j] = 0;
			}
			int count = data[pos++] & 0xff;
			for (int j = 0; j < count; j++) {
				// Little-endian 16-bit values, sign-extended by the short cast. Example: 03 05 00
				// 0A 00 FF FF gives 5, 10 and -1.
				values[j] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
			}
			// values[1] and values[2] are tile coordinates, and values[3..16] are passed on as the
			// 14 params.
			int objectId = values[0];
			try {
				int tileX = values[1];
				int tileY = values[2];
				for (int j = 0; j < 14; j++) {
					params[j] = values[j + 3];
				}
				int spriteId = -1;
				int variant = -1;
				if (objectId != 0 && objectId != 25) {
					// objectTypes packs the sprite id in bits 8 to 23 and a variant in the low
					// byte, so 0x000305 gives sprite 3 and variant 5; 255 means no variant and 254
					// asks levelObjectVariant.
					spriteId = objectTypes[objectId] >> 8 & 0xffff;
					if ((variant = objectTypes[objectId] & 0xff) == 255) {
						variant = -1;
					} else if (variant == 254) {
						variant = levelObjectVariant();
					}
				} else {
					// the player start
					playerPlaced = 1;
					// The placement position is used only when no checkpoint is set; otherwise the
					// position stored by setCheckpoint wins.
					if (checkpointX == -1 && checkpointY == -1) {
						checkpointX = tileX << 8;
						checkpointY = tileY << 8;
						checkpointFacing = params[0] != 0;
					}
					resetObject(spriteObj2);
					if (objectId == 25) {
						spriteObj2.init(20510, checkpointX, checkpointY, checkpointFacing, 0, 0);
						// The camera is the negated player position plus a fixed offset, copied
						// into cameraX/Y so the view starts settled.
						camera.posX = -spriteObj2.posX + 23808;
						camera.posY = -spriteObj2.posY + 23552;
						cameraX = camera.posX;
						cameraY = camera.posY;
					} else {
						spriteObj2.init(18954, checkpointX, checkpointY, checkpointFacing, params[1], params[2]);
						centerCamera();
						camera.posX = cameraX;
						camera.posY = cameraY;
					}
					markerY = -1;
					markerX = -1;
				}
				if (spriteId >= 0) {
					// The new object is not kept in a variable here.
					new GameObject(spriteId, variant, tileX, tileY, params);
				}
			} catch (Exception localException) {
				System.out.println(new StringBuffer().append("error for object ").append(objectId).toString());
				localException.printStackTrace();
			}
		}
		loadingObjects = false;
		// Runs after every object exists, because restoring matches saved states to objects by id.
		secretArea();
		if (contactMsg != 0) {
			runCommand(contactMsg, 1);
		}
		System.gc();
	}

	/**
	 * Gives the variant for placement types marked 254: 9 on level 0, 10 on level 2 and 11 on
	 * every other level.
	 */
	public static int levelObjectVariant() {
		if (level == 0) {
			return 9;
		}
		if (level == 2) {
			return 10;
		}
		return 11;
	}

	private static void resetCheckpoint() {
		// With -1 in both coordinates, the next incEntList takes the player start from the
		// placement data.
		checkpointX = -1;
		checkpointY = -1;
		checkpointFacing = false;
		contactMsg = 0;
		savedSpriteStates = null;
		progressCount = 0;
		savedStateCount = 0;
		savedProgressCount = 0;
		linkedPgsSprites[0] = 0;
	}

	// Saves the state of the level objects for a later restart
	private static void saveCheckpoint() {
		savedStage = stage;
		savedStateCount = 0;
		// Room for 232 saved states per checkpoint.
		savedSpriteStates = new int[232][];
		System.gc();
		for (int j = 0; j < horizontalScrollY; j++) {
			// Objects of type 19211 are kept only in states 2, 3 or 13, and types 20510, 18954,
			// 1042, 1043 and 1053 are never saved.
			if ((sprites[j].type == 19211 && (sprites[j].state == 3 || sprites[j].state == 2 || sprites[j].state == 13) || sprites[j].type != 19211)
					&& sprites[j].type != 20510 && sprites[j].type != 18954 && sprites[j].type != 1042 && sprites[j].type != 1043
					&& sprites[j].type != 1053) {
				savedSpriteStates[savedStateCount] = sprites[j].saveState();
				savedStateCount++;
			}
		}
		// Progress values are copied only when the player object is not of type 20510; secretArea
		// applies the same test when restoring.
		if (spriteObj2.type != 20510) {
			for (int l = 0; l < progressCount; l++) {
				savedProgressValues[l] = progressValues[l];
			}
			savedProgressCount = progressCount;
		}
		// secretAreaIndex2 is stashed in screenScrollSpeed here and copied back by secretArea.
		screenScrollSpeed = secretAreaIndex2;
	}

	// Restores the state saved by saveCheckpoint when the same stage is reloaded
	private static void secretArea() {
		// Restores only when the stage now loading is the one that was saved.
		if (savedStage != stage) {
			return;
		}
		if (spriteObj2.type != 20510) {
			for (int j = 0; j < savedProgressCount; j++) {
				progressValues[j] = savedProgressValues[j];
			}
			progressCount = savedProgressCount;
		}
		for (int l = 0; l < horizontalScrollY; l++) {
			// Every saved entry whose id matches is applied, so duplicate ids are applied in the
			// order they were saved.
			for (int i1 = 0; i1 < savedStateCount; i1++) {
				if (savedSpriteStates[i1][0] == sprites[l].id) {
					sprites[l].restoreState(savedSpriteStates[i1]);
				}
			}
		}
		secretAreaIndex2 = screenScrollSpeed;
	}

	public static void setCheckpoint(int tileX, int tileY, boolean facing, int taskId) {
		// Tiles become fixed-point, so tile 3 gives 768.
		checkpointX = tileX << 8;
		checkpointY = tileY << 8;
		checkpointFacing = facing;
		contactMsg = taskId;
		// A player of type 20510 stores a fixed snapshot instead of reading its properties.
		if (spriteObj2.type == 20510) {
			linkedPgsSprites[0] = 1;
			linkedPgsSprites[1] = 0;
			linkedPgsSprites[2] = 0;
			linkedPgsSprites[3] = 1;
		} else {
			linkedPgsSprites[0] = 1;
			linkedPgsSprites[1] = spriteObj2.properties[5];
			linkedPgsSprites[2] = spriteObj2.properties[6];
			linkedPgsSprites[3] = spriteObj2.properties[13];
			linkedPgsSprites[4] = spriteObj2.properties[14];
			linkedPgsSprites[5] = spriteObj2.properties[15];
			linkedPgsSprites[6] = spriteObj2.properties[16];
			linkedPgsSprites[7] = spriteObj2.health;
			linkedPgsSprites[8] = spriteObj2.properties[23];
			linkedPgsSprites[9] = counterPrimary;
			linkedPgsSprites[10] = counterSecondary;
		}
		// Runs last so that the snapshot shows the objects as they are at the moment the
		// checkpoint is reached.
		saveCheckpoint();
	}

	// Starts the scripted task with the given index; a negative index only shows the loading frame
	public static void startTask(int svId, int tradeMode) {
		// status is set to 19 only when no task is running, so starting a task from inside a task
		// keeps the current letterbox.
		if (!taskActive) {
			taskActive = true;
			status = 19;
		}
		// A negative id sets taskIndex to -1, and updateTask then draws the loading screen and
		// leaves through leaveTask.
		if (svId < 0) {
			taskIndex = -1;
			spriteObj2.flags |= 0x20000000;
			// Clearing the low 8 bits snaps the camera down to a whole unit.
			taskCamX = camera.posX & ~0xff;
			taskCamY = camera.posY & ~0xff;
			taskTargetX = 0;
			taskTargetY = 0;
			taskCamSteps = 0;
			return;
		}
		taskIndex = 0;
		taskOffset = 1;
		taskEnd = readShort(taskScript, taskOffset);
		// Each hop skips the 2 length bytes and the body. Example: with blocks of length 5 and 3
		// and svId 1, the offset goes 1 to 8, the body starts at 10 and taskEnd becomes 13.
		while (taskIndex < svId) {
			taskIndex++;
			taskOffset += 2 + taskEnd;
			taskEnd = readShort(taskScript, taskOffset);
		}
		taskOffset += 2;
		taskEnd += taskOffset;
		taskPos = taskOffset;
		taskStepCount = 0;
		taskWait = 0;
		spriteObj2.flags |= 0x20000000;
		taskCamX = camera.posX & ~0xff;
		taskCamY = camera.posY & ~0xff;
		taskTargetX = 0;
		taskTargetY = 0;
		taskCamSteps = 0;
		powStore = new GameObject[16];
		weaponsPURList = new int[32];
		updateFlags = -1;
		if (tradeMode == 1) {
			sliding = true;
		} else {
			sliding = false;
		}
		// With sliding set and status 9, updateTask returns at once; the camera is pinned where it
		// is and status jumps to 8, which skips the opening countdown.
		if (sliding) {
			status = 9;
			updateTask();
			taskTargetX = camera.posX;
			taskTargetY = camera.posY;
			taskCamX = taskTargetX;
			taskCamY = taskTargetY;
			taskCamSteps = 0;
			status = 8;
		}
		// Task 1 in playMode 0 also skips the countdown: the status-9 call sets the player flags,
		// then one real frame runs at status 8.
		if (svId == 1 && playMode == 0) {
			status = 9;
			updateTask();
			status = 8;
			updateTask();
		}
	}

	private static void endTask() {
		if (!taskActive) {
			return;
		}
		taskActive = false;
		sliding = false;
		fpsLimit = -1;
		spriteObj2.flags |= 0x80000000;
		// Clears the 0x20000000 flag set by startTask and the 0x800000 flag set during the task.
		spriteObj2.flags &= 0xdfffffff;
		spriteObj2.flags &= ~0x800000;
		spriteObj2.state = 1;
		spriteObj2.setAnimation(0);
		for (int j = 0; j < actorCount; j++) {
			actors[j].flags &= ~0x800000;
		}
		// The object in slot 0 hands its facing bit and position back to the player; Y is raised
		// by 1792, which is seven units in the same 8-bit fixed-point scale.
		if (powStore != null && powStore[0] != null) {
			if ((powStore[0].flags & 1) != 0) {
				spriteObj2.flags |= 1;
			} else {
				spriteObj2.flags &= ~1;
			}
			spriteObj2.posX = powStore[0].posX;
			spriteObj2.posY = powStore[0].posY - 1792;
		}
		powStore = null;
		weaponsPURList = null;
		setControlState(2);
	}

	// Runs one frame of the current task script
	private static void updateTask() {
		if (status == 9 && !sliding) {
			spriteObj2.flags &= 0x7fffffff;
			spriteObj2.flags |= 0x800000;
		}
		// The loading frame is shown only once the opening countdown has reached 9 or below.
		if (taskIndex == -1) {
			if (status <= 9) {
				paintLoadingScreen();
				drawButtonLabels(0);
				leaveTask();
			}
			return;
		}
		if (status >= 9) {
			return;
		}
		// At status 0 selIndex counts frames down; when it reaches 0 the caption is cleared and
		// the top bar is redrawn.
		if (status == 0 && selIndex > 0) {
			selIndex--;
			if (selIndex == 0) {
				fpsLimit = -1;
				redrawFlags |= 1;
			}
		}
		// The end is reached only when the cursor is at the block end and no wait is pending; the
		// camera then snaps to the task camera.
		if (taskPos == taskEnd && taskWait == 0) {
			endTask();
			cameraX = taskCamX;
			cameraY = taskCamY;
			camera.posX = taskCamX;
			camera.posY = taskCamY;
			return;
		}
		if ((keysActive & 0x8000) != 0 && !sliding) {
			fpsLimit = -1;
			setControlState(2);
			// Skips the script by running frames until it is finished; the task itself ends on the
			// next call, through the check above.
			while (taskPos != taskEnd || taskWait != 0) {
				updateTask();
			}
			return;
		}
		if ((keysActive & 0x4020) != 0 && !sliding) {
			fpsLimit = -1;
			setControlState(2);
			// Fast-forwards until the script finishes or a caption is set (fpsLimit no longer -1),
			// keeping the camera on the task camera at each step.
			while ((taskPos != taskEnd || taskWait != 0) && fpsLimit == -1) {
				updateTask();
				cameraX = taskCamX;
				cameraY = taskCamY;
				camera.posX = taskCamX;
				camera.posY = taskCamY;
			}
			return;
		}
		if (taskCamSteps > 0) {
			// Each frame moves 1/steps of the remaining distance, so the camera lands exactly on
			// the target. Example: from 0 toward 300 in 3 steps gives 100, then 200, then 300.
			taskCamX = ((taskCamSteps - 1) * taskCamX + taskTargetX) / taskCamSteps;
			taskCamY = ((taskCamSteps - 1) * taskCamY + taskTargetY) / taskCamSteps;
			taskCamSteps--;
		}
		for (int j = 0; j < 16; j++) {
			GameObject obj;
			// Objects flagged 0x20000000 are frozen; those flagged 0x8000000 are stopped with zero
			// velocity once they arrive.
			if ((obj = powStore[j]) != null && (obj.flags & 0x20000000) == 0) {
				if ((obj.flags & 0x8000000) != 0 && obj.hasArrived()) {
					obj.stop();
					obj.velX = 0;
					obj.velY = 0;
				}
				obj.update();
			}
		}
		// Runs opcodes until a wait, a blocking arrival check or the block end, so several instant
		// opcodes can run in one frame.
		do {
			if (taskWait > 0) {
				taskWait--;
				return;
			}
			if (taskPos >= taskEnd) {
				return;
			}
			int opStart = taskPos;
			byte opcode = taskScript[taskPos++];
			taskStepCount++;
			switch (opcode) {
				case 11: // move the camera
					{
						short targetX = readShort(taskScript, taskPos);
						taskPos += 2;
						short targetY = readShort(taskScript, taskPos);
						taskPos += 2;
						int steps = taskScript[taskPos++] & 0xff;
						// The camera position is the negated world position in fixed-point, so the
						// target is negated and shifted; 0 steps jumps at once.
						taskTargetX = -(targetX << 8);
						taskTargetY = -(targetY << 8);
						if (steps == 0) {
							taskCamX = taskTargetX;
							taskCamY = taskTargetY;
						}
						taskCamSteps = steps;
						break;
					}
				case 21: // create a task object
					{
						int slot = taskScript[taskPos++] & 0xff;
						// The second byte of the operand is skipped.
						taskPos++;
						int spriteId = taskScript[taskPos++] & 0xff;
						short x = readShort(taskScript, taskPos);
						taskPos += 2;
						short y = readShort(taskScript, taskPos);
						taskPos += 2;
						int animation = taskScript[taskPos++] & 0xff;
						powStore[slot] = new GameObject(spriteId, x, y, animation);
						if (spriteId == 0) {
							powStore[slot].flags |= 0x4000000;
						}
						break;
					}
				case 22: // remove a task object
					{
						int slot = taskScript[taskPos++] & 0xff;
						powStore[slot] = null;
						break;
					}
				case 23: // set flags
					{
						int slot = taskScript[taskPos++] & 0xff;
						int mask = readInt(taskScript, taskPos);
						taskPos += 4;
						powStore[slot].flags |= mask;
						break;
					}
				case 24: // clear flags
					{
						int slot = taskScript[taskPos++] & 0xff;
						int mask = readInt(taskScript, taskPos);
						taskPos += 4;
						powStore[slot].flags &= ~mask;
						break;
					}
				case 25: // set the destination
					{
						int slot = taskScript[taskPos++] & 0xff;
						int destX;
						// 255 leaves an axis unset; when both axes are unset the destination mode
						// is cleared instead.
						if ((destX = taskScript[taskPos++] & 0xff) == 255) {
							destX = -1;
						}
						int destY;
						if ((destY = taskScript[taskPos++] & 0xff) == 255) {
							destY = -1;
						}
						if (destX < 0 && destY < 0) {
							powStore[slot].destMode = 0;
							break;
						}
						powStore[slot].destX = destX;
						powStore[slot].destY = destY;
						powStore[slot].destMode = -1;
						break;
					}
				case 26: // set the animation
					{
						int slot = taskScript[taskPos++] & 0xff;
						int animation = taskScript[taskPos++] & 0xff;
						powStore[slot].setAnimation(animation);
						break;
					}
				case 27: // set the animation offset by a task variable
					{
						int slot = taskScript[taskPos++] & 0xff;
						int animation = taskScript[taskPos++] & 0xff;
						int variable = taskScript[taskPos++] & 0xff;
						// The animation is offset by a task variable: animation 4 with a variable
						// value of 2 plays 6.
						powStore[slot].setAnimation(animation + weaponsPURList[variable]);
						break;
					}
				case 29:
					{
						int slot = taskScript[taskPos++] & 0xff;
						powStore[slot].stop();
						break;
					}
				case 30: // set the position
					{
						int slot = taskScript[taskPos++] & 0xff;
						short x = readShort(taskScript, taskPos);
						taskPos += 2;
						short y = readShort(taskScript, taskPos);
						taskPos += 2;
						powStore[slot].posX = x << 8;
						powStore[slot].posY = y << 8;
						break;
					}
				case 33:
					{
						int slot = taskScript[taskPos++] & 0xff;
						int value = taskScript[taskPos++] & 0xff;
						powStore[slot].speed = value;
						break;
					}
				case 41: // wait until the object has arrived
					{
						int slot = taskScript[taskPos++] & 0xff;
						if (!powStore[slot].hasArrived()) {
							// Rewinds to the opcode and undoes the step count so that the same
							// check is retried next frame.
							taskPos = opStart;
							taskStepCount--;
							return;
						}
						break;
					}
				case 42: // wait a number of frames
					{
						int frames;
						// The wait is counted down at the top of the loop, so n holds the script
						// for n frames.
						taskWait = frames = taskScript[taskPos++] & 0xff;
						break;
					}
				case 43:
					// Java evaluates arguments left to right, so the command byte is read before
					// its value.
					runCommand(taskScript[taskPos++] & 0xff, taskScript[taskPos++] & 0xff);
					break;
				case 46: // set a task variable
					{
						int variable = taskScript[taskPos++] & 0xff;
						int value = taskScript[taskPos++] & 0xff;
						weaponsPURList[variable] = value;
						break;
					}
				// An unknown opcode uses up only its own byte.
				default:
					break;
			}
		} while (taskPos != taskEnd);
	}

	private static void paintTaskObjects() {
		if (status >= 9) {
			return;
		}
		try {
			// Drawn from slot 15 down, so lower slots appear on top.
			for (int j = 15; j >= 0; j--) {
				if (powStore[j] != null) {
					powStore[j].paint(gameScreenGfx);
				}
			}
			return;
		} catch (Exception localException) {
			System.out.println("PaintTaskObjects()");
			localException.printStackTrace();
			return;
		}
	}

	// Draws the letterbox bars around a running task
	private static void paintTaskFrame() {
		gameScreenGfx.setClip(0, 0, 128, 116);
		int topHeight = 34;
		int bottomHeight = 20;
		if (status > 0) {
			// Each paint moves status down by 2, stopping at 0; the letterbox animation is driven
			// by this countdown.
			status -= 2;
			if (status < 0) {
				status = 0;
			}
			// From 9 upward the bars grow toward half the screen: status 17 gives 58*3/11 = 15,
			// and status 9 gives 58, so they meet. Below 9 they shrink: status 7 gives 47 and
			// status 3 gives 27, and heights never go under 34 on top or 20 below.
			int size = 58 * (status >= 9 ? 20 - status : status + 2) / 11;
			if (status >= 9) {
				topHeight = size;
				bottomHeight = size;
			} else {
				if (size > 34) {
					topHeight = size;
				}
				if (size > 20) {
					bottomHeight = size;
				}
			}
			// During the animation both bars are redrawn every frame.
			redrawFlags |= 3;
		}
		if ((redrawFlags & 1) != 0) {
			redrawFlags &= ~1;
			gameScreenGfx.setColor(0);
			gameScreenGfx.fillRect(0, 0, 128, 0 + topHeight);
			gameScreenGfx.setColor(-16777012);
			gameScreenGfx.drawLine(0, -1 + topHeight, 128, -1 + topHeight);
			gameScreenGfx.setColor(-16777097);
			gameScreenGfx.fillRect(0, -3 + topHeight, 128, 2);
			if (fpsLimit != -1) {
				gameScreenGfx.setColor(4883629);
				spriteSheets[14].drawFrame(gameScreenGfx, 5, 2, 7, 0);
				menuFont.textStyle = 3;
				menuFont.textScroll = 0;
				menuFont.drawTextBox(gameScreenGfx, getText(3, fpsLimit), 15, 16, 113, 6);
				menuFont.endText();
			}
		}
		if ((redrawFlags & 2) != 0) {
			redrawFlags &= ~2;
			gameScreenGfx.setColor(0);
			gameScreenGfx.fillRect(0, 116 - bottomHeight, 128, bottomHeight + 0);
			gameScreenGfx.setColor(-16777012);
			gameScreenGfx.drawLine(0, 116 - bottomHeight, 128, 116 - bottomHeight);
			gameScreenGfx.setColor(-16777097);
			gameScreenGfx.fillRect(0, 117 - bottomHeight, 128, 2);
		}
		// The label and soft keys appear only while a started task owns its object slots.
		if (powStore != null) {
			menuFont.textStyle = 3;
			menuFont.drawText(gameScreenGfx, getText(2, 194), 64, 115, 33);
			drawSoftKeys(gameScreenGfx, 46, 47);
		}
	}

	/**
	 * Covers the play area and draws a band with a centred title text.
	 */
	private static void paintLoadingScreen() {
		gameScreenGfx.setClip(0, 0, 128, 116);
		gameScreenGfx.setColor(0);
		gameScreenGfx.fillRect(0, 0, 128, 116);
		gameScreenGfx.setColor(-16777012);
		gameScreenGfx.drawLine(0, 47, 128, 47);
		gameScreenGfx.drawLine(0, 68, 128, 68);
		gameScreenGfx.setColor(-16777097);
		gameScreenGfx.fillRect(0, 48, 128, 20);
		bigFont.textStyle = 3;
		bigFont.drawText(gameScreenGfx, getText(2, 61), 64, 58, 3);
		menuFont.textStyle = 3;
	}

	public static void setScale(int value) {
		scale = value;
		scaleBase = 256 * scale;
		// The value is taken to 11/16, rounded down to a multiple of 256 and mapped back. Example:
		// scale 3 gives 768, then 528, then 512, then 744, leaving a remainder of 24.
		scaleBase = scaleBase * 11 >> 4;
		scaleBase &= ~0xff;
		scaleBase = (scaleBase << 4) / 11;
		scaleRemainder = 256 * scale - scaleBase;
	}

	// Executes a script command with its argument
	public static void runCommand(int command, int value) {
		if (command == 2) {
			selIndex = value;
			return;
		}
		if (command == 3) {
			fpsLimit = value;
			redrawFlags |= 1;
			return;
		}
		// Commands 100 to 199 trigger every object whose group equals the command.
		if (command >= 100 && command <= 199) {
			for (int j = 0; j < horizontalScrollY; j++) {
				if (sprites[j].group == command) {
					sprites[j].trigger(value);
				}
			}
		} else if (command == 240) {
			if (spriteObj2.properties[16] == 1) {
				spriteObj2.release();
				spriteObj2.showEffect(123, 1, false);
				return;
			}
		} else {
			if (command == 241) {
				// A value of 100 can bring health to 0; any other damage leaves at least 1 health
				// and shows effect 88.
				if (value != 100) {
					spriteObj2.health -= value;
					if (spriteObj2.health <= 0) {
						spriteObj2.health = 1;
					}
					spriteObj2.showEffect(88, 1, false);
				} else {
					spriteObj2.health -= value;
					if (spriteObj2.health <= 0) {
						spriteObj2.health = 0;
					}
				}
				updateFlags |= 0x20000;
				return;
			}
			if (command == 250) {
				playSound(value);
				return;
			}
			if (command == 251) {
				// A value of -1 is ignored during a transition, a script lock or while a linked
				// object has flag 4; otherwise -1 reaches startTask and shows the loading frame.
				if (value == -1 && (GameObject.transitionActive || scriptLock || GameObject.primaryLink != null && GameObject.primaryLink.hasFlag(4) || GameObject.secondaryLink != null && GameObject.secondaryLink.hasFlag(4))) {
					return;
				}
				resetEffect();
				startTask(value, 0);
				return;
			}
			if (command == 246) {
				if (cutscenesEnabled) {
					resetEffect();
					startTask(value, 0);
					return;
				}
			} else {
				if (command == 255) {
					if (!GameObject.transitionActive && !scriptLock && (GameObject.primaryLink == null || !GameObject.primaryLink.hasFlag(4)) && (GameObject.secondaryLink == null || !GameObject.secondaryLink.hasFlag(4))) {
						startTask(-1, 0);
						return;
					}
					return;
				}
				if (command == 254) {
					scriptLock = value >= 1;
					return;
				}
				if (command == 252) {
					bgSpeed = value;
					bgScrollOffset = 0;
					return;
				}
				if (command == 231) {
					// The value packs the speed in its last two digits and a factor in the
					// hundreds: 305 gives speed 5 and a limit of 3*16<<8 = 12288, and a factor of
					// 0 counts as 1.
					bgSpeed = value % 100;
					bgScrollOffset = 0;
					int factor;
					if ((factor = value / 100) == 0) {
						factor = 1;
					}
					bgScrollLimit = factor * 16 << 8;
					bgScrolling = true;
					// Scrolling is turned off at once when -camera.posY minus the offset is
					// negative.
					if (-camera.posY - bgScrollOffset < 0) {
						bgScrolling = false;
						return;
					}
				} else {
					if (command == 230) {
						scanKey = true;
						return;
					}
					if (command == 253) {
						setScale(value);
						return;
					}
					if (command == 247) {
						if (spriteObj2.properties[16] == 1) {
							return;
						}
						resetEffect();
						startEffect();
						// Starts the effect for 80 frames, then runs the value as a command with
						// argument 1.
						effectTimer = 80;
						runCommand(value, 1);
						return;
					}
					if (command == 248) {
						if (spriteObj2.properties[16] == 1) {
							return;
						}
						resetEffect();
						if (value >= 1) {
							startEffect();
							effectTimer = value;
							return;
						}
						// A value below 1 stops the effect and releases the script lock.
						scriptLock = false;
						return;
					}
					if (command == 249) {
						// Bits are only ever added to the global flags here; commands that are not
						// handled are ignored.
						GameObject.globalFlags |= value;
					}
				}
			}
		}
	}

	private static void leaveTask() {
		if (taskActive) {
			// Ends the task only if one is running, then resets the view and sets exitGame to 38
			// with frameIndex back at 0.
			endTask();
		}
		resetView();
		playSound(9);
		exitGame = 38;
		frameIndex = 0;
	}
}
