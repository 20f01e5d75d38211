import javax.microedition.lcdui.Graphics;

public final class Actor
{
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

  public int flags;

  public int height;
  public int frame;
  public int ammo;
  public int state;
  public int subState;
  public int timer;

  public boolean dead = false;

  public int cooldown;
  public int phase2;
  public int startX;
  public int startY;
  public int invulnerableTime;
  public boolean dead2 = false;

  public int armor;
  public int dropType;
  public int flashCount;

  public Actor owner;

  public Actor[] children;

  public Animation anim;

  public int animId;
  public int fireDelay;
  public int delay;

  public int[] bounds;

  public int[] params;

  public Actor target;

  public Actor target2;

  public static Actor camera;

  public static Actor player;

  public static boolean blocked;

  public static boolean enabled = false;

  public static short[] glyphTable;

  public final void spawn(int objectType, int x, int y, boolean flipped, int p1, int p2)
  {
    this.cooldown = 100;
    // params must hold at least 25 entries here, since index 24 is written below.
    if (GameWorld.gameMode == 0 || GameWorld.gameMode == 3)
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

    if (objectType == 9699338)
    {
      // savedStats[0] == 0 means a fresh start; otherwise the fields are restored from savedStats.
      if (GameWorld.savedStats[0] == 0)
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
        this.params[5] = GameWorld.savedStats[1];
        this.params[6] = GameWorld.savedStats[2];
        this.params[13] = GameWorld.savedStats[3];
        this.params[14] = GameWorld.savedStats[4];
        this.params[15] = GameWorld.savedStats[5];
        this.params[16] = GameWorld.savedStats[6];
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

      if (GameWorld.savedStats[0] == 0)
      {
        this.params[20] = 0;
        this.params[21] = 0;
        this.params[22] = 0;
      }
      else
      {
        this.params[20] = GameWorld.savedStats[1];
        this.params[21] = GameWorld.savedStats[2];
        this.params[22] = GameWorld.savedStats[3];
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
    if (GameWorld.numberScale == 0)
      return value / 100 % 10;
    if (GameWorld.numberScale == 1) {
      return value / 1000 % 10;
    }
    return value / 10000 % 10;
  }

  /**
   * Any numberScale other than 0 or 1 multiplies by 100.
   */
  private static int scaleByMode(int value)
  {
    if (GameWorld.numberScale == 0)
      return value;
    if (GameWorld.numberScale == 1)
    {
      return value * 10;
    }
    return value * 100;
  }

  private static Animation getAnimation(int index)
  {
    // A negative index means no animation. There is no upper-bound check.
    if (index < 0)
      return null;
    return GameWorld.animations[index];
  }

  private boolean isBlocked()
  {
    // With the facing bit clear, this tests mask 0x1010; with it set, 0x2040. isKeyGroupB swaps
    // the two masks.
    if ((this.flags & 0x1) == 0)
    {
      if ((GameWorld.keyState & 0x1010) != 0)
        return true;
      return false;
    }

    if ((GameWorld.keyState & 0x2040) != 0) {
      return true;
    }
    return false;
  }

  private boolean isKeyGroupB()
  {
    if ((this.flags & 0x1) != 0)
    {
      if ((GameWorld.keyState & 0x1010) != 0)
        return true;
      return false;
    }

    if ((GameWorld.keyState & 0x2040) != 0) {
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
    if ((i = this.anim.frameDuration(this.animId, this.fireDelay)) == 0)
      return;

    // delay counts ticks spent on the frame; with a duration of 3, the frame changes on every
    // third call.
    this.delay += 1;
    if (i > this.delay)
      return;

    this.delay = 0;
    this.fireDelay += 1;
    // Wrapping back to frame 0 also clears boundsTop and cycleCount.
    if (this.fireDelay >= this.anim.frameCount(this.animId))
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
          updateHazard();
          break;
        case 17:
          updateFall2();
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
          updateTimer();
          break;
        case 524304:
          updateAttack();
          break;
        case 524306:
          updateLever();
          break;
        case 524307:
          updateButton();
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
            if (this == GameWorld.lastExplosion)
              GameWorld.lastExplosion = null;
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
          updateEngaged();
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

  private boolean handleEvent(int damage, int direction, int knockback)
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
      for (int i3 = 0; i3 < GameWorld.enemyCount; i3++)
      {
        Actor other;
        if (((other = GameWorld.enemies[i3]).canAfford(1)) && (boundsIntersect(this.bounds, other.computeBounds())))
        {
          other.target2 = null;
          other.handleEvent(10, this.posX < other.posX ? 0 : 1, 5);
        }

      }

      for (int i3 = 0; i3 < GameWorld.destructibleCount; i3++)
      {
        Actor other;
        if (((other = GameWorld.destructibles[i3]).canAfford(1)) && (boundsIntersect(this.bounds, other.computeBounds())))
        {
          other.handleEvent(999, this.posX < other.posX ? 0 : 1, 5);
        }

      }

      // Other explosives caught in the blast are armed with timer 5 rather than set off here, so
      // update() triggers them five ticks later.
      for (int i3 = 0; i3 < GameWorld.objectCount; i3++)
      {
        Actor other;
        if (((other = GameWorld.objects[i3]).type == 524311) && (other != this) && (other.state == 0) && (boundsIntersect(this.bounds, other.computeBounds())))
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

      this.anim = GameWorld.animations[5];
      GameWorld.shakeScreen(16, 16);

      // Moves the frame id up by two, e.g. 17 becomes 19. anim must already be animations[5] when
      // this runs.
      setAnimation(19 + this.animId - 17);
      this.flags |= -2147483648;

      GameWorld.lastExplosion = this;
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
          GameWorld.refreshTiles(this.bounds[0] >> 12, this.bounds[1] >> 12, this.bounds[2] >> 12, this.bounds[3] >> 12);
        }
        // Debris spawns 12 px left or 8 px right of the centre, with 0 or 1 px of random vertical
        // jitter.
        new Actor(8, 5, (this.posX >> 8) - 12, (this.target2.posY >> 8) + (GameWorld.nextRandom() & 0x1), arrayOfInt3);
        break;
      }
      if (this.animId < 22)
      {
        setAnimation(this.animId + 1);
        GameWorld.refreshTiles(this.bounds[0] >> 12, this.bounds[1] >> 12, this.bounds[2] >> 12, this.bounds[3] >> 12);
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
    case 9764875:
      takeDamage(damage, direction, knockback);
      break;
    case 10485790:
      receiveHit(damage);
      this.dead = true;
      break;
    case 10551332:
    case 10551333:
    case 10551339:
      takeMoveDamage(damage);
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
      takeSpecialDamage(damage);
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
        GameWorld.addItem(this.params[3], 0);
      if (this.params[4] >= 100)
        GameWorld.addItem(this.params[4], 0);
      if (this.params[7] >= 0)
        GameWorld.setFlag(this.params[7], 1);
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
        GameWorld.showMessage(-111);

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
        // params[4] values 1 to 4 switch screens and skip the contents. Values 3 and 4 share
        // screen 27 and differ only by screenVariant.
        if (this.params[4] == 1)
        {
          GameWorld.changeScreen(26);
          GameWorld.screenParam = this.height;
          GameWorld.screenValue = this.params[3];
          return;
        }

        if (this.params[4] == 2)
        {
          GameWorld.changeScreen(28);
          GameWorld.screenParam = this.height;
          GameWorld.screenValue = this.params[3];
          return;
        }

        if (this.params[4] == 3)
        {
          GameWorld.changeScreen(27);
          GameWorld.screenParam = this.height;
          GameWorld.screenValue = this.params[3];
          GameWorld.screenVariant = 0;
          return;
        }

        if (this.params[4] == 4)
        {
          GameWorld.changeScreen(27);
          GameWorld.screenParam = this.height;
          GameWorld.screenValue = this.params[3];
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
            GameWorld.addItem(251, this.params[2]);
          }
          return;
        }
        this.state = 2;

        if ((this.params[2] < 100) && (this.params[2] >= 0))
          GameWorld.addItem(251, this.params[2]);
        else {
          GameWorld.addItem(this.params[2], 0);
        }
        GameWorld.addItem(this.params[1], this.params[0]);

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
        GameWorld.addItem(248, 10);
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
      this.anim.drawFrame(graphics, this.animId, this.fireDelay, i, j, this.flags, 0, 0);
    }
    else if (this.animId >= 0)
    {
      this.anim.drawStill(graphics, this.animId, i, j, this.flags);
    }
    else if (this.fireDelay >= 0)
    {
      this.anim.drawSprite(graphics, this.fireDelay, i, j, this.flags, 0, 0);
    }
  }

  // Draws the shadow on the first solid tile below the actor.
  private void drawGroundMarker(Graphics graphics)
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

    GameWorld.animations[7].drawSprite(graphics, size, screenX, screenY - 2, 0, 0, 0);
  }
}
