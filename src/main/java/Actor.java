import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Single actor type for every world object. The constructor branches on type, fills the fields
 * that type uses and registers the actor with GameWorld. Positions are 8.8 fixed point, so one
 * tile is 256 units.
 */
/**
 * Positions are fixed point with 4096 units per map cell, and posY >> 12 is the foot row. Flag bit
 * 0 is the facing: clear looks toward increasing x.
 */
// Game actor: position, state and the per-type behaviour run each frame.
/**
 * Positions and velocities use 8 fractional bits, so >> 8 turns them into pixels for spawning.
 */
public final class Actor {
  /**
   * Positions are 8.8 fixed point: pixel = pos >> 8.
   */
  /**
   * Positions are fixed point with 8 fraction bits: >> 8 gives pixels and >> 12 gives tile cells,
   * so 4096 is one 16-pixel tile.
   */
  public int posX;
  public int posY;
  public int boundsTop;
  public int cycleCount;
  public int phase;
  public int type;
  public int kind;
  public int flags;
  public int startX;
  public int frame;
  public int ammo;
  public int state;
  public int subState;
  public int startY;
  public boolean dead = false;
  public int cooldown;
  public int invulnerableTime;
  public int armor;
  public int phase2;
  public int dropType;
  public boolean dead2 = false;
  public int flashCount;
  public int height;
  public int mode;
  public Actor owner;
  public Actor[] children;
  public int timer;
  public Sprite anim;
  public int animId;
  // Current animation frame and the tick within it
  public int fireDelay;
  public int delay;
  public int[] bounds;
  public int[] params;
  public Actor target;
  public Actor target2;
  // Action sequences stepped through by updateState2: 0 = stand, 1 = attack, 2 = advance, 3 = charge
  /**
   * Rows have different lengths (1 to 5 entries), so index each row only up to its own length.
   */
  public static final int[][] ACTION_TABLE = { new int[]{1, 0, 2, 2}, new int[]{1, 0, 2}, new int[1], new int[1], new int[]{1, 0}, new int[]{1, 1, 0}, new int[]{1, 3, 2, 2}, new int[]{1, 0, 0}, new int[]{2, 2, 1, 3, 2}, new int[]{1, 3, 2, 1}};
  public static Actor camera;
  // The player's actor.
  public static Actor player;
  // Nearest target on one side of the player, set by findTargets
  public static Actor firstEnemy;
  // Nearest target on the other side of the player, set by findTargets
  public static Actor nearby;
  // Set by findTargets when a hazard lies toward firstEnemy's side
  public static boolean blocked;
  // Set by findTargets when a hazard lies toward nearby's side
  public static boolean enemyNearRight;
  // Set once the special move has been used; attacks then no longer reach the player
  public static boolean enabled = false;
  public static int comboTimer;
  public static int boostX;
  public static int scoreA;
  public static int hitCount;
  public static short[] glyphTable;
  public static int lastIndex = -1;
  public int[] cache;
  /** GameScreen build: per-kind behaviour and painting (ActorBehavior) and enemy AI (EnemyController). */
  public ActorBehavior behavior;
  public EnemyController controller;

  public final void setAnimation(int i)
  {
    if (i < 0 || this.anim.frameCounts == null || i >= this.anim.frameCounts.length) {
      return;
    }
    // Only a different id restarts the frame and tick counters; setting the same id keeps its
    // progress.
    if (i != this.animId) {
      this.animId = i;
      this.fireDelay = 0;
      this.delay = 0;
      // Zeroing the stored offsets means the next move() subtracts nothing, so the previous
      // frame's offset stays in posX/posY.
      this.boundsTop = 0;
      this.cycleCount = 0;
    }
    if ((this.flags & 0x2000000) != 0)
      move();
  }

  public final void move()
  {
    int i = this.posX;
    int j = this.posY;
    // Take back the offset the current frame added last time, so posX/posY go back to the base
    // position before the new frame's offset is applied.
    this.posX -= this.boundsTop;
    this.posY -= this.cycleCount;
    // frameData holds five ints per frame; slots 2 and 3 are the x and y offsets, scaled by 256
    // and mirrored by flag bits 0 and 1.
    int frameIdx = (this.anim.animFrameOffsets[this.animId] + this.fireDelay) * 5;
    this.boundsTop = (this.anim.frameData[(frameIdx + 2)] << 8);
    if ((this.flags & 0x1) != 0)
      this.boundsTop = (-this.boundsTop);
    this.cycleCount = (this.anim.frameData[(frameIdx + 3)] << 8);
    if ((this.flags & 0x2) != 0)
      this.cycleCount = (-this.cycleCount);
    this.posX += this.boundsTop;
    this.posY += this.cycleCount;
    if ((this.flags & 0x18000) != 0) {
      int cellY = this.posY >> 12;
      int cellX;
      if (((this.type & 0x100000) != 0) && ((isPassableKind(cellAt(cellX = this.posX + 2048 >> 12, cellY))) || (isPassableKind(cellAt(cellX - 1, cellY)))))
      {
        if ((this.flags & 0x8000) != 0)
          this.posX = i;
        if ((this.flags & 0x10000) != 0) {
          this.posY = j;
        }
      }
    }
    // Keeps posX at least 2048 units inside both edges of the span that starts at -camera.posX and
    // is 45056 wide.
    if ((this.type == 9764875) && (this.animId == 68) && (player.isBehind(this))) {
      if (this.posX > -camera.posX + 45056 - 2048)
        this.posX = (-camera.posX + 45056 - 2048);
      else if (this.posX < -camera.posX + 2048)
        this.posX = (-camera.posX + 2048);
    }
  }

  public final boolean isAnimationDone()
  {
    if (this.fireDelay != this.anim.getFrameCount(this.animId) - 1) {
      return false;
    }
    int i;
    // A duration of 0 counts as finished as soon as the last frame is reached.
    if (((i = this.anim.getFrameDuration(this.animId, this.fireDelay)) != 0) && (this.delay != i - 1))
      return false;
    return true;
  }

  public int[] computeBounds() {
    if (this.bounds == null)
      this.bounds = new int[4];
    if ((this.type & 0x80000) != 0)
      return this.bounds;
    if (this.type == 17) {
      // Type 17 gets a 768 by 512 box above the position when params[2] is negative, otherwise
      // below; updateBounds may still overwrite it.
      if (this.params[2] < 0) {
        this.bounds[0] = this.posX;
        this.bounds[1] = (this.posY - 512);
        this.bounds[2] = (this.posX + 768);
        this.bounds[3] = this.posY;
      } else {
        this.bounds[0] = this.posX;
        this.bounds[1] = this.posY;
        this.bounds[2] = (this.posX + 768);
        this.bounds[3] = (this.posY + 512);
      }
    }
    if ((this.anim != null) && ((canAfford(1)) || ((this.flags & 0x40000000) != 0)))
      updateBounds();
    return this.bounds;
  }

  private void updateBounds() {
    if (this.delay >= 0)
      this.anim.getFrameBounds(this.bounds, this.animId, this.fireDelay, 0, 0, this.flags, 0, 0);
    else if (this.animId >= 0)
      this.anim.getAnimBounds(this.bounds, this.animId, 0, 0);
    else if (this.fireDelay >= 0)
      this.anim.getSpriteBounds(this.bounds, this.fireDelay, 0, 0, this.flags, 0, 0);
    // Frame boxes are local; adding posX/posY turns them into world units, where 4096 is one cell.
    this.bounds[0] = ((this.bounds[0] << 4) / 16 + this.posX);
    this.bounds[1] = ((this.bounds[1] << 4) / 16 + this.posY);
    this.bounds[2] = ((this.bounds[2] << 4) / 16 + this.posX);
    this.bounds[3] = ((this.bounds[3] << 4) / 16 + this.posY);
    if ((this.type & 0x40000) != 0) {
      this.bounds[1] += 1792;
      this.bounds[3] += 1792;
    }
  }

  public static boolean boundsIntersect(int[] ai, int[] ai1)
  {
    if (ai[0] > ai1[2])
      return false;
    if (ai[2] < ai1[0])
      return false;
    if (ai[1] > ai1[3])
      return false;
    if (ai[3] < ai1[1])
      return false;
    return true;
  }

  public static boolean boxesOverlap(int i, int j, int k, int l, int i1, int j1, int k1, int l1) {
    if (i > j1)
      return false;
    if (j < i1)
      return false;
    if (k > l1)
      return false;
    if (l < k1) {
      return false;
    }
    return true;
  }

  private static boolean containsPoint(int i, int j, int[] ai)
  {
    if (i < ai[0])
      return false;
    if (i > ai[2])
      return false;
    if (j < ai[1])
      return false;
    if (j > ai[3])
      return false;
    return true;
  }

  public final void setContactFlag(int i, int j, int k, int l)
  {
    // The argument order is minX, maxX, minY, maxY; bounds are shifted into cell units to match
    // i..l.
    if (boxesOverlap(i, k, j, l, this.bounds[0] >> 12, this.bounds[2] >> 12, this.bounds[1] >> 12, this.bounds[3] >> 12))
      this.frame |= 8;
  }

  public final void activate()
  {
    // computeBounds reads the previous frame bits through canAfford(1), so it must run before
    // frame is cleared.
    computeBounds();
    this.frame = 0;
    if (boundsIntersect(this.bounds, camera.bounds))
      this.frame += 5;
    else if (containsPoint(this.posX, this.posY, camera.params))
      this.frame += 1;
  }

  public final boolean canAfford(int i)
  {
    if ((this.frame & i) != 0) {
      return true;
    }
    return false;
  }

  public final void setPhase(int i, int j)
  {
    setAnimation(i);
    this.state = 0;
    this.subState = j;
  }

  public void applyPhase(int i, int j, boolean flag) {
    setAnimation(i);
    this.state = 3;
    this.subState = j;
    if (flag)
      this.params[18] = 1;
    else
      this.params[18] = 0;
  }

  public void snapToGround() {
    if (this.type == 9699338) {
      if (this.params[9] == 1)
        return;
      if ((this.state == 11) || (this.state == 12))
        return;
    }
    if (this.type == 9764875) {
      if (this.params[9] == 1)
        return;
      if (this.state == 8) {
        return;
      }
    }
    int i = this.posX + 2048 >> 12;
    int j = this.posY >> 12;
    // walk down until a solid cell is found
    do
    {
      if ((isPassableKind(cellAt(i - 1, j))) || (isPassableKind(cellAt(i, j))))
        break;
      j++;
    } while (j < (GloftMI3.game != null ? GameScreen.mapHeight : GameWorld.mapHeight) - 1);

    // then walk back up while the cell is still solid
    do
    {
      if ((!isPassableKind(cellAt(i - 1, j))) && (!isPassableKind(cellAt(i, j)))) break;
      j--; } while (j > 0);

    // Sets posY 256 units above the bottom of row j; for example, j = 5 gives 24320.
    this.posY = ((j << 12) + 3840);
  }

  public boolean isBehind(Actor lc) {
    if ((this.flags & 0x1) != 0) {
      if (lc.posX < this.posX)
        return true;
    }
    else if (lc.posX > this.posX)
      return true;
    return false;
  }

  public void linkTo(Actor lc)
  {
    // Flips facing so lc ends up on the side flag bit 0 points to; at equal posX isBehind is false
    // both ways, so this flips on every call.
    if (!isBehind(lc))
      this.flags ^= 1;
  }

  private boolean checkLedge(boolean flag) {
    // Stored before any early return, so updateRecovery2 always measures from the last check.
    this.params[3] = this.posY;
    if (this.params[9] == 1)
      return false;
    if (this.params[7] == 1)
      return false;
    if (this.params[10] == 1)
      return false;
    if (this.state == 0) {
      return false;
    }
    int cellX = this.posX + 2048 >> 12;
    int cellY = this.posY >> 12;
    if (cellY - 3 >= (GloftMI3.game != null ? GameScreen.mapHeight : GameWorld.mapHeight))
      return false;
    boolean blockedHere = isBlockingKind(cellAt(cellX, cellY + 1));
    boolean blockedLeft = isBlockingKind(cellAt(cellX - 1, cellY + 1));
    if ((blockedHere) && (blockedLeft)) {
      this.posY = ((cellY << 12) + 3840);
      return false;
    }
    if ((!blockedHere) && (!blockedLeft)) {
      this.params[4] = 0;
      this.state = 4;
      this.flags &= -131073;
      sleep();
      return true;
    }
    if (!flag) {
      return false;
    }
    // Compares which lower cell blocks with facing bit 0 to choose between grabbing the edge and
    // stepping off.
    if ((blockedLeft ? 1 : 0) == (this.flags & 0x1 ^ 0x0)) {
      this.posX = (cellX << 12);
      this.posY = ((cellY << 12) + 3840);
      this.state = 5;
      this.params[11] = 23;
      this.subState = 0;
      // Clearing 0x2000000 stops setAnimation from calling move, so frame offsets no longer shift
      // the position.
      this.flags &= -33554433;
    } else {
      this.posX = (cellX << 12);
      this.posY = ((cellY << 12) + 3840);
      if ((this.flags & 0x1) == 0) {
        this.posX += 2048;
      } else {
        this.posX -= 2048;
      }
      this.posY += 4096;
      this.state = 4;
      this.flags &= -131073;
      this.flags &= -33554433;
      this.params[4] = 0;
    }
    return true;
  }

  private void updateRecovery2()
  {
    // Fall height in whole cells since checkLedge stored params[3]; for example, a drop of 20480
    // units gives 5.
    int i = this.posY - this.params[3] >> 12;
    onLand();
    if (i <= 10) {
      if (this.cooldown != 0) {
        if (i > 1) {
          setPhase(30, 1);
          return;
        }
        if (!canStandAt(true)) {
          this.flags |= 131072;
          this.state = 1;

          return;
        }
        setPhase(30, 1);
        return;
      }
    }
    this.cooldown = 0;
    setPhase(133, 2);
  }

  // Written from the callers (no piece declares it): a fall that ends on both feet has spent the
  // speed sleep() adds up in params[4]; updateRecovery2 then picks the landing phase.
  private void onLand()
  {
    this.params[4] = 0;
  }

  public static boolean isClearAt(int i, int j) {
    int cellX = i + 0 >> 12;
    int cellY = j >> 12;
    if ((!isPassableKind(cellAt(cellX, cellY))) && (!isPassableKind(cellAt(cellX - 1, cellY))))
      return true;
    return false;
  }

  public boolean canStandAt(boolean flag) {
    if (this.state == 11)
      return true;
    int cellX = this.posX + 2048 >> 12;
    int cellY = this.posY >> 12;
    if ((isPassableKind(cellAt(cellX, cellY))) || (isPassableKind(cellAt(cellX - 1, cellY))))
      return false;
    // With flag set, the cells two rows up are also checked, so standing needs headroom.
    if ((flag) && ((isPassableKind(cellAt(cellX, cellY - 2))) || (isPassableKind(cellAt(cellX - 1, cellY - 2)))))
    {
      return false;
    }
    return true;
  }

  public final int[] saveState()
  {
    int i = this.params != null ? this.params.length : 0;
    // Twelve fixed slots, then params. When the player type matches, a zeroed array of the same
    // length is returned.
    int[] ai = new int[12 + i];
    if (player.type == 10485790)
      return ai;
    ai[0] = this.ammo;
    ai[1] = this.posX;
    ai[2] = this.posY;
    ai[3] = this.boundsTop;
    ai[4] = this.cycleCount;
    ai[5] = this.flags;
    ai[6] = this.state;
    ai[7] = this.subState;
    ai[8] = this.cooldown;
    ai[9] = this.animId;
    ai[10] = this.fireDelay;
    ai[11] = this.delay;
    for (int j = 0; j < i; j++) {
      ai[(12 + j)] = this.params[j];
    }
    return ai;
  }

  public final void restoreState(int[] ai)
  {
    if (player.type == 10485790)
      return;
    // Slot 0 (ammo) is never restored.
    this.posX = ai[1];
    this.posY = ai[2];
    this.boundsTop = ai[3];
    this.cycleCount = ai[4];
    this.flags = ai[5];
    this.state = ai[6];
    this.subState = ai[7];
    this.cooldown = ai[8];
    this.animId = ai[9];
    this.fireDelay = ai[10];
    this.delay = ai[11];
    // params must hold at least ai.length - 12 entries, or the copy throws.
    int i = ai.length - 12;
    for (int j = 0; j < i; j++)
      this.params[j] = ai[(12 + j)];
  }

  private int computeTurnDelay()
  {
    int i = 10;
    if ((this.target != null) && (this.target.type == 8912909)) {
      i = 20;
    } else if (this.params[12] == 1)
      i = 20;
    else if (this.params[12] == 2)
      i = 20;
    else if (this.params[12] == 3)
      i = 20;
    // Integer maths: base 10 gives 10, 15, 20 for difficulty 0, 1, 2.
    return i * ((GloftMI3.game != null ? GameScreen.difficulty : GameWorld.appBackMode) + 2) / 2;
  }

  /** The record params of the guard (9764875), which GloftMI3's boss (9764888) reads too. */
  private void readGuardRecord(int[] params)
  {
    this.params = new int[32];
    // Masks the caller's array in place. The value is then non-negative, so (>>1)%2 is
    // bit 1 and bit 0 is tested below.
    params[4] &= 0xFFFF;

    this.params[5] = params[0] << 8;
    this.params[6] = params[1] << 8;
    this.params[7] = params[2];
    this.params[8] = params[3];

    this.params[11] = (params[4] >> 1) % 2;
    this.params[28] = params[4] / 10;
    this.params[30] = scaledDigit(params[4]);
    this.params[12] = params[5];
    // Combines two inputs as params[5] * 2 + params[6].
    this.params[16] = (params[5] << 1) + params[6];
    this.params[17] = 0;

    // Example: 1234 gives params[21] = 12 and params[22] = 34.
    this.params[21] = params[7] / 100;
    this.params[22] = params[7] % 100;

    // params[12] selects the pair stored in params[20] and params[26]. Values other
    // than 1..3 use the last pair.
    if (this.params[12] == 2) {
        this.params[20] = 160 << 8;
        this.params[26] = 6 << 8;
    }
    else if (this.params[12] == 3) {
        this.params[20] = 176 << 8;
        this.params[26] = -(160 << 8);
    }
    else if (this.params[12] == 1) {
        this.params[20] = 160 << 8;
        this.params[26] = -(88 << 8);
    }
    else {
        this.params[26] = -(16 << 8);
        this.params[20] = 100 << 8;
    }

    cooldown = computeTurnDelay();

    // Ordered so params[5] is never greater than params[6].
    if (this.params[5] > this.params[6]) {
        int temp = this.params[5];
        this.params[5] = this.params[6];
        this.params[6] = temp;
    }

    // Replaces all flags. Bit 1 is added back below from bit 0 of params[4].
    flags = 0x02000000;

    if ((params[4] & 1) != 0) {
        flags |= 1;
    }

    snapToGround();
  }

  /** GameScreen's per-frame logic: ActorBehavior.think() runs the kinds it covers, the rest run update(). */
  public final void think() {
    if (!behavior.think())
      update();
  }

  public Actor() {
    this.bounds = new int[4];
    this.params = new int[4];
    this.params[0] = -2147483648;
    // A positive params[2] by default places the type 17 box below the position.
    this.params[2] = Integer.MAX_VALUE;
  }

    public int linkId;

    public int initialCooldown;

    /**
     * The engines (GameWorld, GameScreen and their level tables) give 16-bit codes: index in bits
     * 0-7, flag bits in 8-15. The type tests here use the same code with bit 8 moved to bit 16 and
     * bits 9-15 moved to 18-24, e.g. 18954 (0x4A0A) is 9699338 (0x94000A). Codes with bits 8-15
     * clear (below 256, or already in the wide form) are returned as they are.
     */
    public static int typeCode(int code) {
        if ((code & 0xFF00) == 0)
            return code;
        return ((code & 0xFE00) << 9) | ((code & 0x100) << 8) | (code & 0xFF);
    }

    /** The reverse of typeCode: the engines' 16-bit code of a type, kept in kind. */
    public static int kindCode(int type) {
        return ((type >> 9) & 0xFE00) | ((type >> 8) & 0x100) | (type & 0xFF);
    }

    // =========================================================================
    // Main object constructor — branches on actor type
    // =========================================================================
    public Actor(int type, int animIndex, int tileX, int tileY, int[] params) {
        posX = tileX << 8; // multiply tile x by 256 due to fxp 8 format
        posY = tileY << 8;// multiply tile y by 256 due to fxp 8 format
        // Default phase comes from the detail level. Many branches below overwrite it.
        phase = (GameWorld.detailLevel == 0) ? 1 : 2;
        this.type = typeCode(type);
        this.kind = kindCode(this.type);
        // The diagonal beam is code 1053 in the level tables and 524320 in the type tests below.
        if (this.type == 524317) this.type = 524320;
        // Records 27, 29, 30 and 34 (codes 21800, 25903, 25904, 21811) carry bit 0x400 in the level
        // tables; the type tests below use 10551336, 12648495, 12648496 and 10551347, without it.
        if (this.type == 11075624 || this.type == 13172783 || this.type == 13172784 || this.type == 11075635) this.type &= ~0x80000;
        behavior = new ActorBehavior(this);
        controller = new EnemyController(this);
        anim = getAnimation(animIndex);
        bounds = new int[4];
        dropType = 0;
        startX = posX;
        startY = posY;
        dead2 = false;
        // Types with no case, or whose case never assigns this.params, leave params null. bounds
        // keep the all-zero array, so the animation fills them in at the end.
        switch (this.type) {
            case 7:
            case 2162720:
                // This keeps the caller's array itself rather than a copy, so rewriting params[4]
                // below also changes the caller's data.
                this.params = params;
                flags |= 0x40000000;
                frame = 5;
                mode = -1;
                // params[4] picks the animation. 20 to 22 choose one by direction. 9 and 13 to 17
                // collapse to 9, and 10 to 12 collapse to 10, after their animation is set. 25
                // uses animation 105, and any other value is used directly with timer 2.
                if (this.params[4] != 20 && this.params[4] != 21 && this.params[4] != 22) {
                    if (this.params[4] != 9 && this.params[4] != 13 && this.params[4] != 14 && this.params[4] != 15
                            && this.params[4] != 16 && this.params[4] != 17) {
                        if (this.params[4] != 11 && this.params[4] != 12 && this.params[4] != 10) {
                            if (this.params[4] == 25) {
                                setAnimation(105);
                                timer = 1;
                            } else {
                                setAnimation(this.params[4]);
                                timer = 2;
                            }
                        } else {
                            setAnimation(this.params[4]);
                            this.params[4] = 10;
                        }
                    } else {
                        setAnimation(this.params[4]);
                        this.params[4] = 9;
                    }
                } else {
                    // Compares the sizes of params[0] and params[1]. For example, -768 and 256
                    // give diff 512, which is not under 512 and is positive, so animation 4 is
                    // used.
                    int diff = GameWorld.absValue(this.params[0]) - GameWorld.absValue(this.params[1]);
                    if (this.params[4] == 21) {
                        if (GameWorld.absValue(diff) < 512) {
                            setAnimation(2);
                        } else if (diff > 0) {
                            setAnimation(4);
                        } else {
                            setAnimation(0);
                        }
                        if (this.params[1] < 0) {
                            flags |= 2;
                        }
                    } else {
                        setAnimation(0);
                        flags |= 2;
                    }
                    timer = 1;
                }
                // A negative params[0] sets bit 1 whatever animation was picked above.
                if (this.params[0] < 0) {
                    flags |= 1;
                }
                phase = 1;
                state = 4;
                break;

            case 8:
                this.params = params;
                // Sprite 19 is not loaded at difficulty2 1 (levelMask); there the effects come from
                // sprite 5, which every level set loads.
                if (anim == null) anim = getAnimation(5);
                setAnimation(params[0]);
                flags |= 0xC0000000;
                frame = 5;
                // Phase 1 only in game mode 1 and when params[2] is not 2. Every other combination
                // gets phase 2.
                if ((GameWorld.difficulty2 == 1) && (params[2] != 2)) {
                    phase = 1;
                    break;
                }
                phase = 2;
                break;

            case 9:
                state = 0;
                subState = 0;
                // params may be null for this type. Then only state and subState are reset.
                if (params != null) {
                    setAnimation(params[0]);
                    flags |= params[1];
                    // 1000 is a marker value. It sets subState 1 and keeps the default phase
                    // instead of being used as the phase.
                    if (params[2] == 1000) {
                        subState = 1;
                        flags |= 0x2000000;
                        break;
                    }
                    phase = params[2];
                }
                break;

            case 14:
                setAnimation(97);
                state = 0;
                this.params = new int[6];
                // Plain assignment, so any earlier flag bits are dropped.
                flags = 0x02000000;
                this.params[0] = -1;
                cooldown = 1;
                if (GloftMI3.game != null) GameScreen.totalEnemies++; else
                GameWorld.lostCount++;
                break;

            case 17:
                this.params = new int[4];
                this.params[0] = params[0];
                // Java % keeps the sign of the dividend. These ranges hold only for non-negative
                // nextRandom results: params[1] 128..255, params[2] -1024..-1279, params[3] 1..3.
                this.params[1] = 128 + GameWorld.nextRandom() % 128;
                this.params[2] = -(1024 + GameWorld.nextRandom() % 256);
                this.params[3] = 1 + GameWorld.nextRandom() % 3;
                frame = 5;
                phase = 2;
                break;

            case 24:
                this.params = new int[8];
                // Start and end points are converted to fixed point. Input params[2] goes to
                // height, so this.params[2] stays 0, and input params[6] lands in slot 7.
                this.params[0] = params[0] << 8;
                this.params[1] = params[1] << 8;
                height = params[2];
                this.params[3] = params[3];
                this.params[4] = params[4];
                this.params[5] = params[5];
                this.params[6] = 1;
                this.params[7] = params[6];
                state = 0;
                setAnimation(0);
                phase = 1;
                break;

            case 28:
                this.params = new int[18];
                // Input longer than 18 entries throws ArrayIndexOutOfBoundsException.
                for (int i = 0; i < params.length; i++) {
                    this.params[i] = params[i];
                }
                flags |= 0x40000000;
                frame = 5;
                setAnimation(3);
                if (this.params[0] < 0) flags |= 1;
                phase = 2;
                timer = 1;
                // return, not break: this type is never passed to GameWorld.addActor and skips the
                // final bounds step.
                return;

            case 524289:
                this.params = new int[5];
                // Offsets in params[0..1] are in tiles from the actor's own position. The result
                // is the far corner in fixed point.
                this.params[0] = posX + (params[0] << 8);
                this.params[1] = posY + (params[1] << 8);
                subState = 0;
                this.params[2] = params[2];
                this.params[3] = params[3];
                this.params[4] = params[4];
                // Mode 2 is stored as 1 plus flag 0x100000.
                if (this.params[4] == 2) {
                    this.params[4] = 1;
                    flags |= 0x100000;
                }
                bounds[0] = posX;
                bounds[1] = posY;
                bounds[2] = this.params[0];
                bounds[3] = this.params[1];
                break;

            case 524290:
                this.params = new int[6];
                this.params[0] = posX + (params[0] << 8);
                this.params[1] = posY + (params[1] << 8);
                subState = 0;
                this.params[2] = params[2];
                this.params[3] = params[3];
                this.params[5] = 1;
                // Input params[4] is not read here. Slot 4 takes input params[5].
                this.params[4] = params[5];
                bounds[0] = posX;
                bounds[1] = posY;
                bounds[2] = this.params[0];
                bounds[3] = this.params[1];
                break;

            case 524291:
                this.params = new int[5];
                // The unshifted position is saved first. The far corner is then measured from the
                // shifted position. Example: tileX 10 gives posX 2560; offset 2 moves it to 3072;
                // size 4 gives params[0] = 4096.
                this.params[2] = posX;
                this.params[3] = posY;
                posX += params[0] << 8;
                posY += params[1] << 8;
                this.params[0] = posX + (params[2] << 8);
                this.params[1] = posY + (params[3] << 8);
                subState = 0;
                if (params[4] < 0) {
                    // With no animation the final bounds step is skipped, so the box set below is
                    // the only one.
                    anim = null;
                } else {
                    flags |= 0x20;
                    setAnimation(params[4]);
                }
                this.params[4] = params[5];
                bounds[0] = posX;
                bounds[1] = posY;
                bounds[2] = this.params[0];
                bounds[3] = this.params[1];
                break;

            case 524292:
                height = params[0];
                delay = -1;
                animId = -1;
                fireDelay = params[1];
                if (params[2] == 0) {
                    // Assignment, not OR, replaces every earlier flag.
                    flags = 545259520;
                }
                phase = 1;
                break;

            case 524294:
            {
                // Replaces the animation loaded from animIndex.
                anim = getAnimation(params[0]);
                // set when the actor shows a fixed frame
                int staticFrame = 0;
                if (params[1] < 0 && params[2] < 0) {
                    setAnimation(params[3]);
                    fireDelay = params[4];
                    if ((params[5] & 1) == 0) {
                        flags |= 0x20000000;
                        staticFrame = 1;
                    }
                } else {
                    animId = params[1];
                    fireDelay = params[2];
                    delay = -1;
                    staticFrame = 1;
                }
                if ((params[5] & 2) != 0) {
                    flags |= 1;
                }
                if ((params[5] & 4) != 0) {
                    flags |= 2;
                }
                subState = params[6];
                // Actors with a fixed frame get phase -1 at detail level 0. All others get phase
                // 0.
                if (staticFrame != 0 && GameWorld.detailLevel == 0) {
                    phase = -1;
                } else {
                    phase = 0;
                }
                flags |= 0x20;
                // The first non-negative of delay, animId and fireDelay picks how bounds are
                // taken. If none is non-negative, bounds stay zero and the final step fills them.
                if (delay >= 0) {
                    anim.getFrameBounds(bounds, animId, fireDelay, posX, posY, flags, 0, 0);
                    break;
                }
                if (animId >= 0) {
                    anim.getAnimBounds(bounds, animId, posX, posY);
                    break;
                }
                if (fireDelay >= 0) {
                    anim.getSpriteBounds(bounds, fireDelay, posX, posY, flags, 0, 0);
                }
                break;
            }

            case 524303:
                height = params[0];
                cooldown = params[1];
                this.params = new int[4];
                // params[0] holds the starting cooldown (input params[1]). Input params[3] goes to
                // slot 1 and input params[2] to slot 2.
                this.params[0] = this.cooldown;
                this.params[2] = params[2];
                this.params[1] = params[3];

                // A zero-size box at the position. If the position is the origin the box is all
                // zero and is recomputed from the animation at the end.
                bounds[0] = this.posX;
                bounds[1] = this.posY;
                bounds[2] = this.posX;
                bounds[3] = this.posY;
                state = 1;
                phase = 1;

                break;

            case 524304:
                this.params = new int[3];
                this.params[0] = params[1];
                this.params[1] = params[2];
                // Masks the caller's array in place.
                params[0] &= 0xFFFF;
                subState = scaledDigit(params[0] * 100 & 0xFFFF);

                if (GameWorld.difficulty2 == 1) {
                    subState += 5;
                    // Returns without registering the actor when the value is below 6 in game mode
                    // 1, or is 0 otherwise.
                    if (subState < 6) {
                        return;
                    }
                    // Only 6..10 pick animations 0..4 and state 3. Larger values keep the current
                    // animation and state.
                    if (subState >= 6 && subState <= 10) {
                        setAnimation(subState - 6);
                        state = 3;
                    }
                }
                else {
                    if (subState == 0) {
                        return;
                    }
                    subState--;

                    state = 0;
                    // After the decrement, 5 selects animation 1 and every other value selects
                    // animation 0.
                    if (subState == 5) {
                        setAnimation(1);
                    } else {
                        setAnimation(0);
                    }
                }
                phase = 1;

                anim.getFrameBounds(bounds, animId, fireDelay, posX, posY, flags, 0, 0);
                break;

            case 524306:
                loadBounds(params);

                setAnimation(state + 0);
                phase = 2;

                // Box of 4 tiles (1024 units) on each side of the position.
                bounds[0] = posX - (4 << 8);
                bounds[1] = posY - (4 << 8);
                bounds[2] = posX + (4 << 8);
                bounds[3] = posY + (4 << 8);

                break;

            case 524307:
                loadBounds(params);

                setAnimation(state + 0 + 4);
                phase = 1;

                bounds[0] = posX - (4 << 8);
                bounds[1] = posY - (4 << 8);
                // The right edge also extends by this.params[6] tiles.
                bounds[2] = posX + (4 << 8) + (this.params[6] << 8);
                bounds[3] = posY + (4 << 8);
                break;

            case 524308:
                this.params = new int[9];
                this.height = params[0];
                this.params[0] = params[1];
                this.params[1] = params[2];
                this.params[2] = params[3];
                this.params[3] = params[4];
                // pick the decimal digit matching the difficulty
                if ((GloftMI3.game != null ? GameScreen.difficulty : GameWorld.appBackMode) == 0) {
                    this.params[4] = params[5] % 10;
                } else if ((GloftMI3.game != null ? GameScreen.difficulty : GameWorld.appBackMode) == 1) {
                    this.params[4] = params[5] / 10 % 10;
                } else {
                    this.params[4] = params[5] / 100 % 10;
                }
                this.params[5] = -1;
                this.params[6] = params[7];
                this.params[7] = params[8];
                state = 1;
                // Values other than 0, 1 and 2 keep the constructor's animation.
                if (this.params[0] == 0) {
                    this.setAnimation(16);
                } else if (this.params[0] == 2) {
                    this.setAnimation(7);
                } else if (this.params[0] == 1) {
                    this.setAnimation(6);
                }
                phase = 1;
                this.anim.getFrameBounds(this.bounds, animId, this.fireDelay, this.posX, this.posY, this.flags, 0, 0);
                break;

            case 524309:
                height = params[0];
                state = params[1];

                // States other than 0 and 4 keep the constructor's animation.
                if (state == 0) {
                    setAnimation(13);
                }
                else if (state == 4) {
                    setAnimation(15);
                }

                anim.getFrameBounds(bounds, animId, fireDelay, posX, posY, flags, 0, 0);

                phase = 1;
                break;

            case 524310:
                state = 0;
                setAnimation(29);
                anim.getFrameBounds(bounds, animId, fireDelay, posX, posY, flags, 0, 0);
                phase = 1;
                break;

            case 524311:
                setAnimation(17 + params[2]);
                anim.getFrameBounds(bounds, animId, fireDelay, posX, posY, flags, 0, 0);
                phase = 1;
                break;

            case 524313:
                phase = 1;
                setAnimation(19);
                anim.getFrameBounds(bounds, animId, fireDelay, posX, posY, flags, 0, 0);
                break;

            case 524314:
                phase = 1;
                setAnimation(0);
                height = params[0];
                state = params[1] - 1;
                // subState is input params[1] plus 13.
                subState = state + 14;
                anim.getFrameBounds(bounds, animId, fireDelay, posX, posY, flags, 0, 0);
                break;

            case 524320:
                loadBounds(params);
                switch (state) {
                    case 0:
                        subState = this.params[2];
                        break;
                    case 1:
                        subState = 0;
                        break;
                    case 2:
                        subState = this.params[3];
                        break;
                    case 3:
                        subState = 0;
                        break;
                    default:
                        break;
                }

                setAnimation(state + 0 + 4);
                phase = 1;

                bounds[0] = posX - (4 << 8);
                bounds[1] = posY - (4 << 8);
                bounds[2] = posX + (16 << 8);
                bounds[3] = posY + (16 << 8) + (this.params[6] << 8);

                break;

            case 8388657:
            case 12648496:
                this.params = new int[2];
                state = 4;
                params[0] &= 0xFFFF;
                // The last decimal digit picks the animation. For example, 47 gives animation 7.
                setAnimation(params[0] % 10);
                dropType = scaledDigit(params[0]);
                this.params[0] = params[1];
                cooldown = params[2];
                phase = 1;
                break;

            case 8912908:
                height = params[0];
                // Input params[9] is the same value that lands in this.params[8], so cooldown
                // equals this.params[9].
                cooldown = params[9] / 1000;
                this.params = new int[14];
                // Drops input slot 0 (used as height) and shifts the rest down by one. Input
                // longer than 15 entries throws.
                for (int i = 1; i < params.length; i++) {
                    this.params[i - 1] = params[i];
                }
                // Splits into thousands and remainder. For example, 12345 gives params[9] = 12 and
                // params[10] = 345. Likewise params[5] = 2500 becomes params[5] = 2 and params[11]
                // = 500.
                this.params[9] = this.params[8] / 1000;
                this.params[10] = this.params[8] % 1000;
                this.params[11] = this.params[5] % 1000;
                this.params[5] /= 1000;
                this.params[13] = 0;
                state = 1;
                setAnimation(10);
                phase = 1;
                anim.getFrameBounds(bounds, animId, fireDelay, posX, posY, flags, 0, 0);
                break;

            case 8912909:
                height = params[0];
                this.params = new int[14];
                for (int i = 1; i < params.length; i++) {
                    this.params[i - 1] = params[i];
                }
                this.params[10] = 0;
                this.params[9] = this.params[8] / 1000;
                this.params[10] = this.params[8] % 1000;
                // Cooldown starts at the thousands part of input params[9].
                cooldown = this.params[9];
                state = 1;
                phase = 1;
                bounds[0] = posX;
                bounds[1] = posY;
                bounds[2] = posX;
                bounds[3] = posY;
                break;

            case 9699338:
                // GloftMI3's code also reads params[25] (set while a boss fights the player).
                this.params = new int[26];
                this.phase = 2;
                // Flags are assigned outright. The return skips GameWorld.addActor and the final
                // bounds step.
                this.flags = -1040187392;
                return;

            case 9764888:
                // GloftMI3's boss (in cMIDlet no code acts on it: it stays a figure there). It reads
                // the guard's record params, plays its animation in state 0 (ActorBehavior.think),
                // then waits in state 1 (EnemyController.updateBoss) for the player in sight. Its
                // health is 120 (EnemyController.takeDamage, as the guard's).
                if (GloftMI3.game == null) break;
                phase = 1;
                readGuardRecord(params);
                cooldown = 120;
                state = 0;
                subState = 1;
                break;

            case 9764875:
                phase = 1;
                if (GloftMI3.game != null) GameScreen.totalEnemies++; else
                GameWorld.lostCount++;

                readGuardRecord(params);

                if (this.params[12] == 1) {
                    setAnimation(66);
                    state = 7;
                    subState = 4;

                    this.params[14] = 20;
                }
                else {
                    setAnimation(0);
                    state = 5;
                    subState = 4;
                }

                // Captured after snapToGround, so it holds whatever posY that call leaves.
                this.params[15] = posY;
                break;

            case 10485790:
                this.params = new int[24];
                this.phase = 2;
                // Same as the earlier early-return type: never registered and no final bounds
                // step.
                this.flags = -1040187392;
                return;

            case 10485794:
            case 10551329:
                phase = 1;
                flags |= 0x42000000;

                this.params = new int[6];

                this.params[3] = params[2];
                this.params[4] = params[3];
                this.params[5] = params[4];

                cooldown = 1;
                state = params[0];

                // Takes whatever the static player reference holds at construction time.
                owner = player;

                setAnimation(params[1]);
                break;

            case 10551332:
            case 10551339:
            {
                this.params = new int[25];
                // Masks the caller's array in place.
                params[0] &= 0xFFFF;
                this.params[0] = -1;
                this.params[1] = 0;
                this.params[2] = params[0] % 10;
                this.params[3] = params[1] / 16;
                this.params[4] = params[1] % 16;
                int slot = 0;
                armor = params[0] / 10 % 10;
                dropType = scaledDigit(params[0]);
                // unpack up to five packed entries into triples starting at params[6]
                for (int entry = 0; entry < 5; entry++) {
                    // Example: 30125 gives kind 5, value 12 and level 3, stored as the triple (12,
                    // 5, 4). Entries with value 0 (low four digits under 10) are skipped, so the
                    // stored triples pack together without gaps.
                    int packed = params[2 + entry];
                    int low = packed % 10000;
                    int kind = packed % 10;
                    int level = packed / 10000;
                    int value = low / 10;
                    if (value > 0) {
                        this.params[6 + slot] = value;
                        this.params[7 + slot] = kind;
                        this.params[8 + slot] = level + 1;
                        slot += 3;
                    }
                }
                // Five triples end at params[20], so params[22..24] are never overwritten by the
                // loop.
                this.params[22] = params[7];
                this.params[24] = params[8] % 100;
                phase = 1;
                state = 1;
                if (this.type == 10551332) {
                    this.params[23] = params[9];
                } else {
                    subState = 2;
                    this.params[23] = 193;
                }
                // A zero hundreds part falls back to cooldown 20.
                if (params[8] / 100 == 0) {
                    cooldown = 20;
                } else {
                    cooldown = params[8] / 100;
                }
                flashCount = cooldown;
                if (this.type == 10551332) {
                    setAnimation(24);
                } else {
                    setAnimation(33);
                }
                if (GloftMI3.game != null) GameScreen.totalEnemies++; else
                GameWorld.lostCount++;
                break;
            }

            case 10551333:
            {
                this.params = new int[25];
                params[0] &= 0xFFFF;
                this.params[0] = -1;
                this.params[1] = 0;
                this.params[2] = params[0] % 10;
                this.params[3] = params[1] / 16;
                this.params[4] = params[1] % 16;
                int slot = 0;
                armor = params[0] / 10 % 10;
                dropType = scaledDigit(params[0]);
                // unpack up to five packed entries into pairs starting at params[6]
                for (int entry = 0; entry < 5; entry++) {
                    // Reads input params[3..7]. Value is everything above the last digit. Slots
                    // are still 3 apart, so each third slot stays 0.
                    int packed = params[3 + entry];
                    int kind = packed % 10;
                    int value = packed / 10;
                    if (value > 0) {
                        this.params[6 + slot] = value;
                        this.params[7 + slot] = kind;
                        slot += 3;
                    }
                }
                this.params[21] = params[2];
                this.params[24] = params[8];
                phase = 1;
                state = 1;
                // this.params[2] is the last digit of input params[0]. Any non-zero digit sets bit
                // 1.
                if (this.params[2] != 0) {
                    flags |= 1;
                }
                cooldown = 20;
                frame = 5;
                setAnimation(24);
                if (GloftMI3.game != null) GameScreen.totalEnemies++; else
                GameWorld.lostCount++;
                break;
            }

            case 10551336:
                this.params = new int[11];
                params[0] &= 0xFFFF;
                this.params[4] = params[1];
                this.params[5] = params[2];
                // Keeps the low three decimal digits.
                this.params[6] = params[0] % 1000;
                armor = params[3];
                state = 4;
                timer = 15;
                cooldown = params[4];
                phase = 1;
                if (GloftMI3.game != null) GameScreen.totalEnemies++; else
                GameWorld.lostCount++;
                break;

            case 10551337:
                this.params = new int[11];
                params[0] &= 0xFFFF;
                this.params[4] = params[1];
                this.params[5] = params[2];
                this.params[6] = params[0] % 1000;
                armor = params[3];
                state = 4;
                timer = 15;
                cooldown = params[4];
                phase = 1;
                if (GloftMI3.game != null) GameScreen.totalEnemies++; else
                GameWorld.lostCount++;
                break;

            case 10551341:
                this.params = new int[11];
                params[0] &= 0xFFFF;
                // armor is the low two decimal digits.
                armor = params[0] % 100;
                dropType = scaledDigit(params[0]);
                state = 4;
                subState = 0;
                this.params[6] = 0;
                setAnimation(0);
                cooldown = 600;
                phase = 1;
                if (GloftMI3.game != null) GameScreen.totalEnemies++; else
                GameWorld.lostCount++;
                break;

            case 10551342:
                this.params = new int[11];
                params[0] &= 0xFFFF;
                armor = params[0] % 100;
                dropType = scaledDigit(params[0]);
                state = 4;
                subState = 0;
                timer = 0;
                this.params[6] = 0;
                cooldown = 1200;
                phase = 1;
                setAnimation(35);
                if (GloftMI3.game != null) GameScreen.totalEnemies++; else
                GameWorld.lostCount++;
                break;

            case 10551347:
                state = 1;
                linkId = params[0];
                setAnimation(5);
                cooldown = 0;
                phase = 1;
                break;

            case 10551348:
                this.params = new int[11];
                state = 4;
                subState = 0;
                setAnimation(1);
                cooldown = 1600;
                phase = 1;
                break;

            case 10551349:
                this.params = new int[11];
                state = 4;
                subState = 0;
                setAnimation(2);
                cooldown = 1600;
                phase = 1;
                break;

            case 12648486:
                this.params = new int[4];

                // params[0..1] hold the near corner as a tile offset from the position.
                // params[2..3] add the size in tiles to it. Example: posX 2560 with offset 1 and
                // size 2 gives 2816 and 3328.
                this.params[0] = posX + (params[0] << 8);
                this.params[1] = posY + (params[1] << 8);
                this.params[2] = posX + (params[0] << 8) + (params[2] << 8);
                this.params[3] = posY + (params[1] << 8) + (params[3] << 8);

                height = params[4];
                state = 4;
                timer = 30;

                if (params[9] != 0) {
                    flags |= 1;
                }

                cooldown = 30;
                phase = 1;
                if (GloftMI3.game != null) GameScreen.totalEnemies++; else
                GameWorld.lostCount++;

                break;

            case 12648487:
            case 12648490:
            {
                this.params = new int[25];
                params[0] &= 0xFFFF;
                this.params[0] = -1;
                this.params[1] = 0;
                this.params[2] = params[0] % 10;
                this.params[3] = params[1] / 16;
                this.params[4] = params[1] % 16;
                this.params[22] = params[7];
                if (this.type == 12648490) {
                    // Example: 1234 gives params[24] = 12 and params[23] = 34.
                    this.params[24] = params[9] / 100;
                    this.params[23] = params[9] % 100;
                }
                int slot = 0;
                armor = params[0] / 10 % 10;
                dropType = scaledDigit(params[0]);
                // unpack up to five packed entries into triples starting at params[6]
                for (int entry = 0; entry < 5; entry++) {
                    int packed = params[2 + entry];
                    int low = packed % 10000;
                    int kind = packed % 10;
                    int level = packed / 10000;
                    int value = low / 10;
                    if (value > 0) {
                        this.params[6 + slot] = value;
                        this.params[7 + slot] = kind;
                        this.params[8 + slot] = level + 1;
                        slot += 3;
                    }
                }
                timer = 0;
                phase = 1;
                state = 1;
                // An even last digit sets bit 1. Digits 2 and above pick animation 36; 0 and 1
                // pick 16.
                if (this.params[2] % 2 == 0) {
                    flags |= 1;
                }
                if (this.params[2] / 2 != 0) {
                    setAnimation(36);
                } else {
                    setAnimation(16);
                }
                cooldown = params[8];
                frame = 5;
                if (GloftMI3.game != null) GameScreen.totalEnemies++; else
                GameWorld.lostCount++;
                break;
            }

            case 12648495:
                // Hit points from the record, and state 1, which its update waits in (state 0
                // would only play its animation, as its type has bit 0x800000).
                cooldown = params[0];
                state = 1;
                // Replaces the local reference, so the caller's array is left untouched and
                // this.params is a fresh 2-slot array.
                params = new int[2];
                this.params = params;
                break;

            default:
                break;
        }

        // Registered before the bounds step below. Types that return early reach neither.
        if (GloftMI3.instance != null && Display.getDisplay(GloftMI3.instance).getCurrent() instanceof GameCanvas) GameCanvas.registerSprite(this); else
        if (GloftMI3.instance != null && Display.getDisplay(GloftMI3.instance).getCurrent() instanceof ResourceLoader) ResourceLoader.addObject(this); else
        if (GloftMI3.game != null) GameScreen.addObject(this); else
        GameWorld.addActor(this);

        // derive the bounds from the animation when none were set
        if (anim != null && bounds[0] == 0 && bounds[1] == 0 && bounds[2] == 0 && bounds[3] == 0) {
            updateBounds();
        }
    }

    // =========================================================================
    // 4-arg constructor — type 5 actor with an explicit phase
    // =========================================================================
    public Actor(int animIndex, int tileX, int tileY, int phase) {
        // This constructor never allocates bounds (they stay null) and never calls
        // GameWorld.addActor.
        this.posX    = tileX << 8;
        this.posY    = tileY << 8;
        this.phase   = phase;
        this.type    = 0x5;
        this.kind = 5;
        behavior = new ActorBehavior(this);
        this.anim    = getAnimation(animIndex);
        this.animId  = 0;
        this.fireDelay  = 0;
        this.delay   = 0;
        this.flags   = 0x20;
    }

  public final void spawn(int objectType, int x, int y, boolean flipped, int p1, int p2)
  {
    this.cooldown = 100;
    // params must hold at least 25 entries here, since index 24 is written below.
    if (GameWorld.difficulty2 == 0 || GameWorld.difficulty2 == 3)
      this.params[23] = 100;
    else
    {
      this.params[23] = 0;
    }
    this.enabled = false;
    this.state = 1;
    this.subState = 0;

    if (flipped)
      flags |= 1;
    else
    {
      // Clears bit 0, the mirror flag read by isBlocked and isKeyGroupB.
      flags &= -2;
    }

    // Clears bits 17 and 29. Bit 29 (0x20000000) is the one that stops advanceAnimation.
    flags &= -131073;
    flags &= -536870913;
    setAnimation(0);

    this.target = null;
    this.posX = x;
    // Places the actor 1792 units (7 px) above the given y.
    this.posY = (y - 1792);

    if (typeCode(objectType) == 9699338)
    {
      // savedStats[0] == 0 means a fresh start; otherwise the fields are restored from savedStats.
      if ((GloftMI3.game != null ? GameScreen.hudValues : GameWorld.settings)[0] == 0)
      {
        this.params[16] = 0;
        this.params[4] = 0;
        this.params[7] = 0;
        this.params[8] = 0;
        this.params[9] = 0;
        this.params[10] = 0;
        this.params[21] = 0;
        this.params[22] = 0;

        // When p2 is 1, p1 is ignored and params[5] and params[6] both become 8.
        if (p2 == 1)
        {
          this.params[6] = 8;
          this.params[5] = 8;
          this.params[24] = -1;
        }
        else
        {
          this.params[6] = p1;
          // Bits are tested in rising order, so the highest one sets params[5]. For example, p1 =
          // 3 gives params[5] = 2 and params[13] = 12. If none of the three bits is set, params[5]
          // keeps its old value.
          if ((p1 & 0x1) != 0)
          {
            this.params[5] = 1;
          }

          if ((p1 & 0x2) != 0)
          {
            this.params[13] = 12;
            this.params[5] = 2;
          }

          if ((p1 & 0x4) != 0)
          {
            this.params[14] = 4;
            this.params[5] = 4;
          }
        }
      }
      else
      {
        this.params[5] = (GloftMI3.game != null ? GameScreen.hudValues : GameWorld.settings)[1];
        this.params[6] = (GloftMI3.game != null ? GameScreen.hudValues : GameWorld.settings)[2];
        this.params[13] = (GloftMI3.game != null ? GameScreen.hudValues : GameWorld.settings)[3];
        this.params[14] = (GloftMI3.game != null ? GameScreen.hudValues : GameWorld.settings)[4];
        this.params[15] = (GloftMI3.game != null ? GameScreen.hudValues : GameWorld.settings)[5];
        this.params[16] = (GloftMI3.game != null ? GameScreen.hudValues : GameWorld.settings)[6];
      }
      // Runs before params[1..3] record the position, so they hold the grounded position.
      snapToGround();
    }
    else {
      this.phase2 = 3;

      // Every such spawn replaces the pool with 20 new effect actors, each starting with dead2
      // set.
      GameWorld.effectPool = new Actor[20];
      for (int i = 0; i < 20; i++)
      {
        int[] arrayOfInt = { 0, 0, 0, 0, 9, 0, 0 };
        GameWorld.effectPool[i] = new Actor(7, 13, 0, 0, arrayOfInt);
        GameWorld.effectPool[i].frame = 0;
        GameWorld.effectPool[i].flags = 0;
        GameWorld.effectPool[i].dead2 = true;
      }

      if (GameWorld.settings[0] == 0)
      {
        this.params[20] = 0;
        this.params[21] = 0;
        this.params[22] = 0;
      }
      else
      {
        this.params[20] = GameWorld.settings[1];
        this.params[21] = GameWorld.settings[2];
        this.params[22] = GameWorld.settings[3];
      }
      this.startX = this.posX;
      this.startY = this.posY;
    }

    this.params[1] = this.posX;
    this.params[2] = this.posY;
    this.params[3] = this.posY;

    GameWorld.pendingAction = -1;
    System.gc();
  }

  private void loadBounds(int[] values)
  {
    this.fireDelay = -1;
    this.animId = -1;
    this.delay = -1;
    this.timer = -1;

    // Replaces params with a new 7-entry array. values needs at least 7 entries, and they are
    // mapped out of order (values[4] goes to params[1]).
    this.params = new int[7];
    this.params[5] = 0;
    this.params[4] = values[0];
    this.state = values[1];
    this.params[2] = values[2];
    this.params[3] = values[3];
    this.params[1] = values[4];
    this.height = values[5];
    this.params[6] = values[6];
  }

  /**
   * Picks one decimal digit by numberScale. For 12345, scale 0 gives 3, scale 1 gives 2, and any
   * other scale gives 1.
   */
  private static int scaledDigit(int value)
  {
    if ((GloftMI3.game != null ? GameScreen.difficulty : GameWorld.appBackMode) == 0)
      return value / 100 % 10;
    if ((GloftMI3.game != null ? GameScreen.difficulty : GameWorld.appBackMode) == 1) {
      return value / 1000 % 10;
    }
    return value / 10000 % 10;
  }

  /**
   * Any numberScale other than 0 or 1 multiplies by 100.
   */
  public static int scaleByMode(int value)
  {
    if ((GloftMI3.game != null ? GameScreen.difficulty : GameWorld.appBackMode) == 0)
      return value;
    if ((GloftMI3.game != null ? GameScreen.difficulty : GameWorld.appBackMode) == 1)
    {
      return value * 10;
    }
    return value * 100;
  }

  private static Sprite getAnimation(int index)
  {
    // A negative index means no animation. There is no upper-bound check.
    if (index < 0)
      return null;
    if (GloftMI3.instance != null && Display.getDisplay(GloftMI3.instance).getCurrent() instanceof GameCanvas)
      return GameCanvas.gameSprites[index];
    if (GloftMI3.instance != null && Display.getDisplay(GloftMI3.instance).getCurrent() instanceof ResourceLoader)
      return ResourceLoader.sprites[index];
    return GloftMI3.game != null ? GameScreen.menuSprites[index] : GameWorld.sprites[index];
  }

  private boolean isBlocked()
  {
    // With the facing bit clear, this tests mask 0x1010; with it set, 0x2040. isKeyGroupB swaps
    // the two masks.
    if ((this.flags & 0x1) == 0)
    {
      if (((GloftMI3.game != null ? GameScreen.keysPressed : GameWorld.keyState) & 0x1010) != 0)
        return true;
      return false;
    }

    if (((GloftMI3.game != null ? GameScreen.keysPressed : GameWorld.keyState) & 0x2040) != 0) {
      return true;
    }
    return false;
  }

  private boolean isKeyGroupB()
  {
    if ((this.flags & 0x1) != 0)
    {
      if (((GloftMI3.game != null ? GameScreen.keysPressed : GameWorld.keyState) & 0x1010) != 0)
        return true;
      return false;
    }

    if (((GloftMI3.game != null ? GameScreen.keysPressed : GameWorld.keyState) & 0x2040) != 0) {
      return true;
    }
    return false;
  }

  private static boolean isClearSquare(int x0, int x1, int y0, int y1)
  {
    // True only when the (x0, y0) cell is of a passable kind and the other three corners are not.
    if ((isPassableKind(cellAt(x0, y0))) && (!isPassableKind(cellAt(x0, y1))) && (!isPassableKind(cellAt(x1, y0))) && (!isPassableKind(cellAt(x1, y1))))
    {
      return true;
    }
    return false;
  }

  private static boolean inRange(int x0, int x1, int y0, int y1)
  {
    // Also requires the three cells below (x1, y0) to be of a non-passable kind.
    if ((isClearSquare(x0, x1, y0, y1)) && (!isPassableKind(cellAt(x1, y0 + 1))) && (!isPassableKind(cellAt(x1, y0 + 2))) && (!isPassableKind(cellAt(x1, y0 + 3))))
    {
      return true;
    }
    return false;
  }

  private static int xOffset(int direction, int speed)
  {
    // Directions 0 to 2 give -speed, 4 to 6 give +speed, and 3 or anything from 7 up gives 0.
    if (direction < 3)
      return -speed;
    if ((direction > 3) && (direction < 7)) {
      return speed;
    }
    return 0;
  }

  private static int distance(int direction, int speed)
  {
    // Directions 0, 6 and 7 give +speed; 2, 3 and 4 give -speed; 1 and 5 give 0.
    if ((direction == 0) || (direction == 6) || (direction == 7)) {
      return speed;
    }

    if ((direction == 2) || (direction == 3) || (direction == 4)) {
      return -speed;
    }

    return 0;
  }

  private static int sine(int angle)
  {
    int i;
    // Java's % keeps the sign, so negative angles are shifted up, e.g. -30 becomes 330.
    if ((i = angle % 360) < 0)
      i += 360;
    // Angles above 180 read entry 360 - i, so glyphTable needs 181 entries (0..180).
    if (i <= 180)
      return glyphTable[i];
    return glyphTable[(360 - i)];
  }

  private static int cosine(int angle)
  {
    return sine(90 - angle);
  }

  public final void advanceAnimation()
  {
    if (this.anim == null)
      return;

    // A negative delay marks a still image, which drawAnimation draws without stepping.
    if (this.delay < 0)
      return;

    if ((this.flags & 0x20000000) != 0)
      return;

    int i;
    // A duration of 0 holds the current frame indefinitely.
    if ((i = this.anim.getFrameDuration(this.animId, this.fireDelay)) == 0)
      return;

    // delay counts ticks spent on the frame; with a duration of 3, the frame changes on every
    // third call.
    this.delay += 1;
    if (i > this.delay)
      return;

    this.delay = 0;
    this.fireDelay += 1;
    // Wrapping back to frame 0 also clears boundsTop and cycleCount.
    if (this.fireDelay >= this.anim.getFrameCount(this.animId))
    {
      this.fireDelay = 0;
      this.boundsTop = 0;
      this.cycleCount = 0;
    }

    // move() runs only on ticks where the frame actually changes.
    if ((this.flags & 0x2000000) != 0)
      move();
  }

  public final void update()
  {
    try
    {
      // Bit 0x80000 freezes the actor entirely; not even timer counts down.
      if ((this.flags & 0x80000) != 0)
        return;

      this.timer -= 1;

      // Bits 15 and 16 (0x18000) last one tick only; the branch below may set them again.
      this.flags &= -98305;

      if (this.type == 9699338)
      {
        if ((this.target != null) && (this.target.type == 524308) && (this.animId == 37) && (this.fireDelay == 4))
        {
          this.target.handleCommand(1);

          this.target = null;
        }
        // params[9] was set by other actors since the previous tick. It must be read here, because
        // it is zeroed right after updatePlayer.
        if (this.params[9] == 1) {
          bumpNeighbor();
        }
        // Holds posX + scrollX in 4096..40960 (16..160 px) and posY + scrollY in 4096..40704
        // (16..159 px).
        if (GameWorld.boundedLevel)
        {
          if (this.posX < 4096 - GameWorld.scrollX)
            this.posX = (4096 - GameWorld.scrollX);
          if (this.posX > 40960 - GameWorld.scrollX)
            this.posX = (40960 - GameWorld.scrollX);
          if (this.posY < 4096 - GameWorld.scrollY)
            this.posY = (4096 - GameWorld.scrollY);
          if (this.posY > 40704 - GameWorld.scrollY)
            this.posY = (40704 - GameWorld.scrollY);
        }
      }
      // While such an actor is in state 0 it only plays its animation. Its normal type update is
      // skipped until the animation ends and state takes subState.
      if (((this.type & 0x800000) != 0) && (this.state == 0))
      {
        if ((this.type == 9699338) && (this.animId != 43) && (this.animId != 45) && (this.animId != 116) && (this.animId != 117) && (this.animId != 118) && (this.animId != 111) && (this.animId != 112) && (this.animId != 113) && (this.animId != 26) && (this.animId != 27))
        {
          this.flags |= 0xc2018000;
        }

        if ((this.type == 9699338) && (this.animId == 123) && (isAnimationDone()))
          player.params[16] = 0;
        if (this.type == 9764875)
          this.flags |= 33587200;
        if (isAnimationDone()) {
          this.state = this.subState;
        }
      }
      else switch (this.type)
        {
        case 7:
          moveStep();
          break;
        case 8:
          updateHit();
          break;
        case 9:
          updateState4();
          break;
        case 14:
          updateMovement();
          break;
        case 17:
          updateBounce();
          break;
        case 24:
          updateCollisions();
          break;
        case 28:
          updatePhysics();
          break;
        case 524289:
          updateTrigger();
          break;
        case 524290:
          updateTriggerSound();
          break;
        case 524291:
          updateDoor();
          break;
        case 524303:
          dropProjectile();
          break;
        case 524304:
          updateAttack();
          break;
        case 524306:
          attackForward();
          break;
        case 524307:
          attackSide();
          break;
        case 524308:
          updateState();
          break;
        case 524309:
          updateRecovery();
          break;
        case 524310:
          updateRespawn();
          break;
        case 524311:
          // Once its timer runs out in state 1, the object explodes. In state 2 it is removed when
          // the blast animation ends.
          if ((this.state == 1) && (this.timer <= 0)) {
            handleEvent(999, 0, 5);
            break;
          }
          if ((this.state == 2) && (isAnimationDone()))
          {
            GameWorld.removeActor(this);

            // Clears the shared reference so it never points at a removed actor.
            if (this == GameScreen.targetActor)
              GameScreen.targetActor = null;
            if (this == GameWorld.cameraTarget)
              GameWorld.cameraTarget = null;
          }
          break;
        case 524313:
          updateOverlaps();
          break;
        case 524320:
          attackBelow();
          break;
        case 2162720:
          moveStep();
          break;
        case 8388657:
        case 12648496:
          updateDeath();
          break;
        case 8912908:
          fireShot();
          break;
        case 8912909:
          spawnBomb();
          break;
        case 9699338:
          updatePlayer();
          // Per-tick contact values are cleared after use, so next tick they hold only fresh
          // contacts.
          this.params[7] = 0;
          this.params[9] = 0;
          this.params[8] = 0;
          this.params[10] = 0;
          break;
        case 9764875:
          updateAction();
          updateFall();
          this.params[9] = 0; this.params[10] = 0;
          break;
        case 10485790:
          updateFrame();
          break;
        case 10485794:
        case 10551329:
          updateBouncing();
          break;
        case 10551332:
          updateMovement(0);
          break;
        case 10551333:
          updateMovement(1);
          break;
        case 10551336:
          setFacing(true);
          break;
        case 10551337:
          setFacing(false);
          break;
        case 10551339:
          updateMovement(2);
          break;
        case 10551341:
          updateBossPhases();
          break;
        case 10551342:
          updateMovement2();
          break;
        case 10551347:
          updateState3();
          break;
        case 10551348:
          updateBossEffects();
          break;
        case 10551349:
          updateBoss();
          break;
        case 12648486:
          updateBehavior();
          break;
        case 12648487:
          updateAI(0);
          break;
        case 12648490:
          updateAI(1);
          break;
        case 12648495:
          updateSpecialAttack();
          break;
        default:
          break;
        }
      // These types copy their position into params[1] and params[2] after moving.
      if ((this.type == 9699338) || (this.type == 9764875) || (this.type == 10485790))
      {
        this.params[1] = this.posX;
        this.params[2] = this.posY;
      }
    }
    catch (Exception localException)
    {
      // A failure in one actor is reported with the low 16 bits of its type (10 for 9699338) and
      // swallowed, so update() still returns normally.
      ErrorReporter.report(localException, new StringBuffer().append("exception update for obj ").append(this.type & 0xFFFF).toString());
    }
  }

  public boolean handleEvent(int damage, int direction, int knockback)
  {
    switch (this.type)
    {
    case 14:
      finishAttack();
      break;
    case 524306:
    case 524307:
    case 524320:
      handleCommand(0);
      break;
    case 524309:
      int[] arrayOfInt1 = { 2, 0, 1 };
      new Actor(8, 5, this.posX >> 8, (this.target2.posY >> 8) + (GameWorld.nextRandom() & 0x1), arrayOfInt1);
      break;
    case 524310:
      int[] arrayOfInt2 = { 2, 0, 1 };
      if (this.target2 != null)
        new Actor(8, 5, this.posX >> 8, (this.target2.posY >> 8) + (GameWorld.nextRandom() & 0x1), arrayOfInt2);
      this.state += 1;
      break;
    case 524311:
      // This is the only path that returns false: the blast is refused while target2's target has
      // type 9764875.
      if ((this.target2 != null) && (this.target2.target.type == 9764875))
        return false;
      GameWorld.playSound(-2);
      this.state = 2;
      this.bounds[0] -= 8192;
      this.bounds[1] -= 8192;
      this.bounds[2] += 8192;
      this.bounds[3] += 8192;

      // The blast box was widened by 8192 (32 px) on each side just above. Enemies and
      // destructibles are tested against that wider box, and the player only against the smaller
      // box set after these loops.
      for (int i3 = 0; i3 < (GloftMI3.game != null ? GameScreen.collidableCount : GameWorld.effectCount); i3++)
      {
        Actor other;
        if (((other = (GloftMI3.game != null ? GameScreen.collidables : GameWorld.effects)[i3]).canAfford(1)) && (boundsIntersect(this.bounds, other.computeBounds())))
        {
          other.target2 = null;
          other.handleEvent(10, this.posX < other.posX ? 0 : 1, 5);
        }

      }

      for (int i3 = 0; i3 < (GloftMI3.game != null ? GameScreen.coinCount : GameWorld.bulletCount); i3++)
      {
        Actor other;
        if (((other = (GloftMI3.game != null ? GameScreen.coinTable : GameWorld.bulletActors)[i3]).canAfford(1)) && (boundsIntersect(this.bounds, other.computeBounds())))
        {
          other.handleEvent(999, this.posX < other.posX ? 0 : 1, 5);
        }

      }

      // Other explosives caught in the blast are armed with timer 5 rather than set off here, so
      // update() triggers them five ticks later.
      for (int i3 = 0; i3 < (GloftMI3.game != null ? GameScreen.activeCount : GameWorld.activeActorTotal); i3++)
      {
        Actor other;
        if (((other = (GloftMI3.game != null ? GameScreen.activeObjects : GameWorld.activeActors)[i3]).type == 524311) && (other != this) && (other.state == 0) && (boundsIntersect(this.bounds, other.computeBounds())))
        {
          other.state = 1;
          other.timer = 5;
        }

      }

      // Shrinks the box back to 8 px either side and 16 px above and below the centre before the
      // player test.
      this.bounds[0] = (this.posX - 2048); this.bounds[2] = (this.posX + 2048);
      this.bounds[1] = (this.posY - 4096); this.bounds[3] = (this.posY + 4096);

      if (boundsIntersect(this.bounds, player.computeBounds()))
      {
        player.handleEvent(70, this.posX < player.posX ? 0 : 1, 5);
      }

      this.anim = getAnimation(5);
      GameWorld.setPointerPos(16, 16);

      // Moves the frame id up by two, e.g. 17 becomes 19. anim must already be animations[5] when
      // this runs.
      setAnimation(19 + this.animId - 17);
      this.flags |= -2147483648;

      if (GloftMI3.game != null) GameScreen.targetActor = this; else
      GameWorld.cameraTarget = this;
      break;
    case 524313:
      int[] arrayOfInt3 = { 2, 0, 1 };
      if (this.target2.posX < this.posX)
      {
        // With target2 on the left, the frame steps by 2 while below 21; otherwise it steps by 1
        // while below 22. The tiles under bounds are redrawn after each step.
        if (this.animId < 21)
        {
          setAnimation(this.animId + 2);
          GameWorld.repaintRegion(this.bounds[0] >> 12, this.bounds[1] >> 12, this.bounds[2] >> 12, this.bounds[3] >> 12);
        }
        // Debris spawns 12 px left or 8 px right of the centre, with 0 or 1 px of random vertical
        // jitter.
        new Actor(8, 5, (this.posX >> 8) - 12, (this.target2.posY >> 8) + (GameWorld.nextRandom() & 0x1), arrayOfInt3);
        break;
      }
      if (this.animId < 22)
      {
        setAnimation(this.animId + 1);
        GameWorld.repaintRegion(this.bounds[0] >> 12, this.bounds[1] >> 12, this.bounds[2] >> 12, this.bounds[3] >> 12);
      }
      new Actor(8, 5, (this.posX >> 8) + 8, (this.target2.posY >> 8) + (GameWorld.nextRandom() & 0x1), arrayOfInt3);
      break;
    case 2162720:
    case 10485794:
    case 10551329:
      dieWithEffect();
      break;
    case 9699338:
      tickAction(damage, direction, knockback);
      break;
    case 9764888:
      // GloftMI3's boss takes damage as the guard does there (in cMIDlet it is a figure)
      if (GloftMI3.game == null) break;
    case 9764875:
      if (GloftMI3.game != null) controller.takeDamage(damage, direction, knockback); else
      takeDamage(damage, direction, knockback);
      break;
    case 10485790:
      takeDamage(damage);
      this.dead = true;
      break;
    case 10551332:
    case 10551333:
    case 10551339:
      updateRespawn(damage);
      break;
    case 10551336:
    case 10551337:
    case 12648486:
    case 12648487:
    case 12648490:
    case 12648496:
      takeDamage2(damage);
      break;
    case 10551341:
      applyDamage(damage);
      break;
    case 10551342:
      damageAtPoint(damage, direction);
      break;
    case 10551348:
    case 10551349:
      applyWeaponDamage(damage);
      break;
    case 12648495:
      applyHitStun(damage);
      break;
    default:
      break;
    }

    return true;
  }

  public final void handleCommand(int command)
  {
    switch (this.type)
    {
    case 24:
      if (this.params[6] != 1) {
        break;
      }
      GameWorld.playSound(-2);
      // params[0] and params[1] are the two end positions, and params[2] receives the signed step.
      if ((this.posY == this.params[0]) && (command == 2))
      {
        this.params[2] = 2048;

        this.flags |= 1073741824;
        // A nonzero params[5] keeps the object usable; otherwise params[6] = 0 leaves it spent.
        // Here break and return both leave the method.
        if (this.params[5] != 0)
          break;
        this.params[6] = 0;

        return;
      }
      if ((this.posY == this.params[1]) && (command == 1))
      {
        this.params[2] = -2048;

        this.flags |= 1073741824;
        if (this.params[5] != 0)
          break;
        this.params[6] = 0;

        return;
      }
      if (command != -1)
        break;
      if (this.posY == this.params[0])
        this.params[2] = 2048;
      else {
        this.params[2] = -2048;
      }
      this.flags |= 1073741824;
      // Rewards below 100 are not granted.
      if (this.params[3] >= 100)
        GameWorld.handleCommand(this.params[3], 0);
      if (this.params[4] >= 100)
        GameWorld.handleCommand(this.params[4], 0);
      if (this.params[7] >= 0)
        GameWorld.handleCommand(this.params[7], 1);
      if (this.params[5] != 0)
        break;
      this.params[6] = 0;

      return;
    case 524292:
      if (command == 0)
      {
        this.flags |= 8388608;
        return;
      }

      this.flags &= -8388609;
      return;
    case 524303:
      if (command == 0)
      {
        this.cooldown = 0;
        return;
      }

      this.cooldown = this.params[0];
      this.timer = this.params[1];
      this.state = 2;
      return;
    case 524306:
    case 524307:
    case 524320:
      this.params[5] = command;
      return;
    case 524308:
      // Refused while params[7] is 1 and the player's params[16] is 0. The refusal sets timer and
      // params[8] and does not open.
      if ((this.params[7] == 1) && (player.params[16] == 0))
      {
        GameWorld.queueMessage(-111);

        this.timer = 20;

        this.params[8] = 1;
        return;
      }
      if (command == 100)
      {
        setAnimation(18);
        this.state = 0;
        this.params[5] = -2;
        return;
      }
      if (command > 0)
      {
        // GloftMI3 enters a minigame through MenuScreen.enterStage; when it is won, finishLevel
        // sends pendingAction (this chest) the command 100.
        if (GloftMI3.game != null && this.params[4] >= 1 && this.params[4] <= 4)
        {
          MenuScreen.pendingAction = this.height;
          MenuScreen.levelNumber = this.params[3];
          MenuScreen.enterStage(this.params[4] == 1 ? 26 : this.params[4] == 2 ? 28 : 27);
          return;
        }
        // params[4] values 1 to 4 switch screens and skip the contents. Values 3 and 4 share
        // screen 27 and differ only by screenVariant.
        if (this.params[4] == 1)
        {
          GameWorld.changeState(26);
          GameWorld.pendingEvent = this.height;
          GameWorld.currentLevel = this.params[3];
          return;
        }

        if (this.params[4] == 2)
        {
          GameWorld.changeState(28);
          GameWorld.pendingEvent = this.height;
          GameWorld.currentLevel = this.params[3];
          return;
        }

        if (this.params[4] == 3)
        {
          GameWorld.changeState(27);
          GameWorld.pendingEvent = this.height;
          GameWorld.currentLevel = this.params[3];
          GameWorld.screenVariant = 0;
          return;
        }

        if (this.params[4] == 4)
        {
          GameWorld.changeState(27);
          GameWorld.pendingEvent = this.height;
          GameWorld.currentLevel = this.params[3];
          GameWorld.screenVariant = 1;
          return;
        }

        if (this.params[0] == 0)
        {
          this.params[5] = -2;
          setAnimation(18);
          this.state = 0;

          // Values 0 to 99 in params[2] are a count of item 251; any other value is an item id.
          if ((this.params[2] < 100) && (this.params[2] >= 0)) {
            GameWorld.handleCommand(251, this.params[2]);
          }
          return;
        }
        this.state = 2;

        if ((this.params[2] < 100) && (this.params[2] >= 0))
          GameWorld.handleCommand(251, this.params[2]);
        else {
          GameWorld.handleCommand(this.params[2], 0);
        }
        GameWorld.handleCommand(this.params[1], this.params[0]);

        return;
      }
      this.params[5] = -2;
      if (this.params[0] == 0)
      {
        setAnimation(18);
        this.state = 0;
        return;
      }
      this.state = 2;
      return;
    case 524309:
      if (this.state == 0)
      {
        GameWorld.playSound(18);
        setAnimation(14);
        this.state = 3;

        this.flags |= 1073741824;
        return;
      }
      if (this.state == 4)
      {
        setAnimation(31);
        this.state = 5;

        this.flags |= 1073741824;
        return;
      }
      break;
    case 524314:
      this.subState = (this.state + 19);
      break;
    case 8912908:
      if (command == 0)
      {
        this.cooldown = 0;
        return;
      }

      if (canAfford(4))
      {
        GameWorld.handleCommand(248, 10);
      }

      if (this.params[11] == 0)
      {
        if (((this.target == null) || (this.target.state == 2)) && (this.state == 1) && (this.cooldown > 0))
        {
          setPhase(11, 3);
          return;
        }
      }
      else
      {
        this.state = 1;
        this.timer = this.params[11];
        this.cooldown -= 1;
        return;
      }

      break;
    case 8912909:
      if (command == 0)
      {
        this.cooldown = 0;
        return;
      }

      this.cooldown = this.params[9];
      if (((this.target == null) || (this.target.state == 2)) && (this.state == 1))
      {
        this.state = 3;
      }
      return;
    default:
      break;
    }
  }

  public final void drawAnimation(Graphics graphics)
  {
    if (this.anim == null)
    {
      return;
    }

    // Adds the camera offset, then >> 8 converts to pixels. The * 16 >> 4 leaves the value
    // unchanged as long as it fits in an int.
    int i = 0 + ((this.posX + camera.posX) * 16 >> 4) >> 8;
    int j = 0 + ((this.posY + camera.posY) * 16 >> 4) >> 8;

    // The first non-negative of delay, animId and fireDelay picks the draw mode. loadBounds sets
    // all three to -1, so such an actor draws nothing until one is set.
    if (this.delay >= 0)
    {
      this.anim.draw(graphics, this.animId, this.fireDelay, i, j, this.flags, 0, 0);
    }
    else if (this.animId >= 0)
    {
      this.anim.draw(graphics, this.animId, i, j, this.flags);
    }
    else if (this.fireDelay >= 0)
    {
      this.anim.draw(graphics, this.fireDelay, i, j, this.flags, 0, 0);
    }
  }

  // Draws the shadow on the first solid tile below the actor.
  private void drawShadow(Graphics graphics)
  {
    if ((this.flags & 0x800000) != 0)
      return;
    int x = this.posX;
    int groundY;
    if (((this.type != 9699338) && (this.type != 9764875)) || (this.params[9] != 1))
    {
      // Adding 2048 rounds to the nearest column boundary. Together with the left neighbour tested
      // below, this checks the two cells either side of the actor's x.
      int column = this.posX + 2048 >> 12;
      int row = (this.posY >> 12) + 1;
      // Walks down from the row below the actor. Reaching -1 (off the map) means no marker is
      // drawn.
      while (true)
      {
        int cell;
        if ((cell = cellAt(column, row)) == -1)
          return;
        // The scan stops at the first row where this cell or its left neighbour is of a passable
        // kind.
        if (!isPassableKind(cell))
        {
          int leftCell;
          if ((leftCell = cellAt(column - 1, row)) == -1)
            return;
          if (!isPassableKind(leftCell))
          {
            row++;
            continue;
          }
        }
        // This is the same 1792 (7 px) offset that spawn subtracts from y.
        groundY = (row << 12) + 1792;
        break;
      }
    }
    else
    {
      // For these types, params[9] == 1 places the marker 2 px below the actor without scanning.
      groundY = this.posY + 512 + 1792;
    }
    // The larger marker is used once the ground lies at least 3584 (14 px) below the actor.
    int size = groundY - this.posY >= 3584 ? 1 : 0;
    int screenX = 0 + ((x + camera.posX) * 16 >> 4) >> 8;
    int screenY = 0 + ((groundY + camera.posY) * 16 >> 4) >> 8;

    GameWorld.sprites[7].draw(graphics, size, screenX, screenY - 2, 0, 0, 0);
  }

	public int requiredId;

	public final void paint(Graphics g) {
		try
		{
			if ((flags & 0x800000) != 0)
				return;

			// dead acts as a one-frame flag: a dead actor skips exactly one paint, then the flag
			// is cleared. For type 10485790 it only selects animation 0 instead of -1.
			if (dead && type != 10485790)
			{
				dead = false;
				return;
			}
			if (type == 10485790) {
			    if(dead) {
			        anim.animation = 0;
			    } else {
			        anim.animation = -1;
			    }
			    dead = false;
			}

			int screenX, screenY;
			switch (type)
			{
			case 5:
				break;
			case 7:
				if (timer > 0)
					return;
				drawAnimation(g);
				return;
			case 17:
				if (posY > params[0]
						&& params[2] > 0
						&& params[3] > 0)
					posY = params[0]
							+ (GameWorld.nextRandom() & 0x3ff);
				// 计算屏幕坐标 (世界坐标 -> 屏幕坐标)
				screenX = 0 + ((posX + Actor.camera.posX) * 16 >> 4 >> 8);
				// Positions are fixed point with 8 fractional bits, and the multiply by 16 and the
				// shift by 4 cancel out, so this is the camera-relative sum divided by 256. For
				// example, a sum of 2560 gives screen pixel 10.
				screenY = 0 + ((posY + Actor.camera.posY) * 16 >> 4 >> 8);
				g.setColor(0xF0F000);
				if (params[3] < 0)
				{
					if ((flags & 1) == 0)
					{
						g.drawLine(screenX, screenY, screenX + 1,
								screenY);
						return;
					}
					g.drawLine(screenX, screenY, screenX - 1, screenY);
					return;
				}
				if ((flags & 1) == 0)
					g.drawLine(screenX, screenY, screenX + 1,
							screenY - 1);
				else
					g.drawLine(screenX, screenY, screenX - 1,
							screenY - 1);
				return;
			case 28:
				if (params[8] == 1)
					return;
				drawAnimation(g);
				return;
			case 524289: // 隐藏物体
			case 524290:
				return;
			case 524291:
				if (!GameWorld.appSkip)
					return;
				if (subState == 1 && anim != null)
				{
					// drawAnimation draws at x and y, so the actor is moved to param[2], param[3]
					// for the draw and its real position is then restored.
					int savedX = posX;
					posX = params[2];
					int savedY = posY;
					posY = params[3];
					drawAnimation(g);
					posX = savedX;
					posY = savedY;
				}
				return;
			case 524292:
				if (!GameWorld.appSkip)
					return;
				break;
			case 524294:
				anim.animation = subState - 1;
				drawAnimation(g);
				anim.animation = -1;
				return;
			case 524306:
			case 524307:
			case 524320:
				screenX = 0 + ((posX + Actor.camera.posX) * 16 >> 4 >> 8);
				screenY = 0 + ((posY + Actor.camera.posY) * 16 >> 4 >> 8);
				drawAnimation(g);
				if (params[5] == 1 && state >= 2)
				{
					paintEffect(g, screenX, screenY);
				}
				return;
			case 524308:
				if (params[5] >= 0)
				{
					screenX = 0 + ((posX + Actor.camera.posX) * 16 >> 4 >> 8);
					screenY = 0 + ((posY + Actor.camera.posY) * 16 >> 4 >> 8);
					anim.draw(g, 23, params[5], screenX,
							screenY, 0, 0, 0);
				}
				drawAnimation(g);
				return;
			case 524313:
				if (GameWorld.backBuffer != g)
					return;
				drawAnimation(g);
				return;
			case 524314:
				drawAnimation(g);
				screenX = 0 + ((posX + Actor.camera.posX) * 16 >> 4 >> 8);
				screenY = 0 + ((posY + Actor.camera.posY) * 16 >> 4 >> 8);
				anim.draw(g, subState, screenX, screenY, 0, 0, 0);
				return;
			case 2162720:
				if (timer > 0)
					return;
				drawAnimation(g);
				return;
			case 9699338:
				if (animId != 40)
					drawShadow(g);
				// Drawn 7 pixels (1792) lower than the logical position. y must be restored after
				// drawing.
				posY += 1792;
				if (params[16] == 1)
				{
					anim = GameWorld.sprites[1];
					anim.animation = -1;
				}
				else
				{
					anim = GameWorld.sprites[0];
					if (GameWorld.difficulty2 == 2)
						anim.animation = 0;
					else if (GameWorld.difficulty2 == 3)
						anim.animation = -1;
					else if (GameWorld.difficulty2 == 0)
						anim.animation = -1;
				}
				anim.palette = 0;
				drawAnimation(g);
				posY -= 1792;
				return;
			case 9764875:
				// While hit (state 2), two frames out of every four are skipped.
				if (state == 2 && GameWorld.absValue(timer) % 4 >= 2)
					return;
				drawShadow(g);
				posY += 1792;
				if (params[12] == 2)
					anim.animation = 1;
				else if (params[12] == 1)
					anim.animation = 0;
				else if (params[12] == 3)
					anim.animation = 3;
				else if (target != null && target.type == 8912909)
					anim.animation = 2;
				else
					anim.animation = -1;
				drawAnimation(g);
				if (state == 12 && params[28] == 1 && Actor.player.params[16] == 0)
				{
					screenX = 0 + ((posX + Actor.camera.posX) * 16 >> 4 >> 8);
					screenY = 0 + ((posY + Actor.camera.posY) * 16 >> 4 >> 8);
					GameWorld.sprites[6].draw(g, 9 + GameWorld.absValue(timer) / 3 % 2,
							screenX, screenY, 0, 0, 0);
				}
				posY -= 1792;
				return;
			case 10485790:
				// Drawn 8 pixels (2048) lower. While timer is positive and health is 100, odd
				// timer frames are skipped to make it blink.
				posY += 2048;
				if (timer <= 0 || timer % 2 == 0 || cooldown < 100)
				{
					anim.palette = 0;
					drawAnimation(g);
				}
				posY -= 2048;
				return;
			case 10551327:
				if (state == 1
						&& -GameWorld.camera.posY + 44800 - 4096 > posY)
					return;
				drawAnimation(g);
				return;
			case 10551332:
			case 10551333:
				if (state == 1
						&& -GameWorld.camera.posY - 12288 > posY)
					return;
				drawAnimation(g);
				return;
			case 10551347:
			{
				if (anim == null)
					return;

				int rect[] = computeBounds();
				// Screen rectangle inset by 6 pixels horizontally, 9 at the top and 4 at the
				// bottom, for the corner brackets.
				rect[0] = 0
						+ ((rect[0] + Actor.camera.posX) * 16 >> 4 >> 8) + 6;
				rect[1] = 0
						+ ((rect[1] + Actor.camera.posY) * 16 >> 4 >> 8) + 4 + 5;
				rect[2] = 0
						+ ((rect[2] + Actor.camera.posX) * 16 >> 4 >> 8) - 6;
				rect[3] = 0
						+ ((rect[3] + Actor.camera.posY) * 16 >> 4 >> 8) - 4;
				drawAnimation(g);
				if (timer <= 0)
				    return;
				int dx = timer;
				if (timer <= 9)
				    dx = 10;
				// In the final stage the brackets flash white on even timer values and red on odd
				// ones.
				if (timer <= 9 && timer % 2 == 0)
				    g.setColor(0xFFFFFF);
				else
				    g.setColor(0xFF0000);
                // Bracket arm length and width shrink as timer falls. timer 13 gives size 20 and
                // thickness 3. Any timer up to 9 is clamped to dx 10, which gives size 5 and
                // thickness 1.
                int size = (dx - 9) * 10 / 2;
                int thickness = (dx - 9) / 2 + 1;
                g.fillRect(rect[0] - size + thickness, rect[1] - size, size + 1, thickness + 1);
                g.fillRect(rect[0] - size, rect[1] - size + thickness, thickness + 1, size + 1);
                g.fillTriangle(rect[0] - size, rect[1] - size + thickness, rect[0] - size + thickness, rect[1] - size, rect[0] - size + thickness, rect[1] - size + thickness);
                g.fillRect(rect[2] - thickness, rect[3] + size - thickness, size + 1, thickness + 1);
                g.fillRect(rect[2] + size - thickness, rect[3] - thickness, thickness + 1, size + 1);
                g.fillTriangle(rect[2] + size, rect[3] + size - thickness, rect[2] + size - thickness, rect[3] + size, rect[2] + size - thickness, rect[3] + size - thickness);
                g.fillRect(rect[0] - size + thickness, rect[3] + size - thickness, size + 1, thickness + 1);
                g.fillRect(rect[0] - size, rect[3] - thickness, thickness + 1, size + 1);
                g.fillTriangle(rect[0] - size, rect[3] + size - thickness, rect[0] - size + thickness, rect[3] + size, rect[0] - size + thickness, rect[3] + size - thickness);
                g.fillRect(rect[2] - thickness, rect[1] - size, size + 1, thickness + 1);
                g.fillRect(rect[2] + size - thickness, rect[1] - size + thickness, thickness + 1, size + 1);
                g.fillTriangle(rect[2] + size, rect[1] - size + thickness, rect[2] + size - thickness, rect[1] - size, rect[2] + size - thickness, rect[1] - size + thickness);
                // 只在最后阶段且 repeat 为 1 时绘制提示文字
                if (timer > 9 || linkId != 1)
                    return;
				GameWorld.smallFont.palette = 4;
				GameWorld.smallFont.drawString(
						g,
						GameWorld.getString(2, 0x92),
						rect[0] + rect[2] >> 1, rect[3] + 10, 17);
				return;
			}
			case 12648495:
			{
				if (anim == null)
					return;
				screenX = 0 + ((posX + Actor.camera.posX) * 16 >> 4 >> 8);
				screenY = 0 + ((posY + Actor.camera.posY) * 16 >> 4 >> 8);
				if (state != 2)
					drawAnimation(g);
				if (params[1] == 1)
				{
					int radius;
					// timer 2 gives radius 80, 3 gives 53 and 4 gives 26, so the ring closes in as
					// timer rises. Below 2 it stays at 80.
					if (timer >= 2)
						radius = (5 - timer) * 80 / 3;
					else
						radius = 80;
					g.setColor(0xFFFFFF);
					g.drawArc(screenX - radius, screenY - radius, radius * 2, radius * 2,
							0, 360);
				}
				return;
			}
			default:
				drawAnimation(g);
				return;
			}
			// Shared tail for cases that break: subState selects animation subState - 1, and the
			// animation is reset to -1 so later draws are unaffected.
			anim.animation = subState - 1;
			drawAnimation(g);
			anim.animation = -1;
			return;
		}
		catch (Exception ex)
		{
		    // Only the low 16 bits of type are reported.
		    ErrorReporter.report(ex, "exception paint for obj " + (type & 0xffff));
		    return;
		}
	}

	/**
	 * Draws a 3-pixel-wide beam. Type 524320 draws a fixed 16-pixel diagonal, 524306 goes upward
	 * and other types go right, each param[6] pixels long. It is green with a pale core while
	 * timer is negative and red otherwise.
	 */
	private void paintEffect(Graphics g, int screenX, int screenY)
	{
		int length;
		if (type == 524320)
		{
			if (timer < 0)
			{
				g.setColor(0x15F059);
				g.drawLine(screenX - 1, screenY, screenX - 1 + 16, screenY + 16);
				g.drawLine(screenX + 1, screenY, screenX + 1 + 16, screenY + 16);
				g.setColor(0xEDFF96);
				g.drawLine(screenX, screenY, screenX + 16, screenY + 16);
			}
			else
			{
				g.setColor(0xFF0000);
				g.drawLine(screenX - 1, screenY, screenX - 1 + 16, screenY + 16);
				g.drawLine(screenX + 1, screenY, screenX + 1 + 16, screenY + 16);
				g.drawLine(screenX, screenY, screenX + 16, screenY + 16);
			}
		}
		else if (type == 524306)
		{
			length = params[6] * 16 >> 4;
			if (timer < 0)
			{
				g.setColor(0x15F059);
				g.drawLine(screenX - 1, screenY - length, screenX - 1, screenY);
				g.drawLine(screenX + 1, screenY - length, screenX + 1, screenY);
				g.setColor(0xEDFF96);
				g.drawLine(screenX, screenY - length, screenX, screenY);
			}
			else
			{
				g.setColor(0xFF0000);
				g.drawLine(screenX - 1, screenY - length, screenX - 1, screenY);
				g.drawLine(screenX, screenY - length, screenX, screenY);
				g.drawLine(screenX + 1, screenY - length, screenX + 1, screenY);
			}
		}
		else
		{
			length = params[6] * 16 >> 4;
			if (timer < 0)
			{
				g.setColor(0x15F059);
				g.drawLine(screenX, screenY - 1, screenX + length, screenY - 1);
				g.drawLine(screenX, screenY + 1, screenX + length, screenY + 1);
				g.setColor(0xEDFF96);
				g.drawLine(screenX, screenY, screenX + length, screenY);
			}
			else
			{
				g.setColor(0xFF0000);
				g.drawLine(screenX, screenY - 1, screenX + length, screenY - 1);
				g.drawLine(screenX, screenY + 1, screenX + length, screenY + 1);
				g.drawLine(screenX, screenY, screenX + length, screenY);
			}
		}
	}

	public static int cellAt(int first, int second)
	{
		return GloftMI3.game != null ? GameScreen.tileAt(first, second) : GameWorld.tileAt(first, second);
	}

	public static boolean isBlockingKind(int value)
	{
		if (value == 8)
			return true;
		return value == 4;
	}

	public static boolean isPassableKind(int value)
	{
		if (value == 8)
			return true;
		return value == -1;
	}

	public static boolean isMarkerKind(int value)
	{
		return value == 4;
	}

	private void updateState4()
	{
		switch (state)
		{
		default:
			break;
		// subState 1 removes the actor as soon as the animation ends. Otherwise state goes to 1,
		// which removes it on the next update.
		case 0:
			if (!isAnimationDone())
				return;
			if (subState == 1)
			{
				state = 3;
				GameWorld.removeActor(this);
				return;
			}
			else
			{
				state = 1;
				return;
			}
		case 1:
			GameWorld.removeActor(this);
			return;
		case 2:
			state = 0;
			break;
		}
	}

	private void updateCollision()
	{
		if (Actor.player.cooldown <= 0)
		{
			subState = 0;
			return;
		}
		if (type == 524289 && (((int) params[2] == 231)
				|| ((int) params[2] == 252) || ((int) params[2] == 253) || ((int) params[2] == 230)))
		{
			// These event ids use only vertical position. subState becomes 1 when y is at or below
			// the top of the viewport and less than 64 pixels (16384) below it. This path never
			// sets subState back to 0.
			if (-GameWorld.camera.posY <= posY)
				if (GameWorld.absValue(-GameWorld.camera.posY - posY) < 16384)
					subState = 1;
			return;
		}

        // 获取玩家的边界框（左、上、右、下）
		int bounds[] = Actor.player.computeBounds();
		int playerXThreshold = (int) params[0];
		int playerYThreshold = (int) params[1];
		if (subState != 0)
		{
			// 判断玩家是否已离开触发区域（带余量）
			if (bounds[0] > playerXThreshold + 4096
					|| bounds[2] < posX - 4096
					|| bounds[1] > playerYThreshold + 4096
					|| bounds[3] < posY - 4096)
			{
				subState = 0;
				return;
			}
		}
		// 判断玩家边界框是否与触发区域相交（检测玩家是否在触发区域内）
		else if (bounds[0] <= playerXThreshold && bounds[2] >= posX
				&& bounds[1] <= playerYThreshold)
		{
			if (bounds[3] < posY)
				return;
			subState = 1;
		}
	}

	private void updateTrigger()
	{
		if (!GameWorld.appSkip && (flags & 0x100000) != 0)
			return;
		int previous = subState;
		updateCollision();
		if (enabled)
		{
			subState = 0;
			return;
		}
		// Edge detection: acts only on the frame the player enters, not while the player stays
		// inside.
		if (previous == 0 && subState == 1)
		{
			// Event 255 fires only after a 30-frame wait when either blocker is within 96 pixels
			// (24576) of the player horizontally.
			if ((int) params[2] == 255
					&& (firstEnemy != null && GameWorld
							.absValue(firstEnemy.posX - Actor.player.posX) < 24576 || nearby != null
							&& GameWorld.absValue(nearby.posX - Actor.player.posX) < 24576))
				cooldown = 30;
			// health counts frames to ignore. Each ignored entry resets subState to 0, so the trigger
			// fires again on the next frame while the player stays inside, and the delay counts
			// down once per frame.
			if (cooldown > 0)
			{
				cooldown--;
				subState = 0;
				return;
			}
			if ((int) params[2] != 0)
            {
				if ((int) params[2] == 254 || (int) params[2] == 231
						|| (int) params[2] == 252 || (int) params[2] == 230)
				{
					GameWorld.camTargetX = posX;
					GameWorld.camTargetY = posY;
				}
				GameWorld.handleCommand((int) params[2], (int) params[3]);
            }
			if ((int) params[4] != 0)
				GameWorld.removeActor(this);
		}
	}

	private void updateTriggerSound()
	{
		if (enabled)
			return;
		if (Actor.player.type != 10485790
				&& Actor.player.state == 4)
			return;
		int previous = subState;
		updateCollision();
		if (previous == 0 && subState == 1)
		{
			boolean flag1 = false;
			// Direction flag: 0 and 1 follow the player's facing bit, 2 and 3 force true, and all
			// other values give false. Only param[5] of 0 keeps the trigger alive.
			switch ((int) params[5])
			{
			case 0:
			case 1:
				flag1 = (Actor.player.flags & 0x0001) != 0;
				break;
			case 2:
			case 3:
				flag1 = true;
				break;
			case 4:
			case 5:
				flag1 = false;
				break;
			}
			if ((int) params[5] != 0)
				GameWorld.removeActor(this);
			GameWorld
					.enterLevel((int) params[2], (int) params[3], flag1, (int) params[4]);
		}
	}

	private void updateDoor()
	{
		if (!GameWorld.appSkip)
			return;
		int previous = subState;
		updateCollision();
		if (previous == 0 && subState == 1)
		{
			fireDelay = 0;
			delay = 0;
			// A negative param[4] disables the zone enter and leave calls.
			if ((int) params[4] >= 0)
				GameWorld.queueMessage((int) params[4]);
		}
		else if (previous == 1 && subState == 0 && (int) params[4] >= 0)
			GameWorld.clearMessage();
	}

	private void applyUpgrade()
	{
		if (subState == 4)
		{
			Actor.player.cooldown = 100;
			GameWorld.activeActorCount |= 0xffff0000;
		}
		else if (subState == 0)
		{
			// Bit 2 records ownership and lets subState 2 refills apply. param[5] is only raised,
			// never lowered.
			Actor.player.params[6] |= 2;
			Actor.player.params[13] += 12;
			if (Actor.player.params[5] <= 2)
				Actor.player.params[5] = 2;
			if (Actor.player.params[5] == 2)
				GameWorld.activeActorCount |= 0xffff0000;
		}
		else if (subState == 1)
		{
			Actor.player.params[6] |= 4;
			Actor.player.params[14] += 4;
			if (Actor.player.params[5] <= 4)
				Actor.player.params[5] = 4;
			if (Actor.player.params[5] == 4)
				GameWorld.activeActorCount |= 0xffff0000;
		}
		else if (subState == 2 && (Actor.player.params[6] & 2) != 0)
		{
			Actor.player.params[13] += 12;
			if (Actor.player.params[5] == 2)
				GameWorld.activeActorCount |= 0xffff0000;
		}
		else if (subState == 3 && (Actor.player.params[6] & 4) != 0)
		{
			Actor.player.params[14] += 4;
			if (Actor.player.params[5] == 4)
				GameWorld.activeActorCount |= 0xffff0000;
		}
		// The spawned actor gets pixel coordinates (x >> 8), and its first value is 3 + subState.
		int values[] = { 3 + subState, 0, 1000 };
		// Sprite 15 is loaded only at difficulty2 1; the other level sets draw the box from 14.
		if (GameWorld.sprites[15] == null) new Actor(9, 14, posX >> 8, posY >> 8, values); else
		new Actor(9, 15, posX >> 8, posY >> 8, values);
		GameWorld.handleCommand((int) params[0], (int) params[1]);
	}

	private void applyPickup()
	{
		if (subState == 6)
		{
			// Only the low 4 bits count, capped at 2. The increment leaves bit 16, set by subState 9,
			// untouched.
			if ((Actor.player.params[20] & 15) < 2)
				++Actor.player.params[20];
			Actor.player.params[23] = 150;
			if ((Actor.player.params[20] & 15) == 1)
				GameWorld.showMessage(136, 30);
			if ((Actor.player.params[20] & 15) == 2)
				GameWorld.showMessage(137, 30);
		}
		else if (subState == 7)
		{
			Actor.player.params[21] += 5;
			if (Actor.player.params[21] > 99)
				Actor.player.params[21] = 99;
			GameWorld.showMessage(138, 30);
		}
		else if (subState == 8)
		{
			Actor.player.cooldown += 50;
			if (Actor.player.cooldown > 100)
				Actor.player.cooldown = 100;
			GameWorld.activeActorCount |= 0xffff0000;
			GameWorld.hitFlashTimer = 3;
			GameWorld.showMessage(141, 30);
		}
		else if (subState == 9)
		{
			Actor.player.params[21] += 5;
			if (Actor.player.params[21] > 99)
				Actor.player.params[21] = 99;
			Actor.player.params[20] |= 16;
			GameWorld.showMessage(139, 30);
		}
		else if (subState == 10)
		{
			++Actor.player.params[22];
			GameWorld.showMessage(142, 30);
		}
	}

	private void updateAttack()
	{
		if (state == 3)
		{
			// Waits until requiredId is 0 or equals the current id.
			if (requiredId != 0 && requiredId != GameWorld.currentId)
				return;
			state = 0;
			return;
		}
		else if (state == 0)
		{
			if (Actor.player.type == 10485790
					&& boundsIntersect(Actor.player.computeBounds(), bounds))
			{
				GameWorld.playSound(-2);
				applyPickup();
				state = 1;
				return;
			}
		}
		else if (state == 1)
		{
			if (Actor.player.type == 10485790)
			{
				// Moves 16 pixels right and up each update until canAfford(4) returns false.
				posX += 4096;
				posY -= 4096;
				if (!canAfford(4))
					GameWorld.removeActor(this);
				return;
			}
			if (fireDelay == 4 && delay == 0)
			{
				applyUpgrade();
				return;
			}
			else
			{
				if (!isAnimationDone())
					return;
				setAnimation(9);
				anim.getFrameBounds(bounds, animId, fireDelay, posX, posY, flags,
						0, 0);
				state = 4;
			}
		}
	}

	private boolean isValidTarget(Actor other)
	{
		if ((other.flags & (1 << 16)) == 0 && other.type != 9699338
				|| other.type == 9699338 && other.cooldown > 0
				|| (other.flags & (1 << 16)) != 0 && other.cooldown > 0)
		{
			// With a target already chosen, only a candidate beyond it in the facing direction
			// (flag bit 1) is accepted.
			if (target != null)
				if ((flags & 0x0001) == 0)
				{
					if (other.posX <= target.posX)
						return false;
				}
				else if (other.posX >= target.posX)
					return false;
			// A new array, so widening or narrowing the box never changes other.bound.
			int box[] = new int[4];
			other.computeBounds();
			box[0] = other.bounds[0];
			box[1] = other.bounds[1];
			box[2] = other.bounds[2];
			box[3] = other.bounds[3];
			if (other.type == 524313)
			{
				// Box spans 18 pixels left to 8 pixels right of x, with its top lowered 8 pixels.
				box[0] = other.posX - (18 << 8);
				box[1] += 1 << 11;
				box[2] = other.posX + (1 << 4 << 7);
			}
			else if (other.type == 9699338 || other.type == 9764875)
				if ((int)params[4] == 25)
				{
					box[0] = other.posX;
					box[2] = other.posX;
				}
				else
				{
					box[0] = other.posX - (1 << 4 << 7);
					box[2] = other.posX + (1 << 4 << 7);
				}
			if (boundsIntersect(bounds, box))
				return true;
		}
		return false;
	}

	private boolean isInRange(Actor other)
	{
        // 计算对象的边界框
		int box[] = other.computeBounds();
		if (other.type == 10485790
				|| other.type == 10551327)
        {
            // 向内收缩边界框
			box[0] += 1 << 4 << 8;
			box[1] += 1 << 4 << 8;
			box[2] -= 1 << 4 << 8;
			box[3] -= 1 << 4 << 8;
		}
		if (boundsIntersect(bounds, box))
			return true;
		return false;
	}

    /**
     * Hit test for a moving projectile, from oldX/oldY to its current position. params[4] picks
     * the hit box shape, the victims and the event sent; the projectile is removed, or parked in
     * state 1, after one hit.
     */
    private void seekTarget(int oldX, int oldY) {
        int curX = posX;
        int curY = posY;
        Actor walkingEnemy = null;
        int targetType = params[4];
        computeBounds();
        if (targetType == 1) {
            bounds[3] = posY;
            bounds[1] = posY;
        } else if (targetType == 2 || targetType == 4) {
            if ((flags & 1) == 0) {
                // Facing right (flag bit 0 clear), the zone runs from 512 to 2048 units ahead of
                // posX; facing left, it is mirrored.
                bounds[2] = 2048 + posX;
                bounds[0] = 512 + posX;
            } else {
                bounds[2] = -512 + posX;
                bounds[0] = -2048 + posX;
            }
        }
        if (targetType == 20 || targetType == 9 || targetType == 22) {
            bounds[0] -= 2;
            bounds[2] += 2;
        }
        if (targetType == 10) {
            bounds[0] += 1;
            bounds[1] += 1;
            bounds[2] -= 1;
            bounds[3] -= 1;
        }
        if ((targetType != 2) && (targetType != 4)) {
            // Stretch the hit box over the distance moved this step
            if (curX > oldX) {
                bounds[0] -= curX - oldX;
            } else {
                bounds[2] += oldX - curX;
            }
            if (curY > oldY) {
                bounds[1] -= curY - oldY;
            } else {
                bounds[3] += oldY - curY;
            }
            // -camera.posX is the left edge of the clamp window, which is 45056 units (11 cells)
            // wide; vertically it is 44800.
            if (bounds[0] < -camera.posX) {
                bounds[0] = -camera.posX;
            } else if (bounds[2] > -camera.posX + 45056) {
                bounds[2] = -camera.posX + 45056;
            }
        }
        if (bounds[1] < -camera.posY) {
            bounds[1] = -camera.posY;
        } else if (bounds[3] > -camera.posY + 44800) {
            bounds[3] = -camera.posY + 44800;
        }
        if (Actor.player.type == 9699338) {
            for (int i = 0; i < GameWorld.activeActorTotal; i++) {
                Actor a;
                if ((((a = GameWorld.activeActors[i]).type == 9699338) || (a.type == 9764875)) || (a.type == 14)
                    || ((a.type == 524311) && ((a.type != 524311) || (target == null) || (target.type != 9764875)))
                    || (a.type == 524313) || ((a.type == 524309) && (a.state == 0)) || ((a.type == 524310) && (a.state == 0))) {
                    if (((a.type != 9764875) || ((a.state != 2) && (a.state != 11) && (a.animId != 77) && (a.state != 12) && (a.state != 3)))
                        && (a != target)) {
                        if (((a.flags & 1073741824) != 0 || a.canAfford(1)) && isValidTarget(a)) {
                            // Keeps the candidate nearest to oldX horizontally. Strict > means a
                            // tie keeps the one found first.
                            if ((walkingEnemy == null) || (GameWorld.absValue(oldX - walkingEnemy.posX) > GameWorld.absValue(oldX - a.posX))) {
                                walkingEnemy = a;
                            }
                        }
                    }
                }
            }
        } else if ((targetType == 20) || (targetType == 9) || (params[4] == 22)) {
            for (int i = 0; i < GameWorld.effectCount; i++) {
                Actor a;
                if ((a = GameWorld.effects[i]).canAfford(4)
                    && ((targetType != 20) || ((a.type & 2097152) == 0)) && (a.state != 2)
                    && isInRange(a)
                    && ((walkingEnemy == null) || (GameWorld.absValue(oldX - walkingEnemy.posX) > GameWorld.absValue(oldX - a.posX)))) {
                    walkingEnemy = a;
                }
            }
        } else if (isInRange(Actor.player)) {
            walkingEnemy = Actor.player;
        }
        if (walkingEnemy != null) {
            // target2 points back at this projectile only for the duration of handleEvent.
            walkingEnemy.target2 = this;
            if (Actor.player.type == 9699338) {
                // The 1792 offset is 7/16 of a cell. It is undone only when this projectile stays
                // alive in state 1.
                posY += 1792;
            }
            if (targetType == 9) {
                // dir is positive when the victim is left of where the shot started. The event
                // code grows with animId: 13→10, 14→30, 16→40, 17→20, others→10.
                int dir = oldX - walkingEnemy.posX;
                if (animId == 13) {
                    walkingEnemy.handleEvent(0xa, dir, 0);
                } else if (animId == 14) {
                    walkingEnemy.handleEvent(0x1e, dir, 0);
                } else if (animId == 16) {
                    walkingEnemy.handleEvent(0x28, dir, 0);
                } else if (animId == 17) {
                    walkingEnemy.handleEvent(0x14, dir, 0);
                } else {
                    walkingEnemy.handleEvent(0xa, dir, 0);
                }
            } else if ((targetType == 10) || (targetType == 21)) {
                // The player is only hit while its timer is at or below 0.
                if ((walkingEnemy != Actor.player) || (Actor.player.timer <= 0)) {
                    walkingEnemy.handleEvent(20, 0, 0);
                }
            } else if ((targetType == 20) || (params[4] == 22)) {
                walkingEnemy.handleEvent(20, 0, 0);
            } else if (targetType == 1) {
                walkingEnemy.handleEvent(10, flags & 1, 5);
            } else if ((targetType == 2) && (target.type == 9764875)) {
                walkingEnemy.handleEvent(10, flags & 1, 5);
            } else if (targetType == 0) {
                walkingEnemy.handleEvent(5, flags & 1, 7);
            } else if (targetType == 4) {
                walkingEnemy.handleEvent(10, flags & 1, 4);
            } else if ((targetType == 2) && (target.type == 9699338)) {
                walkingEnemy.handleEvent(1, flags & 1, 5);
            } else if (targetType == 25) {
                walkingEnemy.handleEvent(0, flags & 1, 10);
            }
            walkingEnemy.target2 = null;
            if (walkingEnemy.type == 9699338) {
                state = 1;
                timer = -1;
                posY -= 1792;
                return;
            }
            GameWorld.removeActor(this);
            return;
        }
        if (Actor.player.type == 9699338) {
            // Walk the cells crossed this step, from the old column towards the current one
            int oldTX = oldX >> 12;
            int tx = curX >> 12;
            int ty = (-1792 + oldY) >> 12;
            if (oldX > curX) {
                tx--;
            } else {
                tx++;
            }
            // tx was moved one column past the current one, so the walk includes it. For example,
            // oldX column 3 and curX column 5 moving right gives tx 6 and visits 3, 4 and 5. When
            // oldX equals curX, only one column is visited.
            for (int x = oldTX; x != tx; ) {
                if (isPassableKind(cellAt(x, ty))) {
                    posY += 1792;

                    int[] spawnData = new int[]{0, -1, -1, 0, 0, 1, 0};
                    if (GameWorld.sprites[9] != null) {
                        spawnData[0] = 9;
                    } else if (GameWorld.sprites[10] != null) {
                        spawnData[0] = 10;
                    } else if (GameWorld.sprites[11] != null) {
                        spawnData[0] = 11;
                    }
                    // spawning is 0 only around the first constructor and activate, then back to 1
                    // before the icon actor is made.
                    GameWorld.spawnFlag = 0;
                    if (oldX < curX) {
                        // Entering from the left puts it a few 256-unit steps inside the cell's
                        // left edge; entering from the right puts it 256 inside the right edge.
                        // The Y jitter is -1024..768.
                        posX = (x << 12) + ((2 + GameWorld.nextRandom() % 5) << 8);
                        posY += (-4 + (GameWorld.nextRandom() & 7)) << 8;
                        spawnData[3] = 27 + (GameWorld.nextRandom() & 1);
                    } else {
                        posX = ((x + 1) << 12) - 256;
                        posY += (-4 + (GameWorld.nextRandom() & 7)) << 8;
                        spawnData[3] = 24 + (GameWorld.nextRandom() & 1);
                    }
                    new Actor(524294, -1, posX >> 8, posY >> 8, spawnData).activate();
                    GameWorld.spawnFlag = 1;
                    int[] icon = new int[]{2, 0, 1};
                    new Actor(8, 5, posX >> 8, posY >> 8, icon);
                    GameWorld.removeActor(this);
                    return;
                }
                if (oldX > curX) {
                    x--;
                    continue;
                }
                x++;
            }
        }
        if ((targetType == 20) && (isPassableKind(cellAt(posX >> 12, posY >> 12)))) {
            int[] icon = {2, 0, 1};
            new Actor(8, 19, posX >> 8, posY >> 8, icon);
            GameWorld.removeActor(this);
        }
    }

    private void moveStep() {
        if (Actor.player.type == 9699338) {
            if (state == 1) {
                GameWorld.removeActor(this);
                return;
            }
        }
        if (params[4] == 0) {
            if (enabled) {
                setAnimation(5);
            } else {
                setAnimation(0);
            }
        }
        int savedX = posX;
        int savedY = posY;
        // params[5] and params[6] keep the position from before this step.
        params[5] = posX;
        params[6] = posY;

        // Type 4 needs canAfford(1) and every other type canAfford(4). State 2 always removes.
        if ((!canAfford(4)) && (params[4] != 4)
            || ((!canAfford(1)) && (params[4] == 4)) || (state == 2)) {
            GameWorld.removeActor(this);
            return;
        }
        if (params[4] == 20) {
            // A climb of more than 32768 units (8 cells) ends a type 20 projectile.
            if (startY - posY > 32768) {
                int[] icon = {2, 0, 1};
                new Actor(8, 19, posX >> 8, posY >> 8, icon);
                GameWorld.removeActor(this);
                return;
            }
            // The horizontal sway follows the height climbed: 32768 units of climb map onto 360,
            // one full period. The >>8 rescales the product.
            posX += (params[0] * cosine(((startY - posY) * 360) >> 15)) >> 8;
        } else if (enabled && (timer <= 0)) {
            // With enabled and no timer left, speed and acceleration run at a third. Integer
            // division truncates, so a speed of 5 becomes 1.
            posX += params[0] / 3;
        } else {
            posX += params[0];
        }
        if (enabled && (timer <= 0)) {
            posY += params[1] / 3;
            params[0] += params[2] / 3;
            params[1] += params[3] / 3;
        } else {
            posY += params[1];
            params[0] += params[2];
            params[1] += params[3];
        }
        seekTarget(savedX, savedY);
    }

    private void bounceOff(int cx, int mx, int my) {
        // params[9+n] are the cells from the 3x3 grid. Depending on which of the two neighbours is
        // 8, it flips both velocity signs, only y, or only x, or stops dead. Dividing by 100
        // before scaling drops speeds under 100 to 0; for example, 250 becomes 100.
        if ((params[9 + mx] == params[9 + my]) && (params[9 + cx] != 8)) {
            params[0] = -(params[0] / 100) * 50;
            params[1] = -(params[1] / 100) * 33;
        } else if ((params[9 + mx] != 8) && (params[9 + my] == 8)) {
            params[0] = (params[0] / 100) * 50;
            params[1] = -(params[1] / 100) * 33;
        } else if ((params[9 + mx] == 8) && (params[9 + my] != 8)) {
            params[0] = -(params[0] / 100) * 50;
            params[1] = (params[1] / 100) * 33;
        } else {
            params[0] = 0;
            params[1] = 0;
        }
    }

    private void triggerBurst() {
        GameWorld.playSound(-2);
        int[] icon = {4, 0, 1};
        new Actor(8, 5, posX >> 8, posY >> 8, icon);
        int[] bounds = new int[4];
        // The burst box reaches 3 cells (12288 units) each side. Later it shrinks by 2 cells per
        // side, so the player is only hit within 1 cell.
        bounds[0] = posX - 4096 * 3;
        bounds[1] = posY - 4096 * 3;
        bounds[2] = posX + 4096 * 3;
        bounds[3] = posY + 4096 * 3;
        for (int i = 0; i < GameWorld.effectCount; i++) {
            Actor a = GameWorld.effects[i];
            if (boundsIntersect(bounds, a.computeBounds())) {
                // The direction argument is 0 when the actor lies right of the burst.
                a.handleEvent(0x46, posX < a.posX ? 0 : 1, 6);
            }
        }
        for (int i = 0; i < GameWorld.activeActorTotal; i++) {
            Actor a;
            if (((a = GameWorld.activeActors[i]).type == 14) && a.canAfford(4)
                && boundsIntersect(bounds, a.computeBounds())) {
                a.handleEvent(0x46, posX < a.posX ? 0 : 1, 6);
            } else if ((a.type == 524311) && a.canAfford(4)
                && boundsIntersect(bounds, a.computeBounds())) {
                a.handleEvent(0x46, 0, 6);
            } else if ((a.type == 524310) && a.canAfford(4)
                && boundsIntersect(bounds, a.computeBounds())
                && (a.state == 0)) {
                a.handleEvent(0x46, 0, 6);
            }
        }
        bounds[0] += 4096 * 2;
        bounds[1] += 4096 * 2;
        bounds[2] -= 4096 * 2;
        bounds[3] -= 4096 * 2;
        if (boundsIntersect(bounds, Actor.player.computeBounds())) {
            Actor.player.handleEvent(0x46, posX < Actor.player.posX ? 0 : 1, 6);
        }
        int mapX = (posX + 2048) >> 12;
        int mapY = (posY >> 12) - 1;
        // Steps down from the cell above until a passable cell or the map bottom is found.
        while (((!isPassableKind(cellAt(mapX, mapY)))
               || (!isPassableKind(cellAt(mapX, mapY))))
               && (mapY < (GloftMI3.game != null ? GameScreen.mapHeight : GameWorld.mapHeight))) {
            mapY++;
        }
        // These locals shadow the startX and startY fields, which stay unchanged.
        int startY = ((mapY << 12) + ((4 + (GameWorld.nextRandom() & 3)) << 8));
        int startX = (posX + ((-2 + (GameWorld.nextRandom() & 3)) << 8));
        int[] spawnData = {GameWorld.randomKind(), -1, -1, 26, 0, 1, 0};
        GameWorld.spawnFlag = 0;
        new Actor(524294, -1, startX >> 8, startY >> 8, spawnData).activate();
        GameWorld.spawnFlag = 1;
        // params[8]=1 stops any further burst and ends the moving phase.
        params[8] = 1;
    }

    private void updatePhysics() {
        int savedX = posX;
        int savedY = posY;
        flags |= 1073741824;
        // The actor moves while no burst has happened and its squared speed, in steps of 64 units,
        // is above 32 (about 362 units per step). For example, vx=512 and vy=0 gives 8*8=64.
        boolean knockedOut = (params[8] == 0)
            && ((((params[1] >> 6) * (params[1] >> 6))
                + ((params[0] >> 6) * (params[0] >> 6))) > 32);
        if (!knockedOut) {
            // The settle counter runs 1..11 showing animation 6, bursts at 12 unless params[8] is
            // already set, idles 13..15 and is removed at 16.
            params[7]++;
            if (params[7] < 12) {
                setAnimation(6);
                return;
            }
            if ((params[7] == 12) && (params[8] == 0)) {
                triggerBurst();
                return;
            }
            if (params[7] == 16) {
                GameWorld.removeActor(this);
                // heldActor must not keep pointing at a removed actor.
                if (GameWorld.cameraTarget == this) {
                    GameWorld.cameraTarget = null;
                }
            }
        } else {
            posX += params[0];
            posY += params[1];
            int mapX = posX >> 12;
            int mapY = posY >> 12;
            for (int y = -1; y <= 1; y++) {
                for (int x = -1; x <= 1; x++) {
                    int id;
                    if ((id = cellAt(mapX + x, mapY + y)) == -1) {
                        id = 8;
                    }
                    // A cell of id 4 also counts as 8 when both horizontal neighbours on the
                    // actor's own row are 8.
                    if ((id == 4) && (cellAt(mapX + 1, mapY) == 8)
                        && (cellAt(mapX - 1, mapY) == 8)) {
                        id = 8;
                    }
                    // params[9..17] holds the 3x3 cells around the actor, row by row, with
                    // params[13] at the centre. Off-map cells (-1) count as 8.
                    params[9 + (1 + y) * 3 + (1 + x)] = id;
                }
            }
            if (params[13] == 8) {
                if (target == Actor.player) {
                    triggerBurst();
                } else if (params[0] > 0) {
                    if (params[1] > 0) {
                        bounceOff(0, 1, 3);
                    } else if (params[1] < 0) {
                        bounceOff(6, 7, 3);
                    } else {
                        params[0] = -(params[0] / 100) * 50;
                        params[1] = -(params[1] / 100) * 33;
                    }
                } else if (params[0] < 0) {
                    if (params[1] > 0) {
                        bounceOff(2, 1, 5);
                    } else if (params[1] < 0) {
                        bounceOff(8, 7, 5);
                    } else {
                        params[0] = -(params[0] / 100) * 50;
                        params[1] = (params[1] / 100) * 33;
                    }
                } else {
                    params[0] = (params[0] / 100) * 50;
                    params[1] = -(params[1] / 100) * 33;
                }
            } else {
                int[] mine = computeBounds();
                for (int i = 0; i < GameWorld.activeActorTotal; i++) {
                    Actor a;
                    int[] other = (a = GameWorld.activeActors[i]).computeBounds();
                    if (a.type == 524313) {
                        // Blocks of type 524313 are tested with their box narrowed by one cell on
                        // each side; the narrowing is undone below.
                        other[0] += 4096;
                        other[2] -= 4096;
                        if (boundsIntersect(mine, other)) {
                            if (target == Actor.player) {
                                triggerBurst();
                            } else {
                                // Height of the path where it crossed the left edge of the block
                                int hitY = savedY
                                    - ((savedY - posY) >> 2) * ((savedX - other[0]) >> 2)
                                    / ((savedX - posX) >> 4);
                                // hitY is the path's height at x = other[0]. The two >>2 shifts
                                // and the >>4 cancel out (1/16 over 1/16) but keep the product
                                // small. Moving from (0,0) to (4096,2048) with the edge at 1024
                                // gives 512. Above the block's top means landing on it; otherwise
                                // it is a side hit.
                                if (hitY < other[1]) {
                                    posY -= mine[3] - other[1];
                                    params[0] = (params[0] / 100) * 50;
                                    params[1] = -(params[1] / 100) * 33;
                                } else {
                                    if (savedX < posX) {
                                        posX += other[0] - mine[2];
                                    } else {
                                        posX += other[2] - mine[0];
                                    }
                                    params[0] = -(params[0] / 100) * 50;
                                    params[1] = (params[1] / 100) * 33;
                                }
                            }
                        }
                        other[0] -= 4096;
                        other[2] += 4096;
                    } else if (((a.type == 524309) && (a.state == 0))
                               || (a.type == 524310)) {
                        if (boundsIntersect(mine, other) && (a.state == 0)) {
                            if (target == Actor.player) {
                                triggerBurst();
                            } else if (savedX < a.posX) {
                                posX -= other[0] - posX;
                                params[0] = -(params[0] / 100) * 50;
                                params[1] = (params[1] / 100) * 33;
                            } else {
                                posX -= other[2] - posX;
                                params[0] = -(params[0] / 100) * 50;
                                params[1] = (params[1] / 100) * 33;
                            }
                        }
                    } else if (target == Actor.player) {
                        if ((a.type == 14)
                            && boundsIntersect(mine,
                                               a.computeBounds())) {
                            triggerBurst();
                        } else if (a.type == 9764875) {
                            (other = a.computeBounds())[0] = a.posX - 4096;
                            other[2] = a.posX + 4096;
                            if ((a.flags & 131072) != 0) {
                                other[1] = other[3] - 8192;
                            }
                            if (boundsIntersect(mine, other)) {
                                triggerBurst();
                            }
                        }
                    }
                }
            }
            // Gravity is added after the move. Vertical speed is then capped at one cell (4096)
            // per step either way.
            params[1] += params[3];
            if (params[1] > 4096) {
                params[1] = 4096;
            }
            if (params[1] < -4096) {
                params[1] = -4096;
            }
            params[6]++;
        }
    }

    private void updateHit() {
        if ((params[1] == 0) && (isAnimationDone())) {
            // Clears the player's target before removal so it does not point at a removed actor.
            if (Actor.player.target == this) {
                Actor.player.target = null;
            }
            GameWorld.removeActor(this);
            return;
        }
        if (params[2] == 2) {
            posY += 2048;
        }
        if (params[2] == 0) {
            posY -= 256 * GameWorld.gravity;
            if (this == Actor.player.target) {
                // While it is the player's target, it follows the player and copies its facing bit
                // for animations 2 and 10.
                posY = Actor.player.posY;
                posX = Actor.player.posX;
                if (Actor.player.state == 4) {
                    setAnimation(8 + (GameWorld.nextRandom() % 3));
                } else if ((Actor.player.animId == 2)
                           || (Actor.player.animId == 10)) {
                    setAnimation(5);
                    if ((Actor.player.flags & 1) == 0) {
                        flags &= -2;
                    } else {
                        flags |= 1;
                    }
                } else {
                    setAnimation(6);
                    flags &= -2;
                }
            }
        }
        if (!canAfford(4)) {
            GameWorld.removeActor(this);
        }
    }

    private void updateBounce() {
        // params: [0] ground line, [1] horizontal speed, [2] vertical speed, [3] bounces left.
        // Each bounce raises the ground line halfway to posY; for example, 1000 and 800 give 900.
        if ((posY > params[0]) && (params[2] > 0)) {
            if (params[3] <= 0) {
                // With no bounces left, it stays frozen for 50 steps and is then removed.
                params[3]--;
                if (params[3] == -50) {
                    GameWorld.removeActor(this);
                }
                return;
            }
            // Rebound speed is 256 at 3 bounces left, 512 at 2 and 1024 otherwise.
            if (params[3] == 3) {
                params[2] = -(64 << 2);
            } else if (params[3] == 2) {
                params[2] = -(64 << 3);
            } else {
                params[2] = -(64 << 4);
            }
            params[3]--;
            params[0] = (posY + params[0]) >> 1;
        }
        if ((flags & 1) == 0) {
            posX -= params[1];
        } else {
            posX += params[1];
        }
        posY += params[2];
        // Gravity is 512 units per step.
        params[2] += 64 << 3;
    }

    private void updatePlayer() {
        if ((state != 11) && (state != 7) && (state != 8) && (state != 15)) {
            params[21] = 0;
        }
        if ((enabled) && (animId != 101)) {
            clearTimers();
        }
        if (comboTimer > 0) {
            comboTimer--;
        }
        if (boostX > 0) {
            boostX--;
        }
        findTargets(true);
        params[24]--;
        // The alert ends only when neither nearby nor firstEnemy targets one of the two types and
        // no boss is active.
        if ((GameWorld.bossAlert) && (((nearby == null) || (nearby.target == null)
                                   || ((nearby.target.type != 8912909)
                                       && (nearby.target.type != 8912908)))
                                  && ((firstEnemy == null)
                                      || (firstEnemy.target == null)
                                      || ((firstEnemy.target.type != 8912909)
                                          && (firstEnemy.target.type !=
                                              8912908))))
            && (GameWorld.activeBosses <= 0)) {
            GameWorld.bossAlert = false;
            GameWorld.alertTimer = 3;
        }
        // 0xc2008000 sets bits 31, 30, 25 and 15. The -98305 below is ~0x18000, clearing bits 15
        // and 16.
        flags |= 0xc2008000;
        if ((state == 4) || (state == 11) || (state == 12) || (params[9] == 1)
            || (params[22] == 1)) {
            flags &= -98305;
        }
        if (animId == 119) {
            flags |= 65536;
        }
        // The state machine runs unless animation 9 or 16 is still playing.
        if (((animId != 9) && (animId != 16)) || isAnimationDone()) {
            // An expired cooldown, or falling 3 rows below the map height, forces phase 133.
            if ((state != 2) && (state != 4)
                && ((cooldown <= 0) || ((posY >> 12) - 3 >= (GloftMI3.game != null ? GameScreen.mapHeight : GameWorld.mapHeight)))) {
                cooldown = 0;
                setPhase(133, 2);
            }
            switch (state) {
            case 1:
                updateState5();
                return;
            case 2:
                fallDown();
                return;
            case 3:
                updateDrop();
                break;
            case 4:
                sleep();
                return;
            case 5:
                updateStand();
                return;
            case 6:
                strike();
                return;
            case 7:
                dodge();
                return;
            case 8:
                retreat();
                return;
            case 9:
                burrow();
                return;
            case 10:
                dieOff();
                return;
            case 11:
                handleCollision();
                return;
            case 12:
                enterAir();
                return;
            case 13:
                GameWorld.playSound(26);
                state = 1;
                return;
            case 15:
                glide();
                return;
            default:
                break;
            }
            return;
        }
        // 2304 is bits 8 and 11 of the input masks. Either one held during animation 16 switches
        // to animation 9.
        if (((((GloftMI3.game != null ? GameScreen.keysDown : GameWorld.keysHeld) & 2304) == 0)
             && (((GloftMI3.game != null ? GameScreen.keysPressed : GameWorld.keyState) & 2304) == 0)) || (animId != 16)) {
            if (((((GloftMI3.game != null ? GameScreen.keysDown : GameWorld.keysHeld) & 1) != 0)
                 || (((GloftMI3.game != null ? GameScreen.keysPressed : GameWorld.keyState) & 1) != 0))
                && ((hitCount & 1) != 0) && ((params[6] & 8) == 0)) {
                tryJump();
            }
            return;
        }
        flags |= 131072;
        setAnimation(9);
    }

    private boolean cycleBlink() {
        boolean blinked = false;
        // Rotates params[5] through 1→2→4→1 to the next bit set in params[6]; for example, 2 with
        // mask 5 gives 4. The value 8 disables this. params[5] must be 1, 2 or 4, and params[6]
        // must have one of its low three bits set, or the loop never ends.
        if (params[5] != 8) {
            int from = params[5];
            while (!blinked) {
                if ((from <<= 1) > 4) {
                    from = 1;
                }
                if ((params[6] & from) != 0) {
                    if (GloftMI3.game != null) MenuScreen.inputFlags |= -65536; else
                    GameWorld.activeActorCount |= -65536;
                    params[5] = from;
                    blinked = true;
                }
            }
        }
        return blinked;
    }

    private boolean tryLatchOn() {
        // Only latches when neither firstEnemy nor nearby is within 3 cells horizontally, unless
        // it is in state 12 with params[16]==1.
        if (((firstEnemy == null)
             || (GameWorld.absValue(posX - firstEnemy.posX) > 3 * 4096)
             || ((firstEnemy.state == 12) && (params[16] == 1)))
            && ((nearby == null) || (GameWorld.absValue(posX - nearby.posX) > 3 * 4096)
                || ((nearby.state == 12) && (params[16] == 1)))) {
            for (int i = 0; i < GameWorld.itemCount; i++) {
                Actor a;
                if ((a = GameWorld.items[i]).canAfford(4)
                    && (GameWorld.absValue(posY - a.posY) < 4096) && (a.state == 0)) {
                    if ((flags & 1) == 0) {
                        if ((posX < a.posX)
                            && (a.posX < posX + 3 * 4096)) {
                            applyPhase(125, state, false);
                            a.target2 = null;
                            a.handleEvent(9, flags ^ 1, 7);
                            return true;
                        }
                    } else if ((posX > a.posX)
                               && (a.posX > posX - 3 * 4096)) {
                        applyPhase(125, state, false);
                        a.handleEvent(9, flags ^ 1, 7);
                        return true;
                    }
                }
            }
        }
        return false;
    }

	// Starts an interaction with a nearby actor or object; returns true if one began.
	private boolean tryInteract() {
		if (tryLatchOn()) return true;

		Actor closest = null;

		for (int i = 0; i < (GloftMI3.game != null ? GameScreen.activeCount : GameWorld.activeActorTotal); ++i) {
			Actor other = (GloftMI3.game != null ? GameScreen.activeObjects : GameWorld.activeActors)[i];
			// An object qualifies when its posY is strictly between posY - 16384 and posY. The
			// horizontal reach is 16384 (64 px) if isBehind(other) holds, otherwise only 4096 (16
			// px). Of the qualifying objects, the one nearest in x wins.
			if (other.type == 14 && other.state != 3 && posY > other.posY && other.posY > posY - 16384 && (isBehind(other) && GameWorld.absValue(posX - other.posX) < 16384 || !isBehind(other) && GameWorld.absValue(posX - other.posX) < 4096) && (closest == null || GameWorld.absValue(other.posX - posX) < GameWorld.absValue(closest.posX - posX))) {
				closest = other;
			}
		}

		if (closest != null) {
			closest.state = 6;
			if (posX < closest.posX) {
				closest.flags &= -2;
				flags &= -2;
			} else {
				closest.flags |= 1;
				flags |= 1;
			}

			closest.params[5] = 512;
			closest.params[4] = 4096;
			closest.timer = 2;
			setPhase(122, state);
			return true;
		}

		int[] effect;
		if (nearby != null && nearby.state != 12 && GameWorld.absValue(posX - nearby.posX) <= 12288 && (nearby.params[12] == 1 && (nearby.flags & 131072) != 0 && nearby.state != 0 || params[10] == 1 && (nearby.flags & 131072) == 0) && nearby.isBehind(this)) {
			GameWorld.playSound(-2);
			if (isClearAt(posX + ((flags & 1) != 0 ? -12288 : 12288), nearby.posY)) {
				nearby.posX = posX + ((flags & 1) != 0 ? -12288 : 12288);
			}

			setPhase(59, state);
			nearby.applyPhase(55, 2, false);
			return true;
		}

		if (nearby != null && !enemyNearRight && GameWorld.absValue(posX - nearby.posX) <= 12288 && nearby.state != 12 && nearby.state != 0) {
			int offset;
			if (nearby.isBehind(this)) {
				flags &= -131073;
				if (params[5] == 8) {
					if (params[16] == 1) {
						return false;
					}

					if ((flags & 1) != 0) {
						offset = -12288;
					} else {
						offset = 12288;
					}

					// Unless blocked, the actor moves in front of nearby. Otherwise nearby is
					// pushed 12288 (48 px) ahead of the actor. If neither spot is clear, no one
					// moves, but the phase still starts.
					if (!blocked && isClearAt(nearby.posX - offset, posY)) {
						posX = nearby.posX - offset;
					} else if (isClearAt(posX + ((flags & 1) != 0 ? -12288 : 12288), nearby.posY)) {
						nearby.posX = posX + ((flags & 1) != 0 ? -12288 : 12288);
					}

					if (nearby.state == 11) {
						setPhase(128, state);
						nearby.applyPhase(53, 2, false);
					} else {
						if (nearby.params[12] == 1) {
							return false;
						}

						setPhase(50, state);
						nearby.applyPhase(50, 2, false);
					}
				} else {
					if (nearby.state == 7 && nearby.subState == 5) {
						if (nearby.fireDelay <= 4) {
							if ((hitCount & 2) == 0) {
								return false;
							}

							setPhase(93, state);
							nearby.setPhase(81, 2);
						}
					} else {
						if (nearby.params[12] == 1) {
							return false;
						}

						if ((flags & 1) != 0) {
							offset = -12288;
						} else {
							offset = 12288;
						}

						if (!blocked && isClearAt(nearby.posX - offset, posY)) {
							posX = nearby.posX - offset;
						} else if (isClearAt(posX + ((flags & 1) != 0 ? -12288 : 12288), nearby.posY)) {
							nearby.posX = posX + ((flags & 1) != 0 ? -12288 : 12288);
						}

						setPhase(50, state);
						nearby.applyPhase(50, 2, true);
						effect = new int[]{79, flags & 1, 1000};
						new Actor(9, 0, posX >> 8, (posY >> 8) + 7, effect);
					}
				}
			} else {
				flags &= -131073;
				if (nearby.isBehind(this)) {
					return false;
				}

				if ((flags & 1) != 0) {
					offset = -8704;
				} else {
					offset = 8704;
				}

				if (blocked || !isClearAt(nearby.posX - offset, posY)) {
					nearby.posX = posX + ((flags & 1) != 0 ? -8704 : 8704);
				} else {
					posX = nearby.posX - offset;
				}

				if (nearby.state == 11) {
					setPhase(127, state);
					if (nearby.isBehind(this)) {
						nearby.flags ^= 1;
					}

					nearby.applyPhase(124, 2, true);
				} else {
					setPhase(54, state);
					if (nearby.isBehind(this)) {
						nearby.flags ^= 1;
					}

					nearby.applyPhase(54, 2, true);
				}
			}

			return true;
		}

		if (params[5] != 8 && nearby != null && !enemyNearRight && GameWorld.absValue(posX - nearby.posX) <= 12288 && nearby.params[12] == 1) {
			if (nearby.isBehind(this) && nearby.state == 0 && nearby.animId == 70 && nearby.fireDelay > 6) {
				if (blocked || !isClearAt(nearby.posX - ((flags & 1) != 0 ? -12288 : 12288), posY)) {
					if (isClearAt(posX + ((flags & 1) != 0 ? -12288 : 12288), nearby.posY)) {
						nearby.posX = posX + ((flags & 1) != 0 ? -12288 : 12288);
					}
				} else {
					posX = nearby.posX - ((flags & 1) != 0 ? -12288 : 12288);
				}

				flags &= -131073;
				setPhase(50, state);
				nearby.linkTo(this);
				nearby.applyPhase(51, 2, true);
				return true;
			}

			if (!nearby.isBehind(this)) {
				flags &= -131073;
				if (blocked || !isClearAt(nearby.posX - ((flags & 1) != 0 ? -8704 : 8704), posY)) {
					if (isClearAt(posX + ((flags & 1) != 0 ? -8704 : 8704), nearby.posY)) {
						nearby.posX = posX + ((flags & 1) != 0 ? -8704 : 8704);
					}
				} else {
					posX = nearby.posX - ((flags & 1) != 0 ? -8704 : 8704);
				}

				if (nearby.state == 11) {
					setPhase(127, state);
					nearby.applyPhase(124, 2, true);
				} else {
					setPhase(54, state);
					nearby.applyPhase(54, 2, true);
				}

				return true;
			}
		}

		// This is the negation of every precondition for grabbing firstEnemy. The else branch runs
		// only when all of them hold.
		if (params[5] == 8 || firstEnemy == null || blocked || firstEnemy.params[12] == 1 || GameWorld.absValue(posX - firstEnemy.posX) > 12288 || firstEnemy.state == 0 || !firstEnemy.isBehind(this)) {
			// Pickups and type-524304 objects are only checked when input is unlocked and nearby
			// is absent or cannot be engaged.
			if (GameWorld.delayTicks == 0 && (nearby == null || nearby.state == 2 || params[16] == 1 || nearby.state == 12 || !nearby.canAfford(4))) {
				int[] box = computeBounds();
				// The bounds are widened by 2048 (half a cell, 8 px) at indices 0 and 2. The first
				// intersecting pickup wins.
				box[0] -= 2048;
				box[2] += 2048;

				for (int i = 0; i < (GloftMI3.game != null ? GameScreen.ammoCount : GameWorld.itemCount); ++i) {
					Actor pickup = (GloftMI3.game != null ? GameScreen.ammoTable : GameWorld.items)[i];
					if (pickup.state == 1 && boundsIntersect(box, pickup.bounds)) {
						target = pickup;
						setPhase(37, 1);
						return true;
					}
				}

				for (int i = 0; i < (GloftMI3.game != null ? GameScreen.activeCount : GameWorld.activeActorTotal); ++i) {
					Actor object = (GloftMI3.game != null ? GameScreen.activeObjects : GameWorld.activeActors)[i];
					if (object.type == 524304 && object.state == 0 && boundsIntersect(box, object.bounds)) {
						setPhase(110, 1);
						object.setAnimation(2);
						object.state = 1;
						return true;
					}
				}
			}

			return false;
		} else {
			// The actor is placed 12800 beyond firstEnemy in its facing direction and then flips
			// facing, so it ends up turned back toward the enemy.
			if (!enemyNearRight && isClearAt(firstEnemy.posX + ((flags & 1) != 0 ? -12800 : 12800), posY)) {
				posX = firstEnemy.posX + ((flags & 1) != 0 ? -12800 : 12800);
			} else if (isClearAt(posX - ((flags & 1) != 0 ? -12800 : 12800), firstEnemy.posY)) {
				firstEnemy.posX = posX - ((flags & 1) != 0 ? -12800 : 12800);
			}

			flags &= -131073;
			flags ^= 1;
			setPhase(60, state);
			firstEnemy.applyPhase(52, 2, true);
			return true;
		}
	}

	private void applyMovement() {
		if (this.tryInteract()) {
			// 122, 37 and 110 are the phases tryInteract starts for the type-14 object, pickup and
			// type-524304 object paths. The actions listed here neither increment interactionCount
			// nor boost energy.
			if (animId != 122 && animId != 37 && animId != 110 && animId != 125) {
				++GameWorld.interactionCount;
				boostPlayerEnergy();
			}

		} else {
			boolean crouching = (flags & 131072) != 0;
			if (state == 15) {
				// params[21] counts consecutive updates spent in state 15. glide uses it to scale
				// the shake.
				params[21]++;
			} else {
				params[21] = 0;
			}

			if (crouching && !canStandAt(true)) {
				setPhase(8, 1);
			} else {
				int animation;
				if (crouching) {
					animation = 7;
				} else {
					animation = 15;
				}

				setAnimation(animation);
				timer = 2;
				// Mode 1 and mode 8 always enter state 15. Mode 2 needs params[13] > 0, and mode 4
				// needs params[14] > 0. Any other case enters state 1.
				if (params[5] != 1 && (params[5] != 2 || params[13] <= 0) && (params[5] != 4 || params[14] <= 0) && params[5] != 8) {
					state = 1;
				} else {
					state = 15;
				}

			}
		}
	}

	private void glide() {
		boolean crouching = (flags & 131072) != 0;
		// With timer expired, new input can pre-empt firing for this update.
		if (timer <= 0 && updateBehavior2()) {
			return;
		}

		// The shake only fires on even counts. At 2 the strength is 0, and from 4 onward it is 2,
		// so the branch with params[21] - 2 only ever passes 0.
		if (params[21] >= 2 && params[21] % 2 == 0) {
			if (params[21] < 4) {
				GameWorld.setPointerPos(0, params[21] - 2);
			} else {
				GameWorld.setPointerPos(0, 2);
			}
		}

		int animation;
		if (params[5] == 4) {
			GameWorld.playSound(-2);
			if (crouching) {
				animation = 94;
			} else {
				animation = 94;
			}
		} else if (params[5] == 8) {
			GameWorld.playSound(-2);
			if (params[16] == 1) {
				if (crouching && canStandAt(true)) {
					animation = 12;
				} else if (crouching) {
					animation = 8;
				} else {
					animation = 14;
				}
			} else if (crouching) {
				animation = 103;
			} else {
				animation = 102;
			}
		} else if (params[5] == 2) {
			GameWorld.playSound(-2);
			if (crouching && canStandAt(true)) {
				animation = 124;
			} else if (crouching) {
				animation = 8;
			} else {
				animation = 123;
			}
		} else {
			GameWorld.playSound(-2);
			if (crouching && canStandAt(true)) {
				animation = 12;
			} else if (crouching) {
				animation = 8;
			} else {
				animation = 14;
			}
		}

		setAnimation(animation);
		int x;
		int y;
		int[] data;
		Actor shot;
		// Mode 4 fires at fireDelay 3, while every other mode fires at 0. The shot spawns 32 px
		// ahead and 41 px above posY, with velocity (±1536, -1536).
		// The shots use sprite 12, the one both level loaders load where this player plays (13
		// loads only at difficulty2 1, the levels of player 10485790), as EnemyController does.
		if (fireDelay == 3 && delay == 0 && params[5] == 4) {
			GameWorld.setPointerPos(8, 8);
			data = new int[]{(flags & 1) != 0 ? -1536 : 1536, -1536, 0, 512};
			x = (posX >> 8) + ((flags & 1) != 0 ? -32 : 32);
			y = (posY >> 8) - 48 + 7;
			shot = new Actor(28, 12, x, y, data);
			// Type 28 does not register itself (its constructor returns early).
			GameWorld.addActor(shot);
			++GameWorld.bonusTimer;
			GameWorld.trackProjectile(shot);
			shot.target = this;
			shot.flags |= flags & 1;
			if (GloftMI3.game != null) GameScreen.targetActor = shot; else
			GameWorld.cameraTarget = shot;
			params[14]--;
			// When params[14] runs out, the mode falls back to 2 if bit 2 of params[6] is set and
			// params[13] is still positive. Otherwise it falls back to mode 1.
			if (params[14] == 0) {
				if ((params[6] & 2) != 0 && params[13] > 0) {
					params[5] = 2;
				} else {
					params[5] = 1;
				}
			}

			// The upper 16 bits of hudFlags are set whenever a mode counter changes.
			if (GloftMI3.game != null) MenuScreen.inputFlags |= 0xffff0000; else
			GameWorld.activeActorCount |= 0xffff0000;

			for (int i = 0; i < (GloftMI3.game != null ? GameScreen.collidableCount : GameWorld.effectCount); ++i) {
				Actor enemy = (GloftMI3.game != null ? GameScreen.collidables : GameWorld.effects)[i];
				if (enemy.type == 9764875 && enemy.params[12] == 1 && enemy.state != 2 && enemy.canAfford(4)) {
					enemy.state = 9;
					enemy.setAnimation(69);
					enemy.target2 = shot;
				}
			}
		} else if (fireDelay == 0 && delay == 0 && params[5] == 8 && params[16] == 0 && params[24] < 0) {
			x = (posX >> 8) + ((flags & 1) != 0 ? -16 : 16);
			y = posY >> 8;
			if (crouching) {
				y -= 27;
			} else {
				y -= 29;
			}

			data = new int[]{(flags & 1) != 0 ? -4096 : 4096, 0, 0, 0, 0, 0, 0};
			data[4] = 25;
			shot = new Actor(7, 0, x, y, data);
			++GameWorld.bonusTimer;
			shot.flags |= flags & 1;
			shot.target = this;
			params[24] = 5;
		} else if (fireDelay == 0 && delay == 0 && params[16] == 1 && params[5] == 8) {
			// Returning here also skips the animation-end check, so state stays unchanged this
			// update.
			if (crouching && !canStandAt(true)) {
				return;
			}

			y = (posY >> 8) - 38 + 7;
			x = (posX >> 8) + ((flags & 1) != 0 ? -15 : 15);
			data = new int[]{(flags & 1) != 0 ? -2304 : 2304, 0, 0, 0, 0, 0, 0};
			data[4] = 2;
			shot = new Actor(7, 12, x, y, data);
			++GameWorld.bonusTimer;
			shot.flags |= flags & 1;
			shot.target = this;
			shot.update();
		} else if (fireDelay == 0 && delay == 0 && params[5] == 1) {
			if (crouching && !canStandAt(true)) {
				return;
			}

			y = posY >> 8;
			if (crouching) {
				y -= 27;
			} else {
				y -= 28;
			}

			x = (posX >> 8) + ((flags & 1) != 0 ? -20 : 20);
			data = new int[]{posY + 1792};
			Actor flash = new Actor(17, -1, x, y, data);
			flash.flags |= flags & 1;
			int shotX = (posX >> 8) + ((flags & 1) != 0 ? 12 : -12);
			int[] shotData = new int[]{(flags & 1) != 0 ? -9216 : 9216, 0, 0, 0, 0, 0, 0};
			shotData[4] = 0;
			shot = new Actor(7, 12, shotX, y, shotData);
			++GameWorld.bonusTimer;
			shot.flags |= flags & 1;
			shot.target = this;
			shot.update();
		} else if (fireDelay == 0 && delay == 0 && params[5] == 2) {
			// The shake happens before the stand check, so it still occurs when firing is
			// abandoned.
			GameWorld.setPointerPos(8, 8);
			if (crouching && !canStandAt(true)) {
				return;
			}

			// The shot consumes one unit of params[13]. At zero the mode drops to 1 immediately.
			params[13]--;
			if (params[13] == 0) {
				params[5] = 1;
			}

			if (GloftMI3.game != null) MenuScreen.inputFlags |= 0xffff0000; else
			GameWorld.activeActorCount |= 0xffff0000;
			data = new int[]{80, flags & 1, 1000};
			if (crouching) {
				data[0] = 81;
			}

			new Actor(9, 0, posX >> 8, (posY >> 8) + 7, data);
			y = posY >> 8;
			if (crouching) {
				y -= 27;
			} else {
				y -= 28;
			}

			x = (posX >> 8) + ((flags & 1) != 0 ? 8 : -8);
			data = new int[]{(flags & 1) != 0 ? -8192 : 8192, 0, 0, 0, 0, 0, 0};
			data[4] = 1;
			shot = new Actor(7, 12, x, y, data);
			++GameWorld.bonusTimer;
			shot.flags |= flags & 1;
			shot.target = this;
			shot.update();
		}

		// At animation end, exhausted modes 2 and 4 revert to mode 1. Mode 8 with params[16] == 1
		// triggers event 240 and returns without resetting state to 1.
		if (isAnimationDone()) {
			if (params[5] == 4 && params[14] == 0) {
				params[5] = 1;
				if (GloftMI3.game != null) MenuScreen.inputFlags |= 0xffff0000; else
				GameWorld.activeActorCount |= 0xffff0000;
			} else if (params[5] == 2 && params[13] == 0) {
				params[5] = 1;
				if (GloftMI3.game != null) MenuScreen.inputFlags |= 0xffff0000; else
				GameWorld.activeActorCount |= 0xffff0000;
			} else if (params[5] == 8 && params[16] == 1) {
				GameWorld.handleCommand(240, 0);
				return;
			}

			state = 1;
		}

	}

	private void updateState5() {
		if (!this.checkLedge(true)) {
			// The actor is forced into a crouch when standing space is missing.
			if ((flags & 131072) == 0 && !canStandAt(true)) {
				flags |= 131072;
			}

			int animation;
			if ((flags & 131072) == 0) {
				animation = 0;
			} else {
				animation = 5;
			}

			setAnimation(animation);
			this.updateBehavior2();
		}
	}

	private boolean updateBehavior2() {
		boolean crouching = (flags & 131072) != 0;
		boolean actionPressed = ((GloftMI3.game != null ? GameScreen.keysPressed : GameWorld.keyState) & 16416) != 0;
		// Jump also requires bit 0 of hitCount.
		boolean jumpPressed = ((GloftMI3.game != null ? GameScreen.keysPressed : GameWorld.keyState) & 1) != 0 && (hitCount & 1) != 0;
		boolean blinkHeld = ((GloftMI3.game != null ? GameScreen.keysDown : GameWorld.keysHeld) & 262144) != 0;
		boolean standHeld = ((GloftMI3.game != null ? GameScreen.keysDown : GameWorld.keysHeld) & 1028) != 0;
		boolean downHeld = ((GloftMI3.game != null ? GameScreen.keysDown : GameWorld.keysHeld) & 2304) != 0;
		boolean keyGroupB = this.isKeyGroupB();
		boolean blockedNow = this.isBlocked();
		boolean blockAhead = isTouching((GloftMI3.game != null ? GameScreen.keysDown : GameWorld.keysHeld), flags);
		boolean blockBehind = isTouching((GloftMI3.game != null ? GameScreen.keysDown : GameWorld.keysHeld), flags ^ 1);
		boolean pressedAhead = isDirectionPressed((GloftMI3.game != null ? GameScreen.keysDown : GameWorld.keysHeld), flags);
		boolean pressedBehind = isDirectionPressed((GloftMI3.game != null ? GameScreen.keysDown : GameWorld.keysHeld), flags ^ 1);
		// Inputs are taken in strict priority order: action, jump, blink, ahead, behind, blocked,
		// then stance. Because this is an else-if chain, an action press while timer > 0 returns
		// false without looking at any other key.
		if (actionPressed) {
			if (timer <= 0) {
				this.applyMovement();
				return true;
			}
		} else if (jumpPressed) {
			// Bit 8 of params[6] swaps the ordinary jump for phase 104. That phase needs a
			// state-12 actor within 8192 whose params[28] is 1.
			if ((params[6] & 8) == 0) {
				if (this.tryJump()) {
					return true;
				}
			} else if (nearby != null && nearby.state == 12 && nearby.params[28] == 1 && GameWorld.absValue(nearby.posX - posX) < 8192 && params[16] == 0 || firstEnemy != null && firstEnemy.state == 12 && firstEnemy.params[28] == 1 && GameWorld.absValue(firstEnemy.posX - posX) < 8192 && params[16] == 0) {
				setPhase(104, 13);
			}
		} else if (blinkHeld) {
			if (this.cycleBlink()) {
				return true;
			}
		} else if (pressedAhead) {
			flags |= 131072;
			if (this.tryClimb()) {
				return true;
			}

			if (this.checkLedge(isAnimationDone())) {
				return true;
			}

			state = 8;
			return true;
		} else if (pressedBehind) {
			// The actor turns around first and then takes the same climb, ledge and state-8 path
			// as pressing ahead.
			flags ^= 1;
			flags |= 131072;
			if (this.tryClimb()) {
				return true;
			}

			if (this.checkLedge(isAnimationDone())) {
				return true;
			}

			state = 8;
			return true;
		} else if (blockedNow) {
			// This grab additionally needs bit 4 of hitCount. firstEnemy is moved 10240 behind the
			// actor.
			if (params[5] != 8 && firstEnemy != null && GameWorld.absValue(posX - firstEnemy.posX) <= 12288 && firstEnemy.state != 0 && firstEnemy.params[12] != 1 && firstEnemy.isBehind(this) && !blocked && (hitCount & 4) != 0) {
				firstEnemy.posX = posX + ((flags & 1) != 0 ? 10240 : -10240);
				flags &= -131073;
				setPhase(57, 1);
				firstEnemy.applyPhase(53, 2, false);
				return true;
			} else {
				flags ^= 1;
				if (crouching) {
					setPhase(5, state);
				} else {
					setPhase(3, state);
				}
				return true;
			}
		} else if (!crouching) {
			if (blockAhead) {
				if (params[9] == 1) {
					// Only the first lift whose height equals params[8] is considered; break stops
					// the search even when that lift is not ready. Going up compares against
					// params[1], and going down compares against params[0].
					for (int i = 0; i < GameWorld.liftCount; ++i) {
						Actor lift = GameWorld.lifts[i];
						if (lift.height == params[8]) {
							if (lift.params[6] == 1 && lift.posY == lift.params[1]) {
								GameWorld.handleCommand(params[8], -1);
								return true;
							}
							break;
						}
					}
				}

				this.chooseTarget();
				return true;
			}

			if (blockBehind) {
				flags ^= 1;
				this.chooseTarget();
				return true;
			}

			if (downHeld) {
				if (params[9] == 1) {
					for (int i = 0; i < GameWorld.liftCount; ++i) {
						Actor lift = GameWorld.lifts[i];
						if (lift.height == params[8]) {
							if (lift.params[6] == 1 && lift.posY == lift.params[0]) {
								GameWorld.handleCommand(params[8], -1);
								return true;
							}
							break;
						}
					}
				}

				flags |= 131072;
				state = 1;
				setAnimation(5);
				return true;
			}

			if (keyGroupB) {
				state = 5;
				params[11] = 23;
				subState = 0;
				return true;
			}
		} else if (standHeld) {
			if (this.canStandAt(true)) {
				flags &= -131073;
				if (state == 1) {
					setAnimation(0);
				} else {
					setAnimation(15);
				}

				state = 1;
				return true;
			}
		} else if (blockAhead) {
			if (this.canStandAt(true)) {
				flags &= -131073;
				this.chooseTarget();
				return true;
			}
		} else if (downHeld) {
			if (params[9] == 1) {
				for (int i = 0; i < GameWorld.liftCount; ++i) {
					Actor lift = GameWorld.lifts[i];
					if (lift.height == params[8]) {
						if (lift.params[6] == 1 && lift.posY == lift.params[0]) {
							GameWorld.handleCommand(params[8], -1);
							return true;
						}
						break;
					}
				}
			}

			if (this.tryStepUp()) {
				return true;
			}

			if (state == 15) {
				flags |= 131072;
				state = 1;
				setAnimation(5);
				return true;
			}
		} else if (keyGroupB) {
			state = 7;
			return true;
		}


		return false;
	}

	private boolean tryStepUp() {
		// cellX is posX rounded to the nearest cell boundary, with cells 4096 units wide. For
		// example, posX 10000 gives (10000 + 2048) >> 12 = 2, so columns 1 and 2 straddle the
		// actor.
		int cellX = posX + 2048 >> 12;
		int cellY = posY >> 12;
		// The facing side is tried first. aheadX is the column just past the straddled pair: cellX
		// + 1 when facing right, cellX - 2 when facing left. Only if that fails is the other side
		// tried.
		if (this.findWallAhead(cellX, cellX - 1, cellX + ((flags & 1) != 0 ? -2 : 1), cellY)) {
			if (animId == 27) {
				flags ^= 1;
			}

			return true;
		} else if (this.findWallAhead(cellX, cellX - 1, cellX + ((flags & 1) != 0 ? 1 : -2), cellY)) {
			return true;
		} else if (isMarkerKind(cellAt(cellX, cellY + 1))) {
			posX = (cellX << 12) + 2048;
			setPhase(43, 12);
			return true;
		} else if (isMarkerKind(cellAt(cellX - 1, cellY + 1))) {
			posX = (cellX << 12) - 2048;
			setPhase(43, 12);
			return true;
		} else {
			return false;
		}
	}

	private boolean findWallAhead(int cellX, int belowX, int aheadX, int cellY) {
		// Column belowX must be blocking at row cellY + 1, and the ahead column must be open at
		// rows cellY and cellY + 1. The first blocking row at depth 2, 3 or 4 then selects phase
		// 116, 117 or 118. If none of them blocks, phase 27 is used.
		if (!isBlockingKind(cellAt(belowX, cellY + 1))) {
			return false;
		} else if (isBlockingKind(cellAt(aheadX, cellY))) {
			return false;
		} else if (isBlockingKind(cellAt(aheadX, cellY + 1))) {
			return false;
		} else if (isBlockingKind(cellAt(aheadX, cellY + 2))) {
			if ((flags & 1) == 0) {
				posX = (aheadX << 12) + 4096;
			} else {
				posX = aheadX << 12;
			}

			flags &= -131073;
			setPhase(116, 1);
			return true;
		} else if (isBlockingKind(cellAt(aheadX, cellY + 3))) {
			if ((flags & 1) == 0) {
				posX = aheadX << 12;
			} else {
				posX = (aheadX << 12) + 4096;
			}

			flags &= -131073;
			setPhase(117, 1);
			return true;
		} else if (isBlockingKind(cellAt(aheadX, cellY + 4))) {
			if ((flags & 1) == 0) {
				posX = (aheadX << 12) + 4096;
			} else {
				posX = aheadX << 12;
			}

			flags &= -131073;
			setPhase(118, 1);
			return true;
		} else {
			// No blocking row was found within four rows ahead, so posX snaps to the cell boundary
			// instead of a cell edge.
			posX = cellX << 12;
			setPhase(27, 10);
			flags &= -131073;
			return true;
		}
	}

	private int startAction(int step) {
		// Step 1 maps to phase 111. startFallAction maps step 4 to phase 114.
		setPhase(111 + step - 1, 1);
		return step;
	}

	private int startFallAction(int step) {
		setPhase(114 + step - 4, 10);
		flags &= -131073;
		return step;
	}

    private int climbStep() {
        // This rounds to the nearest cell, because + binds before >>. For example, posX 10000
        // gives cell 2.
        int footX = posX + 0x800 >> 12;
        // The body covers columns footX - 1 and footX, so the column ahead is footX + 1 when
        // facing +x and footX - 2 when facing -x.
        int facing = (flags & 1) == 0 ? 1 : -2;
        int aheadX = footX + facing;
        int footY = posY >> 12;

        // One bit per matching cell in front, from foot level up three rows.
        int mask = 0;
        for (int bit = 0; bit < 3; bit++) {
            if (isPassableKind(cellAt(aheadX, footY - bit))) {
                mask |= 1 << bit;
            }
        }
        if (mask == 0) {
            boolean hasFloor = isBlockingKind(cellAt(aheadX, footY + 1));
            if (!hasFloor && params[7] != 1) {
                // The first tick with no floor ahead plays animation 42 and counts it in
                // stateData[12]. The next tick resets the count and calls tryStepUp, clearing bit
                // 25 if that fails. When stateData[7] is 1, this branch is skipped.
                if (params[12] < 1) {
                    setAnimation(42);
                    params[11] = 42;
                    state = 5;
                    params[12]++;
                } else {
                    params[12] = 0;
                    posX = footX << 12;
                    if (!tryStepUp()) {
                        flags &= 0xfdffffff; // clear bit 25
                    }
                }
                return 1;
            }
            params[12] = 0;
            return 0;
        }

        posX = footX << 12;
        // handleCollision stores the take-off posY in stateData[3]. Still being at that height
        // leads to phase 42; otherwise the actor stands.
        if (posY == params[3]) {
            setPhase(42, 1);
        } else {
        	state = 1;
            flags &= 0xfdffffff; // clear bit 25
        }
        return 6;
    }

    private void updateStand() {
        if (((GloftMI3.game != null ? GameScreen.keysPressed : GameWorld.keyState) & 0x4020) != 0) {
            applyMovement();
        } else {
            // stateData[11] keeps animation 42 chosen in climbStep, so that animation is replayed
            // on the next tick.
            setAnimation(params[11]);
            if (this.animId == 23) {
                // A non-zero return means climbStep already changed the state or position this
                // tick.
                if (climbStep() != 0) return;
            }
            if (checkLedge(isAnimationDone()))
                return;

            if (animId != 42 && isKeyGroupB()) {
                state = 6;
                subState = 0;
                strike();
            } else if (isAnimationDone()) {
                state = 1;
            }
        }
    }

    private void strike() {
        if (((GloftMI3.game != null ? GameScreen.keysPressed : GameWorld.keyState) & 0x4020) != 0) {
            applyMovement();
        } else {
            setAnimation(2);
            if (climbStep() != 0) return;
            boolean blocked = checkLedge(isAnimationDone());
            if (blocked)
                return;
            boolean touching = Actor.isTouching((GloftMI3.game != null ? GameScreen.keysPressed : GameWorld.keyState), flags);
            if (touching) {
                chooseTarget();
            } else if (!isKeyGroupB()) {
                setAnimation(0);
                state = 1;
            }
        }
    }

    /** Stops at a matching cell directly in front of the actor. */
    private boolean tryClimb() {
        int footX = posX + 0x800 >> 12;
        int spanX = footX + (((flags & 1) == 0) ? 1 : -2);
        int rawY = posY >> 12;

        boolean blocked = isPassableKind(cellAt(spanX, rawY)) || isPassableKind(cellAt(spanX, rawY - 1));
        if (!blocked) return false;

        posX = footX << 12;
        setPhase(5, 1);
        return true;
    }

    private void dodge() {
        setAnimation(21);
        if (tryClimb())
            return;

        if (checkLedge(isAnimationDone()))
            return;
        if (isKeyGroupB()) {
        	params[21]++;
            // stateData[21] counts ticks of key group B, and the fourth tick switches to state 8.
            // Any tick without it resets the count.
            if (params[21] >= 4) {
                state = 8;
            }
        } else {
        	params[21] = 0;
            if (isAnimationDone()) {
                state = 1;
            }
        }
    }

    private void retreat() {
        setAnimation(20);
        if (tryClimb())
            return;
        if (checkLedge(isAnimationDone()))
            return;
        if (isAnimationDone()) {
            state = 1;
        }
    }

    private void sleep() {
        if (animId != 22) {
            setAnimation(29);
        }

        // Manual gravity: step down by the accumulating vertical speed in stateData[4].
        posY += 256 + params[4];
        // Speed reaches the 3072 cap after six ticks, so one tick drops at most 256 + 3072 = 3328.
        // That is under one 4096-unit cell, so the floor probes below cannot skip a row.
        params[4] += 512;
        if (params[4] > 3072) params[4] = 3072;

        int footX = posX + 0x800 >> 12;
        int footY = posY >> 12;
        int targetRow = footY - 3;

        // Fell past the last row of the map.
        if (targetRow >= (GloftMI3.game != null ? GameScreen.mapHeight : GameWorld.mapHeight)) {
            cooldown = 0;
            setAnimation(22);
            state = 2;
            return;
        }

        // Resolve which sides have floors directly below the body.
        boolean hitLeft = isBlockingKind(cellAt(footX - 1, footY));
        boolean hitRight = isBlockingKind(cellAt(footX, footY));

        if (hitLeft && hitRight) {
            snapToGround();
            updateRecovery2();
            return;
        }

        {
	        // A marker cell in either body column, at the feet or one row up, switches to state 11
	        // with posX shifted half a cell toward that column.
	        boolean rightFluid = isMarkerKind(cellAt(footX, footY)) || isMarkerKind(cellAt(footX, footY - 1));
	        if (rightFluid) {
	            posX = (footX << 12) + 0x800;
	            setAnimation(44);
	            state = 11;
	            flags |= 0x20000000;
	            return;
	        }

	        boolean leftFluid = isMarkerKind(cellAt(footX - 1, footY)) || isMarkerKind(cellAt(footX - 1, footY - 1));
	        if (leftFluid) {
	            posX = (footX << 12) - 0x800;
	            setAnimation(44);
	            state = 11;
	            flags |= 0x20000000;
	            return;
	        }
        }

        // With one side on a floor and no cooldown left, the actor lands in state 2. Otherwise it
        // slides off the edge below.
        if (cooldown <= 0 && (hitLeft || hitRight)) {
            state = 2;
            return;
        }

        // Slide out so the body straddles the gap.
        if (hitLeft) {
            footX++;
            posX = footX << 12;
        }
        if (hitRight) {
            footX--;
            posX = footX << 12;
        }

        // Only catch a ledge within six rows of stateData[3].
        if (posY - params[3] > 24576) {
            return;
        }

        int landDir = 999;

        if ((flags & 1) != 0) {
            if (inRange(footX - 1, footX - 0, footY - 2, footY - 3)) {
                landDir = 1;
            } else if (inRange(footX - 2, footX - 1, footY - 2, footY - 3)) {
                landDir = 0;
            } else if (inRange(footX - 3, footX - 2, footY - 2, footY - 3)) {
                landDir = -1;
            }
        } else {
            if (inRange(footX + 0, footX - 1, footY - 2, footY - 3)) {
                landDir = -1;
            } else if (inRange(footX + 1, footX + 0, footY - 2, footY - 3)) {
                landDir = 0;
            } else if (inRange(footX + 2, footX + 1, footY - 2, footY - 3)) {
                landDir = 1;
            }
        }

        // Climb onto the ledge that was found.
        if (landDir != 999) {
            posX = footX + landDir << 12;
            // ((footY + 1) << 12) + 3840 leaves the feet 256 short of the next row boundary, so
            // posY >> 12 reads footY + 1. For example, footY 10 gives 48896, which is row 11.
            posY = (footY + 1 << 12) + 3840;
            flags &= ~0x20000; // clear bit 17
            state = 10;
            setAnimation(24);
        }
    }

    private void updateDrop() {
        // Bits 30 and 15 are set on every tick of the drop.
        flags |= 0x40000000;
        flags |= 0x8000;
        int footX = posX + 0x800 >> 12;
        int footY = posY >> 12;
        if (params[9] == 0 && animId != 119) {
            if (!isPassableKind(cellAt(footX, footY + 1)) && !isMarkerKind(cellAt(footX, footY + 1))
                    || !isPassableKind(cellAt(footX - 1, footY + 1)) && !isMarkerKind(cellAt(footX - 1, footY + 1))) {
                // Nothing under one of the feet: fall.
                int speed = params[4];
                posY += speed + 256;
                int nextSpeed = speed + 512;
                if (nextSpeed > 3072) {
                    nextSpeed = 3072;
                }
                params[4] = nextSpeed;
                int newFootY = posY >> 12;
                // The falling rules match sleep, except that landing on both feet returns to the
                // state saved in subState.
                if (newFootY - 3 >= (GloftMI3.game != null ? GameScreen.mapHeight : GameWorld.mapHeight)) {
                    cooldown = 0;
                    setAnimation(22);
                    state = 2;
                    return;
                }
                boolean hitLeft = isBlockingKind(cellAt(footX - 1, newFootY));
                boolean hitRight = isBlockingKind(cellAt(footX, newFootY));
                if (hitLeft && hitRight) {
                    snapToGround();
                    state = subState;
                    return;
                }
                if (cooldown <= 0 && (hitLeft || hitRight)) {
                    state = 2;
                    return;
                }
                if (hitLeft) {
                    footX++;
                    posX = footX << 12;
                }
                if (hitRight) {
                    footX--;
                    posX = footX << 12;
                }
                // More than six rows below stateData[3], this returns before the animation check,
                // so the drop cannot end yet.
                if (posY - params[3] > 24576) {
                    return;
                }
            } else {
                snapToGround();
            }
        }
        if (isAnimationDone()) {
            state = subState;
        }
    }

    public static void clearTimers() {
        if (enabled) {
            // This runs once: clearing enabled makes repeat calls do nothing until enabled is set
            // again.
            GameWorld.animStep = 3;
            GameWorld.pendingShift = -4;
            enabled = false;
        }
    }

    private int chooseTarget() {
        if (tryLatchOn()) {
            return 0;
        }
        if (params[10] == 1) {
            for (int slot = 0; slot < GameWorld.liftCount; slot++) {
                Actor player = GameWorld.lifts[slot];
                if (!player.canAfford(1)) continue;
                if (!isBehind(player)) continue;
                // The target must be under 12800 (just over three cells) from a point one cell
                // below the actor, and at most 6144 (1.5 cells) away in x. The actor is then put
                // exactly 6144 from the target, on the side it faces the target from.
                if (GameWorld.absValue(player.posY - (posY + 4096)) >= 12800) continue;
                int dx = GameWorld.absValue(player.posX - posX);
                if (dx > 6144) continue;
                if ((flags & 1) == 0) {
                    posX = player.posX - 6144;
                } else {
                    posX = player.posX + 6144;
                }
                break;
            }
            // This runs even when no target matched. The loop only moves posX to the first target
            // that does.
            setPhase(40, 1);
            return 0;
        } else {
            int footX = posX + 0x800 >> 12;
            int probeFront = footX + (((flags & 1) == 0) ? 1 : -2);
            int probeMid = footX + (((flags & 1) == 0) ? 0 : -1);
            int probeRear = footX + (((flags & 1) == 0) ? -1 : 0);
            int footY = posY >> 12;
            boolean footBlocked = isMarkerKind(cellAt(footX, footY)) || isMarkerKind(cellAt(footX, footY - 1));
            if (footBlocked) {
                posX = (footX << 12) + 0x800;
                setPhase(47, 12);
                return 0;
            }
            boolean trailBlocked = isMarkerKind(cellAt(footX - 1, footY)) || isMarkerKind(cellAt(footX - 1, footY - 1));
            if (trailBlocked) {
                posX = (footX << 12) - 0x800;
                setPhase(47, 12);
                return 0;
            }

            // One bit per matching cell in the six rows above the feet, for three columns.
            int masks0 = 0;
            int masks1 = 0;
            int masks2 = 0;
            int landDir = 0;

            for (int dr = 0; dr < 6; dr++) {
                if (isPassableKind(cellAt(probeFront, footY - dr))) {
                    masks0 |= 1 << dr;
                }
                if (isPassableKind(cellAt(probeMid, footY - dr))) {
                    masks1 |= 1 << dr;
                }
                if (isPassableKind(cellAt(probeRear, footY - dr))) {
                    masks2 |= 1 << dr;
                }
            }

            // Height of the step ahead whose top rows are free; negative uses the columns one cell back.
            if ((masks0 & 0x70) == 16 && (masks1 & 0x70) == 0) {
                landDir = 5;
            } else if ((masks1 & 0x70) == 16 && (masks2 & 0x70) == 0) {
                landDir = -5;
            } else if ((masks0 & 0x38) == 8 && (masks1 & 0x38) == 0) {
                landDir = 4;
            } else if ((masks1 & 0x38) == 8 && (masks2 & 0x38) == 0) {
                landDir = -4;
            } else if ((masks0 & 0x1c) == 4 && (masks1 & 0x1c) == 0) {
                landDir = 3;
            } else if ((masks0 & 0x0e) == 2 && (masks1 & 0x0e) == 0) {
                landDir = 2;
            } else if ((masks0 & 0x07) == 1 && (masks1 & 0x07) == 0) {
                landDir = 1;
            } else if ((masks0 & 0x07) == 0 && (masks1 & 0x07) == 0) {
                // Nothing matches in the lowest three rows of the front or middle column, so this
                // jumps. From a strike (state 6), sub-state 0 runs phase 18; otherwise sub-state 1
                // runs phase 17.
                if (state == 6) {
                    state = 9;
                    subState = 0;
                } else {
                    state = 9;
                    subState = 1;
                }
                burrow();
                return 0;
            } else {
                setPhase(42, 1);
                return 6;
            }

            // Negative heights were found one column back, so the foot column moves one cell
            // against the facing before the snap.
            if (landDir < 0) {
                if ((flags & 1) == 0) {
                    footX--;
                } else {
                    footX++;
                }
                landDir = -landDir;
            }

            posX = footX << 12;
            posY = (footY << 12) + 3840;
            // Heights 1 to 3 go to startAction and 4 or 5 to startFallAction. The result is passed
            // back to the caller.
            if (landDir < 4) {
                return startAction(landDir);
            }
            return startFallAction(landDir);
        }
    }

    private void updateJump(int phase) {
        setAnimation(phase);
        int footX = posX + 0x800 >> 12;
        int facing = (flags & 1) == 0 ? 1 : -2;
        int aheadX = footX + facing;
        int footY = posY >> 12;

        // handleCollision sets stateData[22] when it leaves marker cells sideways, which keeps
        // this jump from grabbing those markers straight away. Sub-state 4 (phase 109) checks them
        // again.
        if (params[22] == 0 || subState == 4) {
        	// A marker cell at the actor's column switches to state 11.
            if (isMarkerKind(cellAt(footX, footY)) || isMarkerKind(cellAt(footX, footY - 1))) {
                 posX = (footX << 12) + 0x800;
                 setAnimation(44);
                 state = 11;
                 flags |= 0x20000000; // set bit 29
                 return;
            }
            if (isMarkerKind(cellAt(footX - 1, footY)) || isMarkerKind(cellAt(footX - 1, footY - 1))) {
                 posX = (footX << 12) - 0x800;
                 setAnimation(44);
                 state = 11;
                 flags |= 0x20000000; // set bit 29
                 return;
            }        
        }

        // Look for a ledge to grab; jumps 17 and 18 also try one row higher and one row lower.
        int dir = 999;
        int rel = 2;
        if ((flags & 1) != 0) {
            if (inRange(footX +  0, footX + 1, footY - 2, footY - 3)) {
                dir = 2;
            } else if (inRange(footX - 1, footX +  0, footY - 2, footY - 3)) {
                dir = 1;
            } else if (inRange(footX - 2, footX - 1, footY - 2, footY - 3)) {
                dir = 0;
            } else if (phase == 18 || phase == 17) {
                if (inRange(footX +  0, footX + 1, footY - 3, footY - 4)) {
                    dir = 2;
                    rel = 1;
                } else if (inRange(footX - 1, footX - 0, footY - 3, footY - 4)) {
                    dir = 1;
                    rel = 1;
                } else if (inRange(footX - 2, footX - 1, footY - 3, footY - 4)) {
                    dir = 0;
                    rel = 1;
                } else if (isClearSquare(footX +  0, footX + 1, footY - 1, footY - 2)) {
                    dir = 2;
                    rel = 0;
                } else if (isClearSquare(footX - 1, footX - 0, footY - 1, footY - 2)) {
                    dir = 1;
                    rel = 0;
                } else if (isClearSquare(footX - 2, footX - 1, footY - 1, footY - 2)) {
                    dir = 0;
                    rel = 0;
                }
            }
        } else {
            if (inRange(footX - 1, footX - 2, footY - 2, footY - 3)) {
                dir = -2;
            } else if (inRange(footX - 0, footX - 1, footY - 2, footY - 3)) {
                dir = -1;
            } else if (inRange(footX + 1, footX - 0, footY - 2, footY - 3)) {
                dir = 0;
            } else if (phase == 18 || phase == 17) {
                if (inRange(footX - 1, footX - 2, footY - 3, footY - 4)) {
                    dir = -2;
                    rel = 1;
                } else if (inRange(footX - 0, footX - 1, footY - 3, footY - 4)) {
                    dir = -1;
                    rel = 1;
                } else if (inRange(footX + 1, footX - 0, footY - 3, footY - 4)) {
                    dir = 0;
                    rel = 1;
                } else if (isClearSquare(footX - 1, footX - 2, footY - 1, footY - 2)) {
                    dir = -2;
                    rel = 0;
                } else if (isClearSquare(footX - 0, footX - 1, footY - 1, footY - 2)) {
                    dir = -1;
                    rel = 0;
                } else if (isClearSquare(footX + 1, footX - 0, footY - 1, footY - 2)) {
                    dir = 0;
                    rel = 0;
                }
            }
        }

        if (dir != 999) {
            posX = (footX + dir) << 12;
            // This uses the same rule as the hang in sleep: 256 short of the boundary of row footY
            // + rel, so the foot row becomes footY + rel - 1. Only rel 1 and 2 hang in state 10.
            // With rel 0 the body only moves and the jump keeps running.
            posY = (footY + rel << 12) - 256;
            flags &= ~0x20000; // clear bit 17
            if (rel != 0) {
                state = 10;
                setAnimation(24);
                params[22] = 0;
            }
            return;
        }

        // Blocked ahead: start falling.
        boolean aheadHead = isPassableKind(cellAt(aheadX, footY));
        boolean aheadMid = isPassableKind(cellAt(aheadX, footY - 1));
        if (aheadHead || aheadMid) {
            posX = footX << 12;
            params[22] = 0;
            state = 4;
            flags &= 0xfdfdffff; // clear bits 17 and 25
            return;
        }

        boolean legHead = isPassableKind(cellAt(footX, footY));
        boolean legMid = isPassableKind(cellAt(footX - 1, footY));
        // A matching cell under either body column at foot level gives phase 30, with posY pulled
        // to 256 above row footY.
        if (legHead || legMid) {
            posX = footX << 12;
            posY = (footY << 12) - 256;
            setPhase(30, 1);
            params[22] = 0;
            return;
        }

        switch (phase) {
            case 19:
                if (fireDelay == 1) {
                    int barX;
                    if ((flags & 1) == 0) {
                        // The probe column is 3840 ahead of posX when facing +x and 256 past it
                        // when facing -x.
                        barX = posX + 3840;
                        barX >>= 12;
                    } else {
                        barX = posX + 256;
                        barX >>= 12;
                    }
                    int barY = posY >> 12;
                    boolean barA = isBlockingKind(cellAt(barX, barY + 1));
                    boolean barB = isBlockingKind(cellAt(barX - 1, barY + 1));
                    if (!barA || !barB) {
                        // The actor falls only when a floor cell under barX or barX - 1 is missing
                        // and stateData[7] is 0.
                        boolean hasMarkersNearby = params[7] == 0;
                        if (hasMarkersNearby) {
                            params[4] = 0;
                            state = 4;
                            flags &= 0xfdfdffff; // clear bits 17 and 25
                            params[22] = 0;
                            return;
                        }
                    }
                }

                // Phase 19 ends by standing. Phase 109 below ends by falling whether or not
                // markers were found.
                if (isAnimationDone()) {
                    state = 1;
                    params[22] = 0;
                    return;
                }
                break;
            case 109:
                if (fireDelay == 1) {
                    int edgeX;
                    if ((flags & 1) == 0) {
                        edgeX = posX + 5120;
                        edgeX >>= 12;
                    } else {
                        edgeX = posX - 1024;
                        edgeX >>= 12;
                    }
                    int edgeY = posY >> 12;
                    boolean edgeA = isMarkerKind(cellAt(edgeX, edgeY));
                    boolean edgeB = isMarkerKind(cellAt(edgeX - 1, edgeY));
                    if (!edgeA && !edgeB) {
                        params[4] = 0;
                        state = 4;
                        flags &= 0xfdfdffff; // clear bits 17 and 25
                        params[22] = 0;
                        return;
                    }
                }

                if (isAnimationDone()) {
                    params[4] = 0;
                    state = 4;
                    flags &= 0xfdfdffff; // clear bits 17 and 25
                    params[22] = 0;
                    return;
                }
                break;
            default:
                if (isAnimationDone()) {
                    // This chains the phases: 108 is followed by 109 (sub-state 4), and 17 or 18
                    // by 19 (sub-state 3).
                    if (subState == 2) {
                        subState = 4;
                        break;
                    }
                    subState = 3;
                }
                break;
        }
    }

    /** True for key bits 0x404, or for key bit 8 or 2 together with the matching facing bit. */
    private static boolean isTouching(int keys, int flags) {        
        if ((keys & 0x404) == 0
            && ((keys & 0x08) == 0 || (flags & 1) != 0)
            && ((keys & 0x02) == 0 || (flags & 1) == 0))
            return false;
        return true;
    }

    /**
     * True for key bit 0x200 while facing +x, or key bit 0x80 while facing -x.
     */
    private static boolean isDirectionPressed(int keys, int flags) {
        if (((keys & 0x200) != 0 && (flags & 1) == 0)
            || ((keys & 0x80) != 0 && (flags & 1) != 0))
            return true;
        return false;
    }

    /** Moves the body one row down when a matching cell sits two rows above its feet. */
    private void snapToFloor() {
        int frontX = (this.posX + 0x800) >> 12;
        int footY = this.posY >> 12;

        boolean frontTop = isPassableKind(cellAt(frontX, footY - 2));
        boolean frontTopRowB = isPassableKind(cellAt(frontX - 1, footY - 2));
        boolean blocksExceptStartPhase18 = true;

        frontTop = frontTop && !isPassableKind(cellAt(frontX, footY - 1));
        frontTopRowB = frontTopRowB && !isPassableKind(cellAt(frontX - 1, footY - 1));
        if (animId == 17) {
            // Animation 17 at steps 3 and 4, and animation 18 at step 2, skip the snap.
            blocksExceptStartPhase18 = fireDelay != 4 && fireDelay != 3;
        } else if (animId == 18) {
            blocksExceptStartPhase18 = fireDelay != 2;
        }

        boolean wallAbove = frontTop || frontTopRowB;
        if (wallAbove && blocksExceptStartPhase18) {
            // ((footY + 1) << 12) - 256 keeps posY >> 12 at footY and puts the feet 256 above the
            // next row.
            this.posY = (footY + 1 << 12) - 256;
        }
    }

    /** Runs the jump step that belongs to the current sub-state. */
    private void burrow() {
        switch (this.subState) {
           // Only sub-states 0 to 2 are take-offs and get the floor snap first. Any value not
           // listed does nothing.
           case 4:
                updateJump(0x6d);
                return;
            case 3:
                updateJump(0x13);
                return;
            case 2:
                snapToFloor();
                updateJump(0x6c);
                return;
            case 1:
                snapToFloor();
                updateJump(0x11);
                return;
            case 0:
                snapToFloor();
                updateJump(0x12);
                return;
        }
    }

    /** Switches to state 11 with animation 44. */
    private void enterAir() {
        setAnimation(44);
        flags |= 0x20000000; // set bit 29
        state = 11;
    }

    /** Moves along marker cells following the held and pressed keys. */
    private void handleCollision() {
        boolean blockedFront = ((GloftMI3.game != null ? GameScreen.keysDown : GameWorld.keysHeld) & 0x404) != 0;
        boolean blockedBack  = ((GloftMI3.game != null ? GameScreen.keysDown : GameWorld.keysHeld) & 0x900) != 0;
        boolean blockedUp = ((GloftMI3.game != null ? GameScreen.keysPressed : GameWorld.keyState) & 0x1012) != 0;
        boolean blockedDown = ((GloftMI3.game != null ? GameScreen.keysPressed : GameWorld.keyState) & 0x2048) != 0;

        if (blockedBack) {
        	params[21]++;
        } else {
        	params[21] = 0;
        }
        // stateData[21] counts ticks with keys 0x900 held. From the fourth tick on, the body uses
        // animation 46 and moves a whole cell per tick instead of half a cell.
        if (params[21] >= 4) {
        	setAnimation(46);
        } else {
        	setAnimation(44);
        }
        flags |= 0x20000000; // set bit 29
        if (blockedFront) {
        	if (isMarkerKind(cellAt(posX >> 12, (posY >> 12) - 3)) || isBlockingKind(cellAt(posX >> 12, (posY >> 12) - 3))) {
        		fireDelay++;
        		// Frames step forward and wrap at frameCounts of the current animation. posY only
        		// rises when the cell above is a marker.
        		if (fireDelay >= this.anim.frameCounts[this.animId]) {
        			fireDelay = 0;
        		}
        		if (isMarkerKind(cellAt(posX >> 12, (posY >> 12) - 3))) {
        			posY -= 2048;
        		}
        	} else if (isBlockingKind(cellAt((posX >> 12) - 1, (posY >> 12) - 2)) || isBlockingKind(cellAt((posX >> 12) + 1, (posY >> 12) - 2))) {
        		flags |= 1; // sets the direction.
        		setPhase(45, 1);
        		flags &= 0xdfffffff; // clear bit 29
        	} 
        } else if (blockedBack) {
        	if (isMarkerKind(cellAt(posX >> 12, (posY >> 12) + 1))) {
        		bumpNeighbor();
        		if (params[21] >= 4) {
            		fireDelay = 0;
            		if (isMarkerKind(cellAt(posX >> 12, (posY >> 12) + 1))) {
            			posY += 4096;
            		}
        		} else {        		
            		// Moving down plays the frames backward, wrapping to the last frame.
            		fireDelay--;
            		if (fireDelay < 0) {
            			fireDelay = this.anim.frameCounts[this.animId] - 1;
            		}
            		if (isMarkerKind(cellAt(posX >> 12, (posY >> 12) + 1))) {
            			posY += 2048;
            		}
        		}
        	} else if (isBlockingKind(cellAt(posX >> 12, (posY >> 12) + 1))) {
        		flags &= 0xdfffffff; // clear bit 29
        		state = 1;
        		// The low 12 bits are cleared and 3840 is added, which puts the feet at the bottom
        		// of the current cell.
        		posY = (posY & 0xfffff000) + 3840;
        	} else {
        		flags &= 0xdfffffff; // clear bit 29
        		state = 4;
                flags &= 0xfdfdffff; // clear bits 17 and 25
                params[4] = 0;
                // The actor starts at the top of the next row with speed 0, so the fall begins
                // from rest.
                posY = (posY & 0xfffff000) + 4096;
        	}
        } else if (blockedUp) {
            int footX = posX + 0x800 >> 12;
            int footY = posY >> 12;
            // Both cells two columns to the side, one and two rows up, must fail isPassableKind.
            // Otherwise the key does nothing.
            boolean frontTop = isPassableKind(cellAt(footX - 2, footY - 2));
            boolean frontBottom = isPassableKind(cellAt(footX - 2, footY - 1));
            if (!frontTop && !frontBottom) {
                flags |= 1; // sets the direction.
                state = 9;
                params[22] = 1;
                subState = 2;
                flags &= 0xdfffffff; // clear bit 29
                // The take-off height feeds the six-row limit in sleep and updateDrop and the
                // height test in climbStep.
                params[3] = posY;
            }
        } else if (blockedDown) {
            int footX = posX + 0x800 >> 12;
            int footY = posY >> 12;
            boolean frontTop = isPassableKind(cellAt(footX + 2, footY - 2));
            boolean frontBottom = isPassableKind(cellAt(footX + 2, footY - 1));
            if (!frontTop && !frontBottom) {
                flags &= ~1; // sets the direction.
                state = 9;
                params[22] = 1;                
                subState = 2;
                flags &= 0xdfffffff; // clear bit 29
                params[3] = posY;
            }
        }
    }

    private void fallDown() {
        boolean blocked = this.checkLedge(false);
        if (blocked)
            return;

        setAnimation(22);
    }

    private void strikeOpponent() {
        if ((flags & 1) == 0) {
            // This probes a point two cells ahead and four up. Every path below undoes the offset
            // before leaving.
            posX += 2 << 12;
        } else {
            posX -= 2 << 12;
        }
        posY -= 4 << 12;
        boolean onGround = this.canStandAt(true);
        if (!onGround) {
            // Bit 17 stays set even after the offset is undone.
            flags |= 0x20000; // set bit 17
        }
        for (int slot = 0; slot < GameWorld.activeActorTotal; slot++) {
            Actor target = GameWorld.activeActors[slot];
            if (target.type != 9764875)
                continue;
            if (GameWorld.absValue(posX - target.posX) >= 2 << 12)
                continue;
            if (GameWorld.absValue(posY - target.posY) >= 1 << 12)
                continue;
            if ((flags & 1) == 0) {
                posX -= 2 << 12;
            } else {
                posX += 2 << 12;
            }
            posY += 4 << 12;
            // 13 << 10 is 13312, which is 3.25 cells in front of the actor.
            target.posX = posX + ((flags & 1) == 0 ? (13 << 10) : -(13 << 10));
            if (target.isBehind(this)) {
                target.flags ^= 1; // turn around
            }
            setPhase(61, 10);
            target.setPhase(56, 4);
            return;
        }

        if ((flags & 1) == 0) {
            posX -= 2 << 12;
        } else {
            posX += 2 << 12;
        }
        posY += 4 << 12;
        this.setPhase(26, 1);
    }

    private void dieOff() {
        this.setAnimation(24);
        // This rounds posX to the nearest cell boundary. For example, 10000 becomes 8192.
        this.posX = this.posX + 2048;
        this.posX &= 0xfffff000;
        if (((GloftMI3.game != null ? GameScreen.keysPressed : GameWorld.keyState) & 1028) != 0) {
            this.strikeOpponent();
            return;
        }
        if (((GloftMI3.game != null ? GameScreen.keysPressed : GameWorld.keyState) & 2304) != 0) {
            this.state = 1;
            return;
        }

        // This is the same probe as strikeOpponent, but without canStandAt or the fallback phase
        // 26. With no match, the position is restored and the state is unchanged.
        if (((GloftMI3.game != null ? GameScreen.keysPressed : GameWorld.keyState) & 16416) != 0) {
            if ((flags & 1) == 0) {
                posX += 2 << 12;
            } else {
                posX -= 2 << 12;
            }

            posY -= 4 << 12;

            boolean combatLinked = false;
            for (int i = 0; i < GameWorld.activeActorTotal; ++i) {
                Actor other = GameWorld.activeActors[i];
                if (other.type != 9764875) {
                    continue;
                }
                if (GameWorld.absValue(posX - other.posX) >= 2 << 12) {
                    continue;
                }
                if (GameWorld.absValue(posY - other.posY) >= 1 << 12) {
                    continue;
                }

                if ((flags & 1) == 0) {
                    posX -= 2 << 12;
                } else {
                    posX += 2 << 12;
                }
                posY += 4 << 12;
                other.posX = posX + ((flags & 1) == 0  ? (13 << 10) : -(13 << 10));
                if (other.isBehind(this)) {
                    other.flags ^= 1;
                }
                this.setPhase(61, 10);
                other.applyPhase(56, 4, true);
                combatLinked = true;
                break;
            }

            if (!combatLinked) {
                if ((flags & 1) == 0) {
                    posX -= 2 << 12;
                } else {
                    posX += 2 << 12;
                }
                posY += 4 << 12;
            }
        }
    }

    // Applies a hit of the given strength and starts the matching reaction.
    // Returns false when the hit is ignored.
    private boolean tickAction(int ticks, int projSide, int groundMode) {
        // Flag 0x20000000 is cleared on every call, even when the hit is then ignored.
        flags &= ~0x20000000;
        if (cooldown <= 0) {
            return false;
        }

        // A state-2 actor reports the hit as taken but loses nothing.
        if (state == 2) {
            return true;
        }

        if (animId == 101) {
            return false;
        }

        // A hit of 0 ticks still plays sound -2 and may start a reaction.
        cooldown -= ticks;
        if (ticks > 0) {
            GameWorld.activeActorCount |= 0xffff0000;
            params[10] = 0;
        }

        GameWorld.playSound(-2);
        if (cooldown <= 0) {
            // Bit 0 of flags is set when bit 0 of projSide is clear, and cleared when it is set.
            if ((projSide & 1) == 0) {
                flags |= 1;
            } else {
                flags &= ~1;
            }
            if (state == 11) {
                flags |= 0x10000;
                applyPhase(119, 2, true);
            } else if (groundMode == 5 || groundMode == 4) {
                applyPhase(89, 2, true);
            } else if (groundMode == 6) {
                applyPhase(90, 2, true);
            } else {
                setPhase(133, 2);
            }
        } else {
            if (state == 9 && groundMode != 4) {
                snapToGround();
            }
            // While cooldown stays positive, the reaction replaces only animations that
            // canBeInterrupted allows. State-11 actors get phase 119 instead.
            if (canBeInterrupted(groundMode)) {
                if ((projSide & 1) == 0) {
                    flags |= 1;
                } else {
                    flags &= ~1;
                }
                if (groundMode == 3) {
                    applyPhase(89, 1, true);
                } else if (groundMode == 1) {
                    applyPhase(97, 1, true);
                } else if (groundMode == 2) {
                    applyPhase(88, 1, true);
                } else if (groundMode == 5) {
                    applyPhase(92, 1, true);
                } else if (groundMode == 6) {
                    applyPhase(97, 1, true);
                } else if (groundMode == 4) {
                    applyPhase(16, 1, true);
                } else if (groundMode == 8) {
                    applyPhase(88, 1, true);
                } else if ((flags & 0x20000) == 0) {
                    setAnimation(16);
                } else {
                    setAnimation(9);
                }
            } else if (state == 11) {
                flags |= 0x10000;
                applyPhase(119, 11, true);
            }
        }
        return true;
    }

    // Returns true when a hit may replace the current animation with a hit reaction
    private boolean canBeInterrupted(int groundMode) {
        if (state == 11) {
            return false;
        }
        // These animations are never interrupted by a hit; 17, 18 and 19 resist only a ground mode
        // of 4.
        switch (animId) {
            case 101:
            case 40:
            case 50:
            case 43:
            case 44:
            case 45:
            case 54:
            case 57:
            case 59:
            case 60:
            case 104:
            case 88:
            case 92:
            case 89:
            case 90:
                return false;
            case 17:
            case 18:
            case 19:
                if (groundMode == 4) {
                    return false;
                }
                break;
        }
        return true;
    }

    // Picks the nearest target on each side of the player, drops those hidden
    // behind walls, closed doors or solid cells, and notes hazards lying
    // toward each side (blocked, enemyNearRight).
    private static void findTargets(boolean closeRange) {
        int col;
        int row;
        firstEnemy = null;
        nearby = null;

        int dx;
        for (int j = 0; j < (GloftMI3.game != null ? GameScreen.collidableCount : GameWorld.effectCount); j++) {
            Actor ni = (GloftMI3.game != null ? GameScreen.collidables : GameWorld.effects)[j];
            // Skipped: flag 0x800000, states 2, 3 and 8, animation 55, and actors failing
            // canAfford(1) unless flag 0x40000000 is set. Actors with cooldown at 0 or below are
            // also skipped, unless in state 12.
            if ((ni.flags & 0x800000) != 0 || ni.state == 3 || ni.state == 8 || ni.state == 2 || ni.animId == 55 || ((ni.flags & 0x40000000) == 0 && !ni.canAfford(1)) || ni.state != 12 && ni.cooldown <= 0) {
                continue;
            }
            dx = player.posY - ni.posY;
            // dx holds the vertical gap here. Close range accepts one cell (4096 units), otherwise
            // three cells (12288).
            if (closeRange ? (GameWorld.absValue(dx) > 4096) : (GameWorld.absValue(dx) > 12288)) {
                continue;
            }
            if (player.posX > ni.posX) {
                if (firstEnemy == null || firstEnemy.posX < ni.posX) {
                    firstEnemy = ni;
                }
                continue;
            }
            if (nearby == null || nearby.posX > ni.posX) {
                nearby = ni;
            }
        }
        for (int j = 0; j < (GloftMI3.game != null ? GameScreen.keyCount : GameWorld.npcCount); j++) {
            Actor ni = (GloftMI3.game != null ? GameScreen.keyTable : GameWorld.npcs)[j];
            // A wall hides a target only when it lies strictly between the player and that target:
            // the two x gaps then have opposite signs and their product is negative. Each gap is
            // shifted right by 8 first, which keeps the product inside int range. A gap under 256
            // shifts to 0 or -1, so a wall that close to either end may not count as between.
            // Walls in state 4 never hide a target, and only walls within 5120 above or below the
            // player count.
            if (firstEnemy != null && ni.state != 4 && (ni.posX - player.posX >> 8) * (ni.posX - firstEnemy.posX >> 8) < 0 && player.posY > ni.posY - 5120 && player.posY < ni.posY + 5120) {
                firstEnemy = null;
            }
            if (nearby != null && ni.state != 4 && (ni.posX - player.posX >> 8) * (ni.posX - nearby.posX >> 8) < 0 && player.posY > ni.posY - 5120 && player.posY < ni.posY + 5120) {
                nearby = null;
            }
        }
        for (int k = 0; k < (GloftMI3.game != null ? GameScreen.coinCount : GameWorld.bulletCount); k++) {
            Actor na = (GloftMI3.game != null ? GameScreen.coinTable : GameWorld.bulletActors)[k];
            // Doors use the same between test, but hide a target only while in state 0.
            if (firstEnemy != null && na.state == 0 && (na.posX - player.posX >> 8) * (na.posX - firstEnemy.posX >> 8) < 0 && player.posY > na.posY - 5120 && player.posY < na.posY + 5120) {
                firstEnemy = null;
            }
            if (nearby != null && na.state == 0 && (na.posX - player.posX >> 8) * (na.posX - nearby.posX >> 8) < 0 && player.posY > na.posY - 5120 && player.posY < na.posY + 5120) {
                nearby = null;
            }
        }
        col = player.posX >> 12;
        row = player.posY >> 12;

        if (closeRange && firstEnemy != null) {
            dx = firstEnemy.posX >> 12;
            for (int cx = dx; cx < col; cx++) {
                // Only cells two rows above the player's cell are tested, from the left actor's
                // column up to but not including the right one's.
                if (isPassableKind(cellAt(cx, row - 2))) {
                    firstEnemy = null;
                    break;
                }
            }
        }
        if (closeRange && nearby != null) {
            dx = nearby.posX >> 12;
            for (int cx = col; cx < dx; cx++) {
                if (isPassableKind(cellAt(cx, row - 2))) {
                    nearby = null;
                    break;
                }
            }
        }
        // Up to here firstEnemy is the nearest target with smaller x and nearby the nearest with
        // equal or larger x. When bit 0 of the player's flags is set, the two swap.
        if ((player.flags & 1) != 0) {
            Actor tmp = firstEnemy;
            firstEnemy = nearby;
            nearby = tmp;
        }

        blocked = false;
        enemyNearRight = false;
        for (int j = 0; j < GameWorld.hazardCount; j++) {
            Actor na = GameWorld.hazards[j];
            if (!na.canAfford(1)) {
                continue;
            }
            // The hazard flags are set after the swap, so blocked belongs to the firstEnemy side
            // as finally chosen. When that side has no target, any hazard not behind the player
            // within 12288 across and 12800 up or down sets the flag instead.
            if (firstEnemy != null && (na.posX - player.posX >> 8) * (na.posX - firstEnemy.posX >> 8) < 0 && GameWorld.absValue(na.posY - player.posY) < 12800) {
                blocked = true;
            }
            if (firstEnemy == null && !player.isBehind(na) && GameWorld.absValue(na.posX - player.posX) < 12288 && GameWorld.absValue(na.posY - player.posY) < 12800) {
                blocked = true;
            }
            if (nearby != null && (na.posX - player.posX >> 8) * (na.posX - nearby.posX >> 8) < 0 && GameWorld.absValue(na.posY - player.posY) < 12800) {
                enemyNearRight = true;
            }
            if (nearby == null && player.isBehind(na) && GameWorld.absValue(na.posX - player.posX) < 12288 && GameWorld.absValue(na.posY - player.posY) < 12800) {
                enemyNearRight = true;
            }
        }

        // This canAfford(4) test runs after the hazard flags are set, so blocked or enemyNearRight
        // can stay true for a target dropped here.
        if (!closeRange && firstEnemy != null) {
            if (!firstEnemy.canAfford(4)) {
                firstEnemy = null;
            }
        }
        if (!closeRange && nearby != null && !nearby.canAfford(4)) {
            nearby = null;
        }
    }

    // Adds 10 energy to the player, capped at 100. Not in game mode 2.
    public static void boostPlayerEnergy() {
        if (GameWorld.difficulty2 == 2) {
            return;
        }

        GameWorld.activeActorCount |= 0x200000;
        player.params[23] += 10;
        // Example: 95 + 10 = 105 is capped to 100.
        if (player.params[23] > 100) {
            player.params[23] = 100;
        }
    }

    // Spends 70 energy on the special move when more than that is stored.
    public boolean tryJump() {
        // Needs strictly more than 70: 75 leaves 5, while exactly 70 fails.
        if (params[23] > 70) {
            // A nearby target within 36864 (nine cells) is linked to this actor and put into phase
            // 91.
            if (nearby != null && GameWorld.absValue(nearby.posX - posX) < 36864) {
                nearby.linkTo(this);
                nearby.applyPhase(91, 2, false);
            }
            applyPhase(101, 1, false);
            GameWorld.activeActorCount |= 0x200000;
            params[23] -= 70;

            GameWorld.specialActive = 1;
            if (GameWorld.specialState == 0) {
                GameWorld.specialState = 1;
            }

            // enabled is set only here, so after the first special move the hazard attacks skip
            // the player.
            enabled = true;
            return true;
        }
        return false;
    }

    // Launches a child actor at params[0] or params[1] while stock remains;
    // in state 1 it waits and may end after params[12] frames.
    private void fireShot() {
        if (state == 3) {
            if (cooldown <= 0 || target != null && target.state != 2) {
                return;
            }

            if (canAfford(4) && (GameWorld.eventStage == 1 || GameWorld.eventStage == 2)) {
                // eventStage goes from 1 or 2 to 3 or 4; the state-1 branch below adds 6 instead.
                GameWorld.eventStage += 2;
            }

            if (target != null && target.state == 2) {
                target.removeFromLevel(true);
            }
            setPhase(12, 1);
            // timer takes params[10] modulo 1000, e.g. 2345 gives 345.
            timer = params[10] % 1000;

            // The child's x comes from params[1] when bit 0 of params[4] is set, else params[0]; y
            // is passed as posY >> 8.
            if ((params[4] & 1) != 0) {
                target = new Actor(9764875, 1, params[1], posY >> 8, params);
            } else {
                target = new Actor(9764875, 1, params[0], posY >> 8, params);
            }
            target.target = this;
            target.timer = 6;

            // The countdown params[12] is taken from params[11] only while it is still 0. A
            // params[11] of 0 or less leaves it unset.
            if (params[12] == 0 && params[11] > 0) {
                params[12] = params[11];
            }
            cooldown--;
            return;
        }
        if (state != 1) {
            return;
        }

        setAnimation(10);
        if (cooldown <= 0) {
            return;
        }

        // A new shot needs timer below 0, fewer than params[9] shots left, and no child or one in
        // state 2.
        if (timer < 0 && cooldown < params[9] && (target == null || target.state == 2)) {
            if (canAfford(4) && (GameWorld.eventStage == 1 || GameWorld.eventStage == 2)) {
                GameWorld.eventStage += 6;
            }
            setPhase(11, 3);
        }

        // params[12] counts down each frame in state 1. At 1 it empties the stock, and since it
        // stays 1, later frames return early.
        if (params[12] > 1) {
            params[12]--;
            return;
        }
        if (params[12] == 1) {
            cooldown = 0;
        }
    }

    // Spawns a child actor at a random spot near a screen edge and drops it
    // onto this actor's row while stock remains.
    private void spawnBomb() {
        if (state == 3) {
            if (cooldown <= 0 || target != null && target.state != 2) {
                return;
            }

            if (GameWorld.eventStage == 1 || GameWorld.eventStage == 2) {
                GameWorld.eventStage += 2;
            }

            if (target != null && target.state == 2) {
                target.removeFromLevel(true);
            }
            state = 1;
            timer = params[10] % 1000;

            int oldParam5 = params[5];
            if (cooldown == 1 && params[9] == 3) {
                // When cooldown is 1 and params[9] is 3, params[5] reads as 2 only while the new
                // actor is built from params. It is restored right after.
                params[5] = 2;
            }
            if ((params[4] & 1) == 0) {
                // nextRandom() & 15 gives 0–15, so x lies 16 to 31 units right of -camera.posX >> 8, or
                // 145 to 160 when bit 0 of params[4] is set.
                target = new Actor(9764875, 1, (-camera.posX >> 8) + 16 + (GameWorld.nextRandom() & 15), posY >> 8, params);
            } else {
                target = new Actor(9764875, 1, (-camera.posX >> 8) + 176 - 16 - (GameWorld.nextRandom() & 15), posY >> 8, params);
            }
            params[5] = oldParam5;
            target.target = this;
            target.state = 8;
            target.posY = posY;
            target.snapToGround();
            target.setAnimation(64);
            target.params[13] = 25600;
            target.params[17] = 0;

            // A child whose params[12] is 2 gets params[16] = 4 + params[6]; any other child gets
            // 8 + params[6].
            if (target.params[12] == 2) {
                target.params[16] = 4 + params[6];
            } else {
                target.params[16] = 8 + params[6];
            }
            cooldown--;
            return;
        }
        // Returns to firing only when timer is below 0, fewer than params[9] bombs remain, and the
        // previous child is gone or in state 2.
        if (state != 1 || cooldown <= 0 || timer >= 0 || cooldown >= params[9] ||
                (target != null && target.state != 2)) {
            return;
        }
        if (GameWorld.eventStage == 1 || GameWorld.eventStage == 2) {
            GameWorld.eventStage += 2;
        }
        state = 3;
    }

    // Drops an actor of type 14 every params[2] frames while stock remains.
    private void dropProjectile() {
        if (state == 2) {
            if (cooldown > 0 && timer < 0) {
                cooldown--;
                target = new Actor(14, 1, posX >> 8, posY >> 8, null);
                timer = params[2];
                return;
            }
        } else if (state == 1 && cooldown > 0 && timer < 0 &&
                cooldown < params[0]) {
            // Dropping starts once timer is below 0 and fewer than params[0] shots remain.
            state = 2;
        }
    }

    // Waits for the player to stand on the ground below, then slides toward
    // them and explodes, hurting the player and nearby objects.
    private void updateMovement() {
        int col;
        int row;
        if (state == 0) {
            // Find the first solid cell below; if the player stands on it, latch on and start moving
            col = posX >> 12;
            // The scan stops at the first cell for which isPassableKind is true, or at mapHeight
            // when there is none.
            for (row = posY >> 12; row < (GloftMI3.game != null ? GameScreen.mapHeight : GameWorld.mapHeight) &&
                    !isPassableKind(cellAt(col, row)); row++) {
            }
            // That cell must lie directly under the player's cell, and the player must not be in
            // any of the listed animations.
            if (player.posY >> 12 == row - 1 && player.params[16] == 0 &&
                    player.animId != 45 && player.animId != 43 &&
                    player.animId != 47 && player.animId != 26 &&
                    player.animId != 27 && player.animId != 29 &&
                    player.animId != 19 && player.animId != 17 &&
                    player.animId != 18) {
                int savedY = posY;
                posY = player.posY;
                // posY takes the player's row only for the canMoveTo test and is restored
                // afterwards.
                if (canMoveTo(23040, true, false, false)) {
                    flags |= 0x40000000;
                    params[0] = player.posX;
                    linkTo(player);
                    state = 1;
                }
                posY = savedY;
            }
            return;
        }
        if (state == 1) {
            setAnimation(97);
            if ((flags & 1) == 0) {
                posX += 2048;
            } else {
                posX -= 2048;
            }
            // Each frame moves 2048, half the 4096 stop distance, so the actor cannot step past
            // the latch point or the player without stopping.
            if (GameWorld.absValue(posX - params[0]) < 4096 || GameWorld.absValue(posX - player.posX) < 4096) {
                state = 2;
                return;
            }
            if (isPassableKind(cellAt(posX >> 12, posY >> 12))) {
                state = 3;
            }
        } else if (state == 2) {
            setAnimation(98);
            if (isAnimationDone()) {
                state = 3;
            }
        } else if (state == 3) {
            setAnimation(99);
            // Damage is dealt once, on tick 0 of frame 1. The area reaches 8192, two cells, each
            // way.
            if (fireDelay == 1 && delay == 0) {
                int[] dmgArea = new int[4];
                dmgArea[0] = posX - 8192;
                dmgArea[1] = posY - 8192;
                dmgArea[2] = posX + 8192;
                dmgArea[3] = posY + 8192;
                for (int u = 0; u < (GloftMI3.game != null ? GameScreen.activeCount : GameWorld.activeActorTotal); u++) {
                    Actor obj = (GloftMI3.game != null ? GameScreen.activeObjects : GameWorld.activeActors)[u];
                    if (obj.type == 9764875 && obj.canAfford(4) &&
                            boundsIntersect(dmgArea, obj.computeBounds())) {
                        obj.handleEvent(0, posX < player.posX ? 0 : 1, 8);
                    } else if (obj.type == 524310 && obj.canAfford(4) &&
                            boundsIntersect(dmgArea, obj.computeBounds()) &&
                            obj.state == 0) {
                        obj.target2 = null;
                        obj.handleEvent(0, posX < player.posX ? 0 : 1, 8);
                    } else if (obj.type == 524311 && obj.canAfford(4) &&
                            boundsIntersect(dmgArea, obj.computeBounds())) {
                        obj.target2 = null;
                        obj.handleEvent(0, posX < player.posX ? 0 : 1, 8);
                    } else if ((obj.type == 524320 && obj.params[5] == 1 ||
                            obj.type == 524306 && obj.params[5] == 1 ||
                            obj.type == 524307 && obj.params[5] == 1) &&
                            obj.state >= 2 && obj.canAfford(4) &&
                            boundsIntersect(dmgArea, obj.computeBounds())) {
                        obj.target2 = null;
                        obj.handleEvent(0, posX < player.posX ? 0 : 1, 8);
                    } else if (obj.type == 14 && obj.canAfford(4) &&
                            GameWorld.absValue(posX - obj.posX) < 8192 &&
                            GameWorld.absValue(posY - obj.posY) < 8192 &&
                            obj.state != 3) {
                        obj.target2 = null;
                        obj.handleEvent(0, posX < player.posX ? 0 : 1, 8);
                    }
                }
                // The player is hit within three cells across, from 12288 above to 4096 below its
                // posY.
                if (GameWorld.absValue(posX - player.posX) < 12288 && posY > player.posY - 12288 &&
                        posY < player.posY + 4096) {
                    player.handleEvent(20, posX < player.posX ? 0 : 1, 8);
                }
            }
            if (isAnimationDone()) {
                GameWorld.removeActor(this);
                // The mine counts among the level's foes (its constructor), so it counts as felled.
                if (GloftMI3.game != null) GameScreen.killCount++; else
                GameWorld.correctCount++;
            }
        } else if (state == 6) {
            flags |= 0x40000000;
            setAnimation(97);
            if (timer >= 0) {
                return;
            }
            if ((flags & 1) == 0) {
                posX += params[4];
            } else {
                posX -= params[4];
            }
            // params[4] is the slide step and params[5] is subtracted from it each frame. Once the
            // step goes negative, the slide ends and the actor waits again in state 0.
            params[4] -= params[5];
            if (params[4] < 0) {
                // -1073741825 is ~0x40000000, so only the latch flag is cleared.
                flags &= -1073741825;
                state = 0;
                return;
            }
            if (isPassableKind(cellAt(posX >> 12, posY >> 12))) {
                state = 3;
                return;
            }
            int[] dmgArea = new int[4];
            dmgArea[0] = posX - 4096;
            dmgArea[1] = posY - 4096;
            dmgArea[2] = posX + 4096;
            dmgArea[3] = posY + 4096;
            for (int u = 0; u < (GloftMI3.game != null ? GameScreen.activeCount : GameWorld.activeActorTotal); u++) {
                Actor obj = (GloftMI3.game != null ? GameScreen.activeObjects : GameWorld.activeActors)[u];
                if (obj.type == 9764875 && obj.canAfford(4) && boundsIntersect(computeBounds(), obj.computeBounds())) {
                    state = 3;
                    return;
                }
                if (obj.type == 524310 && obj.canAfford(4) &&
                        boundsIntersect(computeBounds(), obj.computeBounds()) &&
                        obj.state == 0) {
                    state = 3;
                    return;
                }
                if (obj.type == 524311 && obj.canAfford(4) && boundsIntersect(computeBounds(), obj.computeBounds())) {
                    state = 3;
                    return;
                }
                if ((obj.type == 524320 && obj.params[5] == 1 ||
                        obj.type == 524306 && obj.params[5] == 1 ||
                        obj.type == 524307 && obj.params[5] == 1) &&
                        obj.state >= 2 && obj.canAfford(4) && boundsIntersect(computeBounds(), obj.computeBounds())) {
                    state = 3;
                    return;
                }
            }
        }
    }

    // Rewards the player when the attacker's target is the player, then moves to state 3.
    private boolean finishAttack() {
        if (target2 != null && target2.target == player) {
            boostPlayerEnergy();
            GameWorld.comboBonus++;
        }
        state = 3;
        return true;
    }

    // Plays the animation for the current state, counted from the given base.
    private void playStateAnim(int scrOfs) {
        setAnimation(0 + state + scrOfs);
    }

    // Chooses the state from the global frame counter: idle for params[3]
    // frames, 16 frames warming up, params[2] frames active, 16 frames
    // cooling down; params[1] shifts the cycle.
    private void pickStateByTimer(int scrOfs) {
        int r0 = params[3];
        int r2 = r0 + 16;
        int r3 = r2 + params[2];
        int r1 = r3 + 16;
        int r4 = (GloftMI3.game != null ? GameScreen.menuTimer : GameWorld.animFrame) + params[1];
        // Example: params[3]=30 and params[2]=20 give a period of 82. Phases 0–29 are state 0,
        // 30–45 state 1, 46–65 state 2 and 66–81 state 3. A negative sum leaves a negative
        // remainder in Java, which gives state 0. Both callers come here only when both params are
        // non-negative, so the period is at least 32 and never zero.
        int phase = r4 % r1;
        if (phase < r0) {
            state = 0;
        } else if (phase < r2) {
            state = 1;
        } else if (phase < r3) {
            state = 2;
        } else {
            state = 3;
        }
        setAnimation(0 + state + scrOfs);
    }

    // Hazard striking upward: while active it hurts the player inside a
    // column params[6] units tall above it.
    private void attackForward() {
        int[] hitbox;
        int[] hitLimit;
        if (params[5] == 1 && timer < 0) {
            if (params[3] >= 0 && params[2] >= 0) {
                pickStateByTimer(0);
            } else {
                playStateAnim(0);
            }
            (hitbox = new int[4])[0] = posX - 256;
            hitbox[2] = posX + 256;
            // params[6] is in the >> 8 units; shifting it left by 8 gives position units, so 4
            // gives a column 1024 tall.
            hitbox[1] = posY - (params[6] << 8);
            hitbox[3] = posY;
            (hitLimit = new int[4])[0] = player.posX - 2048;
            // The player's box reaches 2048 to each side. Its top lies 12288 above a point 1792
            // below posY, or 8192 above it when flag 0x20000 is set.
            hitLimit[1] = player.posY + 1792 -
                    ((player.flags & 131072) == 0 ? 12288 : 8192);
            hitLimit[2] = player.posX + 2048;
            hitLimit[3] = player.posY + 1792;
            // Hits land only in states 2 and 3, only while player.params[16] is 0, and only before
            // the special move sets enabled. Setting timer to 24 then stops further checks until
            // timer is negative again.
            if (player.params[16] == 0 && state >= 2 &&
                    boundsIntersect(hitbox, hitLimit) && !enabled) {
                timer = 24;
                if (params[4] <= 100) {
                    player.handleEvent(20, player.flags ^ 1, 1);
                }
            }
        }
        // Strengths above 100 never hurt directly. Instead, event 247 with that strength is queued
        // whenever timer is 0.
        if (timer == 0 && params[4] > 100) {
            GameWorld.handleCommand(247, params[4]);
        }
    }

    // Hazard striking sideways: the hit area reaches params[6] units to the right.
    private void attackSide() {
        int[] hitbox;
        int[] hitLimit;
        if (params[5] == 1 && timer < 0) {
            if (params[3] >= 0 && params[2] >= 0) {
                pickStateByTimer(4);
            } else {
                playStateAnim(4);
            }
            (hitbox = new int[4])[0] = posX - 256;
            hitbox[2] = posX + 256 + (params[6] << 8);
            hitbox[1] = posY - 256;
            hitbox[3] = posY + 256;
            (hitLimit = new int[4])[0] = player.posX - 2048;
            hitLimit[1] = player.posY -
                    ((player.flags & 131072) == 0 ? 12288 : 8192);
            hitLimit[2] = player.posX + 2048;
            hitLimit[3] = player.posY;
            if (player.params[16] == 0 && state >= 2 &&
                    boundsIntersect(hitbox, hitLimit) && !enabled) {
                timer = 24;
                if (params[4] <= 100) {
                    player.handleEvent(20, player.flags ^ 1, 1);
                }
            }
        }
        if (timer == 0 && params[4] > 100) {
            GameWorld.handleCommand(247, params[4]);
        }
    }

    // Hazard with a narrow hit area at its own left edge.
    private void attackBelow() {
        int[] hitbox;
        int[] hitLimit;
        if (params[5] == 1 && timer < 0) {
            if (params[3] >= 0 && params[2] >= 0) {
                pickStateByTimer(4);
            } else {
                playStateAnim(4);
            }
            (hitbox = new int[4])[0] = posX - 256;
            hitbox[2] = posX - 256;
            hitbox[1] = posY - 256;
            hitbox[3] = posY + 256;
            (hitLimit = new int[4])[0] = player.posX - 2048;
            hitLimit[1] = player.posY -
                    ((player.flags & 131072) == 0 ? 12288 : 8192);
            hitLimit[2] = player.posX + 2048;
            hitLimit[3] = player.posY;
            if (player.params[16] == 0 && state >= 2 &&
                    boundsIntersect(hitbox, hitLimit) && !enabled) {
                timer = 24;
                if (params[4] <= 100) {
                    player.handleEvent(20, player.flags ^ 1, 1);
                }
            }
        }
        if (timer == 0 && params[4] > 100) {
            GameWorld.handleCommand(247, params[4]);
        }
    }

    // Unless in state 4, pushes the player, enemies and type-14 objects away,
    // then plays the animation for the current state.
    private void updateRecovery() {
        if (state != 4) {
            // 6144 is one and a half cells.
            pushAside(player, 6144);
            for (int j = 0; j < (GloftMI3.game != null ? GameScreen.collidableCount : GameWorld.effectCount); j++) {
                Actor ni = (GloftMI3.game != null ? GameScreen.collidables : GameWorld.effects)[j];
                if (ni.canAfford(1)) {
                    pushAside(ni, 6144);
                }
            }
            for (int u = 0; u < (GloftMI3.game != null ? GameScreen.activeCount : GameWorld.activeActorTotal); u++) {
                Actor obj = (GloftMI3.game != null ? GameScreen.activeObjects : GameWorld.activeActors)[u];
                if (obj.type == 14 && obj.canAfford(1)) {
                    pushAside(obj, 6144);
                }
            }
        }
        if (state == 0) {
            setAnimation(13);
            return;
        }
        if (state == 4) {
            setAnimation(15);
            return;
        }
        if (state == 3) {
            setAnimation(14);
            if (isAnimationDone()) {
                state = 4;
                // -1073741825 is ~0x40000000; both animation ends clear the latch flag.
                flags &= -1073741825;
            }
        } else if (state == 5) {
            setAnimation(31);
            if (isAnimationDone()) {
                state = 0;
                flags &= -1073741825;
            }
        }
    }

    // In state 0 pushes the player and others away; otherwise plays the
    // closing animation and removes the actor when it ends.
    private void updateRespawn() {
        if (state == 0) {
            pushAside(player, 6144);
            for (int j = 0; j < (GloftMI3.game != null ? GameScreen.collidableCount : GameWorld.effectCount); j++) {
                Actor ni = (GloftMI3.game != null ? GameScreen.collidables : GameWorld.effects)[j];
                // Unlike updateRecovery, this skips enemies in state 3.
                if (ni.canAfford(1) && ni.state != 3) {
                    pushAside(ni, 6144);
                }
            }
            for (int u = 0; u < (GloftMI3.game != null ? GameScreen.activeCount : GameWorld.activeActorTotal); u++) {
                Actor obj = (GloftMI3.game != null ? GameScreen.activeObjects : GameWorld.activeActors)[u];
                if (obj.type == 14 && obj.canAfford(1)) {
                    pushAside(obj, 6144);
                }
            }
            setAnimation(29);
            return;
        }
        setAnimation(30);
        if (isAnimationDone()) {
            GameWorld.removeActor(this);
        }
    }

    private void updateCollisions() {
        if ( player.posX > posX - 12288 && player.posX <= posX + 12288
                && player.posY <= posY && player.posY > posY - 5120 && player.state != 0 ) {
            player.params[7] = 1;
        }
        if ( player.posX > posX - 5120 && player.posX <= posX + 5120
                && player.posY > posY - 5120
                && (player.posY <= posY && player.state != 0 || player.posY <= posY + 12288 && player.state == 10) ) {
            player.params[9] = 1;
            player.params[8] = height;
        }

        // Cross-actor collision
        for ( int i = 0; i < GameWorld.effectCount; i++ ) {
            Actor d = GameWorld.effects[i];
            // Body overlap: if d is above and close horizontally
            if ( d.posX > posX - 7680 && d.posX <= posX + 7680 && d.posY > posY - 5120 && d.posY <= posY && d.state != 0 ) {
                d.params[9] = 1;
            }
            // Box overlap check against the actor's body
            else if ( params[2] > 0
                    && boxesOverlap( posX - 2048, posX + 2048, posY - 8192, posY - 4096,
                                     d.posX - 2048, d.posX + 2048, d.posY - 12288, d.posY )
                    && d.cooldown > 0 && d.state != 2 && d.state != 3 && d.timer <= 0 ) {
                d.handleEvent( 999, (d.posX < posX ? 0 : 1), 0 );
            }
        }

        // Terrain collision sensors
        int col = (posX >> 12) - 2;
        int bumpFlags = 0;
        for ( int i = 0; i < 5; i++ ) {
            int cellVal = cellAt( col, (posY - 2048 - (i * 2048)) >> 12 );
            if ( isBlockingKind( cellVal ) ) { bumpFlags |= 1 << i; }
        }
        // Bit i is set when sensor i, 2048*(i+1) above posY, is blocking. Patterns not listed
        // leave the current animation unchanged. For example, 24 means only sensors 3 and 4 are
        // blocked.
        switch ( bumpFlags ) {
            case 0:  setAnimation( 0 ); break;
            case 1:  setAnimation( 0 ); break;
            case 3:  setAnimation( 0 ); break;
            case 16: setAnimation( 1 ); break;
            case 24: setAnimation( 2 ); break;
            case 28: setAnimation( 3 ); break;
            case 30: setAnimation( 4 ); break;
            case 31: setAnimation( 5 ); break;
        }

        posY += params[2];
        // ((1 << 30) ^ 0xFFFFFFFF) equals ~(1 << 30), so only bit 30 is cleared. params[0] and
        // params[1] bound posY, and hitting either bound also zeroes the velocity in params[2].
        if ( posY < params[0] ) { posY = params[0]; params[2] = 0; flags &= ( ((1 << 30) ^ 0xFFFFFFFF)); }
        else if ( posY > params[1] ) { posY = params[1]; params[2] = 0; flags &= ( ((1 << 30) ^ 0xFFFFFFFF)); }

        // params[8] == height ties the carried player to this actor, because other actors with a
        // different height may also set params[9]. This method only ever sets player.params[9] to
        // 1 and never clears it.
        if ( player.params[9] == 1 && player.params[8] == height ) {
            if ( player.state == 4 ) {
                // The player sits 4352 above this actor. For example, posY 40960 puts the player
                // at 36608.
                player.posY = posY - 4352;
                player.updateRecovery2();
            } else if ( player.state == 10 ) {
                player.state = 1;
            }
            if ( params[2] != 0 ) {
                if ( (player.flags & 0x20000) == 0 ) {
                    player.setPhase( 0, 1 );
                } else {
                    player.setPhase( 5, 1 );
                }
                player.posX = posX;
                player.posY = posY - 4352;
            } else if ( player.state != 0 ) {
                player.posY = posY - 4352;
            } else if ( player.animId == 0 || player.animId == 5 ) {
                player.state = 1;
            }
        }
    }

    private void markOverlapping( Actor d ) {
        if ( d == null ) { return; }
        int w = 6144;
        pushAside( d, w );
        if ( d.isBehind( this ) ) {
            int yDist = GameWorld.absValue( posY - (d.posY + 4096) );
            int xDist = GameWorld.absValue( posX - d.posX );
            if ( yDist >= 12800 || xDist > w ) return;
            // The player in animation 40 is never marked as overlapping.
            if ( d == player && d.animId == 40 ) {
                d.params[10] = 0;
            } else {
                d.params[10] = 1;
            }
        }
    }

    private void updateOverlaps() {
        markOverlapping( player );
        for ( int i = 0; i < GameWorld.effectCount; i++ ) {
            if ( GameWorld.effects[i].canAfford( 1 ) ) {
                markOverlapping( GameWorld.effects[i] );
            }
        }
        for ( int i = 0; i < GameWorld.activeActorTotal; i++ ) {
            Actor p = GameWorld.activeActors[i];
            // Type 14 objects are only pushed aside, never marked.
            if ( p.type == 14 && p.canAfford( 1 ) ) {
                pushAside( p, 6144 );
            }
        }
    }

    private void updateState() {
        // The empty branch is deliberate: params[5] advances every call once it is 0 or more, but
        // leaves -1 only while state is 1, the player is not targeting this actor and is within
        // 20480 on both axes. Values below -1 are never changed here.
        if ( (state != 1 || player.target == this || GameWorld.absValue( posX - player.posX ) >= 20480
                || GameWorld.absValue( posY - player.posY ) >= 20480 || params[5] != -1) && params[5] < 0 ) {
        } else {
            params[5]++;
        }

        if ( params[5] > 8 ) { params[5] = 8; }

        if ( state == 1 ) {
            if ( params[0] == 0 ) {
                setAnimation( 16 );
            } else {
                for ( int i = 0; i < GameWorld.activeActorTotal; i++ ) {
                    Actor d = GameWorld.activeActors[i];
                    // Every object with a matching height is checked, so when several match, the
                    // last one decides the animation.
                    if ( d.height == params[1] ) {
                        if ( d.posY == d.params[0] ) {
                            setAnimation( 6 );
                        } else {
                            setAnimation( 7 );
                        }
                    }
                }
            }
        } else if ( state == 2 ) {
            if ( params[0] == 0 ) {
                setAnimation( 17 );
            } else {
                for ( int i = 0; i < GameWorld.activeActorTotal; i++ ) {
                    Actor d = GameWorld.activeActors[i];
                    if ( d.height == params[1] ) {
                        if ( d.params[2] > 0 ) {
                            setAnimation( 9 );
                        } else if ( d.params[2] < 0 ) {
                            setAnimation( 8 );
                        } else if ( d.posY == d.params[0] ) {
                            state = 1;
                            setAnimation( 6 );
                        } else {
                            state = 1;
                            setAnimation( 7 );
                        }
                    }
                }
            }
        } else if ( state == 0 && isAnimationDone() ) {
            state = 2;
            // An id above 100 is fired directly. Values 0..99 go through event 251, and only when
            // params[4] > 0. Exactly 100 fires nothing.
            if ( params[2] > 100 ) {
                GameWorld.handleCommand( params[2], 0 );
            } else if ( params[2] < 100 && params[2] >= 0 && params[4] > 0 ) {
                GameWorld.handleCommand( 251, params[2] );
            }
            if ( params[0] == 0 ) {
                GameWorld.handleCommand( params[1], 1 );
            } else {
                GameWorld.handleCommand( params[1], params[0] );
            }
        }

        if ( timer <= 0 && GameWorld.scriptState < -1 && params[8] == 1 ) {
            GameWorld.advanceScript();
            params[8] = 0;
        }
    }

    private boolean pushAside( Actor d, int w ) {
        if ( d == null ) { return false; }
        d.computeBounds();
        if ( type == 524313 && d.type == 9699338 && (d.animId == 40 || d.animId == 101) ) {
            return false;
        }
        // The X range is narrowed by 256 on each side, and d is tested as a vertical line at
        // d.posX. This actor's bounds are read as they are; only d's are recomputed.
        if ( !boxesOverlap( posX - w + 256, posX + w - 256, bounds[1], bounds[3],
                             d.posX, d.posX, d.bounds[1], d.bounds[3] ) ) {
            return false;
        }
        if ( type == 524310 && d.type == 9699338 && (enabled || d.state == 9 || d.state == 4) ) {
            handleEvent( 999, flags ^ 1, 0 );
            return false;
        }
        // d is pushed to exactly w away on the side it already occupies. An equal posX pushes it
        // right.
        if ( d.posX < posX ) {
            d.posX = posX - w;
        } else {
            d.posX = posX + w;
        }
        if ( d.type == 9764875 ) {
            d.flags &= ( ((1 << 25) ^ 0xFFFFFFFF)); // & ~(1<<25)
        } else if ( d.type == 9699338 && !d.checkLedge( false ) ) {
            if ( d.state == 9 ) {
                d.state = 1;
                d.setAnimation( 0 );
            } else if ( d.animId != 43 && d.animId != 45 && d.animId != 116 && d.animId != 117
                    && d.animId != 118 && d.animId != 111 && d.animId != 112 && d.animId != 113
                    && d.animId != 26 && d.animId != 27 ) {
                d.flags &= ( ((1 << 25) ^ 0xFFFFFFFF)); // & ~(1<<25)
            }
        }
        return true;
    }

    private boolean hasGapAhead() {
        int col = (posX + 2048) >> 12;
        // posX + 2048 rounds to the nearest 4096-unit cell. Bit 0 clear looks one column right,
        // bit 0 set looks two columns left. For example, posX 20480 gives col 5 and checks column
        // 6 or 3.
        int facingCol = col + ( (flags & 1) == 0 ? 1 : -2 );
        int row = posY >> 12;
        int floorBits = 0;
        for ( int i = 0; i < 3; i++ ) {
            if ( isPassableKind( cellAt( facingCol, row - i ) ) ) {
                floorBits |= 1 << i;
            }
        }
        boolean groundBelow = isBlockingKind( cellAt( facingCol, row + 1 ) );
        // Returns true if any of the three cells at rows row..row-2 in that column is passable, or
        // if no blocking cell lies below it.
        return floorBits != 0 || !groundBelow;
    }

    private void updateFall() {
        if ( params[9] == 1 ) { return; }
        if ( state == 8 ) { return; }
        if ( state == 4 ) { return; }

        if ( !canStandAt( true ) ) {
            // params[1] and params[2] hold the fallback position that is restored when the current
            // spot cannot be stood on.
            posX = params[1];
            posY = params[2];
            flags |= (1 << 30);
            int col = (posX + 2048) >> 12;
            int row = posY >> 12;
            // A fall starts if either of the two cells under the feet is non-blocking.
            if ( !isBlockingKind( cellAt( col, row + 1 ) ) || !isBlockingKind( cellAt( col - 1, row + 1 ) ) ) {
                state = 4;
                setAnimation( 29 );
            }
        }
    }

    private boolean slideOffEdge() {
        if ( enabled ) { return false; }
        if ( params[9] == 1 ) { return false; }
        int col = (posX + 2048) >> 12;
        int row = posY >> 12;
        boolean groundRight = isBlockingKind( cellAt( col, row + 1 ) );
        boolean groundLeft  = isBlockingKind( cellAt( col - 1, row + 1 ) );
        int fallSpeed;
        // Each airborne call adds the old speed plus 256 to posY, then raises params[4] by 512 up
        // to 3072. Starting from 0, the steps are 256, 768, 1280, and so on. On solid ground
        // params[4] is left as it was.
        if ( groundRight & !groundLeft ) {
            posX -= 4096;
            fallSpeed = params[4];
            posY += fallSpeed + 256;
            fallSpeed += 512;
            if ( fallSpeed > 3072 ) { fallSpeed = 3072; }
            params[4] = fallSpeed;
            flags |= (1 << 30);
            return true;
        } else if ( !groundRight & groundLeft ) {
            posX += 4096;
            fallSpeed = params[4];
            posY += fallSpeed + 256;
            fallSpeed += 512;
            if ( fallSpeed > 3072 ) { fallSpeed = 3072; }
            params[4] = fallSpeed;
            flags |= (1 << 30);
            return true;
        } else if ( !groundRight & !groundLeft ) {
            // With no ground on either side, the actor drops an extra full cell on top of the fall
            // step.
            posY += 4096;
            fallSpeed = params[4];
            posY += fallSpeed + 256;
            fallSpeed += 512;
            if ( fallSpeed > 3072 ) { fallSpeed = 3072; }
            params[4] = fallSpeed;
            flags |= (1 << 30);
            return true;
        }
        return false;
    }

    private void removeFromLevel( boolean b ) {
        // Passing false only drops the target links, leaving the actor in the level and the kill
        // count unchanged.
        if ( b ) {
            GameWorld.removeActor( this );
            GameWorld.correctCount++;
        }
        if ( player.target == this ) { player.target = null; }
        if ( target != null ) { target.target = null; }
    }

    private void updateAction() {
        // 0x2018000 sets bits 15, 16 and 25.
        flags |= 0x2018000;
        if ( target != null && (target.type == 8912909 || target.type == 8912908) && state != 2
                && (GameWorld.eventStage == 1 || GameWorld.eventStage == 2) && canAfford( 4 ) ) {
            GameWorld.eventStage += 2;
        }
        if ( animId == 0 || animId == 15 ) { snapToGround(); }
        // The row three cells above posY is compared with the map height. An actor that falls past
        // the map bottom is removed and counted as a kill.
        int row = (posY >> 12) - 3;
        if ( row - 0 >= (GloftMI3.game != null ? GameScreen.mapHeight : GameWorld.mapHeight) ) {
            removeFromLevel( true );
            return;
        }
        if ( animId == 16 || animId == 122 ) {
            if ( !isAnimationDone() ) { return; }
        }

        int t = threatLevel();
        if ( t != 0 ) {
            computeBounds();
            boolean nearPlayer = GameWorld.absValue( player.posY - posY ) < 10240
                    && GameWorld.absValue( posX - player.posX ) < 8192;
            if ( nearPlayer ) {
                if ( player.animId == 20 && params[12] == 1 && (flags & 0x20000) == 0 ) {
                    GameWorld.adjustHealth( -2 );
                    player.setPhase( 50, 1 );
                    applyPhase( 50, 2, true );
                    return;
                } else if ( t == 1 ) {
                    int offset = 8192;
                    int savePX = player.posX;
                    if ( player.posX < posX ) { offset = -offset; }
                    player.posX = posX + offset;
                    int col = (player.posX + 2048) >> 12;
                    int row2 = player.posY >> 12;
                    if ( player.params[9] == 0
                            && (!isBlockingKind( cellAt( col - 1, row2 + 1 ) )
                                || !isBlockingKind( cellAt( col, row2 + 1 ) )) ) {
                        player.posX += offset >> 1;
                        player.setPhase( 29, 1 );
                    }
                    if ( !player.canStandAt( true ) ) { player.posX = savePX; }
                } else if ( t == 2 ) {
                    int offset = 8192;
                    int savePX = posX;
                    if ( player.posX > posX ) { offset = -offset; }
                    posX = player.posX + offset;
                    if ( !canStandAt( true ) ) { posX = savePX; }
                }
            }
        }

        if ( state == 5 || state == 6 || state == 7 ) {
            for ( int i = 0; i < GameWorld.activeActorTotal; i++ ) {
                Actor t3 = GameWorld.activeActors[i];
                if ( t3.type == 14 && t3.state != 3 && isBehind( t3 )
                        && GameWorld.absValue( posX - t3.posX ) < 12288 && posY > t3.posY
                        && t3.posY > posY - 12288 ) {
                    t3.state = 6;
                    if ( posX < t3.posX ) {
                        t3.flags &= ~1;
                        flags &= ~1;
                    } else {
                        t3.flags |= 1;
                        flags |= 1;
                    }
                    t3.params[5] = 512;
                    t3.params[4] = 4096;
                    t3.timer = 2;
                    setAnimation( 122 );
                    return;
                }
            }
        }

        // params[28] turns a defeated actor into a silent removal through case 12.
        if ( state == 2 && params[28] == 1 ) { state = 12; }
        switch ( state ) {
            case 2: {
                slideOffEdge();
                // params[29] marks that the entry block has run. params[14] then counts 15 calls
                // before removal and the optional spark.
                if ( params[29] == 0 ) {
                    phase = 1;
                    snapToGround();
                    if ( player.target == this ) { player.target = null; }
                    setAnimation( 22 );
                    if ( params[22] > 0 ) {
                        GameWorld.handleCommand( params[22] + 100, 1 );
                        params[22] = 0;
                    }
                    params[29]        = 1;
                    params[14] = 15;
                }
                params[14]--;
                if ( params[14] <= 0 ) {
                    removeFromLevel( true );
                    if ( params[30] != 0 ) {
                        int[] sparkParams = { scaleByMode( params[30] ), 0, 0 };
                        // Coordinates are passed divided by 256, with the spark placed 7 units
                        // lower.
                        new Actor( 524304, 15, posX >> 8, (posY >> 8) + 7, sparkParams );
                    }
                }
                return;
            }
            case 4: {
                flags |= (1 << 30);
                if ( animId == 56 || animId == 87 ) {
                    setAnimation( 87 );
                } else if ( animId == 22 ) {
                    setAnimation( 22 );
                } else {
                    setAnimation( 29 );
                }
                // While sliding or falling, the actor waits; landing handling runs only once it is
                // grounded.
                if ( slideOffEdge() ) { return; }

                phase = 1;
                snapToGround();
                if ( timer <= 0 ) { bumpNeighbor(); }
                if ( animId == 56 || animId == 87 ) {
                    setPhase( 88, 2 );
                } else {
                    setPhase( 22, 2 );
                }
                params[29] = 0;
                return;
            }
            case 8: {
                if ( isAnimationDone() ) {
                    setAnimation( 0 );
                    state = 5;
                    subState = 4;
                }
                return;
            }
            case 3: {
                boolean falling = slideOffEdge();
                if ( params[18] == 1 ) { bumpNeighbor(); }
                for ( int i = 0; i < GameWorld.propCount; i++ ) {
                    Actor d = GameWorld.props[i];
                    if ( d.canAfford( 4 )
                            && boxesOverlap( posX - 2048, posX + 2048, posY - 8192, posY,
                                             d.posX - 2048, d.posX + 2048, d.posY - 8192, d.posY ) ) {
                        d.handleEvent( 5, flags ^ 1, 7 );
                    }
                }
                if ( isAnimationDone() ) {
                    if ( falling ) {
                        setAnimation( 29 );
                        state = 4;
                    } else {
                        // Resuming state 2 clears params[29] so that the defeat entry block runs
                        // again.
                        state = subState;
                        if ( state == 2 ) {
                            params[29] = 0;
                            cooldown = 0;
                        }
                    }
                }
                return;
            }
            case 5: { patrol(); return; }
            case 6: { updateFollow(); return; }
            case 7: { updateState2(); return; }
            case 9: {
                if ( target2 != null ) { linkTo( target2 ); }
                // A cleared target2 ends the wait as if the watched shot had burst.
                if ( target2 == null || target2.params[8] == 1 ) {
                    state = 7;
                    subState = 4;
                    params[14] = 20;
                }
                return;
            }
            case 11: {
                if ( params[12] == 1 ) {
                    setAnimation( 111 );
                } else {
                    setAnimation( 110 );
                }
                params[14]--;
                if ( params[14] <= 0 ) {
                    state  = 7;
                    if ( params[12] == 1 ) {
                        subState = 4;
                        // Difficulty 2 removes the 20-call delay before acting.
                        if ( GameWorld.appBackMode == 2 ) {
                            params[14] = 0;
                        } else {
                            params[14] = 20;
                        }
                    } else {
                        subState = 0;
                        params[14] = 1;
                    }
                }
                return;
            }
            case 12: {
                if ( params[22] > 0 ) {
                    GameWorld.handleCommand( params[22] + 100, 1 );
                    params[22] = 0;
                }
                removeFromLevel( false );
                setAnimation( 22 );
                return;
            }
        }
    }

    private void bumpNeighbor() {
        for ( int i = 0; i < GameWorld.effectCount; i++ ) {
            Actor d = GameWorld.effects[i];
            if ( d == this ) { continue; }
            if ( !boxesOverlap( posX - 2048, posX + 2048, posY - 8192, posY,
                                d.posX - 2048, d.posX + 2048, d.posY - 12288, d.posY ) ) { continue; }
            // Only the first overlapping, vulnerable enemy is hit per call. For this type,
            // clearing params[18] also stops the repeat bump in case 3.
            if ( d.cooldown > 0 && d.state != 2 && d.state != 3 && d.timer <= 0 ) {
                d.handleEvent( 999, ((d.posX < posX ? 0 : 1)), 0 );
                if ( type == 9764875 ) {
                    params[18] = 0;
                    return;
                }
                return;
            }
        }
    }

    private boolean isNear( Actor d, int maxDist, boolean idleActive, boolean bothDirs ) {
        if ( GameWorld.absValue( posX - d.posX ) > maxDist ) { return false; }
        if ( GameWorld.absValue( posY - d.posY ) > 20480 ) { return false; }
        if ( bothDirs && GameWorld.absValue( posY - d.posY ) > 4096 ) { return false; }
        // The target must lie within a 45-degree cone: vertical distance no greater than
        // horizontal distance.
        if ( GameWorld.absValue( posY - d.posY ) > GameWorld.absValue( posX - d.posX ) ) { return false; }
        if ( !idleActive ) {
            // Unless idleActive is set, d must be on the side this actor faces. Bit 0 clear
            // requires d at or right of posX.
            if ( (flags & 1) == 0 ) {
                if ( d.posX < posX ) { return false; }
            } else {
                if ( d.posX > posX ) { return false; }
            }
        }
        return true;
    }

    private boolean canMoveTo( int maxDist, boolean idleActive, boolean requireDirect, boolean bothDirs ) {
        // hasClearLine may set params[24] again during this call.
        if ( !idleActive ) { params[24] = 0; }
        if ( isNear( player, maxDist, idleActive, bothDirs )
                && hasClearLine( requireDirect ) ) {
            return true;
        }
        return false;
    }

    private boolean hasClearLine( boolean b ) {
        int col1 = posX >> 12;
        int col2 = player.posX >> 12;
        int row1 = posY >> 12;
        int row2 = player.posY >> 12;
        int colFrom = col1, colTo = col2;
        int rowFrom = row1, rowTo = row2;

        if ( col1 > col2 ) { colFrom = col2; colTo = col1; }
        if ( row1 > row2 ) { rowFrom = row2; rowTo = row1; }

        for ( int c = colFrom; c <= colTo; c++ ) {
            for ( int r = rowFrom; r <= rowTo; r++ ) {
                if ( isPassableKind( cellAt( c, r ) ) ) { return false; }
            }
        }

        if ( (player.flags & 0x20000) != 0 ) {
            for ( int i = 0; i < GameWorld.hazardCount; i++ ) {
                Actor d = GameWorld.hazards[i];
                if ( !d.canAfford( 1 ) ) { continue; }
                // Subtraction binds before the shift, so each factor is a distance divided by 256.
                // A negative product means d lies strictly between this actor and the player in X.
                // A cover within 256 of either end yields 0 and is not counted.
                if ( (d.posX - posX >> 8) * (d.posX - player.posX >> 8) < 0
                        && GameWorld.absValue( d.posY - posY ) < 12800 ) {
                    // With b set, a cover only marks params[24] and the line still counts as
                    // clear. Without b, the cover blocks the line.
                    if ( b ) {
                        params[24] = 1;
                    } else {
                        return false;
                    }
                }
            }
        }

        for ( int i = 0; i < (GloftMI3.game != null ? GameScreen.coinCount : GameWorld.bulletCount); i++ ) {
            Actor d = (GloftMI3.game != null ? GameScreen.coinTable : GameWorld.bulletActors)[i];
            if ( d.state != 0 ) { continue; }
            if ( (d.posX - posX >> 8) * (d.posX - player.posX >> 8) < 0
                    && GameWorld.absValue( d.posY - posY ) < 12800 ) {
                return false;
            }
        }
        return true;
    }

    private boolean tryChase() {
        if ( !canMoveTo( params[13], false, false, false ) ) { return false; }
        // The visible window starts at -camera.posX and is 45056 wide, minus a margin of
        // params[26] on each side. For example, camera.posX -8192 with margin 4096 allows
        // 12288..49152.
        if ( posX < -GameWorld.camera.posX + params[26]
                || posX > -GameWorld.camera.posX + 45056 - params[26] ) { return false; }
        if ( player.params[16] != 0 ) { return false; }

        if ( target != null && target.type == 8912908 && timer > 0 ) {
            state = 7;
            subState = 0;
            params[14] = 1;
        } else {
            state = 6;
            if ( params[12] == 2 ) {
                params[14] = 1;
            } else if ( params[12] == 3 ) {
                params[14] = 0;
            } else {
                params[14] = 3;
            }
        }
        return true;
    }

    private void patrol() {
        if ( height != -2 ) {
            // 0x3fffffff clears bits 30 and 31.
            flags &= 0x3fffffff;
        }
        params[13] = params[20];
        if ( tryChase() ) return;

        switch ( subState ) {
            case 0:
                setAnimation( 0 );
                flags &= ~1;
                // A negative wait, such as the -1 set in case 4, holds the actor in place
                // indefinitely.
                if ( params[14] < 0 ) { return; }
                params[14]--;
                if ( params[14] > 0 ) { return; }
                flags |= (1 << 0);
                subState = 3;
                setAnimation( 3 );
                return;
            case 1:
                setAnimation( 0 );
                flags |= (1 << 0);
                if ( params[14] < 0 ) { return; }
                params[14]--;
                if ( params[14] > 0 ) { return; }
                flags &= ~1;
                subState = 2;
                setAnimation( 3 );
                return;
            case 2:
                if ( animId == 3 && !isAnimationDone() ) { return; }
                // Walking with bit 0 clear ends at the right limit params[6], then waits
                // params[8]. Case 3 mirrors this with params[5] and params[7].
                if ( posX >= params[6] ) {
                    subState = 0;
                    params[14] = params[8];
                    return;
                }
                flags &= ~1;
                setAnimation( 2 );
                return;
            case 3:
                if ( animId == 3 && !isAnimationDone() ) { return; }
                if ( posX <= params[5] ) {
                    subState = 1;
                    params[14] = params[7];
                    return;
                }
                flags |= (1 << 0);
                setAnimation( 2 );
                return;
            case 4:
                setAnimation( 0 );
                // If posY no longer matches params[15], both patrol limits collapse to the current
                // posX with endless waits, so the actor stands still.
                if ( params[15] != posY ) {
                    params[5] = posX;
                    params[6] = posX;
                    params[7] = -1;
                    params[8] = -1;
                }
                if ( (flags & 1) == 0 ) {
                    if ( posX < params[6] ) {
                        subState = 2;
                        return;
                    }
                    subState = 0;
                    params[14] = params[8];
                } else {
                    if ( posX > params[5] ) {
                        subState = 3;
                        return;
                    }
                    subState = 1;
                    params[14] = params[7];
                }
                return;
        }
    }

    private void updateFollow() {
        params[13] = params[20];
        // && binds first, so animations 16 and 9 are allowed to finish before following resumes.
        if ( animId != 16 && animId != 9 || isAnimationDone() ) {
            if ( params[12] == 1 ) {
                setAnimation( 66 );
            } else {
                setAnimation( 0 );
            }
            linkTo( player );
            params[14]--;
            if ( params[14] > 0 ) { return; }

            if ( canMoveTo( params[13], false, true, false ) ) {
                if ( posX < -GameWorld.camera.posX + params[26]
                        || posX > -GameWorld.camera.posX + 45056 - params[26] ) {
                    if ( params[12] == 1 ) {
                        state = 7;
                        subState = 4;
                        params[14] = 20;
                    } else {
                        state = 5;
                        subState = 4;
                    }
                    return;
                }
                state = 7;
                if ( params[12] == 1 ) {
                    subState = 4;
                    params[14] = 20;
                } else {
                    subState = 0;
                    params[14] = 1;
                }
                return;
            }

            if ( params[12] == 1 ) {
                state = 7;
                subState = 4;
                params[14] = 20;
            } else {
                state = 5;
                subState = 4;
            }
        }
    }

    private void setNextState( int newSub ) {
        // Facing bit 0 is flipped whenever isBehind(player) is false. Bit 17 (0x20000) is then
        // cleared.
        if ( !isBehind( player ) ) { flags ^= 1; }
        subState = newSub;
        flags &= ( ((1 << 17) ^ 0xFFFFFFFF)); // ~(1<<17)
    }

    /**
     * subState 0 counts params[14] down and then takes the next ACTION_TABLE entry. The other
     * subStates each run one action and return to 0 with params[14] = -1, so the next entry starts
     * on the following tick.
     */
    private void updateState2() {
        // Hit reactions 16, 9 and 122 play out before any AI step; takeDamage sets 16 and 9.
        if (animId == 16 || animId == 9 || animId == 122) {
            if (!isAnimationDone()) {
                return;
            }
        }
        final int[] params = this.params;
        final int n = 13;
        final int n2 = 20;
        // canMoveTo is asked with twice the base speed: a params[20] of 1024 tests 2048.
        final int n3 = this.params[n2] << 1;
        params[n] = n3;
        final boolean b = (this.flags & 0x20000) != 0x0;
        // A pending trigger id in params[21] fires command params[21] + 100 once, then is cleared.
        if (this.params[21] > 0) {
            final int[] array = this.params;
            final int n4 = 21;
            GameWorld.handleCommand(array[n4] + 100, 1);
            this.params[n4] = 0;
        }
        if (this.subState == 0) {
            final int[] params2 = this.params;
            final int n5 = 14;
            --params2[n5];
            if (b) {
                this.setAnimation(5);
            }
            else {
                this.setAnimation(0);
            }
            // Leaving the focus view, narrowed by params[26] on each side of its 45056 width,
            // hands control to state 6 with a 24-tick countdown.
            if (this.posX < -GameWorld.camera.posX + this.params[26] || this.posX > -GameWorld.camera.posX + 45056 - this.params[26]) {
                this.state = 6;
                this.params[n5] = 24;
                this.flags &= 0xFFFDFFFF;
            }
            if (this.params[n5] > 0) {
                if (!this.canMoveTo(this.params[n], false, true, false)) {
                    this.state = 6;
                    this.params[n5] = 2;
                    this.flags &= 0xFFFDFFFF;
                    return;
                }
            }
            else {
                final int n7 = this.params[17];
                int n6 = n7;
                switch (ACTION_TABLE[this.params[16]][n7]) {
                    case 1: {
                        // While comboTimer is positive, this entry is retried every 10 ticks
                        // without advancing; subState 2 sets it to 10 when its attack ends, which
                        // holds off the other attackers.
                        if (Actor.comboTimer <= 0 && Actor.player.params[16] == 0) {
                            if (this.params[12] == 3) {
                                this.setNextState(8);
                                // subState 8 fires one volley per decrement of params[25] and
                                // returns to 0 when the count reaches 0, so 3 means three volleys.
                                this.params[25] = 3;
                            }
                            else {
                                this.setNextState(2);
                            }
                            n6 = n7 + 1;
                            n6 %= ACTION_TABLE[this.params[16]].length;
                            break;
                        }
                        this.params[n5] = 10;
                        n6 = n7;
                        break;
                    }
                    case 0: {
                        this.params[n5] = 10;
                        this.flags &= 0xFFFDFFFF;
                        n6 = n7 + 1;
                        n6 %= ACTION_TABLE[this.params[16]].length;
                        break;
                    }
                    case 2: {
                        this.params[n5] = 10;
                        this.flags |= 131072;
                        n6 = n7 + 1;
                        n6 %= ACTION_TABLE[this.params[16]].length;
                        break;
                    }
                    case 3: {
                        // Charge only when the floor between this actor and the player is unbroken
                        boolean b2 = true;
                        final int n9 = this.posX >> 12;
                        final int n10 = Actor.player.posX >> 12;
                        final int n11 = Actor.player.posY >> 12;
                        // The scan covers the row under the player, from this actor's column up to
                        // but not including the player's. Sharing a column checks no cells and
                        // allows the charge.
                        int n12 = 1;
                        if (n9 > n10) {
                            n12 = -1;
                        }
                        for (int i = n9; i != n10; i += n12) {
                            if (isBlockingKind(cellAt(i, n11 + 1)) ^ true) {
                                b2 = false;
                                break;
                            }
                        }
                        if (this.params[24] == 1) {
                            b2 = false;
                        }
                        if (b2) {
                            this.subState = 7;
                            Actor.boostX = 15;
                        }
                        else {
                            this.params[n5] = 10;
                            this.flags &= 0xFFFDFFFF;
                        }
                        n6 = n7 + 1;
                        n6 %= ACTION_TABLE[this.params[16]].length;
                        break;
                    }
                }
                this.params[17] = n6;
            }
        }
        switch (this.subState) {
            case 2: {
                if (this.params[12] == 2) {
                    this.setAnimation(94);
                }
                else {
                    this.setAnimation(14);
                }
                if (this.fireDelay == 3 && this.delay == 0 && this.params[12] == 2) {
                    // Bit 0 of flags marks facing left, so speeds and offsets are mirrored by it,
                    // and the new actor copies the bit.
                    final int[] array3 = {((this.flags & 0x1) != 0x0) ? -1536 : 1536, -1536, 0, 512};
                    final int n13 = (this.posX >> 8) + (((this.flags & 0x1) != 0x0) ? -32 : 32);
                    final int n14 = (this.posY >> 8) - 48 + 7;
                    final Actor actor = new Actor(28, 13, n13, n14, array3);
                    final Actor actor2 = actor;
                    GameWorld.addActor(actor2);
                    actor2.target = this;
                    final Actor actor3 = actor;
                    actor3.flags |= (this.flags & 0x1);
                }
                else if (this.fireDelay == 0 && this.delay == 0 && this.params[12] == 0) {
                    final int n15 = (this.posY >> 8) - 38 + 7;
                    final int n16 = (this.posX >> 8) + (((this.flags & 0x1) != 0x0) ? -15 : 15);
                    final int[] array4 = new int[7];
                    final int[] array5 = array4;
                    array5[0] = (((this.flags & 0x1) != 0x0) ? -2304 : 2304);
                    final int[] array6 = array5;
                    array6[4] = 2;
                    final Actor actor4 = new Actor(7, 13, n16, n15, array6);
                    final Actor actor5 = actor4;
                    actor5.flags |= (this.flags & 0x1);
                    actor5.target = this;
                    actor5.update();
                }
                if (this.isAnimationDone()) {
                    // -1 lets subState 0 pick the next entry on the next tick.
                    this.params[14] = -1;
                    Actor.comboTimer = 10;
                    this.subState = 0;
                    return;
                }
                break;
            }
            case 3: {
                final int[] params3 = this.params;
                final int n17 = 14;
                --params3[n17];
                this.flags &= 0xFFFDFFFF;
                this.setAnimation(75);
                if (this.hasGapAhead()) {
                    this.posX = this.params[1];
                    this.posY = this.params[2];
                }
                // The grab range is 10240, two and a half cells, measured through GameWorld.absValue.
                if (GameWorld.absValue(Actor.player.posX - this.posX) < 10240) {
                    if (this.isBehind(Actor.player)) {
                        if (Actor.player.params[16] == 0 && Actor.player.animId != 88) {
                            Actor.player.handleEvent(33, this.flags & 0x1, 2);
                            this.subState = 4;
                            this.params[n17] = 20;
                        }
                    }
                }
                if (this.params[n17] <= 0) {
                    this.subState = 4;
                    this.params[n17] = 20;
                    return;
                }
                break;
            }
            case 4: {
                this.params[13] = 20480;
                --this.params[14];
                // Both the fast 20480 step and the base step are tried. If either succeeds with at
                // most 14 ticks left, the lunge pose 74 shows; when the countdown reaches 0,
                // control returns to subState 3 for 6 ticks.
                final boolean b4 = this.canMoveTo(20480, false, false, true) && Actor.player.params[16] == 0;
                final boolean b5 = this.canMoveTo(this.params[n2], false, false, true) && Actor.player.params[16] == 0;
                if ((b4 || b5) && this.params[14] <= 14) {
                    this.flags &= 0xFFFDFFFF;
                    this.setAnimation(74);
                }
                else {
                    if (b) {
                        this.setAnimation(67);
                    }
                    else {
                        this.setAnimation(66);
                    }
                    if ((Actor.player.flags & 0x20000) != 0x0 && (Actor.player.animId != 20 || GameWorld.absValue(Actor.player.posX - this.posX) >= 18944) && Actor.player.params[16] == 0 && this.isBehind(Actor.player)) {
                        // params[27] delays copying the player's 0x20000 flag. Set to 8, it counts
                        // down and sets the flag when it reads 1, seven ticks later. Set to -8, it
                        // counts up and clears the flag at -1. A positive count is restarted only
                        // after it has run out, but the clearing branch overrides any non-negative
                        // count.
                        if (this.params[27] <= 0) {
                            this.params[27] = 8;
                        }
                    }
                    else if (Actor.player.params[16] == 0 && (Actor.player.flags & 0x20000) == 0x0 && this.params[27] >= 0) {
                        this.params[27] = -8;
                    }
                    if (this.params[27] == 1) {
                        this.flags |= 131072;
                    }
                    else if (this.params[27] == -1) {
                        this.flags &= 0xFFFDFFFF;
                    }
                    if (this.params[27] > 0) {
                        --this.params[27];
                    }
                    else if (this.params[27] < 0) {
                        ++this.params[27];
                    }
                }
                if (this.params[14] <= 0) {
                    if (b4) {
                        this.subState = 3;
                        this.params[14] = 6;
                        return;
                    }
                    if (b5) {
                        this.subState = 3;
                        this.params[14] = 6;
                        return;
                    }
                    // With no path either way, the actor waits another 20 ticks in this pose.
                    this.params[14] = 20;
                    break;
                }
                break;
            }
            case 7: {
                this.setAnimation(84);
                if (this.isAnimationDone()) {
                    // A nonzero params[24] cancels the charge after the wind-up and leaves the
                    // 0x20000 flag set; at 1, it also stops a charge from starting.
                    if (this.params[24] != 0) {
                        this.subState = 0;
                        this.flags |= 131072;
                        this.params[14] = -1;
                        return;
                    }
                    // Within 12288, three cells, the throw in subState 5 follows.
                    if (this.isBehind(Actor.player) && GameWorld.absValue(Actor.player.posX - this.posX) < 12288) {
                        this.subState = 5;
                        return;
                    }
                    if (!this.isBehind(Actor.player)) {
                        this.linkTo(Actor.player);
                        return;
                    }
                    break;
                }
                break;
            }
            case 5: {
                this.setAnimation(80);
                // On frame 7, the two actors are set 12288 apart. The player is moved beside this
                // actor when it is firstEnemy or nearby and that spot is clear; otherwise this
                // actor moves if its spot is clear. Event 15 is sent even when neither spot is
                // clear.
                if (this.fireDelay == 7 && this.isBehind(Actor.player) && GameWorld.absValue(Actor.player.posX - this.posX) < 12288) {
                    if (this == Actor.firstEnemy && Actor.enemyNearRight ^ true && isClearAt(this.posX + (((this.flags & 0x1) == 0x0) ? 12288 : -12288), Actor.player.posY)) {
                        Actor.player.posX = this.posX + (((this.flags & 0x1) == 0x0) ? 12288 : -12288);
                    }
                    else if (this == Actor.nearby && Actor.blocked ^ true && isClearAt(this.posX + (((this.flags & 0x1) == 0x0) ? 12288 : -12288), Actor.player.posY)) {
                        Actor.player.posX = this.posX + (((this.flags & 0x1) == 0x0) ? 12288 : -12288);
                    }
                    else if (isClearAt(Actor.player.posX - (((this.flags & 0x1) == 0x0) ? 12288 : -12288), this.posY)) {
                        this.posX = Actor.player.posX - (((this.flags & 0x1) == 0x0) ? 12288 : -12288);
                    }
                    Actor.player.handleEvent(15, this.flags & 0x1, 3);
                }
                if (this.isAnimationDone() || this.isBehind(Actor.player) ^ true) {
                    this.params[14] = -1;
                    this.subState = 0;
                    return;
                }
                break;
            }
            case 8: {
                this.setAnimation(89);
                if (this.fireDelay == 1 && this.delay == 0) {
                    final int n20 = (this.posY >> 8) - 38 + 7;
                    final int n21 = (this.posX >> 8) + (((this.flags & 0x1) != 0x0) ? -20 : 20);
                    final int[] array8 = new int[1];
                    array8[0] = this.posY + 1792;
                    final int[] array9 = array8;
                    final Actor actor6 = new Actor(17, -1, n21, n20, array9);
                    final Actor actor7 = actor6;
                    actor7.flags |= (this.flags & 0x1);
                    final int n22 = (this.posX >> 8) + (((this.flags & 0x1) != 0x0) ? -15 : 15);
                    final int[] array10 = new int[7];
                    final int[] array11 = array10;
                    array11[0] = (((this.flags & 0x1) != 0x0) ? -2816 : 2816);
                    final int[] array12 = array11;
                    array12[4] = 4;
                    final Actor actor8 = new Actor(7, 13, n22, n20, array12);
                    final Actor actor9 = actor8;
                    actor9.flags |= (this.flags & 0x1);
                    actor9.target = this;
                    actor9.update();
                    --this.params[25];
                }
                if (this.params[25] == 0) {
                    this.subState = 0;
                    this.params[14] = -1;
                    return;
                }
                break;
            }
        }
    }

    private void takeDamage(final int n, final int n2, final int n3) {
        // cooldown works as health here: at zero or below, further hits are ignored, and states 8,
        // 12 and 3 take no hits.
        if (this.cooldown <= 0) {
            return;
        }
        if (this.state == 8 || this.state == 12 || this.state == 3) {
            return;
        }
        this.cooldown -= n;
        // comboBonus rises on every hit from a source targeting the player, not only the final one.
        // The energy boost comes only with the hit that empties cooldown.
        if (this.target2 != null && this.target2.target == Actor.player) {
            ++GameWorld.comboBonus;
            if (this.cooldown <= 0) {
                boostPlayerEnergy();
            }
        }
        // Actors with params[12] == 1 always return from this branch; they count hits from
        // params[4] == 25 sources in params[31].
        if (this.params[12] == 1) {
            if (this.target2 != null && this.target2.params[4] == 25) {
                final int[] array = this.params;
                final int n4 = 31;
                ++array[n4];
            }
            // A source facing the same way as this actor drops cooldown to 0 at once.
            if (this.target2 != null && (this.target2.flags & 0x1) == (this.flags & 0x1)) {
                this.cooldown = 0;
            }
            if (this.cooldown <= 0) {
                this.applyPhase(77, 2, false);
                return;
            }
            // At 2 + difficulty counted hits (2 on difficulty 0), the actor enters state 11 with a
            // countdown of 51, and the count restarts.
            if (this.params[31] >= 2 + GameWorld.appBackMode) {
                this.params[14] = 51;
                this.state = 11;
                this.setAnimation(0);
                this.params[31] = 0;
                return;
            }
            if (this.target2 != null && this.target2.type == 28) {
                // The new facing is the opposite of bit 0 of n2.
                if ((n2 & 0x1) == 0x0) {
                    this.flags |= 1;
                }
                else {
                    this.flags &= 0xFFFFFFFE;
                }
                this.params[14] = 20;
                this.setPhase(70, 6);
                return;
            }
            if (this.target2 != null) {
                final int[] array2 = {2, 0, 1};
                new Actor(8, 5, (this.posX >> 8) + (((this.flags & 0x1) != 0x0) ? -20 : 20), (this.posY >> 8) + (GameWorld.nextRandom() & 1), array2);
                if ((n2 & 0x1) == 0x0) {
                    this.flags |= 1;
                }
                else {
                    this.flags &= 0xFFFFFFFE;
                }
                this.setAnimation(0);
                this.setPhase(68, 6);
            }
            return;
        }
        else {
            // Hits from params[4] == 25 sources leave the facing unchanged.
            if (this.target2 == null || this.target2.params[4] != 25) {
                if ((n2 & 0x1) == 0x0) {
                    this.flags |= 1;
                }
                else {
                    this.flags &= 0xFFFFFFFE;
                }
            }
            if (this.cooldown <= 0) {
                if (n3 == 5) {
                    this.applyPhase(50, 2, false);
                }
                else if (n3 == 6) {
                    this.applyPhase(50, 2, false);
                }
                else if (n3 == 7) {
                    this.applyPhase(59, 2, false);
                }
                else if (n3 == 4) {
                    this.applyPhase(59, 2, false);
                }
                else if (n3 == 9) {
                    this.setPhase(1, 2);
                }
                else if (n3 == 8) {
                    if (this.params[12] == 1) {
                        this.params[14] = 51;
                        this.params[31] = 0;
                    }
                    else {
                        this.params[14] = 51;
                    }
                    this.state = 11;
                    this.setAnimation(0);
                }
                else if (n3 == 0) {
                    this.applyPhase(59, 2, false);
                }
                else if (n3 == 10) {
                    this.params[14] = 51;
                    this.state = 11;
                    this.setAnimation(0);
                }
                else {
                    this.state = 2;
                }
                // This bit is set on every lethal hit, whatever n3 is.
                this.flags |= 0x40000000;
                if (this.target != null && (this.target.type == 8912908 || this.target.type == 8912909)) {
                    this.target.target = null;
                }
            }
            else {
                if (n3 == 10) {
                    this.params[14] = 51;
                    this.state = 11;
                    this.setAnimation(0);
                    return;
                }
                if (n3 == 8) {
                    if (this.params[12] == 1) {
                        this.params[14] = 51;
                        this.params[31] = 0;
                    }
                    else {
                        this.params[14] = 51;
                    }
                    this.state = 11;
                    this.setAnimation(0);
                    return;
                }
                // In state 0, a non-lethal hit shows no reaction. State 7 only restarts subState
                // 0; the other states drop to state 6 for one tick.
                if (this.state != 0) {
                    if ((this.flags & 0x20000) == 0x0) {
                        this.setAnimation(16);
                    }
                    else {
                        this.setAnimation(9);
                    }
                    if (this.state != 7) {
                        this.state = 6;
                        this.params[14] = 1;
                        return;
                    }
                    if (this.params[12] == 1) {
                        this.subState = 4;
                        this.params[14] = 20;
                        return;
                    }
                    this.subState = 0;
                    this.params[14] = 1;
                }
            }
        }
    }

    /**
     * Returns 0, 1 or 2. It returns 0 while the player holds a listed pose or state, or while this
     * actor is in state 2, 4, 11 or 12.
     */
    private int threatLevel() {
        if (Actor.player.params[16] == 1) {
            return 0;
        }
        if (Actor.player.state == 2) {
            return 0;
        }
        final int animId = Actor.player.animId;
        if (animId == 57 || animId == 50 || animId == 54 || animId == 59 || animId == 60 || Actor.player.state == 12 || Actor.player.state == 11 || animId == 43 || animId == 45 || animId == 47 || animId == 119 || animId == 44 || animId == 29 || animId == 30) {
            return 0;
        }
        if (this.state != 2 && this.state != 4 && this.state != 12 && this.state != 11) {
            // With enabled set, a player within 8192, two cells, of either edge of the 45056-wide
            // camera view rates 2 before any pose check.
            if (Actor.enabled && (Actor.player.posX < -Actor.camera.posX + 8192 || Actor.player.posX > -Actor.camera.posX + 45056 - 8192)) {
                return 2;
            }
            if (animId == 101) {
                return 1;
            }
            if (this.state == 3) {
                return 0;
            }
            if (this.state == 7 && this.subState == 7) {
                return 2;
            }
            if (animId == 111 || animId == 112 || animId == 113 || animId == 114 || animId == 115 || animId == 26 || animId == 40) {
                return 2;
            }
            return 1;
        }
        else {
            return 0;
        }
    }

    private void updateFrame() {
        // A marker actor is kept in target while cooldown is under 33 and removed once cooldown
        // recovers; state 4 leaves it alone either way.
        if (this.cooldown < 33 && this.state != 4) {
            if (this.target == null) {
                final int[] array2 = {6, 1, 0};
                this.target = new Actor(8, 19, this.posX >> 8, this.posY >> 8, array2);
            }
        }
        else if (this.target != null && this.state != 4) {
            GameWorld.removeActor(this.target);
            this.target = null;
        }
        // About one frame in 200, while spawnDelay is 0, an actor is spawned 20 units above the
        // camera top, in the >> 8 scale, at x steps of 16 from 32. A draw of 3 gives x 80.
        if (GameWorld.nextRandom() % 200 == 0 && GameWorld.spawnDelay == 0) {
            final int n3 = 32 + GameWorld.nextRandom() % 10 * 16;
            final int[] array4 = {21 + GameWorld.nextRandom() % 3, 1, 2};
            new Actor(8, 19, n3, (-Actor.camera.posY >> 8) - 20, array4);
            Object o = null;
        }
        // These slots are cooldowns that run below zero. params[17] is set to 6 after playSound(16),
        // and handleInput waits for -2, which gives 8 frames between uses. params[18] and
        // params[19] restart at 1 and wait for -8, which gives 9 frames.
        --this.params[17];
        --this.params[18];
        --this.params[19];
        --this.params[23];
        if (this.timer <= 0) {
            this.flags &= 0xFFFFBFFF;
        }
        // Hazards are checked only once timer has run out and outside state 4.
        if (this.state != 4 && this.timer <= 0) {
            // Own box: left, top, right, bottom
            final int[] array9 = new int[4];
            final int[] array10 = array9;
            array10[0] = this.posX - 2048;
            array10[2] = this.posX + 2048;
            array10[1] = this.posY - 1536;
            array10[3] = this.posY + 6144;
            // Only the first two hazard types are consumed on contact and sent to updateRespawn.
            // The other three stay in place and deal 70 instead of 20.
            for (int i = 0; i < GameWorld.activeActorTotal; ++i) {
                final Actor actor5 = GameWorld.activeActors[i];
                if ((actor5.type == 10551332 || actor5.type == 10551333 || actor5.type == 10551339 || actor5.type == 10551342 || actor5.type == 10551347) && actor5.canAfford(4)) {
                    int[] array11;
                    if (actor5.type == 10551332 || actor5.type == 10551333) {
                        array11 = actor5.getHitBox();
                    }
                    else {
                        array11 = actor5.computeBounds();
                    }
                    // This type's box is shrunk by 768 at left, right and bottom and by 2048 at
                    // the top before testing.
                    if (actor5.type == 10551347) {
                        array11[0] += 768;
                        array11[1] += 2048;
                        array11[2] -= 768;
                        array11[3] -= 768;
                    }
                    if (boundsIntersect(array10, array11)) {
                        this.dead = true;
                        if (actor5.type == 10551332 || actor5.type == 10551333) {
                            this.takeDamage(20);
                        }
                        else {
                            this.takeDamage(70);
                        }
                        if (actor5.type != 10551339 && actor5.type != 10551342 && actor5.type != 10551347) {
                            actor5.dead = true;
                            actor5.updateRespawn(100);
                        }
                    }
                }
            }
        }
        // Attacks are updated before the state handler in every state except 2 and 4.
        if (this.state != 4 && this.state != 2) {
            this.updateAttacks();
        }
        switch (this.state) {
            case 1: {
                this.handleInput();
                return;
            }
            case 2: {
                this.resetFrame();
                return;
            }
            case 4: {
                this.updatePosition();
                break;
            }
            default: {
                break;
            }
        }
    }

    private void applyVelocity(final boolean paused) {
        final int n = 0;
        int n2 = this.params[15];
        // While a cutscene runs, the actor is drawn toward the level centre; mapWidth
        // << 11 is half the width in 4096-unit cells.
        if (GameWorld.cutscene) {
            if (this.posX > GameWorld.mapWidth << 11) {
                n2 = -GameWorld.absValue(n2);
            }
            else {
                n2 = GameWorld.absValue(n2);
            }
        }
        this.posX += n2;
        if (!GameWorld.cutscene) {
            // x is kept between 8192 and 6144 short of the right edge. A 20-cell level allows 8192
            // to 75776.
            if (this.posX > (GameWorld.mapWidth << 12) - 6144) {
                this.posX = (GameWorld.mapWidth << 12) - 6144;
            }
            if (this.posX < 8192) {
                this.posX = 8192;
            }
        }
        else if ((n2 > 0 && this.posX > GameWorld.mapWidth << 11) || (n2 < 0 && this.posX < GameWorld.mapWidth << 11)) {
            // Reaching or passing the centre snaps to it and stops horizontal motion.
            this.posX = GameWorld.mapWidth << 11;
            n2 = 0;
        }
        // With no direction held, speed decays by 2304 a frame and never changes sign. For
        // example, 5000 becomes 2696, then 392, then 0.
        if (!paused && !GameWorld.cutscene) {
            if (n2 > 0) {
                n2 -= 2304;
                if (n2 < 0) {
                    n2 = 0;
                }
            }
            else if (n2 < 0) {
                n2 += 2304;
                if (n2 > 0) {
                    n2 = 0;
                }
            }
        }
        else {
            // The animation id set in handleInput picks the push here: 2 and 10 are straight right
            // and left up to 3328, while 3, 4, 11 and 12 are diagonals capped at 2304. Renumbering
            // those poses in handleInput changes the direction of travel.
            final int scale = GameWorld.absValue(n2);
            if (this.animId == 2 || GameWorld.cutscene) {
                n2 = scale + 3328;
                if (n2 > 3328) {
                    n2 = 3328;
                }
            }
            else if (this.animId == 10) {
                n2 = -scale - 3328;
                if (n2 < -3328) {
                    n2 = -3328;
                }
            }
            else if (this.animId == 3 || this.animId == 4) {
                n2 = scale + 3328;
                if (n2 > 2304) {
                    n2 = 2304;
                }
            }
            else if (this.animId == 11 || this.animId == 12) {
                n2 = -scale - 3328;
                if (n2 < -2304) {
                    n2 = -2304;
                }
            }
        }
        // Here params[15] and params[16] are this actor's horizontal and vertical speed;
        // updateState2 reads params[16] as an ACTION_TABLE row instead.
        this.params[15] = n2;
        int n3 = this.params[16];
        this.posY += n3;
        if (!GameWorld.cutscene) {
            // The vertical range follows the scroll: 4096 inside the top and bottom of a
            // 44800-high view.
            if (this.posY > -GameWorld.camera.posY + 44800 - 4096) {
                this.posY = -GameWorld.camera.posY + 44800 - 4096;
            }
            if (this.posY < -GameWorld.camera.posY + 4096) {
                this.posY = -GameWorld.camera.posY + 4096;
            }
        }
        // While paused, vertical decay runs only until x is parked at the centre; after that, the
        // upward push below takes over.
        if (!paused && (!GameWorld.cutscene || this.posX != GameWorld.mapWidth << 11)) {
            if (n3 > 0) {
                n3 -= 2304;
                if (n3 < 0) {
                    n3 = 0;
                }
            }
            else if (n3 < 0) {
                n3 += 2304;
                if (n3 > 0) {
                    n3 = 0;
                }
            }
        }
        else {
            final int scale2 = GameWorld.absValue(n3);
            if (this.animId == 5 || this.animId == 13) {
                n3 = scale2 + 3328;
                if (n3 > 3328) {
                    n3 = 3328;
                }
            }
            else if (this.animId == 1 || this.animId == 9 || GameWorld.cutscene) {
                n3 = -scale2 - 3328;
                // The paused lift is capped at 3840 instead of 3328.
                if (GameWorld.cutscene) {
                    if (n3 < -3840) {
                        n3 = -3840;
                    }
                }
                else if (n3 < -3328) {
                    n3 = -3328;
                }
            }
            else if (this.animId == 4 || this.animId == 12) {
                n3 = scale2 + 3328;
                if (n3 > 2304) {
                    n3 = 2304;
                }
            }
            else if (this.animId == 3 || this.animId == 11) {
                n3 = -scale2 - 3328;
                if (n3 < -2304) {
                    n3 = -2304;
                }
            }
        }
        this.params[16] = n3;
    }

    private void handleInput() {
        // Every input reads false while GameWorld.cutscene is set.
        final boolean b = (((GloftMI3.game != null ? GameScreen.keysDown : GameWorld.keysHeld) & 0x4020) != 0x0 || GameWorld.altInput) && GameWorld.cutscene ^ true;
        final boolean b2 = ((GloftMI3.game != null ? GameScreen.keysDown : GameWorld.keysHeld) & 0x1) != 0x0 && GameWorld.cutscene ^ true;
        final boolean b3 = ((GloftMI3.game != null ? GameScreen.keysDown : GameWorld.keysHeld) & 0x4020) != 0x0 && GameWorld.cutscene ^ true;
        final boolean b4 = ((GloftMI3.game != null ? GameScreen.keysDown : GameWorld.keysHeld) & 0x404) != 0x0 && GameWorld.cutscene ^ true;
        final boolean b5 = ((GloftMI3.game != null ? GameScreen.keysDown : GameWorld.keysHeld) & 0x900) != 0x0 && GameWorld.cutscene ^ true;
        final boolean b6 = ((GloftMI3.game != null ? GameScreen.keysDown : GameWorld.keysHeld) & 0x1010) != 0x0 && GameWorld.cutscene ^ true;
        final boolean b7 = ((GloftMI3.game != null ? GameScreen.keysDown : GameWorld.keysHeld) & 0x2040) != 0x0 && GameWorld.cutscene ^ true;
        final boolean b8 = ((GloftMI3.game != null ? GameScreen.keysDown : GameWorld.keysHeld) & 0x2) != 0x0 && GameWorld.cutscene ^ true;
        final boolean b9 = ((GloftMI3.game != null ? GameScreen.keysDown : GameWorld.keysHeld) & 0x8) != 0x0 && GameWorld.cutscene ^ true;
        final boolean b10 = ((GloftMI3.game != null ? GameScreen.keysDown : GameWorld.keysHeld) & 0x80) != 0x0 && GameWorld.cutscene ^ true;
        final boolean b11 = ((GloftMI3.game != null ? GameScreen.keysDown : GameWorld.keysHeld) & 0x200) != 0x0 && GameWorld.cutscene ^ true;
        // lastIndex still holds the previous frame's move here. The idle pose is therefore
        // restored only after a frame with no move, and not while animation 6 or 14 is still
        // playing.
        if (Actor.lastIndex < 0 && (this.animId != 6 && this.animId != 14 || this.isAnimationDone())) {
            this.setAnimation(0 + 8 * (this.flags & 0x1));
        }
        Actor.lastIndex = -1;
        if (b2 && this.params[18] <= -8 && this.params[22] > 0) {
            this.params[18] = 1;
        }
        // Order sets priority: at most one action per frame, and earlier tests win. The 0x4020
        // bits first try the params[21] action and fall back to playSound(16) when it is unavailable
        // or cooling down. altInput reaches only the fallback.
        if (b3 && this.params[21] > 0 && this.params[19] <= -8) {
            GameWorld.playSound(-2);
            this.params[19] = 1;
        }
        else if (b && this.params[17] <= -2) {
            GameWorld.playSound(16);
            this.params[17] = 6;
        }
        else if (b4 && this.posY + GameWorld.camera.posY > 4096) {
            Actor.lastIndex = 2;
        }
        else if (b5 && -this.posY - GameWorld.camera.posY + 44800 > 4096) {
            Actor.lastIndex = 4;
        }
        else if (b6 && this.posX > 8192) {
            this.flags |= 1;
            Actor.lastIndex = 8;
        }
        else if (b7 && this.posX < (GameWorld.mapWidth << 12) - 6144) {
            this.flags &= 0xFFFFFFFE;
            Actor.lastIndex = 16;
        }
        else if (b8) {
            this.flags |= 1;
            Actor.lastIndex = 32;
        }
        else if (b9) {
            this.flags &= 0xFFFFFFFE;
            Actor.lastIndex = 64;
        }
        else if (b10) {
            this.flags |= 1;
            Actor.lastIndex = 128;
        }
        else if (b11) {
            this.flags &= 0xFFFFFFFE;
            Actor.lastIndex = 256;
        }
        else {
            Actor.lastIndex = -1;
        }
        if (Actor.lastIndex != -1) {
            // alwaysTrue never refuses a move; a refused move would be dropped before any pose is set.
            // applyVelocity then gets false, and only decay applies.
            if (!alwaysTrue()) {
                Actor.lastIndex = -1;
            }
            else if (Actor.lastIndex == 2) {
                this.setAnimation(1 + 8 * (this.flags & 0x1));
            }
            else if (Actor.lastIndex == 4) {
                this.setAnimation(5 + 8 * (this.flags & 0x1));
            }
            else if (Actor.lastIndex == 32 || Actor.lastIndex == 64) {
                this.setAnimation(3 + 8 * (this.flags & 0x1));
            }
            else if (Actor.lastIndex == 128 || Actor.lastIndex == 256) {
                this.setAnimation(4 + 8 * (this.flags & 0x1));
            }
            else {
                this.setAnimation(2 + 8 * (this.flags & 0x1));
            }
        }
        if (Actor.lastIndex >= 0) {
            this.applyVelocity(true);
        }
        else {
            this.applyVelocity(false);
        }
    }

    /**
     * 1024 is 4 px per call in 8.8 fixed point.
     */
    private static final int MAX_STEP = 1024;

    private void updateAttacks() {
        int fx;
        int fy;
        int i;

        if ((this.params[17] >= 0) && (this.params[17] % 2 == 0)) {
            fx = this.posX >> 8;
            fy = (int) ((this.posY >> 8) - 16);
            i = -1;
            for (int j = 0; j < 20; j++) {
                // A frame of 0 marks a free effect slot. initialize sets frame to 5, which takes
                // the slot.
                if (GameWorld.effectPool[j].frame == 0) {
                    int kind = this.params[20] & 0xf;
                    if (kind == 0) {
                        // Kinds 0 and 1 fire a single shot into the first free slot, inheriting a
                        // quarter of this actor's x speed (params[15] >> 2).
                        int[] tmp = {this.params[15] >> 2, -4608, 0, 0, 17, 0, 0};

                        GameWorld.effectPool[j].initialize(fx, fy, tmp);
                        break;
                    }
                    if (kind == 1) {
                        int[] tmp = {this.params[15] >> 2, -4608, 0, 0, 14, 0, 0};

                        GameWorld.effectPool[j].initialize(fx, fy, tmp);
                        break;
                    }
                    // Kinds above 2 spawn nothing. Once i reaches 2, the rest of the scan does
                    // nothing.
                    if ((kind != 2) || (i >= 2)) {
                        continue;
                    }
                    int imgState;
                    // i starts at -1, so kind 2 walks i = -1, 0, 1. The centre shot uses image 14
                    // and the side shots image 9. The side shots sit 8 px apart and add -2304 * i
                    // to the x speed.
                    if (i == 0) {
                        imgState = 14;
                    } else {
                        imgState = 9;
                    }
                    // With a non-zero even params[17], each side step still advances i and uses up
                    // its free slot, but only the centre shot fires. With params[17] 0 all three
                    // fire, or fewer if fewer slots are free.
                    if ((i != 0) && (this.params[17] != 0)) {

                        i++;
                    } else {
                        int[] tmp = {(this.params[15] >> 2) + -2304 * i, -4608, 0, 0, imgState, 0, 0};
                        GameWorld.effectPool[j].initialize(fx + i * 8, fy, tmp);

                        i++;
                    }
                }
            }
        }
        if (this.params[18] == 0) {
            setAnimation(6 + 8 * (this.flags & 1));
            // -33 clears bit 0x20 and nothing else.
            player.params[20] &= -33;
            for (i = 0; i < 5; i++) {
                int[] effect = {8 + GameWorld.nextRandom() % 3, 0, 1};
                // The puffs land at random spots in a 176 x 175 px area measured from the negated
                // camera position.
                new Actor(8, 19, (-camera.posX >> 8) + GameWorld.nextRandom() % 176, (-camera.posY >> 8) + GameWorld.nextRandom() % 175, effect);
            }
            GameWorld.playSound(9);
            // screenMode and shake are set inside the loop, so they stay unchanged when there are
            // no actors.
            for (i = 0; i < GameWorld.activeActorTotal; i++) {
                GameWorld.flashTimer2 = 2;
                GameWorld.setPointerPos(20, 20);
                Actor act;
                if (!((act = GameWorld.activeActors[i]).canAfford(4))) continue;
                // These types get event 200, except 10551348 and 10551349, which get 100.
                if ((((act.type == 10551332) || (act.type == 10551333) || (act.type == 10551336)
                        || (act.type == 10551337) || (act.type == 12648487) || (act.type == 12648490)
                        || (act.type == 10551339) || (act.type == 10551340) ||

                        (act.type == 12648496) || (act.type == 10551348) || (act.type == 10551349)))) {
                    if ((act.type == 10551348) || (act.type == 10551349)) {
                        act.handleEvent(100, 0, 0);
                    } else {
                        act.handleEvent(200, 0, 0);
                    }
                }
                // Type 10551342 takes three events of 100, at offsets -6400, 6400 and 0 (±25 px).
                if ((act.type == 10551342)) {
                    act.handleEvent(100, -6400, 0);
                    act.handleEvent(100, 6400, 0);
                    act.handleEvent(100, 0, 0);
                }
                if (act.type == 7) {
                    // Removes type-7 actors whose params[4] is 10 or 21. updateBossEffects spawns
                    // type 7 with params[4] 10.
                    if (act.params[4] == 10 || act.params[4] == 21) {
                        GameWorld.removeActor(act);
                    }
                }
            }
            this.params[22]--;
            GameWorld.activeActorCount |= 0x100000;
        }

        // Any non-zero params[19] skips the homing shot. The block above still ran.
        if (this.params[19] != 0) {
            return;
        }
        // Lock on to the nearest eligible enemy that is not below the player
        Actor nearest = null;
        int minDist = -1;

        for (int j = 0; j < GameWorld.effectCount; j++) {
            Actor cand;
            if (!((cand = GameWorld.effects[j]).canAfford(4))) continue;
            if (((cand.type == 10551332) || (cand.type == 10551333) || (cand.type == 10551339)
                    || (cand.type == 10551342) || (cand.type == 10551340) || (cand.type == 10551336)
                    || (cand.type == 10551337) || (cand.type == 10551341)

                    || (cand.type == 10551348) || (cand.type == 10551349))) {
                if (cand.posY <= player.posY) {
                    if (cand.state == 2)
                        continue;
                    int lockonmall = GameWorld.absValue(player.posX - cand.posX) + GameWorld.absValue(player.posY - cand.posY);
                    // Distance is Manhattan in fixed point. On a tie the earlier enemy is kept.
                    if ((minDist < 0) || (lockonmall < minDist)) {
                        nearest = cand;
                        minDist = lockonmall;
                    }
                }
            }
        }
        if (nearest != null) {
            setAnimation(6 + 8 * (this.flags & 1));

            int[] shot = {4, 0, 7680, 4608 - this.params[16], 0};
            // The shot gets the chosen enemy as owner, and its params[2] is then overwritten with
            // params[16].
            Actor actor = new Actor(10485794, 4, this.posX >> 8, this.posY >> 8, shot);
            actor.flags |= this.flags & 1;
            actor.owner = nearest;
            actor.params[2] = this.params[16];
            // params[21] drops only when a shot is actually created. Nothing happens when no enemy
            // qualifies.
            this.params[21]--;
            GameWorld.activeActorCount |= 0x100000;
        }

    }

    private void updatePosition() {
        setAnimation(16);
        this.cooldown = 0;
        GameWorld.activeActorCount |= 0x20000;

        // Clamped to [8192, (mapWidth << 12) - 6144], i.e. 32 px from the left edge and 24 px
        // from the right.
        this.posX = (int) (this.posX + this.params[15]);
        if (this.posX > (GameWorld.mapWidth << 12) - 6144) {
            this.posX = (int) ((GameWorld.mapWidth << 12) - 6144);
        }
        if (this.posX < 8192) {
            this.posX = 8192;
        }

        this.posY = (int) (this.posY + this.params[16]);
        // The vertical range runs from 16 px (4096) past -camera.posY to 159 px (44800 - 4096)
        // past it.
        if (this.posY > -GameWorld.camera.posY + 44800 - 4096) {
            this.posY = (int) (-GameWorld.camera.posY + 44800 - 4096);
        }

        if (this.posY < -GameWorld.camera.posY + 4096) {
            this.posY = (int) (-GameWorld.camera.posY + 4096);
        }

        // Each listed params[19] value adds puffs. At 6 both speeds are zeroed, so the drift
        // stops.
        if (this.params[19] == 10) {
            GameWorld.playSound(-2);

            int[] effect = {8 + GameWorld.nextRandom() % 3, 0, 1};

            new Actor(8, 19, (this.posX >> 8) - 10, this.posY >> 8, effect);
        } else if (this.params[19] == 8) {
            int[] effect = {8 + GameWorld.nextRandom() % 3, 0, 1};

            new Actor(8, 19, (this.posX >> 8) + 10, (this.posY >> 8) + 20, effect);
        } else if (this.params[19] == 6) {
            int[] effect = {8 + GameWorld.nextRandom() % 3, 0, 1};

            new Actor(8, 19, (this.posX >> 8) - 10, this.posY >> 8, effect);
            this.params[15] = 0;
            this.params[16] = 0;
        } else if (this.params[19] == 4) {
            int[] effect = {8 + GameWorld.nextRandom() % 3, 0, 1};

            new Actor(8, 19, (this.posX >> 8) + 10, (this.posY >> 8) + 20, effect);
        }
        if (this.params[19] == 1) {
            int[] effect = {8 + GameWorld.nextRandom() % 3, 0, 1};

            new Actor(8, 19, this.posX >> 8, this.posY >> 8, effect);

            GameWorld.setPointerPos(16, 16);
        }
        if (this.params[19] == 0) {
            int[] effect = {8 + GameWorld.nextRandom() % 3, 0, 1};

            new Actor(8, 19, (this.posX >> 8) - 7, (this.posY >> 8) - 10, effect);

            int[] effect2 = {8 + GameWorld.nextRandom() % 3, 0, 1};

            new Actor(8, 19, (this.posX >> 8) + 8, (this.posY >> 8) + 9, effect2);
        }
        // Setting params[19] to -1 keeps every branch above from matching again. phase2 counts the
        // remaining lives, and at 0 the actor goes to state 2.
        if (isAnimationDone()) {

            if (this.target != null) {
                GameWorld.removeActor(this.target);
                this.target = null;
            }

            int[] effect = {8 + GameWorld.nextRandom() % 3, 0, 1};

            new Actor(8, 19, this.posX >> 8, this.posY >> 8, effect);
            this.params[19] = -1;
            this.phase2 -= 1;
            // |= -1 sets every dirty bit.
            GameWorld.activeActorCount |= -1;
            if (this.phase2 == 0) {
                this.state = 2;
            } else {
                // Respawn at the screen position with reset player power-ups
                this.cooldown = 100;
                GameWorld.lastHealth = 100;
                // The low nibble of player.params[20] drops by one but not below 0. Bit 0x10 is
                // cleared separately.
                if ((player.params[20] & 0xf) > 0) {
                    player.params[20] -= 1;
                }
                player.params[20] &= -17;
                player.params[21] = 0;
                player.params[22] = 1;
                // Respawn point is 87.5 px (22400) and 140 px (35840) from the negated camera
                // position.
                this.posX = (int) (-camera.posX + 22400);
                this.posY = (int) (-camera.posY + 35840);
                this.timer = 30;
                this.state = 1;
            }
        }
    }

    private void resetFrame() {
        setAnimation(0);
    }

    private static boolean alwaysTrue() {
        return true;
    }

    /**
     * Returns true on every path. Hits are ignored in state 2, during a cutscene, and while timer is
     * above 0. A survived hit sets timer to 20, so hits stay ignored until timer is back to 0.
     * cooldown works as hit points here. Zero or negative damage still plays the sound and shakes,
     * but skips the flash.
     */
    private boolean takeDamage(int damage) {
        if (this.state == 2) {
            return true;
        }
        if (GameWorld.cutscene) {
            return true;
        }
        if (this.timer > 0) {
            return true;
        }

        GameWorld.playSound(-2);
        this.cooldown -= damage;
        if (damage > 0) {
            GameWorld.flashCounter = 3;
            GameWorld.activeActorCount |= 0x20000;
        }
        GameWorld.setPointerPos(8, 8);

        GameWorld.playSound(-2);

        // At cooldown <= 0 the actor enters state 4 with a random drift and params[19] set to 30.
        if (this.cooldown <= 0) {
            int[] effect = {8 + GameWorld.nextRandom() % 3, 0, 0};

            new Actor(8, 19, this.posX >> 8, this.posY >> 8, effect);
            this.state = 4;
            int i;

            // Random non-zero drift in -2..2
            i = -2 + (GameWorld.nextRandom() & 3);

            // nextRandom() & 3 is 0..3 even for a negative random, so i starts in -2..1. The
            // increment lifts 0 and 1 to 1 and 2, which leaves -2, -1, 1, 2.
            if (i >= 0) {
                i++;
            }
            // Because + binds tighter than <<, this stores (i - 2) << 8. For i of -2, -1, 1 or 2
            // that gives -1024, -768, -256 or 0.
            this.params[15] = -2 + i << 8;
            int j;

            j = -2 + (GameWorld.nextRandom() & 3);

            if (j >= 0) {
                j++;
            }
            // The same precedence applies here: the stored value is (j - 2) << 8, so one of -1024,
            // -768, -256 or 0.
            this.params[16] = -2 + j << 8;
            this.params[19] = 30;
        } else {
            int[] effect = {2, 0, 0};

            // The hit puff is placed at target2 when one is set.
            if (this.target2 != null)
                new Actor(8, 19, this.target2.posX >> 8, this.target2.posY >> 8, effect);
            else {
                new Actor(8, 19, this.posX >> 8, this.posY >> 8, effect);
            }
            this.flags |= 0x4000;
            this.timer = 20;
            this.state = 1;
        }

        return true;
    }

    /**
     * Takes pixel coordinates and stores them << 8. The params array is kept by reference.
     */
    private void initialize(int x, int y, int[] params) {
        this.posX = (int) (x << 8);
        this.posY = (int) (y << 8);
        this.startX = this.posX;
        this.startY = this.posY;
        this.params = params;
        // Flags are only ORed in, so a bit 0 left over from an earlier use stays set when
        // params[0] >= 0.
        this.flags |= 0x40000000;
        this.frame = 5;

        // A params[4] of 9 or 13..17 is played as the animation, then normalised to 9.
        // updateAttacks passes 17, 14 and 9 here.
        if ((this.params[4] == 9) || (this.params[4] == 13) || (this.params[4] == 14) || (this.params[4] == 15)
                || (this.params[4] == 16) || (this.params[4] == 17)) {
            setAnimation(this.params[4]);
            this.params[4] = 9;
        }

        if (this.params[0] < 0) {
            this.flags |= 1;
        }

        this.phase = 2;
        this.timer = 1;
        this.dead2 = true;
    }

    private void updateBehavior() {
        if (this.state == 4) {
            setAnimation(16);
            int[] bounds = new int[4];

            bounds[0] = this.params[0];
            bounds[1] = this.params[1];
            bounds[2] = this.params[2];
            bounds[3] = this.params[3];
            // A timer below 0 rearms at 30. The player is tested only on the tick when timer is
            // exactly 0.
            if (this.timer < 0) {
                this.timer = 30;
            } else if ((this.timer == 0) && (containsPoint(player.posX, player.posY, bounds))) {
                setPhase(17, 5);
            }

        } else if (this.state == 5) {
            int i;
            // 1 - (flags & 1) * 2 is +1 with bit 0 clear and -1 with it set, so the shot spawns 40
            // px ahead and 40 px up.
            i = (this.posX >> 8) + 40 * (1 - (this.flags & 1) * 2);

            int j = (this.posY >> 8) - 40;
            int[] shot = {1, 21, 512, 1024, 0};

            this.target = new Actor(10551329, 4, i, j, shot);

            this.target.flags |= this.flags & 1;

            this.timer = 30;

            setPhase(18, 4);
        } else if (this.state == 2) {
            setAnimation(20);
        }

        // Removed when left of 0, right of mapWidth << 12, or more than 175 px (44800) below the
        // camera's negated posY.
        if ((this.posX < 0) || (this.posX > GameWorld.mapWidth << 12) || (this.posY > -GameWorld.camera.posY + 44800)) {

            GameWorld.removeActor(this);
        }
    }

    private void setFacing(boolean fixedDirection) {
        if (this.state == 4) {
            if (canAfford(4)) {
                if (fixedDirection) {
                    if ((this.params[6] == 0) || (this.params[6] == 2)) {
                        this.flags &= -2;
                        if (this.params[6] == 2) {
                            this.flags |= 2;
                        } else {
                            this.flags &= -3;
                        }
                        setAnimation(25);
                    } else {

                        this.flags &= -3;
                        if (this.params[6] == 3) {
                            this.flags |= 1;
                        } else {
                            this.flags &= -2;
                        }
                        setAnimation(26);
                    }
                } else {
                    // Bit 0 is set when the player is at or right of the actor. Bit 1 is set when
                    // difX and difY are both negative or both non-negative, so its meaning depends
                    // on bit 0. Animation 26 plays when the horizontal distance is larger; 25
                    // plays otherwise, including ties.
                    int difX = player.posX - this.posX;
                    int difY = player.posY - this.posY;
                    if (difX < 0) {

                        this.flags &= -2;
                        if (difY < 0) {
                            this.flags |= 2;
                        } else {
                            this.flags &= -3;
                        }
                    } else {
                        this.flags |= 1;
                        if (difY < 0) {
                            this.flags &= -3;
                        } else {
                            this.flags |= 2;
                        }
                    }
                    if (GameWorld.absValue(difX) > GameWorld.absValue(difY)) {
                        setAnimation(26);
                    } else {
                        setAnimation(25);
                    }
                }
                if (this.timer == 0) {
                    int i = (this.posX >> 8) + 0;
                    int j = (this.posY >> 8) + 0;
                    if (!fixedDirection) {
                        // Aim a shot at the player
                        int moduY = GameWorld.absValue(player.posX - this.posX) + GameWorld.absValue(player.posY - this.posY);
                        // When the player is exactly on the actor, nothing fires and the state
                        // stays 4.
                        if (moduY != 0) {
                            // The speed is split by Manhattan distance, so |vx| + |vy| is about
                            // params[4] << 8. Example: params[4] 2, dx 7680, dy -2560 gives a sum
                            // of 10240, vx 384, vy -128. The product is an int, so distance times
                            // (params[4] << 8) must stay under 2^31.
                            int egradaX = (this.params[4] << 8) * (player.posX - this.posX) / moduY;
                            int egradaY = (this.params[4] << 8) * (player.posY - this.posY) / moduY;
                            int[] shot = {egradaX, egradaY, 0, 0, 21, 0, 0};

                            this.target = new Actor(2162720, 4, i, j, shot);

                            // animId 25 maps to 23, and 26 maps to 24.
                            setAnimation(24 - GameWorld.absValue(this.animId % 2));
                            this.state = 6;
                            // State 6 waits for the firing animation, then returns to subState,
                            // i.e. state 4.
                            this.subState = 4;
                        }
                    }
                    if (fixedDirection) {
                        // Three-way spread along the fixed direction
                        if ((this.params[6] == 0) || (this.params[6] == 2)) {
                            int moduX = this.params[4];
                            int eMulX = 1536;
                            if (this.params[6] == 2) {
                                eMulX = -1536;
                            }
                            int[] shot = {moduX, eMulX, 0, 0, 21, 0, 0};

                            // target ends up holding only the last of the three shots.
                            this.target = new Actor(2162720, 4, i + 6, j, shot);

                            int[] shot2 = {0, eMulX, 0, 0, 21, 0, 0};

                            this.target = new Actor(2162720, 4, i, j, shot2);

                            int[] shot3 = {-moduX, eMulX, 0, 0, 21, 0, 0};

                            this.target = new Actor(2162720, 4, i - 6, j, shot3);

                            setAnimation(24 - GameWorld.absValue(this.animId % 2));
                            this.state = 6;
                            this.subState = 4;
                        } else if ((this.params[6] == 1) || (this.params[6] == 3)) {
                            int moduX = -1536;
                            int moduY = this.params[4];
                            if (this.params[6] == 3) {
                                moduX = 1536;
                            }
                            int[] shot = {moduX, moduY, 0, 0, 21, 0, 0};

                            this.target = new Actor(2162720, 4, i, j + 6, shot);

                            int[] shot2 = {moduX, 0, 0, 0, 21, 0, 0};

                            this.target = new Actor(2162720, 4, i, j, shot2);

                            int[] shot3 = {moduX, -moduY, 0, 0, 21, 0, 0};

                            this.target = new Actor(2162720, 4, i, j - 6, shot3);

                            setAnimation(24 - GameWorld.absValue(this.animId % 2));
                            this.state = 6;
                            this.subState = 4;
                        }
                    }
                }
                // The fire delay reloads from params[5] once timer passes below 0.
                if (this.timer < 0) {
                    this.timer = this.params[5];
                }
            }
        } else if (this.state == 6) {
            if (isAnimationDone()) {
                this.state = this.subState;
            }
        } else if (this.state == 2) {
            // No drop when dropType is 0, or when it is 1 and the low nibble of player.params[20]
            // is at least 2.
            if ((this.dropType == 0)
                    || (((player.params[20] & 0xf) >= 2) && (this.dropType == 1))) {
            } else {
                int[] drop = {scaleByMode(this.dropType), 0, 0};

                new Actor(524304, 20, this.posX >> 8, this.posY >> 8, drop);
            }
            GameWorld.removeActor(this);
        }
        if ((this.posX >= 0) && (this.posX <= GameWorld.mapWidth << 12)
                && (this.posY <= -GameWorld.camera.posY + 44800)) {
        } else {
            GameWorld.removeActor(this);
        }
    }

    private void updateBossPhases() {
        int i;

        if (this.state == 4) {

            // subState 0 is excluded because children is not allocated until then. A dead part 1 is
            // dropped, so the later null checks take the one-part path.
            if ((this.subState != 0) && (this.children[1] != null) && (this.children[1].state == 2)) {
                this.children[1] = null;
            }

            if (this.subState == 0) {
                // Slot 0 holds 10551348, slot 1 holds 10551349, and slot 2 stays null. params[5]
                // counts the horizontal passes left before the vertical move.
                this.children = new Actor[3];

                // The parts draw from the body's sprite 16 (their animations 1-15 lie between the
                // body's 0 and 17, 18); the level sprites are 0-20.
                this.children[0] = new Actor(10551348, 16, this.posX >> 8, (this.posY >> 8) + 0, null);
                this.children[0].owner = this;

                this.children[1] = new Actor(10551349, 16, this.posX >> 8, (this.posY >> 8) + 0, null);
                this.children[1].owner = this;

                this.children[2] = null;
                this.params[5] = 2;

                this.subState = 1;
                this.timer = 40;
            } else if (this.subState == 1) {
                if (this.timer == 0) {
                    this.children[0].subState = 1;
                }

                // updateBossEffects parks subState at 4 after its first sequence and at 10 after
                // its second. Here, 4 means part 0 has finished.
                if (this.children[0].subState == 4) {
                    this.params[8] = 3;
                    this.params[4] = 0;
                    // Three horizontal legs from start x0: to x0 - 45 px (11520), then +90 px
                    // (23040), then back -45 px to x0. params[8] counts the legs left.
                    this.params[6] = (this.posX - 11520);
                    if (this.children[1] != null) {
                        this.children[1].subState = 1;
                        this.subState = 2;
                    } else {
                        this.subState = 3;
                        this.params[8] = 2;
                        this.params[4] = 0;
                        this.params[6] = (this.posY - 6400);
                        this.timer = 50;

                        this.children[0].subState = 5;
                    }
                }
            } else if (this.subState == 2) {
                // Slide horizontally towards params[6], carrying the parts along
                int ulo = this.posX;
                if (this.posX != this.params[6]) {
                    // Speed grows 256 per call up to MAX_STEP and is reset only after the last
                    // leg, so each new leg starts at the speed already reached.
                    this.params[4] += MAX_STEP >> 2;
                    if (this.params[4] > MAX_STEP) {
                        this.params[4] = MAX_STEP;
                    }

                    if (this.posX < this.params[6]) {
                        // Snaps onto the target instead of overshooting. The leg counter drops
                        // only on arrival.
                        if (this.posX + this.params[4] >= this.params[6]) {
                            this.posX = this.params[6];
                            this.params[8] -= 1;
                        } else {
                            this.posX += this.params[4];
                        }
                    }
                    if (this.posX > this.params[6]) {
                        if (this.posX - this.params[4] <= this.params[6]) {
                            this.posX = this.params[6];
                            this.params[8] -= 1;
                        } else {
                            this.posX -= this.params[4];
                        }
                    }
                }

                if ((this.posX == this.params[6]) && (this.params[8] == 2)) {
                    this.params[6] += 23040;
                }
                if ((this.posX == this.params[6]) && (this.params[8] == 1)) {
                    this.params[6] -= 11520;
                }
                if ((this.posX == this.params[6]) && (this.params[8] == 0)) {
                    this.params[4] = 0;
                }

                // Parts move by the same delta, so they stay attached.
                for (i = 0; i < 3; i++) {
                    if (this.children[i] != null) {
                        this.children[i].posX += this.posX - ulo;
                    }
                }

                // While part 1 is alive, the pass ends when part 1 reaches subState 4, whether or
                // not the slide has finished.
                if (((this.children[1] == null) && (this.posX == this.params[6]) && (this.params[8] == 0))
                        || ((this.children[1] != null) && (this.children[1].subState == 4))) {
                    // Starting from 2, the second finished pass switches to the vertical move.
                    this.params[5] -= 1;
                    if (this.params[5] == 0) {
                        this.subState = 3;

                        this.params[8] = 2;
                        this.params[4] = 0;
                        // Vertical move: rise 25 px (6400), wait for timer below 0, then return 25
                        // px. params[8] counts these two legs.
                        this.params[6] = (this.posY - 6400);
                        this.timer = 70;

                        this.children[0].subState = 5;
                    } else {
                        this.subState = 1;
                        this.timer = 10;

                        this.children[0].subState = 1;
                    }
                }
            } else if (this.subState == 3) {
                // Slide vertically towards params[6], carrying the parts along
                int romania = this.posY;
                if (this.posY != this.params[6]) {
                    this.params[4] += MAX_STEP >> 2;
                    if (this.params[4] > MAX_STEP) {
                        this.params[4] = MAX_STEP;
                    }

                    if (this.posY < this.params[6]) {
                        if (this.posY + this.params[4] >= this.params[6]) {
                            this.posY = this.params[6];
                            this.params[8] -= 1;
                        } else {
                            this.posY += this.params[4];
                        }
                    }
                    if (this.posY > this.params[6]) {
                        if (this.posY - this.params[4] <= this.params[6]) {
                            this.posY = this.params[6];
                            this.params[8] -= 1;
                        } else {
                            this.posY -= this.params[4];
                        }
                    }
                }
                if ((this.posY == this.params[6]) && (this.params[8] == 1)) {
                    if (this.timer < 0) {
                        this.params[6] += 6400;
                        this.params[4] = 0;
                    }
                }
                if ((this.posY == this.params[6]) && (this.params[8] == 0)) {
                    this.params[4] = 0;
                }

                for (i = 0; i < 3; i++) {
                    if (this.children[i] != null) {
                        this.children[i].posY += this.posY - romania;
                    }
                }

                // Part 0 reaching subState 10 restarts the cycle with two passes.
                if ((this.children[0] != null) && (this.children[0].subState == 10)) {
                    this.subState = 1;
                    this.timer = 10;

                    if (this.children[0] != null) {
                        this.children[0].subState = 1;
                    }

                    this.params[5] = 2;
                }
            }

            if (this.mode > 0) {
                setAnimation(18);
                this.mode -= 1;
            } else {
                setAnimation(0);
            }
            // With cooldown in 1..299, about one call in five adds smoke and ends the call.
            if ((this.cooldown > 0) && (this.cooldown < 300)
                    && (GameWorld.absValue(GameWorld.nextRandom() % 5) == 0)) {

                int[] effect = {8 + GameWorld.absValue(GameWorld.nextRandom() % 3), 0, 1};

                new Actor(8, 19, (this.posX >> 8) + GameWorld.nextRandom() % 5, (this.posY >> 8) + GameWorld.nextRandom() % 5 + 10, effect);

                GameWorld.setPointerPos(8, 8);

                return;
            }
        } else if (this.state == 2) {
            setAnimation(17);
            // The death sequence hangs on timer values 10 (parts removed) and 3 (this actor
            // removed).
            if (this.timer == 10) {
                int[] effect = {8 + GameWorld.absValue(GameWorld.nextRandom() % 3), 0, 1};

                new Actor(8, 19, this.posX >> 8, this.posY >> 8, effect);

                for (i = 0; i < 7; i++) {
                    int[] effect2 = {8 + GameWorld.nextRandom() % 3, 0, 1};

                    new Actor(8, 19, (-camera.posX >> 8) + GameWorld.nextRandom() % 176, (-camera.posY >> 8) + GameWorld.nextRandom() % 175, effect2);
                }

                GameWorld.setPointerPos(16, 16);

                GameWorld.flashTimer2 = 2;

                for (i = 0; i < 3; i++) {
                    if (this.children[i] != null) {
                        GameWorld.removeActor(this.children[i]);
                    }
                }
            }
            if (this.timer == 3) {
                int[] effect = {8 + GameWorld.absValue(GameWorld.nextRandom() % 3), 0, 1};

                new Actor(8, 19, this.posX >> 8, this.posY >> 8, effect);

                for (i = 0; i < 5; i++) {
                    int[] effect2 = {8 + GameWorld.nextRandom() % 3, 0, 1};

                    new Actor(8, 19, (-camera.posX >> 8) + GameWorld.nextRandom() % 176, (-camera.posY >> 8) + GameWorld.nextRandom() % 175, effect2);
                }

                GameWorld.setPointerPos(12, 12);

                GameWorld.removeActor(this);
            }
        }
    }

    private void updateBossEffects() {
        if (this.state == 4) {
            if (this.subState == 1) {
                setAnimation(3);
                if (isAnimationDone()) {
                    this.subState = 2;

                    setAnimation(4);
                    this.timer = 30;
                }
            } else if (this.subState == 2) {
                if (isAnimationDone()) {
                    setAnimation(4);
                }

                if (this.timer % 2 == 0) {
                    setAnimation(5);
                    // The x speed sweeps with timer: 30 gives 2048, 15 gives 0, 0 gives -2048. One
                    // shot fires on each even timer value.
                    int[] shot = {2048 * (this.timer - 15) / 15, 2048, 0, 0, 10, 0, 0};

                    new Actor(7, 13, this.posX >> 8, (this.posY >> 8) + 20, shot);
                }

                if (this.timer < 0) {
                    this.subState = 3;
                }
            } else if (this.subState == 3) {
                setAnimation(6);
                if (isAnimationDone()) {
                    this.subState = 4;
                }
            } else if (this.subState == 4) {
                setAnimation(1);
            } else if (this.subState == 5) {
                setAnimation(3);
                if (isAnimationDone()) {
                    this.subState = 6;
                }
            } else if (this.subState == 6) {
                setAnimation(11);
                if (isAnimationDone()) {
                    this.subState = 7;

                    setAnimation(12);
                    this.timer = 80;
                }
            } else if (this.subState == 7) {
                if (isAnimationDone()) {
                    setAnimation(12);
                }

                // Counting down from 80, this fires only at 70, 60, 30 and 20, giving two pairs of
                // four-shot volleys.
                if ((this.timer % 10 == 0) && (this.timer % 40 != 0) && (this.timer % 40 != 10)) {
                    setAnimation(13);
                    int[] shot = {4, 0, 1280, 768, -3840};
                    Actor actor = new Actor(10551329, 4, this.posX >> 8, (this.posY >> 8) + 25, shot);
                    actor.flags |= this.flags & 1;
                    int[] shot2 = {4, 0, 1280, 768, 3840};
                    actor = new Actor(10551329, 4, this.posX >> 8, (this.posY >> 8) + 25, shot2);
                    actor.flags |= this.flags & 1;

                    int[] shot3 = {4, 0, 1280, 768, -2560};

                    actor = new Actor(10551329, 4, this.posX >> 8, (this.posY >> 8) + 10, shot3);

                    actor.flags |= this.flags & 1;

                    int[] shot4 = {4, 0, 1280, 768, 2560};

                    actor = new Actor(10551329, 4, this.posX >> 8, (this.posY >> 8) + 10, shot4);

                    actor.flags |= this.flags & 1;
                }

                if (this.timer < 0) {
                    this.subState = 8;
                }
            } else if (this.subState == 8) {
                setAnimation(14);
                if (isAnimationDone()) {
                    this.subState = 9;
                }
            } else if (this.subState == 9) {
                setAnimation(6);
                if (isAnimationDone()) {
                    this.subState = 10;
                }
            } else {
                setAnimation(1);
            }

            // mode overrides the animation for a single call.
            if (this.mode > 0) {
                setAnimation(this.mode);
                this.mode = 0;
            }

            if ((this.cooldown > 0) && (this.cooldown < 300)
                    && (GameWorld.absValue(GameWorld.nextRandom() % 5) == 0)) {

                int[] effect = {8 + GameWorld.absValue(GameWorld.nextRandom() % 3), 0, 1};

                new Actor(8, 19, (this.posX >> 8) + GameWorld.nextRandom() % 5, (this.posY >> 8) + GameWorld.nextRandom() % 5 + 30, effect);
                GameWorld.setPointerPos(8, 8);
                return;
            }
        } else if (this.state == 2) {
            setAnimation(15);
        }
    }

	
	private void updateBoss()
	{
		int[] spec = null;
		if (state == 4)
		{
			if (subState == 1)
			{
				setAnimation(7);
				if (isAnimationDone())
				{
					subState = 2;
					setAnimation(8);
					timer = 36;
				}
			}
			else if (subState == 2)
			{
				if (isAnimationDone())
				{
					setAnimation(8);
				}
				// Fires on even ticks whose remainder mod 12 is 6, 8 or 10, so each 12-tick cycle
				// gives three volleys of eight shots.
				if (timer % 2 == 0 &&
					timer % 12 != 0 &&
					timer % 12 != 2 &&
					timer % 12 != 4)
				{
					setAnimation(9);
					// Eight directions from one point. Diagonals use 2048 on both axes, so they
					// move faster than straight shots.
					spec = new int[] { 0, 2048, 0, 0, 10, 0, 0 };
					new Actor(7, 13, posX >> 8, (posY >> 8) + 50, spec);
					spec = new int[] { 2048, 2048, 0, 0, 12, 0, 0 };
					new Actor(7, 13, posX >> 8, (posY >> 8) + 50, spec);
					spec = new int[] { 2048, 0, 0, 0, 11, 0, 0 };
					new Actor(7, 13, posX >> 8, (posY >> 8) + 50, spec);
					spec = new int[] { 2048, -2048, 0, 0, 12, 0, 0 };
					new Actor(7, 13, posX >> 8, (posY >> 8) + 50, spec);
					spec = new int[] { 0, -2048, 0, 0, 10, 0, 0 };
					new Actor(7, 13, posX >> 8, (posY >> 8) + 50, spec);
					spec = new int[] { -2048, -2048, 0, 0, 12, 0, 0 };
					new Actor(7, 13, posX >> 8, (posY >> 8) + 50, spec);
					spec = new int[] { -2048, 0, 0, 0, 11, 0, 0 };
					new Actor(7, 13, posX >> 8, (posY >> 8) + 50, spec);
					spec = new int[] { -2048, 2048, 0, 0, 12, 0, 0 };
					new Actor(7, 13, posX >> 8, (posY >> 8) + 50, spec);
				}
				if (timer < 0)
				{
					subState = 3;
				}
			}
			else if (subState == 3)
			{
				setAnimation(10);
				if (isAnimationDone())
				{
					subState = 4;
				}
			}
			else
			{
				setAnimation(2);
			}
			if (mode > 0)
			{
				setAnimation(mode);
				mode = 0;
			}
			if (cooldown > 0 && cooldown < 300 && GameWorld.absValue(GameWorld.nextRandom() % 5) == 0)
			{
				spec = new int[] { 8 + GameWorld.absValue(GameWorld.nextRandom() % 3), 0, 1 };
				new Actor(8, 19, (posX >> 8) + (GameWorld.nextRandom() % 5), (posY >> 8) + (GameWorld.nextRandom() % 5) + 60, spec);
				GameWorld.setPointerPos(8, 8);
				return;
			}
		}
		else if (state == 2)
		{
			GameWorld.removeActor(this);
		}
	}
	
	private boolean applyDamage(int amount)
	{
		int[] spec = null;
		if (state == 2)
		{
			return true;
		}
		if (cooldown <= 0)
		{
			return true;
		}
		// Hits count only when children[0] has no cooldown left and children[1] is null. Other
		// hits are absorbed but still return true. children[0] must be set.
		if (children[0].cooldown <= 0 && children[1] == null)
		{
			cooldown -= amount;
			mode = 1;
			if (cooldown <= 0)
			{
				spec = new int[] { 8 + GameWorld.absValue(GameWorld.nextRandom() % 3), 0, 1 };
				new Actor(8, 19, posX >> 8, posY >> 8, spec);
				spec = new int[] { 8 + GameWorld.absValue(GameWorld.nextRandom() % 3), 0, 1 };
				new Actor(8, 19, posX >> 8, (posY >> 8) + 30, spec);
				spec = new int[] { 8 + GameWorld.absValue(GameWorld.nextRandom() % 3), 0, 1 };
				new Actor(8, 19, (posX >> 8) - 10, (posY >> 8) + 15, spec);
				spec = new int[] { 8 + GameWorld.absValue(GameWorld.nextRandom() % 3), 0, 1 };
				new Actor(8, 19, (posX >> 8) + 10, (posY >> 8) + 15, spec);
				GameWorld.setPointerPos(20, 20);
				GameWorld.levelId = 2;
				timer = 20;
				state = 2;
			}
			else
			{
				spec = new int[] { 2, 0, 1 };
				if (target2 != null)
				{
					new Actor(8, 19, target2.posX >> 8, target2.posY >> 8, spec);
				}
				else
				{
					new Actor(8, 19, posX >> 8, posY >> 8, spec);
				}
			}
			return true;
		}
		return true;
	}
	
	private boolean applyWeaponDamage(int amount)
	{
		int offset = 0;
		int[] spec = null;
		if (state == 2)
		{
			return true;
		}
		if (cooldown <= 0)
		{
			return true;
		}
		cooldown -= amount;
		if (animId == 1)
		{
			mode = 19;
		}
		if (animId == 4)
		{
			mode = 21;
		}
		if (animId == 12)
		{
			mode = 22;
		}
		if (animId == 2)
		{
			mode = 20;
		}
		if (animId == 8)
		{
			mode = 23;
		}
		if (cooldown <= 0)
		{
			if (type == 10551349)
			{
				offset = 50;
			}
			else
			{
				offset = 20;
				spec = new int[] { 7, 1, 1 };
				// For every type except 10551349, owner must be set and owner.children must have
				// at least three slots.
				owner.children[2] = new Actor(8, 19, posX >> 8, (posY >> 8) + offset + 15, spec);
			}
			for (int i = 0; i < 3; i++)
			{
				spec = new int[] { 8 + (GameWorld.nextRandom() % 3), 0, 1 };
				// Three extra effects land at random offsets from the negated camera position.
				new Actor(8, 19, (-camera.posX >> 8) + GameWorld.nextRandom() % 176, (-camera.posY >> 8) + GameWorld.nextRandom() % 175, spec);
			}
			spec = new int[] { 8 + GameWorld.absValue(GameWorld.nextRandom() % 3), 0, 1 };
			new Actor(8, 19, posX >> 8, (posY >> 8) + offset, spec);
			spec = new int[] { 8 + GameWorld.absValue(GameWorld.nextRandom() % 3), 0, 1 };
			new Actor(8, 19, posX >> 8, (posY >> 8) + 30 + offset, spec);
			spec = new int[] { 8 + GameWorld.absValue(GameWorld.nextRandom() % 3), 0, 1 };
			new Actor(8, 19, (posX >> 8) - 10, (posY >> 8) + 15 + offset, spec);
			spec = new int[] { 8 + GameWorld.absValue(GameWorld.nextRandom() % 3), 0, 1 };
			new Actor(8, 19, (posX >> 8) + 10, (posY >> 8) + 15 + offset, spec);
			GameWorld.setPointerPos(12, 12);
			GameWorld.levelId = 2;
			state = 2;
			spec = new int[] { 0, 2048, 0, 0, 10, 0, 0 };
			new Actor(7, 13, posX >> 8, (posY >> 8) + offset, spec);
			spec = new int[] { 2048, 2048, 0, 0, 12, 0, 0 };
			new Actor(7, 13, posX >> 8, (posY >> 8) + offset, spec);
			spec = new int[] { 2048, -2048, 0, 0, 12, 0, 0 };
			new Actor(7, 13, posX >> 8, (posY >> 8) + offset, spec);
			spec = new int[] { 0, -2048, 0, 0, 10, 0, 0 };
			new Actor(7, 13, posX >> 8, (posY >> 8) + offset, spec);
			spec = new int[] { -2048, -2048, 0, 0, 12, 0, 0 };
			new Actor(7, 13, posX >> 8, (posY >> 8) + offset, spec);
			spec = new int[] { -2048, 2048, 0, 0, 12, 0, 0 };
			new Actor(7, 13, posX >> 8, (posY >> 8) + offset, spec);
		}
		else
		{
			spec = new int[] { 2, 0, 1 };
			if (target2 != null)
			{
				new Actor(8, 19, target2.posX >> 8, target2.posY >> 8, spec);
			}
			else
			{
				new Actor(8, 19, posX >> 8, posY >> 8, spec);
			}
		}
		return true;
	}
	
	private void updateMovement2()
	{
		boolean[] fire = new boolean[3];
		// While flinching (state 6) the pattern advances only on odd frames, at half speed.
		if (state == 4 || (state == 6 && (frame & 1) != 0))
		{
			if (state == 4)
			{
				setAnimation(35);
			}
			fire[0] = false;
			fire[1] = false;
			fire[2] = false;
			boolean recalc = false;
			if (subState == 0)
			{
				// Each part (left, centre, right) starts with 800 health. The index matches
				// children and fire.
				cache = new int[3];
				cache[0] = 800;
				cache[1] = 800;
				cache[2] = 800;
				// snap to a 16-pixel grid
				posX = (posX >> 8) / 16 * 16 << 8;
				subState = 1;
				timer = 0;
				children = new Actor[3];
				params[6] = 0;
				params[8] = 0;
				params[5] = 0;
				params[7] = 0;
				params[9] = 0;
				params[10] = 0;
			}
			else if (subState == 1)
			{
				// The timer is reset to 1000 whenever it goes negative. Each step below is keyed
				// to exact values just under 1000.
				if (timer < 0)
				{
					timer = 1000;
				}
				if (timer == 999 && (cache[0] > 0 || cache[1] > 0 || cache[2] > 0))
				{
					params[6] = 160;
					params[8] = (posY >> 8) - 20;
					params[4] = 2;
					recalc = true;
				}
				else if (timer == 999)
				{
					subState = 5;
					timer = 0;
				}
				else if (timer == 995)
				{
					int[] spec = new int[] { 4, 0, 1280, 768, -2560 };
					if (cache[0] > 0)
					{
						(new Actor(10551329, 4, (posX >> 8) - 40, posY >> 8, spec)).flags |= flags & 1;
					}
					spec = new int[] { 4, 0, 1280, 768, -2560 };
					if (cache[2] > 0)
					{
						(new Actor(10551329, 4, (posX >> 8) + 40, posY >> 8, spec)).flags |= flags & 1;
					}
				}
				else if (timer > 987 && timer < 993 && timer % 2 == 0)
				{
					fire[0] = cache[0] > 0;
					fire[1] = cache[1] > 0;
					fire[2] = cache[2] > 0;
				}
			}
			else if (subState == 2)
			{
				if (timer < 0)
				{
					timer = 1000;
				}
				if (timer == 999 && (cache[0] > 0 || cache[1] > 0 || cache[2] > 0))
				{
					params[6] = 48;
					params[4] = 3;
					recalc = true;
				}
				else if (timer == 999)
				{
					params[6] = 104;
					params[8] = (posY >> 8) + 20;
					params[4] = 1;
					recalc = true;
				}
				else if (((timer > 987 && timer < 993) || (timer > 977 && timer < 983)) && timer % 2 == 0)
				{
					fire[0] = cache[0] > 0;
					fire[1] = cache[1] > 0;
					fire[2] = false;
				}
			}
			else if (subState == 3)
			{
				if (timer < 0)
				{
					timer = 1000;
				}
				if (timer == 999)
				{
					params[6] = 104;
					params[8] = (posY >> 8) + 20;
					params[4] = 1;
					recalc = true;
				}
				else if (((timer > 987 && timer < 993) || (timer > 977 && timer < 983)) && timer % 2 == 0)
				{
					fire[0] = false;
					fire[1] = cache[1] > 0;
					fire[2] = cache[2] > 0;
				}
			}
			else if (subState == 5)
			{
				if (timer < 0)
				{
					timer = 1000;
				}
				if (timer == 999)
				{
					if (player.state != 2)
					{
						params[6] = player.posX >> 8;
						// Target x is kept within 48..160 pixels.
						if (params[6] < 48)
						{
							params[6] = 48;
						}
						if (params[6] > 160)
						{
							params[6] = 160;
						}
					}
					else
					{
						params[6] = 104;
					}
					params[8] = (posY >> 8) + 96;
					params[4] = 6;
					recalc = true;
				}
			}
			else if (subState == 6)
			{
				if (timer < 0)
				{
					timer = 1000;
				}
				if (timer == 999)
				{
					params[6] = 104;
					params[8] = (posY >> 8) - 96;
					params[4] = 5;
					recalc = true;
				}
			}
			// params[6] and params[8] hold target pixels, where 0 means no target on that axis.
			// params[4] is the sub-state entered on arrival. params[5] and params[7] are the
			// current velocity, and params[9] and params[10] the wanted one.
			if (recalc)
			{
				int v2 = 0;
				int v3 = 0;
				int newVel = (subState == 5 || subState == 6) ? 1536 : 768;
				if (params[6] != 0)
				{
					v2 = (params[6] << 8) - posX;
				}
				if (params[8] != 0)
				{
					v3 = (params[8] << 8) - posY;
				}
				int dist;
				// Zero distance means the target is already reached, so switch sub-state at once
				// rather than divide by zero.
				if ((dist = GameWorld.absValue(v2) + GameWorld.absValue(v3)) == 0)
				{
					subState = params[4];
					timer = 0;
					params[5] = 0;
					params[6] = 0;
					params[7] = 0;
					params[8] = 0;
					return;
				}
				params[9] = newVel * v2 / dist;
				params[10] = newVel * v3 / dist;
			}
			// The current velocity moves toward the wanted one by 64 per update, easing starts and
			// stops.
			if (params[6] != 0)
			{
				if (params[6] < posX >> 8)
				{
					if (params[5] > params[9])
					{
						params[5] -= 64;
					}
				}
				else if (params[6] > posX >> 8)
				{
					if (params[5] < params[9])
					{
						params[5] += 64;
					}
				}
				posX += params[5];
			}
			if (params[8] != 0)
			{
				if (params[8] < posY >> 8)
				{
					if (params[7] > params[10])
					{
						params[7] -= 64;
					}
				}
				else if (params[8] > posY >> 8)
				{
					if (params[7] < params[10])
					{
						params[7] += 64;
					}
				}
				posY += params[7];
			}
			boolean clamp = false;
			// Once the position passes the target in its direction of travel, it is snapped onto
			// it and that axis cleared, as it is at once when it is on the target's pixel (no speed
			// builds up toward a target it is already on). Arrival needs both axes cleared.
			if (params[5] > 0 && (params[6] <= posX >> 8) || (params[5] < 0 && params[6] >= posX >> 8) || (params[6] != 0 && params[6] == posX >> 8))
			{
				posX = params[6] << 8;
				params[5] = 0;
				params[6] = 0;
				clamp = true;
			}
			if (params[7] > 0 && (params[8] <= posY >> 8) || (params[7] < 0 && params[8] >= posY >> 8))
			{
				posY = params[8] << 8;
				params[7] = 0;
				params[8] = 0;
				clamp = true;
			}
			if (clamp && params[6] == 0 && params[8] == 0)
			{
				subState = params[4];
				timer = 0;
			}
			int shotType = 10;
			int shotFlags = 0;
			int dx = 0;
			int dy = 0;
			// keep the attached parts in place around the body
			if (children[0] != null)
			{
				// 7680 and 2560 are 30 and 10 pixels in 8-bit fixed point. They match the ±30
				// pixel points used for side shots and part destruction.
				children[0].posX = posX - 7680;
				children[0].posY = posY;
			}
			if (children[1] != null)
			{
				children[1].posX = posX;
				children[1].posY = posY + 2560;
			}
			if (children[2] != null)
			{
				children[2].posX = posX + 7680;
				children[2].posY = posY;
			}
			// side -1, 0, 1 maps to fire index 0, 1, 2 and to shots 30 pixels left of, at, or
			// right of the body.
			for (int side = -1; side <= 1; side++)
			{
				if (fire[side + 1])
				{
					int px = (posX >> 8) + side * 30;
					int py = posY >> 8;
					dx = player.posX - (px << 8);
					dy = player.posY - (py << 8);
					int dist = GameWorld.absValue(dx) + GameWorld.absValue(dy);
					if (GameWorld.absValue(dx) > GameWorld.absValue(dy))
					{
						shotType = 11;
					}
					if (dx < 0)
					{
						shotFlags |= 1;
					}
					if (dy < 0)
					{
						shotFlags |= 2;
					}
					if (dist != 0)
					{
						int vx = 2560 * dx / dist;
						int vy = 2560 * dy / dist;
						int[] spec = new int[] { vx, vy, 0, 0, shotType, 0, 0};
						Actor shot = new Actor(7, 13, px, py, spec);
						// Bits 0 and 1 are cleared, then set when the player lies left of the shot
						// (bit 0) or above it (bit 1).
						shot.flags &= ~3;
						shot.flags |= shotFlags;
					}
				}
			}
		}
		else if (state == 2)
		{
			for (int i = 0; i < 3; i++)
			{
				children[i] = null;
			}
			// No drop of type 1 once the low four bits of the player's params[20] reach 2.
			if (dropType != 0 && !((player.params[20] & 0xF) >= 2 && dropType == 1))
			{
				int[] spec = new int[] { scaleByMode(dropType), 0, 0};
				new Actor(524304, 20, posX >> 8, posY >> 8, spec);
			}
			GameWorld.removeActor(this);
		}
		if (state == 6 && isAnimationDone())
		{
			// invulnerableTime holds the state to return to once the flinch animation ends.
			state = invulnerableTime;
		}
	}
	
	private void damageAtPoint(int amount, int hitX)
	{
		int[] spec = null;
		// hitX is an offset from the centre. Under -20 pixels it hits the left part, over 20 the
		// right part, and otherwise the centre. Each hit damages one part only.
		int px = hitX >> 8;
		if (state == 2)
		{
			return;
		}
		if (cooldown <= 0)
		{
			return;
		}
		if (px < -20 && cache[0] > 0)
		{
			setAnimation(37);
			cache[0] -= amount;
			if (cache[0] <= 0)
			{
				spec = new int[] { 8 + GameWorld.nextRandom() % 3, 0, 1 };
				new Actor(8, 19, (posX >> 8) - 30, posY >> 8, spec);
				spec = new int[] { 8 + GameWorld.nextRandom() % 3, 0, 1 };
				new Actor(8, 19, (posX >> 8) - 30, (posY >> 8) + 15, spec);
				spec = new int[] { 7, 1, 1 };
				children[0] = new Actor(8, 19, (posX >> 8) - 30, posY >> 8, spec);
				GameWorld.setPointerPos(16, 16);
			}
		}
		else if (px > 20 && cache[2] > 0)
		{
			setAnimation(38);
			cache[2] -= amount;
			if (cache[2] <= 0)
			{
				spec = new int[] { 8 + GameWorld.nextRandom() % 3, 0, 1 };
				new Actor(8, 19, (posX >> 8) + 30, posY >> 8, spec);
				spec = new int[] { 8 + GameWorld.nextRandom() % 3, 0, 1 };
				new Actor(8, 19, (posX >> 8) + 30, (posY >> 8) + 15, spec);
				spec = new int[] { 7, 1, 1 };
				children[2] = new Actor(8, 19, (posX >> 8) + 30, posY >> 8, spec);
				GameWorld.setPointerPos(16, 16);
			}
		}
		else if (px >= -20 && px <= 20 && cache[1] > 0)
		{
			setAnimation(36);
			cache[1] -= amount;
			if (cache[1] <= 0)
			{
				spec = new int[] { 8 + GameWorld.nextRandom() % 3, 0, 1 };
				new Actor(8, 19, posX >> 8, (posY >> 8) + 10, spec);
				spec = new int[] { 8 + GameWorld.nextRandom() % 3, 0, 1 };
				new Actor(8, 19, posX >> 8, (posY >> 8) + 15, spec);
				spec = new int[] { 7, 1, 1 };
				children[1] = new Actor(8, 19, posX >> 8, (posY >> 8) + 10, spec);
				GameWorld.setPointerPos(16, 16);
			}
		}
		// The body's own health drops only once all three parts are gone.
		if (cache[0] <= 0 && cache[1] <= 0 && cache[2] <= 0)
		{
			setAnimation(39);
			cooldown -= amount;
		}
		// Save the state to resume after the flinch. When already flinching, 4 is saved instead,
		// so 6 is never restored.
		if (state != 6)
		{
			invulnerableTime = state;
		}
		else
		{
			invulnerableTime = 4;
		}
		state = 6;
		if (cooldown <= 0)
		{
			spec = new int[] { 8 + GameWorld.nextRandom() % 3, 0, 1 };
			new Actor(8, 19, posX >> 8, posY >> 8, spec);
			spec = new int[] { 8 + GameWorld.nextRandom() % 3, 0, 1 };
			new Actor(8, 19, posX >> 8, (posY >> 8) + 5, spec);
			spec = new int[] { 7, 1, 1 };
			new Actor(8, 19, posX >> 8, (posY >> 8) + 15, spec);
			spec = new int[] { 7, 1, 1 };
			new Actor(8, 19, posX >> 8, (posY >> 8) + 25, spec);
			state = 2;
			GameWorld.comboBonus++;
			GameWorld.setPointerPos(20, 20);
		}
		else
		{
			spec = new int[] { 2, 0, 1 };
			if (target2 != null)
			{
				new Actor(8, 19, target2.posX >> 8, target2.posY >> 8, spec);
			}
			else
			{
				new Actor(8, 19, posX >> 8, posY >> 8, spec);
			}
		}
	}
	
	private void updateState3()
	{
		if (state == 1)
		{
			if (canAfford(4))
			{
				state = 4;
				if (mode == 0)
				{
					timer = 14;
					invulnerableTime = 1;
				}
				setAnimation(6);
			}
		}
		if (state == 4 && isAnimationDone())
		{
			setAnimation(5);
		}
		// mapWidth << 12 is mapWidth * 16 pixels in fixed point. For example, 10 gives 40960,
		// which is 160 pixels. 44800 + 12800 is 175 + 50 pixels past the floor's negated position.
		if (posX < 0 || posX > GameWorld.mapWidth << 12 || posY > -GameWorld.camera.posY + 44800 + 12800)
		{
			GameWorld.removeActor(this);
		}
	}
	
	private void updateAI(int behavior)
	{
		boolean delete = false;
		if (state == 1)
		{
			// Stays idle until the level matches armor. With armor 0, it waits until the floor's
			// negated position passes params[22] pixels.
			if ((armor != 0 && armor != GameWorld.levelId) || (armor == 0 && -GameWorld.camera.posY > params[22] << 8))
			{
				return;
			}
			state = 4;
		}
		if (state != 2)
		{
			// Path segments are three ints each: a duration at params[6 + 3k], then two move
			// values. params[0] is k, params[1] the updates left, and params[3] and params[4]
			// scale each axis.
			if (params[1] == 0)
			{
				params[0]++;
				params[1] = params[6 + 3 * params[0]];
			}
			if (params[1] > 0)
			{
				params[5] = xOffset(params[7 + 3 * params[0]], params[8 + 3 * params[0]] * 256 * params[3]);
				posX += params[5];
				posY += distance(params[7 + 3 * params[0]], params[8 + 3 * params[0]] * 256 * params[4]);
			}
			else
			{
				// A duration of zero or less ends the path. Only then does leaving the sides
				// remove the actor.
				delete = true;
				params[5] = 0;
			}
			params[1]--;
		}
		if ((posX < 0 || posX > GameWorld.mapWidth << 12) && delete)
		{
			GameWorld.removeActor(this);
		}
		else if (posY > -GameWorld.camera.posY + 44800)
		{
			GameWorld.removeActor(this);
		}
		else if (state == 4)
		{
			int px;
			int py;
			if (behavior == 0)
			{
				if (player.posX < posX)
				{
					flags |= 1;
				}
				else
				{
					flags &= 0xFFFFFFFE;
				}
				setAnimation(16);
				int[] box = new int[4];
				// 38400 is 150 pixels. The player must be inside this square when the timer reads
				// 0.
				box[0] = posX - 38400;
				box[1] = posY - 38400;
				box[2] = posX + 38400;
				box[3] = posY + 38400;
				if (timer < 0)
				{
					timer = 30;
				}
				else
				{
					if (timer == 0 && containsPoint(player.posX, player.posY, box))
					{
						// subState 5 is resumed after the wind-up, and it spawns the shot below.
						// That branch then stores 4 to resume afterwards.
						state = 6;
						subState = 5;
						setAnimation(17);
					}
					return;
				}
			}
			else if (behavior == 1)
			{
				if (params[23] > 0)
				{
					px = posX >> 8;
					py = posY >> 8;
					int vx = 0;
					// Aims straight down when the player sits exactly on the shooter.
					int vy = 1536;
					int type = 10;
					int flag = 0;
					int dx = player.posX - (px << 8);
					int dy = player.posY - (py << 8);
					int dist = GameWorld.absValue(dx) + GameWorld.absValue(dy);
					if (params[2] / 2 != 0)
					{
						setAnimation(36);
					}
					else
					{
						setAnimation(16);
					}
					if (timer < 0)
					{
						// The timer is set to the delay plus three per shot. For example,
						// params[23] = 4 fires when the timer is 9, 6, 3 or 0.
						timer = params[24] + params[23] * 3;
					}
					if (timer < params[23] * 3)
					{
						if (timer % 3 == 0)
						{
							if (GameWorld.absValue(dx) > GameWorld.absValue(dy))
							{
								type = 11;
							}
							if (dx < 0)
							{
								flag = 1;
							}
							if (dy < 0)
							{
								flag |= 2;
							}
							if (dist != 0)
							{
								vx = 2560 * dx / dist;
								vy = 2560 * dy / dist;
							}
							int[] spec = new int[] { vx, vy, 0, 0, type, 0, 0 };
							(target = new Actor(7, 13, px, py, spec)).flags &= 0xFFFFFFFC;
							target.flags |= flag;
							return;
						}
					}
				}
				return;
			}
		}
		else if (state == 5)
		{
			// 40 pixels ahead in the facing direction: +1 when flag bit 0 is clear, -1 when set.
			int px = (posX >> 8) + 40 * ((flags & 1) * -2 + 1);
			int py = (posY >> 8) - 40;
			int[] spec = new int[] { 1, 21, 512, 1024, 0 };
			(target = new Actor(10551329, 4, px, py, spec)).flags |= flags & 1;
			timer = 30;
			state = 6;
			subState = 4;
			setAnimation(18);
		}
		else if (state == 2)
		{
			if (dropType != 0 && !((player.params[20] & 0xF) >= 2 && dropType == 1))
			{
				int[] spec = new int[] { scaleByMode(dropType), 0, 0};
				new Actor(524304, 20, posX >> 8, posY >> 8, spec);
				// Cleared so the drop happens once, since this branch runs again on later updates
				// while dead.
				dropType = 0;
			}
			if (behavior == 1)
			{
				if (params[2] / 2 != 0)
				{
					setAnimation(38);
					return;
				}
			}
			setAnimation(20);
		}
		else if (state == 6 && isAnimationDone())
		{
			// Resume the state the attack stored in subState.
			state = subState;
		}
		return;
	}

    private void updateBouncing() {
        switch (state) {
            case 1:
                setAnimation(21);
                if (isAnimationDone()) {
                    params[2] = 0;
                    params[1] = 0;
                    state = 4;
                    timer = -1;
                }
                break;
            case 2:
                GameWorld.removeActor(this);
                return;
            case 4:
                setAnimation(0);
                if (owner != null) {
                    if (owner != player) {
                        int[] cfg = {24, 0, 1};
                        new Actor(8, 19, posX >> 8, posY >> 8, cfg);
                    } else if (timer % 2 == 0) {
                        int[] cfg = {25, 0, 1};
                        new Actor(8, 19, posX >> 8, (posY >> 8) - 10, cfg);
                    }
                }
                if (owner == player) {
                    flags &= ~2;
                } else {
                    flags |= 2;
                }
                int tx = 0;
                // Despite its name, ty holds the owner's X coordinate, the horizontal homing
                // target.
                int ty = owner.posX;
                int vy = params[2];
                // Vertical speed grows by 256 per update for a player owner and shrinks by 512 for
                // others. It is clamped to ±params[4].
                tx = owner == player ? vy + 256 : vy - 512;
                if (tx > params[4]) {
                    tx = params[4];
                }
                if (tx < -params[4]) {
                    tx = -params[4];
                }
                int offset = 7168;
                // For owners of type 10551342 with cache[1] <= 0, the target moves 7168 (28 px)
                // sideways. The choice depends on which cache slot is positive and which side the
                // owner is on.
                if (owner.type == 10551342 && owner.cache[1] <= 0) {
                    if (owner.posX > posX) {
                        if (owner.cache[0] > 0) {
                            ty -= offset;
                        } else if (owner.cache[2] > 0) {
                            ty += offset;
                        }
                    } else if (owner.cache[2] > 0) {
                        ty += offset;
                    } else if (owner.cache[0] > 0) {
                        ty -= offset;
                    }
                }
                params[2] = tx;
                posY += tx;
                vy = params[1];
                // While params[5] holds a displacement from startX not yet covered, the actor
                // accelerates toward it by 256 per update. Once it is covered, params[5] is
                // cleared and homing takes over.
                if (params[5] < 0 && posX - startX > params[5]) {
                    vy -= 256;
                } else if (params[5] > 0 && posX - startX < params[5]) {
                    vy += 256;
                } else {
                    if (owner.state != 2) {
                        // This reduces to owner.posY >= posY when the player owns this actor, and
                        // owner.posY <= posY otherwise. Homing toward ty only happens under that
                        // check.
                        if (!(owner == player && owner.posY < posY) && (owner == player || owner.posY <= posY)) {
                            if (ty > posX) {
                                vy += owner == player ? 256 : 512;
                            } else if (ty < posX) {
                                vy -= owner == player ? 256 : 512;
                            }
                        }
                    }
                    params[5] = 0;
                }
                if (vy > params[3]) {
                    vy = params[3];
                }
                if (vy < -params[3]) {
                    vy = -params[3];
                }
                // Once the owner is not the player, a step that would pass the homing target ty
                // snaps posX onto it. Because posX already equals ty, vy then becomes 0, so the
                // stored velocity stops there.
                if (owner != player && (posX <= ty && posX + vy > ty || posX >= ty && posX + vy < ty)) {
                    posX = ty;
                    vy = ty - posX;
                } else {
                    posX += vy;
                }
                params[1] = vy;
                int start = 0;
                // Index actorCount stands for the owner in the loop below. When the player is the
                // owner, start equals actorCount, so only that one extra pass runs.
                start = owner == player ? GameWorld.activeActorTotal : 0;
                for (int i = start; i < GameWorld.activeActorTotal + 1; i++) {
                    Actor actor;
                    if (i == GameWorld.activeActorTotal) {
                        actor = owner;
                    } else {
                        actor = GameWorld.activeActors[i];
                    }
                    if (actor.canAfford(4) && (actor.type == 10551336 || actor.type == 10551337 || actor.type == 10485790 || actor.type == 10551327 || actor.type == 10551332 || actor.type == 10551339 || actor.type == 10551340 || actor.type == 10551341 || actor.type == 10551348 || actor.type == 10551349 || actor.type == 10551342 || actor.type == 10551333)) {
                        int[] bounds = null;
                        if (actor.type == 10485790 || actor.type == 10551327) {
                            bounds = new int[4];
                            bounds[0] = actor.posX - 2048;
                            bounds[2] = actor.posX + 2048;
                            bounds[1] = actor.posY - 1536;
                            bounds[3] = actor.posY + 6144;
                        } else {
                            bounds = actor.computeBounds();
                        }
                        if (boundsIntersect(computeBounds(), bounds) && owner.cooldown > 0) {
                            params[0] = 1;
                            actor.target2 = this;
                            // The target2 link and the 3072 (12 px) shift last only for this
                            // handleEvent call. A handler that spawns its hit effect at target2
                            // draws it 12 px lower. Both are undone right after.
                            posY += 3072;
                            if (owner == player) {
                                actor.handleEvent(40, 0, 0);
                            } else if (actor.type == 10551342) {
                                actor.handleEvent(40, posX - actor.posX, 0);
                            } else {
                                actor.handleEvent(40, 0, 0);
                            }
                            actor.target2 = null;
                            posY -= 3072;
                            int t_id = 8;
                            if (owner != player) {
                                t_id = 3;
                            }
                            int[] cfg = {t_id, 0, 1};
                            new Actor(8, 19, posX >> 8, posY >> 8, cfg);
                            state = 2;
                            return;
                        }
                    }
                }
                break;
        }
        // The actor is removed once it is more than 44800 (175 px) past the camera offset and
        // canAfford(4) is false.
        if (posY > -GameWorld.camera.posY + 44800 && !canAfford(4)) {
            GameWorld.removeActor(this);
        }
    }

    private boolean dieWithEffect() {
        if (state == 2) {
            return true;
        }
        int[] cfg = {3, 0, 1};
        new Actor(8, 19, posX >> 8, (posY >> 8) + 12, cfg);
        state = 2;
        return true;
    }

    private boolean takeDamage2(int damage) {
        if (state == 2) {
            return true;
        }
        // cooldown works as hit points. A hit on an actor already at 0 or less changes nothing.
        if (cooldown <= 0) {
            return true;
        }
        cooldown -= damage;
        if (type == 10551336 || type == 12648490) {
            if (type == 10551336) {
                setAnimation(28 - GameWorld.absValue(animId % 2));
            } else if (params[2] / 2 != 0) {
                setAnimation(37);
            } else {
                setAnimation(35);
            }
            // subState keeps the state to resume after the stun. A hit during a stun stores 4
            // instead, so 6 is never saved.
            if (state != 6) {
                subState = state;
            } else {
                subState = 4;
            }
            state = 6;
        }
        if (cooldown <= 0) {
            int tx1 = 0;
            int tx2 = 0;
            int ty1 = 15;
            int ty2 = 25;
            // For type 12648490, params[2] % 4 of 2 or 3 lays the debris out to the left or right
            // instead of downward.
            if (type == 12648490 && params[2] % 4 == 2) {
                tx1 = -15;
                tx2 = -25;
                ty1 = 0;
                ty2 = 0;
            } else if (type == 12648490 && params[2] % 4 == 3) {
                tx1 = 15;
                tx2 = 25;
                ty1 = 0;
                ty2 = 0;
            }
            int[] cfg = {8 + GameWorld.nextRandom() % 3, 0, 1};
            new Actor(8, 19, posX >> 8, posY >> 8, cfg);
            int[] cfg2 = {7, 1, 1};
            new Actor(8, 19, (posX >> 8) + tx1, (posY >> 8) + ty1, cfg2);
            int[] cfg3 = {7, 1, 1};
            new Actor(8, 19, (posX >> 8) + tx2, (posY >> 8) + ty2, cfg3);
            state = 2;
            // Type 12648496 is destroyed without adding to comboBonus.
            if (type != 12648496) {
                GameWorld.comboBonus++;
            }
        } else {
            if (type != 12648487 && type != 12648490 && type != 10551336 && type != 10551337) {
                timer = 35;
            }
            int[] cfg = {2, 0, 1};
            if (target2 != null) {
                new Actor(8, 19, target2.posX >> 8, target2.posY >> 8, cfg);
            } else {
                new Actor(8, 19, posX >> 8, posY >> 8, cfg);
            }
        }
        return true;
    }

    private void updateSpecialAttack() {
        if (state != 2) {
            // Arms when within 2560 (10 px) horizontally and below the player. params[1] then
            // moves from 0 to 1 to 2, one step per condition.
            if (params[1] == 0 && canAfford(4) && GameWorld.absValue(posX - player.posX) < 2560 && posY > player.posY) {
                timer = 5;
                params[1] = 1;
            } else if (params[1] == 1 && GameWorld.absValue(posX - player.posX) >= 2560 && timer < 0) {
                params[1] = 2;
            }
        }
        if (state == 1 || state == 4) {
            setAnimation(7);
        }
        if (state == 4) {
            setAnimation(7);
            GameWorld.playSound(-2);
            for (int i = 0; i < GameWorld.activeActorTotal; i++) {
                GameWorld.setPointerPos(20, 20);
                Actor actor = GameWorld.activeActors[i];
                // Blast reach is 20480 (80 px) on each axis, a square rather than a circle.
                if (actor.canAfford(4) && (actor.type == 10551332 || actor.type == 10551333 || actor.type == 10551336 || actor.type == 10551337 || actor.type == 12648487 || actor.type == 12648490 || actor.type == 10551339 || actor.type == 10551340 || actor.type == 12648496 || actor.type == 10551342) && GameWorld.absValue(posX - actor.posX) <= 20480 && GameWorld.absValue(posY - actor.posY) <= 20480) {
                    if (actor.type == 10551342) {
                        // Type 10551342 receives three hits, at -6400, +6400 and 0 (25 px apart).
                        actor.handleEvent(100, -6400, 0);
                        actor.handleEvent(100, 6400, 0);
                        actor.handleEvent(100, 0, 0);
                    } else {
                        actor.handleEvent(200, 0, 0);
                    }
                }
            }
            // Setting state 2 right after the blast makes it fire only once.
            state = 2;
            return;
        }
        if (state == 6) {
            if (isAnimationDone()) {
                // invulnerableTime holds the state saved before the stun, not a time.
                state = invulnerableTime;
                return;
            }
        } else if (state == 2 && timer < 0) {
            GameWorld.removeActor(this);
        }
    }

    private void updateDeath() {
        if (state == 4) {
            posY += params[0];
            if (posY > -GameWorld.camera.posY + 44800) {
                GameWorld.removeActor(this);
                return;
            }
        } else if (state == 2) {
            // Drop type 1 appears only while the low four bits of player.params[20] are below 2.
            // Any other nonzero drop type always spawns.
            if (dropType != 0 && ((player.params[20] & 0xF) < 2 || dropType != 1)) {
                int[] cfg = {scaleByMode(dropType), 0, 0};
                new Actor(524304, 20, posX >> 8, posY >> 8, cfg);
            }
            GameWorld.removeActor(this);
        }
    }

    private boolean applyHitStun(int damage) {
        if (state == 2) {
            return true;
        }
        if (cooldown <= 0) {
            return true;
        }
        cooldown -= damage;
        // Only the first hit of a stun saves the prior state. Chained hits would otherwise store 6
        // and never leave the stun.
        if (state != 6) {
            setAnimation(8);
            invulnerableTime = state;
        }
        state = 6;
        // A first hit arms the same sequence as the proximity check in updateSpecialAttack.
        if (params[1] == 0) {
            timer = 5;
            params[1] = 1;
        }
        if (cooldown <= 0) {
            int[] cfg = {8 + GameWorld.nextRandom() % 3, 0, 1};
            new Actor(8, 19, posX >> 8, posY >> 8, cfg);
            int[] cfg2 = {8 + GameWorld.nextRandom() % 3, 0, 1};
            new Actor(8, 19, posX >> 8, (posY >> 8) + 20, cfg2);
            int[] cfg3 = {8 + GameWorld.nextRandom() % 3, 0, 1};
            new Actor(8, 19, posX >> 8, (posY >> 8) + 40, cfg3);
            int[] cfg4 = {7, 1, 1};
            new Actor(8, 19, posX >> 8, (posY >> 8) + 15, cfg4);
            int[] cfg5 = {7, 1, 1};
            new Actor(8, 19, posX >> 8, (posY >> 8) + 25, cfg5);
            // A kill here sets state 4, so updateDeath drops the actor by params[0] per update
            // until it leaves the screen.
            state = 4;
        } else {
            int[] cfg = {2, 0, 1};
            if (target2 != null) {
                new Actor(8, 19, target2.posX >> 8, target2.posY >> 8, cfg);
            } else {
                new Actor(8, 19, posX >> 8, posY >> 8, cfg);
            }
        }
        return true;
    }

    /**
     * Box layout is {left, top, right, bottom} in 8-bit fixed point, chosen by direction params[2]
     * 0..7. Any other value yields an all-zero box. Case 0, for example, is 8 px wide and 22 px
     * tall.
     */
    private int[] getHitBox() {
        int[] box = new int[4];
        switch (params[2]) {
            case 0:
                box[0] = posX;
                box[2] = posX + 2048;
                box[1] = posY - 4096;
                box[3] = posY + 1536;
                break;
            case 1:
                box[0] = posX - 1536;
                box[2] = posX + 4096;
                box[1] = posY - 256;
                box[3] = posY + 1536;
                break;
            case 2:
                box[0] = posX;
                box[2] = posX + 2048;
                box[1] = posY - 1536;
                box[3] = posY + 4096;
                break;
            case 3:
                box[0] = posX - 1536;
                box[2] = posX + 1536;
                box[1] = posY - 1536;
                box[3] = posY + 4096;
                break;
            case 4:
                box[0] = posX - 2048;
                box[2] = posX;
                box[1] = posY - 1536;
                box[3] = posY + 4096;
                break;
            case 5:
                box[0] = posX - 4096;
                box[2] = posX + 1536;
                box[1] = posY - 256;
                box[3] = posY + 1536;
                break;
            case 6:
                box[0] = posX - 2048;
                box[2] = posX;
                box[1] = posY - 4096;
                box[3] = posY + 1536;
                break;
            case 7:
                box[0] = posX - 1536;
                box[2] = posX + 1536;
                box[1] = posY - 4096;
                box[3] = posY + 1536;
                break;
        }
        return box;
    }

    private void updateMovement(int mode) {
        int sentinel = 0;
        if (mode == 2 && target != null) {
            target.posX = posX;
            target.posY = posY;
        }
        if (state == 1 || (state == 6 && invulnerableTime == 1)) {
            if (type == 10551339) {
                setAnimation(33);
            }
            // Activation needs armor to be 0 or the current stage. With armor 0 it also needs mode
            // other than 1 and a camera not yet past params[22] pixels. Otherwise the actor keeps
            // waiting and returns.
            if ((armor == 0 || armor == GameWorld.levelId)
                    && (armor != 0 || !(mode == 1 || -GameWorld.camera.posY > (params[22] << 8)))) {
                state = 4;
                // The first shot comes after a quarter of the fire interval, e.g. params[24] = 40
                // gives 10.
                timer = (params[24] >> 2);
            } else {
                return;
            }
        }
        if (state != 2) {
            // params[0] is the current path segment; each segment holds three entries from index 6
            if (params[1] == 0) {
                // Each path segment holds three entries: the duration at 6+3k, the direction at
                // 7+3k and the speed multiplier at 8+3k. A segment starts when the countdown in
                // params[1] reaches 0.
                params[0]++;
                params[1] = params[6 + 3 * params[0]];
            }
            if (params[1] > 0) {
                int speedX = params[3];
                int speedY = params[4];
                if (mode == 1) {
                    if (params[21] != 0) {
                        if (params[0] == params[21]) {
                            // (s * 4) >> 1 doubles the speed, and only on segment params[21] in
                            // mode 1.
                            speedX = (speedX * 4) >> 1;
                            speedY = (speedY * 4) >> 1;
                        }
                    }
                }
                // The horizontal step is kept in params[5] so other code can read this update's
                // movement.
                params[5] = xOffset(params[7 + 3 * params[0]], (speedX << 8) * params[8 + 3 * params[0]]);
                posX += params[5];
                posY += distance(params[7 + 3 * params[0]], (speedY << 8) * params[8 + 3 * params[0]]);
            } else {
                params[5] = 0;
                sentinel = 1;
            }
            params[1]--;
            // The attached target actor is removed together with this one, so it never outlives
            // its owner.
            if (!canAfford(4) && sentinel != 0 || posY > -GameWorld.camera.posY + 44800) {
                if (target != null) {
                    GameWorld.removeActor(target);
                    target = null;
                }
                GameWorld.removeActor(this);
                return;
            }
            int unused = 0;
            int direction = params[2];
            if (state == 4) {
                flags = flags & ~(0x2);
                if (mode == 2) {
                    setAnimation(33);
                } else {
                    switch (direction) {
                        case 0:
                            setAnimation(17);
                            break;
                        case 1:
                            setAnimation(18);
                            break;
                        case 2:
                            setAnimation(19);
                            break;
                        case 3:
                            setAnimation(20);
                            break;
                        case 4:
                            setAnimation(21);
                            break;
                        case 5:
                            setAnimation(22);
                            break;
                        case 6:
                            setAnimation(23);
                            break;
                        case 7:
                            setAnimation(24);
                            break;
                    }
                }
            }
            // Fires when timer reaches 0. In mode 2 it also fires on every even timer value below
            // 8, so a cycle gives shots at 6, 4, 2 and 0.
            if (timer == 0 || mode == 2 && timer < 8 && timer % 2 == 0) {
                int spawnX = (posX >> 8);
                int spawnY = (posY >> 8);
                if (mode == 1) {
                    if (params[24] > 0) {
                        if (direction == 3 || direction == 7) {
                            int vx = 1280;
                            if (player.posX < posX) vx = -1280;
                            int[] cfg = {vx, 0, 0, 0, 11, 0, 0};
                            Actor p = new Actor(7, 13, spawnX, spawnY, cfg);
                        } else if (direction == 1 || direction == 5) {
                            int[] cfg = {0, 1536, 0, 0, 10, 0, 0};
                            Actor p = new Actor(7, 13, spawnX, spawnY, cfg);
                            p = null;
                        }
                    }
                } else if (mode == 0 || params[0] > 0) {
                    if (params[24] > 0) {
                        // params[23] is a bit mask of the eight firing directions
                        for (int i = 0; i < 8; i++) {
                            if ((params[23] & (1 << i)) != 0) {
                                if (i == 3 || i == 7) {
                                    int vx = 0;
                                    int vy = 1280;
                                    int spawnType = 10;
                                    int angle = 0;
                                    if (i == 3) vy = -1280;
                                    if (mode == 2 && i == 7) {
                                        spawnX = (posX >> 8);
                                        spawnY = (posY >> 8) + 44;
                                        // Aims at the player from 44 px below this actor. Speed is
                                        // scaled by Manhattan distance, so |vx| + |vy| stays near
                                        // 2560. For example, dx = 3000 and dy = 1000 give dist =
                                        // 4000, vx = 1920 and vy = 640. When dist is 0, the
                                        // defaults vx = 0 and vy = 1280 stay.
                                        int dx = player.posX - (spawnX << 8);
                                        int dy = player.posY - (spawnY << 8);
                                        int dist = GameWorld.absValue(dx) + GameWorld.absValue(dy);
                                        if (GameWorld.absValue(dx) > GameWorld.absValue(dy)) spawnType = 11;
                                        // Bit 0 marks a target to the left and bit 1 a target
                                        // above. These bits replace the projectile's low two flag
                                        // bits below.
                                        if (dx < 0) angle |= 1;
                                        if (dy < 0) angle |= 2;
                                        if (dist != 0) {
                                            vx = 2560 * dx / dist;
                                            vy = 2560 * dy / dist;
                                        }
                                    }
                                    int[] cfg = {vx, vy, 0, 0, spawnType, 0, 0};
                                    Actor p = new Actor(7, 13, spawnX, spawnY, cfg);
                                    p.flags &= ~(3);
                                    p.flags |= angle;
                                } else if (i == 1 || i == 5) {
                                    int vx = -1280;
                                    if (i == 5) vx = 1280;
                                    int[] cfg = {vx, 0, 0, 0, 11, 0, 0};
                                    Actor p = new Actor(7, 13, spawnX, spawnY, cfg);
                                    p = null;
                                } else if (i == 2 || i == 6) {
                                    int vx = -1280;
                                    if (i == 6) vx = 1280;
                                    int vy = 1280;
                                    if (i == 2) vy = -1280;
                                    if (mode == 2) {
                                        if (i == 6 && timer == 0) {
                                            int[] cfg = {4, 0, 1280, 768, 2560};
                                            Actor p = new Actor(10551329, 4, (posX >> 8) + 10, (posY >> 8) + 15, cfg);
                                            // The spawned actor copies this actor's flag bit 0.
                                            p.flags |= (flags & 1);
                                            spawnX = (posX >> 8);
                                            spawnY = (posY >> 8) + 44;
                                        }
                                    }
                                    if (mode != 2) {
                                        int[] cfg = {vx, vy, 0, 0, 12, 0, 0};
                                        Actor p = new Actor(7, 13, spawnX, spawnY, cfg);
                                        p.flags |= 1;
                                    }
                                } else if (i == 0 || i == 4) {
                                    int vx = -1280;
                                    if (i == 4) vx = 1280;
                                    int vy = -1280;
                                    if (i == 0) vy = 1280;
                                    if (mode == 2) {
                                        if (i == 0 && timer == 0) {
                                            int[] cfg = {4, 0, 1280, 768, -2560};
                                            Actor p = new Actor(10551329, 4, (posX >> 8) - 10, (posY >> 8) + 15, cfg);
                                            p.flags |= (flags & 1);
                                            spawnX = (posX >> 8);
                                            spawnY = (posY >> 8) + 44;
                                        }
                                    }
                                    if (mode != 2) {
                                        int[] cfg = {vx, vy, 0, 0, 12, 0, 0};
                                        Actor p = new Actor(7, 13, spawnX, spawnY, cfg);
                                        p.flags &= ~(1);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The timer reloads from params[24] only once it reaches 0 or less.
            if (timer <= 0) {
                timer = params[24];
            }
            if (state == 6 && isAnimationDone()) {
                state = invulnerableTime;
            }
        } else {
            if (target != null) {
                GameWorld.removeActor(target);
                target = null;
            }
            if (dropType != 0) {
                if ((player.params[20] & 0xF) < 2 || dropType != 1) {
                    int[] cfg = {scaleByMode(dropType), 0, 0};
                    new Actor(524304, 20, posX >> 8, posY >> 8, cfg);
                    Actor p = null;
                }
            }
            GameWorld.removeActor(this);
        }
    }

    private boolean updateRespawn(int damage) {
        if (state == 2) {
            return true;
        }
        cooldown -= damage;
        GameWorld.playSound(-2);
        if (type == 10551339) {
            if (state != 6) {
                setAnimation(34);
                invulnerableTime = state;
            }
            state = 6;
        } else if (animId < 25) {
            setAnimation(animId + 8);
            invulnerableTime = state;
            state = 6;
        } else {
            state = 6;
        }
        if (cooldown <= 0) {
            // Type 10551339 spends subState as extra lives, refilling cooldown from flashCount.
            // Its effect actor is created once and kept in target.
            if (type == 10551339 && subState > 0) {
                subState--;
                cooldown = flashCount;
                if (target == null) {
                    int[] cfg = {6, 1, 1};
                    target = new Actor(8, 19, posX >> 8, posY >> 8, cfg);
                }
            } else {
                int[] cfg = {8 + GameWorld.nextRandom() % 3, 0, 1};
                new Actor(8, 19, posX >> 8, posY >> 8, cfg);
                if (type == 10551332) {
                    setAnimation(20);
                } else {
                    setAnimation(33);
                }
                state = 2;
                GameWorld.comboBonus++;
            }
        } else {
            int[] cfg = {2, 0, 1};
            if (target2 != null) {
                new Actor(8, 19, target2.posX >> 8, target2.posY >> 8, cfg);
            } else {
                new Actor(8, 19, posX >> 8, posY >> 8, cfg);
            }
        }
        return true;
    }
}
