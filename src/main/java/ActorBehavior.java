/*
 * Runs the per-frame logic and drawing for one world Actor, choosing the behaviour by its kind.
 * think() ticks the timer, clears two flag bits and routes each handled kind to one routine. Those
 * routines keep their state in the actor's params array and often in subState. The trigger kinds
 * share updateActive, which uses subState as an inside/outside flag and acts only when it changes.
 * The projectile kinds 7 and 28 move by a velocity stored in params, then search for a target or
 * hit tiles and actors, and hits go through handleEvent or alertNearby. renderByType does the
 * drawing, and it shifts posY or swaps positions only for the draw, restoring them afterwards.
 */
import javax.microedition.lcdui.Graphics;

// Per-type behavior dispatch for world entities.
public final class ActorBehavior
{
    /**
     * The actor that every method here reads and writes. It is set by the constructor and never
     * changed in this class.
     */
    public Actor a = null;

    public ActorBehavior(Actor a)
    {
        this.a = a;
    }

    /**
     * A negative index returns null rather than indexing menuSprites.
     */
    public static Sprite getSprite(int i) { return (i < 0) ? null : GameScreen.menuSprites[i]; }

    /**
     * One frame of GameScreen's logic for a (called by Actor.think): the frame start of
     * Actor.update, then the behaviour of a's kind here or in a.controller. Returns false for kinds
     * with no behaviour here, which run Actor.update instead.
     */
    public final boolean think()
    {
        switch (a.kind)
        {
        // These kinds must match the cases of the second switch below; any other kind returns
        // false before the timer or the flags are touched.
        case 7: case 8: case 9: case 17: case 28: case 1025: case 1026: case 1027: case 1040: case 19211: case 19224:
            break;
        default:
            return false;
        }
        // The timer counts down once per frame. advance slows motion only while it is at or below
        // 0, and renderByType hides kind 7 while it is above 0.
        a.timer -= 1;
        // -98305 is the complement of 0x18000, so this clears bits 0x8000 and 0x10000 at the start
        // of every frame.
        a.flags &= -98305;
        // Kinds with bit 0x4000 only play their animation in state 0, then take subState.
        if ((a.kind & 0x4000) != 0 && a.state == 0)
        {
            // 33587200 is 0x2000000 | 0x8000, so both bits are set while the intro animation
            // plays. The 0x8000 bit was cleared above on this same frame.
            if (a.kind == 19211) a.flags |= 33587200;
            if (a.isAnimationDone()) a.state = a.subState;
            return true;
        }
        switch (a.kind)
        {
        case 7: advance(); break;
        case 8: removeIfIdle(); break;
        case 9: updateState(); break;
        case 17: updateFall(); break;
        case 28: walkAndCollide(); break;
        case 1025: triggerEvent(); break;
        case 1026: triggerAction(); break;
        case 1027: activateEffect(); break;
        case 1040: updateAttack(); break;
        case 19211:
            a.controller.update();
            a.controller.fallIfNoGround();
            // params[9] and params[10] are reset after the controller has run. drawShadow reads
            // params[9]==1 for this kind, so that value lasts only until the next frame.
            a.params[9] = 0; a.params[10] = 0;
            // fallIfNoGround restores the position saved here.
            a.params[1] = a.posX; a.params[2] = a.posY;
            break;
        // The boss kind is left entirely to its controller, with no ground check and no saved
        // position.
        case 19224: a.controller.updateBoss(); break;
        }
        return true;
    }

    /**
     * Facing is bit 0 of flags. The masks 0x1010 and 0x2040 swap with it, so the key tested as
     * "front" is the one tested as "back" when the actor faces the other way. These two read
     * keysDown, and the Alt pair reads keysPressed.
     */
    public final boolean hasFrontFlag()
    {
        if ((a.flags & 1) == 0)
        {
            return (GameScreen.keysDown & 0x1010) != 0;
        }
        else
        {
            return (GameScreen.keysDown & 0x2040) != 0;
        }
    }

    public final boolean hasBackFlag()
    {
        if ((a.flags & 1) != 0)
        {
            return (GameScreen.keysDown & 0x1010) != 0;
        }
        else
        {
            return (GameScreen.keysDown & 0x2040) != 0;
        }
    }

    public final boolean hasFrontAltFlag()
    {
        if ((a.flags & 1) == 0)
        {
            return (GameScreen.keysPressed & 0x1010) != 0;
        }
        else
        {
            return (GameScreen.keysPressed & 0x2040) != 0;
        }
    }

    public final boolean hasBackAltFlag()
    {
        if ((a.flags & 1) != 0)
        {
            return (GameScreen.keysPressed & 0x1010) != 0;
        }
        else
        {
            return (GameScreen.keysPressed & 0x2040) != 0;
        }
    }

    /**
     * True only when the cell at (x0, base) passes isPassableKind and the other three corners
     * (x0,top), (x1,base) and (x1,top) are all exactly 6.
     */
    public final boolean isTile6Square(int x0, int x1, int base, int top)
    {
        if (!Actor.isPassableKind(Actor.cellAt(x0, base))) return false;
        if (Actor.cellAt(x0, top) != 6 || Actor.cellAt(x1, base) != 6 || Actor.cellAt(x1, top) != 6) return false;
        return true;
    }

    /**
     * Adds a check that the three cells below (x1, base), at rows base+1 to base+3, all fail
     * isPassableKind.
     */
    public final boolean isClearPassage(int x0, int x1, int base, int top)
    {
        if (!isTile6Square(x0, x1, base, top)) return false;
        int tx = x1;
        if (Actor.isPassableKind(Actor.cellAt(tx, base + 1))) return false;
        if (Actor.isPassableKind(Actor.cellAt(tx, base + 2))) return false;
        if (Actor.isPassableKind(Actor.cellAt(tx, base + 3))) return false;
        return true;
    }

