public final class Actor
{
    public int posX;
    public int posY;
    public int boundsTop;
    public int type;
    public int flags;
    public int frame;
    public int state;
    public int subState;
    public int timer;
    public boolean dead = false;
    public int cooldown;
    public boolean dead2 = false;
    public Actor owner;
    public Actor[] children;
    public Animation anim;
    public int animId;
    public int fireDelay;
    public int delay;
    public int[] params;
    public Actor target;
    public Actor target2;
    // Action sequences stepped through by updateState2: 0 = stand, 1 = attack, 2 = advance, 3 = charge
    public static final int[][] ACTION_TABLE = new int[][]{{1, 0, 2, 2}, {1, 0, 2}, {0}, {0}, {1, 0}, {1, 1, 0}, {1, 3, 2, 2}, {1, 0, 0}, {2, 2, 1, 3, 2}, {1, 3, 2, 1}};
    public static Actor camera;
    public static Actor player;
    public static Actor firstEnemy;
    public static Actor nearby;
    public static boolean blocked;
    public static boolean enemyNearRight;
    public static boolean enabled = false;
    public static int sharedCombo;
    public static int sharedDelay;
    public static int lastIndex = -1;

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
        // Pending score in params[21] is paid once with a 100 bonus, then cleared.
        if (this.params[21] > 0) {
            final int[] array = this.params;
            final int n4 = 21;
            GameWorld.addScore(array[n4] + 100, 1);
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
            if (this.posX < -GameWorld.focus.posX + this.params[26] || this.posX > -GameWorld.focus.posX + 45056 - this.params[26]) {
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
                        // While sharedCombo is positive, this entry is retried every 10 ticks
                        // without advancing; subState 2 sets it to 10 when its attack ends, which
                        // holds off the other attackers.
                        if (Actor.sharedCombo <= 0 && Actor.player.params[16] == 0) {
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
                            Actor.sharedDelay = 15;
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
                    Actor.sharedCombo = 10;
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
                // The grab range is 10240, two and a half cells, measured through GameWorld.scale.
                if (GameWorld.scale(Actor.player.posX - this.posX) < 10240) {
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
                    if ((Actor.player.flags & 0x20000) != 0x0 && (Actor.player.animId != 20 || GameWorld.scale(Actor.player.posX - this.posX) >= 18944) && Actor.player.params[16] == 0 && this.isBehind(Actor.player)) {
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
                    if (this.isBehind(Actor.player) && GameWorld.scale(Actor.player.posX - this.posX) < 12288) {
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
                if (this.fireDelay == 7 && this.isBehind(Actor.player) && GameWorld.scale(Actor.player.posX - this.posX) < 12288) {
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
        // killCount rises on every hit from a source targeting the player, not only the final one.
        // The energy boost comes only with the hit that empties cooldown.
        if (this.target2 != null && this.target2.target == Actor.player) {
            ++GameWorld.killCount;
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
            if (this.params[31] >= 2 + GameWorld.difficulty) {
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
        // These slots are cooldowns that run below zero. params[17] is set to 6 after shake(16),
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
            for (int i = 0; i < GameWorld.actorCount; ++i) {
                final Actor actor5 = GameWorld.actors[i];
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
                            this.hitByHazard(20);
                        }
                        else {
                            this.hitByHazard(70);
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
        // While the world is paused, the actor is drawn toward the level centre; levelWidthTiles
        // << 11 is half the width in 4096-unit cells.
        if (GameWorld.paused) {
            if (this.posX > GameWorld.levelWidthTiles << 11) {
                n2 = -GameWorld.scale(n2);
            }
            else {
                n2 = GameWorld.scale(n2);
            }
        }
        this.posX += n2;
        if (!GameWorld.paused) {
            // x is kept between 8192 and 6144 short of the right edge. A 20-cell level allows 8192
            // to 75776.
            if (this.posX > (GameWorld.levelWidthTiles << 12) - 6144) {
                this.posX = (GameWorld.levelWidthTiles << 12) - 6144;
            }
            if (this.posX < 8192) {
                this.posX = 8192;
            }
        }
        else if ((n2 > 0 && this.posX > GameWorld.levelWidthTiles << 11) || (n2 < 0 && this.posX < GameWorld.levelWidthTiles << 11)) {
            // Reaching or passing the centre snaps to it and stops horizontal motion.
            this.posX = GameWorld.levelWidthTiles << 11;
            n2 = 0;
        }
        // With no direction held, speed decays by 2304 a frame and never changes sign. For
        // example, 5000 becomes 2696, then 392, then 0.
        if (!paused && !GameWorld.paused) {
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
            final int scale = GameWorld.scale(n2);
            if (this.animId == 2 || GameWorld.paused) {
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
        if (!GameWorld.paused) {
            // The vertical range follows the scroll: 4096 inside the top and bottom of a
            // 44800-high view.
            if (this.posY > -GameWorld.scrollY + 44800 - 4096) {
                this.posY = -GameWorld.scrollY + 44800 - 4096;
            }
            if (this.posY < -GameWorld.scrollY + 4096) {
                this.posY = -GameWorld.scrollY + 4096;
            }
        }
        // While paused, vertical decay runs only until x is parked at the centre; after that, the
        // upward push below takes over.
        if (!paused && (!GameWorld.paused || this.posX != GameWorld.levelWidthTiles << 11)) {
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
            final int scale2 = GameWorld.scale(n3);
            if (this.animId == 5 || this.animId == 13) {
                n3 = scale2 + 3328;
                if (n3 > 3328) {
                    n3 = 3328;
                }
            }
            else if (this.animId == 1 || this.animId == 9 || GameWorld.paused) {
                n3 = -scale2 - 3328;
                // The paused lift is capped at 3840 instead of 3328.
                if (GameWorld.paused) {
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
        // Every input reads false while GameWorld.paused is set.
        final boolean b = ((GameWorld.inputMask & 0x4020) != 0x0 || GameWorld.altInput) && GameWorld.paused ^ true;
        final boolean b2 = (GameWorld.inputMask & 0x1) != 0x0 && GameWorld.paused ^ true;
        final boolean b3 = (GameWorld.inputMask & 0x4020) != 0x0 && GameWorld.paused ^ true;
        final boolean b4 = (GameWorld.inputMask & 0x404) != 0x0 && GameWorld.paused ^ true;
        final boolean b5 = (GameWorld.inputMask & 0x900) != 0x0 && GameWorld.paused ^ true;
        final boolean b6 = (GameWorld.inputMask & 0x1010) != 0x0 && GameWorld.paused ^ true;
        final boolean b7 = (GameWorld.inputMask & 0x2040) != 0x0 && GameWorld.paused ^ true;
        final boolean b8 = (GameWorld.inputMask & 0x2) != 0x0 && GameWorld.paused ^ true;
        final boolean b9 = (GameWorld.inputMask & 0x8) != 0x0 && GameWorld.paused ^ true;
        final boolean b10 = (GameWorld.inputMask & 0x80) != 0x0 && GameWorld.paused ^ true;
        final boolean b11 = (GameWorld.inputMask & 0x200) != 0x0 && GameWorld.paused ^ true;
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
        // bits first try the params[21] action and fall back to shake(16) when it is unavailable
        // or cooling down. altInput reaches only the fallback.
        if (b3 && this.params[21] > 0 && this.params[19] <= -8) {
            GameWorld.shake(-2);
            this.params[19] = 1;
        }
        else if (b && this.params[17] <= -2) {
            GameWorld.shake(16);
            this.params[17] = 6;
        }
        else if (b4 && this.posY + GameWorld.scrollY > 4096) {
            Actor.lastIndex = 2;
        }
        else if (b5 && -this.posY - GameWorld.scrollY + 44800 > 4096) {
            Actor.lastIndex = 4;
        }
        else if (b6 && this.posX > 8192) {
            this.flags |= 1;
            Actor.lastIndex = 8;
        }
        else if (b7 && this.posX < (GameWorld.levelWidthTiles << 12) - 6144) {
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
            // A move refused by boostPlayerEnergyAvailable is dropped before any pose is set.
            // applyVelocity then gets false, and only decay applies.
            if (!boostPlayerEnergyAvailable()) {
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
}
