/**
 * Single actor type for every world object. The constructor branches on type, fills the fields
 * that type uses and registers the actor with GameWorld. Positions are 8.8 fixed point, so one
 * tile is 256 units.
 */
public final class Actor {

    public int          phase;
    public int          cooldown;
    public int          timer;
    public int          startX;
    public int          startY;
    public int          fireDelay;
    public int          delay;

    public int          posX;
    public int          posY;
    public int          boundsTop;
    public int          type;
    public int          flags;
    public int          height;
    public int          frame;
    public int          mode;
    public int animId;

    public Animation    anim;
    public int state;
    public int subState;

    public int[] params;
    public int[] bounds;
    public Actor        owner;
    public int linkId;

    public int initialCooldown;
    public boolean dead2 = false;
    public int armor;
    public int dropType;

    public boolean dead = false;

    public static Actor player;

    public static short[]      glyphTable;
    /**
     * Rows have different lengths (1 to 5 entries), so index each row only up to its own length.
     */
    public static final int[][] ACTION_TABLE = {
            {1, 0, 2, 2}, {1, 0, 2}, {0}, {0}, {1, 0}, {1, 1, 0},
            {1, 3, 2, 2}, {1, 0, 0}, {2, 2, 1, 3, 2}, {1, 3, 2, 1},
    };

    // =========================================================================
    // Main object constructor — branches on actor type
    // =========================================================================
    public Actor(int type, int animIndex, int tileX, int tileY, int[] params) {
        posX = tileX << 8; // multiply tile x by 256 due to fxp 8 format
        posY = tileY << 8;// multiply tile y by 256 due to fxp 8 format
        // Default phase comes from the detail level. Many branches below overwrite it.
        phase = (GameWorld.detailLevel == 0) ? 1 : 2;
        this.type = type;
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
                    int diff = GameWorld.abs(this.params[0]) - GameWorld.abs(this.params[1]);
                    if (this.params[4] == 21) {
                        if (GameWorld.abs(diff) < 512) {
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
                setAnimation(params[0]);
                flags |= 0xC0000000;
                frame = 5;
                // Phase 1 only in game mode 1 and when params[2] is not 2. Every other combination
                // gets phase 2.
                if ((GameWorld.gameMode == 1) && (params[2] != 2)) {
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
                GameWorld.activeCount++;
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

                if (GameWorld.gameMode == 1) {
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
                if (GameWorld.difficulty == 0) {
                    this.params[4] = params[5] % 10;
                } else if (GameWorld.difficulty == 1) {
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
                this.params = new int[25];
                this.phase = 2;
                // Flags are assigned outright. The return skips GameWorld.addActor and the final
                // bounds step.
                this.flags = -1040187392;
                return;

            case 9764875:
                phase = 1;
                GameWorld.activeCount++;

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
                initialCooldown = cooldown;
                if (this.type == 10551332) {
                    setAnimation(24);
                } else {
                    setAnimation(33);
                }
                GameWorld.activeCount++;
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
                GameWorld.activeCount++;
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
                GameWorld.activeCount++;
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
                GameWorld.activeCount++;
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
                GameWorld.activeCount++;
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
                GameWorld.activeCount++;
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
                GameWorld.activeCount++;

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
                GameWorld.activeCount++;
                break;
            }

            case 12648495:
                // Replaces the local reference, so the caller's array is left untouched and
                // this.params is a fresh 2-slot array.
                params = new int[2];
                this.params = params;
                break;

            default:
                break;
        }

        // Registered before the bounds step below. Types that return early reach neither.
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
        this.anim    = getAnimation(animIndex);
        this.animId  = 0;
        this.fireDelay  = 0;
        this.delay   = 0;
        this.flags   = 0x20;
    }
}