    /**
     * Draws a line three pixels thick at the screen point (sx, sy): a 16x16 diagonal down-right
     * for kind 1053, a vertical line rising params[6] pixels for 1042, and otherwise a horizontal
     * line params[6] pixels to the right. While timer < 0 the outer strokes are green with a pale
     * middle; otherwise all three strokes are red.
     */
    private void drawBars(Graphics g, int sx, int sy)
    {
        if (a.kind == 1053)
        {
            if (a.timer < 0)
            {
                g.setColor(0x15F059);
                g.drawLine(sx - 1, sy, sx - 1 + 16, sy + 16);
                g.drawLine(sx + 1, sy, sx + 1 + 16, sy + 16);
                g.setColor(0xEDFF96);
                g.drawLine(sx, sy, sx + 16, sy + 16);
            }
            else
            {
                g.setColor(0xFF0000);
                g.drawLine(sx - 1, sy, sx - 1 + 16, sy + 16);
                g.drawLine(sx + 1, sy, sx + 1 + 16, sy + 16);
                g.drawLine(sx, sy, sx + 16, sy + 16);
            }
        }
        else if (a.kind == 1042)
        {
            // params[6] is the length in pixels, so 0 draws a single dot row.
            int hpLen = a.params[6];
            if (a.timer < 0)
            {
                g.setColor(0x15F059);
                g.drawLine(sx - 1, sy - hpLen, sx - 1, sy);
                g.drawLine(sx + 1, sy - hpLen, sx + 1, sy);
                g.setColor(0xEDFF96);
                g.drawLine(sx, sy - hpLen, sx, sy);
            }
            else
            {
                g.setColor(0xFF0000);
                g.drawLine(sx - 1, sy - hpLen, sx - 1, sy);
                g.drawLine(sx, sy - hpLen, sx, sy);
                g.drawLine(sx + 1, sy - hpLen, sx + 1, sy);
            }
        }
        else
        {
            int hpLen = a.params[6];
            if (a.timer < 0)
            {
                g.setColor(0x15F059);
                g.drawLine(sx, sy - 1, sx + hpLen, sy - 1);
                g.drawLine(sx, sy + 1, sx + hpLen, sy + 1);
                g.setColor(0xEDFF96);
                g.drawLine(sx, sy, sx + hpLen, sy);
            }
            else
            {
                g.setColor(0xFF0000);
                g.drawLine(sx, sy - 1, sx + hpLen, sy - 1);
                g.drawLine(sx, sy + 1, sx + hpLen, sy + 1);
                g.drawLine(sx, sy, sx + hpLen, sy);
            }
        }
    }

    /**
     * State 0 waits for the animation to end. With subState 1 it goes to state 3 and is removed at
     * once; otherwise it goes to state 1, which removes it on the next frame. State 2 returns to
     * 0, and any other state is left unchanged.
     */
    public final void updateState()
    {
        switch (a.state)
        {
        case 0:
            if (a.isAnimationDone())
            {
                if (a.subState == 1)
                {
                    a.state = 3;
                    GameScreen.markObjectRemoved(a);
                }
                else
                {
                    a.state = 1;
                }
            }
            break;
        case 1:
            GameScreen.markObjectRemoved(a);
            break;
        case 2:
            a.state = 0;
            break;
        }
    }

    /**
     * Keeps subState as 1 while the player is in the trigger area and 0 when outside. Entering
     * needs an overlap with the exact rectangle, but leaving needs the player to be 4096 units
     * beyond an edge. For example, with params[0]=40000, a player whose bounds[0] is 42000 stays
     * inside but cannot enter.
     */
    private void updateActive()
    {
        // While the player's cooldown is 0 or below, the trigger is always outside, so no entry
        // edge can fire.
        if (Actor.player.cooldown <= 0) { a.subState = 0; return; }

        if (a.kind == 1025)
        {
            if (a.params[2] == 231 || a.params[2] == 252 || a.params[2] == 253 || a.params[2] == 230)
            {
                // Sets zone once the actor is at or below -cameraActor.posY and within 16384 units of
                // it. This branch never clears zone.
                if (-GameScreen.cameraActor.posY <= a.posY && GameScreen.abs(-GameScreen.cameraActor.posY - a.posY) < 16384) { a.subState = 1; }
                return;
            }
        }

        // Going by the comparisons below, player[0..3] are the left, top, right and bottom edges.
        int[] player = Actor.player.computeBounds();
        // The trigger rectangle spans a.posX..params[0] and a.posY..params[1].
        int cx = a.params[0];
        int cy = a.params[1];
        int reach = 4096;

        if (a.subState != 0)
        {
            // Each test is an early exit: being more than reach past any one edge is enough to
            // leave.
            if (player[0] > cx + reach) { a.subState = 0; return; }
            if (player[2] < a.posX - reach) { a.subState = 0; return; }
            if (player[1] > cy + reach) { a.subState = 0; return; }
            if (player[3] < a.posY - reach) { a.subState = 0; return; }
        }
        else
        {
            // With no margin, entry needs the player's box to touch the rectangle on both axes.
            if (player[0] > cx) return;
            if (player[2] < a.posX) return;
            if (player[1] > cy) return;
            if (player[3] < a.posY) return;
            a.subState = 1;
        }
    }

    /**
     * Acts only on the frame the player enters, comparing the subState from before updateActive
     * with the one after.
     */
    public final void triggerEvent()
    {
        // Bit 0x100000 of flags marks triggers that stay dormant while sound is disabled.
        if (!GameScreen.soundEnabled && (a.flags & 1048576) != 0) return;
        int prevZone = a.subState;
        updateActive();
        if (prevZone == 0 && a.subState == 1)
        {
            // Code 255 holds off for 30 frames while the first enemy or the nearby actor is within
            // 24576 horizontal units of the player.
            if (a.params[2] == 255 && ((Actor.firstEnemy != null && GameScreen.abs(Actor.firstEnemy.posX - Actor.player.posX) < 24576)
                    || (Actor.nearby != null && GameScreen.abs(Actor.nearby.posX - Actor.player.posX) < 24576)))
            {
                a.cooldown = 30;
            }
            // Resetting subState to 0 makes the entry edge repeat on the next frame while the
            // player stays inside. Each repeat uses up one frame of cooldown, so the trigger fires
            // about 30 frames later unless code 255 resets the cooldown again.
            if (a.cooldown > 0) { a.cooldown--; a.subState = 0; return; }

            if (a.params[2] != 0)
            {
                // For these codes the camera offset moves to the trigger's position before
                // handleTrigger runs.
                if (a.params[2] == 254 || a.params[2] == 231 || a.params[2] == 252 || a.params[2] == 230)
                {
                    GameScreen.cameraOffX = a.posX;
                    GameScreen.cameraOffY = a.posY;
                }
                GameScreen.handleTrigger(a.params[2], a.params[3]);
            }
            // A non-zero params[4] makes the trigger one-shot; otherwise it can fire again after
            // the player leaves and re-enters.
            if (a.params[4] != 0) { GameScreen.markObjectRemoved(a); }
        }
    }

