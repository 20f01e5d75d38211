public final class Actor {

    public int posX;

    public int posY;

    public int boundsTop;

    public int type;

    public int flags;

    public int frame;

    public int state;

    public int timer;

    public boolean dead = false;

    public int cooldown;

    public int startX;

    public int startY;

    public int invulnerableTime;

    public boolean dead2 = false;

    public int armor;

    public int delay;

    public int msk;

    public Actor owner;

    public Actor[] children;

    public int animId;

    public int res;

    public int laf;

    public int[] bounds;

    public int[] params;

    public Actor target;

    public Actor target2;

    public static Actor camera;

    public static Actor player;

    public static Actor firstEnemy;

    public static Actor nearby;

    public static boolean enemyNearLeft;

    public static boolean sharedFlag;

    public static boolean enabled = false;

    public static int comboTimer;

    public static int boostX;

    public static int bonusCount;

    public static int hitCount;

    public static int lastIndex = -1;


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
        if ((targetType != 2) || (targetType != 4)) {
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
            for (int i = 0; i < GameWorld.actorCount; i++) {
                Actor a;
                if ((((a = GameWorld.actors[i]).type == 9699338) || (a.type == 9764875)) || (a.type == 14)
                    || ((a.type == 524311) && ((a.type != 524311) || (target == null) || (target.type != 9764875)))
                    || (a.type == 524313) || ((a.type == 524309) && (a.state == 0)) || ((a.type == 524310) && (a.state == 0))) {
                    if (((a.type != 9764875) || ((a.state != 2) && (a.state != 11) && (a.animId != 77) && (a.state != 12) && (a.state != 3)))
                        && (a != target)) {
                        if (((a.flags & 1073741824) != 0 || a.canAfford(1)) && isValidTarget(a)) {
                            // Keeps the candidate nearest to oldX horizontally. Strict > means a
                            // tie keeps the one found first.
                            if ((walkingEnemy == null) || (GameWorld.abs(oldX - walkingEnemy.posX) > GameWorld.abs(oldX - a.posX))) {
                                walkingEnemy = a;
                            }
                        }
                    }
                }
            }
        } else if ((targetType == 20) || (targetType == 9) || (params[4] == 22)) {
            for (int i = 0; i < GameWorld.spriteCount; i++) {
                Actor a;
                if ((a = GameWorld.sprites[i]).canAfford(4)
                    && ((targetType != 20) || ((a.type & 2097152) == 0)) && (a.state != 2)
                    && isInRange(a)
                    && ((walkingEnemy == null) || (GameWorld.abs(oldX - walkingEnemy.posX) > GameWorld.abs(oldX - a.posX)))) {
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
            GameWorld.remove(this);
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
                    if (GameWorld.overlays[9] != null) {
                        spawnData[0] = 9;
                    } else if (GameWorld.overlays[10] != null) {
                        spawnData[0] = 10;
                    } else if (GameWorld.overlays[11] != null) {
                        spawnData[0] = 11;
                    }
                    // spawning is 0 only around the first constructor and activate, then back to 1
                    // before the icon actor is made.
                    GameWorld.spawning = 0;
                    if (oldX < curX) {
                        // Entering from the left puts it a few 256-unit steps inside the cell's
                        // left edge; entering from the right puts it 256 inside the right edge.
                        // The Y jitter is -1024..768.
                        posX = (x << 12) + ((2 + GameWorld.random() % 5) << 8);
                        posY += (-4 + (GameWorld.random() & 7)) << 8;
                        spawnData[3] = 27 + (GameWorld.random() & 1);
                    } else {
                        posX = ((x + 1) << 12) - 256;
                        posY += (-4 + (GameWorld.random() & 7)) << 8;
                        spawnData[3] = 24 + (GameWorld.random() & 1);
                    }
                    new Actor(524294, -1, posX >> 8, posY >> 8, spawnData).activate();
                    GameWorld.spawning = 1;
                    int[] icon = new int[]{2, 0, 1};
                    new Actor(8, 5, posX >> 8, posY >> 8, icon);
                    GameWorld.remove(this);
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
            GameWorld.remove(this);
        }
    }

    private void moveStep() {
        if (Actor.player.type == 9699338) {
            if (state == 1) {
                GameWorld.remove(this);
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
            GameWorld.remove(this);
            return;
        }
        if (params[4] == 20) {
            // A climb of more than 32768 units (8 cells) ends a type 20 projectile.
            if (startY - posY > 32768) {
                int[] icon = {2, 0, 1};
                new Actor(8, 19, posX >> 8, posY >> 8, icon);
                GameWorld.remove(this);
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
        GameWorld.setMusic(-2);
        int[] icon = {4, 0, 1};
        new Actor(8, 5, posX >> 8, posY >> 8, icon);
        int[] bounds = new int[4];
        // The burst box reaches 3 cells (12288 units) each side. Later it shrinks by 2 cells per
        // side, so the player is only hit within 1 cell.
        bounds[0] = posX - 4096 * 3;
        bounds[1] = posY - 4096 * 3;
        bounds[2] = posX + 4096 * 3;
        bounds[3] = posY + 4096 * 3;
        for (int i = 0; i < GameWorld.spriteCount; i++) {
            Actor a = GameWorld.sprites[i];
            if (boundsIntersect(bounds, a.computeBounds())) {
                // The direction argument is 0 when the actor lies right of the burst.
                a.handleEvent(0x46, posX < a.posX ? 0 : 1, 6);
            }
        }
        for (int i = 0; i < GameWorld.actorCount; i++) {
            Actor a;
            if (((a = GameWorld.actors[i]).type == 14) && a.canAfford(4)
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
               && (mapY < GameWorld.mapHeight)) {
            mapY++;
        }
        // These locals shadow the startX and startY fields, which stay unchanged.
        int startY = ((mapY << 12) + ((4 + (GameWorld.random() & 3)) << 8));
        int startX = (posX + ((-2 + (GameWorld.random() & 3)) << 8));
        int[] spawnData = {GameWorld.randomKind(), -1, -1, 26, 0, 1, 0};
        GameWorld.spawning = 0;
        new Actor(524294, -1, startX >> 8, startY >> 8, spawnData).activate();
        GameWorld.spawning = 1;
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
                GameWorld.remove(this);
                // heldActor must not keep pointing at a removed actor.
                if (GameWorld.heldActor == this) {
                    GameWorld.heldActor = null;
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
                for (int i = 0; i < GameWorld.actorCount; i++) {
                    Actor a;
                    int[] other = (a = GameWorld.actors[i]).computeBounds();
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
            GameWorld.remove(this);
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
                    setAnimation(8 + (GameWorld.random() % 3));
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
            GameWorld.remove(this);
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
                    GameWorld.remove(this);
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
                && ((cooldown <= 0) || ((posY >> 12) - 3 >= GameWorld.mapHeight))) {
                cooldown = 0;
                setPhase(133, 2);
            }
            switch (state) {
            case 1:
                updateBaseState();
                return;
            case 2:
                fallDown();
                return;
            case 3:
                jump();
                break;
            case 4:
                sleep();
                return;
            case 5:
                flee();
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
        if ((((GameWorld.inputHeld & 2304) == 0)
             && ((GameWorld.inputPressed & 2304) == 0)) || (animId != 16)) {
            if ((((GameWorld.inputHeld & 1) != 0)
                 || ((GameWorld.inputPressed & 1) != 0))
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
                    GameWorld.colorMask |= -65536;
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
             || (GameWorld.abs(posX - firstEnemy.posX) > 3 * 4096)
             || ((firstEnemy.state == 12) && (params[16] == 1)))
            && ((nearby == null) || (GameWorld.abs(posX - nearby.posX) > 3 * 4096)
                || ((nearby.state == 12) && (params[16] == 1)))) {
            for (int i = 0; i < GameWorld.pickupCount; i++) {
                Actor a;
                if ((a = GameWorld.pickups[i]).canAfford(4)
                    && (GameWorld.abs(posY - a.posY) < 4096) && (a.state == 0)) {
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

}
