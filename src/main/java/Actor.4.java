import javax.microedition.lcdui.Graphics;

public final class Actor {
	public int x;
	public int y;
	public int dir;
	public int dy;
	public int type;
	public int flags;
	public int tag;
	public int phase;
	public int counter;
	public int subState;
	public int state;
	public int timer;
	public boolean dead = false;
	public int health;
	public int attackTimer;
	public int repeat;
	public int requiredId;
	public Actor partner;
	public Sprite anim;
	public int animId;
	public int fireDelay;
	public int delay;
	public int bound[];
	public int param[];
	public Actor target;
	public static final int charLimits[][] = 
			{ { 1, 0, 2, 2 }, { 1, 0, 2 }, { 0 }, { 0 }, { 1, 0 },
			{ 1, 1, 0 }, { 1, 3, 2, 2 }, { 1, 0, 0 }, { 2, 2, 1, 3, 2 },
			{ 1, 3, 2, 1 } };
	public static Actor camera;
	public static Actor player;
	public static Actor primaryBlocker;
	public static Actor secondaryBlocker;
	public static boolean blocked;
	public static boolean paused = false;
	public int extraData[];

	public final void paint(Graphics g) {
		try
		{
			if ((flags & 0x800000) != 0)
				return;

			// dead acts as a one-frame flag: a dead actor skips exactly one paint, then the flag
			// is cleared. For type 10485790 it only selects animation 0 instead of -1.
			if (dead && type != 10485790)
			{
				dead = false;
				return;
			}
			if (type == 10485790) {
			    if(dead) {
			        anim.animation = 0;
			    } else {
			        anim.animation = -1;
			    }
			    dead = false;
			}

			int screenX, screenY;
			switch (type)
			{
			case 5:
				break;
			case 7:
				if (timer > 0)
					return;
				drawAnimation(g);
				return;
			case 17:
				if (y > param[0]
						&& param[2] > 0
						&& param[3] > 0)
					y = param[0]
							+ (GameWorld.nextRandom() & 0x3ff);
				// 计算屏幕坐标 (世界坐标 -> 屏幕坐标)
				screenX = 0 + ((x + Actor.camera.x) * 16 >> 4 >> 8);
				// Positions are fixed point with 8 fractional bits, and the multiply by 16 and the
				// shift by 4 cancel out, so this is the camera-relative sum divided by 256. For
				// example, a sum of 2560 gives screen pixel 10.
				screenY = 0 + ((y + Actor.camera.y) * 16 >> 4 >> 8);
				g.setColor(0xF0F000);
				if (param[3] < 0)
				{
					if ((flags & 1) == 0)
					{
						g.drawLine(screenX, screenY, screenX + 1,
								screenY);
						return;
					}
					g.drawLine(screenX, screenY, screenX - 1, screenY);
					return;
				}
				if ((flags & 1) == 0)
					g.drawLine(screenX, screenY, screenX + 1,
							screenY - 1);
				else
					g.drawLine(screenX, screenY, screenX - 1,
							screenY - 1);
				return;
			case 28:
				if (param[8] == 1)
					return;
				drawAnimation(g);
				return;
			case 524289: // 隐藏物体
			case 524290:
				return;
			case 524291:
				if (!GameWorld.playing)
					return;
				if (state == 1 && anim != null)
				{
					// drawAnimation draws at x and y, so the actor is moved to param[2], param[3]
					// for the draw and its real position is then restored.
					int savedX = x;
					x = param[2];
					int savedY = y;
					y = param[3];
					drawAnimation(g);
					x = savedX;
					y = savedY;
				}
				return;
			case 524292:
				if (!GameWorld.playing)
					return;
				break;
			case 524294:
				anim.animation = state - 1;
				drawAnimation(g);
				anim.animation = -1;
				return;
			case 524306:
			case 524307:
			case 524320:
				screenX = 0 + ((x + Actor.camera.x) * 16 >> 4 >> 8);
				screenY = 0 + ((y + Actor.camera.y) * 16 >> 4 >> 8);
				drawAnimation(g);
				if (param[5] == 1 && subState >= 2)
				{
					paintEffect(g, screenX, screenY);
				}
				return;
			case 524308:
				if (param[5] >= 0)
				{
					screenX = 0 + ((x + Actor.camera.x) * 16 >> 4 >> 8);
					screenY = 0 + ((y + Actor.camera.y) * 16 >> 4 >> 8);
					anim.drawLayer(g, 23, param[5], screenX,
							screenY, 0, 0, 0);
				}
				drawAnimation(g);
				return;
			case 524313:
				if (GameWorld.graphicsTarget != g)
					return;
				drawAnimation(g);
				return;
			case 524314:
				drawAnimation(g);
				screenX = 0 + ((x + Actor.camera.x) * 16 >> 4 >> 8);
				screenY = 0 + ((y + Actor.camera.y) * 16 >> 4 >> 8);
				anim.drawFrame(g, state, screenX, screenY, 0, 0, 0);
				return;
			case 2162720:
				if (timer > 0)
					return;
				drawAnimation(g);
				return;
			case 9699338:
				if (animId != 40)
					drawShadow(g);
				// Drawn 7 pixels (1792) lower than the logical position. y must be restored after
				// drawing.
				y += 1792;
				if (param[16] == 1)
				{
					anim = GameWorld.sprites[1];
					anim.animation = -1;
				}
				else
				{
					anim = GameWorld.sprites[0];
					if (GameWorld.displayMode == 2)
						anim.animation = 0;
					else if (GameWorld.displayMode == 3)
						anim.animation = -1;
					else if (GameWorld.displayMode == 0)
						anim.animation = -1;
				}
				anim.palette = 0;
				drawAnimation(g);
				y -= 1792;
				return;
			case 9764875:
				// While hit (subState 2), two frames out of every four are skipped.
				if (subState == 2 && GameWorld.abs(timer) % 4 >= 2)
					return;
				drawShadow(g);
				y += 1792;
				if (param[12] == 2)
					anim.animation = 1;
				else if (param[12] == 1)
					anim.animation = 0;
				else if (param[12] == 3)
					anim.animation = 3;
				else if (target != null && target.type == 8912909)
					anim.animation = 2;
				else
					anim.animation = -1;
				drawAnimation(g);
				if (subState == 12 && param[28] == 1 && Actor.player.param[16] == 0)
				{
					screenX = 0 + ((x + Actor.camera.x) * 16 >> 4 >> 8);
					screenY = 0 + ((y + Actor.camera.y) * 16 >> 4 >> 8);
					GameWorld.sprites[6].drawFrame(g, 9 + GameWorld.abs(timer) / 3 % 2,
							screenX, screenY, 0, 0, 0);
				}
				y -= 1792;
				return;
			case 10485790:
				// Drawn 8 pixels (2048) lower. While timer is positive and health is 100, odd
				// timer frames are skipped to make it blink.
				y += 2048;
				if (timer <= 0 || timer % 2 == 0 || health < 100)
				{
					anim.palette = 0;
					drawAnimation(g);
				}
				y -= 2048;
				return;
			case 10551327:
				if (subState == 1
						&& -GameWorld.viewport.y + 44800 - 4096 > y)
					return;
				drawAnimation(g);
				return;
			case 10551332:
			case 10551333:
				if (subState == 1
						&& -GameWorld.viewport.y - 12288 > y)
					return;
				drawAnimation(g);
				return;
			case 10551347:
			{
				if (anim == null)
					return;

				int rect[] = computeBounds();
				// Screen rectangle inset by 6 pixels horizontally, 9 at the top and 4 at the
				// bottom, for the corner brackets.
				rect[0] = 0
						+ ((rect[0] + Actor.camera.x) * 16 >> 4 >> 8) + 6;
				rect[1] = 0
						+ ((rect[1] + Actor.camera.y) * 16 >> 4 >> 8) + 4 + 5;
				rect[2] = 0
						+ ((rect[2] + Actor.camera.x) * 16 >> 4 >> 8) - 6;
				rect[3] = 0
						+ ((rect[3] + Actor.camera.y) * 16 >> 4 >> 8) - 4;
				drawAnimation(g);
				if (timer <= 0)
				    return;
				int dx = timer;
				if (timer <= 9)
				    dx = 10;
				// In the final stage the brackets flash white on even timer values and red on odd
				// ones.
				if (timer <= 9 && timer % 2 == 0)
				    g.setColor(0xFFFFFF);
				else
				    g.setColor(0xFF0000);
                // Bracket arm length and width shrink as timer falls. timer 13 gives size 20 and
                // thickness 3. Any timer up to 9 is clamped to dx 10, which gives size 5 and
                // thickness 1.
                int size = (dx - 9) * 10 / 2;
                int thickness = (dx - 9) / 2 + 1;
                g.fillRect(rect[0] - size + thickness, rect[1] - size, size + 1, thickness + 1);
                g.fillRect(rect[0] - size, rect[1] - size + thickness, thickness + 1, size + 1);
                g.fillTriangle(rect[0] - size, rect[1] - size + thickness, rect[0] - size + thickness, rect[1] - size, rect[0] - size + thickness, rect[1] - size + thickness);
                g.fillRect(rect[2] - thickness, rect[3] + size - thickness, size + 1, thickness + 1);
                g.fillRect(rect[2] + size - thickness, rect[3] - thickness, thickness + 1, size + 1);
                g.fillTriangle(rect[2] + size, rect[3] + size - thickness, rect[2] + size - thickness, rect[3] + size, rect[2] + size - thickness, rect[3] + size - thickness);
                g.fillRect(rect[0] - size + thickness, rect[3] + size - thickness, size + 1, thickness + 1);
                g.fillRect(rect[0] - size, rect[3] - thickness, thickness + 1, size + 1);
                g.fillTriangle(rect[0] - size, rect[3] + size - thickness, rect[0] - size + thickness, rect[3] + size, rect[0] - size + thickness, rect[3] + size - thickness);
                g.fillRect(rect[2] - thickness, rect[1] - size, size + 1, thickness + 1);
                g.fillRect(rect[2] + size - thickness, rect[1] - size + thickness, thickness + 1, size + 1);
                g.fillTriangle(rect[2] + size, rect[1] - size + thickness, rect[2] + size - thickness, rect[1] - size, rect[2] + size - thickness, rect[1] - size + thickness);
                // 只在最后阶段且 repeat 为 1 时绘制提示文字
                if (timer > 9 || repeat != 1)
                    return;
				GameWorld.font.palette = 4;
				GameWorld.font.drawText(
						g,
						GameWorld.text(2, 0x92),
						rect[0] + rect[2] >> 1, rect[3] + 10, 17);
				return;
			}
			case 12648495:
			{
				if (anim == null)
					return;
				screenX = 0 + ((x + Actor.camera.x) * 16 >> 4 >> 8);
				screenY = 0 + ((y + Actor.camera.y) * 16 >> 4 >> 8);
				if (subState != 2)
					drawAnimation(g);
				if (param[1] == 1)
				{
					int radius;
					// timer 2 gives radius 80, 3 gives 53 and 4 gives 26, so the ring closes in as
					// timer rises. Below 2 it stays at 80.
					if (timer >= 2)
						radius = (5 - timer) * 80 / 3;
					else
						radius = 80;
					g.setColor(0xFFFFFF);
					g.drawArc(screenX - radius, screenY - radius, radius * 2, radius * 2,
							0, 360);
				}
				return;
			}
			default:
				drawAnimation(g);
				return;
			}
			// Shared tail for cases that break: state selects animation state - 1, and the
			// animation is reset to -1 so later draws are unaffected.
			anim.animation = state - 1;
			drawAnimation(g);
			anim.animation = -1;
			return;
		}
		catch (Exception ex)
		{
		    // Only the low 16 bits of type are reported.
		    ErrorReporter.report(ex, "exception paint for obj " + (type & 0xffff));
		    return;
		}
	}