    /**
     * Sets a checkpoint on entry. It is ignored while Actor.enabled is set or while the player is
     * in state 4.
     */
    public final void triggerAction()
    {
        if (Actor.enabled) return;
        if (Actor.player.state == 4) return;
        int prevZone = a.subState;
        updateActive();
        if (prevZone == 0 && a.subState == 1)
        {
            boolean backDir = false;
            // params[5] picks the backDir argument: 0 and 1 copy the player's facing bit, 2 and 3
            // force true, 4 and 5 force false, and any other value leaves it false.
            switch (a.params[5])
            {
            case 0:
            case 1: backDir = (Actor.player.flags & 1) != 0; break;
            case 2:
            case 3: backDir = true; break;
            case 4:
            case 5: backDir = false; break;
            }
            // Only mode 0 survives, so that trigger can be reused.
            if (a.params[5] != 0) { GameScreen.markObjectRemoved(a); }
            GameScreen.setCheckpoint(a.params[2], a.params[3], backDir, a.params[4]);
        }
    }

    /**
     * Entry resets fireDelay and delay, which render uses as frame and animation indices, and
     * posts params[4] as a pending key. Exit clears it, so the key is pending only while the
     * player is inside. A negative params[4] disables both.
     */
    public final void activateEffect()
    {
        if (!GameScreen.soundEnabled) return;
        int prevZone = a.subState;
        updateActive();
        if (prevZone == 0 && a.subState == 1)
        {
            a.fireDelay = 0;
            a.delay = 0;
            if (a.params[4] >= 0) { MenuScreen.setPendingKey(a.params[4]); }
        }
        else if (prevZone == 1 && a.subState == 0)
        {
            if (a.params[4] >= 0) { MenuScreen.clearPendingKey(); }
        }
    }

    /**
     * subState picks the effect. 4 sets the player's cooldown to 100. 0 and 1 set bit 2 or 4 of
     * player.params[6], add 12 to params[13] or 4 to params[14], and raise player.params[5] to at
     * least 2 or 4. 2 and 3 only add their amount when that bit is already set. The top 16 bits of
     * inputFlags are set only when player.params[5] equals the level of that subState; with
     * params[5]=3, for example, subState 0 leaves it at 3 and sets nothing.
     */
    private void spawnHitEffect()
    {
        if (a.subState == 4)
        {
            Actor.player.cooldown = 100;
            MenuScreen.inputFlags |= 65535 << 16;
        }
        else if (a.subState == 0)
        {
            Actor.player.params[6] |= 2;
            Actor.player.params[13] += 12;
            if (Actor.player.params[5] <= 2) { Actor.player.params[5] = 2; }
            if (Actor.player.params[5] == 2) { MenuScreen.inputFlags |= 65535 << 16; }
        }
        else if (a.subState == 1)
        {
            Actor.player.params[6] |= 4;
            Actor.player.params[14] += 4;
            if (Actor.player.params[5] <= 4) { Actor.player.params[5] = 4; }
            if (Actor.player.params[5] == 4) { MenuScreen.inputFlags |= 65535 << 16; }
        }
        else if (a.subState == 2 && (Actor.player.params[6] & 2) != 0)
        {
            Actor.player.params[13] += 12;
            if (Actor.player.params[5] == 2) { MenuScreen.inputFlags |= 65535 << 16; }
        }
        else if (a.subState == 3 && (Actor.player.params[6] & 4) != 0)
        {
            Actor.player.params[14] += 4;
            if (Actor.player.params[5] == 4) { MenuScreen.inputFlags |= 65535 << 16; }
        }
        int[] d = new int[3];
        // d[0] = 3 + subState gives each effect its own variant in the spawned kind 9 actor, which
        // updateState later removes.
        d[0] = 3 + a.subState; d[1] = 0; d[2] = 1000;
        // Actor coordinates hold 8 fractional bits, so >> 8 passes pixels to the constructor.
        new Actor(9, 14, a.posX >> 8, a.posY >> 8, d);
        GameScreen.handleTrigger(a.params[0], a.params[1]);
    }

    /**
     * In state 0 only subState 5 reacts, as a pickup that applies its effect and is removed once
     * the player's bounds touch it. In state 1 the effect fires on frame 4 of animation 0. Once
     * the animation ends, the actor switches to animation 9, updates a.bounds from that frame, and
     * parks in state 4.
     */
    public final void updateAttack()
    {
        if (a.state == 0)
        {
            if (a.subState == 5 && Actor.boundsIntersect(Actor.player.computeBounds(), a.bounds))
            {
                spawnHitEffect();
                GameScreen.markObjectRemoved(a);
            }
        }
        else
        {
            if (a.state == 1)
            {
                // The frame-4 test comes first, so the end-of-animation check does not run on that
                // frame.
                if (a.fireDelay == 4 && a.delay == 0)
                {
                    spawnHitEffect();
                }
                else if (a.isAnimationDone())
                {
                    a.setAnimation(9);
                    a.anim.getFrameBounds(a.bounds, a.animId, a.fireDelay, a.posX, a.posY, a.flags, 0, 0);
                    a.state = 4;
                }
            }
        }
    }

    /**
     * Kind 18954 and any kind with bit 0x100 cannot be targeted while their cooldown is 0 or
     * below. When a target is already set, a candidate must lie strictly past it in the facing
     * direction: a greater x when bit 0 is clear, a smaller x when it is set.
     */
    private boolean canTarget(Actor c)
    {
        if (c.kind == 18954 && c.cooldown <= 0) return false;
        if ((c.kind & 0x100) != 0 && c.cooldown <= 0) return false;
        if (a.target != null)
        {
            if ((a.flags & 1) == 0) { if (c.posX <= a.target.posX) return false; }
            else { if (c.posX >= a.target.posX) return false; }
        }
        int[] b = c.computeBounds();
        if (c.kind == 18954 || c.kind == 19211)
        {
            // For these two types only the horizontal extent is narrowed: to a zero-width line at
            // c.posX for data[4]==25, else to ±2048.
            if (a.params[4] == 25) { b[0] = c.posX; b[2] = c.posX; }
            else { b[0] = c.posX - 2048; b[2] = c.posX + 2048; }
        }
        return Actor.boundsIntersect(a.bounds, b);
    }

