// Part of the Actor class: attack, boss and behaviour update routines and their helpers.
// Members used here but declared in other parts:
// public final void setAnimation(int animId)
// public final boolean isAnimationDone()
// private static boolean containsPoint(int tx, int ty, int[] bounds)
// public final boolean canAfford(int amount)
// public final void setPhase(int phase, int value)
// private void handleEvent(int event, int offset, boolean flag)
// public Actor(int type, int frame, int x, int y, int[] params)
// private static int scaleByMode(int value)
public final class Actor {

    /**
     * 1024 is 4 px per call in 8.8 fixed point.
     */
    private static final int MAX_STEP = 1024;
    /**
     * Positions are 8.8 fixed point: pixel = pos >> 8.
     */
    public int posX;
    public int posY;
    public int boundsTop;
    public int phase;
    public int type;
    public int flags;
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
    public boolean dead2 = false;
    public int dropType;

    public Actor owner;
    public Actor[] owner2;
    public int mode;
    public int animId;
    public int[] params;
    public Actor target;
    public Actor target2;
    public static final int[][] ACTION_TABLE = {{1, 0, 2, 2}, {1, 0, 2}, {0}, {0}, {1, 0}, {1, 1, 0}, {1, 3, 2, 2},
            {1, 0, 0}, {2, 2, 1, 3, 2}, {1, 3, 2, 1}};
    public static Actor camera;
    public static Actor player;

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
                if (World.effects[j].frame == 0) {
                    int kind = this.params[20] & 0xf;
                    if (kind == 0) {
                        // Kinds 0 and 1 fire a single shot into the first free slot, inheriting a
                        // quarter of this actor's x speed (params[15] >> 2).
                        int[] tmp = {this.params[15] >> 2, -4608, 0, 0, 17, 0, 0};

                        World.effects[j].initialize(fx, fy, tmp);
                        break;
                    }
                    if (kind == 1) {
                        int[] tmp = {this.params[15] >> 2, -4608, 0, 0, 14, 0, 0};

                        World.effects[j].initialize(fx, fy, tmp);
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
                        World.effects[j].initialize(fx + i * 8, fy, tmp);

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
                int[] effect = {8 + World.nextRandom() % 3, 0, 1};
                // The puffs land at random spots in a 176 x 175 px area measured from the negated
                // camera position.
                new Actor(8, 19, (-camera.posX >> 8) + World.nextRandom() % 176, (-camera.posY >> 8) + World.nextRandom() % 175, effect);
            }
            World.playSound(9);
            // screenMode and shake are set inside the loop, so they stay unchanged when there are
            // no actors.
            for (i = 0; i < World.actorCount; i++) {
                World.screenMode = 2;
                World.shake(20, 20);
                Actor act;
                if (!((act = World.actors[i]).canAfford(4))) continue;
                // These types get event 200, except 10551348 and 10551349, which get 100.
                if ((((act.type == 10551332) || (act.type == 10551333) || (act.type == 10551336)
                        || (act.type == 10551337) || (act.type == 12648487) || (act.type == 12648490)
                        || (act.type == 10551339) || (act.type == 10551340) ||

                        (act.type == 12648496) || (act.type == 10551348) || (act.type == 10551349)))) {
                    if ((act.type == 10551348) || (act.type == 10551349)) {
                        act.handleEvent(100, 0, false);
                    } else {
                        act.handleEvent(200, 0, false);
                    }
                }
                // Type 10551342 takes three events of 100, at offsets -6400, 6400 and 0 (±25 px).
                if ((act.type == 10551342)) {
                    act.handleEvent(100, -6400, false);
                    act.handleEvent(100, 6400, false);
                    act.handleEvent(100, 0, false);
                }
                if (act.type == 7) {
                    // Removes type-7 actors whose params[4] is 10 or 21. updateBossEffects spawns
                    // type 7 with params[4] 10.
                    if (act.params[4] == 10 || act.params[4] == 21) {
                        World.removeActor(act);
                    }
                }
            }
            this.params[22]--;
            World.dirtyFlags |= 0x100000;
        }