	/**
	 * Draws a 3-pixel-wide beam. Type 524320 draws a fixed 16-pixel diagonal, 524306 goes upward
	 * and other types go right, each param[6] pixels long. It is green with a pale core while
	 * timer is negative and red otherwise.
	 */
	private void paintEffect(Graphics g, int screenX, int screenY)
	{
		int length;
		if (type == 524320)
		{
			if (timer < 0)
			{
				g.setColor(0x15F059);
				g.drawLine(screenX - 1, screenY, screenX - 1 + 16, screenY + 16);
				g.drawLine(screenX + 1, screenY, screenX + 1 + 16, screenY + 16);
				g.setColor(0xEDFF96);
				g.drawLine(screenX, screenY, screenX + 16, screenY + 16);
			}
			else
			{
				g.setColor(0xFF0000);
				g.drawLine(screenX - 1, screenY, screenX - 1 + 16, screenY + 16);
				g.drawLine(screenX + 1, screenY, screenX + 1 + 16, screenY + 16);
				g.drawLine(screenX, screenY, screenX + 16, screenY + 16);
			}
		}
		else if (type == 524306)
		{
			length = param[6] * 16 >> 4;
			if (timer < 0)
			{
				g.setColor(0x15F059);
				g.drawLine(screenX - 1, screenY - length, screenX - 1, screenY);
				g.drawLine(screenX + 1, screenY - length, screenX + 1, screenY);
				g.setColor(0xEDFF96);
				g.drawLine(screenX, screenY - length, screenX, screenY);
			}
			else
			{
				g.setColor(0xFF0000);
				g.drawLine(screenX - 1, screenY - length, screenX - 1, screenY);
				g.drawLine(screenX, screenY - length, screenX, screenY);
				g.drawLine(screenX + 1, screenY - length, screenX + 1, screenY);
			}
		}
		else
		{
			length = param[6] * 16 >> 4;
			if (timer < 0)
			{
				g.setColor(0x15F059);
				g.drawLine(screenX, screenY - 1, screenX + length, screenY - 1);
				g.drawLine(screenX, screenY + 1, screenX + length, screenY + 1);
				g.setColor(0xEDFF96);
				g.drawLine(screenX, screenY, screenX + length, screenY);
			}
			else
			{
				g.setColor(0xFF0000);
				g.drawLine(screenX, screenY - 1, screenX + length, screenY - 1);
				g.drawLine(screenX, screenY + 1, screenX + length, screenY + 1);
				g.drawLine(screenX, screenY, screenX + length, screenY);
			}
		}
	}