    /**
     * Builds a.bounds as a hit box swept from the previous position (px, py) to the current one,
     * then picks the qualifying candidate nearest to px horizontally. For example, x=10000 and
     * px=8000 give a left edge of 10000-768-2000=7232 and a right edge of 10768. Modes 2 and 4
     * keep the 1536-wide box with zero height.
     */
    private void seekTarget(int px, int py)
    {
        int x = a.posX;
        int y = a.posY;
        Actor t = null;
        int m = a.params[4];

        a.bounds[0] = a.posX - 768; a.bounds[2] = a.posX + 768;
        a.bounds[1] = a.posY; a.bounds[3] = a.posY;

        if (m != 2 && m != 4)
        {
            if (x > px) a.bounds[0] -= (x - px);
            else a.bounds[2] += (px - x);
            if (y > py) a.bounds[1] -= (y - py);
            else a.bounds[3] += (py - y);
        }

        // Candidates are searched only while the player is kind 18954; otherwise t stays null and
        // the tile walk below is also skipped.
        if (Actor.player.kind == 18954)
        {
            for (int i = 0; i < GameScreen.activeCount; i++)
            {
                Actor e = GameScreen.activeObjects[i];
                // On difficulty above 0, a shot already targeting a 19211 ignores every other
                // 19211.
                if (GameScreen.difficulty > 0 && a.target != null && a.target.kind == 19211 && e.kind == 19211) continue;
                if ((e.kind == 18954 || e.kind == 19211 || e.kind == 14
                        || (e.kind == 1047 && (e.kind != 1047 || a.target == null || a.target.kind != 19211))
                        || (e.kind == 1045 && e.state == 0) || (e.kind == 1046 && e.state == 0))
                    && (e.kind != 19211 || (e.state != 2 && e.state != 12 && (e.state != 8 || e.isAnimationDone())
                        && e.animId != 77 && e.state != 13 && (e.state != 3 || e.animId == 68 || e.animId == 70)))
                    && (e.kind != 1047 || (e.state != 2 && e.state != 1))
                    && (e.kind == 1045 || e.kind == 1046 || e.canAfford(4))
                    && ((e.kind != 1045 && e.kind != 1046) || e.canAfford(1))
                    && (e != a.target)
                    && ((e.flags & 1073741824) != 0 || e.canAfford(1))
                    && (m != 8 || e != Actor.player || (e.animId != 137 && e.animId != 138))
                    && (m != 7 || e != Actor.player || e.animId != 139)
                    && canTarget(e)
                    && (t == null || GameScreen.abs(px - t.posX) > GameScreen.abs(px - e.posX)))
                {
                    t = e;
                }
            }
        }

        if (t != null)
        {
            // target2 points at this projectile only for the duration of handleEvent, so the
            // receiver can see the source.
            t.target2 = a;
            if (m == 1) t.handleEvent(10, a.flags & 1, 5);
            else if (m == 2 && a.target.kind == 19211) t.handleEvent(10, a.flags & 1, 5);
            else if (m == 0) t.handleEvent(5, a.flags & 1, 7);
            else if (m == 4) t.handleEvent(10, a.flags & 1, 4);
            else if (m == 7 || m == 8) t.handleEvent(5, a.flags & 1, 11);
            else if (m == 2 && a.target.kind == 18954) t.handleEvent(1, a.flags & 1, 5);
            else if (m == 25) t.handleEvent(0, a.flags & 1, 10);
            t.target2 = null;
            // A hit on 18954 keeps the projectile alive in state 1 with timer -1; advance removes
            // it on the next frame. Any other hit removes it now.
            if (t.kind == 18954)
            {
                a.state = 1; a.timer = -1;
            }
            else
            {
                GameScreen.markObjectRemoved(a);
            }
        }
        else
        {
            if (Actor.player.kind == 18954)
            {
                // Walks tile columns from the previous column px>>12 toward the current one, on
                // the row of (py-1792)>>12. txStart is moved one column past x>>12 so the current
                // column is included. For example, px=20000 and x=12000 check columns 4, 3 and
                // then 2.
                int tx = px >> 12;
                int txStart = x >> 12;
                int ty = (py - 1792) >> 12;
                if (px > x) txStart--; else txStart++;
                int t2 = tx;
                while (t2 != txStart)
                {
                    // The first column whose cell passes isPassableKind places a kind 8 effect at
                    // that column's near edge, facing as this actor does.
                    if (Actor.isPassableKind(Actor.cellAt(t2, ty)))
                    {
                        int[] d = new int[3];
                        d[0] = 0; d[1] = 0; d[2] = 1;
                        // a.posX is set in pixels here, matching the pixel coordinates passed to the
                        // Actor constructor. The actor is removed straight after.
                        if ((a.flags & 1) != 0) a.posX = ((t2 + 1) << 4);
                        else a.posX = (t2 << 4) + 8;
                        Actor proj = new Actor(8, 5, a.posX, a.posY >> 8, d);
                        if ((a.flags & 1) != 0) proj.flags |= 1;
                        else proj.flags &= 0xFFFFFFFE;
                        GameScreen.markObjectRemoved(a);
                        return;
                    }
                    if (px > x) t2--;
                    else t2++;
                }
            }
        }
    }

