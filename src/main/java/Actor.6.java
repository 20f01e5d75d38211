public final class Actor
{
	// --- Shared actor state ---
	public static Actor player;
	public static Actor firstEnemy;
	public static Actor nearby;
	public static boolean blocked;
	public static boolean enemyNearRight;
	public static int hitCount;

	// --- Position and animation state ---
	public int frame, animId, posX, posY;

	public int state, timer, subState, type;
	public int[] params;
	public int fireDelay, delay, mode, flags, height;
	public int posY1;

	public Animation anim;
	public int cache;
	public int[] bounds;
	public int[] extraData;

	// --- Actor references ---
	public Actor owner;
	public Actor target;
	public Actor target2;
	public Actor[] children;

	public static Actor camera;
	public boolean dead = false;

	// Starts an interaction with a nearby actor or object; returns true if one began.
	private boolean tryInteract() {
		if (tryLatchOn()) return true;

		Actor closest = null;

		for (int i = 0; i < Game.objectCount; ++i) {
			Actor other = Game.objects[i];
			// An object qualifies when its posY is strictly between posY - 16384 and posY. The
			// horizontal reach is 16384 (64 px) if isBehind(other) holds, otherwise only 4096 (16
			// px). Of the qualifying objects, the one nearest in x wins.
			if (other.type == 14 && other.state != 3 && posY > other.posY && other.posY > posY - 16384 && (isBehind(other) && Game.abs(posX - other.posX) < 16384 || !isBehind(other) && Game.abs(posX - other.posX) < 4096) && (closest == null || Game.abs(other.posX - posX) < Game.abs(closest.posX - posX))) {
				closest = other;
			}
		}

		if (closest != null) {
			closest.state = 6;
			if (posX < closest.posX) {
				closest.flags &= -2;
				flags &= -2;
			} else {
				closest.flags |= 1;
				flags |= 1;
			}

			closest.params[5] = 512;
			closest.params[4] = 4096;
			closest.timer = 2;
			setPhase(122, state);
			return true;
		}

		int[] effect;
		if (nearby != null && nearby.state != 12 && Game.abs(posX - nearby.posX) <= 12288 && (nearby.params[12] == 1 && (nearby.flags & 131072) != 0 && nearby.state != 0 || params[10] == 1 && (nearby.flags & 131072) == 0) && nearby.isBehind(this)) {
			Game.notifyAttack(-2);
			if (isClearAt(posX + ((flags & 1) != 0 ? -12288 : 12288), nearby.posY)) {
				nearby.posX = posX + ((flags & 1) != 0 ? -12288 : 12288);
			}

			setPhase(59, state);
			nearby.applyPhase(55, 2, false);
			return true;
		}

		if (nearby != null && !enemyNearRight && Game.abs(posX - nearby.posX) <= 12288 && nearby.state != 12 && nearby.state != 0) {
			int offset;
			if (nearby.isBehind(this)) {
				flags &= -131073;
				if (params[5] == 8) {
					if (params[16] == 1) {
						return false;
					}

					if ((flags & 1) != 0) {
						offset = -12288;
					} else {
						offset = 12288;
					}

					// Unless blocked, the actor moves in front of nearby. Otherwise nearby is
					// pushed 12288 (48 px) ahead of the actor. If neither spot is clear, no one
					// moves, but the phase still starts.
					if (!blocked && isClearAt(nearby.posX - offset, posY)) {
						posX = nearby.posX - offset;
					} else if (isClearAt(posX + ((flags & 1) != 0 ? -12288 : 12288), nearby.posY)) {
						nearby.posX = posX + ((flags & 1) != 0 ? -12288 : 12288);
					}

					if (nearby.state == 11) {
						setPhase(128, state);
						nearby.applyPhase(53, 2, false);
					} else {
						if (nearby.params[12] == 1) {
							return false;
						}

						setPhase(50, state);
						nearby.applyPhase(50, 2, false);
					}
				} else {
					if (nearby.state == 7 && nearby.subState == 5) {
						if (nearby.fireDelay <= 4) {
							if ((hitCount & 2) == 0) {
								return false;
							}

							setPhase(93, state);
							nearby.setPhase(81, 2);
						}
					} else {
						if (nearby.params[12] == 1) {
							return false;
						}

						if ((flags & 1) != 0) {
							offset = -12288;
						} else {
							offset = 12288;
						}

						if (!blocked && isClearAt(nearby.posX - offset, posY)) {
							posX = nearby.posX - offset;
						} else if (isClearAt(posX + ((flags & 1) != 0 ? -12288 : 12288), nearby.posY)) {
							nearby.posX = posX + ((flags & 1) != 0 ? -12288 : 12288);
						}

						setPhase(50, state);
						nearby.applyPhase(50, 2, true);
						effect = new int[]{79, flags & 1, 1000};
						new Actor(9, 0, posX >> 8, (posY >> 8) + 7, effect);
					}
				}
			} else {
				flags &= -131073;
				if (nearby.isBehind(this)) {
					return false;
				}

				if ((flags & 1) != 0) {
					offset = -8704;
				} else {
					offset = 8704;
				}

				if (blocked || !isClearAt(nearby.posX - offset, posY)) {
					nearby.posX = posX + ((flags & 1) != 0 ? -8704 : 8704);
				} else {
					posX = nearby.posX - offset;
				}

				if (nearby.state == 11) {
					setPhase(127, state);
					if (nearby.isBehind(this)) {
						nearby.flags ^= 1;
					}

					nearby.applyPhase(124, 2, true);
				} else {
					setPhase(54, state);
					if (nearby.isBehind(this)) {
						nearby.flags ^= 1;
					}

					nearby.applyPhase(54, 2, true);
				}
			}

			return true;
		}

		if (params[5] != 8 && nearby != null && !enemyNearRight && Game.abs(posX - nearby.posX) <= 12288 && nearby.params[12] == 1) {
			if (nearby.isBehind(this) && nearby.state == 0 && nearby.animId == 70 && nearby.fireDelay > 6) {
				if (blocked || !isClearAt(nearby.posX - ((flags & 1) != 0 ? -12288 : 12288), posY)) {
					if (isClearAt(posX + ((flags & 1) != 0 ? -12288 : 12288), nearby.posY)) {
						nearby.posX = posX + ((flags & 1) != 0 ? -12288 : 12288);
					}
				} else {
					posX = nearby.posX - ((flags & 1) != 0 ? -12288 : 12288);
				}

				flags &= -131073;
				setPhase(50, state);
				nearby.linkTo(this);
				nearby.applyPhase(51, 2, true);
				return true;
			}

			if (!nearby.isBehind(this)) {
				flags &= -131073;
				if (blocked || !isClearAt(nearby.posX - ((flags & 1) != 0 ? -8704 : 8704), posY)) {
					if (isClearAt(posX + ((flags & 1) != 0 ? -8704 : 8704), nearby.posY)) {
						nearby.posX = posX + ((flags & 1) != 0 ? -8704 : 8704);
					}
				} else {
					posX = nearby.posX - ((flags & 1) != 0 ? -8704 : 8704);
				}

				if (nearby.state == 11) {
					setPhase(127, state);
					nearby.applyPhase(124, 2, true);
				} else {
					setPhase(54, state);
					nearby.applyPhase(54, 2, true);
				}

				return true;
			}
		}

		// This is the negation of every precondition for grabbing firstEnemy. The else branch runs
		// only when all of them hold.
		if (params[5] == 8 || firstEnemy == null || blocked || firstEnemy.params[12] == 1 || Game.abs(posX - firstEnemy.posX) > 12288 || firstEnemy.state == 0 || !firstEnemy.isBehind(this)) {
			// Pickups and type-524304 objects are only checked when input is unlocked and nearby
			// is absent or cannot be engaged.
			if (Game.inputLock == 0 && (nearby == null || nearby.state == 2 || params[16] == 1 || nearby.state == 12 || !nearby.canAfford(4))) {
				int[] box = computeBounds();
				// The bounds are widened by 2048 (half a cell, 8 px) at indices 0 and 2. The first
				// intersecting pickup wins.
				box[0] -= 2048;
				box[2] += 2048;

				for (int i = 0; i < Game.pickupCount; ++i) {
					Actor pickup = Game.pickups[i];
					if (pickup.state == 1 && boundsIntersect(box, pickup.bounds)) {
						target = pickup;
						setPhase(37, 1);
						return true;
					}
				}

				for (int i = 0; i < Game.objectCount; ++i) {
					Actor object = Game.objects[i];
					if (object.type == 524304 && object.state == 0 && boundsIntersect(box, object.bounds)) {
						setPhase(110, 1);
						object.setAnimation(2);
						object.state = 1;
						return true;
					}
				}
			}

			return false;
		} else {
			// The actor is placed 12800 beyond firstEnemy in its facing direction and then flips
			// facing, so it ends up turned back toward the enemy.
			if (!enemyNearRight && isClearAt(firstEnemy.posX + ((flags & 1) != 0 ? -12800 : 12800), posY)) {
				posX = firstEnemy.posX + ((flags & 1) != 0 ? -12800 : 12800);
			} else if (isClearAt(posX - ((flags & 1) != 0 ? -12800 : 12800), firstEnemy.posY)) {
				firstEnemy.posX = posX - ((flags & 1) != 0 ? -12800 : 12800);
			}

			flags &= -131073;
			flags ^= 1;
			setPhase(60, state);
			firstEnemy.applyPhase(52, 2, true);
			return true;
		}
	}

	private void applyMovement() {
		if (this.tryInteract()) {
			// 122, 37 and 110 are the phases tryInteract starts for the type-14 object, pickup and
			// type-524304 object paths. The actions listed here neither increment interactionCount
			// nor boost energy.
			if (animId != 122 && animId != 37 && animId != 110 && animId != 125) {
				++Game.interactionCount;
				boostPlayerEnergy();
			}

		} else {
			boolean crouching = (flags & 131072) != 0;
			if (state == 15) {
				// params[21] counts consecutive updates spent in state 15. glide uses it to scale
				// the shake.
				params[21]++;
			} else {
				params[21] = 0;
			}

			if (crouching && !canStandAt(true)) {
				setPhase(8, 1);
			} else {
				int animation;
				if (crouching) {
					animation = 7;
				} else {
					animation = 15;
				}

				setAnimation(animation);
				timer = 2;
				// Mode 1 and mode 8 always enter state 15. Mode 2 needs params[13] > 0, and mode 4
				// needs params[14] > 0. Any other case enters state 1.
				if (params[5] != 1 && (params[5] != 2 || params[13] <= 0) && (params[5] != 4 || params[14] <= 0) && params[5] != 8) {
					state = 1;
				} else {
					state = 15;
				}

			}
		}
	}

	private void glide() {
		boolean crouching = (flags & 131072) != 0;
		// With timer expired, new input can pre-empt firing for this update.
		if (timer <= 0 && updateBehavior2()) {
			return;
		}

		// The shake only fires on even counts. At 2 the strength is 0, and from 4 onward it is 2,
		// so the branch with params[21] - 2 only ever passes 0.
		if (params[21] >= 2 && params[21] % 2 == 0) {
			if (params[21] < 4) {
				Game.shake(0, params[21] - 2);
			} else {
				Game.shake(0, 2);
			}
		}

		int animation;
		if (params[5] == 4) {
			Game.notifyAttack(-2);
			if (crouching) {
				animation = 94;
			} else {
				animation = 94;
			}
		} else if (params[5] == 8) {
			Game.notifyAttack(-2);
			if (params[16] == 1) {
				if (crouching && canStandAt(true)) {
					animation = 12;
				} else if (crouching) {
					animation = 8;
				} else {
					animation = 14;
				}
			} else if (crouching) {
				animation = 103;
			} else {
				animation = 102;
			}
		} else if (params[5] == 2) {
			Game.notifyAttack(-2);
			if (crouching && canStandAt(true)) {
				animation = 124;
			} else if (crouching) {
				animation = 8;
			} else {
				animation = 123;
			}
		} else {
			Game.notifyAttack(-2);
			if (crouching && canStandAt(true)) {
				animation = 12;
			} else if (crouching) {
				animation = 8;
			} else {
				animation = 14;
			}
		}

		setAnimation(animation);
		int x;
		int y;
		int[] data;
		Actor shot;
		// Mode 4 fires at fireDelay 3, while every other mode fires at 0. The shot spawns 32 px
		// ahead and 41 px above posY, with velocity (±1536, -1536).
		if (fireDelay == 3 && delay == 0 && params[5] == 4) {
			Game.shake(8, 8);
			data = new int[]{(flags & 1) != 0 ? -1536 : 1536, -1536, 0, 512};
			x = (posX >> 8) + ((flags & 1) != 0 ? -32 : 32);
			y = (posY >> 8) - 48 + 7;
			shot = new Actor(28, 13, x, y, data);
			++Game.shotCount;
			Game.trackProjectile(shot);
			shot.target = this;
			shot.flags |= flags & 1;
			Game.lastThrown = shot;
			params[14]--;
			// When params[14] runs out, the mode falls back to 2 if bit 2 of params[6] is set and
			// params[13] is still positive. Otherwise it falls back to mode 1.
			if (params[14] == 0) {
				if ((params[6] & 2) != 0 && params[13] > 0) {
					params[5] = 2;
				} else {
					params[5] = 1;
				}
			}

			// The upper 16 bits of hudFlags are set whenever a mode counter changes.
			Game.hudFlags |= 0xffff0000;

			for (int i = 0; i < Game.enemyCount; ++i) {
				Actor enemy = Game.enemies[i];
				if (enemy.type == 9764875 && enemy.params[12] == 1 && enemy.state != 2 && enemy.canAfford(4)) {
					enemy.state = 9;
					enemy.setAnimation(69);
					enemy.target2 = shot;
				}
			}
		} else if (fireDelay == 0 && delay == 0 && params[5] == 8 && params[16] == 0 && params[24] < 0) {
			x = (posX >> 8) + ((flags & 1) != 0 ? -16 : 16);
			y = posY >> 8;
			if (crouching) {
				y -= 27;
			} else {
				y -= 29;
			}

			data = new int[]{(flags & 1) != 0 ? -4096 : 4096, 0, 0, 0, 0, 0, 0};
			data[4] = 25;
			shot = new Actor(7, 0, x, y, data);
			++Game.shotCount;
			shot.flags |= flags & 1;
			shot.target = this;
			params[24] = 5;
		} else if (fireDelay == 0 && delay == 0 && params[16] == 1 && params[5] == 8) {
			// Returning here also skips the animation-end check, so state stays unchanged this
			// update.
			if (crouching && !canStandAt(true)) {
				return;
			}

			y = (posY >> 8) - 38 + 7;
			x = (posX >> 8) + ((flags & 1) != 0 ? -15 : 15);
			data = new int[]{(flags & 1) != 0 ? -2304 : 2304, 0, 0, 0, 0, 0, 0};
			data[4] = 2;
			shot = new Actor(7, 13, x, y, data);
			++Game.shotCount;
			shot.flags |= flags & 1;
			shot.target = this;
			shot.update();
		} else if (fireDelay == 0 && delay == 0 && params[5] == 1) {
			if (crouching && !canStandAt(true)) {
				return;
			}

			y = posY >> 8;
			if (crouching) {
				y -= 27;
			} else {
				y -= 28;
			}

			x = (posX >> 8) + ((flags & 1) != 0 ? -20 : 20);
			data = new int[]{posY + 1792};
			Actor flash = new Actor(17, -1, x, y, data);
			flash.flags |= flags & 1;
			int shotX = (posX >> 8) + ((flags & 1) != 0 ? 12 : -12);
			int[] shotData = new int[]{(flags & 1) != 0 ? -9216 : 9216, 0, 0, 0, 0, 0, 0};
			shotData[4] = 0;
			shot = new Actor(7, 13, shotX, y, shotData);
			++Game.shotCount;
			shot.flags |= flags & 1;
			shot.target = this;
			shot.update();
		} else if (fireDelay == 0 && delay == 0 && params[5] == 2) {
			// The shake happens before the stand check, so it still occurs when firing is
			// abandoned.
			Game.shake(8, 8);
			if (crouching && !canStandAt(true)) {
				return;
			}

			// The shot consumes one unit of params[13]. At zero the mode drops to 1 immediately.
			params[13]--;
			if (params[13] == 0) {
				params[5] = 1;
			}

			Game.hudFlags |= 0xffff0000;
			data = new int[]{80, flags & 1, 1000};
			if (crouching) {
				data[0] = 81;
			}

			new Actor(9, 0, posX >> 8, (posY >> 8) + 7, data);
			y = posY >> 8;
			if (crouching) {
				y -= 27;
			} else {
				y -= 28;
			}

			x = (posX >> 8) + ((flags & 1) != 0 ? 8 : -8);
			data = new int[]{(flags & 1) != 0 ? -8192 : 8192, 0, 0, 0, 0, 0, 0};
			data[4] = 1;
			shot = new Actor(7, 13, x, y, data);
			++Game.shotCount;
			shot.flags |= flags & 1;
			shot.target = this;
			shot.update();
		}

		// At animation end, exhausted modes 2 and 4 revert to mode 1. Mode 8 with params[16] == 1
		// triggers event 240 and returns without resetting state to 1.
		if (isAnimationDone()) {
			if (params[5] == 4 && params[14] == 0) {
				params[5] = 1;
				Game.hudFlags |= 0xffff0000;
			} else if (params[5] == 2 && params[13] == 0) {
				params[5] = 1;
				Game.hudFlags |= 0xffff0000;
			} else if (params[5] == 8 && params[16] == 1) {
				Game.triggerEvent(240, 0);
				return;
			}

			state = 1;
		}

	}

	private void updateState5() {
		if (!this.checkLedge(true)) {
			// The actor is forced into a crouch when standing space is missing.
			if ((flags & 131072) == 0 && !canStandAt(true)) {
				flags |= 131072;
			}

			int animation;
			if ((flags & 131072) == 0) {
				animation = 0;
			} else {
				animation = 5;
			}

			setAnimation(animation);
			this.updateBehavior2();
		}
	}

	private boolean updateBehavior2() {
		boolean crouching = (flags & 131072) != 0;
		boolean actionPressed = (Game.keysPressed & 16416) != 0;
		// Jump also requires bit 0 of hitCount.
		boolean jumpPressed = (Game.keysPressed & 1) != 0 && (hitCount & 1) != 0;
		boolean blinkHeld = (Game.keysHeld & 262144) != 0;
		boolean standHeld = (Game.keysHeld & 1028) != 0;
		boolean downHeld = (Game.keysHeld & 2304) != 0;
		boolean keyGroupB = this.isKeyGroupB();
		boolean blockedNow = this.isBlocked();
		boolean blockAhead = isTouching(Game.keysHeld, flags);
		boolean blockBehind = isTouching(Game.keysHeld, flags ^ 1);
		boolean pressedAhead = isDirectionPressed(Game.keysHeld, flags);
		boolean pressedBehind = isDirectionPressed(Game.keysHeld, flags ^ 1);
		// Inputs are taken in strict priority order: action, jump, blink, ahead, behind, blocked,
		// then stance. Because this is an else-if chain, an action press while timer > 0 returns
		// false without looking at any other key.
		if (actionPressed) {
			if (timer <= 0) {
				this.applyMovement();
				return true;
			}
		} else if (jumpPressed) {
			// Bit 8 of params[6] swaps the ordinary jump for phase 104. That phase needs a
			// state-12 actor within 8192 whose params[28] is 1.
			if ((params[6] & 8) == 0) {
				if (this.tryJump()) {
					return true;
				}
			} else if (nearby != null && nearby.state == 12 && nearby.params[28] == 1 && Game.abs(nearby.posX - posX) < 8192 && params[16] == 0 || firstEnemy != null && firstEnemy.state == 12 && firstEnemy.params[28] == 1 && Game.abs(firstEnemy.posX - posX) < 8192 && params[16] == 0) {
				setPhase(104, 13);
			}
		} else if (blinkHeld) {
			if (this.cycleBlink()) {
				return true;
			}
		} else if (pressedAhead) {
			flags |= 131072;
			if (this.tryClimb()) {
				return true;
			}

			if (this.checkLedge(isAnimationDone())) {
				return true;
			}

			state = 8;
			return true;
		} else if (pressedBehind) {
			// The actor turns around first and then takes the same climb, ledge and state-8 path
			// as pressing ahead.
			flags ^= 1;
			flags |= 131072;
			if (this.tryClimb()) {
				return true;
			}

			if (this.checkLedge(isAnimationDone())) {
				return true;
			}

			state = 8;
			return true;
		} else if (blockedNow) {
			// This grab additionally needs bit 4 of hitCount. firstEnemy is moved 10240 behind the
			// actor.
			if (params[5] != 8 && firstEnemy != null && Game.abs(posX - firstEnemy.posX) <= 12288 && firstEnemy.state != 0 && firstEnemy.params[12] != 1 && firstEnemy.isBehind(this) && !blocked && (hitCount & 4) != 0) {
				firstEnemy.posX = posX + ((flags & 1) != 0 ? 10240 : -10240);
				flags &= -131073;
				setPhase(57, 1);
				firstEnemy.applyPhase(53, 2, false);
				return true;
			} else {
				flags ^= 1;
				if (crouching) {
					setPhase(5, state);
				} else {
					setPhase(3, state);
				}
				return true;
			}
		} else if (!crouching) {
			if (blockAhead) {
				if (params[9] == 1) {
					// Only the first lift whose height equals params[8] is considered; break stops
					// the search even when that lift is not ready. Going up compares against
					// params[1], and going down compares against params[0].
					for (int i = 0; i < Game.liftCount; ++i) {
						Actor lift = Game.lifts[i];
						if (lift.height == params[8]) {
							if (lift.params[6] == 1 && lift.posY == lift.params[1]) {
								Game.triggerEvent(params[8], -1);
								return true;
							}
							break;
						}
					}
				}

				this.chooseTarget();
				return true;
			}

			if (blockBehind) {
				flags ^= 1;
				this.chooseTarget();
				return true;
			}

			if (downHeld) {
				if (params[9] == 1) {
					for (int i = 0; i < Game.liftCount; ++i) {
						Actor lift = Game.lifts[i];
						if (lift.height == params[8]) {
							if (lift.params[6] == 1 && lift.posY == lift.params[0]) {
								Game.triggerEvent(params[8], -1);
								return true;
							}
							break;
						}
					}
				}

				flags |= 131072;
				state = 1;
				setAnimation(5);
				return true;
			}

			if (keyGroupB) {
				state = 5;
				params[11] = 23;
				subState = 0;
				return true;
			}
		} else if (standHeld) {
			if (this.canStandAt(true)) {
				flags &= -131073;
				if (state == 1) {
					setAnimation(0);
				} else {
					setAnimation(15);
				}

				state = 1;
				return true;
			}
		} else if (blockAhead) {
			if (this.canStandAt(true)) {
				flags &= -131073;
				this.chooseTarget();
				return true;
			}
		} else if (downHeld) {
			if (params[9] == 1) {
				for (int i = 0; i < Game.liftCount; ++i) {
					Actor lift = Game.lifts[i];
					if (lift.height == params[8]) {
						if (lift.params[6] == 1 && lift.posY == lift.params[0]) {
							Game.triggerEvent(params[8], -1);
							return true;
						}
						break;
					}
				}
			}

			if (this.tryStepUp()) {
				return true;
			}

			if (state == 15) {
				flags |= 131072;
				state = 1;
				setAnimation(5);
				return true;
			}
		} else if (keyGroupB) {
			state = 7;
			return true;
		}


		return false;
	}

	private boolean tryStepUp() {
		// cellX is posX rounded to the nearest cell boundary, with cells 4096 units wide. For
		// example, posX 10000 gives (10000 + 2048) >> 12 = 2, so columns 1 and 2 straddle the
		// actor.
		int cellX = posX + 2048 >> 12;
		int cellY = posY >> 12;
		// The facing side is tried first. aheadX is the column just past the straddled pair: cellX
		// + 1 when facing right, cellX - 2 when facing left. Only if that fails is the other side
		// tried.
		if (this.findWallAhead(cellX, cellX - 1, cellX + ((flags & 1) != 0 ? -2 : 1), cellY)) {
			if (animId == 27) {
				flags ^= 1;
			}

			return true;
		} else if (this.findWallAhead(cellX, cellX - 1, cellX + ((flags & 1) != 0 ? 1 : -2), cellY)) {
			return true;
		} else if (isMarkerKind(cellAt(cellX, cellY + 1))) {
			posX = (cellX << 12) + 2048;
			setPhase(43, 12);
			return true;
		} else if (isMarkerKind(cellAt(cellX - 1, cellY + 1))) {
			posX = (cellX << 12) - 2048;
			setPhase(43, 12);
			return true;
		} else {
			return false;
		}
	}

	private boolean findWallAhead(int cellX, int belowX, int aheadX, int cellY) {
		// Column belowX must be blocking at row cellY + 1, and the ahead column must be open at
		// rows cellY and cellY + 1. The first blocking row at depth 2, 3 or 4 then selects phase
		// 116, 117 or 118. If none of them blocks, phase 27 is used.
		if (!isBlockingKind(cellAt(belowX, cellY + 1))) {
			return false;
		} else if (isBlockingKind(cellAt(aheadX, cellY))) {
			return false;
		} else if (isBlockingKind(cellAt(aheadX, cellY + 1))) {
			return false;
		} else if (isBlockingKind(cellAt(aheadX, cellY + 2))) {
			if ((flags & 1) == 0) {
				posX = (aheadX << 12) + 4096;
			} else {
				posX = aheadX << 12;
			}

			flags &= -131073;
			setPhase(116, 1);
			return true;
		} else if (isBlockingKind(cellAt(aheadX, cellY + 3))) {
			if ((flags & 1) == 0) {
				posX = aheadX << 12;
			} else {
				posX = (aheadX << 12) + 4096;
			}

			flags &= -131073;
			setPhase(117, 1);
			return true;
		} else if (isBlockingKind(cellAt(aheadX, cellY + 4))) {
			if ((flags & 1) == 0) {
				posX = (aheadX << 12) + 4096;
			} else {
				posX = aheadX << 12;
			}

			flags &= -131073;
			setPhase(118, 1);
			return true;
		} else {
			// No blocking row was found within four rows ahead, so posX snaps to the cell boundary
			// instead of a cell edge.
			posX = cellX << 12;
			setPhase(27, 10);
			flags &= -131073;
			return true;
		}
	}

	private int startAction(int step) {
		// Step 1 maps to phase 111. startFallAction maps step 4 to phase 114.
		setPhase(111 + step - 1, 1);
		return step;
	}

	private int startFallAction(int step) {
		setPhase(114 + step - 4, 10);
		flags &= -131073;
		return step;
	}
}