	private static int valueAt(int first, int second)
	{
		return GameWorld.valueAt(first, second);
	}

	private static boolean isEightOrFour(int value)
	{
		if (value == 8)
			return true;
		return value == 4;
	}

	private static boolean isEightOrNone(int value)
	{
		if (value == 8)
			return true;
		return value == -1;
	}

	private static boolean isFour(int value)
	{
		return value == 4;
	}

	private void updateState4()
	{
		switch (subState)
		{
		default:
			break;
		// State 1 removes the actor as soon as the animation ends. Other states go to subState 1,
		// which removes it on the next update.
		case 0:
			if (!isAnimationDone())
				return;
			if (state == 1)
			{
				subState = 3;
				GameWorld.remove(this);
				return;
			}
			else
			{
				subState = 1;
				return;
			}
		case 1:
			GameWorld.remove(this);
			return;
		case 2:
			subState = 0;
			break;
		}
	}

	private void updateCollision()
	{
		if (Actor.player.health <= 0)
		{
			state = 0;
			return;
		}
		if (type == 524289 && (((int) param[2] == 231)
				|| ((int) param[2] == 252) || ((int) param[2] == 253) || ((int) param[2] == 230)))
		{
			// These event ids use only vertical position. state becomes 1 when y is at or below
			// the top of the viewport and less than 64 pixels (16384) below it. This path never
			// sets state back to 0.
			if (-GameWorld.viewport.y <= y)
				if (GameWorld.abs(-GameWorld.viewport.y - y) < 16384)
					state = 1;
			return;
		}

        // 获取玩家的边界框（左、上、右、下）
		int bounds[] = Actor.player.computeBounds();
		int playerXThreshold = (int) param[0];
		int playerYThreshold = (int) param[1];
		if (state != 0)
		{
			// 判断玩家是否已离开触发区域（带余量）
			if (bounds[0] > playerXThreshold + 4096
					|| bounds[2] < x - 4096
					|| bounds[1] > playerYThreshold + 4096
					|| bounds[3] < y - 4096)
			{
				state = 0;
				return;
			}
		}
		// 判断玩家边界框是否与触发区域相交（检测玩家是否在触发区域内）
		else if (bounds[0] <= playerXThreshold && bounds[2] >= x
				&& bounds[1] <= playerYThreshold)
		{
			if (bounds[3] < y)
				return;
			state = 1;
		}
	}

