// Game actor: position, state and the per-type behaviour run each frame.
public final class Actor {
    public int posX;
    public int posY;
    public int speedX;
    public int type;
    public int flags;
    public int speedY;
    public int state;
    public int timer;
    public boolean removed = false;
    public int cooldown;
    public Actor parent;
    public Actor[] children;
    public int animId;
    // Current animation frame and the tick within it
    public int animFrame;
    public int animTick;
    public int[] params;
    public Actor target;
    public Actor target2;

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

        // A hit of 0 ticks still shakes the screen and may start a reaction.
        cooldown -= ticks;
        if (ticks > 0) {
            GameWorld.repaintFlags |= 0xffff0000;
            params[10] = 0;
        }

        GameWorld.shakeScreen(-2);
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
        for (int j = 0; j < GameWorld.enemyCount; j++) {
            Actor ni = GameWorld.enemies[j];
            // Skipped: flag 0x800000, states 2, 3 and 8, animation 55, and actors failing
            // canAfford(1) unless flag 0x40000000 is set. Actors with cooldown at 0 or below are
            // also skipped, unless in state 12.
            if ((ni.flags & 0x800000) != 0 || ni.state == 3 || ni.state == 8 || ni.state == 2 || ni.animId == 55 || ((ni.flags & 0x40000000) == 0 && !ni.canAfford(1)) || ni.state != 12 && ni.cooldown <= 0) {
                continue;
            }
            dx = player.posY - ni.posY;
            // dx holds the vertical gap here. Close range accepts one cell (4096 units), otherwise
            // three cells (12288).
            if (closeRange ? (GameWorld.abs(dx) > 4096) : (GameWorld.abs(dx) > 12288)) {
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
        for (int j = 0; j < GameWorld.wallCount; j++) {
            Actor ni = GameWorld.walls[j];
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
        for (int k = 0; k < GameWorld.doorCount; k++) {
            Actor na = GameWorld.doors[k];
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
            if (firstEnemy != null && (na.posX - player.posX >> 8) * (na.posX - firstEnemy.posX >> 8) < 0 && GameWorld.abs(na.posY - player.posY) < 12800) {
                blocked = true;
            }
            if (firstEnemy == null && !player.isBehind(na) && GameWorld.abs(na.posX - player.posX) < 12288 && GameWorld.abs(na.posY - player.posY) < 12800) {
                blocked = true;
            }
            if (nearby != null && (na.posX - player.posX >> 8) * (na.posX - nearby.posX >> 8) < 0 && GameWorld.abs(na.posY - player.posY) < 12800) {
                enemyNearRight = true;
            }
            if (nearby == null && player.isBehind(na) && GameWorld.abs(na.posX - player.posX) < 12288 && GameWorld.abs(na.posY - player.posY) < 12800) {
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
    private static void boostPlayerEnergy() {
        if (GameWorld.gameMode == 2) {
            return;
        }

        GameWorld.repaintFlags |= 0x200000;
        player.params[23] += 10;
        // Example: 95 + 10 = 105 is capped to 100.
        if (player.params[23] > 100) {
            player.params[23] = 100;
        }
    }

    // Spends 70 energy on the special move when more than that is stored.
    private boolean tryJump() {
        // Needs strictly more than 70: 75 leaves 5, while exactly 70 fails.
        if (params[23] > 70) {
            // A nearby target within 36864 (nine cells) is linked to this actor and put into phase
            // 91.
            if (nearby != null && GameWorld.abs(nearby.posX - posX) < 36864) {
                nearby.linkTo(this);
                nearby.applyPhase(91, 2, false);
            }
            applyPhase(101, 1, false);
            GameWorld.repaintFlags |= 0x200000;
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
                // nextRandom() & 15 gives 0–15, so x lies 16 to 31 units right of cameraX >> 8, or
                // 145 to 160 when bit 0 of params[4] is set.
                target = new Actor(9764875, 1, (GameWorld.cameraX >> 8) + 16 + (GameWorld.nextRandom() & 15), posY >> 8, params);
            } else {
                target = new Actor(9764875, 1, (GameWorld.cameraX >> 8) + 176 - 16 - (GameWorld.nextRandom() & 15), posY >> 8, params);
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
            // The scan stops at the first cell for which isPassableKind is true, or at mapRows
            // when there is none.
            for (row = posY >> 12; row < GameWorld.mapRows &&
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
            if (GameWorld.abs(posX - params[0]) < 4096 || GameWorld.abs(posX - player.posX) < 4096) {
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
            if (animFrame == 1 && animTick == 0) {
                int[] dmgArea = new int[4];
                dmgArea[0] = posX - 8192;
                dmgArea[1] = posY - 8192;
                dmgArea[2] = posX + 8192;
                dmgArea[3] = posY + 8192;
                for (int u = 0; u < GameWorld.objectCount; u++) {
                    Actor obj = GameWorld.objects[u];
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
                            GameWorld.abs(posX - obj.posX) < 8192 &&
                            GameWorld.abs(posY - obj.posY) < 8192 &&
                            obj.state != 3) {
                        obj.target2 = null;
                        obj.handleEvent(0, posX < player.posX ? 0 : 1, 8);
                    }
                }
                // The player is hit within three cells across, from 12288 above to 4096 below its
                // posY.
                if (GameWorld.abs(posX - player.posX) < 12288 && posY > player.posY - 12288 &&
                        posY < player.posY + 4096) {
                    player.handleEvent(20, posX < player.posX ? 0 : 1, 8);
                }
            }
            if (isAnimationDone()) {
                GameWorld.removeObject(this);
                GameWorld.destroyedCount++;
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
            for (int u = 0; u < GameWorld.objectCount; u++) {
                Actor obj = GameWorld.objects[u];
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
            GameWorld.hitCount++;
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
        int r4 = GameWorld.frameCounter + params[1];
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
            GameWorld.queueEvent(247, params[4]);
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
            GameWorld.queueEvent(247, params[4]);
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
            GameWorld.queueEvent(247, params[4]);
        }
    }

    // Unless in state 4, pushes the player, enemies and type-14 objects away,
    // then plays the animation for the current state.
    private void updateRecovery() {
        if (state != 4) {
            // 6144 is one and a half cells.
            pushAside(player, 6144);
            for (int j = 0; j < GameWorld.enemyCount; j++) {
                Actor ni = GameWorld.enemies[j];
                if (ni.canAfford(1)) {
                    pushAside(ni, 6144);
                }
            }
            for (int u = 0; u < GameWorld.objectCount; u++) {
                Actor obj = GameWorld.objects[u];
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
            for (int j = 0; j < GameWorld.enemyCount; j++) {
                Actor ni = GameWorld.enemies[j];
                // Unlike updateRecovery, this skips enemies in state 3.
                if (ni.canAfford(1) && ni.state != 3) {
                    pushAside(ni, 6144);
                }
            }
            for (int u = 0; u < GameWorld.objectCount; u++) {
                Actor obj = GameWorld.objects[u];
                if (obj.type == 14 && obj.canAfford(1)) {
                    pushAside(obj, 6144);
                }
            }
            setAnimation(29);
            return;
        }
        setAnimation(30);
        if (isAnimationDone()) {
            GameWorld.removeObject(this);
        }
    }
}