    /**
     * Moves a kind 7 projectile one frame and then calls seekTarget with the position from before
     * the move.
     */
    public final void advance()
    {
        if (Actor.player.kind == 18954 && a.state == 1)
        {
            GameScreen.markObjectRemoved(a);
            return;
        }
        // params[4]==0 switches between animations 5 and 0 with Actor.enabled.
        if (a.params[4] == 0)
        {
            if (Actor.enabled) a.setAnimation(5);
            else a.setAnimation(0);
        }
        int px = a.posX;
        int py = a.posY;
        // params[5] and params[6] keep the previous position.
        a.params[5] = a.posX;
        a.params[6] = a.posY;
        if (!a.canAfford(1))
        {
            GameScreen.markObjectRemoved(a);
            return;
        }
        // While Actor.enabled is set and the timer is at or below 0, motion and acceleration run
        // at one third. Integer division truncates toward zero, so a velocity of 900 moves 300 and
        // a velocity of 2 moves 0.
        if (!Actor.enabled || a.timer > 0)
        {
            a.posX += a.params[0];
            a.posY += a.params[1];
            a.params[0] += a.params[2];
            a.params[1] += a.params[3];
        }
        else
        {
            a.posX += a.params[0] / 3;
            a.posY += a.params[1] / 3;
            a.params[0] += a.params[2] / 3;
            a.params[1] += a.params[3] / 3;
        }
        seekTarget(px, py);
    }

    /**
     * The three arguments index the 3x3 tile neighbourhood in params[9..17], where index = row*3 +
     * column and 8 counts as blocked. Matching cells flip both axes, an open middle with a blocked
     * corner flips only y, a blocked middle with an open corner flips only x, and any other case
     * stops the actor. x keeps 50% of its speed and y keeps 33%, after dividing by 100 first, so
     * 1099 becomes 10*50 = 500.
     */
    private void reflectVelocity(int tl, int mid, int tr)
    {
        if (a.params[9 + mid] == a.params[9 + tr] && a.params[9 + tl] != 8)
        {
            a.params[0] = -(a.params[0] / 100) * 50;
            a.params[1] = -(a.params[1] / 100) * 33;
        }
        else if (a.params[9 + mid] != 8 && a.params[9 + tr] == 8)
        {
            a.params[0] = (a.params[0] / 100) * 50;
            a.params[1] = -(a.params[1] / 100) * 33;
        }
        else if (a.params[9 + mid] == 8 && a.params[9 + tr] != 8)
        {
            a.params[0] = -(a.params[0] / 100) * 50;
            a.params[1] = (a.params[1] / 100) * 33;
        }
        else
        {
            a.params[0] = 0;
            a.params[1] = 0;
        }
    }

    /**
     * Always spawns a kind 8 effect (d[0]=2) at the current pixel position. The area alert that
     * follows happens only once per actor, because params[8] becomes 1; walkAndCollide stops
     * moving and renderByType stops drawing kind 28 after that.
     */
    private void alertNearby()
    {
        int hit = 0;
        int[] ad = new int[3];
        ad[0] = 2; ad[1] = 0; ad[2] = 1;
        new Actor(8, 5, a.posX >> 8, a.posY >> 8, ad);
        if (a.params[8] == 1) return;
        a.params[8] = 1;

        int[] box = new int[4];
        // The box is 12288 units on each side of the centre.
        box[0] = a.posX - 12288; box[1] = a.posY - 12288;
        box[2] = a.posX + 12288; box[3] = a.posY + 12288;

        for (int i = 0; i < GameScreen.collidableCount; i++)
        {
            Actor c = GameScreen.collidables[i];
            if (Actor.boundsIntersect(box, c.computeBounds()))
            {
                c.target2 = a;
                // The direction argument is 0 when this actor is left of the one hit, otherwise 1.
                c.handleEvent(70, a.posX < c.posX ? 0 : 1, 6);
                c.target2 = null;
                hit = 1;
            }
        }
        for (int i = 0; i < GameScreen.activeCount; i++)
        {
            Actor e = GameScreen.activeObjects[i];
            if (e.kind == 14)
            {
                if (Actor.boundsIntersect(box, e.computeBounds()))
                {
                    e.target2 = a;
                    e.handleEvent(70, a.posX < e.posX ? 0 : 1, 6);
                    e.target2 = null;
                    hit = 1;
                }
            }
            else if (e.kind == 1047)
            {
                // Kinds 1047 and 1046 are told with direction 0 and without target2; 1046 reacts
                // only in state 0.
                if (Actor.boundsIntersect(box, e.computeBounds())) e.handleEvent(70, 0, 6);
            }
            else if (e.kind == 1046)
            {
                if (Actor.boundsIntersect(box, e.computeBounds()) && e.state == 0) e.handleEvent(70, 0, 6);
            }
        }

        // The combo counter goes up only for player shots that reached at least one collidable or
        // kind 14 actor.
        if (hit != 0 && a.target == Actor.player)
        {
            GameScreen.comboSum++;
        }

        if (Actor.player.params[25] != 0 || (!Actor.enabled && (!GameScreen.inEvent || GameScreen.eventSkipped)))
        {
            // Shrinking each side by 6144 leaves a ±6144 box, so the player is caught only by
            // closer blasts.
            box[0] += 6144; box[1] += 6144;
            box[2] -= 6144; box[3] -= 6144;
            if (Actor.boundsIntersect(box, Actor.player.computeBounds()))
            {
                Actor.player.handleEvent(70, a.posX < Actor.player.posX ? 0 : 1, 6);
            }
        }
    }