	private void updateTrigger()
	{
		if (!GameWorld.playing && (flags & 0x100000) != 0)
			return;
		int previous = state;
		updateCollision();
		if (paused)
		{
			state = 0;
			return;
		}
		// Edge detection: acts only on the frame the player enters, not while the player stays
		// inside.
		if (previous == 0 && state == 1)
		{
			// Event 255 fires only after a 30-frame wait when either blocker is within 96 pixels
			// (24576) of the player horizontally.
			if ((int) param[2] == 255
					&& (primaryBlocker != null && GameWorld
							.abs(primaryBlocker.x - Actor.player.x) < 24576 || secondaryBlocker != null
							&& GameWorld.abs(secondaryBlocker.x - Actor.player.x) < 24576))
				health = 30;
			// health counts frames to ignore. Each ignored entry resets state to 0, so the trigger
			// fires again on the next frame while the player stays inside, and the delay counts
			// down once per frame.
			if (health > 0)
			{
				health--;
				state = 0;
				return;
			}
			if ((int) param[2] != 0)
            {
				if ((int) param[2] == 254 || (int) param[2] == 231
						|| (int) param[2] == 252 || (int) param[2] == 230)
				{
					GameWorld.lastTriggerX = x;
					GameWorld.lastTriggerY = y;
				}
				GameWorld.fireEvent((int) param[2], (int) param[3]);
            }
			if ((int) param[4] != 0)
				GameWorld.remove(this);
		}
	}