        // Any non-zero params[19] skips the homing shot. The block above still ran.
        if (this.params[19] != 0) {
            return;
        }
        // Lock on to the nearest eligible enemy that is not below the player
        Actor nearest = null;
        int minDist = -1;

        for (int j = 0; j < World.enemyCount; j++) {
            Actor cand;
            if (!((cand = World.enemies[j]).canAfford(4))) continue;
            if (((cand.type == 10551332) || (cand.type == 10551333) || (cand.type == 10551339)
                    || (cand.type == 10551342) || (cand.type == 10551340) || (cand.type == 10551336)
                    || (cand.type == 10551337) || (cand.type == 10551341)

                    || (cand.type == 10551348) || (cand.type == 10551349))) {
                if (cand.posY <= player.posY) {
                    if (cand.state == 2)
                        continue;
                    int lockonmall = World.abs(player.posX - cand.posX) + World.abs(player.posY - cand.posY);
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
            World.dirtyFlags |= 0x100000;
        }

    }

    private void updatePosition() {
        setAnimation(16);
        this.cooldown = 0;
        World.dirtyFlags |= 0x20000;

        // Clamped to [8192, (levelWidth << 12) - 6144], i.e. 32 px from the left edge and 24 px
        // from the right.
        this.posX = (int) (this.posX + this.params[15]);
        if (this.posX > (World.levelWidth << 12) - 6144) {
            this.posX = (int) ((World.levelWidth << 12) - 6144);
        }
        if (this.posX < 8192) {
            this.posX = 8192;
        }

        this.posY = (int) (this.posY + this.params[16]);
        // The vertical range runs from 16 px (4096) past -levelHeight to 159 px (44800 - 4096)
        // past it.
        if (this.posY > -World.levelHeight + 44800 - 4096) {
            this.posY = (int) (-World.levelHeight + 44800 - 4096);
        }

        if (this.posY < -World.levelHeight + 4096) {
            this.posY = (int) (-World.levelHeight + 4096);
        }

        // Each listed params[19] value adds puffs. At 6 both speeds are zeroed, so the drift
        // stops.
        if (this.params[19] == 10) {
            World.playSound(-2);

            int[] effect = {8 + World.nextRandom() % 3, 0, 1};

            new Actor(8, 19, (this.posX >> 8) - 10, this.posY >> 8, effect);
        } else if (this.params[19] == 8) {
            int[] effect = {8 + World.nextRandom() % 3, 0, 1};

            new Actor(8, 19, (this.posX >> 8) + 10, (this.posY >> 8) + 20, effect);
        } else if (this.params[19] == 6) {
            int[] effect = {8 + World.nextRandom() % 3, 0, 1};

            new Actor(8, 19, (this.posX >> 8) - 10, this.posY >> 8, effect);
            this.params[15] = 0;
            this.params[16] = 0;
        } else if (this.params[19] == 4) {
            int[] effect = {8 + World.nextRandom() % 3, 0, 1};

            new Actor(8, 19, (this.posX >> 8) + 10, (this.posY >> 8) + 20, effect);
        }
        if (this.params[19] == 1) {
            int[] effect = {8 + World.nextRandom() % 3, 0, 1};

            new Actor(8, 19, this.posX >> 8, this.posY >> 8, effect);

            World.shake(16, 16);
        }
        if (this.params[19] == 0) {
            int[] effect = {8 + World.nextRandom() % 3, 0, 1};

            new Actor(8, 19, (this.posX >> 8) - 7, (this.posY >> 8) - 10, effect);

            int[] effect2 = {8 + World.nextRandom() % 3, 0, 1};

            new Actor(8, 19, (this.posX >> 8) + 8, (this.posY >> 8) + 9, effect2);
        }
        // Setting params[19] to -1 keeps every branch above from matching again. phase2 counts the
        // remaining lives, and at 0 the actor goes to state 2.
        if (isAnimationDone()) {

            if (this.target != null) {
                World.removeActor(this.target);
                this.target = null;
            }

            int[] effect = {8 + World.nextRandom() % 3, 0, 1};

            new Actor(8, 19, this.posX >> 8, this.posY >> 8, effect);
            this.params[19] = -1;
            this.phase2 -= 1;
            // |= -1 sets every dirty bit.
            World.dirtyFlags |= -1;
            if (this.phase2 == 0) {
                this.state = 2;
            } else {
                // Respawn at the screen position with reset player power-ups
                this.cooldown = 100;
                World.bossShield = 100;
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
     * Returns true on every path. Hits are ignored in state 2, while paused, and while timer is
     * above 0. A survived hit sets timer to 20, so hits stay ignored until timer is back to 0.
     * cooldown works as hit points here. Zero or negative damage still plays the sound and shakes,
     * but skips the flash.
     */
    private boolean takeDamage(int damage) {
        if (this.state == 2) {
            return true;
        }
        if (World.paused) {
            return true;
        }
        if (this.timer > 0) {
            return true;
        }

        World.playSound(-2);
        this.cooldown -= damage;
        if (damage > 0) {
            World.hitFlash = 3;
            World.dirtyFlags |= 0x20000;
        }
        World.shake(8, 8);

        World.playSound(-2);

        // At cooldown <= 0 the actor enters state 4 with a random drift and params[19] set to 30.
        if (this.cooldown <= 0) {
            int[] effect = {8 + World.nextRandom() % 3, 0, 0};

            new Actor(8, 19, this.posX >> 8, this.posY >> 8, effect);
            this.state = 4;
            int i;

            // Random non-zero drift in -2..2
            i = -2 + (World.nextRandom() & 3);

            // nextRandom() & 3 is 0..3 even for a negative random, so i starts in -2..1. The
            // increment lifts 0 and 1 to 1 and 2, which leaves -2, -1, 1, 2.
            if (i >= 0) {
                i++;
            }
            // Because + binds tighter than <<, this stores (i - 2) << 8. For i of -2, -1, 1 or 2
            // that gives -1024, -768, -256 or 0.
            this.params[15] = -2 + i << 8;
            int j;

            j = -2 + (World.nextRandom() & 3);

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

        // Removed when left of 0, right of levelWidth << 12, or more than 175 px (44800) below the
        // floor's negated posY.
        if ((this.posX < 0) || (this.posX > World.levelWidth << 12) || (this.posY > -World.floor.posY + 44800)) {

            World.removeActor(this);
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
                    if (World.abs(difX) > World.abs(difY)) {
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
                        int moduY = World.abs(player.posX - this.posX) + World.abs(player.posY - this.posY);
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
                            setAnimation(24 - World.abs(this.animId % 2));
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

                            setAnimation(24 - World.abs(this.animId % 2));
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

                            setAnimation(24 - World.abs(this.animId % 2));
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
            World.removeActor(this);
        }
        if ((this.posX >= 0) && (this.posX <= World.levelWidth << 12)
                && (this.posY <= -World.floor.posY + 44800)) {
        } else {
            World.removeActor(this);
        }
    }

    private void updateBossPhases() {
        int i;

        if (this.state == 4) {

            // subState 0 is excluded because owner2 is not allocated until then. A dead part 1 is
            // dropped, so the later null checks take the one-part path.
            if ((this.subState != 0) && (this.owner2[1] != null) && (this.owner2[1].state == 2)) {
                this.owner2[1] = null;
            }

            if (this.subState == 0) {
                // Slot 0 holds 10551348, slot 1 holds 10551349, and slot 2 stays null. params[5]
                // counts the horizontal passes left before the vertical move.
                this.owner2 = new Actor[3];

                this.owner2[0] = new Actor(10551348, 21, this.posX >> 8, (this.posY >> 8) + 0, null);
                this.owner2[0].owner = this;

                this.owner2[1] = new Actor(10551349, 21, this.posX >> 8, (this.posY >> 8) + 0, null);
                this.owner2[1].owner = this;

                this.owner2[2] = null;
                this.params[5] = 2;

                this.subState = 1;
                this.timer = 40;
            } else if (this.subState == 1) {
                if (this.timer == 0) {
                    this.owner2[0].subState = 1;
                }

                // updateBossEffects parks subState at 4 after its first sequence and at 10 after
                // its second. Here, 4 means part 0 has finished.
                if (this.owner2[0].subState == 4) {
                    this.params[8] = 3;
                    this.params[4] = 0;
                    // Three horizontal legs from start x0: to x0 - 45 px (11520), then +90 px
                    // (23040), then back -45 px to x0. params[8] counts the legs left.
                    this.params[6] = (this.posX - 11520);
                    if (this.owner2[1] != null) {
                        this.owner2[1].subState = 1;
                        this.subState = 2;
                    } else {
                        this.subState = 3;
                        this.params[8] = 2;
                        this.params[4] = 0;
                        this.params[6] = (this.posY - 6400);
                        this.timer = 50;

                        this.owner2[0].subState = 5;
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
                    if (this.owner2[i] != null) {
                        this.owner2[i].posX += this.posX - ulo;
                    }
                }

                // While part 1 is alive, the pass ends when part 1 reaches subState 4, whether or
                // not the slide has finished.
                if (((this.owner2[1] == null) && (this.posX == this.params[6]) && (this.params[8] == 0))
                        || ((this.owner2[1] != null) && (this.owner2[1].subState == 4))) {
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

                        this.owner2[0].subState = 5;
                    } else {
                        this.subState = 1;
                        this.timer = 10;

                        this.owner2[0].subState = 1;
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
                    if (this.owner2[i] != null) {
                        this.owner2[i].posY += this.posY - romania;
                    }
                }

                // Part 0 reaching subState 10 restarts the cycle with two passes.
                if ((this.owner2[0] != null) && (this.owner2[0].subState == 10)) {
                    this.subState = 1;
                    this.timer = 10;

                    if (this.owner2[0] != null) {
                        this.owner2[0].subState = 1;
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
                    && (World.abs(World.nextRandom() % 5) == 0)) {

                int[] effect = {8 + World.abs(World.nextRandom() % 3), 0, 1};

                new Actor(8, 19, (this.posX >> 8) + World.nextRandom() % 5, (this.posY >> 8) + World.nextRandom() % 5 + 10, effect);

                World.shake(8, 8);

                return;
            }
        } else if (this.state == 2) {
            setAnimation(17);
            // The death sequence hangs on timer values 10 (parts removed) and 3 (this actor
            // removed).
            if (this.timer == 10) {
                int[] effect = {8 + World.abs(World.nextRandom() % 3), 0, 1};

                new Actor(8, 19, this.posX >> 8, this.posY >> 8, effect);

                for (i = 0; i < 7; i++) {
                    int[] effect2 = {8 + World.nextRandom() % 3, 0, 1};

                    new Actor(8, 19, (-camera.posX >> 8) + World.nextRandom() % 176, (-camera.posY >> 8) + World.nextRandom() % 175, effect2);
                }

                World.shake(16, 16);

                World.screenMode = 2;

                for (i = 0; i < 3; i++) {
                    if (this.owner2[i] != null) {
                        World.removeActor(this.owner2[i]);
                    }
                }
            }
            if (this.timer == 3) {
                int[] effect = {8 + World.abs(World.nextRandom() % 3), 0, 1};

                new Actor(8, 19, this.posX >> 8, this.posY >> 8, effect);

                for (i = 0; i < 5; i++) {
                    int[] effect2 = {8 + World.nextRandom() % 3, 0, 1};

                    new Actor(8, 19, (-camera.posX >> 8) + World.nextRandom() % 176, (-camera.posY >> 8) + World.nextRandom() % 175, effect2);
                }

                World.shake(12, 12);

                World.removeActor(this);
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
                    && (World.abs(World.nextRandom() % 5) == 0)) {

                int[] effect = {8 + World.abs(World.nextRandom() % 3), 0, 1};

                new Actor(8, 19, (this.posX >> 8) + World.nextRandom() % 5, (this.posY >> 8) + World.nextRandom() % 5 + 30, effect);
                World.shake(8, 8);
                return;
            }
        } else if (this.state == 2) {
            setAnimation(15);
        }
    }
}
