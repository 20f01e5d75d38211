public final class Actor {
	public int posX;
	public int posY;
	public int boundsTop;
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
	public int invulnerableTime;
	public boolean dead2 = false;
	public int armor;
	public int dropType;
	public Actor owner;
	public Actor[] children;
	public int mode;
	public int animId;
	public int[] params;
	public Actor target;
	public Actor target2;
	public static final int[][] ACTION_TABLE = { new int[] { 1, 0, 2, 2 }, new int[] { 1, 0, 2 }, new int[] { 0 }, new int[] { 0 }, new int[] { 1, 0 }, new int[] { 1, 1, 0 }, new int[] { 1, 3, 2, 2 }, new int[] { 1, 0, 0 }, new int[] { 2, 2, 1, 3, 2 }, new int[] { 1, 3, 2, 1 } };
	public static Actor camera;
	public static Actor player;
	public int[] cache;
	
	private void updateBoss()
	{
		int[] spec = null;
		if (state == 4)
		{
			if (subState == 1)
			{
				setAnimation(7);
				if (isAnimationDone())
				{
					subState = 2;
					setAnimation(8);
					timer = 36;
				}
			}
			else if (subState == 2)
			{
				if (isAnimationDone())
				{
					setAnimation(8);
				}
				// Fires on even ticks whose remainder mod 12 is 6, 8 or 10, so each 12-tick cycle
				// gives three volleys of eight shots.
				if (timer % 2 == 0 &&
					timer % 12 != 0 &&
					timer % 12 != 2 &&
					timer % 12 != 4)
				{
					setAnimation(9);
					// Eight directions from one point. Diagonals use 2048 on both axes, so they
					// move faster than straight shots.
					spec = new int[] { 0, 2048, 0, 0, 10, 0, 0 };
					new Actor(7, 13, posX >> 8, (posY >> 8) + 50, spec);
					spec = new int[] { 2048, 2048, 0, 0, 12, 0, 0 };
					new Actor(7, 13, posX >> 8, (posY >> 8) + 50, spec);
					spec = new int[] { 2048, 0, 0, 0, 11, 0, 0 };
					new Actor(7, 13, posX >> 8, (posY >> 8) + 50, spec);
					spec = new int[] { 2048, -2048, 0, 0, 12, 0, 0 };
					new Actor(7, 13, posX >> 8, (posY >> 8) + 50, spec);
					spec = new int[] { 0, -2048, 0, 0, 10, 0, 0 };
					new Actor(7, 13, posX >> 8, (posY >> 8) + 50, spec);
					spec = new int[] { -2048, -2048, 0, 0, 12, 0, 0 };
					new Actor(7, 13, posX >> 8, (posY >> 8) + 50, spec);
					spec = new int[] { -2048, 0, 0, 0, 11, 0, 0 };
					new Actor(7, 13, posX >> 8, (posY >> 8) + 50, spec);
					spec = new int[] { -2048, 2048, 0, 0, 12, 0, 0 };
					new Actor(7, 13, posX >> 8, (posY >> 8) + 50, spec);
				}
				if (timer < 0)
				{
					subState = 3;
				}
			}
			else if (subState == 3)
			{
				setAnimation(10);
				if (isAnimationDone())
				{
					subState = 4;
				}
			}
			else
			{
				setAnimation(2);
			}
			if (mode > 0)
			{
				setAnimation(mode);
				mode = 0;
			}
			if (cooldown > 0 && cooldown < 300 && World.lookup(World.random() % 5) == 0)
			{
				spec = new int[] { 8 + World.lookup(World.random() % 3), 0, 1 };
				new Actor(8, 19, (posX >> 8) + (World.random() % 5), (posY >> 8) + (World.random() % 5) + 60, spec);
				World.spawnEffect(8, 8);
				return;
			}
		}
		else if (state == 2)
		{
			World.remove(this);
		}
	}
	
	private boolean applyDamage(int amount)
	{
		int[] spec = null;
		if (state == 2)
		{
			return true;
		}
		if (cooldown <= 0)
		{
			return true;
		}
		// Hits count only when children[0] has no cooldown left and children[1] is null. Other
		// hits are absorbed but still return true. children[0] must be set.
		if (children[0].cooldown <= 0 && children[1] == null)
		{
			cooldown -= amount;
			mode = 1;
			if (cooldown <= 0)
			{
				spec = new int[] { 8 + World.lookup(World.random() % 3), 0, 1 };
				new Actor(8, 19, posX >> 8, posY >> 8, spec);
				spec = new int[] { 8 + World.lookup(World.random() % 3), 0, 1 };
				new Actor(8, 19, posX >> 8, (posY >> 8) + 30, spec);
				spec = new int[] { 8 + World.lookup(World.random() % 3), 0, 1 };
				new Actor(8, 19, (posX >> 8) - 10, (posY >> 8) + 15, spec);
				spec = new int[] { 8 + World.lookup(World.random() % 3), 0, 1 };
				new Actor(8, 19, (posX >> 8) + 10, (posY >> 8) + 15, spec);
				World.spawnEffect(20, 20);
				World.stage = 2;
				timer = 20;
				state = 2;
			}
			else
			{
				spec = new int[] { 2, 0, 1 };
				if (target2 != null)
				{
					new Actor(8, 19, target2.posX >> 8, target2.posY >> 8, spec);
				}
				else
				{
					new Actor(8, 19, posX >> 8, posY >> 8, spec);
				}
			}
			return true;
		}
		return true;
	}
	
	private boolean applyWeaponDamage(int amount)
	{
		int offset = 0;
		int[] spec = null;
		if (state == 2)
		{
			return true;
		}
		if (cooldown <= 0)
		{
			return true;
		}
		cooldown -= amount;
		if (animId == 1)
		{
			mode = 19;
		}
		if (animId == 4)
		{
			mode = 21;
		}
		if (animId == 12)
		{
			mode = 22;
		}
		if (animId == 2)
		{
			mode = 20;
		}
		if (animId == 8)
		{
			mode = 23;
		}
		if (cooldown <= 0)
		{
			if (type == 10551349)
			{
				offset = 50;
			}
			else
			{
				offset = 20;
				spec = new int[] { 7, 1, 1 };
				// For every type except 10551349, owner must be set and owner.children must have
				// at least three slots.
				owner.children[2] = new Actor(8, 19, posX >> 8, (posY >> 8) + offset + 15, spec);
			}
			for (int i = 0; i < 3; i++)
			{
				spec = new int[] { 8 + (World.random() % 3), 0, 1 };
				// Three extra effects land at random offsets from the negated camera position.
				new Actor(8, 19, (-camera.posX >> 8) + World.random() % 176, (-camera.posY >> 8) + World.random() % 175, spec);
			}
			spec = new int[] { 8 + World.lookup(World.random() % 3), 0, 1 };
			new Actor(8, 19, posX >> 8, (posY >> 8) + offset, spec);
			spec = new int[] { 8 + World.lookup(World.random() % 3), 0, 1 };
			new Actor(8, 19, posX >> 8, (posY >> 8) + 30 + offset, spec);
			spec = new int[] { 8 + World.lookup(World.random() % 3), 0, 1 };
			new Actor(8, 19, (posX >> 8) - 10, (posY >> 8) + 15 + offset, spec);
			spec = new int[] { 8 + World.lookup(World.random() % 3), 0, 1 };
			new Actor(8, 19, (posX >> 8) + 10, (posY >> 8) + 15 + offset, spec);
			World.spawnEffect(12, 12);
			World.stage = 2;
			state = 2;
			spec = new int[] { 0, 2048, 0, 0, 10, 0, 0 };
			new Actor(7, 13, posX >> 8, (posY >> 8) + offset, spec);
			spec = new int[] { 2048, 2048, 0, 0, 12, 0, 0 };
			new Actor(7, 13, posX >> 8, (posY >> 8) + offset, spec);
			spec = new int[] { 2048, -2048, 0, 0, 12, 0, 0 };
			new Actor(7, 13, posX >> 8, (posY >> 8) + offset, spec);
			spec = new int[] { 0, -2048, 0, 0, 10, 0, 0 };
			new Actor(7, 13, posX >> 8, (posY >> 8) + offset, spec);
			spec = new int[] { -2048, -2048, 0, 0, 12, 0, 0 };
			new Actor(7, 13, posX >> 8, (posY >> 8) + offset, spec);
			spec = new int[] { -2048, 2048, 0, 0, 12, 0, 0 };
			new Actor(7, 13, posX >> 8, (posY >> 8) + offset, spec);
		}
		else
		{
			spec = new int[] { 2, 0, 1 };
			if (target2 != null)
			{
				new Actor(8, 19, target2.posX >> 8, target2.posY >> 8, spec);
			}
			else
			{
				new Actor(8, 19, posX >> 8, posY >> 8, spec);
			}
		}
		return true;
	}
	
	private void updateMovement2()
	{
		boolean[] fire = new boolean[3];
		// While flinching (state 6) the pattern advances only on odd frames, at half speed.
		if (state == 4 || (state == 6 && (frame & 1) != 0))
		{
			if (state == 4)
			{
				setAnimation(35);
			}
			fire[0] = false;
			fire[1] = false;
			fire[2] = false;
			boolean recalc = false;
			if (subState == 0)
			{
				// Each part (left, centre, right) starts with 800 health. The index matches
				// children and fire.
				cache = new int[3];
				cache[0] = 800;
				cache[1] = 800;
				cache[2] = 800;
				// snap to a 16-pixel grid
				posX = (posX >> 8) / 16 * 16 << 8;
				subState = 1;
				timer = 0;
				children = new Actor[3];
				params[6] = 0;
				params[8] = 0;
				params[5] = 0;
				params[7] = 0;
				params[9] = 0;
				params[10] = 0;
			}
			else if (subState == 1)
			{
				// The timer is reset to 1000 whenever it goes negative. Each step below is keyed
				// to exact values just under 1000.
				if (timer < 0)
				{
					timer = 1000;
				}
				if (timer == 999 && (cache[0] > 0 || cache[1] > 0 || cache[2] > 0))
				{
					params[6] = 160;
					params[8] = (posY >> 8) - 20;
					params[4] = 2;
					recalc = true;
				}
				else if (timer == 999)
				{
					subState = 5;
					timer = 0;
				}
				else if (timer == 995)
				{
					int[] spec = new int[] { 4, 0, 1280, 768, -2560 };
					if (cache[0] > 0)
					{
						(new Actor(10551329, 4, (posX >> 8) - 40, posY >> 8, spec)).flags |= flags & 1;
					}
					spec = new int[] { 4, 0, 1280, 768, -2560 };
					if (cache[2] > 0)
					{
						(new Actor(10551329, 4, (posX >> 8) + 40, posY >> 8, spec)).flags |= flags & 1;
					}
				}
				else if (timer > 987 && timer < 993 && timer % 2 == 0)
				{
					fire[0] = cache[0] > 0;
					fire[1] = cache[1] > 0;
					fire[2] = cache[2] > 0;
				}
			}
			else if (subState == 2)
			{
				if (timer < 0)
				{
					timer = 1000;
				}
				if (timer == 999 && (cache[0] > 0 || cache[1] > 0 || cache[2] > 0))
				{
					params[6] = 48;
					params[4] = 3;
					recalc = true;
				}
				else if (timer == 999)
				{
					params[6] = 104;
					params[8] = (posY >> 8) + 20;
					params[4] = 1;
					recalc = true;
				}
				else if (((timer > 987 && timer < 993) || (timer > 977 && timer < 983)) && timer % 2 == 0)
				{
					fire[0] = cache[0] > 0;
					fire[1] = cache[1] > 0;
					fire[2] = false;
				}
			}
			else if (subState == 3)
			{
				if (timer < 0)
				{
					timer = 1000;
				}
				if (timer == 999)
				{
					params[6] = 104;
					params[8] = (posY >> 8) + 20;
					params[4] = 1;
					recalc = true;
				}
				else if (((timer > 987 && timer < 993) || (timer > 977 && timer < 983)) && timer % 2 == 0)
				{
					fire[0] = false;
					fire[1] = cache[1] > 0;
					fire[2] = cache[2] > 0;
				}
			}
			else if (subState == 5)
			{
				if (timer < 0)
				{
					timer = 1000;
				}
				if (timer == 999)
				{
					if (player.state != 2)
					{
						params[6] = player.posX >> 8;
						// Target x is kept within 48..160 pixels.
						if (params[6] < 48)
						{
							params[6] = 48;
						}
						if (params[6] > 160)
						{
							params[6] = 160;
						}
					}
					else
					{
						params[6] = 104;
					}
					params[8] = (posY >> 8) + 96;
					params[4] = 6;
					recalc = true;
				}
			}
			else if (subState == 6)
			{
				if (timer < 0)
				{
					timer = 1000;
				}
				if (timer == 999)
				{
					params[6] = 104;
					params[8] = (posY >> 8) - 96;
					params[4] = 5;
					recalc = true;
				}
			}
			// params[6] and params[8] hold target pixels, where 0 means no target on that axis.
			// params[4] is the sub-state entered on arrival. params[5] and params[7] are the
			// current velocity, and params[9] and params[10] the wanted one.
			if (recalc)
			{
				int v2 = 0;
				int v3 = 0;
				int newVel = (subState == 5 || subState == 6) ? 1536 : 768;
				if (params[6] != 0)
				{
					v2 = (params[6] << 8) - posX;
				}
				if (params[8] != 0)
				{
					v3 = (params[8] << 8) - posY;
				}
				int dist;
				// Zero distance means the target is already reached, so switch sub-state at once
				// rather than divide by zero.
				if ((dist = World.lookup(v2) + World.lookup(v3)) == 0)
				{
					subState = params[4];
					timer = 0;
					params[5] = 0;
					params[6] = 0;
					params[7] = 0;
					params[8] = 0;
					return;
				}
				params[9] = newVel * v2 / dist;
				params[10] = newVel * v3 / dist;
			}
			// The current velocity moves toward the wanted one by 64 per update, easing starts and
			// stops.
			if (params[6] != 0)
			{
				if (params[6] < posX >> 8)
				{
					if (params[5] > params[9])
					{
						params[5] -= 64;
					}
				}
				else if (params[6] > posX >> 8)
				{
					if (params[5] < params[9])
					{
						params[5] += 64;
					}
				}
				posX += params[5];
			}
			if (params[8] != 0)
			{
				if (params[8] < posY >> 8)
				{
					if (params[7] > params[10])
					{
						params[7] -= 64;
					}
				}
				else if (params[8] > posY >> 8)
				{
					if (params[7] < params[10])
					{
						params[7] += 64;
					}
				}
				posY += params[7];
			}
			boolean clamp = false;
			// Once the position passes the target in its direction of travel, it is snapped onto
			// it and that axis cleared. Arrival needs both axes cleared.
			if (params[5] > 0 && (params[6] <= posX >> 8) || (params[5] < 0 && params[6] >= posX >> 8))
			{
				posX = params[6] << 8;
				params[5] = 0;
				params[6] = 0;
				clamp = true;
			}
			if (params[7] > 0 && (params[8] <= posY >> 8) || (params[7] < 0 && params[8] >= posY >> 8))
			{
				posY = params[8] << 8;
				params[7] = 0;
				params[8] = 0;
				clamp = true;
			}
			if (clamp && params[6] == 0 && params[8] == 0)
			{
				subState = params[4];
				timer = 0;
			}
			int shotType = 10;
			int shotFlags = 0;
			int dx = 0;
			int dy = 0;
			// keep the attached parts in place around the body
			if (children[0] != null)
			{
				// 7680 and 2560 are 30 and 10 pixels in 8-bit fixed point. They match the ±30
				// pixel points used for side shots and part destruction.
				children[0].posX = posX - 7680;
				children[0].posY = posY;
			}
			if (children[1] != null)
			{
				children[1].posX = posX;
				children[1].posY = posY + 2560;
			}
			if (children[2] != null)
			{
				children[2].posX = posX + 7680;
				children[2].posY = posY;
			}
			// side -1, 0, 1 maps to fire index 0, 1, 2 and to shots 30 pixels left of, at, or
			// right of the body.
			for (int side = -1; side <= 1; side++)
			{
				if (fire[side + 1])
				{
					int px = (posX >> 8) + side * 30;
					int py = posY >> 8;
					dx = player.posX - (px << 8);
					dy = player.posY - (py << 8);
					int dist = World.lookup(dx) + World.lookup(dy);
					if (World.lookup(dx) > World.lookup(dy))
					{
						shotType = 11;
					}
					if (dx < 0)
					{
						shotFlags |= 1;
					}
					if (dy < 0)
					{
						shotFlags |= 2;
					}
					if (dist != 0)
					{
						int vx = 2560 * dx / dist;
						int vy = 2560 * dy / dist;
						int[] spec = new int[] { vx, vy, 0, 0, shotType, 0, 0};
						Actor shot = new Actor(7, 13, px, py, spec);
						// Bits 0 and 1 are cleared, then set when the player lies left of the shot
						// (bit 0) or above it (bit 1).
						shot.flags &= ~3;
						shot.flags |= shotFlags;
					}
				}
			}
		}
		else if (state == 2)
		{
			for (int i = 0; i < 3; i++)
			{
				children[i] = null;
			}
			// No drop of type 1 once the low four bits of the player's params[20] reach 2.
			if (dropType != 0 && !((player.params[20] & 0xF) >= 2 && dropType == 1))
			{
				int[] spec = new int[] { scaleByMode(dropType), 0, 0};
				new Actor(524304, 20, posX >> 8, posY >> 8, spec);
			}
			World.remove(this);
		}
		if (state == 6 && isAnimationDone())
		{
			// invulnerableTime holds the state to return to once the flinch animation ends.
			state = invulnerableTime;
		}
	}
	
	private void damageAtPoint(int amount, int hitX)
	{
		int[] spec = null;
		// hitX is an offset from the centre. Under -20 pixels it hits the left part, over 20 the
		// right part, and otherwise the centre. Each hit damages one part only.
		int px = hitX >> 8;
		if (state == 2)
		{
			return;
		}
		if (cooldown <= 0)
		{
			return;
		}
		if (px < -20 && cache[0] > 0)
		{
			setAnimation(37);
			cache[0] -= amount;
			if (cache[0] <= 0)
			{
				spec = new int[] { 8 + World.random() % 3, 0, 1 };
				new Actor(8, 19, (posX >> 8) - 30, posY >> 8, spec);
				spec = new int[] { 8 + World.random() % 3, 0, 1 };
				new Actor(8, 19, (posX >> 8) - 30, (posY >> 8) + 15, spec);
				spec = new int[] { 7, 1, 1 };
				children[0] = new Actor(8, 19, (posX >> 8) - 30, posY >> 8, spec);
				World.spawnEffect(16, 16);
			}
		}
		else if (px > 20 && cache[2] > 0)
		{
			setAnimation(38);
			cache[2] -= amount;
			if (cache[2] <= 0)
			{
				spec = new int[] { 8 + World.random() % 3, 0, 1 };
				new Actor(8, 19, (posX >> 8) + 30, posY >> 8, spec);
				spec = new int[] { 8 + World.random() % 3, 0, 1 };
				new Actor(8, 19, (posX >> 8) + 30, (posY >> 8) + 15, spec);
				spec = new int[] { 7, 1, 1 };
				children[2] = new Actor(8, 19, (posX >> 8) + 30, posY >> 8, spec);
				World.spawnEffect(16, 16);
			}
		}
		else if (px >= -20 && px <= 20 && cache[1] > 0)
		{
			setAnimation(36);
			cache[1] -= amount;
			if (cache[1] <= 0)
			{
				spec = new int[] { 8 + World.random() % 3, 0, 1 };
				new Actor(8, 19, posX >> 8, (posY >> 8) + 10, spec);
				spec = new int[] { 8 + World.random() % 3, 0, 1 };
				new Actor(8, 19, posX >> 8, (posY >> 8) + 15, spec);
				spec = new int[] { 7, 1, 1 };
				children[1] = new Actor(8, 19, posX >> 8, (posY >> 8) + 10, spec);
				World.spawnEffect(16, 16);
			}
		}
		// The body's own health drops only once all three parts are gone.
		if (cache[0] <= 0 && cache[1] <= 0 && cache[2] <= 0)
		{
			setAnimation(39);
			cooldown -= amount;
		}
		// Save the state to resume after the flinch. When already flinching, 4 is saved instead,
		// so 6 is never restored.
		if (state != 6)
		{
			invulnerableTime = state;
		}
		else
		{
			invulnerableTime = 4;
		}
		state = 6;
		if (cooldown <= 0)
		{
			spec = new int[] { 8 + World.random() % 3, 0, 1 };
			new Actor(8, 19, posX >> 8, posY >> 8, spec);
			spec = new int[] { 8 + World.random() % 3, 0, 1 };
			new Actor(8, 19, posX >> 8, (posY >> 8) + 5, spec);
			spec = new int[] { 7, 1, 1 };
			new Actor(8, 19, posX >> 8, (posY >> 8) + 15, spec);
			spec = new int[] { 7, 1, 1 };
			new Actor(8, 19, posX >> 8, (posY >> 8) + 25, spec);
			state = 2;
			World.kills++;
			World.spawnEffect(20, 20);
		}
		else
		{
			spec = new int[] { 2, 0, 1 };
			if (target2 != null)
			{
				new Actor(8, 19, target2.posX >> 8, target2.posY >> 8, spec);
			}
			else
			{
				new Actor(8, 19, posX >> 8, posY >> 8, spec);
			}
		}
	}
	
	private void updateState3()
	{
		if (state == 1)
		{
			if (canAfford(4))
			{
				state = 4;
				if (mode == 0)
				{
					timer = 14;
					invulnerableTime = 1;
				}
				setAnimation(6);
			}
		}
		if (state == 4 && isAnimationDone())
		{
			setAnimation(5);
		}
		// worldWidth << 12 is worldWidth * 16 pixels in fixed point. For example, 10 gives 40960,
		// which is 160 pixels. 44800 + 12800 is 175 + 50 pixels past the floor's negated position.
		if (posX < 0 || posX > World.worldWidth << 12 || posY > -World.floor.posY + 44800 + 12800)
		{
			World.remove(this);
		}
	}
	
	private void updateAI(int behavior)
	{
		boolean delete = false;
		if (state == 1)
		{
			// Stays idle until the level matches armor. With armor 0, it waits until the floor's
			// negated position passes params[22] pixels.
			if ((armor != 0 && armor != World.levelId) || (armor == 0 && -World.floor.posY > params[22] << 8))
			{
				return;
			}
			state = 4;
		}
		if (state != 2)
		{
			// Path segments are three ints each: a duration at params[6 + 3k], then two move
			// values. params[0] is k, params[1] the updates left, and params[3] and params[4]
			// scale each axis.
			if (params[1] == 0)
			{
				params[0]++;
				params[1] = params[6 + 3 * params[0]];
			}
			if (params[1] > 0)
			{
				params[5] = xOffset(params[7 + 3 * params[0]], params[8 + 3 * params[0]] * 256 * params[3]);
				posX += params[5];
				posY += distance(params[7 + 3 * params[0]], params[8 + 3 * params[0]] * 256 * params[4]);
			}
			else
			{
				// A duration of zero or less ends the path. Only then does leaving the sides
				// remove the actor.
				delete = true;
				params[5] = 0;
			}
			params[1]--;
		}
		if ((posX < 0 || posX > World.worldWidth << 12) && delete)
		{
			World.remove(this);
		}
		else if (posY > -World.floor.posY + 44800)
		{
			World.remove(this);
		}
		else if (state == 4)
		{
			int px;
			int py;
			if (behavior == 0)
			{
				if (player.posX < posX)
				{
					flags |= 1;
				}
				else
				{
					flags &= 0xFFFFFFFE;
				}
				setAnimation(16);
				int[] box = new int[4];
				// 38400 is 150 pixels. The player must be inside this square when the timer reads
				// 0.
				box[0] = posX - 38400;
				box[1] = posY - 38400;
				box[2] = posX + 38400;
				box[3] = posY + 38400;
				if (timer < 0)
				{
					timer = 30;
				}
				else
				{
					if (timer == 0 && containsPoint(player.posX, player.posY, box))
					{
						// subState 5 is resumed after the wind-up, and it spawns the shot below.
						// That branch then stores 4 to resume afterwards.
						state = 6;
						subState = 5;
						setAnimation(17);
					}
					return;
				}
			}
			else if (behavior == 1)
			{
				if (params[23] > 0)
				{
					px = posX >> 8;
					py = posY >> 8;
					int vx = 0;
					// Aims straight down when the player sits exactly on the shooter.
					int vy = 1536;
					int type = 10;
					int flag = 0;
					int dx = player.posX - (px << 8);
					int dy = player.posY - (py << 8);
					int dist = World.lookup(dx) + World.lookup(dy);
					if (params[2] / 2 != 0)
					{
						setAnimation(36);
					}
					else
					{
						setAnimation(16);
					}
					if (timer < 0)
					{
						// The timer is set to the delay plus three per shot. For example,
						// params[23] = 4 fires when the timer is 9, 6, 3 or 0.
						timer = params[24] + params[23] * 3;
					}
					if (timer < params[23] * 3)
					{
						if (timer % 3 == 0)
						{
							if (World.lookup(dx) > World.lookup(dy))
							{
								type = 11;
							}
							if (dx < 0)
							{
								flag = 1;
							}
							if (dy < 0)
							{
								flag |= 2;
							}
							if (dist != 0)
							{
								vx = 2560 * dx / dist;
								vy = 2560 * dy / dist;
							}
							int[] spec = new int[] { vx, vy, 0, 0, type, 0, 0 };
							(target = new Actor(7, 13, px, py, spec)).flags &= 0xFFFFFFFC;
							target.flags |= flag;
							return;
						}
					}
				}
				return;
			}
		}
		else if (state == 5)
		{
			// 40 pixels ahead in the facing direction: +1 when flag bit 0 is clear, -1 when set.
			int px = (posX >> 8) + 40 * ((flags & 1) * -2 + 1);
			int py = (posY >> 8) - 40;
			int[] spec = new int[] { 1, 21, 512, 1024, 0 };
			(target = new Actor(10551329, 4, px, py, spec)).flags |= flags & 1;
			timer = 30;
			state = 6;
			subState = 4;
			setAnimation(18);
		}
		else if (state == 2)
		{
			if (dropType != 0 && !((player.params[20] & 0xF) >= 2 && dropType == 1))
			{
				int[] spec = new int[] { scaleByMode(dropType), 0, 0};
				new Actor(524304, 20, posX >> 8, posY >> 8, spec);
				// Cleared so the drop happens once, since this branch runs again on later updates
				// while dead.
				dropType = 0;
			}
			if (behavior == 1)
			{
				if (params[2] / 2 != 0)
				{
					setAnimation(38);
					return;
				}
			}
			setAnimation(20);
		}
		else if (state == 6 && isAnimationDone())
		{
			// Resume the state the attack stored in subState.
			state = subState;
		}
		return;
	}
}