	private void updateTriggerSound()
	{
		if (paused)
			return;
		if (Actor.player.type != 10485790
				&& Actor.player.subState == 4)
			return;
		int previous = state;
		updateCollision();
		if (previous == 0 && state == 1)
		{
			boolean flag1 = false;
			// Direction flag: 0 and 1 follow the player's facing bit, 2 and 3 force true, and all
			// other values give false. Only param[5] of 0 keeps the trigger alive.
			switch ((int) param[5])
			{
			case 0:
			case 1:
				flag1 = (Actor.player.flags & 0x0001) != 0;
				break;
			case 2:
			case 3:
				flag1 = true;
				break;
			case 4:
			case 5:
				flag1 = false;
				break;
			}
			if ((int) param[5] != 0)
				GameWorld.remove(this);
			GameWorld
					.startEvent((int) param[2], (int) param[3], flag1, (int) param[4]);
		}
	}

	private void updateDoor()
	{
		if (!GameWorld.playing)
			return;
		int previous = state;
		updateCollision();
		if (previous == 0 && state == 1)
		{
			fireDelay = 0;
			delay = 0;
			// A negative param[4] disables the zone enter and leave calls.
			if ((int) param[4] >= 0)
				GameWorld.enterZone((int) param[4]);
		}
		else if (previous == 1 && state == 0 && (int) param[4] >= 0)
			GameWorld.leaveZone();
	}

	private void applyUpgrade()
	{
		if (state == 4)
		{
			Actor.player.health = 100;
			GameWorld.refreshFlags |= 0xffff0000;
		}
		else if (state == 0)
		{
			// Bit 2 records ownership and lets state 2 refills apply. param[5] is only raised,
			// never lowered.
			Actor.player.param[6] |= 2;
			Actor.player.param[13] += 12;
			if (Actor.player.param[5] <= 2)
				Actor.player.param[5] = 2;
			if (Actor.player.param[5] == 2)
				GameWorld.refreshFlags |= 0xffff0000;
		}
		else if (state == 1)
		{
			Actor.player.param[6] |= 4;
			Actor.player.param[14] += 4;
			if (Actor.player.param[5] <= 4)
				Actor.player.param[5] = 4;
			if (Actor.player.param[5] == 4)
				GameWorld.refreshFlags |= 0xffff0000;
		}
		else if (state == 2 && (Actor.player.param[6] & 2) != 0)
		{
			Actor.player.param[13] += 12;
			if (Actor.player.param[5] == 2)
				GameWorld.refreshFlags |= 0xffff0000;
		}
		else if (state == 3 && (Actor.player.param[6] & 4) != 0)
		{
			Actor.player.param[14] += 4;
			if (Actor.player.param[5] == 4)
				GameWorld.refreshFlags |= 0xffff0000;
		}
		// The spawned actor gets pixel coordinates (x >> 8), and its first value is 3 + state.
		int values[] = { 3 + state, 0, 1000 };
		new Actor(9, 15, x >> 8, y >> 8, values);
		GameWorld.fireEvent((int) param[0], (int) param[1]);
	}

