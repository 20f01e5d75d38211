/**
 * Runs the per-frame AI and damage handling for one enemy actor, stored in sprite. update() first
 * does shared work: grounding during GameScreen.phase 1, removal below the map, and pushing the
 * player or the enemy apart on contact. It then dispatches on sprite.state to the patrol (5), leap
 * (6) and attack (7) handlers. Those handlers change state, subState and the params array, and
 * updateBoss() is a separate frame routine with its own state switch. takeDamage() and
 * triggerSpecial() are callbacks that rewrite the same fields between frames. Positions use 4096
 * units per map cell, so a shift right by 12 gives a cell index.
 */
public final class EnemyController {

	// Owning object
	public Actor sprite=null;
	// Alternating sub states used by the boss attack cycle
	public static final int[] patrolSteps={1,0};
	/**
	 * Static, so one cursor into patrolSteps is shared by every controller. Each advance wraps
	 * modulo patrolSteps.length (2), so reads alternate between 1 and 0.
	 */
	public static int patrolIndex=0;

	/**
	 * Every method dereferences sprite, so o must not be null.
	 */
	public EnemyController(Actor o){
		sprite=o;
	}
	/**
	 * Returns true when the cells ahead count as a wall, or when ground is missing under either of
	 * the actor's two columns. Callers pass nx as the current x, or as the x one cell (4096)
	 * ahead.
	 */
	private boolean isBlockedAhead(int nx,boolean checkAbove){
		// Rounds to the nearest cell: nx=6144 gives (6144+2048)>>12 = 2.
		int cx=(nx+2048)>>12;
		int tx=cx;
		// The ground test below treats the actor as covering columns cx-1 and cx. The column just
		// past its edge is therefore cx+1 when facing right (bit 0 clear) and cx-2 when facing
		// left.
		if(((sprite.flags&1)==0)){tx+=1;}
		else{tx-=2;}
		int ty=sprite.posY>>12;
		// Tests rows ty, ty-1 and ty-2 of column tx; a match on any one of them blocks.
		if(checkAbove){
			// Check front wall
			int r=0;
			// r gets one bit per matching row, but it is only tested for non-zero.
			for(int i=0;i<3;i++){
				if(Actor.isPassableKind(Actor.cellAt(tx,ty-i))){r|=(1<<i);}
			}
			if(r!=0){return true;}
		}
		// Check ground below
		int t1=Actor.cellAt(cx-1,ty+1);
		int t2=Actor.cellAt(cx,  ty+1);
		boolean b1=Actor.isBlockingKind(t1);
		boolean b2=Actor.isBlockingKind(t2);
		// params[9]==1 turns off the ground tests in this method, in fallIfNoGround and in
		// adjustToSlope.
		if(sprite.params[9]!=1){
			if(!b1 || !b2){return true;}
		}
		return false;
	}
	/**
	 * Returns early for params[9]==1, for state 8 and for state 4, which is the state this method
	 * itself sets. When the actor cannot stand where it is, it is moved back to
	 * params[1]/params[2].
	 */
	public final void fallIfNoGround(){
		if(sprite.params[9]==1){return;}
		if(sprite.state==8){return;}
		if(sprite.state==4){return;}
		// If canStandAt passes, nothing changes and no fall starts.
		if(!sprite.canStandAt(true)){
			// Restore saved position
			sprite.posX=sprite.params[1];
			sprite.posY=sprite.params[2];
			sprite.flags|=0x40000000;
			int tx=(sprite.posX+2048)>>12;
			int ty=sprite.posY>>12;
			//Check ground below
			boolean b1=Actor.isBlockingKind(Actor.cellAt(tx,  ty+1));
			boolean b2=Actor.isBlockingKind(Actor.cellAt(tx-1,ty+1));
			// A fall starts if either of the two cells below the restored position is open.
			// update() then handles state 4 by calling adjustToSlope each frame until it lands.
			if(!b1 || !b2){
				sprite.state=4;
				sprite.setAnimation(29);
			}
		}
	}
	/**
	 * Moves an airborne actor one step and returns true, or snaps it to its cell and returns false
	 * when both cells below are blocking. params[4] is a fall speed. Each step drops
	 * params[4]+256, then raises params[4] by 512, capped at 3072. Starting from 0, the drops are
	 * 256, 768, 1280 and so on, up to 3328 per step.
	 */
	private boolean adjustToSlope(){
		// With Actor.enabled set, the method always returns false, so the state 4 handler in
		// update() treats the actor as landed at once.
		if(Actor.enabled){return false;}
		if(sprite.params[9]==1){return false;}
		int tx=(sprite.posX+2048)>>12;
		int ty=(sprite.posY)>>12;
		//Check ground below
		boolean b1=Actor.isBlockingKind(Actor.cellAt(tx,  ty+1));
		boolean b2=Actor.isBlockingKind(Actor.cellAt(tx-1,ty+1));
		// Ground only on the right side
		if(b1 && !b2){
			// Only column tx has ground here, so the actor shifts one cell left while falling.
			sprite.posX-=4096;
			sprite.posY+=(sprite.params[4]+256);
			int l=sprite.params[4];
			l+=512;
			if(l>3072){l=3072;}
			sprite.params[4]=l;
			sprite.flags|=0x40000000;
			return true;
		}
		else
		// Ground only on the left side
		if(!b1 && b2){
			sprite.posX+=4096;
			sprite.posY+=(sprite.params[4]+256);
			int l=sprite.params[4];
			l+=512;
			if(l>3072){l=3072;}
			sprite.params[4]=l;
			sprite.flags|=0x40000000;
			return true;
		}
		else
		//Hang in the air
		if(!b1 && !b2){
			// With no ground under either column, the actor drops an extra full cell (4096) on top
			// of the speed-based drop.
			sprite.posY+=4096;
			sprite.posY+=(sprite.params[4]+256);
			int l=sprite.params[4];
			l+=512;
			if(l>3072){l=3072;}
			sprite.params[4]=l;
			sprite.flags|=0x40000000;
			return true;
		}
		else{
			// Snap to ground
			sprite.posY=(ty<<12)+3840;
			return false;
		}
	}
	// Free entity
	public final void detach(boolean reward){
		// Only a rewarded removal counts toward GameScreen.killCount. Detaching with false still clears
		// the links below.
		if(reward){
			// Marks the actor removed in GameScreen, which is what the reward path adds on top of
			// unlinking.
			GameScreen.markObjectRemoved(sprite);
			GameScreen.killCount+=1;
		}
		//Fix references
		if(Actor.player.target==sprite){
			Actor.player.target=null;
		}
		// The target's own target field is nulled without checking that it points back here.
		// sprite.target itself keeps its value.
		if(sprite.target!=null){
			sprite.target.target=null;
		}

	}
	/*
	 * Logic update
	 */
	public final void update(){
		//Update flags
		sprite.flags|=0x00010000;
		sprite.flags|=0x02000000;
		sprite.flags|=0x00008000;
		// During GameScreen.phase 1 no AI runs: the actor is only planted on the ground and given
		// a standing animation, and the method returns.
		if(GameScreen.phase==1){
			int tx=(sprite.posX+2048)>>12;
			int ty=(sprite.posY)>>12;
			// Move down until ground is found
			while(true){
				// Walks down until column tx-1 or tx passes isPassableKind, stopping at
				// mapHeight-1. The next loop then walks up while either cell passes, stopping at
				// 0. Example: rows 3 and 4 fail and row 5 passes. The first loop ends at row 5,
				// the second steps back to row 4, and posY becomes 4*4096+3840 = 20224.
				int tc1=Actor.cellAt(tx-1,ty);
				int tc2=Actor.cellAt(tx,  ty);
				if(Actor.isPassableKind(tc1)||Actor.isPassableKind(tc2)){break;}
				ty+=1;
				if(ty>=GameScreen.mapHeight-1){break;}
			}
			// Move up out of the ground
			while(true){
				int tc1=Actor.cellAt(tx-1,ty);
				int tc2=Actor.cellAt(tx,  ty);
				if(Actor.isPassableKind(tc1)||Actor.isPassableKind(tc2)){
					ty-=1;
					if(ty<=0){
						break;
					}
				}
				else{
					break;
				}

			}
			// Get back to ground
			sprite.posY=(ty<<12)+3840;
			// Adjust stand animation
			if(sprite.state==2 || sprite.state==3 || sprite.state==4 || sprite.state==13){
				sprite.setAnimation(22);
			}
			else{
				sprite.setAnimation(0);
			}
			return;
		}
		// With a target of kind 17421 or 17420, pendingDelay in [0,6) and canAfford(4) passing, 6
		// is added. The range check stops it from being added again until it drops below 6.
		// Example: 2 becomes 8, and no later frame adds more while it stays at 8.
		if(sprite.target!=null){
			if((sprite.target.kind==17421) || (sprite.target.kind==17420)){
				if(sprite.state!=2){
					if(GameScreen.pendingDelay>=0 && GameScreen.pendingDelay<6){
						if(sprite.canAfford(4)==true){
							GameScreen.pendingDelay+=6;
						}
					}
				}
			}
		}
		// Animations 0 and 15 keep the actor glued to the ground every frame, before any other
		// logic runs.
		if(sprite.animId==0 || sprite.animId==15){
			sprite.snapToGround();
		}
		// Remove objects that fell below the map
		if((sprite.posY>>12)-3>=GameScreen.mapHeight){
			detach(true);
			return;
		}
		// Wait for these animations to finish
		if(sprite.animId==16 || sprite.animId==122){
			if(!sprite.isAnimationDone()){return;}
		}
		// threat is 0, 1, 2 or 3, as classified by getThreatLevel. Only a non-zero value refreshes
		// bounds and checks for contact.
		int threat=getThreatLevel();
		//Detect interactions with player
		if(threat!=0){
				//Update animation
				sprite.computeBounds();
				//Check close attack
				boolean closeAttack=((GameScreen.abs(Actor.player.posY-sprite.posY)<10240) && GameScreen.abs(sprite.posX-Actor.player.posX)<8192);
				// Contact means less than two cells (8192) apart horizontally and less than 2.5
				// cells (10240) apart vertically.
				if(closeAttack){
					// The enemy sets its own 0x02000000 flag every frame, but the player's copy is
					// cleared at the ground check and by threat 3. While the player's copy is
					// clear, a push becomes an enemy move.
					if(threat==1){
						if(((Actor.player.flags&0x02000000)==0)){threat=2;}
					}
					// Fight back
					if(Actor.player.animId==20 && sprite.params[12]==1 && (sprite.flags&0x0020000)==0){
						Actor.player.setPhase(50,1);
						sprite.applyPhase(50,2,true);
						return;
					}
					// Push player away from the enemy
					if(threat==1){
						// tx keeps the player's x so that each later check can undo the push. The
						// player lands exactly two cells from the enemy, on the side it was
						// already on.
						int tx=Actor.player.posX;
						int dx=8192;
						if(Actor.player.posX<sprite.posX){dx=-8192;}
						Actor.player.posX=(sprite.posX+dx);
						//Test if player goes past camera
						if((GameScreen.blockInput) && (Actor.player.posX<(4096-GameScreen.cameraX))){
							if((Actor.player.state!=3)&&(Actor.player.state!=2)){
								Actor.player.posX=tx;
								Actor.player.setAnimation(0);
								Actor.player.handleEvent(0,0,5);
							}
						}
						// Other side of the camera
						if((GameScreen.blockInput) && (Actor.player.posX>(-GameScreen.cameraX+40960))){
							if((Actor.player.state!=3)&&(Actor.player.state!=2)){
								Actor.player.posX=tx;
								Actor.player.setAnimation(0);
								Actor.player.handleEvent(0,1,5);
							}
						}
						// If pushed over a pit the player falls
						int ptx=(Actor.player.posX+2048)>>12;
						int pty=Actor.player.posY>>12;
						if(Actor.player.params[17]==0 && (
								!Actor.isBlockingKind(Actor.cellAt(ptx-1,pty+1)) || !Actor.isBlockingKind(Actor.cellAt(ptx,pty+1))
								)){
							int hdiff=(Actor.player.posY-Actor.player.params[3])>>12;
							if(hdiff>9){
								Actor.player.cooldown=0;
								MenuScreen.inputFlags|=0xffff0000;
								Actor.player.setAnimation(22);
								Actor.player.state=2;
							}
							else{
								Actor.player.setPhase(29,1);
							}
						}
						boolean s=false;
						// If the player cannot stand at the new x, its x is restored, but any
						// phase set by the pit check stays.
						s=Actor.player.canStandAt(true);
						// Return to previous position
						if(!s){
							Actor.player.posX=tx;
						}
					}
					else
					// Move the enemy away from the player
					if(threat==2){
						// Save last position
						int _x=sprite.posX;
						int dx=8192;
						// When scrolling is free, or the player is at least two cells inside both
						// limits, the enemy is put two cells from the player on the side it was
						// already on. When the player is near the right limit the enemy goes to
						// its left, and near the left limit to its right, so it always lands on
						// the inner side.
						if((Actor.enabled==false && GameScreen.blockInput==false) || Actor.player.posX>=8192-Actor.camera.posX){
							if((Actor.enabled==false && GameScreen.blockInput==false) || Actor.player.posX<=(45056-8192)-Actor.camera.posX){
								if(Actor.player.posX>sprite.posX){dx=-8192;}
								sprite.posX=(Actor.player.posX+dx);
							}
							else{
								sprite.posX=(Actor.player.posX-8192);
							}
						}
						else{
							sprite.posX=(Actor.player.posX+8192);
						}
						// If running against wall return
						boolean s=false;
						s=sprite.canStandAt(true);
						if(!s){
							sprite.posX=_x;
						}
						// Do not step off the ground
						boolean b1=Actor.isBlockingKind(Actor.cellAt((sprite.posX+2048)>>12,(sprite.posY>>12)+1));
						boolean b2=Actor.isBlockingKind(Actor.cellAt(((sprite.posX+2048)>>12)-1,(sprite.posY>>12)+1));
						if(!b1 || !b2){
							sprite.posX=_x;
							// Clearing the player's flag makes later threat-1 contacts with any
							// enemy move that enemy instead.
							Actor.player.flags&= ~0x02000000;
						}
					}
					else
					if(threat==3){
						// Releases both actors. The enemy's own flag is set again at the start of
						// its next update.
						Actor.player.flags&= ~0x02000000;
						sprite.flags&= ~0x02000000;
					}
				}
			}
			// Knock nearby actors of type 14
			if(sprite.state==5 || sprite.state==6 || sprite.state==7){
				// While in state 5, 6 or 7, the enemy knocks the first actor of kind 14 that
				// isBehind reports, that is within three cells horizontally, and that is up to
				// three cells above it. Both actors then face apart and the frame ends on
				// animation 122, so at most one actor is knocked per frame.
				for(int i=0;i<GameScreen.activeCount;i++){
					Actor o=GameScreen.activeObjects[i];
					if(o.kind==14 && o.state!=3 && sprite.isBehind(o) && GameScreen.abs(sprite.posX-o.posX)<12288
							&& sprite.posY>o.posY && o.posY>sprite.posY-12288){
						// Both facing bits are set from the same comparison, and the knocked actor
						// gets speeds in params[4]/params[5] and a 2-frame timer.
						o.state=6;
						if(sprite.posX<o.posX){
							o.flags&=~1;
							sprite.flags&=~1;
						}
						else{
							o.flags|=1;
							sprite.flags|=1;
						}
						o.params[5]=512;
						o.params[4]=4096;
						o.timer=2;
						sprite.setAnimation(122);
						return;
					}
				}
			}
			// With params[28] above 0, state 2 is replaced by state 13, which detaches without
			// reward and without a drop.
			if(sprite.state==2 && sprite.params[28]>0){
				sprite.state=13;
			}
			// Select proper handler
			switch(sprite.state){
			case 2:
				{
					// Bit 30 is also set by every movement step in adjustToSlope.
					sprite.flags|=0x40000000;
					adjustToSlope();
					// One-time setup guarded by params[29]. Every path in this class that enters
					// state 2 zeroes params[29] first. params[14] is set to 15, and the decrement
					// below runs in the same frame, so the rewarded detach comes on the 15th
					// update.
					if(sprite.params[29]==0){
						sprite.phase=1;
						sprite.snapToGround();
						if(Actor.player.target==sprite){
							Actor.player.target=null;
						}
						sprite.setAnimation(22);
						stopSoundEffect();
						sprite.params[29]=1;
						sprite.params[14]=15;
					}
					sprite.params[14]-=1;
					if(sprite.params[14]<=0){
						detach(true);
						// Spawn the dropped item
						if(sprite.params[30]!=0){
							// The drop is created only when params[30] is non-zero, with a value
							// scaled by Actor.scaleByMode. Coordinates are passed in 1/256 cell
							// units, 7 below the feet.
							int[] t1={Actor.scaleByMode(sprite.params[30]),0,0};
							new Actor(1040,14,sprite.posX>>8,(sprite.posY>>8)+7,t1);
							return;
						}
					}
					break;
				}
			case 3:
				{
					sprite.flags|=0x40000000;
					// Restarts the current animation, so state 3 keeps whatever hit animation
					// entered it.
					sprite.setAnimation(sprite.animId);
					// Animation 91 ends state 3 at once unless the player shows animation 101. A
					// subState of 2 leads into state 2, variant 1 goes to attack subState 4, and
					// every other case resumes patrol through subState 4.
					if(sprite.animId==91 && Actor.player.animId!=101){
						sprite.snapToGround();
						if(sprite.subState==2){
							sprite.state=2;
							sprite.params[29]=0;
							sprite.cooldown=0;
							return;
						}
						if(sprite.params[12]==1){
							sprite.setAnimation(66);
							sprite.state=7;
							sprite.subState=4;
							sprite.params[14]=20;
							return;
						}
						sprite.setAnimation(0);
						sprite.state=5;
						sprite.subState=4;
						return;
					}
					// s is true while the actor is still in the air, so a finished hit animation
					// leads into state 4 rather than the saved state.
					boolean s=adjustToSlope();
					if(sprite.params[18]==1){
						attackNearby(true);
					}
					// Each coin that passes canAfford(1) and overlaps a box one cell wide and two
					// cells tall above the feet gets event 5. The event receives the enemy's flags
					// with bit 0 flipped.
					for(int i=0;i<GameScreen.coinCount;i++){
						Actor o=GameScreen.coinTable[i];
						if(o.canAfford(1) && Actor.boxesOverlap(
								sprite.posX-2048,sprite.posX+2048,sprite.posY-8192,sprite.posY,
								o.posX-2048,o.posX+2048,o.posY-8192,o.posY)){
							o.handleEvent(5,sprite.flags^1,7);
						}
					}
					if(sprite.isAnimationDone()){
						if(s){
							sprite.setAnimation(29);
							sprite.state=4;
							return;
						}
						// subState holds the state to return to after the hit. Returning to state
						// 2 must reset params[29] and cooldown.
						sprite.state=sprite.subState;
						if(sprite.state==2){
							sprite.params[29]=0;
							sprite.cooldown=0;
							return;
						}
					}
					break;
				}
			case 4:
				{
					// Animations 56/87 and 22 are kept through the fall; any other animation
					// becomes 29.
					sprite.flags|=0x40000000;
					if(sprite.animId==56 || sprite.animId==87){
						sprite.setAnimation(87);
					}
					else
					if(sprite.animId==22){
						sprite.setAnimation(22);
					}
					else{
						sprite.setAnimation(29);
					}
					// adjustToSlope returns false on landing. The landing sets phase 1, may strike
					// below once if timer<=0 on a ground-bound actor, and picks landing phase 88
					// or 22 to match the fall animation.
					boolean s=adjustToSlope();
					// Landed
					if(!s){
						sprite.phase=1;
						sprite.snapToGround();
						if(sprite.timer<=0 && sprite.params[9]==0){
							attackNearby(true);
						}
						if(sprite.animId==56 || sprite.animId==87){
							sprite.setPhase(88,2);
						}
						else{
							sprite.setPhase(22,2);
						}
						// Zeroed so that case 2's one-time setup runs if the actor goes into state
						// 2 next.
						sprite.params[29]=0;
						return;
					}
					break;
				}
			//Walk mode
			case 5:
				updatePatrol();
				return;
			//Leap mode
			case 6:
				updateLeap();
				return;
			//Attack mode
			case 7:
				updateAttack();
				return;
			// Waits for the animation to finish, then resumes patrol through subState 4, which
			// recomputes patrol bounds.
			case 8:
				if(sprite.isAnimationDone()){
					sprite.setAnimation(0);
					sprite.state=5;
					sprite.subState=4;
					return;
				}
				break;
			case 9:
				// Follows target2 every frame, so target2 must be set while in state 9. When
				// target2.params[8] becomes 1, the attack starts in subState 4 with a 20-frame
				// countdown.
				sprite.linkTo(sprite.target2);
				if(sprite.target2.params[8]==1){
					sprite.state=7;
					sprite.subState=4;
					sprite.params[14]=20;
					return;
				}
				break;
			// Stun hold: takeDamage sets the countdown to 51 frames. On expiry, variant 1 goes to
			// attack subState 4, with countdown 0 on difficulty 2 and 20 otherwise. Other variants
			// go to subState 0 with countdown 1.
			case 12:
				if(sprite.params[12]==1){sprite.setAnimation(111);}
				else{sprite.setAnimation(110);}
				sprite.params[14]-=1;
				if(sprite.params[14]<=0){
					sprite.state=7;
					if(sprite.params[12]==1){
						sprite.subState=4;
						if(GameScreen.difficulty==2){sprite.params[14]=0;}
						else{sprite.params[14]=20;}
					}
					else{
						sprite.subState=0;
						sprite.params[14]=1;
					}
				}
				break;
			case 13:
				// detach(false) runs on every frame spent in state 13 and never adds to killCount.
				stopSoundEffect();
				detach(false);
				sprite.setAnimation(22);
				break;
			default:
				break;
			}
			return;
	}
	/**
	 * Strikes at most one collidable per call: the first one whose box, three cells tall, overlaps
	 * the enemy's box, two cells tall. Actors with cooldown<=0, in state 2 or 3, or with a running
	 * timer are skipped.
	 */
	public final void attackNearby(boolean force){
		for(int i=0;i<GameScreen.collidableCount;i++){
			Actor o=GameScreen.collidables[i];
			if(o==sprite){continue;}
			if(!Actor.boxesOverlap(
					sprite.posX-2048,sprite.posX+2048,sprite.posY-8192,sprite.posY,
					o.posX-2048,o.posX+2048,o.posY-12288,o.posY)){
				continue;
			}
			if(o.cooldown<=0){
				continue;
			}
			if(o.state==2 || o.state==3 || o.timer>0){
				continue;
			}
			// Without force, only actors at least one cell below the enemy's feet can be hit.
			// Every call in this class passes true.
			if(!force && o.posY<sprite.posY+4096){
				continue;
			}
			// The side argument is 0 when the victim is left of the enemy and 1 otherwise.
			o.handleEvent(999,o.posX<sprite.posX?0:1,0);
			// Kind 19211 also clears params[18], which stops state 3 from calling this again.
			if(sprite.kind==19211){
				sprite.params[18]=0;
				return;
			}
			break;
		}
	}
	// Check player distance
	private boolean canReach(Actor t,int dis,boolean skipFlag,boolean skipVoid){
		// Check distance
		if(GameScreen.abs(sprite.posX-t.posX)>dis){return false;}
		// Check vertical distance
		if(GameScreen.abs(sprite.posY-t.posY)>20480){return false;}
		// skipVoid narrows the vertical limit from five cells (20480) to one (4096).
		if(skipVoid){
			if(GameScreen.abs(sprite.posY-t.posY)>4096){return false;}
		}
		// The target must lie no steeper than 1:1. For dx=8192 and dy=12288 this returns false.
		if(GameScreen.abs(sprite.posY-t.posY)>GameScreen.abs(sprite.posX-t.posX)){return false;}
		// Check direction
		if(!skipFlag){
			// Facing rule: with bit 0 clear the target must not be to the left, and with bit 0 set
			// it must not be to the right. A target at the same x always passes.
			if((sprite.flags&1)==0){if(t.posX<sprite.posX){return false;}}
			else{if(t.posX>sprite.posX){return false;}}
		}
		return true;
	}
	/**
	 * skip does two things: it skips the facing test and keeps params[24] unchanged. Every call in
	 * this class passes false, so params[24] is cleared on every call and then set again only by
	 * isClearPath.
	 */
	public final boolean hasLineOfSight(int distance,boolean skip,boolean checkItems,boolean skipVoid){
		if(!skip){sprite.params[24]=0;}
		//Check if player is in range
		boolean d1=canReach(GameScreen.playerActor,distance,skip,skipVoid);
		if(d1){
			//Check if line is clear
			if(isClearPath(checkItems)){return true;}
		}
		return false;
	}
	/**
	 * Blocked if any cell in the rectangle between the two actors' cells passes isPassableKind.
	 * Example: enemy at (3,5) and player at (7,4) scans x 3..7 and y 4..5, ten cells.
	 */
	private boolean isClearPath(boolean checkItems){
		int cx1=sprite.posX>>12;
		int cx2=Actor.player.posX>>12;
		int cy1=sprite.posY>>12;
		int cy2=Actor.player.posY>>12;
		// Sorting both ranges lets the loops run upward whatever side the player is on.
		if(cx1>cx2){int tmp=cx1;cx1=cx2;cx2=tmp;}
		if(cy1>cy2){int tmp=cy1;cy1=cy2;cy2=tmp;}
		for(int tx=cx1;tx<=cx2;tx++){
			for(int ty=cy1;ty<=cy2;ty++){
				if(Actor.isPassableKind(Actor.cellAt(tx,ty))){return false;}
			}
		}
		// Powerup items count only while the player has flag 0x00020000.
		if((Actor.player.flags&0x00020000)!=0){
			for(int i=0;i<GameScreen.powerupCount;i++){
				Actor o=GameScreen.powerupTable[i];
				if(!o.canAfford(1)){continue;}
				int cc1=(o.posX-sprite.posX)>>8;
				int cc2=(o.posX-Actor.player.posX)>>8;
				// A negative product means the item's x lies strictly between the two actors.
				// Items more than 12800 above or below the enemy are ignored.
				if(cc1*cc2<0){
					//Object lies between
					if(GameScreen.abs(o.posY-sprite.posY)<12800){
						if(!checkItems){
							return false;
						}
						else{
							sprite.params[24]=1;
						}
					}
				}
			}
		}
		// Keys in state 0 that lie between the actors block sight, whatever checkItems says.
		for(int i=0;i<GameScreen.keyCount;i++){
			Actor o=GameScreen.keyTable[i];
			if(o.state!=0){continue;}
			int cc1=(o.posX-sprite.posX)>>8;
			int cc2=(o.posX-Actor.player.posX)>>8;
			if(cc1*cc2<0){
				//Object lies between
				if(GameScreen.abs(o.posY-sprite.posY)<12800){
					return false;
				}
			}
		}
		return true;
	}
	// Starts an attack when the player is in range
	private boolean canAttackPlayer(){
		// The sight range is whatever params[13] holds. updatePatrol and updateLeap reset it from
		// params[20] before calling.
		boolean a1=hasLineOfSight(sprite.params[13],false,false,false);
		// The enemy must also be at least params[26] inside both edges of the 45056-wide span that
		// starts at -cameraActor.posX, and the player's params[16] must be 0.
		if(a1 && (sprite.posX>=-GameScreen.cameraActor.posX+sprite.params[26])
				&& (sprite.posX<=-GameScreen.cameraActor.posX+45056-sprite.params[26])
				&& Actor.player.params[16]==0){
			// A target of kind 17420 with a running timer skips the leap and attacks on the next
			// frame.
			if(sprite.target!=null && sprite.target.kind==17420 && sprite.timer>0){
				sprite.state=7;
				sprite.subState=0;
				sprite.params[14]=1;
			}
			else{
				// updateLeap decrements before testing, so countdowns 0 and 1 both act on the
				// first leap frame and 3 acts on the third.
				sprite.state=6;
				if(sprite.params[12]==2){
					sprite.params[14]=1;
				}
				else
				if(sprite.params[12]==3){
					sprite.params[14]=0;
				}
				else{
					sprite.params[14]=3;
				}
			}
			return true;
		}
		return false;
	}
	private void updatePatrol(){
		//Reset flags
		if(sprite.height!=-2){
			sprite.flags&=0x3fffffff;
		}
		// Resets the sight range, since updateAttack doubles it.
		sprite.params[13]=sprite.params[20];
		// Check trigger range
		if(canAttackPlayer()){return;}
		int id=sprite.subState;
		// Sub states 0 and 1 stand facing right or left and wait, 2 and 3 walk right to params[6]
		// or left to params[5], and 4 picks one of them.
		switch(id){
		case 0:
			sprite.setAnimation(0);
			sprite.flags&=~(0x00000001);
			// A negative wait, as set by subState 4, never runs out. Otherwise the count is
			// decremented first. With 3 the turn happens on the third frame, and with 0 it happens
			// at once.
			if(sprite.params[14]<0){break;}
			//Check wait time before turning around
			sprite.params[14]-=1;if(sprite.params[14]>0){break;}
			sprite.flags|=0x00000001;
			sprite.subState=3;
			sprite.setAnimation(3);
			break;
		case 1:
			sprite.setAnimation(0);
			sprite.flags|=0x00000001;
			if(sprite.params[14]<0){break;}
			//Check wait time before turning around
			sprite.params[14]-=1;if(sprite.params[14]>0){break;}
			sprite.flags&=~(0x00000001);
			sprite.subState=2;
			sprite.setAnimation(3);
			break;
		case 2:
			// Wait for the turn animation
			if(sprite.animId==3 && !sprite.isAnimationDone()){break;}
			// Reaching the right bound switches to standing facing right, waiting params[8]. The
			// left bound below waits params[7].
			if(sprite.posX>=sprite.params[6]){
				sprite.subState=0;
				//Check return wait time
				sprite.params[14]=sprite.params[8];
				break;
			}
			else{
				sprite.flags&=~(0x00000001);
				sprite.setAnimation(2);
			}
			break;
		case 3:
			// Wait for the turn animation
			if(sprite.animId==3 && !sprite.isAnimationDone()){break;}
			if(sprite.posX<=sprite.params[5]){
				sprite.subState=1;
				//Check return wait time
				sprite.params[14]=sprite.params[7];
				break;
			}
			else{
				sprite.flags|=0x00000001;
				sprite.setAnimation(2);
			}
			break;
		case 4:
			sprite.setAnimation(0);
			// If the actor is not on its patrol row params[15], both bounds collapse to the
			// current x with endless waits, so the enemy stands where it is.
			if(sprite.params[15]!=sprite.posY){
				// Fix patrol bounds to current position
				sprite.params[5]=sprite.posX;
				sprite.params[6]=sprite.posX;
				sprite.params[7]=-1;
				sprite.params[8]=-1;
			}
			// Facing right, it walks while still left of params[6], or else stands. The left side
			// mirrors this with params[5].
			if((sprite.flags&1)==0){
				if(sprite.posX<sprite.params[6]){
					sprite.subState=2;
					break;
				}
				else{
					sprite.subState=0;
					//Check return wait time
					sprite.params[14]=sprite.params[8];
					break;
				}
			}
			else{
				if(sprite.posX>sprite.params[5]){
					sprite.subState=3;
					break;
				}
				else{
					sprite.subState=1;
					//Check return wait time
					sprite.params[14]=sprite.params[7];
					break;
				}
			}
		default:
			break;
		}
		return;
	}
	private void updateLeap()
	{
		sprite.params[13]=sprite.params[20];
		// Hit animations 16 and 9 must finish before the leap logic runs.
		if(sprite.animId==16 || sprite.animId==9){
			if(!sprite.isAnimationDone()){
				return;
			}
		}
		if(sprite.params[12]==1){sprite.setAnimation(66);}
		else{sprite.setAnimation(0);}
		// Links to the player every leap frame.
		sprite.linkTo(Actor.player);
		sprite.params[14]-=1;
		if(sprite.params[14]<=0){
			// When the countdown runs out, the attack starts only if the player is in sight, with
			// items allowed, and the enemy is inside the screen margins. Otherwise the enemy goes
			// back to patrol.
			if(hasLineOfSight(sprite.params[13],false,true,false) && (sprite.posX>=(-GameScreen.cameraActor.posX+sprite.params[26]))&&(sprite.posX<=-GameScreen.cameraActor.posX+45056-sprite.params[26])){
				sprite.state=7;
				if(sprite.params[12]==1){
					sprite.subState=4;
					sprite.params[14]=20;
				}
				else{
					sprite.subState=0;
					sprite.params[14]=1;
				}
			}
			// Resume walking
			else{
				// Variant 1 enters the attack even without sight; only other variants return to
				// patrol.
				if(sprite.params[12]==1){
					sprite.state=7;
					sprite.subState=4;
					sprite.params[14]=20;
				}
				else{
					sprite.state=5;
					sprite.subState=4;
				}
			}
		}
		return;
	}
	/**
	 * Toggles facing when isBehind(player) is false, switches subState and clears bit 0x00020000.
	 */
	private void setMode(int id){
		if(!sprite.isBehind(Actor.player)){
			sprite.flags ^=0x00000001;
		}
		sprite.subState=id;
		sprite.flags&= ~0x00020000;
	}
	private void updateAttack(){
		// Waits out animations 16, 9 and 122 before acting.
		if(sprite.animId==16 || sprite.animId==9 || sprite.animId==122){
			if(!sprite.isAnimationDone()){
				return;
			}
		}
		// Attack sight range is twice the patrol range: params[20]=8192 gives 16384.
		sprite.params[13]=(sprite.params[20]<<1);
		boolean charge=((sprite.flags&0x00020000)!=0);
		// Fire end command
		if(sprite.params[21]>0){
			// A pending params[21] fires trigger params[21]+100 once, then is cleared.
			GameScreen.handleTrigger(sprite.params[21]+100,1);
			sprite.params[21]=0;
		}
		// Wait
		if(sprite.subState==0){
			sprite.params[14]-=1;
			if(charge){sprite.setAnimation(5);}
			else{sprite.setAnimation(0);}
			// Outside the allowed screen area
			if((sprite.posX<(-GameScreen.cameraActor.posX+sprite.params[26]))||(
					sprite.posX>-GameScreen.cameraActor.posX+45056-sprite.params[26]
					)){
				sprite.state=6;
				sprite.params[14]=24;
				sprite.flags&= ~0x00020000;
			}
			// While the countdown runs, losing sight sends the enemy back to leap with a 2-frame
			// countdown.
			if(sprite.params[14]>0){
				if(!hasLineOfSight(sprite.params[13],false,true,false)){
					sprite.state=6;
					sprite.params[14]=2;
					sprite.flags&= ~0x00020000;
					return;
				}
			}
			else{
				//Run the attack script
				int bit=sprite.params[17];
				// ACTION_TABLE row params[16] is a script and params[17] is the cursor into it.
				// Opcodes 0 and 2 clear or set bit 0x00020000 and wait 5 frames when worldClass is
				// 0, or 10 otherwise. Opcode 1 shoots, and 3 tries a drop. Any other value leaves
				// the cursor and countdown as they are, so the same entry is read again next
				// frame.
				int op=Actor.ACTION_TABLE[sprite.params[16]][bit];
				if(op==2){
					if(GameScreen.worldClass==0){
						sprite.params[14]=5;
					}
					else{
						sprite.params[14]=10;
					}
					sprite.flags|=0x00020000;
					//Switch to next opcode
					bit+=1;bit%=Actor.ACTION_TABLE[sprite.params[16]].length;
				}
				else
				if(op==0){
					if(GameScreen.worldClass==0){
						sprite.params[14]=5;
					}
					else{
						sprite.params[14]=10;
					}
					sprite.flags&= ~0x00020000;
					//Switch to next opcode
					bit+=1;bit%=Actor.ACTION_TABLE[sprite.params[16]].length;
				}
				else
				// Attack
				if(op==1){
					// Opcode 1 waits without advancing while the shared comboTimer runs or the
					// player has params[16] set. Variant 3 uses subState 8 with three shots, and
					// the other variants use subState 2.
					if(Actor.comboTimer<=0 && Actor.player.params[16]==0){
						if(sprite.params[12]==3){
							setMode(8);
							sprite.params[25]=3;
						}
						else{
							setMode(2);
						}
						//Switch to next opcode
						bit+=1;	bit%=Actor.ACTION_TABLE[sprite.params[16]].length;
					}
					else{
						if(GameScreen.worldClass==0){
							sprite.params[14]=5;
						}
						else{
							sprite.params[14]=10;
						}
					}
				}
				else
				if(op==3){
					//Check for ground along the way
					boolean b1=true;
					// The drop needs ground in every column from the enemy to the player on the
					// row under the player. An item found between them by isClearPath
					// (params[24]==1) also cancels it.
					int tx1=sprite.posX>>12;
					int tx2=Actor.player.posX>>12;
					int ty=Actor.player.posY>>12;
					int dir=1;
					if(tx1>tx2){dir=-1;}
					while(tx1!=tx2){
						if(!Actor.isBlockingKind(Actor.cellAt(tx1,ty+1))){b1=false;break;}
						tx1+=dir;
					}
					if(sprite.params[24]==1){
						b1=false;
					}
					if(b1){
						sprite.subState=7;
						// Actor.boostX is set to 15 when the drop starts.
						Actor.boostX=15;
					}
					else{
						if(GameScreen.worldClass==0){
							sprite.params[14]=5;
						}
						else{
							sprite.params[14]=10;
						}
						sprite.flags&= ~0x00020000;
					}
					//Switch to next opcode
					bit+=1;bit%=Actor.ACTION_TABLE[sprite.params[16]].length;
				}
				//Store new position
				sprite.params[17]=bit;

			}
		}
		// subState may have just changed above, so the new sub state runs in the same frame.
		switch(sprite.subState){
		case 2:
			if(sprite.params[12]==2){sprite.setAnimation(94);}
			else{sprite.setAnimation(14);}
			{
				// Variant 2 fires Actor(28,12) with speeds ±1536 and -1536 when fireDelay is 3.
				// Variant 0 fires Actor(7,12) at ±2304 when fireDelay is 4. Other variants fire
				// nothing in subState 2.
				if(sprite.fireDelay==3 && sprite.delay==0 && sprite.params[12]==2){
					g_playShot:
					{
						GameScreen.playSound(43);
					}
					int[] t1=new int[4];
					t1[0]=((sprite.flags&1)!=0)?-1536:1536;
					t1[1]=-1536;t1[2]=0;t1[3]=512;
					int bx=(sprite.posX>>8)+((sprite.flags&1)!=0?-32:32);
					int by=(sprite.posY>>8)-48+7;
					Actor o=new Actor(
							28,
							12,
							bx,by,
							t1
						);
					GameScreen.addObject(o);
					o.target=sprite;
					o.flags|=(sprite.flags&1);
				}
				else
				if(sprite.fireDelay==4 && sprite.delay==0 && sprite.params[12]==0){
					GameScreen.playSound(45);
					int by=(sprite.posY>>8)-38+7;
					int bx=(sprite.posX>>8)+((sprite.flags&1)!=0?-15:15);
					int[] t1=new int[7];
					t1[0]=((sprite.flags&1)!=0)?-2304:2304;
					t1[1]=0;t1[2]=0;t1[3]=0;t1[4]=2;t1[5]=0;t1[6]=0;
					Actor o=new Actor(
							7,
							12,
							bx,
							by,
							t1
						);
					o.flags|=(sprite.flags&1);
					o.target=sprite;
					// This projectile is advanced once immediately by think().
					o.think();
				}
				if(sprite.isAnimationDone()){
					// A countdown of -1 runs the script on the next subState 0 frame. comboTimer
					// is static, so one shot delays opcode 1 for every enemy.
					sprite.params[14]=-1;
					if(GameScreen.worldClass==0){
						Actor.comboTimer=5;
					}
					else{
						Actor.comboTimer=10;
					}
					sprite.subState=0;
					return;
				}
			}
			break;
		case 3:
			{
				// subState 4 enters this with a countdown of 6, so the charge lasts at most six
				// frames.
				sprite.params[14]-=1;
				sprite.flags&=~ 0x00020000;
				sprite.setAnimation(75);
				// Running into a wall or a ledge restores the saved position in
				// params[1]/params[2].
				if(isBlockedAhead(sprite.posX,true)){
					sprite.posX=sprite.params[1];
					sprite.posY=sprite.params[2];
					sprite.flags&= ~0x02000000;
				}
				//Check if player is getting too close
				if(GameScreen.abs(Actor.player.posX-sprite.posX)<10240){
					// A player within 2.5 cells that isBehind reports gets event 33. The enemy
					// then falls back to subState 4.
					if(sprite.isBehind(Actor.player)){
						if(Actor.player.params[16]==0 && Actor.player.animId!=88){
							Actor.player.handleEvent(33,sprite.flags&1,2);
							sprite.subState=4;
							sprite.params[14]=20;
						}
					}
				}
				if(sprite.params[14]<=0){
					sprite.subState=4;
					sprite.params[14]=20;
					return;
				}
				break;
			}
		case 4:
			{
				sprite.snapToGround();
				// Fixes the range at five cells. Both sight checks below use skipVoid, so the
				// player must be within one row of the enemy.
				sprite.params[13]=20480;
				sprite.params[14]-=1;
				boolean a1=hasLineOfSight(20480,false,false,true);
				if(a1 && Actor.player.params[16]==0){
					a1=true;
				}
				else{
					a1=false;
				}
				boolean a2=hasLineOfSight(sprite.params[20],false,false,true);
				if(a2 && Actor.player.params[16]==0){
					a2=true;
				}
				else{
					a2=false;
				}
				// The enemy stands guard while it has no sight, during the first seven frames of
				// its 20 (countdown above 13), or when blocked one cell ahead.
				if((a1==false && a2==false) || sprite.params[14]>13 || isBlockedAhead(sprite.posX+((sprite.flags&0x00000001)==0?4096:-4096),false)){
					//Set proper animation
					if(charge){sprite.setAnimation(67);}
					else{sprite.setAnimation(66);}
					// params[27] is a signed countdown: +8 arms setting bit 0x00020000 and -8 arms
					// clearing it. Example: armed at 8, it reads 1 on the eighth update, and the
					// bit flips then.
					if(((Actor.player.flags&0x00020000)!=0)&&(!(Actor.player.animId==20 && GameScreen.abs(Actor.player.posX-sprite.posX)<18944)) && Actor.player.params[16]==0 && sprite.isBehind(Actor.player)){
						if(sprite.params[27]<=0){
							sprite.params[27]=8;
						}
					}
					else
						if((Actor.player.params[16]==0 && (Actor.player.flags&0x00020000)==0)&&(sprite.params[27]>=0)){
						sprite.params[27]=-8;
					}
					// Switch the flag when the countdown ends
					if(sprite.params[27]==1){sprite.flags|=0x00020000;}
					else
					if(sprite.params[27]==-1){sprite.flags&=~0x00020000;}
					if(sprite.params[27]>0){sprite.params[27]-=1;}
					else if(sprite.params[27]<0){sprite.params[27]+=1;}
				}
				else{
					sprite.flags&=~ 0x00020000;
					sprite.setAnimation(74);
				}
				if(sprite.params[14]<=0){
					// When the countdown ends, either sight result starts a six-frame charge if
					// the way ahead is open. Otherwise the 20-frame guard restarts.
					if(!isBlockedAhead(sprite.posX+((sprite.flags&1)==0?4096:-4096),false)){
						if(a1){
							sprite.subState=3;
							sprite.params[14]=6;
							return;
						}
						else
						if(a2){
							sprite.subState=3;
							sprite.params[14]=6;
							return;
						}
						else{
							sprite.params[14]=20;
							return;
						}
					}
					else{
						sprite.params[14]=20;
					}
				}
				break;
			}
		case 5:
			sprite.setAnimation(80);
			// The grab acts only on frame 7 of the animation and only on a player within three
			// cells that isBehind reports.
			if(sprite.fireDelay==7){
				if(sprite.isBehind(Actor.player)){
					if(GameScreen.abs(Actor.player.posX-this.sprite.posX)<12288){
						// Only the guard in Actor.firstEnemy or Actor.nearby, while not locked, may
						// pull the player to a spot 12288 (three tiles) in front of it. Any other
						// enemy is moved next to the player instead, and only if that spot is
						// clear.
						if(
								(sprite==Actor.firstEnemy && Actor.enemyNearRight==false && Actor.isClearAt(sprite.posX+((sprite.flags&0x00000001)==0?12288:-12288),Actor.player.posY))
								||
								(sprite==Actor.nearby && Actor.blocked==false && Actor.isClearAt(sprite.posX+((sprite.flags&0x00000001)==0?12288:-12288),Actor.player.posY))
								){
							// Move player in front of enemy
							Actor.player.posX=sprite.posX+((sprite.flags&0x00000001)==0?12288:-12288);
						}
						else
						if(Actor.isClearAt(Actor.player.posX-((sprite.flags&0x00000001)==0?12288:-12288),sprite.posY)){
							// Move enemy next to player
							sprite.posX=Actor.player.posX-((sprite.flags&0x00000001)==0?12288:-12288);
						}
						// Event 15 is sent after either repositioning. It is also sent when
						// neither spot is clear.
						Actor.player.handleEvent(15,sprite.flags&1,3);
					}
				}
			}
			// The grab holds while the animation runs and the player stays in front. Then the
			// script resumes on the next frame.
			if(!sprite.isAnimationDone() && sprite.isBehind(Actor.player)){
				break;
			}
			sprite.params[14]=-1;
			sprite.subState=0;
			return;
		// Drop above player
		case 7:
			{
				sprite.setAnimation(84);
				boolean s=sprite.isAnimationDone();
				if(s){
					// params[24]==0 means no powerup lay between the enemy and the player.
					if(sprite.params[24]==0){
						// A close player that isBehind reports is grabbed next frame. Any other
						// case fires a three-shot volley, and the enemy first links to the player
						// if isBehind was false.
						if(sprite.isBehind(Actor.player)){
							if(GameScreen.abs(Actor.player.posX-this.sprite.posX)<12288){
								sprite.subState=5;
								break;
							}
						}
						else
						{
							sprite.linkTo(Actor.player);
						}
						setMode(8);
						sprite.params[25]=3;
					}
					else
					{
						// If an item lay between, the drop ends by setting bit 0x00020000 and
						// running the script next frame.
						sprite.subState=0;
						sprite.flags|=0x00020000;
						sprite.params[14]=-1;
					}
				}
				break;
			}
		case 8:
			{
				sprite.setAnimation(89);
				// Each time fireDelay reads 1 with delay 0, the enemy spawns Actor(17,-1) with its
				// y plus 1792 and a projectile at ±2816. That counts as one of the params[25]
				// shots.
				if(sprite.fireDelay==1 && sprite.delay==0){
					GameScreen.playSound(44);
					int by=(sprite.posY>>8)-38+7;
					int bx=(sprite.posX>>8)+((sprite.flags&1)!=0?-20:20);
					Actor o=new Actor(
							17,
							-1,
							bx,by,
							new int[]{sprite.posY+1792}
						);
					o.flags|=(sprite.flags&1);
					bx=(sprite.posX>>8)+((sprite.flags&1)!=0?-15:15);
					o=new Actor(
							7,
							12,
							bx,by,
							new int[]{((sprite.flags&1)!=0?-2816:2816),0,0,0,4,0,0}
						);
					o.flags|=(sprite.flags&1);
					o.target=sprite;
					o.think();
					sprite.params[25]-=1;
				}
				// The volley ends once params[25] counts down to 0. Callers start it at 3.
				if(sprite.params[25]==0){
					sprite.subState=0;
					sprite.params[14]=-1;
					break;
				}
			}
			break;
		default:
			break;
		}
	}
	// Callbacks
	public final void triggerSpecial(int timer){
		// Only a value of 30 acts, and not while animation 141 plays. Example: cooldown 120 takes
		// the else branch and becomes 90. The next call matches 90, takes the first branch and
		// leaves 60.
		if(timer==30){
			if(sprite.animId!=141){
				// At exactly 90 the boss queues subState 6, a double throw three times, and fires
				// params[22] as a trigger when it lies in [100,200).
				if(sprite.cooldown==(90)){
					if(sprite.params[22]>=100 && sprite.params[22]<200){
						GameScreen.handleTrigger(sprite.params[22],1);
					}
					sprite.setAnimation(141);
					sprite.state=7;
					sprite.params[25]=3;
					sprite.subState=6;
				}
				else{
					sprite.setAnimation(141);
					sprite.state=7;
					sprite.subState=5;
					patrolIndex+=1;
					patrolIndex%=patrolSteps.length;
					sprite.params[25]=2;
				}
				// Both branches set state 7, which updateBoss plays out before switching to the
				// subState set here.
				sprite.cooldown-=timer;
			}
		}
	}
	private void stopSoundEffect(){
		// Fires trigger params[22]+100 once; clearing params[22] makes later calls do nothing.
		if(sprite.params[22]>0){
			GameScreen.handleTrigger(sprite.params[22]+100,1);
			sprite.params[22]=0;
		}
	}
	public final void takeDamage(int dmg,int dir,int type){
		// Already dead
		if(sprite.cooldown<=0 || sprite.state==2){return;}
		// States 8 and 13 ignore hits. State 3 ignores them too, unless animations 68 or 70 are
		// playing.
		if(sprite.state==8 || sprite.state==13 || (sprite.state==3 && (sprite.animId!=68 && sprite.animId!=70))){
			return;
		}
		// Play hit sound
		if(type!=6){
			GameScreen.playSound(12);
		}
		// cooldown serves as hit points; the rest of this method and updateBoss treat <=0 as dead.
		sprite.cooldown-=dmg;
		// Count hits by the player's attacks
		if((sprite.target2!=null)&&(sprite.target2.target==Actor.player)){
			// Hits count toward hitCount only when target2's own target is the player, and not
			// when target2 has kind 28. A kill through such a hit boosts player energy.
			if(sprite.target2.kind!=28){
				GameScreen.hitCount+=1;
			}
			if(sprite.cooldown<=0){
				Actor.boostPlayerEnergy();
			}
		}
		// Variant 1 is handled completely in this branch and returns. Type 8 stuns it for 51
		// frames.
		if(sprite.params[12]==1){
			if(type==8){
				sprite.params[14]=51;
				sprite.params[31]=0;
				sprite.state=12;
				sprite.setAnimation(0);
			}
			else{
				// params[31] counts hits whose source has params[4]==25. On difficulty 1, the
				// third counted hit stuns.
				if(sprite.target2!=null){
					if(sprite.target2.params[4]==25){
						sprite.params[31]+=1;
					}
				}
				if(sprite.cooldown<=0){
					sprite.applyPhase(77,2,false);
					return;
				}
				//Freeze some enemies when hit multiple times
				if(sprite.params[31]>=2+GameScreen.difficulty){
					sprite.params[14]=51;
					sprite.state=12;
					sprite.setAnimation(0);
					sprite.params[31]=0;
				}
				else{
					// Facing follows dir: bit 0 of dir clear sets bit 0 of flags.
					if(sprite.target2!=null && sprite.target2.kind==28){
						if((dir&1)==0){
							sprite.flags|=1;
						}
						else{
							sprite.flags&=(~1);
						}
						sprite.params[14]=20;
						sprite.applyPhase(70,6,false);
					}
					else{
						if(sprite.target2!=null){
							if(sprite.target2.params[4]!=25){
								// Draw spark
								{
									// The spark's y is target2's y plus a random 0 or 1, and its x
									// is 20 units ahead of the enemy's facing.
									int sy=(sprite.target2.posY>>8)+(GameScreen.nextRandom()&1);
									Actor o=new Actor(
											8,
											5,
											(sprite.posX>>8)+((sprite.flags&0x00000001)!=0?-20:20),
											sy,
											new int[]{0,0,1}
										);
									if((dir&1)==0){
										o.flags|=1;
									}
									else{
										o.flags&=(~1);
									}
								}
							}
							if((dir&1)==0){
								sprite.flags|=1;
							}
							else{
								sprite.flags&=(~1);
							}
							sprite.setAnimation(0);
							sprite.applyPhase(68,6,false);
						}
					}
				}
			}
			return;
		}
		else{
			// Other variants turn to face the hit unless type is 8 or the source has
			// params[4]==25.
			if((sprite.target2==null || sprite.target2.params[4]!=25) && type!=8){
				if((dir&1)==0){
					sprite.flags|=1;
				}
				else{
					sprite.flags&=(~1);
				}
			}
		}
		//Monster died
		if(sprite.cooldown<=0){
			// Death reaction by type: 5 and 6 use phase 50, 0, 4 and 7 use phase 59, 9 uses
			// setPhase(1,2), and 8 and 10 stun. Any other type sets state 2 directly.
			if(type==5){
				sprite.applyPhase(50,2,false);
			}
			else
			if(type==6){
				sprite.applyPhase(50,2,false);
			}
			else
			if(type==7){
				sprite.applyPhase(59,2,false);
			}
			else
			if(type==4){
				sprite.applyPhase(59,2,false);
			}
			else
			if(type==9){
				sprite.setPhase(1,2);
			}
			else
			if(type==8){
				sprite.params[14]=51;
				sprite.state=12;
				sprite.setAnimation(0);
			}
			else
			if(type==0){
				sprite.applyPhase(59,2,false);
			}
			else
			if(type==10){
				sprite.params[14]=51;
				sprite.state=12;
				sprite.setAnimation(0);
			}
			else
			{
				sprite.state=2;
			}
			sprite.flags|=0x40000000;
			// Linked targets of kind 17421/17420 are released, and the method returns.
			if((sprite.target!=null)&&(sprite.target.kind==17421||sprite.target.kind==17420)){
				sprite.target.target=null;
				return;
			}
		}
		else{
			// A surviving enemy is stunned by types 10 and 8. In state 0 it takes no reaction
			// beyond the damage.
			if(type==10){
				sprite.params[14]=51;
				sprite.state=12;
				sprite.setAnimation(0);
				return;
			}
			if(type==8){
				sprite.params[14]=51;
				sprite.state=12;
				sprite.setAnimation(0);
				return;
			}
			if(sprite.state==0){
				return;
			}
			// The flinch animation is 9 while bit 0x00020000 is set and 16 otherwise. update()
			// waits for either to finish.
			if((sprite.flags&0x00020000)==0){
				sprite.setAnimation(16);
			}
			else{
				sprite.setAnimation(9);
			}
			// Outside state 7, the flinch leads into leap with countdown 1. Inside state 7, the
			// script restarts at subState 0.
			if(sprite.state!=7){
				sprite.state=6;
				sprite.params[14]=1;
			}
			else{
				if(sprite.params[12]==1){
					sprite.subState=4;
					sprite.params[14]=20;
				}
				else{
					sprite.subState=0;
					sprite.params[14]=1;
				}
			}

		}
	}
	// Classifies how the enemy reacts to the player: 0 none, 1 push player, 2 move enemy, 3 release both
	private int getThreatLevel(){
		// The player's params[16]==1, its state 2 or 11 or 12, or any listed animation means no
		// reaction. So does the enemy being in state 2, 4 or 13.
		if(Actor.player.params[16]==1){return 0;}
		if(Actor.player.state==2){return 0;}
		int t=Actor.player.animId;
		if(
				t==57 || t==50 || t==54 || t==59 || t==60 ||
				(Actor.player.state==12) || (Actor.player.state==11)
				|| t==43 || t==45 || t==47 || t==119
				|| t==44 || t==29 || t==30
				){
				return 0;
			}
		if(sprite.state==2 || sprite.state==13 || sprite.state==4){
			return 0;
		}
		// Player animation 101 always means a push.
		if(Actor.player.animId==101){return 1;}
		// This branch applies when scrolling is free, when the player is at least two cells inside
		// both edges, or while state 8 still animates. Near an edge with input blocked, the result
		// is 2 instead, so the enemy moves rather than pushing the player off screen.
		if((Actor.enabled==false && GameScreen.blockInput==false) || (
				(Actor.player.posX>=(8192-Actor.camera.posX)) && (
						Actor.player.posX<=(45056-8192)-(Actor.camera.posX))
		) || (sprite.state==8 && !sprite.isAnimationDone())){
			if(sprite.state==3 && sprite.cooldown<=0){
				return 0;
			}
			if(sprite.state==8){
				if(sprite.isAnimationDone()==false){
					return 0;
				}
			}
			// During the drop, player animation 20 releases both actors; any other player
			// animation moves the enemy.
			if(sprite.state==7 && sprite.subState==7){
				if(Actor.player.animId==20){
					return 3;
				}
				else{
					return 2;
				}
			}
			// Any player animation outside this list is pushed; the listed ones make the enemy
			// move.
			if(Actor.player.animId!=111 && Actor.player.animId!=112 && Actor.player.animId!=113 && Actor.player.animId!=114 && Actor.player.animId!=115
					&& Actor.player.animId!=26 && Actor.player.animId!=40 && Actor.player.animId!=116 && Actor.player.animId!=117 && Actor.player.animId!=118 && Actor.player.animId!=27){
				return 1;
			}
			else{
					return 2;
			}
		}
		else{
			return 2;
		}
	}
	// Boss logic update
	public final void updateBoss(){
		// lim 0 turns off contact for a player in state 2 or in animation 50, 29 or 30.
		int lim=1;
		int anim=Actor.player.animId;
		sprite.flags|=0x00008000;
		if(Actor.player.state==2){
			lim=0;
		}
		else
		if(anim==50 || anim==29 || anim==30){
			lim=0;
		}
		if(lim!=0){
			sprite.computeBounds();
			//Check close attack
			boolean closeAttack=((GameScreen.abs(Actor.player.posY-sprite.posY)<10240) && GameScreen.abs(sprite.posX-Actor.player.posX)<8192);
			if(closeAttack){
				if(lim==1){
					//Push player away
					int tx=Actor.player.posX;
					int dx=8192;
					if(Actor.player.posX<sprite.posX){dx=-8192;}
					Actor.player.posX=(sprite.posX+dx);
					// If pushed over a pit the player falls
					int ptx=(Actor.player.posX+2048)>>12;
					int pty=Actor.player.posY>>12;
					if(Actor.player.params[17]==0 && (
							!Actor.isBlockingKind(Actor.cellAt(ptx-1,pty+1)) || !Actor.isBlockingKind(Actor.cellAt(ptx,pty+1))
							)){
						// Unlike update(), a push over a pit moves the player a further half push
						// (4096) outward. The camera limit checks are also skipped.
						Actor.player.posX+=(dx>>1);
						int hdiff=(Actor.player.posY-Actor.player.params[3])>>12;
						if(hdiff>9){
							Actor.player.cooldown=0;
							MenuScreen.inputFlags|=0xffff0000;
							Actor.player.setAnimation(22);
							Actor.player.state=2;
						}
						else{
							Actor.player.setPhase(29,1);
						}
					}
					boolean s=false;
					s=Actor.player.canStandAt(true);
					// Return to previous position
					if(!s){
						Actor.player.posX=tx;
					}
				}
			}
		}
		// During phase 1 the boss only shows animation 22 or 0.
		if(GameScreen.phase==1){
			if(sprite.state==2){sprite.setAnimation(22);}else{sprite.setAnimation(0);}
			return;
		}
		// A dead boss switches to state 2 only after its current animation finishes.
		if(sprite.cooldown<=0 && sprite.state!=2 && sprite.isAnimationDone()){
			sprite.state=2;
		}
		if(sprite.state!=1){
			// From state 1 on, the camera is pinned one cell behind the boss's back and input is
			// blocked. Facing left pins the right edge.
			if((sprite.flags&1)==0){
				GameScreen.cameraOffX=(sprite.posX-4096);
			}
			else{
				GameScreen.cameraOffX=(sprite.posX+4096)-45056;
			}
			GameScreen.blockInput=true;
			GameScreen.cameraOffY=(0-Actor.camera.posY);
			//Grab if player is next to the boss
			if(
					(GameScreen.abs(sprite.posX-Actor.player.posX)<=12288)&&(sprite.state==5)
					){
					// A player within three cells of the boss in state 5 is grabbed, with a
					// 10-frame hold.
					sprite.setAnimation(0);
					sprite.state=9;
					sprite.params[25]=10;
			}
		}
		switch(sprite.state){
		case 1:
			// The fight starts once the player is in sight within 45056 and in front. The first
			// throw pattern comes from patrolSteps, with two throws per round.
			if(hasLineOfSight(45056,false,false,false)){
				int off=patrolSteps[patrolIndex];
				sprite.state=5;
				sprite.subState=off;
				patrolIndex+=1;
				patrolIndex%=patrolSteps.length;
				sprite.params[25]=2;
				Actor.player.params[23]=100;
				Actor.player.params[25]=1;
				boolean b1=Actor.player.tryJump();
				if(b1){
					return;
				}
			}
			break;
		case 2:
			// The defeat animation 133 plays. When it finishes, timers are cleared, input is
			// released, the boss is removed and the post-fight trigger 251 runs unless params[28]
			// is negative.
			sprite.setAnimation(133);
			if(sprite.isAnimationDone()){
				Actor.clearTimers();
				GameScreen.blockInput=false;
				Actor.player.params[25]=0;
				// Remove boss
				{
					GameScreen.markObjectRemoved(sprite);
					//Run post-fight script
					if(sprite.params[28]>=0){
						GameScreen.handleTrigger(251,sprite.params[21]);
					}
				}
			}
			break;
		case 5:
			// params[14] is a pause between rounds, counted down before anything else.
			if(sprite.params[14]>0){sprite.params[14]-=1;return;}
			// subState 1 is the high throw: animation 14, y offset -36+7 = -29 and t1[4]=8.
			// subState 0 is the low throw: animation 8, y offset -25+7 = -18 and t1[4]=7.
			if(sprite.subState==1){sprite.setAnimation(14);}else{sprite.setAnimation(8);}
			// Throw projectile
			if(sprite.fireDelay==1 && sprite.delay==0){
				{
					int by;
					if(sprite.subState==1){
						by=(sprite.posY>>8)-36+7;
					}
					else{
						by=(sprite.posY>>8)-25+7;
					}
					int bx=(sprite.posX>>8)+((sprite.flags&1)!=0?-15:15);
						int[] t1=null;
						{
							t1=new int[7];
							t1[0]=((sprite.flags&1)!=0)?-2816:2816;
							t1[1]=0;t1[2]=0;t1[3]=0;t1[4]=0;t1[5]=0;t1[6]=0;
							if(sprite.subState==1){
								t1[4]=8;
							}
							else{
								t1[4]=7;
							}
						}

						Actor o=new Actor(
								7,
								12,
								bx,by,
								t1
							);
						o.flags|=(sprite.flags&1);
						o.target=sprite;
						o.think();
					// Every throw fires params[22] with argument 0 when it lies in [100,200).
					if(sprite.params[22]>=100 && sprite.params[22]<200){
						GameScreen.handleTrigger(sprite.params[22],0);
					}
					sprite.params[25]-=1;
					sprite.fireDelay=0;
					sprite.delay=0;
				}

			}
			// After two throws the other throw height is taken from patrolSteps, and the boss
			// pauses 5 frames.
			if(sprite.params[25]==0){
				int off=patrolSteps[patrolIndex];
				sprite.subState=off;
				patrolIndex+=1;
				patrolIndex%=patrolSteps.length;
				sprite.params[25]=2;
				sprite.params[14]=5;
				sprite.fireDelay=0;
				sprite.delay=0;
				return;
			}
			break;
		case 6:
			sprite.setAnimation(94);
			if(sprite.fireDelay==3 && sprite.delay==0){
				int bx=(sprite.posX>>8)+((sprite.flags&1)!=0?-32:32);
				int by=(sprite.posY>>8)-48+7;
				int speed1=0;
				int speed2=0;
				// Paired horizontal speeds by round: 3 gives 2304 and 384, 2 gives 2304 and 1280,
				// and 1 gives 1280 and 384. Any other count leaves both speeds 0. triggerSpecial
				// starts this with 3, so there are three rounds.
				if(sprite.params[25]==3){speed1=2304;speed2=384;}
				else if(sprite.params[25]==2){speed1=2304;speed2=1280;}
				else if(sprite.params[25]==1){speed1=1280;speed2=384;}
				// Throw 2 projectiles at different speeds
				int[] t1=new int[4];
				t1[0]=((sprite.flags&1)!=0)?-speed1:speed1;
				t1[1]=-1536;t1[2]=0;t1[3]=512;
				Actor o=new Actor(
						28,
						12,
						bx,by,
						t1
					);
				GameScreen.addObject(o);
				o.target=sprite;
				o.flags|=(sprite.flags&1);
				{
					t1[0]=((sprite.flags&1)!=0)?-speed2:speed2;
					o=new Actor(
							28,
							12,
							bx,by,
							t1
						);
					GameScreen.addObject(o);
					o.target=sprite;
					o.flags|=(sprite.flags&1);
				}
				sprite.params[25]-=1;
				// After the last round the boss returns to throwing, two throws per round.
				if(sprite.params[25]==0){
					sprite.state=5;
					patrolIndex+=1;
					patrolIndex%=patrolSteps.length;
					sprite.params[25]=2;
					return;
				}
			}
			break;
		// applyPhase (a close move, a blast's last hit) sets the guard's hit state 3; the boss plays it as 7
		case 3:
		case 7:
			if(sprite.isAnimationDone()){
				if(sprite.cooldown<=0){
					sprite.state=2;
					sprite.setAnimation(133);
					return;
				}
				// subState holds the state triggerSpecial queued (5 or 6). It is zeroed so the
				// next throw round starts at the low throw.
				sprite.state=sprite.subState;
				sprite.subState=0;
				return;
			}
			break;
		case 9:
			// The hold counts down from the 10 set at the grab. A player who moves more than three
			// cells away breaks it.
			sprite.params[25]-=1;
			if(GameScreen.abs(sprite.posX-Actor.player.posX)>12288){
				sprite.state=5;
				patrolIndex+=1;
				patrolIndex%=patrolSteps.length;
				sprite.params[25]=2;
				return;
			}
			// At 0 the player gets event 20. Animation 140 then stops the event from repeating
			// while the player stays close.
			if(sprite.params[25]==0 && sprite.animId!=140){
				if(GameScreen.abs(sprite.posX-Actor.player.posX)<=12288){
					Actor.player.handleEvent(20,sprite.flags&1,12);
					sprite.setAnimation(140);
					patrolIndex+=1;
					patrolIndex%=patrolSteps.length;
					sprite.params[25]=2;
					return;
				}
			}
			break;
		default:
			break;
		}
	}

}