    /**
     * Moves a kind 28 projectile and handles tile bounces and actor hits, then counts down to its
     * removal once it has stopped or alerted.
     */
    public final void walkAndCollide()
    {
        int px = a.posX;
        int py = a.posY;
        // Bit 1 << 30 lets seekTarget accept this actor as a candidate even when canAfford(1)
        // fails.
        a.flags |= 1073741824;
        // The actor moves only while not yet alerted and while its speed is above a floor. With
        // velocities reduced by >> 6, vx=384 gives 36 > 32 and keeps moving, while vx=320 gives 25
        // and falls into the stopped branch.
        if (a.params[8] == 0 && (a.params[1] >> 6) * (a.params[1] >> 6) + (a.params[0] >> 6) * (a.params[0] >> 6) > 32)
        {
            a.posX += a.params[0];
            a.posY += a.params[1];

            int tx = a.posX >> 12;
            int ty = a.posY >> 12;
            for (int dy = -1; dy <= 1; dy++)
            {
                for (int dx = -1; dx <= 1; dx++)
                {
                    // params[9..17] get the 3x3 cells around the new tile, with the centre at
                    // params[13]. Cells off the map (-1) count as 8.
                    int t = Actor.cellAt(tx + dx, ty + dy);
                    if (t == -1) t = 8;
                    // The check uses the centre row's left and right cells whatever dx and dy are,
                    // so any 4 in the neighbourhood counts as 8 when both of those are 8.
                    if (t == 4 && Actor.cellAt(tx + 1, ty) == 8 && Actor.cellAt(tx - 1, ty) == 8) t = 8;
                    a.params[9 + (1 + dy) * 3 + (1 + dx)] = t;
                }
            }

            // A blocked centre cell means the actor is inside a solid tile. A player shot
            // explodes; others bounce using the three neighbours ahead of their direction of
            // travel.
            if (a.params[13] == 8)
            {
                if (a.target == Actor.player) { GameScreen.playSound(41); alertNearby(); }
                else if (a.params[0] > 0)
                {
                    if (a.params[1] > 0) reflectVelocity(0, 1, 3);
                    else if (a.params[1] < 0) reflectVelocity(6, 7, 3);
                    else { a.params[0] = -(a.params[0] / 100) * 50; a.params[1] = -(a.params[1] / 100) * 33; }
                }
                else if (a.params[0] < 0)
                {
                    if (a.params[1] > 0) reflectVelocity(2, 1, 5);
                    else if (a.params[1] < 0) reflectVelocity(8, 7, 5);
                    else { a.params[0] = -(a.params[0] / 100) * 50; a.params[1] = (a.params[1] / 100) * 33; }
                }
                else { a.params[0] = (a.params[0] / 100) * 50; a.params[1] = -(a.params[1] / 100) * 33; }
            }
            else
            {
                // myb is computed once, before the loop, so pushes applied to a.posX below do not
                // change the box tested against later actors.
                int[] myb = a.computeBounds();
                int i = 0;
                while (i < GameScreen.activeCount)
                {
                    Actor c = GameScreen.activeObjects[i];
                    int[] b = c.computeBounds();

                    if (c.kind == 1050)
                    {
                        // Kind 1050 is tested 4096 narrower on each side and restored afterwards.
                        b[0] += 4096; b[2] -= 4096;
                        if (Actor.boundsIntersect(myb, b))
                        {
                            if (a.target == Actor.player) { GameScreen.playSound(41); alertNearby(); }
                            else
                            {
                                // Estimates the height at which the path crossed the left edge
                                // b[0]. The shifts cancel out: px=0, a.posX=4096, py=0, a.posY=4096,
                                // b[0]=2048 give (-1024*-512)/-256=-2048, so lineY=2048, halfway
                                // along.
                                int lineY;
                                // Too little horizontal movement to interpolate the crossing height
                                if (((px - a.posX) >> 4) == 0) lineY = py;
                                else lineY = py - (((py - a.posY) >> 2) * (px - b[0] >> 2)) / ((px - a.posX) >> 4);

                                // Crossing above the top means a landing: the actor is lifted by
                                // the overlap, x speed halves and y reverses at 33%. Otherwise it
                                // is pushed out of the nearer side and x reverses.
                                if (lineY < b[1])
                                {
                                    a.posY -= (myb[3] - b[1]);
                                    a.params[0] = (a.params[0] / 100) * 50;
                                    a.params[1] = -(a.params[1] / 100) * 33;
                                }
                                else
                                {
                                    if (px < a.posX) a.posX += (b[0] - myb[2]);
                                    else a.posX += (b[2] - myb[0]);
                                    a.params[0] = -(a.params[0] / 100) * 50;
                                    a.params[1] = (a.params[1] / 100) * 33;
                                }
                            }
                        }
                        b[0] -= 4096; b[2] += 4096;
                    }
                    else if (c.kind == 1045 || c.kind == 1046)
                    {
                        // Kinds 1045 and 1046 block only in state 0.
                        if (Actor.boundsIntersect(myb, b) && c.state == 0)
                        {
                            if (a.target == Actor.player) { GameScreen.playSound(41); alertNearby(); }
                            else if (px < c.posX)
                            {
                                // Mirrors x across the near edge (a.posX becomes 2*a.posX - b[0])
                                // instead of clamping to it.
                                a.posX = a.posX - (b[0] - a.posX);
                                a.params[0] = -(a.params[0] / 100) * 50;
                                a.params[1] = (a.params[1] / 100) * 33;
                            }
                            else
                            {
                                a.posX = a.posX - (b[2] - a.posX);
                                a.params[0] = -(a.params[0] / 100) * 50;
                                a.params[1] = (a.params[1] / 100) * 33;
                            }
                        }
                    }
                    else
                    {
                        // Other actors affect only shots aimed at the player, which explode on
                        // kind 14 or on a 19211 box ±4096 wide.
                        if (a.target == Actor.player)
                        {
                            if (c.kind == 14)
                            {
                                if (Actor.boundsIntersect(myb, c.computeBounds()))
                                {
                                    GameScreen.playSound(41); alertNearby();
                                }
                            }
                            else if (c.kind == 19211)
                            {
                                b = c.computeBounds();
                                b[0] = c.posX - 4096; b[2] = c.posX + 4096;
                                // With flag bit 0x20000 set, the 19211 box keeps only its bottom
                                // 8192 units.
                                if ((c.flags & 131072) != 0) b[1] = b[3] - 8192;
                                if (Actor.boundsIntersect(myb, b))
                                {
                                    GameScreen.playSound(41); alertNearby();
                                }
                            }
                        }
                    }

                    i++;
                }
            }

            // params[3] is gravity. Vertical speed is clamped to ±4096 per frame, and params[6]
            // counts the frames spent moving.
            a.params[1] += a.params[3];
            if (a.params[1] > 4096) a.params[1] = 4096;
            if (a.params[1] < -4096) a.params[1] = -4096;
            a.params[6]++;
        }
        else
        {
            // params[7] counts stopped frames: animation 6 for the first 11, an explosion on frame
            // 12 unless already alerted, and removal on frame 16, when targetActor is also cleared
            // if it pointed here.
            a.params[7]++;
            if (a.params[7] < 12)
            {
                a.setAnimation(6);
            }
            else if (a.params[7] == 12 && a.params[8] == 0)
            {
                GameScreen.playSound(42); alertNearby();
            }
            else if (a.params[7] == 16)
            {
                GameScreen.markObjectRemoved(a);
                if (GameScreen.targetActor == a) GameScreen.targetActor = null;
            }
        }
    }