	private void applyPickup()
	{
		if (state == 6)
		{
			// Only the low 4 bits count, capped at 2. The increment leaves bit 16, set by state 9,
			// untouched.
			if ((Actor.player.param[20] & 15) < 2)
				++Actor.player.param[20];
			Actor.player.param[23] = 150;
			if ((Actor.player.param[20] & 15) == 1)
				GameWorld.showMessage(136, 30);
			if ((Actor.player.param[20] & 15) == 2)
				GameWorld.showMessage(137, 30);
		}
		else if (state == 7)
		{
			Actor.player.param[21] += 5;
			if (Actor.player.param[21] > 99)
				Actor.player.param[21] = 99;
			GameWorld.showMessage(138, 30);
		}
		else if (state == 8)
		{
			Actor.player.health += 50;
			if (Actor.player.health > 100)
				Actor.player.health = 100;
			GameWorld.refreshFlags |= 0xffff0000;
			GameWorld.hudEffect = 3;
			GameWorld.showMessage(141, 30);
		}
		else if (state == 9)
		{
			Actor.player.param[21] += 5;
			if (Actor.player.param[21] > 99)
				Actor.player.param[21] = 99;
			Actor.player.param[20] |= 16;
			GameWorld.showMessage(139, 30);
		}
		else if (state == 10)
		{
			++Actor.player.param[22];
			GameWorld.showMessage(142, 30);
		}
	}

	private void updateAttack()
	{
		if (subState == 3)
		{
			// Waits until requiredId is 0 or equals the current id.
			if (requiredId != 0 && requiredId != GameWorld.currentId)
				return;
			subState = 0;
			return;
		}
		else if (subState == 0)
		{
			if (Actor.player.type == 10485790
					&& boundsIntersect(Actor.player.computeBounds(), bound))
			{
				GameWorld.onPickup(-2);
				applyPickup();
				subState = 1;
				return;
			}
		}
		else if (subState == 1)
		{
			if (Actor.player.type == 10485790)
			{
				// Moves 16 pixels right and up each update until canAfford(4) returns false.
				x += 4096;
				y -= 4096;
				if (!canAfford(4))
					GameWorld.remove(this);
				return;
			}
			if (fireDelay == 4 && delay == 0)
			{
				applyUpgrade();
				return;
			}
			else
			{
				if (!isAnimationDone())
					return;
				setAnimation(9);
				anim.setFrameType(bound, animId, fireDelay, x, y, flags,
						0, 0);
				subState = 4;
			}
		}
	}

	private boolean isValidTarget(Actor other)
	{
		if ((other.flags & (1 << 16)) == 0 && other.type != 9699338
				|| other.type == 9699338 && other.health > 0
				|| (other.flags & (1 << 16)) != 0 && other.health > 0)
		{
			// With a target already chosen, only a candidate beyond it in the facing direction
			// (flag bit 1) is accepted.
			if (target != null)
				if ((flags & 0x0001) == 0)
				{
					if (other.x <= target.x)
						return false;
				}
				else if (other.x >= target.x)
					return false;
			// A new array, so widening or narrowing the box never changes other.bound.
			int box[] = new int[4];
			other.computeBounds();
			box[0] = other.bound[0];
			box[1] = other.bound[1];
			box[2] = other.bound[2];
			box[3] = other.bound[3];
			if (other.type == 524313)
			{
				// Box spans 18 pixels left to 8 pixels right of x, with its top lowered 8 pixels.
				box[0] = other.x - (18 << 8);
				box[1] += 1 << 11;
				box[2] = other.x + (1 << 4 << 7);
			}
			else if (other.type == 9699338 || other.type == 9764875)
				if ((int)param[4] == 25)
				{
					box[0] = other.x;
					box[2] = other.x;
				}
				else
				{
					box[0] = other.x - (1 << 4 << 7);
					box[2] = other.x + (1 << 4 << 7);
				}
			if (boundsIntersect(bound, box))
				return true;
		}
		return false;
	}

	private boolean isInRange(Actor other)
	{
        // 计算对象的边界框
		int box[] = other.computeBounds();
		if (other.type == 10485790
				|| other.type == 10551327)
        {
            // 向内收缩边界框
			box[0] += 1 << 4 << 8;
			box[1] += 1 << 4 << 8;
			box[2] -= 1 << 4 << 8;
			box[3] -= 1 << 4 << 8;
		}
		if (boundsIntersect(bound, box))
			return true;
		return false;
	}
}
