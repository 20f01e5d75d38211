/**
 * Positions and velocities use 8 fractional bits, so >> 8 turns them into pixels for spawning.
 */
public final class Actor {
    public int posX;
    public int posY;
    public int boundsTop;
    public int type;
    public int flags;
    public int frame;
    public int ammo;
    public int state;
    public int subState;
    public int timer;
    public boolean dead = false;
    public int cooldown;
    public int startX;
    public int invulnerableTime;
    public boolean dead2 = false;
    public int armor;
    public int dropType;
    public int flashCount;
    public Actor owner;
    public Actor[] children;
    public int animId;
    public int[] params;
    public Actor target;
    public Actor target2;
    public static final int[][] ACTION_TABLE = {{1, 0, 2, 2}, {1, 0, 2}, {0}, {0}, {1, 0}, {1, 1, 0}, {1, 3, 2, 2}, {1, 0, 0}, {2, 2, 1, 3, 2}, {1, 3, 2, 1}};
    public static Actor player;
    public int[] cache;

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
                Game.removeActor(this);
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
                start = owner == player ? Game.actorCount : 0;
                for (int i = start; i < Game.actorCount + 1; i++) {
                    Actor actor;
                    if (i == Game.actorCount) {
                        actor = owner;
                    } else {
                        actor = Game.actors[i];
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
        if (posY > -Game.camera.offsetY + 44800 && !canAfford(4)) {
            Game.removeActor(this);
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
                setAnimation(28 - Game.abs(animId % 2));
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
            int[] cfg = {8 + Game.random() % 3, 0, 1};
            new Actor(8, 19, posX >> 8, posY >> 8, cfg);
            int[] cfg2 = {7, 1, 1};
            new Actor(8, 19, (posX >> 8) + tx1, (posY >> 8) + ty1, cfg2);
            int[] cfg3 = {7, 1, 1};
            new Actor(8, 19, (posX >> 8) + tx2, (posY >> 8) + ty2, cfg3);
            state = 2;
            // Type 12648496 is destroyed without adding to killCount.
            if (type != 12648496) {
                Game.killCount++;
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
            if (params[1] == 0 && canAfford(4) && Game.abs(posX - player.posX) < 2560 && posY > player.posY) {
                timer = 5;
                params[1] = 1;
            } else if (params[1] == 1 && Game.abs(posX - player.posX) >= 2560 && timer < 0) {
                params[1] = 2;
            }
        }
        if (state == 1 || state == 4) {
            setAnimation(7);
        }
        if (state == 4) {
            setAnimation(7);
            Game.shakeScreen(-2);
            for (int i = 0; i < Game.actorCount; i++) {
                Game.flashScreen(20, 20);
                Actor actor = Game.actors[i];
                // Blast reach is 20480 (80 px) on each axis, a square rather than a circle.
                if (actor.canAfford(4) && (actor.type == 10551332 || actor.type == 10551333 || actor.type == 10551336 || actor.type == 10551337 || actor.type == 12648487 || actor.type == 12648490 || actor.type == 10551339 || actor.type == 10551340 || actor.type == 12648496 || actor.type == 10551342) && Game.abs(posX - actor.posX) <= 20480 && Game.abs(posY - actor.posY) <= 20480) {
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
            Game.removeActor(this);
        }
    }

    private void updateDeath() {
        if (state == 4) {
            posY += params[0];
            if (posY > -Game.camera.offsetY + 44800) {
                Game.removeActor(this);
                return;
            }
        } else if (state == 2) {
            // Drop type 1 appears only while the low four bits of player.params[20] are below 2.
            // Any other nonzero drop type always spawns.
            if (dropType != 0 && ((player.params[20] & 0xF) < 2 || dropType != 1)) {
                int[] cfg = {scaleByMode(dropType), 0, 0};
                new Actor(524304, 20, posX >> 8, posY >> 8, cfg);
            }
            Game.removeActor(this);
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
            int[] cfg = {8 + Game.random() % 3, 0, 1};
            new Actor(8, 19, posX >> 8, posY >> 8, cfg);
            int[] cfg2 = {8 + Game.random() % 3, 0, 1};
            new Actor(8, 19, posX >> 8, (posY >> 8) + 20, cfg2);
            int[] cfg3 = {8 + Game.random() % 3, 0, 1};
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
            if ((armor == 0 || armor == Game.stage)
                    && (armor != 0 || !(mode == 1 || -Game.camera.offsetY > (params[22] << 8)))) {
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
            if (!canAfford(4) && sentinel != 0 || posY > -Game.camera.offsetY + 44800) {
                if (target != null) {
                    Game.removeActor(target);
                    target = null;
                }
                Game.removeActor(this);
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
                                        int dist = Game.abs(dx) + Game.abs(dy);
                                        if (Game.abs(dx) > Game.abs(dy)) spawnType = 11;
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
                Game.removeActor(target);
                target = null;
            }
            if (dropType != 0) {
                if ((player.params[20] & 0xF) < 2 || dropType != 1) {
                    int[] cfg = {scaleByMode(dropType), 0, 0};
                    new Actor(524304, 20, posX >> 8, posY >> 8, cfg);
                    Actor p = null;
                }
            }
            Game.removeActor(this);
        }
    }

    private boolean updateRespawn(int damage) {
        if (state == 2) {
            return true;
        }
        cooldown -= damage;
        Game.shakeScreen(-2);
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
                int[] cfg = {8 + Game.random() % 3, 0, 1};
                new Actor(8, 19, posX >> 8, posY >> 8, cfg);
                if (type == 10551332) {
                    setAnimation(20);
                } else {
                    setAnimation(33);
                }
                state = 2;
                Game.killCount++;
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