    /**
     * Removes a kind 8 effect once params[1] is 0 and its animation has ended, or whenever
     * canAfford(1) fails. Clearing the player's target first means the player does not keep a
     * reference to a removed actor.
     */
    public final void removeIfIdle()
    {
        if (a.params[1] == 0 && a.isAnimationDone())
        {
            if (Actor.player.target == a) Actor.player.target = null;
            GameScreen.markObjectRemoved(a);
        }
        else if (!a.canAfford(1))
        {
            GameScreen.markObjectRemoved(a);
        }
    }

    /**
     * A kind 17 particle. params[0] is the floor y, params[1] the horizontal speed along the
     * facing, params[2] the vertical velocity with +512 gravity each frame, and params[3] the
     * bounces left. Each floor hit while falling bounces at -256, -512 or -1024 (for 3, 2 or
     * anything else) and moves the floor to the midpoint between it and the current y. With no
     * bounces left it stops moving and is removed 50 frames later.
     */
    public final void updateFall()
    {
        if (a.posY > a.params[0] && a.params[2] > 0)
        {
            if (a.params[3] <= 0)
            {
                a.params[3]--;
                if (a.params[3] == -50) GameScreen.markObjectRemoved(a);
                return;
            }
            if (a.params[3] == 3) a.params[2] = -256;
            else if (a.params[3] == 2) a.params[2] = -512;
            else a.params[2] = -1024;
            a.params[3]--;
            a.params[0] = (a.posY + a.params[0]) >> 1;
        }
        if ((a.flags & 1) == 0) a.posX -= a.params[1];
        else a.posX += a.params[1];
        a.posY += a.params[2];
        a.params[2] += 512;
    }

    public final void render(Graphics g)
    {
        if (a.anim == null) return;
        // Screen position is (world + camera) >> 8; + binds tighter than >>, so the shift applies
        // to the sum.
        int sx = 0 + (a.posX + Actor.camera.posX >> 8);
        int sy = 0 + (a.posY + Actor.camera.posY >> 8);
        // The draw call depends on which indices are non-negative: delay as animation with
        // fireDelay as frame, otherwise animId alone, otherwise fireDelay as a single frame. When
        // all three are negative nothing is drawn.
        if (a.delay >= 0)
            a.anim.draw(g, a.animId, a.fireDelay, sx, sy, a.flags, 0, 0);
        else if (a.animId >= 0)
            a.anim.draw(g, a.animId, sx, sy, a.flags);
        else if (a.fireDelay >= 0)
            a.anim.draw(g, a.fireDelay, sx, sy, a.flags, 0, 0);
    }

    /**
     * Draws the shadow sprite on the ground below the actor. Bit 0x800000 of flags hides it, the
     * same bit renderByType checks.
     */
    private void drawShadow(Graphics g)
    {
        if ((a.flags & 8388608) != 0) return;
        int startX = a.posX;
        int startY = a.posY;
        int sy;

        if ((a.kind == 18954 || a.kind == 19211) && a.params[9] == 1)
        {
            // With the params flag at 1, the shadow sits a fixed 2304 units below posY and no
            // ground scan is done.
            sy = a.posY + 512 + 1792;
        }
        else if (a.kind == 18954 && a.params[17] == 1)
        {
            sy = a.posY + 512 + 1792;
        }
        else
        {
            if (a.kind == 18954 && (a.animId == 24 || a.animId == 27 || a.animId == 26 || a.animId == 61))
            {
                if (a.kind != 18954 || (a.animId != 27 || a.fireDelay != 0) && (a.animId != 26 || a.fireDelay != 6))
                {
                    // For these player animations the shadow moves 4096 units ahead in the facing
                    // direction, except on frame 0 of animation 27 and frame 6 of animation 26.
                    if ((a.flags & 1) == 0) startX += 4096;
                    else startX -= 4096;
                }
                if (a.kind == 18954 && (a.animId == 27 || a.animId == 26) && a.fireDelay > 0 && a.fireDelay < 6)
                {
                    startY += 16384;
                }
            }

            // Scan downward for the ground tile under the actor
            int sx = (startX + 2048) >> 12;
            // The scan starts one row below the actor. (startX+2048)>>12 picks the column to the
            // right of the nearest column boundary, and sx-1 is the column to its left.
            int ty = (startY >> 12) + 1;
            while (true)
            {
                int ta = Actor.cellAt(sx, ty);
                // Reaching a cell off the map (-1) in either column means no ground, so no shadow
                // is drawn.
                if (ta == -1) return;
                int tb = Actor.cellAt(sx - 1, ty);
                if (tb == -1) return;
                int tc = Actor.cellAt(sx, ty - 1);
                int td = Actor.cellAt(sx - 1, ty - 1);
                // Ground is found when both cells pass isPassableKind, or when one does and the
                // cell above it in the other column does not.
                if (Actor.isPassableKind(ta) && Actor.isPassableKind(tb)) break;
                if (Actor.isPassableKind(ta) && !Actor.isPassableKind(tb) && !Actor.isPassableKind(tc)) break;
                if (!Actor.isPassableKind(ta) && Actor.isPassableKind(tb) && !Actor.isPassableKind(td)) break;
                ty++;
            }

            sy = (ty << 12) + 1792;
        }

        // Frame 1 is used when the ground is 3584 units (14 pixels) or more below. For example,
        // posY=40960 with ground at row 12 gives sy=50944, a gap of 9984, so frame 1.
        int shift = (sy - a.posY >= 3584) ? 1 : 0;
        int screenX = 0 + (startX + Actor.camera.posX >> 8);
        int screenY = 0 + (sy + Actor.camera.posY >> 8);
        GameScreen.menuSprites[7].draw(g, shift, screenX, screenY - 2, 0, 0, 0);
    }

