/**
 * Positions are fixed point with 4096 units per map cell, and posY >> 12 is the foot row. Flag bit
 * 0 is the facing: clear looks toward increasing x.
 */
public final class Actor {

    public int posX, posY, boundsTop, boundsBottom;

    public int type;

    public int flags;

    public int frame;

    public int state;

    public int subState;

    public boolean removed = false;

    public int cooldown;

    public Actor partner;

    public int timer;

    public AnimationSet anim;

    public int animId;

    public int animStep;

    public int energy;

    public int[] stateData;

    public static Actor primary;

    public static Actor secondary;

    public static boolean locked;

    public static boolean enabled = false;

    public static int scrollLeft;

    public static int scrollTop;

    public static int scrollRight;

    public static int scrollBottom;

    public static int selectedIndex = -1;

    public int[] savedData;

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
            if (!hasFloor && stateData[7] != 1) {
                // The first tick with no floor ahead plays animation 42 and counts it in
                // stateData[12]. The next tick resets the count and calls tryStepUp, clearing bit
                // 25 if that fails. When stateData[7] is 1, this branch is skipped.
                if (stateData[12] < 1) {
                    setAnimation(42);
                    stateData[11] = 42;
                    state = 5;
                    stateData[12]++;
                } else {
                    stateData[12] = 0;
                    posX = footX << 12;
                    if (!tryStepUp()) {
                        flags &= 0xfdffffff; // clear bit 25
                    }
                }
                return 1;
            }
            stateData[12] = 0;
            return 0;
        }

        posX = footX << 12;
        // handleCollision stores the take-off posY in stateData[3]. Still being at that height
        // leads to phase 42; otherwise the actor stands.
        if (posY == stateData[3]) {
            setPhase(42, 1);
        } else {
        	state = 1;
            flags &= 0xfdffffff; // clear bit 25
        }
        return 6;
    }

    private void updateStand() {
        if ((GameWorld.keysPressed & 0x4020) != 0) {
            applyMovement();
        } else {
            // stateData[11] keeps animation 42 chosen in climbStep, so that animation is replayed
            // on the next tick.
            setAnimation(stateData[11]);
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
        if ((GameWorld.keysPressed & 0x4020) != 0) {
            applyMovement();
        } else {
            setAnimation(2);
            if (climbStep() != 0) return;
            boolean blocked = checkLedge(isAnimationDone());
            if (blocked)
                return;
            boolean touching = Actor.isTouching(GameWorld.keysPressed, flags);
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
        	stateData[21]++;
            // stateData[21] counts ticks of key group B, and the fourth tick switches to state 8.
            // Any tick without it resets the count.
            if (stateData[21] >= 4) {
                state = 8;
            }
        } else {
        	stateData[21] = 0;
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
        posY += 256 + stateData[4];
        // Speed reaches the 3072 cap after six ticks, so one tick drops at most 256 + 3072 = 3328.
        // That is under one 4096-unit cell, so the floor probes below cannot skip a row.
        stateData[4] += 512;
        if (stateData[4] > 3072) stateData[4] = 3072;

        int footX = posX + 0x800 >> 12;
        int footY = posY >> 12;
        int targetRow = footY - 3;

        // Fell past the last row of the map.
        if (targetRow >= GameWorld.mapBottomRow) {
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
        if (posY - stateData[3] > 24576) {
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
        if (stateData[9] == 0 && animId != 119) {
            if (!isPassableKind(cellAt(footX, footY + 1)) && !isMarkerKind(cellAt(footX, footY + 1))
                    || !isPassableKind(cellAt(footX - 1, footY + 1)) && !isMarkerKind(cellAt(footX - 1, footY + 1))) {
                // Nothing under one of the feet: fall.
                int speed = stateData[4];
                posY += speed + 256;
                int nextSpeed = speed + 512;
                if (nextSpeed > 3072) {
                    nextSpeed = 3072;
                }
                stateData[4] = nextSpeed;
                int newFootY = posY >> 12;
                // The falling rules match sleep, except that landing on both feet returns to the
                // state saved in subState.
                if (newFootY - 3 >= GameWorld.mapBottomRow) {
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
                if (posY - stateData[3] > 24576) {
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

    private static void clearTimers() {
        if (enabled) {
            // This runs once: clearing enabled makes repeat calls do nothing until enabled is set
            // again.
            GameWorld.pendingMode = 3;
            GameWorld.pendingShift = -4;
            enabled = false;
        }
    }

    private int chooseTarget() {
        if (tryLatchOn()) {
            return 0;
        }
        if (stateData[10] == 1) {
            for (int slot = 0; slot < GameWorld.targetCount; slot++) {
                Actor player = GameWorld.targets[slot];
                if (!player.canAfford(1)) continue;
                if (!isBehind(player)) continue;
                // The target must be under 12800 (just over three cells) from a point one cell
                // below the actor, and at most 6144 (1.5 cells) away in x. The actor is then put
                // exactly 6144 from the target, on the side it faces the target from.
                if (GameWorld.abs(player.posY - (posY + 4096)) >= 12800) continue;
                int dx = GameWorld.abs(player.posX - posX);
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
        if (stateData[22] == 0 || subState == 4) {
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
                stateData[22] = 0;
            }
            return;
        }

        // Blocked ahead: start falling.
        boolean aheadHead = isPassableKind(cellAt(aheadX, footY));
        boolean aheadMid = isPassableKind(cellAt(aheadX, footY - 1));
        if (aheadHead || aheadMid) {
            posX = footX << 12;
            stateData[22] = 0;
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
            stateData[22] = 0;
            return;
        }

        switch (phase) {
            case 19:
                if (animStep == 1) {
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
                        boolean hasMarkersNearby = stateData[7] == 0;
                        if (hasMarkersNearby) {
                            stateData[4] = 0;
                            state = 4;
                            flags &= 0xfdfdffff; // clear bits 17 and 25
                            stateData[22] = 0;
                            return;
                        }
                    }
                }

                // Phase 19 ends by standing. Phase 109 below ends by falling whether or not
                // markers were found.
                if (isAnimationDone()) {
                    state = 1;
                    stateData[22] = 0;
                    return;
                }
                break;
            case 109:
                if (animStep == 1) {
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
                        stateData[4] = 0;
                        state = 4;
                        flags &= 0xfdfdffff; // clear bits 17 and 25
                        stateData[22] = 0;
                        return;
                    }
                }

                if (isAnimationDone()) {
                    stateData[4] = 0;
                    state = 4;
                    flags &= 0xfdfdffff; // clear bits 17 and 25
                    stateData[22] = 0;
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
    private static boolean isBlocked(int keys, int flags) {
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
            blocksExceptStartPhase18 = animStep != 4 && animStep != 3;
        } else if (animId == 18) {
            blocksExceptStartPhase18 = animStep != 2;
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
        boolean blockedFront = (GameWorld.keysHeld & 0x404) != 0;
        boolean blockedBack  = (GameWorld.keysHeld & 0x900) != 0;
        boolean blockedUp = (GameWorld.keysPressed & 0x1012) != 0;
        boolean blockedDown = (GameWorld.keysPressed & 0x2048) != 0;

        if (blockedBack) {
        	stateData[21]++;
        } else {
        	stateData[21] = 0;
        }
        // stateData[21] counts ticks with keys 0x900 held. From the fourth tick on, the body uses
        // animation 46 and moves a whole cell per tick instead of half a cell.
        if (stateData[21] >= 4) {
        	setAnimation(46);
        } else {
        	setAnimation(44);
        }
        flags |= 0x20000000; // set bit 29
        if (blockedFront) {
        	if (isMarkerKind(cellAt(posX >> 12, (posY >> 12) - 3)) || isBlockingKind(cellAt(posX >> 12, (posY >> 12) - 3))) {
        		animStep++;
        		// Frames step forward and wrap at frameCounts of the current animation. posY only
        		// rises when the cell above is a marker.
        		if (animStep >= this.anim.frameCounts[this.animId]) {
        			animStep = 0;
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
        		if (stateData[21] >= 4) {
            		animStep = 0;
            		if (isMarkerKind(cellAt(posX >> 12, (posY >> 12) + 1))) {
            			posY += 4096;
            		}
        		} else {        		
            		// Moving down plays the frames backward, wrapping to the last frame.
            		animStep--;
            		if (animStep < 0) {
            			animStep = this.anim.frameCounts[this.animId] - 1;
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
                stateData[4] = 0;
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
                stateData[22] = 1;
                subState = 2;
                flags &= 0xdfffffff; // clear bit 29
                // The take-off height feeds the six-row limit in sleep and updateDrop and the
                // height test in climbStep.
                stateData[3] = posY;
            }
        } else if (blockedDown) {
            int footX = posX + 0x800 >> 12;
            int footY = posY >> 12;
            boolean frontTop = isPassableKind(cellAt(footX + 2, footY - 2));
            boolean frontBottom = isPassableKind(cellAt(footX + 2, footY - 1));
            if (!frontTop && !frontBottom) {
                flags &= ~1; // sets the direction.
                state = 9;
                stateData[22] = 1;                
                subState = 2;
                flags &= 0xdfffffff; // clear bit 29
                stateData[3] = posY;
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
        for (int slot = 0; slot < GameWorld.actorCount; slot++) {
            Actor target = GameWorld.actors[slot];
            if (target.type != 9764875)
                continue;
            if (GameWorld.abs(posX - target.posX) >= 2 << 12)
                continue;
            if (GameWorld.abs(posY - target.posY) >= 1 << 12)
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
        if ((GameWorld.keysPressed & 1028) != 0) {
            this.strikeOpponent();
            return;
        }
        if ((GameWorld.keysPressed & 2304) != 0) {
            this.state = 1;
            return;
        }

        // This is the same probe as strikeOpponent, but without canStandAt or the fallback phase
        // 26. With no match, the position is restored and the state is unchanged.
        if ((GameWorld.keysPressed & 16416) != 0) {
            if ((flags & 1) == 0) {
                posX += 2 << 12;
            } else {
                posX -= 2 << 12;
            }

            posY -= 4 << 12;

            boolean combatLinked = false;
            for (int i = 0; i < GameWorld.actorCount; ++i) {
                Actor other = GameWorld.actors[i];
                if (other.type != 9764875) {
                    continue;
                }
                if (GameWorld.abs(posX - other.posX) >= 2 << 12) {
                    continue;
                }
                if (GameWorld.abs(posY - other.posY) >= 1 << 12) {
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
                other.startPhase(56, 4, true);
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
}
