public final class Actor {
  public int posX;
  public int posY;
  public int boundsTop;
  public int cycleCount;
  public int phase;
  public int type;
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
  public Animation anim;
  public int animId;
  public int fireDelay;
  public int delay;
  public int[] bounds;
  public int[] params;
  public Actor target;
  public Actor target2;
  public static final int[][] ACTION_TABLE = { new int[]{1, 0, 2, 2}, new int[]{1, 0, 2}, new int[1], new int[1], new int[]{1, 0}, new int[]{1, 1, 0}, new int[]{1, 3, 2, 2}, new int[]{1, 0, 0}, new int[]{2, 2, 1, 3, 2}, new int[]{1, 3, 2, 1}};
  public static Actor camera;
  public static Actor player;
  public static Actor firstEnemy;
  public static Actor nearby;
  public static boolean blocked;
  public static boolean enemyNearRight;
  public static boolean enabled = false;
  public static int comboTimer;
  public static int boostX;
  public static int bonusCount;
  public static int hitCount;
  public static short[] glyphTable;
  public static int lastIndex = -1;
  public int[] cache;

  public final void setAnimation(int i)
  {
    if (i < 0 || this.anim.animations == null || i >= this.anim.animations.length) {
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

  private int[] computeBounds() {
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

  private static boolean boundsIntersect(int[] ai, int[] ai1)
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

  private void applyPhase(int i, int j, boolean flag) {
    setAnimation(i);
    this.state = 3;
    this.subState = j;
    if (flag)
      this.params[18] = 1;
    else
      this.params[18] = 0;
  }

  private void snapToGround() {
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
    } while (j < GameWorld.mapHeight - 1);

    // then walk back up while the cell is still solid
    do
    {
      if ((!isPassableKind(cellAt(i - 1, j))) && (!isPassableKind(cellAt(i, j)))) break;
      j--; } while (j > 0);

    // Sets posY 256 units above the bottom of row j; for example, j = 5 gives 24320.
    this.posY = ((j << 12) + 3840);
  }

  private boolean isBehind(Actor lc) {
    if ((this.flags & 0x1) != 0) {
      if (lc.posX < this.posX)
        return true;
    }
    else if (lc.posX > this.posX)
      return true;
    return false;
  }

  private void linkTo(Actor lc)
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
    if (cellY - 3 >= GameWorld.mapHeight)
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

  private static boolean isClearAt(int i, int j) {
    int cellX = i + 0 >> 12;
    int cellY = j >> 12;
    if ((!isPassableKind(cellAt(cellX, cellY))) && (!isPassableKind(cellAt(cellX - 1, cellY))))
      return true;
    return false;
  }

  private boolean canStandAt(boolean flag) {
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
    return i * (GameWorld.difficulty + 2) / 2;
  }

  public Actor() {
    this.bounds = new int[4];
    this.params = new int[4];
    this.params[0] = -2147483648;
    // A positive params[2] by default places the type 17 box below the position.
    this.params[2] = Integer.MAX_VALUE;
  }
}