    /**
     * Draws according to the actor's kind, after the hidden flag and the one-frame dead skip.
     */
    public final void renderByType(Graphics g)
    {
        if ((a.flags & 8388608) != 0) return;
        // dead suppresses exactly one draw and is then cleared.
        if (a.dead) { a.dead = false; return; }

        switch (a.kind)
        {
        case 7:
            // A kind 7 shot stays invisible while its timer is above 0.
            if (a.timer > 0) return;
            render(g);
            break;

        case 28:
            if (a.params[8] == 1) return;
            render(g);
            break;

        case 17:
        {
            if (a.posY > a.params[0])
            {
                // While the particle is below its floor with bounces left, it is drawn at a random
                // height up to 1023 units under the floor. This write to posY is kept.
                if (a.params[2] > 0 && a.params[3] > 0)
                    a.posY = a.params[0] + (GameScreen.nextRandom() & 1023);
            }
            int rx = 0 + (a.posX + Actor.camera.posX >> 8);
            int ry = 0 + (a.posY + Actor.camera.posY >> 8);
            g.setColor(0xF0F000);
            // With no bounces left the particle is a flat two-pixel dash; otherwise it is a rising
            // diagonal.
            if (a.params[3] < 0)
            {
                if ((a.flags & 1) == 0) g.drawLine(rx, ry, rx + 1, ry);
                else g.drawLine(rx, ry, rx - 1, ry);
            }
            else
            {
                if ((a.flags & 1) == 0) g.drawLine(rx, ry, rx + 1, ry - 1);
                else g.drawLine(rx, ry, rx - 1, ry - 1);
            }
            break;
        }

        case 1042:
        case 1043:
        case 1053:
        {
            int rx = 0 + (a.posX + Actor.camera.posX >> 8);
            int ry = 0 + (a.posY + Actor.camera.posY >> 8);
            render(g);
            // Bars appear only with params[5]==1 from state 2 on.
            if (a.params[5] == 1 && a.state >= 2) drawBars(g, rx, ry);
            break;
        }

        case 1044:
        {
            // Sprite 19, animation 10, frame params[5] is drawn under the actor; a negative
            // params[5] omits it.
            if (a.params[5] >= 0)
            {
                int rx = 0 + (a.posX + Actor.camera.posX >> 8);
                int ry = 0 + (a.posY + Actor.camera.posY >> 8);
                Sprite s = getSprite(19);
                s.draw(g, 10, a.params[5], rx, ry, 0, 0, 0);
            }
            render(g);
            break;
        }

        case 1027:
            if (!GameScreen.soundEnabled) return;
            if (a.subState == 1 && a.anim != null)
            {
                // The effect is drawn at (params[2], params[3]) by swapping posX and posY for the
                // render call and restoring them afterwards.
                int tmpx = a.posX;
                a.posX = a.params[2];
                int tmpy = a.posY;
                a.posY = a.params[3];
                render(g);
                a.posX = tmpx;
                a.posY = tmpy;
            }
        case 1025:
        case 1026:
            break;

        case 1028:
            if (!GameScreen.soundEnabled) return;
            // The animation variant is subState - 1 and is reset to -1 after drawing, so the value
            // does not stay on the Sprite for later draws.
            a.anim.animation = a.subState - 1;
            render(g);
            a.anim.animation = -1;
            break;

        case 5:
        case 1030:
            a.anim.animation = a.subState - 1;
            render(g);
            a.anim.animation = -1;
            break;

        case 1050:
            // Kind 1050 is drawn only into the back buffer.
            if (g != GameScreen.backBufferGraphics) return;
            render(g);
            break;

        case 18954:
            if (a.animId != 40) drawShadow(g);
            // The player is drawn 1792 units (7 pixels) lower and then shifted back, so its world
            // position does not change.
            a.posY += 1792;
            if (a.params[16] == 1)
            {
                a.anim = GameScreen.menuSprites[1];
                a.anim.animation = -1;
                // Once animation 123 ends, player.params[16] is cleared and the next frame uses
                // menuSprites[0].
                if (a.animId == 123 && a.isAnimationDone()) Actor.player.params[16] = 0;
            }
            else
            {
                a.anim = GameScreen.menuSprites[0];
                // worldClass 2 draws the player with animation variant 0.
                if (GameScreen.worldClass == 2) a.anim.animation = 0;
                else a.anim.animation = -1;
            }
            a.anim.palette = 0;
            render(g);
            a.posY -= 1792;
            break;

        case 19211:
            // During state 2 the actor blinks, skipping two frames out of every four by the timer,
            // except in phase 1.
            if (a.state == 2 && (GameScreen.abs(a.timer) % 4) >= 2
                    && GameScreen.phase != 1) return;
            drawShadow(g);
            a.posY += 1792;
            // params[12] values 2, 1 and 3 map to animation variants 1, 0 and 3; a target of kind
            // 17421 gives 2, and anything else -1.
            if (a.params[12] == 2) a.anim.animation = 1;
            else if (a.params[12] == 1) a.anim.animation = 0;
            else if (a.params[12] == 3) a.anim.animation = 3;
            else if (a.target != null && a.target.kind == 17421) a.anim.animation = 2;
            else a.anim.animation = -1;
            render(g);
            // In state 13 a label with text string (2, 101) is drawn 56 pixels above the actor.
            // Its palette alternates between 1 and 3 every three timer ticks.
            if (a.state == 13 && a.params[28] > 0 && Actor.player.params[16] == 0)
            {
                int tx = 0 + (a.posX + Actor.camera.posX >> 8);
                int ty = 0 + (a.posY + Actor.camera.posY >> 8) - 56;
                GameScreen.menuSprites[6].draw(g, 8, tx, ty, 0, 0, 0);
                if ((GameScreen.abs(a.timer) / 3 % 2) == 0)
                    GameScreen.textSprite.palette = 1;
                else
                    GameScreen.textSprite.palette = 3;
                GameScreen.textSprite.drawString(g, GameScreen.getString(2, 101), tx, ty, 17);
            }
            a.posY -= 1792;
            break;

        case 19224:
            drawShadow(g);
            a.posY += 1792;
            // The boss always draws with animation variant 2 and, unlike 19211, never resets it to
            // -1.
            a.anim.animation = 2;
            render(g);
            a.posY -= 1792;
            break;

        default:
            render(g);
            break;
        }
    }
}
